/*
 * Keeps a list of finished games against the computer, newest first and capped at 100, and
 * persists it in its own Preferences file as one JSON array string. Every public method is
 * synchronized and calls load first, which reads the stored array only on first use. add then puts
 * the new entry on top, trims the oldest entry and saves by rewriting the whole array and
 * flushing. When there is no Gdx application, preferences returns null, so load and save do
 * nothing and the list lasts only as long as this object.
 */
package com.galmemex.schnopsn.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Finished bummerls against the computer, newest first, kept on this machine in their own libGDX
 * Preferences for the AI history box (statistics and replays). Without a Gdx application the
 * entries live in memory only.
 */
public final class AiGameHistoryStore {

    private static final String PREFS_NAME = "SchnopsnAiHistory";
    private static final String KEY_GAMES = "games";
    private static final int MAX_ENTRIES = 100;

    private static AiGameHistoryStore instance;

    private final LinkedList<Entry> entries = new LinkedList<>();
    /**
     * It is set before reading, so a failed or empty read is not retried on later calls.
     */
    private boolean loaded;

    private AiGameHistoryStore() {
    }

    public static synchronized AiGameHistoryStore getInstance() {
        if (instance == null) {
            instance = new AiGameHistoryStore();
        }
        return instance;
    }

    public synchronized void add(long timestampMs, int aiLevel, boolean won, int myScore, int oppScore, String gamehist) {
        // Loading first keeps the stored games below the new one. Without it, a later load would
        // append the stored list after the entries already in memory.
        load();
        entries.addFirst(new Entry(timestampMs, aiLevel, won, myScore, oppScore, gamehist == null ? "" : gamehist));
        // Example: with 100 entries stored, adding one gives 101, and the loop drops the oldest
        // from the end to return to 100.
        while (entries.size() > MAX_ENTRIES) {
            entries.removeLast();
        }
        save();
    }

    /** All entries, newest first. */
    public synchronized List<Entry> list() {
        load();
        // Returns a copy: later adds do not change it, and changes made to it do not reach the
        // store.
        return new ArrayList<>(entries);
    }

    public synchronized boolean hasEntries() {
        load();
        return !entries.isEmpty();
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Preferences prefs = preferences();
        if (prefs == null) {
            return;
        }
        try {
            String stored = prefs.getString(KEY_GAMES, "");
            // The empty default means nothing has been saved yet.
            if (stored.isEmpty()) {
                return;
            }
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // The short keys must match those written in save. A missing key or a wrong type
                // throws JSONException, which is caught below, and entries read before the failure
                // stay in the list.
                entries.add(new Entry(o.getLong("ts"), o.getInt("level"), o.getBoolean("won"),
                        o.getInt("my"), o.getInt("opp"), o.getString("hist")));
            }
        } catch (Exception e) {
            SchnopsnLog.e("AiGameHistoryStore: cannot read stored games", e);
        }
    }

    private void save() {
        Preferences prefs = preferences();
        if (prefs == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (Entry e : entries) {
            JSONObject o = new JSONObject();
            // Each entry becomes an object with short keys. ts goes through the long overload, and
            // hist holds the empty string when add was given null.
            o.put("ts", e.timestampMs);
            o.put("level", e.aiLevel);
            o.put("won", e.won);
            o.put("my", e.myScore);
            o.put("opp", e.oppScore);
            o.put("hist", e.gamehist);
            array.put(o);
        }
        // The whole list is rewritten on each save, and flush makes the change persist.
        prefs.putString(KEY_GAMES, array.toString());
        prefs.flush();
    }

    private static Preferences preferences() {
        return Gdx.app == null ? null : Gdx.app.getPreferences(PREFS_NAME);
    }

    /**
     * An immutable record of one game. The constructor is package-private, so code outside this
     * package can only read entries.
     */
    public static final class Entry {
        private final long timestampMs;
        private final int aiLevel;
        private final boolean won;
        private final int myScore;
        private final int oppScore;
        private final String gamehist;

        Entry(long timestampMs, int aiLevel, boolean won, int myScore, int oppScore, String gamehist) {
            this.timestampMs = timestampMs;
            this.aiLevel = aiLevel;
            this.won = won;
            this.myScore = myScore;
            this.oppScore = oppScore;
            this.gamehist = gamehist;
        }

        public long getTimestampMs() {
            return timestampMs;
        }

        public int getAiLevel() {
            return aiLevel;
        }

        public boolean isWon() {
            return won;
        }

        public int getMyScore() {
            return myScore;
        }

        public int getOppScore() {
            return oppScore;
        }

        public String getGamehist() {
            return gamehist;
        }
    }
}

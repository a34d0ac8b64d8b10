package com.galmemex.schnopsn.ai;

import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

/**
 * Per-difficulty temperature offsets of the BC opponent, learned on this machine from the player's
 * finished offline bummerls: a won bummerl lowers the temperature of that level by STEP (the
 * opponent plays greedier), a lost one raises it. The offset is kept within MAX_OFFSET and so that
 * base + offset stays within [T_FLOOR, T_MAX]. When the remote base temperature changes, the
 * offset is rebased so the learned effective temperature is kept.
 * <p>
 * Stored as JSON in the settings (bc_local_temps). All methods are synchronized: offsetFor runs on
 * the render thread and on the download thread.
 */
public final class BCLocalTemps {

    /** Lowest effective temperature per difficulty (easy, medium, hard, max). */
    public static final double[] T_FLOOR = {1.5, 1.0, 0.25, 0.0};

    private static final int LEVELS = 4;
    private static final double STEP = 0.15;
    private static final double MAX_OFFSET = 1.0;
    private static final double T_MAX = 4.0;

    private static BCLocalTemps instance;

    private final double[] offset = new double[LEVELS];
    private final double[] base = new double[LEVELS];
    private final int[] games = new int[LEVELS];
    private final int[] wins = new int[LEVELS];
    private boolean loaded;

    private BCLocalTemps() {
    }

    public static synchronized BCLocalTemps getInstance() {
        if (instance == null) {
            instance = new BCLocalTemps();
        }
        return instance;
    }

    /** The learned offset of a difficulty, or NaN when no result was recorded for it. */
    public synchronized double offsetFor(int difficulty) {
        load();
        if (difficulty < 0 || difficulty >= LEVELS || games[difficulty] == 0) {
            return Double.NaN;
        }
        return offset[difficulty];
    }

    /** One finished offline bummerl at this difficulty; won is the player's result. */
    public synchronized void record(int difficulty, boolean won, double baseTemp) {
        load();
        if (difficulty < 0 || difficulty >= LEVELS) {
            return;
        }
        double current = games[difficulty] == 0 ? 0.0 : offset[difficulty] + base[difficulty] - baseTemp;
        double next = current + (won ? -STEP : STEP);
        next = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, next));
        double temp = Math.max(T_FLOOR[difficulty], Math.min(T_MAX, baseTemp + next));
        offset[difficulty] = temp - baseTemp;
        base[difficulty] = baseTemp;
        games[difficulty]++;
        if (won) {
            wins[difficulty]++;
        }
        SchnopsnSettingsData.getInstance().setBcLocalTemps(toJson());
    }

    public synchronized String toJson() {
        load();
        JSONObject state = new JSONObject();
        for (int d = 0; d < LEVELS; d++) {
            if (games[d] == 0) {
                continue;
            }
            JSONObject level = new JSONObject();
            level.put("offset", offset[d]);
            level.put("base", base[d]);
            level.put("games", games[d]);
            level.put("wins", wins[d]);
            state.put(Integer.toString(d), level);
        }
        return state.toString();
    }

    /** Takes a server copy of toJson only while nothing was recorded on this machine. */
    public synchronized void restoreFromServerIfEmpty(String json) {
        load();
        if (json == null || json.isEmpty()) {
            return;
        }
        for (int d = 0; d < LEVELS; d++) {
            if (games[d] != 0) {
                return;
            }
        }
        if (parse(json)) {
            SchnopsnSettingsData.getInstance().setBcLocalTemps(toJson());
        }
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        String stored = SchnopsnSettingsData.getInstance().getBcLocalTemps();
        if (stored != null && !stored.isEmpty()) {
            parse(stored);
        }
    }

    /** Returns whether any level was read. */
    private boolean parse(String json) {
        boolean any = false;
        try {
            JSONObject state = new JSONObject(json);
            for (int d = 0; d < LEVELS; d++) {
                String key = Integer.toString(d);
                if (!state.has(key)) {
                    continue;
                }
                JSONObject level = state.getJSONObject(key);
                int n = level.getInt("games");
                if (n <= 0) {
                    continue;
                }
                offset[d] = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, level.getDouble("offset")));
                base[d] = level.getDouble("base");
                games[d] = n;
                wins[d] = level.getInt("wins");
                any = true;
            }
        } catch (Exception e) {
            SchnopsnLog.e("BCLocalTemps: cannot read " + json, e);
        }
        return any;
    }
}

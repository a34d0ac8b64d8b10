/*
 * Fetches league standings, tournament ranks and invite-share reports from the game server over
 * HTTP, and passes deep links on to the menu. Each request is a JSON body posted through
 * MessageManager.postApi, which blocks until the reply arrives. The async methods therefore run on
 * a new thread each and post their result through onRenderThread. League standings are kept per
 * tournament and league, and getLeagueRanking serves from that store before it asks the server.
 * The deep-link listener is the only state set from outside, and links that arrive while it is
 * null are logged and dropped.
 */
package com.galmemex.schnopsn.communication;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data read over HTTP from the game server: league standings, tournament
 * results and invite-share reports; also hands deep links to the menu.
 */
public class FluidDataManager {

    /**
     * Receives the standings array, or null when the HTTP call failed or the reply had no
     * "standings" array.
     */
    public interface LeagueRankingCallback {
        void onResult(JSONArray standings);
    }

    /**
     * Created lazily by getInstance; getInstance is synchronized so that two threads cannot each
     * create their own instance.
     */
    private static FluidDataManager instance;

    private DeepLinkListener deepLinkListener;
    /**
     * Keyed "tournament/league" with null ids written as 0; for example, tournament 12 with a null
     * league becomes "12/0". It is a concurrent map because the fetch threads write to it while
     * callers read it.
     */
    private final Map<String, JSONArray> leagueRankings = new ConcurrentHashMap<>();

    public static synchronized FluidDataManager getInstance() {
        if (instance == null) {
            instance = new FluidDataManager();
        }
        return instance;
    }

    public void setDeepLinkListener(DeepLinkListener listener) {
        this.deepLinkListener = listener;
    }

    /** A deep link arrived (server message "deepLink"); the menu opens the tournament/team it names. */
    void deliverDeepLink(JSONObject ob) {
        // There is no buffering: a link that arrives before a listener is set is lost, apart from
        // the log line.
        if (deepLinkListener != null) {
            deepLinkListener.deepLinkReceived(ob);
        } else {
            SchnopsnLog.v("Deep link dropped, no listener: " + ob);
        }
    }

    /**
     * Posts to the libGDX application loop. When no Gdx.app exists, the runnable runs at once on
     * the calling thread.
     */
    private static void onRenderThread(Runnable r) {
        if (Gdx.app != null) {
            Gdx.app.postRunnable(r);
        } else {
            r.run();
        }
    }

    /**
     * Turns a null id into 0, so the request body and the cache key always carry a number.
     */
    private static long id(Long v) {
        return v == null ? 0L : v;
    }

    private JSONArray fetchLeagueRanking(Long tournamentID, Long leagueId) {
        JSONObject b = new JSONObject();
        b.put("tournamentId", id(tournamentID));
        b.put("leagueId", id(leagueId));
        // Blocking HTTP call; a null reply means the request failed or the reply was not parseable
        // JSON.
        JSONObject r = MessageManager.getInstance().postApi("/api/leagueRanking", b);
        if (r == null) {
            return null;
        }
        JSONArray standings = r.optJSONArray("standings");
        // Only a present array is stored. A failed fetch leaves any earlier entry in place and
        // still returns null to this caller.
        if (standings != null) {
            leagueRankings.put(id(tournamentID) + "/" + id(leagueId), standings);
        }
        return standings;
    }

    /** The standings of a league: the last fetched ones, else fetched now (blocking). */
    public JSONArray getLeagueRanking(Long tournamentID, Long leagueId) {
        // A stored entry is returned without asking the server. Entries are only overwritten,
        // never removed, so only getLeagueRankingAsync or a miss here brings in newer standings.
        JSONArray cached = leagueRankings.get(id(tournamentID) + "/" + id(leagueId));
        if (cached != null) {
            return cached;
        }
        return fetchLeagueRanking(tournamentID, leagueId);
    }

    /** Fetch the standings in the background; the callback runs on the render thread (null on failure). */
    public void getLeagueRankingAsync(final Long tournamentID, final Long leagueId, final LeagueRankingCallback cb) {
        // Each call starts its own thread; calls are not merged or cancelled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONArray standings = fetchLeagueRanking(tournamentID, leagueId);
                if (cb != null) {
                    // The callback also runs when standings is null, so the UI can tell that the
                    // fetch failed.
                    onRenderThread(() -> cb.onResult(standings));
                }
            }
        }, "Fluid-league").start();
    }

    /**
     * Returns null for a missing array, so the caller can tell "absent" apart from "empty". Every
     * element must be a JSON object.
     */
    private static List<XMPPResult> results(JSONArray arr) {
        if (arr == null) {
            return null;
        }
        List<XMPPResult> l = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            l.add(result(arr.getJSONObject(i)));
        }
        return l;
    }

    /** A rank row with its user (the tables show rows through getUserInfo()). */
    private static XMPPResult result(JSONObject o) {
        // Builds the user info here because the rank tables read each row through getUserInfo().
        XMPPResult r = new XMPPResult(o);
        r.buildUserInfo();
        return r;
    }

    /** Fetch a tournament's ranks; the result lands in MessageReceiver.tournamentRankGotten (T 30). */
    public void getTournamentResult(final long tid, final long maxRanks, final int offset) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject b = new JSONObject();
                b.put("tournamentId", tid);
                // A user without a server id is sent as 0.
                Long uid = SchnopsnSettingsData.getInstance().getServerUserID();
                b.put("userId", uid == null ? 0L : uid);
                b.put("maxRanks", maxRanks);
                b.put("offset", offset);
                final JSONObject r = MessageManager.getInstance().postApi("/api/tournamentResult", b);
                if (r == null) {
                    SchnopsnLog.v("Tournament result " + tid + " not available");
                    return;
                }
                final JSONObject my = r.optJSONObject("my");
                final List<XMPPResult> all = results(r.optJSONArray("ranks"));
                final List<XMPPResult> friends = results(r.optJSONArray("friends"));
                // A missing "ranks" array is replaced by an empty list, while a missing "friends"
                // array stays null, and so does "my".
                onRenderThread(() -> MessageReceiver.getInstance().tournamentRankGotten(tid,
                        my != null ? result(my) : null, all != null ? all : new ArrayList<XMPPResult>(), friends));
            }
        }, "Fluid-tournament").start();
    }

    /** Report a completed referral share (open token + share target). */
    public void reportInviteShare(final String openToken, final String target) {
        // Fire-and-forget: the result is only logged, and a failure does not notify anyone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject b = new JSONObject();
                b.put("openToken", openToken);
                if (target != null) {
                    b.put("target", target);
                }
                Long uid = SchnopsnSettingsData.getInstance().getServerUserID();
                b.put("userId", uid == null ? 0L : uid);
                JSONObject r = MessageManager.getInstance().postApi("/api/inviteShare", b);
                SchnopsnLog.v("Invite share reported: " + (r != null && r.optBoolean("success", false)));
            }
        }, "Fluid-invite").start();
    }
}

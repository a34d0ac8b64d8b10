package com.galmemex.schnopsn.utility.realtimedb;

import com.galmemex.schnopsn.actors.coregame.EmojiListener;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.communication.socket.WebSocketConnector;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Realtime presence and in-game emojis over the websocket. The client tells the server
 * which users it watches (lobby, friends, profile) and whether the online screen is open; the server
 * pushes presence changes (cached here and laid over the polled user lists) and emojis.
 * Called on the render thread.
 */
public class RealtimeManager {

    private static final long PRESENCE_TTL_MS = 2 * 60 * 1000L;
    private static final int STATUS_OFF = 0;
    private static final int STATUS_ON = 1;
    private static final int STATUS_AVAIL = 4;
    private static final int STATUS_CRED = 5;

    private static RealtimeManager instance;

    private final Map<Long, int[]> presence = new HashMap<>();
    private final Map<Long, Long> presenceTime = new HashMap<>();
    private final Map<String, Set<Long>> watches = new HashMap<>();
    private IRealtimeUserList userlistListener;
    private boolean onlineScreen = false;
    private Long emojiBummerl;
    private EmojiListener emojiListener;
    private long generation = -1L;

    public static synchronized RealtimeManager getInstance() {
        if (instance == null) {
            instance = new RealtimeManager();
        }
        return instance;
    }

    // ---------------- outbound ----------------

    private boolean send(JSONObject m) {
        return WebSocketConnector.getInstance().sendRealtimeMessage(m);
    }

    private boolean sendWatch(String scope, Set<Long> ids) {
        JSONObject m = new JSONObject();
        m.put("op", "watch");
        m.put("scope", scope);
        JSONArray a = new JSONArray();
        for (Long id : ids) {
            a.put(id);
        }
        m.put("ids", a);
        return send(m);
    }

    private boolean sendScreen() {
        JSONObject m = new JSONObject();
        m.put("op", "screen");
        m.put("online", onlineScreen);
        return send(m);
    }

    public void setPresenceWatch(String scope, Set<Long> ids) {
        Set<Long> copy = ids == null ? new HashSet<Long>() : new HashSet<>(ids);
        // callers refresh their watch every few frames; only a changed set goes to the server
        if (copy.equals(watches.put(scope, copy))) {
            return;
        }
        sendWatch(scope, copy);
        // the server reports changes only for watched users: a cached status of an unwatched user would hide newer lists
        presence.keySet().removeIf(id -> watches.values().stream().noneMatch(w -> w.contains(id)));
        presenceTime.keySet().retainAll(presence.keySet());
    }

    public void setUserlistListener(IRealtimeUserList l) {
        this.userlistListener = l;
    }

    public void enterOnlineScreen() {
        onlineScreen = true;
        sendScreen();
    }

    public void exitOnlineScreen() {
        onlineScreen = false;
        sendScreen();
    }

    public void addEmojiListener(Long bummerlId, EmojiListener l) {
        emojiBummerl = bummerlId;
        emojiListener = l;
    }

    /** A new bummerl on the table (a rematch): a registered emoji listener follows it. */
    public void bummerlChanged(Long bummerlId) {
        if (emojiListener != null) {
            emojiBummerl = bummerlId;
        }
    }

    public void removeEmojiListener() {
        emojiBummerl = null;
        emojiListener = null;
    }

    /** Send an emoji to the opponent of the running bummerl; false when the realtime channel is down. */
    public boolean sendEmoji(String unicode) {
        Long bummerl = MessageReceiver.getInstance().getRunningBummerl();
        if (bummerl == null || unicode == null) {
            return false;
        }
        JSONObject m = new JSONObject();
        m.put("op", "emoji");
        m.put("bummerl", bummerl);
        m.put("emoji", unicode);
        return send(m);
    }

    // ---------------- inbound ----------------

    /** Connection {@code gen} is usable (render thread): the server knows nothing of our watches yet. */
    public void connectionReady(long gen) {
        if (gen == generation) {
            return;
        }
        generation = gen;
        for (Map.Entry<String, Set<Long>> e : watches.entrySet()) {
            sendWatch(e.getKey(), e.getValue());
        }
        sendScreen();
    }

    /** A Realtime* frame from connection {@code gen} (render thread). */
    public void socketMessage(JSONObject frame, long gen) {
        if (gen < generation) {
            return; // from a connection that has been replaced
        }
        connectionReady(gen);
        String type = frame.optString("type");
        switch (type) {
            case "RealtimeState":
                RealtimeTransportState.update(frame.optBoolean("enabled", false), frame.optLong("minVersion", 0L));
                break;
            case "RealtimeUsers":
            case "RealtimeUsersDelta":
                storePresence(frame.optJSONArray("users"));
                presenceChanged();
                break;
            case "RealtimePresence": {
                JSONArray one = new JSONArray();
                one.put(frame);
                storePresence(one);
                presenceChanged();
                break;
            }
            case "RealtimeEmoji":
                if (emojiListener != null && emojiBummerl != null && emojiBummerl == frame.optLong("bummerl", -1L)) {
                    emojiListener.receiveEmoji(frame.optString("emoji", ""), frame.optLong("ts", System.currentTimeMillis()),
                            frame.optLong("from", 0L));
                }
                break;
            default:
                break;
        }
    }

    private void storePresence(JSONArray arr) {
        long now = System.currentTimeMillis();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null || !o.has("id")) {
                continue;
            }
            long id = o.optLong("id");
            presence.put(id, new int[]{o.optInt("status", STATUS_OFF)});
            presenceTime.put(id, now);
        }
    }

    private void presenceChanged() {
        applyCachedPresence();
        MessageReceiver.getInstance().notifyMessage(920);
        if (userlistListener != null) {
            userlistListener.userListGotten();
        }
    }

    /** Lay the cached (recent) presence over every known user. */
    public void applyCachedPresence() {
        for (XMPPUser u : MessageReceiver.getInstance().getUserdat().values()) {
            applyCachedPresence(u);
        }
    }

    public void applyCachedPresence(XMPPUser u) {
        if (u == null) {
            return;
        }
        int[] st = presence.get(u.getId());
        Long t = presenceTime.get(u.getId());
        if (st == null || t == null) {
            return;
        }
        if (System.currentTimeMillis() - t > PRESENCE_TTL_MS) {
            presence.remove(u.getId());
            presenceTime.remove(u.getId());
            return;
        }
        int before = u.getStatus();
        // a realtime "available" does not take away a stake offer that only the polled list carries
        if (st[0] == STATUS_ON || st[0] == STATUS_AVAIL) {
            if (before == STATUS_CRED && u.getCreditsStake() > 0) {
                return;
            }
        }
        u.setStatus(st[0]);
        if (before != st[0]) {
            traceStatus("RT", u, before);
        }
    }

    /** After a polled list: users offering a stake show as such, unless presence says they left. */
    public void reconcileListWithOffers() {
        List<XMPPUser> online = MessageReceiver.getInstance().getOnlineXMPPUsers();
        if (online == null) {
            return;
        }
        for (XMPPUser u : online) {
            int st = u.getStatus();
            if (u.getCreditsStake() > 0 && (st == STATUS_ON || st == STATUS_AVAIL)) {
                u.setStatus(STATUS_CRED);
            }
        }
    }

    // ---------------- tracing ----------------

    public static void traceList(String tag, String text) {
        if (SchnopsnDebug.lobbyTrace) {
            SchnopsnLog.v("LOBBYTRACE " + tag + ": " + text);
        }
    }

    public static void traceStatus(String tag, XMPPUser u, int before) {
        if (SchnopsnDebug.lobbyTrace && u != null) {
            SchnopsnLog.v("LOBBYTRACE " + tag + ": user " + u.getId() + " " + u.getName() + " status " + before + " -> " + u.getStatus());
        }
    }
}

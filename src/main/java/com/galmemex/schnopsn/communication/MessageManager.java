/*
 * Client side of the game server protocol. Outgoing requests are built as JSON by the send methods
 * and go through send, which records game moves, lets MessageQueueManager hold messages back
 * behind a SwitchCard/CloseDeck lock, and queues the rest. pump then writes them to the
 * WebSocketConnector once the current connection generation has delivered a frame. Each sent
 * message id is tagged with its connection generation until the server's ack removes it. When a
 * new generation becomes ready, onConnectionReady has requests stranded on older generations sent
 * again and rebinds the user. A single watchdog thread expires request callbacks, reconnects and
 * raises the send-error box. Inbound frames enter through parseMessage, which handles acks at once
 * and posts everything else to dispatch on the render thread, where request ids find their
 * callbacks in pendingCallbacks.
 */
package com.galmemex.schnopsn.communication;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.communication.data.EmojiInventory;
import com.galmemex.schnopsn.communication.data.GroupChatConversation;
import com.galmemex.schnopsn.communication.data.HouseAd;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamLeague;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPBummerlResult;
import com.galmemex.schnopsn.communication.data.XMPPChatMessage;
import com.galmemex.schnopsn.communication.data.XMPPCreditHistoryEntry;
import com.galmemex.schnopsn.communication.data.XMPPCustomOffer;
import com.galmemex.schnopsn.communication.data.XMPPOffer;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.communication.http.HttpMessageManager;
import com.galmemex.schnopsn.communication.socket.WebSocketConnector;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * The client side of the game server protocol (the stand-in server in stubs/ answers the same messages).
 * Requests are JSON messages queued in MessageQueueManager and sent over the WebSocketConnector
 * once the current connection has received its first (binary) server frame; the server acks each
 * one. Server messages come in through parseMessage and are handed to the receivers that
 * MessageReceiver registers (IMessageReceiver, ISchnopsnConnectionHandler, GeneralMessageReceiver).
 */
public class MessageManager {

    /**
     * Called with the server's reason, or "none" when it sent none, when a custom-offer reply has
     * no offer. failCallback calls it with "timeout".
     */
    public interface ICustomOfferUnavailable {
        void unavailable(String reason);
    }

    /**
     * onSuccess gets the reply's "body" object as text ("{}" when it is missing); onError gets the
     * server's "error" text or "timeout".
     */
    public interface IDailyChallengeCallback {
        void onSuccess(String response);

        void onError(String error);
    }

    /**
     * Receives the parsed offers of a group; failCallback passes an empty list on timeout.
     */
    public interface ICustomOfferGroupPrewarm {
        void offers(List<XMPPCustomOffer> offers);
    }

    /**
     * available is true only when the reply carried "gamehist". On timeout, failCallback calls it
     * with the requested bummerl id, null and false.
     */
    public interface GameReplayCallback {
        void onReplay(long bid, String gamehist, boolean available);
    }

    /**
     * The watchdog checks every 5 s, so a callback fails between 20 and about 25 s after it was
     * registered.
     */
    private static final long CALLBACK_TIMEOUT_MS = 20000L;
    /**
     * Age of a sent, unacknowledged request after which the send-error box is raised. It is
     * checked only at watchdog ticks.
     */
    private static final long SEND_ERROR_AFTER_MS = 30000L;
    /**
     * Minimum gap between two quickLogon requests or two non-forced confirmLogon requests. A reply
     * resets the stamp, so the next request may go out at once.
     */
    private static final long LOGON_RETRY_MS = 5000L;
    /**
     * 5 * 60 * 1000 = 300000 ms, the age up to which a cached non-empty ranking list is reused.
     */
    private static final long RANKING_CACHE_MS = 5 * 60 * 1000L;
    /**
     * Request types whose bodies are kept in pendingGameMoves until acknowledged, so that
     * clearQueues can remove them from the queue after a server sync.
     */
    private static final String[] GAME_MOVE_TYPES = {"card", "switchCard", "CloseDeck", "sendShowHand", "sendFold",
            "sendPause", "sendDoubleStakeRequest", "sendDoubleStakeResponseAccept", "sendDoubleStakeResponseDecline"};

    private static MessageManager instance;
    /**
     * Static and volatile because the connector thread writes it through noteSocketReceived for
     * every decoded frame.
     */
    private static volatile long lastSocketReceivedMs = 0L;

    /**
     * Receiver fields are set by MessageReceiver. dispatch checks only nativeReceiver for null
     * before using it.
     */
    private IMessageReceiver recv;
    private GeneralMessageReceiver general;
    private ISchnopsnConnectionHandler connhandler;
    private GeneralMessageNativeIDReceiver nativeReceiver;

    // transport state
    private volatile long readyGeneration = -1L;
    /**
     * Set by noteServerContact. msSinceServerContact uses the later of this and
     * lastSocketReceivedMs.
     */
    private volatile long lastServerContactMs = 0L;
    /**
     * True from "logonConfirmed" until logOff, clearUserData or an account switch. It gates the
     * rebind on reconnect, the reconnect hint, the send-error box and the watchdog's work.
     */
    private volatile boolean loggedOn = false;
    /**
     * Only the watchdog's reconnect reads this. send still connects on demand while it is false.
     */
    private volatile boolean pollingEnabled = true;
    /**
     * Set when hint 900 is shown during an outage; onConnectionReady clears it and raises 910.
     */
    private volatile boolean reconnectHintShown = false;
    /**
     * Keeps the send-error box to one showing until every tracked request is acknowledged or
     * retrySend runs.
     */
    private volatile boolean sendErrorShown = false;
    /**
     * The stored rid is cleared at most once per instance, on the first connect attempt.
     */
    private volatile boolean ridChecked = false;
    /**
     * Message id to the connection generation it was written on. Entries leave on ack, on
     * retrySend, when the queue no longer holds the message, or when a newer generation becomes
     * ready.
     */
    private final Map<String, Long> sentOnGeneration = new ConcurrentHashMap<>();
    /**
     * Bodies, not ids, because a move can be held back by the queue before it gets an id. Access
     * is synchronized on the list itself.
     */
    private final List<String> pendingGameMoves = new ArrayList<>();
    /**
     * Serializes pump, onConnectionReady and retrySend, so a message cannot be marked failed while
     * the same pass is writing it.
     */
    private final Object pumpLock = new Object();
    /**
     * Single daemon thread; runs watchdogTick every 5 s.
     */
    private final ScheduledExecutorService watchdog;

    /**
     * Send times of the last quickLogon/confirmLogon; 0 means none is waiting for its reply. While
     * both are 0 and not loggedOn, the watchdog does nothing beyond expiring callbacks.
     */
    private volatile long quickLogonSentMs = 0L;
    private volatile long confirmLogonSentMs = 0L;

    // request/response correlation
    private final AtomicLong requestCounter = new AtomicLong(1);
    /**
     * Request id to waiting callback. The matching reply in dispatch or the watchdog timeout
     * removes an entry, whichever comes first.
     */
    private final Map<Long, PendingCallback> pendingCallbacks = new ConcurrentHashMap<>();

    // game state (snapshot of the table, sent with resync requests)
    private volatile boolean gameGoingOn = false;
    /**
     * Snapshot of the table pushed in by the game screen through the setters. It is sent back with
     * bummerlState requests, and the hand also goes with show and fold.
     */
    private JSONArray myHand;
    private int myScore;
    private int myBummerlScore;
    private int opponentScore;
    private int opponentBummerlScore;
    private boolean myTurn;
    /**
     * Starts at 1 and is taken from each "deck" that carries one. It is stamped on card,
     * switchCard, CloseDeck and bummerlState requests and reset to 1 on clearUserData and on an
     * account switch.
     */
    private long deckSequence = 1L;

    // location
    private Double pendingLatitude;
    /**
     * Last known position, resent by the watchdog; null after location sharing was disabled.
     */
    private Double pendingLongitude;
    /**
     * Set by startBackgroundLocationUpdates; the watchdog resends the position only while this is
     * true.
     */
    private boolean locationUpdatesRunning = false;
    /**
     * Time of the last location request. 0 makes the watchdog's 5-minute check pass at its next
     * tick.
     */
    private long lastLocationSentMs = 0L;

    /**
     * Ranking type to the time its list last arrived; dispatch writes it and
     * sendRankingListRequest reads it.
     */
    private final Map<String, Date> rankingListUpdates = new HashMap<>();
    /**
     * Group name to the time its prewarm was requested; read only by getGroupAllStatus.
     */
    private static final Map<String, Long> prewarmedGroups = new ConcurrentHashMap<>();

    /**
     * key holds the bummerl id for replay requests and the request id for all others. It lets a
     * replay reply without a request id still be matched, and failCallback passes it to onReplay.
     */
    private static class PendingCallback {
        final Object callback;
        final long createdMs;
        final long key;

        PendingCallback(Object callback, long key) {
            this.callback = callback;
            this.key = key;
            this.createdMs = System.currentTimeMillis();
        }
    }

    /**
     * Synchronized lazy creation. The constructor registers with MessageQueueManager and starts
     * the watchdog, so a second instance would duplicate both.
     */
    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    private MessageManager() {
        // Messages released from a lock come back here and go straight to enqueue. They are not
        // checked against the lock again or added to pendingGameMoves a second time.
        MessageQueueManager.getInstance().setSendCallback(new MessageQueueManager.SendMessageCallback() {
            @Override
            public void sendMessage(String messageBody) {
                // held back by a SwitchCard/CloseDeck lock, released now
                enqueue(messageBody);
            }
        });
        // Daemon thread, so the watchdog does not keep the JVM alive on exit.
        watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MessageManager-watchdog");
            t.setDaemon(true);
            return t;
        });
        // First tick after 5 s; later ticks start 5 s after the previous one ended.
        watchdog.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // An exception escaping a scheduleWithFixedDelay task would cancel all later runs,
                // so each tick catches and logs its own failures.
                try {
                    watchdogTick();
                } catch (Exception e) {
                    SchnopsnLog.v("MessageManager watchdog: " + SchnopsnUtils.stackTraceToString(e));
                }
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    // ==================== receivers ====================

    public void setReceiver(GeneralMessageReceiver r) {
        this.general = r;
    }

    public void setRecv(IMessageReceiver r) {
        this.recv = r;
    }

    public void setConnhandler(ISchnopsnConnectionHandler h) {
        this.connhandler = h;
    }

    public void setNativeReceiver(GeneralMessageNativeIDReceiver r) {
        this.nativeReceiver = r;
    }

    // ==================== transport ====================

    private static JSONObject msg(String type) {
        // Every request carries "type", which MessageQueueManager.extractMessageType reads from
        // the body when it is queued.
        JSONObject o = new JSONObject();
        o.put("type", type);
        return o;
    }

    /**
     * Null values are left out entirely, so the server sees a missing key rather than a JSON null.
     */
    private static void putOpt(JSONObject o, String key, Object value) {
        if (value != null) {
            o.put(key, value);
        }
    }

    /**
     * A null iterable gives an empty array.
     */
    private static JSONArray toArray(Iterable<?> values) {
        JSONArray a = new JSONArray();
        if (values != null) {
            for (Object v : values) {
                a.put(v);
            }
        }
        return a;
    }

    /** Queue one request and send it as soon as the socket is ready. */
    private void send(JSONObject m) {
        // The type is read once here for the game-move check below.
        String body = m.toString();
        String type = m.optString("type");
        // The move body is recorded before the lock check, so a move the queue holds back can
        // still be removed by clearQueues.
        for (String t : GAME_MOVE_TYPES) {
            if (t.equals(type)) {
                synchronized (pendingGameMoves) {
                    pendingGameMoves.add(body);
                }
                break;
            }
        }
        // a switchCard/CloseDeck in flight holds back the following messages until its answer
        if (!MessageQueueManager.getInstance().trySendOrQueue(body, false)) {
            // false means the queue kept the body itself. It comes back through the send callback
            // registered in the constructor when the lock is released.
            return;
        }
        enqueue(body);
    }

    private void enqueue(String body) {
        // queueMessage returns null when an identical body is still pending. pump still runs, so
        // the earlier copy can go out.
        String id = MessageQueueManager.getInstance().queueMessage(body, MessageQueueManager.extractMessageType(body));
        if (id == null) {
            SchnopsnLog.v("MM: identical request still pending, not queued again");
        }
        pump();
    }

    /**
     * Being connected is not enough: readyGeneration only matches after a frame has arrived on
     * this connection. For example, after a reconnect to generation 4 with readyGeneration still
     * 3, the socket counts as not ready until noteSocketReceived runs.
     */
    private boolean isSocketReady() {
        WebSocketConnector ws = WebSocketConnector.getInstance();
        return ws.isConnected() && readyGeneration == ws.getConnectionGeneration();
    }

    /**
     * Returns while a connect is in progress, so the repeated calls from pump, fastPoll and the
     * watchdog do not start parallel connections.
     */
    private void ensureConnected() {
        WebSocketConnector ws = WebSocketConnector.getInstance();
        if (ws.isConnected() || ws.isConnecting()) {
            return;
        }
        // Runs only on the first connect attempt of this instance. It empties a stored rid so the
        // connection identifies by user id.
        if (!ridChecked) {
            // a rid from an older build would make every connection fail (notes 3.2); identify by user id instead
            ridChecked = true;
            String rid = SchnopsnSettingsData.getInstance().getRid();
            if (rid != null && !rid.isEmpty()) {
                SchnopsnSettingsData.getInstance().setRid("");
            }
        }
        // anything left in the connector's own queue would be sent before V2 and break the connection
        ws.clearMessageQueue();
        // Only requests queued in MessageQueueManager survive a reconnect; the connector's own
        // queue was just emptied.
        ws.connectToServer();
    }

    /** Send every queued request on the ready socket, or start connecting. */
    private void pump() {
        synchronized (pumpLock) {
            if (!isSocketReady()) {
                // Messages stay queued. When the first frame of the new connection arrives,
                // noteSocketReceived calls onConnectionReady, which pumps them.
                ensureConnected();
                return;
            }
            // Read once, so every message of this pass is tagged with the same connection.
            long gen = WebSocketConnector.getInstance().getConnectionGeneration();
            MessageQueueManager q = MessageQueueManager.getInstance();
            MessageQueueManager.QueuedMessage m;
            // Drains everything the queue hands out now; each message is tagged before it is
            // written, so an ack that arrives quickly finds its entry.
            while ((m = q.getNextToSend()) != null) {
                sentOnGeneration.put(m.messageId, gen);
                WebSocketConnector.getInstance().legacySocketMessage(m.messageBody, m.messageId);
            }
        }
    }

    /** A new connection got its first server frame: rebind the user, resend what was lost, flush. */
    private void onConnectionReady(long gen) {
        // Runs on the connector thread that delivered the first frame of generation gen.
        synchronized (pumpLock) {
            MessageQueueManager q = MessageQueueManager.getInstance();
            for (Iterator<Map.Entry<String, Long>> it = sentOnGeneration.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Long> e = it.next();
                // A message tagged with another generation went out on a connection that is gone.
                // Marking it failed lets the pump below send it again on this one.
                if (e.getValue() != gen) {
                    // The message may already have left the queue through an ack or expiry; then
                    // only the tracking entry is dropped.
                    if (q.getMessage(e.getKey()) != null) {
                        q.markFailed(e.getKey());
                    }
                    it.remove();
                }
            }
            // The bind goes straight to the connector, ahead of the flushed requests and outside
            // the queue, so it is neither acked nor retried.
            if (loggedOn) {
                JSONObject bind = msg("bind");
                bind.put("userId", userIdOrZero());
                putOpt(bind, "localref", SchnopsnSettingsData.getInstance().getLocalref());
                WebSocketConnector.getInstance().legacySocketMessage(bind.toString());
            }
        }
        // pump takes pumpLock again; Java monitors are reentrant, and here it runs after the lock
        // was released.
        pump();
        onRenderThread(() -> RealtimeManager.getInstance().connectionReady(gen));
        // Hint 900, raised by fastPoll during the outage, is answered by 910 once the connection
        // works again.
        if (reconnectHintShown) {
            reconnectHintShown = false;
            MessageReceiver.getInstance().notifyMessage(910);
        }
    }

    public void noteServerContact() {
        lastServerContactMs = System.currentTimeMillis();
    }

    /** Called by the connector after each decoded frame; the first one makes the connection usable. */
    public static void noteSocketReceived() {
        // Runs for every decoded frame on the connector's thread. Only the first frame of each
        // generation triggers onConnectionReady.
        lastSocketReceivedMs = System.currentTimeMillis();
        MessageManager mm = getInstance();
        WebSocketConnector ws = WebSocketConnector.getInstance();
        long gen = ws.getConnectionGeneration();
        if (ws.isConnected() && mm.readyGeneration != gen) {
            mm.readyGeneration = gen;
            SchnopsnLog.v("MM: connection " + gen + " ready");
            mm.onConnectionReady(gen);
        }
    }

    /**
     * Long.MAX_VALUE when nothing has been received yet, so any "silent for longer than X" check
     * passes.
     */
    public long msSinceServerContact() {
        long last = Math.max(lastServerContactMs, lastSocketReceivedMs);
        return last == 0L ? Long.MAX_VALUE : System.currentTimeMillis() - last;
    }

    public void acknowledgeMessage(String ackId) {
        // Acks without an id are ignored.
        if (ackId == null || ackId.isEmpty()) {
            return;
        }
        sentOnGeneration.remove(ackId);
        // The body is fetched before the queue acknowledges the id, so the matching
        // pendingGameMoves entry can be found and removed.
        MessageQueueManager.QueuedMessage m = MessageQueueManager.getInstance().getMessage(ackId);
        if (m != null) {
            synchronized (pendingGameMoves) {
                pendingGameMoves.remove(m.messageBody);
            }
        }
        MessageQueueManager.getInstance().acknowledgeMessage(ackId);
        // The send-error flag resets only once no sent request is left unacknowledged.
        if (sendErrorShown && sentOnGeneration.isEmpty()) {
            sendErrorShown = false;
        }
        // An ack may free the queue to hand out the next message.
        pump();
    }

    public void cleanupExpiredMessages() {
        MessageQueueManager.getInstance().cleanupExpiredMessages();
    }

    /** Requeue everything sent but not acknowledged and send again (connection error box "retry"). */
    public void retrySend() {
        // Every tracked id is marked failed and untracked, so the next pump sends it again and the
        // 30 s age check starts over on the new send.
        synchronized (pumpLock) {
            MessageQueueManager q = MessageQueueManager.getInstance();
            // Iterates a copy because entries are removed in the loop.
            for (String id : new ArrayList<>(sentOnGeneration.keySet())) {
                if (q.getMessage(id) != null) {
                    q.markFailed(id);
                }
                sentOnGeneration.remove(id);
            }
        }
        sendErrorShown = false;
        // On a dead socket a forced reconnect is started; the resend then happens in
        // onConnectionReady after the first frame.
        if (!isSocketReady()) {
            WebSocketConnector.getInstance().forceReconnect("MM: retrySend");
        } else {
            pump();
        }
    }

    /** Drop game moves that have not gone out yet (the board was rebuilt from a server sync). */
    public void clearQueues() {
        // Clears the outgoing queue and releases the lock first, so moves made after the sync are
        // not held back. Then every remembered game move is removed from the queue by its body.
        MessageQueueManager q = MessageQueueManager.getInstance();
        q.clearOutQueue();
        q.lockOut(false);
        synchronized (pendingGameMoves) {
            for (String body : pendingGameMoves) {
                q.removeByMessageBody(body);
            }
            pendingGameMoves.clear();
        }
    }

    /**
     * Pumps only when logged on; otherwise it just allows the watchdog to reconnect again.
     */
    public void startPolling() {
        pollingEnabled = true;
        if (loggedOn) {
            pump();
        }
    }

    /**
     * Affects only the watchdog's reconnect; send, fastPoll and activateGameWs still connect on
     * demand.
     */
    public void stopPolling() {
        pollingEnabled = false;
    }

    /** Called about every 0.2 s while an online game screen is shown. */
    public void fastPoll(boolean isPause) {
        MessageQueueManager q = MessageQueueManager.getInstance();
        // release a SwitchCard/CloseDeck lock whose answer never came, sending what it held back
        if (q.isOutLocked() && q.getLockDuration() > 20000L) {
            q.unlock("*");
        }
        if (!isSocketReady()) {
            // The hint is raised once per outage and only while logged on. onConnectionReady
            // clears it.
            if (loggedOn && !reconnectHintShown) {
                reconnectHintShown = true;
                MessageReceiver.getInstance().notifyMessage(900);
            }
            ensureConnected();
        } else if (!isPause) {
            pump();
        }
    }

    private void watchdogTick() {
        long now = System.currentTimeMillis();
        // callbacks whose answer never came
        for (Iterator<Map.Entry<Long, PendingCallback>> it = pendingCallbacks.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, PendingCallback> e = it.next();
            // Expired callbacks are removed here and failed on the render thread with "timeout".
            if (now - e.getValue().createdMs > CALLBACK_TIMEOUT_MS) {
                it.remove();
                final PendingCallback expired = e.getValue();
                onRenderThread(() -> failCallback(expired, "timeout"));
            }
        }
        // With no session and no logon in flight there is nothing to reconnect for or report.
        if (!loggedOn && quickLogonSentMs == 0L && confirmLogonSentMs == 0L) {
            return;
        }
        if (pollingEnabled && !isSocketReady()) {
            ensureConnected();
        }
        // a request that stays unanswered raises the connection error box (S1 -> retrySend)
        MessageQueueManager q = MessageQueueManager.getInstance();
        // Ids whose message left the queue are untracked. Any one older than 30 s raises sendError
        // once, because the flag stays set.
        for (String id : sentOnGeneration.keySet()) {
            MessageQueueManager.QueuedMessage m = q.getMessage(id);
            if (m == null) {
                sentOnGeneration.remove(id);
            } else if (m.getAge() > SEND_ERROR_AFTER_MS && !sendErrorShown && loggedOn && recv != null) {
                sendErrorShown = true;
                final IMessageReceiver r = recv;
                onRenderThread(() -> r.sendError());
            }
        }
        // The position is resent every 5 minutes while updates run. markLocationUpdateNeeded sets
        // the stamp to 0, so the next tick sends it.
        if (locationUpdatesRunning && pendingLatitude != null && now - lastLocationSentMs > 5 * 60 * 1000L) {
            updatePollLocation(pendingLatitude, pendingLongitude);
        }
    }

    private static void onRenderThread(Runnable r) {
        if (Gdx.app != null) {
            Gdx.app.postRunnable(r);
        } else {
            r.run();
        }
    }

    public void sendPollMessage(String reason) {
        sendPollMessage(false, reason, null);
    }

    /**
     * countdown is always present in the message; extra is sent as its toString text.
     */
    public void sendPollMessage(boolean countdown, String reason, Object extra) {
        JSONObject m = msg("poll");
        putOpt(m, "reason", reason);
        m.put("countdown", countdown);
        if (extra != null) {
            m.put("extra", extra.toString());
        }
        send(m);
    }

    public String getMpServer() {
        String forced = System.getProperty("schnopsn.mpServer", "");
        if (!forced.isEmpty()) {
            return forced.endsWith("/") ? forced.substring(0, forced.length() - 1) : forced;
        }
        String ws = SchnopsnSettingsData.getInstance().getWebsocketUrl();
        String scheme = ws.startsWith("wss:") ? "https://" : "http://";
        String rest = ws.substring(ws.indexOf("://") + 3);
        int slash = rest.indexOf('/');
        int query = rest.indexOf('?');
        int end = slash >= 0 ? slash : (query >= 0 ? query : rest.length());
        return scheme + rest.substring(0, end);
    }

    /**
     * Always true.
     */
    public boolean isGameViaWebSocket() {
        return true;
    }

    /** A game is about to be played on the socket: make sure it is up (friendly decks arrive this way). */
    public void activateGameWs(String reason) {
        SchnopsnLog.v("MM: activateGameWs " + reason);
        pollingEnabled = true;
        pump();
    }

    /** POST a JSON body to getMpServer()+path and parse the JSON reply; null on any failure. */
    JSONObject postApi(String path, JSONObject body) {
        // Blocks the calling thread until the HTTP reply arrives. The upload methods and
        // FluidDataManager call it from their own threads.
        String reply = HttpMessageManager.doSendHttpMessage(getMpServer() + path, body.toString());
        // An empty or whitespace-only reply is treated like a failed request.
        if (reply == null || reply.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(reply.trim());
        } catch (Exception e) {
            SchnopsnLog.v("MM: bad reply from " + path + ": " + reply);
            return null;
        }
    }

    /**
     * 0 stands for "no server user id yet".
     */
    private long userIdOrZero() {
        Long id = SchnopsnSettingsData.getInstance().getServerUserID();
        return id == null ? 0L : id;
    }

    // ==================== logon / account ====================

    public boolean isLoggedOn() {
        return loggedOn;
    }

    /**
     * Both the logon and a connection that has delivered a frame are needed before a game can
     * start.
     */
    public boolean isReady4game() {
        return loggedOn && isSocketReady();
    }

    public Long getCommUserId() {
        return SchnopsnSettingsData.getInstance().getServerUserID();
    }

    /** The logon body: who this client is and the profile data the server keeps. */
    public JSONObject confirmLogonJSON(SchnopsnSettingsData d) {
        // Optional profile fields are omitted when null. The user id, challenge, chat and consent
        // flags are always present.
        JSONObject m = msg("confirmLogon");
        putOpt(m, "localref", d.getLocalref());
        Long uid = d.getServerUserID();
        m.put("userId", uid == null ? 0L : uid);
        putOpt(m, "playername", d.getPlayername());
        putOpt(m, "email", d.getEmail());
        putOpt(m, "gender", d.getGender());
        putOpt(m, "birthday", d.getBirthday());
        putOpt(m, "country", d.getCountry());
        putOpt(m, "state", d.getState());
        putOpt(m, "language", TranslationManager.getLanguage());
        putOpt(m, "version", d.getVersionNumber());
        putOpt(m, "os", d.getNativeOS());
        m.put("challengeEnabled", d.isChallengeenabled());
        m.put("chatEnabled", d.isChatenabled());
        m.put("consent", d.consentUserMatches());
        return m;
    }

    public void quickLogon() {
        long now = System.currentTimeMillis();
        // Throttle: a second call 3000 ms after the first is dropped, while one 5000 ms or more
        // later is sent. The "quickLogon" reply resets the stamp to 0.
        if (now - quickLogonSentMs < LOGON_RETRY_MS) {
            return;
        }
        quickLogonSentMs = now;
        SchnopsnSettingsData d = SchnopsnSettingsData.getInstance();
        JSONObject m = msg("quickLogon");
        putOpt(m, "localref", d.getLocalref());
        m.put("userId", userIdOrZero());
        putOpt(m, "accountCode", d.getAccountCode());
        putOpt(m, "version", d.getVersionNumber());
        putOpt(m, "name", d.getPlayername());
        putOpt(m, "os", d.getNativeOS());
        send(m);
    }

    public void confirmLogon() {
        confirmLogon(false);
    }

    /**
     * force bypasses the throttle and is also sent in the body. Without force, a call 3000 ms
     * after the last one is dropped.
     */
    public void confirmLogon(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - confirmLogonSentMs < LOGON_RETRY_MS) {
            return;
        }
        confirmLogonSentMs = now;
        JSONObject m = confirmLogonJSON(SchnopsnSettingsData.getInstance());
        m.put("force", force);
        send(m);
    }

    /** Switch to another account (found by account code, desktop code, native id or admin). */
    public void changeUser(XMPPUser user, String localid, int logonType, boolean relogon) {
        // A non-empty localid replaces the stored localref before the settings switch users.
        if (localid != null && !localid.isEmpty()) {
            SchnopsnSettingsData.getInstance().setLocalref(localid);
        }
        SchnopsnSettingsData.getInstance().changeUser(user, logonType, relogon);
    }

    /** Log on again with the current settings (after a profile change or an account switch). */
    public void relogin(boolean accountSwitch) {
        // On an account switch, loggedOn and the queues are cleared before the forced logon, so
        // requests of the previous account are not sent under the new one.
        if (accountSwitch) {
            loggedOn = false;
            resetSequenceForAccountSwitch();
        }
        confirmLogon(true);
    }

    /**
     * The logOff message is written directly and only on a ready socket. After it, all session
     * state is reset and the socket closed.
     */
    public void logOff() {
        if (isSocketReady()) {
            JSONObject m = msg("logOff");
            m.put("userId", userIdOrZero());
            WebSocketConnector.getInstance().legacySocketMessage(m.toString());
        }
        loggedOn = false;
        gameGoingOn = false;
        quickLogonSentMs = 0L;
        confirmLogonSentMs = 0L;
        // -1 matches no generation, so the next connection counts as ready only after its first
        // frame.
        readyGeneration = -1L;
        MessageQueueManager.getInstance().clearAllQueues();
        sentOnGeneration.clear();
        WebSocketConnector.getInstance().disconnect();
    }

    /**
     * Clears session data only; queues and the connection stay as they are.
     */
    public void clearUserData() {
        loggedOn = false;
        gameGoingOn = false;
        rankingListUpdates.clear();
        myHand = null;
        deckSequence = 1L;
    }

    /** The queued requests belong to the previous account: drop them and restart the counters. */
    public void resetSequenceForAccountSwitch() {
        MessageQueueManager.getInstance().clearAllQueues();
        sentOnGeneration.clear();
        synchronized (pendingGameMoves) {
            pendingGameMoves.clear();
        }
        // Request ids start again at 1 and the deck sequence goes back to 1.
        requestCounter.set(1);
        deckSequence = 1L;
        quickLogonSentMs = 0L;
        confirmLogonSentMs = 0L;
    }

    /**
     * Synchronous HTTP call; returns the parsed reply or null.
     */
    public JSONObject checkAccountCode(String code) {
        JSONObject b = new JSONObject();
        b.put("code", code);
        putOpt(b, "localref", SchnopsnSettingsData.getInstance().getLocalref());
        return postApi("/api/checkAccountCode", b);
    }

    public JSONObject checkDesktopCode(String code) {
        JSONObject b = new JSONObject();
        b.put("code", code);
        putOpt(b, "localref", SchnopsnSettingsData.getInstance().getLocalref());
        return postApi("/api/checkDesktopCode", b);
    }

    public JSONObject resetAccountCode() {
        JSONObject b = new JSONObject();
        b.put("userId", userIdOrZero());
        putOpt(b, "localref", SchnopsnSettingsData.getInstance().getLocalref());
        return postApi("/api/resetAccountCode", b);
    }

    public void sendCheckMail(String email) {
        JSONObject m = msg("sendCheckMail");
        putOpt(m, "email", email);
        send(m);
    }

    public void sendCheckPassword(String password, Long mailUid, String email) {
        JSONObject m = msg("sendCheckPassword");
        putOpt(m, "password", password);
        m.put("mailUid", mailUid == null ? 0L : mailUid);
        putOpt(m, "email", email);
        send(m);
    }

    public void sendResetPassword(String email, Long mailUid) {
        JSONObject m = msg("sendResetPassword");
        putOpt(m, "email", email);
        m.put("mailUid", mailUid == null ? 0L : mailUid);
        send(m);
    }

    public void sendPasswordChange(String localid, String oldPassword, String newPassword) {
        JSONObject m = msg("sendPasswordChange");
        putOpt(m, "localid", localid);
        putOpt(m, "oldPassword", oldPassword);
        putOpt(m, "newPassword", newPassword);
        send(m);
    }

    public void sendAppleIDAvailableCheck(String userToken) {
        JSONObject m = msg("sendAppleIDAvailableCheck");
        putOpt(m, "userToken", userToken);
        send(m);
    }

    public void sendGoogleIDAvailableCheck(String userToken) {
        JSONObject m = msg("sendGoogleIDAvailableCheck");
        putOpt(m, "userToken", userToken);
        send(m);
    }

    public void sendDisconnectAccount(String nativeOS) {
        JSONObject m = msg("sendDisconnectAccount");
        putOpt(m, "nativeOS", nativeOS);
        send(m);
    }

    public void sendDeleteUser() {
        send(msg("sendDeleteUser"));
    }

    public void sendWoohooEnabledRequest() {
        JSONObject m = msg("sendWoohooEnabledRequest");
        putOpt(m, "name", SchnopsnSettingsData.getInstance().getPlayername());
        send(m);
    }

    public void sendLeaveAppWithPhoneCall(boolean leaving, boolean inGame, boolean pause) {
        JSONObject m = msg("sendLeaveAppWithPhoneCall");
        m.put("leaving", leaving);
        m.put("inGame", inGame);
        m.put("pause", pause);
        // Only sent while logged on; otherwise the request is dropped without being queued.
        if (loggedOn) {
            send(m);
        }
    }

    public void sendOfflineGameEnter(String label) {
        JSONObject m = msg("sendOfflineGameEnter");
        putOpt(m, "label", label);
        if (loggedOn) {
            send(m);
        }
    }

    public void sendOfflineGameLeave() {
        if (loggedOn) {
            send(msg("sendOfflineGameLeave"));
        }
    }

    /**
     * Unlike the offline enter/leave reports, this one is not gated on loggedOn, so it waits in
     * the queue until the socket is ready.
     */
    public void sendOfflineWon(int aiDifficulty, int myScore, int yourScore) {
        JSONObject m = msg("sendOfflineWon");
        m.put("aiDifficulty", aiDifficulty);
        m.put("myScore", myScore);
        m.put("yourScore", yourScore);
        send(m);
    }

    public void sendRateApp(int rate, boolean toStore) {
        JSONObject m = msg("sendRateApp");
        m.put("rate", rate);
        m.put("toStore", toStore);
        send(m);
    }

    public void sendCalculateExtendedStatsRequest() {
        send(msg("sendCalculateExtendedStatsRequest"));
    }

    // ==================== lobby / users ====================

    public void sendMatchRequestList() {
        send(msg("userList"));
    }

    public void sendOfflineUserSearch(String text, String scope) {
        JSONObject m = msg("userSearch");
        putOpt(m, "text", text);
        putOpt(m, "scope", scope);
        send(m);
    }

    public void sendUserDetailsRequest(long userId, boolean extended) {
        sendUserDetailsRequest(userId, extended, 0, false);
    }

    public void sendUserDetailsRequest(long userId, boolean extended, int bummerlLimit) {
        sendUserDetailsRequest(userId, extended, bummerlLimit, false);
    }

    public void sendUserDetailsRequest(long userId, boolean extended, int bummerlLimit, boolean force) {
        JSONObject m = msg("userDetails");
        m.put("userId", userId);
        m.put("extended", extended);
        m.put("bummerlLimit", bummerlLimit);
        m.put("force", force);
        send(m);
    }

    public void sendRateUser(long userId, String text, int stars) {
        JSONObject m = msg("sendRateUser");
        m.put("userId", userId);
        putOpt(m, "text", text);
        m.put("stars", stars);
        send(m);
    }

    public void sendGameReplayRequest(long bummerlId, GameReplayCallback cb) {
        // The callback is keyed by the bummerl id, so a reply that lacks the request id can still
        // find it.
        long rid = requestCounter.getAndIncrement();
        pendingCallbacks.put(rid, new PendingCallback(cb, bummerlId));
        JSONObject m = msg("sendGameReplayRequest");
        m.put("bummerlId", bummerlId);
        m.put("requestId", rid);
        send(m);
    }

    // ==================== challenge / match making ====================

    public boolean isGameGoingOn() {
        return gameGoingOn;
    }

    public void sendMatchChallenge(XMPPUser opponent, boolean revanche, long stake) {
        sendMatchChallenge(opponent, revanche, stake, false);
    }

    public void sendMatchChallenge(XMPPUser opponent, boolean revanche, long stake, boolean friendly) {
        // the challenged user is the opponent the match-failed/declined texts name
        MessageReceiver.getInstance().setYourUser(opponent);
        // opponent must not be null; its id is read without a check.
        JSONObject m = msg("challenge");
        m.put("to", opponent.getId());
        m.put("revanche", revanche);
        m.put("stake", stake);
        m.put("friendly", friendly);
        send(m);
    }

    public void sendMatchOK(long challengerId, boolean accept, boolean revanche, long credits, boolean push) {
        JSONObject m = msg("matchOK");
        m.put("to", challengerId);
        m.put("accept", accept);
        m.put("revanche", revanche);
        m.put("credits", credits);
        m.put("push", push);
        send(m);
    }

    public void sendMatchCancel() {
        send(msg("matchCancel"));
    }

    public void sendMatchCreate(int minElo, int maxElo, int stake, boolean bPrivate) {
        JSONObject m = msg("sendMatchCreate");
        m.put("minElo", minElo);
        m.put("maxElo", maxElo);
        m.put("stake", stake);
        m.put("private", bPrivate);
        send(m);
    }

    public void sendMatchPrivate(String gameCode) {
        JSONObject m = msg("sendMatchPrivate");
        putOpt(m, "gameCode", gameCode);
        send(m);
    }

    public void sendAiRevanche(XMPPUser opponent) {
        JSONObject m = msg("sendAiRevanche");
        m.put("opponent", opponent.getId());
        send(m);
    }

    public void giveUp() {
        JSONObject m = msg("giveUp");
        // 0 when no bummerl is running. gameGoingOn is cleared before the request is even queued.
        Long bum = MessageReceiver.getInstance().getRunningBummerl();
        m.put("bummerl", bum == null ? 0L : bum);
        gameGoingOn = false;
        send(m);
    }

    // ==================== in-game ====================

    public void sendCard(String card, boolean meld) {
        // Every card carries the current deckSequence.
        JSONObject m = msg("card");
        m.put("card", card);
        m.put("meld", meld);
        m.put("deckSequence", deckSequence);
        send(m);
    }

    public void sendTausch() {
        // "switchCard" is a game-move type. The queue's SwitchCard lock is released by the
        // server's "switchCardOk" in dispatch, or by fastPoll after 20 s.
        JSONObject m = msg("switchCard");
        m.put("deckSequence", deckSequence);
        send(m);
    }

    /**
     * Released by "closeDeckOk", or by fastPoll after 20 s.
     */
    public void sendZudrehen() {
        JSONObject m = msg("CloseDeck");
        m.put("deckSequence", deckSequence);
        send(m);
    }

    public void sendShowHand() {
        JSONObject m = msg("sendShowHand");
        // Show sends an empty array when no hand is known, while fold leaves the key out.
        m.put("hand", myHand != null ? myHand : new JSONArray());
        send(m);
    }

    public void sendFold() {
        JSONObject m = msg("sendFold");
        putOpt(m, "hand", myHand);
        send(m);
    }

    public void sendPause(boolean start, boolean confirm) {
        JSONObject m = msg("sendPause");
        m.put("start", start);
        m.put("confirm", confirm);
        send(m);
    }

    public void sendDoubleStakeRequest(int stake) {
        JSONObject m = msg("sendDoubleStakeRequest");
        m.put("stake", stake);
        send(m);
    }

    public void sendDoubleStakeResponseAccept(long oldStake, long newStake) {
        JSONObject m = msg("sendDoubleStakeResponseAccept");
        m.put("oldStake", oldStake);
        m.put("newStake", newStake);
        send(m);
    }

    public void sendDoubleStakeResponseDecline() {
        send(msg("sendDoubleStakeResponseDecline"));
    }

    /** Ask the server for the full state of the running bummerl (answered by a G 190 sync). */
    public void sendBummerlState(String reason) {
        // Carries the client's own view of the table, so the server can answer with a full sync.
        JSONObject m = msg("bummerlState");
        putOpt(m, "reason", reason);
        putOpt(m, "myHand", myHand);
        m.put("myScore", myScore);
        m.put("opponentScore", opponentScore);
        m.put("myBummerlScore", myBummerlScore);
        m.put("opponentBummerlScore", opponentBummerlScore);
        m.put("myTurn", myTurn);
        m.put("deckSequence", deckSequence);
        send(m);
    }

    public void sendBummerlResultRequest(long playedBummerl) {
        JSONObject m = msg("bummerlResult");
        m.put("bummerl", playedBummerl);
        send(m);
    }

    public void setMyHand(JSONArray hand) {
        this.myHand = hand;
    }

    public void setMyScore(int score) {
        this.myScore = score;
    }

    public void setMyBummerlScore(int score) {
        this.myBummerlScore = score;
    }

    public void setOpponentScore(int score) {
        this.opponentScore = score;
    }

    public void setOpponentBummerlScore(int score) {
        this.opponentBummerlScore = score;
    }

    public void setMyTurn(boolean myTurn) {
        this.myTurn = myTurn;
    }

    public void setDeckSequence(long seq) {
        this.deckSequence = seq;
    }

    public void sendChat(String text, long opponentId, Long runningBummerl) {
        JSONObject m = msg("gameChat");
        m.put("to", opponentId);
        m.put("bummerl", runningBummerl == null ? 0L : runningBummerl);
        putOpt(m, "text", text);
        send(m);
    }

    public void sendChatEnableDuringBummerl(boolean enabled) {
        JSONObject m = msg("sendChatEnableDuringBummerl");
        m.put("enabled", enabled);
        send(m);
    }

    public void sendFriendRequest(long userId) {
        JSONObject m = msg("sendFriendRequest");
        m.put("userId", userId);
        send(m);
    }

    public void sendFriendAnswer(long userId, boolean accept) {
        JSONObject m = msg("sendFriendAnswer");
        m.put("userId", userId);
        m.put("accept", accept);
        send(m);
    }

    // ==================== messages / group chats ====================

    public void sendRequestInbox() {
        send(msg("sendRequestInbox"));
    }

    public void sendRequestInboxFor(long userId) {
        JSONObject m = msg("sendRequestInboxFor");
        m.put("userId", userId);
        send(m);
    }

    public void sendMessageToUser(long userId, String text, String token) {
        JSONObject m = msg("sendMessageToUser");
        m.put("userId", userId);
        putOpt(m, "text", text);
        putOpt(m, "token", token);
        send(m);
    }

    public void sendConversationDelete(long userId) {
        JSONObject m = msg("sendConversationDelete");
        m.put("userId", userId);
        send(m);
    }

    public void sendRedeemMessage(Long messageId, boolean accept) {
        JSONObject m = msg("sendRedeemMessage");
        m.put("messageId", messageId == null ? 0L : messageId);
        m.put("accept", accept);
        send(m);
    }

    public void sendImageMessage(long toUserId, String imageUrl, String messageToken, int width, int height) {
        JSONObject m = msg("sendImageMessage");
        m.put("toUserId", toUserId);
        putOpt(m, "imageUrl", imageUrl);
        putOpt(m, "messageToken", messageToken);
        m.put("width", width);
        m.put("height", height);
        send(m);
    }

    /** Upload a chat picture over HTTP; the receiver then sends the image message. */
    public void uploadChatImage(final byte[] data, final long toUserId, final String token) {
        // Runs on its own thread because postApi blocks. The result is posted to the render
        // thread, and it is dropped when no general receiver is set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject b = new JSONObject();
                b.put("userId", userIdOrZero());
                b.put("kind", "chat");
                b.put("toUserId", toUserId);
                putOpt(b, "token", token);
                b.put("data", Base64.getEncoder().encodeToString(data));
                final JSONObject r = postApi("/api/uploadImage", b);
                final GeneralMessageReceiver g = general;
                if (g == null) {
                    return;
                }
                onRenderThread(() -> {
                    // Success requires both the success flag and an "imageUrl"; missing width or
                    // height arrive as 0.
                    if (r != null && r.optBoolean("success", false) && r.has("imageUrl")) {
                        g.uploadedChatImageSuccessful(r.getString("imageUrl"), r.optInt("width"), r.optInt("height"), toUserId, token);
                    } else {
                        g.uploadedChatImageFailed();
                    }
                });
            }
        }, "MM-upload-chat").start();
    }

    public void sendImagePermissionResponse(long userId, boolean granted) {
        sendImagePermissionResponse(userId, granted, false);
    }

    public void sendImagePermissionResponse(long userId, boolean granted, boolean always) {
        JSONObject m = msg("sendImagePermissionResponse");
        m.put("userId", userId);
        m.put("granted", granted);
        m.put("always", always);
        send(m);
    }

    /**
     * A null group chat id is sent as 0.
     */
    private JSONObject groupMsg(String type, Long groupChatId) {
        JSONObject m = msg(type);
        m.put("groupChatId", groupChatId == null ? 0L : groupChatId);
        return m;
    }

    public void sendGroupChatCreate(String groupName, JSONArray memberIds) {
        JSONObject m = msg("sendGroupChatCreate");
        putOpt(m, "groupName", groupName);
        m.put("memberIds", memberIds != null ? memberIds : new JSONArray());
        send(m);
    }

    public void requestGroupChatMessages(Long groupChatId) {
        send(groupMsg("requestGroupChatMessages", groupChatId));
    }

    public void sendGroupChatMessage(Long groupChatId, String text) {
        JSONObject m = groupMsg("sendGroupChatMessage", groupChatId);
        putOpt(m, "text", text);
        send(m);
    }

    public void sendGroupChatAddMembers(Long groupChatId, JSONArray memberIds) {
        JSONObject m = groupMsg("sendGroupChatAddMembers", groupChatId);
        m.put("memberIds", memberIds != null ? memberIds : new JSONArray());
        send(m);
    }

    private void groupMember(String type, Long groupChatId, long userId) {
        JSONObject m = groupMsg(type, groupChatId);
        m.put("userId", userId);
        send(m);
    }

    public void sendGroupChatRemoveMember(Long groupChatId, long userId) {
        groupMember("sendGroupChatRemoveMember", groupChatId, userId);
    }

    public void sendGroupChatPromoteToAdmin(Long groupChatId, long userId) {
        groupMember("sendGroupChatPromoteToAdmin", groupChatId, userId);
    }

    public void sendGroupChatDemoteFromAdmin(Long groupChatId, long userId) {
        groupMember("sendGroupChatDemoteFromAdmin", groupChatId, userId);
    }

    public void sendGroupChatUnmuteMember(Long groupChatId, long userId) {
        groupMember("sendGroupChatUnmuteMember", groupChatId, userId);
    }

    public void sendGroupChatMuteMember(Long groupChatId, long userId, int minutes) {
        JSONObject m = groupMsg("sendGroupChatMuteMember", groupChatId);
        m.put("userId", userId);
        m.put("minutes", minutes);
        send(m);
    }

    public void sendGroupChatDeleteMessage(Long groupChatId, Long messageId) {
        JSONObject m = groupMsg("sendGroupChatDeleteMessage", groupChatId);
        m.put("messageId", messageId == null ? 0L : messageId);
        send(m);
    }

    public void sendGroupChatLeave(Long groupChatId) {
        send(groupMsg("sendGroupChatLeave", groupChatId));
    }

    public void sendMarkGroupChatRead(Long groupChatId) {
        send(groupMsg("sendMarkGroupChatRead", groupChatId));
    }

    // ==================== friends ====================

    public void sendFriendsListRequest(Long userId, long offset) {
        JSONObject m = msg("sendFriendsListRequest");
        // A null userId asks for the own friends list.
        m.put("userId", userId == null ? userIdOrZero() : userId);
        m.put("offset", offset);
        send(m);
    }

    public void sendFriendInvitationRequest(long userId, String friendCode) {
        JSONObject m = msg("sendFriendInvitationRequest");
        m.put("userId", userId);
        putOpt(m, "friendCode", friendCode);
        send(m);
    }

    public void sendFriendInvitationResponse(long userId, Long friendrequestId, boolean accept) {
        JSONObject m = msg("sendFriendInvitationResponse");
        m.put("userId", userId);
        m.put("friendrequestId", friendrequestId == null ? 0L : friendrequestId);
        m.put("accept", accept);
        send(m);
    }

    private void userMsg(String type, long userId) {
        JSONObject m = msg(type);
        m.put("userId", userId);
        send(m);
    }

    public void sendFriendRemoveRequest(long userId) {
        userMsg("sendFriendRemoveRequest", userId);
    }

    public void sendUnfriendRequest(long userId) {
        userMsg("sendUnfriendRequest", userId);
    }

    public void sendReportUser(long userId, String reason, String text) {
        JSONObject m = msg("sendReportUser");
        m.put("userId", userId);
        putOpt(m, "reason", reason);
        putOpt(m, "text", text);
        send(m);
    }

    public void sendIgnoreRequest(long userId) {
        userMsg("sendIgnoreRequest", userId);
    }

    public void sendRemoveIgnore(long userId) {
        userMsg("sendRemoveIgnore", userId);
    }

    // ==================== rankings ====================

    /** @return true when a fresh cached list exists and nothing was requested */
    public boolean sendRankingListRequest(String type, long maxRank, boolean force) {
        // Without force, a non-empty list that arrived under 5 minutes ago is reused. For example,
        // one from 4 minutes ago returns true and nothing is sent, while one from 6 minutes ago is
        // requested again and false is returned.
        if (!force) {
            Date updated = rankingListUpdates.get(type);
            java.util.LinkedList<XMPPRanking> cached = MessageReceiver.getInstance().rankingLists.get(type);
            if (updated != null && cached != null && !cached.isEmpty()
                    && System.currentTimeMillis() - updated.getTime() < RANKING_CACHE_MS) {
                return true;
            }
        }
        JSONObject m = msg("sendRankingListRequest");
        putOpt(m, "rankingType", type);
        m.put("maxRank", maxRank);
        send(m);
        return false;
    }

    public Map<String, Date> getRankingListUpdates() {
        return rankingListUpdates;
    }

    public void sendRankingTeamList() {
        send(msg("sendRankingTeamList"));
    }

    public void sendCreditHistoryRequest() {
        send(msg("sendCreditHistoryRequest"));
    }

    // ==================== tournaments ====================

    public void sendTournamentListRequest(Long userId) {
        JSONObject m = msg("sendTournamentListRequest");
        m.put("userId", userId == null ? userIdOrZero() : userId);
        send(m);
    }

    public void sendTournamentJoin(long tournamentId, long cost) {
        JSONObject m = msg("sendTournamentJoin");
        m.put("tournamentId", tournamentId);
        m.put("cost", cost);
        send(m);
    }

    public void sendTournamentPlay(XMPPTournament t) {
        JSONObject m = msg("sendTournamentPlay");
        m.put("tournamentId", t.getId());
        m.put("round", t.getRound());
        send(m);
    }

    public void sendTournamentInvite(Long tournamentId, ArrayList<Long> userIds) {
        JSONObject m = msg("sendTournamentInvite");
        m.put("tournamentId", tournamentId == null ? 0L : tournamentId);
        m.put("userIds", toArray(userIds));
        send(m);
    }

    /** Create a private tournament (maxParticipants 0 = no limit). */
    public void sendTournamentCreate(String name, int durationDays, int maxParticipants, int maxMatches, boolean allowInvites) {
        JSONObject m = msg("sendTournamentCreate");
        putOpt(m, "name", name);
        m.put("durationDays", durationDays);
        m.put("maxParticipants", maxParticipants);
        m.put("maxMatches", maxMatches);
        m.put("allowInvites", allowInvites);
        send(m);
    }

    /** Join a private tournament by its code. */
    public void sendTournamentJoinCode(String code) {
        JSONObject m = msg("sendTournamentJoinCode");
        putOpt(m, "code", code);
        send(m);
    }

    public void tournametQueryTournamentDetails(long tournamentId) {
        JSONObject m = msg("tournametQueryTournamentDetails");
        m.put("tournamentId", tournamentId);
        send(m);
    }

    public void tournametQueryTournamentGames(long tournamentId) {
        JSONObject m = msg("tournametQueryTournamentGames");
        m.put("tournamentId", tournamentId);
        send(m);
    }

    // ==================== teams / seasons ====================

    public void sendTeamStatus() {
        send(msg("sendTeamStatus"));
    }

    public void sendTeamStatus(Long teamId) {
        JSONObject m = msg("sendTeamStatus");
        putOpt(m, "teamId", teamId);
        send(m);
    }

    public void checkTeamStatus() {
        sendTeamStatus();
    }

    public void sendTeamCreate(String name) {
        JSONObject m = msg("sendTeamCreate");
        putOpt(m, "name", name);
        send(m);
    }

    public void sendTeamApply(String message, String teamCode, String invitedBy) {
        JSONObject m = msg("sendTeamApply");
        putOpt(m, "message", message);
        putOpt(m, "teamCode", teamCode);
        putOpt(m, "invitedBy", invitedBy);
        send(m);
    }

    public void sendTeamConfirm(long userId, boolean accept) {
        JSONObject m = msg("sendTeamConfirm");
        m.put("userId", userId);
        m.put("accept", accept);
        send(m);
    }

    public void sendLeaveTeam(Long teamId) {
        JSONObject m = msg("sendLeaveTeam");
        putOpt(m, "teamId", teamId);
        send(m);
    }

    public void sendTeamRemove(long userId) {
        userMsg("sendTeamRemove", userId);
    }

    public void sendTeamAdmin(long userId, boolean admin) {
        JSONObject m = msg("sendTeamAdmin");
        m.put("userId", userId);
        m.put("admin", admin);
        send(m);
    }

    public void sendTeamTransferOwner(long userId) {
        userMsg("sendTeamTransferOwner", userId);
    }

    public void sendTeamFreeze(long userId, boolean freeze) {
        JSONObject m = msg("sendTeamFreeze");
        m.put("userId", userId);
        m.put("freeze", freeze);
        send(m);
    }

    public void sendTeamMuteMember(long userId, int minutes) {
        JSONObject m = msg("sendTeamMuteMember");
        m.put("userId", userId);
        m.put("minutes", minutes);
        send(m);
    }

    public void sendTeamUnmuteMember(long userId) {
        userMsg("sendTeamUnmuteMember", userId);
    }

    public void sendTeamChange(String name) {
        JSONObject m = msg("sendTeamChange");
        putOpt(m, "name", name);
        send(m);
    }

    public void sendTeamChat(String text) {
        JSONObject m = msg("sendTeamChat");
        putOpt(m, "text", text);
        send(m);
    }

    public void sendTeamChatDelete(Long chatId) {
        JSONObject m = msg("sendTeamChatDelete");
        m.put("chatId", chatId == null ? 0L : chatId);
        send(m);
    }

    public void sendTeamElevate(Long chatId, int level) {
        JSONObject m = msg("sendTeamElevate");
        m.put("chatId", chatId == null ? 0L : chatId);
        m.put("level", level);
        send(m);
    }

    public void sendTeamHistory() {
        send(msg("sendTeamHistory"));
    }

    public void sendTeamTransferHistory(Long teamId) {
        JSONObject m = msg("sendTeamTransferHistory");
        putOpt(m, "teamId", teamId);
        send(m);
    }

    public void sendTeamAddFunds(long amount, String message) {
        JSONObject m = msg("sendTeamAddFunds");
        m.put("amount", amount);
        putOpt(m, "message", message);
        send(m);
    }

    public void sendTeamSettingsAdmin(boolean push, boolean allowInviteFriends, boolean searching, String teamInfo) {
        JSONObject m = msg("sendTeamSettingsAdmin");
        m.put("push", push);
        m.put("allowInviteFriends", allowInviteFriends);
        m.put("searching", searching);
        putOpt(m, "teamInfo", teamInfo);
        send(m);
    }

    public void sendTeamSettingsUser(boolean push) {
        JSONObject m = msg("sendTeamSettingsUser");
        m.put("push", push);
        send(m);
    }

    public void sendTeamInvite(long userId, String text, String source) {
        JSONObject m = msg("sendTeamInvite");
        m.put("userId", userId);
        putOpt(m, "text", text);
        putOpt(m, "source", source);
        send(m);
    }

    public void sendTeamInvitesOff(boolean off, String source) {
        JSONObject m = msg("sendTeamInvitesOff");
        m.put("off", off);
        putOpt(m, "source", source);
        send(m);
    }

    public void sendAnswerTeamInvite(long inviteId, boolean accept) {
        JSONObject m = msg("sendAnswerTeamInvite");
        m.put("inviteId", inviteId);
        m.put("accept", accept);
        send(m);
    }

    public void sendMyTeamInvites() {
        send(msg("sendMyTeamInvites"));
    }

    public void sendLookingForTeam(boolean looking, String text, String source) {
        JSONObject m = msg("sendLookingForTeam");
        m.put("looking", looking);
        putOpt(m, "text", text);
        putOpt(m, "source", source);
        send(m);
    }

    public void sendSearchingTeamList() {
        send(msg("sendSearchingTeamList"));
    }

    public void sendTeamSeekers() {
        send(msg("sendTeamSeekers"));
    }

    /** The current season (the flag is false at every call site and selects nothing else). */
    public void sendSeasonInfo(boolean previous) {
        JSONObject m = msg("sendSeasonInfo");
        m.put("previous", previous);
        send(m);
    }

    public void sendSeasonInfo(Long seasonId) {
        JSONObject m = msg("sendSeasonInfo");
        putOpt(m, "seasonId", seasonId);
        send(m);
    }

    public void sendSeasonJoin(Long teamId, long seasonId) {
        JSONObject m = msg("sendSeasonJoin");
        putOpt(m, "teamId", teamId);
        m.put("seasonId", seasonId);
        send(m);
    }

    public void sendTeamSeasonGames(Long teamId, long seasonId) {
        JSONObject m = msg("sendTeamSeasonGames");
        putOpt(m, "teamId", teamId);
        m.put("seasonId", seasonId);
        send(m);
    }

    public void sendTeamPlay(Team team, TeamLeague league) {
        JSONObject m = msg("sendTeamPlay");
        putOpt(m, "teamId", team != null ? team.getId() : null);
        if (league != null) {
            putOpt(m, "leagueId", league.getId());
            putOpt(m, "tournamentId", league.getTournamentID());
        }
        send(m);
    }

    public void sendAdminChatEnter() {
        send(msg("sendAdminChatEnter"));
    }

    public void sendAdminChatLeave() {
        send(msg("sendAdminChatLeave"));
    }

    public void sendAdminChatSend(String text) {
        JSONObject m = msg("sendAdminChatSend");
        putOpt(m, "text", text);
        send(m);
    }

    /**
     * Runs on its own thread. After a successful upload the team status is requested again, so the
     * new picture shows.
     */
    public void uploadImageTeam(final byte[] data, final long teamId, final String localref) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject b = new JSONObject();
                b.put("userId", userIdOrZero());
                b.put("kind", "team");
                b.put("teamId", teamId);
                putOpt(b, "localref", localref);
                b.put("data", Base64.getEncoder().encodeToString(data));
                final JSONObject r = postApi("/api/uploadImage", b);
                if (r != null && r.optBoolean("success", false)) {
                    sendTeamStatus(teamId);
                } else {
                    SchnopsnLog.v("MM: team image upload failed");
                }
            }
        }, "MM-upload-team").start();
    }

    /** Team feature telemetry: event name plus key/value pairs. */
    public static void logTeamEvent(String event, Object... keyValuePairs) {
        // Pairs with a null key or value are skipped, and an odd last element is stored under
        // "value". For example, ("JOIN", "team", 5, "src") logs {"team":"5","value":"src"} as
        // TEAM_JOIN.
        JSONObject d = new JSONObject();
        if (keyValuePairs != null) {
            for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
                if (keyValuePairs[i] != null && keyValuePairs[i + 1] != null) {
                    d.put(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1].toString());
                }
            }
            if (keyValuePairs.length % 2 == 1 && keyValuePairs[keyValuePairs.length - 1] != null) {
                d.put("value", keyValuePairs[keyValuePairs.length - 1].toString());
            }
        }
        SchnopsnLog.logScreen("TEAM_" + event, d);
    }

    // ==================== daily challenge ====================

    private void challengeRequest(String type, JSONObject m, IDailyChallengeCallback cb) {
        // The request id is also the callback key. "type" is put on the caller's object, so the
        // given JSONObject becomes the request itself.
        long rid = requestCounter.getAndIncrement();
        pendingCallbacks.put(rid, new PendingCallback(cb, rid));
        m.put("type", type);
        m.put("requestId", rid);
        send(m);
    }

    public void getDailyChallengeStatus(IDailyChallengeCallback cb) {
        challengeRequest("getDailyChallengeStatus", new JSONObject(), cb);
    }

    public void checkUnclaimedChallenges(IDailyChallengeCallback cb) {
        challengeRequest("checkUnclaimedChallenges", new JSONObject(), cb);
    }

    public void claimDailyChallengeReward(long userChallengeId, IDailyChallengeCallback cb) {
        JSONObject m = new JSONObject();
        m.put("userChallengeId", userChallengeId);
        challengeRequest("claimDailyChallengeReward", m, cb);
    }

    public void ensureDailyChallengeAssigned(IDailyChallengeCallback cb) {
        challengeRequest("ensureDailyChallengeAssigned", new JSONObject(), cb);
    }

    public void rerollDailyChallenge(String challengeId, IDailyChallengeCallback cb) {
        JSONObject m = new JSONObject();
        putOpt(m, "challengeId", challengeId);
        challengeRequest("rerollDailyChallenge", m, cb);
    }

    public void getChallengeHistory(long since, int limit, IDailyChallengeCallback cb) {
        JSONObject m = new JSONObject();
        m.put("since", since);
        m.put("limit", limit);
        challengeRequest("getChallengeHistory", m, cb);
    }

    public void forceNewDailyChallenge(IDailyChallengeCallback cb) {
        challengeRequest("forceNewDailyChallenge", new JSONObject(), cb);
    }

    public void updateChallengeProgress(boolean gameWon, int increment, IDailyChallengeCallback cb) {
        JSONObject m = new JSONObject();
        m.put("gameWon", gameWon);
        m.put("increment", increment);
        challengeRequest("updateChallengeProgress", m, cb);
    }

    public void useChallengeTicket(IDailyChallengeCallback cb) {
        challengeRequest("useChallengeTicket", new JSONObject(), cb);
    }

    /**
     * Chooses the failure form by callback type; a callback of any other type is dropped without a
     * call.
     */
    private void failCallback(PendingCallback p, String reason) {
        final Object cb = p.callback;
        if (cb instanceof IDailyChallengeCallback) {
            ((IDailyChallengeCallback) cb).onError(reason);
        } else if (cb instanceof ICustomOfferUnavailable) {
            ((ICustomOfferUnavailable) cb).unavailable(reason);
        } else if (cb instanceof ICustomOfferGroupPrewarm) {
            ((ICustomOfferGroupPrewarm) cb).offers(new ArrayList<XMPPCustomOffer>());
        } else if (cb instanceof GameReplayCallback) {
            ((GameReplayCallback) cb).onReplay(p.key, null, false);
        }
    }

    // ==================== wheel / credits / offers / ads ====================

    public void sendWheelRedeem(String valueOrToken, String wheelType, int lightLevel, boolean dailyPopupOpen) {
        JSONObject m = msg("sendWheelRedeem");
        putOpt(m, "valueOrToken", valueOrToken);
        putOpt(m, "wheelType", wheelType);
        m.put("lightLevel", lightLevel);
        m.put("dailyPopupOpen", dailyPopupOpen);
        send(m);
    }

    public void sendPurchase(String productId, Object receipt, Object signature, JSONObject extras) {
        JSONObject m = msg("sendPurchase");
        putOpt(m, "productId", productId);
        if (receipt != null) {
            m.put("receipt", receipt.toString());
        }
        if (signature != null) {
            m.put("signature", signature.toString());
        }
        putOpt(m, "extras", extras);
        send(m);
    }

    public void sendEmojiPurchase(String emoji, int packSize, int newCount, int price) {
        JSONObject m = msg("sendEmojiPurchase");
        putOpt(m, "emoji", emoji);
        m.put("packSize", packSize);
        m.put("newCount", newCount);
        m.put("price", price);
        send(m);
    }

    public void sendCouponCode(String code) {
        JSONObject m = msg("sendCouponCode");
        putOpt(m, "code", code);
        send(m);
    }

    public void sendRedeemLevel(Long level, String levelType) {
        sendRedeemLevel(level, levelType, null);
    }

    public void sendRedeemLevel(Long level, String levelType, String offerName) {
        JSONObject m = msg("sendRedeemLevel");
        m.put("level", level == null ? 0L : level);
        putOpt(m, "levelType", levelType);
        putOpt(m, "offerName", offerName);
        send(m);
    }

    public void prefetchSpecialOffer() {
        send(msg("prefetchSpecialOffer"));
    }

    /**
     * Without a callback no pendingCallbacks entry is made, and the reply only updates
     * MessageReceiver's last offer.
     */
    private void fetchCustomOffer(String by, String key, String lang, String currency, JSONObject prices, Object cb) {
        JSONObject m = msg("fetchCustomOffer");
        long rid = requestCounter.getAndIncrement();
        if (cb != null) {
            pendingCallbacks.put(rid, new PendingCallback(cb, rid));
        }
        m.put("requestId", rid);
        m.put("by", by);
        putOpt(m, "key", key);
        putOpt(m, "lang", lang);
        putOpt(m, "currency", currency);
        // prices is always sent, because every caller builds one through priceTexts.
        m.put("prices", prices);
        send(m);
    }

    private static JSONObject priceTexts(String priceText, String originalPriceText, String creditsAmountText, String percentText) {
        JSONObject p = new JSONObject();
        putOpt(p, "priceText", priceText);
        putOpt(p, "originalPriceText", originalPriceText);
        putOpt(p, "creditsAmountText", creditsAmountText);
        putOpt(p, "percentText", percentText);
        return p;
    }

    public void fetchCustomOfferByGroup(String group, String lang, String currency, String priceMonth, String priceText,
            String originalPriceText, String percentText, boolean prewarm, String priceYear, ICustomOfferUnavailable cb,
            Map<String, String> pricesByProduct) {
        // The group form leaves out the credits text and adds month/year prices, per-product
        // prices and the prewarm flag.
        JSONObject p = priceTexts(priceText, originalPriceText, null, percentText);
        putOpt(p, "priceMonth", priceMonth);
        putOpt(p, "priceYear", priceYear);
        if (pricesByProduct != null) {
            JSONObject byProduct = new JSONObject();
            for (Map.Entry<String, String> e : pricesByProduct.entrySet()) {
                putOpt(byProduct, e.getKey(), e.getValue());
            }
            p.put("byProduct", byProduct);
        }
        p.put("prewarm", prewarm);
        fetchCustomOffer("group", group, lang, currency, p, cb);
    }

    public void fetchCustomOfferByName(String name, String lang, String currency, String priceText, String originalPriceText,
            String creditsAmountText, String percentText) {
        fetchCustomOffer("name", name, lang, currency, priceTexts(priceText, originalPriceText, creditsAmountText, percentText), null);
    }

    public void fetchCustomOfferByType(String type, String lang, String currency, String priceText, String originalPriceText,
            String creditsAmountText, String percentText) {
        fetchCustomOfferByType(type, lang, currency, priceText, originalPriceText, creditsAmountText, percentText, false);
    }

    public void fetchCustomOfferByType(String type, String lang, String currency, String priceText, String originalPriceText,
            String creditsAmountText, String percentText, boolean silent) {
        JSONObject p = priceTexts(priceText, originalPriceText, creditsAmountText, percentText);
        p.put("silent", silent);
        fetchCustomOffer("type", type, lang, currency, p, null);
    }

    public void prewarmCustomOfferGroup(String group, String lang, String currency, String priceMonth, String priceYear,
            Map<String, String> pricesByProduct, ICustomOfferGroupPrewarm cb) {
        // The stamp is taken when the request is made, not when offers arrive.
        prewarmedGroups.put(group, System.currentTimeMillis());
        JSONObject m = msg("prewarmCustomOfferGroup");
        long rid = requestCounter.getAndIncrement();
        pendingCallbacks.put(rid, new PendingCallback(cb, rid));
        m.put("requestId", rid);
        putOpt(m, "group", group);
        putOpt(m, "lang", lang);
        putOpt(m, "currency", currency);
        putOpt(m, "priceMonth", priceMonth);
        putOpt(m, "priceYear", priceYear);
        send(m);
    }

    /** Forget the offers fetched so far, so the next fetch asks the server again. */
    public void clearCustomOfferCache() {
        // Clears both the prewarm stamps and MessageReceiver's last custom offer.
        prewarmedGroups.clear();
        MessageReceiver.getInstance().setLastCustomOffer(null);
    }

    /** Debug text: which custom offer groups were prewarmed and when. */
    public static String getGroupAllStatus() {
        // One line per group, for example "gold: 90s ago" for a group prewarmed 90 seconds ago.
        if (prewarmedGroups.isEmpty()) {
            return "no group prewarmed";
        }
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> e : prewarmedGroups.entrySet()) {
            sb.append(e.getKey()).append(": ").append((now - e.getValue()) / 1000).append("s ago\n");
        }
        return sb.toString();
    }

    public void sendCustomOfferEvent(String event, String name, String productId, String offerType, String placement,
            long templateId, int actionIndex, String group, String impressionId) {
        JSONObject m = msg("sendCustomOfferEvent");
        putOpt(m, "event", event);
        putOpt(m, "name", name);
        putOpt(m, "productId", productId);
        putOpt(m, "offerType", offerType);
        putOpt(m, "placement", placement);
        m.put("templateId", templateId);
        m.put("actionIndex", actionIndex);
        putOpt(m, "group", group);
        putOpt(m, "impressionId", impressionId);
        send(m);
    }

    public void sendNamedAd(String action, String name, String externalTracker) {
        JSONObject m = msg("sendNamedAd");
        putOpt(m, "action", action);
        putOpt(m, "name", name);
        putOpt(m, "externalTracker", externalTracker);
        send(m);
    }

    // ==================== images ====================

    /** Upload a new profile picture, or tell the server it was deleted, depending on the image status. */
    public void uploadNewImageIfNeeded() {
        // A DELETE status sends the delete request and resets the status at once. Only a NEW
        // status with image data starts an upload, and any other status does nothing.
        int status = SchnopsnSettingsData.getImageStatus();
        if (status == SchnopsnSettingsData.IMAGE_STATUS_DELETE) {
            sendDeleteProfilePicture();
            SchnopsnSettingsData.setImageStatus(SchnopsnSettingsData.IMAGE_STATUS_NOTHING);
            return;
        }
        if (status != SchnopsnSettingsData.IMAGE_STATUS_NEW) {
            return;
        }
        final byte[] data = SchnopsnSettingsData.getMyImage();
        if (data == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject b = new JSONObject();
                b.put("userId", userIdOrZero());
                b.put("kind", "profile");
                b.put("data", Base64.getEncoder().encodeToString(data));
                final JSONObject r = postApi("/api/uploadImage", b);
                // 0 stands for a failed upload. The status stays NEW then, so a later call tries
                // again, and the receiver is told 0.
                final long imageId = r != null && r.optBoolean("success", false) ? r.optLong("imageId", 0L) : 0L;
                onRenderThread(() -> {
                    if (imageId > 0) {
                        SchnopsnSettingsData.setImageStatus(SchnopsnSettingsData.IMAGE_STATUS_NOTHING);
                    }
                    if (general != null) {
                        general.uploadedImageSuccessful(imageId);
                    }
                });
            }
        }, "MM-upload-profile").start();
    }

    public void sendDeleteProfilePicture() {
        send(msg("sendDeleteProfilePicture"));
    }

    // ==================== location ====================

    public void updatePollLocation(double latitude, double longitude) {
        // The position and the time are recorded even when not logged on. The watchdog then waits
        // 5 minutes before its next try.
        pendingLatitude = latitude;
        pendingLongitude = longitude;
        lastLocationSentMs = System.currentTimeMillis();
        JSONObject m = msg("updatePollLocation");
        m.put("latitude", latitude);
        m.put("longitude", longitude);
        if (loggedOn) {
            send(m);
        }
    }

    /** Remember the position; the watchdog sends it with the next location update. */
    public void markLocationUpdateNeeded(double latitude, double longitude) {
        // Nothing is sent here. The zero stamp makes the next watchdog tick send the position, but
        // only while location updates run.
        pendingLatitude = latitude;
        pendingLongitude = longitude;
        lastLocationSentMs = 0L;
    }

    public void startBackgroundLocationUpdates() {
        locationUpdatesRunning = true;
    }

    /**
     * Stops the watchdog's resends and forgets the position before telling the server.
     */
    public void notifyLocationSharingDisabled() {
        locationUpdatesRunning = false;
        pendingLatitude = null;
        pendingLongitude = null;
        send(msg("notifyLocationSharingDisabled"));
    }

    // ==================== admin ====================

    public void sendImpersonate(String text) {
        JSONObject m = msg("sendImpersonate");
        putOpt(m, "text", text);
        send(m);
    }

    // ==================== inbound ====================

    private static List<XMPPUser> users(JSONArray arr) {
        // Entries that are not objects are skipped; a null array gives an empty list.
        List<XMPPUser> l = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    l.add(new XMPPUser(o));
                }
            }
        }
        return l;
    }

    /**
     * null when the key is missing or not an object.
     */
    private static XMPPUser userOrNull(JSONObject ob, String key) {
        JSONObject o = ob.optJSONObject(key);
        return o == null ? null : new XMPPUser(o);
    }

    /** The objects of a JSON array (none for a missing one), each made into a data class. */
    private static <T> ArrayList<T> list(JSONArray arr, Function<JSONObject, T> make) {
        // Uses getJSONObject, so an element that is not an object throws. The exception is caught
        // and logged by parseMessage's dispatch runnable.
        ArrayList<T> l = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            l.add(make.apply(arr.getJSONObject(i)));
        }
        return l;
    }

    /**
     * One server message (the "data" string of a frame). Acks are handled at once; everything else
     * is dispatched on the render thread, in arrival order. A null message just flushes the queue.
     */
    public void parseMessage(String data) {
        // A null frame only flushes the queue.
        if (data == null) {
            pump();
            return;
        }
        final JSONObject ob;
        try {
            ob = new JSONObject(data);
        } catch (Exception e) {
            SchnopsnLog.v("MM: unparsable server message: " + data);
            return;
        }
        final String type = ob.optString("type", "");
        // Acks are handled on the calling thread, so the queue and the send-error state are
        // updated without waiting for the render loop.
        if ("ack".equals(type)) {
            acknowledgeMessage(ob.optString("id", null));
            return;
        }
        // the receivers register themselves when MessageReceiver is created
        MessageReceiver.getInstance();
        // Each message is posted separately; the render thread runs them in arrival order.
        onRenderThread(new Runnable() {
            @Override
            public void run() {
                // A failing handler is logged and reported, and later messages are still
                // dispatched.
                try {
                    dispatch(type, ob);
                } catch (Exception e) {
                    SchnopsnLog.v("MM: error handling " + type + ": " + SchnopsnUtils.stackTraceToString(e));
                    SchnopsnLog.caught("MM_PARSE_" + type, e);
                }
            }
        });
    }

    private void dispatch(String type, JSONObject ob) {
        // The receivers are copied to locals once per message.
        final MessageReceiver mr = MessageReceiver.getInstance();
        final IMessageReceiver r = recv;
        final ISchnopsnConnectionHandler c = connhandler;
        final GeneralMessageReceiver g = general;
        switch (type) {
            // ---- logon / account
            case "quickLogon":
                // The reply ends the quickLogon throttle, so a new quickLogon may be sent at once.
                quickLogonSentMs = 0L;
                r.quickLoggedOn(userOrNull(ob, "user"));
                break;
            case "logonConfirmed": {
                confirmLogonSentMs = 0L;
                // "user" is required; when it is missing, getJSONObject throws and nothing below
                // runs, so loggedOn stays false.
                XMPPUser me = new XMPPUser(ob.getJSONObject("user"));
                SchnopsnSettingsData.getInstance().setServerUserID(me.getId());
                if (ob.has("friendshipCode")) {
                    SchnopsnSettingsData.getInstance().setFriendshipCode(ob.optString("friendshipCode"));
                }
                if (ob.has("accountCode")) {
                    SchnopsnSettingsData.getInstance().setAccountCode(ob.optString("accountCode"));
                }
                if (ob.has("premiumPromo")) {
                    SchnopsnSettingsData.getInstance().setPremiumPromoImage(ob.optString("premiumPromo"));
                    SchnopsnSettingsData.getInstance().setShowPremiumPromo(true);
                }
                JSONArray settings = ob.optJSONArray("settings");
                if (settings != null) {
                    SchnopsnSettingsData.getInstance().setRemoteSettings(settings.toString());
                }
                JSONArray emojis = ob.optJSONArray("emojis");
                if (emojis != null) {
                    SchnopsnSettingsData.getInstance().setEmojis(list(emojis, EmojiInventory::new));
                    SchnopsnSettingsData.getInstance().flushEmojis();
                }
                // Set after the server data is stored and before the receiver is told, so the
                // receiver already sees a logged-on manager.
                loggedOn = true;
                if (ob.has("aiShowtime")) {
                    mr.setAiShowtime(ob.optLong("aiShowtime", 0L));
                }
                r.XMPPloginConfirmed(me, ob.optLong("uniqueBonus", 0L), ob.optLong("dataCreditBonus", 0L));
                if (ob.optBoolean("askName", false)) {
                    // Code 710 is raised after the login callback when the server asks for a name.
                    mr.notifyMessage(710);
                }
                break;
            }
            case "mailChecked":
                r.mailChecked(ob.optString("status", ""), ob.optLong("uid", 0L), userOrNull(ob, "user"));
                break;
            case "passwordChecked":
                r.passwordChecked(ob.optString("status", ""), ob.optString("localref", null));
                break;
            case "receivedPasswordChange":
                g.receivedPasswordChange(ob.optString("localid", null), ob.optBoolean("success", false));
                break;
            case "receivedIDUser":
                if (nativeReceiver != null) {
                    nativeReceiver.receivedIDUser(userOrNull(ob, "user"), ob.optString("uuid", null),
                            ob.optString("nativeid", null), ob.optInt("nativeType", 0));
                }
                break;
            case "receivedImpersonate":
                // Passes the "data" object when there is one, otherwise the whole message.
                g.receivedImpersonate(ob.optJSONObject("data") != null ? ob.getJSONObject("data") : ob);
                break;
            case "userDeleted":
                r.userDeleted();
                break;
            case "consentRequest":
                // the logon waits for the consent; the box's accept sends the next confirmLogon at once
                confirmLogonSentMs = 0L;
                // Missing texts arrive as empty strings.
                r.consentRequest(ob.optString("title", ""), ob.optString("text", ""), ob.optString("link", ""), ob.optString("linktext", ""));
                break;
            case "infoUrl":
                r.infoUrlReceived(ob.optString("url", ""), ob.optString("tag", ""));
                break;
            case "houseAd":
                r.houseAdReceived(new HouseAd(ob.getJSONObject("ad")));
                break;
            case "houseAdUrl":
                r.houseAdUrlReceived(ob.optString("url", ""));
                break;
            case "logonText":
                r.triggerLogonText(ob.optString("text", ""));
                break;
            case "askTrack":
                r.triggerAskTrack();
                break;
            case "archievement":
                r.archievementReceived(new XMPPArchievement(ob.getJSONObject("archievement")));
                break;
            case "linkWidget":
                mr.setLinkWidgetData(ob.optJSONObject("data"));
                // The widget data is stored first, so receivers of code 820 can read it.
                mr.notifyMessage(820);
                break;
            case "survey":
                mr.setSurveyId(ob.optString("surveyId", null));
                mr.setSurveyRewardCredits(ob.optInt("rewardCredits", 0));
                r.surveyDialogReceived();
                break;
            case "dataCreditsDialog":
                mr.setSettingsDataBonus(ob.optInt("bonus", 0));
                r.dataCreditsDialogReceived();
                break;
            case "ratemeDialog":
                r.ratemeReceived();
                break;
            case "nameAsk":
                r.nameAskReceived();
                break;
            case "facebookDialog":
                r.facebookDialogReceived();
                break;
            case "nothingSpecial":
                r.confirmNothingSpecial();
                break;
            case "connectionErrorResolved":
                r.connectionErrorResolved();
                break;
            case "error":
                r.errorReceieved(ob.optString("response", ""), ob.optInt("code", 0), ob.optString("message", ""));
                break;
            case "deepLink":
                FluidDataManager.getInstance().deliverDeepLink(ob.getJSONObject("data"));
                break;

            // ---- lobby / users
            case "usersOnline":
                // Dropped until MessageReceiver knows the own user.
                if (mr.getMyUser() != null) {
                    r.usersOnline(users(ob.optJSONArray("users")));
                }
                break;
            case "usersOffline":
                r.usersOffline(users(ob.optJSONArray("users")));
                break;
            case "userDetails":
            case "refreshUserDetails":
                // A "details" object builds an extended user; otherwise "user" is required.
                if (ob.optJSONObject("details") != null) {
                    r.refreshUserDetails(new XMPPUser(ob.getJSONObject("details"), true));
                } else {
                    r.refreshUserDetails(new XMPPUser(ob.getJSONObject("user")));
                }
                break;
            case "gameReplay": {
                // Matched by request id first, then by bummerl id. onReplay gets the reply's
                // bummerl id, or the stored one when the reply has none.
                PendingCallback p = pendingCallbacks.remove(ob.optLong("requestId", -1L));
                if (p == null) {
                    // matched by the bummerl id when the reply carries no request id
                    long bid = ob.optLong("bummerlId", -1L);
                    for (Map.Entry<Long, PendingCallback> e : pendingCallbacks.entrySet()) {
                        if (e.getValue().callback instanceof GameReplayCallback && e.getValue().key == bid) {
                            p = pendingCallbacks.remove(e.getKey());
                            break;
                        }
                    }
                }
                if (p != null && p.callback instanceof GameReplayCallback) {
                    String hist = ob.optString("gamehist", null);
                    ((GameReplayCallback) p.callback).onReplay(ob.optLong("bummerlId", p.key), hist, hist != null);
                }
                break;
            }

            // ---- match making
            case "challenged":
                // The friendly flag is stored before the challenge box is shown.
                mr.setIncomingFriendlyChallenge(ob.optBoolean("friendly", false));
                r.userChallenged(new XMPPUser(ob.getJSONObject("from")), ob.optBoolean("revanche", false), ob.optLong("credits", 0L));
                break;
            case "matchStatus":
                r.receivedMatchStatus(ob.optInt("seconds", -1), ob.optInt("tournamentStatus", 0),
                        ob.optString("code", null), ob.optString("matchType", null));
                break;
            case "matchMessage":
                r.receivedMatchMessage(ob.optString("message", ""));
                break;
            case "matchFailed":
                r.matchingFailed(ob.optString("reason", ""));
                break;
            case "matchCancelAck":
                r.receivedMatchCancel();
                break;
            case "matchCancelled":
                r.matchingCancelled();
                break;
            case "startGame":
                r.startGame(ob.optString("cardbackUrl", null), ob.optLong("stake", 0L), ob.optLong("tid", 0L));
                break;

            // ---- game
            case "deck":
                // Marks the game as running. The sequence changes only when the deck carries one.
                gameGoingOn = true;
                if (ob.has("deckSequence")) {
                    deckSequence = ob.optLong("deckSequence", deckSequence);
                }
                c.deckReceived(ob);
                break;
            case "card":
                c.cardReceived(ob);
                break;
            case "tausch":
                c.tauschReceived(ob);
                break;
            case "switchCardOk":
                // Releasing the lock sends what it held back through the constructor's send
                // callback.
                MessageQueueManager.getInstance().unlock("SwitchCard");
                break;
            case "closeDeckOk":
                MessageQueueManager.getInstance().unlock("CloseDeck");
                break;
            case "deal":
                c.dealReceived(ob);
                break;
            case "zudreh":
                c.zudrehReceived();
                break;
            case "gameWon":
                c.gameWonReceived(ob);
                break;
            case "won":
                c.wonReceived(ob);
                break;
            case "bummerl":
                // A finished bummerl ends the game for isGameGoingOn.
                gameGoingOn = false;
                c.bummerlReceived(ob);
                break;
            case "bummerlResult":
                gameGoingOn = false;
                r.showBummerlResult(new XMPPBummerlResult(ob.getJSONObject("result")));
                break;
            case "bummerlState":
                // A state sync counts as a running game even after gameGoingOn was cleared.
                gameGoingOn = true;
                c.bummerlStateReceived(ob);
                break;
            case "chat":
                c.chatReceived(ob);
                break;
            case "chatEnabled":
                c.opponentChatDuringBummerlReceived(ob.optBoolean("enabled", true));
                break;
            case "gameFriend":
                c.friendrequestReceived(ob.getJSONObject("payload"));
                break;
            case "aiTakeover":
                c.aiTakeover(ob);
                break;
            case "pause":
                c.pauseReceived(ob);
                break;
            case "pauseOk":
                c.pauseReceivedSuccess(ob);
                break;
            case "doubleStake":
                c.doubleStakeReceived(ob);
                break;
            case "wakeUp":
                c.wakeUp();
                break;

            // ---- friends
            case "friendsList":
                r.friendsList(users(ob.optJSONArray("friends")), users(ob.optJSONArray("ignores")));
                break;
            case "friendResponse":
                r.responseFriendInvitationMessage(ob.optBoolean("accept", false), new XMPPUser(ob.getJSONObject("user")));
                break;
            case "friendCodeUser":
                r.responseFriendRequestCodeUser(userOrNull(ob, "user"));
                break;
            case "friendRemoved":
                r.responseFriendRemove(userOrNull(ob, "user"));
                break;

            // ---- messages
            case "refreshInbox":
                r.refreshInbox(ob.optLong("from", 0L));
                break;
            case "conversationList": {
                List<UserConversation> l = list(ob.optJSONArray("conversations"), UserConversation::new);
                r.conversationList(l, ob.optInt("unread", 0));
                break;
            }
            case "groupChatList": {
                List<GroupChatConversation> l = list(ob.optJSONArray("groups"), GroupChatConversation::new);
                r.groupChatList(l);
                break;
            }
            case "conversation":
                r.singleConversationList(ob.optLong("user", 0L), list(ob.optJSONArray("messages"), UserConversationMessage::new));
                break;
            case "messageSent":
                r.usermessageSent(ob.optBoolean("ok", true));
                break;
            case "messageDeleted":
                r.usermessageDeleted(ob.optBoolean("ok", true));
                break;
            case "messageUrl":
                r.usermessageUrl(ob.optString("url", ""));
                break;
            case "autoOpen":
                r.autoOpen(new UserConversationMessage(ob.getJSONObject("message")));
                break;
            case "groupChatMessages":
                r.groupChatMessagesList(ob.optLong("groupChatId", 0L), list(ob.optJSONArray("messages"), UserConversationMessage::new));
                break;
            case "groupChatMessage":
                r.receivedGroupChatMessage(ob.optLong("groupChatId", 0L), new UserConversationMessage(ob.getJSONObject("message")));
                break;
            case "groupChatMuted":
                mr.handleGroupChatMuted(ob.optLong("groupChatId", 0L), ob.optLong("mutedUntil", 0L));
                break;

            // ---- rankings / tournaments
            case "rankingList": {
                String rt = ob.optString("rankingType", XMPPRanking.WORLD);
                // The type defaults to WORLD. The stamp written here lets sendRankingListRequest
                // skip requests for 5 minutes.
                rankingListUpdates.put(rt, new Date());
                r.rankingList(list(ob.optJSONArray("list"), o -> new XMPPRanking(o, false)), rt, ob.optLong("myRank", 0L), ob.optLong("myScore", 0L),
                        list(ob.optJSONArray("friends"), o -> new XMPPRanking(o, false)));
                break;
            }
            case "creditHistory": {
                ArrayList<XMPPCreditHistoryEntry> l = list(ob.optJSONArray("entries"), XMPPCreditHistoryEntry::new);
                r.creditHistoryList(l);
                break;
            }
            case "chatHistory": {
                ArrayList<XMPPChatMessage> l = list(ob.optJSONArray("messages"), XMPPChatMessage::new);
                r.chatHistoryList(l);
                break;
            }
            case "tournaments": {
                List<XMPPTournament> l = list(ob.optJSONArray("tournaments"), XMPPTournament::new);
                r.tournamentsList(l);
                break;
            }
            case "tournamentJoined":
                r.joinedTournamentWithId(ob.optLong("id", 0L));
                break;
            case "tournamentJoinError":
                r.joinTournamentError(ob.optString("message", ""));
                break;
            case "tournamentCreated":
                r.createdTournament(ob.optLong("id", 0L), ob.optString("code", ""));
                break;
            case "gotoTournament":
                r.gotoTournament(ob.optLong("id", 0L));
                break;
            case "tournamentRank":
                g.receivedTournamentRank(ob.getJSONObject("data"));
                break;

            // ---- teams
            case "team":
                r.team(ob);
                break;
            case "teamlist":
                r.teamlist(ob);
                break;
            case "season":
                r.season(ob);
                break;
            case "seasonGames":
                r.seasonGames(ob);
                break;
            case "teamChat":
                r.teamChat(ob);
                break;
            case "adminChat":
                mr.handleAdminChat(ob.optString("chatType", ""), ob);
                break;

            // ---- challenges / credits / offers
            case "dailyChallengeResult": {
                // Replies without a matching daily-challenge callback are ignored. An "error" key
                // wins over "body".
                PendingCallback p = pendingCallbacks.remove(ob.optLong("requestId", -1L));
                if (p != null && p.callback instanceof IDailyChallengeCallback) {
                    IDailyChallengeCallback cb = (IDailyChallengeCallback) p.callback;
                    if (ob.has("error")) {
                        cb.onError(ob.optString("error", ""));
                    } else {
                        JSONObject body = ob.optJSONObject("body");
                        cb.onSuccess(body != null ? body.toString() : "{}");
                    }
                }
                break;
            }
            case "wheelRedeem":
                mr.setLastWheelRedeemResult(ob.getJSONObject("result"));
                // The result is stored before code 860 is raised, so its receivers can read it.
                mr.notifyMessage(860);
                break;
            case "creditChange": {
                JSONObject em = ob.optJSONObject("emoji");
                mr.setLastCreditChangeProduct(ob.optString("product", null));
                mr.setLastDoubleOffer(ob.optLong("doubleOffer", 0L));
                r.creditChange(new XMPPUser(ob.getJSONObject("user")), ob.optLong("credits", 0L), ob.optString("reason", ""),
                        em != null ? new EmojiInventory(em) : null);
                break;
            }
            case "eloChange":
                r.eloChange(userOrNull(ob, "user"), ob.optLong("newElo", 0L), ob.optLong("change", 0L));
                break;
            case "specialOffer":
                r.specialOfferReceived(new XMPPOffer(ob.getJSONObject("offer")));
                break;
            case "customOffer": {
                // The pending entry is removed even when an offer came. The callback is told only
                // when the offer is missing, while a present offer is stored and announced with
                // code 870.
                PendingCallback p = pendingCallbacks.remove(ob.optLong("requestId", -1L));
                JSONObject offer = ob.optJSONObject("offer");
                if (offer != null) {
                    mr.setLastCustomOffer(new XMPPCustomOffer(offer));
                    mr.notifyMessage(870);
                } else if (p != null && p.callback instanceof ICustomOfferUnavailable) {
                    ((ICustomOfferUnavailable) p.callback).unavailable(ob.optString("reason", "none"));
                }
                break;
            }
            case "customOfferGroup": {
                PendingCallback p = pendingCallbacks.remove(ob.optLong("requestId", -1L));
                if (p != null && p.callback instanceof ICustomOfferGroupPrewarm) {
                    List<XMPPCustomOffer> l = list(ob.optJSONArray("offers"), XMPPCustomOffer::new);
                    ((ICustomOfferGroupPrewarm) p.callback).offers(l);
                }
                break;
            }
            default:
                // Unknown types are only logged.
                SchnopsnLog.v("MM: unknown server message type " + type);
                break;
        }
    }
}

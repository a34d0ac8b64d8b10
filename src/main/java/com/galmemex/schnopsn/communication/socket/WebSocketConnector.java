package com.galmemex.schnopsn.communication.socket;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * OkHttp-based WebSocketConnector.
 */
public class WebSocketConnector {

    private static WebSocketConnector instance = null;
    private static final Object instanceLock = new Object();
    private OkHttpClient httpClient;
    private volatile WebSocket webSocket;
    
    // Message queue for reliable delivery
    private final List<JSONObject> messageQueue = new CopyOnWriteArrayList<>();
    private volatile int reconnectAttempts = 0;

    // True while a handshake is in flight, so a second connect() does not open
    // a second socket. Cleared in onOpen, onClosed and onFailure.
    private volatile boolean isConnecting = false;
    // Wall-clock ms at the start of the current connect attempt; read in
    // onOpen() for the elapsed connect time.
    private long wsConnectStart = 0L;
    // The time (System.currentTimeMillis) at which isConnecting was last set
    // true. Lets connect() treat a handshake pending longer than
    // CONNECTING_STALE_MS as dead and replace it.
    private volatile long connectingSinceMs = 0L;
    private static final long CONNECTING_STALE_MS = 30_000L;
    // Gates automatic reconnects (onFailure/onClosed timers, handleConnectionFailure)
    // and queued sends. Switched off by disconnect(), switched back on by
    // connectToServer().
    private volatile boolean allowAutoReconnect = true;
    private final Object connectionLock = new Object();

    // Protocol V2: once the server has sent a binary (deflated) frame, it
    // speaks V2 on this connection and outbound messages are also sent
    // deflated. Reset on every fresh connect(), so each connection starts
    // with crypted text frames.
    private volatile boolean serverSpeaksV2 = false;

    // Bumped once per established connection in onOpen; 0 until the first
    // open. Realtime frames are passed to RealtimeManager together with the
    // generation they arrived on.
    private volatile long connectionGeneration;

    // Arrival time of the last inbound frame, so a long receive gap is logged
    // explicitly. 0 until the first frame; set to the open time in onOpen.
    private volatile long lastInboundMs = 0L;
    private static final long DOWNSTREAM_GAP_WARN_MS = 10000L;
    public static final String dcCryptoKey = "";

    private void noteInbound(String kind, int bytes) {
        long now = System.currentTimeMillis();
        long gap = (lastInboundMs == 0L) ? -1L : (now - lastInboundMs);
        lastInboundMs = now;
        // Record that the server was just heard from.
        MessageManager.getInstance().noteServerContact();
        if (gap >= DOWNSTREAM_GAP_WARN_MS) {
            SchnopsnLog.v("WS_DOWNSTREAM_GAP: first inbound frame after " + gap
                    + "ms of silence (kind=" + kind + " bytes=" + bytes
                    + ") - upstream/SOCKETSEND timestamps show whether sending kept working");
        } else {
            SchnopsnLog.v("WS_IN: kind=" + kind + " bytes=" + bytes + " gapMs=" + gap);
        }
    }

    // Private constructor for singleton pattern
    private WebSocketConnector() {
        initializeHttpClient();
    }
    
    /**
     * Initialize OkHttp client with timeouts, ping interval and a caching DNS.
     */
    private void initializeHttpClient() {
        try {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .pingInterval(12, TimeUnit.SECONDS)
                    .dns(new CachingDns())
                    .build();
            
            SchnopsnLog.v("OkHttpClient initialized for WebSocket connections");
        } catch (Exception e) {
            SchnopsnLog.v("Error initializing OkHttpClient: " + SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Get singleton instance of WebSocketConnector
     */
    public static WebSocketConnector getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new WebSocketConnector();
                }
            }
        }
        return instance;
    }
    
    /**
     * Reset singleton instance (use with caution)
     */
    public static void resetInstance() {
        synchronized (instanceLock) {
            if (instance != null) {
                instance.disconnect();
                instance.clearMessageQueue();
                if (instance.httpClient != null) {
                    instance.httpClient.dispatcher().executorService().shutdown();
                    instance.httpClient.connectionPool().evictAll();
                }
                instance = null;
                SchnopsnLog.v("WebSocketConnector singleton instance reset");
            }
        }
    }

    /**
     * Connect to WebSocket server using OkHttp
     */
    public void connect(String serverUri) {
        synchronized (connectionLock) {
            try {
                // A fresh connect is refused while a handshake is in flight or a
                // socket is open, unless the pending handshake is older than
                // CONNECTING_STALE_MS; then the old socket is replaced.
                long connectNow = System.currentTimeMillis();
                boolean connectStale = isConnecting && connectingSinceMs > 0
                        && (connectNow - connectingSinceMs) > CONNECTING_STALE_MS;
                if (isConnecting && !connectStale) {
                    SchnopsnLog.v("SOCKET_CONNECT_SKIPPED: a connect is already in flight ("
                            + (connectNow - connectingSinceMs) + "ms) - not opening a second socket");
                    return;
                }
                if (webSocket != null && !connectStale) {
                    SchnopsnLog.v("SOCKET_CONNECT_SKIPPED: a socket is already open - not opening a second socket (use forceReconnect() to deliberately replace it)");
                    return;
                }
                if (webSocket != null) {
                    SchnopsnLog.v("SOCKET_CONNECT_REPLACING: stale connect after " + (connectNow - connectingSinceMs)
                            + "ms - closing the previous socket first");
                    closeCurrentSocket(1000, "replaced by a fresh connect");
                }
                isConnecting = true;
                connectingSinceMs = connectNow;
                // Start of the connect latency timer; onOpen() logs the elapsed time.
                wsConnectStart = System.currentTimeMillis();
                // Every connection starts in V1; the first binary frame switches to V2.
                serverSpeaksV2 = false;
                // The client version is sent as a query parameter of the socket URL.
                String connectUri = appendClientVersion(serverUri);
                SchnopsnLog.v("SOCKET_CONNECTING: uri=" + connectUri
                        + " queuedMessages=" + messageQueue.size());
                
                Request request = new Request.Builder()
                        .url(connectUri)
                        .build();
                
                WebSocketListener listener = new WebSocketListener() {

                    @Override
                    public void onOpen(WebSocket ws, Response response) {
                        synchronized (connectionLock) {
                            // A socket that has already been replaced must not
                            // change the shared connection state.
                            if (webSocket != ws) {
                                SchnopsnLog.v("SOCKET_CONNECT_ORPHAN: an outdated socket completed its handshake - closing it");
                                try { ws.close(1000, "superseded before open"); } catch (Exception ignored) {}
                                return;
                            }
                            isConnecting = false;
                            connectingSinceMs = 0L;
                            connectionGeneration++;
                            lastInboundMs = System.currentTimeMillis();
                            String responseInfo = response != null ?
                                    " protocol=" + response.protocol() + " code=" + response.code() : "";
                            SchnopsnLog.v("SOCKET_CONNECT: connected to server" + responseInfo
                                    + " queuedMessages=" + messageQueue.size());
                            // Elapsed ms since connect() started this handshake.
                            if (wsConnectStart > 0) {
                                long connMs = System.currentTimeMillis() - wsConnectStart;
                                wsConnectStart = 0L;
                                if (!SchnopsnLog.slow("WS_CONNECT_MS", connMs, 2000)) {
                                    SchnopsnLog.v("WS_CONNECT_MS: " + connMs + "");
                                }
                            }
                            // Reset reconnection attempts on successful connection
                            reconnectAttempts = 0;
                            
                            // Send queued messages
                            boolean queueWasEmpty = messageQueue.isEmpty();
                            sendQueuedMessages();

                            // Only rebind when there was no queued replay.
                            if (queueWasEmpty) {
                                sendRebindMessage();
                            }
                            startPresencePing();
                        }
                    }
                    
                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        // Ignore frames from a socket that is no longer current.
                        if (webSocket != ws) { return; }
                        noteInbound("text", text != null ? text.length() : 0);
                        try {
                            // Text frames carry crypted V1 content.
                            String msg = crypter(text, "");
                            onDecodedServerMessage(msg);

                        } catch (Exception e) {
                            SchnopsnLog.v("Error processing WebSocket message: " + SchnopsnUtils.stackTraceToString(e));
                            SchnopsnLog.caught("WS_MSG_PARSE", e);
                        }
                    }

                    @Override
                    public void onMessage(WebSocket ws, ByteString bytes) {
                        // Ignore frames from a socket that is no longer current.
                        if (webSocket != ws) { return; }
                        noteInbound("binary", bytes != null ? bytes.size() : 0);
                        try {
                            serverSpeaksV2 = true;
                            String msg = inflate(bytes.toByteArray());
                            onDecodedServerMessage(msg);
                        } catch (Exception e) {
                            SchnopsnLog.v("Error processing binary WebSocket message: " + SchnopsnUtils.stackTraceToString(e));
                            SchnopsnLog.caught("WS_MSG_INFLATE", e);
                        }
                    }

                    @Override
                    public void onClosing(WebSocket ws, int code, String reason) {
                        SchnopsnLog.v("SOCKET_CLOSING: code=" + code + " ("
                                + getCloseCodeDescription(code) + ") reason="
                                + (reason != null ? reason : "none"));
                        ws.close(1000, null);
                    }
                    
                    @Override
                    public void onClosed(WebSocket ws, int code, String reason) {
                        // Only the current socket may clear the shared state and
                        // schedule a reconnect.
                        boolean wasCurrent;
                        synchronized (connectionLock) {
                            wasCurrent = (webSocket == ws);
                            if (wasCurrent) {
                                isConnecting = false;
                                connectingSinceMs = 0L;
                                webSocket = null;
                            }
                            SchnopsnLog.v("SOCKET_DISCONNECT: code=" + code + " ("
                                    + getCloseCodeDescription(code) + ") reason="
                                    + (reason != null ? reason : "none")
                                    + " current=" + wasCurrent
                                    + " queuedMessages=" + messageQueue.size());
                        }
                        // Automatic reconnection for unexpected closures, gated on allowAutoReconnect.
                        if (wasCurrent && code != 1000 && code != 1001 && allowAutoReconnect) {
                            float reconnectDelay = reconnectDelaySeconds();
                            SchnopsnLog.v("SOCKET_RECONNECT: Unexpected closure, scheduling reconnection in " + reconnectDelay + "s (attempt " + reconnectAttempts + ")...");
                            Timer.schedule(new Timer.Task() {
                                @Override
                                public void run() {
                                    // Re-check the state when the delayed task fires.
                                    if (allowAutoReconnect && !isConnecting && !isWebSocketConnected()) {
                                        connectToServer();
                                    }
                                }
                            }, reconnectDelay);
                        } else if (!allowAutoReconnect) {
                            SchnopsnLog.v("SOCKET_RECONNECT: skipped (auto-reconnect gated off, expected after aiTestGame end)");
                        }
                    }
                    
                    @Override
                    public void onFailure(WebSocket ws, Throwable t, Response response) {
                        // Same stale-handle guard as onClosed: a superseded
                        // socket failing later must not schedule a reconnect.
                        boolean wasCurrent;
                        synchronized (connectionLock) {
                            wasCurrent = (webSocket == ws);
                            if (wasCurrent) {
                                isConnecting = false;
                                connectingSinceMs = 0L;
                                webSocket = null;
                            }
                            String errorType = t != null ? t.getClass().getSimpleName() : "unknown";
                            String errorMsg = t != null ? t.getMessage() : "no message";
                            String responseCode = response != null ? String.valueOf(response.code()) : "none";
                            SchnopsnLog.v("SOCKET_FAILURE: error=" + errorType + ": " + errorMsg
                                    + " responseCode=" + responseCode
                                    + " current=" + wasCurrent
                                    + " queuedMessages=" + messageQueue.size());
                        }
                        // Automatic reconnection for failures, same allowAutoReconnect gate as onClosed.
                        if (wasCurrent && allowAutoReconnect) {
                            float reconnectDelay = reconnectDelaySeconds();
                            SchnopsnLog.v("SOCKET_RECONNECT: Scheduling reconnection in " + reconnectDelay + "s after failure (attempt " + reconnectAttempts + ")...");
                            Timer.schedule(new Timer.Task() {
                                @Override
                                public void run() {
                                    // Same re-check-on-fire as onClosed above.
                                    if (allowAutoReconnect && !isConnecting && !isWebSocketConnected()) {
                                        SchnopsnLog.v("SOCKET_RECONNECT: Attempting reconnection after failure...");
                                        connectToServer();
                                    }
                                }
                            }, reconnectDelay);
                        } else if (!wasCurrent) {
                            SchnopsnLog.v("SOCKET_RECONNECT: failure-reconnect skipped (outdated socket, a newer one is live)");
                        } else {
                            SchnopsnLog.v("SOCKET_RECONNECT: failure-reconnect skipped (auto-reconnect gated off, expected after aiTestGame end)");
                        }
                    }
                };
                
                webSocket = httpClient.newWebSocket(request, listener);
                
            } catch (Exception e) {
                synchronized (connectionLock) {
                    isConnecting = false;
                    connectingSinceMs = 0L;
                }
                SchnopsnLog.v("OkHttp WebSocket connect Exception: " + SchnopsnUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Parse a fully decoded server frame: ack id extraction into
     * MessageManager, then data dispatch. Shared by the V1 text frame
     * (after crypter) and the V2 binary frame (after inflate).
     */
    private void onDecodedServerMessage(String msg) {
        MessageManager.noteSocketReceived();
        SchnopsnLog.v("Received WebSocket message (" + msg.length() + " chars): "
                + (msg.length() > 2000 ? msg.substring(0, 2000) + "..." : msg));

        JSONObject ob = new JSONObject(msg);

        // Check for the ack id first; ACK packets can carry no data payload.
        String ackId = ob.optString("", null);
        if (ackId != null && !"0".equals(ackId) && !ackId.isEmpty()) {
            SchnopsnLog.v("Received ack_id: " + ackId);
            MessageManager.getInstance().acknowledgeMessage(ackId);
        }

        if (ob.has("data") && !ob.isNull("data")) {
            String data = ob.optString("data", null);
            if (data != null && !data.isEmpty()) {
                handleServerMessage(data);
            } else {
                SchnopsnLog.v("Received ACK-only message with empty data field");
            }
        } else {
            SchnopsnLog.v("Received ACK-only message without data field");
        }
    }

    /**
     * Append the client version as a query parameter. Returns the URL
     * unchanged when no positive version is known or on any error.
     */
    private static String appendClientVersion(String serverUri) {
        try {
            Long ver = SchnopsnSettingsData.getInstance().getVersionNumber();
            if (ver == null || ver <= 0) { return serverUri; }
            String sep = serverUri.contains("?") ? "&" : "?";
            return serverUri + sep + "" + ver;
        } catch (Exception e) {
            return serverUri;
        }
    }

    /**
     * Deflate the UTF-8 bytes of the text for a V2 binary frame. Returns null
     * for null input or on any failure.
     */
    public static byte[] deflate(String text) {
        if (text == null) { return null; }
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        try {
            byte[] input = text.getBytes("UTF-8");
            deflater.setInput(input);
            deflater.finish();
            java.io.ByteArrayOutputStream bos =
                    new java.io.ByteArrayOutputStream(Math.max(64, input.length / 3));
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            SchnopsnLog.v("deflate error: " + SchnopsnUtils.stackTraceToString(e));
            return null;
        } finally {
            deflater.end();
        }
    }

    /** Inflate a V2 binary frame (inverse of deflate). */
    public static String inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            java.io.ByteArrayOutputStream bos =
                    new java.io.ByteArrayOutputStream(Math.max(64, data.length * 3));
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            inflater.end();
        }
    }

    /** XOR each char of the text with the key, cycling through the key. Returns null if either is null. */
    public static String crypter(String text, String key) {
        if (text != null && key != null) {
            StringBuilder result = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                result.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
            }
            return result.toString();
        }
        return null;
    }

    public void sendCrypt(String crypt) {
        WebSocket ws = webSocket;
        if (ws != null) {
            boolean success;
            if (serverSpeaksV2) {
                // V2: send the text deflated as a binary frame.
                byte[] compressed = deflate(crypt);
                success = compressed != null && ws.send(ByteString.of(compressed));
            } else {
                success = ws.send(crypter(crypt, ""));
            }
            if (!success) {
                SchnopsnLog.v("SOCKET_SEND_FAIL: send() returned false - connection may be closed"
                        + ", queuedMessages=" + messageQueue.size());
                handleConnectionFailure();
            }
        } else {
            SchnopsnLog.v("SOCKET_SEND_FAIL: webSocket is null, queuedMessages="
                    + messageQueue.size());
            handleConnectionFailure();
        }
    }

    /**
     * Hello handshake message.
     */
    public void sendHelloMessage() {
        JSONObject confirm = MessageManager.getInstance().confirmLogonJSON(SchnopsnSettingsData.getInstance());
        sendMessage(confirm);
    }

    /**
     * Reconnect delay for attempt N: exponential 0.4s base doubling per consecutive attempt,
     * capped at 5s, with ±25% jitter. The counter resets on every successful open (onOpen).
     */
    private float reconnectDelaySeconds() {
        int attempt = reconnectAttempts;
        reconnectAttempts++;
        float delay = 0.4f;
        for (int i = 0; i < attempt && delay < 5f; i++) {
            delay *= 2f;
        }
        delay = Math.min(delay, 5f);
        return delay * (0.75f + (float) Math.random() * 0.5f);
    }

    /**
     * Periodic application-level ping, started on every successful open and
     * cancelled once the socket is gone.
     */
    private Timer.Task presencePingTask;

    private void startPresencePing() {
        if (presencePingTask != null) {
            presencePingTask.cancel();
        }
        // Every 25 s.
        presencePingTask = new Timer.Task() {
            @Override
            public void run() {
                try {
                    if (!isConnected()) {
                        cancel();
                        return;
                    }
                    JSONObject ping = new JSONObject();
                    ping.put("type", "ping");
                    sendMessageDirectly(ping, "presence ping");
                } catch (Exception e) {
                    SchnopsnLog.v("presence ping failed: " + e.getMessage());
                }
            }
        };
        // Scheduled on the render thread: creating libGDX's timer thread from the socket thread can deadlock with it.
        final Timer.Task task = presencePingTask;
        Gdx.app.postRunnable(() -> Timer.schedule(task, 25f, 25f));
    }

    /**
     * Wsrebind message to rebind WebSocket connection.
     */
    private void sendRebindMessage() {
        try {
            // No rebind while the rid is unset.
            String rid = SchnopsnSettingsData.getInstance().getRid();
            if (rid == null || rid.isEmpty()) {
                return;
            }
            JSONObject rebind = new JSONObject();
            rebind.put("type", "wsrebind");
            // Bypasses sendMessage()'s offline queue.
            sendMessageDirectly(rebind, "rebind");
        } catch (Exception e) {
            SchnopsnLog.v("sendRebindMessage failed: " + e.getMessage());
        }
    }

    /**
     * Send message via WebSocket
     */
    public void legacySocketMessage(String msgbody) {
        legacySocketMessage(msgbody, null);
    }

    /**
     * @param preGeneratedId when non-null, used as messageidentifier instead of
     *   generating a fresh one.
     */
    public void legacySocketMessage(String msgbody, String preGeneratedId) {
        JSONObject jObject = new JSONObject(msgbody);
        String type = jObject.optString("type");
        
        try {
            jObject.put("resource", SchnopsnSettingsData.getInstance().getRid());
            Date d = new Date();
            SchnopsnSettingsData da = SchnopsnSettingsData.getInstance();
            
            // ACK system: Every message needs an ID, even if not waiting for response
            String id = preGeneratedId != null ? preGeneratedId : SchnopsnUtils.getAlphanumericKey(20);
            jObject.put("messageidentifier", id);
            jObject.put("version2", true);
            jObject.put("", "VERS#" + da.getVersionNumber());
            jObject.put("clientTimestamp", d.getTime());

            if (da.getFingerprint() != null) {
                jObject.put("clientfinger", da.getFingerprint());
            }
            
            // Clean up old messages periodically
            MessageManager.getInstance().cleanupExpiredMessages();
            
            SchnopsnLog.v("SOCKETSEND " + type + " with id " + id + " :" + jObject + " logsize" + SchnopsnLog.logSize());
            
            sendMessage(jObject);
        } catch (Exception e) {
            SchnopsnLog.v("SEND error socket " + SchnopsnUtils.stackTraceToString(e));
        }
    }
    
    /**
     * Send message via WebSocket with queue fallback
     */
    public void sendMessage(JSONObject payload) {
        sendMessage(payload, false);
    }
    
    /**
     * Send message via WebSocket with optional queuing
     * @param payload The message payload
     * @param isFromQueue Whether this call is from processing the message queue
     */
    private void sendMessage(JSONObject payload, boolean isFromQueue) {
        if (isWebSocketConnected()) {
            sendMessageDirectly(payload, isFromQueue ? "queued message" : "message");
        } else if (!isFromQueue) {
            if (!allowAutoReconnect) {
                // Auto-reconnect is gated off: neither queue nor connect.
                SchnopsnLog.v("SOCKET_SEND_SKIPPED: auto-reconnect gated off, not queueing/connecting (expected after aiTestGame end)");
                return;
            }
            SchnopsnLog.v("WebSocket is not connected. Queueing message and connecting...");
            messageQueue.add(payload);
            // The queued message is sent by the onOpen drain.
            if (!isConnecting && !isWebSocketConnected()) {
                connectToServer();
            }
        }
    }
    
    /**
     * Check if WebSocket is connected: the handle is set and its handshake is done. The handle is
     * cleared by onFailure/onClosed.
     */
    private boolean isWebSocketConnected() {
        return webSocket != null && !isConnecting;
    }
    
    /**
     * Send message directly via WebSocket
     */
    private void sendMessageDirectly(JSONObject payload, String messageType) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", "MESSAGE");
            message.put("payload", payload.toString());
            message.put("identifier", SchnopsnSettingsData.getInstance().getRid());

            String wire = message.toString();
            sendCrypt(wire);
            SchnopsnLog.v("Sent " + messageType + " (" + wire.length() + " chars)");
        } catch (Exception e) {
            SchnopsnLog.v("Error sending WebSocket message: " + SchnopsnUtils.stackTraceToString(e));
            
            // Queue message for retry if it wasn't already queued
            if (!messageType.contains("queued")) {
                messageQueue.add(payload);
                SchnopsnLog.v("Message queued for retry after reconnection");
            }
            
            handleConnectionFailure();
        }
    }
    
    /**
     * Send all queued messages
     */
    private void sendQueuedMessages() {
        if (!messageQueue.isEmpty()) {
            SchnopsnLog.v("Sending " + messageQueue.size() + " queued messages");
            
            // Create a copy to avoid concurrent modification
            List<JSONObject> messagesToSend = new ArrayList<>(messageQueue);
            messageQueue.clear();
            
            for (JSONObject payload : messagesToSend) {
                // Re-check the connection before every message.
                if (isWebSocketConnected()) {
                    sendMessage(payload, true);
                } else {
                    // Put the current message back and stop.
                    messageQueue.add(payload);
                    SchnopsnLog.v("Connection lost while sending queued messages. Re-queueing remaining messages.");
                    return;
                }
            }
        }
    }

    /**
     * Dispatches decoded server data: realtime frames go to RealtimeManager on
     * the libGDX thread, everything else to MessageManager.
     */
    private void handleServerMessage(String message) {
        if ("".equals(message)) {
            SchnopsnLog.v("Socket message: OK (no payload)");
            return;
        }

        if (message.startsWith("{")) {
            JSONObject realtime = new JSONObject(message);
            String type = realtime.optString("type");
            if ("RealtimeState".equals(type) ||
                "RealtimeUsers".equals(type) ||
                "RealtimeEmoji".equals(type) ||
                "RealtimeUsersDelta".equals(type) ||
                "RealtimePresence".equals(type)) {
                final JSONObject frame = realtime;
                final long generation = connectionGeneration;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() { RealtimeManager.getInstance().socketMessage(frame, generation); }
                });
                return;
            }
        }

        MessageManager.getInstance().parseMessage(message);
    }

    /**
     * The current connection generation, bumped once per established connection.
     */
    public long getConnectionGeneration() {
        return connectionGeneration;
    }

    /** Serialise and send one `realtime` socket envelope. */
    public boolean sendRealtimeMessage(JSONObject message) {
        synchronized (connectionLock) {
            // Only on an opened connection: no handshake in flight and onOpen
            // has completed at least once.
            if (webSocket == null || isConnecting || connectionGeneration == 0) { return false; }
            try {
                SchnopsnSettingsData da = SchnopsnSettingsData.getInstance();
                message.put("type", "realtime");
                message.put("protocol", 1);
                message.put("", "VERS#" + da.getVersionNumber());
                message.put("resource", da.getRid());
                JSONObject envelope = new JSONObject();
                envelope.put("type", "MESSAGE");
                envelope.put("identifier", da.getRid());
                envelope.put("payload", message.toString());
                String wire = envelope.toString();
                return serverSpeaksV2
                        ? webSocket.send(ByteString.of(deflate(wire)))
                        : webSocket.send(crypter(wire, ""));
            } catch (Exception e) {
                SchnopsnLog.v("Realtime socket send unavailable: " + e.getClass().getSimpleName());
                return false;
            }
        }
    }
    
    /**
     * Close WebSocket connection
     */
    public void close() {
        synchronized (connectionLock) {
            closeCurrentSocket(1000, "Client closing connection");
        }
    }

    /**
     * Clear the current handle and the connecting state, then close the old
     * socket. Callers hold connectionLock.
     */
    private void closeCurrentSocket(int code, String reason) {
        WebSocket doomed = webSocket;
        webSocket = null;
        isConnecting = false;
        connectingSinceMs = 0L;
        if (doomed != null) {
            try {
                doomed.close(code, reason);
            } catch (Exception e) {
                SchnopsnLog.v("closeCurrentSocket: close failed (" + reason + "): " + e.getMessage());
            }
        }
    }

    /**
     * Close then reopen, so the new connection binds under the current rid.
     */
    public void resetForRidChange() {
        forceReconnect("SOCKET_RID_CHANGE: closing + reconnecting to rebind under the new rid");
    }

    /**
     * Close then reopen. Resets the reconnect-attempt counter so the new
     * connection starts the backoff curve at attempt 0.
     */
    public void forceReconnect(String reason) {
        synchronized (connectionLock) {
            SchnopsnLog.v(reason);
            reconnectAttempts = 0;
            close();
        }
        connectToServer();
    }

    /**
     * Re-arm automatic reconnection and connect to the configured websocket
     * URL on a new thread.
     */
    public void connectToServer() {
        allowAutoReconnect = true;
        SchnopsnLog.v("connecting socket (allowAutoReconnect re-armed)");
        new Thread(() -> {
            connect(SchnopsnSettingsData.getInstance().getWebsocketUrl());
        }).start();
    }
    
    /**
     * Disconnect WebSocket and turn automatic reconnection off
     */
    public void disconnect() {
        allowAutoReconnect = false;
        SchnopsnLog.v("SOCKET_DISCONNECT_REQUESTED: gating auto-reconnect OFF and closing socket");
        close();
        // The message queue is kept for reconnection.
    }
    
    /**
     * Check if WebSocket is connected
     */
    public boolean isConnected() {
        return isWebSocketConnected();
    }
    
    /**
     * True while a handshake is in flight: from connect() until onOpen,
     * onFailure or onClosed.
     */
    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Handle connection failure and trigger reconnection
     */
    private void handleConnectionFailure() {
        // Same allowAutoReconnect gate as onFailure/onClosed.
        if (!allowAutoReconnect) {
            SchnopsnLog.v("SOCKET_FAILURE_HANDLER: skipped (auto-reconnect gated off, expected after aiTestGame end)");
            // Still drop the stale handle so a later explicit connect can proceed.
            synchronized (connectionLock) {
                closeCurrentSocket(1000, "gated disconnect");
            }
            return;
        }
        SchnopsnLog.v("WebSocket connection failure detected - attempting reconnection");
        
        // Close current connection to force cleanup, under connectionLock.
        synchronized (connectionLock) {
            closeCurrentSocket(1000, "Connection failed, reconnecting");
        }
        
        // Attempt to reconnect
        SchnopsnLog.v("Initiating WebSocket reconnection...");
        connectToServer();
    }
    
    /**
     * Check WebSocket connection health by sending a binary ping
     */
    public boolean isConnectionHealthy() {
        if (webSocket == null) {
            return false;
        }
        
        try {
            boolean pingSuccess = webSocket.send(ByteString.of("ping".getBytes()));
            if (pingSuccess) {
                return true;
            } else {
                SchnopsnLog.v("WebSocket ping failed - connection may be unhealthy");
                return false;
            }
        } catch (Exception e) {
            SchnopsnLog.v("WebSocket health check failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Force reconnection (useful for testing or recovery)
     */
    public void forceReconnect() {
        forceReconnect("Force reconnecting WebSocket...");
    }
    
    
    /**
     * Get current message queue size for debugging
     */
    public int getQueuedMessageCount() {
        return messageQueue.size();
    }
    
    /**
     * Clear message queue (use with caution - may lose important messages)
     */
    public void clearMessageQueue() {
        messageQueue.clear();
        SchnopsnLog.v("WebSocket message queue cleared");
    }
    
    /**
     * Get human-readable close code description
     */
    private static String getCloseCodeDescription(int code) {
        switch (code) {
            case 1000: return "NORMAL";
            case 1001: return "GOING_AWAY";
            case 1002: return "PROTOCOL_ERROR";
            case 1003: return "NOT_ACCEPTABLE";
            case 1005: return "NO_STATUS_CODE";
            case 1006: return "NO_CLOSE_FRAME";
            case 1007: return "";
            case 1008: return "POLICY_VIOLATION";
            case 1009: return "TOO_BIG_TO_PROCESS";
            case 1010: return "REQUIRED_EXTENSION";
            case 1011: return "SERVER_ERROR";
            case 1012: return "SERVICE_RESTART";
            case 1013: return "SERVICE_OVERLOAD";
            case 1015: return "TLS_HANDSHAKE_FAILURE";
            default: return "UNKNOWN_" + code;
        }
    }
}

/*
 * Runs one Bluetooth connection at a time over the transport supplied by the GameListener, as a
 * process-wide singleton. startHosting or startScanning resets the lobby and starts the transport,
 * and the transport then calls back into this class through onStarted, onPeerDiscovered,
 * onConnected, onMessage and onDisconnected. Once the link is up, each side sends a Hello once,
 * and a Hello arriving with protocol version 1 completes the handshake and reports onReady to the
 * lobby. Later messages go to the game listener, or wait in a queue until one registers. The
 * measurement fields record telemetry for one attempt, are reported through measure, and are left
 * untouched by reset.
 */
package com.galmemex.schnopsn.bluetooth;

import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The single owner of the Bluetooth connection.
 * <p>
 * The session also owns the protocol handshake and the lobby (who is discovered,
 * who is connected). It knows nothing about cards or rounds - game messages are
 * forwarded to whoever registered a {@link GameMessageListener}.
 */
public class BluetoothSession implements BluetoothTransportListener {

    /**
     * Values of state, passed to LobbyListener.onStateChanged and included in the measurement
     * JSON.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ADVERTISING = 1;
    public static final int STATE_SCANNING = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_CLOSED = 5;

    private static BluetoothSession instance;

    private BluetoothTransport transport;
    private LobbyListener lobbyListener;
    private GameMessageListener gameMessageListener;

    private final List<BluetoothPeer> peers = new ArrayList<>();
    // Messages that arrive before a game listener registers itself are parked here;
    // setGameMessageListener drains them.
    private final LinkedList<JSONObject> pendingGameMessages = new LinkedList<>();

    private int state = STATE_IDLE;
    private boolean isHost;
    /**
     * Guards against sending Hello twice, since onConnected and handleHello can both send it, and
     * the first to run wins.
     */
    private boolean helloSent;
    private String myName = "";
    private String peerName = "";

    /**
     * Telemetry for one attempt; beginMeasurement sets these fields, and reset and leave leave
     * them alone.
     */
    private String measurementAttemptId;
    private String measurementTableId;
    private long measurementStartedAt;
    private boolean measurementHost;
    private boolean measurementHandshake;
    /**
     * -1 means no host count was recorded, and measurementJSON then leaves hostCount out.
     */
    private int measurementHostCount = -1;

    /** Start one Bluetooth connection attempt. The host also creates the table ID. */
    public void beginMeasurement(boolean host) {
        measurementAttemptId = UUID.randomUUID().toString();
        // Only the host creates a table ID; a guest learns it from the host's Hello in
        // handleHello.
        measurementTableId = host ? UUID.randomUUID().toString() : null;
        measurementStartedAt = System.currentTimeMillis();
        measurementHost = host;
        measurementHandshake = false;
        measurementHostCount = -1;
    }

    public void recordHostCount(int count) {
        measurementHostCount = count;
    }

    public JSONObject measurementJSON() {
        JSONObject event = new JSONObject();
        event.put("telemetryVersion", 1);
        event.put("attemptId", measurementAttemptId);
        event.put("tableId", measurementTableId);
        event.put("host", measurementHost ? 1 : 0);
        event.put("state", state);
        event.put("handshake", measurementHandshake);
        if (measurementHostCount >= 0) event.put("hostCount", measurementHostCount);
        // Elapsed time is only reported once beginMeasurement has set a start time.
        if (measurementStartedAt > 0) event.put("elapsedMs", System.currentTimeMillis() - measurementStartedAt);
        return event;
    }

    /** Measuring must never break the Bluetooth flow. */
    private void measure(String stage) {
        // Any exception from building or logging the event is swallowed, so callers go on
        // unaffected.
        try {
            SchnopsnLog.logScreen("BLUETOOTH_" + stage, measurementJSON());
        } catch (Exception e) {
            // measurement failures are ignored
        }
    }

    private BluetoothSession() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized BluetoothSession getInstance() {
        if (instance == null) instance = new BluetoothSession();
        return instance;
    }

    // --- wiring -------------------------------------------------------------

    /** The platform (GameListener) owns the hardware transport. */
    public void setGameListener(GameListener gameListener) {
        // A null listener drops the transport, and from then on the lobby methods report Bluetooth
        // as unavailable.
        this.transport = gameListener == null ? null : gameListener.getBluetoothTransport();
    }

    public boolean isSupported() {
        return transport != null && transport.getAvailability() != BluetoothTransport.STATE_UNSUPPORTED;
    }

    public int getAvailability() {
        return transport == null ? BluetoothTransport.STATE_UNSUPPORTED : transport.getAvailability();
    }

    public void requestPermissions(final BluetoothTransport.PermissionListener listener) {
        measure("PERMISSION_REQUESTED");
        // Without a transport the caller is told of a non-permanent denial straight away, so it is
        // never left waiting.
        if (transport == null) { measure("UNSUPPORTED"); listener.onPermissionDenied(false); return; }
        // Wraps the caller's listener so every permission outcome is measured before it is passed
        // on.
        transport.requestPermissions(new BluetoothTransport.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                measure("PERMISSION_GRANTED");
                listener.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(boolean permanentlyDenied) {
                measure(permanentlyDenied ? "PERMISSION_DENIED_PERMANENT" : "PERMISSION_DENIED");
                listener.onPermissionDenied(permanentlyDenied);
            }
        });
    }

    // --- state --------------------------------------------------------------

    public int getState() {
        return state;
    }

    public boolean isHost() {
        return isHost;
    }

    /** The transport link is up. */
    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public String getPeerName() {
        return peerName;
    }

    public void setLobbyListener(LobbyListener lobbyListener) {
        this.lobbyListener = lobbyListener;
    }

    // --- lifecycle ----------------------------------------------------------

    public void startHosting(String displayName) {
        if (transport == null) { fail("Bluetooth not available on this device"); return; }
        // Clears the peers, queued messages, game listener and handshake flag of any earlier
        // attempt before the transport starts.
        reset();
        myName = displayName == null ? "" : displayName;
        isHost = true;
        SchnopsnLog.v("BT: start hosting as " + myName);
        measure("HOST_REQUESTED");
        // The transport confirms through onStarted, which moves state to ADVERTISING.
        transport.startHosting(myName, this);
    }

    public void startScanning(String displayName) {
        if (transport == null) { fail("Bluetooth not available on this device"); return; }
        reset();
        myName = displayName == null ? "" : displayName;
        isHost = false;
        SchnopsnLog.v("BT: start scanning");
        measure("SCAN_REQUESTED");
        transport.startScanning(this);
    }

    public void connect(BluetoothPeer peer) {
        if (transport == null || peer == null) return;
        SchnopsnLog.v("BT: connecting to " + peer);
        // The state moves to CONNECTING before the transport call, so the lobby sees it even if
        // the transport calls back at once.
        setState(STATE_CONNECTING);
        measure("CONNECT_REQUESTED");
        transport.connect(peer.getId());
    }

    public void leave() {
        // Logged only for an attempt that was measured and actually got past IDLE.
        if (measurementAttemptId != null && state != STATE_IDLE) measure("LEFT");
        // Nothing to tear down, so nothing is notified.
        if (state == STATE_IDLE && transport == null) return;
        if (transport != null) {
            // The peer is sent bye only over a live link, before stop closes it.
            if (state == STATE_CONNECTED) sendRaw(BtProtocol.bye());
            transport.stop();
        }
        reset();
        setState(STATE_IDLE);
    }

    /**
     * Sets state directly, without notifying the lobby; callers that need a notification call
     * setState themselves.
     */
    private void reset() {
        peers.clear();
        pendingGameMessages.clear();
        gameMessageListener = null;
        helloSent = false;
        peerName = "";
        state = STATE_IDLE;
    }

    /**
     * Queued messages are handed over in arrival order before any new message can reach the
     * listener.
     */
    public void setGameMessageListener(GameMessageListener listener) {
        this.gameMessageListener = listener;
        if (listener == null) return;
        while (!pendingGameMessages.isEmpty()) listener.onGameMessage(pendingGameMessages.poll());
    }

    public void send(String payload) {
        // Game traffic is allowed only after the link is up; handshake traffic goes through
        // sendRaw instead.
        if (state != STATE_CONNECTED) {
            SchnopsnLog.iStrange("BT: send while not connected, dropped");
            return;
        }
        sendRaw(payload);
    }

    private void sendRaw(String payload) {
        if (transport == null) return;
        transport.send(payload);
    }

    // --- transport callbacks ------------------------------------------------

    @Override
    public void onStarted(boolean hosting) {
        setState(hosting ? STATE_ADVERTISING : STATE_SCANNING);
        measure(hosting ? "HOST_STARTED" : "SCAN_STARTED");
    }

    @Override
    public void onPeerDiscovered(BluetoothPeer peer) {
        // Uses BluetoothPeer's equals, so a peer that is discovered again replaces its entry
        // instead of being added twice.
        int existing = peers.indexOf(peer);
        if (existing >= 0) peers.set(existing, peer);
        else {
            peers.add(peer);
            // Only the first discovered peer of a scan is measured.
            if (peers.size() == 1) measure("PEER_DISCOVERED");
        }
        // The lobby gets a copy, so it never holds the live list.
        if (lobbyListener != null) lobbyListener.onPeerListChanged(new ArrayList<BluetoothPeer>(peers));
    }

    @Override
    public void onPeerLost(String peerId) {
        // Only the first peer with a matching ID is removed.
        for (int i = 0; i < peers.size(); i++) {
            if (peers.get(i).getId().equals(peerId)) { peers.remove(i); break; }
        }
        if (lobbyListener != null) lobbyListener.onPeerListChanged(new ArrayList<BluetoothPeer>(peers));
    }

    @Override
    public void onConnected(BluetoothPeer peer) {
        SchnopsnLog.v("BT: connected to " + peer);
        setState(STATE_CONNECTED);
        measure("TRANSPORT_CONNECTED");
        // Both sides send Hello here; the other side's Hello then completes the handshake in
        // handleHello.
        if (!helloSent) {
            helloSent = true;
            sendRaw(BtProtocol.hello(myName, isHost ? measurementTableId : null));
        }
    }

    @Override
    public void onDisconnected(String reason) {
        SchnopsnLog.v("BT: disconnected - " + reason);
        measure("DISCONNECTED");
        // Read before the reset, because the lobby only hears of a departed peer if a link was
        // actually up.
        boolean wasConnected = state == STATE_CONNECTED;
        state = STATE_IDLE;
        // A registered game listener takes the departure instead of the lobby; the lobby still
        // gets the IDLE state change below.
        if (gameMessageListener != null) gameMessageListener.onPeerLeft(reason);
        else if (lobbyListener != null && wasConnected) lobbyListener.onPeerLeft(reason);
        if (lobbyListener != null) lobbyListener.onStateChanged(state);
    }

    @Override
    public void onMessage(String payload) {
        JSONObject msg = BtProtocol.parse(payload);
        // Payloads that BtProtocol cannot parse are dropped silently.
        if (msg == null) return;
        String type = BtProtocol.getType(msg);

        if ("hi".equals(type)) {
            handleHello(msg);
            return;
        }
        if ("bye".equals(type)) {
            // Orderly leave: surface it the same way a vanished link would be.
            onDisconnected("peer left");
            return;
        }

        // Anything else is game traffic, buffered until a game listener registers.
        if (gameMessageListener != null) gameMessageListener.onGameMessage(msg);
        else pendingGameMessages.add(msg);
    }

    @Override
    public void onError(int code, String message) {
        SchnopsnLog.iStrange("BT: transport error " + code + " - " + message);
        // Reports the error code as well, and a failure while reporting cannot stop fail from
        // running.
        try {
            JSONObject event = measurementJSON();
            event.put("errorCode", code);
            SchnopsnLog.logScreen("BLUETOOTH_TRANSPORT_ERROR", event);
        } catch (Exception e) {
            // Error reporting must not create a second failure.
        }
        fail(message);
    }

    // --- handshake ----------------------------------------------------------

    private void handleHello(JSONObject msg) {
        int peerProtocol = BtProtocol.helloVersion(msg);
        // Only protocol version 1 is accepted; anything else reports versionMismatch to the lobby,
        // and leave then says bye and stops the transport.
        if (peerProtocol != 1) {
            SchnopsnLog.iStrange("BT: protocol mismatch, mine=1 peer=" + peerProtocol);
            measure("HANDSHAKE_VERSION_MISMATCH");
            // Different protocol versions cannot play together.
            fail("versionMismatch");
            leave();
            return;
        }
        peerName = BtProtocol.helloName(msg);
        // The guest adopts the host's table ID, so both devices log the same table.
        if (!isHost) measurementTableId = BtProtocol.helloTableId(msg);
        // HANDSHAKE_READY is logged once per attempt, even if more Hellos arrive.
        if (!measurementHandshake) {
            measurementHandshake = true;
            measure("HANDSHAKE_READY");
        }
        // Answer with our own Hello if we have not sent one yet.
        if (!helloSent) {
            helloSent = true;
            sendRaw(BtProtocol.hello(myName, isHost ? measurementTableId : null));
        }
        SchnopsnLog.v("BT: handshake complete with " + peerName);
        // onReady can fire again for each Hello received, since only the telemetry flag is
        // guarded.
        if (lobbyListener != null) lobbyListener.onReady(peerName);
    }

    /**
     * Every state change routed through here notifies the lobby; the direct assignments in reset
     * and onDisconnected skip this.
     */
    private void setState(int newState) {
        state = newState;
        if (lobbyListener != null) lobbyListener.onStateChanged(newState);
    }

    private void fail(String message) {
        // Without a lobby listener the failure is not reported anywhere.
        if (lobbyListener != null) lobbyListener.onFailed(message);
    }

    public interface LobbyListener {
        void onStateChanged(int state);

        void onPeerListChanged(List<BluetoothPeer> peers);

        /** Handshake done - the two devices may start the game. */
        void onReady(String peerName);

        void onFailed(String message);

        void onPeerLeft(String reason);
    }

    public interface GameMessageListener {
        void onGameMessage(JSONObject message);

        void onPeerLeft(String reason);
    }
}

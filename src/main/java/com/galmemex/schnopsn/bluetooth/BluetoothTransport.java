package com.galmemex.schnopsn.bluetooth;

/**
 * The hardware layer of Bluetooth multiplayer: something that can advertise, find,
 * accept and then carry the messages of a single Bluetooth connection.
 * <p>
 * It knows nothing about guests, hosts or handshakes - that is protocol.
 */
public interface BluetoothTransport {

    // --- availability -------------------------------------------------------

    int STATE_READY = 0;
    /** Adapter off. */
    int STATE_BLUETOOTH_OFF = 1;
    /** Permissions missing - call requestPermissions(). */
    int STATE_PERMISSION_REQUIRED = 2;
    /** No Bluetooth support on this device. */
    int STATE_UNSUPPORTED = 3;

    // --- error codes on BluetoothTransportListener.onError ------------------

    int ERROR_ADVERTISE_FAILED = 10;
    /**
     * BluetoothSession.onError treats every ERROR_ code alike: it logs the code and reports the
     * message to the lobby as a failure.
     */
    int ERROR_SCAN_FAILED = 11;
    int ERROR_CONNECT_FAILED = 12;
    int ERROR_SEND_FAILED = 13;
    int ERROR_INTERNAL = 14;

    /** One of the STATE_ constants. */
    int getAvailability();

    /**
     * Results arrive through PermissionListener. BluetoothSession logs each one before passing it
     * on to its own caller.
     */
    void requestPermissions(PermissionListener listener);

    /**
     * Advertise under {@code displayName} and listen for an incoming connection,
     * reporting to {@code listener}.
     */
    void startHosting(String displayName, BluetoothTransportListener listener);

    /** Scan for advertising tables, reporting to {@code listener}. */
    void startScanning(BluetoothTransportListener listener);

    /** Ask to connect to a BluetoothPeer handed out by onPeerDiscovered. */
    void connect(String peerId);

    /** The wire format is BtProtocol's. */
    void send(String message);

    /** Tear everything down: connection, advertising, scanning. */
    void stop();

    interface PermissionListener {
        void onPermissionGranted();

        /** @param permanentlyDenied true if the permission was denied permanently */
        void onPermissionDenied(boolean permanentlyDenied);
    }
}

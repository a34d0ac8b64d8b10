package com.galmemex.schnopsn.bluetooth;

/**
 * BluetoothSession implements this. It also calls onDisconnected itself when the peer sends Bye.
 */
public interface BluetoothTransportListener {

    /** Advertising started (hosting) or scanning started (not hosting). */
    void onStarted(boolean hosting);

    void onPeerDiscovered(BluetoothPeer peer);

    void onPeerLost(String peerId);

    /** The two devices now have a link. The game still has to say Hello. */
    void onConnected(BluetoothPeer peer);

    void onDisconnected(String reason);

    /** One complete message. */
    void onMessage(String message);

    /** @param code a BluetoothTransport#ERROR_* code */
    void onError(int code, String message);
}

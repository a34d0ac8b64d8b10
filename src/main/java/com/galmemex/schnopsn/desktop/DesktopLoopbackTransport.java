/*
 * Links exactly two game instances over 127.0.0.1. startHosting binds the fixed port and waits on
 * a daemon thread for one client, while startScanning at once reports a single fixed peer, which
 * connect then dials. Both sides go through attach, which sets up a UTF-8 writer and a reader
 * thread, and each line sent with send arrives as one onMessage call on the other side. The
 * volatile running flag is shared with the background threads: stop clears it first, so sockets it
 * closes are not reported as disconnects. Every listener callback is queued with
 * Gdx.app.postRunnable, so listeners run on the render thread rather than on socket threads.
 */
package com.galmemex.schnopsn.desktop;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.bluetooth.BluetoothPeer;
import com.galmemex.schnopsn.bluetooth.BluetoothTransport;
import com.galmemex.schnopsn.bluetooth.BluetoothTransportListener;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Desktop stand-in for the Bluetooth transport, built on TCP over localhost.
 *
 * Topology: the host game listens on a fixed port; a single client game
 * connects; everything after is plain text lines.
 */
public class DesktopLoopbackTransport implements BluetoothTransport {

    /**
     * Host and client share this constant, so only one host can bind per machine; a second host
     * gets the bind error.
     */
    private static final int PORT = 45455;
    private static final String PEER_ID = "localhost";

    private BluetoothTransportListener listener;
    private ServerSocket serverSocket;
    private Socket socket;
    private PrintWriter out;
    private Thread acceptThread;
    private Thread readThread;
    /**
     * Read by the accept and read threads to tell a deliberate stop from a failed socket.
     */
    private volatile boolean running;
    private String myName = "";

    @Override
    public int getAvailability() {
        return 0;
    }

    @Override
    public void requestPermissions(final PermissionListener permissionListener) {
        // Permission is answered synchronously, before this method returns.
        permissionListener.onPermissionGranted();
    }

    @Override
    public void startHosting(final String displayName, BluetoothTransportListener transportListener) {
        // Ends any earlier host or client session first; stop clears running, which is then set
        // again.
        stop();
        listener = transportListener;
        myName = displayName == null ? "" : displayName;
        running = true;
        try {
            serverSocket = new ServerSocket();
            // Allows the port to be bound again right after an earlier socket on it was closed.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress("127.0.0.1", PORT));
        } catch (Exception e) {
            SchnopsnLog.iStrange("BT-loopback: cannot bind " + PORT + ": " + e);
            // On a bind failure only onError is posted: onStarted is not, and no accept thread
            // starts.
            postError(10,
                    "port " + PORT + " busy - is another host running?");
            return;
        }
        postStarted(true);
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // accept() is called once, so only the first client is attached to this host.
                    Socket accepted = serverSocket.accept();
                    attach(accepted, "Mitspieler");
                } catch (Exception e) {
                    // stop() closes the server socket, which makes accept throw; because running
                    // is already false, nothing is logged.
                    if (running) SchnopsnLog.iStrange("BT-loopback: accept failed " + e);
                }
            }
        }, "bt-loopback-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    @Override
    public void startScanning(BluetoothTransportListener transportListener) {
        // Nothing is probed: the peer is reported at once, and whether a host exists only shows
        // when connect runs.
        stop();
        listener = transportListener;
        running = true;
        postStarted(false);
        postPeerDiscovered(new BluetoothPeer(PEER_ID, "Tisch am Desktop", -40));
    }

    @Override
    public void connect(String peerId) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress("127.0.0.1", PORT), 3000);
                    attach(s, "Gastgeber");
                } catch (Exception e) {
                    SchnopsnLog.iStrange("BT-loopback: connect failed " + e);
                    postError(12,
                            "no desktop host on port " + PORT);
                }
            }
        }, "bt-loopback-connect");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Synchronized with stop, so a stop cannot interleave with setting socket, out and readThread;
     * a socket arriving after stop is closed and dropped.
     */
    private synchronized void attach(Socket s, final String peerName) {
        if (!running) {
            closeQuietly(s);
            return;
        }
        try {
            socket = s;
            socket.setTcpNoDelay(true);
            // Auto-flush is on, so each println in send goes out at once.
            out = new PrintWriter(new OutputStreamWriter(
                    socket.getOutputStream(), "UTF-8"), true);
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // onConnected is queued before the read thread starts, so listeners see the connection
            // before any message from it.
            postConnected(new BluetoothPeer(PEER_ID, peerName, -40));
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String line;
                        // Each line, without its terminator, becomes one onMessage call; a payload
                        // containing a line break therefore arrives as several messages.
                        while (running && (line = in.readLine()) != null) {
                            postMessage(line);
                        }
                        // End of stream and read errors both report a disconnect, but only while
                        // running; closing the socket in stop ends the loop silently.
                        if (running) postDisconnected("peer closed the connection");
                    } catch (Exception e) {
                        if (running) postDisconnected("link lost: " + e.getMessage());
                    }
                }
            }, "bt-loopback-read");
            readThread.setDaemon(true);
            readThread.start();
        } catch (Exception e) {
            SchnopsnLog.iStrange("BT-loopback: attach failed " + e);
            postError(14, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void send(String payload) {
        // The field is copied once because stop may set out to null from another thread between
        // the check and the write.
        PrintWriter w = out;
        if (w == null) {
            postError(13, "not connected");
            return;
        }
        w.println(payload);
        // PrintWriter does not throw on I/O failure, so checkError, which also flushes, is the
        // only failure signal.
        if (w.checkError()) {
            postError(13, "socket write failed");
        }
    }

    @Override
    public synchronized void stop() {
        // Cleared before closing so the background threads treat the resulting exceptions as a
        // deliberate stop. The listener is kept, so a later send still reports "not connected" to
        // it.
        running = false;
        closeQuietly(socket);
        closeQuietly(serverSocket);
        socket = null;
        serverSocket = null;
        out = null;
        acceptThread = null;
        readThread = null;
    }

    private void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception ignored) {}
    }

    // All listener callbacks are posted onto Gdx's runnable queue.
    private void postStarted(final boolean isHost) {
        // The listener is read once, at posting time, and the runnable uses that value; with no
        // listener the event is dropped. Every post method below follows the same pattern.
        final BluetoothTransportListener l = listener;
        if (l == null) return;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() { l.onStarted(isHost); }
        });
    }

    private void postPeerDiscovered(final BluetoothPeer peer) {
        final BluetoothTransportListener l = listener;
        if (l == null) return;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() { l.onPeerDiscovered(peer); }
        });
    }

    private void postConnected(final BluetoothPeer peer) {
        final BluetoothTransportListener l = listener;
        if (l == null) return;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() { l.onConnected(peer); }
        });
    }

    private void postDisconnected(final String reason) {
        final BluetoothTransportListener l = listener;
        if (l == null) return;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() { l.onDisconnected(reason); }
        });
    }

    private void postMessage(final String payload) {
        final BluetoothTransportListener l = listener;
        if (l == null) return;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() { l.onMessage(payload); }
        });
    }

    private void postError(final int code, final String message) {
        final BluetoothTransportListener l = listener;
        if (l == null) return;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() { l.onError(code, message); }
        });
    }
}

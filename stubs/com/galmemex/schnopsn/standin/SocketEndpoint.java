// Stand-in for the game's server: the WebSocket side. Frames as the client's WebSocketConnector
// expects them: every frame binary and zlib-deflated, the first one right after the upgrade.
package com.galmemex.schnopsn.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

class SocketEndpoint extends WebSocketServer {

    private final Handlers handlers;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    SocketEndpoint(InetSocketAddress address, Handlers handlers) {
        super(address);
        this.handlers = handlers;
    }

    @Override
    public void onStart() {
        StandInServer.log("socket listening on port " + getPort());
        started.countDown();
    }

    /** Waits until the socket listens (or failed to bind). */
    void awaitStart() throws Exception {
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
            throw new IllegalStateException("socket did not start", startError);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session(conn));
        // The first binary frame switches the client to deflated frames (V2); "{}" carries no ack and no data.
        send(conn, "{}");
        StandInServer.log("open " + conn.getRemoteSocketAddress() + " " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        StandInServer.log("close " + code + " " + reason + " user=" + (s != null ? s.userId : null));
        if (s != null) {
            handlers.closed(s);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        // Text frames are the client's V1 form, which it never gets to send once it speaks V2.
        StandInServer.log("ignored text frame (" + text.length() + " chars)");
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        JsonObject envelope;
        try {
            envelope = JsonParser.parseString(inflate(data)).getAsJsonObject();
        } catch (Exception e) {
            // e.g. the raw "ping" bytes of isConnectionHealthy()
            return;
        }
        Session s = conn.getAttachment();
        if (!envelope.has("payload") || !"MESSAGE".equals(Json.str(envelope, "type", ""))) {
            return;
        }
        try {
            JsonObject payload = JsonParser.parseString(envelope.get("payload").getAsString()).getAsJsonObject();
            handlers.received(s, payload);
        } catch (Exception e) {
            StandInServer.log("bad payload: " + e);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        StandInServer.log("socket error: " + ex);
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }

    /** One deflated binary frame holding the given text. */
    static void send(WebSocket conn, String text) {
        if (conn != null && conn.isOpen()) {
            conn.send(deflate(text));
        }
    }

    static byte[] deflate(String text) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        try {
            deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    static String inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("truncated frame");
                }
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            inflater.end();
        }
    }
}

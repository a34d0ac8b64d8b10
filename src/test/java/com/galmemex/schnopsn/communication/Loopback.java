package com.galmemex.schnopsn.communication;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.communication.socket.WebSocketConnector;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.standin.StandInServer;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test fixture: the stand-in server on loopback, this JVM's client (MessageManager in a headless
 * libGDX app, preferences in a scratch home) and further users as raw sockets speaking the wire format.
 */
public class Loopback {

    public static StandInServer server;
    private static HeadlessApplication app;

    /** The stand-in server on free ports, with the client pointed at it and its preferences in a scratch home. */
    public static void startServer() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("schnopsn-test").toString());
        server = StandInServer.start("127.0.0.1", 0, 0);
        System.setProperty("schnopsn.websocketUrl", "ws://127.0.0.1:" + server.wsPort() + "/ws");
        System.setProperty("schnopsn.mpServer", "http://127.0.0.1:" + server.httpPort());
    }

    public static void start(String playerName) throws Exception {
        startServer();
        app = new HeadlessApplication(new ApplicationAdapter() {
        });
        SchnopsnSettingsData d = SchnopsnSettingsData.getInstance();
        d.setLocalref("test-" + UUID.randomUUID());
        // this device has accepted the terms before, so the logon is confirmed at once
        d.consentGiven();
        d.setServerUserID(0L);
        d.setPlayername(playerName);
    }

    public static void stop() throws Exception {
        MessageManager.getInstance().logOff();
        server.stop();
        app.exit();
    }

    public static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return cond.getAsBoolean();
    }

    /** Logs this JVM's client on (a new account on the first call) and returns its user. */
    public static XMPPUser logOn() throws InterruptedException {
        if (MessageReceiver.getInstance().getMyUser() == null) {
            MessageManager.getInstance().confirmLogon();
        }
        assertTrue(waitFor(() -> MessageReceiver.getInstance().getMyUser() != null, 15000), "no logon confirmation");
        return MessageReceiver.getInstance().getMyUser();
    }

    /** Another user: a plain socket that logs on as a new account and records every message the server sends it. */
    public static class Other {
        public final List<JSONObject> received = new CopyOnWriteArrayList<>();
        public long id;
        public final String localref = "other-" + UUID.randomUUID();
        private final OkHttpClient http = new OkHttpClient();
        private final WebSocket ws;
        private int nr;

        public Other(String name) throws Exception {
            ws = http.newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + server.wsPort() + "/ws?3005").build(),
                    new WebSocketListener() {
                        @Override
                        public void onMessage(WebSocket socket, ByteString bytes) {
                            try {
                                String data = new JSONObject(WebSocketConnector.inflate(bytes.toByteArray())).optString("data", "");
                                if (data.startsWith("{")) {
                                    received.add(new JSONObject(data));
                                }
                            } catch (Exception e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    });
            send(new JSONObject().put("type", "confirmLogon").put("localref", localref)
                    .put("userId", 0L).put("playername", name).put("consent", true));
            id = await(m -> "logonConfirmed".equals(m.optString("type"))).getJSONObject("user").getLong("id");
        }

        public void send(JSONObject payload) {
            payload.put("messageidentifier", "other" + (++nr));
            JSONObject env = new JSONObject().put("type", "MESSAGE").put("payload", payload.toString());
            ws.send(ByteString.of(WebSocketConnector.deflate(env.toString())));
        }

        /** The first message received so far, or within 15 s, that matches. */
        public JSONObject await(Predicate<JSONObject> match) throws InterruptedException {
            JSONObject[] found = new JSONObject[1];
            waitFor(() -> {
                for (JSONObject m : received) {
                    if (match.test(m)) {
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            }, 15000);
            assertTrue(found[0] != null, "no matching message for " + name());
            return found[0];
        }

        private String name() {
            return "user " + id;
        }

        public void close() {
            ws.close(1000, null);
            http.dispatcher().executorService().shutdown();
        }
    }
}

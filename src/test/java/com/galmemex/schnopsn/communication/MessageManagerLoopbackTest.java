package com.galmemex.schnopsn.communication;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.communication.socket.WebSocketConnector;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.standin.StandInServer;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MessageManager against the stand-in server on loopback: logon of a new account, and the
 * users-online list showing a second connection.
 */
class MessageManagerLoopbackTest {

    private static StandInServer server;
    private static HeadlessApplication app;

    @BeforeAll
    static void startServerAndClient() throws Exception {
        // preferences of this run go to a scratch home directory
        System.setProperty("user.home", Files.createTempDirectory("mmtest").toString());
        server = StandInServer.start("127.0.0.1", 0, 0);
        System.setProperty("schnopsn.websocketUrl", "ws://127.0.0.1:" + server.wsPort() + "/ws");
        System.setProperty("schnopsn.mpServer", "http://127.0.0.1:" + server.httpPort());
        app = new HeadlessApplication(new ApplicationAdapter() {
        });
        SchnopsnSettingsData d = SchnopsnSettingsData.getInstance();
        d.setLocalref("mmtest-" + UUID.randomUUID());
        d.setServerUserID(0L);
        d.setPlayername("Tester");
    }

    @AfterAll
    static void stop() throws Exception {
        MessageManager.getInstance().logOff();
        server.stop();
        app.exit();
    }

    private static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return cond.getAsBoolean();
    }

    private static XMPPUser logOn() throws InterruptedException {
        if (MessageReceiver.getInstance().getMyUser() == null) {
            MessageManager.getInstance().confirmLogon();
        }
        assertTrue(waitFor(() -> MessageReceiver.getInstance().getMyUser() != null, 15000), "no logon confirmation");
        return MessageReceiver.getInstance().getMyUser();
    }

    @Test
    void newAccountLogsOn() throws Exception {
        XMPPUser me = logOn();
        assertTrue(me.getId() > 0);
        assertEquals("Tester", me.getName());
        assertEquals(me.getId(), (long) SchnopsnSettingsData.getInstance().getServerUserID());
        assertTrue(MessageManager.getInstance().isLoggedOn());
    }

    @Test
    void secondConnectionIsInUsersOnline() throws Exception {
        logOn();
        // a second client: a plain socket speaking the wire format (deflated frames, envelope)
        CompletableFuture<Long> otherId = new CompletableFuture<>();
        OkHttpClient http = new OkHttpClient();
        WebSocket other = http.newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + server.wsPort() + "/ws?3005").build(),
                new WebSocketListener() {
                    private boolean sent;

                    @Override
                    public void onMessage(WebSocket ws, ByteString bytes) {
                        try {
                            if (!sent) {
                                sent = true;
                                JSONObject logon = new JSONObject();
                                logon.put("type", "confirmLogon");
                                logon.put("localref", "mmtest-other-" + UUID.randomUUID());
                                logon.put("userId", 0L);
                                logon.put("playername", "Other");
                                logon.put("messageidentifier", "other1");
                                JSONObject env = new JSONObject();
                                env.put("type", "MESSAGE");
                                env.put("payload", logon.toString());
                                ws.send(ByteString.of(WebSocketConnector.deflate(env.toString())));
                            }
                            JSONObject frame = new JSONObject(WebSocketConnector.inflate(bytes.toByteArray()));
                            String data = frame.optString("data", "");
                            if (data.startsWith("{")) {
                                JSONObject m = new JSONObject(data);
                                if ("logonConfirmed".equals(m.optString("type"))) {
                                    otherId.complete(m.getJSONObject("user").getLong("id"));
                                }
                            }
                        } catch (Exception e) {
                            otherId.completeExceptionally(e);
                        }
                    }
                });
        long id = otherId.get(15, TimeUnit.SECONDS);
        MessageManager.getInstance().sendMatchRequestList();
        boolean listed = waitFor(() -> {
            List<Long> online = MessageReceiver.getInstance().getOnlineUsers();
            return online != null && online.contains(id);
        }, 15000);
        other.close(1000, null);
        http.dispatcher().executorService().shutdown();
        assertTrue(listed, "second connection not in the users-online list");
    }
}

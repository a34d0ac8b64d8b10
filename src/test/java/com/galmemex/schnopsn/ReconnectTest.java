/*
 * The test sets up the running game through the loopback server. A leaver challenges a stayer for
 * a stake of zero, the stayer accepts, and the leaver's deck message gives the bummerl id; then
 * the leaver's connection closes. The desktop program then starts as the leaver. The test passes
 * once the program's running bummerl equals that id within 30 seconds.
 */
package com.galmemex.schnopsn;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.communication.Loopback;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.desktop.DesktopLauncher;
import com.galmemex.schnopsn.json.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A player who left a running online game starts the program again: the reconnect offer makes that
 * game the running bummerl, which game chat, emojis and giving up name.
 */
class ReconnectTest {

    @Test
    void reconnectOfferTakesOverTheRunningBummerl() throws Exception {
        Loopback.startServer();
        Loopback.Other leaver = new Loopback.Other("Leaver");
        Loopback.Other stayer = new Loopback.Other("Stayer");
        leaver.send(new JSONObject().put("type", "challenge").put("to", stayer.id).put("stake", 0));
        stayer.await(m -> "challenged".equals(m.optString("type")));
        stayer.send(new JSONObject().put("type", "matchOK").put("to", leaver.id).put("accept", true));
        // getLong throws if the deck message has no bum field, failing the test early.
        long bummerl = leaver.await(m -> "deck".equals(m.optString("type"))).getLong("bum");
        leaver.close();
        Thread program = new Thread(() -> DesktopLauncher.main(new String[]{"--localid", leaver.localref}));
        program.setDaemon(true);
        program.start();
        try {
            // Comparing from the expected side treats a null running bummerl as not yet, without a
            // NullPointerException.
            assertTrue(Loopback.waitFor(() -> Long.valueOf(bummerl).equals(MessageReceiver.getInstance().getRunningBummerl()),
                    30000), "the reconnect offer did not take over the running bummerl");
        } finally {
            // Runs even when the assertion fails, so the program thread and the server do not
            // outlive this test.
            Gdx.app.exit();
            program.join(10000);
            Loopback.server.stop();
        }
    }
}

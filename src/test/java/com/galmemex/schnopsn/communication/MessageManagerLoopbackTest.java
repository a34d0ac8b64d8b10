package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MessageManager against the stand-in server on loopback: logon of a new account, and the
 * users-online list showing a second connection.
 */
class MessageManagerLoopbackTest {

    @BeforeAll
    static void start() throws Exception {
        Loopback.start("Tester");
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    @Test
    void newAccountLogsOn() throws Exception {
        XMPPUser me = Loopback.logOn();
        assertTrue(me.getId() > 0);
        assertEquals("Tester", me.getName());
        assertEquals(me.getId(), (long) SchnopsnSettingsData.getInstance().getServerUserID());
        assertTrue(MessageManager.getInstance().isLoggedOn());
    }

    @Test
    void secondConnectionIsInUsersOnline() throws Exception {
        Loopback.logOn();
        Loopback.Other other = new Loopback.Other("Other");
        MessageManager.getInstance().sendMatchRequestList();
        boolean listed = Loopback.waitFor(() -> {
            List<Long> online = MessageReceiver.getInstance().getOnlineUsers();
            return online != null && online.contains(other.id);
        }, 15000);
        // The socket is closed before the assert, so a failed wait still releases it.
        other.close();
        assertTrue(listed, "second connection not in the users-online list");
    }
}

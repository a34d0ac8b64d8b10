/*
 * Drives the account flows against a local Loopback server with one logged-on client, plus second
 * users from Loopback.Other whose messages each test sends and awaits directly. One action
 * receiver records the client's actions into a shared list, and await and awaitMe poll that list,
 * or the receiver's current user, for up to 15 seconds. The tests must run in their declared
 * order: each one switches the client to another account, and the last one deletes whatever
 * account the settings hold at that point, so reordering changes which account is deleted.
 */
package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Account logon by e-mail and password (Login), by account and desktop code (LoginAccountCode,
 * LoginDesktop, the Settings code reset), user impersonation (DebugInputBox) and account deletion,
 * through MessageManager and the stand-in server, the way the account screens call them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountTest {

    /**
     * Filled by actionReceived and polled by await; a copy-on-write list lets those reads run
     * while actions are added. Tests clear it before a step so an action left over from an earlier
     * step can't end the wait.
     */
    private static final List<Integer> actions = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Loopback.start("Tester");
        // Registered before logOn is called, so any action the logon raises is already recorded.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{10, 320, 330, 400, 410, 430};
            }

            @Override
            public String getReceiverName() {
                return "AccountTest";
            }

            @Override
            public void actionReceived(int action) {
                actions.add(action);
            }
        });
        Loopback.logOn();
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    private static void await(int action) throws InterruptedException {
        assertTrue(Loopback.waitFor(() -> actions.contains(action), 15000), "no action " + action);
    }

    /**
     * Passes only once the client is logged on and its current user has the given id, which shows
     * that a changeUser call led to a logon as that account.
     */
    private static void awaitMe(long id) throws InterruptedException {
        assertTrue(Loopback.waitFor(() -> MessageManager.getInstance().isLoggedOn() && MessageReceiver.getInstance().getMyUser() != null
                && MessageReceiver.getInstance().getMyUser().getId() == id, 15000), "not logged on as " + id);
    }

    @Test
    @Order(1)
    void logOnByEmailAndPassword() throws Exception {
        Loopback.Other olga = new Loopback.Other("Olga");
        // The second user confirms its logon with a mail address and sets its password to the
        // SHA-256 hash of secret12, so the client's mail and password checks below have an account
        // to match.
        olga.send(new JSONObject().put("type", "confirmLogon").put("localref", olga.localref).put("userId", olga.id)
                .put("playername", "Olga").put("email", "olga@example.com"));
        olga.send(new JSONObject().put("type", "sendPasswordChange").put("localid", olga.localref).put("oldPassword", "")
                .put("newPassword", SchnopsnUtils.sha256("secret12")));
        assertTrue(olga.await(m -> "receivedPasswordChange".equals(m.optString("type"))).getBoolean("success"));

        actions.clear();
        MessageManager.getInstance().sendCheckMail("olga@example.com");
        await(320);
        assertEquals("STATUS_MAIL_OK", MessageReceiver.getInstance().getMailStatus());
        long uid = MessageReceiver.getInstance().getMailUID();
        assertEquals(olga.id, uid);

        MessageManager.getInstance().sendCheckPassword(SchnopsnUtils.sha256("wrong"), uid, "olga@example.com");
        await(330);
        assertEquals("STATUS_PASS_WRONG", MessageReceiver.getInstance().getPasswordStatus());

        // Cleared so the wait takes the second check's 330, not the one left by the wrong
        // password.
        actions.clear();
        MessageManager.getInstance().sendCheckPassword(SchnopsnUtils.sha256("secret12"), uid, "olga@example.com");
        await(330);
        assertEquals("STATUS_PASS_OK", MessageReceiver.getInstance().getPasswordStatus());
        // After a correct password the settings already hold that account's localref, before the
        // user is switched with changeUser.
        assertEquals(olga.localref, SchnopsnSettingsData.getInstance().getLocalref());
        SchnopsnSettingsData.getInstance().changeUser(MessageReceiver.getInstance().getMailCheckUser(), 2, true);
        awaitMe(olga.id);
        olga.close();
    }

    @Test
    @Order(2)
    void logOnByAccountCodeAndDesktopCodeAfterAReset() throws Exception {
        Loopback.Other paul = new Loopback.Other("Paul");
        // The code is taken from the second user's own logonConfirmed message.
        String code = paul.await(m -> "logonConfirmed".equals(m.optString("type"))).getString("accountCode");

        assertFalse(MessageManager.getInstance().checkAccountCode("NOSUCHCD").getBoolean("success"));
        // Lower-casing the code checks that the lookup ignores case; the localid in the reply must
        // be the second user's localref.
        JSONObject found = MessageManager.getInstance().checkAccountCode(code.toLowerCase());
        assertTrue(found.getBoolean("success"));
        assertEquals(paul.localref, found.getString("localid"));
        MessageManager.getInstance().changeUser(new XMPPUser(found.getJSONObject("user")), found.getString("localid"), 3, true);
        awaitMe(paul.id);

        // Settings: a new code replaces the old one, which logs on nowhere any more
        JSONObject reset = MessageManager.getInstance().resetAccountCode();
        assertTrue(reset.getBoolean("success"));
        String newCode = reset.getString("accountCode");
        assertNotEquals(code, newCode);
        assertFalse(MessageManager.getInstance().checkDesktopCode(code).getBoolean("success"));
        JSONObject desktop = MessageManager.getInstance().checkDesktopCode(newCode);
        assertTrue(desktop.getBoolean("success"));
        assertEquals(paul.id, desktop.getJSONObject("user").getLong("id"));
        paul.close();
    }

    @Test
    @Order(3)
    void impersonationSwitchesToTheNamedUser() throws Exception {
        Loopback.Other vera = new Loopback.Other("Vera");
        // A one-element array lets the listener lambda hand the reply back while waitFor polls for
        // it. The reply's success field is the string success, not a boolean.
        JSONObject[] reply = new JSONObject[1];
        MessageReceiver.getInstance().setDebugListener(ob -> reply[0] = ob);
        MessageManager.getInstance().sendImpersonate(String.valueOf(vera.id));
        assertTrue(Loopback.waitFor(() -> reply[0] != null, 15000), "no impersonation reply");
        assertEquals("success", reply[0].getString("success"));
        MessageManager.getInstance().changeUser(new XMPPUser(reply[0].getJSONObject("userInfo")), reply[0].getString("localref"), 3, true);
        awaitMe(vera.id);
        vera.close();
    }

    @Test
    @Order(4)
    void deletingTheAccountGivesAction430() throws Exception {
        // The code comes from the settings, so this deletes whichever account the earlier tests
        // left logged on. It must log on before deletion, or the final check would prove nothing.
        String code = SchnopsnSettingsData.getInstance().getAccountCode();
        assertTrue(MessageManager.getInstance().checkAccountCode(code).getBoolean("success"));
        actions.clear();
        MessageManager.getInstance().sendDeleteUser();
        await(430);
        assertFalse(MessageManager.getInstance().checkAccountCode(code).getBoolean("success"), "deleted account still logs on");
    }
}

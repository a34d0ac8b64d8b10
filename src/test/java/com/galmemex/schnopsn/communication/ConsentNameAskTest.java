/*
 * Checks that a logon stops at the consent request until consent is stored, that a name already in
 * use is refused and asked for, and that a later relogon asks neither again. The client starts
 * with the same name as a second user, and a receiver records each action so the test can count
 * how often each one was raised.
 */
package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J(#14): the consent request that the logon waits for (ConsentBox accept) and the name request for a name another
 * user has (ChangeNameBox), answered through MessageManager the way the two boxes answer.
 */
class ConsentNameAskTest {

    private static final List<Integer> actions = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // The client uses the same name as the second user created in the test, which is what
        // makes the name request arise.
        Loopback.start("Taken");
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{10, 440, 670};
            }

            @Override
            public String getReceiverName() {
                return "ConsentNameAskTest";
            }

            @Override
            public void actionReceived(int action) {
                actions.add(action);
            }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    /**
     * Counts occurrences rather than checking presence, so the final asserts can tell one request
     * from two.
     */
    private static long count(int action) {
        return actions.stream().filter(a -> a == action).count();
    }

    @Test
    void logonWaitsForConsentAndATakenNameIsAskedAgainOnce() throws Exception {
        Loopback.Other owner = new Loopback.Other("Taken");
        // a device that has not accepted the terms yet
        SchnopsnSettingsData.getInstance().setConsentGivenUser("");
        MessageManager.getInstance().confirmLogon();
        assertTrue(Loopback.waitFor(() -> count(440) == 1, 15000), "no consent request");
        // The pause gives a logon confirmation time to arrive if one were sent; the current user
        // must still be null after it.
        Thread.sleep(300);
        assertEquals(null, MessageReceiver.getInstance().getMyUser(), "logon confirmed before consent");

        // ConsentBox accept (MenuScreenActor): consent stored, logon confirmed again.
        SchnopsnSettingsData.getInstance().consentGiven();
        MessageManager.getInstance().confirmLogon();
        assertTrue(Loopback.waitFor(() -> count(670) == 1, 15000), "no name request");
        // A refused name leaves the client with Player followed by its user id.
        String me = "Player " + MessageReceiver.getInstance().getMyUser().getId();
        assertEquals(me, MessageReceiver.getInstance().getMyUser().getName(), "a taken name is refused");

        // ChangeNameBox yes: the new name goes out with confirmLogon.
        MessageManager.getInstance().sendRedeemLevel(0L, "namechangeyes");
        SchnopsnSettingsData.getInstance().setPlayername("Tess");
        MessageManager.getInstance().confirmLogon();
        assertTrue(Loopback.waitFor(() -> "Tess".equals(MessageReceiver.getInstance().getMyUser().getName()), 15000), "new name not taken");
        // The logon count is taken before the forced relogon, so the wait ends only on a new logon
        // action. The pause after it leaves room for any repeated request to show up before the
        // counts are checked.
        long logons = count(10);
        MessageManager.getInstance().confirmLogon(true);
        assertTrue(Loopback.waitFor(() -> count(10) > logons, 15000), "no relogon");
        Thread.sleep(300);
        assertEquals(1, count(440), "consent asked again");
        assertEquals(1, count(670), "name asked again");
        owner.close();
    }
}

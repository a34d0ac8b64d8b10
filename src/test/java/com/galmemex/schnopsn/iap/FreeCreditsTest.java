/*
 * Checks credit rewards against Loopback by recording each credit, wheel and error action the
 * receiver reports as a string, then comparing the strings a request produced. A listener
 * registered before logon turns action 860 into a wheel line, 190 into a credit line, and anything
 * else, here 230, into an error line, reading the receiver's last values at the moment of the
 * action. Tests send through MessageManager and check the user's credits held by the receiver.
 */
package com.galmemex.schnopsn.iap;

import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.Loopback;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Free credits: the wheel, rewarded videos and the doubled offline win, against the stand-in. */
class FreeCreditsTest {

    /** What the client saw: "wheel:<ok>:<errorCode>", "credit:<reason>:<delta>:<product>:<doubleOffer>", "error:<message>". */
    static final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Loopback.start("Spinner");
        // Registered before logon, so actions that arrive with or after the logon are recorded
        // too.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public void actionReceived(int action) {
                MessageReceiver r = MessageReceiver.getInstance();
                seen.add(action == 860 ? "wheel:" + r.getLastWheelRedeemResult().optBoolean("redeemSuccess")
                        + ":" + r.getLastWheelRedeemResult().optString("errorCode", "")
                        : action == 190 ? "credit:" + r.getLastCreditChangeReason() + ":" + r.getLastCreditChange()
                        + ":" + r.getLastCreditChangeProduct() + ":" + r.getLastDoubleOffer()
                        : "error:" + r.getLastError().getMessage());
            }

            @Override
            public int[] getReactions() {
                return new int[]{860, 190, 230};
            }

            @Override
            public String getReceiverName() {
                return "FreeCreditsTest";
            }
        });
        Loopback.logOn();
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    /** Sends, then returns what the client saw until nothing more came for a moment. */
    private static List<String> answer(Runnable send) throws InterruptedException {
        // The list size before sending marks where this request's answers start.
        int n = seen.size();
        send.run();
        assertTrue(Loopback.waitFor(() -> seen.size() > n, 10000), "no answer");
        // The short pause lets follow-up actions arrive before the slice is taken, such as a wheel
        // result after its credit change. The returned list is a view of seen from the mark
        // onward.
        Thread.sleep(300);
        return seen.subList(n, seen.size());
    }

    private static long credits() {
        return MessageReceiver.getInstance().getMyUser().getCredits();
    }

    @Test
    void wheelGivesOneFreeSpinADay() throws Exception {
        MessageManager mm = MessageManager.getInstance();
        long before = credits();
        // A free spin worth 55 first reports the credit change, then the successful redeem with an
        // empty error code.
        assertEquals(List.of("credit:WHEEL:55:null:0", "wheel:true:"), answer(() -> mm.sendWheelRedeem("55", "daily", 1, true)));
        // A second free spin the same day fails, so credits end exactly 55 above the start.
        assertTrue(answer(() -> mm.sendWheelRedeem("25", "daily", 1, true)).get(0).startsWith("wheel:false:"), "a second free spin");
        assertEquals(before + 55, credits());
    }

    @Test
    void rewardedVideoAndDoubledOfflineWin() throws Exception {
        MessageManager mm = MessageManager.getInstance();
        String video = answer(() -> mm.sendPurchase("admobreward", null, null, null)).get(0);
        // The video reward amount may vary, so only the form of the line is matched.
        assertTrue(video.matches("credit:VIDEO:\\d+:admobreward:0"), video);
        // The offline win pays 20 and offers 20 more; buying the doubled reward then pays those
        // 20.
        assertEquals(List.of("credit:OFFLINE:20:null:20"), answer(() -> mm.sendOfflineWon(2, 66, 40)));
        assertEquals(List.of("credit:VIDEO:20:admobrewarddouble:0"), answer(() -> mm.sendPurchase("admobrewarddouble", null, null, null)));
    }
}

/*
 * Checks shop answers against Loopback by turning the receiver's error, credit and emoji actions
 * into strings and comparing the first one each request produces. A listener registered before
 * logon maps action 230 to an error line, 190 to a credit line, and the remaining reaction, 520,
 * to an emoji line carrying the last credit change. Balances come from the user the receiver
 * holds, while the settings data holds the emoji catalogue and premium days.
 */
package com.galmemex.schnopsn.iap;

import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.Loopback;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Shop: vouchers, paid products (billing stays unpaid) and emoji packs bought with credits, against the stand-in. */
class ShopTest {

    /** What the client saw: "error:<message>", "credit:<reason>:<delta>" or "emoji:<code>". */
    static final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Loopback.start("Shopper");
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public void actionReceived(int action) {
                MessageReceiver r = MessageReceiver.getInstance();
                seen.add(action == 230 ? "error:" + r.getLastError().getMessage()
                        : action == 190 ? "credit:" + r.getLastCreditChangeReason() + ":" + r.getLastCreditChange()
                        : "emoji:" + r.getLastCreditChange());
            }

            @Override
            public int[] getReactions() {
                return new int[]{230, 190, 520};
            }

            @Override
            public String getReceiverName() {
                return "ShopTest";
            }
        });
        Loopback.logOn();
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    /**
     * Returns only the first answer after sending, without waiting for more, so each request must
     * answer first with the expected action.
     */
    private static String next(Runnable send) throws InterruptedException {
        int n = seen.size();
        send.run();
        assertTrue(Loopback.waitFor(() -> seen.size() > n, 10000), "no answer");
        return seen.get(n);
    }

    private static long credits() {
        return MessageReceiver.getInstance().getMyUser().getCredits();
    }

    @Test
    void voucherCreditsOnceThenTellsWhyNot() throws Exception {
        long before = credits();
        // A valid code credits 250 once. Sending it again in capitals is refused as already used,
        // so codes are matched regardless of case.
        assertEquals("credit:COUPON:250", next(() -> MessageManager.getInstance().sendCouponCode("welcome")));
        assertEquals(before + 250, credits());
        assertEquals("error:ALREADYUSED", next(() -> MessageManager.getInstance().sendCouponCode("WELCOME")));
        // Expired and unknown codes each get their own error, and neither changes the balance.
        assertEquals("error:EXPIRED", next(() -> MessageManager.getInstance().sendCouponCode("AUTUMN")));
        assertEquals("error:INVALID", next(() -> MessageManager.getInstance().sendCouponCode("NO-SUCH-CODE")));
        assertEquals(before + 250, credits());
    }

    @Test
    void paidProductsStayUnpaid() throws Exception {
        long before = credits();
        // Every product in the test catalogue is refused as unpaid, credits stay as they were and
        // no premium days are granted.
        for (IAPProduct p : IAPProduct.testPurchases()) {
            assertEquals("error:unpaid", next(() -> MessageManager.getInstance().sendPurchase(p.getProductID(), null, null, null)));
        }
        assertEquals(before, credits());
        assertTrue(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() < 0, "premium without payment");
    }

    @Test
    void emojiPackFromTheLogonCatalogueCostsCreditsAndFillsInventory() throws Exception {
        // the catalogue came with the logon: free emojis are unlimited, paid ones start empty
        assertEquals(-1, SchnopsnSettingsData.getInstance().getEmojiCount("1f600"));
        assertEquals(0, SchnopsnSettingsData.getInstance().getEmojiCount("1f629"));
        // Price and pack size come from the catalogue. The purchase must therefore report minus
        // the price and leave exactly one pack in the inventory, which started at 0. For example,
        // a price of 50 and a pack of 10 give emoji:-50 and a count of 10.
        int price = SchnopsnSettingsData.getInstance().getEmojiPrice("1f629");
        int pack = SchnopsnSettingsData.getInstance().getEmojiPackSize("1f629");
        long before = credits();
        assertEquals("emoji:-" + price, next(() -> MessageManager.getInstance().sendEmojiPurchase("1f629", pack, pack, price)));
        assertEquals(before - price, credits());
        assertEquals(pack, SchnopsnSettingsData.getInstance().getEmojiCount("1f629"));
    }
}

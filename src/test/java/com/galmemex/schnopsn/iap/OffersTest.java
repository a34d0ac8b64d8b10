/*
 * Checks what the server pushes after logon and what offer requests return, by polling the shared
 * MessageReceiver for its last offer, custom offer and house ad. The special offer's product must
 * exist in the test catalogue, and the offer card fetched next must name the same product within
 * the offer's time. A fetch by group is answered either with a new card or through the callback
 * that reports the offer as unavailable.
 */
package com.galmemex.schnopsn.iap;

import com.galmemex.schnopsn.communication.Loopback;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.HouseAd;
import com.galmemex.schnopsn.communication.data.XMPPCustomOffer;
import com.galmemex.schnopsn.communication.data.XMPPOffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Offers: the special offer after logon and its offer card, the premium gate card and the house ad, against the stand-in. */
class OffersTest {

    @BeforeAll
    static void start() throws Exception {
        Loopback.start("Offered");
        Loopback.logOn();
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    @Test
    void specialOfferAfterLogonBecomesAnOfferCard() throws Exception {
        assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getLastOffer() != null, 10000), "no special offer");
        XMPPOffer offer = MessageReceiver.getInstance().getLastOffer();
        assertTrue(IAPProduct.findProduct(IAPProduct.testPurchases(), offer.getOfferProduct()) != null, "offer product not in the catalogue");
        // This expire time is a bounded duration, compared below with the card's time limit in
        // seconds, not a clock time.
        assertTrue(offer.getExpireTime() > 0 && offer.getExpireTime() <= 3600);

        MessageManager.getInstance().fetchCustomOfferByType("special", "en", "EUR", "4,99", "5,97", "4.000", "+20%");
        assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getLastCustomOffer() != null, 10000), "no offer card");
        XMPPCustomOffer card = MessageReceiver.getInstance().getLastCustomOffer();
        assertEquals(offer.getOfferProduct(), card.getProductId());
        assertTrue(card.getTimeLimitSeconds() > 0 && card.getTimeLimitSeconds() <= offer.getExpireTime());

        MessageManager.getInstance().fetchCustomOfferByGroup("featuregate_gamehistory", "en", "EUR", "2,99", null, null, null,
                false, "19,99", reason -> { }, null);
        // The card is compared by reference, so the wait ends as soon as any new card object
        // replaces the previous one.
        assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getLastCustomOffer() != card, 10000), "no premium gate card");
        assertEquals("com.schnopsn.premium30", MessageReceiver.getInstance().getLastCustomOffer().getProductId());
        assertEquals(2, MessageReceiver.getInstance().getLastCustomOffer().getActions().size(), "30 and 360 days");

        AtomicReference<String> unavailable = new AtomicReference<>();
        // The reason callback stores whatever the client passes when the server doesn't run the
        // group; any non-null value counts as a refusal.
        MessageManager.getInstance().fetchCustomOfferByGroup("christmas", "en", "EUR", null, null, null, null, false, null,
                unavailable::set, null);
        assertTrue(Loopback.waitFor(() -> unavailable.get() != null, 10000), "an offer the server does not run was not refused");
    }

    @Test
    void houseAdAfterLogonShowsAnUnusedVoucher() throws Exception {
        assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getLastHouseAd() != null, 15000), "no house ad");
        HouseAd ad = MessageReceiver.getInstance().getLastHouseAd();
        // The house ad's expire time is a wall-clock time in milliseconds and must lie in the
        // future.
        assertTrue(ad.getFunnelcode().startsWith("voucher_") && ad.getExpireTime() > System.currentTimeMillis());
        assertEquals(1, ad.getText().size());
    }
}

package com.galmemex.schnopsn.iap;

import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.Loopback;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.HouseAd;
import com.galmemex.schnopsn.communication.data.XMPPCustomOffer;
import com.galmemex.schnopsn.communication.data.XMPPOffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J20 offers and prompts: the special offer after logon and its offer card, the premium gate card, the rate prompt, against the stand-in. */
class OffersTest {

    static final AtomicInteger ratePrompts = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        Loopback.start("Offered");
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public void actionReceived(int action) {
                ratePrompts.incrementAndGet();
            }

            @Override
            public int[] getReactions() {
                return new int[]{540};
            }

            @Override
            public String getReceiverName() {
                return "OffersTest";
            }
        });
        Loopback.logOn();
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    @Test
    void specialOfferAfterLogonBecomesAnOfferCardWithArt() throws Exception {
        assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getLastOffer() != null, 10000), "no special offer");
        XMPPOffer offer = MessageReceiver.getInstance().getLastOffer();
        assertTrue(IAPProduct.findProduct(IAPProduct.testPurchases(), offer.getOfferProduct()) != null, "offer product not in the catalogue");
        assertTrue(offer.getExpireTime() > 0 && offer.getExpireTime() <= 3600);

        MessageManager.getInstance().fetchCustomOfferByType("special", "en", "EUR", "4,99", "5,97", "4.000", "+20%");
        assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getLastCustomOffer() != null, 10000), "no offer card");
        XMPPCustomOffer card = MessageReceiver.getInstance().getLastCustomOffer();
        assertEquals(offer.getOfferProduct(), card.getProductId());
        assertTrue(card.getTimeLimitSeconds() > 0 && card.getTimeLimitSeconds() <= offer.getExpireTime());
        HttpResponse<byte[]> art = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(card.getLayerUrls().get(0))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, art.statusCode());
        assertEquals((byte) 0x89, art.body()[0], "art is no PNG");

        MessageManager.getInstance().fetchCustomOfferByGroup("featuregate_gamehistory", "en", "EUR", "2,99", null, null, null,
                false, "19,99", reason -> { }, null);
        assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getLastCustomOffer() != card, 10000), "no premium gate card");
        assertEquals("com.schnopsn.premium30", MessageReceiver.getInstance().getLastCustomOffer().getProductId());
        assertEquals(2, MessageReceiver.getInstance().getLastCustomOffer().getActions().size(), "30 and 360 days");

        AtomicReference<String> unavailable = new AtomicReference<>();
        MessageManager.getInstance().fetchCustomOfferByGroup("christmas", "en", "EUR", null, null, null, null, false, null,
                unavailable::set, null);
        assertTrue(Loopback.waitFor(() -> unavailable.get() != null, 10000), "an offer the server does not run was not refused");
    }

    @Test
    void houseAdAfterLogonShowsAnUnusedVoucherWithArt() throws Exception {
        assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getLastHouseAd() != null, 15000), "no house ad");
        HouseAd ad = MessageReceiver.getInstance().getLastHouseAd();
        assertTrue(ad.getFunnelcode().startsWith("voucher_") && ad.getExpireTime() > System.currentTimeMillis());
        assertEquals(1, ad.getText().size());
        HttpResponse<byte[]> art = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ad.getCreative())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals((byte) 0x89, art.body()[0], "creative is no PNG");
    }

    @Test
    void ratePromptAtLogonOnceEnoughWins() throws Exception {
        for (int i = 0; i < 3; i++) {
            MessageManager.getInstance().sendOfflineWon(0, 66, 10 + i);
        }
        Thread.sleep(500);
        int before = ratePrompts.get();
        MessageManager.getInstance().confirmLogon();
        assertTrue(Loopback.waitFor(() -> ratePrompts.get() > before, 10000), "no rate prompt after 3 wins");
        MessageManager.getInstance().confirmLogon();
        Thread.sleep(1000);
        assertEquals(before + 1, ratePrompts.get(), "rate prompt repeated the same day");
    }
}

// Stand-in for the game's server: the credit economy - daily logon bonus, spinning wheel, purchases
// (billing is not rebuilt, so every paid product stays unpaid), rewarded-video rewards, vouchers, emoji
// packs, the offline-win reward with its double offer, the special/custom offer and the rate prompt.
// Everything is answered from stored state.
package com.galmemex.schnopsn.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

class Economy {

    static final long DAILY_BONUS = 50;
    /** Wheel segments (credits) of the client's daily and video wheel; a spin must land on one. */
    static final List<Long> DAILY_WHEEL = List.of(2L, 55L, 3L, 25L, 4L, 15L, 5L, 10L);
    static final List<Long> VIDEO_WHEEL = List.of(1L, 25L, 2L, 15L, 3L, 10L, 4L, 5L);
    /** Spins after a watched video (light level above 1, or the video wheel) per user and day. */
    static final int AD_SPINS_PER_DAY = 12;
    static final int VIDEO_REWARD_MIN = 4;
    static final int VIDEO_REWARD_MAX = 16;
    /** Credits for an offline win by AI difficulty 0..3; a rewarded video doubles them once. */
    static final long[] OFFLINE_WIN = {5, 10, 20, 40};
    /** Wins (offline) after which the rate prompt is sent at logon, until the user rated. */
    static final int RATE_AFTER_WINS = 3;
    static final long DAY_MS = 24L * 3600 * 1000;
    /** The emoji catalogue: code -> {price in credits, pack size}; a price of 0 is free and unlimited. */
    static final Map<String, int[]> EMOJIS = Map.of("1f600", new int[]{0, 0}, "1f602", new int[]{0, 0},
            "1f629", new int[]{100, 10}, "1f60d", new int[]{150, 10}, "1f621", new int[]{200, 10});
    static final long PUSH_DELAY_MS = 4000;
    private static final int W = 800;
    private static final int H = 600;

    static class Voucher {
        final long credits;
        final long expires;
        final Set<Long> usedBy = new LinkedHashSet<>();

        Voucher(long credits, long expires) {
            this.credits = credits;
            this.expires = expires;
        }
    }

    /** Per user and day: spins, the daily bonus and whether a video doubled it. */
    static class Day {
        String date = Competition.today();
        int freeSpins;
        int adSpins;
        long dailyBonus;
        boolean bonusDoubled;
        boolean ratePrompted;
        boolean houseAdShown;
    }

    private final Handlers h;
    private final State state;
    /** Voucher codes the stand-in knows (upper case). */
    final Map<String, Voucher> vouchers = new LinkedHashMap<>();
    private final Map<Long, Day> days = new HashMap<>();
    /** Per user: credits offered for doubling the last offline win, until taken. */
    private final Map<Long, Long> doubleOffers = new HashMap<>();
    /** Per user: when the special offer was first shown; its countdown runs from there. */
    private final Map<Long, Long> offerShown = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Random random = new Random();
    private final Timer timer = new Timer("economy", true);
    /** Offer art already drawn, by its text lines. */
    private final Map<String, Long> artIds = new HashMap<>();
    /** HTTP base of the stand-in, for the offer art URLs; set once the HTTP endpoint listens. */
    String httpBase = "";

    Economy(Handlers h) {
        this.h = h;
        this.state = h.state;
        long now = System.currentTimeMillis();
        vouchers.put("WELCOME", new Voucher(250, now + 30 * DAY_MS));
        vouchers.put("AUTUMN", new Voucher(100, now - DAY_MS));
        // The special offer the stand-in runs: the medium pack with the credits of a large one, one hour per user.
        state.specialOffer = Json.msg("offerName", "starter", "offerProduct", "com.schnopsn.mediumpackage",
                "oldProduct", "com.schnopsn.smallpackage", "oldProductMulti", 3, "credits", 4000, "type", 1,
                "expireTime", 3600);
    }

    void register() {
        h.on("sendWheelRedeem", this::wheel);
        h.on("sendPurchase", this::purchase);
        h.on("sendEmojiPurchase", this::emoji);
        h.on("sendCouponCode", this::coupon);
        h.on("sendOfflineWon", this::offlineWon);
        h.on("prefetchSpecialOffer", (s, me, m) -> pushOffer(s, me));
        h.on("fetchCustomOffer", this::fetchCustomOffer);
        h.on("prewarmCustomOfferGroup", (s, me, m) -> {
            JsonArray list = new JsonArray();
            JsonObject design = design(me, "group", Json.str(m, "group", ""), Json.str(m, "lang", "en"), m);
            if (design != null) {
                list.add(design);
            }
            s.send(Json.msg("type", "customOfferGroup", "requestId", Json.lng(m, "requestId", 0), "offers", list));
        });
        h.on("sendCustomOfferEvent", (s, me, m) -> events.add(m));
        h.on("sendNamedAd", (s, me, m) -> events.add(m));
    }

    private Day day(State.User u) {
        Day d = days.get(u.id);
        if (d == null || !d.date.equals(Competition.today())) {
            days.put(u.id, d = new Day());
        }
        return d;
    }

    /** At logon: a new account reports its start credits, others get the daily bonus once a day; returns it. */
    long logonBonus(State.User u, boolean created) {
        Day d = day(u);
        if (created) {
            d.dailyBonus = -1;
            return State.START_CREDITS;
        }
        if (d.dailyBonus != 0) {
            return 0;
        }
        // Paid silently: logonConfirmed carries the new balance and reports the bonus as uniqueBonus.
        d.dailyBonus = DAILY_BONUS;
        u.credits += DAILY_BONUS;
        u.creditHistory.add(Json.msg("balance", u.credits, "creditChange", DAILY_BONUS, "comment", "DAILY",
                "timestampNum", System.currentTimeMillis()));
        return DAILY_BONUS;
    }

    /**
     * After logon, once the client had time to settle on its screen (pushes to a screen being replaced
     * are lost): the rate prompt (enough wins, not rated, once a day) and the running special offer.
     */
    void afterLogon(Session s, State.User u) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (state) {
                    if (state.sessions.contains(s) && s.loggedOn && state.user(u.id) == u) {
                        prompts(s, u);
                    }
                }
            }
        }, PUSH_DELAY_MS);
    }

    private void prompts(Session s, State.User u) {
        Day d = day(u);
        long wins = u.offlineResults.stream().filter(r -> Json.lng(r, "myScore", 0) > Json.lng(r, "yourScore", 0)).count();
        if (u.appRating == 0 && wins >= RATE_AFTER_WINS && !d.ratePrompted) {
            d.ratePrompted = true;
            s.send(Json.msg("type", "ratemeDialog"));
        } else if (!d.houseAdShown) {
            houseAd(s, u, d);
        }
        if (!s.offerPushed) {
            s.offerPushed = true;
            pushOffer(s, u);
        }
    }

    /**
     * The house ad, once a day in place of an interstitial (every stand-in user sees ads: premium stays
     * unpaid): it advertises a running voucher the user has not redeemed yet; its tap opens the ad's page.
     */
    private void houseAd(Session s, State.User u, Day d) {
        long now = System.currentTimeMillis();
        vouchers.entrySet().stream().filter(e -> e.getValue().expires > now && !e.getValue().usedBy.contains(u.id))
                .findFirst().ifPresent(e -> {
                    d.houseAdShown = true;
                    String img = httpBase + "/img/" + art(W, H, "", "", "VOUCHER", e.getKey());
                    JsonArray text = new JsonArray();
                    text.add(Json.msg("text", e.getValue().credits + " free credits - redeem in the shop",
                            "textfractionx", 10, "textfractiony", 80, "textsize", 6, "textcolor", 0xffd700));
                    s.send(Json.msg("type", "houseAd", "ad", Json.msg("type", "voucher", "funnelcode", "voucher_" + e.getKey(),
                            "creative", img, "url", img, "expireTime", e.getValue().expires, "text", text)));
                });
    }

    // ---------------------------------------------------------------- wheel

    private void wheel(Session s, State.User me, JsonObject m) {
        String wheelType = Json.str(m, "wheelType", "daily");
        long value;
        try {
            value = Long.parseLong(Json.str(m, "valueOrToken", "").trim());
        } catch (NumberFormatException e) {
            value = -1;
        }
        Day d = day(me);
        // The first spin of the daily wheel is the free one; further spins follow a watched video.
        boolean free = "daily".equals(wheelType) && Json.lng(m, "lightLevel", 1) <= 1;
        String error = !("daily".equals(wheelType) ? DAILY_WHEEL : VIDEO_WHEEL).contains(value) ? "INVALID_SEGMENT"
                : free && d.freeSpins >= 1 ? "ALREADY_REDEEMED"
                : !free && d.adSpins >= AD_SPINS_PER_DAY ? "LIMIT_REACHED" : null;
        if (error == null) {
            if (free) {
                d.freeSpins++;
            } else {
                d.adSpins++;
            }
            state.credit(me, value, "WHEEL", null);
        }
        s.send(Json.msg("type", "wheelRedeem", "result", Json.msg("rewardType", "CREDITS", "redeemSuccess", error == null,
                "wheelType", wheelType, "errorCode", error)));
    }

    // ---------------------------------------------------------------- purchases and rewards

    private void purchase(Session s, State.User me, JsonObject m) {
        String product = Json.str(m, "productId", "");
        Day d = day(me);
        if ("admobreward".equals(product)) {
            long reward = VIDEO_REWARD_MIN + random.nextInt(VIDEO_REWARD_MAX - VIDEO_REWARD_MIN + 1);
            state.credit(me, reward, "VIDEO", null, product, 0);
        } else if ("admobrewarddaily".equals(product) && d.dailyBonus > 0 && !d.bonusDoubled) {
            d.bonusDoubled = true;
            state.credit(me, d.dailyBonus, "VIDEO", null, product, 0);
        } else if ("admobrewarddouble".equals(product) && doubleOffers.containsKey(me.id)) {
            state.credit(me, doubleOffers.remove(me.id), "VIDEO", null, product, 0);
        } else if (product.startsWith("admobreward")) {
            Handlers.error(s, "sendPurchase", 409, "nothing to reward");
        } else {
            // Billing is not rebuilt: no store receipt is ever verified, so nothing bought is paid.
            Handlers.error(s, "sendPurchase", 402, "unpaid");
        }
    }

    private void offlineWon(Session s, State.User me, JsonObject m) {
        int ai = (int) Math.max(0, Math.min(3, Json.lng(m, "aiDifficulty", 0)));
        long mine = Json.lng(m, "myScore", 0);
        long yours = Json.lng(m, "yourScore", 0);
        me.offlineResults.add(Json.msg("aiDifficulty", ai, "myScore", mine, "yourScore", yours,
                "timestamp", System.currentTimeMillis()));
        if (mine > yours) {
            doubleOffers.put(me.id, OFFLINE_WIN[ai]);
            state.credit(me, OFFLINE_WIN[ai], "OFFLINE", null, null, OFFLINE_WIN[ai]);
        }
    }

    private void coupon(Session s, State.User me, JsonObject m) {
        Voucher v = vouchers.get(Json.str(m, "code", "").trim().toUpperCase());
        String error = v == null ? "INVALID" : v.expires < System.currentTimeMillis() ? "EXPIRED"
                : v.usedBy.contains(me.id) ? "ALREADYUSED" : null;
        if (error != null) {
            Handlers.error(s, "sendCouponCode", 400, error);
            return;
        }
        v.usedBy.add(me.id);
        state.credit(me, v.credits, "COUPON", null);
    }

    /** The catalogue with this user's inventory (-1 = unlimited), sent at logon. */
    JsonArray emojiCatalogue(State.User me) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, int[]> e : new TreeMap<>(EMOJIS).entrySet()) {
            int[] v = e.getValue();
            list.add(Json.msg("emoji", e.getKey(), "inventory", v[0] == 0 ? -1 : me.emojis.getOrDefault(e.getKey(), 0),
                    "price", v[0], "packetSize", v[1]));
        }
        return list;
    }

    private void emoji(Session s, State.User me, JsonObject m) {
        String name = Json.str(m, "emoji", "");
        int[] offer = EMOJIS.get(name);
        long price = offer == null ? 0 : offer[0];
        int pack = offer == null ? 0 : offer[1];
        if (pack <= 0 || me.credits - h.games.staked(me.id) < price) {
            Handlers.error(s, "sendEmojiPurchase", 402, "not enough credits");
            return;
        }
        int count = me.emojis.merge(name, pack, Integer::sum);
        state.credit(me, -price, "EMOJI", Json.msg("emoji", name, "inventory", count, "price", price, "packetSize", pack));
    }

    // ---------------------------------------------------------------- offers

    /** The category (client offer type 1 = "special") and group of the running offer. */
    private String group() {
        return Json.lng(state.specialOffer, "type", 1) == 1 ? "special" : "type" + Json.lng(state.specialOffer, "type", 1);
    }

    /** Seconds left of the special offer for this user (the clock starts when first shown); 0 = over or none. */
    private long left(State.User u) {
        if (state.specialOffer == null) {
            return 0;
        }
        long shown = offerShown.getOrDefault(u.id, System.currentTimeMillis());
        return Math.max(0, Json.lng(state.specialOffer, "expireTime", 0) - (System.currentTimeMillis() - shown) / 1000);
    }

    private void pushOffer(Session s, State.User me) {
        if (left(me) > 0) {
            offerShown.putIfAbsent(me.id, System.currentTimeMillis());
            JsonObject offer = state.specialOffer.deepCopy();
            offer.addProperty("expireTime", left(me));
            s.send(Json.msg("type", "specialOffer", "offer", offer));
        }
    }

    private void fetchCustomOffer(Session s, State.User me, JsonObject m) {
        JsonObject prices = m.has("prices") && m.get("prices").isJsonObject() ? m.getAsJsonObject("prices") : new JsonObject();
        // A prewarm fetch only warms: the client shows every customOffer it gets, the designs come with customOfferGroup.
        boolean prewarm = prices.has("prewarm") && prices.get("prewarm").getAsBoolean();
        JsonObject design = prewarm ? null : design(me, Json.str(m, "by", "type"), Json.str(m, "key", ""), Json.str(m, "lang", "en"), prices);
        s.send(design != null ? Json.msg("type", "customOffer", "requestId", Json.lng(m, "requestId", 0), "offer", design)
                : Json.msg("type", "customOffer", "requestId", Json.lng(m, "requestId", 0),
                "reason", (prewarm ? "prewarm only for " : "no offer for ") + Json.str(m, "by", "type") + " " + Json.str(m, "key", "")));
    }

    /** True for the premium offer groups: upsell after ads, renewal, and the feature gates. */
    private static boolean premiumGroup(String group) {
        return "adfree".equals(group) || "premiumrenew".equals(group) || group.startsWith("featuregate_");
    }

    /**
     * The offer design for a request (by type/name/group): the running special offer, or for a premium
     * group the premium products (30 and 360 days); null when nothing matches.
     */
    private JsonObject design(State.User me, String by, String key, String lang, JsonObject prices) {
        if ("group".equals(by) && "invite".equals(key)) {
            return card(key, "", "", lang, "Invite", 0, "INVITE YOUR FRIENDS", "and play together");
        }
        if ("group".equals(by) && premiumGroup(key)) {
            String month = Json.str(prices, "priceMonth", Json.str(prices, "priceText", ""));
            String year = Json.str(prices, "priceYear", "");
            JsonObject o = card(key, "com.schnopsn.premium30", "", lang, month, 0, "PREMIUM", "No ads - crown - all features",
                    month + " / 30 days" + (year.isEmpty() ? "" : "   " + year + " / 360 days"));
            if (!year.isEmpty()) {
                JsonObject text = new JsonObject();
                text.addProperty(lang, year);
                o.addProperty("secondaryProductId", "com.schnopsn.premium360");
                o.add("secondaryButton", Json.msg("x", 420, "y", 450, "w", 300, "h", 100));
                o.add("secondaryBuyButtonText", text);
                o.add("button", Json.msg("x", 80, "y", 450, "w", 300, "h", 100));
            }
            return o;
        }
        JsonObject so = state.specialOffer;
        boolean match = so != null && ("name".equals(by) ? Json.str(so, "offerName", "").equals(key) : group().equals(key));
        if (!match || left(me) <= 0) {
            return null;
        }
        String price = Json.str(prices, "priceText", "");
        String old = Json.str(prices, "originalPriceText", "");
        JsonObject o = card(Json.str(so, "offerName", ""), Json.str(so, "offerProduct", ""), Json.str(so, "oldProduct", ""),
                lang, price, left(me), Json.str(so, "offerName", "").toUpperCase(), Json.lng(so, "credits", 0) + " Credits",
                old.isEmpty() ? price : old + "  ->  " + price);
        o.add("timeRemaining", Json.msg("box", Json.msg("x", 250, "y", 340, "w", 300, "h", 70), "fontSize", 40, "color", "#ffffff"));
        o.addProperty("offerType", group());
        o.addProperty("group", group());
        return o;
    }

    /** One offer card: an art layer drawn from the given lines, the buy area with its price text and a close area. */
    private JsonObject card(String name, String product, String reference, String lang, String price, long seconds,
            String... lines) {
        JsonArray layers = new JsonArray();
        layers.add(Json.msg("url", httpBase + "/img/" + art(W, H, lines), "kind", "background"));
        JsonObject text = new JsonObject();
        text.addProperty(lang, price.isEmpty() ? "OK" : price);
        return Json.msg("templateId", Math.abs(name.hashCode()), "name", name, "productId", product,
                "referenceProductId", reference, "lang", lang, "currency", "EUR", "canvasWidth", W, "canvasHeight", H,
                "layers", layers, "button", Json.msg("x", 250, "y", 450, "w", 300, "h", 100), "buyButtonText", text,
                "closeButton", Json.msg("x", 720, "y", 20, "w", 60, "h", 60), "timeLimitSeconds", seconds,
                "offerType", name, "group", name);
    }

    /** An offer's home button picture (/app/img/customoffers/NAME_pressed.png or _unpressed.png), drawn like the cards. */
    byte[] icon(String file) {
        if (!file.matches("[a-z0-9_]+_(un)?pressed\\.png")) {
            return null;
        }
        return state.images.get(art(300, 300, file.substring(0, file.lastIndexOf('_')).toUpperCase().split("_")));
    }

    /** Draws the offer card (or icon) as PNG into the served images (/img/id); returns its id. */
    private long art(int w, int h, String... lines) {
        Long known = artIds.get(w + "\n" + String.join("\n", lines));
        if (known != null) {
            return known;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x8a1c2b));
        g.fillRoundRect(0, 0, w, h, 60, 60);
        g.setColor(Color.WHITE);
        int y = 110;
        for (String line : lines) {
            // A line wider than the card is drawn smaller.
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
            g.setFont(g.getFont().deriveFont(Math.min(48f, 48f * (w - 40) / g.getFontMetrics().stringWidth(line + " "))));
            g.drawString(line, (w - g.getFontMetrics().stringWidth(line)) / 2, y);
            y += 90;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        long id = state.nextId();
        state.images.put(id, out.toByteArray());
        artIds.put(w + "\n" + String.join("\n", lines), id);
        return id;
    }
}

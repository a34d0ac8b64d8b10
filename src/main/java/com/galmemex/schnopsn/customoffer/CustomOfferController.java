/*
 * Manages custom offers for the whole app through one lazily created instance. Server pushes
 * (action 360) are priced against the in-app catalogue and turned into typed fetches, and client
 * placements request offers by group. Fetched offers (action 870) become the current offer and are
 * handed to the registered listeners. The `pending*` fields carry the context of a client fetch
 * into onOfferFetched, which moves them into `active*` fields; those fields tag the show, click,
 * buy and dismiss events until dismiss clears them. A countdown starts on request and is paused
 * while a purchase flow runs. Offers that cannot be shown yet are parked and retried by a libGDX
 * timer.
 */
package com.galmemex.schnopsn.customoffer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.URLImage;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPCustomOffer;
import com.galmemex.schnopsn.communication.data.XMPPOffer;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.OnlineScreen;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Entry point and state holder for the custom ("special") offer feature.
 * <p>
 * Offers arrive either from the server (action 360, turned into a typed fetch by
 * {@link #handleServerOffer}) or are fetched by the client by group/placement
 * ({@link #fetchPremiumUpsell}, {@link #fetchInviteCard}). Fetched offers come back
 * as action 870 and are routed to the registered listeners by {@link #onOfferFetched}.
 */
public class CustomOfferController {

    /** Outcome callbacks for client-initiated offers. */
    public interface ClientOfferOutcome {
        /**
         * Called from notifyOfferDisplayed the first time a client-initiated offer instance is
         * displayed, right after its SHOW event is sent.
         */
        void shown();

        /**
         * Called only after a purchase with status 1 on a client-initiated offer, once dismiss has
         * already cleared the offer state.
         */
        void bought(IAPProduct product);

        /**
         * Called only from notifyCardClosedByUser, after dismiss, so the controller no longer
         * holds the offer when this runs.
         */
        void dismissed();
    }

    /**
     * Listeners are always called over a copy of the list, so a callback may add or remove
     * listeners, or dismiss, without disturbing the loop.
     */
    public interface Listener {
        /** Called when a new offer is ready to be shown. */
        void onOfferReceived(XMPPCustomOffer offer);

        /** Called when the currently-shown offer should be dismissed. */
        void onOfferDismissed();

        /** Called when the countdown of the current offer starts. Default no-op. */
        default void onOfferCountdownStarted() {}
    }

    /** Singleton instance */
    private static CustomOfferController instance;

    /** Get the singleton instance. */
    public static CustomOfferController getInstance() {
        // Created on the first call without any locking; the static field is never reset in this
        // class, so every caller shares one set of offer state.
        if (instance == null) {
            instance = new CustomOfferController();
        }
        return instance;
    }

    /** Server product name → client in-app product type id. */
    private static final java.util.Map<String, Integer> TYPE_BY_NAME = new java.util.HashMap<>();

    static {
        // Keys are compared with an offer's product id upper-cased with Locale.ROOT, in
        // resolveProduct and resolveAction. Values are compared with IAPProduct.getType().
        // catalogPricesByName walks every entry.
        TYPE_BY_NAME.put("PREMIUM30", 10007);
        TYPE_BY_NAME.put("PREMIUM360", 10017);
        TYPE_BY_NAME.put("SMALL_PACKAGE", 10002);
        TYPE_BY_NAME.put("MEDIUM_PACKAGE", 10003);
        TYPE_BY_NAME.put("LARGE_PACKAGE", 10004);
        TYPE_BY_NAME.put("MEGA_PACKAGE", 10005);
        TYPE_BY_NAME.put("ULTRA_PACKAGE", 10006);
        TYPE_BY_NAME.put("ELORESET", 10008);
        TYPE_BY_NAME.put("ADFREE", 100020);
        TYPE_BY_NAME.put("CHALLENGE_TICKET", 10021);
    }

    /** Fallback countdown when an offer has time remaining but no own limit. */
    private static final int DEFAULT_LIMIT_SECONDS = 120;

    /**
     * Offer category per server {@code type}. Unmapped types fall back to
     * {@link #DEFAULT_CATEGORY}.
     */
    private static final java.util.Map<Integer, String> CATEGORY_BY_TYPE = new java.util.HashMap<>();

    static {
        // Types 1 and 99 both map to "special". Any other unmapped type, for example 10, also ends
        // up as "special" through DEFAULT_CATEGORY.
        CATEGORY_BY_TYPE.put(1, "special");
        CATEGORY_BY_TYPE.put(99, "special");
        CATEGORY_BY_TYPE.put(2, "christmas");
        CATEGORY_BY_TYPE.put(3, "newyear");
        CATEGORY_BY_TYPE.put(4, "birthday");
        CATEGORY_BY_TYPE.put(5, "easter");
        CATEGORY_BY_TYPE.put(6, "may1");
        CATEGORY_BY_TYPE.put(7, "summer");
        CATEGORY_BY_TYPE.put(8, "blackfriday");
        CATEGORY_BY_TYPE.put(9, "halloween");
        CATEGORY_BY_TYPE.put(11, "worldcup");
        CATEGORY_BY_TYPE.put(12, "worldcup_austria");
    }

    private static final String DEFAULT_CATEGORY = "special";

    /**
     * The long is narrowed to int before the lookup. For example, type 2 gives "christmas", and
     * type 42 finds no entry and gives "special".
     */
    private static String resolveCategory(long type) {
        String category = CATEGORY_BY_TYPE.get((int) type);
        return category != null ? category : DEFAULT_CATEGORY;
    }

    /** Currency passed with every offer fetch. */
    private static final String SERVER_OFFER_CURRENCY = "EUR";

    /** Active listeners, notified in registration order. */
    private final List<Listener> listeners = new ArrayList<>();

    /** Most recently received offer (also broadcast to registered listeners). */
    private XMPPCustomOffer currentOffer;

    /** The offer instance whose impression was last logged. */
    private XMPPCustomOffer lastShownOffer;

    /** The fetched-offer instance last processed; suppresses duplicate deliveries. */
    private XMPPCustomOffer lastHandledOffer;

    /** Countdown length in seconds for the current offer; 0 means no countdown. */
    private int activeLimitSeconds = 0;

    /**
     * Absolute wall-clock when the current offer expires, in ms since epoch.
     * 0 means the countdown has not been started yet (see {@link #startCountdown}).
     */
    private long offerExpiresAtMs = 0L;

    /**
     * True from {@link #onOfferFetched} until a listener actually displays the offer
     * ({@link #notifyOfferDisplayed}).
     */
    private boolean awaitingDisplay = false;

    /** Strong ref to the receiver registered with {@link MessageReceiver}. */
    private IMessageActionReceiver messageReceiver;
    /**
     * Replaced only by non-null values passed to the public entry points and never cleared.
     * Catalogue lookups, artwork warming and the idle-screen check all need it.
     */
    private GameDelegate gameDelegate;

    /**
     * Set by {@link #notifyOfferDisplayed} during listener dispatch, so
     * {@link #onOfferFetched} can tell whether any listener displayed the offer.
     */
    private boolean offerDisplayedThisDispatch;

    /** Single-shot override hints from {@link #setNextOfferOverrides}. */
    private String pendingProductId;

    /**
     * A positive value forces a countdown of that many seconds on the next fetched offer.
     * onOfferFetched resets it to 0.
     */
    private int pendingLimitSeconds;

    /** Product id override of the active offer. null → the offer's own product id. */
    private String activeProductId;
    /** True when the countdown came from an override rather than the offer itself. */
    private boolean activeTimedOverride;

    /** Start of the current purchase flow; the countdown is paused meanwhile. 0 = not paused. */
    private long purchasePausedAtMs = 0L;
    /** Upper bound for how long a single purchase flow may pause the countdown. */
    private static final long MAX_PURCHASE_PAUSE_MS = 30000L;

    /** A server offer that could not be shown yet, retried by a timer. */
    private XMPPOffer deferredOffer;
    /**
     * Reset every time an offer is parked, so the 15-minute limit counts from the latest deferral
     * and not from the first one.
     */
    private long deferredAtMs = 0L;
    /** A deferred offer older than this (15 min) is dropped. */
    private static final long DEFERRED_TTL_MS = 15L * 60L * 1000L;
    /** Interval for the deferred-offer retry timer (seconds). */
    private static final float DEFERRED_RETRY_SECONDS = 20f;
    /**
     * The repeating retry task. It is null or cancelled when no offer is parked.
     */
    private Timer.Task deferredRetryTask;
    /** Bound on forced IAP catalogue refreshes for one server offer. */
    private static final int MAX_CATALOGUE_REFRESHES_PER_OFFER = 2;
    /**
     * Reset only in handleServerOffer. Timer retries of the same parked offer share this budget of
     * two refreshes.
     */
    private int catalogueRefreshesForOffer = 0;

    /** Source tag added to the next impression log. */
    private String pendingShowSrc;

    public static final String TYPE_PREMIUM_UPSELL = "premium_upsell";

    // `pending*` mark a client-initiated fetch in flight; `active*` mark a fetched
    // client-initiated offer on screen and gate the show/click/buy/dismiss events.
    private String pendingGroup;
    private String pendingPlacement;
    private ClientOfferOutcome pendingOutcome;
    private MessageManager.ICustomOfferUnavailable pendingUnavailable;
    private String activePlacement;
    private ClientOfferOutcome activeOutcome;
    /**
     * A fresh random UUID is set when a client-initiated offer is first displayed. It stays null
     * for server offers and is cleared by dismiss.
     */
    private String activeImpressionId;

    /** Placement prefix for feature-gate offers; the suffix is the feature tag. */
    public static final String PLACEMENT_GATE_PREFIX = "gate:";

    /**
     * Private, so getInstance is the only way to obtain the controller.
     */
    private CustomOfferController() {
    }

    public String getActiveImpressionId() {
        return activeImpressionId;
    }

    /**
     * For example, the feature tag "x" gives the placement "gate:x", which premiumOfferGroup maps
     * back to the group configured for "x".
     */
    public static String gatePlacement(String featureTag) {
        return PLACEMENT_GATE_PREFIX + featureTag;
    }

    /** Offer group configured for the given premium placement. */
    private static String premiumOfferGroup(String placement) {
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        // Gate placements use the group configured for the feature tag after the prefix. For
        // "gate:x" that is configFeatureGateOfferGroup("x").
        if (placement != null && placement.startsWith(PLACEMENT_GATE_PREFIX)) {
            return data.configFeatureGateOfferGroup(placement.substring(PLACEMENT_GATE_PREFIX.length()));
        }
        // The renew placement uses its own group only when one is configured and non-empty.
        // Otherwise it falls through to the upsell group, which every other placement also uses.
        if ("renew".equals(placement)) {
            String renewGroup = data.configPremiumRenewOfferGroup();
            if (renewGroup != null && !renewGroup.isEmpty()) {
                return renewGroup;
            }
        }
        return data.configPremiumUpsellOfferGroup();
    }

    /**
     * add() returns false for a group already present, so each group is warmed at most once per
     * controller. The set is never cleared.
     */
    private final java.util.Set<String> prewarmedGroups = new java.util.HashSet<String>();
    /**
     * One-shot callback for action offers. runActionHandler takes it and clears it before running
     * it.
     */
    private Runnable actionHandler;

    /** Warms the premium offer groups (and their artwork) once per group. */
    public void prewarmPremiumOffers(GameDelegate delegate) {
        // Remembers a non-null delegate for later calls. Without any delegate there is no
        // catalogue to price from, so nothing is warmed.
        if (delegate != null) {
            gameDelegate = delegate;
        }
        if (gameDelegate == null) {
            return;
        }
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        // Warming runs only when custom offer v2 is supported, or when the debug scene switch
        // allows it.
        if (!data.supportsCustomOfferV2() && !SchnopsnDebug.sceneAllowed()) {
            return;
        }
        List<IAPProduct> products = gameDelegate.getGameListener().getIAPProducts();
        IAPProduct month = findByType(products, 10007);
        IAPProduct year = findByType(products, 10017);
        // Both the month and the year premium product must be visible in the catalogue. If either
        // is missing, no group is warmed.
        if (month != null && year != null) {
            String priceMonth = month.currencySymbol() + " " + formatDecimal(month.getPriceNum());
            String priceYear = year.currencySymbol() + " " + formatDecimal(year.getPriceNum());
            Map<String, String> pricesByProduct = catalogPricesByName(products);
            List<String> placements = new ArrayList<>();
            // Placements are collected only while ads are enabled. Otherwise the list stays empty
            // and the loop below requests nothing.
            if (data.isAdEnabled()) {
                long expiredDays = data.getPremiumExpiredDaysAgo();
                // The player counts as a renewer when premium expired between 0 and the configured
                // maximum of days ago. For example, with a maximum of 30, 10 days gives "renew",
                // while 31 days or a negative value gives "adupsell".
                boolean renewer = expiredDays >= 0L && expiredDays <= data.configPremiumRenewMaxDaysAgo();
                placements.add(renewer ? "renew" : "adupsell");
                for (String tag : data.configFeatureGateOfferFeatures()) {
                    placements.add(gatePlacement(tag));
                }
            }
            for (String placement : placements) {
                String group = premiumOfferGroup(placement);
                // Several placements can resolve to the same group. The set check stops a second
                // request for a group that was already sent.
                if (group != null && !group.isEmpty() && prewarmedGroups.add(group)) {
                    // Its unavailable callback only logs. Unlike fetchPremiumUpsell, it does not
                    // touch the pending fields, so a failed prewarm does not cancel a client fetch
                    // that is in flight.
                    MessageManager.getInstance()
                            .fetchCustomOfferByGroup(group, TranslationManager.getLanguage(), SERVER_OFFER_CURRENCY,
                            priceMonth, null, null, null, true, priceYear,
                            new MessageManager.ICustomOfferUnavailable() {
                        @Override
                        public void unavailable(String reason) {
                            SchnopsnLog.v("premium prewarm unavailable for " + group + ": " + reason);
                        }
                    }, pricesByProduct);
                    // Asks for every design of the group so that the artwork of each one can be
                    // loaded ahead of display.
                    MessageManager.getInstance()
                            .prewarmCustomOfferGroup(group, TranslationManager.getLanguage(), SERVER_OFFER_CURRENCY,
                            priceMonth, priceYear, pricesByProduct, new MessageManager.ICustomOfferGroupPrewarm() {
                        @Override
                        public void offers(List<XMPPCustomOffer> offers) {
                            // A null list means nothing came back, so nothing is prefetched or
                            // logged.
                            if (offers == null) {
                                return;
                            }
                            for (XMPPCustomOffer o : offers) {
                                prefetchOfferArtwork(o);
                            }
                            SchnopsnLog.v("CustomOfferController.prewarm warming " + offers.size()
                                    + " design(s) of group=" + group);
                        }
                    });
                    SchnopsnLog.v("CustomOfferController.prewarm requested group=" + group);
                }
            }
        }
    }

    /**
     * Fetches the premium upsell card for the placement. Returns false when the
     * premium products are not in the catalogue.
     */
    public boolean fetchPremiumUpsell(GameDelegate delegate, String placement, ClientOfferOutcome outcome,
            MessageManager.ICustomOfferUnavailable onUnavailable) {
        if (delegate != null) {
            gameDelegate = delegate;
        }
        // Without a remembered delegate the catalogue cannot be read, so the card is reported as
        // not fetched.
        if (gameDelegate == null) {
            return false;
        }
        List<IAPProduct> products = gameDelegate.getGameListener().getIAPProducts();
        IAPProduct month = findByType(products, 10007);
        IAPProduct year = findByType(products, 10017);
        // Both premium prices are needed for the card text. Without them the method returns false
        // and never touches the pending fields.
        if (month != null && year != null) {
            String priceMonth = month.currencySymbol() + " " + formatDecimal(month.getPriceNum());
            String priceYear = year.currencySymbol() + " " + formatDecimal(year.getPriceNum());
            Map<String, String> pricesByProduct = catalogPricesByName(products);
            String group = premiumOfferGroup(placement);
            // Clears any leftover product or limit override, so a card fetched by group never
            // inherits one.
            setNextOfferOverrides(null, 0);
            // These pending values are consumed by onOfferFetched, by a group mismatch there, or
            // by the unavailable callback below.
            pendingPlacement = placement;
            pendingGroup = group;
            pendingOutcome = outcome;
            pendingUnavailable = onUnavailable;
            // The analytics payload is built in a try block so that a failing put cannot stop the
            // fetch.
            JSONObject d = new JSONObject();
            try {
                d.put("placement", placement);
                d.put("group", group);
                d.put("priceMonth", priceMonth);
                d.put("priceYear", priceYear);
            } catch (Exception e) {
                // analytics is best-effort
            }
            SchnopsnLog.logScreen("PREMIUM_UPSELL_CARD_FETCH", d);
            MessageManager.getInstance()
                    .fetchCustomOfferByGroup(group, TranslationManager.getLanguage(), SERVER_OFFER_CURRENCY,
                    priceMonth, null, null, null, false, priceYear, new MessageManager.ICustomOfferUnavailable() {
                @Override
                public void unavailable(String reason) {
                    // The pending context is cleared before the caller's callback runs, so the
                    // callback can safely start another fetch.
                    pendingPlacement = null;
                    pendingGroup = null;
                    pendingOutcome = null;
                    pendingUnavailable = null;
                    JSONObject u = new JSONObject();
                    try {
                        u.put("reason", reason);
                    } catch (Exception e1) {
                        // analytics is best-effort
                    }
                    SchnopsnLog.logScreen("PREMIUM_UPSELL_CARD_UNAVAILABLE", u);
                    if (onUnavailable != null) {
                        onUnavailable.unavailable(reason);
                    }
                }
            }, pricesByProduct);
            // True only means the request was sent. The offer may still turn out unavailable or
            // mismatched later.
            return true;
        }
        return false;
    }

    public void fetchInviteCard(GameDelegate delegate, String placement, String group, ClientOfferOutcome outcome,
            MessageManager.ICustomOfferUnavailable onUnavailable) {
        // Unlike fetchPremiumUpsell, this neither needs a delegate nor checks the catalogue, so
        // the request is always sent.
        if (delegate != null) {
            gameDelegate = delegate;
        }
        // Clears any leftover overrides so they cannot leak into the invite card.
        setNextOfferOverrides(null, 0);
        pendingPlacement = placement;
        pendingGroup = group;
        pendingOutcome = outcome;
        pendingUnavailable = onUnavailable;
        // The invite card carries no prices, so every price argument and the price map are null.
        MessageManager.getInstance()
                .fetchCustomOfferByGroup(group, TranslationManager.getLanguage(), SERVER_OFFER_CURRENCY, null, null,
                null, null, false, null, new MessageManager.ICustomOfferUnavailable() {
            @Override
            public void unavailable(String reason) {
                // Clears the pending context before the callback, as fetchPremiumUpsell does, so a
                // new fetch started from the callback is kept.
                pendingPlacement = null;
                pendingGroup = null;
                pendingOutcome = null;
                pendingUnavailable = null;
                if (onUnavailable != null) {
                    onUnavailable.unavailable(reason);
                }
            }
        }, null);
    }

    /** Formatted catalogue price per server product name, for products with a positive price. */
    private static Map<String, String> catalogPricesByName(List<IAPProduct> products) {
        // Maps each known server name to its visible product's price text. For example, a product
        // of type 10002 priced 4.99 gives SMALL_PACKAGE mapped to its currency symbol followed by
        // "4.99" (the separator follows the default locale).
        Map<String, String> out = new HashMap<>();
        if (products == null) {
            return out;
        }
        for (Map.Entry<String, Integer> e : TYPE_BY_NAME.entrySet()) {
            IAPProduct p = findByType(products, e.getValue().intValue());
            // Products whose price is zero or negative are left out of the map.
            if (p != null && !(p.getPriceNum() <= 0.0F)) {
                out.put(e.getKey(), p.currencySymbol() + " " + formatDecimal(p.getPriceNum()));
            }
        }
        return out;
    }

    /**
     * Returns the first matching product that is not hidden. Once notifyPurchaseFinished hides a
     * premium product, it is no longer found here, and fetchPremiumUpsell then returns false.
     */
    private static IAPProduct findByType(List<IAPProduct> products, int type) {
        if (products == null) {
            return null;
        }
        for (IAPProduct p : products) {
            if (p != null && p.getType() == type && !p.isHidden()) {
                return p;
            }
        }
        return null;
    }

    public boolean isClientInitiatedOffer() {
        // Server offers arrive with no pending placement, so activePlacement is null for them.
        // Only offers fetched through a placement count as client-initiated.
        return currentOffer != null && activePlacement != null;
    }

    public String getActivePlacement() {
        return activePlacement;
    }

    /**
     * false maps to action 0 (the main product) and true maps to action 1.
     */
    private String platformProductId(boolean secondary) {
        return platformProductId(secondary ? 1 : 0);
    }

    /**
     * Resolves against the current catalogue on every call. It returns null when there is no
     * offer, no delegate or no matching product.
     */
    private String platformProductId(int actionIndex) {
        if (currentOffer != null && gameDelegate != null) {
            List<IAPProduct> products = gameDelegate.getGameListener().getIAPProducts();
            IAPProduct p = resolveAction(currentOffer, actionIndex, products);
            return p == null ? null : p.getProductID();
        }
        return null;
    }

    public void notifyCardClosedByUser() {
        // Server offers send no DISMISS event and have no outcome, so nothing happens for them.
        if (!isClientInitiatedOffer()) {
            return;
        }
        try {
            // The action index -1 marks an event that is not tied to any button.
            MessageManager.getInstance()
                    .sendCustomOfferEvent("DISMISS", currentOffer.getName(), platformProductId(false),
                    currentOffer.getOfferType(), activePlacement, currentOffer.getTemplateId(), -1,
                    currentOffer.getGroup(), activeImpressionId);
        } catch (Exception e) {
            // best-effort
        }
        // Read before dismiss, because dismiss clears activeOutcome.
        ClientOfferOutcome o = activeOutcome;
        dismiss();
        if (o != null) {
            o.dismissed();
        }
    }

    /**
     * Returns an empty object when there is no offer. Placement and impression id are added only
     * when they are set.
     */
    public JSONObject purchaseAnalyticsContext() {
        JSONObject d = new JSONObject();
        if (currentOffer != null) {
            d.put("offerName", currentOffer.getName());
            d.put("templateId", currentOffer.getTemplateId());
            d.put("offerGroup", currentOffer.getGroup());
        }
        if (activePlacement != null) {
            d.put("placement", activePlacement);
        }
        if (activeImpressionId != null) {
            d.put("impressionId", activeImpressionId);
        }
        return d;
    }

    public void notifyPurchaseFinished(IAPProduct product, int status) {
        // Always ends the countdown pause first, even for failed purchases and server offers, so
        // the expiry is moved back by the paused time.
        notifyPurchaseFlowFinished();
        if (isClientInitiatedOffer() && product != null) {
            // Only status 1 completes the offer. Any other status returns early and leaves the
            // card and its outcome in place.
            if (status != 1) {
                return;
            }
            // Premium month or year purchases mark premium as bought and hide the product, so
            // later premium upsell fetches find no product and return false.
            if (product.getType() == 10007 || product.getType() == 10017) {
                SchnopsnSettingsData.getInstance().premiumPurchased();
                product.setHidden(true);
            }
            try {
                JSONObject b = new JSONObject();
                b.put("product", product.getProductID());
                b.put("offerName", currentOffer.getName());
                b.put("templateId", currentOffer.getTemplateId());
                b.put("placement", activePlacement);
                if (activeImpressionId != null) {
                    b.put("impressionId", activeImpressionId);
                }
                SchnopsnLog.logScreen("CUSTOM_OFFER_BOUGHT", b);
            } catch (Exception e) {
                // analytics is best-effort
            }
            // Captured before dismiss clears it, so bought() still reaches the original caller.
            ClientOfferOutcome o = activeOutcome;
            dismiss();
            if (o != null) {
                o.bought(product);
            }
        }
    }

    /**
     * Stored until the next onOfferFetched, which applies them to that offer and then clears them.
     * Passing null and 0 removes any override.
     */
    public void setNextOfferOverrides(String productId, int limitSeconds) {
        pendingProductId = productId;
        pendingLimitSeconds = limitSeconds;
    }

    public void addListener(Listener l) {
        // A listener already registered is ignored. Each new registration re-registers the shared
        // message receiver.
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
            ensureWiredToMessageReceiver();
            // An offer that no listener displayed during dispatch is handed to the newly added
            // listener on the render thread.
            if (awaitingDisplay && currentOffer != null) {
                Listener target = l;
                // hand an undisplayed offer to the late listener
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the runnable, because the offer may have been
                        // displayed or dismissed before the runnable runs.
                        if (awaitingDisplay && currentOffer != null) {
                            target.onOfferReceived(currentOffer);
                        }
                    }
                });
            }
        }
    }

    public void setGameDelegate(GameDelegate gameDelegate) {
        // Null is ignored, so a delegate once set can only be replaced.
        if (gameDelegate != null) {
            this.gameDelegate = gameDelegate;
        }
    }

    /** Called by the UI once the offer is on screen; logs the impression once per offer. */
    public void notifyOfferDisplayed() {
        // This flag tells onOfferFetched that a listener displayed the offer synchronously during
        // its dispatch.
        offerDisplayedThisDispatch = true;
        awaitingDisplay = false;
        // Impressions are counted per offer instance, compared by reference. reshowCurrent
        // dispatches the same instance, so it does not log again.
        if (currentOffer != null && currentOffer != lastShownOffer) {
            lastShownOffer = currentOffer;
            // Only client-initiated offers get an impression id. Server offers keep null.
            activeImpressionId = activePlacement != null ? UUID.randomUUID().toString() : null;
            try {
                JSONObject shownDetails = new JSONObject();
                // Reports the override product id when one is set, and otherwise the product id
                // from the offer.
                shownDetails.put("product",
                        activeProductId != null && !activeProductId.isEmpty() ? activeProductId
                        : currentOffer.getProductId());
                shownDetails.put("offerName", currentOffer.getName());
                shownDetails.put("templateId", currentOffer.getTemplateId());
                shownDetails.put("limit", activeLimitSeconds);
                if (pendingShowSrc != null) {
                    shownDetails.put("src", pendingShowSrc);
                }
                if (activePlacement != null) {
                    shownDetails.put("placement", activePlacement);
                    shownDetails.put("impressionId", activeImpressionId);
                }
                SchnopsnLog.logScreen("SPECIAL_OFFER_SHOWN", shownDetails);
            } catch (Exception e) {
                // analytics is best-effort
            }
            try {
                // Client-initiated offers send a SHOW event and tell their outcome. Server offers
                // send a redeem-level event tagged as the creative being shown.
                if (activePlacement != null) {
                    MessageManager.getInstance()
                            .sendCustomOfferEvent("SHOW", currentOffer.getName(), platformProductId(false),
                            currentOffer.getOfferType(), activePlacement, currentOffer.getTemplateId(), -1,
                            currentOffer.getGroup(), activeImpressionId);
                    if (activeOutcome != null) {
                        activeOutcome.shown();
                    }
                } else {
                    MessageManager.getInstance()
                            .sendRedeemLevel(Long.valueOf(0L), "specialoffercreative", currentOffer.getName());
                }
            } catch (Exception e) {
                // best-effort
            }
            // Cleared only after a first display, so a source tag set for a deferred offer reaches
            // exactly one impression.
            pendingShowSrc = null;
        }
    }

    public void notifyOfferBuyClicked() {
        notifyOfferBuyClicked(false);
    }

    public void notifyOfferBuyClicked(boolean secondary) {
        notifyOfferBuyClicked(secondary ? 1 : 0);
    }

    /**
     * Does nothing without a current offer. Index 0 is the main button, and any other index refers
     * to an offer action.
     */
    public void notifyOfferBuyClicked(int actionIndex) {
        if (currentOffer == null) {
            return;
        }
        try {
            JSONObject d = new JSONObject();
            XMPPCustomOffer.Action action = currentOffer.getAction(actionIndex);
            // For index 0 this is the override or the offer's product id. For other indexes it is
            // that action's product id, or "" when the action does not exist.
            d.put("product",
                    actionIndex == 0
                    ? activeProductId != null && !activeProductId.isEmpty() ? activeProductId
                    : currentOffer.getProductId() : action == null ? "" : action.productId);
            d.put("offerName", currentOffer.getName());
            d.put("templateId", currentOffer.getTemplateId());
            d.put("limit", activeLimitSeconds);
            d.put("actionIndex", actionIndex);
            // The secondary flag is added only for index 1. Higher indexes are identified by
            // actionIndex alone.
            if (actionIndex == 1) {
                d.put("secondary", true);
            }
            if (activePlacement != null) {
                d.put("placement", activePlacement);
            }
            if (activeImpressionId != null) {
                d.put("impressionId", activeImpressionId);
            }
            SchnopsnLog.logScreen("SPECIAL_OFFER_BUY_CLICK", d);
        } catch (Exception e) {
            // analytics is best-effort
        }
        try {
            // Client-initiated offers send a CLICK with the platform product for that index.
            // Server offers send a redeem-level click event.
            if (activePlacement != null) {
                MessageManager.getInstance()
                        .sendCustomOfferEvent("CLICK", currentOffer.getName(), platformProductId(actionIndex),
                        currentOffer.getOfferType(), activePlacement, currentOffer.getTemplateId(), actionIndex,
                        currentOffer.getGroup(), activeImpressionId);
            } else {
                MessageManager.getInstance()
                        .sendRedeemLevel(Long.valueOf(0L), "specialofferclick", currentOffer.getName());
            }
        } catch (Exception e) {
            // best-effort
        }
        // pause the countdown during the purchase flow
        if (offerExpiresAtMs != 0L) {
            // A second click before the flow finishes first adds the time already paused (at most
            // 30 s) to the expiry. For example, expiry at T+60 s, pause at T and second click at
            // T+10 s moves the expiry to T+70 s and restarts the pause.
            if (purchasePausedAtMs != 0L) {
                offerExpiresAtMs += Math.min(System.currentTimeMillis() - purchasePausedAtMs, MAX_PURCHASE_PAUSE_MS);
            }
            // Pausing happens only once the countdown has started. A zero expiry means there is
            // nothing to pause.
            purchasePausedAtMs = System.currentTimeMillis();
        }
    }

    /** Ends the purchase pause and pushes the expiry back by the (bounded) paused time. */
    public void notifyPurchaseFlowFinished() {
        // Without an active pause this returns early, so repeated calls do not move the expiry
        // again.
        if (purchasePausedAtMs == 0L) {
            return;
        }
        // The paused time is capped. For example, a 45-second purchase flow moves the expiry back
        // by only 30 seconds.
        long pausedMs = Math.min(System.currentTimeMillis() - purchasePausedAtMs, MAX_PURCHASE_PAUSE_MS);
        // A non-positive value, such as after the clock moved backwards, leaves the expiry
        // unchanged.
        if (offerExpiresAtMs != 0L && pausedMs > 0L) {
            offerExpiresAtMs += pausedMs;
        }
        purchasePausedAtMs = 0L;
    }

    /** Offer name and template id if the product belongs to the current offer, else null. */
    public String[] offerTagForProduct(String productId) {
        // Only the main product, which is the override or the offer's id, is matched; secondary
        // action products return null. A match returns the name and template id as strings, and
        // any exception also gives null.
        try {
            XMPPCustomOffer o = currentOffer;
            if (o == null || productId == null) {
                return null;
            }
            String offerProduct = activeProductId != null && !activeProductId.isEmpty() ? activeProductId
                    : o.getProductId();
            if (!productId.equals(offerProduct)) {
                return null;
            }
            return new String[]{o.getName(), String.valueOf(o.getTemplateId())};
        } catch (Exception e) {
            return null;
        }
    }

    public void prefetchOfferArtwork(XMPPCustomOffer offer) {
        // Public entry to the same warming that onOfferFetched uses for offers no listener has
        // shown yet.
        prefetchLayers(offer);
    }

    /** Loads the offer's layer and button images into the retained texture cache. */
    private void prefetchLayers(XMPPCustomOffer offer) {
        // Nothing is warmed without an offer or a delegate. Layer URLs come first and button image
        // URLs after them.
        if (offer != null && gameDelegate != null) {
            List<String> urls = new ArrayList<>(offer.getLayerUrls());
            urls.addAll(offer.getButtonImageUrls());
            for (String url : urls) {
                // Empty URLs and those already in the retained cache are skipped, so repeated
                // warming of the same offer does not load twice.
                if (url != null && !url.isEmpty() && !URLImage.hasRetainedTexture(url)) {
                    // A throwaway image actor whose only job is to fill the cache. It disposes
                    // itself once loaded.
                    URLImage warmer = new URLImage() {
                        @Override
                        public void onLoaded() {
                            dispose();
                        }
                    };
                    warmer.setGameDelegate(gameDelegate);
                    String warmUrl = url;
                    // Loading is posted with Gdx.app.postRunnable, so it runs on the libGDX render
                    // thread.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            warmer.loadRetained(warmUrl);
                        }
                    });
                }
            }
            // The count covers every gathered URL, including ones skipped as empty or already
            // cached.
            SchnopsnLog.v("CustomOfferController.prefetchLayers warmed " + urls.size() + " layer/face url(s) for "
                    + offer.getName());
        }
    }

    public void removeListener(Listener l) {
        // Only the listener is removed. The message receiver stays registered even when no
        // listener is left.
        listeners.remove(l);
    }

    /**
     * Called from addListener, so offers from actions 360 and 870 are received only after the
     * first listener is added.
     */
    private void ensureWiredToMessageReceiver() {
        // The receiver is built once and kept, so every registration passes MessageReceiver the
        // same object.
        if (messageReceiver == null) {
            messageReceiver = new IMessageActionReceiver() {
                @Override
                public void actionReceived(int action) {
                    // Server pushes are handled only when custom offer v2 is supported, and are
                    // dropped silently otherwise.
                    if (action == 360) {
                        if (SchnopsnSettingsData.getInstance().supportsCustomOfferV2()) {
                            handleServerOffer(MessageReceiver.getInstance().getLastOffer());
                        }
                        return;
                    }
                    if (action != 870) {
                        return;
                    }
                    // Any action other than 360 and 870 returned above, so this handles the
                    // fetched custom offer.
                    onOfferFetched(MessageReceiver.getInstance().getLastCustomOffer());
                }

                @Override
                public int[] getReactions() {
                    return new int[]{870, 360};
                }

                @Override
                public String getReceiverName() {
                    return "CustomOfferController";
                }
            };
        }
        MessageReceiver.getInstance().addActionReceiver(messageReceiver);
    }

    public void onOfferFetched(XMPPCustomOffer offer) {
        if (offer == null) {
            return;
        }
        // Duplicates are detected by reference. A repeated notification for the same parsed object
        // is ignored, while a newly parsed object with equal content is processed.
        if (offer == lastHandledOffer) {
            return;
        }
        lastHandledOffer = offer;
        // During a client fetch, an offer from another group is rejected. The pending context is
        // cleared, the caller hears "group_mismatch", and the current offer is left as it was.
        if (pendingPlacement != null && pendingGroup != null && !pendingGroup.equals(offer.getGroup())) {
            SchnopsnLog.v("CustomOffer: group mismatch for placement " + pendingPlacement + " (asked '" + pendingGroup
                    + "', got '" + offer.getGroup() + "' type '" + offer.getOfferType() + "'), falling back");
            MessageManager.ICustomOfferUnavailable cb = pendingUnavailable;
            pendingPlacement = null;
            pendingGroup = null;
            pendingOutcome = null;
            pendingUnavailable = null;
            JSONObject u = new JSONObject();
            try {
                u.put("reason", "group_mismatch:" + offer.getGroup());
            } catch (Exception e) {
                // analytics is best-effort
            }
            SchnopsnLog.logScreen("PREMIUM_UPSELL_CARD_UNAVAILABLE", u);
            if (cb != null) {
                cb.unavailable("group_mismatch");
            }
            return;
        }
        // From here the offer is accepted, with or without a pending client context.
        pendingGroup = null;
        currentOffer = offer;
        // An empty or null override product id means the offer's own product id is used.
        activeProductId = pendingProductId != null && !pendingProductId.isEmpty() ? pendingProductId : null;
        // For example, an override of 300 gives a 300-second timed override. With no override, an
        // offer with time remaining and a limit of 0 gets 120 seconds, and an offer with no time
        // remaining gets 0 (no countdown).
        if (pendingLimitSeconds > 0) {
            activeLimitSeconds = pendingLimitSeconds;
            activeTimedOverride = true;
        } else if (offer.hasTimeRemaining()) {
            activeLimitSeconds = offer.getTimeLimitSeconds() > 0 ? offer.getTimeLimitSeconds() : DEFAULT_LIMIT_SECONDS;
            activeTimedOverride = false;
        } else {
            activeLimitSeconds = 0;
            activeTimedOverride = false;
        }
        // The countdown and any purchase pause start fresh. Counting begins only when
        // startCountdown is called.
        offerExpiresAtMs = 0L;
        purchasePausedAtMs = 0L;
        // Pending context becomes active context. Server offers arrive with null here and so count
        // as not client-initiated.
        activePlacement = pendingPlacement;
        activeOutcome = pendingOutcome;
        // The impression id is created later, on the first display in notifyOfferDisplayed.
        activeImpressionId = null;
        pendingPlacement = null;
        pendingOutcome = null;
        pendingUnavailable = null;
        pendingProductId = null;
        pendingLimitSeconds = 0;
        offerDisplayedThisDispatch = false;
        // Listeners call notifyOfferDisplayed from inside onOfferReceived. That call sets the flag
        // checked just below.
        for (Listener l : new ArrayList<>(listeners)) {
            l.onOfferReceived(offer);
        }
        // If no listener displayed the offer, its artwork is warmed and it is marked as waiting,
        // so addListener can hand it to a listener registered later.
        if (!offerDisplayedThisDispatch) {
            prefetchLayers(offer);
            awaitingDisplay = true;
        } else {
            awaitingDisplay = false;
        }
    }

    public XMPPCustomOffer getCurrentOffer() {
        return currentOffer;
    }

    public int getRemainingSeconds() {
        // Without an offer or a positive limit there is no countdown, and the result is 0.
        if (currentOffer != null && activeLimitSeconds > 0) {
            // Before startCountdown the full limit is reported, so a card can show, for example,
            // 120 before counting begins.
            if (offerExpiresAtMs == 0L) {
                return activeLimitSeconds;
            }
            long now = System.currentTimeMillis();
            if (purchasePausedAtMs != 0L) {
                // During a purchase flow, time is frozen at the pause start, up to 30 seconds
                // after it. Past that cap the clock runs again.
                now -= Math.min(now - purchasePausedAtMs, MAX_PURCHASE_PAUSE_MS);
            }
            long remainingMs = offerExpiresAtMs - now;
            if (remainingMs <= 0L) {
                return 0;
            }
            // Rounds up to whole seconds. For example, 1500 ms gives 2, and 1 ms gives 1, so 0
            // appears only once the offer has expired.
            return (int) ((remainingMs + 999L) / 1000L);
        }
        return 0;
    }

    public void startCountdown() {
        // Only the first call after an offer arrives starts the countdown. The multiplication uses
        // 1000L, so it is done in long arithmetic.
        if (activeLimitSeconds > 0 && offerExpiresAtMs == 0L) {
            offerExpiresAtMs = System.currentTimeMillis() + activeLimitSeconds * 1000L;
            for (Listener l : new ArrayList<>(listeners)) {
                l.onOfferCountdownStarted();
            }
        }
    }

    public boolean hasActiveOffer() {
        // True only while a started countdown is running. Offers with no countdown, or whose
        // countdown was never started, never count as active.
        return currentOffer != null && (activeTimedOverride || currentOffer.hasTimeRemaining())
                && offerExpiresAtMs != 0L && getRemainingSeconds() > 0;
    }

    public void reshowCurrent() {
        // Re-dispatches only offers that are still active. Expired offers and offers without a
        // countdown are not shown again.
        if (!hasActiveOffer()) {
            return;
        }
        XMPPCustomOffer offer = currentOffer;
        for (Listener l : new ArrayList<>(listeners)) {
            l.onOfferReceived(offer);
        }
    }

    public static boolean isInviteOffer(XMPPCustomOffer offer) {
        // The offer type is compared case-insensitively, and a null offer is never an invite.
        return offer != null && "invite".equalsIgnoreCase(offer.getOfferType());
    }

    public static boolean isTeamFounderOffer(XMPPCustomOffer offer) {
        return offer != null && "teamfounder".equalsIgnoreCase(offer.getOfferType());
    }

    public static boolean isActionOffer(XMPPCustomOffer offer) {
        return isInviteOffer(offer) || isTeamFounderOffer(offer);
    }

    public void setActionHandler(Runnable handler) {
        // Replaces any earlier handler. Passing null clears it.
        actionHandler = handler;
    }

    /** Runs the one-shot action handler after logging the tap and dismissing the offer. */
    public void runActionHandler(int actionIndex) {
        // Cleared before it runs, so it runs at most once even if the handler registers a new one.
        Runnable r = actionHandler;
        actionHandler = null;
        notifyInviteActionTapped(actionIndex);
        if (r != null) {
            r.run();
        }
    }

    /** Logs an action-offer tap, dismisses the offer and returns the placement it had. */
    public String notifyInviteActionTapped(int actionIndex) {
        // Without an offer nothing is logged and null is returned.
        if (currentOffer == null) {
            return null;
        }
        // Read before dismiss, which clears activePlacement.
        String placement = activePlacement;
        try {
            JSONObject d = new JSONObject();
            d.put("offer", currentOffer.getName());
            d.put("templateId", currentOffer.getTemplateId());
            d.put("actionIndex", actionIndex);
            if (activePlacement != null) {
                d.put("placement", activePlacement);
            }
            if (activeImpressionId != null) {
                d.put("impressionId", activeImpressionId);
            }
            SchnopsnLog.logScreen(isInviteOffer(currentOffer) ? "CUSTOM_OFFER_INVITE_CLICK"
                    : "CUSTOM_OFFER_ACTION_CLICK", d);
            // Action taps send no product. Server offers are reported under the placement
            // "invite".
            MessageManager.getInstance()
                    .sendCustomOfferEvent("CLICK", currentOffer.getName(), "", currentOffer.getOfferType(),
                    activePlacement != null ? activePlacement : "invite", currentOffer.getTemplateId(), actionIndex,
                    currentOffer.getGroup(), activeImpressionId);
        } catch (Exception e) {
            // best-effort
        }
        // Dismissing after logging means the event still carries the offer's name, group and
        // impression id.
        dismiss();
        return placement;
    }

    public void dismiss() {
        // Clears all active offer state and any pause, but not the pending client fetch or
        // lastShownOffer. Listeners are told even when no offer was current.
        currentOffer = null;
        offerExpiresAtMs = 0L;
        activeLimitSeconds = 0;
        activeProductId = null;
        activeTimedOverride = false;
        activePlacement = null;
        activeOutcome = null;
        activeImpressionId = null;
        awaitingDisplay = false;
        purchasePausedAtMs = 0L;
        for (Listener l : new ArrayList<>(listeners)) {
            l.onOfferDismissed();
        }
    }

    public void fetchByName(String name, String lang, String currency, String priceText, String originalPriceText) {
        // Passing null and 0 clears any leftover overrides before this fetch.
        fetchByName(name, lang, currency, priceText, originalPriceText, null, null, null, 0);
    }

    /** Original price relative to the offer price as "NNN%", or null when it is no gain. */
    public static String moreValuePercentText(float offerPrice, float originalPrice) {
        // For example, an offer at 4.99 and an original at 9.99 gives 9.99 / 4.99 × 100 = 200.2,
        // which rounds to "200%". A non-positive offer price, or an original no higher than the
        // offer, gives null.
        if (!(offerPrice <= 0.0F) && !(originalPrice <= offerPrice)) {
            int pct = Math.round(originalPrice / offerPrice * 100.0F);
            // Rounding can leave a tiny gain at 100 or below. For example, 1.00 against 1.004
            // gives 100, which is reported as no gain.
            if (pct <= 100) {
                return null;
            }
            return pct + "%";
        }
        return null;
    }

    public void fetchByName(String name, String lang, String currency, String priceText, String originalPriceText,
            String creditsAmountText, String percentText, String productId, int limitSeconds) {
        // The overrides are stored before the request, so the offer that comes back picks them up
        // in onOfferFetched.
        setNextOfferOverrides(productId, limitSeconds);
        MessageManager.getInstance()
                .fetchCustomOfferByName(name, lang, currency, priceText, originalPriceText, creditsAmountText,
                percentText);
    }

    public void fetchByType(String type, String lang, String currency, String priceText, String originalPriceText,
            String creditsAmountText, String percentText, String productId, int limitSeconds) {
        // Same as fetchByName, but the server selects the offer by type or category instead of by
        // name.
        setNextOfferOverrides(productId, limitSeconds);
        MessageManager.getInstance()
                .fetchCustomOfferByType(type, lang, currency, priceText, originalPriceText, creditsAmountText,
                percentText);
    }

    /**
     * Turns a server offer push into a custom offer fetch. While a daily popup holds
     * offers, the push is deferred unless it was exempted.
     *
     * @param offer the parsed server offer, or null
     */
    public void handleServerOffer(XMPPOffer offer) {
        // A new push gets a fresh budget of catalogue refreshes.
        catalogueRefreshesForOffer = 0;
        // The exemption is used up by this push, whether or not a hold is active.
        boolean exempt = nextOfferExemptFromDailyHold;
        nextOfferExemptFromDailyHold = false;
        // A null offer is never parked. It goes on to fetchServerOffer, which logs and skips it.
        if (dailyPopupHold && !exempt && offer != null) {
            deferOffer(offer, "SPECIAL_OFFER_DEFERRED_DAILY");
            return;
        }
        fetchServerOffer(offer, false);
    }

    /**
     * Set by notifyDailyPopupShown and kept until clearDailyPopupHold. While set, pushes are
     * parked and the retry timer waits.
     */
    private boolean dailyPopupHold = false;
    private boolean nextOfferExemptFromDailyHold = false;

    public void notifyDailyPopupShown(String which) {
        // Logged only on the change from not held to held.
        if (!dailyPopupHold) {
            SchnopsnLog.v("CustomOfferController: daily popup shown (" + which + "), offers held");
        }
        dailyPopupHold = true;
    }

    public void exemptNextOfferFromDailyHold() {
        nextOfferExemptFromDailyHold = true;
    }

    public void clearDailyPopupHold() {
        dailyPopupHold = false;
    }

    public void prefetchServerOffer(XMPPOffer offer) {
        // A silent prefetch skips the ad-distance check and the catalogue refresh, and sets no
        // overrides.
        fetchServerOffer(offer, true);
    }

    private void fetchServerOffer(XMPPOffer offer, boolean silent) {
        if (offer == null) {
            SchnopsnLog.v("CustomOfferController.handleServerOffer: no offer payload, skipping");
            return;
        }
        // While an ad may be shown soon, the offer is parked for a timer retry instead of being
        // shown.
        if (!silent && !InterstitialManager.getInstance().isAdFarAway()) {
            SchnopsnLog.logScreen("SPECIAL_OFFER_NOSHOW_AD");
            deferOffer(offer, "SPECIAL_OFFER_DEFERRED_AD");
            return;
        }
        // Without a delegate the offer is dropped, not parked.
        if (gameDelegate == null) {
            SchnopsnLog.v("CustomOfferController.handleServerOffer: no gameDelegate yet, skipping");
            return;
        }
        List<IAPProduct> products = gameDelegate.getGameListener().getIAPProducts();
        IAPProduct product = IAPProduct.findProduct(products, offer.getOfferProduct());
        if (product == null) {
            // A visible fetch whose product is missing refreshes the catalogue and parks the
            // offer, at most twice per push. After that, and for silent fetches, the miss is
            // logged and the offer dropped.
            if (!silent && catalogueRefreshesForOffer < MAX_CATALOGUE_REFRESHES_PER_OFFER) {
                catalogueRefreshesForOffer++;
                try {
                    gameDelegate.getGameListener().refreshIAPProducts();
                } catch (Exception ex) {
                    SchnopsnLog.v("refreshIAPProducts failed: " + ex.getMessage());
                }
                deferOffer(offer, "SPECIAL_OFFER_DEFERRED_CATALOGUE");
                return;
            }
            JSONObject nf = new JSONObject();
            try {
                nf.put("product", offer.getOfferProduct());
                nf.put("catalogueSize", products != null ? products.size() : -1);
                nf.put("refreshes", catalogueRefreshesForOffer);
            } catch (Exception e) {
                // analytics is best-effort
            }
            SchnopsnLog.logScreen("SPECIAL_OFFER_PRODUCT_NOT_FOUND", nf);
            return;
        }
        String currencySymbol = product.currencySymbol();
        float newPriceNum = product.getPriceNum();
        String priceText = currencySymbol + " " + formatDecimal(newPriceNum);
        // The old price comes from the push. If the old product is in the catalogue, the price is
        // instead its multiple: for example, a multiple of 3 and a price of 1.99 gives 5.97.
        double oldPriceNum = offer.getOldPrice() == null ? 0.0 : offer.getOldPrice().doubleValue();
        IAPProduct oldProduct = IAPProduct.findProduct(products, offer.getOldProduct());
        if (oldProduct != null) {
            oldPriceNum = offer.getOldProductMulti() * oldProduct.getPriceNum();
        }
        // With no old price, or an old price of 0, the card gets no crossed-out price.
        String originalPriceText = oldPriceNum > 0.0 ? currencySymbol + " " + formatDecimal(oldPriceNum) : null;
        // Credits use German grouping, so 1234567 becomes "1.234.567".
        String creditsText = offer.getCredits() == null ? null
                : NumberFormat.getNumberInstance(Locale.GERMAN).format(offer.getCredits());
        String percentText = moreValuePercentText(newPriceNum, (float) oldPriceNum);
        String lang = TranslationManager.getLanguage();
        // A missing type counts as 1, which resolves to the "special" category.
        long type = offer.getType() == null ? 1L : offer.getType().longValue();
        String category = resolveCategory(type);
        // The push's expiry time becomes the countdown override. A value of 0 lets the offer's own
        // limit apply.
        int limitSeconds = offer.getExpireTime() == null ? 0 : offer.getExpireTime().intValue();
        JSONObject fetchDetails = new JSONObject();
        try {
            fetchDetails.put("category", category);
            fetchDetails.put("type", type);
            fetchDetails.put("product", offer.getOfferProduct());
            fetchDetails.put("credits", creditsText);
            fetchDetails.put("limit", limitSeconds);
        } catch (Exception e) {
            // analytics is best-effort
        }
        // A prefetch only logs and requests the offer by category. It sends no redeem event and
        // sets no overrides.
        if (silent) {
            SchnopsnLog.logScreen("SPECIAL_OFFER_V2_PREFETCH", fetchDetails);
            MessageManager.getInstance()
                    .fetchCustomOfferByType(category, lang, SERVER_OFFER_CURRENCY, priceText, originalPriceText,
                    creditsText, percentText, true);
            return;
        }
        SchnopsnLog.logScreen("SPECIAL_OFFER_V2_FETCH", fetchDetails);
        // Visible fetches go through fetchByType so that the pushed product and expiry are applied
        // as overrides.
        MessageManager.getInstance().sendRedeemLevel(Long.valueOf(0L), "specialoffer");
        fetchByType(category, lang, SERVER_OFFER_CURRENCY, priceText, originalPriceText, creditsText, percentText,
                offer.getOfferProduct(), limitSeconds);
    }

    /** Parks the offer and starts the retry timer if it is not running. */
    private void deferOffer(XMPPOffer offer, String logEvent) {
        // Only one offer is parked at a time. A newer deferral replaces the older one and resets
        // the age.
        deferredOffer = offer;
        deferredAtMs = System.currentTimeMillis();
        try {
            JSONObject d = new JSONObject();
            d.put("product", offer.getOfferProduct());
            SchnopsnLog.logScreen(logEvent, d);
        } catch (Exception e) {
            // analytics is best-effort
        }
        // A timer is created only when none is scheduled. It first runs after 20 seconds and then
        // every 20 seconds.
        if (deferredRetryTask == null || !deferredRetryTask.isScheduled()) {
            deferredRetryTask = new Timer.Task() {
                @Override
                public void run() {
                    maybeShowDeferredOffer();
                }
            };
            Timer.schedule(deferredRetryTask, DEFERRED_RETRY_SECONDS, DEFERRED_RETRY_SECONDS);
        }
    }

    private void maybeShowDeferredOffer() {
        XMPPOffer parked = deferredOffer;
        // Nothing is parked any more, so the timer stops itself.
        if (parked == null) {
            cancelDeferredRetry();
            return;
        }
        long waitedMs = System.currentTimeMillis() - deferredAtMs;
        // Age is checked before any blocking condition, so an offer held back for more than 15
        // minutes is dropped even while still blocked.
        if (waitedMs > DEFERRED_TTL_MS) {
            try {
                JSONObject d = new JSONObject();
                d.put("product", parked.getOfferProduct());
                d.put("waitSec", waitedMs / 1000L);
                SchnopsnLog.logScreen("SPECIAL_OFFER_DEFERRED_DROP", d);
            } catch (Exception e) {
                // analytics is best-effort
            }
            deferredOffer = null;
            cancelDeferredRetry();
            return;
        }
        // Each of these conditions leaves the offer parked until the next tick: an offer already
        // held, a daily popup hold, a running game, or an ad expected soon.
        if (currentOffer != null) {
            return;
        }
        if (dailyPopupHold) {
            return;
        }
        if (MessageManager.getInstance().isGameGoingOn()) {
            return;
        }
        if (!InterstitialManager.getInstance().isAdFarAway()) {
            return;
        }
        // The offer is shown only on the home or online screen. Elsewhere it stays parked.
        if (gameDelegate != null && isOnIdleMenuScreen()) {
            // The offer is unparked before fetching because fetchServerOffer may park it again,
            // for example when the catalogue lacks the product.
            deferredOffer = null;
            cancelDeferredRetry();
            try {
                JSONObject d = new JSONObject();
                d.put("product", parked.getOfferProduct());
                d.put("waitSec", waitedMs / 1000L);
                SchnopsnLog.logScreen("SPECIAL_OFFER_DEFERRED_SHOW", d);
            } catch (Exception e) {
                // analytics is best-effort
            }
            // Tags the next impression as coming from a deferred offer.
            pendingShowSrc = "deferred_ad";
            fetchServerOffer(parked, false);
        }
    }

    private void cancelDeferredRetry() {
        // Cancels the libGDX task and forgets it, so the next deferOffer schedules a new one.
        if (deferredRetryTask != null) {
            deferredRetryTask.cancel();
            deferredRetryTask = null;
        }
    }

    private boolean isOnIdleMenuScreen() {
        try {
            // Any failure while reading the screen counts as not idle, so the deferred offer keeps
            // waiting.
            Screen s = gameDelegate.getScreen();
            if (s == null) {
                return false;
            }
            return s instanceof HomeScreen || s instanceof OnlineScreen;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static String formatDecimal(double num) {
        // Always two decimals with the default locale's symbols. For example, 4.5 becomes "4.50",
        // or "4,50" in locales with a decimal comma.
        return new DecimalFormat("####0.00").format(num);
    }

    /**
     * Resolves the offer's product: exact product id, then product type by server
     * name, then a case-insensitive substring match of the product id.
     */
    public IAPProduct resolveProduct(XMPPCustomOffer offer, List<IAPProduct> products) {
        // Null offer or null catalogue gives null. The override product id, when set, takes the
        // place of the offer's id.
        if (offer != null && products != null) {
            String offerProductId = activeProductId != null && !activeProductId.isEmpty() ? activeProductId
                    : offer.getProductId();
            if (offerProductId != null && !offerProductId.isEmpty()) {
                IAPProduct exact = IAPProduct.findProduct(products, offerProductId);
                if (exact != null) {
                    return exact;
                }
                // For example, "premium30" becomes PREMIUM30, which maps to type 10007, and the
                // first product of that type is used. Unlike findByType, hidden products are not
                // skipped here.
                Integer type = TYPE_BY_NAME.get(offerProductId.toUpperCase(Locale.ROOT));
                if (type != null) {
                    for (IAPProduct p : products) {
                        if (p != null && p.getType() == type.intValue()) {
                            return p;
                        }
                    }
                }
                // Last resort: any product whose id contains the wanted id, ignoring case. The
                // first such product in catalogue order wins.
                String needle = offerProductId.toLowerCase(Locale.ROOT);
                for (IAPProduct p : products) {
                    if (p == null) {
                        continue;
                    }
                    String pid = p.getProductID();
                    if (pid != null && pid.toLowerCase(Locale.ROOT).contains(needle)) {
                        return p;
                    }
                }
                SchnopsnLog.v("CustomOfferController.resolveProduct: no IAP match for productId=" + offerProductId
                        + " in " + products.size() + " products");
                return null;
            }
            // An offer with no product id, or an empty one, resolves to nothing.
            return null;
        }
        return null;
    }

    public boolean purchaseCurrent(GameDelegate gameDelegate, IAPPurchaseFlowListener listener) {
        // Buys the main product, action 0.
        return purchaseCurrent(gameDelegate, listener, false);
    }

    public boolean purchaseCurrent(GameDelegate gameDelegate, IAPPurchaseFlowListener listener, boolean secondary) {
        return purchaseCurrent(gameDelegate, listener, secondary ? 1 : 0);
    }

    public boolean purchaseCurrent(GameDelegate gameDelegate, IAPPurchaseFlowListener listener, int actionIndex) {
        // Uses the passed delegate rather than the stored one, so it must be non-null whenever an
        // offer is current.
        if (currentOffer == null) {
            return false;
        }
        List<IAPProduct> products = gameDelegate.getGameListener().getIAPProducts();
        IAPProduct product = resolveAction(currentOffer, actionIndex, products);
        // Nothing is logged or bought when the action's product cannot be resolved.
        if (product == null) {
            return false;
        }
        // Index 0 logs CUSTOM_OFFER_CLICK and index 1 logs CUSTOM_OFFER_CLICK_SECONDARY. Other
        // indexes get their number appended, for example CUSTOM_OFFER_CLICK_2.
        SchnopsnLog.logScreen(actionIndex == 0 ? "CUSTOM_OFFER_CLICK"
                : actionIndex == 1 ? "CUSTOM_OFFER_CLICK_SECONDARY" : "CUSTOM_OFFER_CLICK_" + actionIndex);
        gameDelegate.getGameListener().purchaseProduct(product, listener);
        return true;
    }

    public IAPProduct resolveSecondaryProduct(XMPPCustomOffer offer, List<IAPProduct> products) {
        // The secondary product is offer action 1.
        return resolveAction(offer, 1, products);
    }

    /** Resolves the product behind the offer's action at the given index (0 = main product). */
    public IAPProduct resolveAction(XMPPCustomOffer offer, int index, List<IAPProduct> products) {
        if (offer != null && products != null) {
            // Index 0 goes through resolveProduct, so only the main product respects the override
            // product id.
            if (index == 0) {
                return resolveProduct(offer, products);
            }
            XMPPCustomOffer.Action a = offer.getAction(index);
            // An action needs both a product and a button rectangle. Otherwise it resolves to
            // nothing, and platformProductId and purchaseCurrent treat it as having no product.
            if (a != null && a.hasProduct() && a.hasRect) {
                String id = a.productId;
                IAPProduct exact = IAPProduct.findProduct(products, id);
                if (exact != null) {
                    return exact;
                }
                // Same order of fallbacks as resolveProduct: exact id, then product type by server
                // name, then a case-insensitive substring match.
                Integer type = TYPE_BY_NAME.get(id.toUpperCase(Locale.ROOT));
                if (type != null) {
                    for (IAPProduct p : products) {
                        if (p != null && p.getType() == type.intValue()) {
                            return p;
                        }
                    }
                }
                String needle = id.toLowerCase(Locale.ROOT);
                for (IAPProduct p : products) {
                    if (p == null) {
                        continue;
                    }
                    String pid = p.getProductID();
                    if (pid != null && pid.toLowerCase(Locale.ROOT).contains(needle)) {
                        return p;
                    }
                }
                SchnopsnLog.v("CustomOfferController.resolveAction[" + index + "]: no IAP match for " + id);
                return null;
            }
            return null;
        }
        return null;
    }
}

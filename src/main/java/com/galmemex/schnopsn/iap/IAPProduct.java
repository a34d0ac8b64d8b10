package com.galmemex.schnopsn.iap;

import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A shop product: a store product (credit pack, premium, Elo reset, challenge ticket) or a free
 * item (invite link, voucher code, rewarded video). The type selects the behaviour in the shop;
 * the product id is the store's id.
 */
public class IAPProduct {

    public static final int TYPE_SMALL_PACKAGE = 10002;
    public static final int TYPE_MEDIUM_PACKAGE = 10003;
    public static final int TYPE_LARGE_PACKAGE = 10004;
    public static final int TYPE_MEGA_PACKAGE = 10005;
    public static final int TYPE_ULTRA_PACKAGE = 10006;
    public static final int TYPE_PREMIUM30 = 10007;
    public static final int TYPE_ELORESET = 10008;
    public static final int TYPE_INVITE = 10009;
    public static final int TYPE_VOUCHER = 10010;
    public static final int TYPE_VIDEO = 10011;
    public static final int TYPE_PREMIUM360 = 10017;
    public static final int TYPE_CHALLENGE_TICKET = 10021;

    private final String productID;
    private final int type;
    private final String title;
    private final String description;
    private final String strPrice;
    private final float priceNum;
    private final String currencySymbol;
    private final boolean free;
    private boolean hidden;

    /** The products listed when the platform has no store (desktop); created once and shared. */
    private static List<IAPProduct> testProducts;

    /**
     * A store product as the platform's billing library reports it. A null title or description
     * falls back to the game's own text for the type.
     */
    public IAPProduct(String productID, int type, String title, String description, String strPrice,
                      float priceNum, String currencySymbol) {
        this(productID, type, title, description, strPrice, priceNum, currencySymbol, false);
    }

    private IAPProduct(String productID, int type, String title, String description, String strPrice,
                       float priceNum, String currencySymbol, boolean free) {
        this.productID = productID;
        this.type = type;
        this.title = title;
        this.description = description;
        this.strPrice = strPrice;
        this.priceNum = priceNum;
        this.currencySymbol = currencySymbol;
        this.free = free;
    }

    public String getProductID() {
        return productID;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title != null ? title : TranslationManager.translate("iapTitle" + type);
    }

    public String getDescription() {
        return description != null ? description : TranslationManager.translate("iapDesc" + type);
    }

    /** Text of the buy button: the formatted price, or for free items their action text. */
    public String getStrPrice() {
        return strPrice;
    }

    public float getPriceNum() {
        return priceNum;
    }

    public String currencySymbol() {
        return currencySymbol;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String toString() {
        return "IAPProduct{" + productID + ", type=" + type + ", " + strPrice + (hidden ? ", hidden" : "") + "}";
    }

    // --- catalogue helpers ---

    /** Credits a product of this type adds to the account; 0 for types that are no credit pack. */
    public static int creditsForType(int type) {
        switch (type) {
            case TYPE_SMALL_PACKAGE:
                return 500;
            case TYPE_MEDIUM_PACKAGE:
                return 1500;
            case TYPE_LARGE_PACKAGE:
                return 4000;
            case TYPE_MEGA_PACKAGE:
                return 10000;
            case TYPE_ULTRA_PACKAGE:
                return 30000;
            default:
                return 0;
        }
    }

    /** Name of the shop artwork for the type, below png/ui/badge/shop_new/. */
    public static String convertTypeToImageName(int type) {
        switch (type) {
            case TYPE_SMALL_PACKAGE:
                return "credits_small";
            case TYPE_MEDIUM_PACKAGE:
                return "credits_medium";
            case TYPE_LARGE_PACKAGE:
                return "credits_large";
            case TYPE_MEGA_PACKAGE:
                return "credits_mega";
            case TYPE_ULTRA_PACKAGE:
                return "credits_ultra";
            case TYPE_PREMIUM30:
                return "premium30";
            case TYPE_PREMIUM360:
                return "premium360";
            case TYPE_ELORESET:
                return "eloreset";
            case TYPE_INVITE:
                return "invite";
            case TYPE_VOUCHER:
                return "voucher";
            case TYPE_VIDEO:
                return "video";
            case TYPE_CHALLENGE_TICKET:
                return "challenge_ticket";
            default:
                return "credits_small";
        }
    }

    /** First product with this store id, or null. */
    public static IAPProduct findProduct(List<IAPProduct> products, String productID) {
        if (products == null || productID == null) {
            return null;
        }
        for (IAPProduct p : products) {
            if (p != null && productID.equals(p.getProductID())) {
                return p;
            }
        }
        return null;
    }

    /** Removes null entries and repeated product ids (the first one stays) from the list itself. */
    public static void trimProducts(List<IAPProduct> products) {
        if (products == null) {
            return;
        }
        Set<String> seen = new HashSet<>();
        for (Iterator<IAPProduct> it = products.iterator(); it.hasNext(); ) {
            IAPProduct p = it.next();
            if (p == null || !seen.add(String.valueOf(p.getProductID()))) {
                it.remove();
            }
        }
    }

    /** Shop order: store products before free items, each by type (credit packs small to large). */
    public static void sortProducts(List<IAPProduct> products) {
        products.sort(Comparator.comparing(IAPProduct::isFree).thenComparingInt(IAPProduct::getType));
    }

    /**
     * The free items of the shop. With allProducts every one is listed; otherwise the invite item
     * only while inviting is enabled and the video item only while a rewarded video is ready.
     */
    public static List<IAPProduct> getFreeProducts(boolean allProducts) {
        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        List<IAPProduct> ret = new ArrayList<>();
        if (allProducts || settings.isUserInviteEnabled()) {
            ret.add(freeProduct("free.invite", TYPE_INVITE, TranslationManager.translate("iapPrice" + TYPE_INVITE)));
        }
        ret.add(freeProduct("free.voucher", TYPE_VOUCHER, TranslationManager.translate("iapPrice" + TYPE_VOUCHER)));
        if (allProducts || (!settings.isHideRewarded() && InterstitialManager.getInstance().isRewardedReady())) {
            int reward = settings.getCurrentReward();
            ret.add(freeProduct("free.video", TYPE_VIDEO,
                    reward > 0 ? "+" + reward : TranslationManager.translate("iapPrice" + TYPE_VIDEO)));
        }
        return ret;
    }

    private static IAPProduct freeProduct(String id, int type, String buttonText) {
        return new IAPProduct(id, type, null, null, buttonText, 0f, "", true);
    }

    /** The catalogue used where no store exists (desktop): the same list object on every call. */
    public static synchronized List<IAPProduct> testPurchases() {
        if (testProducts == null) {
            List<IAPProduct> list = new ArrayList<>();
            list.add(testProduct("com.schnopsn.smallpackage", TYPE_SMALL_PACKAGE, 1.99f));
            list.add(testProduct("com.schnopsn.mediumpackage", TYPE_MEDIUM_PACKAGE, 4.99f));
            list.add(testProduct("com.schnopsn.largepackage", TYPE_LARGE_PACKAGE, 9.99f));
            list.add(testProduct("com.schnopsn.megapackage", TYPE_MEGA_PACKAGE, 19.99f));
            list.add(testProduct("com.schnopsn.ultrapackage", TYPE_ULTRA_PACKAGE, 49.99f));
            list.add(testProduct("com.schnopsn.premium30", TYPE_PREMIUM30, 2.99f));
            list.add(testProduct("com.schnopsn.premium360", TYPE_PREMIUM360, 19.99f));
            list.add(testProduct("com.schnopsn.eloreset", TYPE_ELORESET, 0.99f));
            list.add(testProduct("com.schnopsn.challengeTicket", TYPE_CHALLENGE_TICKET, 0.99f));
            testProducts = list;
        }
        return testProducts;
    }

    private static IAPProduct testProduct(String id, int type, float price) {
        String symbol = "\u20ac";
        return new IAPProduct(id, type, null, null, String.format(Locale.GERMANY, "%.2f %s", price, symbol), price, symbol);
    }
}

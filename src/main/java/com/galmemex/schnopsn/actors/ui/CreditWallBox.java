/*
 * Builds, shows and logs a modal offer panel for when the player has fewer credits than a target
 * amount. show or showDebug first sets the shared state (held and needed credits, the gap, the
 * chosen catalogue pack and any video reward), then build lays the panel out from that state, so
 * build must always run after those fields are set. Taps on the rows reach onBuy, onVideo or
 * onShop, and the close action reaches onCancel. The chosen flag lets only one of these four
 * record an outcome per impression. wallJSON builds the shared analytics payload, keyed by an id
 * that is new for each impression.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.FeatureMeasurement;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Shown when the player lacks credits. Offers a rewarded video (for small gaps),
 * the catalogue pack that covers the gap, and a way into the credits shop.
 * Closing the box counts as a dismiss.
 */
public class CreditWallBox extends SchnopsnActor {

    /**
     * May be null; onBuy only shows and hides the wait box when it is set.
     */
    private final MenuScreenDelegate menuScreenDelegate;

    /**
     * Run by onShop after the box hides itself; null is allowed and then skipped.
     */
    private final Runnable shopOpener;

    /**
     * Holds every panel actor. build clears it on each call, so showing the box again replaces the
     * old rows instead of stacking new ones on top.
     */
    private final SchnopsnActor content;

    /** Credits currently held. */
    private int myCredits;
    /** Credits required; always more than myCredits. */
    private int neededCredits;
    /** neededCredits - myCredits, for the catalogue pick. */
    private int gap;
    /** Cheapest catalogue pack that still covers the gap, or null. */
    private IAPProduct pack;
    /** Credits promised by the video row, or 0 when the row is not shown. */
    private int videoReward;
    /**
     * Set by the first of buy, video, shop or dismiss and reset by show and showDebug. It makes
     * every later tap in the same impression a no-op, so each impression logs at most one outcome
     * event.
     */
    private boolean chosen;

    /** Analytics correlation for one concrete wall impression. */
    private String wallImpressionId;
    /**
     * True only for impressions opened through showDebug; it is copied into every analytics
     * payload as "debug".
     */
    private boolean debugImpression;

    /**
     * Modes for showDebug: AUTO decides the video row from the ad state, FORCE_VIDEO always shows
     * it, NO_VIDEO falls through to a zero reward, and NO_CATALOGUE drops the pack.
     */
    public static final int DEBUG_AUTO = 0;
    public static final int DEBUG_FORCE_VIDEO = 1;
    public static final int DEBUG_NO_VIDEO = 2;
    public static final int DEBUG_NO_CATALOGUE = 3;

    // Layout sizes of the panel and its rows.
    private static final float PANEL_W = 1480f;
    /**
     * The rows are narrower than PANEL_W, which leaves 100 units of margin on each side inside the
     * panel.
     */
    private static final float ROW_W = 1280f;
    private static final float ROW_H = 150f;
    private static final float ROW_GAP = 30f;
    private static final float TITLE_H = 76f;
    private static final float TITLE_SCALE = 0.85f;
    private static final float SUB_GAP = 14f;
    private static final float SUB_H = 40f;
    private static final float SUB_SCALE = 0.8f;
    private static final float ROWS_GAP = 44f;
    private static final float SHOP_GAP = 30f;
    private static final float SHOP_H = 96f;
    private static final float SHOP_MIN_W = 460f;
    private static final float PRICE_H = 78f;
    private static final float PRICE_MIN_W = 220f;
    private static final float PAD_TOP = 84f;
    private static final float PAD_BOTTOM = 84f;
    private static final float ROW_PAD = 34f;
    private static final float ROW_ICON = 100f;
    private static final float ROW_TITLE_SCALE = 1.0f;
    private static final float ROW_SUB_SCALE = 0.85f;

    /**
     * The box covers the whole extended world and starts hidden. Nothing is laid out until show or
     * showDebug fills the state that build reads.
     */
    public CreditWallBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate, Runnable shopOpener) {
        super(gameDelegate);
        this.menuScreenDelegate = menuScreenDelegate;
        this.shopOpener = shopOpener;

        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        addBlackBackground();
        addCancel();

        content = new SchnopsnActor(gameDelegate);
        content.setSize(getWidth(), getHeight());
        // With childrenOnly, the full-screen container does not take touches itself, but the rows
        // and buttons added to it still do.
        content.setTouchable(Touchable.childrenOnly);
        addActor(content);
        enableFontCacheDraw();

        setVisible(false);
    }

    /**
     * Opens the wall. {@code money} = credits currently held,
     * {@code target} = credits required.
     */
    public void show(int money, int target) {
        // A fresh id for every opening, so the shown, tap, done and dismiss events of one wall can
        // be joined together.
        wallImpressionId = java.util.UUID.randomUUID().toString();
        debugImpression = false;
        myCredits = Math.max(0, money);
        // When the target is not above the held credits, the need becomes held plus one, so the
        // gap is always at least 1. Example: money -5 and target 0 give myCredits 0, neededCredits
        // 1 and gap 1.
        neededCredits = target > myCredits ? target : myCredits + 1;
        gap = neededCredits - myCredits;
        chosen = false;

        // The pack is picked from whatever catalogue is loaded right now. A refresh started
        // further down cannot change this impression's pack.
        List<IAPProduct> pool = gameDelegate.getGameListener().getIAPProducts();
        pack = pickPack(pool, gap);
        videoReward = 0;
        InterstitialManager im = InterstitialManager.getInstance();
        // Offer the video only for small gaps, below the credit cap, and unless
        // rewarded ads are switched off.
        if (gap <= SchnopsnSettingsData.getInstance().getWallVideoMaxGap()
                && myCredits < CreditWallBox.MAX_VIDEO_CREDITS
                && !SchnopsnSettingsData.getInstance().isHideRewarded()) {
            if (im.isRewardedReady()) {
                // The video promises one credit more than the gap. Example: 30 held and 40 needed
                // give a gap of 10 and a reward of 11, if 10 is within the configured maximum gap.
                videoReward = gap + 1;
            } else {
                // No ad ready: request one and leave the video row out.
                im.requestRewardedLoad();
            }
        }

        // No matching pack: ask for the catalogue again.
        if (pack == null) {
            // When this throws, the exception is swallowed. pack stays null, so build shows the
            // shop row instead of a pack row.
            try {
                gameDelegate.getGameListener().refreshIAPProducts();
            } catch (Exception e) {
                // Must not prevent the wall itself.
            }
        }

        build();
        fadeIn();
        toFront();

        // The log and the measurement each get their own payload from a separate wallJSON call.
        SchnopsnLog.logScreen("WALL_SHOWN", wallJSON());
        FeatureMeasurement.wall(wallJSON(), "shown");
    }

    /**
     * Works like show but skips the settings and the credit cap. The video comes from the mode:
     * AUTO uses the fixed MAX_VIDEO_GAP and needs a rewarded ad to be ready. It logs only a
     * verbose line and makes no catalogue refresh or ad load request.
     */
    public void showDebug(int myCredits, int neededCredits, int mode) {
        // Returns without changing any state when debug scenes are not allowed.
        if (!SchnopsnDebug.sceneAllowed()) return;
        wallImpressionId = java.util.UUID.randomUUID().toString();
        debugImpression = true;
        this.myCredits = Math.max(0, myCredits);
        this.neededCredits = neededCredits > this.myCredits ? neededCredits : this.myCredits + 1;
        gap = this.neededCredits - this.myCredits;
        chosen = false;
        // NO_CATALOGUE forces pack to null, so build falls back to the shop row.
        pack = mode == DEBUG_NO_CATALOGUE ? null : pickPack(gameDelegate.getGameListener().getIAPProducts(), gap);
        if (mode == DEBUG_FORCE_VIDEO) {
            videoReward = gap + 1;
        } else if (mode == DEBUG_AUTO && gap <= CreditWallBox.MAX_VIDEO_GAP
                && com.galmemex.schnopsn.utility.InterstitialManager.getInstance().isRewardedReady()) {
            videoReward = gap + 1;
        } else {
            videoReward = 0;
        }
        build();
        fadeIn();
        toFront();
        SchnopsnLog.v("DEBUG_SCENE: wall " + wallJSON());
    }

    /** Largest gap that still gets the small-gap title (and the video in debug auto mode). */
    public static final int MAX_VIDEO_GAP = 24;
    /** The video is only offered while the player holds fewer credits than this. */
    public static final int MAX_VIDEO_CREDITS = 1000;

    /**
     * Cheapest catalogue pack that still covers the gap; if even the biggest pack
     * is too small, the biggest one. Hidden/free/zero entries are ignored.
     */
    static IAPProduct pickPack(List<IAPProduct> products, int gap) {
        // With a null list, the method returns null, and the caller then shows the shop row.
        if (products == null) return null;
        IAPProduct best = null;
        IAPProduct largest = null;
        for (IAPProduct p : products) {
            if (p == null) continue;
            if (p.isHidden() || p.isFree()) continue;
            int credits = IAPProduct.creditsForType(p.getType());
            if (credits <= 0) continue;
            // The strict greater-than keeps the first of several packs with the same credit count.
            if (largest == null || credits > IAPProduct.creditsForType(largest.getType()))
                largest = p;
            // A pack qualifies when it covers the gap, and among those the smallest count wins.
            // Example: packs of 50, 100 and 500 with gap 80 pick 100. With gap 600 none qualifies,
            // so the 500 pack is returned as largest.
            if (credits >= gap
                    && (best == null || credits < IAPProduct.creditsForType(best.getType())))
                best = p;
        }
        return best != null ? best : largest;
    }

    /**
     * Lays the panel out from the current state, top to bottom: title, credit line, optional video
     * row, then either the pack row with a shop button or the shop row alone.
     */
    private void build() {
        content.clearChildren();
        final boolean hasVideo = videoReward > 0;
        // The height is summed from the parts that will be present. With a video and a pack it is
        // 84+76+14+40+44+150+30+150+30+96+84 = 798. With neither it is 84+76+14+40+44+150+84 =
        // 492.
        final float panelH = PAD_TOP
            + TITLE_H + SUB_GAP + SUB_H + ROWS_GAP
            + (hasVideo ? ROW_H + ROW_GAP : 0f)
            + ROW_H
            + (pack != null ? SHOP_GAP + SHOP_H : 0f)
            + PAD_BOTTOM;

        final Image panel = getAssetManager().getBoxRound(PANEL_W, panelH, Globals.BOX_ROUND);
            panel.setPosition(getWidthH(), getHeightH(), Align.center);
        content.addActor(panel);

        // Sets the top of the content area, PAD_TOP below the top edge of the panel, which is
        // centred on the screen.
        float top = panel.getY() + panelH - PAD_TOP;

        // Rows grow downward from the shared top edge.
        final float rowX = getWidthH() - ROW_W * 0.5f;
        float y = top;

        final SchnopsnLabel title = getAssetManager().getBigLabelBrownWhiteShadow();
            title.setAlignment(Align.center);
            title.setSize(ROW_W, TITLE_H);
            // The title switches on the fixed MAX_VIDEO_GAP of 24, not on the configured video
            // gap. A gap of 24 gets the small-gap text and 25 the big-gap text.
            title.setText(gap <= MAX_VIDEO_GAP
                ? TranslationManager.translate("wallTitleSmallGap", String.valueOf(gap))
                : TranslationManager.translate("wallTitleBigGap", String.valueOf(gap)));
        fitLabel(title, ROW_W, TITLE_SCALE);
            title.setPosition(getWidthH(), y, Align.top);
        content.addActor(title);

        y -= TITLE_H + SUB_GAP;
        SchnopsnLabel sub = getAssetManager().getSmallLabelBrownWhiteShadow();
            sub.setAlignment(Align.center);
            sub.setSize(1228f, SUB_H);
            sub.setText(myCredits + " / " + neededCredits + " "
                + TranslationManager.translate("wallCreditsWord"));
        fitLabel(sub, 1228f, SUB_SCALE);
        float subIcon = SUB_H;
        // The icon, a 12-unit gap and the label are centred as one group, so the left x of the
        // icon is the screen centre minus half of this combined width.
        float subContentW = subIcon + 12f + sub.getPrefWidth();
        Image subCreditIcon = getAssetManager().getImage("png/ui/credit");
            subCreditIcon.setSize(subIcon, subIcon);
            subCreditIcon.setPosition(getWidthH() - subContentW * 0.5f, y - subIcon * 0.5f, Align.left);
        content.addActor(subCreditIcon);
            // After fitting, the label is shrunk to its preferred width so it sits right after the
            // icon instead of centring in a 1228-wide box.
            sub.setSize(sub.getPrefWidth(), SUB_H);
            sub.setPosition(subCreditIcon.getX() + subIcon + 12f, y - SUB_H * 0.5f, Align.left);
        content.addActor(sub);

        // From here y is the top of the next row, and each row is placed at y - ROW_H because rows
        // are positioned by their bottom-left corner.
        y -= SUB_H + ROWS_GAP;
        if (hasVideo) {
            content.addActor(buildVideoRow(rowX, y - ROW_H));
            y -= ROW_H + ROW_GAP;
        }
        // With a pack, the pack row is followed by a separate shop button. Without a pack, a
        // full-width shop row takes the pack row's slot, which matches the panel height computed
        // above.
        if (pack != null) {
            final IAPProduct p = pack;
            content.addActor(buildPackRow(p, rowX, y - ROW_H));
            y -= ROW_H + ROW_GAP;
            SchnopsnTextButton shop = getAssetManager().getSmallTextButton(
                TranslationManager.translate("lblCreditsShop"),
                "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
            shop.setToPrefWidth();
            // The button is as wide as its text but never narrower than SHOP_MIN_W. Its top sits
            // ROW_GAP below the pack row, the SHOP_GAP counted in panelH.
            if (shop.getWidth() < SHOP_MIN_W) shop.setWidth(SHOP_MIN_W);
            shop.setHeight(SHOP_H);
                shop.setPosition(getWidthH(), y, Align.top);
            shop.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    onShop();
                }
            });
            shop.addListener(getAssetManager().getButtonSoundClickListener());
            content.addActor(shop);
        } else {
            content.addActor(buildShopRow(rowX, y - ROW_H));
        }
    }

    /** Single-line, fit-to-width label: keeps the full text without wrapping. */
    private static void fitLabel(SchnopsnLabel label, float maxWidth) {
        // Fits at the font's own scale, with a preferred factor of 1.
        fitLabel(label, maxWidth, 1f);
    }

    /**
     * Sets the scale to the font scale times preferredScale and turns wrapping off. If the text is
     * still wider than maxWidth, it shrinks in proportion but never below 55% of that base.
     * Example: base 1, preferred width 1600 and max 1280 give 0.8, while 3000 would give 0.43 and
     * is raised to 0.55.
     */
    private static void fitLabel(SchnopsnLabel label, float maxWidth, float preferredScale) {
        float base = label.getStyle().font.getScaleX() * preferredScale;
        // A zero or negative base falls back to scale 1, so the label never gets a zero scale.
        if (base <= 0f) base = 1f;
        label.setFontScale(base);
        label.setWrap(false);
        float pref = label.getPrefWidth();
        // The pref > 0 check keeps an empty label from dividing by zero.
        if (pref > maxWidth && pref > 0f) {
            label.setFontScale(Math.max(base * 0.55f, base * maxWidth / pref));
        }
    }

    /** Full-width tappable row with the shared button sound and press dim. */
    private void makeRowButton(SchnopsnActor row, final Image bg, final Runnable action) {
        row.addListener(getAssetManager().getButtonSoundClickListener());
        row.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                boolean r = super.touchDown(event, x, y, pointer, button);
                // The background dims to 86% grey only when the touch is accepted. touchUp always
                // restores white, even when the finger leaves the row.
                if (r) bg.setColor(0.86f, 0.86f, 0.86f, 1f);
                return r;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                bg.setColor(1f, 1f, 1f, 1f);
                super.touchUp(event, x, y, pointer, button);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Runs only for a completed click, as the listener defines it, not on every
                // touch-up.
                action.run();
            }
        });
    }

    /** Video row: gold nine-patch banner + video icon + title + subline. */
    private SchnopsnActor buildVideoRow(float x, float y) {
        final SchnopsnActor row = new SchnopsnActor(gameDelegate);
        row.setSize(ROW_W, ROW_H);
        row.setPosition(x, y);
        final Image bg = getAssetManager().getNinePatchImage("png/ui/banner_gold", ROW_W, ROW_H, 30, 30, 30, 30);
            bg.setPosition(0, 0);
        row.addActor(bg);

        final Image icon = getAssetManager().getImage("png/ui/icon_video_reward");
            icon.setSize(ROW_ICON, ROW_ICON);
            icon.setPosition(ROW_PAD, ROW_H * 0.5f, Align.left);
        row.addActor(icon);

        // The text starts after the padding, the 100-unit icon and a 26-unit gap, at x 160. That
        // leaves a width of 1280 - 160 - 34 = 1086.
        final float textX = ROW_PAD + ROW_ICON + 26f;
        final float textW = ROW_W - textX - ROW_PAD;
        final SchnopsnLabel t = getAssetManager().getLabel(Globals.F_BIG_BUTTON, Color.WHITE);
            t.setAlignment(Align.center);
            t.setSize(textW, 60f);
            t.setText(TranslationManager.translate("wallVideoTitle"));
        fitLabel(t, textW, ROW_TITLE_SCALE);
            t.setPosition(textX, ROW_H * 0.5f + 12f, Align.left);
        row.addActor(t);
        final SchnopsnLabel s = getAssetManager().getLabel(Globals.F_SMALL_BUTTON, Color.WHITE);
            s.setAlignment(Align.center);
            s.setSize(textW, 44f);
            // The subline shows the same reward that onVideo later logs and puts into the rewarded
            // placement name.
            s.setText(TranslationManager.translate("wallVideoSub", String.valueOf(videoReward)));
        fitLabel(s, textW, ROW_SUB_SCALE);
            s.setPosition(textX, ROW_H * 0.5f - 36f, Align.left);
        row.addActor(s);

        makeRowButton(row, bg, new Runnable() {
            @Override public void run() { onVideo(); }
        });

        return row;
    }

    /** Catalogue pack row: wood background + pack artwork + price banner + texts. */
    private SchnopsnActor buildPackRow(final IAPProduct p, float x, float y) {
        final SchnopsnActor row = new SchnopsnActor(gameDelegate);
        row.setSize(ROW_W, ROW_H);
        row.setPosition(x, y);
        final Image bg = getAssetManager().getBoxRound(ROW_W, ROW_H, Globals.BOX_WOOD);
            bg.setPosition(0, 0);
        row.addActor(bg);

        final float textX = ROW_PAD + ROW_ICON + 26f;
        try {
            Image art = getAssetManager().getImage("png/ui/badge/shop_new/"
                + IAPProduct.convertTypeToImageName(p.getType()));
            if (art.getHeight() > 0f) {
                // Scales the art to a height of 124 at its aspect ratio, then caps the width at
                // 120 and recomputes the height. Example: a 200x100 image gives 248 wide, which is
                // capped to 120x60. It is centred at x 94, the middle of the icon slot.
                float h = 124f, w = h * art.getWidth() / art.getHeight();
                if (w > 120f) { w = 120f; h = w * art.getHeight() / art.getWidth(); }
                art.setSize(w, h);
                art.setPosition(ROW_PAD + 60f, ROW_H * 0.5f, Align.center);
                row.addActor(art);
            }
        } catch (Exception e) {
            // Missing or failing artwork only leaves the slot empty. The row is still built and
            // can still be bought.
            SchnopsnLog.v("CreditWall: no artwork for " + p.getProductID());
        }

        // Price banner at the right edge, wide enough for the price text.
        final SchnopsnLabel priceLabel = getAssetManager().getLabel(Globals.F_BIG_BUTTON, Color.WHITE);
            priceLabel.setAlignment(Align.center);
            priceLabel.setText(p.getStrPrice());
        fitLabel(priceLabel, 260f, ROW_TITLE_SCALE);
        // The banner is the fitted price width plus 64 units of margin, but at least 220. Example:
        // a price 180 wide gives 244, so the banner's right edge sits at 1246 and its left at
        // 1002.
        final float priceW = Math.max(PRICE_MIN_W, priceLabel.getPrefWidth() + 64f);
        final Image priceBg = getAssetManager().getNinePatchImage("png/ui/banner_gold", priceW, PRICE_H, 30, 30, 30, 30);
            priceBg.setPosition(ROW_W - 34f, ROW_H * 0.5f, Align.right);
        row.addActor(priceBg);
            priceLabel.setSize(priceW, PRICE_H);
            priceLabel.setPosition(priceBg.getX() + priceW * 0.5f, ROW_H * 0.5f + 2f, Align.center);
        row.addActor(priceLabel);

        // The texts fill the space from x 160 up to 24 units before the price banner. With a
        // banner left edge of 1002, that width is 818.
        final float textW = priceBg.getX() - 24f - textX;
        final SchnopsnLabel t = getAssetManager().getLabel(Globals.F_BIG_BUTTON, Color.WHITE);
            t.setAlignment(Align.center);
            t.setSize(textW, 60f);
            t.setText(TranslationManager.translate("wallBuyTitle", String.valueOf(IAPProduct.creditsForType(p.getType()))));
        fitLabel(t, textW, ROW_TITLE_SCALE);
            t.setPosition(textX, ROW_H * 0.5f + 12f, Align.left);
        row.addActor(t);
        final SchnopsnLabel s = getAssetManager().getLabel(Globals.F_SMALL_BUTTON, Color.WHITE);
            s.setAlignment(Align.center);
            s.setSize(textW, 44f);
            s.setText(TranslationManager.translate("wallBuySub"));
        fitLabel(s, textW, ROW_SUB_SCALE);
            s.setPosition(textX, ROW_H * 0.5f - 36f, Align.left);
        row.addActor(s);

        final Runnable buy = new Runnable() {
            @Override public void run() { onBuy(p); }
        };
        makeRowButton(row, bg, buy);

        return row;
    }

    /** Fallback row when no catalogue pack is available: opens the credits shop. */
    private SchnopsnActor buildShopRow(float x, float y) {
        final SchnopsnActor row = new SchnopsnActor(gameDelegate);
        row.setSize(ROW_W, ROW_H);
        row.setPosition(x, y);
        final Image bg = getAssetManager().getBoxRound(ROW_W, ROW_H, Globals.BOX_WOOD);
        bg.setPosition(0, 0);
        row.addActor(bg);

        // The label gets the full row width minus the padding on both sides, 1212 units, and is
        // centred in the row.
        final float t = ROW_W - ROW_PAD * 2f;
        final SchnopsnLabel label = getAssetManager().getLabel(Globals.F_BIG_BUTTON, Color.WHITE);
        label.setAlignment(Align.center);
        label.setSize(t, 70f);
        label.setText(TranslationManager.translate("lblCreditsShop"));
        fitLabel(label, t, ROW_TITLE_SCALE);
        label.setPosition(ROW_W * 0.5f, ROW_H * 0.5f, Align.center);
        row.addActor(label);

        makeRowButton(row, bg, new Runnable() {
            @Override public void run() { onShop(); }
        });

        return row;
    }

    /**
     * The payload is captured once before the purchase starts, so the tap and done events carry
     * the same wall state and the same start time.
     */
    private void onBuy(final IAPProduct p) {
        if (chosen) return;
        chosen = true;
        final JSONObject purchaseDetails = wallJSON();
        final long purchaseStartedAt = System.currentTimeMillis();
        // Rebuilding from the string gives the log its own object, apart from the captured payload
        // that the callbacks reuse.
        SchnopsnLog.logScreen("WALL_BUY_TAP", new JSONObject(purchaseDetails.toString()));
        FeatureMeasurement.wall(wallJSON(), "purchase");
        fadeOut();
        if (menuScreenDelegate != null) {
            menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"),
                TranslationManager.translate("textBodyShop"));
        }
        // Count the purchase as a shown interstitial so none follows right away.
        InterstitialManager.getInstance().setLastInterstitialShown(new Date());
        // Both purchaseFinished variants lead to the three-argument one, so every result is logged
        // once as WALL_BUY_DONE and hides the wait box.
        gameDelegate.getGameListener().purchaseProduct(p, new IAPPurchaseFlowListener() {
            @Override public JSONObject getAnalyticsContext() {
                return new JSONObject(purchaseDetails.toString());
            }

            @Override public void purchaseFinished(IAPProduct product, int result) {
                purchaseFinished(product, result, null);
            }

            @Override public void purchaseFinished(IAPProduct product, int result,
                    JSONObject details) {
                JSONObject j = new JSONObject(purchaseDetails.toString());
                j.put("status", (long) result);
                // Billing details, when present, decide the outcome, with "unknown" as the
                // default. Without details, only result 1 counts as success.
                j.put("outcome", details != null ? details.optString("outcome", "unknown")
                    : result == 1 ? "success" : "failure_or_cancelled");
                j.put("elapsedMs", System.currentTimeMillis() - purchaseStartedAt);
                if (details != null) j.put("billing", details);
                SchnopsnLog.logScreen("WALL_BUY_DONE", j);
                if (menuScreenDelegate != null) menuScreenDelegate.getWaitBox().fadeOut();
            }
        });
    }

    /**
     * Does nothing when no video row was offered (reward 0), even if called.
     */
    private void onVideo() {
        if (chosen || videoReward <= 0) return;
        chosen = true;
        JSONObject j = wallJSON();
        j.put("reward", (long) videoReward);
        SchnopsnLog.logScreen("WALL_VIDEO_TAP", j);
        FeatureMeasurement.wall(wallJSON(), "video");
        fadeOut();
        // The placement name is a fixed prefix plus the reward. Example: a reward of 11 gives
        // "admobreward11".
        InterstitialManager.getInstance().showRewardedVideo("admobreward" + videoReward, wallJSON());
    }

    private void onShop() {
        if (chosen) return;
        // Like the other actions, this blocks every later tap of the same impression.
        chosen = true;
        SchnopsnLog.logScreen("WALL_SHOP_TAP", wallJSON());
        FeatureMeasurement.wall(wallJSON(), "shop");
        // Hide at once instead of waiting for the fade-out.
        setVisible(false);
        fadeOut();
        // The opener runs after the box is hidden, so the shop does not appear under a
        // still-visible wall.
        if (shopOpener != null) shopOpener.run();
    }

    @Override
    public void onCancel() {
        // A dismiss after buy, video or shop is ignored, so an impression never logs both an
        // action and a dismiss.
        if (chosen) return;
        chosen = true;
        SchnopsnLog.logScreen("WALL_DISMISS", wallJSON());
        FeatureMeasurement.wall(wallJSON(), "dismiss");
    }

    /**
     * Builds a new object on every call. Without a pack, the pack and price are empty strings and
     * packCredits is 0.
     */
    private JSONObject wallJSON() {
        JSONObject j = new JSONObject();
        // If a put throws, the exception is swallowed and the fields added so far are still
        // returned.
        try {
            j.put("impressionId", wallImpressionId);
            j.put("placement", "creditwall");
            j.put("debug", debugImpression);
            j.put("my", (long) myCredits);
            j.put("need", (long) neededCredits);
            j.put("gap", (long) gap);
            j.put("videoMaxGap", (long) SchnopsnSettingsData.getInstance().getWallVideoMaxGap());
            j.put("pack", pack != null ? pack.getProductID() : "");
            j.put("packCredits", (long) (pack != null ? IAPProduct.creditsForType(pack.getType()) : 0));
            j.put("price", pack != null && pack.getStrPrice() != null ? pack.getStrPrice() : "");
            j.put("video", videoReward > 0 ? 1L : 0L);
        } catch (Exception e) {
        }
        return j;
    }
}

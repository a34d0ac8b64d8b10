/*
 * Full-screen debug overlay whose four columns of buttons each seed a scenario and open a real
 * dialog from the menu: end-game results, the credit wall, premium gates and offer cards, the
 * wheel, ads, language and shop. A button click records its label and runs its action. Most
 * actions hand the opened actor to watch or watchWhenShown, which hide the panel. act then polls
 * the watched actor each frame and calls open, which rebuilds and shows the panel again, once that
 * actor is hidden or off the stage. A second view, built by buildCacheList into the same content
 * actor, lists cached offer images, and its close button restores the grid through build.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dev panel. Every entry seeds its state, opens the real component in offline
 * mode and manages its own dismissal: the panel is hidden while the box is
 * open and comes back the moment the box closes.
 */
public class DebugScreenActor extends SchnopsnActor {

    // Set by requestOpenOnHome, consumed once via consumePendingOpen.
    private static boolean pendingOpen = false;
    /**
     * Lets the SchnopsnDebug.scene flag count only for the first consumePendingOpen call in the
     * process; nothing resets it.
     */
    private static boolean flagConsumed = false;

    /**
     * Cycle order used by nextLanguage; a current language missing from this list restarts the
     * cycle at the first entry.
     */
    private static final String[] LANGUAGES = {"de", "en", "hu", "hr", "sl", "ro", "sk"};

    private final MenuScreenActor menu;
    private final MenuScreenDelegate menuScreenDelegate;
    private final SchnopsnActor content;   // buttons get removed per view

    private Actor watching;                // box under test -> panel hidden
    /**
     * When true, act removes the watched actor from its parent once it closes; only endGame passes
     * true, for boxes it creates per click.
     */
    private boolean removeWatchedWhenDone;
    /**
     * Seconds left for a watchWhenShown target to become visible; zero or less means no wait is
     * pending.
     */
    private float awaitVisibleSec = 0f;
    /**
     * Layout cursor shared by column and button: column resets both values, and each button places
     * itself at cursorY and then moves it down.
     */
    private float cursorY;
    private float columnLeft;

    // Compact layout: four columns side by side, every button is content-sized.
    private static final float BUTTON_H = 82f;
    private static final float ROW_GAP = 10f;
    /**
     * The four columns form a 2160-wide block centred in the world, so each side margin is
     * (getWidth() - 2160) / 2; a 2400-wide world would leave 120 on each side.
     */
    private static final float COL_W = 540f;

    /** Requests the panel to open on the next Home visit. */
    public static void requestOpenOnHome() {
        pendingOpen = true;
    }

    public static boolean consumePendingOpen() {
        // One-shot: the scene flag only opens the panel on the first call.
        boolean b = (pendingOpen || (SchnopsnDebug.scene && !flagConsumed));
        // Both flags are cleared before the sceneAllowed check, so a request made where the scene
        // is not allowed is dropped, not kept for a later call.
        pendingOpen = false;
        flagConsumed = true;
        // Only opens where the debug scene is allowed
        return b && SchnopsnDebug.sceneAllowed();
    }

    public DebugScreenActor(GameDelegate gameDelegate, MenuScreenActor menu,
                            MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        this.menu = menu;
        this.menuScreenDelegate = menuScreenDelegate;

        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        // The dimmed background covers the whole panel and carries a listener, so taps that miss a
        // button land on it.
        Image bg = getAssetManager().getImage("png/ui/white");
        bg.setColor(0, 0, 0, 0.82f);
        bg.setSize(getWidth(), getHeight());
        bg.addListener(new ClickListener());
        addActor(bg);

        content = new SchnopsnActor(gameDelegate);
        content.setSize(getWidth(), getHeight());
        // childrenOnly makes the content layer itself ignore hits, so taps between buttons reach
        // the background image instead.
        content.setTouchable(Touchable.childrenOnly);
        addActor(content);

        // Built once so the hidden panel already has children; open rebuilds on every show.
        build();
        enableFontCacheDraw();
        setVisible(false);
    }

    /**
     * Rebuilds on each open so the status line and the language button show the current state, and
     * clears watching so act stops polling.
     */
    public void open() {
        if (!SchnopsnDebug.sceneAllowed()) return; // only where the debug scene is allowed
        watching = null;
        build();
        setVisible(true);
        toFront();
        SchnopsnLog.v("DEBUG_SCENE: open (" + TranslationManager.getLanguage() + ")");
    }

    private void build() {
        // Clears and refills content; every position below derives from the centred four-column
        // block.
        content.clearChildren();

        SchnopsnLabel title = getAssetManager().getMediumLabelBlackShadowWhiteText();
        title.setAlignment(Align.left);
        title.setSize(900, 70);
        title.setText("Debug Scene");
        title.setPosition((getWidth() - 4 * COL_W) / 2f + 10, getHeight() - Globals.PAD_Y - 20, Align.topLeft);
        content.addActor(title);

        SchnopsnLabel sub = getAssetManager().getSmallLabelWhite();
        sub.setAlignment(Align.right);
        sub.setSize(1900, 50);
        // The reveal timing line appears only after act has measured a reveal (lastRevealMs >= 0);
        // each button click resets it to -1.
        sub.setText("bRelease=true \u00b7 ads "
                + (SchnopsnSettingsData.getInstance().isAdEnabled() ? "on" : "off")
                + " \u00b7 rewarded " + (InterstitialManager.getInstance().isRewardedReady() ? "ready" : "not loaded")
                + " \u00b7 lang " + TranslationManager.getLanguage()
                + (lastRevealMs >= 0 ? "\n" + lastRevealLabel + ": " + lastRevealMs + " ms bis sichtbar" : ""));
        sub.setPosition(getWidth() - (getWidth() - 4 * COL_W) / 2f - 130, title.getY() + title.getHeight() - 12,
                Align.topRight);
        content.addActor(sub);

        Button close = getAssetManager().getButton("png/ui/close_v2_up", "png/ui/close_v2_down");
        close.setPosition(getWidth() - (getWidth() - 4 * COL_W) / 2f, getHeight() - Globals.PAD_Y - 14, Align.topRight);
        close.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
            }
        });
        close.addListener(getAssetManager().getButtonSoundClickListener());
        content.addActor(close);

        // Columns start 10 units below the title's bottom edge and share this top.
        float top = title.getY() - 10;
        float left = (getWidth() - 4 * COL_W) / 2f;

        // ---- column 1: Ergebnis Box -------------------------------------
        column(left, top, "Ergebnis");
        // Scores and credits go to EndGameBox.fadeInDebugOffline; the last argument, 0 to 3 here,
        // is passed through as the doubling state.
        button("Verloren 3:7", new Runnable() { public void run() { endGame(3, 7, 0, 0); } });
        button("Gewonnen 7:3  (+1 Credit)", new Runnable() { public void run() { endGame(7, 3, 1, 0); } });
        button("Gewonnen 7:0  (+2)", new Runnable() { public void run() { endGame(7, 0, 2, 0); } });
        button("Gewonnen + Verdoppeln-Banner", new Runnable() { public void run() { endGame(7, 3, 2, 1); } });
        button("Verdoppeln läuft (busy)", new Runnable() { public void run() { endGame(7, 3, 2, 2); } });
        button("Verdoppelt (+4)", new Runnable() { public void run() { endGame(7, 3, 2, 3); } });

        // ---- column 2: Credit Wall --------------------------------------
        column(left + COL_W, top, "Credit Wall");
        // For each wall button, the gap in its label equals the second argument minus the first:
        // 410 - 400 = 10, 5476 - 476 = 5000, 24 - 0 = 24. The wall is watched at once, so the
        // panel returns as soon as the returned actor is hidden or off the stage.
        button("Gap 10: Video + Pack", new Runnable() { public void run() { watch(menu.debugShowWall(400, 410, 1), false); } });
        button("Gap 10: nur Pack (kein Video)", new Runnable() { public void run() { watch(menu.debugShowWall(400, 410, 2), false); } });
        button("Gap 5000: großes Pack", new Runnable() { public void run() { watch(menu.debugShowWall(476, 5476, 2), false); } });
        button("Gap 10: kein Katalog", new Runnable() { public void run() { watch(menu.debugShowWall(400, 410, 3), false); } });
        button("Gap 24: Video, 0 Credits", new Runnable() { public void run() { watch(menu.debugShowWall(0, 24, 1), false); } });
        button("Echte Regeln (aktueller Ad-Status)", new Runnable() { public void run() { watch(menu.debugShowWall(400, 410, 0), false); } });

        // ---- column 3: Premium ------------------------------------------
        column(left + 2 * COL_W, top, "Premium");
        button("Gate: Bluetooth", new Runnable() { public void run() { featureGate("bluetooth", "gameBluetooth"); } });
        button("Gate: Chat-Bild", new Runnable() { public void run() { featureGate("chatimage", "premiumFeatureChatImage"); } });
        button("Gate: Hintergrund", new Runnable() { public void run() { featureGate("custombackground", "premiumFeatureBackground"); } });
        button("Gate: Spielverlauf", new Runnable() { public void run() { featureGate("gamehistory", "premiumFeatureHistory"); } });
        button("Upsell-Karte (kalt, zufällig)", new Runnable() { public void run() {
            // Clear the cache so the card is picked cold
            MessageManager.getInstance().clearCustomOfferCache();
            // The returned card need not be visible yet, so act waits up to 10 seconds for it
            // before treating it as closed.
            watchWhenShown(menu.debugShowPremiumOffer("adupsell"), 10f);
        } });
        button("Upsell-Karte (gecacht = echt)", new Runnable() { public void run() {
            // Uses whatever offer is already cached
            watchWhenShown(menu.debugShowPremiumOffer("adupsell"), 10f);
        } });
        button("Renew-Karte (Premium abgelaufen)", new Runnable() { public void run() {
            // renew -> card for users whose Premium has expired
            MessageManager.getInstance().clearCustomOfferCache();
            watchWhenShown(menu.debugShowPremiumOffer("renew"), 10f);
        } });
        button("Einladen-Karte (Invite)", new Runnable() { public void run() {
            MessageManager.getInstance().clearCustomOfferCache();
            watchWhenShown(menu.debugShowInviteOffer(), 10f);
        } });
        // Replaces the grid with the cache listing instead of opening a dialog, so nothing is
        // watched.
        button("Offer-Cache anzeigen", new Runnable() { public void run() { buildCacheList(); } });

        // ---- column 4: wheel, ads, support ------------------------------
        column(left + 3 * COL_W, top, "Rad \u00b7 Ads \u00b7 Support");
        button("Glücksrad", new Runnable() { public void run() { watch(menu.debugShowWheel(false), false); } });
        button("Glücksrad: Ad lädt (Spinner)", new Runnable() { public void run() { watch(menu.debugShowWheel(true), false); } });
        // Not watched: the panel stays visible, and only the returned flag is logged.
        button("Interstitial (fake auf Desktop)", new Runnable() { public void run() {
            boolean shown = InterstitialManager.getInstance().showInterstitial("DEBUG_SCENE");
            SchnopsnLog.v("DEBUG_SCENE: interstitial shown=" + shown);
        } });
        // The label is fixed when build runs; nextLanguage calls build again so the button shows
        // the new code.
        button("Sprache: " + TranslationManager.getLanguage() + "  >", new Runnable() { public void run() {
            nextLanguage();
        } });
        button("Shop", new Runnable() { public void run() {
            // The shop comes from the menu instead of being created here, so it is watched without
            // removal.
            ShopBoxNew shop = menu.getShopBoxNew();
            shop.fadeIn();
            watch(shop, false);
        } });
        button("Hilfe", new Runnable() { public void run() {
            // Not watched, so the panel's visibility does not change.
            gameDelegate.getGameListener().showHelp();
        } });
    }

    /**
     * Lists everything the app has cached for offers: the GPU textures that can
     * be drawn without any work, the byte cache URLImage decodes from and the
     * files on disk, with sizes.
     */
    private void buildCacheList() {
        // Reuses content, so the button grid is gone until the close button calls build.
        content.clearChildren();
        float leftX = (getWidth() - 4 * COL_W) / 2f + 10;

        SchnopsnLabel title = getAssetManager().getMediumLabelBlackShadowWhiteText();
        title.setAlignment(Align.left);
        title.setSize(1200, 70);
        title.setText("Custom-Offer Cache");
        title.setPosition(leftX, getHeight() - Globals.PAD_Y - 20, Align.topLeft);
        content.addActor(title);

        Button back = getAssetManager().getButton("png/ui/close_v2_up", "png/ui/close_v2_down");
        back.setPosition(getWidth() - (getWidth() - 4 * COL_W) / 2f, getHeight() - Globals.PAD_Y - 14, Align.topRight);
        back.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                build();
            }
        });
        content.addActor(back);

        // Lines are collected first and laid out at the end; empty strings act as spacer rows.
        List<String> lines = new ArrayList<>();

        lines.add("Gruppen-Prewarm (/groupAll): " + MessageManager.getGroupAllStatus());
        lines.add("");

        List<String> gpu = URLImage.retainedTextureUrls();
        lines.add("GPU (sofort zeichenbar) - " + gpu.size() + " Texturen, "
                + mb(URLImage.retainedTextureBytes()));
        for (String url : gpu) lines.add("   " + shortUrl(url));

        lines.add("");
        // Only the offer images are of interest here - the cache also carries
        // whatever else URLImage once fetched.
        long offerBytes = 0;
        int offerCount = 0;
        List<String> byteLines = new ArrayList<>();
        // Without a delegate or image cache, this section reports 0 PNGs and 0.0 MB.
        if (gameDelegate != null && gameDelegate.getImageCache() != null) {
            LinkedHashMap<String, Long> snap = gameDelegate.getImageCache().snapshot();
            for (Map.Entry<String, Long> e : snap.entrySet()) {
                if (!isOfferUrl(e.getKey())) continue;
                offerCount++;
                offerBytes += e.getValue();
                // [GPU] marks byte entries whose texture is also retained, so one image can be
                // counted in both sections.
                byteLines.add("   " + shortUrl(e.getKey()) + "  " + kb(e.getValue())
                        + (URLImage.hasRetainedTexture(e.getKey()) ? "  [GPU]" : ""));
            }
        }
        // Compressed PNGs that have to be decoded before they can be drawn
        lines.add("BYTES (Decode noetig) - " + offerCount + " PNGs, " + mb(offerBytes));
        lines.addAll(byteLines);

        // The third layer: files on disk, which survive a restart.
        lines.add("");
        List<String> disk = URLImage.diskCachedNames();
        lines.add("DISK (ueberlebt Neustart) - " + disk.size() + " Dateien, " + mb(URLImage.diskCachedBytes()));
        lines.add("   diese Session: " + URLImage.cacheOriginSummary());

        // The hint appears only when both the GPU list and the offer-byte list are empty; disk
        // files have no effect on it.
        if (gpu.isEmpty() && offerCount == 0) {
            lines.add("");
            lines.add("Nichts gecacht. Prewarm laeuft beim App-Start bzw. wenn ein Offer eintrifft.");
        }

        // Two columns: the bytes list can run long.
        int perColumn = 22;
        float y = title.getY() - 30;
        for (int i = 0; i < lines.size() && i < perColumn * 2; i++) {
            SchnopsnLabel l = getAssetManager().getSmallLabelWhite();
            l.setAlignment(Align.left);
            l.setSize(1060, 34);
            l.setText(lines.get(i));
            l.setPosition(leftX + (i < perColumn ? 0 : COL_W * 2), y - (i % perColumn) * 34, Align.topLeft);
            content.addActor(l);
        }
    }

    private static boolean isOfferUrl(String url) {
        // Either spelling matches anywhere in the URL, and null never matches.
        return url != null && (url.contains("custom-offer") || url.contains("customoffer"));
    }

    private static String shortUrl(String url) {
        if (url == null) return "";
        // keep only the last two path segments
        String[] parts = url.split("/");
        if (parts.length < 2) return url;
        String s = parts[parts.length - 2] + "/" + parts[parts.length - 1];
        return s.length() > 64 ? s.substring(0, 61) + "..." : s;
    }

    private static String mb(long bytes) {
        // Binary megabytes with one decimal, using Locale.US so the separator is a dot: 1572864
        // bytes gives 1.5 MB.
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }

    private static String kb(long bytes) {
        // Rounds to the nearest KiB: 1536 bytes is 1.5 and rounds to 2 KB.
        return String.format(Locale.US, "%d KB", Math.round(bytes / 1024f));
    }

    // ---- layout helpers --------------------------------------------------

    private void column(float x, float top, String heading) {
        // Starts a new column: it sets the shared cursor, puts the heading at the top and leaves
        // 60 units below it before the first button.
        columnLeft = x;
        cursorY = top;
        SchnopsnLabel h = getAssetManager().getMediumLabelBlackShadowYellowText();
        h.setAlignment(Align.left);
        h.setSize(COL_W - 20, 50);
        h.setText(heading);
        h.setPosition(x + 10, cursorY, Align.topLeft);
        content.addActor(h);
        cursorY -= 60;
    }

    /**
     * Sizes the button to its text, shrinks the font when the button is wider than 520, places it
     * at the cursor and moves the cursor down by 92.
     */
    private SchnopsnTextButton button(final String text, final Runnable action) {
        SchnopsnTextButton b = getAssetManager().getSmallTextButton(text,
                "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
        b.setToPrefWidth();
        b.setHeight(BUTTON_H);
        // Shrink the label when the button would be wider than the column.
        final float natural = COL_W - 20;
        if (b.getWidth() > natural) {
            SchnopsnLabel l = b.getLabel();
            float base = l.getStyle().font.getScaleX();
            if (base <= 0f) base = 1f;
            // The formula treats about 100 units of the preferred width as padding and scales the
            // text toward 420. A 620-wide button at scale 1 gets 420 / 520 ≈ 0.81 and is then
            // measured again.
            l.setFontScale(base * 420f / (b.getWidth() - 100f));
            b.setToPrefWidth();
            b.setHeight(BUTTON_H);
        }
        b.setPosition(columnLeft + 10, cursorY, Align.topLeft);
        b.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.v("DEBUG_SCENE: " + text);
                // The label is stored and the old reveal time cleared before the action runs, so a
                // later reveal measurement belongs to this button.
                lastRevealLabel = text;
                lastRevealMs = -1;
                action.run();
            }
        });
        content.addActor(b);
        cursorY -= BUTTON_H + ROW_GAP;
        return b;
    }

    /** Hide the panel while [box] is in front; bring it back when [box] is gone. */
    private void watch(Actor box, boolean removeWhenDone) {
        // A null box leaves the panel visible and keeps any earlier watch in place.
        if (box == null) return;
        watching = box;
        removeWatchedWhenDone = removeWhenDone;
        setVisible(false);
    }

    /**
     * Start time of a pending reveal measurement; zero means none is running.
     */
    private long revealStartMs = 0;
    /**
     * Static, so the last measurement survives rebuilds and new panel instances; build's status
     * line shows it.
     */
    private static String lastRevealLabel = "";
    private static long lastRevealMs = -1;

    /**
     * Like [watch], but waits until the box actually shows up; if it does not
     * appear within the timeout, the panel comes back.
     */
    private void watchWhenShown(Actor box, float timeoutSec) {
        // Unlike watch, this sets awaitVisibleSec, so act first waits for the box to appear before
        // treating invisibility as closing.
        if (box == null) return;
        watching = box;
        removeWatchedWhenDone = false;
        awaitVisibleSec = timeoutSec;
        revealStartMs = System.currentTimeMillis();
        setVisible(false);
    }

    /**
     * Each frame has two phases. While a wait is pending, act checks whether the box has appeared,
     * whether a PremiumGateBox has replaced it, or whether time has run out. Otherwise it reopens
     * the panel once the watched actor is hidden or off the stage.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        if (watching != null && awaitVisibleSec > 0) {
            // Once the box is visible the wait ends, and this frame falls through to the close
            // check below, which does nothing while the box stays visible.
            if (watching.isVisible() && watching.getStage() != null) {
                awaitVisibleSec = 0;
                // First reveal after the click: how long the user waits for it
                if (revealStartMs > 0) {
                    lastRevealMs = System.currentTimeMillis() - revealStartMs;
                    revealStartMs = 0;
                    SchnopsnLog.logScreen("DEBUG_SCENE_REVEAL_MS",
                            new JSONObject()
                                    .put("label", lastRevealLabel).put("ms", lastRevealMs));
                }
            } else if (visibleGateBox() != null) {
                // A PremiumGateBox is showing instead; watch that one.
                SchnopsnLog.v("DEBUG_SCENE: native PremiumGateBox took over");
                // The gate box is taken with no further wait, so it counts as closed as soon as it
                // is hidden.
                watching = visibleGateBox();
                removeWatchedWhenDone = false;
                awaitVisibleSec = 0;
            } else {
                // With 10 seconds and 16 ms frames, about 625 frames pass before the panel
                // returns.
                awaitVisibleSec -= delta;
                if (awaitVisibleSec <= 0) {
                    SchnopsnLog.v("DEBUG_SCENE: " + watching.getClass().getSimpleName()
                            + " never appeared, panel back");
                    watching = null;
                    open();
                }
                // Returning here keeps the close check below from mistaking a box that has not
                // appeared yet for a closed one.
                return;
            }
        }
        if (watching != null && (!watching.isVisible() || watching.getStage() == null)) {
            SchnopsnLog.v("DEBUG_SCENE: " + watching.getClass().getSimpleName() + " closed, panel back");
            // Only the boxes created by endGame are removed; dialogs reused from the menu stay
            // attached.
            if (removeWatchedWhenDone) watching.remove();
            watching = null;
            open();
        }
    }

    /**
     * Builds a fresh EndGameBox on the menu for the given scores and fills its images and names
     * from local data. Yes and no both fade it out, and watch removes it once it is hidden.
     */
    private void endGame(int my, int your, long credits, int doubleState) {
        EndGameBox box = new EndGameBox(gameDelegate, true, false, menuScreenDelegate);
        // Images and names
        box.getMyImage().updateMe();
        box.getYourImage().updateComputer();
        String myName = SchnopsnSettingsData.getInstance().getPlayername();
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        // The name falls back from the logged-in user's name to the settings player name, then to
        // "Ich".
        if (me != null && me.getName() != null) myName = me.getName();
        box.setNames(myName != null ? myName : "Ich", SchnopsnSettingsData.getInstance().getAIName());
        final EndGameBox fBox = box;
        box.setInfoBoxListener(new InfoBoxListener() {
            @Override
            public void yes() { fBox.fadeOut(); }

            @Override
            public void no() { fBox.fadeOut(); }
        });
        menu.addActor(box);
        menu.alignToCenter(box);
        box.fadeInDebugOffline(my, your, credits, doubleState);
        box.toFront();
        watch(box, true);
    }

    /**
     * Opens the gate for a feature through PremiumGateBox.show with a callback that opens the
     * shop, then waits on the menu's offer card.
     */
    private void featureGate(String featureTag, String featureNameKey) {
        PremiumGateBox.show(gameDelegate, menu, menuScreenDelegate,
                featureTag, featureNameKey, new Runnable() {
                    public void run() { menu.getShopBoxNew().fadeIn(); }
                });
        // Wait for the offer card to show; act() switches to a gate box if one appears.
        watchWhenShown(menu.getCustomOfferCard(), 10f);
    }

    /** Whatever gate is on screen right now, or null. */
    private PremiumGateBox visibleGateBox() {
        // Returns the first visible, staged PremiumGateBox among the menu's direct children;
        // deeper descendants are not searched.
        for (Actor a : menu.getChildren()) {
            if (a instanceof PremiumGateBox && a.isVisible() && a.getStage() != null) {
                return (PremiumGateBox) a;
            }
        }
        return null;
    }

    /**
     * Returns the first listed product with the given type, or null when the list is missing or
     * has no match.
     */
    private IAPProduct product(int type) {
        List<IAPProduct> products = gameDelegate.getGameListener().getIAPProducts();
        if (products == null) return null;
        for (IAPProduct p : products) {
            if (p != null && p.getType() == type) return p;
        }
        return null;
    }

    private void nextLanguage() {
        String current = TranslationManager.getLanguage();
        // If the current language is not listed, idx stays 0 and the cycle restarts at "de"; after
        // "sk" the modulo wraps back to index 0.
        int idx = 0;
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(current)) idx = (i + 1) % LANGUAGES.length;
        }
        String next = LANGUAGES[idx];
        // The setting is stored before translations are re-initialised, and build then refreshes
        // the language label.
        SchnopsnSettingsData.getInstance().setSettingsLanguage(next);
        TranslationManager.getInstance().init();
        SchnopsnLog.v("DEBUG_SCENE: language " + current + " -> " + next);
        build();
    }
}

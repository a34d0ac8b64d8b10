package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.managers.DailyChallengeDataManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base class for daily challenge UI components.
 * Provides shared functionality for both centered popup mode
 * and embedded panel mode.
 */
public abstract class DailyChallengeBoxBase extends Box implements IMessageActionReceiver {

    /**
     * Shared parser for expiry timestamps. The pattern reads to whole seconds with a literal
     * trailing Z. Fractional seconds or an offset such as +01:00 fail to parse and land in the
     * catch of calculateTimeLeft.
     */
    private static final SimpleDateFormat EXPIRES_DATE_FORMAT;
    /**
     * Reused holder for "now", so no new Date is allocated on each one-second tick. It is static
     * and shared by every instance.
     */
    private static final java.util.Date REUSABLE_DATE = new java.util.Date();

    static {
        EXPIRES_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The Z is matched only as text, so this zone setting is what makes the parsed instant
        // UTC. Without it the time would be read in the device zone and the countdown shifted by
        // the local offset.
        EXPIRES_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Callback interface for popup close events.
     * Only used by the centered popup mode.
     */
    public interface PopupCloseListener {
        void onPopupClosed();
    }

    /**
     * Callback interface for async data load completion.
     * Fired once when challenge data arrives (or fetch fails).
     */
    public interface DataLoadListener {
        void onDataLoaded();
        void onDataLoadFailed();
    }

    // Update interval for time display (1 second)
    protected static final float TIME_UPDATE_INTERVAL = 1.0f;
    /**
     * Accumulates frame deltas between countdown refreshes. It is reset to 0 rather than reduced,
     * so a long frame causes one update, not several catch-up updates.
     */
    protected float timeUpdateTimer = 0.0f;
    /**
     * Empty means no expiry is known. act() then skips the countdown, and calculateTimeLeft
     * returns the expired text.
     */
    protected String expiresAt = "";
    /**
     * Set the first time the countdown shows 00:00:00. This class never sets it back to false, so
     * the delayed refetch happens at most once per instance unless a subclass resets it.
     */
    protected boolean wasExpired = false;  // Track expiry state to avoid repeated triggers

    // Wait for MessageReceiver to confirm login before fetching server data
    protected boolean logonConfirmed = false;

    // Background scaling factor - adjust this to resize the background image
    protected static final float BG_SCALE = 2.06f;

    // Shared font scales
    protected static final float TITLE_FONT_SCALE = 0.7f;
    protected static final float DESC_FONT_SCALE = 0.9f;
    protected static final float STEPS_TIME_FONT_SCALE = 0.58f;
    protected static final float REWARD_BONUS_FONT_SCALE = 0.6f;
    protected static final float TOTAL_FONT_SCALE = 0.8f;
    protected static final float BONUS_LEVEL_FONT_SCALE = 0.52f;
    protected static final float COUNTDOWN_FONT_SCALE = 0.52f;
    protected static final float COMPLETION_FONT_SCALE = 0.52f;

    // Compact layout font scales (smaller variants for panel display only)
    protected static final float COMPACT_TITLE_FONT_SCALE = 0.6f;  // Smaller title for compact mode
    protected static final float COMPACT_TIME_FONT_SCALE = 0.5f;  // Smaller time left for compact mode
    protected static final float COMPACT_COMPLETED_FONT_SCALE = 0.5f;  // Smaller completed label for compact mode

    // Mode flags
    protected final boolean showCloseButton;
    protected final boolean isPopupMode;
    protected final boolean showTitle; // false = embedded in a parent panel, true = standalone

    // Cached data
    protected JsonValue cachedChallengeData = null;
    protected boolean hasCachedData = false;

    // Callbacks
    protected PopupCloseListener popupCloseListener = null;
    /**
     * One-shot listener. The posted callbacks clear it before invoking it, so it answers only the
     * next success or failure. Setting it after data has already arrived does not fire it.
     */
    protected DataLoadListener dataLoadListener = null;

    // Mode state (for navigator in popup)
    protected int currentConsecutiveDays = 0;
    protected int currentBonusPercent = 0;

    // Singleton data listener
    private DailyChallengeDataManager.DataChangeListener singletonListener;

    // UI initialization tracking
    private boolean uiInitDeferred = false;
    private boolean uiInitialized = false;

    // Shared UI components
    protected Image boxBackground;
    protected Image descriptionBackground;

    protected Image bonusBackground;
    protected Image medalImage;
    protected Image timeLeftBackground;
    protected Image timeIcon;
    protected Button closeButton;
    protected Image barTrans;

    // Shared text elements
    protected SchnopsnLabel titleLabel;
    protected SchnopsnLabel challengeDescLabel;
    protected SchnopsnLabel rewardHeaderLabel;
    protected SchnopsnLabel bonusHeaderLabel;
    protected SchnopsnLabel totalHeaderLabel;
    protected SchnopsnLabel rewardLabel;
    protected SchnopsnLabel bonusLabel;
    protected SchnopsnLabel totalLabel;
    protected SchnopsnLabel timeLeftLabel;
    protected ChallengeIconImage challengeTypeIcon;

    /**
     * Constructs base box for both popup and panel modes.
     *
     * @param gameDelegate the game delegate
     * @param boxWidth width of the box
     * @param boxHeight height of the box
     * @param showCloseButton whether to show close button
     * @param isPopupMode true for centered popup, false for embedded panel
     * @param showTitle true to show title and background, false for minimal layout
     */
    protected DailyChallengeBoxBase(GameDelegate gameDelegate, float boxWidth, float boxHeight,
                                   boolean showCloseButton, boolean isPopupMode, boolean showTitle) {
        super(gameDelegate, boxWidth, boxHeight, Globals.BOX_ROUND);

        this.showCloseButton = showCloseButton;
        this.isPopupMode = isPopupMode;
        this.showTitle = showTitle;

        // An embedded panel drops the dimming overlay, while a popup keeps it. Nulling it matters
        // because the z-order inserts below check blackBg to choose index 1 or 0.
        if (!this.isPopupMode && blackBg != null){
            blackBg.remove();
            blackBg = null;
        }
        if (box != null){
            // The rounded box stays hidden. The visible frame is boxBackground, or the parent
            // panel in embedded mode.
            box.setVisible(false);
        }

        // Initialize common UI components
        initializeSharedUI();

        // Setup close button if requested
        if (showCloseButton) {
            setupCloseButton();
        }

        // Register for action events
        MessageReceiver.getInstance().addActionReceiver(this);

        // Register with singleton data manager
        singletonListener = new DailyChallengeDataManager.DataChangeListener() {
            @Override
            public void onChallengeDataChanged(JsonValue challengeData) {
                // Move to the render thread before touching fields or actors, whatever thread the
                // manager calls from.
                Gdx.app.postRunnable(() -> {
                    cachedChallengeData = challengeData;
                    hasCachedData = true;
                    // While UI init is deferred the data is only cached. act() applies it once the
                    // atlas is ready.
                    if (uiInitialized) {
                        updateChallengeDisplay(challengeData);
                    }
                    // Fire one-shot data load listener
                    if (dataLoadListener != null) {
                        // Cleared before the call, so the listener fires at most once. A listener
                        // set from inside the callback is kept, not wiped.
                        DataLoadListener listener = dataLoadListener;
                        dataLoadListener = null;
                        // A throwing callback is logged, so it cannot escape the posted runnable.
                        try {
                            listener.onDataLoaded();
                        } catch (Exception e) {
                            SchnopsnLog.e("Error in dataLoadListener callback: " + SchnopsnUtils.stackTraceToString(e));
                        }
                    }
                });
            }

            @Override
            public void onChallengeDataFetchFailed() {
                // A failed fetch leaves any cached data in place. Only the one-shot listener is
                // told.
                Gdx.app.postRunnable(() -> {
                    if (dataLoadListener != null) {
                        DataLoadListener listener = dataLoadListener;
                        dataLoadListener = null;
                        try {
                            listener.onDataLoadFailed();
                        } catch (Exception e) {
                            SchnopsnLog.e("Error in dataLoadListener failure callback: " + SchnopsnUtils.stackTraceToString(e));
                        }
                    }
                });
            }
        };
        // Registered for the lifetime of this box. dispose() must be called, or the manager keeps
        // referencing it and posting updates to it.
        DailyChallengeDataManager.getInstance().addDataChangeListener(singletonListener);

        // Load existing singleton data immediately if available
        if (DailyChallengeDataManager.getInstance().hasChallengeData()) {
            JsonValue existingData = DailyChallengeDataManager.getInstance().getChallengeData();
            if (existingData != null) {
                cachedChallengeData = existingData;
                hasCachedData = true;
                if (uiInitialized) {
                    // This runs inside the constructor, before any subclass constructor body.
                    // Subclass fields assigned there still hold default values when
                    // updateChallengeDisplay sees them.
                    updateChallengeDisplay(existingData);
                }
            }
        }

        // If already logged on, mark as confirmed
        if (MessageManager.getInstance().isLoggedOn()) {
            // Logon may have been confirmed before this box existed, when action 10 was already
            // delivered. Without this check logonConfirmed would stay false, and
            // showDailyChallenge would never fetch.
            logonConfirmed = true;
        }
    }

    /**
     * Updates UI with new challenge data.
     * Must be implemented by subclasses to handle their specific data structure.
     */
    protected abstract void updateChallengeDisplay(JsonValue challengeData);

    /**
     * Initializes mode-specific UI components.
     * Called after shared UI is initialized.
     */
    protected abstract void initializeSubclassUI();

    /**
     * Lays out mode-specific components.
     * Called during resize operations.
     */
    protected abstract void layoutSubclassComponents();

    /**
     * Initializes all shared UI components used by both popup and panel modes.
     * Defers actual initialization if the graphics atlas is not yet ready.
     */
    private void initializeSharedUI() {
        // Check if graphics atlas is ready
        if (!getAssetManager().isGraphicsAtlasReady()) {
            SchnopsnLog.v("DailyChallengeBoxBase: Deferring UI init - graphics atlas not ready");
            // act() checks this flag every frame and finishes init once the atlas reports ready.
            uiInitDeferred = true;
            return; // Will initialize later in act() when atlas is ready
        }

        // Atlas is ready - initialize immediately
        doInitializeSharedUI();
    }

    /**
     * Actually performs the UI initialization.
     * Called immediately if atlas is ready, or deferred via act() if not.
     */
    private void doInitializeSharedUI() {
        // Reached from the constructor or from act(). The guard and the flags set first make a
        // second call a no-op. From the constructor path, initializeSubclassUI runs before the
        // subclass constructor body.
        if (uiInitialized) return; // Already initialized
        uiInitialized = true;
        uiInitDeferred = false;

        // Time left background (no text, just background)
        timeLeftBackground = getAssetManager().getImage("png/ui/dailyChallenge_challengeWindow_stepTimeBg");
        // Art is drawn at twice its native size. The same ×2 is used for the other window
        // backgrounds.
        timeLeftBackground.setSize(timeLeftBackground.getWidth() * 2, timeLeftBackground.getHeight() * 2);
        addActor(timeLeftBackground);


        // Time icon - separate image so it renders on top of background
        timeIcon = getAssetManager().getImage("png/ui/dailyChallenge_icon_time");
        addActor(timeIcon);
        timeIcon.setScaling(Scaling.fit);
        // Keeps the icon above the time background and above anything added earlier.
        timeIcon.toFront();

        // Challenge type icon (shared by both modes)
        challengeTypeIcon = new ChallengeIconImage(gameDelegate);
        addActor(challengeTypeIcon);
        challengeTypeIcon.setScaling(Scaling.fit);

        // Call subclass-specific initialization
        initializeSubclassUI();

        SchnopsnLog.v("DailyChallengeBoxBase: UI initialized successfully");
    }

    /**
     * Checks if UI is fully initialized.
     */
    protected boolean isUIInitialized() {
        return uiInitialized;
    }

    /**
     * Sets up close button if enabled.
     */
    protected void setupCloseButton() {
        closeButton = getAssetManager().getButton("png/ui/dailyChallenge_challengeWindow_closeButton_unpressed",
                "png/ui/dailyChallenge_challengeWindow_closeButton_pressed");
        // The close button is drawn at 60% of its native size.
        float closeButtonScale = 0.6f; // Make close button smaller
        closeButton.setSize(closeButton.getWidth() * closeButtonScale, closeButton.getHeight() * closeButtonScale);
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Closing goes through fadeOut, so the popup close listener still fires.
                fadeOut();
            }
        });
        addActor(closeButton);
    }

    /**
     * Positions close button at top-right of background.
     * @param bgRightX right edge of background
     * @param bgTopY top edge of background
     */
    protected void layoutCloseButton(float bgRightX, float bgTopY) {
        // Only positioned when a background exists. In embedded mode the button keeps its earlier
        // position.
        if (showCloseButton && closeButton != null && boxBackground != null) {
            float buttonOffsetX = 74f;
            float buttonOffsetY = 30f;
            // The button's centre sits 74 left of and 30 below the background's top-right corner.
            closeButton.setPosition(bgRightX - buttonOffsetX, bgTopY - buttonOffsetY, Align.center);
        }
    }

    /**
     * Initializes background image (different for popup vs panel).
     */
    protected void initializeBackground() {
        if (showTitle) {
            // Standalone mode — show full background with title
            boxBackground = getAssetManager().getImage("png/ui/dailyChallenge_challengeWindow_bg");
            // Insert after blackBg in z-order so overlay renders behind background
            int insertIndex = (blackBg != null && blackBg.hasParent()) ? 1 : 0;
            // Index 1 puts the background directly above the dimming overlay, keeping the overlay
            // behind it. Index 0 is used when there is no overlay.
            addActorAt(insertIndex, boxBackground);
            boxBackground.setVisible(true);
        } else {
            // Embedded mode — no background, parent panel provides it
            boxBackground = null;
        }
    }

    /**
     * Calculates layout positions for background and derived elements.
     * @return Layout bounds information
     */
    protected LayoutBounds calculateLayoutBounds() {
        LayoutBounds bounds = new LayoutBounds();

        if (boxBackground != null) {
            float bgWidth = boxBackground.getPrefWidth();
            float bgHeight = boxBackground.getPrefHeight();

            if (bgWidth > 0 && bgHeight > 0) {
                // Scaled from the preferred (native) size, not the current size, so repeated
                // layouts do not compound. For example, 800x600 always becomes 1648x1236.
                boxBackground.setSize(bgWidth * BG_SCALE, bgHeight * BG_SCALE);
            }

            // Position at vertical center
            boxBackground.setPosition(getWidth() / 2, getHeight() * 0.51f, Align.center);

            // Calculate derived bounds
            bounds.centerX = boxBackground.getX() + boxBackground.getWidth() / 2;
            // Bounds are read after sizing and centring, so they describe the final on-screen
            // rectangle.
            bounds.topY = boxBackground.getY() + boxBackground.getHeight();
            bounds.bottomY = boxBackground.getY();
            bounds.leftX = boxBackground.getX();
            bounds.rightX = bounds.leftX + boxBackground.getWidth();
        } else {
            // Virtual background for embedded mode, derived from the panel dimensions
            float virtualBgWidth = getWidth() * 0.95f;
            float virtualBgHeight = getHeight() * 0.85f;
            float virtualBgCenterY = getHeight() * 0.51f;

            // For a 1000x800 panel: virtual 950x680 centred at y 408, giving top 748, bottom 68,
            // left 25, right 975.
            bounds.centerX = getWidth() / 2;
            bounds.topY = virtualBgCenterY + virtualBgHeight / 2;
            bounds.bottomY = virtualBgCenterY - virtualBgHeight / 2;
            bounds.leftX = (getWidth() - virtualBgWidth) / 2;
            bounds.rightX = bounds.leftX + virtualBgWidth;
        }

        return bounds;
    }

    /**
     * Helper class for layout bounds.
     */
    protected static class LayoutBounds {
        public float centerX;
        public float topY;
        public float bottomY;
        public float leftX;
        public float rightX;
    }

    /**
     * Creates reward section components (panels and labels).
     * Does not position them - that's done in layout.
     */
    protected void initializeRewardSection() {
        // Description background panel (alpha set dynamically based on mode)
        descriptionBackground = getAssetManager().getImage("png/ui/dailyChallenge_challengeWindow_challengeNameBg");
        descriptionBackground.setSize(descriptionBackground.getWidth() * 2, descriptionBackground.getHeight() * 2);
        // Popup mode starts with these hidden. The alpha applies only if a subclass shows them
        // later.
        descriptionBackground.getColor().a = isPopupMode ? 0.25f : 0.35f;
        descriptionBackground.setVisible(!isPopupMode);
        addActor(descriptionBackground);

        bonusBackground = getAssetManager().getImage("png/ui/dailyChallenge_challengeWindow_bonusBg");
        bonusBackground.setSize(bonusBackground.getWidth() * 2, bonusBackground.getHeight() * 2);
        bonusBackground.getColor().a = isPopupMode ? 0.25f : 0.35f;
        bonusBackground.setVisible(!isPopupMode);
        addActor(bonusBackground);

        // Colored bar overlay
        barTrans = getAssetManager().getImage("png/ui/white");
        // A white texture tinted through setColor gives a solid bar in C_LIGHT.
        barTrans.setColor(Globals.C_LIGHT);
        addActor(barTrans);
    }

    /**
     * Initializes shared challenge display components (labels and bars).
     */
    protected void initializeRewardLabels() {
        // Reward display labels
        rewardHeaderLabel = getAssetManager().getBigLabel(Globals.C_LIGHT);
        rewardHeaderLabel.setText(TranslationManager.translate("txtChallengeReward"));
        rewardHeaderLabel.setAlignment(Align.left);
        addActor(rewardHeaderLabel);

        bonusHeaderLabel = getAssetManager().getBigLabel(Globals.C_LIGHT);
        bonusHeaderLabel.setText(TranslationManager.translate("txtChallengeBonus"));
        bonusHeaderLabel.setAlignment(Align.left);
        addActor(bonusHeaderLabel);

        totalHeaderLabel = getAssetManager().getBigLabel(Globals.C_WHITE);
        totalHeaderLabel.setText(TranslationManager.translate("txtChallengeTotal"));
        totalHeaderLabel.setAlignment(Align.left);
        addActor(totalHeaderLabel);

        rewardLabel = getAssetManager().getBigLabel(Globals.C_LIGHT);
        // "--" is shown until challenge data fills the amounts.
        rewardLabel.setText(TranslationManager.translate("txtChallengeCreditsFormat", "--"));
        rewardLabel.setAlignment(Align.left);
        addActor(rewardLabel);

        bonusLabel = getAssetManager().getBigLabel(Globals.C_LIGHT);
        bonusLabel.setText(TranslationManager.translate("txtChallengeCreditsFormat", "--"));
        bonusLabel.setAlignment(Align.left);
        addActor(bonusLabel);

        totalLabel = getAssetManager().getBigLabel(Globals.C_WHITE);
        totalLabel.setText(TranslationManager.translate("txtChallengeCreditsFormat", "--"));
        totalLabel.setAlignment(Align.left);
        addActor(totalLabel);

        medalImage = getAssetManager().getImage("png/ui/dailyChallenge_medal");
        addActor(medalImage);
        medalImage.setVisible(true);
    }

    /**
     * Resizes and adjusts common UI elements.
     * Protected to allow subclasses to adjust their own layouts.
     */
    protected void resizeAndLayout(float availableWidth, float availableHeight) {
        // Rebuild the (hidden) background box at the new size
        if (box != null) {
            // The old box is removed first, otherwise each resize would stack another box.
            box.remove();
        }
        box = getAssetManager().getBoxRound(availableWidth, availableHeight, Globals.BOX_ROUND);
        // The component's size is taken from the rebuilt box.
        setSize(box.getWidth(), box.getHeight());
        alignToCenter(box);
        // Insert box right after blackBg
        int insertIndex = (blackBg != null && blackBg.hasParent()) ? 1 : 0;
        // Same z-order rule as initializeBackground: directly above the overlay if there is one.
        addActorAt(insertIndex, box);
        box.setVisible(false);
        // Re-position boxBackground above the box (it was added in initializeBackground before box)
        if (boxBackground != null) {
            boxBackground.remove();
            // Re-inserted so boxBackground sits directly above the box, whatever order they were
            // added in.
            addActorAfter(box, boxBackground);
        }

        // Only layout subclass components if UI is initialized
        if (uiInitialized) {
            // Before deferred init, subclass actors may not exist. act() runs this layout once
            // init completes.
            layoutSubclassComponents();
        }
    }

    /**
     * Positions title label.
     * @return Y position after title
     */
    protected float layoutTitle(float centerX, float topY) {
        final float titleHeight = 40f;
        float currentY = topY;

        if (boxBackground != null) {
            if (isPopupMode) {
                // Popup: keep relative to background top
                float titleTopOffset = 80f;
                // Popup: the title centre sits 80 below the background top.
                currentY = topY - titleTopOffset;
            } else {
                // Panel: fixed offset from the background top
                float titleTopOffset = -400f;
                currentY = topY - titleTopOffset - (titleHeight / 2);
            }

            if (showTitle && titleLabel != null) {
                float bgWidth = boxBackground.getWidth();
                float horizontalPadding = 80f;
                float titleWidth = bgWidth - horizontalPadding;

                titleLabel.setSize(titleWidth, titleHeight);
                titleLabel.setPosition(centerX, currentY, Align.center);
                // The next section starts the title height plus a 36 gap below the title centre.
                currentY -= (titleHeight + 36f);
            } else {
                currentY -= 50f;
            }
        } else {
            // No background: add spacing from top
            float titleTopOffset = -80f;
            // Subtracting a negative offset moves currentY 80 above topY.
            currentY = topY - titleTopOffset;
        }

        return currentY;
    }

    /**
     * Positions description section.
     * @return Y position after description
     */
    protected float layoutDescriptionSection(float centerX, float currentY) {
        final float descBgWidth = 1400f;        // Fixed background width
        float descAutoHeight = 180f;             // Height used for background, icon and text positioning
        final float descHorizontalPadding = 60f;
        final float descIconLeftOffset = 160f;
        final float descIconLabelGap = 40f;

        // Auto-calculate height from drawable aspect ratio (slightly taller for padding)
        if (descriptionBackground != null && descriptionBackground.getDrawable() != null) {
            float drawableWidth = descriptionBackground.getDrawable().getMinWidth();
            float drawableHeight = descriptionBackground.getDrawable().getMinHeight();
            if (drawableWidth > 0 && drawableHeight > 0) {
                float crop = 0.12f;
                // Example: a 700x90 drawable gives 1400 × 90/700 × 1.12 = 201.6 as the band
                // height.
                descAutoHeight = descBgWidth * (drawableHeight / drawableWidth) * (1f + crop);
            }
        }

        // Description background
        if (descriptionBackground != null) {
            descriptionBackground.setSize(descBgWidth, descAutoHeight);
            // Centred at currentY minus half the height, so the band's top edge lies at currentY.
            descriptionBackground.setPosition(centerX, currentY - descAutoHeight / 2, Align.center);
        }

        // Compute shared layout values from background bounds
        float descBgLeftX = centerX - descBgWidth / 2;
        float imageSize = 260f;
        // The icon centre is 160 right of the band's left edge.
        float imageLeftX = descBgLeftX + descIconLeftOffset;

        // Challenge type icon (anchored to background left)
        if (challengeTypeIcon != null) {
            challengeTypeIcon.setSize(imageSize, imageSize);
            challengeTypeIcon.setPosition(imageLeftX, currentY - descAutoHeight / 2, Align.center);
            challengeTypeIcon.toFront();
        }

        // Description text (right of the icon)
        float textLeftX = imageLeftX + imageSize / 2 + descIconLabelGap;
        // With these values, text starts 160 + 130 + 40 = 330 from the band's left edge and is
        // 1400 − 330 − 60 = 1010 wide.
        float textAreaWidth = descBgWidth - (textLeftX - descBgLeftX) - descHorizontalPadding;

        if (challengeDescLabel != null) {
            // Leaves 20 free above and below the text inside the band.
            challengeDescLabel.setSize(textAreaWidth, descAutoHeight - 40);
            challengeDescLabel.setAlignment(Align.left);
            challengeDescLabel.setPosition(textLeftX, currentY - descAutoHeight / 2, Align.left);
            challengeDescLabel.setWrap(true);
        }

        // Returns the bottom edge of the description band.
        return currentY - descAutoHeight;
    }

    /**
     * Applies font scales to shared labels (common attributes only).
     * Mode-specific attributes like colors and alignment are handled by subclasses.
     */
    protected void applyCommonFontScales() {
        if (titleLabel != null) titleLabel.fontScaleWithRatio(TITLE_FONT_SCALE);
        if (challengeDescLabel != null) challengeDescLabel.fontScaleWithRatio(DESC_FONT_SCALE);

        if (timeLeftLabel != null) timeLeftLabel.fontScaleWithRatio(STEPS_TIME_FONT_SCALE);
        if (rewardHeaderLabel != null) rewardHeaderLabel.fontScaleWithRatio(REWARD_BONUS_FONT_SCALE);
        if (bonusHeaderLabel != null) bonusHeaderLabel.fontScaleWithRatio(REWARD_BONUS_FONT_SCALE);
        if (totalHeaderLabel != null) totalHeaderLabel.fontScaleWithRatio(TOTAL_FONT_SCALE);
        if (rewardLabel != null) rewardLabel.fontScaleWithRatio(REWARD_BONUS_FONT_SCALE);
        if (bonusLabel != null) bonusLabel.fontScaleWithRatio(REWARD_BONUS_FONT_SCALE);
        if (totalLabel != null) totalLabel.fontScaleWithRatio(TOTAL_FONT_SCALE);
    }

    /**
     * Public API: Refresh challenge data.
     * Asks the singleton data manager to fetch challenge data.
     */
    public void refreshChallengeData() {
        DailyChallengeDataManager.getInstance().fetchChallengeData();
    }

    /**
     * Public API: Force refresh challenge data.
     * Asks the singleton data manager to refetch immediately.
     */
    public void refreshChallengeDataForce() {
        DailyChallengeDataManager.getInstance().forceRefetch();
    }

    /**
     * Public API: Show daily challenge popup (only works in popup mode).
     */
    public void showDailyChallenge() {
        // If daily challenge is disabled in settings, do not show the popup
        if (!SchnopsnSettingsData.getInstance().isDailyChallengeActive()) {
            SchnopsnLog.i("DailyChallengeBoxBase: Daily challenges disabled, not showing popup");
            return;
        }

        if (!isPopupMode) {
            SchnopsnLog.w("showDailyChallenge() called on an embedded DailyChallengeBoxBase. Ignoring.");
            return;
        }

        // Without confirmed logon nothing is fetched here. A later call, or refreshChallengeData,
        // has to request the data.
        if (!hasCachedData && logonConfirmed) {
            DailyChallengeDataManager.getInstance().fetchChallengeData();
        }

        // Brought to front so the popup draws over siblings added after it.
        this.toFront();
        fadeIn();
    }

    /**
     * Public API: Set callback for popup close (only works in popup mode).
     */
    public void setPopupCloseListener(PopupCloseListener listener) {
        this.popupCloseListener = listener;
    }

    /**
     * Public API: Set callback for async data load.
     * Fires once when challenge data arrives (or fetch fails), then auto-clears.
     */
    public void setDataLoadListener(DataLoadListener listener) {
        // Replaces any pending listener. The replaced one is never called.
        this.dataLoadListener = listener;
    }

    /**
     * Public API: Check if data is available.
     */
    public boolean hasData() {
        return hasCachedData;
    }

    /**
     * Public API: Get background dimensions for sizing calculations.
     *
     * @return float array with [width, height] of the background at its current scale
     */
    public float[] getBackgroundDimensions() {
        if (boxBackground != null) {
            // This is the scaled size only after calculateLayoutBounds has run. Before that it is
            // the image's unscaled size.
            return new float[] { boxBackground.getWidth(), boxBackground.getHeight() };
        }
        // Fallback to current dimensions
        return new float[] { getWidth(), getHeight() };
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // Trigger callback if set (popup mode only)
        if (popupCloseListener != null) {
            SchnopsnLog.i("DailyChallengeBoxBase: Triggering popup close listener");
            // Capture listener reference for the delayed task
            final PopupCloseListener listener = popupCloseListener;
            // Clear listener reference immediately to prevent double-calls
            popupCloseListener = null;
            // Delayed by the box fade-out time, so the listener runs after the fade has finished.
            // libGDX Timer tasks run on the render thread.
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    try {
                        listener.onPopupClosed();
                    } catch (Exception e) {
                        SchnopsnLog.e("Error in popup close listener: " + SchnopsnUtils.stackTraceToString(e));
                    }
                }
            }, Globals.boxFadeOutTime);
        }
    }

    // IMessageActionReceiver implementation
    @Override
    public void actionReceived(int action) {
        // Action 10: logon confirmed
        if (action == 10) {
            // This code must match the single entry returned by getReactions.
            logonConfirmed = true;
        }
    }

    @Override
    public int[] getReactions() {
        return new int[]{ 10 };
    }

    @Override
    public String getReceiverName() {
        return "DailyChallengeBoxBase";
    }

    /**
     * Override act() to handle deferred UI initialization.
     * If atlas wasn't ready at startup, wait here until it is.
     */
    @Override
    public void act(float delta) {
        super.act(delta);

        // Handle deferred UI initialization
        if (uiInitDeferred && !uiInitialized && getAssetManager().isGraphicsAtlasReady()) {
            SchnopsnLog.v("DailyChallengeBoxBase: Atlas now ready, completing deferred UI init");
            doInitializeSharedUI();
            // resizeAndLayout skipped subclass layout while init was pending, so it is done here.
            layoutSubclassComponents();

            // Update display if we already have cached data
            if (hasCachedData && cachedChallengeData != null) {
                updateChallengeDisplay(cachedChallengeData);
            }
        }

        // Update time display only while on stage and visible
        if (getStage() != null && isVisible() && !expiresAt.isEmpty()) {
            // Counts only while on stage and visible. After reappearing, the first refresh comes
            // within one second.
            timeUpdateTimer += delta;
            if (timeUpdateTimer >= TIME_UPDATE_INTERVAL) {
                timeUpdateTimer = 0;
                updateTimeDisplay();
            }
        }
    }

    /**
     * Cleanup: remove singleton listener and message receivers.
     */
    public void dispose() {
        // Remove from MessageReceiver
        MessageReceiver.getInstance().removeActionReceiver(this);

        // Remove from singleton data manager
        if (singletonListener != null) {
            // Nulled so a second dispose() skips the manager call.
            DailyChallengeDataManager.getInstance().removeDataChangeListener(singletonListener);
            singletonListener = null;
        }
    }

    // ============ Time Tracking Methods ============

    /**
     * Calculate time remaining and format as HH:MM:SS.
     */
    protected String calculateTimeLeft(String expiresAt) {
        // expiresAt must not be null. This check runs outside the try, so a null would throw from
        // here.
        if (expiresAt.isEmpty()) {
            return TranslationManager.translate("txtChallengeTimeExpired");
        }

        try {
            Date expiresDate = EXPIRES_DATE_FORMAT.parse(expiresAt);
            REUSABLE_DATE.setTime(System.currentTimeMillis());
            long diffMs = expiresDate.getTime() - REUSABLE_DATE.getTime();

            // Zero or past expiry returns the translated zero text rather than a formatted
            // countdown.
            if (diffMs <= 0) {
                return TranslationManager.translate("txtChallengeTimeZero");
            }

            // Example: 3,723,000 ms gives 01:02:03. Hours are not capped at 24, so 90,000,000 ms
            // gives 25:00:00. 3,600,000 fits easily in int arithmetic.
            long hours = diffMs / (1000 * 60 * 60);
            long minutes = (diffMs % (1000 * 60 * 60)) / (1000 * 60);
            long seconds = (diffMs % (1000 * 60)) / 1000;

            return String.format("%02d:%02d:%02d", hours, minutes, seconds);

        } catch (Exception e) {
            SchnopsnLog.e("Failed to parse expires_at timestamp: " + SchnopsnUtils.stackTraceToString(e));
            // A bad timestamp logs an error and returns the default text on every one-second tick
            // while it stays unparseable.
            return TranslationManager.translate("txtChallengeTimeDefault");
        }
    }

    /**
     * Update the time display label with current countdown.
     * When the countdown reaches 00:00:00, wait 2 seconds
     * then force a refetch of the challenge data once.
     */
    protected void updateTimeDisplay() {
        // A no-op until a subclass creates timeLeftLabel and sets expiresAt.
        if (timeLeftLabel != null && !expiresAt.isEmpty()) {
            String timeLeftStr = calculateTimeLeft(expiresAt);
            timeLeftLabel.setText(timeLeftStr);

            // If expired, trigger one-time refresh after a short delay
            if ("00:00:00".equals(timeLeftStr) && !wasExpired && isVisible()) {
                // Set before the thread starts, so the following ticks do not start more threads.
                wasExpired = true;

                // Spawn a background thread that sleeps then refreshes via the UI thread
                new Thread(() -> {
                    try {
                        // Sleep 2 seconds on the background thread (not the game loop)
                        Thread.sleep(2000);
                        // The sleep happens off the render thread, so frames are not stalled. The
                        // refetch and card refresh are posted back to the render thread.
                        Gdx.app.postRunnable(() -> {
                            SchnopsnLog.i("DailyChallengeBoxBase: Timer expired, forcing singleton refetch");
                            DailyChallengeDataManager.getInstance().forceRefetch();

                            try {
                                // An error here is swallowed, so it does not escape the runnable
                                // after the refetch has already been requested.
                                ChallengeCenter.refreshChallengeCard();
                            } catch (Exception e) {
                                // ignore
                            }
                        });
                    } catch (InterruptedException e) {
                        SchnopsnLog.e("Interrupted while waiting to refresh challenge: " +
                            SchnopsnUtils.stackTraceToString(e));
                    }
                }).start();
            }
        }
    }
}

package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * DailyChallengeBox - UI component for displaying daily challenges.
 * Extends DailyChallengeBoxBase which provides all shared functionality.
 *
 * This class implements the unique layout for DailyChallengeBox:
 * - Two panels: Description and Steps/Progress
 * - Bonus Table and Progress bar in bottom area
 *
 * Can be used in two modes:
 * - Popup mode (isPopupMode = true): Standalone dialog
 * - Embedded mode (isPopupMode = false): Inline content for a parent screen, no close button.
 */
public class DailyChallengeBox extends DailyChallengeBoxBase {

    private Image stepsBackground;
    private Image stepsProgressBar;
    private SchnopsnLabel stepsLabel;
    private Image stepIcon;
    private SchnopsnLabel bonusLevelLabel;

    // Dynamic tracking for Steps progress bar
    private float currentStepTimeWidth = 0;
    private float currentStepTimeHeight = 0;
    private float stepProgressInsetX = 0;
    private float stepProgressInsetY = 0;

    // Reroll button (rewarded-video mechanic)
    private com.badlogic.gdx.scenes.scene2d.Group rerollButton;
    private Image rerollBg;
    private Image rerollIcon;
    private SchnopsnLabel rerollLabel;
    private float rerollCheckTimer = 0f;
    private static final java.util.Set<String> rerollLogged = new java.util.HashSet<String>();

    // Snapshot of what is currently shown. After a reroll the newly drawn task is held
    // in pendingSwapData until the swap animation applies it.
    private JsonValue lastDrawnData = null;   // what the player currently sees
    private JsonValue pendingSwapData = null; // newly drawn task, applied by the swap animation
    private boolean applyingSwap = false;     // true while we apply data during a swap

    // Gold banner shown after a task swap when there is no visible title label
    private SchnopsnLabel swapBadgeLabel;

    // Task-swap animation scheduled after a reroll
    private boolean swapAnimationPending = false;
    private float swapAnimationDelay = 0f;

    /**
     * Creates a new DailyChallengeBox in popup mode (standalone dialog)
     * with a close button.
     */
    public DailyChallengeBox(GameDelegate gameDelegate) {
        this(gameDelegate, true, true, true);
    }

    /**
     * Creates a new DailyChallengeBox with configurable mode.
     *
     * @param gameDelegate The game delegate
     * @param showCloseButton Whether to show a close button
     * @param isPopupMode Whether this is standalone popup mode
     * @param showTitle Whether to show the title label
     */
    public DailyChallengeBox(GameDelegate gameDelegate, boolean showCloseButton, boolean isPopupMode, boolean showTitle) {
        super(gameDelegate, 1500, 1000, showCloseButton, isPopupMode, showTitle);

        // Layout components if UI is already initialized
        if (isUIInitialized()) {
            // This runs after this class's field initializers. So the step-bar size and insets
            // that layout caches here are not reset to their initial zeros.
            layoutSubclassComponents();
        }

        // Check logon status
        if (MessageManager.getInstance().isLoggedOn()) {
            logonConfirmed = true;
        }

        // Start hidden if in popup mode
        if (isPopupMode) {
            // In popup mode the box starts hidden and must be faded in by its owner.
            fadeOutPromtly();
        } else {
            // In embedded mode, start visible
            setVisible(true);
        }
    }

    /**
     * Creates an embedded DailyChallengeBox for use in another screen.
     * No close button.
     */
    public static DailyChallengeBox createEmbedded(GameDelegate gameDelegate) {
        return new DailyChallengeBox(gameDelegate, false, false, true);
    }

    /**
     * Creates an embedded DailyChallengeBox with a specific size.
     *
     * @param gameDelegate The game delegate
     * @param width Target width
     * @param height Target height
     */
    public static DailyChallengeBox createEmbedded(GameDelegate gameDelegate, float width, float height) {
        DailyChallengeBox box = new DailyChallengeBox(gameDelegate, false, false, true);
        // Embedded boxes are resized after construction, so layout runs again with the requested
        // size.
        box.resizeAndLayout(width, height);
        return box;
    }

    /**
     * Creates an embedded DailyChallengeBox WITHOUT the title text.
     * No close button.
     */
    public static DailyChallengeBox createEmbeddedNoTitle(GameDelegate gameDelegate) {
        return new DailyChallengeBox(gameDelegate, false, false, false);
    }

    /**
     * Creates an embedded DailyChallengeBox WITHOUT the title text, with a specific size.
     *
     * @param gameDelegate The game delegate
     * @param width Target width
     * @param height Target height
     */
    public static DailyChallengeBox createEmbeddedNoTitle(GameDelegate gameDelegate, float width, float height) {
        DailyChallengeBox box = new DailyChallengeBox(gameDelegate, false, false, false);
        box.resizeAndLayout(width, height);
        return box;
    }

    @Override
    protected void initializeSubclassUI() {
        // Background
        initializeBackground();

        // Reward section images via shared base
        initializeRewardSection();

        // Set Transparency (Alpha)
        descriptionBackground.getColor().a = 0.25f;
        bonusBackground.getColor().a = 0.25f;

        // Steps Progress Area (inside bar)
        stepsBackground = getAssetManager().getImage("png/ui/dailyChallenge_challengeWindow_stepTimeBg");
        // Scale up steps background
        stepsBackground.setSize(stepsBackground.getWidth() * 2, stepsBackground.getHeight() * 2);
        stepsBackground.getColor().a = 0.5f;
        addActor(stepsBackground);

        // Dynamic Progress Bar for Steps
        stepsProgressBar = getAssetManager().getImage("png/ui/white");
        stepsProgressBar.setColor(Globals.C_BROWN);
        // The alpha is set after setColor, because setColor also takes its alpha from C_BROWN.
        stepsProgressBar.getColor().a = 0.2f; // Lower alpha for "active" area
        addActor(stepsProgressBar);

        // Time Left Area
        timeLeftBackground.getColor().a = 0.5f;

        // Step Completed Icon
        stepIcon = getAssetManager().getImage("png/ui/dailyChallenge_icon_completed");
        addActor(stepIcon);
        stepIcon.setScaling(com.badlogic.gdx.utils.Scaling.fit);

        // Labels
        initializeLabels();

        // Reward labels via shared base
        initializeRewardLabels();

        // Bonus level label (unique to DailyChallengeBox)
        bonusLevelLabel = getAssetManager().getBigLabel(isPopupMode ? Globals.C_BROWN : Globals.C_WHITE);
        // Placeholder "10" until data arrives. It matches the default bonus percent used when the
        // payload has none.
        bonusLevelLabel.setText(TranslationManager.translate("txtChallengeBonusLevel", "10"));
        bonusLevelLabel.setAlignment(com.badlogic.gdx.utils.Align.center);
        addActor(bonusLevelLabel);

        // Reroll button — hidden until a reroll is actually possible.
        rerollButton = new com.badlogic.gdx.scenes.scene2d.Group();
        rerollButton.setVisible(false);
        rerollBg = getAssetManager().getNinePatchImage("png/ui/banner_gold",
                REROLL_W, REROLL_H, 30, 30, 30, 30);
        rerollButton.addActor(rerollBg);
        rerollIcon = getAssetManager().getImage("png/ui/icon_video_reward");
        rerollIcon.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
        rerollButton.addActor(rerollIcon);
        rerollLabel = getAssetManager().getLabel(Globals.F_BIG_BUTTON, Color.WHITE);
        rerollLabel.setText(TranslationManager.translate("btnChallengeReroll"));
        rerollLabel.setAlignment(com.badlogic.gdx.utils.Align.center);
        rerollLabel.setWrap(false);
        rerollLabel.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
        rerollLabel.setDrawDirect(true);
        rerollButton.addActor(rerollLabel);
        rerollButton.addListener(getAssetManager().getButtonSoundClickListener());
        rerollButton.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
            @Override
            public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event,
                                     float x, float y, int pointer, int button) {
                boolean r = super.touchDown(event, x, y, pointer, button);
                // Darkens only if the touch was accepted. touchUp always restores full white, so a
                // press cannot leave the button tinted.
                if (r) rerollBg.setColor(0.88f, 0.88f, 0.88f, 1f); // slight press darken
                return r;
            }
            @Override
            public void touchUp(com.badlogic.gdx.scenes.scene2d.InputEvent event,
                                float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                rerollBg.setColor(1f, 1f, 1f, 1f);
            }
            @Override
            public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                onRerollClicked();
            }
        });
        addActor(rerollButton);
        layoutRerollButtonContent();
    }

    // Reroll button size
    private static final float REROLL_W = 560f;
    /**
     * These are compile-time constants. They hold their values even when read in
     * initializeSubclassUI before this object's own field initializers have run.
     */
    private static final float REROLL_H = 92f;

    /** Layouts the icon + label inside the reroll button, shrink-to-fit. */
    private void layoutRerollButtonContent() {
        float pad = 18f;
        // With a pad of 18 the icon is 92 − 36 = 56 px square.
        float ic = REROLL_H - 2f * pad;     // ~56px icon
        rerollBg.setSize(REROLL_W, REROLL_H);
        rerollBg.setPosition(0, 0);
        rerollIcon.setSize(ic, ic);
        rerollIcon.setPosition(pad + 6f, REROLL_H / 2f, com.badlogic.gdx.utils.Align.left);
        // The text starts at 18 + 56 + 18 = 92, leaving 560 − 92 − 18 = 450 px for the label.
        float textX = pad + ic + 18f;
        float textW = REROLL_W - textX - pad;
        rerollLabel.setSize(textW, REROLL_H);
        rerollLabel.setPosition(textX, 0);
        float scale = rerollLabel.getStyle().font.getScaleX() * 0.85f;
        rerollLabel.setFontScale(scale);
        rerollLabel.layout();
        // The loop is capped at 8 shrink steps. The smallest scale is 0.85 × 0.92^8 ≈ 0.44 of the
        // font's base scale, even if the text still does not fit.
        int guard = 0;
        while (rerollLabel.getPrefWidth() > textW && guard < 8) {
            scale *= 0.92f;
            rerollLabel.setFontScale(scale);
            rerollLabel.layout();
            guard++;
        }
    }

    private void initializeLabels() {
        // Title only if showTitle is true
        if (showTitle) {
            titleLabel = getAssetManager().getBigLabel(Globals.C_WHITE);
            titleLabel.setText(TranslationManager.translate("txtDailyChallengeTitle"));
            titleLabel.setAlignment(com.badlogic.gdx.utils.Align.center);
            addActor(titleLabel);
        }

        // Description
        challengeDescLabel = getAssetManager().getBigLabel(Globals.C_WHITE);
        challengeDescLabel.setText(""); // Loading
        challengeDescLabel.setAlignment(com.badlogic.gdx.utils.Align.center);
        addActor(challengeDescLabel);

        // Steps Text (e.g. 1 / 5)
        stepsLabel = getAssetManager().getBigLabel(Globals.C_BROWN);
        stepsLabel.setText(TranslationManager.translate("txtChallengeProgressDefault"));
        stepsLabel.setAlignment(com.badlogic.gdx.utils.Align.center);
        addActor(stepsLabel);

        // Time Left Info
        timeLeftLabel = getAssetManager().getBigLabel(Globals.C_BROWN);
        timeLeftLabel.setText(TranslationManager.translate("txtChallengeTimeDefault"));
        timeLeftLabel.setAlignment(com.badlogic.gdx.utils.Align.center);
        addActor(timeLeftLabel);
    }

    @Override
    protected void layoutSubclassComponents() {
        layoutComponents();
    }

    private void layoutComponents() {
        // Use inherited helper to calculate layout bounds
        LayoutBounds bounds = calculateLayoutBounds();

        // Apply font scales
        applyFontScales();

        // Layout title, close button, and description section using base class helpers
        layoutCloseButton(bounds.rightX, bounds.topY);
        float currentY = layoutTitle(bounds.centerX, bounds.topY);
        currentY = layoutDescriptionSection(bounds.centerX, currentY);

        // Layout bonus and progress section
        layoutBonusAndProgressSection(bounds.centerX, currentY);
    }

    private void applyFontScales() {
        // Apply common font scales via base class
        applyCommonFontScales();

        // DailyChallengeBox-specific font scales for steps/bonus labels
        if (stepsLabel != null) stepsLabel.fontScaleWithRatio(0.58f);
        if (bonusLevelLabel != null) bonusLevelLabel.fontScaleWithRatio(0.52f);
    }

    private void layoutBonusAndProgressSection(float bgCenterX, float descBottomY) {
        // Layout all items in the "Bonus / Progress" area, centered below description
        float descBgWidth = 1400f;
        // The description panel width is fixed at 1400, so its left edge is centerX − 700. The
        // bonus table spans 1120 starting at centerX − 966.
        float descBgLeftX = bgCenterX - (descBgWidth / 2);

        // Bonus Table (left)
        float bonusTableWidth = descBgWidth * 0.8f;
        float bonusSectionHeight = 220f;
        float bonusLeftX = descBgLeftX - 266f;
        // Anchor content to descBottomY (desc bottom) instead of fixed Y to maintain 'floating' gap
        float bonusY = descBottomY - 60f; // Gap from description bottom
        // The bonus background is centered at centerX − 406, 100 below bonusY.
        bonusBackground.setPosition(bonusLeftX + (bonusTableWidth / 2), bonusY - (bonusSectionHeight / 2) + 10f, Align.center);

        // Steps Progress Area (right)
        float stepTimeWidth = 540f;
        float stepTimeHeight = 90f;
        // The step and time column is centered at centerX + 428. The steps row is 18 below bonusY
        // and the time row 130 below it, leaving a 22 px gap between the two 90-high boxes.
        float stepTimeX = bonusLeftX + bonusTableWidth + 274f;
        // Align based on bonus Y
        float stepsY = bonusY - (bonusSectionHeight / 2) + 92f;
        float timeY = bonusY - (bonusSectionHeight / 2) - 20f;

        // Steps background
        stepsBackground.setSize(stepTimeWidth, stepTimeHeight);
        stepsBackground.setPosition(stepTimeX, stepsY, Align.center);

        // Cache size and insets for dynamic progress updates
        currentStepTimeWidth = stepTimeWidth;
        currentStepTimeHeight = stepTimeHeight;
        // At least 6 px horizontally. At height 90 this gives 10.8 horizontal and 9 vertical
        // insets, leaving a 72 px high inner bar.
        stepProgressInsetX = Math.max(6f, currentStepTimeHeight * 0.12f);
        stepProgressInsetY = currentStepTimeHeight * 0.10f;

        // Inner progress bar starts with zero width
        // Left anchor so it grows from left
        if (stepsProgressBar != null) {
            float initialHeight = Math.max(0, stepTimeHeight - (2f * stepProgressInsetY));
            stepsProgressBar.setSize(0, initialHeight);
            float leftX = stepTimeX - (stepTimeWidth / 2) + stepProgressInsetX;
            // Align.center | Align.left anchors the left edge at leftX and the vertical center at
            // stepsY, so width changes grow the bar to the right only.
            stepsProgressBar.setPosition(leftX, stepsY, Align.center | Align.left);
        }

        timeLeftBackground.setSize(stepTimeWidth, stepTimeHeight);
        timeLeftBackground.setPosition(stepTimeX, timeY, Align.center);

        float iconSize = 52f;
        // Left align icon to background
        float stepsIconX = stepTimeX - (stepTimeWidth / 2) + 44f;
        if (stepIcon != null) {
            stepIcon.setSize(iconSize, iconSize);
            stepIcon.setPosition(stepsIconX, stepsY, Align.center);
        }

        // Center text over full background (overlapping icon)
        stepsLabel.setSize(stepTimeWidth, stepTimeHeight);
        stepsLabel.setAlignment(Align.center);
        stepsLabel.setPosition(stepTimeX, stepsY, Align.center);

        float timeIconX = stepTimeX - (stepTimeWidth / 2) + 40f;
        if (timeIcon != null) {
            timeIcon.setSize(iconSize, iconSize);
            timeIcon.setPosition(timeIconX, timeY, Align.center);
            timeIcon.toFront();
        }

        // Center text over full background (overlapping icon)
        timeLeftLabel.setSize(stepTimeWidth, stepTimeHeight);
        timeLeftLabel.setAlignment(Align.center);
        timeLeftLabel.setPosition(stepTimeX, timeY, Align.center);

        // Bonus Level Label (Below Time Left)
        float bonusLevelY = timeY - (stepTimeHeight / 2) - 50f;
        // The bonus level label is 225 below bonusY, under the time row in the same column.
        float adjustedBonusLevelX = stepTimeX;
        bonusLevelLabel.setPosition(adjustedBonusLevelX, bonusLevelY, Align.center);

        // Layout Bonus Table items (Reward Text + Medal) - "Schnopsn Bonus Table"

        float rowTopY = bonusY - (bonusSectionHeight * 0.25f) + 35f;
        // The reward rows sit 20 and 80 below bonusY, with values 340 to the right of their
        // headers. The header column starts at centerX − 656.
        float rewardRowGap = 60f;
        float rewardColumnGap = 340f;
        float rewardTableLeftX = bonusLeftX + bonusTableWidth - 810f;

        float medalSize = 252f;
        float medalX = bonusLeftX + bonusTableWidth - 130f;
        medalImage.setSize(medalSize, medalSize);
        // The medal center is at centerX + 24, 110 below bonusY. It is brought to the front so it
        // overlaps the table.
        medalImage.setPosition(medalX, bonusY - (bonusSectionHeight / 2), Align.center);
        medalImage.setRotation(25f);
        medalImage.toFront();

        rewardHeaderLabel.setAlignment(Align.left);
        bonusHeaderLabel.setAlignment(Align.left);
        totalHeaderLabel.setAlignment(Align.left);
        rewardLabel.setAlignment(Align.left);
        bonusLabel.setAlignment(Align.left);
        totalLabel.setAlignment(Align.left);

        rewardHeaderLabel.setPosition(rewardTableLeftX, rowTopY, Align.center);
        rewardLabel.setPosition(rewardTableLeftX + rewardColumnGap, rowTopY, Align.center);
        bonusHeaderLabel.setPosition(rewardTableLeftX, rowTopY - rewardRowGap, Align.center);
        bonusLabel.setPosition(rewardTableLeftX + rewardColumnGap, rowTopY - rewardRowGap, Align.center);

        // Separator transition bar via shared base
        if (barTrans != null) {
            // The separator sits 130 below bonusY, between the bonus row and the total row.
            float barY = bonusY - (bonusSectionHeight / 2) - 20f;
            float barWidth = bonusTableWidth * 0.48f;
            barTrans.setSize(barWidth, 4f);
            barTrans.setPosition(bonusLeftX + (bonusTableWidth / 2), barY, Align.center);
        }

        // The total row is 180 below bonusY, under the separator.
        float totalRowY = rowTopY - rewardRowGap - 100f;
        totalHeaderLabel.setPosition(rewardTableLeftX, totalRowY, Align.center);
        totalLabel.setPosition(rewardTableLeftX + rewardColumnGap, totalRowY, Align.center);

        // Reroll button (centered in the bottom area — only visible when active).
        // Fixed size so the label can never stretch the button out of the panel.
        if (rerollButton != null) {
            rerollButton.setSize(REROLL_W, REROLL_H);
            // The reroll button is 280 below bonusY, centered under the bonus table.
            rerollButton.setPosition(bonusLeftX + bonusTableWidth / 2, totalRowY - 100f,
                    com.badlogic.gdx.utils.Align.center);
            rerollButton.toFront();
        }
    }

    private void updateProgressBar(int progress, int target) {
        // A target of 0 or less would divide by zero. A zero cached width means layout has not run
        // yet, so there is nothing to size against.
        if (stepsProgressBar == null || target <= 0 || currentStepTimeWidth <= 0) return;

        // Progress is clamped to 0..1, so over-completion fills the bar and negative progress
        // leaves it empty. Example: progress 3, target 5 with the 540x90 step area gives insets
        // 10.8 and 9. That makes an available width of 518.4, a bar 311.04 wide and 72 high.
        float progressRatio = Math.max(0, Math.min(1, (float) progress / target));
        float availableWidth = Math.max(0, currentStepTimeWidth - (2f * stepProgressInsetX));
        float progressWidth = availableWidth * progressRatio;
        float progressHeight = Math.max(0, currentStepTimeHeight - (2f * stepProgressInsetY));
        stepsProgressBar.setSize(progressWidth, progressHeight);

        // Re-position based on background to ensure alignment
        if (stepsBackground != null) {
            // Stay at left side of background
            float backgroundLeftX = stepsBackground.getX() + stepProgressInsetX;
            // Positioned from the background's current bounds, so the bar follows the background
            // even if it moved after layout.
            float backgroundCenterY = stepsBackground.getY() + (stepsBackground.getHeight() / 2);
            stepsProgressBar.setPosition(backgroundLeftX, backgroundCenterY, Align.center | Align.left);
        }
    }

    @Override
    protected void updateChallengeDisplay(JsonValue challenge) {
        // Reroll swap: when a different task arrives right after a reroll, keep showing
        // the old one and hold the new one back. playTaskSwapAnimation applies it later,
        // re-entering with applyingSwap=true so it passes straight through below.
        if (!applyingSwap && challenge != null && lastDrawnData != null
                && isDifferentTask(lastDrawnData, challenge)
                && com.galmemex.schnopsn.managers.DailyChallengeDataManager.getInstance().isJustRerolled()) {
            // A reroll has just produced a different task (by type or target), so the new payload
            // is held in pendingSwapData and the old task stays on screen. The swap animation then
            // applies the held payload after the 0.35 s delay, which act() counts down only while
            // this box is on a stage, visible and no interstitial is showing.
            pendingSwapData = challenge;
            swapAnimationPending = true;
            swapAnimationDelay = 0.35f;
            challenge = lastDrawnData;  // keep showing the old task
        } else if (!applyingSwap && pendingSwapData != null && challenge != null) {
            // Further refreshes during a pending swap replace the held task
            pendingSwapData = challenge;
            // A refresh that arrives while a swap is pending replaces the held payload, so the
            // newest data is applied. The old task keeps being drawn until the animation runs.
            challenge = lastDrawnData;
        }

        // Cache data
        cachedChallengeData = challenge;
        boolean wasFirstLoad = !hasCachedData;
        hasCachedData = true;

        // Parse data from JSON
        String description = challenge.getString("description", "Complete the task for a reward!");
        int baseReward = challenge.getInt("reward_base_amount", 0);
        int bonusPercent = challenge.getInt("bonus_level_percent", 10);
        int target = challenge.getInt("target", 1);
        int progress = challenge.getInt("current_progress", 0);
        expiresAt = challenge.getString("expires_at", "");
        String iconUrl = challenge.getString("icon_url", "");
        boolean completed = challenge.getBoolean("is_completed", false);

        // Store streak and bonus info
        currentConsecutiveDays = challenge.getInt("consecutive_days", 0);
        currentBonusPercent = bonusPercent;

        // Calculate rewards
        int bonusAmount = Math.round(baseReward * bonusPercent / 100.0f);
        int totalAmount = baseReward + bonusAmount;

        // Calculate time left
        String timeLeftStr = calculateTimeLeft(expiresAt);
        // Reset on each data update, so an earlier expiry no longer counts once fresh data is
        // shown.
        wasExpired = false;

        // Update Labels
        if (showTitle && titleLabel != null) titleLabel.setText(TranslationManager.translate("txtDailyChallengeTitle"));

        // Use translated description based on challenge_type, fallback to backend description
        String challengeType = challenge.getString("challenge_type", null);
        String localizedDescription = null;
        if (challengeType != null) {
            // The key depends on the target. For example type "winGames" with target 1 uses
            // "txtChallengeDesc_winGames_one", and target 3 uses "..._many". The target is also
            // passed as the text argument.
            int displayValue = target;
            boolean isSingular = (displayValue == 1);
            String descKey = "txtChallengeDesc_" + challengeType + "_" + (isSingular ? "one" : "many");
            String translated = TranslationManager.translate(descKey, String.valueOf(displayValue));
            // Only use translation if it actually exists (not returning missing key format)
            if (translated != null && !translated.startsWith("##")) {
                // A result starting with "##" is treated as a missing key, and the backend
                // description is used instead.
                localizedDescription = translated;
            }
        }
        // Use localized description if found, otherwise fall back to backend description
        challengeDescLabel.setText(localizedDescription != null ? localizedDescription : description);
        timeLeftLabel.setText(timeLeftStr);

        // Update Steps Label and Progress Bar (for ELO challenge, show 1/1)
        if ("winAboveElo".equals(challengeType)) {
            // This type always shows progress out of 1 and fills the bar against 1, whatever its
            // target is. Its target is used only for the description text.
            stepsLabel.setText(progress + "/1");
            updateProgressBar(progress, 1);
        } else {
            stepsLabel.setText(progress + "/" + target);
            updateProgressBar(progress, target);
        }

        // Update Rewards
        rewardLabel.setText(TranslationManager.translate("txtChallengeCreditsFormat", String.valueOf(baseReward)));
        bonusLabel.setText(TranslationManager.translate("txtChallengeCreditsFormat", String.valueOf(bonusAmount)));
        totalLabel.setText(TranslationManager.translate("txtChallengeCreditsFormat", String.valueOf(totalAmount)));
        bonusLevelLabel.setText(TranslationManager.translate("txtChallengeBonusLevel", String.valueOf(bonusPercent)));

        // Load challenge type icon
        if (challengeTypeIcon != null) {
            if (iconUrl != null && !iconUrl.isEmpty()) {
                challengeTypeIcon.loadIcon(iconUrl);
                challengeTypeIcon.setVisible(true);
            } else {
                challengeTypeIcon.setVisible(false);
            }
        }

        // Reroll button availability (hidden while a swap is pending)
        updateRerollButton();

        // Remember what is now on screen, for future reroll-swap comparisons
        lastDrawnData = challenge;

        // Notify DataLoadListener if data load was successful
        if (dataLoadListener != null) {
            SchnopsnLog.i("DailyChallengeBox: Data loaded successfully, notifying listener");
            // The listener is taken and cleared before the call, so it fires only once even if the
            // callback triggers another update. An exception in it is logged and does not abort
            // this update.
            DataLoadListener listener = dataLoadListener;
            dataLoadListener = null; // Clear after calling
            try {
                listener.onDataLoaded();
            } catch (Exception e) {
                SchnopsnLog.e("Error in dataLoadListener callback: " + SchnopsnUtils.stackTraceToString(e));
            }
        }
    }

    // ===== Reroll mechanic (rewarded video) =====

    /** Where the reroll button currently is (for logging). */
    private String rerollPlace() {
        return isPopupMode ? "popup" : "center";
    }

    private com.galmemex.schnopsn.json.JSONObject rerollDetails(JsonValue c) {
        com.galmemex.schnopsn.json.JSONObject d = new com.galmemex.schnopsn.json.JSONObject();
        try {
            d.put("source", rerollPlace());
            d.put("challenge_id", c != null ? c.getString("id", "") : "");
            d.put("challenge_type", c != null ? c.getString("challenge_type", "") : "");
            d.put("rerolls_left", c != null ? c.getInt("rerolls_left", 0) : 0);
            d.put("progress", c != null ? c.getInt("current_progress", 0) : 0);
        } catch (Exception ignore) {}
        // Errors while filling the details are ignored, so the object may be partly filled. The
        // null checks use empty or zero values when there is no challenge.
        return d;
    }

    /**
     * Shows the reroll button only while a reroll is possible (no swap pending, not
     * completed, rerolls left, reroll enabled, none in flight, rewarded ads not hidden,
     * and a rewarded video ready). Called on data refresh and periodically from act().
     *
     * The offered and unavailable states are each logged once per challenge/place.
     * When no video is ready, another load is requested.
     */
    private void updateRerollButton() {
        if (rerollButton == null) return;
        com.galmemex.schnopsn.managers.DailyChallengeDataManager dm =
                com.galmemex.schnopsn.managers.DailyChallengeDataManager.getInstance();
        JsonValue c = cachedChallengeData;
        boolean show = false;
        // Any failing condition leaves show false and hides the button. Nothing is logged and no
        // video load is requested in that case.
        if (!swapAnimationPending && pendingSwapData == null && c != null
                && !c.getBoolean("is_completed", false)
                && c.getInt("rerolls_left", 0) > 0
                && dm.isRerollEnabled()
                && !dm.isRerollInFlight()
                && !com.galmemex.schnopsn.utility.SchnopsnSettingsData.getInstance().isHideRewarded()) {
            com.galmemex.schnopsn.utility.InterstitialManager im =
                    com.galmemex.schnopsn.utility.InterstitialManager.getInstance();
            show = im.isRewardedReady();
            // The log key joins id, rerolls_left and place. The "o|" and "u|" prefixes mean each
            // state is logged once per key. The static set spans all boxes for the life of the
            // process, so each reroll that lowers rerolls_left allows new log entries.
            String key = c.getString("id", "") + "|" + c.getInt("rerolls_left", 0) + "|" + rerollPlace();
            if (show) {
                if (rerollLogged.add("o|" + key)) {
                    com.galmemex.schnopsn.utility.SchnopsnLog.logScreen("CHALLENGE_REROLL_OFFERED", rerollDetails(c));
                }
            } else {
                // Request the next video so the button can show up once one is ready
                im.requestRewardedLoad();
                if (rerollLogged.add("u|" + key)) {
                    com.galmemex.schnopsn.utility.SchnopsnLog.logScreen("CHALLENGE_REROLL_UNAVAILABLE", rerollDetails(c));
                }
            }
        }
        rerollButton.setVisible(show);
    }

    // One-time "ask before switching the task" preference
    private static final String REROLL_PREFS = "schnopsnChallengeReroll";
    private static final String REROLL_PREF_ASKED = "askConfirmed";
    private YesNoBox rerollAskBox;

    private static boolean isRerollAskConfirmed() {
        // If preferences cannot be read, this returns false, so the player is asked again rather
        // than the video starting unasked.
        try {
            return com.badlogic.gdx.Gdx.app.getPreferences(REROLL_PREFS).getBoolean(REROLL_PREF_ASKED, false);
        } catch (Exception e) {
            return false;
        }
    }

    private static void setRerollAskConfirmed() {
        try {
            com.badlogic.gdx.Preferences p = com.badlogic.gdx.Gdx.app.getPreferences(REROLL_PREFS);
            p.putBoolean(REROLL_PREF_ASKED, true);
            // Without flush the flag may not be persisted, and the question could come back after
            // a restart.
            p.flush();
        } catch (Exception ignore) {}
    }

    /** Re-roll tapped: ask once (YesNoBox), then watch the reward video. */
    private void onRerollClicked() {
        JsonValue c = cachedChallengeData;
        if (c == null) return;
        if (!isRerollAskConfirmed()) {
            // The dialog is created once and reused for later taps.
            if (rerollAskBox == null) rerollAskBox = new YesNoBox(gameDelegate);
            // Center on the stage if attached, otherwise inside this box
            if (getStage() != null) {
                getStage().addActor(rerollAskBox);
                rerollAskBox.setPosition(getStage().getWidth() / 2f, getStage().getHeight() / 2f,
                        com.badlogic.gdx.utils.Align.center);
            } else {
                addActor(rerollAskBox);
                rerollAskBox.setPosition(getWidth() / 2f, getHeight() / 2f,
                        com.badlogic.gdx.utils.Align.center);
            }
            rerollAskBox.toFront();

            com.galmemex.schnopsn.utility.SchnopsnLog.logScreen("CHALLENGE_REROLL_ASK", rerollDetails(c));
            rerollAskBox.addBoxTextQueueAndFadeIn(
                    TranslationManager.translate("btnChallengeReroll"),
                    TranslationManager.translate("txtChallengeRerollAsk"),
                    new InfoBoxListener() {
                @Override
                public void yes() {
                    // The confirmation is stored only on "yes". After "no", the question is asked
                    // again on the next tap.
                    setRerollAskConfirmed();
                    startRerollVideo();
                }
                @Override
                public void no() {
                    com.galmemex.schnopsn.utility.SchnopsnLog.logScreen("CHALLENGE_REROLL_ASK_NO",
                            rerollDetails(cachedChallengeData));
                }
            }, "DailyChallengeBox.reroll");
            return;
        }
        startRerollVideo();
    }

    /** Hides the button and starts the reroll via the data manager. */
    private void startRerollVideo() {
        JsonValue c = cachedChallengeData;
        if (c == null) return;
        // Hidden at once so a second tap cannot start another reroll. The periodic check keeps it
        // hidden while the data manager reports a reroll in flight.
        rerollButton.setVisible(false);
        com.galmemex.schnopsn.managers.DailyChallengeDataManager.getInstance()
                .startReroll(rerollPlace(), rerollDetails(c));
    }

    /** True if two challenge payloads describe a different task (type or target changed). */
    private static boolean isDifferentTask(JsonValue a, JsonValue b) {
        // Only challenge_type and target are compared, joined as "type|target". For example
        // "winGames|3" vs "winGames|5" counts as different. A new id with the same type and target
        // does not, so it gets no animation.
        return !((a.getString("challenge_type", "") + "|" + a.getInt("target", 0))
                .equals(b.getString("challenge_type", "") + "|" + b.getInt("target", 0)));
    }

    /**
     * Task-swap animation after a reroll: fade the old description out while collapsing
     * the icon, apply the held payload (re-enters updateChallengeDisplay with
     * applyingSwap=true, so no second swap detection), then play the swap-in.
     * If anything fails, the new task is applied directly.
     */
    private void playTaskSwapAnimation() {
        if (pendingSwapData == null) return;
        float out = 0.22f;
        try {
            // The description's position is captured before the drift. Both the swap-out and
            // swap-in use it, so the label ends where layout put it.
            final float descX = challengeDescLabel != null ? challengeDescLabel.getX() : 0f;
            final float descY = challengeDescLabel != null ? challengeDescLabel.getY() : 0f;

            // 1) Fade + drift the description out, collapse the type icon
            if (challengeDescLabel != null) {
                challengeDescLabel.clearActions();
                challengeDescLabel.addAction(Actions.parallel(
                        Actions.fadeOut(out),
                        Actions.moveTo(descX, descY + 45f, out, Interpolation.pow2In)));
            }
            if (challengeTypeIcon != null) {
                challengeTypeIcon.clearActions();
                challengeTypeIcon.setOrigin(Align.center);
                // Scales only the X axis to 0, so the icon collapses horizontally around its
                // center. The swap-in scales it back from (0, 1).
                challengeTypeIcon.addAction(Actions.scaleTo(0f, 1f, out, Interpolation.pow2In));
            }
            // The reward and progress numbers fade out together with the description. They fade
            // back in from playSwapIn.
            fadeNumbers(false, out);

            // 2) After the fade-out: apply the new task and play the swap-in
            addAction(Actions.sequence(
                    Actions.delay(out),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            JsonValue next = pendingSwapData;
                            // Cleared before the update so updateRerollButton, which runs inside
                            // it, can show the button again. Otherwise the button would stay
                            // hidden until a later refresh.
                            pendingSwapData = null;
                            // With applyingSwap set, the re-entrant updateChallengeDisplay skips
                            // both branches above, so the held task is drawn rather than held
                            // again. The finally clears the flag even if the update throws.
                            applyingSwap = true;
                            try {
                                if (next != null) updateChallengeDisplay(next);
                            } finally {
                                applyingSwap = false;
                            }
                            // Runs only after the new data is applied, so the reveal shows the new
                            // texts and numbers.
                            playSwapIn(descX, descY);
                        }
                    })));

            SchnopsnLog.v("DailyChallengeBox: task swap animation (" + rerollPlace() + ")");
        } catch (Exception e) {
            // Never let the swap break — just apply the task directly
            JsonValue next = pendingSwapData;
            // Fallback that applies the new task with no animation. It uses the same applyingSwap
            // guard, so the held task is not re-held.
            pendingSwapData = null;
            applyingSwap = true;
            try {
                if (next != null) updateChallengeDisplay(next);
            } finally {
                applyingSwap = false;
            }
            SchnopsnLog.v("task swap animation failed: " + e);
        }
    }

    /** Staggered reveal of the new task + a brief pulse over the reward panel. */
    private void playSwapIn(float descX, float descY) {
        if (challengeDescLabel != null) {
            challengeDescLabel.clearActions();
            // The label starts invisible and 55 below its spot, then swings up into place while
            // fading in over 0.35 s.
            challengeDescLabel.getColor().a = 0f;
            challengeDescLabel.setPosition(descX, descY - 55f);
            challengeDescLabel.addAction(Actions.parallel(
                    Actions.fadeIn(0.35f),
                    Actions.moveTo(descX, descY, 0.5f, Interpolation.swingOut)));
        }
        if (challengeTypeIcon != null) {
            challengeTypeIcon.clearActions();
            challengeTypeIcon.setOrigin(Align.center);
            challengeTypeIcon.setScale(0f, 1f);
            challengeTypeIcon.addAction(Actions.sequence(
                    Actions.scaleTo(1.2f, 1.2f, 0.25f, Interpolation.pow2Out),
                    Actions.scaleTo(1f, 1f, 0.2f, Interpolation.pow2In)));
        }
        if (descriptionBackground != null) { // subtle "new task" pulse over the panel
            // The base color is copied before the pulse because actions modify the live color. The
            // pulse goes to gold at an alpha of at least 0.75, then returns to the copied base,
            // which is 0.25 alpha as set in initializeSubclassUI.
            final Color base = new Color(descriptionBackground.getColor());
            descriptionBackground.clearActions();
            descriptionBackground.addAction(Actions.sequence(
                    Actions.color(new Color(1f, 0.82f, 0.25f, Math.max(0.75f, base.a)), 0.15f),
                    Actions.color(base, 0.9f)));
        }
        // Medal pop
        if (medalImage != null) {
            medalImage.clearActions();
            medalImage.setOrigin(Align.center);
            medalImage.addAction(Actions.sequence(
                    Actions.delay(0.15f),
                    Actions.scaleTo(1.18f, 1.18f, 0.15f, Interpolation.pow2Out),
                    Actions.scaleTo(1f, 1f, 0.3f, Interpolation.pow2In)));
        }
        // Fade reward/progress numbers back in
        fadeNumbers(true, 0.35f);
        // Show the reroll-done info
        showSwapBadge(descY);
    }

    /** Fades the reward/progress numbers in or out. */
    private void fadeNumbers(boolean in, float t) {
        SchnopsnLabel[] labels = new SchnopsnLabel[] {
                rewardLabel, bonusLabel, totalLabel, stepsLabel };
        for (SchnopsnLabel l : labels) {
            if (l == null) continue;
            l.clearActions();
            if (in) {
                // Alpha is reset first because fadeIn animates from the current alpha. The
                // fade-out just before would otherwise leave it at some partial value.
                l.getColor().a = 0f;
                l.addAction(Actions.fadeIn(t));
            } else {
                l.addAction(Actions.fadeOut(t));
            }
        }
    }

    /**
     * Shows the small gold "reroll done" info after the swap animation: on boxes with a
     * visible title label it briefly replaces the title and then restores it; otherwise
     * it pops as a small banner above the description panel.
     */
    private void showSwapBadge(float descY) {
        if (showTitle && titleLabel != null && titleLabel.isVisible()) {
            // The real title is captured now so it can be restored after the temporary "reroll
            // done" text. The whole sequence lasts about 1.85 s.
            final String title = TranslationManager.translate("txtDailyChallengeTitle");
            titleLabel.clearActions();
            titleLabel.addAction(Actions.sequence(
                    Actions.fadeOut(0.12f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            titleLabel.setText(
                                    TranslationManager.translate("txtChallengeRerollDone"));
                            // The new text starts at alpha 0 so the following fadeIn reveals it.
                            // The restore below does the same with the title color.
                            titleLabel.setColor(1f, 0.85f, 0.3f, 0f);
                        }
                    }),
                    Actions.fadeIn(0.18f),
                    Actions.delay(1.1f),
                    Actions.fadeOut(0.2f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            titleLabel.setText(title);
                            titleLabel.setColor(Globals.C_WHITE.r, Globals.C_WHITE.g,
                                    Globals.C_WHITE.b, 0f);
                        }
                    }),
                    Actions.fadeIn(0.25f)
            ));
            return;
        }
        // Created on the first swap and reused afterwards. It ends each run hidden by
        // Actions.visible(false).
        if (swapBadgeLabel == null) {
            swapBadgeLabel = getAssetManager().getBigLabel(new Color(1f, 0.85f, 0.3f, 1f));
            swapBadgeLabel.setAlignment(Align.center);
            swapBadgeLabel.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
            addActor(swapBadgeLabel);
        }
        swapBadgeLabel.setText(TranslationManager.translate("txtChallengeRerollDone"));
        float cx = descriptionBackground != null
                ? descriptionBackground.getX() + descriptionBackground.getWidth() / 2f : getWidth() / 2f;
        // Falls back to 120 above the captured description Y when there is no description
        // background.
        float top = descriptionBackground != null
                ? descriptionBackground.getY() + descriptionBackground.getHeight() : descY + 120f;
        swapBadgeLabel.setSize(800f, 80f);
        swapBadgeLabel.setPosition(cx, top - 10f, Align.center);
        swapBadgeLabel.clearActions();
        swapBadgeLabel.getColor().a = 0f;
        swapBadgeLabel.setVisible(true);
        swapBadgeLabel.toFront();
        // The badge rises 35 while fading in, holds for 0.8 s and then fades out, about 1.65 s in
        // all.
        swapBadgeLabel.addAction(Actions.sequence(
                Actions.parallel(Actions.fadeIn(0.2f),
                        Actions.moveBy(0f, 35f, 0.45f, Interpolation.pow2Out)),
                Actions.delay(0.8f),
                Actions.fadeOut(0.4f),
                Actions.visible(false)
        ));
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Play the pending task-swap animation once no interstitial is showing
        if (swapAnimationPending && getStage() != null && isVisible()
                && !com.galmemex.schnopsn.utility.InterstitialManager.getInstance().isShowing()) {
            // The delay counts down only while the conditions above hold, so the animation is not
            // played behind an interstitial or while off-stage.
            swapAnimationDelay -= delta;
            if (swapAnimationDelay <= 0f) {
                // Cleared before playing, so the animation starts only once per reroll.
                swapAnimationPending = false;
                playTaskSwapAnimation();
            }
        }
        // While hidden or detached, the reroll check is paused and the timer does not advance.
        if (rerollButton == null || getStage() == null || !isVisible()) return;
        rerollCheckTimer += delta;
        // About once per second, the check picks up a rewarded video that finished loading after
        // the last data refresh.
        if (rerollCheckTimer >= 1f) { // re-check ad readiness about once per second
            rerollCheckTimer = 0f;
            updateRerollButton();
        }
    }
}

package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Daily challenge box for a challenge that is already completed. It shows the reward breakdown,
 * the new bonus level, a horizontal strip of 50 streak days and a countdown to the next challenge.
 */
public class DailyChallengeBoxCompleted extends DailyChallengeBoxBase {

    //#######################################################################################
    //########## UI ELEMENTS ########################################################################

    private Image completedImage;

    // Completion section
    private Table completionSection;
    private SchnopsnLabel newBonusLevelLabel;

    private ScrollPane completionScrollPane;

    private Array<Image> completionDayImages = new Array<>(50);
    private Array<Label> completionPercentLabels = new Array<>(50);
    private Array<Stack> completionDayStacks = new Array<>(50);
    private Array<Image> completionDeclineIndicators = new Array<>(50); // Store decline indicator images

    // New challenge countdown
    private SchnopsnLabel newChallengeCountdownTextLabel;
    private SchnopsnLabel newChallengeCountdownTimeLabel;

    //#########################################################################################
    //########## CONSTRUCTOR #########################################################################

    public DailyChallengeBoxCompleted(GameDelegate gameDelegate) {
        // The three flags are close button, popup mode and title, in that order.
        this(gameDelegate, true, true, true); // Default to title mode for popup
    }

    public DailyChallengeBoxCompleted(GameDelegate gameDelegate, boolean showCloseButton, boolean isPopupMode, boolean showTitle) {
        // 1500 x 1000 is the base box size. The hard-coded layout offsets below assume it.
        super(gameDelegate, 1500f, 1000f, showCloseButton, isPopupMode, showTitle);

        // Layout runs here only when the base reports the UI as built; otherwise it would position
        // labels and images that do not exist yet.
        if (isUIInitialized()) {
            layoutSubclassComponents();
        }
        if (MessageManager.getInstance().isLoggedOn()) {
            logonConfirmed = true;
        }

        // Popup mode starts hidden
        if (isPopupMode) {
            // A popup is created hidden and faded out, so it appears only when shown explicitly.
            fadeOutPromtly();
        } else {
            // For normal mode, just make it visible
            setVisible(true);
        }
    }

    /**
     * Static helper method for embedded mode (without close button)
     */
    public static DailyChallengeBoxCompleted createEmbedded(GameDelegate gameDelegate) {
        return new DailyChallengeBoxCompleted(gameDelegate, false, false, true); // No close button, normal mode, with title
    }

    /**
     * Static helper method for embedded mode (without close button)
     */
    public static DailyChallengeBoxCompleted createEmbedded(GameDelegate gameDelegate, float width, float height) {
        DailyChallengeBoxCompleted box = new DailyChallengeBoxCompleted(gameDelegate, false, false, true); // No close button, normal mode, with title
        box.resizeAndLayout(width, height);
        return box;
    }

    /**
     * Static helper method for embedded mode without title
     */
    public static DailyChallengeBoxCompleted createEmbeddedNoTitle(GameDelegate gameDelegate) {
        return new DailyChallengeBoxCompleted(gameDelegate, false, false, false); // No close button, normal mode, no internal title
    }

    /**
     * Static helper method for embedded mode without title at custom size
     */
    public static DailyChallengeBoxCompleted createEmbeddedNoTitle(GameDelegate gameDelegate, float width, float height) {
        DailyChallengeBoxCompleted box = new DailyChallengeBoxCompleted(gameDelegate, false, false, false); // No close button, normal mode, no internal title
        box.resizeAndLayout(width, height);
        return box;
    }

    //#########################################################################################
    //########## ABSTRACT METHOD IMPLEMENTATIONS #################################

    /**
     * Initialize subclass-specific UI elements
     */
    @Override
    protected void initializeSubclassUI() {
        // Initialize background images
        initializeBackground();

        // Initialize reward section (table and medal)
        initializeRewardSection();
        // Make description and bonus backgrounds semi-transparent (lighter in popup mode)
        descriptionBackground.getColor().a = isPopupMode ? 0.25f : 0.35f;
        bonusBackground.getColor().a = isPopupMode ? 0.25f : 0.35f;

        // Add completed icon (top right of description section)
        completedImage = getAssetManager().getImage("png/ui/dailyChallenge_challengeDoneIcon");
        // This size is only provisional; layoutDescriptionSection resets the icon to 140 x 140.
        completedImage.setSize(completedImage.getWidth()*1.333f, completedImage.getHeight()*1.333f);
        addActor(completedImage);
        completedImage.setVisible(true);

        // Initialize labels
        initializeLabels();

        // Initialize reward labels (shared between states)
        initializeRewardLabels();

        // Initialize completion section
        initializeCompletionSection();

        // For completed state, hide time elements (challenge is done)
        if (timeLeftBackground != null) {
            // A completed challenge has no remaining time, so the base class's time widgets stay
            // hidden.
            timeLeftBackground.setVisible(false);
        }
        if (timeIcon != null) {
            timeIcon.setVisible(false);
        }
    }

    /**
     * Layout subclass-specific components
     */
    @Override
    protected void layoutSubclassComponents() {
        layoutComponents();
    }

    //#########################################################################################
    //########## INITIALIZATION METHODS ################################################

    /**
     * Initialize all labels for completed state
     */
    private void initializeLabels() {
        // Large labels (title optional based on showTitle flag) - use same styling as base class
        if (showTitle) {
            titleLabel = getAssetManager().getBigLabel(Globals.C_WHITE);
            titleLabel.setText(TranslationManager.translate("txtDailyChallengeCompletedTitle"));
            titleLabel.setAlignment(Align.center);
            addActor(titleLabel);
        }

        challengeDescLabel = getAssetManager().getBigLabel(Globals.C_WHITE);
        challengeDescLabel.setText("");
        challengeDescLabel.setAlignment(Align.center);
        addActor(challengeDescLabel);

        // Brown text in popup mode and white text when embedded; the bonus level label follows the
        // same rule.
        newChallengeCountdownTextLabel = getAssetManager().getBigLabel(isPopupMode ? Globals.C_BROWN : Globals.C_WHITE);
        newChallengeCountdownTextLabel.setText(TranslationManager.translate("txtChallengeNewChallengeCountdown"));
        newChallengeCountdownTextLabel.setAlignment(Align.center);
        addActor(newChallengeCountdownTextLabel);

        newChallengeCountdownTimeLabel = getAssetManager().getBigLabel(isPopupMode ? Globals.C_BROWN : Globals.C_WHITE);
        newChallengeCountdownTimeLabel.setText(TranslationManager.translate("txtChallengeTimeDefault"));
        newChallengeCountdownTimeLabel.setAlignment(Align.center);
        addActor(newChallengeCountdownTimeLabel);

    }


    /**
     * Builds the bonus level label and the scrollable strip of 50 day cells. Cell index i stands
     * for day i+1, and the same index is used in all four arrays.
     */
    private void initializeCompletionSection() {
        // Ensure collections are initialized
        if (completionDayImages == null) {
            // Field initializers run only after the base constructor returns, so if this runs from
            // there the arrays are still null.
            completionDayImages = new Array<>(50);
        }
        if (completionPercentLabels == null) {
            completionPercentLabels = new Array<>(50);
        }
        if (completionDayStacks == null) {
            completionDayStacks = new Array<>(50);
        }
        if (completionDeclineIndicators == null) {
            completionDeclineIndicators = new Array<>(50);
        }
        completionSection = new Table();
        completionSection.top();

        // Percentage bar
        Image percentageBg = getAssetManager().getImage("png/ui/dailyChallenge_challengeWindow_streakScrollBg");
        percentageBg.setScaling(Scaling.stretch);
        percentageBg.getColor().a = 0.2f;
        // The streak background is stretched to about twice its texture size; its width also sets
        // the width of the strip and the scroll area.
        float percentageBgWidth = percentageBg.getPrefWidth() * 2.06f;
        float percentageBgHeight = percentageBg.getPrefHeight() * 1.96f;
        percentageBg.setSize(percentageBgWidth, percentageBgHeight);

        Table daysRow = new Table();
        daysRow.top().left();
        daysRow.defaults().padLeft(30f).padRight(30f).padTop(10);
        // 94% of the background width, the same factor used for daysContainer, so the row fits
        // inside the frame.
        daysRow.setWidth(percentageBgWidth * 0.94f);

        // Measure base day image and label sizes to compute scroll area size that won't overlap the frame
        Image sampleDayImg = getAssetManager().getImage("png/ui/dailyChallenge_icon_percantageBg");
        sampleDayImg.setScaling(Scaling.none);
        float dayImgW = sampleDayImg.getPrefWidth();
        float dayImgH = sampleDayImg.getPrefHeight();
        Label sampleDayLabel = getAssetManager().getNativeLabel(Globals.F_VERY_SMALL, Globals.C_DARK);
        sampleDayLabel.setWidth(dayImgW);
        float dayLabelH = sampleDayLabel.getPrefHeight();

        // Clear existing references for this instance
        completionDayImages.clear();
        completionPercentLabels.clear();
        completionDayStacks.clear();
        completionDeclineIndicators.clear();

        // Exactly 50 cells. The last one reads "+500%", which matches the 500% cap in
        // updateCompletionSection.
        for (int i = 1; i <= 50; i++) {
            Table dayElement = new Table();
            dayElement.top();
            dayElement.defaults().center();

            Stack imgStack = new Stack();
            Image dayImg = getAssetManager().getImage("png/ui/dailyChallenge_icon_percantageBg");
            dayImg.setScaling(Scaling.fit);
            imgStack.add(dayImg);

            Label percentLabel = getAssetManager().getNativeLabel(Globals.F_SMALL_SHADOW, Globals.C_WHITE);
            // Day n shows n*10 percent, for example day 3 shows "+30%".
            percentLabel.setText("+" + (i*10) + "%");  // Use actual bonus values: 10%, 20%, 30%, etc.
            percentLabel.setAlignment(Align.center);
            percentLabel.setWrap(false);
            percentLabel.getColor().a = 0.6f;
            imgStack.add(percentLabel);

            // Create decline indicator (hidden by default)
            Image declineIndicator = getAssetManager().getImage("png/ui/decline");
            declineIndicator.setScaling(Scaling.fit);
            // Set black color with 40% transparency
            declineIndicator.setColor(0f, 0f, 0f, 0.4f); // Black with 40% alpha
            declineIndicator.setVisible(false); // Hidden by default
            imgStack.add(declineIndicator);

            // Store references
            completionDayImages.add(dayImg);
            completionPercentLabels.add(percentLabel);
            completionDayStacks.add(imgStack);
            completionDeclineIndicators.add(declineIndicator);

            // Size and add stack, both the stack AND the individual images
            float reducedW = dayImgW * 0.5f;
            float reducedH = dayImgH * 0.5f;

            // All three images (dayImg, percentLabel, and declineIndicator) will be reduced in size
            dayElement.add(imgStack).size(reducedW, reducedH).center().row();

            Label dayTxt = getAssetManager().getNativeLabel(Globals.F_VERY_SMALL, Globals.C_WHITE);
            dayTxt.setText(TranslationManager.translate("txtChallengeDay", String.valueOf(i)));
            dayTxt.setAlignment(Align.center);

            dayElement.add(dayTxt).width(reducedW).padTop(10f).center().row();

            daysRow.add(dayElement);
        }

        // Keep ScrollPane so content can scroll within computed available area (prevents overlap with frame/bg)
        ScrollPane daysScroll = new ScrollPane(daysRow);
        // Horizontal scrolling only; the vertical axis is disabled.
        daysScroll.setScrollingDisabled(false, true); // allow only horizontal scrolling
        daysScroll.setFadeScrollBars(false);
        daysScroll.setScrollBarPositions(false, false);
        daysScroll.setOverscroll(false, false);
        // Horizontal scrolling is forced on even when the content fits.
        daysScroll.setForceScroll(true, false);

        completionScrollPane = daysScroll;

        Stack percentageSection = new Stack();
        Container<Image> bgContainer = new Container<>(percentageBg);
        bgContainer.size(percentageBgWidth, percentageBgHeight);
        percentageSection.add(bgContainer);

        // Scrollpane sized to approximate available interior of the background to prevent overlap/cutoff
        Container<ScrollPane> daysContainer = new Container<>(daysScroll);
        // Uses the full-size icon height plus the label height and 10 px, capped at the background
        // height, so the cells are never cut off vertically.
        float scrollH = Math.min(percentageBgHeight, dayImgH + dayLabelH + 10f);
        daysContainer.size(percentageBgWidth * 0.94f, scrollH);
        // Clipping keeps cells that scroll sideways from drawing outside the background.
        daysContainer.setClip(true); // ensure scrolled content stays within bounds
        percentageSection.add(daysContainer);

        // New bonus level label above the reached bonus bar (size similar to countdown labels)
        newBonusLevelLabel = getAssetManager().getBigLabel(isPopupMode ? Globals.C_BROWN : Globals.C_WHITE);
        newBonusLevelLabel.setAlignment(Align.center);
        // Placeholder level "0" until updateChallengeDisplay supplies real data.
        newBonusLevelLabel.setText(TranslationManager.translate("txtChallengeNewBonusLevel", "0"));
        completionSection.add(newBonusLevelLabel).padTop(14f).center().row();

        completionSection.add(percentageSection).padTop(10f).center().row();

        addActor(completionSection);
        completionSection.setVisible(true);
    }

    //#########################################################################################
    //########## LAYOUT AND POSITIONING ################################################

    private void layoutComponents() {
        // Calculate popup bounds
        LayoutBounds bounds = calculateLayoutBounds();

        // Apply custom font scaling
        applyFontScales();

        // Layout all components using shared base class methods
        layoutCloseButton(bounds.rightX, bounds.topY);
        // Returns the Y below the title, which serves as the top of the description section.
        float titleBottomY = layoutTitle(bounds.centerX, bounds.topY);

        // Layout description section first and get its position for bonus section
        float descBottomY = layoutDescriptionSection(bounds.centerX, titleBottomY);

        // Layout bonus section and completion section
        layoutBonusAndCompletionSection(bounds.centerX, descBottomY);
    }

    /**
     * Apply custom font scaling for completed layout
     */
    private void applyFontScales() {
        // Apply common scaling for title, description, and time elements
        applyCommonFontScales();

        // Apply completed-specific font scaling
        if (newChallengeCountdownTextLabel != null) {
            newChallengeCountdownTextLabel.fontScaleWithRatio(0.58F);
        }
        if (newChallengeCountdownTimeLabel != null) {
            newChallengeCountdownTimeLabel.fontScaleWithRatio(0.58F);
        }
        if (newBonusLevelLabel != null) {
            newBonusLevelLabel.fontScaleWithRatio(0.52F); // Slightly smaller for "new bonus level" text
        }
    }

    @Override
    protected float layoutDescriptionSection(float bgCenterX, float currentY) {
        // Call base class implementation first
        float result = super.layoutDescriptionSection(bgCenterX, currentY);

        // Add completed image in top right of description section
        if (completedImage != null) {
            // The 1400 px description width is also hard-coded in layoutBonusAndCompletionSection;
            // keep the two in step.
            float descBgWidth = 1400f;
            float descAutoHeight = 180f;
            if (descriptionBackground != null && descriptionBackground.getDrawable() != null) {
                float dw = descriptionBackground.getDrawable().getMinWidth();
                float dh = descriptionBackground.getDrawable().getMinHeight();
                if (dw > 0 && dh > 0) {
                    // The height follows the drawable's aspect ratio plus 12%. For example, a 700
                    // x 90 drawable gives 1400 * 90/700 = 180, times 1.12 = 201.6. When the
                    // drawable has no size, the 180 fallback is used.
                    descAutoHeight = descBgWidth * (dh / dw) * 1.12f;
                }
            }

            // Position completed image in top right of description background
            float completedImageSize = 140; // Size for the completed image
            float descRightX = bgCenterX + descBgWidth/2f;
            // X: Right edge of description section
            float padding = -8f;
            completedImage.setSize(completedImageSize, completedImageSize);

            // The icon is centred 8 px inside the right edge of the description background, at
            // half the estimated height below currentY.
            completedImage.setPosition(descRightX + padding, currentY - descAutoHeight/2f, Align.center);
            completedImage.toFront(); // Ensure it renders above background
        }

        return result;
    }

    /**
     * Layout bonus section and completion section
     */
    private void layoutBonusAndCompletionSection(float bgCenterX, float descBottomY) {
        // Calculate description bounds for positioning reference
        float descBgWidth = 1400f;
        // All section positions below are fixed offsets from the box centre. For example,
        // bonusLeftX = centre - 700 - 266 = centre - 966, and the bonus table is 1120 px wide.
        float descBgLeftX = bgCenterX - descBgWidth/2f;

        // Layout bonus section (adapted from base class but positioned relative to description)
        float bonusTableWidth = descBgWidth * 0.80f; // Slightly smaller than description for layered effect
        float bonusSectionHeight = 220;

        // Position bonus section overlapping left edge of description
        float bonusLeftX = descBgLeftX - 266f; // Start 266px left of the description
        float bonusY = descBottomY - 60f; // Start bonus section 60px below the description position

        bonusBackground.setPosition(bonusLeftX + bonusTableWidth/2f, bonusY - bonusSectionHeight/2f + 10, Align.center);

        float stepTimeWidth = 540f;
        float stepTimeHeight = 90f;
        // This works out to centre + 428. The completion section (432 x 135) is centred there, to
        // the right of the bonus section.
        float stepTimeX = bonusLeftX + bonusTableWidth + 274f;
        float stepsY = bonusY - bonusSectionHeight/2f + 92f;

        // Update completed-specific containers
        if (completionSection != null) {
            // Size and place the completion section to the right of the bonus section
            float completionWidth = stepTimeWidth * 0.8f;
            float completionHeight = stepTimeHeight * 1.5f;
            completionSection.setSize(completionWidth, completionHeight);
            completionSection.setPosition(stepTimeX, stepsY, Align.center);
        }

        // Layout rewards table inside bonus section (label:value format)
        float rewardTableLeftX = bonusLeftX + bonusTableWidth - 810f;

        // Position medal assets on right side
        float medalSize = 252f;
        float medalX = bonusLeftX + bonusTableWidth - 130f;
        medalImage.setSize(medalSize, medalSize);
        medalImage.setPosition(medalX, bonusY - bonusSectionHeight/2f, Align.center);
        medalImage.setRotation(25);
        medalImage.toFront(); // Ensure it renders above background

        // Layout rewards labels directly in bonusSection
        float rowTopY = bonusY - bonusSectionHeight * 0.25f + 35f;

        float rewardRowGap = 60f;
        float rewardColumnGap = 340f; // Label on left, value on right

        // Set alignment for rewards table labels - left aligned for table structure
        rewardHeaderLabel.setAlignment(Align.left);
        bonusHeaderLabel.setAlignment(Align.left);
        totalHeaderLabel.setAlignment(Align.left);
        rewardLabel.setAlignment(Align.left);
        bonusLabel.setAlignment(Align.left);
        totalLabel.setAlignment(Align.left);

        // Position rewards labels directly in bonusSection (label:value format)
        rewardHeaderLabel.setPosition(rewardTableLeftX, rowTopY, Align.left);
        rewardLabel.setPosition(rewardTableLeftX + rewardColumnGap, rowTopY, Align.left);

        // Position bonus labels directly in bonusSection (label:value format)
        bonusHeaderLabel.setPosition(rewardTableLeftX, rowTopY - rewardRowGap, Align.left);
        bonusLabel.setPosition(rewardTableLeftX + rewardColumnGap, rowTopY - rewardRowGap, Align.left);

        // Layout bar below the bonus section
        if (barTrans != null) {
            float barY = bonusY - bonusSectionHeight/2f - 20;
            float barWidth = bonusTableWidth * 0.48f;
            barTrans.setSize(barWidth, 4); // Set to 4 pixels height
            barTrans.setPosition(bonusLeftX + bonusTableWidth/2f, barY, Align.center);
        }

        // Position total labels below bar and split the space between total label and countdown label
        float totalRowY = rowTopY - rewardRowGap - 100f; // Position below bonus row

        totalHeaderLabel.setPosition(rewardTableLeftX, totalRowY, Align.left);
        totalLabel.setPosition(rewardTableLeftX + rewardColumnGap, totalRowY, Align.left);

        // Position countdown labels with calculated gap between them
        totalLabel.layout();
        float totalLabelHeight = totalLabel.getPrefHeight();
        float countdownPadding = 30f;
        float countdownY = totalRowY - totalLabelHeight - countdownPadding;

        // Set centered alignment for countdown labels
        newChallengeCountdownTextLabel.setAlignment(Align.center);
        newChallengeCountdownTimeLabel.setAlignment(Align.center);

        // Force layout update to get correct preferred widths
        newChallengeCountdownTextLabel.layout();
        newChallengeCountdownTimeLabel.layout();

        // Calculate actual label widths from preferred sizes
        float textLabelWidth = newChallengeCountdownTextLabel.getPrefWidth();
        float timeLabelWidth = newChallengeCountdownTimeLabel.getPrefWidth();

        // Add proper gap for centering both labels as a group
        float labelGap = 24f; // Standard gap between labels

        // Position labels side by side with consistent spacing
        // New challenge text label - centered left position
        float textLabelX = bgCenterX - (timeLabelWidth + labelGap) / 2f;
        newChallengeCountdownTextLabel.setPosition(textLabelX, countdownY, Align.center);

        // Countdown time label - centered right position
        float timeLabelX = bgCenterX + (textLabelWidth + labelGap) / 2f;
        newChallengeCountdownTimeLabel.setPosition(timeLabelX, countdownY, Align.center);
    }

    //#########################################################################################
    //########## UPDATE METHODS ##################################################

    /**
     * Update the challenge display with real data (completed-specific)
     */
    @Override
    protected void updateChallengeDisplay(JsonValue challenge) {
        // Cache the data
        cachedChallengeData = challenge;
        boolean wasFirstLoad = !hasCachedData;
        hasCachedData = true;

        String description = challenge.getString("description", "Complete the task for a reward!");
        int baseReward = challenge.getInt("reward_base_amount", 0);
        // When bonus_level_percent is missing, the default is 10, the lowest level.
        int bonusPercent = challenge.getInt("bonus_level_percent", 10);
        expiresAt = challenge.getString("expires_at", "");
        String iconUrl = challenge.getString("icon_url", "");
        int consecutiveDays = challenge.getInt("consecutive_days", 0);

        // Store for streak visuals before mutating data
        currentConsecutiveDays = consecutiveDays;
        currentBonusPercent = bonusPercent;

        // Displayed bonus is one level (10%) below the reported percentage, but never below 10%
        int displayBonusPercent = Math.max(10, bonusPercent - 10);
        
        // Calculate bonus and total dynamically
        // Bonus = reward_base_amount * (displayBonusPercent / 100)
        // Total = reward_base_amount + bonus
        int bonusAmount = Math.round(baseReward * displayBonusPercent / 100f);
        int totalAmount = baseReward + bonusAmount;

        // Calculate time left
        String timeLeftStr = calculateTimeLeft(expiresAt);

        // Marks the challenge as not expired, since it is completed.
        wasExpired = false; // Completed challenges are not expired

        // Set state-specific title if title is shown
        if (showTitle && titleLabel != null) {
            titleLabel.setText(TranslationManager.translate("txtDailyChallengeCompletedTitle"));
        }

        // Try to get localized challenge description if challenge_type is available
        String challengeType = challenge.getString("challenge_type", null);
        String localizedDescription = null;
        
        if (challengeType != null) {
            int target = challenge.getInt("target", 1);
            // Choose singular or plural form based on target value
            int displayValue = target;
            boolean isSingular = (displayValue == 1);
            // A target of exactly 1 selects the "_one" key; any other target, including 0, selects
            // "_many". The target is also passed as the format argument.
            String descKey = "txtChallengeDesc_" + challengeType + "_" + (isSingular ? "one" : "many");
            String translated = TranslationManager.translate(descKey, String.valueOf(displayValue));
            // If translation not found, the server description is used instead
            if (translated != null && !translated.startsWith("##")) {
                localizedDescription = translated;
            }
        }

        // Update all labels
        // Use localized description if available, otherwise use server description
        challengeDescLabel.setText(localizedDescription != null ? localizedDescription : description);
        rewardLabel.setText(TranslationManager.translate("txtChallengeCreditsFormat", String.valueOf(baseReward)));
        bonusLabel.setText(TranslationManager.translate("txtChallengeCreditsFormat", String.valueOf(bonusAmount)));
        totalLabel.setText(TranslationManager.translate("txtChallengeCreditsFormat", String.valueOf(totalAmount)));
        if (newChallengeCountdownTimeLabel != null) {
            newChallengeCountdownTimeLabel.setText(timeLeftStr);
        }

        // Update completion section visuals immediately
        updateCompletionSection();

        // Load icon for completed state
        if (challengeTypeIcon != null) {
            // Use icon_url for challenge type icon
            if (iconUrl != null && !iconUrl.isEmpty()) {
                challengeTypeIcon.loadIcon(iconUrl);
                challengeTypeIcon.setVisible(true);
            } else {
                // No icon URL available
                challengeTypeIcon.setVisible(false);
            }
        }

        // Ensure scrollpane is properly laid out, then scroll to current completed day
        Gdx.app.postRunnable(() -> {
            try {
                if (completionScrollPane != null) {
                    completionScrollPane.layout();
                    Actor child = completionScrollPane.getActor();
                    if (child instanceof Layout) {
                        Layout layoutChild = (Layout) child;
                        layoutChild.invalidateHierarchy();
                        layoutChild.layout();
                    }
                }
            } catch (Exception ignored) {}
            // Scroll on a later frame so widget sizes are ready
            Gdx.app.postRunnable(() -> scrollToCompletionCurrentDay(currentConsecutiveDays));
        });

        // Notify that data has been loaded
        if (dataLoadListener != null) {
            SchnopsnLog.i("DailyChallengeBoxCompleted: Data loaded successfully, notifying listener");
            DataLoadListener listener = dataLoadListener;
            // The listener is cleared before the call, so it fires at most once even if it throws
            // or triggers another update.
            dataLoadListener = null; // Clear to ensure one-time call
            try {
                listener.onDataLoaded();
            } catch (Exception e) {
                SchnopsnLog.e("Error in dataLoadListener callback: " + SchnopsnUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Update the completion section based on current streak
     */
    private void updateCompletionSection() {
        // Update new bonus level label with the reported bonus percentage
        if (newBonusLevelLabel != null) {
            // Cap at 500% maximum
            int nextBonusPercent = Math.min(500, currentBonusPercent);
            newBonusLevelLabel.setText(TranslationManager.translate("txtChallengeNewBonusLevel", String.valueOf(nextBonusPercent)));
        }

        // Update the streak visuals (reuse existing logic)
        applyCompletionStreakVisuals(currentConsecutiveDays);
    }

    /**
     * Apply streak visuals for completion section with active days highlighted for consecutive days
     * For consecutive days, activates NEXT day (streak + 1)
     */
    private void applyCompletionStreakVisuals(int currentStreak) {
        try {
            // The next level after the streak is lit. Streak 0 lights 1 cell and streak 4 lights 5
            // cells; a negative streak still lights 1. total is capped at the 50 cells.
            int activateCount = Math.max(1, currentStreak + 1); // get NEXT value for consecutive days
            int total = Math.min(activateCount, completionDayImages.size);

            // Robust: dim all, then enable/scale first `total`. Ensure we set appropriate drawables.
            Drawable activeDrawable = gameDelegate.getAssetManager().getDrawable("png/ui/dailyChallenge_icon_percantageBg");
            
            // First every cell is dimmed, shrunk and unmarked, so a shorter streak than the
            // previous one leaves no stale highlights.
            for (int i = 0; i < completionDayImages.size; i++) {
                com.badlogic.gdx.scenes.scene2d.ui.Image img = completionDayImages.get(i);
                if (img != null && activeDrawable != null) {
                    img.setDrawable(activeDrawable);
                    img.getColor().a = 0.3f;
                }
                if (i < completionPercentLabels.size) {
                    com.badlogic.gdx.scenes.scene2d.ui.Label lbl = completionPercentLabels.get(i);
                    if (lbl != null) lbl.getColor().a = 0.3f;
                }
                if (i < completionDayStacks.size) {
                    com.badlogic.gdx.scenes.scene2d.ui.Stack s = completionDayStacks.get(i);
                    if (s != null) s.setScale(0.4f);
                }
                // Hide all declines first (they will be shown later based on rules)
                if (i < completionDeclineIndicators.size) {
                    com.badlogic.gdx.scenes.scene2d.ui.Image declineIndicator = completionDeclineIndicators.get(i);
                    if (declineIndicator != null) declineIndicator.setVisible(false);
                }
            }
            
            for (int i = 0; i < total; i++) {
                com.badlogic.gdx.scenes.scene2d.ui.Image img = completionDayImages.get(i);
                if (img != null && activeDrawable != null) {
                    img.setDrawable(activeDrawable);
                    img.getColor().a = 1.0f;
                }
                if (i < completionPercentLabels.size) {
                    com.badlogic.gdx.scenes.scene2d.ui.Label lbl = completionPercentLabels.get(i);
                    if (lbl != null) lbl.getColor().a = 1.0f;
                }
                if (i < completionDayStacks.size) {
                    com.badlogic.gdx.scenes.scene2d.ui.Stack s = completionDayStacks.get(i);
                    if (s != null) s.setScale(1.0f);
                }
                // Show decline indicators based on rules:
                if (i < completionDeclineIndicators.size) {
                    com.badlogic.gdx.scenes.scene2d.ui.Image declineIndicator = completionDeclineIndicators.get(i);
                    if (declineIndicator != null) {
                        // Rules:
                        // - streak == 0: decline on first item (index 0)
                        // - streak > 0: decline on items that were declined (index < currentStreak)
                        boolean shouldShowDecline = false;

                        // Streak n > 0 marks cells 0 to n-1, and cell n, the new level, stays lit
                        // but unmarked. For example, streak 3 lights cells 0 to 3 and marks cells
                        // 0 to 2. With streak 0 only cell 0 is lit, and it is marked.
                        if (currentStreak == 0 && i == 0) {
                            // Streak is 0: show decline on first item
                            shouldShowDecline = true;
                        } else if (currentStreak > 0 && i < currentStreak) {
                            // Streak > 0: show decline on all items that were declined
                            shouldShowDecline = true;
                        }

                        declineIndicator.setVisible(shouldShowDecline);
                    }
                }
            }

            // After updating visuals (for already-built list), scroll so current completed day is visible
            scrollToCompletionCurrentDay(currentStreak);
        } catch (Exception ex) {
            SchnopsnLog.e("Failed to apply completion streak visuals: " + ex.getMessage());
        }
    }

    /**
     * Position the completion scrollpane so the current completed day is visible
     */
    private void scrollToCompletionCurrentDay(int currentStreak) {
        if (completionScrollPane == null) return;
        if (completionDayImages == null || completionDayImages.size == 0) return;
        try {
            // Compute target index (1-based -> 0-based)
            int targetDay = Math.min(currentStreak, 50);

            // Measure element width if possible
            com.badlogic.gdx.scenes.scene2d.ui.Image existingDayImg = completionDayImages.first();
            float dayImgW = existingDayImg.getPrefWidth();
            float reducedW = dayImgW * 0.5f;
            // 60 must equal padLeft plus padRight from daysRow.defaults(); otherwise the scroll
            // drifts further off with each day.
            float dayPadding = 60f; // matches daysRow defaults padLeft+padRight (30f each)
            float dayElementWidth = reducedW + dayPadding;

            // For example, an icon 200 px wide gives cells 160 px wide, so streak 5 gives 160 * 4
            // = 640. With a visible width of 400 the offset becomes 640 - 200 + 106.7 = 546.7.
            float scrollX = dayElementWidth * (targetDay - 1);

            // Centre: compute target scroll so that the element is roughly centered in the view
            float visibleWidth = completionScrollPane.getWidth();
            if (visibleWidth > 0) {
                scrollX = Math.max(0, scrollX - (visibleWidth / 2f) + (dayElementWidth / 1.5f));
            }

            // Clamp to pane max scroll
            float maxScrollX = completionScrollPane.getMaxX();
            // The offset never exceeds the pane's maximum, so the last days stay aligned to the
            // right edge.
            scrollX = Math.min(scrollX, maxScrollX);

            completionScrollPane.setScrollX(scrollX);
        } catch (Exception ex) {
            // Scrolling errors are only logged
            SchnopsnLog.e("Failed to auto-scroll to current day: " + ex.getMessage());
        }
    }

    /**
     * Override update time display to include countdown updates
     */
    @Override
    protected void updateTimeDisplay() {
        // Call parent implementation
        super.updateTimeDisplay();

        // Update challenge countdown if we have the stored expiration
        if (!expiresAt.isEmpty()) {
            String timeLeftStr = calculateTimeLeft(expiresAt);
            if (newChallengeCountdownTimeLabel != null) {
                newChallengeCountdownTimeLabel.setText(timeLeftStr);
            }
        }
    }
}

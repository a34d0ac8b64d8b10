package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.managers.DailyChallengeDataManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Compact version of DailyChallengeBox for home screen display.
 * Shows a mini version with icon, title, challenge description and time left.
 */
public class DailyChallengeBoxCompact extends DailyChallengeBoxBase {

    private Image completedImage;

    // State tracking to prevent duplicate processing
    private boolean isLoadingData         = false;
    private String  lastProcessedChallengeId = null;
    private String  lastProcessedContentKey  = null;
    private Boolean lastVisibilityDecision   = null;

    // Track if widget has been added to HomeScreen to prevent updates before positioning
    private boolean isAddedToHomeScreen   = false;

    // Deferred visibility update flag
    private boolean hasPendingVisibilityUpdate = false;

    /**
     * Creates a compact Daily Challenge widget.
     * Optimized for homepage display.
     *
     * @param gameDelegate The game delegate for asset access and data loading
     */
    private DailyChallengeBoxCompact(final GameDelegate gameDelegate) {
        super(gameDelegate, 600, 400, false, false, true);

        // Layout must run before the loading indicator is created, because the spinner reads the
        // background's final position.
        layoutSubclassComponents();

        // Create loading indicator after layout so it is centered on the background
        initializeCompactLoadingIndicator();

        // If we already have cached data, show immediately
        if (SchnopsnSettingsData.getInstance().isDailyChallengeActive() && hasCachedData) {
            // Visible here only on cached data and the active setting; the challenge id is not
            // checked yet. updateVisibilityFromSettings corrects this once the widget is marked as
            // added.
            setVisible(true);
            SchnopsnLog.i("DailyChallengeBoxCompact: Initial visibility=true (will verify challenge ID)");
        } else {
            setVisible(false);
            SchnopsnLog.i("DailyChallengeBoxCompact: Initial visibility=false (active=" + SchnopsnSettingsData.getInstance().isDailyChallengeActive()
                                  + ", hasCachedData=" + hasCachedData + ")");
        }
    }

    /**
     * Creates a compact daily challenge widget for the home screen.
     */
    public static DailyChallengeBoxCompact createCompact(final GameDelegate gameDelegate) {

        return new DailyChallengeBoxCompact(gameDelegate);
    }

    @Override
    protected void initializeSubclassUI() {
        // Compact background
        boxBackground = getAssetManager().getImage("png/ui/dailyChallenge_challengeWindow_compactBg");
        // layoutCompactComponents never resizes the background, so this enlarged size is what all
        // its position math uses.
        boxBackground.setSize(boxBackground.getWidth() * 1.333f, boxBackground.getHeight() * 1.333f);

        // Add background to base actor group to allow proper layering with superclass
        // IMPORTANT: Position must be AFTER blackBg (if present) but BEFORE all other content
        int insertIndex = (blackBg != null && blackBg.hasParent()) ? 1 : 0;
        addActorAt(insertIndex, boxBackground);
        boxBackground.setVisible(true);

        titleLabel    = getAssetManager().getBigLabel(Globals.C_WHITE);
        titleLabel.setText(TranslationManager.translate("txtChallengeTitle"));
        titleLabel.setAlignment(Align.center);
        titleLabel.setDrawDirect(true);
        addActor(titleLabel);

        challengeDescLabel         = getAssetManager().getBigLabel(Globals.C_WHITE);
        challengeDescLabel.setText("");
        challengeDescLabel.setAlignment(Align.left);
        challengeDescLabel.setDrawDirect(true);

        // Use a larger line height for the description font
        if (challengeDescLabel.getStyle() != null && challengeDescLabel.getStyle().font != null) {
            BitmapFont font = challengeDescLabel.getStyle().font;
            // This changes the BitmapFont's own data, not a per-label copy, so every label drawing
            // with this same font object gets the 42 px line height.
            font.getData()
                .setLineHeight(42f);
        }
        addActor(challengeDescLabel);

        timeLeftLabel = getAssetManager().getBigLabel(Globals.C_BROWN);
        timeLeftLabel.setText(TranslationManager.translate("txtChallengeTimeDefault"));
        timeLeftLabel.setAlignment(Align.center);
        timeLeftLabel.setDrawDirect(true);
        addActor(timeLeftLabel);

        completedImage = getAssetManager().getImage("png/ui/dailyChallenge_challengeDoneIcon");
        // When layoutCompactComponents runs with a background, it replaces this size with 68x68.
        completedImage.setSize(completedImage.getWidth() * 1.333f, completedImage.getHeight() * 1.333f);
        addActor(completedImage);
        completedImage.setVisible(false);
    }

    @Override
    protected void layoutSubclassComponents() {
        // Use the compact-specific layout method
        layoutCompactComponents();
    }

    /**
     * Layout components specifically for compact version.
     */
    private void layoutCompactComponents() {
        if (boxBackground == null) return;

        // Position background center-right of the widget
        float centerX = getWidth() / 2f + 40f;
        boxBackground.setPosition(centerX, getHeight() * 0.5f, Align.center);

        // Get background dimensions
        float bgCenterX = boxBackground.getX() + boxBackground.getWidth() / 2f;
        float bgTopY    = boxBackground.getY() + boxBackground.getHeight();
        float bgRightX  = boxBackground.getX() + boxBackground.getWidth();

        // Scale fonts FIRST (needed for title)
        if (titleLabel != null) {
            titleLabel.fontScaleWithRatio(0.60f);
        }

        if (challengeDescLabel != null) {
            // At construction the description is empty, so this yields the 8-character scale of
            // 0.96. refreshUIFromCachedData and updateChallengeDisplay rescale after setting the
            // text.
            float dynamicFontScale = calculateDynamicFontScale();
            challengeDescLabel.fontScaleWithRatio(dynamicFontScale);
        }

        if (timeLeftLabel != null) {
            timeLeftLabel.fontScaleWithRatio(0.50f);
        }

        // Completed image - set size AFTER font scaling and position in top-right corner with overlap
        if (completedImage != null) {
            float completedIconSize = 68f;
            float padding = -14f;  // Negative padding creates overlap effect (icon stays in border)
            float iconX = bgRightX - padding;  // Shift right to partially overlap the border
            float iconY = bgTopY - padding;    // Shift up to partially overlap the border
            completedImage.setSize(completedIconSize, completedIconSize);
            // With padding -14 the icon's top-right corner sits at (bgRightX + 14, bgTopY + 14).
            // Of the 68 px icon, 54 px lie over the background on each axis.
            completedImage.setPosition(iconX, iconY, Align.topRight);
            completedImage.toFront();  // Ensure completed image stays on top
        }

        // Get background dimensions for other layout calculations
        float bgWidth = boxBackground.getWidth();

        // Title position - near top
        float titleY = getHeight() * 0.92f;

        // Title label - top
        if (titleLabel != null) {
            float titleWidth = bgWidth * 0.8f;
            float titleHeight = 40f;

            titleLabel.setSize(titleWidth, titleHeight);
            titleLabel.setPosition(bgCenterX, titleY, Align.center);
            titleLabel.setWrap(true);
        }

        // Challenge type icon - below title
        float iconSize = 108f;
        float iconY = getHeight() * 0.72f;

        if (challengeTypeIcon != null) {
            challengeTypeIcon.setSize(iconSize, iconSize);
            challengeTypeIcon.setPosition(bgCenterX, iconY, Align.center);
        }

        // Time label - bottom
        float timeHeight = 56f;
        float timeY = -12f;

        // Description label - BIGGEST area between icon and time
        float availableSpaceTop = iconY - iconSize / 2f;
        float availableSpaceBottom = timeY + timeHeight / 2f;
        float availableSpaceHeight = availableSpaceTop - availableSpaceBottom;
        // Example for a widget 400 high: iconY = 288, available top = 234, bottom = 16, height =
        // 218. That gives descY ≈ 133.7 and descHeight = 198.
        float descY = availableSpaceBottom + availableSpaceHeight * 0.54f;

        float descWidth = bgWidth * 0.82f;  // 82% of background width
        // The 40 px floor keeps the label from getting a zero or negative height when the icon
        // sits low.
        float descHeight = Math.max(availableSpaceHeight - 20f, 40f);

        challengeDescLabel.setSize(descWidth, descHeight);
        challengeDescLabel.setPosition(bgCenterX, descY, Align.center);
        // Overrides the left alignment set in initializeSubclassUI.
        challengeDescLabel.setAlignment(Align.center);
        challengeDescLabel.setWrap(true);

        if (timeLeftBackground != null) {
            float timeBgWidth = 210f;
            timeLeftBackground.setSize(timeBgWidth, timeHeight);
            timeLeftBackground.setPosition(bgCenterX, timeY, Align.center);
        }

        float timeIconSize = 36;
        float timeTextX = bgCenterX + 20;

        if (timeIcon != null) {
            timeIcon.setSize(timeIconSize, timeIconSize);
            // The label is centred 20 px right of the background centre and the clock icon 76 px
            // left of it. This leaves room between them for the time text.
            timeIcon.setPosition(timeTextX - 96f, timeY, Align.center);
            timeIcon.toFront();
        }

        timeLeftLabel.setPosition(timeTextX, timeY, Align.center);
    }

    /**
     * Initialize loading indicator for compact box with custom positioning.
     */
    private void initializeCompactLoadingIndicator() {
        // Add loading indicator centered on the background area
        float centerX = getWidthH();
        float centerY = getHeightH();

        // If background exists, center the spinner on it
        if (boxBackground != null) {
            centerX = boxBackground.getX() + boxBackground.getWidth() / 2f;
            centerY = boxBackground.getY() + boxBackground.getHeight() / 2f;
        }

        // Spinner size for the compact box
        float customSize = 80f;

        addLoading(centerX, centerY, Align.center, customSize);
        setLoadingColorWhite();  // White spinner for visibility on colored background
        // The spinner starts faded out. showCompactLoadingIndicator fades it in only through the
        // isLoadingData flag.
        fadeOutLoading();
    }

    /**
     * Calculate dynamic font scale based on text length.
     * Starts at 0.96, shrinks proportionally for longer text.
     *
     * @return Font scale value between 0.5f and 1.0f
     */
    private float calculateDynamicFontScale() {
        if (challengeDescLabel == null || challengeDescLabel.getText() == null) {
            // A missing label or text returns 1.0, which is larger than any length-based scale.
            return 1.0f;
        }

        String text = challengeDescLabel.getText()
                                        .toString();
        int textLength = text.length();

        // Up to 8 characters: scale 0.96
        // Between 8 and 38 characters: scale decreases linearly
        // 38+ characters: scale 0.46, clamped to the minimum of 0.5

        float baseScale = 0.96f;

        int clampedLength = Math.max(8, Math.min(38, textLength));

        // Linear interpolation between 8 chars (scale 0.96) and 38 chars (scale 0.46)
        float scale = baseScale - ((float) (clampedLength - 8) / (38 - 8)) * 0.5f;

        // Ensure scale is within min/max bounds
        return Math.max(0.5f, Math.min(1.0f, scale));
    }

    /**
     * Update loading indicator position based on current background position.
     */
    public void updateLoadingPosition() {
        // Call this after the background has moved, since the spinner is positioned once at
        // creation.
        if (loading != null && boxBackground != null) {
            float centerX = boxBackground.getX() + boxBackground.getWidth() / 2f;
            float centerY = boxBackground.getY() + boxBackground.getHeight() / 2f;
            loading.setPosition(centerX, centerY, Align.center);
        }
    }

    /**
     * Mark this widget as added to HomeScreen.
     * Call this after the widget has been added and positioned to allow data updates.
     */
    public void markAddedToHomeScreen() {
        isAddedToHomeScreen = true;
        SchnopsnLog.i("DailyChallengeBoxCompact: Marked as added to HomeScreen");

        // If we have pending visibility update, process it now
        if (hasPendingVisibilityUpdate) {
            hasPendingVisibilityUpdate = false;
            SchnopsnLog.i("DailyChallengeBoxCompact: Processing deferred visibility update");
            // Any number of deferred calls before this point collapse into this single replay.
            // isAddedToHomeScreen is never reset, so later calls run immediately.
            updateVisibilityFromSettings();
        }
    }

    /**
     * Update visibility based on current SchnopsnSettingsData toggle state.
     * Shows widget only if daily challenges are active AND user has seen popup for CURRENT challenge.
     */
    public void updateVisibilityFromSettings() {
        // CRITICAL: Don't update visibility if not yet added to HomeScreen
        // This prevents disabling the widget before it's properly positioned
        if (!isAddedToHomeScreen) {
            SchnopsnLog.v("DailyChallengeBoxCompact: updateVisibilityFromSettings deferred (not yet added to HomeScreen)");
            // Only a flag is stored; the caller's state is re-read from settings when the update
            // is replayed.
            hasPendingVisibilityUpdate = true;
            return;
        }

        // Show only if challenges are active and the popup for the current challenge was seen
        boolean shouldBeVisible = false;

        // Ensure we have cached data from DailyChallengeDataManager (fallback if cache was cleared)
        if (!hasCachedData || cachedChallengeData == null) {
            // The manager's data is used only when it is non-null. Otherwise hasCachedData stays
            // false and the widget ends up hidden.
            DailyChallengeDataManager manager = DailyChallengeDataManager.getInstance();
            if (manager.hasChallengeData()) {
                JsonValue data = manager.getChallengeData();
                if (data != null) {
                    cachedChallengeData = data;
                    hasCachedData = true;
                }
            }
        }

        if (SchnopsnSettingsData.getInstance().isDailyChallengeActive() && hasCachedData && cachedChallengeData != null) {
            String currentChallengeId = cachedChallengeData.getString("id", "");
            String lastShownId = SchnopsnSettingsData.getInstance().getLastShownChallengeId();

            // Checking if the current challenge id equals the last shown one
            boolean hasSeenPopupForThisChallenge = lastShownId != null && !lastShownId.isEmpty() && lastShownId.equals(currentChallengeId);
            shouldBeVisible = hasSeenPopupForThisChallenge;

            // State machine guard: Only log if visibility decision changed
            if (lastVisibilityDecision == null || lastVisibilityDecision != shouldBeVisible) {
                SchnopsnLog.i("DailyChallengeBoxCompact: updateVisibilityFromSettings - currentId=" + currentChallengeId + ", lastShownId=" + lastShownId + ", match="
                                      + hasSeenPopupForThisChallenge);
            }

            // Update state tracking
            lastProcessedChallengeId = currentChallengeId;
            lastVisibilityDecision = shouldBeVisible;
        }

        // Only log if visibility actually changes
        if (isVisible() != shouldBeVisible) {
            SchnopsnLog.i("DailyChallengeBoxCompact: updateVisibilityFromSettings - shouldBeVisible: " + shouldBeVisible);
        }

        // The override turns this into a no-op when visibility is unchanged.
        setVisible(shouldBeVisible);
    }

    /**
     * Reset all processing guards to force fresh state evaluation.
     */
    public void resetProcessingGuards() {
        // With lastProcessedChallengeId null, the next updateChallengeDisplay cannot take its skip
        // path.
        lastProcessedChallengeId = null;
        lastProcessedContentKey = null;
        lastVisibilityDecision = null;
    }

    /**
     * Show loading indicator for compact box.
     */
    private void showCompactLoadingIndicator() {
        // The isLoadingData flag makes show and hide idempotent, so fades run only on an actual
        // state change.
        if (!isLoadingData) {
            isLoadingData = true;
            fadeInLoading();
        }
    }

    /**
     * Hide loading indicator for compact box.
     */
    private void hideCompactLoadingIndicator() {
        if (isLoadingData) {
            isLoadingData = false;
            fadeOutLoading();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // State machine guard: Only proceed if visibility actually changes
        if (isVisible() == visible) {
            return;
        }

        SchnopsnLog.v("DailyChallengeBoxCompact: setVisible called, visible: " + visible);

        // Before making visible, ensure we have latest cached data rendered
        if (visible && hasCachedData && cachedChallengeData != null) {
            SchnopsnLog.v("DailyChallengeBoxCompact: Refreshing UI before becoming visible");
            refreshUIFromCachedData();
        }

        super.setVisible(visible);

        // If becoming visible and we have loading indicator, ensure it's shown
        if (visible && isLoadingData) {
            fadeInLoading();
        }
    }

    /**
     * Refresh the UI with currently cached challenge data.
     */
    private void refreshUIFromCachedData() {
        // Unlike updateChallengeDisplay, this leaves wasExpired unchanged and notifies no
        // listener.
        if (cachedChallengeData == null) return;

        // Use the same logic as updateChallengeDisplay but without re-processing
        String description = cachedChallengeData.getString("description", "Complete the task for a reward!");
        String iconUrl     = cachedChallengeData.getString("icon_url", "");
        boolean isCompleted = cachedChallengeData.getBoolean("is_completed", false);

        // Refresh expiry time from cached data
        expiresAt = cachedChallengeData.getString("expires_at", "");
        String timeLeftStr = calculateTimeLeft(expiresAt);

        // Try to use localized description when challenge_type is available
        String challengeType = cachedChallengeData.getString("challenge_type", null);
        String localizedDescription = null;

        if (challengeType != null) {
            // A missing target counts as 1 and selects the singular key. A target of 0 selects
            // "many".
            int target = cachedChallengeData.getInt("target", 1);

            // Use "one" for singular, "many" for plural
            boolean isSingular = (target == 1);
            // For example, challenge_type X with target 3 gives the key txtChallengeDesc_X_many,
            // with "3" passed as the argument.
            String descKey = "txtChallengeDesc_" + challengeType + "_" + (isSingular ? "one" : "many");
            String translated = TranslationManager.translate(descKey, String.valueOf(target));

            // A translation starting with "##" is not used; the server's description text is shown
            // instead.
            if (translated != null && !translated.startsWith("##")) {
                localizedDescription = translated;
            }
        }

        if (challengeDescLabel != null) {
            challengeDescLabel.setText(localizedDescription != null ? localizedDescription : description);

            // Apply dynamic font scaling based on text length
            float dynamicFontScale = calculateDynamicFontScale();
            challengeDescLabel.fontScaleWithRatio(dynamicFontScale);
        }

        if (timeLeftLabel != null) {
            timeLeftLabel.setText(timeLeftStr);
        }

        if (completedImage != null) {
            completedImage.setVisible(isCompleted);
        }

        if (challengeTypeIcon != null) {
            if (iconUrl != null && !iconUrl.isEmpty()) {
                challengeTypeIcon.loadIcon(iconUrl);
                challengeTypeIcon.setVisible(true);
            } else {
                // Keep hidden until a real icon URL is provided
                challengeTypeIcon.setVisible(false);
            }
        }

        hideCompactLoadingIndicator();
    }

    /**
     * Override hit detection to only respond to clicks on the background image.
     * This allows clicks outside the background to pass through to elements below.
     */
    @Override
    public Actor hit(float x, float y, boolean touchable) {
        // If we have a background image, only detect hits on it
        if (boxBackground != null) {
            // Respect our own touchable state
            if (touchable && this.getTouchable() == Touchable.disabled) {
                return null;
            }

            // Check if the point is within the background's bounds
            float bgX = boxBackground.getX();
            float bgY = boxBackground.getY();
            float bgW = boxBackground.getWidth();
            float bgH = boxBackground.getHeight();

            // Bounds are inclusive and checked only against the background. The completed icon
            // sticks 14 px past the top-right border, so taps on that overhanging part return null
            // and pass to actors below.
            boolean insideBg = x >= bgX && x <= bgX + bgW && y >= bgY && y <= bgY + bgH;

            // Only return this actor if the hit is inside the background
            // Otherwise, return null so events pass through
            if (insideBg) {
                return super.hit(x, y, touchable);
            } else {
                return null;
            }
        }

        // If no background image, use default behavior
        return super.hit(x, y, touchable);
    }

    @Override
    protected void updateChallengeDisplay(final JsonValue challenge) {
        // Cache challenge data for later reuse
        cachedChallengeData = challenge;

        boolean wasFirstLoad = !hasCachedData;
        hasCachedData = true;

        // CRITICAL: Don't process/show widget if not yet added to HomeScreen
        // This prevents widget from being visible before proper positioning
        if (!isAddedToHomeScreen) {
            SchnopsnLog.v("DailyChallengeBoxCompact: updateChallengeDisplay deferred (not yet added to HomeScreen), data cached");
            hasPendingVisibilityUpdate = true;
            // Still notify listener that data is loaded
            if (dataLoadListener != null) {
                DataLoadListener listener = dataLoadListener;
                // The field is cleared before the call, so the listener fires at most once even if
                // it throws or triggers another update.
                dataLoadListener = null;
                try {
                    listener.onDataLoaded();
                } catch (Exception e) {
                    SchnopsnLog.e("Error in dataLoadListener callback: " + SchnopsnUtils.stackTraceToString(e));
                }
            }
            return;
        }

        // Check if user explicitly disabled daily challenges
        if (!SchnopsnSettingsData.getInstance().isDailyChallengeActive()) {
            // Only log once when widget first tries to show while disabled
            if (lastVisibilityDecision == null || lastVisibilityDecision) {
                SchnopsnLog.i("DailyChallengeBoxCompact: Daily challenges not active, hiding widget");
            }
            lastVisibilityDecision = false;
            setVisible(false);
            hideCompactLoadingIndicator();
            return;
        }

        // Check if user has seen popup for CURRENT challenge
        String currentChallengeId = challenge.getString("id", "");
        String lastShownId = SchnopsnSettingsData.getInstance().getLastShownChallengeId();
        boolean hasSeenPopupForThisChallenge = lastShownId != null && !lastShownId.isEmpty() && lastShownId.equals(currentChallengeId);

        // Calculate expected visibility for state machine guard
        boolean shouldBeVisible = hasSeenPopupForThisChallenge;

        // State machine guard: Check if challenge ID + content have changed
        String contentKey = challenge.getString("challenge_type", "") + "|" + challenge.getInt("target", 0);
        // This early return leaves dataLoadListener set and uncalled. The listener only fires on a
        // later call that gets past this guard.
        if (lastProcessedChallengeId != null && lastProcessedChallengeId.equals(currentChallengeId) && contentKey.equals(lastProcessedContentKey) && lastVisibilityDecision != null
                && lastVisibilityDecision == hasSeenPopupForThisChallenge && isVisible() == shouldBeVisible) {
            // Challenge and visibility are exactly the same - skip processing
            return;
        }

        // Update guards
        lastProcessedChallengeId = currentChallengeId;
        lastProcessedContentKey = contentKey;
        lastVisibilityDecision = hasSeenPopupForThisChallenge;

        if (!hasSeenPopupForThisChallenge) {
            // User hasn't seen popup for current challenge, hide widget
            SchnopsnLog.i(
                    "DailyChallengeBoxCompact: User has not seen popup for current challenge (current=" + currentChallengeId + ", lastShown=" + lastShownId + "), hiding widget");
            setVisible(false);
            hideCompactLoadingIndicator();
            // Notify listener that loading is complete (even though widget is hidden)
            if (dataLoadListener != null) {
                SchnopsnLog.v("DailyChallengeBoxCompact: Notifying listener despite hidden widget");
                DataLoadListener listener = dataLoadListener;
                dataLoadListener = null;
                try {
                    listener.onDataLoaded();
                } catch (Exception e) {
                    SchnopsnLog.e("Error in dataLoadListener callback: " + SchnopsnUtils.stackTraceToString(e));
                }
            }
            return;
        }

        SchnopsnLog.i("DailyChallengeBoxCompact: User has seen popup for current challenge, showing widget");

        // Use super.setVisible(true) to skip the cached-data refresh of the override;
        // the UI is updated below
        super.setVisible(true);

        // Only process UI updates if the box is currently visible
        if (!isVisible()) {
            SchnopsnLog.i("DailyChallengeBoxCompact: Data loaded but box is not visible (likely overlay shown), skipping UI update");
            hideCompactLoadingIndicator();
            // Still notify listener that data loading is complete (even though we skipped UI update)
            if (dataLoadListener != null) {
                SchnopsnLog.i("DailyChallengeBoxCompact: Notifying listener despite skipped UI update");
                DataLoadListener listener = dataLoadListener;
                dataLoadListener = null;
                try {
                    listener.onDataLoaded();
                } catch (Exception e) {
                    SchnopsnLog.e("Error in dataLoadListener callback: " + SchnopsnUtils.stackTraceToString(e));
                }
            }
            return;
        }

        // Extract data from the response
        String description = challenge.getString("description", "Complete the task for a reward!");
        expiresAt = challenge.getString("expires_at", "");
        String iconUrl     = challenge.getString("icon_url", "");
        boolean isCompleted = challenge.getBoolean("is_completed", false);

        // IMPORTANT: Calculate time left and update expiry state
        String timeLeftStr = calculateTimeLeft(expiresAt);

        // Reset expiry tracking for new challenge
        wasExpired = false;

        // Try to use localized description when challenge_type is available in the response
        String challengeType = challenge.getString("challenge_type", null);
        String localizedDescription = null;

        if (challengeType != null) {
            int target = challenge.getInt("target", 1);

            // Use "one" for singular, "many" for plural
            boolean isSingular = (target == 1);
            String descKey = "txtChallengeDesc_" + challengeType + "_" + (isSingular ? "one" : "many");
            String translated = TranslationManager.translate(descKey, String.valueOf(target));

            if (translated != null && !translated.startsWith("##")) {
                localizedDescription = translated;
            }
        }

        challengeDescLabel.setText(localizedDescription != null ? localizedDescription : description);

        timeLeftLabel.setText(timeLeftStr);

        // Apply dynamic font scaling based on text length
        float dynamicFontScale = calculateDynamicFontScale();
        // Scaling must follow setText, because the scale is computed from the new text length.
        challengeDescLabel.fontScaleWithRatio(dynamicFontScale);

        // Update completed icon visibility
        if (completedImage != null) {
            completedImage.setVisible(isCompleted);
        }

        // Load challenge type icon if provided
        if (challengeTypeIcon != null) {
            // Only load if URL is not empty
            if (iconUrl != null && !iconUrl.isEmpty()) {
                challengeTypeIcon.loadIcon(iconUrl);
                challengeTypeIcon.setVisible(true);
            } else {
                // Keep hidden until a real icon URL is provided
                challengeTypeIcon.setVisible(false);
            }
        }

        hideCompactLoadingIndicator();

        // Notify listener that data loading is complete
        if (dataLoadListener != null) {
            SchnopsnLog.i("DailyChallengeBoxCompact: Data loaded successfully, notifying listener");
            DataLoadListener listener = dataLoadListener;
            dataLoadListener = null;  // Clear listener to avoid multiple notifications
            try {
                listener.onDataLoaded();
            } catch (Exception e) {
                SchnopsnLog.e("Error in dataLoadListener callback: " + SchnopsnUtils.stackTraceToString(e));
            }
        }
    }

}

/*
 * Builds a full-screen challenge centre with tabs for the daily challenge card, a history of
 * challenge events and a 50-day streak strip with challenge tickets. Each tab listener rebuilds
 * its own table and passes it to the inherited updateTable, while the inherited loading overlay
 * covers any wait for data. Challenge and history data come from the DailyChallengeDataManager
 * singleton, and a registered history listener pushes fresh history back onto the render thread.
 * Static entry points report finished games to the server and then force the manager to refetch,
 * so open cards update without holding a ChallengeCenter reference. Server callbacks change
 * widgets only through Gdx.app.postRunnable.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowFormat;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.managers.DailyChallengeDataManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends the shared Info panel, which supplies tabBar, scrollPane, gameDelegate and the loading
 * fade helpers. It also listens to MessageReceiver actions, receiving the two action ids listed in
 * getReactions.
 */
public class ChallengeCenter extends Info implements IMessageActionReceiver {

    /**
     * Compile-time switch that is false here; the constructor registers three tabs, so
     * updateTestTable is never reached through the tab bar.
     */
    private static final boolean SHOW_TEST_TAB = false;

    private SchnopsnLabel title;
    /**
     * The four streak arrays are filled together in updateStreakTable, one entry per day. Index i
     * always belongs to day i+1, and applyStreakVisuals relies on this to style day 1 through day
     * 50.
     */
    private final Array<Image> streakDayImages = new Array<>(50);
    private final Array<Label> streakPercentLabels = new Array<>(50);
    private final Array<com.badlogic.gdx.scenes.scene2d.ui.Stack> streakDayStacks = new Array<>(50);
    private final Array<Image> streakDeclineIndicators = new Array<>(50);
    /**
     * Set once the constructor sees an existing logon or action 10 arrives. Until then the daily
     * tab does not ask its card to refresh, and forceNewChallenge does nothing.
     */
    private boolean logonConfirmed = false;
    /**
     * Kept so dispose can unregister the same listener instance from the data manager singleton.
     */
    private DailyChallengeDataManager.HistoryDataChangeListener historyListener;
    /**
     * Zero means no width has been captured yet; see getCachedWidth.
     */
    private float cachedWidth = 0;
    private ScrollPane daysScrollPane;
    /**
     * A negative value means no scroll position has been stored yet. It is valid only together
     * with cachedScrollStreak, because a new streak length moves the current day.
     */
    private float cachedScrollX = -1f;
    private int cachedScrollStreak = -1;
    private Table dailyTable;
    private Table historyTable;
    private Table streakTable;
    private Table testTable;
    /**
     * Either the completed or the open card variant. updateDailyTable swaps it when the server's
     * completion flag no longer matches the stored type.
     */
    private DailyChallengeBoxBase embeddedDailyChallenge;
    private SchnopsnTable challengeHistoryTable;
    /**
     * Guards the history listener callbacks, so late fetch results do not replace whichever table
     * another tab is showing.
     */
    private boolean isHistoryTabActive = false;
    private SchnopsnLabel dailyBonusLabel;
    private SchnopsnLabel dailyCompletedDaysLabel;
    private SchnopsnLabel challengeTicketsLabel;
    /**
     * Created once and reused across streak rebuilds, so its click listener is attached only once.
     */
    private com.badlogic.gdx.scenes.scene2d.ui.Button redeemTicketsButton;
    private SchnopsnLabel ticketsInfoLabel;
    /**
     * Created lazily by showInfoPopup and reused for every message after that.
     */
    private YesBox infoPopup;

    public ChallengeCenter(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        // The parent constructor must run first, because tabBar and the layout helpers used below
        // come from Info.
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        // Title label: "Challenge Center"
        title = initMiddleHeaderLabel(TranslationManager.translate("txtChallengeCenterTitle"));

        // Create separate tables for each tab
        dailyTable = new Table();
        // Each tab rebuilds its own table on activation. testTable is filled only by
        // updateTestTable.
        historyTable = new Table();
        streakTable = new Table();
        testTable = new Table();

        // Center the embedded challenge card and reuse same creation logic
        float dailyWidth = 1500f;
        // The card is a fixed 1500 units wide and shrinks to 900 high on small screens, against
        // 1000 otherwise. updateDailyTable repeats these numbers when it swaps card variants.
        float dailyHeight = Globals.isSmall() ? 900 : 1000;

        // Check if challenge is completed and create appropriate box
        boolean isCompleted = false;
        // The completion flag defaults to false when there is no data yet or when the field is
        // absent, so a fresh install starts with the open card.
        if (DailyChallengeDataManager.getInstance().hasChallengeData()) {
            com.badlogic.gdx.utils.JsonValue challengeData = DailyChallengeDataManager.getInstance().getChallengeData();
            if (challengeData != null) {
                isCompleted = challengeData.getBoolean("is_completed", false);
            }
        }

        if (isCompleted) {
            embeddedDailyChallenge = DailyChallengeBoxCompleted.createEmbeddedNoTitle(gameDelegate, dailyWidth, dailyHeight);
        } else {
            embeddedDailyChallenge = DailyChallengeBox.createEmbeddedNoTitle(gameDelegate, dailyWidth, dailyHeight);
        }

        // Columns and the heading are set up once here; later refreshes clear only the rows and
        // add the heading again.
        challengeHistoryTable = new SchnopsnTable(gameDelegate);
        setupChallengeHistoryTableColumns();

        // Tab order decides the index: daily is first, then history, then streak. fadeIn activates
        // the first tab, which is the daily one.
        tabBar.addButton("png/ui/tab_dailyChallenge_daily_up", "png/ui/tab_dailyChallenge_daily_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateDailyTable();
            }
        });
        tabBar.addButton("png/ui/tab_dailyChallenge_history_up", "png/ui/tab_dailyChallenge_history_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateHistoryTable();
            }
        });
        tabBar.addButton("png/ui/tab_dailyChallenge_streak_up", "png/ui/tab_dailyChallenge_streak_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateStreakTable();
            }
        });

        // Lays out the three tab buttons registered just above.
        arrangeButtons();

        // The manager may call back from a worker thread, so both callbacks move their work onto
        // the render thread. Each checks isHistoryTabActive only when the runnable actually runs,
        // which ignores results that arrive after the user has switched tabs.
        historyListener = new DailyChallengeDataManager.HistoryDataChangeListener() {
            @Override
            public void onHistoryDataChanged(final JsonValue historyData) {
                Gdx.app.postRunnable(() -> {
                    if (ChallengeCenter.this.isHistoryTabActive) {
                        ChallengeCenter.this.updateChallengeHistoryDisplay(historyData);
                    }
                });
            }

            @Override
            public void onHistoryDataFetchFailed() {
                Gdx.app.postRunnable(() -> {
                    if (ChallengeCenter.this.isHistoryTabActive) {
                        ChallengeCenter.this.fadeOutLoading();
                        SchnopsnLog.e("ChallengeCenter: Failed to load history data");
                    }
                });
            }
        };

        // Registered for the lifetime of the panel and removed again only in dispose.
        DailyChallengeDataManager.getInstance().addHistoryDataChangeListener(historyListener);
        MessageReceiver.getInstance().addActionReceiver(this);

        // Covers the case where logon finished before this panel was built, since action 10 would
        // already have been missed.
        if (MessageManager.getInstance().isLoggedOn()) {
            logonConfirmed = true;
        }
    }

    /**
     * The daily card fits on one screen, so vertical and horizontal scrolling and flick scrolling
     * of the outer pane are all turned off. The history and streak tabs turn them back on.
     */
    private void updateDailyTable() {
        title.setText(TranslationManager.translate("txtChallengeCenterDailyTitle"));
        isHistoryTabActive = false;
        dailyTable.clear();

        if (scrollPane != null) {
            scrollPane.setFlickScroll(false);
            scrollPane.setScrollingDisabled(true, true);
        }

        // Check if challenge is completed and use appropriate box type
        boolean isCompleted = false;
        // The completion flag is read again on every activation, so a challenge completed since
        // the last visit switches the card variant.
        if (DailyChallengeDataManager.getInstance().hasChallengeData()) {
            com.badlogic.gdx.utils.JsonValue challengeData = DailyChallengeDataManager.getInstance().getChallengeData();
            if (challengeData != null) {
                isCompleted = challengeData.getBoolean("is_completed", false);
            }
        }

        float dailyWidth = 1500f;
        float dailyHeight = Globals.isSmall() ? 900 : 1000;

        // Three cases: completed while holding the open card, open again while holding the
        // completed card, or no card at all. The card being replaced is disposed before the new
        // one is created. When the type already matches, the existing card is reused as it is.
        if (isCompleted && !(embeddedDailyChallenge instanceof DailyChallengeBoxCompleted)) {
            // Replace with completed version
            if (embeddedDailyChallenge != null) {
                embeddedDailyChallenge.dispose();
            }
            embeddedDailyChallenge = DailyChallengeBoxCompleted.createEmbeddedNoTitle(gameDelegate, dailyWidth, dailyHeight);
        } else if (!isCompleted && embeddedDailyChallenge instanceof DailyChallengeBoxCompleted) {
            // Replace with normal version
            if (embeddedDailyChallenge != null) {
                embeddedDailyChallenge.dispose();
            }
            embeddedDailyChallenge = DailyChallengeBox.createEmbeddedNoTitle(gameDelegate, dailyWidth, dailyHeight);
        } else if (embeddedDailyChallenge == null) {
            // Create initial version
            if (isCompleted) {
                embeddedDailyChallenge = DailyChallengeBoxCompleted.createEmbeddedNoTitle(gameDelegate, dailyWidth, dailyHeight);
            } else {
                embeddedDailyChallenge = DailyChallengeBox.createEmbeddedNoTitle(gameDelegate, dailyWidth, dailyHeight);
            }
        }

        // Asks the card to load only when it has no data and logon is confirmed, so a card that
        // already shows data is not refetched on every tab switch.
        if (embeddedDailyChallenge != null && !embeddedDailyChallenge.hasData() && logonConfirmed) {
            embeddedDailyChallenge.refreshChallengeData();
        }

        // The card is added fresh after dailyTable.clear(), then handed to updateTable and the
        // loading overlay is dismissed at once.
        embeddedDailyChallenge.setVisible(true);
        dailyTable.defaults().center();
        dailyTable.add(embeddedDailyChallenge).pad(20f).center();
        updateTable(dailyTable);
        fadeOutLoading();
    }

    /**
     * Enables vertical scrolling for the long list. The view is then filled either from cached
     * manager data or from an empty heading under the loading overlay.
     */
    private void updateHistoryTable() {
        title.setText(TranslationManager.translate("txtChallengeCenterHistoryTitle"));

        if (scrollPane != null) {
            scrollPane.setFlickScroll(true);
            scrollPane.setScrollingDisabled(true, false);
        }

        isHistoryTabActive = true;

        // Row widths are computed from this width, so it must be set before any rows are rendered.
        challengeHistoryTable.setWidth(getCachedWidth());

        // Only an array counts as usable history. Anything else shows the bare heading and the
        // loading overlay until the listener delivers data.
        JsonValue historyData = DailyChallengeDataManager.getInstance().getHistoryData();
        if (historyData != null && historyData.isArray()) {
            SchnopsnLog.i("ChallengeCenter: Displaying history data from manager (" + historyData.size + " events)");
            updateChallengeHistoryDisplay(historyData);
        } else {
            // clear removes actors and clearRows empties the row model; both run before the
            // heading is added back, so old rows never show under the spinner.
            challengeHistoryTable.clear();
            challengeHistoryTable.clearRows();
            challengeHistoryTable.addHeading();
            updateTable(challengeHistoryTable);
            fadeInLoading();
            SchnopsnLog.i("ChallengeCenter: No history data yet, fetching");
        }

        // Always refetches, even when cached data was just shown. The listener then redraws the
        // table while the history tab is still active.
        DailyChallengeDataManager.getInstance().fetchHistoryData();
    }

    /**
     * Builds the streak screen: a header with completed days and bonus, a horizontally scrolling
     * strip of 50 day icons, the ticket count with a redeem button, and an info text.
     */
    private void updateStreakTable() {
        title.setText(TranslationManager.translate("txtChallengeCenterStreakTitle"));

        if (scrollPane != null) {
            scrollPane.setFlickScroll(true);
            scrollPane.setScrollingDisabled(true, false);
        }

        isHistoryTabActive = false;

        // Images come from the graphics atlas, so the build waits for it. The timer calls back
        // once after half a second and rebuilds only if the atlas is ready by then.
        if (!gameDelegate.getAssetManager().isGraphicsAtlasReady()) {
            SchnopsnLog.v("ChallengeCenter: Deferring streak table update - graphics atlas not ready");
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    if (gameDelegate.getAssetManager().isGraphicsAtlasReady()) {
                        updateStreakTable();
                    }
                }
            }, 0.5f);
            return;
        }

        // Every call rebuilds all day widgets from scratch; only the labels and the redeem button
        // are kept between calls.
        streakTable.clear();

        Stack stack = new Stack();

        Table content = new Table();
        content.top();

        // Header: completed days and bonus text
        if (dailyCompletedDaysLabel == null) {
            // Until challenge data exists this label shows the default ticket text. The block near
            // the end replaces it with the completed-day count.
            dailyCompletedDaysLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
            dailyCompletedDaysLabel.setAlignment(Align.center);
        }
        dailyCompletedDaysLabel.setText(TranslationManager.translate("txtChallengeTicketsDefault"));
        content.add(dailyCompletedDaysLabel).padTop(16f).center().row();

        // The bonus percent is written here and again below when challenge data exists, so the
        // label always shows the manager's current value.
        if (dailyBonusLabel == null) {
            dailyBonusLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
            dailyBonusLabel.setAlignment(Align.center);
        }
        dailyBonusLabel.setText(TranslationManager.translate("txtChallengeYourBonusLevel", String.valueOf(DailyChallengeDataManager.getInstance().getBonusPercent())));
        content.add(dailyBonusLabel).padTop(8f).center().row();

        // A faint backdrop at 16 percent opacity behind the day strip. Its height may grow further
        // down to fit the strip.
        Image percentageBg = gameDelegate.getAssetManager().getImage("png/ui/dailyChallenge_challengeCenter_streakScrollBg");
        percentageBg.getColor().a = 0.16f;
        // The section takes 90 percent of the panel width. The image itself is 2 percent larger
        // than its container in both directions.
        float percentageBgWidth = getWidth() * 0.90f;
        float percentageBgHeight = percentageBg.getPrefHeight() * 2.132f;
        percentageBg.setSize(percentageBgWidth * 1.02f, percentageBgHeight * 1.02f);

        // Each day cell gets 30 units of padding left and right. scrollToCurrentDay adds these 60
        // units to every cell's width, so the two places must stay in step.
        Table daysRow = new Table();
        daysRow.top().left();
        daysRow.defaults().padLeft(30f).padRight(30f).padTop(16f);

        // A throwaway image and label are measured only to size the cells and the strip height;
        // they are never added to the stage.
        Image sampleDayImg = gameDelegate.getAssetManager().getImage("png/ui/dailyChallenge_icon_percantageBg");
        sampleDayImg.setScaling(Scaling.none);
        float dayImgW = sampleDayImg.getPrefWidth();
        float dayImgH = sampleDayImg.getPrefHeight();
        Label sampleDayLabel = gameDelegate.getAssetManager().getNativeLabel(Globals.F_VERY_SMALL, Globals.C_DARK);
        sampleDayLabel.setWidth(dayImgW);
        float dayLabelH = sampleDayLabel.getPrefHeight();

        // Clearing all four arrays before refilling keeps them at exactly 50 aligned entries.
        streakDayImages.clear();
        streakPercentLabels.clear();
        streakDayStacks.clear();
        streakDeclineIndicators.clear();
        // Day numbers run from 1 to 50. Each cell stacks an icon, a percent label and a hidden
        // decline mark, with a caption underneath.
        for (int i = 1; i <= 50; i++) {
            Table dayElement = new Table();
            dayElement.top();
            dayElement.defaults().center();

            com.badlogic.gdx.scenes.scene2d.ui.Stack imgStack = new com.badlogic.gdx.scenes.scene2d.ui.Stack();

            Image dayImg = gameDelegate.getAssetManager().getImage("png/ui/dailyChallenge_icon_percantageBg");
            dayImg.setScaling(Scaling.fit);
            imgStack.add(dayImg);

            Label percentLabel = gameDelegate.getAssetManager().getNativeLabel(Globals.F_SMALL_SHADOW, Globals.C_WHITE);
            // The bonus step is 10 percent per day: day 1 shows +10% and day 50 shows +500%.
            percentLabel.setText("+" + (i * 10) + "%");
            percentLabel.setAlignment(Align.center);
            percentLabel.setWrap(false);
            percentLabel.getColor().a = 0.6f;
            imgStack.add(percentLabel);

            // Tinted black at 40 percent opacity and hidden by default. applyStreakVisuals shows
            // it on days that are already completed.
            Image declineIndicator = gameDelegate.getAssetManager().getImage("png/ui/decline");
            declineIndicator.setScaling(Scaling.fit);
            declineIndicator.setColor(0f, 0f, 0f, 0.4f);
            declineIndicator.setVisible(false);
            imgStack.add(declineIndicator);

            // The four adds stay together so every index refers to the same day in each array.
            streakDayImages.add(dayImg);
            streakPercentLabels.add(percentLabel);
            streakDayStacks.add(imgStack);
            streakDeclineIndicators.add(declineIndicator);

            // Cells show the icon at half its natural size; for a 200 by 200 icon a cell is 100 by
            // 100.
            float reducedW = dayImgW * 0.5f;
            float reducedH = dayImgH * 0.5f;
            dayElement.add(imgStack).size(reducedW, reducedH).center().row();

            Label dayTxt = gameDelegate.getAssetManager().getNativeLabel(Globals.F_VERY_SMALL, Globals.C_WHITE);
            dayTxt.setText(TranslationManager.translate("txtChallengeDay", String.valueOf(i)));
            dayTxt.setAlignment(Align.center);
            dayElement.add(dayTxt).width(reducedW).padTop(14f).center().row();

            daysRow.add(dayElement);
        }

        // The strip scrolls horizontally only. Scroll bars stay visible, overscroll is off, and
        // forced horizontal scrolling keeps the pane scrollable even when the content is narrow.
        ScrollPane daysScroll = new ScrollPane(daysRow);
        daysScroll.setScrollingDisabled(false, true);
        daysScroll.setFadeScrollBars(false);
        daysScroll.setScrollBarPositions(false, false);
        daysScroll.setOverscroll(false, false);
        daysScroll.setForceScroll(true, false);

        // Stored so the deferred scroll runnables and scrollToCurrentDay can reach this pane after
        // the method returns.
        this.daysScrollPane = daysScroll;

        // Strip height is half the icon height plus one caption line plus the 16 and 14 unit
        // paddings plus a 12 unit margin. A 200 high icon with a 40 high caption gives 100 + 40 +
        // 16 + 14 + 12 = 182.
        float dayColumnHeight = dayImgH * 0.5f + dayLabelH + /*row pad*/16f + /*label pad*/14f + /*safety*/ 12f;
        float scrollH = dayColumnHeight;
        // The backdrop grows to at least 18 units more than the strip, so with a 182 high strip it
        // is at least 200 high.
        percentageBgHeight = Math.max(percentageBgHeight, scrollH + 18f);
        percentageBg.setSize(percentageBgWidth * 1.02f, percentageBgHeight * 1.02f);

        // The backdrop and the strip are stacked, and the strip is narrowed to 94 percent so it
        // sits inside the backdrop.
        com.badlogic.gdx.scenes.scene2d.ui.Stack percentageSection = new com.badlogic.gdx.scenes.scene2d.ui.Stack();
        com.badlogic.gdx.scenes.scene2d.ui.Container<Image> bgContainer = new com.badlogic.gdx.scenes.scene2d.ui.Container<>(percentageBg);
        bgContainer.size(percentageBgWidth, percentageBgHeight);
        percentageSection.add(bgContainer);
        com.badlogic.gdx.scenes.scene2d.ui.Container<ScrollPane> daysContainer = new com.badlogic.gdx.scenes.scene2d.ui.Container<>(daysScroll);
        daysContainer.size(percentageBgWidth * 0.94f, scrollH);
        // Clipping keeps day cells that are scrolled out of the container from drawing outside the
        // backdrop.
        daysContainer.setClip(true);
        percentageSection.add(daysContainer);
        content.add(percentageSection).padTop(32f).center().row();

        Table cols = new Table();
        cols.defaults().center();
        cols.defaults().padLeft(48f).padRight(48f);

        if (challengeTicketsLabel == null) {
            challengeTicketsLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
            challengeTicketsLabel.setAlignment(Align.center);
        }
        // With no user yet the label shows zero tickets; actionReceived and purchases update it
        // later.
        XMPPUser user = MessageReceiver.getInstance().getMyUser();
        int ticketCount = (user != null) ? user.getChallengeTickets() : 0;
        SchnopsnLog.i("ChallengeCenter: updateStreakTable - reading ticket count from user: " + ticketCount + " (user is null: " + (user == null) + ")");
        challengeTicketsLabel.setText(TranslationManager.translate("txtChallengeTicketsCount", String.valueOf(ticketCount)));
        cols.add(challengeTicketsLabel).right().padRight(8f);

        // The button is enlarged by one third once, when it is first created. Clicking it redeems
        // a ticket or offers a purchase.
        if (redeemTicketsButton == null) {
            redeemTicketsButton = gameDelegate.getAssetManager().getButton("png/ui/dailyChallenge_ticket_up", "png/ui/dailyChallenge_ticket_down");
            redeemTicketsButton.setSize(redeemTicketsButton.getWidth() * 1.333f, redeemTicketsButton.getHeight() * 1.333f);
            redeemTicketsButton.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    onTicketButtonClicked();
                }
            });
        }

        // The caption lies over the button in a stack. With touch disabled on the caption and its
        // table, clicks fall through to the button underneath.
        com.badlogic.gdx.scenes.scene2d.ui.Stack buttonStack = new com.badlogic.gdx.scenes.scene2d.ui.Stack();
        buttonStack.add(redeemTicketsButton);
        float btnW = redeemTicketsButton.getPrefWidth();
        // The caption is 48 percent of the button width and shifted 22 percent from the left edge.
        // For a 400 wide button that is 192 wide, starting 88 in.
        float labelW = btnW * 0.48f;
        SchnopsnLabel redeemLabel = gameDelegate.getAssetManager().getSmallLabel(Globals.C_WHITE);
        redeemLabel.setText(TranslationManager.translate("txtChallengeTicketsRedeem"));
        redeemLabel.setAlignment(Align.left);
        redeemLabel.setWrap(true);
        redeemLabel.setWidth(labelW);
        redeemLabel.setTouchable(Touchable.disabled);
        Table overlay = new Table();
        overlay.setTouchable(Touchable.disabled);
        float shiftRight = btnW * 0.22f;
        overlay.add(redeemLabel).width(labelW).left().padLeft(shiftRight);
        buttonStack.add(overlay);

        cols.add(buttonStack).left();
        content.add(cols).padTop(32f).center().row();

        if (ticketsInfoLabel == null) {
            ticketsInfoLabel = gameDelegate.getAssetManager().getSmallLabel(Globals.C_WHITE);
            ticketsInfoLabel.setAlignment(Align.center);
            ticketsInfoLabel.setWrap(true);
            ticketsInfoLabel.setEllipsis(false);
        }
        ticketsInfoLabel.setText(TranslationManager.translate("txtChallengeTicketsInfo"));
        // Wrap needs a fixed width, so the info text gets the same 90 percent of the panel width
        // as the backdrop.
        float textWidth = getWidth() * 0.90f;
        ticketsInfoLabel.setWidth(textWidth);
        content.add(ticketsInfoLabel).padTop(32f).width(textWidth).center().row();

        stack.add(content);

        streakTable.defaults().top();
        // The large top padding pushes the content below the tab bar and title of the panel.
        streakTable.add(stack).pad(14f).padTop(180f).center();

        // Populate live data (bonus, completed days, and streak visuals) if available
        int bonusPercent = DailyChallengeDataManager.getInstance().getBonusPercent();
        // Both values are read before the data check but are only shown when challenge data
        // exists.
        int consecutiveDays = DailyChallengeDataManager.getInstance().getConsecutiveDays();
        // With data, the labels get real numbers and the days get their styling. Without it, the
        // bare layout is shown under the loading overlay.
        if (DailyChallengeDataManager.getInstance().hasChallengeData()) {
            if (dailyBonusLabel != null) {
                dailyBonusLabel.setText(TranslationManager.translate("txtChallengeYourBonusLevel", String.valueOf(bonusPercent)));
            }
            if (dailyCompletedDaysLabel != null) {
                dailyCompletedDaysLabel.setText(TranslationManager.translate("txtChallengeCompletedDays", String.valueOf(consecutiveDays)));
            }
            applyStreakVisuals(consecutiveDays);
            updateTable(streakTable);

            // Restore scroll position or scroll to current day after the ScrollPane is laid out
            if (cachedScrollX >= 0f && cachedScrollStreak == consecutiveDays && daysScrollPane != null) {
                // Same streak and we have cached scroll position - restore it
                Gdx.app.postRunnable(() -> {
                    // Posting twice delays the scroll by an extra frame, so the strip has been
                    // laid out and its width and maximum scroll are known. A cached position is
                    // reused only for the same streak length.
                    Gdx.app.postRunnable(() -> {
                        if (daysScrollPane != null) {
                            daysScrollPane.setScrollX(cachedScrollX);
                        }
                    });
                });
            } else if (cachedScrollX < 0f || cachedScrollStreak != consecutiveDays) {
                // No cached position or streak changed - scroll to current day
                Gdx.app.postRunnable(() -> {
                    // With no cached position or a changed streak, the strip is centred on the
                    // current day, and that call stores the new position.
                    Gdx.app.postRunnable(() -> {
                        if (daysScrollPane != null) {
                            scrollToCurrentDay(consecutiveDays);
                        }
                    });
                });
            }

            // Dismissed here because all data for this tab was already available.
            fadeOutLoading();
        } else {
            // Show the layout while the challenge data is still loading
            updateTable(streakTable);
            fadeInLoading();
            SchnopsnLog.i("ChallengeCenter: No challenge data yet for streak display");
        }
    }

    /**
     * Builds debug buttons that feed fake game results, request a new challenge and send a ticket
     * purchase, all through the same paths that real play uses.
     */
    private void updateTestTable() {
        title.setText("Test Game Completion");

        if (scrollPane != null) {
            scrollPane.setFlickScroll(true);
            scrollPane.setScrollingDisabled(true, false);
        }

        isHistoryTabActive = false;

        testTable.clear();

        // These buttons call the static onGameCompleted, so the server receives progress exactly
        // as after a real game.
        Button btnTestGameWon = gameDelegate.getAssetManager().getSmallTextButton("Test Game Won", "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
        btnTestGameWon.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ChallengeCenter.onGameCompleted(true);
            }
        });

        Button btnTestGameLost = gameDelegate.getAssetManager().getSmallTextButton("Test Game Lost", "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
        btnTestGameLost.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ChallengeCenter.onGameCompleted(false);
            }
        });

        // Goes through forceNewChallenge, which does nothing until logon is confirmed.
        Button btnGetNewChallenge = gameDelegate.getAssetManager().getSmallTextButton("Get New Challenge", "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
        btnGetNewChallenge.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                forceNewChallenge();
            }
        });

        // Sends a purchase message directly instead of using the store flow of showBuyTicketBox.
        Button btnGetTicket = gameDelegate.getAssetManager().getSmallTextButton("Get Ticket", "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
        btnGetTicket.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                simulateTicketPurchase();
            }
        });

        testTable.add(btnTestGameWon).pad(20f).row();
        testTable.add(btnTestGameLost).pad(20f).row();
        testTable.add(btnGetNewChallenge).pad(20f).row();
        testTable.add(btnGetTicket).pad(20f).row();

        updateTable(testTable);
        fadeOutLoading();
    }

    /**
     * Reads the panel width the first time it is positive and then keeps it. If the panel has no
     * width yet, the world width is used and cached, and it is not replaced later.
     */
    private float getCachedWidth() {
        if (cachedWidth <= 0f) {
            cachedWidth = getWidth();
            if (cachedWidth <= 0f) {
                cachedWidth = Globals.WORLD_WIDTH;
            }
        }
        return cachedWidth;
    }

    /**
     * Dims and shrinks all 50 days, then brings the first currentStreak + 1 days to full size and
     * opacity. The decline mark appears on the completed days before the current one. With a
     * streak of 3, days 1 to 4 are bright, and days 1 to 3 show the mark.
     */
    private void applyStreakVisuals(int currentStreak) {
        try {
            // At least one day is always highlighted: a streak of 0 highlights day 1, and negative
            // values are treated the same way.
            int activateCount = Math.max(1, currentStreak + 1);
            // Capped at the array size, so streaks above 49 still only highlight the 50 existing
            // days.
            int total = Math.min(activateCount, streakDayImages.size);

            // The same drawable is applied to active and inactive days; the difference lies only
            // in opacity and scale.
            Drawable activeDrawable = gameDelegate.getAssetManager().getDrawable("png/ui/dailyChallenge_icon_percantageBg");
            // First pass: resets every day to 55 percent opacity, 0.7 scale and no decline mark,
            // so nothing from an earlier longer streak is left over.
            for (int i = 0; i < streakDayImages.size; i++) {
                Image img = streakDayImages.get(i);
                if (img != null && activeDrawable != null) {
                    img.setDrawable(activeDrawable);
                    img.getColor().a = 0.55f;
                }
                if (i < streakPercentLabels.size) {
                    Label lbl = streakPercentLabels.get(i);
                    if (lbl != null) lbl.getColor().a = 0.55f;
                }
                if (i < streakDayStacks.size) {
                    com.badlogic.gdx.scenes.scene2d.ui.Stack s = streakDayStacks.get(i);
                    if (s != null) s.setScale(0.7f);
                }
                if (i < streakDeclineIndicators.size) {
                    Image declineIndicator = streakDeclineIndicators.get(i);
                    if (declineIndicator != null) {
                        declineIndicator.setVisible(false);
                    }
                }
            }

            // Second pass: lifts only the active days back to full opacity and scale 1.
            for (int i = 0; i < total; i++) {
                Image img = streakDayImages.get(i);
                if (img != null && activeDrawable != null) {
                    img.setDrawable(activeDrawable);
                    img.getColor().a = 1.0f;
                }
                if (i < streakPercentLabels.size) {
                    Label lbl = streakPercentLabels.get(i);
                    if (lbl != null) lbl.getColor().a = 1.0f;
                }
                if (i < streakDayStacks.size) {
                    com.badlogic.gdx.scenes.scene2d.ui.Stack s = streakDayStacks.get(i);
                    if (s != null) s.setScale(1.0f);
                }
                if (i < streakDeclineIndicators.size) {
                    Image declineIndicator = streakDeclineIndicators.get(i);
                    if (declineIndicator != null) {
                        // Show decline icon on all previous days (0-indexed: days 0 to currentStreak-1)
                        boolean shouldShowDecline = currentStreak > 0 && i < currentStreak;
                        // The current day itself (index currentStreak) stays bright without a
                        // mark, because i < currentStreak excludes it.
                        declineIndicator.setVisible(shouldShowDecline);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and leaves the days partly styled rather than breaking the
            // tab.
            SchnopsnLog.e("Failed to apply streak visuals: " + ex.getMessage());
        }
    }

    /**
     * Centres the strip on the current day and stores the result in cachedScrollX and
     * cachedScrollStreak for the next visit.
     */
    private void scrollToCurrentDay(int currentStreak) {
        if (daysScrollPane == null) {
            return;
        }

        try {
            // The current day is one past the streak, capped at 50: a streak of 9 targets day 10,
            // a streak of 60 targets day 50.
            int targetDay = Math.min(currentStreak + 1, 50);

            // Measures the icon the same way updateStreakTable does, so the computed cell width
            // matches the laid-out cells.
            Image sampleDayImg = gameDelegate.getAssetManager().getImage("png/ui/dailyChallenge_icon_percantageBg");
            sampleDayImg.setScaling(Scaling.none);
            float dayImgW = sampleDayImg.getPrefWidth();
            float reducedW = dayImgW * 0.5f;

            // Matches the 30 unit left and right padding set on the cells of daysRow.
            float dayPadding = 30f * 2f;
            float dayElementWidth = reducedW + dayPadding;

            // Left edge of the target cell. With a 200 wide icon a cell is 100 + 60 = 160, so day
            // 10 starts at 9 × 160 = 1440.
            float scrollX = (targetDay - 1) * dayElementWidth;

            float visibleWidth = daysScrollPane.getWidth();
            // Moves the cell to the middle of the view. With a 1000 wide pane: 1440 − 500 + 80 =
            // 1020, clamped at zero. The step is skipped before layout, while the width is still
            // zero.
            if (visibleWidth > 0f) {
                scrollX = Math.max(0f, scrollX - (visibleWidth / 2f) + (dayElementWidth / 2f));
            }

            // Clamps to the furthest scroll position, so days near the end do not overshoot.
            float maxScrollX = daysScrollPane.getMaxX();
            scrollX = Math.min(scrollX, maxScrollX);

            daysScrollPane.setScrollX(scrollX);

            // Caching happens only after a successful scroll; a thrown exception leaves the old
            // cache in place.
            cachedScrollX = scrollX;
            cachedScrollStreak = currentStreak;
        } catch (Exception ex) {
            SchnopsnLog.e("Failed to auto-scroll to current day: " + ex.getMessage());
        }
    }

    /**
     * Asks the server for a new daily challenge and, on success, refreshes all cards on the render
     * thread.
     */
    private void forceNewChallenge() {
        if (!logonConfirmed) return;

        MessageManager.getInstance().forceNewDailyChallenge(new MessageManager.IDailyChallengeCallback() {
            @Override
            public void onSuccess(String response) {
                Gdx.app.postRunnable(() -> ChallengeCenter.refreshChallengeCard());
            }

            @Override
            public void onError(String error) {
                SchnopsnLog.e("Force new challenge request failed: " + error);
            }
        });
    }

    /**
     * Puts the current card into dailyTable without swapping its type, refreshing data or calling
     * updateTable.
     */
    private void addDailyChallengeContent() {
        dailyTable.clear();
        embeddedDailyChallenge.setVisible(true);
        dailyTable.defaults().center();
        dailyTable.add(embeddedDailyChallenge).pad(20f).center();
    }

    /**
     * Static entry point for a finished game. Nothing is sent while no own user is known.
     */
    public static void onGameCompleted(boolean gameWon) {
        if (MessageReceiver.getInstance().getMyUser() == null) return;
        checkActiveChallenge(gameWon);
    }

    /**
     * Every finished game counts as exactly one step of progress.
     */
    private static void checkActiveChallenge(boolean gameWon) {
        updateChallengeProgressAndCheck(1, gameWon);
    }

    /**
     * Sends the progress to the server. On success it logs an analytics event built from the
     * returned challenge, asks for the status to detect completion, and finally refreshes the
     * cards.
     */
    private static void updateChallengeProgressAndCheck(int increment, boolean gameWon) {
        MessageManager.getInstance().updateChallengeProgress(gameWon, increment, new MessageManager.IDailyChallengeCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Logging is optional: an empty response, a missing challenge object or a
                    // parse error skips the event but still runs the status check and the refresh
                    // below.
                    if (response != null && !response.isEmpty()) {
                        Json json = new Json();
                        JsonValue root = json.fromJson(null, response);
                        JsonValue challenge = root != null ? root.get("challenge") : null;
                        if (challenge != null) {
                            JSONObject eventDetails = new JSONObject();
                            // Missing fields fall back to 0, "unknown" or false, so a partial
                            // response still produces an event.
                            eventDetails.put("challenge_id", challenge.getLong("id", 0));
                            eventDetails.put("challenge_type", challenge.getString("challenge_type", "unknown"));
                            eventDetails.put("increment", increment);
                            eventDetails.put("game_won", gameWon);
                            eventDetails.put("current_progress", challenge.getInt("current_progress", 0));
                            eventDetails.put("target", challenge.getInt("target", 0));
                            eventDetails.put("is_completed", challenge.getBoolean("is_completed", false));

                            SchnopsnLog.logScreen("DAILY_CHALLENGE_PROGRESS", eventDetails);
                        }
                    }
                } catch (Exception e) {
                    SchnopsnLog.e("Failed to report progress event: " + SchnopsnUtils.stackTraceToString(e));
                }

                // Runs regardless of whether the progress event could be logged.
                checkChallengeStatusAfterUpdate(gameWon);

                // Posted because this callback may not run on the render thread.
                Gdx.app.postRunnable(() -> ChallengeCenter.refreshChallengeCard());
            }

            @Override
            public void onError(String error) {
                SchnopsnLog.e("Challenge progress update request failed: " + error);
            }
        });
    }

    /**
     * Fetches the challenge status and logs a completion event when the challenge is completed but
     * not yet claimed.
     */
    private static void checkChallengeStatusAfterUpdate(boolean gameWon) {
        MessageManager.getInstance().getDailyChallengeStatus(new MessageManager.IDailyChallengeCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    Json json = new Json();
                    JsonValue jsonValue = json.fromJson(null, response);
                    JsonValue challenge = jsonValue != null ? jsonValue.get("challenge") : null;
                    // The flags are taken from the nested challenge object when present, otherwise
                    // from the top level. A null parse result ends up in the outer catch.
                    boolean isCompleted = (challenge != null) ? challenge.getBoolean("is_completed", false) : jsonValue.getBoolean("is_completed", false);
                    boolean isClaimed = (challenge != null) ? challenge.getBoolean("is_claimed", false) : jsonValue.getBoolean("is_claimed", false);

                    // The event needs the nested object for its details, so a completion reported
                    // only at the top level is not logged.
                    if (isCompleted && !isClaimed && challenge != null) {
                        try {
                            JSONObject eventDetails = new JSONObject();
                            eventDetails.put("challenge_id", challenge.getLong("id", 0));
                            eventDetails.put("challenge_type", challenge.getString("challenge_type", "unknown"));
                            eventDetails.put("target", challenge.getInt("target", 0));
                            eventDetails.put("final_progress", challenge.getInt("current_progress", 0));
                            eventDetails.put("reward_base_amount", challenge.getInt("reward_base_amount", 0));
                            eventDetails.put("bonus_level_percent", challenge.getInt("bonus_level_percent", 0));
                            eventDetails.put("consecutive_days", challenge.getInt("consecutive_days", 0));
                            eventDetails.put("game_won", gameWon);

                            SchnopsnLog.logScreen("DAILY_CHALLENGE_COMPLETED", eventDetails);
                        } catch (Exception e) {
                            SchnopsnLog.e("Failed to report completion event: " + SchnopsnUtils.stackTraceToString(e));
                        }
                    }
                } catch (Exception e) {
                    SchnopsnLog.e("Error parsing challenge status response: " + SchnopsnUtils.stackTraceToString(e));
                }
            }

            @Override
            public void onError(String error) {
                SchnopsnLog.e("Challenge status check request failed: " + error);
            }
        });
    }

    /**
     * Static, so game-end code and the ticket flow can refresh cards without a ChallengeCenter
     * instance.
     */
    public static void refreshChallengeCard() {
        try {
            // The data manager refetches and tells every card listening to it: the home widget and
            // the card of a ChallengeCenter once one was opened.
            DailyChallengeDataManager.getInstance().forceRefetch();
            // History is refetched as well, so the history tab lists the new progress event too.
            DailyChallengeDataManager.getInstance().forceRefetchHistory();
        } catch (Exception e) {
            SchnopsnLog.e("Failed to refresh challenge card: " + SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Five columns, keyed by the ids that addChallengeHistoryRow uses. Their width fractions 0.18
     * + 0.08 + 0.28 + 0.34 + 0.12 add up to 1.0.
     */
    private void setupChallengeHistoryTableColumns() {
        challengeHistoryTable.clearTable();
        // Rows are 5 percent taller than the standard bar; the icon cells size themselves from
        // this height.
        challengeHistoryTable.setRowHeight(Globals.BAR_HEIGHT * 1.05f);
        challengeHistoryTable.addColumn(TranslationManager.translate("txtChallengeHistoryDate"), "date", 0.18f);
        challengeHistoryTable.addColumn("", "icon", 0.08f);
        challengeHistoryTable.addColumn(TranslationManager.translate("txtChallengeHistoryChallenge"), "challenge", 0.28f);
        challengeHistoryTable.addColumn(TranslationManager.translate("txtChallengeHistoryEvent"), "event", 0.34f);
        challengeHistoryTable.addColumn("", "event_icon", 0.12f);
        challengeHistoryTable.addHeading();
    }

    /**
     * Rebuilds the history rows from a JSON array of events, keeping at most 100. Credit rows
     * borrow the name and step target of their challenge from other rows with the same
     * challenge_id.
     */
    private void updateChallengeHistoryDisplay(com.badlogic.gdx.utils.JsonValue historyArray) {
        SchnopsnLog.i("ChallengeCenter: updateChallengeHistoryDisplay called, historyArray size=" + (historyArray != null ? historyArray.size : 0));
        // The table is handed to the inherited dispose helper before its actors and rows are
        // cleared and the heading is added back.
        dispose(challengeHistoryTable, "ChallengeCenter.challengeHistoryTable");
        challengeHistoryTable.clear();
        challengeHistoryTable.clearRows();
        challengeHistoryTable.addHeading();

        int count = 0;
        // Only the first 100 entries in array order are shown; reaching the cap adds an
        // explanatory note below the rows.
        final int MAX_HISTORY_ENTRIES = 100;

        // First pass: build a map of latest known challenge descriptions and targets by challenge_id
        java.util.Map<Long, String> lastChallengeNameById = new java.util.HashMap<>();
        // The first pass keeps the first name and target seen per id in array order, using
        // putIfAbsent. Credit rows and descriptions starting with "received " are skipped, because
        // they do not name the challenge.
        java.util.Map<Long, Integer> lastChallengeTargetById = new java.util.HashMap<>();
        // Every field is read under its snake_case key, falling back to the camelCase key, so both
        // naming styles are accepted.
        for (com.badlogic.gdx.utils.JsonValue preEntry : historyArray) {
            long preChallengeId = preEntry.getLong("challenge_id", preEntry.getLong("challengeId", 0));
            // An id of 0 means no id was given; such rows cannot be matched and are left out of
            // both maps.
            if (preChallengeId == 0) continue;
            String preEventType = preEntry.getString("event_type", preEntry.getString("eventType", ""));
            String preDesc = preEntry.getString("challenge_description", preEntry.getString("challengeDescription", ""));
            int preTotal = preEntry.getInt("total_steps", preEntry.getInt("totalSteps", 0));
            if (!"credits_received".equalsIgnoreCase(preEventType)) {
                if (preTotal > 0) lastChallengeTargetById.putIfAbsent(preChallengeId, preTotal);
                if (preDesc != null && !preDesc.isEmpty() && !preDesc.toLowerCase().startsWith("received ")) {
                    lastChallengeNameById.putIfAbsent(preChallengeId, preDesc);
                }
            }
        }

        // The second pass builds the rows. Here a non-credit row overwrites the maps with put, so
        // a credit row takes the values of the nearest earlier matching row, or the first-pass
        // value if none came before.
        for (com.badlogic.gdx.utils.JsonValue historyEntry : historyArray) {
            if (count >= MAX_HISTORY_ENTRIES) {
                break;
            }

            // An empty timestamp becomes the unknown-date text in formatTimestamp. A missing total
            // defaults to 1 here, unlike the 0 used in the first pass.
            String timestamp = historyEntry.getString("timestamp", "");
            String challengeDesc = historyEntry.getString("challenge_description", historyEntry.getString("challengeDescription", "Unknown Challenge"));
            String eventType = historyEntry.getString("event_type", historyEntry.getString("eventType", ""));
            int currentStep = historyEntry.getInt("current_step", historyEntry.getInt("currentStep", 0));
            int totalSteps = historyEntry.getInt("total_steps", historyEntry.getInt("totalSteps", 1));
            long challengeId = historyEntry.getLong("challenge_id", historyEntry.getLong("challengeId", 0));
            String iconUrl = historyEntry.getString("icon_url", "");
            String eventIconUrl = historyEntry.getString("event_icon_url", historyEntry.getString("eventIconUrl", ""));
            String challengeType = historyEntry.getString("challenge_type", historyEntry.getString("challengeType", ""));

            // For credits_received rows, prefer name/target from last known for the same challenge_id
            if ("credits_received".equalsIgnoreCase(eventType)) {
                // A cached name wins. Otherwise the name is recovered from the generic description
                // field.
                String cached = lastChallengeNameById.get(challengeId);
                if (cached != null && !cached.isEmpty()) {
                    challengeDesc = cached;
                } else {
                    // Fallback: try to extract the challenge name from the generic description field
                    boolean challengeLooksLikeCredits = challengeDesc == null || "Unknown Challenge".equals(challengeDesc) || challengeDesc.toLowerCase().startsWith("received ");
                    // Used only when the current name looks like a credit text. Text after the
                    // last "for completing:" becomes the name, for example "Received credits for
                    // completing: Win 3 games" gives "Win 3 games".
                    String genericDesc = historyEntry.getString("description", null);
                    if (challengeLooksLikeCredits && genericDesc != null) {
                        String lower = genericDesc.toLowerCase();
                        String marker = "for completing:";
                        int idx = lower.lastIndexOf(marker);
                        // Requires at least one character after the marker; text that is only
                        // whitespace after trimming is ignored.
                        if (idx >= 0 && idx + marker.length() < genericDesc.length()) {
                            String extracted = genericDesc.substring(idx + marker.length()).trim();
                            if (!extracted.isEmpty()) challengeDesc = extracted;
                        }
                    }
                }
                // The target comes from the map when positive. Otherwise the first run of digits
                // in the name is used, so "Win 3 games" yields 3.
                Integer cachedTarget = lastChallengeTargetById.get(challengeId);
                if (cachedTarget != null && cachedTarget > 0) {
                    totalSteps = cachedTarget;
                } else {
                    // Falls back to the raw description when the name is empty.
                    String source = (challengeDesc != null && !challengeDesc.isEmpty()) ? challengeDesc : historyEntry.getString("description", "");
                    if (source != null) {
                        // Scans to the first digit, extends over the whole run of digits, parses
                        // it, and stops after that one run.
                        for (int i = 0; i < source.length(); i++) {
                            char c = source.charAt(i);
                            if (c >= '0' && c <= '9') {
                                int j = i;
                                while (j < source.length() && source.charAt(j) >= '0' && source.charAt(j) <= '9') j++;
                                // A run too long for an int fails to parse; the exception is
                                // swallowed and totalSteps keeps its earlier value.
                                try {
                                    totalSteps = Integer.parseInt(source.substring(i, j));
                                } catch (Exception ignored) {
                                }
                                break;
                            }
                        }
                    }
                }
            } else if (challengeId != 0 && challengeDesc != null && !("Unknown Challenge".equals(challengeDesc)) && !challengeDesc.toLowerCase().startsWith("received ")) {
                // Only rows with a real id and a real name update the maps, so later credit rows
                // for the same challenge can use them.
                lastChallengeNameById.put(challengeId, challengeDesc);
                lastChallengeTargetById.put(challengeId, totalSteps);
            }

            // Localize description for known challenge types by overriding using current locale keys
            challengeDesc = buildLocalizedChallengeDescription(challengeType, totalSteps, challengeDesc);

            // The localized name is built after the target is fixed, so singular or plural follows
            // the final step count.
            addChallengeHistoryRow(timestamp, challengeDesc, eventType, currentStep, totalSteps, iconUrl, eventIconUrl);
            count++;
        }

        // Rows are collected first and rendered once here, instead of rendering after every
        // addition.
        challengeHistoryTable.renderRows();

        SchnopsnLog.i("ChallengeCenter: Added " + count + " history entries, isHistoryTabActive=" + isHistoryTabActive);

        // The note goes below the rendered rows only when the cap was hit.
        if (count >= MAX_HISTORY_ENTRIES) {
            addHistoryInfoText();
        }

        // The table replaces the visible content only while the history tab is active, but the
        // loading overlay is dismissed in both branches.
        if (isHistoryTabActive) {
            updateTable(challengeHistoryTable);
            fadeOutLoading();
        } else {
            fadeOutLoading();
        }
    }

    /**
     * Fills the cells through the column keys set in setupChallengeHistoryTableColumns. Every
     * column gets a value, with empty strings for missing icons, so each row has five cells.
     */
    private void addChallengeHistoryRow(String timestamp, String challengeDesc, String eventType, int currentStep, int totalSteps, String iconUrl, String eventIconUrl) {
        SchnopsnTableRow row = new SchnopsnTableRow();

        // The date cell holds two lines: the date, then the time.
        String formattedDate = formatTimestamp(timestamp);
        row.addString("date", formattedDate);

        // Icons load from their URL into ChallengeIconImage, sized to 94 percent of the row height
        // so they fit inside the row.
        if (iconUrl != null && !iconUrl.isEmpty()) {
            ChallengeIconImage iconImage = new ChallengeIconImage(gameDelegate);
            iconImage.loadIcon(iconUrl);
            iconImage.setScaling(Scaling.fit);
            float rh = challengeHistoryTable.getRowHeight();
            iconImage.setSize(rh * 0.94f, rh * 0.94f);
            row.addImage("icon", iconImage);
        } else {
            row.addString("icon", "");
        }

        // The event icon is drawn smaller, at 80 percent of the row height.
        if (eventIconUrl != null && !eventIconUrl.isEmpty()) {
            ChallengeIconImage evImage = new ChallengeIconImage(gameDelegate);
            evImage.loadIcon(eventIconUrl);
            evImage.setScaling(Scaling.fit);
            float rh = challengeHistoryTable.getRowHeight();
            evImage.setSize(rh * 0.80f, rh * 0.80f);
            row.addImage("event_icon", evImage);
        } else {
            row.addString("event_icon", "");
        }

        // Challenge names are left-aligned and event texts centred, both in the small shadowed
        // font.
        SchnopsnTableRowFormat challengeFormat = new SchnopsnTableRowFormat();
        challengeFormat.setAlign(Align.left);
        challengeFormat.setTextSize(Globals.F_SMALL_SHADOW);
        row.addString("challenge", challengeDesc, challengeFormat);

        SchnopsnTableRowFormat eventFormat = new SchnopsnTableRowFormat();
        eventFormat.setAlign(Align.center);
        eventFormat.setTextSize(Globals.F_SMALL_SHADOW);
        String eventDescription = formatEventDescription(eventType, currentStep, totalSteps);
        row.addString("event", eventDescription, eventFormat);

        challengeHistoryTable.addRow(row);
    }

    /**
     * Turns a UTC timestamp such as 2000-01-01T12:00:00Z into localized date and time text, using
     * patterns from the translation files. Empty input and parse failures each have their own
     * translated text.
     */
    private String formatTimestamp(String timestamp) {
        if (timestamp.isEmpty()) {
            return TranslationManager.translate("txtChallengeHistoryUnknownDate");
        }

        try {
            // The literal 'Z' in the pattern is not a zone parser, so UTC is set explicitly and
            // the text is read as UTC.
            java.text.SimpleDateFormat inputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            inputFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            java.util.Date date = inputFormat.parse(timestamp);

            // Date and time patterns come from translations, so each language chooses its own
            // order and style.
            String dateFormatPattern = TranslationManager.translate("txtChallengeHistoryDateFormat");
            String timeFormatPattern = TranslationManager.translate("txtChallengeHistoryTimeFormat");

            // The locale changes only month and day names; the formatter keeps the device's
            // default time zone.
            java.util.Locale currentLocale = getCurrentLocale();
            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(dateFormatPattern, currentLocale);
            java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat(timeFormatPattern, currentLocale);

            // The newline puts the time on a second line inside the date cell.
            return dateFormat.format(date) + "\n" + timeFormat.format(date);
        } catch (Exception e) {
            SchnopsnLog.e("Failed to parse timestamp: " + SchnopsnUtils.stackTraceToString(e));
            return TranslationManager.translate("txtChallengeHistoryInvalidDate");
        }
    }

    /**
     * Maps the app language code to a Locale for date formatting. Any code other than the six
     * listed falls back to English.
     */
    private java.util.Locale getCurrentLocale() {
        String lang = com.galmemex.schnopsn.utility.TranslationManager.getLanguage();
        if ("de".equals(lang)) {
            return java.util.Locale.GERMAN;
        } else if ("hr".equals(lang)) {
            return new java.util.Locale("hr");
        } else if ("hu".equals(lang)) {
            return new java.util.Locale("hu");
        } else if ("ro".equals(lang)) {
            return new java.util.Locale("ro");
        } else if ("sk".equals(lang)) {
            return new java.util.Locale("sk");
        } else if ("sl".equals(lang)) {
            return new java.util.Locale("sl");
        } else {
            return java.util.Locale.ENGLISH;
        }
    }

    /**
     * Returns a translated description built from the challenge type and target, or the server
     * text when no translation applies.
     */
    private String buildLocalizedChallengeDescription(String challengeType, int targetSteps, String fallbackDesc) {
        if (challengeType == null || challengeType.isEmpty()) {
            return fallbackDesc != null ? fallbackDesc : "";
        }
        // This type always keeps the server's text and never uses a translation key.
        if ("winAboveElo".equals(challengeType)) {
            return fallbackDesc != null ? fallbackDesc : "";
        }
        // A target of exactly 1 picks the "one" key and any other number the "many" key. Type
        // winGames with target 3 looks up txtChallengeDesc_winGames_many with "3" as the argument.
        boolean isSingular = (targetSteps == 1);
        String key = "txtChallengeDesc_" + challengeType + "_" + (isSingular ? "one" : "many");
        String translated = TranslationManager.translate(key, String.valueOf(targetSteps));
        // A result starting with "##" is treated as a missing translation, and the server text is
        // returned instead.
        if (translated == null || translated.startsWith("##")) {
            return fallbackDesc != null ? fallbackDesc : "";
        }
        return translated;
    }

    /**
     * Maps an event type to its translated text, ignoring case. Unknown or empty types get a
     * generic unknown-event text.
     */
    private String formatEventDescription(String eventType, int currentStep, int totalSteps) {
        // eventType must not be null; the history code always passes at least an empty string.
        switch (eventType.toLowerCase()) {
            case "new_challenge":
                return TranslationManager.translate("txtChallengeEventNewChallenge");
            case "step_completed":
                return TranslationManager.translate("txtChallengeEventStepCompleted", String.valueOf(currentStep), String.valueOf(totalSteps));
            case "challenge_completed":
                return TranslationManager.translate("txtChallengeEventChallengeCompleted");
            case "challenge_completed_with_ticket":
                return TranslationManager.translate("txtChallengeEventChallengeCompletedWithTicket");
            case "challenge_failed":
            case "challenge_timeout":
                return TranslationManager.translate("txtChallengeEventChallengeFailed");
            // For credit events the current_step field is passed as the amount shown in the text.
            case "credits_received":
                return TranslationManager.translate("txtChallengeEventCreditsReceived", String.valueOf(currentStep));
            // A streak reset passes both step values to the text, like a step completion.
            case "streak_reset":
                return TranslationManager.translate("txtChallengeEventStreakReset", String.valueOf(currentStep), String.valueOf(totalSteps));
            default:
                return TranslationManager.translate("txtChallengeEventUnknown");
        }
    }

    /**
     * Appends a note row saying only the last 100 entries are shown. It spans all 5 columns of the
     * history table.
     */
    private void addHistoryInfoText() {
        try {
            SchnopsnLabel infoLabel = gameDelegate.getAssetManager().getSmallLabel(Globals.C_LIGHT);
            infoLabel.setText(TranslationManager.translate("txtChallengeHistoryShowingLast100"));
            infoLabel.setAlignment(Align.center);
            infoLabel.setWrap(true);

            Table infoTable = new Table();
            infoTable.add(infoLabel).colspan(5).center().padTop(10f).padBottom(10f);

            // Added after renderRows, so the note always sits below the history rows.
            challengeHistoryTable.add(infoTable).row();
        } catch (Exception e) {
            SchnopsnLog.e("Failed to add history info text: " + SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Opening is skipped completely when daily challenges are switched off in the settings.
     */
    @Override
    public void fadeIn() {
        if (!com.galmemex.schnopsn.utility.SchnopsnSettingsData.getInstance().isDailyChallengeActive()) {
            SchnopsnLog.i("ChallengeCenter: Daily challenges disabled, not opening");
            return;
        }

        super.fadeIn();

        // Called for its side effect of capturing the panel width before any tab needs it.
        getCachedWidth();
        fadeIn(true);
    }

    /**
     * Shows the loading overlay, clears the tables and builds the daily tab. The flag decides
     * whether the first tab is also marked active.
     */
    private void fadeIn(boolean isFirstTab) {
        fadeInLoading();

        dailyTable.clear();
        historyTable.clear();

        updateDailyTable();

        // The daily tab is already built above, so activating it is mainly about showing it as
        // selected.
        if (isFirstTab) {
            tabBar.activateFirst(-1);
        }
    }

    /**
     * Drops the history rows and marks history inactive, so late history callbacks ignore this
     * closed panel.
     */
    @Override
    public void fadeOut() {
        super.fadeOut();

        dispose(challengeHistoryTable, "ChallengeCenter.challengeHistoryTable.fadeOut");

        dailyTable.clear();
        historyTable.clear();

        isHistoryTabActive = false;
    }

    /**
     * Action 10 confirms logon. Action 190, which the log calls CREDIT_CHANGE, refreshes the
     * ticket label from the user object if the streak tab has built it.
     */
    @Override
    public void actionReceived(int action) {
        if (action == 10) {
            logonConfirmed = true;
        } else if (action == 190) {
            // If the label does not exist yet, only a log entry is written; updateStreakTable
            // reads the current count when it builds the label.
            XMPPUser user = MessageReceiver.getInstance().getMyUser();
            if (user != null) {
                int ticketCount = user.getChallengeTickets();
                SchnopsnLog.i("ChallengeCenter: CREDIT_CHANGE received, user ticket count is " + ticketCount);
                if (challengeTicketsLabel != null) {
                    challengeTicketsLabel.setText(TranslationManager.translate("txtChallengeTicketsCount", String.valueOf(ticketCount)));
                    SchnopsnLog.i("ChallengeCenter: Updated challengeTicketsLabel to " + ticketCount);
                } else {
                    // Label is null - user is not on streak tab, but we'll update the table display when they switch
                    SchnopsnLog.w("ChallengeCenter: challengeTicketsLabel is null (user not on streak tab), will update when tab is shown");
                }
                // Only logs; the count was already written above, and the next updateStreakTable
                // reads it again from the user.
                if (challengeTicketsLabel != null) {
                    SchnopsnLog.i("ChallengeCenter: Refreshing streak table to show updated ticket count");
                    // Update will happen when updateStreakTable is called (which reads from user object)
                }
            } else {
                SchnopsnLog.e("ChallengeCenter: CREDIT_CHANGE received but user is null!");
            }
        }
    }

    /**
     * Must list both ids handled in actionReceived, or those actions never arrive here.
     */
    @Override
    public int[] getReactions() {
        return new int[]{10, 190};
    }

    @Override
    public String getReceiverName() {
        return "ChallengeCenter";
    }

    /**
     * Redeems one ticket when the user has any, or offers to buy one when the count is zero or
     * below. Without a user only an error popup is shown.
     */
    private void onTicketButtonClicked() {
        XMPPUser user = MessageReceiver.getInstance().getMyUser();
        if (user == null) {
            SchnopsnLog.e("Cannot use ticket - user not found");
            showInfoPopup(TranslationManager.translate("txtError"), TranslationManager.translate("txtChallengeTicketErrorNoUser"));
            return;
        }

        // The count is checked locally first, so a purchase is offered without a server round
        // trip.
        int ticketCount = user.getChallengeTickets();
        if (ticketCount <= 0) {
            // User has no tickets - show buy ticket dialog
            showBuyTicketBox();
            return;
        }

        // User has tickets - redeem one
        MessageManager.getInstance().useChallengeTicket(new MessageManager.IDailyChallengeCallback() {
            // An HTML page in a success callback is reported as a server error and stops before
            // JSON parsing. Logs keep only the first 200 characters of the response.
            @Override
            public void onSuccess(String response) {
                // Check if response is HTML (all responses should be JSON) - this indicates a server-side error
                if (response != null && (response.trim().startsWith("<!DOCTYPE") || response.trim().startsWith("<html"))) {
                    SchnopsnLog.e("Ticket use: Server returned HTML error page instead of JSON. Response: " + (response.length() > 200 ? response.substring(0, 200) + "..." : response));
                    Gdx.app.postRunnable(() -> showInfoPopup(
                        TranslationManager.translate("txtError"),
                        "Server error: Received HTML instead of JSON response. Please check server logs."
                    ));
                    return;
                }
                
                // Parsing happens on the callback thread; all widget changes are posted to the
                // render thread below.
                try {
                    Json json = new Json();
                    JsonValue root = json.fromJson(null, response);
                    // Missing fields default to false and empty strings, so an empty object counts
                    // as a failure with no message.
                    boolean success = root.getBoolean("success", false);
                    String message = root.getString("message", "");
                    String error = root.getString("error", "");

                    // The lambda captures root, success and user, so the parsed values are still
                    // available when it runs on the render thread.
                    Gdx.app.postRunnable(() -> {
                        if (success) {
                            // Successfully completed challenge with ticket
                            int remainingTickets = root.getInt("remaining_tickets", 0);

                            // Update user's ticket count
                            int oldTickets = user.getChallengeTickets();
                            // The local count is replaced with the server's remaining count, which
                            // defaults to 0 when missing.
                            user.setChallengeTickets(remainingTickets);
                            SchnopsnLog.i("Ticket use: Updated tickets from " + oldTickets + " to " + remainingTickets);

                            // Update UI
                            if (challengeTicketsLabel != null) {
                                // The label is updated only if the streak tab has built it.
                                challengeTicketsLabel.setText(TranslationManager.translate("txtChallengeTicketsCount", String.valueOf(remainingTickets)));
                            }

                            // Show success popup
                            showInfoPopup(
                                TranslationManager.translate("txtChallengeTicketSuccess"),
                                TranslationManager.translate("txtChallengeTicketSuccessMessage")
                            );

                            // Refresh challenge card to show completed state
                            refreshChallengeCard();
                            
                            // Force refresh DailyChallengeDataManager to update home screen widget
                            DailyChallengeDataManager.getInstance().forceRefetch();
                            // refreshChallengeCard above already calls forceRefetch, so the
                            // manager is asked to refetch twice in a row.
                            SchnopsnLog.i("Challenge ticket completion: Forced refresh of DailyChallengeDataManager to update home screen widget");
                        } else {
                            // Error using ticket
                            String errorMessage = message;
                            // Three known error codes get their own translated text; any other
                            // code shows the server's message unchanged.
                            if ("no_tickets".equals(error)) {
                                errorMessage = TranslationManager.translate("txtChallengeTicketNoTicketsMessage");
                            } else if ("already_completed".equals(error)) {
                                errorMessage = TranslationManager.translate("txtChallengeTicketAlreadyCompleted");
                            } else if ("no_challenge".equals(error)) {
                                errorMessage = TranslationManager.translate("txtChallengeTicketNoChallenge");
                            }

                            showInfoPopup(
                                TranslationManager.translate("txtChallengeTicketError"),
                                errorMessage
                            );
                        }
                    });
                } catch (Exception e) {
                    // A parse failure logs at most 500 characters of the response and shows a
                    // generic error popup.
                    SchnopsnLog.e("Failed to parse ticket use response: " + SchnopsnUtils.stackTraceToString(e));
                    SchnopsnLog.e("Response was: " + (response != null && response.length() > 500 ? response.substring(0, 500) + "..." : response));
                    Gdx.app.postRunnable(() -> showInfoPopup(
                        TranslationManager.translate("txtError"),
                        "Failed to parse server response. Check logs for details."
                    ));
                }
            }

            // Transport failures show a translated error; the reason appears only in the log.
            @Override
            public void onError(String error) {
                SchnopsnLog.e("Failed to use ticket: " + error);
                Gdx.app.postRunnable(() -> showInfoPopup(
                    TranslationManager.translate("txtError"),
                    TranslationManager.translate("txtChallengeTicketErrorFailed")
                ));
            }
        });
    }

    /**
     * Shows a title and message in the single shared YesBox, creating and centring it on first
     * use. Failures are logged instead of thrown.
     */
    private void showInfoPopup(String title, String message) {
        try {
            // The box is added as a child of this panel only once and reused afterwards.
            if (infoPopup == null) {
                infoPopup = new YesBox(gameDelegate, 1100f, 800f);
                alignToCenter(infoPopup);
                addActor(infoPopup);
            }
            // Set the box text before fading in
            infoPopup.setBoxText(title, message);
            // The text is set before fading in, so the box never shows the previous message.
            infoPopup.fadeIn();
        } catch (Exception e) {
            SchnopsnLog.e("Failed to show info popup: " + SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Unregisters from MessageReceiver and the data manager and disposes the embedded card. After
     * this, history changes no longer reach this panel.
     */
    public void dispose() {
        MessageReceiver.getInstance().removeActionReceiver(this);

        // The card is disposed here but the field keeps its reference.
        if (embeddedDailyChallenge != null) {
            embeddedDailyChallenge.dispose();
        }

        // Nulling the field makes a second dispose call skip the removal.
        if (historyListener != null) {
            DailyChallengeDataManager.getInstance().removeHistoryDataChangeListener(historyListener);
            historyListener = null;
        }

        MessageReceiver.getInstance().removeActionReceiver(this);
    }

    /**
     * Sends a purchase message for the ticket product directly to the server, without the store
     * flow. The count changes only when the server sends action 190.
     */
    private void simulateTicketPurchase() {
        XMPPUser user = MessageReceiver.getInstance().getMyUser();
        if (user == null) {
            SchnopsnLog.e("Test: Cannot purchase ticket - user not found");
            showInfoPopup(TranslationManager.translate("txtError"), TranslationManager.translate("txtChallengeTicketErrorNoUser"));
            return;
        }

        try {
            String productID = "com.schnopsn.challengeTicket";
            
            // The three null arguments leave the purchase message without any details besides the
            // product id.
            MessageManager.getInstance().sendPurchase(productID, null, null, null);
            
            SchnopsnLog.i("Test: Sent purchase message for challenge ticket. Waiting for server response...");
            // The CREDIT_CHANGE handler will update the ticket count when received
        } catch (Exception e) {
            SchnopsnLog.e("Test: Error sending purchase message: " + SchnopsnUtils.stackTraceToString(e));
            showInfoPopup(TranslationManager.translate("txtError"), "Failed to send purchase request: " + e.getMessage());
        }
    }

    /**
     * Opens a fresh box with a decline button and a buy button. Buying starts the store flow for
     * the first visible product of type 10021.
     */
    private void showBuyTicketBox() {
        // A new box is created on every call; its button actions capture it so they can fade it
        // out.
        com.galmemex.schnopsn.actors.ui.CustomButtonBox buyTicketBox = new com.galmemex.schnopsn.actors.ui.CustomButtonBox(gameDelegate);
        List<com.galmemex.schnopsn.actors.ui.CustomButtonBox.ButtonConfig> buttons = new ArrayList<>();
        // The decline button only closes the box.
        buttons.add(new com.galmemex.schnopsn.actors.ui.CustomButtonBox.ButtonConfig("png/ui/button_decline_up", "png/ui/button_decline_down", new CustomButtonBox.ButtonAction() {
            @Override
            public void onButtonClick() {
                buyTicketBox.fadeOut();
            }
        }));
        buttons.add(new com.galmemex.schnopsn.actors.ui.CustomButtonBox.ButtonConfig("png/ui/button_medium_buy_up", "png/ui/button_medium_buy_down", new CustomButtonBox.ButtonAction() {
            @Override
            public void onButtonClick() {
                // Find the challenge ticket product (type 10021)
                IAPProduct ticketProduct = null;
                // The first product of type 10021 that is not hidden is chosen; if none exists,
                // only an error is logged.
                List<IAPProduct> products = gameDelegate.getGameListener().getIAPProducts();
                if (products != null) {
                    for (IAPProduct product : products) {
                        // Hidden products are skipped, so a ticket marked hidden after a purchase
                        // is not offered again.
                        if (product.getType() == 10021 && !product.isHidden()) {
                            ticketProduct = product;
                            break;
                        }
                    }
                }

                // The wait box stays up until the purchase callback fades it out.
                if (ticketProduct != null) {
                    // Show wait dialog
                    menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyShop"));

                    // Log purchase attempt
                    SchnopsnLog.logScreen("CLICK_SHOP_BUY_" + ticketProduct.getProductID());
                    // Records the current time as the time of the last interstitial.
                    InterstitialManager.getInstance().setLastInterstitialShown(new Date());

                    // Start purchase flow
                    gameDelegate.getGameListener().purchaseProduct(ticketProduct, new IAPPurchaseFlowListener() {
                        // The wait box is closed for every result. The success popup appears only
                        // for result 1 on a type 10021 product.
                        @Override
                        public void purchaseFinished(IAPProduct product, int purchaseResult) {
                            if (purchaseResult == 1) {
                                if (product.getType() == 10021) {
                                    // Hides this product after a successful purchase, so the next
                                    // lookup in this dialog skips it.
                                    product.setHidden(true);
                                    Gdx.app.postRunnable(() -> {
                                        showTicketPurchaseSuccessPopup();
                                    });
                                }
                            }
                            menuScreenDelegate.getWaitBox().fadeOut();
                        }
                    });
                    SchnopsnLog.i("User clicked buy challenge ticket");
                } else {
                    SchnopsnLog.e("Challenge ticket product not found");
                }
                // The offer box closes right after the flow starts, whether or not a product was
                // found.
                buyTicketBox.fadeOut();
            }
        }));

        // Added to this panel and brought to the front so it sits above the streak content.
        alignToCenter(buyTicketBox);
        addActor(buyTicketBox);
        buyTicketBox.addBoxTextQueueAndFadeIn(
            TranslationManager.translate("txtChallengeTicketNoTickets"),
            TranslationManager.translate("txtChallengeTicketNoTicketsMessage"),
            buttons,
            "challenge_ticket_buy"
        );
        buyTicketBox.toFront();
    }

    /**
     * Shows the purchase success popup and the ticket label with the count read from the user at
     * this moment.
     */
    private void showTicketPurchaseSuccessPopup() {
        XMPPUser user = MessageReceiver.getInstance().getMyUser();
        if (user == null) {
            SchnopsnLog.e("Cannot show ticket purchase success - user not found");
            return;
        }

        // The count comes from the user object, so it shows only what the client has recorded so
        // far.
        int ticketCount = user.getChallengeTickets();
        SchnopsnLog.i("ChallengeCenter: Showing ticket purchase success popup with count: " + ticketCount);

        String title = TranslationManager.translate("txtChallengeTicketSuccess");
        String message = TranslationManager.translate("txtChallengeTicketPurchaseSuccessMessage", String.valueOf(ticketCount));

        showInfoPopup(title, message);

        // Update the ticket display in the streak table
        if (challengeTicketsLabel != null) {
            // Updated only when the streak tab has created the label; otherwise the next build of
            // that tab reads the count.
            challengeTicketsLabel.setText(TranslationManager.translate("txtChallengeTicketsCount", String.valueOf(ticketCount)));
        }
    }
}

package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowFormat;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowSorter;
import com.galmemex.schnopsn.communication.FluidDataManager;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamLeague;
import com.galmemex.schnopsn.communication.data.TeamMember;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.TeamScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Full-screen team league overlay. The left column shows the user's team or the create, join and
 * "looking for team" options. The right column shows the league standings. All of it is driven by
 * MessageReceiver actions registered in the constructor.
 */
public class LigaBox extends SchnopsnActor {

    /**
     * While loading, the active content actor is hidden behind the loading indicator and restored
     * when loading ends. changeContent also respects bLoading, so content opened during loading
     * stays hidden until this is called with false.
     */
    public void showLoading(boolean bShow) {
        bLoading = bShow;
        if (bShow) {
            if (currentFocus != null) {
                currentFocus.setVisible(false);
            }
            fadeInLoading();
        } else {
            if (currentFocus != null) {
                currentFocus.setVisible(true);
            }
            fadeOutLoading();
        }
    }
    private boolean bLoading = false;
    private boolean alreadyApplied = false;
    public static final int VIEW_INITIAL = 0;
    public static final int VIEW_APPLY = 2;
    public static final int VIEW_APPLIED = 3;
    private Actor buttonTable;
    private Table joinTable;
    private Table denyTable;
    private Table joinInfoTable;
    SchnopsnLabel denyLabel;
    private Actor currentFocus;
    private Team currentTeam;
    private boolean isMember = false; // User's membership status in currentTeam
    private Long lastKnownTeamId = null; // Last team the user was a member of (used to detect
                                         // transient nulls from the server)
    private boolean noTeamRetryPending = false; // True after we already re-requested TEAM_STATUS
                                                // once during this open
    SchnopsnLabel title;
    private YesBox yesBox;
    private TeamExistingRequestBox existBox;
    private InfoBoxListener fadeOutListener;
    private Image logo;
    private SeasonElement seasonElement;
    private SchnopsnLabel teamTitleLabel;
    private SchnopsnLabel teamDescriptionLabel;
    private Image teamSectionBg;
    private TeamImage teamPicture;
    private SchnopsnLabel teamNameLabel;
    private SchnopsnLabel teamPositionLabel;
    private SchnopsnLabel teamPositionValue;
    private SchnopsnLabel teamPointsLabel;
    private SchnopsnLabel teamPointsValue;
    private SchnopsnLabel teamStatsLabel;
    private SchnopsnLabel teamStatsValue;
    private Group teamInfoGroup;
    private Button createButton;
    private SchnopsnLabel createLabel;
    private Button applyButton;
    private NotificationBadge applyBadge;
    private Button lookingCheck;
    private LookingForTeamBox lookingForTeamBox;
    private SchnopsnLabel applyLabel;
    private Button teamArrowButton;
    private Stack contentStack;
    IMessageActionReceiver receiver;
    private Image bg;
    private Button exit;
    private MenuScreenDelegate menuScreenDelegate;
    /**
     * Stack of actor sets hidden by fadeIn; fadeOut restores and pops the newest entry.
     */
    private List<List<Actor>> previousActorQueue = new LinkedList<>();

    // Rankings table UI elements
    private Image rightColumnTopBg; // Top background of the right column
    private Image columnSeparator; // Vertical line separator between columns
    private SchnopsnScrollPane rankingsScrollPane;
    private SchnopsnTable rankingsTable;
    private Table seasonInfoTable; // Table for the season info labels
    private SchnopsnLabel seasonInfoLeftLabel; // League info (left-aligned)
    private SchnopsnLabel seasonInfoRightLabel; // Time remaining/Finished info (right-aligned)
    private long displayedSeasonId = 0; // Track which season's data is currently displayed

    public void setupGUI() {
        seasonElement.setupSeason();
    }

    public LigaBox(final GameDelegate gameDelegate, MenuScreenDelegate menuDelegate) {
        super(gameDelegate);

        this.menuScreenDelegate = menuDelegate;
        // LIGA Box
        // TOP BAR
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        setVisible(false);

        // BACKGROUND
        bg = getAssetManager().getBackgroundTexture("WOOD");
        addActor(bg);

        exit = gameDelegate.getAssetManager().getButton("png/ui/button_small_exit_up", "png/ui/button_small_exit_down");
        exit.setPosition(getWidth()-40, getHeight()-Globals.EXIT_PAD_Y, Align.topRight);
        exit.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
            }
        });
        addActor(exit);

        addLoading(getWidthH(), getHeightH(), Align.center);
        fadeOutLoading();

        title = gameDelegate.getAssetManager().getMediumLabelBlackShadowWhiteText();
        title.setWidth(getWidth());
        title.setText(TranslationManager.translate("ligaModalHeading"));
        title.setWrap(false);
        addActor(title);

        title.setPosition(getWidthH(), getHeight()-Globals.EXIT_PAD_Y-exit.getHeight()-20, Align.top);

        // Teams logo
        logo = gameDelegate.getAssetManager().getImage("png/ui/teams_logo_new");
        logo.setVisible(true);

        yesBox = new YesBox(gameDelegate);
        yesBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(yesBox);

        existBox = new TeamExistingRequestBox(gameDelegate);
        existBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(existBox);

        fadeOutListener = new InfoBoxListener() {
            @Override
            public void yes() {
                super.yes();
            }

            @Override
            public void no() {
                super.no();
            }
        };

        SchnopsnLog.v("LIGA BOX");
        // Registered once in the constructor. Every action first overwrites currentTeam with the
        // receiver's current team, so the handlers below never see a stale team object.
        receiver = new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "LigaBox";
            }

            @Override
            public int[] getReactions() {
                // Only these action codes are delivered to this receiver. Adding a case below
                // without listing its code here means it never runs.
                return new int[] {550,570,560,580,650,590, 930};
            }

            @Override
            public void actionReceived(int action) {
                // Always get fresh team data from MessageReceiver

                currentTeam = MessageReceiver.getInstance().getCurrentTeam();

                switch (action) {
                    // Only switches screens when a team exists; a null team leaves the box as it
                    // is.
                    case 550:

                        if (currentTeam != null) {
                            // Arm a one-shot founder-guide request that fires when the TeamScreen opens.
                            TeamScreenActor.requestFounderGuideOnOpen();
                            gameDelegate.setScreen(new TeamScreen(gameDelegate, 0, true));
                        }

                        break;
                    case 570: // TEAM_APPLY
                        // Only an empty or missing error string marks the application as sent; any
                        // error text leaves alreadyApplied unchanged.
                        String errorCode = MessageReceiver.getInstance().getLastTeamError();
                        if((errorCode == null)||(errorCode.isEmpty())) {
                            alreadyApplied = true;
                        }
                        break;

                    case 590: // LEAVE_TEAM
                        // On success the membership state is cleared. With or without an error,
                        // execution then falls through into the TEAM_STATUS case, which re-reads
                        // the team and refreshes the view. Because lastKnownTeamId was cleared, a
                        // null team after leaving is accepted at once, with no retry.
                        String leaveTeamError = MessageReceiver.getInstance().getLastTeamError();
                        if((leaveTeamError == null)||(leaveTeamError.isEmpty())) {
                            // User successfully left the team
                            alreadyApplied = false;
                            isMember = false;
                            lastKnownTeamId = null; // clear so the null handler doesn't retry
                            noTeamRetryPending = false;
                            SchnopsnLog.i("User left team successfully");
                        }
                        // fall through: re-evaluate the team status

                    case 560: // TEAM_STATUS
                        // Always get fresh team data from MessageReceiver
                        currentTeam = MessageReceiver.getInstance().getCurrentTeam();
                        // A real team ends any pending retry, so a later null gets its own single
                        // retry again.
                        if (currentTeam != null) {
                            lastKnownTeamId = currentTeam.getId();
                            noTeamRetryPending = false;
                            gotTeam();
                        } else {
                            // A null team is not trusted right away when a team was known before.
                            // The first null sends one more TEAM_STATUS request and stops. A
                            // second null, or a null with no known team, commits to the no-team
                            // view and clears every membership flag.
                            SchnopsnLog.i("CURRENT TEAM IS NULL!");
                            // A null TEAM_STATUS for a user who just had a team is re-requested
                            // once before committing to the "kein Team" view.
                            if (lastKnownTeamId != null && !noTeamRetryPending) {
                                SchnopsnLog.i("LigaBox: TEAM_STATUS null but we knew team " + lastKnownTeamId + " \u2014 re-requesting once (HS #67335)");
                                noTeamRetryPending = true;
                                MessageManager.getInstance().sendTeamStatus();
                                // This break also skips the rankings refresh below, so the table
                                // keeps its old rows until the retried TEAM_STATUS arrives.
                                break;
                            }
                            if (noTeamRetryPending) {
                                SchnopsnLog.i("LigaBox: retry also returned no team \u2014 committing to 'kein Team' view");
                            }
                            noTeamRetryPending = false;
                            lastKnownTeamId = null;
                            isMember = false;
                            alreadyApplied = false;
                            updateTeamView();
                        }
                        // Refresh rankings
                        updateRankingsTable();
                        break;

                    case 580: // TEAM_ERROR
                        // Unknown error codes are passed to the translator as both title and text
                        // key. Only the four codes mapped below get dedicated keys.
                        String lastError = MessageReceiver.getInstance().getLastTeamError();
                        String titleKey = lastError;
                        String textKey = lastError;
                        if (lastError.equals("invalidname")) {
                            titleKey = "teamInvalidNameTitle";
                            textKey = "teamInvalidNameInvalid";
                        }
                        if (lastError.equals("doublename")) {
                            titleKey = "teamInvalidNameTitle";
                            textKey = "teamInvalidNameExists";
                        }
                        
                        if (lastError.equals("norunningseason")) {
                            titleKey = "teamNoSeasonErrorTitle";
                            textKey = "teamNoSeasonErrorText";
                        }

                        if (lastError.equals("bannedFromTeam")) {
                            titleKey = "teamBannedTitle";
                            textKey = "teamBannedText";
                        }
                       

                        // "teamfull" and "notfound" deliberately show no dialog; every other code
                        // pops the yes box.
                        if (lastError.equals("teamfull")
                        ) {
                            // ignore
                        } else if (lastError.equals("notfound")
                        ) {
                            // ignore
                        } else {

                            // show error nice
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate(titleKey), TranslationManager.translate(textKey), fadeOutListener, "LigaBox.teamError");
                        }
                        break;
                    case 930:
                        // Action 930 is the looking-for-team confirmation. It resyncs the checkbox
                        // after the optimistic toggle and refreshes the invite badge.
                        updateLookingCheck();
                        updateInvitesBadge();
                        break;

                    case 650: // SEASON_INFO

                        // Loading is hidden and the season widget refreshed before the
                        // previous-season check, so the widget is current even when loading is
                        // shown again below.
                        showLoading(false);
                        setupGUI();

                        // Check if we need previous season data for left container
                        TeamSeason receivedSeason = MessageReceiver.getInstance().getCurrentSeason();
                        if (receivedSeason != null) {
                            // A null status becomes "", which counts as not running.
                            String status = receivedSeason.getStatus() != null ? receivedSeason.getStatus().toLowerCase() : "";
                            Long prevSeasonId = receivedSeason.getPrevSeason();

                            // If current season is not running and we need previous season data, but it's not in cache yet
                            if (!status.equals("running") && prevSeasonId != null && prevSeasonId > 0) {
                                TeamSeason cachedPrev = MessageReceiver.getInstance().getSeasonById(prevSeasonId);
                                // The previous season counts as missing when it is not cached or
                                // has no leagues. Without leagues the rankings would have nothing
                                // to show.
                                if (cachedPrev == null || cachedPrev.getLeagues() == null || cachedPrev.getLeagues().isEmpty()) {
                                    SchnopsnLog.i("LIGA BOX: Current season not running, fetching previous season data (ID: " + prevSeasonId + ")");
                                    showLoading(true);

                                    // Request previous season data from server
                                    MessageManager.getInstance().sendSeasonInfo(prevSeasonId);
                                    // Return instead of break, so the rankings are not built from
                                    // the current season while the previous one is still missing.
                                    // The requested season arrives as another SEASON_INFO action.
                                    // That action runs this check again and only gets past it once
                                    // the cache holds leagues for that season.
                                    return;
                                }
                            }
                        }

                        // Update rankings table with fresh data
                        updateRankingsTable();

                        SchnopsnLog.i("SEASON DATA GOTTEN");
                        break;
                }

            }
        };
        MessageReceiver.getInstance().addActionReceiver(receiver);

        seasonElement = new SeasonElement(gameDelegate);

        // Calculate EXIT button height for consistent button sizing
        float exitButtonHeight = exit.getHeight();

        // Buttons
        lookingCheck = getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
        lookingCheck.setName("ligaLookingForTeam");
        // setChecked calls from code do not fire change events, so syncing from the server flag
        // cannot trigger a toggle. Taps reach toggleLooking through the click listener.
        lookingCheck.setProgrammaticChangeEvents(false);
        lookingCheck.setVisible(false); // shown only in the "no team" state
        lookingCheck.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                toggleLooking();
            }
        });

        lookingForTeamBox = new LookingForTeamBox(gameDelegate) {
            @Override
            public void onCancel() {
                super.onCancel();
                // Cancelling changes nothing on the server, so the checkbox is reset to the server
                // flag to undo the optimistic check.
                updateLookingCheck(); // box closed without changing anything
            }
        };
        lookingForTeamBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(lookingForTeamBox);

        createButton = getAssetManager().getButton("png/ui/button_teams_createTeam_up", "png/ui/button_teams_createTeam_down");
        applyButton = getAssetManager().getButton("png/ui/button_teams_joinTeam_up", "png/ui/button_teams_joinTeam_down");
        Button leaderboardsButton = getAssetManager().getButton("png/ui/button_teams_lastSeason_up", "png/ui/button_teams_lastSeason_down");
        Button registeredTeamsButton = getAssetManager().getButton("png/ui/button_teams_registeredTeams_up", "png/ui/button_teams_registeredTeams_down");

        // Make all buttons the same height, scale width proportionally
        float createScale = exitButtonHeight / createButton.getHeight();
        // Each button is scaled to the exit button's height, keeping its aspect ratio. An 80×200
        // button next to a 100-high exit button becomes 100×250 (scale 1.25).
        createButton.setSize(createButton.getWidth() * createScale, exitButtonHeight);

        float applyScale = exitButtonHeight / applyButton.getHeight();
        applyButton.setSize(applyButton.getWidth() * applyScale, exitButtonHeight);

        float leaderboardsScale = exitButtonHeight / leaderboardsButton.getHeight();
        leaderboardsButton.setSize(leaderboardsButton.getWidth() * leaderboardsScale, exitButtonHeight);

        float registeredScale = exitButtonHeight / registeredTeamsButton.getHeight();
        registeredTeamsButton.setSize(registeredTeamsButton.getWidth() * registeredScale, exitButtonHeight);

        // Create multi-line labels for buttons
        createLabel = gameDelegate.getAssetManager().getMediumLabelBlackShadowWhiteText();
        createLabel.fontScaleWithRatio(0.52f);
        createLabel.setText(TranslationManager.translate("btnCreateTeam"));
        createLabel.setAlignment(Align.right);
        createLabel.setWrap(true);
        // The label is wider than its button so that translated text wraps into more lines instead
        // of overflowing. Its height equals the button's, so right alignment centres it vertically
        // beside the button.
        createLabel.setWidth(createButton.getWidth() * 1.2f); // Wrapping width
        createLabel.setHeight(createButton.getHeight() * 1.0f); // Set height for vertical center alignment

        applyLabel = gameDelegate.getAssetManager().getMediumLabelBlackShadowWhiteText();
        applyLabel.fontScaleWithRatio(0.52f);
        applyLabel.setText(TranslationManager.translate("btnJoinTeam"));
        applyLabel.setAlignment(Align.right);
        applyLabel.setWrap(true);
        applyLabel.setWidth(applyButton.getWidth() * 1.2f);
        applyLabel.setHeight(applyButton.getHeight() * 1.0f); // Set height for vertical center alignment

        SchnopsnLabel leaderboardsLabel = gameDelegate.getAssetManager().getMediumLabelBlackShadowWhiteText();
        leaderboardsLabel.fontScaleWithRatio(0.52f);
        leaderboardsLabel.setText(TranslationManager.translate("btnSeasonResults"));
        leaderboardsLabel.setAlignment(Align.right);
        leaderboardsLabel.setWrap(true);
        leaderboardsLabel.setWidth(leaderboardsButton.getWidth() * 1.28f); // Wrapping width
        leaderboardsLabel.setHeight(leaderboardsButton.getHeight() * 1.0f); // Set height for vertical center alignment

        SchnopsnLabel registeredLabel = gameDelegate.getAssetManager().getMediumLabelBlackShadowWhiteText();
        registeredLabel.fontScaleWithRatio(0.52f);
        registeredLabel.setText(TranslationManager.translate("btnRegisteredTeams"));
        registeredLabel.setAlignment(Align.right);
        registeredLabel.setWrap(true);
        registeredLabel.setWidth(registeredTeamsButton.getWidth() * 1.2f);
        registeredLabel.setHeight(registeredTeamsButton.getHeight() * 1.0f); // Set height for vertical center alignment

        // TWO-COLUMN LAYOUT SETUP (36% left, rest right with separator)
        float separatorWidth = getWidth() * 0.01f; // 1% for separator
        // Column split as a share of the box width. At a width of 2000 this gives a 20 separator,
        // a 720 left column and a 1260 right column starting at x = 740.
        float leftColumnWidth = getWidth() * 0.36f; // 36% for left column
        float rightColumnWidth = getWidth() - leftColumnWidth - separatorWidth; // 63% for right column
        float leftColumnX = 0;
        float rightColumnX = leftColumnWidth + separatorWidth; // Start after left column + separator

        // Now position with original Y level
        float startY = getHeight() - Globals.EXIT_PAD_Y; // Use original top Y position
        float currentY = startY;

        float separatorHeight = getHeight();
        columnSeparator = getAssetManager().getBoxRect(separatorWidth, separatorHeight, Globals.C_TRANSPARENT_MEDIUM);
        columnSeparator.setPosition(leftColumnWidth, 0, Align.bottomLeft);

        // Left column content - apply width scaling to maintain aspect ratio
        float logoScale = (leftColumnWidth / logo.getWidth()) * 1.0f; // full column width
        // Scales the logo to exactly the left column width; its height follows the same factor.
        float logoWidth = logo.getWidth() * logoScale;
        float logoHeight = logo.getHeight() * logoScale;
        logo.setSize(logoWidth, logoHeight);

        // setScale does not change getWidth/getHeight, so the height used in the layout below has
        // to be multiplied by seasonScale.
        float seasonScale = (leftColumnWidth / seasonElement.getWidth()) * 0.75f; // 75% of column width
        seasonElement.setScale(seasonScale);

        float spacing = 20f;
        float logoToSeasonSpacing = 40f;
        float seasonToButtonsSpacing = 40f;

        // FIRST: Logo + Season
        logo.setPosition(leftColumnX + leftColumnWidth / 2, currentY, Align.top);
        // currentY walks down the left column. Each block is placed with its top at currentY, and
        // currentY then moves below the block plus its spacing.
        currentY -= (logoHeight + logoToSeasonSpacing);

        float seasonElementCenterX = leftColumnX + leftColumnWidth / 2;
        seasonElement.setPosition(seasonElementCenterX, currentY, Align.top);
        float seasonToTeamSpacing = 60f;
        currentY -= (seasonElement.getHeight() * seasonScale + seasonToTeamSpacing); // Include scale in height

        // SECOND: Team description section
        teamTitleLabel = gameDelegate.getAssetManager().getMediumLabelBlackShadowWhiteText();
        teamTitleLabel.fontScaleWithRatio(0.6f);
        teamTitleLabel.setText(TranslationManager.translate("lblMyTeam"));
        teamTitleLabel.setAlignment(Align.center);
        teamTitleLabel.setWrap(false);

        teamDescriptionLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
        teamDescriptionLabel.fontScaleWithRatio(0.52f);
        teamDescriptionLabel.setText(TranslationManager.translate("txtNoTeamYet"));
        teamDescriptionLabel.setAlignment(Align.center);
        teamDescriptionLabel.setWrap(true);
        teamDescriptionLabel.setTouchable(Touchable.disabled); // Make transparent to clicks
        // Set wrap width to prevent overflow
        float textWidth = leftColumnWidth * 0.9f;
        teamTitleLabel.setWidth(textWidth);
        teamDescriptionLabel.setWidth(textWidth);

        // Layout to calculate sizes (will be updated later based on content)
        teamTitleLabel.layout();
        teamDescriptionLabel.layout();

        // Glyph heights are measured after a first layout, padded by 10, applied, and then laid
        // out again, so the label heights match the initial text.
        float titleHeight = teamTitleLabel.getGlyphLayout().height;
        float descriptionHeight = teamDescriptionLabel.getGlyphLayout().height;

        // Add some padding
        titleHeight += 10;
        descriptionHeight += 10;

        teamTitleLabel.setHeight(titleHeight);
        teamDescriptionLabel.setHeight(descriptionHeight);

        teamTitleLabel.layout();
        teamDescriptionLabel.layout();

        float bgPadding = 20f;
        float titleToContentGap = 15f; // Gap between title and content (bg/picture)
        float teamSectionBgWidth = textWidth + bgPadding;
        float teamSectionBgHeight = descriptionHeight + bgPadding * 2;

        // Use nine-patch background for team section
        teamSectionBg = gameDelegate.getAssetManager().getNinePatchImage("png/ui/teams_transp_bg", teamSectionBgWidth, teamSectionBgHeight, 22, 22, 22, 22);
        // Click priority: an active member opens the team screen, an open application shows the
        // existing request, and otherwise a visible "looking" checkbox toggles the
        // looking-for-team state.
        teamSectionBg.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // If user is a member of a team, navigate to team screen
                if (currentTeam != null && isMember) {
                    gameDelegate.setScreen(new TeamScreen(gameDelegate, 0, true));
                    // If user has applied to a team, show application details
                } else if (currentTeam != null && alreadyApplied) {
                    alreadyApplied();
                    // If "Looking for team", open the message box
                } else if (lookingCheck.isVisible()) {
                    toggleLooking();
                }
            }
        });

        float teamSectionX = leftColumnX + leftColumnWidth / 2;
        float teamSectionTopY = currentY; // Position relative to seasonElement

        // Position title
        teamTitleLabel.setPosition(teamSectionX, teamSectionTopY, Align.top);

        // Position background with gap below title
        float bgTopY = teamSectionTopY - titleHeight - titleToContentGap;
        // The background's top sits titleToContentGap below the title's bottom; the description is
        // then placed bgPadding inside it.
        teamSectionBg.setPosition(teamSectionX, bgTopY, Align.top);

        // Position content at top of background with padding
        float descriptionTopY = bgTopY - bgPadding;
        teamDescriptionLabel.setPosition(teamSectionX, descriptionTopY, Align.top);

        currentY -= (titleHeight + titleToContentGap + teamSectionBgHeight + seasonToButtonsSpacing);

        // THIRD: Position buttons in left column, label next to button, shifted right
        float labelButtonGap = 2f; // Very small gap between label and button
        float buttonOffset = 15f;  // Shift both rows right by this amount
        // Label, gap and button are centred as one row in the left column, then moved right by
        // buttonOffset.
        float createButtonX = leftColumnX + leftColumnWidth / 2 - (createLabel.getWidth() + labelButtonGap + createButton.getWidth()) / 2 + buttonOffset;
        createLabel.setPosition(createButtonX, currentY, Align.top);
        createButton.setPosition(createButtonX + createLabel.getWidth() + labelButtonGap, currentY, Align.top);
        currentY -= (Math.max(createLabel.getHeight(), createButton.getHeight()) + spacing);

        float applyButtonX = leftColumnX + leftColumnWidth / 2 - (applyLabel.getWidth() + labelButtonGap + applyButton.getWidth()) / 2 + buttonOffset;
        applyLabel.setPosition(applyButtonX, currentY, Align.top);
        applyButton.setPosition(applyButtonX + applyLabel.getWidth() + labelButtonGap, currentY, Align.top);

        applyBadge = new NotificationBadge(gameDelegate);
        // The badge ignores touches so that taps on it reach the join button underneath.
        applyBadge.setTouchable(Touchable.disabled);
        // Centred 12 units inside the join button's top-right corner.
        applyBadge.setPosition(applyButton.getX() + applyButton.getWidth() - 12,
                applyButton.getY() + applyButton.getHeight() - 12, Align.center);

        // FOURTH: Team info display (when user has a team)
        teamInfoGroup = new Group();

        float teamPictureSize = leftColumnWidth * 0.18f; // 18% of column width
        teamPicture = new TeamImage(gameDelegate, teamPictureSize, teamPictureSize, null);
        teamPicture.setNameLimit(0);
        teamPicture.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // Navigate to team screen when team picture is clicked
                if (currentTeam != null && isMember) {
                    gameDelegate.setScreen(new TeamScreen(gameDelegate, 0, true));
                }
            }
        });

        teamNameLabel = gameDelegate.getAssetManager().getMediumLabelBlackShadowWhiteText();
        teamNameLabel.fontScaleWithRatio(0.58f);
        teamNameLabel.setAlignment(Align.left);
        teamNameLabel.setWrap(true);
        teamNameLabel.setWidth(leftColumnWidth * 0.65f); // Leave room for arrow button
        teamNameLabel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // Navigate to team screen when team name is clicked
                if (currentTeam != null && isMember) {
                    gameDelegate.setScreen(new TeamScreen(gameDelegate, 0, true));
                }
            }
        });

        // Position team info group below the actual team button (createButton)
        float teamInfoStartY = currentY - Math.max(createLabel.getHeight(), createButton.getHeight()) - spacing;

        // Team info is positioned directly in the group (not in a table)
        float teamInfoY = teamInfoStartY - spacing * 2;

        teamPositionLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
        teamPositionLabel.fontScaleWithRatio(0.52f);
        teamPositionLabel.setAlignment(Align.left);
        teamPositionLabel.setWrap(false);

        teamPositionValue = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        teamPositionValue.fontScaleWithRatio(0.52f);
        teamPositionValue.setAlignment(Align.left);
        teamPositionValue.setWrap(false);

        teamPointsLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
        teamPointsLabel.fontScaleWithRatio(0.52f);
        teamPointsLabel.setAlignment(Align.left);
        teamPointsLabel.setWrap(false);

        teamPointsValue = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        teamPointsValue.fontScaleWithRatio(0.52f);
        teamPointsValue.setAlignment(Align.left);
        teamPointsValue.setWrap(false);

        teamStatsLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
        teamStatsLabel.fontScaleWithRatio(0.52f);
        teamStatsLabel.setAlignment(Align.left);
        teamStatsLabel.setWrap(false);

        teamStatsValue = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        teamStatsValue.fontScaleWithRatio(0.52f);
        teamStatsValue.setAlignment(Align.left);
        teamStatsValue.setWrap(false);

        // Team arrow button for navigation
        teamArrowButton = getAssetManager().getButton("png/ui/button_arrow_up", "png/ui/button_arrow_down");
        teamArrowButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // Navigate to team screen when arrow is clicked
                if (currentTeam != null && isMember) {
                    gameDelegate.setScreen(new TeamScreen(gameDelegate, 0, true));
                }
            }
        });

        // Add all elements to team info group
        teamInfoGroup.addActor(teamPicture);
        teamInfoGroup.addActor(teamNameLabel);
        teamInfoGroup.addActor(teamPositionLabel);
        teamInfoGroup.addActor(teamPositionValue);
        teamInfoGroup.addActor(teamPointsLabel);
        teamInfoGroup.addActor(teamPointsValue);
        teamInfoGroup.addActor(teamStatsLabel);
        teamInfoGroup.addActor(teamStatsValue);
        teamInfoGroup.addActor(teamArrowButton);
        teamInfoGroup.setVisible(false); // Initially hidden

        // RIGHT COLUMN - Leaderboard buttons at top
        currentY = startY; // Reset Y to top for right column

        // Position leaderboard buttons at top of right column
        float gapBetweenButtons = 40f;
        float exitButtonLeftEdge = getWidth() - 40 - exit.getWidth(); // X position of "..." button left edge
        // Space between the right column's left edge and the exit button, which sits 40 from the
        // box's right edge.
        float availableWidth = exitButtonLeftEdge - rightColumnX; // Free space between right column start and exit button

        // Calculate total width: each button group (label + gap + button) + gap between groups
        float leaderboardsTotalWidth = leaderboardsLabel.getWidth() + labelButtonGap + leaderboardsButton.getWidth();
        float registeredTotalWidth = registeredLabel.getWidth() + labelButtonGap + registeredTeamsButton.getWidth();
        float totalButtonsWidth = leaderboardsTotalWidth + gapBetweenButtons + registeredTotalWidth;

        // Center horizontally in available space + shift right 50px for balance
        float buttonsStartX = rightColumnX + (availableWidth - totalButtonsWidth) / 2 + 50;

        // Leaderboards button group (left side) - only label + button
        float leaderboardsButtonX = buttonsStartX;
        // The two button groups are centred in that space, then shifted 50 to the right.
        leaderboardsLabel.setPosition(leaderboardsButtonX, currentY, Align.top);
        leaderboardsButton.setPosition(leaderboardsButtonX + leaderboardsLabel.getWidth() + labelButtonGap, currentY, Align.top);

        // Registered Teams button group (right side) - only label + button
        float registeredButtonX = leaderboardsButtonX + leaderboardsTotalWidth + gapBetweenButtons;
        registeredLabel.setPosition(registeredButtonX, currentY, Align.top);
        registeredTeamsButton.setPosition(registeredButtonX + registeredLabel.getWidth() + labelButtonGap, currentY, Align.top);

        // Create header background box (EXIT_HEIGHT_PLUS height) at the top of the right column
        // Starts after the vertical line and extends to the right edge
        float rightColumnFullWidth = getWidth() - rightColumnX;
        rightColumnTopBg = getAssetManager().getBoxRect(rightColumnFullWidth, Globals.EXIT_HEIGHT_PLUS, Globals.C_TRANSPARENT_LIGHT);
        // Aligned by its top-left corner to the box's top edge, so the header band hangs down from
        // the top of the right column.
        rightColumnTopBg.setPosition(rightColumnX, getHeight(), Align.topLeft);
        rightColumnTopBg.setVisible(true);

        // Create season info table (above rankings table)
        seasonInfoTable = new Table();
        seasonInfoTable.setWidth(rightColumnFullWidth);

        // Left label: League info (e.g., "Liga 2")
        seasonInfoLeftLabel = gameDelegate.getAssetManager().getMediumLabelBlackShadowWhiteText();
        seasonInfoLeftLabel.fontScaleWithRatio(0.44f);
        seasonInfoLeftLabel.setAlignment(Align.left);
        seasonInfoLeftLabel.setWrap(false);

        // Right label: Status info (time remaining or finished date)
        seasonInfoRightLabel = gameDelegate.getAssetManager().getMediumLabelBlackShadowWhiteText();
        seasonInfoRightLabel.fontScaleWithRatio(0.44f);
        seasonInfoRightLabel.setAlignment(Align.right);
        seasonInfoRightLabel.setWrap(false);

        // Add labels to season info table
        seasonInfoTable.add(seasonInfoLeftLabel).left().expandX().padLeft(20);
        seasonInfoTable.add(seasonInfoRightLabel).right().padRight(20);

        // Position season info table in right column
        float topSectionBottomY = currentY - Math.max(leaderboardsLabel.getHeight(), leaderboardsButton.getHeight());
        float bottomPadding = 40f;
        float seasonInfoHeight = 50f;
        float seasonInfoToTableSpacing = 32f;
        float rankingsTableWidth = rightColumnFullWidth;
        // The right column is stacked from the bottom up: a 40 padding, then the rankings table, a
        // 32 gap, and the 50-high season info row, ending just under the header buttons.
        float availableHeight = topSectionBottomY - bottomPadding;
        float rankingsTableHeight = availableHeight - seasonInfoHeight - seasonInfoToTableSpacing;
        float rankingsTableTopY = bottomPadding + rankingsTableHeight;
        float seasonInfoY = rankingsTableTopY + seasonInfoToTableSpacing;
        seasonInfoTable.setPosition(rightColumnX, seasonInfoY, Align.bottomLeft);

        // Create rankings table
        rankingsTable = new SchnopsnTable(gameDelegate);
        rankingsTable.setWidth(rankingsTableWidth);
        rankingsTable.top();
        rankingsTable.pad(0);

        // Setup team image click listener for rankings
        rankingsTable.setTeamImageListener(new TeamImageListener() {
            @Override
            public void clicked(Team team, int where) {
                // Clicks are ignored until updateRankingsTable has chosen a season; 0 means no
                // season is displayed yet.
                if (team != null && displayedSeasonId > 0) {
                    SchnopsnLog.i("Rankings: Team clicked - " + team.getTeamName() + ", navigating to TeamScreen with season " + displayedSeasonId);
                    gameDelegate.setScreen(new TeamScreen(gameDelegate, displayedSeasonId, true, team.getId()));
                }
            }
        });

        // Create scroll pane for rankings table
        rankingsScrollPane = new SchnopsnScrollPane(null);
        rankingsScrollPane.setSize(rankingsTableWidth, rankingsTableHeight);
        // y = 40 matches bottomPadding, so the scroll pane's top lines up with rankingsTableTopY.
        rankingsScrollPane.setPosition(rightColumnX, 40);
        rankingsScrollPane.setWidget(rankingsTable);
        rankingsScrollPane.setScrollingDisabled(true, false); // Disable horizontal scrolling


        // Add all elements to button table
        Group buttonGroup = new Group();
        buttonGroup.addActor(columnSeparator); // Vertical separator line
        buttonGroup.addActor(rightColumnTopBg); // Right column top background
        buttonGroup.addActor(logo); // Left column
        buttonGroup.addActor(seasonElement);
        buttonGroup.addActor(teamSectionBg); // Team background first
        buttonGroup.addActor(teamTitleLabel); // Title on top of background
        buttonGroup.addActor(teamDescriptionLabel); // Description on top of background
        buttonGroup.addActor(createLabel);
        buttonGroup.addActor(createButton);
        buttonGroup.addActor(applyLabel);
        buttonGroup.addActor(applyButton);
        buttonGroup.addActor(applyBadge);
        buttonGroup.addActor(lookingCheck);
        buttonGroup.addActor(teamInfoGroup);
        buttonGroup.addActor(leaderboardsLabel);
        buttonGroup.addActor(leaderboardsButton);
        buttonGroup.addActor(registeredLabel);
        buttonGroup.addActor(registeredTeamsButton);
        buttonGroup.addActor(seasonInfoTable); // Add season info table
        buttonGroup.addActor(rankingsScrollPane);
        // Children draw in the order added, so the team background is behind the title and
        // description added after it.
        buttonGroup.setVisible(true); // Always visible - rankings always present
        buttonTable = buttonGroup;


        final SchnopsnTextfield nameTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblTeamName"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        nameTextField.setMoveActor(this);
        nameTextField.setSize(650, 100);
        // Team names are limited to 20 characters here.
        nameTextField.setMaxLength(20);

        Button joinButton = gameDelegate.getAssetManager().getButton("png/ui/button_accept_up", "png/ui/button_accept_down");

        Button joinbackButton = gameDelegate.getAssetManager().getButton("png/ui/button_decline_up", "png/ui/button_decline_down");
        joinbackButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                setView(VIEW_INITIAL);
            }
        });

        final SchnopsnTextfield codeTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblLigaInvitationCode"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        codeTextField.setSize(700, 100);
        codeTextField.setMoveActor(this);

        final SchnopsnTextfield messageTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblLigaInvitationMessage"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        messageTextField.setSize(700, 100);
        // Application messages are limited to 27 characters.
        messageTextField.setMaxLength(27);
        messageTextField.setMoveActor(this);

        joinTable = new Table();
        joinTable.add(codeTextField).colspan(2).padLeft(50).padRight(50);
        joinTable.row().padTop(20);
        joinTable.add(messageTextField).colspan(2).padLeft(50).padRight(50);
        joinTable.row().padTop(20);
        joinTable.add(joinButton).size(joinButton.getWidth() * 0.75f, joinButton.getHeight() * 0.75f);
        joinTable.add(joinbackButton).size(joinbackButton.getWidth() * 0.75f, joinbackButton.getHeight() * 0.75f);
        joinTable.setVisible(false);
        joinTable.pad(30);

        // APPLIED
        denyLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);

        Button cancelApplication = getAssetManager().getSmallTextButton(TranslationManager.translate("teamDenyCancelButton"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");

        denyLabel.setText("You are currently in application\n for another team!");
        denyTable = new Table();
        denyLabel.setWrap(true);
        denyLabel.setWidth(1200);
        denyTable.add(denyLabel).width(1200);
        denyTable.row().pad(25);
        denyTable.add(cancelApplication);
        denyTable.setVisible(false);

        // Join info
        SchnopsnLabel joinInfoLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);

        Button okButton = getAssetManager().getButton("png/ui/button_accept_up", "png/ui/button_accept_down");

        joinInfoLabel.setText("You have to wait until the team\n admin approves your application.\n");
        joinInfoTable = new Table();
        joinInfoTable.add(joinInfoLabel);
        joinInfoTable.row();
        joinInfoTable.add(okButton).size(okButton.getWidth() * 0.75f, okButton.getHeight() * 0.75f);
        joinInfoTable.setVisible(false);


        contentStack = new Stack();
        // All four content views share the stack. setView and changeContent decide which one is
        // visible.
        contentStack.add(buttonTable);
        contentStack.add(joinTable);
        contentStack.add(denyTable);
        contentStack.add(joinInfoTable);
        contentStack.setPosition(0, 0);

        addActor(contentStack);

        // Always keep EXIT button on top
        exit.toFront();


        createButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // While an application is open, the create button shows that application instead
                // of the create dialog.
                if (!alreadyApplied) {
                    showCreateTeamDialog(nameTextField);
                } else {
                    alreadyApplied();
                }
            }
        });

        applyButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (!alreadyApplied) {
                    // With pending invites, the find-team view is asked to open on the invites.
                    if (pendingInvites() > 0) {
                        FindTeamCenter.requestInvitesOnOpen(); // invites wait in the box
                    }
                    menuScreenDelegate.fadeInFindTeam();
                } else {
                    alreadyApplied();
                }
            }
        });
        leaderboardsButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                TeamSeason tss = MessageReceiver.getInstance().getCurrentSeason();
                // Only opens when the current season names a previous season id above 0.
                if (tss != null && tss.getPrevSeason() != null && tss.getPrevSeason() > 0) {
                    SchnopsnLog.v("Getting data from previous season which is " + tss.getPrevSeason());
                    gameDelegate.setScreen(new TeamScreen(gameDelegate, tss.getPrevSeason(), true));
                }
            }
        });
        registeredTeamsButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                TeamSeason tss = MessageReceiver.getInstance().getCurrentSeason();
                if (tss != null) {
                    gameDelegate.setScreen(new TeamScreen(gameDelegate, tss.getId(), true));
                }
            }
        });


        joinButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                MessageManager.getInstance().sendTeamApply(messageTextField.getText(), codeTextField.getText(), null);
            }
        });


        okButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                fadeOut();
            }
        });


        cancelApplication.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                MessageManager.getInstance().sendLeaveTeam(MessageReceiver.getInstance().getCurrentTeam().getId());
                isMember = false;
                fadeOut();
            }
        });
    }

    private void changeContent(Actor close, Actor open) {
        // A null close means "close whatever currently has focus". Both branches end with open as
        // the new focus.
        if (close == null) {
            close = currentFocus;
        }
        if (close != null) {
            close.setVisible(false);
            // Content opened while loading stays invisible; showLoading(false) makes it visible
            // later through currentFocus.
            open.setVisible(!bLoading);
            currentFocus = open;
        } else {
            open.setVisible(!bLoading);
            currentFocus = open;
        }
    }

    private void showCreateTeamDialog(final SchnopsnTextfield nameTextField) {
        final YesNoBox createTeamBox = new YesNoBox(gameDelegate, 1000f, 700f);
        createTeamBox.setPosition(getWidthH(), getHeightH(), Align.center);
        createTeamBox.setInfoBoxListener(new InfoBoxListener() {
            @Override
            public void yes() {
                super.yes();
                // Names shorter than 3 characters after trimming are not sent and the field keeps
                // its text, but the dialog still closes.
                if (nameTextField.getText().trim().length() >= 3) {
                    MessageManager.getInstance().sendTeamCreate(nameTextField.getText().trim());
                    nameTextField.setText("");
                }
                createTeamBox.fadeOut();
                removeActor(createTeamBox);
            }

            @Override
            public void no() {
                super.no();
                // Clear the text field when cancelled
                nameTextField.setText("");
                createTeamBox.fadeOut();
                removeActor(createTeamBox);
            }
        });
        createTeamBox.setBoxText(TranslationManager.translate("btnCreateTeam"), TranslationManager.translate("txtEnterTeamName"), false);
        createTeamBox.getBoxText().setPosition(createTeamBox.getWidthH(), createTeamBox.getHeight() - 100f, Align.top);
        nameTextField.setPosition(createTeamBox.getWidthH(), 300f, Align.bottom);
        // The same text field is reused for every dialog and is added to each new box. Adding it
        // to a group moves it from its previous parent.
        createTeamBox.addActor(nameTextField);
        addActor(createTeamBox);
        createTeamBox.fadeIn();
        createTeamBox.toFront();
    }

    public void alreadyApplied() {
        existBox.fadInWithTeam(currentTeam);
    }

    public void gotTeam() {
        currentTeam = MessageReceiver.getInstance().getCurrentTeam();

        if (currentTeam != null) {
            SchnopsnLog.i("CURRENT TEAM NAME: " + currentTeam.getTeamName());

            // Both flags are reset on every call, so they always reflect only the team just read.
            isMember = false; // Default to false
            alreadyApplied = false;

            // Get current user
            XMPPUser myUser = MessageReceiver.getInstance().getMyUser();

            // Safety check - if we don't have user data yet, we can't determine membership
            if (myUser == null) {
                // Without the user's id, membership cannot be checked, so the view is drawn with
                // both flags false.
                SchnopsnLog.w("gotTeam: myUser is null, cannot check membership");
                updateTeamView();
                return;
            }

            Long myUserId = myUser.getId();

            // Check if user is in applications (pending)
            for (TeamMember member : currentTeam.getApplications()) {
                // Objects.equals tolerates a null user id on either side here.
                if (Objects.equals(member.getUser(), myUserId)) {
                    SchnopsnLog.i("ALREADY APPLIED TO TEAM!");
                    alreadyApplied = true;
                    break;
                }
            }

            // Primary check: Use myStatus from TEAM_STATUS event
            int myStatus = currentTeam.getMyStatus();
            // myStatus decides first. The members list is consulted only when myStatus is not one
            // of the active values 0, 1 or 2.
            if (myStatus == 1 || myStatus == 0 || myStatus == 2) { // active member statuses
                isMember = true;
                SchnopsnLog.i("USER IS ACTIVE MEMBER OF TEAM (from myStatus: " + myStatus + ")");
            }
            // Fallback check: Also check members list (first entry of the user decides)
            else if (currentTeam.getMembers() != null && !currentTeam.getMembers().isEmpty()) {
                // The first entry matching the user decides the outcome; later duplicates are
                // ignored because of the break.
                for (TeamMember member : currentTeam.getMembers()) {
                    if (member.getUser().equals(myUserId)) {
                        if (member.getStatus() == 1 || member.getStatus() == 0 || member.getStatus() == 2) { // Active member or admin
                            isMember = true;
                            SchnopsnLog.i("USER IS ACTIVE MEMBER OF TEAM (from members list)");
                        } else {
                            SchnopsnLog.i("USER IS IN TEAM BUT NOT ACTIVE (member status: " + member.getStatus() + ")");
                        }
                        break;
                    }
                }
            }

            updateTeamView();
        } else {
            isMember = false;
            alreadyApplied = false;
            updateTeamView();
        }
    }

    /**
     * Update rankings table based on current season and league
     * Uses season status to determine which season to display:
     * - If season is "running": use current season's league
     * - If season is NOT "running": use previous season's league (if available), otherwise fallback to current season
     */
    private void updateRankingsTable() {
        // Clear existing rows
        rankingsTable.clearTable();

        // The table is cleared before any check, so every early return below leaves the rankings
        // empty.
        TeamSeason currentSeason = MessageReceiver.getInstance().getCurrentSeason();
        TeamSeason seasonToDisplay = null;
        if (currentSeason == null) {
            SchnopsnLog.e("Rankings: ERROR - No current season available at all!");
            return;
        }

        // Check season status
        String seasonStatus = currentSeason.getStatus() != null ? currentSeason.getStatus().toLowerCase() : "";
        SchnopsnLog.i("Rankings: Current season status = '" + seasonStatus + "', ID = " + currentSeason.getId());

        if (seasonStatus.equals("running")) {
            // Season is running - use current season
            seasonToDisplay = currentSeason;
            SchnopsnLog.i("Rankings: Using current RUNNING season (ID: " + currentSeason.getId() + ")");
        } else {
            // Season is NOT running - try to use previous season

            // Get previous season ID from current season
            Long prevSeasonId = currentSeason.getPrevSeason();
            SchnopsnLog.i("Rankings: Current season NOT running, prevSeasonId = " + prevSeasonId);

            if (prevSeasonId != null && prevSeasonId > 0) {
                // Try to get previous season from cache
                TeamSeason prevSeason = MessageReceiver.getInstance().getSeasonById(prevSeasonId);

                // Any cached previous season is used here, even one without leagues or a league
                // for the user.
                if (prevSeason != null) {
                    // Previous season is in cache - use it
                    seasonToDisplay = prevSeason;
                    SchnopsnLog.i("Rankings: Using previous season from cache (ID: " + prevSeasonId + ")");
                } else {
                    // Previous season not in cache - use current season as fallback
                    seasonToDisplay = currentSeason;
                    SchnopsnLog.i("Rankings: Previous season not in cache, using current season data anyway");
                }
            } else {
                // No previous season ID available - use current season as fallback
                seasonToDisplay = currentSeason;
                SchnopsnLog.i("Rankings: No previous season ID, using current season");
            }
        }

        if (seasonToDisplay == null) {
            SchnopsnLog.e("Rankings: ERROR - seasonToDisplay is null after logic!");
            return;
        }

        // Track which season we're displaying for team clicks
        displayedSeasonId = seasonToDisplay.getId();

        // Get standings from the appropriate season's league
        JSONArray standings = null;
        TeamLeague leagueToUse = null;

        // The user's own league wins; without one, the first league in the season's list is shown.
        // displayedSeasonId is already set at this point, so team clicks open the season being
        // shown even before the standings arrive.
        if (seasonToDisplay.getMyLeague() != null) {
            // User has a team - use their league
            leagueToUse = seasonToDisplay.getMyLeague();
            SchnopsnLog.i("Rankings: User has team, using myLeague (ID: " + leagueToUse.getId() + ", Level: " + leagueToUse.getLevel() + ", TournamentID: " + leagueToUse.getTournamentID() + ")");
        } else {
            // User has no team - use first league from season
            SchnopsnLog.i("Rankings: myLeague is null, checking leagues list...");
            if (seasonToDisplay.getLeagues() != null) {
                SchnopsnLog.i("Rankings: Leagues list size = " + seasonToDisplay.getLeagues().size());
                if (seasonToDisplay.getLeagues().size() > 0) {
                    leagueToUse = seasonToDisplay.getLeagues().get(0);
                    SchnopsnLog.i("Rankings: Using first league (ID: " + leagueToUse.getId() + ", Level: " + leagueToUse.getLevel() + ", TournamentID: " + leagueToUse.getTournamentID() + ")");
                } else {
                    SchnopsnLog.e("Rankings: ERROR - Leagues list is EMPTY!");
                }
            } else {
                SchnopsnLog.e("Rankings: ERROR - Leagues list is NULL!");
            }
        }

        if (leagueToUse != null) {
            // Get standings from FluidDataManager asynchronously
            SchnopsnLog.i("Rankings: Fetching standings for TournamentID=" + leagueToUse.getTournamentID() + ", LeagueID=" + leagueToUse.getId());
            final TeamSeason fSeason = seasonToDisplay;
            final TeamLeague fLeague = leagueToUse;
            // Columns, heading and rows are only added inside this callback. If the standings are
            // null or empty, the table stays cleared but the season label is still updated.
            FluidDataManager.getInstance().getLeagueRankingAsync(leagueToUse.getTournamentID(), leagueToUse.getId(), new FluidDataManager.LeagueRankingCallback() {
                @Override
                public void onResult(JSONArray standings) {
                    if (standings == null) {
                        SchnopsnLog.e("Rankings: ERROR - FluidDataManager returned NULL standings!");
                    } else {
                        SchnopsnLog.i("Rankings: FluidDataManager returned " + standings.length() + " teams");
                    }

                    // Update season info label (always runs, even if standings is null)
                    String displaySeasonStatus = fSeason.getStatus() != null ? fSeason.getStatus().toLowerCase() : "";
                    updateSeasonInfoLabel(fLeague, fSeason, displaySeasonStatus);

                    if (standings != null && standings.length() > 0) {
                        // Cleared again here: a second refresh started before this one returned
                        // would otherwise add its columns and rows a second time.
                        rankingsTable.clearTable();
                        // Add columns to table
                        rankingsTable.addColumn("#", "rank", 0.12f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
                        rankingsTable.addColumn(TranslationManager.translate("txtTeam"), "team", 0.42f);
                        rankingsTable.addColumn(TranslationManager.translate("txtPoints"), "points", 0.20f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
                        rankingsTable.addColumn(TranslationManager.translate("playWinRatio"), "ratio", 0.26f).setTextSize(Globals.F_SMALL);
                        rankingsTable.addHeading();

                        // Add rows from standings data
                        for (int i = 0; i < standings.length(); i++) {
                            JSONObject standing = standings.getJSONObject(i);
                            addRankingsRow(standing);
                        }

                        // Render table
                        rankingsTable.renderRows();
                        SchnopsnLog.i("Rankings: Table successfully updated with " + standings.length() + " teams");
                    } else {
                        SchnopsnLog.e("Rankings: FAILED to get standings data!");
                        SchnopsnLog.e("  - season: " + (fSeason != null ? fSeason.getId() : "null"));
                        SchnopsnLog.e("  - league: " + (fLeague != null ? fLeague.getId() : "null"));
                    }
                }
            });
        } else {
            SchnopsnLog.e("Rankings: ERROR - leagueToUse is NULL, cannot fetch standings!");
        }
    }

    /**
     * Add a row to the rankings table from JSONObject
     */
    private void addRankingsRow(JSONObject standing) {
        // Rank may arrive as a decimal string and is truncated, so "3.0" shows as 3. A missing
        // rank shows as 0, and a non-numeric rank makes parseDouble throw NumberFormatException.
        double rankd = 0;
        if (standing.has("rank")) {
            rankd = Double.parseDouble(standing.optString("rank"));
        }
        long rank = (long) rankd;
        long teamID = standing.optLong("teamID", 0);
        long points = standing.optLong("score", 0);
        long bummerlsPlayed = standing.optLong("bummerlsplayed", 0);
        long bummerlsWon = standing.optLong("bummerlswon", 0);

        // Get team from MessageReceiver cache
        Team team = MessageReceiver.getInstance().getTeams().get(teamID);

        // Create table row
        SchnopsnTableRow row = new SchnopsnTableRow();
        row.addString("rank", String.valueOf(rank));
        row.addTeam("team", team);

        // Configure team column format (image at 45)
        SchnopsnTableRowFormat teamFormat = new SchnopsnTableRowFormat();
        teamFormat.withCustomTeamLayout(Globals.F_MEDIUM, 0.52f, 0.05f, 0.37f, 45);
        row.addFormat("team", teamFormat);

        row.addString("points", String.valueOf(points));
        row.addString("ratio", SchnopsnUtils.ratioString(bummerlsPlayed, bummerlsWon));

        // Set ratio column to smaller font
        row.addFormat("ratio", new SchnopsnTableRowFormat(1, Globals.F_SMALL));

        // Add row to table
        rankingsTable.addRow(row);
    }

    /**
     * Update season info label with league information
     * @param league The league to display info from
     * @param season The season object
     * @param seasonStatus The season status ("running" or other)
     */
    private void updateSeasonInfoLabel(TeamLeague league, TeamSeason season, String seasonStatus) {
        if (seasonInfoTable == null || seasonInfoLeftLabel == null || seasonInfoRightLabel == null) {
            return;
        }

        // Nothing to display without league and season
        if (league == null || season == null) {
            return;
        }

        // The league name is the translated word plus the numeric level, so level 2 reads as that
        // word followed by " 2".
        long leagueLevel = league.getLevel();
        String leagueName = TranslationManager.translate("txtLeague") + " " + leagueLevel;

        String leftText = ""; // League info (left)
        String rightText = ""; // Status info (right)

        // Only the status of the season whose data is displayed counts,
        // not the actual current season status
        if (seasonStatus != null && seasonStatus.equals("running")) {
            // Displaying RUNNING season data: "Liga X - Aktuelle Saison" + "Endet in X TAG X STD X MIN"
            leftText = leagueName + " - " + TranslationManager.translate("txtCurrentSeason");

            // Calculate time remaining
            long endTime = season.getLeagueEnd().getTime();
            long currentTime = System.currentTimeMillis();
            long timeRemainingMs = endTime - currentTime;

            // Once the end time has passed, the right label is set to an empty string even though
            // the season still reports running.
            if (timeRemainingMs > 0) {
                // Whole days, then the remaining hours and minutes. For example, 90,061,000 ms is
                // 1 day (86,400,000), 1 hour (3,600,000) and 1 minute (60,000); the leftover
                // second is dropped.
                long days = timeRemainingMs / (24 * 60 * 60 * 1000);
                long hours = (timeRemainingMs / (60 * 60 * 1000)) % 24;
                long minutes = (timeRemainingMs / (60 * 1000)) % 60;
                rightText = TranslationManager.translate("txtFinishesIn") + " " + days + " " +
                           TranslationManager.translate("txtDays") + " " +
                           hours + " " + TranslationManager.translate("txtHours") + " " +
                           minutes + " " + TranslationManager.translate("txtMinutes");
            }
        } else {
            // Displaying ENDED season data: "Liga X - Letzte Saison" + finish date
            leftText = leagueName + " - " + TranslationManager.translate("txtLastSeason");

            // Ended seasons show a fixed day.month.year date instead of a countdown.
            String datetimeFormat = "dd.MM.yyyy";
            String finishDate = SchnopsnUtils.convertDateToFormat(season.getLeagueEnd(), datetimeFormat);
            rightText = TranslationManager.translate("txtFinishedAt") + " " + finishDate;
        }

        seasonInfoLeftLabel.setText(leftText);
        seasonInfoRightLabel.setText(rightText);
    }

    private void updateTeamView() {
        // Determine if user has an active team
        boolean hasTeam = false;
        // hasTeam needs both the isMember flag and a myStatus of 0, 1 or 2. A user marked as a
        // member only through the members-list fallback in gotTeam still gets the default view.
        if (currentTeam != null && isMember && (currentTeam.getMyStatus() == 1 || currentTeam.getMyStatus() == 0 || currentTeam.getMyStatus() == 2)) {
            hasTeam = true;
            SchnopsnLog.i("User has active team membership - showing team info");
        } else if (currentTeam != null) {
            SchnopsnLog.i("User has currentTeam but not active member (isMember: " + isMember + ", status: " + currentTeam.getMyStatus() + ") - showing default view");
        }

        // Calculate layout parameters
        float leftColumnWidth = getWidth() * 0.36f;
        float leftColumnX = 0;

        if (hasTeam) {
            // Hide elements
            teamDescriptionLabel.setVisible(false);

            lookingCheck.setVisible(false);

            createLabel.setVisible(false);
            createButton.setVisible(false);
            applyLabel.setVisible(false);
            applyButton.setVisible(false);
            // Called after the join button is hidden, which clears the badge.
            updateInvitesBadge();

            // Show team info group
            teamInfoGroup.setVisible(true);

            // Update team image
            teamPicture.update(currentTeam);

            // Update team name and adjust font size based on length
            String teamName = currentTeam.getTeamName();
            // Font scale shrinks with name length: up to 14 characters 0.58, 15 to 18 characters
            // 0.53, and over 18 characters 0.48.
            if (teamName.length() > 18) {
                teamNameLabel.fontScaleWithRatio(0.48f);
            } else if (teamName.length() > 14) {
                teamNameLabel.fontScaleWithRatio(0.53f);
            } else {
                teamNameLabel.fontScaleWithRatio(0.58f);
            }
            teamNameLabel.setText(teamName);

            // Update team position/points/stats from the running season, or the previous one if not running
            TeamSeason currentSeason = MessageReceiver.getInstance().getCurrentSeason();
            TeamSeason seasonToDisplay = null;

            if (currentSeason != null) {
                String seasonStatus = currentSeason.getStatus() != null ? currentSeason.getStatus().toLowerCase() : "";

                if (seasonStatus.equals("running")) {
                    // Current season is running - use it
                    seasonToDisplay = currentSeason;
                    SchnopsnLog.i("Displaying stats from current running season (ID: " + currentSeason.getId() + ")");
                } else {
                    // Current season not running - try to get previous season
                    Long prevSeasonId = currentSeason.getPrevSeason();
                    if (prevSeasonId != null && prevSeasonId > 0) {
                        TeamSeason prevSeason = MessageReceiver.getInstance().getSeasonById(prevSeasonId);
                        // Unlike the rankings table, the team stats only take the previous season
                        // when it has the user's league. Otherwise they fall back to the current
                        // season.
                        if (prevSeason != null && prevSeason.getMyLeague() != null) {
                            seasonToDisplay = prevSeason;
                            SchnopsnLog.i("Current season not running, displaying stats from previous season (ID: " + prevSeasonId + ")");
                        } else {
                            // Previous season not in cache - use current season anyway
                            seasonToDisplay = currentSeason;
                            SchnopsnLog.i("Current season not running, previous season not in cache, using current season data");
                        }
                    } else {
                        // No previous season ID - use current season anyway
                        seasonToDisplay = currentSeason;
                        SchnopsnLog.i("Current season not running and no previous season ID available");
                    }
                }
            }

            // Get team position from standings
            if (seasonToDisplay != null && seasonToDisplay.getMyLeague() != null) {
                // The standings arrive asynchronously. The callback reads currentTeam when the
                // result comes in, not when the request was made.
                FluidDataManager.getInstance().getLeagueRankingAsync(
                    seasonToDisplay.getMyLeague().getTournamentID(),
                    seasonToDisplay.getMyLeague().getId(),
                    new FluidDataManager.LeagueRankingCallback() {
                    @Override
                    public void onResult(JSONArray standings) {
                        // Find team's position using shared utility method
                        JSONObject myData = SeasonWidget.findStanding(standings, currentTeam.getId());

                        // When the team is not in the standings, or no standings came back, all
                        // three values show "-".
                        if (myData != null) {
                            // Team found in standings
                            double rankd = 0;
                            if (myData.has("rank")) {
                                rankd = Double.parseDouble(myData.optString("rank"));
                            }
                            long position = (long) rankd;

                            // Update position
                            teamPositionLabel.setText(TranslationManager.translate("txtRank") + ":");
                            teamPositionValue.setText(String.valueOf(position));

                            // Points (from JSONObject, not from Team)
                            long points = myData.optLong("score", 0);
                            teamPointsLabel.setText(TranslationManager.translate("txtPoints") + ":");
                            teamPointsValue.setText(String.valueOf(points));

                            // Statistics (from JSONObject standings)
                            long bummerlsPlayed = myData.optLong("bummerlsplayed", 0);
                            long bummerlsWon = myData.optLong("bummerlswon", 0);
                            teamStatsLabel.setText(TranslationManager.translate("playWinRatio") + ":");
                            teamStatsValue.setText(SchnopsnUtils.ratioString(bummerlsPlayed, bummerlsWon));
                        } else {
                            // Team not found in standings - show placeholders
                            teamPositionLabel.setText(TranslationManager.translate("txtRank") + ":");
                            teamPositionValue.setText("-");

                            teamPointsLabel.setText(TranslationManager.translate("txtPoints") + ":");
                            teamPointsValue.setText("-");

                            teamStatsLabel.setText(TranslationManager.translate("playWinRatio") + ":");
                            teamStatsValue.setText("-");
                        }
                    }
                });
            } else {
                // No league info available
                teamPositionLabel.setText(TranslationManager.translate("txtRank") + ":");
                teamPositionValue.setText("-");

                teamPointsLabel.setText(TranslationManager.translate("txtPoints") + ":");
                teamPointsValue.setText("-");

                teamStatsLabel.setText(TranslationManager.translate("playWinRatio") + ":");
                teamStatsValue.setText("-");
            }

            // Position elements WITHOUT Table, directly below team title
            float bgPadding = 20f;
            float titleToContentGap = 5f; // Very reduced when team exists (bg almost touching title)
            float teamSectionX = leftColumnX + leftColumnWidth / 2;
            float teamPictureHeight = teamPicture.getHeight();
            float textWidth = leftColumnWidth * 0.88f;
            float teamSectionBgWidth = textWidth + bgPadding;
            float teamSectionBgHeight = teamPictureHeight + bgPadding * 2;

            // Update background size
            teamSectionBg.setSize(teamSectionBgWidth, teamSectionBgHeight);

            // Position background first - with gap below title
            float titleHeight = teamTitleLabel.getHeight();
            float titleTopY = teamTitleLabel.getY();
            // The background's top is placed titleToContentGap below the title label's bottom
            // edge.
            float bgTopY = titleTopY - titleHeight - titleToContentGap; // Move down with gap
            teamSectionBg.setPosition(teamSectionX, bgTopY, Align.top);

            // Calculate background position (for inner padding)
            float bgLeftEdge = teamSectionX - teamSectionBgWidth / 2;
            float bgRightEdge = teamSectionX + teamSectionBgWidth / 2;
            float bgCenterY = bgTopY - teamSectionBgHeight / 2;
            float teamInfoStartY = bgTopY - bgPadding; // Keep padding at top

            // Position team picture with padding from background edges
            float elementSpacing = 24f; // Padding from bg edges
            float teamPictureX = bgLeftEdge + elementSpacing;
            teamPicture.setPosition(teamPictureX, teamInfoStartY, Align.topLeft);

            // Position team name next to picture
            float teamNameX = teamPictureX + teamPicture.getWidth() + elementSpacing;
            // Centred vertically on the picture, whose top sits bgPadding below the background's
            // top.
            float teamNameY = teamInfoStartY - teamPicture.getHeight() / 2; // Vertically centered with picture
            teamNameLabel.setPosition(teamNameX, teamNameY, Align.left);

            // Position arrow button at right edge with padding
            float arrowButtonX = bgRightEdge - elementSpacing;
            // Right-aligned bgPadding inside the background and centred on its height.
            teamArrowButton.setPosition(arrowButtonX, bgCenterY, Align.right);

            // Position team info labels at left padding, with more spacing between rows
            float bgBottomY = bgTopY - teamSectionBgHeight;
            float statsSpacing = 48f;
            float statsToBackgroundGap = 40f; // Gap between bottom of background and first element
            float statsY = bgBottomY - statsToBackgroundGap; // Start below background with gap
            float statsX = bgLeftEdge + 50; // Padding from left edge
            float labelValueGap = 10f; // Gap after label colon

            // Position and update labels with placeholder text, then layout to get width, then position values
            teamPositionLabel.setText(TranslationManager.translate("txtRank") + ":");
            teamPointsLabel.setText(TranslationManager.translate("txtPoints") + ":");
            teamStatsLabel.setText(TranslationManager.translate("playWinRatio") + ":");

            teamPositionLabel.setPosition(statsX, statsY, Align.topLeft);
            teamPositionLabel.layout(); // Update layout to get actual width
            // Each value starts 10 after the measured end of its label's text, not after the
            // label's full width.
            float positionValueX = statsX + teamPositionLabel.getGlyphLayout().width + labelValueGap;
            teamPositionValue.setPosition(positionValueX, statsY, Align.topLeft);

            statsY -= statsSpacing;
            teamPointsLabel.setPosition(statsX, statsY, Align.topLeft);
            teamPointsLabel.layout(); // Update layout to get actual width
            float pointsValueX = statsX + teamPointsLabel.getGlyphLayout().width + labelValueGap;
            teamPointsValue.setPosition(pointsValueX, statsY, Align.topLeft);

            statsY -= statsSpacing;
            teamStatsLabel.setPosition(statsX, statsY, Align.topLeft);
            teamStatsLabel.layout(); // Update layout to get actual width
            float statsValueX = statsX + teamStatsLabel.getGlyphLayout().width + labelValueGap;
            teamStatsValue.setPosition(statsValueX, statsY, Align.topLeft);

        } else {
            // Show team description
            teamDescriptionLabel.setVisible(true);

            // An open application only counts when a team object is present.
            boolean openApplication = currentTeam != null && alreadyApplied;

            // Set text based on application status
            if (openApplication && currentTeam != null) {
                teamDescriptionLabel.setText(TranslationManager.translate("teamApplicationOpen", currentTeam.getTeamName()));
            } else {
                teamDescriptionLabel.setText(TranslationManager.translate("lookingForTeamTitle"));
            }

            // The looking-for-team checkbox is offered only when no application is open.
            lookingCheck.setVisible(!openApplication);

            // Show buttons
            createLabel.setVisible(true);
            createButton.setVisible(true);
            applyLabel.setVisible(true);
            applyButton.setVisible(true);
            // Called after the join button is shown again, which restores the count.
            updateInvitesBadge();

            // Hide team info group
            teamInfoGroup.setVisible(false);

            float bgPadding = 20f;
            // The negative gap pulls the background up over the title's bottom edge by 15.
            float titleToContentGap = -15f; // Overlap: Move bg closer to title
            float teamSectionX = leftColumnX + leftColumnWidth / 2;

            float textWidth = leftColumnWidth * 0.9f;
            float descriptionHeight = teamDescriptionLabel.getHeight();

            // Update background size
            float teamSectionBgWidth = textWidth + bgPadding;
            float teamSectionBgHeight = descriptionHeight + bgPadding * 2;
            teamSectionBg.setSize(teamSectionBgWidth, teamSectionBgHeight);

            // Position background FIRST - with gap below title
            float titleHeight = teamTitleLabel.getHeight();
            float titleTopY = teamTitleLabel.getY();
            float bgTopY = titleTopY - titleHeight - titleToContentGap; // Move down with gap
            teamSectionBg.setPosition(teamSectionX, bgTopY, Align.top);

            // NOW position content on TOP of background with padding
            float descriptionTopY = bgTopY - bgPadding; // Inside background with padding
            teamDescriptionLabel.setPosition(teamSectionX, descriptionTopY, Align.top);

            // === "Looking for team" check box, vertically centered in the background ===
            // Keep the checkbox square.
            float checkSize = Math.min(lookingCheck.getHeight(), teamSectionBgHeight - 10f);
            // Kept square and at most 10 smaller than the background's height, so it always fits
            // inside the box.
            lookingCheck.setSize(checkSize, checkSize);
            float boxRight = teamSectionX + teamSectionBgWidth / 2;
            // The y value is the checkbox's bottom edge, chosen so that its centre sits at the
            // background's vertical centre. With a 100-high background and a 40 box, the bottom is
            // 70 below the background's top and the centre is 50 below it.
            lookingCheck.setPosition(boxRight - checkSize - 14f, bgTopY - (teamSectionBgHeight + checkSize) / 2);

            // Shift the text left to make room for the checkbox
            if (lookingCheck.isVisible()) {
                // Moves the text left by half the checkbox width so it does not run under the box.
                teamDescriptionLabel.setX(teamDescriptionLabel.getX() - checkSize / 2);
            }
            // Shows the server flag each time the default view is rebuilt.
            updateLookingCheck();
        }
    }

    /** Number of pending team invites from the invites cache, 0 while unknown. */
    private int pendingInvites() {
        MessageReceiver r = MessageReceiver.getInstance();
        // Returns 0 until the invites list is known, so the badge and the open-invites request
        // stay off until then.
        return r.isMyTeamInvitesKnown() ? r.getMyTeamInvites().size() : 0;
    }

    /** Join button badge: pending invite count while the join button is visible, cleared otherwise. */
    private void updateInvitesBadge() {
        if (applyBadge == null) return;
        // The badge is cleared whenever the join button is hidden. Callers must therefore change
        // the button's visibility before calling this.
        applyBadge.setText(applyButton.isVisible() ? String.valueOf(pendingInvites()) : "");
    }

    /** Sync the "looking for team" checkbox from the server flag. */
    private void updateLookingCheck() {
        lookingCheck.setChecked(MessageReceiver.getInstance().isLookingForTeam());
    }

    /** Toggle "looking for team": on -> LookingForTeamBox, off -> instant turn-off. */
    private void toggleLooking() {
        boolean looking = MessageReceiver.getInstance().isLookingForTeam();
        // The checkbox is set immediately. Action 930 later resyncs it from the server through
        // updateLookingCheck.
        lookingCheck.setChecked(!looking); // optimistic, verified via MY_LOOKING_FOR_TEAM 930
        // Turning off is sent at once with the existing text. Turning on first opens the box so
        // the user can enter a message.
        if (looking) {
            MessageManager.getInstance().sendLookingForTeam(false,
                    MessageReceiver.getInstance().getLookingForTeamText(), "home");
        } else {
            lookingForTeamBox.fadeInFor("home");
        }
    }

    @Override
    public void fadeIn() {
        // Every actor visible on the menu screen is hidden and stored as one entry on a last-in,
        // first-out queue. Nothing is pushed when the list is null or empty.
        List<Actor> previousActor = menuScreenDelegate.getAllVisibleActors();
        if (previousActor != null && previousActor.size() > 0) {
            previousActorQueue.add(previousActor);
            SchnopsnLog.v("Settings " + previousActor.size() + " Actors to invisible");
            for (Actor a: previousActor) {
                a.setVisible(false);
            }
            SchnopsnLog.v("previous Actor Queue size on fadein is " + previousActorQueue.size());
        }
        super.fadeIn();
        // Keeps the box above the actors it just hid and above anything added later to the same
        // parent.
        toFront();
    }

    @Override
    public void fadeOut() {
        // Restores the most recently stored set of actors and removes it from the queue. With an
        // empty queue no visibility changes.
        super.fadeOut();
        SchnopsnLog.v("previous Actor Queue size on fadeout is " + previousActorQueue.size());
        if (previousActorQueue.size() > 0) {
            List<Actor> previousActors = previousActorQueue.get(previousActorQueue.size()-1);
            if (previousActors != null) {
                SchnopsnLog.v("Settings " + previousActors.size() + " Actors to visible");
                for (Actor a: previousActors) {
                    a.setVisible(true);
                }
            }
            previousActorQueue.remove(previousActorQueue.size()-1);
        }
    }

    /**
     * Opens the box and fills it. If the season and its leagues are cached, the view is built at
     * once. Otherwise loading is shown, and the TEAM_STATUS and SEASON_INFO actions complete the
     * view.
     */
    public void show() {
        SchnopsnLog.i("LIGA BOX SHOW");
        fadeIn();
        setView(VIEW_INITIAL);

        // Get current team
        currentTeam = MessageReceiver.getInstance().getCurrentTeam();

        // Fetch team invites for the invite badge
        MessageManager.getInstance().sendMyTeamInvites();

        // Analytics: team state when the teams home opens
        Team ct = MessageReceiver.getInstance().getCurrentTeam();
        // An analytics state of "none" means no team, myStatus 4 is reported as "applied", and
        // every other status as "member".
        MessageManager.logTeamEvent("TEAM_HOME_OPEN",
                "state", ct == null ? "none" : (ct.getMyStatus() == 4 ? "applied" : "member"),
                "looking", MessageReceiver.getInstance().isLookingForTeam());

        // The rankings need the leagues list, so a season without leagues is treated the same as
        // no season.
        TeamSeason currentSeason = MessageReceiver.getInstance().getCurrentSeason();

        // For rankings, we MUST have the leagues list, so check that first
        if (currentSeason != null && currentSeason.getLeagues() != null && currentSeason.getLeagues().size() != 0) {
            SchnopsnLog.i("LIGA BOX: Season data already available with " + currentSeason.getLeagues().size() + " leagues");

            // Check if we need to load previous season data for left container
            String seasonStatus = currentSeason.getStatus() != null ? currentSeason.getStatus().toLowerCase() : "";
            Long prevSeasonId = currentSeason.getPrevSeason();

            if (!seasonStatus.equals("running") && prevSeasonId != null && prevSeasonId > 0) {
                TeamSeason cachedPrev = MessageReceiver.getInstance().getSeasonById(prevSeasonId);
                if (cachedPrev == null || cachedPrev.getLeagues() == null || cachedPrev.getLeagues().isEmpty()) {
                    // Previous season is NOT in cache - need to load it!
                    SchnopsnLog.i("LIGA BOX: Current season not running, fetching previous season data (ID: " + prevSeasonId + ")");
                    showLoading(true);

                    // wait for previous season
                    MessageManager.getInstance().sendSeasonInfo(prevSeasonId);

                    // While the previous season loads, the season widget and the left column are
                    // still built from the cached data. Only the rankings wait for the SEASON_INFO
                    // action.
                    setupGUI();
                    if (currentTeam != null) {
                        gotTeam();
                    } else {
                        updateTeamView();
                    }
                    return;
                }
            }

            // We have season data with leagues list - can show rankings immediately
            showLoading(false);
            if (MessageReceiver.getInstance().getCurrentSeason() != null) {
                setupGUI();
                updateRankingsTable();
            }

            // Handle team view
            if (currentTeam != null) {
                gotTeam();
            } else {
                updateTeamView();
            }
        } else {
            // No season data OR missing leagues list - request FULL season data
            SchnopsnLog.i("LIGA BOX: Requesting FULL season data (leagues list needed for rankings)");

            // The view is completed by the TEAM_STATUS and SEASON_INFO actions these two requests
            // trigger.
            showLoading(true);

            MessageManager.getInstance().sendTeamStatus();
            MessageManager.getInstance().sendSeasonInfo(false); // false = request FULL data
        }
    }

    /**
     * All three content tables are hidden first, and changeContent then shows the chosen one.
     * VIEW_INITIAL also rebuilds the team section.
     */
    public void setView(int type) {
        buttonTable.setVisible(false);
        joinTable.setVisible(false);
        denyTable.setVisible(false);
        if (type == VIEW_INITIAL) {
            changeContent(null, buttonTable);
            title.setText(TranslationManager.translate("ligaModalHeading"));
            title.setVisible(false);
            updateTeamView();
        }
        if (type == VIEW_APPLY) {
            changeContent(null, joinTable);
            title.setText(TranslationManager.translate("btnJoinTeam"));
            title.setVisible(true);
        }

        if (type == VIEW_APPLIED) {
            changeContent(null, denyTable);
            // Requires a non-null currentTeam, because its name is placed into the text.
            denyLabel.setText(TranslationManager.translate("teamDenyText", currentTeam.getTeamName()));
            title.setText(TranslationManager.translate("titleAppliedTeam"));
            title.setVisible(true);
        }
    }

    /**
     * Season widget in the left column: a marker with a RUN/PRE label and the season name, plus
     * the season's start date, end date and phase label on the right.
     */
    static class SeasonElement extends SchnopsnActor {

        Image bg;
        Image marker;

        private final Table infoTable;
        SchnopsnLabel rankingPhase;
        SchnopsnLabel pre;
        SchnopsnLabel preNumber;
        SchnopsnLabel seasonFromDate;
        SchnopsnLabel seasonToDate;

        /**
         * Refills the labels from the current season; does nothing when there is none. A running
         * status shows RUN and the league phase, and any other status shows PRE and the ranking
         * phase.
         */
        public void setupSeason() {
            String datetimeFormat = "dd.MM.yy";
            TeamSeason season = MessageReceiver.getInstance().getCurrentSeason();
            if (season != null) {
                String seasonStatus = season.getStatus().toLowerCase();
                if (seasonStatus.equals("running")) {
                    pre.setText("RUN");
                    rankingPhase.setText(TranslationManager.translate("teamLeaguePhase"));
                } else {
                    pre.setText("PRE");
                    rankingPhase.setText(TranslationManager.translate("teamRankingPhase"));
                }

                // A null or empty season name shows "N/A".
                if (season.getSeasonName() != null && !season.getSeasonName().equals("")) {
                    preNumber.setText(season.getSeasonName());
                } else {
                    preNumber.setText("N/A");
                }

                try {
                    seasonFromDate.setText(SchnopsnUtils.convertDateToFormat(season.getLeagueStart(), datetimeFormat));
                } catch (Exception ex) {
                    SchnopsnLog.v("Error extracting Season From date " + SchnopsnUtils.stackTraceToString(ex));
                }
                seasonToDate.setText(SchnopsnUtils.convertDateToFormat(season.getLeagueEnd(), datetimeFormat));
            }
        }

        public SeasonElement(GameDelegate gameDelegate) {
            super(gameDelegate);
            SchnopsnLog.v("SeasonElement created");
            bg = new Image(gameDelegate.getAssetManager().getDrawable("png/ui/teams_transp_bg"));
            // 28% of the world width and 5.2/5 of the bottom bar height; the widget takes its own
            // size from this background.
            bg.setSize(Globals.WORLD_WIDTH * 28f / 100f, Globals.BOTTOM_BAR_HEIGHT * 5.2f / 5f);
            // init background
            setSize(bg.getWidth(), bg.getHeight());
            // SEASON Marker
            marker = new Image(gameDelegate.getAssetManager().getDrawable("png/ui/SeasonMarker"));
            marker.setSize(marker.getWidth() *0.773f, marker.getHeight() *0.773f);
            float markerXOffset = getWidth()*0.12f;
            // The marker, the RUN/PRE label and the season name share the same centre x, 12% into
            // the widget.
            marker.setPosition(markerXOffset, getHeightH(), Align.center);

            // Ranking Phase Label
            rankingPhase = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
            rankingPhase.fontScaleWithRatio(0.52f);

            // PRE/RUN Label
            pre = gameDelegate.getAssetManager().getBigLabelWhite();
            pre.fontScaleWithRatio(0.74f);
            // The RUN/PRE label sits 24 above the vertical centre and the season name 34 below it.
            pre.setPosition(markerXOffset, getHeightH()+24, Align.center);
            rankingPhase.setWrap(false);

            // Season number label
            preNumber = gameDelegate.getAssetManager().getBigLabelWhite();
            preNumber.fontScaleWithRatio(0.74f);
            preNumber.setPosition(markerXOffset, getHeightH()-34, Align.center);

            // INFO TABLE
            infoTable = new Table();
            infoTable.setSize(getWidth()*4f/5f, getHeight());

            // Calculate marker dimensions and position info table immediately after marker
            float markerScaledWidth = marker.getWidth() * 0.5f; // Account for scaling
            infoTable.setPosition(markerXOffset + markerScaledWidth/2f + 50, infoTable.getY());

            SchnopsnLabel seasonFrom = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
            seasonFrom.fontScaleWithRatio(0.52f);
            seasonFrom.setText(TranslationManager.translate("lblSeasonFrom"));
            seasonFrom.setWrap(false);

            seasonFromDate = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
            seasonFromDate.fontScaleWithRatio(0.52f);

            Table fromTable = new Table();
            fromTable.add(seasonFrom).pad(0, 0, 0, 10);
            fromTable.add(seasonFromDate);

            SchnopsnLabel seasonTo = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
            seasonTo.fontScaleWithRatio(0.52f);
            seasonTo.setText(TranslationManager.translate("lblSeasonTo"));
            seasonTo.setWrap(false);


            seasonToDate = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
            seasonToDate.fontScaleWithRatio(0.52f);

            Table toTable = new Table();
            toTable.add(seasonTo).pad(0, 0, 0, 10);
            toTable.add(seasonToDate);

            infoTable.add(fromTable).align(Align.right).pad(0,0,0,60);
            // Negative top padding pulls the date and phase rows closer together.
            infoTable.row().padRight(60).padTop(-5);
            infoTable.add(toTable).align(Align.right).padRight(60);
            infoTable.row().padTop(-5);
            infoTable.add(rankingPhase).align(Align.right).padRight(60); // Add ranking phase to right-align within
            addActor(infoTable);
            addActor(bg);
            addActor(marker);
            addActor(pre);
            addActor(preNumber);
        }
    }
}

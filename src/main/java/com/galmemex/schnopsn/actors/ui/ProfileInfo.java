/*
 * Builds and drives the profile panel for any player, the local user included: a header with
 * picture, Elo, fairness, age, badges, team and action buttons, and a tab bar whose tabs swap one
 * of several tables into the inherited scroll pane. fadeIn resets the per-profile state, fills the
 * header from the passed XMPPUser and requests fresh user details. A message receiver registered
 * in the constructor then waits for complete details (and, on the own profile, the credit history)
 * before setUpTable fills every tab from the MessageReceiver user cache. A timer retries the
 * request once and later unfreezes the panel, a follow-up request loads the game list with a
 * growing limit, and visited profiles form a back stack that fadeOut clears.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowFormat;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowSorter;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableTapListener;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.XMPPCreditHistoryEntry;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPTournamentUserRank;
import com.galmemex.schnopsn.communication.data.XMPPTournamentUserStats;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.communication.data.XMPPUserDetails;
import com.galmemex.schnopsn.communication.data.XMPPUserRating;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.SettingsScreen;
import com.galmemex.schnopsn.screens.TeamScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.ProfileImageCache;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Fields fall into two groups: actors built once in the constructor and reused for every profile,
 * and per-profile state that fadeIn resets. loadUser is the profile being filled, queueUser the
 * one last opened, and the isLoaded and isSetup flags decide when the receiver runs its setup
 * step.
 */
public class ProfileInfo extends Info  {
    private final Rating rating;
    private final ProfileImage profileImage;
    private final SchnopsnLabel elo;
    private final SchnopsnLabel fairness;
    private final Badge os;
    private final Award worldRank;
    private final Badge status;
    private final SchnopsnLabel statusLabel;
    private final Button ratingButton, statButton, meStatButton, historyButton, tournamentButton, teamButton, ignore, unignore, website, friend, unfriend, mail, report, back;
    private final Button teamInviteButton;
    private final com.galmemex.schnopsn.actors.ui.TeamInviteBox teamInviteBox;
    /**
     * The user last passed to setUpButtons; the team invite dialog and its result message read the
     * id and name from it.
     */
    private XMPPUser shownUser;
    /**
     * Set when the invite dialog opens and cleared by setUpButtons or the first invite reply, so
     * replies 932 and 934 raise a message only for an invite started from this panel.
     */
    private boolean teamInvitePending;
    private final CreditButton creditButton;
    private final InfoTable infoTable;
    private final SchnopsnTable statsTable;
    /**
     * Maximum number of finished bummerls asked for when the game list loads. fadeIn resets it to
     * 50 unless navigating back, and each press of More adds 100, giving 50, 150, 250 and so on.
     */
    private int bummerlLimit = 50;
    /**
     * Marks that the limit-0 details request sent by fadeIn is still open, so the receiver may
     * follow it with a request that carries bummerlLimit.
     */
    private boolean awaitingLazyGames = false;
    /**
     * Marks that a follow-up request with bummerlLimit is open and that its reply should redraw
     * the games list.
     */
    private boolean gamesRefreshPending = false;
    /**
     * Retry and give-up timer for the details request; userDetailsTimeoutTick counts how often it
     * has run.
     */
    private com.badlogic.gdx.utils.Timer.Task userDetailsTimeoutTask;
    private int userDetailsTimeoutTick = 0;
    /**
     * Delay before the first run and again between runs, so the retry happens at 9 s and the
     * give-up at 18 s.
     */
    private static final float USERDETAILS_TIMEOUT_SECONDS = 9f;
    private final Table ratingTable;
    private final SchnopsnTable meStatsTable;
    private final Table meStatsWrapperTable;
    private final SchnopsnTable historyTable;
    private final Table tournamentTable;
    private final SchnopsnTable teamTable;
    private final Table extendedStatsTable;
    private com.badlogic.gdx.scenes.scene2d.ui.Button extendedStatsButton;
    /**
     * Set locally when the own user starts a calculation, so the tab shows the calculating text
     * before the server reports it; fadeIn clears it.
     */
    private boolean extendedStatsCalculating = false;
    /**
     * Played bummerls needed before extended statistics can be calculated; below this the tab
     * shows a progress text instead.
     */
    private static final int EXTENDED_STATS_MIN_BUMMERLS = 1000;
    /**
     * myRatingElement is the own rating row, built once and added again to ratingTable on each
     * setup; meStatBalance is the summary block of the versus-me tab, whose value labels are
     * updated in place.
     */
    private final SchnopsnActor myRatingElement, meStatBalance;
    private final Badge gender, flag, regionBadge;
    /**
     * X of the OS badge when no region badge is shown; updateBasicInfo moves the badge right of a
     * visible region badge and back to this value otherwise.
     */
    private float osXWithoutRegion;
    private final SchnopsnLabel age;
    /**
     * Back stack of previously shown profiles: fadeIn pushes the prior queueUser on forward
     * navigation, the back button pops the last one, and fadeOut empties it.
     */
    private final LinkedList<XMPPUser> lastUsers;
    private final ReportPlayerBox reportPlayer;
    private final ProfileImageChooserBox profileImageChooserBox;
    private final ProfileImageCropBox profileImageCropBox;
    private final YesNoBox deleteImageBox;
    private final YesBox yesBox;
    private final AchievementSet achievementSet;
    private final Button settingsButton;
    CreditLabel creditLabel;

    /**
     * queueUser is the profile last opened and the one the own rating row rates; loadUser is the
     * profile whose details are being filled, and the receiver replaces it with the cached entry
     * from userdat.
     */
    private XMPPUser queueUser = null;
    private XMPPUser loadUser = null;
    /**
     * Time in ms when fadeIn started; setUpTable logs the opening duration once and then resets
     * this to 0.
     */
    private long profileOpenStart = 0;

    /**
     * Date and time labels of the own rating row, assigned when getRatingElement builds that row;
     * setUpTable writes the stored rating's date and time into them.
     */
    private SchnopsnLabel myRatingTime;

    private SchnopsnLabel myRatingDate;
    /**
     * userRating and userTextRating belong to the own rating row and exist only once the
     * constructor has built myRatingElement; fadeIn and setUpTable use them directly.
     */
    private Rating userRating;
    private SchnopsnTextfield userTextRating;
    /**
     * isLoadedInfo means details with registration and last logon dates arrived; isLoadedHistory
     * means the credit history arrived (action 250); isSetup means the receiver has run
     * setUpTable; isMe means the profile is the local user's.
     */
    private boolean isLoadedInfo, isLoadedHistory, isSetup, isMe;
    /**
     * Set through setBummerl. While true the credit button stays hidden, and friend actions choose
     * different requests when the back stack is empty.
     */
    private boolean isBummerl = false;
    /**
     * Last saved comment of the own rating; it is put back into the text field when editing ends
     * without Enter.
     */
    private String myDefaultRating = "";
    /**
     * Copied from fadeIn. When true the picture can't be edited, no replay buttons are made and
     * closing shows no idle ad.
     */
    private boolean bOnline;
    private TeamImage teamImage;
    private SchnopsnLabel lookingForTeamLabel;
    private TeamImageListener teamImageListener;

    /**
     * Builds every actor once, wires the listeners and registers two message receivers; nothing
     * here depends on a particular profile, which fadeIn supplies later.
     */
    public ProfileInfo(final GameDelegate gameDelegate, final ProfileImageListener profileImageListener, final CreditButtonListener creditButtonListener, final MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        final float pad = Globals.EXIT_PAD_X;
        final float padButton = Globals.EXIT_PAD_X * 3f / 10f;

        // Delete Image
        deleteImageBox = new YesNoBox(gameDelegate);
        deleteImageBox.setPosition(getWidthH(), getHeightH(), Align.center);

        // Yes Box
        yesBox = new YesBox(gameDelegate);
        alignToCenter(yesBox);

        // Final handler for a new or removed own profile picture. It runs through postRunnable
        // because it changes scene actors, which belong to the render thread.
        final PhotoListener photoListener = new PhotoListener() {
            @Override
            public void receivedPng(final byte[] data) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Non-null data is saved, the cached copy for the own profile URL is
                        // evicted so the old picture doesn't shadow the new one, and the image is
                        // rebuilt. Null deletes the stored picture and falls back to the gender
                        // default picture.
                        if (data != null) {
                            SchnopsnSettingsData.saveImage(data, true);

                            XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
                            if(myUser != null && myUser.getProfile_url() != null){
                                ProfileImageCache.remove(myUser.getProfile_url());
                            }

                            profileImage.setupImage(data);
                        } else {
                            SchnopsnSettingsData.deleteImage();
                            String gender = SchnopsnSettingsData.getInstance().getGender();
                            profileImage.updateGenderDefault(gender);
                        }
                        // Both branches end with an upload check, so a saved or deleted picture
                        // reaches the server.
                        MessageManager.getInstance().uploadNewImageIfNeeded();
                        updateBottomElement();
                    }
                });
            }
        };

        // Handler for the chooser: a non-empty picture opens the crop box, whose result then
        // reaches photoListener. Null or an empty array is handed straight to photoListener.
        final PhotoListener cropPhotoListener = new PhotoListener() {
            @Override
            public void receivedPng(final byte[] data) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if(data != null && data.length > 0){
                            profileImageChooserBox.fadeOut();
                            profileImageCropBox.setImage(data);
                            profileImageCropBox.fadeIn();
                        } else {
                            photoListener.receivedPng(data);
                        }
                    }
                });
            }
        };

        // Crop Box
        profileImageCropBox = new ProfileImageCropBox(gameDelegate, photoListener);
        alignToCenter(profileImageCropBox);
        profileImageCropBox.fadeOut();

        // Choose Image
        profileImageChooserBox = new ProfileImageChooserBox(gameDelegate, cropPhotoListener) {
            @Override
            public void onDelete() {
                deleteImageBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtWannaDeleteProfilePictureTitle"), TranslationManager.translate("txtWannaDeleteProfilePictureText"),
                        new InfoBoxListener() {
                            @Override
                            public void yes() {
                                profileImageChooserBox.deleteImage(photoListener);
                                profileImageChooserBox.fadeOut();

                                MessageManager.getInstance().sendDeleteProfilePicture();
                            }
                        }, "ProfileInfo.deleteImage");
            }
        };
        alignToCenter(profileImageChooserBox);
        profileImageChooserBox.fadeOut();

        // Profile Image
        profileImage = new ProfileImage(gameDelegate, new ProfileImageListener() {
            @Override
            public void clicked(XMPPUser xmppUser, int where) {
                // The chooser opens only for the own profile, on non-desktop platforms and outside
                // online mode.
                if (isMe && Gdx.app.getType() != Application.ApplicationType.Desktop && !bOnline) {
                    // show ChooseObjectBox
                    profileImageChooserBox.fadeIn();
                }
            }
        }, 300, "ProfileInfo");
        profileImage.setEditEnabled(true);
        profileImage.addNameLabel(Align.top, pad, Globals.F_BIG, Globals.C_VERY_DARK);
        initMiddleHeaderActor(profileImage);

        // Titles
        final SchnopsnLabel eloTitle = getLabel(TranslationManager.translate("txtElo"), Align.left);
        final SchnopsnLabel fairnessTitle = getLabel(TranslationManager.translate("txtFairness"), Align.left);
        final SchnopsnLabel ageTitle = getLabel(TranslationManager.translate("txtAge"), Align.left);

        // Positioning
        eloTitle.setPosition(profileImage.getX() + 300 + pad, profileImage.getY() + profileImage.getHeight() - 115, Align.topLeft);
        alignToTop(eloTitle, fairnessTitle, -5);
        alignToTop(fairnessTitle, ageTitle, -5);

        // Elo
        elo = getLabel("", Align.right);

        // Fairness
        fairness = getLabel("", Align.right);

        // Age
        age = getLabel("", Align.right);

        alignToLeft(eloTitle, elo, 0);
        alignToLeft(fairnessTitle, fairness, 0);
        alignToLeft(ageTitle, age, 0);

        // The inherited exit listener is replaced by one that calls this class's fadeOut, which
        // also clears the back stack, and that requests an idle ad only outside online mode.
        exit.removeListener(defaultListener);
        exit.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                SchnopsnLog.v("Exit of Profile Info");
                fadeOut();
                if (!bOnline) {
                    InterstitialManager.getInstance().showIdleAd("CLOSE_PROFILEINFO");
                }
            }
        });

        // Settings Button
        settingsButton = getAssetManager().getButton("png/ui/button_home_settings_up", "png/ui/button_home_settings_down");
        settingsButton.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                // Opens the settings screen with its online tab already selected.
                SettingsScreen settingsScreen = new SettingsScreen(gameDelegate);
                settingsScreen.getSettingsScreenActor().clickOnlineTab();
                gameDelegate.setScreen(settingsScreen);
            }
        });

        // Tabs
        tabBar.addButton("png/ui/tab_profile_info_up", "png/ui/tab_profile_info_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(infoTable.getTable());
            }
        });
        ratingButton = tabBar.addButton("png/ui/tab_profile_rating_up", "png/ui/tab_profile_rating_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(ratingTable);
            }
        });
        statButton = tabBar.addButton("png/ui/tab_profile_stats_up", "png/ui/tab_profile_stats_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(statsTable);
            }
        });
        meStatButton = tabBar.addButton("png/ui/tab_profile_stats_vs_me_up", "png/ui/tab_profile_stats_vs_me_down", new TabBarListener() {
            @Override
            public void onTab() {
                // The versus-me tab shows a wrapper that holds the balance block and the game
                // table, so it needs its own layout pass after being swapped in.
                updateTable(meStatsWrapperTable);
                layoutMeStatsTable();
            }
        });
        historyButton = tabBar.addButton("png/ui/tab_profile_stats_credits_up", "png/ui/tab_profile_stats_credits_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(historyTable);
            }
        });
        tournamentButton = tabBar.addButton("png/ui/tab_profile_tournament_up", "png/ui/tab_profile_tournament_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(tournamentTable);
            }
        });
        teamButton = tabBar.addButton("png/ui/tab_profile_teams_up", "png/ui/tab_profile_teams_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(teamTable);
            }
        });
        extendedStatsButton = tabBar.addButton("png/ui/tab_profile_extstats_up", "png/ui/tab_profile_extstats_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateExtendedStatsTable();
            }
        });

        // Add Report Button
        exit.setX(exit.getX() + Globals.EXIT_PAD_X * 7f / 10f);
        alignToRight(settingsButton, exit, padButton);
        report = getAssetManager().getButton("png/ui/button_report_up", "png/ui/button_report_down");
        alignToRight(report, exit, padButton);
        // Add Website Button
        website = getAssetManager().getButton("png/ui/button_profile_online_up", "png/ui/button_profile_online_down");
        alignToRight(website, report, padButton);
        website.setVisible(false);

        // Ignore
        ignore = getAssetManager().getButton("png/ui/button_ignore_up", "png/ui/button_ignore_down");
        alignToRight(ignore, website, padButton);

        // unignore takes ignore's place and friend takes unfriend's; setUpButtons never shows both
        // buttons of a pair together.
        unignore = getAssetManager().getButton("png/ui/button_undoblock_up", "png/ui/button_undoblock_down");
        unignore.setPosition(ignore.getX(), ignore.getY());

        unfriend = getAssetManager().getButton("png/ui/button_unfriend_up", "png/ui/button_unfriend_down");
        alignToRight(unfriend, ignore, padButton);
        unfriend.setVisible(false);

        friend = getAssetManager().getButton("png/ui/button_friend_up", "png/ui/button_friend_down");
        friend.setPosition(unfriend.getX(), unfriend.getY());

        mail = getAssetManager().getButton("png/ui/mail_up", "png/ui/mail_down");
        mail.setPosition(ignore.getX(), ignore.getY());
        mail.setVisible(false);

        creditButton = new CreditButton(gameDelegate, creditButtonListener);

        // The back stack is created here, before the back button's listener can read it.
        lastUsers = new LinkedList<XMPPUser>();
        back = getAssetManager().getButton("png/ui/button_back_up", "png/ui/button_back_down");
        alignToRight(back, friend, padButton);
        back.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                // Pops the most recent profile and reopens it with isBack true, so the current
                // profile is not pushed again and bummerlLimit is kept.
                fadeIn(lastUsers.pollLast(), true, bOnline);
            }
        });

        teamInviteButton = getAssetManager().getButton("png/ui/button_team_invite_up", "png/ui/button_team_invite_down");
        teamInviteButton.setName("profileTeamInvite");
        alignToRight(teamInviteButton, back, padButton);
        teamInviteButton.setVisible(false);

        teamInviteBox = new com.galmemex.schnopsn.actors.ui.TeamInviteBox(gameDelegate);
        alignToCenter(teamInviteBox);

        // Does nothing until a profile has been shown; otherwise it marks an invite as pending and
        // opens the invite dialog for shownUser.
        teamInviteButton.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                if (shownUser == null) {
                    return;
                }
                SchnopsnLog.logScreen("TEAM_PROFILE_INVITE_OPEN");
                teamInvitePending = true;
                teamInviteBox.fadeInFor(shownUser.getId(), shownUser.getName(), "profile");
            }
        });

        // Receives the outcome of a team invite (actions 932 and 934). Replies are ignored unless
        // an invite from this panel is pending and the panel is visible; the flag is cleared
        // first, so a repeated reply shows only one message.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{
                        932,
                        934
                };
            }

            @Override
            public String getReceiverName() {
                return "ProfileInfo.teamInvite";
            }

            @Override
            public void actionReceived(int action) {
                if (!teamInvitePending || !isVisible()) {
                    return;
                }
                teamInvitePending = false;
                String title = TranslationManager.translate("teamInviteSentTitle");
                String text;
                // 932 shows the sent text with the user's name and hides the invite button. Any
                // other reply looks up an error text keyed by the last team-list error, and a
                // translation starting with ## is replaced by the generic error text.
                if (action == 932) {
                    text = TranslationManager.translate("teamInviteSentText", shownUser != null ? shownUser.getName() : "");
                    teamInviteButton.setVisible(false);
                } else {
                    text = TranslationManager.translate("teamMatchError_" + MessageReceiver.getInstance().getLastTeamListError());
                    if (text.startsWith("##")) {
                        text = TranslationManager.translate("teamMatchError_generic");
                    }
                }
                yesBox.addBoxTextQueueAndFadeIn(title, text, null, "ProfileInfo.teamInvite");
            }
        });

        // Gender
        float pad3 = 200;
        gender = new Badge(gameDelegate, 1);
        gender.scaleSize(0.7f);
        // Flag
        flag = new Badge(gameDelegate, 4);
        flag.scaleSize(0.7f);
        // Region
        regionBadge = new Badge(gameDelegate, 5);
        regionBadge.scaleSize(0.7f);
        // Os
        os = new Badge(gameDelegate, 0);
        os.scaleSize(0.7f);

        // Gender, flag and region badge sit in a row right of the fairness value. The OS badge
        // first takes the region badge's spot, and that x is kept so updateBasicInfo can move the
        // OS badge right of the region badge only when the region badge shows an image.
        alignToLeft(fairness, gender, pad3);
        alignToLeft(gender, flag, 15);
        alignToLeft(flag, regionBadge, 15);
        alignToLeft(flag, os, 15);
        osXWithoutRegion = os.getX();

        // Rating
        rating = new Rating(gameDelegate, 1, 45);
        alignToBottom(rating, flag, 5);

        // Status
        status = new Badge(gameDelegate, 3) {
            @Override
            public void onBadgeUpdate() {
                if (ProfileInfo.this.statusLabel != null) {
                    ProfileInfo.this.statusLabel.setText(ProfileInfo.this.status.getStatusText());
                }
            }
        };
        status.setSize(40, 40);
        alignToLeft(age, status, pad3);

        statusLabel = getLabel("", Align.left);
        alignToLeft(status, statusLabel, 20);

        // Info rows are addressed by index: 0 is an empty title row and 1 to 11 are the rows added
        // below, in the order of their trailing comments. setInfoText, showInfoText and clearTable
        // all rely on this numbering.
        infoTable = new InfoTable(gameDelegate, getWidth());
        infoTable.setTitleLabelStyle(InfoTable.LabelStyle.SMALL_WHITE)
                .setInfoLabelStyle(InfoTable.LabelStyle.SMALL_WHITE)
                .setHeaderLabelStyle(InfoTable.LabelStyle.MEDIUM_WHITE)
                .setTitleAlignment(Align.right)
                .setInfoAlignment(Align.left)
                .setColumnWidthRatios(0.4f, 0.6f)
                .setRowGap(4)
                .setColumnGap(24)
                .setRowHeight(80)
                .setTitleRowHeight(100)
                .setShowSeparationLines(false)
                .setInfoBackground("png/ui/settings_cardBgDisplay_bg", 22, 22, 22, 22)
                .setInfoBackgroundPadding(20);
        infoTable.addEmptyTitleRow();
        infoTable.addRow(TranslationManager.translate("txtRegistered"));//1
        infoTable.addRow(TranslationManager.translate("txtLastOnline"));//2
        infoTable.addRow(TranslationManager.translate("txtPlayedWon"));//3
        infoTable.addRow(TranslationManager.translate("txtCreditsPlayed"));//4
        infoTable.addRow(TranslationManager.translate("txtBestElo"));//5
        infoTable.addRow(TranslationManager.translate("txtBestDailyTournamentPlace"));//6
        infoTable.addRow(TranslationManager.translate("txtBestWeeklyTournamentPlace"));//7
        infoTable.addRow(TranslationManager.translate("txtBestMonthlyTournamentPlace"));//8
        infoTable.addRow(TranslationManager.translate("txtWorldRank"));//9
        infoTable.addRow(TranslationManager.translate("friendCode"));//10
        infoTable.addRow(TranslationManager.translate("txtPremium"));//11
        // The premium row gets a crown icon and stays hidden until setUpTable finds a premium day
        // count for the own profile.
        infoTable.setTitleIcon(11, "png/ui/crown_v2_flat", 48);
        infoTable.showRow(11, false);
        historyTable = new SchnopsnTable(gameDelegate);

        statsTable = new SchnopsnTable(gameDelegate);
        statsTable.setProfileImageListener(profileImageListener);

        // Shared by the header team image and the team table: a tap opens that team's profile.
        teamImageListener = new TeamImageListener() {
            @Override
            public void clicked(Team team, int where) {
                menuScreenDelegate.showTeamProfile(team);
            }
        };

        // Tournament table
        tournamentTable = new Table();

        // Team table
        teamTable = new SchnopsnTable(gameDelegate);
        teamTable.setTeamImageListener(teamImageListener);

        achievementSet = new AchievementSet(Achievement.SMALL, gameDelegate, menuScreenDelegate);
        achievementSet.setAddAll(false);
        achievementSet.setPosition(getWidth() - 40, getHeight() - 228, Align.right);

        worldRank = new Award(gameDelegate);
        worldRank.resize(120, 120);

        alignToRight(worldRank, achievementSet, 60);

        addActor(achievementSet);

        // The team image stays hidden until updateTeam finds the user's team.
        teamImage = new TeamImage(gameDelegate, 105, 105, teamImageListener);
        teamImage.setNameLimit(16);
        teamImage.initNameLabelMedium(Globals.C_VERY_DARK);
        teamImage.hide();

        // myRatingElement must be built here, before any fadeIn, because getRatingElement(true,
        // ...) also creates userRating, userTextRating, myRatingTime and myRatingDate, which
        // fadeIn and setUpTable use directly.
        ratingTable = new Table();
        myRatingElement = getRatingElement(true, null, "", "", 0, "");
        meStatsTable = new SchnopsnTable(gameDelegate);
        meStatsTable.setProfileImageListener(profileImageListener);
        // getMeStatBalance only creates the layout; setupMeStatBalance fills the values on each
        // setup.
        meStatBalance = getMeStatBalance();
        meStatsWrapperTable = new Table();

        extendedStatsTable = new Table();

        final Image black = getAssetManager().getImage("png/ui/white");
        black.setColor(0, 0, 0, 1);
        black.setSize(getWidth(), getHeightH());
        black.setPosition(0, 0, Align.topLeft);

        // Credits
        creditButton.setPosition(getWidth() - pad, statusLabel.getY() + 28, Align.bottomRight);

        reportPlayer = new ReportPlayerBox(gameDelegate, menuScreenDelegate);
        alignToCenter(reportPlayer);
        reportPlayer.fadeOut();

        // Credit Label
        creditLabel = new CreditLabel(gameDelegate, Globals.F_MEDIUM, Globals.C_VERY_DARK);
        creditLabel.initLabel(Integer.MAX_VALUE, -1);
        // add Credits a position of Fairness title
        creditLabel.setPosition(getWidth() - 30, fairnessTitle.getY(), Align.bottomRight);
        creditLabel.setVisible(false);

        // Friend and unfriend confirmations pick their request by context. During a bummerl with
        // an empty back stack they use sendFriendRequest and sendUnfriendRequest; otherwise they
        // use the invitation and remove requests. All four listeners act on loadUser at the moment
        // the user confirms.
        final InfoBoxListener friendListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (isBummerl && lastUsers.isEmpty()) {
                    MessageManager.getInstance().sendFriendRequest(loadUser.getId());
                } else {
                    MessageManager.getInstance().sendFriendInvitationRequest(loadUser.getId(), null);
                }
            }
        };

        final InfoBoxListener unfriendListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (isBummerl && lastUsers.isEmpty()) {
                    MessageManager.getInstance().sendUnfriendRequest(loadUser.getId());
                } else {
                    MessageManager.getInstance().sendFriendRemoveRequest(loadUser.getId());
                }
                // The buttons swap right away, without waiting for a server reply.
                unfriend.setVisible(false);
                friend.setVisible(true);
            }
        };

        final InfoBoxListener ignoreListener = new InfoBoxListener() {
            @Override
            public void yes() {
                MessageManager.getInstance().sendIgnoreRequest(loadUser.getId());
            }
        };

        final InfoBoxListener unignoreListener = new InfoBoxListener() {
            @Override
            public void yes() {
                MessageManager.getInstance().sendRemoveIgnore(loadUser.getId());
            }
        };

        // Centers the team image in the gap between the OS badge's right edge and the credit
        // label, shifted 22 units left; its name label goes 20 units below it.
        alignToLeft(os, teamImage, (creditLabel.getX() - os.getX() - os.getWidth()) / 2 - 22);
        teamImage.getLabel().setPosition(teamImage.getX() + teamImage.getWidth() / 2, teamImage.getY() - 20, Align.center);

        lookingForTeamLabel = getAssetManager().getSmallLabel(Globals.C_VERY_DARK);
        lookingForTeamLabel.setText(TranslationManager.translate("profileLookingForTeam"));
        lookingForTeamLabel.setAlignment(Align.center);
        lookingForTeamLabel.setSize(260, 60);
        lookingForTeamLabel.setPosition(teamImage.getX() + teamImage.getWidth() / 2, teamImage.getY() + teamImage.getHeight() / 2, Align.center);
        lookingForTeamLabel.setVisible(false);
        addActor(lookingForTeamLabel);

        // The team image is nudged up 6 units after the looking-for-team label has been centered
        // on it, so the label keeps the earlier position.
        teamImage.setY(teamImage.getY() + 6);
        // Actors are added in drawing order: header elements first, then most of the dialog boxes,
        // so the dialogs draw over the header and its buttons. The profile image is brought to the
        // front afterwards.
        addActor(bg);
        addActor(colorSpriteHeader);
        addActor(colorSpriteTop);
        addActor(eloTitle);
        addActor(fairnessTitle);
        addActor(ageTitle);
        addActor(elo);
        addActor(fairness);
        addActor(exit);
        addActor(os);
        addActor(status);
        addActor(statusLabel);
        addActor(ignore);
        addActor(unignore);
        addActor(friend);
        addActor(unfriend);
        addActor(mail);
        addActor(report);
        addActor(settingsButton);
        addActor(creditButton);
        addActor(rating);
        addActor(black);
        addActor(gender);
        addActor(flag);
        addActor(regionBadge);
        addActor(worldRank);
        addActor(age);
        addActor(back);
        addActor(teamInviteButton);
        addActor(reportPlayer);
        addActor(creditLabel);
        addActor(profileImageChooserBox);
        addActor(profileImageCropBox);
        addActor(deleteImageBox);
        addActor(yesBox);
        addActor(teamInviteBox);
        addActor(teamImage);
        addActor(website);
        addActor(teamImage.getLabel());

        profileImage.toFront();

        friend.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                // Each confirmation text names loadUser, so these buttons must only become visible
                // after fadeIn has set it.
                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtFriend"),
                        TranslationManager.translate("friendPormt", loadUser.getName()), friendListener, "ProfileInfo.friend");
            }
        });

        ignore.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtIgnore"),
                        TranslationManager.translate("ignoreOpponentText", loadUser.getName()), ignoreListener, "ProfileInfo.ignore");
            }
        });

        unignore.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtUnIgnore"),
                        TranslationManager.translate("unignoreOpponentText", loadUser.getName()), unignoreListener, "ProfileInfo.unignore");
            }
        });

        unfriend.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("ingamemenuViewTextUnfriend"),
                        TranslationManager.translate("unfriendText", loadUser.getName()), unfriendListener, "ProfileInfo.unfriend");
            }
        });

        website.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                // Opens the user's web profile in the browser; ids of 0 or below are skipped.
                if (loadUser != null && loadUser.getId() > 0) {
                    SchnopsnLog.logScreen("WEB_USER_CLICK");
                    Gdx.net.openURI("https://profiles.example/user-info/" + loadUser.getId());
                }
            }
        });

        mail.addListener(new ClickListener() {
        });

        report.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                // The report button hides itself while the report box is open; fadeIn hides it as
                // well, and setUpTable shows it again when the server allows a report.
                reportPlayer.fadeIn();
                report.setVisible(false);
            }
        });

        // Main receiver for the profile's data replies (250, 80, 20, 920, 560). On each action its
        // steps run in a fixed order: record what arrived, finish the setup once enough has
        // arrived, handle the lazy game list, then refresh the status badge and credit button.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "ProfileInfo";
            }

            @Override
            public int[] getReactions() {
                return new int[]{
                        250,
                        80,
                        20,
                        920,
                        560
                };
            }

            @Override
            public void actionReceived(final int action) {
                if (action == 250) {
                    // Marks the credit history as arrived; only the own profile waits for it
                    // before setup.
                    isLoadedHistory = true;
                }

                // A team status reply: if the shown user's team is now cached, the team image is
                // filled with it.
                if (action == 560 && loadUser != null && loadUser.getTeam() != null) {
                    SchnopsnLog.v("Team Status for " + loadUser.getTeam() + " received in Profile Info");
                    final Team t = MessageReceiver.getInstance().getTeams().get(loadUser.getTeam());
                    if (t != null) {
                        updateTeam(loadUser, t);
                    }
                }

                // A details reply counts as complete only when the cached entry for loadUser has
                // both a registration and a last logon date. Buttons are then rebuilt with bShow
                // true, which reveals the friend, ignore, website and credit actions.
                if (action == 80) {
                    SchnopsnLog.v(256, "loadUser null " + (loadUser == null) + " userdat null " + (MessageReceiver.getInstance().getUserdat() == null));
                    if(loadUser != null && MessageReceiver.getInstance().getUserdat() != null) {
                        XMPPUser user = MessageReceiver.getInstance().getUserdat().get(loadUser.getId());
                        SchnopsnLog.v(256, "Load User ID is " +  loadUser.getId() + " Userdat for Load User null " + (user == null));
                        if (user != null) {
                            SchnopsnLog.v(256, "User Details null " + (user.getUserDetails() == null));
                            if (user.getUserDetails() != null) {
                                SchnopsnLog.v(256, "Registered Since Null " + (user.getUserDetails().getDateRegisteredSince() == null) + " Last Logon Time Null " + (user.getUserDetails().getDateLastLogonTime() == null));
                                if (user.getUserDetails().getDateRegisteredSince() != null && user.getUserDetails().getDateLastLogonTime() != null) {
                                    isLoadedInfo = true;
                                    setUpButtons(user, true);
                                }
                            }
                        }
                    }
                }

                // Runs once per opening, when details are complete and, on the own profile, the
                // credit history too. loadUser is swapped for the cached entry, and the tables are
                // cleared before setUpTable refills them, because fadeIn may already have filled
                // them from cached data.
                if (!isSetup && (isLoadedHistory || !isMe) && isLoadedInfo) {
                    isSetup = true;
                    XMPPUser user = MessageReceiver.getInstance().getUserdat().get(loadUser.getId());
                    loadUser = user;
                    achievementSet.update(user);
                    updateTeam(user);
                    clearTable();
                    setUpTable();
                }

                // First reply after setup while the limit-0 request from fadeIn is still marked.
                // If the user has played bummerls but no game history arrived, a loading row is
                // shown and details are requested again with bummerlLimit. Example: 120 played,
                // empty history, limit 50 gives a request for 50 with gamesRefreshPending set.
                if (isSetup && awaitingLazyGames && loadUser != null && MessageReceiver.getInstance().getUserdat() != null) {
                    awaitingLazyGames = false;
                    final XMPPUser u = MessageReceiver.getInstance().getUserdat().get(loadUser.getId());
                    final XMPPUserDetails d = u != null ? u.getUserDetails() : null;
                    final boolean hasGames = d != null && d.getBummerlPlayed() > 0;
                    final boolean gamesNotLoaded = d == null || d.getBummerlHistory() == null || d.getBummerlHistory().isEmpty();
                    if (hasGames && gamesNotLoaded) {
                        gamesRefreshPending = true;
                        showGamesLoading();
                        MessageManager.getInstance().sendUserDetailsRequest(loadUser.getId(), true, bummerlLimit, true);
                    }
                } else if (isSetup && gamesRefreshPending && action == 80 && loadUser != null && MessageReceiver.getInstance().getUserdat() != null) {
                    final XMPPUser u = MessageReceiver.getInstance().getUserdat().get(loadUser.getId());
                    if (u != null && u.getUserDetails() != null && u.getUserDetails().getBummerlHistory() != null && !u.getUserDetails().getBummerlHistory().isEmpty()) {
                        gamesRefreshPending = false;
                        renderGamesList(u);
                    }
                }

                // Actions 20 and 920 refresh the status badge and credit button from the current
                // data.
                if (action == 20 || action == 920) {
                    status.userUpdated();
                    creditButton.userUpdated();
                }
            }
        });
    }

    /**
     * Switches to the stats tab (index 2) or, when vs is true, to the versus-me tab (index 3) and
     * lays it out.
     */
    public void showGameHist(boolean vs) {
        if (vs) {
            tabBar.activateIndex(3);
            updateTable(meStatsWrapperTable);
            layoutMeStatsTable();
        } else {
            tabBar.activateIndex(2);
            updateTable(statsTable);
        }
    }

    /**
     * Activates tab 4, the credit history, which setUpTable fills only for the own profile.
     */
    public void showCreditHistory() {
        tabBar.activateIndex(4);
        updateTable(historyTable);
    }

    /**
     * Rebuilds the stats tab from the user's bummerl history. The columns are reset and one row
     * per finished bummerl is added with source 1. When the list has reached bummerlLimit, a More
     * row is appended that raises the limit by 100 and requests details again; the receiver's
     * gamesRefreshPending branch then draws the reply.
     */
    private void renderGamesList(final XMPPUser user) {
        if (user == null || user.getUserDetails() == null || user.getUserDetails().getBummerlHistory() == null) {
            return;
        }
        setupStatsTableColumns(statsTable);
        for (XMPPFinishedBummerl bummerl : user.getUserDetails().getBummerlHistory()) {
            addStatsElement(statsTable, bummerl.getOpponent(), bummerl.getDate(), bummerl.getTime(),
                    "" + bummerl.getMyPoints() + " : " + bummerl.getOppPoints(), "" + bummerl.getCreditChange(),
                    bummerl.getEloMine() + "(" + Globals.getPlusMinusNum(bummerl.getEloChangeMine()) + ")", bummerl.getGameHist(), bummerl, 1);
        }
        statButton.setVisible(true);
        statsTable.renderRows();
        // A full page means more games may exist. Example: limit 50 with 50 entries shows More; 37
        // entries don't.
        if (user.getUserDetails().getBummerlHistory().size() >= bummerlLimit) {
            //show more button
            final SchnopsnActor moreAct = new SchnopsnActor(gameDelegate);
            final com.badlogic.gdx.scenes.scene2d.ui.Button moreBtn = getAssetManager().getSmallTextButton(TranslationManager.translate("txtMore"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
            moreAct.setSize(getWidth(), 150);
            // The row holds a hidden loading indicator behind the button; a press hides the button
            // and shows the indicator until the list is rebuilt.
            moreAct.addLoading(moreAct.getWidthH(), 150 / 2f, Align.center);
            moreAct.addActor(moreBtn);
            moreAct.fadeOutLoading();
            moreBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    moreBtn.setVisible(false);
                    moreAct.fadeInLoading();
                    bummerlLimit += 100;
                    gamesRefreshPending = true;
                    MessageManager.getInstance().sendUserDetailsRequest(loadUser.getId(), true, bummerlLimit, true);
                }
            });
            statsTable.add(moreAct).row();
            moreBtn.setPosition(moreAct.getWidthH(), moreAct.getHeightH(), Align.center);
        }
        layoutStatsTable();
    }

    /**
     * Sizes the stats table to the scroll pane and lays it out now, revalidating the pane only
     * when this table is on screen. The same pass is repeated on the next frame while the table is
     * still shown, so a pane width that settles after this frame is picked up.
     */
    private void layoutStatsTable() {
        final boolean statsActive = scrollPane.getActor() == statsTable;
        statsTable.setWidth(scrollPane.getWidth());
        statsTable.invalidate();
        statsTable.validate();
        SchnopsnActor.layoutTable(statsTable, false, scrollPane);
        if (statsActive) {
            scrollPane.invalidate();
            scrollPane.validate();
        }
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (scrollPane.getActor() == statsTable) {
                    statsTable.setWidth(scrollPane.getWidth());
                    statsTable.invalidate();
                    statsTable.validate();
                    SchnopsnActor.layoutTable(statsTable, false, scrollPane);
                    scrollPane.invalidate();
                    scrollPane.validate();
                }
            }
        });
    }

    /**
     * Same two-pass layout as layoutStatsTable, applied to the versus-me wrapper table.
     */
    private void layoutMeStatsTable() {
        final boolean meActive = scrollPane.getActor() == meStatsWrapperTable;
        meStatsWrapperTable.setWidth(scrollPane.getWidth());
        meStatsWrapperTable.invalidate();
        meStatsWrapperTable.validate();
        SchnopsnActor.layoutTable(meStatsWrapperTable, false, scrollPane);
        if (meActive) {
            scrollPane.invalidate();
            scrollPane.validate();
        }
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (scrollPane.getActor() == meStatsWrapperTable) {
                    meStatsWrapperTable.setWidth(scrollPane.getWidth());
                    meStatsWrapperTable.invalidate();
                    meStatsWrapperTable.validate();
                    SchnopsnActor.layoutTable(meStatsWrapperTable, false, scrollPane);
                    scrollPane.invalidate();
                    scrollPane.validate();
                }
            }
        });
    }

    /**
     * Replaces the stats content with a single 200-unit-high loading row and keeps the stats tab
     * visible while the games are fetched.
     */
    private void showGamesLoading() {
        statButton.setVisible(true);
        statsTable.clearTable();
        SchnopsnActor loadingAct = new SchnopsnActor(gameDelegate);
        loadingAct.setSize(getWidth(), 200);
        loadingAct.addLoading(loadingAct.getWidthH(), 200 / 2f, Align.center);
        loadingAct.fadeInLoading();
        statsTable.add(loadingAct).row();
        layoutStatsTable();
    }

    /**
     * Decides what the extended statistics tab shows, from the played count and the extendedStats
     * JSON, whose "status" reads 0 when absent. The tab button shows for the own profile or when
     * status is 2, and the tab bar is rearranged only when that visibility changes.
     */
    private void buildExtendedStatsTab(final XMPPUser user) {
        extendedStatsTable.clear();
        final XMPPUserDetails det = user != null ? user.getUserDetails() : null;
        final long played = det != null ? det.getBummerlPlayed() : 0;
        final JSONObject es = det != null ? det.getExtendedStats() : null;
        final int status = es != null ? es.optInt("status", 0) : 0;

        if (extendedStatsButton != null) {
            boolean show = isMe || status == 2;
            if (extendedStatsButton.isVisible() != show) {
                extendedStatsButton.setVisible(show);
                tabBar.arrangeButtons();
            }
        }

        // Branches are tried in order. Status 2 renders the stats even below the minimum. Fewer
        // than 1000 played shows a locked note with progress, for example 350 of 1000. Status 1,
        // or a calculation started here, shows a calculating note. Otherwise the own profile gets
        // a calculate button and others get a note.
        if (status == 2 && es != null) {
            renderExtendedStats(es);
        } else if (played < EXTENDED_STATS_MIN_BUMMERLS) {
            if (isMe) {
            }
            // noch zu wenige Bummerl: Sperre und Fortschritt anzeigen
            addCenteredInfo(TranslationManager.translate("txtExtStatsLockedInfo", EXTENDED_STATS_MIN_BUMMERLS));
            extendedStatsTable.add(getAssetManager().getAlignLabel(
                    TranslationManager.translate("txtExtStatsProgress", played, EXTENDED_STATS_MIN_BUMMERLS),
                    Align.center, Globals.F_MEDIUM)).colspan(2).pad(10).row();
        } else if (status == 1 || (isMe && extendedStatsCalculating)) {
            addCenteredInfo(TranslationManager.translate("txtExtStatsCalculating"));
        } else {
            if (isMe) {
                // Bummerl-Anzahl, Hinweis und Berechnen-Button
                extendedStatsTable.add(getAssetManager().getAlignLabel(
                        TranslationManager.translate("txtExtStatsPlayedCount", played),
                        Align.center, Globals.F_SMALL_SHADOW)).colspan(2).padTop(20).padBottom(2).row();
                final SchnopsnLabel noteLabel = getAssetManager().getAlignLabel(
                        TranslationManager.translate("txtExtStatsEligible"),
                        Align.center, Globals.F_SMALL_SHADOW);
                noteLabel.setWrap(true);
                extendedStatsTable.add(noteLabel).width(getWidth() * 0.8f).colspan(2).padTop(2).padBottom(12).row();
                extendedStatsTable.add(buildCalcButton()).colspan(2).padBottom(20).row();
            } else {
                addCenteredInfo(TranslationManager.translate("txtExtStatsNoneOther"));
            }
        }
        layoutExtendedStats();
    }

    /**
     * Adds a wrapped, centered note at 80% of the panel width, spanning two columns.
     */
    private void addCenteredInfo(String text) {
        final SchnopsnLabel l = getAssetManager().getAlignLabel(text, Align.center, Globals.F_SMALL_SHADOW);
        l.setWrap(true);
        extendedStatsTable.add(l).width(getWidth() * 0.8f).colspan(2).pad(20).row();
    }

    /**
     * Fills the tab from the stats JSON: a heading with the bummerl count and time window, paired
     * rows, a single row, own-versus-opponent rows under their header, the hand distribution and
     * the opponent table. Missing keys read as 0.
     */
    private void renderExtendedStats(final JSONObject es) {
        final long n = es.optLong("bummerls", 0);
        // Zeitfenster der Auswertung als Kopfzeile (DD.MM.YYYY)
        final long wsMs = es.optLong("windowStart", 0);
        final long weMs = es.optLong("windowEnd", 0);
        // Epoch millis above 0 are formatted on the device; otherwise the server's preformatted
        // string is used, or an empty string when it is absent.
        final String ws = wsMs > 0 ? new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(wsMs)) : es.optString("windowStartStr", "");
        final String weTime = weMs > 0 ? new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(new java.util.Date(weMs)) : es.optString("windowEndStrTime", "");
        if (n > 0) {
            String cap;
            // The heading picks the richest text the data allows: start and end, start only, or
            // the count alone. It is skipped when the count is 0.
            if (ws != null && !ws.isEmpty() && weTime != null && !weTime.isEmpty()) {
                cap = TranslationManager.translate("txtExtStatsContextRange", n, ws, weTime);
            } else if (ws != null && !ws.isEmpty()) {
                cap = TranslationManager.translate("txtExtStatsContext", n, ws);
            } else {
                cap = TranslationManager.translate("txtExtStatsContextNoDate", n);
            }
            headingRow(cap);
        }
        statRow2("txtExtStatWinRate", pctStr(es, "winRate"), "txtExtStatDealsPerBummerl", numStr(es, "avgDealsPerBummerl"));
        statRow2("txtExtStatWinStreak", "" + es.optLong("longestWinStreak", 0), "txtExtStatLossStreak", "" + es.optLong("longestLossStreak", 0));
        statRow2("txtExtStatWinToZero", pctStr(es, "winToZeroRate"), "txtExtStatLoseToZero", pctStr(es, "loseToZeroRate"));
        // einzelnes Paar, rechte Hälfte bleibt leer
        statRow1("txtExtStatFirstHandWin", pctStr(es, "firstHandWinRate"));
        // Spalten-Header "Du" / "Gegner" für die folgenden Zeilen
        duGegnerHeader();
        statRow3("txtExtStatPointsPerHand", numStr(es, "avgPointsPerHand"), numStr(es, "avgPointsPerHandOpp"));
        statRow3("txtExtStatZudrehRate", pctStr(es, "zudrehRate"), pctStr(es, "zudrehRateOpp"));
        statRow3("txtExtStatZudrehSuccess", pctStr(es, "zudrehSuccessRate"), pctStr(es, "zudrehSuccessRateOpp"));
        statRow3("txtExtStatZudrehRound", numStr(es, "avgZudrehRound"), numStr(es, "avgZudrehRoundOpp"));
        statRow3("txtExtStatTrumpSwapRate", pctStr(es, "trumpSwapRate"), pctStr(es, "trumpSwapRateOpp"));
        statRow3("txtExtStatMarriageRate", pctStr(es, "marriageRate"), pctStr(es, "marriageRateOpp"));
        statRow3("txtExtStatTrumpMarriageShare", pctStr(es, "trumpMarriageShare"), pctStr(es, "trumpMarriageShareOpp"));
        renderHandDistribution(es);
        renderOpponents(es);
    }

    // Gegner-Tabelle: Gegnertyp | Avatar + Name | Spiele | Siege | Siegquote | Elo
    private void renderOpponents(final JSONObject es) {
        final JSONObject fav = es.optJSONObject("favOpp");
        final JSONObject fear = es.optJSONObject("fearOpp");
        final JSONObject freq = es.optJSONObject("freqOpp");
        if (fav == null && fear == null && freq == null) return;

        final Table t = new Table();
        // Column widths are fractions of the panel width that sum to 0.84. The header's first cell
        // spans the type, avatar and name widths, so the number headings line up over their
        // columns.
        final float wType = getWidth() * 0.22f;
        final float wAv = getWidth() * 0.05f;
        final float wName = getWidth() * 0.17f;
        final float wNum = getWidth() * 0.09f;
        final float wQuote = getWidth() * 0.12f;
        final float wElo = getWidth() * 0.10f;
        final float hh = getWidth() * 0.05f;
        final float tableW = wType + wAv + wName + wNum + wNum + wQuote + wElo;

        // gemeinsamer Header
        final com.badlogic.gdx.scenes.scene2d.ui.Stack hd = new com.badlogic.gdx.scenes.scene2d.ui.Stack();
        hd.add(getAssetManager().getBoxRect(tableW, hh, Globals.C_TRANSPARENT_MEDIUM));
        final Table hin = new Table();
        hin.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtExtStatsOpponentsHeading"), Align.center, Globals.F_SMALL_SHADOW)).center().width(wType + wAv + wName);
        hin.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtExtStatsColGames"), Align.center, Globals.F_SMALL_SHADOW)).width(wNum);
        hin.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtExtStatsColWins"), Align.center, Globals.F_SMALL_SHADOW)).width(wNum);
        hin.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtExtStatsColQuote"), Align.center, Globals.F_SMALL_SHADOW)).width(wQuote);
        hin.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtExtStatsColElo"), Align.center, Globals.F_SMALL_SHADOW)).width(wElo);
        hd.add(hin);
        t.add(hd).colspan(7).width(tableW).height(hh).fillX();
        t.row();

        oppRow(t, fav, "txtExtStatsFavOpp", wType, wAv, wName, wNum, wQuote, wElo);
        oppRow(t, fear, "txtExtStatsFearOpp", wType, wAv, wName, wNum, wQuote, wElo);
        oppRow(t, freq, "txtExtStatsFreqOpp", wType, wAv, wName, wNum, wQuote, wElo);

        extendedStatsTable.add(t).colspan(4).padTop(getWidth() * 0.035f).padBottom(8).row();
    }

    /**
     * Adds one opponent row of exactly seven cells to match the header's colspan; a missing object
     * adds nothing. The JSON object becomes an XMPPUser so the avatar can show the picture and
     * open that profile when tapped.
     */
    private void oppRow(final Table t, final JSONObject o, final String typeKey, final float wType, final float wAv, final float wName, final float wNum, final float wQuote, final float wElo) {
        if (o == null) return;
        final XMPPUser opp = new XMPPUser(o);
        t.add(statLabel(typeKey, Align.left, Globals.F_SMALL_SHADOW)).left().width(wType);
        // kleiner Avatar, Klick öffnet das Profil
        final ProfileImage avatar = new ProfileImage(gameDelegate, profileImageListener, (int) (getWidth() * 0.038f), "extOpp_" + typeKey);
        avatar.initNameLabelVerySmall();
        avatar.update(opp);
        avatar.getLabel().setText(opp.getName());
        avatar.cutLongLabel();
        t.add(avatar).left().width(wAv);
        t.add(avatar.getLabel()).left().width(wName).fillX();
        final int games = o.optInt("games", 0);
        final int wins = o.optInt("wins", 0);
        final int eloD = o.optInt("eloDelta", 0);
        // Win percentage gets two decimals with a dot; the Elo delta gets an explicit sign, so 0
        // shows +0 and -12 shows -12.
        final String quote = String.format(java.util.Locale.US, "%.2f", o.optDouble("winPct", 0.0)) + "%";
        final String elo = (eloD >= 0 ? "+" : "") + eloD;
        t.add(getAssetManager().getAlignLabel("" + games, Align.center, Globals.F_SMALL_SHADOW)).width(wNum);
        t.add(getAssetManager().getAlignLabel("" + wins, Align.center, Globals.F_SMALL_SHADOW)).width(wNum);
        t.add(getAssetManager().getAlignLabel(quote, Align.center, Globals.F_SMALL_SHADOW)).width(wQuote);
        t.add(getAssetManager().getAlignLabel(elo, Align.center, Globals.F_SMALL_SHADOW)).width(wElo);
        t.row();
    }

    // 4 Spalten: Label | Wert | Label | Wert
    private void statRow2(final String key1, final String v1, final String key2, final String v2) {
        final float lw = getWidth() * 0.27f;
        final float vw = getWidth() * 0.17f;
        final float vh = getWidth() * 0.042f;
        final Table row = new Table();
        row.add(statLabel(key1, Align.left, Globals.F_SMALL_SHADOW)).left().width(lw).padLeft(getWidth() * 0.03f);
        row.add(valueCell(v1)).width(vw).height(vh);
        row.add(statLabel(key2, Align.left, Globals.F_SMALL_SHADOW)).left().width(lw).padLeft(getWidth() * 0.05f);
        row.add(valueCell(v2)).width(vw).height(vh).padRight(getWidth() * 0.03f);
        extendedStatsTable.add(row).colspan(4).padTop(2).padBottom(2).row();
    }

    // Wert mittig in einem Rahmen
    private com.badlogic.gdx.scenes.scene2d.ui.Stack valueCell(final String text) {
        final com.badlogic.gdx.scenes.scene2d.ui.Stack st = new com.badlogic.gdx.scenes.scene2d.ui.Stack();
        st.add(getAssetManager().getNinePatchImage("png/ui/settings_cardBgDisplay_bg", 10, 10, 22, 22, 22, 22));
        final Table inner = new Table();
        inner.add(getAssetManager().getAlignLabel(text, Align.center, Globals.F_SMALL_SHADOW)).expand().center();
        st.add(inner);
        return st;
    }

    // Überschrift über die volle Breite, im gleichen Rahmen wie die Werte
    private void headingRow(final String text) {
        final float w = getWidth();
        final float h = getWidth() * 0.05f;
        final com.badlogic.gdx.scenes.scene2d.ui.Stack st = new com.badlogic.gdx.scenes.scene2d.ui.Stack();
        st.add(getAssetManager().getNinePatchImage("png/ui/settings_cardBgDisplay_bg", 10, 10, 22, 22, 22, 22));
        final Table inner = new Table();
        inner.add(getAssetManager().getAlignLabel(text, Align.center, Globals.F_SMALL_SHADOW)).expand().center();
        st.add(inner);
        extendedStatsTable.add(st).colspan(4).width(w).height(h).padTop(2).padBottom(6).row();
    }

    // Label links, Wert in normaler Spaltenbreite, rechte Hälfte leer
    private void statRow1(final String key, final String val) {
        final float lw = getWidth() * 0.27f;
        final float vw = getWidth() * 0.17f;
        final float vh = getWidth() * 0.042f;
        final Table row = new Table();
        row.add(statLabel(key, Align.left, Globals.F_SMALL_SHADOW)).left().width(lw).padLeft(getWidth() * 0.03f);
        row.add(valueCell(val)).width(vw).height(vh);
        // leere rechte Hälfte mit gleichen Breiten wie in statRow2
        row.add().width(lw).padLeft(getWidth() * 0.05f);
        row.add().width(vw).padRight(getWidth() * 0.03f);
        extendedStatsTable.add(row).colspan(4).padTop(2).padBottom(2).row();
    }

    // Label | eigener Wert | Wert des Gegners
    private void statRow3(final String key, final String myVal, final String oppVal) {
        final float vw = getWidth() * 0.18f;
        final float vh = getWidth() * 0.042f;
        final Table row = new Table();
        row.add(statLabel(key, Align.left, Globals.F_SMALL_SHADOW)).left().expandX().padLeft(getWidth() * 0.03f);
        row.add(valueCell(myVal)).width(vw).height(vh);
        row.add(valueCell(oppVal)).width(vw).height(vh).padLeft(getWidth() * 0.015f).padRight(getWidth() * 0.03f);
        extendedStatsTable.add(row).colspan(4).fillX().padTop(2).padBottom(2).row();
    }

    /**
     * An empty expanding first cell, then the two column titles at the same widths and paddings as
     * statRow3's value cells.
     */
    private void duGegnerHeader() {
        final float vw = getWidth() * 0.18f;
        final Table row = new Table();
        row.add().expandX().padLeft(getWidth() * 0.03f);
        row.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtExtStatsColDu"), Align.center, Globals.F_SMALL_SHADOW)).width(vw);
        row.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtExtStatsColGegner"), Align.center, Globals.F_SMALL_SHADOW)).width(vw).padLeft(getWidth() * 0.015f).padRight(getWidth() * 0.03f);
        extendedStatsTable.add(row).colspan(4).fillX().padTop(10).padBottom(0).row();
    }

    /**
     * Translates the key and makes the label tappable; a tap shows an explanation looked up under
     * the same key plus "Info".
     */
    private SchnopsnLabel statLabel(final String key, final int align, final String cl) {
        final String title = TranslationManager.translate(key);
        final SchnopsnLabel l = getAssetManager().getAlignLabel(title, align, cl);
        l.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                super.clicked(event, x, y);
                showStatInfo(title, key + "Info");
            }
        });
        return l;
    }

    // Erklärung zu einem Statistikwert in der YesBox
    private void showStatInfo(final String title, final String infoKey) {
        yesBox.setInfoBoxListener(new InfoBoxListener() {
        });
        yesBox.setBoxText(title, TranslationManager.translate(infoKey));
        yesBox.fadeIn();
    }

    // Verteilung der Hände nach +3/+2/+1/-1/-2/-3 Punkten
    private void renderHandDistribution(final JSONObject es) {
        extendedStatsTable.add(statLabel("txtExtStatHandDistribution", Align.center, Globals.F_MEDIUM)).colspan(4).padTop(getWidth() * 0.035f).padBottom(2).row();

        final String[] cats = {"+3", "+2", "+1", "-1", "-2", "-3"};
        final String[] keys = {"handsPlus3", "handsPlus2", "handsPlus1", "handsMinus1", "handsMinus2", "handsMinus3"};
        final long[] vals = new long[6];
        long total = 0;
        for (int i = 0; i < 6; i++) {
            vals[i] = es.optLong(keys[i], 0);
            total += vals[i];
        }
        final Table dt = new Table();
        final float cw = getWidth() * 0.14f;
        final float ch = getWidth() * 0.042f;
        for (String c : cats) {
            dt.add(getCell(c, cw, ch, true)).padBottom(2);
        }
        dt.row();
        for (int i = 0; i < 6; i++) {
            dt.add(getCell("" + vals[i], cw, ch, false));
        }
        dt.row();
        for (int i = 0; i < 6; i++) {
            final double pct = total > 0 ? (vals[i] * 100.0 / total) : 0.0;
            dt.add(getAssetManager().getAlignLabel(String.format(java.util.Locale.US, "%.2f", pct) + "%", Align.center, Globals.F_SMALL_SHADOW)).width(cw).padTop(2).padBottom(2);
        }
        extendedStatsTable.add(dt).colspan(4).padBottom(8).row();
    }

    /**
     * Two decimals and a percent sign; Locale.US keeps the decimal dot whatever the device locale.
     */
    private String pctStr(final JSONObject es, final String key) {
        return String.format(java.util.Locale.US, "%.2f", es.optDouble(key, 0.0)) + "%";
    }

    private String numStr(final JSONObject es, final String key) {
        return statNum(es.optDouble(key, 0.0));
    }

    // ganze Zahlen ohne ".0" anzeigen
    private String statNum(final double d) {
        return d == Math.floor(d) ? "" + (long) d : String.valueOf(d);
    }

    // Berechnen-Button mit Taschenrechner-Symbol links und Text daneben
    private com.badlogic.gdx.scenes.scene2d.ui.Button buildCalcButton() {
        final com.badlogic.gdx.scenes.scene2d.ui.Button btn = getAssetManager().getButton("png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        final float bw = btn.getPrefWidth();
        final float bh = btn.getPrefHeight();
        btn.setSize(bw, bh);
        final com.badlogic.gdx.scenes.scene2d.ui.Image icon = getAssetManager().getImage("png/ui/icon_calc");
        final float ih = bh * 0.46f;
        final float iw = icon.getHeight() > 0 ? ih * icon.getWidth() / icon.getHeight() : ih * 0.73f;
        icon.setSize(iw, ih);
        icon.setPosition(bw * 0.04f, bh * 0.5f, Align.left);
        btn.addActor(icon);
        final SchnopsnLabel label = getAssetManager().getAlignLabel(TranslationManager.translate("txtExtStatsCalcButtonShort"), Align.center, Globals.F_SMALL_BUTTON);
        label.setWrap(false);
        // zu langen Text proportional verkleinern, damit er in den Button passt
        label.pack();
        // A label wider than 80% of the button is scaled down to fit; for example, a 300-wide
        // button gives a target of 240, so a 320-wide label is scaled by 0.75.
        final float targetW = bw * 0.80f;
        if (label.getWidth() > targetW && label.getWidth() > 0) {
            final float s = targetW / label.getWidth();
            label.setFontScale(label.getFontScaleX() * s, label.getFontScaleY() * s);
            label.pack();
        }
        label.setPosition(bw * 0.58f, bh * 0.52f, Align.center);
        btn.addActor(label);
        btn.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                super.clicked(event, x, y);
                startExtendedStatsCalculation();
            }
        });
        return btn;
    }

    /**
     * The flag is set before the rebuild so the tab lands in the calculating branch right away.
     * The request is sent, the tab is redrawn and shown, and a notice says the calculation has
     * started.
     */
    private void startExtendedStatsCalculation() {
        extendedStatsCalculating = true;
        SchnopsnLog.logScreen("EXTSTATS_CALCULATE");
        MessageManager.getInstance().sendCalculateExtendedStatsRequest();
        buildExtendedStatsTab(loadUser);
        updateExtendedStatsTable();
        yesBox.setInfoBoxListener(new InfoBoxListener() {
        });
        yesBox.setBoxText(TranslationManager.translate("txtExtStatsStartedTitle"), TranslationManager.translate("txtExtStatsStartedBody"));
        yesBox.fadeIn();
    }

    // zeigt die erweiterte Statistik als eigenen Profil-Tab
    public void showExtendedStats() {
        tabBar.activateIndex(7);
        updateExtendedStatsTable();
        // im nächsten Frame erneut layouten
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                updateExtendedStatsTable();
            }
        });
    }

    /**
     * Puts the extended stats table into the scroll pane directly rather than through updateTable,
     * lays it out and scrolls to the top.
     */
    private void updateExtendedStatsTable() {
        scrollPane.setWidget(extendedStatsTable);
        layoutExtendedStats();
        scrollPane.setScrollY(0);
    }

    /**
     * Unlike the other layout helpers, this always revalidates the pane and passes true to
     * layoutTable.
     */
    private void layoutExtendedStats() {
        extendedStatsTable.setWidth(scrollPane.getWidth());
        extendedStatsTable.invalidate();
        extendedStatsTable.validate();
        SchnopsnActor.layoutTable(extendedStatsTable, true, scrollPane);
        scrollPane.invalidate();
        scrollPane.validate();
    }

    private String tournamentTypeLabel(final String token) {
        if (token == null || token.length() == 0) {
            return "";
        }
        String key;
        if ("DAY".equals(token)) {
            key = "txtTournamentTypeDay";
        } else if ("WEEK".equals(token)) {
            key = "txtTournamentTypeWeek";
        } else if ("MONTH".equals(token)) {
            key = "txtTournamentTypeMonth";
        } else if ("TEAM".equals(token)) {
            key = "txtTournamentTypeTeam";
        } else if ("FRIENDLY".equals(token)) {
            key = "txtFriendlyGameTitle";
        } else if ("SERVERAI".equals(token)) {
            return "Server AI";
        } else {
            key = "btTextTournament";
        }
        final String s = TranslationManager.translate(key);
        return s != null ? s : "";
    }

    // Icon je nach Spielart; null bei leerem Label oder wenn das Asset nicht geladen werden kann
    private com.badlogic.gdx.scenes.scene2d.ui.Image gametypeIcon(final String token, final float rowHeight) {
        if (token == null || token.length() == 0) {
            return null;
        }
        String asset;
        // DAY, WEEK, MONTH and PRIVATE use tournament badge assets; any token not listed falls
        // back to the generic tournament icon.
        if ("TEAM".equals(token)) {
            asset = "png/ui/icon_gametype_team";
        } else if ("FRIENDLY".equals(token)) {
            asset = "png/ui/icon_gametype_friendly";
        } else if ("SERVERAI".equals(token)) {
            asset = "png/ui/icon_gametype_serverai";
        } else if ("DAY".equals(token)) {
            asset = "png/ui/badge/tournament/day";
        } else if ("WEEK".equals(token)) {
            asset = "png/ui/badge/tournament/week";
        } else if ("MONTH".equals(token)) {
            asset = "png/ui/badge/tournament/month";
        } else if ("PRIVATE".equals(token)) {
            asset = "png/ui/badge/tournament/private";
        } else {
            asset = "png/ui/icon_gametype_tournament";
        }
        // The icon is 70% of the row height with Scaling.fit; a row of 60 gives a 42-unit square.
        // A failure to load the drawable returns null, and the caller then writes an empty text
        // cell.
        try {
            final com.badlogic.gdx.scenes.scene2d.ui.Image icon = new com.badlogic.gdx.scenes.scene2d.ui.Image(getAssetManager().getDrawable(asset));
            // Seitenverhältnis beibehalten
            icon.setScaling(com.badlogic.gdx.utils.Scaling.fit);
            final float s = rowHeight * 0.70f;
            icon.setSize(s, s);
            return icon;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills every tab from the user's cached entry in userdat, which must exist when this runs.
     * The stats, history and team tables reset their own columns, but the rating and tournament
     * tables rely on clearTable having run first. Every caller clears beforehand, since this can
     * run from fadeIn with cached data and again from the receiver.
     */
    private void setUpTable() {
        // Setup counts as a reply, so the retry and give-up timer stops here.
        cancelUserDetailsTimeout();
        infoTable.setVisible(true);

        tabBar.resetButtons();

        final XMPPUser user = MessageReceiver.getInstance().getUserdat().get(loadUser.getId());

        XMPPUserDetails details = null;
        if (user != null) {
            details = user.getUserDetails();
            // The premium row is hidden first and shown again only on the own profile with a day
            // count of 0 or more. Above 3000 days the unlimited text shows; otherwise the number
            // does, for example 120.
            showInfoText(11, false);
            if (isMe) {
                historyButton.setVisible(true);
                // The credit history is filled only on the own profile, from the list requested in
                // fadeIn. addHistoryElement receives the change as plusMinus and the balance as
                // credits.
                setupHistoryTableColumns(historyTable);
                List<XMPPCreditHistoryEntry> history = MessageReceiver.getInstance().getMyCreditHistory();
                if (history != null) {
                    for (final XMPPCreditHistoryEntry entry : history) {
                        addHistoryElement(historyTable, entry.getDatetime(), "" + entry.getCreditChange(), "" + entry.getBalance(), entry.getComment());
                    }
                    historyTable.renderRows();
                }
                creditLabel.setVisible(true);
                settingsButton.setVisible(true);

                // Premium Days
                long premiumDays = SchnopsnSettingsData.getInstance().getPremiumDaysRemaining();
                if (premiumDays >= 0) {
                    showInfoText(11, true);
                    if (premiumDays > 3000) {
                        setInfoText(11, TranslationManager.translate("txtPremiumUnlimited"), true);
                    } else {
                        setInfoText(11, String.valueOf(premiumDays), true);
                    }
                }
            } else {
                historyButton.setVisible(false);
                creditLabel.setVisible(false);
                settingsButton.setVisible(false);
            }

            // The tournament and team tabs are hidden when there is no data; the team tab needs a
            // non-empty "history" array in the teamHist object.
            if (user.getUserDetails().getTournamentStats() == null) {
                tournamentButton.setVisible(false);
            }

            final JSONObject teamHistObj = user.getUserDetails().getTeamHist();
            final com.galmemex.schnopsn.json.JSONArray teamHistRows = teamHistObj != null ? teamHistObj.optJSONArray("history") : null;
            teamButton.setVisible(teamHistRows != null && teamHistRows.length() > 0);
            tabBar.arrangeButtons();
        }

        if (user != null && details != null) {
            // The report button appears only when the server allows a report and the profile is
            // not the own one.
            if (user.getUserDetails().isAllowReport() && !isMe) {
                SchnopsnLog.i("report is allowed");
                report.setVisible(true);
            } else {
                SchnopsnLog.i("report is not allowed");
            }
            // The stats tab and the extended stats tab are both rebuilt here from the same user
            // entry.
            statButton.setVisible(true);
            renderGamesList(user);

            buildExtendedStatsTab(user);

            // Rows 1 to 9 are filled in order. The isValid flag is false when the underlying
            // number is 0, for example when there is no best Elo yet.
            setInfoText(1, details.getRegisteredSinceFormatted(), true);
            setInfoText(2, details.getLastLogonTimeFormatted(), true);
            setInfoText(3, details.getBummerlWonFormatted(), details.getBummerlPlayed() != 0);
            setInfoText(4, details.getCreditsFormatted(), details.getCreditsWonTotal() > 0);
            setInfoText(5, details.getTopEloFormatted(), details.getTopElo() != 0);
            setInfoText(6, details.getBestDailyTournamentRankFormatted(), details.getBestDailyTournamentRank() != 0);
            setInfoText(7, details.getBestWeeklyTournamentRankFormatted(), details.getBestWeeklyTournamentRank() != 0);
            setInfoText(8, details.getBestMonthlyTournamentRankFormatted(), details.getBestMonthlyTournamentRank() != 0);
            setInfoText(9, details.getWorldRankFormatted(), details.getWorldRank() != 0);
            // The friend code row appears only on the own profile when a code is stored.
            if (isMe && SchnopsnSettingsData.getInstance().getFriendshipCode() != null) {
                showInfoText(10, true);

                setInfoText(10, SchnopsnSettingsData.getInstance().getFriendshipCode(), SchnopsnSettingsData.getInstance().getFriendshipCode() != null);
            } else {
                showInfoText(10, false);
            }
            // A fairness of -1 shows "-"; 97 shows "97%".
            if (details.getFairnessRating() == -1) {
                fairness.setText("-");
            } else {
                fairness.setText("" + details.getFairnessRating() + "%");
            }

            // Rating tab: a title row, the own editable row, then everyone else's ratings. The own
            // stored rating is found by matching ratedBy to the server user id. Stars are shown
            // doubled, so a 4-star rating calls updateRating(8).
            if (user.getUserDetails().getRatings() != null) {
                ratingTable.add(getRatingTitleElement()).row();
                userRating.updateRating(0);
                for (final XMPPUserRating rating : user.getUserDetails().getRatings()) {
                    if (rating.getRatedBy().getId() == SchnopsnSettingsData.getInstance().getServerUserID()) {
                        userRating.updateRating(rating.getRating() * 2);
                        userTextRating.setText(rating.getComment());
                        myRatingTime.setText(rating.getTime());
                        myRatingDate.setText(rating.getDate());
                        myDefaultRating = rating.getComment();
                    }
                }
                // The own row is added only with a versus-me history and when rating is allowed,
                // and it shakes while no stars are set. The tab button is hidden when there are no
                // ratings and no versus-me history.
                if (user.getUserDetails().getBummerlHistoryVsMe() != null && user.getUserDetails().isAllowRating()) {
                    if (userRating.getNumStars() == 0) {
                        userRating.enableShaking();
                    }
                    ratingTable.add(myRatingElement).row();
                }
                for (final XMPPUserRating rating : user.getUserDetails().getRatings()) {
                    if (rating.getRatedBy().getId() != SchnopsnSettingsData.getInstance().getServerUserID()) {
                        ratingTable.add(getRatingElement(false, rating.getRatedBy(), rating.getDate(), rating.getTime(), rating.getRating(), rating.getComment())).row();
                    }
                }
                // if no ratings set rating button to invisible
                if (user.getUserDetails().getRatings().size() == 0 && user.getUserDetails().getBummerlHistoryVsMe() == null) {
                    ratingButton.setVisible(false);
                }
            }
            // Versus-me tab: the balance block first, then the game table. The ratio is won over
            // played rounded to a percent, so 7 of 9 gives 78; 0 played gives 0.
            meStatsWrapperTable.clear();
            final long wonCount = user.getUserDetails().getWon();
            final long playedCount = user.getUserDetails().getPlayed();
            final long ratioPercent = playedCount > 0
                    ? Math.round(((float) wonCount / playedCount) * 100)
                    : 0;
            final int[] streaks = calculateStreaks(user.getUserDetails().getBummerlHistoryVsMe());
            setupMeStatBalance(wonCount, ratioPercent, user.getUserDetails().getCreditsPlusMinus(), playedCount,
                    user.getUserDetails().getEloPlusMinus(), streaks[0], streaks[1] == 1, streaks[2], streaks[3]);
            meStatsWrapperTable.add(meStatBalance).padBottom(10).row();

            // Rows are added with source 2; the tab button is hidden when the versus-me list is
            // present but empty.
            if (user.getUserDetails().getBummerlHistoryVsMe() != null) {
                setupStatsTableColumns(meStatsTable);
                for (final XMPPFinishedBummerl bummerl : user.getUserDetails().getBummerlHistoryVsMe()) {
                    addStatsElement(meStatsTable, bummerl.getOpponent(), bummerl.getDate(), bummerl.getTime(),
                            "" + bummerl.getMyPoints() + " : " + bummerl.getOppPoints(), "" + bummerl.getCreditChange(),
                            bummerl.getEloMine() + "(" + Globals.getPlusMinusNum(bummerl.getEloChangeMine()) + ")", bummerl.getGameHist(), bummerl, 2);
                }
                if (user.getUserDetails().getBummerlHistoryVsMe().size() == 0) {
                    meStatButton.setVisible(false);
                }
                meStatsTable.renderRows();
            }
            meStatsWrapperTable.add(meStatsTable).row();
            // The tournament tab gets a single tile; the team tab gets its columns and then the
            // season rows.
            tournamentTable.add(getTournamentTileElement(user));
            setupTeamTableColumns(teamTable);
            fillTeamTable(user.getUserDetails());
        }

        // Every tab is laid out at the end. The tab bar, disabled in fadeIn, is enabled again
        // here.
        arrangeButtons();
        status.update(user);

        fadeOutLoading();
        layoutTable(statsTable);
        layoutTable(ratingTable);
        layoutMeStatsTable();
        layoutTable(historyTable);
        layoutTable(tournamentTable);
        layoutTable(teamTable);
        tabBar.setTouchable(Touchable.enabled);

        // Logs only the first setup of an opening, because profileOpenStart is reset to 0 here.
        if (profileOpenStart > 0) {
            long openMs = new Date().getTime() - profileOpenStart;
            profileOpenStart = 0;
            SchnopsnLog.slow("SLOW_PROFILE_OPEN", openMs, 3000);
        }
    }

    /**
     * Adds the team history to the team table, newest season first. A season counts only with a
     * rank above 0 and at least one played bummerl, and a total row comes first when more than one
     * season counts.
     */
    private void fillTeamTable(XMPPUserDetails det) {
        if (!det.hasTeamHist()) {
            return;
        }
        // Sort by season
        final com.galmemex.schnopsn.json.JSONArray hist = det.getTeamHist().getJSONArray("history");
        List<JSONObject> jsonObjects = new ArrayList<>();
        for (int i = 0; i < hist.length(); i++) {
            jsonObjects.add(hist.getJSONObject(i));
        }
        Collections.sort(jsonObjects, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // Multiplying by -1 reverses the order of seasonStart, so the newest season comes
                // first.
                return Long.compare(o1.getLong("seasonStart"), o2.getLong("seasonStart")) * -1;
            }
        });

        // Gesamtzeile über alle Saisons mit rank>0 und userplayed>0
        long histSeasons = 0, histPlayed = 0, histWon = 0, histPoints = 0, mvpFirst = 0;
        for (JSONObject ob : jsonObjects) {
            if (ob.optLong("rank", 0) > 0 && ob.optLong("userplayed", 0) > 0) {
                histSeasons++;
                histPlayed += ob.optLong("userplayed", 0);
                histWon += ob.optLong("userwon", 0);
                histPoints += ob.optLong("userscore", 0);
                if (ob.optLong("mvpRank", 0) == 1) {
                    mvpFirst++;
                }
            }
        }
        // Example: seasons with 10 played and 6 won, 20 played and 11 won, plus one with 0 played,
        // give 2 seasons and "17/30 (56.7%)".
        if (histSeasons > 1) {
            final SchnopsnTableRow sum = new SchnopsnTableRow();
            sum.addString("team", TranslationManager.translate("teamProfileTotal"));
            sum.addString("season", TranslationManager.translate("teamProfileSeasonCount", histSeasons));
            sum.addFormat("season", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
            sum.addString("playerpoints", String.valueOf(histPoints));
            sum.addFormat("playerpoints", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
            sum.addString("wins", String.format("%d/%d (%.1f%%)", histWon, histPlayed,
                    histPlayed > 0 ? (histWon * 100.0 / histPlayed) : 0.0));
            sum.addFormat("wins", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
            sum.addString("ppg", XMPPResult.ppgString(histPoints, histPlayed));
            sum.addFormat("ppg", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
            sum.addString("mvp", mvpFirst > 0 ? TranslationManager.translate("teamProfileMvpTimes", mvpFirst) : "-");
            sum.addFormat("mvp", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
            teamTable.addRow(sum);
        }

        for (JSONObject ob : jsonObjects) {
            Long bummerlPlayed = ob.optLong("userplayed", 0);
            Long rank = ob.optLong("rank", 0);
            // The same filter as the total row, which also means addTeamElement never divides by 0
            // played.
            if (rank > 0 && bummerlPlayed > 0) {
                addTeamElement(teamTable, ob);
            }
        }
        teamTable.renderRows();
    }

    /**
     * Builds the versus-me summary in two rows of four columns, the second using three. Each title
     * label is followed by a background image and a value label, so value labels sit at child
     * indexes 2, 5, 8, ..., 20. setBalanceValuePosition and updateBalanceValue address them by
     * these indexes, so the order of adds must stay. Height is 2 × (40 + 50) + 16 + 6 = 202.
     */
    private SchnopsnActor getMeStatBalance() {
        final SchnopsnActor group = new SchnopsnActor(gameDelegate);
        final float w = getWidth() - padElement;
        final float numRows = 2;
        final float numCols = 4;
        final float titleH = 40;
        final float valueH = 50;
        final float rowH = titleH + valueH;
        final float rowGap = 16;
        final float bottomPad = 6;
        final float h = rowH * numRows + rowGap + bottomPad;
        final float colW = w / numCols;

        group.setSize(w, h);

        final SchnopsnLabel wonTitle = addVerySmallBalanceLabel(group, TranslationManager.translate("txtGamesWon"), Align.left, colW, titleH);
        addBalanceValue(group, "", Align.left, colW, valueH);
        final SchnopsnLabel playedTitle = addVerySmallBalanceLabel(group, TranslationManager.translate("txtGamesPlayed"), Align.left, colW, titleH);
        addBalanceValue(group, "", Align.left, colW, valueH);
        final SchnopsnLabel winStreakTitle = addVerySmallBalanceLabel(group, TranslationManager.translate("txtLongestWinStreak"), Align.left, colW, titleH);
        addBalanceValue(group, "", Align.left, colW, valueH);
        final SchnopsnLabel streakTitle = addVerySmallBalanceLabel(group, TranslationManager.translate("txtCurrentStreak"), Align.left, colW, titleH);
        addBalanceValue(group, "", Align.left, colW, valueH);
        final SchnopsnLabel eloTitle = addVerySmallBalanceLabel(group, TranslationManager.translate("txtEloBalance"), Align.left, colW, titleH);
        addBalanceValue(group, "", Align.left, colW, valueH);
        final SchnopsnLabel creditsTitle = addVerySmallBalanceLabel(group, TranslationManager.translate("txtCreditBalance"), Align.left, colW, titleH);
        addBalanceValue(group, "", Align.left, colW, valueH);
        final SchnopsnLabel lossStreakTitle = addVerySmallBalanceLabel(group, TranslationManager.translate("txtLongestLossStreak"), Align.left, colW, titleH);
        addBalanceValue(group, "", Align.left, colW, valueH);

        wonTitle.setPosition(0, h, Align.topLeft);
        setBalanceValuePosition(group, 2, 0, h - titleH, valueH);
        playedTitle.setPosition(colW, h, Align.topLeft);
        setBalanceValuePosition(group, 5, colW, h - titleH, valueH);
        winStreakTitle.setPosition(colW * 2, h, Align.topLeft);
        setBalanceValuePosition(group, 8, colW * 2, h - titleH, valueH);
        streakTitle.setPosition(colW * 3, h, Align.topLeft);
        setBalanceValuePosition(group, 11, colW * 3, h - titleH, valueH);

        eloTitle.setPosition(0, h - rowH - rowGap, Align.topLeft);
        setBalanceValuePosition(group, 14, 0, h - rowH - rowGap - titleH, valueH);
        creditsTitle.setPosition(colW, h - rowH - rowGap, Align.topLeft);
        setBalanceValuePosition(group, 17, colW, h - rowH - rowGap - titleH, valueH);
        lossStreakTitle.setPosition(colW * 2, h - rowH - rowGap, Align.topLeft);
        setBalanceValuePosition(group, 20, colW * 2, h - rowH - rowGap - titleH, valueH);
        return group;
    }


    @Override
    public void act(final float delta) {
        super.act(delta);
    }

    /**
     * Writes the seven values into the summary by child index. The current streak gets a singular
     * or plural win or loss word, such as 1 win or 3 wins; 0 uses the plural.
     */
    public void setupMeStatBalance(final long won, final long ratio, final long creditBalance, final long played, final long elo, final int currentStreak,
                                   final boolean currentStreakIsWin, final int longestWinStreak, final int longestLossStreak) {
        updateBalanceValue(meStatBalance, 2, won + " (" + ratio + "%)");
        updateBalanceValue(meStatBalance, 5, "" + played);
        updateBalanceValue(meStatBalance, 8, "" + longestWinStreak);
        final String streakSuffix;
        if (currentStreakIsWin) {
            streakSuffix = currentStreak == 1 ? TranslationManager.translate("txtStreakWin") : TranslationManager.translate("txtStreakWins");
        } else {
            streakSuffix = currentStreak == 1 ? TranslationManager.translate("txtStreakLoss") : TranslationManager.translate("txtStreakLosses");
        }
        updateBalanceValue(meStatBalance, 11, currentStreak + " " + streakSuffix);
        updateBalanceValue(meStatBalance, 14, "" + elo);
        updateBalanceValue(meStatBalance, 17, "" + creditBalance);
        updateBalanceValue(meStatBalance, 20, "" + longestLossStreak);
    }

    /**
     * Returns {current streak, 1 if that streak is wins else 0, longest win run, longest loss
     * run}. A bummerl counts as a win only when own points exceed the opponent's, so ties count as
     * losses. The current streak is the run of equal outcomes at the start of the list. Example:
     * W, W, L, W gives {2, 1, 2, 1}; an empty or null list gives {0, 1, 0, 0}.
     */
    private int[] calculateStreaks(final ArrayList<com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl> history) {
        int currentStreak = 0;
        boolean currentStreakIsWin = true;
        int longestWinStreak = 0;
        int longestLossStreak = 0;
        int winStreak = 0;
        int lossStreak = 0;
        boolean currentStreakDetermined = false;
        if (history == null || history.size() == 0) {
            return new int[]{0, 1, 0, 0};
        }
        for (int i = 0; i < history.size(); i++) {
            final com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl bummerl = history.get(i);
            final boolean isWin = bummerl.getMyPoints() > bummerl.getOppPoints();
            if (isWin) {
                winStreak += 1;
                if (lossStreak > 0) {
                    if (lossStreak > longestLossStreak) {
                        longestLossStreak = lossStreak;
                    }
                    lossStreak = 0;
                }
            } else {
                lossStreak += 1;
                if (winStreak > 0) {
                    if (winStreak > longestWinStreak) {
                        longestWinStreak = winStreak;
                    }
                    winStreak = 0;
                }
            }
            if (!currentStreakDetermined) {
                currentStreakIsWin = isWin;
                currentStreakDetermined = true;
            }
            // The streak grows only while the index equals its length, that is, while every entry
            // so far matched the first; after one mismatch it can't grow again.
            if (i == 0 || (currentStreakIsWin == isWin && i == currentStreak)) {
                if (currentStreakIsWin == isWin) {
                    currentStreak += 1;
                }
            }
        }
        // Runs still open at the end of the list are counted too.
        if (winStreak > longestWinStreak) {
            longestWinStreak = winStreak;
        }
        if (lossStreak > longestLossStreak) {
            longestLossStreak = lossStreak;
        }
        return new int[]{currentStreak, currentStreakIsWin ? 1 : 0, longestWinStreak, longestLossStreak};
    }

    /**
     * Adds a hidden background image, or an empty placeholder when the nine-patch can't be made,
     * then the value label. The placeholder keeps child indexes the same either way.
     */
    private SchnopsnLabel addBalanceValue(final SchnopsnActor group, final String text, final int align, final float colWidth, final float rowHeight) {
        final Image bg = createNinePatchImage(colWidth, rowHeight);
        if (bg != null) {
            bg.setVisible(false);
            group.addActor(bg);
        } else {
            group.addActor(new SchnopsnActor(gameDelegate));
        }
        final SchnopsnLabel label = getAssetManager().getSmallLabelWhite();
        label.setSize(colWidth, rowHeight);
        label.setAlignment(align);
        label.setText(text);
        group.addActor(label);
        return label;
    }

    /**
     * Places the value label with its top-left corner at (x, y); out-of-range indexes are ignored.
     */
    private void setBalanceValuePosition(final SchnopsnActor group, final int labelIndex, final float x, final float y, final float height) {
        if (labelIndex < 0 || labelIndex >= group.getChildren().size) {
            return;
        }
        final com.badlogic.gdx.scenes.scene2d.Actor label = group.getChildren().get(labelIndex);
        label.setPosition(x, y, Align.topLeft);

        if (labelIndex > 0) {
            final com.badlogic.gdx.scenes.scene2d.Actor bg = group.getChildren().get(labelIndex - 1);
            if (bg instanceof Image) {
                final float bgHeight = height * 0.7f;
                final float bgY = y - height + (height - bgHeight) / 2f;
            }
        }
    }

    /**
     * Sets the text and sizes the background to it. Empty, null or "-" hides the background.
     * Otherwise the background gets the text width plus 10 padding on each side, at least 72 wide
     * and 48 high. Example: text 60 wide on a label 50 high gives 80 × 58, placed 8.5 below the
     * base y.
     */
    private void updateBalanceValue(final SchnopsnActor group, final int labelIndex, final String text) {
        if (labelIndex < 0 || labelIndex >= group.getChildren().size) {
            return;
        }

        final SchnopsnLabel label = (SchnopsnLabel) group.getChildren().get(labelIndex);
        label.setText(text);

        if (labelIndex > 0) {
            // Find the background Image actor (before the label)
            final com.badlogic.gdx.scenes.scene2d.Actor bgActor = group.getChildren().get(labelIndex - 1);
            if (bgActor instanceof Image) {
                final Image bg = (Image) bgActor;
                if (text == null || text.isEmpty() || text.equals("-")) {
                    bg.setVisible(false);
                } else {
                    final int edge = 22;
                    final float padding = 10;
                    label.invalidate();
                    label.validate();
                    final float textWidth = label.getGlyphLayout().width;
                    float bgWidth = textWidth + padding * 2;
                    float bgHeight = label.getHeight() + 8;
                    final float minWidth = edge * 2 + padding * 2 + 8;
                    final float minHeight = edge * 2 + 4;
                    bgWidth = Math.max(bgWidth, minWidth);
                    bgHeight = Math.max(bgHeight, minHeight);
                    bg.setSize(bgWidth, bgHeight);
                    bg.setVisible(true);

                    // Position background at the label's base position
                    // Base position is stored in the label's user object on first update
                    float[] basePos = (float[]) label.getUserObject();
                    if (basePos == null) {
                        basePos = new float[]{label.getX(), label.getY()};
                        label.setUserObject(basePos);
                    }
                    final float baseX = basePos[0];
                    final float baseY = basePos[1];
                    final float bgOffsetDown = 0.5f;
                    final float bgY = baseY + (label.getHeight() - bgHeight) / 2f - 4f - bgOffsetDown;
                    bg.setPosition(baseX, bgY);

                    // Reset label position to base position, add padding for text
                    label.setPosition(baseX + padding, baseY);
                }
            }
        }
    }

    /**
     * Stretchable background from a nine-patch with 12-unit edges, at least 28 × 28 and drawn at
     * 25% alpha; null when the region is missing or creation fails.
     */
    private Image createNinePatchImage(final float width, final float height) {
        final String ninePatchPath = "png/ui/profile_value_bg"; 
        final int edge = 12;
        try {
            final com.badlogic.gdx.graphics.g2d.TextureRegion region = getAssetManager().getTextureRegion(ninePatchPath);
            if (region == null) {
                return null;
            }
            final com.badlogic.gdx.graphics.g2d.NinePatch ninePatch = new com.badlogic.gdx.graphics.g2d.NinePatch(region, edge, edge, edge, edge);
            final Image image = new Image(ninePatch);
            final float minWidth = edge * 2 + 4;
            final float minHeight = edge * 2 + 4;
            image.setSize(Math.max(width, minWidth), Math.max(height, minHeight));
            image.getColor().a = 0.25f;
            return image;
        } catch (Exception e) {
            return null;
        }
    }


    private SchnopsnLabel addVerySmallBalanceLabel(final SchnopsnActor group, final String text, final int align, final float colWidth, final float rowHeight) {
        final SchnopsnLabel label = getAssetManager().getVerySmallLabelWhite();
        label.setSize(colWidth, rowHeight);
        label.setAlignment(align);
        label.setText(text);
        group.addActor(label);
        return label;
    }

    private SchnopsnLabel getTitle(final String titleText) {
        final SchnopsnLabel label = gameDelegate.getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
        label.setAlignment(Align.left);
        label.setText(titleText);
        label.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        return label;
    }

    /**
     * Small dark label in a 300 × 70 box, used for the header titles and values.
     */
    private SchnopsnLabel getLabel(final String title, final int align) {
        final SchnopsnLabel label = getAssetManager().getSmallLabel(Globals.C_VERY_DARK);
        label.setSize(300, 70);
        label.setAlignment(align);
        label.setText(title);
        return label;
    }

    /**
     * Column keys must match the keys addStatsElement writes; the width shares add up to 1.0 of
     * the table width.
     */
    public void setupStatsTableColumns(SchnopsnTable table) {
        table.clearTable();
        table.addColumn(TranslationManager.translate("txtOpponent"), "opponent", 0.33f, Align.center, Globals.F_MEDIUM);
        table.addColumn(TranslationManager.translate("txtGametype"), "tournament", 0.13f, Align.center, Globals.F_SMALL);
        table.addColumn(TranslationManager.translate("txtDate"), "date", 0.10f, Align.center, Globals.F_MEDIUM);
        table.addColumn(TranslationManager.translate("txtTime"), "time", 0.09f, Align.center, Globals.F_MEDIUM);
        table.addColumn(TranslationManager.translate("txtResult"), "result", 0.07f, Align.center, Globals.F_MEDIUM);
        table.addColumn(TranslationManager.translate("txtCredits"), "credits", 0.10f, Align.center, Globals.F_MEDIUM);
        table.addColumn(TranslationManager.translate("txtElo"), "elo", 0.11f, Align.center, Globals.F_MEDIUM);
        table.addColumn("", "button", 0.07f, Align.center, Globals.F_MEDIUM);
        table.setWidth(getWidth());
        table.addHeading();
    }

    /**
     * Width shares 0.2 + 0.1 + 0.1 + 0.6 = 1.0.
     */
    public void setupHistoryTableColumns(SchnopsnTable table) {
        table.clearTable();
        table.addColumn(TranslationManager.translate("txtDate"), "date", 0.2f, Align.center, Globals.F_MEDIUM);
        table.addColumn(TranslationManager.translate("txtCredits"), "credits", 0.1f, Align.center, Globals.F_MEDIUM);
        table.addColumn("+/-", "delta", 0.10f, Align.center, Globals.F_MEDIUM);
        table.addColumn(TranslationManager.translate("txtComment"), "comment", 0.6f, Align.left, Globals.F_MEDIUM);
        table.setWidth(getWidth());
        table.addHeading();
    }

    /**
     * The balance and change cells get a nine-patch background; the comment is left-aligned in a
     * plain small font.
     */
    public void addHistoryElement(SchnopsnTable tbl, String date, String plusMinus, String credits, String comment) {
        final SchnopsnTableRow r = new SchnopsnTableRow();
        r.addString("date", date);
        r.addString("credits", credits);
        SchnopsnTableRowFormat creditsFormat = new SchnopsnTableRowFormat(Align.center, Globals.F_SMALL_SHADOW);
        creditsFormat.withNinePatchBackground();
        r.addFormat("credits", creditsFormat);
        r.addString("delta", plusMinus);
        SchnopsnTableRowFormat deltaFormat = new SchnopsnTableRowFormat(Align.center, Globals.F_SMALL_SHADOW);
        deltaFormat.withNinePatchBackground();
        r.addFormat("delta", deltaFormat);
        r.addString("comment", comment);
        r.addFormat("comment", new SchnopsnTableRowFormat(Align.left, Globals.F_SMALL));
        tbl.addRow(r);
    }

    /**
     * Full-width bar with a tinted rectangle and a white medium label on top.
     */
    public SchnopsnActor getTextTitle(final String text) {
        final SchnopsnActor title = new SchnopsnActor(gameDelegate);
        title.setSize(getWidth(), Globals.BAR_HEIGHT);
        final Image image = gameDelegate.getAssetManager().getBoxRect(title.getWidth(), title.getHeight(), Globals.C_TRANSPARENT_MEDIUM);
        final SchnopsnLabel label = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        label.setSize(image.getWidth(), image.getHeight());
        label.setText(text);
        title.addActor(image);
        title.addActor(label);
        return title;
    }
    public void showInfoText(int index, boolean bShow) {
        infoTable.showRow(index, bShow);
    }

    /**
     * Schedules the retry and give-up task, replacing any earlier one. With a repeat count of 1,
     * libGDX runs it after 9 s and once more 9 s later. Either run stops the task when setup has
     * happened or the panel no longer shows this user.
     */
    private void startUserDetailsTimeout() {
        cancelUserDetailsTimeout();
        userDetailsTimeoutTick = 0;
        userDetailsTimeoutTask = new com.badlogic.gdx.utils.Timer.Task() {
            @Override
            public void run() {
                final Long current = MessageReceiver.getInstance().getCurrentProfileInfoUser();
                // MessageReceiver's current profile id is set by fadeIn and cleared by fadeOut, so
                // a task left over from another profile stops here.
                final boolean stillHere = isVisible() && loadUser != null && current != null && current.longValue() == loadUser.getId();
                if (isSetup || !stillHere) {
                    cancelUserDetailsTimeout();
                    return;
                }
                userDetailsTimeoutTick++;
                // The first run sends the details request again and marks awaitingLazyGames so the
                // game list still follows. The second run unfreezes the panel by hiding the
                // loading indicator and enabling the tab bar.
                if (userDetailsTimeoutTick == 1) {
                    SchnopsnLog.v(256, "userdetails timeout: retrying request for " + loadUser.getId());
                    awaitingLazyGames = true;
                    gamesRefreshPending = false;
                    MessageManager.getInstance().sendUserDetailsRequest(loadUser.getId(), true, 0);
                } else {
                    SchnopsnLog.v(256, "userdetails timeout: giving up, unfreezing profile for " + loadUser.getId());
                    fadeOutLoading();
                    tabBar.setTouchable(Touchable.enabled);
                    cancelUserDetailsTimeout();
                }
            }
        };
        com.badlogic.gdx.utils.Timer.schedule(userDetailsTimeoutTask, USERDETAILS_TIMEOUT_SECONDS, USERDETAILS_TIMEOUT_SECONDS, 1);
    }

    /**
     * Cancels and forgets the task; it does nothing when none is scheduled.
     */
    private void cancelUserDetailsTimeout() {
        if (userDetailsTimeoutTask != null) {
            userDetailsTimeoutTask.cancel();
            userDetailsTimeoutTask = null;
        }
    }

    public void setInfoText(int index, String text, boolean isValid) {
        infoTable.setInfoText(index, text, isValid);
    }

    /**
     * Adds one game row to tbl. The gametype column shows an icon or, when none is found, an empty
     * text cell. source tells startReplayGame where the replay was opened from.
     */
    public void addStatsElement(SchnopsnTable tbl, final XMPPUser user, final String date, final String time, final String result,
                                final String credits, final String elo, final String gameHist, final XMPPFinishedBummerl bum, long source) {
        final SchnopsnTableRow r = new SchnopsnTableRow();
        r.addProfile("opponent", user);
        final com.badlogic.gdx.scenes.scene2d.ui.Image gametypeIcon = gametypeIcon(bum != null ? bum.getTournamentLabel() : null, tbl.getRowHeight());
        if (gametypeIcon != null) {
            r.addImage("tournament", gametypeIcon);
        } else {
            r.addString("tournament", "");
            r.addFormat("tournament", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
        }
        r.addString("date", date);
        r.addFormat("date", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
        r.addString("time", time);
        r.addFormat("time", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
        r.addString("result", result);
        r.addString("credits", credits);
        r.addString("elo", elo);
        // Sources 1 and 2 become 3 and 4 when this panel sits in an OnlineScreenActor, and 5 and 6
        // when it sits in a TournamentScreenActor.
        Object parent = getParent();
        if (parent instanceof OnlineScreenActor) {
            if (source == 1)
                source = 3;
            if (source == 2)
                source = 4;
        }
        if (parent instanceof TournamentScreenActor) {
            if (source == 1)
                source = 5;
            if (source == 2)
                source = 6;
        }
        final long sourceReal = source;
        // A replay button is added only outside online mode, and only when the game history is
        // held or the replay is marked available.
        final boolean canReplay = !bOnline && bum != null && (bum.getGameHist() != null || bum.isReplayAvailable());
        if (canReplay) {
            final com.badlogic.gdx.scenes.scene2d.ui.Button histButton = gameDelegate.getAssetManager().getButton("png/ui/button_small_replay_up", "png/ui/button_small_replay_down");
            histButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.v("REPLAY CLICKED FOR " + user.getName() + " at " + parent + " bummerlId=" + bum.getBummerlId());
                    // A held history starts the replay right away; otherwise it is fetched first.
                    if (bum.getGameHist() != null) {
                        menuScreenDelegate.startReplayGame(bum, MessageReceiver.getInstance().getUserdat().get(loadUser.getId()), sourceReal);
                    } else {
                        fetchReplayThenStart(bum, sourceReal);
                    }
                }
            });
            r.addButton("button", histButton);
        }
        tbl.addRow(r);
    }

    /**
     * Asks the server for a missing replay while a wait box shows. Ids of 0 or below stop here
     * without a request.
     */
    private void fetchReplayThenStart(final com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl bum, final long source) {
        final long bummerlId = bum.getBummerlId();
        if (bummerlId <= 0) {
            SchnopsnLog.v("fetchReplayThenStart: no bummerlId, cannot fetch replay");
            return;
        }
        final XMPPUser me = MessageReceiver.getInstance().getUserdat().get(loadUser.getId());
        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), "");
        // The reply and an 8-second timeout race each other. done is a one-element array so both
        // anonymous classes can change it, and only the first to run acts. timeout[0] is checked
        // for null because the reply may arrive before the task is assigned.
        final boolean[] done = {false};
        final com.badlogic.gdx.utils.Timer.Task[] timeout = new com.badlogic.gdx.utils.Timer.Task[1];
        MessageManager.getInstance().sendGameReplayRequest(bummerlId, new MessageManager.GameReplayCallback() {
            @Override
            public void onReplay(final long bid, final String gamehist, final boolean available) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (done[0]) {
                            return;
                        }
                        done[0] = true;
                        if (timeout[0] != null) {
                            timeout[0].cancel();
                        }
                        menuScreenDelegate.getWaitBox().fadeOut();
                        // A null history closes the wait box and logs, without starting a replay.
                        if (gamehist != null) {
                            bum.setGameHist(gamehist);
                            menuScreenDelegate.startReplayGame(bum, me, source);
                        } else {
                            SchnopsnLog.v("Replay not available for bummerl " + bid);
                        }
                    }
                });
            }
        });
        timeout[0] = com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task() {
            @Override
            public void run() {
                if (done[0]) {
                    return;
                }
                done[0] = true;
                menuScreenDelegate.getWaitBox().fadeOut();
                SchnopsnLog.v("Replay fetch timed out for bummerl " + bummerlId);
            }
        }, 8f);
    }

    /**
     * An invite is possible only from another user's fully loaded profile (bShow true), with no
     * ignore in either direction. The local user's current team status must be 0 or 1, and the
     * other user must have no team, accept invites and run a client that supports matchmaking.
     */
    private boolean canInviteToTeam(XMPPUser user, boolean bShow) {
        if (isMe || !bShow || user == null || user.isIgnore() || user.isIgnoredBy()) {
            return false;
        }
        Team mine = MessageReceiver.getInstance().getCurrentTeam();
        if (mine == null || (mine.getMyStatus() != 0 && mine.getMyStatus() != 1)) {
            return false;
        }
        if (user.getTeam() != null && user.getTeam() > 0) {
            return false;
        }
        return !user.isTeamInvitesOff() && Team.isMatchmakingClient(user.getVersion());
    }

    /**
     * Hides all action buttons, then shows the ones this profile needs. With bShow false, as from
     * fadeIn before details arrive, the own profile gets its website button and another user's
     * profile gets only the picture.
     */
    public void setUpButtons(final XMPPUser user, final boolean bShow) {
        shownUser = user;
        teamInvitePending = false;
        teamInviteButton.setVisible(canInviteToTeam(user, bShow));
        creditButton.update((XMPPUser) null);
        unfriend.setVisible(false);
        friend.setVisible(false);
        ignore.setVisible(false);
        unignore.setVisible(false);
        website.setVisible(false);

        SchnopsnLog.v("Setting buttons for " + user.getName() + " Friend: " + user.getFriend() + " ignore: " + user.isIgnore() + " ignoredBy:" + user.isIgnoredBy() + " ignoring:" + user.isIgnoring());
        if (isMe) {
            profileImage.setEditEnabled(!bOnline);
            profileImage.updateMe();
            website.setVisible(true);
        } else {
            profileImage.setEditEnabled(false);
            profileImage.update(user);
            // With bShow true, a non-ignored friend gets unfriend; others get friend (unless
            // friend state is 3) and ignore. An ignored user gets unignore when ignoredBy is set,
            // and ignore otherwise. The credit button shows when the user is not ignored, status
            // is not 3 and no bummerl is running.
            if (bShow) {
                website.setVisible(true);
                if (!user.isIgnore()) {
                    if (user.getStatus() != 3 && !isBummerl) {
                        creditButton.setVisible(true);
                    }
                    if (user.getFriend() == 1) { //1 -> friend
                        unfriend.setVisible(true);
                    } else {
                        if (user.getFriend() != 3) { //3 -> invisble
                            friend.setVisible(true);
                        } else {
                            SchnopsnLog.v("INVISIBLE USER - NO FRIEND BUTTON");
                        }
                        ignore.setVisible(true);
                    }
                } else {
                    if (user.isIgnoredBy()) {
                        unignore.setVisible(true);
                    } else {
                        ignore.setVisible(true);
                    }
                }
                // Ignore is made visible whenever unignore isn't, so a friend's profile shows
                // ignore as well.
                ignore.setVisible(!unignore.isVisible());
                creditButton.update(user);
                // Diagnose: warum ist der Challenge-Button für einen Freund nicht sichtbar
                if (!creditButton.isVisible() && user.getFriend() == 1) {
                    // The reason is the first matching condition in this order; a logging failure
                    // is swallowed so it can't interrupt the button setup.
                    String reason = user.isIgnore() ? "ignored"
                            : user.getStatus() == 3 ? "opponent_busy"
                            : isBummerl ? "in_bummerl"
                            : "other";
                    try {
                        JSONObject d = new JSONObject();
                        d.put("opponentId", user.getId());
                        d.put("reason", reason);
                        SchnopsnLog.event("CHALLENGE_BTN_HIDDEN", d);
                    } catch (Throwable ignored) {}
                }
            }
        }
    }


    public void updateTeam(XMPPUser user) {
        updateTeam(user, null);
    }

    /**
     * Shows the user's team image when the team is passed in or cached; otherwise requests the
     * team status, whose reply (action 560) calls this again with the team. Without a team the
     * image is hidden and the looking-for-team label follows the user's flag.
     */
    public void updateTeam(final XMPPUser user, Team t) {
        lookingForTeamLabel.setVisible(false);
        if (user.getTeam() != null && user.getTeam() > 0) {
            SchnopsnLog.v("User " + user.getId() + " has team " + user.getTeam());
            if (t == null) {
                t = MessageReceiver.getInstance().getTeams().get(user.getTeam());
            }
            if (t != null) {
                SchnopsnLog.v("Team found, updating");
                teamImage.update(t);
                teamImage.labelBelow();
                teamImage.show();
            } else {
                SchnopsnLog.v("Team not found, querying teams!");
                MessageManager.getInstance().sendTeamStatus(user.getTeam());
            }
        } else {
            teamImage.hide();
            lookingForTeamLabel.setVisible(user.isLookingForTeam());
        }
    }


    /**
     * Opens the panel for user; isBack is true when coming from the back button, which keeps the
     * limit and doesn't push the current profile. Old tables are cleared and flags reset before
     * loadUser changes, the header is filled from the passed user at once, and cached complete
     * details are shown straight away.
     */
    public void fadeIn(final XMPPUser user, final boolean isBack, final boolean bOnline) {
        MessageManager.getInstance().checkTeamStatus();
        if (user == null) {
            SchnopsnLog.iStrange("user info fade in user == null");
            return;
        }
        if (!isBack) {
            bummerlLimit = 50;
        }
        this.bOnline = bOnline;
        if (bOnline) {
            profileImage.setEditEnabled(false);
        }

        MessageReceiver.getInstance().setCurrentProfileInfoUser(user.getId());
        SchnopsnLog.i("fadeIn User Info for " + user.getName());
        clearTable();
        userRating.disableShaking();
        // queueUser still holds the previous profile here; it is pushed only on forward
        // navigation.
        if (queueUser != null && !isBack) {
            lastUsers.add(queueUser);
        }
        back.setVisible(!lastUsers.isEmpty());
        unfriend.setVisible(false);
        friend.setVisible(false);
        ignore.setVisible(false);
        unignore.setVisible(false);
        report.setVisible(false);
        creditLabel.setVisible(false);
        showInfoText(11, false);
        teamImage.hide();

        achievementSet.update(user);
        updateTeam(user);

        isSetup = false;
        isLoadedInfo = false;
        isLoadedHistory = false;
        awaitingLazyGames = false;
        gamesRefreshPending = false;
        extendedStatsCalculating = false;
        profileOpenStart = new Date().getTime();

        reportPlayer.updateUser(user);
        // On the own profile the credit history is requested; its reply (250) is needed before the
        // receiver sets up the tables.
        if (MessageReceiver.getInstance().getMyUser() != null) {
            if (user.getId() == MessageReceiver.getInstance().getMyUser().getId()) {
                isMe = true;
                MessageManager.getInstance().sendCreditHistoryRequest();
            } else {
                isMe = false;
            }
            setUpButtons(user, false);
        } else {
            SchnopsnLog.iStrange("Fade In ProfileInfo a User is null: MyUser: " + (MessageReceiver.getInstance().getMyUser() == null) + " user " + (false));
        }

        loadUser = user;
        queueUser = user;

        fadeInLoading();
        toFront();
        if (!isVisible()) {
            fadeIn();
        }
        // The info tab is selected and the tab bar disabled until setUpTable or the give-up
        // timeout enables it again.
        updateTable(infoTable.getTable());
        tabBar.activateFirst(1);
        tabBar.setTouchable(Touchable.disabled);
        infoTable.setVisible(false);

        arrangeButtons();

        fairness.setText("");
        userTextRating.setText("");
        updateBasicInfo(user);

        // Only a cached entry with both dates counts as shown; a partial entry waits for the reply
        // like an empty one.
        XMPPUser userDetails = MessageReceiver.getInstance().getUserdat().get(loadUser.getId());
        boolean detailsAlreadyShown = false;
        if (userDetails != null && userDetails.getUserDetails() != null
                && userDetails.getUserDetails().getDateLastLogonTime() != null
                && userDetails.getUserDetails().getDateRegisteredSince() != null) {
            SchnopsnLog.i("user details are loaded");
            setUpTable();
            detailsAlreadyShown = true;
        }
        // Details immer frisch anfordern, auch wenn bereits Daten im Cache sind
        awaitingLazyGames = true;
        gamesRefreshPending = false;
        MessageManager.getInstance().sendUserDetailsRequest(user.getId(), true, 0);
        if (!detailsAlreadyShown) {
            // retry once, then unfreeze if no reply arrives
            startUserDetailsTimeout();
        }
        // Zoom on the picture is off for the own profile and on for others.
        if (isMe) {
            profileImage.disableZoom();
        } else {
            profileImage.enableZoom(10, 2);
        }

    }

    /**
     * Fills the header from the basic data that comes with the user, without waiting for details.
     */
    private void updateBasicInfo(final XMPPUser user) {
        elo.setText("" + user.getElo());
        os.update(user);
        if (user.getStars() != 0) {
            rating.setVisible(true);
            rating.updateRating(user.getStars());
        } else {
            rating.setVisible(false);
        }
        flag.update(user);
        regionBadge.update(user);
        // The OS badge follows the region badge when it shows an image, and otherwise returns to
        // its stored x.
        os.setX(regionBadge.isImageVisible() ? regionBadge.getX() + regionBadge.getWidth() + 15 : osXWithoutRegion);
        gender.update(user);

        if (user.getWRank() == 0) {
            worldRank.setVisible(false);
        } else {
            worldRank.setVisible(true);
            worldRank.setRank(user.getWRank());
        }

        // Age is whole years from the birthdate to now via a Joda Period, so a birthdate 30 years
        // and 2 months ago shows 30. A parse failure is logged and shows "-".
        if (user.getBirthdate() != null) {
            try {
                final Period period = new Period(DateTime.parse(user.getBirthdate()), new DateTime());
                if (period.getYears() < 100) { // ages of 100 and above are shown as "-"
                    age.setText("" + period.getYears());
                } else {
                    age.setText("-");
                }
            } catch (final Exception e) {
                SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
                e.printStackTrace();
                age.setText("-");
            }
        } else {
            age.setText("-");
        }
        creditLabel.updateNum((int) user.getCredits(), -1);
    }

    /**
     * Builds one rating row: picture with name, date, time, stars and comment, with a line along
     * the bottom. Tabs and line breaks in the comment become spaces. With isMe it creates the
     * editable rating and text field and stores them, with the date and time labels, in fields, so
     * it must run once in the constructor.
     */
    public SchnopsnActor getRatingElement(boolean isMe, XMPPUser xmppUser, String dateString, String timeString,
                                          int stars, String ratingText) {

        ratingText = ratingText.replaceAll("[\\t\\n\\r]+", " ");

        final SchnopsnActor group = new SchnopsnActor(gameDelegate);
        final ProfileImage profileImage = new ProfileImage(gameDelegate, profileImageListener, "ProfileInfo.getRatingElement");
        group.setSize(getWidth() - padElement, profileImage.getHeight() + 20);

        profileImage.setPosition(0, group.getHeight() / 2, Align.left);
        profileImage.initNameLabelSmall();

        if (isMe) {
            profileImage.updateMe();
        } else {
            profileImage.update(xmppUser);
        }

        final float pad = 20;
        final float w = getWidth() - padElement - profileImage.getWidth() - pad;
        final float h = profileImage.getHeight() * 0.4f;
        final SchnopsnLabel name = profileImage.getLabel();
        name.setSize(w * 0.3f, h);
        name.setPosition(profileImage.getWidth() + pad, profileImage.getY() + profileImage.getHeight(), Align.topLeft);

        final SchnopsnLabel date = gameDelegate.getAssetManager().getSmallLabelWhite();
        date.setText(dateString);
        date.setSize(w * 0.233f, h);

        alignToLeft(name, date, 0);

        final SchnopsnLabel time = gameDelegate.getAssetManager().getSmallLabelWhite();
        time.setText(timeString);
        time.setSize(w * 0.233f, h);

        alignToLeft(date, time, 0);

        final Rating rating;
        final com.badlogic.gdx.scenes.scene2d.Actor textRating;

        if (isMe) {
            myRatingTime = time;
            myRatingDate = date;
            // Rating edits send numStars / 2 for queueUser, undoing the doubling with integer
            // division, so 7 half-steps send 3.
            userRating = new Rating(gameDelegate, 1, h) {
                @Override
                public void ratingChanged() {
                    MessageManager.getInstance().sendRateUser(queueUser.getId(), userTextRating.getText(), userRating.getNumStars() / 2);
                    menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textSaveBody"), 0.5f);
                }
            };
            userRating.setEditable();

            userTextRating = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("txtFeedback"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
            userTextRating.setMoveActor(this);
            userTextRating.setMaxLength(150);
            // The rating table is untouchable while the text field is edited. Leaving without
            // Enter restores the last saved comment. Enter sets 10 half-steps when no stars are
            // set, stops the shake and sends the rating unless the text is empty.
            userTextRating.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
                @Override
                public void clicked() {
                    ratingTable.setTouchable(Touchable.disabled);
                }

                @Override
                public void typed() {

                }

                @Override
                public void done(final boolean isEnter) {
                    if (!isEnter) {
                        userTextRating.setText(myDefaultRating);
                    }
                    ratingTable.setTouchable(Touchable.enabled);
                }

                @Override
                public void enter() {
                    if (userRating.getNumStars() == 0) {
                        userRating.updateRating(10);
                    }
                    userRating.disableShaking();
                    if (!userTextRating.isEmptyText()) {
                        myDefaultRating = userTextRating.getText();
                        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textSaveBody"), 0.5f);
                        MessageManager.getInstance().sendRateUser(queueUser.getId(), userTextRating.getText(), userRating.getNumStars() / 2);
                    }
                    ratingTable.setTouchable(Touchable.enabled);
                }
            });

            rating = userRating;
            textRating = userTextRating;
            userTextRating.setText(ratingText);
        } else {
            rating = new Rating(gameDelegate, 1, h);
            final SchnopsnLabel l = getAssetManager().getSmallLabelWhite();
            l.setEllipsis(false);
            l.setAlignment(Align.left);
            l.setText(ratingText);
            textRating = l;
        }
        // Stars are shown at double scale, so 3 stars call updateRating(6).
        rating.updateRating(stars * 2);
        alignToLeft(time, rating, 0);
        textRating.setSize(w, profileImage.getHeight() * 0.6f);
        textRating.setPosition(profileImage.getWidth() + pad, 10);

        final Image line = getAssetManager().getBoxRect(group.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);

        group.addActor(profileImage);
        group.addActor(name);
        group.addActor(date);
        group.addActor(time);
        group.addActor(rating);
        group.addActor(textRating);
        group.addActor(line);
        return group;
    }

    /**
     * Header of the rating tab; the shares of 0.38 and three times 0.207 make about 1.0 of the
     * table width.
     */
    public SchnopsnActor getRatingTitleElement() {
        final Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        final float w = table.getWidth();
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtFrom"), Align.center, Globals.F_MEDIUM)).size(w * 0.38f, table.getHeight());
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtDate"), Align.center, Globals.F_MEDIUM)).size(w * 0.207f, table.getHeight());
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtTime"), Align.center, Globals.F_MEDIUM)).size(w * 0.207f, table.getHeight());
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtStars"), Align.center, Globals.F_MEDIUM)).size(w * 0.207f, table.getHeight());

        return getTableWithBackground(table);
    }

    /**
     * Builds one team-season row. The team cell uses the cached Team when present, and otherwise
     * the id, picture and name from the JSON.
     */
    public void addTeamElement(final SchnopsnTable tbl, final JSONObject data) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        final SchnopsnTableRow r = new SchnopsnTableRow();
        final Long teamid = data.optLong("teamID", 0);
        Team t = MessageReceiver.getInstance().getTeams().get(teamid);
        if (t != null) {
            r.addTeam("team", t);
        } else {
            r.addTeam("team", teamid, data.optString("teamProfile"), data.getString("teamName"));
        }

        // The season text is the name plus the seasonStart date as dd.MM.yyyy; tapping it opens
        // that season's team screen.
        String seasonName = data.getString("seasonName");
        long seasonStartMillis = data.getLong("seasonStart");
        String seasonStartDate = dateFormat.format(new Date(seasonStartMillis));
        String combinedSeasonName = seasonName + " (" + seasonStartDate + ")";

        Long bummerlWon = data.optLong("userwon", 0);
        Long bummerlPlayed = data.optLong("userplayed", 0);
        // Wins read like "6/10 (60.0%)". The caller only passes seasons with more than 0 played,
        // so the division has a non-zero divisor.
        double percentageWon = (bummerlWon * 100.0) / bummerlPlayed;
        String stat = String.format("%d/%d (%.1f%%)", bummerlWon, bummerlPlayed, percentageWon);

        r.addString("season", combinedSeasonName);
        r.addFormat("season", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
        r.addListener("season", new SchnopsnTableTapListener() {
            @Override
            public void onClicked(SchnopsnTableRow row) {
                SchnopsnLog.v("Clicked on Season " + data.optLong("seasonID"));
                gameDelegate.setScreen(new TeamScreen(gameDelegate, data.optLong("seasonID")));
            }
        });
        r.addString("rank", String.valueOf(data.optLong("rank", 0)));
        r.addString("teampoints", String.valueOf(data.optLong("teamscore", 0)));
        r.addFormat("teampoints", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
        Long playerpoints = data.optLong("userscore", 0);
        r.addString("playerpoints", String.valueOf(playerpoints));
        r.addFormat("playerpoints", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
        r.addString("wins", stat);
        r.addFormat("wins", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
        String ppg = XMPPResult.ppgString(playerpoints.doubleValue(), bummerlPlayed.longValue());
        r.addString("ppg", ppg);
        r.addFormat("ppg", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
        long mvpRank = data.optLong("mvpRank", 0);
        long mvpOf = data.optLong("mvpOf", 0);
        // MVP shows rank over total, or "-" when the rank is 0.
        r.addString("mvp", mvpRank > 0 ? mvpRank + "/" + mvpOf : "-");
        r.addFormat("mvp", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));

        tbl.addRow(r);
    }

    /**
     * Width shares sum to 1.0. Every column except team and MVP can be sorted, with custom
     * comparators for the season and win-percentage columns.
     */
    public void setupTeamTableColumns(SchnopsnTable table) {
        table.clearTable();
        table.addColumn(TranslationManager.translate("teamProfileHeadingTeam"), "team", 0.30f, Align.center, Globals.F_MEDIUM);
        table.addColumn(TranslationManager.translate("teamProfileHeadingSeason"), "season", 0.12f, Align.center, Globals.F_MEDIUM).makeSortable(SchnopsnTableRowSorter.seasonComparator());
        table.addColumn(TranslationManager.translate("teamProfileHeadingRank"), "rank", 0.07f, Align.center, Globals.F_SMALL).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("teamProfileHeadingTeampoints"), "teampoints", 0.10f, Align.center, Globals.F_VERY_SMALL_SHADOW).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("teamProfileHeadingPlayerpoints"), "playerpoints", 0.11f, Align.center, Globals.F_VERY_SMALL_SHADOW).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("teamProfileHeadingWins"), "wins", 0.12f, Align.center, Globals.F_VERY_SMALL_SHADOW).makeSortable(SchnopsnTableRowSorter.percentBracketComparator());
        table.addColumn(TranslationManager.translate("tournPointPerGame"), "ppg", 0.09f, Align.center, Globals.F_VERY_SMALL_SHADOW).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("teamProfileHeadingMvp"), "mvp", 0.09f, Align.center, Globals.F_VERY_SMALL_SHADOW);
        table.setWidth(getWidth());
        table.addHeading();
    }

    /**
     * Builds the tournament tab: a 4 × 9 grid with a header row of icons and one counter row each
     * for the daily, weekly and monthly types, then a titled list of past tournaments whose cells
     * open that tournament. An empty table is returned when the cached user has no tournament
     * stats.
     */
    public Table getTournamentTileElement(final XMPPUser user) {
        XMPPUser mergedUser = MessageReceiver.getInstance().getUserdat().get(loadUser.getId());
        if (mergedUser.getUserDetails().getTournamentStats() == null) {
            return new Table(); // nothing is there
        }

        final XMPPTournamentUserStats s = user.getUserDetails().getTournamentStats();

        // Strings starting with $ are image asset paths that getCell draws as images; the rest are
        // shown as text.
        final String[][] texts = {
                {
                        "",
                        "$png/ui/participated",
                        "$png/ui/all_games_played",
                        "$png/ui/top_200",
                        "$png/ui/top_100",
                        "$png/ui/top_50",
                        "$png/ui/top_10",
                        "$png/ui/top_5",
                        "$png/ui/wins"
                },
                {
                        "$png/ui/daily",
                        Integer.toString(s.getDailyParticipated()),
                        Integer.toString(s.getDailyFullGames()),
                        Long.toString(s.getDailyStats().get(200L)),
                        Long.toString(s.getDailyStats().get(100L)),
                        Long.toString(s.getDailyStats().get(50L)),
                        Long.toString(s.getDailyStats().get(10L)),
                        Long.toString(s.getDailyStats().get(5L)),
                        Long.toString(s.getDailyStats().get(1L))
                },
                {
                        "$png/ui/weekly",
                        Integer.toString(s.getWeeklyParticipated()),
                        Integer.toString(s.getWeeklyFullGames()),
                        Long.toString(s.getWeeklyStats().get(200L)),
                        Long.toString(s.getWeeklyStats().get(100L)),
                        Long.toString(s.getWeeklyStats().get(50L)),
                        Long.toString(s.getWeeklyStats().get(10L)),
                        Long.toString(s.getWeeklyStats().get(5L)),
                        Long.toString(s.getWeeklyStats().get(1L))
                },
                {
                        "$png/ui/monthly",
                        Integer.toString(s.getMonthlyParticipated()),
                        Integer.toString(s.getMonthlyFullGames()),
                        Long.toString(s.getMonthlyStats().get(200L)),
                        Long.toString(s.getMonthlyStats().get(100L)),
                        Long.toString(s.getMonthlyStats().get(50L)),
                        Long.toString(s.getMonthlyStats().get(10L)),
                        Long.toString(s.getMonthlyStats().get(5L)),
                        Long.toString(s.getMonthlyStats().get(1L))
                }
        };


        // pattern[i][o] gives a background to the header row and to the first column.
        final boolean[][] pattern = {
                {true, true, true, true, true, true, true, true, true},
                {true, false, false, false, false, false, false, false, false},
                {true, false, false, false, false, false, false, false, false},
                {true, false, false, false, false, false, false, false, false}
        };

        final Table tournamentTable = getTournamentTable(texts, pattern);

        // The rank history columns span 4, 2, 2 and 1 of nine equal columns, matching the grid
        // above.
        final float w = tournamentTable.getWidth();
        final float columnWidth = w / 9;
        final float nameWidth = columnWidth * 4;
        final float rankWidth = columnWidth * 2;
        final float scoreWidth = columnWidth * 2;
        final float winsWidth = columnWidth * 1;

        tournamentTable.add(getCell(TranslationManager.translate("txtTournamentTableTitle"), w, tournamentTable.getHeight(), false)).colspan(9).row();
        tournamentTable.add(getCell(TranslationManager.translate("txtTournamentTableName"), nameWidth, tournamentTable.getHeight(), true)).colspan(4);
        tournamentTable.add(getCell(TranslationManager.translate("txtTournamentTableRank"), rankWidth, tournamentTable.getHeight(), true)).colspan(2);
        tournamentTable.add(getCell(TranslationManager.translate("txtTournamentTableScore"), scoreWidth, tournamentTable.getHeight(), true)).colspan(2);
        tournamentTable.add(getCell(TranslationManager.translate("txtTournamentTableWins"), winsWidth, tournamentTable.getHeight(), true)).colspan(1).row();
        List<XMPPTournamentUserRank> l = s.getRankhist();
        for (final XMPPTournamentUserRank r : l) {
            ClickListener listener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.v("Showing tournament: " + r.getTournamentID());
                    XMPPTournament tournament = MessageReceiver.getInstance().getTournamentById(r.getTournamentID());
                    menuScreenDelegate.getTournamentInfo().fadeInOlderTournament(tournament, r);
                }
            };
            tournamentTable.add(getCell(r.tournamentName(), nameWidth, tournamentTable.getHeight(), false, listener)).colspan(4);
            tournamentTable.add(getCell(r.getRank() + ". / " + r.getParticipants(), rankWidth, tournamentTable.getHeight(), false, listener)).colspan(2);
            tournamentTable.add(getCell(Integer.toString(r.getScore()), scoreWidth, tournamentTable.getHeight(), false, listener)).colspan(2);
            tournamentTable.add(getCell(r.getBummerlsWon() + " / " + r.getBummerlsPlayed(), winsWidth, tournamentTable.getHeight(), false, listener)).colspan(1).row();
        }
        tournamentTable.setHeight(tournamentTable.getPrefHeight());
        return tournamentTable;
    }

    /**
     * Cell width is the table width divided by the nine entries of a row, and every cell takes the
     * table's bar height.
     */
    private Table getTournamentTable(final String[][] texts, final boolean[][] pattern) {
        final Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        final float w = table.getWidth();
        final float horizontalCellSize = w / texts[1].length;
        for (int i = 0; i < texts.length; i++) {
            for (int o = 0; o < texts[i].length; o++) {
                table.add(getCell(texts[i][o], horizontalCellSize, table.getHeight(), pattern[i][o]));
            }
            table.row();
        }
        return table;
    }

    /**
     * Same cell as below, with the click listener added to the whole cell.
     */
    private SchnopsnActor getCell(final String text, final Float width, final Float height, final boolean withBackground, ClickListener listener) {
        final SchnopsnActor cell = getCell(text, width, height, withBackground);
        cell.addListener(listener);
        return cell;
    }

    /**
     * Text starting with $ becomes an image fitted to 80% of the cell's smaller side, aspect kept
     * and centered; a 200 × 100 image in a 100 × 80 cell becomes 64 × 32 at (18, 24). Other text
     * becomes a wrapped centered label. The optional background is one unit wider than the cell.
     */
    private SchnopsnActor getCell(final String text, final Float width, final Float height, final boolean withBackground) {
        final SchnopsnActor group = new SchnopsnActor(gameDelegate);
        group.setSize(width, height);
        if (withBackground) {
            final Image bg = getAssetManager().getBoxRect(width + 1, height, Globals.C_TRANSPARENT_MEDIUM);
            bg.setPosition(group.getWidth() / 2, 0, Align.bottom);
            group.addActor(bg);
        }
        if (text != null && text.startsWith("$")) {
            String realText = text.substring(1);
            final Image img = getAssetManager().getImage(realText);
            float minSize = Math.min(width, height);
            float scale = 0.8f;
            if (img.getPrefWidth() > img.getPrefHeight()) {
                float ratio = img.getPrefHeight() / img.getPrefWidth();
                img.setWidth(minSize * scale);
                img.setHeight(minSize * ratio * scale);
            } else {
                float ratio = img.getPrefWidth() / img.getPrefHeight();
                img.setHeight(minSize * scale);
                img.setWidth(minSize * ratio * scale);
            }
            img.setPosition((width - img.getWidth()) / 2f, (height - img.getHeight()) / 2f);
            img.setAlign(Align.center);
            group.addActor(img);
        } else {
            SchnopsnLabel label = getAssetManager().getAlignLabel(text, Align.center, Globals.F_MEDIUM);
            label.setSize(width, height);
            label.setWrap(true);
            group.addActor(label);
        }
        return group;
    }

    /**
     * Closing forgets the back stack and clears the current profile id in MessageReceiver before
     * clearing the tables, so the next opening starts with an empty stack.
     */
    @Override
    public void fadeOut() {
        queueUser = null;
        lastUsers.clear();
        MessageReceiver.getInstance().setCurrentProfileInfoUser(null);
        clearTable();
        super.fadeOut();
    }

    /**
     * Disposes and empties every tab table, cancels the details timeout and blanks info rows 1 to
     * 11.
     */
    private void clearTable() {
        cancelUserDetailsTimeout();
        dispose(historyTable, "ProfileInfo.HistoryTable");
        dispose(meStatsTable, "ProfileInfo.meStatsTable");
        dispose(ratingTable, "ProfileInfo.ratingTable");
        dispose(statsTable, "ProfileInfo.statsTable");
        dispose(tournamentTable, "ProfileInfo.tournamentTable");
        dispose(teamTable, "ProfileInfo.teamTable");
        statsTable.clear();
        ratingTable.clear();
        meStatsTable.clear();
        meStatsWrapperTable.clear();
        historyTable.clear();
        tournamentTable.clear();
        teamTable.clear();
        extendedStatsTable.clear();

        for (int i = 1; i <= 11; i++) {
            setInfoText(i, "", true);
        }
    }

    /**
     * Also hides the credit button at once; setUpButtons won't show it again while isBummerl is
     * set.
     */
    public void setBummerl(final boolean bummerl) {
        isBummerl = bummerl;
        creditButton.setVisible(false);
    }

    public void updateBottomElement() {
    }

    /**
     * Disposes the own rating row built once in the constructor.
     */
    @Override
    public int disposeActor() {
        return recursivelyDispose(myRatingElement);
    }
}

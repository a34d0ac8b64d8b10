package com.galmemex.schnopsn.actors.ui;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.FluidDataManager;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InviteTracking;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Team screen with tabbed contents, a season widget and join/play buttons. When onlySeasonTableId
 * > 0 it builds a standings-only view: the tab bar, exit button, join/play buttons and credits box
 * are not added, and only the league info and standings contents exist.
 */
public class TeamScreenActor extends MenuScreenActor {

    /**
     * When true, the player search dialog opens once the initial content is built.
     */
    private static boolean playerSearchRequested = false;
    /**
     * When true, the founder's guide is shown once the initial content is built.
     */
    private static boolean founderGuideRequested = false;

    /**
     * Set to a team ID to auto-show TeamInfo popup when team data is loaded.
     */
    private long showTeamId = 0;

    interface tabContent {

        void updateContent();

        void refreshContent();

        SchnopsnActor getActor();

        String getId();
    }


    private Button menu, playButton;

    private Team team;
    private TeamSeason season;
    private Image colorSpriteTop;
    private TabBar tabBar;

    private HashMap<String, tabContent> contents;
    private tabContent currentContent;
    private Stack contentStack;
    private int selectedLeague;

    private SeasonWidget seasonWidget;

    private CreditsBox creditsBox;

    private JSONArray standings;

    private TeamInfo teamInfo;
    private TeamImageListener teamImageListener;

    private YesNoBox yesNoBox;

    private long onlySeasonTableId;

    private SchnopsnLabel joinPriceLabel;
    private YesBox infoBox;
    Image creditsIcon;
    Button joinLigaButton;

    private PlayerSearchCenter playerSearchCenter;


    /**
     * The image listener is created once and reused, but each call creates and adds a new
     * TeamInfo. The listener passes selectedLeague + 1 as the league level.
     */
    private void initTeaminfo() {
        SchnopsnLog.v("Team Info intitialized");
        if (teamImageListener == null) {
            teamImageListener = new TeamImageListener() {
                @Override
                public void clicked(Team team, int where) {
                    MessageManager.getInstance().sendTeamSeasonGames(team.getId(), season.getId());
                    teamInfo.toFront();
                    teamInfo.fadeIn(team, season, standings, selectedLeague + 1);
                }
            };
        }

        teamInfo = new TeamInfo(gameDelegate, profileImageListener, menuScreenDelegate);

        addActor(teamInfo);
    }

    private void seasonGotten() {
        SchnopsnLog.i("SEASON INFO GOTTEN");
        // Prefetch only the selected League ranking asynchronously, then continue
        Long preTId = null, preLId = null;
        // A ranking is only requested for a RUNNING season, for the user's own league if there is
        // one, otherwise for the first league.
        if (season != null && season.getStatus() != null && season.getStatus().equalsIgnoreCase("RUNNING")) {
            if (season.getMyLeague() != null) {
                preTId = season.getMyLeague().getTournamentID();
                preLId = season.getMyLeague().getId();
            } else if (season.getLeagues() != null && season.getLeagues().size() > 0) {
                preTId = season.getLeagues().get(0).getTournamentID();
                preLId = season.getLeagues().get(0).getId();
            }
        }
        if (preTId != null) {
            FluidDataManager.getInstance().getLeagueRankingAsync(preTId, preLId, rows -> {
                seasonGottenBuild();
            });
        } else {
            seasonGottenBuild();
        }
    }

    private void seasonGottenBuild() {
        fillInitialContent();
        if (season != null) {
            joinPriceLabel.setText(TranslationManager.translate("lblParticipationCost") + ": " + season.getCostCredits());
            joinPriceLabel.setVisible(season.isAllowJoin());
            creditsIcon.setVisible(season.isAllowJoin());
            joinLigaButton.setVisible(season.isAllowJoin());
            playButton.setVisible(season.isAllowPlay());


            if (season.getStatus().equalsIgnoreCase("RUNNING")) {
                if (season.getMyLeague() != null) {
                    // Populate list with ranking data
                    standings = FluidDataManager.getInstance().getLeagueRanking(season.getMyLeague().getTournamentID(), season.getMyLeague().getId());
                    updateMySeasonStatus();
                }
                MessageManager.getInstance().sendTournamentListRequest(SchnopsnSettingsData.getInstance().getServerUserID());
            }

            // Check if a specific onlySeasonTableId was requested AND we have a showTeamId AND the Team object is loaded
            boolean willAutoShowPopup = onlySeasonTableId > 0 && showTeamId > 0 && teamInfo != null
                    && MessageReceiver.getInstance().getTeams().get(showTeamId) != null;

            if (!willAutoShowPopup) {
                loadingBox.fadeOut();
            }
            // In the standings-only flow, team history is never requested.
            if (onlySeasonTableId > 0) {
                // When opened for the special onlySeasonTableId flow, send user either to standings or league list
                if (season.getStatus().equalsIgnoreCase("PRESEASON")) {
                    setFocus("liga");
                } else {
                    setFocus("standings");
                }

                // Check if we should auto-show TeamInfo popup for a specific team
                if (showTeamId > 0) {
                    Team teamToShow = MessageReceiver.getInstance().getTeams().get(showTeamId);
                    if (teamToShow != null && teamInfo != null) {
                        SchnopsnLog.i("TeamScreenActor: Auto-showing TeamInfo for team " + teamToShow.getTeamName() + " (ID: " + showTeamId + ")");
                        // Request team games before showing TeamInfo
                        MessageManager.getInstance().sendTeamSeasonGames(teamToShow.getId(), season.getId());
                        // Determine league level for the team
                        int leagueLevel = 1; // default
                        if (season.getMyLeague() != null) {
                            leagueLevel = (int) season.getMyLeague().getLevel();
                        } else if (season.getLeagues() != null && season.getLeagues().size() > 0) {
                            leagueLevel = (int) season.getLeagues().get(0).getLevel();
                        }
                        teamInfo.toFront();
                        teamInfo.fadeIn(teamToShow, season, standings, leagueLevel);
                        loadingBox.fadeOut();

                        // Reset showTeamId after showing to prevent re-showing on subsequent loads
                        showTeamId = 0;
                    } else {
                        SchnopsnLog.w("TeamScreenActor: Could not find team with ID " + showTeamId + " to show TeamInfo");
                        loadingBox.fadeOut();
                    }
                }
            } else {
                MessageManager.getInstance().sendTeamHistory();
            }
        }
    }


    private void updateMySeasonStatus() {
        seasonWidget.update(season, team, standings);
    }

    /**
     * Builds everything once, guarded by tabBar being null. Later calls do nothing, even if the
     * season status has changed since.
     */
    private void fillInitialContent() {
        SchnopsnLog.v("Fill inital Content tab bar is null " + (tabBar == null));
        if (tabBar == null) {
            tabBar = new TabBar(gameDelegate);
            // Tab order fixes the indices: 0 users, 1 chat, 2 history, 3 standings or league
            // signup depending on the season status.
            tabBar.setPosition(0, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
            tabBar.addButton("png/ui/tab_team_list_up", "png/ui/tab_team_list_down", new TabBarListener() {
                @Override
                public void onTab() {
                    setFocus("users");
                }
            });
            tabBar.addButton("png/ui/tab_team_chat_up", "png/ui/tab_team_chat_down", new TabBarListener() {
                @Override
                public void onTab() {
                    setFocus("chat");
                }
            });
            tabBar.addButton("png/ui/tab_team_transactions_up", "png/ui/tab_team_transactions_down", new TabBarListener() {
                @Override
                public void onTab() {
                    setFocus("history");
                }
            });

            if (season.getStatus().equalsIgnoreCase("RUNNING")) {
                tabBar.addButton("png/ui/tab_team_standings_up", "png/ui/tab_team_standings_down", new TabBarListener() {
                    @Override
                    public void onTab() {
                        setFocus("standings");
                    }
                });
            } else {
                tabBar.addButton("png/ui/tab_team_season_add_up", "png/ui/tab_team_season_add_down", new TabBarListener() {
                    @Override
                    public void onTab() {
                        setFocus("liga");
                    }
                });
            }

            // Background color strip along the top edge, right of the tab bar
            colorSpriteTop = getAssetManager().getBoxRect(getWidth() - 996f, Globals.EXIT_HEIGHT_PLUS, Globals.C_TRANSPARENT_LIGHT);
            colorSpriteTop.setPosition(996f, getHeight(), Align.topLeft);
            alignToRight(tabBar, colorSpriteTop, 0);

            //TabBar is done move image
            tabBar.arrangeButtons();
            // In the standings-only view the bar and the strip are built but not added. Their
            // sizes are still used below for the content stack and the season widget.
            if (onlySeasonTableId == 0) {
                addActor(tabBar);
                addActor(colorSpriteTop);
            }
            infoBox = new YesBox(gameDelegate, 1100, 750);
            alignToCenter(infoBox);

            menu = gameDelegate.getAssetManager().getButton("png/ui/button_small_exit_up", "png/ui/button_small_exit_down");
            menu.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y - 3, Align.topRight);
            menu.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    navigateBack();
                }
            });
            if (onlySeasonTableId == 0) {
                addActor(menu);
            }

            // Join League button and price label. Can be displayed or hidden depending on the status.
            joinPriceLabel = getAssetManager().getVerySmallLabelWhite();
            // This text is overwritten with the season's cost in seasonGottenBuild.
            joinPriceLabel.setText(TranslationManager.translate("lblParticipationCost") + ": 100");
            creditsIcon = getAssetManager().getImage("png/ui/credit");
            creditsIcon.setSize(100, 100);
            joinLigaButton = getAssetManager().getSmallTextButton(TranslationManager.translate("btnRegister"), "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
            joinLigaButton.setWidth(joinLigaButton.getWidth() * 0.85f);
            // Play button
            playButton = getAssetManager().getBigTextButton(TranslationManager.translate("btPlay"), "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
            playButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    // Send a play signal to the server
                    MessageManager.getInstance().sendTeamPlay(team, season.getMyLeague());
                    menuScreenDelegate.fadeInLoadingBox();
                }
            });
            joinLigaButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    // The join confirmation is only offered when the team balance covers the cost.
                    // The yes handler sends the join and then asks for season info again.
                    if (team.getBalance() >= season.getCostCredits()) {
                        yesNoBox.setInfoBoxListener(new InfoBoxListener() {
                            @Override
                            public void yes() {
                                MessageManager.getInstance().sendSeasonJoin(team.getId(), season.getId());
                                MessageManager.getInstance().sendSeasonInfo(false);
                                loadingBox.addBoxTextQueueAndFadeIn(team.getTeamName(), TranslationManager.translate("teamJoinLoadingText"), null, "TeamScreen.teamJoinLoading");
                            }

                            @Override
                            public void no() {
                            }
                        });
                        yesNoBox.setBoxText(TranslationManager.translate("teamJoinQuestionTitle"), TranslationManager.translate("teamJoinQuestionText", String.valueOf(season.getCostCredits()), String.valueOf(team.getBalance()) + " "));
                        yesNoBox.fadeIn();
                    } else {
                        int memberCnt = team.getMembers().size();
                        String bodyTxt = TranslationManager.translate("txtNotEnoughCreditsToRegister", team.getBalance(), season.getCostCredits());
                        // With fewer than 5 members, a second reason is appended to the
                        // not-enough-credits text.
                        if (memberCnt < 5) {
                            bodyTxt += ". " + TranslationManager.translate("txtNotEnoughMembersToRegister");
                        }
                        infoBox.setBoxText(TranslationManager.translate("titleNotEnoughCreditsToRegister"), bodyTxt);
                        infoBox.fadeIn();
                    }
                }
            });
            alignToRight(playButton, menu, Globals.EXIT_PAD_X);
            alignToRight(joinLigaButton, menu, Globals.EXIT_PAD_X);

            // Price label. Set the position after knowing the joinLigaButton width
            joinPriceLabel.setAlignment(Align.right);
            // Placed after joinLigaButton has been shrunk to 85% and aligned, so the label lines
            // up with its final right edge, 5 px past it and 13 px below.
            joinPriceLabel.setPosition(joinLigaButton.getX() + joinLigaButton.getWidth() + 5, joinLigaButton.getY() - 13, Align.right);

            if (onlySeasonTableId == 0) {
                addActor(playButton);
                addActor(joinLigaButton);
            }


            // Initialize season widget
            seasonWidget = new SeasonWidget(gameDelegate, playButton.getX() - (tabBar.getX() + tabBar.getWidth()), 100);

            // Initialize contents map
            contents = new HashMap<>();

            SchnopsnLog.v("Contents created");

            contentStack = new Stack();
            // The stack height leaves room for the top strip. In the standings-only view the stack
            // is raised by that same height.
            contentStack.setSize(getWidth(), getHeight() - colorSpriteTop.getHeight());
            alignToTop(tabBar, contentStack, 0);

            float contentStackPosY = 0;
            if (onlySeasonTableId > 0) {
                // When in the special league-only view, shift by the height of the top color sprite
                contentStackPosY = colorSpriteTop.getHeight();
            }
            contentStack.setPosition(0, contentStackPosY);
            addActor(contentStack);

            // Add info box
            addActor(infoBox);

            // Add contents
            addContent(new LigaInfoContent(gameDelegate));
            if (onlySeasonTableId == 0) {
                addContent(new historyTabContent(gameDelegate));
                addContent(new chatTabContent(gameDelegate));
                if (canUseTeamAdminChat()) {
                    addContent(new adminChatTabContent(gameDelegate));
                }
                addContent(new memberTabContent(gameDelegate));
            }
            addContent(new LigaStandingsContent(gameDelegate));
            if (onlySeasonTableId == 0) {
                creditsBox = new CreditsBox(gameDelegate);
                creditsBox.fadeOut();
                alignToCenter(creditsBox);
                addActor(creditsBox);
            }
            // Activate first content
            tabBar.activateIndex(0);
            if (onlySeasonTableId > 0) {
                SchnopsnLog.v("Going to standings");
                setFocus("standings");
            } else {
                setFocus("users");

                // Open a pending player search, otherwise a pending founder's guide
                if (playerSearchRequested) {
                    playerSearchRequested = false;
                    if (currentUserAdmin()) {
                        playerSearchCenter.fadeIn("message");
                    }
                } else if (founderGuideRequested) {
                    founderGuideRequested = false;
                    if(currentUserAdmin()) {
                        showFounderGuide();
                    }
                }
            }

            addActor(seasonWidget);
            seasonWidget.update(season, team, standings);

            // Position the seasonWidget
            if (onlySeasonTableId == 0) {
                seasonWidget.setPosition(tabBar.getX() + tabBar.getWidth(), getHeight() - 100);
            } else {
                seasonWidget.setPosition(10, getHeight() - 100);
            }

        }
    }

    /**
     * Ids must be unique. The map keeps only the last content per id, and setFocus hides only
     * mapped contents.
     */
    private void addContent(tabContent content) {
        contents.put(content.getId(), content);
        contentStack.add(content.getActor());
        setFocus(content);
    }

    /**
     * The id must name an added content. An unknown id, or one not built in the standings-only
     * view, gives null and fails in setFocus.
     */
    private void setFocus(String id) {
        setFocus(contents.get(id));
    }

    /**
     * currentContent is updated last so leavingAdmin sees the previous tab. The leave is sent
     * before the switch and the enter after updateContent. Admin-to-admin sends neither.
     */
    private void setFocus(tabContent content) {
        boolean leavingAdmin = currentContent != null && "adminchat".equals(currentContent.getId());
        boolean enteringAdmin = content != null && "adminchat".equals(content.getId());

        // Admin chat: unsubscribe when leaving, subscribe when entering
        if (leavingAdmin && !enteringAdmin) {
            MessageManager.getInstance().sendAdminChatLeave();
        }

        for (tabContent c : contents.values()) {
            c.getActor().setVisible(false);
        }
        content.getActor().setVisible(true);
        content.updateContent();

        if (enteringAdmin && !leavingAdmin) {
            MessageManager.getInstance().sendAdminChatEnter();
        }

        currentContent = content;
    }


    @Override
    public void afterLogon() {
        super.afterLogon();
        SchnopsnLog.v("Team Screen after logon");

        if (bottomElement != null) {
            bottomElement.setVisible(false);
        }
    }

    protected SchnopsnActor getTextTitle(String text, boolean withBackground) {
        SchnopsnActor title = new SchnopsnActor(gameDelegate);
        title.setSize(getWidth(), Globals.BAR_HEIGHT);

        Image image = gameDelegate.getAssetManager().getBoxRect(title.getWidth(), title.getHeight(), Globals.C_TRANSPARENT_MEDIUM);
        SchnopsnLabel label = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);

        label.setSize(image.getWidth(), image.getHeight());
        label.setText(text);

        if (withBackground)
            title.addActor(image);

        title.addActor(label);
        return title;
    }

    protected SchnopsnActor getTextImageTitle(String text, boolean withBackground, Image img) {

        SchnopsnActor title = getTextTitle(text, withBackground);

        // This mutates the caller's image. Passing the same image twice shrinks it to 0.35 × 0.35
        // of its size.
        img.setSize(img.getWidth() * 0.35f, img.getHeight() * 0.35f);

        // The image is shifted left 30 px per character. A 10-character text puts it 300 px left
        // of getWidthH().
        img.setPosition(getWidthH() - text.length() * 30, 10);

        title.addActor(img);

        return title;
    }

    protected Actor getParentMenuActor() {
        return this;
    }

    public void inviteUsers() {
        JSONObject params = new JSONObject();
        params.put("teamid", team.getId());
        params.put("teamname", team.getTeamName());
        params.put("teamcode", team.getTeamCode());

        // The click is logged before the checks, so it is logged even when no link is created.
        SchnopsnLog.logScreen("CLICK_TEAM_INVITE_FRIENDS", params);
        XMPPUser me = MessageReceiver.getInstance().getMyUser();

        // Aktuellen Eingeloggten User (Als Absender) ermitteln
        String uid = String.valueOf(me.getId());
        String username = me.getName();
        String teamName = team.getTeamName();
        String teamCode = team.getTeamCode();

        // Team codes shorter than 3 characters end the invite silently.
        if ((uid == null) || (uid.isEmpty()) || (teamCode.length() < 3)) {
            return;
        }



        // Passthrough Parameter an die App
        Map<String, String> passthroughParams = new HashMap<>();
        passthroughParams.put("teamCode", teamCode);
        passthroughParams.put("invitedBy", uid);

        String title = TranslationManager.translate("inviteTeamLinkTitle", teamName);
        String message = TranslationManager.translate("inviteTeamLinkText", username, teamName, teamCode);

        // The invite source is recorded before the share link is requested.
        InviteTracking.setNextSource("team", null);
        InviteTracking.shareOpened("team", null);
        gameDelegate.getGameListener().createDynamicShareLink(SchnopsnSettingsData.getInstance().getInviteTeamLink(), uid,
                username, passthroughParams, title, message, null);
    }

    class memberTabContent extends SchnopsnActor implements tabContent {

        private final Table membersTable;
        private final Table membersHeadingTable;
        private final SchnopsnScrollPane scrollPane;
        private final SchnopsnLabel teamNameHeading;
        private final SchnopsnLabel teamCodeText;
        private final SchnopsnLabel teamCodeCode;
        Button btSettings, btInvite, btSearchPlayers;
        private final SchnopsnLabel averageEloText;
        private final SchnopsnLabel averageEloValue;
        private final SchnopsnLabel worldRankText;
        private final SchnopsnLabel worldRankValue;
        private final SchnopsnLabel teamScoreText;
        private final SchnopsnLabel teamScoreValue;
        private final SchnopsnLabel lastSeasonText;
        private final SchnopsnLabel lastSeasonValue;
        float[] columWidths = new float[]{0.34f, 0.05f, 0.1f, 0.1f};
        float[] columnWidthApplicant = new float[]{0.27f, 0.25f, 0.1f, 0.1f};
        float pad = 0.01f;
        private Button btEdit;
        private Button btOK;
        private SchnopsnTextfield editText;
        boolean bEditing = false;
        Long lastElevateID = null;

        /**
         * computePrefSize must run before the preferred size is read. The edit button sits 25 px
         * right of the heading text, and the text field ends 10 px left of it. While editing, the
         * heading is hidden and the field and OK button are shown. When editing is not allowed,
         * the heading's visibility is left unchanged.
         */
        public void repositionEditButton() {
            if (isEditAllowed()) {
                teamNameHeading.computePrefSize();
                SchnopsnLog.v("Prefsize x is " + teamNameHeading.getPrefSize().x);
                btEdit.setPosition(teamNameHeading.getX() + teamNameHeading.getPrefSize().x + 25, teamNameHeading.getY() + (teamNameHeading.getPrefSize().y / 2), Align.bottomLeft);
                editText.setSize(btEdit.getX() - 10, 80);
                editText.setText(teamNameHeading.getText().toString());
                btOK.setSize(75, 75);
                btOK.setPosition(btEdit.getX(), btEdit.getY() + 12, Align.left);
                btEdit.setVisible(!bEditing);
                editText.setVisible(bEditing);
                btOK.setVisible(bEditing);
                teamNameHeading.setVisible(!bEditing);
            } else {
                btEdit.setVisible(false);
                editText.setVisible(false);
                btOK.setVisible(false);
            }
        }

        public void textDone() {
            SchnopsnLog.v("Name entered!");
            String name = editText.getText();
            // Names of 2 characters or fewer are ignored, and an unchanged name is not sent. The
            // heading is updated locally before the server handles the change.
            if (name.length() > 2) {
                if (!StringUtils.equals(teamNameHeading.getText(), name)) {
                    SchnopsnLog.v("Name changed!");
                    teamNameHeading.setText(name);
                    SchnopsnLog.logScreen("INLINE_TEAM_NAME_CHANGE");
                    MessageManager.getInstance().sendTeamChange(name);
                }
            }
            // Edit mode ends even when the name was rejected.
            bEditing = false;
            repositionEditButton();
        }


    }

}

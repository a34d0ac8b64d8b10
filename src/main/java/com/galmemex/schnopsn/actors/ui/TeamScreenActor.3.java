package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamMember;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.TeamScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class TeamScreenActor extends MenuScreenActor {
    private final float padElement = 1.5F * Globals.EXIT_PAD_X;
    private PlayerSearchCenter playerSearchCenter;
    private Team team;
    private TeamSeason season;
    private Image colorSpriteTop;
    private Stack contentStack;
    private TeamImage image;
    private JSONArray standings;
    private TeamSettingsBox teamSettingsBox;

    /**
     * A tab that the team screen can stack in contentStack. updateContent rebuilds the tab from
     * the current team, and getId names the tab.
     */
    interface tabContent {
        void updateContent();

        void refreshContent();

        SchnopsnActor getActor();

        String getId();
    }

    /**
     * The members tab. It shows the team heading (name, code, rank figures, action buttons) above
     * a scrollable table of applicants and members.
     */
    class memberTabContent extends SchnopsnActor implements tabContent {

        private final Table membersTable;
        private final Table membersHeadingTable;
        private final SchnopsnScrollPane scrollPane;
        private final SchnopsnLabel teamNameHeading;
        private final SchnopsnLabel teamCodeText;
        private final SchnopsnLabel teamCodeCode;
        Button btSettings;
        Button btInvite;
        Button btSearchPlayers;
        private final SchnopsnLabel averageEloText;
        private final SchnopsnLabel averageEloValue;
        private final SchnopsnLabel worldRankText;
        private final SchnopsnLabel worldRankValue;
        private final SchnopsnLabel teamScoreText;
        private final SchnopsnLabel teamScoreValue;
        private final SchnopsnLabel lastSeasonText;
        private final SchnopsnLabel lastSeasonValue;
        private Button btEdit;
        private Button btOK;
        private SchnopsnTextfield editText;

        boolean bEditing = false;

        public memberTabContent(final GameDelegate gameDelegate) {
            super(gameDelegate);
            // The constructor reads the outer contentStack and colorSpriteTop, so both must be set
            // before this tab is built.
            setSize(contentStack.getWidth(), contentStack.getHeight());

            teamNameHeading = gameDelegate.getAssetManager().getBigLabel(Globals.C_BROWN);
            teamNameHeading.setAlignment(Align.bottomLeft);
            teamNameHeading.setPosition(0, 0);


            btEdit = getAssetManager().getButton("png/ui/edit", "png/ui/edit");
            btOK = getAssetManager().getButton("png/ui/button_small_accept_up", "png/ui/button_small_accept_down");
            btEdit.setVisible(false);
            // Clicking only enters edit mode when isEditAllowed passes. The button is then
            // repositioned for the edit state and the keyboard is opened for editText.
            btEdit.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (isEditAllowed()) {
                        bEditing = true;
                        repositionEditButton();
                        editText.popupKeyboard();
                    }
                }
            });

            btOK.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    textDone();
                }
            });

            // editText is assigned here, after the edit listener that uses it, but before any
            // click can reach that listener.
            editText = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);

            SchnopsnActor heading = new SchnopsnActor(gameDelegate);
            heading.setWidth(500f);
            heading.setHeight(80f);
            editText.setPosition(teamNameHeading.getX(), teamNameHeading.getY());
            editText.setSize(heading.getWidth() - btOK.getWidth(), heading.getHeight());

            btOK.setVisible(false);
            editText.setVisible(false);

            heading.addActor(editText);
            heading.addActor(btEdit);
            heading.addActor(btOK);
            heading.addActor(teamNameHeading);

            editText.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
                @Override
                public void typed() {
                }

                @Override
                public void enter() {
                    // Enter gives the keyboard focus back to the field rather than finishing the
                    // edit. Finishing goes through done or the OK button.
                    getStage().setKeyboardFocus(editText);
                }

                @Override
                public void clicked() {
                }

                @Override
                public void done(boolean isEnter) {
                    textDone();
                }
            });

            teamCodeText = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
            teamCodeCode = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            teamCodeCode.setAlignment(Align.left);


            averageEloText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            averageEloText.setAlignment(Align.left);
            worldRankText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            worldRankText.setAlignment(Align.left);
            teamScoreText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            teamScoreText.setAlignment(Align.left);

            averageEloValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
            worldRankValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
            teamScoreValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);


            lastSeasonText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            lastSeasonText.setAlignment(Align.left);
            lastSeasonValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);

            image = new TeamImage(gameDelegate, 240f, 240f, new TeamImageListener() {
                @Override
                public void clicked(final Team team, int where) {
                    Team mine = MessageReceiver.getInstance().getCurrentTeam();
                    // Only admins can change the logo. Non-admins are turned away before the team
                    // ids are compared.
                    if (!currentUserAdmin()) return;

                    // The photo picker opens only when the clicked team is the viewer's own
                    // current team.
                    if (mine != null && mine.getId() != null && mine.getId().equals(team.getId())) {
                        SchnopsnLog.i("GETTING NEW TEAM IMAGE");
                        MessageManager.logTeamEvent("TEAM_LOGO_PICK", "ageH", TeamNavigation.teamAgeHours(mine));
                        // The id is copied into a final local so that the async photo callback
                        // applies and uploads the image for the team that was clicked.
                        final long currentTeamId = team.getId();
                        try {
                            gameDelegate.getGameListener().requestPhoto(new PhotoListener() {
                                @Override
                                public void receivedPng(final byte[] data) {
                                    SchnopsnLog.v("Image Data received for team " + currentTeamId);
                                    if (data != null) {
                                        // The image is applied inside postRunnable, which runs it
                                        // on the libGDX render thread. The upload is started
                                        // straight away from the callback thread.
                                        Gdx.app.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                image.setLocalImage(data, currentTeamId);
                                            }
                                        });
                                        MessageManager.getInstance().uploadImageTeam(data, currentTeamId, SchnopsnSettingsData.getInstance().getLocalref());
                                    }
                                }
                            }, GameListener.PHOTO_OPTION.LIBRARY);
                        } catch (Exception e) {
                            SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
                        }
                    }
                }
            });

            image.setNameLimit(24);

            membersHeadingTable = new Table();
            // The heading table fills the width left of the logo. The columns share w, which is
            // that width less three pads. With w = 1000, each column is 214 wide.
            membersHeadingTable.setSize(getWidth() - image.getWidth() - padElement, 260f);
            float w = membersHeadingTable.getWidth() - 3f * padElement;

            final float column_width = 0.214f;

            Table infoTable = new Table();
            infoTable.add(teamCodeCode).width(w * column_width);
            infoTable.row();
            infoTable.add(teamCodeText).width(w * column_width);

            Table teamScoreTable = new Table();
            teamScoreTable.add(teamScoreText).width(w * column_width);
            teamScoreTable.row();
            teamScoreTable.add(teamScoreValue).width(w * column_width);

            Table averageEloTable = new Table();
            averageEloTable.add(averageEloText).width(w * column_width);
            averageEloTable.row();
            averageEloTable.add(averageEloValue).width(w * column_width);

            Table worldRankTable = new Table();
            worldRankTable.add(worldRankText).width(w * column_width);
            worldRankTable.row();
            worldRankTable.add(worldRankValue).width(w * column_width);

            Button btSee = getAssetManager().getButton("png/ui/button_team_lastseason_up", "png/ui/button_team_lastseason_down");
            btSee.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    gameDelegate.setScreen(new TeamScreen(gameDelegate, season.getPrevSeason().longValue()));
                }
            });

            Button btInfo = getAssetManager().getButton("png/ui/button_team_info_up", "png/ui/button_team_info_down");
            btInfo.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    menuScreenDelegate.showTeamProfile(MessageReceiver.getInstance().getCurrentTeam());
                }
            });
            btInvite = getAssetManager().getButton("png/ui/button_team_invite_up", "png/ui/button_team_invite_down");
            btInvite.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    inviteUsers();
                }
            });
            // This is the starting visibility only. updateContent later sets btInvite again from
            // the admin state and team.isAllowInviteFriends.
            if (SchnopsnSettingsData.getInstance().getInviteTeamLink() != null) {
                btInvite.setVisible(true);
            } else {
                btInvite.setVisible(false);
            }
            btSettings = getAssetManager().getButton("png/ui/button_team_settings_up", "png/ui/button_team_settings_down");
            btSettings.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    teamSettingsBox.setTeam(MessageReceiver.getInstance().getCurrentTeam());
                    teamSettingsBox.fadeIn();
                }
            });

            btSearchPlayers = getAssetManager().getButton("png/ui/button_search_up", "png/ui/button_search_down");
            btSearchPlayers.setName("teamSearchPlayers");
            btSearchPlayers.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    playerSearchCenter.fadeIn("team");
                }
            });
            btSearchPlayers.setVisible(false);

            Table lastSeasonTable = new Table();
            lastSeasonTable.add(lastSeasonText).width(w * column_width);
            lastSeasonTable.row();
            lastSeasonTable.add(lastSeasonValue).width(w * column_width);
            lastSeasonText.setText(TranslationManager.translate("txtLastSeason"));
            lastSeasonValue.setText("-");

            Table buttonTableRow1 = new Table();
            buttonTableRow1.add(btInfo).align(Align.left).padRight(8f);
            buttonTableRow1.add(btSee).align(Align.left).padRight(8f);

            Table buttonTableRow2 = new Table();
            buttonTableRow2.add(btSettings).align(Align.left).padRight(8f);
            buttonTableRow2.add(btInvite).align(Align.left).padRight(8f);
            buttonTableRow2.add(btSearchPlayers).align(Align.left).padRight(8f);

            membersHeadingTable.add(heading).align(Align.left);
            membersHeadingTable.add(worldRankTable).padLeft(90f);
            membersHeadingTable.add(lastSeasonTable).expand();
            membersHeadingTable.add(buttonTableRow1).align(Align.right).padRight(Globals.EXIT_PAD_X);
            // The negative top pad pulls the second heading row 20 units up toward the first.
            membersHeadingTable.row().padTop(-20);
            membersHeadingTable.add(infoTable).align(Align.left);
            membersHeadingTable.add(teamScoreTable).padLeft(90f);
            membersHeadingTable.add(averageEloTable);
            membersHeadingTable.add(buttonTableRow2).align(Align.right).padRight(Globals.EXIT_PAD_X);

            Image bg = gameDelegate.getAssetManager().getBoxRect(contentStack.getWidth(), membersHeadingTable.getHeight(), Globals.C_TRANSPARENT_WHITE);

            addActor(bg);
            addActor(image);

            // The background's top edge sits at colorSpriteTop's y, and the logo is inset 10 units
            // from it.
            bg.setPosition(0, colorSpriteTop.getY(), Align.topLeft);
            image.setPosition(10, colorSpriteTop.getY() - 10f, Align.topLeft);
            membersHeadingTable.align(Align.left);

            addActor(membersHeadingTable);

            // The heading table is placed after being added, to the right of the logo with
            // padElement between them, and is then nudged up 10 units.
            alignToLeft(image, membersHeadingTable, padElement);
            membersHeadingTable.setY(membersHeadingTable.getY() + 10f);

            membersTable = new Table();

            scrollPane = new SchnopsnScrollPane(null);
            // The scroll pane takes the full height below the heading band.
            scrollPane.setSize(getWidth(), getHeight() - membersHeadingTable.getHeight());
            scrollPane.setActor(membersTable);
            scrollPane.setPosition(0, 0);

            addActor(scrollPane);
            repositionEditButton();
        }

        @Override
        public void refreshContent() {

        }

        @Override
        public void updateContent() {
            if (team == null) return;

            String teamName = team.getTeamName();
            // The name font shrinks with length: over 18 characters uses 0.75, 15 to 18 uses 0.85,
            // and anything shorter uses 1.0. teamName must not be null.
            if (teamName.length() > 18) {
                teamNameHeading.fontScaleWithRatio(0.75f);
            } else if (teamName.length() > 14) {
                teamNameHeading.fontScaleWithRatio(0.85f);
            } else {
                teamNameHeading.fontScaleWithRatio(1.0f);
            }
            teamNameHeading.setText(teamName);

            teamCodeCode.setText(TranslationManager.translate("lblLigaInvitationCode"));
            teamCodeText.setText(team.getTeamCode());

            JSONObject myData = null;

            // Season standings are used only when standings are loaded and the season lists ranks
            // for this user. Otherwise the team's all-time figures are shown.
            if (standings != null && season.getMyRanks() != null && season.getMyRanks().size() > 0) {
                myData = SeasonWidget.findStanding(standings, team.getId());
            }

            if (myData != null) {
                //rank
                double rankd = 0d;
                // rank arrives as a string that may carry a fraction, so it is parsed as a double
                // and then truncated. For example, "3.0" becomes 3. When the key is missing, rank
                // stays 0.
                if (myData.has("rank")) {
                    rankd = Double.parseDouble(myData.optString("rank"));
                }
                Long rank = (long) rankd;
                Long score = myData.optLong("score");
                Long bummerlsplayed = myData.optLong("bummerlsplayed");
                Long bummerlswon = myData.optLong("bummerlswon");

                // In the season branch the labels are filled by slot, not by their names:
                // teamScore shows the rank, worldRank shows the points and averageElo shows the
                // win ratio.
                teamScoreText.setText(TranslationManager.translate("txtRank"));
                worldRankText.setText(TranslationManager.translate("txtPoints"));
                averageEloText.setText(TranslationManager.translate("playWinRatio"));

                // Rank is shown with a trailing dot, so 3 is displayed as "3.".
                teamScoreValue.setText(rank + ".");
                worldRankValue.setText(score + "");
                averageEloValue.setText(SchnopsnUtils.ratioString(bummerlsplayed, bummerlswon));

            } else {

                averageEloText.setText(TranslationManager.translate("lblAvgElo"));
                worldRankText.setText(TranslationManager.translate("lblWorldRankScore"));
                teamScoreText.setText(TranslationManager.translate("lblTeamScore"));

                averageEloValue.setText("" + team.getAverageELO());
                worldRankValue.setText(team.getTotalWorldRank() + "    ");
                teamScoreValue.setText(team.getTeamScore() + "");

            }

            lastSeasonValue.setText(team.lastSeasonRankString());

            image.update(team);

            boolean bInSeason = false;
            // The table is cleared first so that repeated updates replace the rows instead of
            // adding more.
            membersTable.clear();

            // MessageReceiver's current team must be non-null here, because it is dereferenced for
            // logging.
            SchnopsnLog.i("UPDATING TEAM WITH ID: " + team.getId() + " PROFILE URL: " + team.getProfileURL() + " My status is " + MessageReceiver.getInstance().getCurrentTeam().getMyStatus() + " Current team is " + MessageReceiver.getInstance().getCurrentTeam().getTeamName());

            boolean currentUserIsAdmin = currentUserAdmin();
            // season must be non-null whenever team is set, since it is read without a check.
            if (season.getMyRanks() != null && season.getMyRanks().size() > 0) {
                bInSeason = true;
            }

            // Admins see settings, invite and search. Non-admins lose settings, and they keep
            // invite only if the team allows member invites.
            btSettings.setVisible(true);
            btInvite.setVisible(true);
            btSearchPlayers.setVisible(currentUserIsAdmin);

            if (!currentUserIsAdmin) {
                btSettings.setVisible(false);
                if (!team.isAllowInviteFriends()) {
                    btInvite.setVisible(false);
                }
            }

            // && binds tighter than ||, so test mode shows the applicants block even for
            // non-admins or an empty list.
            if (currentUserIsAdmin && team.getApplications().size() > 0 || teamTableTestActive()) {
                membersTable.add(getTextTitle(TranslationManager.translate("txtApplicants"), true));
                membersTable.row();
                membersTable.add(buildApplicantsTable()).width(getWidth());
                membersTable.row();
            }

            membersTable.add(buildMembersTable(currentUserIsAdmin, bInSeason)).width(getWidth());
            membersTable.row();

            layoutTable(membersTable, false, scrollPane);

            repositionEditButton();
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "users";
        }

        private SchnopsnTable buildMembersTable(boolean currentUserIsAdmin, boolean bInSeason) {
            // Test mode treats the viewer as admin and shows season columns whenever a season
            // object exists.
            boolean test = teamTableTestActive();
            if (test) {
                currentUserIsAdmin = true;
                bInSeason = season != null;
            }
            SchnopsnTable tbl = new SchnopsnTable(gameDelegate);
            tbl.setProfileImageListener(profileImageListener);
            tbl.setWidth(getWidth());

            // viewerOwner holds when the viewer's status in the team is 0, and it is always true
            // in test mode.
            boolean viewerOwner = test || (team != null && team.getMyStatus() == 0);

            // The column fractions add up to the full width in both modes. Out of season:
            // 0.28+0.26+0.18+0.18+0.10 = 1.00. In season: 0.28+0.26+0.09+0.11+0.08+0.08+0.10 =
            // 1.00. Keep the sum at 1 when adding or changing a column.
            tbl.addColumn(TranslationManager.translate("txtPlayer"), "player", 0.28f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn("", "controls", 0.26f, Align.left, Globals.F_VERY_SMALL_SHADOW);

            if (!bInSeason) {
                tbl.addColumn(TranslationManager.translate("txtElo"), "elo", 0.18f, Align.left, Globals.F_VERY_SMALL_SHADOW);
                tbl.addColumn(TranslationManager.translate("lblWorldRankScore"), "wrank", 0.18f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            } else {
                tbl.addColumn(TranslationManager.translate("txtTournamentTableScore"), "score", 0.09f, Align.left, Globals.F_VERY_SMALL_SHADOW);
                tbl.addColumn(TranslationManager.translate("playWinRatio"), "ratio", 0.11f, Align.left, Globals.F_VERY_SMALL_SHADOW);
                tbl.addColumn(TranslationManager.translate("toZero"), "tozero", 0.08f, Align.left, Globals.F_VERY_SMALL_SHADOW);
                tbl.addColumn(TranslationManager.translate("balance"), "balance", 0.08f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            }

            tbl.addColumn("", "action", 0.10f, Align.right, Globals.F_VERY_SMALL_SHADOW);

            tbl.addHeading();

            if (test) {
                addTestMemberRows(tbl);
            } else {
                for (TeamMember member : team.getMembers()) {
                    tbl.addRow(buildMemberRow(member, currentUserIsAdmin, bInSeason, viewerOwner));
                }
            }

            // Rows are only collected by addRow, and they are laid out when renderRows is called,
            // after the heading and all rows are in.
            tbl.renderRows();

            // The table's height is fixed to its preferred height so the scroll pane can measure
            // how far it scrolls.
            tbl.setHeight(tbl.getPrefHeight());

            return tbl;
        }

        private SchnopsnTableRow buildMemberRow(final TeamMember member, boolean userIsAdmin, boolean bInSeason, boolean viewerOwner) {
            // User info for each member is looked up from MessageReceiver by the member's user.
            // The final argument is passed as null.
            return buildMemberRowFor(member, MessageReceiver.getInstance().getUserInfo(member.getUser()), userIsAdmin, bInSeason, viewerOwner, null);
        }

    }
}

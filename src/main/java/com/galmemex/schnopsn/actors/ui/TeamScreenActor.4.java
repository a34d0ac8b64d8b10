package com.galmemex.schnopsn.actors.ui;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowFormat;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamChat;
import com.galmemex.schnopsn.communication.data.TeamMember;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class TeamScreenActor extends MenuScreenActor {
    private Team team;
    private TeamSeason season;
    private YesBox yesBox;
    private YesNoBox yesNoBox;

    interface tabContent {
        void updateContent();

        void refreshContent();

        SchnopsnActor getActor();

        String getId();
    }

    class memberTabContent extends SchnopsnActor implements tabContent {

        /**
         * Builds a member row. When {@code statOverride} is non-null it provides
         * {@code {scoreText, ratioText, toZeroText, balanceText}} directly;
         * otherwise the stats are derived from {@code season.myRankMap()}.
         */
        private SchnopsnTableRow buildMemberRowFor(TeamMember member, XMPPUser user,
                                                   boolean userIsAdmin, boolean bInSeason, boolean viewerOwner,
                                                   String[] statOverride) {
            SchnopsnTableRow row = new SchnopsnTableRow();
            XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
            SchnopsnTableRowFormat statFmt = new SchnopsnTableRowFormat(Align.left, Globals.F_SMALL_SHADOW);

            row.addProfile("player", user);
            // Only the viewer's own row gets a green name, matched by user name.
            if (user != null && myUser != null && user.getName().equals(myUser.getName())) {
                SchnopsnTableRowFormat nameFmt = new SchnopsnTableRowFormat();
                nameFmt.setLabelColor(Color.GREEN);
                row.addFormat("player", nameFmt);
            }

            row.addActorCell("controls", buildMemberControls(member, user, myUser, userIsAdmin, viewerOwner));

            // Override values take precedence over both the season and the non-season stats. The
            // array order must be score, ratio, to-zero, balance.
            if (statOverride != null) {
                row.addString("score", statOverride[0], statFmt);
                row.addString("ratio", statOverride[1], statFmt);
                row.addString("tozero", statOverride[2], statFmt);
                row.addString("balance", statOverride[3], statFmt);
            } else if (!bInSeason) {
                row.addString("elo", NumberFormat.getIntegerInstance().format(user.getElo()), statFmt);
                row.addString("wrank", Integer.toString(user.getWrankscore()), statFmt);
            } else {
                XMPPResult res = (XMPPResult) season.myRankMap().get(member.getUser());
                if (res != null) {
                    row.addString("score", String.valueOf(res.getScore()), statFmt);
                    row.addString("ratio", SchnopsnUtils.ratioString(res.getBummerlsPlayed(), res.getBummerlsWon()), statFmt);
                    row.addString("tozero", String.valueOf(res.getWonschneider()), statFmt);
                    row.addString("balance", res.getScoreplus() + ":" + res.getScoreminus(), statFmt);
                } else {
                    row.addString("score", "-", statFmt);
                    row.addString("ratio", "-", statFmt);
                    row.addString("tozero", "-", statFmt);
                    row.addString("balance", "-", statFmt);
                }
            }

            // The action cell is added only when there is an action, so rows without one leave
            // that column empty.
            Actor action = buildMemberAction(member, user, myUser, userIsAdmin, bInSeason);
            if (action != null) {
                row.addActorCell("action", action);
            }
            return row;
        }

        /**
         * Builds the admin controls for one member row. Status 0 is owner and 1 is admin; any
         * other value is treated as a plain member here.
         */
        private Actor buildMemberControls(TeamMember member, XMPPUser user, XMPPUser myUser, boolean userIsAdmin, boolean viewerOwner) {
            int memberStatus = member.getStatus();
            // Sizes scale with the actor width. At width 1000, each button is 45 square with an 8
            // gap between them.
            float slot = getWidth() * 0.045f;
            float gap = getWidth() * 0.008f;

            Table controls = new Table();
            controls.left();

            Button makeAdminButton = getAssetManager().getButton("png/ui/button_team_promote_up", "png/ui/button_team_promote_down");
            Button removeAdminButton = getAssetManager().getButton("png/ui/button_team_demote_up", "png/ui/button_team_demote_down");
            Button removeTeammateButton = getAssetManager().getButton("png/ui/button_team_remove_up", "png/ui/button_team_remove_down");
            Button makeOwnerButton = getAssetManager().getButton("png/ui/button_team_makeowner_up", "png/ui/button_team_makeowner_down");

            makeAdminButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMakeAdminTitle"),
                            TranslationManager.translate("teamMakeAdminQuestion", user.getName()), new InfoBoxListener() {
                                @Override
                                public void yes() {
                                    MessageManager.getInstance().sendTeamAdmin(user.getId(), true);
                                    // Each confirmed change is followed by a status request so the
                                    // screen can reload the team.
                                    MessageManager.getInstance().sendTeamStatus();
                                }
                            }, "TeamScreen.teamMakeAdminQuestion");
                }
            });

            removeAdminButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamRemoveAdminTitle"),
                            TranslationManager.translate("teamRemoveAdminQuestion", user.getName()), new InfoBoxListener() {
                                @Override
                                public void yes() {
                                    MessageManager.getInstance().sendTeamAdmin(user.getId(), false);
                                    MessageManager.getInstance().sendTeamStatus();
                                }
                            }, "TeamScreen.teamRemoveAdminQuestion");
                }
            });

            removeTeammateButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    // In a running league season, a member who has played any games cannot be
                    // removed. This check comes first, so its message wins over the team-size rule
                    // below.
                    if (season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && (member.getGamesPlayed() != null && member.getGamesPlayed() > 0)) {
                        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMemberRemoveTitle"),
                                TranslationManager.translate("teamKickNotPossibleLessPlayed"), null, "TeamScreen.noLeave");
                    } else if (season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && team.getMembers().size() <= 5) {
                        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMemberRemoveTitle"),
                                TranslationManager.translate("teamKickNotPossibleLessThanFive"), null, "TeamScreen.noLeaveLess5");
                    } else {
                        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMemberRemoveTitle"),
                                TranslationManager.translate("teamMemberRemoveQuestion", user.getName()), new InfoBoxListener() {
                                    @Override
                                    public void yes() {
                                        MessageManager.getInstance().sendTeamRemove(user.getId());
                                        MessageManager.getInstance().sendTeamStatus();
                                    }
                                }, "TeamScreen.memberRemoveQuestion");
                    }
                }
            });

            makeOwnerButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMakeOwnerTitle"),
                            TranslationManager.translate("teamMakeOwnerQuestion", user.getName()), new InfoBoxListener() {
                                @Override
                                public void yes() {
                                    MessageManager.getInstance().sendTeamTransferOwner(user.getId());
                                    MessageManager.getInstance().sendTeamStatus();
                                }
                            }, "TeamScreen.teamMakeOwnerQuestion");
                }
            });

            Image icon_admin = null;
            if (memberStatus == 1 || memberStatus == 0) {
                icon_admin = getAssetManager().getImage(memberStatus == 0 ? "png/ui/icon_owner" : "png/ui/icon_admin");
                icon_admin.setOrigin(icon_admin.getWidth(), icon_admin.getHeight() / 2.0f);
            }

            // Every control starts hidden. An admin viewer sees promote and remove on plain
            // members, and demote and remove on other admins. The owner's row and the viewer's own
            // admin row get no controls.
            removeAdminButton.setVisible(false);
            removeTeammateButton.setVisible(false);
            makeAdminButton.setVisible(false);
            if (userIsAdmin) {
                if (memberStatus != 1 && memberStatus != 0) {
                    makeAdminButton.setVisible(true);
                    removeTeammateButton.setVisible(true);
                } else if (memberStatus != 0 && !user.getName().equals(myUser.getName())) {
                    removeAdminButton.setVisible(true);
                    removeTeammateButton.setVisible(true);
                }
            }

            // This slot is always added, even when hidden, so the remove button keeps the same
            // column in every row. It holds demote for admins and promote for everyone else.
            if (memberStatus == 1) {
                controls.add(removeAdminButton).width(slot).height(slot);
            } else {
                controls.add(makeAdminButton).width(slot).height(slot);
            }
            controls.add(removeTeammateButton).padLeft(gap).width(slot).height(slot);
            // The icon column is always filled, with a hidden admin icon for plain members, so the
            // owner and mute buttons after it start at the same x in every row. A hidden actor
            // still takes its cell size in a Table.
            if (icon_admin == null) {
                icon_admin = getAssetManager().getImage("png/ui/icon_admin");
                icon_admin.setOrigin(icon_admin.getWidth(), icon_admin.getHeight() / 2.0f);
                icon_admin.setVisible(false);
            }
            // The icon is drawn at a 130:150 aspect ratio. With a 1000-wide actor, slot is 45 and
            // the icon height is 39.
            controls.add(icon_admin).padLeft(gap).width(slot).height(slot * 130f / 150f);

            // The transfer-owner button is added only for an owner viewer. It stays hidden on the
            // owner's row and the viewer's own row, but keeps its slot.
            if (viewerOwner) {
                if (memberStatus == 0 || user.getName().equals(myUser.getName())) {
                    makeOwnerButton.setVisible(false);
                }
                controls.add(makeOwnerButton).padLeft(gap).width(slot).height(slot);
            }

            // Mute button: admins can mute/unmute team chat for anyone other than
            // themselves or the owner. Muting an admin additionally requires the
            // viewer to be the team owner.
            boolean canMute = userIsAdmin
                    && user.getId() != myUser.getId()
                    && memberStatus != 0
                    && (viewerOwner || memberStatus == 2);
            // The mute button is added only when allowed, so it takes no slot otherwise. It always
            // sits last in the row.
            if (canMute) {
                // The mute state is captured when the row is built, so the button and the flow
                // reflect it until the row is rebuilt.
                final boolean muted = member.isMuted();
                Button muteButton = muted
                        ? getAssetManager().getButton("png/ui/button_chatunmute_up", "png/ui/button_chatunmute_down")
                        : getAssetManager().getButton("png/ui/button_chatmute_up", "png/ui/button_chatmute_down");
                muteButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        super.clicked(event, x, y);
                        muteMemberFlow(user, muted);
                    }
                });
                controls.add(muteButton).padLeft(gap).width(slot).height(slot);
            }

            return controls;
        }

        /**
         * Builds the right-hand action cell: a leave button on the viewer's own row, or a freeze
         * toggle. Returns null when the row has no action.
         */
        private Actor buildMemberAction(TeamMember member, XMPPUser user, XMPPUser myUser, boolean userIsAdmin, boolean bInSeason) {
            int memberStatus = member.getStatus();
            float slot = getWidth() * 0.05f;

            Table action = new Table();
            action.right();

            if (user.getId() == myUser.getId()) {
                Button leaveTeamButton = getAssetManager().getButton("png/ui/button_team_leave_up", "png/ui/button_team_leave_down");
                leaveTeamButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        super.clicked(event, x, y);
                        // Leaving follows the same two season rules as removal, in the same order,
                        // but with leave-specific messages.
                        if (season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && (member.getGamesPlayed() != null && member.getGamesPlayed() > 0)) {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamLeaveTitle"),
                                    TranslationManager.translate("teamLeaveNotPossible"), null, "TeamScreen.noLeave");
                        } else if (season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && team.getMembers().size() <= 5) {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamLeaveTitle"),
                                    TranslationManager.translate("teamLeaveNotPossibleLessThanFive"), null, "TeamScreen.noLeaveLess5");
                        } else {
                            yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamLeaveTitle"),
                                    TranslationManager.translate("teamLeaveQuestion", team.getTeamName()), new InfoBoxListener() {
                                        @Override
                                        public void yes() {
                                            MessageManager.getInstance().sendLeaveTeam(team.getId());
                                            // The screen is left right after the leave request is
                                            // sent, since this team is no longer the viewer's.
                                            navigateBack();
                                        }
                                    }, "TeamScreen.leaveQuestion");
                        }
                    }
                });
                action.add(leaveTeamButton).width(slot).height(slot).align(Align.right);
            } else {
                // Outside the viewer's own row, the only action is freeze. It is offered only to
                // admins, during a season, on plain members. Otherwise null is returned and the
                // row gets no action cell.
                if (memberStatus == 2 && bInSeason && userIsAdmin) {
                    // The up and down images swap while the member is frozen, so a frozen member's
                    // button rests in its pressed look.
                    String freezeImg = member.isFreeze() ? "png/ui/button_team_freeze_down" : "png/ui/button_team_freeze_up";
                    String freezeImg2 = member.isFreeze() ? "png/ui/button_team_freeze_up" : "png/ui/button_team_freeze_down";
                    Button freezeButton = getAssetManager().getButton(freezeImg, freezeImg2);
                    freezeButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            super.clicked(event, x, y);
                            // The freeze state is read at click time from the member object this
                            // row was built from.
                            if (member.isFreeze()) {
                                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamFreezeCancelTitle"),
                                        TranslationManager.translate("teamFreezeCancelText", user.getName()), new InfoBoxListener() {
                                            @Override
                                            public void yes() {
                                                MessageManager.getInstance().sendTeamFreeze(user.getId(), false);
                                            }
                                        }, "TeamScreen.unfreeze");
                            } else {
                                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamFreezeTitle"),
                                        TranslationManager.translate("teamFreezeText", user.getName()), new InfoBoxListener() {
                                            @Override
                                            public void yes() {
                                                MessageManager.getInstance().sendTeamFreeze(user.getId(), true);
                                            }
                                        }, "TeamScreen.freeze");
                            }
                        }
                    });
                    action.add(freezeButton).width(slot).height(slot).align(Align.right);
                } else {
                    return null;
                }
            }
            return action;
        }

        private SchnopsnTable buildApplicantsTable() {
            SchnopsnTable tbl = new SchnopsnTable(gameDelegate);
            tbl.setProfileImageListener(TeamScreenActor.this.profileImageListener);
            tbl.setWidth(getWidth());
            // The column width fractions sum to 1.0: 0.27 + 0.31 + 0.1 + 0.1 + 0.11 + 0.11.
            tbl.addColumn(TranslationManager.translate("txtPlayer"), "player", 0.27f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn(TranslationManager.translate("txtComment"), "comment", 0.31f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn(TranslationManager.translate("txtElo"), "elo", 0.1f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn(TranslationManager.translate("lblWorldRankScore"), "wrank", 0.1f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn("", "decline", 0.11f, Align.right, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn("", "accept", 0.11f, Align.right, Globals.F_VERY_SMALL_SHADOW);
            tbl.addHeading();

            // In test mode, applicant rows are built from the current members instead of the real
            // applications.
            if (teamTableTestActive()) {
                addTestApplicantRows(tbl);
            } else {
                for (TeamMember member : team.getApplications()) {
                    tbl.addRow(buildApplicantRow(member));
                }
            }
            // Rows must be rendered before reading the preferred height, or the table would be
            // sized without them.
            tbl.renderRows();
            tbl.setHeight(tbl.getPrefHeight());
            return tbl;
        }

        private SchnopsnTableRow buildApplicantRow(TeamMember member) {
            return buildApplicantRowFor(member, MessageReceiver.getInstance().getUserInfo(member.getUser()));
        }

        private SchnopsnTableRow buildApplicantRowFor(TeamMember member, XMPPUser user) {
            SchnopsnTableRow row = new SchnopsnTableRow();
            SchnopsnTableRowFormat fmt = new SchnopsnTableRowFormat(Align.left, Globals.F_SMALL_SHADOW);
            SchnopsnTableRowFormat smallFmt = new SchnopsnTableRowFormat(Align.left, Globals.F_VERY_SMALL_SHADOW);
            smallFmt.setWrap(true);

            row.addProfile("player", user);
            // A null applicant message is shown as an empty comment.
            row.addString("comment", member.getMessage() != null ? member.getMessage() : "", smallFmt);
            row.addString("elo", NumberFormat.getIntegerInstance().format(user.getElo()), fmt);
            row.addString("wrank", Integer.toString(user.getWrankscore()), fmt);

            Button acceptButton = getAssetManager().getButton("png/ui/button_small_accept_up", "png/ui/button_small_accept_down");
            Button declineButton = getAssetManager().getButton("png/ui/button_small_decline_up", "png/ui/button_small_decline_down");
            acceptButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    // Accept and decline send the same confirm message with true or false, then
                    // request fresh status.
                    MessageManager.getInstance().sendTeamConfirm(user.getId(), true);
                    MessageManager.getInstance().sendTeamStatus();
                }
            });
            declineButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    MessageManager.getInstance().sendTeamConfirm(user.getId(), false);
                    MessageManager.getInstance().sendTeamStatus();
                }
            });
            row.addButton("decline", declineButton);
            row.addButton("accept", acceptButton);
            return row;
        }

        /**
         * Builds a copy that takes only the user, games played (null becomes 0) and message from
         * the source. Every other field comes from an empty JSON object.
         */
        private TeamMember cloneMemberWithStatus(TeamMember src, int status, boolean freeze) {
            TeamMember m = new TeamMember(new JSONObject());
            m.setUser(src.getUser());
            m.setStatus(status);
            m.setFreeze(freeze);
            m.setGamesPlayed(src.getGamesPlayed() != null ? src.getGamesPlayed().longValue() : 0L);
            m.setMessage(src.getMessage());
            return m;
        }

        private void addTestMemberRows(SchnopsnTable tbl) {
            List<TeamMember> members = team.getMembers();
            // member statuses: 0 = owner, 1 = admin, 2 = regular member
            int[] statusCycle = {2, 1, 0, 2};
            // Statuses repeat every four members as member, admin, owner, member, and the fourth
            // of each group is frozen. With six members the statuses are 2, 1, 0, 2, 2, 1, and
            // only index 3 is frozen.
            for (int i = 0; i < members.size(); i++) {
                TeamMember real = members.get(i);
                int slot = i % statusCycle.length;
                TeamMember mixed = cloneMemberWithStatus(real, statusCycle[slot], slot == 3);
                XMPPUser user = MessageReceiver.getInstance().getUserInfo(real.getUser());
                // Test rows are rendered as seen by a viewer who is both admin and owner, so every
                // control path shows.
                tbl.addRow(buildMemberRowFor(mixed, user, true, season != null, true, null));
            }
        }

        private void addTestApplicantRows(SchnopsnTable tbl) {
            List<TeamMember> members = team.getMembers();
            String[] comments = {
                    "Bitte um Aufnahme!",
                    "Ich spiele seit Jahren und würde gerne mitspielen — danke!",
                    ""};
            // At most three applicant rows are made, one per comment, and the third has an empty
            // comment.
            int n = Math.min(comments.length, members.size());
            for (int i = 0; i < n; i++) {
                TeamMember real = members.get(i);
                // Test applicants are given status 4.
                TeamMember appl = cloneMemberWithStatus(real, 4, false);
                appl.setMessage(comments[i]);
                XMPPUser user = MessageReceiver.getInstance().getUserInfo(real.getUser());
                tbl.addRow(buildApplicantRowFor(appl, user));
            }
        }
    }

    class chatTabContent extends SchnopsnActor implements tabContent {
        private final Stack statusBar;
        private final SchnopsnTextfield schnopsnTextfield;
        private SchnopsnLabel charCounter;
        private final SchnopsnScrollPane scrollPane;
        private final LazyTable chatTable;
        /**
         * Keyed by Date, so entries iterate in time order. A second entry with an equal Date
         * replaces the first.
         */
        public TreeMap<Date, Object> chatBuffer;
        private long maxHeight;
        private Table teamChatHeadingTable;
        private SchnopsnLabel teamChatHeading;
        private ButtonBar chatModeToggle;
        SchnopsnContainer topCont = new SchnopsnContainer<>();
        SchnopsnContainer cnt = null;
        TeamChat lastElevated = null;
        TeamChat lastIsMe = null;
        /**
         * Layout fractions are relative to the available width. Chat uses 85% and a bubble at most
         * 48%.
         */
        private static final float CHAT_WIDTH_PERCENTAGE = 0.85f;
        private static final float MAX_BUBBLE_WIDTH_PERCENTAGE = 0.48f;
        private static final float BUBBLE_PADDING = 50.0f;
        private static final float TIME_LABEL_SIDE_OFFSET = 15.0f;
        private static final float TIME_LABEL_VERTICAL_OFFSET = 32.0f;
    }
}

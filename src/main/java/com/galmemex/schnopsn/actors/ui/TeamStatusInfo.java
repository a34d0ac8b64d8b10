/*
 * Shows a team's profile panel: a fixed header with the badge, invitation code, season statistics
 * and motto, plus four tabs (members, info grid, season history, transfer history) that share one
 * scroll pane below the header. fadeIn(team) stores the team in the shared team field, fills the
 * header and asks the server for the team status. The reply arrives through teamReceiver as action
 * 560 and leads to teamReceived, which rebuilds the header and member list and requests the
 * ranking list (action 790) if the team has no top-team line yet. The transfers tab uses cached
 * history when present; otherwise it requests it (action 795) and arms a 30-second timeout action
 * whose presence decides whether a late reply is still shown. The members, info and seasons tabs
 * dereference team directly, so it must be set before they run.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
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
import com.galmemex.schnopsn.communication.data.TeamMember;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.TeamScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/*
  Helper screen to show Team Profile infos
 */
public class TeamStatusInfo extends Info {

    float pad = 0.01f;

    //buttons
    Button applyButton;


    //player list table
    private SchnopsnTable membersTable;

    //Season history table
    private SchnopsnTable seasonsHistTable;

    /**
     * Team badge drawn at 240x240 in the header's top-left corner; clicking it only logs. Its name
     * label is moved into the heading actor inside statsTable.
     */
    private TeamImage badge;

    /**
     * Join-request dialog opened by applyButton for the team in view.
     */
    TeamJoinBox teamJoinBox;
    private Table statsTable;

    //the team to show
    private Team team;

    /**
     * One receiver serves all three reply codes. Every case deregisters it before doing anything
     * else, so each request must add it again first; fadeIn, teamReceived and showTransfersTable
     * do that.
     */
    IMessageActionReceiver teamReceiver;
    private SchnopsnTable transfersHistTable;

    /**
     * Non-null only while a transfer request is waiting for its reply. The 795 handler draws the
     * table only in that state, so a reply arriving after a tab switch or fadeOut is ignored.
     */
    private Action transferHistoryTimeoutAction;  // To track and clear timeout when receiving data

    /**
     * Each header statistic is a caption label paired with a value label. For the team code the
     * roles are swapped: teamCodeCode holds the caption and teamCodeText holds the code itself.
     */
    SchnopsnLabel teamCodeText;
    SchnopsnLabel teamCodeCode;
    SchnopsnLabel lastSeasonText;
    SchnopsnLabel lastSeasonValue;
    SchnopsnLabel seasonsText;
    SchnopsnLabel seasonsValue;
    SchnopsnLabel foundedText;
    SchnopsnLabel foundedValue;
    SchnopsnLabel bestposText;
    SchnopsnLabel bestposValue;
    SchnopsnLabel teamMotto;
    /**
     * Grid of title/value cells with four columns, filled from scratch by showInfoTable each time
     * the info tab opens.
     */
    private ColumnInfoTable infoTable;

    /**
     * Builds the header and the three SchnopsnTables, configures the info grid, creates the
     * message receiver and registers the four tabs. Labels only get team data later, in
     * populateHeader.
     */
    public TeamStatusInfo(GameDelegate gd , ProfileImageListener profileImageListener , MenuScreenDelegate menuScreenDelegate) {
        super(gd, profileImageListener, menuScreenDelegate);

        //the top label
        initHeaderTopLabel("");

        //Stats Table
        statsTable = new Table();


        //Transfers Hist Table
        this.transfersHistTable = new SchnopsnTable(gd);
        // In the transfers table, tapping another team opens that team's profile through the menu
        // delegate.
        this.transfersHistTable.setProfileImageListener(profileImageListener);
        this.transfersHistTable.setMenuScreenDelegate(menuScreenDelegate);
        this.transfersHistTable.setTeamImageListener(new TeamImageListener() {
            @Override
            public void clicked(Team team, int which) {
                menuScreenDelegate.showTeamProfile(team);
            }
        });


        // The click listener only logs; the badge is decorative on this panel.
        this.badge = new TeamImage(gd, 240, 240, new TeamImageListener() {
            @Override
            public void clicked(Team team, int which) {
                SchnopsnLog.v("Team Image in Team status clicked");

            }
        });

        // The join box reports its request lifecycle here; only onTeamRequestDone acts, hiding the
        // apply button once the request is done.
        TeamJoinBox t = new TeamJoinBox(gd) {
            @Override
            public void onTeamRequested() {
                SchnopsnLog.v("Team Request Sent!");
            }

            @Override
            public void onTeamRequestFinished() {

            }

            @Override
            public void onTeamRequestDone() {
                applyButton.setVisible(false);
            }
        };
        this.teamJoinBox = t;

        // A 260-high translucent strip behind the header. The same 260 is used for statsTable's
        // height and subtracted from the scroll pane height, so these three values must change
        // together.
        Image bg = this.gameDelegate.getAssetManager().getBoxRect(this.getWidth(), 260, Globals.C_TRANSPARENT_WHITE);
        this.addActor(bg);
        bg.setPosition(0, this.colorSpriteTop.getY(), Align.topLeft);

        this.badge.setPosition(10, this.colorSpriteTop.getY()-10, Align.topLeft);
        this.badge.initNameLabelLarge(Globals.C_BROWN);
        this.badge.setNameLimit(24);
        this.badge.setPosition(10, this.colorSpriteTop.getY()-10, Align.topLeft);

        this.addActor(this.badge);

        // statsTable takes the width left beside the badge, less padElement.
        this.statsTable.setSize(this.getWidth() - this.badge.getWidth() - padElement, 260f);

        // The apply button starts hidden; populateHeader decides whether it is shown for the team
        // in view.
        this.applyButton =  this.getAssetManager().getSmallTextButton(
                TranslationManager.translate("btnAskTeam"),
                "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
        this.applyButton.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Reads the team field at click time, so the dialog always targets the team shown
                // now rather than the one present when the listener was created.
                teamJoinBox.fadeInWithTeam(team);
            }
        });

        this.applyButton.setVisible(false);

        // An 80-high container that receives the badge's name label. The label is re-parented at
        // local position 0,0 with bottom-left alignment, so the name sits on the bottom edge of
        // the first statsTable cell.
        SchnopsnActor heading = new SchnopsnActor(gd);

        heading.setWidth(550);
        heading.setHeight(80);

        // Anchored by its top-right corner, 60 px left of the exit button and at the same height
        // as the exit button.
        this.applyButton.setPosition(this.getWidth() - 60 - exit.getWidth(), this.getHeight()-Globals.EXIT_PAD_Y, Align.top | Align.right);
        this.addActor(this.applyButton);

        this.badge.getLabel().setAlignment(Align.bottomLeft);
        this.badge.getLabel().setPosition(0, 0);
        heading.addActor(this.badge.getLabel());


        // Width of each statistic column is the width left after 800 px, split three ways. For
        // example, a panel 1920 wide gives (1920 - 800) / 3 ≈ 373 px per column, and the team code
        // cells use 80 % of that (≈ 299 px).
        float column = (this.getWidth() - 800f) / 3f;
        this.lastSeasonText = this.gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
        this.lastSeasonText.setAlignment(Align.left);
        this.lastSeasonValue = this.gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);


        // Centred over the whole panel. Automatic fade-out is turned off, so the dialog stays
        // until its own controls close it.
        teamJoinBox.setPosition(this.getWidthH(), this.getHeightH(), Align.center);
        teamJoinBox.setAutoFadeOut(false);
        this.addActor(teamJoinBox);


        Table lastSeasonTable = new Table();
        lastSeasonTable.add(this.lastSeasonText).width(column);
        lastSeasonTable.row();
        lastSeasonTable.add(this.lastSeasonValue).width(column);


        // The code value uses the shadow font and the caption uses the brown label, which is the
        // reverse of the other statistic pairs.
        this.teamCodeText = this.gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
        this.teamCodeCode = this.gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
        this.teamCodeCode.setAlignment(Align.left);

        Table teamCodeTable = new Table();

        // The motto wraps at 550 px, the same width as its container heading2, so long mottos
        // break into lines instead of running into the next column.
        teamMotto = this.gameDelegate.getAssetManager().getVerySmallLabelWhite();
        this.teamMotto.setAlignment(Align.left);
        teamMotto.setWrap(true);
        teamMotto.setWidth(550);

        SchnopsnContainer heading2 = new SchnopsnContainer();
        heading2.setSize(550, 80);
        heading2.addActor(this.teamMotto);

        teamCodeTable.add(this.teamCodeCode).width(column*8/10);
        teamCodeTable.row();
        teamCodeTable.add(this.teamCodeText).width(column*8/10);

        this.seasonsText = this.gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
        this.seasonsText.setAlignment(Align.left);
        this.seasonsValue = this.gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);

        Table seasonsTable = new Table();
        seasonsTable.add(this.seasonsText).width(column);
        seasonsTable.row();
        seasonsTable.add(this.seasonsValue).width(column);


        this.foundedValue = this.gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
        this.foundedText = this.gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
        this.foundedText.setAlignment(Align.left);

        Table foundedTable = new Table();
        foundedTable.add(this.foundedText).width(column);
        foundedTable.row();
        foundedTable.add(this.foundedValue).width(column);

        this.bestposValue = this.gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
        this.bestposText = this.gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
        this.bestposText.setAlignment(Align.left);

        Table bestposTable = new Table();
        bestposTable.add(this.bestposText).width(column);
        bestposTable.row();
        bestposTable.add(this.bestposValue).width(column);


        this.lastSeasonText.setText(TranslationManager.translate("teamProfileLastSeasonRank"));
        this.bestposText.setText(TranslationManager.translate("teamProfileBestPos"));

        this.seasonsText.setText(TranslationManager.translate("teamProfileSeasons"));
        this.foundedText.setText(TranslationManager.translate("teamProfileFounded"));

        // Placeholder until populateHeader writes the team's last-season rank.
        this.lastSeasonValue.setText("-");

        // statsTable becomes a 2x4 grid. Row one holds the name heading, an empty spacer, last
        // season and seasons played. Row two holds the motto, team code, best position and founded
        // date. The spacer keeps the team code column aligned under it.
        Table emptyTable = new Table();
        statsTable.add(heading).align(Align.left).padRight(30f);
        statsTable.add(emptyTable).align(Align.left);
        statsTable.add(lastSeasonTable).align(Align.left);
        statsTable.add(seasonsTable).align(Align.left);
        statsTable.row();
        statsTable.add(heading2).align(Align.left).padRight(30f);
        statsTable.add(teamCodeTable).align(Align.left);
        statsTable.add(bestposTable).align(Align.left);
        statsTable.add(foundedTable).align(Align.left);


        statsTable.align(Align.left);
        this.addActor(statsTable);

        this.alignToLeft(this.badge , statsTable, padElement);

        //Members Table
        this.membersTable = new SchnopsnTable(gd);
        this.membersTable.setProfileImageListener(profileImageListener);

        // The info grid spans the full panel width.
        this.infoTable = new ColumnInfoTable(gd, getWidth());

        // Four columns per row match the column indices 0 to 3 that showInfoTable passes to
        // addCell.
        infoTable.setColumnsPerRow(4)
                .setSidePaddingRatio(0.05f)
                .setTitleLabelStyle(ColumnInfoTable.LabelStyle.SMALL_WHITE)
                .setValueLabelStyle(ColumnInfoTable.LabelStyle.SMALL_WHITE)
                .setHeaderLabelStyle(ColumnInfoTable.LabelStyle.MEDIUM_WHITE)
                .setTitleAlignment(Align.left)
                .setValueAlignment(Align.left)
                .setRowGap(20f)
                .setColumnGap(20f)
                .setTitleValueGap(36f)
                .setCellHeight(130f)
                .setTitleHeight(45f)
                .setValueHeight(80f)
                .setValueBackground("png/ui/settings_cardBgDisplay_bg", 22, 22, 22, 22)
                .setValueBackgroundPadding(24f)
                .setBackgroundHeightRatio(1f)
                .setProfileImageListener(profileImageListener);

        //Seasons Table
        this.seasonsHistTable = new SchnopsnTable(gd);

        // The scroll pane fills the area under the 260-high header, down to the bottom of the
        // panel.
        this.scrollPane.setSize(this.getWidth(), this.colorSpriteTop.getY()-260f);



        // Translates server reply codes into view updates. Each reply looks the team up again in
        // MessageReceiver's team map by the current team's id, so it sees the updated object
        // rather than the one held in the field.
        teamReceiver = new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "TeamScreenActor";
            }

            @Override
            public int[] getReactions() {
                // The codes this receiver reacts to: 560 team status, 790 ranking list and 795
                // transfer history, as handled in the switch below.
                return new int[]{560, 790, 795};
            }

            @Override
            public void actionReceived(int action) {
                switch (action) {
                    case 560:
                        MessageReceiver.getInstance().removeActionReceiver(this);
                        // A null lookup means the team is not in the map yet, and the reply is
                        // dropped without an update.
                        Team theTeam = (Team) MessageReceiver.getInstance().getTeams().get(getTeam().getId());
                        if (theTeam != null) {
                            teamReceived(theTeam);
                        }
                        break;
                    case 790:
                        MessageReceiver.getInstance().removeActionReceiver(this);
                        Team tt = (Team) MessageReceiver.getInstance().getTeams().get(getTeam().getId());
                        if (tt != null) {
                            // A team missing from the ranking list gets an empty top-team line.
                            // teamReceived then sees it as non-null and does not request the
                            // ranking again, and showInfoTable shows every ranking count as 0.
                            if (tt.getTopTeamLine() == null)
                                tt.setTopTeamLine(new JSONObject());
                            rankingReceived(tt);
                        } else {
                            SchnopsnLog.v("No team for ranking of " + getTeam().getId() + " found");
                        }
                        break;
                    case 795:
                        MessageReceiver.getInstance().removeActionReceiver(this);
                        SchnopsnLog.v("Transfer history received, refreshing transfers table");
                        // Get the updated team with transfer history
                        Team updatedTeam = (Team) MessageReceiver.getInstance().getTeams().get(getTeam().getId());
                        // A null timeout action means the request already timed out or the user
                        // left the tab; drawing the table then would replace whatever tab is
                        // showing now.
                        if (updatedTeam != null && transferHistoryTimeoutAction != null) {
                            showTransfersTable(updatedTeam);
                        }
                        break;
                }
            }
        };

        // Tab order is 0 members, 1 info, 2 seasons, 3 transfers. fadeIn activates index 0 to
        // return to the members tab. Each tab first cancels a pending transfer timeout and hides
        // the loading overlay, so neither outlives the transfer tab.
        this.tabBar.addButton("png/ui/tab_team_account_up",
                "png/ui/tab_team_account_down",
                new TabBarListener() {
                    @Override
                    public void onTab() {
                        clearTransferHistoryTimeout();
                        fadeOutLoading();
                        showMembersTable();
                    }
                });

        this.tabBar.addButton("png/ui/tab_info_up",
                "png/ui/tab_info_down",
                new TabBarListener() {
                    @Override
                    public void onTab() {
                        clearTransferHistoryTimeout();
                        fadeOutLoading();
                        showInfoTable();
                    }
                });

        this.tabBar.addButton("png/ui/tab_stats_up",
                "png/ui/tab_stats_down",
                new TabBarListener() {
                    @Override
                    public void onTab() {
                        clearTransferHistoryTimeout();
                        fadeOutLoading();
                        showSeasonsTable();
                    }
                });

        this.tabBar.addButton("png/ui/tab_team_transfers_up",
                "png/ui/tab_team_transfers_down",
                new TabBarListener() {
                    @Override
                    public void onTab() {
                        // The loading overlay is left alone here because showTransfersTable may
                        // start a new request and show it again.
                        clearTransferHistoryTimeout();
                        showTransfersTable();
                    }
                });

        this.tabBar.activateIndex(0);

        this.arrangeButtons();

    }

    /**
     * Sets up a three-column layout (gap, title, value) whose keys match the cells that
     * textValueRow fills. Column ratios add up to 0.93 of the width.
     */
    public void infoHeader(SchnopsnTable table) {
        table.clearTable();
        table.addColumn("", "gap", 0.03f , Align.center, Globals.F_VERY_SMALL_SHADOW);
        table.addColumn("", "title", 0.3f, Align.center, Globals.F_VERY_SMALL_SHADOW);
        table.addColumn("", "value", 0.6f, Align.center, Globals.F_VERY_SMALL_SHADOW);


        table.setWidth(this.getWidth());
    }

    /**
     * Column keys must match the ones addUserRow writes. Ratios add up to 0.99 of the panel width.
     * Each sortable column gets a sorter that matches its cell text: case-insensitive names,
     * numbers, dd.MM.yyyy dates and "won/played (x%)" strings.
     */
    protected void setupMembersColumns(SchnopsnTable table) {

        table.clearTable();
        table.addColumn(TranslationManager.translate("txtPlayer"), "player", 0.35f, Align.center, Globals.F_VERY_SMALL_SHADOW)
                .makeSortable(SchnopsnTableRowSorter.SortType.ALPHANUMERIC_CASE_INSENSITIVE);
        table.addColumn("", "admin", 0.04f, Align.center, Globals.F_VERY_SMALL_SHADOW);
        table.addColumn("", "badges", 0.1f, Align.center, Globals.F_VERY_SMALL_SHADOW);
        table.addColumn(TranslationManager.translate("txtElo"), "elo", 0.07f, Align.center, Globals.F_VERY_SMALL_SHADOW)
                .makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("lblWorldRankScore"), "worldscore", 0.13f, Align.center, Globals.F_VERY_SMALL_SHADOW)
                .makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("teamProfileMemberSince"), "memberSince", 0.13f, Align.center, Globals.F_VERY_SMALL_SHADOW)
                .makeSortable(SchnopsnTableRowSorter.dateStringComparator());
        table.addColumn(TranslationManager.translate("teamProfileWinPercentage"), "winPercent", 0.17f, Align.center, Globals.F_VERY_SMALL_SHADOW)
                .makeSortable(SchnopsnTableRowSorter.percentBracketComparator());

        table.setWidth(this.getWidth());
        table.addHeading();
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    /**
     * Adds one member row, using MessageReceiver's cached user info for the profile, badges, Elo
     * and world score. Status 1 gets the admin icon and status 0 the owner icon, each sized to 80
     * % of the row height. Any other status passes a null image to the admin cell.
     */
    public void addUserRow(SchnopsnTable table, TeamMember member) {

        SchnopsnTableRow r = new SchnopsnTableRow();

        XMPPUser user = MessageReceiver.getInstance().getUserInfo(member.getUser());

        Image icon_admin = null;
        if (member.getStatus() == 1) {
            icon_admin = this.getAssetManager().getImage("png/ui/icon_admin");
            float iconSize = table.getRowHeight() * 0.8f;
            icon_admin.setSize(iconSize, iconSize);
        }
        if (member.getStatus() == 0) {
            icon_admin = this.getAssetManager().getImage("png/ui/icon_owner");
            float iconSize = table.getRowHeight() * 0.8f;
            icon_admin.setSize(iconSize, iconSize);
        }

        r.addProfile("player", user);
        r.addImage("admin", icon_admin);


        r.addBadge("badges", user);
        // Formats Elo with the default locale's integer grouping, so a value like 1234 may show as
        // "1,234" or "1.234" depending on locale.
        r.addString("elo", ""+NumberFormat.getIntegerInstance().format(user.getElo()));

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        String txt = df.format(member.getTimestamp());


        String stat = "";
        // Members with no games keep an empty win cell, which also avoids dividing by zero.
        // Example: 12 wins of 40 games gives 30.0 and the text "12/40 (30.0%)".
        if (member.getTotalplayed() > 0) {
            double percentageWon = (double) (member.getTotalwon()) / member.getTotalplayed() * 100.0;
            stat = String.format("%d/%d (%.1f%%)", member.getTotalwon(), member.getTotalplayed(), percentageWon);
        }

        r.addString("worldscore" , Integer.toString(user.getWrankscore()));
        r.addString("memberSince" , txt, new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
        r.addString("winPercent" , stat, new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));

        table.addRow(r);

    }

    /**
     * Only stores the team and logs; it does not redraw the info tab. The new ranking values
     * appear the next time showInfoTable runs.
     */
    public void rankingReceived(Team team) {
        this.team = team;
        SchnopsnLog.v("Team has a ranking now");

    }

    /**
     * Rebuilds the member list from the team field. Only statuses 0, 1 and 2 are listed; members
     * with any other status are skipped. clear() and the clearTable() inside setupMembersColumns
     * run before rows are added, so rows from an earlier team do not remain.
     */
    public void showMembersTable() {
        SchnopsnLog.v("Showing Members Table with " + team.getMembers().size() + " members");
        this.membersTable.clear();
        this.setupMembersColumns(this.membersTable);

        for (TeamMember m : team.getMembers()) {

            if ((m.getStatus() == 1) || (m.getStatus() == 0) || (m.getStatus() == 2)) {
                this.addUserRow(this.membersTable , m);
            }

        }

        this.membersTable.renderRows();
        this.updateTable(this.membersTable);

    }

    /**
     * Column keys must match the ones addHistoryElement writes. Ratios add up to exactly 1.0 of
     * the panel width.
     */
    public void setupHistTableColumns(SchnopsnTable table) {
        table.clearTable();

        table.addColumn(TranslationManager.translate("teamProfileHeadingSeason"), "season", 0.25f, Align.center, Globals.F_MEDIUM).makeSortable(SchnopsnTableRowSorter.seasonComparator());
        table.addColumn(TranslationManager.translate("teamProfileHeadingRank"), "rank", 0.1f, Align.center, Globals.F_SMALL).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("teamProfileHeadingTeampoints"), "teampoints", 0.18f, Align.center, Globals.F_SMALL).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("teamProfileHeadingWins"), "wins", 0.18f, Align.center, Globals.F_SMALL).makeSortable(SchnopsnTableRowSorter.percentBracketComparator());
        table.addColumn(TranslationManager.translate("teamNumberPlayers"), "players", 0.18f, Align.center, Globals.F_SMALL).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("tournPointPerGame"), "ppg", 0.11f, Align.center, Globals.F_VERY_SMALL_SHADOW).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);


        table.setWidth(this.getWidth());
        table.addHeading();
    }

    /**
     * Turns one season-history JSON object into a table row. seasonName and seasonStart are read
     * with the strict getters; all other fields default to 0 when absent.
     */
    public void addHistoryElement(SchnopsnTable tbl, JSONObject data) {
        // Create a SimpleDateFormat to format the date
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        SchnopsnTableRow r = new SchnopsnTableRow();

        String seasonName = data.getString("seasonName");
        long seasonStartMillis = data.getLong("seasonStart");
        long players = data.optLong("players", 0);
        // Format the seasonStart timestamp
        String seasonStartDate = dateFormat.format(new Date(seasonStartMillis));

        // Example: seasonName "Spring" with a start that formats as 01.03.2023 gives "Spring
        // (01.03.2023)".
        String combinedSeasonName = seasonName + " (" + seasonStartDate + ")";

        Long bummerlWon = data.optLong("bummerlswon" , 0);
        Long bummerlPlayed = data.optLong("bummerlsplayed" , 0);


        double percentageWon = 0;
        // A season with no bummerls played keeps 0 %, giving "0/0 (0.0%)" instead of dividing by
        // zero. Example: 30 won of 50 gives "30/50 (60.0%)".
        if (bummerlPlayed > 0){
            percentageWon = bummerlWon * 100.0 / (double) bummerlPlayed;
        }

        String stat = String.format("%d/%d (%.1f%%)", bummerlWon, bummerlPlayed, percentageWon);

        r.addString("season", combinedSeasonName);
        r.addFormat("season", new SchnopsnTableRowFormat(Align.center, Globals.F_SMALL));
        r.addListener("season", new SchnopsnTableTapListener() {
            @Override
            public void onClicked(SchnopsnTableRow row) {
                SchnopsnLog.v("Clicked on Season " + data.optLong("seasonID"));
                // Tapping the season cell leaves this panel and opens a TeamScreen for that
                // season's ranking, with seasonID 0 when the field is absent.
                TeamScreen showRanking = new TeamScreen(gameDelegate, data.optLong("seasonID"));
                gameDelegate.setScreen(showRanking);

            }
        });

        r.addString("rank", String.valueOf(data.optLong("rank", 0)));
        Long score = data.optLong("teamscore", 0);
        r.addString("teampoints", String.valueOf(score));
        r.addFormat("teampoints", new SchnopsnTableRowFormat(Align.center, Globals.F_SMALL));
        r.addString("wins",  stat);
        r.addFormat("wins", new SchnopsnTableRowFormat(Align.center, Globals.F_SMALL));
        r.addString("players",  String.valueOf(players));
        r.addFormat("players", new SchnopsnTableRowFormat(Align.center, Globals.F_SMALL));
        // Points per game come from the team score and the number of bummerls played, both taken
        // from this season's record.
        r.addString("ppg", XMPPResult.ppgString(score.doubleValue(), bummerlPlayed.longValue()));

        tbl.addRow(r);
    }

    /**
     * Builds, but does not add, a row for the three-column layout from infoHeader, with the title
     * in the small shadow font and the value in the medium font.
     */
    public SchnopsnTableRow textValueRow (String text, String value) {
        final SchnopsnTableRow tr = new SchnopsnTableRow();


        tr.addString("gap", "");

        tr.addString("title", text);
        tr.addFormat("title", new SchnopsnTableRowFormat(Align.left, Globals.F_SMALL_SHADOW));

        tr.addString("value", value);

        tr.addFormat("value", new SchnopsnTableRowFormat(Align.left, Globals.F_MEDIUM));


        return tr;
    }

    /**
     * Rebuilds the info grid in three rows: members, world-rank score, first places and top-5
     * placements; founder, average Elo, second places and top-10 placements; best list position,
     * team score and third places.
     */
    public void showInfoTable() {
        infoTable.clearCells();
        infoTable.addHeader(TranslationManager.translate("txtHlInformationAbout"));

        int nMembers = 0;
        XMPPUser founder = null;
        // Counts members with status 0, 1 or 2, the same rule showMembersTable uses. If more than
        // one member has status 0, the last one listed becomes the founder.
        for (TeamMember m : team.getMembers()) {
            if ((m.getStatus() == 1) || (m.getStatus() == 0) || (m.getStatus() == 2)) {
                nMembers += 1;

                if (m.getStatus() == 0) {
                    founder = MessageReceiver.getInstance().getUserInfo(m.getUser());
                }

            }

        }

        JSONObject data = team.getTopTeamLine();
        Long top5 = Long.valueOf(0);        //In der TopTeam-Liste Top5
        Long top10 = Long.valueOf(0);       //In der TopTeam-List Top10
        Long rank1 = Long.valueOf(0);       //auf Platz 1
        Long rank2 = Long.valueOf(0);       //auf Platz 2
        Long rank3 = Long.valueOf(0);       //auf Platz 3
        Long position = Long.valueOf(0);

        // Without a top-team line, every ranking count and the position stay 0.
        if (data != null) {
            rank1 = data.optLong("rank1", 0);
            rank2 = data.optLong("rank2", 0);
            top10 = data.optLong("top10", 0);
            rank3 = data.optLong("rank3", 0);
            top5 = data.optLong("top5", 0);
            position = data.optLong("position", 0);
        }

        infoTable.addCell(0,
                TranslationManager.translate("teamsMembers"),
                String.valueOf(nMembers));

        infoTable.addCell(1,
                TranslationManager.translate("lblWorldRankScore"),
                String.valueOf(team.getTotalWorldRank()));

        infoTable.addCell(2,
                TranslationManager.translate("titleTopTeamsChamp"),
                String.valueOf(rank1));

        infoTable.addCell(3,
                TranslationManager.translate("titleTopTeamsTop5"),
                String.valueOf(top5));

        infoTable.newRow();

        if (founder != null) {
            infoTable.addCellWithProfile(0,
                    TranslationManager.translate("teamsFounder"), founder);
        }
        else {
            infoTable.addCell(0,
                    TranslationManager.translate("teamsFounder"),
                    "-");

        }

        infoTable.addCell(1,
                TranslationManager.translate("lblAvgElo"),
                String.valueOf(team.getAverageELO()));



        infoTable.addCell(2,
                TranslationManager.translate("titleTopTeams2"),
                String.valueOf(rank2));

        infoTable.addCell(3,
                TranslationManager.translate("titleTopTeamsTop10"),
                String.valueOf(top10));

        infoTable.newRow();

        // Position 0 means the team was never ranked and shows "-"; for example 7 shows "7.".
        if (position > 0)
            infoTable.addCell(0,
                    TranslationManager.translate("teamsBestList"),
                    String.valueOf(position)+".");
        else {
            infoTable.addCell(0,
                    TranslationManager.translate("teamsBestList"),
                    "-");
        }

        infoTable.addCell(1,
                TranslationManager.translate("lblTeamScore"),
                String.valueOf(team.getTeamScore()));

        infoTable.addCell(2,
                TranslationManager.translate("titleTopTeams3"),
                String.valueOf(rank3));



        infoTable.finish();

        Table table = infoTable.getTable();

        table.padBottom(0);

        // The grid replaces whatever widget the scroll pane held before, is laid out, and is
        // scrolled back to the top.
        this.scrollPane.setWidget(table);
        SchnopsnActor.layoutTable(table, true, scrollPane);
        this.scrollPane.setScrollY(0);

    }

    /**
     * Lists the team's past seasons, newest first. Seasons with rank 0 or no rank are skipped.
     * Without history data the table shows only its headings.
     */
    public void showSeasonsTable() {

        this.seasonsHistTable.clear();
        this.setupHistTableColumns(seasonsHistTable);

        if (team.getTeamhist() != null) {
            JSONArray hist = team.getTeamhist().optJSONArray("history");

            if (hist != null) {
                // The JSON array is copied into a list so that Collections.sort can order it.
                List<JSONObject> jsonObjects = new ArrayList<>();
                for(int i = 0; i < hist.length(); i++) {
                    JSONObject ob = hist.getJSONObject(i);
                    jsonObjects.add(ob);
                }


                Collections.sort(jsonObjects, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        // Negating the comparison gives descending order, so the latest
                        // seasonStart comes first.
                        return Long.compare(o1.getLong("seasonStart"), o2.getLong("seasonStart"))*-1;
                    }
                });

                for (JSONObject ob : jsonObjects) {

                    Long rank = ob.optLong("rank",0);
                    if (rank > 0)
                        addHistoryElement(seasonsHistTable, ob);
                }
                seasonsHistTable.renderRows();
            }
        }

        this.updateTable(seasonsHistTable);


    }

    /**
     * The tab path: falls back to a server request when the team has no transfer history cached.
     */
    public void showTransfersTable() {
        showTransfersTable(team, true);
    }

    /**
     * The reply path, used by the 795 handler: never sends a new request, so a reply without
     * history cannot trigger another request.
     */
    public void showTransfersTable(Team targetTeam) {
        showTransfersTable(targetTeam, false);
    }

    /**
     * Shows a team's transfer history. It first empties the table and shows it, so rows from a
     * previous team vanish at once. It then uses cached history, starts a request with a timeout
     * when allowed, or falls back to headings only.
     */
    public void showTransfersTable(Team targetTeam, boolean allowServerRequest) {
        SchnopsnLog.v("Showing Transfers Table");	
        this.transfersHistTable.clear();
        this.transfersHistTable.clearTable();
        this.transfersHistTable.renderRows();
        this.updateTable(this.transfersHistTable);
        
        if (targetTeam != null && targetTeam.getTransferHistory() != null) {
            // The column setup does not clear the table itself; the clearTable call above must run
            // first, or the columns would be added a second time.
            this.setupTransfersTableColumns(this.transfersHistTable);

            JSONArray transfers = targetTeam.getTransferHistory();
            for (int i = 0; i < transfers.length(); i++) {
                addTransferElement(this.transfersHistTable, transfers.getJSONObject(i));
            }
            
            this.transfersHistTable.renderRows();
            // Clear any loading state since we have data
            fadeOutLoading();
            // Clearing here also cancels the timeout when the reply came through the 795 path.
            clearTransferHistoryTimeout(); // Clear any existing timeout
        } else if (allowServerRequest && targetTeam != null) {
            // Show loading state and initiate server request
            MessageReceiver.getInstance().addActionReceiver(teamReceiver);
            MessageManager.getInstance().sendTeamTransferHistory(targetTeam.getId());
            fadeInLoading();
            this.transfersHistTable.renderRows();
            
            // Clear any existing timeout and start a new one
            clearTransferHistoryTimeout();
            // If no reply arrives within 30 seconds, the action hides the loading overlay,
            // deregisters the receiver and shows an empty table with headings. Because it runs as
            // an actor action, removing it from this actor cancels it.
            transferHistoryTimeoutAction = Actions.sequence(
                Actions.delay(30f),
                new RunAction() {
                    @Override
                    public void run() {
                        SchnopsnLog.v("Transfer history request timed out after 30 seconds");
                        fadeOutLoading();
                        MessageReceiver.getInstance().removeActionReceiver(teamReceiver);
                        // Show no data state
                        setupTransfersTableColumns(transfersHistTable);
                        transfersHistTable.renderRows();
                        updateTable(transfersHistTable);
                    }
                }
            );
            this.addAction(transferHistoryTimeoutAction);
        } else {
            this.setupTransfersTableColumns(this.transfersHistTable);
            this.transfersHistTable.renderRows();
        }

        this.updateTable(this.transfersHistTable);
    }

    // Helper method to clear transfer history timeout
    private void clearTransferHistoryTimeout() {
        if (transferHistoryTimeoutAction != null) {
            this.removeAction(transferHistoryTimeoutAction);
            transferHistoryTimeoutAction = null;
        }
    }

    /**
     * Column keys must match the ones addTransferElement writes. Ratios add up to 1.0. Rows use
     * the bar height, set after the heading is added.
     */
    public void setupTransfersTableColumns(SchnopsnTable table) {
        table.addColumn(TranslationManager.translate("txtDate"), "date", 0.2f, Align.center, Globals.F_MEDIUM)
             .makeSortable(SchnopsnTableRowSorter.SortType.DATE);
        table.addColumn(TranslationManager.translate("txtPlayer"), "user", 0.33f, Align.left, Globals.F_MEDIUM)
             .makeSortable(SchnopsnTableRowSorter.SortType.ALPHANUMERIC_CASE_INSENSITIVE);
        table.addColumn(TranslationManager.translate("txtTransferAction"), "action", 0.15f, Align.center, Globals.F_MEDIUM)
             .makeSortable(SchnopsnTableRowSorter.SortType.ALPHANUMERIC_CASE_INSENSITIVE);
        table.addColumn(TranslationManager.translate("txtTeam"), "team", 0.32f, Align.left, Globals.F_MEDIUM)
             .makeSortable(SchnopsnTableRowSorter.SortType.ALPHANUMERIC_CASE_INSENSITIVE);


        table.addHeading();
        table.setWidth(this.getWidth());

        table.setRowHeight(Globals.BAR_HEIGHT);
    }

    /**
     * Builds one transfer row. Any exception is logged and that row is skipped, so one bad entry
     * does not stop the rest of the history from loading.
     */
    public void addTransferElement(SchnopsnTable table, JSONObject transfer) {
        try {
            SchnopsnTableRow row = new SchnopsnTableRow();
            
            // Format the timestamp
            long timestamp = transfer.optLong("timestamp", 0);
            String dateStr = "-";
            // A missing or zero timestamp shows "-" instead of a 1970 date.
            if (timestamp > 0) {
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                dateStr = df.format(new Date(timestamp));
            }
            row.addString("date", dateStr, new SchnopsnTableRowFormat(Align.center, Globals.F_SMALL));
            
            // Get user profile
            JSONObject userInfo = transfer.optJSONObject("userInfo");
            if (userInfo != null) {
                // If the user object cannot be built from the JSON, the row falls back to the
                // plain name field, or "Unknown".
                try {
                    XMPPUser user = new XMPPUser(userInfo);
                    row.addProfile("user", user);
                } catch (Exception e) {
                    // If we can't create user, add as regular string
                    String userName = userInfo.optString("name", "Unknown");
                    row.addString("user", userName);
                }
            } else {
                row.addString("user", "Unknown");
            }
            
            // Format action
            String action = transfer.optString("action", "unknown");
            String actionDisplay = formatTransferAction(action);
            
            // Color coding for actions

            SchnopsnTableRowFormat actionFormat = new SchnopsnTableRowFormat();
            // Joins are shown in green and departures or removals in red; any other action code is
            // shown in white.
            switch (action) {
                case "confirmed":
                    actionFormat.setLabelColor(Globals.C_GREEN_LIGHT);
                    break;
                case "left":
                case "removed": 
                    actionFormat.setLabelColor(Globals.C_RED_LIGHT);
                    break;
                default:
                    actionFormat.setLabelColor(Color.WHITE);
                    break;
            }
            row.addString("action", actionDisplay, actionFormat);
            
            // Get team info
            JSONObject otherTeam = transfer.optJSONObject("otherTeam");
            if (otherTeam != null) {
                Long teamId = otherTeam.optLong("teamID", 0);
                // Prefers the team object already cached in MessageReceiver. Otherwise it builds
                // the cell from the transfer's own id, image and name. An id of 0 or none gets a
                // plain-text name cell.
                if (teamId > 0) {
                    // Try to get the already known team first
                    Team t = (Team) MessageReceiver.getInstance().getTeams().get(teamId);
                    if (t != null) {
                        row.addTeam("team", t);
                    } else {
                        // If team is not known yet, create from data
                        row.addTeam("team", teamId, 
                            otherTeam.optString("teamImage"),
                            otherTeam.optString("teamName"));
                    }
                } else {
                    // If no team ID, fallback to string
                    String teamName = otherTeam.optString("teamName", "Unknown Team");
                    row.addString("team", teamName);
                }
            } else {
                row.addString("team", "-");
            }
            
            table.addRow(row);
        } catch (Exception e) {
            SchnopsnLog.v("Error adding transfer element: " + e.getMessage());
        }
    }
    
    /**
     * Maps the three known action codes to translated text. Any other code is shown as sent, for
     * example "unknown" when the field was absent.
     */
    private String formatTransferAction(String action) {
        switch (action) {
            case "confirmed":
                return TranslationManager.translate("txtTransferJoined");
            case "left":
                return TranslationManager.translate("txtTransferLeft");
            case "removed":
                return TranslationManager.translate("txtTransferRemoved");
            default:
                return action;
        }
    }

    /**
     * Handles the team-status reply: stores the fresh team, redraws the header and rebuilds the
     * member list. If the team has no top-team line, it registers the receiver again and asks for
     * the ranking list, which is answered through code 790.
     */
    public void teamReceived(Team team) {
        this.team = team;

        this.populateHeader(team);
        this.showMembersTable();


        if (team.getTopTeamLine() != null) {
            rankingReceived(team);
        }
        else {
            MessageReceiver.getInstance().addActionReceiver(this.teamReceiver);
            MessageManager.getInstance().sendRankingTeamList();
        }
    }


    /**
     * Opens the panel for a team. The header is filled at once from the passed object; the member
     * list stays empty until the 560 reply reaches teamReceived. The receiver is removed and then
     * added again, so it is registered afresh for this request.
     */
    public void fadeIn(Team team) {

        this.team = team;
        this.tabBar.activateIndex(0);
        this.membersTable.clear();
        this.updateTable(this.membersTable);
        MessageManager.getInstance().sendTeamStatus(team.getId());
        MessageReceiver.getInstance().removeActionReceiver(this.teamReceiver);
        MessageReceiver.getInstance().addActionReceiver(this.teamReceiver);
        this.populateHeader(team);
        super.fadeIn();
        this.fadeOutLoading();

    }

    /**
     * Fills the header labels from the team. The apply button is shown only when the team is
     * looking for members and the current user has no team; the invitation code is shown only in
     * that searching case.
     */
    private void populateHeader(Team team) {
        this.badge.update(team);

        this.applyButton.setVisible(false);
        if (team.isSearchingForMembers()) {
            this.teamCodeCode.setText(TranslationManager.translate("lblLigaInvitationCode"));
            this.teamCodeText.setText(team.getTeamCode());

            Team myTeam = MessageReceiver.getInstance().getCurrentTeam();
            if (myTeam == null)
                this.applyButton.setVisible(true);
        }else{
            this.teamCodeText.setText("");
            this.teamCodeCode.setText("");
        }




        this.lastSeasonValue.setText(team.lastSeasonRankString());

        // The best position needs a stored rank above 0 and is then shown through a translation
        // template with the rank and the season name. Otherwise it shows "-".
        if (team.getBestSeasonRank() != null && team.getBestSeasonRank() > 0) {
            this.bestposValue.setText(TranslationManager.translate("teamProfileBestPosTemplate", team.bestSeasonRankString(), team.getBestSeasonName()));
        }else {
            this.bestposValue.setText("-");
        }

        if (team.getCreationTimestamp() != null) {
            Date founded = new Date(team.getCreationTimestamp());
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            String txt = df.format(founded);
            this.foundedValue.setText(txt);
        } else {
            this.foundedValue.setText("-");
        }
        // Seasons played and the founded date show "-" when the team lacks those values.
        this.seasonsValue.setText(team.getPlayedSeasons() != null ? String.valueOf(team.getPlayedSeasons()) : "-");

        this.teamMotto.setText(team.getTeamInfo());
    }

    /**
     * Cancels a pending transfer timeout so it cannot fire and redraw the table after the panel
     * has closed.
     */
    @Override
    public void fadeOut() {
        clearTransferHistoryTimeout();
        super.fadeOut();
    }
}

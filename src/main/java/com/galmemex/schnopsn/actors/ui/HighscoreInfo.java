/*
 * Shows the ranking screen: seven tabs (world, Elo, daily, credits, daily credits, levels and
 * teams), each backed by its own SchnopsnTable, plus a friends toggle that swaps the open tab
 * between the full list and the friend list. Opening a tab calls showTable, which asks
 * MessageManager for that ranking list and builds the table at once when the request reports the
 * data as already loaded; otherwise it shows a loading indicator. The receiver registered in
 * fadeIn rebuilds a table when MessageReceiver reports that its list has arrived, and fadeOut
 * clears the tables and removes that receiver. Table rows come from MessageReceiver's ranking,
 * friend-ranking, own-ranking and team-hiscore collections, and the row keys must match the column
 * keys set in setupRankHeading and setupTeamHeading.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowSorter;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HighscoreInfo extends Info {

    /**
     * Message receiver created in fadeIn and removed again in fadeIn or fadeOut; null while the
     * screen is closed.
     */
    IMessageActionReceiver recv;
    /**
     * Per ranking type, the list length last asked for through the "more" row; a missing entry
     * counts as 200, the length showTable and fadeIn request.
     */
    Map<String, Long> maxRanks = new HashMap<>();
    private SchnopsnLabel title = initMiddleHeaderLabel("");
    private Button friends = getAssetManager().
            getButton("png/ui/button_friend_up", "png/ui/button_friend_down", "png/ui/button_friend_down");
    /**
     * Load flags for each ranking type, set from sendRankingListRequest results and from the
     * receiver's actions; fadeIn resets them all to false.
     */
    private boolean isLoadedWorld, isLoadedDay, isLoadedElo, isLoadedLevels, isLoadedTeams, isLoadedCredits, isLoadedCreditDay;
    /**
     * Static, so it is shared by every instance and stays true once one full round of the six
     * non-team lists has arrived; after that, each arriving list is also rebuilt with the friends
     * toggle's state.
     */
    private static boolean wasOnceLoaded = false;
    private SchnopsnTable worldTable, eloTable, creditTable, dayTable, creditDayTable, levelsTable, teamsTable;
    /**
     * currentView is the ranking type of the open tab; friendView is the tab on which the friend
     * list was last switched on, or null.
     */
    private String currentView, friendView;
    /**
     * Opens the team profile when a team image is clicked; a click on an image with no team does
     * nothing.
     */
    TeamImageListener teamImageListener = new TeamImageListener() {
        @Override
        public void clicked(Team team, int where) {
            if (team != null) {
                menuScreenDelegate.showTeamProfile(team);
            }
        }
    };


    public HighscoreInfo(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        // Moves the exit button right by 80% of the exit padding, so that the friends button
        // placed next to it fits.
        exit.setX(exit.getX() + Globals.EXIT_PAD_X * 8f/10f);

        alignToRight(friends, exit, Globals.EXIT_PAD_X / 3);

        // The button's own listener is registered first and has already toggled the checked state,
        // so isChecked here is the new state: checked shows the friend list for the open tab,
        // unchecked shows the full list.
        friends.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.v("FRIENDS CLICKED");

                String text = getTableText(currentView, friends.isChecked());
                title.setText(text);

                setupTable(currentView, friends.isChecked());

                // Set while checked and cleared when unchecked. showTable compares it with the tab
                // it opens to decide whether to build the friend list.
                friendView = friends.isChecked() ? currentView : null;

            }
        });

        addActor(friends);

        // Each rank table gets the profile listener and menu delegate so its player cells can
        // react to clicks; the teams table only gets the team image listener because its rows hold
        // teams, not players.
        worldTable = new SchnopsnTable(gameDelegate);
        worldTable.setProfileImageListener(profileImageListener);
        worldTable.setMenuScreenDelegate(menuScreenDelegate);
        eloTable = new SchnopsnTable(gameDelegate);
        eloTable.setProfileImageListener(profileImageListener);
        eloTable.setMenuScreenDelegate(menuScreenDelegate);
        dayTable = new SchnopsnTable(gameDelegate);
        dayTable.setProfileImageListener(profileImageListener);
        dayTable.setMenuScreenDelegate(menuScreenDelegate);
        creditTable = new SchnopsnTable(gameDelegate);
        creditTable.setProfileImageListener(profileImageListener);
        creditTable.setMenuScreenDelegate(menuScreenDelegate);
        creditDayTable = new SchnopsnTable(gameDelegate);
        creditDayTable.setProfileImageListener(profileImageListener);
        creditDayTable.setMenuScreenDelegate(menuScreenDelegate);
        levelsTable = new SchnopsnTable(gameDelegate);
        levelsTable.setProfileImageListener(profileImageListener);
        levelsTable.setMenuScreenDelegate(menuScreenDelegate);
        teamsTable = new SchnopsnTable(gameDelegate);
        teamsTable.setTeamImageListener(teamImageListener);


        // Column sets are built once here and kept across rebuilds. The Elo table passes false
        // because its score column already holds Elo, so it gets no separate Elo column; the daily
        // table's score column is labeled as an Elo change.
        setupRankHeading(worldTable, TranslationManager.translate("txtScore"), true);
        setupRankHeading(eloTable, TranslationManager.translate("txtElo"), false);
        setupRankHeading(dayTable, TranslationManager.translate("eloDelta"), true);
        setupRankHeading(creditTable, TranslationManager.translate("txtCredits"), true);
        setupRankHeading(creditDayTable, TranslationManager.translate("txtCredits"), true);
        setupRankHeading(levelsTable, TranslationManager.translate("levelSum"), true);


        // Tabs are added in the order world, Elo, daily, credits, daily credits, levels, teams;
        // showTable relies on this order when it activates index 0 to 6.
        tabBar.addButton("png/ui/tab_ranking_world_up", "png/ui/tab_ranking_world_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.WORLD);
            }
        });

        tabBar.addButton("png/ui/tab_ranking_elo_up", "png/ui/tab_ranking_elo_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.ELO);
            }
        });

        tabBar.addButton("png/ui/tab_ranking_day_up", "png/ui/tab_ranking_day_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.DAY);
            }
        });

        tabBar.addButton("png/ui/tab_ranking_credits_up", "png/ui/tab_ranking_credits_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.CREDITS);
            }
        });

        tabBar.addButton("png/ui/tab_ranking_day_credits_up", "png/ui/tab_ranking_day_credits_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.CREDITS_DAY);
            }
        });

        tabBar.addButton("png/ui/tab_ranking_levels_up", "png/ui/tab_ranking_levels_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.LEVELS);
            }
        });

        tabBar.addButton("png/ui/tab_ranking_teams_up", "png/ui/tab_ranking_teams_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.TEAMS);
            }
        });

        arrangeButtons();

    }


    /**
     * Adds one team row to the table. Each count defaults to 0 when its key is missing, and the
     * row keys are the column keys of setupTeamHeading, with rank1, rank2 and rank3 shown in the
     * champion, second-place and third-place columns.
     */
    public void fillTeamElement(SchnopsnTable table, JSONObject data) {

        Long teamid = data.optLong("teamID", 0L);
        Long rank1 = data.optLong("rank1", 0L);
        Long rank2 = data.optLong("rank2", 0L);
        Long top10 = data.optLong("top10", 0L);
        Long rank3 = data.optLong("rank3", 0L);
        Long top5 = data.optLong("top5", 0L);
        Long position = data.optLong("position", 0L);

        // Looks the team up by id among the top teams already held by MessageReceiver; an unknown
        // id gives null, which is passed on to the team cell.
        Team t = MessageReceiver.getInstance().getTopTeams().get(teamid);

        SchnopsnTableRow r = new SchnopsnTableRow();
        r.addString("rank", String.valueOf(position));
        r.addTeam("team", t);
        r.addString("champs", String.valueOf(String.valueOf(rank1)));
        r.addString("top2", String.valueOf(String.valueOf(rank2)));
        r.addString("top3", String.valueOf(String.valueOf(rank3)));
        r.addString("top5", String.valueOf(String.valueOf(top5)));
        r.addString("top10", String.valueOf(String.valueOf(top10)));

        table.addRow(r);

    }

    /**
     * Builds one team ranking line as a standalone actor: a 135-high group holding a single-row
     * table of position, team image, team name and the five placement counts, with a thin line as
     * a separator.
     */
    public SchnopsnActor getTeamListElement(JSONObject data) {

        SchnopsnActor group = new SchnopsnActor(gameDelegate);

        group.setSize(getWidth() - padElement, 135);

        Table table = new Table();

        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        float w = table.getWidth();

        TeamImage image = new TeamImage(gameDelegate, 100, 100, teamImageListener);
        image.setNameLimit(24);

        Long teamid = data.optLong("teamID", 0L);
        Long rank1 = data.optLong("rank1", 0L);
        Long rank2 = data.optLong("rank2", 0L);
        Long top10 = data.optLong("top10", 0L);
        Long rank3 = data.optLong("rank3", 0L);
        Long top5 = data.optLong("top5", 0L);
        Long position = data.optLong("position", 0L);

        Team t = MessageReceiver.getInstance().getTopTeams().get(teamid);

        if (t != null) {
            image.update(t);
        }

        // Column widths are fractions of the row width: 0.07 + 0.06 + 0.27 + 5 × 0.12 = 1.0, so
        // the cells fill the row exactly.
        table.add(getAssetManager().getAlignLabel(String.valueOf(position), Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.07f, Globals.BAR_HEIGHT);
        table.add(image).size(w * 0.06f, Globals.BAR_HEIGHT);
        // With no matching team, the name cell stays empty and the image is left without an
        // update.
        table.add(getAssetManager().getAlignLabel(t != null ? t.getTeamName() : "", Align.left, Globals.F_SMALL_SHADOW)).size(w * 0.27f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(String.valueOf(rank1), Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.12f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(String.valueOf(rank2), Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.12f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(String.valueOf(rank3), Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.12f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(String.valueOf(top5), Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.12f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(String.valueOf(top10), Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.12f, Globals.BAR_HEIGHT);

        group.addActor(table);
        // Align.left puts the table's left edge at x 0 and its vertical centre at half the group's
        // height, so the bar sits vertically centered in the taller group.
        table.setPosition(0, group.getHeight() / 2, Align.left);

        // The line is added with no position set, so it sits at the group's origin along its
        // bottom edge and separates this line from the next.
        Image line = getAssetManager().getBoxRect(group.getWidth(), 2f, Globals.C_TRANSPARENT_MEDIUM);


        group.addActor(line);

        return group;

    }

    /**
     * Rebuilds the table for one ranking type from the data MessageReceiver currently holds,
     * either the full list (bFriends false) or the friend list. Only one of the type checks
     * matches, and the teams type ignores bFriends.
     */
    private void setupTable(String type, boolean bFriends) {
        SchnopsnTable tbl = null;

        if (type.equals(XMPPRanking.WORLD)) {
            tbl = worldTable;
        }

        if (type.equals(XMPPRanking.ELO)) {
            tbl = eloTable;
        }

        if (type.equals(XMPPRanking.DAY)) {
            tbl = dayTable;
        }

        if (type.equals(XMPPRanking.CREDITS)) {
            tbl = creditTable;
        }

        if (type.equals(XMPPRanking.CREDITS_DAY)) {
            tbl = creditDayTable;
        }

        if (type.equals(XMPPRanking.LEVELS)) {
            tbl = levelsTable;
        }

        // Team tables get their columns rebuilt here on every fill because the team heading is not
        // set up in the constructor.
        if (type.equals(XMPPRanking.TEAMS)) {
            tbl = teamsTable;

            JSONArray hiscore = MessageReceiver.getInstance().getTeamHiscore();
            // Without team hiscore data, the team table keeps whatever it showed before.
            if (hiscore != null) {

                dispose(tbl, "HiscoreTable" + type);

                setupTeamHeading(tbl);

                SchnopsnLog.v("Team Hiscore size is " + hiscore.length());
                for (int i = 0; i < hiscore.length(); i++) {
                    JSONObject ob = hiscore.getJSONObject(i);
                    fillTeamElement(tbl, ob);
                }
                tbl.renderRows();
            }
        } else {

            // clearRows empties the data rows while the columns from setupRankHeading stay, so
            // addHeading can draw the same heading again.
            dispose(tbl, "HiscoreTable" + type);
            tbl.clear();
            tbl.clearRows();

            tbl.addHeading();

            LinkedList<XMPPRanking> ranks;

            if (!bFriends) {
                ranks  = MessageReceiver.getInstance().getRankingLists().get(type);

                XMPPRanking myRank = MessageReceiver.getInstance().getMyRankingList().get(type);

                // When the player has an own ranking entry and the list does not already start
                // with that player, the own entry is inserted at the front of the list held by
                // MessageReceiver, so the player's row appears above the top of the ranking.
                if (myRank != null) {
                    if (ranks.size() > 0) {
                        XMPPRanking first = ranks.get(0);
                        if (first.getUser().getId() != myRank.getUser().getId()) {
                            ranks.add(0, myRank);
                        }
                    }
                }

            } else {
                // The friend list gets no own-rank row and, further down, no "more" row.
                ranks  = MessageReceiver.getInstance().getFriendRankingLists().get(type);
            }

            if (ranks != null && ranks.size() != 0) {
                for (XMPPRanking ranking : ranks) {
                    // FILL TABLE ROWS

                    long elo = ranking.getUser().getElo();
                    // Passing -1 makes fillRankElement leave out the Elo cell, matching the Elo
                    // table, which has no Elo column because its score already is the Elo value.
                    if (type.equals(XMPPRanking.ELO)) {
                        elo = -1;
                    }

                    fillRankElement(tbl, ranking.getUser(), ranking.getRank(), elo, ranking.getScore());
                }
            }

            tbl.renderRows();

            // Only a non-empty full list gets the "more" row; it asks the server for a longer list
            // of the same type.
            if (ranks != null && ranks.size() > 0 && !bFriends) {

                SchnopsnActor moreActor = new SchnopsnActor(gameDelegate);
                moreActor.setSize(getWidth(), 150);
                // The loading indicator is centered in the row and faded out below, so only the
                // button shows until it is pressed.
                moreActor.addLoading(moreActor.getWidthH(), 75, Align.center);

                SchnopsnTextButton more = getAssetManager().getSmallTextButton(TranslationManager.translate("txtMore"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
                more.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        super.clicked(event, x, y);
                        SchnopsnLog.v("More clicked");

                        more.setVisible(false);
                        moreActor.fadeInLoading();

                        // First press with no entry: 200 + 200 requests 400 ranks, and 400 is
                        // stored, so the next press requests 600. The entry is never reset, so the
                        // length keeps growing for this instance.
                        Long maxRank = maxRanks.get(type);
                        if (maxRank == null) {
                            maxRank = 200L;
                        }
                        maxRank += 200L;
                        // The force flag asks for a fresh list even though one is already held;
                        // the reply reaches the receiver, which rebuilds this table.
                        MessageManager.getInstance().sendRankingListRequest(type, maxRank, true);
                        maxRanks.put(type, maxRank);
                    }
                });
                moreActor.addActor(more);
                moreActor.fadeOutLoading();

                // Added after renderRows so the row sits below the ranking rows; the next
                // rebuild's clear removes it again.
                tbl.add(moreActor).row();

                // Centers the button in the row; getWidthH and getHeightH are used the same way
                // for the loading indicator above.
                more.setPosition(moreActor.getWidthH(), moreActor.getHeightH(), Align.center);
            }
        }


    }





    /**
     * Rebuilds and lays out the full list for one type. It is called when that type's data is
     * ready, from the receiver or from showTable.
     */
    private void setupTable(String type) {

        // The loading indicator belongs to the open tab, so it is faded out only when the data
        // that arrived is for that tab.
        if (type.equals(currentView)) {
            fadeOutLoading();
        }

        if (type.equals(XMPPRanking.WORLD)) {
            setupTable(XMPPRanking.WORLD, false);
            layoutTable(worldTable);
        }
        if (type.equals(XMPPRanking.ELO)) {
            setupTable(XMPPRanking.ELO, false);
            layoutTable(eloTable);
        }
        if (type.equals(XMPPRanking.CREDITS)) {
            setupTable(XMPPRanking.CREDITS, false);
            layoutTable(creditTable);
        }
        if (type.equals(XMPPRanking.CREDITS_DAY)) {
            setupTable(XMPPRanking.CREDITS_DAY, false);
            layoutTable(creditDayTable);
        }
        if (type.equals(XMPPRanking.LEVELS)) {
            setupTable(XMPPRanking.LEVELS, false);
            layoutTable(levelsTable);
        }
        if (type.equals(XMPPRanking.DAY)) {
            setupTable(XMPPRanking.DAY, false);
            layoutTable(dayTable);
        }
        if (type.equals(XMPPRanking.TEAMS)) {
            setupTable(XMPPRanking.TEAMS, false);
            layoutTable(teamsTable);
        }

        // Re-enables the tab bar that fadeIn disables; until the first list is built, tabs cannot
        // be switched.
        tabBar.setTouchable(Touchable.enabled);

    }

    /**
     * Sets the title first and then hands the table to updateTable.
     */
    public void updateTableAndTitle(Table table, String titleText){
        title.setText(titleText);
        updateTable(table);
    }

    /**
     * Team columns with widths 0.07 + 0.33 + 5 × 0.12 = 1.0 of the table width. All columns except
     * the team column can be sorted numerically.
     */
    public void setupTeamHeading(SchnopsnTable table) {
        table.clear();
        table.clearTable();

        table.addColumn("#", "rank", 0.07f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("teamProfileHeadingTeam"), "team", 0.33f);

        table.addColumn(TranslationManager.translate("titleTopTeamsChamp"), "champs", 0.12f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("titleTopTeams2"), "top2", 0.12f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("titleTopTeams3"), "top3", 0.12f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("titleTopTeamsTop5"), "top5", 0.12f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("titleTopTeamsTop10"), "top10", 0.12f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);

        table.setWidth(getWidth());
        table.addHeading();
    }

    /**
     * Player columns; widths still sum to 1.0 without the Elo column. With Elo: 0.09 + 0.38 + 0.08
     * + 0.19 + 0.10 + 0.16 = 1.0. Without it, restOffset 0.04 is added to both the achievement and
     * badge columns, giving 0.09 + 0.38 + 0.23 + 0.14 + 0.16 = 1.0.
     */
    public void setupRankHeading(SchnopsnTable table, String scoreText, boolean isElo) {
        table.clear();
        table.clearTable();

        table.addColumn("#", "rank", 0.09f);
        table.addColumn(TranslationManager.translate("txtPlayer"), "player", 0.38f).setTextSize(Globals.F_MEDIUM);

        String elo = "";
        float restOffset = 0.04f;
        if (isElo) {
            elo = TranslationManager.translate("txtElo");
            table.addColumn(elo, "elo", 0.08f).setTextSize(Globals.F_MEDIUM);
            restOffset = 0;
        }

        // The column key is spelled "archievement", and fillRankElement uses the same key, so both
        // must change together.
        table.addColumn("", "archievement", 0.19f + restOffset).setTextSize(Globals.F_MEDIUM);
        table.addColumn("", "badges", 0.10f + restOffset).setTextSize(Globals.F_MEDIUM);

        table.addColumn(scoreText, "score", 0.16f).setTextSize(Globals.F_MEDIUM);


        table.setWidth(getWidth());
        table.addHeading();
    }

    /**
     * Adds one player row whose keys match setupRankHeading. A rank of 0 is shown as "-", and any
     * other rank gets a trailing dot, so 12 becomes "12.".
     */
    public void fillRankElement(SchnopsnTable table, XMPPUser user, long rank, long elo, long score) {
        String rankString;
        if (rank == 0) {
            rankString = "-";
        } else {
            rankString = "" + rank + ".";
        }

        SchnopsnTableRow r = new SchnopsnTableRow();
        r.addString("rank", rankString);
        r.addProfile("player", user);

        // Negative Elo means the table has no Elo column, so no cell is added for it.
        if (elo >= 0) {
            r.addString("elo", String.valueOf(elo));
        }

        r.addAchievement("archievement", user);
        r.addBadge("badges", user);

        // Formats with the default locale's integer grouping, so 1234567 becomes "1,234,567" under
        // an English locale.
        r.addString("score", "" + NumberFormat.getIntegerInstance().format(score));
        table.addRow(r);
    }

    /**
     * Builds one player ranking line as a standalone actor in the same 135-high group layout as
     * the team line: rank, profile image and name, Elo, achievements, two badges and the formatted
     * score.
     */
    public SchnopsnActor getRankElement(XMPPUser user, long rank, long elo, long score) {
        String rankString;
        if (rank == 0) {
            rankString = "-";
        } else {
            rankString = "" + rank + ".";
        }

        SchnopsnActor group = new SchnopsnActor(gameDelegate);

        group.setSize(getWidth() - padElement, 135);

        Table table = new Table();

        table.setSize(group.getWidth(), Globals.BAR_HEIGHT);

        float w = table.getWidth();
        ProfileImage profileImage = new ProfileImage(gameDelegate, profileImageListener, (int) (w * 0.06f), "HighscoreInfo.getRankElement");
        profileImage.initNameLabelSmall();


        profileImage.update(user);

        table.add(getAssetManager().getAlignLabel(rankString, Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.078f, Globals.BAR_HEIGHT);
        table.add(profileImage);
        table.add(profileImage.getLabel()).size(w * 0.26f, Globals.BAR_HEIGHT).padLeft(w * 0.005f);
        String eloString = "";

        // Only -1 blanks the Elo label here, unlike fillRankElement, which drops the cell for any
        // negative value.
        if (elo != -1) {
            eloString = "" + elo;
        }

        table.add(getAssetManager().getAlignLabel(eloString, Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.075f, Globals.BAR_HEIGHT);

        AchievementSet achievementSet = new AchievementSet(Achievement.TINY, gameDelegate, menuScreenDelegate);
        achievementSet.update(user);
        table.add(achievementSet).size(w * 0.17f, Globals.BAR_HEIGHT).padLeft(w * 0.005f);

        Table subTable = new Table();
        // Two badge actors for the user, built with 2 and 1 as their second argument, side by side
        // with 10 padding each.
        subTable.add(new Badge(gameDelegate, 2, user)).pad(10);
        subTable.add(new Badge(gameDelegate, 1, user)).pad(10);
        table.add(subTable).size(w * 0.20f, Globals.BAR_HEIGHT);

        table.add(getAssetManager().getAlignLabel("" + NumberFormat.getIntegerInstance().format(score), Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.15f, Globals.BAR_HEIGHT);

        group.addActor(table);

        table.setPosition(0, group.getHeight() / 2, Align.left);

        Image line = getAssetManager().getBoxRect(group.getWidth(), 2f, Globals.C_TRANSPARENT_MEDIUM);

        group.addActor(line);

        return group;
    }

    /**
     * Each opening starts from empty tables and fresh load flags, registers a new receiver, then
     * opens the world tab.
     */
    @Override
    public void fadeIn() {
        super.fadeIn();


        MessageManager.getInstance().checkTeamStatus();

        clearTable();

        isLoadedWorld = false;
        isLoadedDay = false;
        isLoadedElo = false;

        isLoadedCredits = false;
        isLoadedCreditDay = false;

        isLoadedLevels = false;
        isLoadedTeams = false;

        // Drops a receiver left over from an earlier opening so that each arriving action is
        // handled only once.
        if (recv != null) {
            MessageReceiver.getInstance().removeActionReceiver(recv);
        }

            // Reacts to the seven action codes listed below, one per ranking type; actionReceived
            // maps each code to its type.
            recv = new IMessageActionReceiver() {
                @Override
                public int[] getReactions() {

                    // world, credits, credits day, day, elo, levels, team hiscore
                    return new int[]{
                            240,
                            243,
                            244,
                            241,
                            242,
                            245,
                            790
                    };
                }

                @Override
                public String getReceiverName() {
                    return "HighscoreInfo";
                }

                // Marks the arrived type as loaded and rebuilds its full list. The flags only
                // matter until the first complete round of the six non-team lists, which also sets
                // the static wasOnceLoaded.
                @Override
                public void actionReceived(int action) {
                    SchnopsnLog.v("HighscoreInfo with " + action + " started");

                    String typegotten = null;

                    if (action == 240) {

                        isLoadedWorld = true;
                        typegotten = XMPPRanking.WORLD;

                    } else if (action == 243) {

                        isLoadedCredits = true;
                        typegotten = XMPPRanking.CREDITS;

                    } else if (action == 244) {

                        isLoadedCreditDay = true;
                        typegotten = XMPPRanking.CREDITS_DAY;

                    } else if (action == 241) {

                        isLoadedDay = true;
                        typegotten = XMPPRanking.DAY;

                    } else if (action == 242) {

                        isLoadedElo = true;
                        typegotten = XMPPRanking.ELO;

                    } else if (action == 245) {

                        isLoadedLevels = true;
                        typegotten = XMPPRanking.LEVELS;

                    } else if (action == 790) {
                        isLoadedTeams = true;
                        typegotten = XMPPRanking.TEAMS;

                    }

                    // Rebuilds the full list, fades out loading when the type is the open tab, and
                    // re-enables the tab bar.
                    setupTable(typegotten);

                    // The team flag is not part of this check. Once the other six lists have all
                    // arrived, every flag is reset and wasOnceLoaded is set; from then on the else
                    // branch runs on each action.
                    if (!wasOnceLoaded && isLoadedWorld && isLoadedCredits && isLoadedCreditDay && isLoadedDay && isLoadedElo && isLoadedLevels) {
                        SchnopsnLog.v("All Loaded, removing receiver");


                        isLoadedWorld = false;
                        isLoadedCredits = false;
                        isLoadedCreditDay = false;
                        isLoadedDay = false;
                        isLoadedElo = false;
                        isLoadedLevels = false;
                        isLoadedTeams = false;

                        wasOnceLoaded = true;

                    } else if (wasOnceLoaded) {
                        // Rebuilds the same type again, now honoring the friends toggle, so a
                        // friend list on screen is kept after new data arrives.
                        setupTable(typegotten,friends.isChecked());
                    }

                    SchnopsnLog.v("HighscoreInfo with " + action + " done");

                }
            };

            MessageReceiver.getInstance().addActionReceiver(recv);



        // Request without force; a true result means the world list is already held.
        isLoadedWorld = MessageManager.getInstance().sendRankingListRequest(XMPPRanking.WORLD, 200, false);

        // Opens the world tab as the first view; this sets currentView, which the receiver
        // compares with each arriving type.
        showTable(XMPPRanking.WORLD);

        // Disabled after showTable so tabs stay locked until a table is built; setupTable with one
        // argument enables them again.
        tabBar.setTouchable(Touchable.disabled);

        fadeInLoading();

        // Data already held gets no receiver action, so the world table is built and unlocked here
        // directly.
        if (isLoadedWorld) {
            setupTable(XMPPRanking.WORLD);
        }

    }

    /**
     * Title for a ranking type, with the translated friends label added in parentheses when the
     * friend list is shown; an unknown type gives an empty title.
     */
    public String getTableText(String type, boolean bFriends){
        String text = "";
        if (type.equals(XMPPRanking.WORLD)) {
            text = TranslationManager.translate("txtWorldRank");
        }

        if (type.equals(XMPPRanking.ELO)) {
            text = TranslationManager.translate("hiscoreElo");
        }

        if (type.equals(XMPPRanking.DAY)) {
            text = TranslationManager.translate("hiscoreDaily");
        }

        if (type.equals(XMPPRanking.CREDITS)) {
            text = TranslationManager.translate("hiscoreCredits");
        }

        if (type.equals(XMPPRanking.CREDITS_DAY)) {
            text = TranslationManager.translate("hiscoreCreditsDaily");
        }

        if (type.equals(XMPPRanking.LEVELS)) {
            text = TranslationManager.translate("levelsScore");
        }

        if (type.equals(XMPPRanking.TEAMS)) {
            text = TranslationManager.translate("txtTopTeams");
        }

        if (bFriends) {
            text += " (" + TranslationManager.translate("txtFriendsTitle") + ")";
        }

        return text;
    }

    /**
     * Switches to a tab: resets the friends toggle, requests the type's list (forced only when its
     * table is empty), and either builds the table from data already held or shows loading until
     * the receiver reacts. Finally it sets the title and activates the matching tab.
     */
    public void showTable(String type) {

        SchnopsnLog.logScreen("HISCORETABLE_" + type.toUpperCase());

        // Each tab opens unchecked, so the title computed below is always the full-list title.
        friends.setChecked(false);

        currentView = type;

        boolean bForce;
        boolean tableLoaded = false;
        int index = 0;
        Table table = null;
        String text = getTableText(type, false);


        if (type.equals(XMPPRanking.WORLD)) {

            // An empty table forces a new request; a filled one can reuse the held list. The
            // result is both the load flag and whether to build now.
            bForce = worldTable.isEmpty();
            tableLoaded = isLoadedWorld =
                    MessageManager.getInstance().sendRankingListRequest(XMPPRanking.WORLD, 200, bForce);

            table = worldTable;
            index = 0;
        }

        if (type.equals(XMPPRanking.ELO)) {

            bForce = eloTable.isEmpty();
            tableLoaded = isLoadedElo =
                    MessageManager.getInstance().sendRankingListRequest(XMPPRanking.ELO, 200, bForce);

            table = eloTable;

            index = 1;
        }

        if (type.equals(XMPPRanking.DAY)) {

            bForce = dayTable.isEmpty();

            table = dayTable;
            index = 2;

            tableLoaded = isLoadedDay =
                    MessageManager.getInstance().sendRankingListRequest(XMPPRanking.DAY, 200, bForce);


        }

        if (type.equals(XMPPRanking.CREDITS)) {

            bForce = creditTable.isEmpty();

            table = creditTable;

            tableLoaded = isLoadedCredits =
                    MessageManager.getInstance().sendRankingListRequest(XMPPRanking.CREDITS, 200, bForce);
            index = 3;
        }

        if (type.equals(XMPPRanking.CREDITS_DAY)) {

            bForce = creditDayTable.isEmpty();

            table = creditDayTable;
            index = 4;

            tableLoaded = isLoadedCreditDay =
                    MessageManager.getInstance().sendRankingListRequest(XMPPRanking.CREDITS_DAY, 200, bForce);

        }

        if (type.equals(XMPPRanking.LEVELS)) {

            bForce = levelsTable.isEmpty();

            table = levelsTable;
            index = 5;

            tableLoaded = isLoadedLevels =
                    MessageManager.getInstance().sendRankingListRequest(XMPPRanking.LEVELS, 200, bForce);

        }

        if (type.equals(XMPPRanking.TEAMS)) {

            bForce = teamsTable.isEmpty();

            tableLoaded = isLoadedTeams =
                    MessageManager.getInstance().sendRankingListRequest(XMPPRanking.TEAMS, 200, bForce);

            table = teamsTable;
            index = 6;
        }

        // Data not yet held: the receiver builds the table later, and the friends button stays
        // hidden until then.
        if (!tableLoaded) {
            fadeInLoading();
            friends.setVisible(false);
        } else {

            // The friends button is offered only when the held friend list for this type has at
            // least one entry.
            List<XMPPRanking> rl = MessageReceiver.getInstance().getFriendRankingLists().get(type);

            if (rl != null && rl.size() > 0) {
                friends.setVisible(true);
            } else {
                friends.setVisible(false);
            }

            // When this is the tab where the friend list was last switched on, the friend list is
            // rebuilt instead of the full list.
            if (currentView.equals(friendView)) {
                setupTable(currentView,true);
            } else {
                setupTable(currentView);
            }

        }

        // Runs for loaded and loading cases alike, so the title and the active tab index (0 to 6,
        // in the order the tabs were added) always follow the requested type.
        updateTableAndTitle(table, text);
        tabBar.activateIndex(index);

    }

    /**
     * Disposes and clears all seven tables so the next opening starts with empty tables, which
     * also makes showTable force fresh requests.
     */
    private void clearTable() {
        dispose(worldTable, "HighscoreInfo.worldTable");
        dispose(creditDayTable, "HighscoreInfo.creditDayTable");
        dispose(creditTable, "HighscoreInfo.creditTable");
        dispose(eloTable, "HighscoreInfo.eloTable");
        dispose(dayTable, "HighscoreInfo.dayTable");
        dispose(levelsTable, "HighscoreInfo.levelsTable");
        dispose(teamsTable, "HighscoreInfo.teamsTable");

        worldTable.clear();
        creditDayTable.clear();
        creditTable.clear();
        eloTable.clear();
        dayTable.clear();
        levelsTable.clear();
        teamsTable.clear();
    }

    /**
     * Clears the tables, deregisters the receiver and sets the field to null, so no later ranking
     * action rebuilds tables of the closed screen.
     */
    @Override
    public void fadeOut() {
        super.fadeOut();
        clearTable();

        if (recv != null) {
            MessageReceiver.getInstance().removeActionReceiver(recv);
            recv = null;
        }

        SchnopsnLog.logScreen("CLOSE_HISCORE");
        InterstitialManager.getInstance().showIdleAd("CLOSE_HISCORE");
    }
}

/*
 * Shows one team's season screen with two tables the user switches between: the team's games and
 * its players' rankings. fadeIn stores the team and league, updates the season widget and shows
 * whichever view the button bar has selected. The bar's listener and the message receiver for
 * action 720 call tableGames or tablePlayer, which rebuild a table only while its populated flag
 * is false. Game rows are added in pages of twenty from the cached TeamGames, and scrolling near
 * the bottom of the games view loads the next page. fadeIn must run before either table method,
 * since both read team for the title and the cache lookup.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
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
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowFormat;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowSorter;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamGame;
import com.galmemex.schnopsn.communication.data.TeamGames;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;

public class TeamInfo extends Info {

    private final SchnopsnLabel title;
    private final SchnopsnTable gamesTable;
    /**
     * Set once setUpTable has run; cleared by action 720 so the next tableGames call rebuilds the
     * games table from fresh data.
     */
    boolean gamesTablePopulated = false;
    /**
     * True while the games view is shown; the scroll listener pages in more games only when this
     * is set.
     */
    boolean gamesTableView = true;
    /**
     * Number of games already turned into rows, which is also the list index where the next page
     * of twenty starts; reset to 0 whenever the games data is reloaded.
     */
    int lastGamesTableIndex = 0;
    private final SchnopsnTable playerTable;
    /**
     * Same role as gamesTablePopulated, for the player ranking table.
     */
    boolean playerTablePopulated = false;
    /**
     * Set in fadeIn; read at click time by the info button, in both titles, and as the key into
     * the TeamGames cache.
     */
    private Team team;
    private ButtonBar barViews;
    /**
     * Passed with the team name into the translated title text of both views.
     */
    private long league;
    private SeasonWidget seasonWidget;
    private TeamImageListener teamImageListener;

    public TeamInfo(final GameDelegate gameDelegate, final ProfileImageListener profileImageListener, final MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        title = initMiddleHeaderLabel("");

        // GAMES TABLE
        teamImageListener = new TeamImageListener()  {
            @Override
            public void clicked(Team team, int where) {
                menuScreenDelegate.showTeamProfile(team);
            }
        };
        gamesTable = new SchnopsnTable(gameDelegate);
        gamesTable.setProfileImageListener(profileImageListener);
        gamesTable.setMenuScreenDelegate(menuScreenDelegate);
        gamesTable.setTeamImageListener(teamImageListener);
        updateTable(gamesTable);

        // PLAYER TABLE
        playerTable = new SchnopsnTable(gameDelegate);
        playerTable.setProfileImageListener(profileImageListener);
        playerTable.setMenuScreenDelegate(menuScreenDelegate);
        playerTable.setTeamImageListener(teamImageListener);
        updateTable(playerTable);

        barViews = new ButtonBar(gameDelegate);
        // Button order fixes the indices the listener relies on: index 0 is the games view, index
        // 1 the player view.
        barViews.addButton("png/ui/teammatches_up", "png/ui/teammatches_down");
        barViews.addButton("png/ui/teamplayers_up", "png/ui/teamplayers_down");
        barViews.setBarListener(new ButtonBarListener() {
            @Override
            public void selectionChanged(ButtonBar buttonBar, int currentSelection, int toSelection) {
                // Tapping the button that is already selected does nothing, so the visible table
                // is neither rebuilt nor retitled.
                if (toSelection != currentSelection) {
                    if (toSelection == 0) {
                        tableGames();
                    }
                    if (toSelection == 1) {
                        tablePlayer();
                    }
                }
            }
        });
        barViews.select(0);

        seasonWidget = new SeasonWidget(gameDelegate, 700, 100);
        addActor(seasonWidget);
        seasonWidget.setPosition(10, getHeight() - 100);

        // Placed left of the exit button by two and a half exit widths; for an exit button 80
        // wide, the bar starts 200 to the left of the exit's x.
        barViews.setPosition(exit.getX() - exit.getWidth() * 5 / 2, colorSpriteTop.getY() + 8);
        addActor(barViews);


        final Button btInfo = getAssetManager().getButton("png/ui/button_team_info_up", "png/ui/button_team_info_down");
        btInfo.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Uses the team field as it is when clicked, so the button follows whichever team
                // the last fadeIn set.
                menuScreenDelegate.showTeamProfile(team);
            }
        });
        btInfo.setPosition(barViews.getX() - barViews.getWidth() * 5 / 2, colorSpriteTop.getY() + 8);
        addActor(btInfo);

        // --------------------------------------
        // MESSAGES
        // --------------------------------------
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{720};
            }

            @Override
            public String getReceiverName() {
                return "gamesTable";
            }

            @Override
            public void actionReceived(int action) {
                if (action == 720) {
                    playerTablePopulated = false;
                    gamesTablePopulated = false;
                    lastGamesTableIndex = 0;

                    SchnopsnLog.i("TEAM SEASON GAMES RECEIVED");

                    if (barViews.getSelectedIndex() == 1) {
                        tablePlayer();
                    } else {
                        tableGames();
                    }

                    fadeOutLoading();
                }
            }
        });

        arrangeButtons();

        scrollPane.setSchnopsnScrollPaneListener(new SchnopsnScrollPaneListener() {
            @Override
            public void pan(float x, float y) {
                // Loads the next page once the pane is scrolled past 85% of its height; the player
                // view has no paging, so the gamesTableView check keeps scrolling there from
                // adding game rows.
                if (scrollPane.getScrollPercentY() > 0.85 && gamesTableView) {
                    addToGamesTable();
                }
            }
        });
    }

    /**
     * Switches to the ranking view, rebuilding its rows only if they are not current, then always
     * refreshes the title and shown table.
     */
    public void tablePlayer() {
        gamesTableView = false;
        if (!playerTablePopulated) {
            clearPlayerTable();
            setUpPlayerTable();
        }
        updateTableAndTitle(playerTable, TranslationManager.translate("teamInfoTitlePlayer", team.getTeamName(), league));
    }

    /**
     * Games counterpart of tablePlayer; rebuilding here starts the paging again at the first
     * twenty games.
     */
    public void tableGames() {
        gamesTableView = true;
        if (!gamesTablePopulated) {
            clearGamesTable();
            setUpTable();
        }
        updateTableAndTitle(gamesTable, TranslationManager.translate("teamInfoTitle", team.getTeamName(), league));
    }

    private void setUpPlayerTable() {
        // If the team has no cached games entry, no columns or rows are set up, yet the table is
        // still laid out and marked populated, so it stays empty until action 720 resets the flag.
        TeamGames teamGames = MessageReceiver.getInstance().getTeamGames().get(team.getId());
        if (teamGames != null) {
            setupPlayerTableColumns(playerTable);
            for (XMPPResult re : teamGames.getRanks()) {
                // Ranks whose user is not in the user-info cache are skipped, so the table can
                // have fewer rows than ranks.
                XMPPUser me = MessageReceiver.getInstance().getUserInfo(re.getUserSchnopsn());
                if (me != null) {
                    TeamInfo.this.addPlayersElement(playerTable, me, re);
                }
            }
            // Rows are rendered in one pass after all of them are added.
            playerTable.renderRows();
        }
        layoutTable(playerTable);
        playerTablePopulated = true;
    }

    /**
     * Appends the next page of up to twenty games and renders only that range. Example with 45
     * games: the first call adds indices 0 to 19, the next 20 to 39, the third 40 to 44 and leaves
     * the index at 45. Later calls add nothing but still call renderRows(45, 65). The loop walks
     * the whole list each time and acts only on indices inside the window.
     */
    private void addToGamesTable() {
        TeamGames teamGames = MessageReceiver.getInstance().getTeamGames().get(team.getId());
        if (teamGames != null && teamGames.getGames() != null) {
            int renderFrom = lastGamesTableIndex;
            int renderTo = lastGamesTableIndex + 20;
            int i = 0;
            for (TeamGame tg : teamGames.getGames()) {
                if ((i >= lastGamesTableIndex) && (i < renderTo)) {
                    // Either user may be missing from the cache; the null is passed on to the row
                    // as is.
                    XMPPUser me = MessageReceiver.getInstance().getUserInfo(tg.getMyUser());
                    XMPPUser other = MessageReceiver.getInstance().getUserInfo(tg.getOtherUser());
                    TeamInfo.this.addGamesElement(gamesTable, me, other, tg.getTimestamp(), tg.getMyScore(), tg.getOtherScore(), tg.getMyTournamentScore(), tg.getOtherTeam());
                    lastGamesTableIndex++;
                }
                i++;
            }
            gamesTable.renderRows(renderFrom, renderTo);
        }
    }

    private void setUpTable() {
        // Columns must exist before rows are added, because each row's cells are keyed by the
        // column ids set here.
        setupGamesTableColumns(gamesTable);
        addToGamesTable();
        layoutTable(gamesTable);
        gamesTablePopulated = true;
    }

    /**
     * Sets the header text, then hands the table to the shared updateTable logic to display it.
     */
    public void updateTableAndTitle(Table table, String titleText) {
        title.setText(titleText);
        updateTable(table);
    }

    public void setupGamesTableColumns(SchnopsnTable table) {
        // Width fractions add up to 1.00 (0.23 + 0.23 + 0.25 + 0.09 + 0.08 + 0.12). The ids must
        // match the keys addGamesElement writes, including "oppponent" spelled as it stands. None
        // of these columns is sortable.
        table.clearTable();
        table.addColumn(TranslationManager.translate("txtPlayer"), "player", 0.23f, 1, Globals.F_VERY_SMALL_SHADOW);
        table.addColumn(TranslationManager.translate("txtOpponent"), "oppponent", 0.23f, 1, Globals.F_VERY_SMALL_SHADOW);
        table.addColumn(TranslationManager.translate("txtTeam"), "team", 0.25f, 1, Globals.F_VERY_SMALL_SHADOW);
        table.addColumn(TranslationManager.translate("txtTime"), "time", 0.09f, 1, Globals.F_VERY_SMALL_SHADOW);
        table.addColumn(TranslationManager.translate("txtResult"), "result", 0.08f, 1, Globals.F_VERY_SMALL_SHADOW);
        table.addColumn(TranslationManager.translate("txtTournamentPoints"), "points", 0.12f, 1, Globals.F_VERY_SMALL_SHADOW);
        table.setWidth(getWidth());
        table.addHeading();
    }

    /**
     * Builds a standalone header bar for the games layout, with widths of 0.22, 0.22, 0.24, 0.11,
     * 0.1 and 0.11 of the bar, which also add up to 1.00.
     */
    public SchnopsnActor getGamesTitleElement() {
        final Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        final float w = table.getWidth();
        table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtPlayer"), Align.center)).size(w * 0.22f, table.getHeight());
        table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtOpponent"), Align.center)).size(w * 0.22f, table.getHeight());
        table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtTeam"), Align.center)).size(w * 0.24f, table.getHeight());
        table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtTime"), Align.center)).size(w * 0.11f, table.getHeight());
        table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtResult"), Align.center)).size(w * 0.1f, table.getHeight());
        table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtTournamentPoints"), Align.center)).size(w * 0.11f, table.getHeight());

        return getTableWithBackground(table);
    }

    public void setupPlayerTableColumns(SchnopsnTable table) {
        table.clearTable();
        // Seven columns whose fractions add up to 1.00; every column except "ratio" can be sorted.
        table.addColumn(TranslationManager.translate("txtPlayer"), "player", 0.3f, 1, Globals.F_VERY_SMALL_SHADOW).makeSortable(SchnopsnTableRowSorter.SortType.ALPHANUMERIC_CASE_INSENSITIVE);
        table.addColumn(TranslationManager.translate("txtTournamentTableScore"), "score", 0.11f, 1, Globals.F_VERY_SMALL_SHADOW).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("playWinRatio"), "ratio", 0.16f, 1, Globals.F_VERY_SMALL_SHADOW);
        table.addColumn(TranslationManager.translate("toZero"), "tozero", 0.09f, 1, Globals.F_VERY_SMALL_SHADOW).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        // Sorts "plus:minus" strings by their difference: "12:5" gives 7 and "8:3" gives 5, so
        // "12:5" sorts after "8:3". This relies on the format addPlayersElement writes; a value
        // without ':' or with non-integer parts would throw.
        table.addColumn(TranslationManager.translate("balance"), "balance", 0.12f, 1, Globals.F_VERY_SMALL_SHADOW).makeSortable(new Comparator<String>() {
            @Override
            public int compare(String object1, String object2) {
                String[] balance1 = object1.split(":");
                String[] balance2 = object2.split(":");
                int diff1 = Integer.parseInt(balance1[0]) - Integer.parseInt(balance1[1]);
                int diff2 = Integer.parseInt(balance2[0]) - Integer.parseInt(balance2[1]);
                return Integer.compare(diff1, diff2);
            }
        });
        table.addColumn(TranslationManager.translate("tournPointPerGame"), "ppg", 0.1f, 1, Globals.F_VERY_SMALL_SHADOW).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("mvpRatio"), "mvpRatio", 0.12f, 1, Globals.F_VERY_SMALL_SHADOW).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.setWidth(getWidth());
        table.addHeading();
    }

    /**
     * Header bar for the five-column player layout of getPlayersElement; its widths add up to
     * 1.00, and it has no points-per-game or MVP column.
     */
    public SchnopsnActor getPlayersTitleElement() {
        final Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        final float w = table.getWidth();
        table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtPlayer"), Align.center)).size(w * 0.35f, table.getHeight());
        table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtTournamentTableScore"), Align.center)).size(w * 0.13f, table.getHeight());
        table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("playWinRatio"), Align.center)).size(w * 0.21f, table.getHeight());
        table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("toZero"), Align.center)).size(w * 0.13f, table.getHeight());
        table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("balance"), Align.center)).size(w * 0.18f, table.getHeight());

        return getTableWithBackground(table);
    }

    public void addGamesElement(final SchnopsnTable table, final XMPPUser me, final XMPPUser other, final Long time, final Long myResult, final Long otherResult, final Long points, final Long otherTeamId) {
        // The embedded newline puts the date and the time on separate lines within the cell.
        DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy \n HH:mm:ss");

        SchnopsnTableRow r = new SchnopsnTableRow();

        new TeamImage(gameDelegate, 90, 90, new TeamImageListener() {
            @Override
            public void clicked(Team team, int where) {
                menuScreenDelegate.showTeamProfile(team);
            }
        });

        // If the game's recorded opposing team is not cached, the opponent's current team is
        // tried, but only when the opponent is known and that id is positive. The team can still
        // be null afterwards.
        Team t = MessageReceiver.getInstance().getTeams().get(otherTeamId);
        if (t == null && other != null) {
            // fall back to the opponent's own team id
            Long teamId = other.getTeam();
            if (teamId != null && teamId > 0) {
                SchnopsnLog.v("Trying to correct team with " + teamId);
                t = MessageReceiver.getInstance().getTeams().get(teamId);
            }
        }

        // Each cell key must match a column id from setupGamesTableColumns; the true format flag
        // is used for the three image-and-name columns.
        r.addProfile("player", me);
        r.addFormat("player", new SchnopsnTableRowFormat(true));
        r.addProfile("oppponent", other);
        r.addFormat("oppponent", new SchnopsnTableRowFormat(true));
        r.addTeam("team", t);
        r.addFormat("team", new SchnopsnTableRowFormat(true));
        // DateFormat.format treats the Long as epoch milliseconds in the default time zone.
        r.addString("time", dateTimeFormat.format(time));
        r.addFormat("time", new SchnopsnTableRowFormat(1, Globals.F_VERY_SMALL_SHADOW));
        // Shown as "my:other", for example 7:3; a null score prints as "null".
        r.addString("result", String.valueOf(myResult) + ":" + String.valueOf(otherResult));
        r.addFormat("result", new SchnopsnTableRowFormat(1, Globals.F_VERY_SMALL_SHADOW));
        r.addString("points", String.valueOf(points));
        r.addFormat("points", new SchnopsnTableRowFormat(1, Globals.F_VERY_SMALL_SHADOW));

        table.addRow(r);
    }

    /**
     * Builds a complete row actor directly from scene2d widgets instead of a SchnopsnTable row.
     * Widths are fractions of the element width (the screen width minus padElement).
     */
    public SchnopsnActor getGamesElement(final XMPPUser me, final XMPPUser other, final Long time, final Long myScore, final Long otherScore, final Long tournamentScore, final Long otherTeamId) {
        DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        // This is the group
        SchnopsnActor group = new SchnopsnActor(gameDelegate);
        group.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        // Create the table within the group
        Table table = new Table();
        table.setSize(group.getWidth(), group.getHeight());
        final float w = table.getWidth();

        // ProfileImage Me
        ProfileImage profileImageMe = new ProfileImage(gameDelegate, profileImageListener, (int) (w * 0.045f), "TeamInfo.getGamesElement");
        profileImageMe.initNameLabelVerySmall();
        profileImageMe.update(me);
        profileImageMe.cutLongLabel();
        table.add(profileImageMe);
        table.add(profileImageMe.getLabel()).size(w * 0.16f, Globals.BAR_HEIGHT).padLeft(w / 2 * 0.01f);

        // ProfileImage Other
        ProfileImage profileImageOther = new ProfileImage(gameDelegate, profileImageListener, (int) (w * 0.045f), "TeamInfo.getGamesElement");
        profileImageOther.initNameLabelVerySmall();
        profileImageOther.update(other);
        profileImageOther.cutLongLabel();
        table.add(profileImageOther);
        table.add(profileImageOther.getLabel()).size(w * 0.16f, Globals.BAR_HEIGHT).padLeft(w / 2 * 0.01f);

        TeamImage image = new TeamImage(gameDelegate, 90, 90, teamImageListener);
        Team t = MessageReceiver.getInstance().getTeams().get(otherTeamId);
        if (t == null) {
            // fall back to the opponent's own team id
            Long teamId = other.getTeam();
            if (teamId != null && teamId > 0) {
                SchnopsnLog.v("Trying to correct team with " + teamId);
                t = MessageReceiver.getInstance().getTeams().get(teamId);
            }
        }
        // When no team is found, the image and name cells are not added, so the row has two fewer
        // cells.
        if (t != null) {
            image.update(t);
            String tn = t.getTeamName();
            // Team names longer than 21 characters are cut to their first 21 so they fit the
            // 0.19-wide cell.
            if (t.getTeamName().length() > 21) {
                tn = t.getTeamName().substring(0, 21);
            }

            table.add(image).padLeft(w * 0.0f).align(Align.right).width(w * 0.045f).fill();
            table.add(getAssetManager().getVerySmallAlignLabel(tn, Align.left)).padLeft(w / 2 * 0.01f).align(Align.left).width(w * 0.19f).fill();
        } else {
            SchnopsnLog.v("Team not found for User " + other.getId());
        }

        // Time
        table.add(getAssetManager().getVerySmallAlignLabel(dateTimeFormat.format(time), Align.center)).size(w * 0.11f, Globals.BAR_HEIGHT);

        // Result
        table.add(getAssetManager().getVerySmallAlignLabel(myScore + ":" + otherScore, Align.center)).size(w * 0.1f, Globals.BAR_HEIGHT);

        // Points
        table.add(getAssetManager().getVerySmallAlignLabel(String.valueOf(tournamentScore), Align.center)).size(w * 0.1f, Globals.BAR_HEIGHT);


        group.addActor(table);
        // Aligns the table's left-center point to the group's vertical middle, centering the row
        // within BAR_HEIGHT.
        table.setPosition(0, group.getHeight() / 2, Align.left);

        // Line
        Image line = getAssetManager().getBoxRect(group.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);
        group.addActor(line);

        return group;
    }

    public void addPlayersElement(final SchnopsnTable table, final XMPPUser me, final XMPPResult res) {
        SchnopsnTableRow r = new SchnopsnTableRow();

        // Keys match the column ids from setupPlayerTableColumns; a key without a matching column
        // would not show.
        r.addProfile("player", me);
        r.addString("score", String.valueOf(res.getScore()));
        r.addString("ratio", SchnopsnUtils.ratioString(res.getBummerlsPlayed(), res.getBummerlsWon()));
        r.addString("tozero", String.valueOf(res.getWonschneider()));
        // The "plus:minus" form written here is what the balance comparator splits on.
        r.addString("balance", String.valueOf(res.getScoreplus() + ":" + res.getScoreminus()));
        // Points per game are derived from the score and the number of bummerls played, through
        // XMPPResult.ppgString.
        r.addString("ppg", XMPPResult.ppgString(res.getScore().doubleValue(), res.getBummerlsPlayed().longValue()));
        // Formatted with two decimals using the default locale, so the decimal separator can be a
        // comma.
        r.addString("mvpRatio", String.format("%.2f", res.getMvp()));
        table.addRow(r);
    }

    /**
     * Standalone five-cell row for a player, sized like getGamesElement, with widths of 0.24,
     * 0.15, 0.22, 0.15 and 0.18 of the width after the image.
     */
    public SchnopsnActor getPlayersElement(final XMPPUser me, final XMPPResult res) {
        // This is the group
        SchnopsnActor group = new SchnopsnActor(gameDelegate);
        group.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        // Create the table within the group
        Table table = new Table();
        table.setSize(group.getWidth(), group.getHeight());
        final float w = table.getWidth();

        // ProfileImage Me
        ProfileImage profileImageMe = new ProfileImage(gameDelegate, profileImageListener, (int) (w * 0.05f), "TeamInfo.getGamesElement");
        profileImageMe.initNameLabelSmall(Color.WHITE);
        profileImageMe.update(me);
        profileImageMe.cutLongLabel();

        table.add(profileImageMe);
        table.add(profileImageMe.getLabel()).size(w * 0.24f, Globals.BAR_HEIGHT).padLeft(w * 0.01f);

        // Score
        table.add(getAssetManager().getAlignLabel(String.valueOf(res.getScore()), Align.center, Globals.F_SMALL)).size(w * 0.15f, Globals.BAR_HEIGHT);

        // Ratio
        table.add(getAssetManager().getAlignLabel(SchnopsnUtils.ratioString(res.getBummerlsPlayed(), res.getBummerlsWon()), Align.center, Globals.F_SMALL)).size(w * 0.22f, Globals.BAR_HEIGHT);

        // To Zero
        table.add(getAssetManager().getAlignLabel(String.valueOf(res.getWonschneider()), Align.center, Globals.F_SMALL)).size(w * 0.15f, Globals.BAR_HEIGHT);

        // Balance
        table.add(getAssetManager().getAlignLabel(res.getScoreplus() + ":" + res.getScoreminus(), Align.center, Globals.F_SMALL)).size(w * 0.18f, Globals.BAR_HEIGHT);

        group.addActor(table);
        table.setPosition(0, group.getHeight() / 2, Align.left);


        // Line
        Image line = getAssetManager().getBoxRect(group.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);
        group.addActor(line);

        return group;
    }

    /**
     * team and league are set before a table is chosen because both table methods read them. The
     * loading overlay shown here stays up until action 720 fades it out. The tab bar is made
     * untouchable while this view is open.
     */
    public void fadeIn(final Team team, final TeamSeason season, final JSONArray standings, final int selectedLeague) {
        this.team = team;
        this.league = selectedLeague;
        seasonWidget.update(season, team, standings);

        if (barViews.getSelectedIndex() == 1) {
            tablePlayer();
        } else {
            tableGames();
        }

        fadeInLoading();
        super.fadeIn();
        tabBar.setTouchable(Touchable.disabled);
    }

    /**
     * Removes both tables' contents on exit and hides the optional title label before the base
     * fade-out.
     */
    @Override
    public void fadeOut() {
        clearGamesTable();
        clearPlayerTable();

        if (titleLabel != null) {
            titleLabel.setVisible(false);
        }
        super.fadeOut();
    }

    /**
     * Disposes the table's contents through the base class under a tag naming it, then removes its
     * children.
     */
    private void clearGamesTable() {
        dispose(gamesTable, "TeamInfo.gamesTable");
        gamesTable.clear();
    }

    private void clearPlayerTable() {
        dispose(playerTable, "TeamInfo.playerTable");
        playerTable.clear();
    }

    //---------------- GETTER & SETTER  ----------------

    public SchnopsnLabel getTitleLabel() {
        return titleLabel;
    }

    /**
     * Lets callers replace the label that fadeOut hides.
     */
    public void setTitleLabel(SchnopsnLabel titleLabel) {
        this.titleLabel = titleLabel;
    }


}

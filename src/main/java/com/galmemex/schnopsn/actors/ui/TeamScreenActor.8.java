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
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowFormat;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowSorter;
import com.galmemex.schnopsn.communication.FluidDataManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamLeague;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;
import java.util.ArrayList;
import java.util.List;

public class TeamScreenActor extends MenuScreenActor {

    private Team team;
    private long onlySeasonTableId;
    private TeamSeason season;
    private TeamImageListener teamImageListener;
    /**
     * League stuff
     **/
    private int selectedLeague;
    private JSONArray standings;

    interface tabContent {
        void updateContent();
        void refreshContent();
        SchnopsnActor getActor();
        String getId();
    }

    private Stack contentStack;
    private tabContent currentContent;
    private Image colorSpriteTop;
    private ButtonBar barLeague;

    /**
     * Reads contentStack, season, teamImageListener and colorSpriteTop from the enclosing screen,
     * so these must be set before it is constructed; season must not be null here, although
     * updateContent checks it.
     */
    class LigaStandingsContent extends SchnopsnActor implements tabContent {

        private final Stack statusBar;
        private final SchnopsnScrollPane scrollPane;
        private final SchnopsnTable standingsTable;
        float pad = 0.015f;

        public LigaStandingsContent(final GameDelegate gameDelegate) {
            super(gameDelegate);
            setSize(contentStack.getWidth(), contentStack.getHeight());

            // -1 marks that no league was chosen yet; updateContent resolves it.
            selectedLeague = -1;

            List<TeamLeague> leagues = season.getLeagues();
            int leagueSize = leagues.size();

            ArrayList<String> buttons = new ArrayList<String>(leagueSize);
            // Image names count from 1, so the first league uses "png/ui/Teams_Pokale_01" while
            // the bar index starts at 0.
            for (int i = 1; i <= leagueSize; i++)
                buttons.add("png/ui/Teams_Pokale_0" + i);

            barLeague = new ButtonBar(gameDelegate);
            barLeague.addImageButtons(buttons);
            barLeague.scaleButtons(1.333f);
            barLeague.setBarListener(new ButtonBarListener() {
                public void selectionChanged(ButtonBar buttonBar, int currentSelection, int toSelection) {
                    selectedLeague = toSelection;
                    // Refreshes whichever tab is current on the enclosing screen, not necessarily
                    // this one.
                    currentContent.updateContent();
                }
            });

            statusBar = new Stack();
            statusBar.setSize(getWidth(), 150);
            Image colorSpriteHeader = getAssetManager().getBoxRect(0, 0, Globals.C_TRANSPARENT_WHITE);
            statusBar.add(colorSpriteHeader);

            Table headTable = new Table();
            headTable.add(barLeague).align(Align.left).pad(getWidthH() / 2);

            final Button exitButton = gameDelegate.getAssetManager().getButton("png/ui/button_small_exit_up", "png/ui/button_small_exit_down");
            exitButton.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - exitButton.getHeight() - 10, Align.bottomRight);

            Button website = getAssetManager().getButton("png/ui/button_teams_online_up", "png/ui/button_teams_online_down");
            website.setPosition(exitButton.getX() - 6, getHeight() - website.getHeight() - 10, Align.bottomRight);
            website.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.logScreen("WEB_TEAMS_CLICK");
                    Gdx.net.openURI("https://cardgame.example/teams");
                }
            });


            exitButton.addListener(new ClickListener() {
                @Override
                public void clicked(final InputEvent event, final float x, final float y) {
                    super.clicked(event, x, y);
                    navigateBack();
                }
            });


            statusBar.add(headTable);
            alignToTop(colorSpriteTop, statusBar, 0);
            statusBar.setX(0);

            addActor(statusBar);

            standingsTable = new SchnopsnTable(gameDelegate);
            standingsTable.setTeamImageListener(teamImageListener);
            scrollPane = new SchnopsnScrollPane(null);
            float scrollHeight = getHeight()-statusBar.getHeight();
            // With a single season table the list gains 100 units of height and is moved down by
            // the same amount below.
            if (onlySeasonTableId > 0){
                scrollHeight = getHeight()-statusBar.getHeight() + 100;
            }
            scrollPane.setSize(getWidth(), scrollHeight);
            scrollPane.setActor(standingsTable);
            float pad = 0;
            if (onlySeasonTableId > 0){
                pad = 100;
            }
            scrollPane.setPosition(0, -pad);
            alignToTop(statusBar, standingsTable, 0);
            standingsTable.align(Align.top);

            addActor(scrollPane);
            addActor(website);
            // Added after the scroll pane and raised to the top so it stays clickable above the
            // table.
            website.setZIndex(9999);
            // The exit button is only shown when a single season table is open.
            if (onlySeasonTableId != 0){
                addActor(exitButton);
                exitButton.setZIndex(9999);
            }
        }

        private void setLeagueBtn() {
            barLeague.select(selectedLeague);
        }

        public void setupStandingsTableColumns(SchnopsnTable table) {
            table.clearTable();
            // Column widths are fractions of the table width and add up to 0.99.
            table.addColumn("#", "rank", 0.06f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
            table.addColumn(TranslationManager.translate("txtTeam"), "team", 0.33f);
            table.addColumn(TranslationManager.translate("txtPoints"), "points", 0.1f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
            table.addColumn(TranslationManager.translate("playWinRatio"), "ratio", 0.19f).setTextSize(Globals.F_VERY_SMALL_SHADOW);
            table.addColumn(TranslationManager.translate("toZero"), "tozero", 0.07f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC).setTextSize(Globals.F_VERY_SMALL_SHADOW);
            table.addColumn(TranslationManager.translate("balance"), "balance", 0.12f).setTextSize(Globals.F_VERY_SMALL_SHADOW);
            table.addColumn(TranslationManager.translate("tournPointPerGame"), "ppg", 0.12f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC).setTextSize(Globals.F_VERY_SMALL_SHADOW);

            table.setWidth(getWidth());
            table.addHeading();
        }

        public void addStandingsElement(SchnopsnTable table, JSONObject standing) {
            SchnopsnTableRow row = new SchnopsnTableRow();

            Long team, score, scoreplus, scoreminus, wonschneider, rank;
            String ppgstr;
            long bummerlsplayed, bummerlswon;

            team = standing.optLong("teamID");
            bummerlsplayed = standing.optLong("bummerlsplayed");
            bummerlswon = standing.optLong("bummerlswon");
            double rankd = 0;
            if (standing.has("rank"))
                rankd = Double.parseDouble(standing.optString("rank"));
            rank = (long) rankd;
            score = standing.optLong("score");
            scoreminus = standing.optLong("scoreminus");
            scoreplus = standing.optLong("scoreplus");
            wonschneider = standing.optLong("wonschneider");
            ppgstr = "";
            // Points per game stay blank until more than five bummerls were played, e.g. score 14
            // over 6 played gives "2.33"; the decimal separator follows the default locale.
            if (bummerlsplayed > 5) {
                double pointsPerGame = score / (double) bummerlsplayed;
                ppgstr = String.format("%.2f", pointsPerGame);
            }

            Team teamData = MessageReceiver.getInstance().getTeams().get(team);

            // The keys used here must match the column ids set in setupStandingsTableColumns.
            row.addString("rank", String.valueOf(rank));
            row.addTeam("team", teamData);
            row.addString("points", String.valueOf(score));
            row.addString("ratio", SchnopsnUtils.ratioString(bummerlsplayed, bummerlswon));
            row.addFormat("ratio", new SchnopsnTableRowFormat(1, Globals.F_VERY_SMALL_SHADOW));
            row.addString("tozero", String.valueOf(wonschneider));
            row.addFormat("tozero", new SchnopsnTableRowFormat(1, Globals.F_VERY_SMALL_SHADOW));
            row.addString("balance", scoreplus + ":" + scoreminus);
            row.addFormat("balance", new SchnopsnTableRowFormat(1, Globals.F_VERY_SMALL_SHADOW));
            row.addString("ppg", ppgstr);
            row.addFormat("ppg", new SchnopsnTableRowFormat(1, Globals.F_VERY_SMALL_SHADOW));
            table.addRow(row);
        }

        @Override
        public void updateContent() {
            // Removes the previous rows before the columns and heading are built again.
            standingsTable.clear();
            setupStandingsTableColumns(standingsTable);
            SchnopsnLog.v("Updating Standings Table");
            if (season != null) {
                SchnopsnLog.v("Have a season");
                // Without an own league, fall back to the first league so the branch below, which
                // reads getMyLeague(), is not taken.
                if (season.getMyLeague() == null && selectedLeague == -1)
                    selectedLeague = 0;
                if (standings == null && selectedLeague == -1) {
                    // A selection of -1 means nothing was picked yet, so the player's own league
                    // is shown first and the bar index is taken from its level, which counts from
                    // 1: level 2 becomes index 1.
                    standings = FluidDataManager.getInstance().getLeagueRanking(season.getMyLeague().getTournamentID(), season.getMyLeague().getId());
                    selectedLeague = (int) (season.getMyLeague().getLevel() - 1);
                } else
                    standings = FluidDataManager.getInstance().getLeagueRanking(season.getLeagues().get(selectedLeague).getTournamentID(), season.getLeagues().get(selectedLeague).getId());
                // Runs after selectedLeague is final so the bar highlights the league whose table
                // is shown.
                setLeagueBtn();
                SchnopsnLog.v("Standings gotten " + standings.length());

                for (int i = 0; i < standings.length(); i++)
                    addStandingsElement(standingsTable, standings.getJSONObject(i));
                standingsTable.renderRows();
            } else SchnopsnLog.v("Do not have a League yet!");
        }

        @Override
        public void refreshContent() {
            //not used for standings
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "standings";
        }
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
    }
}

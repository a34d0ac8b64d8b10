/*
 * Shows a team's league season: a marker with a status abbreviation and the season name, and a
 * table to its right with the start and end dates and a status line. The constructor builds the
 * layout once, with empty labels. `update` fills the labels from a `TeamSeason`, the `Team` and
 * the standings array, and uses `findStanding` to find the team's rank.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class SeasonWidget extends SchnopsnActor {

    SchnopsnLabel pre;
    SchnopsnLabel preNumber;

    SchnopsnLabel seasonStatusFromDate;
    SchnopsnLabel seasonStatusToDate;
    SchnopsnLabel mySeasonStatus;

    private Table infoTable;

    public SeasonWidget(GameDelegate gameDelegate, float width, float height) {
        super(gameDelegate);
        setSize(width, height);

        Image marker = new Image(gameDelegate.getAssetManager().getDrawable("png/ui/SeasonMarker"));
        // The marker is scaled to 49.3% of its drawable size, and the later positions derive from
        // that scaled size.
        marker.setSize(marker.getWidth() * 0.493f, marker.getHeight() * 0.493f);
        pre = gameDelegate.getAssetManager().getSmallLabel(Color.WHITE);
        preNumber = gameDelegate.getAssetManager().getVerySmallLabelWhite();
        pre.fontScaleWithRatio(.49f);
        preNumber.fontScaleWithRatio(.49f);

        // The marker's centre is half its width plus 5 from the left, and 42% of the widget height
        // minus 8 up: a height of 200 gives y 76.
        final float markerCenterX = marker.getWidth() / 2f + 5;
        final float markerCenterY = getHeight() * 0.42f - 8;
        marker.setPosition(markerCenterX, markerCenterY, Align.center);

        pre.setAlignment(Align.center);
        // The status text sits 20 above the marker centre and the season name 12 below it, both
        // centred on the marker.
        pre.setPosition(markerCenterX, markerCenterY + 20, Align.center);
        preNumber.setAlignment(Align.center);
        preNumber.setPosition(markerCenterX, markerCenterY - 12, Align.center);

        //Info Box
        infoTable = new Table();
        // The info table starts 15 right of the marker and leaves a 10 margin on the right edge.
        final float tableStartX = marker.getWidth() + 15;
        final float tableWidth = getWidth() - tableStartX - 10;
        infoTable.setSize(tableWidth, getHeight());
        infoTable.setPosition(tableStartX, 0f);


        SchnopsnLabel seasonFrom = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
        seasonFrom.fontScaleWithRatio(0.42f);
        seasonFrom.setText(TranslationManager.translate("lblSeasonFrom"));
        seasonFrom.setWrap(false);
        seasonStatusFromDate = gameDelegate.getAssetManager().getSmallLabel(Globals.C_WHITE);
        seasonStatusFromDate.fontScaleWithRatio(0.42f);

        Table fromTable = new Table();
        // 6 of right padding separates the "from" caption from its date; the "to" row below uses
        // the same spacing.
        fromTable.add(seasonFrom).pad(0,0,0,6);
        fromTable.add(seasonStatusFromDate);

        SchnopsnLabel seasonTo = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
        seasonTo.fontScaleWithRatio(0.42f);
        seasonTo.setText(TranslationManager.translate("lblSeasonTo"));
        seasonTo.setWrap(false);
        seasonStatusToDate = gameDelegate.getAssetManager().getSmallLabel(Globals.C_WHITE);
        seasonStatusToDate.fontScaleWithRatio(0.42f);


        Table toTable = new Table();
        toTable.add(seasonTo).pad(0,0,0,6);
        toTable.add(seasonStatusToDate);

        // The content is anchored top-left with a small inset; each later `row()` starts a new
        // line under the previous one.
        infoTable.top().left().padTop(4).padLeft(5);
        infoTable.add(fromTable).align(Align.left);

        infoTable.row().padTop(0);
        infoTable.add(toTable).align(Align.left);

        mySeasonStatus = gameDelegate.getAssetManager().getVerySmallLabel(Globals.C_WHITE);
        mySeasonStatus.fontScaleWithRatio(0.42f);
        mySeasonStatus.setAlignment(Align.left);


        infoTable.row().padTop(0);
        infoTable.add(mySeasonStatus).align(Align.left);


        addActor(marker);
        addActor(pre);
        addActor(preNumber);
        addActor(infoTable);

    }

    /**
     * Scans the standings in order and returns the first entry whose teamID equals `teamId`. It
     * returns null when `standings` is null, no entry matches, or `teamId` is null, because
     * `Long.equals(null)` is false.
     */
    public static JSONObject findStanding(JSONArray standings, Long teamId) {
        if (standings != null) {
            for (int i = 0; i < standings.length(); i++) {
                JSONObject standing = standings.getJSONObject(i);
                Long teamid = standing.optLong("teamID");
                if (teamid.equals(teamId)) {
                    return standing;
                }
            }
        }
        return null;

    }


    public void update(TeamSeason season, Team team, JSONArray standings) {
        String datetimeFormat2 = "dd.MM HH:mm";
        String datetimeFormat = "dd.MM.yy";


        // Any status other than running or finished, including preseason and unknown values, is
        // shown as "PRE".
        String seasonStatus = season.getStatus().toLowerCase();

        if (seasonStatus.equals("running")) {
            pre.setText("RUN");
        } else if (seasonStatus.equals("finished")) {
            pre.setText("END");
        } else {
            pre.setText("PRE");
        }


        // A null or empty season name is shown as "N/A".
        if (season.getSeasonName() == null || season.getSeasonName().equals("")) {
            preNumber.setText("N/A");
        } else {
            preNumber.setText(season.getSeasonName());
        }

        // Both dates use the short day.month.year format.
        seasonStatusFromDate.setText(SchnopsnUtils.convertDateToFormat(season.getLeagueStart(), datetimeFormat));
        seasonStatusToDate.setText(SchnopsnUtils.convertDateToFormat(season.getLeagueEnd(), datetimeFormat));


        // For a running season the status line is cleared only when both a league and a team are
        // present; otherwise it keeps its earlier text. The rank is parsed as a double and
        // truncated, so "3.0" becomes 3, and it is shown as "3 / 12" when the standings hold 12
        // entries. If the team has no standing, the line stays empty.
        if (season.getStatus().equalsIgnoreCase("RUNNING")) {
            if (season.getMyLeague() != null && team != null) {
                mySeasonStatus.setText("");
                JSONObject ob = findStanding(standings, team.getId());
                if (ob != null) {
                    double rankd = Double.parseDouble(ob.optString("rank"));
                    Long rankl = (long) rankd;
                    String rank = rankl + " / " + standings.length();
                    mySeasonStatus.setText(TranslationManager.translate("teamStateRunningIn", season.getMyLeague().getName(), rank));
                }
            }
        }

        if (season.getStatus().equalsIgnoreCase("PRESEASON")) {
            // Preseason shows the league start with day, month, hour and minute, unlike the date
            // labels.
            mySeasonStatus.setText(TranslationManager.translate("teamStatePreSeason", SchnopsnUtils.convertDateToFormat(season.getLeagueStart(), datetimeFormat2)));
        }

        if (season.getStatus().equalsIgnoreCase("FINISHED")) {
            mySeasonStatus.setText(TranslationManager.translate("teamStateSeasonFinished"));
        }

    }

}

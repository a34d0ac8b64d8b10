/*
 * Holds one finished match read from a history JSON object: opponent, both scores, rating and
 * credit changes, an optional game history, tournament data and a formatted date and time. Every
 * field is filled in the constructor; only the game history can be replaced afterwards.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.Date;

public class XMPPFinishedBummerl {
    private XMPPUser opponent;
    private long myPoints;
    private long oppPoints;
    private long tournamentId;
    private String date;
    private String time;
    private long eloMine;
    private long eloChangeMine;
    private long creditChange;
    private String gameHist;
    private long myIndex;
    private String tournamentLabel;
    private long bummerlId;
    private boolean replayAvailable;
	
	/**
	 * If reading the opponent throws a JSONException, nothing else is read, so the fields keep
	 * Java defaults: zeros, false and null strings.
	 */
	public XMPPFinishedBummerl(JSONObject jObject)  {
        try {
            this.opponent = new XMPPUser(jObject.getJSONObject("opponent"));
            this.myPoints = jObject.optLong("myPoints");
            this.oppPoints = jObject.optLong("oppPoints");
            this.eloMine = jObject.optLong("eloMine");
            this.eloChangeMine = jObject.optLong("eloChangeMine");
            this.creditChange = jObject.optLong("creditChange");
            this.myIndex = jObject.optLong("myIndex");
            this.gameHist = jObject.optString("gamehist");
            // An empty history is stored as null, so callers test for null rather than for
            // emptiness.
            if (this.gameHist.length() == 0) this.gameHist = null;
            this.bummerlId = jObject.optLong("bummerlid");
            // Unless the key says otherwise, a replay counts as available exactly when a game
            // history is present.
            this.replayAvailable = jObject.optBoolean("replayAvailable", this.gameHist != null);
            this.tournamentId = jObject.optLong("tournamentID");
            this.tournamentLabel = jObject.optString("tournamentLabel");
            // An empty label becomes null, marking a match that is not part of a tournament.
            if (this.tournamentLabel != null && this.tournamentLabel.length() == 0) this.tournamentLabel = null;
            final String dateFormat = "dd.MM.yyyy";
            // The value is treated as epoch milliseconds by Date(long); zero or a missing value
            // leaves date and time as empty strings.
            long ldate = jObject.optLong("dateLong");
            if (ldate > 0) {
                Date d = new Date(ldate);
                this.date = SchnopsnUtils.convertDateToFormat(d, dateFormat);
            } else {
                this.date = "";
            }
            final String timeFormat = "HH:mm:ss";
            ldate = jObject.optLong("dateLong");
            if (ldate > 0) {
                Date d = new Date(ldate);
                this.time = SchnopsnUtils.convertDateToFormat(d, timeFormat);
            } else {
                this.time = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public XMPPUser getOpponent() {
        return opponent;
    }

    public long getMyPoints() {
        return myPoints;
    }

    public long getOppPoints() {
        return oppPoints;
    }

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public long getEloMine() {
		return eloMine;
	}

	public long getEloChangeMine() {
		return eloChangeMine;
	}

	public long getCreditChange() {
		return creditChange;
	}

	public String getGameHist() {
		return gameHist;
	}

	/**
	 * The new value bypasses the empty-to-null rule and does not update replayAvailable.
	 */
	public void setGameHist(String gameHist) {
		this.gameHist = gameHist;
	}

    public long getBummerlId() {
        return bummerlId;
    }

    public boolean isReplayAvailable() {
        return replayAvailable;
    }

	public long getMyIndex() {
		return myIndex;
	}

	public long getTournamentId() {
		return tournamentId;
	}

	public String getTournamentLabel() {
		return tournamentLabel;
	}
}

/*
 * Holds one tournament as seen from one user's history: the tournament's id, name, dates, type and
 * size, plus that user's rank, bummerl counts, score and schneider counts. The constructor reads
 * every value with an opt lookup, giving 0 for absent int fields. tournamentName builds a display
 * label from the type and a date.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

//Contains information of a tournament regarding a user and its rank in past tournaments
public class XMPPTournamentUserRank {

	private Long tournamentID;
	private String tournamentName;
	private Date tournamentStart;
	private Date tournamentEnd;
	private int participants;
	private int rank;
	private int bummerlsPlayed;
	private int bummerlsWon;
	private int scoreplus;
	private int scoreminus;
	private int wonschneider;
	private int lostschneider;
	private int tournamentType;
	private int maxGames;
	private int score;

	//The specified userid this is for, filled from stats
	private long userid;

	public XMPPTournamentUserRank(JSONObject jObject){

		tournamentID = jObject.optLong("tournamentID");
		tournamentName = jObject.optString("tournamentName");

		// Both times are epoch milliseconds, as java.util.Date(long) expects. Both Dates are
		// always created, so XMPPTournament can call getTime on them.
		long tournamentStartLong = jObject.optLong("tournamentStartNum");
		long tournamentEndLong = jObject.optLong("tournamentEndNum");

		tournamentStart = new Date(tournamentStartLong);
		tournamentEnd = new Date(tournamentEndLong);

		participants = jObject.optInt("participants", 0);
		rank = jObject.optInt("rank", 0);
		bummerlsPlayed = jObject.optInt("bummerlsPlayed", 0);
		bummerlsWon = jObject.optInt("bummerlsWon", 0);
		scoreplus = jObject.optInt("scoreplus", 0);
		scoreminus = jObject.optInt("scoreminus", 0);
		wonschneider = jObject.optInt("wonschneider", 0);
		lostschneider = jObject.optInt("lostschneider", 0);
		tournamentType = jObject.optInt("tournamentType", 0);
		maxGames = jObject.optInt("maxGames", 0);
		score = jObject.optInt("score", 0);

	}

	public Long getTournamentID() {
		return tournamentID;
	}

	public String getTournamentName() {
		return tournamentName;
	}

	/**
	 * Appends a date to the typed name. Monthly tournaments get the full month name and year of
	 * the start; all other types get the end day as year-month-day. SimpleDateFormat uses the
	 * default locale and time zone, so month names follow the device language.
	 */
	public String tournamentName(){
		String ret = XMPPTournament.nameByType(tournamentName, tournamentType);
		if(tournamentType == XMPPTournament.TOURNAMENT_MONTHLY){
			SimpleDateFormat form = new SimpleDateFormat("MMMM yyyy");
			ret += " " + form.format(tournamentStart);
		}else {
			SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
			ret += " " + form.format(tournamentEnd);
		}
		return ret;
	}

	public Date getTournamentStart() {
		return tournamentStart;
	}

	public Date getTournamentEnd() {
		return tournamentEnd;
	}

	public int getParticipants() {
		return participants;
	}

	public int getRank() {
		return rank;
	}

	public int getBummerlsPlayed() {
		return bummerlsPlayed;
	}

	public int getBummerlsWon() {
		return bummerlsWon;
	}

	public int getTournamentType() {
		return tournamentType;
	}

	public int getMaxGames() {
		return maxGames;
	}

	public int getScore() {
		return score;
	}

	/**
	 * Set by XMPPTournamentUserStats to the id of the player whose stats contain this entry.
	 */
	public void setUserid(long userid) {
		this.userid = userid;
	}
}

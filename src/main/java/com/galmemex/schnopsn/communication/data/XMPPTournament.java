/*
 * Holds one tournament entry for display, built either from a tournament JSONObject or from a
 * user's past ranking record. The type code in mode decides the shown name, through nameByType and
 * the translation keys. sortOrder turns a type code into a list position. Fields that a source
 * does not supply keep Java defaults; for example, cost is 0 and joined is false when built from a
 * ranking record.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.Date;

//Basic tournament information
//Tournaments can be of different types, the type decides the displayed name
public class XMPPTournament {

	/**
	 * Type codes compared against mode and against XMPPTournamentUserRank's tournament type.
	 * sortOrder repeats them as literal numbers, so changing a value here needs the same change
	 * there.
	 */
	public static final int TOURNAMENT_WEEKLY = 1;
	public static final int TOURNAMENT_DAILY = 2;
	public static final int TOURNAMENT_PRIVATE = 3;
	public static final int TOURNAMENT_MONTHLY = 4;
	public static final int TOURNAMENT_LEAGUE = 5;

	/**
	 * Set only by the ranking-record constructor and null for tournaments read from JSON. creator
	 * is the reverse: it is set only when the JSON has creatorInfo.
	 */
	XMPPTournamentUserRank rankFrom;
	XMPPUser creator;

	private long id;
	private String name;
	private long cost;
	private boolean joined;
	private long round;
	private long participants;
	private long rank;

	private long lStart;
	private long lEnd;
	private long playedBummerl;
	private long maxBummerl;

	private String icon;
	private int mode;
	private String description;

	private boolean playable = false;


	//Create the XMPPTournament from the XMPPTournamentUserRank
	public XMPPTournament(XMPPTournamentUserRank r){
		id = r.getTournamentID();
		name = r.getTournamentName();
		participants = r.getParticipants();
		maxBummerl = r.getMaxGames();
		// getTime turns the Dates into epoch milliseconds, the same form the JSON constructor
		// reads from startLong and endLong.
		lStart = r.getTournamentStart().getTime();
		lEnd = r.getTournamentEnd().getTime();
		mode = r.getTournamentType();
		rankFrom = r;
	}

	public void setStartEndString(){
		Date date = new Date(lStart);
		Date dateTill = new Date(lEnd);

		String dateformat = "dd.MM.yyyy HH:mm";
	}

	/**
	 * Maps a type code to a list position: daily 1, weekly 2, monthly 3, private 4, and league or
	 * any unknown code 0.
	 */
	public static int sortOrder(int type){
		if(type == 2){
			return 1;//daily
		}else if(type == 1){
			return 2; //weekly
		}else if(type == 4){
			return 3; //monthly
		}else if(type == 3){
			return 4; //private
		}
		return 0; //league and other types
	}

	/**
	 * id, name, cost, joined and round use the throwing getters. If one of them fails, the
	 * JSONException is caught and printed, every field after it keeps its default, and a partly
	 * filled object is still returned.
	 */
	public XMPPTournament(JSONObject jObject) {
		try {
			id = jObject.getLong("id");
			name = jObject.getString("name");
			cost = jObject.getLong("cost");
			joined = jObject.getBoolean("joined");
			round = jObject.getLong("round");
			participants = jObject.optLong("participants", 0);

			maxBummerl = jObject.optLong("maxGames", 0);

			JSONObject myRank = jObject.optJSONObject("myRank");
			if(myRank != null){
				rank =  myRank.optLong("rank");
				playedBummerl = myRank.optLong("bummerlsPlayed");
			}else{
				// -1 marks a tournament where the user has no ranking entry.
				rank = -1;
				playedBummerl = 0;
			}
			lStart = jObject.optLong("startLong");
			lEnd = jObject.optLong("endLong");


			if(jObject.has("creatorInfo")) {
				creator = new XMPPUser(jObject.getJSONObject("creatorInfo"));
				SchnopsnLog.v("Tournament Creator found it is " + creator.getName());
			}

			icon = jObject.optString("icon", "");
			mode = jObject.optInt("mode", 0);
			description = jObject.optString("description", "");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long getRank() {
		return rank;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public long getPlayedBummerl() {
		return playedBummerl;
	}

	public void setPlayedBummerl(long playedBummerl) {
		this.playedBummerl = playedBummerl;
	}

	public long getlEnd() {
		return lEnd;
	}


	public long getMaxBummerl() {
		return maxBummerl;
	}

	public long getId() {
		return id;
	}

	/**
	 * Daily, weekly and monthly tournaments show a translated generic name instead of the stored
	 * one; other types keep the stored name.
	 */
	public String getName() {
		return nameByType(name, mode);
	}

	public long getCost() {
		return cost;
	}

	public long getRound() {
		return round;
	}

	public boolean isJoined() {
		return joined;
	}

	public long getParticipants() {
		return participants;
	}

	public String getIcon() {
		return icon;
	}

	public int getMode() {
		return mode;
	}

	public String getDescription() {
		return description;
	}

	public boolean isPlayable() {
		return playable;
	}

	public void setPlayable(boolean playable) {
		this.playable = playable;
	}

	public static String nameByType(String nameOld, int tournamentType){
		String ret = nameOld;
		if(tournamentType == XMPPTournament.TOURNAMENT_DAILY){
			ret = TranslationManager.translate("tournDaily");
		}
		if(tournamentType == XMPPTournament.TOURNAMENT_WEEKLY){
			ret = TranslationManager.translate("tournWeekly");
		}
		if(tournamentType == XMPPTournament.TOURNAMENT_MONTHLY){
			ret = TranslationManager.translate("tournMonthly");
		}
		return ret;
	}

	public XMPPTournamentUserRank getRankFrom() {
		return rankFrom;
	}

	public XMPPUser getCreator() {
		return creator;
	}
}

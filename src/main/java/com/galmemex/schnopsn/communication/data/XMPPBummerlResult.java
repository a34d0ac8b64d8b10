/*
 * Carries the outcome of one finished game: both players, scores, rating and credit changes, the
 * stake and running totals. Most values come from a JSON object whose keys differ from the field
 * names. A second constructor fills fixed sample values instead.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

public class XMPPBummerlResult {

	private XMPPUser me;
	private XMPPUser opponent;
	private boolean bRevenge;
	private long scoreMe;
	private long scoreOpponent;
	private long eloChangeMe;
	private long eloChangeOpponent;
	private long totalCredits;
	private long creditChange;
	private long stake;
	private long totalWon;
	private long totalPlayed;
	private long tournamentId;
	private String promo;
	private long bummerlId;
	private boolean aiTestGame;
	private boolean friendlyGame;

	public boolean isFriendlyGame() {
		return friendlyGame;
	}

	public void setFriendlyGame(boolean friendlyGame) {
		this.friendlyGame = friendlyGame;
	}

	/**
	 * Maps the JSON keys to fields: "other" becomes opponent, "revancheAllowed" becomes bRevenge,
	 * "scoreOther" becomes scoreOpponent, "tournament" becomes tournamentId, and "bummerl" becomes
	 * bummerlId.
	 */
	public XMPPBummerlResult(JSONObject json) {
		me = new XMPPUser(json.optJSONObject("me"));
		opponent = new XMPPUser(json.optJSONObject("other"));
		bRevenge = json.optBoolean("revancheAllowed");
		scoreMe = json.optLong("scoreMe");
		scoreOpponent = json.optLong("scoreOther");
		eloChangeMe = json.optLong("eloChangeMe");
		eloChangeOpponent = json.optLong("eloChangeOther");
		totalCredits = json.optLong("totalCredits");
		creditChange = json.optLong("creditChange");
		stake = json.optLong("stake");
		totalWon = json.optLong("totalWon");
		totalPlayed = json.optLong("totalPlayed");
		tournamentId = json.optLong("tournament");
		promo = json.optString("promo");
		bummerlId = json.optLong("bummerl");
		// If these two keys are absent, the game counts as neither an AI test game nor a friendly
		// game.
		aiTestGame = json.optBoolean("aiTestGame", false);
		friendlyGame = json.optBoolean("friendlyGame", false);
	}

	/**
	 * With true, it fills two named players and fixed numbers such as a score of 9999 to 8888 and
	 * a stake of 1000. With false, every field keeps its default, so me and opponent are null.
	 */
	public XMPPBummerlResult(boolean rand) {

		if (rand) {
			me = new XMPPUser();
			me.setName("PlayerMe");
			opponent = new XMPPUser();
			opponent.setName("Opponent");
			bRevenge = true;
			scoreMe = 9999;
			scoreOpponent = 8888;
			eloChangeMe = 500;
			eloChangeOpponent = -500;
			totalCredits = 999999;
			creditChange = 12345;
			stake = 1000;
			totalWon = 70;
			totalPlayed = 953;
		}
	}

	public XMPPUser getMe() {
		return me;
	}

	public XMPPUser getOpponent() {
		return opponent;
	}

	public boolean isRevenge() {
		return bRevenge;
	}

	public long getScoreMe() {
		return scoreMe;
	}

	public long getScoreOpponent() {
		return scoreOpponent;
	}

	public long getEloChangeMe() {
		return eloChangeMe;
	}

	public long getCreditChange() {
		return creditChange;
	}

	public long getStake() {
		return stake;
	}

	public long getTotalWon() {
		return totalWon;
	}

	public long getTotalPlayed() {
		return totalPlayed;
	}

	public long getTournamentId() {
		return tournamentId;
	}

	/**
	 * True as soon as either player is flagged to be ignored.
	 */
	public boolean isIgnored() {
		return me.isIgnore() || opponent.isIgnore();
	}

	public String getPromo() {
		return promo;
	}

	public void setPromo(String promo) {
		this.promo = promo;
	}

	public long getBummerlId() {
		return bummerlId;
	}

	public void setBummerlId(long bummerlid) {
		this.bummerlId = bummerlid;
	}

	/**
	 * A tournament id of 0, the value used when the key is missing, means the game was not a
	 * tournament. Any positive id means it was.
	 */
	public boolean isTournament() {

		if (tournamentId > 0)
			return true;

		return false;
	}

	public boolean isAiTestGame() {
		return aiTestGame;
	}

	public void setAiTestGame(boolean aiTestGame) {
		this.aiTestGame = aiTestGame;
	}
}

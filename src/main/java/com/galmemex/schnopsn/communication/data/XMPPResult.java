/*
 * Holds one player's end-of-game result read from a JSONObject, with counters such as bummerls
 * played and won, schneider counts, score totals, elo, rank and an mvp value. The constructor
 * copies the JSON fields. userInfo stays unset until buildUserInfo runs, which prefers the user
 * already held by the MessageReceiver singleton and otherwise builds one from this result's own
 * fields. ppgString turns score and bummerls played into a two-decimal points-per-game text.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

//The result at the end of the game with the details of the game
public class XMPPResult {

	private String profile_url;
	private Long bummerlsPlayed;
	private Long wonschneider;
	private Long score;
	private Long scoreplus;
	private Long scoreminus;
	private Long bummerlsWon;
	private Long elo;
	private Long rank;
	private String name;
	private Long lostschneider;
	private Long userSchnopsn;
	private Long tusid;
	private String platformUrl;
	private String countryUrl;

	private XMPPUser userInfo;


	/**
	 * Not filled by the constructor; it changes only through setAdditionalProperties, which stores
	 * the given map reference.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	private Double mvp;

	/**
	 * Reads each value with an opt lookup under the key names shown. countryUrl, userInfo and
	 * additionalProperties are not set here, so countryUrl stays null until setCountryUrl is
	 * called.
	 */
	public XMPPResult(JSONObject data){
		profile_url = data.optString("profile_url");
		elo = data.optLong("elo");
		platformUrl = data.optString("platform_url");
		bummerlsWon = data.optLong("bummerlsWon");
		score = data.optLong("score");
		lostschneider = data.optLong("lostschneider");
		bummerlsPlayed = data.optLong("bummerlsPlayed");
		tusid = data.optLong("tusid");
		scoreminus = data.optLong("scoreminus");
		name = data.optString("name");
		rank = data.optLong("rank");
		userSchnopsn = data.optLong("userSchnopsn");
		wonschneider = data.optLong("wonschneider");
		scoreplus = data.optLong("scoreplus");
		mvp = data.optDouble("mvp");
	}


	public Long getBummerlsPlayed() {
		return bummerlsPlayed;
	}

	public Long getWonschneider() {
		return wonschneider;
	}

	public Long getScore() {
		return score;
	}

	public Long getScoreplus() {
		return scoreplus;
	}

	public Long getScoreminus() {
		return scoreminus;
	}

	public Long getBummerlsWon() {
		return bummerlsWon;
	}

	public Long getRank() {
		return rank;
	}

	public Long getUserSchnopsn() {
		return userSchnopsn;
	}

	public XMPPUser getUserInfo() {
		return userInfo;
	}

	/**
	 * Call after construction, since userInfo is null until this runs. If MessageReceiver has no
	 * user for userSchnopsn, a fallback user marked human is built from name, elo, id and
	 * profile_url. If userSchnopsn is also null, userInfo ends up null.
	 */
	public void buildUserInfo() {
		//Check if we already have user info in MessageReceiver, else create a basic one from here
		userInfo = MessageReceiver.getInstance().getUserInfo(userSchnopsn);
		if(userInfo == null) {
			XMPPUser us = new XMPPUser();
			if(userSchnopsn != null) {
				us.setName(name);
				// A null elo skips the setter, so the new user keeps the elo it was created with.
				if(elo != null) {
					us.setElo(elo);
				}
				us.setId(userSchnopsn);
				us.setProfile_url(profile_url);
				us.setHuman(true);
				userInfo = us;
			}
		}
	}

	public String getProfile_url() {
		return profile_url;
	}

	public void setProfile_url(String profile_url) {
		this.profile_url = profile_url;
	}

	public void setBummerlsPlayed(Long bummerlsPlayed) {
		this.bummerlsPlayed = bummerlsPlayed;
	}

	public void setWonschneider(Long wonschneider) {
		this.wonschneider = wonschneider;
	}

	public void setScore(Long score) {
		this.score = score;
	}

	public void setScoreplus(Long scoreplus) {
		this.scoreplus = scoreplus;
	}

	public void setScoreminus(Long scoreminus) {
		this.scoreminus = scoreminus;
	}

	public void setBummerlsWon(Long bummerlsWon) {
		this.bummerlsWon = bummerlsWon;
	}

	public Long getElo() {
		return elo;
	}

	public void setElo(Long elo) {
		this.elo = elo;
	}

	public void setRank(Long rank) {
		this.rank = rank;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getLostschneider() {
		return lostschneider;
	}

	public void setLostschneider(Long lostschneider) {
		this.lostschneider = lostschneider;
	}

	public void setUserSchnopsn(Long userSchnopsn) {
		this.userSchnopsn = userSchnopsn;
	}

	public Long getTusid() {
		return tusid;
	}

	public void setTusid(Long tusid) {
		this.tusid = tusid;
	}

	public String getPlatformUrl() {
		return platformUrl;
	}

	public void setPlatformUrl(String platformUrl) {
		this.platformUrl = platformUrl;
	}

	public String getCountryUrl() {
		return countryUrl;
	}

	public void setCountryUrl(String countryUrl) {
		this.countryUrl = countryUrl;
	}

	public void setUserInfo(XMPPUser userInfo) {
		this.userInfo = userInfo;
	}

	public Map<String, Object> getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(Map<String, Object> additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

	/**
	 * Returns an empty string until at least five bummerls are recorded, so a player with very few
	 * games shows no average.
	 */
	public String ppgString() {
		if(bummerlsPlayed == null || bummerlsPlayed < 5) {
			return "";
		}
		return ppgString(score, bummerlsPlayed);
	}

	/**
	 * Divides in floating point and formats with two decimals in the default locale, so the
	 * separator may be a comma. For example, a score of 37 over 5 played gives 7.4, shown as
	 * "7.40". A played count of zero or less returns an empty string instead of dividing.
	 */
	public static String ppgString(double score, long played) {
		if(played <= 0) {
			return "";
		}
		double pointsPerGame = score / played;
		return String.format("%.2f", pointsPerGame);
	}

	public Double getMvp() {
		return mvp;
	}
}

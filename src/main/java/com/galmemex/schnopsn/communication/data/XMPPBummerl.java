/*
 * Holds one entry of a game history as a plain bean that is filled through setters. The numeric
 * fields are boxed Longs, so a value can be absent. Properties with no field of their own go into
 * a name-to-value map. dateDisplay and timeDisplay build their text only from dateLong, which
 * holds epoch milliseconds as Date(long) takes them. They ignore the separate date and
 * dateAsString strings.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class XMPPBummerl {

	private String profile_url;
	private Long tscore;
	/**
	 * Epoch milliseconds. Only positive values produce text in dateDisplay and timeDisplay.
	 */
	private Long dateLong;
	private String score;
	private Long bummerl;
	/**
	 * Stored as given. Nothing in this class derives date or dateAsString from dateLong, so the
	 * three can differ.
	 */
	private String date;
	private String endreason;
	private Long mypoints;
	private String dateAsString;
	private XMPPUser opponentInfo;
	private Long eloChange;
	private String opponent;
	private Long otherpoints;
	private Long startELO;
	private Long tscoretot;
	private String pufb;
	private String wonlost;
	private String end;
	private Long opponentid;
	private String creditChange;
	/**
	 * Catch-all for names that have no dedicated field. It starts empty for every new instance.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	public String getProfile_url() {
		return profile_url;
	}

	public void setProfile_url(String profile_url) {
		this.profile_url = profile_url;
	}

	public Long getTscore() {
		return tscore;
	}

	public void setTscore(Long tscore) {
		this.tscore = tscore;
	}

	public Long getDateLong() {
		return dateLong;
	}

	public void setDateLong(Long dateLong) {
		this.dateLong = dateLong;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public Long getBummerl() {
		return bummerl;
	}

	public void setBummerl(Long bummerl) {
		this.bummerl = bummerl;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getEndreason() {
		return endreason;
	}

	public void setEndreason(String endreason) {
		this.endreason = endreason;
	}

	public Long getMypoints() {
		return mypoints;
	}

	public void setMypoints(Long mypoints) {
		this.mypoints = mypoints;
	}

	public String getDateAsString() {
		return dateAsString;
	}

	public void setDateAsString(String dateAsString) {
		this.dateAsString = dateAsString;
	}

	public XMPPUser getOpponentInfo() {
		return opponentInfo;
	}

	public void setOpponentInfo(XMPPUser opponentInfo) {
		this.opponentInfo = opponentInfo;
	}

	public Long getEloChange() {
		return eloChange;
	}

	public void setEloChange(Long eloChange) {
		this.eloChange = eloChange;
	}

	public String getOpponent() {
		return opponent;
	}

	public void setOpponent(String opponent) {
		this.opponent = opponent;
	}

	public Long getOtherpoints() {
		return otherpoints;
	}

	public void setOtherpoints(Long otherpoints) {
		this.otherpoints = otherpoints;
	}

	public Long getStartELO() {
		return startELO;
	}

	public void setStartELO(Long startELO) {
		this.startELO = startELO;
	}

	public Long getTscoretot() {
		return tscoretot;
	}

	public void setTscoretot(Long tscoretot) {
		this.tscoretot = tscoretot;
	}

	public String getPufb() {
		return pufb;
	}

	public void setPufb(String pufb) {
		this.pufb = pufb;
	}

	public String getWonlost() {
		return wonlost;
	}

	public void setWonlost(String wonlost) {
		this.wonlost = wonlost;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public Long getOpponentid() {
		return opponentid;
	}

	public void setOpponentid(Long opponentid) {
		this.opponentid = opponentid;
	}

	public String getCreditChange() {
		return creditChange;
	}

	public void setCreditChange(String creditChange) {
		this.creditChange = creditChange;
	}

	/**
	 * Returns the live map rather than a copy, so changes made by the caller show up here.
	 */
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	/**
	 * A second value stored under the same name replaces the first.
	 */
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

	/**
	 * Formats dateLong as day.month.year, so a timestamp that falls on the 5th of March in year Y
	 * shows as "05.03.Y". A value of 0 or below gives "".
	 */
	public String dateDisplay() {

		String dt = "";

		String dateFormat = "dd.MM.yyyy";

		// Only positive timestamps are formatted. For zero or negative values the result stays the
		// empty string.
		if (dateLong > 0) {
			Date d = new Date(dateLong);
			dt = SchnopsnUtils.convertDateToFormat(d, dateFormat);
		}

		return dt;
	}

	/**
	 * Formats the same timestamp on a 24-hour clock with seconds, for example "14:07:09". A value
	 * of 0 or below gives "".
	 */
	public String timeDisplay() {

		String time = "";
		String timeFormat = "HH:mm:ss";

		if (dateLong > 0) {
			Date d = new Date(dateLong);
			time = SchnopsnUtils.convertDateToFormat(d, timeFormat);
		}

		return time;
	}
}

/*
 * Plain data holder for one tournament's games: the tournament id, its list of XMPPBummerl
 * entries, type strings and mode. It is filled only through setters, and bummerls stays null until
 * set.
 */
package com.galmemex.schnopsn.communication.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMPPTournamentGame {

	private Long tournament;
	private List<XMPPBummerl> bummerls = null;
	private String type;
	private String rankingtype;
	private Long mode;
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	public Long getTournament() {
		return tournament;
	}

	public void setTournament(Long tournament) {
		this.tournament = tournament;
	}

	public List<XMPPBummerl> getBummerls() {
		return bummerls;
	}

	public void setBummerls(List<XMPPBummerl> bummerls) {
		this.bummerls = bummerls;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRankingtype() {
		return rankingtype;
	}

	public void setRankingtype(String rankingtype) {
		this.rankingtype = rankingtype;
	}

	public Long getMode() {
		return mode;
	}

	public void setMode(Long mode) {
		this.mode = mode;
	}

	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	/**
	 * Puts into whichever map is current, including one passed to setAdditionalProperties, so the
	 * caller's map changes too. An existing name gets the new value.
	 */
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

	public void setAdditionalProperties(Map<String, Object> additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

}

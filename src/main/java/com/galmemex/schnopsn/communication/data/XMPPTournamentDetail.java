/*
 * Plain data holder for the detailed view of a tournament: ranking list, fee, limits, type
 * strings, description texts, image size and invite settings. No constructor fills it. Every value
 * arrives through the setters, so each field is null until set, including ranks.
 */
package com.galmemex.schnopsn.communication.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//This is more than the basic tournament information
//The ranks list and the description texts and image are in here
public class XMPPTournamentDetail {

	/**
	 * Stays null rather than empty until setRanks is called, so readers must handle null.
	 */
	private List<XMPPDetailRank> ranks = null;
	private Long fee;
	private Long roundid;
	private String name;
	private Long userid;
	/**
	 * Plain field with its own getter; getToString returns this field and does not call
	 * Object.toString.
	 */
	private String toString;
	private Long tournamentid;
	private String type;
	private String rankingtype;
	private Long maxMatches;
	private Long maxParticipants;
	private Long mode;
	private String fromString;

	/**
	 * Starts as an empty map; setAdditionalProperties replaces it with the given map reference.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * Text and image data for the description area. The image size getters below return 0 instead
	 * of null.
	 */
	private String bigtext;
	private String smalltext;
	private String descriptionImageURL;
	private Long imageWidth;
	private Long imageHeight;

	/**
	 * Read by two accessors: isAllowInvites has a primitive boolean return, and getAllowInvites
	 * returns the raw Boolean, which can be null.
	 */
	private Boolean allowInvites;

	/**
	 * code and creator are plain values set from outside. creator here is a Boolean, unlike the
	 * XMPPUser creator in XMPPTournament.
	 */
	private String code;
	private Boolean creator;

	public List<XMPPDetailRank> getRanks() {
		return ranks;
	}

	public Long getTournamentid() {
		return tournamentid;
	}

	public Long getMaxMatches() {
		return maxMatches;
	}

	public Long getMode() {
		return mode;
	}

	public String getFromString() {
		return fromString;
	}

	public String getBigtext() {
		return bigtext;
	}

	public String getSmalltext() {
		return smalltext;
	}

	public String getDescriptionImageURL() {
		return descriptionImageURL;
	}

	/**
	 * Returns 0 when no width was set, so layout code gets a number even when the detail has no
	 * image.
	 */
	public Long getImageWidth() {
		return imageWidth != null ? imageWidth : 0;
	}

	/**
	 * Returns 0 for an unset height, as the width getter does.
	 */
	public Long getImageHeight() {
		return imageHeight != null ? imageHeight : 0;
	}

	public boolean isAllowInvites() {
		return allowInvites;
	}

	public Long getMaxParticipants() {
		return maxParticipants;
	}

	public String getCode() {
		return code;
	}

	public void setRanks(List<XMPPDetailRank> ranks) {
		this.ranks = ranks;
	}

	public Long getFee() {
		return fee;
	}

	public void setFee(Long fee) {
		this.fee = fee;
	}

	public Long getRoundid() {
		return roundid;
	}

	public void setRoundid(Long roundid) {
		this.roundid = roundid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

	public String getToString() {
		return toString;
	}

	public void setToString(String toString) {
		this.toString = toString;
	}

	public void setTournamentid(Long tournamentid) {
		this.tournamentid = tournamentid;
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

	public void setMaxMatches(Long maxMatches) {
		this.maxMatches = maxMatches;
	}

	public void setMaxParticipants(Long maxParticipants) {
		this.maxParticipants = maxParticipants;
	}

	public void setMode(Long mode) {
		this.mode = mode;
	}

	public void setFromString(String fromString) {
		this.fromString = fromString;
	}

	public Map<String, Object> getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(Map<String, Object> additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

	public void setBigtext(String bigtext) {
		this.bigtext = bigtext;
	}

	public void setSmalltext(String smalltext) {
		this.smalltext = smalltext;
	}

	public void setDescriptionImageURL(String descriptionImageURL) {
		this.descriptionImageURL = descriptionImageURL;
	}

	public void setImageWidth(Long imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(Long imageHeight) {
		this.imageHeight = imageHeight;
	}

	public Boolean getAllowInvites() {
		return allowInvites;
	}

	public void setAllowInvites(Boolean allowInvites) {
		this.allowInvites = allowInvites;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Boolean getCreator() {
		return creator;
	}

	public void setCreator(Boolean creator) {
		this.creator = creator;
	}
}

package com.galmemex.schnopsn.communication.data;

import java.util.List;

/**
 * The standings of one tournament: my own row, the rows of all players and those of my friends.
 * Field names are the JSON keys (filled by Gson or by MessageReceiver.tournamentRankGotten).
 */
public class XMPPTournamentRank {

	private Long id;
	private XMPPResult myRank;
	private List<XMPPResult> result;
	private List<XMPPResult> friends;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public XMPPResult getMyRank() {
		return myRank;
	}

	public void setMyRank(XMPPResult myRank) {
		this.myRank = myRank;
	}

	public List<XMPPResult> getResult() {
		return result;
	}

	public void setResult(List<XMPPResult> result) {
		this.result = result;
	}

	public List<XMPPResult> getFriends() {
		return friends;
	}

	public void setFriends(List<XMPPResult> friends) {
		this.friends = friends;
	}
}

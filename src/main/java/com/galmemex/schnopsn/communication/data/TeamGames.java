/*
 * Builds a team's game list and rank list from a server JSON object. The constructor requires the
 * "myTeam" number and fills each list only when its array key is present, turning each array
 * entry, in order, into a TeamGame or an XMPPResult.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TeamGames
{
	Long team; 
	/**
	 * Starts empty, so a reply without "games" leaves an empty list rather than null. The getter
	 * hands out this same live list, so callers that change it change this object's data.
	 */
	List<TeamGame> games = new ArrayList<>();
	List<XMPPResult> ranks = new ArrayList<>();

	public List<XMPPResult> getRanks()
	{
		return ranks;
	}

	public void setRanks(List<XMPPResult> ranks)
	{
		this.ranks = ranks;
	}

	
	public TeamGames(JSONObject jObject)
	{
		this.team = jObject.getLong("myTeam");
		if (jObject.has("games"))
		{
			JSONArray arr = jObject.getJSONArray("games");
			for (int i = 0; i < arr.length(); i++)
			{
				TeamGame l = new TeamGame(arr.getJSONObject(i));
				this.games.add(l);
			}
		}

		if (jObject.has("ranks"))
		{
			JSONArray arr = jObject.getJSONArray("ranks");
			for (int i = 0; i < arr.length(); i++)
			{
				XMPPResult l = new XMPPResult(arr.getJSONObject(i));
				this.ranks.add(l);
			}
		}

	}


	public Long getTeam()
	{
		return team;
	}

	public void setTeam(Long team)
	{
		this.team = team;
	}


	public List<TeamGame> getGames()
	{
		return games;
	}

	public void setGames(List<TeamGame> games)
	{
		this.games = games;
	}
	
	
	
	
	
}

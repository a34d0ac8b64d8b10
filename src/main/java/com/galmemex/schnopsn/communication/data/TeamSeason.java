/*
 * Parses a team season reply into its dates, cost, state, leagues, and the player's own league and
 * ranks. The constructor can take the season held before. When none is passed, it looks one up by
 * the parsed id through the MessageReceiver singleton. That earlier season supplies the leagues
 * and the own league whenever the new reply leaves those keys out, so partial replies keep the
 * earlier data. The lookup must come before the league steps, because those fallbacks read it.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamSeason
{

	public static final String ACTION_GET_SEASON = "seasonData";
	public static final String ACTION_JOIN_SEASON = "joinSeason";
	public static final String ACTION_TEAM_GAMES = "teamGames";

	/**
	 * Values that the status read from the reply can be compared against.
	 */
	public static final String SEASON_STATE_PRESEASON = "PRESEASON";
	public static final String SEASON_STATE_RUNNING = "RUNNING";
	public static final String SEASON_STATE_FINISHED = "FINISHED";

	public static final String SEASON_ERROR_NOSEASON = "norunningseason";
	public static final String SEASON_ERROR_ALREADYIN = "alreadyin";


	private Long id;
	private Date checkinStart;
	private Date leagueStart;
	private Date leagueEnd;
	private List<TeamLeague> leagues;
	private final String status;
	private Long costCredits;
	private TeamLeague myLeague;
	private String seasonName;
	private Long prevSeason;
	private boolean allowPlay;
	private boolean allowJoin;
	private List<XMPPResult> myRanks = new ArrayList<>();

	public TeamSeason(JSONObject jObject, TeamSeason current)
	{
		JSONObject season = jObject.getJSONObject("season");

		// Always a new list, so copying from the earlier season adds its entries without sharing
		// the list itself. The TeamLeague objects inside are still shared.
		this.leagues = new ArrayList<TeamLeague>();

		if (season != null)
		{
			// Without a season object, id, name, cost and all three dates stay null.
			this.id = season.getLong("id");

			if (current == null)
				current = MessageReceiver.getInstance().getSeasonById(this.id);

			this.costCredits = season.optLong("costCredits", 0);
			long checkinStart = season.optLong("checkinStartNum", 0);
			long leagueStart = season.optLong("leagueStartNum", 0);
			// A missing date number becomes 0, which gives Date(0), the epoch start, rather than
			// null.
			long leagueEnd = season.optLong("leagueEndNum", 0);
			this.seasonName = season.optString("seasonName");
			this.prevSeason = season.optLong("prevSeason");

			this.checkinStart = new Date(checkinStart);
			this.leagueStart = new Date(leagueStart);
			this.leagueEnd = new Date(leagueEnd);
		}

		// The state comes from the top level of the reply, not from the season object.
		this.status = jObject.optString("status");

		if (jObject.has("myRanks"))
		{
			JSONArray arr = jObject.getJSONArray("myRanks");
			for (int i = 0; i < arr.length(); i++)
			{
				XMPPResult l = new XMPPResult(arr.getJSONObject(i));
				myRanks.add(l);
			}
		}


		if (jObject.has("leagues"))
		{
			JSONArray arr = jObject.getJSONArray("leagues");
			for (int i = 0; i < arr.length(); i++)
			{
				TeamLeague l = new TeamLeague(arr.getJSONObject(i));
				this.leagues.add(l);
			}
		}
		else if (current != null && current.getLeagues().size() > 0)
		{
			SchnopsnLog.v("Copying Leagues from current");
			this.leagues.addAll(current.getLeagues());
		}

		if (jObject.has("myLeague"))
		{
			this.myLeague = new TeamLeague(jObject.getJSONObject("myLeague"));
			SchnopsnLog.v("My League Tournament is " + this.myLeague.getTournamentID());
		}
		else if (current != null && current.getMyLeague() != null)
		{
			SchnopsnLog.v("Copying MyLeague from current");
			// Keeps the very same TeamLeague reference as the earlier season, so a change to it
			// shows in both objects.
			this.myLeague = current.getMyLeague();
		}

		this.allowJoin = jObject.optBoolean("allowJoin", false);
		// Both permissions default to false when the keys are absent.
		this.allowPlay = jObject.optBoolean("allowPlay", false);


	}

	public List<TeamLeague> getLeagues()
	{
		return leagues;
	}

	/**
	 * Unboxes id, so it may only be called on a season built from a reply that carried a season
	 * object.
	 */
	public long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Date getCheckinStart()
	{
		return checkinStart;
	}

	public void setCheckinStart(Date checkinStart)
	{
		this.checkinStart = checkinStart;
	}

	public Date getLeagueStart()
	{
		return leagueStart;
	}

	public void setLeagueStart(Date leagueStart)
	{
		this.leagueStart = leagueStart;
	}

	public Date getLeagueEnd()
	{
		return leagueEnd;
	}

	public void setLeagueEnd(Date leagueEnd)
	{
		this.leagueEnd = leagueEnd;
	}

	public void setLeagues(List<TeamLeague> leagues)
	{
		this.leagues = leagues;
	}

	public String getStatus()
	{
		return status;
	}

	public Long getCostCredits()
	{
		return costCredits;
	}

	public void setCostCredits(Long costCredits)
	{
		this.costCredits = costCredits;
	}

	public TeamLeague getMyLeague()
	{
		return myLeague;
	}

	public void setMyLeague(TeamLeague myLeague)
	{
		this.myLeague = myLeague;
	}

	public String getSeasonName()
	{
		return seasonName;
	}

	public void setSeasonName(String seasonName)
	{
		this.seasonName = seasonName;
	}

	public Long getPrevSeason()
	{
		return prevSeason;
	}

	public void setPrevSeason(Long prevSeason)
	{
		this.prevSeason = prevSeason;
	}

	public boolean isAllowPlay()
	{
		return allowPlay;
	}

	public void setAllowPlay(boolean allowPlay)
	{
		this.allowPlay = allowPlay;
	}

	public boolean isAllowJoin()
	{
		return allowJoin;
	}

	public void setAllowJoin(boolean allowJoin)
	{
		this.allowJoin = allowJoin;
	}


	public List<XMPPResult> getMyRanks()
	{
		return myRanks;
	}

	public void setMyRanks(List<XMPPResult> myRanks)
	{
		this.myRanks = myRanks;
	}

	/**
	 * Builds a new map of ranks keyed by getUserSchnopsn. If two ranks share a key, the later one
	 * in the list wins. A null or empty rank list gives an empty map.
	 */
	public Map<Long, XMPPResult> myRankMap()
	{
		Map<Long, XMPPResult> ret = new HashMap<>();
		if (this.myRanks != null)
		{
			for(XMPPResult r : this.myRanks)
			{
				ret.put(r.getUserSchnopsn(), r);
			}
		}
		return ret;
	}

}

package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A league of a team season: its level (1 = top league), the tournament its games count for and the
 * teams playing in it.
 */
public class TeamLeague {

	private Long id;
	private Long tournamentID;
	private long level;
	private String name;
	private List<Team> teams = new ArrayList<Team>();

	public TeamLeague(JSONObject jObject) {
		id = jObject.getLong("id");
		tournamentID = jObject.has("tournamentID") && !jObject.isNull("tournamentID") ? jObject.getLong("tournamentID") : null;
		level = jObject.optLong("level", 1);
		name = jObject.optString("name", "");
		JSONArray arr = jObject.optJSONArray("teams");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				// cached like every team the server sends: the league tables look teams up by id there
				teams.add(MessageReceiver.getInstance().parseTeam(arr.getJSONObject(i)));
			}
		}
	}

	public Long getId() {
		return id;
	}

	public Long getTournamentID() {
		return tournamentID;
	}

	public long getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	public List<Team> getTeams() {
		return teams;
	}
}

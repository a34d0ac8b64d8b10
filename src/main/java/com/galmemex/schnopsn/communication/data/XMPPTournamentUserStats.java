/*
 * Parses one player's tournament statistics from a JSONObject. These are counts of full games and
 * participations for daily, weekly and monthly tournaments, placement counts per type, and a
 * history of past tournaments. Each history entry becomes an XMPPTournamentUserRank tagged with
 * this player's id. Each entry is also handed to the MessageReceiver singleton, so building this
 * object has that side effect.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//Stats about the tournaments a specific player played before
public class XMPPTournamentUserStats {

	long id;

	/**
	 * Keyed by placement, valued by how often that placement was reached; all three maps get the
	 * same keys.
	 */
	Map<Long, Long> dailyStats = new HashMap<Long, Long>();
	Map<Long, Long> weeklyStats = new HashMap<Long, Long>();
	Map<Long, Long> monthlyStats = new HashMap<Long, Long>();

	int dailyFullGames;
	int weeklyFullGames;
	int monthlyFullGames;
	int dailyParticipated;
	int weeklyParticipated;
	int monthlyParticipated;

	List<XMPPTournamentUserRank> rankhist  = new ArrayList<>();

	public XMPPTournamentUserStats(JSONObject jObject){

		id = jObject.optLong("id", 0);

		dailyFullGames = jObject.optInt("dailyFullGames", 0);
		weeklyFullGames = jObject.optInt("weeklyFullGames", 0);
		monthlyFullGames = jObject.optInt("monthlyFullGames", 0);

		dailyParticipated = jObject.optInt("dailyParticipated", 0);
		weeklyParticipated = jObject.optInt("weeklyParticipated", 0);
		monthlyParticipated = jObject.optInt("monthlyParticipated", 0);

		//Per top placement, how often it was reached in daily, weekly and monthly tournaments
		JSONArray toparr = jObject.optJSONArray("top");
		if(toparr != null) {
			for (int i = 0; i < toparr.length(); i++) {
				JSONObject ob = toparr.getJSONObject(i);
				int top = ob.optInt("top", 0);
				int daily = ob.optInt("daily", 0);
				int weekly = ob.optInt("weekly", 0);
				int monthly = ob.optInt("monthly", 0);

				// A repeated top value in the array overwrites the earlier counts, and an entry
				// without top is stored under key 0.
				dailyStats.put((long) top, (long) daily);
				weeklyStats.put((long) top, (long) weekly);
				monthlyStats.put((long) top, (long) monthly);
			}
		}
		JSONArray tournaments = jObject.optJSONArray("tournaments");
		if(tournaments != null) {
			for (int i = 0; i < tournaments.length(); i++) {
				JSONObject ob = tournaments.getJSONObject(i);
				XMPPTournamentUserRank r = new XMPPTournamentUserRank(ob);
				// Tagged before registering, so the rank passed to addTournamentByRank already
				// carries the owner id.
				r.setUserid(id);
				rankhist.add(r);

				MessageReceiver.getInstance().addTournamentByRank(r);
			}
		}
	}

	/**
	 * The getters return the live maps and list, so changes made by callers also show up here.
	 */
	public Map<Long, Long> getDailyStats() {
		return dailyStats;
	}

	public Map<Long, Long> getWeeklyStats() {
		return weeklyStats;
	}

	public Map<Long, Long> getMonthlyStats() {
		return monthlyStats;
	}

	public int getDailyFullGames() {
		return dailyFullGames;
	}

	public int getWeeklyFullGames() {
		return weeklyFullGames;
	}

	public int getMonthlyFullGames() {
		return monthlyFullGames;
	}

	public int getDailyParticipated() {
		return dailyParticipated;
	}

	public int getWeeklyParticipated() {
		return weeklyParticipated;
	}

	public int getMonthlyParticipated() {
		return monthlyParticipated;
	}

	public List<XMPPTournamentUserRank> getRankhist() {
		return rankhist;
	}
}

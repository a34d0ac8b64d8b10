/*
 * Read-only description of a player looking for a team, parsed from JSON. The invited flag is the
 * only value that can change after construction.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

public class TeamSeeker
{
	private final XMPPUser user;
	private final long id;
	private final long elo;
	private final String lang;
	private final String country;
	private final long lastLogon;
	private final long since;
	private final String text;
	private final int games7d;
	private final double fit;
	private boolean invited;

	public TeamSeeker(JSONObject o)
	{
		this.id = o.optLong("id");
		// User is null without "userInfo". When their keys are missing, lang, country and text
		// fall back to empty strings, fit to 0 and invited to false.
		this.user = o.has("userInfo") ? new XMPPUser(o.getJSONObject("userInfo")) : null;
		this.elo = o.optLong("elo");
		this.lang = o.optString("lang","");
		this.country = o.optString("country","");
		this.lastLogon = o.optLong("lastLogon");
		this.since = o.optLong("since");
		this.text = o.optString("text","");
		this.games7d = o.optInt("games7d");
		this.fit = o.optDouble("fit", 0);
		this.invited = o.optBoolean("invited", false);
	}

	public XMPPUser getUser()
	{
		return user;
	}

	public long getId()
	{
		return id;
	}

	public long getElo()
	{
		return elo;
	}

	public String getLang()
	{
		return lang;
	}

	public String getCountry()
	{
		return country;
	}

	public long getLastLogon()
	{
		return lastLogon;
	}

	public long getSince()
	{
		return since;
	}

	public String getText()
	{
		return text;
	}

	public int getGames7d()
	{
		return games7d;
	}

	public double getFit()
	{
		return fit;
	}

	public boolean isInvited()
	{
		return invited;
	}

	public void setInvited(boolean invited)
	{
		// The only mutable field; changing it leaves every other parsed value as it was.
		this.invited = invited;
	}
}

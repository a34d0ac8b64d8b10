/*
 * Immutable record of one team invitation, parsed from JSON; every value is fixed in the
 * constructor and only read afterwards.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

public class TeamInvite
{
	private final long id;
	private final Team team;
	private final String text;
	private final XMPPUser from;
	private final long created;
	private final long expires;

	public TeamInvite(JSONObject o)
	{
		this.id = o.optLong("id");
		// Team and sender stay null when their keys are absent, so callers must check them before
		// use; text falls back to an empty string.
		this.team = o.has("team") ? new Team(o.getJSONObject("team")) : null;
		this.text = o.optString("text", "");
		this.from = o.has("from") ? new XMPPUser(o.getJSONObject("from")) : null;
		this.created = o.optLong("created");
		this.expires = o.optLong("expires");
	}

	public long getId()
	{
		return id;
	}

	public Team getTeam()
	{
		return team;
	}

	public String getText()
	{
		return text;
	}

	public XMPPUser getFrom()
	{
		return from;
	}

	public long getCreated()
	{
		return created;
	}

	public long getExpires()
	{
		return expires;
	}
}

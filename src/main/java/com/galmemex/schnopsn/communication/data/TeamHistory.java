/*
 * Turns one entry of a team's history JSON into an action record that keeps the acting and
 * affected users only as ids. While parsing, each nested user with a positive id is also passed to
 * the MessageReceiver singleton's updateUserDat. Building an entry therefore refreshes shared user
 * data as a side effect.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.Date;

public class TeamHistory
{
	private Long teamID;
	private Long user;
	private Date timestamp;
	private String action;
	private String info;
	private Long userBy;

	public TeamHistory(JSONObject oba)
	{
		// The action text is read from the "status" key, so the field name and the JSON key
		// differ.
		this.action = oba.optString("status");
		this.info = oba.optString("info");
		if (oba.has("userInfoBy"))
		{
			XMPPUser usrBy = new XMPPUser(oba.getJSONObject("userInfoBy"));
			// An id of zero or less is ignored: userBy stays null and the shared update is
			// skipped.
			if (usrBy.getId() > 0)
			{
				MessageReceiver.getInstance().updateUserDat(usrBy);
				this.userBy = usrBy.getId();
			}
		}

		if (oba.has("userInfo"))
		{
			XMPPUser usr = new XMPPUser(oba.getJSONObject("userInfo"));
			if (usr.getId() > 0)
			{
				MessageReceiver.getInstance().updateUserDat(usr);
				// Same rule as for userBy: only a positive id is stored and shared, otherwise user
				// stays null.
				this.user = usr.getId();
			}
		}
		this.teamID = oba.optLong("team");
		long im = oba.optLong("timestamp");

		// The number is taken as epoch milliseconds, which is what the Date(long) constructor
		// expects.
		this.timestamp = new Date(im);
	}

	public Long getTeamID()
	{
		return teamID;
	}

	public void setTeamID(Long teamID)
	{
		this.teamID = teamID;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public String getInfo()
	{
		return info;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}

	public Long getUserBy()
	{
		return userBy;
	}

	public void setUserBy(Long userBy)
	{
		this.userBy = userBy;
	}

	public Long getUser()
	{
		return user;
	}

	public void setUser(Long user)
	{
		this.user = user;
	}
}

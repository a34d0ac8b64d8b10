/*
 * Parses one team member's JSON record into membership status, game counts, a message, and push
 * and mute settings. As with history entries, a nested user with a positive id is forwarded to the
 * MessageReceiver singleton's updateUserDat, and only its id is kept. Muting is stored as an end
 * time, and isMuted compares that time with the clock instead of reading a stored flag.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.Date;

public class TeamMember
{
	Long user;
	String message;
	Long teamID;
	Date timestamp;
	int status;
	Long gamesPlayed;
	boolean freeze;
	boolean sendTeamStatusPushes;
	Long totalplayed;
	Long totalwon;
	long mutedUntil;

	public TeamMember(JSONObject oba)
	{
		// 99 becomes the status when the key is missing.
		this.status = oba.optInt("status", 99);
		if (oba.has("userInfo"))
		{
			XMPPUser usr = new XMPPUser(oba.getJSONObject("userInfo"));
			// An id of zero or less leaves user null and skips the shared update.
			if (usr.getId() > 0)
			{
				MessageReceiver.getInstance().updateUserDat(usr);
				this.user = usr.getId();
			}
		}
		this.teamID = oba.optLong("team");
		long im = oba.optLong("timestamp");
		this.gamesPlayed = oba.optLong("gamesPlayed");
		this.totalplayed = oba.optLong("totalplayed");
		this.totalwon = oba.optLong("totalwon");
		// The "timestamp" number is read as epoch milliseconds.
		this.timestamp = new Date(im);
		this.message = oba.optString("message");
		this.freeze = oba.optBoolean("freeze", false);
		// When the keys are absent, pushes default to on and freeze defaults to off.
		this.sendTeamStatusPushes = oba.optBoolean("sendTeamStatusPushes", true);
		// 0 means not muted, because it is never later than the current time. A value of now plus
		// 60000 keeps isMuted true for one minute.
		this.mutedUntil = oba.optLong("mutedUntil", 0);
	}

	public Long getUser()
	{
		return user;
	}

	public void setUser(Long user)
	{
		this.user = user;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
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

	public int getStatus()
	{
		return status;
	}

	public Long getGamesPlayed()
	{
		return gamesPlayed;
	}

	public void setGamesPlayed(Long gamesPlayed)
	{
		this.gamesPlayed = gamesPlayed;
	}

	public boolean isFreeze()
	{
		return freeze;
	}

	public void setFreeze(boolean freeze)
	{
		this.freeze = freeze;
	}

	public boolean isSendTeamStatusPushes()
	{
		return sendTeamStatusPushes;
	}

	public void setSendTeamStatusPushes(boolean sendTeamStatusPushes)
	{
		this.sendTeamStatusPushes = sendTeamStatusPushes;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public Long getTotalplayed()
	{
		return totalplayed;
	}

	public void setTotalplayed(Long totalplayed)
	{
		this.totalplayed = totalplayed;
	}

	public Long getTotalwon()
	{
		return totalwon;
	}

	public void setTotalwon(Long totalwon)
	{
		this.totalwon = totalwon;
	}

	public long getMutedUntil()
	{
		return mutedUntil;
	}

	public void setMutedUntil(long mutedUntil)
	{
		this.mutedUntil = mutedUntil;
	}

	/**
	 * Check if this member is currently muted
	 * @return true if the member is muted, false otherwise
	 */
	public boolean isMuted()
	{
		// The comparison is strict, so at the instant the clock equals mutedUntil the member
		// already counts as unmuted.
		return this.mutedUntil > System.currentTimeMillis();
	}

	
}

/*
 * Holds the summary of one conversation: partner user, system flag, unread count and details of
 * the last message. The JSON constructor fills only this summary. The messages list stays null
 * until setMessages supplies it, and the no-argument constructor leaves every field at its Java
 * default.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

import java.util.List;

public class UserConversation
{
	XMPPUser user;
	boolean bSystem;
	Long timestamp;
	String lastMstText;
	Long lastMsgSender;
	Long lastMessageID;
	Long lastMsgTimestampNum;
	int nUnread;
	/**
	 * Neither constructor sets this list, so readers must expect null until setMessages is called.
	 */
	List<UserConversationMessage> messages;

	public UserConversation()
	{
	}

	public UserConversation(JSONObject jObject)
	{
		if (jObject.has("user"))
			this.user = new XMPPUser(jObject.optJSONObject("user"));
		this.bSystem = jObject.optBoolean("system");
		// The timestamp comes from "timestampLong" and the unread count from "unread", so several
		// field names differ from their JSON keys.
		this.timestamp = jObject.optLong("timestampLong");
		this.lastMsgSender = jObject.optLong("lastMsgSender");
		this.nUnread = jObject.optInt("unread");
		this.lastMstText = jObject.optString("lastMstText");
		this.lastMessageID = jObject.optLong("lastMessageID");
		this.lastMsgTimestampNum = jObject.optLong("lastMsgTimestampNum");
		this.lastMstText = jObject.optString("lastMstText");

	}

	public boolean isbSystem()
	{
		return bSystem;
	}

	public void setbSystem(boolean bSystem)
	{
		this.bSystem = bSystem;
	}

	public String getLastMstText()
	{
		return lastMstText;
	}

	public void setLastMstText(String lastMstText)
	{
		this.lastMstText = lastMstText;
	}

	public Long getLastMsgSender()
	{
		return lastMsgSender;
	}

	public void setLastMsgSender(Long lastMsgSender)
	{
	this.lastMsgSender = lastMsgSender;
	}

	public List<UserConversationMessage> getMessages()
	{
	return messages;
	}

	public void setMessages(List<UserConversationMessage> messages)
	{
	this.messages = messages;
	}

	public XMPPUser getUser()
	{
	return user;
	}

	public void setUser(XMPPUser user)
	{
	this.user = user;
	}


	public Long getTimestamp()
	{
	return timestamp;
	}

	public void setTimestamp(Long timestamp)
	{
	this.timestamp = timestamp;
	}

	public int getnUnread()
	{
	return nUnread;
	}

	public void setnUnread(int nUnread)
	{
	this.nUnread = nUnread;
	}

	public Long getLastMessageID()
	{
	return lastMessageID;
	}

	public void setLastMessageID(Long lastMessageID)
	{
	this.lastMessageID = lastMessageID;
	}

	public Long getLastMsgTimestampNum()
	{
	return lastMsgTimestampNum;
	}

	public void setLastMsgTimestampNum(Long lastMsgTimestampNum)
	{
	this.lastMsgTimestampNum = lastMsgTimestampNum;
	}

}

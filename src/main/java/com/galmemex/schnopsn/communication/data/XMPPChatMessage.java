/*
 * Holds one chat line: the sender, the text, a numeric timestamp and whether the local player
 * wrote it. It is built from JSON or directly, and stays unchanged apart from setSender.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;

public class XMPPChatMessage {

	private String sender;
	private String message;
	private long timestamp;
	private boolean bMe;
	
	public XMPPChatMessage() {
		
	}
	public XMPPChatMessage(JSONObject jObject) {
		
		// The JSON form carries no sender, so it starts empty.
		sender = "";
		try {
			// If a key fails, the stack trace is printed. Fields read before the failing key keep
			// their values and the rest stay at their defaults.
			message = jObject.getString("message");
			bMe = jObject.getBoolean("me");
			timestamp = jObject.getLong("timestampNum");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public XMPPChatMessage(String sender, String message, boolean isMe) {
		
		this.sender = sender;
		this.message = message;
		// Locally built messages have timestamp 0.
		this.timestamp = 0;
		this.bMe = isMe;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getMessage() {
		return message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isMe() {
		return bMe;
	}
}

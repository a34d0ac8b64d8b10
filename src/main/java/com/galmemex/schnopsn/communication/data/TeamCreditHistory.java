/*
 * Builds one entry of a team's credit account from a server JSON object, reading each field with
 * an optional getter so an absent key falls back to that getter's default instead of throwing. The
 * user comes from a nested userInfo object when one is sent, otherwise from flat top-level keys.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

import java.util.Date;

/**
 * One line of a team's credit account: who paid in (or what was paid out), when, and the balance after it.
 */
public class TeamCreditHistory {

	private Date timestamp;
	private Long userId;
	private String username;
	private String comment;
	private Long amount;
	private Long balance;

	public TeamCreditHistory(JSONObject jObject) {
		timestamp = new Date(jObject.optLong("timestamp"));
		amount = jObject.optLong("amount");
		balance = jObject.optLong("balance");
		comment = jObject.optString("comment", "");
		// Two reply layouts are accepted: when userInfo is present its id and name win and the
		// flat userid and username keys are not read at all.
		JSONObject user = jObject.optJSONObject("userInfo");
		if (user != null) {
			userId = user.optLong("id");
			username = user.optString("name", "");
		} else {
			userId = jObject.optLong("userid");
			username = jObject.optString("username", "");
		}
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public String getComment() {
		return comment;
	}

	public Long getAmount() {
		return amount;
	}

	public Long getBalance() {
		return balance;
	}
}

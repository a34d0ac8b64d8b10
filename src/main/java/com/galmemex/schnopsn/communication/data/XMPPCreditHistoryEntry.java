/*
 * Represents one line of credit history: the balance after the change, the amount of the change, a
 * comment and a display date.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.Date;

public class XMPPCreditHistoryEntry {

	private long balance;
	private long creditChange;
	private long ltimestamp;
	private String datetime;
	private String comment;

	public XMPPCreditHistoryEntry(JSONObject jObject) {

		try {
			balance = jObject.getLong("balance");
			creditChange = jObject.getLong("creditChange");
			comment = jObject.getString("comment");
			ltimestamp = jObject.getLong("timestampNum");

			Date d = new Date(ltimestamp);
			String toDateTimeFmt = "dd.MM.yyyy, HH:mm";

			// Built once here from "timestampNum" as day.month.year, hour:minute, for example
			// "05.03.Y, 14:07".
			datetime = SchnopsnUtils.convertDateWithFormat(d, toDateTimeFmt);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getDatetime() {
		return datetime;
	}

	public String getComment() {
		return comment;
	}

	public long getCreditChange() {
		return creditChange;
	}

	public long getBalance() {
		return balance;
	}
}

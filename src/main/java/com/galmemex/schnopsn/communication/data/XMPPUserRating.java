/*
 * Holds one rating left by another user: the JSON constructor builds the rater, id, score and
 * trimmed comment, and splits one epoch-millisecond timestamp into separate day and time-of-day
 * strings.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.Date;

public class XMPPUserRating {
    protected XMPPUser ratedBy;
    protected long id;
    protected int rating;
    protected String comment;
    protected String date;
    protected String time;

    public XMPPUserRating() {
        ratedBy = null;
        id = 0;
        rating = 0;
        time = null;
        date = null;
        comment = null;
    }

    public XMPPUserRating(JSONObject jObject) {
        try {
            // If a JSONException arises here or later, the catch leaves every field not yet set at
            // its Java default, so id and rating can be 0 and comment, date and time null.
            ratedBy = new XMPPUser(jObject.getJSONObject("ratedBy"));
            id = jObject.optLong("id");
            rating = jObject.optInt("rating");
            comment = jObject.optString("comment", "").trim();


            String dateFormat = "dd.MM.yyyy";
            // The same timestamp supplies both the dd.MM.yyyy date and the HH:mm:ss time; a
            // non-positive value leaves both as empty strings.
            long ldate = jObject.optLong("timestampNumber");
            if (ldate > 0) {
                Date d = new Date(ldate);
                date = SchnopsnUtils.convertDateToFormat(d, dateFormat);
            } else
                date = "";

            dateFormat = "HH:mm:ss";
            ldate = jObject.optLong("timestampNumber");
            if (ldate > 0) {
                Date d = new Date(ldate);
                time = SchnopsnUtils.convertDateToFormat(d, dateFormat);
            } else
                time = "";
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public XMPPUser getRatedBy() {
        return ratedBy;
    }

    public long getId() {
        return id;
    }

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}

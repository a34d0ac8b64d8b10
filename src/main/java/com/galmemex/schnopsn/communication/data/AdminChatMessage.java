/*
 * Builds a read-only chat message record from a JSON object. Sender details may come from a nested
 * "userInfo" object, which is also pushed into the shared MessageReceiver user cache. Otherwise
 * they come from flat "userName" and "userid" keys.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.Date;

public class AdminChatMessage {
    private Long id;
    private Long user;
    private String userName;
    private Long teamID;
    private String teamName;
    private String message;
    private java.util.Date timestamp;


    public AdminChatMessage(JSONObject oba) {
        // With null input the constructor returns at once, so every field, including timestamp,
        // stays null.
        if (oba == null) {
            return;
        }
        this.message = oba.optString("message");
        this.userName = oba.optString("userName");
        this.teamName = oba.optString("teamName");
        this.teamID = oba.optLong("team");

        this.id = oba.optLong("chatid");

        if (oba.has("userInfo")) {
            XMPPUser usr = new XMPPUser(oba.getJSONObject("userInfo"));
            // Only a positive user id counts as resolved. The user is then registered with the
            // MessageReceiver singleton, and its name fills userName when the flat "userName"
            // value was empty.
            if (usr.getId() > 0) {
                MessageReceiver.getInstance().updateUserDat(usr);
                this.user = usr.getId();
                if (userName==null || userName.isEmpty()) {
                    userName = usr.getName();
                }
            }
        }

        // Falls back to the flat "userid" key when no nested user with a positive id was found.
        if (this.user==null || this.user == 0) {
            this.user = oba.optLong("userid");
        }

        // Date(long) reads this number as milliseconds since the epoch.
        long im = oba.optLong("timestamp");
        this.timestamp = new java.util.Date(im);
    }

    public Long getId() {
        return id;
    }

    public Long getUser() {
        return user;
    }

    public String getUserName() {
        return userName;
    }

    public Long getTeamID() {
        return teamID;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getMessage() {
        return message;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}

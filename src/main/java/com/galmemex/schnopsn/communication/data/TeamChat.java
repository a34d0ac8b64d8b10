/*
 * Turns one team chat entry from JSON into a message record holding the sender id, team id, chat
 * id, time, elevation state and deleted flag. When the entry embeds sender details, they are
 * passed to the shared MessageReceiver user store and only the id is kept here.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.Date;

public class TeamChat {
    /**
     * Values for elevateStatus; NONE is also what the constructor uses when the JSON has no
     * "elevateStatus".
     */
    public static final int ELEVATE_STATUS_NONE = 0;
    public static final int ELEVATE_STATUS_ELEVATED = 1;
    public static final int ELEVATE_STATUS_DEELEVATED = 2;

    private Long id;
    private Long teamID;
    private Long user;
    private Date timestamp;
    private String message;
    private int elevateStatus = ELEVATE_STATUS_NONE;
    private boolean deleted = false;

    /**
     * A null object is only logged; every reference field stays null, elevateStatus stays NONE and
     * deleted stays false.
     */
    public TeamChat(JSONObject oba) {
        if (oba != null) {
            message = oba.optString("message");

            // With userInfo present, user is set only when the embedded id is positive and
            // otherwise stays null. The sender record is handed to MessageReceiver before the id
            // is kept. Without userInfo, the plain "userid" value is used.
            if (oba.has("userInfo")) {
                XMPPUser usr = new XMPPUser(oba.getJSONObject("userInfo"));
                if (usr.getId() > 0) {
                    MessageReceiver.getInstance().updateUserDat(usr);
                    user = usr.getId();
                }
            } else {
                user = oba.optLong("userid");
            }

            teamID = oba.optLong("team");
            // Read as milliseconds since the epoch and turned into a Date at the end of the block.
            long im = oba.optLong("timestamp");
            teamID = oba.optLong("team");
            id = oba.optLong("chatid");
            elevateStatus = oba.optInt("elevateStatus", ELEVATE_STATUS_NONE);
            deleted = oba.optBoolean("deleted", false);

            timestamp = new Date(im);
        } else {
            SchnopsnLog.i("new team chat msg json is NULL!");
        }
    }

    public Long getTeamID() {
        return teamID;
    }

    public void setTeamID(Long teamID) {
        this.teamID = teamID;
    }

    public Long getUser() {
        return user;
    }

    public void setUser(Long user) {
        this.user = user;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getElevateStatus() {
        return elevateStatus;
    }

    public void setElevateStatus(int elevateStatus) {
        this.elevateStatus = elevateStatus;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}

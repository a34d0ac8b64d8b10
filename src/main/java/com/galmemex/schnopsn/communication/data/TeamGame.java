/*
 * Records one game played for a team: the opponent team, the time and two pairs of scores, plus,
 * if present, the two players. A player object with a positive id is passed to the shared
 * MessageReceiver user store, and only its id is kept here.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONObject;

public class TeamGame {
    /**
     * The fields have package access, so code in this package can reach them without the getters.
     */
    Long myUser;
    Long otherUser;
    Long otherTeam;
    Long timestamp;
    Long myScore;
    Long otherScore;
    Long myTournamentScore;
    Long otherTournamentScore;

    /**
     * The six scalar fields are read with getLong and no has() check, while the two player objects
     * are each guarded by has().
     */
    public TeamGame(JSONObject jObject) {
        otherScore = jObject.getLong("otherScore");
        otherTeam = jObject.getLong("opponentTeam");
        myTournamentScore = jObject.getLong("myTournamentScore");
        timestamp = jObject.getLong("timestamp");
        myScore = jObject.getLong("myScore");
        otherTournamentScore = jObject.getLong("otherTournamentScore");

        // otherUser and myUser stay null when their object is missing or its id is not positive.
        // Both players go through the same steps, so the shared user store learns about this
        // client's own player as well as the opponent.
        if (jObject.has("opponent")) {
            XMPPUser usr = new XMPPUser(jObject.getJSONObject("opponent"));
            if (usr.getId() > 0) {
                otherUser = usr.getId();
                MessageReceiver.getInstance().updateUserDat(usr);
            }
        }

        if (jObject.has("myself")) {
            XMPPUser usr = new XMPPUser(jObject.getJSONObject("myself"));
            if (usr.getId() > 0) {
                myUser = usr.getId();
                MessageReceiver.getInstance().updateUserDat(usr);
            }
        }

    }

    public Long getMyUser() {
        return myUser;
    }

    public void setMyUser(Long myUser) {
        this.myUser = myUser;
    }

    public Long getOtherUser() {
        return otherUser;
    }

    public void setOtherUser(Long otherUser) {
        this.otherUser = otherUser;
    }

    public Long getOtherTeam() {
        return otherTeam;
    }

    public void setOtherTeam(Long otherTeam) {
        this.otherTeam = otherTeam;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getMyScore() {
        return myScore;
    }

    public void setMyScore(Long myScore) {
        this.myScore = myScore;
    }

    public Long getOtherScore() {
        return otherScore;
    }

    public void setOtherScore(Long otherScore) {
        this.otherScore = otherScore;
    }

    public Long getMyTournamentScore() {
        return myTournamentScore;
    }

    public void setMyTournamentScore(Long myTournamentScore) {
        this.myTournamentScore = myTournamentScore;
    }

    public Long getOtherTournamentScore() {
        return otherTournamentScore;
    }

    public void setOtherTournamentScore(Long otherTournamentScore) {
        this.otherTournamentScore = otherTournamentScore;
    }

}

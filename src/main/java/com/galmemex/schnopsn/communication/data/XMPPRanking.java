/*
 * Holds one leaderboard row: the ranked user, rank and score. The constants name the leaderboard
 * kinds.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;

public class XMPPRanking {

    
    /**
     * Leaves user null and rank and score at 0, for filling through the setters.
     */
    public XMPPRanking()  {
    }
    
    /**
     * bFluid chooses the user's source: false reads a nested "user" object, true parses the whole
     * row with fromFluidHiscore. Rank and score default to 0. If a JSONException is thrown, the
     * fields set so far stay as they are, so user may remain null.
     */
    public XMPPRanking(JSONObject jObject, boolean bFluid)  {
        try {
            if (!bFluid) this.user = new XMPPUser(jObject.getJSONObject("user"));
            else {
                this.user = new XMPPUser();
                this.user.fromFluidHiscore(jObject);
            }
            this.rank = jObject.optLong("rank", 0);
            this.score = jObject.optLong("score", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private long rank;

    private long score;

    private XMPPUser user;
    
    public static String WORLD = "world";
    public static String ELO = "elo";
    public static String DAY = "daily"; 
    public static String CREDITS = "credits";
    public static String CREDITS_DAY = "creditsdaily";
    public static String LEVELS = "levels";
    public static String TEAMS = "teams";

    public long getRank() {
        return rank;
    }

    public long getScore() {
        return score;
    }

    public XMPPUser getUser() {
        return user;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public void setUser(XMPPUser user) {
        this.user = user;
    }
}

/*
 * Turns a JSON payload describing another player into a profile object for display. The
 * constructor reads counts, ranks and epoch-millisecond timestamps, keeping each timestamp both as
 * a Date and as a preformatted day or day-and-time string, and builds nested ratings,
 * finished-Bummerl lists and tournament stats. The formatted getters combine each Date/string pair
 * with a relative period text from SchnopsnDateTimeFormatter. inheritExtendedFrom lets a newer,
 * possibly partial instance borrow sections from an earlier one, so the new object is built first
 * and the older one merged into it afterwards.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnDateTimeFormatter;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Date;

public class XMPPUserDetails {

    private long bummerlPlayed;
    private long bummerlWon;
    private long fairnessRating;

    private String lastLogonTime;
    /**
     * Set only when a positive logon timestamp arrives; otherwise it stays null, and so does
     * lastLogonTime.
     */
    private Date dateLastLogonTime;

    // date of last Bummerl played against this user
    private String lastPlayedAgainstMe;
    private Date dateLastPlayedAgainstMe;

    private String registeredSince;
    private Date dateRegisteredSince;

    private long worldRank;
    private long worldRankScore;

    /**
     * Never null after the JSON constructor, and empty when the array under facebookFobidden is
     * absent.
     */
    private ArrayList<String> facebookForbidden;

    // our relation to this user
    private long played;
    private long won;
    private long eloPlusMinus;
    private long creditsPlusMinus;

    // summary stats
    private String lastPlayed;
    private Date dateLastPlayed;
    private long totalWonCredits;

    private long bestWeeklyTournamentRank;
    private String bestWeeklyTournamentRankDate;
    private Date dateBestWeeklyTournamentRank;

    private long bestDailyTournamentRank;
    private String bestDailyTournamentRankDate;
    private Date dateBestDailyTournamentRank;

    private long bestMonthlyTournamentRank;
    private String bestMonthlyTournamentRankDate;
    private Date dateBestMonthlyTournamentRank;

    /**
     * Boxed, so they can be null: the JSON constructor always sets them, but the id constructor
     * and setCreditsWonTotal can leave or make them null, which inheritExtendedFrom and
     * getCreditsFormatted test for.
     */
    private Long creditsWonTotal;
    private Long creditsWonBalance;

    private long topElo;
    private String topEloDate;
    private Date dateTopElo;

    /**
     * Each of these lists is null, not empty, when the payload lacks the matching array.
     */
    private ArrayList<XMPPUserRating> ratings;
    private ArrayList<XMPPFinishedBummerl> bummerlHistory;
    private ArrayList<XMPPFinishedBummerl> bummerlHistoryVsMe;
    private boolean allowRating;
    private boolean allowReport;
    private boolean containsExtended;
    private boolean isIgnored;
    /**
     * Null unless the payload carries a tournamentStats object.
     */
    XMPPTournamentUserStats tournamentStats;
    JSONObject teamHist;
    JSONObject extendedStats;

    /**
     * The id is not stored, and every field keeps its Java default (zero, false or null).
     */
    public XMPPUserDetails(Long id) {

    }

    /**
     * Reads each section independently, so a payload that lacks any key still yields an object,
     * with the field holding whatever the opt accessor returns for an absent key.
     */
    public XMPPUserDetails(JSONObject jObject) {
        extendedStats = jObject.optJSONObject("extendedStats");

        bummerlPlayed      = jObject.optLong("bummerlPlayed");
        bummerlWon         = jObject.optLong("bummerlWon");
        fairnessRating     = jObject.optLong("fairRating");
        // Created before the read, so the list exists even without the array; entries for which
        // optString returns null are skipped.
        facebookForbidden         = new ArrayList<String>();
        JSONArray fbForbiddenArr =    jObject.optJSONArray("facebookFobidden");
        if (fbForbiddenArr != null) {
            for (int i = 0; i < fbForbiddenArr.length(); i++) {
                String f = fbForbiddenArr.optString(i);
                if (f != null)
                    facebookForbidden.add(f);
            }
        }
        played              = jObject.optLong("played");
        won                 = jObject.optLong("won");
        eloPlusMinus        = jObject.optLong("eloPlusMinus");
        creditsPlusMinus    = jObject.optLong("creditsPlusMinus");

        worldRank       = jObject.optLong("worldRank");
        worldRankScore  = jObject.optLong("worldRankScore");

        creditsWonTotal      =   jObject.optLong("creditsWonTotal");
        creditsWonBalance      =   jObject.optLong("creditsWonBalance");

        // Most dates are shown as a day only; the last-logon time alone also shows hours and
        // minutes.
        final String dateFormat = "dd.MM.yyyy";
        final String datetimeFormat = "dd.MM.yyyy HH:mm";

        // Timestamps are epoch milliseconds, and only a positive value counts as present. For a
        // missing one the Date stays null; these first three strings become null, while the later
        // ones become an empty string.
        long llastlogon =  jObject.optLong("lastLogonTime");
        if (llastlogon > 0) {
            dateLastLogonTime = new Date(llastlogon);
            lastLogonTime = SchnopsnUtils.convertDateToFormat(dateLastLogonTime, datetimeFormat);
        } else lastLogonTime = null;

        long llastplayedagainstme = jObject.optLong("lastBummerlPlayedvsme");
        if (llastplayedagainstme > 0) {
            dateLastPlayedAgainstMe= new Date(llastplayedagainstme);
            lastPlayedAgainstMe = SchnopsnUtils.convertDateToFormat(dateLastPlayedAgainstMe, dateFormat);
        } else lastPlayedAgainstMe = null;

        long lregsince = jObject.optLong("schnopserSinceLong");

        if (lregsince > 0) {

            dateRegisteredSince = new Date(lregsince);
            registeredSince = SchnopsnUtils.convertDateToFormat(dateRegisteredSince, dateFormat);
        } else registeredSince = null;

        // Unlike the other reads, this one passes an explicit default of 0.
        totalWonCredits     = jObject.optLong("totalCredits...", 0);
        long ldate          = jObject.optLong("Lastplayed...");
        if (ldate > 0) {
            dateLastPlayed = new Date(ldate);
            lastPlayed = SchnopsnUtils.convertDateToFormat(dateLastPlayed, dateFormat);
        } else lastPlayed = "";

        // Each best-rank block reads its date and its rank under separate keys, so a rank can be
        // set while its date string is empty and its Date null.
        ldate          = jObject.optLong("bestDayTournamentDateNum");
        if (ldate > 0) {
            dateBestDailyTournamentRank = new Date(ldate);
            bestDailyTournamentRankDate = SchnopsnUtils.convertDateToFormat(dateBestDailyTournamentRank, dateFormat);
        }
        else bestDailyTournamentRankDate = "";
        bestDailyTournamentRank = jObject.optLong("bestDayTournamentRank");

        ldate          = jObject.optLong("bestWeekTournamentDateNum");
        if (ldate > 0) {
            dateBestWeeklyTournamentRank = new Date(ldate);
            bestWeeklyTournamentRankDate = SchnopsnUtils.convertDateToFormat(dateBestWeeklyTournamentRank, dateFormat);
        }
        else bestWeeklyTournamentRankDate = "";
        bestWeeklyTournamentRank = jObject.optLong("bestWeekTournamentRank");

        ldate = jObject.optLong("bestMonthTournamentDateNum");
        if (ldate > 0) {
            dateBestMonthlyTournamentRank = new Date(ldate);
            bestMonthlyTournamentRankDate = SchnopsnUtils.convertDateToFormat(dateBestMonthlyTournamentRank, dateFormat);
        }
        else bestMonthlyTournamentRankDate = "";
        bestMonthlyTournamentRank = jObject.optLong("bestMonthTournamentRank");

        long ltopelodate = jObject.optLong("topelodatenumber");
        if (ltopelodate > 0) {
            dateTopElo = new Date(ltopelodate);
            topEloDate = SchnopsnUtils.convertDateToFormat(dateTopElo, dateFormat);
        } else  topEloDate = "";
        topElo = jObject.optLong("topelo");

        // The three list blocks allocate a list only when the array exists, size it to the array
        // length, and wrap each element in order in the matching element type.
        JSONArray arr = jObject.optJSONArray("ratings");
        if (arr != null) {
            ratings = new ArrayList<>(arr.length());
            JSONObject o = null;
            for (int i = 0; i < arr.length(); i++) {
                o = arr.optJSONObject(i);
                ratings.add(new XMPPUserRating(o));
            }
        }

        arr = jObject.optJSONArray("bummerlHistoryLast");
        if (arr != null) {
            bummerlHistory = new ArrayList<>(arr.length());
            JSONObject o = null;
            for (int i = 0; i < arr.length(); i++) {
                o = arr.optJSONObject(i);
                bummerlHistory.add(new XMPPFinishedBummerl(o));
            }
        }

        arr = jObject.optJSONArray("bummerlHistoryVs");
        if (arr != null) {
            bummerlHistoryVsMe = new ArrayList<>(arr.length());
            JSONObject o = null;
            for (int i = 0; i < arr.length(); i++) {
                o = arr.optJSONObject(i);
                bummerlHistoryVsMe.add(new XMPPFinishedBummerl(o));
            }
        }

        containsExtended = jObject.optBoolean("containsExtended");

        allowRating = jObject.optBoolean("allowRating");
        // A missing ignore or allowReport flag explicitly defaults to false.
        isIgnored = jObject.optBoolean("ignore", false);
        allowReport = jObject.optBoolean("allowReport", false);
        JSONObject ob = jObject.optJSONObject("tournamentStats");
        if (ob != null){
            tournamentStats = new XMPPTournamentUserStats(ob);
            // Logs the size of getRankhist() so that received tournament data can be traced.
            SchnopsnLog.v("Tournament Stats received with tournaments " + tournamentStats .getRankhist().size());
        }

        // Checked with has, so teamHist stays null when the key is absent.
        if (jObject.has("teamhist")){
            teamHist = jObject.optJSONObject("teamhist");
        }
    }

    public long getBummerlPlayed() {
        return bummerlPlayed;
    }

    public long getBummerlWon() { return bummerlWon; }

    /**
     * Returns an empty string when no Bummerl was played, which avoids dividing by zero.
     * Otherwise, 7 won out of 20 gives 7/20 (35.0%), with the decimal separator taken from the
     * default locale used by String.format.
     */
    public String getBummerlWonFormatted() {
        String stat = "";
        if (bummerlPlayed > 0) {
            double percentageWon = 100.0 * (double) (bummerlWon) / (double) bummerlPlayed;
            stat = String.format("%d/%d (%.1f%%)", bummerlWon, bummerlPlayed, percentageWon);
        }
        return stat;
    }

    public long getFairnessRating() {
        return fairnessRating;
    }

    /**
     * Puts a relative period text for the Date before the absolute string in brackets. Without a
     * logon timestamp the Date is null, and lastLogonTime is concatenated as the text null.
     */
    public String getLastLogonTimeFormatted() {
        return SchnopsnDateTimeFormatter.getInstance().convertToPeriodFormatWithFormat(dateLastLogonTime) + " (" + lastLogonTime + ")";
    }

    public long getPlayed() {
        return played;
    }

    public long getWon() {
        return won;
    }

    public long getEloPlusMinus() {
        return eloPlusMinus;
    }

    public long getCreditsPlusMinus() {
        return creditsPlusMinus;
    }

    /**
     * Uses the "since" variant of the period conversion and handles a missing timestamp the same
     * way as the logon getter.
     */
    public String getRegisteredSinceFormatted() {
        return SchnopsnDateTimeFormatter.getInstance().convertPeriodFormatWithFormatSince(dateRegisteredSince) + " (" + registeredSince + ")";
    }

    public long getBestWeeklyTournamentRank() {
        return bestWeeklyTournamentRank;
    }

    /**
     * For a weekly rank of 3 this yields "3. ", then the period text, then the dd.MM.yyyy date in
     * brackets; when no date was received the brackets are empty.
     */
    public String getBestWeeklyTournamentRankFormatted() {
        return bestWeeklyTournamentRank + ". " + SchnopsnDateTimeFormatter.getInstance().convertToPeriodFormatWithFormat(dateBestWeeklyTournamentRank) + " (" + bestWeeklyTournamentRankDate + ")";
    }

    public String getBestMonthlyTournamentRankFormatted() {
        return bestMonthlyTournamentRank + ". " + SchnopsnDateTimeFormatter.getInstance().convertToPeriodFormatWithFormat(dateBestMonthlyTournamentRank) + " (" + bestMonthlyTournamentRankDate + ")";
    }
    public long getBestDailyTournamentRank() {
        return bestDailyTournamentRank;
    }

    public String getBestDailyTournamentRankFormatted() {
        return bestDailyTournamentRank + ". " + SchnopsnDateTimeFormatter.getInstance().convertToPeriodFormatWithFormat(dateBestDailyTournamentRank) + " (" + bestDailyTournamentRankDate + ")";
    }

    public long getTopElo() {
        return topElo;
    }

    /**
     * Separates value and period with a space rather than the ". " used by the rank strings.
     */
    public String getTopEloFormatted() {
        return topElo + " " +
                SchnopsnDateTimeFormatter.getInstance().convertToPeriodFormatWithFormat(dateTopElo) +
                " (" + topEloDate + ")";
    }

    public ArrayList<XMPPUserRating> getRatings() {
        return ratings;
    }

    public ArrayList<XMPPFinishedBummerl> getBummerlHistory() {
        return bummerlHistory;
    }

    public ArrayList<XMPPFinishedBummerl> getBummerlHistoryVsMe() {
        return bummerlHistoryVsMe;
    }

    public boolean isAllowRating() {
        return allowRating;
    }

    public boolean isAllowReport() {
        return allowReport;
    }

    public Date getDateLastLogonTime() {
        return dateLastLogonTime;
    }

    public Date getDateRegisteredSince() {
        return dateRegisteredSince;
    }

    public long getWorldRank() {
        return worldRank;
    }

    /**
     * Rank 12 with score 450 gives "12. (450 ", then the translated txtPoints text, then ")".
     */
    public String getWorldRankFormatted() {
        return  worldRank + ". (" + worldRankScore + " " + TranslationManager.translate("txtPoints") + ")";
    }

    /**
     * Both numbers go through formatBigNumber, and the balance is appended as " ( +…)" only when
     * it is non-null and positive.
     */
    public String getCreditsFormatted() {
            String s1 = SchnopsnUtils.formatBigNumber(creditsWonTotal);
            if (creditsWonBalance!=null && creditsWonBalance>0)
            s1 = s1 + " ( +" + SchnopsnUtils.formatBigNumber(creditsWonBalance) + ")";
           return  s1;
    }

    public long getBestMonthlyTournamentRank() {
        return bestMonthlyTournamentRank;
    }

    public Long getCreditsWonTotal() {
        return creditsWonTotal;
    }

    public XMPPTournamentUserStats getTournamentStats() {
        return tournamentStats;
    }

    public void setTopElo(long topElo) {
        this.topElo = topElo;
    }

    public void setBummerlWon(long bummerlWon) {
        this.bummerlWon = bummerlWon;
    }

    public void setCreditsWonTotal(Long creditsWonTotal) {
        this.creditsWonTotal = creditsWonTotal;
    }

    public JSONObject getTeamHist() {
        return teamHist;
    }

    public JSONObject getExtendedStats() {
        return extendedStats;
    }

    public void setTeamHist(JSONObject teamHist) {
        this.teamHist = teamHist;
    }

    /**
     * True only when teamHist exists and holds a positive seasons count; a team history without
     * that key counts as absent.
     */
    public boolean hasTeamHist() {
        if (teamHist !=  null) {
            long seasons = teamHist.optLong("seasons",0);
            return seasons > 0;
        }
        return false;
    }

    /**
     * Merges into this instance, never into prev, taking each section from prev only when this one
     * lacks it and prev has it. The assignments share references, so later changes to a copied
     * list or object show in both instances. Ratings and the head-to-head history count as missing
     * when null or empty, and bummerlHistory is not merged.
     */
    public void inheritExtendedFrom(XMPPUserDetails prev) {
        if (prev == null)
            return;
        if (this.tournamentStats == null) this.tournamentStats = prev.tournamentStats;
        if (this.teamHist == null) this.teamHist = prev.teamHist;
        if (this.extendedStats== null) this.extendedStats = prev.extendedStats;
        if ((this.ratings==null || this.ratings.isEmpty()) && (prev.ratings != null && !prev.ratings.isEmpty())) this.ratings=prev.ratings;
        if ((this.bummerlHistoryVsMe==null || this.bummerlHistoryVsMe.isEmpty()) && (prev.bummerlHistoryVsMe != null && !prev.bummerlHistoryVsMe.isEmpty())) this.bummerlHistoryVsMe=prev.bummerlHistoryVsMe;
        // Rank and score move together, keyed on rank alone: a new rank of 0 with a previous rank
        // of 5 and a score of 300 takes both 5 and 300.
        if (this.worldRank == 0 && prev.worldRank != 0) {
            this.worldRank = prev.worldRank;
            this.worldRankScore = prev.worldRankScore;
        }
        // Total and balance move as a pair, and a null or zero total counts as missing.
        if ((this.creditsWonTotal == null || this.creditsWonTotal == 0) && (prev.creditsWonTotal != null && prev.creditsWonTotal != 0)) {
            this.creditsWonTotal = prev.creditsWonTotal;
            this.creditsWonBalance = prev.creditsWonBalance;
        }
        // The head-to-head figures move as a group keyed on played, so won, eloPlusMinus and
        // creditsPlusMinus are replaced even if they were nonzero here.
        if (this.played==0 && prev.played !=0) {
            this.played = prev.played;
            this.won = prev.won;
            this.eloPlusMinus = prev.eloPlusMinus;
            this.creditsPlusMinus = prev.creditsPlusMinus;
        }
    }
}

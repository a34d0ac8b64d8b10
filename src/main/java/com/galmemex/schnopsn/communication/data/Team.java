/*
 * Holds one team as the client sees it, built from a server JSON reply, along with the action,
 * error, list and message strings and the status numbers used for team traffic. The JSON
 * constructor reads the team details from a nested "team" object when there is one, and otherwise
 * from the reply itself. The current user's status, league, tournament and score values always
 * come from the outer object. It then fills the application, member, credit-history, history and
 * chat lists by wrapping each array element in its row type. Static helpers format packed rank
 * numbers, recognise team message actions, check a client version number and sort lists of teams.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Team {

    /**
     * Action names; only the string values are compared or sent, so a constant can be renamed but
     * its value has to stay the same.
     */
    public static final String ACTION_CREATE_TEAM = "createTeam";
    public static final String ACTION_APPLY_TEAM = "applyTeam";
    public static final String ACTION_CHECK_TEAM_STATUS = "checkTeamStatus";
    public static final String ACTION_ERROR = "error";

    public static final String ACTION_LEAVE_TEAM = "leaveTeam";
    public static final String ACTION_CONFIRM_TEAM = "confirmApplication";

    public static final String ACTION_LIST_HISTORY = "teamHistory";
    public static final String ACTION_CHAT = "chat";
    public static final String ACTION_ELEVATE = "elevate";
    public static final String ACTION_CHAT_DELETE = "chatdelete";
    public static final String ACTION_MUTE_MEMBER = "mutemember";
    public static final String ACTION_UNMUTE_MEMBER = "unmutemember";

    public static final String ACTION_CHANGE_TEAM = "changeTeam";
    public static final String ACTION_ADD_FUNDS = "addfunds";
    public static final String ACTION_TEAM_SETTINGS = "teamsettings";
    public static final String ACTION_FREEZE = "teamFreeze";
    public static final String ACTION_CHANGE_ADMIN = "changeadmin";
    public static final String ACTION_REMOVE_MEMBER = "removemember";
    public static final String ACTION_TRANSFER_OWNER = "transferowner";

    public static final String ACTION_TRANSFER_HISTORY = "transferHistory";

    public static final String ACTION_ADMIN_CHAT_ENTER = "adminchatenter";
    public static final String ACTION_ADMIN_CHAT_LEAVE = "adminchatleave";
    public static final String ACTION_ADMIN_CHAT_SEND = "adminchatsend";


    /**
     * Codes kept in myStatus for the current user's relation to this team; STATUS_NONE is the
     * field's default and is also used when the reply has no "status".
     */
    public static final int STATUS_OWNER = 0;
    public static final int STATUS_ADMIN = 1;
    public static final int STATUS_MEMBER = 2;
    public static final int STATUS_INVITED = 3; //noch nicht akzeoptiert
    public static final int STATUS_APPLIED = 4; //noch nicht akzeoptiert
    public static final int STATUS_SUSPENDED = 5; //gesperrter Spieler
    public static final int STATUS_NONE = 99;

    /**
     * Error reason strings; a few mix upper and lower case (wrongStatus, bannedFromTeam), and
     * String.equals is case-sensitive, so compare against the exact value.
     */
    public static final String TEAM_ERROR_NOTEAMFOUND = "notfound";
    public static final String TEAM_ERROR_NOTAUTHORIZED = "notauthorized";
    public static final String TEAM_ERROR_NOTSAMETEAM = "notsameteam";
    public static final String TEAM_ERROR_EXCEPTION = "exception";
    public static final String TEAM_ERROR_ALREADYTEAM = "alreadymember";
    public static final String TEAM_ERROR_DOUBLENAME = "doublename";
    public static final String TEAM_ERROR_INVALIDNAME = "invalidname";
    public static final String TEAM_ERROR_MEMBERNOTFOUND = "membernotfound";
    public static final String TEAM_ERROR_WRONGSTATUS = "wrongStatus";
    public static final String TEAM_ERROR_TEAMFULL = "teamfull";
    public static final String TEAM_ERROR_MUTED = "muted";
    public static final String TEAM_ERROR_BANNED = "bannedFromTeam";

    public static final String LIST_SEEKERS = "seekers";
    public static final String LIST_MY_INVITES = "myinvites";
    public static final String LIST_LOOKING_FOR_TEAM = "lookingforteam";
    public static final String LIST_INVITE = "invite";
    public static final String LIST_ANSWER_INVITE = "answerinvite";
    public static final String LIST_INVITES_OFF = "teaminvitesoff";


    /**
     * These six values are the set that isTeamMessageAction recognises.
     */
    public static final String MSG_TEAM_APPLICATION = "teamApplication";
    public static final String MSG_TEAM_APPLICATION_ACCEPTED = "teamApplicationAccepted";
    public static final String MSG_TEAM_APPLICATION_DECLINED = "teamApplicationDeclined";

    public static final String MSG_TEAM_INVITE = "teamInvite";
    public static final String MSG_TEAM_INVITE_ACCEPTED = "teamInviteAccepted";
    public static final String MSG_TEAM_INVITE_DECLINED = "teamInviteDeclined";

    private Long id;
    private Long creationUser;
    private Long balance;
    private String teamName;
    private String profileURL;
    private String teamCode;

    /**
     * The lists start empty and the JSON constructor appends to them; the getters return these
     * same list objects, so a caller that changes a returned list changes the team.
     */
    private List<TeamMember> applications = new ArrayList<TeamMember>();
    private List<TeamMember> members = new ArrayList<TeamMember>();
    private List<TeamHistory> history = new ArrayList<TeamHistory>();
    private List<TeamCreditHistory> credithistory = new ArrayList<TeamCreditHistory>();
    private List<TeamChat> chat = new ArrayList<TeamChat>();

    /**
     * Stays STATUS_NONE after the empty constructor.
     */
    private int myStatus = STATUS_NONE;
    private long averageELO;
    private long totalWorldRank;
    private long teamScore;
    private long rank;
    /**
     * Packed as league * 1000 + place, the format that rankString decodes.
     */
    private long rankLastSeason = 0;

    private Long currentLeague;
    private Long currentSeason;
    private boolean adminChatAllowed = false;
    private Long currentTournament;
    private Long currentTournamentRound;

    private Long editAllowed;
    private boolean allowInviteFriends;
    private boolean searchingForMembers;
    private String teamInfo;
    /**
     * These fields have package access and no modifier; the ones with getters are read through
     * them by sortTeams.
     */
    Long playedSeasons;
    Long bestSeasonID;
    String bestSeasonName;
    Long bestSeasonRank;
    Long bestSeasonCalcDate;
    Long creationTimestamp;
    Long nMembers;
    /**
     * The JSON constructor never sets topTeamLine; only setTopTeamLine fills it.
     */
    JSONObject topTeamLine;
    JSONObject teamhist;
    /**
     * Kept as the raw JSON array; the constructor and addTransferHistory replace it as a whole.
     */
    JSONArray transferHistory;
    double fit;
    boolean inSeason;
    int games14d;
    int activeMembers;
    String mainLanguage;
    String mainCountry;

    /**
     * Returns true for 329 to 399, 418 to 999, and 1219 and up; it returns false below 329, for
     * 400 to 417 and for 1000 to 1218. Example: 405 passes the first two tests, reaches version <
     * 418 and returns false; 1500 gets as far as version < 2000 and returns true.
     */
    public static boolean isMatchmakingClient(long version) {
        if (version < 329) {
            return false;
        }
        if (version < 400) {
            return true;
        }
        if (version < 418) {
            return false;
        }
        if (version < 1000) {
            return true;
        }
        if (version < 1219) {
            return false;
        }
        if (version < 2000) {
            return true;
        }

        // Only versions of 2000 and up reach this line, so it always yields true.
        return version >= 2000;
    }

    /**
     * equals is called on the constants, so a null action returns false instead of throwing.
     */
    public static boolean isTeamMessageAction(String action) {
        return MSG_TEAM_APPLICATION.equals(action)
                || MSG_TEAM_APPLICATION_ACCEPTED.equals(action)
                || MSG_TEAM_APPLICATION_DECLINED.equals(action)
                || MSG_TEAM_INVITE.equals(action)
                || MSG_TEAM_INVITE_ACCEPTED.equals(action)
                || MSG_TEAM_INVITE_DECLINED.equals(action);
    }

    /**
     * Leaves every Long and String field null and every list empty. With a null rank or count,
     * rankString, bestSeasonRankString and most sortTeams fields throw when they unbox the value.
     */
    public Team() {
        //empty
    }

    /**
     * Expects a non-null object; optJSONObject is called on it at once.
     */
    public Team(JSONObject jObject) {
        JSONObject team = jObject.optJSONObject("team");
        // With no "team" object, the reply itself is the team block, so team is never null after
        // this line and the block below always runs. Only id is read with getLong; every other
        // team field uses an opt read.
        if (team == null) team = jObject;

        //wir starten mit einem gefuellter Daten Bereich
        if (team != null) {

            //daten aus erstem Bereich
            id = team.getLong("id");
            creationUser = team.optLong("creationUser");
            balance = team.optLong("balance");
            creationTimestamp = team.optLong("creationTimestamp");

            teamName = team.optString("teamName");
            profileURL = team.optString("profileURL");
            teamCode = team.optString("teamCode");
            // A missing lastSeasonRank becomes 0, which rankString shows as "-".
            rankLastSeason = team.optLong("lastSeasonRank", 0);

            // Here a missing flag becomes true, while the other booleans in this block fall back
            // to false.
            allowInviteFriends = team.optBoolean("allowInviteFriends", true);
            searchingForMembers = team.optBoolean("searchingForMembers", false);
            teamInfo = team.optString("teamInfo");
            playedSeasons = team.optLong("playedSeasons", 0);
            bestSeasonID = team.optLong("bestSeasonID", 0);
            bestSeasonName = team.optString("bestSeasonName");
            bestSeasonRank = team.optLong("bestSeasonRank", 0);
            bestSeasonCalcDate = team.optLong("bestSeasonCalcDate", 0);

            nMembers = team.optLong("nMembers", 0);
            fit = team.optDouble("fit", 0);

            inSeason = team.optBoolean("inSeason", false);
            games14d = team.optInt("games14d", 0);
            activeMembers = team.optInt("activeMembers", 0);
            // The JSON keys are "lang" and "country", and the fallback is an explicit empty
            // string; the other optString calls above use the one-argument form.
            mainLanguage = team.optString("lang", "");
            mainCountry = team.optString("country", "");
        }

        //daten aus zweitem Bereich
        myStatus = jObject.optInt("status", STATUS_NONE);
        // These values, like status just above, come from the outer object even when the team
        // block was nested. editAllowed, averageELO and rank fall back to 0, and totalWorldRank
        // and teamScore to 99.
        editAllowed = jObject.optLong("editAllowed", 0);
        averageELO = jObject.optLong("averageELO", 0);
        totalWorldRank = jObject.optLong("totalWorldRank", 99);
        currentLeague = jObject.optLong("currentLeague");
        currentSeason = jObject.optLong("currentSeason");
        adminChatAllowed = jObject.optBoolean("adminChatAllowed", false);
        currentTournament = jObject.optLong("currentTournament");
        currentTournamentRound = jObject.optLong("currentTournamentRound");
        teamScore = jObject.optLong("teamScore", 99);
        rank = jObject.optLong("rank", 0);

        // Stored as raw JSON and logged; the key is lowercase "teamhist".
        if (jObject.has("teamhist")) {
            teamhist = jObject.optJSONObject("teamhist");
            SchnopsnLog.v("Teamhist for Team received " + (teamhist != null ? teamhist.toString() : "null"));
        }

        // Transfer-Historie verarbeiten
        if (jObject.has("transferhistory")) {
            // The key is all lowercase "transferhistory", unlike the camelCase getter.
            transferHistory = jObject.optJSONArray("transferhistory");
            SchnopsnLog.v("Transfer history for Team received with " + (transferHistory != null ? transferHistory.length() : 0) + " entries");
        }

        // Each array is read only after has() confirms its key. Elements are wrapped in their row
        // type and appended in array order, except for chat, which is handled differently below.
        if (jObject.has("applications")) {
            JSONArray arr = jObject.getJSONArray("applications");
            for (int i = 0; i < arr.length(); i++) {
                TeamMember m = new TeamMember(arr.getJSONObject(i));
                this.applications.add(m);
            }
        }

        if (jObject.has("members")) {
            JSONArray arr = jObject.getJSONArray("members");
            for (int i = 0; i < arr.length(); i++) {
                TeamMember m = new TeamMember(arr.getJSONObject(i));
                this.members.add(m);
            }
        }

        if (jObject.has("credithistory")) {
            JSONArray arr = jObject.getJSONArray("credithistory");
            for (int i = 0; i < arr.length(); i++) {
                TeamCreditHistory h = new TeamCreditHistory(arr.getJSONObject(i));
                this.credithistory.add(h);
            }
        }

        if (jObject.has("history")) {
            JSONArray arr = jObject.getJSONArray("history");
            for (int i = 0; i < arr.length(); i++) {
                TeamHistory h = new TeamHistory(arr.getJSONObject(i));
                this.history.add(h);
            }
        }

        if (jObject.has("chat")) {
            JSONArray arr = jObject.getJSONArray("chat");
            for (int i = 0; i < arr.length(); i++) {
                TeamChat ch = new TeamChat(arr.getJSONObject(i));
                // Each entry is inserted at index 0, so the list ends up in reverse array order:
                // [a, b, c] becomes [c, b, a].
                this.chat.add(0, ch);
            }
        }
    }

    /**
     * Scans members only, not applications, and returns the first entry whose user equals uid, or
     * null. equals compares the Long values, so a different box holding the same id still matches.
     */
    public TeamMember memberByID(Long uid) {
        for (TeamMember m : members) {
            if (m.getUser().equals(uid)) return m;
        }
        return null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCreationUser() {
        return creationUser;
    }

    public void setCreationUser(Long creationUser) {
        this.creationUser = creationUser;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public String getProfileURL() {
        return profileURL;
    }

    public void setProfileURL(String profileURL) {
        this.profileURL = profileURL;
    }

    public String getTeamCode() {
        return teamCode;
    }

    public void setTeamCode(String teamCode) {
        this.teamCode = teamCode;
    }

    public int getMyStatus() {
        return myStatus;
    }

    public void setMyStatus(int myStatus) {
        this.myStatus = myStatus;
    }

    public List<TeamMember> getApplications() {
        return applications;
    }

    /**
     * The given list object itself is stored, not copied; later changes to it show up in the team.
     */
    public void setApplications(List<TeamMember> applications) {
        this.applications = applications;
    }

    public List<TeamMember> getMembers() {
        return members;
    }

    public void setMembers(List<TeamMember> members) {
        this.members = members;
    }

    public List<TeamHistory> getHistory() {
        return history;
    }

    public void setHistory(List<TeamHistory> history) {
        this.history = history;
    }

    public List<TeamChat> getChat() {
        return chat;
    }

    public void setChat(List<TeamChat> chat) {
        this.chat = chat;
    }

    /**
     * Adds at the end. After the JSON constructor the list holds entries in reverse array order,
     * so an appended entry lands after the one that came first in the array.
     */
    public void appendChat(TeamChat th) {
        chat.add(th);
    }

    public Long getBalance() {
        return balance;
    }

    public void setBalance(Long balance) {
        this.balance = balance;
    }

    public List<TeamCreditHistory> getCredithistory() {
        return credithistory;
    }

    public void setCredithistory(List<TeamCreditHistory> credithistory) {
        this.credithistory = credithistory;
    }

    public long getAverageELO() {
        return averageELO;
    }

    public void setAverageELO(long averageELO) {
        this.averageELO = averageELO;
    }

    public long getTotalWorldRank() {
        return totalWorldRank;
    }

    public void setTotalWorldRank(long totalWorldRank) {
        this.totalWorldRank = totalWorldRank;
    }

    public long getTeamScore() {
        return teamScore;
    }

    public void setTeamScore(long teamScore) {
        this.teamScore = teamScore;
    }

    public long getRank() {
        return rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    public long getRankLastSeason() {
        return rankLastSeason;
    }

    public void setRankLastSeason(long rankLastSeason) {
        this.rankLastSeason = rankLastSeason;
    }

    /**
     * Decodes a packed rank of league * 1000 + place into "league.place", or "-" when there is no
     * place.
     */
    public static String rankString(Long rank) {
        // A null rank throws NullPointerException here when it is unboxed.
        if (rank == 0) return "-";
        // Any multiple of 1000, such as 3000, has place 0 and is shown as "-".
        if (rank % 1000 == 0) {
            return "-"; // no rank or unknown
        }
        // Example: 3042 gives league 3 and place 42, so "3.42". The place is not zero-padded, so
        // 3005 gives "3.5".
        long liga = rank / 1000;
        long place = rank % 1000;
        return liga + "." + place;
    }

    public String lastSeasonRankString() {
        // 9999 formats as "9.999"; the check below shows that as "-" too.
        String s = rankString(rankLastSeason);
        if (s.equals("9.999")) s = "-";
        return s;
    }

    public String bestSeasonRankString() {
        // bestSeasonRank is null after the empty constructor, and rankString then throws.
        String s = rankString(bestSeasonRank);
        if (s.equals("9.999")) s = "-";
        return s;
    }

    public Long getCurrentLeague() {
        return currentLeague;
    }

    public void setCurrentLeague(Long currentLeague) {
        this.currentLeague = currentLeague;
    }

    public boolean isAdminChatAllowed() {
        return adminChatAllowed;
    }

    public void setAdminChatAllowed(boolean adminChatAllowed) {
        this.adminChatAllowed = adminChatAllowed;
    }

    public Long getCurrentSeason() {
        return currentSeason;
    }

    public void setCurrentSeason(Long currentSeason) {
        this.currentSeason = currentSeason;
    }

    public Long getCurrentTournament() {
        return currentTournament;
    }

    public void setCurrentTournament(Long currentTournament) {
        this.currentTournament = currentTournament;
    }

    public Long getCurrentTournamentRound() {
        return currentTournamentRound;
    }

    public void setCurrentTournamentRound(Long currentTournamentRound) {
        this.currentTournamentRound = currentTournamentRound;
    }

    public Long getEditAllowed() {
        return editAllowed;
    }

    public void setEditAllowed(Long editAllowed) {
        this.editAllowed = editAllowed;
    }

    public boolean isAllowInviteFriends() {
        return allowInviteFriends;
    }

    public void setAllowInviteFriends(boolean allowInviteFriends) {
        this.allowInviteFriends = allowInviteFriends;
    }

    public boolean isSearchingForMembers() {
        return searchingForMembers;
    }

    public void setSearchingForMembers(boolean searchingForMembers) {
        this.searchingForMembers = searchingForMembers;
    }

    public String getTeamInfo() {
        return teamInfo;
    }

    public void setTeamInfo(String teamInfo) {
        this.teamInfo = teamInfo;
    }

    public Long getPlayedSeasons() {
        return playedSeasons;
    }

    public void setPlayedSeasons(Long playedSeasons) {
        this.playedSeasons = playedSeasons;
    }

    public Long getBestSeasonID() {
        return bestSeasonID;
    }

    public void setBestSeasonID(Long bestSeasonID) {
        this.bestSeasonID = bestSeasonID;
    }

    public String getBestSeasonName() {
        return bestSeasonName;
    }

    public void setBestSeasonName(String bestSeasonName) {
        this.bestSeasonName = bestSeasonName;
    }

    public Long getBestSeasonRank() {
        return bestSeasonRank;
    }

    public void setBestSeasonRank(Long bestSeasonRank) {
        this.bestSeasonRank = bestSeasonRank;
    }

    public Long getBestSeasonCalcDate() {
        return bestSeasonCalcDate;
    }

    public void setBestSeasonCalcDate(Long bestSeasonCalcDate) {
        this.bestSeasonCalcDate = bestSeasonCalcDate;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * Read from the reply's "nMembers" field, not counted from the members list, so the two can
     * differ.
     */
    public Long getnMembers() {
        return nMembers;
    }

    public void setnMembers(Long nMembers) {
        this.nMembers = nMembers;
    }

    /**
     * Sorts the list in place. Collections.sort is stable, so teams that compare equal keep their
     * relative order in both directions.
     */
    public static void sortTeams(List<Team> list, String field, boolean asc) {
        Comparator<Team> comparator = null;

        switch (field) {
            case "name":
                comparator = new Comparator<Team>() {
                    @Override
                    public int compare(Team t1, Team t2) {
                        // Compares names ignoring case; a null name throws.
                        return t1.getTeamName().compareToIgnoreCase(t2.getTeamName());
                    }
                };
                break;
            case "members":
                comparator = new Comparator<Team>() {
                    @Override
                    public int compare(Team t1, Team t2) {
                        // The boxed Longs used for "members", "creation" and "seasons" are null
                        // after the empty constructor, and compareTo then throws.
                        return t1.getnMembers().compareTo(t2.getnMembers());
                    }
                };
                break;
            case "creation":
                comparator = new Comparator<Team>() {
                    @Override
                    public int compare(Team t1, Team t2) {
                        return t1.getCreationTimestamp().compareTo(t2.getCreationTimestamp());
                    }
                };
                break;
            case "seasons":
                comparator = new Comparator<Team>() {
                    @Override
                    public int compare(Team t1, Team t2) {
                        return t1.getPlayedSeasons().compareTo(t2.getPlayedSeasons());
                    }
                };
                break;
            case "lastSeason":
                comparator = new Comparator<Team>() {
                    @Override
                    public int compare(Team t1, Team t2) {
                        // Compares the primitive field, so no null case exists here. The raw
                        // packed values are compared, so league counts before place.
                        return Long.compare(t1.rankLastSeason, t2.rankLastSeason);
                    }
                };
                break;
            default:
                // An unknown field throws before the list is touched.
                throw new IllegalArgumentException("Invalid sorting field: " + field);
        }

        if (comparator != null) {
            // With asc false the comparator is inverted, so the largest value comes first.
            if (!asc) comparator = Collections.reverseOrder(comparator);
            Collections.sort(list, comparator);
        }
    }

    public JSONObject getTopTeamLine() {
        return topTeamLine;
    }

    public void setTopTeamLine(JSONObject topTeamLine) {
        this.topTeamLine = topTeamLine;
    }

    public JSONObject getTeamhist() {
        return teamhist;
    }

    public void setTeamhist(JSONObject teamhist) {
        this.teamhist = teamhist;
    }

    public JSONArray getTransferHistory() {
        return transferHistory;
    }

    public void setTransferHistory(JSONArray transferHistory) {
        this.transferHistory = transferHistory;
    }

    /**
     * Replaces any stored transfer history with the array from the given object, rather than
     * merging with it. A null object, or one without "transferhistory", leaves the field
     * unchanged.
     */
    public void addTransferHistory(JSONObject transferHistoryData) {
        if (transferHistoryData != null && transferHistoryData.has("transferhistory")) {
            this.transferHistory = transferHistoryData.getJSONArray("transferhistory");
            SchnopsnLog.v("Transfer history added to team with " + transferHistory.length() + " entries");
        }
    }

    public double getFit() {
        return fit;
    }

    public boolean isInSeason() {
        return inSeason;
    }

    public int getGames14d() {
        return games14d;
    }

    public int getActiveMembers() {
        return activeMembers;
    }

    public String getMainLanguage() {
        return mainLanguage;
    }

    public String getMainCountry() {
        return mainCountry;
    }

}

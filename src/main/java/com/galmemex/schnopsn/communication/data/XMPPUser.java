/*
 * Models one player as parsed from server JSON: the two-argument constructor reads either a flat
 * user object or, with extendedData, a wrapper whose "userInfo" member holds the user fields while
 * the wrapper itself feeds XMPPUserDetails. fromFluidHiscore fills many of the same fields from a
 * hiscore entry whose key names differ. Achievement levels are stored only as "type x level"
 * string keys in archievementKeys and are resolved through XMPPArchievement.archs when
 * getArchievements is called. Server status strings become int constants, which StatusComparator
 * ranks for sorting, and getName applies the system flag and a debug name override before
 * returning the stored name.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class XMPPUser
{

    public boolean isLookingForTeam() {
        return lookingForTeam;
    }

    public boolean isTeamInvitesOff() {
        return teamInvitesOff;
    }

    /**
     * Both flags come from the optional JSON keys "lookingForTeam" and "teamInvitesOff" and
     * default to false when those keys are absent.
     */
    private boolean lookingForTeam;
    private boolean teamInvitesOff;
    /**
     * Reprasentiert den STATUS des Fluid Usern zum andern
     */
    public final static int FRIEND_NONE = 0;
    /**
     * The friend field takes the raw integer from the JSON "friend" key, so it is not limited to
     * these constants.
     */
    public final static int FRIEND_YES = 1;
    public final static int FRIEND_INVISIBLE = 3;
    /**
     * When true, getName returns SYSTEM_NAME whatever the stored name is.
     */
    private boolean isSystem = false;
    private long id;
    private String name;
    /**
     * The constructor reads this with optLong, while fromFluidHiscore reads it with optInt.
     */
    private long elo;

    public boolean isIgnoredBy()
    {
        return ignoredBy;
    }

    public long getElo()
    {

        return elo;
    }

    public void setElo(long elo)
    {
        this.elo = elo;
    }

    private long played;


    public long getVersion()
    {
        return version;
    }

    public boolean isHuman()
    {
        return human;
    }

    public void setHuman(boolean human)
    {
        this.human = human;
    }


    /**
     * Stays null unless the JSON "lastLogonTime" is greater than zero; the value is passed to Date
     * as milliseconds since the epoch.
     */
    private Date dateLastLogonTime;

    public long getId()
    {
        return this.id;
    }

    public void setId(long val)
    {
        this.id = val;
    }


    //STATUS
    public static final int STATUS_NONE = -1;
    /**
     * The JSON status strings "OFF", "ON", "BUSY", "LOCK", "AVAIL" and "CRED" map to OFFLINE
     * through CREDITS; STATUS_NONE is used when the "status" key is missing.
     */
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_BUSY = 2;
    public static final int STATUS_LOCKED = 3;
    public static final int STATUS_AVAILABLE = 4;
    public static final int STATUS_CREDITS = 5;

    public static final String SYSTEM_NAME = "Schnopsn Online";

    /**
     * Resolution order: a system user always shows SYSTEM_NAME, then the debug player name is used
     * for the local user, and otherwise the stored name is returned.
     */
    public String getName()
    {


        if(isSystem)
        {

            return SYSTEM_NAME;
        }
        // The override applies only when this user's id equals the id of the user from
        // MessageReceiver.getMyUser(); any Throwable raised during that lookup is swallowed, so
        // the stored name is returned instead.
        if(SchnopsnDebug.playerName!=null)
        {

            try
            {
                XMPPUser me = MessageReceiver.getInstance().getMyUser();
                if (me != null)
                {
                    if (me.getId() == this.getId())
                    {

                        return SchnopsnDebug.playerName;
                    }
                }
            }
            catch(Throwable t)
            {

            }

        }



        // After JSON parsing this can be the literal string "null", because the constructor uses
        // it as the default when the "name" key is missing.
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isChatEnabled()
    {
        return chatEnabled;
    }


    public long getCredits()
    {
        return credits;
    }

    public int getChallengeTickets()
    {
        return challengeTickets;
    }

    public void setChallengeTickets(int challengeTickets)
    {
        this.challengeTickets = challengeTickets;
    }

    public String getState()
    {
        return state;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public String getGender()
    {
        return gender;
    }

    public String getCountry()
    {
        return country;
    }

    public long getCreditsStake()
    {
        return creditsStake;
    }

    public void setCreditsStake(long creditsStake)
    {
        this.creditsStake = creditsStake;
    }

    public String getBirthdate()
    {
        return birthdate;
    }

    public String getEmail()
    {
        return email;
    }


    public int getFriend()
    {
        return this.friend;
    }


    public void setFriend(int friend)
    {
        this.friend = friend;
    }

    public int getStars()
    {
        return stars;
    }


    public int getWRank()
    {
        return wrank;
    }


    public int getStatus()
    {
        return this.status;
    }


    public boolean isIgnore()
    {
        return this.bIgnore;
    }


    public XMPPUserDetails getUserDetails()
    {
        return userDetails;
    }

    public String getProfile_url()
    {
        return profile_url;
    }


    /**
     * Defaults to true, so a user whose "userInfo" is missing, or who is filled from a hiscore
     * entry, counts as human.
     */
    private boolean human = true;
    private long version = 0;
    private boolean chatEnabled;
    private long credits;
    private int challengeTickets;
    private String country;
    private String state;
    private Double latitude;
    private Double longitude;
    private String gender;
    private long creditsStake;
    private String birthdate;
    private boolean ignoredBy;
    private boolean ignoring;

    private String email;
    private int friend;
    private int stars;
    private int wrank;

    /**
     * Only the JSON constructor sets this, from "wrankscore", with a default of 0.
     */
    private int wrankscore;

    private String profile_url;
    private boolean centerAvailable;
    private boolean groupChatAvailable;

    /**
     * Starts as true; the JSON constructor overwrites it only when the key exists, but
     * fromFluidHiscore always overwrites it, so a missing key there yields optBoolean's default.
     */
    private boolean challengeEnabled = true;


    private boolean enableMessageImages = true;

    private int status;

    private boolean bIgnore;

    private boolean isOfflineSearch;

    private XMPPUserDetails userDetails;

    /**
     * Each entry is a key such as "2x3" (type 2, level 3). The JSON constructor replaces the list
     * when an "archievements" array is present, while fromFluidHiscore appends to it.
     */
    List<String> archievementKeys = new ArrayList<>();

    private Long team;

    public boolean isGroupChatAvailable()
    {
        return groupChatAvailable;
    }

    /**
     * True only for STATUS_CREDITS and STATUS_AVAILABLE; every other status, including NONE, is
     * excluded.
     */
    public boolean isOnMatchList()
    {

        return status == STATUS_CREDITS || status == STATUS_AVAILABLE;
    }

    /**
     * Joins the type and the level with an 'x', so type 2 and level 3 give "2x3". The capacity of
     * 8 is only the initial builder size, and longer keys still build correctly.
     */
    private static String buildAchievementKey(int type, long level)
    {
        return new StringBuilder(8).append(type).append('x').append(level).toString();
    }

    private Date lastUpdate;


    /**
     * Does nothing unless at least one of the three keys is present. In that case it creates
     * userDetails on demand, and all three setters run, so a key missing from ob is still written
     * with whatever optLong returns for it.
     */
    public void addArchievementDetails(JSONObject ob)
    {
        if(ob.has("bummerlwon") || ob.has("topelo") || ob.has("gamblingwon"))
        {
            if (userDetails == null)
            {
                userDetails = new XMPPUserDetails(this.id);
            }

            Long topelo = ob.optLong("topelo");
            Long bummerlwon = ob.optLong("bummerlwon");

            Long gamblingwon = ob.optLong("gamblingwon");

            userDetails.setTopElo(topelo);
            userDetails.setBummerlWon(bummerlwon);
            userDetails.setCreditsWonTotal(gamblingwon);
        }
    }
    /**
     * Fills fields from a hiscore entry without resetting the rest. Gender, country and state are
     * upper-cased only when present and otherwise keep their previous values, unlike the
     * constructor, which supplies defaults.
     */
    public void fromFluidHiscore(JSONObject obb)
    {
        this.id = obb.optLong("id");
        this.name = obb.optString("name");
        this.human = true;
        if(obb.has("gender"))
        {
            this.gender = obb.optString("gender").toUpperCase();
        }
        this.elo = obb.optInt("elo");
        this.chatEnabled = obb.optBoolean("chatEnabled");
        this.challengeEnabled = obb.optBoolean("challengeEnabled");
        this.enableMessageImages = obb.optBoolean("enableMessageImages", true);
        this.credits = obb.optLong("credits");
        this.challengeTickets = obb.optInt("challengeTickets", 0);
        if(obb.has("country"))
        {
            this.country = obb.optString("country").toUpperCase();
        }
        if(obb.has("state"))
        {
            this.state = obb.optString("state").toUpperCase();
        }

        this.stars = obb.optInt("stars");
        // Hiscore entries carry the version under "clientversion" and the rank under "worldrank",
        // whereas the user JSON uses "version" and "wrank".
        this.version = obb.optInt("clientversion");
        if(obb.has("birthdatestr"))
        {
            this.birthdate = obb.getString("birthdatestr");
        }
        else
        {
            this.birthdate = "1900-01-01";
        }
        this.wrank=obb.optInt("worldrank");
        if(obb.has("stars"))
        {
            this.stars = obb.getInt("stars");
        }
        else
        {
            this.stars = 0;
        }
        // Only a level above zero produces a key: levelelo 4 adds buildAchievementKey(ELO, 4),
        // while 0 adds nothing. Calling this method again on the same object adds the same keys a
        // second time.
        long levelelo = obb.optLong("levelelo");
        long levelcredits = obb.optLong("levelcredits");
        long leveltourn = obb.optLong("leveltourn");
        long levelwon = obb.optLong("levelwon");

        if(levelelo>0)
        {
            this.archievementKeys.add(buildAchievementKey(XMPPArchievement.ELO, levelelo));
        }
        if(levelcredits>0)
        {
            this.archievementKeys.add(buildAchievementKey(XMPPArchievement.CREDIT, levelcredits));
        }
        if(leveltourn>0)
        {
            this.archievementKeys.add(buildAchievementKey(XMPPArchievement.TOURNAMENT, leveltourn));
        }
        if(levelwon>0)
        {
            this.archievementKeys.add(buildAchievementKey(XMPPArchievement.WON, levelwon));
        }

        addArchievementDetails(obb);


        // The URL is replaced only when the entry has a non-empty value, so an earlier URL
        // survives an entry without one.
        String po = obb.optString("profile_url");
        if(!po.isEmpty())
        {
            this.profile_url = obb.optString("profile_url");
        }

    }
    public XMPPUser(JSONObject jObject)
    {
        this(jObject, false);
    }

    /**
     * With extendedData, the whole object goes to XMPPUserDetails and parsing continues on its
     * "userInfo" member. Without it, userDetails is null unless addArchievementDetails finds
     * achievement keys on the flat object.
     */
    public XMPPUser(JSONObject jObject, boolean extendedData)
    {
        if(extendedData)
        {
            this.userDetails = new XMPPUserDetails(jObject);
            jObject = jObject.optJSONObject("userInfo");
            // Returning here leaves every field at its declared default: name and id unset, human
            // and challengeEnabled true, status 0.
            if(jObject == null)
            {
                SchnopsnLog.v("jObject is null in XMPPUser");
                return;
            }
        }
        else
        {
            this.userDetails = null;
            addArchievementDetails(jObject);
        }

        // A JSONException from any get call ends parsing at that point, and is logged, so every
        // field after the failing one keeps its default value.
        try
        {
            isOfflineSearch = false;
            // Tabs and newlines are removed so the name stays on one line wherever it is
            // displayed; for example "Max\tB" becomes "MaxB".
            name = jObject.optString("name", "null");
            if (name.indexOf('\t')>= 0 || name.indexOf('\n')>= 0)
            {
                name = name.replace("\t", "").replace("\n", "");
            }
            id = jObject.optLong("id");
            this.elo = jObject.optLong("elo");
            this.version = jObject.optLong("version");

            this.human = jObject.optBoolean("human", true);
            if(jObject.has("challengeEnabled"))
            {
                this.challengeEnabled = jObject.optBoolean("challengeEnabled");
            }

            this.played = jObject.optLong("played");
            this.lookingForTeam = jObject.optBoolean("lookingForTeam",false);
            this.teamInvitesOff = jObject.optBoolean("teamInvitesOff",false);

            long llastlogon = jObject.optLong("lastLogonTime");
            if(llastlogon>0)
            {
                this.dateLastLogonTime = new Date(llastlogon);
            }

            this.chatEnabled = jObject.optBoolean("chatEnabled");
            this.enableMessageImages = jObject.optBoolean("enableMessageImages", true);
            this.credits = jObject.optLong("credits");
            this.creditsStake = jObject.optLong("creditsStake");
            this.challengeTickets = jObject.optInt("challengeTickets", 0);
            // The value is auto-boxed from optLong, so a missing "team" key gives whatever optLong
            // returns by default rather than null.
            this.team = jObject.optLong("team");



            if(jObject.has("gender"))
            {
                this.gender = jObject.getString("gender").toUpperCase();
            }
            else
            {
                this.gender = "UNSPECIFIED";
            }

            if(jObject.has("country"))
            {
                this.country = jObject.getString("country").toUpperCase();
            }
            else
            {
                this.country = "OTHERS";
            }

            if(jObject.has("state"))
            {
                this.state = jObject.getString("state").toUpperCase();
            }
            else
            {
                this.state = "";
            }

            // Coordinates are read only while nearby players are enabled in settings; otherwise
            // latitude and longitude stay null.
            if(SchnopsnSettingsData.getInstance().isNearbyPlayersEnabled())
            {
                // An explicit JSON null is skipped along with a missing key, which leaves the
                // Double field null.
                if(jObject.has("latitude") &&  !jObject.isNull("latitude"))
                {
                    this.latitude = jObject.getDouble("latitude");
                }
                if(jObject.has("longitude") && !jObject.isNull("longitude"))
                {
                    this.longitude = jObject.getDouble("longitude");
                }

            }

            if(jObject.has("birthdatestr"))
            {
                this.birthdate = jObject.getString("birthdatestr");
            }
            else
            {
                this.birthdate = "1900-01-01";
            }
            if(jObject.has("mail"))
            {
                this.email = jObject.getString("mail");
            }
            else
            {
                this.email = "";
            }

            if(jObject.has("friend"))
            {
                this.friend = jObject.getInt("friend");
            }
            else
            {
                this.friend = 0;
            }
            if(jObject.has("stars"))
            {
                this.stars = jObject.getInt("stars");
            }
            else
            {
                this.stars = 0;
            }
            this.wrank = jObject.optInt("wrank", 0);
            this.wrankscore = jObject.optInt("wrankscore", 0);

            // A status string outside the six known values assigns nothing, so status keeps the
            // int default 0, which equals STATUS_OFFLINE and not STATUS_NONE.
            if(jObject.has("status"))
            {
                String jStatus=jObject.getString("status");
                if("OFF".equals(jStatus))
                {
                    this.status = STATUS_OFFLINE;
                }
                else
                if("ON".equals(jStatus))
                {
                    this.status=STATUS_ONLINE;
                }
                else
                if("BUSY".equals(jStatus))
                {
                    this.status = STATUS_BUSY;
                }
                else
                if("LOCK".equals(jStatus))
                {
                    this.status = STATUS_LOCKED;
                }
                else
                if("AVAIL".equals(jStatus))
                {
                    this.status = STATUS_AVAILABLE;
                }
                else
                if("CRED".equals(jStatus))
                {
                    this.status = STATUS_CREDITS;
                }
            }
            else
            {
                this.status = STATUS_NONE;
            }

            this.centerAvailable = jObject.optBoolean("center", false);

            this.groupChatAvailable = jObject.optBoolean("gca", false);

            this.profile_url = jObject.optString("profile_url",null);
            this.bIgnore = jObject.optBoolean("ignore", false);
            this.ignoredBy = jObject.optBoolean("ignoredBy", false);
            this.ignoring= jObject.optBoolean("ignoring", false);

            // A present array replaces any keys added earlier; each entry is converted through
            // XMPPArchievement.archievementFromJSON, and entries that are not objects are skipped.
            JSONArray archarr = jObject.optJSONArray("archievements");
            if(archarr != null)
            {

                archievementKeys = new ArrayList<>(archarr.length());


                JSONObject o = null;
                for(int i=0;i<archarr.length();i++)
                {
                    o = archarr.optJSONObject(i);
                    if(o != null)
                    {
                        archievementKeys.add(XMPPArchievement.archievementFromJSON(o).getKey());
                    }
                }
            }

        }
        catch (JSONException e)
        {
            SchnopsnLog.v("EXCEPTION AT USERPARSE:" + SchnopsnUtils.stackTraceToString(e));
            e.printStackTrace();
        }

    }

    /**
     * Gives a placeholder user with id -1 and status STATUS_NONE. Its defaults match the JSON
     * constructor's fallbacks for gender, country and state, but centerAvailable is true here.
     */
    public XMPPUser()
    {
        this.name = "unknown";
        chatEnabled = true;
        id = -1;
        credits = 0;
        gender = "UNSPECIFIED";
        country = "OTHERS";
        state = "";
        friend = FRIEND_NONE;
        stars = 0;
        creditsStake = 0;
        wrank = 0;
        status = STATUS_NONE;
        centerAvailable = true;
        groupChatAvailable = false;
        profile_url = null;
        bIgnore = false;
        isOfflineSearch = false;

    }

    /**
     * Status values outside the known constants, including STATUS_NONE, are printed as "none".
     */
    @Override
    public String toString()
    {

        String sStatus = "none";
        if(this.status == STATUS_AVAILABLE)
        {
            sStatus="AVAILABLE";
        }
        else if(this.status == STATUS_BUSY)
        {
            sStatus="BUSY";
        }
        else if(this.status == STATUS_CREDITS)
        {
            sStatus="CREDITS";
        }
        else if(this.status == STATUS_LOCKED)
        {
            sStatus="LOCKED";
        }
        else if(this.status == STATUS_OFFLINE)
        {
            sStatus="OFFLINE";
        }
        else if(this.status == STATUS_ONLINE)
        {
            sStatus="ONLINE";
        }

        return "XMPPUser Name="+this.name+
                " id="+this.id +
                " onlinestatus=" + sStatus +
                " version="+this.version +
                " center="+ (this.centerAvailable?"true":"false");
    }






    public void setLastUpdate(Date lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }


    public void setUserDetails(XMPPUserDetails userDetails)
    {
        this.userDetails = userDetails;
    }

    public void setProfile_url(String profile_url)
    {
        this.profile_url = profile_url;
    }

    public boolean isSystem()
    {
        return isSystem;
    }

    public void setSystem(boolean system)
    {
        isSystem = system;
    }

    public void setVersion(long version)
    {
        this.version = version;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }


    /**
     * Orders users by the position of their status in priorityList, from CREDITS first to LOCKED
     * last. A status missing from the list gets indexOf -1 and sorts ahead of everything.
     */
    public static class StatusComparator implements Comparator<XMPPUser>
    {

        private final List<Integer> priorityList = new ArrayList<Integer>(7);

        public StatusComparator()
        {

            priorityList.add(XMPPUser.STATUS_CREDITS);
            priorityList.add(XMPPUser.STATUS_AVAILABLE);
            priorityList.add(XMPPUser.STATUS_ONLINE);
            priorityList.add(XMPPUser.STATUS_OFFLINE);
            priorityList.add(XMPPUser.STATUS_NONE);
            priorityList.add(XMPPUser.STATUS_BUSY);
            priorityList.add(XMPPUser.STATUS_LOCKED);

        }

        @Override
        public int compare(XMPPUser usr1, XMPPUser usr2)
        {

            // For example, a CREDITS user has index 0 and a BUSY user has index 5, so compare
            // returns -1 and the CREDITS user comes first; users with the same status compare as
            // 0.
            int status1 = priorityList.indexOf(usr1.getStatus());
            int status2 = priorityList.indexOf(usr2.getStatus());

            if (status1 < status2)
            {
                return -1;
            }
            else if (status1 > status2)
            {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Builds a new list with one lookup per stored key, in stored order, so duplicate keys produce
     * duplicate entries in the result.
     */
    public List<XMPPArchievement> getArchievements()
    {
        List<XMPPArchievement> ret = new ArrayList<XMPPArchievement>();

        for(String s : archievementKeys)
        {
            ret.add(XMPPArchievement.archs.get(s));
        }
        return ret;
    }

    public boolean isChallengeEnabled()
    {
        return challengeEnabled;
    }

    public boolean isEnableMessageImages()
    {
        return enableMessageImages;
    }


    public boolean isIgnoring()
    {
        return ignoring;
    }

    public int getWrankscore()
    {
        return wrankscore;
    }

    public Long getTeam()
    {
        return team;
    }

    public long getPlayed()
    {
        return played;
    }

    public void setPlayed(long played)
    {
        this.played = played;
    }

    public Date getDateLastLogonTime()
    {
        return dateLastLogonTime;
    }

    public void setDateLastLogonTime(Date dateLastLogonTime)
    {
        this.dateLastLogonTime = dateLastLogonTime;
    }

    public void setOfflineSearch(boolean offlineSearch)
    {
        isOfflineSearch = offlineSearch;
    }
}

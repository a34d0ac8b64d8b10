package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;
import java.util.Date;

/**
 * Holds user settings, game totals and ad counters. They are stored in the libGDX preferences file
 * "SchnopsnPreferences" and can be exported as one JSON object.
 */
public class SchnopsnSettingsData {

    /**
     * Callback handed to syncPrefs; the implementation writes its values into the Preferences it
     * receives.
     */
    interface PrevSyncInterface {
        void sync(Preferences prefs);
    }

    private String bummerlMyEasy;
    private String bummerlAIEasy;
    private String bummerlAIMedium;
    private String bummerlMyMedium;
    private String bummerlAIHard;
    private String bummerlMyHard;
    private String bummerlAIMax;
    private String bummerlMyMax;
    private boolean debugEnabled = false;
    private String donkeyAdsSdkVersion;
    private boolean challengeenabled = true;
    private boolean dailyChallengeEnabled = true;
    private long ratedVersion;

    private Long countDownTime;
    private int myTotalPointsEasy, aiTotalPointsEasy;
    private int myTotalPointsMedium, aiTotalPointsMedium;
    private int myTotalPointsHard, aiTotalPointsHard;
    private int myTotalPointsMax, aiTotalPointsMax;
    private int aiDifficulty;
    private boolean musicOn, soundsOn, vibrateEnabled;
    private String deckType;

    private boolean countDirectionUp;
    private int gameSpeed;
    private String bkgnd;
    /**
     * Boxed so that it can be null; a null value is left out of getFullSettings.
     */
    private Long adDelaySeconds = 600L;
    private Long nAppStarts;
    private boolean turnCardEnabled = true;
    private boolean showBummerlCounter = true;
    private boolean showRestCards = true;
    private boolean emojiEnabled = true;
    private String inviteFriendLink;
    private boolean feedbackLock = false;
    private int sendMailEnabled = 0;
    private boolean deletedUser = false;
    private boolean consentDeclined = false;
    private boolean doubleTap = false;
    private boolean autoSwitch = false;
    private boolean showReplays = true;
    private boolean showGameHistory = true;
    private boolean showExtendedStats = true;
    private boolean httpDebug = false;
    private boolean doubleStakeEnabled = true;
    private boolean fullscreen = true;
    private String inviteTeamLink;
    private String inviteUserLink;
    private boolean showGameMessages = true;
    private String billingBoxData;
    private boolean autoAnnounce;
    private int numBonusWasDone;
    private int lastMinElo = 0;
    private int lastMaxElo = 0;
    /**
     * -1 is the initial value here, distinct from a real count of 0.
     */
    private int lastCredits = -1;
    private int lastCreditsInvite = -1;
    private int premiumPromoTimestamp = 0;

    private boolean crashlyticsLogEnabled = true;
    private boolean crashlyticsFullClientLog = false;
    private boolean logToPreferences = false;

    private boolean locationSharingEnabled = false;
    private boolean locationConsentShown = false;

    private Preferences prefs;

    private String settingsLanguage;

    private long lastStake = 0;

    private long interstitial_requests = 0;
    private long interstitial_filled = 0;
    private long interstitial_optimized_requests = 0;
    private long interstitial_optimized_filled = 0;
    private long rewarded_requests = 0;
    private long rewarded_filled = 0;
    private long rewarded_optimized_requests = 0;
    private long rewarded_optimized_filled = 0;
    private long rewarded_optimized_shown = 0;
    private long rewarded_shown = 0;
    private long interstitial_shown = 0;
    private long interstitial_optimized_shown = 0;
    private int currentReward = 5;
    private int currentRewardMin = 4;
    private int currentRewardMax = 16;
    private boolean hidePublicPosts = false;

    boolean appstartads = false;

    boolean rewardedInt = false;

    private int appTrackingStatus = 0;

    private long appOpenAdIntervalSeconds = 20;

    private long premiumDaysRemaining = -1;
    private boolean showTeams = false;
    private boolean devMode = false;

    private boolean hasAccount = false;

    private String facebookImageURL;
    private String googleImageURL;
    private boolean hideRewarded = false;

    private boolean androidPushPermission = false;

    /**
     * Boxed timestamps starting at -1; getFullSettings subtracts them from the current time in
     * milliseconds.
     */
    private Long lastGameEnd = -1L;
    private Long lastInterstitialShown = -1L;


    /**
     * Kept as one comma-separated string and exported unchanged under the same key in
     * getFullSettings.
     */
    private String dailyWheel = "2,55,3,25,4,15,5,10";
    private String videoWheel = "1,25,2,15,3,10,4,5";

    /**
     * Only the three listed deck types give 1; any other value, including a null deckType, gives
     * 0. The literal-first equals keeps the null case from throwing.
     */
    private int getDeckDerivedCardSortOrder() {
        if ("DECKTYPE_FR".equals(deckType) || "DECKTYPE_FR2".equals(deckType) || "DECKTYPE_MIX".equals(deckType))
            return 1;
        else
            return 0;
    }

    public int getGameSpeed() {
        return gameSpeed;
    }

    public void setGameSpeed(int gameSpeed) {
        this.gameSpeed = gameSpeed;
    }

    public String getBkgnd() {
        // Logs on every call, so frequent reads of the background add a log line each time.
        SchnopsnLog.i("ijewriuwehr ewu " + bkgnd);
        return bkgnd;
    }

    public void setBkgnd(String bkgnd) {
        this.bkgnd = bkgnd;
    }

    public void setBillingBoxData(String data) {
        this.billingBoxData = data;
    }

    public String getBillingBoxData() {
        return billingBoxData;
    }

    public int getSendMailEnabled() {
        return sendMailEnabled;
    }

    public void setSendMailEnabled(int sendMailEnabled) {
        this.sendMailEnabled = sendMailEnabled;
    }

    /**
     * Skips null values so that absent settings stay absent in the JSON. A failing put is logged
     * and dropped, so one bad value never aborts the rest of the snapshot.
     */
    private void putNotNull(JSONObject ob, String name, Object o) {
        try {
            if (o != null) {
                ob.put(name, o);
            }
        } catch (JSONException ex) {
            SchnopsnLog.v(SchnopsnUtils.stackTraceToString(ex));
        }
    }

    /**
     * Builds a JSON snapshot of the settings and ad counters. Primitive fields are always present;
     * null Longs and Strings such as countDownTime, nAppStarts, adDelaySeconds or deckType are
     * left out, not written as null.
     */
    public JSONObject getFullSettings() {
        JSONObject ob = new JSONObject();

        putNotNull(ob, "interstitial_requests", interstitial_requests);
        putNotNull(ob, "interstitial_filled", interstitial_filled);
        putNotNull(ob, "interstitial_optimized_requests", interstitial_optimized_requests);
        putNotNull(ob, "interstitial_optimized_filled", interstitial_optimized_filled);
        putNotNull(ob, "rewarded_requests", rewarded_requests);
        putNotNull(ob, "rewarded_filled", rewarded_filled);
        putNotNull(ob, "rewarded_optimized_requests", rewarded_optimized_requests);
        putNotNull(ob, "rewarded_optimized_filled", rewarded_optimized_filled);
        putNotNull(ob, "rewarded_optimized_shown", rewarded_optimized_shown);
        putNotNull(ob, "rewarded_shown", rewarded_shown);
        putNotNull(ob, "interstitial_shown", interstitial_shown);
        putNotNull(ob, "interstitial_optimized_shown", interstitial_optimized_shown);

        putNotNull(ob, "vibrateEnabled", vibrateEnabled);
        putNotNull(ob, "premiumDaysRemaining", premiumDaysRemaining);
        putNotNull(ob, "nAppStarts", nAppStarts);
        putNotNull(ob, "challengeenabled", challengeenabled);
        putNotNull(ob, "dailyChallengeEnabled", dailyChallengeEnabled);
        putNotNull(ob, "musicOn", musicOn);
        putNotNull(ob, "fullscreen", fullscreen);
        putNotNull(ob, "soundsOn", soundsOn);
        putNotNull(ob, "countDirectionUp", countDirectionUp);
        putNotNull(ob, "countDownTime", countDownTime);
        putNotNull(ob, "deckType", deckType);
        putNotNull(ob, "gameSpeed", gameSpeed);
        putNotNull(ob, "bkgnd", bkgnd);
        putNotNull(ob, "adDelaySeconds", adDelaySeconds);
        putNotNull(ob, "httpDebug", httpDebug);
        putNotNull(ob, "appstartads", appstartads);
        putNotNull(ob, "rewardedInt", rewardedInt);
        putNotNull(ob, "lastGameEnd", lastGameEnd);
        putNotNull(ob, "lastInterstitialShown", lastInterstitialShown);
        // Elapsed milliseconds since the stored timestamp, computed when the snapshot is taken, so
        // the same settings give different values on each call.
        if (lastGameEnd != null) {
            putNotNull(ob, "lastGameEndAgo", new Date().getTime() - lastGameEnd);
        }
        if (lastInterstitialShown != null) {
            putNotNull(ob, "lastInterstitialShownAgo", new Date().getTime() - lastInterstitialShown);
        }
        // This value comes from the InterstitialManager singleton, not from this object's fields.
        putNotNull(ob, "skippedAdLoads", InterstitialManager.getInstance().getSkippedAdLoads());
        putNotNull(ob, "ratedVersion", ratedVersion);
        putNotNull(ob, "aiTotalPointsEasy", aiTotalPointsEasy);
        putNotNull(ob, "myTotalPointsEasy", myTotalPointsEasy);
        putNotNull(ob, "aiTotalPointsMedium", aiTotalPointsMedium);
        putNotNull(ob, "myTotalPointsMedium", myTotalPointsMedium);
        putNotNull(ob, "aiTotalPointsHard", aiTotalPointsHard);
        putNotNull(ob, "myTotalPointsHard", myTotalPointsHard);
        putNotNull(ob, "aiTotalPointsMax", aiTotalPointsMax);
        putNotNull(ob, "myTotalPointsMax", myTotalPointsMax);
        putNotNull(ob, "aiDifficulty", aiDifficulty);
        putNotNull(ob, "numBonusWasDone", numBonusWasDone);
        putNotNull(ob, "bummerlMyEasy", cutString(bummerlMyEasy));
        putNotNull(ob, "bummerlMyMedium", cutString(bummerlMyMedium));
        putNotNull(ob, "bummerlMyHard", cutString(bummerlMyHard));
        putNotNull(ob, "bummerlAIEasy", cutString(bummerlAIEasy));
        putNotNull(ob, "bummerlAIMedium", cutString(bummerlAIMedium));
        putNotNull(ob, "bummerlAIHard", cutString(bummerlAIHard));
        putNotNull(ob, "bummerlMyMax", cutString(bummerlMyMax));
        putNotNull(ob, "bummerlAIMax", cutString(bummerlAIMax));
        putNotNull(ob, "lastMinElo", lastMinElo);
        putNotNull(ob, "lastMaxElo", lastMaxElo);
        // The JSON keys carry a "2" suffix that the field names lack; anything reading this object
        // must use the suffixed keys.
        putNotNull(ob, "lastCredits2", lastCredits);
        putNotNull(ob, "lastCreditsInvite2", lastCreditsInvite);
        putNotNull(ob, "turnCardEnabled", turnCardEnabled);
        putNotNull(ob, "showBummerlCounter", showBummerlCounter);
        putNotNull(ob, "feedbackLock", feedbackLock);
        putNotNull(ob, "hidePublicPosts", hidePublicPosts);
        putNotNull(ob, "debugEnabled", debugEnabled);

        putNotNull(ob, "crashlyticsLogEnabled", crashlyticsLogEnabled);
        putNotNull(ob, "androidPushPermission", androidPushPermission);
        putNotNull(ob, "crashlyticsFullClientLog", crashlyticsFullClientLog);
        putNotNull(ob, "logToPreferences", logToPreferences);
        putNotNull(ob, "showTeams", showTeams);
        putNotNull(ob, "devMode", devMode);
        putNotNull(ob, "hasAccount", hasAccount);
        putNotNull(ob, "showRestCards", showRestCards);
        putNotNull(ob, "emojiEnabled", emojiEnabled);
        putNotNull(ob, "sendMailEnabled", sendMailEnabled);
        putNotNull(ob, "showReplays", showReplays);
        putNotNull(ob, "showGameHistory", showGameHistory);
        putNotNull(ob, "showExtendedStats", showExtendedStats);
        putNotNull(ob, "lastStake", lastStake);
        putNotNull(ob, "deletedUser", deletedUser);
        putNotNull(ob, "consentDeclined", consentDeclined);
        putNotNull(ob, "doubleTap", doubleTap);
        putNotNull(ob, "autoSwitch", autoSwitch);
        putNotNull(ob, "doubleStakeEnabled", doubleStakeEnabled);
        putNotNull(ob, "showGameMessages", showGameMessages);
        putNotNull(ob, "autoAnnounce", autoAnnounce);
        putNotNull(ob, "hideRewarded", hideRewarded);
        putNotNull(ob, "inviteTeamLink", inviteTeamLink);
        putNotNull(ob, "inviteUserLink", inviteUserLink);
        putNotNull(ob, "inviteFriendLink", inviteFriendLink);
        putNotNull(ob, "premiumPromoTimestamp", premiumPromoTimestamp);
        putNotNull(ob, "currentReward", currentReward);
        putNotNull(ob, "currentRewardMin", currentRewardMin);
        putNotNull(ob, "currentRewardMax", currentRewardMax);
        putNotNull(ob, "dailyWheel", dailyWheel);
        putNotNull(ob, "videoWheel", videoWheel);
        putNotNull(ob, "appOpenAdIntervalSeconds", appOpenAdIntervalSeconds);
        putNotNull(ob, "appTrackingStatus", appTrackingStatus);
        putNotNull(ob, "settingsLanguage", settingsLanguage);
        putNotNull(ob, "facebookImageURL", facebookImageURL);
        putNotNull(ob, "googleImageURL", googleImageURL);
        putNotNull(ob, "locationSharingEnabled", locationSharingEnabled);
        putNotNull(ob, "locationConsentShown", locationConsentShown);
        putNotNull(ob, "donkeyAdsSdkVersion", donkeyAdsSdkVersion);

        return ob;
    }

    public Long getAdDelaySeconds() {
        return adDelaySeconds;
    }

    public void setAdDelaySeconds(Long adDelaySeconds) {
        this.adDelaySeconds = adDelaySeconds;
    }

    /**
     * Clamps the configured bounds to at most 100 and at least 1, picks a reward from the clock
     * and persists it at once through savePreferences.
     */
    public void calcCurrentReward() {
        int rewMax = (currentRewardMax > 100) ? 100 : currentRewardMax;
        int rewMin = (currentRewardMin <= 0) ? 1 : currentRewardMin;
        // pseudo-random pick within the range, based on the current time
        long range = rewMax - rewMin;
        // The range excludes rewMax: with min 4 and max 16 the range is 12, so base is 0 to 11 and
        // the pick is 4 to 15 before the offset. A range of 0 or less (min at or above max after
        // clamping) gives base 0 rather than a modulo by zero.
        long base = range > 0 ? new Date().getTime() % range : 0;
        long offset = configAdRewardOfsset();
        // The offset is added after the range pick, so the result is not bounded by rewMax.
        currentReward = rewMin + (int) base + (int) (offset);
        SchnopsnLog.v("Current reward calculated to " + currentReward + " as a value between " + rewMin + " and " + rewMax + " base is " + base + " offset is " + offset);
        savePreferences();
    }

    /**
     * Loads the preferences once and caches them. While Gdx.app is still null nothing is cached
     * and null is returned, so a later call tries again. Any exception also yields null, so
     * callers must handle a null result.
     */
    public Preferences getPreferences() {
        try {
            if (prefs == null) {
                if (Gdx.app != null) {
                    prefs = Gdx.app.getPreferences("SchnopsnPreferences");
                }
            }
            return prefs;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns an empty string both when preferences are unavailable and when reading fails, so
     * callers cannot tell "unset" from "error".
     */
    public String getBcLocalTemps() {
        Preferences p = getPreferences();
        try {
            return p == null ? "" : p.getString("bc_local_temps", "");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * A null argument is stored as an empty string, which getBcLocalTemps returns the same way.
     */
    public void setBcLocalTemps(final String s) {
        syncPrefs(new PrevSyncInterface() {
            @Override
            public void sync(Preferences pref) {
                SchnopsnSettingsData.putPrefsString(pref, "bc_local_temps", s == null ? "" : s);
            }
        });
    }

    /**
     * Any exception while reading, including a null pref, is logged and defval is returned instead
     * of being thrown.
     */
    public int getIntPref(Preferences pref, String prefkey, int defval) {
        int ret = defval;
        try {
            ret = pref.getInteger(prefkey, defval);
        } catch (Exception ex) {
            SchnopsnLog.v("Exception at getting Int Pref for " + prefkey + " - " + SchnopsnUtils.stackTraceToString(ex));
        }
        return ret;
    }

}

package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Preferences;
import com.galmemex.schnopsn.json.JSONObject;

/**
 * Holds the app's settings, account data, statistics and ad counters, and loads them from libGDX
 * Preferences. Almost every read passes the field's current value as the default, so the field
 * initializers are the values used when a key was never stored.
 */
public class SchnopsnSettingsData {

    private String bummerlMyEasy;
    private String bummerlAIEasy;
    private String bummerlAIMedium;
    private String bummerlMyMedium;
    private String bummerlAIHard;
    private String bummerlMyHard;
    private String bummerlAIMax;
    private String bummerlMyMax;

    private String fingerprint;
    private boolean debugEnabled = false;

    // account data
    private String playername;
    private String localref;
    private String birthday;
    private String gender;
    private String country;
    private String state;
    private String email;
    /**
     * Overwritten with 0 at the start of every load.
     */
    private Long serverUserID = 0l;
    private boolean chatenabled = true;
    private boolean challengeenabled = true;
    private boolean dailyChallengeEnabled = true;
    private boolean enableMessageImages = true;
    /**
     * Stored as a string now; earlier stored values may still be longs, which loadPreferences
     * converts.
     */
    private String lastShownChallengeId = "";  
    private long lastSurveyDeclineTimestamp = 0;
    private boolean showImage = true;
    // account data end

    private String fbuserid;
    private String appleuid;
    private String googleuid;
    private String fbAuthtoken;
    private String gcmDeviceToken;
    private String iosPushID;

    /**
     * Stays null until loaded; loading uses 20 when no value is stored.
     */
    private Long countDownTime;

    /**
     * True only after loadPreferences has completed with a non-null prefs.
     */
    private boolean preferencesLoaded = false;

    private int myTotalPointsEasy;
    private int aiTotalPointsEasy;
    private int myTotalPointsMedium;
    private int aiTotalPointsMedium;
    private int myTotalPointsHard;
    private int aiTotalPointsHard;
    private int myTotalPointsMax;
    private int aiTotalPointsMax;
    /**
     * Indexed 0 to 3 by the load loop; changing the length means changing that loop too.
     */
    private int[] aiStatPlayed = new int[4];
    private int[] aiStatWon = new int[4];
    private int[] aiStatWinStreak = new int[4];
    private int[] aiStatLongestWinStreak = new int[4];

    private int aiDifficulty;
    private boolean musicOn;
    private boolean soundsOn;
    private String deckType;
    private boolean countDirectionUp;
    private int cardSortOrder;
    private int gameSpeed;
    private String bkgnd;

    // rating
    private String rid;
    private long ratedVersion;

    /**
     * Used as the default when "adDelaySeconds" has never been stored.
     */
    private Long adDelaySeconds = 600L;
    private Long nAppStarts;

    private boolean vibrateEnabled;
    private boolean debugAdFree;
    private boolean turnCardEnabled = true;
    private boolean showBummerlCounter = true;
    private boolean showRestCards = true;
    private boolean emojiEnabled = true;

    private String inviteFriendLink;
    private boolean feedbackLock = false;
    private int sendMailEnabled = 0;
    private boolean consentDeclined;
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

    private boolean saveGameState = true;
    private boolean showGameMessages = true;

    private String billingBoxData;

    private boolean autoAnnounce;
    private int numBonusWasDone;
    private int numGamesFinished;
    private boolean onboardingCompleteLogged;
    private long lastAccountNudgeTime;
    private long lastInviteCardTime;
    private int numInviteCardsShown;
    private int numInviteCardsDismissed;
    private long lastInviteSharedTime;
    private int numAccountNudgesShown;
    private long lastPremiumUpsellTime;
    private int numPremiumUpsellsShown;
    private int numPremiumUpsellsDismissed;
    private long numForcedAdsShownTotal;
    private long forcedAdsAtLastPremiumUpsell;
    private long lastPremiumRenewTime;
    private int numPremiumRenewsShown;

    private int lastMinElo = 0;
    private int lastMaxElo = 0;
    private int lastCredits = -1;
    private int lastCreditsInvite = -1;

    private boolean crashedDuringAssetLoad = false;
    private String consentGivenUser = "";

    private String firebaseInviteID;
    private String desktopCode;
    private String accountCode;
    private String friendshipCode;

    private int premiumPromoTimestamp = 0;

    private String gameState;

    //cloud logging
    private boolean crashlyticsLogEnabled = true;
    private boolean crashlyticsFullClientLog = false;
    private boolean logToPreferences = false;

    // location sharing consent
    private boolean locationSharingEnabled = false;
    private boolean locationConsentShown = false;

    private boolean teamAdminChatInfoShown = false;

    private Preferences prefs;

    private String settingsLanguage;
    private long lastStake = 0L;
    /**
     * These three values are the defaults used when the reward keys are absent.
     */
    private int currentReward = 5;
    private int currentRewardMin = 4;
    private int currentRewardMax = 16;
    private boolean hidePublicPosts = false;
    boolean appstartads;
    boolean rewardedInt;
    private int appTrackingStatus = 0;
    private long appOpenAdIntervalSeconds = 20L;
    /**
     * -1 is both the field default and the load default for a missing key.
     */
    private long premiumDaysRemaining = -1L;
    private boolean pendingLegacyAdfreeClaim = false;
    private boolean aiTestIntroShown = false;
    private boolean showTeams = false;
    private boolean devMode = false;
    private boolean hasAccount = false;
    private String facebookImageURL;
    private String googleImageURL;
    private boolean hideRewarded = false;
    private String remoteSettings;
    private boolean androidPushPermission = false;
    private String firebaseRemoteConfigString = null;
    private Long lastGameEnd = -1L;

    public void loadPreferences() {
        getPreferences();
        // This is reset before the null check, so serverUserID is 0 whenever prefs is missing or
        // the key is absent, never a value left over from an earlier load.
        serverUserID = 0L;

        if (prefs != null) {
            // Read without a default, so a missing key gives 0. The card sort order migration
            // below treats 0 as a first start.
            nAppStarts = prefs.getLong("nAppStarts");
            // Missing key keeps -1, matching the field initializer.
            premiumDaysRemaining = prefs.getLong("premiumDaysRemaining", -1L);
            pendingLegacyAdfreeClaim = prefs.getBoolean("pendingLegacyAdfreeClaim", false);
            aiTestIntroShown = prefs.getBoolean("aiTestIntroShown", false);

            vibrateEnabled = prefs.getBoolean("vibrateEnabled", vibrateEnabled);

            // Always forced off on load; it is never read from storage here.
            debugAdFree = false;

            fingerprint = prefs.getString("fingerprint", fingerprint);

            // account data
            playername = prefs.getString("playername", playername);
            localref = prefs.getString("localref", localref);
            birthday = prefs.getString("birthday", birthday);
            gender = prefs.getString("gender", gender);
            country = prefs.getString("country", country);
            state = prefs.getString("state", state);
            email = prefs.getString("email", email);
            chatenabled = prefs.getBoolean("chatenabled", chatenabled);
            challengeenabled = prefs.getBoolean("challengeenabled", challengeenabled);
            dailyChallengeEnabled = prefs.getBoolean("dailyChallengeEnabled", dailyChallengeEnabled);
            enableMessageImages = prefs.getBoolean("enableMessageImages", enableMessageImages);
            // Older installs stored this key as a long, so reading it as a string can throw
            // ClassCastException. A stored 0 or a negative value becomes "", and any other failure
            // also falls back to "".
            try { lastShownChallengeId = prefs.getString("lastShownChallengeId", lastShownChallengeId); }
            catch (ClassCastException e) {
                // Migration: the key may still hold an old long value
                try { long oldValue = prefs.getLong("lastShownChallengeId", 0L); lastShownChallengeId = oldValue > 0 ? String.valueOf(oldValue) : ""; }
                catch (Exception ex) { lastShownChallengeId = ""; }
            }
            // Loaded after the challenge id migration, so a failure there does not skip this read.
            lastSurveyDeclineTimestamp = prefs.getLong("lastSurveyDeclineTimestamp", lastSurveyDeclineTimestamp);
            showImage = prefs.getBoolean("showImage", showImage);

            // end account data
            musicOn = prefs.getBoolean("musicOn", musicOn);
            fullscreen = prefs.getBoolean("fullscreen", fullscreen);
            soundsOn = prefs.getBoolean("soundsOn", soundsOn);
            countDirectionUp = prefs.getBoolean("countDirectionUp", countDirectionUp);

            fbuserid = prefs.getString("fbuserid", fbuserid);
            appleuid = prefs.getString("appleuid", appleuid);
            googleuid = prefs.getString("googleuid", googleuid);
            fbAuthtoken = prefs.getString("fbAuthtoken", fbAuthtoken);

            gcmDeviceToken = prefs.getString("gcmDeviceToken", gcmDeviceToken);
            iosPushID = prefs.getString("iosPushID", iosPushID);

            // getLong takes a primitive default, so a null Long field would fail on unboxing. 20
            // is used while countDownTime is still null.
            Long ct = countDownTime != null ? countDownTime : 20L;
            countDownTime = prefs.getLong("countDownTime", ct);

            deckType = prefs.getString("deckType", deckType);
            // -1 marks "never stored". If nAppStarts (read above) is above 0, the install already
            // existed and gets 0; only a first start takes the deck-derived order. Keep this after
            // the nAppStarts read.
            cardSortOrder = getIntPref(prefs, "cardSortOrder", -1);
            if (cardSortOrder == -1) {
                if (nAppStarts != null && nAppStarts > 0) {
                    cardSortOrder = 0;
                } else {
                    cardSortOrder = getDeckDerivedCardSortOrder();
                }
            }

            gameSpeed = getIntPref(prefs, "gameSpeed", gameSpeed);
            bkgnd = prefs.getString("bkgnd", bkgnd);

            adDelaySeconds = prefs.getLong("adDelaySeconds", adDelaySeconds);
            serverUserID = prefs.getLong("serverUserID", serverUserID);
            rid = prefs.getString("rid", rid);
            ratedVersion = prefs.getLong("ratedVersion", ratedVersion);

            myTotalPointsEasy = getIntPref(prefs, "myTotalPointsEasy", myTotalPointsEasy);
            aiTotalPointsEasy = getIntPref(prefs, "aiTotalPointsEasy", aiTotalPointsEasy);
            myTotalPointsMedium = getIntPref(prefs, "myTotalPointsMedium", myTotalPointsMedium);
            aiTotalPointsMedium = getIntPref(prefs, "aiTotalPointsMedium", aiTotalPointsMedium);
            myTotalPointsHard = getIntPref(prefs, "myTotalPointsHard", myTotalPointsHard);
            aiTotalPointsHard = getIntPref(prefs, "aiTotalPointsHard", aiTotalPointsHard);
            myTotalPointsMax = getIntPref(prefs, "myTotalPointsMax", myTotalPointsMax);
            aiTotalPointsMax = getIntPref(prefs, "aiTotalPointsMax", aiTotalPointsMax);

            // Four slots per statistic, stored as "aiStatPlayed0" through "aiStatPlayed3" and so
            // on. The bound must match the array lengths declared on the fields.
            for (int i = 0; i < 4; i++) {
                aiStatPlayed[i] = getIntPref(prefs, "aiStatPlayed" + i, aiStatPlayed[i]);
                aiStatWon[i] = getIntPref(prefs, "aiStatWon" + i, aiStatWon[i]);
                aiStatWinStreak[i] = getIntPref(prefs, "aiStatWinStreak" + i, aiStatWinStreak[i]);
                aiStatLongestWinStreak[i] = getIntPref(prefs, "aiStatLongestWinStreak" + i, aiStatLongestWinStreak[i]);
            }

            // Defaults to -1 when the key was never stored.
            lastGameEnd = prefs.getLong("lastGameEnd", lastGameEnd);
            lastInterstitialShown = prefs.getLong("lastInterstitialShown", lastInterstitialShown);
            aiDifficulty = getIntPref(prefs, "aiDifficulty", aiDifficulty);
            numBonusWasDone = getIntPref(prefs, "numBonusWasDone", numBonusWasDone);
            numGamesFinished = getIntPref(prefs, "numGamesFinished", numGamesFinished);
            onboardingCompleteLogged = prefs.getBoolean("onboardingCompleteLogged", onboardingCompleteLogged);
            lastAccountNudgeTime = prefs.getLong("lastAccountNudgeTime", lastAccountNudgeTime);
            lastInviteCardTime = prefs.getLong("lastInviteCardTime", lastInviteCardTime);
            numInviteCardsShown = getIntPref(prefs, "numInviteCardsShown", numInviteCardsShown);
            numInviteCardsDismissed = getIntPref(prefs, "numInviteCardsDismissed", numInviteCardsDismissed);
            lastInviteSharedTime = prefs.getLong("lastInviteSharedTime", lastInviteSharedTime);
            numAccountNudgesShown = getIntPref(prefs, "numAccountNudgesShown", numAccountNudgesShown);
            lastPremiumUpsellTime = prefs.getLong("lastPremiumUpsellTime", lastPremiumUpsellTime);
            numPremiumUpsellsShown = getIntPref(prefs, "numPremiumUpsellsShown", numPremiumUpsellsShown);
            numPremiumUpsellsDismissed = getIntPref(prefs, "numPremiumUpsellsDismissed", numPremiumUpsellsDismissed);
            numForcedAdsShownTotal = prefs.getLong("numForcedAdsShownTotal", numForcedAdsShownTotal);
            forcedAdsAtLastPremiumUpsell = prefs.getLong("forcedAdsAtLastPremiumUpsell", forcedAdsAtLastPremiumUpsell);
            lastPremiumRenewTime = prefs.getLong("lastPremiumRenewTime", lastPremiumRenewTime);
            numPremiumRenewsShown = getIntPref(prefs, "numPremiumRenewsShown", numPremiumRenewsShown);

            autoAnnounce = prefs.getBoolean("autoAnnounce", autoAnnounce);

            hideRewarded = prefs.getBoolean("hideRewarded", hideRewarded);

            inviteTeamLink = prefs.getString("inviteTeamLink", inviteTeamLink);
            inviteUserLink = prefs.getString("inviteUserLink", inviteUserLink);
            inviteFriendLink = prefs.getString("inviteFriendLink", inviteFriendLink);

            httpDebug = prefs.getBoolean("httpDebug", httpDebug);

            appstartads = prefs.getBoolean("appstartads", appstartads);
            rewardedInt = prefs.getBoolean("rewardedInt", rewardedInt);

            bummerlMyEasy = prefs.getString("bummerlMyEasy", bummerlMyEasy);
            bummerlMyMedium = prefs.getString("bummerlMyMedium", bummerlMyMedium);
            bummerlMyHard = prefs.getString("bummerlMyHard", bummerlMyHard);
            bummerlAIEasy = prefs.getString("bummerlAIEasy", bummerlAIEasy);
            bummerlAIMedium = prefs.getString("bummerlAIMedium", bummerlAIMedium);
            bummerlAIHard = prefs.getString("bummerlAIHard", bummerlAIHard);
            bummerlMyMax = prefs.getString("bummerlMyMax", bummerlMyMax);
            bummerlAIMax = prefs.getString("bummerlAIMax", bummerlAIMax);

            lastMinElo = getIntPref(prefs, "lastMinElo", lastMinElo);
            lastMaxElo = getIntPref(prefs, "lastMaxElo", lastMaxElo);
            // The stored keys carry a "2" suffix and differ from the field names. Renaming them
            // would drop existing values back to -1.
            lastCredits = getIntPref(prefs, "lastCredits2", lastCredits);
            lastCreditsInvite = getIntPref(prefs, "lastCreditsInvite2", lastCreditsInvite);

            premiumPromoTimestamp = getIntPref(prefs, "premiumPromoTimestamp", premiumPromoTimestamp);

            turnCardEnabled = prefs.getBoolean("turnCardEnabled", turnCardEnabled);
            showBummerlCounter = prefs.getBoolean("showBummerlCounter", showBummerlCounter);

            feedbackLock = prefs.getBoolean("feedbackLock", feedbackLock);

            hidePublicPosts = prefs.getBoolean("hidePublicPosts", hidePublicPosts);

            debugEnabled = prefs.getBoolean("debugEnabled", debugEnabled);
            crashlyticsLogEnabled = prefs.getBoolean("crashlyticsLogEnabled", crashlyticsLogEnabled);
            locationSharingEnabled = prefs.getBoolean("locationSharingEnabled", locationSharingEnabled);
            locationConsentShown = prefs.getBoolean("locationConsentShown", locationConsentShown);
            teamAdminChatInfoShown = prefs.getBoolean("teamAdminChatInfoShown", teamAdminChatInfoShown);
            androidPushPermission = prefs.getBoolean("androidPushPermission", androidPushPermission);
            showTeams = prefs.getBoolean("showTeams", showTeams); 
            devMode = prefs.getBoolean("devMode", devMode);

            hasAccount = prefs.getBoolean("hasAccount", hasAccount);

            crashlyticsFullClientLog = prefs.getBoolean("crashlyticsFullClientLog", crashlyticsFullClientLog);
            logToPreferences = prefs.getBoolean("logToPreferences", logToPreferences);

            settingsLanguage = prefs.getString("settingsLanguage", settingsLanguage);

            facebookImageURL = prefs.getString("facebookImageURL", facebookImageURL);
            googleImageURL = prefs.getString("googleImageURL", googleImageURL);

            crashedDuringAssetLoad = prefs.getBoolean("crashedDuringAssetLoad", crashedDuringAssetLoad);

            sendMailEnabled = getIntPref(prefs, "sendMailEnabled", sendMailEnabled);

            currentReward = getIntPref(prefs, "currentReward", currentReward);
            currentRewardMin = getIntPref(prefs, "currentRewardMin", currentRewardMin);
            currentRewardMax = getIntPref(prefs, "currentRewardMax", currentRewardMax);

            // The long field is stored and read as an int, so the default is cast down and values
            // outside the int range do not round-trip.
            appOpenAdIntervalSeconds = getIntPref(prefs, "appOpenAdIntervalSeconds", (int) appOpenAdIntervalSeconds);
            appTrackingStatus = getIntPref(prefs, "appTrackingStatus", appTrackingStatus);

            showRestCards = prefs.getBoolean("showRestCards", showRestCards);
            emojiEnabled = prefs.getBoolean("emojiEnabled", emojiEnabled);
            showReplays = prefs.getBoolean("showReplays", showReplays);
            showGameHistory = prefs.getBoolean("showGameHistory", showGameHistory);
            showExtendedStats = prefs.getBoolean("showExtendedStats", showExtendedStats);
            lastStake = prefs.getLong("lastStake", lastStake);

            dailyWheel = prefs.getString("dailyWheel", dailyWheel);
            videoWheel = prefs.getString("videoWheel", videoWheel);
            dailyFreeSpinQuota = getIntPref(prefs, "dailyFreeSpinQuota", dailyFreeSpinQuota);
            dailyFreeSpinsUsedToday = getIntPref(prefs, "dailyFreeSpinsUsedToday", dailyFreeSpinsUsedToday);
            videoSpinsUsedToday = getIntPref(prefs, "videoSpinsUsedToday", videoSpinsUsedToday);
            lastFreeSpinDate = prefs.getString("lastFreeSpinDate", lastFreeSpinDate);
            lastWheelProgressDate = prefs.getString("lastWheelProgressDate", lastWheelProgressDate);
            bonusFreeSpinPending = prefs.getBoolean("bonusFreeSpinPending", bonusFreeSpinPending);

            consentGivenUser = prefs.getString("consentGivenUser", consentGivenUser);

            remoteSettings = prefs.getString("remoteSettings", remoteSettings);
            firebaseRemoteConfigString = prefs.getString("firebaseRemoteConfigString", firebaseRemoteConfigString);
            // Called only after both remote config strings have been read, so any parse sees the
            // loaded values.
            parseRemoteConfigInBackground();

            consentDeclined = prefs.getBoolean("consentDeclined", consentDeclined);
            doubleTap = prefs.getBoolean("doubleTap", doubleTap);
            autoSwitch = prefs.getBoolean("autoSwitch", autoSwitch);
            doubleStakeEnabled = prefs.getBoolean("doubleStakeEnabled", doubleStakeEnabled);

            saveGameState = prefs.getBoolean("saveGameState", saveGameState);
            showGameMessages = prefs.getBoolean("showGameMessages", showGameMessages);

            firebaseInviteID = prefs.getString("firebaseInviteID", firebaseInviteID);
            desktopCode = prefs.getString("desktopCode", desktopCode);
            accountCode = prefs.getString("accountCode", accountCode);
            friendshipCode = prefs.getString("friendshipCode", friendshipCode);

            // A stored game state survives only if its JSON has a "version" field that is at least
            // Globals.GAMESTATE_VERSION. For example, a state saved with version 3 is dropped to
            // null when the constant is 4, so raising the constant discards every saved game.
            gameState = prefs.getString("gameState", gameState);
            if (gameState != null) {
                JSONObject gameStateJSON = new JSONObject(gameState);
                if (!gameStateJSON.has("version") || gameStateJSON.getInt("version") < Globals.GAMESTATE_VERSION) {
                    SchnopsnLog.i("set gamestate = null, old version");
                    gameState = null;
                }
            }

            // Unlike the other reads, this has no field default, so a missing key gives an empty
            // string rather than the current billingBoxData.
            billingBoxData = prefs.getString("billingBoxData");

            loadEmojis();

            loadRewardStats();
            // Set only after every read, including the reward stats, has run. It stays false when
            // prefs is null.
            preferencesLoaded = true;
        }
    }

    /**
     * Reads the twelve ad request, fill and show counters. Each missing key keeps the counter's
     * current in-memory value, so calling this again does not reset counters that were never
     * saved.
     */
    public void loadRewardStats() {
        getPreferences();

        if (prefs != null) {
            interstitial_requests = prefs.getLong("interstitial_requests",
                    interstitial_requests);
            interstitial_filled = prefs.getLong("interstitial_filled",
                    interstitial_filled);
            interstitial_optimized_requests = prefs.getLong("interstitial_optimized_requests",
                    interstitial_optimized_requests);
            interstitial_optimized_filled = prefs.getLong("interstitial_optimized_filled",
                    interstitial_optimized_filled);
            rewarded_requests = prefs.getLong("rewarded_requests",
                    rewarded_requests);
            rewarded_filled = prefs.getLong("rewarded_filled",
                    rewarded_filled);
            rewarded_optimized_requests = prefs.getLong("rewarded_optimized_requests",
                    rewarded_optimized_requests);
            rewarded_optimized_filled = prefs.getLong("rewarded_optimized_filled",
                    rewarded_optimized_filled);
            rewarded_optimized_shown = prefs.getLong("rewarded_optimized_shown",
                    rewarded_optimized_shown);
            rewarded_shown = prefs.getLong("rewarded_shown",
                    rewarded_shown);
            interstitial_shown = prefs.getLong("interstitial_shown",
                    interstitial_shown);
            interstitial_optimized_shown = prefs.getLong("interstitial_optimized_shown",
                    interstitial_optimized_shown);
        }
    }

    /**
     * Writes the same twelve keys that loadRewardStats reads. A key renamed in one method but not
     * the other makes that counter restart from its in-memory value on the next load.
     */
    public void saveRewardStats() {
        syncPrefs(new PrevSyncInterface() {
            @Override
            public void sync(Preferences pref) {
                putPrefsLong(pref, "interstitial_requests", interstitial_requests);
                putPrefsLong(pref, "interstitial_filled", interstitial_filled);
                putPrefsLong(pref, "interstitial_optimized_requests", interstitial_optimized_requests);
                putPrefsLong(pref, "interstitial_optimized_filled", interstitial_optimized_filled);
                putPrefsLong(pref, "rewarded_requests", rewarded_requests);
                putPrefsLong(pref, "rewarded_filled", rewarded_filled);
                putPrefsLong(pref, "rewarded_optimized_requests", rewarded_optimized_requests);
                putPrefsLong(pref, "rewarded_optimized_filled", rewarded_optimized_filled);
                putPrefsLong(pref, "rewarded_optimized_shown", rewarded_optimized_shown);
                putPrefsLong(pref, "rewarded_shown", rewarded_shown);
                putPrefsLong(pref, "interstitial_shown", interstitial_shown);
                putPrefsLong(pref, "interstitial_optimized_shown", interstitial_optimized_shown);
            }
        });
    }
}

package com.galmemex.schnopsn.utility;
import com.badlogic.gdx.Preferences;
import com.galmemex.schnopsn.GameListener;

public class SchnopsnSettingsData {

    private boolean debugEnabled = false;

    //Strings
    private String fingerprint;
    private String playername;
    private String localref;
    private String birthday;
    private String gender;
    private String country;
    private String state;
    private String email;

    private Long serverUserID = 0L;

    private boolean chatenabled = true;
    private boolean challengeenabled = true;
    private boolean dailyChallengeEnabled = true;
    private boolean enableMessageImages = true;
    /**
     * These start as an empty string rather than null, as do consentGivenUser and
     * lastFreeSpinDate, while most other string fields start null.
     */
    private String lastShownChallengeId = "";
    private long lastSurveyDeclineTimestamp = 0L;

    private boolean showImage = true;


    private String fbuserid;
    private String appleuid;
    private String googleuid;
    private String fbAuthtoken;

    private String gcmDeviceToken;
    private String iosPushID;
    private Long countDownTime;
    private int myTotalPointsEasy;
    private int aiTotalPointsEasy;
    private int myTotalPointsMedium;
    private int aiTotalPointsMedium;
    private int myTotalPointsHard;
    private int aiTotalPointsHard;

    private int myTotalPointsMax;
    private int aiTotalPointsMax;

    /**
     * The length 4 is tied to the loop bound in savePreferences; all four arrays must keep the
     * same length.
     */
    private int[] aiStatPlayed = new int[4];
    private int[] aiStatWon = new int[4];
    private int[] aiStatWinStreak = new int[4];
    private int[] aiStatLongestWinStreak = new int[4];



    private String bummerlAIEasy;
    private String bummerlAIMedium;
    private String bummerlAIHard;
    private String bummerlAIMax;


    private String bummerlMyEasy;
    private String bummerlMyMedium;
    private String bummerlMyHard;
    private String bummerlMyMax;

    private int aiDifficulty;

    private boolean musicOn;
    private boolean soundsOn;
    private String deckType;

    private boolean countDirectionUp;
    private int cardSortOrder;
    private int gameSpeed;

    private String bkgnd;

    private String rid;

    private long ratedVersion;


    // 10 minutes
    private Long adDelaySeconds = 10 * 60L;
    /**
     * nAppStarts and countDownTime have no initializer, so they are null until they are set,
     * unlike serverUserID and adDelaySeconds. Both are still passed to putPrefsLong on every save.
     */
    private Long nAppStarts;

    private boolean vibrateEnabled;
    private boolean turnCardEnabled = true;
    private boolean showBummerlCounter = true;
    private boolean showRestCards = true;
    private boolean emojiEnabled = true;
    private String inviteFriendLink;
    private boolean feedbackLock = false;
    /**
     * This is an int, not a boolean, and it is saved with putPrefsInt.
     */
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

    private GameListener gl;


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

    private int premiumPromoTimestamp =  0;

    private String gameState;
    private boolean crashlyticsLogEnabled = true;
    private boolean crashlyticsFullClientLog = false;
    private boolean logToPreferences = false;
    private boolean locationSharingEnabled = false;
    private boolean locationConsentShown = false;
    private boolean teamAdminChatInfoShown = false;

    private String settingsLanguage;
    private long lastStake = 0;
    /**
     * The defaults place currentReward inside currentRewardMin..currentRewardMax (4 ≤ 5 ≤ 16).
     * Nothing shown here enforces that range once the values change.
     */
    private int currentReward = 5;
    private int currentRewardMin = 4;
    private int currentRewardMax = 16;
    private boolean hidePublicPosts = false;
    /**
     * These two fields have package access, unlike the rest, so other classes in this package can
     * read and write them directly. Both are still saved by savePreferences.
     */
    boolean appstartads;
    boolean rewardedInt;
    private int appTrackingStatus = 0;
    private long appOpenAdIntervalSeconds = 20;
    private long premiumDaysRemaining = -1;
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
    private String firebaseRemoteConfigString=null;
    /**
     * -1 is the starting value here, as it is for lastInterstitialShown, lastCredits,
     * lastCreditsInvite and premiumDaysRemaining, so it is kept apart from a stored 0.
     */
    private Long lastGameEnd= -1L;
    private Long lastInterstitialShown = -1L;

    private String lastFreeSpinDate = "";

    /**
     * Writes every persisted field to the libGDX Preferences through syncPrefs. A field that is
     * added to this class is not saved until it gets a put here.
     */
    public void savePreferences() {
        syncPrefs(new PrevSyncInterface() {
            @Override
            public void sync(Preferences pref) {
                putPrefsBool(pref, "vibrateEnabled", vibrateEnabled);
                putPrefsLong(pref, "premiumDaysRemaining", premiumDaysRemaining);
                putPrefsBool(pref, "pendingLegacyAdfreeClaim", pendingLegacyAdfreeClaim);
                putPrefsBool(pref, "aiTestIntroShown", aiTestIntroShown);
                putPrefsLong(pref, "nAppStarts", nAppStarts);

                putPrefsString(pref, "fingerprint", fingerprint);
                // These three values are also mirrored to the GameListener, under keys with a
                // "schnopsn" prefix that differ from the preference keys. This only happens when
                // gl is not null.
                if(gl != null) gl.putLocalKey("schnopsnFingerprint", fingerprint);
                putPrefsString(pref, "playername", playername);
                if(gl != null) gl.putLocalKey("schnopsnPlayername", playername);
                putPrefsString(pref, "localref", localref);
                if(gl != null) gl.putLocalKey("schnopsnLocalref", localref);
                putPrefsString(pref, "birthday", birthday);
                putPrefsString(pref, "gender", gender);
                putPrefsString(pref, "country", country);
                putPrefsString(pref, "state", state);
                putPrefsString(pref, "email", email);

                putPrefsBool(pref, "chatenabled", chatenabled);
                putPrefsBool(pref, "challengeenabled", challengeenabled);
                putPrefsBool(pref, "dailyChallengeEnabled", dailyChallengeEnabled);
                putPrefsBool(pref, "enableMessageImages", enableMessageImages);
                putPrefsString(pref, "lastShownChallengeId", lastShownChallengeId);
                putPrefsLong(pref, "lastSurveyDeclineTimestamp", lastSurveyDeclineTimestamp);

                putPrefsBool(pref, "showImage", showImage);

                putPrefsBool(pref, "musicOn", musicOn);
                putPrefsBool(pref, "fullscreen", fullscreen);
                putPrefsBool(pref, "soundsOn", soundsOn);
                putPrefsBool(pref, "countDirectionUp", countDirectionUp);
                putPrefsString(pref, "fbuserid", fbuserid, true);
                putPrefsString(pref, "appleuid", appleuid, true);
                putPrefsString(pref, "googleuid", googleuid, true);
                putPrefsString(pref, "fbAuthtoken", fbAuthtoken, true);
                putPrefsString(pref, "gcmDeviceToken", gcmDeviceToken);
                putPrefsString(pref, "iosPushID", iosPushID);
                putPrefsLong(pref, "countDownTime", countDownTime);
                putPrefsString(pref, "deckType", deckType);
                // A cardSortOrder of -1 is never written, so whatever value was stored before
                // stays in the preferences; every other value is written on every save.
                if (cardSortOrder != -1) {
                    putPrefsInt(pref, "cardSortOrder", cardSortOrder);
                }
                putPrefsInt(pref, "gameSpeed", gameSpeed);
                putPrefsString(pref, "bkgnd", bkgnd);

                putPrefsLong(pref, "adDelaySeconds", adDelaySeconds);

                putPrefsLong(pref, "serverUserID", serverUserID);

                putPrefsString(pref, "rid", rid);
                putPrefsLong(pref, "ratedVersion", ratedVersion);

                putPrefsInt(pref, "aiTotalPointsEasy", aiTotalPointsEasy);
                putPrefsInt(pref, "myTotalPointsEasy", myTotalPointsEasy);

                putPrefsInt(pref, "aiTotalPointsMedium", aiTotalPointsMedium);
                putPrefsInt(pref, "myTotalPointsMedium", myTotalPointsMedium);

                putPrefsInt(pref, "aiTotalPointsHard", aiTotalPointsHard);
                putPrefsInt(pref, "myTotalPointsHard", myTotalPointsHard);

                putPrefsInt(pref, "aiTotalPointsMax", aiTotalPointsMax);
                putPrefsInt(pref, "myTotalPointsMax", myTotalPointsMax);

                // The bound 4 matches the length of the four aiStat arrays and builds keys
                // "aiStatPlayed0" to "aiStatPlayed3", and so on. Changing the array size without
                // changing this bound drops entries or throws ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 4; i++) {
                    putPrefsInt(pref, "aiStatPlayed" + i, aiStatPlayed[i]);
                    putPrefsInt(pref, "aiStatWon" + i, aiStatWon[i]);
                    putPrefsInt(pref, "aiStatWinStreak" + i, aiStatWinStreak[i]);
                    putPrefsInt(pref, "aiStatLongestWinStreak" + i, aiStatLongestWinStreak[i]);
                }

                putPrefsInt(pref, "aiDifficulty", aiDifficulty);
                putPrefsInt(pref, "numBonusWasDone", numBonusWasDone);
                putPrefsInt(pref, "numGamesFinished", numGamesFinished);

                putPrefsBool(pref, "onboardingCompleteLogged", onboardingCompleteLogged);
                putPrefsLong(pref, "lastAccountNudgeTime", lastAccountNudgeTime);
                putPrefsLong(pref, "lastInviteCardTime", lastInviteCardTime);
                putPrefsInt(pref, "numInviteCardsShown", numInviteCardsShown);
                putPrefsInt(pref, "numInviteCardsDismissed", numInviteCardsDismissed);
                putPrefsLong(pref, "lastInviteSharedTime", lastInviteSharedTime);
                putPrefsInt(pref, "numAccountNudgesShown", numAccountNudgesShown);
                putPrefsLong(pref, "lastPremiumUpsellTime", lastPremiumUpsellTime);
                putPrefsInt(pref, "numPremiumUpsellsShown", numPremiumUpsellsShown);
                putPrefsInt(pref, "numPremiumUpsellsDismissed", numPremiumUpsellsDismissed);
                putPrefsLong(pref, "numForcedAdsShownTotal", numForcedAdsShownTotal);
                putPrefsLong(pref, "forcedAdsAtLastPremiumUpsell", forcedAdsAtLastPremiumUpsell);
                putPrefsLong(pref, "lastPremiumRenewTime", lastPremiumRenewTime);
                putPrefsInt(pref, "numPremiumRenewsShown", numPremiumRenewsShown);



                // The bummerl strings pass through cutString before they are stored; every other
                // string is written as it is.
                putPrefsString(pref, "bummerlMyEasy", cutString(bummerlMyEasy));
                putPrefsString(pref, "bummerlMyMedium", cutString(bummerlMyMedium));
                putPrefsString(pref, "bummerlMyHard", cutString(bummerlMyHard));


                putPrefsString(pref, "bummerlAIEasy", cutString(bummerlAIEasy));
                putPrefsString(pref, "bummerlAIMedium", cutString(bummerlAIMedium));
                putPrefsString(pref, "bummerlAIHard", cutString(bummerlAIHard));
                putPrefsString(pref, "bummerlMyMax", cutString(bummerlMyMax));
                putPrefsString(pref, "bummerlAIMax", cutString(bummerlAIMax));

                putPrefsInt(pref, "lastMinElo", lastMinElo);
                putPrefsInt(pref, "lastMaxElo", lastMaxElo);
                // The key is "lastCredits2", not the field name, and line 296 uses
                // "lastCreditsInvite2" in the same way. Code that reads these values must use the
                // same suffixed keys.
                putPrefsInt(pref, "lastCredits2", lastCredits);
                putPrefsLong(pref, "lastGameEnd", lastGameEnd);
                putPrefsLong(pref, "lastInterstitialShown", lastInterstitialShown);
                putPrefsInt(pref, "lastCreditsInvite2", lastCreditsInvite);
                putPrefsInt(pref, "premiumPromoTimestamp", premiumPromoTimestamp);
                putPrefsBool(pref, "turnCardEnabled", turnCardEnabled);
                putPrefsBool(pref, "httpDebug", httpDebug);
                putPrefsBool(pref, "appstartads", appstartads);
                putPrefsBool(pref, "rewardedInt", rewardedInt);
                putPrefsBool(pref, "showBummerlCounter", showBummerlCounter);
                putPrefsBool(pref, "crashedDuringAssetLoad", crashedDuringAssetLoad);

                putPrefsInt(pref, "sendMailEnabled", sendMailEnabled);

                putPrefsInt(pref, "currentReward", currentReward);
                putPrefsInt(pref, "currentRewardMin", currentRewardMin);
                putPrefsInt(pref, "currentRewardMax", currentRewardMax);

                putPrefsString(pref, "remoteSettings", remoteSettings);

                putPrefsString(pref, "firebaseRemoteConfigString", firebaseRemoteConfigString);
                putPrefsString(pref, "dailyWheel", dailyWheel);
                putPrefsString(pref, "videoWheel", videoWheel);
                putPrefsInt(pref, "dailyFreeSpinQuota", dailyFreeSpinQuota);
                putPrefsInt(pref, "dailyFreeSpinsUsedToday", dailyFreeSpinsUsedToday);
                putPrefsString(pref, "lastFreeSpinDate", lastFreeSpinDate);
                putPrefsString(pref, "lastWheelProgressDate", lastWheelProgressDate);
                putPrefsBool(pref, "bonusFreeSpinPending", bonusFreeSpinPending);
                // The field is a long but is stored as an int, so a value above Integer.MAX_VALUE
                // would be cut to its low 32 bits. Whatever reads this key must read it back as an
                // int.
                putPrefsInt(pref, "appOpenAdIntervalSeconds", (int)appOpenAdIntervalSeconds);
                putPrefsInt(pref, "appTrackingStatus", appTrackingStatus);
                putPrefsBool(pref, "showRestCards", showRestCards);
                putPrefsBool(pref, "emojiEnabled", emojiEnabled);
                putPrefsBool(pref, "showReplays", showReplays);
                putPrefsBool(pref, "showGameHistory", showGameHistory);
                putPrefsBool(pref, "showExtendedStats", showExtendedStats);
                putPrefsLong(pref, "lastStake", lastStake);
                putPrefsString(pref, "consentGivenUser", consentGivenUser);
                putPrefsBool(pref, "consentDeclined", consentDeclined);
                putPrefsBool(pref, "doubleTap", doubleTap);
                putPrefsBool(pref, "autoSwitch", autoSwitch);
                putPrefsBool(pref, "doubleStakeEnabled", doubleStakeEnabled);
                putPrefsBool(pref, "autoAnnounce", autoAnnounce);
                putPrefsBool(pref, "hideRewarded", hideRewarded);

                putPrefsString(pref, "inviteTeamLink", inviteTeamLink);
                putPrefsString(pref, "inviteUserLink", inviteUserLink);
                putPrefsString(pref, "inviteFriendLink", inviteFriendLink);
                putPrefsBool(pref, "saveGameState", saveGameState);
                putPrefsBool(pref, "showGameMessages", showGameMessages);

                putPrefsString(pref, "firebaseInviteID", firebaseInviteID);
                putPrefsString(pref, "gameState", gameState);
                putPrefsBool(pref, "feedbackLock", feedbackLock);
                putPrefsBool(pref, "hidePublicPosts", hidePublicPosts);
                putPrefsBool(pref, "debugEnabled", debugEnabled);
                putPrefsBool(pref, "crashlyticsLogEnabled", crashlyticsLogEnabled);

                putPrefsBool(pref, "androidPushPermission", androidPushPermission);
                putPrefsBool(pref, "locationSharingEnabled", locationSharingEnabled);
                putPrefsBool(pref, "locationConsentShown", locationConsentShown);
                putPrefsBool(pref, "teamAdminChatInfoShown", teamAdminChatInfoShown);
                putPrefsBool(pref, "showTeams", showTeams);
                putPrefsBool(pref, "devMode", devMode);
                putPrefsBool(pref, "hasAccount", hasAccount);
                putPrefsBool(pref, "crashlyticsFullClientLog", crashlyticsFullClientLog);
                putPrefsBool(pref, "logToPreferences", logToPreferences);

                putPrefsString(pref, "desktopCode", desktopCode);
                putPrefsString(pref, "accountCode", accountCode);
                putPrefsString(pref, "friendshipCode", friendshipCode);
                putPrefsString(pref, "settingsLanguage", settingsLanguage);
                putPrefsString(pref, "facebookImageURL", facebookImageURL, true);
                putPrefsString(pref, "googleImageURL", googleImageURL, true);
                putPrefsString(pref, "billingBoxData", billingBoxData);

                // This runs inside the same sync callback and after every put, so it sees the
                // values that were just written.
                initGlobals();
            }
        });
    }

}

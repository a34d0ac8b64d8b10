package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.socket.WebSocketConnector;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SchnopsnSettingsData {
    /**
     * There is no constant for level 2. Difficulty checks treat every value other than 0, 1 and 3
     * as hard.
     */
    public static int AI_EASY = 0;
    public static int AI_MEDIUM = 1;
    public static int AI_MAX = 3;

    public static String aiEasyName = "Coco";
    public static String aiMediumName = "Mundl";
    /**
     * This is the name getAIName returns for the hard level.
     */
    public static String aiMediumHard = "Einstein";
    public static String aiMaxName = "Neuron";

    private String bummerlMyEasy;
    private String bummerlAIEasy;
    private String bummerlAIMedium;
    private String bummerlMyMedium;
    private String bummerlAIHard;
    private String bummerlMyHard;
    private String bummerlAIMax;
    private String bummerlMyMax;


    private String fingerprint;
    private String localref;
    private Long versionNumber;

    private String birthday;
    private String gender;
    private String country;
    private String state;
    private String email;
    /**
     * 0 means no server account; see isUserKnown and resetOnlineSettings.
     */
    private Long serverUserID = 0L;
    private String appleuid;
    private String googleuid;
    private String iosPushID;

    private boolean preferencesLoaded = false;

    private int myTotalPointsEasy;
    private int aiTotalPointsEasy;

    private int myTotalPointsMedium;
    private int aiTotalPointsMedium;

    private int myTotalPointsHard;
    private int aiTotalPointsHard;

    private int myTotalPointsMax;
    private int aiTotalPointsMax;

    // Per-AI-difficulty cumulative offline game stats, indexed by level (0..3).
    private int[] aiStatPlayed = new int[4];
    private int[] aiStatWon = new int[4];
    private int[] aiStatWinStreak = new int[4];
    private int[] aiStatLongestWinStreak = new int[4];

    private int aiDifficulty;

    private String deckType;
    private String rid;
    // Set on an account switch; consumed by setRid() to reset the message sequence
    // and the WebSocket for the new rid. Transient: one switch, one reset.
    private transient boolean accountSwitchPending = false;


    private long ratedVersion;
    private Long nAppStarts;
    private boolean vibrateEnabled;

    private boolean debugAdFree;

    private LinkedList<String> stakeString;
    private LinkedList<String> eloMinString;
    private LinkedList<String> eloMaxString;


    private boolean autoAnnounce;

    private GameListener gl;
    private int numBonusWasDone;
    private int numGamesFinished; // total games finished

    // ---- Onboarding: account nudge ----
    private boolean onboardingCompleteLogged;
    /**
     * Set by markAccountNudgeShown together with numAccountNudgesShown.
     */
    private long lastAccountNudgeTime;        // ms epoch of last nudge show, 0 = never
    private int numAccountNudgesShown;        // lifetime nudges shown

    // ---- Invite card ----
    private long lastInviteCardTime;      // ms epoch of last invite-card show, 0 = never
    private int numInviteCardsShown;      // lifetime invite cards shown
    private int numInviteCardsDismissed;  // lifetime dismissals
    private long lastInviteSharedTime;    // ms epoch of last share, 0 = never

    // ---- adfree / premium upsell ----
    private int numPremiumUpsellsShown;     // lifetime upsells shown (not used for the backoff)
    private int numPremiumUpsellsDismissed; // drives the backoff in requiredAdsSinceLastPremiumUpsell
    private long lastPremiumUpsellTime; // ms epoch of last premium upsell show, 0 = never

    // ---- Forced ads ----
    private long numForcedAdsShownTotal;            // lifetime forced ads shown
    private long forcedAdsAtLastPremiumUpsell;      // snapshot at the last upsell show -> "last shown X ads ago"

    // Days since premium expired; -1 = unknown or never.
    private long premiumExpiredDaysAgo = -1;
    // Premium renew reminder state; reset by resetPremiumRenews.
    private long lastPremiumRenewTime;   // ms epoch of last premium renew show, 0 = never
    private int  numPremiumRenewsShown;  // lifetime premium renew reminders shown

    private String phoneLanguage;

    private boolean couponEnabled = false;
    private boolean latestVersioniOS = true;

    /**
     * Epoch seconds cast to int, unlike the ms fields elsewhere in this class.
     */
    private int premiumPromoTimestamp = 0;
    /**
     * -1 means no premium. Purchases set 9999 for ad-free or 30 for premium.
     */
    private long premiumDaysRemaining = -1;
    /**
     * -1 until saveLastGameEnd first runs. After that it holds ms epoch.
     */
    private Long lastGameEnd = -1L;
    private Long lastInterstitialShown = -1L;

    /**
     * Keeps the last 100 characters, so a 250-character input returns characters 150 to 249. The
     * input must be non-null.
     */
    public String cutString(String inputString) {
        final int max = 100;
        if (max > inputString.length()) {
            return inputString;
        } else {
            return inputString.substring(inputString.length() - max);
        }
    }

    /**
     * The timestamp is in seconds, not ms. While it is still 0 the result is the full
     * epoch-seconds value, so a promo that was never shown reads as very long ago.
     */
    public int lastPremiumPromoSecondsAgo() {
        Date now = new Date();
        long seconds = (now.getTime() / 1000);

        return (int) (seconds - premiumPromoTimestamp);
    }

    public void makePremiumPromoTimestamp() {
        Date now = new Date();
        long seconds = (now.getTime() / 1000);

        premiumPromoTimestamp = (int) seconds;

        savePreferences();
    }


    public void saveLastGameEnd() {
        lastGameEnd = new Date().getTime();
        savePreferences();
    }

    /**
     * A null date means now. Unlike saveLastGameEnd, this does not call savePreferences.
     */
    public void saveLastInterstitialShown(Date inDate) {
        if (inDate != null) {
            lastInterstitialShown = inDate.getTime();
        } else {
            lastInterstitialShown = new Date().getTime();
        }
    }

    /**
     * Levels 0, 1 and 3 have their own branch. Any other value, including 2, lands in the hard
     * bucket. Every call is saved.
     */
    public void updateScore(int addMyPoints, int addAIPoints) {
        if (aiDifficulty == AI_EASY) {
            bummerlMyEasy += getResultChar(addAIPoints);
            bummerlAIEasy += getResultChar(addMyPoints);

            aiTotalPointsEasy += addAIPoints;
            myTotalPointsEasy += addMyPoints;
        } else if (aiDifficulty == AI_MEDIUM) {
            bummerlMyMedium += getResultChar(addAIPoints);
            bummerlAIMedium += getResultChar(addMyPoints);

            aiTotalPointsMedium += addAIPoints;
            myTotalPointsMedium += addMyPoints;
        } else if (aiDifficulty == AI_MAX) {
            bummerlMyMax += getResultChar(addAIPoints);
            bummerlAIMax += getResultChar(addMyPoints);

            aiTotalPointsMax += addAIPoints;
            myTotalPointsMax += addMyPoints;
        } else { // hard
            bummerlMyHard += getResultChar(addAIPoints);
            bummerlAIHard += getResultChar(addMyPoints);

            aiTotalPointsHard += addAIPoints;
            myTotalPointsHard += addMyPoints;
        }
        SchnopsnLog.v("My Easy is " + bummerlMyEasy);
        savePreferences();
    }

    // Increments cumulative per-level AI stats and tracks the rolling win streak (a loss resets it).
    public void recordAiGameResult(int level, boolean won) {
        if (level < 0 || level >= 4) {
            return;
        }
        aiStatPlayed[level]++;
        if (won) {
            aiStatWon[level]++;
            aiStatWinStreak[level]++;
            if (aiStatWinStreak[level] > aiStatLongestWinStreak[level]) {
                aiStatLongestWinStreak[level] = aiStatWinStreak[level];
            }
        } else {
            aiStatWinStreak[level] = 0;
        }
        savePreferences();
    }

    public int getAiStatPlayed(int level) {
        return (level >= 0 && level < 4) ? aiStatPlayed[level] : 0;
    }

    public int getAiStatWon(int level) {
        return (level >= 0 && level < 4) ? aiStatWon[level] : 0;
    }

    public int getAiStatLongestWinStreak(int level) {
        return (level >= 0 && level < 4) ? aiStatLongestWinStreak[level] : 0;
    }

    /**
     * Only 4, 2 and 1 produce a letter. Any other count, such as 0 or 3, appends nothing to the
     * bummerl string.
     */
    public String getResultChar(int numPoints) {
        if (numPoints == 4) {
            return "R";
        } else if (numPoints == 2) {
            return "S";
        } else if (numPoints == 1) {
            return "B";
        } else {
            return "";
        }
    }

    /**
     * Profile fields go back to fixed placeholder values, and serverUserID goes back to 0, which
     * isUserKnown reads as unknown.
     */
    public void resetOnlineSettings(boolean cleanDevice) {
        // Without cleanDevice the device identity (fingerprint/localref) is kept.
        appleuid = null;
        googleuid = null;
        birthday = "1900-01-01";
        gender = "UNSPECIFIED";
        country = "OTHERS";
        state = "";
        email = "";
        serverUserID = 0L;
        // Only the else branch calls savePreferences here. The cleanDevice branch hands off to
        // initFingerprintAndLocalRef after blanking both ids.
        if (cleanDevice) {
            // reset the device identity
            localref = "";
            fingerprint = "";
            initFingerprintAndLocalRef(gl);
        } else {
            savePreferences();
        }
    }


    public LinkedList<Integer> getStake() {
        return stake;
    }

    public LinkedList<Integer> getElo() {
        return elo;
    }

    public void setElo(LinkedList<Integer> elo) {
        this.elo = elo;
    }

    public LinkedList<String> getEloMinString() {
        return eloMinString;
    }

    public void setEloMinString(LinkedList<String> eloMinString) {
        this.eloMinString = eloMinString;
    }

    public LinkedList<String> getEloMaxString() {
        return eloMaxString;
    }

    public void setEloMaxString(LinkedList<String> eloMaxString) {
        this.eloMaxString = eloMaxString;
    }

    public LinkedList<String> getStakeString() {
        return stakeString;
    }

    public Long getServerUserID() {
        return serverUserID;
    }

    public void setServerUserID(Long serverUserID) {
        this.serverUserID = serverUserID;
        savePreferences();
    }

    public String getRid() {
        return rid;
    }

    /**
     * The rid is assigned and saved before the switch reset, so the log line and the WebSocket
     * rebind both see the new rid.
     */
    public void setRid(String rid) {
        this.rid = rid;
        savePreferences();
        if (accountSwitchPending) {
            // The flag is cleared before either reset runs, so a failure in one of them does not
            // repeat the reset on the next setRid call.
            accountSwitchPending = false;

            // 1) Reset the message sequence for the new rid.
            try {
                MessageManager.getInstance().resetSequenceForAccountSwitch();
            } catch (Exception e) {
                SchnopsnLog.v("Sequence reset on account switch failed: " + e.getMessage());
            }

            // 2) Reset a live WebSocket so it rebinds under the new rid.
            try {
                WebSocketConnector wsc = WebSocketConnector.getInstance();
                // An idle socket is left alone and binds to the new rid whenever it next connects.
                if (wsc.isConnected() || wsc.isConnecting()) {
                    SchnopsnLog.v("Account switch: rid now " + this.rid + " \u2014 resetting WS to rebind under the new rid");
                    wsc.resetForRidChange();
                }
            } catch (Exception e) {
                SchnopsnLog.v("WS reset on account switch failed: " + e.getMessage());
            }
        }
    }

    public void updateRatedVersion() {
        ratedVersion = versionNumber;
    }

    public boolean hasAlreadyRatedVersion() {
        return ratedVersion == versionNumber.longValue();
    }

    /**
     * Uses the same level mapping as updateScore: anything other than 0, 1 or 3 reads the hard
     * totals.
     */
    public int getMyScore() {
        if (aiDifficulty == AI_EASY) {
            return myTotalPointsEasy;
        } else if (aiDifficulty == AI_MEDIUM) {
            return myTotalPointsMedium;
        } else if (aiDifficulty == AI_MAX) {
            return myTotalPointsMax;
        } else {
            return myTotalPointsHard;
        }
    }

    public int getAIScore() {
        if (aiDifficulty == AI_EASY) {
            return aiTotalPointsEasy;
        } else if (aiDifficulty == AI_MEDIUM) {
            return aiTotalPointsMedium;
        } else if (aiDifficulty == AI_MAX) {
            return aiTotalPointsMax;
        } else {
            return aiTotalPointsHard;
        }
    }

    /**
     * Uses the same fallback: any level other than 0, 1 or 3 gets the hard name.
     */
    public String getAIName() {
        if (aiDifficulty == AI_EASY) {
            return aiEasyName;
        } else if (aiDifficulty == AI_MEDIUM) {
            return aiMediumName;
        } else if (aiDifficulty == AI_MAX) {
            return aiMaxName;
        } else {
            return aiMediumHard;
        }
    }

    public String getDeckTyeCardPrefix() {
        // Any unrecognised deck type falls back to f2_. deckType must be non-null.
        if (deckType.equals("DECKTYPE_DD")) {
            return "";
        } else if (deckType.equals("DECKTYPE_FR")) {
            return "f1_";
        } else if (deckType.equals("DECKTYPE_MIX")) {
            return "f3_";
        } else if (deckType.equals("DECKTYPE_DDOLD")) {
            return "f4_";
        } else if (deckType.equals("DECKTYPE_MODERN")) {
            return "f5_";
        } else {
            return "f2_";
        }
    }

    public Long getnAppStarts() {
        return nAppStarts;
    }

    public void setnAppStarts(Long nAppStarts) {
        this.nAppStarts = nAppStarts;
    }

    /**
     * The debug flag forces ads on. Otherwise ads show only while premiumDaysRemaining is
     * negative, so 0 days remaining still counts as ad-free.
     */
    public boolean isAdEnabled() {
        if (SchnopsnDebug.adsOn) {
            return true;
        }
        return premiumDaysRemaining < 0;
    }

    public boolean isDebugAdFree() {
        return false;
    }

    public void setDebugAdFree(boolean debugAdFree) {
        this.debugAdFree = false;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    /**
     * 0 is the unknown-user value. serverUserID must be non-null, or the equals call throws.
     */
    public boolean isUserKnown() {
        return !serverUserID.equals(0L);
    }

    public String getAiImageName() {
        if (aiDifficulty == AI_EASY) {
            return "Coco";
        } else if (aiDifficulty == AI_MEDIUM) {
            return "Edmund";
        } else if (aiDifficulty == AI_MAX) {
            return "Neuron";
        } else {
            return "Albert";
        }
    }

    /**
     * Asset paths follow the same level mapping, with ai_albert as the fallback.
     */
    public String getAiImagePath() {
        String path = "png/ui/";
        if (aiDifficulty == AI_EASY) {
            return path + "ai_coco";
        } else if (aiDifficulty == AI_MEDIUM) {
            return path + "ai_edmund";
        } else if (aiDifficulty == AI_MAX) {
            return path + "ai_skynet";
        } else {
            return path + "ai_albert";
        }
    }

    public int getNumBonusWasDone() {
        return numBonusWasDone;
    }

    public void setNumBonusWasDone(int numBonusWasDone) {
        this.numBonusWasDone = numBonusWasDone;
    }

    public void addNumBonusWasDone() {
        numBonusWasDone++;
        savePreferences();
    }

    public int getNumGamesFinished() {
        return numGamesFinished;
    }

    public void addNumGamesFinished() {
        numGamesFinished++;
        savePreferences();
    }

    public boolean isOnboardingCompleteLogged() {
        return onboardingCompleteLogged;
    }

    public void setOnboardingCompleteLogged(boolean onboardingCompleteLogged) {
        this.onboardingCompleteLogged = onboardingCompleteLogged;
        savePreferences();
    }

    public long getLastInviteCardTime() {
        return lastInviteCardTime;
    }

    public int getNumInviteCardsShown() {
        return numInviteCardsShown;
    }

    public int getNumInviteCardsDismissed() {
        return numInviteCardsDismissed;
    }

    public long getLastInviteSharedTime() {
        return lastInviteSharedTime;
    }

    public void markInviteCardShown() {
        lastInviteCardTime = System.currentTimeMillis();
        numInviteCardsShown++;
        savePreferences();
    }

    public void markInviteCardDismissed() {
        numInviteCardsDismissed++;
        savePreferences();
    }

    public void markInviteShared() {
        lastInviteSharedTime = System.currentTimeMillis();
        savePreferences();
    }

    public long getLastAccountNudgeTime() {
        return lastAccountNudgeTime;
    }

    public int getNumAccountNudgesShown() {
        return numAccountNudgesShown;
    }

    public void markAccountNudgeShown() {
        lastAccountNudgeTime = System.currentTimeMillis();
        numAccountNudgesShown++;
        savePreferences();
    }

    public boolean accountNudgeEnabled() {
        return getBoolConfigValue("accountNudgeEnabled");
    }

    public long configAccountNudgeMinGames() {
        return getLongConfigValue("accountNudgeMinGames", 8L);
    }

    public long configAccountNudgeCooldownDays() {
        return getLongConfigValue("accountNudgeCooldownDays", 14L);
    }

    public long configAccountNudgeMaxShows() {
        return getLongConfigValue("accountNudgeMaxShows", 3L);
    }

    /**
     * Any nonzero config value enables the offer, and an absent value defaults to 1.
     */
    public boolean adfreeOfferEnabled() {
        return getLongConfigValue("adfreeOfferEnabled", 1L) != 0L;
    }

    public long configPremiumUpsellAfterAds() {
        return getLongConfigValue("premiumUpsellAfterAds", 3L);
    }

    public long configPremiumUpsellMinAdsBetween() {
        return getLongConfigValue("premiumUpsellMinAdsBetween", 20L);
    }

    public long configPremiumUpsellDismissBackoff() {
        return getLongConfigValue("premiumUpsellDismissBackoff", 150L);
    }

    public long requiredAdsSinceLastPremiumUpsell() {
        return requiredAdsSinceLastPremiumUpsell(configPremiumUpsellMinAdsBetween());
    }

    // Each dismissal multiplies the required ad gap by the backoff percentage (at least 1x), capped at 100000.
    public long requiredAdsSinceLastPremiumUpsell(long minAdsBetween) {
        double gap = minAdsBetween;
        double factor = Math.max(1.0, configPremiumUpsellDismissBackoff() / 100.0);
        // The loop also stops once the cap is reached, so a large dismissal count does no further
        // work.
        for (int i = 0; i < numPremiumUpsellsDismissed && gap < 100000.0; i++) {
            gap *= factor;
        }
        return (long) Math.min(gap, 100000.0);
    }

    public long getForcedAdsSinceLastPremiumUpsell() {
        // Floored at 0 so a snapshot above the current total never yields a negative count.
        // Example: total 57, snapshot 40 gives 17.
        return Math.max(0L, numForcedAdsShownTotal - forcedAdsAtLastPremiumUpsell);
    }

    public long getNumForcedAdsShownTotal() {
        return numForcedAdsShownTotal;
    }

    public void countForcedAdShown() {
        numForcedAdsShownTotal++;
        savePreferences();
    }

    public long configPremiumUpsellCooldownHours() {
        return getLongConfigValue("premiumUpsellCooldownHours", 24L);
    }

    public long configPremiumUpsellMaxDismissals() {
        return getLongConfigValue("premiumUpsellMaxDismissals", 6L);
    }

    public long configPremiumUpsellMinBummerls() {
        return getLongConfigValue("premiumUpsellMinBummerls", 5L);
    }

    public long getLastPremiumUpsellTime() {
        return lastPremiumUpsellTime;
    }

    public int getNumPremiumUpsellsShown() {
        return numPremiumUpsellsShown;
    }

    public int getNumPremiumUpsellsDismissed() {
        return numPremiumUpsellsDismissed;
    }

    /**
     * Records the show time and count, and snapshots the forced-ad total.
     */
    public void markPremiumUpsellShown() {
        lastPremiumUpsellTime = System.currentTimeMillis();
        numPremiumUpsellsShown++;
        // This snapshot is the baseline for getForcedAdsSinceLastPremiumUpsell.
        forcedAdsAtLastPremiumUpsell = numForcedAdsShownTotal;
        savePreferences();
    }

    public void markPremiumUpsellDismissed() {
        numPremiumUpsellsDismissed++;
        savePreferences();
    }

    /**
     * Saves only when the count actually changes, which avoids a redundant write.
     */
    public void resetPremiumUpsellDismissals() {
        if (numPremiumUpsellsDismissed != 0) {
            numPremiumUpsellsDismissed = 0;
            savePreferences();
        }
    }

    public boolean premiumRenewEnabled() {
        return getLongConfigValue("premiumRenewEnabled", 1L) != 0L;
    }

    public long configPremiumRenewAfterAds() {
        return getLongConfigValue("premiumRenewAfterAds", 1L);
    }

    public long configPremiumRenewMaxDaysAgo() {
        return getLongConfigValue("premiumRenewMaxDaysAgo", 90L);
    }

    public long configPremiumRenewIntervalDays() {
        return getLongConfigValue("premiumRenewIntervalDays", 7L);
    }

    public long configPremiumRenewFrequencyFactor() {
        return getLongConfigValue("premiumRenewFrequencyFactor", 2L);
    }

    public long configPremiumRenewMaxShows() {
        return getLongConfigValue("premiumRenewMaxShows", 3L);
    }

    public String configPremiumUpsellOfferGroup() {
        // Both a null value and a blank value fall back to adfree.
        String group = getStringConfigValue("premiumUpsellOfferGroup", "adfree");
        return (group != null && !group.trim().isEmpty()) ? group.trim() : "adfree";
    }

    /**
     * Unlike the upsell group, a null value yields an empty string rather than the default, and a
     * blank value stays empty.
     */
    public String configPremiumRenewOfferGroup() {
        String group = getStringConfigValue("premiumRenewOfferGroup", "premiumrenew");
        return group == null ? "" : group.trim();
    }

    /**
     * Returns empty if either the prefix or the tag is blank. Example: featuregate_ plus "
     * chatimage " gives featuregate_chatimage.
     */
    public String configFeatureGateOfferGroup(String featureTag) {
        String prefix = getStringConfigValue("featureGateOfferGroupPrefix", "featuregate_");
        if (prefix == null || prefix.trim().isEmpty()) {
            return "";
        }
        if (featureTag == null || featureTag.trim().isEmpty()) {
            return "";
        }
        return prefix.trim() + featureTag.trim();
    }

    /**
     * Entries are trimmed and blank entries are dropped, so "a, ,b," yields [a, b]. A blank value
     * yields an empty array.
     */
    public String[] configFeatureGateOfferFeatures() {
        String value = getStringConfigValue("featureGateOfferFeatures", "bluetooth,chatimage,custombackground,gamehistory");
        if (value == null || value.trim().isEmpty()) {
            return new String[0];
        }
        String[] parts = value.split(",");
        List<String> features = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                features.add(trimmed);
            }
        }
        return features.toArray(new String[0]);
    }

    public boolean offlineDoubleWinEnabled() {
        return getLongConfigValue("offlineDoubleWinEnabled", 1L) != 0L;
    }

    public long getPremiumExpiredDaysAgo() {
        return premiumExpiredDaysAgo;
    }

    public void setPremiumExpiredDaysAgo(long premiumExpiredDaysAgo) {
        this.premiumExpiredDaysAgo = premiumExpiredDaysAgo;
    }

    public long getLastPremiumRenewTime() {
        return lastPremiumRenewTime;
    }

    public int getNumPremiumRenewsShown() {
        return numPremiumRenewsShown;
    }

    public void markPremiumRenewShown() {
        lastPremiumRenewTime = System.currentTimeMillis();
        numPremiumRenewsShown++;
        savePreferences();
    }

    /**
     * Saves only when there is something to clear.
     */
    public void resetPremiumRenews() {
        if (numPremiumRenewsShown != 0 || lastPremiumRenewTime != 0L) {
            numPremiumRenewsShown = 0;
            lastPremiumRenewTime = 0L;
            savePreferences();
        }
    }

    public boolean isAutoAnnounce() {
        return autoAnnounce;
    }

    public void setAutoAnnounce(boolean autoAnnounce) {
        this.autoAnnounce = autoAnnounce;
    }

    public boolean isPreferencesLoaded() {
        return preferencesLoaded;
    }

    public void adFreePurchased() {
        SchnopsnLog.v("AD FREE PURCHASED, setting premiumDaysRemaining=unlimited");
        // 9999 serves as the unlimited value. The redeem message goes out only when logged on,
        // otherwise only the local value changes.
        setPremiumDaysRemaining(9999L);
        if (MessageManager.getInstance().isLoggedOn()) {
            MessageManager.getInstance().sendRedeemLevel(0L, "adfree");
        }
    }

    public void premiumPurchased() {
        // Set locally only. No server message is sent from here.
        SchnopsnLog.v("PREMIUM PURCHASED, setting premiumDaysRemaining=30 optimistically");
        setPremiumDaysRemaining(30L);
    }

    public String getIosPushID() {
        return iosPushID;
    }

    public void setIosPushID(String iosPushID) {
        this.iosPushID = iosPushID;
        savePreferences();
    }

    public String getBummerlMyEasy() {
        return bummerlMyEasy;
    }

    public String getBummerlAIEasy() {
        return bummerlAIEasy;
    }

    public String getBummerlAIMedium() {
        return bummerlAIMedium;
    }

    public String getBummerlAIHard() {
        return bummerlAIHard;
    }

    public String getBummerlMyMedium() {
        return bummerlMyMedium;
    }

    public String getBummerlMyHard() {
        return bummerlMyHard;
    }

    public String getBummerlAIMax() {
        return bummerlAIMax;
    }

    public String getBummerlMyMax() {
        return bummerlMyMax;
    }

    /**
     * These resets do not call savePreferences themselves.
     */
    public void resetBummerlAIEasy() {
        bummerlAIEasy = "";
        bummerlMyEasy = "";
        myTotalPointsEasy = 0;
        aiTotalPointsEasy = 0;
    }

    public void resetBummerlAIMedium() {
        bummerlAIMedium = "";
        bummerlMyMedium = "";
        myTotalPointsMedium = 0;
        aiTotalPointsMedium = 0;
    }

    public void resetBummerlAIHard() {
        bummerlAIHard = "";
        bummerlMyHard = "";
        myTotalPointsHard = 0;
        aiTotalPointsHard = 0;
    }

    public void resetBummerlAIMax() {
        bummerlAIMax = "";
        bummerlMyMax = "";
        myTotalPointsMax = 0;
        aiTotalPointsMax = 0;
    }

    public String getPhoneLanguage() {
        return phoneLanguage;
    }

    public void setPhoneLanguage(String phoneLanguage) {
        this.phoneLanguage = phoneLanguage;
    }

    /**
     * Dev mode turns coupons on regardless of the stored flag.
     */
    public boolean isCouponEnabled() {
        return couponEnabled || isDevMode();
    }

    public void setCouponEnabled(boolean couponEnabled) {
        this.couponEnabled = couponEnabled;
    }

    public boolean isLatestVersioniOS() {
        return latestVersioniOS;
    }

    public void setLatestVersioniOS(boolean latestVersioniOS) {
        this.latestVersioniOS = latestVersioniOS;
    }
}

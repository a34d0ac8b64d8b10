package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Preferences;
import com.galmemex.schnopsn.communication.data.EmojiInventory;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SchnopsnSettingsData {

    private final static int PENDING_PURCHASE_MAX_ATTEMPTS = 6;

    // Cached parsed remote settings; volatile so readers always see the latest instance.
    private volatile ParsedRemoteSettings parsedRemoteSettings;

    /**
     * Keeps the source together with its parsed map, so both are swapped as one reference through
     * the volatile field and a reader never sees a map paired with another source.
     */
    private static final class ParsedRemoteSettings {
        final String source;
        final Map<String, String> values;

        ParsedRemoteSettings(String source, Map<String, String> values) {
            this.source = source;
            this.values = values;
        }
    }

    public static final String SUPPORT_APP_CODE = "schnopsn";

    boolean appstartads;
    boolean rewardedInt;

    /**
     * Starts at 0 and is stored as given, with no range check.
     */
    private int appTrackingStatus = 0;

    /**
     * -1 means premium has not expired. Activation in setPremiumDaysRemaining resets it to this
     * value.
     */
    private long premiumExpiredDaysAgo = -1;

    private String appleuid;
    private String googleuid;

    private List<String> defaultServerRequests = new ArrayList<>();

    private boolean turnCardEnabled = true;
    private boolean showBummerlCounter = true;
    private boolean showRestCards = true;
    private boolean emojiEnabled = true;
    private boolean feedbackLock = false;
    private boolean deletedUser = false;
    private boolean consentDeclined;
    private boolean doubleTap = false;
    private boolean autoSwitch = false;
    private boolean showReplays = true;
    private boolean showGameHistory = true;
    private boolean showExtendedStats = true;
    private boolean hasExtendedStats = false;
    private boolean httpDebug = false;
    private String localref;
    private boolean saveGameState = true;
    private boolean showGameMessages = true;

    private LinkedList<String> stakeStringRevenge;

    private int lastMinElo = 0;
    private int lastMaxElo = 0;
    /**
     * -1 is the start value, before any credits are stored.
     */
    private int lastCredits = -1;
    /**
     * -1 is the start value, as with lastCredits.
     */
    private int lastCreditsInvite = -1;

    private boolean crashedDuringAssetLoad = false;

    private String consentGivenUser = "";
    private String firebaseInviteID;
    private String desktopCode;
    private String gameState;
    private boolean userInviteEnabled = false;

    private boolean facebookUserInviteEnabled = false;
    private boolean crashlyticsLogEnabled = true;
    private boolean crashlyticsFullClientLog = false;
    private boolean logToPreferences = false;
    private boolean locationSharingEnabled = false;
    private boolean locationConsentShown = false;
    private boolean teamAdminChatInfoShown = false;

    private Preferences prefs;
    private boolean enableShare = false;
    private boolean enableBranchShareCred = false;
    private String myImageCached = null;
    private long hi24cred;
    private long hi24elo;
    private long hicred;
    private long hielo;
    private long hilevel;
    private long hitourn;
    private long hiworld;
    private boolean gameRunning = false;
    private String hiscoreServer = "https://scores.example";
    private String settingsLanguage;

    public long getAppOpenAdIntervalSeconds() {
        return appOpenAdIntervalSeconds;
    }

    public void setAppOpenAdIntervalSeconds(long appOpenAdIntervalSeconds) {
        this.appOpenAdIntervalSeconds = appOpenAdIntervalSeconds;
    }

    private long appOpenAdIntervalSeconds = 20;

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

    private String currency;

    private int currentReward = 5;
    private int currentRewardMin = 4;
    private int currentRewardMax = 16;
    /**
     * Starts at the default gap. Only the setter clamps, so the initial value is not checked
     * against the limits.
     */
    private int wallVideoMaxGap = CreditWallBoxLimits.DEFAULT_VIDEO_GAP;

    /** Limits for the credit wall video gap. */
    public static final class CreditWallBoxLimits {
        public static final int DEFAULT_VIDEO_GAP = 24;
        public static final int MAX_VIDEO_GAP = 50;
    }

    public int getWallVideoMaxGap() {
        return wallVideoMaxGap;
    }

    /**
     * Clamps to the range 0 to MAX_VIDEO_GAP. For example, 80 becomes 50, -3 becomes 0 and 24
     * stays 24.
     */
    public void setWallVideoMaxGap(int wallVideoMaxGap) {
        this.wallVideoMaxGap = Math.max(0, Math.min(wallVideoMaxGap, CreditWallBoxLimits.MAX_VIDEO_GAP));
    }

    private boolean hidePublicPosts = false;

    interface PrevSyncInterface {
        void sync(Preferences obj);
    }

    public String getAppleuid() {
        return appleuid;
    }

    public void setAppleuid(String appleuid) {
        this.appleuid = appleuid;
    }

    public String getGoogleuid() {
        return googleuid;
    }

    public void setGoogleuid(String googleuid) {
        this.googleuid = googleuid;
    }

    public boolean isGameRunning() {
        return gameRunning;
    }

    public void setGameRunning(boolean gameRunning) {
        this.gameRunning = gameRunning;
    }

    public int getAppTrackingStatus() {
        return appTrackingStatus;
    }

    public void setAppTrackingStatus(int appTrackingStatus) {
        this.appTrackingStatus = appTrackingStatus;
    }

    public int getLastMinElo() {
        return lastMinElo;
    }

    public void setLastMinElo(int lastMinElo) {
        this.lastMinElo = lastMinElo;
    }

    public int getLastMaxElo() {
        return lastMaxElo;
    }

    public void setLastMaxElo(int lastMaxElo) {
        this.lastMaxElo = lastMaxElo;
    }

    public int getLastCredits() {
        return lastCredits;
    }

    public void setLastCredits(int lastCredits) {
        this.lastCredits = lastCredits;
    }

    public int getLastCreditsInvite() {
        return lastCreditsInvite;
    }

    public void setLastCreditsInvite(int lastCreditsInvite) {
        this.lastCreditsInvite = lastCreditsInvite;
    }

    public boolean isTurnCardEnabled() {
        return turnCardEnabled;
    }

    public void setTurnCardEnabled(boolean turnCardEnabled) {
        this.turnCardEnabled = turnCardEnabled;
    }

    public boolean isShowBummerlCounter() {
        return showBummerlCounter;
    }

    public void setShowBummerlCounter(boolean showBummerlCounter) {
        this.showBummerlCounter = showBummerlCounter;
    }

    public LinkedList<Integer> getStakeRevenge() {
        return stakeRevenge;
    }

    public LinkedList<String> getStakeStringRevenge() {
        return stakeStringRevenge;
    }

    public boolean isCrashedDuringAssetLoad() {
        return crashedDuringAssetLoad;
    }

    /**
     * Saved at once, unlike most setters here, so the flag survives if the app dies right after.
     */
    public void setCrashedDuringAssetLoad(boolean crashedDuringAssetLoad) {
        this.crashedDuringAssetLoad = crashedDuringAssetLoad;
        savePreferences();
    }

    public boolean isFeedbackLock() {
        return feedbackLock;
    }

    public void setFeedbackLock(boolean feedbackLock) {
        this.feedbackLock = feedbackLock;
    }

    public boolean isShowRestCards() {
        return showRestCards;
    }

    public void setShowRestCards(boolean showRestCards) {
        this.showRestCards = showRestCards;
    }

    public boolean isDeletedUser() {
        return deletedUser;
    }

    public void setDeletedUser(boolean deletedUser) {
        this.deletedUser = deletedUser;
    }

    public String getConsentGivenUser() {
        return consentGivenUser;
    }

    public void setConsentGivenUser(String consentGivenUser) {
        this.consentGivenUser = consentGivenUser;
    }

    /**
     * Calls equals on the stored consent user, so that value must be non-null. A null localref
     * then compares as false.
     */
    public boolean consentUserMatches() {
        return getConsentGivenUser().equals(getLocalref());
    }

    /**
     * Binds consent to the current localref and clears any earlier decline in one saved step.
     */
    public void consentGiven() {
        consentGivenUser = localref;
        consentDeclined = false;
        savePreferences();
    }

    public boolean isConsentDeclined() {
        return consentDeclined;
    }

    public void setConsentDeclined(boolean consentDeclined) {
        this.consentDeclined = consentDeclined;
    }

    public boolean isDoubleTap() {
        return doubleTap;
    }

    public void setDoubleTap(boolean doubleTap) {
        this.doubleTap = doubleTap;
    }

    public String getDesktopCode() {
        return desktopCode;
    }

    /**
     * Saved immediately rather than waiting for the next general save.
     */
    public void setDesktopCode(String desktopCode) {
        this.desktopCode = desktopCode;
        savePreferences();
    }

    public String getFirebaseInviteID() {
        return firebaseInviteID;
    }

    /**
     * Saved immediately rather than waiting for the next general save.
     */
    public void setFirebaseInviteID(String firebaseInviteID) {
        this.firebaseInviteID = firebaseInviteID;
        savePreferences();
    }

    public boolean isAutoSwitch() {
        return autoSwitch;
    }

    public void setAutoSwitch(boolean autoSwitch) {
        this.autoSwitch = autoSwitch;
    }

    public boolean isShowGameMessages() {
        return showGameMessages;
    }

    public void setShowGameMessages(boolean showGameMessages) {
        this.showGameMessages = showGameMessages;
    }

    /**
     * Returns null when no state is stored. Otherwise it parses the stored string into a new
     * object on every call, so changes to the result do not alter the stored state.
     */
    public JSONObject getGameState() {
        if (gameState == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(gameState);
        SchnopsnLog.i("get gamestate " + jsonObject);
        return jsonObject;
    }

    /**
     * A non-null state goes through the full save. Null takes a separate path that removes the
     * "gameState" key, so a later load finds no stale state.
     */
    public void setGameState(String gameState) {
        this.gameState = gameState;
        if (gameState != null) {
            savePreferences();
        } else {
            SchnopsnLog.v("Clearing gameState");
            syncPrefs(pref -> {
                // The field is cleared again inside the sync callback, so the key removal and the
                // field agree even if something set it in between.
                this.gameState = null;
                pref.remove("gameState");
            });
        }

    }

    public boolean isUserInviteEnabled() {
        return userInviteEnabled;
    }

    public void setUserInviteEnabled(boolean userInviteEnabled) {
        this.userInviteEnabled = userInviteEnabled;
    }

    public boolean isSaveGameState() {
        return saveGameState;
    }

    public void setSaveGameState(boolean saveGameState) {
        this.saveGameState = saveGameState;
    }

    public boolean isCrashlyticsLogEnabled() {
        return crashlyticsLogEnabled;
    }

    public void setCrashlyticsLogEnabled(boolean crashlyticsLogEnabled) {
        this.crashlyticsLogEnabled = crashlyticsLogEnabled;
    }

    private boolean androidPushPermission = false;

    public boolean isAndroidPushPermission() {
        return androidPushPermission;
    }

    public void setAndroidPushPermission(boolean androidPushPermission) {
        this.androidPushPermission = androidPushPermission;
    }

    /**
     * Reads as false whenever isNearbyPlayersEnabled() is false, even if the stored flag is true.
     */
    public boolean getLocationSharingEnabled() {
        return isNearbyPlayersEnabled() && locationSharingEnabled;
    }

    /**
     * The stored flag can only become true while isNearbyPlayersEnabled() holds at the time of the
     * call.
     */
    public void setLocationSharingEnabled(boolean locationSharingEnabled) {
        this.locationSharingEnabled = isNearbyPlayersEnabled() && locationSharingEnabled;
    }

    public boolean getLocationConsentShown() {
        return locationConsentShown;
    }

    public void setLocationConsentShown(boolean locationConsentShown) {
        this.locationConsentShown = locationConsentShown;
    }

    public boolean isTeamAdminChatInfoShown() {
        return teamAdminChatInfoShown;
    }

    public void setTeamAdminChatInfoShown(boolean teamAdminChatInfoShown) {
        this.teamAdminChatInfoShown = teamAdminChatInfoShown;
    }

    public boolean isCrashlyticsFullClientLog() {
        return crashlyticsFullClientLog;
    }

    public void setCrashlyticsFullClientLog(boolean crashlyticsFullClientLog) {
        this.crashlyticsFullClientLog = crashlyticsFullClientLog;
    }

    public boolean isFacebookUserInviteEnabled() {
        return facebookUserInviteEnabled;
    }

    public void setFacebookUserInviteEnabled(boolean facebookUserInviteEnabled) {
        this.facebookUserInviteEnabled = facebookUserInviteEnabled;
    }

    public boolean isLogToPreferences() {
        return logToPreferences;
    }

    public void setLogToPreferences(boolean logToPreferences) {
        this.logToPreferences = logToPreferences;
    }

    /**
     * Returns the same flag as isEnableShare.
     */
    public boolean checkEnableShare() {
        return enableShare;
    }

    public boolean isEnableShare() {
        return enableShare;
    }

    public void setEnableShare(boolean enableShare) {
        this.enableShare = enableShare;
    }

    public boolean isEnableBranchShareCred() {
        return enableBranchShareCred;
    }

    public void setEnableBranchShareCred(boolean enableBranchShareCred) {
        this.enableBranchShareCred = enableBranchShareCred;
    }

    /**
     * Searches the list returned by getInstance(), not this object's field directly. The first
     * match wins and null means no such code.
     */
    public EmojiInventory getEmojiInventory(String code) {
        for (EmojiInventory emojiInventory : getInstance().getEmojis()) {
            if (emojiInventory.getEmoji().equals(code)) {
                return emojiInventory;
            }
        }
        return null;
    }

    public int getEmojiCount(String code) {
        EmojiInventory emojiInventory = getEmojiInventory(code);
        if (emojiInventory == null)
            return 0;
        return emojiInventory.getInventory();
    }

    /**
     * Unknown codes return 10000, while count and pack size fall back to 0.
     */
    public int getEmojiPrice(String code) {
        EmojiInventory emojiInventory = getEmojiInventory(code);
        if (emojiInventory == null)
            return 10000;
        return emojiInventory.getPrice();
    }

    public int getEmojiPackSize(String code) {
        EmojiInventory emojiInventory = getEmojiInventory(code);
        if (emojiInventory == null)
            return 0;
        return emojiInventory.getPacketSize();
    }

    List<EmojiInventory> emojis = new ArrayList<>();
	
	/**
	 * Returns the live list, so callers that modify it change what flushEmojis writes.
	 */
	public List<EmojiInventory> getEmojis() {
        return emojis;
    }

	/**
	 * Stores the given list itself, and later saves and loads work on that same list.
	 */
	public void setEmojis(List<EmojiInventory> emojis) {
        this.emojis = emojis;
    }

	public EmojiInventory findEmoji(String emoji) {
        for (EmojiInventory i : emojis) {
            if (i.getEmoji().equals(emoji)) {
                return i;
            }
        }
        return null;
	}

	/**
	 * Unknown codes are ignored and nothing is written. A known code rewrites the whole emoji list
	 * to preferences.
	 */
	public void saveEmoji(String emoji, int value) {
	    EmojiInventory i = findEmoji(emoji);
	    if (i != null) {
            i.setInventory(value);
            flushEmojis();
        }
    }

    /**
     * Serialises every entry into one JSON array under "emojis", which loadEmojis reads back.
     */
    public void flushEmojis() {
        JSONArray arr = new JSONArray();
        for (EmojiInventory i : emojis) {
            arr.put(i.toJSON());
        }
        syncPrefs(pref -> pref.putString("emojis", arr.toString()));
    }

	/**
	 * Merges stored entries into the in-memory list instead of replacing it. Known codes are
	 * updated in place, unknown ones are appended, and entries absent from storage are kept.
	 * Nothing happens when preferences are unavailable or the "emojis" key is missing.
	 */
	public void loadEmojis() {
        getPreferences();
        if (prefs != null) {
            String emostr = prefs.getString("emojis", null);
            if (emostr != null) {
                JSONArray arr = new JSONArray(emostr);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject ob = arr.getJSONObject(i);
                    String emo = ob.getString("emoji");
                    // A code that appears twice in the stored array is appended on its first
                    // occurrence and found on its second, so both entries are applied to one
                    // object.
                    EmojiInventory in = findEmoji(emo);
                    if (in != null) {
                        in.updateFromJSON(ob);
                    } else {
                        EmojiInventory inv = new EmojiInventory();
                        inv.setEmoji(emo);
                        inv.updateFromJSON(ob);
                        emojis.add(inv);
                    }
                }
            }
        }
	}

    public boolean isEmojiEnabled() {
        return emojiEnabled;
    }

    public void setEmojiEnabled(boolean emojiEnabled) {
        this.emojiEnabled = emojiEnabled;
    }

    public String getMyImageCached() {
        return myImageCached;
    }

    public void setMyImageCached(String myImageCached) {
        this.myImageCached = myImageCached;
    }

    public List<String> getDefaultServerRequests() {
        return defaultServerRequests;
    }

    public void setDefaultServerRequests(List<String> defaultServerRequests) {
        this.defaultServerRequests = defaultServerRequests;
    }

    public long getHi24cred() {
        return hi24cred;
    }

    public void setHi24cred(long hi24cred) {
        this.hi24cred = hi24cred;
    }

    public long getHi24elo() {
        return hi24elo;
    }

    public void setHi24elo(long hi24elo) {
        this.hi24elo = hi24elo;
    }

    public long getHicred() {
        return hicred;
    }

    public void setHicred(long hicred) {
        this.hicred = hicred;
    }

    public long getHielo() {
        return hielo;
    }

    public void setHielo(long hielo) {
        this.hielo = hielo;
    }

    public long getHilevel() {
        return hilevel;
    }

    public void setHilevel(long hilevel) {
        this.hilevel = hilevel;
    }

    public long getHitourn() {
        return hitourn;
    }

    public void setHitourn(long hitourn) {
        this.hitourn = hitourn;
    }

    public String getHiscoreServer() {
        return hiscoreServer;
    }

    public void setHiscoreServer(String hiscoreServer) {
        this.hiscoreServer = hiscoreServer;
    }

    public String getSettingsLanguage() {
        return settingsLanguage;
    }

    public void setSettingsLanguage(String settingsLanguage) {
        this.settingsLanguage = settingsLanguage;
    }

    // status: 1 = requested, 2 = filled, 3 = shown
    public void increaseAdStats(int types, int status) {
        if (types == 3) {
            if (status == 1)
                rewarded_requests++;
            if (status == 2)
                rewarded_filled++;
            if (status == 3) rewarded_shown++;
        }
        if (types == 6) {
            if (status == 1) rewarded_optimized_requests++;
            if (status == 2) rewarded_optimized_filled++;
            if (status == 3) rewarded_optimized_shown++;
        }
        if (types == 1) {
            if (status == 1)
                interstitial_requests++;
            if (status == 2)
                interstitial_filled++;
            if (status == 3)
                interstitial_shown++;

        }
        if (types == 4) {
            if (status == 1)
                interstitial_optimized_requests++;
            if (status == 2)
                interstitial_optimized_filled++;
            if (status == 3) interstitial_optimized_shown++;
        }
        saveRewardStats();
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isShowReplays() {
        return showReplays;
    }

    public void setShowReplays(boolean showReplays) {
        this.showReplays = showReplays;
    }

    public boolean isShowGameHistory() {
        return showGameHistory;
    }

    public void setShowGameHistory(boolean showGameHistory) {
        this.showGameHistory = showGameHistory;
    }

    public boolean isShowExtendedStats() {
        return showExtendedStats;
    }

    public void setShowExtendedStats(boolean showExtendedStats) {
        this.showExtendedStats = showExtendedStats;
    }

    public boolean isHasExtendedStats() {
        return hasExtendedStats;
    }

    public void setHasExtendedStats(boolean hasExtendedStats) {
        this.hasExtendedStats = hasExtendedStats;
    }

    /**
     * Dev mode turns HTTP debugging on regardless of the stored flag, so clearing the flag has no
     * effect there.
     */
    public boolean isHttpDebug() {
        return httpDebug || isDevMode();
    }

    public void setHttpDebug(boolean httpDebug) {
        this.httpDebug = httpDebug;
    }

    public long getHiworld() {
        return hiworld;
    }

    public void setHiworld(long hiworld) {
        this.hiworld = hiworld;
    }

    public int getCurrentReward() {
        return currentReward;
    }

    public void setCurrentReward(int currentReward) {
        this.currentReward = currentReward;
    }

    public int getCurrentRewardMin() {
        return currentRewardMin;
    }

    public void setCurrentRewardMin(int currentRewardMin) {
        this.currentRewardMin = currentRewardMin;
    }

    public int getCurrentRewardMax() {
        return currentRewardMax;
    }

    public void setCurrentRewardMax(int currentRewardMax) {
        this.currentRewardMax = currentRewardMax;
    }

    public boolean isHidePublicPosts() {
        return hidePublicPosts;
    }

    public void setHidePublicPosts(boolean hidePublicPosts) {
        this.hidePublicPosts = hidePublicPosts;
    }

    public boolean isAppstartads() {
        return appstartads;
    }

    public void setAppstartads(boolean appstartads) {
        this.appstartads = appstartads;
    }

    public boolean isRewardedInt() {
        return rewardedInt;
    }

    public void setRewardedInt(boolean rewardedInt) {
        this.rewardedInt = rewardedInt;
    }

    /** {@code true} while the legacy ad-free bonus is still to be claimed. */
    private boolean pendingLegacyAdfreeClaim = false;

    /** Whether the AI test intro has already been shown. */
    private boolean aiTestIntroShown = false;

    private boolean showPremiumPromo = false;
    private String premiumPromoImage = null;

    private boolean showTeams = false;
    private boolean hasAccount = false;

    private String nativeToken;
    private long premiumDaysRemaining = -1;

    private String wheelSpecialOffers;


    public long getPremiumDaysRemaining() {
        return premiumDaysRemaining;
    }

    /**
     * Premium means a value of 0 or more, so the default of -1 is "not premium" and a last day of
     * 0 still counts. Equal values return early, so nothing is saved and no ad manager call
     * happens when the server repeats the same number.
     */
    public void setPremiumDaysRemaining(long premiumDaysRemaining) {
        long previous = this.premiumDaysRemaining;
        if (previous == premiumDaysRemaining) {
            return;
        }
        this.premiumDaysRemaining = premiumDaysRemaining;
        // Both states are taken from the old and new value before the field is used again. For
        // example, 5 to -1 counts as expired and 5 to 3 as no transition.
        boolean wasPremium = previous >= 0;
        boolean isPremium = premiumDaysRemaining >= 0;
        // Once premium is gone, game history is forced back on, so a choice made while premium
        // does not outlive it.
        if (!isPremium && !showGameHistory) {
            showGameHistory = true;
        }
        // Persist before touching the ad manager, so the stored premium state already matches if
        // those calls act on it.
        savePreferences();
        // Re-check ads if premium state just changed
        if (isPremium && !wasPremium) {
// PREMIUM JUST ACTIVATED - invalidate showable ads
            SchnopsnLog.v("PREMIUM ACTIVATED (premiumDaysRemaining=" + premiumDaysRemaining + "), disabling ads");
            InterstitialManager.getInstance().invalidateShowableAds();
            // Premium is active again, so it is no longer expired
            premiumExpiredDaysAgo = -1L;
            resetPremiumRenews();
        } else if (!isPremium && wasPremium) {
// PREMIUM JUST EXPIRED - reload ads
            SchnopsnLog.v("PREMIUM EXPIRED, re-enabling ads");
            InterstitialManager.getInstance().adCheck();
        }
    }

    /** True if this account still owes the legacy ad-free bonus claim (see {@link #pendingLegacyAdfreeClaim}). */
    public boolean isPendingLegacyAdfreeClaim() {
        return pendingLegacyAdfreeClaim;
    }

    /**
     * Saves only on an actual change, which avoids a preferences write on every repeated call.
     */
    public void setPendingLegacyAdfreeClaim(boolean pendingLegacyAdfreeClaim) {
        if (this.pendingLegacyAdfreeClaim == pendingLegacyAdfreeClaim) {
            return;
        }
        this.pendingLegacyAdfreeClaim = pendingLegacyAdfreeClaim;
        savePreferences();
    }

    public boolean isAiTestIntroShown() {
        return aiTestIntroShown;
    }

    /**
     * Saves only on an actual change, as with the legacy claim flag.
     */
    public void setAiTestIntroShown(boolean aiTestIntroShown) {
        if (this.aiTestIntroShown == aiTestIntroShown) {
            return;
        }
        this.aiTestIntroShown = aiTestIntroShown;
        savePreferences();
    }

    public boolean isShowPremiumPromo() {
        return showPremiumPromo;
    }

    public void setShowPremiumPromo(boolean showPremiumPromo) {
        this.showPremiumPromo = showPremiumPromo;
    }

    public String getPremiumPromoImage() {
        return premiumPromoImage;
    }

    public void setPremiumPromoImage(String premiumPromoImage) {
        this.premiumPromoImage = premiumPromoImage;
    }

    public boolean isShowTeams() {
        return showTeams;
    }

    public void setShowTeams(boolean showTeams) {
        this.showTeams = showTeams;
    }

    public boolean isHasAccount() {
        return hasAccount;
    }

    public void setHasAccount(boolean hasAccount) {
        this.hasAccount = hasAccount;
    }

    public String getNativeToken() {
        return nativeToken;
    }

}

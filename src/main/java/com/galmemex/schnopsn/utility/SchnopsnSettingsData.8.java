package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Preferences;
import com.galmemex.schnopsn.ai.BCModelManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.AdConsentStatus;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SchnopsnSettingsData {

    private Long versionNumber;
    private boolean newplayer = false;

    private String appleuid; //for iOS
    private String googleuid; //for Android
    private boolean gameFromHomeScreen = false;
    private Long teamTournament; //last Team Tournament user entered
    private boolean preferencesLoaded = false;
    private boolean doubleStakeEnabled = true;
    private String inviteTeamLink, inviteUserLink;

    private Preferences prefs;

    private long lastStake = 0;
    private boolean devMode = false;
    private String nativeToken;
    private String nativeOS;
    private String facebookImageURL;
    private String googleImageURL;

    private Map<String, String> firebaseRemoteConfig;

    private boolean hideRewarded = false;
    private String remoteSettings;
    private JSONObject deepLinksParams;
    private AdConsentStatus consentStatus;
    private String firebaseRemoteConfigString = null;
    /**
     * Read by the parser thread and by callers waiting in getStringConfigValue, hence volatile.
     */
    private volatile boolean remoteConfigParsed = false;
    private volatile boolean remoteConfigParsing = false;
    private String currentIP;

    private Long lastGameEnd = -1L; //last game end time
    private Long lastInterstitialShown = -1L; //timestamp of the last time an interstitial was shown

    private String dailyWheel = "2,55,3,25,4,15,5,10";
    private String videoWheel = "1,25,2,15,3,10,4,5";
    private String baseVideoWheel = "";
    private volatile ParsedRemoteSettings parsedRemoteSettings;

    /**
     * Keeps the source string and its parsed map in one object, so a single volatile read gives a
     * matching pair.
     */
    private static final class ParsedRemoteSettings {
        final String source;
        final Map<String, String> values;

        ParsedRemoteSettings(String source, Map<String, String> values) {
            this.source = source;
            this.values = values;
        }
    }

    private String wheelSpecialOffers;

    interface PrevSyncInterface {
        void sync(Preferences prefs);
    }

    public void setNativeToken(String nativeToken) {
        this.nativeToken = nativeToken;
    }

    public String getNativeOS() {
        return nativeOS;
    }

    public void setNativeOS(String nativeOS) {
        this.nativeOS = nativeOS;
    }

    public boolean isNativeConnected() {
        SchnopsnLog.v("NATIVE Apple: " + getInstance().getAppleuid() + " Google: " + getInstance().getGoogleuid());
        // Either platform id is enough.
        return googleuid != null || appleuid != null;
    }


    public String getFacebookImageURL() {
        return facebookImageURL;
    }

    public void setFacebookImageURL(String facebookImageURL) {
        // The user's profile URL is cleared only if it still equals the old Facebook URL (ignoring
        // case), so a picture from another source is kept. This check must run before the field is
        // overwritten.
        if (facebookImageURL == null){
            XMPPUser user = MessageReceiver.getInstance().getMyUser();
            if (user!= null && StringUtils.equalsIgnoreCase(user.getProfile_url(), this.facebookImageURL)){
                SchnopsnLog.v("Clearing Facebook Profile URL");
                user.setProfile_url(null);
            }
        }
        this.facebookImageURL = facebookImageURL;

    }

    public String getGoogleImageURL() {
        return googleImageURL;
    }

    public void setGoogleImageURL(String googleImageURL) {
        // Same rule as for Facebook: the profile URL is cleared only if it equals the old Google
        // URL.
        if (googleImageURL == null){
            XMPPUser user = MessageReceiver.getInstance().getMyUser();
            if (user!= null && StringUtils.equalsIgnoreCase(user.getProfile_url(), this.googleImageURL)){
                SchnopsnLog.v("Clearing Google Profile URL");
                user.setProfile_url(null);
            }
        }
        this.googleImageURL = googleImageURL;

    }

    public boolean isHideRewarded() {
        return hideRewarded;
    }

    public void setHideRewarded(boolean hideRewarded) {
        this.hideRewarded = hideRewarded;
    }

    public void saveOpenAd(final String json) {
        syncPrefs(new PrevSyncInterface() {

            @Override
            public void sync(Preferences pref) {
                // Passing null deletes the key instead of storing an empty value.
                if (json == null) {
                    pref.remove("openAd");
                } else {
                    putPrefsString(pref, "openAd", json);
                }
            }
        });
    }

    public String loadOpenAd() {
        try {
            Preferences prefs = getPreferences();
            String s = prefs != null ? prefs.getString("openAd", null) : null;
            // An empty stored string counts as no ad. Any failure while reading also gives null.
            return (s == null || s.isEmpty()) ? null : s;
        } catch (Exception ex) {
            return null;
        }
    }

    public void saveAds(JSONArray newObject) {
        if (newObject != null) {
            final String s = newObject.toString();
            syncPrefs(new PrevSyncInterface() {

                @Override
                public void sync(Preferences pref) {
                    putPrefsString(prefs, "adImpressions", s);
                }
            });
        } else {
            SchnopsnLog.v("No ads passed");
        }
    }

    /**
     * Returns the serialized string that was stored. Returns null when no array is passed or when
     * memory ran out and the events were reset to "[]".
     */
    public String saveEvents(JSONArray newObject) {
        if (newObject != null) {
            // Serializing a large event array can run out of memory; in that case the stored events are reset.
            try {
                final String s = newObject.toString();
                syncPrefs(new PrevSyncInterface() {

                    @Override
                    public void sync(Preferences pref) {
                        putPrefsString(prefs, "events", s);
                    }
                });
                return s;
            } catch (OutOfMemoryError mem) {
                SchnopsnLog.v("OOM in saveEvents (length=" + newObject.length() + "), clearing events");
                syncPrefs(new PrevSyncInterface() {
                    @Override
                    public void sync(Preferences pref) {
                        putPrefsString(prefs, "events", "[]");
                    }
                });
                return null;
            }
        } else {
            SchnopsnLog.v("No events passed");
        }
        return null;
    }

    public void clearAds() {
        saveAds(new JSONArray());
    }

    public void clearEvents() {
        saveEvents(new JSONArray());
    }

    public JSONArray loadAds() {
        Preferences prefs = getInstance().getPreferences();
        String arr = prefs.getString("adImpressions");
        // Anything that doesn't parse as an array, including a missing value, gives an empty
        // array.
        if (arr != null) {
            try {
                JSONArray arrx = new JSONArray(arr);
                SchnopsnLog.v("we have " + arrx.length() + " records");
                return arrx;
            } catch (Exception ex) {
                SchnopsnLog.v("Could not create JSON array");
            }
        }
        return new JSONArray();
    }

    /**
     * Pending in-app purchases awaiting validation.
     * Each entry: {product, token?, transaction?, extras?, attempts}.
     */
    public JSONArray loadPendingPurchases() {
        try {
            String arr = getPreferences().getString("pendingPurchases");
            // A missing, empty or unreadable value gives an empty array, never null.
            if (arr != null && !arr.isEmpty()) {
                return new JSONArray(arr);
            }
        } catch (Exception ex) {
            SchnopsnLog.v("Could not read pendingPurchases");
        }
        return new JSONArray();
    }

    public void savePendingPurchases(JSONArray arr) {
        try {
            // A null array is stored as an empty one.
            final String s = arr != null ? arr.toString() : "[]";
            syncPrefs(new PrevSyncInterface() {
                @Override
                public void sync(Preferences pref) {
                    putPrefsString(prefs, "pendingPurchases", s);
                }
            });
        } catch (Exception ex) {
            SchnopsnLog.v("Could not save pendingPurchases: " + ex.getMessage());
        }
    }

    /** Queue a purchase for validation. Deduped by its token, or by its transaction if there is no token. */
    public void addPendingPurchase(String product, String token, String transaction, JSONObject extras) {
        try {
            JSONArray arr = loadPendingPurchases();
            // With a token only the token is compared. Without a token the transaction is
            // compared. With neither, the entry is always appended.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.getJSONObject(i);
                if (token != null && token.equals(e.optString("token", null))) {
                    return; //already queued
                }
                if (token == null && transaction != null && transaction.equals(e.optString("transaction", null))) {
                    return;
                }
            }
            JSONObject o = new JSONObject();
            o.put("product", product);
            if (token != null) o.put("token", token);
            if (transaction != null) o.put("transaction", transaction);
            if (extras != null) o.put("extras", extras);
            o.put("attempts", 1);
            arr.put(o);
            savePendingPurchases(arr);
            SchnopsnLog.i("PENDING_PURCHASE stored product=" + product + " queued=" + arr.length());
        } catch (Exception ex) {
            SchnopsnLog.v("addPendingPurchase failed: " + ex.getMessage());
        }
    }

    /** Purchase confirmed: drop matching entries from the pending list. */
    public void clearPendingPurchase(String product) {
        try {
            JSONArray arr = loadPendingPurchases();
            if (arr.length() == 0) return;
            // Without a product only a single pending entry is dropped; with several it is unclear which one is meant.
            boolean unambiguous = (product == null || product.isEmpty()) && arr.length() == 1;
            JSONArray keep = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.getJSONObject(i);
                boolean matches = unambiguous
                        || (product != null && product.equalsIgnoreCase(e.optString("product", "")));
                if (!matches) {
                    keep.put(e);
                }
            }
            // Nothing is written back when no entry matched.
            if (keep.length() != arr.length()) {
                savePendingPurchases(keep);
                SchnopsnLog.i("PENDING_PURCHASE confirmed product=" + product + " remaining=" + keep.length());
            }
        } catch (Exception ex) {
            SchnopsnLog.v("clearPendingPurchase failed: " + ex.getMessage());
        }
    }

    /**
     * Bump every pending purchase's attempt counter and hand back the ones
     * due for another try; entries past 6 attempts are dropped.
     */
    public JSONArray takePendingPurchasesForRetry() {
        JSONArray due = new JSONArray();
        try {
            JSONArray arr = loadPendingPurchases();
            if (arr.length() == 0) return due;
            JSONArray keep = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.getJSONObject(i);
                // A missing counter counts as 1. Stored entries start at 1, so an entry is
                // returned on at most five calls (attempts 2 to 6) and dropped on the sixth.
                int attempts = e.optInt("attempts", 1) + 1;
                if (attempts > 6) {
                    SchnopsnLog.i("PENDING_PURCHASE giving up product=" + e.optString("product")
                            + " after " + (attempts - 1) + " attempts");
                    continue;
                }
                e.put("attempts", attempts);
                keep.put(e);
                // The same objects go into keep and due, but changing a returned entry later is
                // not persisted unless it is saved again.
                due.put(e);
            }
            // The list is written back even when no entry was dropped, so the new counters
            // persist. If the loop throws, nothing is saved, and the counters of entries already
            // returned are not increased.
            savePendingPurchases(keep);
        } catch (Exception ex) {
            SchnopsnLog.v("takePendingPurchasesForRetry failed: " + ex.getMessage());
        }
        return due;
    }


    public JSONArray loadEvents() {
        Preferences prefs = getInstance().getPreferences();
        String arr = prefs.getString("events");
        if (arr != null) {
            try {
                JSONArray arrx = new JSONArray(arr);
                return arrx;
            } catch (Exception ex) {
                SchnopsnLog.v("Could not create JSON array");
            }
        }
        return new JSONArray();
    }

    public Map<String, String> remoteSettings() {
        // Read the field once so the cached source and the parsed values always come from the same
        // string, even if setRemoteSettings runs meanwhile.
        String source = remoteSettings;
        ParsedRemoteSettings cached = parsedRemoteSettings;
        // Cache hits compare by reference, so only the very String object that was parsed counts
        // as a match. An equal but newly set string is parsed again, and a null source is cached
        // as an empty map.
        if (cached != null && cached.source == source) {
            return cached.values;
        }

        Map<String, String> ret = new HashMap<String, String>();
        try {
            if (source != null) {
                JSONArray arr = new JSONArray(source);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject oo = arr.getJSONObject(i);
                    String key = oo.getString("key");
                    String value = oo.getString("value");
                    ret.put(key, value);
                }
            }
        } catch (Exception ex) {
            SchnopsnLog.v("Exception at getting remoteSettings " + SchnopsnUtils.stackTraceToString(ex));
        }
        // The map is shared by every caller until the source changes, so it is made read-only.
        Map<String, String> values = Collections.unmodifiableMap(ret);
        parsedRemoteSettings = new ParsedRemoteSettings(source, values);
        return values;
    }

    public String getRemoteSettings() {
        return remoteSettings;
    }

    public void setRemoteSettings(String remoteSettings) {
        // A new string object replaces the cache key, so the next remoteSettings() call parses it
        // again.
        this.remoteSettings = remoteSettings;
        // Apply the sample rate from the current config.
        UiTrail.applySampleRate();
        // Tell the model manager the config is ready. Guarded so any failure can't break config loading.
        try {
            BCModelManager.getInstance().onRemoteConfig();
        } catch (Throwable ignored) {
        }
    }

    public Map<String, String> getFirebaseRemoteConfig() {
        return firebaseRemoteConfig;
    }

    public void setFirebaseRemoteConfig(Map<String, String> firebaseRemoteConfig) {
        this.firebaseRemoteConfig = firebaseRemoteConfig;

        // Mark as parsed and cache the JSON string
        remoteConfigParsed = true;
        JSONObject configJSON = remoteConfigAsJSON();
        // The string must be set before savePreferences below so that the save includes it.
        firebaseRemoteConfigString = configJSON.toString();

        // Log the Firebase Remote Config
        SchnopsnLog.v("Remote Config from Firebase (" + firebaseRemoteConfig.size() + "): " + firebaseRemoteConfigString);

        // Log as a separate event
        SchnopsnLog.logScreen("REMOTE_CONFIG_FETCHED", configJSON);

        // Save preferences to persist the config string
        savePreferences();

        // Apply the sample rate from the current config.
        UiTrail.applySampleRate();

        // Tell the model manager the config is ready. Guarded so any failure can't break config loading.
        try {
            BCModelManager.getInstance().onRemoteConfig();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Convert the firebaseRemoteConfig map back to JSONObject for saving
     */
    public JSONObject remoteConfigAsJSON() {
        JSONObject ob = new JSONObject();
        // A null map gives an empty object.
        if (firebaseRemoteConfig != null) {
            for (String s : firebaseRemoteConfig.keySet()) {
                ob.put(s, firebaseRemoteConfig.get(s));
            }
        }
        return ob;
    }

    /**
     * Load Firebase Remote Config from JSON string and log it.
     */
    public void firebaseRemoteConfigFromJSON() {
        if (!remoteConfigParsed && firebaseRemoteConfigString != null) {
            try {
                Map<String, String> rc = new HashMap<>();
                JSONObject ob = new JSONObject(firebaseRemoteConfigString);

                StringBuilder configSummary = new StringBuilder();
                for (String s : ob.keySet()) {
                    String val = ob.getString(s);
                    rc.put(s, val);
                    if (configSummary.length() > 0) configSummary.append(", ");
                    configSummary.append(s).append("=").append(val);
                }

                firebaseRemoteConfig = rc;
                remoteConfigParsed = true;

                SchnopsnLog.v("Remote Config from JSON (" + rc.size() + "): " + configSummary.toString());
            } catch (Exception ex) {
                SchnopsnLog.iStrange("Error fetching remote config from JSON" + SchnopsnUtils.stackTraceToString(ex));
                // On failure firebaseRemoteConfig keeps its previous value.
                remoteConfigParsed = true; // Mark as parsed to avoid repeated attempts
            }
        }
    }

    /**
     * Start background parsing of Firebase Remote Config.
     * This is non-blocking.
     * Safe to call multiple times - will skip if already parsed or parsing.
     */
    public void parseRemoteConfigInBackground() {
        if (remoteConfigParsed || remoteConfigParsing || firebaseRemoteConfigString == null) {
            return;
        }

        // Set before the thread starts, so later calls return early instead of starting a second
        // parser.
        remoteConfigParsing = true;

        Thread parseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> rc = new HashMap<>();
                    JSONObject ob = new JSONObject(firebaseRemoteConfigString);

                    StringBuilder configSummary = new StringBuilder();
                    for (String s : ob.keySet()) {
                        String val = ob.getString(s);
                        rc.put(s, val);
                        if (configSummary.length() > 0) configSummary.append(", ");
                        configSummary.append(s).append("=").append(val);
                    }

                    firebaseRemoteConfig = rc;
                    SchnopsnLog.v("Remote Config from JSON BG (" + rc.size() + "): " + configSummary.toString());
                } catch (Exception ex) {
                    SchnopsnLog.iStrange("Error parsing remote config in background: " + SchnopsnUtils.stackTraceToString(ex));
                } finally {
                    // Set in finally, so a failed parse is also treated as done and is never
                    // retried. onRemoteConfig is called whether the parse succeeded or not.
                    remoteConfigParsed = true;
                    remoteConfigParsing = false;
                    // Tell the model manager the config is ready. Guarded so any failure can't break
                    // config loading.
                    try {
                        BCModelManager.getInstance().onRemoteConfig();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }, "RemoteConfigParser");

        parseThread.start();
    }

    public String getStringConfigValue(String key, String defaultValue) {
        String ret = getStringConfigValue(key);
        if (ret == null) {
            SchnopsnLog.v("Config Value for " + key + " not found, using default");
            return defaultValue;
        }
        return ret;
    }


    public String getStringConfigValue(String key) {
        Map<String, String> sett = getInstance().remoteSettings();
        // Values from remoteSettings take precedence over Firebase Remote Config for the same key.
        String overrideValue = sett.get(key);
        if (overrideValue != null) {
            return overrideValue;
        }

        // If parsing in background, wait briefly for it to complete
        if (remoteConfigParsing && !remoteConfigParsed) {
            // Wait up to 50ms for background parsing to complete
            for (int i = 0; i < 10 && !remoteConfigParsed; i++) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Fall back to synchronous parsing if needed
        if (firebaseRemoteConfig == null && !remoteConfigParsed) {
            firebaseRemoteConfigFromJSON();
        }

        return firebaseRemoteConfig != null ? firebaseRemoteConfig.get(key) : null;
    }

    public boolean getBoolConfigValue(String key) {
        String val = getStringConfigValue(key);
        // Only "1", after trimming, is true. "true" or "yes" give false.
        if (val != null && val.trim().equals("1")) {
            return true;
        }
        return false;
    }

    public long shortOutSeconds() {
        return getLongConfigValue("shortOutSeconds", 240L);
    }

    public long getLongConfigValue(String key, long defaultValue) {
        long ret;
        try {
            // A missing key passes null to parseLong, which throws, so the default is used.
            // Surrounding spaces also fail, for example " 30" gives the default.
            ret = Long.parseLong(getStringConfigValue(key));
        } catch (Exception ex) {
            ret = defaultValue;
        }
        return ret;
    }

    public long configAdRewardOfsset() {
        long reward;
        try {
            reward = Long.parseLong(getStringConfigValue("adRewardOffset"));
        } catch (Exception ex) {
            reward = 0;
        }
        return reward;
    }


    public long configFirebaseInviteReward() {
        long reward;
        try {
            reward = Long.parseLong(getStringConfigValue("firebaseInviteReward"));
        } catch (Exception ex) {
            reward = 400;
        }
        return reward;
    }

    public long configIdleAdsSeconds() {
        long idleSeconds;
        try {
            idleSeconds = Long.parseLong(getStringConfigValue("IdleAdsSeconds"));
        } catch (Exception ex) {
            // 30 minutes, i.e. 1800 seconds.
            idleSeconds = 30 * 60L;
        }
        return idleSeconds;
    }

    public long configInstantPlayCreditsLimit() {
        long instantLimit;
        try {
            instantLimit = Long.parseLong(getStringConfigValue("instantPlayCreditsLimit"));
        } catch (Exception ex) {
            instantLimit = 200;
        }
        return instantLimit;
    }

    public long configRewardDialogMinCredits() {
        long minCred;
        try {
            minCred = Long.parseLong(getStringConfigValue("RewardDialogMinCredits"));
        } catch (Exception ex) {
            minCred = 40;
        }
        return minCred;
    }

    public JSONObject getDeepLinksParams() {
        return deepLinksParams;
    }

    public void setDeepLinksParams(JSONObject deepLinksParams) {
        this.deepLinksParams = deepLinksParams;
    }

    public boolean isNewplayer() {
        return newplayer;
    }

    public void setNewplayer(boolean newplayer) {
        this.newplayer = newplayer;
    }

    public boolean isDoubleStakeEnabled() {
        return doubleStakeEnabled;
    }

    public void setDoubleStakeEnabled(boolean doubleStakeEnabled) {
        this.doubleStakeEnabled = doubleStakeEnabled;
    }

    public long getLastStake() {
        return lastStake;
    }

    public void setLastStake(long lastStake) {
        this.lastStake = lastStake;
    }

    public boolean isGameFromHomeScreen() {
        return gameFromHomeScreen;
    }

    public void setGameFromHomeScreen(boolean gameFromHomeScreen) {
        this.gameFromHomeScreen = gameFromHomeScreen;
    }

    public boolean isDevMode() {
        // Also true whenever SchnopsnDebug.any() reports true, regardless of the stored flag.
        return devMode || SchnopsnDebug.any();
    }

    /**
     * Ranges: 1-999 need at least 315, 1000-1999 need at least 1208, 2000-2999 never qualify, and
     * 3000 and up need at least 3004. For example, 1207 gives false and 1208 gives true. Zero and
     * negative values give false.
     */
    public static boolean supportsFriendlyGames(long version) {
        if (version <= 0) {
            return false;
        } else if (version < 1000) { //android
            return (version >= 315);
        } else if (version < 2000) {        //iOS
            return (version >= 1208);
        } else if (version < 3000) {        //HTML
            return false;
        }
        return version >= 3004;
    }


    public boolean supportsCustomOfferV2() {
        long version;
        // No known version counts as 0, which gives false.
        if (versionNumber == null) {
            version = 0;
        } else {
            version = versionNumber;
        }

        // Same ranges as supportsFriendlyGames, each threshold one higher: 316, 1209, never, and
        // 3005.
        if (version <= 0) {
            return false;
        } else if (version < 1000) { //android
            return (version >= 316);
        } else if (version < 2000) {        //iOS
            return (version >= 1209);
        } else if (version < 3000) {        //HTML
            return false;
        }
        return version >= 3005;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public Long getTeamTournament() {
        return teamTournament;
    }

    public void setTeamTournament(Long teamTournament) {
        this.teamTournament = teamTournament;
    }

    public AdConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(AdConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public String getInviteTeamLink() {
        return inviteTeamLink;
    }

    public String getInviteUserLink() {
        return inviteUserLink;
    }

    public void setInviteUserLink(String inviteUserLink) {
        this.inviteUserLink = inviteUserLink;
    }

    public void setInviteTeamLink(String inviteTeamLink) {
        this.inviteTeamLink = inviteTeamLink;
    }

    public void setPreferencesLoaded(boolean preferencesLoaded) {
        this.preferencesLoaded = preferencesLoaded;
    }

    public String getCurrentIP() {
        return currentIP;
    }

    public void setCurrentIP(String currentIP) {
        this.currentIP = currentIP;
    }

    public Long getLastGameEnd() {
        return lastGameEnd;
    }

    public void setLastGameEnd(Long lastGameEnd) {
        this.lastGameEnd = lastGameEnd;
    }

    public Date lastInterstitalShown() {
        // The -1 default and 0 both mean never shown, so null is returned.
        if (lastInterstitialShown != null && lastInterstitialShown > 0) {
            return new Date(lastInterstitialShown);
        }
        return null;
    }


    public String getDailyWheel() {
        return dailyWheel;
    }

    public void setDailyWheel(String dailyWheel) {
        SchnopsnLog.i("WHEEL_DEBUG: setDailyWheel=" + dailyWheel);
        this.dailyWheel = dailyWheel;
        // The wheel setters persist right away. setWheelSpecialOffers and setBaseVideoWheel only
        // change the field.
        persistWheelState();
    }

    public String getVideoWheel() {
        return videoWheel;
    }

    public void setVideoWheel(String videoWheel) {
        SchnopsnLog.i("WHEEL_DEBUG: setVideoWheel=" + videoWheel);
        this.videoWheel = videoWheel;
        persistWheelState();
    }

    public String getWheelSpecialOffers() {
        return wheelSpecialOffers;
    }

    public void setWheelSpecialOffers(String wheelSpecialOffers) {
        this.wheelSpecialOffers = wheelSpecialOffers;
    }

    public String getBaseVideoWheel() {
        return baseVideoWheel;
    }

    public void setBaseVideoWheel(String baseVideoWheel) {
        this.baseVideoWheel = baseVideoWheel;
    }

    public List<Integer> dailyWheelArray() {
        return parseWheelValues(dailyWheel);
    }

}

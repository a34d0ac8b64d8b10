package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SchnopsnSettingsData {
    private static volatile SchnopsnSettingsData instance;
    private static volatile boolean instanceLoaded = false;
    private String fingerprint;
    private boolean debugEnabled = false;
    private String playername;
    private Long serverUserID = 0L;
    private String localref;
    private String packageName;
    private Long versionNumber;
    private String osVersion;
    private String donkeyAdsSdkVersion;
    private String birthday;
    private String gender;
    private String country;
    private String state;
    private String email;
    private boolean chatenabled = true;
    private boolean challengeenabled = true;

    private boolean showImage = true;
    private String fbuserid;
    private String appleuid;
    private String googleuid;
    private String fbAuthtoken;
    private String gcmDeviceToken;
    private Long countDownTime;
    private int aiDifficulty;
    private boolean musicOn;
    private boolean soundsOn;
    private String deckType;
    private boolean countDirectionUp;
    private int cardSortOrder;
    private int gameSpeed;
    /**
     * Marked transient so serializers that honor the modifier skip it.
     */
    private transient boolean accountSwitchPending = false;
    private boolean fullscreen = true;
    private LinkedList<String> stakeString;
    private LinkedList<String> stakeStringRevenge;
    private LinkedList<String> eloMinString;
    private LinkedList<String> eloMaxString;
    private GameListener gl;
    private Preferences prefs;
    /**
     * Single worker thread, so batched preference writes never run concurrently with each other.
     */
    private static AsyncExecutor prefSyncHandler = new AsyncExecutor(1);
    // ─── Batched Sync Infrastructure ────────────────────────────────────────
    private static final List<PrevSyncInterface> pendingSync = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean syncTaskSubmitted = false;
    private static volatile long lastSyncSubmitTime = 0L;
    private static final Object syncLock = new Object();
    private String nativeToken;

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    private static boolean isPlausibleImage(byte[] imageBytes) {
        // The 512-byte minimum also guarantees that indexes 0 to 3 exist for the signature checks
        // below.
        if (imageBytes == null || imageBytes.length < 512) {
            return false;
        }
        // JPEG (FF D8 FF) or PNG (89 50 4E 47)
        boolean jpeg = (imageBytes[0] & 0xFF) == 0xFF && (imageBytes[1] & 0xFF) == 0xD8 && (imageBytes[2] & 0xFF) == 0xFF;
        boolean png = (imageBytes[0] & 0xFF) == 0x89 && imageBytes[1] == 0x50 && imageBytes[2] == 0x4E && imageBytes[3] == 0x47;
        return jpeg || png;
    }

    private static FileHandle profileImageFile() {
        // Desktop keeps the image in the external storage directory
        if (Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Desktop) {
            return Gdx.files.external(".schnopsn/data/image");
        }
        return Gdx.files.local("data/image");
    }

    public static void saveImage(byte[] imageBytes, boolean bNew) {

        // Anything that is not a plausible image is refused so the stored profile image is kept.
        if (!isPlausibleImage(imageBytes)) {
            SchnopsnLog.iStrange("IMAGE_REJECTED: refusing to store "
                    + (imageBytes == null ? "null" : imageBytes.length + " bytes")
                    + " as profile image - keeping the previous one");
            return;
        }
        FileHandle file = profileImageFile();
        // Status and showImage are saved before the file is written. A write failure therefore
        // leaves status 1 with the old or no file.
        if (bNew) {
            setImageStatus(1);
            getInstance().setShowImage(true);
            getInstance().savePreferences();
        }
        file.writeBytes(imageBytes, false);
    }

    public static boolean deleteImage() {
        SchnopsnLog.v("Deleting Local Image");
        FileHandle file = profileImageFile();
        // With no file present, imageStatus and showImage are left unchanged. Once a file exists,
        // status 2 is set even if the delete itself reports false.
        if (!file.exists()) return false;
        boolean ret = file.delete();
        setImageStatus(2);
        getInstance().setShowImage(false);
        getInstance().savePreferences();
        return ret;
    }

    public static byte[] getMyImage() {
        if (!profileImageFile().exists()) {
            SchnopsnLog.v("My image does not exist");
            return null;
        }

        try {

            FileHandle file = profileImageFile();
            byte[] bytes = file.readBytes();
            // Bytes are validated on every read, not just on save, because the file can be
            // replaced or damaged outside saveImage.
            if (isPlausibleImage(bytes)) {
                return bytes;
            }
            // A corrupt file is deleted so the profile image can be loaded from the server again.
            SchnopsnLog.iStrange("IMAGE_CORRUPT: local profile image is "
                    + (bytes == null ? "null" : bytes.length + " bytes")
                    + " and not a JPEG/PNG - deleting it, will reload from server");
            file.delete();
            return null;

        } catch (Exception e) {
            SchnopsnLog.iStrange("cant load image from file " + e.getMessage());
            return null;
        }
    }

    public static boolean isMyImageAvailable() {
        return profileImageFile().exists();
    }

    public static int getImageStatus() {
        Preferences prefs = getInstance().getPreferences();
        // libGDX returns 0 for a missing key, so 0 means no status was ever stored.
        return prefs.getInteger("imageStatus");
    }

    // ─────────────────────────────────────────────
    // Custom Background Image
    // ─────────────────────────────────────────────

    public static void saveCustomBackground(byte[] imageBytes) {
        FileHandle file = Gdx.files.local("data/customBackground");
        file.writeBytes(imageBytes, false);
        SchnopsnLog.v("Saved custom background: " + (imageBytes != null ? imageBytes.length + " bytes" : "null"));
    }

    public static byte[] getCustomBackgroundBytes() {
        FileHandle file = Gdx.files.local("data/customBackground");
        if (!file.exists()) {
            SchnopsnLog.v("Custom background does not exist");
            return null;
        }
        try {
            return file.readBytes();
        } catch (Exception e) {
            SchnopsnLog.iStrange("Can't load custom background from file " + e.getMessage());
            return null;
        }
    }

    public static boolean hasCustomBackground() {
        return Gdx.files.local("data/customBackground").exists();
    }

    public static boolean deleteCustomBackground() {
        SchnopsnLog.v("Deleting custom background");
        FileHandle file = Gdx.files.local("data/customBackground");
        if (!file.exists()) return false;
        boolean ret = file.delete();
        SchnopsnLog.v("Custom background deleted: " + ret);
        return ret;
    }

    // Returns the timestamp of a saved training game from the last 24 hours, or -1
    public long continueTrainingGame() {
        JSONObject gameState = getInstance().getGameState();
        // A stored state counts only while isSaveGameState is true. The window is 24 * 3600 * 1000
        // = 86,400,000 ms, and a state exactly that old already returns -1.
        if (gameState != null && getInstance().isSaveGameState()) {
            long timeStamp = gameState.getLong("timestamp");
            Date date = new Date(timeStamp);
            DateFormat formatter = new SimpleDateFormat("HH:mm");
            formatter.format(date);
            if ((System.currentTimeMillis() - 24 * 3600 * 1000) < timeStamp) {
                return timeStamp;
            }
        }
        return -1;
    }

    // ─────────────────────────────────────────────
    // Bluetooth hosting
    // ─────────────────────────────────────────────

    /**
     * Returns the stored number of tables this user has opened as host over Bluetooth.
     */
    public static int getBluetoothHostCount() {
        try {
            // Any failure reading the counter is treated as 0.
            return getInstance().getPreferences().getInteger("btHostCount", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Increments the host table counter and returns the NEW count.
     */
    public static int incrementBluetoothHostCount() {
        // The new count is computed from the stored value and written through the batched sync.
        // The return does not wait for the write to be flushed.
        final int next = getBluetoothHostCount() + 1;
        getInstance().syncPrefs(new PrevSyncInterface() {
            @Override
            public void sync(Preferences prefs) {
                putPrefsInt(prefs, "btHostCount", next);
            }
        });
        SchnopsnLog.v("BT: hosted table count now " + next);
        return next;
    }

    public static void setImageStatus(int option) {
        // The new-image status is written and flushed right away; other values go through the batched sync.
        if (option == 1) {
            Preferences prefs = getInstance().getPreferences();
            putPrefsInt(prefs, "imageStatus", option);
            prefs.flush();
            SchnopsnLog.v("setImageStatus: Synchronously set to IMAGE_STATUS_NEW");
        } else {
            getInstance().syncPrefs(new PrevSyncInterface() {
                @Override
                public void sync(Preferences prefs) {
                    putPrefsInt(prefs, "imageStatus", option);
                }
            });
        }
    }

    /**
     * A null value removes the key, whatever bDeleteIfNull says. Exceptions are only logged.
     */
    public static void putPrefsString(Preferences prefs, String name, String s, boolean bDeleteIfNull) {
        try {
            if (s != null) {
                prefs.putString(name, s);
            } else {
                prefs.remove(name);
            }
        } catch (Exception e) {
            SchnopsnLog.e("putPrefsString failed for key '" + name + "': " + e.getMessage());
        }
    }

    public static void putPrefsString(Preferences prefs, String name, String s) {
        putPrefsString(prefs, name, s, false);
    }

    public static void putPrefsLong(Preferences prefs, String name, Long s) {
        // A null value is skipped, so the existing stored value is kept. The same holds for the
        // bool and int helpers.
        if (s != null) {
            try {
                prefs.putLong(name, s);
            } catch (Exception e) {
                SchnopsnLog.e("putPrefsLong failed for key '" + name + "': " + e.getMessage());
            }
        }
    }

    private static void putPrefsBool(Preferences prefs, String name, Boolean s) {
        if (s != null) {
            try {
                prefs.putBoolean(name, s);
            } catch (Exception e) {
                SchnopsnLog.e("putPrefsBool failed for key '" + name + "': " + e.getMessage());
            }
        }
    }

    private static void putPrefsInt(Preferences prefs, String name, Integer s) {
        if (s != null) {
            try {
                prefs.putInteger(name, s);
            } catch (Exception e) {
                SchnopsnLog.e("putPrefsInt failed for key '" + name + "': " + e.getMessage());
            }
        }
    }

    public static boolean hasInstance() {
        // Both the instance and the loaded flag are required. A constructed but not yet loaded
        // instance reports false.
        return instance != null && instanceLoaded;
    }

    public void initGlobals() {
        Globals.initGameSpeed(gameSpeed);
        Globals.initAiIterations(aiDifficulty);
    }

    public void initStakeString() {
        stakeString = new LinkedList<>();
        for (Integer num : stake) {
            stakeString.add(num + " Credits");
        }
    }

    public void initStakeStringRevenge() {
        stakeStringRevenge = new LinkedList<>();
        for (Integer num : stakeRevenge) {
            stakeStringRevenge.add(num + " Credits");
        }
    }

    public void initEloString() {
        eloMinString = new LinkedList<>();
        eloMaxString = new LinkedList<>();
        for (int i = 0; i < elo.size(); i++) {
            eloMinString.add("Min = " + elo.get(i) + " ELO");
            // The last entry always gets the fixed "Max > 1800 ELO" label. For example, three elo
            // values give three Min labels, two Max labels with values, and that fixed one.
            if (i == elo.size() - 1) {
                eloMaxString.add("Max > 1800 ELO");
            } else {
                eloMaxString.add("Max = " + elo.get(i) + " ELO");
            }
        }
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public boolean isDebugEnabled() {
        // Dev mode turns debug on regardless of the stored flag.
        return debugEnabled || isDevMode();
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public void initFingerprintAndLocalRef(GameListener listener) {
        // Device infos are added before anything else so the log line below shows them.
        listener.addDeviceInfos(this);
        SchnopsnLog.v("OS:" + getOsVersion() + " Package:" + getPackageName() + " Version:" + getVersionNumber());
        gl = listener;
        // "x" is used as fallback when no player name is known
        if (playername == null || playername.equals("")) {
            playername = listener.getLocalKey("schnopsnPlayername");
            if (playername == null || playername.equals("")) {
                playername = "x";
            }
            SchnopsnLog.v("PLAYERNAME IS " + playername);
        }
        // The fingerprint must be settled before localref, because localref may fall back to it. A
        // generated one is "SCHNOPNEW_" plus 16 characters, 26 in total.
        if (!isValidFingerprint(this.fingerprint)) {
            SchnopsnLog.v("NO VALID FINGERPRINT YET - new installation!");
            String fprint = listener.getLocalKey("schnopsnFingerprint");
            if (!isValidFingerprint(fprint)) {
                SchnopsnLog.v("LOCAL FINGERPRINT NOT VALID " + fprint);
                fprint = SchnopsnUtils.getAlphanumericKey(16);
            }
            this.fingerprint = "SCHNOPNEW_" + fprint;
        }
        if (!isValidFingerprint(this.localref)) {
            if (Gdx.app.getType().equals(Application.ApplicationType.Desktop)) {
                System.out.println("NOT SETTING LOCALREF BC OF DESKTOP");
                // The empty string never passes isValidFingerprint, so on desktop this branch runs
                // again on every call.
                this.localref = "";
            } else {
                SchnopsnLog.v("NO VALID LOCALREF YET - getting from local key");
                this.localref = listener.getLocalKey("schnopsnLocalref");
                if (!isValidFingerprint(this.localref)) {
                    SchnopsnLog.v("LOCAL LOCALREF NOT VALID " + this.localref + " SETTING TO FINGERPRINT!");
                    this.localref = this.fingerprint;
                }
            }
        }
        this.savePreferences();
    }

    private boolean isValidFingerprint(String fprint) {
        // Length is checked after trimming, with at least 5 characters. The bare prefix
        // "SCHNOPNEW_" alone is rejected so that an empty suffix never counts.
        return (fprint != null && fprint.trim().length() >= 5 && !fprint.equals("SCHNOPNEW_"));
    }

    public void changeUser(XMPPUser user, int logonType, boolean bRelogon) {
        // Set before anything else, including when the switch is a relogon.
        this.accountSwitchPending = true;
        if (!bRelogon) {
            MessageManager.getInstance().clearUserData();
        }
        SchnopsnLog.v("Change user to " + user.getName() + " type " + logonType + " relogon " + bRelogon);
        // Only logonType 4 keeps the apple, google and native tokens. Every other type clears them
        // and triggers a native logoff.
        if (logonType != 4) {
            this.appleuid = null;
            this.googleuid = null;
            this.nativeToken = null;
            MessageReceiver.getInstance().triggerNativeLogoff();
        }
        this.playername = user.getName();
        this.email = user.getEmail();
        this.birthday = user.getBirthdate();
        this.state = user.getState();
        this.country = user.getCountry();
        this.gender = user.getGender();
        this.serverUserID = user.getId();
        MessageReceiver.getInstance().setMyUser(user);
        setServerUserID(user.getId());
        // Preferences are saved before relogin so the new user data is stored when the relogin
        // starts.
        this.savePreferences();
        if (bRelogon) {
            MessageManager.getInstance().relogin(true);
        }
    }

    public String getPlayername() {
        return playername;
    }

    public void setPlayername(String playername) {
        this.playername = playername;
    }

    public String getLocalref() {
        return localref;
    }

    public void setLocalref(String localref) {
        this.localref = localref;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Long getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(Long versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getDonkeyAdsSdkVersion() {
        return donkeyAdsSdkVersion;
    }

    public void setDonkeyAdsSdkVersion(String donkeyAdsSdkVersion) {
        this.donkeyAdsSdkVersion = donkeyAdsSdkVersion;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getAiDifficulty() {
        return aiDifficulty;
    }

    public void setAiDifficulty(int aiDifficulty) {
        SchnopsnLog.v("AIDIFF Set to " + aiDifficulty);
        this.aiDifficulty = aiDifficulty;
        Globals.initAiIterations(aiDifficulty);
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isChatenabled() {
        return chatenabled;
    }

    public void setChatenabled(boolean chatenabled) {
        this.chatenabled = chatenabled;
    }

    public boolean isChallengeenabled() {
        return challengeenabled;
    }

    public void setChallengeenabled(boolean challengeenabled) {
        this.challengeenabled = challengeenabled;
    }

    private boolean dailyChallengeEnabled = true;

    public boolean isDailyChallengeEnabled() {
        return dailyChallengeEnabled;
    }

    public void setDailyChallengeEnabled(boolean dailyChallengeEnabled) {
        this.dailyChallengeEnabled = dailyChallengeEnabled;
    }

    private boolean enableMessageImages = true;

    public boolean isEnableMessageImages() {
        return enableMessageImages;
    }

    public void setEnableMessageImages(boolean enableMessageImages) {
        this.enableMessageImages = enableMessageImages;
    }

    // Last shown daily challenge ID
    private String lastShownChallengeId = "";

    public String getLastShownChallengeId() {
        return lastShownChallengeId;
    }

    public void setLastShownChallengeId(String lastShownChallengeId) {
        this.lastShownChallengeId = lastShownChallengeId;
    }

    // Survey decline timestamp (for 72-hour cooldown)
    private long lastSurveyDeclineTimestamp = 0;

    public long getLastSurveyDeclineTimestamp() {
        return lastSurveyDeclineTimestamp;
    }

    public void setLastSurveyDeclineTimestamp(long lastSurveyDeclineTimestamp) {
        this.lastSurveyDeclineTimestamp = lastSurveyDeclineTimestamp;
    }

    /**
     * Check if survey can be shown (not within 72-hour cooldown after decline)
     */
    public boolean canShowSurvey() {
        if (lastSurveyDeclineTimestamp == 0) {
            return true; // Never declined
        }
        long currentTime = System.currentTimeMillis();
        long timeSinceDecline = currentTime - lastSurveyDeclineTimestamp;
        // 72 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int. Exactly 72 hours after
        // a decline counts as allowed.
        long seventyTwoHoursInMillis = 72 * 60 * 60 * 1000;
        return timeSinceDecline >= seventyTwoHoursInMillis;
    }

    /**
     * Check if daily challenge should be active
     * Both the config value AND the user setting must be enabled
     */
    public boolean isDailyChallengeActive() {
        // First check the config value
        boolean firebaseEnabled = getBoolConfigValue("enableDailyChallenge");
        if (!firebaseEnabled) {
            return false;
        }
        // Then check user setting
        return dailyChallengeEnabled;
    }

    /**
     * Check if daily challenge feature is globally enabled via the config value
     */
    public boolean isDailyChallengeFeatureEnabled() {
        return getBoolConfigValue("enableDailyChallenge");
    }

    public boolean isShowImage() {
        return showImage;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
    }

    public String getFbuserid() {
        return fbuserid;
    }

    public void setFbuserid(String fbuserid) {
        this.fbuserid = fbuserid;
    }

    public String getFbAuthtoken() {
        return fbAuthtoken;
    }

    public void setFbAuthtoken(String fbAuthtoken) {
        this.fbAuthtoken = fbAuthtoken;
    }

    public String getGcmDeviceToken() {
        return gcmDeviceToken;
    }

    public void setGcmDeviceToken(String gcmDeviceToken) {
        this.gcmDeviceToken = gcmDeviceToken;
        SchnopsnLog.v("DEVICETOKEN " + gcmDeviceToken);
        savePreferences();
    }

    public Long getCountDownTime() {
        // 40 is returned as a default but not stored, so the field stays null.
        if (countDownTime == null) {
            SchnopsnLog.iStrange("countDownTime == null");
            return 40L;
        } else {
            return countDownTime;
        }
    }

    // Check if we're allowed to gatherConsent
    public boolean gatherConsent() {
        final boolean bConsent = getBoolConfigValue("gatherConsent");
        if (!bConsent) return false;
        return true;
    }

    public String adMediationPlatform() {
        String MediationPlatform = getStringConfigValue("adMediation");
        // Fallback is AppLovin, AdMob if explicitly configured
        if (MediationPlatform != null && MediationPlatform.equalsIgnoreCase("admob"))
            return "admob";
        return "applovin";
    }

    public void setCountDownTime(Long countDownTime) {
        this.countDownTime = countDownTime;
    }

    public boolean isMusicOn() {
        return musicOn;
    }

    public void setMusicOn(boolean musicOn) {
        this.musicOn = musicOn;
    }

    public boolean isSoundsOn() {
        return soundsOn;
    }

    public void setSoundsOn(boolean soundsOn) {
        this.soundsOn = soundsOn;
    }

    public String getDeckType() {
        return deckType;
    }

    public void setDeckType(String deckType) {
        this.deckType = deckType;
    }

    public boolean isCountDirectionUp() {
        return countDirectionUp;
    }

    public void setCountDirectionUp(boolean countDirectionUp) {
        this.countDirectionUp = countDirectionUp;
    }

    public int getCardSortOrder() {
        // -1 marks an unset order. It is replaced by the deck-derived order and saved on first
        // read.
        if (cardSortOrder == -1) {
            cardSortOrder = getDeckDerivedCardSortOrder();
            savePreferences();
        }
        return cardSortOrder;
    }

    public void setCardSortOrder(int cardSortOrder) {
        this.cardSortOrder = cardSortOrder;
    }

    interface PrevSyncInterface {
        void sync(Preferences prefs);
    }

    // ─── Structured Sequential Operation Pattern with Batching ──────────────

    /**
     * Submit preference sync operation to the batched background thread.
     * Operations are collected for up to 50ms before being processed together.
     */
    public void syncPrefs(PrevSyncInterface psi) {
        // Every operation is queued under syncLock, and at most one batch task is normally
        // outstanding. A task still marked as submitted after more than 1000 ms gets a second task
        // queued behind it. Because prefSyncHandler has a single thread, that second task runs
        // after the first and may find an empty batch.
        synchronized (syncLock) {
            // Add to pending batch
            pendingSync.add(psi);

            // Submit the batch task if not already submitted or if it's been too long
            long currentTime = System.currentTimeMillis();
            if (!syncTaskSubmitted || (currentTime - lastSyncSubmitTime) > 1000L) {
                // Safety timeout: force new task if old one seems stuck (>1 second)
                if (syncTaskSubmitted) {
                    SchnopsnLog.w("Safety timeout - forcing new sync task");
                }

                syncTaskSubmitted = true;
                lastSyncSubmitTime = currentTime;

                AsyncTask<Void> batchSync = new AsyncTask<Void>() {
                    @Override
                    public Void call() {
                        try {
                            // Wait 50ms to collect more operations
                            Thread.sleep(50);

                            // Process the entire batch
                            processBatchedSync();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();

                            // If we were interrupted, still process what we have
                            processBatchedSync();
                        } catch (Exception e) {
                            SchnopsnLog.e("Error in batch sync: " + SchnopsnUtils.stackTraceToString(e));
                        } finally {
                            // Always reset the flag, even if there was an exception
                            synchronized (syncLock) {
                                syncTaskSubmitted = false;
                                lastSyncSubmitTime = 0L;
                            }
                        }
                        return null;
                    }
                };

                prefSyncHandler.submit(batchSync);
            }
        }
    }

    /**
     * Process all batched sync operations in a single thread
     */
    private static void processBatchedSync() {
        // Get all pending operations
        List<PrevSyncInterface> batchToProcess;
        // The batch is copied and the list cleared under the same lock that syncPrefs adds under.
        // Anything queued while this batch runs goes into the next one and is neither lost nor
        // applied twice.
        synchronized (syncLock) {
            batchToProcess = new ArrayList<>(pendingSync);
            pendingSync.clear();
        }

        if (batchToProcess.isEmpty()) {
            return;
        }

        Preferences prefi = SchnopsnSettingsData.getInstance().getPreferences();
        // If no Preferences are available, the batch has already been removed from pendingSync and
        // is dropped without being applied.
        if (prefi != null) {
            synchronized (prefi) {  // Synchronize on the Preferences
                // Process each operation
                for (PrevSyncInterface psi : batchToProcess) {
                    try {
                        psi.sync(prefi);
                    } catch (Exception e) {
                        SchnopsnLog.e("Error in sync operation: " + SchnopsnUtils.stackTraceToString(e));
                    }
                }

                // Single flush for entire batch
                prefi.flush();
            }
        }
    }
}

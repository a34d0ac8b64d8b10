package com.galmemex.schnopsn.utility;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.communication.data.AdConsentStatus;
import com.galmemex.schnopsn.communication.data.EmojiInventory;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeTransportState;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.communication.socket.WebSocketConnector;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.ai.BCModelManager;
import java.util.HashMap;
import org.apache.commons.lang3.StringUtils;
import com.galmemex.schnopsn.communication.data.WheelSegment;

/**
 * Settings object shared through getInstance. Most setters change only the field, so a value is
 * stored when a later savePreferences, or a setter that queues its own write, runs a batch. A
 * maintainer adding a field must add it to loadPreferences and savePreferences, and to
 * getFullSettings if it should appear in the diagnostic snapshot.
 */
public class SchnopsnSettingsData {

    /**
     * One unit of work for the batched writer. sync receives the shared Preferences and should
     * only put or remove keys, because processBatchedSync flushes once after every operation in
     * the batch has run. Exceptions thrown here are logged and do not stop the later operations of
     * the same batch.
     */
    interface PrevSyncInterface {
        void sync(Preferences prefs);
    }

    /**
     * getPreferences opens the store with this same name written as a literal, so both spellings
     * must stay the same.
     */
    public final static String SCHNOPSN_PREFERENCES = "SchnopsnPreferences";

    public final static String PLAYERNAME_PLACEHOLDER = "#PLAYER#";

    public final static String GENDER_FEMALE = "FEMALE";
    public final static String GENDER_MALE = "MALE";
    public final static String GENDER_UNSPECIFIED = "UNSPECIFIED";

    public final static String CC_AUSTRIA = "AT";
    public final static String CC_CROATIA = "HR";
    public final static String CC_CZECHREP = "CZ";
    public final static String CC_GERMANY = "DE";
    public final static String CC_HUNGARY = "HU";
    public final static String CC_ITALY = "IT";
    public final static String CC_ROMANIA = "RO";
    public final static String CC_SLOVAKIA = "SK";
    public final static String CC_SLOVENIA = "SI";
    public final static String CC_SWITZERLAND = "CH";
    public final static String CC_UK = "GB";
    public final static String CC_US = "US";
    public final static String CC_OTHERS = "OTHERS";

    public final static String CC_RUSSIA = "RU";
    public final static String CC_TURKEY = "TR";

    public final static String CC_BOSNIA = "BA";
    public final static String CC_BULGARIA = "BG";
    public final static String CC_CANADA = "CA";
    public final static String CC_SPAIN = "ES";
    public final static String CC_SERBIA = "RS";

    public final static String CC_AUSTRALIA = "AU";
    public final static String CC_NEWZEALAND = "NZ";
    public final static String CC_IRELAND = "IE";

    public final static String CC_BELGIUM= "BE";

    public final static String CC_SOUTHAFRICA= "ZA";

    public final static String CC_NORWAY= "NO";
    public final static String CC_LIECHTENSTEIN= "LI";

    public final static String CC_BRAZIL= "BR";
    public final static String CC_CHINA= "CN";
    public final static String CC_COLOMBIA= "CO";
    public final static String CC_EGYPT= "EG";
    public final static String CC_FRANCE= "FR";
    public final static String CC_GREECE= "GR";
    public final static String CC_ICELAND= "IS";
    public final static String CC_NETHERLANDS= "NL";
    public final static String CC_POLAND= "PL";
    public final static String CC_SWEDEN= "SE";
    public final static String CC_THAILAND= "TH";
    public final static String CC_UKRAINE= "UA";

    public final static String CC_NONE = "";

    //Austrian State Codes
    public final static String STATE_AT_BURGENLAND = "B";
    public final static String STATE_AT_CARINTHIA = "K";
    public final static String STATE_AT_LOWER = "NOE";
    public final static String STATE_AT_UPPER = "OOE";
    public final static String STATE_AT_SALZBURG = "SB";
    public final static String STATE_AT_STYRIA = "ST";
    public final static String STATE_AT_TYROL = "T";
    public final static String STATE_AT_VIENNA = "W";
    public final static String STATE_AT_VORARLBERG = "V";

    public final static String STATE_NONE = "";

    public final static String DECKTYPE_DD = "DECKTYPE_DD";
    public final static String DECKTYPE_FR = "DECKTYPE_FR";
    public final static String DECKTYPE_FR2 = "DECKTYPE_FR2";
    public final static String DECKTYPE_MIXED = "DECKTYPE_MIX";
    public final static String DECKTYPE_DDOLD = "DECKTYPE_DDOLD";
    public final static String DECKTYPE_MODERN = "DECKTYPE_MODERN";

    /**
     * cardSortOrder starts at CARDSORT_UNSET, and getCardSortOrder and loadPreferences resolve it.
     * getDeckDerivedCardSortOrder returns ALTERNATE only for DECKTYPE_FR, DECKTYPE_FR2 and
     * DECKTYPE_MIX, and CLASSIC for every other deck type.
     */
    public final static int CARDSORT_CLASSIC = 0;
    public final static int CARDSORT_ALTERNATE = 1;
    public final static int CARDSORT_UNSET = -1;

    public final static String BKGND_WOOD = "WOOD";
    public final static String BKGND_GREEN = "GREEN";
    public final static String BKGND_STONE = "STONE";
    public final static String BKGND_CLASSIC = "CLASSIC";
    public final static String BKGND_CUSTOM = "CUSTOM";

    /**
     * Keys under which the fingerprint, localref and player name are mirrored through the
     * GameListener's local-key store. initFingerprintAndLocalRef and savePreferences spell these
     * same strings as literals, so renaming a constant here does not change what they read or
     * write.
     */
    public final static String LOCAL_KEY_FINGERPRINT = "schnopsnFingerprint";
    public final static String LOCAL_KEY_LOCALREF = "schnopsnLocalref";
    public final static String LOCAL_KEY_ADSDISABLE = "SchnopsnAdsBuyDisabled";
    public final static String LOCAL_KEY_VALUE_ADSDISABLE_TRUE = "schnopsnaddisalbe";
    public final static String LOCAL_KEY_PLAYERNAME = "schnopsnPlayername";

    /**
     * setImageStatus stores these numbers under the "imageStatus" key, and getImageStatus reads
     * them back. saveImage passes 1 and deleteImage passes 2 as literals. A key that was never
     * written reads as 0, which equals IMAGE_STATUS_NOTHING.
     */
    public final static int IMAGE_STATUS_NOTHING = 0;
    public final static int IMAGE_STATUS_NEW = 1;
    public final static int IMAGE_STATUS_DELETE = 2;

    /**
     * Three-valued flags where 0 is the unknown state, so a freshly zeroed int field reads as
     * BOOL_UNKNOWN until it is set.
     */
    public final static int BOOL_UNKNOWN = 0;
    public final static int BOOL_TRUE = 1;
    public final static int BOOL_FALSE = 2;

    /**
     * These static final booleans, ints and strings are compile-time constants. Other classes get
     * their values inlined when compiled, so changing one needs those classes recompiled, and none
     * of them can be switched at runtime or through config.
     */
    public final static boolean bRelease = true;
    public final static boolean DEBUG_FORCE_NEW_ACCOUNT = false;
    private static String debugSessionLocalref = null;
    /**
     * Returns one random UUID string per process. The first call creates it under the class lock,
     * and every later call returns that same string. It is never stored, so a new process gets a
     * new value.
     */
    public static synchronized String getDebugSessionLocalref() {
        if (debugSessionLocalref == null) {
            debugSessionLocalref = UUID.randomUUID().toString();
        }
        return debugSessionLocalref;
    }
    public final static boolean WEBSOCKET_ENABLED = false;

    public final static boolean WHEEL_UNLIMITED = false;

    public static final String CUSTOM_OFFERS_SERVER = "https://reporting-backend.dataserver.example";
    public final static boolean DEBUG_GAME_VIEW = false;
    public final static boolean TEST_DAILY_CHALLENGE = false;
    public final static boolean bAutoUserCreate = true;
    public final static boolean nativeAutoLogon = true;
    public final static boolean UI_DEBUG = false;
    public final static boolean MEMORY_PROFILING = false;
    public final static boolean GET_LEGACY_SETTINGS = true;
    public final static boolean TEST_ADS = false;
    public final static boolean TEST_NEW_ACCOUNT = false;
    public final static boolean TEST_IGNORE_ADFREE = false;
    public final static boolean TEST_COMPLETE_DISABLE_LOG = false;
    public final static boolean TEST_HIDE_PUBLIC = false;
    public final static boolean TEST_DONKEYADS = false;
    public final static boolean TEST_BLUETOOTH = false;

    public final static boolean ENABLE_PREMIUM = false;
    public final static int FREE_BLUETOOTH_HOSTS = 1;
    public final static String TEST_SURVEY_ID = "schnopsn2025";

    public final static boolean TEST_WHEEL = false;
    public final static boolean TEST_WHEEL_BYPASS_VIDEO = false;
    public final static boolean TEST_WHEEL_FORCE_TYPED_SEGMENTS = false;
    public final static boolean TEST_WHEEL_FORCE_PREMIUM_SECOND_SPIN = false;

    public final static boolean NEARBY_PLAYERS_DEBUG = false;
    public final static boolean addRandomFriends = false;
    public final static boolean TEAMS_ENABLED = true;
    public final static boolean PREBID_ENALBED = false;
    public final static boolean TEST_IDLEAD = false;

    public final static boolean TEST_RATE_BOX = false;
    public final static boolean showQuickPlayButton = false;  // Show Quick Play button on main menu
    public final static boolean TEST_USER_INVITE = false;
    public final static boolean FORCE_GATHER_CONSENT = false; // Forces the consent gathering flow
    public final static boolean FORCE_ADMOB = false;
    public final static boolean FORCE_APPLOVIN = false;

    public final static boolean CUT_LOG = true;

    public final static boolean APPLOVIN_DEBUG = false;

    // Feature flag: show/hide Privacy tab in settings overlay.
    public final static boolean PRIVACY_TAB = true;
    public final static boolean RESET_DESKTOP_CODE = false;

    public final static boolean bUseTestServer = false;

    // Beta Feature: User Impersonation
    public static final boolean allowUserImpersonation = true;
    public static final long DEBUG_IMPERSONATE_USER_ID = 0;

    public final static String SINGULAR_INVITE_TEAMS = "TEAMS";
    public final static String SINGULAR_INVITE_FRIENDS = "FRIEND";

    public final static String TEST_LANGUAGE = null;

    /**
     * Difficulty levels double as indexes 0 to 3 into the aiStat* arrays. They also choose which
     * points and bummerl fields updateScore, getMyScore and getAIScore use, and which name and
     * image the AI gets. In those if-chains any value other than easy, medium or max takes the
     * hard branch.
     */
    public static int AI_EASY = 0;
    public static int AI_MEDIUM = 1;
    public static int AI_HARD = 2;
    public static int AI_MAX = 3;
    public final static int AI_LEVELS = 4;

    /**
     * getAIName picks one of these by aiDifficulty, and the hard level's name is held in
     * aiMediumHard.
     */
    public static String aiEasyName = "Coco";
    public static String aiMediumName = "Mundl";
    public static String aiMediumHard = "Einstein";
    public static String aiMaxName = "Neuron";

    /**
     * Singleton slot. getInstance replaces it until an instance reports its preferences as loaded.
     * instanceLoaded only records that getInstance has assigned one, and hasInstance checks both
     * fields.
     */
    private static volatile SchnopsnSettingsData instance;
    private static volatile boolean instanceLoaded = false;

    /**
     * Emoji inventory. loadEmojis merges stored entries into this list, and flushEmojis writes the
     * whole list back as one JSON array under the "emojis" key.
     */
    List<EmojiInventory> emojis = new ArrayList<>();

    /**
     * Per-difficulty result strings that gain one letter from getResultChar for each finished
     * game. savePreferences and getFullSettings pass them through cutString, so storage keeps only
     * the last 100 letters while memory may hold more until the next load.
     */
    private String bummerlMyEasy;
    private String bummerlAIEasy;
    private String bummerlAIMedium;
    private String bummerlMyMedium;
    private String bummerlAIHard;
    private String bummerlMyHard;
    private String bummerlAIMax;
    private String bummerlMyMax;

    /**
     * Device identity. initFingerprintAndLocalRef adds the "SCHNOPNEW_" prefix whenever it has to
     * adopt or create one, and localref falls back to this value on non-desktop platforms.
     */
    private String fingerprint;

    private boolean debugEnabled = false;

    private String playername;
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

    /**
     * 0 means no server user. isUserKnown compares against 0, and loadPreferences resets the field
     * to 0 before reading the stored id, so only a stored id can make the user known.
     */
    private Long serverUserID = 0L;

    private boolean chatenabled = true;
    private boolean challengeenabled = true;
    private boolean dailyChallengeEnabled = true;
    private boolean enableMessageImages = true;
    private String lastShownChallengeId = "";
    private long lastSurveyDeclineTimestamp = 0;
    private boolean showImage = true;
    private String fbuserid;
    private String appleuid;
    private boolean newplayer = false;
    private String googleuid;
    private boolean gameFromHomeScreen = false;
    private Long teamTournament;
    private String fbAuthtoken;
    private String gcmDeviceToken;
    private String iosPushID;

    /**
     * Null until loaded. loadPreferences falls back to 20 for a missing key, while
     * getCountDownTime returns 40 while the field is still null.
     */
    private Long countDownTime;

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
     * Indexed by difficulty 0 to 3. loadPreferences and savePreferences store each slot under the
     * key name plus the index, so the hard level's wins live under "aiStatWon2".
     */
    private int[] aiStatPlayed = new int[AI_LEVELS];
    private int[] aiStatWon = new int[AI_LEVELS];
    private int[] aiStatWinStreak = new int[AI_LEVELS];
    private int[] aiStatLongestWinStreak = new int[AI_LEVELS];

    private int aiDifficulty;
    private boolean musicOn;
    private boolean soundsOn;
    private String deckType;
    private boolean countDirectionUp;
    /**
     * -1 is the unset marker. savePreferences skips the key while it holds -1, so storage never
     * contains it, and getCardSortOrder resolves it on first read.
     */
    private int cardSortOrder;
    private int gameSpeed;
    private String bkgnd;
    private List<String> defaultServerRequests = new ArrayList<>();
    private String rid;

    /**
     * Set by changeUser and consumed by the next setRid, which then resets the message sequence
     * and a live socket. savePreferences does not write it, so a pending switch is lost if the
     * process ends before setRid runs.
     */
    private transient boolean accountSwitchPending = false;

    private long ratedVersion;
    /**
     * Ten minutes as a default. loadPreferences and savePreferences keep a stored value, and
     * getFullSettings reports it.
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

    private boolean deletedUser = false;

    private boolean consentDeclined;

    private boolean doubleTap = false;
    private boolean autoSwitch = false;
    private boolean showReplays = true;
    private boolean showGameHistory = true;
    private boolean showExtendedStats = true;
    private boolean hasExtendedStats = false;
    private boolean httpDebug = false;
    private boolean doubleStakeEnabled = true;
    private boolean fullscreen = true;
    private String inviteTeamLink;
    private String inviteUserLink;
    private boolean saveGameState = true;

    private boolean showGameMessages = true;

    /**
     * Stake choices in credits. initStakeString and initStakeStringRevenge build display labels in
     * the same order, so label i names entry i. getStake and getStakeRevenge hand out these lists
     * themselves, not copies.
     */
    private final LinkedList<Integer> stake = new LinkedList<>(Arrays.asList(0,10, 20, 50,100, 200,500, 1000, 2500, 5000, 10000, 20000, 50000));
    private final LinkedList<Integer> stakeRevenge = new LinkedList<>(Arrays.asList(0,10, 20, 50,100, 200,500, 1000, 2500, 5000, 10000, 20000, 50000));
    private LinkedList<String> stakeString;
    private LinkedList<String> stakeStringRevenge;

    /**
     * ELO bounds for the range pickers. initEloString builds the min and max label lists in step
     * with this list and gives the last entry a fixed open-ended max label, so that entry acts as
     * "no upper limit". setElo replaces the list without rebuilding the labels.
     */
    private LinkedList<Integer> elo = new LinkedList<>(Arrays.asList(0,200,600,800,1000,1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 99999));
    private LinkedList<String> eloMinString;
    private LinkedList<String> eloMaxString;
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
    /**
     * -1 means not expired. setPremiumDaysRemaining puts it back to -1 whenever premium becomes
     * active. It is neither loaded nor saved, so it holds only what callers set in this process.
     */
    private long premiumExpiredDaysAgo = -1;
    private long lastPremiumRenewTime;
    private int numPremiumRenewsShown;
    private String phoneLanguage;
    private boolean couponEnabled = false;
    private boolean latestVersioniOS = true;
    private int lastMinElo = 0;
    private int lastMaxElo = 0;
    /**
     * -1 until a credit value is stored under "lastCredits2". The invite counterpart below uses
     * "lastCreditsInvite2" in the same way.
     */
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
    private boolean userInviteEnabled = false;
    private boolean facebookUserInviteEnabled = false;
    private boolean crashlyticsLogEnabled = true;

    private boolean crashlyticsFullClientLog = false;

    private boolean logToPreferences = false;

    // Location Sharing Setting
    private boolean locationSharingEnabled = false;

    private boolean locationConsentShown = false;

    private boolean teamAdminChatInfoShown = false;

    /**
     * Opened lazily by getPreferences and then reused. processBatchedSync locks on this object
     * while it applies a batch, and several readers here call getString on it directly.
     */
    private Preferences prefs;

    private boolean enableShare = false;
    private boolean enableBranchShareCred = false;

    private String myImageCached = null;
    private String facebookImageURL;
    private String googleImageURL;
    private boolean hasAccount = false;

    private long hi24cred;
    private long hi24elo;

    private long hicred;
    private long hielo;

    private long hilevel;

    private long hitourn;

    private long hiworld;
    /**
     * Because the executor has a single thread, batch tasks run one after another in the order
     * they were submitted, and two batches never write to the Preferences at the same time.
     */
    private static AsyncExecutor prefSyncHandler = new AsyncExecutor(1); //one thread only

    /**
     * Operations waiting for the next batch. syncPrefs appends to it and processBatchedSync copies
     * and clears it, both while holding syncLock, so no operation is lost or applied twice.
     */
    private static final List<PrevSyncInterface> pendingSync = Collections.synchronizedList(new ArrayList<>());

    /**
     * True while a batch task has been submitted but has not yet drained the list. syncPrefs
     * submits a new task only when this is false or when more than one second has passed since
     * lastSyncSubmitTime.
     */
    private static volatile boolean syncTaskSubmitted = false;
    private static volatile long lastSyncSubmitTime = 0;

    /**
     * Guards pendingSync, syncTaskSubmitted and lastSyncSubmitTime together, so the
     * check-and-submit in syncPrefs and the drain in processBatchedSync cannot interleave.
     */
    private static final Object syncLock = new Object();

    // Timing constants
    private static final int BATCH_DELAY_MS = 50;          // 50ms batch window
    private static final long SAFETY_TIMEOUT_MS = 1000; // 1s safety timeout

    private boolean gameRunning = false;
    private String hiscoreServer = "https://dataserver.example";

    private String settingsLanguage;

    private long lastStake = 0;

    /**
     * Ad counters. increaseAdStats updates them, saveRewardStats persists them, loadRewardStats
     * restores them and getFullSettings reports them, each counter under a key equal to its field
     * name.
     */
    private long interstitial_requests = 0;
    private long interstitial_filled = 0;
    private long interstitial_optimized_requests = 0;
    private long interstitial_optimized_filled = 0;

    private long rewarded_requests = 0;
    private long rewarded_filled = 0;
    private long rewarded_optimized_requests = 0;
    private long rewarded_optimized_filled  = 0;
    private long rewarded_optimized_shown  = 0;
    private long rewarded_shown = 0;
    private long interstitial_shown  = 0;
    private long interstitial_optimized_shown  = 0;

    private String currency;
    /**
     * Defaults are a reward of 5 with bounds 4 and 16. calcCurrentReward picks a new value from
     * the bounds plus the config offset, and all three values are stored.
     */
    private int currentReward = 5;
    private int currentRewardMin = 4;
    private int currentRewardMax = 16;

    private boolean hidePublicPosts = false;

    boolean appstartads;
    boolean rewardedInt;

    // App tracking authorization status values
    public static final int APP_TRACKING_NOTDETERMINED = 0;
    public static final int APP_TRACKING_RESTRICTED = 1;
    public static final int APP_TRACKING_DENIED = 2;
    public static final int APP_TRACKING_AUTHORIZED = 3;
    private int appTrackingStatus = APP_TRACKING_NOTDETERMINED;

    private long appOpenAdIntervalSeconds = 20;

    // Sentinel value for an unlimited premium subscription.
    public static final long CLIENT_PREMIUM_DAYS_UNLIMITED = 9999;
    public static final long CLIENT_PREMIUM_DAYS_UNLIMITED_DISPLAY = 3000;
    /**
     * A negative value means no premium. isAdEnabled shows ads only while this is below 0, and
     * setPremiumDaysRemaining treats 0 and above as active premium. adFreePurchased sets the
     * unlimited sentinel 9999, and premiumPurchased sets 30.
     */
    private long premiumDaysRemaining = -1;

    /**
     * Stored under its own key. Its setter writes only when the value actually changes, which
     * avoids queueing a full save for a no-op.
     */
    private boolean pendingLegacyAdfreeClaim = false;

    private boolean aiTestIntroShown = false;

    private boolean showPremiumPromo = false;
    private String premiumPromoImage = null;
    private boolean showTeams = false;
    private boolean devMode = false;
    private String nativeToken;
    private String nativeOS;
    private Map<String, String> firebaseRemoteConfig;
    private boolean hideRewarded = false;
    private String remoteSettings;
    private JSONObject deepLinksParams;
    private AdConsentStatus consentStatus;
    private boolean androidPushPermission = false;
    private String firebaseRemoteConfigString = null;
    /**
     * Volatile so the parser thread's updates are visible to getStringConfigValue's wait loop.
     * parsing is true while the background thread runs, and parsed becomes true once any attempt
     * has ended, including a failed one.
     */
    private volatile boolean remoteConfigParsed = false;
    private volatile boolean remoteConfigParsing = false;
    private String currentIP;
    /**
     * -1 means no game end or interstitial has been recorded yet. lastInterstitalShown turns any
     * value of 0 or below into null.
     */
    private Long lastGameEnd = -1L;
    private Long lastInterstitialShown = -1L;

    // Reward wheel configuration (format: "segValue,segChance,segValue,segChance,...")
    private String dailyWheel = "2,55,3,25,4,15,5,10";
    private String videoWheel = "1,25,2,15,3,10,4,5";
    private String baseVideoWheel = "";
    /**
     * Free spins allowed per day, at least 1 through its setter. The daily counters below are
     * reset by checkResetDailySpins on the first call of a new local day, which it detects by
     * comparing against lastFreeSpinDate in yyyyMMdd form.
     */
    private int dailyFreeSpinQuota = 1;
    private int dailyFreeSpinsUsedToday = 0;
    private int videoSpinsUsedToday = 0;
    private int wheelUiTestSpinCount = 0;
    private String lastFreeSpinDate = "";
    private String lastWheelProgressDate = "";
    private boolean bonusFreeSpinPending = false;

    public static final String DEFAULT_WEBSOCKET_URL = "wss://game-socket.example/ws";
    /**
     * isPlausibleImage applies the same 512-byte minimum, written there as a literal.
     */
    private static final int MIN_IMAGE_BYTES = 512;

    /**
     * changeUser compares the logon type with 4 as a literal. Only LOGON_TYPE_NATIVETOKEN keeps
     * the native ids and token, and every other type clears them.
     */
    public static final int LOGON_TYPE_EMAIL = 2;
    public static final int LOGON_TYPE_ADMIN = 3;
    public static final int LOGON_TYPE_NATIVETOKEN = 4;

    /**
     * increaseAdStats receives these values as its status argument but tests the literals 1, 2 and
     * 3.
     */
    public static final int ADSTATS_STATUS_REQUEST = 1;
    public static final int ADSTATS_STATUS_FILLED = 2;
    public static final int ADSTATS_STATUS_SHOWN = 3;

    /**
     * The order of steps matters. Defaults are set first, then the label lists are built, then
     * stored values are read over the defaults, and then the Globals are primed. After that the
     * start counter is bumped, and finally everything is saved, but only if loading actually read
     * the store.
     */
    public SchnopsnSettingsData() {
        birthday = "1900-01-01";
        gender = GENDER_UNSPECIFIED;
        country = CC_OTHERS;
        state = "";
        email = "";
        ratedVersion = 0;

        chatenabled = true;
        challengeenabled = true;
        dailyChallengeEnabled = true;

        musicOn = true;
        soundsOn = true;

        vibrateEnabled = true;

        deckType = DECKTYPE_DD;
        countDirectionUp = false;
        cardSortOrder = -1;

        gameSpeed = 4;
        aiDifficulty = AI_MEDIUM;
        bkgnd = BKGND_WOOD;
        autoAnnounce = true;
        numBonusWasDone = 0;

        sendMailEnabled = 0;

        showRestCards = true;
        doubleTap = false;
        showGameMessages = true;
        autoSwitch = false;
        saveGameState = true;

        bummerlMyEasy="";
        bummerlAIEasy="";
        bummerlAIMedium="";
        bummerlMyMedium="";
        bummerlAIHard="";
        bummerlMyHard="";
        bummerlAIMax="";
        bummerlMyMax="";

        // The label lists are built before loading, so they exist even when no Preferences can be
        // opened.
        initStakeString();
        initEloString();
        initStakeStringRevenge();
        // Each stored key overrides the default set above, because every read passes the current
        // field value as its fallback. initGlobals then pushes the loaded game speed and AI
        // difficulty into Globals.
        loadPreferences();
        initGlobals();

        // nAppStarts stays null only when no Preferences could be opened. Otherwise
        // loadPreferences has read the stored count, 0 on a first start, and this start adds one.
        // For example, a third launch reads 2 and stores 3.
        if (nAppStarts == null) nAppStarts = 0L;
        nAppStarts++;

        // cache language
        phoneLanguage = Locale.getDefault().getLanguage();

        if (preferencesLoaded) savePreferences(); //Only safe if all pref reads succeeded!

    }

    /**
     * Synchronized lazy singleton that keeps rebuilding until preferences load. While Gdx.app or
     * its Preferences are unavailable, each call constructs a fresh instance and runs loading
     * again, so values set on an earlier instance are dropped. Once an instance has loaded, every
     * later call returns it.
     */
    public static synchronized SchnopsnSettingsData getInstance() {

        if (instance == null || !instance.isPreferencesLoaded()) {

            instance = new SchnopsnSettingsData();
            instanceLoaded = true;
        }

        return instance;
    }

    /**
     * Daily wheel gate: forced on when the debug wheel switch is set, otherwise
     * read from the "showWheel" config flag.
     */
    public boolean isWheelEnabled() {
        if (SchnopsnDebug.wheel) return true;
        return getBoolConfigValue("showWheel");
    }

    /** DonkeyAds gated by config flag. */
    public boolean isDonkeyAdsEnabled() {
        return getBoolConfigValue("donkeyAdsEnabled");
    }

    /** Bluetooth gated by config flag. */
    public boolean isBluetoothEnabled() {
        return getBoolConfigValue("bluetoothEnabled");
    }

    /** Internal Bluetooth flag (Globals) or server-enabled Bluetooth config. */
    public boolean isBluetoothPlayAvailable() {
        return Globals.BLUETOOTH_ENABLED || isBluetoothEnabled();
    }

    /** Nearby players list gated by config flag. */
    public boolean isNearbyPlayersEnabled() {
        return getBoolConfigValue("showNearby");
    }

    /** Group chat gated by config flag. */
    public boolean isGroupChatEnabled() {
        return getBoolConfigValue("groupChatEnabled");
    }

    /**
     * True for client versions that support the realtime transport, or when the
     * "websocketOnly" config flag is set.
     */
    public boolean isWebsocketOnly() {
        // A null version number skips the version test and leaves the decision to the
        // "websocketOnly" config flag alone.
        Long v = getVersionNumber();
        if (v != null && RealtimeTransportState.supported(v)) return true;
        return getBoolConfigValue("websocketOnly");
    }

    /** Remote-configurable websocket play endpoint. */
    public String getWebsocketUrl() {
        // A non-empty "schnopsn.websocketUrl" JVM system property wins. An empty or missing one
        // falls back to the "websocketUrl" config value and then to DEFAULT_WEBSOCKET_URL.
        String forced = System.getProperty("schnopsn.websocketUrl", "");
        return forced.isEmpty() ? getStringConfigValue("websocketUrl", DEFAULT_WEBSOCKET_URL) : forced;
    }

    /** AppHarbr interstitial ad time limit (remote-configurable, default 30). */
    public int appHarbrInterstitialAdTimeLimit() {
        // getLongConfigValue returns 30 when the key is missing or not a plain whole number. The
        // cast to int keeps only the low 32 bits of values outside the int range.
        return (int) getLongConfigValue("appHarbrInterstitialAdTimeLimit", 30L);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * A cheap format check on the leading bytes only. Anything null or shorter than 512 bytes
     * fails before the header is read, which also keeps the fixed index reads in range. For
     * example, a 600-byte buffer that starts with the PNG signature passes, while a complete but
     * 400-byte PNG does not.
     */
    private static boolean isPlausibleImage(byte[] imageBytes) {
        if (imageBytes == null || imageBytes.length < 512) {
            return false;
        }
        // JPEG (FF D8 FF) or PNG (89 50 4E 47)
        boolean jpeg = (imageBytes[0] & 0xFF) == 0xFF && (imageBytes[1] & 0xFF) == 0xD8 && (imageBytes[2] & 0xFF) == 0xFF;
        boolean png = (imageBytes[0] & 0xFF) == 0x89 && imageBytes[1] == 0x50 && imageBytes[2] == 0x4E && imageBytes[3] == 0x47;
        return jpeg || png;
    }

    /**
     * saveImage, deleteImage, getMyImage and isMyImageAvailable all resolve the file here, so they
     * always agree on its location. When Gdx.app is null the local path is used.
     */
    private static FileHandle profileImageFile() {
        // Desktop keeps the image in the external storage directory
        if (Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Desktop) {
            return Gdx.files.external(".schnopsn/data/image");
        }
        return Gdx.files.local("data/image");
    }

    /**
     * Input that isPlausibleImage rejects is refused, and the previous file stays. With bNew set,
     * the status becomes IMAGE_STATUS_NEW, which setImageStatus flushes immediately, and showImage
     * is set and queued, all before the file is overwritten. Without bNew only the file changes.
     */
    public static void saveImage(byte[] imageBytes, boolean bNew) {

        // Anything that is not a plausible image is refused so the stored profile image is kept.
        if (!isPlausibleImage(imageBytes)) {
            SchnopsnLog.iStrange("IMAGE_REJECTED: refusing to store "
                    + (imageBytes == null ? "null" : imageBytes.length + " bytes")
                    + " as profile image - keeping the previous one");
            return;
        }
        FileHandle file = profileImageFile();
        if (bNew) {
            setImageStatus(1);
            getInstance().setShowImage(true);
            getInstance().savePreferences();
        }
        file.writeBytes(imageBytes, false);
    }

    /**
     * Returns false without touching the status or showImage when no file exists. Otherwise it
     * records IMAGE_STATUS_DELETE and hides the image, even when the delete itself returned false,
     * and it returns that delete result.
     */
    public static boolean deleteImage() {
        SchnopsnLog.v("Deleting Local Image");
        FileHandle file = profileImageFile();
        if (!file.exists()) return false;
        boolean ret = file.delete();
        setImageStatus(2);
        getInstance().setShowImage(false);
        getInstance().savePreferences();
        return ret;
    }

    /**
     * Returns the bytes only when they pass isPlausibleImage. A missing file, a corrupt file
     * (which is deleted first) and a read error all return null, so callers need only a null
     * check.
     */
    public static byte[] getMyImage() {
        if (!profileImageFile().exists()) {
            SchnopsnLog.v("My image does not exist");
            return null;
        }

        try {

            FileHandle file = profileImageFile();
            byte[] bytes = file.readBytes();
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

    /**
     * Checks only that the file exists. getMyImage can still reject its content as corrupt and
     * delete it.
     */
    public static boolean isMyImageAvailable() {
        return profileImageFile().exists();
    }

    /**
     * Reads Preferences directly instead of a field. It therefore sees IMAGE_STATUS_NEW at once,
     * because setImageStatus writes that value directly, but sees other values only after their
     * batch has run. A missing key gives 0.
     */
    public static int getImageStatus() {
        Preferences prefs = getInstance().getPreferences();
        return prefs.getInteger("imageStatus");
    }

    // ─────────────────────────────────────────────
    // Custom Background Image
    // ─────────────────────────────────────────────

    public static void saveCustomBackground(byte[] imageBytes) {
        // Unlike saveImage, no format or size check is made here. Whatever bytes arrive replace
        // the stored background, and the local "data/customBackground" path is used on every
        // platform, including desktop.
        FileHandle file = Gdx.files.local("data/customBackground");
        file.writeBytes(imageBytes, false);
        SchnopsnLog.v("Saved custom background: " + (imageBytes != null ? imageBytes.length + " bytes" : "null"));
    }

    /**
     * Returns null both for a missing file and for a read error, so callers cannot tell the two
     * cases apart.
     */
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

    /**
     * Returns false when there was nothing to delete, and otherwise returns the file system's
     * delete result.
     */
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
        // Needs both a stored game state and saveGameState to be on. The state's "timestamp" is in
        // epoch milliseconds and is compared with now minus 86,400,000 ms, so a game saved 23
        // hours ago returns its timestamp and one saved 25 hours ago returns -1.
        JSONObject gameState = getInstance().getGameState();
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
        // Reads Preferences directly, so a count queued by incrementBluetoothHostCount appears
        // here only after its batch has run. Any exception, including one caused by missing
        // Preferences, gives 0.
        try {
            return getInstance().getPreferences().getInteger("btHostCount", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Increments the host table counter and returns the NEW count.
     */
    public static int incrementBluetoothHostCount() {
        // The new count is computed from the value stored right now, and the batch thread writes
        // it later. The method returns the count without waiting for that write.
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

    /**
     * IMAGE_STATUS_NEW is put and flushed on the calling thread and is also queued, so it is
     * already on disk when the method returns. Every other value is only queued and reaches
     * storage with the next batch flush.
     */
    public static void setImageStatus(int option) {
        // The new-image status is written and flushed right away; other values go through the batched sync.
        if (option == 1) {
            Preferences prefs = getInstance().getPreferences();
            putPrefsInt(prefs, "imageStatus", option);
            prefs.flush();
            getInstance().syncPrefs(p -> putPrefsInt(p, "imageStatus", option));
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
     * A null value removes the key, so clearing a field in memory also clears its stored copy on
     * the next save. Failures are logged and swallowed, so one bad key does not stop the rest of a
     * batch.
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

    /**
     * Unlike putPrefsString, a null here leaves the stored key untouched rather than removing it.
     * putPrefsBool and putPrefsInt below follow the same rule.
     */
    public static void putPrefsLong(Preferences prefs, String name, Long s) {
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

    /**
     * True only after getInstance has stored an instance. It never constructs one, so it can be
     * asked without starting a preferences load.
     */
    public static boolean hasInstance() {
        return instance != null && instanceLoaded;
    }

    /**
     * Pushes gameSpeed and aiDifficulty into Globals. It runs after loading and again at the end
     * of every savePreferences batch, so Globals follow the values that were saved.
     */
    public void initGlobals() {
        Globals.initGameSpeed(gameSpeed);
        Globals.initAiIterations(aiDifficulty);
    }

    /**
     * Example: the stake 500 becomes the label "500 Credits". The labels keep the order of the
     * stake list, and the revenge variant below does the same for stakeRevenge.
     */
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

    /**
     * Builds min and max labels in step with elo. For index 4 (1000) it gives "Min = 1000 ELO" and
     * "Max = 1000 ELO". The last index gives "Min = 99999 ELO" together with the fixed label "Max
     * > 1800 ELO".
     */
    public void initEloString() {
        eloMinString = new LinkedList<>();
        eloMaxString = new LinkedList<>();
        for (int i = 0; i < elo.size(); i++) {
            eloMinString.add("Min = " + elo.get(i) + " ELO");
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

    /**
     * Dev mode turns debugging on whatever the stored flag says. The setter changes only the
     * stored part, and isCouponEnabled and isHttpDebug combine with dev mode in the same way.
     */
    public boolean isDebugEnabled() {
        return debugEnabled || isDevMode();
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Lets the listener fill in device data, then keeps the listener in gl so savePreferences can
     * mirror identity values to its local keys. It then makes sure player name, fingerprint and
     * localref have usable values, trying the stored field first, then the listener's local key,
     * and finally a generated or derived value, and ends by saving everything.
     */
    public void initFingerprintAndLocalRef(GameListener listener) {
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
        // A valid stored fingerprint is kept as it is. Otherwise the listener's key, or a fresh
        // 16-character alphanumeric key when that is invalid too, gets the "SCHNOPNEW_" prefix.
        // With no valid key at all, the result is the prefix followed by 16 generated characters.
        if (!isValidFingerprint(this.fingerprint)) {
            SchnopsnLog.v("NO VALID FINGERPRINT YET - new installation!");
            String fprint = listener.getLocalKey("schnopsnFingerprint");
            if (!isValidFingerprint(fprint)) {
                SchnopsnLog.v("LOCAL FINGERPRINT NOT VALID " + fprint);
                fprint = SchnopsnUtils.getAlphanumericKey(16);
            }
            this.fingerprint = "SCHNOPNEW_" + fprint;
        }
        // On desktop, localref is set to empty, which isValidFingerprint rejects, so this branch
        // runs again on every call there. Elsewhere the listener's key is used, or the fingerprint
        // itself when that key is invalid.
        if (!isValidFingerprint(this.localref)) {
            if (Gdx.app.getType().equals(Application.ApplicationType.Desktop)) {
                System.out.println("NOT SETTING LOCALREF BC OF DESKTOP");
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
        // Now that gl is set, this save both stores the fields and writes fingerprint, player name
        // and localref back to the listener's local keys.
        this.savePreferences();
    }

    /**
     * Used for both fingerprints and localrefs. The value needs at least 5 characters after
     * trimming and must not be exactly the bare prefix. For example, null, "abcd" and "SCHNOPNEW_"
     * fail, while "  abcde " passes.
     */
    private boolean isValidFingerprint(String fprint) {
        return (fprint != null && fprint.trim().length() >= 5 && !fprint.equals("SCHNOPNEW_"));
    }

    /**
     * Copies the server user's profile into the settings and marks an account switch, so that the
     * next setRid resets the message sequence and the socket. A relogon keeps the message
     * manager's user data and then calls relogin. A fresh change clears that data first and does
     * not relogin here.
     */
    public void changeUser(XMPPUser user, int logonType, boolean bRelogon) {
        this.accountSwitchPending = true;
        if (!bRelogon) {
            MessageManager.getInstance().clearUserData();
        }
        SchnopsnLog.v("Change user to " + user.getName() + " type " + logonType + " relogon " + bRelogon);
        // Any logon other than the native-token type drops the stored native ids and token and
        // logs off the native session. This happens before the profile fields below are
        // overwritten.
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
        // setServerUserID already queues a save. Both queued saves read the fields when their
        // batch runs, so each one writes the same, already updated values.
        setServerUserID(user.getId());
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

    /**
     * Updates Globals' AI iterations right away. The value itself reaches storage only with the
     * next savePreferences.
     */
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

    public boolean isDailyChallengeEnabled() {
        return dailyChallengeEnabled;
    }

    public void setDailyChallengeEnabled(boolean dailyChallengeEnabled) {
        this.dailyChallengeEnabled = dailyChallengeEnabled;
    }

    public boolean isEnableMessageImages() {
        return enableMessageImages;
    }

    public void setEnableMessageImages(boolean enableMessageImages) {
        this.enableMessageImages = enableMessageImages;
    }

    public String getLastShownChallengeId() {
        return lastShownChallengeId;
    }

    public void setLastShownChallengeId(String lastShownChallengeId) {
        this.lastShownChallengeId = lastShownChallengeId;
    }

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
        // 72 hours is 259,200,000 ms, which still fits in int arithmetic before it is widened to
        // long. For example, a decline 71 hours ago still blocks the survey, while one exactly 72
        // hours ago allows it.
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

    /**
     * One of the few setters here that queues a save at once. Most setters only change the field
     * and rely on a later savePreferences.
     */
    public void setGcmDeviceToken(String gcmDeviceToken) {
        this.gcmDeviceToken = gcmDeviceToken;
        SchnopsnLog.v("DEVICETOKEN " + gcmDeviceToken);
        savePreferences();
    }

    /**
     * Returns 40 while the field is null. loadPreferences fills the field from storage with 20 as
     * its fallback, so null is seen only when nothing was loaded or a caller set null.
     */
    public Long getCountDownTime() {
        if (countDownTime == null) {
            SchnopsnLog.iStrange("countDownTime == null");
            return 40L;
        } else {
            return countDownTime;
        }
    }

    // Check if we're allowed to gatherConsent
    public boolean gatherConsent() {
        // getBoolConfigValue counts only the text "1" as true, so any other value, or a missing
        // key, forbids gathering consent.
        final boolean bConsent = getBoolConfigValue("gatherConsent");
        if (!bConsent) return false;
        return true;
    }

    /**
     * Only a config value equal to the first returned literal, ignoring case, selects it. A
     * missing key or any other value returns the fallback literal.
     */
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

    /**
     * Resolves the unset value -1 from the deck type on first read and queues a save so the choice
     * sticks. Because savePreferences skips -1, the key stays absent until a real order exists.
     */
    public int getCardSortOrder() {
        if (cardSortOrder == -1) {
            cardSortOrder = getDeckDerivedCardSortOrder();
            savePreferences();
        }
        return cardSortOrder;
    }

    public void setCardSortOrder(int cardSortOrder) {
        this.cardSortOrder = cardSortOrder;
    }

    // ─── Structured Sequential Operation Pattern with Batching ──────────────

    /**
     * Submit preference sync operation to the batched background thread.
     * Operations are collected for up to 50ms before being processed together.
     */
    public void syncPrefs(PrevSyncInterface psi) {
        // The operation runs later on the single sync thread, not now, so code in it sees field
        // values as they are when its batch runs. A new task is submitted only when none is
        // pending, or when the pending one was submitted more than 1000 ms ago. The list itself is
        // shared, so a second task may find fewer operations, or none.
        synchronized (syncLock) {
            // Add to pending batch
            pendingSync.add(psi);

            // Submit the batch task if not already submitted or if it's been too long
            long currentTime = System.currentTimeMillis();
            // Example: a call at time t submits a task. Calls at t+10 ms and t+30 ms only append,
            // and all three operations are applied together when that task wakes after 50 ms.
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
                            // The interrupt status is restored before the batch is processed
                            // anyway, so queued writes are not lost when the sleep is interrupted.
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
        // The flag is cleared with it, so anything queued while this batch runs submits the next
        // task and is neither lost nor applied twice.
        synchronized (syncLock) {
            batchToProcess = new ArrayList<>(pendingSync);
            pendingSync.clear();
            syncTaskSubmitted = false;
        }

        // An empty list means an earlier task already took these operations, and nothing is
        // flushed in that case.
        if (batchToProcess.isEmpty()) {
            return;
        }

        // getInstance here may construct the singleton if none has loaded yet. When no Preferences
        // can be opened, the drained operations are dropped without being applied.
        Preferences prefi = SchnopsnSettingsData.getInstance().getPreferences();
        if (prefi != null) {
            // Locking on the Preferences object keeps batch writes apart from any other code that
            // locks the same object. Each failing operation is logged, and the rest still run
            // before the single flush.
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

    /**
     * Example: DECKTYPE_MIX gives 1, the same as CARDSORT_ALTERNATE. DECKTYPE_DD, DECKTYPE_DDOLD,
     * DECKTYPE_MODERN and a null deck type all give 0.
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
     * Skips null values and logs JSON errors instead of throwing. Primitive arguments arrive
     * boxed, so they are never skipped.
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
     * Builds a diagnostic snapshot of counters, options and timing. Most keys equal the
     * Preferences keys of the same fields, and a few entries are derived at call time instead of
     * stored.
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
        // The "Ago" entries are now minus the stored epoch milliseconds. With the default -1 they
        // come out as now plus 1 ms, so a time that was never set shows up as a very large age.
        if (lastGameEnd != null) {
            putNotNull(ob, "lastGameEndAgo", new Date().getTime() - lastGameEnd);
        }
        if (lastInterstitialShown != null) {
            putNotNull(ob, "lastInterstitialShownAgo", new Date().getTime() - lastInterstitialShown);
        }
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
        // cutString keeps only the last 100 letters of each bummerl string, as storage does.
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

    public void calcCurrentReward() {
        // Bounds are clamped before use, to at most 100 and at least 1. A stored maximum of 250
        // therefore acts as 100, and a minimum of 0 acts as 1.
        int rewMax = (currentRewardMax > 100) ? 100 : currentRewardMax;
        int rewMin = (currentRewardMin <= 0) ? 1 : currentRewardMin;
        // pseudo-random pick within the range, based on the current time
        long range = rewMax - rewMin;
        // The clock in milliseconds modulo the range gives a value from 0 to range-1, so without
        // an offset the reward lies between rewMin and rewMax-1. Example: min 4, max 16, a clock
        // value with ms % 12 = 7, and an offset of 2 give 4 + 7 + 2 = 13. An empty or inverted
        // range gives rewMin plus the offset.
        long base = range > 0 ? new Date().getTime() % range : 0;
        long offset = configAdRewardOfsset();
        currentReward = rewMin + (int) base + (int) (offset);
        SchnopsnLog.v("Current reward calculated to " + currentReward + " as a value between " + rewMin + " and " + rewMax + " base is " + base + " offset is " + offset);
        savePreferences();
    }

    /**
     * Opens "SchnopsnPreferences" on first use and caches the handle. It returns null while
     * Gdx.app is null or if opening throws, so callers must handle null.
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
     * Reads storage directly, so a value queued by setBcLocalTemps appears here only after its
     * batch runs. A missing store or any failure gives an empty string.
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
     * A null argument is stored as an empty string, not as a removed key.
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
     * Wraps getInteger so that a stored value of another type, which may throw on read, falls back
     * to defval instead of aborting the rest of loadPreferences.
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

    /**
     * Copies every stored key into its field, passing the current field value as the fallback so
     * constructor defaults survive missing keys. When no Preferences can be opened it does nothing
     * and leaves preferencesLoaded false. On success it also restores emojis and ad counters and
     * starts background parsing of the cached remote config.
     */
    public void loadPreferences() {
        getPreferences();
        // serverUserID is reset first, so only a stored id can leave the user known after loading.
        serverUserID = 0L;

        if (prefs != null) {
            // With no default given, libGDX returns 0 for a missing key, and that 0 is what marks
            // a first start when cardSortOrder is resolved further down.
            nAppStarts = prefs.getLong("nAppStarts");
            premiumDaysRemaining = prefs.getLong("premiumDaysRemaining", -1L);
            pendingLegacyAdfreeClaim = prefs.getBoolean("pendingLegacyAdfreeClaim", false);
            aiTestIntroShown = prefs.getBoolean("aiTestIntroShown", false);

            vibrateEnabled = prefs.getBoolean("vibrateEnabled", vibrateEnabled);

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
            // Example of the migration: an old stored long of 42 becomes "42", while 0 or an
            // unreadable value becomes the empty string.
            try { lastShownChallengeId = prefs.getString("lastShownChallengeId", lastShownChallengeId); }
            catch (ClassCastException e) {
                // Migration: the key may still hold an old long value
                try { long oldValue = prefs.getLong("lastShownChallengeId", 0L); lastShownChallengeId = oldValue > 0 ? String.valueOf(oldValue) : ""; }
                catch (Exception ex) { lastShownChallengeId = ""; }
            }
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

            // An already-set countDownTime is used as the fallback. Otherwise a missing key gives
            // 20.
            Long ct = countDownTime != null ? countDownTime : 20L;
            countDownTime = prefs.getLong("countDownTime", ct);

            deckType = prefs.getString("deckType", deckType);
            // When the key is missing, users with earlier starts (a stored count above 0) keep
            // CARDSORT_CLASSIC, while a first start takes the order from the deck. The count read
            // here excludes the current start, which the constructor adds afterwards. For example,
            // a fresh install with DECKTYPE_FR gets 1.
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

            for (int i = 0; i < 4; i++) {
                aiStatPlayed[i] = getIntPref(prefs, "aiStatPlayed" + i, aiStatPlayed[i]);
                aiStatWon[i] = getIntPref(prefs, "aiStatWon" + i, aiStatWon[i]);
                aiStatWinStreak[i] = getIntPref(prefs, "aiStatWinStreak" + i, aiStatWinStreak[i]);
                aiStatLongestWinStreak[i] = getIntPref(prefs, "aiStatLongestWinStreak" + i, aiStatLongestWinStreak[i]);
            }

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

            // The interval is stored as an int, so both the read here and the write in
            // savePreferences go through an int cast of the long field.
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
            // Starts a parser thread only if a cached config string exists and no parse has run or
            // is running. The remote settings read just above take precedence over that map in
            // every lookup.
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

            // A saved game without "version", or from an older state format, is dropped in memory
            // only. Its stored string stays until the next savePreferences, which removes the key
            // because the field is now null.
            gameState = prefs.getString("gameState", gameState);
            if (gameState != null) {
                JSONObject gameStateJSON = new JSONObject(gameState);
                if (!gameStateJSON.has("version") || gameStateJSON.getInt("version") < Globals.GAMESTATE_VERSION) {
                    SchnopsnLog.i("set gamestate = null, old version");
                    gameState = null;
                }
            }

            billingBoxData = prefs.getString("billingBoxData");

            // Emojis and ad counters load before preferencesLoaded is set, so the flag means that
            // every read in this method has finished.
            loadEmojis();

            loadRewardStats();
            preferencesLoaded = true;
        }
    }

    /**
     * Reloads only the ad counters. A missing key keeps the current in-memory count.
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
     * Queues only the counter keys, so the frequent increaseAdStats calls do not rewrite the whole
     * settings set. The values written are the ones current when the batch runs.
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

    /**
     * Queues one operation that writes every persisted field. Because the fields are read when the
     * batch runs, several calls within one batch all write the same, latest values. Null strings
     * remove their key, null Longs leave theirs alone, and the operation ends by applying
     * initGlobals again.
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
                // Identity values are mirrored to the listener's local keys only once
                // initFingerprintAndLocalRef has set gl. Before that they go to Preferences only.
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
                // The unset marker is never written, so a missing key, rather than -1, is what
                // tells loadPreferences the order is still undecided.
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



                // The bummerl strings are cut to their last 100 letters on every save.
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
                // A null game state removes the key here, because putPrefsString deletes on null.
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

                // initGlobals runs here on the sync thread, not on the thread that called
                // savePreferences.
                initGlobals();
            }
        });
    }

    /**
     * Keeps the last 100 characters and drops the oldest results. For example, a 130-letter string
     * loses its first 30, and a string of exactly 100 letters is returned whole through
     * substring(0).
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
     * Seconds since the epoch minus the stored int timestamp. With the default 0, the result is
     * the whole epoch age in seconds, so a promo that was never shown looks long overdue.
     */
    public int lastPremiumPromoSecondsAgo() {
        Date now = new Date();
        long seconds = (now.getTime() / 1000);

        return (int) (seconds - premiumPromoTimestamp);
    }

    /**
     * Stores the current epoch seconds as an int and queues a save, which restarts
     * lastPremiumPromoSecondsAgo from 0.
     */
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
     * Sets only the field, and the next savePreferences persists it. A null date means now.
     */
    public void saveLastInterstitialShown(Date inDate) {
        if (inDate != null) {
            lastInterstitialShown = inDate.getTime();
        } else {
            lastInterstitialShown = new Date().getTime();
        }
    }

    /**
     * Adds one result letter per side and the points to the totals of the current difficulty.
     * bummerlMy* receives the letter for addAIPoints and bummerlAI* the letter for addMyPoints.
     * Example on medium with addMyPoints 2 and addAIPoints 0: bummerlAIMedium gains "S",
     * bummerlMyMedium gains nothing, and myTotalPointsMedium grows by 2.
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
        // Out-of-range levels are ignored without saving. Example: with streak 3 and longest 3, a
        // win gives streak 4 and longest 4, and a following loss puts the streak back to 0 while
        // longest stays 4.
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

    /**
     * These stat getters return 0 for levels outside 0 to 3 instead of throwing.
     */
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
     * Maps exactly 4, 2 and 1 to "R", "S" and "B". Any other count, including 0 and 3, adds no
     * letter to the bummerl string.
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
     * Clears only the native ids, the profile fields and the server id. Player name, rid and the
     * remaining ids and settings keep their values.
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
        // initFingerprintAndLocalRef looks up the listener's stored local keys before generating
        // anything and saves at its end. This branch therefore needs gl to have been set by an
        // earlier call.
        if (cleanDevice) {
            // reset the device identity
            localref = "";
            fingerprint = "";
            initFingerprintAndLocalRef(gl);
        } else {
            savePreferences();
        }
    }


    /**
     * Returns the internal list itself, so changes made by a caller also change the list the stake
     * labels were built from.
     */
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
     * Always queues a save of the new rid. Only the first call after changeUser also resets the
     * message sequence and any connected or connecting socket. Each of those steps has its own
     * guard, so a failure in one still lets the other run.
     */
    public void setRid(String rid) {
        this.rid = rid;
        savePreferences();
        if (accountSwitchPending) {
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

    /**
     * Maps the deck type to its card asset prefix. DECKTYPE_DD has none, and DECKTYPE_FR2 as well
     * as any unknown type fall through to "f2_".
     */
    public String getDeckTyeCardPrefix() {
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
     * The debug switch forces ads on. Otherwise only a negative premiumDaysRemaining enables them,
     * so 0 remaining days still counts as premium.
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
     * 0 means unknown. serverUserID is never null after loading, because loadPreferences starts it
     * at 0.
     */
    public boolean isUserKnown() {
        return !serverUserID.equals(0L);
    }

    /**
     * Image names and paths follow the same difficulty mapping as getAIName, with any unmatched
     * value taking the hard branch.
     */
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

    /**
     * Each config getter here returns its literal default when the key is missing or not a plain
     * whole number, through getLongConfigValue.
     */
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
     * Any whole number other than 0 turns the offer on, and a missing or unparsable value also
     * leaves it on. premiumRenewEnabled and offlineDoubleWinEnabled follow the same rule.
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
        // The backoff is a percentage. 150 gives a factor of 1.5, while anything at or below 100
        // gives 1.0 and so no growth. Example: minAdsBetween 20, backoff 150 and two dismissals
        // give 20 × 1.5 × 1.5 = 45 ads.
        double factor = Math.max(1.0, configPremiumUpsellDismissBackoff() / 100.0);
        // The loop stops once the gap reaches 100000, so any number of dismissals ends quickly and
        // the cast to long stays within range.
        for (int i = 0; i < numPremiumUpsellsDismissed && gap < 100000.0; i++) {
            gap *= factor;
        }
        return (long) Math.min(gap, 100000.0);
    }

    /**
     * Forced ads shown since the last upsell snapshot, clamped so the result is never negative.
     */
    public long getForcedAdsSinceLastPremiumUpsell() {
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
     * Records the time and takes a snapshot of the forced-ad total, so
     * getForcedAdsSinceLastPremiumUpsell starts again from 0.
     */
    public void markPremiumUpsellShown() {
        lastPremiumUpsellTime = System.currentTimeMillis();
        numPremiumUpsellsShown++;
        forcedAdsAtLastPremiumUpsell = numForcedAdsShownTotal;
        savePreferences();
    }

    public void markPremiumUpsellDismissed() {
        numPremiumUpsellsDismissed++;
        savePreferences();
    }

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

    /**
     * A blank or missing value falls back to "adfree", whereas configPremiumRenewOfferGroup below
     * passes a blank value through as an empty string.
     */
    public String configPremiumUpsellOfferGroup() {
        String group = getStringConfigValue("premiumUpsellOfferGroup", "adfree");
        return (group != null && !group.trim().isEmpty()) ? group.trim() : "adfree";
    }

    public String configPremiumRenewOfferGroup() {
        String group = getStringConfigValue("premiumRenewOfferGroup", "premiumrenew");
        return group == null ? "" : group.trim();
    }

    /**
     * Example: the prefix "featuregate_" and the tag " bluetooth " give "featuregate_bluetooth". A
     * blank prefix or a blank tag gives an empty string.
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
     * Splits the comma list, trims each entry and drops empty ones. For example, "a, ,b," gives
     * ["a", "b"], and a blank value gives an empty array.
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
     * Saves only when there is something to reset, so repeated calls after an activation queue
     * nothing.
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

    /**
     * Sets the unlimited sentinel, which setPremiumDaysRemaining treats as an activation. The
     * server is told only when a session is already logged on.
     */
    public void adFreePurchased() {
        SchnopsnLog.v("AD FREE PURCHASED, setting premiumDaysRemaining=unlimited");
        setPremiumDaysRemaining(9999L);
        if (MessageManager.getInstance().isLoggedOn()) {
            MessageManager.getInstance().sendRedeemLevel(0L, "adfree");
        }
    }

    /**
     * Sets 30 days at once, before any server confirmation. Going from a negative value to 30
     * counts as an activation in setPremiumDaysRemaining.
     */
    public void premiumPurchased() {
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
     * Clears one difficulty's strings and totals in memory only. Nothing is queued here, so the
     * reset is stored by the next savePreferences.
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

    private final static int PENDING_PURCHASE_MAX_ATTEMPTS = 6;

    // Cached parsed remote settings; volatile so readers always see the latest instance.
    private volatile ParsedRemoteSettings parsedRemoteSettings;

    /**
     * Pairs the exact string instance that was parsed with its read-only map. remoteSettings
     * compares by reference, so any newly assigned string forces a re-parse, even one with equal
     * content.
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

    public long getAppOpenAdIntervalSeconds() {
        return appOpenAdIntervalSeconds;
    }

    public void setAppOpenAdIntervalSeconds(long appOpenAdIntervalSeconds) {
        this.appOpenAdIntervalSeconds = appOpenAdIntervalSeconds;
    }

    private int wallVideoMaxGap = CreditWallBoxLimits.DEFAULT_VIDEO_GAP;

    /** Limits for the credit wall video gap. */
    public static final class CreditWallBoxLimits {
        public static final int DEFAULT_VIDEO_GAP = 24;
        public static final int MAX_VIDEO_GAP = 50;
    }

    public int getWallVideoMaxGap() {
        return wallVideoMaxGap;
    }

    public void setWallVideoMaxGap(int wallVideoMaxGap) {
        // Clamped to the range 0 to 50. For example, 70 becomes 50 and -3 becomes 0.
        this.wallVideoMaxGap = Math.max(0, Math.min(wallVideoMaxGap, CreditWallBoxLimits.MAX_VIDEO_GAP));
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
     * Consent is tied to the localref current when consentGiven ran, so a later localref change
     * makes this false. A null localref never matches.
     */
    public boolean consentUserMatches() {
        return getConsentGivenUser().equals(getLocalref());
    }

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

    public void setDesktopCode(String desktopCode) {
        this.desktopCode = desktopCode;
        savePreferences();
    }

    public String getFirebaseInviteID() {
        return firebaseInviteID;
    }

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
     * Parses a new JSONObject from the stored string on every call, so changes to the returned
     * object are not kept. A null state returns null.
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
     * A non-null state is saved with all the other fields. A null state queues only the targeted
     * removal below.
     */
    public void setGameState(String gameState) {
        this.gameState = gameState;
        if (gameState != null) {
            savePreferences();
        } else {
            SchnopsnLog.v("Clearing gameState");
            syncPrefs(pref -> {
                // The key is removed only while the field is still null, so a state set in
                // between is kept.
                if (this.gameState == null) {
                    pref.remove("gameState");
                }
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

    public boolean isAndroidPushPermission() {
        return androidPushPermission;
    }

    public void setAndroidPushPermission(boolean androidPushPermission) {
        this.androidPushPermission = androidPushPermission;
    }

    /**
     * Requires both the "showNearby" config flag and the stored choice. The setter stores false
     * while the feature is off, so turning the feature on later does not bring back an earlier
     * choice made while it was off.
     */
    public boolean getLocationSharingEnabled() {
        return isNearbyPlayersEnabled() && locationSharingEnabled;
    }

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
     * Searches the singleton's list rather than this instance's, and returns the first entry whose
     * code equals the argument, or null.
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

    public int getEmojiPrice(String code) {
        EmojiInventory emojiInventory = getEmojiInventory(code);
        // An unknown code gets the price 10000 and a count and pack size of 0.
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
	
	public List<EmojiInventory> getEmojis() {
        return emojis;
    }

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
	 * Unknown codes are ignored without saving. A known code gets its new count, and the whole
	 * list is then queued for storage.
	 */
	public void saveEmoji(String emoji, int value) {
	    EmojiInventory i = findEmoji(emoji);
	    if (i != null) {
            i.setInventory(value);
            flushEmojis();
        }
    }

    /**
     * The JSON is built now, on the caller's thread, so the batch writes the list as it was at
     * this call even if it changes before the flush.
     */
    public void flushEmojis() {
        JSONArray arr = new JSONArray();
        for (EmojiInventory i : emojis) {
            arr.put(i.toJSON());
        }
        syncPrefs(pref -> pref.putString("emojis", arr.toString()));
    }

	/**
	 * Merges stored entries into the current list. Known codes are updated in place and new codes
	 * are appended, so loading never removes an entry that is already in memory.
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
        // Type codes 3, 6, 1 and 4 select the rewarded, rewarded-optimized, interstitial and
        // interstitial-optimized counters, and status picks requests, filled or shown. Unknown
        // codes change nothing but still queue saveRewardStats. For example, (1, 3) adds one to
        // interstitial_shown.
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

    private String wheelSpecialOffers;


    public long getPremiumDaysRemaining() {
        return premiumDaysRemaining;
    }

    /**
     * A negative value means no premium, and 0 or more means active. An unchanged value returns
     * early without saving or touching ads. Going from -1 to 30 is an activation: showable ads are
     * invalidated, premiumExpiredDaysAgo goes back to -1 and renew prompts reset. Going from 5 to
     * -1 is an expiry and triggers an ad check. Whenever the new value is negative,
     * showGameHistory is switched back on.
     */
    public void setPremiumDaysRemaining(long premiumDaysRemaining) {
        long previous = this.premiumDaysRemaining;
        if (previous == premiumDaysRemaining) {
            return;
        }
        this.premiumDaysRemaining = premiumDaysRemaining;
        boolean wasPremium = previous >= 0;
        boolean isPremium = premiumDaysRemaining >= 0;
        if (!isPremium && !showGameHistory) {
            showGameHistory = true;
        }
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
     * Saves only when the value actually changes. setAiTestIntroShown below does the same.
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
        return googleuid != null || appleuid != null;
    }


    public String getFacebookImageURL() {
        return facebookImageURL;
    }

    /**
     * When the URL is cleared, the current user's profile URL is cleared too if it equals the old
     * URL, ignoring case. That comparison must happen before the field is overwritten. The change
     * itself is not saved here, and setGoogleImageURL works the same way.
     */
    public void setFacebookImageURL(String facebookImageURL) {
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

    /**
     * A null argument removes the "openAd" key instead of storing an empty value.
     */
    public void saveOpenAd(final String json) {
        syncPrefs(new PrevSyncInterface() {

            @Override
            public void sync(Preferences pref) {
                if (json == null) {
                    pref.remove("openAd");
                } else {
                    putPrefsString(pref, "openAd", json);
                }
            }
        });
    }

    /**
     * Reads storage directly and treats an empty string the same as a missing key, returning null
     * for both.
     */
    public String loadOpenAd() {
        try {
            Preferences prefs = getPreferences();
            String s = prefs != null ? prefs.getString("openAd", null) : null;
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
     * Returns the serialized array that was queued. It returns null when nothing was passed, or
     * when serialization ran out of memory, in which case "[]" is queued instead.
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

    /**
     * Stores an empty array rather than removing the key, so loadAds and loadEvents then find zero
     * records.
     */
    public void clearAds() {
        saveAds(new JSONArray());
    }

    public void clearEvents() {
        saveEvents(new JSONArray());
    }

    /**
     * Stored text that cannot be parsed is treated as no records, and an empty array is returned.
     */
    public JSONArray loadAds() {
        Preferences prefs = getInstance().getPreferences();
        String arr = prefs.getString("adImpressions");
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
        // Missing, empty and unreadable storage all give an empty array, so callers never receive
        // null.
        try {
            String arr = getPreferences().getString("pendingPurchases");
            if (arr != null && !arr.isEmpty()) {
                return new JSONArray(arr);
            }
        } catch (Exception ex) {
            SchnopsnLog.v("Could not read pendingPurchases");
        }
        return new JSONArray();
    }

    /**
     * A null array is stored as "[]". The string is built here, before the batch runs.
     */
    public void savePendingPurchases(JSONArray arr) {
        try {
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
        // A token match wins, and the transaction is compared only when no token is given. Adding
        // a token that is already queued returns without changes, and a new entry starts with
        // attempts set to 1.
        try {
            JSONArray arr = loadPendingPurchases();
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
        // Without a product, exactly one pending entry is dropped, and two or more entries are all
        // kept. With a product, every entry whose product matches ignoring case is dropped.
        // Storage is rewritten only when something was removed.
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
        // Each call raises attempts before the check. An entry added with 1 is returned with 2, 3,
        // 4, 5 and 6 on the first five calls and dropped on the sixth, when it would reach 7. The
        // kept list is saved on every non-empty call.
        JSONArray due = new JSONArray();
        try {
            JSONArray arr = loadPendingPurchases();
            if (arr.length() == 0) return due;
            JSONArray keep = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.getJSONObject(i);
                int attempts = e.optInt("attempts", 1) + 1;
                if (attempts > 6) {
                    SchnopsnLog.i("PENDING_PURCHASE giving up product=" + e.optString("product")
                            + " after " + (attempts - 1) + " attempts");
                    continue;
                }
                e.put("attempts", attempts);
                keep.put(e);
                due.put(e);
            }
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

    /**
     * Parses the remoteSettings JSON array of {key, value} objects into a read-only map and caches
     * it with its source string. For example, [{"key":"showWheel","value":"1"}] gives
     * {showWheel=1}. A parse error keeps the entries read before it, and a null source gives an
     * empty map.
     */
    public Map<String, String> remoteSettings() {
        String source = remoteSettings;
        ParsedRemoteSettings cached = parsedRemoteSettings;
        // The cache holds only for the very same string instance, which is why a reference
        // comparison is enough.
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
        Map<String, String> values = Collections.unmodifiableMap(ret);
        parsedRemoteSettings = new ParsedRemoteSettings(source, values);
        return values;
    }

    public String getRemoteSettings() {
        return remoteSettings;
    }

    /**
     * Does not save. The new string is stored by the next savePreferences, and the parse cache
     * notices the new instance on the next lookup.
     */
    public void setRemoteSettings(String remoteSettings) {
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

    /**
     * Replaces the map and marks it parsed, so neither parser later overwrites it from the stored
     * string. It also keeps the map's JSON form in firebaseRemoteConfigString, which the queued
     * save then stores.
     */
    public void setFirebaseRemoteConfig(Map<String, String> firebaseRemoteConfig) {
        this.firebaseRemoteConfig = firebaseRemoteConfig;

        // Mark as parsed and cache the JSON string
        remoteConfigParsed = true;
        JSONObject configJSON = remoteConfigAsJSON();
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
        // A null map gives an empty JSON object. Every value is put as the string held in the map.
        JSONObject ob = new JSONObject();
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
        // Synchronous counterpart of parseRemoteConfigInBackground, used by getStringConfigValue.
        // It runs only while nothing has been parsed and a cached string exists. Every value is
        // read with getString, so each config entry ends up as a string.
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
        // Returns at once when there is nothing to parse, or when a parse has already run or is
        // running. The thread reads firebaseRemoteConfigString again itself.
        if (remoteConfigParsed || remoteConfigParsing || firebaseRemoteConfigString == null) {
            return;
        }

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

                    // The map is set before the flags change in finally. Because
                    // remoteConfigParsed is volatile, a reader that sees it true also sees this
                    // map.
                    firebaseRemoteConfig = rc;
                    SchnopsnLog.v("Remote Config from JSON BG (" + rc.size() + "): " + configSummary.toString());
                } catch (Exception ex) {
                    SchnopsnLog.iStrange("Error parsing remote config in background: " + SchnopsnUtils.stackTraceToString(ex));
                } finally {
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

    /**
     * Logs and returns defaultValue only for a missing key. A present but empty value is returned
     * as it is.
     */
    public String getStringConfigValue(String key, String defaultValue) {
        String ret = getStringConfigValue(key);
        if (ret == null) {
            SchnopsnLog.v("Config Value for " + key + " not found, using default");
            return defaultValue;
        }
        return ret;
    }


    /**
     * Looks in the remote settings first and then in the remote config map. While a background
     * parse runs, it waits up to 10 × 5 ms for it. If the map is still missing and nothing has
     * been parsed, it parses synchronously. It returns null when neither source has the key.
     */
    public String getStringConfigValue(String key) {
        Map<String, String> sett = getInstance().remoteSettings();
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

    /**
     * Only the text "1", ignoring surrounding spaces, counts as true. "true", "0", a missing key
     * and every other value are false.
     */
    public boolean getBoolConfigValue(String key) {
        String val = getStringConfigValue(key);
        if (val != null && val.trim().equals("1")) {
            return true;
        }
        return false;
    }

    public long shortOutSeconds() {
        return getLongConfigValue("shortOutSeconds", 240L);
    }

    /**
     * Example: "42" gives 42, while " 42" fails Long.parseLong because of the space and gives the
     * default. A missing key makes the parse throw and also gives the default.
     */
    public long getLongConfigValue(String key, long defaultValue) {
        long ret;
        try {
            ret = Long.parseLong(getStringConfigValue(key));
        } catch (Exception ex) {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Defaults to 0. A negative configured value can push calcCurrentReward below its minimum.
     */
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
            // 30 × 60 = 1800 seconds when the key is missing or not a plain whole number.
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
        return devMode || SchnopsnDebug.any();
    }

    /**
     * Version numbers are split into platform bands by thousands, as the inline comments name
     * them, and each band has its own minimum. For example, 316 gives true, 314 false, 1208 true,
     * 2500 false, 3004 true, and 0 or a negative value false.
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


    /**
     * Uses the same bands, with each minimum one higher. A null versionNumber counts as 0 and
     * gives false. For example, 315 gives false, 316 true and 3004 false.
     */
    public boolean supportsCustomOfferV2() {
        long version;
        if (versionNumber == null) {
            version = 0;
        } else {
            version = versionNumber;
        }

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

    /**
     * Returns null for the default -1, for 0, and while the field is null.
     */
    public Date lastInterstitalShown() {
        if (lastInterstitialShown != null && lastInterstitialShown > 0) {
            return new Date(lastInterstitialShown);
        }
        return null;
    }


    public String getDailyWheel() {
        return dailyWheel;
    }

    /**
     * Both wheel setters queue the whole wheel state, not only the changed string.
     */
    public void setDailyWheel(String dailyWheel) {
        SchnopsnLog.i("WHEEL_DEBUG: setDailyWheel=" + dailyWheel);
        this.dailyWheel = dailyWheel;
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

    /**
     * Returns every comma-separated number, values and chances interleaved as they appear, not
     * only the segment values. For example, the default "2,55,3,25,4,15,5,10" gives [2, 55, 3, 25,
     * 4, 15, 5, 10].
     */
    public List<Integer> dailyWheelArray() {
        return parseWheelValues(dailyWheel);
    }

    public List<Integer> videoWheelArray() {
        return parseWheelValues(videoWheel);
    }

    public List<WheelSegment> dailyWheelSegments() {
        return parseWheelSegments(dailyWheel);
    }

    public List<WheelSegment> videoWheelSegments() {
        return parseWheelSegments(videoWheel);
    }

    /**
     * Tokens that are not integers are replaced by 5 rather than skipped, so the list length
     * always equals the token count. For example, "2,x,3" gives [2, 5, 3].
     */
    private List<Integer> parseWheelValues(String wheelData) {
        List<Integer> wheelValues = new ArrayList<>();
        String[] splitData = wheelData.split(",");
        for (String value : splitData) {
            try {
                wheelValues.add(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                System.err.println("Invalid number format in wheel data: " + value);
                wheelValues.add(5);
            }
        }
        return wheelValues;
    }

    /**
     * Produces one WheelSegment per comma token and leaves the parsing of each token to
     * WheelSegment.parse.
     */
    private List<WheelSegment> parseWheelSegments(String wheelData) {
        List<WheelSegment> segments = new ArrayList<>();
        String[] splitData = wheelData.split(",");
        for (String token : splitData) {
            segments.add(WheelSegment.parse(token));
        }
        return segments;
    }

    public int getDailyFreeSpinQuota() {
        return dailyFreeSpinQuota;
    }

    /**
     * Clamped to at least 1, so 0 or a negative quota becomes 1.
     */
    public void setDailyFreeSpinQuota(int dailyFreeSpinQuota) {
        this.dailyFreeSpinQuota = Math.max(1, dailyFreeSpinQuota);
        persistWheelState();
    }

    /**
     * Each spin getter and increment first runs the day check, so reading a counter may reset it
     * and queue a write.
     */
    public int getDailyFreeSpinsUsedToday() {
        checkResetDailySpins();
        return dailyFreeSpinsUsedToday;
    }

    public void incrementDailyFreeSpinsUsed() {
        checkResetDailySpins();
        dailyFreeSpinsUsedToday++;
        persistWheelState();
    }

    public int getVideoSpinsUsedToday() {
        checkResetDailySpins();
        return videoSpinsUsedToday;
    }

    public void incrementVideoSpinsUsed() {
        checkResetDailySpins();
        videoSpinsUsedToday++;
        persistWheelState();
    }

    /**
     * Example: with quota 2 and 1 spin used, one free spin remains. With 2 used, none remain.
     */
    public boolean hasFreeSpin() {
        checkResetDailySpins();
        return this.dailyFreeSpinsUsedToday < this.dailyFreeSpinQuota;
    }

    /**
     * True exactly for the second spin of a day whose quota is at least 2. For example, quota 3
     * with 1 spin used gives true, and with 2 used gives false.
     */
    public boolean isPremiumFreeSpin() {
        checkResetDailySpins();
        return dailyFreeSpinsUsedToday == 1 && dailyFreeSpinQuota >= 2;
    }

    public void grantBonusFreeSpin() {
        bonusFreeSpinPending = true;
        persistWheelState();
        SchnopsnLog.i("WHEEL_DEBUG: granted bonus free spin (special offer)");
    }

    public boolean hasBonusFreeSpin() {
        return bonusFreeSpinPending;
    }

    /**
     * Saves only when a bonus spin was actually pending.
     */
    public void consumeBonusFreeSpin() {
        if (bonusFreeSpinPending) {
            bonusFreeSpinPending = false;
            persistWheelState();
            SchnopsnLog.i("WHEEL_DEBUG: consumed bonus free spin");
        }
    }

    public boolean isTestPremiumWheelSpin() {
        return false;
    }

    public void markWheelUiTestSpinConsumed() {
    }

    /**
     * Compares the local yyyyMMdd date with lastFreeSpinDate. On the first call of a new day it
     * zeroes both spin counters, drops a pending bonus spin and queues the new state.
     */
    private void checkResetDailySpins() {
        String today = currentWheelDateString();
        if (!today.equals(lastFreeSpinDate)) {
            lastFreeSpinDate = today;
            dailyFreeSpinsUsedToday = 0;
            videoSpinsUsedToday = 0;
            bonusFreeSpinPending = false;
            persistWheelState();
        }
    }

    public boolean hasWheelProgressToday() {
        return currentWheelDateString().equals(lastWheelProgressDate);
    }

    /**
     * Resets the spin counters so a fresh spin session can begin.
     */
    public void startDailyWheelSession() {
        // Unlike checkResetDailySpins, this leaves lastFreeSpinDate as it is, so day tracking is
        // not affected.
        dailyFreeSpinsUsedToday = 0;
        videoSpinsUsedToday = 0;
        bonusFreeSpinPending = false;
        persistWheelState();
        SchnopsnLog.i("WHEEL_DEBUG: startDailyWheelSession — spin counters reset for new session");
    }

    /**
     * Records today as a day with wheel progress and stores it once per day.
     */
    public void markWheelProgressToday() {
        // Stores only lastWheelProgressDate, and only when the day has changed, so repeated calls
        // on the same day queue nothing.
        String today = currentWheelDateString();
        if (!today.equals(lastWheelProgressDate)) {
            lastWheelProgressDate = today;
            syncPrefs(new PrevSyncInterface() {
                @Override
                public void sync(Preferences pref) {
                    SchnopsnSettingsData.putPrefsString(pref, "lastWheelProgressDate", lastWheelProgressDate);
                }
            });
        }
    }

    /**
     * Formats in the device's default time zone with US-style digits. Creating a new
     * SimpleDateFormat on each call avoids sharing that non-thread-safe class between threads.
     */
    private String currentWheelDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * Writes the wheel strings, quota, counters, free-spin date and bonus flag.
     * lastWheelProgressDate is stored separately by markWheelProgressToday.
     */
    private void persistWheelState() {
        syncPrefs(new PrevSyncInterface() {
            @Override
            public void sync(Preferences pref) {
                SchnopsnSettingsData.putPrefsString(pref, "dailyWheel", dailyWheel);
                SchnopsnSettingsData.putPrefsString(pref, "videoWheel", videoWheel);
                SchnopsnSettingsData.putPrefsInt(pref, "dailyFreeSpinQuota", dailyFreeSpinQuota);
                SchnopsnSettingsData.putPrefsInt(pref, "dailyFreeSpinsUsedToday", dailyFreeSpinsUsedToday);
                SchnopsnSettingsData.putPrefsInt(pref, "videoSpinsUsedToday", videoSpinsUsedToday);
                SchnopsnSettingsData.putPrefsString(pref, "lastFreeSpinDate", lastFreeSpinDate);
                SchnopsnSettingsData.putPrefsBool(pref, "bonusFreeSpinPending", bonusFreeSpinPending);
            }
        });
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getFriendshipCode() {
        return friendshipCode;
    }

    public void setFriendshipCode(String friendshipCode) {
        this.friendshipCode = friendshipCode;
    }

    public String getInviteFriendLink() {
        return inviteFriendLink;
    }

    public void setInviteFriendLink(String inviteFriendLink) {
        this.inviteFriendLink = inviteFriendLink;
    }
}

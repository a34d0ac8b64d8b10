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

public class SchnopsnSettingsData {

    interface PrevSyncInterface {
        void sync(Preferences prefs);
    }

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

    /**
     * An empty code, separate from CC_OTHERS, which the constructor uses as the default country.
     */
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

    /**
     * An empty code, the same value the constructor assigns to state.
     */
    public final static String STATE_NONE = "";

    public final static String DECKTYPE_DD = "DECKTYPE_DD";
    public final static String DECKTYPE_FR = "DECKTYPE_FR";
    public final static String DECKTYPE_FR2 = "DECKTYPE_FR2";
    public final static String DECKTYPE_MIXED = "DECKTYPE_MIX";
    public final static String DECKTYPE_DDOLD = "DECKTYPE_DDOLD";
    public final static String DECKTYPE_MODERN = "DECKTYPE_MODERN";

    public final static int CARDSORT_CLASSIC = 0;
    public final static int CARDSORT_ALTERNATE = 1;
    public final static int CARDSORT_UNSET = -1;

    public final static String BKGND_WOOD = "WOOD";
    public final static String BKGND_GREEN = "GREEN";
    public final static String BKGND_STONE = "STONE";
    public final static String BKGND_CLASSIC = "CLASSIC";
    public final static String BKGND_CUSTOM = "CUSTOM";

    public final static String LOCAL_KEY_FINGERPRINT = "schnopsnFingerprint";
    public final static String LOCAL_KEY_LOCALREF = "schnopsnLocalref";
    public final static String LOCAL_KEY_ADSDISABLE = "SchnopsnAdsBuyDisabled";
    public final static String LOCAL_KEY_VALUE_ADSDISABLE_TRUE = "schnopsnaddisalbe";
    public final static String LOCAL_KEY_PLAYERNAME = "schnopsnPlayername";

    /**
     * Image status codes 0 to 2. Zero, the int default, means nothing pending.
     */
    public final static int IMAGE_STATUS_NOTHING = 0;
    public final static int IMAGE_STATUS_NEW = 1;
    public final static int IMAGE_STATUS_DELETE = 2;

    /**
     * Tri-state stored as an int. Zero means unknown, so an int field never assigned reads as
     * unknown.
     */
    public final static int BOOL_UNKNOWN = 0;
    public final static int BOOL_TRUE = 1;
    public final static int BOOL_FALSE = 2;

    public final static boolean bRelease = true;
    public final static boolean DEBUG_FORCE_NEW_ACCOUNT = false;
    private static String debugSessionLocalref = null;
    /**
     * Created lazily on first use and then reused for the whole process. Synchronized so two first
     * callers cannot get different values.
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
     * AI_EASY to AI_MAX (0 to 3) index the four-slot aiStat arrays. They are static but not final,
     * so reassigning one would shift or break that indexing.
     */
    public static int AI_EASY = 0;
    public static int AI_MEDIUM = 1;
    public static int AI_HARD = 2;
    public static int AI_MAX = 3;
    /**
     * Array length for the per-level stats. It must stay one more than the highest AI level index.
     */
    public final static int AI_LEVELS = 4;

    public static String aiEasyName = "Coco";
    public static String aiMediumName = "Mundl";
    public static String aiMediumHard = "Einstein";
    public static String aiMaxName = "Neuron";

    /**
     * Volatile as well as guarded by the synchronized getInstance, so a thread reading the field
     * outside the lock sees a fully assigned reference.
     */
    private static volatile SchnopsnSettingsData instance;
    private static volatile boolean instanceLoaded = false;

    List<EmojiInventory> emojis = new ArrayList<>();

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
     * One slot per AI level, indexed by AI_EASY to AI_MAX.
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
    private int cardSortOrder;
    private int gameSpeed;
    private String bkgnd;
    private List<String> defaultServerRequests = new ArrayList<>();
    private String rid;

    /**
     * Transient, so Java serialization leaves this flag out.
     */
    private transient boolean accountSwitchPending = false;

    private long ratedVersion;
    /**
     * A default of 600 seconds, i.e. 10 minutes.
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
     * Thirteen steps starting at 0. The reference is final, but the contents can still change.
     * stakeRevenge starts from an identical copy.
     */
    private final LinkedList<Integer> stake = new LinkedList<>(Arrays.asList(0,10, 20, 50,100, 200,500, 1000, 2500, 5000, 10000, 20000, 50000));
    private final LinkedList<Integer> stakeRevenge = new LinkedList<>(Arrays.asList(0,10, 20, 50,100, 200,500, 1000, 2500, 5000, 10000, 20000, 50000));
    private LinkedList<String> stakeString;
    private LinkedList<String> stakeStringRevenge;

    /**
     * Fourteen bounds, one more than the stake steps.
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
    private long premiumExpiredDaysAgo = -1;
    private long lastPremiumRenewTime;
    private int numPremiumRenewsShown;
    private String phoneLanguage;
    private boolean couponEnabled = false;
    private boolean latestVersioniOS = true;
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
    private boolean userInviteEnabled = false;
    private boolean facebookUserInviteEnabled = false;
    private boolean crashlyticsLogEnabled = true;

    private boolean crashlyticsFullClientLog = false;

    private boolean logToPreferences = false;

    // Location Sharing Setting
    private boolean locationSharingEnabled = false;

    private boolean locationConsentShown = false;

    private boolean teamAdminChatInfoShown = false;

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
     * A single worker thread, so queued preference sync tasks run one at a time in submission
     * order.
     */
    private static AsyncExecutor prefSyncHandler = new AsyncExecutor(1); //one thread only

    /**
     * The list locks each single call. Iterating or draining it still needs a synchronized block
     * on the list itself.
     */
    private static final List<PrevSyncInterface> pendingSync = Collections.synchronizedList(new ArrayList<>());

    /**
     * Volatile so the submit flag and the timestamp are seen across threads without locking.
     * Read-then-set steps still need syncLock.
     */
    private static volatile boolean syncTaskSubmitted = false;
    private static volatile long lastSyncSubmitTime = 0;

    private static final Object syncLock = new Object();

    // Timing constants
    private static final int BATCH_DELAY_MS = 50;          // 50ms batch window
    private static final long SAFETY_TIMEOUT_MS = 1000; // 1s safety timeout

    private boolean gameRunning = false;
    private String hiscoreServer = "https://dataserver.example";

    private String settingsLanguage;

    private long lastStake = 0;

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
     * The default reward of 5 lies inside the default range of 4 to 16.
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
    /**
     * Starts as not determined (0) until a status is stored.
     */
    private int appTrackingStatus = APP_TRACKING_NOTDETERMINED;

    private long appOpenAdIntervalSeconds = 20;

    // Sentinel value for an unlimited premium subscription.
    public static final long CLIENT_PREMIUM_DAYS_UNLIMITED = 9999;
    public static final long CLIENT_PREMIUM_DAYS_UNLIMITED_DISPLAY = 3000;
    private long premiumDaysRemaining = -1;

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
     * Volatile so parse progress set on one thread is visible to others. The two flags are not
     * updated atomically together.
     */
    private volatile boolean remoteConfigParsed = false;
    private volatile boolean remoteConfigParsing = false;
    private String currentIP;
    private Long lastGameEnd = -1L;
    private Long lastInterstitialShown = -1L;

    // Reward wheel configuration (format: "segValue,segChance,segValue,segChance,...")
    private String dailyWheel = "2,55,3,25,4,15,5,10";
    private String videoWheel = "1,25,2,15,3,10,4,5";
    private String baseVideoWheel = "";
    private int dailyFreeSpinQuota = 1;
    private int dailyFreeSpinsUsedToday = 0;
    private int videoSpinsUsedToday = 0;
    private int wheelUiTestSpinCount = 0;
    private String lastFreeSpinDate = "";
    private String lastWheelProgressDate = "";
    private boolean bonusFreeSpinPending = false;

    public static final String DEFAULT_WEBSOCKET_URL = "wss://game-socket.example/ws";
    private static final int MIN_IMAGE_BYTES = 512;

    public static final int LOGON_TYPE_EMAIL = 2;
    public static final int LOGON_TYPE_ADMIN = 3;
    public static final int LOGON_TYPE_NATIVETOKEN = 4;

    /**
     * Ad stat status codes. They start at 1, so 0 is not a valid status.
     */
    public static final int ADSTATS_STATUS_REQUEST = 1;
    public static final int ADSTATS_STATUS_FILLED = 2;
    public static final int ADSTATS_STATUS_SHOWN = 3;

    public SchnopsnSettingsData() {
        birthday = "1900-01-01";
        gender = GENDER_UNSPECIFIED;
        country = CC_OTHERS;
        state = "";
        email = "";
        ratedVersion = 0;

        // These defaults are assigned before loadPreferences runs. They are the values in place if
        // nothing is read over them.
        chatenabled = true;
        challengeenabled = true;
        dailyChallengeEnabled = true;

        musicOn = true;
        soundsOn = true;

        vibrateEnabled = true;

        deckType = DECKTYPE_DD;
        countDirectionUp = false;
        // The same value as CARDSORT_UNSET.
        cardSortOrder = -1;

        gameSpeed = 4;
        // Medium is the starting level, slot 1 in the per-level stat arrays.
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

        // The stake and Elo label lists are built before loadPreferences and initGlobals, so they
        // already exist when those steps run.
        initStakeString();
        initEloString();
        initStakeStringRevenge();
        loadPreferences();
        initGlobals();

        // nAppStarts stays null when no stored value was read. Each construction adds one start. A
        // construction whose load failed never saves, so its increment is not persisted.
        if (nAppStarts == null) nAppStarts = 0L;
        nAppStarts++;

        // cache language
        phoneLanguage = Locale.getDefault().getLanguage();

        // Writing back is skipped unless every preference read succeeded. Otherwise the defaults
        // above would overwrite the stored values. A rebuild through getInstance would then start
        // from those defaults.
        if (preferencesLoaded) savePreferences(); //Only safe if all pref reads succeeded!

    }

    /**
     * Synchronized, so only one thread builds the instance. An instance whose preferences did not
     * finish loading is never kept: the next call builds a fresh one. Callers that kept a
     * reference to the earlier object still hold that object.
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
        // The debug switch wins. The config flag is only read when it is off.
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
        // Either source enables play, so the server config cannot turn off Bluetooth when the
        // Globals flag is set.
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
        // A null version skips the version check and falls back to the config flag alone.
        Long v = getVersionNumber();
        // A supported client version always returns true, whatever the config flag says.
        if (v != null && RealtimeTransportState.supported(v)) return true;
        return getBoolConfigValue("websocketOnly");
    }

    /** Remote-configurable websocket play endpoint. */
    public String getWebsocketUrl() {
        // DEFAULT_WEBSOCKET_URL is passed as the fallback value.
        return getStringConfigValue("websocketUrl", DEFAULT_WEBSOCKET_URL);
    }

    /** AppHarbr interstitial ad time limit (remote-configurable, default 30). */
    public int appHarbrInterstitialAdTimeLimit() {
        // The narrowing cast keeps only the low 32 bits. A configured value beyond the int range
        // wraps, e.g. 4294967326 becomes 30.
        return (int) getLongConfigValue("appHarbrInterstitialAdTimeLimit", 30L);
    }
}

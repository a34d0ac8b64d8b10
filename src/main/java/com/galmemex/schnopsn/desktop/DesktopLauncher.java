/*
 * Starts the desktop build of the game: it reads debug options from arguments, system properties
 * and the environment, picks a window size, builds a desktop GameListener and hands the Game,
 * optionally wrapped in DesktopDebugDriver, to the LWJGL3 backend. Most platform hooks in the
 * listener are empty or return fixed values. The ones with real behaviour are the local-key
 * lookups, which feed the chosen localref into the game, the shared loopback transport, and the
 * fake ad path. With SchnopsnDebug.fakeAds set, confirmLoginDone starts InterstitialManager with
 * this listener, and fakeLoadAd and fakeShowAd answer its requests through libGDX timers and
 * render-thread callbacks. The static overrideLocalId is written only in main, before the
 * application starts, and is read later by the listener.
 */
package com.galmemex.schnopsn.desktop;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.Game;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.NativeCallbackListener;
import com.galmemex.schnopsn.NativeLoginListener;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.PushNotificationListener;
import com.galmemex.schnopsn.SupportUnreadListener;
import com.galmemex.schnopsn.actors.ui.map.MapViewWrapper;
import com.galmemex.schnopsn.bluetooth.BluetoothTransport;
import com.galmemex.schnopsn.communication.data.AdConsentStatus;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.InterstitialNetwork;
import com.galmemex.schnopsn.utility.NativePickerManagerDelegate;
import com.galmemex.schnopsn.utility.OnShortLinkCreatedCallback;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DesktopLauncher {

    // Optional localref to inject for debug logins (from --localid, -l,
    // -Dschnopsn.localid or the new-account mode).
    private static String overrideLocalId = null;
    // The desktop loopback "Bluetooth" transport (TCP on localhost), created
    // lazily and reused.
    private static DesktopLoopbackTransport loopbackTransport = null;

    // Fixed content position of the window for SCHNOPSN_DEBUG runs.
    private static final int DEBUG_WINDOW_X = 60;
    private static final int DEBUG_WINDOW_Y = 80;

    /**
     * The localref is chosen in this order: a command-line flag, then schnopsn.localid, then
     * new-account mode from the property or the environment. The property and environment checks
     * run only while overrideLocalId is still null.
     */
    public static void main (String[] arg) {

        // Pick up localid from command line or system property for debug logins
        for (int i = 0; i < arg.length; i++) {
            // Check for --localid or -l parameter
            if ((arg[i].equals("--localid") || arg[i].equals("-l")) && i + 1 < arg.length) {
                // Within the arguments the last matching flag wins, so "-l abc -n" ends with a
                // random UUID and "-n -l abc" ends with abc.
                overrideLocalId = arg[i + 1];
                System.out.println("Using localid from command line: " + overrideLocalId);
                i++; // Skip next argument as we've consumed it
            }

            // --newaccount / -n: use a fresh random localref for this run, so a
            // new account is registered.
            if (arg[i].equals("--newaccount") || arg[i].equals("-n")) {
                // The UUID is generated per run and stored nowhere, since putLocalKey is a no-op,
                // so every run with this flag gets a different localref.
                overrideLocalId = UUID.randomUUID().toString();
                System.out.println("Debug new-account mode (flag): fresh localref " + overrideLocalId);
            }
        }

        // Check for localid from system property
        if (overrideLocalId == null && System.getProperty("schnopsn.localid") != null) {
            // trim() can leave an empty string; getLocalKey would then return it, while
            // addDeviceInfos skips empty values.
            overrideLocalId = System.getProperty("schnopsn.localid").trim();
            System.out.println("Using localid from property: " + overrideLocalId);
        }

        // New-account mode via system property (schnopsn.newaccount) or
        // environment variable (SCHNOPSN_NEW_ACCOUNT)
        if (overrideLocalId == null
                && (System.getProperty("schnopsn.newaccount") != null
                || System.getenv("SCHNOPSN_NEW_ACCOUNT") != null)) {
            // The property or variable only needs to exist; its content is ignored.
            overrideLocalId = UUID.randomUUID().toString();
            System.out.println("Debug new-account mode (env/property): fresh localref " + overrideLocalId);
        }

        // Enable SCHNOPSN_DEBUG driver runs via system property, environment
        // or the --debug/-d command line option.
        SchnopsnDebug.configure(System.getProperty("schnopsn.debug"));
        // configure receives each source in turn: the property first, then the environment
        // variable, then every --debug/-d value in argument order. An unset property or variable
        // arrives as null.
        SchnopsnDebug.configure(System.getenv("SCHNOPSN_DEBUG"));
        for (int i = 0; i < arg.length; i++) {
            if ((arg[i].equals("--debug") || arg[i].equals("-d")) && i + 1 < arg.length) {
                SchnopsnDebug.configure(arg[i + 1]);
                i++;
            }
        }

        // Set before the Game exists; initCore assigns the same value again later.
        Globals.OS = 2;

        switchEncoding();

        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();

        // Screen sizes tried during testing; the last pair is the default.
        int height = 540;
        int width = 960;
        height = 1024; 	width = 1366;
        height = 768; 	width = 1024;
        height = 640; 	width = 1136;
        // Integer arithmetic: 640 * 1810 / 1000 gives 1158.
        height = 640; 	width = height * 1810 / 1000;
        height = 640; 	width = 960;
        height = 768; 	width = 1024;
        height = 562; 	width = 1218;
        height = 621; 	width = 1104;
        height = 768; 	width = 1024;
        width = 1461; 	height = 675;
        // This final pair, 1218 wide and 562 high, is the window size when neither schnopsn.size
        // nor the display scaling below replaces it.
        height = 562; 	width = 1218;

        // Optional override: -Dschnopsn.size=WIDTHxHEIGHT
        String sizeProp = System.getProperty("schnopsn.size");
        // Lowercasing accepts both 1280x720 and 1280X720. Any property that contains an x, even
        // one rejected below, skips the display scaling. A property without an x falls through to
        // the scaling branch.
        if (sizeProp != null && sizeProp.toLowerCase().contains("x")) {
            try {
                // "1280x" splits into a single element, so wh[1] throws and the catch keeps the
                // defaults; a non-numeric part fails the same way.
                String[] wh = sizeProp.toLowerCase().split("x");
                int w = Integer.parseInt(wh[0].trim());
                int h = Integer.parseInt(wh[1].trim());
                // A pair with either side at 200 or below is dropped silently, leaving the
                // hard-coded size.
                if (w > 200 && h > 200) {
                    width = w;
                    height = h;
                }
            } catch (Exception ignored) {
                // fall back to defaults
            }
        } else if (!SchnopsnDebug.any()) {
            // Normal desktop run: scale the 2436x1125 aspect to fit ~85% of the
            // primary display. (Debug runs keep their fixed window.)
            try {
                Graphics.DisplayMode dm = Lwjgl3ApplicationConfiguration.getDisplayMode();
                // Fits the 2436x1125 shape into 85% of the display on the tighter axis. On a
                // 1920x1080 display the width factor is 1632/2436 ≈ 0.670 and the height factor is
                // 918/1125 ≈ 0.816, so scale ≈ 0.670 and the window becomes 1632x754.
                float scale = Math.min((dm.width * 0.85f) / 2436f, (dm.height * 0.85f) / 1125f);
                // A display smaller than about 1433x662 gives a scale of 0.5 or less and keeps the
                // hard-coded size; an exception while reading the display mode does the same.
                if (scale > 0.5f) {
                    width = Math.round(2436f * scale);
                    height = Math.round(1125f * scale);
                }
            } catch (Throwable ignored) {
                // keep the default size
            }
        }

        config.setWindowedMode(width, height);
        config.setTitle("Schnopsn");
        config.setWindowIcon("boot/icon32.png");
        // With resizing off, the width and height computed above stay fixed for the whole run.
        config.setResizable(false);

        // SCHNOPSN_DEBUG runs: place the window at a fixed position.
        if (SchnopsnDebug.any()) {
            // Only the position is fixed here; the size still comes from the steps above, where
            // debug runs skip display scaling.
            config.setWindowPosition(DEBUG_WINDOW_X, DEBUG_WINDOW_Y);
            System.out.println("SCHNOPSN_DEBUG window: content area at (" + DEBUG_WINDOW_X + ","
                    + DEBUG_WINDOW_Y + ") size " + width + "x" + height + " (logical points)");
        }

        // Passed to Game as its platform layer; on desktop most methods are no-ops or return fixed
        // answers.
        GameListener platform = new GameListener() {
            @Override
            public void fullscreen(boolean bFullscreen) {
            }
            @Override
            public String getNativeOS() { return null;}
            @Override
            public void askForIdentifier() {}
            @Override
            public void getSupportUnreadCount(SupportUnreadListener list) {}
            @Override
            public void showSurvey(String surveyID) {}
            @Override
            public boolean isInAppRating() { return false; }
            @Override
            public void initCore() {
                Globals.OS = 2;
            }
            @Override
            public void ratingBoxOpen() {}
            @Override
            public void showHelp() {
                // No native support UI on desktop
                System.out.println("should show help! (donkeysupport - no native support UI on desktop)");
            }
            @Override
            public void showInterstitial(int type) {
                // Without fakeAds this does nothing, so InterstitialManager never receives a
                // displayed or closed callback on desktop.
                if (SchnopsnDebug.fakeAds) {
                    fakeShowAd(type);
                }
            }
            @Override
            public void prepareInterstitial(InterstitialNetwork nw) {
                if (SchnopsnDebug.fakeAds) {
                    fakeLoadAd(nw);
                }
            }
            @Override
            public boolean showNamedAd(String adType, String url, String packageName) {
                return false;
            }
            @Override
            public boolean namedAdAvailable(String adType) {
                return false;
            }
            @Override
            public void confirmLoginDone() {
                // Fake ad pipeline: initialising InterstitialManager here lets it
                // request ads from us via prepareInterstitial().
                if (SchnopsnDebug.fakeAds && !fakeAdsInitialised) {
                    fakeAdsInitialised = true;
                    System.out.println("### FAKE AD SDK: initialising InterstitialManager (hub "
                            + SchnopsnSettingsData.getInstance().adMediationPlatform() + ")");
                    InterstitialManager.getInstance().initInterstialManager(this);
                }
            }
            @Override
            public void quickLoginDone() {
            }
            @Override
            public void getLegacySettings() {}
            @Override
            public void openNativeRatingStore() {}
            @Override
            public void showInfoUrl(String infoUrl) {}
            @Override
            public void setPushNotificationListener(PushNotificationListener notificationListener) {}

            @Override
            public void createDynamicShareLink(String inviteUrl, String invitePath, String sharekey, Map<String, String> parameters, String title, String image, OnShortLinkCreatedCallback callback) {

            }

            @Override
            public void shareDynamicLink(String title, String text, String longLink) {

            }

            @Override
            public List<IAPProduct> getIAPProducts() {
                // purchaseProduct and restoreProducts never call their listener, so a purchase or
                // restore started on desktop gets no result.
                return IAPProduct.testPurchases();
            }

            @Override
            public void purchaseProduct(IAPProduct productToPurchase, IAPPurchaseFlowListener listener) {

            }

            @Override
            public NativePickerManagerDelegate getNativePickerManagerDelegate() {
                return null;
            }

            public String updatePushToken() {
                return null;
            }


            @Override
            public void restoreProducts(IAPPurchaseFlowListener listener) {
            }

            @Override
            public AdConsentStatus checkConsentStatus() {
                return null;
            }
            @Override
            public void logoutNative() {}
            @Override
            public void pressedKey(int keycode) {
                if (keycode == 73) {
                    System.out.println("boss incoming!");
                }
            }
            @Override
            public void showDonkeyAd() {}
            @Override
            public void showAdConsent(boolean privacySettings) {}
            @Override
            public String getNativeToken() {
                return null;
            }
            @Override
            public boolean isAppActive() {
                return true;
            }
            @Override
            public void loginNative(String token, NativeLoginListener listener) {
            }
            @Override
            public void setNativeCallbackListener(NativeCallbackListener callbackListener) { }
            @Override
            public void requestPhoto(PhotoListener photoListener, PHOTO_OPTION photoOption) {
            }
            @Override
            public void refreshIAPProducts() {
            }

            @Override
            public String getLocalKey(String key) {
                // Handle fingerprint
                if (key.equals("schnopsnFingerprint")) {
                    // Nothing is stored, so every call hashes a fresh getAlphanumericKey(20)
                    // result instead of returning a saved fingerprint.
                    return SchnopsnUtils.hashMD5(SchnopsnUtils.getAlphanumericKey(20));
                }
                // Handle localref - return override if set
                if (key.equals("schnopsnLocalref")) {
                    // Without an override the localref lookup falls through to null, as every
                    // other key does.
                    if (overrideLocalId != null) {
                        return overrideLocalId;
                    }
                }
                return null;
            }

            @Override
            public void putLocalKey(String key, String value) {
                // No-op on desktop
            }

            @Override
            public int getKeyboardHeight() {
                return 200;
            }

            @Override
            public void addDeviceInfos(SchnopsnSettingsData settingsData) {
                // Set desktop platform information
                long versionNumber = 3005;
                String packageName = "desktop";

                // Version number and package name are the same for every desktop run.
                settingsData.setVersionNumber(versionNumber);
                settingsData.setPackageName(packageName);

                // Set localid from command line parameter if provided
                if (DesktopLauncher.overrideLocalId != null && !DesktopLauncher.overrideLocalId.isEmpty()) {
                    System.out.println("Setting localref from command line parameter: " + DesktopLauncher.overrideLocalId);
                    settingsData.setLocalref(DesktopLauncher.overrideLocalId);
                }
            }

            @Override
            public String getDonkeyAdsDebugInfo() {
                return "DonkeyAds not available on Desktop";
            }

            // Location methods - not available on desktop
            @Override
            public void requestLocationPermission(LocationPermissionListener locationListener) {
                // Desktop: assume permission is granted
                if (locationListener != null) locationListener.onPermissionGranted();
            }

            @Override
            public boolean isLocationPermissionGranted() {
                return true;
            }

            @Override
            public void getCurrentLocation(LocationListener locationListener) {
                // Desktop: no GPS, notify error
                if (locationListener != null) {
                    // The error is reported synchronously, and startLocationUpdates does the same,
                    // so no location request ever succeeds on desktop.
                    locationListener.onLocationError("Location services not available on desktop");
                }
            }

            @Override
            public void startLocationUpdates(LocationListener locationListener, long interval) {
                // Desktop: no GPS updates
                if (locationListener != null) {
                    locationListener.onLocationError("Location services not available on desktop");
                }
            }

            @Override
            public void stopLocationUpdates() {
                // Desktop: no-op
            }

            @Override
            public void openAppSettings() {
                // Desktop: not applicable
                System.out.println("openAppSettings() called on desktop - no action needed");
            }

            @Override
            public MapViewWrapper getOrCreateMapView() {
                // Desktop: MapView not available
                return null;
            }

            @Override
            public BluetoothTransport getBluetoothTransport() {
                // Desktop has no radio: hand out the loopback "Bluetooth"
                // transport (TCP on localhost, fixed port). Lazily created, then
                // reused.
                if (loopbackTransport == null) {
                    // Held in a static field, so every caller gets the same transport and any
                    // socket it has open.
                    loopbackTransport = new DesktopLoopbackTransport();
                }
                return loopbackTransport;
            }

        };

        Game game = new Game(platform);
        ApplicationListener debugGame = game;
        // The driver wraps the Game and is handed to the backend in its place.
        if (SchnopsnDebug.drive) {
            debugGame = new DesktopDebugDriver(game);
        }
        // The LWJGL3 backend runs the application loop inside this constructor, so main continues
        // only after the window closes.
        new Lwjgl3Application(debugGame, config);
    }

    // --- interactive fake-ad simulation (SchnopsnDebug.fakeAds) ---
    private static boolean fakeAdsInitialised = false;

    /** Rewarded placements get the fake "reward granted"; others just close. */
    private static boolean isRewardedType(int type) {
        // Only these three placement types count as rewarded; every other type closes without a
        // reward.
        return type == 3
                || type == 6
                || type == 8;
    }

    /**
     * The InterstitialManager calls this to ask for a preload. After a short
     * load time (long when SchnopsnDebug.slowAds is set) the load is reported
     * back via interstitialLoaded.
     */
    private static final float FAST_LOAD_DELAY_SECONDS = 0.5f;
    private static final float SLOW_LOAD_DELAY_SECONDS = 8.0f;

    private static void fakeLoadAd(final InterstitialNetwork nw) {
        final int type = nw.getType();
        // 0.5 s normally and 8 s with slowAds; the same delay is passed to interstitialLoaded in
        // milliseconds, as 500 or 8000.
        final float delay = SchnopsnDebug.slowAds ? SLOW_LOAD_DELAY_SECONDS : FAST_LOAD_DELAY_SECONDS;
        System.out.println("### FAKE AD LOADING " + nw.logName() + " type=" + type
                + " (" + delay + " s)");
        // Timer tasks run off the render thread, so the result is reposted with postRunnable
        // before InterstitialManager is touched.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("### FAKE AD LOADED " + nw.logName() + " type=" + type);
                        InterstitialManager.getInstance().interstitialLoaded(type, 5.0,
                                "fake_" + nw.logName(), "fake", (long) (delay * 1000));
                    }
                });
            }
        }, delay);
    }

    /** "Shows" a loaded ad: open, then close after 3 s. */
    private static void fakeShowAd(final int type) {
        // Computed once so that the displayed and closed callbacks for this show agree on whether
        // it was rewarded.
        final boolean rewarded = isRewardedType(type);
        // "Displayed" is queued immediately and "closed" only after the 3 s timer, so the render
        // thread always sees them in that order.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                System.out.println("### FAKE AD DISPLAYED type=" + type
                        + (rewarded ? " (rewarded)" : " (interstitial/appopen)") + " - closes in " + 3f + " s");
                InterstitialManager.getInstance().interstitialDisplayed(type);
            }
        });
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("### FAKE AD CLOSED type=" + type + (rewarded ? " - reward granted" : ""));
                        // The rewarded flag from isRewardedType is passed through; the last
                        // argument is always true here.
                        InterstitialManager.getInstance().interstitialClosed(type, rewarded, true);
                    }
                });
            }
        }, 3f);
    }

    //Autoswitch to utf-8 in the console
    private static void switchEncoding() {
        try {
            // Setting file.encoding alone does not change a default charset that is already
            // cached, hence the reflective reset below.
            System.setProperty("file.encoding", "UTF-8");
            Field charset = null;
            try {
                charset = Charset.class.getDeclaredField("defaultCharset");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            // If the field lookup failed, charset is still null and the resulting exception ends
            // in the outer catch, as does a JDK refusing access to the field.
            charset.setAccessible(true);
            try {
                // Clearing the cached static field makes the next Charset.defaultCharset() call
                // derive the charset again from file.encoding.
                charset.set(null,null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        catch ( Exception ex ) {
            System.out.println("Cant swith encoding");
            ex.printStackTrace();
        }
    }

}

package com.galmemex.schnopsn;

import com.galmemex.schnopsn.actors.ui.map.MapViewWrapper;
import com.galmemex.schnopsn.bluetooth.BluetoothTransport;
import com.galmemex.schnopsn.communication.data.AdConsentStatus;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.utility.InterstitialNetwork;
import com.galmemex.schnopsn.utility.NativePickerManagerDelegate;
import com.galmemex.schnopsn.utility.OnShortLinkCreatedCallback;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.List;
import java.util.Map;

/**
 * The platform's native hooks (ads, billing, login, photos, push, location, local keys, Bluetooth).
 * Each launcher (desktop, Android, iOS) passes one implementation to Game.
 */
public interface GameListener {

    /** Source of a photo asked for with requestPhoto. */
    enum PHOTO_OPTION {
        CAMERA,
        LIBRARY,
        LIBRARY_FULLRES
    }

    /** Receives a location fix (or the reason there is none). */
    interface LocationListener {
        void onLocationReceived(double latitude, double longitude, float accuracy, String locationType);

        void onLocationError(String error);
    }

    /** Receives the answer to a location permission request. */
    interface LocationPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();

        void onPermissionPermanentlyDenied();
    }

    // --- app and window ---

    void initCore();

    void fullscreen(boolean bFullscreen);

    boolean isAppActive();

    void pressedKey(int keycode);

    int getKeyboardHeight();

    void setNativeCallbackListener(NativeCallbackListener callbackListener);

    void openAppSettings();

    // --- device identity and local storage ---

    String getNativeOS();

    String getNativeToken();

    void askForIdentifier();

    String getLocalKey(String key);

    void putLocalKey(String key, String value);

    void addDeviceInfos(SchnopsnSettingsData settingsData);

    void getLegacySettings();

    // --- native login ---

    void loginNative(String token, NativeLoginListener listener);

    void logoutNative();

    void confirmLoginDone();

    void quickLoginDone();

    // --- push ---

    void setPushNotificationListener(PushNotificationListener notificationListener);

    String updatePushToken();

    // --- support, rating, surveys, info pages ---

    void showHelp();

    void getSupportUnreadCount(SupportUnreadListener list);

    void showSurvey(String surveyID);

    boolean isInAppRating();

    void ratingBoxOpen();

    void openNativeRatingStore();

    void showInfoUrl(String infoUrl);

    // --- ads and consent ---

    void showInterstitial(int type);

    void prepareInterstitial(InterstitialNetwork nw);

    boolean showNamedAd(String adType, String url, String packageName);

    boolean namedAdAvailable(String adType);

    void showDonkeyAd();

    String getDonkeyAdsDebugInfo();

    void showAdConsent(boolean privacySettings);

    AdConsentStatus checkConsentStatus();

    // --- sharing ---

    void createDynamicShareLink(String inviteUrl, String invitePath, String sharekey, Map<String, String> parameters,
                                String title, String image, OnShortLinkCreatedCallback callback);

    void shareDynamicLink(String title, String text, String longLink);

    // --- in-app purchases ---

    List<IAPProduct> getIAPProducts();

    void refreshIAPProducts();

    void purchaseProduct(IAPProduct productToPurchase, IAPPurchaseFlowListener listener);

    void restoreProducts(IAPPurchaseFlowListener listener);

    // --- photos and pickers ---

    void requestPhoto(PhotoListener photoListener, PHOTO_OPTION photoOption);

    NativePickerManagerDelegate getNativePickerManagerDelegate();

    // --- location and map ---

    void requestLocationPermission(LocationPermissionListener locationListener);

    boolean isLocationPermissionGranted();

    void getCurrentLocation(LocationListener locationListener);

    void startLocationUpdates(LocationListener locationListener, long interval);

    void stopLocationUpdates();

    MapViewWrapper getOrCreateMapView();

    // --- local two-player ---

    BluetoothTransport getBluetoothTransport();
}

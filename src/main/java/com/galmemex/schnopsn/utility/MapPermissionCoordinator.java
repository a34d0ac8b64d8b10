package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.actors.ui.map.MapViewWrapper;
import com.galmemex.schnopsn.communication.MessageManager;

/**
 * Coordinates permission checks for map feature.
 * Handles consent, OS location services, and OS permission flows.
 */
public class MapPermissionCoordinator {

    // Listener interface for permission flow results
    public interface PermissionFlowListener {
        /**
         * Each check ends in at most one of these callbacks, and none when no listener is set.
         */
        void onAllPermissionsGranted();
        void onConsentRequired(); // Show consent dialog
        void onLocationServicesDisabled(); // Show location services dialog
        void onOsPermissionDenied(); // Can retry
        void onOsPermissionPermanentlyDenied(); // Show dialog to go to settings
    }

    private GameDelegate gameDelegate;
    private MapViewWrapper mapViewWrapper;
    private PermissionFlowListener listener;

    /**
     * Checks run in order: consent, location services, OS permission. Only the first failing one
     * is reported.
     */
    public MapPermissionCoordinator(GameDelegate gameDelegate, MapViewWrapper mapViewWrapper) {
        this.gameDelegate = gameDelegate;
        this.mapViewWrapper = mapViewWrapper;
    }

    public void setListener(PermissionFlowListener listener) {
        this.listener = listener;
    }

    /**
     * Check all permissions and trigger appropriate callbacks.
     * This is the main entry point for permission checking.
     */
    public void checkPermissions() {
        // Check 1: Privacy Consent
        if (!SchnopsnSettingsData.getInstance().getLocationSharingEnabled()) {
            // Consent comes from the stored sharing flag, so a user who declined lands here on
            // every check.
            if (listener != null) {
                listener.onConsentRequired();
            }
            return;
        }

        // Check 2: OS Location Services
        if (mapViewWrapper != null && !mapViewWrapper.isLocationServicesEnabled()) {
            // A null mapViewWrapper skips this check entirely.
            if (listener != null) {
                listener.onLocationServicesDisabled();
            }
            return;
        }

        // Check 3: OS Location Permission
        boolean hasPermission = gameDelegate.getGameListener() != null &&
                gameDelegate.getGameListener().isLocationPermissionGranted();

        // A missing game listener counts as no permission, and requestOsPermission then reports a
        // denial.
        if (hasPermission) {
            if (listener != null) {
                listener.onAllPermissionsGranted();
            }
        } else {
            requestOsPermission();
        }
    }

    /**
     * Request OS location permission (consent already granted).
     * Triggers native permission dialog.
     */
    private void requestOsPermission() {
        if (gameDelegate.getGameListener() == null) {
            if (listener != null) {
                listener.onOsPermissionDenied();
            }
            return;
        }

        gameDelegate.getGameListener().requestLocationPermission(new GameListener.LocationPermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (listener != null) {
                    listener.onAllPermissionsGranted();
                }
            }

            @Override
            public void onPermissionDenied() {
                if (listener != null) {
                    listener.onOsPermissionDenied();
                }
            }

            @Override
            public void onPermissionPermanentlyDenied() {
                if (listener != null) {
                    listener.onOsPermissionPermanentlyDenied();
                }
            }
        });
    }

    /**
     * Handle user accepting privacy consent.
     */
    public void handleConsentAccepted() {
        SchnopsnSettingsData.getInstance().setLocationSharingEnabled(true);
        SchnopsnSettingsData.getInstance().setLocationConsentShown(true);
        // Saved before checkPermissions() so check 1 passes. Background updates start whatever the
        // check reports.
        SchnopsnSettingsData.getInstance().savePreferences();

        // Continue the permission flow now that consent is given
        checkPermissions();

        // Always attempt to start background location tracking after consent
        MessageManager.getInstance().startBackgroundLocationUpdates();
    }

    /**
     * Handle user declining privacy consent.
     */
    public void handleConsentDeclined() {
        SchnopsnSettingsData.getInstance().setLocationSharingEnabled(false);
        // Marked shown on decline too, so the dialog is not treated as pending.
        SchnopsnSettingsData.getInstance().setLocationConsentShown(true);
        SchnopsnSettingsData.getInstance().savePreferences();

        // Notify server that location sharing is disabled
        MessageManager.getInstance().notifyLocationSharingDisabled();
    }
}

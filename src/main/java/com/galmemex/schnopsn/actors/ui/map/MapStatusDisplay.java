package com.galmemex.schnopsn.actors.ui.map;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Handles the display of status messages and icons on the map,
 * responsible for showing messages like "Location sharing disabled"
 * and changing button visibility accordingly.
 */
public class MapStatusDisplay {

    /**
     * Every collaborator here may be null; each method checks before use, so a display built with
     * only some of these widgets still works.
     */
    private SchnopsnLabel statusLabel;
    private Button centerLocationButton;
    private Button openSettingsButton;
    private Runnable fadeOutLoadingCallback;
    private Image statusIcon;
    private SchnopsnAssetManager assetManager;
    private float screenCenterX;
    private float screenCenterY;

    /**
     * Creates a new MapStatusDisplay.
     *
     * @param statusLabel The label for displaying status messages
     * @param centerLocationButton The button for centering on location
     * @param openSettingsButton The button for opening settings
     * @param fadeOutLoadingCallback Callback for hiding loading overlay
     * @param assetManager The asset manager for loading icons
     * @param screenCenterX X coordinate of the screen center
     * @param screenCenterY Y coordinate of the screen center
     */
    public MapStatusDisplay(SchnopsnLabel statusLabel,
                           Button centerLocationButton,
                           Button openSettingsButton,
                           Runnable fadeOutLoadingCallback,
                           SchnopsnAssetManager assetManager,
                           float screenCenterX,
                           float screenCenterY) {
        this.statusLabel = statusLabel;
        this.centerLocationButton = centerLocationButton;
        this.openSettingsButton = openSettingsButton;
        this.fadeOutLoadingCallback = fadeOutLoadingCallback;
        this.assetManager = assetManager;
        this.screenCenterX = screenCenterX;
        this.screenCenterY = screenCenterY;

        // Load status icon, hidden until needed
        if (assetManager != null) {
            // The icon exists only when an asset manager was given and it returned an image, so
            // getStatusIcon can return null and callers must check before adding it to a stage.
            statusIcon = assetManager.getImage("png/ui/icon_location_sharing_disabled");
            if (statusIcon != null) {
                // The icon size scales with the screen ratio, e.g. a ratio of 0.5 gives a 100 x
                // 100 icon.
                float iconSize = 200f * Globals.SCREEN_RATIO;
                statusIcon.setSize(iconSize, iconSize);
                // The icon starts hidden so that adding it to a stage shows nothing until a
                // message asks for it.
                statusIcon.setVisible(false);
            }
        }
    }

    /**
     * Gets the status icon for adding to a stage.
     */
    public Image getStatusIcon() {
        return statusIcon;
    }

    /**
     * Shows a status message on the map.
     *
     * @param messageKey The translation key for the message
     * @param showSettingsButton Whether to show the "Open Settings" button
     * @param showIcon Whether to show the status icon
     */
    public void showMessage(final String messageKey, final boolean showSettingsButton, final boolean showIcon) {
        // This runs on every message, so the loading overlay is dismissed even when a message
        // replaces another one; the callback must tolerate repeated calls.
        if (fadeOutLoadingCallback != null) {
            fadeOutLoadingCallback.run();
        }

        if (statusLabel != null) {
            // Translations hold line breaks as the two characters backslash and n; replacing them
            // gives real newlines in the label.
            final String message = TranslationManager.getInstance().translate(messageKey).replace("\\n", "\n");
            statusLabel.setText(message);
            statusLabel.setVisible(true);
        }

        // Show or hide status icon
        if (statusIcon != null) {
            if (showIcon) {
                // Position icon above center
                float iconOffsetY = 400f * Globals.SCREEN_RATIO;
                // With Align.center the given point is the icon's center, not its lower-left
                // corner; at ratio 0.5 the center sits 200 units above the screen center.
                statusIcon.setPosition(screenCenterX, screenCenterY + iconOffsetY, com.badlogic.gdx.utils.Align.center);
                statusIcon.setVisible(true);
            } else {
                statusIcon.setVisible(false);
            }
        }

        // Hide center location button
        if (centerLocationButton != null) {
            // Any message hides this button; only showMapUI shows it again.
            centerLocationButton.setVisible(false);
        }

        // Show/hide settings button
        if (openSettingsButton != null) {
            openSettingsButton.setVisible(showSettingsButton);
        }
    }

    /**
     * Shows a status message on the map (without icon).
     *
     * @param messageKey The translation key for the message
     * @param showSettingsButton Whether to show the "Open Settings" button
     */
    public void showMessage(final String messageKey, final boolean showSettingsButton) {
        showMessage(messageKey, showSettingsButton, false);
    }

    /**
     * Shows the normal map UI (clears messages).
     */
    public void showMapUI() {
        if (statusLabel != null) {
            // The text is cleared as well as hidden, so an old message does not reappear if the
            // label is made visible elsewhere.
            statusLabel.setText("");
            statusLabel.setVisible(false);
        }

        if (statusIcon != null) {
            statusIcon.setVisible(false);
        }

        if (centerLocationButton != null) {
            centerLocationButton.setVisible(true);
        }

        if (openSettingsButton != null) {
            openSettingsButton.setVisible(false);
        }
    }

    /**
     * Shows location sharing disabled message with icon.
     */
    public void showLocationSharingDisabled() {
        showMessage("nearby_players_location_sharing_disabled", false, true);
    }

    /**
     * Shows location services disabled message with icon.
     */
    public void showLocationServicesDisabled() {
        showMessage("nearby_players_location_services_disabled", false, true);
    }

    /**
     * Shows permission denied message with icon.
     */
    public void showPermissionDenied() {
        // Both denial cases use the same key and offer the settings button, so they look identical
        // to the user.
        showMessage("nearby_players_permission_denied_settings", true, true);
    }

    /**
     * Shows permission permanently denied message with icon.
     */
    public void showPermissionPermanentlyDenied() {
        showMessage("nearby_players_permission_denied_settings", true, true);
    }

    /**
     * Shows location services disabled while using message with icon.
     */
    public void showLocationServicesDisabledWhileUsing() {
        showMessage("nearby_players_location_services_disabled_while_using", false, true);
    }
}

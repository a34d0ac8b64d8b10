package com.galmemex.schnopsn.actors.ui.map;

import java.util.Set;

/**
 * Abstraction over the platform map widget. A marker ID is the single key tying together adding,
 * visibility, removal, existence checks and the click callback, so IDs must be unique per marker.
 * Viewport and zoom queries return current values on each call, and callers may use them after a
 * CameraChangeListener fires. Initialization reports its outcome through MapInitCallback, and
 * isReady tells callers whether the map can be used yet.
 */
public interface MapViewWrapper {

    /**
     * Interface for receiving map initialization callbacks.
     */
    interface MapInitCallback {
        /**
         * Called when the map has been successfully initialized and is ready for use.
         */
        void onMapReady();

        /**
         * Called when the map initialization fails.
         * @param errorMessage The error message
         */
        void onMapError(String errorMessage);
    }

    /**
     * Interface for listening to camera change events.
     */
    interface CameraChangeListener {
        /**
         * Called when the camera (viewport) has changed.
         */
        void onCameraChanged();
    }

    /**
     * Interface for receiving marker click events.
     */
    interface MarkerClickListener {
        /**
         * Called when a marker is clicked.
         * @param markerId The unique ID of the clicked marker
         */
        void onMarkerClicked(String markerId);
    }

    /**
     * Represents the geographic bounds of the current viewport.
     */
    class ViewportBounds {
        /**
         * The bounds are immutable once built; a new instance is needed for each viewport.
         */
        public final double south;
        public final double west;
        public final double north;
        public final double east;

        /**
         * The arguments go in the order south, west, north, east, with latitudes and longitudes
         * alternating, so swapping neighbours mixes up the axes. No check is made that south is
         * below north or that west is below east.
         */
        public ViewportBounds(double south, double west, double north, double east) {
            this.south = south;
            this.west = west;
            this.north = north;
            this.east = east;
        }

        /**
         * Checks if a point is within the viewport bounds.
         */
        public boolean contains(double latitude, double longitude) {
            // A point lying exactly on an edge counts as inside. Longitude is tested as the plain
            // range west to east, e.g. west 10 and east 20 contain 15 and 20 but not 21, and the
            // same holds for latitude between south and north.
            return latitude >= south && latitude <= north && longitude >= west && longitude <= east;
        }
    }

    /**
     * Initializes the underlying map widget with the given API key.
     * @param apiKey The map API key
     * @param callback Callback for map initialization events
     */
    void initialize(final String apiKey, final MapInitCallback callback);

    /**
     * Sets the map center and zoom level.
     * @param latitude The latitude coordinate
     * @param longitude The longitude coordinate
     * @param zoom The zoom level
     */
    void setCenter(final double latitude, final double longitude, final float zoom);

    /**
     * Animates to a location with a transition to the specified zoom level.
     * @param latitude The target latitude coordinate
     * @param longitude The target longitude coordinate
     * @param zoom The target zoom level
     */
    void animateToLocation(final double latitude, final double longitude, final float zoom);

    /**
     * Shows the map view.
     */
    void show();

    /**
     * Hides the map view.
     */
    void hide();

    /**
     * Sets the top margin for map UI elements (like location button).
     * @param topMargin Top margin in pixels
     */
    void setTopMargin(int topMargin);

    /**
     * Enables location tracking with a pulsing location indicator on the map.
     */
    void enableLocationWithPulsing();

    /**
     * Disables the location pulsing/tracking feature.
     */
    void disableLocation();

    /**
     * Centers the map on the user's current location.
     */
    void centerOnUserLocation();

    /**
     * Checks if location services are enabled on the device.
     * @return true if location services are enabled, false otherwise
     */
    boolean isLocationServicesEnabled();

    /**
     * Disposes the map view and releases all resources.
     */
    void dispose();

    /**
     * Checks if the map is ready to use.
     * @return true if the map is ready, false otherwise
     */
    boolean isReady();

    /**
     * Removes a marker with the given ID from the map.
     * @param markerId The unique ID of the marker to remove
     */
    void remove9PatchMarker(final String markerId);

    /**
     * Checks if a marker with the given ID exists on the map.
     * @param markerId The unique ID of the marker to check
     * @return true if the marker exists, false otherwise
     */
    boolean hasMarker(final String markerId);

    /**
     * Gets all marker IDs currently on the map.
     * @return Set of marker IDs
     */
    java.util.Set<String> getAllMarkerIds();

    /**
     * Sets the visibility of a marker with the given ID.
     * @param markerId The unique ID of the marker
     * @param visible Whether the marker should be visible
     */
    void setMarkerVisible(final String markerId, final boolean visible);

    /**
     * Sets a listener for marker click events.
     * @param listener The listener to notify when markers are clicked
     */
    void setMarkerClickListener(final MarkerClickListener listener);

    /**
     * Adds a 9patch marker with profile content at the given location.
     *
     * @param markerId Unique identifier for this marker.
     * @param latitude The latitude coordinate.
     * @param longitude The longitude coordinate.
     * @param locationName The location name to display.
     * @param playerName The player's name to display.
     * @param profileImageUrl The URL to the player's profile picture.
     * @param senderStatus The player's status message.
     */
    void add9PatchMarkerWithProfile(final String markerId, final double latitude, final double longitude,
                                    final String locationName, final String playerName,
                                    final String profileImageUrl, final String senderStatus);

    /**
     * Adjusts the zoom level of the map to show the specified location together with markers.
     *
     * @param latitude The target latitude coordinate.
     * @param longitude The target longitude coordinate.
     */
    void adjustZoomToShowMarkers(final double latitude, final double longitude);

    /**
     * Gets the current geographic bounds of the viewport.
     * @return ViewportBounds containing south, west, north, east bounds.
     */
    ViewportBounds getViewportBounds();

    /**
     * Gets the current zoom level of the map.
     * @return The current zoom level.
     */
    double getZoomLevel();

    /**
     * Sets a listener for camera change events.
     * @param listener The listener to notify when the camera changes
     */
    void setCameraChangeListener(final CameraChangeListener listener);
}

package com.galmemex.schnopsn.utility;

/**
 * Configuration constants for the map feature.
 * Contains both map-specific constants and test mode configuration.
 */
public class MapConstants {

    // TEST MODE CONFIGURATION - Set to false for production!
    public static boolean TEST_MODE_ENABLED = false;

    // Test mode player count (number of fake players to generate in test mode)
    public static final int TEST_MODE_PLAYER_COUNT = 150;

    // Test mode radius in kilometers (how far from user location to spawn fake players)
    public static final double TEST_MODE_RADIUS_KM = 15.0;

    // Test mode cache settings
    public static final boolean TEST_MODE_CLEAR_CACHE_ON_START = true;

    // Marker appearance constants
    public static final int MARKER_SIZE_PX = 220; // Marker size in pixels
    /**
     * Marker positions and sizes are fractions of MARKER_SIZE_PX. The profile circle is 0.52 × 220
     * ≈ 114 px across.
     */
    public static final float MARKER_PROFILE_SIZE_RATIO = 0.52f; // Profile circle diameter (0.0 to 1.0)
    public static final float MARKER_PROFILE_Y_POSITION = 0.08f; // Profile circle Y position (0.0 to 1.0)
    /**
     * 0.70 × 220 = 154 px from the top of the marker.
     */
    public static final float MARKER_TEXT_Y_POSITION = 0.70f; // Player name text Y position (0.0 to 1.0), anchored to bottom
    public static final int MARKER_TEXT_SIZE_SP = 28; // Player name text size in scale-independent pixels

    // Location caching and update thresholds
    public static final double LOCATION_UPDATE_THRESHOLD_METERS = 500.0; // Skip server update if moved less (meters) this distance
    /**
     * LocationManager treats a cached fix as valid for 300 000 ms after it was stored.
     */
    public static final long LOCATION_CACHE_TTL_MS = 5 * 60 * 1000L; // 5 minutes - SDK cache TTL
    public static final long LOCATION_TTL_REFRESH_INTERVAL_MS = 5 * 60 * 1000L; // 5 minutes - Force location refresh at least this often

    // Nearby players configuration
    public static final long NEARBY_PLAYERS_FETCH_INTERVAL_MS = 60 * 1000L; // Fetch nearby players every 60 seconds
    public static final long NEARBY_PLAYERS_CACHE_TTL_MS = 30 * 1000L; // 30 seconds cache for nearby players
    /**
     * Given in meters: 100 000 m is 100 km.
     */
    public static final int NEARBY_PLAYERS_DEFAULT_RADIUS_METERS = 100000; // 100 km default radius

    // Map zoom configuration
    public static final double DEFAULT_MAP_ZOOM = 12.0; // City-level zoom
    public static final double MIN_ZOOM_WITH_MARKER = 10.0; // Minimum zoom when user location marker is visible

    // Initialization constants
    public static final float INITIAL_LOCATION_DELAY_SECONDS = 0.5f;
    /**
     * In milliseconds despite the seconds constant above it: 500 ms.
     */
    public static final float CENTER_LOCATION_ANIMATION_DURATION_MS = 500f;

    // Clustering configuration
    public static final int CLUSTER_RADIUS = 40; // Cluster radius in pixels
    /**
     * Clustering applies up to zoom 14, so zoom 15 and above shows single markers.
     */
    public static final int CLUSTER_MAX_ZOOM = 14; // Max zoom level for clustering (at 15+, show individual markers)
    public static final double CLUSTER_CIRCLE_RADIUS = 21.0; // Size of cluster count badge circle
    public static final double CLUSTER_TEXT_SIZE = 22.0; // Size of cluster count text
    public static final String ANNOTATION_SOURCE_ID = "schnopsn-player-markers-source";
    public static final long CLUSTER_FLY_TO_DURATION_MS = 200L; // Fly-to animation duration when clicking cluster

    // Location services check intervals
    public static final float LOCATION_SERVICES_CHECK_INTERVAL_SECONDS = 2.0f;
    public static final float LOCATION_PERMISSION_CHECK_INTERVAL_SECONDS = 3.0f;

    // Profile image download timeout
    public static final int PROFILE_IMAGE_DOWNLOAD_TIMEOUT_MS = 5000;

    // Server endpoints
    public static final String ENDPOINT_UPDATE_LOCATION = "/updateLocation";
    public static final String ENDPOINT_NEARBY_PLAYERS = "/nearbyPlayers";

    // Status badge configuration
    public static final float STATUS_BADGE_SIZE_RATIO = 0.20f; // Badge size relative to marker size
    /**
     * The badge is 0.20 × 220 = 44 px wide, placed near the top-right corner.
     */
    public static final float STATUS_BADGE_X_POSITION = 0.78f; // Badge X position (0.0 = left, 1.0 = right)
    public static final float STATUS_BADGE_Y_POSITION = 0.03f; // Badge Y position (0.0 = bottom, 1.0 = top)

    // Status values (server-side)
    public static final String STATUS_OFFLINE = "offline";
    public static final String STATUS_ONLINE = "online";
    public static final String STATUS_IN_GAME = "in_game";
}

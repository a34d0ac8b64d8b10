package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.actors.ui.map.MapViewWrapper;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller class for managing nearby players functionality.
 * Provides a clean API for UI components to interact with nearby player markers.
 */
public class NearbyPlayersController {
    
    /**
     * Both the one-off pre-fetch and the periodic fetch report through these callbacks. In real
     * mode they arrive on the render thread after a network fetch. They arrive on the caller's
     * thread when the manager answers from its cache.
     */
    public interface ControllerListener {
        void onPlayersLoaded(List<NearbyPlayersManager.NearbyPlayer> players);
        void onError(String errorMessage);
    }
    
    /**
     * Filter mode for marker visibility. Markers are hidden/shown instead of
     * being removed and recreated when the filter changes.
     */
    public enum FilterMode {
        NONE,       // All markers visible
        FRIENDS,    // Only friend markers visible
        TEAM        // Only team member markers visible
    }
    
    private MapViewWrapper mapViewWrapper;
    private ControllerListener listener;
    
    // Marker tracking: id -> marker info (visibility + source classification)
    private Map<String, MarkerInfo> markerInfoMap = new HashMap<>();
    /**
     * These hold only ids that currently have a registered marker. setFilter uses them, so a
     * friend or team member without a marker is in neither set.
     */
    private Set<String> friendMarkerIds = new HashSet<>();
    private Set<String> teamMarkerIds = new HashSet<>();
    private List<NearbyPlayersManager.NearbyPlayer> allPlayers = new ArrayList<>();
    /**
     * Markers registered later read this mode through shouldMarkerBeVisible, so they follow the
     * filter that is active when they are created.
     */
    private FilterMode activeFilter = FilterMode.NONE;
    
    private Timer.Task fetchTask;
    
    // TEST MODE: load leaderboard players instead of real nearby players
    private boolean testMode = false;
    private int testPlayerCount = 150;  // Number of test players to load
    private double testRadiusKm = 30.0; // Radius for test player distribution
    
    /**
     * Enable test mode to load leaderboard players as markers.
     * The player count is capped at 100.
     */
    public void enableTestMode(int playerCount, double radiusKm) {
        this.testMode = true;
        // Requests above 100 are cut to 100. The default of 150 only applies until this method is
        // called.
        this.testPlayerCount = Math.min(playerCount, 100);
        this.testRadiusKm = radiusKm;
        SchnopsnLog.v("NearbyPlayersController: TEST MODE ENABLED - " + playerCount + " players within " + radiusKm + "km");
    }
    
    /**
     * Disable test mode (back to real nearby players).
     */
    public void disableTestMode() {
        this.testMode = false;
        SchnopsnLog.v("NearbyPlayersController: TEST MODE DISABLED");
    }
    
    /**
     * Check if test mode is enabled
     */
    public boolean isTestMode() {
        return testMode;
    }
    /**
     * The friend/team flags are fixed when the marker is registered. A tracked marker is skipped
     * on later passes, so a friend-list or team change only reaches it after it is removed and
     * recreated.
     */
    private static class MarkerInfo {
        boolean visible;
        boolean isFriend;
        boolean isTeamMember;

        MarkerInfo(boolean visible, boolean isFriend, boolean isTeamMember) {
            this.visible = visible;
            this.isFriend = isFriend;
            this.isTeamMember = isTeamMember;
        }
    }

    public NearbyPlayersController(MapViewWrapper mapViewWrapper) {
        this.mapViewWrapper = mapViewWrapper;
    }
    
    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }
    
    /**
     * Set the active filter mode. Instead of destroying and recreating all markers,
     * the visibility of existing markers is toggled.
     */
    public void setFilter(FilterMode mode) {
        // Choosing the current mode again does nothing, so no per-marker visibility calls are
        // made.
        if (mode == activeFilter) return;
        
        SchnopsnLog.i("[MARKER_FILTER] Switching filter: " + activeFilter + " -> " + mode 
            + " (markers: " + markerInfoMap.size() 
            + ", friends: " + friendMarkerIds.size() 
            + ", team: " + teamMarkerIds.size() + ")");
        // The mode is stored before the readiness check. If the map is not ready, existing markers
        // keep their visibility, but markers created later still follow the new mode.
        activeFilter = mode;
        
        if (mapViewWrapper == null || !mapViewWrapper.isReady()) return;
        
        if (mode == FilterMode.NONE) {
            // Show all known markers
            for (Map.Entry<String, MarkerInfo> entry : markerInfoMap.entrySet()) {
                entry.getValue().visible = true;
                mapViewWrapper.setMarkerVisible(entry.getKey(), true);
            }
        } else {
            // Show only markers matching the filter
            Set<String> keepSet = (mode == FilterMode.FRIENDS) ? friendMarkerIds : teamMarkerIds;
            // A marker missing from the chosen set is hidden. With an empty set, every marker is
            // hidden.
            for (Map.Entry<String, MarkerInfo> entry : markerInfoMap.entrySet()) {
                boolean visible = keepSet.contains(entry.getKey());
                entry.getValue().visible = visible;
                mapViewWrapper.setMarkerVisible(entry.getKey(), visible);
            }
        }
    }
    
    /**
     * Get the currently active filter mode
     */
    public FilterMode getActiveFilterMode() {
        return activeFilter;
    }
    
    /**
     * Pre-fetch players once and notify the listener without creating markers.
     * @param onComplete Callback to run when fetch is complete (success or failure)
     */
    public void preFetchPlayers(Runnable onComplete) {
        // Check if we have cached location
        Double lat = LocationManager.getInstance().getCachedLatitude();
        // Both coordinates must be cached. Otherwise onComplete still runs so the caller is not
        // left waiting, but the listener gets no call.
        Double lng = LocationManager.getInstance().getCachedLongitude();
        
        if (lat == null || lng == null) {
            SchnopsnLog.v("NearbyPlayersController: No cached location for pre-fetch");
            if (onComplete != null) onComplete.run();
            return;
        }
        
        // TEST MODE: Fetch test players from leaderboard
        if (testMode) {
            SchnopsnLog.v("NearbyPlayersController: [TEST MODE] Pre-fetching " + testPlayerCount + " leaderboard players");
            // Test mode answers with leaderboard players and returns early, so the real fetch
            // below is never made.
            TestLeaderboardMarkersManager.getInstance().fetchTestPlayers(lat, lng, testRadiusKm, testPlayerCount, 
                new TestLeaderboardMarkersManager.TestPlayersListener() {
                    @Override
                    public void onTestPlayersReceived(List<TestLeaderboardMarkersManager.TestPlayer> testPlayers) {
                        SchnopsnLog.v("NearbyPlayersController: [TEST MODE] Pre-fetch complete: " + testPlayers.size() + " test players");
                        // Convert and notify listener (no markers created here)
                        List<NearbyPlayersManager.NearbyPlayer> nearbyPlayers = convertTestPlayersToNearbyPlayers(testPlayers);
                        if (listener != null) {
                            listener.onPlayersLoaded(nearbyPlayers);
                        }
                        if (onComplete != null) onComplete.run();
                    }
                    
                    @Override
                    public void onError(String errorMessage) {
                        SchnopsnLog.v("NearbyPlayersController: [TEST MODE] Pre-fetch error: " + errorMessage);
                        if (listener != null) {
                            listener.onError(errorMessage);
                        }
                        if (onComplete != null) onComplete.run();
                    }
                });
            return;
        }
        
        // REAL MODE: Fetch nearby players using NearbyPlayersManager
        int radiusMeters = 100_000;  // 100km
        // The radius is 100,000 m, or 100 km, the same value the manager's short overload uses.
        SchnopsnLog.v("NearbyPlayersController: Pre-fetching nearby players");
        
        // The manager may answer straight away from a cache under 30 s old, before this call
        // returns. On a fresh fetch it answers later.
        NearbyPlayersManager.getInstance().fetchNearbyPlayers(lat, lng, radiusMeters, new NearbyPlayersManager.NearbyPlayersListener() {
            @Override
            public void onNearbyPlayersReceived(List<NearbyPlayersManager.NearbyPlayer> players) {
                SchnopsnLog.v("NearbyPlayersController: Pre-fetch complete: " + players.size() + " players");
                // Notify listener (no markers created here)
                if (listener != null) {
                    listener.onPlayersLoaded(players);
                }
                if (onComplete != null) onComplete.run();
            }
            
            @Override
            public void onError(String errorMessage) {
                SchnopsnLog.v("NearbyPlayersController: Pre-fetch error: " + errorMessage);
                if (listener != null) {
                    listener.onError(errorMessage);
                }
                if (onComplete != null) onComplete.run();
            }
        });
    }
    
    /**
     * Update markers on the map with new player data.
     * Stores the players and reconciles markers against the current viewport.
     */
    public void updateMarkers(List<NearbyPlayersManager.NearbyPlayer> players) {
        // When the map is not ready, the new list is dropped and allPlayers keeps the previous
        // data.
        if (mapViewWrapper == null || !mapViewWrapper.isReady()) {
            SchnopsnLog.v("NearbyPlayersController: Map not ready, skipping marker update");
            return;
        }
        
        // Store the players for viewport-based marker creation
        allPlayers = new ArrayList<>(players);
        
        // The list is copied first, so later changes to the caller's list do not affect
        // reconciliation.
        reconcileVisibleMarkers();
    }
    
    /**
     * Update markers based on the new viewport
     */
    public void onViewportChanged() {
        if (mapViewWrapper == null || !mapViewWrapper.isReady()) {
            return;
        }
        
        // Reconcile markers based on current viewport
        reconcileVisibleMarkers();
    }
    
    /**
     * Removes markers of players no longer in the data, reuses markers that already
     * exist on the native map and creates new markers for players inside the viewport.
     */
    private void reconcileVisibleMarkers() {
        // Null bounds mean every untracked player gets a marker, regardless of position.
        MapViewWrapper.ViewportBounds bounds = mapViewWrapper.getViewportBounds();
        
        int visibleCount = 0;
        int hiddenCount = 0;
        for (MarkerInfo mi : markerInfoMap.values()) {
            if (mi.visible) visibleCount++; else hiddenCount++;
        }
        SchnopsnLog.i("[MARKER_VIEWPORT] reconcile - bounds: " + (bounds != null 
            ? "[S:" + String.format("%.4f", bounds.south) + " N:" + String.format("%.4f", bounds.north) 
            + " W:" + String.format("%.4f", bounds.west) + " E:" + String.format("%.4f", bounds.east) + "]"
            : "NULL (showing all)")
            + ", total players: " + allPlayers.size()
            + ", markers: " + markerInfoMap.size() + " (visible: " + visibleCount + ", hidden: " + hiddenCount + ")"
            + ", friends: " + friendMarkerIds.size()
            + ", team: " + teamMarkerIds.size());
        
        // Rebuild friend/team sets from current data
        Set<String> currentFriendIds = buildFriendIdSet();
        // These sets are rebuilt on every pass, but they only classify players that are not
        // tracked yet.
        Set<String> currentTeamIds = buildTeamIdSet();
        
        // Set of all player IDs from current data
        Set<String> currentPlayerIds = new HashSet<>();
        for (NearbyPlayersManager.NearbyPlayer player : allPlayers) {
            currentPlayerIds.add(player.userId);
        }
        
        // Remove stale markers (players no longer in data), including markers
        // that exist on the native map but are not tracked here.
        Set<String> allKnownMarkers = new HashSet<>(markerInfoMap.keySet());
        // Stale ids are tracked ids plus native-map ids, minus current player ids. Example:
        // tracked {a,b}, native {a,b,c}, players {a,d} removes b and c.
        allKnownMarkers.addAll(mapViewWrapper.getAllMarkerIds());
        allKnownMarkers.removeAll(currentPlayerIds);
        for (String playerId : allKnownMarkers) {
            SchnopsnLog.i("[MARKER_VIEWPORT] Removing stale marker: " + playerId + " (player went offline/out of range)");
            mapViewWrapper.remove9PatchMarker(playerId);
            markerInfoMap.remove(playerId);
            friendMarkerIds.remove(playerId);
            teamMarkerIds.remove(playerId);
        }
        
        // For each player in current data, restore or create markers
        int created = 0;
        int cached = 0;
        for (NearbyPlayersManager.NearbyPlayer player : allPlayers) {
            // Tracked players are left alone even if they are now outside the viewport. Markers
            // are only removed when a player drops out of the data.
            if (markerInfoMap.containsKey(player.userId)) {
                // Already tracked, nothing to do.
                continue;
            }
            
            boolean isFriend = currentFriendIds.contains(player.userId);
            boolean isTeam = currentTeamIds.contains(player.userId);
            boolean shouldBeVisible = shouldMarkerBeVisible(isFriend, isTeam);
            
            // The native map may still hold a marker that is not tracked here; reuse it
            if (mapViewWrapper.hasMarker(player.userId)) {
                // An untracked marker already on the native map is adopted whatever its position.
                // It gets the current filter visibility instead of a duplicate marker.
                mapViewWrapper.setMarkerVisible(player.userId, shouldBeVisible);
                registerMarker(player.userId, shouldBeVisible, isFriend, isTeam);
                cached++;
                continue;
            }
            
            // No marker exists: create if in viewport
            boolean inViewport = (bounds == null) || bounds.contains(player.latitude, player.longitude);
            if (inViewport) {
                SchnopsnLog.i("[MARKER_VIEWPORT] Creating marker - " + player.userName + " (id:" + player.userId + ")" 
                    + (isFriend ? " [FRIEND]" : "") + (isTeam ? " [TEAM]" : ""));
                mapViewWrapper.add9PatchMarkerWithProfile(player.userId, player.latitude, player.longitude, 
                    "marker_box", player.profile_url, player.userName, player.status);
                
                // The marker is hidden right after creation when the active filter excludes it.
                if (!shouldBeVisible) {
                    mapViewWrapper.setMarkerVisible(player.userId, false);
                }
                
                // Registering the marker makes the next pass skip this player, so each player gets
                // at most one marker.
                registerMarker(player.userId, shouldBeVisible, isFriend, isTeam);
                created++;
            }
        }
        
        if (cached > 0) {
            SchnopsnLog.i("[MARKER_VIEWPORT] Reused " + cached + " cached markers from native map");
        }
        if (created > 0) {
            SchnopsnLog.i("[MARKER_VIEWPORT] Created " + created + " new markers. Tracked: " + markerInfoMap.size()
                + " (friends: " + friendMarkerIds.size() + ", team: " + teamMarkerIds.size() + ")");
        }
    }
    
    
    /**
     * Ids are only added to the friend/team sets here. They leave only through stale removal or
     * clearAllMarkers.
     */
    private void registerMarker(String playerId, boolean visible, boolean isFriend, boolean isTeamMember) {
        markerInfoMap.put(playerId, new MarkerInfo(visible, isFriend, isTeamMember));
        if (isFriend) friendMarkerIds.add(playerId);
        if (isTeamMember) teamMarkerIds.add(playerId);
    }
    
    /**
     * Check if a marker should be visible given the current filter mode
     */
    private boolean shouldMarkerBeVisible(boolean isFriend, boolean isTeamMember) {
        // NONE falls to the default branch, so every marker is visible.
        switch (activeFilter) {
            case FRIENDS: return isFriend;
            case TEAM: return isTeamMember;
            default: return true;
        }
    }
    
    /**
     * Build set of friend user IDs (as strings matching player.userId format)
     */
    private Set<String> buildFriendIdSet() {
        Set<String> ids = new HashSet<>();
        // Friend ids come as Long and are turned into strings to match userId. A null list gives
        // an empty set, so the FRIENDS filter then hides every new marker.
        List<Long> friendIds = MessageReceiver.getInstance().getFriendlist();
        if (friendIds != null) {
            for (Long id : friendIds) {
                ids.add(String.valueOf(id));
            }
        }
        return ids;
    }
    
    /**
     * Build set of team member user IDs
     */
    private Set<String> buildTeamIdSet() {
        Set<String> ids = new HashSet<>();
        // With no current team, or a team without a member list, the set is empty.
        Team currentTeam = MessageReceiver.getInstance().getCurrentTeam();
        if (currentTeam != null && currentTeam.getMembers() != null) {
            for (TeamMember member : currentTeam.getMembers()) {
                ids.add(String.valueOf(member.getUser()));
            }
        }
        return ids;
    }
    
    /**
     * Start periodic fetching of nearby players
     */
    public void startPeriodicFetching() {
        // Any running task is cancelled first, so repeated starts never leave two timers fetching
        // at once.
        stopPeriodicFetching();
        
        int fetchIntervalSeconds = 60; // 1 minute
        
        // The first fetch runs after 0.5 s and then every 60 s. libGDX Timer tasks run on the
        // application thread, as the marker calls require.
        fetchTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                fetchAndUpdateMarkers();
            }
        }, 0.5f, fetchIntervalSeconds);
        
        SchnopsnLog.v("NearbyPlayersController: Started periodic fetching");
    }
    
    /**
     * Stop periodic fetching
     */
    public void stopPeriodicFetching() {
        if (fetchTask != null) {
            fetchTask.cancel();
            fetchTask = null;
        }
    }
    
    /**
     * Clear all markers
     */
    public void clearAllMarkers() {
        if (mapViewWrapper != null) {
            // Only tracked ids are removed from the map. Periodic fetching and the active filter
            // are left unchanged, so the next tick rebuilds markers under the same filter.
            for (String playerId : markerInfoMap.keySet()) {
                mapViewWrapper.remove9PatchMarker(playerId);
            }
        }
        markerInfoMap.clear();
        friendMarkerIds.clear();
        teamMarkerIds.clear();
        allPlayers.clear();
    }
    
    /**
     * Fetch nearby players and update markers
     */
    private void fetchAndUpdateMarkers() {
        // Get current location
        Double lat = LocationManager.getInstance().getCachedLatitude();
        Double lng = LocationManager.getInstance().getCachedLongitude();
        
        // A missing location skips this tick silently. The timer keeps running and tries again on
        // the next interval.
        if (lat == null || lng == null) {
            SchnopsnLog.v("NearbyPlayersController: No cached location");
            return;
        }
        
        // TEST MODE: Fetch test players from leaderboard
        if (testMode) {
            TestLeaderboardMarkersManager.getInstance().fetchTestPlayers(lat, lng, testRadiusKm, testPlayerCount,
                new TestLeaderboardMarkersManager.TestPlayersListener() {
                    @Override
                    public void onTestPlayersReceived(List<TestLeaderboardMarkersManager.TestPlayer> testPlayers) {
                        // Convert test players to NearbyPlayer format
                        List<NearbyPlayersManager.NearbyPlayer> nearbyPlayers = convertTestPlayersToNearbyPlayers(testPlayers);
                        // Markers are updated before the listener runs, so it sees the map already
                        // in step with the list it receives.
                        updateMarkers(nearbyPlayers);
                        if (listener != null) {
                            listener.onPlayersLoaded(nearbyPlayers);
                        }
                    }
                    
                    @Override
                    public void onError(String errorMessage) {
                        if (listener != null) {
                            listener.onError(errorMessage);
                        }
                    }
                });
            return;
        }
        
        // REAL MODE: Fetch nearby players using NearbyPlayersManager  
        int radiusMeters = 100_000; // 100km
        NearbyPlayersManager.getInstance().fetchNearbyPlayers(lat, lng, radiusMeters,
            new NearbyPlayersManager.NearbyPlayersListener() {
                @Override
                public void onNearbyPlayersReceived(List<NearbyPlayersManager.NearbyPlayer> players) {
                    updateMarkers(players);
                    if (listener != null) {
                        listener.onPlayersLoaded(players);
                    }
                }
                
                @Override
                public void onError(String errorMessage) {
                    if (listener != null) {
                        listener.onError(errorMessage);
                    }
                }
            });
    }
    
    /**
     * Convert test players to NearbyPlayer format for marker rendering.
     */
    private List<NearbyPlayersManager.NearbyPlayer> convertTestPlayersToNearbyPlayers(
            List<TestLeaderboardMarkersManager.TestPlayer> testPlayers) {
        // Converted entries get distance 0, so getDistanceString shows "0m" for every test player.
        List<NearbyPlayersManager.NearbyPlayer> nearbyPlayers = new ArrayList<>();
        int defaultAvatarCount = 0;
        
        for (TestLeaderboardMarkersManager.TestPlayer testPlayer : testPlayers) {
            NearbyPlayersManager.NearbyPlayer nearby = new NearbyPlayersManager.NearbyPlayer();
            nearby.userId = testPlayer.userId;
            nearby.userName = testPlayer.userName;
            nearby.profile_url = testPlayer.profile_url;
            nearby.latitude = testPlayer.latitude;
            nearby.longitude = testPlayer.longitude;
            nearby.eloRating = testPlayer.eloRating;
            nearby.status = testPlayer.status;
            nearby.distance = 0; // Distance is not calculated for test players
            
            // Track default avatar usage
            if (testPlayer.profile_url != null && testPlayer.profile_url.startsWith("default_")) {
                // This count is used only for the log line below.
                defaultAvatarCount++;
            }
            
            nearbyPlayers.add(nearby);
        }
        
        SchnopsnLog.v("NearbyPlayersController: Converted " + testPlayers.size() + " test players, " 
            + defaultAvatarCount + " using default avatars");
        
        return nearbyPlayers;
    }
}

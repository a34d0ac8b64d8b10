package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPUser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Singleton manager for test leaderboard markers on the map
 * 
 * Generates test players from the cached ranking lists and
 * assigns them random locations around an offset center near the user.
 */
public class TestLeaderboardMarkersManager {
    
    /**
     * Interface for receiving test players callbacks
     */
    public interface TestPlayersListener {
        /**
         * Called when test players are received
         * @param testPlayers List of test player markers
         */
        void onTestPlayersReceived(List<TestPlayer> testPlayers);
        
        /**
         * Called when an error occurs
         * @param error Error message
         */
        void onError(String error);
    }
    
    /**
     * Test player data structure
     */
    public static class TestPlayer {
        public String userId;
        public String userName;
        public String profile_url; // Avatar ID value from ranking data
        public int eloRating;
        public String status; // "online" or "in_game"
        public double latitude;
        public double longitude;
        
        /**
         * Create a TestPlayer from an XMPPUser with a random location
         * @param user XMPPUser from ranking data
         * @param centerLat Center latitude for random location generation
         * @param centerLng Center longitude for random location generation
         * @param radiusKm Radius in kilometers for random location
         * @return TestPlayer with random location
         */
        public static TestPlayer fromXMPPUserWithRandomLocation(XMPPUser user, double centerLat, double centerLng, double radiusKm) {
            // userId is the string form of the ranking user's id; every other field besides name,
            // avatar and elo is randomized.
            TestPlayer player = new TestPlayer();
            player.userId = String.valueOf(user.getId());
            player.userName = user.getName();
            
            // Get profile picture ID from user's profile_url field
            String profileUrl = user.getProfile_url();
            
            // If user has no profile_url, use default based on gender
            if (profileUrl == null || profileUrl.isEmpty()) {
                String gender = user.getGender();
                if (gender != null) {
                    // Exact, case-sensitive match; any other non-null value falls through to the
                    // neutral avatar.
                    if (gender.equals("FEMALE")) {
                        profileUrl = "default_female";
                    } else if (gender.equals("MALE")) {
                        profileUrl = "default_male";
                    } else {
                        // Fallback for any other gender value
                        profileUrl = "default_neutral";
                    }
                } else {
                    profileUrl = "default_neutral";
                }
                SchnopsnLog.v("TestLeaderboardMarkersManager: User " + user.getName() + " has no profile_url, using " + profileUrl + " (gender: " + gender + ")");
            }
            player.profile_url = profileUrl;
            
            player.eloRating = (int) user.getElo();
            
            // Generate random status: 80% online, 20% in_game
            double statusRoll = Math.random();
            // Math.random is in [0, 1), so about 80% of players come out "online" and about 20%
            // "in_game".
            if (statusRoll < 0.8) {
                player.status = "online";
            } else {
                player.status = "in_game";
            }
            
            // Generate random location within radius
            double[] randomLocation = generateRandomLocation(centerLat, centerLng, radiusKm);
            player.latitude = randomLocation[0];
            player.longitude = randomLocation[1];
            
            return player;
        }
        
        /**
         * Generate a random location within a specified radius from center
         * Uses uniform distribution to ensure points are evenly distributed
         * @param centerLat Center latitude
         * @param centerLng Center longitude
         * @param radiusKm Radius in kilometers
         * @return Array with [latitude, longitude]
         */
        private static double[] generateRandomLocation(double centerLat, double centerLng, double radiusKm) {
            // A fresh Random per call, independent of the manager's own Random field.
            Random random = new Random();
            
            // Convert radius from km to degrees
            // At latitude, 1 degree of latitude ≈ 111 km
            // Longitude varies by latitude, so we need to adjust
            double radiusInDegrees = radiusKm / 111.0;
            
            // Generate random angle (0 to 2π)
            double angle = random.nextDouble() * 2 * Math.PI;
            
            // Generate random distance with uniform distribution
            // This ensures points are distributed evenly across the circle area
            // Using sqrt to account for the fact that area grows with r²
            double distance = Math.sqrt(random.nextDouble()) * radiusInDegrees;
            
            // Calculate offset in latitude and longitude
            // For latitude: 1 degree ≈ 111 km
            // For longitude: varies with cosine of latitude
            double latOffset = distance * Math.cos(angle);
            // Dividing by cos(latitude) widens the longitude offset so east-west distances stay in
            // km; at 48° cos is about 0.669, so 0.27° of radius becomes about 0.40° of longitude.
            // Near the poles cos approaches 0 and the offset grows without bound; longitude is not
            // wrapped into −180..180.
            double lngOffset = distance * Math.sin(angle) / Math.cos(Math.toRadians(centerLat));
            
            // Calculate new coordinates
            double newLat = centerLat + latOffset;
            double newLng = centerLng + lngOffset;
            
            return new double[]{newLat, newLng};
        }
    }
    
    private static TestLeaderboardMarkersManager instance;
    
    // Cache of generated test players
    private List<TestPlayer> cachedTestPlayers;
    private long lastGenerationTime = 0;
    /**
     * 300,000 ms; a lastGenerationTime of 0 means the cache always counts as expired.
     */
    private static final long CACHE_TTL_MS = 5 * 60 * 1000L; // 5 minutes TTL for regeneration check
    
    // Random number generator
    private Random random;
    
    private TestLeaderboardMarkersManager() {
        this.cachedTestPlayers = new ArrayList<TestPlayer>();
        this.random = new Random(); // Unseeded
    }
    
    /**
     * Get singleton instance
     * @return TestLeaderboardMarkersManager instance
     */
    public static synchronized TestLeaderboardMarkersManager getInstance() {
        // Synchronized so concurrent first calls share one instance.
        if (instance == null) {
            instance = new TestLeaderboardMarkersManager();
        }
        return instance;
    }
    
    /**
     * Fetch test players from cached ranking data
     * @param centerLat User's current latitude
     * @param centerLng User's current longitude
     * @param radiusKm Radius in kilometers for location generation (default 30km)
     * @param count Number of test players (default 150)
     * @param listener Callback for test players
     */
    public void fetchTestPlayers(final double centerLat, final double centerLng, final double radiusKm, final int count, final TestPlayersListener listener) {
        // Return cached players if still within the cache TTL
        long currentTime = System.currentTimeMillis();
        // The cache check ignores the center, radius and count arguments: within 5 minutes every
        // caller gets the same players. An empty result is never served from cache, so it is
        // regenerated next time. A cache hit calls the listener synchronously on the caller's
        // thread, unlike generation, which posts to the render thread.
        if (!cachedTestPlayers.isEmpty() && (currentTime - lastGenerationTime) < CACHE_TTL_MS) {
            SchnopsnLog.v("TestLeaderboardMarkersManager: Returning cached test players");
            if (listener != null) {
                // A copy is handed out, so the listener cannot change the cache.
                listener.onTestPlayersReceived(new ArrayList<TestPlayer>(cachedTestPlayers));
            }
            return;
        }
        
        // Generate test players in background thread
        MapThreading.getBackgroundExecutor().execute(new Runnable() {
            public void run() {
                try {
                    SchnopsnLog.v("TestLeaderboardMarkersManager: Generating " + count + " test players from cached rankings");
                    
                    // Generate a random offset center that's 6km away from the actual user position
                    double[] offsetCenter = calculateOffsetCenter(centerLat, centerLng, 6.0);
                    double offsetCenterLat = offsetCenter[0];
                    double offsetCenterLng = offsetCenter[1];
                    
                    SchnopsnLog.v("TestLeaderboardMarkersManager: User position: " + centerLat + ", " + centerLng + 
                            " | Offset center (5km away): " + offsetCenterLat + ", " + offsetCenterLng);
                    
                    // Get ranking lists from MessageReceiver cache
                    Map<String, LinkedList<XMPPRanking>> rankingLists = MessageReceiver.getInstance().getRankingLists();
                    
                    List<TestPlayer> players = new ArrayList<TestPlayer>();
                    
                    // Try to get ELO ranking first
                    LinkedList<XMPPRanking> rankings = rankingLists.get(XMPPRanking.ELO);
                    // The WORLD list is used only when the ELO list is missing or empty.
                    if (rankings == null || rankings.isEmpty()) {
                        // Fallback to WORLD ranking
                        rankings = rankingLists.get(XMPPRanking.WORLD);
                    }
                    
                    if (rankings != null && !rankings.isEmpty()) {
                        // Limit to requested count
                        int playersToGenerate = Math.min(count, rankings.size());
                        
                        for (int i = 0; i < playersToGenerate; i++) {
                            XMPPRanking ranking = rankings.get(i);
                            XMPPUser user = ranking.getUser();
                            if (user != null) {
                                // Create test player with random location around the offset center
                                TestPlayer testPlayer = TestPlayer.fromXMPPUserWithRandomLocation(
                                        user, offsetCenterLat, offsetCenterLng, radiusKm);
                                players.add(testPlayer);
                            }
                        }
                        
                        // Cache the generated players
                        cachedTestPlayers = new ArrayList<TestPlayer>(players);
                        lastGenerationTime = System.currentTimeMillis();
                        
                        SchnopsnLog.v("TestLeaderboardMarkersManager: Generated " + players.size() + " test players");
                        
                        // Post callback to main thread
                        if (listener != null) {
                            // Callbacks after generation are delivered on the libGDX render
                            // thread.
                            Gdx.app.postRunnable(new Runnable() {
                                public void run() {
                                    listener.onTestPlayersReceived(players);
                                }
                            });
                        }
                    } else {
                        // With no ranking data the previous cache and its timestamp are left
                        // unchanged.
                        String error = "No ranking data available. Please open the leaderboard screen first.";
                        SchnopsnLog.v("TestLeaderboardMarkersManager: " + error);
                        if (listener != null) {
                            Gdx.app.postRunnable(new Runnable() {
                                public void run() {
                                    listener.onError(error);
                                }
                            });
                        }
                    }
                    
                } catch (Exception e) {
                    SchnopsnLog.v("TestLeaderboardMarkersManager: Error generating test players: " + SchnopsnUtils.stackTraceToString(e));
                    if (listener != null) {
                        Gdx.app.postRunnable(new Runnable() {
                            public void run() {
                                listener.onError(e.getMessage());
                            }
                        });
                    }
                }
            }
        });
    }
    
    /**
     * Fetch test players with default radius (30km) and default count (150)
     * @param centerLat User's current latitude
     * @param centerLng User's current longitude
     * @param listener Callback for test players
     */
    public void fetchTestPlayers(double centerLat, double centerLng, TestPlayersListener listener) {
        fetchTestPlayers(centerLat, centerLng, 30.0, 150, listener);
    }
    
    /**
     * Calculate an offset center location that is a certain distance away from the original position
     * @param originLat Original latitude
     * @param originLng Original longitude
     * @param distanceKm Distance in kilometers to offset
     * @return Array with [latitude, longitude] of the new center
     */
    private static double[] calculateOffsetCenter(double originLat, double originLng, double distanceKm) {
        Random random = new Random();
        
        // Generate a random angle (0 to 2π) for direction
        double angle = random.nextDouble() * 2 * Math.PI;
        
        // Convert distance from km to degrees
        // At latitude, 1 degree of latitude ≈ 111 km
        // Longitude varies by latitude, so we need to adjust
        double distanceInDegrees = distanceKm / 111.0;
        
        // Calculate offset in latitude and longitude
        // For latitude: 1 degree ≈ 111 km
        // For longitude: varies with cosine of latitude
        double latOffset = distanceInDegrees * Math.cos(angle);
        // Same km-to-degree conversion as generateRandomLocation, but at the full distance rather
        // than a random one inside it.
        double lngOffset = distanceInDegrees * Math.sin(angle) / Math.cos(Math.toRadians(originLat));
        
        // Calculate new coordinates
        double newLat = originLat + latOffset;
        double newLng = originLng + lngOffset;
        
        return new double[]{newLat, newLng};
    }
    
    /**
     * Clear cache (useful for refreshing test players)
     */
    public void clearCache() {
        // Resetting the time to 0 together with emptying the list makes the next fetch regenerate.
        cachedTestPlayers.clear();
        lastGenerationTime = 0;
    }
    
    /**
     * Get cached test players (if any)
     * @return List of cached test players, or empty list if none
     */
    public List<TestPlayer> getCachedTestPlayers() {
        return new ArrayList<TestPlayer>(cachedTestPlayers);
    }
}

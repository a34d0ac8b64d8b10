/*
 * Fetches online players near a coordinate from the multiplayer server over HTTP, parses the JSON
 * reply into NearbyPlayer records and hands them to a listener. A lazily created singleton keeps a
 * 30-second cache that both the caller's thread and the background executor touch under the
 * manager's lock. A generation counter, raised by clearCache, stops a request that was already
 * running from refilling a cache cleared after it started. The same object forwards location
 * updates to MessageManager while sharing is enabled, and enabling or disabling sharing switches
 * LocationManager, with disabling also clearing the cache.
 */
package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.http.HttpMessageManager;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton manager for fetching nearby online players using direct HTTP requests
 */
public class NearbyPlayersManager {
    
    
    /**
     * On a fresh fetch these run on the main thread through Gdx.app.postRunnable; on a cache hit
     * onNearbyPlayersReceived is called directly on the thread that called fetchNearbyPlayers.
     */
    public interface NearbyPlayersListener {
        void onNearbyPlayersReceived(List<NearbyPlayer> players);
        void onError(String errorMessage);
    }
    
    /**
     * Represents a nearby player
     */
    public static class NearbyPlayer {
        public String userId;
        public String userName;
        public String profile_url;
        public int distance;    // in meters
        public double latitude;
        public double longitude;
        public int eloRating;
        public String status;

        /**
         * Create NearbyPlayer from JSON object
         */
        public static NearbyPlayer fromJson(JSONObject json) {
            // Missing keys fall back to defaults instead of throwing, so a sparse entry becomes a
            // player with an empty userId, name "Player", rating 1000, status "offline" and
            // coordinates 0,0.
            NearbyPlayer player = new NearbyPlayer();
            player.userId = json.optString("userId", "");
            player.userName = json.optString("userName", "Player");
            player.profile_url = json.optString("profile_url", "");
            player.distance = json.optInt("distance", 0);
            player.latitude = json.optDouble("latitude", 0.0);
            player.longitude = json.optDouble("longitude", 0.0);
            player.eloRating = json.optInt("eloRating", 1000);
            player.status = json.optString("status", "offline");
            return player;
        }
        
        /**
         * Under 1000 the distance is printed as whole meters, e.g. 850 gives "850m"; otherwise it
         * is shown in km with one decimal, e.g. 1530 becomes 1.53 and prints as "1.5km" (the
         * decimal separator follows the default locale).
         */
        public String getDistanceString() {
            if (distance < 1000) {
                return distance + "m";
            } else {
                double km = distance / 1000.0;
                return String.format("%.1fkm", km);
            }
        }
    }
    
    /**
     * Created on the first getInstance call; because getInstance is synchronized, concurrent first
     * calls still share one instance.
     */
    private static NearbyPlayersManager instance;
    
    /**
     * This cache is replaced from the background thread and read from the caller's thread. All
     * access to it and to lastFetchTime holds this manager's lock.
     */
    private List<NearbyPlayer> cachedNearbyPlayers;
    /**
     * Incremented by clearCache so that a fetch started before the clear does not fill the cache.
     */
    private int cacheGeneration = 0;
    /**
     * Time in milliseconds of the last stored result; clearCache resets it to zero, which together
     * with the emptied list forces the next fetch to go to the server.
     */
    private long lastFetchTime = 0;
    
    // Location observer that forwards location updates to the server
    private LocationManager.LocationUpdateObserver locationObserver = new LocationManager.LocationUpdateObserver() {
        @Override
        public void onLocationUpdate(double latitude, double longitude, float accuracy, String locationType) {
            // Updates reach the server only while the setting is on; when it is off the observer
            // stays registered and simply ignores them.
            if (SchnopsnSettingsData.getInstance().getLocationSharingEnabled()) {
                // Update location via MessageManager
                MessageManager mm = MessageManager.getInstance();
                mm.updatePollLocation(latitude, longitude);
                mm.markLocationUpdateNeeded(latitude, longitude);
            }
        }
    };
    
    private NearbyPlayersManager() {
        cachedNearbyPlayers = new ArrayList<>();
    }
    
    public static synchronized NearbyPlayersManager getInstance() {
        if (instance == null) {
            instance = new NearbyPlayersManager();
        }
        return instance;
    }
    
    /**
     * Fetch nearby online players within specified radius using HTTP request
     * @param latitude Current latitude
     * @param longitude Current longitude
     * @param radiusMeters Radius in meters
     * @param listener Callback for success/error
     */
    public void fetchNearbyPlayers(double latitude, double longitude, int radiusMeters, NearbyPlayersListener listener) {
        // Use cached data if fetched recently (within 30 seconds)
        long currentTime = System.currentTimeMillis();
        // The generation is read under the lock before the request starts and is compared again
        // when the result arrives, so a clear in between can be detected.
        final int generation;
        List<NearbyPlayer> cached = null;
        synchronized (this) {
            generation = cacheGeneration;
            // A hit needs a non-empty list younger than 30000 ms, so after the server returns zero
            // players every call goes back to the server.
            if (!cachedNearbyPlayers.isEmpty() && 
                currentTime - lastFetchTime < 30000) {
                // A copy is handed out so the listener cannot change the cached list.
                cached = new ArrayList<>(cachedNearbyPlayers);
            }
        }
        // The listener runs outside the synchronized block so its code never executes while
        // holding the manager's lock.
        if (cached != null) {
            SchnopsnLog.v("NearbyPlayersManager: Returning cached nearby players");
            if (listener != null) {
                listener.onNearbyPlayersReceived(cached);
            }
            return;
        }
        
        // Fetch fresh data
        MapThreading.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Construct the URL with parameters
                    MessageManager mm = MessageManager.getInstance();
                    String serverUrl = mm.getMpServer();
                    String userId = String.valueOf(SchnopsnSettingsData.getInstance().getServerUserID());
                    
                    // Latitude and longitude are appended with Double's default string form, and
                    // the radius is passed through in meters.
                    String url = serverUrl + "/nearbyPlayers" +
                               "?userId=" + userId +
                               "&latitude=" + latitude +
                               "&longitude=" + longitude +
                               "&radius=" + radiusMeters;
                    
                    SchnopsnLog.v("NearbyPlayersManager: Fetching nearby players from " + url);
                    
                    // Use the HTTP request method
                    String response = HttpMessageManager.doSendHttpGetRequest(url);
                    
                    // A null or empty body is reported as "Empty response from server"; a body
                    // that is not valid JSON throws and is handled by the catch below.
                    if (response != null && !response.isEmpty()) {
                        JSONObject jsonResponse = new JSONObject(response);
                        
                        // A missing success flag counts as failure, and the listener then gets the
                        // server's "error" text or "Unknown error".
                        if (jsonResponse.optBoolean("success", false)) {
                            JSONArray playersArray = jsonResponse.optJSONArray("players");
                            List<NearbyPlayer> players = new ArrayList<>();
                            
                            // With success but no players array the result is an empty list, which
                            // is still stored and delivered.
                            if (playersArray != null) {
                                for (int i = 0; i < playersArray.length(); i++) {
                                    JSONObject playerJson = playersArray.getJSONObject(i);
                                    players.add(NearbyPlayer.fromJson(playerJson));
                                }
                            }
                            
                            // Update cache
                            synchronized (NearbyPlayersManager.this) {
                                // If clearCache ran since the snapshot, the result is not cached
                                // but is still delivered to the listener below.
                                if (generation == cacheGeneration) {
                                    cachedNearbyPlayers = new ArrayList<>(players);
                                    lastFetchTime = System.currentTimeMillis();
                                }
                            }
                            
                            SchnopsnLog.v("NearbyPlayersManager: Found " + players.size() + " nearby players");
                            
                            // Update UI on main thread
                            if (listener != null) {
                                // The players list is built on the background thread and only read
                                // by the listener after posting, so the UI never sees it half
                                // filled.
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onNearbyPlayersReceived(players);
                                    }
                                });
                            }
                        } else {
                            String error = jsonResponse.optString("error", "Unknown error");
                            SchnopsnLog.v("NearbyPlayersManager: Server error: " + error);
                            
                            if (listener != null) {
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError(error);
                                    }
                                });
                            }
                        }
                    } else {
                        SchnopsnLog.v("NearbyPlayersManager: Empty response from server");
                        
                        if (listener != null) {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError("Empty response from server");
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a parse failure or a non-object entry in the array,
                    // lands here; getMessage may be null, so the listener can receive a null
                    // message.
                    SchnopsnLog.v("NearbyPlayersManager: Error fetching nearby players: " + SchnopsnUtils.stackTraceToString(e));
                    
                    if (listener != null) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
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
     * Fetch nearby players with the default radius of 100km
     */
    public void fetchNearbyPlayers(double latitude, double longitude, NearbyPlayersListener listener) {
        // 100_000 meters, i.e. 100 km, the same radius NearbyPlayersController passes explicitly.
        fetchNearbyPlayers(latitude, longitude, 100_000, listener);
    }
    
    
    /**
     * Start observing location updates
     */
    public void startObservingLocation() {
        // The observer is a single field, so stopObservingLocation removes exactly the instance
        // added here.
        LocationManager.getInstance().addLocationObserver(locationObserver);
    }
    
    /**
     * Stop observing location updates
     */
    public void stopObservingLocation() {
        LocationManager.getInstance().removeLocationObserver(locationObserver);
    }
    
    /**
     * Clear cached nearby players data
     */
    public synchronized void clearCache() {
        // Clearing in place does not affect lists handed out earlier, because every reader
        // receives a copy.
        cachedNearbyPlayers.clear();
        lastFetchTime = 0;
        // Raising the counter invalidates the snapshot held by any fetch still in flight.
        cacheGeneration++;
    }
    
    /**
     * Get cached nearby players without fetching
     */
    public synchronized List<NearbyPlayer> getCachedNearbyPlayers() {
        // A fresh copy is returned under the lock, so the caller can iterate it while a background
        // fetch replaces the cache.
        return new ArrayList<>(cachedNearbyPlayers);
    }
    
    /**
     * Enable location sharing and start receiving location updates
     * @param locationListener Optional listener for location updates
     */
    public void enableLocationSharing(GameListener.LocationListener locationListener) {
        // The flag is switched on before the location lookup, so sharing stays enabled even if
        // that lookup fails.
        LocationManager.getInstance().setLocationSharingEnabled(true);
        
        // Get current location immediately
        LocationManager.getInstance().getCurrentLocation(new GameListener.LocationListener() {
            @Override
            public void onLocationReceived(double latitude, double longitude, float accuracy, String locationType) {
                // Update location in MessageManager for HTTP polling
                MessageManager mm = MessageManager.getInstance();
                mm.updatePollLocation(latitude, longitude);
                mm.markLocationUpdateNeeded(latitude, longitude);
                // Background updates start only after the first location arrives; on a location
                // error they are not started.
                mm.startBackgroundLocationUpdates();
                
                if (locationListener != null) {
                    locationListener.onLocationReceived(latitude, longitude, accuracy, locationType);
                }
            }
            
            @Override
            public void onLocationError(String error) {
                SchnopsnLog.v("NearbyPlayersManager: Error getting location for sharing: " + error);
                
                if (locationListener != null) {
                    locationListener.onLocationError(error);
                }
            }
        });
    }
    
    /**
     * Disable location sharing and stop updates
     */
    public void disableLocationSharing() {
        // After sharing is turned off the cache is cleared so the next fetch goes to the server
        // instead of serving the earlier list.
        LocationManager.getInstance().setLocationSharingEnabled(false);
        LocationManager.getInstance().stopLocationUpdates();
        
        // Clear cached data
        clearCache();
    }
}

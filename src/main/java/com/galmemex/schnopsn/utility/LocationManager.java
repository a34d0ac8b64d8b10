package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.GameListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Unified location manager that delegates platform-specific operations to GameListener.
 * Provides a single API for permission handling, location requests, continuous updates, and caching.
 */
public class LocationManager {

	/**
	 * Observer interface for location updates
	 */
	public interface LocationUpdateObserver {
		/**
		 * Called when a new location is cached
		 * @param latitude The latitude in degrees
		 * @param longitude The longitude in degrees
		 * @param accuracy The accuracy in meters
		 * @param locationType Source of location
		 */
		void onLocationUpdate(double latitude, double longitude, float accuracy, String locationType);
	}

	/**
	 * Created lazily by getInstance() and never reset.
	 */
	private static LocationManager instance;

	// Observers notified on every cached location
	private List<LocationUpdateObserver> observers = new ArrayList<>();

	// Location caching
	private Double cachedLatitude;
	private Double cachedLongitude;
	private Float cachedAccuracy;
	private String cachedLocationType;
	private long cachedTimestamp;
	private GameListener gameListener;
	private GameListener.LocationListener activeLocationListener; // Receiver of continuous location updates

	private LocationManager() {
		// Private constructor for singleton
	}

	/**
	 * Get the singleton instance
	 */
	public static synchronized LocationManager getInstance() {
		if (instance == null) {
			instance = new LocationManager();
		}
		return instance;
	}

	/**
	 * Set the game listener implementation
	 */
	public void setGameListener(GameListener listener) {
		this.gameListener = listener;
	}

	/**
	 * Add an observer to receive location updates.
	 * Observers are notified whenever a new location is cached.
	 */
	public void addLocationObserver(LocationUpdateObserver observer) {
		// Duplicates by equals() are ignored, so an observer is notified once per location.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	/**
	 * Remove an observer
	 */
	public void removeLocationObserver(LocationUpdateObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Notify all observers of a location update
	 */
	private void notifyObservers(final double latitude, final double longitude, final float accuracy, final String locationType) {
		// Iterates over a copy, so an observer may add or remove observers from inside its
		// callback.
		for (final LocationUpdateObserver observer : new ArrayList<>(observers)) {
			observer.onLocationUpdate(latitude, longitude, accuracy, locationType);
		}
	}

	/**
	 * Request location permission from the user.
	 * @param listener Callback for permission result
	 */
	public void requestPermission(final GameListener.LocationPermissionListener listener) {
		if (gameListener == null) {
			SchnopsnLog.v("LocationManager: No game listener set");
			if (listener != null) {
				// The denial is posted to the render thread, so it never runs inside this call.
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						listener.onPermissionDenied();
					}
				});
			}
			return;
		}
		gameListener.requestLocationPermission(listener);
	}

	/**
	 * Check if location permission is currently granted.
	 * @return true if permission is granted
	 */
	public boolean isLocationPermissionGranted() {
		if (gameListener == null) {
			return false;
		}
		return gameListener.isLocationPermissionGranted();
	}

	/**
	 * Get current location (uses cache if available).
	 * This method checks the internal cache first, then requests platform location if needed.
	 * @param listener Callback for location result
	 */
	public void getCurrentLocation(final GameListener.LocationListener listener) {
		if (gameListener == null) {
			SchnopsnLog.v("LocationManager: No game listener set");
			if (listener != null) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						listener.onLocationError("Location services not available");
					}
				});
			}
			return;
		}

		// Check cache first
		if (hasCachedLocation()) {
			SchnopsnLog.v("LocationManager: Returning cached location");
			if (listener != null) {
				// Unboxing cannot fail: hasCachedLocation() has just checked both coordinates for
				// null.
				final double lat = cachedLatitude;
				final double lng = cachedLongitude;
				final float acc = cachedAccuracy != null ? cachedAccuracy : 0f;
				final String type = cachedLocationType != null ? cachedLocationType : "cached";
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						listener.onLocationReceived(lat, lng, acc, type);
					}
				});
			}
			return;
		}

		// No cache, ask platform
		gameListener.getCurrentLocation(new GameListener.LocationListener() {
			@Override
			public void onLocationReceived(double latitude, double longitude, float accuracy, String locationType) {
				cacheLocation(latitude, longitude, accuracy, locationType);
				if (listener != null) {
					listener.onLocationReceived(latitude, longitude, accuracy, locationType);
				}
			}

			@Override
			public void onLocationError(String error) {
				if (listener != null) {
					listener.onLocationError(error);
				}
			}
		});
	}

	/**
	 * Start continuous location updates.
	 * Location updates will be cached automatically and observers will be notified.
	 * @param listener Callback for each update (observers also receive notifications)
	 * @param intervalMs Update interval in milliseconds
	 */
	public void startLocationUpdates(final GameListener.LocationListener listener, long intervalMs) {
		if (gameListener == null) {
			SchnopsnLog.v("LocationManager: No game listener set");
			if (listener != null) {
				// Unlike requestPermission and getCurrentLocation, this error is delivered
				// synchronously, inside the call.
				listener.onLocationError("Location services not available");
			}
			return;
		}

		// Set active location listener
		activeLocationListener = listener;

		// Create wrapper listener to cache locations
		gameListener.startLocationUpdates(new GameListener.LocationListener() {
			@Override
			public void onLocationReceived(double latitude, double longitude, float accuracy, String locationType) {
				cacheLocation(latitude, longitude, accuracy, locationType);
				// Call the active listener
				if (activeLocationListener != null) {
					activeLocationListener.onLocationReceived(latitude, longitude, accuracy, locationType);
				}
			}

			@Override
			public void onLocationError(String error) {
				// Call the active listener
				if (activeLocationListener != null) {
					activeLocationListener.onLocationError(error);
				}
			}
		}, intervalMs);
	}

	/**
	 * Stop continuous location updates
	 */
	public void stopLocationUpdates() {
		// Cleared first, so updates still arriving are cached but reach no listener.
		activeLocationListener = null; // Clear active listener
		if (gameListener != null) {
			gameListener.stopLocationUpdates();
		}
	}

	/**
	 * Cache a location manually (e.g., from map provider).
	 * This updates the internal cache and notifies all observers.
	 * Use this to push SDK location updates to observers.
	 * @param latitude The latitude in degrees
	 * @param longitude The longitude in degrees
	 */
	public void cacheLocation(double latitude, double longitude) {
		// Cache with default values for manual calls from map provider
		cacheLocation(latitude, longitude, 0f, "map_sdk");
	}

	/**
	 * Internal cache with all parameters
	 */
	private void cacheLocation(double latitude, double longitude, float accuracy, String locationType) {
		// Every cache write, from the platform or from cacheLocation(lat, lng), notifies all
		// observers.
		this.cachedLatitude = latitude;
		this.cachedLongitude = longitude;
		this.cachedAccuracy = accuracy;
		this.cachedLocationType = locationType;
		this.cachedTimestamp = System.currentTimeMillis();

		SchnopsnLog.v("LocationManager: Cached location: " + latitude + ", " + longitude +
				" (accuracy: " + accuracy + "m, type: " + locationType + ")");

		// Notify all observers
		notifyObservers(latitude, longitude, accuracy, locationType);
	}

	/**
	 * Check if there is a valid cached location.
	 * @return true if cache contains location within TTL
	 */
	private boolean hasCachedLocation() {
		if (cachedLatitude == null || cachedLongitude == null) {
			return false;
		}

		// With the 5-minute TTL, a fix cached at 0 ms is valid at 299 999 ms and expired at 300
		// 000 ms.
		long age = System.currentTimeMillis() - cachedTimestamp;
		return age < MapConstants.LOCATION_CACHE_TTL_MS;
	}

	/**
	 * Get cached latitude if available and valid, null otherwise
	 */
	public Double getCachedLatitude() {
		// Each getter checks the TTL on its own. Latitude can come back while a later longitude
		// call returns null.
		return hasCachedLocation() ? cachedLatitude : null;
	}

	/**
	 * Get cached longitude if available and valid, null otherwise
	 */
	public Double getCachedLongitude() {
		return hasCachedLocation() ? cachedLongitude : null;
	}

	/**
	 * Get cached accuracy if available and valid, null otherwise
	 */
	public Float getCachedAccuracy() {
		return hasCachedLocation() ? cachedAccuracy : null;
	}

	/**
	 * Get cached location type if available and valid, null otherwise
	 */
	public String getCachedLocationType() {
		return hasCachedLocation() ? cachedLocationType : null;
	}

	/**
	 * Clear cached location
	 */
	public void clearCache() {
		cachedLatitude = null;
		cachedLongitude = null;
		cachedAccuracy = null;
		cachedLocationType = null;
		cachedTimestamp = 0;
	}

	/**
	 * Check if location sharing is enabled in preferences
	 */
	public boolean isLocationSharingEnabled() {
		return SchnopsnSettingsData.getInstance()
				.getLocationSharingEnabled();
	}

	/**
	 * Set location sharing enabled/disabled.
	 */
	public void setLocationSharingEnabled(boolean enabled) {
		SchnopsnSettingsData.getInstance().setLocationSharingEnabled(enabled);
		// Written to preferences at once, not just held in memory.
		SchnopsnSettingsData.getInstance().savePreferences();
		SchnopsnLog.v("LocationManager: Location sharing " + (enabled ? "enabled" : "disabled"));
	}

	/**
	 * Check if consent dialog has been shown
	 */
	public boolean hasShownConsentDialog() {
		return SchnopsnSettingsData.getInstance()
				.getLocationConsentShown();
	}

	/**
	 * Mark consent dialog as shown
	 */
	public void setConsentDialogShown(boolean shown) {
		SchnopsnSettingsData.getInstance().setLocationConsentShown(shown);
		SchnopsnSettingsData.getInstance().savePreferences();
	}

}

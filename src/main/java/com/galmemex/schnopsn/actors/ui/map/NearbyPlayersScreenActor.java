package com.galmemex.schnopsn.actors.ui.map;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.ConsentBox;
import com.galmemex.schnopsn.actors.ui.CreditButton;
import com.galmemex.schnopsn.actors.ui.CreditButtonListener;
import com.galmemex.schnopsn.actors.ui.InfoBoxListener;
import com.galmemex.schnopsn.actors.ui.InviteBox;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.ProfileInfo;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.LocationManager;
import com.galmemex.schnopsn.utility.MapConstants;
import com.galmemex.schnopsn.utility.MapPermissionCoordinator;
import com.galmemex.schnopsn.utility.NearbyPlayersController;
import com.galmemex.schnopsn.utility.NearbyPlayersManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TestLeaderboardMarkersManager;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nearby Players Screen Actor
 *
 * Shows a native map with nearby players. When location sharing is not enabled
 * in the settings, a consent box is shown first instead of the map.
 *
 * Design:
 * - ConsentBox for the location sharing consent dialog
 * - MapStatusDisplay for errors (permission denied, location services disabled)
 * - MapViewWrapper for the separate native MapView (always fullscreen)
 * - Top bar with title, back, recenter and filter buttons as custom UI layer
 */
public class NearbyPlayersScreenActor extends MenuScreenActor {

    /**
     * May be null when no native map is available. Every use checks it, and initializeMapSdk then
     * shows the "map not available" text instead.
     */
    private final MapViewWrapper mapViewWrapper;

    // UI-Components
    private Button backButton;
    private Button centerLocationButton;
    private Button openSettingsButton;
    private Button filterFriendsButton;
    private Button filterTeamButton;

    // State
    private boolean mapInitialized = false;
    /**
     * Timer tasks, map callbacks and permission results can arrive after the screen is left. Each
     * of them checks this flag so the map is never shown behind another menu.
     */
    private boolean screenActive = false; // is set to false on navigating to other screens
    private SchnopsnLabel statusLabel;

    // Consent Dialog
    private ConsentBox consentBox;

    // Top bar UI
    private Image topBar;
    private SchnopsnLabel titleLabel;

    // Location checking while app in foreground
    private Timer.Task locationCheckTask;

    // Centralized permission/status flow (pure flow logic)
    private MapPermissionCoordinator permissionCoordinator;

    // UI-facing status display (label + centerLocation button + open-settings button)
    private MapStatusDisplay statusDisplay;

    // Nearby players via in-memory match data + periodic server fetching
    private NearbyPlayersController playersController;
    /**
     * Keyed by the player id as a string. It is used only to resolve marker clicks, and
     * storePlayersData replaces its whole content each time.
     */
    private Map<String, NearbyPlayersManager.NearbyPlayer> nearbyPlayersMap = new HashMap<>();

    // One-shot observer that fires on the very first location from LocationManager
    // (GPS or network - whichever arrives first). Triggers the server fetch immediately
    // instead of waiting for the next interval tick.
    private LocationManager.LocationUpdateObserver firstLocationObserver;

    /**
     * Order matters here: setupUI must run before MapStatusDisplay is built, because it creates
     * the label and buttons passed in. The permission listener must be set before initializeMap,
     * so no outcome of checkPermissions is lost.
     */
    public NearbyPlayersScreenActor(GameDelegate delegate, MapViewWrapper mapViewWrapper) {
        super(delegate);
        this.mapViewWrapper = mapViewWrapper;

        // Always fullscreen - map covers entire screen
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        // Disable bottom element
        disableBottomElement();

        // Setup UI
        setupUI();
        createOpenSettingsButton();

        // Setup consent
        setupConsentBox();

        // The centre point is half of the fullscreen size set above, so setSize must stay ahead of
        // this call.
        statusDisplay = new MapStatusDisplay(
                statusLabel,
                centerLocationButton,
                openSettingsButton,
                new Runnable() {
                    public void run() { fadeOutLoading(); }
                },
                getAssetManager(),
                getWidth() / 2f,
                getHeight() / 2f
        );
        // The status icon is optional. It is added to the stage only when MapStatusDisplay
        // provides one.
        if (statusDisplay.getStatusIcon() != null) {
            addActor(statusDisplay.getStatusIcon());
        }

        // Setup permission coordinator
        permissionCoordinator = new MapPermissionCoordinator(delegate, mapViewWrapper);

        // Initialize controller
        playersController = new NearbyPlayersController(mapViewWrapper);

        // Setup marker click handler
        if (mapViewWrapper != null) {
            mapViewWrapper.setMarkerClickListener(new MapViewWrapper.MarkerClickListener() {
                @Override
                public void onMarkerClicked(String userId) {
                    handleMarkerClick(userId);
                }
            });
        }

        // Must be registered before initializeMap below, so every result of checkPermissions
        // reaches a listener.
        setupPermissionListener();

        // Setup TEST MODE if enabled
        if (MapConstants.TEST_MODE_ENABLED) {
            // Clear old cached test data so we get fresh dynamic data
            TestLeaderboardMarkersManager.getInstance().clearCache();
            SchnopsnLog.v("NearbyPlayersScreenActor: TEST MODE - Cache cleared for fresh generation");
            
            // The player count of 150 matches the log line below. Change both together.
            playersController.enableTestMode(150, 15.0);
            SchnopsnLog.v("NearbyPlayersScreenActor: TEST MODE enabled - showing 150 leaderboard players");
        }

        // Show consent dialog if location sharing is not enabled, otherwise proceed with map
        if (!SchnopsnSettingsData.getInstance().getLocationSharingEnabled()) {
            // Without stored consent, nothing touches permissions or the map until the user
            // answers the dialog.
            showConsentDialog();
        } else {
            initializeMap();
        }
    }

    /**
     * Setup UI Components
     */
    private void setupUI() {
        // Top bar
        topBar = getAssetManager().getBoxRect(getWidth(), Globals.EXIT_HEIGHT_PLUS, Globals.C_TRANSPARENT_LIGHT);
        // With Align.topLeft at y = getHeight(), the bar's top edge sits on the top edge of the
        // screen.
        topBar.setPosition(0, getHeight(), Align.topLeft);
        addActor(topBar);

        // Title
        titleLabel = getAssetManager().getBigLabel(Globals.C_WHITE);
        titleLabel.setSize(topBar.getWidth(), topBar.getHeight());
        titleLabel.setPosition(topBar.getX(), topBar.getY());
        titleLabel.setText(TranslationManager.getInstance().translate("nearby_players_title", "Nearby Players"));
        titleLabel.setAlignment(Align.center);
        titleLabel.setTouchable(Touchable.disabled);
        addActor(titleLabel);

        // Vertical middle of the top bar. The buttons below use left or right alignment, which
        // anchors at the vertical centre, so they are centred in the bar.
        float topSpaceAlign = topBar.getY() + topBar.getHeight() / 2;

        // Back button (top-right)
        backButton = getAssetManager().getButton(
                "png/ui/button_small_exit_up",
                "png/ui/button_small_exit_down");
        backButton.setPosition(getWidth() - Globals.EXIT_PAD_X, topSpaceAlign, Align.right);
        addActor(backButton);

        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                handleBack();
            }
        });

        // Center location button (left of the back button, hidden until map ready)
        centerLocationButton = getAssetManager().getButton(
                "png/ui/button_map_recenter_up",
                "png/ui/button_map_recenter_down");
        // backButton.getX() is its left edge once right alignment is applied. With a width of 720,
        // EXIT_PAD_X of 20 and a back button 80 wide, the back button spans 620..700 and this
        // button's right edge lands at 620 - 80 - 20 = 520.
        centerLocationButton.setPosition(backButton.getX() - backButton.getWidth() - 20, topSpaceAlign, Align.right);
        centerLocationButton.setVisible(false);
        addActor(centerLocationButton);

        centerLocationButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                handleCenterLocation();
            }
        });

        // Filter Friends button (top-left, hidden until friends loaded)
        filterFriendsButton = getAssetManager().getButton(
                "png/ui/button_filter_friends_up",
                "png/ui/button_filter_friends_down",
                "png/ui/button_filter_friends_down");
        filterFriendsButton.setPosition(Globals.EXIT_PAD_X, topSpaceAlign, Align.left);
        filterFriendsButton.setVisible(false);
        addActor(filterFriendsButton);

        filterFriendsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                handleFilterFriendsToggle();
            }
        });

        // Filter Team button (top-left - shows team members, hidden until team loaded)
        filterTeamButton = getAssetManager().getButton(
                "png/ui/button_filter_team_up",
                "png/ui/button_filter_team_down",
                "png/ui/button_filter_team_down");
        // Default slot is 10 units right of the friends button. updateFilterButtonVisibility moves
        // it into the friends slot when there are no friends.
        filterTeamButton.setPosition(filterFriendsButton.getX() + filterFriendsButton.getWidth() + 10, topSpaceAlign, Align.left);
        filterTeamButton.setVisible(false);
        addActor(filterTeamButton);

        filterTeamButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                handleFilterTeamToggle();
            }
        });

        // Status label (shows error/info messages)
        statusLabel = getAssetManager().getMediumLabel(Globals.C_WHITE);
        statusLabel.setWrap(true);
        statusLabel.setAlignment(Align.center);
        statusLabel.setWidth(getWidth() * 0.6f);
        statusLabel.setPosition(getWidth() / 2, getHeight() / 2, Align.center);
        addActor(statusLabel);

        // Loading icon
        addLoading(getWidthH(), getHeightH(), Align.center);
        // The loading icon is created once and hidden right away. Later flows only fade it in and
        // out.
        fadeOutLoading();
    }


    /**
     * Listen for permission flow outcomes from the coordinator and route each
     * state to the corresponding user-facing behavior.
     */
    private void setupPermissionListener() {
        permissionCoordinator.setListener(new MapPermissionCoordinator.PermissionFlowListener() {

            @Override
            public void onAllPermissionsGranted() {
                // Start background location updates for team matchmaking
                MessageManager.getInstance().startBackgroundLocationUpdates();

                // If the user already left the screen while the permission dialog was open,
                // the map must not be shown behind the hidden menu.
                if (!screenActive) {
                    // The dialog result arrived after onHide, so everything started for the map is
                    // stopped again instead of shown.
                    SchnopsnLog.v("NearbyPlayersScreenActor: permissions granted after the screen was left - not showing the map");
                    teardownMap();
                    return;
                }

                // Check if map is already initialized (e.g., returning from settings)
                if (mapViewWrapper != null && mapViewWrapper.isReady()) {
                    // Map already exists - just show it
                    SchnopsnLog.v("NearbyPlayersScreenActor: MapView already ready, showing it");
                    // This is the return path, for example after coming back from the system
                    // settings. The existing MapView is reused, and only the listeners, markers
                    // and timers are restored.
                    fadeOutLoading();

                    mapViewWrapper.show();
                    mapViewWrapper.enableLocationWithPulsing();
                    mapInitialized = true;

                    if (centerLocationButton != null) {
                        centerLocationButton.setVisible(true);
                    }
                    // onHide and teardownMap clear the camera listener and stop fetching, so both
                    // must be set up again on every re-show.
                    setupPlayersControllerListener();
                    setupCameraChangeListener();

                    // Spielerdaten wiederherstellen damit Marker-Klicks funktionieren
                    List<NearbyPlayersManager.NearbyPlayer> cachedPlayers =
                            NearbyPlayersManager.getInstance().getCachedNearbyPlayers();
                    // Marker clicks resolve through nearbyPlayersMap, so it is refilled from the
                    // cache before the markers are drawn.
                    if (!cachedPlayers.isEmpty()) {
                        storePlayersData(cachedPlayers);
                        playersController.updateMarkers(cachedPlayers);
                    }

                    playersController.startPeriodicFetching();

                    // Start monitoring for permission/location service changes
                    startLocationServicesMonitoring();
                    return;
                }

                // Map not yet initialized - first pre-fetch players
                fadeInLoading(); // Show spinner while fetching

                // Wait for initial fetch before showing map
                playersController.preFetchPlayers(new Runnable() {
                    @Override
                    public void run() {
                        initializeMapSdk(); // Initialize map SDK
                    }
                });
            }

            @Override
            public void onConsentRequired() {
                showConsentDialog();
            }

            @Override
            public void onOsPermissionDenied() {
                statusDisplay.showPermissionDenied();
            }

            @Override
            public void onOsPermissionPermanentlyDenied() {
                statusDisplay.showPermissionPermanentlyDenied();
            }

            @Override
            public void onLocationServicesDisabled() {
                statusDisplay.showLocationServicesDisabled();
                // Check again after a delay in case user enabled location services
                scheduleLocationServicesCheck();
            }
        });
    }

    /**
     * Initialize Map - app resumed or first load
     */
    private void initializeMap() {
        permissionCoordinator.checkPermissions();
    }

    /**
     * Initialize Map SDK (called after permissions are granted)
     */
    private void initializeMapSdk() {
        SchnopsnLog.v("====== NearbyPlayersScreenActor.initializeMapSdk() called ======");
        
        if (mapViewWrapper != null) {
            // Hide placeholder
            SchnopsnLog.v("  Hiding statusLabel and openSettingsButton");
            if (statusLabel != null) {
                SchnopsnLog.v("    statusLabel.visible before = " + statusLabel.isVisible());
                statusLabel.setText("");
                statusLabel.setVisible(false);
                SchnopsnLog.v("    statusLabel.visible after = " + statusLabel.isVisible());
            } else {
                SchnopsnLog.w("    statusLabel is NULL!");
            }
            if (openSettingsButton != null) {
                SchnopsnLog.v("    openSettingsButton.visible before = " + openSettingsButton.isVisible());
                openSettingsButton.setVisible(false);
                SchnopsnLog.v("    openSettingsButton.visible after = " + openSettingsButton.isVisible());
            } else {
                SchnopsnLog.w("    openSettingsButton is NULL!");
            }
            
            // Show loading icon
            SchnopsnLog.v("  Calling fadeInLoading()");
            fadeInLoading();

            // Set top margin for the map (convert world units to pixels)
            int topBarHeightPixels = (int) (Globals.EXIT_HEIGHT_PLUS * (Gdx.graphics.getHeight() / Globals.WORLD_EXTENDED_HEIGHT));
            mapViewWrapper.setTopMargin(topBarHeightPixels);
            SchnopsnLog.v("NearbyPlayersScreenActor: Set map top margin to " + topBarHeightPixels + " pixels (world units: " + Globals.EXIT_HEIGHT_PLUS + ")");

            // Initialize the map
            mapViewWrapper.initialize(null, new MapViewWrapper.MapInitCallback() {
                @Override
                public void onMapReady() {
                    SchnopsnLog.v("Map is ready!");
                    mapInitialized = true;
                    fadeOutLoading();

                    // Hide status label and clear text
                    if (statusLabel != null) {
                        statusLabel.setText("");
                        statusLabel.setVisible(false);
                    }

                    // Show centerLocationButton
                    if (centerLocationButton != null) {
                        centerLocationButton.setVisible(true);
                    }

                    // Enable location with pulsing blue point (app-internal position)
                    mapViewWrapper.enableLocationWithPulsing();

                    // Center map on user location
                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            // Early exit if screen disposed/hidden
                            if (!screenActive) return;
                            mapViewWrapper.centerOnUserLocation();

                            // Adjust zoom after centering to show markers (if available)
                            Timer.schedule(new Timer.Task() {
                                @Override
                                public void run() {
                                    // Early exit if screen disposed/hidden
                                    if (!screenActive) return;

                                    LocationManager locationManager = LocationManager.getInstance();
                                    Double lat = locationManager.getCachedLatitude();
                                    Double lng = locationManager.getCachedLongitude();
                                    // Zoom is adjusted only when a location is cached. Otherwise
                                    // the first-location observer centres the map later.
                                    if (lat != null && lng != null) {
                                        mapViewWrapper.adjustZoomToShowMarkers(lat, lng);
                                    }
                                }
                            }, 0.5f);
                        }
                    }, 0.5f);

                    // Start continuous location services monitoring (check every 3 seconds)
                    // This ensures app pauses when GPS is turned off
                    startLocationServicesMonitoring();

                    // Setup players controller listener
                    setupPlayersControllerListener();

                    // Setup camera change listener for viewport-based fetching
                    setupCameraChangeListener();

                    // Load cached players into markers (pre-fetched before map init), then poll for update
                    List<NearbyPlayersManager.NearbyPlayer> cachedPlayers = NearbyPlayersManager.getInstance().getCachedNearbyPlayers();
                    if (!cachedPlayers.isEmpty()) {
                        storePlayersData(cachedPlayers);
                        playersController.updateMarkers(cachedPlayers);
                    }
                    playersController.startPeriodicFetching();

                    // Fetch server players immediately on first location to avoid waiting for the first update.
                    registerFirstLocationObserver();

                    updateFilterButtonVisibility();

                    // mapInitialized stays true even on the hidden path, so the next onShow can
                    // show the map without initializing it again.
                    if (screenActive) {
                        mapViewWrapper.show();
                    } else {
                        // The user left the screen while the map was initializing - stay hidden
                        SchnopsnLog.v("Map became ready after the screen was left - keeping it hidden");
                        teardownMap();
                    }
                }

                @Override
                public void onMapError(String error) {
                    // mapInitialized stays false here, so the next onShow with sharing enabled
                    // runs the permission check and init again.
                    SchnopsnLog.e("Map initialization error: " + error);
                    // Show error in status label
                    fadeOutLoading();
                    if (statusLabel != null) {
                        statusLabel.setText("Map Error: " + error);
                        statusLabel.setVisible(true);
                    }
                }
            });
        } else {
            SchnopsnLog.v("MapViewWrapper not available");
            fadeOutLoading();
            if (statusLabel != null) {
                statusLabel.setText(TranslationManager.getInstance().translate("nearby_players_map_not_available"));
                statusLabel.setVisible(true);
            }
            // Hide centerLocationButton when map not available
            if (centerLocationButton != null) {
                centerLocationButton.setVisible(false);
            }
        }
    }

    /**
     * Create Open Settings Button - small button below status label
     * Opens device settings when location permission is permanently denied
     */
    private void createOpenSettingsButton() {
        // Small button below status label
        openSettingsButton = getAssetManager().getButton(
                "png/ui/button_home_settings_up",
                "png/ui/button_home_settings_down");
        // Placed 150 units below the screen centre, under the centred status label.
        openSettingsButton.setPosition(getWidthH(), getHeightH() - 150, Align.center); // Below status label
        addActor(openSettingsButton);
        openSettingsButton.setVisible(false);

        openSettingsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (gameDelegate.getGameListener() != null) {
                    gameDelegate.getGameListener().openAppSettings();
                }
            }
        });
    }

    public void onShow() {
        SchnopsnLog.v("NearbyPlayersScreenActor.onShow() called");
        screenActive = true;
        SchnopsnLog.v("  mapInitialized = " + mapInitialized);
        SchnopsnLog.v("  LocationSharingEnabled = " + SchnopsnSettingsData.getInstance().getLocationSharingEnabled());

        // Check if location sharing is disabled in settings
        // This covers the case where user disabled it while map is running
        if (mapInitialized && !SchnopsnSettingsData.getInstance().getLocationSharingEnabled()) {
            SchnopsnLog.v("NearbyPlayersScreenActor: Location sharing disabled in settings, hiding map");
            // Reset so that re-enabling sharing later goes through initializeMap instead of just
            // showing the map.
            mapInitialized = false;
            if (mapViewWrapper != null) {
                mapViewWrapper.disableLocation();
                mapViewWrapper.hide();
            }
            statusDisplay.showLocationSharingDisabled();
            return;
        }

        // Check if permission was revoked while map was running (settings change)
        if (mapInitialized && gameDelegate.getGameListener() != null &&
            !gameDelegate.getGameListener().isLocationPermissionGranted()) {
            SchnopsnLog.w("NearbyPlayersScreenActor: Permission revoked while map was running");
            mapInitialized = false;
            if (mapViewWrapper != null) {
                mapViewWrapper.disableLocation();
                mapViewWrapper.hide();
            }
            // A revoked permission can only be granted again in the system settings, so the
            // permanently-denied state is shown.
            statusDisplay.showPermissionPermanentlyDenied();
            return;
        }

        // Map wasn't initialized yet but location sharing is enabled
        if (!mapInitialized && SchnopsnSettingsData.getInstance().getLocationSharingEnabled()) {
            SchnopsnLog.v("NearbyPlayersScreenActor: Map not initialized but location sharing enabled - checking permissions");
            // Check permissions first, then init map
            initializeMap();
            return;
        }

        // Always re-show map if already initialized and not disabled in settings
        if (mapInitialized && mapViewWrapper != null && SchnopsnSettingsData.getInstance().getLocationSharingEnabled()) {
            SchnopsnLog.v("NearbyPlayersScreenActor: Map already initialized, just showing it");
            mapViewWrapper.show();
            // onHide tore down location, fetching, camera listener and monitoring, so restart them
            mapViewWrapper.enableLocationWithPulsing();
            setupCameraChangeListener();
            playersController.startPeriodicFetching();
            startLocationServicesMonitoring();
            // Re-show centerLocationButton
            if (centerLocationButton != null) {
                centerLocationButton.setVisible(true);
            }
        }

        // Reached only by the re-show path and when no earlier case applied. On the init path,
        // onMapReady refreshes these buttons itself.
        updateFilterButtonVisibility();
    }

    public void onHide() {
        SchnopsnLog.v("NearbyPlayersScreenActor hidden");
        screenActive = false;

        // Stop all background work and take the map down, but only hide -
        // never dispose, so the MapView stays reusable.
        teardownMap();
    }

    /**
     * Stop all map-related work on all paths out of the screen (navigate-away,
     * hide, dispose), so no stale callback can show the map behind a hidden menu.
     * Callbacks may still arrive later, so they check screenActive themselves.
     */
    private void teardownMap() {
        // mapInitialized is not reset here, so a later onShow can show the existing map again
        // without initializing it.
        playersController.stopPeriodicFetching();
        removeFirstLocationObserver();
        if (locationCheckTask != null) {
            locationCheckTask.cancel();
            locationCheckTask = null;
        }
        if (mapViewWrapper != null) {
            // Cleared so that moving the hidden camera cannot start viewport fetches.
            mapViewWrapper.setCameraChangeListener(null);
            mapViewWrapper.disableLocation(); // Stop location updates
            mapViewWrapper.hide(); // Hide MapView
        }
    }

    /**
     * Handle back button
     */
    private void handleBack() {
        // A new HomeScreen is built each time. Leaving calls onHide, which tears the map down.
        gameDelegate.setScreen(new HomeScreen(gameDelegate));
    }

    /**
     * Handle center location button - recenter map on user position
     */
    private void handleCenterLocation() {
        SchnopsnLog.v("NearbyPlayersScreenActor: Centering on user location");
        if (mapViewWrapper != null) {
            mapViewWrapper.centerOnUserLocation();
        }
    }

    /**
     * Handle Filter Friends button - toggle between showing all players / only friends.
     * When friends filter is ON, also disable team filter (mutually exclusive)
     */
    private void handleFilterFriendsToggle() {
        // The Button's own listener was added first and has already toggled the checked state, so
        // this is the new state.
        boolean active = filterFriendsButton.isChecked();
        SchnopsnLog.v("NearbyPlayersScreenActor: Friends filter " + (active ? "ON" : "OFF"));

        if (active) {
            // Disable team filter if it was active
            if (filterTeamButton.isChecked()) {
                // setChecked fires a change event, not a click, so handleFilterTeamToggle does not
                // run. The filter is set explicitly below.
                filterTeamButton.setChecked(false);
            }
            playersController.setFilter(NearbyPlayersController.FilterMode.FRIENDS);
        } else {
            playersController.setFilter(NearbyPlayersController.FilterMode.NONE);
        }
    }

    /**
     * Handle Filter Team button - toggle between showing all players / only team members.
     * When team filter is ON, also disable friends filter (mutually exclusive)
     */
    private void handleFilterTeamToggle() {
        boolean active = filterTeamButton.isChecked();
        SchnopsnLog.v("NearbyPlayersScreenActor: Team filter " + (active ? "ON" : "OFF"));

        if (active) {
            // Disable friends filter if it was active
            if (filterFriendsButton.isChecked()) {
                // setChecked fires no click, so handleFilterFriendsToggle does not run and the
                // filter is set once below.
                filterFriendsButton.setChecked(false);
            }
            playersController.setFilter(NearbyPlayersController.FilterMode.TEAM);
        } else {
            playersController.setFilter(NearbyPlayersController.FilterMode.NONE);
        }
    }

    /**
     * Update Filter Buttons visibility based on what data is loaded
     * Call this when friends/team data changes, not every update cycle
     */
    private void updateFilterButtonVisibility() {
        // Friends button: show only if friendlist has entries
        List<Long> friendList = MessageReceiver.getInstance().getFriendlist();
        // A null or empty friend list hides the button.
        boolean hasFriends = friendList != null && !friendList.isEmpty();
        if (filterFriendsButton != null) {
            filterFriendsButton.setVisible(hasFriends);
        }

        // Team button: show only if user has a team with members
        Team team = MessageReceiver.getInstance().getCurrentTeam();
        // The team button needs a team with at least one member. A null team or a null or empty
        // member list hides it.
        boolean hasTeam = (team != null && team.getMembers() != null && !team.getMembers().isEmpty());
        if (filterTeamButton != null) {
            filterTeamButton.setVisible(hasTeam);
        }

        // If only team button is shown (no friends), snap it to where friends button is (left position),
        // otherwise keep it in its own slot right of the friends button
        if (hasTeam && filterTeamButton != null) {
            // Same vertical centre as in setupUI.
            float topSpaceAlign = topBar.getY() + topBar.getHeight() / 2;
            float teamX = hasFriends ? filterFriendsButton.getX() + filterFriendsButton.getWidth() + 10 : Globals.EXIT_PAD_X;
            filterTeamButton.setPosition(teamX, topSpaceAlign, Align.left);
        }
    }

    /**
     * Schedule location services check every 2 seconds
     * If location services get enabled, automatically initialize map
     */
    private void scheduleLocationServicesCheck() {
        SchnopsnLog.v("NearbyPlayersScreenActor: Scheduling location services check");

        // Cancel any existing task
        if (locationCheckTask != null) {
            locationCheckTask.cancel();
        }

        // Check every 2 seconds
        locationCheckTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                // Check if location services are now enabled
                if (mapViewWrapper != null && mapViewWrapper.isLocationServicesEnabled()) {
                    SchnopsnLog.v("NearbyPlayersScreenActor: Location services now enabled, initializing map");
                    // Location services enabled - initialize map
                    initializeMap();
                    // Stop checking
                    cancel();
                    locationCheckTask = null;
                } else {
                    SchnopsnLog.v("NearbyPlayersScreenActor: Location services still disabled, will check again");
                }
            }
        }, 2, 2); // Start after 2 seconds, repeat every 2 seconds
    }

    /**
     * Continuous monitoring of location services and permissions while map is active.
     * This ensures the map pauses/stops when:
     * - Location services (GPS) are disabled
     * - Location permission is revoked (e.g., in settings)
     * Checks every 3 seconds.
     */
    private void startLocationServicesMonitoring() {
        SchnopsnLog.v("NearbyPlayersScreenActor: Starting location services and permission monitoring while map is active");

        // Cancel any existing task
        if (locationCheckTask != null) {
            locationCheckTask.cancel();
        }

        // Check every 3 seconds for permission and location services via GameListener.
        locationCheckTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                // A revoked permission is checked first. It ends monitoring for good, while
                // disabled services switch to the recovery loop below.
                if (gameDelegate.getGameListener() != null &&
                    !gameDelegate.getGameListener().isLocationPermissionGranted()) {
                    SchnopsnLog.w("NearbyPlayersScreenActor: Location permission was revoked while map was active!");
                    if (mapViewWrapper != null) {
                        mapViewWrapper.disableLocation();
                        mapViewWrapper.hide();
                    }
                    mapInitialized = false;
                    // Uses the permanently-denied status, matching the revoke check in onShow.
                    statusDisplay.showPermissionPermanentlyDenied();
                    cancel();
                    locationCheckTask = null;
                    return;
                }

                if (mapViewWrapper != null && !mapViewWrapper.isLocationServicesEnabled()) {
                    SchnopsnLog.w("NearbyPlayersScreenActor: Location services were disabled while map was active!");
                    if (mapViewWrapper != null) {
                        mapViewWrapper.disableLocation(); // Stop GPS
                        mapViewWrapper.hide(); // Hide MapView
                    }
                    if (centerLocationButton != null) {
                        centerLocationButton.setVisible(false);
                    }
                    statusDisplay.showLocationServicesDisabledWhileUsing();
                    // Cleared so that onShow and the profile's fadeOut do not re-show a map whose
                    // location is disabled.
                    mapInitialized = false; // Map needs to be re-initialized when location services come back
                    // Only this task is cancelled. scheduleLocationServicesCheck then stores its
                    // own task in locationCheckTask.
                    cancel();
                    scheduleLocationServicesCheck(); // Start the location services check loop
                } else {
                    SchnopsnLog.v("NearbyPlayersScreenActor: Location services and permission still active");
                }
            }
        }, 3, 3); // Check every 3 seconds
    }

    /**
     * Setup Consent Box
     */
    private void setupConsentBox() {
        consentBox = new ConsentBox(gameDelegate);
        // Centred and added hidden. showConsentDialog fills in the texts and fades it in when
        // needed.
        alignToCenter(consentBox);
        addActor(consentBox);
        consentBox.setVisible(false);
    }

    /**
     * Show consent dialog
     */
    private void showConsentDialog() {
        SchnopsnLog.v("NearbyPlayersScreenActor: Showing location consent dialog");

        // Set texts and listener
        String consentTitle = TranslationManager.getInstance().translate("nearby_players_consent_title");
        String consentMessage = TranslationManager.getInstance().translate("nearby_players_consent_message");
        String privacyLinkText = TranslationManager.getInstance().translate("privacy_policy_link");
        String privacyUrl = TranslationManager.getInstance().translate("privacyPolicyUrl");

        // Texts and the listener are set again on every show, so the box always reflects the
        // current translations and coordinator.
        consentBox.setBoxText(consentTitle, consentMessage);
        consentBox.setLinkText(privacyLinkText);
        consentBox.setUrl(privacyUrl);

        consentBox.setInfoBoxListener(new InfoBoxListener() {
            @Override
            public void yes() {
                // User consented - delegate to coordinator
                SchnopsnLog.v("NearbyPlayersScreenActor: User consented to location sharing");
                // Further results come back through the coordinator's PermissionFlowListener, not
                // from here.
                permissionCoordinator.handleConsentAccepted();
            }

            @Override
            public void no() {
                // User declined - delegate to coordinator
                SchnopsnLog.v("NearbyPlayersScreenActor: User declined location sharing");
                permissionCoordinator.handleConsentDeclined();
                // Declining leaves the disabled-sharing status visible in place of the map.
                statusDisplay.showLocationSharingDisabled();
            }
        });

        consentBox.fadeIn();
    }

    /**
     * Setup camera change listener for viewport-based fetching.
     * When camera moves, delegates fetch decisions to controller.
     */
    private void setupCameraChangeListener() {
        if (mapViewWrapper == null) {
            return;
        }

        mapViewWrapper.setCameraChangeListener(new MapViewWrapper.CameraChangeListener() {
            @Override
            public void onCameraChanged() {
                // The controller decides whether a move warrants a new fetch.
                playersController.onViewportChanged();
            }
        });
    }

    /**
     * Setup players controller listener for handling callbacks.
     */
    private void setupPlayersControllerListener() {
        playersController.setListener(new NearbyPlayersController.ControllerListener() {
            @Override
            public void onPlayersLoaded(List<NearbyPlayersManager.NearbyPlayer> players) {
                SchnopsnLog.v("NearbyPlayersScreenActor: Players loaded: " + players.size());
                // Store player data for marker click handling
                storePlayersData(players);
            }

            @Override
            public void onError(String error) {
                SchnopsnLog.v("NearbyPlayersScreenActor: Error loading players: " + error);
            }
        });
    }

    /**
     * Store player data for marker click handling.
     */
    private void storePlayersData(List<NearbyPlayersManager.NearbyPlayer> players) {
        // Cleared first, so players no longer in the list cannot be opened. If an id appears
        // twice, the last entry wins.
        nearbyPlayersMap.clear();
        for (NearbyPlayersManager.NearbyPlayer player : players) {
            nearbyPlayersMap.put(player.userId, player);
        }
    }

    /**
     * Handle marker click - convert NearbyPlayer to XMPPUser and show ProfileInfo
     */
    private void handleMarkerClick(String userId) {
        SchnopsnLog.v("NearbyPlayersScreenActor: Marker clicked: " + userId);

        NearbyPlayersManager.NearbyPlayer nearbyPlayer = nearbyPlayersMap.get(userId);
        // A click on a marker whose player is not in the current data is ignored.
        if (nearbyPlayer == null) {
            SchnopsnLog.w("NearbyPlayersScreenActor: No player data found for marker: " + userId);
            return;
        }

        // Convert NearbyPlayer to XMPPUser
        XMPPUser xmppUser = createXMPPUserFromNearbyPlayer(nearbyPlayer);

        // Hide map before showing profile
        if (mapViewWrapper != null) {
            // The native map is a separate view from the scene, so it is hidden while the profile
            // is open. The fadeOut override of getProfileInfo shows it again.
            mapViewWrapper.hide();
        }

        // Show ProfileInfo for the player
        // ProfileInfo.fadeOut() will restore the map when closed
        getProfileInfo().fadeIn(xmppUser, false, true);

        // Tap sound
        getAssetManager().playSound("sounds/button_press.mp3", 1f, false);
    }

    /**
     * Create XMPPUser from NearbyPlayer data
     */
    private XMPPUser createXMPPUserFromNearbyPlayer(NearbyPlayersManager.NearbyPlayer player) {
        try {
            JSONObject json = new JSONObject();
            // A non-numeric userId throws here and the method returns null.
            json.put("id", Long.parseLong(player.userId));
            json.put("name", player.userName);
            json.put("elo", player.eloRating);
            // Reverse of the mapping in convertXMPPUserToNearbyPlayer: "online" → 1, "in_game" →
            // 2, anything else → 0. A status of 4 therefore comes back as 1.
            json.put("status", "online".equals(player.status) ? 1 : ("in_game".equals(player.status) ? 2 : 0));

            // Add profile_url if available
            if (player.profile_url != null && !player.profile_url.isEmpty()) {
                json.put("profile_url", player.profile_url);
            }

            return new XMPPUser(json);
        } catch (Exception e) {
            SchnopsnLog.e("NearbyPlayersScreenActor: Error creating XMPPUser: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Override getProfileInfo() to add NearbyPlayers-specific listener
     * that restores map when ProfileInfo is closed
     */
    @Override
    protected ProfileInfo getProfileInfo() {
        // Created lazily on the first marker click, together with its invite box.
        if (profileInfo == null) {
            SchnopsnLog.i("LAZYINIT - ProfileInfo (NearbyPlayersScreen)");

            // Setup credit button listener and invite box
            if (creditButtonListener == null) {
                // Invite Box
                inviteBox = new InviteBox(gameDelegate, menuScreenDelegate);
                alignToCenter(inviteBox);
                inviteBox.fadeOut();
                addActor(inviteBox);

                // Credits Button Listener
                creditButtonListener = new CreditButtonListener() {
                    @Override
                    public void clickedButton(XMPPUser opponent, int state, int stake) {
                        if (MessageReceiver.getInstance().getMyUser() != null) {
                            if (state == CreditButton.INVITE && opponent != null) {
                                // An invite opens only with more than 0 credits. Otherwise the
                                // attempt is only logged.
                                if (MessageReceiver.getInstance().getMyUser().getCredits() > 0) {
                                    SchnopsnLog.logScreen("NEARBY_PLAYER_INVITE");
                                    inviteBox.fadeIn(opponent, false);
                                } else {
                                    SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_CHALLENGE");
                                }
                            }
                        } else {
                            SchnopsnLog.iStrange("myUser is null at creditButtonListener (NearbyPlayers)");
                        }
                    }
                };
            }

            profileInfo = new ProfileInfo(gameDelegate, profileImageListener, creditButtonListener, menuScreenDelegate) {
                @Override
                public void fadeOut() {
                    super.fadeOut();
                    SchnopsnLog.v("NearbyPlayersScreenActor: Profile closed, re-showing map");
                    // Re-show map after profile is closed
                    if (screenActive && mapViewWrapper != null && mapInitialized && SchnopsnSettingsData.getInstance().getLocationSharingEnabled()) {
                        mapViewWrapper.show();
                        if (centerLocationButton != null) {
                            centerLocationButton.setVisible(true);
                        }
                    }
                }

                @Override
                public void updateBottomElement() {
                    // Update the screen's bottom element if present
                    if (bottomElement != null) {
                        bottomElement.updateImage();
                    }
                }
            };

            addActor(profileInfo);
        }
        return profileInfo;
    }

    /**
     * Called when a new location (GPS or network) arrives while the screen is open.
     * Forwards the location to MessageManager and updates the map markers.
     *
     * @param latitude  The updated latitude
     * @param longitude The updated longitude
     */
    public void onLocationChanged(double latitude, double longitude) {
        // Forward location update to MessageManager
        MessageManager.getInstance().updatePollLocation(latitude, longitude);
        
        // Mark location for team matchmaking when applicable
        MessageManager.getInstance().markLocationUpdateNeeded(latitude, longitude);
        
        // Update map markers from in-memory data (fast, no server call)
        updatePlayersFromAvailableMatches();
    }
    
    /**
     * Called when the map viewport changes (user moves camera).
     */
    public void onViewportChanged() {
        // Update markers from available data for immediate UI feedback
        updatePlayersFromAvailableMatches();
    }

    /**
     * Update map markers from the online players known to MessageReceiver.
     * Called when location changes to show updated player positions.
     */
    public void updatePlayersFromAvailableMatches() {
        // The list is built before the null check, so the count is logged even when there is no
        // map.
        List<XMPPUser> playerList = getOnlinePlayersWithLocations();
        SchnopsnLog.v("NearbyPlayersScreenActor: Received " + playerList.size() + " online players with locations");

        if (mapViewWrapper == null) {
            return;
        }

        // Convert XMPPUser to NearbyPlayer format for map display
        List<NearbyPlayersManager.NearbyPlayer> nearbyPlayers = new ArrayList<>();
        for (XMPPUser xmppUser : playerList) {
            if (xmppUser.getLatitude() != null && xmppUser.getLongitude() != null) {
                NearbyPlayersManager.NearbyPlayer nearbyPlayer = convertXMPPUserToNearbyPlayer(xmppUser);
                if (nearbyPlayer != null) {
                    nearbyPlayers.add(nearbyPlayer);
                }
            }
        }

        SchnopsnLog.v("NearbyPlayersScreenActor: " + nearbyPlayers.size() + " players to display");

        // Store player data and update markers
        storePlayersData(nearbyPlayers);
        playersController.updateMarkers(nearbyPlayers);
    }

    /**
     * Get all online players with valid location data for map display.
     * Iterates over all online user IDs and fetches their cached XMPPUser data
     * from MessageReceiver's Cache. The result depends on what MessageReceiver
     * has in its cache at the time of the call.
     *
     * @return List of online XMPPUsers with location data
     */
    private List<XMPPUser> getOnlinePlayersWithLocations() {
        List<XMPPUser> players = new ArrayList<>();

        // Get all online user IDs
        List<Long> onlineUserIds = MessageReceiver.getInstance().getOnlineUsersSnapshot();

        for (Long userId : onlineUserIds) {
            // Get full Player data from MessageReceiver
            XMPPUser xmppUser = MessageReceiver.getInstance().getUserInfo(userId);
            // Users missing from the cache or missing either coordinate are skipped, so the result
            // may be shorter than the online list.
            if (xmppUser != null && xmppUser.getLatitude() != null && xmppUser.getLongitude() != null) {
                players.add(xmppUser);
            }
        }

        return players;
    }

    /**
     * Convert XMPPUser to NearbyPlayer format for map display.
     *
     * @param xmppUser XMPPUser to convert
     * @return NearbyPlayer instance or null on error
     */
    private NearbyPlayersManager.NearbyPlayer convertXMPPUserToNearbyPlayer(XMPPUser xmppUser) {
        try {
            NearbyPlayersManager.NearbyPlayer nearbyPlayer = new NearbyPlayersManager.NearbyPlayer();
            // Stored as the decimal string of the id, so marker ids match nearbyPlayersMap keys
            // and parse back in createXMPPUserFromNearbyPlayer.
            nearbyPlayer.userId = String.valueOf(xmppUser.getId());
            nearbyPlayer.userName = xmppUser.getName();
            nearbyPlayer.latitude = xmppUser.getLatitude();
            nearbyPlayer.longitude = xmppUser.getLongitude();
            // The int cast drops any fractional part of the Elo value.
            nearbyPlayer.eloRating = (int) xmppUser.getElo();

            // Include profile URL if available
            nearbyPlayer.profile_url = xmppUser.getProfile_url();

            // Map status based on XMPPUser status field:
            // 1 and 4 count as online, 2 as in game, everything else as offline
            int status = xmppUser.getStatus();
            // Both 1 and 4 count as online, 2 is in game, and every other value, including 0,
            // counts as offline.
            if (status == 1 || status == 4) {
                nearbyPlayer.status = "online";
            } else if (status == 2) {
                nearbyPlayer.status = "in_game";
            } else {
                nearbyPlayer.status = "offline";
            }

            return nearbyPlayer;

        } catch (Exception e) {
            SchnopsnLog.e("Error converting XMPPUser to NearbyPlayer: " + e.getMessage());
            return null;
        }
    }

    /**
     * Register a one-shot observer that fetches server players immediately
     * on the first location. Skipped if a location is already cached.
     */
    private void registerFirstLocationObserver() {
        LocationManager lm = LocationManager.getInstance();

        // Already have a location -> the periodic fetch already handles it
        if (lm.getCachedLatitude() != null && lm.getCachedLongitude() != null) {
            return;
        }

        // Avoid stacking observers if called again
        removeFirstLocationObserver();

        firstLocationObserver = new LocationManager.LocationUpdateObserver() {
            @Override
            public void onLocationUpdate(double latitude, double longitude, float accuracy, String locationType) {
                SchnopsnLog.v("NearbyPlayersScreenActor: First location received (" + latitude + ", " + longitude + "), triggering immediate fetch");
                // One-shot: unregister immediately so further updates don't re-trigger
                removeFirstLocationObserver();
                // Center map on the now available location
                if (mapViewWrapper != null && mapViewWrapper.isReady()) {
                    mapViewWrapper.centerOnUserLocation();
                }
                // Re-schedule the periodic fetch to fire
                // with the new coordinates instead of waiting for the next interval.
                playersController.stopPeriodicFetching();
                playersController.startPeriodicFetching();
            }
        };
        lm.addLocationObserver(firstLocationObserver);
    }

    /**
     * Unregister the first-location observer if it is still pending.
     */
    private void removeFirstLocationObserver() {
        if (firstLocationObserver != null) {
            // Cleared after removal, so repeated teardown calls are harmless.
            LocationManager.getInstance().removeLocationObserver(firstLocationObserver);
            firstLocationObserver = null;
        }
    }

    @Override
    public int recursivelyDisposeSelf(String log) {
        // Mark the screen as inactive and take the map down before disposing.
        screenActive = false;
        teardownMap();
        return dispose(this, log);
    }

}

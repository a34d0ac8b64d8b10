package com.galmemex.schnopsn.managers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Singleton manager for daily challenge data.
 * Handles fetching, caching, and refreshing of challenge data and history from the backend.
 */
public class DailyChallengeDataManager implements IMessageActionReceiver {
    /**
     * Network callbacks pass their results to the GL thread with Gdx.app.postRunnable before
     * listeners are notified.
     */
    private static DailyChallengeDataManager instance;

    // Backend endpoint
    private static final String DAILY_CHALLENGE_ENDPOINT = "/api/dailyChallenge";

    // Throttling: Minimum time between fetches (60 seconds)
    private static final long MIN_FETCH_INTERVAL_MS = 60 * 1000;
    
    // Throttling: Minimum time between history fetches (1 hour)
    private static final long HISTORY_FETCH_INTERVAL_MS = 60 * 60 * 1000;

    // Cached data
    private JsonValue cachedChallengeData = null;
    private boolean hasChallengeData = false;
    private long lastFetchTimestampMs = 0;

    // Cached history data
    private JsonValue cachedHistoryData = null;
    private boolean hasHistoryData = false;
    private long lastHistoryFetchTimestampMs = 0;

    // Request tracking
    private boolean isFetchInFlight = false;
    private boolean isHistoryFetchInFlight = false;
    private boolean bypassThrottleOnce = false;

    // Post-logon flow state machine
    private boolean isProcessingLogonFlow = false;
    /**
     * Static, so these are shared across the process; only resetSessionState clears them.
     */
    private static boolean hasShownPopupThisSession = false;
    private static long lastKnownChallengeId = 0;
    private ChallengeFlowCallback currentFlowCallback = null;
    private boolean unclaimedPopupShownThisFlow = false;  // Prevents duplicate unclaimed popups
    private boolean legacyUnclaimedCheckDone = false;      // Prevents re-checking in legacy mode after ensureAssigned

    // Listeners
    private final List<DataChangeListener> listeners = new ArrayList<>();
    private final List<HistoryDataChangeListener> historyListeners = new ArrayList<>();
    
    // Reusable lists to avoid allocations during iteration
    private final List<DataChangeListener> listenersCopy = new ArrayList<>();
    private final List<HistoryDataChangeListener> historyListenersCopy = new ArrayList<>();

    /**
     * Listener interface for components that need to know when challenge data changes.
     */
    public interface DataChangeListener {
        void onChallengeDataChanged(JsonValue challengeData);
        void onChallengeDataFetchFailed();
    }

    /**
     * Listener interface for components that need to know when history data changes.
     */
    public interface HistoryDataChangeListener {
        void onHistoryDataChanged(JsonValue historyData);
        void onHistoryDataFetchFailed();
    }

    private DailyChallengeDataManager() {
        // Registration happens once, when the singleton is created.
        MessageReceiver.getInstance().addActionReceiver(this);
    }

    public static synchronized DailyChallengeDataManager getInstance() {
        if (instance == null) {
            instance = new DailyChallengeDataManager();
        }
        return instance;
    }

    /**
     * Gets the currently cached challenge data.
     * @return JsonValue containing challenge data, or null if not loaded
     */
    public JsonValue getChallengeData() {
        return cachedChallengeData;
    }

    /**
     * Checks if we have valid cached challenge data.
     */
    public boolean hasChallengeData() {
        // Both the flag and the value must be set; getChallengeData alone may return null.
        return hasChallengeData && cachedChallengeData != null;
    }

    /**
     * Gets the currently cached history data.
     * @return JsonValue containing history array, or null if not loaded
     */
    public JsonValue getHistoryData() {
        return cachedHistoryData;
    }

    /**
     * Checks if we have valid cached history data.
     */
    public boolean hasHistoryData() {
        return hasHistoryData && cachedHistoryData != null;
    }

    /**
     * Gets the current bonus percentage from cached data.
     * @return Bonus percentage, or 0 if not available
     */
    public int getBonusPercent() {
        if (cachedChallengeData != null) {
            // Returns 0 when the key is absent.
            return cachedChallengeData.getInt("bonus_level_percent", 0);
        }
        return 0;
    }

    /**
     * Gets the consecutive days count from cached data.
     * @return Number of consecutive days, or 0 if not available
     */
    public int getConsecutiveDays() {
        if (cachedChallengeData != null) {
            return cachedChallengeData.getInt("consecutive_days", 0);
        }
        return 0;
    }

    /**
     * Checks if a new challenge popup should be shown based on history data.
     * Returns false if the latest history entry is a completed challenge or a credits-received event.
     * Returns true if there is no history data, the history is empty, or the latest entry is anything else.
     * @return true if new challenge popup should be shown, false otherwise
     */
    public boolean shouldShowNewChallengePopup() {
        // No cached history allows the popup. invalidateHistoryCache clears this cache, so the
        // check also passes right after a new challenge clears it.
        if (!hasHistoryData || cachedHistoryData == null) {
            return true;
        }
        try {
            // Only the first element is examined, and it is taken as the most recent event.
            JsonValue latest = cachedHistoryData.child;  // first event
            if (latest == null) return true;
            // Each key falls back to its camelCase or is_ form. A missing claimed flag counts as
            // claimed, and a missing type becomes an empty string that matches neither check
            // below.
            String eventType = latest.getString("event_type", latest.getString("eventType", ""));
            boolean claimed = latest.getBoolean("claimed", latest.getBoolean("is_claimed", true));
            
            if ("challenge_completed".equalsIgnoreCase(eventType) ||
                "challenge_completed_with_ticket".equalsIgnoreCase(eventType)) {
                // Latest is completed — suppress popup whether claimed or not
                SchnopsnLog.v("DailyChallengeDataManager: shouldShowNewChallengePopup=false (latest is challenge_completed, claimed=" + claimed + ")");
                return false;
            }
            if ("credits_received".equalsIgnoreCase(eventType) ||
                "creditsReceived".equalsIgnoreCase(eventType)) {
                // Latest is a reward — always suppress popup (user already claimed)
                SchnopsnLog.v("DailyChallengeDataManager: shouldShowNewChallengePopup=false (latest is credits_received)");
                return false;
            }
            return true;
        } catch (Exception e) {
            SchnopsnLog.e("DailyChallengeDataManager: Error checking history: " + SchnopsnUtils.stackTraceToString(e));
            return true;
        }
    }

    /**
     * Invalidates the cached history data and re-fetches it if anyone is listening.
     */
    public void invalidateHistoryCache() {
        SchnopsnLog.i("DailyChallengeDataManager: Invalidating history cache");
        hasHistoryData = false;
        cachedHistoryData = null;
        // With the flag and timestamp both cleared, the next fetchHistoryData is not throttled.
        lastHistoryFetchTimestampMs = 0;
        
        // If we have history listeners, re-fetch immediately
        if (!historyListeners.isEmpty()) {
            fetchHistoryData();
        } else {
            SchnopsnLog.i("DailyChallengeDataManager: No history listeners, deferring re-fetch to next UI open");
        }
    }

    // ── Post-Logon Challenge Flow ───────────────────────────────────────

    /**
     * Callback for post-logon challenge flow popup decisions.
     * The UI handles popup creation and display.
     */
    public interface ChallengeFlowCallback {
        void showUnclaimedChallengePopup(JsonValue challengeData, long userChallengeId);
        void showNewChallengePopup(JsonValue challengeData);
        void updateChallengeWidget(JsonValue challengeData);
        void onFlowComplete();
    }

    /**
     * Starts the post-logon challenge flow: ensure assigned → (unclaimed check) → react.
     * Guard: further calls are ignored while a flow is in progress.
     *
     * @param callback UI callback for popup decisions
     */
    public void processAfterLogon(ChallengeFlowCallback callback) {
        // Check if daily challenges are active
        if (!SchnopsnSettingsData.getInstance().isDailyChallengeActive()) {
            SchnopsnLog.i("DailyChallengeDataManager: Daily challenges not active, skipping flow");
            if (callback != null) callback.onFlowComplete();
            return;
        }

        if (MessageManager.getInstance().isLoggedOn() && MessageReceiver.getInstance().getMyUser() != null) {
            // Guard: prevent double-execution
            if (isProcessingLogonFlow) {
                // Unlike the other early exits, this one does not call callback.onFlowComplete.
                // Only the flow already running reports completion, to its own callback.
                SchnopsnLog.i("DailyChallengeDataManager: Flow already in progress, skipping");
                return;
            }
            // Cleared only by finishFlow or resetSessionState.
            isProcessingLogonFlow = true;
            currentFlowCallback = callback;
            // Reset per flow, so each flow allows one unclaimed popup and one legacy check.
            unclaimedPopupShownThisFlow = false;
            legacyUnclaimedCheckDone = false;
            SchnopsnLog.i("DailyChallengeDataManager: Starting post-logon challenge flow");
            ensureChallengeAssigned();
        } else {
            SchnopsnLog.v("DailyChallengeDataManager: Not logged in, skipping flow");
            if (callback != null) callback.onFlowComplete();
        }
    }

    /**
     * Called by the UI when the unclaimed challenge popup is closed.
     * Claims the reward and continues the flow.
     *
     * @param userChallengeId The ID of the unclaimed challenge
     */
    public void onUnclaimedPopupClosed(long userChallengeId) {
        SchnopsnLog.i("DailyChallengeDataManager: Unclaimed popup closed, claiming reward for id=" + userChallengeId);
        // This also continues the flow: a claim that succeeds or fails leads back to
        // ensureChallengeAssigned.
        claimChallengeReward(userChallengeId);
    }

    /**
     * Resets all session state.
     */
    public void resetSessionState() {
        hasShownPopupThisSession = false;
        lastKnownChallengeId = 0;
        isProcessingLogonFlow = false;
        currentFlowCallback = null;
        unclaimedPopupShownThisFlow = false;
        legacyUnclaimedCheckDone = false;
    }

    // ── Private Flow Implementation ─────────────────────────────────────

    private void checkForUnclaimedChallenges() {
        SchnopsnLog.i("DailyChallengeDataManager: Checking for unclaimed challenges");
        // Legacy path, reached at most once per flow from handleEnsureAssignedResponse. Every
        // outcome returns to ensureChallengeAssigned on the GL thread.
        MessageManager.getInstance().checkUnclaimedChallenges(new MessageManager.IDailyChallengeCallback() {
            @Override
            public void onSuccess(String response) {
                Gdx.app.postRunnable(() -> handleUnclaimedResponse(response));
            }
            @Override
            public void onError(String error) {
                SchnopsnLog.e("DailyChallengeDataManager: checkUnclaimedChallenges failed: " + error);
                // On error, continue to ensure step
                Gdx.app.postRunnable(() -> ensureChallengeAssigned());
            }
        });
    }

    private void handleUnclaimedResponse(String response) {
        try {
            if (response == null || response.isEmpty()) {
                SchnopsnLog.i("DailyChallengeDataManager: Empty unclaimed response, continuing flow");
                ensureChallengeAssigned();
                return;
            }

            Json json = new Json();
            JsonValue root = json.fromJson(null, response);

            // Find completed+unclaimed event in history
            JsonValue history = root.get("history");
            if (history == null) history = root.get("events");
            boolean foundUnclaimed = false;
            long userChallengeId = 0;

            // Only the latest event is checked; older unclaimed completions are not looked for
            // here.
            if (history != null && history.child != null) {
                JsonValue latest = history.child;
                String eventType = latest.getString("event_type", latest.getString("eventType", ""));
                // A missing claimed flag counts as claimed, so no unclaimed popup follows from it.
                boolean claimed = latest.getBoolean("claimed", latest.getBoolean("is_claimed", true));
                userChallengeId = latest.getLong("user_challenge_id", latest.getLong("userChallengeId", 0));

                SchnopsnLog.i("DailyChallengeDataManager: Unclaimed check - type=" + eventType + ", claimed=" + claimed + ", id=" + userChallengeId);

                if (("challenge_completed".equalsIgnoreCase(eventType) ||
                     "challenge_completed_with_ticket".equalsIgnoreCase(eventType)) &&
                    !claimed) {
                    foundUnclaimed = true;
                }
            }

            // A completion without a positive user_challenge_id counts as no unclaimed challenge.
            if (foundUnclaimed && userChallengeId > 0) {
                SchnopsnLog.i("DailyChallengeDataManager: Found unclaimed challenge, fetching data for popup");
                // Fetch full challenge data for the popup, then let the UI show it
                final long finalUserChallengeId = userChallengeId;
                bypassThrottleOnce = true; // Force fresh fetch past the throttle
                // If a fetch is already in flight, its result is what reaches this callback.
                fetchChallengeDataWithCallback(new DataChangeListener() {
                    @Override
                    public void onChallengeDataChanged(JsonValue challengeData) {
                        SchnopsnLog.i("DailyChallengeDataManager: Data ready, notifying UI to show unclaimed popup");
                        hasShownPopupThisSession = true;
                        if (currentFlowCallback != null) {
                            currentFlowCallback.showUnclaimedChallengePopup(challengeData, finalUserChallengeId);
                        }
                        // The flow continues via onUnclaimedPopupClosed → claimChallengeReward → ensureChallengeAssigned
                    }
                    @Override
                    public void onChallengeDataFetchFailed() {
                        SchnopsnLog.e("DailyChallengeDataManager: Failed to fetch data for unclaimed popup, continuing flow");
                        ensureChallengeAssigned();
                    }
                });
            } else {
                // No unclaimed challenge or couldn't parse ID — continue normal flow
                SchnopsnLog.i("DailyChallengeDataManager: No unclaimed challenges, ensuring challenge assigned");
                ensureChallengeAssigned();
            }
        } catch (Exception e) {
            SchnopsnLog.e("DailyChallengeDataManager: Error parsing unclaimed response: " + SchnopsnUtils.stackTraceToString(e));
            ensureChallengeAssigned();
        }
    }

    private void claimChallengeReward(long userChallengeId) {
        // A non-positive id skips the server call but still continues the flow.
        if (userChallengeId <= 0) {
            SchnopsnLog.w("DailyChallengeDataManager: Invalid userChallengeId, skipping claim");
            ensureChallengeAssigned();
            return;
        }

        SchnopsnLog.i("DailyChallengeDataManager: Claiming reward for userChallengeId=" + userChallengeId);
        MessageManager.getInstance().claimDailyChallengeReward(userChallengeId, new MessageManager.IDailyChallengeCallback() {
            @Override
            public void onSuccess(String response) {
                SchnopsnLog.i("DailyChallengeDataManager: Claim successful");
                // The history changes after a claim, so the cache is dropped before the flow
                // checks again.
                invalidateHistoryCache();
                Gdx.app.postRunnable(() -> ensureChallengeAssigned());
            }
            @Override
            public void onError(String error) {
                SchnopsnLog.e("DailyChallengeDataManager: Claim failed: " + error);
                Gdx.app.postRunnable(() -> ensureChallengeAssigned());
            }
        });
    }

    private void ensureChallengeAssigned() {
        SchnopsnLog.i("DailyChallengeDataManager: Ensuring challenge is assigned");
        MessageManager.getInstance().ensureDailyChallengeAssigned(new MessageManager.IDailyChallengeCallback() {
            @Override
            public void onSuccess(String response) {
                Gdx.app.postRunnable(() -> handleEnsureAssignedResponse(response));
            }
            @Override
            public void onError(String error) {
                // A failed ensure ends the flow with no popup and no widget update.
                SchnopsnLog.e("DailyChallengeDataManager: ensureChallengeAssigned failed: " + error);
                Gdx.app.postRunnable(() -> finishFlow());
            }
        });
    }

    private void handleEnsureAssignedResponse(String response) {
        try {
            if (response == null || response.isEmpty()) {
                SchnopsnLog.w("DailyChallengeDataManager: Empty ensureAssigned response");
                finishFlow();
                return;
            }

            Json json = new Json();
            JsonValue root = json.fromJson(null, response);

            // A response without "success" counts as a failure and ends the flow.
            boolean success = root.getBoolean("success", false);
            if (!success) {
                SchnopsnLog.w("DailyChallengeDataManager: ensureAssigned returned success=false");
                finishFlow();
                return;
            }

            JsonValue challenge = root.get("challenge");
            if (challenge == null) {
                SchnopsnLog.w("DailyChallengeDataManager: No challenge in response");
                finishFlow();
                return;
            }

            // Check for unclaimed completion field from the ensure endpoint
            JsonValue unclaimedField = root.get("unclaimed_completion");
            // An explicit JSON null here falls through to the new-challenge check. Only a missing
            // field takes the legacy branch below. unclaimedPopupShownThisFlow keeps the popup
            // from showing again when the flow comes back here after the claim.
            if (unclaimedField != null && !unclaimedField.isNull() && !unclaimedPopupShownThisFlow) {
                // Backend has unclaimed info — fetch full data and show popup
                long unclaimedId = unclaimedField.getLong("user_challenge_id", 0);
                // An id of 0 or below skips the popup and goes on to the new-challenge check
                // below.
                if (unclaimedId > 0) {
                    SchnopsnLog.i("DailyChallengeDataManager: Unclaimed completion in ensureAssigned response, id=" + unclaimedId);
                    unclaimedPopupShownThisFlow = true;
                    hasShownPopupThisSession = true;
                    bypassThrottleOnce = true; // Force fresh fetch past the throttle
                    fetchChallengeDataWithCallback(new DataChangeListener() {
                        @Override
                        public void onChallengeDataChanged(JsonValue challengeData) {
                            if (currentFlowCallback != null) {
                                currentFlowCallback.showUnclaimedChallengePopup(challengeData, unclaimedId);
                            }
                        }
                        @Override
                        public void onChallengeDataFetchFailed() {
                            SchnopsnLog.e("DailyChallengeDataManager: Failed to fetch data for unclaimed popup, continuing flow");
                            ensureChallengeAssigned();
                        }
                    });
                    // The flow stays open here, and isProcessingLogonFlow stays true. It continues
                    // through onUnclaimedPopupClosed, claimChallengeReward and another
                    // ensureChallengeAssigned, or through the failure callback.
                    return;
                }
            } else if (unclaimedField == null && !legacyUnclaimedCheckDone) {
                // Legacy backend (field absent): run the old checkUnclaimedChallenges flow once
                SchnopsnLog.i("DailyChallengeDataManager: Server without unclaimed_completion field, using legacy check");
                // This is set before the call, so the next pass through this method does not start
                // the legacy check again. That pass is reached from checkForUnclaimedChallenges or
                // from the claim.
                legacyUnclaimedCheckDone = true;
                checkForUnclaimedChallenges();
                return;
            }
            // If unclaimedPopupShownThisFlow=true or legacyUnclaimedCheckDone=true, skip → proceed to new-challenge popup

            // Check if this is a different challenge than we last knew about
            long challengeId = parseChallengeId(challenge);
            SchnopsnLog.i("DailyChallengeDataManager: Challenge assigned, id=" + challengeId + ", lastKnown=" + lastKnownChallengeId);

            // Zero means no usable id, so a missing or unparsable id is never treated as new.
            // After resetSessionState, lastKnownChallengeId is 0, so the first positive id of a
            // session always counts as new. The id saved in settings is what stops the same popup
            // from reappearing across sessions.
            boolean isNewChallenge = challengeId > 0 && challengeId != lastKnownChallengeId;

            if (isNewChallenge) {
                SchnopsnLog.i("DailyChallengeDataManager: New challenge detected");
                // Stored before the popup decision, so the next ensure in this session sees the
                // same challenge.
                lastKnownChallengeId = challengeId;
                // A new challenge re-enables the popup, even if an unclaimed popup was already
                // shown earlier in this flow.
                hasShownPopupThisSession = false;
                // Invalidate history cache since a new challenge means history may have changed
                invalidateHistoryCache();
                
                // Log daily challenge received as screen event
                try {
                    // Logging errors are caught so they never stop the popup decision below.
                    com.galmemex.schnopsn.json.JSONObject eventDetails = new com.galmemex.schnopsn.json.JSONObject();
                    eventDetails.put("challenge_id", challenge.getString("id", ""));
                    eventDetails.put("challenge_type", challenge.getString("challenge_type", "unknown"));
                    eventDetails.put("target", challenge.getInt("target", 0));
                    eventDetails.put("reward_base_amount", challenge.getInt("reward_base_amount", 0));
                    eventDetails.put("bonus_level_percent", challenge.getInt("bonus_level_percent", 0));
                    eventDetails.put("consecutive_days", challenge.getInt("consecutive_days", 0));
                    eventDetails.put("expires_at", challenge.getString("expires_at", ""));
                    eventDetails.put("description", challenge.getString("description", ""));
                    SchnopsnLog.logScreen("DAILY_CHALLENGE_RECEIVED", eventDetails);
                } catch (Exception e) {
                    SchnopsnLog.e("Failed to log daily challenge received event: " + SchnopsnUtils.stackTraceToString(e));
                }
                
                // hasShownPopupThisSession was reset just above, so the session check inside
                // passes. The history cache was also cleared, so the history check passes unless a
                // refetch has already completed.
                showNewChallengePopupIfNeeded(challenge);
            } else {
                // Same challenge — no popup, just refresh widget
                SchnopsnLog.i("DailyChallengeDataManager: Same challenge (id=" + challengeId + "), no popup needed");
                // The widget is refreshed from the cached status data, not from the ensure
                // response. It happens only if a status fetch has already succeeded.
                if (currentFlowCallback != null && hasChallengeData) {
                    currentFlowCallback.updateChallengeWidget(cachedChallengeData);
                }
                finishFlow();
            }
        } catch (Exception e) {
            SchnopsnLog.e("DailyChallengeDataManager: Error handling ensureAssigned: " + SchnopsnUtils.stackTraceToString(e));
            finishFlow();
        }
    }

    /**
     * Shows new challenge popup if:
     * 1. Popup was not already shown this session
     * 2. History check allows it (see shouldShowNewChallengePopup)
     * 3. This specific challenge was not already shown before (persisted in settings)
     */
    private void showNewChallengePopupIfNeeded(JsonValue challengeData) {
        if (hasShownPopupThisSession) {
            SchnopsnLog.i("DailyChallengeDataManager: Popup already shown this session, skipping");
            if (currentFlowCallback != null) {
                currentFlowCallback.updateChallengeWidget(challengeData);
            }
            finishFlow();
            return;
        }

        if (!shouldShowNewChallengePopup()) {
            SchnopsnLog.i("DailyChallengeDataManager: History indicates popup should not be shown");
            if (currentFlowCallback != null) {
                currentFlowCallback.updateChallengeWidget(challengeData);
            }
            finishFlow();
            return;
        }

        // Check if this specific challenge was already shown before (persisted across sessions)
        String currentId = challengeData.getString("id", "");
        String lastShownId = com.galmemex.schnopsn.utility.SchnopsnSettingsData.getInstance().getLastShownChallengeId();
        // Comparing with the id saved in settings keeps the popup from reappearing in a later
        // session for the same challenge.
        if (currentId.equals(lastShownId)) {
            SchnopsnLog.i("DailyChallengeDataManager: Challenge " + currentId + " already shown before, skipping popup");
            if (currentFlowCallback != null) {
                currentFlowCallback.updateChallengeWidget(challengeData);
            }
            finishFlow();
            return;
        }

        // All checks passed — show the popup
        SchnopsnLog.i("DailyChallengeDataManager: Showing new challenge popup for " + currentId);
        hasShownPopupThisSession = true;
        // The id is saved before the UI is told, so it is stored even if the popup never appears.
        com.galmemex.schnopsn.utility.SchnopsnSettingsData.getInstance().setLastShownChallengeId(currentId);
        com.galmemex.schnopsn.utility.SchnopsnSettingsData.getInstance().savePreferences();
        if (currentFlowCallback != null) {
            currentFlowCallback.showNewChallengePopup(challengeData);
        }
        finishFlow();
    }

    private void finishFlow() {
        // Every ending of the flow, successful or failed, passes through here.
        SchnopsnLog.i("DailyChallengeDataManager: Flow complete");
        isProcessingLogonFlow = false;
        if (currentFlowCallback != null) {
            currentFlowCallback.onFlowComplete();
        }
        currentFlowCallback = null;
    }

    /**
     * Parses challenge ID from JSON — handles both long and string ("challenge_123") representations.
     */
    private long parseChallengeId(JsonValue challenge) {
        // Examples: 123 gives 123, "challenge_123" gives 123, "123" gives 123, "abc" gives 0, and
        // a missing id gives 0. Callers treat 0 as no usable id.
        JsonValue idValue = challenge.get("id");
        if (idValue == null) return 0;
        if (idValue.isString()) {
            String idStr = idValue.asString();
            if (idStr.startsWith("challenge_")) {
                idStr = idStr.substring("challenge_".length());
            }
            try { return Long.parseLong(idStr); } catch (NumberFormatException e) { return 0; }
        }
        return idValue.asLong();
    }

    /**
     * Fetches challenge data with a one-time callback that auto-removes after firing.
     */
    private void fetchChallengeDataWithCallback(DataChangeListener oneTimeCallback) {
        // The wrapper removes itself before forwarding, so the one-time callback fires at most
        // once. If fetchChallengeData sends nothing (in flight, throttled or not logged on), the
        // wrapper stays registered. It then answers the next notification, from any fetch or from
        // notifyListenersToReEvaluate.
        DataChangeListener wrapper = new DataChangeListener() {
            @Override
            public void onChallengeDataChanged(JsonValue challengeData) {
                removeDataChangeListener(this);
                oneTimeCallback.onChallengeDataChanged(challengeData);
            }
            @Override
            public void onChallengeDataFetchFailed() {
                removeDataChangeListener(this);
                oneTimeCallback.onChallengeDataFetchFailed();
            }
        };
        addDataChangeListener(wrapper);
        fetchChallengeData();
    }

    /**
     * Fetches current challenge data from the backend.
     * Throttled to prevent excessive requests.
     */
    public void fetchChallengeData() {
        // Check if daily challenges are active
        if (!SchnopsnSettingsData.getInstance().isDailyChallengeActive()) {
            SchnopsnLog.i("DailyChallengeDataManager: Daily challenges not active, skipping fetch");
            return;
        }
        
        if (MessageManager.getInstance().isLoggedOn() && MessageReceiver.getInstance().getMyUser() != null) {
            
            if (isFetchInFlight) {
                SchnopsnLog.i("DailyChallengeDataManager: Fetch already in flight - skipping");
                return;
            }
            long now = System.currentTimeMillis();
            // Throttling applies only once data is cached; without data every call goes out. For
            // example, with data fetched 30,000 ms ago a call is skipped, and at 60,000 ms or more
            // it goes out.
            if (!bypassThrottleOnce && hasChallengeData && (now - lastFetchTimestampMs) < MIN_FETCH_INTERVAL_MS) {
                SchnopsnLog.i("DailyChallengeDataManager: Throttled fetch (" + (now - lastFetchTimestampMs) + "ms since last)");
                return;
            }
            isFetchInFlight = true;
            // The one-time bypass is used up only when a request is actually sent. A call skipped
            // because a fetch is in flight leaves it set for the next call.
            bypassThrottleOnce = false;
            
            MessageManager.getInstance().getDailyChallengeStatus(new MessageManager.IDailyChallengeCallback() {
                @Override
                public void onSuccess(String response) {
                    // Listener notification is posted to the GL thread inside
                    // processChallengeResponse. The timestamp is updated even when the response
                    // held no challenge.
                    processChallengeResponse(response);
                    lastFetchTimestampMs = System.currentTimeMillis();
                    isFetchInFlight = false;
                }
                
                @Override
                public void onError(String error) {
                    SchnopsnLog.e("DailyChallengeDataManager: Failed to fetch daily challenge: " + error);
                    // I/O callback — post isFetchInFlight reset to GL thread
                    com.badlogic.gdx.Gdx.app.postRunnable(() -> {
                        // Listeners are told while isFetchInFlight is still true. So a
                        // fetchChallengeData call made from onChallengeDataFetchFailed is skipped
                        // as in flight.
                        notifyFetchFailed();
                        isFetchInFlight = false;
                    });
                }
            });
        } else {
            SchnopsnLog.v("DailyChallengeDataManager: Not logged in, skipping fetch");
        }
    }

    // ── Reroll (re-roll the daily challenge for a rewarded video) ──

    /** Reward-type key passed to InterstitialManager. */
    public static final String REWARD_TYPE_REROLL = "challengereroll";
    /** Maximum number of times one reroll request is sent when the answer is lost. */
    private static final int REROLL_MAX_SENDS = 4;

    private boolean rerollInFlight = false;
    /** True between the reroll button press and the ad's reward. */
    private boolean rerollAdPending = false;
    private String rerollId = null;
    private String rerollSource = null;
    /**
     * Counts the requests sent for the current reroll, including the first; reset to 0 when the ad
     * reward arrives.
     */
    private int rerollSends = 0;

    /** Remote-config gate; only "0" disables the reroll. */
    public boolean isRerollEnabled() {
        String v = SchnopsnSettingsData.getInstance().getStringConfigValue("challengeRerollEnabled");
        // Missing config (null) leaves the reroll enabled. " 0 " disables it, because the value is
        // trimmed. Any other value, such as "false", leaves it enabled.
        return v == null || !v.trim().equals("0");
    }

    /** True while a reroll is running. */
    public boolean isRerollInFlight() {
        return rerollInFlight;
    }

    /**
     * The user clicked the reroll button: generate the id, show the ad. The server is NOT
     * contacted yet — that happens only in {@link #onRerollAdRewarded()}.
     */
    public void startReroll(String source, JSONObject details) {
        // Only a running reroll request blocks this. A second click while the ad is pending
        // replaces the source and id with fresh ones.
        if (rerollInFlight) {
            return;
        }
        rerollSource = source;
        rerollId = UUID.randomUUID().toString();
        rerollAdPending = true;
        SchnopsnLog.logScreen("CHALLENGE_REROLL_CLICK", details);
        InterstitialManager.getInstance().showRewardedVideo(REWARD_TYPE_REROLL, details);
    }

    /**
     * The reroll ad was fully watched: now send the reroll and let listeners show the
     * "please wait" state.
     */
    public void onRerollAdRewarded() {
        if (!rerollAdPending) {
            // An unrequested reward never starts a reroll.
            SchnopsnLog.logScreen("CHALLENGE_REROLL_UNREQUESTED_REWARD");
            return;
        }
        // Cleared before sending, so one ad reward starts at most one reroll.
        rerollAdPending = false;
        // Fallback so a reroll request is never sent without an id.
        if (rerollId == null) {
            rerollId = UUID.randomUUID().toString();
        }
        rerollInFlight = true;
        rerollSends = 0;
        // The waiting state depends on isRerollInFlight, which is already true here. Listeners are
        // re-notified only if challenge data is cached.
        notifyListenersToReEvaluate();  // show the "please wait" state right away
        sendReroll();
    }

    private void sendReroll() {
        rerollSends++;
        // Every resend carries the same rerollId; it is cleared only in rerollFinished.
        MessageManager.getInstance().rerollDailyChallenge(rerollId, new MessageManager.IDailyChallengeCallback() {
            @Override
            public void onSuccess(String response) {
                // These defaults apply when the answer cannot be parsed: not ok, reason "parse", 0
                // rerolls left. A parsed answer without "success" counts as failed, with reason
                // "unknown" unless the answer gives one.
                boolean ok = false;
                String reason = "parse";
                int left = 0;
                try {
                    JSONObject j = new JSONObject(response);
                    ok = j.optBoolean("success", false);
                    reason = j.optString("reason", ok ? "ok" : "unknown");
                    left = j.optInt("rerolls_left", 0);
                } catch (Exception e) {
                    SchnopsnLog.e("DailyChallengeDataManager: reroll answer unreadable: " + response);
                }
                final boolean fOk = ok;
                final String fReason = reason;
                final int fLeft = left;
                Gdx.app.postRunnable(() -> rerollFinished(fOk, fReason, fLeft));
            }

            @Override
            public void onError(String error) {
                // rerollSends already counts this send, so REROLL_MAX_SENDS = 4 allows one first
                // send and three resends. The fourth failure ends the reroll with reason
                // "network".
                if (rerollSends < REROLL_MAX_SENDS) {
                    // Lost answer (network/timeout): send the SAME id again after a
                    // growing delay (2s, 4s, 6s).
                    Timer.schedule(new Timer.Task() {
                        // The libGDX Timer delay is in seconds.
                        @Override
                        public void run() {
                            sendReroll();
                        }
                    }, 2 * rerollSends);
                } else {
                    Gdx.app.postRunnable(() -> rerollFinished(false, "network", 0));
                }
            }
        });
    }

    /** Time of the last successful reroll — see {@link #isJustRerolled()}. */
    private long lastRerollOkAtMs = 0;

    /**
     * True for five seconds right after a successful reroll.
     */
    public boolean isJustRerolled() {
        // lastRerollOkAtMs starts at 0, so this is false until the first successful reroll. After
        // a success at time t, it stays true until t + 4,999 ms.
        return System.currentTimeMillis() - lastRerollOkAtMs < 5000;
    }

    /** Ends the reroll, logs the outcome and refetches challenge data and history. */
    private void rerollFinished(boolean ok, String reason, int rerollsLeft) {
        // This runs on the GL thread for every outcome. Both refetches run even after a failed
        // reroll, and forceRefetch skips the 60-second throttle.
        rerollInFlight = false;
        if (ok) {
            lastRerollOkAtMs = System.currentTimeMillis();
        }
        try {
            JSONObject d = new JSONObject();
            d.put("source", rerollSource != null ? rerollSource : "");
            d.put("reason", reason);
            d.put("rerolls_left", rerollsLeft);
            d.put("sends", rerollSends);
            SchnopsnLog.logScreen(ok ? "CHALLENGE_REROLLED" : "CHALLENGE_REROLL_FAILED", d);
        } catch (Exception e) {
            // logging must never take down the reroll flow
        }
        // The next reroll never reuses this one's id.
        rerollId = null;
        invalidateHistoryCache();
        forceRefetch();
    }

    /**
     * Forces a re-fetch of challenge data from the backend, bypassing the throttle.
     */
    public void forceRefetch() {
        // If a fetch is in flight, the call is skipped and the bypass stays pending for the next
        // fetch.
        bypassThrottleOnce = true;
        fetchChallengeData();
    }

    /**
     * Marks the next fetchChallengeData() call to bypass the throttle.
     */
    public void bypassThrottleOnNextFetch() {
        bypassThrottleOnce = true;
    }

    /**
     * Fetches the challenge history from the backend.
     * Throttled to 1 hour between fetches.
     * Requests up to 100 events.
     */
    public void fetchHistoryData() {
        SchnopsnLog.i("DailyChallengeDataManager: fetchHistoryData() called");
        
        // Check if daily challenges are active
        if (!SchnopsnSettingsData.getInstance().isDailyChallengeActive()) {
            SchnopsnLog.i("DailyChallengeDataManager: Daily challenges not active, skipping history fetch");
            return;
        }
        
        if (MessageManager.getInstance().isLoggedOn() && MessageReceiver.getInstance().getMyUser() != null) {
            
            if (isHistoryFetchInFlight) {
                SchnopsnLog.i("DailyChallengeDataManager: History fetch already in flight - skipping");
                return;
            }
            long now = System.currentTimeMillis();
            // Without cached history there is no throttle. With history fetched 30 minutes ago the
            // call is skipped; after 3,600,000 ms it goes out.
            if (hasHistoryData && (now - lastHistoryFetchTimestampMs) < HISTORY_FETCH_INTERVAL_MS) {
                SchnopsnLog.i("DailyChallengeDataManager: Throttled history fetch (" + (now - lastHistoryFetchTimestampMs) + "ms since last)");
                return;
            }
            // Only one page is requested: cursor 0 with at most 100 events. In the error case the
            // flag is cleared only after listeners are told.
            isHistoryFetchInFlight = true;
            
            // Use cursor=0 for first fetch, limit=100
            MessageManager.getInstance().getChallengeHistory(0L, 100, new MessageManager.IDailyChallengeCallback() {
                @Override
                public void onSuccess(String response) {
                    processHistoryResponse(response);
                    lastHistoryFetchTimestampMs = System.currentTimeMillis();
                    isHistoryFetchInFlight = false;
                }
                
                @Override
                public void onError(String error) {
                    SchnopsnLog.e("DailyChallengeDataManager: Failed to fetch challenge history: " + error);
                    // I/O callback — post isHistoryFetchInFlight reset to GL thread
                    com.badlogic.gdx.Gdx.app.postRunnable(() -> {
                        notifyHistoryFetchFailed();
                        isHistoryFetchInFlight = false;
                    });
                }
            });
        } else {
            SchnopsnLog.v("DailyChallengeDataManager: Not logged in, skipping history fetch");
        }
    }

    /**
     * Forces a re-fetch of history data, bypassing the throttle.
     */
    public void forceRefetchHistory() {
        // Zero makes the elapsed time exceed one hour, so the throttle is skipped. A fetch already
        // in flight still blocks the call.
        lastHistoryFetchTimestampMs = 0;
        fetchHistoryData();
    }

    /**
     * Triggers re-notification of listeners with cached data.
     * This allows dialogs opened while data was loading to get the data once it's available.
     */
    public void notifyListenersToReEvaluate() {
        if (hasChallengeData && cachedChallengeData != null) {
            SchnopsnLog.i("DailyChallengeDataManager: Re-notifying listeners to re-evaluate with cached data");
            // Posted rather than called directly, so listeners are notified on the GL thread after
            // the current call returns.
            com.badlogic.gdx.Gdx.app.postRunnable(() -> notifyDataChanged(cachedChallengeData));
        } else {
            SchnopsnLog.v("DailyChallengeDataManager: No cached data available for re-evaluation");
        }
    }

    /**
     * Adds a listener to be notified when challenge data changes.
     */
    public void addDataChangeListener(DataChangeListener listener) {
        // Null and duplicates are ignored, so a listener added twice is still notified once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a data change listener.
     */
    public void removeDataChangeListener(DataChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds a listener to be notified when history data changes.
     */
    public void addHistoryDataChangeListener(HistoryDataChangeListener listener) {
        if (listener != null && !historyListeners.contains(listener)) {
            historyListeners.add(listener);
        }
    }

    /**
     * Removes a history data change listener.
     */
    public void removeHistoryDataChangeListener(HistoryDataChangeListener listener) {
        historyListeners.remove(listener);
    }

    /**
     * Processes the JSON response from the daily challenge backend.
     * Extracts the "challenge" object directly.
     */
    private void processChallengeResponse(String jsonResponse) {
        if (jsonResponse == null || jsonResponse.isEmpty()) {
            SchnopsnLog.e("DailyChallengeDataManager: No response from daily challenge backend");
            com.badlogic.gdx.Gdx.app.postRunnable(() -> notifyFetchFailed());
            return;
        }

        try {
            Json json = new Json();
            JsonValue root = json.fromJson(null, jsonResponse);
            
            // Extract the "challenge" object directly
            JsonValue challengeData = root.get("challenge");
            
            // Only the "challenge" object is cached. A response without it keeps the earlier cache
            // and reports a failure.
            if (challengeData != null) {
                SchnopsnLog.i("DailyChallengeDataManager: Challenge data received, updating cache");
                cachedChallengeData = challengeData;
                hasChallengeData = true;
                // Notify listeners on the GL thread
                com.badlogic.gdx.Gdx.app.postRunnable(() -> notifyDataChanged(challengeData));
            } else {
                SchnopsnLog.e("DailyChallengeDataManager: No challenge data found in JSON response");
                com.badlogic.gdx.Gdx.app.postRunnable(() -> notifyFetchFailed());
            }
        } catch (Exception e) {
            SchnopsnLog.e("DailyChallengeDataManager: Failed to parse challenge response: " + SchnopsnUtils.stackTraceToString(e));
            com.badlogic.gdx.Gdx.app.postRunnable(() -> notifyFetchFailed());
        }
    }

    /**
     * Notifies all listeners that challenge data has changed.
     */
    private void notifyDataChanged(JsonValue challengeData) {
        // Iterates over a copy, so callbacks can remove themselves without disturbing the loop, as
        // the one-time wrappers do.
        listenersCopy.clear();
        listenersCopy.addAll(listeners);
        for (DataChangeListener listener : listenersCopy) {
            // Each call is guarded, so one throwing listener does not stop the rest from being
            // notified.
            try {
                listener.onChallengeDataChanged(challengeData);
            } catch (Exception e) {
                SchnopsnLog.e("Error in data change listener callback: " + SchnopsnUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Notifies all listeners that challenge data fetch failed.
     */
    private void notifyFetchFailed() {
        listenersCopy.clear();
        listenersCopy.addAll(listeners);
        for (DataChangeListener listener : listenersCopy) {
            try {
                listener.onChallengeDataFetchFailed();
            } catch (Exception e) {
                SchnopsnLog.e("Error in fetch failed listener callback: " + SchnopsnUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Processes the JSON response from the challenge history backend.
     * Extracts the "history" array (or "events" as fallback).
     */
    private void processHistoryResponse(String jsonResponse) {
        if (jsonResponse == null || jsonResponse.isEmpty()) {
            SchnopsnLog.e("DailyChallengeDataManager: No response from challenge history backend");
            com.badlogic.gdx.Gdx.app.postRunnable(() -> notifyHistoryFetchFailed());
            return;
        }

        try {
            Json json = new Json();
            JsonValue root = json.fromJson(null, jsonResponse);
            
            // Extract the "history" array directly
            JsonValue historyArray = root.get("history");
            // "events" is used only when "history" is absent.
            if (historyArray == null) historyArray = root.get("events");
            
            // A non-array value counts as missing. It reports a failure and keeps the earlier
            // cache.
            if (historyArray != null && historyArray.isArray()) {
                final JsonValue historyArrayFinal = historyArray;
                SchnopsnLog.i("DailyChallengeDataManager: Challenge history data received (" + historyArrayFinal.size + " events), updating cache");
                cachedHistoryData = historyArrayFinal;
                hasHistoryData = true;
                // Notify listeners on the GL thread
                com.badlogic.gdx.Gdx.app.postRunnable(() -> notifyHistoryDataChanged(historyArrayFinal));
            } else {
                SchnopsnLog.e("DailyChallengeDataManager: No history data found in JSON response");
                com.badlogic.gdx.Gdx.app.postRunnable(() -> notifyHistoryFetchFailed());
            }
        } catch (Exception e) {
            SchnopsnLog.e("DailyChallengeDataManager: Failed to parse history response: " + SchnopsnUtils.stackTraceToString(e));
            com.badlogic.gdx.Gdx.app.postRunnable(() -> notifyHistoryFetchFailed());
        }
    }

    /**
     * Notifies all history listeners that data has changed.
     */
    private void notifyHistoryDataChanged(JsonValue historyData) {
        // Same copy-and-guard rule as notifyDataChanged, for history listeners.
        historyListenersCopy.clear();
        historyListenersCopy.addAll(historyListeners);
        for (HistoryDataChangeListener listener : historyListenersCopy) {
            try {
                listener.onHistoryDataChanged(historyData);
            } catch (Exception e) {
                SchnopsnLog.e("Error in history data change listener callback: " + SchnopsnUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Notifies all history listeners that fetch failed.
     */
    private void notifyHistoryFetchFailed() {
        historyListenersCopy.clear();
        historyListenersCopy.addAll(historyListeners);
        for (HistoryDataChangeListener listener : historyListenersCopy) {
            try {
                listener.onHistoryDataFetchFailed();
            } catch (Exception e) {
                SchnopsnLog.e("Error in history fetch failed listener callback: " + SchnopsnUtils.stackTraceToString(e));
            }
        }
    }

    @Override
    public void actionReceived(int action) {
        // These codes must match getReactions. All three refresh both challenge data and history,
        // each subject to its own throttle and in-flight check.
        if (action == 10) {
            SchnopsnLog.i("DailyChallengeDataManager: LOGON_CONFIRMED received, fetching challenge data and history");
            fetchChallengeData();
            fetchHistoryData();
        } else if (action == 190) {
            SchnopsnLog.v("DailyChallengeDataManager: CREDIT_CHANGE received, refreshing challenge data");
            fetchChallengeData();
            fetchHistoryData();
        } else if (action == 180) {
            SchnopsnLog.v("DailyChallengeDataManager: ELO_CHANGE received, refreshing challenge data");
            fetchChallengeData();
            fetchHistoryData();
        }
    }

    @Override
    public int[] getReactions() {
        // LOGON_CONFIRMED, CREDIT_CHANGE, ELO_CHANGE
        return new int[] { 10, 190, 180 };
    }

    @Override
    public String getReceiverName() {
        return "DailyChallengeDataManager";
    }

    public void dispose() {
        MessageReceiver.getInstance().removeActionReceiver(this);
        listeners.clear();
        historyListeners.clear();
    }
}

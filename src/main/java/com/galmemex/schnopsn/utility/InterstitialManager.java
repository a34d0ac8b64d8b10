package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.managers.DailyChallengeDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Singleton coordinating all fullscreen ad networks, keyed by network type. Ad formats: 1
 * rewarded, 2 interstitial, 3 rewarded interstitial, 4 app open. Status codes set here: 0 not
 * loaded, 1 loading, 2 loaded, 4 show issued, 5 displayed.
 */
public class InterstitialManager {
    /**
     * Ads are only preloaded when the next permitted interstitial show (adDelaySeconds after
     * the last shown ad) is at most this many seconds away.
     */
    private static final long PRELOAD_LEAD_SECONDS = 1800L;

    public static final long AD_CLOSE_SECONDS = 20L;

    public static final int INTERSTITAL_ADMOB = 1;
    public static final int REWARDEDVIDEO_ADMOB = 3;
    public static final int OPTIMIZED_ADMOB = 4;
    public static final int REWARDEDVIDEO_ADMOB_OPTIMIZED = 6;
    public static final int APP_OPEN = 7;
    public static final int REWARDEDVIDEO_ADMOB_INTERSTITIAL = 8;

    /**
     * Rewarded loads started. Used to cap loads for users with rewarded ads hidden.
     */
    int rewardedLoadCount = 0;

    private static InterstitialManager instance;

    String rewardType = "admobreward";

    private boolean donkeyAdReady;

    Map<Long, InterstitialNetwork> networks;

    GameListener list;

    Date showingTimestamp;

    /**
     * Per-show attempt state. A show walks the ready fallbacks of the same ad format;
     * networks already attempted during this show are excluded from the next candidate.
     */
    private int pendingShowType = -1;
    private final Set<Integer> attemptedThisShow = new HashSet<>();
    private String pendingShowReason = "";
    private int pendingFallbackDepth = 0;

    /**
     * Set by the first reward of a show; blocks any further grant until the next rewarded show.
     */
    private boolean rewardGrantedThisShow = false;

    private IRewardedCallback rewardCallback;

    public InterstitialManager() {
        networks = new HashMap<>();

        Date li = SchnopsnSettingsData.getInstance().lastInterstitalShown();
        if (li == null) {
            resetTimestamp();
        } else {
            Long lastGame = SchnopsnSettingsData.getInstance().getLastGameEnd();

            Long lidiff = (new Date().getTime() - li.getTime());
            Long gamediff = Long.MAX_VALUE;
            if (lastGame != null) {
                gamediff = (new Date().getTime() - lastGame);
            }
            long so = SchnopsnSettingsData.getInstance().shortOutSeconds();

            // Both gaps must reach shortOutSeconds before the last-shown time is reset. Example:
            // shortOutSeconds 300 and the last interstitial 120 s ago means 120 < 300, so the
            // stored time is kept and the ad delay keeps running across the quick restart. Without
            // a recorded game end, gamediff is Long.MAX_VALUE and only lidiff decides.
            if (lidiff / 1000 >= so && gamediff / 1000 >= so) {
                resetTimestamp();
            } else {
                SchnopsnLog.v("Last Interstitial Shown is " + SchnopsnSettingsData.getInstance().lastInterstitalShown() + " ago is " + lidiff + "last Game end is " + lastGame + " ago is " + gamediff + " shortOutSeconds is " + so);

                JSONObject info = new JSONObject();
                info.put("lidiff", lidiff);
                info.put("gamediff", gamediff);
                SchnopsnLog.logScreen("SHORT_RESTART", info);

            }
        }

    }

    public static InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }


    public boolean shouldLoadInterstitial() {
        // Without AppLovin an interstitial is loaded only when none is ready. With AppLovin one is
        // loaded whenever either interstitial network is not loaded.
        if (!SchnopsnSettingsData.getInstance().adMediationPlatform().equals("applovin")) {
            return anyInterstitialReady() < 0;
        } else { // Applovin
            return anyInterstitialStatus(0) >= 0;
        }
    }

    public boolean shouldLoadRewarded() {
        if (!SchnopsnSettingsData.getInstance().adMediationPlatform().equals("applovin")) {
            return anyRewardedReady() < 0;
        } else { // Applovin
            return anyRewardedStatus(0) >= 0;
        }
    }

    private long lastAdCheckTimestamp = 0;

    public void adCheck() {
        adCheck(false);
    }

    public void adCheck(boolean force) {
        // Debounce: unless forced, checks arriving within 45 s of the last one are skipped.
        long now = System.currentTimeMillis();
        // Example: a check 30000 ms after the last is skipped; one at 45000 ms runs. Forced checks
        // skip the debounce and still reset its clock.
        if (!force && now - lastAdCheckTimestamp < 45000) {
            SchnopsnLog.v("INTMAN  Skipping adCheck - last check was " + (now - lastAdCheckTimestamp) + " ms ago");
            return;
        }
        lastAdCheckTimestamp = now;
        for (InterstitialNetwork nw : networks.values()) {
            if (nw.queryStatus() == 2) {
                long loadDiff = nw.loadEndSecondsAgo();
                SchnopsnLog.v("INTMAN Ad network status" + nw.logName() + " LOADED since " + loadDiff + " sec value is "+ nw.getValue());
            } else {
                SchnopsnLog.v("INTMAN Ad network status " + nw.logName() + " state " + nw.queryStatus());
            }
        }
        // Interstitial and app-open loads respect the ad-delay preload gate. Rewarded and
        // rewarded-interstitial loads do not.
        if (SchnopsnSettingsData.getInstance().isAdEnabled() && adLoadDue() && shouldLoadInterstitial()) {
            SchnopsnLog.v("INTMAN Loading an Interstital");
            InterstitialNetwork nw = getAdToLoad(2);
            if (nw != null) {
                loadNetwork(nw);
            } else {
                SchnopsnLog.v("INTMAN No Interstitial ready to load");
            }
        }
        if (!SchnopsnSettingsData.getInstance().isHideRewarded() && shouldLoadRewarded()) {
            SchnopsnLog.v("INTMAN Loading a Rewarded Ad");
            InterstitialNetwork nw = getAdToLoad(1);
            if (nw != null) {
                loadNetwork(nw);
            } else {
                SchnopsnLog.v("INTMAN No Rewarded ready to load");
            }
        }
        if (!SchnopsnSettingsData.getInstance().isHideRewarded() && isRewardedInterstitialNotloaded()) {
            SchnopsnLog.v("INTMAN Loading a Rewarded Interstitial Ad");
            InterstitialNetwork nw = getAdToLoad(3);
            if (nw != null) {
                loadNetwork(nw);
            } else {
                SchnopsnLog.v("INTMAN No Rewarded Interstitial ready to load");
            }
        }
        if (SchnopsnSettingsData.getInstance().isAdEnabled() && adLoadDue() && isAppOpenNotLoaded()) {
            SchnopsnLog.v("INTMAN Loading a App Open Ad");
            InterstitialNetwork nw = getAdToLoad(4);
            if (nw != null) {
                loadNetwork(nw);
            } else {
                SchnopsnLog.v("INTMAN No App Open ready to load");
            }
        }

    }


    public void initInterstialManager(GameListener list) {
        SchnopsnLog.v("INTMAN Init Interstitial Manager");
        this.list = list;
        networks.clear();

        InterstitialNetwork admob = new InterstitialNetwork(INTERSTITAL_ADMOB, "Admob", 2);
        // Every network is stored under its type widened to long. getNetworkForType relies on
        // that.
        networks.put((long) admob.getType(), admob);

        InterstitialNetwork rewardedAdmob = new InterstitialNetwork(REWARDEDVIDEO_ADMOB, "RewardedAdmob", 1);
        networks.put((long) rewardedAdmob.getType(), rewardedAdmob);

        InterstitialNetwork admobOptimized = new InterstitialNetwork(OPTIMIZED_ADMOB, "AdmobOptimized", 2);
        // Backdated by 40 s, so this network starts with a load age of 40 rather than 0.
        admobOptimized.setLoadTimestamp(new Date(new Date().getTime() - 40 * 1000));

        if (SchnopsnSettingsData.getInstance().adMediationPlatform().equals("applovin")) {
            admobOptimized.setSubVariants(1);
        } else {
            admobOptimized.setSubVariants(3);
        }
        networks.put((long) admobOptimized.getType(), admobOptimized);

        InterstitialNetwork rewardedAdmobOptimized = new InterstitialNetwork(REWARDEDVIDEO_ADMOB_OPTIMIZED, "RewardedAdmobOptimized", 1);
        rewardedAdmobOptimized.setLoadTimestamp(new Date(new Date().getTime() - 40 * 1000));
        networks.put((long) rewardedAdmobOptimized.getType(), rewardedAdmobOptimized);

        // App-open and rewarded interstitial networks exist only outside AppLovin. Their lookups
        // return null (not ready, not "not loaded") under AppLovin.
        if (!SchnopsnSettingsData.getInstance().adMediationPlatform().equals("applovin")) {
            // not for AppLovin
            InterstitialNetwork openAd = new InterstitialNetwork(APP_OPEN, "AppOpenAd", 4);
            openAd.setSubVariants(2);
            networks.put((long) openAd.getType(), openAd);

            // not for AppLovin
            InterstitialNetwork rewardedAdmobInterstitial = new InterstitialNetwork(REWARDEDVIDEO_ADMOB_INTERSTITIAL, "RewardedAdmobInterstital", 3);
            rewardedAdmobInterstitial.setSubVariants(2);
            networks.put((long) rewardedAdmobInterstitial.getType(), rewardedAdmobInterstitial);

            // Outside AppLovin only the rewarded interstitial is loaded at init. The other formats
            // wait for adCheck.
            if (SchnopsnSettingsData.getInstance().isAdEnabled() && !SchnopsnSettingsData.getInstance().isHideRewarded()) {
                loadNetwork(rewardedAdmobInterstitial);
            }
        } else {
            // Under AppLovin both rewarded networks are loaded before the interstitials. This runs
            // after list is set, which loadNetwork requires.
            if (!SchnopsnSettingsData.getInstance().isHideRewarded()) {
                loadNetwork(rewardedAdmob);
                loadNetwork(rewardedAdmobOptimized);
            }
            if (SchnopsnSettingsData.getInstance().isAdEnabled()) {
                loadNetwork(admob);
                loadNetwork(admobOptimized);
            }
        }
    }

    public void paidEventCallback(String adunitid, String network, Long valuemicros, String currency, int precision) {

        SchnopsnLog.v("INTMAN Got Paid Event for unit " + adunitid + " with Value " + valuemicros + "from network " + network);
        JSONObject param = new JSONObject();
        param.put("valuemicros", valuemicros);
        param.put("currency", currency);
        param.put("precision", precision);
        param.put("adunitid", adunitid);
        param.put("network", network);
        SchnopsnLog.logEvent("paid_ad_impression", param);

        // also report the impression revenue to telemetry
        try {
            if (SchnopsnLog.telemetry != null) {
                // A missing revenue value is sent to telemetry as 0. Telemetry errors are logged
                // and never reach the caller.
                SchnopsnLog.telemetry.logAdImpression(valuemicros == null ? 0 : valuemicros, currency, precision, adunitid, network);
            }
        } catch (Exception ex) {
            SchnopsnLog.v("INTMAN Problem logging ad impression " + SchnopsnUtils.stackTraceToString(ex));
        }
    }

    private boolean needToLoadNetwork(InterstitialNetwork nw) {
        // with AppLovin a not-loaded network is always loaded, even if another network is ready
        if (nw.getStatus() == 0 && SchnopsnSettingsData.getInstance().adMediationPlatform().equals("applovin")) {
            return true;
        }
        if (nw.getAdtype() == 1) {
            int ready = anyRewardedReady();
            if (ready >= 0) {
                SchnopsnLog.v("INTMAN no need to load rewarded network " + nw.getType() + " - " + nw.logName() + " because " + ready + " is ready!");
                return false;
            }
        }
        if (nw.getAdtype() == 2) {
            int ready = anyInterstitialReady();
            if (ready >= 0) {
                SchnopsnLog.v("INTMAN no need to load interstitial network " + nw.getType() + " - " + nw.logName() + " because " + ready + " is ready!");
                return false;
            }
        }
        return true;
    }

    private void loadNetwork(InterstitialNetwork nw) {
        // Rewarded ads are loaded even when ads are disabled
        if ((SchnopsnSettingsData.getInstance().isAdEnabled() || nw.getAdtype() == 1) && list != null && needToLoadNetwork(nw)) {
            // Math.random() is in [0, 1), so an interstitial waits between 3 and 7 s (exclusive of
            // 7).
            double delay = ((double) Math.random()) * 4 + 3; // Interstitials delay 3 - 7 seconds
            boolean bRewarded = false;
            if (nw.getAdtype() == 1) {
                // A rewarded ad waits between 0.1 and 2.6 s (exclusive of 2.6).
                delay = ((double) Math.random()) * 2.5 + 0.1f; // Rewarded slightly faster 0.1 - 2.6 seconds
                bRewarded = true;
            }
            // With rewarded ads hidden, only the first five rewarded loads (counts 0 to 4) are
            // allowed; later ones return before the count or status change.
            if (bRewarded && SchnopsnSettingsData.getInstance().isHideRewarded() && rewardedLoadCount > 4) {
                SchnopsnLog.v("INTMAN NOT LOADING REWARDED ADS - REWARDED ADS ARE DISABLED FOR THAT USER, LOAD COUNT IS " + rewardedLoadCount);
                return;
            }

            SchnopsnLog.v("INTMAN PREPARING INTERSTITIAL " + nw.logName() + " with delay of " + delay);

            final boolean brew = bRewarded;
            if (brew) {
                rewardedLoadCount++;
            }

            // Marked loading before the delay starts, so checks during the 0.1–7 s wait see it as
            // loading and do not schedule it again.
            nw.setStatus(1);

            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            SchnopsnLog.v("INTMAN Delay over for " + nw.logName());
                            list.prepareInterstitial(nw);
                        }
                    });

                }
            }, (float) delay);
        }

    }

    public boolean isAdFarAway() {
        // Far away means no ad on screen and the last show more than 20 s ago; "very far" needs
        // more than 30 s.
        if (!isShowing() && adDiffSeconds() > AD_CLOSE_SECONDS) {
            return true;
        } else {
            SchnopsnLog.v("INTMAN AD IS CLOSE, diff: " + adDiffSeconds() + " showing " + isShowing() + " show timestamp " + showingTimestamp);
            return false;
        }
    }

    public boolean isAdVeryFarAway() {
        if (!isShowing() && adDiffSeconds() > AD_CLOSE_SECONDS + 10) {
            return true;
        } else {
            SchnopsnLog.v("INTMAN AD IS REASONABLY CLOSE, diff: " + adDiffSeconds() + " showing " + isShowing() + " show timestamp " + showingTimestamp);
            return false;
        }
    }

    private List<InterstitialNetwork> loadInterstitialList(int type) {
        List<InterstitialNetwork> sortedList = new ArrayList<>();

        for (InterstitialNetwork n : networks.values()) {
            // Only networks with a non-negative load age take part. They are sorted with the
            // longest time since their last load first.
            if (n.loadSecondsAgo() >= 0 && n.getAdtype() == type) {
                sortedList.add(n);
            }
        }
        Collections.sort(sortedList, new Comparator<InterstitialNetwork>() {
            @Override
            public int compare(InterstitialNetwork n1, InterstitialNetwork n2) {
                return n2.loadSecondsAgo() - n1.loadSecondsAgo();
            }
        });

        for (InterstitialNetwork a : sortedList) {
            if (a.getStatus() == 2) {
                SchnopsnLog.v("INTMAN LOADEDNETWORK: " + a.logName() + " weight: " + a.loadSecondsAgo() + " value " + a.getValue());
            } else {
                SchnopsnLog.v("INTMAN NETWORK: " + a.logName() + " weight: " + a.loadSecondsAgo());
            }
        }
        return sortedList;
    }

    /** Snapshot of ready networks of one ad format, highest value first.
     *  {@code excluded} holds network types that must not be (re)offered - the fallback walk
     *  passes the per-show attempt set; plain queries pass {@code null}. */
    private List<InterstitialNetwork> readySnapshot(int adtype, Set<Integer> excluded) {
        List<InterstitialNetwork> snapshot = new ArrayList<>();
        for (InterstitialNetwork network : networks.values()) {
            if (network.getAdtype() != adtype) continue;
            if (excluded != null && excluded.contains(network.getType())) continue;
            if (network.queryStatus() == 2) snapshot.add(network);
        }
        // ties on value are broken by load age (older first), then latency, then type,
        // so the winner is deterministic
        Collections.sort(snapshot, new Comparator<InterstitialNetwork>() {
            @Override
            public int compare(InterstitialNetwork n1, InterstitialNetwork n2) {
                // Higher value first. Among equal values the load that finished longer ago wins.
                if (n1.getValue() != n2.getValue()) return n1.getValue() > n2.getValue() ? -1 : 1;
                long age1 = n1.loadEndSecondsAgo();
                long age2 = n2.loadEndSecondsAgo();
                if (age1 != age2) return age1 > age2 ? -1 : 1;
                // A negative latency means unknown and ranks after every known latency.
                long lat1 = n1.getLatencyMs() < 0 ? Long.MAX_VALUE : n1.getLatencyMs();
                long lat2 = n2.getLatencyMs() < 0 ? Long.MAX_VALUE : n2.getLatencyMs();
                if (lat1 != lat2) return lat1 < lat2 ? -1 : 1;
                // Integer.compare: subtraction could overflow
                return Integer.compare(n1.getType(), n2.getType());
            }
        });
        return snapshot;
    }

    /** The top-ranked ready network of an ad format, or null if none is ready. */
    private InterstitialNetwork selectCandidate(int adtype, Set<Integer> excluded) {
        List<InterstitialNetwork> snapshot = readySnapshot(adtype, excluded);
        return snapshot.isEmpty() ? null : snapshot.get(0);
    }

    /** Stable format name for the AdOnShowDecision analytics log and debug traces. */
    private static String formatName(int adtype) {
        switch (adtype) {
            case 1:  return "rewarded";
            case 3:  return "rewardedinterstitial";
            case 2:  return "interstitial";
            case 4:  return "appopen";
            default: return "unknown";
        }
    }

    /** Logs a show decision as AdOnShowDecision: the ready-set snapshot (network type, unit,
     *  value) together with the chosen candidate. */
    private void logShowDecision(int adtype, InterstitialNetwork chosen, String reason, int fallbackDepth) {
        try {
            // Logged without exclusions, so the candidate list includes networks already tried
            // during this show.
            List<InterstitialNetwork> snapshot = readySnapshot(adtype, null);
            JSONArray candidates = new JSONArray();
            for (InterstitialNetwork network : snapshot) {
                JSONObject cand = new JSONObject();
                cand.put("unit", network.getUnitId() != null ? network.getUnitId() : network.logName());
                cand.put("network", network.getType());
                cand.put("value", network.getValue());
                cand.put("precision", network.getPrecision() != null ? network.getPrecision() : "");
                // Age is only known in whole seconds: 7 s is logged as 7000 ms.
                cand.put("ageMs", network.loadEndSecondsAgo() * 1000L);
                cand.put("latencyMs", network.getLatencyMs());
                candidates.put(cand);
            }
            JSONObject decision = new JSONObject();
            decision.put("hub", SchnopsnSettingsData.getInstance().adMediationPlatform());
            decision.put("format", formatName(adtype));
            decision.put("chosen", chosen == null ? "" : (chosen.getUnitId() != null ? chosen.getUnitId() : chosen.logName()));
            decision.put("reason", reason == null ? "" : reason);
            decision.put("fallbackDepth", fallbackDepth);
            decision.put("candidateCount", candidates.length());
            decision.put("candidates", candidates);
            SchnopsnLog.logScreen("AdOnShowDecision", decision);
        } catch (Exception e) {
            // analytics must never break the ad flow
            SchnopsnLog.v("INTMAN error logging show decision: " + e.getMessage());
        }
    }

    /**
     * Returns the next not-loaded network of the ad format whose retry backoff has passed,
     * or null.
     */
    private InterstitialNetwork getAdToLoad(int adtype) {
        // Offline gate: without server contact skip loading; serverContactResumed()
        // forces a new adCheck once contact returns.
        if (isProbablyOffline()) {
            // Remembered so serverContactResumed forces a check once contact is back.
            suppressedLoadWhileOffline = true;
            SchnopsnLog.v("INTMAN OFFLINE GATE: no server contact, skipping ad load (adtype " + adtype + ")");
            return null;
        }
        List<InterstitialNetwork> sortedList = loadInterstitialList(adtype);
        for (InterstitialNetwork a : sortedList) {
            // failed loads retry only after a per-network backoff
            if (a.queryStatus() == 0 && a.loadSecondsAgo() > a.retryBackoffSeconds()) {
                return a;
            }
        }
        return null;
    }

    private volatile boolean suppressedLoadWhileOffline = false;
    private JSONObject rewardMeasurement;

    /** Server contact older than this counts as offline. */
    private static final long OFFLINE_GATE_MS = 60000;

    private boolean isProbablyOffline() {
        try {
            // Example: last server contact 75000 ms ago is more than 60000, so it counts as
            // offline and loads are skipped.
            return MessageManager.getInstance().msSinceServerContact() > OFFLINE_GATE_MS;
        } catch (Throwable t) {
            // MessageManager unavailable - treat as not offline
            return false;
        }
    }

    /** Called when server contact resumes after gapStartMs. Resets the retry backoff of
     *  networks whose load failed during the gap and, if loads were suppressed while
     *  offline, forces a fresh adCheck. */
    public void serverContactResumed(long gapStartMs) {
        for (InterstitialNetwork nw : networks.values()) {
            // Only networks whose load failed during the gap lose their backoff. Failures before
            // it keep theirs.
            if (nw.resetLoadBackoffIfFailedSince(gapStartMs)) {
                SchnopsnLog.v("INTMAN OFFLINE GATE: reset backoff of " + nw.logName() + " (failed during offline gap)");
            }
        }
        if (suppressedLoadWhileOffline) {
            suppressedLoadWhileOffline = false;
            SchnopsnLog.v("INTMAN OFFLINE GATE: server contact resumed - forcing adCheck");
            // Forced, so the 45 s debounce cannot swallow the retry, and posted to run on the
            // application thread.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    adCheck(true);
                }
            });
        }
    }

    private void doShowInterstitial(InterstitialNetwork toShow) {
        doShowInterstitial(toShow, "");
    }

    private void doShowInterstitial(InterstitialNetwork toShow, final String reason) {
        // Each new show starts with an empty attempt set and depth 0, so fallbacks of an earlier
        // show do not carry over.
        attemptedThisShow.clear();
        pendingFallbackDepth = 0;
        pendingShowReason = reason == null ? "" : reason;
        doShowAttempt(toShow);
    }

    private void doShowAttempt(final InterstitialNetwork toShow) {
        SchnopsnLog.v("INTMAN SHOWING INTERSTITIAL " + toShow.logName() + " (attempt depth " + pendingFallbackDepth + ")");
        // Status 4 drops this network out of the ready set (queryStatus 2), so no other show
        // selects it while this one is pending.
        toShow.setStatus(4);
        // Callbacks compare their type with pendingShowType. Only a failure of the pending network
        // walks the fallbacks; any other type just ends the attempt.
        pendingShowType = toShow.getType();
        // Once attempted, a network is excluded from every later candidate of this show, so the
        // walk ends after each ready network was tried once.
        attemptedThisShow.add(toShow.getType());
        // The once-per-show grant flag is reset only for rewarded and rewarded-interstitial shows.
        if (toShow.getAdtype() == 1 || toShow.getAdtype() == 3) {
            rewardGrantedThisShow = false;
            // A fallback to another rewarded network moves the measured network with it.
            // REWARD_EARNED and the lifecycle context then follow the network actually shown.
            rewardMeasurementNetwork = toShow.getType();
        }
        if (rewardCallback != null) {
            // Sound is muted for the ad. Every path that ends a show without a close calls
            // playSound(true).
            rewardCallback.playSound(false);
        }
        list.showInterstitial(toShow.getType());
        setShowing(true);
    }

    /** Releases the show attempt once a callback resolves the pending network
     *  (type < 0: release unconditionally - used by the fallback walk). */
    private void clearShowAttempt(int type) {
        // A callback for a network that is not the pending one leaves the show state alone. A
        // negative type always clears it.
        if (type < 0 || pendingShowType == type) {
            pendingShowType = -1;
            attemptedThisShow.clear();
            pendingFallbackDepth = 0;
        }
    }

    /** Tries the next ready network of the same format that was not attempted during this
     *  show; ends the show if none is left. */
    private void tryShowNext(int adtype, String cause) {
        // Incremented before selection, so the first fallback is logged with depth 1 and the
        // original show with depth 0.
        pendingFallbackDepth++;
        final InterstitialNetwork next = selectCandidate(adtype, attemptedThisShow);
        if (next != null) {
            logShowDecision(adtype, next, cause, pendingFallbackDepth);
            // Posted, so the next attempt starts after the current failure callback has returned.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    doShowAttempt(next);
                }
            });
        } else {
            SchnopsnLog.v("INTMAN FALLBACK WALK EXHAUSTED for adtype " + adtype);
            logShowDecision(adtype, null, "noCandidate_" + cause, pendingFallbackDepth);
            // Walk exhausted: end the show as a failure would. The deferred post-ad action is
            // dropped, not run.
            clearShowAttempt(-1);
            setShowing(false);
            afterForcedAdClosed = null;
            if (rewardCallback != null) {
                rewardCallback.playSound(true);
            }
            adCheck();
        }
    }

    private void doShowDonkeyAd() {
        SchnopsnLog.v("INTMAN SHOWING DonkeyAd");
        if (rewardCallback != null) {
            rewardCallback.playSound(false);
        }
        list.showDonkeyAd();
        // A DonkeyAd counts as a shown ad for the delay as soon as it is started.
        setLastInterstitialShown(new Date());
    }

    private void doShowNamedAd(String name, String url, String tracker) {
        SchnopsnLog.v("INTMAN SHOWING Named DonkeyAd " + name + " with url " + url);
        list.showNamedAd(name, url, tracker);
        setLastInterstitialShown(new Date());
    }

    public void rewardedReady(boolean bReady, int type) {
        SchnopsnLog.v("INTMAN Rewarded ad ready: " + bReady + " with type " + type);
        if (rewardCallback != null) {
            rewardCallback.rewardedReady(bReady, type);
        }
    }

    public boolean isRewardedReady() {
        return isRewardedReady(false) || isRewardedReady(true);
    }

    public boolean isRewardedReady(boolean bOptimized) {
        int type = REWARDEDVIDEO_ADMOB;
        if (bOptimized) {
            type = REWARDEDVIDEO_ADMOB_OPTIMIZED;
        }
        InterstitialNetwork nw = getNetworkForType(type);
        if (nw != null) {
            return nw.queryStatus() == 2;
        }
        return false;
    }

    public boolean isRewardedInterstitialReady() {
        InterstitialNetwork nw = getNetworkForType(REWARDEDVIDEO_ADMOB_INTERSTITIAL);
        if (nw != null) {
            return nw.queryStatus() == 2;
        }
        return false;
    }

    public boolean isRewardedInterstitialNotloaded() {
        InterstitialNetwork nw = getNetworkForType(REWARDEDVIDEO_ADMOB_INTERSTITIAL);
        if (nw != null) {
            return nw.queryStatus() == 0;
        }
        return false;
    }

    public boolean isAppOpenNotLoaded() {
        InterstitialNetwork nw = getNetworkForType(APP_OPEN);
        if (nw != null) {
            return nw.queryStatus() == 0;
        }
        return false;
    }

    /*
        shows an idle ad
        shows the donkeyad, if idle ads are enabled with no ready real ads (=== not ready)
        shows a real ad (if ready) otherwise
     */
    public void showIdleAd(String source) {
        if (SchnopsnSettingsData.getInstance().isAdEnabled()) {
            long adAgo = adDiffSeconds();
            long idleAgo = InterstitialNetwork.secondsAgo(SchnopsnSettingsData.getInstance().lastInterstitalShown());
            long idleAdSeconds = SchnopsnSettingsData.getInstance().configIdleAdsSeconds();
            SchnopsnLog.v("INTMAN Trying idle ad for " + source + " adAgo" + adAgo + " idleAgo " + idleAgo + " idleAdSeconds " + idleAdSeconds);
            // Both ages are taken from the same last-shown time and must exceed
            // configIdleAdsSeconds. showInterstitial then still applies its own delay and grace
            // checks.
            if (adAgo > idleAdSeconds && idleAgo > idleAdSeconds) {
                showInterstitial("IDLEAD_" + source);
            }
        }
    }

    public boolean showAppOpen() {
        if (SchnopsnSettingsData.getInstance().isAdEnabled()) {
            if (adTimeOK()) {
                InterstitialNetwork nw = getNetworkForType(APP_OPEN);
                if (nw != null && nw.queryStatus() == 2) {
                    SchnopsnLog.logScreen("APPOPEN_SHOW");
                    logShowDecision(4, nw, "appopen", 0);
                    doShowInterstitial(nw, "appopen");
                    return true;
                }
            } else {
                SchnopsnLog.v("INTMAN APPOPEN_SKIP: adTimeOK=false (adDelaySeconds not elapsed)");
            }
        }
        return false;
    }

    /** Drops the readiness of all interstitial and app-open networks and of the DonkeyAd.
     *  Rewarded networks are left untouched. */
    public void invalidateShowableAds() {
        for (InterstitialNetwork nw : networks.values()) {
            // Only interstitial (2) and app-open (4) networks are reset. Rewarded formats keep
            // their loaded ads.
            if (nw.getAdtype() != 2 && nw.getAdtype() != 4) continue;
            nw.setStatus(0);
        }
        donkeyAdReady = false;
    }

    public boolean showDonkeyAd(final String reason) {
        // DonkeyAds are only shown to players who see regular ads
        if (!SchnopsnSettingsData.getInstance().isAdEnabled()) {
            SchnopsnLog.v("INTMAN: skip DonkeyAd for premium/ad-free user (" + reason + ")");
            return false;
        }
        if (donkeyAdReady) {
            SchnopsnLog.v("INTMAN: DonkeyAd is ready, showing!");
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    SchnopsnLog.logScreen("DONKEYAD_" + reason);
                    doShowDonkeyAd();
                }
            });
            return true;
        }
        return false;
    }

    public boolean showNameDonkeyAd(final String name, final String url, final String tracker) {
        SchnopsnLog.v("INTMAN DONKEYADS: Trying to show named DonkeyAd " + name + " with url " + url);
        if (name == null || name.trim().isEmpty()) {
            SchnopsnLog.v("INTMAN DONKEYADS: empty named-ad name, ignoring");
            return false;
        }
        if (list != null && list.namedAdAvailable(name)) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    SchnopsnLog.logScreen("DONKEYNAMEDAD_" + name);
                    doShowNamedAd(name, url, tracker);
                }
            });
            return true;
        }
        SchnopsnLog.v("INTMAN DONKEYADS: Not ready for named DonkeyAd " + name);
        return false;
    }

    public boolean showInterstitial(final String reason) {
        // Chosen before the gates and captured for the posted runnable, so the network shown is
        // the one ranked now, not when the runnable runs.
        final InterstitialNetwork toShow = selectCandidate(2, null);
        if (SchnopsnSettingsData.getInstance().isAdEnabled() && adTimeOK()) {
            // no interstitial right after a watched rewarded video
            if (consumeRewardedGrace()) {
                SchnopsnLog.logScreen("INTERSTITIAL_SKIP_AFTER_REWARDED_" + reason);
                logShowDecision(2, null, "afterRewarded_" + reason, 0);
                return false;
            }
            if (list != null) {
                if (toShow != null) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            SchnopsnLog.logScreen("INTERSTITIAL_" + reason);
                            logShowDecision(2, toShow, reason, 0);
                            doShowInterstitial(toShow, reason);
                        }
                    });
                    return true;
                } else {
                    SchnopsnLog.v("INTMAN NO INTERSTITIAL NETWORK READY TO SHOW FOUND!");
                    logShowDecision(2, null, "noCandidate_" + reason, 0);
                    // fall back to a DonkeyAd if enabled
                    if (SchnopsnSettingsData.getInstance().isDonkeyAdsEnabled()) {
                        // With no network ready, a DonkeyAd may be shown instead. The method still
                        // returns false.
                        showDonkeyAd(reason);
                    }
                    adCheck();
                }
            } else {
                SchnopsnLog.v("INTMAN INTERSTITIAL LISTENER IS NULL");
            }
        }
        return false;
    }

    public void showRewardedVideo() {
        if (SchnopsnSettingsData.getInstance().isWheelEnabled()) {
            rewardCallback.showWheel();
        } else {
            showRewardedVideo("admobreward" + SchnopsnSettingsData.getInstance().getCurrentReward());
        }
    }

    // Network type the measured rewarded show was issued to; REWARD_EARNED is only logged
    // for rewards coming from this network.
    private int rewardMeasurementNetwork = -1;

    // Minimum seconds since a network's last load before a user-triggered rewarded load
    // retries it.
    private static final int REWARDED_RETRY_SECONDS = 15;

    /** Shows the rewarded interstitial if it is loaded; uses the same reward/dismiss
     *  callbacks as a rewarded video. */
    public void showRewardedInterstitial(String type) {
        // new flow, new measurement context
        rewardMeasurement = null;
        rewardMeasurementNetwork = -1;
        rewardType = type;
        InterstitialNetwork nw = getNetworkForType(REWARDEDVIDEO_ADMOB_INTERSTITIAL);
        if (nw != null && nw.queryStatus() == 2) {
            SchnopsnLog.logScreen("REWARDSHOW_" + rewardType + "_" + REWARDEDVIDEO_ADMOB_INTERSTITIAL);
            logShowDecision(3, nw, rewardType, 0);
            doShowInterstitial(nw, rewardType);
        }
    }

    /**
     * Starts showing rewarded video
     * @param type product type the user is rewarded with should
     *             the ad be seen successfully
     */
    public void showRewardedVideo(String type) {
        showRewardedVideo(type, null);
    }

    /**
     * Measurement-aware overload: the measurement context is logged with the request and,
     * once earned, with the reward.
     *
     * @param measurement the flow measurement context, may be null
     */
    public void showRewardedVideo(String type, JSONObject measurement) {
        rewardType = type;
        InterstitialNetwork bestNetwork = selectCandidate(1, null);
        // Every request gets a fresh attempt id. The log takes a copy, so later additions to the
        // context do not change it.
        rewardMeasurement = FeatureMeasurement.context(measurement);
        rewardMeasurement.put("attemptId", UUID.randomUUID().toString());
        rewardMeasurement.put("productId", type);
        rewardMeasurementNetwork = bestNetwork != null ? bestNetwork.getType() : -1;
        SchnopsnLog.logScreen(bestNetwork != null ? "REWARD_AD_REQUESTED" : "REWARD_AD_NOT_READY",
                new JSONObject(rewardMeasurement.toString()));
        if (bestNetwork != null) {
            SchnopsnLog.v("INTMAN Showing rewarded " + bestNetwork.getType() + " with value " + bestNetwork.getValue());
            SchnopsnLog.logScreen("REWARDSHOW_" + rewardType + "_" + bestNetwork.getType());
            logShowDecision(1, bestNetwork, rewardType, 0);
            doShowInterstitial(bestNetwork, rewardType);
            // The callback is told right away that this rewarded ad is no longer available.
            rewardedReady(false, bestNetwork.getType());
        } else {
            SchnopsnLog.v("INTMAN NO REWARDED NETWORK READY TO SHOW FOUND!");
            // no rewarded ad ready - start a load right away
            logShowDecision(1, null, "noCandidate_" + rewardType, 0);
            requestRewardedLoad();
        }
    }

    /** Starts a rewarded load on user request, gated by the retry backoff. Returns true
     *  when a rewarded load is running or was started. */
    public boolean requestRewardedLoad() {
        if (SchnopsnSettingsData.getInstance().isHideRewarded()) return false;
        if (isProbablyOffline()) {
            suppressedLoadWhileOffline = true;
            SchnopsnLog.v("INTMAN OFFLINE GATE: no server contact, skipping user-triggered rewarded load");
            return false;
        }
        // A load already running counts as success. No second load is started.
        if (anyRewardedLoading() >= 0) {
            SchnopsnLog.v("INTMAN rewarded load already in flight");
            return true;
        }
        boolean started = false;
        for (InterstitialNetwork a : loadInterstitialList(1)) {
            if (a.queryStatus() != 0) continue;
            // A network loaded or tried within the last 15 s is skipped. Example: age 10 s means
            // 10 <= 15, skip; age 16 s means retry.
            if (a.loadSecondsAgo() <= REWARDED_RETRY_SECONDS) continue;
            SchnopsnLog.v("INTMAN user-triggered rewarded load " + a.logName());
            loadNetwork(a);
            // loadNetwork may return without doing anything (gates, hidden-rewarded limit). Only a
            // status change to 1 counts as started, otherwise the next candidate is tried.
            started = a.getStatus() == 1;
            if (started) break;
        }
        return started || anyRewardedLoading() >= 0;
    }

    /**
     * Keys are Long. The cast is needed, as an int key would be boxed to Integer and never match.
     */
    private InterstitialNetwork getNetworkForType(int type) {
        return networks.get((long) type);
    }

    public void interstitialDisplayed(int type) {
        SchnopsnLog.v("INTMAN INTERSTITIAL DISPLAYED " + type);
        InterstitialNetwork nw = getNetworkForType(type);
        if (nw != null) {
            // Only interstitial and app-open displays count as forced ads for this session.
            nw.setStatus(5);
            SchnopsnSettingsData.getInstance().increaseAdStats(type, 3);
            if (nw.getAdtype() == 2 || nw.getAdtype() == 4) {
                sessionForcedAdsShown++;
                SchnopsnSettingsData.getInstance().countForcedAdShown();
            }
        }
        // The delay clock starts at display and is set again on close.
        setLastInterstitialShown(new Date());
        setShowing(true);
        markAdDisplayed(type, nw);
    }

    private int sessionForcedAdsShown = 0;

    /** Forced ads (interstitial/app open) displayed this session. */
    public int getSessionForcedAdsShown() {
        return sessionForcedAdsShown;
    }

    // Ad lifecycle logging: AD_DISPLAYED / AD_CLOSED / AD_DISPLAY_FAILED.
    // The open record is persisted so an ad still open when the process died is reported
    // as AD_ABANDONED at next start.
    private long displayedAtMs = 0;
    private String displayedReason = "";
    private JSONObject adLifecycleJSON(int type, InterstitialNetwork nw, String reason) {
        JSONObject j = new JSONObject();
        try {
            j.put("hub", SchnopsnSettingsData.getInstance().adMediationPlatform());
            j.put("format", nw != null ? formatName(nw.getAdtype()) : "unknown");
            j.put("network", type);
            j.put("unit", nw != null && nw.getUnitId() != null ? nw.getUnitId() : (nw != null ? nw.logName() : ""));
            j.put("value", nw != null ? nw.getValue() : 0d);
            j.put("precision", nw != null && nw.getPrecision() != null ? nw.getPrecision() : "");
            j.put("reason", reason == null ? "" : reason);
            // rewarded shows carry their measurement context
            if (rewardMeasurement != null && type == rewardMeasurementNetwork
                    && nw != null && (nw.getAdtype() == 1 || nw.getAdtype() == 3)) {
                FeatureMeasurement.merge(j, rewardMeasurement);
                j.put("productId", rewardMeasurement.optString("productId", ""));
            }
        } catch (Exception ignore) {
        }
        return j;
    }

    private void markAdDisplayed(int type, InterstitialNetwork nw) {
        // The open record is saved with its display time. Close and display failure clear it, so
        // only a killed session leaves it behind.
        displayedAtMs = System.currentTimeMillis();
        displayedReason = pendingShowReason == null ? "" : pendingShowReason;
        JSONObject j = adLifecycleJSON(type, nw, displayedReason);
        SchnopsnLog.logScreen("AD_DISPLAYED", j);
        try {
            j.put("displayedAt", displayedAtMs);
            SchnopsnSettingsData.getInstance().saveOpenAd(j.toString());
        } catch (Exception ignore) {
        }
    }

    private void markAdClosed(int type, InterstitialNetwork nw, boolean finished, String event) {
        JSONObject j = adLifecycleJSON(type, nw, displayedReason);
        try {
            // -1 when no display was recorded, e.g. a close without a display callback.
            j.put("viewMs", displayedAtMs > 0 ? System.currentTimeMillis() - displayedAtMs : -1L);
            j.put("finished", finished);
        } catch (Exception ignore) {
        }
        SchnopsnLog.logScreen(event, j);
        displayedAtMs = 0;
        SchnopsnSettingsData.getInstance().saveOpenAd(null);
    }

    /** Process-start check: an AD_DISPLAYED record that was never closed means the previous
     *  session died while a fullscreen ad covered the screen. Emits AD_ABANDONED once. */
    public void reportAbandonedAd() {
        try {
            String open = SchnopsnSettingsData.getInstance().loadOpenAd();
            if (open == null) return;
            JSONObject j = new JSONObject(open);
            long displayedAt = j.optLong("displayedAt", 0);
            // -1 when the stored record has no display time.
            j.put("sinceMs", displayedAt > 0 ? System.currentTimeMillis() - displayedAt : -1L);
            SchnopsnLog.logScreen("AD_ABANDONED", j);
        } catch (Exception e) {
            SchnopsnLog.v("INTMAN abandoned-ad check failed: " + e.getMessage());
        } finally {
            // always clear, even when parsing fails - a record stuck open would re-emit
            // AD_ABANDONED on every start
            SchnopsnSettingsData.getInstance().saveOpenAd(null);
        }
    }

    public void interstitialRewarded(int type) {
        SchnopsnLog.v("INTMAN INTERSTITIAL REWARDED " + type);
        // grant exactly once per show
        if (rewardGrantedThisShow) {
            SchnopsnLog.v("INTMAN REWARD ALREADY GRANTED FOR THIS SHOW, SKIPPING");
            return;
        }
        rewardGrantedThisShow = true;
        // the rewarded grace window starts now, no interstitial for the next 5 minutes
        rewardedWatchedAtMs = System.currentTimeMillis();
        SchnopsnLog.logScreen("REWARDDONE_" + rewardType);
        // REWARD_EARNED is only logged when the reward came from the measured network
        JSONObject claimMeasurement = type == rewardMeasurementNetwork ? rewardMeasurement : null;
        if (claimMeasurement != null) {
            SchnopsnLog.logScreen("REWARD_EARNED", new JSONObject(claimMeasurement.toString()));
        }
        if (rewardType.equals("wheel")) {
            if (rewardCallback != null) {
                rewardCallback.wheelAdDone();

            }
        } else {
            if (rewardType.equals("challengereroll")) {
                // reward for a daily challenge reroll
                DailyChallengeDataManager.getInstance().onRerollAdRewarded();
                rewardedReady(true, anyRewardedReady());
            } else {
                MessageManager.getInstance().sendPurchase(rewardType, null, null,
                        FeatureMeasurement.extras(claimMeasurement));
                // Only calc new reward after actually rewarded
                SchnopsnSettingsData.getInstance().calcCurrentReward();
                int nw = anyRewardedReady();
                rewardedReady(true, nw);
            }
        }
    }

    public void interstitialClosed(int type, boolean bFinished, boolean bLoad) {
        SchnopsnLog.v("INTMAN INTERSTITIAL CLOSED " + type + " finshed " + bFinished);
        // Closing also resets the delay clock, so the ad delay counts from the end of the ad.
        setLastInterstitialShown(new Date());
        setShowing(false);
        clearShowAttempt(type);
        // A finished rewarded show is granted on close as well - interstitialRewarded is
        // idempotent per show, so a reward that already fired is not counted twice.
        if ((type == REWARDEDVIDEO_ADMOB || type == REWARDEDVIDEO_ADMOB_OPTIMIZED || type == REWARDEDVIDEO_ADMOB_INTERSTITIAL) && bFinished) {
            interstitialRewarded(type);
        }

        // The reroll reward type is dropped once the ad closes, so the next reward falls back to
        // the default.
        if ("challengereroll".equals(rewardType)) {
            rewardType = "admobreward";
        }

        InterstitialNetwork nw = getNetworkForType(type);
        // Counted as finished if the close reports it or, for rewarded formats, a reward was
        // already granted during this show.
        markAdClosed(type, nw, bFinished || (rewardGrantedThisShow && nw != null
                && (nw.getAdtype() == 1 || nw.getAdtype() == 3)), "AD_CLOSED");
        if (nw != null) {
            if (bLoad) {
                nw.setStatus(0);
                nw.setLoadTimestamp(null);      // to force adCheck() to reload this network even if there is "enough" delay since last loading of another network
                adCheck(true);              // loading immediately
            }
        }
        // run the deferred post-ad action once a forced (or unknown) ad closed
        if (nw == null || nw.getAdtype() == 2 || nw.getAdtype() == 4) {
            Runnable r = afterForcedAdClosed;
            afterForcedAdClosed = null;
            if (r != null) Gdx.app.postRunnable(r);
        }
    }

    // a fully watched rewarded video suppresses the next interstitial for this long
    private long rewardedWatchedAtMs = 0;
    private static final long REWARDED_GRACE_MS = 5 * 60 * 1000;

    /** True while a confirmed rewarded watch is still within its grace window.
     *  Consumes the window on every call. */
    private boolean consumeRewardedGrace() {
        if (rewardedWatchedAtMs <= 0) return false;
        long age = System.currentTimeMillis() - rewardedWatchedAtMs;
        // Cleared on every non-zero call, whether or not it is still inside the window. An expired
        // grace is therefore also dropped by the first check.
        rewardedWatchedAtMs = 0;
        // Example: a reward 200 s ago is 200000 ms < 300000 ms, so this interstitial is skipped.
        if (age < REWARDED_GRACE_MS) {
            SchnopsnLog.v("INTMAN INTERSTITIAL SKIPPED: rewarded video watched " + (age / 1000) + " s ago");
            return true;
        }
        return false;
    }

    // Post-ad action deferred until the shown forced ad is closed.
    private Runnable afterForcedAdClosed;

    /** Runs {@code r} once the currently shown forced ad is closed; dropped if the show fails. */
    public void runAfterForcedAdClosed(Runnable r) {
        // Only one action is kept; a later call replaces an earlier one that has not run.
        afterForcedAdClosed = r;
    }

    /** The ad could not be displayed: release its status, then either try the next
     *  fallback of the pending show or end the show. */
    public void interstitialDisplayFailed(int type) {
        InterstitialNetwork nw = getNetworkForType(type);
        SchnopsnLog.logScreen("AD_DISPLAY_FAILED", adLifecycleJSON(type, nw, pendingShowReason));
        SchnopsnLog.v("INTMAN INTERSTITIAL DISPLAY FAILED " + type + (nw != null ? " - " + nw.logName() : ""));
        setShowing(false);
        if (nw != null) {
            nw.setStatus(0);
            nw.fill(false);
        }
        // The rewarded interstitial does not report readiness through rewardedReady here.
        if (type == REWARDEDVIDEO_ADMOB || type == REWARDEDVIDEO_ADMOB_OPTIMIZED) {
            rewardedReady(false, type);
        }
        displayedAtMs = 0;
        SchnopsnSettingsData.getInstance().saveOpenAd(null);
        // Only a failure of the pending network continues the fallback walk. Other failures end
        // the show and trigger a (debounced) adCheck.
        if (pendingShowType == type && nw != null) {
            tryShowNext(nw.getAdtype(), "displayFailed");
        } else {
            afterForcedAdClosed = null;
            clearShowAttempt(type);
            if (rewardCallback != null) {
                rewardCallback.playSound(true);
            }
            adCheck();
        }
    }

    public long adDiffSeconds() {
        return InterstitialNetwork.secondsAgo(SchnopsnSettingsData.getInstance().lastInterstitalShown());
    }

    /** Preloads skipped by the ad-delay gate so far. */
    private int skippedAdLoads = 0;
    private boolean skippedAdLoadLogged = false;

    public int getSkippedAdLoads() {
        return skippedAdLoads;
    }

    /**
     * True when preloading an ad right now is worthwhile: the next permitted show is at most
     * PRELOAD_LEAD_SECONDS away. Skipped loads are counted; the skip is logged once.
     */
    private boolean adLoadDue() {
        if (SchnopsnDebug.noAdDelay) return true;
        Long delay = SchnopsnSettingsData.getInstance().getAdDelaySeconds();
        if (delay == null) return true; // no value yet - allow load
        // Example: delay 3600 s and last show 1000 s ago give a wait of 2600 s > 1800, so the
        // preload is skipped. At 2000 s ago the wait is 1600 s, so it loads.
        long waitSeconds = delay - adDiffSeconds();
        if (waitSeconds <= PRELOAD_LEAD_SECONDS) return true;
        skippedAdLoads++;
        // Every skip is counted, but only the first is logged for the lifetime of this instance.
        if (!skippedAdLoadLogged) {
            skippedAdLoadLogged = true;
            SchnopsnLog.v("INTMAN DCB-134: skipping ad preload, next permitted show is " + waitSeconds + " s away (delay " + delay + " s) - counted in skippedAdLoads");
        }
        return false;
    }

    private boolean adTimeOK() {
        if (SchnopsnDebug.noAdDelay) return true;
        long seconds = SchnopsnSettingsData.getInstance().getAdDelaySeconds();
        long diffsecs = adDiffSeconds();
        // Strictly greater: with delay 60 s a show 60 s ago is still too early, 61 s is allowed.
        if (diffsecs > seconds) {
            SchnopsnLog.v("INTMAN INTERSTITIAL SHOWTIME: last is " + diffsecs + " seconds ago with delay of " + seconds + " seconds");
            if (isShowing()) {
                SchnopsnLog.v("INTMAN AD ALREADY SHOWING!");
                return false;
            }
            return true;
        } else {
            SchnopsnLog.v("INTMAN INTERSTITIAL SHOWTIME NO: last is just " + diffsecs + " seconds ago with delay of " + seconds);
            return false;
        }
    }

    public boolean isShowing() {
        if (showingTimestamp == null) {
            return false;
        }
        long now = new Date().getTime();
        long diff = now - showingTimestamp.getTime();
        // A show flag older than 10 minutes is treated as lost and reset, so a missing close
        // callback cannot block ads forever.
        if (diff > 10 * 60 * 1000) {
            // if last ad was shown longer than 10 minutes ago, this is just wrong and should be reset
            SchnopsnLog.v("INTMAN Showing Timestamp more than 10 minutes ago!");
            showingTimestamp = null;            // unset, this entry
            return false;
        } else {
            return true;
        }
    }

    private void setShowing(boolean show) {
        if (!show) {
            showingTimestamp = null;
        } else {
            showingTimestamp = new Date();
        }
    }

    public void interstitialLoaded(int type, double value) {
        interstitialLoaded(type, value, null, null, -1);
    }

    // the loaded ad's unit, precision and latency come with the load callback
    public void interstitialLoaded(int type, double value, String unitId, String precision, long latencyMs) {
        SchnopsnSettingsData.getInstance().increaseAdStats(type, 2);

        InterstitialNetwork nw = getNetworkForType(type);
        if (nw != null) {
            // non-finite or negative values are coerced to 0
            double v = value;
            // Example: a NaN or -0.5 value is stored as 0, which ranks it after every positive
            // value.
            if (Double.isNaN(v) || Double.isInfinite(v) || v < 0) {
                SchnopsnLog.v("INTMAN INTERSTITIAL LOADED " + type + " with non-finite/negative value " + value + ", coercing to 0");
                v = 0;
            }
            SchnopsnLog.v("INTMAN INTERSTITIAL LOADED " + type + " - " + nw.logName() + " value " + v);
            nw.setStatus(2);
            // A successful load clears the failure backoff, so the next failure starts fresh.
            nw.resetLoadBackoff();
            nw.setValue(v);
            if (unitId != null) {
                nw.setUnitId(unitId);
            }
            if (precision != null) {
                nw.setPrecision(precision);
            }
            // The short overload passes -1, which ranks as unknown latency.
            nw.setLatencyMs(latencyMs);
            nw.fill(true);
        }
        if (type == REWARDEDVIDEO_ADMOB || type == REWARDEDVIDEO_ADMOB_OPTIMIZED) {
            rewardedReady(true, type);
        }
    }

    // An already-loaded ad was reported ready again - keep it loaded.
    // The cached value is deliberately left untouched.
    public void interstitialStillReady(int type) {
        InterstitialNetwork nw = getNetworkForType(type);
        if (nw != null) {
            SchnopsnLog.v("INTMAN INTERSTITIAL STILL READY " + type + " - " + nw.logName() + " keeping cached value " + nw.getValue());
            // Unlike a fresh load, this keeps value, unit, latency and backoff as they are.
            nw.setStatus(2);
            nw.fill(true);
        }
        if (type == REWARDEDVIDEO_ADMOB || type == REWARDEDVIDEO_ADMOB_OPTIMIZED) {
            rewardedReady(true, type);
        }
    }

    public void interstitialFailed(int type) {
        InterstitialNetwork nw = getNetworkForType(type);
        if (nw != null) {
            SchnopsnLog.v("INTMAN INTERSTITIAL FAILED " + type + " - " + nw.logName());
            nw.setStatus(0);
            nw.fill(false);
            // Back off retries
            nw.noteLoadFailed();
        }

        if (type == REWARDEDVIDEO_ADMOB || type == REWARDEDVIDEO_ADMOB_OPTIMIZED) {
            rewardedReady(false, type);
        }
        adCheck();
    }

    /** Type of a ready rewarded network (REWARDEDVIDEO_ADMOB preferred), or -1. */
    public int anyRewardedReady() {
        if (Gdx.app.getType().equals(Application.ApplicationType.Desktop)) {
        }
        return anyRewardedStatus(2);
    }

    /** Type of a rewarded network currently loading, or -1. */
    public int anyRewardedLoading() {
        return anyRewardedStatus(1);
    }

    /**
     * If both networks match, REWARDEDVIDEO_ADMOB wins because it is checked last. Returns -1 if
     * neither matches.
     */
    public int anyRewardedStatus(int status) {
        int ret = -1;
        InterstitialNetwork nw1 = getNetworkForType(REWARDEDVIDEO_ADMOB);
        InterstitialNetwork nw2 = getNetworkForType(REWARDEDVIDEO_ADMOB_OPTIMIZED);

        if (nw2 != null && nw2.queryStatus() == status) {
            ret = REWARDEDVIDEO_ADMOB_OPTIMIZED;
        }

        if (nw1 != null && nw1.queryStatus() == status) {
            ret = REWARDEDVIDEO_ADMOB;
        }

        return ret;
    }

    public int anyInterstitialReady() {
        return anyInterstitialStatus(2);
    }

    public int anyInterstitialLoading() {
        return anyInterstitialStatus(1);
    }

    /**
     * If both match, INTERSTITAL_ADMOB wins because it is checked last. Returns -1 if neither
     * matches.
     */
    public int anyInterstitialStatus(int status) {
        int ret = -1;
        InterstitialNetwork nw1 = getNetworkForType(INTERSTITAL_ADMOB);
        InterstitialNetwork nw2 = getNetworkForType(OPTIMIZED_ADMOB);

        if (nw2 != null && nw2.queryStatus() == status) {
            ret = OPTIMIZED_ADMOB;
        }

        if (nw1 != null && nw1.queryStatus() == status) {
            ret = INTERSTITAL_ADMOB;
        }

        return ret;
    }

    public void interstitialNotReady(int type) {
        InterstitialNetwork nw = getNetworkForType(type);
        setShowing(false);
        if (nw != null) {
            SchnopsnLog.v("INTMAN INTERSTITIAL NOT READY " + type + " - " + nw.logName());
            // a network that is still loading keeps its status; its own load result
            // resets it
            if (nw.queryStatus() != 1) {
                nw.setStatus(0);
                nw.fill(false);
            }
        }
        if (type == REWARDEDVIDEO_ADMOB || type == REWARDEDVIDEO_ADMOB_OPTIMIZED) {
            rewardedReady(false, type);
        }
        // Same rule as for display failures: only the pending network moves on to the next
        // fallback.
        if (pendingShowType == type && nw != null) {
            // this network stays excluded for the rest of the show - walk the next fallback
            tryShowNext(nw.getAdtype(), "notReady");
        } else {
            clearShowAttempt(type);
            adCheck();
        }
    }

    public void setLastInterstitialShown(Date lastInterstitialShown) {
        SchnopsnSettingsData.getInstance().saveLastInterstitialShown(lastInterstitialShown);
    }

    public void resetTimestamp() {
        // Backdated by 21 s, one past AD_CLOSE_SECONDS. A fresh start therefore passes isAdFarAway
        // at once (21 > 20), while isAdVeryFarAway still needs more than 30 s.
        setLastInterstitialShown(new Date(new Date().getTime() - 21 * 1000));
    }

    /**
     * The new callback is told at once about rewarded ads already loaded: the optimized network
     * first, then the standard one.
     */
    public void setRewardCallback(IRewardedCallback rewardCallback) {
        this.rewardCallback = rewardCallback;
        if (rewardCallback != null) {
            if (isRewardedReady(true)) {
                rewardCallback.rewardedReady(true, REWARDEDVIDEO_ADMOB_OPTIMIZED);
            }
            if (isRewardedReady(false)) {
                rewardCallback.rewardedReady(true, REWARDEDVIDEO_ADMOB);
            }
        }
    }

    public boolean isDonkeyAdReady() {
        return donkeyAdReady;
    }

    public void setDonkeyAdReady(boolean donkeyAdReady) {
        this.donkeyAdReady = donkeyAdReady;
    }

    /**
     * Report named ad view event to backend
     * 
     * @param name Ad name
     * @param externalTracker External tracker identifier
     */
    public void namedAdShown(String name, String externalTracker) {
        SchnopsnLog.v("INTMAN DONKEYADS: Named ad shown - name: " + name + ", tracker: " + externalTracker);
        MessageManager.getInstance().sendNamedAd("show", name, externalTracker);
    }

    /**
     * Report named ad click event to backend
     * 
     * @param name Ad name
     * @param externalTracker External tracker identifier
     */
    public void namedAdClicked(String name, String externalTracker) {
        SchnopsnLog.v("INTMAN DONKEYADS: Named ad clicked - name: " + name + ", tracker: " + externalTracker);
        MessageManager.getInstance().sendNamedAd("click", name, externalTracker);
    }
}

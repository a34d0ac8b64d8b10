package com.galmemex.schnopsn.ai;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

/**
 * Owns the behavioral-cloning model and its per-difficulty temperatures, both
 * driven by remote config values. Three responsibilities:
 *
 *   1. Hold the currently-loaded player (BCPlayer).
 *   2. Download the weights blob from the configured URL, cache it to local
 *      storage and build the model from it.
 *   3. Provide per-difficulty temperature values. Defaults ship in code; remote
 *      values are parsed from the bc_difficulty_config JSON string.
 *
 * Engine selection: bc when a model is loaded, mcts when not. A disabled model
 * (bc_model_enabled other than empty, "1" or "true") or a failed load drops to MCTS.
 */
public final class BCModelManager {

    // Remote config keys.
    public static final String RC_ENABLED = "bc_model_enabled";
    public static final String RC_MODEL_URL = "bc_model_url";
    public static final String RC_VERSION = "bc_model_version";
    /** JSON string with per-difficulty settings, keyed by difficulty index, each holding a "temperature". */
    public static final String RC_CONFIG = "bc_difficulty_config";

    /** Bundled weights manifest. The weights blob itself is downloaded. */
    private static final String BUNDLED_MANIFEST = "bc/bc_manifest.txt";

    /**
     * Request timeout for the weights GET. A failed or cancelled request ends in finishFail, which
     * clears the downloading flag so a later config push can retry.
     */
    private static final int HTTP_TIMEOUT_MS = 45_000;

    // Singleton.
    private static final BCModelManager INSTANCE = new BCModelManager();
    public static BCModelManager getInstance() { return INSTANCE; }
    private BCModelManager() {}

    /**
     * Read without the lock from other threads, and onRemoteConfig can null it. Callers copy it
     * into a local before the null check.
     */
    private volatile BCPlayer player;
    private volatile String activeVersion;
    /** Base decision temperature per difficulty (init defaults, overridden by remote config). Index by setting difficulty 0..3. */
    private volatile double[] temps = BCPlayer.DEFAULT_TEMPS.clone();
    /**
     * Keeps a second download from starting while one is in flight. It is cleared only after a
     * successful build or in finishFail.
     */
    private volatile boolean downloading = false;
    /** Last enabled state applied by onRemoteConfig. Read and written under the lock. */
    private boolean modelEnabled = true;

    // ---- Public API ----

    public boolean isReady() { return player != null; }

    /**
     * May return null when no model is loaded. Hold on to the returned reference rather than
     * calling this twice.
     */
    public BCPlayer getPlayer() { return player; }

    /** "bc" when ready; "mcts" otherwise. */
    public String engineName() { return isReady() ? "bc" : "mcts"; }

    public String getActiveVersion() { return activeVersion; }

    /** Temperature for the user's setting difficulty (0=easy ... 3=max). */
    public double tempForDifficulty(int difficulty) {
        // Out-of-range difficulties clamp to the ends. With 4 temps, -1 uses 0 and 7 uses 3.
        int d = difficulty < 0 ? 0 : (difficulty >= temps.length ? temps.length - 1 : difficulty);
        // base temp shifted by the locally tracked outcome offset, clamped to floor.
        return effectiveTemp(d);
    }

    /**
     * Effective T = base temp for difficulty + locally tracked win/loss offset, clamped
     * below by BCLocalTemps.T_FLOOR and above by 4.0. Without an offset the base temp is used.
     */
    private double effectiveTemp(int d) {
        // NaN means no outcome offset is recorded for this difficulty, so the base temp is
        // returned unclamped.
        double off = BCLocalTemps.getInstance().offsetFor(d);
        if (Double.isNaN(off)) return temps[d];
        double t = temps[d] + off;
        // Difficulties beyond T_FLOOR get floor 0.0. For example, base 1.0 with offset -1.5 gives
        // -0.5, which is raised to the floor. Base 2.5 with offset +2.0 gives 4.5, which is capped
        // at 4.0.
        double floor = d < BCLocalTemps.T_FLOOR.length ? BCLocalTemps.T_FLOOR[d] : 0.0;
        if (t < floor) t = floor;
        if (t > 4.0)  t = 4.0;
        return t;
    }

    /** Effective temperatures (after outcome offsets) for all difficulties. */
    private double[] effectiveTemps() {
        // Same length as temps, which parseTemps never changes, so BCPlayer.setTemps' length check
        // accepts it.
        double[] e = new double[temps.length];
        for (int d = 0; d < e.length; d++) e[d] = effectiveTemp(d);
        return e;
    }

    /**
     * Records one offline game's result at the given difficulty and its base temperature.
     *
     * Also re-pushes effective temps into the loaded player so the next move uses the new T
     * immediately.
     */
    public void recordOfflineResult(int difficulty, boolean won) {
        try {
            // Same clamp as tempForDifficulty. The base temp, not the effective one, is what gets
            // recorded.
            int d = difficulty < 0 ? 0 : (difficulty >= temps.length ? temps.length - 1 : difficulty);
            BCLocalTemps.getInstance().record(d, won, temps[d]);
            // Local copy so a concurrent onRemoteConfig nulling player cannot slip in between the
            // check and the call.
            BCPlayer p = player;
            if (p != null) p.setTemps(effectiveTemps());
        } catch (Throwable t) {
            // Outcome tracking must never throw into the game flow.
            SchnopsnLog.v("BCModelManager.recordOfflineResult failed: " + t);
        }
    }

    /** Local outcome-tracking state as JSON. */
    public String getLocalStateJson() { return BCLocalTemps.getInstance().toJson(); }

    /** Seeds the local outcome-tracking state from a server snapshot if it is empty. */
    public void restoreLocalState(String json) {
        try {
            // Temps are re-pushed afterwards because a restored state can change the offsets.
            BCLocalTemps.getInstance().restoreFromServerIfEmpty(json);
            BCPlayer p = player;
            if (p != null) p.setTemps(effectiveTemps());
        } catch (Throwable t) {
            SchnopsnLog.v("BCModelManager.restoreLocalState failed: " + t);
        }
    }

    /** Snapshot of the configured model's URL/version/enabled flag/temps. */
    public JSONObject activeModelParams() {
        JSONObject o = new JSONObject();
        try {
            SchnopsnSettingsData s = SchnopsnSettingsData.getInstance();
            String url = s.getStringConfigValue(RC_MODEL_URL);
            // The same fallbacks as onRemoteConfig, so the snapshot shows what ensureModel would
            // be given.
            o.put("url", (url != null && !url.isEmpty()) ? url : DEFAULT_MODEL_URL);
            String ver = s.getStringConfigValue(RC_VERSION);
            o.put("version", (ver != null && !ver.isEmpty()) ? ver : DEFAULT_VERSION);
            String en = s.getStringConfigValue(RC_ENABLED);
            // Must stay in step with the enabled rule in onRemoteConfig.
            o.put("enabled", en == null || en.isEmpty() || en.equals("1") || en.equalsIgnoreCase("true"));
            // Reports base temps, without outcome offsets.
            o.put("tEasy", temps[0]).put("tMedium", temps[1]).put("tHard", temps[2]).put("tMax", temps[3]);
            String cfg = s.getStringConfigValue(RC_CONFIG);
            if (cfg != null && !cfg.isEmpty()) o.put("difficultyConfig", cfg);
        } catch (Throwable ignored) {}
        // On failure, returns whatever fields were filled before it.
        return o;
    }

    // ---- Remote-config-driven lifecycle ----

    /** Applies the current remote config values. Kicks off download if needed. */
    public synchronized void onRemoteConfig() {
        try {
            SchnopsnSettingsData s = SchnopsnSettingsData.getInstance();
            // Parsed before the enabled check, so temps update even when the model is disabled.
            parseTemps(s.getStringConfigValue(RC_CONFIG));
            // Re-push temps to any already-loaded player.
            BCPlayer p = player;
            if (p != null) p.setTemps(effectiveTemps());

            String en = s.getStringConfigValue(RC_ENABLED);
            // Missing or empty counts as enabled. Any value other than "1" or "true"
            // (case-insensitive) disables.
            boolean enabled = (en == null || en.isEmpty()) ? true : (en.equals("1") || en.equalsIgnoreCase("true"));
            modelEnabled = enabled;
            if (!enabled) {
                // With no player, engineName reports mcts. Cached weight files are left on disk.
                player = null;
                activeVersion = null;
                return;
            }
            String url = s.getStringConfigValue(RC_MODEL_URL);
            if (url == null || url.isEmpty()) url = DEFAULT_MODEL_URL;
            String version = s.getStringConfigValue(RC_VERSION);
            if (version == null || version.isEmpty()) version = DEFAULT_VERSION;
            // ensureModel returns without waiting for the network; the download completes in a
            // callback outside this lock.
            ensureModel(version, url);
        } catch (Throwable t) {
            // Any failure here must not affect AI startup — stay on MCTS.
            SchnopsnLog.e("BCModelManager.onRemoteConfig failed (staying on MCTS)", t);
        }
    }

    /**
     * Builds on a clone and swaps it in whole, so readers never see a half-updated array. Missing
     * difficulty keys or missing "temperature" keep the previous value. Malformed JSON leaves
     * temps unchanged. Example: {"0":{"temperature":3.0}} changes only easy.
     */
    private void parseTemps(String json) {
        if (json == null || json.isEmpty()) return;
        try {
            JSONObject ob = new JSONObject(json);
            double[] t = temps.clone();
            for (int d = 0; d < t.length; d++) {
                JSONObject dc = ob.optJSONObject(String.valueOf(d));
                if (dc != null) t[d] = dc.optDouble("temperature", t[d]);
            }
            temps = t;
        } catch (Throwable ignored) {}
    }

    // ---- Weights download / load ----

    private static final String DEFAULT_MODEL_URL =
      "https://assets.example/bc/v1/bc_weights.bin";
    /**
     * Also names the cache file when no version is configured.
     */
    private static final String DEFAULT_VERSION = "1";

    /**
     * One cache file per version, with the version string used as is. For example, "2" maps to
     * data/bc/weights_2.bin.
     */
    private static String weightsPath(String ver) { return "data/bc/weights_" + ver + ".bin"; }

    private void ensureModel(String ver, String url) {
        // A different version keeps the old player active until the new one builds.
        if (isReady() && ver.equals(activeVersion)) return; // already loaded this version
        if (loadFromCache(ver)) {
            SchnopsnLog.event("BC_MODEL_READY", info(ver, "cache"));
            return;
        }
        // The triggering call is not queued; a later onRemoteConfig tries again.
        if (downloading) return;
        downloading = true;
        download(ver, url);
    }

    private boolean loadFromCache(String ver) {
        try {
            FileHandle weights = Gdx.files.local(weightsPath(ver));
            // Needs both the downloaded blob in local storage and the bundled manifest.
            if (!weights.exists()) return false;
            FileHandle manifest = Gdx.files.internal(BUNDLED_MANIFEST);
            if (!manifest.exists()) return false;
            // A short or mismatched blob throws inside BCNet and is caught below, so this returns
            // false.
            BCNet net = new BCNet(manifest.readString(), weights.readBytes());
            BCPlayer p = new BCPlayer(net);
            // Temps are set before publishing, so the first move already uses current
            // temperatures.
            p.setTemps(effectiveTemps());
            player = p;
            activeVersion = ver;
            return true;
        } catch (Throwable t) {
            SchnopsnLog.v("BCModelManager: load from cache failed for v" + ver + ": " + t);
            return false;
        }
    }

    private void download(final String ver, final String url) {
        SchnopsnLog.v("BCModelManager: downloading BC model v" + ver + " from " + url);
        Net.HttpRequest req = new Net.HttpRequest(Net.HttpMethods.GET);
        req.setUrl(url);
        req.setTimeOut(HTTP_TIMEOUT_MS);
        Gdx.net.sendHttpRequest(req, new Net.HttpResponseListener() {
            @Override public void handleHttpResponse(Net.HttpResponse r) {
                try {
                    // A missing status becomes 0 and takes the failure branch.
                    int status = r.getStatus() != null ? r.getStatus().getStatusCode() : 0;
                    byte[] bytes = r.getResult();
                    if (status < 200 || status >= 300 || bytes == null || bytes.length == 0) {
                        finishFail(ver, "http " + status + " len " + (bytes == null ? -1 : bytes.length));
                        return;
                    }
                    // Overwrites, not appends, because loadFromCache reads the weights back from
                    // this file.
                    Gdx.files.local(weightsPath(ver)).writeBytes(bytes, false);
                    synchronized (BCModelManager.this) {
                        // Disabled while the download was in flight: keep the cached file, publish nothing.
                        if (!modelEnabled) {
                            downloading = false;
                            return;
                        }
                        if (loadFromCache(ver)) {
                            // Cleared only once the model has actually built.
                            downloading = false;
                            SchnopsnLog.event("BC_MODEL_DOWNLOADED", info(ver, url).put("bytes", bytes.length));
                        } else {
                            finishFail(ver, "loaded blob did not build (bad/corrupt download)");
                        }
                    }
                } catch (Throwable t) { finishFail(ver, "exception: " + t); }
            }
            @Override public void failed(Throwable t) { finishFail(ver, "failed: " + t); }
            @Override public void cancelled() { finishFail(ver, "cancelled"); }
        });
    }

    private void finishFail(String ver, String reason) {
        downloading = false;
        SchnopsnLog.event("BC_MODEL_DOWNLOAD_FAILED", info(ver, reason));
    }

    // ---- Telemetry helpers ----

    private JSONObject info(String ver, String source) {
        JSONObject o = new JSONObject();
        o.put("version", ver);
        o.put("source", source);
        // Logs base temps and expects exactly four difficulties.
        o.put("tEasy", temps[0]).put("tMedium", temps[1]).put("tHard", temps[2]).put("tMax", temps[3]);
        return o;
    }
}

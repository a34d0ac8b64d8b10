/*
 * Connects the telemetry backend to the saved settings and user identity once preferences are
 * loaded, then sends any old queued events and ad impressions to the legacy log server. init
 * checks its preconditions, copies session, fingerprint, resource and build onto
 * SchnopsnLog.telemetry, calls syncIdentity, and hands the network work to a one-thread executor.
 * That background task first drains events, then ads. Each queue is cleared only after the server
 * replies with success true.
 */
package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.http.HttpMessageManager;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

/**
 * Wires the telemetry implementation to the app singletons and drains
 * the legacy telemetry queues to the old log server.
 */
public final class TelemetryBootstrap {
    private static final String LEGACY_LOG_SERVER = "https://logserver.example/";

    /**
     * Once set, every later init call returns at once. It is volatile so a write on one thread is
     * seen by calls on another.
     */
    private static volatile boolean initDone = false;
    /**
     * A single worker runs drain tasks one at a time, in the order they are submitted.
     */
    private static final AsyncExecutor drainExecutor = new AsyncExecutor(1);

    private TelemetryBootstrap() {
    }

    /**
     * Wires the telemetry backend once, as soon as the preferences are loaded.
     */
    public static void init() {
        ITelemetry t = SchnopsnLog.telemetry;
        // init does nothing until a backend exists and the settings singleton has loaded its
        // preferences, so callers can call it repeatedly until these hold.
        if (t == null || initDone || !SchnopsnSettingsData.hasInstance() ||
                !SchnopsnSettingsData.getInstance().isPreferencesLoaded()) {
            return;
        }
        // The flag is set before the work, so a failure inside the try is logged once and not
        // retried.
        initDone = true;

        try {
            SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
            t.setLogSession(SchnopsnLog.logSession);
            if (data.getFingerprint() != null) {
                t.setFingerprint(data.getFingerprint());
            }
            if (data.getRid() != null) {
                t.setResource(data.getRid());
            }
            Long build = data.getVersionNumber();
            if (build != null) {
                // The backend takes an int build number, so the stored Long is narrowed here.
                t.setBuild(build.intValue());
            }
            t.setClientLogEnabled(true);

            // syncIdentity runs after setLogSession and the other fields so the identity tags are
            // applied to the same configured backend.
            syncIdentity();

            // Flush and purge events still queued for the old log server.
            drainLegacyQueues();
        } catch (Exception ex) {
            System.out.println("TelemetryBootstrap.init failed: " + ex);
        }
    }

    /**
     * Re-stamps the identity tags (user id, username, ad mediation arm) on the
     * telemetry backend.
     */
    public static void syncIdentity() {
        ITelemetry t = SchnopsnLog.telemetry;
        if (t == null) {
            return;
        }
        try {
            SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
            if (MessageManager.getInstance() != null) {
                Long uid = MessageManager.getInstance().getCommUserId();
                // A missing id or a non-positive id, such as 0, is not sent, so an earlier valid
                // user id on the backend stays as it was.
                if (uid != null && uid > 0) {
                    t.setUserId(String.valueOf(uid));
                }
            }
            if (data.getPlayername() != null) {
                t.setUsername(data.getPlayername());
            }
            String adArm = data.getStringConfigValue("adMediationArm");
            if (adArm != null && !adArm.isEmpty()) {
                t.setEnvelopeExtra("arm", adArm);
            }
        } catch (Exception ex) {
            System.out.println("TelemetryBootstrap.syncIdentity failed: " + ex);
        }
    }

    /**
     * Events are drained before ads inside one task, so a failure in the events step is caught
     * there and does not stop the ads step.
     */
    private static void drainLegacyQueues() {
        // Runs on a background executor so init does not block on the network.
        drainExecutor.submit(new AsyncTask<Void>() {
            @Override
            public Void call() {
                drainLegacyEvents();
                drainLegacyAds();
                return null;
            }
        });
    }

    private static JSONObject legacyEnvelope(String type) {
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put("app", "schnopsn");
        if (Globals.isAndroid()) {
            o.put("os", "android");
        } else if (Globals.isIOS()) {
            o.put("os", "ios");
        } else {
            o.put("os", "other");
        }
        // If MessageManager has no instance this line throws. The calling drain method's catch
        // then logs the error and leaves its queue stored.
        o.put("uid", MessageManager.getInstance().getCommUserId());
        o.put("resource", SchnopsnSettingsData.getInstance().getRid());
        o.put("clientfinger", SchnopsnSettingsData.getInstance().getFingerprint());
        o.put("logsession", SchnopsnLog.logSession);
        Long buildNo = SchnopsnSettingsData.getInstance().getVersionNumber();
        if (buildNo != null) {
            // The build is always sent as a string.
            o.put("build", String.valueOf(buildNo));
        }
        return o;
    }

    // Legacy events older than this (7 days) are dropped instead of sent.
    static final long MAX_LEGACY_EVENT_AGE_MS = 7L * 24L * 3600L * 1000L;

    /** Returns the events that are still young enough to be sent to the old server. */
    static JSONArray dropStaleLegacyEvents(JSONArray arr, long nowMs) {
        JSONArray keep = new JSONArray();
        // MAX_LEGACY_EVENT_AGE_MS is 604,800,000 ms. With nowMs = 1,000,000,000 the cutoff is
        // 395,200,000, and an event stamped exactly at the cutoff is kept.
        long cutoff = nowMs - MAX_LEGACY_EVENT_AGE_MS;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            // Entries that are not JSON objects are dropped. So are entries without a "time"
            // field, because they read as 0, which falls below any cutoff once nowMs is more than
            // seven days after the epoch.
            if (e != null && e.optLong("time", 0L) >= cutoff) {
                keep.put(e);
            }
        }
        return keep;
    }

    private static void drainLegacyEvents() {
        try {
            JSONArray all = SchnopsnSettingsData.getInstance().loadEvents();
            if (all == null || all.length() == 0) {
                return;
            }
            // Stale events are discarded and the pruned queue is stored back.
            JSONArray arr = dropStaleLegacyEvents(all, System.currentTimeMillis());
            int dropped = all.length() - arr.length();
            // The pruned queue is saved before sending, so stale events stay removed even if the
            // send fails.
            if (dropped > 0) {
                SchnopsnLog.i("telemetry drain: dropped " + dropped + " of " + all.length() + " legacy events older than 7 days");
                SchnopsnSettingsData.getInstance().saveEvents(arr);
            }
            if (arr.length() == 0) {
                return;
            }
            JSONObject o = legacyEnvelope("event");
            o.put("username", SchnopsnSettingsData.getInstance().getPlayername());
            String adArm = SchnopsnSettingsData.getInstance().getStringConfigValue("adMediationArm");
            if (adArm != null && !adArm.isEmpty()) {
                o.put("arm", adArm);
            }
            o.put("events", arr);
            String s = HttpMessageManager.doSendHttpMessage(LEGACY_LOG_SERVER + "logEvent", o.toString());
            // A reply that is not JSON throws and is logged. A reply without "success" counts as
            // false. In both cases the stored queue stays for the next drain.
            if (new JSONObject(s).optBoolean("success", false)) {
                SchnopsnSettingsData.getInstance().clearEvents();
                SchnopsnLog.v("telemetry drain: delivered " + arr.length() + " legacy events");
            }
        } catch (Exception ex) {
            SchnopsnLog.v("telemetry drain events failed: " + ex);
        }
    }

    private static void drainLegacyAds() {
        try {
            JSONArray arr = SchnopsnSettingsData.getInstance().loadAds();
            if (arr == null || arr.length() == 0) {
                return;
            }
            JSONObject o = legacyEnvelope("logads");
            o.put("ads", arr);
            String s = HttpMessageManager.doSendHttpMessage(LEGACY_LOG_SERVER + "logAds", o.toString());
            // Unlike events, ad impressions get no age filter and no username or arm fields. The
            // whole stored list is sent as loaded.
            if (new JSONObject(s).optBoolean("success", false)) {
                SchnopsnSettingsData.getInstance().clearAds();
                SchnopsnLog.v("telemetry drain: delivered " + arr.length() + " legacy ad impressions");
            }
        } catch (Exception ex) {
            SchnopsnLog.v("telemetry drain ads failed: " + ex);
        }
    }

}

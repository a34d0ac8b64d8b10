package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.json.JSONObject;

import java.util.Iterator;

/**
 * Measurement of feature flows (credit wall, rewarded videos, game starts): builds the measurement
 * context that travels with a flow and logs its steps as analytics events.
 */
public class FeatureMeasurement {

    private FeatureMeasurement() {
    }

    /** A fresh context for a flow: a copy of the given measurement (or empty) with its start time. */
    public static JSONObject context(JSONObject measurement) {
        JSONObject c = measurement == null ? new JSONObject() : new JSONObject(measurement.toString());
        if (!c.has("flowStartedAt")) {
            c.put("flowStartedAt", System.currentTimeMillis());
        }
        return c;
    }

    /** Copies the context's fields into target; fields the target already has stay as they are. */
    public static void merge(JSONObject target, JSONObject context) {
        if (target == null || context == null) {
            return;
        }
        for (Iterator<String> it = context.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!target.has(key)) {
                target.put(key, context.opt(key));
            }
        }
    }

    /** The context as extras for a server message (a copy), or null without a context. */
    public static JSONObject extras(JSONObject context) {
        if (context == null) {
            return null;
        }
        JSONObject e = new JSONObject(context.toString());
        e.put("elapsedMs", System.currentTimeMillis() - e.optLong("flowStartedAt", System.currentTimeMillis()));
        return e;
    }

    /** One step of the credit wall (shown, purchase, video, shop, dismiss). */
    public static void wall(JSONObject wall, String step) {
        JSONObject d = wall == null ? new JSONObject() : new JSONObject(wall.toString());
        d.put("step", step);
        SchnopsnLog.event("FEATURE_WALL", d);
    }

    /** A game started; mode is "offline", "online" or "bluetooth". */
    public static void gameStarted(String mode, boolean reconnect) {
        JSONObject d = new JSONObject();
        d.put("mode", mode);
        d.put("reconnect", reconnect);
        SchnopsnLog.event("FEATURE_GAME_STARTED", d);
    }
}

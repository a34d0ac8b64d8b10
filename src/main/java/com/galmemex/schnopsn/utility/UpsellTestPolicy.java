package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

/**
 * Multi-arm A/B test on the premium upsell policy, configured as JSON in the
 * {@code upsellTest} config value. Assignment is a pure function of
 * (salt, user id); changing the salt re-randomizes the arms. With the value
 * absent, unparsable or weightless, the admin defaults apply.
 *
 * Payload:
 * {
 *   "salt": "v1",
 *   "arms": [
 *     { "name": "holdout",    "weight": 1, "off": true },
 *     { "name": "relaxed",    "weight": 1, "minAdsBetween": 2, "cooldownHours": 4 },
 *     { "name": "aggressive", "weight": 2, "minAdsBetween": 1, "cooldownHours": 1 }
 *   ]
 * }
 */
public final class UpsellTestPolicy {

    /**
     * These flags are static and never reset here, so "session" means the lifetime of the loaded
     * class.
     */
    private static boolean armLoggedThisSession;
    private static boolean holdoutLoggedThisSession;

    private UpsellTestPolicy() {
    }

    static final class Arm {
        String name;
        long weight = 1;
        // -1 keeps the admin defaults.
        long minAdsBetween = -1;
        long cooldownHours = -1;
        boolean off;
    }

    static final class Config {
        String salt = "v1";
        Arm[] arms;
        long totalWeight;
    }

    /** Parse the variable; null when unset, malformed or weightless (= fallback). */
    static Config parse(String raw) {
        if (raw == null || raw.trim().length() == 0) return null;
        try {
            JSONObject o = new JSONObject(raw);
            JSONArray a = o.optJSONArray("arms");
            if (a == null || a.length() == 0) return null;
            Config c = new Config();
            c.salt = o.optString("salt", c.salt);
            c.arms = new Arm[a.length()];
            for (int i = 0; i < a.length(); i++) {
                JSONObject ao = a.getJSONObject(i);
                Arm arm = new Arm();
                // Unnamed arms get their index, e.g. "arm2".
                arm.name = ao.optString("name", "arm" + i);
                // Negative weights become 0, and a weight-0 arm is never picked.
                arm.weight = Math.max(0, ao.optLong("weight", 1));
                arm.minAdsBetween = ao.optLong("minAdsBetween", -1);
                arm.cooldownHours = ao.optLong("cooldownHours", -1);
                arm.off = ao.optBoolean("off", false);
                c.arms[i] = arm;
                c.totalWeight += arm.weight;
            }
            // If every arm has weight 0, there is no experiment and the admin defaults apply.
            return c.totalWeight > 0 ? c : null;
        } catch (Exception e) {
            SchnopsnLog.v("UPSELL_TEST bad config: " + e.getMessage());
            return null;
        }
    }

    /** Deterministic arm for a uid, picked by weight from a hash of salt and uid. */
    static Arm armFor(Config c, long uid) {
        // String.hashCode is defined by the language, so the same salt and uid give the same arm
        // on every device.
        int h = (c.salt + ":" + uid).hashCode();
        // Clearing the sign bit keeps the slot non-negative, which Math.abs would not do for
        // Integer.MIN_VALUE. Example: weights 1,1,2 give total 4; slot 0 is holdout, 1 is relaxed,
        // and 2–3 are aggressive.
        long slot = (h & 0x7fffffff) % c.totalWeight;
        for (Arm arm : c.arms) {
            if (slot < arm.weight) return arm;
            slot -= arm.weight;
        }
        return c.arms[c.arms.length - 1]; // unreachable with non-negative weights
    }

    private static long uid() {
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        // The live chat user id is preferred, then the stored server id. The result is 0 when
        // neither is known.
        if (me != null && me.getId() > 0) return me.getId();
        Long s = SchnopsnSettingsData.getInstance().getServerUserID();
        return s != null ? s.longValue() : 0;
    }

    /** This user's arm, or null when no experiment is configured or no user id is known. */
    static Arm currentArm() {
        // The config is parsed on every call, so config changes apply without a restart.
        Config c = parse(SchnopsnSettingsData.getInstance().getStringConfigValue("upsellTest"));
        if (c == null) return null;
        long uid = uid();
        if (uid <= 0) return null;
        Arm arm = armFor(c, uid);
        // Only the first arm resolved in a session is logged.
        logArmOnce(arm, c);
        return arm;
    }

    /** True only for the off:true arm. */
    public static boolean isHoldout() {
        Arm arm = currentArm();
        return arm != null && arm.off;
    }

    public static long minAdsBetween(SchnopsnSettingsData data) {
        Arm arm = currentArm();
        // Only a positive value overrides here, so 0 falls back to the default.
        return arm != null && arm.minAdsBetween > 0 ? arm.minAdsBetween : data.configPremiumUpsellMinAdsBetween();
    }

    public static long cooldownHours(SchnopsnSettingsData data) {
        Arm arm = currentArm();
        // Unlike minAdsBetween, 0 is a valid override here and means no cooldown.
        return arm != null && arm.cooldownHours >= 0 ? arm.cooldownHours : data.configPremiumUpsellCooldownHours();
    }

    /** Log the holdout event once per session. */
    public static void logHoldout(JSONObject ev) {
        if (holdoutLoggedThisSession) return;
        holdoutLoggedThisSession = true;
        SchnopsnLog.logScreen("UPSELL_TEST_HOLDOUT", ev);
    }

    private static void logArmOnce(Arm arm, Config c) {
        if (armLoggedThisSession) return;
        armLoggedThisSession = true;
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        JSONObject ev = new JSONObject();
        ev.put("arm", arm.name);
        ev.put("salt", c.salt);
        // Upsell and ad counts so far.
        ev.put("shows", (long) data.getNumPremiumUpsellsShown());
        ev.put("dismissed", (long) data.getNumPremiumUpsellsDismissed());
        ev.put("adsTotal", data.getNumForcedAdsShownTotal());
        SchnopsnLog.logScreen("UPSELL_TEST_ARM", ev);
    }
}

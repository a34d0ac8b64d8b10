package com.galmemex.schnopsn.utility;

/**
 * A platform telemetry backend (crash/usage reporting). Installed by the platform launcher in
 * SchnopsnLog.telemetry; null when the platform has none (desktop).
 */
public interface ITelemetry {

    void setLogSession(String logSession);

    void setFingerprint(String fingerprint);

    void setResource(String resource);

    void setBuild(int build);

    void setClientLogEnabled(boolean enabled);

    void setUserId(String userId);

    void setUsername(String username);

    /** An extra key/value sent with every envelope. */
    void setEnvelopeExtra(String key, String value);

    /** Share of sessions (0..1) whose UI interactions are recorded. */
    void setUiSampleRate(double rate);

    boolean isUiTrailRecording();

    /** One UI breadcrumb; props is JSON text or null. */
    void trackUiAction(String type, String screen, String control, String props);

    void logAdImpression(long valueMicros, String currency, int precision, String adUnitId, String network);
}

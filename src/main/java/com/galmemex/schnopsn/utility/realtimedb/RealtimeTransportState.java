package com.galmemex.schnopsn.utility.realtimedb;

/**
 * Whether the server offers realtime presence/emoji frames on the websocket, and from which client
 * version on (announced by the server's RealtimeState frame; unknown = not supported).
 */
public class RealtimeTransportState {

    private static volatile boolean enabled = false;
    private static volatile long minVersion = Long.MAX_VALUE;

    static void update(boolean serverEnabled, long serverMinVersion) {
        enabled = serverEnabled;
        minVersion = serverMinVersion;
    }

    public static boolean supported(Long version) {
        return enabled && version != null && version >= minVersion;
    }
}

package com.galmemex.schnopsn;

/**
 * A push notification as handed over by the platform. The action selects what the game opens
 * ("mc", "mc_&lt;userId&gt;", "tc", "ti_&lt;tournamentId&gt;", "fc", "ib", "extstats", "ha..." for a named ad).
 */
public class PushNotification {

    private final String action;
    private final boolean bTappedOnNotification;
    private final String namedAd;
    private final String namedAdUrl;
    private final String tracktoken;

    public PushNotification(String action, boolean bTappedOnNotification) {
        this(action, bTappedOnNotification, null, null, null);
    }

    public PushNotification(String action, boolean bTappedOnNotification, String namedAd, String namedAdUrl,
                            String tracktoken) {
        this.action = action;
        this.bTappedOnNotification = bTappedOnNotification;
        this.namedAd = namedAd;
        this.namedAdUrl = namedAdUrl;
        this.tracktoken = tracktoken;
    }

    public String getAction() {
        return action;
    }

    /** True when the user opened the app by tapping the notification. */
    public boolean isbTappedOnNotification() {
        return bTappedOnNotification;
    }

    public String getNamedAd() {
        return namedAd;
    }

    public String getNamedAdUrl() {
        return namedAdUrl;
    }

    public String getTracktoken() {
        return tracktoken;
    }

    @Override
    public String toString() {
        return "PushNotification{action=" + action + ", tapped=" + bTappedOnNotification + "}";
    }
}

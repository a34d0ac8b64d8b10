package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.communication.FluidDataManager;
import com.galmemex.schnopsn.json.JSONObject;

/** Invite share attribution. Remembers the source/placement before the
 *  share call, attaches it when the native sheet opens and reports
 *  completed referral shares. */
public final class InviteTracking {

    /**
     * Shared between the share caller and the native sheet callbacks; every public method is
     * synchronized.
     */
    private static String nextSource;
    private static String nextPlacement;
    private static String openSource;
    private static String openPlacement;
    private static String openKind;
    private static String openToken;
    private static long openedAt;

    private InviteTracking() {
    }

    /** Source and placement for the next share. Must be called before
     *  the share is opened. */
    public static synchronized void setNextSource( String source, String placement ) {
        nextSource = source;
        nextPlacement = placement;
    }

    /** Native sheet handed over. Records the open share, marks the invite
     *  as shared and logs the opening. */
    public static synchronized void shareOpened( String kind, String token ) {
        // The next values are consumed here, so a share opened without a fresh setNextSource logs
        // source "unknown".
        openSource = nextSource != null ? nextSource : "unknown";
        openPlacement = nextPlacement;
        openKind = kind;
        openToken = token;
        openedAt = System.currentTimeMillis();
        nextSource = null;
        nextPlacement = null;
        SchnopsnSettingsData.getInstance().markInviteShared();
        SchnopsnLog.logScreen( "INVITE_SHARE_OPENED", details( null, null ) );
    }

    /** Native sheet closed. target is the picked target, null when the
     *  platform reported none. A completed referral share is reported
     *  with its token. */
    public static synchronized void shareResult( String target, boolean completed ) {
        // openedAt 0 means no share is open. A result without an opening, or a second result for
        // one opening, is ignored.
        if( openedAt == 0 )
            return;
        JSONObject d = details( target, completed );
        d.put( "ms", System.currentTimeMillis() - openedAt );
        SchnopsnLog.logScreen( "INVITE_SHARE_COMPLETED", d );
        // Only completed referral shares that carry a token are reported.
        if( completed && "referral".equals( openKind ) && openToken != null )
            FluidDataManager.getInstance().reportInviteShare( openToken, target );
        // Cleared so each opening yields at most one result.
        openedAt = 0;
    }

    /**
     * Reads the open share's fields. Placement, token, target and completed are left out when
     * null, while source and kind are always written.
     */
    private static JSONObject details( String target, Boolean completed ) {
        JSONObject d = new JSONObject();
        d.put( "source", openSource );
        if( openPlacement != null )
            d.put( "placement", openPlacement );
        d.put( "kind", openKind );
        if( openToken != null )
            d.put( "token", openToken );
        if( target != null )
            d.put( "target", target );
        if( completed != null )
            d.put( "completed", completed.booleanValue() );
        return d;
    }
}

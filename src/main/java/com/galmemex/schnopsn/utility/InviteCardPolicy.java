/*
 * Decides whether the invite-card prompt should be shown at an app moment, based on a JSON config
 * read from the settings. evaluate parses the config, assigns the user an arm from a salted hash
 * of the user id, maps the moment to a placement, and applies the guardrails only when the arm
 * equals that placement. Static session state is shared by all calls: the prompted flag, the
 * analytics keys already logged, and the last game result. noteResult must be called before the
 * game-end or AI-end moment is evaluated, because evaluate consumes that result.
 */
package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/** Single gate for the invite-card prompt. Arms are assigned per user id
 *  with a salted hash. Fails closed when the config is missing. */
public final class InviteCardPolicy {

    /**
     * Users in the control arm never get the sheet; their qualifying moments are only logged as
     * non-shows with the reason "control".
     */
    public static final String ARM_CONTROL = "control";
    // Placements (also used as arm names)
    public static final String AFTER_WIN = "after_win";
    public static final String AI_WIN = "ai_win";
    public static final String NO_FRIENDS = "no_friends";
    public static final String SESSION_N = "session_n";
    // Moments
    public static final String MOMENT_GAME_END = "game_end";
    public static final String MOMENT_AI_END = "ai_end";
    public static final String MOMENT_FRIENDS_OPEN = "friends_open";
    public static final String MOMENT_HOME_LOGON = "home_logon";

    /**
     * Captured once when the class loads, so blockReason can tell whether a premium upsell was
     * shown during this process.
     */
    private static final long SESSION_START = System.currentTimeMillis();
    private static boolean promptedThisSession;
    private static boolean armLoggedThisSession;
    /**
     * Holds "placement|reason" keys so that a repeated non-show decision is logged only once per
     * session.
     */
    private static final Set<String> loggedThisSession = new HashSet<>();
    // Last finished game result
    private static boolean lastResultKnown;
    private static boolean lastResultWon;
    private static boolean lastResultOffline;

    private InviteCardPolicy() {
    }

    /**
     * Each field keeps its default when the JSON omits it, except arms, which has no default;
     * parse returns null when arms is missing.
     */
    static final class Config {
        String[] arms;
        String salt = "v1";
        long minGames = 10;
        long cooldownHours = 72;
        long maxShows = 3;
        long maxDismiss = 2;
        long recentInviteDays = 14;
        long sessionN = 3;
        String group = "invite";
    }

    /** Null when absent or malformed: feature off. No default config. */
    static Config parse( String raw ) {
        if( raw == null || raw.trim().length() == 0 )
            return null;
        try {
            JSONObject o = new JSONObject( raw );
            JSONArray a = o.optJSONArray( "arms" );
            if( a == null || a.length() == 0 )
                return null;
            Config c = new Config();
            c.arms = new String[a.length()];
            for( int i = 0; i < a.length(); ++i )
                c.arms[ i ] = a.optString( i, ARM_CONTROL );
            c.salt = o.optString( "salt", c.salt );
            c.minGames = o.optLong( "minGames", c.minGames );
            c.cooldownHours = o.optLong( "cooldownHours", c.cooldownHours );
            c.maxShows = o.optLong( "maxShows", c.maxShows );
            c.maxDismiss = o.optLong( "maxDismiss", c.maxDismiss );
            c.recentInviteDays = o.optLong( "recentInviteDays", c.recentInviteDays );
            c.sessionN = o.optLong( "sessionN", c.sessionN );
            c.group = o.optString( "group", c.group );
            return c;
        } catch( Exception e ) {
            SchnopsnLog.v( "INVITE_CARD bad config: " + e.getMessage() );
            return null;
        }
    }

    /**
     * The config is parsed again on every call, so callers always see the current value of the
     * "inviteCard" setting.
     */
    static Config config() {
        return parse( SchnopsnSettingsData.getInstance().getStringConfigValue( "inviteCard" ) );
    }

    /** Deterministic arm: same user id, same arm. */
    static String armFor( Config c, long uid ) {
        // Masking the sign bit keeps the index non-negative when hashCode is negative. Example:
        // with two arms, a hash of -7 masks to 2147483641, which mod 2 is 1, so the second arm is
        // chosen. Changing the salt reshuffles every user's arm.
        int h = ( c.salt + ":" + uid ).hashCode();
        return c.arms[ ( h & 0x7fffffff ) % c.arms.length ];
    }

    /**
     * Returns 0 when neither the messaging user nor the stored server id gives a positive id, and
     * evaluate then shows nothing.
     */
    private static long uid() {
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        if( me != null && me.getId() > 0 )
            return me.getId();
        Long s = SchnopsnSettingsData.getInstance().getServerUserID();
        return s != null ? s.longValue() : 0;
    }

    /** Remember the result of the last finished game for the next
     *  game-end moment. */
    public static void noteResult( boolean won, boolean offline ) {
        lastResultKnown = true;
        lastResultWon = won;
        lastResultOffline = offline;
    }

    /** Placement a moment qualifies for, independent of guardrails.
     *  Null when it qualifies for none. */
    static String placementFor( String moment, int friendCount, Config c ) {
        // An online win qualifies at game_end and an offline win at ai_end; losses and unknown
        // results qualify for no placement.
        if( MOMENT_GAME_END.equals( moment ) )
            return ( lastResultKnown && lastResultWon && !lastResultOffline ) ? AFTER_WIN : null;
        if( MOMENT_AI_END.equals( moment ) )
            return ( lastResultKnown && lastResultWon && lastResultOffline ) ? AI_WIN : null;
        if( MOMENT_FRIENDS_OPEN.equals( moment ) )
            return ( friendCount == 0 ) ? NO_FRIENDS : null;
        if( MOMENT_HOME_LOGON.equals( moment ) ) {
            Long starts = SchnopsnSettingsData.getInstance().getnAppStarts();
            // Example: with sessionN 3, two app starts give null and three or more give session_n.
            return ( starts != null && starts.longValue() >= c.sessionN ) ? SESSION_N : null;
        }
        return null;
    }

    /** Decide the prompt for a moment. Returns the placement when
     *  the caller should build and show the sheet, or null. */
    public static String evaluate( String moment, int friendCount, String externalBlock ) {
        Config c = config();
        if( c == null )
            return null;
        long uid = uid();
        if( uid <= 0 )
            return null;
        String arm = armFor( c, uid );
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        logArmOnce( arm, c, data );

        String placement = placementFor( moment, friendCount, c );
        // The result is consumed before the arm and guardrail checks, so it is cleared even when
        // the prompt is blocked or the user is in control.
        if( MOMENT_GAME_END.equals( moment ) || MOMENT_AI_END.equals( moment ) )
            lastResultKnown = false; // consume: no second prompt off one result
        if( placement == null )
            return null;

        if( ARM_CONTROL.equals( arm ) ) {
            trigger( arm, placement, false, ARM_CONTROL );
            return null;
        }
        // Each non-control arm names one placement, so a user is prompted only at the moment
        // matching that arm; other moments return without logging.
        if( !arm.equals( placement ) )
            return null; // silent, not this moment's placement

        // A non-null externalBlock from the caller replaces all the internal guardrails and is
        // logged as the reason.
        String blocked = externalBlock != null ? externalBlock : blockReason( c, data );
        trigger( arm, placement, blocked == null, blocked );
        if( blocked != null )
            return null;
        // From now on, blockReason returns "session" for the rest of the process.
        promptedThisSession = true;
        return placement;
    }

    /**
     * Rules are checked in order and the first match wins, so the logged reason is the earliest
     * rule that fails. Example: with cooldownHours 72 the window is 259,200,000 ms, so a card last
     * shown 48 hours ago blocks with "cooldown".
     */
    private static String blockReason( Config c, SchnopsnSettingsData data ) {
        long now = System.currentTimeMillis();
        if( promptedThisSession )
            return "session";
        if( data.getLastPremiumUpsellTime() >= SESSION_START )
            return "premium_prompt";
        if( data.getNumGamesFinished() < c.minGames )
            return "min_games";
        if( data.getNumInviteCardsShown() >= c.maxShows )
            return "max_shows";
        if( data.getNumInviteCardsDismissed() >= c.maxDismiss )
            return "max_dismiss";
        if( now - data.getLastInviteCardTime() < c.cooldownHours * 3600L * 1000L )
            return "cooldown";
        if( now - data.getLastInviteSharedTime() < c.recentInviteDays * 24L * 3600L * 1000L )
            return "recent_invite";
        if( !data.supportsCustomOfferV2() )
            return "unsupported";
        return null;
    }

    /** Analytics group of the current config. */
    public static String group() {
        Config c = config();
        return c != null ? c.group : "invite";
    }

    public static String currentArm() {
        Config c = config();
        long uid = uid();
        return c != null && uid > 0 ? armFor( c, uid ) : null;
    }

    private static void logArmOnce( String arm, Config c, SchnopsnSettingsData data ) {
        if( armLoggedThisSession )
            return;
        armLoggedThisSession = true;
        JSONObject ev = new JSONObject();
        ev.put( "arm", arm );
        ev.put( "salt", c.salt );
        ev.put( "shows", (long) data.getNumInviteCardsShown() );
        ev.put( "dismissed", (long) data.getNumInviteCardsDismissed() );
        ev.put( "games", (long) data.getNumGamesFinished() );
        long shared = data.getLastInviteSharedTime();
        // Whole days since the last share; a non-positive timestamp is logged as -1.
        ev.put( "sharedDaysAgo", shared > 0 ? ( System.currentTimeMillis() - shared ) / 86400000L : -1L );
        SchnopsnLog.logScreen( "INVITE_CARD_ARM", ev );
    }

    private static void trigger( String arm, String placement, boolean show, String reason ) {
        // Show decisions are always logged. Non-show decisions are deduplicated per placement and
        // reason.
        String key = placement + "|" + ( show ? "show" : reason );
        if( !show && !loggedThisSession.add( key ) )
            return; // non-show decisions log once per session
        JSONObject ev = new JSONObject();
        ev.put( "arm", arm );
        ev.put( "placement", placement );
        ev.put( "show", show );
        if( reason != null )
            ev.put( "reason", reason );
        SchnopsnLog.logScreen( "INVITE_CARD_TRIGGER", ev );
    }
}

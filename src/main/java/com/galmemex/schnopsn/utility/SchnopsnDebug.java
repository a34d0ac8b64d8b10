package com.galmemex.schnopsn.utility;

/**
 * Process-wide developer/test flags. All flags default OFF.
 *
 * Flags are set via configure() from a comma-separated list of tokens
 * (case-insensitive), optionally with a value ("key=value"):
 *   fakeAds, slowAds, noAdDelay, adsOn, upsell, renew, doubleWin, wall,
 *   wheel, shortGame, winGame (implies shortGame), clean, lobbyTrace, scene,
 *   drive / shots (optional value: screenshot interval in seconds, >= 0.2),
 *   timeScale=f (0.01 < f <= 4), shotDir=path, name=playerName, lang=code,
 *   all (switches on a broad set of the flags above).
 */
public final class SchnopsnDebug {

	private SchnopsnDebug() {
	}

	// ************************************************************
	// Flags — all default OFF
	// ************************************************************
	public static boolean	fakeAds					= false;
	public static boolean	slowAds					= false;
	public static boolean	noAdDelay				= false;
	public static boolean	adsOn					= false;
	public static boolean	upsell					= false;
	public static boolean	renew					= false;
	public static boolean	doubleWin				= false;
	public static boolean	wall					= false;
	public static boolean	wheel					= false;
	public static boolean	shortGame				= false;
	public static boolean	winGame					= false;
	public static boolean	drive					= false;
	/**
	 * Changed only by a timescale token within (0.01, 4].
	 */
	public static float		timeScale				= 1.0f;
	/** Quick-start a game from a prepared scenario. */
	public static boolean	scene					= false;
	/** Always start fresh. */
	public static boolean	clean					= false;
	public static boolean	lobbyTrace				= false;

	/** Whether scenario quick-start is enabled. */
	public static boolean sceneAllowed() { return scene; }
	/** Debug override for the player name (null = keep the real one). */
	public static String	playerName				= null;
	/** Language override (null = none). */
	public static String	language				= null;

	// ************************************************************
	// Simulation timings
	// ************************************************************
	/** "Video" watch time of the fake ads. */
	public static final float	FAKE_AD_SECONDS = 3f;
	/** Stretched ad load times under slowAds. */
	public static final float	SLOW_LOAD_SECONDS = 8f;
	/** Accelerated ad load times. */
	public static final float	FAST_LOAD_SECONDS = 0.5f;
	/** Simulated grant time of the double-win video. */
	public static final float	DOUBLE_WIN_SIMULATED_GRANT_SECONDS = 5.5f;

	/** Screenshot interval in drive mode (seconds). */
	public static float screenshotIntervalSec = 2f;
	/** Directory screenshots are written into. */
	public static String screenshotDir = "/tmp/schnopsn-shots";

	private static boolean configured = false;

	/** True when configured and any of the main flags is on. */
	public static boolean any() {
		// Returns false until configure has seen a non-empty token, even if flags were set
		// directly.
		return configured && (clean || fakeAds || slowAds || noAdDelay || adsOn || upsell || renew || doubleWin
				|| wall || wheel || shortGame
				|| winGame || drive || scene);
	}

	// ************************************************************
	// Parsing
	// ************************************************************
	/** Parses a comma-separated flag string. Unknown tokens are reported. */
	public static void configure(String csv) {
		if( csv == null ) return;
		// Flags are only ever switched on, so calling configure again adds to the earlier
		// settings.
		for( String raw : csv.split( "," ) ) {
			String p = raw.trim();
			if( p.length() == 0 ) continue;
			String key = p;
			String value = null;
			int eq = p.indexOf( '=' );
			// Requires eq > 0, so a token starting with "=" keeps the whole token as its key and
			// is reported as unknown.
			if( eq > 0 ) {
				key = p.substring( 0, eq ).trim();
				value = p.substring( eq + 1 ).trim();
			}
			// Only the key is lowercased. Values keep their case, except lang.
			key = key.toLowerCase();
			// Set for every non-empty token, unknown ones included.
			configured = true;
			// Keywords are exact (no substring matching).
			if( key.equals( "fakeads" ) ) fakeAds = true;
			else if( key.equals( "slowads" ) ) slowAds = true;
			else if( key.equals( "noaddelay" ) ) noAdDelay = true;
			else if( key.equals( "adson" ) ) adsOn = true;
			else if( key.equals( "upsell" ) ) upsell = true;
			else if( key.equals( "renew" ) ) renew = true;
			else if( key.equals( "doublewin" ) ) doubleWin = true;
			else if( key.equals( "wall" ) ) wall = true;
			else if( key.equals( "wheel" ) ) wheel = true;
			else if( key.equals( "shortgame" ) ) shortGame = true;
			else if( key.equals( "wingame" ) ) {
				winGame = true;
				shortGame = true; // winGame implies shortGame
			}
			else if( key.equals( "clean" ) ) clean = true;
			else if( key.equals( "lobbytrace" ) ) lobbyTrace = true;
			else if( key.equals( "scene" ) ) scene = true;
			else if( key.equals( "drive" ) || key.equals( "shots" ) ) {
				drive = true;
				if( value != null ) {
					try {
						float f = Float.parseFloat( value );
						// Values below 0.2 are ignored silently and the previous interval stays.
						if( f >= 0.2f ) screenshotIntervalSec = f;
					} catch( NumberFormatException ignore ) {
						System.out.println( "SCHNOPSN_DEBUG: bad drive interval '" + value + "', using "
								+ screenshotIntervalSec );
					}
				}
			}
			else if( key.equals( "timescale" ) ) {
				try {
					// A missing value means 1. Out-of-range values such as 5 leave the current
					// scale unchanged.
					float f = value != null ? Float.parseFloat( value ) : 1f;
					if( f > 0.01f && f <= 4f ) timeScale = f;
				} catch( NumberFormatException ignore ) {
					System.out.println( "SCHNOPSN_DEBUG: bad timescale '" + value + "'" );
				}
			}
			else if( key.equals( "shotdir" ) ) {
				if( value != null && value.length() > 0 ) screenshotDir = value;
			}
			else if( key.equals( "name" ) ) {
				if( value != null && value.length() > 0 ) playerName = value;
			}
			else if( key.equals( "lang" ) ) {
				if( value != null && value.length() > 0 ) language = value.toLowerCase();
			}
			else if( key.equals( "all" ) ) {
				// "all" leaves slowAds, renew, wall, clean and lobbyTrace off.
				fakeAds = true;
				noAdDelay = true;
				adsOn = true;
				upsell = true;
				doubleWin = true;
				wheel = true;
				shortGame = true;
				winGame = true;
				// renew stays opt-in.
				drive = true;
				scene = true;
			}
			else {
				System.out.println( "SCHNOPSN_DEBUG: unknown flag '" + p + "' ignored" );
			}
		}
		// any() ignores lobbyTrace, timeScale, name and lang, so tokens setting only those print
		// nothing.
		if( any() ) System.out.println( "SCHNOPSN_DEBUG active: " + summary() );
	}

	/**
	 * Space-separated list of active settings. clean, lobbyTrace and timeScale are not listed.
	 */
	public static String summary() {
		StringBuilder sb = new StringBuilder();
		if( fakeAds ) sb.append( "fakeAds " );
		if( slowAds ) sb.append( "slowAds " );
		if( noAdDelay ) sb.append( "noAdDelay " );
		if( adsOn ) sb.append( "adsOn " );
		if( upsell ) sb.append( "upsell " );
		if( renew ) sb.append( "renew " );
		if( doubleWin ) sb.append( "doubleWin " );
		if( wall ) sb.append( "wall " );
		if( wheel ) sb.append( "wheel " );
		if( shortGame ) sb.append( "shortGame " );
		if( winGame ) sb.append( "winGame " );
		if( scene ) sb.append( "scene " );
		if( playerName != null ) sb.append( "name=" ).append( playerName ).append( ' ' );
		if( language != null ) sb.append( "lang=" ).append( language ).append( ' ' );
		if( drive ) sb.append( "drive=" ).append( screenshotIntervalSec ).append( "s->" )
				.append( screenshotDir ).append( ' ' );
		return sb.toString().trim();
	}
}

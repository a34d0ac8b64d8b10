package com.galmemex.schnopsn.utility;

import java.util.Date;

/**
 * State of one ad network slot: load and show status, timestamps, rotating sub-variant index and
 * load-failure backoff.
 */
public class InterstitialNetwork {
	public final static int STATUS_NOTLOADED = 0;
	public final static int STATUS_LOADING = 1;
	public final static int STATUS_LOADED = 2;
	public final static int STATUS_SHOWING = 3;
	public final static int STATUS_SHOWPENDING = 4;
	public final static int STATUS_DISPLAYED = 5;

	public final static int ADTYPE_REWARDED = 1;
	public final static int ADTYPE_INTERSTITIAL = 2;
	public final static int ADTYPE_REWARDED_INTERSTITIAL = 3;
	public final static int ADTYPE_APPOPEN = 4;

	int type; // an identifier on what network this represents.
	int status;
	String logName;
	int adtype;
	int index; // this is the sub-index of the network
	int subVariants; // number of existing sub-variants
	Date loadTimestamp; // Beginning of load
	Date showTimestamp; // beginning of show
	Date loadEndTimestamp; // when the ads were fully loaded
	double value = 0.0; // currency value
	String unitId; // adunit id
	String precision;
	// Load latency in ms; -1 = not measured.
	long latencyMs = -1L;

	// CAP(120 * 2^min(max(failures-1,0),3), 600) seconds
	static final int RETRY_BASE_SECONDS = 120;
	static final int RETRY_CAP_SECONDS = 600;
	private static final int RETRY_MAX_SHIFT = 3;
	private int consecutiveLoadFails = 0;
	private long lastLoadFailMs = 0;

	public InterstitialNetwork(int type, String logName, int adtype) {
		super();
		this.type = type;
		this.logName = logName;
		this.status = STATUS_NOTLOADED;
		this.adtype = adtype;
		this.subVariants = 1;
		this.index = 0;
	}

	public int getType() {
		return type;
	}

	/**
	 * A null timestamp reads as 9999 seconds, so states whose time was never stamped count as long
	 * past.
	 */
	public static int secondsAgo( Date ts ) {
		int diff = 9999;
		if( ts != null ) {
			Date now = new Date();
			diff = (int)( (now.getTime() - ts.getTime() ) / 1000 );
		}
		return diff;
	}

	public int showSecondsAgo() {
		return secondsAgo( showTimestamp );
	}

	public int loadEndSecondsAgo() {
		return secondsAgo( loadEndTimestamp );
	}

	public int loadSecondsAgo() {
		return secondsAgo( loadTimestamp );
	}

	// Record a load failure; consecutive failures increase the retry backoff.
	public void noteLoadFailed() {
		noteLoadFailed( System.currentTimeMillis() );
	}

	/**
	 * Takes the time explicitly so the clock can be supplied by the caller.
	 */
	void noteLoadFailed( long nowMs ) {
		consecutiveLoadFails++;
		lastLoadFailMs = nowMs;
	}

	// Drops the accumulated load failures.
	public void resetLoadBackoff() {
		consecutiveLoadFails = 0;
	}

	// Clear the failure count if the most recent failure happened at or after
	// gapStartMs. Returns whether it cleared.
	public boolean resetLoadBackoffIfFailedSince( long gapStartMs ) {
		if( consecutiveLoadFails > 0 && lastLoadFailMs >= gapStartMs ) {
			consecutiveLoadFails = 0;
			return true;
		}
		return false;
	}

	// Seconds to wait before this network may be tried again after loads
	// have been failing in a row: 120, 240, 480, 600, 600, ...
	public int retryBackoffSeconds() {
		// 0 or 1 failures give shift 0 (120 s), 2 give 240, 3 give 480. 4 or more would give 960
		// but are capped at 600; the shift limit keeps the shift small.
		int shift = Math.min( Math.max( consecutiveLoadFails - 1, 0 ), RETRY_MAX_SHIFT );
		return Math.min( RETRY_BASE_SECONDS << shift, RETRY_CAP_SECONDS );
	}

	public String logName() {
		return logName + "_" + index;
	}

	/**
	 * Expires stale states as it reads them: show states after 180 s, loading after 360 s (which
	 * also moves to the next sub-variant) and loaded after 60 minutes.
	 */
	public int queryStatus() {

		if( status == STATUS_SHOWING || status == STATUS_SHOWPENDING || status == STATUS_DISPLAYED ) {
			long diff = showSecondsAgo();
			if( diff > 3 * 60 ) {
				SchnopsnLog.v( "INTMAN NETWORK " + logName() + " SHOWING FOR MORE THAN 3 MINUTES - SETTING TO NOTLOADED" );
				status = STATUS_NOTLOADED;

				SchnopsnLog.logScreen( "AD_LONG_SHOW_" + logName() );
			}
		}
		if( status == STATUS_LOADING ) {
			long diff = loadSecondsAgo();
			if( diff > 6 * 60 ) {
				SchnopsnLog.v( "INTMAN NETWORK " + logName() + "LOADING FOR MORE THAN 6 Minutes - SETTING TO NOTLOADED" );
				status = STATUS_NOTLOADED;
				fill( false );
				SchnopsnLog.logScreen( "AD_LONG_LOAD_" + logName() );
			}

		}
		if( status == STATUS_LOADED ) {
			// This value is in minutes. The default of 70 makes a loaded slot with no end
			// timestamp expire at once.
			long diff = 70;
			if( loadEndTimestamp != null )
				diff = loadEndSecondsAgo() / 60;
			if( diff > 60 ) {
				SchnopsnLog.v( "INTMAN NETWORK " + logName() + "LOADED FOR MORE THAN 60 Minutes - SETTING TO NOTLOADED" );
				SchnopsnLog.logScreen( "AD_EXPIRE_" + logName() );
				status = STATUS_NOTLOADED;
			}
		}
		return status;
	}

	/**
	 * fill(true) restarts at sub-variant 0. fill(false) rotates; with 3 variants the index goes 0,
	 * 1, 2, 0. subVariants must be at least 1 for the modulo.
	 */
	public void fill(boolean bFill) {
		if( bFill ) {
			index = 0;
		} else {
			if( index + 1 < subVariants ) {
				// While further sub-variants remain to be tried, clear the load
				// timestamp so the next candidate can be loaded right away.
				if( consecutiveLoadFails + 1 < subVariants ) {
					loadTimestamp = null;
					SchnopsnLog.v( "INTMAN Network not exhausted yet, setting Load Timestamp to null" );
				}
			}
			index = (index + 1) % subVariants;
		}
		SchnopsnLog.v( "INTMAN Index for " + logName + " is now " + index );
	}

	/**
	 * Stamps the time matching the new status before storing it; queryStatus measures against
	 * these stamps.
	 */
	public void setStatus(int status) {
		if( status == STATUS_LOADING )
			loadTimestamp = new Date();
		if( status == STATUS_SHOWING || status == STATUS_SHOWPENDING || status == STATUS_DISPLAYED )
			showTimestamp = new Date();
		if( status == STATUS_LOADED )
			loadEndTimestamp = new Date();
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setLoadTimestamp(Date loadTimestamp) {
		this.loadTimestamp = loadTimestamp;
	}

	public int getAdtype() {
		return adtype;
	}

	public int getIndex() {
		return index;
	}

	public void setSubVariants(int subVariants) {
		this.subVariants = subVariants;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getPrecision() {
		return precision;
	}

	public void setPrecision(String precision) {
		this.precision = precision;
	}

	public long getLatencyMs() {
		return latencyMs;
	}

	public void setLatencyMs(long latencyMs) {
		this.latencyMs = latencyMs;
	}
}

/*
 * Gathers statistics for one lobby visit in static state. start() stamps the start time and resets
 * the counters, and the note methods raise maxima or bump counts only while a visit is open. end()
 * closes the visit and emits a single LOBBY_VISIT event. noteGameStart() records its time even
 * with no visit open, so end() can tell whether leaving the lobby coincided with a game start.
 */
package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * One LOBBY_VISIT event per lobby visit. Counts scrolling depth, list size,
 * the player's actions there, and which action led into a game.
 */
public final class LobbyVisit {

	/**
	 * A game is credited to the last lobby action only if it started within 90 seconds of that
	 * action; an invite at 10s and a game at 70s gives via "invite".
	 */
	private static final long GAME_LINK_MS = 90_000;

	private static long startedAt;

	private static int rows;
	private static int list;
	private static int offers;
	private static int offerTaps;
	private static int invites;
	private static int accepts;
	private static int random;
	private static int profiles;
	private static int refreshes;
	private static int pill;
	private static boolean searched;

	private static String lastAction;
	private static long lastActionAt;
	private static long gameStartedAt;

	private LobbyVisit() {
	}

	public static boolean active() {
		// Zero means no visit is open, and end() sets it back to zero.
		return startedAt > 0;
	}

	public static void start() {
		// A repeated start() keeps the open visit and its counters rather than restarting them.
		if (active()) {
			return;
		}
		startedAt = System.currentTimeMillis();
		rows = list = offers = 0;
		offerTaps = invites = accepts = random = 0;
		searched = false;
		profiles = refreshes = pill = 0;
		lastAction = null;
		// gameStartedAt is not reset here, so an earlier game's stamp stays until the next
		// noteGameStart().
		lastActionAt = 0;
	}

	/** @param reason how the visit ended; null derives "game" or "left" from a just-started game. */
	public static void end(String reason) {
		if (!active()) {
			return;
		}
		long now = System.currentTimeMillis();
		long millis = now - startedAt;
		// The visit is cleared before the duration check, so a visit under one second closes
		// without an event.
		startedAt = 0;
		if (millis < 1000) {
			return;
		}
		if (reason == null) {
			// A game started 3 seconds before end(null) gives "game"; one started 8 seconds before
			// gives "left".
			reason = (gameStartedAt > 0 && now - gameStartedAt < 5000) ? "game" : "left";
		}
		try {
			JSONObject d = new JSONObject();
			d.put("sec", millis / 1000);
			d.put("rows", rows);
			d.put("list", list);
			d.put("offers", offers);
			d.put("offerTaps", offerTaps);
			d.put("invites", invites);
			d.put("accepts", accepts);
			d.put("random", random);
			d.put("searches", searched ? 1 : 0);
			d.put("profiles", profiles);
			d.put("refreshes", refreshes);
			d.put("pill", pill);
			d.put("end", reason);
			if ("game".equals(reason)) {
				// The value is "other" when no action was noted or the last one came 90 seconds or
				// more before the game start.
				d.put("via", lastAction != null && gameStartedAt - lastActionAt < GAME_LINK_MS
						? lastAction : "other");
			}
			SchnopsnLog.event("LOBBY_VISIT", d);
		} catch (Throwable ignored) {
		}
	}

	/** @param deepestVisibleRow the lowest (largest) visible row index. */
	public static void noteRows(int deepestVisibleRow) {
		// Keeps the deepest row seen, not the latest one.
		if (active() && deepestVisibleRow > rows) {
			rows = deepestVisibleRow;
		}
	}

	public static void noteList(int size, int offerCount) {
		if (!active()) {
			return;
		}
		if (size > list) {
			list = size;
		}
		if (offerCount > offers) {
			offers = offerCount;
		}
	}

	public static void noteSearch() {
		if (active()) {
			searched = true;
		}
	}

	public static void noteProfile() {
		if (active()) {
			profiles++;
		}
	}

	public static void noteRefresh() {
		if (active()) {
			refreshes++;
		}
	}

	public static void notePill() {
		if (active()) {
			pill++;
		}
	}

	public static void noteAction(String kind) {
		if (!active()) {
			return;
		}
		if ("offer".equals(kind)) {
			offerTaps++;
		} else if ("invite".equals(kind)) {
			invites++;
		} else if ("accept".equals(kind)) {
			accepts++;
		} else if ("random".equals(kind)) {
			random++;
		}
		// Unknown kinds bump no counter but still become lastAction.
		lastAction = kind;
		lastActionAt = System.currentTimeMillis();
	}

	public static void noteGameStart() {
		// Not gated on active(), so a game started outside a visit is still stamped.
		gameStartedAt = System.currentTimeMillis();
	}
}

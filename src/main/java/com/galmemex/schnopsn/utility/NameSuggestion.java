package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.galmemex.schnopsn.json.JSONObject;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Suggests a name for players who still carry a generic name ("Player 7",
 * "Spieler 12", or nothing at all). The suggestion is fetched from a server
 * and stored in the preferences.
 */
public final class NameSuggestion {

	public static final String SUGGESTION_URL = "https://names.example/nameSuggestion";

	private static final String PREF_NAME = "suggestedName";

	private static final int TIMEOUT_MS = 5000;

	/**
	 * Volatile because it is cleared on the HTTP callback thread and read on the caller's.
	 */
	private static volatile boolean running = false;

	private NameSuggestion() {
	}

	public static boolean isGeneric(String name) {
		if (name == null) {
			return true;
		}
		String n = name.trim();
		// Checked after trimming. "Player 7" and " spieler 12 " are generic, "Player7" is not, and
		// any one-character name is.
		return n.length() < 2 || n.equals("#PLAYER#")
				|| n.matches("(?i)(spieler|player) \\d+");
	}

	private static String stored() {
		try {
			return SchnopsnSettingsData.getInstance().getPreferences()
					.getString(PREF_NAME, "");
		} catch (Exception ignored) {
			return "";
		}
	}

	/** The stored suggestion, but only when there is a generic name to replace. */
	public static String forPrompt() {
		// Empty when the player already has a real name, even if a suggestion is stored.
		return isGeneric(SchnopsnSettingsData.getInstance().getPlayername()) ? stored() : "";
	}

	/** "suggestion" outcome and the stored "suggestedName" for the entered name. */
	public static JSONObject details(String entered) {
		JSONObject d = new JSONObject();
		d.put("suggestion", outcome(entered));
		d.put("suggestedName", stored());
		return d;
	}

	public static void logPrefilled(String name, String box) {
		JSONObject d = new JSONObject();
		d.put("name", name);
		d.put("box", box);
		SchnopsnLog.logEvent("NAME_SUGGESTION_PREFILLED", d);
	}

	/**
	 * kept | changed | none | declined: whether the player accepted the suggested
	 * pre-filled name as it stands.
	 */
	public static String outcome(String entered) {
		String s = stored();
		// No stored suggestion means "none", a null entry means "declined", and otherwise the
		// trimmed entry is compared.
		if (s.length() == 0) {
			return "none";
		}
		if (entered == null) {
			return "declined";
		}
		return s.equals(entered.trim()) ? "kept" : "changed";
	}

	public interface Listener {
		void suggested(String name);
	}

	/**
	 * Fetch a suggestion in the background; the callback runs on the GL thread. A
	 * failed or empty attempt only logs the failure and does not call the listener.
	 */
	public static void fetch(long userId, final Listener listener) {
		if (!isGeneric(SchnopsnSettingsData.getInstance().getPlayername())) {
			return;
		}
		final String have = stored();
		// A stored suggestion is reused without a request. The listener is still posted to the GL
		// thread.
		if (have.length() > 0) {
			if (listener != null) {
				Gdx.app.postRunnable(new Runnable() {
					public void run() {
						listener.suggested(have);
					}
				});
			}
			return;
		}
		// Only one request pending at a time.
		if (running) {
			return;
		}
		// Cleared on every response path, on failure and cancel, and when sending throws.
		running = true;
		try {
			String url = System.getProperty("schnopsn.nameSuggestionUrl", SUGGESTION_URL)
					+ "?app=schnopsn"
					+ "&uid=" + userId
					+ "&language=" + URLEncoder.encode(TranslationManager.getLanguage(), "UTF-8")
					+ "&locale=" + URLEncoder.encode(Locale.getDefault().toString(), "UTF-8");
			Net.HttpRequest req = new Net.HttpRequest("GET");
			req.setUrl(url);
			req.setTimeOut(TIMEOUT_MS);
			Gdx.net.sendHttpRequest(req, new Net.HttpResponseListener() {
				public void handleHttpResponse(Net.HttpResponse r) {
					// Cleared first, so a parse error below still allows a later attempt.
					running = false;
					try {
						int status = r.getStatus() != null ? r.getStatus().getStatusCode() : 0;
						String body = r.getResultAsString();
						JSONObject answer = status == 200 && body != null ? new JSONObject(body) : null;
						final String name = answer != null && answer.optBoolean("success", false)
								? answer.optString("name", "") : "";
						// Names under 2 characters are rejected, the same minimum isGeneric()
						// uses.
						if (name.length() < 2) {
							failed("http " + status);
							return;
						}
						// Stored before the listener runs, so later fetch() and forPrompt() calls
						// use it without a request.
						SchnopsnSettingsData.getInstance().syncPrefs(new SchnopsnSettingsData.PrevSyncInterface() {
							public void sync(Preferences prefs) {
								prefs.putString(PREF_NAME, name);
							}
						});
						JSONObject d = new JSONObject();
						d.put("name", name);
						d.put("language", answer.optString("language", ""));
						SchnopsnLog.logEvent("NAME_SUGGESTION_RECEIVED", d);
						if (listener != null) {
							Gdx.app.postRunnable(new Runnable() {
								public void run() {
									listener.suggested(name);
								}
							});
						}
					} catch (Throwable thr) {
						failed("parse " + thr);
					}
				}

				public void failed(Throwable thr) {
					failed("failed " + thr);
				}

				public void cancelled() {
					failed("cancelled");
				}

				private void failed(String reason) {
					running = false;
					JSONObject d = new JSONObject();
					// Reasons are cut to 120 characters; exception texts can be long.
					d.put("reason", reason.length() > 120 ? reason.substring(0, 120) : reason);
					SchnopsnLog.logEvent("NAME_SUGGESTION_FAILED", d);
				}
			});
		} catch (Throwable thr) {
			running = false;
			SchnopsnLog.v("NameSuggestion: request not sent: " + thr);
		}
	}
}

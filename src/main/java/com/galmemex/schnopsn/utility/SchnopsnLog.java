package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The app log. Every line goes to the console and into a bounded in-memory buffer of
 * SchnopsnLogEntry (sequence-numbered). Tagged calls v(tag, ..)/i(tag, ..) print only when their
 * tag bit is enabled (system property schnopsn.logtags, an int bit mask; default none).
 * Analytics calls (event, logEvent, logScreen) print the name and its JSON data.
 */
public class SchnopsnLog {

    /** Platform telemetry backend; null where the platform has none. */
    public static ITelemetry telemetry;
    /** Id of this app run, sent with telemetry. */
    public static String logSession = UUID.randomUUID().toString().substring(0, 8);
    /** Sequence number of the last log entry. */
    public static long logSequence = 0;

    private static final int MAX_ENTRIES = 1000;
    /** Longer messages are cut in the console, except for iLong. */
    private static final int MAX_LINE = 4000;

    private static final ArrayDeque<SchnopsnLogEntry> entries = new ArrayDeque<>();
    private static final Map<String, Integer> memObjects = new TreeMap<>();
    private static final int tagMask = Integer.getInteger("schnopsn.logtags", 0);

    private SchnopsnLog() {
    }

    // --- levels ---

    public static void v(String msg) {
        log("V", msg, true);
    }

    public static void v(int tag, String msg) {
        if (isTagEnabled(tag)) {
            log("V", msg, true);
        }
    }

    public static void i(String msg) {
        log("I", msg, true);
    }

    public static void i(int tag, String msg) {
        if (isTagEnabled(tag)) {
            log("I", msg, true);
        }
    }

    /** Info about a state that should not happen. */
    public static void iStrange(String msg) {
        log("STRANGE", msg, true);
    }

    /** Info that is printed in full however long it is. */
    public static void iLong(String msg) {
        log("I", msg, false);
    }

    public static void w(String msg) {
        log("W", msg, true);
    }

    public static void e(String msg) {
        log("E", msg, true);
    }

    public static void e(String msg, Throwable t) {
        log("E", msg + (t == null ? "" : "\n" + stackTrace(t)), false);
    }

    public static void e(Throwable t) {
        log("E", t == null ? "null" : stackTrace(t), false);
    }

    /** An exception that was caught and handled; tag names the place. */
    public static void caught(String tag, Exception ex) {
        log("E", "CAUGHT " + tag + ": " + (ex == null ? "null" : stackTrace(ex)), false);
    }

    public static boolean isTagEnabled(int tag) {
        return (tagMask & tag) != 0;
    }

    // --- analytics ---

    /** A product analytics event; data may be null. */
    public static void event(String name, JSONObject data) {
        log("EVENT", name + (data == null ? "" : " " + data), true);
    }

    /** An event for the event log. */
    public static void logEvent(String name, JSONObject data) {
        log("LOGEVENT", name + (data == null ? "" : " " + data), true);
    }

    /** A screen, tap or flow step. */
    public static void logScreen(String name) {
        log("SCREEN", name, true);
    }

    public static void logScreen(String name, JSONObject data) {
        log("SCREEN", name + (data == null ? "" : " " + data), true);
    }

    /** Logs the start of a session (app start) with its id. */
    public static void logSessionStart() {
        log("I", "SESSION START " + logSession + " os=" + Globals.OS + " java=" + System.getProperty("java.version"), true);
    }

    /**
     * True (and logged as SLOW event) when ms exceeds thresholdMs.
     */
    public static boolean slow(String tag, long ms, int thresholdMs) {
        if (ms <= thresholdMs) {
            return false;
        }
        JSONObject d = new JSONObject();
        d.put("ms", ms);
        d.put("threshold", thresholdMs);
        event(tag, d);
        return true;
    }

    // --- memory ---

    /** Logs the heap use with a label. */
    public static void mem(String label) {
        Runtime rt = Runtime.getRuntime();
        long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        log("MEM", label + " used=" + used + "MB total=" + rt.totalMemory() / (1024 * 1024) + "MB max="
                + rt.maxMemory() / (1024 * 1024) + "MB", true);
    }

    /** Counts live objects per tag (images, textures): created adds one, released removes one. */
    public static void registerMemObject(String tag, boolean created) {
        synchronized (memObjects) {
            int n = memObjects.getOrDefault(tag, 0) + (created ? 1 : -1);
            if (n == 0) {
                memObjects.remove(tag);
            } else {
                memObjects.put(tag, n);
            }
        }
    }

    /** Logs the live object counts registered with registerMemObject. */
    public static void memStats() {
        String s;
        synchronized (memObjects) {
            int total = 0;
            for (int n : memObjects.values()) {
                total += n;
            }
            s = "objects=" + total + " " + memObjects;
        }
        log("MEM", s, true);
    }

    // --- buffer ---

    /** Number of entries in the log buffer. */
    public static int logSize() {
        synchronized (entries) {
            return entries.size();
        }
    }

    private static void log(String level, String msg, boolean cut) {
        String text = String.valueOf(msg);
        SchnopsnLogEntry entry;
        synchronized (entries) {
            logSequence++;
            entry = new SchnopsnLogEntry(text, System.currentTimeMillis(), logSequence, level);
            entries.addLast(entry);
            if (entries.size() > MAX_ENTRIES) {
                entries.removeFirst();
            }
        }
        String line = entry.toString();
        if (cut && line.length() > MAX_LINE) {
            line = line.substring(0, MAX_LINE) + "...(" + text.length() + " chars)\n";
        }
        System.out.print(line);
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}

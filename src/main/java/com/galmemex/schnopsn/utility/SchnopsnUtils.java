/*
 * Static helpers for the game client: they fit a rectangle of a given aspect ratio into an area,
 * wrap and indent text, make random keys and hex digests, format and parse dates, measure time
 * elapsed since a date, parse and format numbers, read JSON string arrays, filter unwanted player
 * names and send a form-encoded HTTP POST. The methods keep no shared state and can be called in
 * any order. Each date helper builds its own formatter through getSDF, and httpRequest relies on
 * the private getQuery to encode its body. Many methods catch failures and return null, an empty
 * string or a sentinel, while sha256 wraps any exception in a RuntimeException.
 */
package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class SchnopsnUtils {

    /**
     * Mutable result of getFittingRect: x and y are the offsets of the fitted rectangle inside the
     * container, and width and height are its size, all in the container's units.
     */
    public static class SchnopsnRect {
        public double x;
        public double y;
        public double width;
        public double height;
    }

    /**
     * Builds a new formatter on every call, so callers never share a SimpleDateFormat, which is
     * not thread-safe. The English locale keeps month and day names the same whatever the device
     * language.
     */
    public static SimpleDateFormat getSDF(String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH);
    }

    /**
     * Fits the largest rectangle with width/height equal to relation into the container, leaves
     * marginPercent of the limiting side free at each end, and centers it. Example: width 1000,
     * height 500, relation 1.5, margin 10 gives rel 2 > 1.5, so height 400, width 600, x 200, y
     * 50. Example: 600x800 with the same ratio and margin 5 gives width 540, height 360, x 30, y
     * 220.
     */
    public static SchnopsnRect getFittingRect(double width, double height, double relation, double marginPercent) {
        double rel = width / height;

        SchnopsnRect ret = new SchnopsnRect();
        // A container wider than the target ratio is limited by its height, otherwise by its
        // width.
        if (rel > relation) {
            ret.height = height * (100f - (marginPercent * 2f)) / 100f;
            ret.width = ret.height * relation;
        } else {
            ret.width = width * (100f - (marginPercent * 2f)) / 100f;
            ret.height = ret.width / relation;
        }

        // Splits the leftover space equally on both sides, which centers the rectangle.
        ret.x = (width - ret.width) / 2f;
        ret.y = (height - ret.height) / 2f;

        return ret;
    }


    /**
     * Formats played and won counts with a truncated win percentage. Null counts become 0, and
     * zero games played gives 0% with no division. Example: 7 played, 3 won gives 300 / 7 = 42, so
     * "7:3 (42%)".
     */
    public static String ratioString(Long bummerlsplayed, Long bummerlswon) {
        if (bummerlsplayed == null) bummerlsplayed = 0L;
        if (bummerlswon == null) bummerlswon = 0L;
        try {
            long ratio = 0;
            if (bummerlsplayed > 0) ratio = (bummerlswon * 100) / bummerlsplayed;
            return "" + bummerlsplayed + ":" + bummerlswon + " (" + ratio + "%)";
        } catch (Exception ex) {
            SchnopsnLog.v("Ratio String not possible for " + bummerlsplayed + " - " + bummerlswon + " - " + SchnopsnUtils.stackTraceToString(ex));
        }
        return "";
    }

    /**
     * Prefixes every line with the given number of spaces. Example: "a\nb" with 2 gives "  a\n
     * b". Because String.split drops trailing empty strings, a trailing newline in the input is
     * not kept. Null input, or a count below 1, returns the input unchanged.
     */
    public static String addSpacesBeforeEachLine(String input, int spaces) {
        if (input == null) return input;
        if (spaces < 1) return input;

        StringBuilder indentBuilder = new StringBuilder();
        for (int i = 0; i < spaces; i++) {
            indentBuilder.append(' ');
        }
        String indent = indentBuilder.toString();

        String[] lines = input.split("\n");
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String line : lines) {
            // Rejoins the lines with a newline before every line except the first.
            if (i > 0) sb.append("\n");
            sb.append(indent).append(line);
            i++;
        }
        return sb.toString();
    }

    /**
     * Turns the last space at an index below n into a newline, so the first line ends before
     * character n. Example: "hello world foo" with n 13 starts at index 12 ('f'), finds the space
     * at 11 and gives "hello world\nfoo". Input shorter than n, or input with no such space, comes
     * back unchanged.
     */
    public static String replaceLastSpaceBeforeNthCharacter(String input, int n) {
        if (input == null || input.length() < n) return input;
        StringBuilder sb = new StringBuilder(input);
        for (int i = n - 1; i >= 0; i--) {
            if (sb.charAt(i) == ' ') {
                sb.setCharAt(i, '\n');
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Turns the first space at or after index n into a newline, so the first line holds at least n
     * characters. Example: "hello world foo" with n 6 skips to the space at 11 and gives "hello
     * world\nfoo".
     */
    public static String replaceFirstSpaceAfterNCharacters(String input, int n) {
        if (input == null || input.length() <= n) return input; // Nicht genug Zeichen

        StringBuilder sb = new StringBuilder(input);
        for (int i = n; i < sb.length(); i++) {
            if (sb.charAt(i) == ' ') {
                sb.setCharAt(i, '\n');
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Builds a random key of the given length. Positions 0, 3, 6 and so on take a lowercase
     * letter, and the other positions take any letter or digit. Zero or negative digits gives "".
     */
    public static String getAlphanumericKey(int digits) {
        String chars1 = "abcdefghijklmnopqrstuvwxyz";
        String chars2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        String out = "";
        for (int i = 0; i < digits; i++) {
            if (i % 3 == 0) {
                // Scaling the random value by ten times the alphabet size and then taking the
                // remainder keeps the index within 0 to length-1.
                int rand = (int) ((Math.random() * (double) (chars1.length()) * 10)) % (chars1.length());
                out += (char) (chars1.charAt(rand));
            } else {
                int rand = (int) ((Math.random() * (double) (chars2.length()) * 10)) % (chars2.length());
                out += (char) (chars2.charAt(rand));
            }
        }
        return out;
    }


    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters. Any failure,
     * including a null base, is rethrown unchecked.
     */
    public static String sha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes(StandardCharsets.UTF_8));
            StringBuffer hexString = new StringBuffer();

            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                // Integer.toHexString drops leading zeros, so a byte below 0x10 needs the pad to
                // stay two characters wide.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns 32 lowercase hex characters. The bytes come from the platform default charset, so
     * non-ASCII input can hash differently from sha256's UTF-8 input. If MD5 is unavailable, it
     * returns "".
     */
    public static String hashMD5(String s) {

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte b : messageDigest) {
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Renders the full stack trace as text for log messages. One overload takes Error and the
     * other takes Exception.
     */
    public static String stackTraceToString(Error e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    public static String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Reparses a date string from one pattern into another. If any argument is null, or parsing
     * fails, it returns "".
     */
    public static String convertStringDateWithFormatToFormat(String strDate, String fromFormat, String toFormat) {
        String retStrDate = "";
        if (strDate != null && fromFormat != null && toFormat != null) {
            SimpleDateFormat fromFmter = getSDF(fromFormat);
            SimpleDateFormat toFmter = getSDF(toFormat);
            try {
                Date d = fromFmter.parse(strDate);
                retStrDate = toFmter.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return retStrDate;
    }

    /**
     * Returns null instead of throwing when the date is null or the pattern is invalid, and logs
     * the cause.
     */
    public static String convertDateToFormat(Date date, String toFormat) {
        try {
            return SchnopsnUtils.getSDF(toFormat).format(date);
        } catch (Exception ex) {
            SchnopsnLog.v("Exception at convertDateToFormat "+stackTraceToString(ex));
            return null;
        }
    }

    /**
     * Returns null for a null date or pattern. An invalid pattern is not caught here, so getSDF's
     * exception reaches the caller.
     */
    public static String convertDateWithFormat(Date srcdate, String targetformat) {
        if (srcdate != null && targetformat != null) {
            SimpleDateFormat sf = getSDF(targetformat);
            return sf.format(srcdate);
        }
        return null;
    }

    /**
     * True for any non-empty string, including one made only of whitespace.
     */
    public static boolean isFilled(String s) {
        if (s == null) return false;
        return (s.length() != 0);
    }

    /**
     * Adds the value only when it is non-null, and logs rather than throws on a JSON error.
     */
    private void putNotNull(JSONObject ob, String name, Object o) {
        try {
            if (o != null) ob.put(name, o);
        } catch (JSONException ex) {
            SchnopsnLog.v(SchnopsnUtils.stackTraceToString(ex));
        }
    }

    /**
     * Encodes the map as application/x-www-form-urlencoded in keySet order, for example
     * "a=1&b=x+y". Entries with a null key or value are logged and skipped.
     */
    private static String getQuery(Map<String, String> params) throws UnsupportedEncodingException {
        final StringBuilder result = new StringBuilder();

        boolean first = true;

        for (String key : params.keySet()) {
            if(key != null && params.get(key) != null) {
                // The first flag puts "&" only between pairs that are actually written, so skipped
                // entries never leave stray separators.
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(params.get(key), "UTF-8"));
            } else {
                SchnopsnLog.v("GETQUERY: Could not find value for key " + key);
            }
        }

        return result.toString();
    }

    /**
     * POSTs params form-encoded to urlstr and returns the response body, with every line ending in
     * "\n". Any exception, including the one getInputStream throws for an error status, is logged
     * and gives null.
     */
    public static String httpRequest(String urlstr, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlstr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(8000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Asking for gzip means the response may arrive compressed, which the Content-Encoding
            // check below handles.
            conn.setRequestProperty("Accept-Encoding", "gzip");

            conn.setRequestProperty("User-Agent", "gzip");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

            OutputStream os = conn.getOutputStream();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // With null params the request goes out with an empty body.
            if (params != null) {
                writer.write(SchnopsnUtils.getQuery(params));
            }
            // The body has to be written and closed before the response is read, because reading
            // the response completes the request.
            writer.close();
            os.close();
            conn.connect();

            Reader streamReader = null;
            GZIPInputStream gzipStream = null;

            SchnopsnLog.v("connected..." + conn.getResponseCode());

            // Unpacks the response only when the server states gzip encoding, and otherwise reads
            // it as plain text.
            if ("gzip".equals(conn.getContentEncoding())) {
                gzipStream = new GZIPInputStream(conn.getInputStream());
                streamReader = new InputStreamReader(gzipStream);
            } else {
                streamReader = new InputStreamReader(conn.getInputStream());
            }

            BufferedReader reader = new BufferedReader(streamReader);
            SchnopsnLog.v("Stream gotten...");
            String line;
            StringBuilder stringBuilder = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
                SchnopsnLog.v("LINE:" + line);
            }

            reader.close();
            if (gzipStream != null) gzipStream.close();
            streamReader.close();
            if (conn.getInputStream() != null) conn.getInputStream().close();

            conn.disconnect();

            return stringBuilder.toString();

        } catch (Exception e) {
            SchnopsnLog.v("CONNERR:" + stackTraceToString(e));
        } finally {
            // Runs on both success and failure, so the connection is released even when reading
            // throws.
            if (conn != null) conn.disconnect();
        }
        return null;
    }


    /**
     * Formats a whole number with '.' grouping. Example: 1234567 gives "1.234.567".
     */
    public static String formatBigNumber(Long num) {
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setGroupingSeparator('.');
        String strange = "#,##0";
        DecimalFormat df = new DecimalFormat(strange, formatSymbols);
        return df.format(num);
    }

    /**
     * Returns the whole seconds from d until now, truncated toward zero. A null date gives
     * Long.MAX_VALUE, so it counts as infinitely old. A future date gives a negative value.
     */
    public static long secondsDiff(Date d) {
        if (d == null) return Long.MAX_VALUE;
        Date now = new Date();
        return (now.getTime() - d.getTime()) / 1000L;
    }

    /**
     * The name is lower-cased but the matcher is not, so matchers must be written in lowercase.
     * "*x*" tests containment, "x*" tests a prefix and anything else needs an exact match. A null
     * name, or one shorter than 2 characters, always matches.
     */
    public static boolean matchBadName(String in, String matcher) {
        if (in == null || in.length() < 2) return true;
        if (matcher.startsWith("*") && matcher.endsWith("*") && matcher.length() > 1) {
            return (in.toLowerCase().contains(matcher.substring(1, matcher.length() - 1)));
        } else if (matcher.endsWith("*")) {
            return (in.toLowerCase().startsWith(matcher.substring(0, matcher.length() - 1)));
        } else {
            return (in.toLowerCase().equals(matcher));
        }
    }

    /**
     * True if the name matches any pattern, either as given or trimmed. Example: "Player 7"
     * lower-cases to "player 7" and matches the prefix "player *". A null name returns true at the
     * first pattern through matchBadName, so trim is never reached.
     */
    public static boolean isBadName(String name) {
        List<String> potentialBadNames = new ArrayList<String>();
        potentialBadNames.add("1234");
        potentialBadNames.add("8079");
        potentialBadNames.add("...");
        potentialBadNames.add("*ipad*");
        potentialBadNames.add("*iphone*");
        potentialBadNames.add("*lifetab*");
        potentialBadNames.add("*one touch*");
        potentialBadNames.add("2-1050f");
        potentialBadNames.add("5022d");
        potentialBadNames.add("6037y");
        potentialBadNames.add("6039y");
        potentialBadNames.add("6045y");
        potentialBadNames.add("6050y");
        potentialBadNames.add("7048x");
        potentialBadNames.add("8050d");
        potentialBadNames.add("a0001");
        potentialBadNames.add("a1*");
        potentialBadNames.add("a3*");
        potentialBadNames.add("a5*");
        potentialBadNames.add("ags-*");
        potentialBadNames.add("alcatel*");
        potentialBadNames.add("ale-*");
        potentialBadNames.add("archos *");
        potentialBadNames.add("asdf");
        potentialBadNames.add("b1*");
        potentialBadNames.add("b3*");
        potentialBadNames.add("b5*");
        potentialBadNames.add("bah-w09");
        potentialBadNames.add("bla-l09");
        potentialBadNames.add("bln-l21");
        potentialBadNames.add("bv6000");
        potentialBadNames.add("c1*");
        potentialBadNames.add("c5*");
        potentialBadNames.add("c6*");
        potentialBadNames.add("c9*");
        potentialBadNames.add("c8*");
        potentialBadNames.add("coolpad *");
        potentialBadNames.add("cubot_note_s");
        potentialBadNames.add("d2*");
        potentialBadNames.add("d5*");
        potentialBadNames.add("d6*");
        potentialBadNames.add("e-board *");
        potentialBadNames.add("e2*");
        potentialBadNames.add("e4*");
        potentialBadNames.add("e5*");
        potentialBadNames.add("e6*");
        potentialBadNames.add("eva-l*");
        potentialBadNames.add("f3*");
        potentialBadNames.add("f5*");
        potentialBadNames.add("f8*");
        potentialBadNames.add("frd-l09");
        potentialBadNames.add("g3121");
        potentialBadNames.add("g620s-l01");
        potentialBadNames.add("g7-l01");
        potentialBadNames.add("galaxy nexus*");
        potentialBadNames.add("gigaset *");
        potentialBadNames.add("gt-*");
        potentialBadNames.add("h60-l04");
        potentialBadNames.add("hmd global*");
        potentialBadNames.add("htc*");
        potentialBadNames.add("huawei*");
        potentialBadNames.add("k010");
        potentialBadNames.add("kiw-l21");
        potentialBadNames.add("lenovo*");
        potentialBadNames.add("lg-*");
        potentialBadNames.add("lge *");
        potentialBadNames.add("lt1*");
        potentialBadNames.add("lt2*");
        potentialBadNames.add("lt3*");
        potentialBadNames.add("me173x");
        potentialBadNames.add("me302c");
        potentialBadNames.add("mediapad *");
        potentialBadNames.add("medion *");
        potentialBadNames.add("mha-l29");
        potentialBadNames.add("moto g*");
        potentialBadNames.add("mya-l41");
        potentialBadNames.add("nem-l21");
        potentialBadNames.add("nexus *");
        potentialBadNames.add("one e1003");
        potentialBadNames.add("oneplus *");
        potentialBadNames.add("p023");
        potentialBadNames.add("p10*");
        potentialBadNames.add("player");
        potentialBadNames.add("plk-l01");
        potentialBadNames.add("pra-lx1");
        potentialBadNames.add("redmi *");
        potentialBadNames.add("rne-*");
        potentialBadNames.add("s1035x");
        potentialBadNames.add("s30");
        potentialBadNames.add("s40");
        potentialBadNames.add("s50");
        potentialBadNames.add("s60");
        potentialBadNames.add("samsung*");
        potentialBadNames.add("sgp*");
        potentialBadNames.add("sla-*");
        potentialBadNames.add("slider sl101");
        potentialBadNames.add("sm-*");
        potentialBadNames.add("sony *");
        potentialBadNames.add("st18i");
        potentialBadNames.add("st21i");
        potentialBadNames.add("st25i");
        potentialBadNames.add("st27i");
        potentialBadNames.add("stf-l09");
        potentialBadNames.add("sth100-2");
        potentialBadNames.add("t1-a*");
        potentialBadNames.add("ta-10*");
        potentialBadNames.add("tab2a7-20f");
        potentialBadNames.add("tolino tab*");
        potentialBadNames.add("vie-l09");
        potentialBadNames.add("vtr-l09");
        potentialBadNames.add("vtr-l29");
        potentialBadNames.add("was-lx1");
        potentialBadNames.add("wt19i");
        potentialBadNames.add("x5");
        potentialBadNames.add("x5001");
        potentialBadNames.add("xiaomi*");
        potentialBadNames.add("xt1*");
        potentialBadNames.add("xxx");
        potentialBadNames.add("y635-l21");
        potentialBadNames.add("yoga tablet*");
        potentialBadNames.add("zte *");

        //Special Names
        potentialBadNames.add("player *");
        potentialBadNames.add("spieler *");


        // Checking the trimmed form as well catches names whose surrounding spaces would defeat
        // exact or prefix matching.
        for (String s : potentialBadNames) {
            if (matchBadName(name, s)) return true;
            if (matchBadName(name.trim(), s)) return true;
        }

        return false;
    }


    /**
     * Returns the array's items as strings, in order. A missing key, or a JSONException while
     * reading, gives null, never an empty list.
     */
    public static List<String> getStringArray(JSONObject o, String key) {
        if (o.has(key)) {
            try {
                JSONArray a = o.getJSONArray(key);
                List<String> ret = new ArrayList<String>();
                for (int i = 0; i < a.length(); i++) ret.add(a.getString(i));
                return ret;
            } catch (JSONException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null for null or unparsable text. Example: "12" gives 12, and "1.5" gives null.
     */
    public static Long stringLong(String str) {
        Long ret;
        try {
            ret = Long.parseLong(str);
        } catch (Exception ex) {
            ret = null;
        }
        return ret;
    }

    /**
     * Returns null for null or unparsable text, while forms Double.parseDouble accepts, such as
     * "NaN", parse normally.
     */
    public static Double stringDouble(String str) {
        Double ret;
        try {
            ret = Double.parseDouble(str);
        } catch (Exception ex) {
            ret = null;
        }
        return ret;
    }

    /**
     * Returns whole days elapsed, truncated. Example: 36 hours ago gives 1. A null date gives -1,
     * and a future date gives zero or a negative value.
     */
    public static Long daysDiff(Date d) {
        if (d != null) {
            Date now = new Date();
            return (now.getTime() - d.getTime()) / (1000L * 60 * 60 * 24);
        }
        return -1L;
    }

    /**
     * Same as daysDiff but in whole hours. A null date gives -1.
     */
    public static Long hoursDiff(Date d) {
        if (d != null) {
            Date now = new Date();
            return (now.getTime() - d.getTime()) / (1000L * 60 * 60);
        }
        return -1L;
    }

    /**
     * Same as daysDiff but in whole minutes. A null date gives -1.
     */
    public static Long minutesDiff(Date d) {
        if (d != null) {
            Date now = new Date();
            return (now.getTime() - d.getTime()) / (1000L * 60);
        }
        return -1L;
    }

    /**
     * Returns the raw elapsed milliseconds. A null date gives -1.
     */
    public static Long milliSecondsDiff(Date d) {
        if (d != null) {
            Date now = new Date();
            return (now.getTime() - d.getTime());
        }
        return -1L;
    }


}

/*
 * Holds a JSON array as an ordered list of values with org.json-style access. The string
 * constructor runs JSON.Parser over the text and copies the parsed array's elements into this
 * instance. The put methods append or place values: Java null becomes JSONObject.NULL, and objects
 * and doubles first pass through JSON.checkValue or JSON.checkDouble. The get methods throw
 * JSONException on a bad index or type, while the opt methods return null or a fallback. toString
 * and write render compact text, handing each element to JSON.write.
 */
package com.galmemex.schnopsn.json;

import java.util.ArrayList;
import java.util.List;

/** A JSON array with org.json (Android) semantics: coercing getters, defaulting opt* getters. */
public class JSONArray {

    /**
     * Element order is the order of appends and index puts, and the put methods hold JSON null as
     * JSONObject.NULL rather than Java null.
     */
    private final List<Object> values = new ArrayList<>();

    public JSONArray() {
    }

    /** Parses JSON text; throws JSONException when it is not a JSON array. */
    public JSONArray(String json) {
        Object v = new JSON.Parser(json).parseSingle();
        if (!(v instanceof JSONArray)) {
            throw new JSONException("Value " + json + " cannot be converted to JSONArray");
        }
        // The parsed array only carries the values: its elements are copied over and it is then
        // dropped.
        values.addAll(((JSONArray) v).values);
    }

    public int length() {
        return values.size();
    }

    // --- put ---

    /** Appends the value (null is kept as JSON null). */
    public JSONArray put(Object value) {
        // Unlike JSONObject.put, a null removes nothing. It adds an element, so length grows by
        // one and the text shows null.
        values.add(value == null ? JSONObject.NULL : JSON.checkValue(value));
        return this;
    }

    public JSONArray put(boolean value) {
        values.add(value);
        return this;
    }

    public JSONArray put(int value) {
        values.add(value);
        return this;
    }

    public JSONArray put(long value) {
        values.add(value);
        return this;
    }

    public JSONArray put(double value) {
        // Only the double overload is checked; the boolean, int and long overloads box their value
        // as it is.
        values.add(JSON.checkDouble(value));
        return this;
    }

    /** Sets the value at index, padding with JSON null when the index lies beyond the end. */
    public JSONArray put(int index, Object value) {
        if (index < 0) {
            throw new JSONException("Index " + index + " out of range");
        }
        Object v = value == null ? JSONObject.NULL : JSON.checkValue(value);
        // Pads with JSONObject.NULL up to and including index before the set. Example: with length
        // 2, put(4, v) adds three NULLs to reach size 5, then replaces index 4 with v, leaving
        // indexes 2 and 3 as JSON null.
        while (values.size() <= index) {
            values.add(JSONObject.NULL);
        }
        values.set(index, v);
        return this;
    }

    // --- get (throwing) ---

    public Object get(int index) {
        // The bounds are checked here so that the exception is a JSONException that reports the
        // valid range.
        if (index < 0 || index >= values.size()) {
            throw new JSONException("Index " + index + " out of range [0.." + values.size() + ")");
        }
        return values.get(index);
    }

    public String getString(int index) {
        return JSON.toString(get(index));
    }

    public int getInt(int index) {
        Object v = get(index);
        Integer i = JSON.toInteger(v);
        if (i == null) {
            throw JSON.typeMismatch(index, v, "int");
        }
        return i;
    }

    public JSONObject getJSONObject(int index) {
        Object v = get(index);
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        throw JSON.typeMismatch(index, v, "JSONObject");
    }

    // --- opt (defaulting) ---

    public Object opt(int index) {
        // An index out of range, including a negative one, gives null instead of throwing; a
        // stored JSON null comes back as JSONObject.NULL.
        return index < 0 || index >= values.size() ? null : values.get(index);
    }

    public String optString(int index) {
        return optString(index, "");
    }

    public String optString(int index, String fallback) {
        String s = JSON.toString(opt(index));
        return s != null ? s : fallback;
    }

    public boolean optBoolean(int index, boolean fallback) {
        Boolean b = JSON.toBoolean(opt(index));
        return b != null ? b : fallback;
    }

    public int optInt(int index, int fallback) {
        Integer i = JSON.toInteger(opt(index));
        return i != null ? i : fallback;
    }

    public long optLong(int index) {
        return optLong(index, 0L);
    }

    public long optLong(int index, long fallback) {
        Long l = JSON.toLong(opt(index));
        return l != null ? l : fallback;
    }

    public double optDouble(int index, double fallback) {
        Double d = JSON.toDouble(opt(index));
        return d != null ? d : fallback;
    }

    public JSONObject optJSONObject(int index) {
        Object v = opt(index);
        // Anything that is not an object, JSON null included, gives null.
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    // --- text ---

    /** Compact JSON text. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    void write(StringBuilder out) {
        out.append('[');
        // A comma goes before every element but the first, so an empty array writes [] and two
        // elements write [a,b].
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            JSON.write(out, values.get(i));
        }
        out.append(']');
    }
}

/*
 * Holds a JSON object as a name-to-value map that keeps insertion order, with org.json-style
 * access. The string constructor parses text with JSON.Parser and copies the parsed object's
 * entries here. The public put methods reject a null name and pass objects and doubles through
 * JSON.checkValue or JSON.checkDouble. A null value removes the name, so a lookup that returns
 * Java null means the name is absent, while NULL stands for an explicit JSON null. The get methods
 * throw JSONException for a missing name or a value that cannot be coerced; the opt methods fall
 * back instead.
 */
package com.galmemex.schnopsn.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object with org.json (Android) semantics: keys keep insertion order, getters coerce
 * ("12" reads as int 12, a number reads as its text), opt* getters return a default instead of
 * throwing, and put(name, null) removes the name.
 */
public class JSONObject {

    /** Stands for an explicit JSON null: has(name) is true and isNull(name) is true. */
    public static final Object NULL = new Object() {
        // equals also accepts Java null and hashCode is a constant 0, so NULL.equals(opt(name)) is
        // true both for an explicit JSON null and for a missing name.
        @Override
        public boolean equals(Object o) {
            return o == this || o == null;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            // Makes JSON null read as the text null wherever NULL is turned into a string.
            return "null";
        }
    };

    /**
     * The LinkedHashMap keeps names in first-insertion order, which is the order write uses.
     * Putting an existing name again replaces its value but keeps its place.
     */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public JSONObject() {
    }

    /** Parses JSON text; throws JSONException when it is not a JSON object. */
    public JSONObject(String json) {
        Object v = new JSON.Parser(json).parseSingle();
        if (!(v instanceof JSONObject)) {
            throw new JSONException("Value " + json + " cannot be converted to JSONObject");
        }
        // Copies the parsed entries in their parse order; the parsed object itself is then
        // dropped.
        values.putAll(((JSONObject) v).values);
    }

    // --- size and names ---

    public int length() {
        return values.size();
    }

    public boolean has(String name) {
        return values.containsKey(name);
    }

    /** True when the name is missing or holds JSON null. */
    public boolean isNull(String name) {
        Object v = values.get(name);
        // Compares by identity with NULL. A missing name and an explicit JSON null both count,
        // whereas has is true only for the second.
        return v == null || v == NULL;
    }

    public Iterator<String> keys() {
        // Both are views of the live map: names put later show up, and removing through the
        // iterator removes the entry.
        return values.keySet().iterator();
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    // --- put ---

    /** Stores the value; a null value removes the name. Numbers must be finite. */
    public JSONObject put(String name, Object value) {
        // A null value deletes the name instead of storing JSON null. Deleting an absent name
        // changes nothing, but a null name still throws through checkName.
        if (value == null) {
            values.remove(checkName(name));
            return this;
        }
        values.put(checkName(name), JSON.checkValue(value));
        return this;
    }

    public JSONObject put(String name, boolean value) {
        // The primitive overloads box the value and skip checkValue; only the double overload is
        // checked, through checkDouble.
        values.put(checkName(name), value);
        return this;
    }

    public JSONObject put(String name, int value) {
        values.put(checkName(name), value);
        return this;
    }

    public JSONObject put(String name, long value) {
        values.put(checkName(name), value);
        return this;
    }

    public JSONObject put(String name, double value) {
        values.put(checkName(name), JSON.checkDouble(value));
        return this;
    }

    /** Used by the parser: keeps JSON null as NULL. */
    void putRaw(String name, Object value) {
        values.put(name, value);
    }

    private static String checkName(String name) {
        // Only null is rejected; an empty name is accepted.
        if (name == null) {
            throw new JSONException("Names must be non-null");
        }
        return name;
    }

    // --- get (throwing) ---

    public Object get(String name) {
        Object v = values.get(name);
        // A Java null from the map means the name is absent. A value held as NULL passes this
        // check and is returned.
        if (v == null) {
            throw new JSONException("No value for " + name);
        }
        return v;
    }

    public String getString(String name) {
        // There is no type check here: whatever is stored, including NULL, goes to JSON.toString.
        return JSON.toString(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        Boolean b = JSON.toBoolean(v);
        // The name was found but JSON.toBoolean could not read its value. typeMismatch builds the
        // exception from the name, the value and the type asked for.
        if (b == null) {
            throw JSON.typeMismatch(name, v, "boolean");
        }
        return b;
    }

    public int getInt(String name) {
        Object v = get(name);
        Integer i = JSON.toInteger(v);
        if (i == null) {
            throw JSON.typeMismatch(name, v, "int");
        }
        return i;
    }

    public long getLong(String name) {
        Object v = get(name);
        Long l = JSON.toLong(v);
        if (l == null) {
            throw JSON.typeMismatch(name, v, "long");
        }
        return l;
    }

    public double getDouble(String name) {
        Object v = get(name);
        Double d = JSON.toDouble(v);
        if (d == null) {
            throw JSON.typeMismatch(name, v, "double");
        }
        return d;
    }

    public JSONObject getJSONObject(String name) {
        Object v = get(name);
        // Containers are not coerced: only a stored JSONObject is returned, and anything else,
        // JSON null included, is a type mismatch.
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        throw JSON.typeMismatch(name, v, "JSONObject");
    }

    public JSONArray getJSONArray(String name) {
        Object v = get(name);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        throw JSON.typeMismatch(name, v, "JSONArray");
    }

    // --- opt (defaulting) ---

    public Object opt(String name) {
        // A null name gives null here, whereas put throws for it. Every opt getter goes through
        // this lookup.
        return name == null ? null : values.get(name);
    }

    public String optString(String name) {
        // The one-argument opt getters supply their own fallbacks: the empty string here, then
        // false, 0, 0L, and NaN for optDouble.
        return optString(name, "");
    }

    public String optString(String name, String fallback) {
        String s = JSON.toString(opt(name));
        return s != null ? s : fallback;
    }

    public boolean optBoolean(String name) {
        return optBoolean(name, false);
    }

    public boolean optBoolean(String name, boolean fallback) {
        Boolean b = JSON.toBoolean(opt(name));
        return b != null ? b : fallback;
    }

    public int optInt(String name) {
        return optInt(name, 0);
    }

    public int optInt(String name, int fallback) {
        Integer i = JSON.toInteger(opt(name));
        return i != null ? i : fallback;
    }

    public long optLong(String name) {
        return optLong(name, 0L);
    }

    public long optLong(String name, long fallback) {
        Long l = JSON.toLong(opt(name));
        return l != null ? l : fallback;
    }

    public double optDouble(String name) {
        // NaN as the default lets a caller use Double.isNaN to tell a missing or unreadable value
        // from a real 0.0.
        return optDouble(name, Double.NaN);
    }

    public double optDouble(String name, double fallback) {
        Double d = JSON.toDouble(opt(name));
        return d != null ? d : fallback;
    }

    public JSONObject optJSONObject(String name) {
        Object v = opt(name);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public JSONArray optJSONArray(String name) {
        Object v = opt(name);
        return v instanceof JSONArray ? (JSONArray) v : null;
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
        out.append('{');
        boolean first = true;
        // Entries come out in map order. The flag puts a comma before every entry but the first,
        // so an empty object writes {}.
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) {
                out.append(',');
            }
            first = false;
            // Names go through JSON.quote and values through JSON.write, giving name:value pairs
            // with no added spaces.
            JSON.quote(out, e.getKey());
            out.append(':');
            JSON.write(out, e.getValue());
        }
        out.append('}');
    }
}

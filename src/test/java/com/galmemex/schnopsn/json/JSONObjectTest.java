package com.galmemex.schnopsn.json;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSONObjectTest {

    @Test
    void gettersCoerceLikeOrgJson() {
        JSONObject o = new JSONObject("{\"n\":\"12\",\"d\":\"2.5\",\"b\":\"TRUE\",\"i\":7,\"big\":9007199254740993,\"x\":1.9}");
        assertEquals(12, o.getInt("n"));
        assertEquals(12L, o.getLong("n"));
        assertEquals(2.5, o.getDouble("d"));
        assertTrue(o.getBoolean("b"));
        assertEquals("7", o.getString("i"));
        assertEquals(9007199254740993L, o.getLong("big"));
        assertEquals(1, o.getInt("x"));
        assertEquals(5, o.optInt("missing", 5));
        assertEquals("", o.optString("missing"));
        assertEquals(3L, o.optLong("b", 3L));
        assertThrows(JSONException.class, () -> o.getInt("b"));
        assertThrows(JSONException.class, () -> o.getString("missing"));
    }

    @Test
    void putNullRemovesAndJsonNullIsKept() {
        JSONObject o = new JSONObject().put("a", 1).put("b", "x");
        o.put("a", (Object) null);
        assertFalse(o.has("a"));
        assertEquals("{\"b\":\"x\"}", o.toString());

        JSONObject p = new JSONObject("{\"n\":null}");
        assertTrue(p.has("n"));
        assertTrue(p.isNull("n"));
        assertNull(p.optJSONObject("n"));
        assertEquals("{\"n\":null}", p.toString());
    }

    @Test
    void writesCompactOrderedEscapedJsonAndReadsItBack() {
        JSONArray arr = new JSONArray().put(1).put(2.0).put("q\"\\\n\u0001").put(new JSONObject());
        JSONObject o = new JSONObject().put("z", true).put("a", arr).put("obj", new StringBuilder("sb"));
        String s = o.toString();
        assertEquals("{\"z\":true,\"a\":[1,2,\"q\\\"\\\\\\n\\u0001\",{}],\"obj\":\"sb\"}", s);
        JSONObject back = new JSONObject(s);
        assertEquals("q\"\\\n\u0001", back.getJSONArray("a").getString(2));
        assertEquals(2, back.getJSONArray("a").getInt(1));
        assertEquals("[z, a, obj]", back.keySet().toString());
        assertThrows(JSONException.class, () -> new JSONObject("{\"a\":1"));
        assertThrows(JSONException.class, () -> new JSONArray("{}"));
        assertThrows(JSONException.class, () -> new JSONObject().put("nan", Double.NaN));
    }
}

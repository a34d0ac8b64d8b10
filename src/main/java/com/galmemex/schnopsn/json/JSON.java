/*
 * Implements the value conversion, JSON text writing and parsing that JSONObject and JSONArray
 * delegate to. The coercion helpers return null instead of throwing when a value cannot be
 * converted, leaving the caller to pick a default or raise typeMismatch. write and quote produce
 * compact text and recurse into JSONObject.write and JSONArray.write for nested containers. Parser
 * walks the input once with a single position index, building containers through putRaw and put,
 * and parseSingle rejects anything but whitespace after the top-level value.
 */
package com.galmemex.schnopsn.json;

/** Coercion, writing and parsing shared by JSONObject and JSONArray (org.json semantics). */
final class JSON {

    private JSON() {
    }

    // --- coercion ---

    static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only the words true and false, in any letter case, convert; text such as "1" or "yes"
        // and any number give null.
        if (value instanceof String) {
            String s = (String) value;
            if ("true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(s)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // Surrounding whitespace is trimmed, so " 2.5 " gives 2.5, and Double.valueOf also
                // accepts words like "NaN" and "Infinity".
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    static Long toLong(Object value) {
        if (value instanceof Number) {
            // Numbers are truncated toward zero: 3.9 gives 3 and -3.9 gives -3.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException ignored) {
                // not a plain integer: try as a decimal number ("12.0", "1e3")
            }
            try {
                // Fallback for decimal text: "12.0" gives 12, "1e3" gives 1000, "2.7" gives 2; a
                // value beyond the long range is clamped by the cast to Long.MAX_VALUE or
                // Long.MIN_VALUE.
                return (long) Double.parseDouble(s);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    static Integer toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        Long l = toLong(value);
        // intValue keeps only the low 32 bits of the long, so "4294967297" gives 1.
        return l == null ? null : Integer.valueOf(l.intValue());
    }

    /** Text of any value; null for a missing one. JSONObject.NULL gives "null". */
    static String toString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        // Other values go through String.valueOf, so a Double 1.0 gives "1.0", unlike
        // numberToString, which writes "1".
        return value == null ? null : String.valueOf(value);
    }

    static JSONException typeMismatch(Object where, Object value, String requiredType) {
        // A null value means the key or index was absent, so the message reports a missing value
        // rather than a wrong type.
        if (value == null) {
            return new JSONException("No value for " + where);
        }
        return new JSONException("Value " + value + " at " + where + " of type " + value.getClass().getName()
                + " cannot be converted to " + requiredType);
    }

    static double checkDouble(double d) {
        // JSON text has no form for NaN or the infinities, so these values are refused before they
        // can be stored or written.
        if (Double.isInfinite(d) || Double.isNaN(d)) {
            throw new JSONException("Forbidden numeric value: " + d);
        }
        return d;
    }

    static Object checkValue(Object value) {
        // Every Number is checked through its double value, so only floating values can fail;
        // other values pass unchanged.
        if (value instanceof Number) {
            checkDouble(((Number) value).doubleValue());
        }
        return value;
    }

    // --- writing ---

    static String numberToString(Number number) {
        double d = number.doubleValue();
        checkDouble(d);
        if (number instanceof Double || number instanceof Float) {
            // Zero equals negative zero under ==, so 1 / d, which is negative infinity only for
            // -0.0, tells the two apart.
            if (d == 0 && 1 / d < 0) {
                return "-0";
            }
            long l = number.longValue();
            // An integral floating value drops its fraction: 3.0 gives "3" while 3.5 keeps "3.5";
            // values beyond the long range fail this test because longValue clamps them, and so
            // keep Double's own text such as "1.0E20".
            if (d == (double) l) {
                return Long.toString(l);
            }
        }
        // Integer, Long and other Number types write their own toString.
        return number.toString();
    }

    static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // A quote or backslash gets a backslash in front, and the listed control
                // characters use their short escapes.
                case '"':
                case '\\':
                    out.append('\\').append(c);
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    // Remaining control characters below 0x20 and the separators U+2028 and U+2029
                    // become a backslash, a u and four lowercase hex digits, so character 0x1F
                    // becomes backslash, u, 001f.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    /** Writes one value as compact JSON; a value of no JSON type is written as the string of its toString(). */
    static void write(StringBuilder out, Object value) {
        // Both Java null and the NULL sentinel are written as the bare word null.
        if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof JSONObject) {
            ((JSONObject) value).write(out);
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).write(out);
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number) {
            out.append(numberToString((Number) value));
        } else {
            // Any other value, a String included, is quoted, so a Character 'a' is written as "a".
            quote(out, value.toString());
        }
    }

    // --- parsing ---

    /** A small recursive-descent parser for JSON text. */
    static final class Parser {
        private final String in;
        /**
         * Index of the next unread character; every reader advances it, and error messages report
         * it.
         */
        private int pos;

        Parser(String in) {
            // A null input is refused here so every later read can rely on the text being present.
            if (in == null) {
                throw new JSONException("Cannot parse null");
            }
            this.in = in;
        }

        Object parseSingle() {
            Object v = nextValue();
            // Only whitespace may follow the top-level value, so "1 2" fails here once the literal
            // stops at the space.
            if (nextClean() != -1) {
                throw error("Unexpected text after the value");
            }
            return v;
        }

        private JSONException error(String message) {
            return new JSONException(message + " at character " + pos + " of " + in);
        }

        private int nextClean() {
            while (pos < in.length()) {
                char c = in.charAt(pos);
                // Only space, tab, newline and carriage return count as whitespace; nextClean
                // peeks without consuming, leaving pos on the found character so the caller
                // decides whether to step past it.
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                    pos++;
                } else {
                    return c;
                }
            }
            return -1;
        }

        Object nextValue() {
            int c = nextClean();
            // The first significant character selects the reader; the opening brace, bracket or
            // quote is consumed here, so each reader starts just after it.
            if (c == '{') {
                pos++;
                return readObject();
            }
            if (c == '[') {
                pos++;
                return readArray();
            }
            if (c == '"') {
                pos++;
                return readString();
            }
            if (c == -1) {
                throw error("End of input");
            }
            // Numbers, true, false, null and any malformed text are all left to readLiteral.
            return readLiteral();
        }

        private JSONObject readObject() {
            JSONObject o = new JSONObject();
            // An empty object returns at once; otherwise each loop pass reads one quoted name, a
            // colon and a value.
            if (nextClean() == '}') {
                pos++;
                return o;
            }
            while (true) {
                if (nextClean() != '"') {
                    throw error("Expected a name");
                }
                pos++;
                String name = readString();
                if (nextClean() != ':') {
                    throw error("Expected ':' after " + name);
                }
                pos++;
                o.putRaw(name, nextValue());
                int c = nextClean();
                // The separator is consumed before it is checked; at the end of the input c is -1,
                // which leads to the unterminated error.
                pos++;
                if (c == '}') {
                    return o;
                }
                if (c != ',') {
                    throw error("Unterminated object");
                }
            }
        }

        private JSONArray readArray() {
            JSONArray a = new JSONArray();
            if (nextClean() == ']') {
                pos++;
                return a;
            }
            while (true) {
                // Each element goes through nextValue, so a missing element as in "[1,,2]" or
                // "[1,]" fails in readLiteral with "Expected a value".
                a.put(nextValue());
                int c = nextClean();
                pos++;
                if (c == ']') {
                    return a;
                }
                if (c != ',') {
                    throw error("Unterminated array");
                }
            }
        }

        private String readString() {
            StringBuilder sb = new StringBuilder();
            while (pos < in.length()) {
                // pos moves past each character as it is read, so on return it sits just after the
                // closing quote.
                char c = in.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                // A backslash as the final character ends the loop and leads to the
                // unterminated-string error below.
                if (pos >= in.length()) {
                    break;
                }
                char e = in.charAt(pos++);
                switch (e) {
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        // Four characters must remain after the u; fewer is an error before any
                        // parsing.
                        if (pos + 4 > in.length()) {
                            throw error("Unterminated escape sequence");
                        }
                        try {
                            // The four digits are read in base 16 and cast to one UTF-16 char, so
                            // a character outside the basic plane arrives as two escapes, each
                            // appended in turn.
                            sb.append((char) Integer.parseInt(in.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("Invalid escape sequence");
                        }
                        pos += 4;
                        break;
                    default:
                        // Any other escaped character stands for itself, which covers the escaped
                        // quote, backslash and slash.
                        sb.append(e);
                }
            }
            throw error("Unterminated string");
        }

        private Object readLiteral() {
            int start = pos;
            // A literal runs up to the next separator or whitespace, or to the end of the input.
            while (pos < in.length() && ",:]} \t\r\n".indexOf(in.charAt(pos)) < 0) {
                pos++;
            }
            String lit = in.substring(start, pos);
            // Empty means a separator stood where a value belongs, as with a leading comma.
            if (lit.isEmpty()) {
                throw error("Expected a value");
            }
            if (lit.equals("null")) {
                return JSONObject.NULL;
            }
            if (lit.equals("true")) {
                return Boolean.TRUE;
            }
            if (lit.equals("false")) {
                return Boolean.FALSE;
            }
            char first = lit.charAt(0);
            // Text starting with a digit or a minus is treated as a number; any other unknown word
            // falls to the error at the end.
            if ((first >= '0' && first <= '9') || first == '-') {
                try {
                    if (lit.indexOf('.') < 0 && lit.indexOf('e') < 0 && lit.indexOf('E') < 0) {
                        long l = Long.parseLong(lit);
                        // Integer text becomes an Integer when it fits in 32 bits, else a Long:
                        // "42" gives Integer 42 and "3000000000" gives Long 3000000000.
                        if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                            return (int) l;
                        }
                        return l;
                    }
                    // A decimal point or an exponent always yields a Double, so "1.0" parses as
                    // Double 1.0.
                    return Double.valueOf(lit);
                } catch (NumberFormatException ex) {
                    // a number too long for a long
                    try {
                        // Reached when Long.parseLong fails, for example on a 20-digit integer,
                        // which then becomes a Double; text that is not a number at all, like "-x"
                        // or "1.2.3", still fails here.
                        return Double.valueOf(lit);
                    } catch (NumberFormatException ex2) {
                        throw error("Invalid number " + lit);
                    }
                }
            }
            // Literal matching is case-sensitive, so words such as "True" or "nul" end here.
            throw error("Unexpected literal " + lit);
        }
    }
}

package com.galmemex.schnopsn.json;

/** Thrown for malformed JSON text, a missing key or a value that cannot be coerced to the type asked for. */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}

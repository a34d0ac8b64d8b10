/*
 * Holds one text overlay of an ad, read from JSON. Missing numeric keys fall back to 0, except the
 * text size, which defaults to 5. A missing text becomes null.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

public class HouseAdText {
    String text;

    long textfractionx;
    long textfractiony;
    long textsize;
    long textcolor;

    public HouseAdText(JSONObject oba) {
        this.text = oba.optString("text",null);

        this.textfractionx = oba.optLong("textfractionx",0);
        this.textfractiony = oba.optLong("textfractiony",0);
        // The text size is the only numeric field with a non-zero default.
        this.textsize = oba.optLong("textsize",5);
        this.textcolor = oba.optLong("textcolor",0);
    }

    public String getText() {
        return text;
    }

    public long getTextfractionx() {
        return textfractionx;
    }

    public long getTextfractiony() {
        return textfractiony;
    }

    public long getTextsize() {
        return textsize;
    }

    public long getTextcolor() {
        return textcolor;
    }
}

/*
 * Parses a promotional ad definition from a JSON object into read-only fields and a list of text
 * overlays, each built by HouseAdText. Missing string keys become null, a missing expiry becomes
 * -1, and a missing "text" key leaves the list empty.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HouseAd {
    String type;
    String funnelcode;
    String creative;
    String namedAd;
    String namedAdURL;
    Long expireTime;
    String url;
    List<HouseAdText> text = new ArrayList<>();

    public HouseAd(JSONObject oba) {
        // The explicit null default keeps absent keys null instead of empty strings, so callers
        // can test for null.
        this.type = oba.optString("type",null);
        this.funnelcode = oba.optString("funnelcode",null);
        this.creative = oba.optString("creative",null);
        this.namedAd = oba.optString("namedAd",null);
        this.namedAdURL = oba.optString("namedAdURL",null);
        this.url = oba.optString("url",null);
        // The constructor always sets expireTime, to -1 when the key is missing, so it is never
        // null afterwards.
        this.expireTime = oba.optLong("expireTime",-1);

        if (oba.has("text")) {
            // getJSONArray and getJSONObject expect "text" to be an array of objects. Overlays
            // keep their array order.
            JSONArray arr = oba.getJSONArray("text");
            for (int i = 0; i < arr.length(); i++) {
                HouseAdText m = new HouseAdText(arr.getJSONObject(i));
                this.text.add(m);
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getFunnelcode() {
        return funnelcode;
    }

    public String getCreative() {
        return creative;
    }

    public List<HouseAdText> getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public String getNamedAd() {
        return namedAd;
    }

    public String getNamedAdURL() {
        return namedAdURL;
    }
}

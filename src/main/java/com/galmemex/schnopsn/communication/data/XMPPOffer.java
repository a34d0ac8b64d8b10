/*
 * Holds one plain offer read from a JSON object: credit amount, old and new price, expiry time,
 * name, product ids, a background reference, a type code and a multiplier for the old product. All
 * values are set in the constructor and read through getters.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

public class XMPPOffer {

    /**
     * The fields are package-private, so other classes in this package can read or change them
     * directly.
     */
    Long credits;
    Double oldPrice;
    Double newPrice;
    Long expireTime;
    String offerName;
    String offerProduct;
    String background;
    Long type;
    String oldProduct;
    float oldProductMulti = 1;

    public XMPPOffer(JSONObject jObject)  {
        this.credits = jObject.optLong("credits");
        this.expireTime = jObject.optLong("expireTime");
        this.oldPrice = jObject.optDouble("oldPrice");
        this.newPrice = jObject.optDouble("newPrice");
        // The text fields default to empty strings, while the numeric fields use the reader's own
        // defaults.
        this.offerName = jObject.optString("offerName", "");
        this.offerProduct = jObject.optString("offerProduct", "");
        this.oldProduct = jObject.optString("oldProduct", "");
        this.type = jObject.optLong("type");
        this.oldProductMulti = jObject.optLong("oldProductMulti");
        this.background = jObject.optString("background", "");
    }

    public Long getCredits() {
        return credits;
    }

    public Double getOldPrice() {
        return oldPrice;
    }

    public Double getNewPrice() {
        return newPrice;
    }

    public Long getType() {
        return type;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public String getOfferProduct() {
        return offerProduct;
    }

    public String getBackground() {
        return background;
    }

    public String getOldProduct() {
        return oldProduct;
    }

    public float getOldProductMulti() {
        return oldProductMulti;
    }
}

/*
 * Tracks how many of one emoji the user holds, plus its price and packet size. Objects are built
 * empty or from a server JSON object. toJSON sends back only the emoji and its count, and
 * updateFromJSON applies count updates that belong to the same emoji.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

public class EmojiInventory {
    String emoji;
    /**
     * These defaults apply only to the no-argument constructor. The JSON constructor uses -1 for a
     * missing inventory or price.
     */
    int inventory = 0;
    int price = 100;
    int packetSize = 10;

    public EmojiInventory() {
    }

    public EmojiInventory(JSONObject jObject) {
        this.emoji = jObject.getString("emoji");
        this.inventory = jObject.optInt("inventory", -1);
        this.price = jObject.optInt("price", -1);
        this.packetSize = jObject.optInt("packetSize", 10);
    }

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    /**
     * Price and packetSize are left out of the result.
     */
    public JSONObject toJSON() {
        JSONObject ob = new JSONObject();
        ob.put("emoji", this.emoji);
        ob.put("inventory", this.inventory);
        return ob;
    }

    public void updateFromJSON(JSONObject ob) {
        if (ob.has("emoji")) {
            String e = ob.getString("emoji");
            // An update for a different emoji, or one with no "emoji" key, leaves the inventory
            // unchanged.
            if (e.equals(this.emoji)) {
                this.inventory = ob.getInt("inventory");
            }
        }
    }

}

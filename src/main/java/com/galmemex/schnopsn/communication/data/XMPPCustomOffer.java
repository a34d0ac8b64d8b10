/*
 * Turns one custom offer JSON object into fixed fields that drive the drawing of an offer canvas:
 * image layers, buy buttons, a countdown box and a close button. Buttons are normalized into a
 * list of Action entries. They come from the actions array, using top-level fields to fill gaps;
 * if that array yields no entries, they come from the top-level primary and secondary fields. The
 * list is never empty after construction, so the primary-button accessors read entry 0 without a
 * check. Button text lookups try the requested language, then English, and for the primary button
 * finally a translated default.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class XMPPCustomOffer {
    /**
     * One buy button: its product, an optional rectangle, per-language label text and optional
     * up/down image URLs, all fixed at construction.
     */
    public static final class Action {
        public final int index;

        public final String productId;
        public final boolean hasRect;
        public final float x;
        public final float y;
        public final float w;
        public final float h;
        public final Map<String, String> buyButtonText = new HashMap<>();
        public final String upUrl;
        public final String downUrl;

        /**
         * Any argument may be null and then yields an empty product, no text or no faces. A
         * rectangle counts only when both w and h are above zero; otherwise all four coordinates
         * are zero and hasRect is false, so {x:10,y:20,w:0,h:50} is ignored.
         */
        Action(int index, String productId, JSONObject rect, JSONObject text, JSONObject faces) {
            this.index = index;
            this.productId = productId != null ? productId : "";
            if (rect != null && rect.optDouble("w", 0.0) > 0.0 && rect.optDouble("h", 0.0) > 0.0) {
                hasRect = true;
                x = (float) rect.optDouble("x", 0.0);
                y = (float) rect.optDouble("y", 0.0);
                w = (float) rect.optDouble("w", 0.0);
                h = (float) rect.optDouble("h", 0.0);
            } else {
                hasRect = false;
                x = y = w = h = 0;
            }

            if (text != null) {
                Iterator<String> it = text.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = text.optString(key, "");
                    // Empty labels are dropped so that lookups treat them like missing ones.
                    if (value.length() > 0) this.buyButtonText.put(key, value);
                }
            }

            String up = faces != null ? faces.optString("up", "") : "";
            String down = faces != null ? faces.optString("down", "") : "";
            this.upUrl = up;
            // Without its own down face the pressed state reuses the up face, so only upUrl
            // decides whether faces exist.
            this.downUrl = down.length() > 0 ? down : up;
        }

        public boolean hasProduct() { return productId.length() > 0; }
        public boolean hasFaces() { return upUrl.length() > 0; }
    }

    private final long templateId;
    private final String name;
    private final String productId;
    private final String referenceProductId;
    private final String lang;
    private final String currency;
    private final int canvasWidth;
    private final int canvasHeight;
    /**
     * layerUrls and layerKinds are filled together, so index i in both refers to the same layer.
     */
    private final List<String> layerUrls = new ArrayList<>();
    private final List<String> layerKinds = new ArrayList<>();
    /**
     * Kinds listed apart from the layers; hasLayerKind consults them alongside layerKinds.
     */
    private final List<String> compositedKinds = new ArrayList<>();
    // Per-action button metadata. Covers the legacy top-level "button"/
    // "secondaryButton" fields (two-button offers) AND the newer pattern where
    // each action carries its own "button".
    private final List<Action> actions = new ArrayList<>();
    // Visual style of the buy button: "pill" (default), "ghost" or "image".
    private final String buttonStyle;
    private final String offerType;
    private final String group;
    /**
     * True only when the box has positive width and height; otherwise the time fields below hold
     * neutral defaults.
     */
    private final boolean hasTimeRemaining;
    private final float timeX;
    private final float timeY;
    private final float timeW;
    private final float timeH;
    private final float timeFontSize;
    private final String timeColor;
    private final String timeTextAlign;
    private final String timeVerticalAlign;
    private final boolean hasCloseButton;
    private final float closeX;
    private final float closeY;
    private final float closeW;
    private final float closeH;
    private final int timeLimitSeconds;

    /**
     * Every value is read with an explicit default, so missing keys give empty strings, zeros or
     * the listed fallbacks.
     */
    public XMPPCustomOffer(JSONObject jObject) {
        templateId = jObject.optLong("templateId");
        name = jObject.optString("name", "");
        productId = jObject.optString("productId", "");
        referenceProductId = jObject.optString("referenceProductId", "");
        lang = jObject.optString("lang", "");
        currency = jObject.optString("currency", "");
        canvasWidth = jObject.optInt("canvasWidth", 0);
        canvasHeight = jObject.optInt("canvasHeight", 0);

        JSONArray layers = jObject.optJSONArray("layers");
        if (layers != null) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.optJSONObject(i);
                // Non-object entries are skipped.
                if (layer == null) continue;

                String url = layer.optString("url", "");
                // Layers without a URL are dropped entirely, so their kind is not recorded either.
                if (url.length() > 0) {
                    layerUrls.add(url);
                    layerKinds.add(layer.optString("kind", ""));
                }
            }
        }

        JSONArray composited = jObject.optJSONArray("compositedKinds");
        if (composited != null) {
            for (int i = 0; i < composited.length(); i++) {
                String kind = composited.optString(i, "");
                if (kind.length() > 0) compositedKinds.add(kind);
            }
        }

        // Walk actions[]. Each action carries its own optional button fields;
        // for the first two actions, missing ones fall back to the top-level
        // fields. Actions after the first are kept only if they have a button rect.
        JSONArray actionsJson = jObject.optJSONArray("actions");
        if (actionsJson != null) {
            for (int i = 0; i < actionsJson.length(); i++) {
                JSONObject a = actionsJson.optJSONObject(i);
                if (a == null) continue;
                JSONObject rect = a.optJSONObject("button");
                // "button" wins over "buttonRect" when both are present.
                if (rect == null) rect = a.optJSONObject("buttonRect");
                JSONObject text = a.optJSONObject("buyButtonText");
                JSONObject faces = a.optJSONObject("buttonImages");

                // The fallback is chosen by how many actions were kept, not by array position.
                // Skipped or rejected entries therefore do not shift it: for [null, {...}] the
                // second entry becomes action 0 and gets the top-level button fields.
                if (actions.size() == 0) {
                    if (rect == null) rect = jObject.optJSONObject("button");
                    if (text == null) text = jObject.optJSONObject("buyButtonText");
                    if (faces == null) faces = jObject.optJSONObject("buttonImages");
                } else if (actions.size() == 1) {
                    // Secondary action falls back to the legacy secondaryButton fields.
                    if (rect == null) rect = jObject.optJSONObject("secondaryButton");
                    if (text == null) text = jObject.optJSONObject("secondaryBuyButtonText");
                    if (faces == null) faces = jObject.optJSONObject("secondaryButtonImages");
                }
                // Using the list size as the index keeps indices 0..n-1 equal to list positions,
                // which getAction relies on.
                Action action = new Action(
                    actions.size(),
                    a.optString("productId", ""),
                    rect,
                    text,
                    faces
                );
                // The first action is kept even without a rectangle; later ones need one. When a
                // candidate for slot 1 is rejected, the size stays 1, so the next entry again
                // receives the secondary fallbacks.
                if (actions.size() > 0 && !action.hasRect) continue;
                actions.add(action);
            }
        }

        // Reached when actions is absent or held no object entries.
        if (actions.isEmpty()) {
            actions.add(new Action(
                0,
                productId,
                jObject.optJSONObject("button"),
                jObject.optJSONObject("buyButtonText"),
                jObject.optJSONObject("buttonImages")
            ));

            String secondaryProductId = jObject.optString("secondaryProductId", "");
            JSONObject secondaryButton = jObject.optJSONObject("secondaryButton");
            if (secondaryProductId.length() > 0 && secondaryButton != null) {
                Action secondary = new Action(
                    1,
                    secondaryProductId,
                    secondaryButton,
                    jObject.optJSONObject("secondaryBuyButtonText"),
                    jObject.optJSONObject("secondaryButtonImages")
                );
                if (secondary.hasRect) {
                    actions.add(secondary);
                }
            }
        }
        buttonStyle = jObject.optString("buttonStyle", "pill");

        offerType = jObject.optString("offerType", "");
        group = jObject.optString("group", "");

        JSONObject timeRemaining = jObject.optJSONObject("timeRemaining");
        JSONObject timeBox = timeRemaining != null ? timeRemaining.optJSONObject("box") : null;
        // Only width and height are checked; x and y may legitimately be zero.
        if (timeBox != null && timeBox.optDouble("w", 0.0) > 0.0 && timeBox.optDouble("h", 0.0) > 0.0) {
            hasTimeRemaining = true;
            timeX = (float) timeBox.optDouble("x", 0.0);
            timeY = (float) timeBox.optDouble("y", 0.0);
            timeW = (float) timeBox.optDouble("w", 0.0);
            timeH = (float) timeBox.optDouble("h", 0.0);
            // Font size, color and alignment are read only for a valid box; without one the font
            // size stays 0.
            timeFontSize = (float) timeRemaining.optDouble("fontSize", 32.0);
            timeColor = timeRemaining.optString("color", "#ffffff");
            timeTextAlign = timeRemaining.optString("textAlign", "center");
            timeVerticalAlign = timeRemaining.optString("textVerticalAlign", "center");
        } else {
            hasTimeRemaining = false;
            timeX = timeY = timeW = timeH = 0;
            timeFontSize = 0;
            timeColor = "#ffffff";
            timeTextAlign = "center";
            timeVerticalAlign = "center";
        }

        JSONObject close = jObject.optJSONObject("closeButton");
        // Same positive width and height rule as the button and time boxes.
        if (close != null && close.optDouble("w", 0.0) > 0.0 && close.optDouble("h", 0.0) > 0.0) {
            hasCloseButton = true;
            closeX = (float) close.optDouble("x", 0.0);
            closeY = (float) close.optDouble("y", 0.0);
            closeW = (float) close.optDouble("w", 0.0);
            closeH = (float) close.optDouble("h", 0.0);
        } else {
            hasCloseButton = false;
            closeX = closeY = closeW = closeH = 0;
        }

        timeLimitSeconds = jObject.optInt("timeLimitSeconds", 0);
    }

    public long getTemplateId() { return templateId; }
    public String getName() { return name; }
    public String getProductId() { return productId; }
    public String getReferenceProductId() { return referenceProductId; }
    public boolean hasReferenceProductId() { return referenceProductId != null && referenceProductId.length() > 0; }
    public String getLang() { return lang; }
    public String getCurrency() { return currency; }
    public int getCanvasWidth() { return canvasWidth; }
    public int getCanvasHeight() { return canvasHeight; }
    /**
     * Hands out the internal list itself, so changes by a caller alter this offer.
     */
    public List<String> getLayerUrls() { return layerUrls; }
    public boolean hasLayers() { return !layerUrls.isEmpty(); }
    public boolean hasLayerKind(String kind) {
        return layerKinds.contains(kind) || compositedKinds.contains(kind);
    }
    public List<Action> getActions() { return actions; }
    public int getActionCount() { return actions.size(); }
    /**
     * Out-of-range indices give null instead of throwing; the accessors below check for it.
     */
    public Action getAction(int index) {
        return index >= 0 && index < actions.size() ? actions.get(index) : null;
    }
    // Accessors for the primary (action 0) button.
    private Action primary() { return actions.get(0); }
    /**
     * Safe to call unchecked because the constructor always leaves at least one action.
     */
    public boolean hasButtonRect() { return primary().hasRect; }
    public float getButtonX() { return primary().x; }
    public float getButtonY() { return primary().y; }
    public float getButtonW() { return primary().w; }
    public float getButtonH() { return primary().h; }
    public String getSecondaryProductId() {
        Action a = getAction(1);
        return a == null ? "" : a.productId;
    }
    public boolean hasSecondaryProduct() {
        Action a = getAction(1);
        // Action 1 counts only with both a product id and a rectangle.
        return a != null && a.hasProduct() && a.hasRect;
    }
    public boolean isGhostButtonStyle() {
        return "ghost".equalsIgnoreCase(buttonStyle);
    }
    public boolean isImageButtonStyle() {
        // Image style is honored only when the primary button has an up face; otherwise this
        // returns false even for "image".
        return "image".equalsIgnoreCase(buttonStyle) && primary().hasFaces();
    }
    public String getButtonUpUrl() { return primary().upUrl; }
    public String getButtonDownUrl() { return primary().downUrl; }
    /**
     * An action without faces, or an invalid index, borrows the primary button's images.
     */
    public String getActionUpUrl(int index) {
        Action a = getAction(index);
        return a != null && a.hasFaces() ? a.upUrl : primary().upUrl;
    }
    public String getActionDownUrl(int index) {
        Action a = getAction(index);
        return a != null && a.hasFaces() ? a.downUrl : primary().downUrl;
    }
    /**
     * Empty unless the image style is active. Otherwise it lists distinct non-empty URLs, up
     * before down, per action in order; if the primary has only up face a and action 1 has no
     * faces, the result is just [a].
     */
    public List<String> getButtonImageUrls() {
        List<String> urls = new ArrayList<>();
        if (!isImageButtonStyle()) return urls;
        for (int i = 0; i < actions.size(); i++) {
            String up = getActionUpUrl(i);
            String down = getActionDownUrl(i);
            if (up.length() > 0 && !urls.contains(up)) urls.add(up);
            if (down.length() > 0 && !urls.contains(down)) urls.add(down);
        }
        return urls;
    }
    /**
     * "Explicit" means the text comes from the offer data in the requested language or English,
     * not from the translated default.
     */
    public boolean hasExplicitBuyText(String langCode) {
        return hasText(primary().buyButtonText, langCode);
    }
    /**
     * Falls back to the primary button's text when the action has none.
     */
    public boolean hasExplicitActionBuyText(int index, String langCode) {
        Action a = getAction(index);
        if (a != null && hasText(a.buyButtonText, langCode)) return true;
        return hasExplicitBuyText(langCode);
    }
    private static boolean hasText(Map<String, String> table, String langCode) {
        // A null language code skips straight to the English entry.
        if (langCode != null) {
            String v = table.get(langCode);
            if (v != null && v.length() > 0) return true;
        }
        String en = table.get("en");
        return en != null && en.length() > 0;
    }
    public String getOfferType() { return offerType; }
    public String getGroup() { return group; }
    /**
     * Index 0 and invalid indices go directly to the primary lookup. Other actions try their own
     * text in the requested language, then English, before falling back to the primary.
     */
    public String getLocalizedActionBuyText(int index, String langCode) {
        Action a = getAction(index);
        if (a != null && index > 0) {
            if (langCode != null) {
                String v = a.buyButtonText.get(langCode);
                if (v != null && v.length() > 0) return v;
            }
            String en = a.buyButtonText.get("en");
            if (en != null && en.length() > 0) return en;
        }
        return getLocalizedBuyText(langCode);
    }
    public boolean hasCloseButton() { return hasCloseButton; }
    public float getCloseX() { return closeX; }
    public float getCloseY() { return closeY; }
    public float getCloseW() { return closeW; }
    public float getCloseH() { return closeH; }
    public boolean hasTimeRemaining() { return hasTimeRemaining; }
    public float getTimeX() { return timeX; }
    public float getTimeY() { return timeY; }
    public float getTimeW() { return timeW; }
    public float getTimeH() { return timeH; }
    public float getTimeFontSize() { return timeFontSize; }
    public String getTimeColor() { return timeColor; }
    public String getTimeTextAlign() { return timeTextAlign; }
    public String getTimeVerticalAlign() { return timeVerticalAlign; }
    public int getTimeLimitSeconds() { return timeLimitSeconds; }

    /**
     * Order: requested language, then English, then the shared translation key, so a non-empty
     * label is expected even with no text in the data.
     */
    public String getLocalizedBuyText(String langCode) {
        Map<String, String> buyButtonText = primary().buyButtonText;
        if (langCode != null) {
            String v = buyButtonText.get(langCode);
            if (v != null && v.length() > 0) return v;
        }

        String en = buyButtonText.get("en");
        if (en != null && en.length() > 0) return en;

        return TranslationManager.translate("specialOfferButton");
    }
}

/*
 * Turns the raw tokens of a spin-wheel segment into immutable typed segments and gives each one a
 * short label to draw on the wheel. parse checks the trimmed token in a fixed order: the
 * "PREMIUM_" prefix, then "SPECIALOFFER_", then the exact tournament tokens, then an integer
 * credit amount. Anything left over becomes a zero-credit segment. Only the value field that
 * matches the type is set; the others stay 0 or null.
 */
package com.galmemex.schnopsn.communication.data;

/**
 * Represents a single segment on the spin wheel.
 * Contains the segment type, raw token, and convenience getters for display and application.
 */
public class WheelSegment {

    /**
     * Each constant stands for one token family that parse recognises. CREDITS also takes null,
     * blank and unrecognised tokens.
     */
    public enum SegmentType {
        CREDITS,
        PREMIUM,
        SPECIAL_OFFER,
        TOURNEY_DAILY,
        TOURNEY_WEEKLY,
        TOURNEY_MONTHLY
    }

    private final SegmentType type;
    private final String rawToken;
    /**
     * Non-zero only for CREDITS segments. premiumDays is used only by PREMIUM, and offerProduct is
     * non-null only for SPECIAL_OFFER.
     */
    private final int creditValue;
    private final int premiumDays;
    private final String offerProduct;

    /**
     * Private, so every instance comes from parse. All fields are final, so a segment cannot
     * change after it is built.
     */
    private WheelSegment(SegmentType type, String rawToken, int creditValue, int premiumDays, String offerProduct) {
        this.type = type;
        this.rawToken = rawToken;
        this.creditValue = creditValue;
        this.premiumDays = premiumDays;
        this.offerProduct = offerProduct;
    }

    /**
     * Parse a raw token (e.g. "30", "PREMIUM_5", "SPECIALOFFER_<product>",
     * or tournament tokens) into a WheelSegment.
     */
    public static WheelSegment parse(String token) {
        // A null or blank token becomes 0 credits with raw token "0", so the original blank text
        // is not kept.
        if (token == null || token.trim().isEmpty()) {
            return credits(0, "0");
        }

        // The trimmed text is also what gets stored as rawToken, so " 30 " is stored as "30".
        token = token.trim();

        if (token.startsWith("PREMIUM_")) {
            int days;
            try {
                // "PREMIUM_5" gives 5 days. A suffix that is not a number, such as "PREMIUM_x",
                // still gives a PREMIUM segment, with 0 days.
                days = Integer.parseInt(token.substring("PREMIUM_".length()));
            } catch (NumberFormatException e) {
                days = 0;
            }
            return new WheelSegment(SegmentType.PREMIUM, token, 0, days, null);
        }

        if (token.startsWith("SPECIALOFFER_")) {
            // Everything after the prefix is the product, so "SPECIALOFFER_" alone gives an empty
            // product string.
            String product = token.substring("SPECIALOFFER_".length());
            return new WheelSegment(SegmentType.SPECIAL_OFFER, token, 0, 0, product);
        }

        // These matches are exact and case-sensitive, so "tourney_daily" falls through and becomes
        // a zero-credit segment.
        if (token.equals("TOURNEY_DAILY")) {
            return new WheelSegment(SegmentType.TOURNEY_DAILY, token, 0, 0, null);
        }
        if (token.equals("TOURNEY_WEEKLY")) {
            return new WheelSegment(SegmentType.TOURNEY_WEEKLY, token, 0, 0, null);
        }
        if (token.equals("TOURNEY_MONTHLY")) {
            return new WheelSegment(SegmentType.TOURNEY_MONTHLY, token, 0, 0, null);
        }

        // Fallback: numeric credits value
        try {
            // "30" gives 30 credits, and a signed value such as "-5" parses to -5. Text that is
            // not a number, or an integer out of range, gives 0 credits but keeps the raw token.
            int val = Integer.parseInt(token);
            return credits(val, token);
        } catch (NumberFormatException e) {
            return credits(0, token);
        }
    }

    private static WheelSegment credits(int value, String raw) {
        return new WheelSegment(SegmentType.CREDITS, raw, value, 0, null);
    }

    public SegmentType getType() {
        return type;
    }

    public String getRawToken() {
        return rawToken;
    }

    public int getCreditValue() {
        return creditValue;
    }

    public int getPremiumDays() {
        return premiumDays;
    }

    public String getOfferProduct() {
        return offerProduct;
    }

    public boolean isCredit() {
        return type == SegmentType.CREDITS;
    }

    public boolean isPremium() {
        return type == SegmentType.PREMIUM;
    }

    public boolean isSpecialOffer() {
        return type == SegmentType.SPECIAL_OFFER;
    }

    public boolean isTournament() {
        return type == SegmentType.TOURNEY_DAILY
                || type == SegmentType.TOURNEY_WEEKLY
                || type == SegmentType.TOURNEY_MONTHLY;
    }

    /**
     * Display label for rendering on the wheel.
     */
    public String getDisplayLabel() {
        // A premium segment shows only its day count, so "PREMIUM_5" and "5" both render as "5".
        // Use getType to tell them apart.
        switch (type) {
            case CREDITS:
                return String.valueOf(creditValue);
            case PREMIUM:
                return String.valueOf(premiumDays);
            case SPECIAL_OFFER:
                return "%";
            case TOURNEY_DAILY:
                return "Daily";
            case TOURNEY_WEEKLY:
                return "Weekly";
            case TOURNEY_MONTHLY:
                return "Monthly";
            default:
                return rawToken;
        }
    }

    @Override
    public String toString() {
        return "WheelSegment{type=" + type + ", raw=" + rawToken + "}";
    }
}

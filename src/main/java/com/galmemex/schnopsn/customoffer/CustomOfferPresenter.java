package com.galmemex.schnopsn.customoffer;

import com.badlogic.gdx.graphics.Color;
import com.galmemex.schnopsn.communication.data.XMPPCustomOffer;
import com.galmemex.schnopsn.utility.Globals;

/**
 * Presentation-math helper for the custom offer screen: letterboxing of the
 * background canvas and mapping of canvas rects into world coordinates.
 */
public final class CustomOfferPresenter {

    private CustomOfferPresenter() {}

    /**
     * Fit box + scale used to letterbox the background image into the area
     * between the top gap and the bottom gap.
     */
    public static final class Fit {
        public final float x, y, width, height, scale;

        public Fit(float x, float y, float width, float height, float scale) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }
    }

    /**
     * Axis-aligned rectangle in libGDX world coordinates. {@code x} and
     * {@code y} are the bottom-left corner.
     */
    public static final class Rect {
        public final float x, y, width, height;

        public Rect(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Compute the letterbox fit of a canvas of (canvasW x canvasH) into the
     * central region between a top strip and a bottom strip. Preserves
     * aspect ratio; without canvas dimensions the whole region is used at
     * scale 1.
     */
    public static Fit letterbox(int canvasW, int canvasH, float topStripHeight, float bottomStripHeight) {
        // Example: a 480 x 700 area with a 960 x 1000 canvas gives scale min(0.5, 0.7) = 0.5 and a
        // 480 x 500 fit box.
        float available_w = Globals.WORLD_WIDTH;
        float available_h = Globals.WORLD_HEIGHT - topStripHeight - bottomStripHeight;
        float scale;
        float w, h;
        // A non-positive dimension means there is no canvas metadata, so the box fills the whole
        // area between the strips.
        if (canvasW <= 0 || canvasH <= 0) {
            scale = 1.0f;
            w = available_w;
            h = available_h;
        } else {
            scale = Math.min(available_w / (float) canvasW, available_h / (float) canvasH);
            w = canvasW * scale;
            h = canvasH * scale;
        }
        // Centres horizontally. With a width-limited scale, as in the example, x is 0.
        float x = (available_w - w) / 2.0f;
        // Sit the fit just under the top strip; libGDX y grows up so this
        // anchors the bottom-left of the fit box at (worldH - top - h).
        float y = Globals.WORLD_HEIGHT - topStripHeight - h;
        return new Fit(x, y, w, h, scale);
    }

    /**
     * Map a canvas-top-left rect into world coords via the shared scale
     * factor.
     */
    public static Rect mapCanvasRect(Fit fit, float canvasX, float canvasY, float canvasW, float canvasH) {
        // A non-positive scale falls back to 1 so mapped rects never collapse to zero size.
        float s = fit.scale > 0 ? fit.scale : 1.0f;
        float w = canvasW * s;
        float h = canvasH * s;
        float x = fit.x + canvasX * s;
        // Canvas Y grows top-down; world Y grows bottom-up. Invert so the
        // canvas's top edge maps to world y = fit.y + fit.height, and its
        // bottom edge to world y = fit.y.
        float y = fit.y + fit.height - (canvasY + canvasH) * s;
        return new Rect(x, y, w, h);
    }

    /**
     * Fallback primary-button rect used when the offer does not supply one.
     * Width is min(66% fit width, 50% world width) and it sits 40px above
     * the fit's bottom edge, horizontally centred.
     */
    public static Rect defaultButtonRect(Fit fit, float buttonHeight) {
        // Caps the width on wide fits. Unlike the mapped rects, this rect is positioned in world
        // units, not canvas pixels.
        float bw = Math.min(fit.width * 0.66f, Globals.WORLD_WIDTH * 0.5f);
        float bh = buttonHeight;
        float bx = Globals.WORLD_WIDTH / 2.0f - bw / 2.0f;
        float by = fit.y + 40.0f;
        return new Rect(bx, by, bw, bh);
    }

    /**
     * Primary (index 0) action button rect: the canvas-mapped rect if the
     * offer has one and canvas metadata, otherwise the default rect.
     */
    public static Rect buttonRect(XMPPCustomOffer offer, Fit fit, float buttonHeight) {
        // Canvas dimensions are required because the button coordinates are in canvas pixels.
        if (offer.hasButtonRect() && offer.getCanvasWidth() > 0 && offer.getCanvasHeight() > 0) {
            return mapCanvasRect(fit, offer.getButtonX(), offer.getButtonY(), offer.getButtonW(), offer.getButtonH());
        }
        return defaultButtonRect(fit, buttonHeight);
    }

    /**
     * Secondary (index 1) button rect, or null if the offer does not
     * advertise one or the canvas metadata is missing.
     */
    public static Rect secondaryButtonRect(XMPPCustomOffer offer, Fit fit) {
        // The height argument is unused here: index 1 never falls back to the default rect.
        return actionButtonRect(offer, 1, fit, 0.0f);
    }

    /**
     * Compute a button rect for the action at {@code index}. Returns the
     * primary's rect when {@code index == 0}; for secondaries returns the
     * canvas-mapped rect from the action's own {x, y, w, h}, or null if the
     * action is missing, has no rect or product, or canvas metadata is missing.
     */
    public static Rect actionButtonRect(XMPPCustomOffer offer, int index, Fit fit, float defaultButtonHeight) {
        if (index == 0) return buttonRect(offer, fit, defaultButtonHeight);
        XMPPCustomOffer.Action a = offer.getAction(index);
        if (a == null || !a.hasRect) return null;
        // Unlike the primary button, a secondary button has no default rect. It also needs a
        // product.
        if (!a.hasProduct() || offer.getCanvasWidth() <= 0 || offer.getCanvasHeight() <= 0) return null;
        return mapCanvasRect(fit, a.x, a.y, a.w, a.h);
    }

    /**
     * Close (X) button rect, or null if the offer does not advertise one.
     */
    public static Rect closeButtonRect(XMPPCustomOffer offer, Fit fit) {
        if (!offer.hasCloseButton() || offer.getCanvasWidth() <= 0 || offer.getCanvasHeight() <= 0) return null;
        return mapCanvasRect(fit, offer.getCloseX(), offer.getCloseY(), offer.getCloseW(), offer.getCloseH());
    }

    /**
     * Time-remaining label rect (world coords, same letterbox-scaled fit
     * the background uses). Returns null when the offer did not advertise
     * a position or the canvas metadata is missing.
     */
    public static Rect timerRect(XMPPCustomOffer offer, Fit fit) {
        if (!offer.hasTimeRemaining() || offer.getCanvasWidth() <= 0 || offer.getCanvasHeight() <= 0) {
            return null;
        }
        return mapCanvasRect(fit, offer.getTimeX(), offer.getTimeY(), offer.getTimeW(), offer.getTimeH());
    }

    /**
     * Parse a hex color string of the form {@code "#rrggbb"} or
     * {@code "rrggbb"} into a libGDX {@link Color}. Returns
     * {@link Color#WHITE} on any null / malformed / non-6-digit input --
     * never throws.
     */
    public static Color parseColor(String hex) {
        // Returns the shared Color.WHITE instance, so callers must not modify the returned color.
        if (hex == null) return Color.WHITE;
        String s = hex.trim();
        // Strips only one leading '#'. Any length other than 6 after that, such as 8-digit rgba,
        // yields white.
        if (s.startsWith("#")) s = s.substring(1);
        try {
            if (s.length() == 6) {
                int r = Integer.parseInt(s.substring(0, 2), 16);
                int g = Integer.parseInt(s.substring(2, 4), 16);
                int b = Integer.parseInt(s.substring(4, 6), 16);
                return new Color(r / 255f, g / 255f, b / 255f, 1f);
            }
        } catch (Exception ignored) {
            // fall through to default
        }
        return Color.WHITE;
    }

    /**
     * Format {@code secondsRemaining} as {@code M:SS}. Clamps negative
     * inputs to {@code "0:00"}.
     */
    public static String formatCountdown(int secondsRemaining) {
        // Example: 125 gives "2:05". Minutes are not capped, so 3600 gives "60:00".
        int s = Math.max(0, secondsRemaining);
        int m = s / 60;
        int rem = s % 60;
        return m + ":" + (rem < 10 ? ("0" + rem) : String.valueOf(rem));
    }
}

package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.schnopsn.actors.ui.Box;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.List;

/**
 * UI breadcrumb trail: turns screen transitions, dialogs, actions, taps,
 * swipes and back presses into telemetry events.
 * <p>
 * Only stable identifiers are sent: class simple names, explicitly set actor
 * names and atlas icon names, plus normalised touch positions.
 * <p>
 * Nothing is recorded while {@code SchnopsnLog.telemetry} is unset or the
 * telemetry reports that the UI trail is not recording. The sampling rate comes
 * from the {@code uiSampleRate} config value (default 0).
 */
public final class UiTrail {

    /** A hold at least this long counts as a long press. */
    private static final long LONG_PRESS_MS = 600L;

    /**
     * Upper bound on every parent walk in this class, so a deep or cyclic-looking hierarchy cannot
     * loop for long.
     */
    private static final int MAX_ANCESTORS = 24;

    /** Last screen reported via {@link #screen(Object)}; tagged onto every event. */
    private static String screen;

    private UiTrail() {
    }

    /** Apply the configured UI sample rate to the telemetry. */
    public static void applySampleRate() {
        ITelemetry t = SchnopsnLog.telemetry;
        if (t == null) return;
        double rate = 0.0;
        try {
            String v = SchnopsnSettingsData.getInstance().getStringConfigValue("uiSampleRate");
            if (v != null && v.trim().length() > 0) rate = Double.parseDouble(v.trim());
        } catch (Throwable ignore) {
            rate = 0.0; // garbage config value -> default (off)
        }
        // Double.parseDouble accepts "NaN", which the catch above does not see, so it is mapped to
        // the off default here.
        if (Double.isNaN(rate)) rate = 0.0;
        try {
            t.setUiSampleRate(rate);
        } catch (Throwable ignore) {
            // telemetry trouble must never break gameplay
        }
    }

    /** True while interaction events are being recorded (cheap caller gate). */
    public static boolean recording() {
        ITelemetry t = SchnopsnLog.telemetry;
        if (t == null) return false;
        try {
            return t.isUiTrailRecording();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A full-screen transition was reported. The screen is remembered
     * unconditionally, so the trail knows where it is even if recording
     * starts mid-screen.
     */
    public static void screen(Object screenObject) {
        if (screenObject == null) return;
        screen = className(screenObject);
        if (!recording()) return;
        send("screen", screen, null, null);
    }

    /** A dialog was opened or closed. */
    public static void dialog(boolean open, Actor dialog) {
        if (dialog == null || !recording()) return;
        send(open ? "dialog_open" : "dialog_close", screen, className(dialog), null);
    }

    /** A business-logic action was executed. */
    public static void action(String control, JSONObject props) {
        if (!recording()) return;
        send("action", screen, control, props);
    }

    private static void send(String type, String scr, String control, JSONObject props) {
        try {
            ITelemetry t = SchnopsnLog.telemetry;
            // An empty props object is sent as null, the same as no props.
            String p = (props != null && props.length() > 0) ? props.toString() : null;
            // Without telemetry the event goes to the verbose log instead of being dropped.
            if (t == null) {
                SchnopsnLog.v("UITRAIL " + type + " " + String.valueOf(scr) + " "
                        + String.valueOf(control) + (p != null ? " " + p : ""));
            } else {
                t.trackUiAction(type, scr, control, p);
            }
        } catch (Throwable e) {
            // breadcrumbs must never break gameplay
        }
    }

    /**
     * Raw-touch capture for the given stages, meant for an InputMultiplexer.
     * It only ever returns false, so capture cannot change input delivery.
     */
    public static InputAdapter capture(final List<? extends Stage> stages) {
        // One gesture is tracked at a time; this state is per returned adapter, so each capture
        // call gets its own.
        return new InputAdapter() {
            private boolean tracking;
            private boolean cancelled;
            private int downX, downY;
            private long downAt;
            private float maxDist;

            @Override
            public boolean touchDown(int x, int y, int pointer, int button) {
                // Only pointer 0 is tracked. Once a second finger lands, the pointer-0 gesture
                // emits nothing on release.
                if (pointer > 0) {
                    cancelled = true; // a second pointer cancels the gesture
                    return false;
                }
                // The recording check is made per gesture, so a gesture that starts while
                // recording is off stays silent until it ends.
                tracking = recording();
                if (!tracking) return false;
                // Cancellation is cleared only when a new tracked gesture starts.
                cancelled = false;
                downX = x;
                downY = y;
                downAt = System.currentTimeMillis();
                maxDist = 0;
                return false;
            }

            @Override
            public boolean touchDragged(int x, int y, int pointer) {
                if (tracking && pointer == 0) {
                    float d = Vector2.dst(downX, downY, x, y);
                    if (d > maxDist) maxDist = d;
                }
                return false;
            }

            @Override
            public boolean touchUp(int x, int y, int pointer, int button) {
                // Clearing tracking first makes sure one press emits at most one event.
                if (!tracking || pointer > 0) return false;
                tracking = false;
                if (cancelled) return false;
                try {
                    long ms = System.currentTimeMillis() - downAt;
                    // The swipe threshold is 12 px scaled by density and never below 12 px. For
                    // example, density 2 gives 24 px and density 0.75 still gives 12 px.
                    float threshold = 12f * Math.max(1f, Gdx.graphics.getDensity());
                    // maxDist is the farthest point reached while dragging. A drag that goes out
                    // and back still counts as a swipe.
                    if (maxDist >= threshold) {
                        swipe(stages, downX, downY, x, y);
                    } else {
                        tap(stages, x, y, ms);
                    }
                } catch (Throwable e) {
                    // never let diagnostics interfere with input delivery
                }
                return false;
            }

            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK && recording()) {
                    send("back", screen, null, null);
                }
                return false;
            }
        };
    }

    private static void tap(List<? extends Stage> stages, int x, int y, long ms) throws Exception {
        Actor hit = null;
        Actor handler = null;
        for (Stage stage : stages) {
            // screenToStageCoordinates writes into the vector it is given, so each stage needs a
            // fresh one.
            Vector2 xy = stage.screenToStageCoordinates(new Vector2(x, y));
            Actor h = stage.hit(xy.x, xy.y, true);
            if (h == null) continue;
            // Stage order matters: an earlier stage that has a handler wins over later stages.
            if (hit == null) hit = h; // first hit actor, kept if no stage has a handler
            // The first stage whose hit chain reacts to input (a Button or any
            // listener) gets the tap.
            Actor handles = handlerOf(h);
            if (handles != null) {
                hit = h;
                handler = handles;
                break;
            }
        }
        JSONObject props = position(x, y);
        props.put("ms", ms);
        // A tap with no handler is tap_dead whatever its length. Only a handled tap of 600 ms or
        // more is a long_press.
        String type = handler == null ? "tap_dead" : (ms >= LONG_PRESS_MS ? "long_press" : "tap");
        String control = null;
        if (hit != null) {
            // Prefer the handler's name over the deep leaf that was hit.
            Actor named = handler != null ? handler : hit;
            control = controlName(named, hit);
            JSONArray chain = new JSONArray();
            Actor a = hit;
            // The chain has at most four entries, starting with the hit actor itself.
            for (int i = 0; i < 4 && a != null; i++, a = a.getParent()) {
                chain.put(className(a));
            }
            props.put("chain", chain); // class names of the hit actor and up to three ancestors
            String in = dialogOf(hit);
            if (in != null) props.put("in", in);
            if (handler instanceof Button && ((Button) handler).isDisabled()) {
                props.put("disabled", true);
            }
        }
        send(type, screen, control, props);
    }

    private static void swipe(List<? extends Stage> stages, int x0, int y0, int x1, int y1) throws Exception {
        String control = null;
        for (Stage stage : stages) {
            Vector2 xy = stage.screenToStageCoordinates(new Vector2(x0, y0));
            Actor h = stage.hit(xy.x, xy.y, true);
            if (h == null) continue;
            // The scroll pane under the touch names the swipe: its own name,
            // else its parent's class.
            Actor a = h;
            // The pane's own name wins. Otherwise the swipe takes its parent's class, or the
            // pane's class when it has no parent.
            for (int i = 0; i < MAX_ANCESTORS && a != null; i++, a = a.getParent()) {
                if (a instanceof ScrollPane) {
                    Actor owner = a.getParent() != null ? a.getParent() : a;
                    control = a.getName() != null ? a.getName() : className(owner);
                    break;
                }
            }
            if (control == null) {
                // Else a *Scroll*/*List class, else the first non-generic class.
                String fallback = null;
                a = h;
                for (int i = 0; i < MAX_ANCESTORS && a != null; i++, a = a.getParent()) {
                    String n = className(a);
                    // Substring match on "Scroll", suffix match on "List".
                    if (n.contains("Scroll") || n.endsWith("List")) {
                        control = n;
                        break;
                    }
                    if (fallback == null && !isGeneric(a)) fallback = n;
                }
                if (control == null) control = fallback;
            }
            // Later stages are tried only while no name has been found. The control stays null if
            // none matches.
            if (control != null) break;
        }
        int dx = x1 - x0, dy = y1 - y0;
        JSONObject props = position(x0, y0);
        // Screen y grows downward, so dy > 0 is "down". Ties go vertical, and a swipe that ends
        // where it began (dx = dy = 0) reports "up". Example: dx 30, dy -40 gives "up".
        props.put("dir", Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? "right" : "left") : (dy > 0 ? "down" : "up"));
        // Distance is in density-independent units. Example: dx 60, dy 80 at density 2 gives 100 /
        // 2 = 50.
        props.put("dist", Math.round(Vector2.len(dx, dy) / Math.max(1f, Gdx.graphics.getDensity())));
        send("swipe", screen, control, props);
    }

    /** Touch position relative to the screen size, rounded to three decimals. */
    private static JSONObject position(int x, int y) {
        JSONObject p = new JSONObject();
        // Example: x 540 on a 1080-wide screen gives 0.5. The max(1) avoids dividing by a zero
        // size.
        p.put("x", Math.round(1000f * x / Math.max(1, Gdx.graphics.getWidth())) / 1000.0);
        p.put("y", Math.round(1000f * y / Math.max(1, Gdx.graphics.getHeight())) / 1000.0);
        return p;
    }

    /** Some actor in the chain that reacts to input on its own, bailing at a
     * scroll pane. */
    private static Actor handlerOf(Actor hit) {
        Actor a = hit;
        for (int i = 0; i < MAX_ANCESTORS && a != null; i++, a = a.getParent()) {
            // This check comes before the listener check because a ScrollPane carries listeners of
            // its own and would otherwise count as a handler.
            if (a instanceof ScrollPane) return null;
            // Any listener counts, whether or not it handles input.
            if (a instanceof Button || a.getListeners().size > 0) return a;
        }
        return null;
    }

    /**
     * The control's name: the innermost named actor between the hit and the
     * handler, else the nearest non-generic class at most four levels above the
     * handler, else the handler's class. The atlas icon of the handler (or of
     * the hit actor) is appended after '#'.
     */
    private static String controlName(Actor handler, Actor hit) {
        String base = null;
        // The walk includes the handler itself and stops at its parent. Empty names are skipped.
        for (Actor a = hit; a != null && a != handler.getParent(); a = a.getParent()) {
            if (a.getName() != null && a.getName().length() > 0) {
                base = a.getName();
                break;
            }
        }
        if (base == null) {
            Actor a = handler;
            // At most five actors are checked: the handler and four ancestors.
            for (int i = 0; i <= 4 && a != null; i++, a = a.getParent()) {
                if (!isGeneric(a)) {
                    base = className(a);
                    break;
                }
            }
            if (base == null) base = className(handler);
        }

        String icon = iconOf(handler);
        // The hit actor is only asked for an icon when it differs from the handler.
        if (icon == null && hit != handler) {
            icon = iconOf(hit);
        }
        return icon != null ? base + "#" + icon : base;
    }

    /** A framework class whose simple name says nothing about which control
     * this is. */
    private static boolean isGeneric(Actor a) {
        String n = className(a);
        return n.equals("Button") || n.equals("ImageButton") || n.equals("TextButton") || n.equals("Image")
            || n.equals("Label") || n.equals("Table") || n.equals("Group") || n.equals("Container")
            || n.equals("Stack") || n.equals("Actor")
            || n.equals("SchnopsnActor") || n.equals("SchnopsnLabel") || n.equals("SchnopsnTable")
            || n.equals("WidgetGroup") || n.equals("HorizontalGroup") || n.equals("VerticalGroup")
            || n.equals("ScrollPane");
    }

    /**
     * The atlas region name a control shows, without its path and without an
     * "_up"/"_down" suffix; null when it shows no atlas region.
     */
    private static String iconOf(Actor a) {
        Drawable d = null;
        if (a instanceof ImageButton) {
            ImageButton.ImageButtonStyle s = ((ImageButton) a).getStyle();
            // The icon image takes precedence over the button background.
            d = s.imageUp != null ? s.imageUp : s.up;
        } else if (a instanceof Button) {
            d = ((Button) a).getStyle().up;
        } else if (a instanceof Image) {
            d = ((Image) a).getDrawable();
        }
        if (!(d instanceof TextureRegionDrawable)) return null;
        Object region = ((TextureRegionDrawable) d).getRegion();
        if (!(region instanceof TextureAtlas.AtlasRegion)) return null;
        String name = ((TextureAtlas.AtlasRegion) region).name;
        if (name == null) return null;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        // Example: "buttons/play_up" becomes "play".
        if (name.endsWith("_up")) name = name.substring(0, name.length() - 3);
        else if (name.endsWith("_down")) name = name.substring(0, name.length() - 5);
        return name;
    }

    /** The dialog a hit sits inside of, via its parents: a Box, or a class
     * whose name contains "Box" or ends in Popup, Dialog or Window. */
    private static String dialogOf(Actor hit) {
        Actor a = hit;
        for (int i = 0; i < MAX_ANCESTORS && a != null; i++, a = a.getParent()) {
            // Checked before the name test so that Box subclasses with any name still match.
            if (a instanceof Box) return className(a);
            String n = className(a);
            if (n.contains("Box") || n.endsWith("Popup") || n.endsWith("Dialog") || n.endsWith("Window")) {
                return n;
            }
        }
        return null;
    }

    /**
     * Simple class name; anonymous classes have none, so the nearest named
     * superclass is used instead.
     */
    static String className(Object o) {
        Class<?> c = o.getClass();
        String n = c.getSimpleName();
        // Anonymous classes have an empty simple name. Object always has a name, so this loop
        // ends.
        while ((n == null || n.length() == 0) && c.getSuperclass() != null) {
            c = c.getSuperclass();
            n = c.getSimpleName();
        }
        return n;
    }
}

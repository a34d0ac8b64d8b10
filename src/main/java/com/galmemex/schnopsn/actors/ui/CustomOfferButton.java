/*
 * A scene2d Group that draws a clickable offer button with a centred label child. A ClickListener
 * switches the pressed flag, which swaps the scale animations and picks the texture to draw. act
 * advances a clock and moves sparkle particles. draw takes one of three paths: ghost mode draws a
 * press wash only, illustrated mode draws supplied images, and otherwise it draws procedural face
 * textures built on the CPU from Pixmaps. The procedural textures and the ghost wash share one
 * size cache (builtW/builtH), so switching between these paths disposes and rebuilds textures;
 * dispose releases them.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.galmemex.schnopsn.utility.Globals;

/**
 * An animated offer button:
 *
 *  - a procedurally drawn face with a vertical three-stop gradient,
 *  - a solid border with a thin bright inner rim and a soft outer glow,
 *  - a top sheen, a darkened bottom lip, and a breathing aura behind it,
 *  - an idle pulse, a spring on release, and sparkles drifting up the face.
 *
 * It is a {@link Group} so the label is a real {@code Label} child sized to
 * the button. The face textures are rebuilt only when the size changes.
 * Illustrated textures can replace the procedural face, and ghost mode draws
 * nothing but a faint highlight while pressed.
 */
public class CustomOfferButton extends Group {

    // Face gradient colors (top / middle / bottom) for the normal and pressed states.
    private static final Color UP_TOP = new Color(0xDDB56DFF);
    /**
     * In buildFace the top color blends into the middle one over the first 45% of face rows, and
     * the middle into the bottom over the remaining 55%.
     */
    private static final Color UP_MID = new Color(0xFEEEADFF);
    private static final Color UP_BOTTOM = new Color(0xE0B466FF);
    private static final Color DOWN_TOP = new Color(0xC29A55FF);
    private static final Color DOWN_MID = new Color(0xE8D791FF);
    private static final Color DOWN_BOTTOM = new Color(0xB88F4CFF);

    /**
     * RIM fills the whole body before the gradient is painted over its interior, so it remains
     * visible only as the border band. RIM_INNER is used at full alpha on the first and last face
     * rows and at 0.55 of it, about 0.30, on the side pixels.
     */
    private static final Color RIM = new Color(0x7A4D12FF);
    private static final Color RIM_INNER = new Color(1f, 1f, 1f, 0.55f);
    private static final Color SHEEN = new Color(1f, 1f, 1f, 0.30f);
    private static final Color GLOW = new Color(0xFDE6A8FF);
    /**
     * Corner radius as a fraction of the body's shorter side, never below 4 px: a 190x50 body gets
     * round(50*0.28) = 14.
     */
    private static final float CORNER_RATIO = 0.28f;

    private static final Color LABEL_COLOR = new Color(0x1D0404FF);

    private final SchnopsnLabel label;

    /**
     * Built lazily by rebuildTextures on the first procedural draw and rebuilt only when the
     * rounded pixel size changes.
     */
    private Texture upTex;
    private Texture downTex;
    private Texture shineTex;
    private Texture dotTex;   // soft round sparkle
    private Texture starTex;  // four-point star sparkle
    /**
     * Regions wrap the sparkle textures so the batch can draw them rotated and scaled around a
     * centre.
     */
    private TextureRegion dotReg;
    private TextureRegion starReg;
    /**
     * Pixel size of whatever textures are currently cached; -1 means nothing is built, which
     * forces a rebuild.
     */
    private int builtW = -1;
    private int builtH = -1;

    private boolean pressed = false;
    private Runnable onClick;
    /**
     * Recomputed every frame in act from the pressed flag, then used as a multiplier on the shine
     * layer's alpha.
     */
    private float shineAlpha = 0f;
    // Ghost mode: the button keeps its slot in the layout but renders ONLY a
    // faint highlight while pressed.
    private boolean ghost = false;
    /**
     * Built lazily in drawGhost at the current size and released by disposeTextures together with
     * the face textures.
     */
    private Texture ghostPressTex;
    // Optional illustrated-button art (normal + pressed). When set it replaces
    // the procedural face, scaled to the button.
    private Texture imageUp;
    private Texture imageDown;

    private static final Color SPARK_GOLD = new Color(0xFFE9B0FF);

    /**
     * Position is in button-local pixels and velocity in pixels per second; life counts up from 0
     * to maxLife in seconds, and rot is in degrees.
     */
    private static class Spark {
        float x, y, vx, vy, size, life, maxLife, rot, rotSpeed;
        boolean star, gold;
    }

    /**
     * Live sparkles in spawn order; updateSparks removes each one once its life runs out.
     */
    private final Array<Spark> sparks = new Array<>();
    /**
     * spawnTimer counts down to the next spawn; time is the total elapsed seconds that drive the
     * aura breathing and the sweeping star.
     */
    private float spawnTimer = 0f;
    private float time = 0f;

    public CustomOfferButton(BitmapFont font, String text, Runnable onClick) {
        this.onClick = onClick;
        // Needed so the scale actions, which work around the origin set in sizeChanged, affect the
        // drawn face and the label; each draw path applies the transform only when isTransform is
        // true.
        setTransform(true);

        label = new SchnopsnLabel(text, new Label.LabelStyle(font, LABEL_COLOR));
        label.setAlignment(Align.center);
        label.setDrawDirect(true);
        label.setFontScale(1.3f);
        addActor(label);

        // touchDown marks the button pressed only when the ClickListener accepts the touch.
        // touchUp clears it before super, which may then call clicked. clicked reads the onClick
        // field at that moment, so a later setOnClick takes effect.
        addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                boolean accepted = super.touchDown(event, x, y, pointer, button);
                if (accepted) {
                    setPressed(true);
                }
                return accepted;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                setPressed(false);
                super.touchUp(event, x, y, pointer, button);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (CustomOfferButton.this.onClick != null) {
                    CustomOfferButton.this.onClick.run();
                }
            }
        });

        // The pulse starts right away, even before the button has a size.
        startIdlePulse();
    }

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }

    /**
     * The label is laid out again so the new text stays centred over the full button.
     */
    public void setText(String text) {
        label.setText(text);
        layoutLabel();
    }

    /** In ghost mode only the press highlight remains visible. */
    public void setGhost(boolean ghost) {
        // Repeated calls return early and so do not restart the pulse, which would otherwise stack
        // a second forever action.
        if (this.ghost == ghost) {
            return;
        }
        this.ghost = ghost;
        label.setVisible(!ghost);
        // A pending spring-bounce must not fight the scale reset.
        clearActions();
        setScale(1f);
        if (!ghost) {
            // The pulse restarts only when leaving ghost mode; entering it leaves the button still
            // at scale 1.
            startIdlePulse();
        }
    }

    public boolean isGhost() {
        return ghost;
    }

    /**
     * Use an illustrated button face (normal + pressed) instead of the
     * procedural gradient. A null pressed texture reuses the normal one.
     */
    public void setImages(Texture up, Texture down) {
        this.imageUp = up;
        // A null pressed image falls back to the normal one, so drawImage always has a texture
        // while imageUp is set.
        this.imageDown = down != null ? down : up;
        // The art takes precedence over ghost mode.
        if (imageUp != null && ghost) {
            // Going through setGhost(false) also shows the label again and restarts the idle
            // pulse.
            setGhost(false);
        }
    }

    public boolean hasImages() {
        return imageUp != null;
    }

    /** Show or hide the label; it always stays hidden in ghost mode. */
    public void setLabelVisible(boolean visible) {
        // The requested visibility is not stored, so a later setGhost(false) shows the label even
        // if it was hidden here.
        label.setVisible(visible && !ghost);
    }

    private void startIdlePulse() {
        // One cycle lasts about 1.5 s: a 0.06 s pause, 0.72 s growing to 1.055, and 0.72 s back to
        // 1.
        addAction(Actions.forever(Actions.sequence(
                Actions.delay(0.06f),
                Actions.scaleTo(1.055f, 1.055f, 0.72f, Interpolation.sine),
                Actions.scaleTo(1f, 1f, 0.72f, Interpolation.sine))));
    }

    private void setPressed(boolean p) {
        // Ignoring repeats keeps duplicate touch events from restarting the animation half way
        // through.
        if (pressed == p) {
            return;
        }
        pressed = p;
        // Removes the idle pulse or any running bounce, so only one scale animation drives the
        // button at a time.
        clearActions();
        if (ghost) {
            // Ghost mode only dips to 0.975 and back, without an overshoot, and no pulse resumes
            // afterwards.
            addAction(Actions.scaleTo(p ? 0.975f : 1f, p ? 0.975f : 1f, 0.06f, Interpolation.pow2Out));
            return;
        }
        if (p) {
            addAction(Actions.scaleTo(0.965f, 0.965f, 0.06f, Interpolation.pow2Out));
        } else {
            // On release the button overshoots to 1.06 in 0.09 s, settles to 1 in 0.13 s, and then
            // runs the same loop as startIdlePulse, which clearActions removed.
            addAction(Actions.sequence(
                    Actions.scaleTo(1.06f, 1.06f, 0.09f, Interpolation.pow2Out),
                    Actions.scaleTo(1f, 1f, 0.13f, Interpolation.pow2In),
                    Actions.forever(Actions.sequence(
                            Actions.delay(0.06f),
                            Actions.scaleTo(1.055f, 1.055f, 0.72f, Interpolation.sine),
                            Actions.scaleTo(1f, 1f, 0.72f, Interpolation.sine)))));
        }
    }

    @Override
    public void act(float delta) {
        // super.act runs the scale actions before the clock and the sparkles advance.
        super.act(delta);
        time += delta;
        shineAlpha = pressed ? 0.08f : 0.16f;
        updateSparks(delta);
    }

    private void updateSparks(float delta) {
        // Nothing spawns until the button has a size, because spark positions, speeds and sizes
        // are fractions of it.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // The timer keeps running down while pressed, so a spark may spawn on the first frame
        // after release. A new gap of 0.12 to 0.26 s gives roughly four to eight sparks per
        // second.
        spawnTimer -= delta;
        if (!pressed && spawnTimer <= 0f) {
            spawnTimer = MathUtils.random(0.12f, 0.26f);
            spawnSpark();
        }
        // Walking backwards lets removeIndex drop expired sparks without skipping the next
        // element.
        for (int i = sparks.size - 1; i >= 0; i--) {
            Spark s = sparks.get(i);
            s.life += delta;
            if (s.life >= s.maxLife) {
                sparks.removeIndex(i);
            } else {
                s.x += s.vx * delta;
                s.y += s.vy * delta;
                s.rot += s.rotSpeed * delta;
            }
        }
    }

    /**
     * 60% of sparks are stars and 55% are gold. Each starts in the lower half (slightly below the
     * edge is allowed) and rises at 0.32 to 0.70 button heights per second: at height 60 that is
     * 19 to 42 px/s for 1.1 to 1.9 s.
     */
    private void spawnSpark() {
        Spark s = new Spark();
        s.star = MathUtils.randomBoolean(0.6f);
        s.gold = MathUtils.randomBoolean(0.55f);
        s.x = getWidth() * MathUtils.random(0.06f, 0.94f);
        s.y = getHeight() * MathUtils.random(-0.05f, 0.5f);
        s.vx = getWidth() * MathUtils.random(-0.06f, 0.06f);
        s.vy = getHeight() * MathUtils.random(0.32f, 0.70f);
        s.size = getHeight() * MathUtils.random(0.20f, 0.42f);
        s.maxLife = MathUtils.random(1.1f, 1.9f);
        s.life = 0f;
        s.rot = MathUtils.random(0f, 360f);
        s.rotSpeed = MathUtils.random(-110f, 110f);
        sparks.add(s);
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        // The origin is centred so the pulse and press scale grow and shrink around the middle of
        // the button.
        setOrigin(getWidth() / 2f, getHeight() / 2f);
        layoutLabel();
    }

    /**
     * Lay the label out on a single line: disable wrap, give it the full
     * button size, and centre it.
     */
    private void layoutLabel() {
        // Called on every text change and resize, so the label always fills the button box and
        // centres its single line inside it.
        label.setWrap(false);
        label.setAlignment(Align.center);
        label.setSize(getWidth(), getHeight());
        label.setPosition(0, 0);
    }

    private void rebuildTextures() {
        // Sizes are rounded to whole pixels with a minimum of 2 so the Pixmaps are valid; a width
        // of 199.6 builds at 200.
        int w = Math.max(2, Math.round(getWidth()));
        int h = Math.max(2, Math.round(getHeight()));
        // The upTex check also forces a build after disposeTextures, or after the ghost path has
        // set builtW/builtH with only the wash built.
        if (w == builtW && h == builtH && upTex != null) {
            return;
        }
        // This also releases the ghost wash, so only one set of textures lives at a time.
        disposeTextures();
        upTex = buildFace(w, h, UP_TOP, UP_MID, UP_BOTTOM);
        downTex = buildFace(w, h, DOWN_TOP, DOWN_MID, DOWN_BOTTOM);
        shineTex = buildShine(w, h);
        // Sparkle textures are square, sized from the button height.
        int ps = Math.max(8, Math.min(96, Math.round(h * 0.5f)));
        dotTex = buildDot(ps);
        starTex = buildStar(ps);
        dotReg = new TextureRegion(dotTex);
        starReg = new TextureRegion(starTex);
        builtW = w;
        builtH = h;
    }

    /** Soft round sparkle, bright white core falling off to transparent edges. */
    private Texture buildDot(int size) {
        Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        // With blending off, drawPixel stores the computed alpha directly instead of compositing
        // it onto the cleared pixels.
        pm.setBlending(Pixmap.Blending.None);
        // d is the distance from the centre normalised to the half size, and alpha is (1-d) cubed:
        // d = 0.5 gives 0.125, and corners beyond d = 1 stay transparent.
        float c = (size - 1) / 2f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float dx = (x - c) / c;
                float dy = (y - c) / c;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                float a = clamp01(1f - d);
                a = a * a * a;
                pm.drawPixel(x, y, Color.rgba8888(1f, 1f, 1f, a));
            }
        }
        Texture tex = new Texture(pm);
        tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        pm.dispose();
        return tex;
    }

    /** Four-point star sparkle (crossed beams plus a bright core). */
    private Texture buildStar(int size) {
        Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        pm.setBlending(Pixmap.Blending.None);
        float c = (size - 1) / 2f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float nx = (x - c) / c;
                float ny = (y - c) / c;
                float r = (float) Math.sqrt(nx * nx + ny * ny);
                // Beams: thin horizontal/vertical light that fades toward the tips.
                float beamH = clamp01(1f - Math.abs(ny) / 0.14f) * clamp01(1f - Math.abs(nx));
                float beamV = clamp01(1f - Math.abs(nx) / 0.14f) * clamp01(1f - Math.abs(ny));
                // The core disc reaches 0.28 of the half size. The brightest of core and beams
                // wins, and squaring sharpens the falloff.
                float core = clamp01(1f - r / 0.28f);
                float a = clamp01(Math.max(core, Math.max(beamH, beamV)));
                a = a * a;
                pm.drawPixel(x, y, Color.rgba8888(1f, 1f, 1f, a));
            }
        }
        Texture tex = new Texture(pm);
        tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        pm.dispose();
        return tex;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    // ---- CPU-built face ----

    private Texture buildFace(int w, int h, Color top, Color mid, Color bottom) {
        Pixmap pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        // SourceOver is needed here so the glow rings, sheen and bottom shading composite over
        // each other rather than replacing pixels.
        pm.setBlending(Pixmap.Blending.SourceOver);
        pm.setColor(0f, 0f, 0f, 0f);
        pm.fill();

        // Soft outer glow that hugs the button.
        int glow = Math.max(3, Math.round(Math.min(w, h) * 0.08f));
        int bx = glow;
        int by = glow;
        int bw = w - 2 * glow;
        int bh = h - 2 * glow;
        // A button too small to hold a body after the margin gets a fully transparent texture.
        if (bw < 2 || bh < 2) {
            Texture empty = new Texture(pm);
            pm.dispose();
            return empty;
        }

        int radius = Math.max(4, Math.round(Math.min(bw, bh) * CORNER_RATIO));
        // Width of the solid border band around the face.
        int border = Math.max(2, Math.round(Math.min(bw, bh) * 0.045f));

        // Rings are drawn from the outermost inward with alpha 0.26*(1 - i/(glow+1)): for glow 5
        // that runs from about 0.043 to 0.217. The rings overlap under SourceOver, so the glow
        // thickens toward the body.
        for (int i = glow; i >= 1; i--) {
            float a = 0.26f * (1f - (float) i / (glow + 1));
            fillRoundRect(pm, bx - i, by - i, bw + 2 * i, bh + 2 * i, radius + i,
                    GLOW.r, GLOW.g, GLOW.b, a);
        }
        fillRoundRect(pm, bx, by, bw, bh, radius, RIM.r, RIM.g, RIM.b, 1f);

        int ix = bx + border;
        int iy = by + border;
        int iw = bw - 2 * border;
        int ih = bh - 2 * border;
        // The inner radius shrinks by the border width so the inner curve follows the outer one,
        // but it never falls below 1.
        int ir = Math.max(1, radius - border);

        Color c = new Color();
        for (int ry = 0; ry < ih; ry++) {
            // t runs from 0 on the first row to 1 on the last. With ih = 46, row 10 gives t =
            // 0.222, so the row color is top blended 0.49 of the way toward mid.
            float t = (ih <= 1) ? 0f : (float) ry / (ih - 1);
            if (t < 0.45f) {
                c.set(top).lerp(mid, t / 0.45f);
            } else {
                c.set(mid).lerp(bottom, (t - 0.45f) / 0.55f);
            }
            pm.setColor(c);
            spanInRoundRect(pm, ix, iy, iw, ih, ir, ry);
        }

        // Thin bright rim just inside the border: full first and last rows,
        // fainter single pixels along the sides.
        int hx = ix, hy = iy, hw = iw, hh = ih, hr = ir;
        for (int py = 0; py < hh; py++) {
            // The inset matches spanInRoundRect, so the rim pixels sit exactly on the edge of the
            // gradient fill.
            int inset = roundedInset(hw, hh, hr, py);
            int spanW = hw - 2 * inset;
            if (spanW <= 0) {
                continue;
            }
            if (py == 0 || py == hh - 1) {
                pm.setColor(RIM_INNER.r, RIM_INNER.g, RIM_INNER.b, RIM_INNER.a);
                pm.fillRectangle(hx + inset, hy + py, spanW, 1);
            } else {
                pm.setColor(RIM_INNER.r, RIM_INNER.g, RIM_INNER.b, RIM_INNER.a * 0.55f);
                pm.fillRectangle(hx + inset, hy + py, 1, 1);
                pm.fillRectangle(hx + inset + spanW - 1, hy + py, 1, 1);
            }
        }

        // The sheen covers the top 46% of the face rows and fades linearly from 0.30. It starts at
        // row 1, leaving the first row to the inner rim.
        int sh = Math.max(2, Math.round(ih * 0.46f));
        for (int py = 1; py < sh; py++) {
            float a = SHEEN.a * (1f - (float) py / sh);
            pm.setColor(SHEEN.r, SHEEN.g, SHEEN.b, a);
            spanInRoundRect(pm, ix, iy, iw, ih, ir, py);
        }

        // Two shadings overlap at the bottom: a strong lip on the last 8% of rows (up to 0.30) and
        // a softer band over the last 22% (up to 0.20).
        int lip = Math.max(2, Math.round(ih * 0.08f));
        for (int i = 0; i < lip; i++) {
            int py = ih - 1 - i;
            float a = 0.30f * (1f - (float) i / lip);
            pm.setColor(0f, 0f, 0f, a);
            spanInRoundRect(pm, ix, iy, iw, ih, ir, py);
        }
        int sb = Math.max(2, Math.round(ih * 0.22f));
        for (int i = 0; i < sb; i++) {
            int py = ih - 1 - i;
            float a = 0.20f * (1f - (float) i / sb);
            pm.setColor(0f, 0f, 0f, a);
            spanInRoundRect(pm, ix, iy, iw, ih, ir, py);
        }

        Texture tex = new Texture(pm);
        tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        pm.dispose();
        return tex;
    }

    /**
     * Margin, border and radius are derived exactly as in buildFace, so the shine lines up with
     * the face; both must change together. Alpha is (0.55*(1 - py/sh)) squared, 0.3025 on the top
     * row, and draw scales it further by shineAlpha.
     */
    private Texture buildShine(int w, int h) {
        Pixmap pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        pm.setBlending(Pixmap.Blending.SourceOver);
        pm.setColor(0f, 0f, 0f, 0f);
        pm.fill();
        int glow = Math.max(3, Math.round(Math.min(w, h) * 0.08f));
        int bx = glow;
        int by = glow;
        int bw = w - 2 * glow;
        int bh = h - 2 * glow;
        if (bw < 2 || bh < 2) {
            Texture empty = new Texture(pm);
            pm.dispose();
            return empty;
        }
        int radius = Math.max(4, Math.round(Math.min(bw, bh) * CORNER_RATIO));
        int border = Math.max(2, Math.round(Math.min(bw, bh) * 0.045f));
        int ix = bx + border;
        int iy = by + border;
        int iw = bw - 2 * border;
        int ih = bh - 2 * border;
        int ir = Math.max(1, radius - border);
        int sh = Math.max(2, Math.round(ih * 0.62f));
        for (int py = 0; py < sh; py++) {
            float a = 0.55f * (1f - (float) py / sh);
            a = a * a;
            pm.setColor(1f, 1f, 1f, a);
            spanInRoundRect(pm, ix, iy, iw, ih, ir, py);
        }
        Texture tex = new Texture(pm);
        tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        pm.dispose();
        return tex;
    }

    /**
     * Returns how far row py of a rounded rectangle is inset on each side, with the radius clamped
     * to half the shorter side. For r = 10 and py = 0: dy = 9, sqrt(100-81) ≈ 4.36, giving an
     * inset of 6. Middle rows return 0.
     */
    private int roundedInset(int w, int h, int r, int py) {
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (py < r) {
            int dy = (r - 1) - py;
            return (int) Math.round(r - Math.sqrt(Math.max(0.0, (double) r * r - (double) dy * dy)));
        } else if (py >= h - r) {
            int dy = py - (h - r);
            return (int) Math.round(r - Math.sqrt(Math.max(0.0, (double) r * r - (double) dy * dy)));
        }
        return 0;
    }

    private void fillRoundRect(Pixmap pm, int x, int y, int w, int h, int r, float cr, float cg, float cb, float ca) {
        // Empty sizes and fully transparent colors draw nothing. Otherwise one horizontal span is
        // filled per row.
        if (w <= 0 || h <= 0 || ca <= 0f) {
            return;
        }
        pm.setColor(cr, cg, cb, ca);
        for (int py = 0; py < h; py++) {
            spanInRoundRect(pm, x, y, w, h, r, py);
        }
    }

    private void spanInRoundRect(Pixmap pm, int x, int y, int w, int h, int r, int py) {
        // Rows outside the rectangle are ignored, so callers can pass any row index; the inset
        // math repeats roundedInset.
        if (py < 0 || py >= h) {
            return;
        }
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        int inset = 0;
        if (py < r) {
            int dy = (r - 1) - py;
            inset = (int) Math.round(r - Math.sqrt(Math.max(0.0, (double) r * r - (double) dy * dy)));
        } else if (py >= h - r) {
            int dy = py - (h - r);
            inset = (int) Math.round(r - Math.sqrt(Math.max(0.0, (double) r * r - (double) dy * dy)));
        }
        int spanW = w - 2 * inset;
        if (spanW > 0) {
            pm.fillRectangle(x + inset, y + py, spanW, 1);
        }
    }

    /** A soft full-face press wash for ghost mode (no color, just a brightening). */
    private Texture buildGhostPress(int w, int h) {
        // The wash covers the whole button with no glow margin. With blending off, the fill writes
        // white at 0.22 alpha directly inside corners of 22% of the shorter side.
        Pixmap pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(0f, 0f, 0f, 0f);
        pm.fill();
        int radius = Math.max(4, Math.round(Math.min(w, h) * 0.22f));
        fillRoundRect(pm, 0, 0, w, h, radius, 1f, 1f, 1f, 0.22f);
        Texture tex = new Texture(pm);
        tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        pm.dispose();
        return tex;
    }

    private void drawGhost(Batch batch, float parentAlpha) {
        if (!pressed) {
            return; // ghost shows feedback ONLY while pressed
        }
        // The same rounding as rebuildTextures is used, and the ghost path shares builtW/builtH,
        // so moving between ghost and procedural drawing forces a rebuild.
        int w = Math.max(2, Math.round(getWidth()));
        int h = Math.max(2, Math.round(getHeight()));
        if (ghostPressTex == null || w != builtW || h != builtH) {
            // This disposes the face and sparkle textures too, not only an outdated wash.
            disposeTextures();
            ghostPressTex = buildGhostPress(w, h);
            builtW = w;
            builtH = h;
        }
        Color col = getColor();
        // applyTransform lets drawing use local coordinates from (0,0) to the button size, with
        // scale around the origin; resetTransform restores the batch matrix afterwards.
        if (isTransform()) {
            applyTransform(batch, computeTransform());
        }
        batch.setColor(col.r, col.g, col.b, col.a * parentAlpha);
        batch.draw(ghostPressTex, 0, 0, getWidth(), getHeight());
        // The tint is reset so the next actor drawn with this batch is not coloured by it.
        batch.setColor(Color.WHITE);
        if (isTransform()) {
            resetTransform(batch);
        }
    }

    private void drawImage(Batch batch, float parentAlpha) {
        Texture tex = (pressed) ? imageDown : imageUp;
        Color col = getColor();
        if (isTransform()) {
            applyTransform(batch, computeTransform());
        }
        batch.setColor(col.r, col.g, col.b, col.a * parentAlpha);
        batch.draw(tex, 0, 0, getWidth(), getHeight());
        batch.setColor(Color.WHITE);
        if (isTransform()) {
            resetTransform(batch);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Ghost is checked first and skips super.draw, so no children, including the label, are
        // drawn. setImages clears ghost, but a later setGhost(true) still hides the images.
        if (ghost) {
            drawGhost(batch, parentAlpha);
            return;
        }
        if (imageUp != null) {
            drawImage(batch, parentAlpha);
            // super.draw then draws the label child over the image.
            super.draw(batch, parentAlpha);
            return;
        }
        // Textures are built here rather than in sizeChanged, so they only exist once the button
        // is actually drawn on the procedural path.
        rebuildTextures();
        Texture tex = pressed ? downTex : upTex;
        if (tex != null) {
            Color col = getColor();
            if (isTransform()) {
                applyTransform(batch, computeTransform());
            }
            float a = col.a * parentAlpha;

            // Soft aura behind the face, then the face itself.
            drawAura(batch, a);

            batch.setColor(col.r, col.g, col.b, a);
            // The pressed face sinks by 2% of the height, at least 1 px: height 60 gives 1.2 px.
            float dy = pressed ? -Math.max(1f, getHeight() * 0.02f) : 0f;
            batch.draw(tex, 0, dy, getWidth(), getHeight());
            if (!pressed && shineTex != null && shineAlpha > 0.01f) {
                batch.setColor(col.r, col.g, col.b, a * shineAlpha);
                batch.draw(shineTex, 0, dy, getWidth(), getHeight());
            }
            drawSparks(batch, a);
            batch.setColor(Color.WHITE);
            if (isTransform()) {
                resetTransform(batch);
            }
        }
        super.draw(batch, parentAlpha);
    }

    /**
     * Breathing aura: the round sparkle stretched around the button and drawn
     * additively in gold behind the face, dimmed while pressed.
     */
    private void drawAura(Batch batch, float baseAlpha) {
        if (dotReg == null || baseAlpha <= 0.01f) {
            return;
        }
        // Gentle breathe.
        float pulse = 0.12f + 0.10f * (0.5f + 0.5f * MathUtils.sin(time * 2.2f));
        if (pressed) {
            pulse *= 0.45f;
        }
        // The aura is 130% of the width and 195% of the height and centred, so it reaches 15% past
        // each side and 47.5% above and below.
        float w = getWidth() * 1.30f;
        float h = getHeight() * 1.95f;
        float x = (getWidth() - w) / 2f;
        float y = (getHeight() - h) / 2f;

        // Additive blending brightens whatever lies behind. The standard alpha blend is restored
        // right after, so the face draws normally.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE); // additive glow halo
        batch.setColor(SPARK_GOLD.r, SPARK_GOLD.g, SPARK_GOLD.b, pulse * baseAlpha);
        batch.draw(dotReg, x, y, w, h);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        batch.setColor(Color.WHITE);
    }

    private void drawSparks(Batch batch, float baseAlpha) {
        if (dotReg == null || starReg == null || baseAlpha <= 0.01f) {
            return;
        }
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE); // additive glow
        for (int i = 0; i < sparks.size; i++) {
            Spark s = sparks.get(i);
            // f is life progress from 0 to 1. The fade sin(πf) peaks at mid life with alpha 0.9,
            // while the size grows from 55% to 125% of s.size.
            float f = s.life / s.maxLife;
            float fade = MathUtils.sin(MathUtils.PI * f); // gentle fade in/out
            if (fade <= 0f) {
                continue;
            }
            float a = fade * 0.90f * baseAlpha;
            float sc = s.size * (0.55f + 0.70f * f); // bloom slightly as it rises
            TextureRegion reg = s.star ? starReg : dotReg;
            if (s.gold) {
                batch.setColor(SPARK_GOLD.r, SPARK_GOLD.g, SPARK_GOLD.b, a);
            } else {
                batch.setColor(1f, 1f, 1f, a);
            }
            // Sparks rotate around their centre; only stars take the rotation, and round dots are
            // drawn unrotated.
            batch.draw(reg, s.x - sc / 2f, s.y - sc / 2f, sc / 2f, sc / 2f, sc, sc, 1f, 1f, s.star ? s.rot : 0f);
        }

        // A larger rotating star that sweeps across the upper part of the
        // face, fading in and out on each pass.
        if (!pressed) {
            // gp repeats from 0 to 1; the star moves from 14% to 86% of the width at 70% of the
            // height and spins at 60 degrees per second.
            float gp = (time * 0.45f) % 1f;          // one slow pass every ~2.2s
            float ga = MathUtils.sin(MathUtils.PI * gp);
            ga *= ga;                                 // sharper fade in/out
            if (ga > 0.01f) {
                float gsc = getHeight() * 0.55f;    // prominently large
                float gx = getWidth() * (0.14f + 0.72f * gp); // wide sweep
                float gy = getHeight() * (0.70f);               // near the top
                batch.setColor(1f, 1f, 1f, ga * 0.85f * baseAlpha);
                batch.draw(starReg, gx - gsc / 2f, gy - gsc / 2f, gsc / 2f, gsc / 2f, gsc, gsc, 1f, 1f, (time * 60f) % 360f);
            }
        }

        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        batch.setColor(Color.WHITE);
    }

    /**
     * Group has no dispose of its own, so the owner must call this. A later procedural or ghost
     * draw rebuilds what it needs.
     */
    public void dispose() {
        disposeTextures();
    }

    /**
     * Nulling the fields and resetting the size marks the cache empty for rebuildTextures and
     * drawGhost. imageUp and imageDown are not disposed here.
     */
    private void disposeTextures() {
        if (upTex != null) {
            upTex.dispose();
            upTex = null;
        }
        if (downTex != null) {
            downTex.dispose();
            downTex = null;
        }
        if (shineTex != null) {
            shineTex.dispose();
            shineTex = null;
        }
        if (dotTex != null) {
            dotTex.dispose();
            dotTex = null;
        }
        if (starTex != null) {
            starTex.dispose();
            starTex = null;
        }
        if (ghostPressTex != null) {
            ghostPressTex.dispose();
            ghostPressTex = null;
        }
        starReg = null;
        dotReg = null;
        builtW = builtH = -1;
    }

    /** Default height, a fraction of the world height. */
    public static float defaultHeight() {
        // The default height is 11% of Globals.WORLD_HEIGHT.
        return Globals.WORLD_HEIGHT * 0.11f;
    }
}

/*
 * Draws an animated gold effect behind the group's children: a pulsing radial glow, two
 * counter-rotating ray layers and soft dots drifting upward, all with additive blending, before
 * restoring normal blending and drawing the children. act advances a shared clock and spawns,
 * moves and expires dots, and draw reads that clock and the dot list. Textures are built lazily on
 * the first draw with a positive size and freed by dispose, while reset clears only the dots and
 * spawn timer.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Array;

/**
 * Backdrop with gold sun-rays rotating behind the content, a breathing warm
 * glow and drifting bokeh motes floating upward. Children of this group are
 * drawn on top of the effect.
 *
 * Procedural, no assets: a handful of small cached textures (rays, glow,
 * bokeh dot) generated from Pixmaps, drawn with additive blending.
 */
public class CustomOfferBackdrop extends Group {

    // Warm gold tones.
    private static final Color GOLD = new Color(0xFFE2A0FF);
    private static final Color GOLD_SOFT = new Color(0xFFD98CFF);

    /**
     * Pixel sizes of the generated square textures; the dot texture reuses the glow builder at the
     * smaller size.
     */
    private static final int RAY_TEX_SIZE = 512;
    private static final int GLOW_TEX_SIZE = 256;
    private static final int DOT_TEX_SIZE = 64;
    /**
     * cos(angle * 14) peaks 14 times per full turn, so beams sit about 25.7 degrees apart.
     */
    private static final int RAY_COUNT = 14; // number of alternating light/dark wedges

    private Texture rayTex;
    private Texture glowTex;
    private Texture dotTex;
    private TextureRegion rayReg;
    private TextureRegion glowReg;
    private TextureRegion dotReg;

    private final Array<Bokeh> bokehs = new Array<>();
    /**
     * Seconds until the next dot spawns; starting at 0 spawns one on the first sized act.
     */
    private float spawnTimer = 0f;
    /**
     * Grows without reset and drives both pulses and the ray rotation.
     */
    private float time = 0f;

    public CustomOfferBackdrop() {
        // With transform off, the group's own drawing adds getX()/getY() itself, as draw does
        // below.
        setTransform(false);
        // Disabled touchable makes hits return null for the group and its children, so the effect
        // never takes input.
        setTouchable(Touchable.disabled);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        time += delta;
        updateBokeh(delta);
    }

    private void updateBokeh(float delta) {
        // Without a size, spawned dots would have zero spread and speed, so nothing is updated.
        if (getWidth() <= 0 || getHeight() <= 0) return;

        spawnTimer -= delta;
        if (spawnTimer <= 0f) {
            // At most one spawn per act; with gaps of 0.18-0.4 s and lives of 2.2-4.2 s, roughly 5
            // to 23 dots are alive.
            spawnTimer = MathUtils.random(0.18f, 0.4f);
            spawnBokeh();
        }

        // Walking backwards lets removeIndex drop an element without skipping the next one.
        for (int i = bokehs.size - 1; i >= 0; i--) {
            Bokeh b = bokehs.get(i);
            b.life += delta;
            if (b.life >= b.maxLife) {
                bokehs.removeIndex(i);
                continue;
            }
            b.x += b.vx * delta;
            b.y += b.vy * delta;
        }
    }

    private void spawnBokeh() {
        Bokeh b = new Bokeh();
        b.x = MathUtils.random(0, getWidth());
        // Positions are local; draw adds the group's x and y. Dots start just below the bottom up
        // to 60% height.
        b.y = MathUtils.random(-0.05f, 0.6f) * getHeight();
        b.vx = MathUtils.random(-0.03f, 0.03f) * getWidth();
        // Speeds scale with size per second: at height 1000, vy is 50-160 px/s.
        b.vy = MathUtils.random(0.05f, 0.16f) * getHeight(); // drift upward
        b.size = MathUtils.random(0.03f, 0.09f) * Math.min(getWidth(), getHeight());
        b.maxLife = MathUtils.random(2.2f, 4.2f);
        b.life = 0f;
        b.alpha = MathUtils.random(0.25f, 0.6f);
        bokehs.add(b);
    }

    private void ensureTextures() {
        // rayTex doubles as the built flag for all three textures; dispose nulls it so the next
        // draw rebuilds.
        if (rayTex != null) return;
        rayTex = buildRays(RAY_TEX_SIZE);
        glowTex = buildGlow(GLOW_TEX_SIZE);
        dotTex = buildGlow(DOT_TEX_SIZE);
        rayReg = new TextureRegion(rayTex);
        glowReg = new TextureRegion(glowTex);
        dotReg = new TextureRegion(dotTex);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (getWidth() <= 0 || getHeight() <= 0) return;
        ensureTextures();

        float totalAlpha = getColor().a * parentAlpha;
        if (totalAlpha <= 0.01f) return;

        float cx = getX() + getWidth() / 2f;
        float cy = getY() + getHeight() / 2f;
        // The longer side sets effect size: 800x600 gives span 800, a 1000 px glow and 1360 px
        // rays.
        float span = Math.max(getWidth(), getHeight());

        // Additive "emitting glow" over whatever is behind.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

        // 1) Breathing warm center glow.
        float glowPulse = 0.22f + 0.08f * MathUtils.sin(time * 1.6f);
        // Glow alpha swings between 0.14 and 0.30 with a period of about 3.9 s.
        float glowSize = span * 1.25f;
        batch.setColor(GOLD.r, GOLD.g, GOLD.b, glowPulse * totalAlpha);
        batch.draw(glowReg, cx - glowSize / 2f, cy - glowSize / 2f, glowSize, glowSize);

        // 2) Rotating sun rays: two counter-rotating layers for depth.
        float raySize = span * 1.7f;
        float rayPulse = 0.16f + 0.06f * MathUtils.sin(time * 2.1f);
        drawRays(batch, cx, cy, raySize, time * 6f, GOLD, rayPulse * totalAlpha);
        // Rotation is in degrees, so layers turn at 6 and -9 degrees per second; the 13-degree
        // offset keeps their beams apart at start.
        drawRays(batch, cx, cy, raySize * 0.86f, -time * 9f - 13f, GOLD_SOFT, rayPulse * 0.7f * totalAlpha);

        // 3) Drifting bokeh motes.
        for (int i = 0; i < bokehs.size; i++) {
            Bokeh b = bokehs.get(i);
            float life01 = b.life / b.maxLife;
            // sin(pi * life01) is 0 at birth and death and peaks at 1 mid-life, e.g. life 1.5 of
            // 3.0.
            float fade = MathUtils.sin(MathUtils.PI * life01); // fade in then out
            if (fade <= 0f) continue;
            float a = fade * b.alpha * totalAlpha;
            batch.setColor(GOLD.r, GOLD.g, GOLD.b, a);
            batch.draw(dotReg, getX() + b.x - b.size / 2f, getY() + b.y - b.size / 2f, b.size, b.size);
        }

        // Restore default blending + color for the children drawn next.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // The batch is shared with the children and later actors, so its tint and blending must be
        // put back first.
        batch.setColor(Color.WHITE);

        super.draw(batch, parentAlpha);
    }

    private void drawRays(Batch batch, float cx, float cy, float size, float rotation, Color tint, float alpha) {
        batch.setColor(tint.r, tint.g, tint.b, alpha);
        // The origin at half size rotates the rays about their center.
        batch.draw(rayReg,
                cx - size / 2f, cy - size / 2f,
                size / 2f, size / 2f,
                size, size, 1f, 1f, rotation);
    }

    // ---------------------------------------------------------------
    // Procedural textures
    // ---------------------------------------------------------------

    /** White texture whose alpha forms alternating angular wedges fading with radius. */
    private Texture buildRays(int size) {
        Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        // Blending None writes each alpha as given instead of blending onto the pixmap's existing
        // pixels.
        pm.setBlending(Pixmap.Blending.None);

        // Maps pixel indices to -1..1, so corners reach r of about 1.41 and get zero alpha.
        float center = (size - 1) / 2f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float dx = (x - center) / center;
                float dy = (y - center) / center;
                float r = (float) Math.sqrt(dx * dx + dy * dy);

                float ang = MathUtils.atan2(dy, dx);
                // 0..1 -> narrow beams separated by dark gaps.
                float wedge = 0.5f + 0.5f * MathUtils.cos(ang * RAY_COUNT);
                // Raising to 3.5 narrows beams: a mid value of 0.5 drops to about 0.09.
                wedge = (float) Math.pow(wedge, 3.5); // sharpen into beams

                // Bright near the core, rays reach outward, fade before the edge.
                float radial = clamp01(r / 0.18f) * clamp01(1f - (r - 0.18f) / 0.82f);

                // radial ramps up over r 0..0.18 and falls to 0 at r = 1; at r = 0.59 it is 0.5.
                float a = clamp01(wedge * radial);
                pm.drawPixel(x, y, Color.rgba8888(1f, 1f, 1f, a));
            }
        }
        return finishTexture(pm);
    }

    /** Soft radial blob (white, alpha falloff) used for both the glow and bokeh dots. */
    private Texture buildGlow(int size) {
        Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        pm.setBlending(Pixmap.Blending.None);

        float center = (size - 1) / 2f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float dx = (x - center) / center;
                float dy = (y - center) / center;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                float a = clamp01(1f - d);
                // Squaring gives a = 0.25 at half radius and 0 from the edge outward.
                a = a * a; // soft quadratic falloff
                pm.drawPixel(x, y, Color.rgba8888(1f, 1f, 1f, a));
            }
        }
        return finishTexture(pm);
    }

    private Texture finishTexture(Pixmap pm) {
        Texture tex = new Texture(pm);
        // Linear filtering smooths the large upscaling, such as a 256 px glow drawn at 1000 px.
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The pixmap is no longer needed once the texture is created from it.
        pm.dispose();
        return tex;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Keeps the textures and the clock, so pulses and rotation continue from where they were.
     */
    public void reset() {
        bokehs.clear();
        spawnTimer = 0f;
    }

    public void dispose() {
        if (rayTex != null) { rayTex.dispose(); rayTex = null; }
        if (glowTex != null) { glowTex.dispose(); glowTex = null; }
        if (dotTex != null) { dotTex.dispose(); dotTex = null; }
        rayReg = null;
        glowReg = null;
        dotReg = null;
    }

    /**
     * x and y are local pixels, size in pixels, life and maxLife in seconds, and alpha the peak
     * opacity.
     */
    private static class Bokeh {
        float x, y, vx, vy, size, life, maxLife, alpha;
    }
}

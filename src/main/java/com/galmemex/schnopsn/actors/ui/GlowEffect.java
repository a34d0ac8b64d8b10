package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * Animated glow effect.
 *
 * Two images are layered:
 *  - {@code effects_sunray}: rays that rotate continuously and gently pulse in scale.
 *  - {@code effects_stars}: sparkles that twinkle (scale + alpha).
 *
 * The group's actual size matches the ray image size so callers can position and size
 * it via standard Actor APIs (setSize, setPosition, centerOn, etc.).
 */
public class GlowEffect extends SchnopsnActor {

    private final Image raysImage;
    private final Image starsImage;

    // Ray animation constants — slow rotation with gentle breathing
    private static final float RAYS_ROT_DURATION   = 12f;
    private static final float RAYS_SCALE_MIN      = 0.93f;
    private static final float RAYS_SCALE_MAX      = 1.07f;
    private static final float RAYS_SCALE_HALF_DUR = 2.6f;

    // Star twinkle constants — scale pulse with independent phase offset
    private static final float STARS_SCALE_MIN      = 0.88f;
    private static final float STARS_SCALE_MAX      = 1.12f;
    private static final float STARS_SCALE_HALF_DUR = 1.9f;
    /**
     * The stars' 3.8 s scale cycle and 4.2 s alpha cycle differ from the rays' 5.2 s cycle, so the
     * layers never stay in step.
     */
    private static final float STARS_PHASE_OFFSET   = 1.3f;  // stars breathe out-of-phase with rays
    private static final float STARS_ALPHA_MIN      = 0.55f;
    private static final float STARS_ALPHA_HALF_DUR = 2.1f;

    public GlowEffect(GameDelegate gameDelegate, float scale) {
        super(gameDelegate);

        raysImage  = loadImage("png/ui/effects_sunray", scale);
        starsImage = loadImage("png/ui/effects_stars",  scale);

        addActor(raysImage);
        addActor(starsImage);

        // Group size and origin match the ray (base) image
        float w = raysImage.getWidth();
        float h = raysImage.getHeight();
        setSize(w, h);
        // A centred origin makes any scale or rotation applied to the group pivot on its middle.
        setOrigin(w / 2f, h / 2f);

        // Both images are centred in the group, stars drawn on top of the rays.
        placeImage(raysImage,  w, h);
        placeImage(starsImage, w, h);

        startAnimations();
    }

    /** Loads a UI image at {@code scale}, falling back to an empty image. */
    private Image loadImage(String path, float scale) {
        Image img = new Image();
        try {
            img.setDrawable(getAssetManager().getDrawable(path));
            // Size is the drawable's preferred size times scale, e.g. 200x200 at 0.5 gives
            // 100x100. If loading fails, the image stays 0x0, and a failed ray image makes the
            // whole group 0x0.
            img.setSize(img.getPrefWidth() * scale, img.getPrefHeight() * scale);
        } catch (Exception e) {
            SchnopsnLog.v("GlowEffect: could not load " + path);
        }
        return img;
    }

    /** Centres {@code img} inside a group of the given dimensions and sets its transform origin. */
    private void placeImage(Image img, float groupW, float groupH) {
        // For example, group width 100 and star width 80 give x = 10. A larger image gets a
        // negative offset and overhangs the group.
        img.setPosition(groupW / 2f - img.getWidth() / 2f,
                        groupH / 2f - img.getHeight() / 2f);
        img.setOrigin(img.getWidth() / 2f, img.getHeight() / 2f);
    }

    private void startAnimations() {
        // Rays: slow continuous rotation
        raysImage.addAction(Actions.forever(Actions.rotateBy(360f, RAYS_ROT_DURATION)));

        // Rays: gentle breathing scale
        raysImage.addAction(Actions.forever(Actions.sequence(
                Actions.scaleTo(RAYS_SCALE_MAX, RAYS_SCALE_MAX, RAYS_SCALE_HALF_DUR, Interpolation.smoother),
                Actions.scaleTo(RAYS_SCALE_MIN, RAYS_SCALE_MIN, RAYS_SCALE_HALF_DUR, Interpolation.smoother)
        )));

        // Stars: scale pulse with phase offset (delay before first loop)
        starsImage.addAction(Actions.sequence(
                Actions.delay(STARS_PHASE_OFFSET),
                Actions.forever(Actions.sequence(
                        Actions.scaleTo(STARS_SCALE_MAX, STARS_SCALE_MAX, STARS_SCALE_HALF_DUR, Interpolation.sine),
                        Actions.scaleTo(STARS_SCALE_MIN, STARS_SCALE_MIN, STARS_SCALE_HALF_DUR, Interpolation.sine)
                ))
        ));

        // Stars: alpha twinkle
        starsImage.addAction(Actions.forever(Actions.sequence(
                Actions.alpha(STARS_ALPHA_MIN, STARS_ALPHA_HALF_DUR, Interpolation.smoother),
                Actions.alpha(1f,              STARS_ALPHA_HALF_DUR, Interpolation.smoother)
        )));
    }

    public void setRaysAlpha(float alpha) {
        // The rays have no alpha action, so a direct set persists. The stars' alpha is driven by
        // an action, which would overwrite a direct set; that is why setStarsAlpha rebuilds the
        // actions instead.
        raysImage.getColor().a = alpha;
    }

    /**
     * Sets the star image's peak alpha and restarts the star animations.
     * The twinkle oscillates between {@code STARS_ALPHA_MIN * maxAlpha} and {@code maxAlpha}.
     */
    public void setStarsAlpha(float maxAlpha) {
        // clearActions also removes the scale pulse, so both star actions are re-added here and
        // the 1.3 s phase delay starts over. Current scale and alpha are kept and animate on from
        // there.
        starsImage.clearActions();
        starsImage.addAction(Actions.sequence(
                Actions.delay(STARS_PHASE_OFFSET),
                Actions.forever(Actions.sequence(
                        Actions.scaleTo(STARS_SCALE_MAX, STARS_SCALE_MAX, STARS_SCALE_HALF_DUR, Interpolation.sine),
                        Actions.scaleTo(STARS_SCALE_MIN, STARS_SCALE_MIN, STARS_SCALE_HALF_DUR, Interpolation.sine)
                ))
        ));
        starsImage.addAction(Actions.forever(Actions.sequence(
                Actions.alpha(STARS_ALPHA_MIN * maxAlpha, STARS_ALPHA_HALF_DUR, Interpolation.smoother),
                Actions.alpha(maxAlpha,                   STARS_ALPHA_HALF_DUR, Interpolation.smoother)
        )));
    }

    /** Centres the glow at the given position. */
    public void centerOn(float cx, float cy) {
        // Uses the current size, so call it after any setSize.
        setPosition(cx - getWidth() / 2f, cy - getHeight() / 2f);
    }
}

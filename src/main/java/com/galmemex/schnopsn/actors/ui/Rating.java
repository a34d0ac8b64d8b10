package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * Five stars showing a rating of 0..10 half stars. Made editable, a tap on a star sets that many
 * whole stars and calls ratingChanged(); the stars wiggle until the first rating or
 * disableShaking().
 */
public class Rating extends SchnopsnActor {

    private static final int STARS = 5;
    private static final Color EMPTY = new Color(0.35f, 0.35f, 0.35f, 1f);
    private static final Color FULL = new Color(1f, 0.8f, 0.1f, 1f);
    private static final Color HALF = new Color(1f, 0.9f, 0.55f, 1f);

    private final Image[] stars = new Image[STARS];
    private int numStars = 0;
    private boolean shaking = false;

    /** type 1 spaces the stars wider than type 2 (compact rows); size is the star size. */
    public Rating(GameDelegate gameDelegate, int type, float size) {
        super(gameDelegate);
        float gap = type == 2 ? size * 0.05f : size * 0.2f;
        for (int i = 0; i < STARS; i++) {
            stars[i] = getAssetManager().getImage("png/ui/star");
            stars[i].setSize(size, size);
            stars[i].setOrigin(Align.center);
            stars[i].setPosition(i * (size + gap), 0);
            addActor(stars[i]);
        }
        setSize(STARS * size + (STARS - 1) * gap, size);
        setTouchable(Touchable.childrenOnly);
        updateRating(0);
    }

    /** rating in half stars, 0..10. */
    public void updateRating(int rating) {
        numStars = Math.max(0, Math.min(2 * STARS, rating));
        for (int i = 0; i < STARS; i++) {
            int halfStars = numStars - 2 * i;
            stars[i].setColor(halfStars >= 2 ? FULL : halfStars == 1 ? HALF : EMPTY);
        }
    }

    /** The rating in half stars, 0..10. */
    public int getNumStars() {
        return numStars;
    }

    public void setEditable() {
        for (int i = 0; i < STARS; i++) {
            final int wholeStars = i + 1;
            stars[i].setTouchable(Touchable.enabled);
            stars[i].addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    disableShaking();
                    updateRating(2 * wholeStars);
                    ratingChanged();
                }
            });
        }
        if (numStars == 0) {
            enableShaking();
        }
    }

    /** Lets the stars wiggle now and then to ask for a rating. */
    public void enableShaking() {
        if (shaking) {
            return;
        }
        shaking = true;
        for (int i = 0; i < STARS; i++) {
            stars[i].addAction(Actions.forever(Actions.sequence(Actions.delay(1.5f + 0.1f * i),
                    Actions.rotateTo(12f, 0.08f, Interpolation.sine), Actions.rotateTo(-12f, 0.16f, Interpolation.sine),
                    Actions.rotateTo(0f, 0.08f, Interpolation.sine))));
        }
    }

    public void disableShaking() {
        if (!shaking) {
            return;
        }
        shaking = false;
        for (Image star : stars) {
            star.clearActions();
            star.setRotation(0);
        }
    }

    /** Called after the user picked a rating on an editable Rating. */
    public void ratingChanged() {
        SchnopsnLog.v("rating changed to " + numStars);
    }
}

/*
 * Base overlay actor with a black background that fades in and out through a hidden child actor.
 * The child's alpha is animated by actions, and the child copies it onto this actor every frame.
 * fadeIn brings the overlay to the front and fades to full or partial alpha. fadeOut fades to zero
 * and then hides the actor. It starts hidden with alpha 0.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

public class FrontActor extends SchnopsnActor {

    private float padBottom = 0;

    protected MenuScreenDelegate menuScreenDelegate;
    private Actor fadeActor;

    /**
     * True from the start of fadeOut until its fade finishes and hides the actor; fadeIn sets it
     * back to false.
     */
    protected boolean fadingOut = false;

    public FrontActor(GameDelegate gameDelegate) {
        super(gameDelegate);
        addBlackBackground();
        enableFontCacheDraw();

        // Starts hidden and fully transparent until a fadeIn.
        fadeOutPromtly();
        // mirrors the helper actor's fading alpha onto this actor
        fadeActor = new Actor() {
            @Override
            public void act(float delta) {
                super.act(delta);
                FrontActor.this.getColor().a = getColor().a;
            }
        };
        addActor(fadeActor);
    }

    public void addLoading() {
        addLoading(getWidthH(), 70, Align.bottom);
    }

    @Override
    public void fadeIn() {
        // Both alphas start at 0 so the overlay does not flash at its old opacity before the fade
        // begins.
        getColor().a = 0;
        toFront();
        fadingOut = false;
        setVisible(true);
        fadeActor.clearActions();
        fadeActor.getColor().a = 0;
        fadeActor.addAction(Actions.fadeIn(Globals.boxFadeInTime));
    }

    /**
     * Same as fadeIn but stops at the given alpha, for example 0.5 for a half-transparent overlay.
     */
    public void fadeIn(float alpha) {
        getColor().a = 0;
        toFront();
        setVisible(true);
        fadingOut = false;
        fadeActor.clearActions();
        fadeActor.getColor().a = 0;
        fadeActor.addAction(Actions.alpha(alpha, Globals.boxFadeInTime));
    }

    @Override
    public void fadeOut() {
        // Clearing pending actions stops a running fade-in, and the fade-out starts from the
        // current alpha.
        fadeActor.clearActions();
        fadingOut = true;
        // If fadeIn runs before this sequence ends, it clears the sequence, so the hide step never
        // runs and the overlay stays visible.
        fadeActor.addAction(Actions.sequence(Actions.fadeOut(Globals.boxFadeOutTime), new RunAction() {
            @Override
            public void run() {
                setVisible(false);
                fadingOut = false;
            }
        }));
    }

    /**
     * Hides the overlay at once with no animation.
     */
    public void fadeOutPromtly() {
        getColor().a = 0;
        setVisible(false);
    }
}

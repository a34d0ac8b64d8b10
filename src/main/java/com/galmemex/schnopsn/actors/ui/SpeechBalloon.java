/*
 * Shows one chat line in a nine-patch bubble of fixed width whose height follows the wrapped text.
 * Each setText rebuilds the background, keeps the bottom edge where it was and starts a fade-in,
 * hold and fade-out sequence that ends with the actor invisible. hide cancels that sequence at
 * once, and a tap calls hide and then clickedSpeechBalloon.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

/**
 * Speech bubble for an incoming chat line during a game. setText shows it for a few seconds; a tap
 * hides it and calls clickedSpeechBalloon().
 */
public class SpeechBalloon extends SchnopsnActor {

    /**
     * Text wraps at WIDTH - 2*PAD = 540, and SHOW_TIME is the time fully shown between the 0.2
     * fade-in and the 0.4 fade-out.
     */
    private static final float WIDTH = 620f;
    private static final float PAD = 40f;
    private static final float SHOW_TIME = 6f;

    private final SchnopsnLabel label;
    private Image bubble;

    public SpeechBalloon(GameDelegate gameDelegate) {
        super(gameDelegate);
        label = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
        label.setWrap(true);
        label.setAlignment(Align.left);
        label.setTouchable(Touchable.disabled);
        setSize(WIDTH, 2 * PAD);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hide();
                clickedSpeechBalloon();
            }
        });
        setVisible(false);
    }

    /** Shows the text in the bubble, growing the bubble upward from its bottom edge. */
    public void setText(String text) {
        // The bottom is read before resizing and set again afterwards, so the bubble grows upward
        // only.
        float bottom = getY();
        label.setText(text);
        label.setWidth(WIDTH - 2 * PAD);
        label.setHeight(label.getPrefHeight());
        // For example, a label 150 high makes the bubble 230 high.
        float height = label.getHeight() + 2 * PAD;
        // Only one background exists at a time, because the previous one is dropped before the new
        // one is built.
        if (bubble != null) {
            bubble.remove();
        }
        bubble = getAssetManager().getNinePatchImage("png/ui/chatbox_left", WIDTH, height, 50, 50, 50, 50);
        addActor(bubble);
        label.setPosition(PAD, PAD);
        // Adding the label again after the new bubble puts it last among the children, so it is
        // drawn over the background.
        addActor(label);
        setSize(WIDTH, height);
        setY(bottom);

        // Cancels a running fade so that new text gets the full show time, and starts from alpha 0
        // so the fade-in is visible.
        clearActions();
        getColor().a = 0;
        setVisible(true);
        toFront();
        addAction(Actions.sequence(Actions.fadeIn(0.2f), Actions.delay(SHOW_TIME), Actions.fadeOut(0.4f), Actions.visible(false)));
    }

    public void hide() {
        clearActions();
        setVisible(false);
    }

    /** Called after the bubble was tapped. */
    public void clickedSpeechBalloon() {
        // The default only hides again; an override can react to the tap.
        hide();
    }
}

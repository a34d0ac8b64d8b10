/*
 * Displays a checked or unchecked state by swapping a single image between an accept and a decline
 * drawable. It also carries an integer key that callers can read or set. Nothing in this class
 * reacts to clicks, so the state changes only through setChecked.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;

public class CheckBox extends SchnopsnActor {

    private Image image;
    private int key;
    private boolean isChecked;

    public CheckBox(final GameDelegate gameDelegate, final int key) {
        super(gameDelegate);

        this.key = key;
        image = getAssetManager().getImage("png/ui/accept");
        // Shrinks the image to 60% of its size, and the actor is then sized to match the scaled
        // image.
        image.setSize(image.getWidth() * 0.6f, image.getHeight() * 0.6f);
        setSize(image.getWidth(), image.getHeight());
        addActor(image);
        // isChecked still holds its default of false here, so every new box starts out showing the
        // decline drawable.
        setChecked(isChecked);
    }

    public int getKey() {
        return key;
    }

    public void setKey(final int key) {
        this.key = key;
    }

    public void setChecked(final boolean isChecked) {
        this.isChecked = isChecked;

        if (isChecked) {
            image.setDrawable(getAssetManager().getDrawable("png/ui/accept"));
        } else {
            image.setDrawable(getAssetManager().getDrawable("png/ui/decline"));
        }
    }

    public boolean isChecked() {
        return isChecked;
    }
}

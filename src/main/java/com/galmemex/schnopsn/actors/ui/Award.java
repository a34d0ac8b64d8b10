/*
 * Shows a rank number over a wreath image. The actor takes the wreath's size, and resize and
 * setRank reposition the label relative to that size.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;

public class Award extends SchnopsnActor {

    private Image wreath;
    private SchnopsnLabel label;

    public Award(GameDelegate gameDelegate) {
        super(gameDelegate);

        wreath = gameDelegate.getAssetManager().getImage("png/ui/badge/awards/wreath");
        setSize(wreath.getWidth(), wreath.getHeight());

        label = gameDelegate.getAssetManager().getSmallLabelWhite();
        label.setText("");
        label.setSize(getWidth() * 1.5f, getHeight());
        label.setPosition(getWidthH(), getHeightH(), Align.center);

        addActor(wreath);
        addActor(label);
    }

    /**
     * Only the wreath and the actor are resized; the label keeps its size and is recentred, which
     * drops any setRank offset until setRank runs again.
     */
    public void resize(int width, int height) {
        wreath.setSize(width, height);
        setSize(wreath.getWidth(), wreath.getHeight());
        label.setPosition(getWidthH(), getHeightH(), Align.center);
    }

    public void setRank(int rank) {
        label.setText("" + rank);
        // Moves the label from the centre by offset - 15: one digit moves it 7 left, two digits
        // keep it centred, and three or more move it 3 right.
        int offset = 18;
        if (label.getText().length() == 1) {
            offset = 8;
        }
        if (label.getText().length() == 2) {
            offset = 15;
        }
        label.setPosition(getWidthH() - 15f + offset, getHeightH(), Align.center);
    }
}

/*
 * Shows a credit amount as a right-aligned label with a coin image to its right, and sizes the
 * actor to fit both. updateNum sets the target and, when counting, a speed chosen so that the
 * whole difference takes COUNT_TIME seconds. act then moves the shown value toward the target each
 * frame and lays out label and coin again, stopping once the target is reached.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

/**
 * A credit amount with the credit coin beside it. A start value of 0 or more makes the shown
 * number count from there to the target within about a second; -1 shows the target at once.
 */
public class CreditLabel extends SchnopsnActor {

    /**
     * Seconds a count takes, whatever the distance.
     */
    private static final float COUNT_TIME = 1f;

    private final SchnopsnLabel label;
    private final Image coin;
    private String prefix = "";
    private int num = 0;
    /**
     * Kept as a float so that small steps per frame add up; only its truncated long value is
     * shown.
     */
    private float shown = 0;
    private float countSpeed = 0;

    public CreditLabel(GameDelegate gameDelegate, String fontId, Color color) {
        super(gameDelegate);
        label = getAssetManager().getLabel(fontId, color);
        label.setAlignment(Align.right);
        coin = getAssetManager().getImage("png/ui/credit");
        addActor(label);
        addActor(coin);
        setTouchable(Touchable.disabled);
    }

    public void initLabel(int value, int countFrom) {
        initLabel(value, countFrom, "");
    }

    public void initLabel(int value, int countFrom, String prefix) {
        this.prefix = prefix == null ? "" : prefix;
        updateNum(value, countFrom);
    }

    /** Sets the amount; countFrom >= 0 counts up or down from that value. */
    public void updateNum(int value, int countFrom) {
        num = value;
        // A countFrom that is negative or equal to the target shows the target at once. Example:
        // value 500 from 200 gives speed 300 per second, about 5 per frame at 60 frames per
        // second.
        if (countFrom >= 0 && countFrom != value) {
            shown = countFrom;
            countSpeed = Math.abs(value - countFrom) / COUNT_TIME;
        } else {
            shown = value;
            countSpeed = 0;
        }
        // The cast cuts off the fraction, so 199.7 shows as 199.
        showNumber((long) shown);
    }

    public int getNum() {
        return num;
    }

    private void showNumber(long value) {
        label.setText(prefix + Globals.getSuffixNum(value, 7));
        label.pack();
        float coinSize = label.getHeight();
        // The coin is scaled to the label's height, keeping its aspect ratio; a 40x50 coin next to
        // a 60 px label becomes 48x60. A coin of zero height falls back to a square.
        float coinWidth = coin.getHeight() > 0 ? coin.getWidth() * coinSize / coin.getHeight() : coinSize;
        coin.setSize(coinWidth, coinSize);
        label.setPosition(0, 0);
        coin.setPosition(label.getWidth() + 8, 0);
        // The actor's size is the label width plus the 8 px gap plus the coin width, by the label
        // height, so it changes as the number's width changes.
        setSize(label.getWidth() + 8 + coinWidth, coinSize);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (countSpeed > 0 && shown != num) {
            float step = countSpeed * delta;
            // The last step snaps to the target so it never overshoots; setting the speed to 0
            // stops further updates.
            if (Math.abs(num - shown) <= step) {
                shown = num;
                countSpeed = 0;
            } else {
                // Math.signum gives the direction, so the same code counts up or down.
                shown += Math.signum(num - shown) * step;
            }
            showNumber((long) shown);
        }
    }
}

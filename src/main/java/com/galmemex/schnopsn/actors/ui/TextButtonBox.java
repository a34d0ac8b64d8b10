/*
 * YesBox variant with two small text buttons: yes at the bottom left and no at the bottom right,
 * each 130 units in from its side and 100 above the bottom edge. The constructor swaps the
 * inherited yes button for a text button, wires the two buttons to triggerYes and triggerNo, and
 * starts the box hidden. triggerNo closes the box, calls onCancel, and then calls the listener's
 * no if a listener is set.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class TextButtonBox extends YesBox {

    protected Button noButton;

    public TextButtonBox(GameDelegate gameDelegate, final String yes, final String no) {
        // Defaults to 900 by 650 with normal-size text.
        this(gameDelegate, yes, no, 900, 650, false);
    }

    public TextButtonBox(GameDelegate gameDelegate, final String yes, final String no, float width, float height) {
        this(gameDelegate, yes, no, width, height, false);
    }

    public TextButtonBox(GameDelegate gameDelegate, final String yes, final String no, float width, float height, boolean bSmall) {
        super(gameDelegate, width, height);

        smallText = bSmall;

        // The inherited yes button is detached before the field is reassigned, so only the new
        // text button is drawn and receives clicks.
        removeActor(yesButton);

        noButton = gameDelegate.getAssetManager().getSmallTextButton(no, "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
        yesButton = gameDelegate.getAssetManager().getSmallTextButton(yes, "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");

        addBoxText();

        addActor(noButton);
        addActor(yesButton);

        float padBottom = 100f;
        float padLeftRight = 130f;

        yesButton.setPosition(padLeftRight, padBottom, Align.bottomLeft);
        noButton.setPosition(getWidth() - padLeftRight, padBottom, Align.bottomRight);

        // Draws the yes button above any overlapping actor and makes it receive touches first.
        yesButton.toFront();

        noButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                triggerNo();
            }
        });

        yesButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                triggerYes();
            }
        });

        setVisible(false);
    }

    @Override
    public void triggerNo() {
        SchnopsnLog.i("on no");
        fadeOut();
        // Order matters for listeners: the box is already fading out and onCancel has run before
        // no() is called.
        onCancel();

        if (infoBoxListener != null)
            infoBoxListener.no();
    }
}

/*
 * Adds a decline button to YesBox, at the bottom left with the confirm button at the bottom right.
 * Both sit 130 units from the sides and 100 from the bottom. Decline runs triggerNo, which closes
 * the box or moves the queue on, calls onCancel, and then tells the declined message's listener
 * no. The box starts hidden.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class YesNoBox extends YesBox {

    float padBottom;
    float padLeftRight;

    protected Button noButton;

    public YesNoBox(GameDelegate gameDelegate) {
        this(gameDelegate, 900, 650, false);
    }

    public YesNoBox(GameDelegate gameDelegate, float width, float height) {
        this(gameDelegate, width, height, false);
    }

    public YesNoBox(GameDelegate gameDelegate, float width, float height, boolean bSmall) {
        super(gameDelegate, width, height);

        smallText = bSmall;

        noButton = getAssetManager().getBoxButton(
                "png/ui/button_decline_up",
                "png/ui/button_decline_down",
                20, 40, 60);

        addBoxText();

        addActor(noButton);

        padBottom = 100;
        padLeftRight = 130;

        // The text block's bottom sits on the box's top edge.
        boxText.setPosition(getWidthH(), getHeight(), Align.bottom);
        noButton.setPosition(padLeftRight, padBottom, Align.bottomLeft);
        yesButton.setPosition(getWidth() - padLeftRight, padBottom, Align.bottomRight);
        // toFront keeps the confirm button above the later-added decline button in drawing and hit
        // order.
        yesButton.toFront();

        noButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                triggerNo();
            }
        });

        setVisible(false);
    }

    @Override
    public void triggerNo() {
        SchnopsnLog.i("on no");
        // fadeOut may show the next queued message and take its listener, so the declined one is
        // kept first.
        InfoBoxListener declined = infoBoxListener;
        fadeOut();
        onCancel();
        if (declined != null) {
            declined.no();
        }
    }
}

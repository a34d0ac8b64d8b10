/*
 * A small notification image with a centred white label over it, used as a count badge. It stays
 * hidden until setText receives text other than "" or "0".
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

public class NotificationBadge extends SchnopsnActor {

    private Image image;
    private SchnopsnLabel label;

    public NotificationBadge(GameDelegate gameDelegate) {
        super(gameDelegate);

        image = getAssetManager().getImage("png/ui/center_notif");

        setSize(image.getWidth(), image.getHeight());

        label = getAssetManager().getSmallLabel(Globals.C_WHITE);
        label.setHeight(image.getHeight());
        // The label spans the image height, bottom-aligned at the horizontal centre.
        label.setPosition(getWidthH(), 0, Align.bottom);

        // Neither child takes touches.
        image.setTouchable(Touchable.disabled);
        label.setTouchable(Touchable.disabled);

        addActor(image);
        addActor(label);

        setVisible(false);
    }

    public void setText(String text) {
        // text must not be null. When the badge is hidden the label keeps its old text.
        if(text.equals("") || text.equals("0")) {
            setVisible(false);
        } else {
            setVisible(true);
            label.setText(text);
        }
    }
}

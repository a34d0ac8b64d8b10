/*
 * Builds a popup box that starts hidden and shows nothing but its close button until showFor is
 * called. Each showFor call removes the icons and captions of the previous call, which itemActors
 * tracks, and sets the title. It then places one icon button per item, spaced evenly across the
 * width, with an optional caption beneath each, and fades the box in. Clicking any icon fades the
 * popup out before running that item's action, while the close button only fades out.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup menu showing a row of icon buttons with captions and a close button.
 */
public class ChatModerationMenu extends Box {

    private static final float BOX_W = 980f;
    private static final float BOX_H = 520f;

    /** One menu entry: a pressed/unpressed icon, a caption and the action it runs. */
    public static class Item {
        final String iconUp, iconDown, label;
        final Runnable action;

        public Item(final String iconUp, final String iconDown, final String label, final Runnable action) {
            this.iconUp = iconUp;
            this.iconDown = iconDown;
            this.label = label;
            this.action = action;
        }
    }

    /**
     * Holds only the icons and captions added by the latest showFor, so the next call can remove
     * exactly those, while the close button and title text stay in place.
     */
    private final List<Actor> itemActors = new ArrayList<>();

    public ChatModerationMenu(final GameDelegate gameDelegate) {
        super(gameDelegate, BOX_W, BOX_H, Globals.BOX_ROUND);

        addBoxText();

        final Button closeButton = getAssetManager().getButton("png/ui/button_decline_up", "png/ui/button_decline_down");
        closeButton.setPosition(getWidthH(), 40, Align.bottom);
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                // Closing only fades the box out and leaves the current items attached until the
                // next showFor replaces them.
                fadeOut();
            }
        });
        addActor(closeButton);

        //hidden until showFor is called
        setVisible(false);
    }

    /** Shows the popup for {@code title}, replacing any previously shown items. */
    public void showFor(final String title, final List<Item> items) {
        for (final Actor actor : itemActors) {
            actor.remove();
        }
        itemActors.clear();

        // The title is pinned 50 units below the top edge, with its top edge as the anchor.
        setBoxText(title, "", false);
        boxText.setPosition(getWidthH(), getHeight() - 50, Align.top);

        // With an empty list the loop never runs, so only the title and close button appear.
        final int n = Math.max(1, items.size());
        final float iconY = 320;
        final float labelY = 230;
        for (int i = 0; i < items.size(); i++) {
            final Item item = items.get(i);
            // Splits the width into n+1 equal gaps so the row is centred: with 3 items and width
            // 980 the icon centres are at 245, 490 and 735.
            final float x = getWidth() * (i + 1) / (n + 1);

            final Button icon = getAssetManager().getButton(item.iconUp, item.iconDown);
            icon.setPosition(x, iconY, Align.center);
            icon.addListener(new ClickListener() {
                @Override
                public void clicked(final InputEvent event, final float x, final float y) {
                    // The fade starts before the action runs, and a null action makes the icon act
                    // as a plain close button.
                    fadeOut();
                    if (item.action != null) {
                        item.action.run();
                    }
                }
            });
            addActor(icon);
            itemActors.add(icon);

            // Null or empty labels add no caption, so itemActors can hold fewer captions than
            // icons.
            if (item.label != null && item.label.length() > 0) {
                final SchnopsnLabel caption = getAssetManager().getSmallLabel(Globals.C_VERY_DARK);
                caption.setText(item.label);
                caption.setWrap(false);
                caption.setAlignment(Align.center);
                caption.setPosition(x, labelY, Align.center);
                addActor(caption);
                itemActors.add(caption);
            }
        }

        fadeIn();
    }
}

package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of tab buttons, left to right in the order they were added. Exactly one tab is active
 * (checked); tapping a tab activates it and calls its listener.
 */
public class TabBar extends SchnopsnActor {

    private final List<Button> buttons = new ArrayList<>();
    private final List<TabBarListener> listeners = new ArrayList<>();
    private int activeIndex = -1;

    public TabBar(GameDelegate gameDelegate) {
        super(gameDelegate);
        setSize(0, Globals.BAR_HEIGHT);
    }

    public Button addButton(String up, String down, TabBarListener listener) {
        final Button button = getAssetManager().getButton(up, down, down);
        if (button.getHeight() > 0 && button.getHeight() != getHeight()) {
            // tabs fill the bar's height, keeping their aspect ratio
            button.setSize(button.getWidth() * getHeight() / button.getHeight(), getHeight());
        }
        final int index = buttons.size();
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                activateIndex(index);
                callListener(index);
            }
        });
        buttons.add(button);
        listeners.add(listener);
        addActor(button);
        arrangeButtons();
        return button;
    }

    /** Lays the visible buttons out side by side and makes the bar as wide as they are. */
    public void arrangeButtons() {
        float x = 0;
        for (Button button : buttons) {
            if (!button.isVisible()) {
                continue;
            }
            button.setPosition(x, (getHeight() - button.getHeight()) / 2f);
            x += button.getWidth();
        }
        setWidth(x);
    }

    /** Shows tab index as the active one; its callers show the tab's content themselves. */
    public void activateIndex(int index) {
        if (index < 0 || index >= buttons.size()) {
            return;
        }
        activeIndex = index;
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setChecked(i == index);
        }
    }

    private void callListener(int index) {
        TabBarListener listener = listeners.get(index);
        if (listener != null) {
            listener.onTab();
        }
    }

    /** Activates the first visible tab other than skipIndex (-1 skips none). */
    public void activateFirst(int skipIndex) {
        for (int i = 0; i < buttons.size(); i++) {
            if (i != skipIndex && buttons.get(i).isVisible()) {
                activateIndex(i);
                callListener(i);
                return;
            }
        }
    }

    /** Shows every tab again, as inactive; its caller hides those its content does not call for. */
    public void resetButtons() {
        activeIndex = -1;
        for (Button button : buttons) {
            button.setVisible(true);
            button.setChecked(false);
        }
    }

    public int getActiveIndex() {
        return activeIndex;
    }
}

package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of buttons of which exactly one is selected (or none, UNSELECTED_ALL). A tap selects the
 * button first and then tells the listener, so the listener may select another one back.
 */
public class ButtonBar extends SchnopsnActor {

    public static final int UNSELECTED_ALL = -1;

    private static final float DEFAULT_PAD = 6f;
    private static final Color UNSELECTED_TINT = new Color(0.55f, 0.55f, 0.55f, 1f);

    int selectedIndex = UNSELECTED_ALL;

    private final List<Button> buttons = new ArrayList<>();
    /** Buttons made from a single image show their selection by tint instead of a drawable. */
    private final List<Boolean> tinted = new ArrayList<>();
    private float pad = DEFAULT_PAD;
    private ButtonBarListener barListener;

    public ButtonBar(GameDelegate gameDelegate) {
        super(gameDelegate);
    }

    /** Text button. */
    public Button addButton(String text, String up, String down) {
        SchnopsnTextButton button = getAssetManager().getSmallTextButton(text, up, down);
        button.getStyle().checked = getAssetManager().getDrawable(down);
        return add(button, false);
    }

    /** Image button. */
    public Button addButton(String up, String down) {
        return add(getAssetManager().getButton(up, down, down), false);
    }

    /** Image button with the given gap to its neighbours. */
    public Button addButton(String up, String down, int pad) {
        this.pad = pad;
        return addButton(up, down);
    }

    public void addButtons(List<String> texts, String up, String down) {
        for (String text : texts) {
            addButton(text, up, down);
        }
    }

    public Button addImageButton(String up, String down) {
        return addButton(up, down);
    }

    /** One button per image; the unselected ones are shown dimmed. */
    public void addImageButtons(List<String> images) {
        for (String image : images) {
            add(getAssetManager().getButton(image, image, image), true);
        }
        select(selectedIndex);
    }

    private Button add(Button button, boolean tint) {
        final int index = buttons.size();
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                int old = selectedIndex;
                select(index);
                if (barListener != null) {
                    barListener.selectionChanged(ButtonBar.this, old, index);
                }
            }
        });
        buttons.add(button);
        tinted.add(tint);
        addActor(button);
        arrange();
        select(selectedIndex);
        return button;
    }

    public void scaleButtons(float scale) {
        for (Button button : buttons) {
            button.setSize(button.getWidth() * scale, button.getHeight() * scale);
        }
        arrange();
    }

    private void arrange() {
        float height = 0;
        for (Button button : buttons) {
            height = Math.max(height, button.getHeight());
        }
        float x = 0;
        for (Button button : buttons) {
            button.setPosition(x, (height - button.getHeight()) / 2f);
            x += button.getWidth() + pad;
        }
        setSize(Math.max(0, x - pad), height);
    }

    /** Selects button index without telling the listener; UNSELECTED_ALL clears the selection. */
    public void select(int index) {
        selectedIndex = index >= 0 && index < buttons.size() ? index : UNSELECTED_ALL;
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            boolean selected = i == selectedIndex;
            button.setChecked(selected);
            if (tinted.get(i)) {
                button.setColor(selected ? Color.WHITE : UNSELECTED_TINT);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setBarListener(ButtonBarListener barListener) {
        this.barListener = barListener;
    }
}

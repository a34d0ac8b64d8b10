/*
 * Shows an info button that plays the shared click sound and, on click, fills the given YesBox
 * with a translated title and description and fades it in.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.TranslationManager;

public class SettingInfoButton extends Button {

    private final YesBox infoBox;
    private final String descriptionKey;
    private final String titleKey;

    public SettingInfoButton(GameDelegate gameDelegate, final String titleKey, final String descriptionKey, final YesBox infoBox) {
        // The style is built in a static helper because the superclass constructor must run before
        // any field is set.
        super(createButtonStyle(gameDelegate));
        this.infoBox = infoBox;

        this.titleKey = titleKey;
        this.descriptionKey = descriptionKey;

        // Without transforms the button draws without a pushed matrix, so any rotation or scale
        // set on it is ignored.
        setTransform(false);

        addListener(gameDelegate.getAssetManager().getButtonSoundClickListener());

        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Keys are translated at click time, so the text follows the current language
                // rather than the one active at construction.
                final String title = TranslationManager.translate(titleKey);
                final String description = TranslationManager.translate(descriptionKey);
                infoBox.setBoxText(title, description);
                infoBox.fadeIn();
            }
        });
    }

    private static Button.ButtonStyle createButtonStyle(GameDelegate gameDelegate) {
        Button.ButtonStyle buttonStyle = new Button.ButtonStyle();
        // Only the up and down drawables are set.
        buttonStyle.up = gameDelegate.getAssetManager().getDrawable("png/ui/button_special_info_up");
        buttonStyle.down = gameDelegate.getAssetManager().getDrawable("png/ui/button_special_info_down");

        return buttonStyle;
    }

}

/*
 * A dialog asking the player for a name. fadeIn pre-fills an empty field, first with a local
 * suggestion and then with one fetched for the current user id, each only while the field is still
 * empty. fadeOut, reached through onYes among other paths, saves names longer than two characters,
 * logs the result, sends the woohoo request and resets the field. Auto fade-out is off, so onYes
 * closes the box itself.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.NameSuggestion;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

public class NameBox extends YesBox {

    private SchnopsnTextfield textField;

    public NameBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1000.0f, 800.0f);
        textField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("textTextfieldName"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        textField.getStyle().isSimple = true;
        textField.setSize(getWidth() - 150.0f, 100.0f);
        textField.setPosition(getWidthH(), 300.0f, Align.bottom);
        textField.setMoveActor(this);
        this.setBoxText(TranslationManager.translate("textTitleName"), TranslationManager.translate("textBodyName"), false);
        this.getBoxText().setPosition(this.getWidthH(), this.getHeight() - 100.0f, Align.top);
        addActor(textField);

        // With auto fade-out off, onYes calls fadeOut explicitly so the save in fadeOut runs.
        setAutoFadeOut(false);
        addCancel();
    }

    //pre-fill the name field with a suggestion
    @Override
    public void fadeIn() {
      //only fill when the field is still empty, so re-opening the box never clobbers a name the player already typed
        if (textField.getText() == null || textField.getText().length() == 0) {
            String suggestion = NameSuggestion.forPrompt();
            // An empty local suggestion leaves the field empty, so only the fetched name can fill
            // it.
            if (suggestion.length() > 0) {
                textField.setText(suggestion);
                NameSuggestion.logPrefilled(suggestion, "namebox");
            }
          //then fetch a suggestion and use it if the field is still empty
            NameSuggestion.fetch(MessageManager.getInstance().getCommUserId(), new NameSuggestion.Listener() {
                @Override
                public void suggested(final String name) {
                    // The fetch answers later, so emptiness is checked again; a name typed
                    // meanwhile is kept.
                    if (textField.getText() == null || textField.getText().length() == 0) {
                        textField.setText(name);
                        NameSuggestion.logPrefilled(name, "namebox");
                    }
                }
            });
        }
        super.fadeIn();
    }

    @Override
    public void onYes() {
        // Parent handling runs first, then the keyboard is closed, then fadeOut saves the name.
        super.onYes();
        textField.closeKeyboard();
        fadeOut();
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // When textField is null, all saving, logging and the request are skipped.
        if(textField != null) {
            // Names of 0 to 2 characters are not saved: "Al" keeps the old name, "Ali" is stored.
            if(textField.getText() != null && textField.getText().length() > 2) {
                SchnopsnSettingsData.getInstance().setPlayername(textField.getText());
            }
          //log the result and request woohoo mode
            SchnopsnLog.logScreen("NAME_BOX_DONE", NameSuggestion.details(textField.getText()));

            // Sent on every fadeOut with a field, whether or not the name was saved.
            MessageManager.getInstance().sendWoohooEnabledRequest();
            // Clearing the field means the next fadeIn treats it as empty and suggests a name
            // again.
            textField.reset();
            textField.closeKeyboard();
        }

    }
}

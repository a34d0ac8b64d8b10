/*
 * A yes/no box with a text field for a new player name, resized and laid out around that field.
 * fadeIn prefills the field only when it is empty: first with a local suggestion, then with a
 * server suggestion if the field is still empty when it arrives. triggerYes continues only for
 * names of at least two characters, and onYes then stores and saves the name, logs it and confirms
 * logon. triggerNo logs the refusal and reports it to the server.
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

public class ChangeNameBox extends YesNoBox {

    private final SchnopsnTextfield nameField;

    public ChangeNameBox(GameDelegate gameDelegate) {
        super(gameDelegate);

        setBoxText(TranslationManager.translate("lblChangeNameHeading"), TranslationManager.translate("txtChangeName"));

        // The box is 20% taller to fit the field, and is re-centred afterwards.
        box.setSize(box.getWidth(), box.getHeight() * 1.2f);
        alignToCenter(box);

        // From the bottom up: the buttons sit 40 units above the bottom and 130 in from the sides,
        // the field is centred at 260, and the text's bottom is at 360.
        boxText.setPosition(getWidthH(), 360, Align.bottom);

        float padBottom = 40;
        float padLeftRight = 130;

        noButton.setPosition(padLeftRight, padBottom, Align.bottomLeft);
        yesButton.setPosition(getWidth() - padLeftRight, padBottom, Align.bottomRight);

        nameField = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_BLACK);
        nameField.setAlignment(Align.center);
        float textwi = getWidth() - 200;
        float texthe = 100;
        nameField.setSize(textwi, texthe);
        nameField.setMoveActor(this);
        nameField.setPosition(getWidthH(), 260, Align.center);
        addActor(nameField);
    }

    @Override
    public void fadeIn() {
        // Prefill with a suggested name. Synchronous suggestion first, then an async server
        // suggestion which is only applied if the field is still empty when it arrives.
        if ((nameField.getText() == null || nameField.getText().length() == 0)) {
            String suggestion = NameSuggestion.forPrompt();
            // An empty local suggestion leaves the field blank, so the server suggestion can still
            // fill it.
            if (suggestion.length() > 0) {
                nameField.setText(suggestion);
                NameSuggestion.logPrefilled(suggestion, "changenamebox");
            }
            NameSuggestion.fetch(MessageManager.getInstance().getCommUserId(), new NameSuggestion.Listener() {
                public void suggested(String name) {
                    // Anything typed or prefilled before the server answer arrives is kept.
                    if (nameField.getText() == null || nameField.getText().length() == 0) {
                        nameField.setText(name);
                        NameSuggestion.logPrefilled(name, "changenamebox");
                    }
                }
            });
        }
        super.fadeIn();
    }

    @Override
    public void onYes() {
        String newName = nameField.getText();
        // The two-character rule is checked again here. For example, "A" does nothing, while "Al"
        // is saved and confirmed.
        if (newName.length() >= 2) {
            MessageManager.getInstance().sendRedeemLevel(0L, "namechangeyes");
            com.galmemex.schnopsn.utility.SchnopsnLog.logScreen("NAME_CHANGE_YES", NameSuggestion.details(newName));
            // The name is saved to preferences before confirmLogon is called.
            SchnopsnSettingsData.getInstance().setPlayername(newName);
            SchnopsnSettingsData.getInstance().savePreferences();
            SchnopsnLog.v("Confirm onYesName");
            MessageManager.getInstance().confirmLogon();
        }
    }

    @Override
    public void triggerYes() {
        String newName = nameField.getText();
        SchnopsnLog.i("Trying change name to: " + newName);
        // For shorter names the base yes handling is skipped and the box stays as it is.
        if (newName.length() >= 2) {
            super.triggerYes();
        }
    }

    @Override
    public void triggerNo() {
        // Refusing has no length check; it logs with no name details, then reports to the server.
        super.triggerNo();
        com.galmemex.schnopsn.utility.SchnopsnLog.logScreen("NAME_CHANGE_NO", NameSuggestion.details(null));
        MessageManager.getInstance().sendRedeemLevel(0L, "namechangeno");
    }
}

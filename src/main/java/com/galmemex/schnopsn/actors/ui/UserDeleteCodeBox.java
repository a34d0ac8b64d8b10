/*
 * Asks the user to confirm account deletion by typing back a short code shown in the box. Each
 * fadeIn makes a new four-character lowercase code, clears the input and writes the code into the
 * box text and into a red label above the field. The yes listener compares the typed text with
 * that code. On a match, this box fades out, the menu's wait box opens and deleteUserFinally runs.
 * On a mismatch, an error is queued in the menu's yes box and this box stays open.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class UserDeleteCodeBox extends YesNoBox {
    private final SchnopsnTextfield inputTextField;
    private final SchnopsnLabel deleteCodeLabel;
    /**
     * This is null until the first fadeIn, so isInputEqualsDeleteCode returns false before then,
     * because String.equals(null) is false.
     */
    private String randomDeleteCode;

    UserDeleteCodeBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, 1100, 880);
        this.menuScreenDelegate = menuScreenDelegate;

        // The width runs from the no button's left edge to the yes button's right edge, so the
        // field and the label span both buttons.
        float textfieldWidth = yesButton.getX() + yesButton.getWidth() - noButton.getX();
        inputTextField = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        inputTextField.setSize(textfieldWidth, 100);
        inputTextField.setPosition(getWidthH(), 260, Align.bottom);
        inputTextField.setMoveActor(this);
        inputTextField.getStyle().isSimple = true;
        inputTextField.setAlignment(Align.center);
        inputTextField.setMessageText(TranslationManager.translate("deleteCode"));
        // Forcing lowercase matches the lowercased code from fadeIn, so a code typed in capitals
        // still matches.
        inputTextField.setForcedCase(SchnopsnTextfield.ForcedCase.LOWER);
        setBoxText(TranslationManager.translate("enterDeleteCodeTitle"), TranslationManager.translate("enterDeleteCodeText", randomDeleteCode),  false);
        getBoxText().setPosition(getWidthH(), getHeight() - 100, Align.top);
        addActor(inputTextField);

        deleteCodeLabel = gameDelegate.getAssetManager().getMediumLabel(Color.RED);
        deleteCodeLabel.setSize(textfieldWidth, 100);
        deleteCodeLabel.setPosition(getWidthH(), 360, Align.bottom);
        addActor(deleteCodeLabel);

        setInfoBoxListener(new UserDeleteCodeBoxListener(menuScreenDelegate));
        setAutoFadeOut(false);
    }

    private class UserDeleteCodeBoxListener extends InfoBoxListener {
        private final MenuScreenDelegate menuScreenDelegate;

        UserDeleteCodeBoxListener(MenuScreenDelegate menuScreenDelegate) {
            this.menuScreenDelegate = menuScreenDelegate;
        }

        @Override
        public void yes() {
            // On a mismatch this box is not faded out, so the user can correct the input and press
            // yes again.
            if (isInputEqualsDeleteCode()) {
                fadeOut();
                String title = TranslationManager.translate("deletingUserTitle");
                String message = TranslationManager.translate("deletingUserText");
                menuScreenDelegate.getWaitBox().fadeIn(title, message);
                deleteUserFinally();
            } else {
                String title = TranslationManager.translate("textDeleteCodeError");
                String message = TranslationManager.translate("deleteCodeMismatchText");
                menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(title, message, null, "UserDelete.deleteCodeError");
            }
        }
    }

    public boolean isInputEqualsDeleteCode() {
        return inputTextField.getText().equals(randomDeleteCode);
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        inputTextField.setText("");
        // A fresh code on every opening means a code shown during an earlier opening no longer
        // matches.
        randomDeleteCode = SchnopsnUtils.getAlphanumericKey(4).toLowerCase();
        getBoxText().setText(TranslationManager.translate("enterDeleteCodeTitle"), TranslationManager.translate("enterDeleteCodeText", randomDeleteCode));
        deleteCodeLabel.setText(TranslationManager.translate("textDeleteCodeText2", randomDeleteCode));
    }

    public void deleteUserFinally() {
        // This closes the wait box that yes() opened just before calling this method.
        menuScreenDelegate.getWaitBox().fadeOut();
    }
}

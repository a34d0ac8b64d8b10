/*
 * Shows a dialog with an upper-case text field for entering another player's friend code.
 * Confirming with non-blank text sends a friend invitation request with the trimmed code, calls
 * the onLoading hook and closes the box. Every fadeOut clears the field and closes the keyboard.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

public class FriendCodeBox extends YesNoBox {

    private boolean isWaitingForResponse;
    private SchnopsnTextfield textField;

    public FriendCodeBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1000f, 800f);
        textField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("textTextfieldFriendCode"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        textField.getStyle().isSimple = true;
        textField.setForcedCase(SchnopsnTextfield.ForcedCase.UPPER);
        textField.setSize(getWidth() - 150f, 100f);
        textField.setPosition(getWidthH(), 300f, Align.bottom);
        textField.setMoveActor(this);

        setBoxText(TranslationManager.translate("textTitleFriendCode"), TranslationManager.translate("textBodyFriendCode"), false);
        getBoxText().setPosition(getWidthH(), getHeight() - 100f, Align.top);

        addActor(textField);
        // With automatic closing disabled, onYes decides when to close.
        setAutoFadeOut(false);
        addCancel();
    }

    /**
     * Empty hook, run right after an invitation is sent; FriendCenter overrides it.
     */
    public void onLoading() {
    }

    @Override
    public void onYes() {
        textField.closeKeyboard();
        // Blank or whitespace-only input sends nothing and leaves the box open.
        if (!textField.getText().trim().isEmpty()) {
            isWaitingForResponse = true;
            MessageManager.getInstance().sendFriendInvitationRequest(0, textField.getText().trim());
            onLoading();
            fadeOut();
        }
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // The null check covers a fadeOut call before textField is assigned in the constructor.
        if (textField != null) {
            textField.reset();
            textField.closeKeyboard();
        }
    }
}

/*
 * Asks for a voucher code in a yes/no dialog with a text field that forces upper case. onYes sends
 * a non-empty code through MessageManager and sets isCodeCheck. A receiver registered with
 * MessageReceiver then turns the next reply action into onCodeError or onCodeYes and clears the
 * flag. The three hooks are empty here so subclasses can react to loading, success and failure.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

public class VoucherBox extends YesNoBox {

    private SchnopsnTextfield textField;

    /**
     * Is true only between sending a code and its reply; replies that arrive at other times are
     * ignored.
     */
    private boolean isCodeCheck;

    public VoucherBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1000, 800);

        textField = new SchnopsnTextfield(gameDelegate,
                TranslationManager.translate("textTextfieldVoucher"),
                Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        textField.getStyle().isSimple = true;
        textField.setForcedCase(SchnopsnTextfield.ForcedCase.UPPER);
        textField.setSize(getWidth() - 150, 100);
        textField.setPosition(getWidthH(), 300, Align.bottom);
        textField.setMoveActor(this);

        setBoxText(TranslationManager.translate("textTitleVoucher"), TranslationManager.translate("textBodyVoucher"), false);
        getBoxText().setPosition(getWidthH(), getHeight() - 100, Align.top);

        addActor(textField);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {

            @Override
            public String getReceiverName() {
                return "VoucherBox";
            }

            @Override
            public int[] getReactions() {
                // Only actions 230 and 190 reach actionReceived: 230 is handled as a failed check
                // and 190 as an accepted one.
                return new int[]{
                        230, 190
                };
            }

            @Override
            public void actionReceived(int action) {
                if (isCodeCheck) {
                    if (action == 230) {
                        isCodeCheck = false;
                        String message = null;
                        // When MessageReceiver holds no last error, onCodeError receives null.
                        if (MessageReceiver.getInstance().getLastError() != null) {
                            message = MessageReceiver.getInstance().getLastError().getMessage();
                        }
                        onCodeError(message);
                    }
                    if (action == 190) {
                        isCodeCheck = false;
                        onCodeYes();
                    }
                }
            }
        });

        setAutoFadeOut(false);

        addCancel();
    }

    // Hook for subclasses while the code is being checked
    public void onLoading() {
    }

    // Hook for subclasses when the code was accepted
    public void onCodeYes() {
    }

    // Hook for subclasses when the code check failed
    public void onCodeError(String code) {
    }

    @Override
    public void onYes() {
        textField.closeKeyboard();
        // Empty input sends nothing and leaves isCodeCheck unchanged, but the keyboard is still
        // closed.
        if (!textField.getText().equals("")) {
            isCodeCheck = true;

            MessageManager.getInstance().sendCouponCode(textField.getText());
            onLoading();
        }
    }

    @Override
    public void fadeOut() {
        super.fadeOut();

        // YesBox's constructor calls fadeOut before textField is assigned, so it can still be null
        // here.
        if(textField != null) {
            textField.reset();
            textField.closeKeyboard();
        }
    }
}

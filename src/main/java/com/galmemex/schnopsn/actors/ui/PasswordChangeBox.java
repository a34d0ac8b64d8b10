/*
 * Runs a password-change dialog whose email field can only be filled through prefillEmail and
 * whose three password fields the user types into. Pressing Yes validates all fields locally, then
 * sends a SHA-256 hash of the current password for checking. The server's reply arrives as action
 * 330 with a status, and only STATUS_PASS_OK triggers the actual change request. Actions 400 and
 * 410 then close and clear the box and report success or failure. The forgot button needs only a
 * valid email, sends a reset request and shows its confirmation at once, and every result or error
 * appears in the menu screen's yes box.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnException;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class PasswordChangeBox extends YesNoBox {

    /**
     * Applies only to the new password and is also passed to the translated error text.
     */
    private static int PASSWORD_LENGTH_MINIMUM = 5;

    private MenuScreenDelegate menuScreenDelegate;

    private SchnopsnTextfield emailTextfield;
    private SchnopsnTextfield currentPasswordTextfield;
    private SchnopsnTextfield newPasswordTextfield;
    private SchnopsnTextfield confirmPasswordTextfield;

    private SchnopsnTextButton forgot;


    /**
     * Set up a new PasswordChangeBox
     *
     * @param delegate game delegate
     */
    public PasswordChangeBox(GameDelegate delegate, MenuScreenDelegate menuScreenDelegate) {
        super(delegate, 1400, 950);

        this.menuScreenDelegate = menuScreenDelegate;

        setBoxText(TranslationManager.getInstance().translate("txtChangePassword"), "", false);

        getBoxText().setPosition(getWidthH(), getHeight() - 80, Align.top);

        // With auto fade-out off, the box closes only through onClickedNo, which also clears every
        // field.
        setAutoFadeOut(false);

        float pad = 20;

        //PASSWORD FORGOTTEN
        forgot = getAssetManager().getSmallTextButton(TranslationManager.getInstance().translate("btLogonPasswordForgotten"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
        forgot.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only the email is validated here, and the confirmation popup is shown right
                // after sending, without waiting for any server reply.
                if (isEmailAddressValid()) {
                    sendResetPassword();
                    displayResetPasswordBox();
                }
            }
        });
        // Narrowed by 2 * pad (40) and given the yes button's height, then centred horizontally on
        // the box at the yes button's vertical middle.
        forgot.setWidth(forgot.getWidth() - 2 * pad);
        forgot.setHeight(yesButton.getHeight());
        forgot.setPosition(getWidthH(), yesButton.getY() + yesButton.getHeight() / 2, Align.center);

        emailTextfield = makeEmptyTextField();
        emailTextfield.getStyle().isEmail = true;


        currentPasswordTextfield = makeEmptyTextField();
        currentPasswordTextfield.getStyle().isPassword = true;

        newPasswordTextfield = makeEmptyTextField();
        newPasswordTextfield.getStyle().isPassword = true;

        confirmPasswordTextfield = makeEmptyTextField();
        confirmPasswordTextfield.getStyle().isPassword = true;

        // Not touchable, so the user cannot edit the address and prefillEmail is its only source.
        emailTextfield.setTouchable(Touchable.disabled);

        emailTextfield.setMessageText(TranslationManager.getInstance().translate("optionEmail"));
        currentPasswordTextfield.setMessageText(TranslationManager.getInstance().translate("txtCurrentPassword"));
        newPasswordTextfield.setMessageText(TranslationManager.getInstance().translate("txtNewPassword"));
        confirmPasswordTextfield.setMessageText(TranslationManager.getInstance().translate("txtConfirmPassword"));

        // The stack is built upward from confirm, which sits pad above the yes button's top; each
        // alignToBottom call uses the field placed by the previous call, so this order matters.
        confirmPasswordTextfield.setPosition(getWidthH(), yesButton.getY() + yesButton.getHeight() + pad, Align.bottom);

        alignToBottom(newPasswordTextfield, confirmPasswordTextfield, pad);
        alignToBottom(currentPasswordTextfield, newPasswordTextfield, pad);
        alignToBottom(emailTextfield, currentPasswordTextfield, pad);

        addActor(emailTextfield);
        addActor(currentPasswordTextfield);
        addActor(newPasswordTextfield);
        addActor(confirmPasswordTextfield);
        addActor(forgot);

        //Add Receiver
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "PasswordChangeBox";
            }

            @Override
            public int[] getReactions() {
                return new int[]{330, 400, 410};
            }

            @Override
            public void actionReceived(int action) {

                // Replies are ignored while the box is hidden, so no popups appear once it has
                // closed.
                if (!isVisible()) return;

                // Reply to sendPasswordCheck; any status other than the two handled below does
                // nothing.
                if (action == 330) {
                    String passwordStatus = MessageReceiver.getInstance().getPasswordStatus();
                    if (passwordStatus.equals("STATUS_PASS_OK"))
                        sendPasswordChange();
                    else if (passwordStatus.equals("STATUS_PASS_WRONG"))
                        displayCurrentPasswordCheckFailedBox();
                }

                // Close and clear before showing the popup, so the fields are empty once the
                // result is displayed.
                if (action == 400) {
                    onClickedNo();
                    displayPasswordChangeSuccessfullyBox();
                }

                if (action == 410) {
                    onClickedNo();
                    displayPasswordChangeFailedBox();
                }
            }
        });

        setInfoBoxListener(new InfoBoxListener() {
            @Override
            public void yes() {
                onClickedYes();
            }

            @Override
            public void no() {
                onClickedNo();
            }
        });

        addCancel();

        //fade
        updateTime = 0.2f;
    }

    /**
     * Make a new transparent textField with the correct size
     *
     * @return new textField
     */
    private SchnopsnTextfield makeEmptyTextField() {
        SchnopsnTextfield txtfield = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        // Width spans from the no button's left edge to the yes button's right edge, so the fields
        // line up with the button row.
        txtfield.setSize(yesButton.getX() + yesButton.getWidth() - noButton.getX(), 100);
        txtfield.setMoveActor(this);
        return txtfield;
    }

    /**
     * The only way to fill the email, and clearFields empties it on every close, so call this
     * again before reopening the box.
     */
    public void prefillEmail(String email) {
        emailTextfield.setText(email);
    }

    /**
     * Close button tapped
     */
    private void onClickedNo() {
        fadeOut();
        clearFields();
    }

    /**
     * save button tapped
     */
    private void onClickedYes() {
        // A failed validation shows its error popup and sends nothing.
        if (isTextfieldInputsValid()) {
            sendPasswordCheck();
        }
    }

    /* Server messages */

    private void sendPasswordCheck() {
        // The email is trimmed but the password is not, so leading or trailing spaces become part
        // of the hashed value.
        String emailAddress = emailTextfield.getText().trim();

        String currentPassword = currentPasswordTextfield.getText();
        String hashedCurrentPassword = SchnopsnUtils.sha256(currentPassword);


        // Falls back to uid 0 when no user is known yet.
        long uid = 0;
        if (MessageReceiver.getInstance().getMyUser() != null)
            uid = MessageReceiver.getInstance().getMyUser().getId();
        MessageManager.getInstance().sendCheckPassword(hashedCurrentPassword, uid, emailAddress);
    }

    /**
     * Runs only after a 330 reply with STATUS_PASS_OK, and it re-reads the fields, so they must
     * still hold the user's input at that point.
     */
    private void sendPasswordChange() {
        String currentPassword = currentPasswordTextfield.getText();
        String hashedCurrentPassword = SchnopsnUtils.sha256(currentPassword);

        String newPassword = newPasswordTextfield.getText();
        String hashedNewPassword = SchnopsnUtils.sha256(newPassword);

        // The change request is keyed by the stored local reference, not by the email or uid used
        // in the check.
        String localid = SchnopsnSettingsData.getInstance().getLocalref();
        MessageManager.getInstance().sendPasswordChange(localid, hashedCurrentPassword, hashedNewPassword);
    }

    private void sendResetPassword() {
        String emailAddress = emailTextfield.getText().trim();

        long uid = 0;
        if (MessageReceiver.getInstance().getMyUser() != null)
            uid = MessageReceiver.getInstance().getMyUser().getId();
        MessageManager.getInstance().sendResetPassword(emailAddress, uid);
    }

    /* Validation and Error handling */

    private boolean isEmailAddressValid() {
        // Converts a validation exception into an error popup plus false, so click handlers only
        // need to test a boolean.
        try {
            validateEmailAddress();
            return true;
        } catch (SchnopsnException e) {
            handleSchnopsnError(e);
            return false;
        }
    }

    private boolean isTextfieldInputsValid() {
        try {
            validateInputs();
            return true;
        } catch (SchnopsnException e) {
            handleSchnopsnError(e);
            return false;
        }
    }

    /**
     * Checks run in this order and the first failure is the only one reported; for example, an
     * empty field is reported before a bad email.
     */
    private void validateInputs() throws SchnopsnException {
        validateAllTextFieldNotEmpty();
        validateEmailAddress();
        validateNewPasswordMinimumLength();
        validateNewPasswordEqualsConfirmPassword();
    }

    /**
     * All four fields are tested before throwing, giving one combined message. Emptiness is tested
     * on untrimmed text, so a whitespace-only email passes here but fails the trimmed check in
     * validateEmailAddress.
     */
    private void validateAllTextFieldNotEmpty() throws SchnopsnException {
        boolean isTextFieldEmpty = false;
        if (emailTextfield.getText().isEmpty())
            isTextFieldEmpty = true;
        if (currentPasswordTextfield.getText().isEmpty())
            isTextFieldEmpty = true;
        if (newPasswordTextfield.getText().isEmpty())
            isTextFieldEmpty = true;
        if (confirmPasswordTextfield.getText().isEmpty())
            isTextFieldEmpty = true;

        if (isTextFieldEmpty)
            throw new SchnopsnException(TranslationManager.getInstance().translate("txtInputIncomplete"));
    }

    private void validateEmailAddress() throws SchnopsnException {
        String email = emailTextfield.getText().trim();
        if (!Globals.isEmailValid(email))
            throw new SchnopsnException(TranslationManager.getInstance().translate("alertTextInvalidEmail"));
    }

    private void validateNewPasswordMinimumLength() throws SchnopsnException {
        // For example, "abcd" has length 4, which is below 5 and throws, while "abcde" passes.
        if (newPasswordTextfield.getText().length() < PASSWORD_LENGTH_MINIMUM)
            throw new SchnopsnException(TranslationManager.getInstance().translate("txtPasswordMinimumLength", PASSWORD_LENGTH_MINIMUM));
    }

    private void validateNewPasswordEqualsConfirmPassword() throws SchnopsnException {
        String newPassword = newPasswordTextfield.getText();
        String confirmedPassword = confirmPasswordTextfield.getText();

        // Exact, case-sensitive comparison of the raw texts.
        if (!newPassword.contentEquals(confirmedPassword))
            throw new SchnopsnException(TranslationManager.getInstance().translate("txtConfirmedPasswordMismatch"));
    }

    /**
     * The exception's translated message becomes the popup body under a fixed failure title.
     */
    private void handleSchnopsnError(SchnopsnException e) {
        String title = TranslationManager.getInstance().translate("txtChangePasswordFailed");
        String msg = e.getMessage();
        displayMenuScreenBox(title, msg);
    }

    /* Popups */

    private void displayCurrentPasswordCheckFailedBox() {
        String title = TranslationManager.getInstance().translate("txtChangePasswordFailed");
        // Shown when the server reports STATUS_PASS_WRONG for the current password.
        String msg = TranslationManager.getInstance().translate("alertTextPasswordWrong");
        displayMenuScreenBox(title, msg);
    }

    private void displayPasswordChangeSuccessfullyBox() {
        String title = TranslationManager.getInstance().translate("txtPasswordChanged");
        String msg = TranslationManager.getInstance().translate("txtChangePasswordSuccess");
        displayMenuScreenBox(title, msg);
    }

    private void displayPasswordChangeFailedBox() {
        String title = TranslationManager.getInstance().translate("txtChangePasswordFailed");
        // Uses the same texts as the wrong-password popup, so a 410 reply looks identical to a
        // failed check.
        String msg = TranslationManager.getInstance().translate("alertTextPasswordWrong");
        displayMenuScreenBox(title, msg);
    }

    private void displayResetPasswordBox() {
        String email = emailTextfield.getText().trim();
        String title = TranslationManager.getInstance().translate("btnNewPassword");
        // The trimmed email is inserted into the translated confirmation text.
        String msg = TranslationManager.getInstance().translate("logonPasswordSentDone", email);
        displayMenuScreenBox(title, msg);
    }

    private void displayMenuScreenBox(String title, String msg) {
        // Any loading box is faded out first so it doesn't stay over the message.
        menuScreenDelegate.getLoadingBox().fadeOut();
        menuScreenDelegate.getYesBox().setBoxText(title, msg);
        menuScreenDelegate.getYesBox().fadeIn();
    }

    @Override
    public void onBack() {
        SchnopsnLog.v("onBack PasswordChangeBox");
        onClickedNo();
    }

    private void clearFields(){
        // Clears the email as well, so the next opening shows an empty address unless prefillEmail
        // runs again.
        emailTextfield.setText("");
        currentPasswordTextfield.setText("");
        newPasswordTextfield.setText("");
        confirmPasswordTextfield.setText("");
    }
}

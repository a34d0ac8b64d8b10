/*
 * Shows a login box offering a platform sign-in button (Google on Android, Apple on iOS), an
 * account-code button and an email/password path, then reacts to server actions to finish the
 * logon. Entering an email sends a mail check, and its reply (action 320) either reveals the
 * password field and forgot button or asks whether to create the account with that email. A good
 * password reply (action 330) switches the user. The native button runs the platform login and
 * asks the server whether that ID already belongs to another user. A logon confirmation (action
 * 10) closes the box and reports to an optional external callback exactly once; because fadeIn
 * clears that callback and the external flag, setExternalCallback and setExternalLogonActive only
 * take effect when called after fadeIn.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.NativeLoginListener;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.GeneralMessageNativeIDReceiver;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class LoginDialog extends Box {

    private final SchnopsnLabel title;
    private final SchnopsnLabel topLabel;
    private final SchnopsnLabel labelConnect;
    private final SchnopsnLabel labelMailError;
    private final SchnopsnLabel labelPWDError;

    private final SchnopsnActor chooseLogin;
    private final SchnopsnActor fillGroup;
    private final SchnopsnTextfield fieldPassword;
    private final SchnopsnTextfield fieldemail;
    private final SchnopsnTextButton forgot;
    /**
     * Consumed and cleared by logonDone and also cleared by fadeIn, so each callback hears at most
     * one result.
     */
    ILogonResult externalCallback = null;
    private final MenuScreenDelegate menuScreenDelegate;
    /**
     * Both flags are only reset to false by setWelcomeText and are read only by the log line in
     * onBack.
     */
    private boolean isOldUser;
    private boolean isNewUser;
    /**
     * Last address read from the email field; reused for the password check, the reset request and
     * the account-use prompt.
     */
    private String email;
    /**
     * Set only by existingUserCheck and passed to logonDone when action 10 arrives; it stays null
     * if no native existing-user check has run.
     */
    private String lastPlatform;
    /**
     * While true, the action receiver keeps handling server actions even when this box is hidden.
     */
    private boolean externalLogonActive = false;
    /**
     * Copy of the red error color, kept because the mail-OK branch repaints the same label black
     * and invalidMailError must restore it.
     */
    private final Color mailErrorColor;
    public LoginDialog(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        // Default box size is 1400 by 950.
        this(gameDelegate, menuScreenDelegate, 1400f, 950f);
    }

    private LoginDialog(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate, float width, float height) {
        super(gameDelegate, width, height, Globals.BOX_ROUND);
        this.menuScreenDelegate = menuScreenDelegate;
        chooseLogin = new SchnopsnActor(gameDelegate);

        String nativeImage = "";
        String nativeText = "";
        if (Gdx.app.getType().equals(Application.ApplicationType.Android)) {
            nativeText = "logonGoogle";
            nativeImage = "bt_googlelogin";
        }

        if (Gdx.app.getType().equals(Application.ApplicationType.iOS)) {
            nativeText = "logonApple";
            nativeImage = "bt_applelogin";
        }
        SchnopsnTextButton nativeUser = getAssetManager().getSmallTextButton("     " + TranslationManager.translate(nativeText), "png/ui/" + nativeImage + "_up", "png/ui/" + nativeImage + "_down");
        // Scales the native button by 1.25 in both directions; the account-code button below
        // copies this scaled size so both match.
        nativeUser.setSize(nativeUser.getWidth() * 1.25f, nativeUser.getHeight() * 1.25f);
        chooseLogin.addActor(nativeUser);

        SchnopsnTextButton accountCodeUser = getAssetManager().getSmallTextButton(TranslationManager.translate("accountCodeLoginButton"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
        accountCodeUser.setSize(nativeUser.getWidth(), nativeUser.getHeight());
        // The 20f gap used here is the same 20f added into bothWidth below, so the group is
        // exactly as wide as both buttons plus the gap.
        alignToLeft(nativeUser, accountCodeUser, 20f);
        accountCodeUser.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.logScreen("LOGIN_DIALOG_ACCOUNTCODE");
                onAccountCodeRequested();
            }
        });
        chooseLogin.addActor(accountCodeUser);

        float bothWidth = nativeUser.getWidth() + 20f + accountCodeUser.getWidth();
        // The height comes from the top edge of the native button, so the group encloses it.
        chooseLogin.setSize(bothWidth, nativeUser.getY() + nativeUser.getHeight());
        // Centred horizontally on the box, with its centre at y 200.
        chooseLogin.setPosition(getWidthH(), 200f, Align.center);
        fillGroup = new SchnopsnActor(gameDelegate);
        // Twice the scaled button width but zero height; the email field is placed with its top at
        // y 0, so the fields hang below the group's origin.
        fillGroup.setSize(nativeUser.getWidth() * 2f, 0f);

        forgot = getAssetManager().getSmallTextButton(TranslationManager.translate("btLogonPasswordForgotten"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
        forgot.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setToResetPassword();
            }
        });
        forgot.setWidth(fillGroup.getWidth());

        fieldemail = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        fieldemail.setSize(fillGroup.getWidth(), 100f);
        fieldemail.setMoveActor(this);
        fieldemail.setPosition(fillGroup.getWidthH(), 0f, Align.top);

        fieldPassword = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        fieldPassword.setSize(fillGroup.getWidth(), 100f);
        fieldPassword.setMoveActor(this);


        fillGroup.addActor(fieldemail);
        fillGroup.addActor(fieldPassword);
        fillGroup.addActor(forgot);
        // The password field and forgot button stay hidden until a mail check finds an existing
        // account (hideChooseLogin(true)).
        forgot.setVisible(false);
        fieldPassword.setVisible(false);
        fillGroup.setVisible(true);

        title = getAssetManager().getMediumLabel(Globals.C_BLACK);
        title.setSize(getWidth() - 130f, 100f);

        topLabel = getAssetManager().getMediumLabel(Globals.C_DARK);
        topLabel.setSize(getWidth() - 130f, 100f);
        topLabel.setAlignment(Align.top);

        labelConnect = getAssetManager().getMediumLabel(Globals.C_DARK);
        labelConnect.setSize(getWidth() - 130f, 100f);
        labelConnect.setAlignment(Align.top);

        labelMailError = getAssetManager().getSmallLabel(Globals.C_RED);
        // Copied rather than referenced, since setColor on the label later changes it.
        mailErrorColor = labelMailError.getColor().cpy();
        labelMailError.setSize(getWidth() - 130f, 100f);
        labelMailError.setAlignment(Align.top);

        labelPWDError = getAssetManager().getMediumLabel(Globals.C_DARK);
        labelPWDError.setSize(getWidth() - 130f, 100f);
        labelPWDError.setAlignment(Align.top);

        fillGroup.addActor(labelMailError);


        float pad1 = 100f;

        // Only the title gets an absolute position, 100 units below the top edge; the alignTo
        // calls after it place each actor relative to one already placed, so this line must come
        // first.
        title.setPosition(getWidthH(), getHeight() - pad1, Align.top);
        alignToTop(title, topLabel, 22f);
        alignToTop(topLabel, fillGroup, 0f);
        alignToBottom(labelConnect, chooseLogin, 0f);

        // Inside fillGroup these calls stack the email field, the error label, the password field
        // and the forgot button, with gaps of 10, 30 and 30.
        alignToTop(fieldemail, labelMailError, 10f);
        alignToTop(labelMailError, fieldPassword, 30f);
        alignToTop(fieldPassword, forgot, 30f);

        addActor(title);
        addActor(topLabel);
        addActor(labelConnect);
        addActor(chooseLogin);
        addActor(fillGroup);

        fieldemail.setLabelText(TranslationManager.translate("emailAdress"));
        fieldemail.getStyle().isEmail = true;
        fieldemail.getStyle().isSimple = false;
        fieldemail.getStyle().isPassword = false;

        fieldPassword.setLabelText(TranslationManager.translate("usermanagementPasswordText"));
        fieldPassword.getStyle().isEmail = false;
        fieldPassword.getStyle().isSimple = false;
        fieldPassword.getStyle().isPassword = true;

        nativeUser.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setNativeLogin();
            }
        });

        fieldemail.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
            @Override
            public void typed() {

            }

            @Override
            public void enter() {
                getStage().setKeyboardFocus(fieldemail);
            }

            @Override
            public void clicked() {

            }

            @Override
            public void done(boolean isEnter) {
                SchnopsnLog.v("Email entered!");
                // The loading box is shown before validation; for an invalid address
                // invalidMailError fades it out again straight away.
                menuScreenDelegate.getLoadingBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtVerifying"), TranslationManager.translate("checkingData"), null, "Login.Verifying");
                email = fieldemail.getText();
                if (!Globals.isEmailValid(email)) {
                    invalidMailError();
                } else {
                    labelMailError.setText("");
                    // The server's reply arrives as action 320 in the receiver below.
                    MessageManager.getInstance().sendCheckMail(email);
                }
            }
        });

        fieldPassword.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
            @Override
            public void typed() {

            }

            @Override
            public void enter() {
                getStage().setKeyboardFocus(fieldPassword);
            }

            @Override
            public void clicked() {
                SchnopsnLog.v("Password field clicked");
            }

            @Override
            public void done(boolean isEnter) {
                // An empty password is ignored without any message.
                if (!fieldPassword.getText().isEmpty()) {
                    menuScreenDelegate.getLoadingBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("accountCheckingPasswortTitle"), TranslationManager.translate("accountCheckingPasswortText"), null, "Login.CheckingPassword");
                    // Sends the SHA-256 hash of the password, not the text, together with the mail
                    // UID stored by the earlier mail check and the email; the reply comes back as
                    // action 330.
                    MessageManager.getInstance().sendCheckPassword(SchnopsnUtils.sha256(fieldPassword.getText()), MessageReceiver.getInstance().getMailUID(), email);
                }
            }
        });

        // Registers one receiver per box instance for actions 320, 330 and 10.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "Login";
            }

            @Override
            public int[] getReactions() {
                return new int[]{320, 330, 10};
            }

            @Override
            public void actionReceived(int action) {
                // Actions are dropped while the box is hidden, unless an external logon keeps it
                // listening.
                if (!isVisible() && !isExternalLogonActive()) {
                    return;
                }

                // mail check result
                if (action == 320) {
                    menuScreenDelegate.getLoadingBox().fadeOut();

                    // STATUS_MAIL_OK means the account exists: the label turns black and shows a
                    // prompt, and the password path replaces the login buttons. Statuses other
                    // than the three checked here only fade out the loading box.
                    if (MessageReceiver.getInstance().getMailStatus().equals("STATUS_MAIL_OK")) {
                        labelMailError.setText(TranslationManager.translate("restoreUserPromtExist"));
                        labelMailError.setColor(Color.BLACK);
                        hideChooseLogin(true);
                    } else if (MessageReceiver.getInstance().getMailStatus().equals("STATUS_MAIL_NO_ACCOUNT") || MessageReceiver.getInstance().getMailStatus().equals("STATUS_MAIL_FAILED")) {
                        hideChooseLogin(false);
                        menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("howAccountUseEmailTitle"), TranslationManager.translate("howAccountUseEmail", email), new InfoBoxListener() {
                            @Override
                            public void yes() {
                                SchnopsnSettingsData.getInstance().setEmail(email);
                                SchnopsnLog.v("Confirm MAIL_CHECKED");
                                MessageManager.getInstance().confirmLogon();
                                // the dialog fades out once the logon is confirmed
                            }

                            @Override
                            public void no() {
                                fadeOut();
                            }
                        }, "Login.howAccountUseEmail");
                    }
                }

                // password check result
                if (action == 330) {

                    // On STATUS_PASS_OK the loading box is replaced by a wait message and the user
                    // from the mail check becomes the current user. STATUS_PASS_WRONG shows the
                    // error box, and any other status changes nothing.
                    if (MessageReceiver.getInstance().getPasswordStatus().equals("STATUS_PASS_OK")) {
                        menuScreenDelegate.getLoadingBox().fadeOut();
                        menuScreenDelegate.getLoadingBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("changeUserWaitTitle"), TranslationManager.translate("changeUserWaitText", new String[]{MessageReceiver.getInstance().getMailCheckUser().getName()}), null, "Login.changeUserWait");
                        SchnopsnSettingsData.getInstance().changeUser(MessageReceiver.getInstance().getMailCheckUser(), 2, true);
                        // the dialog fades out once the logon is confirmed
                    } else if (MessageReceiver.getInstance().getPasswordStatus().equals("STATUS_PASS_WRONG")) {
                        setToInvalidPassword();
                    }
                }

                // logon confirmed
                if (action == 10) {
                    // Closes both the loading box and this box, then reports success with the
                    // platform of the last native existing-user check.
                    SchnopsnLog.v("Logon Confirmed at LoginDialog!");
                    menuScreenDelegate.getLoadingBox().fadeOut();
                    fadeOut();
                    logonDone(true, lastPlatform);
                }
            }
        });

        addCancel();
        updateTime = 0.2f;

        setWelcomeText();
    }

    public void invalidMailError() {
        labelMailError.setText(TranslationManager.translate("alertTextInvalidEmail"));
        // Restores the red color, because the mail-OK branch may have set the label to black.
        labelMailError.setColor(mailErrorColor);
        menuScreenDelegate.getLoadingBox().fadeOut();
    }

    @Override
    public void onCancel() {
        fadeOut();
    }

    /**
     * Empty hook called by the account-code button; that button does nothing unless a subclass
     * overrides this method.
     */
    public void onAccountCodeRequested() {

    }

    /**
     * Without a callback this does nothing. With one, it reports once and then clears both the
     * callback and the external flag, so repeated calls (for example the native path followed by
     * action 10) report only the first result.
     */
    public void logonDone(boolean bSuccess, String platform) {
        if (externalCallback != null) {
            externalCallback.logonDone(bSuccess, platform);
            externalLogonActive = false;
            externalCallback = null;
        }
    }

    /**
     * Restores the opening texts and resets both user flags; called once from the constructor.
     */
    private void setWelcomeText() {
        isNewUser = false;
        isOldUser = false;

        title.setText(TranslationManager.translate("howAccount"));
        topLabel.setText(TranslationManager.translate("howAccountEmail"));
        labelConnect.setText(TranslationManager.translate("howAccountConnect"));
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        SchnopsnLog.logScreen("LoginDialog");
        // Each opening shows the login buttons again, empties both fields and the error, and drops
        // any external callback.
        hideChooseLogin(false);
        fieldPassword.setText("");
        fieldemail.setText("");
        labelMailError.setText("");
        externalLogonActive = false;
        externalCallback = null;
    }

    /**
     * Asks whether to switch to the account already tied to this platform ID. Yes changes to that
     * user with logon type 4 and stores the token under Apple or Google. No signs out of the
     * platform, reports failure and closes the box.
     */
    private void existingUserCheck(final XMPPUser user, final String uuid, final String platform, final String userToken) {
        lastPlatform = platform;
        menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("accountUserExistsTitle"), TranslationManager.translate("accountUserExistsText", new String[]{platform, user.getName()}), new InfoBoxListener() {
            @Override
            public void yes() {
                SchnopsnLog.logScreen("LOGIN_" + platform.toUpperCase() + "_EXISTING_QUESTION_YES");
                menuScreenDelegate.getLoadingBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("changeUserWaitTitle"), TranslationManager.translate("changeUserWaitText", new String[]{user.getName()}), null, "Login.changeUserWait2");
                int logonType = 4;

                MessageManager.getInstance().changeUser(user, uuid, logonType, true);


                // The platform is either "Apple" or "Google" as set in receivedIDUser; any other
                // value stores no token.
                if (platform.equalsIgnoreCase("Apple")) {
                    SchnopsnSettingsData.getInstance().setAppleuid(userToken);
                }

                if (platform.equalsIgnoreCase("Google")) {
                    SchnopsnSettingsData.getInstance().setGoogleuid(userToken);
                }
            }

            @Override
            public void no() {
                SchnopsnLog.logScreen("LOGIN_" + platform.toUpperCase() + "_EXISTING_QUESTION_NO");
                gameDelegate.getGameListener().logoutNative();
                logonDone(false, platform);
                fadeOut();
            }
        }, "Login.accountUserExists");
    }

    public void setNativeLogin() {
        // Runs the platform login; on success, asks the server whether the token is already
        // linked, and the answer arrives in the native receiver installed below.
        gameDelegate.getGameListener().loginNative(null, new NativeLoginListener() {
            @Override
            public void loginSuccessful(final String os, final String userToken, final String imageURL, final String name) {
                SchnopsnLog.v("Login: NATIVE LOGIN DONE for " + os);
                // The receiver is installed before the ID check is sent, so the server's answer
                // has somewhere to go.
                MessageManager.getInstance().setNativeReceiver(new GeneralMessageNativeIDReceiver() {
                    @Override
                    public void receivedIDUser(XMPPUser user, String uuid, String nativeid, int nativeType) {
                        String platform = "";
                        if (os.equals("apple")) {
                            SchnopsnLog.logScreen("LOGIN_APPLE_EXISTING_QUESTION");
                            platform = "Apple";
                        }
                        if (os.equals("google")) {
                            SchnopsnLog.logScreen("LOGIN_GOOGLE_EXISTING_QUESTION");
                            platform = "Google";
                            SchnopsnSettingsData.getInstance().setGoogleImageURL(imageURL);
                        }
                        // A null user, or the user already logged in, means the ID is free or
                        // already ours: store the token, confirm the logon, report success and
                        // close. Any other user goes to existingUserCheck.
                        if (user == null || user.getId() == MessageReceiver.getInstance().getMyUser().getId()) {
                            if (os.equals("apple")) {
                                SchnopsnLog.logScreen("LOGIN_APPLE_NEW");
                                SchnopsnSettingsData.getInstance().setAppleuid(userToken);
                            }
                            if (os.equals("google")) {
                                SchnopsnLog.logScreen("LOGIN_GOOGLE_NEW");
                                // The platform account name replaces the player name only when the
                                // current name is judged bad.
                                if (SchnopsnUtils.isBadName(SchnopsnSettingsData.getInstance().getPlayername())) {
                                    SchnopsnSettingsData.getInstance().setPlayername(name);
                                }
                                SchnopsnSettingsData.getInstance().setGoogleuid(userToken);
                            }

                            SchnopsnLog.v("Confirm receivedIDUser");
                            MessageManager.getInstance().confirmLogon();
                            logonDone(true, platform);
                            LoginDialog.this.fadeOut();
                            return;
                        }

                        SchnopsnLog.v("Received ID user for type " + nativeType + " with id " + nativeid + " and uuid " + uuid);
                        existingUserCheck(user, uuid, platform, userToken);
                    }
                });

                // An os value other than "apple" or "google" sends no check, so the receiver is
                // never called.
                if (os.equals("apple")) {
                    SchnopsnLog.logScreen("LOGIN_APPLE");
                    MessageManager.getInstance().sendAppleIDAvailableCheck(userToken);
                }
                if (os.equals("google")) {
                    SchnopsnLog.logScreen("LOGIN_GOOGLE");
                    MessageManager.getInstance().sendGoogleIDAvailableCheck(userToken);
                }
            }

            @Override
            public void loginFailed(String os) {
                // A failed platform login is only logged: the box stays open and no callback is
                // told.
                SchnopsnLog.v("Login: NATIVE FAILED DONE for " + os);
            }
        });
    }

    /**
     * true shows the password path (password field and forgot button) and hides the login buttons
     * and connect label; false does the reverse.
     */
    private void hideChooseLogin(boolean hide) {
        chooseLogin.setVisible(!hide);
        labelConnect.setVisible(!hide);
        fieldPassword.setVisible(hide);
        forgot.setVisible(hide);
    }

    private void setToInvalidPassword() {
        menuScreenDelegate.getLoadingBox().fadeOut();
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("invalidPassword"), TranslationManager.translate("alertTextPasswordWrong"), null, "Login.invalidPassword");
    }

    private void setToResetPassword() {
        // Uses the email and mail UID from the last mail check; the forgot button that calls this
        // is only visible after STATUS_MAIL_OK.
        MessageManager.getInstance().sendResetPassword(email, MessageReceiver.getInstance().getMailUID());
        menuScreenDelegate.getLoadingBox().fadeOut();
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("btnNewPassword"), TranslationManager.translate("logonPasswordSentDone", new String[]{email}), null, "Login.logonPasswordSent");
    }

    public void onBack() {
        // Leaving by back only logs the flags and closes the box, without telling any external
        // callback.
        SchnopsnLog.v("onBack Logon oldUser " + isOldUser + " NewUser" + isNewUser);
        fadeOut();
    }

    public boolean isExternalLogonActive() {
        return externalLogonActive;
    }

    public void setExternalLogonActive(boolean externalLogonActive) {
        this.externalLogonActive = externalLogonActive;
    }

    public void setExternalCallback(ILogonResult externalCallback) {
        this.externalCallback = externalCallback;
    }

    /**
     * Receives the outcome of a logon started from outside; see logonDone for the once-only rule.
     */
    interface ILogonResult {
        void logonDone(boolean bSuccess, String platform);
    }
}

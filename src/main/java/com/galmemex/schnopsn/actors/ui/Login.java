/*
 * Builds a login dialog box where a player can start with a new name, sign in to an existing
 * account by email and password, use the platform's native sign-in, or ask for an account-code
 * login. The constructor lays out every widget once and wires their listeners. After that, the
 * setTo... methods reuse the same two text fields, relabelling and restyling them, and swap which
 * click listener the accept button runs. Input is checked on the client, then checkMail sends the
 * address to the server, and the action receiver registered in the constructor handles the
 * server's replies using the fields email, isNewUser and isForgot that were set before the
 * request. The type given at construction decides whether cancelling leaves for the home screen or
 * only fades the box, and nextScreen decides where a finished logon leads.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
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
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.OnlineScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class Login extends Box {

    /**
     * type value for a login shown before the player has a session: the box opens on the choice of
     * login methods and cancelling leaves for the home screen.
     */
    public static final int FIRST_LOGIN = 0;
    /**
     * type value for switching accounts: the box opens straight on the email and password form
     * and, after a correct password, fades out and calls onUserChangeComplete.
     */
    public static final int USER_CHANGE = 1;

    private final SchnopsnLabel title;
    private final SchnopsnLabel topLabel, bottomLabel;
    private final ClickListener termsListener;

    /**
     * Group holding the four login-method buttons shown on the welcome step.
     */
    private final SchnopsnActor chooseLogin;
    private final SchnopsnActor fillGroup;
    /**
     * Both forms share these two fields: the new-user form uses them for name and optional email,
     * the existing-account form for email and password, so any code reading them must know the
     * current mode.
     */
    private final SchnopsnTextfield field1, field0;
    /**
     * Only one of these two handlers is attached to the accept button at a time, chosen by
     * setYesListener.
     */
    private final ClickListener newUserYes;
    private final ClickListener oldUserYesStep0;

    private final Button yes;

    private final SchnopsnTextButton forgot;
    private final SchnopsnTextButton accountCodeLogin;

    /**
     * Info-box callbacks that run when the player confirms an error message; each reopens the
     * matching form.
     */
    private final InfoBoxListener newUserOK, oldUserOKStep0;

    /**
     * Both false means the welcome step is shown; setToLoginNew and setToLoginOldStep0 each set
     * exactly one of them, and onBack reads them to decide whether to leave the screen.
     */
    private boolean isOldUser, isNewUser;

    /**
     * Address of the pending mail check. It is written before checkMail and read again when the
     * server's mail result arrives, so it must not change between request and reply; clearFields
     * sets it to null.
     */
    private String email;
    /**
     * Marks that the pending mail check came from the forgot-password button, so the mail result
     * leads to a password reset instead of a password check; it is cleared when that result is
     * handled.
     */
    private boolean isForgot;
    private final MenuScreenDelegate menuScreenDelegate;
    private final int nextScreen;
    private final int type;


    /**
     * Uses a fixed 1440 by 900 box size.
     */
    public Login(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate, int type, int nextScreen) {
        this(gameDelegate, menuScreenDelegate, type, nextScreen, 1440, 900);
    }


    private Login(final GameDelegate gameDelegate, final MenuScreenDelegate menuScreenDelegate, int type, int nextScreen, float width, float height) {
        super(gameDelegate, width, height, Globals.BOX_ROUND);

        this.nextScreen = nextScreen;
        this.menuScreenDelegate = menuScreenDelegate;
        this.type = type;

        fadeIn();
        float pad = 20f;
        chooseLogin = new SchnopsnActor(gameDelegate);

        String nativeImage = "";
        String nativeText = "";

        // Only Android and iOS get a native sign-in label and image; on other platforms both keys
        // keep the values set above.
        if (Gdx.app.getType().equals(Application.ApplicationType.Android)) {
            nativeText = "logonGoogle";
            nativeImage = "bt_googlelogin";
        }
        if (Gdx.app.getType().equals(Application.ApplicationType.iOS)) {
            nativeText = "logonApple";
            nativeImage = "bt_applelogin";
        }

        SchnopsnTextButton nativeUser = getAssetManager().getSmallTextButton("     " + TranslationManager.translate(nativeText), "png/ui/" + nativeImage + "_up", "png/ui/" + nativeImage + "_down");
        SchnopsnTextButton newUser = getAssetManager().getSmallTextButton(TranslationManager.translate("playImmediately"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
        SchnopsnTextButton oldUser = getAssetManager().getSmallTextButton(TranslationManager.translate("existingAccount"), "png/ui/button_s_41_up", "png/ui/button_s_41_down");
        SchnopsnTextButton accountCodeUser = getAssetManager().getSmallTextButton(TranslationManager.translate("accountCodeLoginButton"), "png/ui/button_s_41_up", "png/ui/button_s_41_down");

        ((SchnopsnTextButtonStyle) oldUser.getStyle()).dxLabel = 10;
        // Scales the two main buttons to 120 percent, so a 300 by 80 button becomes 360 by 96. The
        // native and account-code buttons then take half the enlarged existing-account width and
        // its full height, which gives 180 by 96 in that example.
        oldUser.setSize(oldUser.getWidth() * 12.0f / 10.0f, oldUser.getHeight() * 12.0f / 10.0f);
        newUser.setSize(newUser.getWidth() * 12.0f / 10.0f, newUser.getHeight() * 12.0f / 10.0f);
        nativeUser.setSize(oldUser.getWidth() / 2.0f, oldUser.getHeight());
        accountCodeUser.setSize(oldUser.getWidth() / 2.0f, oldUser.getHeight());
        alignToBottom(oldUser, newUser, pad);
        alignToBottom(newUser, oldUser, pad);
        alignToLeft(nativeUser, newUser, pad / 2.0f);
        alignToRight(accountCodeUser, newUser, pad / 2.0f);
        chooseLogin.addActor(oldUser);
        chooseLogin.addActor(newUser);
        chooseLogin.addActor(nativeUser);
        chooseLogin.addActor(accountCodeUser);
        // The group's height is taken from the new-user button's top edge, so it covers the
        // buttons stacked by the alignTo calls above.
        chooseLogin.setSize(newUser.getWidth() * 2, newUser.getY() + newUser.getHeight());
        chooseLogin.setPosition(getWidthH(), (this.getHeightH() - 210), Align.center);

        fillGroup = new SchnopsnActor(gameDelegate);

        yes = getAssetManager().getButton("png/ui/button_accept_up", "png/ui/button_accept_down");
        Button no = getAssetManager().getButton("png/ui/button_decline_up", "png/ui/button_decline_down");
        // The decline button runs triggerCancle, so on a first login it goes back to the method
        // choice rather than leaving the screen.
        no.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                triggerCancle();
            }
        });

        alignToLeft(no, yes, pad);
        fillGroup.setSize(Math.max(yes.getX() + yes.getWidth(), getWidth() * 0.55f), 370);

        forgot = getAssetManager().getSmallTextButton(TranslationManager.translate("btLogonPasswordForgotten"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
        // Takes the address from field0, which is the email field in the existing-account form
        // where this button is visible. The address is sent as typed, without the isEmailValid
        // check the accept button applies. isForgot is set after checkMail has sent the request
        // and is read only when the mail result action arrives.
        forgot.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                email = field0.getText();
                checkMail();
                isForgot = true;
            }
        });

        forgot.setWidth(fillGroup.getWidth());
        forgot.setPosition(fillGroup.getWidthH(), -20f, Align.top);

        accountCodeLogin = getAssetManager().getSmallTextButton(TranslationManager.translate("accountCodeLoginButton"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
        accountCodeLogin.setWidth(fillGroup.getWidth());
        alignToTop(forgot, accountCodeLogin, 20);
        accountCodeLogin.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.logScreen("LOGIN_ACCOUNTCODE_FROM_CHANGE");
                onAccountCodeRequested();
            }
        });

        // Both fields get the whole box as their move actor. The size and position set here are
        // overwritten by the layout further down.
        field0 = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        field0.setSize(fillGroup.getWidth(), 100);
        field0.setMoveActor(this);

        field1 = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        field1.setSize(fillGroup.getWidth(), 100);
        field1.setMoveActor(this);
        field1.setPosition(fillGroup.getWidthH(), yes.getY() + yes.getHeight() + 20, Align.bottom);

        alignToBottom(field0, field1, pad);


        // These label sizes are overridden by the layout pass that starts below.
        float mLabelWidth = 130;
        title = getAssetManager().getBigLabel(Globals.C_BLACK);
        title.setSize(getWidth() - mLabelWidth, 100);

        topLabel = getAssetManager().getMediumLabel(Globals.C_DARK);
        topLabel.setSize(getWidth() - mLabelWidth, 400);
        topLabel.setAlignment(Align.top);

        bottomLabel = getAssetManager().getSmallLabel(Globals.C_DARK);
        bottomLabel.setSize(getWidth() - mLabelWidth, 70);
        bottomLabel.setAlignment(Align.bottom);

        // The vertical layout walks traceY down from the top edge. With a box height of 900,
        // traceY starts at 850, drops past the 100-high title and a 10 gap to 740, then past the
        // 90-high top label to 650, and after the 30 gap field0's top edge sits at 620.
        final float pad1 = 50;
        title.setSize(getWidth() - pad1 * 2, 100);
        title.setAlignment(Align.center);
        float traceY = getHeight() - pad1;
        title.setPosition(getWidthH(), traceY, Align.top);
        traceY -= title.getHeight();

        traceY -= 10;
        topLabel.setSize(getWidth() - pad1 * 2, 90);
        topLabel.setAlignment(Align.center);
        topLabel.setPosition(getWidthH(), traceY, Align.top);
        traceY -= topLabel.getHeight();

        traceY -= 30;

        // The fields are half the box width (720 of 1440) and left-aligned at inputXl so they are
        // centred on getWidthH(). field1's top is one field height plus the gap lower, for example
        // 620 - 110 - 30 = 480.
        float inputW = getWidth() * 0.5f;
        float inputH = 110;
        float inputGap = 30;

        field0.setSize(inputW, inputH);
        field1.setSize(inputW, inputH);

        float inputXl = getWidthH() - inputW / 2;
        field0.setPosition(inputXl, traceY, Align.left | Align.top);
        field1.setPosition(inputXl, traceY - inputH - inputGap, Align.left | Align.top);

        // The two fields and the gap span 250 units, so with traceY at 620 the inputs end at 370
        // and the button row's top sits at 340. Decline aligns to the fields' left edge and accept
        // to their right edge.
        float inputsBottomY = traceY - inputH * 2 - inputGap;
        float inputsCenterY = (traceY + inputsBottomY) / 2;


        float btnY = inputsBottomY - 30;
        float inputXr = inputXl + inputW;
        no.setPosition(inputXl, btnY, Align.left | Align.top);
        yes.setPosition(inputXr, btnY, Align.right | Align.top);

        fillGroup.setSize(1,1);
        fillGroup.setPosition(-10f, -10f);


        bottomLabel.setPosition(getWidthH(), pad1 / 2, Align.bottom);

        // The forgot and account-code buttons sit side by side on one row 70 above the bottom,
        // each 42 percent of the box width. With a width of 1440 that is 604.8 each plus a 20 gap,
        // 1229.6 in total, centred on getWidthH().
        float sub2Y = pad1 + 20;
        float sub2Gap = 20;
        float sub2W = (getWidth() * 0.42f);
        float sub2H = forgot.getHeight();
        forgot.setSize(sub2W, sub2H);
        accountCodeLogin.setSize(sub2W, sub2H);
        float sub2TotalW = sub2W + sub2Gap + sub2W;
        float sub2Xl = getWidthH() - sub2TotalW / 2;
        forgot.setPosition(sub2Xl, sub2Y, Align.bottomLeft);
        accountCodeLogin.setPosition(sub2Xl + sub2W + sub2Gap, sub2Y, Align.bottomLeft);

        // Opens the terms page in the platform browser; it is attached to bottomLabel only on the
        // welcome step.
        termsListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Gdx.net.openURI("http://cardgame.example/index.php/agb");
            }
        };

        addActor(title);
        addActor(topLabel);
        addActor(bottomLabel);
        addActor(chooseLogin);
        addActor(fillGroup);
        addActor(field0);
        addActor(field1);
        addActor(no);
        addActor(yes);
        addActor(forgot);
        addActor(accountCodeLogin);


        // Each method button logs a screen name before switching mode, except the native button,
        // which goes straight to the platform sign-in.
        newUser.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.logScreen("LOGIN_NEW");
                setToLoginNew();
            }
        });
        oldUser.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.logScreen("LOGIN_EXISTING");
                setToLoginOldStep0();
            }
        });
        nativeUser.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setNativeLogin();
            }
        });
        accountCodeUser.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.logScreen("LOGIN_ACCOUNTCODE");
                onAccountCodeRequested();
            }
        });

        field0.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
            @Override
            public void typed() {
            }

            @Override
            public void enter() {
                // Pressing enter in the first field moves keyboard focus to the second; the other
                // callbacks of both fields do nothing.
                field1.keyboardFocus(getStage());
            }

            @Override
            public void clicked() {

            }

            @Override
            public void done(boolean isEnter) {

            }
        });

        field1.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
            @Override
            public void typed() {
            }

            @Override
            public void enter() {

            }

            @Override
            public void clicked() {

            }

            @Override
            public void done(boolean isEnter) {

            }
        });

        // Accept handler for the existing-account form. It clears keyboard focus first, then
        // checks the password before the address. An empty password shows a prompt and sends
        // nothing, an address that fails isEmailValid shows the unknown-email box, and only a
        // valid pair starts the mail check. The password itself is sent later, when the mail
        // result arrives.
        oldUserYesStep0 = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Stage stage = getStage();
                stage.setKeyboardFocus(null);

                if (field1.isEmptyText()) {
                    menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleEnterPassword"), TranslationManager.translate("textBodyEnterPassword"), null, "Login.enterPassword");
                } else {
                    email = field0.getText();
                    if (!Globals.isEmailValid(email)) {
                        setToInvalidMailOldUser();
                    } else {
                        SchnopsnLog.logScreen("LOGIN_EMAIL");
                        checkMail();
                    }
                }
            }
        };

        // Accept handler for the new-user form. email is taken from field1 before any check. A
        // name shorter than two characters is rejected, so "A" fails and "Al" passes. With no
        // email, the name is stored and logon is confirmed at once; with an email, the address
        // must pass isEmailValid and goes through the mail check first.
        newUserYes = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Stage stage = getStage();
                stage.setKeyboardFocus(null);
                email = field1.getText();

                if (field0.isEmptyText() || field0.getText().length() < 2) {
                    setToInvalidUserName();
                } else {
                    if (field1.isEmptyText()) {
                        SchnopsnSettingsData.getInstance().setPlayername(field0.getText());
                        SchnopsnSettingsData.getInstance().setEmail(email);
                        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyWaitServerLogin"));
                        SchnopsnLog.v("Confirm newUserYes");
                        MessageManager.getInstance().confirmLogon();
                    } else {
                        if (!Globals.isEmailValid(email)) {
                            setToInvalidMailNewUser();
                        } else {
                            SchnopsnLog.logScreen("LOGIN_EMAIL_NEW");
                            SchnopsnSettingsData.getInstance().setPlayername(field0.getText());
                            checkMail();
                        }
                    }
                }
            }

        };

        // The receiver is added to the shared MessageReceiver for each Login instance and keeps
        // getting actions while the box is hidden; the isVisible check below makes a hidden box
        // ignore them.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                // consent request, logged on, mail check result, password check result
                return new int[]{440, 10, 320, 330};
            }


            @Override
            public String getReceiverName() {
                return "Login";
            }


            @Override
            public void actionReceived(int action) {

                if (!isVisible())
                    return;


                // A declined consent is stored in the settings and the login is cancelled through
                // onCancel; an accepted consent does nothing more here.
                if (action == 440) {
                    menuScreenDelegate.consentBox(new ConsentResultListener() {
                        @Override
                        public void consentResult(boolean bAccepted) {
                            if (!bAccepted) {
                                SchnopsnSettingsData.getInstance().setConsentDeclined(true);
                                onCancel();
                            }
                        }
                    });

                }

                // Logon confirmed: moves to the screen chosen by nextScreen.
                if (action == 10) {
                    gotToNextScreen();
                }


                if (action == 320) {
                    // For a new user, STATUS_MAIL_OK shows the existing-account form with the
                    // typed address filled in; the address is copied first because
                    // setToLoginOldStep0 clears email. STATUS_MAIL_FAILED or
                    // STATUS_MAIL_NO_ACCOUNT stores the address and confirms logon as a new
                    // account. Any other status changes nothing.
                    if (isNewUser) {
                        if (MessageReceiver.getInstance().getMailStatus().equals("STATUS_MAIL_OK")) {
                            String bufferEmail = email;
                            setToLoginOldStep0();
                            prefillEmail(bufferEmail);

                        } else if (MessageReceiver.getInstance().getMailStatus().equals("STATUS_MAIL_FAILED") || MessageReceiver.getInstance().getMailStatus().equals("STATUS_MAIL_NO_ACCOUNT")) {
                            SchnopsnSettingsData.getInstance().setEmail(email);
                            SchnopsnLog.v("Confirm MailNewUser");
                            MessageManager.getInstance().confirmLogon();
                        }
                    } else {
                        // In the existing-account form, any status except STATUS_MAIL_FAILED
                        // counts as a known address. A forgot-password request then sends a reset;
                        // otherwise the password from field1 is sent as its SHA-256 hash together
                        // with the mail UID the server returned. A failed check clears isForgot
                        // and shows the unknown-email box.
                        if (!MessageReceiver.getInstance().getMailStatus().equals("STATUS_MAIL_FAILED")) {

                            if (isForgot) {
                                isForgot = false;
                                setToResetPassword();
                            } else {
                                MessageManager.getInstance().sendCheckPassword(SchnopsnUtils.sha256(field1.getText()), MessageReceiver.getInstance().getMailUID(), email);
                            }

                        } else {
                            isForgot = false;
                            setToInvalidMailOldUser();
                        }
                    }
                }

                if (action == 330) {

                    // STATUS_PASS_OK switches the stored user to the one from the mail check. Only
                    // USER_CHANGE closes the box here, while FIRST_LOGIN waits for the logon
                    // action. STATUS_PASS_WRONG shows the wrong-password box, and other statuses
                    // are ignored.
                    if (MessageReceiver.getInstance().getPasswordStatus().equals("STATUS_PASS_OK")) {
                        menuScreenDelegate.getLoadingBox().fadeOut();
                        SchnopsnSettingsData.getInstance().changeUser(MessageReceiver.getInstance().getMailCheckUser(), 2, true);

                        if (type == USER_CHANGE) {
                            fadeOut();
                            onUserChangeComplete();
                        }

                    } else if(MessageReceiver.getInstance().getPasswordStatus().equals("STATUS_PASS_WRONG")){
                        setToInvalidPassword();
                    }

                }
            }
        });

        // After an invalid-email message, the new-user form is reset, which also empties both
        // fields.
        newUserOK = new InfoBoxListener() {
            @Override
            public void yes() {
                setToLoginNew();
            }
        };

        // Copies email before setToLoginOldStep0 clears it, then puts it back into the email field
        // so the player can correct it; the password field stays empty.
        oldUserOKStep0 = new InfoBoxListener() {
            @Override
            public void yes() {
                String wrongEmail = email;
                setToLoginOldStep0();
                prefillEmail(wrongEmail);
            }
        };
        addCancel();


        updateTime = 0.2f;
        // A user change skips the method choice and opens directly on the email and password form.
        if (type == USER_CHANGE) {
            setToLoginOldStep0();
        } else {
            setWelcomeText();
        }
    }

    /**
     * Writes into field0 and empties field1; meant for the existing-account form, where field0
     * holds the address.
     */
    public void prefillEmail(String email) {
        field0.setText(email);
        field1.setText("");
    }

    /**
     * Maps nextScreen to a new screen: ONLINE_SCREEN and PLAY_SCREEN both open OnlineScreen, with
     * false and true respectively, and TOURNAMENT_SCREEN opens TournamentScreen. Any other value
     * leaves the current screen in place.
     */
    private void gotToNextScreen() {
        if (nextScreen == Globals.ONLINE_SCREEN)
            gameDelegate.setScreen(new OnlineScreen(gameDelegate, false));

        if (nextScreen == Globals.TOURNAMENT_SCREEN)
            gameDelegate.setScreen(new TournamentScreen(gameDelegate));
        else if (nextScreen == Globals.PLAY_SCREEN)
            gameDelegate.setScreen(new OnlineScreen(gameDelegate, true));
    }

    /**
     * Cancel used when consent is declined: on a first login it leaves for the home screen,
     * otherwise it only fades this box out.
     */
    @Override
    public void onCancel() {
        if (type == FIRST_LOGIN)
            gameDelegate.setScreen(new HomeScreen(gameDelegate));
        else {
           fadeOut();
        }

    }

    /**
     * Returns to the method choice. It clears both mode flags, shows chooseLogin, makes
     * bottomLabel a link to the terms, and hides the forgot and account-code buttons.
     */
    private void setWelcomeText() {

        isNewUser = false;
        isOldUser = false;

        chooseLogin.fadeIn();
        fillGroup.fadeOut();

        setText(TranslationManager.translate("logonStartTitle"), TranslationManager.translate("howLogin"), TranslationManager.translate("acceptTermsText"));
        bottomLabel.addListener(termsListener);
        forgot.setVisible(false);
        accountCodeLogin.setVisible(false);
    }

    /**
     * Switches the shared fields to name plus optional email, empties them, and removes the terms
     * link before the accept button gets newUserYes.
     */
    private void setToLoginNew() {

        isNewUser = true;
        isOldUser = false;

        // clearListeners drops every listener on bottomLabel, including the terms link added by
        // setWelcomeText.
        bottomLabel.clearListeners();

        clearFields();
        field0.setLabelText(TranslationManager.translate("txtName"));
        field0.getStyle().isEmail = false;
        field0.getStyle().isSimple = true;
        field0.getStyle().isPassword = false;

        field1.setLabelText(TranslationManager.translate("emailaddress_opt"));
        field1.getStyle().isEmail = true;
        field1.getStyle().isSimple = false;
        field1.getStyle().isPassword = false;

        forgot.setVisible(false);
        accountCodeLogin.setVisible(true);

        setToFillGroup();
        setText(TranslationManager.translate("newUser"), TranslationManager.translate("challengeNameText"), TranslationManager.translate("emailRestoration"));
        setYesListener(newUserYes);
    }

    private void clearFields(){
        email = null;
        field0.setText("");
        field1.setText("");
    }

    /**
     * Chooses the restore title and prompt by whether an address was entered; the bottom text is
     * emptied in both cases.
     */
    public void updateTexts(boolean bEMailInserted){
        if (bEMailInserted)
            setText(TranslationManager.translate("restoreUserExist"), TranslationManager.translate("restoreUserPromtExist"), "");
        else
            setText(TranslationManager.translate("restoreUserChange"), TranslationManager.translate("restoreUserPromtChange"), "");
    }

    /**
     * Switches the shared fields to email plus masked password and attaches oldUserYesStep0 to the
     * accept button. The account-code button stays visible here only during a user change; on a
     * first login it is offered on the new-user form instead.
     */
    private void setToLoginOldStep0() {

        isNewUser = false;
        isOldUser = true;

        bottomLabel.clearListeners();

        clearFields();
        field0.setLabelText(TranslationManager.translate("emailAdress"));
        field0.getStyle().isEmail = true;
        field0.getStyle().isSimple = false;
        field0.getStyle().isPassword = false;

        field1.setLabelText(TranslationManager.translate("usermanagementPasswordText"));
        field1.getStyle().isEmail = false;
        field1.getStyle().isSimple = false;
        field1.getStyle().isPassword = true;

        forgot.setVisible(true);
        accountCodeLogin.setVisible(type == USER_CHANGE);
        setToFillGroup();

        setText(TranslationManager.translate("restoreUser"), TranslationManager.translate("restoreUserPromt"), "");
        setYesListener(oldUserYesStep0);
    }

    /**
     * Starts the platform sign-in with a null first argument. On success, the ID receiver is
     * installed before the ID check is sent, so the reply is handled by it. The user token goes to
     * the check for "apple" or "google" and is also stored in the settings. A failed sign-in is
     * only logged.
     */
    private void setNativeLogin() {
        gameDelegate.getGameListener().loginNative(null, new NativeLoginListener() {
            @Override
            public void loginSuccessful(String os, String userToken, String imageURL, String name) {
                SchnopsnLog.v("Login: NATIVE LOGIN DONE for " + os);

                MessageManager.getInstance().setNativeReceiver(new GeneralMessageNativeIDReceiver() {
                    @Override
                    public void receivedIDUser(XMPPUser user, String uuid, String nativeid, int nativeId) {
                        // With no matching account the session is not switched; with one, it
                        // changes to that user. In both cases the wait box is shown and logon is
                        // confirmed.
                        if (user == null) {
                            SchnopsnLog.v("Received NO ID user for type " + nativeId + " with id " + nativeid + " uuid is " + uuid);

                        } else {
                            SchnopsnLog.v("Received ID user for type " + nativeId + " with id " + nativeid + " and uuid " + uuid);
                            MessageManager.getInstance().changeUser(user, uuid, 4, true);
                        }

                        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyWaitServerLogin"));
                        SchnopsnLog.v("Confirm setNativeLogin");
                        MessageManager.getInstance().confirmLogon();
                    }
                });

                if (os.equals("apple")) {
                    SchnopsnLog.logScreen("LOGIN_APPLE");
                    MessageManager.getInstance().sendAppleIDAvailableCheck(userToken);
                    SchnopsnSettingsData.getInstance().setAppleuid(userToken);
                }
                if (os.equals("google")) {
                    SchnopsnLog.logScreen("LOGIN_GOOGLE");
                    MessageManager.getInstance().sendGoogleIDAvailableCheck(userToken);
                    SchnopsnSettingsData.getInstance().setGoogleuid(userToken);
                }


            }

            @Override
            public void loginFailed(String os) {
                SchnopsnLog.v("Login: NATIVE FAILED DONE for " + os);
            }
        });
    }

    /**
     * Removes both accept handlers before adding the new one, so switching modes does not leave
     * two handlers on the button and a tap runs only the current form's check.
     */
    private void setYesListener(ClickListener clickListener) {
        yes.removeListener(newUserYes);
        yes.removeListener(oldUserYesStep0);
        yes.addListener(clickListener);
    }

    /**
     * Hides the choice buttons and any loading or message box left over from an earlier step.
     */
    private void setToFillGroup() {
        chooseLogin.fadeOut();
        fillGroup.fadeIn();
        menuScreenDelegate.getLoadingBox().fadeOut();
        menuScreenDelegate.getYesBox().fadeOut();

    }


    private void setText(String titleText, String topText, String bottomText) {
        title.setText(titleText);
        topLabel.setText(topText);
        bottomLabel.setText(bottomText);
    }

    /**
     * Sends the check for the current email and shows a loading box until a result handler hides
     * it; the reply comes back as the mail result action handled in the receiver.
     */
    private void checkMail() {
        MessageManager.getInstance().sendCheckMail(email);
        menuScreenDelegate.getLoadingBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtVerifying"), TranslationManager.translate("checkingData"), null, "Login.checkMail");
    }


    /**
     * Confirming this message reopens the new-user form through newUserOK.
     */
    private void setToInvalidMailNewUser() {
        menuScreenDelegate.getLoadingBox().fadeOut();
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("alertTxtInvalidEmail"), TranslationManager.translate("alertTextInvalidEmail"), newUserOK, "Login.invalidEmail");
    }

    /**
     * No confirm callback is passed, so the new-user form stays as it is with its text kept.
     */
    private void setToInvalidUserName() {
        menuScreenDelegate.getLoadingBox().fadeOut();
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleEnterName"), TranslationManager.translate("textBodyEnterName"), null, "Login.enterName");
    }

    /**
     * Used both for a malformed address and for a failed server check; confirming reopens the
     * existing-account form with the address prefilled.
     */
    private void setToInvalidMailOldUser() {
        menuScreenDelegate.getLoadingBox().fadeOut();
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("alertTxtInvalidEmail"), TranslationManager.translate("alertTextUnknownEmail"), oldUserOKStep0, "Login.unknownEmail");
    }

    /**
     * Confirming reopens the existing-account form with the email kept and the password emptied.
     */
    private void setToInvalidPassword() {
        menuScreenDelegate.getLoadingBox().fadeOut();
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("invalidPassword"), TranslationManager.translate("alertTextPasswordWrong"), oldUserOKStep0, "Login.passwordWrong");
    }


    /**
     * Sends the reset for email together with the mail UID from the last mail check, so it only
     * makes sense after that result has arrived. The message shows the address the reset was sent
     * to.
     */
    private void setToResetPassword() {
        MessageManager.getInstance().sendResetPassword(email, MessageReceiver.getInstance().getMailUID());
        menuScreenDelegate.getLoadingBox().fadeOut();
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("btnNewPassword"), TranslationManager.translate("logonPasswordSentDone", email), oldUserOKStep0, "Login.passwordSent");
    }

    /**
     * On a first login, cancel returns to the method choice and closes field0's keyboard; during a
     * user change it fades the whole box out.
     */
    public void triggerCancle() {
        if (type == FIRST_LOGIN) {
            setWelcomeText();
            field0.closeKeyboard();
        } else {
            this.fadeOut();
        }

    }


    // Hook for subclasses, called after a successful user change
    public void onUserChangeComplete() {


    }

    // Hook for subclasses, called when login by account code is chosen
    public void onAccountCodeRequested(){


    }


    /**
     * On the welcome step, back leaves for the home screen; inside either form it behaves like the
     * decline button.
     */
    public void onBack() {
        SchnopsnLog.v("onBack Logon oldUser "+isOldUser+" NewUser" +isNewUser);
        if(!isOldUser && !isNewUser)
            gameDelegate.setScreen(new HomeScreen(gameDelegate));
        else
            triggerCancle();
    }




}

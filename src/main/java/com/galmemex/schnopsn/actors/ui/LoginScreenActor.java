/*
 * Screen actor that first shows a connecting box and logs on to the server if needed, then adds a
 * single Login box. logon either calls quickLogon and waits for action 270, or runs afterLogon at
 * once when already logged on. Login and LoginAccountCode are created lazily and reused, and back
 * presses go on to Login.
 */
package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

public class LoginScreenActor extends MenuScreenActor {
    private Login login;
    private InfoBoxListener loginListener;
    private LoginAccountCode loginAccountCode;
    private int nextScreen;

    public LoginScreenActor(final GameDelegate gameDelegate, int nextScreen) {
        super(gameDelegate);
        this.nextScreen = nextScreen;

        // Tapping yes on the connecting box leaves for the home screen.
        loginListener = new InfoBoxListener() {
            @Override
            public void yes() {
                gameDelegate.setScreen(new HomeScreen(gameDelegate));
            }
        };

        loadingBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("connectingTag"), TranslationManager.translate("connectingServer"), loginListener, "Login.connectionServer");
        logon();
    }

    @Override
    public void logon() {
        if (!MessageManager.getInstance().isLoggedOn()) {
            MessageManager.getInstance().quickLogon();
            // The receiver is added after quickLogon is called, and action 270 triggers
            // afterLogon.
            MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
                @Override
                public String getReceiverName() {
                    return "logon";
                }

                @Override
                public int[] getReactions() {
                    return new int[]{270};
                }

                @Override
                public void actionReceived(int action) {
                    if (action == 270) {
                        afterLogon();
                    }
                }
            });
        } else {
            afterLogon();
        }
    }

    @Override
    public void afterLogon() {
        loadingBox.fadeOut();
        // The null check keeps only one Login, even if afterLogon runs more than once.
        if (login == null) {
            login = new Login(gameDelegate, menuScreenDelegate, 0, nextScreen) {
                @Override
                public void onAccountCodeRequested() {
                    showAccountCodeBox();
                }
            };
            alignToCenter(login);
            addActor(login);
        }
    }

    private void showAccountCodeBox() {
        // Created once at 1400 by 800 and faded in again on each request.
        if (loginAccountCode == null) {
            loginAccountCode = new LoginAccountCode(gameDelegate, 1400f, 800f, 1, false);
            alignToCenter(loginAccountCode);
            addActor(loginAccountCode);
        }
        loginAccountCode.fadeIn();
    }

    @Override
    public void onBackRoot() {
        SchnopsnLog.v("onBackRoot LoginScreenActor");
    }

    @Override
    public void onBack() {
        super.onBack();
        SchnopsnLog.v("onBack LoginScreenActor");
        if (login != null) {
            login.onBack();
        }

    }
}

/*
 * Sets up the home menu screen. On creation it copies the native token and OS from the platform
 * listener into the settings, asks the listener to update the push token, clears the running-game
 * flag and places a HomeScreenActor on a stage. It also registers a message receiver. Challenge,
 * notification and profile calls are forwarded unchanged to the actor. Each show either opens the
 * Liga box once if it was requested, or resets the unclaimed-challenge flag and checks for a
 * pending daily challenge.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PushNotification;
import com.galmemex.schnopsn.actors.ui.DebugScreenActor;
import com.galmemex.schnopsn.actors.ui.HomeScreenActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

public class HomeScreen extends SystemScreen {

    private final HomeScreenActor homeScreenActor;
    /**
     * Set by the constructor and cleared on the first show, so one screen instance opens the Liga
     * box at most once.
     */
    private boolean showLigaBox = false;

    public HomeScreen(GameDelegate gameDelegate) {
        this(gameDelegate, false);
    }

    /**
     * The single-argument constructor calls this one with showLigaBox false.
     */
    public HomeScreen(GameDelegate gameDelegate, boolean showLigaBox) {
        super(gameDelegate);
        this.showLigaBox = showLigaBox;
        SchnopsnLog.logScreen("HomeScreen");

        SchnopsnSettingsData.getInstance().setNativeToken(gameDelegate.getGameListener().getNativeToken());
        gameDelegate.getGameListener().updatePushToken();
        SchnopsnSettingsData.getInstance().setNativeOS(gameDelegate.getGameListener().getNativeOS());
        SchnopsnSettingsData.getInstance().setGameRunning(false);
        TranslationManager.getInstance(); // to load the translations

        Stage stage = addExtendStage();

        homeScreenActor = new HomeScreenActor(gameDelegate);
        homeScreenActor.setY(-Globals.PAD_Y);
        stage.addActor(homeScreenActor);

        setMenuScreenActor(homeScreenActor);

        SchnopsnLog.v("Wi:" + homeScreenActor.getWidth() + " He:" + homeScreenActor.getHeight());

        // Open the debug scene if an open request is pending
        if (DebugScreenActor.consumePendingOpen()) {
            // This check runs once per screen, after the actor is on the stage and before input is
            // initialised.
            homeScreenActor.showDebugScene();
        }

        initInput();

        // The receiver handles actions 420 and 680 only. 420 passes MessageReceiver's info URL to
        // the platform listener's showInfoUrl, and 680 calls askForIdentifier on the listener. Any
        // other action does nothing.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{
                        420,
                        680
                };
            }

            @Override
            public String getReceiverName() {
                return "HomeScreen";
            }

            @Override
            public void actionReceived(int action) {
                if (action == 420) gameDelegate.getGameListener().showInfoUrl(MessageReceiver.getInstance().getInfoURL());
                if (action == 680)  {
                    SchnopsnLog.v("Bottom Element: Tracking Request received in Home Screen");
                    gameDelegate.getGameListener().askForIdentifier();
                }
            }
        });
    }

    public void dispose() {
        super.dispose();
        SchnopsnLog.mem("Dispose HomeScreen");
        homeScreenActor.recursivelyDisposeSelf("HomeScreen.HomeScreenActor");
        SchnopsnLog.mem("Dispose HomeScreen Done");
    }

    /**
     * super.onBack is not called here; the actor handles the back action on its own.
     */
    public void onBack() {
        SchnopsnLog.v("onBack HomeScreen");
        homeScreenActor.onBack();
    }

    public void notifyChallenge(XMPPUser from, Long stake) {
        homeScreenActor.notifyChallenge(from, stake);
    }

    public void processNotificationID(PushNotification not) {
        homeScreenActor.processNotificationID(not);
    }

    public void showProfile(XMPPUser xmppUser, int goTo) {
        homeScreenActor.showProfile(xmppUser, goTo);
    }

    @Override
    public void show() {
        super.show();
        // markShown runs on every show, before the Liga box branch.
        homeScreenActor.markShown();
        // Show the Liga box once if it was requested for this screen
        if (showLigaBox) {
            homeScreenActor.showLigaBox();
            showLigaBox = false;
            // Returning early skips the flag reset and the daily-challenge check on the show that
            // opens the Liga box.
            return;
        }
        // Clear the unclaimed challenge popup flag on every other show
        homeScreenActor.resetUnclaimedChallengePopupFlag();
        // Show the daily-challenge popup if one is pending
        homeScreenActor.checkAndShowDailyChallengePopup();
    }
}

/*
 * Runs the online lobby screen. It builds an OnlineScreenActor with afterLogon overridden, so that
 * for a quick game it fades straight into gameplay, hides the lobby elements and marks the game as
 * started from the home screen. isQuickGame also chooses between the actor's onBackRoot and
 * onBack. pause and resume keep RealtimeManager and the lobby visit in step with the app going to
 * and from the background. dispose leaves the realtime online screen after disposing the actor.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PushNotification;
import com.galmemex.schnopsn.actors.ui.OnlineScreenActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.LobbyVisit;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

public class OnlineScreen extends SystemScreen {

    private final OnlineScreenActor onlineScreenActor;
    /**
     * Fixed at construction. It is read by the anonymous actor's afterLogon and by onBack.
     */
    private final boolean isQuickGame;

    public OnlineScreen(GameDelegate gameDelegate, boolean isQuickGame) {
        super(gameDelegate);

        SchnopsnSettingsData.getInstance().setGameRunning(false);
        this.isQuickGame = isQuickGame;
        SchnopsnLog.logScreen("OnlineScreen_Creating");
        Stage stage = addExtendStage();

        initInput();
        // An anonymous subclass lets the quick-game steps run after the base class's logon
        // handling.
        onlineScreenActor = new OnlineScreenActor(gameDelegate) {
            @Override
            public void afterLogon() {
                super.afterLogon();
                if (isQuickGame) {
                    // After switching to gameplay, the bottom, top and user list elements are
                    // faded out. These are actor members reached from the subclass.
                    fadeInGamePlayScreen();
                    bottomElement.fadeOut();
                    topElement.fadeOut();
                    userScrollList.fadeOut();
                    // Mark the game as started from the home screen
                    SchnopsnSettingsData.getInstance().setGameFromHomeScreen(true);
                }
            }
        };
        onlineScreenActor.setPosition(0, -Globals.PAD_Y);

        setMenuScreenActor(onlineScreenActor);
        stage.addActor(onlineScreenActor);

        // Same reactions as HomeScreen's receiver, registered under the name OnlineScreen.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {

            @Override
            public String getReceiverName() {
                return "OnlineScreen";
            }

            @Override
            public int[] getReactions() {
                return new int[]{
                        420,
                        680
                };
            }

            @Override
            public void actionReceived(int action) {
                if (action == 420) gameDelegate.getGameListener().showInfoUrl(MessageReceiver.getInstance().getInfoURL());
                if (action == 680)  {
                    SchnopsnLog.v("Bottom Element: Tracking Request received in Online Screen");
                    gameDelegate.getGameListener().askForIdentifier();
                }
            }
        });
    }

    public void notifyChallenge(XMPPUser from, Long stake) {
        onlineScreenActor.notifyChallenge(from, stake);
    }

    public void processNotificationID(PushNotification not) {
        onlineScreenActor.processNotificationID(not);
    }

    @Override
    public void onBack() {
        SchnopsnLog.v("OnBackOnlineScreen  "+isQuickGame);
        // Quick games go back through onBackRoot; normal lobby visits use onBack.
        if (isQuickGame) onlineScreenActor.onBackRoot();
        else onlineScreenActor.onBack();
    }

    @Override
    public void dispose() {
        super.dispose();
        SchnopsnLog.mem("Dispose OnlineScreen");
        onlineScreenActor.recursivelyDisposeSelf("OnlineScreen.onlineScreenActor");
        RealtimeManager.getInstance().exitOnlineScreen();
        SchnopsnLog.mem("Dispose OnlineScreen Done");
    }

    @Override
    public void resume() {
        super.resume();
        SchnopsnLog.v("ONS:Online Screen resuming");
        // Re-enters the realtime online screen first. The match request list is asked for again
        // only when logged on and no game is in progress.
        RealtimeManager.getInstance().enterOnlineScreen();
        if (MessageManager.getInstance().isLoggedOn()) {
            if (!MessageManager.getInstance().isGameGoingOn()) {
                MessageManager.getInstance().sendMatchRequestList();
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
        SchnopsnLog.v("ONS:Online Screen pausing");
        // Ends the lobby visit with reason background before exiting realtime. resume re-enters
        // realtime but does not restart the lobby visit.
        LobbyVisit.end("background");
        RealtimeManager.getInstance().exitOnlineScreen();
    }

    public void showProfile(XMPPUser xmppUser, int goTo) {
        // The profile view is counted in LobbyVisit before the actor opens it.
        LobbyVisit.noteProfile();
        onlineScreenActor.showProfile(xmppUser, goTo);
    }
}

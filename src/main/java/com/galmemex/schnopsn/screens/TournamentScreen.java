/*
 * Screen for tournaments: a single extend stage holding a TournamentScreenActor. Back presses,
 * challenge notices, push notifications and profile requests are all forwarded to that actor.
 * initInput runs before the actor is added, which still works because it registers the stage
 * itself, not its actors. This screen never calls setMenuScreenActor, so getMenuScreenActor
 * returns null here. On dispose, the stage is disposed first and then the actor.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PushNotification;
import com.galmemex.schnopsn.actors.ui.TournamentScreenActor;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class TournamentScreen extends SystemScreen {

    private TournamentScreenActor tournamentScreenActor;

    public TournamentScreen(GameDelegate gameDelegate) {
        // 0 is the default tournament id when no next game is requested.
        this(gameDelegate, 0);
    }

    public TournamentScreen(GameDelegate gameDelegate, long playNextGameWithTournamentId) {
        super(gameDelegate);

        SchnopsnLog.logScreen("TournamentScreen");

        Stage stage = addExtendStage();

        initInput();

        tournamentScreenActor = new TournamentScreenActor(gameDelegate, playNextGameWithTournamentId);
        tournamentScreenActor.setPosition(0, -Globals.PAD_Y);

        stage.addActor(tournamentScreenActor);
    }

    @Override
    public void onBack() {
        // The base method only logs; the actor decides what back does on this screen.
        super.onBack();

        SchnopsnLog.v("onBack TournamentScreen");

        tournamentScreenActor.onBack();
    }

    @Override
    public void dispose() {
        super.dispose();

        SchnopsnLog.mem("Dispose Tournament Screen");
        // Disposes recursively after super.dispose has disposed the stage's actors.
        tournamentScreenActor.recursivelyDisposeSelf("TournamentScreen.tournamentScreenActor");
        SchnopsnLog.mem("Dispose Tournament Screen done");
    }

    @Override
    public void notifyChallenge(XMPPUser user, Long stake) {
        tournamentScreenActor.notifyChallenge(user, stake);
    }

    @Override
    public void processNotificationID(PushNotification not) {
        tournamentScreenActor.processNotificationID(not);
    }

    public TournamentScreenActor getTournamentScreenActor() {
        return tournamentScreenActor;
    }

    @Override
    public void showProfile(XMPPUser user, int goTo) {
        tournamentScreenActor.showProfile(user, goTo);
    }
}

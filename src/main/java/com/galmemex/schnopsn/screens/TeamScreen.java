/*
 * Screen for the team view: a single extend stage holding a TeamScreenActor. The shorter
 * constructors fill in the defaults in order: season table id 0, no return to the league box, team
 * id 0. The actor is moved down by PAD_Y, registered as the menu screen actor, and input is set up
 * last. On dispose, the base class disposes the stage first, and the kept actor reference is then
 * disposed recursively.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.TeamScreenActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

public class TeamScreen extends SystemScreen {

    private TeamScreenActor teamScreenActor;

    public TeamScreen(GameDelegate gameDelegate) {
        this(gameDelegate,0);
    }
    public TeamScreen(GameDelegate gameDelegate, long onlySeasonTableId) {
        this(gameDelegate,onlySeasonTableId, false);
    }

    public TeamScreen(GameDelegate gameDelegate, long onlySeasonTableId, boolean returnToLigaBox) {
        this(gameDelegate,onlySeasonTableId, returnToLigaBox, 0);
    }

    public TeamScreen(GameDelegate gameDelegate, long onlySeasonTableId, boolean returnToLigaBox, long showTeamId) {
        super(gameDelegate);

        SchnopsnLog.logScreen("TeamScreen");

        // The result is discarded; the call only makes sure the translation singleton exists
        // before the actor is built.
        TranslationManager.getInstance();
        Stage stage = addExtendStage();

        teamScreenActor = new TeamScreenActor(gameDelegate, onlySeasonTableId, returnToLigaBox, showTeamId);
        teamScreenActor.setY(-Globals.PAD_Y);

        stage.addActor(teamScreenActor);
        setMenuScreenActor(teamScreenActor);
        initInput();
    }

    @Override
    public void dispose() {
        super.dispose();

        SchnopsnLog.mem("Dispose TeamScreen");
        // Runs after super.dispose has already disposed the stage's actors, using the field
        // reference kept here.
        teamScreenActor.recursivelyDisposeSelf("TeamScreen.TeamScreenActor");
        SchnopsnLog.mem("Dispose TeamScreen Done");
    }
}

/*
 * Builds a settings screen from a MenuScreenActor with its bottom element disabled, holding a
 * SettingsScreenActor child that is given the menu's delegate. The menu actor is the one placed on
 * the stage and disposed recursively. Back presses go straight to the settings actor.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.SettingsScreenActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class SettingsScreen extends SystemScreen {

    /**
     * Package-private fields; the settings actor is also exposed through getSettingsScreenActor.
     */
    MenuScreenActor menuScreenActor;
    SettingsScreenActor settingsScreenActor;

    public SettingsScreen(GameDelegate gameDelegate) {
        super(gameDelegate);
        SchnopsnLog.logScreen("SettingsScreen");
        Stage stage = addExtendStage();

        initInput();
        menuScreenActor = new MenuScreenActor(gameDelegate);
        menuScreenActor.disableBottomElement();

        settingsScreenActor = new SettingsScreenActor(gameDelegate, menuScreenActor.getMenuScreenDelegate());
        // Added to the menu actor rather than to the stage, so it moves with the menu's offset set
        // below.
        menuScreenActor.addActor(settingsScreenActor);

        menuScreenActor.setPosition(0, -Globals.PAD_Y);
        stage.addActor(menuScreenActor);
        setMenuScreenActor(menuScreenActor);
    }


    @Override
    public void dispose() {
        super.dispose();
        SchnopsnLog.mem("Dispose SettingsScreen");
        menuScreenActor.recursivelyDisposeSelf("SettingsScreen.MenuScreenActor");
        SchnopsnLog.mem("Dispose SettingsScreen Done");
    }

    @Override
    public void onBack() {
        SchnopsnLog.v("onBack SettingsScreen");
        settingsScreenActor.onBack();
    }

    public SettingsScreenActor getSettingsScreenActor() {
        return settingsScreenActor;
    }
}

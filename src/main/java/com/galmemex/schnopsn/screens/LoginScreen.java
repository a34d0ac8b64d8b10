/*
 * Places a LoginScreenActor on a stage, built with the requested next screen value, and passes
 * back presses to it.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.LoginScreenActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class LoginScreen extends SystemScreen {

    private LoginScreenActor loginScreenActor;

    /**
     * nextScreen is handed to the actor unchanged; the screen itself never reads it.
     */
    public LoginScreen(GameDelegate gameDelegate, final int nextScreen) {
        super(gameDelegate);
        SchnopsnLog.logScreen("LoginScreen");
        Stage stage = addExtendStage();

        loginScreenActor = new LoginScreenActor(gameDelegate, nextScreen);
        loginScreenActor.setPosition(0, -Globals.PAD_Y);
        stage.addActor(loginScreenActor);

        initInput();
        setMenuScreenActor(loginScreenActor);
    }

    @Override
    public void onBack() {
        SchnopsnLog.v("onBack LoginScreen");
        if (loginScreenActor != null) {
            loginScreenActor.onBack();
        }
    }
}

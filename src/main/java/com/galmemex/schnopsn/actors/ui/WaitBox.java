/*
 * Shows a text box with a loading indicator that closes itself on a timer.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;

public class WaitBox extends Box {
    public WaitBox(GameDelegate gameDelegate) {
        super(gameDelegate);
        addBoxText();
        addLoading();
    }

    public void fadeIn(final String title, final String text, float visibleTime) {
        // The box fades out after visibleTime seconds. An earlier fadeOut clears all actions,
        // which drops this timer too.
        super.fadeIn();

        setBoxText(title, text);
        addAction(Actions.sequence(Actions.delay(visibleTime), new RunAction() {
            @Override
            public void run() {
                fadeOut();
            }
        }));
    }

    /**
     * Shows the box after 2 seconds and closes it 10 seconds after the call, so the text is
     * visible for about 8 seconds. The closing step clears every pending action first.
     */
    public void fadeInDelay(final String title, final String text) {
        setBoxText(title, text);
        addAction(Actions.sequence(Actions.delay(2), new RunAction() {
            @Override
            public void run() {
                fadeIn();
            }
        }));

        addAction(Actions.sequence(Actions.delay(10), new RunAction() {
            @Override
            public void run() {
                WaitBox.this.clearActions();
                fadeOut();
            }
        }));
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        clearActions();

    }

    public void fadeIn(final String title, final String text){
        // Defaults to 10 seconds.
        fadeIn(title, text, 10);
    }
}

package com.galmemex.schnopsn.actions;

import com.badlogic.gdx.scenes.scene2d.Action;

/**
 * Never-ending action that calls run() once per interval (in seconds) while its actor acts.
 */
public abstract class RepeatAction extends Action {

    private final float interval;
    private float elapsed = 0;

    public RepeatAction(float interval) {
        this.interval = interval;
    }

    @Override
    public boolean act(float delta) {
        elapsed += delta;
        if (elapsed >= interval) {
            elapsed = interval > 0 ? elapsed % interval : 0;
            run();
        }
        return false;
    }

    @Override
    public void restart() {
        elapsed = 0;
    }

    public abstract void run();
}

package com.galmemex.schnopsn.actions;

import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;

/**
 * One-shot action: run() is called once when the action is reached, e.g. as the last step of
 * Actions.sequence(...) or inside Actions.delay(...).
 */
public abstract class RunAction extends RunnableAction {

    @Override
    public abstract void run();
}

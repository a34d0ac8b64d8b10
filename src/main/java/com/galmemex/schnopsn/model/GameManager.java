package com.galmemex.schnopsn.model;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.schnopsn.actors.coregame.DealerDelegate;

/**
 * Base of the game managers. The table talks to a manager through gameMangerDelegate, the manager
 * drives the table through dealerDelegate. waitActor is added to the stage last and acts every
 * frame (polling or draining received messages); dispose takes it off the stage again.
 */
public abstract class GameManager {

    protected GameMangerDelegate gameMangerDelegate;
    protected DealerDelegate dealerDelegate;
    protected Actor waitActor;

    public GameMangerDelegate getGameMangerDelegate() {
        return gameMangerDelegate;
    }

    public void setDealerDelegate(DealerDelegate dealerDelegate) {
        this.dealerDelegate = dealerDelegate;
    }

    public Actor getWaitActor() {
        return waitActor;
    }

    public abstract void start(boolean isNewGame);

    public void dispose() {
        if (waitActor != null) {
            waitActor.remove();
        }
    }
}

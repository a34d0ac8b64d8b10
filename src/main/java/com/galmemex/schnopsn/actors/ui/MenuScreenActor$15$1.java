/*
 * A timer task that, when run, calls adDone on the object MenuScreenActor.access$1500 returns for
 * the outer MenuScreenActor$15's this$0.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Timer;

class MenuScreenActor$15$1 extends Timer.Task {

    final MenuScreenActor$15 outer;

    MenuScreenActor$15$1(final MenuScreenActor$15 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void run() {
        MenuScreenActor.access$1500(this.outer.this$0).adDone();
    }
}

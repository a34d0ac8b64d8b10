/*
 * Callbacks a CardActor sends to game logic; wasMoved's isUp is true after a drag and false after
 * an animated move.
 */
package com.galmemex.schnopsn.actors.coregame;

public interface CardListener {
    void wasMoved(CardActor cardActor, boolean isUp);
    void wasDealt();
    void cardsWereInit();
    void pan(CardActor cardActor);
    void cardWasSwitched();
    void cardsWereHidden();

    void preDoubleTap();
    void doubleTap(CardActor cardActor);
}

/*
 * Declares the callbacks a game manager receives for outgoing play events (cards, switch, close,
 * double, show, fold, pause, end) and for state queries such as restore status; GameManagerServer
 * implements them by forwarding to MessageManager, returning null or doing nothing.
 */
package com.galmemex.schnopsn.model;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;

public interface GameMangerDelegate {
    void getYourPlayCard(Card yourCard, Card yourFollowCard, boolean isBonusEnd);

    void sendMyPlayCard(Card myCard);

    void sendSwitch(Card exchangedCard);

    void sendCloseStack();

    void getMyStackCard();

    void initRound();

    void showCards(Hand hand);

    void foldCards(Hand hand);

    void startPause();

    void endPause();

    void initGame();

    void sendDouble(int diff);

    void actionDone(String action, boolean isEndRound);

    void sendEndGame();

    boolean isRestore();

    Hand getRestCards();

    JSONObject getManagerGameState();

    void syncWithGameState(JSONObject gameState);

    void notReadyForAction(String reason);
}

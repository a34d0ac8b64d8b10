/*
 * Defines the callbacks a game screen receives as a round is dealt, played, paused, doubled, taken
 * over by the AI or finished, along with chat and friend-request events. It also exposes the
 * current hand, turn, points, scores and played cards of both sides, so callers can read game
 * state back through the same interface.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.LinkedList;

public interface DealerDelegate {
    void initRound(Hand myHand, Card trumpCard, boolean isMyTurn, JSONObject actionJson, boolean isFirstRound, Hand yourHandReduced);

    void playCard(Card myCard, Card yourCard);

    void switchCard();

    void giveStackCards(Card myCard, Card yourCard);

    void closeStack();

    void closeStackMeReplay();

    void giveUpReplay(boolean isMe, boolean canceled, int playerId);

    void showCards(Hand hand);

    void foldYourHand(Hand hand);

    void foldMyHand(Hand hand);

    void chat(String messageText);

    void endPause();

    void startPause();

    void succeededStartPause(long nextGamePauseMins);

    void endGame();

    void aiTakeOver(boolean wasTriggeredByMe, boolean isAfterEndPause);

    /**
     * Points, scores and bummerl scores are queried separately, each with one method per side.
     */
    int getMyPoints();

    int getYourPoints();

    void doubleStakeRequest();

    void doubleStakeAccepted(int factor);

    void doubleStakeDeclined();

    void enableChat(boolean isEnabled);

    void friendRequest();

    void declinedFriend();

    void acceptedFriend();

    Hand getMyHand();

    boolean getIsMyTurn();

    int getMyScore();

    int getYourScore();

    int getMyBummerlScore();

    int getYourBummerlScore();

    LinkedList<Card> getMyPlayedCards();

    LinkedList<Card> getYourPlayedCards();

    void setPoints(int myPoints, int yourPoints);

    void setServerRoundResult(int winningPlayer, int points);

    void setServerEnd();

    void syncGame(JSONObject actionJson);
}

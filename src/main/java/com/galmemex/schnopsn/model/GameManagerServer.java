/*
 * Connects a networked card game to the local dealer. An anonymous GameMangerDelegate turns local
 * moves into MessageManager sends, and each send first copies the dealer's hand and scores into
 * MessageManager through updateInfoForServer. Meanwhile waitActor, ticked each frame, polls the
 * server and drains MessageReceiver's game action queue. Each frame the actor first scans the
 * whole queue: once isInit is set it consumes side actions such as chat, pause, double stake,
 * friend requests and round results, and it watches for sync or new-game actions. It then pops at
 * most one turn action, and only when readyForAction is true and no pause or new game is pending;
 * turn handlers clear readyForAction and the delegate's actionDone sets it again, so turn actions
 * play out one at a time.
 */
package com.galmemex.schnopsn.model;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.schnopsn.communication.GameAction;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.LinkedList;

/**
 * Extends GameManager and assigns its dealerDelegate-driven fields gameMangerDelegate and
 * waitActor; every incoming action is routed to dealerDelegate, so that must be set before
 * waitActor acts or any delegate callback runs.
 */
public class GameManagerServer extends GameManager {


    /**
     * Values from the most recent initNewRound call, kept after they are handed to
     * dealerDelegate.initRound.
     */
    private Card trumpInit;
    private Hand myInitHand;
    private boolean isMyTurn;
    /**
     * Gate for the turn-action stage: only actionDone sets it true, while starting a turn action,
     * a bonus end, a fold result or notReadyForAction clear it, so nothing further is popped until
     * the dealer reports completion.
     */
    private boolean readyForAction = false;
    /**
     * Side actions consumed during the queue scan; they are removed after the loop, because
     * removing from a LinkedList while iterating it with for-each throws
     * ConcurrentModificationException.
     */
    private final LinkedList<GameAction> removeQueue = new LinkedList<>();
    /**
     * True from a pause start or pause success until its end; it blocks turn actions and is passed
     * to fastPoll.
     */
    private boolean isPause = false;
    /**
     * Payload of a new-game action found during the scan, replayed through initNewRound with
     * newDeck true at the end of the same frame.
     */
    private JSONObject newGamePayload;
    /**
     * Set false by the constructor and otherwise only read for logging in actionDone.
     */
    private boolean isOffline = true;
    /**
     * Stays false until a sync (190) or deck (10) action arrives; before that, side actions are
     * skipped and left in the queue.
     */
    private boolean isInit = false;

    /**
     * On reconnect, drops queued actions and announces the reconnect before any polling, so stale
     * actions are not replayed; isReconnect is also captured for isRestore.
     */
    public GameManagerServer(final boolean isReconnect) {

        if (isReconnect) {
            SchnopsnLog.i("send reconnect");
            MessageReceiver.getInstance().clearGameActionQueue();
            MessageManager.getInstance().sendBummerlState("RECONNECT_SERVER");
        }
        isOffline = false;

        gameMangerDelegate = new GameMangerDelegate() {
            // Sends the local player's card with a flag telling whether a follow card accompanies
            // it, though only yourCard's string is sent; a null yourCard sends nothing, and
            // isBonusEnd blocks turn actions until actionDone.
            @Override
            public void getYourPlayCard(Card yourCard, Card yourFollowCard, boolean isBonusEnd) {
                SchnopsnLog.i("send my card " + yourCard + " - " + yourFollowCard + ", version " + SchnopsnSettingsData.getInstance().getVersionNumber() + ", my_name = " + MessageReceiver.getInstance().getMyUser().getName());
                updateInfoForServer();

                if (isBonusEnd) {
                    readyForAction = false;
                    SchnopsnLog.i("is bonus end");
                }

                if (yourCard != null) {
                    MessageManager.getInstance().sendCard(yourCard.getCardString(), (yourFollowCard != null));
                }
            }

            // Sends a played card without the follow flag; myCard must not be null.
            @Override
            public void sendMyPlayCard(Card myCard) {
                updateInfoForServer();
                MessageManager.getInstance().sendCard(myCard.getCardString(), false);
            }

            // These three callbacks are empty here; round and game setup come from queued server
            // actions instead.
            @Override
            public void getMyStackCard() {
            }

            @Override
            public void initRound() {
            }

            @Override
            public void initGame() {
            }

            @Override
            public void sendDouble(int stake) {
                updateInfoForServer();
                MessageManager.getInstance().sendDoubleStakeRequest(stake);
            }

            @Override
            public void sendCloseStack() {
                updateInfoForServer();
                MessageManager.getInstance().sendZudrehen();
            }

            // exchangedCard is not sent; sendTausch carries no card.
            @Override
            public void sendSwitch(Card exchangedCard) {
                updateInfoForServer();
                MessageManager.getInstance().sendTausch();
            }

            // updateInfoForServer writes the dealer's hand, then the given hand overwrites it
            // before sendShowHand; foldCards does the same before sendFold.
            @Override
            public void showCards(Hand hand) {
                updateInfoForServer();
                MessageManager.getInstance().setMyHand(hand.getHandJson());
                MessageManager.getInstance().sendShowHand();

            }

            @Override
            public void foldCards(Hand hand) {
                SchnopsnLog.i("I fold cards");
                updateInfoForServer();
                MessageManager.getInstance().setMyHand(hand.getHandJson());
                MessageManager.getInstance().sendFold();
            }

            // Only sends the request; isPause becomes true once the server answers with action 110
            // or 90, whereas endPause clears it locally right away.
            @Override
            public void startPause() {
                updateInfoForServer();
                MessageManager.getInstance().sendPause(true, false);
            }

            @Override
            public void endPause() {
                SchnopsnLog.i("send end pause");
                updateInfoForServer();
                MessageManager.getInstance().sendPause(false, false);
                isPause = false;
            }

            // The only place readyForAction becomes true, letting the actor pop the next turn
            // action on a later frame; at a round end the queue is trimmed first.
            @Override
            public void actionDone(String action, boolean isEndRound) {
                SchnopsnLog.i("ACTION DONE " + action + ", is offline = " + GameManagerServer.this.isOffline);
                if (isEndRound) {
                    MessageReceiver.getInstance().trimGameActionQueue();
                }
                updateInfoForServer();
                readyForAction = true;
            }

            // Pushes current scores, then clears the stored hand.
            @Override
            public void sendEndGame() {
                updateInfoForServer();
                MessageManager.getInstance().setMyHand(null);
            }

            // True only when built for a reconnect; getRestCards and getManagerGameState return
            // null and syncWithGameState does nothing.
            @Override
            public boolean isRestore() {
                return isReconnect;
            }

            @Override
            public Hand getRestCards() {
                return null;
            }

            @Override
            public JSONObject getManagerGameState() {
                return null;
            }

            @Override
            public void syncWithGameState(JSONObject gameState) {
            }

            // Clears readyForAction and logs the reason only on the change from true, so repeated
            // calls log once.
            @Override
            public void notReadyForAction(String reason) {
                if (readyForAction) {
                    readyForAction = false;
                    SchnopsnLog.v("NOT READY FOR ACTION BECAUSE OF " + reason);
                }
            }
        };

        waitActor = new Actor() {

            // Delta time accumulated since the last poll.
            float t = 0f;

            @Override
            public void act(float delta) {
                //Check for messages:

                t += delta;
                // Polls once the accumulated delta exceeds 0.2, then restarts from zero so
                // leftover time is dropped; at 60 frames per second that gives fewer than five
                // polls a second.
                if (t > 0.2) {
                    t = 0;
                    MessageManager.getInstance().fastPoll(isPause);
                }

                // Flags set by the scan that decide which follow-up runs after it.
                boolean isNewGameAction = false;
                boolean isSyncAction = false;
                GameAction gameAction;
                JSONObject payload;
                int action;


                // Stage one walks the whole queue without removing anything; side actions are
                // collected into removeQueue, and a sync or new-game action ends the walk early.
                for (GameAction tmpAction : MessageReceiver.getInstance().getGameActionQueue()) {
                    action = tmpAction.getActionType();
                    payload = tmpAction.getPayload();

                    // Side actions are handled only after a sync or deck action has initialised
                    // the game; each matched one is marked used and removed after the scan.
                    if (isInit) {
                        boolean isActionUsed = false;

                        if (action == 160) {
                            logQueuedClientAction("chat on");
                            dealerDelegate.enableChat(true);
                            isActionUsed = true;
                        }

                        if (action == 150) {
                            logQueuedClientAction("chat off");
                            dealerDelegate.enableChat(false);
                            isActionUsed = true;
                        }

                        // The payload's action string picks a declined request, an accepted one
                        // with newStake, or a request from the opponent; an unknown string is
                        // still consumed.
                        if (action == 120) {
                            logQueuedClientAction("double stake");
                            String actionStr = payload.getString("action");
                            if (actionStr.equals("opponentdeclined")) {
                                //The opponent has declined your request for Double
                                dealerDelegate.doubleStakeDeclined();
                            } else if (actionStr.equals("opponentaccepted")) {
                                //The opponent has accepted your request for Double
                                dealerDelegate.doubleStakeAccepted(payload.getInt("newStake"));
                            } else if (actionStr.equals("opponentrequested")) {
                                //The opponent made a request for Double
                                dealerDelegate.doubleStakeRequest();
                            }
                            isActionUsed = true;
                        }


                        // Only chat messages (sc false) are consumed here; an 80 with sc true
                        // stays queued and shows the opponent's cards in stage two.
                        if (action == 80) {
                            if (!payload.getBoolean("sc")) {
                                logQueuedClientAction("Chat");
                                dealerDelegate.chat(payload.getString("message"));
                                isActionUsed = true;
                            }
                        }
                        // Unfriend removes the opponent from the friends list; Addfriend with
                        // confirm sets the opponent's friend value to 1 and adds them, while
                        // decline or ask only notify the dealer.
                        if (action == 140) {
                            logQueuedClientAction("friend request received " + payload.toString());
                            if (payload.getString("type").equals("unfriend")) {
                                MessageReceiver.getInstance().removeFromFriendsList(MessageReceiver.getInstance().getYourUser());
                            } else if (payload.getString("type").equals("Addfriend")) {
                                if (payload.getString("action").equals("confirm")) {
                                    //Your friendship is approved; your opponent has accepted your friend request.
                                    dealerDelegate.acceptedFriend();
                                    MessageReceiver.getInstance().getYourUser().setFriend(1);
                                    MessageReceiver.getInstance().addToFriendsList(MessageReceiver.getInstance().getYourUser());
                                } else if (payload.getString("action").equals("decline")) {
                                    //Your friendship is rejected; your opponent has rejected your friend request.
                                    dealerDelegate.declinedFriend();
                                } else if (payload.getString("action").equals("ask")) {
                                    //The opponent made a friend request for you.
                                    dealerDelegate.friendRequest();
                                }
                            }

                            isActionUsed = true;
                        }

                        // Pause from the other side: start and end call the dealer and set isPause
                        // to match.
                        if (action == 90) {
                            logQueuedClientAction("PAUSE");
                            String actionStr = payload.getString("action");
                            if (actionStr.equals("start")) {
                                //A client made a request for a break.
                                dealerDelegate.startPause();
                                isPause = true;
                            } else if (actionStr.equals("end")) {
                                //The opponent has ended the break.
                                dealerDelegate.endPause();
                                isPause = false;
                            }
                            isActionUsed = true;
                        }
                        if (action == 110) {
                            logQueuedClientAction("PAUSE_SUCCESS");
                            //Your request for a break has been approved by the server.

                            long left = payload.optLong("pauseRemain", 99L);
                            SchnopsnLog.v("Pause left: " + left);
                            dealerDelegate.succeededStartPause(left);

                            isActionUsed = true;
                            isPause = true;
                        }
                        if (action == 130) {
                            logQueuedClientAction("ai take over");
                            dealerDelegate.aiTakeOver(payload.getBoolean("abortOption"), payload.getBoolean("giveUp"));
                            isActionUsed = true;
                        }
                        // Action 60 first asks the server for the result of the played bummerl,
                        // then also runs the shared end handling below.
                        if (action == 60) {
                            logQueuedClientAction("Bummerl");
                            updateInfoForServer();
                            MessageManager.getInstance().sendBummerlResultRequest(payload.getLong("playedBummerl"));
                            isActionUsed = true;
                        }

                        // Marks the server end and passes both bummerl points only when both keys
                        // exist; for a fold with a foldhand it clears readyForAction and calls
                        // foldYourHand when won is true, foldMyHand otherwise.
                        if (action == 40 || action == 60) {
                            logQueuedClientAction("Won | Bummerl");
                            dealerDelegate.setServerEnd();
                            if (payload.has("playerBummerlPoints") && payload.has("opponentBummerlPoints")) {
                                dealerDelegate.setServerRoundResult(payload.getInt("playerBummerlPoints"), payload.getInt("opponentBummerlPoints"));
                            }
                            if (payload.has("fold") && payload.getBoolean("fold")) {
                                if (payload.has("foldhand")) {
                                    readyForAction = false;
                                    if (payload.getBoolean("won")) {
                                        dealerDelegate.foldYourHand(Hand.parseHand(payload.getJSONArray("foldhand")));

                                    } else {
                                        dealerDelegate.foldMyHand(Hand.parseHand(payload.getJSONArray("foldhand")));
                                    }
                                }
                            }

                            isActionUsed = true;
                        }

                        if (isActionUsed) {
                            removeQueue.add(tmpAction);
                        }
                    }

                    // Handled even before isInit: sets the deck sequence (1 if absent),
                    // initialises, syncs the dealer and stops the scan, after which the queue and
                    // bummerl state are trimmed.
                    if (action == 190) {
                        logQueuedClientAction("Sync bummerl state");
                        if (payload.has("deckSequence")) {
                            MessageManager.getInstance().setDeckSequence(payload.getInt("deckSequence"));
                        } else {
                            MessageManager.getInstance().setDeckSequence(1L);
                        }
                        isInit = true;
                        dealerDelegate.syncGame(payload);

                        isSyncAction = true;

                        break;
                    }

                    // A deck action always sets isInit; with 0 and 0 bummerl points it starts a
                    // new game and ends the scan, otherwise it stays queued for stage two.
                    if (action == 10) {
                        isInit = true;
                        int myBummerlPoints = payload.getInt("bumPlayer");
                        int yourBummerlPoints = payload.getInt("bumOpp");


                        // a new deck with no bummerl points yet starts a new game
                        if (myBummerlPoints == 0 && yourBummerlPoints == 0) {
                            logQueuedClientAction("new game 1");
                            isNewGameAction = true;
                            newGamePayload = payload;
                            break;
                        }
                    }
                }

                if (isSyncAction) {
                    MessageReceiver.getInstance().trimGameActionQueueAndBState();
                }

                if (!removeQueue.isEmpty()) {
                    // remove(Object) takes out the first matching element, so each consumed action
                    // leaves the queue wherever it sits.
                    for (GameAction removeAction : removeQueue) {
                        MessageReceiver.getInstance().getGameActionQueue().remove(removeAction);
                    }
                }

                // Stage two pops at most one action per frame; an action matching none of the
                // handlers below is popped and dropped, leaving readyForAction true.
                if (!isNewGameAction && !isPause && readyForAction && !MessageReceiver.getInstance().getGameActionQueue().isEmpty()) {
                    gameAction = MessageReceiver.getInstance().getGameActionQueue().pop();
                    action = gameAction.getActionType();
                    payload = gameAction.getPayload();

                    logQueuedClientAction(",payload = " + payload + ", action = " + action);

                    // A deck action reaching this stage (not both points 0) starts a round with
                    // newDeck false, then sets both bummerl points.
                    if (action == 10) {
                        readyForAction = false;
                        logQueuedClientAction("new deck");
                        initNewRound(payload, false);
                        dealerDelegate.setPoints(payload.getInt("bumPlayer"), payload.getInt("bumOpp"));
                    }

                    // When twenty or forty is announced the partner card is rebuilt: rank 2 gives
                    // rank 3 of the same suit and rank 3 gives rank 2, while any other rank leaves
                    // c2 null.
                    if (action == 20) {
                        //Your opponent played a card.
                        readyForAction = false;
                        logQueuedClientAction("card played " + payload.get("cardPlayed").toString());
                        Card c1 = new Card(payload.get("cardPlayed").toString());
                        Card c2 = null;
                        boolean fourtyAnnounced = payload.getBoolean("fourtyAnnounced");
                        boolean twentyAnnounced = payload.getBoolean("twentyAnnounced");
                        if (fourtyAnnounced || twentyAnnounced) {
                            //add the second card:
                            if (c1.getRank() == 2) {
                                c2 = new Card(3, c1.getSuit());
                            }
                            if (c1.getRank() == 3) {
                                c2 = new Card(2, c1.getSuit());
                            }
                        }
                        dealerDelegate.playCard(c1, c2);
                    }

                    if (action == 50) {
                        readyForAction = false;
                        logQueuedClientAction("card dealt");
                        // Only the first stack card is given; the second argument is null.
                        dealerDelegate.giveStackCards(new Card(payload.get("cardToDeal").toString()), null);
                    }

                    if (action == 30) {
                        readyForAction = false;
                        logQueuedClientAction("switch card");
                        dealerDelegate.switchCard();
                    }

                    if (action == 100) {
                        readyForAction = false;
                        logQueuedClientAction("closed stack");
                        dealerDelegate.closeStack();
                    }
                    if (action == 180) {
                        readyForAction = false;
                        dealerDelegate.endGame();
                    }


                    if (action == 80) {
                        logQueuedClientAction("chat");
                        // Shows the opponent's cards; an 80 without sc reaching here is popped
                        // with no effect.
                        if (payload.getBoolean("sc")) {
                            readyForAction = false;
                            dealerDelegate.showCards(Hand.parseHand(payload.getJSONArray("hand")));
                        }
                    }
                }

                // Trims the queue around the new deck, calls the delegate's initGame (empty here)
                // and forces the round with newDeck true, using the payload saved during the scan.
                if (isNewGameAction) {
                    MessageReceiver.getInstance().trimGameActionAndNewDeck();
                    gameMangerDelegate.initGame();

                    logQueuedClientAction("force new deck");
                    initNewRound(newGamePayload, true);
                }
            }
        };
    }

    private void logQueuedClientAction(String msg) {
        SchnopsnLog.i(512, "QUEUED CLIENT ACTION " + msg);
    }


    /**
     * Does nothing; rounds begin only through initNewRound, driven by queued deck or new-game
     * actions.
     */
    @Override
    public void start(boolean freshGame) {
    }

    /**
     * Expects trumpCard, hand and startPlayer in the payload, while aiTestGame defaults to false
     * when absent; newDeck is passed on unchanged and the last initRound argument is always null.
     */
    public void initNewRound(JSONObject payload, boolean newDeck) {
        SchnopsnLog.i("initNewRound " + payload);

        trumpInit = new Card(payload.get("trumpCard").toString());
        myInitHand = new Hand();
        myInitHand = Hand.parseHand(payload.getJSONArray("hand"));

        isMyTurn = payload.getBoolean("startPlayer");

        MessageReceiver.getInstance().setAiTestGameActive(payload.optBoolean("aiTestGame", false));

        dealerDelegate.initRound(myInitHand, trumpInit, isMyTurn, payload, newDeck, null);
    }

    /**
     * Copies the dealer's hand and both players' round and bummerl scores into MessageManager, so
     * a message sent right after carries current state.
     */
    private void updateInfoForServer() {
        MessageManager.getInstance().setMyHand(dealerDelegate.getMyHand().getHandJson());
        MessageManager.getInstance().setMyBummerlScore(dealerDelegate.getMyBummerlScore());
        MessageManager.getInstance().setMyScore(dealerDelegate.getMyScore());
        MessageManager.getInstance().setOpponentBummerlScore(dealerDelegate.getYourBummerlScore());
        MessageManager.getInstance().setOpponentScore(dealerDelegate.getYourScore());
    }

}

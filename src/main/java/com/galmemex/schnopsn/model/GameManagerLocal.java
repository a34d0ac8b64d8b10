/*
 * Runs a single-device game against the computer. The UI reports the player's moves through the
 * delegate, which plays them into GameLogic. The opponent's reply then comes synchronously from a
 * BC model player when one is loaded, or asynchronously from the MCTS AI otherwise. Every move
 * passes through playMoveTracked, which feeds the tracker and the offline history around
 * GameLogic.playMove. start resets the logic each round and, on reconnect, restores the saved
 * state that getManagerGameState builds from the logic state plus the history under "gamehist".
 */
package com.galmemex.schnopsn.model;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.schnopsn.ai.BCModelManager;
import com.galmemex.schnopsn.ai.BCPlayer;
import com.galmemex.schnopsn.ai.GameTracker;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.AI;
import com.galmemex.schnopsn.mcts.AICallback;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

public class GameManagerLocal extends GameManager {

    private final GameLogic gameLogic;
    private final AI ai;
    private final BCPlayer bcPlayer;
    private final Actor actor;
    /**
     * Used only when a BC player exists: reset in start and fed each move before it is played.
     */
    private final GameTracker tracker = new GameTracker();
    private final OfflineGameHistory history = new OfflineGameHistory();
    /**
     * True only until the first start; start clears it, so isRestore is true only before that and
     * later rounds deal fresh.
     */
    private boolean isReconnect;

    private boolean isDisposed = false;

    public GameManagerLocal(boolean isReconnect) {
        this.isReconnect = isReconnect;
        gameLogic = new GameLogic();
        gameLogic.setRandomTurnPlayer();

        ai = AI.getInstance();
        bcPlayer = BCModelManager.getInstance().getPlayer(); // null = no BC model, the MCTS AI plays
        // A plain Actor with no behaviour; this manager does not poll for remote input.
        waitActor = new Actor();

        gameMangerDelegate = new GameMangerDelegate() {

            @Override
            public void getYourPlayCard(Card playedCard, Card bonusCard, boolean isBonusEnd) {
                SchnopsnLog.i("getYourPlayCard");

                SchnopsnLog.i("play your card " + playedCard + ", " + bonusCard + ", isBonus " + isBonusEnd);

                printGameState();

                // The player's card is applied first. When isBonusEnd is true the method returns
                // after that, without asking the computer for a reply.
                playCard(playedCard, bonusCard);
                if (isBonusEnd) {
                    return;
                }

                SchnopsnLog.i("TURN = " + gameLogic.getTurnPlayerKey());

                if (bcPlayer != null) {
                    int aiLevel = SchnopsnSettingsData.getInstance().getAiDifficulty();
                    // Computed synchronously. A manager disposed during the call plays nothing.
                    Transition bcTransition = bcPlayer.getBestTransition(gameLogic, GameLogic.YOU, tracker, aiLevel);
                    if (isDisposed) {
                        return;
                    }
                    playTransition(bcTransition);
                } else {
                    // The MCTS AI is given the current logic, then searches and returns its move
                    // through the callback, which also ignores results after dispose.
                    ai.rest(gameLogic);

                    AI.getInstance().run(new AICallback() {
                        @Override
                        public void getBestTransition(Transition transition) {
                            if (isDisposed) {
                                return;
                            }
                            playTransition(transition);
                        }
                    });
                }
            }

            @Override
            public void sendMyPlayCard(Card card) {
                SchnopsnLog.i("sendMyPlayCard");
                playCard(card, null);
            }

            @Override
            public void getMyStackCard() {
                dealerDelegate.giveStackCards(gameLogic.getMyStackCard(), null);
            }

            @Override
            public void initRound() {
                start(false);
            }

            @Override
            public void sendCloseStack() {
                SchnopsnLog.i("sendCloseStack");
                printGameState();

                playMoveTracked(new Transition(null, GameLogic.CLOSE, 0));
            }

            @Override
            public void sendSwitch(Card card) {
                SchnopsnLog.i("sendSwitch");
                printGameState();

                // The card is resolved to the logic's own instance by findMyCard and copied before
                // the switch is recorded.
                playMoveTracked(new Transition(new Card(gameLogic.findMyCard(card)), GameLogic.SWITCH, 0));
            }

            @Override
            public void showCards(Hand hand) {

            }

            @Override
            public void foldCards(Hand hand) {
                // The fold is recorded in the history before the dealer folds, using the
                // opponent's hand from the logic.
                history.onFold(0);
                dealerDelegate.foldMyHand(gameLogic.getYourHand());
            }

            @Override
            public void startPause() {

            }

            @Override
            public void endPause() {

            }

            @Override
            public void sendEndGame() {
                dealerDelegate.endGame();
            }

            @Override
            public boolean isRestore() {
                return isReconnect;
            }

            @Override
            public void initGame() {
                start(true);
            }

            @Override
            public void sendDouble(int yourScore) {

            }

            @Override
            public void actionDone(String info, boolean isEndRound) {
                SchnopsnLog.i("ACTION DONE LOCAL " + info);
            }

            @Override
            public Hand getRestCards() {
                return gameLogic.getYourHand();
            }

            @Override
            public JSONObject getManagerGameState() {
                JSONObject state = gameLogic.getGameState();
                // Adds the history to the object returned by getGameState, so one saved state
                // restores both the logic and the history.
                state.put("gamehist", history.get());
                return state;
            }

            @Override
            public void syncWithGameState(JSONObject jsonObject) {
                gameLogic.syncGameState(jsonObject);
                // A state without "gamehist" restores the history from an empty string.
                history.restore(jsonObject.optString("gamehist", ""));
            }

            @Override
            public void notReadyForAction(String logReason) {
                SchnopsnLog.i("notReadyForAction LOCAL" + logReason);
            }
        };

        // Debug logging: on roughly one act call in twenty (probability 0.05) it compares the
        // logic's scores and stack card with the dealer's.
        actor = new Actor() {
            @Override
            public void act(float delta) {
                if (Math.random() < 0.05) {
                    SchnopsnLog.i("score " + gameLogic.getMyScore() + ", " + dealerDelegate.getMyScore());
                    SchnopsnLog.i("score " + gameLogic.getYourScore() + ", " + dealerDelegate.getYourScore());

                    SchnopsnLog.i("myCard " + gameLogic.getMyStackCard());
                }
            }
        };
    }

    /** Plays a move in the game logic and records it in the match tracker and the game history. */
    private void playMoveTracked(Transition transition) {
        if (bcPlayer != null) {
            // Observed before playMove, so the tracker sees the state in which the move was
            // chosen.
            tracker.observe(gameLogic, transition); // before the move is played
        }
        // The history is told about the move before it is played and sees the resulting state
        // afterwards.
        history.onMove(gameLogic, transition);
        gameLogic.playMove(transition);
        history.afterMove(gameLogic);
    }

    private void playTransition(Transition transition) {
        SchnopsnLog.i("playTransition " + transition);
        if (transition != null) {
            playMoveTracked(transition);

            Card card = new Card(transition.getCard());
            // Only these four move keys reach the dealer; any other key is applied to the logic
            // but not shown.
            if (transition.getMoveKey() == GameLogic.PLAY_CARD) {
                // enemy puts the card
                dealerDelegate.playCard(card, null);
            } else if (transition.getMoveKey() == GameLogic.BONUS) {
                dealerDelegate.playCard(card, new Card(gameLogic.getSecondBonusCard(card, GameLogic.YOU)));
            } else if (transition.getMoveKey() == GameLogic.SWITCH) {
                dealerDelegate.switchCard();
            } else if (transition.getMoveKey() == GameLogic.CLOSE) {
                dealerDelegate.closeStack();
            }
        } else {
            SchnopsnLog.iStrange("Transition is null?");
        }
    }

    /**
     * Plays the local player's card. A null card makes no move. bonusCard only chooses the key:
     * non-null gives BONUS, null gives PLAY_CARD, and it is not stored in the transition.
     */
    public void playCard(Card card, Card bonusCard) {
        if (card == null) {
            return;
        }

        SchnopsnLog.i("playCard " + card + ", " + bonusCard);
        int moveKey = GameLogic.PLAY_CARD;
        if (bonusCard != null) {
            moveKey = GameLogic.BONUS;
        }

        printGameState();

        Transition transition = new Transition(new Card(gameLogic.findMyCard(card)), moveKey, 0);
        playMoveTracked(transition);

        printGameState();
    }

    /**
     * Logs the renderer's hand next to the logic's hand so that differences between them show in
     * the log.
     */
    private void printGameState() {
        SchnopsnLog.i("my hand renderer " + dealerDelegate.getMyHand().getHandJson());
        SchnopsnLog.i("my hand logic " + gameLogic.getMyHand().getHandJson());
    }

    @Override
    public void start(boolean isNewGame) {
        SchnopsnLog.i("start new round");
        gameLogic.resetGame();

        if (bcPlayer != null) {
            // Reset after resetGame, so the tracker starts from the freshly dealt state.
            tracker.reset(gameLogic);
        }

        if (isReconnect) {
            isReconnect = false;

            JSONObject savedState = SchnopsnSettingsData.getInstance().getGameState();
            // With a saved state the dealer restores the game. Without one the reconnect falls
            // back to a fresh new game with a cleared history.
            if (savedState != null) {
                dealerDelegate.syncGame(savedState);
            } else { // no saved game state - start a fresh game
                SchnopsnLog.iStrange("isReconnect but no saved game state - starting new game");
                history.reset();
                history.onDeal(gameLogic);
                dealerDelegate.initRound(gameLogic.getMyHand(), gameLogic.getTrump(),
                        gameLogic.getTurnPlayerKey() == GameLogic.ME, null, true, null);
            }
        } else {
            // The history is cleared only for a new game, so the rounds of one game accumulate,
            // and each round's deal is recorded.
            if (isNewGame) {
                history.reset();
            }
            history.onDeal(gameLogic);
            dealerDelegate.initRound(gameLogic.getMyHand(), gameLogic.getTrump(),
                    gameLogic.getTurnPlayerKey() == GameLogic.ME, null, isNewGame, null);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        isDisposed = true;
        // Stops the shared AI; a callback that still arrives is dropped by its isDisposed check.
        AI.getInstance().stop();
        SchnopsnLog.i("dispose GameManagerLocal");
    }

    /**
     * Returns the logging actor, which is separate from waitActor.
     */
    public Actor getActor() {
        return actor;
    }
}

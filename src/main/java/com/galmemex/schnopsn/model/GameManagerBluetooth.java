/*
 * Runs a two-device game over a Bluetooth session. The host resets its GameLogic, picks a shuffle
 * seed and sends the dealt state, while the guest waits until that deal arrives. Local moves
 * reported by the UI delegate are applied to the own GameLogic first and then sent to the peer.
 * Peer messages are only queued by onGameMessage; the wait actor works them off through
 * drainInbox. The readyForAction flag, set by actionDone and cleared by notReadyForAction, by a
 * bonus end and by each consumed move or fold, decides when a peer move may be replayed. dispose
 * stops message handling and leaves the session.
 */
package com.galmemex.schnopsn.model;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.schnopsn.bluetooth.BluetoothSession;
import com.galmemex.schnopsn.bluetooth.BtProtocol;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.LinkedList;

/**
 * Bluetooth variant of the multiplayer game manager.
 * <p>
 * The host deals (the shuffle seed travels inside the deal message) and both sides send their own moves
 * as Transitions. Received transitions are applied directly to the local GameLogic, which keeps a mirrored view.
 */
public class GameManagerBluetooth extends GameManager implements BluetoothSession.GameMessageListener {

    /**
     * Local copy of the game; both devices apply the same transitions to it, with ME as the local
     * player and YOU as the peer.
     */
    private final GameLogic gameLogic;
    private final BluetoothSession session;
    private final boolean isHost;

    private boolean isDisposed = false;
    private boolean waitingForDeal;
    /**
     * First-in, first-out queue of peer messages, appended by onGameMessage and read from the head
     * by drainInbox.
     */
    private final LinkedList<JSONObject> inbox = new LinkedList<>();
    /** true when the local turn state machine waits at its next state for a remote element (Transition or Fold) */
    private boolean readyForAction = false;

    /**
     * Optional; while it is null, a departing peer is only logged.
     */
    private PeerLeftListener peerLeftListener;

    public interface PeerLeftListener {
        void onPeerLeft(String reason);
    }

    public void setPeerLeftListener(PeerLeftListener listener) {
        this.peerLeftListener = listener;
    }

    public boolean isWaitingForDeal() {
        return waitingForDeal;
    }

    public GameManagerBluetooth(boolean isHost) {
        this.isHost = isHost;
        session = BluetoothSession.getInstance();
        gameLogic = new GameLogic();

        // Each act call runs drainInbox once, which handles at most the message at the head of the
        // queue.
        waitActor = new Actor() {
            @Override
            public void act(float delta) {
                drainInbox();
            }
        };

        gameMangerDelegate = new GameMangerDelegate() {
            @Override
            public void getYourPlayCard(Card playedCard, Card bonusCard, boolean isBonusEnd) {
                // A finished bonus clears readyForAction, so a queued peer move waits until
                // actionDone sets it again.
                if (isBonusEnd) {
                    readyForAction = false;
                }
                if (playedCard != null) {
                    // A non-null bonusCard selects BONUS, otherwise PLAY_CARD. The card is
                    // resolved to the logic's own instance by findMyCard and copied before it is
                    // sent.
                    int moveKey = bonusCard != null ? GameLogic.BONUS : GameLogic.PLAY_CARD;
                    applyAndSend(new Transition(new Card(gameLogic.findMyCard(playedCard)), moveKey, 0));
                }
            }

            @Override
            public void sendMyPlayCard(Card card) {
                if (card != null) {
                    applyAndSend(new Transition(new Card(gameLogic.findMyCard(card)), GameLogic.PLAY_CARD, 0));
                }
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
                applyAndSend(new Transition(null, GameLogic.CLOSE, 0));
            }

            @Override
            public void sendSwitch(Card card) {
                applyAndSend(new Transition(new Card(gameLogic.findMyCard(card)), GameLogic.SWITCH, 0));
            }

            @Override
            public void showCards(Hand hand) {
                // Only notifies the peer; no transition is applied to the local logic.
                session.send(BtProtocol.show());
            }

            @Override
            public void foldCards(Hand hand) {
                // The fold message is sent first, then the local round is folded with the peer's
                // hand taken from the logic.
                session.send(BtProtocol.fold());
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
                return false;
            }

            @Override
            public void initGame() {
                start(true);
            }

            @Override
            public void sendDouble(int stake) {
            }

            @Override
            public void actionDone(String info, boolean isEndRound) {
                SchnopsnLog.i("ACTION DONE BT " + info);
                // Opens the gate for drainInbox to consume the next queued move or fold.
                readyForAction = true;
            }

            @Override
            public Hand getRestCards() {
                return gameLogic.getYourHand();
            }

            @Override
            public JSONObject getManagerGameState() {
                // Bluetooth games keep no saved state, which matches isRestore returning false.
                return null;
            }

            @Override
            public void syncWithGameState(JSONObject jsonObject) {
            }

            @Override
            public void notReadyForAction(String logReason) {
                SchnopsnLog.i("notReadyForAction BT " + logReason);
                readyForAction = false;
            }
        };
    }

    @Override
    public void start(boolean isNewGame) {
        SchnopsnLog.v("BT: start round, host=" + isHost + " newGame=" + isNewGame);
        // Registered again on every round, because dispose clears the listener.
        session.setGameMessageListener(this);
        if (isHost) {
            dealAndSend(isNewGame);
        } else {
            // The guest only waits here; its round starts when drainInbox passes the deal message
            // to applyDeal.
            waitingForDeal = true;
        }
    }

    private void dealAndSend(boolean isNewGame) {
        gameLogic.resetGame();
        // XOR of the nanosecond clock and a random long; the same value goes into the deal message
        // so both sides shuffle alike.
        long seed = System.nanoTime() ^ (long) (Math.random() * Long.MAX_VALUE);
        gameLogic.setShuffleSeed(seed);
        // The deal message carries the mirrored host state, the seed and the new-game flag, and it
        // is sent before the local round is shown.
        session.send(BtProtocol.deal(BtProtocol.mirrorState(gameLogic.getGameState()), seed, isNewGame));
        dealerDelegate.initRound(gameLogic.getMyHand(), gameLogic.getTrump(),
                gameLogic.getTurnPlayerKey() == GameLogic.ME, null, isNewGame, null);
    }

    private void applyDeal(JSONObject msg) {
        gameLogic.resetGame();
        // The host's mirrored state is loaded after the reset and before the seed. Clearing
        // waitingForDeal means no further deal is applied until the next start.
        gameLogic.syncGameState(BtProtocol.dealState(msg));
        gameLogic.setShuffleSeed(BtProtocol.dealSeed(msg));
        waitingForDeal = false;
        dealerDelegate.initRound(gameLogic.getMyHand(), gameLogic.getTrump(),
                gameLogic.getTurnPlayerKey() == GameLogic.ME, null, BtProtocol.dealIsNewGame(msg), null);
    }

    /** Applies a local move to the own GameLogic and transmits it to the peer. */
    private void applyAndSend(Transition transition) {
        // A null transition, or one arriving after dispose, is neither applied nor sent.
        if (transition == null || isDisposed) {
            return;
        }
        // The move is applied locally before it is transmitted, so the local logic already holds
        // it when the peer replays it.
        gameLogic.playMove(transition);
        session.send(BtProtocol.move(transition));
    }

    /** Applies a move received from the peer to the own GameLogic and forwards it to the dealer. */
    private void playPeerTransition(Transition transition) {
        if (transition == null || isDisposed) {
            return;
        }
        SchnopsnLog.i("BT: peer move " + transition);
        gameLogic.playMove(transition);
        // The card is copied, and it stays null for moves without one, such as CLOSE.
        Card card = transition.getCard() == null ? null : new Card(transition.getCard());
        if (transition.getMoveKey() == GameLogic.PLAY_CARD) {
            dealerDelegate.playCard(card, null);
        } else if (transition.getMoveKey() == GameLogic.BONUS) {
            // For a bonus, the partner card is looked up in the peer's (YOU) cards.
            dealerDelegate.playCard(card, new Card(gameLogic.getSecondBonusCard(card, GameLogic.YOU)));
        } else if (transition.getMoveKey() == GameLogic.SWITCH) {
            dealerDelegate.switchCard();
        } else if (transition.getMoveKey() == GameLogic.CLOSE) {
            dealerDelegate.closeStack();
        }
    }

    @Override
    public void onGameMessage(JSONObject msg) {
        if (isDisposed) {
            return;
        }
        // Processing is deferred to drainInbox, which runs from the actor.
        inbox.add(msg);
    }

    /**
     * Works off received messages in arrival order.
     * A deal is taken only while the guest waits for it; move/fold only while the local state machine
     * waits at its next state (readyForAction). Show and next are always consumed, unknown types are logged and dropped.
     */
    private void drainInbox() {
        if (isDisposed || inbox.isEmpty()) {
            return;
        }
        // peek, not poll: a message whose condition is not met stays at the head and holds back
        // every later message.
        String type = BtProtocol.getType(inbox.peek());
        if ("deal".equals(type)) {
            if (!isHost && waitingForDeal) {
                applyDeal(inbox.poll());
            } else if (isHost) {
                SchnopsnLog.iStrange("BT: host received a deal - dropped");
                inbox.poll();
            }
        } else if ("move".equals(type)) {
            if (readyForAction) {
                // Cleared before replaying, so no further peer move is taken until actionDone
                // reports that the local state machine is ready again.
                readyForAction = false;
                playPeerTransition(BtProtocol.parseMove(inbox.poll()));
            }
        } else if ("fold".equals(type)) {
            if (readyForAction) {
                readyForAction = false;
                inbox.poll();
                SchnopsnLog.i("BT: peer folded");
                dealerDelegate.foldYourHand(gameLogic.getYourHand());
            }
        } else if ("show".equals(type)) {
            // Show and next are consumed regardless of readyForAction; next has no other effect.
            inbox.poll();
            SchnopsnLog.i("BT: peer shows cards");
            dealerDelegate.showCards(gameLogic.getYourHand());
        } else if ("next".equals(type)) {
            inbox.poll();
        } else {
            SchnopsnLog.iStrange("BT: unknown message type " + type);
            inbox.poll();
        }
    }

    @Override
    public void onPeerLeft(String reason) {
        SchnopsnLog.v("BT: peer left - " + reason);
        if (peerLeftListener != null) {
            peerLeftListener.onPeerLeft(reason);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // After this flag is set, incoming messages, queued moves and local sends are all ignored.
        // The queue is emptied and the listener detached before leaving the session.
        isDisposed = true;
        inbox.clear();
        session.setGameMessageListener(null);
        session.leave();
        SchnopsnLog.i("dispose GameManagerBluetooth");
    }
}

/*
 * Replays a recorded two-player card game from a '#'-separated list of action strings, keeping a
 * GameLogic model and the dealer delegate in step. The constructor splits the record into a queue.
 * start consumes the leading trump-and-hands action to set up the round. Each "TIME" report
 * through the delegate's actionDone performs the head action, which removes itself once handled;
 * deal actions are consumed instead when the delegate asks for stack cards. Recorded sides are
 * mapped to the logic's ME and YOU through meIndex.
 */
package com.galmemex.schnopsn.model;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GameManagerReplay extends GameManager {
    /**
     * Result codes passed as the third argument to dealerDelegate.giveUpReplay, telling what the
     * continuing player does after a give-up or an ask.
     */
    static public int NEXT_MOVE_GIVEUP=1;
    static public int NEXT_MOVE_COMPUTER=2;

    static public int NEXT_MOVE_NONE=3;

    /**
     * Reads the acting side from the second character of an action string, so a second character
     * '1' gives 1. Any failure, including a null, too short or non-digit action, yields -1.
     */
    public static long getSide(String action){
        try {
            long side = Long.parseLong(action.substring(1,2));
            return side;
        } catch (Exception e) {
        }
        return -1L;
    }

    private final Actor actor;
    /**
     * Queue of pending actions in recorded order; every handler removes index 0, so the head is
     * always the action being performed.
     */
    List<String> actions = new ArrayList<>();
    /**
     * The recorded side shown as ME; any other side value maps to YOU.
     */
    private final long meIndex;
    private final GameLogic gameLogic;
    public GameManagerReplay(String replaySequence, long myIndex) {
        SchnopsnLog.v("Replay Game Manager myindex " + myIndex);
        meIndex = myIndex;
        gameLogic= new GameLogic();
        // The random turn player is replaced in start by the side of the first play action
        // whenever the record has actions.
        gameLogic.setRandomTurnPlayer();

        // Empty pieces, such as from a leading or doubled '#', are dropped so the queue holds only
        // real actions.
        String[] split=replaySequence.split("#");
        for (String s : split) {
            if (s!=null && s.length()>0) {
                actions.add(s);
                SchnopsnLog.v(s);
            }
        }

        gameMangerDelegate = new GameMangerDelegate() {
            // The opponent's card goes into the logic as a play move, or as a bonus move when
            // card2 is given; isBonusEnd only skips the turn log.
            @Override
            public void getYourPlayCard(Card card, Card card2, boolean isBonusEnd) {
                SchnopsnLog.i("getYourPlayCard");
                SchnopsnLog.i("play your card " + card + ", " + card2 + ", isBonus " + isBonusEnd);
                GameManagerReplay.this.playCard(card, card2);
                if (isBonusEnd) {
                    return;
                }
                SchnopsnLog.i("TURN = " + GameManagerReplay.this.gameLogic.getTurnPlayerKey());
            }

            // Own plays reach the logic here, since performAction applies a recorded card directly
            // only when YOU are on turn.
            @Override
            public void sendMyPlayCard(Card card) {
                SchnopsnLog.i("sendMyPlayCard");
                GameManagerReplay.this.playCard(card, null);
            }

            // The dealer's request for stack cards is what consumes a pending deal action.
            @Override
            public void getMyStackCard() {
                checkDeal();
            }


            // Both round and game starts re-read the queue head as a trump-and-hands action; only
            // the isNewGame flag differs.
            @Override
            public void initRound() {
                start(false);
            }



            @Override
            public void sendCloseStack() {
                SchnopsnLog.i("sendCloseStack");
                GameManagerReplay.this.gameLogic.playMove(new Transition(null, GameLogic.CLOSE, 0));
            }

            // The switch move carries a copy of the logic's own matching card, found by
            // findMyCard.
            @Override
            public void sendSwitch(Card card) {
                SchnopsnLog.i("sendSwitch");
                GameManagerReplay.this.gameLogic.playMove(new Transition(new Card(gameLogic.findMyCard(card)), GameLogic.SWITCH, 0));
            }

            @Override
            public void showCards(Hand hand) {

            }

            // Folds the logic's opponent hand, not the hand passed in.
            @Override
            public void foldCards(Hand hand) {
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
            public void initGame() {
                start(true);
            }

            @Override
            public void sendDouble(int stake) {

            }

            // Only the "TIME" signal advances the replay, by exactly one action per call; with an
            // empty queue nothing happens.
            @Override
            public void actionDone(String id, boolean isRoundOver) {
                if (id.equals("TIME")) {
                    if (actions.size()>0){
                        String nextAction = actions.get(0);
                        SchnopsnLog.v("OK ... getting next action which is " + nextAction);
                        performAction(nextAction);

                    }
                }
            }

            @Override
            public void notReadyForAction(String id) {

            }

            @Override
            public boolean isRestore() {
                return false;
            }

            @Override
            public Hand getRestCards() {
                return gameLogic.getYourHand();
            }

            @Override
            public JSONObject getManagerGameState() {
                return gameLogic.getGameState();
            }

            @Override
            public void syncWithGameState(JSONObject gameState) {
                GameManagerReplay.this.gameLogic.syncGameState(gameState);
            }
        };

        // Frame callback that logs the scores held by the logic and by the dealer, on about one
        // frame in twenty since Math.random() falls below 0.05 that often.
        actor = new Actor() {
            @Override
            public void act(float delta) {
                if (Math.random()<0.05) {
                    SchnopsnLog.i("score " + gameLogic.getMyScore() + ", " + dealerDelegate.getMyScore());
                    SchnopsnLog.i("score " + gameLogic.getYourScore() + ", " + dealerDelegate.getYourScore());
                    SchnopsnLog.i("myCard " + gameLogic.getMyStackCard());
                }
            }
        };
    }

    /**
     * Finds the first play, bonus, close or switch action anywhere in the queue; start uses its
     * side to pick the opening player. Returns null if there is none.
     */
    private String getNextGameAction(){
        for (String a: actions) {
            if (a.startsWith("P") || a.startsWith("B") || a.startsWith("C") || a.startsWith("S") ){
                return a;
            }
        }

        return null;
    }

    /**
     * Returns the first queued action whose second character is the digit of side. An action such
     * as a trump action, whose second character is not a digit, parses to -1 and never matches a
     * side of 0 or more. Returns null when nothing matches or the scan fails.
     */
    private String getNextActionForPlayer(long side){
        try {
            long nside = -1;
            for (String a : actions) {
                if (a.length() > 1) {
                    try {
                        nside = Long.parseLong(a.substring(1, 2));
                    } catch (Exception e) {
                        nside = -1;
                    }
                    if (nside == side) {
                        return a;
                    }
                }
            }
        } catch (Exception e) {
            SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
        }
        return null;
    }

    /**
     * Consumes a head deal action holding two drawn cards: recorded side 0's at characters 2-3,
     * side 1's at 5-6. They are swapped when meIndex is not 0, so ME's card is always passed
     * first. A different head action is left alone; an empty queue makes get(0) throw.
     */
    private void checkDeal(){
        String nextAction = actions.get(0);
        if (nextAction.startsWith("D")) {
            Card firstCard = Card.cardfromShortcode(nextAction.substring(2, 4));
            Card secondCard = Card.cardfromShortcode(nextAction.substring(5, 7));
            if (meIndex==0) {
                syncDraw(firstCard, secondCard);
                dealerDelegate.giveStackCards(firstCard, secondCard);
            } else {
                syncDraw(secondCard, firstCard);
                dealerDelegate.giveStackCards(secondCard, firstCard);
            }
            actions.remove(0);
        }
    }

    /**
     * The logic drew its own cards when the trick was played. They go back to its stack and the
     * recorded draws take their place, so its hands, and with them the round's end, stay those of
     * the recorded game.
     */
    private void syncDraw(Card myCard, Card yourCard) {
        Card myDrawn = gameLogic.getMyStackCard();
        Card yourDrawn = gameLogic.getYourStackCard();
        // If the logic holds no drawn card for either side, nothing is swapped.
        if (myDrawn == null || yourDrawn == null) {
            return;
        }
        LinkedList<Card> stack = gameLogic.getStack();
        gameLogic.getHand(GameLogic.ME).remove(myDrawn);
        gameLogic.getHand(GameLogic.YOU).remove(yourDrawn);
        // The logic's own draws go back first, so they stay available if this or a later recorded
        // draw names them.
        stack.add(myDrawn);
        stack.add(yourDrawn);
        // takeCard pulls the recorded card out of the stack; if the stack lacks it, the parsed
        // card itself enters the hand.
        gameLogic.getHand(GameLogic.ME).add(takeCard(stack, myCard));
        gameLogic.getHand(GameLogic.YOU).add(takeCard(stack, yourCard));
    }

    /**
     * Membership goes by GameLogic.isEqual, so cards parsed from the record match the logic's own
     * instances.
     */
    private static boolean hasCard(List<Card> cards, Card card) {
        for (Card c : cards) {
            if (GameLogic.isEqual(c, card)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the card of the same suit and rank from the list and returns it (or the card itself). */
    private static Card takeCard(List<Card> cards, Card card) {
        for (Card c : cards) {
            if (GameLogic.isEqual(c, card)) {
                // Removing inside the for-each works only because the method returns right after,
                // so the iteration never continues.
                cards.remove(c);
                return c;
            }
        }
        return card;
    }

    /**
     * Performs the head action and removes it. The tested prefixes are distinct, so at most one
     * branch runs, and an unknown prefix leaves the action in the queue. side records the actor
     * for the check at the end.
     */
    private void performAction(String action) {
        Card firstCard;
        Card secondCard;

        long side=-1;

        // Play and bonus actions hold the side at character 1 and the card at characters 3-4; a
        // bonus adds its partner at characters 6-7.
        if(action.startsWith("P")||action.startsWith("B")) {
            side = Long.parseLong(action.substring(1, 2));
            firstCard = Card.cardfromShortcode(action.substring(3, 5));
            secondCard = null;
            SchnopsnLog.v("Playing " + firstCard.getCardString() + " Turn player is " + gameLogic.getTurnPlayerKey());
            if (action.startsWith("B")) {
                secondCard = Card.cardfromShortcode(action.substring(6, 8));
            }
            firstCard.setSide(gameLogic.getTurnPlayerKey());


            // Only the opponent's card is applied to the logic here, while the dealer is told of
            // every play.
            if (gameLogic.getTurnPlayerKey()==GameLogic.YOU) {
                playCard(firstCard, secondCard);
            }
            dealerDelegate.playCard(firstCard, secondCard);

            actions.remove(0);
        }

        if(action.startsWith("S")) {
            side = Long.parseLong(action.substring(1, 2));
            firstCard = Card.cardfromShortcode(action.substring(3, 5));
            SchnopsnLog.v("Switching " + firstCard.getCardString() + " Turn player is " + gameLogic.getTurnPlayerKey());
            Transition t = new Transition(firstCard, GameLogic.SWITCH, 1);
            playTransition(t);
            actions.remove(0);
        }

        // When ME is on turn, the replay-specific close move is used, which playTransition reports
        // through closeStackMeReplay instead of closeStack.
        if (action.startsWith("C")) {
            side = Long.parseLong(action.substring(1, 2));
            SchnopsnLog.v("Closing Hand  Turn player is " + gameLogic.getTurnPlayerKey() + " Game Player is " + side);
            int act = GameLogic.CLOSE;
            if (gameLogic.getTurnPlayerKey() == GameLogic.ME) {
                act = GameLogic.CLOSE_ME_REPLAY;
            }
            Transition t = new Transition(null, act, 1);
            playTransition(t);

            actions.remove(0);
        }

        if (action.startsWith("F")) {
            side= Long.parseLong(action.substring(1, 2));
            SchnopsnLog.v("Folding Hand  Turn player is " + gameLogic.getTurnPlayerKey() + " Game Player is " + side);
            // The fold is routed to the dealer by comparing the recorded side with meIndex, not by
            // the logic's turn.
            if (side == meIndex) {
                dealerDelegate.foldMyHand(null);
            } else {
                dealerDelegate.foldYourHand(null);
            }
            actions.remove(0);
        }

        if (action.startsWith("G")) {
            side = Long.parseLong(action.substring(1, 2));
            // The other side continues: side 1 gives (1+1)%2 = 0, and side 0 gives 1.
            long continueIndex = (side+1)%2;
            if (side==meIndex) {
                SchnopsnLog.v("I GIVE UP");
            } else {
                SchnopsnLog.v("OTHER GIVE UP");
            }
            actions.remove(0);
            // work out what the other player does next


            // first, remove a directly following ask action
            int nextMove=NEXT_MOVE_NONE;
            String nextA;
            if (actions.size()>0) {
                nextA = actions.get(0);
                if (nextA.startsWith("A")) {
                    actions.remove(0);
                }
            }
            // The continuing player's next queued action decides the follow-up. Another give-up
            // clears the queue, so actionDone has nothing left to perform. Any other action gives
            // NEXT_MOVE_COMPUTER, and none leaves NEXT_MOVE_NONE.
            nextA = getNextActionForPlayer(continueIndex);
            SchnopsnLog.v("Next Action for continuing user is " + nextA);

            if (nextA!=null) {
                if (nextA.startsWith("G")) {
                    actions.clear();
                    nextMove = NEXT_MOVE_GIVEUP;
                } else {
                    nextMove = NEXT_MOVE_COMPUTER;
                }
            }

            dealerDelegate.giveUpReplay(false,true, nextMove);
        }

        if (action.startsWith("A")) {
            side = Long.parseLong(action.substring(1, 2));
            // A 'Y' at character 3 sets first, passed as the second argument to giveUpReplay. The
            // asking side's own next action picks the code: a give-up gives NEXT_MOVE_GIVEUP, any
            // other action NEXT_MOVE_COMPUTER, and none NEXT_MOVE_NONE.
            String askGiveup=action.substring(3,4);
            boolean first= false;
            if (askGiveup.equals("Y")) {
                first=true;
            }
            actions.remove(0);

            String nextA = getNextActionForPlayer(side);

            SchnopsnLog.v("NA is " + nextA);

            int nextMove=NEXT_MOVE_COMPUTER;
            if (nextA!=null && nextA.startsWith("G")) {
                nextMove=NEXT_MOVE_GIVEUP;
            }

            if (nextA==null) {
                nextMove=NEXT_MOVE_NONE;
            }
            dealerDelegate.giveUpReplay(true,first, nextMove);
        }

        // Checks whether the recorded actor matches the logic's turn player, meIndex for ME and
        // any other side for YOU; the result is only logged. For an unknown prefix, side stays -1
        // and sideOK is false.
        boolean sideOK=false;
        boolean me = (gameLogic.getTurnPlayerKey()==GameLogic.ME);
        if (side>=0) {
            if (me) {
                if (side == meIndex) {
                    sideOK = true;
                }
            } else {
                if (side != meIndex) {
                    sideOK = true;
                }
            }
        }
        SchnopsnLog.v("SideOK: "+sideOK + " Player:"+side+" myIndex:"+meIndex+" Me:"+me);
    }

    /**
     * Applies a transition to the logic, then reports it to the dealer by its move key. For a
     * bonus, the partner card comes from the logic's getSecondBonusCard for YOU.
     */
    private void playTransition(Transition transition) {
        SchnopsnLog.i("playTransition " + transition);
        gameLogic.playMove(transition);
        Card card = new Card(transition.getCard());
        if (transition.getMoveKey() == GameLogic.PLAY_CARD) {
            dealerDelegate.playCard(card, null);
        } else if (transition.getMoveKey() == GameLogic.BONUS) {
            dealerDelegate.playCard(card, new Card(gameLogic.getSecondBonusCard(card, GameLogic.YOU)));
        } else if (transition.getMoveKey() == GameLogic.SWITCH) {
            dealerDelegate.switchCard();
        } else if (transition.getMoveKey() == GameLogic.CLOSE) {
            dealerDelegate.closeStack();
        } else if (transition.getMoveKey() == GameLogic.CLOSE_ME_REPLAY) {
            dealerDelegate.closeStackMeReplay();
        }
    }


    /**
     * Turns a card, with an optional bonus partner, into a play or bonus move on the logic; a null
     * card is ignored. Only the first card goes into the transition.
     */
    public void playCard(Card card, Card card2) {
        if (card != null) {
            SchnopsnLog.i("playCard " + card + ", " + card2);
            int move = GameLogic.PLAY_CARD;
            if (card2 != null) {
                move = GameLogic.BONUS;
            }
            Transition transition = new Transition(card, move, 0);
            gameLogic.playMove(transition);
        }
    }

    @Override
    public void start(boolean isNewGame) {
        SchnopsnLog.i("start new round");
        gameLogic.resetGame();

        if (actions.size()>0) {
            String nextAction = actions.get(0);
            if (nextAction.startsWith("T_")) {
                Card trumpCard = Card.cardfromShortcode(nextAction.substring(2, 4));
                gameLogic.setTrump(trumpCard);

                int side = 1;
                if (meIndex==0) {
                    side=0;
                }
                // get the right side
                int index = 5;
                // index walks characters 5 to 14 for the first hand, skips 15, then reads 16 to 25
                // for the second.
                for (int s=0;s<2;s++) {
                    LinkedList<Card> cards = new LinkedList<>();

                    for (int i = 0; i < 5; i++) {
                        String cardstring=nextAction.substring(index, index+2);

                        Card newcard = Card.cardfromShortcode(cardstring);
                        cards.add(newcard);
                        SchnopsnLog.v("H:" + newcard.getCardString());
                        index+=2;
                    }
                    if (side==0) {
                        gameLogic.setMyHand(cards);
                    } else {
                        gameLogic.setYourHand(cards);
                    }
                    index++;
                    side=(side+1)%2;
                }
                // The stack gets the cards that are in neither hand nor face up, so the logic
                // draws only cards of this deal.
                LinkedList<Card> stack = new LinkedList<>();
                // The 20 cards of 4 suits of 5 ranks, less the trump and ten hand cards, leave 9
                // for the stack.
                for (int suit = 0; suit < 4; suit++) {
                    for (int rank = 0; rank < 5; rank++) {
                        Card card = new Card(rank, suit);
                        if (!GameLogic.isEqual(card, trumpCard) && !hasCard(gameLogic.getHand(GameLogic.ME), card)
                                && !hasCard(gameLogic.getHand(GameLogic.YOU), card)) {
                            stack.add(card);
                        }
                    }
                }
                gameLogic.setStack(stack);
                actions.remove(0);
            } else {

                SchnopsnLog.v("PROBLEM - NOT STARTING WITH T - " + nextAction);
            }

            // With no play, bonus, close or switch action queued, getSide(null) returns -1, so YOU
            // opens unless meIndex is -1.
            long side=getSide(getNextGameAction());

            SchnopsnLog.v("Start Player is " + side);

            if (side==meIndex) {
                gameLogic.setTurnPlayer(GameLogic.ME);
            } else {
                gameLogic.setTurnPlayer(GameLogic.YOU);

            }
        }
        // The dealer gets ME's hand, the trump, whether ME opens and YOU's hand; with an empty
        // queue, the reset logic's state is passed unchanged.
        dealerDelegate.initRound(gameLogic.getMyHand(),  gameLogic.getTrump(), gameLogic.getTurnPlayerKey()==GameLogic.ME , null, isNewGame, gameLogic.getYourHand());
    }

    @Override
    public void dispose() {
        super.dispose();
        SchnopsnLog.i("dispose GameManagerLocal");
    }

    /**
     * The actor logs only while a stage it belongs to calls act each frame.
     */
    public Actor getActor() {
        return actor;
    }

}

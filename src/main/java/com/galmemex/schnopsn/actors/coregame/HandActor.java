/*
 * Keeps one player's cards as CardActors in a LinkedList, drawn from a CardPool and laid out as an
 * overlapping, sorted row. The same class serves the local hand (face-up, gesture-enabled, kept
 * face-up every update) and the opponent's hand (face-down actors that are relabelled with real
 * Card values only when they are played, switched or revealed). A slot index is shared between
 * removal and insertion, so a card taken out by removeCard or getYourSwitchCard can later be put
 * back by addYourCard. Listener callbacks such as cardsWereInit, wasDealt, cardWasSwitched and
 * cardsWereHidden fire one Globals.DT after their animation starts.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.Collections;
import java.util.LinkedList;

public class HandActor extends SchnopsnActor {

    private final LinkedList<CardActor> cards;
    /**
     * Negative padding makes neighbouring cards overlap by 20 units instead of being spaced apart.
     */
    private final float pad = -20f;
    private final float cardWidth, cardHeight;
    /**
     * Slot remembered by removeCard or getYourSwitchCard and used by addYourCard for insertion; it
     * is -1 after removeCard is given a card not in the list.
     */
    private int emptyIndex;
    private final CardListener cardListener;
    /**
     * Green highlight drawn over the card offered for switching; created only for the local hand
     * and null otherwise.
     */
    private Image switchLayer;
    /**
     * Card the highlight follows; non-null exactly while a switch is offered, which is what
     * isSwitch reports.
     */
    private CardActor switchCard;
    /**
     * Changed by the sync and init methods; it decides whether reset adds gesture listeners and
     * whether onUpdateTime forces cards face-up.
     */
    private boolean isMyHand;
    private final CardPool cardPool;

    public HandActor(GameDelegate gameDelegate, boolean isMyHand, CardPool cardPool, CardListener cardListener) {
        super(gameDelegate);

        this.cardPool = cardPool;
        this.cardListener = cardListener;
        this.isMyHand = isMyHand;

        cards = new LinkedList<>();
        // A throwaway actor is built only to read the card size used for layout.
        CardActor cardActor = new CardActor(gameDelegate);
        cardWidth = cardActor.getWidth();
        cardHeight = cardActor.getHeight();
        // Room for five overlapping cards: with a card 100 wide the hand is 5*100 + 4*(-20) = 420
        // wide.
        setSize(cardWidth * 5 + pad * 4, cardHeight);

        if (isMyHand) {
            // Only the local hand gets this layer, so enableSwitch may only be called on that
            // hand.
            switchLayer = getAssetManager().getImage("card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix() + "cards/green", Globals.getCardScale());
            switchLayer.setVisible(false);
            switchLayer.setOrigin(switchLayer.getWidth() / 2, switchLayer.getHeight() / 2);
            addActor(switchLayer);
        }

        updateTime = 1f;
    }

    public void printHand() {
        for (CardActor card : cards) {
            SchnopsnLog.v(card.getCard().getCardString());
        }
    }

    /**
     * The list is cleared and refilled with num pooled actors, so any previous CardActor
     * references are dropped from it.
     */
    public void reset(int num) {
        SchnopsnLog.i("reset cards");
        cards.clear();
        for (int i = 0; i < num; i++) {
            CardActor card = cardPool.pollCard();
            card.initListeners(cardListener);
            // Only the local hand's cards respond to gestures.
            if (isMyHand) {
                card.addGestureListener();
            }
            cards.add(card);
            addActor(card);
        }
        rearrangeCards(false);
    }

    /**
     * Builds an opponent hand of size face-down cards placed directly at their slots, with no flip
     * or slide animation.
     */
    public void syncInitHand(int size) {
        reset(size);
        // Clearing the flag stops onUpdateTime from flipping these face-down cards to the front.
        isMyHand = false;
        for (int i = 0; i < size; i++) {
            CardActor cardActor = cards.get(i);
            cardActor.setToBack();
            cardActor.setToCardPos();
        }
    }

    /**
     * The flag is set before reset so the new cards get gesture listeners; the cards are shown
     * face-up at once instead of being flipped.
     */
    public void syncInitHandCards(Hand hand) {
        isMyHand = true;
        reset(hand.getCards().size());
        for (int i = 0; i < hand.getCards().size(); i++) {
            final CardActor cardActor = cards.get(i);
            cardActor.initBlockCard(cardPool);
            cardActor.initCard(hand.getCards().get(i));
            cardActor.setToFront();
            cardActor.setToCardPos();
        }
        rearrangeCards(false);
    }

    /**
     * Requires cards to already hold at least as many actors as the hand, for example from an
     * earlier reset; unlike the sync variant it flips cards with an animation and then notifies
     * the listener.
     */
    public void initHandCards(Hand hand) {
        isMyHand = true;
        for (int i = 0; i < hand.getCards().size(); i++) {
            final CardActor cardActor = cards.get(i);
            cardActor.initBlockCard(cardPool);
            cardActor.initCard(hand.getCards().get(i));
            cardActor.turnToFront();
            cardActor.setToCardPos();
        }
        rearrangeCards(false);
        addAction(Actions.sequence(Actions.delay(Globals.DT, new RunAction() {
            public void run() {
                cardListener.cardsWereInit();
            }
        })));
    }

    /**
     * Math.random()*(size-1) picks an index from 0 to size-2, so with 5 cards slots 0 to 3 can be
     * chosen and the last slot never is; the choice is kept in emptyIndex for addYourCard.
     */
    public CardActor getYourSwitchCard(int suit) {
        emptyIndex = (int) (Math.random() * (cards.size() - 1));
        return getYourSwitchCardIndex(suit, emptyIndex);
    }

    /**
     * The parameter hides the field, so calling this directly does not update the slot that
     * addYourCard will use.
     */
    public CardActor getYourSwitchCardIndex(int suit, int emptyIndex) {
        if (emptyIndex < 0) {
            emptyIndex = (int) (Math.random() * (cards.size() - 1));
        }
        CardActor cardActor = cards.get(emptyIndex);
        // The chosen opponent actor is relabelled as Card(4, suit) and taken out of the list; the
        // caller gets the actor, which is still a child of this group.
        cardActor.initCard(new Card(4, suit));
        cards.remove(emptyIndex);
        return cardActor;
    }

    /**
     * Places the card at pos with no animation, face-up and on top of its siblings.
     */
    public void syncPlayCard(CardActor cardActor, Vector2 pos) {
        pos = stageToLocalCoordinates(pos);

        cardActor.setToCardPos(pos);
        cardActor.turnToFront();
        cardActor.toFront();
    }


    /**
     * Returns the meld actor when a meld is played and null otherwise, including on an empty hand;
     * the played actor itself is never returned.
     */
    public CardActor playYourCard(Card playCard, Card meldCard, Vector2 pos, boolean isTop, boolean findCard) {
        CardActor playedActor = null;
        CardActor meldActor = null;
        SchnopsnLog.i("cards size = " + cards.size() + " card0 " + playCard + ", card1 " + meldCard);

        if (cards.size() > 0) {
            int index;
            if (meldCard == null) {
                // With findCard set, the real actor holding that value is used; otherwise, or when
                // it is not found, a random face-down actor is relabelled.
                if (findCard) {
                    playedActor = getCard(playCard);
                }
                if (playedActor == null) {
                    index = (int) (Math.random() * cards.size());
                    SchnopsnLog.i("index = " + index);
                    playedActor = cards.get(index);
                    playedActor.initCard(playCard);
                }
                playedActor.clearMeldCard();
            } else {
                if (findCard) {
                    playedActor = getCard(playCard);
                    meldActor = getCard(meldCard);
                }
                // The random index stops at size-2 so that index+1, used as the meld partner,
                // stays inside the list: with 5 cards index is 0 to 3 and the partner 1 to 4.
                index = (int) (Math.random() * (cards.size() - 1));
                SchnopsnLog.i("switch index = " + index);

                if (playedActor == null) {
                    playedActor = cards.get(index);
                    playedActor.initCard(playCard);
                }
                if (meldActor == null) {
                    meldActor = cards.get(index + 1);
                    meldActor.initCard(meldCard);
                }
            }
            if (isTop) {
                // Vector2.add changes the caller's vector in place, and the offset is applied in
                // stage coordinates before conversion.
                pos.add(cardWidth / 3, cardHeight / 3);
            }

            pos = stageToLocalCoordinates(pos);

            playedActor.moveCardToPos(pos);
            playedActor.turnToFront();
            playedActor.toFront();
            if (meldActor != null) {
                meldActor.turnToFront();
                // The meld card is linked to the played card and drawn above it.
                playedActor.initMeldCard(meldActor, false);
                meldActor.toFront();
                return meldActor;
            }
        } else {
            SchnopsnLog.v("WTF? playYourCard with empty hand!");
        }
        return null;
    }

    /**
     * Every card is snapped back to its slot while the unblocked indexes are collected; shuffling
     * and then taking the first one gives a uniformly random playable card.
     */
    public void playRandomCard(Vector2 pos) {
        LinkedList<Integer> playAbleCards = new LinkedList<>();

        for (int i = 0; i < cards.size(); i++) {
            if (!cards.get(i).isBlocked()) {
                playAbleCards.add(i);
            }
            cards.get(i).setToCardPos();
        }
        if (playAbleCards.size() == 0) {
            SchnopsnLog.e("cant play random card!!!");
            return;
        }
        Collections.shuffle(playAbleCards);

        CardActor playCard = cards.get(playAbleCards.getFirst());
        // The chosen card is recorded as the last touched actor, as if the player had picked it.
        CardActor.lastTouchActor = playCard;
        playCard.moveCardToPos(stageToLocalCoordinates(pos));
    }

    /**
     * Puts the actor back at the slot recorded in emptyIndex, which must not exceed the list size;
     * the animated rearrange then re-sorts the hand anyway.
     */
    public void addYourCard(final CardActor cardActor) {
        if (emptyIndex >= 0) {
            addActorWithPos(cardActor);
            cardActor.initListeners(cardListener);
            cards.add(emptyIndex, cardActor);
            rearrangeCards(true);
        } else {
            SchnopsnLog.iStrange("Empty Index smaller than zero " + emptyIndex + " size " + cards.size());
        }
    }

    /**
     * Everything runs one Globals.DT later; in both branches the card is then rotated upright, and
     * transform is turned off once it reaches 0 degrees.
     */
    public void addTrumpCard(final CardActor addActor, final boolean isMyCard, final boolean showCard) {
        addAction(Actions.sequence(Actions.delay(Globals.DT), new RunAction() {
            @Override
            public void run() {

                if (isMyCard) {
                    SchnopsnLog.i("addTrumpCard");
                    addMyCard(addActor, false);
                } else {
                    // The opponent's trump card stays visible only when showCard is set.
                    if (!showCard) {
                        addActor.turnToBack();
                    }
                    addYourCard(addActor);
                    addAction(Actions.sequence(Actions.delay(Globals.DT), new RunAction() {
                        public void run() {
                            cardListener.cardWasSwitched();
                        }
                    }));
                }
                addActor.addAction(Actions.sequence(Actions.rotateTo(0f, Globals.DT, Interpolation.fade), new RunAction() {
                    public void run() {
                        addActor.setTransform(false);
                    }
                }));
            }
        }));
    }

    /**
     * Appends at the end and lets the sort place the card; block state is set up only after the
     * card is in the list.
     */
    public void addMyCard(final CardActor addActor, boolean isDealt) {
        addActor.initListeners(cardListener);
        addActor.addGestureListener();
        addActorWithPos(addActor);
        cards.add(addActor);
        rearrangeCards(true);
        addActor.initBlockCard(cardPool);
        if (isDealt) {
            addAction(Actions.sequence(Actions.delay(Globals.DT), new RunAction() {
                public void run() {
                    cardListener.wasDealt();
                }
            }));
        }
    }

    private static final CardActorComparator CARD_COMPARATOR_CLASSIC = new CardActorComparator(CardActorComparator.SUIT_ORDER_CLASSIC);
    private static final CardActorComparator CARD_COMPARATOR_ALTERNATE = new CardActorComparator(CardActorComparator.SUIT_ORDER_ALTERNATE);
    public void rearrangeCards(boolean isAnimation) {
        SchnopsnLog.i(512, "rearrange cards");
        // Sort setting 1 selects the alternate suit order, and any other value selects the classic
        // order.
        Collections.sort(cards, SchnopsnSettingsData.getInstance().getCardSortOrder() == 1 ? CARD_COMPARATOR_ALTERNATE : CARD_COMPARATOR_CLASSIC);
        for (int i = 0; i < cards.size(); i++) {
            CardActor card = cards.get(i);
            // Each card's slot is derived from its sorted index and the overlap padding, so the
            // list order is the on-screen order.
            card.setCardPosUsingHandIndex(i, pad);

            if (isAnimation) {
                card.moveToCardPos();
            } else {
                card.setToCardPos();
            }
        }
    }


    /**
     * The index is captured before removal so addYourCard can later refill the same slot; the card
     * also loses its listeners, touch input and block state.
     */
    public void removeCard(CardActor cardActor) {
        emptyIndex = cards.indexOf(cardActor);
        SchnopsnLog.i(512, "card hash = " + cardActor.hashCode() + ", remove card " + emptyIndex);
        cardActor.clearListeners();
        cardActor.setTouchable(Touchable.disabled);
        cardActor.clearBlockCard(cardPool);
        cards.remove(cardActor);
    }

    /**
     * The highlight is drawn 10% larger when isScale is set and placed above all cards; cardActor
     * must not be null because act reads its position while the layer is visible.
     */
    public void enableSwitch(CardActor cardActor, boolean isScale) {
        if (isScale) {
            switchLayer.setScale(1.1f);
        } else {
            switchLayer.setScale(1f);
        }
        switchLayer.setVisible(true);
        switchCard = cardActor;
        switchLayer.toFront();
    }

    public void disableSwitch() {
        if (switchCard != null) {
            switchLayer.setVisible(false);
            switchCard = null;
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (switchLayer != null) {
            if (switchLayer.isVisible()) {
                // The highlight is moved onto the switch card every frame, so it follows the card
                // while it animates.
                switchLayer.setPosition(switchCard.getX(), switchCard.getY());
            }
        }
        // onUpdateTime runs every frame after the children have acted.
        onUpdateTime();
    }

    @Override
    public void onUpdateTime() {
        super.onUpdateTime();

        // Any card in the local hand that is found face-down is forced face-up at once, with no
        // flip animation.
        if (isMyHand) {
            for (CardActor cardActor : cards) {
                if (!cardActor.isFront()) {
                    SchnopsnLog.i("STRANGEOCCURENCE: my card was not turned");
                    cardActor.setToFront();
                }
            }
        }
    }

    /**
     * Does nothing if a meld is already attached; otherwise it attaches the partner found with the
     * hit check, if there is one.
     */
    public void checkMeld(CardActor card, boolean isHitCheck) {
        if (card.getMeldCard() != null) {
            return;
        }
        CardActor meldCard = getBonusCard(card, isHitCheck);
        if (meldCard != null) {
            card.initMeldCard(meldCard, true);
        }
    }

    public boolean hasBonusCard() {

        for (CardActor card : cards) {
            if (isBonusCard(card)) {
                return true;
            }
        }
        return false;
    }

    public boolean isBonusCard(CardActor card) {
        return getBonusCard(card, false) != null;
    }

    /**
     * Looks for a card of the same suit where one card has rank 3 and the other rank 2, in either
     * order; the card never matches itself because its rank cannot be both values, and the first
     * match is returned.
     */
    public CardActor getBonusCard(CardActor card, boolean isHitCheck) {
        for (CardActor checkCard : cards) {
            if (checkCard.getCard().getSuit() == card.getCard().getSuit()) {
                if (card.getCard().getRank() == 3 && checkCard.getCard().getRank() == 2
                        || card.getCard().getRank() == 2 && checkCard.getCard().getRank() == 3) {
                    // In hit-check mode the pair counts only when getHitPos returns a position for
                    // it.
                    if (isHitCheck) {
                        Vector2 pos = getHitPos(checkCard, card, false);
                        if (pos != null) {
                            return checkCard;
                        }
                    } else {
                        return checkCard;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends an attached meld card back into this hand: face-down again for the opponent,
     * re-parented while keeping its position, animated back to its slot, and then unlinked.
     */
    public void moveBackMeldCard(CardActor cardActor) {
        if (cardActor.getMeldCard() != null) {
            if (!isMyHand) {
                cardActor.getMeldCard().turnToBack();
            }
            cardActor.getMeldCard().setMeldCard(false);
            addActorWithPos(cardActor.getMeldCard());
            cardActor.getMeldCard().moveToCardPosClear();
            cardActor.clearMeldCard();
        }
    }

    public void blockSuit(int suit, int rank, int trumpSuit) {
        // Allowed cards are computed from a snapshot of the current hand; after blocking
        // everything, only actors that are equal to an allowed card are unblocked.
        LinkedList<Card> allowedCards = GameLogic.getAllowedCards(getHand(), suit, rank, trumpSuit);
        blockAll();
        for (Card allowedCard : allowedCards) {
            for (CardActor cardActor : cards) {
                if (GameLogic.isEqual(allowedCard, cardActor.getCard())) {
                    cardActor.setBlocked(false);
                }
            }
        }
    }

    public void blockAll() {
        for (CardActor card : cards) {
            card.setBlocked(true);
        }
    }

    public void unblockAll() {
        for (CardActor card : cards) {
            card.setBlocked(false);
        }
    }

    public boolean isEnd() {
        return cards.size() == 0;
    }

    public boolean isSwitch() {
        return switchCard != null;
    }

    /**
     * Reveals the opponent's hand; a size mismatch is only logged and processing continues.
     */
    public void showCards(Hand hand, CardActor youPlayedCard) {
        toFront();
        int index = 0;

        if (cards.size() != hand.getCards().size()) {
            SchnopsnLog.e("ERROR CANT SHOW CARDS " + cards.size() + " vs " + hand.getCards().size());
        }
        Card meldCard = null;

        // Finds the card in hand that equals the meld attached to youPlayedCard; that card is
        // already visible, so it is removed from the passed Hand, which changes the caller's
        // object.
        for (int i = 0; i < hand.getCards().size(); i++) {
            if (youPlayedCard != null) {
                if (youPlayedCard.getCard() != null) {
                    if (youPlayedCard.getMeldCard() != null) {
                        if (youPlayedCard.getMeldCard().getCard() != null) {
                            if (GameLogic.isEqual(youPlayedCard.getMeldCard().getCard(), hand.getCards().get(i))) {
                                meldCard = hand.getCards().get(i);
                            }
                        }
                    }
                }
            }
        }
        hand.getCards().remove(meldCard);

        // Remaining hand cards are handed out in order to the face-down actors only; each is
        // flipped and slid 150 down, and face-up actors are skipped without using up a hand card.
        for (int i = 0; i < cards.size(); i++) {
            if (index < hand.getCards().size()) {
                CardActor cardActor = cards.get(i);
                if (!cardActor.isFront()) {
                    cardActor.initCard(hand.getCards().get(index));
                    cardActor.turnToFront();
                    cardActor.addAction(Actions.moveBy(0, -150f, Globals.DT, Interpolation.fade));
                    cardActor.toFront();
                    index++;
                }
            }
        }
    }

    /**
     * Reverses showCards: every card except the played one is turned face-down and slid 150 up,
     * and the listener is told after Globals.DT.
     */
    public void hideCards(CardActor playedCard) {
        for (int i = 0; i < cards.size(); i++) {
            CardActor cardActor = cards.get(i);
            if (cardActor != playedCard) {
                cardActor.turnToBack();
                cardActor.addAction(Actions.moveBy(0, 150f, Globals.DT, Interpolation.fade));
            }
        }
        addAction(Actions.sequence(Actions.delay(Globals.DT), new RunAction() {
            public void run() {
                cardListener.cardsWereHidden();
            }
        }));
    }

    /**
     * A new Hand built in list order, which is the current sorted display order.
     */
    public Hand getHand() {
        Hand hand = new Hand();
        hand.setCards(new LinkedList<Card>());
        for (CardActor cardActor : cards) {
            hand.getCards().add(cardActor.getCard());
        }
        return hand;
    }

    public void clearAllCardActions() {
        for (CardActor cardActor : cards) {
            cardActor.clearActions();
        }
    }

    /**
     * Position of the first actor with an equal value, or -1 if none.
     */
    public int getCardIndex(Card card) {
        int index = 0;
        for (CardActor cardActor : cards) {
            if (card.isEqualValue(cardActor.getCard())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * First actor with an equal value, or null (logged) if none.
     */
    public CardActor getCard(Card card) {
        SchnopsnLog.i("cards size = " + cards.size());
        for (CardActor cardActor : cards) {
            SchnopsnLog.i("werew " + card);
            SchnopsnLog.i("erwe " + cardActor.getCard());
            if (card.isEqualValue(cardActor.getCard())) {
                return cardActor;
            }
        }
        SchnopsnLog.iStrange("no card found in hand");
        return null;
    }

    /**
     * Hand size with one card subtracted when a card is given, without checking that it is in the
     * hand: 5 cards and a non-null card give 4.
     */
    public int getNumCard(CardActor card) {
        int num = cards.size();
        if (card != null) {
            num--;
        }
        return num;
    }

    /**
     * Leaves out every actor equal in value to card; a null card returns the whole hand.
     */
    public Hand getHandWithoutCard(CardActor card) {
        Hand hand = new Hand();
        hand.setCards(new LinkedList<Card>());
        for (CardActor aCard : cards) {
            if (card == null || !aCard.getCard().isEqualValue(card.getCard())) {
                hand.getCards().add(aCard.getCard());
            }
        }
        return hand;
    }
}

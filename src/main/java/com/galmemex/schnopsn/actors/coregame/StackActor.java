package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.LinkedList;

/**
 * The talon: face-down cards on top of the trump card, which lies crosswise under them. Cards are
 * drawn from the top; the trump card is the last one. Closing turns the trump card face down onto
 * the pile. Once the stack is used up only the trump suit symbol stays. A tap on the stack calls
 * wasClicked().
 */
public class StackActor extends SchnopsnActor {

    /** New rounds put this many face-down cards on the trump card. */
    private static final int DEAL_CARDS = 9;

    private final float cardWidth;
    private final float cardHeight;
    private final LinkedList<CardActor> cards = new LinkedList<>();
    private final Image trumpSymbol;

    private CardPool cardPool;
    private CardActor trump;
    private int trumpSuit = -1;
    private boolean closed = false;

    public StackActor(GameDelegate gameDelegate) {
        super(gameDelegate);
        Image probe = getAssetManager().getImage("png/ui/card/blank", Globals.getCardScale());
        cardWidth = probe.getWidth();
        cardHeight = probe.getHeight();
        setSize(cardHeight * 0.8f + cardWidth / 2f, cardHeight);

        trumpSymbol = getAssetManager().getImage("card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix() + "cards/color/0");
        trumpSymbol.setSize(92.65f, 108.8f);
        trumpSymbol.setPosition(cardHeight / 2f, getHeightH(), Align.center);
        trumpSymbol.setVisible(false);
        trumpSymbol.setTouchable(Touchable.disabled);
        addActor(trumpSymbol);

        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!closed && trump != null && !cards.isEmpty()) {
                    wasClicked();
                }
            }
        });
    }

    private float pileX() {
        return cardHeight * 0.8f;
    }

    private float trumpX() {
        return cardHeight / 2f;
    }

    /** New round: DEAL_CARDS face-down cards from the pool; initTrump adds the trump card. */
    public void reset(CardPool cardPool) {
        reset(DEAL_CARDS, cardPool);
    }

    /** A stack of count face-down cards from the pool, no trump yet. */
    public void reset(int count, CardPool cardPool) {
        this.cardPool = cardPool;
        clearActions();
        for (CardActor card : cards) {
            if (card.getParent() == this) {
                card.remove();
            }
        }
        cards.clear();
        if (trump != null && trump.getParent() == this) {
            trump.remove();
        }
        trump = null;
        trumpSuit = -1;
        closed = false;
        trumpSymbol.setVisible(false);
        for (int i = 0; i < count; i++) {
            CardActor card = cardPool.pollCard();
            if (card == null) {
                break;
            }
            card.setToBack();
            card.setRotation(0);
            card.setTouchable(Touchable.enabled);
            cards.add(card);
            addActor(card);
        }
        arrangePile();
    }

    private void arrangePile() {
        for (int i = 0; i < cards.size(); i++) {
            CardActor card = cards.get(i);
            card.setPosition(pileX() - i * 0.8f, getHeightH() + i * 0.8f, Align.center);
            card.toFront();
        }
    }

    /** Lays the trump card crosswise under the pile. */
    public void initTrump(Card card) {
        if (trump == null) {
            if (cardPool == null) {
                SchnopsnLog.iStrange("initTrump before reset");
                return;
            }
            trump = cardPool.pollCard();
            if (trump == null) {
                return;
            }
        }
        trump.initCard(card);
        trump.setToFront();
        trump.setTouchable(Touchable.enabled);
        trump.setTransform(true);
        trump.setRotation(90);
        addActorAt(0, trump);
        trump.setPosition(trumpX(), getHeightH(), Align.center);
        trumpSuit = card.getSuit();
        trumpSymbol.setVisible(false);
    }

    /** No cards left: only shows the trump suit. */
    public void initTrumpSymbol(int suit) {
        trumpSuit = suit;
        showTrumpSymbol();
    }

    private void showTrumpSymbol() {
        if (trumpSuit < 0) {
            return;
        }
        trumpSymbol.setDrawable(getAssetManager().getDrawable("card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix()
                + "cards/color/" + trumpSuit));
        trumpSymbol.setVisible(true);
        trumpSymbol.toBack();
    }

    /**
     * Takes the top card; after the face-down cards the trump card comes, which empties the stack
     * and calls lastCardWasTaken(). The card stays a child here until its new parent takes it.
     */
    public CardActor takeCard() {
        if (!cards.isEmpty()) {
            return cards.removeLast();
        }
        if (trump != null) {
            CardActor last = trump;
            trump = null;
            last.clearActions();
            last.setRotation(0);
            last.setTransform(false);
            showTrumpSymbol();
            lastCardWasTaken();
            return last;
        }
        SchnopsnLog.iStrange("takeCard on empty stack");
        return null;
    }

    /**
     * Puts the given card (the trump suit's lowest card from a hand) in place of the trump card and
     * returns the old trump card.
     */
    public CardActor switchTrumpCard(CardActor card) {
        CardActor old = trump;
        addActorWithPos(card);
        card.clearActions();
        card.setTransform(true);
        card.toBack();
        trumpSymbol.toBack();
        card.addAction(Actions.parallel(
                Actions.moveToAligned(trumpX(), getHeightH(), Align.center, Globals.DT, Interpolation.fade),
                Actions.rotateTo(90, Globals.DT, Interpolation.fade)));
        trump = card;
        if (old != null) {
            old.toFront();
        }
        return old;
    }

    /** Closes the stack: the trump card turns face down onto the pile, then stackWasClosed(). */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (trump == null) {
            stackWasClosed();
            return;
        }
        final CardActor closing = trump;
        closing.toFront();
        closing.turnToBack();
        closing.addAction(Actions.sequence(Actions.parallel(
                Actions.moveToAligned(pileX() - cards.size() * 0.8f, getHeightH() + cards.size() * 0.8f, Align.center, Globals.DT, Interpolation.fade),
                Actions.rotateTo(0, Globals.DT, Interpolation.fade)), new RunAction() {
            @Override
            public void run() {
                stackWasClosed();
            }
        }));
    }

    /** Shows the stack closed at once (restoring a saved game). */
    public void syncClose() {
        closed = true;
        if (trump != null) {
            trump.clearActions();
            trump.setToBack();
            trump.setRotation(0);
            trump.toFront();
            trump.setPosition(pileX() - cards.size() * 0.8f, getHeightH() + cards.size() * 0.8f, Align.center);
        }
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isClosed() {
        return closed;
    }

    public CardActor getTrump() {
        return trump;
    }

    public int getTrumpSuit() {
        return trumpSuit;
    }

    /** Face-down cards plus the trump card. */
    public int getNumberCards() {
        return cards.size() + (trump != null ? 1 : 0);
    }

    /** Called when the trump card, the last card, was taken. */
    public void lastCardWasTaken() {
        SchnopsnLog.i("last stack card taken");
    }

    /** Called when the player taps the open stack. */
    public void wasClicked() {
        SchnopsnLog.i("stack tapped");
    }

    /** Called when closing has finished. */
    public void stackWasClosed() {
        SchnopsnLog.i("stack closed");
    }
}

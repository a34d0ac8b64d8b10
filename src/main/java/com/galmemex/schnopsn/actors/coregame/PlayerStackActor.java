package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.LinkedList;

/**
 * A player's pile of won tricks beside the table, with the points won so far. Meld points made
 * before the first won trick are kept back and count with that trick. Tapping the own pile lays
 * the won cards out face up; tapping again (or hideCards) stacks them again.
 */
public class PlayerStackActor extends SchnopsnActor {

    private final PlayerStackListener listener;
    private final boolean isMine;
    private final float cardWidth;
    private final float cardHeight;

    private final LinkedList<CardActor> cardActors = new LinkedList<>();
    private SchnopsnLabel scoreLabel;
    private boolean labelAbove = true;
    private boolean isShown = false;

    private int score = 0;
    private int pendingBonus = 0;

    public PlayerStackActor(PlayerStackListener listener, GameDelegate gameDelegate, boolean isMine) {
        super(gameDelegate);
        this.listener = listener;
        this.isMine = isMine;
        Image probe = getAssetManager().getImage("png/ui/card/blank", Globals.getCardScale());
        cardWidth = probe.getWidth();
        cardHeight = probe.getHeight();
        setSize(cardWidth * 1.3f, cardHeight * 1.15f);
        setTouchable(Touchable.enabled);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (isShown) {
                    hideCards();
                } else {
                    showCards();
                }
            }
        });
    }

    public void initLabel(GameDelegate gameDelegate) {
        initLabel(gameDelegate, true);
    }

    /** Adds the points label above (or below) the pile. */
    public void initLabel(GameDelegate gameDelegate, boolean above) {
        labelAbove = above;
        if (scoreLabel == null) {
            scoreLabel = gameDelegate.getAssetManager().getMediumLabelBlackShadowWhiteText();
            scoreLabel.setAlignment(Align.center);
            scoreLabel.setTouchable(Touchable.disabled);
            addActor(scoreLabel);
        }
        updateLabel();
    }

    private float pileX() {
        return getWidthH();
    }

    private float pileY() {
        return getHeightH();
    }

    /** Moves a won trick onto the pile; when the cards arrived the points count and done() runs. */
    public void addCards(final CardActor myCard, final CardActor yourCard) {
        if (myCard == null && yourCard == null) {
            SchnopsnLog.iStrange("addCards without cards");
            return;
        }
        moveToPile(myCard, true);
        moveToPile(yourCard, true);
        addAction(Actions.sequence(Actions.delay(Globals.DT), new RunAction() {
            @Override
            public void run() {
                count(myCard);
                count(yourCard);
                if (pendingBonus != 0) {
                    score += pendingBonus;
                    pendingBonus = 0;
                }
                updateLabel();
                if (listener != null) {
                    listener.done();
                }
            }
        }));
    }

    /** Puts a trick on the pile at once, without counting (restoring a saved game). */
    public void syncAddCards(CardActor firstCard, CardActor secondCard) {
        moveToPile(firstCard, false);
        moveToPile(secondCard, false);
        updateLabel();
    }

    private void moveToPile(CardActor card, boolean animate) {
        if (card == null) {
            return;
        }
        card.clearActions();
        card.setTouchable(Touchable.disabled);
        addActorWithPos(card);
        card.setTransform(true);
        cardActors.add(card);
        float rotation = MathUtils.random(-12f, 12f);
        if (animate) {
            card.addAction(Actions.parallel(
                    Actions.moveToAligned(pileX(), pileY(), Align.center, Globals.DT, Interpolation.fade),
                    Actions.rotateTo(rotation, Globals.DT, Interpolation.fade)));
            card.addAction(Actions.sequence(Actions.delay(Globals.DTH), new RunAction() {
                @Override
                public void run() {
                    card.turnToBack();
                }
            }));
        } else {
            card.setPosition(pileX(), pileY(), Align.center);
            card.setRotation(rotation);
            card.setToBack();
        }
        if (scoreLabel != null) {
            scoreLabel.toFront();
        }
    }

    private void count(CardActor card) {
        if (card != null && card.getCard() != null) {
            score += card.getCard().getScore();
        }
    }

    /** Adds meld points; before the first won trick they wait for it. */
    public void addBonus(int points) {
        if (cardActors.isEmpty()) {
            pendingBonus += points;
        } else {
            score += points;
        }
        updateLabel();
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
        this.pendingBonus = 0;
        updateLabel();
    }

    /** The won cards that are known, in the order they were won. */
    public LinkedList<Card> getCards() {
        LinkedList<Card> cards = new LinkedList<>();
        for (CardActor actor : cardActors) {
            if (actor.getCard() != null) {
                cards.add(actor.getCard());
            }
        }
        return cards;
    }

    /** The won cards as card strings in trick pairs, "" for unknown cards (saved game state). */
    public JSONArray geWonCards() {
        JSONArray array = new JSONArray();
        for (CardActor actor : cardActors) {
            array.put(actor.getCard() != null ? actor.getCard().getCardString() : "");
        }
        return array;
    }

    /** Lays the won cards out face up in a row, to check what was played. */
    public void showCards() {
        if (!isMine || cardActors.isEmpty()) {
            return;
        }
        isShown = true;
        toFront();
        float step = cardWidth * 0.45f;
        float startX = getWidth() - cardWidth / 2f - step * (cardActors.size() - 1);
        for (int i = 0; i < cardActors.size(); i++) {
            CardActor card = cardActors.get(i);
            card.clearActions();
            card.toFront();
            card.setRotation(0);
            card.addAction(Actions.moveToAligned(startX + i * step, cardHeight * 0.6f, Align.center, Globals.DTH));
            if (card.getCard() != null) {
                card.turnToFront();
            }
        }
    }

    /** Stacks the won cards face down again. */
    public void hideCards() {
        isShown = false;
        for (CardActor card : cardActors) {
            card.clearActions();
            card.setToBack();
            card.setRotation(MathUtils.random(-12f, 12f));
            card.setPosition(pileX(), pileY(), Align.center);
        }
        if (scoreLabel != null) {
            scoreLabel.toFront();
        }
    }

    /** Empties the pile for a new round (the card actors go back to the pool elsewhere). */
    public void reset() {
        for (CardActor card : cardActors) {
            if (card.getParent() == this) {
                card.remove();
            }
        }
        cardActors.clear();
        score = 0;
        pendingBonus = 0;
        isShown = false;
        clearActions();
        updateLabel();
    }

    private void updateLabel() {
        if (scoreLabel == null) {
            return;
        }
        scoreLabel.setText(String.valueOf(score));
        scoreLabel.pack();
        if (labelAbove) {
            scoreLabel.setPosition(getWidthH(), getHeight(), Align.bottom);
        } else {
            scoreLabel.setPosition(getWidthH(), 0, Align.top);
        }
        scoreLabel.toFront();
    }
}

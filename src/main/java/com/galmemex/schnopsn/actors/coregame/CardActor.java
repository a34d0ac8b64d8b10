/*
 * A draggable playing card with a front and a back image, flipped by scaling them in turn.
 * addGestureListener turns touch input into drags and double taps, and reports them to the
 * attached CardListener. The static movingCard and lastTouchActor are shared by all cards, so only
 * one card is handled at a time: touchDown claims movingCard, pan follows the pointer, and touchUp
 * notifies the listener and releases the claim. cardPos is the card's home centre, used for
 * animated and instant returns. An optional meld card and block overlay are attached as children.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

public class CardActor extends SchnopsnActor {

    /**
     * Both sides are children at the same spot, and their visibility decides which face shows.
     */
    private final Image front;
    private final Image back;
    private boolean isFront;

    private Vector2 cardPos;
    /**
     * A fixed reference to this actor for use inside the anonymous listeners and actions.
     */
    private final CardActor self;
    private Card card;
    private CardListener cardListener;

    /**
     * A touched card grows to 110% and shrinks back to 1 on release.
     */
    private final float scaleFactor = 1.1f;

    private CardActor meldCard;

    private Image blockCard;
    private boolean isBlocked;

    /**
     * When true, transform stays enabled after the release scale-back finishes.
     */
    private boolean isTransformFix = false;
    private boolean isMeldCard = false;

    /**
     * Shared by every card: the last card touched or double-tapped. Pan, touch-up and wasMoved
     * reporting only act when it is this card.
     */
    public static CardActor lastTouchActor;
    /**
     * The grab point in the card's own coordinates at touchDown. Subtracting it from the pointer
     * keeps the card under the finger at the same offset.
     */
    private final Vector2 initPos = new Vector2(0, 0);

    // with double tap enabled, panning only starts once the card has been
    // dragged far enough from where it was touched
    private boolean isPanUnlocked = false;

    private Vector2 logPos = new Vector2(0, 0);

    /**
     * Claimed on touchDown when null and released on touchUp. While another card holds it, this
     * card refuses pan, touchDown and double tap.
     */
    public static CardActor movingCard = null;

    public CardActor(GameDelegate gameDelegate) {
        super(gameDelegate);
        self = this;
        front = getAssetManager().getImage("png/ui/card/blank", Globals.getCardScale());
        // Origins are centred so scale flips and the touch zoom happen around the card's middle.
        front.setOrigin(front.getWidth() / 2, front.getHeight() / 2);
        back = getAssetManager().getImage("card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix() + "cards/back",
                Globals.getCardScale());
        back.setOrigin(back.getWidth() / 2, back.getHeight() / 2);

        setSize(front.getWidth(), front.getHeight());
        setOrigin(front.getOriginX(), front.getOriginY());
        addActor(front);
        addActor(back);

        // Leaves a new card detached, face down and without listeners.
        resetCard();
    }

    public void updateBack(TextureRegionDrawable drawable) {
        back.setDrawable(drawable);
    }

    /**
     * Puts a pooled card back to a blank, face-down state. It detaches it from its parent and
     * clears cardPos, card, the meld link and all listeners, including cardListener through the
     * override below.
     */
    public void resetCard() {

        remove();

        front.setDrawable(getAssetManager().getDrawable("png/ui/card/blank"));

        back.setVisible(true);
        front.setVisible(false);

        isFront = false;
        back.setScale(1);
        front.setScale(1);

        cardPos = null;

        card = null;
        setVisible(true);
        setTouchable(Touchable.enabled);

        setRotation(0);
        setPosition(0, 0);

        clearMeldCard();

        clearListeners();
    }

    /**
     * resetCard clears every listener, so this must be called again after each reset for the card
     * to react to touch.
     */
    public void addGestureListener() {
        CardActor act = this;
        addListener(new ActorGestureListener() {

            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                super.pan(event, x, y, deltaX, deltaY);

                if (movingCard != self) {
                    SchnopsnLog.i("pan refused is not movingCard");
                    return;
                }

                if (lastTouchActor != self) {
                    SchnopsnLog.i("pan refused is not lastTouchActor");
                    return;
                }

                if (isMeldCard) {
                    SchnopsnLog.i("pan refused is meld card");
                    return;
                }

                // The pointer is moved into parent coordinates, the space setPosition uses.
                final Vector2 pos = localToParentCoordinates(new Vector2(x, y));

                boolean i1 = SchnopsnSettingsData.getInstance().isDoubleTap();
                boolean i2 = isPanUnlocked;
                boolean i3 = localToParentCoordinates(new Vector2(initPos)).sub(pos).len() < 150f;
                // With double tap enabled, pointer moves within 150 units of the grab point are
                // ignored until the pan unlocks. This way a tap doesn't nudge the card: a 100 unit
                // move does nothing, while a 200 unit move unlocks the drag for the rest of this
                // touch.
                if (i1 && !i2 && i3) {
                    return;
                }

                isPanUnlocked = true;

                if (new Vector2(logPos).sub(pos).len() > 150f * 2f) {
                    logPos = new Vector2(pos);
                }

                // The card's corner goes to the pointer minus the grab offset. Grabbed at (40, 60)
                // with the pointer at (300, 200), the card sits at (260, 140).
                setPosition(pos.x - initPos.x, pos.y - initPos.y);

                if (self.cardListener == null) {
                    // Without a listener the drag can't be handled, so the card snaps back to
                    // cardPos, which must be set here.
                    self.setToCardPos();
                    SchnopsnLog.iStrange("CARDLISTENER NULL");
                    return;
                }
                self.cardListener.pan(self);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);
                if (movingCard == null) {
                    movingCard = self;
                } else if (movingCard != self) {
                    SchnopsnLog.i("touchDown refused is not movingCard");
                    return;
                }
                // Stops any running move or scale so the drag does not fight a leftover animation.
                clearActions();

                SchnopsnLog.i("Card touchDown " + act.debugString() + ", x = " + x + ", y = " + y + " wi: " + act.getWidth() + " he:" + act.getHeight());
                lastTouchActor = self;

                // A meld card only records the touch: it keeps no grab point, doesn't come to the
                // front and doesn't zoom.
                if (isMeldCard) {
                    return;
                }

                initPos.set(x, y);

                isPanUnlocked = false;

                self.toFront();
                // Scale on a scene2d Group only renders with transform on, so it is enabled before
                // the zoom.
                setTransform(true);
                addAction(Actions.scaleTo(scaleFactor, scaleFactor, 0.1f, Interpolation.fade));
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                if (movingCard == self) {
                    SchnopsnLog.i("Card touchUp " + act.debugString() + ", x = " + x + ", y = " + y + " wi:" + act.getWidth() + " he:" + act.getHeight());
                    if (lastTouchActor == self) {


                        // The last pointer position is applied once more before the listener is
                        // told of the move.
                        final Vector2 pos = localToParentCoordinates(new Vector2(x, y));

                        float newposx = pos.x - initPos.x;
                        float newposy = pos.y - initPos.y;

                        SchnopsnLog.i(16, "Pos.x:" + pos.x + ", Pos.y:" + pos.y + " initPos.x:" + initPos.x + ", initPos.y:" + initPos.y + ", newposx:" + newposx + ", newposy:" + newposy);

                        setPosition(newposx, newposy);
                    }
                    self.touchUp(true);
                    isPanUnlocked = false;
                    // Releasing the claim lets any card take the next touch.
                    movingCard = null;
                } else {
                    SchnopsnLog.i("touchUp refused is not movingCard");
                }
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                // Only a second tap counts, and only while the double-tap setting is on.
                if (count == 2 && SchnopsnSettingsData.getInstance().isDoubleTap()) {

                    if (movingCard != self && movingCard != null) {
                        SchnopsnLog.i("tap refused is not movingCard");
                        return;
                    }

                    lastTouchActor = self;
                    if (self.cardListener != null) {
                        // preDoubleTap fires at once, and doubleTap follows after 0.05 s through
                        // an action on this card.
                        self.cardListener.preDoubleTap();

                        self.addAction(Actions.sequence(Actions.delay(0.05f),
                                new RunAction() {
                                    @Override
                                    public void run() {
                                        SchnopsnLog.i("double run action");

                                        // This is set again when the delayed action runs, so the
                                        // listener sees this card as last touched even if another
                                        // card was touched during the delay.
                                        lastTouchActor = self;
                                        self.cardListener.doubleTap(self);
                                    }
                                }));
                    } else {
                        SchnopsnLog.iStrange("self.cardListener is null?");
                    }
                }
            }
        });
    }


    /**
     * isListener is true only when called from the gesture touch-up. Then wasMoved(self, true) is
     * sent, unless this is a meld card or another card was touched last. The scale-back to 1 runs
     * in every case.
     */
    public void touchUp(boolean isListener) {
        SchnopsnLog.i("touch up is listener " + isListener);
        if (self.cardListener == null) {
            SchnopsnLog.iStrange("CARDLISTENER NULL");
            self.setToCardPos();
        } else if (!isMeldCard && isListener && self == lastTouchActor) {
            SchnopsnLog.i("send card was moved");
            self.cardListener.wasMoved(self, true);
        }

        addAction(Actions.sequence(Actions.scaleTo(1, 1, 0.2f, Interpolation.fade), new RunAction() {
            @Override
            public void run() {
                if (!isTransformFix) {
                    // Transform is switched off only after the 0.2 s shrink ends, so the shrink
                    // still renders.
                    setTransform(false);
                }
            }
        }));
    }

    public void initListeners(CardListener cardListener) {
        this.cardListener = cardListener;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        this.cardListener = null;
    }

    /**
     * Animates the card's centre to pos over Globals.DT. It then reports wasMoved with isUp false,
     * which tells these scripted moves apart from user drags.
     */
    public void moveCardToPos(final Vector2 pos) {

        addAction(Actions.sequence(
                Actions.moveToAligned(pos.x, pos.y, Align.center, Globals.DT, Interpolation.fade), new RunAction() {
                    @Override
                    public void run() {
                        if (cardListener != null) {
                            cardListener.wasMoved(self, false);
                        }
                    }
                }));
    }

    public void setToCardPos(Vector2 pos) {
        setPosition(pos.x, pos.y, Align.center);
    }

    public void setCardPosUsingHandIndex(int index, float pad) {
        // Centre of hand slot index, with slots one card width plus pad apart. With width 100, pad
        // 10 and index 2, x = 2 × 110 + 50 = 270 and y = half the height.
        cardPos = new Vector2(index * (getWidth() + pad) + getWidth() / 2, getHeight() / 2);
    }

    public void setCardPos(float x, float y) {
        cardPos = new Vector2(x, y);
    }

    public void setToCardPos() {
        // Requires cardPos to have been set since the last resetCard, which nulls it.
        setPosition(cardPos.x, cardPos.y, Align.center);
    }

    public void moveToCardPosClear() {
        // Dropping queued actions first makes the new move the only one running.
        clearActions();
        moveToCardPos(Globals.DT);
    }

    public void moveToCardPos() {
        moveToCardPos(Globals.DT);
    }

    public void moveToCardPos(float delta) {
        // Without a home position the call does nothing.
        if (cardPos != null) {
            addAction(Actions.moveToAligned(cardPos.x, cardPos.y, Align.center, delta, Interpolation.fade));
        }
    }

    public void initCard(Card card) {
        if (card != null) {
            this.card = card;
            // The front image path is built from the deck prefix, suit and rank. A null card is
            // only logged and keeps the previous card and face.
            front.setDrawable(getAssetManager().getDrawable("card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix()
                    + "cards/" + card.getSuit() + "/" + card.getRank()));
        } else {
            SchnopsnLog.iStrange("Card NULL at initCard");
        }
    }

    public void clearImageAction() {
        front.clearActions();
        back.clearActions();
    }

    /**
     * Shows a in place of b. b shrinks horizontally to zero over dt and hides, then a appears at
     * zero width and widens over dt, so a flip takes 2 × dt. With the turn animation off, dt is 0
     * and the swap is immediate.
     */
    public void turnToA(Image a, Image b) {
        Interpolation in = Interpolation.sineIn;
        Interpolation out = Interpolation.sineOut;
        float dt = 0;

        if (SchnopsnSettingsData.getInstance().isTurnCardEnabled()) {
            dt = Globals.DTH;
        } else {
            SchnopsnLog.i("no turn animation");
        }

        b.setVisible(true);
        a.setVisible(false);

        b.setScale(1);
        b.addAction(Actions.sequence(Actions.scaleTo(0, 1, dt, in), Actions.visible(false)));
        a.setScale(0, 1);
        a.addAction(Actions.sequence(Actions.delay(dt), Actions.visible(true), Actions.scaleTo(1, 1, dt, out)));
    }

    public void turnToFront() {
        // The isFront guard stops a repeated call from restarting a flip already shown.
        if (!isFront) {
            isFront = true;
            turnToA(front, back);
        }
    }

    /**
     * Switches instantly, without animation, and leaves any running flip actions on the images;
     * clearImageAction removes them.
     */
    public void setToFront() {
        isFront = true;
        front.setScale(1);
        back.setVisible(false);
        front.setVisible(true);
    }

    public void setToBack() {
        isFront = false;
        back.setVisible(true);
        back.setScale(1);
        front.setVisible(false);
    }

    public void turnToBack() {
        if (isFront) {
            isFront = false;
            turnToA(back, front);
        }
    }

    public Card getCard() {
        return this.card;
    }

    public CardActor getMeldCard() {
        return meldCard;
    }

    /**
     * The meld card is marked so it refuses drags, drawn behind this card, and slid to an edge. It
     * goes to x = getWidth() when its centre lies right of this card's getWidthH(), otherwise to x
     * = 0. It goes higher by getHeightH() for the opponent than for the player.
     */
    public void initMeldCard(CardActor meldCard, boolean isMine) {
        this.meldCard = meldCard;
        meldCard.setMeldCard(true);

        addActorWithPos(meldCard);
        meldCard.toBack();

        final float x, y;
        if (meldCard.getX() + meldCard.getWidthH() > (getWidthH())) {
            x = getWidth();
        } else {
            x = 0;
        }

        if (isMine) {
            y = getHeightH() * 0.5f;
        } else {
            y = getHeightH() * 0.5f + getHeightH();
        }

        meldCard.addAction(Actions.moveToAligned(x, y, Align.center, Globals.DT, Interpolation.fade));
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (blockCard != null) {
            // The block overlay copies the front's scale so it flips along with the face. It shows
            // only while the front is visible and the card is blocked.
            blockCard.setScale(front.getScaleX(), front.getScaleY());
            blockCard.setVisible(front.isVisible() && isBlocked);
        }
    }

    /**
     * The overlay comes from the shared pool and must go back through clearBlockCard. A null from
     * the pool is only logged.
     */
    public void initBlockCard(CardPool cardPool) {
        blockCard = cardPool.pollBlockCard();
        if (blockCard != null) {
            blockCard.setOrigin(getWidthH(), getHeightH());
            blockCard.setVisible(false);
            addActor(blockCard);
        } else {
            SchnopsnLog.iStrange("Block card NULL");
        }
    }

    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
        if (isBlocked) {
            // Blocked cards also stop receiving touch, so they can't be dragged or double-tapped.
            setTouchable(Touchable.disabled);
        } else {
            setTouchable(Touchable.enabled);
        }
    }

    public void clearBlockCard(CardPool cardPool) {
        if (blockCard != null) {
            // Returns the overlay to the pool and detaches it before dropping the reference.
            // isBlocked is cleared, but touchability is left as it was.
            cardPool.returnBlockCard(blockCard);
            blockCard.remove();
            blockCard = null;

            isBlocked = false;
        }
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public boolean hasMeldCard() {
        return meldCard != null;
    }

    public void clearMeldCard() {
        meldCard = null;
    }

    public boolean isFront() {
        return isFront;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setTransformFix(boolean transformFix) {
        isTransformFix = transformFix;
    }

    public void setMeldCard(boolean meldCard) {
        isMeldCard = meldCard;
    }

    /**
     * Log text naming the card, and its meld card when one is linked.
     */
    public String debugString() {
        if (card != null) {
            String ret = card.toString();
            if (meldCard != null && meldCard.getCard() != null) {
                ret += " (mc: " + meldCard.getCard().toString() + ")";
            }
            return ret;
        } else {
            return "nocard";
        }
    }
}

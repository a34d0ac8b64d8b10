package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * Collects the two cards of a finished trick, slides them side by side into its centre and, after
 * the move time, passes them to dropCardsFinish for a subclass to handle. The actor ignores
 * touches so it does not block input to whatever lies beneath. The fields hold only the latest
 * pair; because a new pair may arrive before an earlier delay ends, each delayed callback works on
 * the cards it captured.
 */
public class DropActor extends SchnopsnActor {

    private CardActor myCard;
    private CardActor yourCard;

    public DropActor() {
        super(null);
        setTouchable(Touchable.disabled);
    }

    public void addCards(final CardActor myCard, final CardActor yourCard, boolean wasMyTrick) {
        this.myCard = myCard;
        this.yourCard = yourCard;

        SchnopsnLog.i(512, "drop0 myCard = "+(this.myCard == null)+", yourCard = "+(this.yourCard == null));

        addActorWithPos(myCard);
        addActorWithPos(yourCard);
        if(wasMyTrick) {
            // Decides which card is drawn on top: the opposing card when the trick was mine, my
            // card otherwise.
            yourCard.toFront();
        } else
            myCard.toFront();
        
        // The card that is already further right goes to the right slot, so the two never cross
        // while moving.
        if(yourCard.getX() > myCard.getX()) {
            addCardsOrdered(myCard, yourCard);
        } else {
            addCardsOrdered(yourCard, myCard);
        }


        // The delay matches the move duration. Each callback finishes the cards it was given, and
        // clears the fields only if they still hold those cards.
        addAction(Actions.sequence(Actions.delay(Globals.DT), new RunAction() {
            @Override
            public void run() {
                SchnopsnLog.i(512, "drop1 myCard = "+(DropActor.this.myCard == null)+", yourCard = "+(DropActor.this.yourCard == null));
                dropCardsFinish(myCard, yourCard);
                if(DropActor.this.myCard == myCard && DropActor.this.yourCard == yourCard) {
                    DropActor.this.myCard = null;
                    DropActor.this.yourCard = null;
                }
            }
        }));
    }

    public void addCardsOrdered(CardActor cardActor0, CardActor cardActor1) {
        Vector2 r0 = getCardPos(true);
        Vector2 r1 = getCardPos(false);
        cardActor0.addAction(Actions.moveToAligned(r0.x, r0.y, Align.center, Globals.DT, Interpolation.fade));
        cardActor1.addAction(Actions.moveToAligned(r1.x, r1.y, Align.center, Globals.DT, Interpolation.fade));
    }

    public Vector2 getCardPos(boolean isLeft) {
        float wh = getWidth() / 2f;
        float hh = getHeight() / 2f;

        // Cards are treated as 260 wide with a 25 gap on each side of centre: on a 600-wide actor
        // the centres land at 145 and 455, leaving 50 between the cards.
        float cw = 260f;
        float pad = 25f;

        Vector2 r;

        if(isLeft) {
            r = new Vector2(wh - cw / 2f - pad, hh);
        } else {
            r = new Vector2(wh + cw / 2f + pad, hh);
        }

        return r;
    }

    public void dropCardsFinish(CardActor myCard, CardActor yourCard) {
        // meant to be overridden
    }


}

/*
 * Keeps reusable card actors and block-card images so cards are not rebuilt each round. The
 * constructor creates twenty card actors but only records them in a reference list. The queue of
 * available actors stays empty until resetAllCards runs, which clears the queue and feeds every
 * referenced actor through returnCard. After that, pollCard and returnCard move actors out of and
 * back into the queue, and block-card images are handed out and taken back the same way.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.LinkedList;

public class CardPool{

    private final LinkedList<CardActor> cardActors = new LinkedList<>();
    private final LinkedList<Image> blockCards;
    /**
     * Every actor the pool ever created, whether polled out or not; used to refill the queue on
     * reset and to change all card backs at once.
     */
    private final LinkedList<CardActor> cardActorReferences = new LinkedList<>();

    public CardPool(GameDelegate gameDelegate, int nBlockCards){
        for(int i = 0; i < 20; i++){
            //noinspection ObjectAllocationInLoop
            cardActorReferences.add(new CardActor(gameDelegate));
        }

        blockCards = new LinkedList<>();
        for(int i = 0; i < nBlockCards; i++){
            // All block cards come from the same image path and scale, so any one can stand in for
            // another.
            Image image = gameDelegate.getAssetManager().getImage("card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix() + "cards/red", Globals.getCardScale());
            blockCards.add(image);
        }
    }

    public CardActor pollCard(){
        // Returns null when the queue is empty; this is only logged as unexpected, not thrown, so
        // callers must handle null.
        CardActor poll = cardActors.poll();

        if (poll != null && poll.getCard() != null) {
            SchnopsnLog.i("poll card " + poll.getCard().getCardString() + " size " + cardActors.size());
        }

        if(poll == null)  {
            SchnopsnLog.iStrange("no more poll actors!!!");
        }
        return poll;
    }

    public void resetAllCards(){
        // Clearing first keeps the refill from holding an actor twice, since returnCard adds
        // without checking for duplicates.
        cardActors.clear();
        for(CardActor cardActor: cardActorReferences){
            returnCard(cardActor);
        }
    }

    public void returnCard(CardActor cardActor){
        // reset all card values
        cardActor.clearListeners();
        cardActor.setRotation(0);
        cardActor.setScale(1f);
        cardActor.resetCard();
        cardActor.clearBlockCard(this);
        cardActor.setTransform(false);
        cardActor.setTransformFix(false);
        cardActor.setMeldCard(false);
        cardActor.clearActions();
        cardActor.clearImageAction();

        cardActors.add(cardActor);
    }

    public void updateCardBacks(final TextureRegionDrawable drawable) {
        for(CardActor card: cardActorReferences){
            card.updateBack(drawable);
        }
    }

    public int numCards(){
        return cardActors.size();
    }

    public int numBlockCards(){
        return blockCards.size();
    }

    public Image pollBlockCard(){
        return blockCards.poll();
    }

    public void returnBlockCard(Image blockCard){
        blockCards.add(blockCard);
    }
}

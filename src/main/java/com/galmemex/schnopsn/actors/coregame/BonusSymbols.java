/*
 * Shows up to four suit symbols for bonuses announced in the current game. addBonus records each
 * card, optionally plays a sound and fills the next free image slot, and reset hides every slot
 * and forgets all recorded cards. The cards list and the usedNum slot counter are kept in step, so
 * both must be cleared together.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.LinkedList;

public class BonusSymbols extends SchnopsnActor {

    private LinkedList<Image> symbols = new LinkedList<>();
    /**
     * Index of the next hidden slot; it grows by one per accepted bonus, so at most four distinct
     * bonuses fit between resets before symbols.get throws.
     */
    private int usedNum;
    private LinkedList<Card> cards;

    public BonusSymbols(GameDelegate gameDelegate) {
        super(gameDelegate);
        for (int i = 0; i < 4; i++) {

            Image bonusSymbol = gameDelegate.getAssetManager().getImage("card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix() + "cards/color/0");
            bonusSymbol.setSize(92.65f, 108.8f);
            // Slots sit side by side from the left: x = 0, 92.65, 185.3 and 277.95.
            bonusSymbol.setPosition(bonusSymbol.getWidth() * i, 0);
            addActor(bonusSymbol);
            symbols.add(bonusSymbol);
            bonusSymbol.setVisible(false);
        }
        // The width is the four slots combined: 4 × 92.65 = 370.6.
        setSize(370.6f, 108.8f);
        cards = new LinkedList<>();
    }

    public void reset() {
        for (Image bonusSymbol : symbols) {
            bonusSymbol.setVisible(false);
        }
        usedNum = 0;
        cards.clear();
    }

    public boolean hasBonusCard(Card card) {
        for (Card c : cards) {
            // Matching by isEqualValue, not by reference, so a different Card object with the same
            // value still counts as already added.
            if (c.isEqualValue(card)) {
                return true;
            }
        }
        return false;
    }

    public void addBonus(Card card, int trumpSuit, boolean isSound) {
        if (!hasBonusCard(card)) {
            int suit = card.getSuit();
            cards.add(card);
            if (isSound) {
                // A bonus in the trump suit plays the vierzig sound and any other suit plays
                // zwanzig.
                if (suit == trumpSuit) {
                    getAssetManager().playSound("sounds/vierzig.mp3", 1, false);
                    SchnopsnLog.i("add bonus 40");
                } else {
                    getAssetManager().playSound("sounds/zwanzig.mp3", 1, false);
                    SchnopsnLog.i("add bonus 20");
                }
            }

            Image bonusSymbol = symbols.get(usedNum);
            // The slot's drawable is swapped for the suit's colour image, replacing the
            // placeholder loaded in the constructor.
            bonusSymbol.setDrawable(gameDelegate.getAssetManager().getDrawable("card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix() + "cards/color/" + suit));
            bonusSymbol.setVisible(true);
            usedNum++;
        } else {
            SchnopsnLog.iStrange("BONUS CARD " + card.getCardString() + " already added!");
        }
    }
}

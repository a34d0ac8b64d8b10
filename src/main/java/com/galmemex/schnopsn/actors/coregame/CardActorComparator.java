/*
 * Sorts card actors for a hand: grouped by suit in a configurable on-screen order, with higher
 * ranks first inside each suit. The constructor turns an order list into a suit-to-position
 * lookup, and compare uses it for cards of different suits.
 */
package com.galmemex.schnopsn.actors.coregame;

import java.util.Comparator;

public class CardActorComparator implements Comparator<CardActor> {

    // values are suit ids; index = position on screen
    public static final int[] SUIT_ORDER_CLASSIC   = {0, 1, 2, 3};
    /**
     * Same suits as the classic order, with the two middle ones swapped.
     */
    public static final int[] SUIT_ORDER_ALTERNATE = {0, 2, 1, 3};

    private final int[] suitPosition;

    public CardActorComparator(int[] suitOrder) {
        suitPosition = new int[suitOrder.length];
        // Inverts the order: ALTERNATE {0, 2, 1, 3} gives suit 2 position 1 and suit 1 position 2.
        // Suit ids outside the array's range are skipped.
        for (int position = 0; position < suitOrder.length; position++) {
            int suit = suitOrder[position];
            if (suit >= 0 && suit < suitPosition.length) {
                suitPosition[suit] = position;
            }
        }
    }

    private int positionOf(int suit) {
        if (suit < 0 || suit >= suitPosition.length) {
            // A suit id with no entry falls back to the id itself as its position.
            return suit;
        }
        return suitPosition[suit];
    }

    @Override
    public int compare(CardActor card0, CardActor card1) {
        if (card0.getCard() != null && card1.getCard() != null) {
            if (card0.getCard().getSuit() == card1.getCard().getSuit()) {
                // Equal ranks also return -1, so the result is never 0 for two non-null cards.
                if (card0.getCard().getRank() >= card1.getCard().getRank()) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                if (positionOf(card0.getCard().getSuit()) > positionOf(card1.getCard().getSuit())) {
                    return 1;
                } else {
                    return -1;
                }
            }
        } else {
            // Only when a card is missing do both actors compare as equal.
            return 0;
        }
    }
}

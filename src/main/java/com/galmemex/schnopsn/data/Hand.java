/*
 * Holds an ordered list of cards and converts it to and from a JSON array of template strings such
 * as "hearts_11". The no-argument constructor leaves the list null, so setCards must be called
 * before getCards, getHandJson or toString are used.
 */
package com.galmemex.schnopsn.data;

import com.galmemex.schnopsn.json.JSONArray;

import java.util.LinkedList;

public class Hand {

    private LinkedList<Card> cards;

    public Hand() {
    }

    public Hand(JSONArray jsonObject) {
        this(parseHand(jsonObject));
    }

    /**
     * Each card is rebuilt through Card(Card), so side values are not carried over.
     */
    public Hand(Hand hand) {
        cards = new LinkedList<>();
        for (Card crd : hand.getCards()) {
            cards.add(new Card(crd));
        }
    }

    public static Hand parseHand(JSONArray jsonHand) {
        Hand newhand = new Hand();
        newhand.setCards(new LinkedList<>());
        int i = 0;
        while (i < jsonHand.length()) {
            // Each element's string form is parsed by Card(String).
            newhand.getCards().add(new Card(jsonHand.get(i).toString()));
            i++;
        }
        return newhand;
    }

    public LinkedList<Card> getCards() {
        return cards;
    }

    public void setCards(LinkedList<Card> cards) {
        this.cards = cards;
    }

    public JSONArray getHandJson() {
        JSONArray returnArray = new JSONArray();
        for (int i = 0; i < cards.size(); i++) {
            // Writes index by index, so the array keeps the list's order.
            returnArray.put(i, cards.get(i).getCardString());
        }
        return returnArray;
    }

    @Override
    public String toString() {
        return "{" + cards + '}';
    }
}

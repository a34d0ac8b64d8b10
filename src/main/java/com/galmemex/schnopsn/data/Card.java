/*
 * Represents a playing card as integer suit and rank codes and converts it between three forms: a
 * two-letter shortcode such as "HA", a template string such as "hearts_11", and the raw codes.
 * Suits are 0 hearts, 1 diamonds, 2 spades and 3 clubs; ranks 0–4 score 11, 10, 4, 3 and 2. The
 * side field is separate state that only the setter changes.
 */
package com.galmemex.schnopsn.data;

import com.galmemex.schnopsn.utility.SchnopsnLog;

public class Card {

    private int suit;
    private int rank;  // From 0 - Ace | 1 - Ten | 2 - King | 3 - Queen | 4 - Jack
    private int side;

    public Card() {
    }

    /**
     * Reads only the first two characters, suit letter then rank letter: "SQ" gives suit 2, rank
     * 3. An unknown letter in either position returns null, and a string shorter than two
     * characters throws from charAt.
     */
    static public Card cardfromShortcode(String shortcode) {
        int lSuit = -1;
        if (shortcode.charAt(0) == 'C') {
            lSuit = 3;
        } else if (shortcode.charAt(0) == 'S') {
            lSuit = 2;
        } else if (shortcode.charAt(0) == 'H') {
            lSuit = 0;
        } else if (shortcode.charAt(0) == 'D') {
            lSuit = 1;
        }

        int lRank = -1;
        if (shortcode.charAt(1) == 'A') {
            lRank = 0;
        } else if (shortcode.charAt(1) == 'T') {
            lRank = 1;
        } else if (shortcode.charAt(1) == 'K') {
            lRank = 2;
        } else if (shortcode.charAt(1) == 'Q') {
            lRank = 3;
        } else if (shortcode.charAt(1) == 'J') {
            lRank = 4;
        }
        if(lRank < 0 || lSuit < 0){
            return null;
        }
        return new Card(lRank, lSuit);
    }

    /**
     * A null source logs an error and yields suit 0, rank 0 (hearts ace) instead of throwing. Only
     * suit and rank are copied, so the copy's side stays 0.
     */
    public Card(Card card) {
        if (card == null) {
            SchnopsnLog.e("Card is null");
            suit = 0;
            rank = 0;
        } else {
            suit = card.getSuit();
            rank = card.getRank();
        }
    }

    /**
     * Arguments are rank first, then suit.
     */
    public Card(int rank, int suit) {
        this.rank = rank;
        this.suit = suit;
    }

    /**
     * Matches by prefix, so a full template string such as "spades_04" returns 2. Anything else
     * returns -1.
     */
    static public int getSuit(String templateString) {
        if (templateString.startsWith("clubs")) {
            return 3;
        }
        if (templateString.startsWith("spades")) {
            return 2;
        }
        if (templateString.startsWith("hearts")) {
            return 0;
        }
        if (templateString.startsWith("diamonds")) {
            return 1;
        }
        return -1;
    }

    /**
     * Expects exactly the two-digit code; each code equals the score getScore returns for that
     * rank. Any other string returns -1.
     */
    static public int getRank(String templateString) {
        if (templateString.equals("11")) {
            return 0;
        }
        if (templateString.equals("10")) {
            return 1;
        }
        if (templateString.equals("04")) {
            return 2;
        }
        if (templateString.equals("03")) {
            return 3;
        }
        if (templateString.equals("02")) {
            return 4;
        }
        return -1;
    }

    public Card(String templateString) {
        // Parses a card string such as "hearts_11"
        suit = getSuit(templateString);
        // The last two characters hold the rank code: "diamonds_04" gives suit 1, rank 2. A string
        // shorter than two characters throws.
        rank = getRank(templateString.substring(templateString.length() - 2));
    }

    public int getScore() {
        if (rank == 0) {
            return 11;
        } else if (rank == 1) {
            return 10;
        } else if (rank == 2) {
            return 4;
        } else if (rank == 3) {
            return 3;
        } else if (rank == 4) {
            return 2;
        }
        return 0;
    }

    /**
     * Any suit outside 0–2 is written as clubs. A rank outside 0–4 leaves only "suit_" with no
     * digits.
     */
    public String getCardString() {
        String cardString = "";
        if (suit == 0) {
            cardString += "hearts";
        } else if (suit == 1) {
            cardString += "diamonds";
        } else if (suit == 2) {
            cardString += "spades";
        } else {
            cardString += "clubs";
        }

        cardString += "_";
        if (rank == 0) {
            cardString += "11";
        } else if (rank == 1) {
            cardString += "10";
        } else if (rank == 2) {
            cardString += "04";
        } else if (rank == 3) {
            cardString += "03";
        } else if (rank == 4) {
            cardString += "02";
        }
        return cardString;
    }

    /**
     * Compares rank and suit only, ignoring side.
     */
    public boolean isEqualValue(Card card) {
        if (card == null) {
            return false;
        }
        return rank == card.getRank() && suit == card.getSuit();
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getSuit() {
        return suit;
    }

    public void setSuit(int suit) {
        this.suit = suit;
    }

    @Override
    public String toString() {
        return getCardString();
    }

    /**
     * A king (2) returns the queen (3) of the same suit and a queen returns the king; every other
     * rank returns null.
     */
    public Card getBonusCard() {
        if (rank == 2) {
            return new Card(3, suit);
        }
        if (rank == 3) {
            return new Card(2, suit);
        }
        return null;
    }

    /**
     * Reverses cardfromShortcode for valid codes. An unknown suit is written as "C" and an unknown
     * rank as "J".
     */
    public String getShortRep() {
        String ret = "";
        if (suit == 0) {
            ret += "H";
        } else if (suit == 1) {
            ret += "D";
        } else if (suit == 2) {
            ret += "S";
        } else {
            ret += "C";
        }

        if (rank == 0) {
            ret += "A";
        } else if (rank == 1) {
            ret += "T";
        } else if (rank == 2) {
            ret += "K";
        } else if (rank == 3) {
            ret += "Q";
        } else {
            ret += "J";
        }
        return ret;
    }

    public int getSide() {
        return side;
    }

    public void setSide(int side) {
        this.side = side;
    }
}

package com.galmemex.schnopsn.mcts;

import com.galmemex.schnopsn.data.Card;

/**
 * One move of the turn player: a GameLogic move key (PLAY_CARD, BONUS, SWITCH, CLOSE,
 * CLOSE_ME_REPLAY), the card it concerns (null for a close) and a heuristic priority, where a
 * higher value is preferred by GameLogic.getBestHeuristicTransition.
 */
public class Transition {
    private final Card card;
    private final int moveKey;
    private final int priority;

    public Transition(Card card, int moveKey, int priority) {
        this.card = card;
        this.moveKey = moveKey;
        this.priority = priority;
    }

    public Card getCard() {
        return card;
    }

    public int getMoveKey() {
        return moveKey;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "Transition{" + card + ", moveKey=" + moveKey + ", priority=" + priority + '}';
    }
}

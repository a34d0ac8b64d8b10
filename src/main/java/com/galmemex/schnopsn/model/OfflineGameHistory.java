/*
 * Builds a compact text log of an offline game by appending tokens: onDeal writes trump and both
 * hands, onMove writes close, switch, bonus or play tokens with the mover's side, onFold a fold
 * token, and afterMove the two stack cards drawn after a completed trick. The pendingDraw flag
 * links onMove to the following afterMove, so draws are recorded only when the preceding move was
 * a play or bonus that followed a lead card. get returns the string, and restore or reset replace
 * it.
 */
package com.galmemex.schnopsn.model;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;

public final class OfflineGameHistory {

    private final StringBuilder sb = new StringBuilder();
    /**
     * Set by a play or bonus that followed a lead card, telling afterMove to record stack draws;
     * every other event clears it.
     */
    private boolean pendingDraw = false;

    public void reset() {
        sb.setLength(0);
        pendingDraw = false;
    }

    public String get() {
        return sb.toString();
    }

    /**
     * Null restores an empty history, and a pending draw is never carried over.
     */
    public void restore(String saved) {
        sb.setLength(0);
        if (saved != null) {
            sb.append(saved);
        }
        pendingDraw = false;
    }

    /**
     * Appends #T_, then the trump, my hand and your hand, each card as its short representation
     * and the three parts separated by underscores.
     */
    public void onDeal(GameLogic gl) {
        sb.append("#T_").append(rep(gl.getTrumpCard()));
        sb.append("_").append(hand(gl, GameLogic.ME));
        sb.append("_").append(hand(gl, GameLogic.YOU));
        pendingDraw = false;
    }

    public void onMove(GameLogic gl, Transition t) {
        if (t == null) {
            return;
        }

        int mk = t.getMoveKey();
        // 0 for the ME player, 1 otherwise; wasFollow is true when a card already lies on the
        // table, so this move completes a trick.
        int side = gl.getTurnPlayerKey() == GameLogic.ME ? 0 : 1;
        boolean wasFollow = gl.getPlayCard() != null;

        if (mk == GameLogic.CLOSE || mk == GameLogic.CLOSE_ME_REPLAY) {
            sb.append("#C").append(side);
            pendingDraw = false;
        } else if (mk == GameLogic.SWITCH) {
            sb.append("#S").append(side).append("_").append(rep(t.getCard()));
            pendingDraw = false;
        } else if (mk == GameLogic.BONUS) {
            Card c = t.getCard();
            // Records the card and its bonus partner, with an empty field for a missing card; like
            // a play, it may end a trick.
            sb.append("#B").append(side).append("_").append(rep(c)).append("_").append(rep(c != null ? c.getBonusCard() : null));
            pendingDraw = wasFollow;
        } else {
            sb.append("#P").append(side).append("_").append(rep(t.getCard()));
            pendingDraw = wasFollow;
        }
    }

    public void onFold(int side) {
        sb.append("#F").append(side);
        pendingDraw = false;
    }

    public void afterMove(GameLogic gl) {
        if (!pendingDraw) {
            return;
        }

        // Cleared before the null check, so when a stack card is missing no draw is written and
        // none is retried.
        pendingDraw = false;
        Card my = gl.getMyStackCard();
        Card your = gl.getYourStackCard();
        if (my == null || your == null) {
            return;
        }

        sb.append("#D_").append(rep(my)).append("_").append(rep(your));
    }

    private static String hand(GameLogic gl, int key) {
        StringBuilder h = new StringBuilder();
        for (Card c : gl.getHand(key)) {
            h.append(rep(c));
        }
        return h.toString();
    }

    /**
     * Null becomes an empty string, so a missing card leaves an empty field between underscores.
     */
    private static String rep(Card c) {
        return c == null ? "" : c.getShortRep();
    }
}

/*
 * Turns the stream of moves into the trick history, marriage announcements, trump exchange and
 * close point that FeatureBuilder.build reads. Each move is passed to observe before it is
 * applied, because observe reads the turn player and the pending lead card from the GameLogic to
 * tell a lead from a response. A lead is parked in the private pend fields, and the following
 * response turns it into a Trick whose winner comes from respWins. The first observe call runs
 * reset on its own, which snapshots the face-up trump as origTrump.
 */
package com.galmemex.schnopsn.ai;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GameTracker {
    // move keys of a Transition
    static final int PLAY = 0;
    static final int BONUS = 1;
    static final int SWITCH = 2;
    static final int CLOSE = 3;

    /**
     * Completed tricks in play order, so index i is trick i, as trickWasPhase2 expects.
     */
    public final List<FeatureBuilder.Trick> hist = new ArrayList<>();
    /**
     * Announced marriages, indexed [seat][our suit index].
     */
    public final boolean[][] ann = new boolean[2][4];
    public int origTrump = -1;
    public boolean exchanged = false;
    /**
     * Number of tricks completed when the game was closed, or null while it is open.
     */
    public Integer closeAt = null;
    /**
     * Whether the pending lead came with a marriage; it is copied into the Trick and cleared once
     * the response arrives.
     */
    public boolean pendingMarr = false;

    private int pendLeaderSeat = 0, pendLeadIdx = 0, trickCount = 0;
    private Card pendLeadCard = null;
    private boolean started = false;

    public void reset(GameLogic gl) {
        hist.clear();
        for (boolean[] x : ann) Arrays.fill(x, false);
        origTrump = FeatureBuilder.ourIdx(gl.getTrumpCard());
        exchanged = false;
        closeAt = null;
        pendingMarr = false;
        trickCount = 0;
        pendLeadCard = null;
        started = true;
    }

    /** Call BEFORE applying {@code t} to {@code gl}. */
    public void observe(GameLogic gl, Transition t) {
        if (!started) reset(gl);
        int cur = gl.getTurnPlayerKey();
        int mk = t.getMoveKey();
        Card cc = t.getCard();
        boolean wasLead = (gl.getPlayCard() == null);

        // Closing and exchanging play no card, so they return before the lead/response logic.
        if (mk == CLOSE) { closeAt = trickCount; return; }
        if (mk == SWITCH) { exchanged = true; return; }
        // A marriage announcement also plays its card, so this case falls through to the lead
        // handling below.
        if (mk == BONUS) ann[FeatureBuilder.seatOf(cur)][FeatureBuilder.ourSuit(cc)] = true;

        if (wasLead) {
            pendLeaderSeat = FeatureBuilder.seatOf(cur);
            pendLeadIdx = FeatureBuilder.ourIdx(cc);
            pendLeadCard = cc;
            pendingMarr = (mk == BONUS);
        } else if (pendLeadCard != null) {
            // The winner is worked out here because once the response is applied the trick is gone
            // from gl.
            int w = respWins(pendLeadCard, cc, gl.getTrumpCard()) ? FeatureBuilder.seatOf(cur) : pendLeaderSeat;
            hist.add(new FeatureBuilder.Trick(pendLeaderSeat, pendLeadIdx,
                    FeatureBuilder.ourIdx(cc), w, pendingMarr));
            trickCount++;
            pendingMarr = false;
        }
    }

    /**
     * Smaller getRank() beats larger within a suit, so lead (suit 1, rank 3) against resp (suit 1,
     * rank 1) goes to the responder. A trump also beats any non-trump lead. A null card gives
     * false, which credits the leader.
     */
    static boolean respWins(Card lead, Card resp, Card trump) {
        if (lead == null || resp == null || trump == null) return false;
        return (lead.getSuit() == resp.getSuit() && resp.getRank() < lead.getRank())
                || (lead.getSuit() != trump.getSuit() && resp.getSuit() == trump.getSuit());
    }
}

package com.galmemex.schnopsn.ai;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.mcts.GameLogic;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Fills a 600-float tensor in fixed blocks. Each offset below is fixed, so resizing one block
 * shifts every later one.
 */
public final class FeatureBuilder {

    // Card suit index -> our suit index (card index = suit*5+rank).
    static final int[] SUITMAP = {2, 1, 3, 0};

    public static int ourSuit(Card c) { return SUITMAP[c.getSuit()]; }
    // Our rank counts the other way round from Card.getRank().
    public static int ourRank(Card c) { return 4 - c.getRank(); }
    /**
     * Gives an index from 0 to 19. Within a suit, 0 is the jack, 1 the queen and 2 the king, which
     * is how the marriage and exchange checks below use them.
     */
    public static int ourIdx(Card c) { return ourSuit(c) * 5 + ourRank(c); }

    /**
     * Any key other than ME or YOU gives -1.
     */
    static int seatOf(int glKey) { return glKey == GameLogic.ME ? 0 : (glKey == GameLogic.YOU ? 1 : -1); }

    // One completed trick, in seats and card indices.
    public static final class Trick {
        public int leaderSeat, leadIdx, respIdx, winnerSeat;
        public boolean leadMarr;

        public Trick(int l, int li, int ri, int w, boolean m) {
            leaderSeat = l;
            leadIdx = li;
            respIdx = ri;
            winnerSeat = w;
            leadMarr = m;
        }
    }

    /**
     * Tricks from index 5 on, or from the closing trick on, count as phase 2. For example, a close
     * at 2 makes tricks 2, 3 and later phase 2.
     */
    static boolean trickWasPhase2(int i, Integer closeAtTrick) {
        return (closeAtTrick != null && i >= closeAtTrick) || i >= 5;
    }

    /**
     * Build the state+belief tensor for the player {@code selfKey}.
     * {@code closeAtTrick} is the trick index at which the game was closed, or null;
     * {@code pendingLeadMarr} tells whether the pending lead card came with a marriage.
     */
    public static float[] build(GameLogic gl, int selfKey, List<Trick> hist, boolean[] mySelfDecl, boolean[] oppDecl,
            int origTrumpIdx, boolean exchanged, Integer closeAtTrick, boolean pendingLeadMarr) {

        // selfKey must be ME or YOU, because a seat of -1 would write before the start of the
        // tensor.
        int selfSeat = seatOf(selfKey);
        int oppSeat = 1 - selfSeat;
        int oppKey = (selfKey == GameLogic.ME ? GameLogic.YOU : GameLogic.ME);
        float[] t = new float[600];

        LinkedList<Card> myHand = gl.getHand(selfKey);
        int oppHandCount = gl.getHand(oppKey).size();

        // self seat one-hot
        t[0 + selfSeat] = 1f;
        // hand bitmap
        Set<Integer> own = new HashSet<>();
        for (Card c : myHand) {
            int idx = ourIdx(c);
            own.add(idx);
            t[2 + idx] = 1f;
        }
        // face-up trump card; none once the stack is empty
        boolean stackEmpty = gl.isStackEmptyPub();
        // getTrumpCard() is read even after the stack is empty, because the trump suit is taken
        // from it.
        Card trumpCardObj = gl.getTrumpCard();
        // In the 21-slot trump block, index 20 means there is no face-up card.
        Integer trumpCard = stackEmpty ? null : ourIdx(trumpCardObj);

        // trump ID
        t[22 + (trumpCard != null ? trumpCard : 20)] = 1f;
        // trump suit one-hot
        int trumpSuit = ourSuit(trumpCardObj);
        t[43 + trumpSuit] = 1f;
        // phase
        int cp = (!gl.isClosed() && !stackEmpty) ? 1 : 2;
        // cp is only ever 1 or 2, so only slots 49 and 50 are used and slot 48 stays zero.
        t[48 + cp] = 1f;
        // talon remaining (0..10)
        int talon = gl.getStack().size() + (trumpCard != null ? 1 : 0);
        // Counts the stack plus the face-up card, capped at slot 10 (index 61).
        t[51 + Math.min(talon, 10)] = 1f;
        // closer
        int closeSeat = seatOf(gl.getCloseTeamKey());
        // Both flags stay zero when nobody has closed, since seatOf then gives -1.
        t[62] = (closeSeat == 0) ? 1f : 0f;
        t[63] = (closeSeat == 1) ? 1f : 0f;
        // scores
        int myScoreV = (selfKey == GameLogic.ME) ? gl.getMyScore() : gl.getYourScore();
        int oppScoreV = (selfKey == GameLogic.ME) ? gl.getYourScore() : gl.getMyScore();
        // Scores are divided by 66 and capped at 1.5. A score of 33 gives 0.5, and 99 or more
        // gives 1.5.
        t[64] = (float) Math.min(myScoreV / 66.0, 1.5);
        t[65] = (float) Math.min(oppScoreV / 66.0, 1.5);

        // declarations
        for (int s = 0; s < 4; s++) {
            if (mySelfDecl[s]) t[66 + s] = 1f;
            if (oppDecl[s]) t[70 + s] = 1f;
        }
        // pending lead
        Card lead = gl.getPlayCard();
        // With no card on the table, self is the one to lead. Otherwise the opponent led it.
        int leaderSeat = (lead == null) ? selfSeat : oppSeat;
        t[74 + leaderSeat] = 1f;
        t[76 + (lead != null ? ourIdx(lead) : 20)] = 1f;
        t[97] = (lead != null && pendingLeadMarr) ? 1f : 0f;

        // trick history
        for (int i = 0; i < hist.size() && i < 10; i++) {
            // Only the first 10 tricks fit. Ten blocks of 45 starting at 98 end at 548, where the
            // posterior starts.
            Trick tr = hist.get(i);
            int b = 98 + i * 45;
            t[b + tr.leaderSeat] = 1f;
            t[b + 2 + tr.leadIdx] = 1f;
            t[b + 22 + tr.respIdx] = 1f;
            t[b + 42 + tr.winnerSeat] = 1f;
            t[b + 44] = tr.leadMarr ? 1f : 0f;
        }

        // ---- hidden-state posterior ----
        Set<Integer> played = new HashSet<>();
        for (Trick tr : hist) {
            played.add(tr.leadIdx);
            played.add(tr.respIdx);
        }
        if (lead != null) played.add(ourIdx(lead));

        // forced-in: opponent declared marriage cards not held by us / played / face-up
        Set<Integer> forced = new HashSet<>();
        for (int s = 0; s < 4; s++) {
            if (!oppDecl[s]) continue;
            // The opponent declared a marriage in suit s, so its king and queen are in their hand
            // unless they are seen elsewhere.
            int k = s * 5 + 2, q = s * 5 + 1;
            if (!own.contains(k) && !played.contains(k) && (trumpCard == null || trumpCard != k)) forced.add(k);
            if (!own.contains(q) && !played.contains(q) && (trumpCard == null || trumpCard != q)) forced.add(q);
        }
        // Once the original face-up card is no longer face-up, ours or played, only the opponent
        // can hold it.
        if (origTrumpIdx >= 0 && (trumpCard == null || trumpCard != origTrumpIdx)
                && !own.contains(origTrumpIdx) && !played.contains(origTrumpIdx)) forced.add(origTrumpIdx);
        if (exchanged) {
            // jack of the trump suit after an exchange
            int tj = trumpSuit * 5 + 0;
            // Unless the trump jack is face-up, ours or played, it counts as held by the opponent.
            if ((trumpCard == null || trumpCard != tj) && !own.contains(tj) && !played.contains(tj)) forced.add(tj);
        }

        // observed voids
        boolean[] oppVoid = new boolean[4];
        for (int i = 0; i < hist.size(); i++) {
            Trick tr = hist.get(i);
            // Only tricks the opponent answered in phase 2 count. An answer off the lead's suit
            // marks that suit void.
            if (tr.leaderSeat == oppSeat || !trickWasPhase2(i, closeAtTrick)) continue;
            int ls = tr.leadIdx / 5;
            if (tr.respIdx / 5 != ls) oppVoid[ls] = true;
        }

        // eligible cards for the opponent = not accounted for, suit not void
        boolean[] know = new boolean[20];
        for (int c = 0; c < 20; c++) {
            // A card is known when it is ours, played, forced into the opponent's hand, or
            // face-up.
            know[c] = own.contains(c) || played.contains(c) || forced.contains(c) || (trumpCard != null && trumpCard == c);
        }
        int nElig = 0, nUncertain = 0;
        boolean[] elig = new boolean[20];
        for (int c = 0; c < 20; c++) {
            if (know[c]) continue;
            nUncertain++;
            if (oppVoid[c / 5]) continue;
            elig[c] = true;
            nElig++;
        }
        int nForcedUnaccounted = 0;
        for (int c = 0; c < 20; c++) if (forced.contains(c)) nForcedUnaccounted++;
        // The opponent's hand size minus forced cards, spread evenly over the eligible cards. For
        // example, 5 cards, 1 forced and 8 eligible gives 0.5 each. The result is 0 when nothing
        // is eligible.
        double pUnif = nElig > 0 ? (double) (oppHandCount - nForcedUnaccounted) / nElig : 0.0;
        for (int c = 0; c < 20; c++) {
            if (forced.contains(c)) {
                t[548 + c] = 1f;
                continue;
            }
            // Slot 548+c is the chance the opponent holds c, and 568+c is the chance it lies
            // elsewhere. An unknown card in a void suit gets 0 and 1.
            if (elig[c]) {
                t[548 + c] = (float) pUnif;
                t[568 + c] = (float) (1.0 - pUnif);
            } else if (!know[c]) {
                t[568 + c] = 1f;
            }
        }
        // The face-up card is certainly not in the opponent's hand.
        if (trumpCard != null) t[568 + trumpCard] = 1f;

        // opponent voids
        for (int s = 0; s < 4; s++) t[588 + s] = oppVoid[s] ? 1f : 0f;
        // unseen cards per suit, normalised by the 5 cards of a suit
        int[] remPerSuit = new int[4];
        for (int c = 0; c < 20; c++) {
            // "Unseen" here still includes the face-up card and forced cards.
            if (!own.contains(c) && !played.contains(c)) remPerSuit[c / 5]++;
        }
        for (int s = 0; s < 4; s++) t[592 + s] = remPerSuit[s] / 5f;
        // marriages held in our own hand
        for (int s = 0; s < 4; s++)
            if (own.contains(s * 5 + 2) && own.contains(s * 5 + 1)) t[596 + s] = 1f;

        return t;
    }
}

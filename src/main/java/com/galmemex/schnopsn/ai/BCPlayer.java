package com.galmemex.schnopsn.ai;

import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

/**
 * Schnopsn AI driven by a behavioral-cloning policy (BCNet).
 *
 * Each legal transition is mapped to a global action id (cards 0..19 for plain plays,
 * 20..39 for bonus plays, 40 for close, 41 for trump switch); the network picks one of
 * those ids, which is translated back to its transition.
 *
 * Difficulty = softmax temperature: high temperature at easy (noisy), 0 at max (greedy).
 * Temperatures are pushed by BCModelManager; defaults are DEFAULT_TEMPS.
 */
public final class BCPlayer {

    // Move keys as returned by Transition.getMoveKey().
    static final int PLAY = 0, BONUS = 1, SWITCH = 2, CLOSE = 3;

    /** Default temperature per setting difficulty (easy .. max). 0 means greedy argmax. */
    public static final double[] DEFAULT_TEMPS = {2.5, 1.9, 1.0, 0.0};

    private final BCNet net;
    /**
     * Unseeded, so the same position can produce different moves across runs.
     */
    private final Random rng = new Random();
    /** Live temperature per setting difficulty (easy .. max), init to DEFAULT_TEMPS. */
    private double[] temps = DEFAULT_TEMPS.clone();

    public BCPlayer(BCNet net) { this.net = net; }

    /** Override the per-difficulty temperatures; ignored unless the length matches. */
    public void setTemps(double[] t) {
        // Copied so later changes to the caller's array have no effect. A wrong length keeps the
        // previous temps.
        if (t != null && t.length == DEFAULT_TEMPS.length) temps = t.clone();
    }

    /** Global action id of a transition. */
    static int actId(Transition t) {
        int mk = t.getMoveKey();
        if (mk == CLOSE) return 40;
        if (mk == SWITCH) return 41;
        int idx = FeatureBuilder.ourIdx(t.getCard());
        // Stays inside the 42 logits only while ourIdx returns 0..19: plain plays map to 0..19 and
        // bonus plays to 20..39.
        return (mk == BONUS ? 20 : 0) + idx;
    }

    /** Live temperature for a setting difficulty (0=easy .. 3=max), clamped to the valid range. */
    public double tempFor(int difficulty) {
        // Out-of-range difficulties clamp to the ends, as in BCModelManager.
        int d = difficulty < 0 ? 0 : (difficulty >= temps.length ? temps.length - 1 : difficulty);
        return temps[d];
    }

    /**
     * Pick a move for the player with selfKey. Returns null only if there is no
     * legal move at all. The temperature used is the one for the given difficulty.
     */
    public Transition getBestTransition(GameLogic gl, int selfKey,
                                        GameTracker tr, int difficulty) {
        LinkedList<Transition> moves = gl.getAllPossibleMoves(selfKey);
        if (moves.isEmpty()) return null;
        // A single move is returned without building features.
        if (moves.size() == 1) return moves.get(0);

        int selfSeat = FeatureBuilder.seatOf(selfKey);
        // Two seats, 0 and 1.
        int oppSeat = 1 - selfSeat;
        float[] f = FeatureBuilder.build(gl, selfKey, tr.hist, tr.ann[selfSeat],
                tr.ann[oppSeat], tr.origTrump, tr.exchanged, tr.closeAt,
                tr.pendingMarr);
        int[] legal = new int[moves.size()];
        // If two moves share an id, the later transition is kept.
        Map<Integer, Transition> byId = new HashMap<>();
        for (int i = 0; i < moves.size(); i++) {
            int id = actId(moves.get(i));
            legal[i] = id;
            byId.put(id, moves.get(i));
        }
        // Uses this player's pushed temps, which already include the outcome offsets.
        int action = net.actTemp(f, legal, tempFor(difficulty), rng);
        Transition chosen = byId.get(action);
        // Falls back to the first legal move when the chosen id has no transition.
        return chosen != null ? chosen : moves.get(0);
    }
}

package com.galmemex.schnopsn.mcts;

/**
 * Receives the move chosen by AI.run, on the render thread.
 */
public interface AICallback {
    void getBestTransition(Transition transition);
}

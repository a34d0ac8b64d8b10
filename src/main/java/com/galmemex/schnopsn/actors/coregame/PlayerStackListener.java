package com.galmemex.schnopsn.actors.coregame;

/**
 * Told when a won trick has reached the winner's stack and its points are counted.
 */
public interface PlayerStackListener {
    void done();
}

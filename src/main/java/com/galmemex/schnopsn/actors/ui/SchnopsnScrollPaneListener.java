package com.galmemex.schnopsn.actors.ui;

/**
 * Told about every pan (drag) on a SchnopsnScrollPane, with the current scroll position.
 */
public interface SchnopsnScrollPaneListener {
    void pan(float x, float y);
}

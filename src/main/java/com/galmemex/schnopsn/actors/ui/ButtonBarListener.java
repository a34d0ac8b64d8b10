package com.galmemex.schnopsn.actors.ui;

/**
 * Told when the user picks a button of a ButtonBar (also when it was already selected).
 */
public interface ButtonBarListener {
    void selectionChanged(ButtonBar buttonBar, int oldSelection, int newSelection);
}

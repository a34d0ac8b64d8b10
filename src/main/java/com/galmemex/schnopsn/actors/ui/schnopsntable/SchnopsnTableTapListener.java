package com.galmemex.schnopsn.actors.ui.schnopsntable;

/**
 * Told when a row (or one string cell of a row) of a SchnopsnTable is tapped.
 */
public interface SchnopsnTableTapListener {
    void onClicked(SchnopsnTableRow row);
}

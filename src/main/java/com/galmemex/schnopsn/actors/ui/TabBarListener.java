package com.galmemex.schnopsn.actors.ui;

/**
 * Called when its tab of a TabBar becomes the active one.
 */
public interface TabBarListener {
    void onTab();
}

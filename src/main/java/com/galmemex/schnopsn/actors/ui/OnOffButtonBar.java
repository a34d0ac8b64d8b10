/*
 * A two-button bar used as an on/off switch. Index 0 ("O") means off and index 1 ("I") means on.
 * It starts off.
 */
package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.GameDelegate;

public class OnOffButtonBar extends ButtonBar {

    private final int ON = 1;
    private final int OFF = 0;

    public OnOffButtonBar(GameDelegate gameDelegate){
        super(gameDelegate);

        addButton("O", "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");
        addButton("I", "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");

        select(OFF);
    }

    /**
     * Maps true to index 1 and false to index 0.
     */
    public void select(final boolean selectOn) {
        if(selectOn) {
            select(ON);
        }else{
            select(OFF);
        }
    }

    public boolean isOn() {
        // Only index 1 counts as on.
        return getSelectedIndex() == ON;
    }
}

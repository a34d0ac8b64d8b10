package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.communication.data.XMPPUser;

/**
 * Told when a CreditButton is tapped: the user it shows (may be null), its state
 * (CreditButton.STAKE, INVITE or PLAY) and the stake it shows.
 */
public interface CreditButtonListener {
    void clickedButton(XMPPUser user, int state, int stake);
}

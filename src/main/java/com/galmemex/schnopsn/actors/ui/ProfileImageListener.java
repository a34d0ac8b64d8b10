package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.communication.data.XMPPUser;

/**
 * Told when a profile image (or a profile cell of a table) is tapped; where tells the caller's
 * place of the image.
 */
public interface ProfileImageListener {
    void clicked(XMPPUser xmppUser, int where);
}

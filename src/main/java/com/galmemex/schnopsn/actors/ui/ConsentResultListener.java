package com.galmemex.schnopsn.actors.ui;

/**
 * Told once the user has answered the consent box: true for accepted, false for declined.
 */
public interface ConsentResultListener {

    void consentResult(boolean bAccepted);
}

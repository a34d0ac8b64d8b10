package com.galmemex.schnopsn.utility;

/** Receives rewarded-ad events from InterstitialManager (set by the menu screen). */
public interface IRewardedCallback {

    /** A rewarded ad of the given network type became ready (or failed to load). */
    void rewardedReady(boolean bReady, int type);

    /** Open the spinning wheel. */
    void showWheel();

    /** The video watched for a wheel spin has finished with its reward. */
    void wheelAdDone();

    /** Stop the theme music while an ad plays (false) and resume it afterwards (true). */
    void playSound(boolean bPlay);
}

package com.galmemex.schnopsn.communication;

/**
 * Receives the M action codes raised by MessageReceiver.notifyMessage for the codes in getReactions().
 */
public interface IMessageActionReceiver {

    void actionReceived(int action);

    int[] getReactions();

    String getReceiverName();
}

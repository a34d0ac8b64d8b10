package com.galmemex.schnopsn.communication;

/**
 * Receives the T tournament codes raised by MessageReceiver.notifyTournamentMessage.
 */
public interface ITournamentActionReceiver {

    void tournamentActionReceived(int action, long id);
}

package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.communication.data.XMPPTournament;

/**
 * Clicks on one row of the tournament list: the logo opens the details, the start button joins or
 * plays the row's tournament.
 */
public interface TournamentOptionListener {

    void logoPressed(XMPPTournament tournament);

    void startTournamentPressed(XMPPTournament tournament);
}

package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.communication.data.Team;

/**
 * Told when a team logo is tapped; where tells the caller's place of the logo.
 */
public interface TeamImageListener {
    void clicked(Team team, int where);
}

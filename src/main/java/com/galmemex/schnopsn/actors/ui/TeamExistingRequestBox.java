package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Shown while the player's application to a team is still open: the team's picture and name, OK
 * (closes, the application stays) and withdraw (leaves the team, which ends the application; the
 * answer arrives as action 590).
 */
public class TeamExistingRequestBox extends TextButtonBox {

    private final TeamImage teamImage;
    private final SchnopsnLabel teamName;
    private Team team;

    public TeamExistingRequestBox(GameDelegate gameDelegate) {
        super(gameDelegate, TranslationManager.translate("btnOK"), TranslationManager.translate("btnWithdrawApplication"), 1000, 720);

        setBoxText(TranslationManager.translate("txtTeamApplicationOpenTitle"), "", false);
        getBoxText().setPosition(getWidthH(), getHeight() - 80, Align.top);

        // Below the text and above the buttons, which sit 100 from the bottom.
        float posy = 260;

        teamImage = new TeamImage(gameDelegate, 120, 120, null);
        teamImage.setPosition(100, posy);

        teamName = getAssetManager().getMediumLabel(Globals.C_DARK);
        teamName.setAlignment(Align.left);
        teamName.setPosition(250, posy + 60, Align.left);

        addActor(teamImage);
        addActor(teamName);
    }

    /**
     * Shows the open application to team t (non-null).
     */
    public void fadInWithTeam(Team t) {
        team = t;
        teamImage.update(t);
        teamName.setText(t.getTeamName());
        getBoxText().setText(TranslationManager.translate("txtTeamApplicationOpenTitle"),
                TranslationManager.translate("txtTeamApplicationOpenText", String.valueOf(t.getTeamName())));
        fadeIn();
    }

    /** The withdraw button. */
    @Override
    public void triggerNo() {
        if (team != null && team.getId() != null) {
            SchnopsnLog.i("withdraw team application " + team.getId());
            MessageManager.getInstance().sendLeaveTeam(team.getId());
        }
        super.triggerNo();
    }
}

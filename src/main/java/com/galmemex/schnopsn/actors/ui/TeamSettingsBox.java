/*
 * Settings popup whose layout depends on the admin flag passed to the constructor. Admins get a
 * taller box with a team info field and two checkboxes, for allowing friend invites and for being
 * listed as searching for members. Every user gets a push-notification checkbox. setTeam copies a
 * team's values into these controls, including the user's own push setting, which is looked up by
 * user id. onYes sends the admin or the user settings request, logs a TEAM_SETTINGS_SAVED event
 * for admins, and closes the box; closing also hides the keyboard.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamMember;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

public class TeamSettingsBox extends YesNoBox {

    private SchnopsnLabel lblAllowFriends, lblTeamSearching, lblGetPush, lblTeamInfo;
    private Team team;
    private SchnopsnTextfield inputTeamInfo;
    private YesBox yesBox;
    /**
     * Decides which controls exist: when false, the admin-only fields stay null, so each use of
     * them is guarded by this flag.
     */
    boolean admin;
    Button btnAllowFriends, btnTeamSearching, btnGetPush;

    public TeamSettingsBox(GameDelegate gameDelegate, boolean bAdmin) {
        // Admins get 980 units of height to fit the three extra rows above the push row; other
        // users get 550.
        super(gameDelegate, 1500, bAdmin ? 980f : 550f);

        admin = bAdmin;

        setBoxText(TranslationManager.translate("textTitleTeamSettingsBox"), "", false);
        getBoxText().setPosition(getWidthH(), getHeight() - 80, Align.top);

        float gap = 40;
        float textwi = getWidth() / 2 - gap * 4, texthe = 100;
        float textx = gap * 3, pad = 5;
        // With the width of 1500, labelwi is 1500*7/10 + 20 = 1070 and textx is 120, so each label
        // spans x 120 to 1190.
        float labelwi = getWidth() * 7 / 10f + 20;

        yesBox = new YesBox(gameDelegate);
        yesBox.setPosition(getWidthH(), getHeightH(), Align.center);

        // posy is a cursor moving downward row by row; it starts 255 below the top for admins and
        // 270 for everyone else.
        float posy = getHeight() - 255;
        if (!admin)
            posy = getHeight() - 270;

        if (admin) {
            lblTeamInfo = getAssetManager().getSmallLabel(Globals.C_DARK);
            lblTeamInfo.setSize(labelwi, texthe);
            lblTeamInfo.setAlignment(Align.left);
            lblTeamInfo.setText(TranslationManager.translate("teamAdminSettingsSearchInfo"));
            lblTeamInfo.setPosition(textx, posy);
            // Steps down only 75 instead of a full 100-unit row, so the info field sits close
            // under its label.
            posy -= texthe - 25;

            // The info field grows to its preferred height when that is taller than a row.
            inputTeamInfo = new SchnopsnTextfield(gameDelegate, "", Globals.F_SMALL, Globals.C_TRANSPARENT_LIGHT, 2);
            inputTeamInfo.getStyle().isSimple = true;
            float infoHeight = Math.max(texthe, inputTeamInfo.getFieldPrefHeight());
            inputTeamInfo.setSize(getWidth() - 290, infoHeight);
            // Extra height pushes the field's bottom down by the excess, which keeps its top in
            // place; for example, a preferred height of 130 moves posy down another 30.
            posy -= infoHeight - texthe;
            inputTeamInfo.setPosition(textx, posy);
            inputTeamInfo.setMoveActor(this);
            // Each checkbox row is 105 apart, the row height plus the padding; the gap before the
            // push row is 110.
            posy -= texthe + pad;

            lblAllowFriends = getAssetManager().getSmallLabel(Globals.C_DARK);
            lblAllowFriends.setSize(labelwi, texthe);
            lblAllowFriends.setAlignment(Align.left);
            lblAllowFriends.setText(TranslationManager.translate("teamAdminSettingsInviteFriends"));
            lblAllowFriends.setPosition(textx, posy);

            btnAllowFriends = gameDelegate.getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
            alignToLeft(lblAllowFriends, btnAllowFriends, gap);

            posy -= texthe + pad;

            lblTeamSearching = getAssetManager().getSmallLabel(Globals.C_DARK);
            lblTeamSearching.setSize(labelwi, texthe);
            lblTeamSearching.setAlignment(Align.left);
            lblTeamSearching.setText(TranslationManager.translate("teamAdminSettingsSearchList"));
            lblTeamSearching.setPosition(textx, posy);

            btnTeamSearching = gameDelegate.getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
            alignToLeft(lblTeamSearching, btnTeamSearching, gap);

            posy -= texthe + pad * 2;

            addActor(lblAllowFriends);
            addActor(btnAllowFriends);
            addActor(lblTeamSearching);
            addActor(btnTeamSearching);
            addActor(lblTeamInfo);
            addActor(inputTeamInfo);
        }

        lblGetPush = getAssetManager().getSmallLabel(Globals.C_DARK);
        lblGetPush.setSize(labelwi, texthe);
        lblGetPush.setAlignment(Align.left);
        lblGetPush.setText(TranslationManager.translate("teamSettingsPushes"));
        lblGetPush.setPosition(textx, posy);

        btnGetPush = gameDelegate.getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
        alignToLeft(lblGetPush, btnGetPush, gap);

        // Acknowledging this box does nothing beyond its own handling.
        yesBox.setInfoBoxListener(new InfoBoxListener() {

            @Override
            public void yes() {

            }
        });
        addActor(lblGetPush);
        addActor(btnGetPush);

        addActor(yesBox);

        addCancel();
    }

    public void setTeam(Team t) {
        team = t;

        // A null team leaves every control in its previous state.
        if (team != null) {
            if (admin) {
                btnAllowFriends.setChecked(team.isAllowInviteFriends());
                btnTeamSearching.setChecked(team.isSearchingForMembers());
                inputTeamInfo.setText(team.getTeamInfo());
            }
            // The push setting belongs to the member, so the current user is looked up in the
            // member list; if the user is not found, the checkbox keeps its old state and only a
            // log line is written.
            TeamMember tm = team.memberByID(MessageReceiver.getInstance().getMyUser().getId());
            if (tm != null)
                btnGetPush.setChecked(tm.isSendTeamStatusPushes());
            else
                SchnopsnLog.v("NO member found");
        }
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // Because onYes also calls fadeOut, saving hides the keyboard as well as cancelling does.
        gameDelegate.hideKeyboard(true);
    }

    @Override
    public void onYes() {
        if (admin) {
            MessageManager.getInstance().sendTeamSettingsAdmin(btnGetPush.isChecked(),
                btnAllowFriends.isChecked(),
                btnTeamSearching.isChecked(),
                inputTeamInfo.getText());

            // Log what was saved as a team event
            Team mine = MessageReceiver.getInstance().getCurrentTeam();
            String info = inputTeamInfo.getText();
            // Records whether the info text has any non-whitespace characters, the searching flag,
            // and the team age in whole hours from TeamNavigation, which is -1 when the creation
            // time is unknown.
            MessageManager.logTeamEvent("TEAM_SETTINGS_SAVED",
                "hasText", info != null && info.trim().length() > 0,
                "searching", btnTeamSearching.isChecked(),
                "ageH", TeamNavigation.teamAgeHours(mine));
        } else
            MessageManager.getInstance().sendTeamSettingsUser(btnGetPush.isChecked());
        // Base yes handling runs first, then this class's fadeOut, which also hides the keyboard.
        super.onYes();
        fadeOut();
    }
}

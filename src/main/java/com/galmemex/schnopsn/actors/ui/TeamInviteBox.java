/*
 * Shows a yes/no popup with one free-text field for an optional invite message. Callers open it
 * through fadeInFor, which stores the target user id and a source tag, puts the nickname in the
 * title and empties the field. On confirm, onYes sends a team invite with the field's text through
 * MessageManager when a positive id is stored, then runs YesNoBox's own yes handling.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Popup that asks for an optional message and sends a team invite to the chosen player.
 */
public class TeamInviteBox extends YesNoBox {

    private final SchnopsnTextfield textField;
    /**
     * Stays 0 until fadeInFor runs; onYes sends nothing while this is not positive.
     */
    private long userId;
    private String source;

    public TeamInviteBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1100, 720);
        setBoxText(TranslationManager.translate("playerSearchInviteTitle"), "", false);
        getBoxText().setPosition(getWidthH(), getHeight() - 80, Align.top);

        textField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("playerSearchInviteHint"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT, 3);
        textField.setSize(900, textField.getFieldPrefHeight());
        textField.setMaxLength(200);
        // The field's top edge sits 190 below the box top, under the title that is anchored 80
        // below the top.
        textField.setPosition(100, getHeight() - 190 - textField.getFieldPrefHeight());
        textField.setMoveActor(this);
        addActor(textField);

        addCancel();
    }

    public void fadeInFor(long uid, String nicknameToShow, String fromSource) {
        userId = uid;
        source = fromSource;
        getBoxText().setText(TranslationManager.translate("playerSearchInviteTitleName", nicknameToShow), "");
        // Emptying the field here keeps text typed for an earlier target out of the invite to this
        // one.
        textField.setText("");
        super.fadeIn();
    }

    @Override
    public void onYes() {
        if (userId > 0)
            MessageManager.getInstance().sendTeamInvite(userId, textField.getText(), source);
        super.onYes();
    }
}

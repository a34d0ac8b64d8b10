/*
 * A yes/no dialog where the player writes a short text, up to TEXT_MAX characters, and publishes a
 * looking-for-team request. The constructor lays out the title, a wrapped info label and the text
 * field. fadeInFor records which UI path opened the box and pre-fills the field with the text
 * MessageReceiver last held. onYes sends that text and the source through MessageManager. Open it
 * with fadeInFor rather than plain fadeIn, since only fadeInFor refreshes the source and the text.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

public class LookingForTeamBox extends YesNoBox {

    public static final int TEXT_MAX = 200;

    private final SchnopsnTextfield textField;
    //track which UI path opened the box
    private String source = "list";

    public LookingForTeamBox(GameDelegate gameDelegate) {
        super(gameDelegate,1200f,820f);

        setBoxText(TranslationManager.translate("lookingForTeamTitle"),"",false);
        getBoxText().setPosition(getWidthH(),getHeight()-80,Align.top);

        SchnopsnLabel info = getAssetManager().getSmallLabel(Globals.C_DARK);
        info.setWrap(true);
        info.setAlignment(Align.topLeft);
        info.setSize(1000,120);
        info.setText(TranslationManager.translate("lookingForTeamInfo"));
        info.setPosition(100,getHeight()-170,Align.topLeft);
        addActor(info);

        textField = new SchnopsnTextfield(
                gameDelegate,
                TranslationManager.translate("lookingForTeamTextHint"),
                Globals.F_MEDIUM,
                Globals.C_TRANSPARENT_LIGHT,
                3);
        textField.setSize(1000, textField.getFieldPrefHeight());
        // Input is capped here, so the text sent in onYes is at most 200 characters.
        textField.setMaxLength(TEXT_MAX);
        // With no alignment, y is the field's bottom edge, so subtracting its preferred height
        // puts its top edge 310 below the box's top.
        textField.setPosition(100,getHeight()-310-textField.getFieldPrefHeight());
        textField.setMoveActor(this);
        addActor(textField);

        addCancel();
    }

    //remember which UI path opened this box
    public void fadeInFor(String source) {
        this.source = source;
        //reuse last saved text
        String existing = MessageReceiver.getInstance().getLookingForTeamText();
        // A null from the receiver becomes an empty string, so the field never holds null.
        textField.setText(existing != null ? existing : "");
        fadeIn();
    }


    @Override
    public void onYes() {
        // The request goes out before the parent's yes handling runs.
        MessageManager.getInstance().sendLookingForTeam(true, textField.getText(), source);
        super.onYes();
    }

}

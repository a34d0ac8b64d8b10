package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Dialog for joining a private tournament by its code. Yes sends the code; the reply comes as
 * action 200 (joined) or 370 (error) and goes to onCodeYes or onCodeError. The box stays open until
 * the owner closes it or it is cancelled.
 */
public class TournamentJoinBox extends YesNoBox {

    private final SchnopsnTextfield textField;

    /**
     * True only between sending a code and its reply, so replies to joins started elsewhere (the
     * tournament list, a chat link) are not taken for this box.
     */
    private boolean isCodeCheck;

    public TournamentJoinBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1000, 800);

        textField = new SchnopsnTextfield(gameDelegate,
                TranslationManager.translate("textTextfieldTournamentCode"),
                Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        textField.getStyle().isSimple = true;
        textField.setForcedCase(SchnopsnTextfield.ForcedCase.UPPER);
        textField.setSize(getWidth() - 150, 100);
        textField.setPosition(getWidthH(), 300, Align.bottom);
        textField.setMoveActor(this);

        setBoxText(TranslationManager.translate("textTitleTournamentCode"), TranslationManager.translate("textBodyTournamentCode"), false);
        getBoxText().setPosition(getWidthH(), getHeight() - 100, Align.top);

        addActor(textField);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {

            @Override
            public String getReceiverName() {
                return "TournamentJoinBox";
            }

            @Override
            public int[] getReactions() {
                return new int[]{
                        200, 370
                };
            }

            @Override
            public void actionReceived(int action) {
                if (isCodeCheck) {
                    if (action == 370) {
                        isCodeCheck = false;
                        onCodeError();
                    }
                    if (action == 200) {
                        isCodeCheck = false;
                        onCodeYes();
                    }
                }
            }
        });

        setAutoFadeOut(false);

        addCancel();
    }

    /** Hook for the owner: the tournament was joined; MessageReceiver.getLastTournament() holds its id. */
    public void onCodeYes() {
        fadeOut();
    }

    /** Hook for the owner: the code was refused; MessageReceiver.getLastTournamentError() holds why. */
    public void onCodeError() {
        fadeOutLoading();
    }

    @Override
    public void onYes() {
        super.onYes();
        textField.closeKeyboard();
        String code = textField.getText().trim();
        // Empty input sends nothing and the box stays open.
        if (!code.isEmpty()) {
            isCodeCheck = true;
            MessageManager.getInstance().sendTournamentJoinCode(code);
            onLoading();
        }
    }

    @Override
    public void fadeIn() {
        isCodeCheck = false;
        super.fadeIn();
    }

    @Override
    public void fadeOut() {
        super.fadeOut();

        // The YesBox constructor calls fadeOut() before textField is assigned.
        if (textField != null) {
            textField.reset();
            textField.closeKeyboard();
        }
    }
}

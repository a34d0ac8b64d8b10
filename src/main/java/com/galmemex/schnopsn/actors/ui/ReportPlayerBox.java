package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Reports a player to the moderators: one reason out of five and an optional comment. Yes sends the
 * report (only with a reason chosen) and confirms it; no, back or a tap outside close the box.
 */
public class ReportPlayerBox extends YesNoBox {

    /** Reasons as sent to the server, and the keys of their button texts. */
    private static final String[] REASONS = {"CHEATING", "INSULT", "NAME", "PICTURE", "OTHER"};
    private static final String[] REASON_KEYS = {
            "txtReportReasonCheating", "txtReportReasonInsult", "txtReportReasonName", "txtReportReasonPicture", "txtReportReasonOther"
    };

    private final Button[] reasonButtons = new Button[REASONS.length];
    private final SchnopsnTextfield commentTextField;
    private XMPPUser user;
    /** Index into REASONS, or -1 while none is chosen. */
    private int reason = -1;

    public ReportPlayerBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, 1300, 1000);
        this.menuScreenDelegate = menuScreenDelegate;

        // The body names the player; it is filled in by fadeIn.
        setBoxText(TranslationManager.translate("txtReportPlayerTitle"), "", true);
        getBoxText().setPosition(getWidthH(), getHeight() - 50, Align.top);

        // Three buttons in the upper row, two in the lower, centred.
        float[] rowY = {640, 520};
        float columnGap = getWidth() / 3.4f;
        for (int i = 0; i < REASONS.length; i++) {
            final int index = i;
            reasonButtons[i] = getAssetManager().getBigTextButton(TranslationManager.translate(REASON_KEYS[i]),
                    "png/ui/button_31_v2_up", "png/ui/button_31_v2_down", "png/ui/button_31_v2_down");
            int row = i < 3 ? 0 : 1;
            int inRow = row == 0 ? i - 1 : i - 3;
            float x = row == 0 ? getWidthH() + inRow * columnGap : getWidthH() + (inRow - 0.5f) * columnGap;
            reasonButtons[i].setPosition(x, rowY[row], Align.center);
            reasonButtons[i].addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    selectReason(index);
                }
            });
            addActor(reasonButtons[i]);
        }

        commentTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("txtReportComment"),
                Globals.F_SMALL, Globals.C_TRANSPARENT_LIGHT);
        commentTextField.setSize(getWidth() - 200, 100);
        commentTextField.setMaxLength(200);
        commentTextField.setPosition(getWidthH(), 300, Align.bottom);
        commentTextField.setMoveActor(this);
        addActor(commentTextField);

        // Yes without a reason keeps the box open.
        setAutoFadeOut(false);
        addCancel();
    }

    /** The player the next report is about. */
    public void updateUser(XMPPUser user) {
        this.user = user;
    }

    private void selectReason(int index) {
        reason = index;
        for (int i = 0; i < reasonButtons.length; i++) {
            reasonButtons[i].setChecked(i == index);
        }
    }

    @Override
    public void fadeIn() {
        if (!isVisible() || fadingOut) {
            selectReason(-1);
            commentTextField.reset();
            if (user != null) {
                getBoxText().setText(TranslationManager.translate("txtReportPlayerTitle"),
                        TranslationManager.translate("txtReportPlayerText", user.getName()));
            }
        }
        super.fadeIn();
    }

    @Override
    public void onYes() {
        super.onYes();
        commentTextField.closeKeyboard();
        if (user == null || reason < 0) {
            return;
        }
        SchnopsnLog.logScreen("REPORT_PLAYER_" + REASONS[reason]);
        MessageManager.getInstance().sendReportUser(user.getId(), REASONS[reason], commentTextField.getText().trim());
        fadeOut();
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtReportSentTitle"),
                TranslationManager.translate("txtReportSentText"), null, "ReportPlayer.sent");
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // The YesBox constructor calls fadeOut() before the text field exists.
        if (commentTextField != null) {
            commentTextField.closeKeyboard();
        }
    }
}

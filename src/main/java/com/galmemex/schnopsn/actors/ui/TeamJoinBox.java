/*
 * Join popup with two entry modes. fadeInWithCode asks for a team code, and fadeInWithTeam shows a
 * known team's image and name in place of the code field; both modes also take a message. onYes
 * sends an apply request and uses currentTeam's code when one is set. A receiver registered in the
 * constructor turns server actions 570 and 580 into notices in an inner YesBox, and answering a
 * notice closes both boxes. onTeamRequested, onTeamRequestDone and onTeamRequestFinished are empty
 * hooks that subclasses can override.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

public class TeamJoinBox extends YesNoBox {

    TeamImage image;
    /**
     * Set by fadeInWithTeam, cleared by fadeInWithCode, and overwritten with MessageReceiver's
     * current team on every received action; while it is non-null, onYes ignores the typed code.
     */
    Team currentTeam;
    private YesBox yesBox;
    private SchnopsnTextfield codeTextField, messageTextField;
    private SchnopsnLabel teamName;

    public TeamJoinBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1000, 720);
        setBoxText(TranslationManager.translate("textTitleTeamJoinBox"), "", false);
        getBoxText().setPosition(getWidthH(), getHeight() - 80, Align.top);

        image = new TeamImage(gameDelegate, 100, 100, null);

        float posy = getHeight() - 320;
        float textx = 100, texthe = 150;

        // Notice box drawn on top of this box; it stays hidden until a server answer arrives and
        // is hidden again whenever the box reopens.
        yesBox = new YesBox(gameDelegate);
        yesBox.setPosition(getWidthH(), getHeightH(), Align.center);

        // Either answer on a notice closes the notice and this box, then calls
        // onTeamRequestFinished, so that hook runs once for each notice that is answered.
        final InfoBoxListener fadeOutListener = new InfoBoxListener() {
            @Override
            public void yes() {
                super.yes();
                yesBox.fadeOut();
                fadeOut();
                onTeamRequestFinished();
            }

            @Override
            public void no() {
                super.no();
                yesBox.fadeOut();
                fadeOut();
                onTeamRequestFinished();
            }
        };
        addActor(yesBox);
        yesBox.setVisible(false);

        teamName = gameDelegate.getAssetManager().getMediumLabel(Globals.C_DARK);
        teamName.setAlignment(Align.left);

        codeTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblLigaInvitationCode"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        codeTextField.setSize(800, 120);
        codeTextField.setPosition(textx, posy);
        codeTextField.setMoveActor(this);

        image.setPosition(textx, posy);
        teamName.setPosition(textx + 120, posy + 50, Align.bottomLeft);

        // The image and team name share the first row with the code field because the two are
        // never visible at the same time; the message field goes one row, 150 units, lower.
        posy -= texthe;

        messageTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblLigaInvitationMessage"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        messageTextField.setSize(800, 120);
        // Applies a 27-character limit to the message sent with the apply request.
        messageTextField.setMaxLength(27);
        messageTextField.setPosition(textx, posy);
        messageTextField.setMoveActor(this);

        addActor(codeTextField);
        addActor(messageTextField);
        // Only fadeInWithTeam makes these visible.
        image.setVisible(false);
        teamName.setVisible(false);
        addActor(image);
        addActor(teamName);

        IMessageActionReceiver teamListReceiver = new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "TeamJoinBox";
            }

            @Override
            public int[] getReactions() {
                return new int[]{
                    570,
                    580,
                };
            }

            @Override
            public void actionReceived(int action) {
                // Refreshed before the switch, so after either action onYes applies with the
                // receiver's current team, if there is one, instead of the typed code.
                currentTeam = MessageReceiver.getInstance().getCurrentTeam();
                switch (action) {
                    case 570: {
                        String errorCode = MessageReceiver.getInstance().getLastTeamError();
                        // A fresh team status is requested on every 570, whether or not an error
                        // came back.
                        MessageManager.getInstance().sendTeamStatus();

                        // Null or empty counts as success; a 570 with any other error shows
                        // nothing here.
                        if (errorCode == null || errorCode.isEmpty()) {
                            onTeamRequestDone();

                            // The team name is used both as the notice title and as the argument
                            // of the translated success text.
                            String teamName = String.valueOf(MessageReceiver.getInstance().getCurrentTeam().getTeamName());

                            yesBox.addBoxTextQueueAndFadeIn(teamName,
                                TranslationManager.translate("teamApplySuccessTxt", teamName),
                                fadeOutListener, "LigaBox.applySuccess");
                        }
                    }
                    break;
                    case 580: {

                        String lastError = MessageReceiver.getInstance().getLastTeamError();
                        String titleKey = lastError, textKey = lastError;
                        // Each of the four known error strings is mapped to its own translation
                        // keys, for example "teamfull" to teamFullErrorTitle and
                        // teamFullErrorText.
                        if (lastError.equals("notfound")) {
                            titleKey = "teamNotFoundErrorTitle";
                            textKey = "teamCodeNotFoundTxt";
                        }
                        if (lastError.equals("teamfull")) {
                            titleKey = "teamFullErrorTitle";
                            textKey = "teamFullErrorText";
                        }
                        if (lastError.equals("alreadymember")) {
                            titleKey = "teamAlreadyMemberTitle";
                            textKey = "teamAlreadyMemberText";
                        }
                        if (lastError.equals("bannedFromTeam")) {
                            titleKey = "teamBannedTitle";
                            textKey = "teamBannedText";
                        }

                        // Any other error string shows no notice, so the box stays open with no
                        // feedback from this receiver.
                        if (lastError.equals("teamfull") || lastError.equals("notfound")
                            || lastError.equals("alreadymember") || lastError.equals("bannedFromTeam")) {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate(titleKey), TranslationManager.translate(textKey), fadeOutListener, "TeamJoinBox.teamError");
                        }
                    }
                    break;
                }
            }
        };
        // Registered once per instance in the constructor, so it reacts to 570 and 580 even while
        // the box is hidden.
        MessageReceiver.getInstance().addActionReceiver(teamListReceiver);

        addCancel();
    }

    public void fadeInWithCode() {
        getBoxText().setText(TranslationManager.translate("textTitleTeamJoinBox"), "");
        codeTextField.setVisible(true);
        image.setVisible(false);
        teamName.setVisible(false);
        // With no team set, onYes sends whatever code the user typed.
        currentTeam = null;
        messageTextField.setText("");
        yesBox.setVisible(false);
        super.fadeIn();
    }

    public void fadeInWithTeam(Team t) {
        // Unlike fadeInWithCode, this fades in first and fills the content afterwards. The code
        // field is hidden but not emptied, which is harmless because onYes prefers currentTeam's
        // code.
        super.fadeIn();
        getBoxText().setText(TranslationManager.translate("textTitleTeamJoinBoxSpecific"), "");
        currentTeam = t;

        codeTextField.setVisible(false);
        image.update(t);
        image.setVisible(true);
        teamName.setVisible(true);
        teamName.setText(t.getTeamName());

        yesBox.setVisible(false);
        messageTextField.setText("");
    }

    public String getCodeText() {
        return codeTextField.getText();
    }

    public String getMessageText() {
        return messageTextField.getText();
    }

    @Override
    public void onYes() {
        String code = codeTextField.getText();
        if (currentTeam != null)
            code = currentTeam.getTeamCode();

        MessageManager.getInstance().sendTeamApply(messageTextField.getText(), code, null);
        // The hook runs after the request is sent and before the base yes handling.
        onTeamRequested();
        super.onYes();
    }

    public void onTeamRequested() {

    }

    public void onTeamRequestDone() {

    }

    public void onTeamRequestFinished() {

    }
}

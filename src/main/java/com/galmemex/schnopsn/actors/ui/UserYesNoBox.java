/*
 * Shows one user in a yes/no dialog: profile picture, name as the title, Elo, games played and
 * last login time. setUser fills the widgets, then reposition lays out the labels in a column to
 * the right of the picture. fadeOut empties the labels.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class UserYesNoBox extends YesNoBox {
    private final ProfileImage profileImage;

    private final SchnopsnLabel eloLabel;
    private final SchnopsnLabel gamesPlayedLabel;
    private final SchnopsnLabel lastOnlineLabel;

    /**
     * Both the ProfileImage constructor and reposition use this value, so the label column follows
     * the picture size.
     */
    float imageSize = 260;

    public UserYesNoBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1000, 800);

        setBoxMargin(400);

        // Setting up the user profile and player info
        profileImage = new ProfileImage(gameDelegate, null, imageSize, "UserYesNoBox");
        profileImage.initNameLabelSmall();

        eloLabel = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);
        eloLabel.setAlignment(Align.left);
        gamesPlayedLabel = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);
        gamesPlayedLabel.setAlignment(Align.left);

        lastOnlineLabel = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);
        lastOnlineLabel.setAlignment(Align.left);

        addActor(profileImage);
        addActor(eloLabel);
        addActor(gamesPlayedLabel);
        addActor(lastOnlineLabel);

        addCancel();
    }

    public void setUser(XMPPUser user) {
        // A null user keeps whatever was shown before.
        if (user == null) {
            return;
        }

        profileImage.update(user);
        boxText.getTitle().setText(user.getName());

        eloLabel.setText(TranslationManager.translate("txtElo") + ": " + user.getElo());
        gamesPlayedLabel.setText(TranslationManager.translate("txtGamesPlayed") + ": " + user.getPlayed());
        // The line break before the formatted date makes this label two lines tall.
        lastOnlineLabel.setText(TranslationManager.translate("txtLastOnline") + ":\n" + SchnopsnUtils.convertDateToFormat(user.getDateLastLogonTime(), "dd.MM.yyyy HH:mm"));

        reposition();
    }

    /**
     * Example with height 800: topMargin is 590 and labelX is 80 + 260 + 40 = 380. labelYStart is
     * 590 − 28 = 562, so games played has its top at 506. Last online has its top at 394, a full
     * row lower, which leaves room for its two-line text. Elo is centred vertically on 562, while
     * the other two hang from the top.
     */
    public void reposition() {
        float leftMargin = 80;
        float topMargin = getHeight() - 210;

        float labelX = leftMargin + imageSize + 40;
        float labelSpacing = 56;
        float labelYStart = topMargin - (labelSpacing / 2);

        eloLabel.setPosition(labelX, labelYStart, Align.left);
        gamesPlayedLabel.setPosition(labelX, labelYStart - labelSpacing, Align.topLeft);
        lastOnlineLabel.setPosition(labelX, labelYStart - labelSpacing * 3, Align.topLeft);

        profileImage.setPosition(leftMargin, topMargin, Align.topLeft);
    }

    public void setBoxTexts(String title, String body) {
        setBoxText(title, body, false);
        // The text block's bottom sits on the box's top edge, so the text appears above the box.
        getBoxText().setPosition(getWidthH(), getHeight(), Align.bottom);
    }

    public void showYes(boolean bVisible) {
        yesButton.setVisible(bVisible);
        if (bVisible) {
            // With both buttons shown, no returns to the left padding; alone it is centred.
            noButton.setPosition(padLeftRight, noButton.getY());
        } else {
            noButton.setPosition(getWidth() / 2 - noButton.getWidth() / 2, noButton.getY());
        }
    }

    @Override
    public void fadeOut() {
        super.fadeOut();

        // YesBox's constructor calls fadeOut before this subclass assigns its labels, so they can
        // still be null here.
        if (eloLabel != null) {
            eloLabel.setText("");
            gamesPlayedLabel.setText("");
            lastOnlineLabel.setText("");
        }
    }
}

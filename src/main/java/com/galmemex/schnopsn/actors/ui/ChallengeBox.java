/*
 * A yes/no dialog for one player, showing their profile picture, name, Elo and star rating, plus
 * either a stake text with a credit amount or a no-stake text. fadeIn(user, state, revanche) fills
 * the box for one of three states and stores the user and state. onYes and onCancel later pass
 * that same pair to confirm and decline, whose bodies are empty here. credits holds the stake that
 * was shown, and bPush, set from outside, makes a YOUR_CHALLENGE fadeIn show those credits instead
 * of the receiver's stake. Both are reset after yes or cancel.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

public class ChallengeBox extends YesNoBox {

    private ProfileImage profileImage;
    private SchnopsnLabel name;
    private SchnopsnLabel elo;
    private SchnopsnLabel noStakeLabel;

    private SchnopsnLabel stakeLabel;
    private CreditLabel creditLabel;
    private XMPPUser xmppUser;

    /**
     * Null means fadeIn accepts any user; setExclusiveUser(null) lifts the restriction.
     */
    private Long exclusiveUser;

    private Rating rating;

    /**
     * Values for state: fadeIn branches on YOUR_CHALLENGE and MY_CHALLENGE, and treats any other
     * value, RECONNECT included, as a reconnect.
     */
    public static int MY_CHALLENGE = 0;
    public static int YOUR_CHALLENGE = 1;
    public static int RECONNECT = 2;

    private int state;

    public long reconnectBummerlId;

    /**
     * Stake shown by the last fadeIn, or a value given through setCredits; reset to 0 after
     * confirm or decline.
     */
    private long credits;

    /**
     * When true, the next YOUR_CHALLENGE fadeIn uses credits as the stake; cleared after yes or
     * cancel.
     */
    private boolean bPush;

    public ChallengeBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1200, 850);

        profileImage = new ProfileImage(gameDelegate, null, 230, "ChallengeBox");
        float pad = 100;
        // Top-left corner of the picture sits 100 units in from the left and top edges of the
        // 1200x850 box.
        profileImage.setPosition(pad, getHeight() - pad, Align.topLeft);
        addActor(profileImage);

        // Row 0 holds the name and row 1, one label height (100) lower, holds the Elo.
        name = getInfoLabel(0, Globals.F_BIG);
        elo = getInfoLabel(1, Globals.F_MEDIUM);
        rating = new Rating(gameDelegate, 1, 50);
        // The star rating starts at the Elo label's left edge, 20 units below that label's bottom
        // edge.
        rating.setPosition(elo.getX(), elo.getY() - 20);

        noStakeLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_DARK);
        // The height spans the gap from the picture's bottom edge down to the top of the no
        // button.
        noStakeLabel.setSize(getWidth() - 300, profileImage.getY() - (noButton.getY() + noButton.getHeight()));
        noStakeLabel.setPosition(getWidthH(), profileImage.getY() - 60, Align.top);

        stakeLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_DARK);
        // Half the no-stake height with the same top edge, leaving room beneath for the credit
        // label.
        stakeLabel.setSize(noStakeLabel.getWidth(), noStakeLabel.getHeight() / 2);
        stakeLabel.setPosition(getWidthH(), profileImage.getY() - 60, Align.top);

        creditLabel = new CreditLabel(gameDelegate, Globals.F_BIG, Globals.C_DARK);

        // Touches on these texts are not taken by the labels themselves.
        noStakeLabel.setTouchable(Touchable.disabled);
        stakeLabel.setTouchable(Touchable.disabled);
        creditLabel.setTouchable(Touchable.disabled);

        addActor(noStakeLabel);
        addActor(stakeLabel);
        addActor(creditLabel);
        addActor(name);
        addActor(elo);
        addActor(rating);

        // The picture was added before the labels, so this puts it back above them in drawing
        // order.
        profileImage.toFront();

        profileImage.enableZoom(10, 2.0f);
    }

    @Override
    public void onYes() {
        super.onYes();
        // confirm runs before credits is reset, so code in confirm can still read getCredits().
        confirm(xmppUser, state);
        credits = 0;
        bPush = false;
    }

    @Override
    public void onCancel() {
        // Only for a reconnect, cancelling also empties the receiver's queued game actions.
        if (state == RECONNECT) {
            MessageReceiver.getInstance().clearGameActionQueue();
        }
        fadeOut();
        decline(xmppUser, state);
        credits = 0;
        bPush = false;
    }

    /**
     * Makes a 700x100 label 50 units right of the picture, with its top at the picture's top minus
     * index*100; for example, index 1 gives a top 100 units lower. The label is also added to the
     * box.
     */
    public SchnopsnLabel getInfoLabel(int index, String style) {
        SchnopsnLabel label = gameDelegate.getAssetManager().getLabel(style, Globals.C_DARK);
        float pad = 50;
        label.setSize(700, 100);
        label.setPosition(profileImage.getX() + profileImage.getWidth() + pad,
                profileImage.getY() + profileImage.getHeight() - label.getHeight() * index, Align.topLeft);
        label.setAlignment(Align.topLeft);
        label.setEllipsis(true);
        addActor(label);
        return label;
    }

    /**
     * Shows either the stake text together with the credit amount, or the no-stake text alone,
     * never both.
     */
    private void setStake(boolean isStake) {
        creditLabel.setVisible(isStake);
        stakeLabel.setVisible(isStake);
        noStakeLabel.setVisible(!isStake);
    }

    public void fadeIn(XMPPUser user, int state, boolean revanche) {
        // While an exclusive user is set, calls for any other user return here, before the state,
        // the user or any text changes.
        if (exclusiveUser != null && user.getId() != exclusiveUser) {
            return;
        }
        this.state = state;
        xmppUser = user;

        int stake;
        // Reset to centered (Align.center is 1) on every call, so the top alignment of the
        // friendly case does not carry over to later calls.
        noStakeLabel.setAlignment(1);
        if (state == YOUR_CHALLENGE) {
            if (revanche) {
                noStakeLabel.setText(TranslationManager.translate("txtOpponentChallengedRevancheText"));
                stakeLabel.setText(TranslationManager.translate("txtOpponentChallengedRevancheStakeText", MessageReceiver.getInstance().getYourStake()));
            } else if (MessageReceiver.getInstance().isIncomingFriendlyChallenge()) {
                noStakeLabel.setText(TranslationManager.translate("txtFriendlyChallengedText"));
                stakeLabel.setText(TranslationManager.translate("txtFriendlyChallengedText"));
                // A friendly challenge uses the same text in both labels and aligns it to the top.
                noStakeLabel.setAlignment(Align.top);
            } else {
                noStakeLabel.setText(TranslationManager.translate("txtOpponentChallengedText"));
                stakeLabel.setText(TranslationManager.translate("txtOpponentChallengedStakeText", MessageReceiver.getInstance().getYourStake()));
            }
            stake = MessageReceiver.getInstance().getYourStake();
            // For example, with bPush true and credits 500, the stake is 500 whatever the receiver
            // reports; the long is cast to int.
            if (bPush) {
                stake = (int) credits;
            }
        } else if (state == MY_CHALLENGE) {
            noStakeLabel.setText(TranslationManager.translate("txtMyChallengedText"));
            stakeLabel.setText(TranslationManager.translate("txtMyChallengedStakeText", user.getCreditsStake()));
            // The stake comes from the user's own offer, cast to int.
            stake = (int) user.getCreditsStake();
        } else {
            noStakeLabel.setText(TranslationManager.translate("txtReconnectChallengedText"));
            stakeLabel.setText(TranslationManager.translate("txtReconnectChallengedStakeText", MessageReceiver.getInstance().getYourStake()));
            stake = MessageReceiver.getInstance().getYourStake();
        }
        // credits now matches the amount about to be displayed.
        credits = stake;

        profileImage.update(user);
        name.setText(user.getName());
        elo.setText(TranslationManager.translate("txtElo") + " " + user.getElo());

        // Zero stars hides the rating widget.
        if (user.getStars() != 0) {
            rating.setVisible(true);
            rating.updateRating(user.getStars());
        } else {
            rating.setVisible(false);
        }

        // A stake of 0 shows only the no-stake text. Otherwise the amount is placed with its top
        // 60 units below the stake label's bottom edge.
        if (stake == 0) {
            setStake(false);
        } else {
            setStake(true);
            creditLabel.initLabel(stake, -1);
            creditLabel.setPosition(getWidthH(), stakeLabel.getY() - 60, Align.top);
        }

        // The box is raised before the fade starts and is raised again through toFrontDelay(200).
        toFront();
        super.fadeIn();
        toFrontDelay(200);
    }

    public void setReconnectBummerlId(long reconnectBummerlId) {
        this.reconnectBummerlId = reconnectBummerlId;
    }

    public long getReconnectBummerlId() {
        return reconnectBummerlId;
    }

    public void setExclusiveUser(Long exclusiveUser) {
        this.exclusiveUser = exclusiveUser;
    }

    /**
     * Empty here; onYes calls it with the user and state stored by the last accepted fadeIn.
     */
    public void confirm(XMPPUser xmppUser, int state) {

    }

    /**
     * Empty here; onCancel calls it after fadeOut, with the stored user and state.
     */
    public void decline(XMPPUser xmppUser, int state) {

    }

    public long getCredits() {
        return credits;
    }

    public void setCredits(long credits) {
        this.credits = credits;
    }

    public boolean isbPush() {
        return bPush;
    }

    /**
     * Has effect only if set before a YOUR_CHALLENGE fadeIn.
     */
    public void setbPush(boolean bPush) {
        this.bPush = bPush;
    }

}

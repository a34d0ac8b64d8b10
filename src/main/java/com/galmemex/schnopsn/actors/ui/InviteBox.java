/*
 * Dialog for challenging another user to a match for a credit stake. fadeIn(user, isRevenge) has
 * to run before a yes or friendly click, because it stores the target user and the revenge flag
 * that both handlers use. It also sets the title, shows exactly one of the two stake sliders with
 * a preset position, and shows the friendly-game buttons only when both sides qualify. onYes reads
 * the stake from the visible slider and either sends the challenge and opens the waiting box, or,
 * when credits are short, goes to free credits or the in-app purchase screen.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.LobbyVisit;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.LinkedList;

public class InviteBox extends Box {

    private SchnopsnLabel title;
    private XMPPUser xmppUser;
    private SchnopsnSlider slider;
    private SchnopsnSlider sliderRevenge;
    private boolean isRevenge;
    private Button friendlyButton;
    private Button friendlyInfoButton;

    public InviteBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, 1400, 900, Globals.BOX_ROUND);

        this.menuScreenDelegate = menuScreenDelegate;

        title = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
        title.setText(TranslationManager.translate("txtChallenge", ""));
        title.setSize(getWidth(), 180);
        title.setPosition(0, getHeight() - 50, Align.topLeft);

        // Both sliders sit in the same spot. fadeIn shows only the one for the current mode, and
        // onYes reads the same one.
        slider = new SchnopsnSlider(gameDelegate, TranslationManager.translate("txtChooseCreditStake"),
                1200, SchnopsnSettingsData.getInstance().getStakeString(), "png/ui/button_credits_up");

        sliderRevenge = new SchnopsnSlider(gameDelegate, TranslationManager.translate("txtChooseCreditStake"),
                1200, SchnopsnSettingsData.getInstance().getStakeStringRevenge(), "png/ui/button_credits_up");

        slider.setPosition(getWidthH(), getHeightH() + 30, Align.center);
        slider.addRedGreen();

        sliderRevenge.setPosition(getWidthH(), getHeightH() + 30, Align.center);
        sliderRevenge.addRedGreen();

        addYes();
        addCancel();

        addActor(title);
        addActor(slider);
        addActor(sliderRevenge);

        friendlyButton = gameDelegate.getAssetManager().getButton("png/ui/friendly_game_up", "png/ui/friendly_game_down");
        friendlyButton.setSize(150, 139);
        // The friendly challenge is sent with stake 0 and the friendly flag set, so it skips the
        // credit check in onYes.
        friendlyButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.logScreen("CREATE_FRIENDLY_GAME_INVITE");
                LobbyVisit.noteAction("invite");
                MessageManager.getInstance().sendMatchChallenge(xmppUser, false, 0L, true);
                menuScreenDelegate.fadeInChallengeWaitingBox(xmppUser);
                fadeOut();
            }
        });
        friendlyButton.setVisible(false);
        addActor(friendlyButton);

        friendlyInfoButton = new SettingInfoButton(gameDelegate, "txtFriendlyGameTitle", "txtFriendlyGameInfo", menuScreenDelegate.getYesBox());
        friendlyInfoButton.setVisible(false);
        addActor(friendlyInfoButton);

        setAutoFadeOut(false);
    }

    @Override
    public void onYes() {
        // The slider index is used to look up the stake list that the slider was built from, so
        // the two must have the same order and length.
        int stake;
        if (isRevenge)
            stake = SchnopsnSettingsData.getInstance().getStakeRevenge().get(sliderRevenge.getMinIndex());
        else
            stake = SchnopsnSettingsData.getInstance().getStake().get(slider.getMinIndex());

        // When credits are short, the box stays open, because fadeOut is called only after a
        // challenge is sent. The purchase screen opens only if checkFreeCredits returns false.
        if (MessageReceiver.getInstance().getMyUser().getCredits() < stake) {
            SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_INVITE");
            if (!menuScreenDelegate.checkFreeCredits((int) MessageReceiver.getInstance().getMyUser().getCredits(), stake)) {
                menuScreenDelegate.fadeInIAP();
            }
        } else {
            JSONObject details = new JSONObject();
            details.put("stake", stake);
            details.put("revenge", isRevenge);
            SchnopsnLog.logScreen("CREATE_GAME_INVITE", details);
            LobbyVisit.noteAction("invite");
            MessageManager.getInstance().sendMatchChallenge(xmppUser, isRevenge, stake);
            menuScreenDelegate.fadeInChallengeWaitingBox(xmppUser);
            fadeOut();
        }

        // The stake is saved even when the challenge was not sent for lack of credits. The next
        // non-revenge fadeIn starts the slider from it.
        if (!isRevenge) {
            SchnopsnLog.i("weiuhre save = " + stake);
            SchnopsnSettingsData.getInstance().setLastCreditsInvite(stake);
            SchnopsnSettingsData.getInstance().savePreferences();
        }
    }

    public void fadeIn(XMPPUser xmppUser, boolean isRevenge) {
        super.fadeIn();

        this.xmppUser = xmppUser;
        this.isRevenge = isRevenge;

        if (isRevenge)
            title.setText(TranslationManager.translate("txtChallengeRevanche", xmppUser.getName()));
        else
            title.setText(TranslationManager.translate("txtChallenge", xmppUser.getName()));

        // Friendly games need a non-revenge challenge, a target whose friend flag is 1, and a
        // version that supports them on both sides.
        boolean friendlyAvailable = !isRevenge
                && xmppUser.getFriend() == 1
                && SchnopsnSettingsData.supportsFriendlyGames(xmppUser.getVersion())
                && SchnopsnSettingsData.supportsFriendlyGames(SchnopsnSettingsData.getInstance().getVersionNumber());

        friendlyButton.setVisible(friendlyAvailable);
        friendlyInfoButton.setVisible(friendlyAvailable);
        // With the friendly option, the yes button moves 190 left of centre. The friendly button
        // goes 60 to its right, and the info button 35 further, vertically centred on the friendly
        // button.
        if (friendlyAvailable) {
            yesButton.setPosition(getWidthH() - 190, 80, Align.bottom);
            friendlyButton.setPosition(yesButton.getX() + yesButton.getWidth() + 60, yesButton.getY());
            friendlyInfoButton.setPosition(
                    friendlyButton.getX() + friendlyButton.getWidth() + 35,
                    friendlyButton.getY() + friendlyButton.getHeight() / 2 - friendlyInfoButton.getHeight() / 2
            );
        } else {
            yesButton.setPosition(getWidthH(), 80, Align.bottom);
        }

        sliderRevenge.setVisible(false);
        slider.setVisible(false);
        if (isRevenge) {
            // A revenge stake starts from the size of the last result's credit change, whatever
            // its sign.
            int credit = (int) Math.abs(MessageReceiver.getInstance().getLastBummerlResult().getCreditChange());
            sliderRevenge.setVisible(true);
            searchForSlidePosition(SchnopsnSettingsData.getInstance().getStakeRevenge(), credit, sliderRevenge);
        } else {
            int credit = SchnopsnSettingsData.getInstance().getLastCreditsInvite();
            SchnopsnLog.i("lastCreditInivte " + credit);

            // A negative saved value falls back to half of our own credits. For example, 1000
            // credits gives a preset of 500.
            if (credit < 0)
                credit = (int) MessageReceiver.getInstance().getMyUser().getCredits() / 2;

            slider.setVisible(true);
            searchForSlidePosition(SchnopsnSettingsData.getInstance().getStake(), credit, slider);
        }

    }

    /**
     * Sets the slider's maximum to the last index whose stake the opponent can afford. The preset
     * becomes the last index that is also no higher than credit. Index 0 is never checked, so it
     * stays reachable. For stakes [10,50,100,500], opponent credits 200 and credit 120, the slider
     * is set to index 1 and then to index 2, and the maximum ends at 2.
     */
    private void searchForSlidePosition(LinkedList<Integer> stake, int credit, SchnopsnSlider slider) {
        slider.updateMaxIndex(0);

        for (int i = 1; i < stake.size(); i++) {
            if (stake.get(i) <= xmppUser.getCredits() && stake.get(i) <= credit) {
                slider.setToIndex(i);
            }

            if (stake.get(i) <= xmppUser.getCredits()) {
                slider.updateMaxIndex(i);
            }
        }
    }


    @Override
    public void fadeOut() {
        // Closing the box also hides the on-screen keyboard.
        super.fadeOut();

        gameDelegate.hideKeyboard(true);
    }
}

package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Round button that starts a game. Given a stake it shows the stake (STAKE). Given a user it
 * shows what can be done with that user: take the credits game the user offers (STAKE), challenge
 * a user who waits for a game (PLAY), or invite an online user (INVITE); with nothing to do it
 * hides itself.
 */
public class CreditButton extends SchnopsnActor {

    public static final int NONE = -1;
    public static final int STAKE = 0;
    public static final int INVITE = 1;
    public static final int PLAY = 2;

    private final CreditButtonListener listener;
    private final Button button;
    private final SchnopsnLabel creditLabel;

    private XMPPUser user;
    private int state = NONE;
    private int stake = 0;

    public CreditButton(GameDelegate gameDelegate, CreditButtonListener listener) {
        super(gameDelegate);
        this.listener = listener;
        button = getAssetManager().getButton("png/ui/roundbutton_credits_v2", "png/ui/roundbutton_v2");
        setSize(button.getWidth(), button.getHeight());
        addActor(button);

        creditLabel = getAssetManager().getLabel(Globals.F_SMALL_BUTTON, Globals.C_WHITE);
        creditLabel.setAlignment(Align.center);
        creditLabel.setSize(getWidth(), getHeight());
        creditLabel.setTouchable(Touchable.disabled);
        addActor(creditLabel);

        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (CreditButton.this.listener != null && state != NONE) {
                    CreditButton.this.listener.clickedButton(user, state, stake);
                }
            }
        });
    }

    /** True when the button has something to offer for this user. */
    public static boolean hasAction(XMPPUser user) {
        return actionState(user) != NONE;
    }

    private static int actionState(XMPPUser user) {
        if (user == null || user.isIgnore() || user.isIgnoredBy()) {
            return NONE;
        }
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        if (me != null && me.getId() == user.getId()) {
            return NONE;
        }
        switch (user.getStatus()) {
            case XMPPUser.STATUS_CREDITS:
                return user.getCreditsStake() > 0 ? STAKE : PLAY;
            case XMPPUser.STATUS_AVAILABLE:
                return PLAY;
            case XMPPUser.STATUS_ONLINE:
                return user.isChallengeEnabled() ? INVITE : NONE;
            default:
                return NONE;
        }
    }

    /** Shows a fixed stake. */
    public void update(int stake) {
        this.user = null;
        this.stake = stake;
        this.state = STAKE;
        creditLabel.setText(Globals.getSuffixNum(stake, 5));
        setVisible(true);
    }

    /** Shows what can be done with this user, or hides the button. */
    public void update(XMPPUser user) {
        this.user = user;
        state = actionState(user);
        switch (state) {
            case STAKE:
                stake = (int) user.getCreditsStake();
                creditLabel.setText(Globals.getSuffixNum(stake, 5));
                break;
            case PLAY:
                stake = (int) user.getCreditsStake();
                creditLabel.setText(TranslationManager.translate("btPlay"));
                break;
            case INVITE:
                stake = 0;
                creditLabel.setText(TranslationManager.translate("optionChallenge"));
                break;
            default:
                stake = 0;
                creditLabel.setText("");
                break;
        }
        setVisible(state != NONE);
    }

    /** Re-reads the shown user from the receiver after an update of that user. */
    public void userUpdated() {
        if (user == null) {
            return;
        }
        XMPPUser live = MessageReceiver.getInstance().getUserInfo(user.getId());
        update(live != null ? live : user);
    }

    /** True while the button shows a stake the user offers. */
    public boolean showsOffer() {
        return user != null && state == STAKE;
    }

    public void setText(String text) {
        creditLabel.setText(text);
    }

    public SchnopsnLabel getCreditLabel() {
        return creditLabel;
    }

    public int getState() {
        return state;
    }

    public int getStake() {
        return stake;
    }
}

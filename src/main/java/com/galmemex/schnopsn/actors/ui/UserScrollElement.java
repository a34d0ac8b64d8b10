/*
 * Builds one 150-unit-tall row of a user list and is reused through a libGDX Pool. The row holds
 * the player's picture and name, a credit button, two badges, achievements, an Elo text, a star
 * rating and a rank award. The constructor places each widget relative to the one before it
 * through alignToRight, starting from the credit button at the right edge. updateUser fills the
 * widgets from an XMPPUser and keeps that user, so taps and presence updates refer to it. reset
 * clears the row before the pool hands it out again.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Pool;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

public class UserScrollElement extends SchnopsnActor implements Pool.Poolable {

    private final ProfileImage profileImage;
    private final Rating rating;
    private final CreditButton creditButton;

    private final Badge gender;
    private final Badge flag;
    private final SchnopsnLabel elo;
    private final Award award;

    private final Image separator;
    private XMPPUser xmppUser;

    private final AchievementSet achievementSet;

    public UserScrollElement(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate,
                             final ProfileImageListener profileImageListener, CreditButtonListener creditButtonListener) {
        super(gameDelegate);

        setSize(Globals.WORLD_WIDTH, 150);

        SchnopsnLabel touch = gameDelegate.getAssetManager().getBigLabelWhite();
        touch.setSize(getWidth(), getHeight());
        touch.setPosition(0, 0);
        // The transparent full-size label is the row's tap area. The listener reads xmppUser when
        // the tap happens, so after updateUser or reset it reports the new user, or null.
        touch.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                profileImageListener.clicked(xmppUser, 0);
            }
        });

        profileImage = new ProfileImage(gameDelegate, profileImageListener, 128, "UserScrollElement");
        profileImage.addNameLabel(Align.left, Globals.EXIT_PAD_X, Globals.F_SMALL_SHADOW, null);
        profileImage.setPosition(Globals.EXIT_PAD_X, getHeightH(), Align.left);

        creditButton = new CreditButton(gameDelegate, creditButtonListener);
        creditButton.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeightH(), Align.right);
        creditButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

            }
        });


        gender = new Badge(gameDelegate, 1);
        gender.setPosition(creditButton.getX() - 30, getHeightH(), Align.right);

        flag = new Badge(gameDelegate, 2);
        alignToRight(flag, gender, Globals.EXIT_PAD_X);

        achievementSet = new AchievementSet(Achievement.TINY, gameDelegate, menuScreenDelegate);
        alignToRight(achievementSet, flag, Globals.EXIT_PAD_X);

        // These nudges run after flag and achievementSet have been aligned, so the shifts of
        // gender and flag do not carry over to the widgets placed from them.
        gender.moveBy(0, -4);
        flag.moveBy(0, -8);

        elo = gameDelegate.getAssetManager().getSmallLabelWhite();
        elo.setText("");
        elo.setAlignment(Align.center);
        elo.setSize(120, getHeight());
        alignToRight(elo, achievementSet, Globals.EXIT_PAD_X);


        rating = new Rating(gameDelegate, 2, 45);
        alignToRight(rating, elo, Globals.EXIT_PAD_X);

        award = new Award(gameDelegate);
        // 99 is only a starting value; updateUser either replaces it or hides the award.
        award.setRank(99);
        alignToRight(award, rating, Globals.EXIT_PAD_X);

        separator = gameDelegate.getAssetManager().getImage("png/ui/white");
        separator.setColor(Globals.C_TRANSPARENT_MEDIUM);
        separator.setSize(getWidth() - 2 * Globals.EXIT_PAD_X, 2);
        separator.setPosition(getWidthH(), 0, Align.bottom);

        // In scene2d, children added later are drawn on top and hit first. touch therefore covers
        // the display widgets, while profileImage and creditButton, added last, stay above it and
        // get their own taps.
        addActor(gender);
        addActor(flag);
        addActor(achievementSet);
        addActor(rating);
        addActor(award);
        addActor(separator);
        addActor(elo);
        addActor(touch);
        addActor(profileImage);
        addActor(creditButton);
    }

    public void updateUser(XMPPUser user) {
        this.xmppUser = user;
        // The award shows only for ranks below 100 other than 0: 42 is shown, while 0 or 100 hide
        // it.
        if (user.getWRank() < 100 && user.getWRank() != 0) {
            award.setVisible(true);
            award.setRank(user.getWRank());
        } else {
            award.setVisible(false);
        }
        // Zero stars hides the rating instead of drawing an empty one.
        if (user.getStars() != 0) {
            rating.setVisible(true);
            rating.updateRating(user.getStars());
        } else {
            rating.setVisible(false);
        }

        // rebind true updates the button unconditionally, because a different user may now be
        // bound to this row.
        updateChallengeButton(true);
        elo.setText(Long.toString(user.getElo()));
        achievementSet.update(user);

        flag.update(user);
        gender.update(user);

        profileImage.update(user);
    }

    public void presenceUpdated() {
        updateChallengeButton(false);
    }

    /**
     * Is false for an empty pooled row, because a user must be bound before a hidden button
     * counts.
     */
    public boolean isButtonHidden() {
        return xmppUser!=null && !creditButton.isVisible();
    }

    /**
     * Works from the freshest copy of the user in MessageReceiver, found by id, or from the stored
     * user if there is none. With rebind false, which is the presence path, the button is left
     * unchanged in two cases: when CreditButton.hasAction finds nothing for the user, or when the
     * button shows an offer and the user is off the match list (that case is logged). Otherwise
     * the button is updated from the live data.
     */
    private void updateChallengeButton(boolean rebind) {
        if (xmppUser == null) {
            return;
        }

        XMPPUser current = MessageReceiver.getInstance().getUserInfo(xmppUser.getId());
        XMPPUser live = current != null ? current : xmppUser;
        if (!rebind && !CreditButton.hasAction(live)) {
            return;
        }
        if (!rebind && creditButton.showsOffer() && !live.isOnMatchList()) {
            RealtimeManager.traceList("KEPTSTAKE",
                    "id=" + live.getId()
                            + " name=" + live.getName()
                            + " status=" + live.getStatus());
            return;
        }
        creditButton.update(live);
    }

    public XMPPUser getXmppUser() {
        return xmppUser;
    }

    public void disposeImageTexture() {
        profileImage.disposeActor();
    }

    @Override
    public void reset() {
        xmppUser = null;

        award.setVisible(false);
        rating.setVisible(false);

        elo.setText("");

        // A pooled row is detached from its parent and reset to the origin and made visible, so
        // whoever takes it next positions and adds it afresh.
        setPosition(0, 0);
        setVisible(true);

        profileImage.disposeActor();
        remove();
    }
}

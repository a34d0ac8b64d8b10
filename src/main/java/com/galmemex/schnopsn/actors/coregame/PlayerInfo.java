/*
 * Shows one player's profile image and name, a points counter and, in online games only, an Elo
 * rating on a score background below the image. Points are kept as a raw count in pointNum; each
 * change goes through updatePoint, which shows the count directly or as the points still missing
 * from 7, depending on the count-direction setting. The update methods fill the profile from a
 * user, from the local player or from the computer, and online they also shorten the name and set
 * the rating.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.ProfileImage;
import com.galmemex.schnopsn.actors.ui.ProfileImageListener;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

public class PlayerInfo extends SchnopsnActor {

    private final ProfileImage profileImage;
    private final SchnopsnLabel points;
    private final SchnopsnLabel elo;
    private int pointNum;
    private final boolean isOnline;
    private final Image scoreBackground;

    public PlayerInfo(GameDelegate gameDelegate, ProfileImageListener profileImageListener, boolean isOnline) {
        super(gameDelegate);
        this.isOnline = isOnline;

        pointNum = 0;

        scoreBackground = getAssetManager().getImage("png/ui/scorelabel");

        float pad = 20f;
        // Profile image size is 100 + 21 = 121.
        float imgSize = 100f + 21f;
        profileImage = new ProfileImage(gameDelegate, profileImageListener, imgSize, "PlayerInfo");
        profileImage.addNameLabel(Align.left, pad, Globals.F_SMALL_SHADOW, null);
        profileImage.getLabel().setWidth(400f);
        profileImage.getLabel().setEllipsis(false);

        setHeight(profileImage.getHeight());

        points = gameDelegate.getAssetManager().getSmallLabelWhite();
        points.setSize(100f, profileImage.getHeight());
        updatePoint();
        alignToLeft(profileImage, points, -400f);

        elo = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);

        // The width ends at the right edge of the points label.
        setWidth(points.getX() + points.getWidth());

        float scoreBackgroundOvershoot = 24f;
        addActor(profileImage);
        addActor(points);
        // The background is 121 + 24 = 145 wide and 26% as tall (about 37.7); the -12 x offset
        // lets it overshoot the image equally on both sides.
        scoreBackground.setSize(imgSize + scoreBackgroundOvershoot, (imgSize + scoreBackgroundOvershoot) * 26f / 100f);
        addActor(scoreBackground);
        scoreBackground.setPosition(-scoreBackgroundOvershoot / 2, -scoreBackgroundOvershoot + 6f);
        scoreBackground.setColor(1f, 1f, 1f, 0.9f);

        addActor(elo);
        // Shows 1999 until setElo replaces it.
        elo.setText("1999");
        elo.setWidth(scoreBackground.getWidth());
        // The rating label spans the background's width, is centred in it, and starts at its
        // vertical middle.
        elo.setPosition(scoreBackground.getX(), scoreBackground.getY() + scoreBackground.getHeight() / 2f);
        elo.setAlignment(Align.center);

        if (!isOnline) {
            elo.setVisible(false);
            scoreBackground.setVisible(false);
        }
    }

    public int getPointNum() {
        return pointNum;
    }

    public void setPoints(int num) {
        SchnopsnLog.i("wueih wueirh setting points to " + num);
        pointNum = num;
        updatePoint();
    }

    /**
     * String.valueOf on a null Long shows the text "null".
     */
    public void setElo(Long eloval) {
        elo.setText(String.valueOf(eloval));
    }

    public void addPoints(int num) {
        pointNum += num;
        updatePoint();
    }

    public void resetPoints() {
        pointNum = 0;
        updatePoint();
    }

    /**
     * When counting down, the display is 7 minus the points, never below 0: 3 points show 4, and 9
     * points show 0.
     */
    private void updatePoint() {
        int num;
        if (!SchnopsnSettingsData.getInstance().isCountDirectionUp()) {
            num = Math.max(7 - pointNum, 0);
        } else {
            num = pointNum;
        }
        points.setText("" + num);
    }

    public void updateComputer() {
        profileImage.updateComputer();
    }

    /**
     * Online, the name is also shortened and the rating shown; offline, only the profile is
     * updated.
     */
    public void updatePlayerInfo(XMPPUser user) {
        profileImage.update(user);
        if (isOnline) {
            updateEloName();
            setElo(user.getElo());
        }
    }

    public void updatePlayerInfoMe() {
        SchnopsnLog.i("update player me");
        profileImage.updateMe();
        if (isOnline) {
            // The rating and name shortening are skipped while no local user is known.
            if (MessageReceiver.getInstance().getMyUser() != null) {
                updateEloName();
                setElo(MessageReceiver.getInstance().getMyUser().getElo());
            }
        }
    }

    public void updateEloName() {
        profileImage.getLabel().setText(getEloName(profileImage.getLabel().getText().toString()));
    }

    public String getPlayerName() {
        return profileImage.getLabel().getText().toString();
    }

    /**
     * Marks the player as AI by adding a single "*"; a name that already ends in "*" is left
     * unchanged.
     */
    public void setNameToPlayerAI() {
        String name = profileImage.getLabel().getText().toString();
        if (!name.endsWith("*")) {
            profileImage.getLabel().setText(name + "*");
        }
    }

    /**
     * Names longer than 16 characters are cut to 13 plus "...", so a 20-character name becomes
     * exactly 16; shorter names are returned unchanged.
     */
    private String getEloName(String name) {
        if (name.length() > 16) {
            name = name.substring(0, 13) + "...";
        }
        return name;
    }
}

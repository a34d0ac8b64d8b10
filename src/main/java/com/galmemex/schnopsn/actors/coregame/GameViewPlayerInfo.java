/*
 * Draws one player's panel during a game: a profile picture, a name box, an Elo box, a team box
 * and a points label, all as children of one scene2d group. The constructor lays out every part
 * once, relative to the profile image. Later calls mostly change text and visibility; setTeamMode
 * and resizeTeamBgForName also rebuild the team background and move the team image, team label and
 * Elo label. Elo visibility depends on isOnline, fixed at construction, and on hideEloForAi, set
 * by updatePlayerInfo, so setTeamMode reflects AI status only when it runs after updatePlayerInfo.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.ProfileImage;
import com.galmemex.schnopsn.actors.ui.ProfileImageListener;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.actors.ui.TeamImage;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

public class GameViewPlayerInfo extends SchnopsnActor {
    private final ProfileImage profileImage;
    private final SchnopsnLabel points;
    private final SchnopsnLabel elo;
    private final SchnopsnLabel nameLabel;
    private final Image nameBgImage;
    private final Image eloBgImage;
    private final TeamImage teamImage;
    private final SchnopsnLabel teamLabel;
    /**
     * Not final because setTeamMode and resizeTeamBgForName remove this actor and replace it with
     * a newly built background.
     */
    private Image teamBgImage;
    private final Image scoreBackground;

    /**
     * Raw points won; the label may show a count down from 7 instead (see updatePoint).
     */
    private int pointNum;

    private final boolean isOnline;
    /**
     * Set only by updatePlayerInfo and read by setTeamMode to keep the Elo hidden for a non-human
     * opponent.
     */
    private boolean hideEloForAi = false;
    private boolean isTeamMode = false;
    /**
     * The Elo box's starting position is kept so normal mode can restore it, and so the team-mode
     * background can sit on the same row.
     */
    private float eloBgInitialX;
    private float eloBgInitialY;
    private float eloHeight;
    private float imgSize;

    /**
     * The name box is top-aligned with the profile image, and the Elo box sits below it with a 5
     * gap. For a profile height of 121, the name box starts at y 63 and the Elo row at 63 - 5 - 58
     * = 0.
     */
    public GameViewPlayerInfo(GameDelegate gameDelegate, ProfileImageListener profilePictureListener, boolean isOnline) {
        super(gameDelegate);
        this.isOnline = isOnline;
        pointNum = 0;

        scoreBackground = getAssetManager().getImage("png/ui/scorelabel");

        float pad = 12f;

        imgSize = 121;
        profileImage = new ProfileImage(gameDelegate, profilePictureListener, imgSize, "GameViewPlayerInfo");
        // The group is as tall as the profile image; the text boxes are stacked inside that
        // height.
        setHeight(profileImage.getHeight());

        float bgPadding = 5;
        float nameHeight = 58;
        eloHeight = 58;

        float nameWidth = 400f;
        float textPaddingName = 12f;
        float textPaddingElo = 24f;

        nameBgImage = gameDelegate.getAssetManager().getNinePatchImage("png/ui/gameViewProfileInfoNameBg", nameWidth, nameHeight, 22, 22, 22, 22);
        nameBgImage.setPosition(profileImage.getWidth() + pad, profileImage.getHeight() - nameHeight, Align.bottomLeft);

        nameLabel = gameDelegate.getAssetManager().getSmallLabelWhite();
        nameLabel.setAlignment(Align.left);
        nameLabel.setEllipsis(true);
        nameLabel.setSize(nameWidth - textPaddingName * 2, nameHeight);
        // With Align.left the y is the label's vertical centre, so the text is centred in the
        // 58-high box at its bottom + 29.
        nameLabel.setPosition(nameBgImage.getX() + textPaddingName, nameBgImage.getY() + (nameHeight / 2), Align.left);


        elo = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);
        // The sample value is measured by pack so the Elo box fits a four-digit number. If the
        // text measures 60, eloTextWidth is 69 and eloWidth is (24 + 69 + 24) * 1.1 = 128.7.
        elo.setText("1999");
        elo.setAlignment(Align.left);
        elo.setWrap(false);
        elo.pack();

        float eloTextWidth = elo.getWidth() * 1.15f;
        float eloWidth = (textPaddingElo + eloTextWidth + textPaddingElo) * 1.1f;

        eloBgImage = gameDelegate.getAssetManager().getNinePatchImage("png/ui/gameViewProfileInfoEloBg", eloWidth, eloHeight, 22, 22, 22, 22);
        eloBgInitialX = profileImage.getWidth() + pad;
        eloBgInitialY = nameBgImage.getY() - bgPadding - eloHeight;
        eloBgImage.setPosition(eloBgInitialX, eloBgInitialY, Align.bottomLeft);

        elo.setSize(eloTextWidth, eloHeight);
        elo.setPosition(eloBgImage.getX() + textPaddingElo, eloBgImage.getY() + (eloHeight / 2f), Align.left);

        //teamImage
        float teamImageSize = eloHeight - 12f;
        // 58 - 12 = 46 gives a 46-square image, leaving 6 above and below when centred in the row.
        teamImage = new TeamImage(gameDelegate, teamImageSize, teamImageSize, null);
        teamImage.initNameLabelMedium(Globals.C_DARK);
        teamImage.setNameLimit(20);
        teamImage.hide();

        //team label and background styled like the elo label and background
        teamLabel = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);
        // Placeholder text; the label keeps a fixed 200 width, so longer team names are cut short
        // with an ellipsis.
        teamLabel.setText("MyTeamName");
        teamLabel.setAlignment(Align.left);
        teamLabel.setEllipsis(true);
        teamLabel.setWrap(false);
        float maxTeamLabelWidth = 200f; //maximum width for team label
        teamLabel.setSize(maxTeamLabelWidth, eloHeight);

        // 12 + 46 + 6 + 200 + 12 = 276 wide: padding, image, a 6 gap, the label and padding.
        float teamBgWidth = textPaddingName + teamImageSize + 6f + maxTeamLabelWidth + textPaddingName;
        teamBgImage = gameDelegate.getAssetManager().getNinePatchImage("png/ui/gameViewProfileInfoEloBg",
                teamBgWidth, eloHeight, 22, 22, 22, 22);
        float teamBgPad = 8f;
        // In normal mode the team box sits on the Elo row, 8 to the right of the Elo box.
        teamBgImage.setPosition(eloBgImage.getX() + eloWidth + teamBgPad, eloBgImage.getY(), Align.bottomLeft);
        teamBgImage.setVisible(false);

        teamImage.setPosition(teamBgImage.getX() + textPaddingName,
                              teamBgImage.getY() + (eloHeight / 2f), Align.left);
        teamLabel.setPosition(teamImage.getX() + teamImageSize + 6f,
                              teamBgImage.getY() + (eloHeight / 2f), Align.left);
        teamLabel.setVisible(false);

        points = gameDelegate.getAssetManager().getSmallLabelWhite();
        points.setSize(100, profileImage.getHeight());
        updatePoint();
        alignToLeft(nameBgImage, points, -15);
        // The group's width ends at the right edge of the points label, wherever alignToLeft has
        // placed it.
        setWidth(points.getX() + points.getWidth());

        // Children are drawn in the order they are added, so each label is drawn over the
        // background added before it.
        addActor(profileImage);
        addActor(nameBgImage);
        addActor(nameLabel);
        addActor(eloBgImage);
        addActor(elo);
        addActor(teamBgImage);
        addActor(teamImage);
        addActor(teamLabel);
        addActor(points);

        float scoreBackgroundOvershoot = 24f;
        // The box is 121 + 24 = 145 wide and 145 * 0.26 = 37.7 high. An x of -12 lets it overhang
        // the 121 image size by 12 on each side, and a y of -18 drops it partly below the group.
        scoreBackground.setSize(imgSize + scoreBackgroundOvershoot, (imgSize + scoreBackgroundOvershoot) * 26f / 100f);
        addActor(scoreBackground);
        scoreBackground.setPosition(-scoreBackgroundOvershoot / 2f, -18);
        scoreBackground.setColor(1.0f, 1.0f, 1.0f, 0.9f);
        scoreBackground.setVisible(false);

        // Offline panels start without Elo; only setDebugMode turns it back on.
        if (!this.isOnline) {
            elo.setVisible(false);
            eloBgImage.setVisible(false);
        }
    }

    public int getPointNum() {
        return pointNum;
    }

    /**
     * Replaces the stored total, unlike addPoints, which adds to it.
     */
    public void setPoints(int num) {
        SchnopsnLog.i("wueih wueirh setting points to " + num);
        pointNum = num;
        updatePoint();
    }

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
     * When the count direction is down, the label shows 7 - pointNum, floored at 0: 3 points show
     * 4 and 9 points show 0. Otherwise it shows the raw total. The label is not bound to the
     * setting, so a changed direction appears only at the next point update.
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
        nameLabel.setText(SchnopsnSettingsData.getInstance().getAIName());
    }

    /**
     * With a null user the name and Elo are left unchanged and hideEloForAi becomes false. A false
     * value does not show the Elo parts again here; setTeamMode or setDebugMode must do that.
     */
    public void updatePlayerInfo(XMPPUser user) {
        profileImage.update(user);

        if(user != null && user.getName() != null) {
            nameLabel.setText(user.getName());
        }

        if (isOnline) {
            // Runs after the name is set, so the new name is truncated to the Elo-mode length.
            updateEloName();

            if (user != null) {
                setElo(user.getElo());
            }
        }

        // Only hides parts; it never makes the Elo parts visible.
        hideEloForAi = (user != null && !user.isHuman());
        if (hideEloForAi) {
            elo.setVisible(false);
            eloBgImage.setVisible(false);
            scoreBackground.setVisible(false);
        }
    }

    /**
     * Uses the user known to MessageReceiver, and falls back to the stored player name when there
     * is none. Without that user no Elo is set, even online.
     */
    public void updatePlayerInfoMe() {
        SchnopsnLog.i("update player me");
        profileImage.updateMe();

        XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
        String name = myUser != null ? myUser.getName() : SchnopsnSettingsData.getInstance().getPlayername();

        nameLabel.setText(name);

        if (isOnline && myUser != null) {
            updateEloName();
            setElo(myUser.getElo());
        }
    }

    public void showTeamForUser(XMPPUser user) {
        updateTeamInfo(user);
    }

    /**
     * The team shows only when the user has a team id, the teams map exists and holds that id, and
     * the team has a non-empty name. Every other path ends at hideTeamInfo.
     */
    private void updateTeamInfo(XMPPUser user) {
        // Check if user has a team and if we can find the team name
        if (user != null && user.getTeam() != null) {
            SchnopsnLog.i("GameViewPlayerInfo - User has team ID: " + user.getTeam());
            // Get team data from MessageReceiver
            if (MessageReceiver.getInstance().getTeams() != null) {
                SchnopsnLog.i("GameViewPlayerInfo - Teams map size: " + MessageReceiver.getInstance().getTeams().size());
                Team team = MessageReceiver.getInstance().getTeams().get(user.getTeam());
                if (team != null) {
                    SchnopsnLog.i("GameViewPlayerInfo - Found team: " + team.getTeamName());
                    if (team.getTeamName() != null && !team.getTeamName().isEmpty()) {
                        showTeamInfo(team);
                        return;
                    }
                } else {
                    SchnopsnLog.i("GameViewPlayerInfo - Team not found in teams map for ID: " + user.getTeam());
                }
            } else {
                SchnopsnLog.i("GameViewPlayerInfo - Teams map is null");
            }
        } else {
            if (user == null) {
                SchnopsnLog.i("GameViewPlayerInfo - User is null");
            } else {
                SchnopsnLog.i("GameViewPlayerInfo - User team is null");
            }
        }

        // If no team found, hide team info
        hideTeamInfo();
    }

    /**
     * Only team mode resizes; in normal mode the fixed 200-wide label and its ellipsis handle long
     * names.
     */
    private void showTeamInfo(Team team) {
        teamImage.update(team);
        teamImage.show();

        String teamName = team.getTeamName();
        SchnopsnLog.i("GameViewPlayerInfo - Setting team label to: " + teamName);
        teamLabel.setText(teamName);

        if (isTeamMode) {
            resizeTeamBgForName(teamName);
        }

        teamLabel.setVisible(true);
        teamBgImage.setVisible(true);
    }

    // Shows a debug team name when offline
    public void setDebugTeamName(String teamName) {
        // Does nothing online. The team image is shown without being updated, so it keeps whatever
        // it showed last.
        if (!isOnline) {
            SchnopsnLog.i("GameViewPlayerInfo - Debug team name: " + teamName);
            teamLabel.setText(teamName);
            teamImage.show();
            if (isTeamMode) {
                resizeTeamBgForName(teamName);
            }
            teamLabel.setVisible(true);
            teamBgImage.setVisible(true);
        }
    }

    // Keep team bg fixed size; adjust label width so text stays inside
    private void resizeTeamBgForName(String teamName) {
        if (!isTeamMode)
            return;

        float nameWidth = 400f;
        float pad = 12f;
        float textPaddingName = 12f;
        float teamImageSize = eloHeight - 12f;

        // Measure text and adjust label width
        teamLabel.setText(teamName);
        teamLabel.pack();
        teamLabel.getWidth();
        // 400 - 12 - 46 - 6 - 12 = 324, the room left for text in the 400-wide background.
        float availableLabelWidth = nameWidth - textPaddingName - teamImageSize - 6f - textPaddingName;
        teamLabel.setSize(availableLabelWidth, eloHeight);

        // re-create nine patch bg at fixed size
        teamBgImage.remove();
        teamBgImage = gameDelegate.getAssetManager().getNinePatchImage(
                "png/ui/gameViewProfileInfoEloBg",
                nameWidth,
                eloHeight,
                22, 22, 22, 22
        );
        addActor(teamBgImage);
        // Same x and y as the Elo box: in team mode the team box takes over the Elo row that
        // setTeamMode hides.
        teamBgImage.setPosition(profileImage.getWidth() + pad, eloBgInitialY, Align.bottomLeft);
        teamBgImage.setColor(1.0f, 1.0f, 1.0f, 0.7f);

        // Reposition image and label within the fixed bg
        teamImage.setPosition(teamBgImage.getX() + textPaddingName,
                              teamBgImage.getY() + (eloHeight / 2f), Align.left);
        teamLabel.setPosition(teamImage.getX() + teamImageSize + 6f,
                              teamBgImage.getY() + (eloHeight / 2f), Align.left);

        // ensure ordering above bg
        teamImage.toFront();
        teamLabel.toFront();
    }

    private void hideTeamInfo() {
        teamImage.hide();
        teamLabel.setVisible(false);
        teamBgImage.setVisible(false);
    }

    /**
     * Maps null to an empty string.
     */
    private String getTeamName(String teamName) {
        return teamName != null ? teamName : "";
    }

    /**
     * Rewrites the shown name in place, truncated by getEloName.
     */
    public void updateEloName() {
        nameLabel.setText(getEloName(nameLabel.getText().toString()));
    }

    /**
     * Returns the label text, which may already be truncated or carry a trailing "*".
     */
    public String getPlayerName() {
        return nameLabel.getText().toString();
    }

    /**
     * The check makes repeated calls add only one "*".
     */
    public void setNameToPlayerAI() {
        String name = nameLabel.getText().toString();
        if (!name.endsWith("*")) {
            nameLabel.setText(name + "*");
        }
    }

    /**
     * Names longer than 16 become the first 13 characters plus "...", also 16 long. A 20-character
     * name becomes 16; a name of exactly 16 is kept.
     */
    private String getEloName(String name) {
        if (name.length() > 16) {
            name = name.substring(0, 13) + "...";
        }
        return name;
    }

    /**
     * In team mode the Elo value moves into the score background under the profile picture, and a
     * 400-wide, semi-transparent team background takes over the Elo row. Leaving team mode
     * rebuilds the 276-wide team box to the right of the Elo box. Both branches end by hiding team
     * info, so showTeamForUser must run after this call for a team to appear.
     */
    public void setTeamMode(boolean teamMode) {
        this.isTeamMode = teamMode;

        if (teamMode) {
            // Hide standard elo backgrounds; team-specific background will appear when team info is set
            eloBgImage.setVisible(false);
            // Show team score background/value only when online and NOT AI (hide vs AI sessions)
            boolean showElo = (isOnline && !hideEloForAi);
            scoreBackground.setVisible(showElo);
            elo.setVisible(showElo);
            // Adjust elo label to match centered background layout
            elo.setAlignment(Align.center);
            // Needed because scoreBackground was added after elo and would otherwise cover it.
            elo.toFront();
            elo.setPosition(scoreBackground.getX() + scoreBackground.getWidth() / 2f,
                            scoreBackground.getY() + scoreBackground.getHeight() / 2f,
                            Align.center);

            // Initialize invisible team background, shown when team info is set
            float nameWidth = 400f;
            float pad = 12f;
            float textPaddingName = 12f;

            teamBgImage.remove();
            teamBgImage = gameDelegate.getAssetManager().getNinePatchImage(
                "png/ui/gameViewProfileInfoEloBg",
                nameWidth,
                eloHeight,
                22, 22, 22, 22
            );
            addActor(teamBgImage);
            // Rebuilt at the name box's width, 400, and placed at the Elo box's start.
            teamBgImage.setPosition(profileImage.getWidth() + pad, eloBgInitialY, Align.bottomLeft);
            teamBgImage.setColor(1.0f, 1.0f, 1.0f, 0.7f); // slightly transparent

            teamImage.toFront();
            teamLabel.toFront();

            // Prepare the layout used when team info appears
            float teamImageSize = teamBgImage.getHeight() - 12f;
            teamImage.setPosition(teamBgImage.getX() + textPaddingName,
                                  teamBgImage.getY() + (teamBgImage.getHeight() / 2f),
                                  Align.left);

            float availableLabelWidth = nameWidth - textPaddingName - teamImageSize - 6f - textPaddingName;
            teamLabel.setSize(availableLabelWidth, eloHeight);
            teamLabel.setPosition(teamImage.getX() + teamImageSize + 6f,
                                  teamBgImage.getY() + (teamBgImage.getHeight() / 2f),
                                  Align.left);

            hideTeamInfo();
        } else {
            // Normal mode: show elo when online AND NOT AI
            boolean showElo = (isOnline && !hideEloForAi);
            eloBgImage.setVisible(showElo);
            elo.setVisible(showElo);
            // Restore left alignment for normal mode
            elo.setAlignment(Align.left);
            // The score background is only used in team mode.
            scoreBackground.setVisible(false);

            // Reset eloBgImage position to original
            float textPaddingElo = 24f;
            eloBgImage.setPosition(eloBgInitialX, eloBgInitialY, Align.bottomLeft);
            elo.setPosition(eloBgImage.getX() + textPaddingElo,
                           eloBgImage.getY() + (eloBgImage.getHeight() / 2f),
                           Align.left);

            // Reset teamBgImage to original size and position
            float textPaddingName = 12f;
            float maxTeamLabelWidth = 200f;
            float teamImageSize = eloHeight - 12f;
            float normalTeamBgWidth = textPaddingName + teamImageSize + 6f + maxTeamLabelWidth + textPaddingName;

            teamBgImage.remove();
            teamBgImage = gameDelegate.getAssetManager().getNinePatchImage("png/ui/gameViewProfileInfoEloBg",
                    normalTeamBgWidth, eloHeight, 22, 22, 22, 22);
            addActor(teamBgImage);
            // Read from the existing Elo box instead of being recomputed from the sample text.
            float eloWidth = eloBgImage.getWidth();
            float teamBgPad = 8f;
            teamBgImage.setPosition(eloBgImage.getX() + eloWidth + teamBgPad, eloBgImage.getY(), Align.bottomLeft);
            teamBgImage.setColor(1.0f, 1.0f, 1.0f, 1.0f); // original color

            teamImage.toFront();
            teamLabel.toFront();

            // Reset teamLabel to original size and positions
            teamLabel.setSize(maxTeamLabelWidth, eloHeight);
            teamImage.setPosition(teamBgImage.getX() + textPaddingName,
                                  teamBgImage.getY() + (eloHeight / 2f),
                                  Align.left);
            teamLabel.setPosition(teamImage.getX() + teamImageSize + 6f,
                                  teamBgImage.getY() + (eloHeight / 2f),
                                  Align.left);

            hideTeamInfo();
        }
    }

    /**
     * Offline only. When enabled it shows a fixed Elo of 1234 in the box that matches the current
     * mode. In team mode it also shows the team of the user held by MessageReceiver, if there is
     * one; otherwise team info is hidden.
     */
    public void setDebugMode(boolean enabled) {
        if (!isOnline) {
            if (isTeamMode) {
                scoreBackground.setVisible(enabled);
            } else {
                eloBgImage.setVisible(enabled);
            }
            elo.setVisible(enabled);


            if (enabled) {
                setElo(1234L);
                if (isTeamMode) {
                    XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
                    if (myUser != null) {
                        updateTeamInfo(myUser);
                    }
                } else {
                    // Hide team for normal debug mode
                    hideTeamInfo();
                }
            } else {
                // Always hide team info when debug mode is off
                hideTeamInfo();
            }
        }
    }
}

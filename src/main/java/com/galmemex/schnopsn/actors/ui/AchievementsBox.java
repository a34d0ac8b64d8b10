/*
 * Shows a popup box for one achievement level: headline, subheading, the level badge and its
 * credit bonus, and, when a next level exists, the same details for that level below a divider
 * line. update fills the texts and badges from the record and picks a layout. For types other than
 * 2 it may switch to a progress animation from the user's current value towards the next level's
 * target. The box also listens for message action 460, which opens it for the own user's newest
 * achievement, reports it and sends a redeem request. It must sit inside a SchnopsnActor parent
 * when layout0 or layout1 runs, since they re-centre the box in it.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.EventReporting;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

public class AchievementsBox extends Box {

    private final SchnopsnLabel headline0;
    private final SchnopsnLabel subheading0;
    private final SchnopsnLabel headline1;
    private final SchnopsnLabel subheading1;
    private final Achievement level0;
    private final Achievement credit0;
    private final Achievement level1;
    private final Achievement credit1;
    private final LevelProgressBar progressBar;
    private final Image line;

    public AchievementsBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1400, 1000, Globals.BOX_ROUND);
        setAutoFadeOut(false);

        addCancel();

        headline0 = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
        headline0.setSize(getWidth(), 80);
        headline0.setText("Level 8 bei Turnieren erreicht!");
        addActor(headline0);

        subheading0 = gameDelegate.getAssetManager().getMediumLabel(Globals.C_DARK);
        subheading0.setSize(getWidth(), 50);
        subheading0.setText("2 Turniersiege, Top 5 bei allen 3 Turnieren");
        addActor(subheading0);
        // The current level badge and its credit badge are BIG so they carry captions; the
        // next-level pair created below is MEDIUM and drawn unreached.
        level0 = new Achievement(gameDelegate, Achievement.BIG, Achievement.REACHED, Achievement.ACHIEVEMENT);
        addActor(level0);

        credit0 = new Achievement(gameDelegate, Achievement.BIG, Achievement.REACHED, Achievement.CREDIT);
        addActor(credit0);
        fadeOutLoading();

        line = gameDelegate.getAssetManager().getImage("png/ui/white");
        line.setSize(getWidth() - 250, 3);
        line.setColor(Globals.C_DARK);
        line.setPosition(getWidthH(), 415, Align.center);
        addActor(line);

        headline1 = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
        headline1.setSize(getWidth(), 50);
        headline1.setText("nächste Levels");
        addActor(headline1);

        subheading1 = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);
        subheading1.setSize(getWidth(), 50);
        subheading1.setText("2 Turniersiege, Top 5 bei allen 3 Turnieren");
        addActor(subheading1);
        level1 = new Achievement(gameDelegate, Achievement.MEDIUM, Achievement.NOT_REACHED, Achievement.ACHIEVEMENT);
        addActor(level1);
        credit1 = new Achievement(gameDelegate, Achievement.MEDIUM, Achievement.NOT_REACHED, Achievement.CREDIT);
        addActor(credit1);

        MessageReceiver.getInstance().addActionReceiver(
                new IMessageActionReceiver() {

                    @Override
                    public int[] getReactions() {
                        return new int[]{460};
                    }

                    @Override
                    public String getReceiverName() {
                        return "ArchievementsBox";
                    }

                    @Override
                    public void actionReceived(int action) {
                        // Opens with initial set to true, so this path never starts the progress
                        // animation. The redeem request carries the level as a Long and the type
                        // as converted by XMPPArchievement.convertFromIntType.
                        if (action == 460) {
                            XMPPArchievement arch = MessageReceiver.getInstance().getLastArchievement();
                            fadeIn(arch, MessageReceiver.getInstance().getMyUser(), true);
                            EventReporting.reportLevel(arch);
                            MessageManager
                                    .getInstance()
                                    .sendRedeemLevel(Long.valueOf(arch.getLevel()),
                                            XMPPArchievement.convertFromIntType(arch
                                                    .getType()));
                        }
                    }
                });

        // The bar is centred and then moved 260 units down by an action, which takes effect during
        // later act calls rather than at once.
        progressBar = new LevelProgressBar(gameDelegate);
        addActor(progressBar);
        alignToCenter(progressBar);
        progressBar.addAction(Actions.moveBy(0, -260));
    }

    /**
     * Full 1000-high layout: the current pair sits at y 630 and the next pair at y 220, moved 50
     * units towards each other, with the divider at 415 between them. Each subheading's top is
     * placed at its headline's bottom so it stacks underneath. Ends by re-centring the box in its
     * parent, which must be a SchnopsnActor.
     */
    private void layout0() {
        box.setSize(1400, 1000);
        setSize(1400, 1000);
        alignToCenter(blackBg);
        level0.setPosition(getWidth() / 3, 630, Align.center);
        credit0.setPosition(2 * getWidth() / 3, 630, Align.center);
        level1.setPosition((getWidth() / 3) + 50, 220, Align.center);
        credit1.setPosition((2 * getWidth() / 3) - 50, 220, Align.center);
        headline0.setPosition(getWidthH(), getHeight() - 70, Align.top);
        subheading0.setPosition(getWidthH(), headline0.getY(), Align.top);
        headline1.setPosition(getWidthH(), 400, Align.top);
        subheading1.setPosition(getWidthH(), headline1.getY(), Align.top);
        headline1.setVisible(true);
        subheading1.setVisible(true);
        level1.setVisible(true);
        credit1.setVisible(true);
        credit0.setVisible(true);
        level0.showText(true);
        line.setVisible(true);
        ((SchnopsnActor) getParent()).alignToCenter(this);
        progressBar.setVisible(false);
    }

    /**
     * Shorter 700-high layout for a record without next levels: the current pair sits 50 units
     * below the vertical middle, and every next-level part and the divider are hidden.
     */
    private void layout1() {
        box.setSize(1400, 700);
        setSize(1400, 700);
        alignToCenter(blackBg);
        level0.setPosition(getWidth() / 3, getHeightH() - 50, Align.center);
        credit0.setPosition(2 * getWidth() / 3, getHeightH() - 50, Align.center);
        headline0.setPosition(getWidthH(), getHeight() - 80, Align.top);
        subheading0.setPosition(getWidthH(), headline0.getY(), Align.top);
        credit0.setVisible(true);
        level0.showText(true);
        headline1.setVisible(false);
        subheading1.setVisible(false);
        level1.setVisible(false);
        credit1.setVisible(false);
        line.setVisible(false);
        progressBar.setVisible(false);
        ((SchnopsnActor) getParent()).alignToCenter(this);
    }

    /**
     * Animation layout: only the current level badge stays, without caption, centred and moved 110
     * units up. The box size is not changed here, so it keeps the 1000-high size from layout0,
     * which update always applies before reaching this method.
     */
    private void layout2() {
        headline1.setVisible(false);
        subheading1.setVisible(false);
        level1.setVisible(false);
        credit1.setVisible(false);
        credit0.setVisible(false);
        level0.showText(false);
        alignToCenter(level0);
        level0.addAction(Actions.moveBy(0, 110));
    }

    /**
     * Shows nothing and only logs when the record, the user or the user details are missing;
     * otherwise refreshes the content and then fades the box in.
     */
    public void fadeIn(XMPPArchievement arch, XMPPUser user, boolean initial) {
        if (arch != null && user != null
                && user.getUserDetails() != null) {
            update(arch, user, initial);
            fadeIn();
        } else {
            SchnopsnLog.v("No Data to show for Archievemnt!");
        }
    }

    /**
     * initial true means a static view. update may also force it to true when the user's value
     * lies outside the range from the current target to the next target.
     */
    public void update(XMPPArchievement arch, XMPPUser user, boolean initial) {
        float vvalue = 0;
        if (arch != null && user != null
                && user.getUserDetails() != null) {
            headline0.setText(arch.getHeading());
            subheading0.setText(arch.getSubheading());
            level0.update(arch);
            credit0.updateCredits(arch.getBonus());
            // Only the first next level is shown; its presence picks layout0, its absence layout1.
            if (arch.getNextLevels() != null
                    && arch.getNextLevels().size() != 0) {
                headline1.setText(TranslationManager.translate("textNextLvl") + ": "
                        + arch.getNextLevels().get(0).getLevel());
                subheading1.setText(arch.getNextLevels().get(0).getSubheading());
                level1.update(arch.getNextLevels().get(0));
                credit1.updateCredits(arch.getNextLevels().get(0).getBonus());
                layout0();
            } else {
                layout1();

            }
            // Value compared against the targets: type 3 uses Bummerl won, 0 the top Elo, 1 total
            // credits won in thousands (250000 credits give 250.0), and any other type stays 0.
            switch (arch.getType()) {
                case 3:
                    vvalue = user.getUserDetails().getBummerlWon();
                    break;
                case 0:
                    vvalue = user.getUserDetails().getTopElo();
                    SchnopsnLog.i("ELO VALUE: " + vvalue);
                    break;
                case 1:
                    vvalue = user.getUserDetails().getCreditsWonTotal() / 1000f;
                    break;

                default:
                    break;
            }
            XMPPArchievement nextLevel = null;
            if (arch.getNextLevels() != null
                    && arch.getNextLevels().size() != 0) {
                nextLevel = arch.getNextLevels().get(0);
            }
            // A value below the current target or above the next target forces initial to true, so
            // the static layout stays; with targets 100 and 200, a value of 250 keeps layout0.
            if (vvalue < arch.getTarget()) {
                SchnopsnLog.v("value " + vvalue + " smaller than "
                        + arch.getTarget() + " for " + user.getName());
                initial = true;
            } else if (nextLevel != null
                    && vvalue > nextLevel.getTarget()) {
                SchnopsnLog.v("value " + vvalue + " bigger than "
                        + nextLevel.getTarget() + " for " + user.getName());
                initial = true;
            }
            // The animation runs only for types other than 2, when not initial and when a next
            // level exists; with targets 100 and 200 and a value of 150, the box switches to
            // layout2 and the progress bar is handed 150.
            if (arch.getType() != 2 && !initial
                    && nextLevel != null
                    && user.getUserDetails() != null) {
                layout2();
                line.setVisible(false);
                progressBar.fadeIn(arch, nextLevel, vvalue);
            }
        }
    }

}

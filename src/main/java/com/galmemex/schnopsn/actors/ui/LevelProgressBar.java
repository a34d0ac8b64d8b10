/*
 * Draws an animated progress bar between two achievement targets, with a badge, a target label and
 * a bonus text at each end. The constructor lays out a fixed set of child actors once. Each fadeIn
 * call resets the bar and the value marker to their start and fills the labels from the two
 * achievements. It then maps the value to a bar fraction and starts three parallel sineOut
 * actions: the marker moves, the bar widens, and the nested CountAction counts the value label up
 * from the start target.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

public class LevelProgressBar extends SchnopsnActor {
    private final Image background;
    private final Image bar;
    private final Image barIndicator;

    private final Table valueContainer;
    private final Table fromContainer;
    private final Table toContainer;
    private final SchnopsnLabel valueLabel;
    private final SchnopsnLabel fromLabel;
    private final SchnopsnLabel toLabel;

    private final float backgroundPadX = 30;
    private final float backgroundPadY = 10;

    private final Achievement fromBadge;
    private final Achievement toBadge;

    private final Image coinImg1;
    private final Image coinImg2;

    private final SchnopsnLabel text;
    private final SchnopsnLabel text2;

    private final float width = 900;
    private final float height = 108;
    /**
     * Fraction of real progress below which fadeIn pads the value label on the left and uses a
     * smaller marker offset; the matching limit at the right end, 0.94, is written inline there.
     */
    private final float textShiftLimit = 0.04f;

    public LevelProgressBar(GameDelegate gameDelegate) {
        super(gameDelegate);

        TextureRegion progressbarRegion = getAssetManager().getTextureRegion("png/ui/progressbar");

        // A missing texture gives an empty Image of the same size, so the bar still takes part in
        // layout and in the size animation but draws nothing.
        if (progressbarRegion == null) {
            SchnopsnLog.iStrange("LevelProgressBar: progressbar texture region is null, using fallback");
            bar = new Image();
            bar.setSize(150, 200);
        } else {
            // Only the right 80 pixels form a fixed cap and the rest stretches horizontally, so
            // sizeTo in fadeIn widens the bar body without distorting its end.
            NinePatch ninePatch = new NinePatch(progressbarRegion, 0, 80, 0, 0);
            bar = new Image(ninePatch);
            bar.setSize(150, 200);
        }

        background = getAssetManager().getNinePatchImage("png/ui/bar_background", width, height, 26, 26, 0, 0);
        background.setPosition(15, 5);
        bar.setPosition(31, -40);
        barIndicator = gameDelegate.getAssetManager().getImage("png/ui/bar_indicator");
        valueLabel = gameDelegate.getAssetManager().getMediumLabel(Color.BLACK);
        valueLabel.setWidth(100);
        valueLabel.setAlignment(Align.center);
        valueLabel.setWrap(false);

        valueContainer = new Table();
        valueContainer.align(Align.center);
        valueContainer.setSize(100, 115);
        valueContainer.add(valueLabel);
        valueContainer.row();
        valueContainer.add(barIndicator);
        valueContainer.setPosition(120, bar.getY() + 180);

        fromBadge = new Achievement(gameDelegate, Achievement.LARGE, Achievement.NOT_REACHED, Achievement.ACHIEVEMENT);
        toBadge = new Achievement(gameDelegate, Achievement.LARGE, Achievement.NOT_REACHED, Achievement.ACHIEVEMENT);

        fromContainer = new Table();
        toContainer = new Table();
        fromContainer.setSize(100, 70);
        toContainer.setSize(100, 70);

        fromLabel = gameDelegate.getAssetManager().getAlignLabel("from", Align.right, Globals.F_MEDIUM, Color.BLACK);
        fromContainer.add(fromLabel);
        toLabel = gameDelegate.getAssetManager().getAlignLabel("to", Align.right, Globals.F_MEDIUM, Color.BLACK);
        toContainer.add(toLabel);
        fromContainer.setPosition(80, -120);
        toContainer.setPosition(950, -110);

        text = gameDelegate.getAssetManager().getMediumLabel(Globals.C_GREEN);
        text.setPosition(45, bar .getY() + 220);
        addActor(text);
        text2 = gameDelegate.getAssetManager().getMediumLabel(Globals.C_GREEN);
        text2.setPosition(965, bar.getY() + 220);
        addActor(text2);

        fromBadge.disableDecoration();
        toBadge.disableDecoration();

        coinImg1 = gameDelegate.getAssetManager().getImage("png/ui/credit");
        coinImg2 = gameDelegate.getAssetManager().getImage("png/ui/credit");

        fromContainer.add(coinImg1).size(50, 50).padLeft(10);
        toContainer.add(coinImg2).size(50, 50).padLeft(10);

        fromBadge.setPosition(-100, -40);
        toBadge.setPosition(780, -40);

        addActor(background);
        addActor(bar);
        addActor(fromBadge);
        addActor(toBadge);
        addActor(valueContainer);
        addActor(fromContainer);
        addActor(toContainer);

        bar.setAlign(Align.left);
        background.setAlign(Align.left);

        setWidth(width + 90);
        setHeight(height);
    }

    public void fadeIn(XMPPArchievement from, XMPPArchievement to, float toValue) {
        super.fadeIn();
        float minThresh = 0.15f;
        float maxThresh = 0.99f;
        float time = 1.2f;

        // Restores the starting width and marker position so each fadeIn animates from the left
        // end rather than from wherever a previous animation stopped.
        bar.setSize(150, 200);
        valueContainer.setPosition(120, bar.getY() + 185);

        SchnopsnLog.i("LEVEL PROGRESS BAR FROM: " + from.getTarget() + " TO: " + to.getTarget() + " VAL: " + toValue);

        fromLabel.setText(Integer.toString(from.getTarget()));
        toLabel.setText(Integer.toString(to.getTarget()));

        String suffix = "";

        // The choice depends only on to's bonus. At 100000 or more, both texts are cut by integer
        // division, so a bonus of 250000 becomes 250 with a K appended.
        if (to.getBonus() < 100000) {
            text.setText("+" + SchnopsnUtils.formatBigNumber((long) from.getBonus()));
            text2.setText("+" + SchnopsnUtils.formatBigNumber((long) to.getBonus()));
        } else {
            text.setText("+" + SchnopsnUtils.formatBigNumber((long)from.getBonus() / 1000) + "K");
            text2.setText("+" + SchnopsnUtils.formatBigNumber((long)to.getBonus() / 1000) + "K");
        }

        float targetFact = 1;

        // For credit goals the labels and the counted value are shown scaled. fact is 1 unless
        // to's target is at least 10000, and then it is 1000 with suffix M. Example: targets 15000
        // and 20000 with toValue 17500 show 15M and 20M and count from 15 to 17, since the cast
        // truncates 17.5.
        if (from.getType() == XMPPArchievement.CREDIT) {
            suffix = "K";
            float fact = 1;
            if (to.getTarget() >= 10000) {
                fact = fact * 1000;
                suffix = "M";
            }

            fromLabel.setText((int) (from.getTarget() / fact) + suffix);
            toLabel.setText((int) (to.getTarget() / fact) + suffix);
            coinImg1.setVisible(true);
            coinImg2.setVisible(true);

            toValue /= fact;
            // targetFact carries the same scale to the start value, so both ends of the ratio
            // below are in scaled units.
            targetFact /= fact;

        } else {
            coinImg1.setVisible(false);
            coinImg2.setVisible(false);
        }

        // Fraction of the way from from's target to to's target. The scale cancels out, so credit
        // and other goals give the same ratio.
        float realProgress = (toValue - from.getTarget() * targetFact) / ((to.getTarget() * targetFact) - (from.getTarget() * targetFact));
        // Maps the ratio onto 0.15..0.99 of the bar width, so the bar is never drawn empty.
        // Example: targets 1000 and 2000 with value 1500 give 0.5, then 0.5*0.84+0.15 = 0.57,
        // which is a 513 px bar grown over 0.684 s.
        float progress = (realProgress * (maxThresh - minThresh)) + minThresh;

        SchnopsnLog.i("PROGRESS BAR PROGRESS: " + progress + " Real: " + realProgress);

        fromBadge.update(from);
        toBadge.update(to);

        String prefix = "";
        int shift = 40;

        // Near either end the centered value label is padded with spaces on one side and the
        // marker offset changes, which moves the digits inward from the bar edge.
        if (realProgress < textShiftLimit) {
            prefix = "     ";
            shift = 30;
        }

        if (realProgress > 0.94f) {
            suffix += "    ";
            shift = 75;
        }

        // All three actions share the duration progress*time, so a shorter advance also animates
        // faster, and the marker, bar and count finish together.
        valueContainer.addAction(Actions.moveTo((progress * width) - shift, valueContainer.getY(), progress * time, Interpolation.sineOut));
        bar.addAction(Actions.sizeTo(progress * width, bar.getHeight(), progress * time, Interpolation.sineOut));
        valueLabel.addAction(new CountAction((int) (from.getTarget() * targetFact), (int) (toValue), valueLabel, progress * time, Interpolation.sineOut, suffix, prefix));
    }

    /**
     * Action that rewrites a label each frame with an integer eased from from to to, wrapped in
     * prefix and suffix.
     */
    static class CountAction extends Action {
        private final int from;
        private final int to;
        private final Interpolation interpolation;
        private final SchnopsnLabel text;
        private final String suffix;
        private final String prefix;
        private final float time;
        private float elapsed;

        public CountAction(int from, int to, SchnopsnLabel actor, float time, Interpolation interpolation, String suffix, String prefix) {
            text = actor;
            this.from = from;
            this.to = to;
            this.time = time;
            this.interpolation = interpolation;
            elapsed = 0;
            this.suffix = suffix;
            this.prefix = prefix;

            // Shows the start value at once, so the label is filled before the first act.
            text.setText(prefix + from + suffix);
        }

        public boolean act(float delta) {
            elapsed += delta;

            // Clamped to 1 so the last frame shows exactly to. Returning true ends the action, and
            // libGDX then removes it from the actor.
            float progress = Math.min(1, elapsed / time);
            text.setText(prefix + (from + (int) (interpolation.apply(progress) * (to - from))) + suffix);

            return progress >= 1;
        }
    }
}

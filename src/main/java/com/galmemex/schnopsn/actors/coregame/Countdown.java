/*
 * Draws the player's turn clock and a second clock counting the time left before an automatic
 * takeover, and fires countdownEnd when the turn time runs out. act lowers the turn time only
 * while the clock is enabled, but lowers a remaining value shared through MessageReceiver on every
 * frame. A frame that redraws the turn digits skips the takeover label. Each expiry shortens the
 * next turn through penaltyTimer, rewardTimer lengthens it again up to the configured time, and
 * restartTimer starts each turn from the current initial time. In AI test and friendly games the
 * actor hides itself and does nothing.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

public class Countdown extends SchnopsnActor {

    private Label label;
    private Label labelAI;
    private Label explainLabel;

    /**
     * Starting seconds of each turn; penalty and reward rescale it, and the change takes effect at
     * the next restart.
     */
    private float initTime;
    /**
     * The turn digits appear only once the remaining time falls below this value.
     */
    private float initVisibleTime;
    private float time = 0; // in seconds

    /**
     * Whole second currently displayed; act redraws only when the rounded-up remaining time
     * differs from it.
     */
    private int showTime;
    private boolean isEnabled;
    private boolean wasNotified;
    private int defaultInitVisibleTime = 10;

    public Countdown(GameDelegate gameDelegate) {
        super(gameDelegate);
        label = gameDelegate.getAssetManager().getNativeLabel(Globals.F_BIG_NUM, Globals.C_WHITE);
        label.setSize(300, 300);

        labelAI = gameDelegate.getAssetManager().getNativeLabel(Globals.F_BIG, Globals.C_DARK);
        labelAI.setSize(300, 300);

        explainLabel = gameDelegate.getAssetManager().getNativeLabel(Globals.F_MEDIUM, Globals.C_DARK);
        explainLabel.setSize(750, 100);

        setSize(label.getWidth(), label.getHeight());

        setOrigin(getWidthH(), getHeightH());

        explainLabel.setText(TranslationManager.translate("txtTimeUntilTakeover"));

        addActor(label);
        addActor(explainLabel);
        addActor(labelAI);

        labelAI.setPosition(label.getX(), label.getY() + 210);
        explainLabel.setPosition(labelAI.getX() -225, labelAI.getY() + 170);

        explainLabel.setVisible(false);
        labelAI.setVisible(false);

        restartTimer();

        resetInitTime();
        initVisibleTime = defaultInitVisibleTime;

        wasNotified = false;
    }

    private void resetInitTime() {
        initTime = SchnopsnSettingsData.getInstance().getCountDownTime().longValue();
    }

    public void penaltyTimer() {
        // Shrinks by 40% with a floor of 10: 30 becomes 18, while 12 would give 7 and is raised to
        // 10.
        initTime = Math.max(Math.round(initTime * 0.6f), 10);
        // Keeps the visible threshold below the new start, capped at 10, so the digits never show
        // from the very first second.
        initVisibleTime = Math.min(initTime - 1, defaultInitVisibleTime);
        SchnopsnLog.i("penaltyTimer = " + initTime);
    }

    public void rewardTimer() {
        // Grows by 60% but never past the configured time: 10 becomes 16.
        initTime = Math.min(Math.round(initTime * 1.6f), SchnopsnSettingsData.getInstance().getCountDownTime().longValue());
        initVisibleTime = Math.min(initTime - 1, defaultInitVisibleTime);
        SchnopsnLog.i("rewardTimer = " + initTime);
    }

    public void restartTimer() {
        time = initTime;
        showTime = (int) initTime;
        wasNotified = false;
        updateLabel();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (MessageReceiver.getInstance().isAiTestGameActive() || MessageReceiver.getInstance().isFriendlyGameActive()) {
            if (isVisible()) {
                this.setVisible(false);
            }

            return;
        }

        double t = MessageReceiver.getInstance().getAiRemain();
        // Ticks down every frame, even while the turn clock is disabled.
        MessageReceiver.getInstance().setAiRemain(t - delta);
        int realRemain = (int) MessageReceiver.getInstance().getAiRemain();
        boolean bLabelShown = false;

        if (isEnabled) {

            time -= delta;
            // Effectively rounds up: 4.3 seconds left shows 5, and 0 appears only after time has
            // gone negative.
            int tryShowTime = (int) (time + 1);

            if (tryShowTime != showTime) {
                toFront();
                showTime = tryShowTime;
                bLabelShown = updateLabel();

                // Two warnings, five seconds before the digits appear and when they do; with a
                // threshold of 10 that is at 15 and at 10.
                if(tryShowTime == (int) (initVisibleTime + 5) || tryShowTime == (int) (initVisibleTime)) {
                    if (SchnopsnSettingsData.getInstance().isVibrateEnabled()) {
                        if (!MessageReceiver.getInstance().isAiTestGameActive() && !MessageReceiver.getInstance().isFriendlyGameActive()) //prevent vibration in friendly games/AI games
                            Gdx.input.vibrate(200);
                    }
                }

                // The flag limits the expiry to once per restart, even though time keeps falling.
                // The penalty runs first, so countdownEnd already sees the shortened next turn.
                if(time < 0 && !wasNotified) {
                    wasNotified = true;
                    penaltyTimer();
                    countdownEnd();
                }

            }
        }


        // Sent once, on the step from a positive value down to 0, also in a frame where the turn
        // clock digits were redrawn. A cast truncates toward zero, so 0.99 and -0.5 both read 0.
        if ((int) t != realRemain && t > 0 && realRemain == 0) {
            MessageManager.getInstance().sendPollMessage(true, "COUNTDOWNSPLIT", null);
        }

        if (!bLabelShown) {

            // Acts only when the whole-second part changes.
            if ((int) t != realRemain) {
                if (t > 0) {
                    SchnopsnLog.v("AI REMAIN IS " + realRemain);
                }

                // Shows the takeover seconds only within the window the receiver reports;
                // otherwise hides them.
                if (realRemain >= 0 && realRemain <= MessageReceiver.getInstance().getAiShowtime()) {
                    updateAILabel(realRemain);
                } else {
                    removeAILabel();
                }
            }

        }
    }

    public void disableCountdown() {
        SchnopsnLog.i(32, "disable countdown");

        setVisible(false);
        isEnabled = false;
    }

    public void enableCountdown() {
        // never activate clock in test game or a friendly game against another player!
        if (MessageReceiver.getInstance().isAiTestGameActive() || MessageReceiver.getInstance().isFriendlyGameActive()) {
             SchnopsnLog.i("enable countdown skipped (aiTestGame/friendlyGame)");
        } else {
            SchnopsnLog.i(32, "enable countdown");

            setVisible(true);
            isEnabled = true;
        }
    }

    public void updateAILabel(int t) {
        setVisible(true);
        labelAI.setVisible(true);
        label.setVisible(false);
        labelAI.setText("" + t);
        explainLabel.setVisible(true);
    }

    public void removeAILabel() {
        labelAI.setVisible(false);
        explainLabel.setVisible(false);
    }

    @SuppressWarnings("SuspiciousIndentAfterControlStatement")
    public boolean updateLabel() {

        // Digits show only below the visible threshold while the displayed second is not negative.
        // Returning true lets act skip the takeover label in this frame.
        if (initVisibleTime > time && showTime >= 0) {
            explainLabel.setVisible(false);
            labelAI.setVisible(false);
            label.setText("" + showTime);
            label.setVisible(true);
            // Transform is needed for the pulse to scale the labels; it is switched off again when
            // the pulse ends 0.3 seconds later.
            setTransform(true);
            addAction(Actions.sequence(Actions.scaleTo(1.5f, 1.5f, .2f), Actions.scaleTo(1f, 1f, .1f),
                    new RunAction() {
                            @Override
                            public void run() {
                                    Countdown.this.setTransform(false);
                            }
            }
            ));
            return true;
        } else
            label.setVisible(false);

        return false;
    }

    /**
     * Called once per expiry, after penaltyTimer has already run.
     */
    public void countdownEnd() {
        // meant to be overridden
    }


    /**
     * Takes effect immediately in updateLabel, whereas setInitTime only changes what the next
     * restartTimer starts from.
     */
    public void setInitVisibleTime(float initVisibleTime) {
        this.initVisibleTime = initVisibleTime;
    }

    public void setInitTime(float initTime) {
        this.initTime = initTime;
    }
}

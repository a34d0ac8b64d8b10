package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Asks the player to rate the app with one to five stars. Yes sends the chosen rating to the
 * listener (four or five stars also go on to the store) and closes; yes without a star does
 * nothing. No, back or a tap outside close the box and report rate 0.
 */
public class RateAppBox extends YesNoBox {

    /** Told once per showing: the stars chosen (0 = closed without rating) and whether they go to the store. */
    public interface RateAppListener {
        void afterRatingAction(int rate, boolean toStore);
    }

    private static final int MAX_STARS = 5;
    /** Ratings from this number of stars on are passed on to the app store. */
    private static final int STORE_FROM = 4;

    private final Button[] stars = new Button[MAX_STARS];
    private RateAppListener listener;
    private int rate;

    public RateAppBox(GameDelegate gameDelegate, float width, float height) {
        super(gameDelegate, width, height);

        setBoxText(TranslationManager.translate("txtRateAppTitle"), TranslationManager.translate("txtRateAppText"));
        getBoxText().setPosition(getWidthH(), getHeight() - 50, Align.top);

        float gap = 30f;
        float starWidth = 0;
        for (int i = 0; i < MAX_STARS; i++) {
            final int value = i + 1;
            stars[i] = getAssetManager().getBigTextButton(String.valueOf(value),
                    "png/ui/button_11_v2_up", "png/ui/button_11_v2_down", "png/ui/button_11_v2_down");
            starWidth = stars[i].getWidth();
            stars[i].addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    setRate(value);
                }
            });
            addActor(stars[i]);
        }
        // The row of stars is centred between the text and the buttons.
        float rowWidth = MAX_STARS * starWidth + (MAX_STARS - 1) * gap;
        float starY = padBottom + yesButton.getHeight() + 40;
        for (int i = 0; i < MAX_STARS; i++) {
            stars[i].setPosition(getWidthH() - rowWidth / 2 + i * (starWidth + gap), starY, Align.bottomLeft);
        }

        // Yes without a chosen star keeps the box open.
        setAutoFadeOut(false);
        setVisible(false);
    }

    public void setListener(RateAppListener listener) {
        this.listener = listener;
    }

    /** Marks the first value stars as chosen. */
    private void setRate(int value) {
        rate = value;
        for (int i = 0; i < MAX_STARS; i++) {
            stars[i].setChecked(i < value);
        }
    }

    @Override
    public void fadeIn() {
        if (!isVisible() || fadingOut) {
            setRate(0);
        }
        super.fadeIn();
    }

    @Override
    public void onYes() {
        super.onYes();
        if (rate <= 0) {
            return;
        }
        SchnopsnLog.logScreen("RATEME_BOX_RATED_" + rate);
        int chosen = rate;
        fadeOut();
        if (listener != null) {
            listener.afterRatingAction(chosen, chosen >= STORE_FROM);
        }
    }

    @Override
    public void onCancel() {
        super.onCancel();
        SchnopsnLog.logScreen("RATEME_BOX_CLOSED");
        if (listener != null) {
            listener.afterRatingAction(0, false);
        }
    }
}

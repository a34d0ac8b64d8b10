/*
 * A dialog offering four mute durations in a 2x2 grid, plus a cancel button. showFor stores the
 * listener, sets title and body, and fades the box in. A duration button fades the box out and
 * then reports its minutes to that listener. Cancel only fades out and never calls the listener.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

public class MuteDurationBox extends Box {

    //duration value meaning the mute never expires
    public static final int UNLIMITED = -1;

    public interface DurationListener {
        /**
         * minutes is 60, 1440 or 10080, or UNLIMITED.
         */
        void onDuration(int minutes);
    }

    private DurationListener listener;

    private static final float BOX_W = 980f;
    private static final float BOX_H = 900f;

    public MuteDurationBox(GameDelegate gameDelegate) {

        super(gameDelegate,BOX_W,BOX_H, Globals.BOX_ROUND);

        addBoxText();

        //2x2 grid
        float xL = getWidth() * 0.26f;
        // Button centres sit at 26% and 74% of the width: 254.8 and 725.2 for the 980-wide box.
        float xR = getWidth() * 0.74f;
        float yTop = 460f;
        float yBot = 300f;

        addDurationButton(TranslationManager.translate("muteDuration1Hour"),60, xL, yTop);
        // 24 * 60 = 1440 minutes.
        addDurationButton(TranslationManager.translate("muteDuration24Hours"),24 * 60, xR, yTop);
        // 7 * 24 * 60 = 10080 minutes.
        addDurationButton(TranslationManager.translate("muteDuration7Days"),7 * 24 * 60, xL, yBot);
      //unlimited duration
        addDurationButton(TranslationManager.translate("muteDurationUnlimited"), UNLIMITED, xR, yBot);

        Button btnCancel = getAssetManager().getButton("png/ui/button_decline_up", "png/ui/button_decline_down");
        btnCancel.setPosition(getWidthH(), 75f, Align.bottom);
        btnCancel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
            }
        });
        addActor(btnCancel);

        // The box stays hidden until showFor fades it in.
        setVisible(false);
    }

    private void addDurationButton(String text, final int minutes, float x, float y) {
        SchnopsnTextButton btn = getAssetManager().getSmallTextButton(text, "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        btn.setPosition(x, y, Align.center);
        btn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
              //capture the listener before dismissing the box, then report
                final DurationListener l = listener;
                fadeOut();
                // If showFor was given null, the button just closes the box.
                if (l != null) l.onDuration(minutes);
            }
        });
        addActor(btn);
    }

    public void showFor(String title, String body, DurationListener durationListener) {
        // Each call replaces the listener, and the old one stays stored after the box closes until
        // the next call.
        listener = durationListener;
        setBoxText(title, body, false);
        // The text is positioned after it is set, with its top 60 below the box's top edge.
        boxText.setPosition(getWidthH(), getHeight() - 60f, Align.top);
        fadeIn();
    }
}

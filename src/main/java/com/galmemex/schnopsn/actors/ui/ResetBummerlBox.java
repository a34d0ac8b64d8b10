package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Resets the offline bummerl counters (the won/lost history shown next to the score and the total
 * points) per computer opponent. Every opponent has a tick; yes clears the ticked ones and saves,
 * no closes without change.
 */
public class ResetBummerlBox extends YesNoBox {

    /** Levels in the order of the rows: Coco, Mundl, Einstein, Neuron. */
    private static final int[] LEVELS = {
            SchnopsnSettingsData.AI_EASY, SchnopsnSettingsData.AI_MEDIUM, SchnopsnSettingsData.AI_HARD, SchnopsnSettingsData.AI_MAX
    };
    private static final String[] NAMES = {
            SchnopsnSettingsData.aiEasyName, SchnopsnSettingsData.aiMediumName, SchnopsnSettingsData.aiMediumHard, SchnopsnSettingsData.aiMaxName
    };

    private final CheckBox[] checks = new CheckBox[LEVELS.length];

    public ResetBummerlBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, 1000, 900);
        this.menuScreenDelegate = menuScreenDelegate;

        setBoxText(TranslationManager.translate("txtResetBummerlTitle"), TranslationManager.translate("txtResetBummerlText"), true);
        getBoxText().setPosition(getWidthH(), getHeight() - 60, Align.top);

        // Two columns of two rows between the text and the buttons.
        float[] xs = {180, getWidthH() + 80};
        float[] ys = {420, 300};
        for (int i = 0; i < LEVELS.length; i++) {
            final CheckBox check = new CheckBox(gameDelegate, LEVELS[i]);
            check.setPosition(xs[i % 2], ys[i / 2], Align.left);

            SchnopsnLabel name = getAssetManager().getMediumLabel(Globals.C_DARK);
            name.setText(NAMES[i]);
            name.setAlignment(Align.left);
            name.setSize(name.getPrefWidth(), check.getHeight());
            alignToLeft(check, name, 20);

            // Both the tick and the name toggle the row.
            ClickListener toggle = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    check.setChecked(!check.isChecked());
                }
            };
            check.addListener(toggle);
            name.addListener(toggle);

            checks[i] = check;
            addActor(check);
            addActor(name);
        }

        setAutoFadeOut(false);
        addCancel();
    }

    @Override
    public void fadeIn() {
        if (!isVisible() || fadingOut) {
            for (CheckBox check : checks) {
                check.setChecked(true);
            }
        }
        super.fadeIn();
    }

    /** Clears the counters of the ticked opponents; with none ticked the box stays open. */
    @Override
    public void onYes() {
        super.onYes();
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        boolean any = false;
        for (CheckBox check : checks) {
            if (!check.isChecked()) {
                continue;
            }
            any = true;
            int level = check.getKey();
            if (level == SchnopsnSettingsData.AI_EASY) {
                data.resetBummerlAIEasy();
            } else if (level == SchnopsnSettingsData.AI_MEDIUM) {
                data.resetBummerlAIMedium();
            } else if (level == SchnopsnSettingsData.AI_MAX) {
                data.resetBummerlAIMax();
            } else {
                data.resetBummerlAIHard();
            }
            SchnopsnLog.i("bummerl counter reset for level " + level);
        }
        if (!any) {
            return;
        }
        // The reset methods do not save themselves.
        data.savePreferences();
        fadeOut();
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtResetBummerlDoneTitle"),
                TranslationManager.translate("txtResetBummerlDoneText"), null, "Settings.resetBummerl");
    }
}

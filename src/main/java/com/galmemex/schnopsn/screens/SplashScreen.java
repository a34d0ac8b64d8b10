/*
 * Shows a background and a progress bar while the asset manager loads, and moves to the home
 * screen when loading finishes. An invisible actor does the work in its act method, one step per
 * frame. The first frame only logs, so one frame is drawn before loading starts. The next frame
 * starts the load once, and every later frame resizes the bar to the load progress and advances
 * the load. When the load reports done, the actor switches to the home screen and runs the consent
 * step. hide and dispose stop the bar's actions and release the boot assets.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class SplashScreen extends SystemScreen {
    private Texture bgTexture, barTexture;
    private Image bar;
    /**
     * This start value is replaced in the constructor on both branches.
     */
    private Vector2 initBarPos = new Vector2(600, 665);
    /**
     * Set once the asset load has been started, so getAssetManager().load() runs only once.
     */
    private boolean load = false;
    private boolean isFirstFrame = true;
    private Actor loadActor;
    /**
     * Set when loading finishes, so the load actor does nothing more and the screen switch happens
     * only once.
     */
    private boolean isLoadDone = false;

    public SplashScreen(final GameDelegate gameDelegate) {
        super(gameDelegate);

        // Widest the bar may grow to on very long screens. The else branch of act uses its own
        // numbers, which end at the same 985.
        float bw = 985;

        SchnopsnLog.v("Starting Splash Screen");

        SchnopsnLog.logSessionStart();

        if (Globals.isVeryLong()) {
            bw = 1120;
            initBarPos = new Vector2(600, 665);
        } else {
            initBarPos = new Vector2(548, 593);
        }

        Stage stage = addFillStage();
        bgTexture = getAssetManager().getTexture("boot/splash.jpg");
        barTexture = getAssetManager().getTexture("boot/progressbar.png");
        // Copied into a final local so the anonymous actor below can capture it.
        final float barWidth = bw;

        Image bg = new Image(bgTexture);
        stage.addActor(bg);
        SchnopsnLog.v("Splash size is " + Globals.WORLD_WIDTH);
        bg.setSize(Globals.WORLD_WIDTH, Globals.WORLD_WIDTH);
        bg.setPosition(Globals.WORLD_WIDTH_H, Globals.WORLD_WIDTH_H, Align.center);

        // 32 px fixed borders on the left and right and none on the top and bottom, so the ends
        // keep their shape while the width stretches.
        NinePatch ninePatch = new NinePatch(barTexture, 32, 32, 0, 0);
        bar = new Image(ninePatch);
        stage.addActor(bar);
        // Align.left puts the bar's left-middle point at initBarPos, so a wider bar grows to the
        // right.
        bar.setPosition(initBarPos.x, initBarPos.y, Align.left);

        loadActor = new Actor() {
            @Override
            public void act(float delta) {
                if (isLoadDone) return;

                // Loading is held back by one frame so the splash is drawn before the first load
                // work.
                if (isFirstFrame) {
                    isFirstFrame = false;
                    SchnopsnLog.v("Splash Screen First Frame");
                } else {
                    if (!load) {
                        load = true;
                        SchnopsnLog.i("asset load");
                        getAssetManager().load();
                    }
                    // Each frame queues a 0.1 s sizeTo toward the current progress p. Very long
                    // screens use min(1120, 40 + p*(1120*1.33 - 40)): p = 0.5 gives 764.8, and the
                    // cap is reached at about p = 0.745. Other screens use 80 + p*905, which runs
                    // from 80 to 985.
                    if (bar != null) {
                        if (Globals.isVeryLong())
                            bar.addAction(Actions.sizeTo((float) Math.min(barWidth, 40 + getAssetManager().getProgress() * (barWidth * 1.33 - 40)), bar.getHeight(), 0.1f, Interpolation.fade));
                        else
                            bar.addAction(Actions.sizeTo(80 + getAssetManager().getProgress() * 905, bar.getHeight(), 0.1f, Interpolation.fade));
                    } else
                    {
                        SchnopsnLog.iStrange("bar == null!!!!");
                    }

                    // If update throws, isAssetDone stays false for this frame, and update is
                    // called again on the next frame. If the message names an .mp3, the static
                    // noSoundAvailable flag is set.
                    boolean isAssetDone = false;
                    try {
                        isAssetDone = getAssetManager().update();
                    } catch (Exception e) {
                        if (e.getMessage() != null && e.getMessage().contains(".mp3")) {
                            SchnopsnAssetManager.noSoundAvailable = true;
                            SchnopsnLog.iStrange("can not load sound " + e.getMessage());
                        } else
                            SchnopsnLog.iStrange("load error " + e.getMessage());
                    }
                    if (isAssetDone) {
                        isLoadDone = true;
                        SchnopsnLog.v("Asset Load done, going to home screen!");
                        gameDelegate.setScreen(new HomeScreen(gameDelegate));
                        splashScreenDone();
                    }
                }
            }
        };

        stage.addActor(loadActor);
    }

    /**
     * Called once from the load actor, after the home screen has been set.
     */
    public void splashScreenDone() {
        // OS 0 is iOS, where consent is shown elsewhere
        if (Globals.OS != 0) {
            SchnopsnLog.v("CONSENT: Splash done, showing consent (non-iOS)");
            gameDelegate.getGameListener().showAdConsent(false);
        } else {
            SchnopsnLog.v("CONSENT: Splash done, iOS consent will be coordinated with quickLogon/ATT");
        }
    }

    @Override
    public void hide() {
        // Stops the pending size actions and unloads the boot assets. The texture fields are
        // nulled, so a later dispose skips disposing them.
        super.hide();
        if (bar != null) {
            bar.clearActions();
        }
        getAssetManager().unloadBoot();
        bgTexture = null;
        barTexture = null;
    }

    @Override
    public void dispose() {
        // The null checks let dispose run whether or not hide ran before it.
        if (bar != null) {
            bar.clearActions();
        }

        if (bgTexture != null) {
            bgTexture.dispose();
        }
        if (barTexture != null) {
            barTexture.dispose();
        }
        getAssetManager().unloadBoot();

        super.dispose();
    }
}

/*
 * Base class for the game's screens. It keeps an ordered list of stages that share the game's
 * sprite batch, and it draws them and feeds them input. The constructor resets shared state that
 * depends on the kind of screen: it clears message action receivers, hides the keyboard, removes
 * the emoji listener outside GameScreen, and tells the realtime manager whether this is an
 * OnlineScreen. Subclasses add stages with addFillStage or addExtendStage and then call initInput,
 * because initInput registers only the stages that exist at that moment. pause and resume send the
 * app state to the message manager, and render starts a timed ad check about every 120 s.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PushNotification;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnStage;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.customoffer.CustomOfferController;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.UiTrail;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SystemScreen implements Screen {
    protected GameDelegate gameDelegate;
    /**
     * List order is both the draw order and the order in which the stages are offered input.
     */
    protected LinkedList<SchnopsnStage> stages;
    /**
     * While set, render returns before clearing or drawing anything.
     */
    private boolean isPause;
    private final boolean isDebug = false;
    protected boolean isOnlineGame = false;
    private MenuScreenActor menuScreenActor;

    private float fpsT = 0;
    private final float fpsDT = 5;
    /**
     * Counts frames that were rendered while not paused; every 500th frame triggers
     * checkTimedTasks.
     */
    private long renderCnt = 0;
    /**
     * Starts at construction time, so no timed ad check can fire within the first 120 s of a
     * screen.
     */
    Date lastTimedAdCheck = new Date();

    public SystemScreen(GameDelegate gameDelegate) {
        this.gameDelegate = gameDelegate;
        stages = new LinkedList<>();
        isPause = false;
        MessageReceiver.getInstance().clearActionReceivers();

        gameDelegate.hideKeyboard(true);

        //if you exit the game screen then the emoji should no longer appear
        if (!(this instanceof GameScreen)) {
            RealtimeManager.getInstance().removeEmojiListener();
        }

        //entering the game screen clears any held daily offers
        if (this instanceof GameScreen) {
            CustomOfferController.getInstance().clearDailyPopupHold();
        }

        // getClass returns the concrete subclass, so the log names the actual screen.
        String screen = getClass().getName();
        SchnopsnLog.v("Screen is " + screen);

        if (this instanceof OnlineScreen) {
            RealtimeManager.getInstance().enterOnlineScreen();
        } else {
            RealtimeManager.getInstance().exitOnlineScreen();
        }
    }

    public List<SchnopsnStage> getStages() {
        return stages;
    }

    public Stage addFillStage() {
        // Both world dimensions are WORLD_WIDTH, so the world is square, and FillViewport scales
        // it to cover the screen and crops the overflow.
        SchnopsnStage stage = new SchnopsnStage(new FillViewport(Globals.WORLD_WIDTH, Globals.WORLD_WIDTH), gameDelegate.getSpriteBatch());
        stages.add(stage);
        return stages.getLast();
    }

    public Stage addExtendStage() {
        SchnopsnStage stage = new SchnopsnStage(new ExtendViewport(Globals.WORLD_WIDTH, Globals.WORLD_HEIGHT), gameDelegate.getSpriteBatch());
        stages.add(stage);
        ((OrthographicCamera) stages.getLast().getViewport().getCamera()).position.set(Globals.WORLD_WIDTH / 2f, Globals.WORLD_HEIGHT / 2f, 0);

        return stages.getLast();
    }

    /**
     * Processors are tried in the order they are added: UI trail capture, gestures, keys, then
     * each stage. The gesture tap and keyDown handlers return false, so the event still reaches
     * the stages. The BACK key is caught, so the platform does not act on it, and it is routed to
     * onBack.
     */
    public void initInput() {
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        InputMultiplexer inputMultiplexer = new InputMultiplexer();

        inputMultiplexer.addProcessor(UiTrail.capture(stages));

        inputMultiplexer.addProcessor(new GestureDetector(new GestureDetector.GestureAdapter() {
            float len = 0;

            @Override
            public boolean tap(float x, float y, int count, int button) {
                // Set when any stage loses keyboard focus, so the keyboard is hidden only once
                // however many stages had focus.
                boolean isVisible = false;
                SchnopsnLog.v(16, "Tapx on " + x + "x" + y + " of " + Globals.WIDTH + "x" + Globals.HEIGHT);
                for (Stage stage : stages) {
                    if (stage.getKeyboardFocus() != null) {
                        // The tap is converted into stage coordinates and tested against the
                        // bounds of the focused actor. A tap outside those bounds clears the
                        // focus.
                        Vector2 xy = stage.screenToStageCoordinates(new Vector2(x, y));
                        Actor focusActor = stage.getKeyboardFocus();
                        Vector2 pos = focusActor.localToStageCoordinates(new Vector2(0, 0));
                        Rectangle rect = new Rectangle(pos.x, pos.y, focusActor.getWidth(), focusActor.getHeight());
                        boolean inField = rect.contains(xy.x, xy.y);
                        SchnopsnLog.v("inField: " + inField + " " + "XY on stage is " + xy.x + "x" + xy.y + " Keyboard origin is on " + pos.x + "x" + pos.y + " width " + focusActor.getWidth() + " height:" +focusActor.getHeight());
                        if (inField == false) {
                            isVisible = true;
                            stage.setKeyboardFocus(null);
                        }
                    }

                }
                if (isVisible) {
                    SchnopsnLog.i("close keyboard");
                    gameDelegate.hideKeyboard(true);
                }
                return false;
            }

            @Override
            public boolean pan(float x, float y, float deltaX, float deltaY) {
                // Adds up the pan distance and logs once for each distance over 500. With steps of
                // (3, 4), each event adds 5, so the 101st event reaches 505, logs, and resets.
                len += Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                if (len > 500) {
                    len = 0;
                    SchnopsnLog.i(16, "Pan " + x + ", " + y);
                }
                return super.pan(x, y, deltaX, deltaY);
            }
        }));


        inputMultiplexer.addProcessor(new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                // Every key is passed to the game listener before BACK is handled.
                gameDelegate.getGameListener().pressedKey(keycode);
                if (keycode == Input.Keys.BACK)
                    onBack();
                return false;
            }
        });

        for (Stage stage : stages) {
            inputMultiplexer.addProcessor(stage);
        }

        Gdx.input.setInputProcessor(inputMultiplexer);
    }

    @Override
    public void dispose() {
        SchnopsnLog.mem("Dispose SystemScreen, stages:" + stages.size());
        int i = 0;
        // For each stage, its actors are disposed through SchnopsnActor.dispose before the stage
        // itself; i only numbers the stages in the log.
        for (Stage stage : stages) {
            SchnopsnActor.dispose(stage.getRoot(), "SystemScreen Stage " + i);
            SchnopsnLog.i(" is orig batch " + (stage.getBatch() == gameDelegate.getSpriteBatch()));
            stage.dispose();
            i++;
        }
        SchnopsnLog.mem("Dispose SystemScreen done");
        SchnopsnLog.memStats();
    }

    @Override
    public void hide() {
        SchnopsnLog.i("hide");
    }

    @Override
    public void pause() {
        SchnopsnLog.i("pause");
        // Online games also send a pause message. Any logged-on session reports that the app was
        // left, and resume sends the opposite.
        if (isOnlineGame)
            MessageManager.getInstance().sendPause(true, false);
        if (MessageManager.getInstance().isLoggedOn())
            MessageManager.getInstance().sendLeaveAppWithPhoneCall(true, false, false);
        isPause = true;
    }

    public void checkTimedTasks() {
        // Whole seconds since the last check. The check fires only above 120, so a gap of 130
        // fires and exactly 120 does not.
        long secondsAgoTimedAdCheck = (new Date().getTime() - lastTimedAdCheck.getTime()) / 1000;
        if (secondsAgoTimedAdCheck > 120) {
            SchnopsnLog.v("RenderCnt is " + renderCnt + " timed adCheck firing, last was " + secondsAgoTimedAdCheck + "s ago");
            lastTimedAdCheck = new Date();
            InterstitialManager.getInstance().adCheck();
        }
    }

    @Override
    public void render(float delta) {
        if (isPause) {
            return;
        }

        renderCnt += 1;

        // Called every 500 frames, which is about every 8.3 s at 60 fps, so the ad check comes up
        // to that much later than 120 s.
        if (renderCnt % 500 == 0) {
            checkTimedTasks();
        }

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Each stage applies its own viewport before acting and drawing, because fill and extend
        // stages project differently. The font cache is drawn after the stage, between beginBatch
        // and endBatch.
        for (SchnopsnStage stage : stages) {
            stage.getViewport().apply();
            stage.act(delta);
            stage.beginBatch();
            stage.draw();
            stage.drawFontCache();
            stage.endBatch();
        }
    }

    public void pauseRenderer(float delta) {

    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void resume() {
        if (MessageManager.getInstance().isLoggedOn())
            MessageManager.getInstance().sendLeaveAppWithPhoneCall(false, false, false);
        isPause = false;
    }

    @Override
    public void show() {
    }

    public void onBack() {
        SchnopsnLog.v("onBack SystemScreen");
    }

    public void notifyChallenge(XMPPUser user, Long stake){

    }

    public void processNotificationID(PushNotification not){
        SchnopsnLog.v("Processing Notification on SystemScreen");
    }

    /**
     * The base version only logs the teamcode and invitedby fields; subclasses may override it.
     */
    public void processDeeplink(JSONObject obj){
        String teamCode = obj.getString("teamcode");
        String invitedby = obj.getString("invitedby");
        SchnopsnLog.v("Processing Deeplink " + obj + " on SystemScreen with teamcode " + teamCode + " invited by " + invitedby );

    }

    public SchnopsnAssetManager getAssetManager() {
        return gameDelegate.getAssetManager();
    }

    public void setScreen(Screen screen){
        gameDelegate.setScreen(screen);
    }

    public boolean ownsStage(Stage stage)
    {
        // A null stage gives false.
        return (stage != null && stages.contains(stage));
    }

    public MenuScreenActor getMenuScreenActor() {
        return menuScreenActor;
    }

    public void setMenuScreenActor(MenuScreenActor menuScreenActor) {
        this.menuScreenActor = menuScreenActor;
    }

    public void showProfile(XMPPUser user, int goTo){

    }

    /**
     * Default used by screens that do not override it; it returns false.
     */
    boolean showNamedAd(String name, String url, String tracker){
        return false;
    }
}

/*
 * Runs the app's life cycle and is the GameDelegate that every screen receives. create() sets up
 * the platform core and the shared resources, registers the push listener and opens the
 * SplashScreen. Each later callback from libGDX goes to whichever screen setScreen installed last.
 * A push from the platform is parked in pendingNotification under this object's lock.
 * checkForNotifications later hands it, on the render thread, to the current screen once that
 * screen is a SystemScreen.
 */
package com.galmemex.schnopsn;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.AndroidTextInputInterface;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.IOSTextFieldInterface;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.MenuScreenDelegate;
import com.galmemex.schnopsn.screens.SplashScreen;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.ImageData;
import com.galmemex.schnopsn.utility.InviteTracking;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnCache;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: owns the shared batch, assets, image cache and loader, switches screens and
 * hands the platform's hooks (GameListener) to the screens. Starts with the SplashScreen.
 */
public class Game implements ApplicationListener, GameDelegate {
    private final GameListener gameListener;
    private GameDelegate gameDelegate;
    private Screen screen;
    private SpriteBatch spriteBatch;
    private SchnopsnAssetManager assetManager;
    private SchnopsnCache<ImageData> imageCache;
    private AsyncExecutor imageLoader;
    /**
     * Holds only the newest unhandled push, so a second arrival replaces the first; it is written
     * from the platform's callback and read under the same lock.
     */
    private PushNotification pendingNotification;

    public Game(GameListener gameListener) {
        this.gameListener = gameListener;
        // Screens get this instance as their delegate, starting with the SplashScreen in create().
        this.gameDelegate = this;
    }

    @Override
    public void create() {
        // Screen size is recorded first, from the backbuffer at start-up, before the listener,
        // batch or screens can depend on it.
        Globals.initScreenSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        gameListener.initCore();
        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        gameListener.addDeviceInfos(settings);
        spriteBatch = new SpriteBatch();
        assetManager = new SchnopsnAssetManager();
        // The second limit is computed in long: 32 * 1024 * 1024 = 33,554,432.
        imageCache = new SchnopsnCache<>(200, 32L * 1024 * 1024);
        // Four worker threads run image downloads; dispose() shuts them down.
        imageLoader = new AsyncExecutor(4, "ImageLoader");
        // A push that arrives before logon waits for checkForNotifications.
        gameListener.setPushNotificationListener(notification -> {
            synchronized (this) {
                pendingNotification = notification;
            }
            // Only a tapped push triggers an immediate check, posted to the render thread where
            // screen is safe to touch; an untapped one waits for the next checkForNotifications
            // call.
            if (notification.isbTappedOnNotification()) Gdx.app.postRunnable(this::checkForNotifications);
        });
        setScreen(new SplashScreen(gameDelegate));
    }

    @Override
    public void setScreen(Screen newScreen) {
        // Setting the current screen again hides and shows it but does not dispose it.
        final Screen old = screen;
        if (old != null) old.hide();
        screen = newScreen;
        if (screen != null) {
            screen.show();
            // Resizing right after show lets the new screen lay out before its first render.
            screen.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        // Screens switch from inside the old screen's act, so it is disposed after this frame.
        if (old != null && old != newScreen) Gdx.app.postRunnable(old::dispose);
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    @Override
    public void render() {
        if (screen != null) screen.render(Gdx.graphics.getDeltaTime());
    }

    @Override
    public void resize(int width, int height) {
        if (screen != null) screen.resize(width, height);
    }

    @Override
    public void pause() {
        if (screen != null) screen.pause();
    }

    @Override
    public void resume() {
        if (screen != null) screen.resume();
    }

    @Override
    public void dispose() {
        // Only the current screen is disposed here; screens replaced earlier were disposed by the
        // runnable that setScreen posted.
        if (screen != null) screen.dispose();
        imageLoader.dispose();
        spriteBatch.dispose();
    }

    @Override
    public SchnopsnAssetManager getAssetManager() {
        return assetManager;
    }

    @Override
    public GameListener getGameListener() {
        return gameListener;
    }

    @Override
    public MenuScreenDelegate getMenuScreenDelegate() {
        // Returns null unless the current screen is a SystemScreen that has a menu actor.
        if (!(screen instanceof SystemScreen)) return null;
        MenuScreenActor menu = ((SystemScreen) screen).getMenuScreenActor();
        return menu == null ? null : menu.getMenuScreenDelegate();
    }

    @Override
    public SpriteBatch getSpriteBatch() {
        return spriteBatch;
    }

    @Override
    public SchnopsnCache<ImageData> getImageCache() {
        return imageCache;
    }

    @Override
    public AsyncExecutor getImageLoader() {
        return imageLoader;
    }

    @Override
    public void hideKeyboard(boolean force) {
        Gdx.input.setOnscreenKeyboardVisible(false);
    }

    @Override
    public int getKeyboardHeight() {
        return gameListener.getKeyboardHeight();
    }

    /** Desktop and this build have no native text input bridge: text fields use libGDX input. */
    @Override
    public AndroidTextInputInterface getAndroidTextInputInterface() {
        return null;
    }

    @Override
    public IOSTextFieldInterface getIOSTextFieldInterface() {
        return null;
    }

    @Override
    public void showHelp() {
        gameListener.showHelp();
    }

    @Override
    public void inviteUserWithLink(long userId, String userName) {
        // The id becomes a decimal string, for example 42 gives "42"; that string is both the link
        // path and the invitedBy parameter.
        String uid = String.valueOf(userId);
        Map<String, String> passthroughParams = new HashMap<>();
        passthroughParams.put("invitedBy", uid);
        InviteTracking.shareOpened("user", null);
        // No callback is passed, so no short-link result comes back here.
        gameListener.createDynamicShareLink(SchnopsnSettingsData.getInstance().getInviteUserLink(), uid, userName,
                passthroughParams, TranslationManager.translate("inviteUserLinkTitle"),
                TranslationManager.translate("inviteUserLinkText", userName), null);
    }

    @Override
    public void checkForNotifications() {
        PushNotification notification;
        synchronized (this) {
            notification = pendingNotification;
            // If no SystemScreen is showing yet, the push stays pending for a later call.
            if (notification == null || !(screen instanceof SystemScreen)) return;
            // Taking and clearing the push inside the lock means it is handled only once, even
            // when the listener stores a new one at the same moment.
            pendingNotification = null;
        }
        // The handling runs outside the lock, so a push arriving meanwhile is kept as the next
        // pending one.
        SchnopsnLog.v("handling notification " + notification);
        ((SystemScreen) screen).processNotificationID(notification);
    }
}

package com.galmemex.schnopsn;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.AndroidTextInputInterface;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.IOSTextFieldInterface;
import com.galmemex.schnopsn.actors.ui.MenuScreenDelegate;
import com.galmemex.schnopsn.utility.ImageData;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnCache;

/**
 * What screens and actors need from the running game (implemented by Game): shared assets and
 * batch, screen switching, the platform hooks and a few app-wide services.
 */
public interface GameDelegate {

    SchnopsnAssetManager getAssetManager();

    GameListener getGameListener();

    void setScreen(Screen screen);

    Screen getScreen();

    MenuScreenDelegate getMenuScreenDelegate();

    SpriteBatch getSpriteBatch();

    /** Downloaded image bytes by URL. */
    SchnopsnCache<ImageData> getImageCache();

    /** Runs the image download tasks off the render thread. */
    AsyncExecutor getImageLoader();

    /** Hides the on-screen keyboard (native keyboard on mobile; nothing to hide on desktop). */
    void hideKeyboard(boolean force);

    int getKeyboardHeight();

    AndroidTextInputInterface getAndroidTextInputInterface();

    IOSTextFieldInterface getIOSTextFieldInterface();

    void showHelp();

    void inviteUserWithLink(long userId, String userName);

    /** Called once after logon: handles a push notification that arrived before the game was ready. */
    void checkForNotifications();
}

/*
 * Starts a headless libGDX application under a temporary home directory and checks that values set
 * through the SchnopsnSettingsData singleton come back in a newly built SchnopsnSettingsData read
 * from the stored preferences. Saving happens off the test thread, so each test polls the
 * SchnopsnPreferences store for up to five seconds before asserting. The second test covers a game
 * state that is cleared and then set again at once.
 */
package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the settings pages and the cards-and-table popup store comes back after a restart. */
class SettingsPersistenceTest {

    private static HeadlessApplication app;

    @BeforeAll
    static void start() throws Exception {
        // This is set before the application is created, so the preferences the headless backend
        // writes go into a fresh directory and no earlier run can supply the expected values.
        System.setProperty("user.home", Files.createTempDirectory("schnopsn-settings").toString());
        // An empty adapter is enough, because the application only has to provide Gdx.app and its
        // preferences.
        app = new HeadlessApplication(new ApplicationAdapter() {
        });
    }

    @AfterAll
    static void stop() {
        app.exit();
    }

    @Test
    void settingsSurviveARestartOfTheSettingsObject() throws InterruptedException {
        SchnopsnSettingsData d = SchnopsnSettingsData.getInstance();
        // each value differs from its default, as SettingsScreenActor.saveSettings / saveCardsAndTableSettings set them
        d.setGameSpeed(2);
        // Inverting the current value makes it differ from the default, whatever that default is;
        // countUp keeps the result to compare after the restart.
        d.setCountDirectionUp(!d.isCountDirectionUp());
        boolean countUp = d.isCountDirectionUp();
        d.setMusicOn(false);
        d.setSoundsOn(false);
        d.setDoubleTap(true);
        d.setTurnCardEnabled(false);
        d.setVibrateEnabled(false);
        d.setShowBummerlCounter(false);
        d.setChallengeenabled(false);
        d.setSettingsLanguage("hu");
        d.setDeckType(SchnopsnSettingsData.DECKTYPE_FR2);
        d.setBkgnd("STONE");
        d.savePreferences();
        // the preferences are written in a batch on a background thread
        long end = System.currentTimeMillis() + 5000;
        // Waits for bkgnd, the last value set. After 5000 ms the loop gives up and the assertions
        // below decide the result.
        while (!"STONE".equals(Gdx.app.getPreferences("SchnopsnPreferences").getString("bkgnd")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        // This is a new object rather than getInstance(), so every value must be read back from
        // the stored preferences.
        SchnopsnSettingsData restarted = new SchnopsnSettingsData();
        assertEquals(2, restarted.getGameSpeed());
        assertEquals(countUp, restarted.isCountDirectionUp());
        assertFalse(restarted.isMusicOn());
        assertFalse(restarted.isSoundsOn());
        assertTrue(restarted.isDoubleTap());
        assertFalse(restarted.isTurnCardEnabled());
        assertFalse(restarted.isVibrateEnabled());
        assertFalse(restarted.isShowBummerlCounter());
        assertFalse(restarted.isChallengeenabled());
        assertEquals("hu", restarted.getSettingsLanguage());
        assertEquals("DECKTYPE_FR2", restarted.getDeckType());
        assertEquals("STONE", restarted.getBkgnd());
    }

    @Test
    void aGameSavedRightAfterTheOldOneWasClearedIsKept() throws InterruptedException {
        SchnopsnSettingsData d = SchnopsnSettingsData.getInstance();
        // a new game against the computer clears the old state, and its first save follows at once
        d.setGameState(null);
        d.setGameState("{\"version\":" + Globals.GAMESTATE_VERSION + "}");
        long end = System.currentTimeMillis() + 5000;
        while (!Gdx.app.getPreferences("SchnopsnPreferences").contains("gameState") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The in-memory value must survive the clear just before it, and the next line checks that
        // it also reached the preferences.
        assertNotNull(d.getGameState(), "the new game's state was dropped");
        assertNotNull(new SchnopsnSettingsData().getGameState(), "the new game's state was not saved");
    }
}

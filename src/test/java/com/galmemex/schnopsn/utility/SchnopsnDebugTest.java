/*
 * Checks how SchnopsnDebug.configure reads a comma-separated debug list: bare words switch flags,
 * key=value entries set options with surrounding spaces trimmed, and a second call adds to what
 * the first set.
 */
package com.galmemex.schnopsn.utility;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The --debug list as DesktopLauncher hands it over (several sources add up). */
class SchnopsnDebugTest {

    @Test
    void debugListSwitchesFlagsAndOptions() {
        // The flags are static, so this holds only while nothing in the same JVM has configured
        // SchnopsnDebug before.
        assertFalse(SchnopsnDebug.any());
        SchnopsnDebug.configure("winGame, shotDir=/tmp/Shots-X ,drive=0.5,lang=DE,bogus");
        SchnopsnDebug.configure("scene");
        assertTrue(SchnopsnDebug.winGame && SchnopsnDebug.shortGame, "winGame implies shortGame");
        assertTrue(SchnopsnDebug.drive && SchnopsnDebug.scene && SchnopsnDebug.sceneAllowed());
        assertEquals(0.5f, SchnopsnDebug.screenshotIntervalSec);
        assertEquals("/tmp/Shots-X", SchnopsnDebug.screenshotDir);
        assertEquals("de", SchnopsnDebug.language);
        assertFalse(SchnopsnDebug.fakeAds);
        assertTrue(SchnopsnDebug.any(), "any flag makes dev mode");
    }
}

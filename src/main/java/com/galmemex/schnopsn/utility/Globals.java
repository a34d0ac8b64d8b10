package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * App-wide constants and a few layout/format helpers.
 *
 * World coordinates follow a 2048 x 1152 (16:9) design. Screens wider than 16:9 keep the height
 * 1152 and get a wider world (1152 x aspect, e.g. 2494 for the 2436:1125 desktop window); taller
 * screens keep the width 2048 and get WORLD_EXTENDED_HEIGHT = 2048 / aspect, and full-screen actors
 * (WORLD_WIDTH x WORLD_EXTENDED_HEIGHT) are moved down by PAD_Y to cover the whole screen.
 * The defaults describe the desktop window; initScreenSize adapts them to the real screen.
 */
public class Globals {

    // --- platform ---

    /** 0 = iOS, 1 = Android, 2 = desktop; set by the platform's GameListener.initCore. */
    public static int OS = 2;

    /** Local two-player play over the platform's "Bluetooth" transport (TCP loopback on desktop). */
    public static final boolean BLUETOOTH_ENABLED = true;

    /** Saved offline game states with a lower version are dropped. */
    public static final int GAMESTATE_VERSION = 4;

    // --- screen and world sizes ---

    private static final float DESIGN_WIDTH = 2048f;
    private static final float DESIGN_HEIGHT = 1152f;
    private static final float DESKTOP_WIDTH = 2436f;
    private static final float DESKTOP_HEIGHT = 1125f;

    /** Physical screen size in pixels. */
    public static float WIDTH = DESKTOP_WIDTH;
    public static float HEIGHT = DESKTOP_HEIGHT;

    public static float WORLD_WIDTH = DESIGN_HEIGHT * DESKTOP_WIDTH / DESKTOP_HEIGHT;
    public static float WORLD_WIDTH_H = WORLD_WIDTH / 2f;
    public static float WORLD_HEIGHT = DESIGN_HEIGHT;
    public static float WORLD_HEIGHT_H = WORLD_HEIGHT / 2f;
    public static float WORLD_EXTENDED_HEIGHT = WORLD_HEIGHT;
    public static float PAD_Y = 0f;
    /** Screen pixels per world unit. */
    public static float SCREEN_RATIO = WIDTH / WORLD_WIDTH;

    // --- layout sizes (world units) ---

    public static final float BAR_HEIGHT = 120f;
    public static final float BOTTOM_BAR_HEIGHT = 150f;
    public static final float ELEMENT_HEIGHT = 110f;
    public static final float EXIT_HEIGHT = 110f;
    public static final float EXIT_HEIGHT_PLUS = 140f;
    public static final float EXIT_PAD_X = 30f;
    public static final float EXIT_PAD_Y = 25f;

    /** Box background styles for SchnopsnAssetManager.getBoxRound and the Box constructors. */
    public static final int BOX_ROUND = 0;
    public static final int BOX_WOOD = 1;

    // --- screens (HomeScreenActor.goToScreenCheck) ---

    public static final int TRAINING_SCREEN = 0;
    public static final int ONLINE_SCREEN = 1;
    public static final int PLAY_SCREEN = 2;
    public static final int TOURNAMENT_SCREEN = 3;
    public static final int SETTINGS_SCREEN = 4;

    // --- fonts (ids understood by SchnopsnAssetManager) ---

    public static final String F_BIG = "big";
    public static final String F_BIG_BUTTON = "bigButton";
    public static final String F_BIG_NUM = "bigNum";
    public static final String F_MEDIUM = "medium";
    public static final String F_SMALL = "small";
    public static final String F_SMALL_BUTTON = "smallButton";
    public static final String F_SMALL_SHADOW = "smallShadow";
    public static final String F_VERY_SMALL = "verySmall";
    public static final String F_VERY_SMALL_SHADOW = "verySmallShadow";

    // --- colours ---

    public static final Color C_WHITE = new Color(1f, 1f, 1f, 1f);
    public static final Color C_BLACK = new Color(0f, 0f, 0f, 1f);
    public static final Color C_BROWN = new Color(0x6b3e1eff);
    public static final Color C_DARK = new Color(0x3b2a1cff);
    public static final Color C_VERY_DARK = new Color(0x21170fff);
    public static final Color C_LIGHT = new Color(0xe9dcc0ff);
    public static final Color C_VERY_LIGHT = new Color(0xf8f2e4ff);
    public static final Color C_GREEN = new Color(0x2e8b3aff);
    public static final Color C_GREEN_DARK = new Color(0x1b5e20ff);
    public static final Color C_GREEN_DARK_TRANSPARENT = new Color(0x1b5e20b3);
    public static final Color C_GREEN_LIGHT = new Color(0x74c476ff);
    public static final Color C_RED = new Color(0xc62828ff);
    public static final Color C_RED_LIGHT = new Color(0xef6461ff);
    public static final Color C_YELLOW = new Color(0xf9d342ff);
    public static final Color C_TRANSPARENT = new Color(1f, 1f, 1f, 0f);
    public static final Color C_TRANSPARENT_LIGHT = new Color(1f, 1f, 1f, 0.6f);
    public static final Color C_TRANSPARENT_LIGHTGREY = new Color(0.8f, 0.8f, 0.8f, 0.5f);
    public static final Color C_TRANSPARENT_MEDIUM = new Color(0f, 0f, 0f, 0.35f);
    public static final Color C_TRANSPARENT_WHITE = new Color(1f, 1f, 1f, 0.25f);

    // --- animation timing (seconds) ---

    /** Duration of one card/game animation step; set from the game speed setting, changed by replays. */
    public static float DT = 0.4f;
    /** Half a step (card turn). */
    public static float DTH = DT / 2f;
    public static final float boxFadeInTime = 0.2f;
    public static final float boxFadeOutTime = 0.15f;

    /** Animation step per game speed setting 1 (slow) .. 5 (fast). */
    private static final float[] SPEED_DT = {0.8f, 0.6f, 0.5f, 0.4f, 0.25f};

    // --- AI ---

    /** Search iterations of the computer player per move, set per level by initAiIterations. */
    public static int AI_ITERATIONS = 300;
    /** Iterations per AI level 0..3. */
    private static final int[] AI_LEVEL_ITERATIONS = {30, 300, 2000, 10000};

    /** Format selector for getTimeString: time for today, else day and month (and year if not this year). */
    public static final int DATE_SHORT = 1;

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

    private Globals() {
    }

    /** Adapts the world size, its extension and the pixel ratio to the real screen size (pixels). */
    public static void initScreenSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        WIDTH = width;
        HEIGHT = height;
        float aspect = WIDTH / HEIGHT;
        WORLD_HEIGHT = DESIGN_HEIGHT;
        WORLD_WIDTH = Math.max(DESIGN_WIDTH, DESIGN_HEIGHT * aspect);
        WORLD_EXTENDED_HEIGHT = Math.max(DESIGN_HEIGHT, DESIGN_WIDTH / aspect);
        PAD_Y = (WORLD_EXTENDED_HEIGHT - WORLD_HEIGHT) / 2f;
        WORLD_WIDTH_H = WORLD_WIDTH / 2f;
        WORLD_HEIGHT_H = WORLD_HEIGHT / 2f;
        SCREEN_RATIO = WIDTH / WORLD_WIDTH;
    }

    public static boolean isIOS() {
        return OS == 0;
    }

    public static boolean isAndroid() {
        return OS == 1;
    }

    /** Screens clearly wider than 16:9 (phones like 19.5:9, the desktop window) use the compact layout. */
    public static boolean isSmall() {
        return WIDTH / HEIGHT > 1.9f;
    }

    /** Screens of 2:1 and wider. */
    public static boolean isVeryLong() {
        return WIDTH / HEIGHT >= 2f;
    }

    /** Scale of the card images: slightly smaller cards in the compact layout. */
    public static float getCardScale() {
        return isSmall() ? 0.9f : 1f;
    }

    /** Sets the animation step from the game speed setting (1 slow .. 5 fast). */
    public static void initGameSpeed(int gameSpeed) {
        int i = Math.max(1, Math.min(SPEED_DT.length, gameSpeed)) - 1;
        DT = SPEED_DT[i];
        DTH = DT / 2f;
    }

    /** Sets the AI's search effort for level 0 (easiest) .. 3 (strongest); other values are clamped. */
    public static void initAiIterations(int level) {
        int i = Math.max(0, Math.min(AI_LEVEL_ITERATIONS.length - 1, level));
        AI_ITERATIONS = AI_LEVEL_ITERATIONS[i];
    }

    /**
     * The plain number if it has at most maxDigits digits, else in thousands with "K" ("123K"), so
     * that BottomElement's count-up can read it back with Integer.decode after replacing "K".
     */
    public static String getSuffixNum(long value, int maxDigits) {
        String plain = String.valueOf(Math.abs(value));
        return plain.length() <= maxDigits ? String.valueOf(value) : (value / 1000) + "K";
    }

    /** "+5", "-3", "0". */
    public static String getPlusMinusNum(long value) {
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    /** Reads a number as shown by getSuffixNum (grouping dots/commas/spaces, k/M/G suffix); 0 if unreadable. */
    public static long parseFormattedNumber(String text) {
        if (text == null) {
            return 0;
        }
        String s = text.trim().replace(".", "").replace(",", "").replace(" ", "").replace("\u00a0", "");
        long factor = 1;
        if (s.endsWith("k") || s.endsWith("K")) {
            factor = 1000L;
        } else if (s.endsWith("M")) {
            factor = 1000000L;
        } else if (s.endsWith("G")) {
            factor = 1000000000L;
        }
        if (factor > 1) {
            s = s.substring(0, s.length() - 1);
        }
        s = s.replace("+", "");
        try {
            return Long.parseLong(s) * factor;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isEmailValid(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /** A timestamp (ms) as text; with DATE_SHORT "HH:mm" today, "dd.MM." this year, else "dd.MM.yy". */
    public static String getTimeString(long timestamp, int format) {
        Date date = new Date(timestamp);
        if (format != DATE_SHORT) {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(date);
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String pattern;
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            pattern = "dd.MM.";
        } else {
            pattern = "dd.MM.yy";
        }
        return new SimpleDateFormat(pattern, Locale.GERMANY).format(date);
    }

}

/*
 * Supplies the UI's art, fonts, text-input styles and sounds, and builds generated art for any
 * name that no loaded atlas holds. load queues the atlases and sounds whose files exist into a
 * lazily created libGDX AssetManager. update is then called repeatedly; once the queue is done it
 * collects the loaded atlases and clears the region cache, so atlasRegion and every getter built
 * on it see the new art. Misses become tinted nine-patches over three textures that ensureBase
 * paints on first need, and card faces are cached per deck index, filled by loadDeck and emptied
 * per deck by dropCardDrawables. Textures retired while screens may still draw them wait in the
 * static pendingTrim list until runPendingTrimCleanup disposes them.
 */
package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.AndroidTextInputInterface;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.IOSTextFieldInterface;
import com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3.CalTextArea;
import com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3.CalTextField;
import com.galmemex.schnopsn.actors.ui.ExtendedSchnopsnTextArea;
import com.galmemex.schnopsn.actors.ui.ExtendedSchnopsnTextfield;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.actors.ui.SchnopsnTextButton;
import com.galmemex.schnopsn.actors.ui.SchnopsnTextButtonStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hands out every image, button, label, font, text field and sound of the UI.
 * <p>
 * Art is looked up in the texture atlases that exist under the assets folder (queued by load()).
 * A name that no atlas holds gets a placeholder made at run time: a frame tinted from the name
 * (darker for "_down"/"pressed" names), with a short caption on icon buttons, and cards drawn as
 * white cards with rank and suit. Fonts are libGDX's built-in font, scaled per font id. Sounds
 * and music play only when their file exists and the settings allow it.
 */
public class SchnopsnAssetManager {

    /**
     * Static, so it holds for every instance: when true, load queues no sounds and playSound and
     * playThemeMusic return before touching any audio.
     */
    public static boolean noSoundAvailable = false;

    /**
     * The order matters: load queues existing atlases in this order and atlasRegion searches them
     * in it, so a region name found in several atlases resolves to the earliest one.
     */
    private static final String[] ATLASES = {"graphics/sprite.atlas", "regions/regions.atlas", "card/sprite.atlas",
            "cardF1/sprite.atlas", "cardF2/sprite.atlas", "cardF3/sprite.atlas", "cardF4/sprite.atlas", "cardF5/sprite.atlas"};
    private static final String GRAPHICS_ATLAS = ATLASES[0];
    /**
     * Each file is queued only if it exists in the build; playSound can still load a listed file
     * directly when the manager has not finished it.
     */
    private static final String[] SOUNDS = {"sounds/button_press.mp3", "sounds/deal.mp3", "sounds/fordern.mp3",
            "sounds/game_lost.mp3", "sounds/bummerl_won.mp3", "sounds/schneider_won.mp3", "sounds/vierzig.mp3",
            "sounds/zwanzig.mp3", "sounds/play_card_ai_losetrick.mp3", "sounds/play_card_ai_wintrick.mp3",
            "sounds/play_card_human_losetrick.mp3", "sounds/play_card_human_wintrick.mp3"};
    private static final String THEME_MUSIC = "sounds/theme.mp3";
    /**
     * The same path as the first entry of SOUNDS, so once loading is done a button click plays the
     * preloaded sound instead of decoding the file again.
     */
    private static final String BUTTON_SOUND = "sounds/button_press.mp3";

    /** Deck type index (CardsAndTablePopup order) to the card name prefix used in game. */
    private static final String[] DECK_PREFIX = {"", "f1_", "f2_", "f3_", "f4_", "f5_"};
    /**
     * Indexed in step with DECK_PREFIX: position i here is the settings key of the deck whose
     * cards use DECK_PREFIX[i]. deckIndexOf maps a key to its position.
     */
    private static final String[] DECK_TYPES = {"DECKTYPE_DD", "DECKTYPE_FR", "DECKTYPE_FR2", "DECKTYPE_MIX",
            "DECKTYPE_DDOLD", "DECKTYPE_MODERN"};
    /**
     * Rank captions indexed 0..4 by the second number of a "suit/rank" card name; decks 0 and 4
     * take RANKS_DD, the other decks RANKS_FR.
     */
    private static final String[] RANKS_FR = {"A", "10", "K", "Q", "J"};
    private static final String[] RANKS_DD = {"A", "10", "K", "O", "U"};
    /**
     * Suit captions indexed 0..3 by the first number of a card name (or by the number after
     * "color/"), chosen by the same deck split as the ranks.
     */
    private static final String[] SUITS_FR = {"hearts", "diamonds", "spades", "clubs"};
    private static final String[] SUITS_DD = {"hearts", "bells", "leaves", "acorns"};
    /**
     * Caption colours in the same suit order as SUITS_FR, red for the first two suits and near
     * black for the others.
     */
    private static final Color[] SUIT_COLORS_FR = {new Color(0.8f, 0.05f, 0.05f, 1), new Color(0.8f, 0.05f, 0.05f, 1),
            new Color(0.05f, 0.05f, 0.05f, 1), new Color(0.05f, 0.05f, 0.05f, 1)};
    /**
     * Caption colours in the same suit order as SUITS_DD, one hue per suit.
     */
    private static final Color[] SUIT_COLORS_DD = {new Color(0.8f, 0.05f, 0.05f, 1), new Color(0.85f, 0.55f, 0f, 1),
            new Color(0.1f, 0.5f, 0.1f, 1), new Color(0.45f, 0.28f, 0.1f, 1)};
    /**
     * One back colour per deck index 0..5, used by makeCardPlaceholder for the "back" card of that
     * deck.
     */
    private static final Color[] DECK_BACK_COLORS = {new Color(0.55f, 0.1f, 0.1f, 1), new Color(0.1f, 0.2f, 0.55f, 1),
            new Color(0.1f, 0.4f, 0.45f, 1), new Color(0.4f, 0.15f, 0.45f, 1), new Color(0.45f, 0.3f, 0.1f, 1),
            new Color(0.15f, 0.15f, 0.15f, 1)};
    /**
     * Minimum size of generated card faces, width to height 2:3; naturalSize uses the same size
     * for generic card images.
     */
    private static final float CARD_W = 200, CARD_H = 300;

    /**
     * Created on first use by getManager; playSound reads the field directly, so checking for a
     * loaded sound never creates a manager.
     */
    private AssetManager manager;
    /**
     * Paths queued so far, in ATLASES order and without duplicates, so calling load again does not
     * queue an atlas twice.
     */
    private final List<String> queuedAtlases = new ArrayList<>();
    /**
     * Loaded atlases, filled by update once loading is done; while it is empty, atlasRegion finds
     * nothing and hasImage answers true.
     */
    private final List<TextureAtlas> atlases = new ArrayList<>();
    /**
     * Holds misses as null values too (atlasRegion checks containsKey), so a missing name is not
     * searched again; update clears it when the atlas list is rebuilt.
     */
    private final Map<String, TextureRegion> atlasRegionCache = new HashMap<>();
    /**
     * Names already reported by logMissing, so each missing image is logged once.
     */
    private final Set<String> missingLogged = new HashSet<>();

    /**
     * The three generated base textures, made together by ensureBase; whiteTexture being non-null
     * is the sign that all are ready.
     */
    private Texture whiteTexture, frameTexture, roundTexture;
    private TextureRegion whiteRegion, frameRegion, roundRegion;
    /**
     * The glyph page of the bundled font, loaded once by newBaseFont and shared by every font this
     * class makes.
     */
    private TextureRegion fontRegion;
    private final Map<String, BitmapFont> fonts = new HashMap<>();
    private BitmapFont captionFont;
    /**
     * Shared by all CaptionDrawables together with the caption font; each draw resets both the
     * layout and the font scale before using them.
     */
    private final GlyphLayout captionLayout = new GlyphLayout();

    /**
     * Card faces keyed "deck/rest", e.g. "2/1/3" for deck index 2, suit 1, rank 3, or "0/back".
     */
    private final Map<String, Drawable> cardDrawables = new HashMap<>();
    private final Map<String, TextureRegionDrawable> customCardBacks = new HashMap<>();
    /**
     * Textures handed out by getTexture; unloadBoot disposes whatever is still listed here.
     */
    private final List<Texture> bootTextures = new ArrayList<>();
    /**
     * One texture per file path for getStandaloneImage, reused on later calls.
     */
    private final Map<String, Texture> standaloneTextures = new HashMap<>();
    private Texture customBackgroundTexture;
    /**
     * Arrays.hashCode of the saved picture bytes that customBackgroundTexture was made from; a
     * different hash marks a newly saved picture.
     */
    private int customBackgroundHash;

    private final Map<String, Sound> sounds = new HashMap<>();
    private Music themeMusic;

    /**
     * Static and guarded by its own monitor; textures to dispose later, drained by
     * runPendingTrimCleanup.
     */
    private static final List<Disposable> pendingTrim = new ArrayList<>();
    /**
     * Time in milliseconds of the last System.gc request; starting at 0 lets the first
     * suggestGarbageCollection call ask at once.
     */
    private static long lastGcHint = 0;

    // ------------------------------------------------------------------ loading

    /** Queues the atlases and sounds that exist; update() then loads them a piece per frame. */
    public void load() {
        AssetManager am = getManager();
        for (String atlas : ATLASES) {
            // The existence check keeps art absent from the build out of the queue; names from
            // such an atlas then fall back to placeholders.
            if (Gdx.files.internal(atlas).exists() && !queuedAtlases.contains(atlas)) {
                am.load(atlas, TextureAtlas.class);
                queuedAtlases.add(atlas);
            }
        }
        // Sounds are skipped entirely when noSoundAvailable is set; playSound returns early in
        // that case as well.
        if (!noSoundAvailable) {
            for (String sound : SOUNDS) {
                if (Gdx.files.internal(sound).exists()) {
                    am.load(sound, Sound.class);
                }
            }
        }
        SchnopsnLog.v("AssetManager: queued " + queuedAtlases.size() + " atlases");
    }

    /** Loads for a few milliseconds; true once everything queued is loaded. May throw on a broken file. */
    public boolean update() {
        // Spends up to 16 ms loading, about one frame at 60 fps, and reports true once nothing is
        // left in the queue.
        boolean done = getManager().update(16);
        // The list is rebuilt only when loading is done and holds fewer atlases than were queued,
        // e.g. after a later load call queued more; clearing the cache drops null misses that a
        // new atlas may now answer.
        if (done && atlases.size() < queuedAtlases.size()) {
            atlases.clear();
            atlasRegionCache.clear();
            for (String atlas : queuedAtlases) {
                // Only atlases the manager reports as loaded are added, so an atlas that is not
                // loaded stays out of the lookup list.
                if (getManager().isLoaded(atlas, TextureAtlas.class)) {
                    atlases.add(getManager().get(atlas, TextureAtlas.class));
                }
            }
        }
        return done;
    }

    public float getProgress() {
        // Loading progress from the libGDX manager, from 0 to 1.
        return getManager().getProgress();
    }

    /** The boot textures were handed to SplashScreen; both calls (hide, dispose) may run. */
    public void unloadBoot() {
        for (Texture texture : bootTextures) {
            // Clearing the list after disposing means a second call finds nothing and no texture
            // is disposed twice.
            texture.dispose();
        }
        bootTextures.clear();
    }

    /** True when no graphics atlas is pending (placeholders need none). */
    public boolean isGraphicsAtlasReady() {
        // An atlas absent from the build is never queued, so this is true at once and callers need
        // not wait for it.
        return !queuedAtlases.contains(GRAPHICS_ATLAS) || getManager().isLoaded(GRAPHICS_ATLAS, TextureAtlas.class);
    }

    private AssetManager getManager() {
        if (manager == null) {
            manager = new AssetManager();
        }
        return manager;
    }

    // ------------------------------------------------------------------ base textures

    private void ensureBase() {
        // All three textures are built in one go; whiteTexture stands for the whole set.
        if (whiteTexture != null) {
            return;
        }
        // Pixmap-backed textures keep their pixmap, so callers can read pixels from a region.
        Pixmap white = new Pixmap(128, 128, Pixmap.Format.RGBA8888);
        white.setColor(Color.WHITE);
        white.fill();
        whiteTexture = new Texture(white);
        whiteRegion = new TextureRegion(whiteTexture);

        // The frame is a 128 px square with an opaque 5 px rim and a 0.55 alpha inside.
        Pixmap frame = new Pixmap(128, 128, Pixmap.Format.RGBA8888);
        frame.setColor(1, 1, 1, 1);
        frame.fill();
        // Blending None makes the inner fill replace the opaque pixels instead of blending over
        // them, so the inside really ends up at 0.55 alpha.
        frame.setBlending(Pixmap.Blending.None);
        frame.setColor(1, 1, 1, 0.55f);
        // Covers x and y from 5 to 122, leaving the 5 px rim on every side; the 8 px nine-patch
        // insets used later keep that rim unstretched.
        frame.fillRectangle(5, 5, 118, 118);
        frameTexture = new Texture(frame);
        frameRegion = new TextureRegion(frameTexture);

        // A 64 px rounded square with corner radius 14: two crossing rectangles plus four corner
        // circles centred 14 px in from each edge (63 - 14 = 49).
        Pixmap round = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        // Without blending the transparent fill replaces the pixels, so everything outside the
        // rounded shape stays fully transparent.
        round.setBlending(Pixmap.Blending.None);
        round.setColor(0, 0, 0, 0);
        round.fill();
        round.setColor(Color.WHITE);
        int r = 14;
        round.fillRectangle(r, 0, 64 - 2 * r, 64);
        round.fillRectangle(0, r, 64, 64 - 2 * r);
        round.fillCircle(r, r, r);
        round.fillCircle(63 - r, r, r);
        round.fillCircle(r, 63 - r, r);
        round.fillCircle(63 - r, 63 - r, r);
        roundTexture = new Texture(round);
        // Linear filtering smooths the corners when nine-patches stretch this small texture to box
        // sizes.
        roundTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        roundRegion = new TextureRegion(roundTexture);
    }

    /** The atlas region of a name, or null when no loaded atlas has it. */
    private TextureRegion atlasRegion(String name) {
        // Nothing is cached while no atlas is loaded, so names asked for before loading ends are
        // searched again afterwards.
        if (name == null || atlases.isEmpty()) {
            return null;
        }
        if (atlasRegionCache.containsKey(name)) {
            return atlasRegionCache.get(name);
        }
        TextureRegion found = null;
        for (TextureAtlas atlas : atlases) {
            found = atlas.findRegion(name);
            // A "card/" name is also tried without that prefix, e.g. "card/cards/back" as
            // "cards/back", in each atlas before the next atlas is searched.
            if (found == null && name.startsWith("card/")) {
                found = atlas.findRegion(name.substring(5));
            }
            if (found != null) {
                break;
            }
        }
        // A miss is stored as null as well, so the atlas scan for a missing name runs only once
        // per cache lifetime.
        atlasRegionCache.put(name, found);
        return found;
    }

    private void logMissing(String name) {
        // Silent while no atlas is loaded, since every name is a placeholder then; String.valueOf
        // lets a null name be recorded and logged as "null".
        if (!atlases.isEmpty() && missingLogged.add(String.valueOf(name))) {
            SchnopsnLog.v("AssetManager: no image " + name + ", using a placeholder");
        }
    }

    // ------------------------------------------------------------------ placeholder helpers

    private static String stem(String name) {
        // The last path segment with one state suffix removed, e.g. "png/ui/button_ok_down" gives
        // "button_ok"; "_unpressed" is tested before "_pressed" so "x_unpressed" gives "x", not
        // "x_un".
        String s = name == null ? "" : name;
        s = s.substring(s.lastIndexOf('/') + 1);
        for (String suffix : new String[]{"_unpressed", "_pressed", "_selected", "_down", "_up"}) {
            if (s.endsWith(suffix)) {
                return s.substring(0, s.length() - suffix.length());
            }
        }
        return s;
    }

    private static boolean isDownName(String name) {
        // "_unpressed" does not count as down: its last eight characters are "npressed", not
        // "_pressed".
        return name != null && (name.endsWith("_down") || name.endsWith("_pressed") || name.endsWith("_selected"));
    }

    private static Color tintFor(String name) {
        String st = stem(name);
        // The hue comes from the stem, so "button_ok" and "button_ok_down" share a hue and differ
        // only in value, 0.6 against 0.38; masking the sign bit keeps the hash non-negative, so
        // the hue lies in 0..359.
        float hue = ((st.hashCode() & 0x7fffffff) % 360);
        Color c = new Color();
        c.fromHsv(hue, 0.5f, isDownName(name) ? 0.38f : 0.6f);
        c.a = 1f;
        return c;
    }

    /** Short caption for an icon button: the name's stem without the usual prefixes. */
    private static String captionFor(String name) {
        String st = stem(name);
        // A check box stem gets no caption when unticked and an "X" in its down, pressed or
        // selected state.
        if (st.equals("check")) {
            return isDownName(name) ? "X" : "";
        }
        // Prefixes are stripped in this order, each at most once, so "button_small_play" first
        // loses "button_" and then "small_", leaving "play"; "very_small_" comes before "small_"
        // for the same reason.
        for (String prefix : new String[]{"button_", "very_small_", "small_", "medium_", "home_", "teams_", "team_", "s_"}) {
            if (st.startsWith(prefix)) {
                st = st.substring(prefix.length());
            }
        }
        st = st.replace("_v2", "").replace('_', ' ').trim();
        // Underscores become spaces after "_v2" is removed, e.g. "button_new_game_v2" gives "new
        // game"; a caption of only digits and spaces, such as "21", is dropped.
        return st.matches("[0-9 ]*") ? "" : st;
    }

    /**
     * Matches a width ratio such as "_31" that ends the stem or is followed by an underscore;
     * naturalSize turns "button_green_31" into 390 by 130.
     */
    private static final Pattern BUTTON_RATIO = Pattern.compile("_([1-4])1(_|$)");

    /** In-game card names ("card/...") and the card images under png/ui/card/. */
    private static boolean isCardName(String name) {
        return name != null && (name.startsWith("card/") || name.contains("/card/"));
    }

    /** Art (name without its state suffix) whose callers lay out from the image's own size or proportions. */
    private static final Map<String, float[]> PLACEHOLDER_SIZES = new HashMap<>();

    static {
        PLACEHOLDER_SIZES.put("png/ui/dailyChallenge_challengeWindow_bg", new float[]{860, 520});
        PLACEHOLDER_SIZES.put("png/ui/dailyChallenge_challengeWindow_compactBg", new float[]{300, 300});
        PLACEHOLDER_SIZES.put("png/ui/dailyChallenge_challengeWindow_challengeNameBg", new float[]{700, 90});
        PLACEHOLDER_SIZES.put("png/ui/dailyChallenge_challengeWindow_bonusBg", new float[]{560, 110});
        PLACEHOLDER_SIZES.put("png/ui/dailyChallenge_challengeWindow_stepTimeBg", new float[]{270, 45});
        PLACEHOLDER_SIZES.put("png/ui/dailyChallenge_ticket", new float[]{225, 80});
        String wheel = "png/ui/wheeloffortune_v2/";
        PLACEHOLDER_SIZES.put(wheel + "wheel", new float[]{440, 440});
        PLACEHOLDER_SIZES.put(wheel + "ring", new float[]{440, 440});
        PLACEHOLDER_SIZES.put(wheel + "wheel_special_segment", new float[]{220, 220});
        PLACEHOLDER_SIZES.put(wheel + "buttons_bg", new float[]{140, 170});
        for (String button : new String[]{"rbspin", "rbad", "b_locked", "button_premium_overlay"}) {
            PLACEHOLDER_SIZES.put(wheel + button, new float[]{150, 80});
        }
        PLACEHOLDER_SIZES.put(wheel + "lightbig_off", new float[]{48, 48});
        PLACEHOLDER_SIZES.put(wheel + "lightbig_on", new float[]{48, 48});
    }

    /**
     * The checks run in order and the first match wins: cards, ratio buttons, the fixed table,
     * logo, long strips, very small and small buttons or close, tabs, then 128 by 128.
     */
    private static float[] naturalSize(String name) {
        String st = stem(name);
        if (isCardName(name)) {
            // Suit symbols under "/color/" are square 100 by 100; other card images take the full
            // card size.
            return name.contains("/color/") ? new float[]{100, 100} : new float[]{CARD_W, CARD_H};
        }
        Matcher m = BUTTON_RATIO.matcher(st);
        if (st.startsWith("button_") && m.find()) {
            return new float[]{130 * Integer.parseInt(m.group(1)), 130};
        }
        // The table key is the name's folder plus its stem, so state variants such as "..._down"
        // find the size of their base image.
        float[] explicit = PLACEHOLDER_SIZES.get(name.substring(0, name.lastIndexOf('/') + 1) + st);
        if (explicit != null) {
            return explicit;
        }
        if (st.contains("logo")) {
            // logos are laid out at a column's width, their height following the image's proportions
            return new float[]{600, 200};
        }
        if (st.contains("long")) {
            // strips ("woodback_verylong") are stretched to a height and take the width of their proportions
            return new float[]{1024, 128};
        }
        if (st.startsWith("button_very_small_")) {
            return new float[]{80, 80};
        }
        if (st.startsWith("button_small_") || st.startsWith("close")) {
            return new float[]{110, 110};
        }
        if (st.startsWith("tab_")) {
            return new float[]{300, 110};
        }
        return new float[]{128, 128};
    }

    private Drawable placeholderDrawable(String name, String caption) {
        ensureBase();
        // A new nine-patch per call, so each drawable keeps its own tint; the 8 px insets cover
        // the frame's 5 px rim.
        NinePatch patch = new NinePatch(frameRegion, 8, 8, 8, 8);
        patch.setColor(tintFor(name));
        NinePatchDrawable drawable = new NinePatchDrawable(patch);
        float[] size = naturalSize(name);
        // The minimum size is what layouts and Image take as the natural size of the missing art.
        drawable.setMinSize(size[0], size[1]);
        if (caption == null || caption.isEmpty()) {
            return drawable;
        }
        return new CaptionDrawable(drawable, caption, Color.WHITE);
    }

    private Drawable drawable(String name, boolean withCaption) {
        if (name == null) {
            return null;
        }
        // A card name that has a deck prefix and "cards/" is served from the deck cache; otherwise
        // cardDrawable gives null and the name goes through the usual atlas lookup.
        if (name.startsWith("card/")) {
            Drawable card = cardDrawable(name);
            if (card != null) {
                return card;
            }
        }
        TextureRegion region = atlasRegion(name);
        if (region != null) {
            // A new drawable per call over the shared atlas region.
            return new TextureRegionDrawable(region);
        }
        logMissing(name);
        // A stem of "white" gets the plain white square, which callers can tint to any colour.
        if (stem(name).equals("white")) {
            ensureBase();
            return new TextureRegionDrawable(whiteRegion);
        }
        // Card images that are not deck cards get a white rounded card of card size with no
        // caption.
        if (isCardName(name)) {
            // e.g. png/ui/card/blank, the front every card image is laid over
            ensureBase();
            NinePatch patch = new NinePatch(roundRegion, 20, 20, 20, 20);
            patch.setColor(Color.WHITE);
            NinePatchDrawable card = new NinePatchDrawable(patch);
            card.setMinSize(CARD_W, CARD_H);
            return card;
        }
        // The last fallback: a tinted frame, with a caption only when the caller asked for one.
        return placeholderDrawable(name, withCaption ? captionFor(name) : null);
    }

    /** Draws another drawable and a caption centred on it, scaled to fit. */
    private final class CaptionDrawable extends BaseDrawable {
        private final Drawable inner;
        private final String text;
        private final Color color;
        private final Color tmp = new Color();

        CaptionDrawable(Drawable inner, String text, Color color) {
            // The BaseDrawable copy constructor takes over the inner drawable's minimum size and
            // padding, so layouts size this drawable like the frame under it.
            super(inner);
            this.inner = inner;
            this.text = text;
            // The colour is copied, so a caller changing its own Color later does not change the
            // caption.
            this.color = new Color(color);
        }

        @Override
        public void draw(Batch batch, float x, float y, float width, float height) {
            inner.draw(batch, x, y, width, height);
            // Boxes under 10 units in either direction get no caption.
            if (width < 10 || height < 10) {
                return;
            }
            BitmapFont font = getCaptionFont();
            // Measured at scale 1 first; the fitting scale below is worked out from that natural
            // text size.
            font.getData().setScale(1f);
            captionLayout.setText(font, text);
            if (captionLayout.width <= 0 || captionLayout.height <= 0) {
                return;
            }
            // Text may fill 84% of the width and 55% of the height: for a 130 by 130 box and text
            // of 60 by 20 at scale 1, min(109.2 / 60, 71.5 / 20) gives about 1.82, then clamped to
            // 0.6..4.
            float scale = Math.min(width * 0.84f / captionLayout.width, height * 0.55f / captionLayout.height);
            scale = Math.max(0.6f, Math.min(scale, 4f));
            font.getData().setScale(scale);
            tmp.set(color);
            // Multiplying by the batch alpha lets the caption fade together with the actor that
            // draws it.
            tmp.a *= batch.getColor().a;
            captionLayout.setText(font, text, tmp, width, Align.center, false);
            // The font draws from the top of the text, so adding half of the box height plus half
            // of the text height centres the text block vertically.
            font.draw(batch, captionLayout, x, y + (height + captionLayout.height) / 2f);
        }
    }

    // ------------------------------------------------------------------ images and drawables

    public Image getImage(String name) {
        // Images never get captions; only buttons ask for them.
        return new Image(drawable(name, false));
    }

    public Image getImage(String name, float scale) {
        Image image = getImage(name);
        // Image takes its size from the drawable's minimum size, so the scale multiplies the art's
        // natural size.
        image.setSize(image.getWidth() * scale, image.getHeight() * scale);
        return image;
    }

    public Drawable getDrawable(String name) {
        return drawable(name, false);
    }

    public TextureRegion getTextureRegion(String name) {
        // Atlas hits return the shared region; fallbacks return a new region each time.
        TextureRegion region = atlasRegion(name);
        if (region != null) {
            return region;
        }
        logMissing(name);
        ensureBase();
        // Stencils and blank cards are read as pixels: they get the solid white region.
        String st = stem(name);
        // Any name containing "card" counts here, wider than isCardName, and gets solid white so
        // pixels read from it are opaque.
        if ((name != null && name.contains("card")) || st.equals("white")) {
            return new TextureRegion(whiteRegion);
        }
        return new TextureRegion(frameRegion);
    }

    public boolean hasImage(String name) {
        // While no atlas is loaded, every name counts as present, since every lookup then ends in
        // a placeholder; unlike hasImageQuiet, each miss is logged on every call.
        boolean has = atlases.isEmpty() || atlasRegion(name) != null;
        if (!has) {
            SchnopsnLog.v("AssetManager: hasImage false for " + name);
        }
        return has;
    }

    public boolean hasImageQuiet(String name) {
        return atlases.isEmpty() || atlasRegion(name) != null;
    }

    /** A texture the caller owns (SplashScreen disposes it); unloadBoot disposes what is left. */
    public Texture getTexture(String file) {
        // Not cached: each call makes a new texture and records it in bootTextures.
        Texture texture;
        FileHandle handle = Gdx.files.internal(file);
        if (handle.exists()) {
            texture = new Texture(handle);
        } else {
            SchnopsnLog.v("AssetManager: boot file missing " + file);
            Pixmap pixmap = new Pixmap(96, 64, Pixmap.Format.RGBA8888);
            // A missing boot file becomes a solid 96 by 64 block, golden for names containing
            // "progress" and dark green otherwise.
            pixmap.setColor(file.contains("progress") ? new Color(0.85f, 0.7f, 0.2f, 1) : new Color(0.2f, 0.3f, 0.2f, 1));
            pixmap.fill();
            texture = new Texture(pixmap);
            pixmap.dispose();
        }
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        bootTextures.add(texture);
        return texture;
    }

    public Image getStandaloneImage(String file) {
        // Textures are cached by file path; a placeholder is not cached and is built anew on each
        // call.
        Texture texture = standaloneTextures.get(file);
        if (texture == null && Gdx.files.internal(file).exists()) {
            texture = new Texture(Gdx.files.internal(file));
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            standaloneTextures.put(file, texture);
        }
        if (texture != null) {
            return new Image(texture);
        }
        Drawable logo = placeholderDrawable(file, "logo");
        // The placeholder is forced to 600 by 220, whatever naturalSize gave for the file name.
        logo.setMinWidth(600);
        logo.setMinHeight(220);
        return new Image(logo);
    }

    public Image getBoxRect(float width, float height, Color color) {
        ensureBase();
        // The plain white region tinted through the actor colour, so any colour, alpha included,
        // works.
        Image image = new Image(whiteRegion);
        image.setSize(width, height);
        image.setColor(color);
        return image;
    }

    public Image getBoxRound(float width, float height, int boxType) {
        ensureBase();
        // The 20 px insets on the 64 px rounded texture keep its 14 px corners unstretched at any
        // box size.
        NinePatch patch = new NinePatch(roundRegion, 20, 20, 20, 20);
        // BOX_WOOD is brown, BOX_ROUND cream, and any other type light grey.
        if (boxType == Globals.BOX_WOOD) {
            patch.setColor(new Color(0.45f, 0.3f, 0.18f, 1f));
        } else if (boxType == Globals.BOX_ROUND) {
            patch.setColor(new Color(0.95f, 0.92f, 0.85f, 1f));
        } else {
            patch.setColor(new Color(0.8f, 0.8f, 0.8f, 1f));
        }
        Image image = new Image(new NinePatchDrawable(patch));
        image.setSize(width, height);
        return image;
    }

    public Image getNinePatchImage(String name, float width, float height, int left, int right, int top, int bottom) {
        TextureRegion region = atlasRegion(name);
        NinePatch patch;
        if (region != null) {
            // A found region uses the caller's insets as given; only the placeholder has them
            // capped.
            patch = new NinePatch(region, left, right, top, bottom);
        } else {
            logMissing(name);
            ensureBase();
            // The placeholder is 128 wide and high, so insets up to 64 per side fit.
            patch = new NinePatch(frameRegion, Math.min(left, 60), Math.min(right, 60), Math.min(top, 60), Math.min(bottom, 60));
            patch.setColor(tintFor(name));
        }
        Image image = new Image(new NinePatchDrawable(patch));
        image.setSize(width, height);
        return image;
    }

    private Color backgroundColor(String key) {
        // Any key not listed here, WOOD among them, gets the brown colour.
        if ("GREEN".equals(key)) {
            return new Color(0.1f, 0.35f, 0.18f, 1f);
        } else if ("CLASSIC".equals(key)) {
            return new Color(0.05f, 0.28f, 0.12f, 1f);
        } else if ("STONE".equals(key)) {
            return new Color(0.33f, 0.33f, 0.35f, 1f);
        }
        return new Color(0.36f, 0.24f, 0.15f, 1f);
    }

    private Image backgroundImage(String key) {
        // The atlas name is built from the lower-cased key, e.g. "GREEN" gives
        // "png/ui/background_green"; a null key gives "background_null".
        TextureRegion region = atlasRegion("png/ui/background_" + String.valueOf(key).toLowerCase());
        // A saved custom picture replaces any atlas region for the CUSTOM key.
        if ("CUSTOM".equals(key) && SchnopsnSettingsData.hasCustomBackground()) {
            byte[] bytes = SchnopsnSettingsData.getCustomBackgroundBytes();
            // The hash compares the bytes' content; a null byte array hashes as 0.
            int hash = bytes == null ? 0 : Arrays.hashCode(bytes);
            if (customBackgroundTexture != null && hash != customBackgroundHash) {
                // A new picture was saved: the old texture goes once the screens using it are gone.
                synchronized (pendingTrim) {
                    pendingTrim.add(customBackgroundTexture);
                }
                customBackgroundTexture = null;
            }
            if (customBackgroundTexture == null) {
                // The hash is recorded before decoding, so it is stored even when the picture
                // cannot be decoded.
                customBackgroundHash = hash;
                if (bytes != null) {
                    try {
                        Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
                        customBackgroundTexture = new Texture(pixmap);
                        customBackgroundTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        pixmap.dispose();
                    } catch (Exception e) {
                        SchnopsnLog.iStrange("AssetManager: custom background unreadable " + e.getMessage());
                    }
                }
            }
            // When decoding failed, region stays as found in the atlas, or null, and the colour
            // fallback below applies.
            if (customBackgroundTexture != null) {
                region = new TextureRegion(customBackgroundTexture);
            }
        }
        Image image;
        if (region != null) {
            image = new Image(region);
        } else {
            ensureBase();
            image = new Image(whiteRegion);
            // A CUSTOM key with no usable picture falls back to the wood colour.
            image.setColor("CUSTOM".equals(key) ? backgroundColor("WOOD") : backgroundColor(key));
        }
        // Sized to the extended world, so the background covers taller screens too.
        image.setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        return image;
    }

    /** The table background for a key (WOOD, GREEN, CLASSIC, STONE, CUSTOM), screen sized. */
    public Image getBackgroundTexture(String key) {
        return backgroundImage(key);
    }

    public Image getBackgroundTexturePreview(String key) {
        // Builds the same image as getBackgroundTexture, a new one per call.
        return backgroundImage(key);
    }

    /**
     * Releases what the card/table preview built: card images of decks other than the one in use
     * (and the one in use when the popup opened), and the custom background texture unless a
     * table still uses it. The texture is disposed on the next stage act.
     */
    public void releasePreviewAssets(String deckTypeAtOpen, String backgroundAtOpen) {
        String currentDeck = SchnopsnSettingsData.getInstance().getDeckType();
        String currentBackground = SchnopsnSettingsData.getInstance().getBkgnd();
        for (int i = 0; i < DECK_TYPES.length; i++) {
            // Two decks are kept: the one now selected and the one selected when the popup opened.
            // E.g. opened on DD and switched to FR keeps both and drops the other four.
            if (!DECK_TYPES[i].equals(currentDeck) && !DECK_TYPES[i].equals(deckTypeAtOpen)) {
                dropCardDrawables(i);
            }
        }
        // Queued instead of disposed now, because images still on stage may draw the texture this
        // frame; a table showing CUSTOM keeps it.
        if (customBackgroundTexture != null && !"CUSTOM".equals(currentBackground) && !"CUSTOM".equals(backgroundAtOpen)) {
            synchronized (pendingTrim) {
                pendingTrim.add(customBackgroundTexture);
            }
            customBackgroundTexture = null;
        }
    }

    // ------------------------------------------------------------------ cards

    private static int deckIndexOf(String deckType) {
        // Compares with DECK_TYPES[i].equals, so a null or unknown key falls through to 1, the
        // DECKTYPE_FR deck.
        for (int i = 0; i < DECK_TYPES.length; i++) {
            if (DECK_TYPES[i].equals(deckType)) {
                return i;
            }
        }
        return 1;
    }

    /** A card name as used in game: "card/" + deck prefix + "cards/" + rest. Null when not a card name. */
    private Drawable cardDrawable(String name) {
        // E.g. "card/f2_cards/1/3" leaves "f2_cards/1/3", which matches DECK_PREFIX[2] and gives
        // deck 2 with rest "1/3"; "card/cards/back" gives deck 0 and "back".
        String rest = name.substring("card/".length());
        int deck = -1;
        for (int i = DECK_PREFIX.length - 1; i >= 0; i--) {
            if (rest.startsWith(DECK_PREFIX[i] + "cards/")) {
                deck = i;
                rest = rest.substring((DECK_PREFIX[i] + "cards/").length());
                break;
            }
        }
        if (deck < 0) {
            return null;
        }
        return cardDrawable(deck, rest);
    }

    private Drawable cardDrawable(int deck, String rest) {
        String key = deck + "/" + rest;
        Drawable cached = cardDrawables.get(key);
        if (cached != null) {
            return cached;
        }
        // The atlas name is rebuilt from deck and rest, so it matches the in-game card name.
        TextureRegion region = atlasRegion("card/" + DECK_PREFIX[deck] + "cards/" + rest);
        Drawable result;
        if (region != null) {
            result = new TextureRegionDrawable(region);
        } else {
            result = makeCardPlaceholder(deck, rest);
        }
        // Placeholders are cached as well, so each card face is built once per deck until
        // dropCardDrawables removes it.
        cardDrawables.put(key, result);
        return result;
    }

    private Drawable makeCardPlaceholder(int deck, String rest) {
        ensureBase();
        // Decks 0 and 4 take the DD rank and suit names and colours; the others take the FR ones.
        boolean german = deck == 0 || deck == 4;
        NinePatch patch = new NinePatch(roundRegion, 20, 20, 20, 20);
        String caption = "";
        Color captionColor = Color.BLACK;
        float w = CARD_W, h = CARD_H;
        // The rest forms handled: "back", "red", "green", "color/<suit>", "<suit>/<rank>", and
        // anything else, which gets a tinted blank card.
        String[] parts = rest.split("/");
        if (rest.equals("back")) {
            patch.setColor(DECK_BACK_COLORS[deck]);
        } else if (rest.equals("red")) {
            // Red and green are 40% translucent overlays rather than card faces.
            patch.setColor(new Color(1f, 0f, 0f, 0.4f));
        } else if (rest.equals("green")) {
            patch.setColor(new Color(0f, 1f, 0f, 0.4f));
        } else if (parts.length == 2 && parts[0].equals("color")) {
            // The suit index is clamped to 0..3, so a bad number still shows a suit.
            int suit = parseIndex(parts[1], 4);
            patch.setColor(Color.WHITE);
            caption = german ? SUITS_DD[suit] : SUITS_FR[suit];
            captionColor = german ? SUIT_COLORS_DD[suit] : SUIT_COLORS_FR[suit];
            w = 100;
            h = 100;
        } else if (parts.length == 2) {
            int suit = parseIndex(parts[0], 4);
            int rank = parseIndex(parts[1], 5);
            patch.setColor(Color.WHITE);
            // Deck 1 with "0/3" gives "Q" over "hearts" in red; deck 0 with "2/4" gives "U" over
            // "leaves" in green.
            caption = (german ? RANKS_DD[rank] : RANKS_FR[rank]) + "\n" + (german ? SUITS_DD[suit] : SUITS_FR[suit]);
            captionColor = german ? SUIT_COLORS_DD[suit] : SUIT_COLORS_FR[suit];
        } else {
            patch.setColor(tintFor(rest));
        }
        NinePatchDrawable drawable = new NinePatchDrawable(patch);
        drawable.setMinSize(w, h);
        return caption.isEmpty() ? drawable : new CaptionDrawable(drawable, caption, captionColor);
    }

    /**
     * Clamps to 0..size-1: with size 5, "7" gives 4 and "-1" gives 0; unreadable text gives 0.
     */
    private static int parseIndex(String s, int size) {
        try {
            int i = Integer.parseInt(s.trim());
            return Math.max(0, Math.min(size - 1, i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** name is "card/cards/back" or "card/cards/suit/rank"; the deck prefix comes from the index. */
    public Drawable getCardDrawableForDeckType(String name, int deckTypeIndex) {
        if (name == null || !name.startsWith("card/cards/")) {
            return null;
        }
        // An index outside 0..5 falls back to deck 1.
        int deck = deckTypeIndex >= 0 && deckTypeIndex < DECK_PREFIX.length ? deckTypeIndex : 1;
        return cardDrawable(deck, name.substring("card/cards/".length()));
    }

    public Image getCardImageForDeckType(String name, int deckTypeIndex, float scale) {
        Drawable drawable = getCardDrawableForDeckType(name, deckTypeIndex);
        // A name outside "card/cards/" gets the general image lookup; the scale multiplies the
        // natural size either way.
        Image image = drawable != null ? new Image(drawable) : getImage(name);
        image.setSize(image.getWidth() * scale, image.getHeight() * scale);
        return image;
    }

    private void dropCardDrawables(int deck) {
        // Keys start with the deck index and a slash, so only that deck's faces are removed; they
        // are rebuilt on next use.
        cardDrawables.keySet().removeIf(k -> k.startsWith(deck + "/"));
    }

    /** Builds the current deck's cards and drops the others (after a deck change in the settings). */
    public void loadDeck(boolean dropOtherDecks) {
        // With dropOtherDecks false, faces of other decks stay cached.
        int current = deckIndexOf(SchnopsnSettingsData.getInstance().getDeckType());
        if (dropOtherDecks) {
            for (int i = 0; i < DECK_TYPES.length; i++) {
                if (i != current) {
                    dropCardDrawables(i);
                }
            }
        }
        // Builds 21 faces for the selected deck: the back plus 4 suits by 5 ranks, named
        // "suit/rank" like the in-game names.
        cardDrawable(current, "back");
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 5; rank++) {
                cardDrawable(current, suit + "/" + rank);
            }
        }
    }

    public Map<String, TextureRegionDrawable> getCustomCardBacks() {
        return customCardBacks;
    }

    // ------------------------------------------------------------------ buttons

    public Button getButton(String up, String down) {
        return getButton(up, down, null);
    }

    /** Each button gets its own style: callers change style.up/down later. */
    public Button getButton(String up, String down, String checked) {
        // Captions are on, so placeholder icon buttons show a short name; each call builds its own
        // style.
        Button.ButtonStyle style = new Button.ButtonStyle(drawable(up, true), drawable(down, true),
                checked == null ? null : drawable(checked, true));
        return new Button(style);
    }

    /**
     * A box's button (yes/no): the up/down images with corners of the given size kept, enlarged by
     * padY above and below and padX left and right.
     */
    public Button getBoxButton(String up, String down, float corner, float padY, float padX) {
        Button.ButtonStyle style = new Button.ButtonStyle(boxButtonDrawable(up, corner, padY, padX),
                boxButtonDrawable(down, corner, padY, padX), null);
        return new Button(style);
    }

    private Drawable boxButtonDrawable(String name, float corner, float padY, float padX) {
        TextureRegion region = atlasRegion(name);
        Drawable drawable;
        if (region != null) {
            // The corner is capped at half the region's shorter side so opposite insets never
            // overlap: corner 40 on a 60 by 60 region becomes 30.
            int c = (int) Math.min(corner, Math.min(region.getRegionWidth(), region.getRegionHeight()) / 2f);
            drawable = new NinePatchDrawable(new NinePatch(region, c, c, c, c));
            // The minimum is set to the full region size, since a nine-patch alone reports only
            // the sum of its insets.
            drawable.setMinWidth(region.getRegionWidth());
            drawable.setMinHeight(region.getRegionHeight());
        } else {
            logMissing(name);
            drawable = placeholderDrawable(name, captionFor(name));
        }
        // Padding adds on both sides: a 200 by 80 region with padX 20 and padY 10 becomes 240 by
        // 100.
        drawable.setMinWidth(drawable.getMinWidth() + 2 * padX);
        drawable.setMinHeight(drawable.getMinHeight() + 2 * padY);
        return drawable;
    }

    public SchnopsnTextButton getSmallTextButton(String text, String up, String down) {
        return getTextButton(text, up, down, null, Globals.F_SMALL_BUTTON);
    }

    public SchnopsnTextButton getBigTextButton(String text, String up, String down) {
        return getTextButton(text, up, down, null, Globals.F_BIG_BUTTON);
    }

    public SchnopsnTextButton getBigTextButton(String text, String up, String down, String checked) {
        return getTextButton(text, up, down, checked, Globals.F_BIG_BUTTON);
    }

    public SchnopsnTextButton getBigButtonHomeTextButton(String text, String up, String down) {
        return getTextButton(text, up, down, null, Globals.F_BIG_BUTTON);
    }

    public SchnopsnTextButton getTextButton(String text, String up, String down, String checked, String fontId) {
        SchnopsnTextButtonStyle style = new SchnopsnTextButtonStyle();
        // No captions: the button's own text says what it does.
        style.up = drawable(up, false);
        style.down = drawable(down, false);
        style.checked = checked == null ? null : drawable(checked, false);
        style.font = getFont(fontId);
        // A fresh Color per style, so changing one button's font colour leaves others unchanged.
        style.fontColor = new Color(Color.WHITE);
        return new SchnopsnTextButton(text, style);
    }

    public ClickListener getButtonSoundClickListener() {
        // A new listener per call; it plays the button sound at full volume without force, so the
        // sound setting can mute it.
        return new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                playSound(BUTTON_SOUND, 1f, false);
            }
        };
    }

    // ------------------------------------------------------------------ fonts and labels

    /** Scale of the built-in 15 px font per font id, sized for the ~1152 high world. */
    private static float fontScale(String fontId) {
        if (fontId == null) {
            // A null id gets the same scale as F_SMALL and unknown ids.
            return 2.8f;
        }
        if (fontId.equals(Globals.F_VERY_SMALL) || fontId.equals(Globals.F_VERY_SMALL_SHADOW)) {
            return 2.3f;
        } else if (fontId.equals(Globals.F_SMALL) || fontId.equals(Globals.F_SMALL_SHADOW)) {
            return 2.8f;
        } else if (fontId.equals(Globals.F_SMALL_BUTTON)) {
            return 3.0f;
        } else if (fontId.equals(Globals.F_MEDIUM)) {
            return 3.4f;
        } else if (fontId.equals(Globals.F_BIG_BUTTON)) {
            return 3.9f;
        } else if (fontId.equals(Globals.F_BIG)) {
            return 4.3f;
        } else if (fontId.equals(Globals.F_BIG_NUM)) {
            return 6.5f;
        }
        return 2.8f;
    }

    private static boolean isLightTextFont(String fontId) {
        // The shadow and button fonts default to white text in getAlignLabel, the others to
        // C_DARK.
        return fontId != null && (fontId.equals(Globals.F_SMALL_SHADOW) || fontId.equals(Globals.F_VERY_SMALL_SHADOW)
                || fontId.equals(Globals.F_SMALL_BUTTON) || fontId.equals(Globals.F_BIG_BUTTON));
    }

    private BitmapFont newBaseFont() {
        // The font file ships in the libGDX jar and is read from the classpath; the glyph page
        // texture is loaded only once and shared.
        FileHandle fnt = Gdx.files.classpath("com/badlogic/gdx/utils/lsans-15.fnt");
        if (fontRegion == null) {
            Texture texture = new Texture(Gdx.files.classpath("com/badlogic/gdx/utils/lsans-15.png"));
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            fontRegion = new TextureRegion(texture);
        }
        BitmapFont font = new BitmapFont(fnt, fontRegion, false);
        // Glyphs are not snapped to whole units, which matters with scales of 2.3 to 6.5 and
        // fractional world positions.
        font.setUseIntegerPositions(false);
        return font;
    }

    /** One font per id, scaled in its data, so label.getStyle().font.getScaleX() is the id's base scale. */
    public BitmapFont getFont(String fontId) {
        // String.valueOf stores a null id under "null", so it is cached like any other id.
        String key = String.valueOf(fontId);
        BitmapFont font = fonts.get(key);
        if (font == null) {
            font = newBaseFont();
            font.getData().setScale(fontScale(fontId));
            fonts.put(key, font);
        }
        return font;
    }

    private BitmapFont getCaptionFont() {
        if (captionFont == null) {
            // The caption font is kept apart from the id fonts because CaptionDrawable changes its
            // scale on each draw, which would resize labels sharing it.
            captionFont = newBaseFont();
        }
        return captionFont;
    }

    private Label.LabelStyle labelStyle(String fontId, Color color) {
        // The colour is copied, with null meaning white, so a later change to the caller's Color
        // does not reach the label.
        return new Label.LabelStyle(getFont(fontId), new Color(color == null ? Color.WHITE : color));
    }

    public SchnopsnLabel getLabel(String fontId, Color color) {
        return new SchnopsnLabel("", labelStyle(fontId, color));
    }

    public Label getNativeLabel(String fontId, Color color) {
        return new Label("", labelStyle(fontId, color));
    }

    public SchnopsnLabel getVerySmallLabel(Color color) {
        return getLabel(Globals.F_VERY_SMALL, color);
    }

    public SchnopsnLabel getSmallLabel(Color color) {
        return getLabel(Globals.F_SMALL, color);
    }

    public SchnopsnLabel getMediumLabel(Color color) {
        return getLabel(Globals.F_MEDIUM, color);
    }

    public SchnopsnLabel getBigLabel(Color color) {
        return getLabel(Globals.F_BIG, color);
    }

    public SchnopsnLabel getAlignLabel(String text, int align, String fontId) {
        return getAlignLabel(text, align, fontId, isLightTextFont(fontId) ? Color.WHITE : Globals.C_DARK);
    }

    public SchnopsnLabel getAlignLabel(String text, int align, String fontId, Color color) {
        SchnopsnLabel label = getLabel(fontId, color);
        label.setText(text);
        label.setAlignment(align);
        return label;
    }

    public SchnopsnLabel getVerySmallAlignLabel(String text, int align) {
        return getAlignLabel(text, align, Globals.F_VERY_SMALL_SHADOW, Color.WHITE);
    }

    public SchnopsnLabel getVerySmallLabelWhite() {
        return getLabel(Globals.F_VERY_SMALL, Color.WHITE);
    }

    public SchnopsnLabel getSmallLabelWhite() {
        return getLabel(Globals.F_SMALL, Color.WHITE);
    }

    public SchnopsnLabel getBigLabelWhite() {
        return getLabel(Globals.F_BIG, Color.WHITE);
    }

    public SchnopsnLabel getSmallLabelBrownWhiteShadow() {
        // A plain label in F_SMALL and C_BROWN; the style holds only a font and a colour, as for
        // the other named variants below.
        return getLabel(Globals.F_SMALL, Globals.C_BROWN);
    }

    public SchnopsnLabel getMediumLabelBrownWhiteShadow() {
        return getLabel(Globals.F_MEDIUM, Globals.C_BROWN);
    }

    public SchnopsnLabel getBigLabelBrownWhiteShadow() {
        return getLabel(Globals.F_BIG, Globals.C_BROWN);
    }

    public SchnopsnLabel getVerySmallLabelBlackShadowWhiteText() {
        return getLabel(Globals.F_VERY_SMALL_SHADOW, Color.WHITE);
    }

    public SchnopsnLabel getSmallLabelBlackShadowWhiteText() {
        return getLabel(Globals.F_SMALL_SHADOW, Color.WHITE);
    }

    public SchnopsnLabel getMediumLabelBlackShadowWhiteText() {
        return getLabel(Globals.F_MEDIUM, Color.WHITE);
    }

    public SchnopsnLabel getMediumLabelBlackShadowYellowText() {
        return getLabel(Globals.F_MEDIUM, Globals.C_YELLOW);
    }

    public SchnopsnLabel getBigLabelBlackShadowYellowText() {
        return getLabel(Globals.F_BIG, Globals.C_YELLOW);
    }

    // ------------------------------------------------------------------ text input

    /**
     * A fresh style per field: callers set isEmail/isPassword/isSimple on it. A light message
     * colour gets a dark field with white text, a dark one a light field with dark text.
     */
    private void fillTextFieldStyle(CalTextField.TextFieldStyle style, String fontId, int backgroundType, Color messageColor) {
        // Makes sure whiteRegion and roundRegion exist, since the cursor, selection and background
        // are built from them.
        ensureBase();
        Color hint = new Color(messageColor == null ? Color.GRAY : messageColor);
        // Luminance with 0.299, 0.587 and 0.114 weights: Color.GRAY gives exactly 0.5, which is
        // not above 0.5, so it gets dark text on a light field.
        boolean lightHint = 0.299f * hint.r + 0.587f * hint.g + 0.114f * hint.b > 0.5f;
        Color text = lightHint ? new Color(Color.WHITE) : new Color(0.08f, 0.08f, 0.08f, 1f);
        style.font = getFont(fontId);
        style.fontColor = text;
        style.messageFont = style.font;
        style.messageFontColor = hint;
        TextureRegionDrawable cursor = new TextureRegionDrawable(whiteRegion);
        // Sized before tinting so the thin 3 unit cursor keeps that minimum size.
        cursor.setMinSize(3, 3);
        style.cursor = cursor.tint(text);
        style.selection = new TextureRegionDrawable(whiteRegion).tint(new Color(0.55f, 0.7f, 1f, 0.6f));
        // A background type of 0 or below leaves the field without a background, showing only text
        // and cursor.
        if (backgroundType > 0) {
            NinePatch patch = new NinePatch(roundRegion, 20, 20, 20, 20);
            patch.setColor(lightHint ? new Color(0f, 0f, 0f, 0.4f) : new Color(0.98f, 0.98f, 0.96f, 1f));
            NinePatchDrawable background = new NinePatchDrawable(patch);
            // Keeps 18 units between field edge and text horizontally and 8 vertically.
            background.setLeftWidth(18);
            background.setRightWidth(18);
            background.setTopHeight(8);
            background.setBottomHeight(8);
            style.background = background;
        }
    }

    public ExtendedSchnopsnTextfield getTextField(String fontId, int backgroundType, Color messageColor,
                                                  AndroidTextInputInterface androidTextInput, IOSTextFieldInterface iosTextField) {
        CalTextField.TextFieldStyle style = new CalTextField.TextFieldStyle();
        fillTextFieldStyle(style, fontId, backgroundType, messageColor);
        return new ExtendedSchnopsnTextfield("", style, androidTextInput, iosTextField);
    }

    public ExtendedSchnopsnTextArea getTextArea(String fontId, int backgroundType, Color messageColor,
                                                AndroidTextInputInterface androidTextInput, IOSTextFieldInterface iosTextField) {
        CalTextArea.TextAreaStyle style = new CalTextArea.TextAreaStyle();
        // The area style is filled by the same method, as it is a kind of text field style.
        fillTextFieldStyle(style, fontId, backgroundType, messageColor);
        return new ExtendedSchnopsnTextArea("", style, androidTextInput, iosTextField);
    }

    // ------------------------------------------------------------------ sound and music

    /**
     * Plays a sound when the file exists and sounds are on (or force is set); a missing file is
     * skipped.
     */
    public void playSound(String path, float volume, boolean force) {
        // force overrides only the sound setting; with noSoundAvailable nothing plays.
        if (noSoundAvailable || !(force || SchnopsnSettingsData.getInstance().isSoundsOn())) {
            return;
        }
        // Sounds are cached by path; the first play takes the manager's loaded sound or decodes
        // the file directly.
        Sound sound = sounds.get(path);
        if (sound == null) {
            // Reads the field rather than getManager, so no manager is created just to check.
            if (manager != null && manager.isLoaded(path, Sound.class)) {
                sound = manager.get(path, Sound.class);
            } else if (Gdx.files.internal(path).exists()) {
                try {
                    sound = Gdx.audio.newSound(Gdx.files.internal(path));
                } catch (Exception e) {
                    SchnopsnLog.iStrange("AssetManager: can not load sound " + path + " " + e.getMessage());
                    return;
                }
            } else {
                // A missing file caches nothing, so its existence is checked again on the next
                // call.
                return;
            }
            sounds.put(path, sound);
        }
        sound.play(volume);
    }

    public void playThemeMusic(float volume) {
        if (noSoundAvailable || !SchnopsnSettingsData.getInstance().isMusicOn()) {
            return;
        }
        // The music object is created once and loops; later calls only set the volume and start it
        // when it is not playing.
        if (themeMusic == null) {
            if (!Gdx.files.internal(THEME_MUSIC).exists()) {
                return;
            }
            try {
                themeMusic = Gdx.audio.newMusic(Gdx.files.internal(THEME_MUSIC));
            } catch (Exception e) {
                SchnopsnLog.iStrange("AssetManager: can not load music " + e.getMessage());
                return;
            }
            themeMusic.setLooping(true);
        }
        themeMusic.setVolume(volume);
        if (!themeMusic.isPlaying()) {
            themeMusic.play();
        }
    }

    public void stopThemeMusic() {
        if (themeMusic != null) {
            // The music object is kept, so the next playThemeMusic reuses it.
            themeMusic.stop();
        }
    }

    // ------------------------------------------------------------------ memory

    /** 0..3 from the share of the maximum heap in use (below 65 %, 80 %, 90 %, and above). */
    public static int getMemoryPressureLevel() {
        Runtime rt = Runtime.getRuntime();
        // Share of the maximum heap in use: 700 MB used of a 1000 MB maximum is 0.7, giving level
        // 1.
        double used = (double) (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory();
        if (used >= 0.9) {
            return 3;
        } else if (used >= 0.8) {
            return 2;
        } else if (used >= 0.65) {
            return 1;
        }
        return 0;
    }

    public static boolean isMemoryPressureHigh() {
        // True from level 2 up, that is at 80% heap use or more.
        return getMemoryPressureLevel() >= 2;
    }

    /** Asks for a GC at most every 10 seconds; true when it asked. */
    public static boolean suggestGarbageCollection() {
        long now = System.currentTimeMillis();
        // A ten second window: calls at 0 s and 4 s give true and then false, and a call at 12 s
        // asks again.
        if (now - lastGcHint < 10000) {
            return false;
        }
        lastGcHint = now;
        System.gc();
        return true;
    }

    /** Disposes textures released since the last frame (runs on the render thread). */
    public static void runPendingTrimCleanup() {
        // A quick return when nothing is queued; otherwise the list is copied and cleared under
        // the lock, so disposal runs without holding it.
        if (pendingTrim.isEmpty()) {
            return;
        }
        List<Disposable> toDispose;
        synchronized (pendingTrim) {
            toDispose = new ArrayList<>(pendingTrim);
            pendingTrim.clear();
        }
        for (Disposable disposable : toDispose) {
            // Disposes in the order the textures were queued.
            disposable.dispose();
        }
    }
}

/*
 * Builds one achievement badge actor: a level image (or a credits icon) over an optional wreath,
 * with a type flag above it and an optional caption below. The constructor lays out every part
 * once from a size key that scales a 250-unit square. update later swaps only the level and flag
 * drawables and the caption text from a server achievement record. Which parts exist depends on
 * the size key: TINY gets no wreath and only MEDIUM and BIG get a caption, so every caption call
 * checks for null first.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

public class Achievement extends SchnopsnActor {
    private final Image flag;
    public Image item;
    private Image wreath;
    private SchnopsnLabel text;

    public float scale;
    /**
     * Drawable paths and captions for levels 0 to 30 are built once in the static block so update
     * can reuse them; any other level builds its strings on each call.
     */
    private static final int MAX_CACHED_LEVEL = 30;
    private static final String[] LEVEL_DRAWABLE_PATHS = new String[MAX_CACHED_LEVEL + 1];
    private static final String[] LEVEL_TEXT_STRINGS = new String[MAX_CACHED_LEVEL + 1];
    /**
     * Four slots, filled by index with the XMPPArchievement type constants; update falls back to
     * the ELO slot for any type outside the array.
     */
    private static final String[] FLAG_DRAWABLE_PATHS = new String[4];

    static {
        for (int i = 0; i <= MAX_CACHED_LEVEL; i++) {
            LEVEL_DRAWABLE_PATHS[i] = "png/ui/achievement/level_" + i;
            LEVEL_TEXT_STRINGS[i] = "Level: " + i;
        }
        FLAG_DRAWABLE_PATHS[XMPPArchievement.ELO] = "png/ui/achievement/flag_elo";
        FLAG_DRAWABLE_PATHS[XMPPArchievement.CREDIT] = "png/ui/achievement/flag_credit";
        FLAG_DRAWABLE_PATHS[XMPPArchievement.TOURNAMENT] = "png/ui/achievement/flag_tournament";
        FLAG_DRAWABLE_PATHS[XMPPArchievement.WON] = "png/ui/achievement/flag_won";
    }

    /**
     * Size keys passed to getScale and the constructor; only MEDIUM and BIG create a caption, and
     * TINY leaves out the wreath.
     */
    public static int TINY = 0;
    public static int SMALL = 1;
    public static int MEDIUM = 2;
    public static int BIG = 3;
    public static int LARGE = 4;

    public static int NOT_REACHED = 0;
    public static int REACHED = 1;

    public static int ACHIEVEMENT = 0;
    public static int CREDIT = 1;

    int typeKey = -1;
    int level = -1;
    private XMPPArchievement archievement;

    /**
     * Maps a size key to a scale factor, with BIG and any unknown key giving 1. With BASE_SIZE 250
     * a badge side is 192.5 for MEDIUM, 142.5 for SMALL, 127.5 for TINY and 357.5 for LARGE.
     */
    public static float getScale(int key) {
        float scale = 1f;
        if (key == MEDIUM) {
            scale = 0.77f;
        } else if (key == SMALL) {
            scale = 0.57f;
        } else if (key == TINY) {
            scale = 0.51f;
        } else if (key == LARGE) {
            scale = 1.43f;
        }
        return scale;
    }

    /**
     * Has no effect for sizes that never created a caption.
     */
    public void showText(boolean show) {
        if (text != null)
            text.setVisible(show);
    }

    public static final int BASE_SIZE = 250;

    public Achievement(GameDelegate gameDelegate, int sizeKey, int reached, int typeKey) {
        super(gameDelegate);
        scale = getScale(sizeKey);

        setSize(BASE_SIZE * scale, BASE_SIZE * scale);
        Color color;
        if (typeKey == ACHIEVEMENT) {
            color = Globals.C_VERY_DARK;
        } else {
            color = Globals.C_GREEN;
        }

        if (sizeKey == MEDIUM || sizeKey == BIG) {
            if (sizeKey == BIG)
                text = gameDelegate.getAssetManager().getMediumLabel(color);
            else
                text = gameDelegate.getAssetManager().getSmallLabel(color);
            text.setSize(600f, 60);
            text.setPosition(getWidthH(), 0f, Align.top);
        }
        if (sizeKey != TINY) {
            wreath = gameDelegate.getAssetManager().getImage("png/ui/achievement/wreath");
            wreath.setSize(wreath.getWidth() * scale, wreath.getHeight() * scale);
            wreath.setPosition(getWidthH(), 0f, Align.bottom);
        }
        if (typeKey == ACHIEVEMENT) {
            item = gameDelegate.getAssetManager().getImage("png/ui/achievement/level_1");
        } else {
            item = gameDelegate.getAssetManager().getImage("png/ui/achievement/credits_icon");
        }
        // The icon is drawn 5 % larger than the other scaled parts. It is centred in the wreath,
        // slightly above its middle, or in the actor itself when there is no wreath.
        item.setSize(item.getWidth() * scale * 1.05f, item.getHeight() * scale * 1.05f);
        if (wreath != null) {
            item.setPosition(wreath.getX() + wreath.getWidth() / 2, wreath.getY() + wreath.getHeight() / 2 + wreath.getHeight() * 0.005f, Align.center);
        } else {
            item.setPosition(getWidthH(), getHeightH(), Align.center);
        }

        flag = gameDelegate.getAssetManager().getImage("png/ui/achievement/flag_elo");
        flag.setSize(flag.getWidth() * scale, flag.getHeight() * scale);
        // The flag's bottom edge sits 14 % of the item height below the item's top, so it overlaps
        // the icon. The item must therefore be sized and placed before this line.
        flag.setPosition(item.getX() + item.getWidth() / 2, item.getY() + item.getHeight() - item.getHeight() * 0.14f, Align.bottom);

        if (text != null) {
            if (typeKey == ACHIEVEMENT) {
                text.setText("Level 8, Saphir");
            } else
                text.setText("+30.000");
            if (sizeKey == MEDIUM || sizeKey == BIG) {
                addActor(text);
            }
        }
        addActor(item);
        // The flag is always created and positioned but only attached for ACHIEVEMENT badges, so
        // update and disableDecoration can still touch it on credit badges.
        if (typeKey == ACHIEVEMENT)
            addActor(flag);
        // A reached badge attaches its wreath. An unreached one leaves the wreath off and shifts
        // item and flag down by the item's current x, e.g. an item at x 40 drops 40 units.
        if (reached == REACHED) {
            if (wreath != null) {
                addActor(wreath);
            }
        } else {
            float dx = item.getX();
            item.moveBy(0, -dx);
            flag.moveBy(0, -dx);
        }
    }

    /**
     * Shows a bonus as a plus-prefixed number formatted by SchnopsnUtils; ignored when the badge
     * has no caption.
     */
    public void updateCredits(int value) {
        if (text != null) {
            text.setText("+" + SchnopsnUtils.formatBigNumber((long) value));
        }
    }

    /**
     * Takes the type and level from the record, then swaps the item and flag drawables and sets
     * the caption to "Level: n". Returns this so calls can be chained.
     */
    public Achievement update(XMPPArchievement arch) {
        archievement = arch;
        typeKey = archievement.getType();
        level = archievement.getLevel();

        String drawablePath;
        // Levels 0 to 30 use the prebuilt strings; level 45 builds "png/ui/achievement/level_45"
        // here, so the asset manager must hold a drawable under that name.
        if (level >= 0 && level <= MAX_CACHED_LEVEL) {
            drawablePath = LEVEL_DRAWABLE_PATHS[level];
        } else {
            drawablePath = "png/ui/achievement/level_" + level;
        }

        String flagPath;
        if (typeKey >= 0 && typeKey < FLAG_DRAWABLE_PATHS.length) {
            flagPath = FLAG_DRAWABLE_PATHS[typeKey];
        } else {
            flagPath = FLAG_DRAWABLE_PATHS[XMPPArchievement.ELO];
        }

        item.setDrawable(gameDelegate.getAssetManager().getDrawable(drawablePath));
        flag.setDrawable(gameDelegate.getAssetManager().getDrawable(flagPath));

        if (text != null) {
            String levelText;
            if (level >= 0 && level <= MAX_CACHED_LEVEL) {
                levelText = LEVEL_TEXT_STRINGS[level];
            } else {
                levelText = "Level: " + level;
            }
            text.setText(levelText);
        }

        return this;
    }

    /**
     * Hides the flag and, where one exists, the wreath; the level item and the caption stay
     * visible.
     */
    public void disableDecoration() {
        flag.setVisible(false);
        if (wreath != null)
            wreath.setVisible(false);
    }

    public XMPPArchievement getArchievement() {
        return archievement;
    }
}

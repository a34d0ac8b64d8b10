/*
 * Shows a horizontally scrolling bar of emoji buttons, each with its inventory count underneath,
 * and animates emojis flying across the screen: upward for the local player, downward for received
 * ones. Clicking a button calls emitEmoji, which checks the asset and the stock, sends the emoji
 * through RealtimeManager when a Bummerl is running, lowers the stored count, and then animates
 * the next image from a fixed pool of 20. A send budget is kept in numEmojis: each own emit spends
 * one, and one repeating action refills it up to 15. A second repeating action disables the
 * buttons at 0 and re-enables them above 3. The listener built in the constructor sends received
 * emojis down the same emitEmoji path with isMe false.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RepeatAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.coregame.EmojiListener;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.EmojiInventory;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

import java.util.HashMap;
import java.util.LinkedList;

public class EmojiMessenger extends SchnopsnActor {
    /**
     * Upper bound for numEmojis; since numEmojis starts at this value, a fresh messenger can send
     * 15 emojis in a burst before the buttons lock.
     */
    private int maxNumEmojis = 15;
    private int numEmojis = maxNumEmojis;
    /**
     * Records the button state so that the 0.1 polling action only recolours the buttons on an
     * actual change.
     */
    private boolean isEnabled = true;

    private EmojiListener emojiListener;

    /**
     * Keyed by emoji code; only emojis placed on the bar get a label, and updateInventoryCount
     * does nothing for codes without one.
     */
    private HashMap<String, SchnopsnLabel> countLabels;
    /**
     * Pool of flying images reused round-robin through index, so at most 20 emojis can be in
     * flight at once.
     */
    private LinkedList<Image> emojis;
    private LinkedList<Image> emojisButtons;
    private int index;
    private Image scrollBg;
    private ScrollPane scrollPane;
    /**
     * Space reserved under each button for its count label; it is also added to the background box
     * height so the labels fit.
     */
    private float countHeight = 30;
    /**
     * When false, emitEmoji rejects both own and received emojis.
     */
    private boolean isEmitter = true;

    public EmojiMessenger(final GameDelegate gameDelegate) {
        super(gameDelegate);

        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        countLabels = new HashMap<>();

        scrollBg = gameDelegate.getAssetManager().getBoxRound(1300, 270 + countHeight, Globals.BOX_ROUND);

        Table emojiTable = new Table();
        scrollPane = new ScrollPane(emojiTable);
        // The pane is 120 narrower than the background box, and it is centred on the box further
        // down, so it sits inset by 60 on each side.
        scrollPane.setSize(scrollBg.getWidth() - 120, scrollBg.getHeight());

        emojis = new LinkedList<>();
        emojisButtons = new LinkedList<>();
        // The pool images start with a fixed drawable that emitEmoji replaces. They are hidden and
        // untouchable so they never catch clicks meant for the bar, and their origin is centred so
        // the scale animation grows around the middle.
        for (int i = 0; i < 20; i++) {
            Image emoji = getEmojiImage("1f629");
            emoji.setTouchable(Touchable.disabled);
            emoji.setVisible(false);
            emoji.setOrigin(emoji.getWidth() / 2, emoji.getHeight() / 2);
            addActor(emoji);
            emojis.add(emoji);
        }

        // Entries whose image asset is missing are skipped inside addEmojiToTable, so the bar can
        // hold fewer buttons than the inventory list.
        for (final EmojiInventory emojiInventory : SchnopsnSettingsData.getInstance().getEmojis()) {
            addEmojiToTable(emojiTable, emojiInventory.getEmoji(), true);
        }

        // Run after every label exists; a diff of 0 only refreshes the text without saving.
        updateAllCount();

        scrollBg.setPosition(30, getHeight() + 40, Align.topLeft);
        scrollPane.setPosition(scrollBg.getX() + scrollBg.getWidth()/2, scrollBg.getY() + scrollBg.getHeight()/2, Align.center);
        scrollPane.setScrollingDisabled(false, true);
        addActor(scrollBg);
        addActor(scrollPane);

        // The actor spans the whole world, so childrenOnly stops it from swallowing touches that
        // miss its children.
        setTouchable(Touchable.childrenOnly);

        addAction(new RepeatAction(4) {
            @Override
            public void run() {
                numEmojis++;
                // Clamped so waiting never pushes the budget above maxNumEmojis.
                numEmojis = Math.min(numEmojis, maxNumEmojis);
            }
        });

        addAction(new RepeatAction(0.1f) {
            @Override
            public void run() {
                // Hysteresis: the buttons lock at 0 and unlock only when the budget is above 3, so
                // after running dry a player waits for four refills.
                if (numEmojis > 3) enableEmoji();
                if (numEmojis == 0) disableEmojis();
            }
        });

        emojiListener = new EmojiListener() {
            @Override
            public void receiveEmoji(String emoji) {
                emitEmoji(emoji, false);
            }
        };

        // Incoming emojis are only subscribed to while MessageReceiver reports a running Bummerl;
        // otherwise getEmojiListener is the only way to reach the listener.
        if (MessageReceiver.getInstance().getRunningBummerl() != null) {
            RealtimeManager.getInstance().addEmojiListener(MessageReceiver.getInstance().getRunningBummerl(), emojiListener);
        }
    }

    public void updateAllCount() {
        for (final EmojiInventory emojiInventory : SchnopsnSettingsData.getInstance().getEmojis()) {
            updateInventoryCount(emojiInventory.getEmoji(), 0);
        }
    }

    public void disableEmojis() {
        // The guard makes repeated calls from the polling action cheap no-ops.
        if (!isEnabled) {
            return;
        }
        isEnabled = false;

        for (Image emoji : emojisButtons) {
            // Locked buttons are drawn at 30% alpha and take no input until enableEmoji restores
            // full alpha and touch.
            emoji.setColor(1, 1, 1, 0.3f);
            emoji.setTouchable(Touchable.disabled);
        }
    }

    public void enableEmoji() {
        if (isEnabled) {
            return;
        }
        isEnabled = true;
        for (Image emoji : emojisButtons) {
            emoji.setColor(1, 1, 1, 1);
            emoji.setTouchable(Touchable.enabled);
        }
    }

    private String getEmojiPath(String emoji) {
        return "png/ui/emoji/" + emoji;
    }

    private void addEmojiToTable(Table table, final String emoji, boolean addToBar) {
        // Emojis without an image asset get no button and no count label.
        if (!gameDelegate.getAssetManager().hasImage(getEmojiPath(emoji))) {
            return;
        }
        Image emojiImage = getEmojiImage(emoji);

        // Builds a group with the image raised by countHeight and the count label in the strip
        // below it; a click emits the emoji as the local player's.
        if (addToBar) {
            emojisButtons.add(emojiImage);

            SchnopsnActor schnopsnActor = new SchnopsnActor(gameDelegate);
            schnopsnActor.enableFontCacheDrawAfter();

            emojiImage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    emitEmoji(emoji, true);
                }
            });
            schnopsnActor.setSize(emojiImage.getWidth(), emojiImage.getHeight() + countHeight);


            schnopsnActor.addActor(emojiImage);
            emojiImage.setPosition(0, countHeight);

            SchnopsnLabel countLabel = gameDelegate.getAssetManager().getLabel(Globals.F_MEDIUM, Globals.C_DARK);
            countLabel.setAlignment(Align.center);
            countLabel.setY(-5);
            countLabel.setSize(emojiImage.getWidth(), countHeight);
            countLabel.setText("");
            countLabel.setTouchable(Touchable.disabled);
            countLabels.put(emoji, countLabel);
            schnopsnActor.addActor(countLabel);
            table.add(schnopsnActor).pad(12);
        }
    }

    private Image getEmojiImage(String emoji) {
        return gameDelegate.getAssetManager().getImage("png/ui/emoji/" + emoji);
    }

    public void fadeInEmojiShop(String emoji) {

    }

    /**
     * The checks run in this order: asset exists, own stock is not zero, emitter is enabled,
     * network send succeeds. Only after all of them pass is inventory spent and the animation
     * started. Returns true only when an emoji was actually shown.
     */
    public boolean emitEmoji(String unicode, boolean isMe) {
        if (!gameDelegate.getAssetManager().hasImage(getEmojiPath(unicode))) {
            return false;
        }

        if (SchnopsnSettingsData.getInstance().getEmojiCount(unicode) == 0 && isMe) {
            fadeInEmojiShop(unicode);
            return false;
        }

        if (!isEmitter) {
            return false;
        }

        // Sending before touching the inventory means a failed send costs neither stock nor send
        // budget.
        if (isMe && MessageReceiver.getInstance().getRunningBummerl() != null) {
            if (!RealtimeManager.getInstance().sendEmoji(unicode)) {
                return false;
            }
        }

        if (isMe) {
            updateInventoryCount(unicode, -1);
        }

        SchnopsnLog.i("emit " + unicode + ", isMe " + isMe);

        // The image at index may still be animating if 20 emits happened within its 1.7 s
        // lifetime; clearActions below cancels that old animation before reuse.
        Image emoji = emojis.get(index);

        float x;
        float y;
        float spawnBorder = 600;
        float yChange;

        // Own emojis start at y 400 and rise, while received ones start 200 below the top and
        // fall. The random offset puts own emojis at x in [700, 1300) and received ones in [50,
        // 650).
        if (isMe) {
            yChange = 1;
            y = 400;
            x = 700;
        } else {
            yChange = -1;
            y = getHeight() - 200;
            x = 50;
        }
        x += (float) Math.random() * spawnBorder;

        emoji.clearActions();
        emoji.setPosition(x, y, Align.center);
        if (!gameDelegate.getAssetManager().hasImage(getEmojiPath(unicode))) {
            return false;
        }
        emoji.setDrawable(gameDelegate.getAssetManager().getDrawable(getEmojiPath(unicode)));

        emoji.setScale(1);
        emoji.getColor().a = 1;
        emoji.setVisible(true);

        float moveLength = 244;
        // Timeline: the move takes 0 to 1.2 s, the scale to 1.4 runs from 0.5 to 1.7 s, and the
        // fade runs from 1.5 to 1.7 s, after which the image is hidden for reuse.
        emoji.addAction(Actions.moveBy(0, moveLength * yChange, 1.2f, Interpolation.sineOut));

        emoji.addAction(Actions.sequence(Actions.delay(0.5f), Actions.scaleTo(1.4f, 1.4f, 1.2f, Interpolation.elasticOut)));

        emoji.addAction(Actions.sequence(Actions.delay(1.5f), Actions.fadeOut(0.2f, Interpolation.fade), Actions.visible(false)));

        index++;
        // Wraps the slot, so after slot 19 the next emit reuses slot 0.
        index %= emojis.size();

        if (isMe) {
            // Only own emits spend the send budget; received emojis are shown regardless of it.
            numEmojis--;
        }

        return true;
    }

    public void fadeOutEmojiBar() {
        scrollBg.setVisible(false);
        scrollPane.setVisible(false);
    }

    public void fadeInEmojiBar() {
        scrollBg.setVisible(true);
        scrollPane.setVisible(true);
    }

    /**
     * Runs only for emojis that have a bar label. An inventory of -1 shows blank and is never
     * changed. Otherwise the diff is applied and the new value shown, and storage is flushed only
     * for a non-zero diff, so refreshes do not write.
     */
    private void updateInventoryCount(String unicode, int diff) {
        EmojiInventory emojiInventory = SchnopsnSettingsData.getInstance().findEmoji(unicode);
        SchnopsnLabel schnopsnLabel = countLabels.get(unicode);
        if (schnopsnLabel != null) {
            // an inventory of -1 means unlimited, so no count is shown
            if (emojiInventory.getInventory() == -1) {
                schnopsnLabel.setText("");
            } else {
                emojiInventory.setInventory(emojiInventory.getInventory() + diff);
                schnopsnLabel.setText("" + emojiInventory.getInventory());

                if (diff != 0) {
                    SchnopsnSettingsData.getInstance().flushEmojis();
                }
            }
        }
    }

    public EmojiListener getEmojiListener() {
        return emojiListener;
    }

    /**
     * Turning this off blocks every emitEmoji call, including emojis arriving from the listener.
     */
    public void setEmitter(boolean emitter) {
        isEmitter = emitter;
    }
}

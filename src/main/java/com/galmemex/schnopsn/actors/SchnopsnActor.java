package com.galmemex.schnopsn.actors;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.actors.ui.SchnopsnScrollPane;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * Base group of the app's actors: access to the asset manager, fades, relative alignment,
 * a loading spinner, a black modal backdrop with tap-to-cancel, and a dispose walk over the tree.
 */
public class SchnopsnActor extends Group {

    protected GameDelegate gameDelegate;

    /** Texture owned by the actor; released in disposeActor(). */
    protected Texture texture;
    protected Image loading;
    protected Image blackBg;
    /** Period in seconds of the timer driven by updateTime(delta). */
    protected float updateTime = 1f;

    private float updateTimeElapsed = 0;
    private Actor cancelActor;
    private ClickListener cancelListener;
    private boolean fontCacheDraw = false;
    private boolean fontCacheDrawAfter = false;

    public SchnopsnActor(GameDelegate gameDelegate) {
        this.gameDelegate = gameDelegate;
    }

    public SchnopsnAssetManager getAssetManager() {
        return gameDelegate.getAssetManager();
    }

    public float getWidthH() {
        return getWidth() / 2f;
    }

    public float getHeightH() {
        return getHeight() / 2f;
    }

    // ---------------------------------------------------------------- alignment

    /** Places b to the right of ref, with pad between them, vertically centred on ref. */
    public void alignToLeft(Actor ref, Actor b, float pad) {
        b.setPosition(ref.getX() + ref.getWidth() + pad, ref.getY() + ref.getHeight() / 2f, Align.left);
    }

    /** Places a to the left of ref, with pad between them, vertically centred on ref. */
    public void alignToRight(Actor a, Actor ref, float pad) {
        a.setPosition(ref.getX() - pad, ref.getY() + ref.getHeight() / 2f, Align.right);
    }

    /** Places b below ref, with pad between them, horizontally centred on ref. */
    public void alignToTop(Actor ref, Actor b, float pad) {
        b.setPosition(ref.getX() + ref.getWidth() / 2f, ref.getY() - pad, Align.top);
    }

    /** Places a above ref, with pad between them, horizontally centred on ref. */
    public void alignToBottom(Actor a, Actor ref, float pad) {
        a.setPosition(ref.getX() + ref.getWidth() / 2f, ref.getY() + ref.getHeight() + pad, Align.bottom);
    }

    /** Centres the actor inside this one. */
    public void alignToCenter(Actor a) {
        a.setPosition(getWidthH(), getHeightH(), Align.center);
    }

    // ---------------------------------------------------------------- fades

    public void fadeIn() {
        clearActions();
        if (!isVisible()) {
            getColor().a = 0;
        }
        setVisible(true);
        toFront();
        addAction(Actions.fadeIn(Globals.boxFadeInTime));
    }

    public void fadeOut() {
        clearActions();
        addAction(Actions.sequence(Actions.fadeOut(Globals.boxFadeOutTime), Actions.visible(false)));
    }

    /** Brings this actor to the front after ms milliseconds, above actors added meanwhile. */
    public void toFrontDelay(int ms) {
        addAction(Actions.sequence(Actions.delay(ms / 1000f), new RunAction() {
            @Override
            public void run() {
                toFront();
            }
        }));
    }

    // ---------------------------------------------------------------- loading spinner

    public void addLoading(float x, float y, int align) {
        addLoading(x, y, align, 0);
    }

    /** Adds a hidden spinner at the given position; size 0 keeps the image's own size. */
    public void addLoading(float x, float y, int align, float size) {
        if (loading != null) {
            loading.remove();
        }
        loading = getAssetManager().getImage("png/ui/loading");
        if (size > 0) {
            loading.setSize(size, size);
        }
        loading.setOrigin(Align.center);
        loading.setTouchable(Touchable.disabled);
        loading.setPosition(x, y, align);
        loading.setVisible(false);
        addActor(loading);
    }

    public Image getLoading() {
        return loading;
    }

    public void setLoadingColorWhite() {
        if (loading != null) {
            loading.setColor(Color.WHITE);
        }
    }

    public void fadeInLoading() {
        if (loading == null) {
            return;
        }
        loading.clearActions();
        loading.setRotation(0);
        loading.getColor().a = 0;
        loading.setVisible(true);
        loading.toFront();
        loading.addAction(Actions.fadeIn(0.2f));
        loading.addAction(Actions.forever(Actions.rotateBy(-360f, 1.2f)));
    }

    public void fadeOutLoading() {
        if (loading == null || !loading.isVisible()) {
            return;
        }
        loading.clearActions();
        loading.addAction(Actions.sequence(Actions.fadeOut(0.2f), Actions.visible(false)));
    }

    // ---------------------------------------------------------------- backdrop and cancel

    /** Adds a dark, touch-absorbing backdrop far larger than the screen, centred on this actor. */
    public void addBlackBackground() {
        Image old = blackBg;
        if (old != null) {
            old.remove();
        }
        blackBg = getAssetManager().getBoxRect(Globals.WORLD_WIDTH * 3f, Globals.WORLD_EXTENDED_HEIGHT * 3f,
                new Color(0f, 0f, 0f, 0.75f));
        blackBg.setTouchable(Touchable.enabled);
        addActorAt(0, blackBg);
        alignToCenter(blackBg);
        if (cancelListener != null && cancelActor == old) {
            // the tap-to-cancel moves to the new backdrop
            old.removeListener(cancelListener);
            cancelActor = blackBg;
            blackBg.addListener(cancelListener);
        }
    }

    /**
     * A tap outside the content (on the backdrop, or on this actor's empty area when there is no
     * backdrop) closes the actor and calls onCancel(), unless isCancelBlocked().
     */
    public void addCancel() {
        if (cancelListener == null) {
            cancelListener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (isCancelBlocked()) {
                        return;
                    }
                    SchnopsnLog.v("cancel tap on " + SchnopsnActor.this.getClass().getSimpleName());
                    fadeOut();
                    onCancel();
                }
            };
        }
        if (cancelActor != null) {
            cancelActor.removeListener(cancelListener);
            if (cancelActor != blackBg) {
                cancelActor.remove();
            }
        }
        if (blackBg != null) {
            cancelActor = blackBg;
        } else {
            cancelActor = new Actor();
            cancelActor.setSize(getWidth(), getHeight());
            addActorAt(0, cancelActor);
        }
        cancelActor.addListener(cancelListener);
    }

    /** Called after the actor was cancelled (tap outside, back, no). */
    public void onCancel() {
        SchnopsnLog.v("onCancel " + getClass().getSimpleName());
    }

    protected boolean isCancelBlocked() {
        return false;
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        if (blackBg != null && blackBg.getParent() == this) {
            alignToCenter(blackBg);
        }
        if (cancelActor != null && cancelActor != blackBg) {
            cancelActor.setSize(getWidth(), getHeight());
        }
    }

    // ---------------------------------------------------------------- font cache drawing

    /** Labels below this actor draw from their font cache (the normal label path). */
    public void enableFontCacheDraw() {
        fontCacheDraw = true;
    }

    /**
     * Labels below this actor hand their font cache to the SchnopsnStage, which draws it after
     * the whole stage, so the text sits on top of everything drawn later in the tree.
     */
    public void enableFontCacheDrawAfter() {
        fontCacheDraw = true;
        fontCacheDrawAfter = true;
    }

    public boolean isFontCacheDraw() {
        return fontCacheDraw;
    }

    public boolean isFontCacheDrawAfter() {
        return fontCacheDrawAfter;
    }

    // ---------------------------------------------------------------- timer

    /** Advances the timer; onUpdateTime() runs each time updateTime seconds have passed. */
    public void updateTime(float delta) {
        updateTimeElapsed += delta;
        if (updateTime > 0 && updateTimeElapsed >= updateTime) {
            updateTimeElapsed = 0;
            onUpdateTime();
        }
    }

    /** Periodic callback of updateTime(delta); subclasses put their polling here. */
    public void onUpdateTime() {
        updateTimeElapsed = 0;
    }

    // ---------------------------------------------------------------- positions

    /** Moves the actor into this group, keeping its position on the stage. */
    public void addActorWithPos(Actor actor) {
        Vector2 pos = new Vector2(actor.getX(), actor.getY());
        if (actor.getParent() != null) {
            actor.getParent().localToStageCoordinates(pos);
        }
        stageToLocalCoordinates(pos);
        addActor(actor);
        actor.setPosition(pos.x, pos.y);
    }

    /**
     * Returns the stage position of the card's centre when it lies inside the target's bounds,
     * or null when the card does not hit the target.
     */
    public Vector2 getHitPos(Actor card, Actor target, boolean log) {
        if (card == null || target == null) {
            return null;
        }
        Vector2 center = card.localToStageCoordinates(new Vector2(card.getWidth() / 2f, card.getHeight() / 2f));
        Vector2 min = target.localToStageCoordinates(new Vector2(0, 0));
        Vector2 max = target.localToStageCoordinates(new Vector2(target.getWidth(), target.getHeight()));
        float x0 = Math.min(min.x, max.x), x1 = Math.max(min.x, max.x);
        float y0 = Math.min(min.y, max.y), y1 = Math.max(min.y, max.y);
        boolean hit = center.x >= x0 && center.x <= x1 && center.y >= y0 && center.y <= y1;
        if (log) {
            SchnopsnLog.i(512, "hit check " + center + " in [" + x0 + "," + y0 + " - " + x1 + "," + y1 + "] = " + hit);
        }
        return hit ? center : null;
    }

    // ---------------------------------------------------------------- tables

    /** Fills an empty list table with a title and an explanation. */
    public void emptyText(Table table, String title, String text) {
        float width = table.getWidth() > 0 ? table.getWidth() : getWidth();
        SchnopsnLabel titleLabel = getAssetManager().getMediumLabelBrownWhiteShadow();
        titleLabel.setText(title);
        titleLabel.setAlignment(Align.center);
        titleLabel.setWrap(true);
        table.add(titleLabel).width(width * 0.9f).padTop(60).row();
        if (text != null && !text.isEmpty()) {
            SchnopsnLabel textLabel = getAssetManager().getSmallLabelWhite();
            textLabel.setText(text);
            textLabel.setAlignment(Align.center);
            textLabel.setWrap(true);
            table.add(textLabel).width(width * 0.8f).padTop(20).row();
        }
    }

    /**
     * Lays the table out at the scroll pane's width (keepWidth keeps a width the caller already
     * set) and at its preferred height, so the pane can scroll right away.
     */
    public static void layoutTable(Table table, boolean keepWidth, SchnopsnScrollPane scrollPane) {
        if (table == null) {
            return;
        }
        if (scrollPane != null && (!keepWidth || table.getWidth() <= 0)) {
            table.setWidth(scrollPane.getWidth());
        }
        table.top();
        table.invalidateHierarchy();
        table.validate();
        table.setHeight(table.getPrefHeight());
        table.validate();
        if (scrollPane != null) {
            scrollPane.invalidate();
            scrollPane.validate();
        }
    }

    // ---------------------------------------------------------------- dispose

    /** Releases what this actor owns; returns the number of released resources. */
    public int disposeActor() {
        if (texture != null) {
            texture.dispose();
            texture = null;
            return 1;
        }
        return 0;
    }

    public int recursivelyDisposeSelf(String log) {
        return dispose(this, log);
    }

    /** Disposes every SchnopsnActor in the tree under actor (actor included). */
    public static int dispose(Actor actor, String tag) {
        if (actor == null) {
            return 0;
        }
        int count = disposeTree(actor);
        SchnopsnLog.mem("dispose " + tag + ": " + count);
        return count;
    }

    public static int recursivelyDispose(Group group) {
        return group == null ? 0 : disposeTree(group);
    }

    private static int disposeTree(Actor actor) {
        int count = 0;
        if (actor instanceof Group) {
            Actor[] children = ((Group) actor).getChildren().toArray(Actor.class);
            for (Actor child : children) {
                count += disposeTree(child);
            }
        }
        if (actor instanceof SchnopsnActor) {
            count += ((SchnopsnActor) actor).disposeActor();
        }
        return count;
    }
}

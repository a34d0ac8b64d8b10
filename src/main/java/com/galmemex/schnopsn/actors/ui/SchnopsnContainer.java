/*
 * Lays out one content actor centred inside a padded area and reports a preferred size that parent
 * layouts can query. The size comes from width()/height() when set, otherwise from the content's
 * preferred size plus twice the pad. Each setter calls invalidateHierarchy so that the next layout
 * pass picks up the change. layout() then shrinks the content to the space inside the pad and
 * centres it, leaving other children where their callers put them.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;

/**
 * Container-like group: one content actor laid out centred inside a padded area of a fixed or
 * preferred size. Unlike libGDX's Container it also takes further children through addActor, which
 * keep the positions their callers give them.
 */
public class SchnopsnContainer<T extends Actor> extends WidgetGroup {

    private T actor;
    /**
     * -1 means unset, so the preferred size falls back to the content; any value from 0 up is used
     * as given.
     */
    private float widthValue = -1;
    private float heightValue = -1;
    private float pad = 0;

    public SchnopsnContainer() {
        // Without a transform the group draws its children offset only by its position, so its own
        // rotation and scale are not applied.
        setTransform(false);
    }

    public SchnopsnContainer(T actor) {
        this();
        setActor(actor);
    }

    public void setActor(T actor) {
        // Setting the same actor again does nothing; a different one replaces the old child.
        if (this.actor == actor) {
            return;
        }
        if (this.actor != null) {
            removeActor(this.actor);
        }
        this.actor = actor;
        if (actor != null) {
            addActor(actor);
        }
        invalidateHierarchy();
    }

    public T getActor() {
        return actor;
    }

    public SchnopsnContainer<T> width(float width) {
        widthValue = width;
        invalidateHierarchy();
        return this;
    }

    public SchnopsnContainer<T> height(float height) {
        heightValue = height;
        invalidateHierarchy();
        return this;
    }

    public SchnopsnContainer<T> size(float width, float height) {
        width(width);
        return height(height);
    }

    public SchnopsnContainer<T> pad(float pad) {
        this.pad = pad;
        invalidateHierarchy();
        return this;
    }

    private float contentPrefWidth() {
        if (actor == null) {
            return 0;
        }
        if (actor instanceof Layout) {
            float w = ((Layout) actor).getPrefWidth();
            // wrapped labels report 0: they take whatever width they get
            return w > 0 ? w : actor.getWidth();
        }
        return actor.getWidth();
    }

    private float contentPrefHeight(float contentWidth) {
        if (actor == null) {
            return 0;
        }
        if (actor instanceof Layout) {
            // Giving a Layout its final width first lets a wrapped label report the height it
            // needs at that width.
            if (contentWidth > 0 && actor.getWidth() != contentWidth) {
                actor.setWidth(contentWidth);
            }
            return ((Layout) actor).getPrefHeight();
        }
        return actor.getHeight();
    }

    @Override
    public float getPrefWidth() {
        return widthValue >= 0 ? widthValue : contentPrefWidth() + 2 * pad;
    }

    @Override
    public float getPrefHeight() {
        if (heightValue >= 0) {
            return heightValue;
        }
        // Without a fixed width, the current width less the pad is the width the content will wrap
        // to; before the first sizing it is 0 and the content's width is left alone.
        float contentWidth = widthValue >= 0 ? widthValue - 2 * pad : (getWidth() > 0 ? getWidth() - 2 * pad : 0);
        return contentPrefHeight(contentWidth) + 2 * pad;
    }

    @Override
    public void layout() {
        if (actor == null) {
            return;
        }
        // Example: width 300, pad 10 and content preferring 200 give availableW 280, w 200 and x =
        // 10 + (280 - 200) / 2 = 50; content wider than 280 is cut to 280 at x 10.
        float width = getWidth() > 0 ? getWidth() : getPrefWidth();
        float availableW = Math.max(0, width - 2 * pad);
        float w = Math.min(contentPrefWidth(), availableW);
        // Content preferring width 0 fills the whole inner width.
        if (actor instanceof Layout && ((Layout) actor).getPrefWidth() == 0) {
            w = availableW;
        }
        float height = getHeight() > 0 ? getHeight() : getPrefHeight();
        float availableH = Math.max(0, height - 2 * pad);
        float h = Math.min(contentPrefHeight(w), availableH);
        actor.setBounds(pad + (availableW - w) / 2f, pad + (availableH - h) / 2f, w, h);
        if (actor instanceof Layout) {
            ((Layout) actor).validate();
        }
    }
}

package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.galmemex.schnopsn.actors.SchnopsnActor;

/**
 * Label with a few extras: a font scale relative to the font's own size, a rotatable mode (a plain
 * Label ignores rotation), and deferred drawing through the SchnopsnStage font cache when its
 * SchnopsnActor asked for it (enableFontCacheDrawAfter) and the label is not set to draw directly.
 */
public class SchnopsnLabel extends Label {

    private boolean drawDirect = false;
    private boolean rotatable = false;

    private final Color drawColor = new Color();
    private final Vector2 stagePos = new Vector2();
    private final Affine2 affine = new Affine2();
    private final Matrix4 matrix = new Matrix4();
    private final Matrix4 oldMatrix = new Matrix4();

    public SchnopsnLabel(CharSequence text, LabelStyle style) {
        super(text, style);
    }

    /**
     * Scales the text by ratio on top of the size the font id already has (a label's font scale
     * replaces the font's own scale while it lays out and draws).
     */
    public void fontScaleWithRatio(float ratio) {
        BitmapFont font = getStyle().font;
        setFontScale(font.getScaleX() * ratio, font.getScaleY() * ratio);
    }

    /** true always draws in place, even under an actor that defers its text. */
    public void setDrawDirect(boolean drawDirect) {
        this.drawDirect = drawDirect;
    }

    /** true lets the label draw rotated and scaled around its origin. */
    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public Vector2 getPrefSize() {
        return new Vector2(getPrefWidth(), getPrefHeight());
    }

    /** Recomputes the preferred size for the current text and font scale. */
    public void computePrefSize() {
        invalidate();
        getPrefWidth();
    }

    @Override
    public BitmapFontCache getBitmapFontCache() {
        return super.getBitmapFontCache();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        boolean transformed = getRotation() != 0 || getScaleX() != 1 || getScaleY() != 1;
        if (rotatable && transformed) {
            drawRotated(batch, parentAlpha);
            return;
        }
        Stage stage = getStage();
        if (!drawDirect && stage instanceof SchnopsnStage && isDeferredByOwner()) {
            validate();
            BitmapFontCache cache = getBitmapFontCache();
            cache.tint(textColor(parentAlpha));
            localToStageCoordinates(stagePos.set(0, 0));
            cache.setPosition(stagePos.x, stagePos.y);
            ((SchnopsnStage) stage).addFontCache(cache);
            return;
        }
        super.draw(batch, parentAlpha);
    }

    private boolean isDeferredByOwner() {
        for (Group p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof SchnopsnActor) {
                return ((SchnopsnActor) p).isFontCacheDrawAfter();
            }
        }
        return false;
    }

    private Color textColor(float parentAlpha) {
        drawColor.set(getColor());
        drawColor.a *= parentAlpha;
        if (getStyle().fontColor != null) {
            drawColor.mul(getStyle().fontColor);
        }
        return drawColor;
    }

    private void drawRotated(Batch batch, float parentAlpha) {
        validate();
        oldMatrix.set(batch.getTransformMatrix());
        affine.setToTrnRotScl(getX() + getOriginX(), getY() + getOriginY(), getRotation(), getScaleX(), getScaleY());
        affine.translate(-getOriginX(), -getOriginY());
        matrix.set(oldMatrix).mul(new Matrix4().set(affine));
        batch.setTransformMatrix(matrix);
        BitmapFontCache cache = getBitmapFontCache();
        cache.tint(textColor(parentAlpha));
        cache.setPosition(0, 0);
        cache.draw(batch);
        batch.setTransformMatrix(oldMatrix);
    }
}

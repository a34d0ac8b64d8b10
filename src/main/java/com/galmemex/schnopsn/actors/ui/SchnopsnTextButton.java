package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

/**
 * Text button that honours the label offsets and the trim flag of SchnopsnTextButtonStyle.
 */
public class SchnopsnTextButton extends TextButton {

    public SchnopsnTextButton(String text, TextButtonStyle style) {
        super(text, style);
        if (style instanceof SchnopsnTextButtonStyle && ((SchnopsnTextButtonStyle) style).trimLabel) {
            getLabel().setEllipsis(true);
        }
    }

    @Override
    protected Label newLabel(String text, Label.LabelStyle style) {
        return new SchnopsnLabel(text, style);
    }

    @Override
    public SchnopsnLabel getLabel() {
        return (SchnopsnLabel) super.getLabel();
    }

    /** Sets the width to what background and text need. */
    public void setToPrefWidth() {
        setWidth(getPrefWidth());
        invalidate();
    }

    /** Sets the text and shrinks its font until it fits the current button width. */
    public void setTextFitted(String text) {
        setText(text);
        SchnopsnLabel label = getLabel();
        label.fontScaleWithRatio(1f);
        float available = getWidth() - getPadLeft() - getPadRight() - 20f;
        float scale = 1f;
        while (available > 0 && label.getPrefWidth() > available && scale > 0.5f) {
            scale -= 0.05f;
            label.fontScaleWithRatio(scale);
        }
        invalidate();
    }

    @Override
    public void layout() {
        super.layout();
        if (getStyle() instanceof SchnopsnTextButtonStyle) {
            SchnopsnTextButtonStyle style = (SchnopsnTextButtonStyle) getStyle();
            getLabel().moveBy(style.dxLabel + style.labelOffsetXRatio * getWidth(),
                    style.dyLabel + style.labelOffsetYRatio * getHeight());
        }
    }
}

/*
 * Stand-in for an outside library: the outside CalTextArea is a modified copy of libGDX 1.9.3's
 * TextArea with native keyboard hooks. The project stores it in a CalTextField variable, so this
 * small replacement extends CalTextField (libGDX's own TextField underneath): the text is shown on
 * one scrolling line, while the preferred height follows the row count and getLines() counts the
 * lines the text would need when wrapped to the field width. Only the members the project calls.
 */
package com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.AndroidTextInputInterface;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.IOSTextFieldInterface;

public class CalTextArea extends CalTextField {

    private float prefRows;
    private final GlyphLayout lineLayout = new GlyphLayout();

    public CalTextArea(String text, TextAreaStyle style, AndroidTextInputInterface androidTextInputInterface,
                       IOSTextFieldInterface iosTextFieldInterface) {
        super(text, style, androidTextInputInterface, iosTextFieldInterface);
    }

    public static class TextAreaStyle extends CalTextField.TextFieldStyle {
        public TextAreaStyle() {
        }

        public TextAreaStyle(BitmapFont font, Color fontColor, Drawable cursor, Drawable selection, Drawable background) {
            super(font, fontColor, cursor, selection, background);
        }
    }

    @Override
    protected void initialize() {
        super.initialize();
        writeEnters = true;
    }

    public void setPrefRows(float prefRows) {
        this.prefRows = prefRows;
        invalidateHierarchy();
    }

    @Override
    public float getPrefHeight() {
        if (prefRows <= 0) {
            return super.getPrefHeight();
        }
        TextFieldStyle style = getStyle();
        float h = style.font.getLineHeight() * prefRows;
        if (style.background != null) {
            h += style.background.getTopHeight() + style.background.getBottomHeight();
        }
        return Math.max(h, super.getPrefHeight());
    }

    /** Lines the current text needs when wrapped to the inner width of the field (at least 1). */
    public int getLines() {
        TextFieldStyle style = getStyle();
        float width = getWidth();
        if (style.background != null) {
            width -= style.background.getLeftWidth() + style.background.getRightWidth();
        }
        if (text == null || text.length() == 0 || width <= 0) {
            return 1;
        }
        BitmapFont font = style.font;
        lineLayout.setText(font, text, Color.WHITE, width, Align.left, true);
        float lineStep = Math.abs(font.getData().down);
        if (lineStep <= 0) {
            return 1;
        }
        return Math.max(1, Math.round((lineLayout.height - font.getData().capHeight) / lineStep) + 1);
    }

    @Override
    protected InputListener createInputListener() {
        return new TextAreaListener();
    }

    public class TextAreaListener extends TextFieldClickListener {
    }
}

/*
 * A multi-line text input on a CalTextArea base that can cap its content at a given number of rows
 * and turns Enter into a submit event for the text field listener instead of a line break.
 * setPrefRows sets the cap; getPrefHeight sizes the area to fit it, and calculateOffsets trims
 * characters from the end until the line count fits again, keeping the native Android input in
 * sync.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.AndroidTextInputInterface;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.IOSTextFieldInterface;
import com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3.CalTextArea;

public class ExtendedSchnopsnTextArea extends CalTextArea {

    /**
     * A value of 0 or less means no row limit, and the base class behaviour applies unchanged.
     */
    private int maxRows;
    /**
     * Re-entry guard: the trimming loop calls setText and calculateOffsets, so without it trimming
     * would recurse.
     */
    private boolean trimming;
    private TextFieldListener enterListener;

    public ExtendedSchnopsnTextArea(String text, TextAreaStyle style, AndroidTextInputInterface androidTextInput, IOSTextFieldInterface iosTextField) {
        super(text, style, androidTextInput, iosTextField);
    }

    protected void initialize() {
        super.initialize();
        // Turns off writing Enter into the text; Enter is handled by the input listener below
        // instead.
        writeEnters = false;
    }

    public void setPrefRows(final float prefRows) {
        super.setPrefRows(prefRows);
        maxRows = (int) prefRows;
    }

    public float getPrefHeight() {
        if (maxRows <= 0) {
            return super.getPrefHeight();
        }
        TextFieldStyle st = getStyle();
        // 16 is added on top of the lines, then the background's top and bottom padding. For
        // example, a 30-pixel line height with 3 rows gives 106 plus padding, but never less than
        // the base preferred height.
        float h = st.font.getLineHeight() * maxRows + 16;
        if (st.background != null) {
            h += st.background.getTopHeight() + st.background.getBottomHeight();
        }
        return Math.max(h, super.getPrefHeight());
    }

    protected void calculateOffsets() {
        super.calculateOffsets();
        // drop trailing characters until the text fits into maxRows
        if (maxRows > 0 && !trimming && getLines() > maxRows && text.length() != 0) {
            trimming = true;
            try {
                String t = text;
                // Drops one character at a time and recomputes the layout each time; an empty
                // string ends the loop even if the lines still exceed the limit.
                while ((t.length() > 0) && (getLines() > maxRows)) {
                    t = t.substring(0, t.length() - 1);
                    setText(t);
                    super.calculateOffsets();
                }
                // Moves the cursor to the new end and pushes the trimmed text to the native
                // Android input, so both show the same content.
                setCursorPosition(t.length());
                if (androidTextInputInterface != null) {
                    androidTextInputInterface.setText(t, t.length());
                }
            }
            finally {
                // Cleared in finally, so an exception during trimming does not leave future
                // trimming blocked.
                trimming = false;
            }
        }
    }

    @Override
    public void setTextFieldListener(TextFieldListener listener) {
        super.setTextFieldListener(listener);
        // Keeps its own reference because Enter handling calls the listener directly, bypassing
        // the base class.
        enterListener = listener;
    }

    @Override
    protected InputListener createInputListener() {
        return new TextAreaListener() {
            public boolean keyTyped(InputEvent event, char character) {
                // Enter or carriage return is consumed and forwarded to the listener only while
                // this area has keyboard focus; without focus it is left unhandled, and every
                // other character goes through the normal text area handling.
                if (character == '\n' || character == '\r') {
                    if (getStage() != null && getStage().getKeyboardFocus() == ExtendedSchnopsnTextArea.this) {
                        if (enterListener != null) {
                            enterListener.keyTyped(ExtendedSchnopsnTextArea.this, character);
                        }
                        return true;
                    }
                    return false;
                }
                return super.keyTyped(event, character);
            }
        };
    }
}

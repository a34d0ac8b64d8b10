/*
 * Stand-in for an outside library: the outside CalTextField is a modified copy of libGDX 1.9.3's
 * TextField with hooks for a native Android/iOS keyboard. This small replacement is written on
 * libGDX's own TextField and has only the members the project calls. The native hooks are kept as
 * fields; on desktop they are null and input comes from the normal libGDX keyboard handling.
 */
package com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.AndroidTextInputInterface;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.IOSTextFieldInterface;

public class CalTextField extends TextField {

    protected AndroidTextInputInterface androidTextInputInterface;
    protected IOSTextFieldInterface iosTextFieldInterface;

    public CalTextField(String text, Skin skin) {
        this(text, skin.get(TextFieldStyle.class));
    }

    public CalTextField(String text, Skin skin, String styleName) {
        this(text, skin.get(styleName, TextFieldStyle.class));
    }

    public CalTextField(String text, TextFieldStyle style) {
        this(text, style, null, null);
    }

    public CalTextField(String text, TextFieldStyle style, AndroidTextInputInterface androidTextInputInterface,
                        IOSTextFieldInterface iosTextFieldInterface) {
        super(text, style);
        this.androidTextInputInterface = androidTextInputInterface;
        this.iosTextFieldInterface = iosTextFieldInterface;
        setPasswordCharacter('*');
    }

    /** TextField style plus the keyboard hints of the native input (read when the keyboard opens). */
    public static class TextFieldStyle extends TextField.TextFieldStyle {
        public boolean isSimple;
        public boolean isEmail;
        public boolean isPassword;
        public boolean isEnterClosePossible = true;

        public TextFieldStyle() {
        }

        public TextFieldStyle(BitmapFont font, Color fontColor, Drawable cursor, Drawable selection, Drawable background) {
            super(font, fontColor, cursor, selection, background);
        }

        public TextFieldStyle(TextField.TextFieldStyle style) {
            super(style);
            if (style instanceof TextFieldStyle) {
                TextFieldStyle s = (TextFieldStyle) style;
                isSimple = s.isSimple;
                isEmail = s.isEmail;
                isPassword = s.isPassword;
                isEnterClosePossible = s.isEnterClosePossible;
            }
        }
    }

    /** keyTyped comes from the libGDX keyboard; androidKey/androidEnter from the native keyboard. */
    public interface TextFieldListener {
        void keyTyped(CalTextField textField, char c);

        void androidKey();

        void androidEnter();
    }

    public interface TextFieldFilter {
        boolean acceptChar(CalTextField textField, char c);

        class DigitsOnlyFilter implements TextFieldFilter {
            @Override
            public boolean acceptChar(CalTextField textField, char c) {
                return Character.isDigit(c);
            }
        }
    }

    public void setTextFieldListener(final TextFieldListener listener) {
        super.setTextFieldListener(listener == null ? null : (field, c) -> listener.keyTyped(CalTextField.this, c));
    }

    public void setTextFieldFilter(final TextFieldFilter filter) {
        super.setTextFieldFilter(filter == null ? null : (field, c) -> filter.acceptChar(CalTextField.this, c));
    }

    @Override
    public void setStyle(TextField.TextFieldStyle style) {
        super.setStyle(style == null || style instanceof TextFieldStyle ? style : new TextFieldStyle(style));
    }

    @Override
    public TextFieldStyle getStyle() {
        return (TextFieldStyle) super.getStyle();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // isPassword is set on the style after construction, so the mode follows it here.
        TextFieldStyle style = getStyle();
        if (style != null && style.isPassword != isPasswordMode()) {
            setPasswordMode(style.isPassword);
        }
        super.draw(batch, parentAlpha);
    }

    /** Clears the text only; listeners and actions stay, so the field keeps working. */
    @Override
    public void clear() {
        setText("");
        if (androidTextInputInterface != null) {
            androidTextInputInterface.setText("", 0);
        }
    }

    /** Opens the keyboard for this field (the onscreen keyboard; a no-op on desktop). */
    public void popup() {
        getOnscreenKeyboard().show(true);
    }

    public void keyboardFocus(Stage stage, CalTextField field) {
        if (stage != null) {
            stage.setKeyboardFocus(field);
        }
    }
}

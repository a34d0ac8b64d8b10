/*
 * A CalTextField subclass that adds no behaviour and only exposes the base constructors: by skin,
 * by skin and style name, by explicit style, and by style with Android and iOS native text input
 * interfaces.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.AndroidTextInputInterface;
import com.calanti.androidnativekeyboardinputtest.interfaces.android.IOSTextFieldInterface;
import com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3.CalTextField;

public class ExtendedSchnopsnTextfield extends CalTextField {

    public ExtendedSchnopsnTextfield(String text, Skin skin) {
        super(text, skin);
    }

    public ExtendedSchnopsnTextfield(String text, Skin skin, String styleName) {
        super(text, skin, styleName);
    }

    public ExtendedSchnopsnTextfield(String text, TextFieldStyle style) {
        super(text, style);
    }

    /**
     * This is the only constructor here that passes the native Android and iOS text input
     * interfaces through to the base field.
     */
    public ExtendedSchnopsnTextfield(String text, TextFieldStyle style, AndroidTextInputInterface androidTextInput, IOSTextFieldInterface iosTextField) {
        super(text, style, androidTextInput, iosTextField);
    }

}

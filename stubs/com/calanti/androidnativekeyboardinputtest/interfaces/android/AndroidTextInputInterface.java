/*
 * Stand-in for an outside library (the native-keyboard text input bridge for Android, package
 * com.calanti.androidnativekeyboardinputtest). Not part of this project: only the member the project
 * calls is declared. The desktop build has no native keyboard and passes null.
 */
package com.calanti.androidnativekeyboardinputtest.interfaces.android;

public interface AndroidTextInputInterface {

    /** Hands the field's text and cursor position to the native text input. */
    void setText(String text, int cursorPosition);
}

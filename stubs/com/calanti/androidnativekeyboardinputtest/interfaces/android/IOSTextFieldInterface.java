/*
 * Stand-in for an outside library (the native-keyboard text input bridge for iOS, package
 * com.calanti.androidnativekeyboardinputtest). Not part of this project: the project only passes
 * it around, so it declares no members. The desktop build passes null.
 */
package com.calanti.androidnativekeyboardinputtest.interfaces.android;

public interface IOSTextFieldInterface {
}

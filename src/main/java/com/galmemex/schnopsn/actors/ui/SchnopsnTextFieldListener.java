/*
 * Text field callbacks; done reports whether enter ended the editing.
 */
package com.galmemex.schnopsn.actors.ui;

public interface SchnopsnTextFieldListener {
    void typed();

    void enter();

    void clicked();
    void done(boolean isEnterPressed);
}

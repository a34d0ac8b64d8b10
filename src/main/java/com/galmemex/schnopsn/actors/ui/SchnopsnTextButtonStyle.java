/*
 * A text button style with label offset ratios, pixel label offsets and a label trim flag added.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

public class SchnopsnTextButtonStyle extends TextButton.TextButtonStyle {

    public float labelOffsetXRatio;
    public float labelOffsetYRatio;
    public float dxLabel;
    public float dyLabel;

    public boolean trimLabel = false;

}

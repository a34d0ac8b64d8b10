package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Receives the result of ImageManipulationUtility.imageStencilMask on the render thread: the PNG
 * bytes of the finished image and a drawable showing it.
 */
public interface ImageManipulationDelegate {

    void processingFinished(byte[] pngData, Drawable drawable);
}

/*
 * Shows a full-screen editor where the user pans, pinch-zooms and rotates a photo under a mask
 * with a square window, then renders the part inside that window as a 512x512 opaque PNG for a
 * PhotoListener. setImage decodes the bytes into a full-resolution Pixmap and starts loading a
 * display texture into a URLImage; when it arrives, onImageLoaded sizes the image, derives the
 * minimum zoom and enables input through imageReady. Gestures and rotation change only the
 * URLImage's scene2d transform. On confirm, cropImageToSquare maps each output pixel back through
 * that transform into the decoded Pixmap, rejects near-uniform results, downscales to 512 and
 * encodes PNG.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;

/**
 * 512x512 crop from zoomable URLImage on top of Box.
 */
public class ProfileImageCropBox extends Box {

    /**
     * Display copy of the photo; its position, scale, rotation and origin are the single source of
     * truth the crop reads back through parentToLocalCoordinates.
     */
    private URLImage cropImage;
    private Image cropOverlay;
    private Image blackBackground;
    private Image selectionElement;
    private SchnopsnLabel cropLabel;

    private Button rotateButton;
    private Button confirmButton;
    private Button cancelButton;

    private byte[] originalImageBytes;
    /**
     * Full-resolution decoded source that the crop samples from; owned here, replaced in setImage
     * and disposed in disposeActor.
     */
    private Pixmap originalPixmap;
    private int originalWidth;
    private int originalHeight;

    /**
     * Recomputed by calculateMinZoom whenever the layout or rotation changes, so the image always
     * covers the crop square at the smallest zoom.
     */
    private float minZoom = 1.0f;
    private float maxZoom = 5.0f;
    private float currentZoom = 1.0f;
    /**
     * Finger distance at the previous zoom event; 0 means no baseline yet, set on the first event
     * of a pinch and cleared on touchUp.
     */
    private float lastZoomDistance = 0;
    /** Cropped image rotation in degrees. */
    private float currentRotation = 0f;

    /**
     * Design sizes of the overlay asset: a 256-unit-tall mask with a 150-unit transparent window;
     * the window size is scaled by the same factor as the overlay.
     */
    private static final float OVERLAY_DESIGN_HEIGHT = 256f;
    private static final float OVERLAY_DESIGN_SQUARE_SIZE = 150f;
    /**
     * Side of the crop square in box units, e.g. a 1024-unit-tall box gives overlayScale 4 and a
     * 600-unit square; also the pixel size of the first crop pass.
     */
    private float actualCropSquareSize;

    private PhotoListener photoListener;
    /**
     * Set only after the display texture has loaded and been laid out; gates pinch, pan, rotate
     * and confirm.
     */
    private boolean imageReady = false;

    /**
     * Builds every actor up front but hidden; nothing becomes interactive until a photo is set and
     * loaded and fadeIn shows the box.
     */
    public ProfileImageCropBox(GameDelegate gameDelegate, PhotoListener photoListener) {
        super(gameDelegate, Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT, Globals.BOX_ROUND);

        // Hide the Box background; a black Image is added instead.
        if (box != null) {
            box.setVisible(false);
        }
        setColor(0, 0, 0, 0);

        this.photoListener = photoListener;

        // Full-screen black background image
        blackBackground = getAssetManager().getImage("png/ui/white");
        blackBackground.setColor(0, 0, 0, 1);
        blackBackground.setSize(getWidth(), getHeight());
        blackBackground.setPosition(0, 0);
        addActor(blackBackground);

        SchnopsnLog.v("ProfileImageCropBox: Black background created - size: " + getWidth() + "x" + getHeight());

        // Crop overlay image
        cropOverlay = getAssetManager().getImage("png/ui/profile_crop_overlay");
        if (cropOverlay == null) {
            SchnopsnLog.iStrange("ProfileImageCropBox: Crop overlay image not found, using fallback");
            cropOverlay = createFallbackOverlay();
        }

        // Overlay is 256px tall; scale to full screen height to cover the screen.
        float originalOverlayWidth = 256f;
        float originalOverlayHeight = 256f;
        if (cropOverlay.getDrawable() != null) {
            float drawableWidth = cropOverlay.getDrawable().getMinWidth();
            float drawableHeight = cropOverlay.getDrawable().getMinHeight();
            if (drawableWidth > 0 && drawableHeight > 0) {
                originalOverlayWidth = drawableWidth;
                originalOverlayHeight = drawableHeight;
            }
        }

        float overlayAspectRatio = originalOverlayWidth / originalOverlayHeight;
        // Scale is chosen from height alone and applied to both axes, so a square asset on a
        // portrait screen ends up wider than the box; centring keeps its window at the box centre
        // and the sides simply clip.
        float overlayScale = getHeight() / originalOverlayHeight;   // scale to full height
        float scaledOverlayWidth = originalOverlayWidth * overlayScale;
        float scaledOverlayHeight = originalOverlayHeight * overlayScale;

        cropOverlay.setSize(scaledOverlayWidth, scaledOverlayHeight);
        cropOverlay.setPosition(getWidth() / 2, getHeight() / 2, Align.center);
        cropOverlay.setTouchable(Touchable.disabled);
        addActor(cropOverlay);

        // Ties the crop square to the overlay's window: the window covers 150 of the asset's 256
        // design units, so it scales with the overlay.
        actualCropSquareSize = OVERLAY_DESIGN_SQUARE_SIZE * overlayScale;
        SchnopsnLog.v("ProfileImageCropBox: Overlay setup - screen: " + getWidth() + "x" + getHeight() +
                ", original overlay: " + originalOverlayWidth + "x" + originalOverlayHeight + 
                ", aspect ratio: " + overlayAspectRatio +
                ", scaled overlay: " + scaledOverlayWidth + "x" + scaledOverlayHeight +
                ", overlay scale: " + overlayScale +
                ", actual crop square size: " + actualCropSquareSize);

        // "Crop your photo" box at the top edge.
        float selectionWidth = getWidth() * 0.62f;
        float selectionHeight = getHeight() * 0.32f;

        selectionElement =
                gameDelegate.getAssetManager().getBoxRound(selectionWidth, selectionHeight, Globals.BOX_ROUND);
        // Align.top anchors the top edge at getHeight() + selectionHeight / 2, so half of the box
        // sits above the screen and only its lower half, from H - selH/2 to H, shows.
        selectionElement.setPosition(getWidth() / 2, getHeight() + selectionHeight / 2, Align.top);
        addActor(selectionElement);

        // Black label.
        cropLabel = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
        cropLabel.fontScaleWithRatio(0.8f);
        cropLabel.setText(TranslationManager.translate("txtCropYourPhoto"));
        cropLabel.setAlignment(1);

        // Centre the label in the visible part of the box, nudged up by 24px.
        float visibleCenterY = getHeight() - selectionHeight / 4f + 24f;
        cropLabel.setPosition(getWidth() / 2, visibleCenterY, Align.center);
        addActor(cropLabel);

        SchnopsnLog.v("ProfileImageCropBox: Selection element created - size: " + selectionWidth + "x" + selectionHeight);

        // The crop reads cropImage's scene2d transform directly.
        cropImage = new URLImage() {
            @Override
            public void onLoaded() {
                super.onLoaded();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        ProfileImageCropBox.this.onImageLoaded();
                    }
                });
            }
        };
        cropImage.setVisible(false);
        cropImage.setTouchable(Touchable.enabled);
        addActor(cropImage);

        cropImage.addListener(new ActorGestureListener() {
            @Override
            public void zoom(InputEvent event, float initialDistance, float distance) {
                if (!imageReady) {
                    return;
                }

                // First event of a pinch only records the baseline, so zoom changes are relative
                // to the previous event rather than to initialDistance.
                if (lastZoomDistance == 0) {
                    lastZoomDistance = distance;
                    return;
                }

                // Incremental ratio, e.g. last distance 200 and now 220 gives 1.1, taking zoom 1.5
                // to 1.65 before clamping.
                float ratio = distance / lastZoomDistance;
                lastZoomDistance = distance;

                float newZoom = MathUtils.clamp(currentZoom * ratio, minZoom, maxZoom);
                setZoom(newZoom);
            }

            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                if (!imageReady) {
                    return;
                }

                // Move screen-space deltas into the un-rotated local frame.
                float rotationRad = currentRotation * MathUtils.degreesToRadians;
                float cos = MathUtils.cos(rotationRad);
                float sin = MathUtils.sin(rotationRad);
                float rotatedDeltaX = deltaX * cos - deltaY * sin;
                float rotatedDeltaY = deltaX * sin + deltaY * cos;

                // Scale the drag distance with the zoom when zoomed in.
                float panFactor = (currentZoom <= 1f) ? 1f : currentZoom;
                // moveBy shifts the actor's position in the box's frame, which the crop later
                // undoes through parentToLocalCoordinates.
                cropImage.moveBy(rotatedDeltaX * panFactor, rotatedDeltaY * panFactor);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                // Clearing the baseline makes the next pinch start fresh instead of comparing
                // against a distance from an earlier gesture.
                lastZoomDistance = 0;
            }
        });

        // Rotate button
        rotateButton =
                gameDelegate.getAssetManager().getButton("png/ui/rotate_image_up", "png/ui/rotate_image_down");
        rotateButton.setVisible(false);
        rotateButton.setTouchable(Touchable.disabled);
        float rotateButtonScale = 1f;
        rotateButton.setSize(rotateButton.getWidth() * rotateButtonScale, rotateButton.getHeight() * rotateButtonScale);
        float selectionElementLeft = selectionElement.getX();
        float selectionElementBottom = selectionElement.getY();
        // Anchored at its lower-left corner, near the bottom-left of the selection box.
        rotateButton.setPosition(selectionElementLeft + rotateButton.getWidth() / 2,selectionElementBottom - rotateButton.getHeight() + 12, Align.bottomLeft);
        rotateButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                rotateImageClockwise();
            }
        });
        addActor(rotateButton);

        cancelButton = gameDelegate.getAssetManager().getButton("png/ui/close_v2_up", "png/ui/close_v2_down");
        cancelButton.setVisible(false);
        cancelButton.setTouchable(Touchable.disabled);
        // Close button is drawn slightly smaller.
        float cancelButtonScale = 0.92f;
        cancelButton.setSize(cancelButton.getWidth() * cancelButtonScale, cancelButton.getHeight() * cancelButtonScale);

        confirmButton = getAssetManager().getButton("png/ui/button_accept_up", "png/ui/button_accept_down");
        confirmButton.setVisible(false);
        confirmButton.setTouchable(Touchable.disabled);
        confirmButton.setSize(300, 120);

        float selectionElementRight = selectionElement.getX() + selectionElement.getWidth();
        // Anchored at its lower-right corner, near the right edge of the selection box.
        cancelButton.setPosition(selectionElementRight - cancelButton.getWidth() / 2,selectionElementBottom + cancelButton.getHeight() / 2 + 2, Align.bottomRight);

        float buttonBottomY = 32f;
        confirmButton.setPosition(getWidth() / 2, buttonBottomY, Align.bottom);
        confirmButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onConfirm();
            }
        });

        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onCancel();
            }
        });

        addActor(cancelButton);
        addActor(confirmButton);

        // Starts hidden; fadeIn makes the box and its buttons visible.
        setVisible(false);
    }

    /** 150x150 transparent square over a 256x256 black overlay; used if the asset is missing. */
    private Image createFallbackOverlay() {
        // Paints the whole 256x256 mask 70% black, then clears a centred 150-unit square to full
        // transparency, offset (256 - 150) / 2 = 53 on each side, matching the design constants so
        // actualCropSquareSize stays valid.
        int size = 256;
        com.badlogic.gdx.graphics.Pixmap overlayPixmap = new com.badlogic.gdx.graphics.Pixmap(size, size, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
        overlayPixmap.setColor(0, 0, 0, 0.7f);
        overlayPixmap.fill();

        int squareSize = (int)OVERLAY_DESIGN_SQUARE_SIZE;
        int squareX = (size - squareSize) / 2;
        int squareY = (size - squareSize) / 2;
        overlayPixmap.setColor(0, 0, 0, 0);
        overlayPixmap.fillRectangle(squareX, squareY, squareSize, squareSize);

        SchnopsnLog.v("ProfileImageCropBox: Created fallback overlay - design size: " + size +
                "x" + size + ", transparent square at: " + squareX + "," + squareY + " size: " + squareSize);

        com.badlogic.gdx.graphics.Texture overlayTexture = new com.badlogic.gdx.graphics.Texture(
                new com.badlogic.gdx.graphics.glutils.PixmapTextureData(overlayPixmap, overlayPixmap.getFormat(), false, false, false));
        Image overlay = new Image(overlayTexture);
        overlayPixmap.dispose();
        return overlay;
    }

    /** Loads the image to crop. */
    public void setImage(byte[] imageBytes) {
        SchnopsnLog.v("ProfileImageCropBox: setImage called with " + (imageBytes != null ? imageBytes.length + " bytes" : "null"));

        if (imageBytes == null || imageBytes.length == 0) {
            SchnopsnLog.iStrange("ProfileImageCropBox: imageBytes is null or empty");
            return;
        }

        this.originalImageBytes = imageBytes;
        // Cleared first so gestures and confirm are blocked until the new texture's onImageLoaded
        // sets it again.
        imageReady = false;

        try {
            // The previous source is disposed before decoding, so a failed decode leaves
            // originalPixmap null and confirm refuses to run.
            if (originalPixmap != null) {
                originalPixmap.dispose();
                originalPixmap = null;
            }
            originalPixmap = new Pixmap(imageBytes, 0, imageBytes.length);
            originalWidth = originalPixmap.getWidth();
            originalHeight = originalPixmap.getHeight();
            SchnopsnLog.v("ProfileImageCropBox: Original image size: " + originalWidth + "x" + originalHeight);
        } catch (Exception e) {
            SchnopsnLog.e("ProfileImageCropBox: Error loading pixmap", e);
            return;
        }

        // Transform state resets with each new photo; the real starting zoom comes from
        // calculateMinZoom once the texture loads.
        currentZoom = 1.0f;
        currentRotation = 0;
        lastZoomDistance = 0;

        cropImage.setupImage(imageBytes);
        cropImage.setRotation(0);
        cropImage.setScale(1.0f);
    }

    /**
     * Runs on the render thread after the texture arrives; order matters because calculateMinZoom
     * reads the size set by layoutImageToCropArea, and setZoom needs the resulting minZoom.
     */
    private void onImageLoaded() {
        SchnopsnLog.v("ProfileImageCropBox: onImageLoaded called");

        if (cropImage.getTexture() == null) {
            SchnopsnLog.iStrange("ProfileImageCropBox: Texture is null after load");
            return;
        }

        // If setImage already supplied original dims, keep them.
        if (originalWidth <= 0 || originalHeight <= 0) {
            originalWidth = cropImage.getTexture().getWidth();
            originalHeight = cropImage.getTexture().getHeight();
        }

        SchnopsnLog.v("ProfileImageCropBox: onImageLoaded - original pixmap: " + originalPixmap.getWidth() + "x" +
                originalPixmap.getHeight() + ", texture: " + cropImage.getTexture().getWidth() + "x" +
                cropImage.getTexture().getHeight() + ", stored dimensions: " + originalWidth + "x" + originalHeight);

        layoutImageToCropArea();
        calculateMinZoom();
        setZoom(minZoom);

        imageReady = true;

        cropImage.setVisible(true);
        fadeOutLoading();
        // Enables input here as well as in fadeIn, covering a load that completes after the box is
        // already shown.
        rotateButton.setTouchable(Touchable.enabled);
        cancelButton.setTouchable(Touchable.enabled);
        confirmButton.setTouchable(Touchable.enabled);

        // Z-order: background (back) < image < overlay < box < labels < buttons (front).
        blackBackground.toBack();
        cropImage.toFront();
        cropOverlay.toFront();
        selectionElement.toFront();
        cropLabel.toFront();
        rotateButton.toFront();
        cancelButton.toFront();
        confirmButton.toFront();

        SchnopsnLog.v("ProfileImageCropBox: Image loaded - touchable: " + cropImage.getTouchable() + ", overlay touchable: " + cropOverlay.getTouchable());
    }

    /**
     * Fits the un-zoomed image so its shorter side equals the crop square; e.g. with a 600 square,
     * 800x600 gives aspect 0.75 and 600x450, while 600x800 gives 800 > 600 so it becomes 450x600.
     */
    private void layoutImageToCropArea() {
        float aspectRatio;
        if (originalWidth > 0 && originalHeight > 0) {
            aspectRatio = (float)originalHeight / originalWidth;
        } else {
            aspectRatio = 1.0f;
        }

        // Width = SQUARE_SIZE, height scales by aspect; if it overflows, scale down so both fit.
        float displayWidth = actualCropSquareSize;
        float displayHeight = actualCropSquareSize * aspectRatio;

        if (displayHeight > actualCropSquareSize) {
            displayHeight = actualCropSquareSize;
            displayWidth = actualCropSquareSize / aspectRatio;
        }

        cropImage.setSize(displayWidth, displayHeight);
        cropImage.setPosition(getWidth() / 2, getHeight() / 2, Align.center);
        // Origin at the centre makes setScale and setRotation pivot around the box centre, where
        // the crop square sits.
        cropImage.setOrigin(displayWidth / 2, displayHeight / 2);

        SchnopsnLog.v("ProfileImageCropBox: Image layout - display size: " + displayWidth + "x" + displayHeight +
                ", centered on screen: " + getWidth() + "x" + getHeight() +
                ", crop square size: " + actualCropSquareSize +
                ", original pixmap: " + originalWidth + "x" + originalHeight);
    }

    /**
     * Example: a 600 square over a 600x450 layout gives max(1.0, 1.333) = 1.333, then 1.3467 after
     * the margin; at a quarter turn the two sides swap and the result is the same.
     */
    private void calculateMinZoom() {
        // Min zoom = factor that lets cropImage (in its un-zoomed layout size) fully cover
        // the square crop. The displayed image is centred AND rotated around the actor
        // origin, so:
        //   * un-rotated effective size = cropImage.getWidth/getHeight (matches our un-rotated screen rect)
        //   * rotated @ ±90° / 270°    = width <-> height swap inside the actor's local frame
        // We then take max(verticalFit, horizontalFit) so the image never exposes a transparent
        // sliver on either axis, and bump by 1% for a safety margin against rounding.
        float imageWidth = cropImage.getWidth();
        float imageHeight = cropImage.getHeight();

        float effectiveWidth = imageWidth;
        float effectiveHeight = imageHeight;
        if (Math.abs(currentRotation) == 90 || Math.abs(currentRotation) == 270) {
            effectiveWidth = imageHeight;
            effectiveHeight = imageWidth;
        }

        float minZoomWidth = actualCropSquareSize / effectiveWidth;
        float minZoomHeight = actualCropSquareSize / effectiveHeight;

        minZoom = Math.max(minZoomWidth, minZoomHeight);
        // Safety margin so float errors don't leave a 1px transparent edge.
        minZoom *= 1.01f;

        SchnopsnLog.v("ProfileImageCropBox: Min zoom calculated: " + minZoom +
                " (rotation: " + currentRotation + ", effective size: " + effectiveWidth + "x" + effectiveHeight +
                ", crop square size: " + actualCropSquareSize + ")");
    }

    /**
     * The upper bound is at least minZoom, so if covering the square needs more than maxZoom,
     * minZoom wins and the square stays covered.
     */
    private void setZoom(float zoom) {
        currentZoom = MathUtils.clamp(zoom, minZoom, Math.max(minZoom, maxZoom));
        cropImage.setScale(currentZoom);
    }

    /**
     * After a turn the current zoom is kept unless the new minZoom is larger, so the user's
     * framing survives when possible.
     */
    private void rotateImageClockwise() {
        if (!imageReady || cropImage.getTexture() == null) {
            SchnopsnLog.v("ProfileImageCropBox: rotate requested before image ready");
            return;
        }

        // Cycles through 0, -90, -180 and -270 degrees.
        currentRotation = (currentRotation - 90) % 360;
        cropImage.setRotation(currentRotation);
        cropImage.setOrigin(cropImage.getWidth() / 2, cropImage.getHeight() / 2);

        // Re-derive minZoom for the new effective footprint (width<->height swap).
        calculateMinZoom();
        setZoom(Math.max(currentZoom, minZoom));

        SchnopsnLog.v("ProfileImageCropBox: Rotated to " + currentRotation + " degrees");
    }

    @Override
    public void fadeIn() {
        SchnopsnLog.v("ProfileImageCropBox: fadeIn called");
        super.fadeIn();
        if (imageReady && cropImage.getTexture() != null) {
            cropImage.setVisible(true);
        }
        rotateButton.setVisible(true);
        rotateButton.setTouchable(imageReady ? Touchable.enabled : Touchable.disabled);

        cancelButton.setVisible(true);
        cancelButton.setTouchable(Touchable.enabled);

        confirmButton.setVisible(true);
        confirmButton.setTouchable(imageReady ? Touchable.enabled : Touchable.disabled);

        cropOverlay.setVisible(true);

        // Re-assert z-order on every show.
        blackBackground.toBack();
        cropImage.toFront();
        cropOverlay.toFront();
        selectionElement.toFront();
        cropLabel.toFront();
        rotateButton.toFront();
        cancelButton.toFront();
        confirmButton.toFront();

        SchnopsnLog.v("ProfileImageCropBox: fadeIn - image touchable: " + cropImage.getTouchable() +
                ", overlay touchable: " + cropOverlay.getTouchable());
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        rotateButton.setVisible(false);
        rotateButton.setTouchable(Touchable.disabled);
        cancelButton.setVisible(false);
        cancelButton.setTouchable(Touchable.disabled);
        confirmButton.setVisible(false);
        confirmButton.setTouchable(Touchable.disabled);
        cropImage.setVisible(false);
    }

    @Override
    public void onCancel() {
        SchnopsnLog.v("ProfileImageCropBox: Cancel clicked");
        fadeOut();
    }

    /**
     * The box closes and the listener gets the bytes only on a non-empty result; any failure is
     * logged and leaves the editor open for another try.
     */
    private void onConfirm() {
        if (!imageReady || originalPixmap == null) {
            SchnopsnLog.iStrange("ProfileImageCropBox: Cannot confirm - image not ready");
            return;
        }

        SchnopsnLog.v("ProfileImageCropBox: Confirm clicked - cropping image");

        try {
            byte[] croppedBytes = cropImageToSquare();
            if (croppedBytes != null && croppedBytes.length > 0) {
                fadeOut();
                if (photoListener != null) {
                    photoListener.receivedPng(croppedBytes);
                }
            } else {
                SchnopsnLog.iStrange("ProfileImageCropBox: Crop failed - result is null or empty");
            }
        } catch (Exception e) {
            SchnopsnLog.e("ProfileImageCropBox: Error cropping image", e);
        }
    }

    /**
     * Samples at one box unit per output pixel, so a 600-unit square first yields a 600x600
     * pixmap, which is then scaled to 512x512. Returns null on missing source, uniform output,
     * encode failure, exceptions or out-of-memory errors, disposing whatever pixmap it holds.
     */
    private byte[] cropImageToSquare() {
        if (originalPixmap == null || originalWidth <= 0 || originalHeight <= 0) {
            SchnopsnLog.iStrange("ProfileImageCropBox: Cannot crop - originalPixmap is null");
            return null;
        }

        Pixmap croppedPixmap = null;

        try {
            int cropSize = (int) actualCropSquareSize;
            if (cropSize <= 0) {
                // 512 is used only when the derived square size truncates to zero or less.
                cropSize = 512;
            }

            SchnopsnLog.v("ProfileImageCropBox: === DIRECT PIXMAP CROP === cropSize=" + cropSize +
                    ", original=" + originalWidth + "x" + originalHeight +
                    ", display=" + cropImage.getWidth() + "x" + cropImage.getHeight() +
                    ", scale=" + cropImage.getScaleX() + ", rotation=" + cropImage.getRotation());

            // Crop centre in this box's local coordinates (the parent of cropImage).
            float boxCx = getWidth() / 2f;
            float boxCy = getHeight() / 2f;
            float half = cropSize / 2f;
            float imgWidth = cropImage.getWidth();
            float imgHeight = cropImage.getHeight();

            croppedPixmap = new Pixmap(cropSize, cropSize, Pixmap.Format.RGBA8888);
            Vector2 tmp = new Vector2();

            // For every output pixel: map box-local -> image-local -> texture px -> read -> draw.
            for (int j = 0; j < cropSize; j++) {
                // Pixel centre (+0.5f); box y grows upwards, pixmap rows grow downwards (-j).
                float boxY = boxCy + half - 0.5f - j;
                for (int i = 0; i < cropSize; i++) {
                    float boxX = boxCx - half + 0.5f + i;
                    tmp.set(boxX, boxY);
                    // Undoes the image's position, scale and rotation, giving a point in its
                    // un-zoomed layout frame, 0 to width by 0 to height.
                    cropImage.parentToLocalCoordinates(tmp);
                    boolean outside = tmp.x < 0 || tmp.x >= imgWidth || tmp.y < 0 || tmp.y >= imgHeight;
                    if (outside) {
                        // Opaque black outside the image.
                        croppedPixmap.drawPixel(i, j, 0xFF);
                        continue;
                    }
                    // Local y grows upwards while Pixmap rows grow downwards, hence v is flipped;
                    // e.g. local (225, 0) on a 450-wide layout gives u 0.5 and v 1, so column
                    // originalWidth/2 and the clamped last row.
                    float u = tmp.x / imgWidth;
                    float v = 1f - tmp.y / imgHeight;
                    // Clamping keeps edge rounding inside the source bounds.
                    int px = MathUtils.clamp((int) (u * originalWidth), 0, originalWidth - 1);
                    int py = MathUtils.clamp((int) (v * originalHeight), 0, originalHeight - 1);
                    int pixel = originalPixmap.getPixel(px, py);
                    // Force alpha to 0xFF so the output is fully opaque.
                    pixel = (pixel & 0xFFFFFF00) | 0xFF;
                    croppedPixmap.drawPixel(i, j, pixel);
                }
            }

            SchnopsnLog.v("ProfileImageCropBox: Direct crop complete - " + cropSize + "x" + cropSize);

            // A near-single-colour result is treated as a failed render and discarded instead of
            // being delivered.
            if (isUniformColorCrop(croppedPixmap)) {
                SchnopsnLog.iStrange("ProfileImageCropBox: Crop output looks uniform-colour " +
                        "(<= " + UNIFORM_DISTINCT_COLOUR_THRESHOLD + " distinct sampled colours in a " +
                        UNIFORM_SAMPLE_GRID + "x" + UNIFORM_SAMPLE_GRID + " grid) — refusing upload to avoid " +
                        "overwriting profile picture with junk");
                croppedPixmap.dispose();
                return null;
            }

            Pixmap finalPixmap = scalePixmap(croppedPixmap);
            // scalePixmap disposes the source pixmap.
            croppedPixmap = null;

            byte[] result = pixmapToBytes(finalPixmap);
            finalPixmap.dispose();

            if (result == null || result.length == 0) {
                SchnopsnLog.iStrange("ProfileImageCropBox: PNG encoding produced empty result");
                return null;
            }

            SchnopsnLog.v("ProfileImageCropBox: ✓✓✓ SUCCESS - Cropped to 512x512 PNG - " + result.length + " bytes");
            return result;

        } catch (OutOfMemoryError e) {
            SchnopsnLog.iStrange("ProfileImageCropBox: OOM during crop - " + e.getMessage());
            if (croppedPixmap != null) {
                croppedPixmap.dispose();
            }
            SchnopsnAssetManager.suggestGarbageCollection();
            return null;
        } catch (Exception e) {
            SchnopsnLog.e("ProfileImageCropBox: Error during crop", e);
            if (croppedPixmap != null) {
                croppedPixmap.dispose();
            }
            return null;
        }
    }

    private static final int UNIFORM_SAMPLE_GRID = 16;
    private static final int UNIFORM_DISTINCT_COLOUR_THRESHOLD = 5;
    /** True when the crop looks like a mostly-uniform-colour pixmap. */
    private static boolean isUniformColorCrop(Pixmap p) {
        if (p == null) return true;
        int w = p.getWidth();
        int h = p.getHeight();
        if (w <= 0 || h <= 0) return true;
        HashSet<Integer> colors = new HashSet<>(256);
        for (int gy = 0; gy < UNIFORM_SAMPLE_GRID; gy++) {
            int y = (int)(((gy + 0.5f) * h) / UNIFORM_SAMPLE_GRID);
            if (y >= h) y = h - 1;
            for (int gx = 0; gx < UNIFORM_SAMPLE_GRID; gx++) {
                int x = (int)(((gx + 0.5f) * w) / UNIFORM_SAMPLE_GRID);
                if (x >= w) x = w - 1;
                colors.add(p.getPixel(x, y));
                if (colors.size() > UNIFORM_DISTINCT_COLOUR_THRESHOLD) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Resamples the whole source onto a fresh 512x512 pixmap and always disposes the source, on
     * success and on failure. Out-of-memory errors are rethrown to the caller's handler; other
     * exceptions yield null.
     */
    private Pixmap scalePixmap(Pixmap pixmap) {
        Pixmap scalePixmap = null;
        try {
            scalePixmap = new Pixmap(512, 512, Pixmap.Format.RGBA8888);
            scalePixmap.drawPixmap(pixmap, 0, 0, pixmap.getWidth(), pixmap.getHeight(),
                    0, 0, scalePixmap.getWidth(), scalePixmap.getHeight());
            pixmap.dispose();
            return scalePixmap;
        } catch (OutOfMemoryError e) {
            SchnopsnLog.iStrange("ProfileImageCropBox: Out of memory in scalePixmap - " + e.getMessage());
            if (scalePixmap != null) {
                scalePixmap.dispose();
            }
            if (pixmap != null) {
                pixmap.dispose();
            }
            SchnopsnAssetManager.suggestGarbageCollection();
            throw e;
        } catch (Exception e) {
            SchnopsnLog.e("ProfileImageCropBox: Error in scalePixmap", e);
            if (scalePixmap != null) {
                scalePixmap.dispose();
            }
            if (pixmap != null) {
                pixmap.dispose();
            }
            return null;
        }
    }

    /** Writes pixmap to a temp PNG file and reads it back as bytes. */
    private byte[] pixmapToBytes(Pixmap pixmap) {
        File tempFile = null;
        FileInputStream fis = null;
        try {
            tempFile = File.createTempFile("profile_crop_", ".png");
            FileHandle fileHandle = Gdx.files.absolute(tempFile.getAbsolutePath());
            PixmapIO.writePNG(fileHandle, pixmap);

            fis = new FileInputStream(tempFile);
            byte[] result = new byte[(int)tempFile.length()];
            fis.read(result);
            return result;
        } catch (Exception e) {
            SchnopsnLog.e("ProfileImageCropBox: Error converting pixmap to bytes", e);
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (java.io.IOException e) {
                    // ignore
                }
            }
            // Runs on both success and failure, so no temp file is left behind.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    @Override
    public int disposeActor() {
        if (originalPixmap != null) {
            originalPixmap.dispose();
            originalPixmap = null;
        }

        if (cropImage != null) {
            cropImage.dispose();
        }

        return super.disposeActor();
    }
}

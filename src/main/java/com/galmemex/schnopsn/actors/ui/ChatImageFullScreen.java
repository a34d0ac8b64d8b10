/*
 * Shows one chat image full screen over an Info panel whose scroll pane and tab bar are hidden,
 * with pinch zoom, panning, double-tap reset and quarter-turn rotation. setImage stores the URL
 * and size, hides the image and starts a cached load. The URLImage's onLoaded callback posts
 * onImageLoaded to the render thread. There the image is fitted below the top bar, zoom and
 * rotation are reset, imageReady is set and the image is shown. imageReady gates the double-tap
 * reset, rotation and the rotate button's touchability, and fadeIn shows the image only once it is
 * ready.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class ChatImageFullScreen extends Info {
    private URLImage fullImage;
    private String imageUrl;

    private Image topLeftBox;
    private Image topRightBox;

    private int imageWidth;
    private int imageHeight;

    /**
     * minZoom and maxZoom bound the pinch scale, currentZoom is the scale applied to fullImage,
     * lastZoomDistance holds the previous pinch distance (0 means no pinch is in progress), and
     * currentRotation is in degrees.
     */
    private float minZoom = 0.7f;
    private float maxZoom = 4f;
    private float currentZoom = 1f;
    private float lastZoomDistance = 0f;
    private float currentRotation = 0f;
    private float zoomedInScale = 2.5f;

    /**
     * Set only after the full-resolution texture has loaded, and cleared by setImage, so double
     * taps and rotation are ignored while a new image loads.
     */
    private boolean imageReady = false;

    private Button rotateButton;

    public ChatImageFullScreen(final GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        useCloseImageForExitButtonStyle();

        scrollPane.setVisible(false);
        tabBar.setVisible(false);

        // The background is fully transparent but touchable, so a double tap outside the image
        // also resets zoom.
        bg.getColor().a = 0;
        bg.setTouchable(Touchable.enabled);

        bg.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                if (count == 2 && imageReady) {
                    resetZoom();
                }
            }
        });

        // Each rounded box is centered on a top corner, so only a quarter of it shows, as a
        // backdrop for the exit and rotate buttons. With an exit width of 80, a box is (80 + 120)
        // * 2 = 400 wide and 200 of it is on screen. The boxes ignore touches so they never block
        // those buttons.
        float margin = 40f;
        float topBoxWidth = (exit.getWidth() + margin * 3) * 2;
        float topBoxHeight = (exit.getHeight() + margin * 2) * 2;

        topLeftBox = getAssetManager().getBoxRound(topBoxWidth, topBoxHeight, Globals.BOX_ROUND);
        topLeftBox.setPosition(0, getHeight(), Align.center);
        topLeftBox.setTouchable(Touchable.disabled);
        addActor(topLeftBox);

        topRightBox = getAssetManager().getBoxRound(topBoxWidth, topBoxHeight, Globals.BOX_ROUND);
        topRightBox.setPosition(getWidth(), getHeight(), Align.center);
        topRightBox.setTouchable(Touchable.disabled);
        addActor(topRightBox);

        // Full image - load full resolution on demand
        fullImage = new URLImage() {
            @Override
            public void onLoaded() {
                super.onLoaded();
                SchnopsnLog.v("ChatImageFullScreen: Image loaded successfully");
                // Posting through Gdx.app.postRunnable runs onImageLoaded on the render thread,
                // where the actor layout and visibility changes are made.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        ChatImageFullScreen.this.onImageLoaded();
                    }
                });
            }
        };
        fullImage.setGameDelegate(gameDelegate);
        fullImage.setVisible(false);
        fullImage.setTouchable(Touchable.enabled);

        addActor(fullImage);

        fullImage.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                if (count == 2 && imageReady) {
                    resetZoom();
                }
            }

            @Override
            public void zoom(InputEvent event, float initialDistance, float distance) {
                // The first zoom callback of a pinch only records the distance. Later callbacks
                // scale by the ratio to the previous distance, so zoom builds on the current
                // level. Example: distances of 200 then 220 multiply currentZoom by 1.1, clamped
                // to 0.7 to 4.
                if (lastZoomDistance == 0) {
                    lastZoomDistance = distance;
                    return;
                }

                float zoomChange = distance / lastZoomDistance;
                lastZoomDistance = distance;

                currentZoom = MathUtils.clamp(currentZoom * zoomChange, minZoom, maxZoom);
                fullImage.setScale(currentZoom);
            }

            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                // Pan deltas are multiplied by the zoom only when zoomed in, and rotated by
                // currentRotation. At -90 degrees, cos is 0 and sin is -1, so a delta of (10, 0)
                // moves the image by (0, -10).
                float panScale = currentZoom > 1 ? currentZoom : 1f;
                float rotationRadians = currentRotation * MathUtils.degreesToRadians;
                float cosA = MathUtils.cos(rotationRadians);
                float sinA = MathUtils.sin(rotationRadians);
                float rotatedDeltaX = deltaX * cosA - deltaY * sinA;
                float rotatedDeltaY = deltaX * sinA + deltaY * cosA;
                fullImage.moveBy(rotatedDeltaX * panScale, rotatedDeltaY * panScale);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                // Clearing the distance on release means the next pinch starts a fresh ratio
                // instead of comparing against the last pinch's final distance.
                lastZoomDistance = 0;
            }
        });

        rotateButton = gameDelegate.getAssetManager().getButton("png/ui/rotate_image_up", "png/ui/rotate_image_down");
        // The button stays hidden until fadeIn, and is touchable only while an image is ready.
        rotateButton.setVisible(false);
        rotateButton.setTouchable(Touchable.disabled);
        rotateButton.setSize(exit.getWidth(), exit.getHeight());
        rotateButton.setPosition(40, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
        rotateButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                rotateImageClockwise();
            }
        });
        addActor(rotateButton);

        setVisible(false);
    }

    /** Set the image URL and load it at full resolution. */
    public void setImage(String url, int width, int height) {
        SchnopsnLog.v("ChatImageFullScreen: setImage called with URL: " + url + ", size: " + width + "x" + height);
        this.imageUrl = url;
        this.imageWidth = width;
        this.imageHeight = height;
        
        // Don't use any placeholder/thumbnail - keep image hidden until full resolution loads
        imageReady = false;
        // Zoom and pinch state are reset so the previous image's scale does not carry over.
        // resetImageRotation also disables the rotate button until the load finishes.
        currentZoom = 1f;
        lastZoomDistance = 0f;
        fullImage.setScale(1f);
        resetImageRotation();
        fullImage.setVisible(false);
        
        // A null or empty URL starts no load, so imageReady stays false and the image stays
        // hidden.
        if (url != null && !url.isEmpty()) {
            // Show loading animation
            fadeInLoading();
            
            SchnopsnLog.v("ChatImageFullScreen: Loading full resolution image (with cache): " + url);
            fullImage.loadWithCache(url);
        } else {
            SchnopsnLog.iStrange("ChatImageFullScreen: imageUrl is null or empty in setImage!");
            fadeOutLoading();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void fadeIn() {
        SchnopsnLog.v("ChatImageFullScreen: fadeIn called");
        super.fadeIn();
        // The image is shown here only if a texture has already loaded; otherwise onImageLoaded
        // shows it later. Bringing the image, corner boxes, exit and rotate button to the front in
        // that order keeps the controls above the image.
        if (imageReady && imageUrl != null && !imageUrl.isEmpty() && fullImage.getTexture() != null) {
            layoutImageToScreen();
            fullImage.setVisible(true);
        }
        fullImage.toFront();
        topLeftBox.toFront();
        topRightBox.toFront();
        exit.toFront();
        exit.setVisible(true);
        exit.setTouchable(Touchable.enabled);

        rotateButton.setVisible(true);
        rotateButton.setTouchable(imageReady ? Touchable.enabled : Touchable.disabled);
        rotateButton.toFront();
        SchnopsnLog.v("ChatImageFullScreen: fadeIn complete - image visible: " + fullImage.isVisible() + ", exit visible: " + exit.isVisible());
    }

    /** {@inheritDoc} */
    @Override
    public void fadeOut() {
        // The rotate button is made untouchable as well as hidden, so it cannot be hit after
        // fading out.
        super.fadeOut();
        rotateButton.setVisible(false);
        rotateButton.setTouchable(Touchable.disabled);
    }

    private void onImageLoaded() {
        SchnopsnLog.v("ChatImageFullScreen: onImageLoaded called");
        // The width and height passed to setImage take priority. The texture's pixel size is used
        // only when either of them is zero or negative.
        if ((imageWidth <= 0 || imageHeight <= 0) && fullImage.getTexture() != null) {
            imageWidth = fullImage.getTexture().getWidth();
            imageHeight = fullImage.getTexture().getHeight();
        }
        // Layout runs before the scale reset, and the center origin it sets is the anchor for
        // later zoom and rotation.
        layoutImageToScreen();
        
        // Reset zoom to default when image loads
        currentZoom = 1f;
        fullImage.setScale(1f);
        resetImageRotation();
        
        // Make image visible now that full resolution is loaded
        imageReady = true;
        fullImage.setVisible(true);
        fadeOutLoading();
        
        fullImage.toFront();
        topLeftBox.toFront();
        topRightBox.toFront();
        exit.toFront();
        exit.setVisible(true);
        exit.setTouchable(Touchable.enabled);

        // The rotate button becomes touchable even while the screen is hidden, but it is only
        // shown when the screen is visible; otherwise fadeIn shows it.
        if (rotateButton != null) {
            rotateButton.setTouchable(Touchable.enabled);
            if (isVisible()) {
                rotateButton.setVisible(true);
                rotateButton.toFront();
            }
        }
    }

    private void layoutImageToScreen() {
        float screenWidth = getWidth();
        // Account for the header/title bar (image shouldn't go behind it)
        float topBarHeight = colorSpriteTop.getHeight();
        float availableHeight = getHeight() - topBarHeight;
        
        // aspectRatio is height over width, or 1 when the sizes are unknown. The image first fills
        // the screen width, and if that is too tall it is fitted to the available height instead.
        // Example: a 1000x2000 image on a 1080-wide screen with 1800 available would be 2160 tall,
        // so it becomes 1800 tall and 900 wide.
        float aspectRatio = imageWidth > 0 && imageHeight > 0 ? (float) imageHeight / (float) imageWidth : 1f;
        
        // Calculate display size to fit image within available screen area
        float displayWidth = screenWidth;
        float displayHeight = screenWidth * aspectRatio;

        if (displayHeight > availableHeight) {
            displayHeight = availableHeight;
            displayWidth = displayHeight / aspectRatio;
        }

        SchnopsnLog.v("ChatImageFullScreen: Display size: " + displayWidth + "x" + displayHeight + 
            ", screen: " + screenWidth + "x" + availableHeight + ", topBarHeight: " + topBarHeight);

        fullImage.setSize(displayWidth, displayHeight);
        
        // Center the image in the available space (below the header)
        float centerY = availableHeight / 2;
        // The origin is set again after resizing because it is stored as a point, and an origin
        // from an older size would shift the rotation and zoom anchor.
        fullImage.setPosition(getWidthH(), centerY, Align.center);
        // Set origin to center for correct rotation anchor point
        fullImage.setOrigin(Align.center);
    }

    private void rotateImageClockwise() {
        if (imageReady && fullImage.getTexture() != null) {
            // Subtracting 90 turns the image clockwise, because scene2d's positive rotation is
            // counter-clockwise. Java's % keeps the sign, so the values cycle 0, -90, -180, -270,
            // 0.
            currentRotation = (currentRotation - 90f) % 360f;
            fullImage.setRotation(currentRotation);
            // Keep the origin at the center
            fullImage.setOrigin(Align.center);
        } else {
            SchnopsnLog.v("ChatImageFullScreen: rotate requested before image ready");
        }
    }

    /**
     * Clears the rotation and disables the rotate button. Only onImageLoaded and fadeIn re-enable
     * it, so the button stays inert while a load is pending.
     */
    private void resetImageRotation() {
        currentRotation = 0f;
        fullImage.setRotation(0f);
        fullImage.setOrigin(Align.center);
        if (rotateButton != null) {
            rotateButton.setTouchable(Touchable.disabled);
        }
    }
    
    /** Reset zoom to default level and center the image. */
    private void resetZoom() {
        currentZoom = 1f;
        fullImage.setScale(currentZoom);
        // Re-running the layout also recenters the image, which undoes any panning. Rotation is
        // kept.
        layoutImageToScreen();
        SchnopsnLog.v("ChatImageFullScreen: Reset zoom to fit");
    }

}

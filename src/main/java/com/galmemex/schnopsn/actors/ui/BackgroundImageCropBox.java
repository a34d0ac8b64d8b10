package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Full-screen editor where the user pans, pinch-zooms and rotates an image under a square as wide
 * as the screen, then confirms to render that square to PNG. Card previews can be shown over it to
 * judge the result.
 */
public class BackgroundImageCropBox extends Box {

    // Interface for callbacks
    public interface BackgroundCropListener {
        /**
         * Receives the cropped square as PNG bytes.
         */
        void onBackgroundCropped(byte[] croppedBytes);

        void onCancel();
    }

    private Image blackBackground;
    private URLImage cropImage;
    private Image rotateButtonBackground;
    private Image buttonsBackground;
    private Button rotateButton;
    private Button toggleCardsButton; // Eye button to show/hide placeholder cards
    private Button confirmButton;
    private Button declineButton;

    // Card preview images (shown when eye button is pressed)
    private ArrayList<Image> playerCards;
    private ArrayList<Image> opponentCards;
    private ArrayList<Image> playedCards;
    private boolean cardsVisible = false;
    /**
     * -1 means not set; setupCardPreview then reads the deck type from the preferences.
     */
    private int currentCardTypeIndex = -1; // Track current deck type for card preview

    // Image manipulation state
    private byte[] originalImageBytes;
    private Pixmap originalPixmap; // Keep original pixmap for cropping later
    private int originalWidth;  // Store original image dimensions
    private int originalHeight; // Store original image dimensions
    /**
     * Replaced by calculateMinZoom for each image and rotation; 0.5 is also the floor there.
     */
    private float minZoom = 0.5f; // Minimum zoom: 50% of default size
    private float maxZoom = 5f;   // Maximum zoom: 500%
    private float currentZoom = 1f;
    private float lastZoomDistance = 0f;
    /**
     * Only 0, -90, -180 or -270 while set by rotateImageClockwise.
     */
    private float currentRotation = 0f; // Rotation in degrees (multiples of -90)

    // Crop area - Square: Screen width x Screen width
    private float cropWidth;
    private float cropHeight;

    private BackgroundCropListener listener;
    private boolean imageReady = false;
    // Card placeholder suit/rank pairs
    private static final int[][] PLAYER_CARDS = {
            {0, 0}, {1, 1}, {2, 2}, {3, 3}, {0, 4}
    };
    private static final int[][] OPPONENT_CARDS = {
            {2, 0}, {3, 1}, {1, 2}, {0, 3}, {2, 4}
    };
    private static final int[][] PLAYED_CARDS = {
            {0, 1}, {3, 2}, {1, 4}
    };

    public BackgroundImageCropBox(GameDelegate gameDelegate, BackgroundCropListener listener) {
        super(gameDelegate, Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT, Globals.BOX_ROUND);

        // Don't use box from superclass - we'll use our own blackBackground
        if (box != null) {
            box.setVisible(false);
        }

        // Make this actor cover the whole screen
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        // Make the Box background completely transparent - we'll use our own black background
        setColor(0, 0, 0, 0);

        this.listener = listener;

        // Initialize card lists
        playerCards = new ArrayList<>();
        opponentCards = new ArrayList<>();
        playedCards = new ArrayList<>();

        // Use full screen width for a square crop area
        cropWidth = Globals.WORLD_WIDTH;   // Full screen width
        cropHeight = Globals.WORLD_WIDTH;  // Square (same as width)

        SchnopsnLog.i("BackgroundImageCropBox: Initialized - size: " + getWidth() + "x" + getHeight() +
                ", cropArea: " + cropWidth + "x" + cropHeight);

        // Create full-screen black background
        blackBackground = getAssetManager().getImage("png/ui/white");
        blackBackground.setColor(0, 0, 0, 1);
        blackBackground.setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        blackBackground.setPosition(0, 0);
        addActor(blackBackground);
        SchnopsnLog.v("BackgroundImageCropBox: Black background created - size: " + blackBackground.getWidth() + "x" + blackBackground.getHeight());

        // Create crop image (will be sized and positioned when loaded)
        cropImage = new URLImage() {
            @Override
            public void onLoaded() {
                super.onLoaded();
                // Defers onImageLoaded to the render thread's next frame; it needs the loaded
                // texture and changes actors.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        onImageLoaded();
                    }
                });
            }
        };
        // Hidden until its texture is loaded; touchable because the gesture listener sits on it.
        cropImage.setVisible(false);
        cropImage.setTouchable(Touchable.enabled);
        addActor(cropImage);

        // Add gesture listener for zoom and pan
        cropImage.addListener(new ActorGestureListener() {
            @Override
            public void zoom(InputEvent event, float initialDistance, float distance) {
                // Ignore zoom if image isn't ready yet
                if (!imageReady) {
                    return;
                }

                // The first zoom event of a pinch only records the finger distance. Each later
                // event scales by the ratio to the previous event rather than to initialDistance,
                // so the zoom builds up step by step.
                if (lastZoomDistance == 0) {
                    lastZoomDistance = distance;
                    return;
                }

                // Example: a distance of 220 after 200 gives a scale of 1.1, so a zoom of 1.5
                // becomes 1.65.
                float scale = distance / lastZoomDistance;
                lastZoomDistance = distance;

                float newZoom = currentZoom * scale;
                newZoom = MathUtils.clamp(newZoom, minZoom, maxZoom);

                setZoom(newZoom);
            }

            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                // Ignore pan if image isn't ready yet
                if (!imageReady) {
                    return;
                }

                float rotationRad = currentRotation * MathUtils.degreesToRadians;
                float cos = MathUtils.cos(rotationRad);
                float sin = MathUtils.sin(rotationRad);

                // Turns the drag by the image's rotation before moving the image in its parent. At
                // -90 degrees cos is 0 and sin is -1, so a drag of (10, 0) becomes (0, -10).
                float rotatedDeltaX = deltaX * cos - deltaY * sin;
                float rotatedDeltaY = deltaX * sin + deltaY * cos;

                // Above zoom 1 the drag is scaled up by the zoom. At or below 1 the image moves by
                // the turned delta unscaled.
                float scaleForMovement = currentZoom > 1 ? currentZoom : 1;

                cropImage.moveBy(rotatedDeltaX * scaleForMovement, rotatedDeltaY * scaleForMovement);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                // Ends the pinch so the next one records a fresh baseline instead of comparing
                // against an old distance.
                lastZoomDistance = 0;
            }
        });

        // Load rotation button (circular rotate button)
        rotateButton = gameDelegate.getAssetManager().getButton("png/ui/rotate_image_up", "png/ui/rotate_image_down");
        rotateButton.setVisible(false);
        rotateButton.setTouchable(Touchable.disabled);
        float rotateButtonScale = 1f;
        rotateButton.setSize(rotateButton.getWidth() * rotateButtonScale, rotateButton.getHeight() * rotateButtonScale);

        final float rotateButtonMargin = 16f;
        final float buttonGap = 12f; // Gap between rotate and eye buttons

        // Create eye button in the top-right corner
        toggleCardsButton = gameDelegate.getAssetManager().getButton("png/ui/button_eye_up", "png/ui/button_eye_down");
        toggleCardsButton.setVisible(false);
        toggleCardsButton.setTouchable(Touchable.disabled);
        toggleCardsButton.setSize(toggleCardsButton.getWidth() * rotateButtonScale, toggleCardsButton.getHeight() * rotateButtonScale);

        // Position from top-right with proper spacing
        toggleCardsButton.setPosition(Globals.WORLD_WIDTH - rotateButtonMargin, Globals.WORLD_EXTENDED_HEIGHT - rotateButtonMargin, Align.topRight);
        toggleCardsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                toggleCardVisibility();
            }
        });
        addActor(toggleCardsButton);

        // Position rotate button to the left of eye button
        rotateButton.setPosition(toggleCardsButton.getX() - buttonGap, Globals.WORLD_EXTENDED_HEIGHT - rotateButtonMargin, Align.topRight);
        rotateButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                rotateImageClockwise();
            }
        });
        addActor(rotateButton);

        // Calculate background size to fit both buttons - add same amount of margin as buttons have to screen edge
        float totalButtonWidth = rotateButton.getWidth() + buttonGap + toggleCardsButton.getWidth();
        // The background is centered on the top-right corner, so only its lower-left quarter is on
        // screen. The factors 2.3 and 2.6 make the visible part about 1.15 and 1.3 times the
        // buttons plus margins.
        float rotateBgWidth = (totalButtonWidth + 2f * rotateButtonMargin) * 2.3f;
        float rotateBgHeight = (rotateButton.getHeight() + 2f * rotateButtonMargin) * 2.6f;
        rotateButtonBackground = gameDelegate.getAssetManager().getBoxRound(rotateBgWidth, rotateBgHeight, Globals.BOX_ROUND);
        // Position background at top-right with center alignment for proper centering
        rotateButtonBackground.setPosition(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT, Align.center);
        addActor(rotateButtonBackground);

        // Setup card preview images (initially hidden)
        setupCardPreview();

        // Load action buttons
        declineButton = getAssetManager().getButton("png/ui/button_decline_up", "png/ui/button_decline_down");
        declineButton.setVisible(false);
        declineButton.setTouchable(Touchable.disabled);
        declineButton.setSize(300f, 120f);

        confirmButton = getAssetManager().getButton("png/ui/button_accept_up", "png/ui/button_accept_down");
        confirmButton.setVisible(false);
        confirmButton.setTouchable(Touchable.disabled);
        confirmButton.setSize(300f, 120f);

        // Create background for confirm/decline buttons - let it scale with button sizes
        final float buttonSpacing = 16f;
        float totalButtonsWidth = declineButton.getWidth() + buttonSpacing + confirmButton.getWidth();
        float buttonsBgWidth = (totalButtonsWidth + 2f * buttonSpacing) * 2.2f;
        float buttonsBgHeight = (confirmButton.getHeight() + 2f * buttonSpacing) * 2.6f;
        buttonsBackground = gameDelegate.getAssetManager().getBoxRound(buttonsBgWidth, buttonsBgHeight, Globals.BOX_ROUND);
        // Centered on the bottom-right corner like the top background, so only its upper-left
        // quarter shows. The factors 2.2 and 2.6 make the visible part 1.1 and 1.3 times the
        // buttons plus spacing.
        buttonsBackground.setPosition(Globals.WORLD_WIDTH, 0, Align.center);
        addActor(buttonsBackground);

        // Position buttons in bottom right corner with proper spacing
        confirmButton.setPosition(Globals.WORLD_WIDTH - buttonSpacing, buttonSpacing, Align.bottomRight);
        confirmButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onConfirm();
            }
        });
        // Same rule: the decline button's right edge ends buttonSpacing to the left of the confirm
        // button.
        declineButton.setPosition(confirmButton.getX() - buttonSpacing, buttonSpacing, Align.bottomRight);
        declineButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onCancel();
            }
        });

        addActor(declineButton);
        addActor(confirmButton);

        // Shown through fadeIn.
        setVisible(false);
    }

    public void setImage(byte[] imageBytes) {
        SchnopsnLog.v("BackgroundImageCropBox: setImage called with " + (imageBytes != null ? imageBytes.length + " bytes" : "null"));
        if (imageBytes == null || imageBytes.length == 0) {
            SchnopsnLog.iStrange("BackgroundImageCropBox: imageBytes is null or empty");
            return;
        }

        this.originalImageBytes = imageBytes;
        // Blocks gestures, rotation and confirm until onImageLoaded has laid out the new texture.
        this.imageReady = false; // Image not ready yet

        // Create pixmap to store original and read dimensions
        try {
            // Dispose previous pixmap if it exists
            if (originalPixmap != null) {
                originalPixmap.dispose();
                originalPixmap = null;
            }
            originalPixmap = new Pixmap(imageBytes, 0, imageBytes.length);
            originalWidth = originalPixmap.getWidth();
            originalHeight = originalPixmap.getHeight();
            SchnopsnLog.v("BackgroundImageCropBox: Original image size: " + originalWidth + "x" + originalHeight);
        } catch (Exception e) {
            SchnopsnLog.e("BackgroundImageCropBox: Error loading pixmap", e);
            // On a decode error the new image is never loaded and imageReady stays false, so
            // confirm and gestures stay blocked.
            return;
        }

        // Reset transformations
        currentZoom = 1f;
        currentRotation = 0f;
        lastZoomDistance = 0f;

        // Setup image - onImageLoaded() will be called asynchronously when texture is ready
        // Don't layout here because texture is not available yet!
        cropImage.setupImage(imageBytes);
        cropImage.setRotation(0);
        cropImage.setScale(1f);

        // Layout and visibility will happen in onImageLoaded() after texture is loaded
    }

    /**
     * Runs through postRunnable once the texture has loaded. If the texture is missing it returns
     * early, and the buttons stay untouchable.
     */
    private void onImageLoaded() {
        SchnopsnLog.v("BackgroundImageCropBox: onImageLoaded called");

        if (cropImage.getTexture() == null) {
            SchnopsnLog.iStrange("BackgroundImageCropBox: Texture is null after load");
            return;
        }

        // Fall back to texture dimensions if original dimensions are unknown
        if (originalWidth <= 0 || originalHeight <= 0) {
            originalWidth = cropImage.getTexture().getWidth();
            originalHeight = cropImage.getTexture().getHeight();
        }

        SchnopsnLog.v("BackgroundImageCropBox: onImageLoaded - original pixmap: " + originalPixmap.getWidth() + "x" + originalPixmap.getHeight() +
                ", texture: " + cropImage.getTexture().getWidth() + "x" + cropImage.getTexture().getHeight() +
                ", stored dimensions: " + originalWidth + "x" + originalHeight);

        // Layout the image NOW that texture is available
        layoutImageToCropArea();

        // Calculate and set minimum zoom
        calculateMinZoom();

        // Apply minimum zoom AFTER calculating it
        setZoom(minZoom);

        // Image is ready for interaction
        imageReady = true;

        // Make image visible NOW (after texture loaded)
        cropImage.setVisible(true);

        // Stop showing the loading animation
        fadeOutLoading();

        // Now enable user interaction with buttons
        rotateButton.setTouchable(Touchable.enabled);
        toggleCardsButton.setTouchable(Touchable.enabled);
        declineButton.setTouchable(Touchable.enabled);
        confirmButton.setTouchable(Touchable.enabled);

        // Ensure proper z-order - black background at back, image in front
        blackBackground.toBack();
        cropImage.toFront();

        // Bring card images to front (they should be visible over the image)
        for (Image card : playerCards) {
            card.toFront();
        }
        for (Image card : opponentCards) {
            card.toFront();
        }
        for (Image card : playedCards) {
            card.toFront();
        }
        rotateButtonBackground.toFront();
        buttonsBackground.toFront();
        rotateButton.toFront();
        toggleCardsButton.toFront();
        declineButton.toFront();
        confirmButton.toFront();

        SchnopsnLog.v("BackgroundImageCropBox: Image loaded - touchable: " + cropImage.getTouchable());
    }

    private void layoutImageToCropArea() {
        // Use stored original dimensions (work even if crop image is rotated)
        float originalAspectRatio = (originalWidth > 0 && originalHeight > 0) ?
                (float) originalHeight / (float) originalWidth : 1f;

        // Calculate initial size to fit crop area while maintaining original aspect ratio
        float displayWidth = cropWidth;
        float displayHeight = displayWidth * originalAspectRatio;

        // If too tall for crop area, scale down
        if (displayHeight > cropHeight) {
            displayHeight = cropHeight;
            displayWidth = displayHeight / originalAspectRatio;
        }

        // Set size (rotation will be applied separately)
        cropImage.setSize(displayWidth, displayHeight);

        // Center the image on screen
        float centerX = Globals.WORLD_WIDTH / 2f;
        float centerY = Globals.WORLD_EXTENDED_HEIGHT / 2f;

        cropImage.setPosition(centerX, centerY, Align.center);
        // The origin is the center, so scale and rotation act around the image center, which
        // starts on the crop area center.
        cropImage.setOrigin(displayWidth / 2f, displayHeight / 2f);

        SchnopsnLog.i("BackgroundImageCropBox: Image layout - display size: " + displayWidth + "x" + displayHeight +
                ", centered at: " + centerX + "," + centerY +
                ", crop area size: " + cropWidth + "x" + cropHeight +
                ", original pixmap: " + originalWidth + "x" + originalHeight);
    }

    private void calculateMinZoom() {
        // Make sure the visible image size is large enough to fill the crop area
        float cropImageWidth = cropImage.getWidth();
        float cropImageHeight = cropImage.getHeight();

        // If we're rotated 90 or 270 degrees, width/height are swapped
        float normalizedRotation = ((currentRotation % 360) + 360) % 360;
        float effectiveWidth = cropImageWidth;
        float effectiveHeight = cropImageHeight;

        // The 45-degree bands match quarter turns even if the float angle drifts slightly. At 90
        // or 270 degrees the image's on-screen width is its unscaled height.
        if ((normalizedRotation > 45 && normalizedRotation < 135) || (normalizedRotation > 225 && normalizedRotation < 315)) {
            // Rotated ~90 or ~270 degrees
            effectiveWidth = cropImageHeight;
            effectiveHeight = cropImageWidth;
        }

        // Calculate minimum scale needed to fill crop area with effective size
        float minScaleWidth = cropWidth / effectiveWidth;
        float minScaleHeight = cropHeight / effectiveHeight;

        // Use the larger scale so the crop area is fully covered
        minZoom = Math.max(minScaleWidth, minScaleHeight);

        // Give 1% breathing room to prevent showing empty background
        minZoom *= 1.01f;

        // Ensure absolute minimum
        minZoom = Math.max(minZoom, 0.5f);

        SchnopsnLog.v("BackgroundImageCropBox: Min zoom calculated: " + minZoom +
                " (rotation: " + currentRotation + " normalized: " + normalizedRotation +
                ", effective size: " + effectiveWidth + "x" + effectiveHeight +
                ", crop area size: " + cropWidth + "x" + cropHeight + ")");
    }

    private void setZoom(float zoom) {
        // Gesture and rotation zoom go through here, so they stay within minZoom and maxZoom.
        currentZoom = MathUtils.clamp(zoom, minZoom, Math.max(minZoom, maxZoom));
        cropImage.setScale(currentZoom);
    }

    private void rotateImageClockwise() {
        // Prevent rotation before image is ready
        if (!imageReady || cropImage.getTexture() == null) {
            SchnopsnLog.v("BackgroundImageCropBox: rotate requested before image ready");
            return;
        }

        // Rotate by -90 degrees (clockwise in libGDX's coordinate system)
        currentRotation = (currentRotation - 90f) % 360f;

        // IMPORTANT: Just rotate the view, DON'T swap dimensions
        // Keep the same size, rotation handles the orientation visually
        cropImage.setRotation(currentRotation);
        // The size is left unchanged, so the origin stays at the center of the unrotated size, and
        // calculateMinZoom swaps width and height instead.
        cropImage.setOrigin(cropImage.getWidth() / 2f, cropImage.getHeight() / 2f);

        // Recalculate min zoom for new orientation
        calculateMinZoom();

        // Ensure current zoom is valid
        setZoom(Math.max(currentZoom, minZoom));

        SchnopsnLog.v("BackgroundImageCropBox: Rotated to " + currentRotation + " degrees");
    }

    private void toggleCardVisibility() {
        cardsVisible = !cardsVisible;

        // Toggle player cards
        for (Image card : playerCards) {
            card.setVisible(cardsVisible);
        }

        // Toggle opponent cards
        for (Image card : opponentCards) {
            card.setVisible(cardsVisible);
        }

        // Toggle played cards (trump, deck and table cards)
        for (Image card : playedCards) {
            card.setVisible(cardsVisible);
        }

        SchnopsnLog.v("BackgroundImageCropBox: Cards visibility toggled to " + cardsVisible);
    }

    public void setCardTypeIndex(int cardTypeIndex) {
        // Read only by setupCardPreview, which runs in the constructor. Preview cards that are
        // already built keep their deck type.
        this.currentCardTypeIndex = cardTypeIndex;
        SchnopsnLog.v("BackgroundImageCropBox: Card type index set to " + cardTypeIndex);
    }

    private void setupCardPreview() {
        // Get card type index: use currentCardTypeIndex if set, otherwise get from preferences
        int cardTypeIndex;
        // During the constructor currentCardTypeIndex is still -1, so this takes the preferences
        // branch.
        if (currentCardTypeIndex >= 0) {
            // Use the explicitly set card type index
            cardTypeIndex = currentCardTypeIndex;
        } else {
            // Get card type from preferences
            SchnopsnSettingsData prefs = SchnopsnSettingsData.getInstance();
            cardTypeIndex = getCardTypeIndexFromPrefs(prefs);
        }

        // Player hand (bottom left)
        float availableWidth = Globals.WORLD_WIDTH;
        // Card size is derived from the global card scale
        float scaleFactor = 1.0f; // Full base scale
        float cardScale = (Globals.getCardScale() * scaleFactor);
        Image sampleCard = getAssetManager().getCardImageForDeckType("card/cards/back", cardTypeIndex, cardScale);
        float cardWidthPreview = sampleCard.getWidth();
        float cardHeightPreview = sampleCard.getHeight();

        // The negative offset makes neighbouring cards overlap by 20 * cardScale, so each step is
        // cardWidth - 20 * cardScale.
        final float cardOffsetPreview = -1.00f * 20f * cardScale;
        final float padding = 8;
        final float bottomMargin = padding;

        // Calculate player cards
        float playerYPreview = bottomMargin;
        float playerXPreview = padding;
        for (int i = 0; i < PLAYER_CARDS.length; i++) {
            int suit = PLAYER_CARDS[i][0];
            int value = PLAYER_CARDS[i][1];
            Image card = getAssetManager().getCardImageForDeckType("card/cards/" + suit + "/" + value, cardTypeIndex, cardScale);
            float xOffset = playerXPreview + i * (cardWidthPreview + cardOffsetPreview);
            card.setPosition(xOffset, playerYPreview);
            card.setVisible(false);
            addActor(card);
            playerCards.add(card);
        }

        // Opponent hand (top middle-right)
        final float visiblePortion = 0.27f;
        // Only 27% of the card height stays on screen; the rest lies above the top edge.
        float opponentYPreview = Globals.WORLD_EXTENDED_HEIGHT - cardHeightPreview * visiblePortion;
        float opponentXPreview = padding + cardWidthPreview * 1.8f;
        for (int i = 0; i < OPPONENT_CARDS.length; i++) {
            Image card = getAssetManager().getCardImageForDeckType("card/cards/back", cardTypeIndex, cardScale);
            float xOffset = opponentXPreview + i * (cardWidthPreview + cardOffsetPreview);
            card.setPosition(xOffset, opponentYPreview);
            card.setVisible(false);
            addActor(card);
            opponentCards.add(card);
        }

        // Played cards on table - Stock pile (rechts)
        float playedXPreview = availableWidth - cardWidthPreview * 0.3f;
        float playedYPreview = Globals.WORLD_EXTENDED_HEIGHT / 2f + cardHeightPreview * 0.5f;

        float cardOffsetTable = 4;
        int deckStackAmount = 5;
        final int[][] playedCardValues = PLAYED_CARDS;

        // First card is trump card (stays face up)
        int trumpX = playedCardValues[0][0];
        int trumpY = playedCardValues[0][1];
        Image trumpCard = getAssetManager().getCardImageForDeckType("card/cards/" + trumpX + "/" + trumpY, cardTypeIndex, cardScale);
        trumpCard.setOrigin(cardWidthPreview / 2, cardHeightPreview / 2);
        // Turned a quarter about its center so the trump lies crosswise, 1.12 card widths left of
        // the stack.
        trumpCard.setRotation(90);
        float trumpOffsetX = cardWidthPreview * 1.12f;
        float trumpOffsetY = 0;
        trumpCard.setPosition(playedXPreview - trumpOffsetX, playedYPreview + trumpOffsetY, Align.center);
        trumpCard.setVisible(false);
        addActor(trumpCard);
        playedCards.add(trumpCard);

        // Remaining cards are face down
        for (int i = 0; i < deckStackAmount; i++) {
            Image card = getAssetManager().getCardImageForDeckType("card/cards/back", cardTypeIndex, cardScale);
            float offsetX = i * cardOffsetTable;
            float offsetY = i * cardOffsetTable;
            card.setPosition(playedXPreview + offsetX, playedYPreview + offsetY, Align.right);
            card.setVisible(false);
            addActor(card);
            playedCards.add(card);
        }

        // Cards won (left, top)
        float playedOpponentX = padding + cardWidthPreview * 0.5f;
        float playedOpponentY = Globals.WORLD_EXTENDED_HEIGHT - padding - cardHeightPreview * 0.40f;
        float cardOffsetTableOpponent = 4;
        int deckStackAmountOpponent = 2;
        // Pairs of {suit, value}, like PLAYED_CARDS.
        final int[][] playedCardValuesopponent = {{2, 4}, {0, 3}};

        // Draw face up cards first (won cards)
        float topCardRotationOpponent = -90;

        Image topCardOpponent = getAssetManager().getCardImageForDeckType("card/cards/" + playedCardValuesopponent[0][0] + "/" + playedCardValuesopponent[0][1], cardTypeIndex, cardScale);
        topCardOpponent.setOrigin(cardWidthPreview / 2, cardHeightPreview / 2);
        topCardOpponent.setRotation(topCardRotationOpponent);
        float topCardOffsetXOpponent = cardWidthPreview * 0.50f;
        float topCardOffsetYOpponent = cardHeightPreview * 0.18f;
        topCardOpponent.setPosition(playedOpponentX + topCardOffsetXOpponent, playedOpponentY + topCardOffsetYOpponent, Align.center);
        topCardOpponent.setVisible(false);
        addActor(topCardOpponent);
        playedCards.add(topCardOpponent);

        float topCardRotationOpponent2 = -150;

        Image topCardOpponent2 = getAssetManager().getCardImageForDeckType("card/cards/" + playedCardValuesopponent[1][0] + "/" + playedCardValuesopponent[1][1], cardTypeIndex, cardScale);
        topCardOpponent2.setOrigin(cardWidthPreview / 2, cardHeightPreview / 2);
        topCardOpponent2.setRotation(topCardRotationOpponent2);
        float topCardOffsetXOpponent2 = cardWidthPreview * 0.23f;
        float topCardOffsetYOpponent2 = -cardHeightPreview * 0.07f;
        topCardOpponent2.setPosition(playedOpponentX + topCardOffsetXOpponent2, playedOpponentY + topCardOffsetYOpponent2, Align.center);
        topCardOpponent2.setVisible(false);
        addActor(topCardOpponent2);
        playedCards.add(topCardOpponent2);

        // Then draw face down cards below
        for (int i = 0; i < deckStackAmountOpponent; i++) {
            Image card = getAssetManager().getCardImageForDeckType("card/cards/back", cardTypeIndex, cardScale);
            float offsetX = i * cardOffsetTableOpponent;
            float offsetY = i * cardOffsetTableOpponent;
            card.setPosition(playedOpponentX - offsetX, playedOpponentY + offsetY, Align.center);
            card.setVisible(false);
            addActor(card);
            playedCards.add(card);
        }

        // Cards played recently (right, bottom)
        float playedPlayerX = availableWidth - cardWidthPreview * 0.5f;
        float playedPlayerY = padding + cardHeightPreview * 0.5f;
        final int[][] playedCardValuesplayer = {{1, 2}, {3, 0}};

        if (playedCardValuesplayer.length > 0) {
            float topCardRotationPlayer = 90;

            Image topCardPlayer = getAssetManager().getCardImageForDeckType("card/cards/" + playedCardValuesplayer[0][0] + "/" + playedCardValuesplayer[0][1], cardTypeIndex, cardScale);
            topCardPlayer.setOrigin(cardWidthPreview / 2, cardHeightPreview / 2);
            topCardPlayer.setRotation(topCardRotationPlayer);
            float topCardOffsetXPlayer = cardWidthPreview * 0.50f;
            float topCardOffsetYPlayer = cardHeightPreview * 0.18f;
            topCardPlayer.setPosition(playedPlayerX - topCardOffsetXPlayer, playedPlayerY - topCardOffsetYPlayer, Align.center);
            topCardPlayer.setVisible(false);
            addActor(topCardPlayer);
            playedCards.add(topCardPlayer);

            if (playedCardValuesplayer.length > 1) {
                float topCardRotationPlayer2 = 30;

                Image topCardPlayer2 = getAssetManager().getCardImageForDeckType("card/cards/" + playedCardValuesplayer[1][0] + "/" + playedCardValuesplayer[1][1], cardTypeIndex, cardScale);
                topCardPlayer2.setOrigin(cardWidthPreview / 2, cardHeightPreview / 2);
                topCardPlayer2.setRotation(topCardRotationPlayer2);
                float topCardOffsetXPlayer2 = cardWidthPreview * 0.23f;
                float topCardOffsetYPlayer2 = cardHeightPreview * 0.07f;
                topCardPlayer2.setPosition(playedPlayerX - topCardOffsetXPlayer2, playedPlayerY + topCardOffsetYPlayer2, Align.center);
                topCardPlayer2.setVisible(false);
                addActor(topCardPlayer2);
                playedCards.add(topCardPlayer2);
            }
        }

        SchnopsnLog.i("BackgroundImageCropBox: Card preview setup complete with deck type " + cardTypeIndex);
    }

    /**
     * Get card type index from settings preferences
     */
    private int getCardTypeIndexFromPrefs(SchnopsnSettingsData prefs) {
        // Any other value, including null, maps to 1; calling equals on the literal handles null.
        String cardType = prefs.getDeckType();
        if ("DECKTYPE_DD".equals(cardType)) {
            return 0;
        } else if ("DECKTYPE_FR2".equals(cardType)) {
            return 2;
        } else if ("DECKTYPE_MIX".equals(cardType)) {
            return 3;
        } else if ("DECKTYPE_DDOLD".equals(cardType)) {
            return 4;
        } else if ("DECKTYPE_MODERN".equals(cardType)) {
            return 5;
        } else { // default
            return 1;
        }
    }

    @Override
    public void fadeIn() {
        SchnopsnLog.v("BackgroundImageCropBox: fadeIn called");
        super.fadeIn();
        // Only make image visible if it's ready (has texture)
        if (imageReady && cropImage.getTexture() != null) {
            cropImage.setVisible(true);
        }
        rotateButtonBackground.setVisible(true);
        buttonsBackground.setVisible(true);
        rotateButton.setVisible(true);
        rotateButton.setTouchable(imageReady ? Touchable.enabled : Touchable.disabled);
        toggleCardsButton.setVisible(true);
        toggleCardsButton.setTouchable(imageReady ? Touchable.enabled : Touchable.disabled);
        declineButton.setVisible(true);
        // Decline stays touchable even while loading so the user can always leave; the other
        // buttons wait for imageReady.
        declineButton.setTouchable(Touchable.enabled);
        confirmButton.setVisible(true);
        confirmButton.setTouchable(imageReady ? Touchable.enabled : Touchable.disabled);

        // Ensure proper z-order - black background at back, image in front
        blackBackground.toBack();
        cropImage.toFront();

        // Bring card images to front
        for (Image card : playerCards) {
            card.toFront();
        }
        for (Image card : opponentCards) {
            card.toFront();
        }
        for (Image card : playedCards) {
            card.toFront();
        }
        rotateButtonBackground.toFront();
        buttonsBackground.toFront();
        rotateButton.toFront();
        toggleCardsButton.toFront();
        declineButton.toFront();
        confirmButton.toFront();

        SchnopsnLog.v("BackgroundImageCropBox: fadeIn - image touchable: " + cropImage.getTouchable());
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        rotateButtonBackground.setVisible(false);
        buttonsBackground.setVisible(false);
        rotateButton.setVisible(false);
        rotateButton.setTouchable(Touchable.disabled);
        toggleCardsButton.setVisible(false);
        toggleCardsButton.setTouchable(Touchable.disabled);
        declineButton.setVisible(false);
        declineButton.setTouchable(Touchable.disabled);
        confirmButton.setVisible(false);
        confirmButton.setTouchable(Touchable.disabled);
        cropImage.setVisible(false);

        // Hide card preview images
        cardsVisible = false;
        for (Image card : playerCards) {
            card.setVisible(false);
        }
        for (Image card : opponentCards) {
            card.setVisible(false);
        }
        for (Image card : playedCards) {
            card.setVisible(false);
        }
    }

    @Override
    public void onCancel() {
        SchnopsnLog.v("BackgroundImageCropBox: Cancel clicked");
        fadeOut();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void onConfirm() {
        SchnopsnLog.i("BackgroundImageCropBox: Confirm clicked - imageReady=" + imageReady +
                ", originalPixmap=" + (originalPixmap != null ? "exists" : "null") +
                ", listener=" + (listener != null ? "exists" : "null"));

        // Confirm does nothing until onImageLoaded has run for the current image.
        if (!imageReady || originalPixmap == null) {
            SchnopsnLog.iStrange("BackgroundImageCropBox: Cannot confirm - image not ready. imageReady=" + imageReady);
            return;
        }

        SchnopsnLog.i("BackgroundImageCropBox: Starting crop operation...");

        try {
            // Crop the image
            byte[] croppedBytes = cropImageToFullScreen();
            SchnopsnLog.i("BackgroundImageCropBox: Crop completed - bytes=" + (croppedBytes != null ? croppedBytes.length : "null"));

            if (croppedBytes != null && croppedBytes.length > 0) {
                SchnopsnLog.i("BackgroundImageCropBox: Calling listener.onBackgroundCropped with " + croppedBytes.length + " bytes");
                // Hides only on success; on failure the box stays open so the user can try again.
                fadeOut();  // Only fadeOut if we have a result
                if (listener != null) {
                    listener.onBackgroundCropped(croppedBytes);
                } else {
                    SchnopsnLog.iStrange("BackgroundImageCropBox: Listener is null!");
                }
            } else {
                SchnopsnLog.iStrange("BackgroundImageCropBox: Crop failed - result is null or empty");
            }
        } catch (Exception e) {
            SchnopsnLog.e("BackgroundImageCropBox: Error cropping image", e);
        }
    }

    private byte[] cropImageToFullScreen() {
        if (cropImage == null || cropImage.getTexture() == null) {
            SchnopsnLog.iStrange("BackgroundImageCropBox: Cannot crop - image is null");
            return null;
        }

        Pixmap screenshot = null;
        Pixmap croppedPixmap = null;
        FrameBuffer fbo = null;

        try {
            // BRUTE FORCE APPROACH: Render to FrameBuffer and capture actual screen pixels
            SchnopsnLog.i("BackgroundImageCropBox: === FRAMEBUFFER SCREENSHOT APPROACH ===");
            SchnopsnLog.i("BackgroundImageCropBox: Capturing what user sees on screen...");

            // Size of the crop area (square)
            int fbSize = (int) Globals.WORLD_WIDTH;
            // A square of WORLD_WIDTH pixels gives one pixel per world unit across the crop area,
            // so the output size does not depend on the device screen.
            fbo = new FrameBuffer(Pixmap.Format.RGBA8888, fbSize, fbSize, false);
            SchnopsnLog.i("BackgroundImageCropBox: Created FrameBuffer: " + fbSize + "x" + fbSize + " (SQUARE)");

            fbo.begin();

            // Clear the framebuffer to transparent
            Gdx.gl.glClearColor(0, 0, 0, 0);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            // Render the cropImage to the framebuffer
            Batch fboBatch = new SpriteBatch();

            // Set up orthographic projection for the framebuffer
            float cropCenterX = Globals.WORLD_WIDTH / 2f;
            float cropCenterY = Globals.WORLD_EXTENDED_HEIGHT / 2f;
            float cropHalfSize = Globals.WORLD_WIDTH / 2f; // Square

            float left = cropCenterX - cropHalfSize;
            float right = cropCenterX + cropHalfSize;
            float bottom = cropCenterY - cropHalfSize;
            float top = cropCenterY + cropHalfSize;

            Matrix4 projection = new Matrix4();
            // Covers exactly the square crop area around the screen center, in the coordinates
            // layoutImageToCropArea used. For width W and height H it spans 0..W horizontally and
            // H/2 - W/2 .. H/2 + W/2 vertically.
            projection.setToOrtho(left, right, bottom, top, 0, 1);
            fboBatch.setProjectionMatrix(projection);

            SchnopsnLog.i("BackgroundImageCropBox: Projection - left: " + left + ", right: " + right +
                    ", bottom: " + bottom + ", top: " + top);

            fboBatch.begin();
            // Draw the cropImage directly (it has rotation and scale applied)
            cropImage.draw(fboBatch, 1.0f);
            fboBatch.end();
            fboBatch.dispose();

            // Capture the pixmap directly from framebuffer
            screenshot = Pixmap.createFromFrameBuffer(0, 0, fbSize, fbSize);
            fbo.end();

            SchnopsnLog.i("BackgroundImageCropBox: Rendered image to FrameBuffer and captured pixmap");
            SchnopsnLog.i("BackgroundImageCropBox: Captured screenshot: " + screenshot.getWidth() + "x" + screenshot.getHeight());

            // Use the entire framebuffer as the final crop
            int cropW = fbSize;
            int cropH = fbSize;

            SchnopsnLog.i("BackgroundImageCropBox: Using entire framebuffer as crop - size: " + cropW + "x" + cropH + " (should be square!)");

            // Verify the crop is actually square
            if (cropW != cropH) {
                SchnopsnLog.iStrange("BackgroundImageCropBox: ERROR - Framebuffer is NOT square! " + cropW + "x" + cropH);
            }

            // The screenshot is already the cropped result, just use it directly
            croppedPixmap = screenshot;
            // Ownership passes to croppedPixmap; clearing this keeps the catch blocks from
            // disposing the same pixmap twice.
            screenshot = null; // Prevent double-dispose

            fbo.dispose();
            fbo = null;

            SchnopsnLog.v("BackgroundImageCropBox: Extracted crop area");

            // Flip the image vertically (framebuffer rendering comes out upside down)
            Pixmap flipped = flipVertically(croppedPixmap);
            // flipVertically returns a new pixmap, so the unflipped one is freed here.
            croppedPixmap.dispose();
            croppedPixmap = flipped;

            SchnopsnLog.i("BackgroundImageCropBox: Flipped image vertically to correct orientation");

            // Double-check final pixmap dimensions before saving
            SchnopsnLog.i("BackgroundImageCropBox: Final pixmap before save - size: " + croppedPixmap.getWidth() + "x" + croppedPixmap.getHeight());
            if (croppedPixmap.getWidth() != croppedPixmap.getHeight()) {
                SchnopsnLog.iStrange("BackgroundImageCropBox: WARNING - Cropped image is NOT square! " + croppedPixmap.getWidth() + "x" + croppedPixmap.getHeight());
            }

            // Convert to PNG bytes
            byte[] result = pixmapToBytes(croppedPixmap);

            croppedPixmap.dispose();

            SchnopsnLog.i("BackgroundImageCropBox: \u2713\u2713\u2713 SUCCESS - Cropped screenshot to " + cropW + "x" + cropH + " PNG - " +
                    (result != null ? result.length + " bytes" : "null"));
            return result;

        } catch (OutOfMemoryError e) {
            SchnopsnLog.iStrange("BackgroundImageCropBox: Out of memory during crop - " + e.getMessage());
            if (screenshot != null) screenshot.dispose();
            if (croppedPixmap != null) croppedPixmap.dispose();
            if (fbo != null) fbo.dispose();
            SchnopsnAssetManager.suggestGarbageCollection();
            return null;
        } catch (Exception e) {
            SchnopsnLog.e("BackgroundImageCropBox: Error during crop", e);
            if (screenshot != null) screenshot.dispose();
            if (croppedPixmap != null) croppedPixmap.dispose();
            if (fbo != null) fbo.dispose();
            return null;
        }
    }

    /**
     * Flip a pixmap vertically (needed because framebuffer rendering is upside down)
     */
    private Pixmap flipVertically(Pixmap original) {
        int w = original.getWidth();
        int h = original.getHeight();

        Pixmap flipped = new Pixmap(w, h, original.getFormat());

        // Copy pixels row by row, reversing the Y coordinate
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = original.getPixel(x, y);
                flipped.drawPixel(x, h - 1 - y, pixel);
            }
        }

        return flipped;
    }

    private byte[] pixmapToBytes(Pixmap pixmap) {
        File tempFile = null;
        FileInputStream fis = null;
        try {
            // Save to temporary file
            tempFile = File.createTempFile("background_crop_", ".png");
            FileHandle fileHandle = Gdx.files.absolute(tempFile.getAbsolutePath());
            PixmapIO.writePNG(fileHandle, pixmap);

            // Read back as bytes
            fis = new FileInputStream(tempFile);
            byte[] bytes = new byte[(int) tempFile.length()];
            fis.read(bytes);
            return bytes;
        } catch (Exception e) {
            SchnopsnLog.e("BackgroundImageCropBox: Error converting pixmap to bytes", e);
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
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
        // Dispose the crop image to free its texture memory
        if (cropImage != null) {
            // Frees the crop image's texture.
            cropImage.dispose();
        }
        return super.disposeActor();
    }

}

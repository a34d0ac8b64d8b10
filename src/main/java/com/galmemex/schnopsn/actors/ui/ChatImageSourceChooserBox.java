package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Popup with a camera button and a gallery button, each with a label centred below it. The box
 * size is derived from their measured sizes.
 */
public class ChatImageSourceChooserBox extends Box {

    private static final float PADDING = 40f;
    private static final float BUTTON_SIZE_FACTOR = 1.3f; // Scale factor relative to EXIT_HEIGHT

    /**
     * Create a Box to choose the source to pick an image, either from the Camera or the Library
     */
    public ChatImageSourceChooserBox(GameDelegate gameDelegate, final PhotoListener photoListener) {
        super(gameDelegate, 400, 200, Globals.BOX_ROUND);
        addCancel();

        // Create buttons
        final Button btCamera = getAssetManager().getButton("png/ui/button_imageSource_camera_up", "png/ui/button_imageSource_camera_down");
        final Button btGallery = getAssetManager().getButton("png/ui/button_imageSource_gallery_up", "png/ui/button_imageSource_gallery_down");

        // Set max button height to ~1.3x EXIT_HEIGHT
        final float maxButtonHeight = Globals.EXIT_HEIGHT * BUTTON_SIZE_FACTOR;
        
        // Scale buttons to max button height, maintaining aspect ratio
        float scaleCamera = maxButtonHeight / btCamera.getHeight();
        float scaleGallery = maxButtonHeight / btGallery.getHeight();

        btCamera.setSize(btCamera.getWidth() * scaleCamera, btCamera.getHeight() * scaleCamera);
        btGallery.setSize(btGallery.getWidth() * scaleGallery, btGallery.getHeight() * scaleGallery);

        // Create labels
        final SchnopsnLabel lblCamera = getAssetManager().getBigLabel(Globals.C_BROWN);
        lblCamera.fontScaleWithRatio(0.55f);
        lblCamera.setText(TranslationManager.translate("txtCamera"));

        final SchnopsnLabel lblGallery = getAssetManager().getBigLabel(Globals.C_BROWN);
        lblGallery.fontScaleWithRatio(0.55f);
        lblGallery.setText(TranslationManager.translate("txtGallery"));

        // Calculate box size based on content
        float buttonSpacing = PADDING * 2; // Space between the two buttons
        float horizontalPadding = PADDING; // Padding on left and right
        float verticalPadding = PADDING * 0.2f; // Padding above the buttons
        float labelSpacing = PADDING * 0.9f; // Space between buttons and labels
        
        float totalButtonWidth = btCamera.getWidth() + btGallery.getWidth();
        float maxButtonHeight2 = Math.max(btCamera.getHeight(), btGallery.getHeight());
        float maxLabelHeight = Math.max(lblCamera.getHeight(), lblGallery.getHeight());
        
        // Width is both buttons + 80 between them + 40 on each side. Height is button + label + 2
        // × 36.
        float boxWidth = totalButtonWidth + (buttonSpacing + horizontalPadding * 2);
        float boxHeight = maxButtonHeight2 + maxLabelHeight + labelSpacing * 2;
        
        // Set box size first
        setSize(boxWidth, boxHeight);
        
        // Resize Image box around the popup content
        float imageBoxWidth = boxWidth + btCamera.getWidth();
        float imageBoxHeight = boxHeight + btCamera.getHeight();
        box.setSize(imageBoxWidth, imageBoxHeight);

        // Center everything
        alignToCenter(box);
        if (blackBg != null) {
            alignToCenter(blackBg);
        }

        // Position buttons at the top above the labels
        float button1X = horizontalPadding;
        float button2X = horizontalPadding + btCamera.getWidth() + buttonSpacing;
        // y grows upward, so this puts the top of the buttons 8 below the box's top edge.
        float buttonY = boxHeight - maxButtonHeight2 - verticalPadding;

        btCamera.setPosition(button1X, buttonY);
        btGallery.setPosition(button2X, buttonY);

        // Position labels centered below their buttons
        float label1X = button1X + (btCamera.getWidth() - lblCamera.getWidth()) / 2;
        float label2X = button2X + (btGallery.getWidth() - lblGallery.getWidth()) / 2;
        // Both labels share one y, taken from the camera label's height.
        float labelY = buttonY - lblCamera.getHeight() - labelSpacing;

        lblCamera.setPosition(label1X, labelY);
        lblGallery.setPosition(label2X, labelY);

        addActor(btCamera);
        addActor(btGallery);
        addActor(lblCamera);
        addActor(lblGallery);

        btCamera.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Closes the popup before handing off to the platform picker. The gallery option
                // asks for LIBRARY_FULLRES.
                fadeOut();
                gameDelegate.getGameListener().requestPhoto(photoListener, GameListener.PHOTO_OPTION.CAMERA);
            }
        });

        btGallery.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
                gameDelegate.getGameListener().requestPhoto(photoListener, GameListener.PHOTO_OPTION.LIBRARY_FULLRES);
            }
        });
    }
    
    /**
     * Position the box at the bottom center of the screen
     */
    public void positionAtBottom() {
        float bottomPadding = 120f;
        // Align.bottom anchors the box's bottom-centre at the horizontal middle of the world, 120
        // above the bottom.
        setPosition(Globals.WORLD_WIDTH / 2f, bottomPadding, Align.bottom);
    }
}

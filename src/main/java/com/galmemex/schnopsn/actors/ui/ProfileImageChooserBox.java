package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Chooser for the profile picture: take a photo, pick one from the library, or delete the current
 * picture. The photo goes to the given PhotoListener; delete calls onDelete, which the owner
 * usually overrides to ask first.
 */
public class ProfileImageChooserBox extends Box {

    private final PhotoListener photoListener;

    public ProfileImageChooserBox(final GameDelegate gameDelegate, final PhotoListener photoListener) {
        super(gameDelegate, 1200, 620, Globals.BOX_ROUND);
        this.photoListener = photoListener;
        addCancel();

        setBoxText(TranslationManager.translate("txtProfilePictureChooserTitle"), "", true);
        getBoxText().setPosition(getWidthH(), getHeight() - 50, Align.top);

        Button btCamera = getAssetManager().getButton("png/ui/button_imageSource_camera_up", "png/ui/button_imageSource_camera_down");
        Button btGallery = getAssetManager().getButton("png/ui/button_imageSource_gallery_up", "png/ui/button_imageSource_gallery_down");
        Button btDelete = getAssetManager().getButton("png/ui/button_small_bin_up", "png/ui/button_small_bin_down");

        // Three columns at a quarter, half and three quarters of the width, each with its label
        // below the button.
        float buttonY = getHeightH() + 20;
        addChoice(btCamera, "txtCamera", getWidth() / 4f, buttonY);
        addChoice(btGallery, "txtGallery", getWidthH(), buttonY);
        addChoice(btDelete, "txtDeleteProfilePicture", getWidth() * 3f / 4f, buttonY);

        btCamera.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Closed before handing off to the platform picker.
                fadeOut();
                gameDelegate.getGameListener().requestPhoto(photoListener, GameListener.PHOTO_OPTION.CAMERA);
            }
        });

        btGallery.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
                gameDelegate.getGameListener().requestPhoto(photoListener, GameListener.PHOTO_OPTION.LIBRARY);
            }
        });

        btDelete.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onDelete();
            }
        });
    }

    private void addChoice(Button button, String labelKey, float centerX, float buttonY) {
        button.setPosition(centerX, buttonY, Align.center);
        SchnopsnLabel label = getAssetManager().getBigLabel(Globals.C_BROWN);
        label.fontScaleWithRatio(0.55f);
        label.setText(TranslationManager.translate(labelKey));
        label.setAlignment(Align.center);
        label.setSize(getWidth() / 3f - 20, label.getPrefHeight());
        label.setPosition(centerX, button.getY() - 30, Align.top);
        addActor(button);
        addActor(label);
    }

    /**
     * The delete button. By default the picture is deleted at once, locally and on the server,
     * and the box closes.
     */
    public void onDelete() {
        deleteImage(photoListener);
        MessageManager.getInstance().sendDeleteProfilePicture();
        fadeOut();
    }

    /**
     * Deletes the picture: the listener gets null, which stands for "no picture".
     */
    public void deleteImage(PhotoListener listener) {
        if (listener != null) {
            listener.receivedPng(null);
        }
    }
}

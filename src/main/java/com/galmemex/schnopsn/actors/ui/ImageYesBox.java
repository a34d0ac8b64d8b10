package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * Shows an optional image with a border overlay, a description text and an OK button underneath.
 * <p>
 * {@link #show(String, String, String, InfoBoxListener)} loads drawables by asset name
 * and the layout is built on the fly.
 */
public class ImageYesBox extends SchnopsnActor {

    private final GlowEffect glowEffect;
    private final Image contentImage;
    private final Image ticketBorderImage;
    private final Image boxBackground;
    private final SchnopsnLabel descriptionLabel;
    private final Button okButton;

    private InfoBoxListener listener;

    /**
     * All sizes are in world units. ROW_GAP separates the image, the description and the button.
     */
    private static final float ROW_GAP = 60f;
    private static final float DESC_WIDTH = 1000f;
    private static final float IMAGE_SCALE = 2.0f;
    private static final float GLOW_SCALE = 1.0f;
    private static final float BOX_PADDING = 80f;

    public ImageYesBox(GameDelegate gameDelegate) {
        super(gameDelegate);

        setSize(Globals.WORLD_WIDTH, Globals.WORLD_HEIGHT);
        addBlackBackground();
        enableFontCacheDraw();

        glowEffect = new GlowEffect(gameDelegate, GLOW_SCALE);
        glowEffect.setRaysAlpha(0.6f);
        glowEffect.setStarsAlpha(0.8f);
        glowEffect.setVisible(false);
        addActor(glowEffect);

        contentImage = new Image();
        contentImage.setVisible(false);
        addActor(contentImage);

        ticketBorderImage = new Image();
        ticketBorderImage.setVisible(false);
        addActor(ticketBorderImage);

        boxBackground = getAssetManager().getBoxRound(1160f, 100f, Globals.BOX_ROUND);
        addActor(boxBackground);

        descriptionLabel = getAssetManager().getBigLabelBrownWhiteShadow();
        descriptionLabel.fontScaleWithRatio(.55f);
        descriptionLabel.setWidth(DESC_WIDTH);
        descriptionLabel.setAlignment(Align.center);
        addActor(descriptionLabel);

        okButton = getAssetManager().getButton("png/ui/button_accept_up", "png/ui/button_accept_down");
        okButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                onOkClicked();
            }
        });
        addActor(okButton);

        // The box starts transparent and hidden. fadeIn() raises the alpha again.
        getColor().a = 0;
        setVisible(false);
    }

    /**
     * Show the info box.
     *
     * @param title            dialog title (unused)
     * @param description      description text under the image
     * @param imageAssetName   image asset name, or null/empty to hide image
     * @param listener         called when OK is pressed
     */
    public void show(String title, String description, String imageAssetName, InfoBoxListener listener) {
        show(title, description, imageAssetName, "png/ui/ticket_border", listener);
    }

    /**
     * Show the info box with a custom border overlay.
     *
     * @param title             dialog title (unused)
     * @param description       description text under the image
     * @param imageAssetName    image asset name, or null/empty to hide image
     * @param borderAssetName   border overlay asset name, or null/empty to hide overlay
     * @param listener          called when OK is pressed
     */
    public void show(String title, String description, String imageAssetName, String borderAssetName, InfoBoxListener listener) {
        this.listener = listener;

        // Description
        descriptionLabel.setText(description != null ? description : "");

        // Image (optional) — GlowEffect is the base, content + border snap on top
        if (imageAssetName != null && !imageAssetName.isEmpty()) {
            try {
                contentImage.setDrawable(getAssetManager().getDrawable(imageAssetName));
                contentImage.setSize(contentImage.getPrefWidth() * IMAGE_SCALE, contentImage.getPrefHeight() * IMAGE_SCALE);
                contentImage.setVisible(true);
            } catch (Exception e) {
                SchnopsnLog.v("ImageYesBox: Could not load image " + imageAssetName);
                contentImage.setVisible(false);
            }
        } else {
            contentImage.setVisible(false);
        }

        // Ticket-border overlay (on top of content image)
        if (borderAssetName == null || borderAssetName.isEmpty()) {
            ticketBorderImage.setVisible(false);
        } else {
            try {
                ticketBorderImage.setDrawable(getAssetManager().getDrawable(borderAssetName));
                ticketBorderImage.setSize(ticketBorderImage.getPrefWidth() * IMAGE_SCALE, ticketBorderImage.getPrefHeight() * IMAGE_SCALE);
                ticketBorderImage.setVisible(true);
            } catch (Exception e) {
                SchnopsnLog.v("ImageYesBox: Could not load overlay " + borderAssetName);
                ticketBorderImage.setVisible(false);
            }
        }

        // The glow follows the content image only. A border alone gets no glow.
        glowEffect.setVisible(contentImage.isVisible());

        // Layout runs before the fade-in. toFront() then draws the box above its sibling actors.
        layoutContent();
        fadeIn();
        toFront();
    }

    private void layoutContent() {
        // Force width, lay out, then query prefHeight
        descriptionLabel.setWidth(DESC_WIDTH);
        try {
            descriptionLabel.layout();
        } catch (Exception e) {
            SchnopsnLog.iStrange("ImageYesBox layout error");
        }
        float descH = descriptionLabel.getPrefHeight();
        descriptionLabel.setSize(DESC_WIDTH, descH);

        float imgW = contentImage.isVisible() ? contentImage.getWidth() : 0f;
        float imgH = contentImage.isVisible() ? contentImage.getHeight() : 0f;

        // Use whichever is smaller when both content and border overlay are visible
        if (ticketBorderImage.isVisible() && imgH > 0) {
            imgW = Math.min(imgW, ticketBorderImage.getWidth());
            imgH = Math.min(imgH, ticketBorderImage.getHeight());
        } else if (ticketBorderImage.isVisible()) {
            imgW = ticketBorderImage.getWidth();
            imgH = ticketBorderImage.getHeight();
        }
        float btnW = okButton.getWidth();
        float btnH = okButton.getHeight();

        // Total height of the block (top to bottom)
        float totalHeight = imgH + (imgH > 0 ? ROW_GAP * 3 : 0) + descH + ROW_GAP / 2 + btnH;

        // Centre vertically in the overlay
        float cx = Globals.WORLD_WIDTH_H;
        float topY = Globals.WORLD_HEIGHT_H + totalHeight / 2f;

        // Position image + glow at the top of the block
        if (contentImage.isVisible() || ticketBorderImage.isVisible()) {
            float rowMidY = topY - imgH / 2f;
            if (contentImage.isVisible()) {
                float ciW = contentImage.getWidth();
                float ciH = contentImage.getHeight();
                contentImage.setPosition(cx - ciW / 2f, rowMidY - ciH / 2f);
            }
            if (ticketBorderImage.isVisible()) {
                float tbW = ticketBorderImage.getWidth();
                float tbH = ticketBorderImage.getHeight();
                ticketBorderImage.setPosition(cx - tbW / 2f, rowMidY - tbH / 2f);
            }
            glowEffect.centerOn(cx, rowMidY);
            // Moves below the image row by imgH plus three row gaps (180).
            topY -= imgH + ROW_GAP + ROW_GAP * 2;
        }

        // Position description (centered)
        float descY = topY - descH;
        float descLabelWidth = descriptionLabel.getWidth();
        descriptionLabel.setPosition(cx - descLabelWidth / 2f, descY);
        // Leaves a 30-unit gap between the description and the button.
        topY -= descH + ROW_GAP / 2;

        // Position OK button (centered)
        float btnY = topY - btnH;
        okButton.setPosition(cx - btnW / 2f, btnY);

        // Background box
        float boxW = 1160f;
        // The box spans from the top of the description to the bottom of the button, plus 80 on
        // each side, so the image row sits outside it. For example, descH 100, gap 30 and btnH 120
        // give 250 + 160 = 410.
        float boxH = descY + descH - btnY + BOX_PADDING * 2;
        boxBackground.setSize(boxW, boxH);
        boxBackground.setPosition(cx - boxW / 2f, btnY - BOX_PADDING);

    }

    private void onOkClicked() {
        // A null listener just closes the box.
        if (listener != null) {
            listener.yes();
        }
        fadeOut();
    }

    @Override
    public void fadeIn() {
        // Undoes the alpha of 0 set in the constructor and by fadeOut() before the base fade runs.
        getColor().a = 1;
        setVisible(true);
        super.fadeIn();
    }

    @Override
    public void fadeOut() {
        // The alpha drops to 0 at once, before the base fade-out is called.
        getColor().a = 0;
        super.fadeOut();
    }
}

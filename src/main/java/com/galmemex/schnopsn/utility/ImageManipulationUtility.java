package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.schnopsn.GameDelegate;

/**
 * Process-wide singleton holding the game delegate, which supplies the asset manager for stencil
 * and card lookups.
 */
public class ImageManipulationUtility {

    private GameDelegate gameDelegate;
    private static ImageManipulationUtility instance = null;

    /**
     * The delegate passed on the first call is kept; arguments on later calls are ignored.
     */
    public static ImageManipulationUtility getInstance(GameDelegate gameDelegate) {
        if (instance == null)
            instance = new ImageManipulationUtility(gameDelegate);
        return instance;
    }

    private ImageManipulationUtility(GameDelegate gameDelegate) {
        this.gameDelegate = gameDelegate;
    }


    /**
     * Fits the image bytes to the stencil's size, multiplies each pixel's alpha by the stencil's
     * alpha and draws the result onto the blank card. Texture creation, the PNG write and the
     * delegate callback run later on the render thread. If anything fails before that, the error
     * is only logged and the delegate is never called.
     */
    public void imageStencilMask(byte[] bytes, String stencilFile, String blankCardFile, ImageManipulationDelegate delegate) {

        try {
            Pixmap blanketPixmap = new Pixmap(bytes, 0, bytes.length);
            Pixmap maskPixmap = extractPixmapFromTextureRegion(gameDelegate.getAssetManager().getTextureRegion(stencilFile));
            Pixmap blankPixmap = extractPixmapFromTextureRegion(gameDelegate.getAssetManager().getTextureRegion(blankCardFile));


            Pixmap scaledBlanket = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(), blanketPixmap.getFormat());
            Pixmap resultPixmap = new Pixmap(scaledBlanket.getWidth(), scaledBlanket.getHeight(), Pixmap.Format.RGBA8888);

            // The image is scaled to cover the stencil along one side and centred on the other.
            // For example, a 400x200 image (ratio 2.0) on a 100x150 stencil becomes 300x150 with
            // xOffset -100, so the sides are cropped. A 200x400 image becomes 100x200 with yOffset
            // -25.
            float aspectRatio = (float) blanketPixmap.getWidth() / blanketPixmap.getHeight();
            int newWidth = blanketPixmap.getWidth() > blanketPixmap.getHeight() ?
                (int) (maskPixmap.getHeight() * aspectRatio) :
                maskPixmap.getWidth();
            // Square images take the width branch. A 100x100 result on a 100x150 stencil leaves
            // 25-pixel bands at the top and bottom.
            int newHeight = blanketPixmap.getWidth() > blanketPixmap.getHeight() ?
                maskPixmap.getHeight() :
                (int) (maskPixmap.getWidth() / aspectRatio);

            int xOffset = (maskPixmap.getWidth() - newWidth) / 2;
            int yOffset = (maskPixmap.getHeight() - newHeight) / 2;

            // Draw the image on the scaled pixmap with calculated parameters
            scaledBlanket.setColor(Color.WHITE);

            // The white fill is what shows wherever the scaled image does not reach, such as those
            // bands.
            scaledBlanket.fill();
            scaledBlanket.drawPixmap(blanketPixmap,
                0, 0, blanketPixmap.getWidth(), blanketPixmap.getHeight(),
                xOffset, yOffset, newWidth, newHeight);

            Color blanketColor = new Color();
            Color maskColor = new Color();
            // Both pixmaps are stencil-sized, so x and y address the same pixel in each.
            for (int x = 0; x < scaledBlanket.getWidth(); x++) {
                for (int y = 0; y < scaledBlanket.getHeight(); y++) {
                    Color.rgba8888ToColor(blanketColor, scaledBlanket.getPixel(x, y));
                    Color.rgba8888ToColor(maskColor, maskPixmap.getPixel(x, y));

                    // A stencil alpha of 0 makes the pixel fully transparent, and a stencil alpha
                    // of 1 keeps the image alpha.
                    blanketColor.a *= maskColor.a;
                    resultPixmap.setColor(blanketColor);
                    resultPixmap.drawPixel(x, y);
                }
            }

            // Drawn at the top-left of the blank card with the pixmap's blending, so transparent
            // stencil areas leave the card visible.
            blankPixmap.drawPixmap(resultPixmap, 0, 0);

            // Textures need the GL context, so this part runs on the render thread. All five
            // pixmaps are disposed only after they are no longer read there.
            Gdx.app.postRunnable(new Runnable() {
                public void run() {
                    Texture resultTexture = new Texture(new PixmapTextureData(blankPixmap, blankPixmap.getFormat(), false, false, false));
                    Drawable imageDrawable = new TextureRegionDrawable(new TextureRegion(resultTexture, resultTexture.getWidth(), resultTexture.getHeight()));

                    // Save the result as PNG and hand its bytes to the delegate
                    FileHandle fh = Gdx.files.local("data/cardback");
                    // Overwrites the same local file on every call. It must be written before
                    // readBytes below.
                    PixmapIO.writePNG(fh, blankPixmap);
                    delegate.processingFinished(fh.readBytes(), imageDrawable);

                    // Cleanup
                    blanketPixmap.dispose();
                    resultPixmap.dispose();
                    maskPixmap.dispose();
                    scaledBlanket.dispose();
                    blankPixmap.dispose();

                }
            });

        } catch (Exception e) {
            SchnopsnLog.e("error setup Manipulated image", e);
            e.printStackTrace();
        }
    }

    // Helper method to extract a Pixmap from a TextureRegion
    public Pixmap extractPixmapFromTextureRegion(TextureRegion textureRegion) {
        // Loads the texture's data if it is not already prepared, so consumePixmap has pixels to
        // return.
        TextureData textureData = textureRegion.getTexture().getTextureData();
        if (!textureData.isPrepared()) {
            textureData.prepare();
        }

        // Copies only the region's rectangle out of the texture page into a new RGBA8888 pixmap.
        // The caller owns it and must dispose it.
        Pixmap pixmap = new Pixmap(textureRegion.getRegionWidth(), textureRegion.getRegionHeight(), Pixmap.Format.RGBA8888);
        Pixmap sourcePixmap = textureData.consumePixmap();
        pixmap.drawPixmap(sourcePixmap,
            0, 0,
            textureRegion.getRegionX(), textureRegion.getRegionY(), // Source x and y
            textureRegion.getRegionWidth(), textureRegion.getRegionHeight()); // Source width and height
        if (textureData.disposePixmap()) {
            sourcePixmap.dispose();
        }

        return pixmap;
    }

    /**
     * Applies rounded corners to a Pixmap by making corner pixels transparent.
     * The source Pixmap is disposed.
     *
     * @param source The source Pixmap to process
     * @param cornerRadiusPercent The corner radius as fraction of smallest dimension (clamped to 0.0-0.12)
     * @return A new Pixmap with rounded corners, or null on error
     */
    public Pixmap applyRoundedCorners(Pixmap source, float cornerRadiusPercent) {
        if (source == null) {
            SchnopsnLog.e("applyRoundedCorners: source pixmap is null");
            return null;
        }

        Pixmap result = null;

        try {
            int width = source.getWidth();
            int height = source.getHeight();

            result = new Pixmap(width, height, Pixmap.Format.RGBA8888);

            // Calculate corner radius based on the smallest dimension
            int minDimension = Math.min(width, height);
            // The fraction is clamped to 0..0.12 of the shorter side. For example, 200x300 at 0.22
            // gives 0.12 * 200 = 24 px.
            float cornerRadius = minDimension * Math.max(0.0f, Math.min(0.12f, cornerRadiusPercent));

            Color pixelColor = new Color();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    Color.rgba8888ToColor(pixelColor, source.getPixel(x, y));

                    // Calculate corner alpha for this pixel
                    float alpha = getCornerAlpha(x, y, width, height, cornerRadius);
                    // Multiplies rather than replaces, so pixels that were already transparent
                    // stay transparent.
                    pixelColor.a *= alpha;

                    result.setColor(pixelColor);
                    result.drawPixel(x, y);
                }
            }

            // Dispose the source pixmap since we're returning a new one
            source.dispose();

            return result;
        } catch (Exception e) {
            SchnopsnLog.e("Error applying rounded corners", e);
            if (result != null) {
                result.dispose();
            }
            if (source != null) {
                source.dispose();
            }
            return null;
        }
    }

    /**
     * Calculates the alpha value for a pixel based on its distance from rounded corners.
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @param width Image width
     * @param height Image height
     * @param cornerRadius The radius of the rounded corners in pixels
     * @return Alpha value (0.0 to 1.0)
     */
    private float getCornerAlpha(int x, int y, int width, int height, float cornerRadius) {
        // Check if pixel is in a corner region
        boolean inTopLeft = x < cornerRadius && y < cornerRadius;
        // With the radius at most 12% of the shorter side, the four corner squares never overlap.
        boolean inTopRight = x >= width - cornerRadius && y < cornerRadius;
        boolean inBottomLeft = x < cornerRadius && y >= height - cornerRadius;
        boolean inBottomRight = x >= width - cornerRadius && y >= height - cornerRadius;

        // Not in any corner region, fully opaque
        if (!inTopLeft && !inTopRight && !inBottomLeft && !inBottomRight) {
            return 1.0f;
        }

        // Calculate distance from the nearest corner center
        float centerX, centerY;

        if (inTopLeft) {
            centerX = cornerRadius;
            centerY = cornerRadius;
        } else if (inTopRight) {
            centerX = width - cornerRadius;
            centerY = cornerRadius;
        } else if (inBottomLeft) {
            centerX = cornerRadius;
            centerY = height - cornerRadius;
        } else { // bottomRight
            centerX = width - cornerRadius;
            centerY = height - cornerRadius;
        }

        // Calculate distance from corner center
        float dx = x - centerX;
        float dy = y - centerY;
        // Distance from the centre of the corner's circle, which sits one radius in from both
        // edges.
        float distance = (float) Math.sqrt(dx * dx + dy * dy);

        // If pixel is outside the radius, make it fully transparent
        if (distance > cornerRadius) {
            return 0.0f;
        }

        // Apply 1-pixel antialiasing for smooth edges
        if (distance > cornerRadius - 1) {
            return cornerRadius - distance;
        }

        // Fully opaque
        return 1.0f;
    }

    /**
     * Convenience method that applies rounded corners with a default radius of 0.22
     * (clamped to 0.12 by the main method).
     *
     * @param source The source Pixmap to process
     * @return A new Pixmap with rounded corners
     */
    public Pixmap applyRoundedCorners(Pixmap source) {
        // 0.22 exceeds the clamp, so this yields the 12% radius.
        return applyRoundedCorners(source, 0.22f);
    }

}

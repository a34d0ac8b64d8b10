/*
 * An Image showing an icon loaded from a URL. A path starting with "/" gets the MP server
 * prefixed. The bytes come from the image cache or from an HTTP GET started on a shared executor,
 * and are turned into a texture on the render thread through postRunnable. taskKey works as a
 * generation counter: each new load increments it, and every callback compares the key it captured
 * with the current one, so a late result for an earlier URL is dropped. Downloads are cached by
 * URL even when stale, and failures show a medal drawable unless a drawable is already set. The
 * instance owns its texture and disposes it on replacement or dispose.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.utility.ImageData;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;

public class ChallengeIconImage extends com.badlogic.gdx.scenes.scene2d.ui.Image {
    /**
     * Static and shared by all instances, with four threads. Each task only starts the request,
     * because Gdx.net.sendHttpRequest returns before the response arrives.
     */
    private static final AsyncExecutor sharedAsyncExecutor = new AsyncExecutor(4);
    private GameDelegate gameDelegate;

    private Texture texture;
    /**
     * Incremented by update(); compared in every callback to reject results from a superseded
     * load.
     */
    private int taskKey = 0;
    private long asyncStart, httpStart;
    /**
     * -1 means unset, and the preferred size then falls back to the drawable's size.
     */
    private float preferredWidth = -1, preferredHeight = -1;

    public ChallengeIconImage(GameDelegate gameDelegate) {
        this.gameDelegate = gameDelegate;
    }
    

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        preferredWidth = width;
        preferredHeight = height;
    }

    @Override
    public float getPrefWidth() {
        if (preferredWidth > 0) return preferredWidth;
        return super.getPrefWidth();
    }

    @Override
    public float getPrefHeight() {
        if (preferredHeight > 0) return preferredHeight;
        return super.getPrefHeight();
    }

    public void loadIcon(String url) {
        // A null or empty URL leaves the current image unchanged.
        if (url == null || url.isEmpty()) return;
        // Resolve relative URLs against the MP base server
        if (url.startsWith("/")) {
            url = MessageManager.getInstance().getMpServer() + url;
        }
        if (!imageFromCache(url)) {
            asyncStart = System.currentTimeMillis();
            // The key is incremented before the task is built, so the task captures the new key
            // and any older pending result is rejected.
            update();
            sharedAsyncExecutor.submit(getLoadTask(url, taskKey));
        }
    }

    private void update() {
        // The drawable is cleared before disposal so the texture is never drawn after disposal. A
        // fallback drawable, which holds no texture here, is kept.
        if (texture != null) setDrawable(null);
        disposeTexture();
        taskKey++;
    }

    public boolean imageFromCache(String url) {
        // On a hit, the drawable is cleared and the key incremented right away, but the image
        // appears only when the posted runnable runs.
        ImageData imageData = (ImageData) gameDelegate.getImageCache().get(url);
        if (imageData != null) {
            update();
            final byte[] cachedBytes = imageData.getBytes();
            final int currentTaskKey = taskKey;
            // GL context only exists on main thread
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Another load started meanwhile, so these bytes are dropped.
                    if (currentTaskKey != taskKey) return;
                    try {
                        setupImage(cachedBytes);
                    } catch (Exception ex) {
                        com.galmemex.schnopsn.utility.SchnopsnLog.e("Exception at ChallengeIconImage cached image setup!", ex);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Runs on the HTTP listener's thread. The bytes are cached even when the load is stale, so a
     * later request for the same URL hits the cache.
     */
    public void imageDataGotten(final byte[] bytes, final String url, final int tempTaskKey) {
        // Store in cache from async thread (thread-safe), but do GL work on main thread
        synchronized (gameDelegate.getImageCache()) {
            gameDelegate.getImageCache().put(new ImageData(bytes), url);
        }
        // The key is checked before posting and again on the render thread, because a new load may
        // start in between.
        if (tempTaskKey != taskKey) return;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (tempTaskKey != taskKey) return;
                try {
                    setupImage(bytes);
                } catch (Exception ex) {
                    com.galmemex.schnopsn.utility.SchnopsnLog.e("Exception at ChallengeIconImage Runnable of main thread!", ex);
                }
            }
        });
    }

    public AsyncTask<Void> getLoadTask(final String url, final int tempTaskKey) {
        return new AsyncTask<Void>() {
            @Override
            public Void call() throws Exception {
                httpStart = System.currentTimeMillis();
                try {
                    Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
                    httpRequest.setUrl(url);
                    // Timeout of 10000 ms.
                    httpRequest.setTimeOut(10000);
                    Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
                        @Override
                        public void cancelled() {
                            fallbackIcon(tempTaskKey);
                        }
                        @Override
                        public void failed(Throwable t) {
                            com.galmemex.schnopsn.utility.SchnopsnLog.e("IMGLOAD FAIL challenge icon load of " + url + ": " + t.getMessage());
                            fallbackIcon(tempTaskKey);
                        }
                        @Override
                        public void handleHttpResponse(Net.HttpResponse httpResponse) {
                            try {
                                if (httpResponse.getStatus() != null) {
                                    // Only status 200 counts as success; a 204 or 304, like a
                                    // missing status, a cancel, a failure or an exception in the
                                    // handler, leads to the fallback icon.
                                    if (httpResponse.getStatus().getStatusCode() == 200) {
                                        byte[] bytes = httpResponse.getResult();
                                        imageDataGotten(bytes, url, tempTaskKey);
                                    } else {
                                        com.galmemex.schnopsn.utility.SchnopsnLog.e("IMGLOAD STATUS of challenge icon " + url + " is " + httpResponse.getStatus().getStatusCode() + " msg:" + httpResponse.getResultAsString());
                                        fallbackIcon(tempTaskKey);
                                    }
                                } else {
                                    com.galmemex.schnopsn.utility.SchnopsnLog.e("IMGLOAD NO STATUS FOR challenge icon " + url);
                                    fallbackIcon(tempTaskKey);
                                }
                            } catch (Exception ex) {
                                com.galmemex.schnopsn.utility.SchnopsnLog.iStrange("IMGLOAD Exception at challenge icon load " + ex.getMessage());
                                fallbackIcon(tempTaskKey);
                            }
                        }
                    });
                } catch (Exception ex) {
                    com.galmemex.schnopsn.utility.SchnopsnLog.e("Exception at ChallengeIconImage getLoadTask.call " + ex.getMessage());
                }
                return null;
            }
        };
    }

    /**
     * Same two-stage key check as imageDataGotten. A drawable that is already set, such as one
     * from a later successful load, is not replaced.
     */
    private void fallbackIcon(final int tempTaskKey) {
        if (tempTaskKey != taskKey) return;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (tempTaskKey != taskKey) return;
                // A non-null drawable means an image is already showing, so the medal would not
                // replace it.
                if (getDrawable() != null) return;
                try {
                    disposeTexture();
                    setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/dailyChallenge_medal"));
                } catch (Exception ex) {
                    com.galmemex.schnopsn.utility.SchnopsnLog.iStrange("ChallengeIconImage fallback failed: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Touches GL, so it runs only inside runnables posted to the render thread. Null bytes are
     * logged and change nothing.
     */
    public void setupImage(byte[] bytes) {
        if (bytes == null) {
            com.galmemex.schnopsn.utility.SchnopsnLog.e("ChallengeIconImage.setupImage() - bytes is null");
            return;
        }

        try {
            // Dispose previous texture if exists
            if (texture != null) {
                texture.dispose();
                // Paired with the registerMemObject(..., true) call made when a texture is
                // created.
                com.galmemex.schnopsn.utility.SchnopsnLog.registerMemObject("ChallengeIconImage", false);
                texture = null;
            }

            // Check memory pressure before creating texture
            if (SchnopsnAssetManager.isMemoryPressureHigh()) {
                SchnopsnAssetManager.suggestGarbageCollection();
            }

            Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
            // The texture data is built with no mipmaps, without disposing the pixmap and
            // unmanaged. The pixmap is therefore disposed explicitly below, and the texture is not
            // rebuilt by the library after a GL context loss.
            texture = new Texture(new PixmapTextureData(pixmap, pixmap.getFormat(), false, false, false));
            com.galmemex.schnopsn.utility.SchnopsnLog.registerMemObject("ChallengeIconImage", true);
            // The region covers the whole texture.
            setDrawable(new TextureRegionDrawable(new TextureRegion(texture, texture.getWidth(), texture.getHeight())));
            pixmap.dispose();
        } catch (OutOfMemoryError e) {
            com.galmemex.schnopsn.utility.SchnopsnLog.iStrange("Out of memory creating ChallengeIconImage texture - " + e.getMessage());
            SchnopsnAssetManager.suggestGarbageCollection();
            throw e;
        } catch (Exception e) {
            com.galmemex.schnopsn.utility.SchnopsnLog.e("error setup ChallengeIconImage", e);
            com.galmemex.schnopsn.utility.SchnopsnLog.e("ChallengeIconImage - Failed to create texture from " + bytes.length + " bytes");
        }
    }

    /**
     * Releases only the texture and leaves the drawable as it is; callers such as update() clear
     * the drawable first.
     */
    public void disposeTexture() {
        try {
            if (texture != null) {
                texture.dispose();
                com.galmemex.schnopsn.utility.SchnopsnLog.registerMemObject("ChallengeIconImage", false);
                texture = null;
            }
        } catch (Exception e) {
            com.galmemex.schnopsn.utility.SchnopsnLog.iStrange("Error disposing ChallengeIconImage texture: " + e.getMessage());
        }
    }

    public void dispose() {
        disposeTexture();
    }
}

package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.ImageData;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * Image actor filled from one of four sources: a process-wide shared texture, the game's in-memory
 * image cache, the on-disk cache, or an HTTP download. Network callbacks only read bytes and post
 * work; every texture is built on the render thread.
 */
public class URLImage extends Image {

    /**
     * The flag is set before dispose so a download still in flight is dropped by setupImage
     * instead of building a texture for a view that is gone. Clearing the drawable afterwards
     * stops the actor from drawing a region whose texture was just released.
     */
    public void discard() {
        discarded = true;
        dispose();
        setDrawable(null);
    }

    // Textures shared process-wide via loadRetained: one texture
    // serves every card that references it. Entries are NEVER disposed on
    // view dispose (the owning card comes and goes, the texture stays).
    // The registry is an access-ordered LRU under a byte budget: when it
    // outgrows SHARED_BUDGET_BYTES the least-recently-used entries that no
    // view still draws are disposed.
    private static final java.util.LinkedHashMap<String, Texture> SHARED_TEXTURES =
            new java.util.LinkedHashMap<>(8, 0.75f, true);
    /**
     * Byte counts per url, kept key-for-key with SHARED_TEXTURES, so replacement and eviction
     * subtract exactly what sharedPut added.
     */
    private static final java.util.HashMap<String, Long> SHARED_BYTES = new java.util.HashMap<>();
    private static long sharedBytesTotal = 0;
    /** Number of views currently drawing each registered texture. */
    private static final java.util.HashMap<Texture, Integer> SHARED_USERS = new java.util.HashMap<>();
    /**
     * Counted on the decoded estimate width*height*4. For example, one 1024x1024 texture counts 4
     * MiB, so about eight of them fit.
     */
    private static final long SHARED_BUDGET_BYTES = 32L * 1024 * 1024;
    /**
     * True while the current texture belongs to the shared registry; releaseTexture then only
     * detaches it and does not dispose it.
     */
    private boolean sharedTexture = false;
    private String retainUrl = null;          /* url whose texture this instance should retain */
    private String diskPersistUrl = null;     /* url to persist into disk cache */

    // --- Disk cache: downloaded image bytes under local storage, keyed by url.
    private static String diskName(String url) {
        // FNV-1a 64: distinct urls stay distinct without carrying the raw
        // url as filename.
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < url.length(); i++) {
            h ^= url.charAt(i);
            h *= 1099511628211L;
        }
        // The url length is appended, so two urls would also need equal length to get the same
        // file name. toHexString does not pad, so name lengths vary.
        return Long.toHexString(h) + "_" + url.length() + ".png";
    }

    private static final String DISK_DIR = "offercache/";

    /**
     * Enforced by pruneDisk after each write. It counts the encoded file bytes, not the decoded
     * size that SHARED_BUDGET_BYTES uses.
     */
    private static final long DISK_BUDGET_BYTES = 32L * 1024 * 1024;

    private static com.badlogic.gdx.files.FileHandle diskDir() {
        // External storage on desktop, local storage everywhere else.
        if (com.badlogic.gdx.Gdx.app != null
                && com.badlogic.gdx.Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Desktop) {
            return com.badlogic.gdx.Gdx.files.external(".schnopsn/" + DISK_DIR);
        }
        return com.badlogic.gdx.Gdx.files.local(DISK_DIR);
    }

    private static com.badlogic.gdx.files.FileHandle diskFile(String url) {
        // Null means "no disk entry"; every caller treats it as a miss.
        if (url == null || url.isEmpty()) return null;
        try {
            return diskDir().child(diskName(url));
        } catch (Exception e) {
            return null;
        }
    }

    // Session diagnostics: where offers came from (disk cache vs. network).
    // Pure counters, no presentation logic.
    private static int diskHits = 0;
    private static int networkLoads = 0;

    public static String cacheOriginSummary() {
        return diskHits + " von Disk, " + networkLoads + " aus dem Netz";
    }

    /**
     * Returns null on a miss or any read error, so loadRetained falls through to the network.
     */
    private static byte[] diskRead(String url) {
        try {
            com.badlogic.gdx.files.FileHandle f = diskFile(url);
            if (f == null || !f.exists()) return null;
            return f.readBytes();
        } catch (Exception e) {
            SchnopsnLog.v("URLImage: disk cache read failed: " + e.getMessage());
            return null;
        }
    }

    private static void diskWrite(String url, byte[] bytes) {
        if (bytes == null || bytes.length == 0) return;
        try {
            com.badlogic.gdx.files.FileHandle f = diskFile(url);
            // An existing file is never overwritten, so the first bytes written for a url stay.
            if (f == null || f.exists()) return;
            // Write, then drop the oldest entries so the budget holds.
            f.writeBytes(bytes, false);
            // Pruning runs after the write, so a single file larger than the whole budget is
            // deleted again as well.
            pruneDisk();
        } catch (Exception e) {
            SchnopsnLog.v("URLImage: disk cache write failed: " + e.getMessage());
        }
    }

    /**
     * Static synchronized, so it shares the class lock with the registry methods and the debug
     * views.
     */
    private static synchronized void pruneDisk() {
        try {
            com.badlogic.gdx.files.FileHandle dir = diskDir();
            if (!dir.exists()) return;
            com.badlogic.gdx.files.FileHandle[] files = dir.list();
            long total = 0;
            for (com.badlogic.gdx.files.FileHandle f : files) total += f.length();
            if (total <= DISK_BUDGET_BYTES) return;
            // Oldest modification time first. Files are never rewritten, so this is write order.
            java.util.Arrays.sort(files, new java.util.Comparator<com.badlogic.gdx.files.FileHandle>() {
                @Override public int compare(com.badlogic.gdx.files.FileHandle a,
                                             com.badlogic.gdx.files.FileHandle b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (com.badlogic.gdx.files.FileHandle f : files) {
                if (total <= DISK_BUDGET_BYTES) break;
                long len = f.length();
                // The total only drops when the delete succeeds; a failed delete moves on to the
                // next file.
                if (f.delete()) total -= len;
            }
        } catch (Exception e) {
            SchnopsnLog.v("URLImage: disk cache prune failed: " + e.getMessage());
        }
    }

    // Debug dump: what is actually on disk right now.
    public static synchronized java.util.List<String> diskCachedNames() {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            com.badlogic.gdx.files.FileHandle dir = diskDir();
            if (dir.exists()) {
                for (com.badlogic.gdx.files.FileHandle f : dir.list()) out.add(f.name());
            }
        } catch (Exception e) { /* cache view is best effort */ }
        return out;
    }

    // Debug: total bytes of the on-disk offer cache.
    public static synchronized long diskCachedBytes() {
        long total = 0;
        try {
            com.badlogic.gdx.files.FileHandle dir = diskDir();
            if (dir.exists()) for (com.badlogic.gdx.files.FileHandle f : dir.list()) total += f.length();
        } catch (Exception e) { }
        return total;
    }

    public static synchronized void clearDiskCache() {
        try {
            com.badlogic.gdx.files.FileHandle dir = diskDir();
            if (dir.exists()) dir.deleteDirectory();
        } catch (Exception e) { }
    }

    // Debug accounting for the cache dump: which urls currently live in
    // the shared registry, and how many bytes they account for in total
    // (decoded RGBA estimate, same accounting as the LRU budget).
    public static synchronized java.util.List<String> retainedTextureUrls() {
        return new java.util.ArrayList<>(SHARED_TEXTURES.keySet());
    }

    // Labels each retained texture with "offer " plus the basename of its url.
    public static synchronized void labelRetainedTextures(java.util.Map<com.badlogic.gdx.graphics.Texture, String> labels) {
        for (java.util.Map.Entry<String, com.badlogic.gdx.graphics.Texture> e : SHARED_TEXTURES.entrySet()) {
            String url = e.getKey();
            // With no '/' in the url, lastIndexOf gives -1, the start becomes 0, and the whole url
            // is used.
            labels.put(e.getValue(), "offer " + url.substring(Math.max(0, url.lastIndexOf('/') + 1)));
        }
    }

    public static synchronized long retainedTextureBytes() {
        return sharedBytesTotal;
    }

    /**
     * Disposes every registered texture, even ones that views have adopted. Those views will not
     * dispose it again, because their sharedTexture flag is set.
     */
    public static synchronized void clearRetainedTextures() {
        for (com.badlogic.gdx.graphics.Texture t : SHARED_TEXTURES.values()) {
            try { t.dispose(); } catch (Exception e) { /* best effort */ }
        }
        SHARED_TEXTURES.clear();
        SHARED_BYTES.clear();
        sharedBytesTotal = 0;
    }
    private static synchronized com.badlogic.gdx.graphics.Texture sharedGet(String url) {
        return url == null ? null : SHARED_TEXTURES.get(url); // get() refreshes LRU order
    }
    private static synchronized void sharedAcquire(Texture t) {
        Integer n = SHARED_USERS.get(t);
        SHARED_USERS.put(t, n == null ? 1 : n + 1);
    }
    private static synchronized void sharedRelease(Texture t) {
        Integer n = SHARED_USERS.get(t);
        if (n == null || n <= 1) SHARED_USERS.remove(t); else SHARED_USERS.put(t, n - 1);
    }
    private static synchronized void sharedPut(String url, com.badlogic.gdx.graphics.Texture t) {
        if (url == null || t == null) return;
        // Four bytes per pixel, e.g. 512x256 -> 524288 bytes.
        long bytes = (long) t.getWidth() * t.getHeight() * 4L;
        // Putting the same url again first subtracts its old count, so the total is not counted
        // twice.
        Long previous = SHARED_BYTES.remove(url);
        if (previous != null) sharedBytesTotal -= previous;
        SHARED_TEXTURES.put(url, t);
        SHARED_BYTES.put(url, bytes);
        sharedBytesTotal += bytes;
        // Evict least-recently-used entries over budget; the entry just
        // inserted is skipped so it is never the victim here.
        java.util.Iterator<java.util.Map.Entry<String, com.badlogic.gdx.graphics.Texture>> it = SHARED_TEXTURES.entrySet().iterator();
        // Stops once the total is within budget or only the new entry and textures still drawn
        // by views are left. A single texture over budget therefore stays registered on its own.
        while (sharedBytesTotal > SHARED_BUDGET_BYTES && it.hasNext()) {
            java.util.Map.Entry<String, com.badlogic.gdx.graphics.Texture> e = it.next();
            if (e.getKey().equals(url) || SHARED_USERS.containsKey(e.getValue())) continue;
            Long b = SHARED_BYTES.remove(e.getKey());
            sharedBytesTotal -= (b == null ? 0 : b);
            try { e.getValue().dispose(); } catch (Exception ex) { /* best effort */ }
            // Removal goes through the iterator, so the access-ordered map stays consistent while
            // it is being walked.
            it.remove();
        }
    }

    /**
     * Four threads shared by all instances. A task only starts the HTTP request; decoding happens
     * later on the render thread.
     */
    private static final AsyncExecutor sharedAsyncExecutor = new AsyncExecutor(4);

    private Texture texture;
    private float forceW = 0f;
    private float forceH = 0f;
    private TextureRegionDrawable drawable;
    private GameDelegate gameDelegate;
    private Drawable loadingPlaceholder;
    private boolean isLoading = false;
    private boolean discarded;

    public void load (final String url) {
        isLoading = true;
        // Show placeholder while loading
        if (loadingPlaceholder != null && texture == null) {
            setDrawable(loadingPlaceholder);
        }

        AsyncTask<Void> asyncTask = new AsyncTask<Void>() {
            @Override
            public Void call() throws Exception {
                Net.HttpRequest httpRequest = new Net.HttpRequest("GET");
                httpRequest.setUrl(url);

                Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
                    @Override
                    public void cancelled() {
                        SchnopsnLog.i("URLImage load cancelled");
                        notifyLoadFailed();
                    }

                    @Override
                    public void failed(Throwable t) {
                        SchnopsnLog.i("URLImage load failed " + t.getMessage());
                        notifyLoadFailed();
                    }

                    @Override
                    public void handleHttpResponse(Net.HttpResponse httpResponse) {
                        SchnopsnLog.i("URLImage load handleHttpResponse");
                        // setup image must be executed on OpenGL thread
                        final byte[] bytes = httpResponse.getResult(); // bytes of the image
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                setupImage(bytes);
                            }
                        });
                    }
                });
                return null;
            }
        };
        sharedAsyncExecutor.submit(asyncTask);
    }

    public void setupImage(byte[] bytes) {
        if (discarded) return; // late download for a view that already left the stage
        // Null bytes count as a failure. setupImage already runs on the render thread, so the
        // callback is called directly.
        if (bytes == null) {
            isLoading = false;
            onLoadFailed();
            return;
        }
        try {
            // Dispose previous texture if exists
            releaseTexture();

            // Check memory before creating large texture
            if (SchnopsnAssetManager.isMemoryPressureHigh()) {
                if (SchnopsnAssetManager.suggestGarbageCollection()) {
                    SchnopsnLog.v("High memory pressure - suggested GC before creating URLImage texture");
                }
            }

            // Undecodable bytes throw here and end in the generic catch below, which reports the
            // load as failed.
            Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);

            // Texture without mipmaps
            texture = new Texture(new PixmapTextureData(pixmap, pixmap.getFormat(), false, false, false));

            TextureRegion textureRegion = new TextureRegion(texture, texture.getWidth(), texture.getHeight());
            drawable = new TextureRegionDrawable(textureRegion);
            setDrawable(drawable);
            SchnopsnLog.registerMemObject("URLImage", true);
            // Under memory pressure the texture stays private to this view and is disposed with
            // it, not kept alive in the registry.
            if (retainUrl != null && SchnopsnAssetManager.isMemoryPressureHigh()) {
                SchnopsnLog.v("URLImage: not retaining under memory pressure: " + retainUrl);
                retainUrl = null;
            }
            // Another view already registered this url; this texture stays private to this view.
            if (retainUrl != null && sharedGet(retainUrl) != null) retainUrl = null;
            if (retainUrl != null) {
                sharedPut(retainUrl, texture);
                sharedTexture = true;            // this instance must not dispose it
                sharedAcquire(texture);
                // Cleared so a later setupImage on this instance does not register its texture
                // again.
                retainUrl = null;
            }
            // A non-zero forceW from forceSize overrides the texture's natural size; forceH is
            // applied with it.
            if(forceW != 0f) {
                setSize(forceW, forceH);
            } else {
                setSize(texture.getWidth(), texture.getHeight());
            }
            isLoading = false;
            onLoaded();
            // PixmapTextureData was built with disposePixmap false, so the pixmap is freed here by
            // hand. The texture is unmanaged and is not rebuilt after a GL context loss.
            pixmap.dispose();

        } catch (OutOfMemoryError e) {
            SchnopsnLog.iStrange("Out of memory creating URLImage texture - " + e.getMessage());

            // Try to free up memory
            SchnopsnAssetManager.suggestGarbageCollection();

            // Rethrown after the GC hint so the caller still sees the error.
            throw e;

        } catch (Exception e) {
            // Any other exception is logged and reported through onLoadFailed.
            SchnopsnLog.e("error setup URL image", e);
            drawable = null;
            setDrawable(null);
            isLoading = false;
            onLoadFailed();
        }
    }

    public void forceSize(float w, float h) {
        forceW = w;
        forceH = h;
    }

    /**
     * Shared textures survive this, because releaseTexture only detaches them. The actor's
     * drawable is left as it is; discard clears it.
     */
    public void dispose() {
        SchnopsnLog.v("Disposing URL Image");
        try {
            releaseTexture();
            drawable = null;
        } catch (Exception e) {
            SchnopsnLog.iStrange("Error disposing URLImage: " + e.getMessage());
        }
    }

    public Texture getTexture() {
        return texture;
    }

    public TextureRegionDrawable getTextureRegionDrawable() {
        return drawable;
    }

    // Called when image is successfully loaded
    public void onLoaded() {}

    // Called when image load fails
    public void onLoadFailed() {}

    /**
     * isLoading is cleared on the calling thread, while the callback is posted to the render
     * thread.
     */
    private void notifyLoadFailed() {
        isLoading = false;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                onLoadFailed();
            }
        });
    }

    /**
     * Set a placeholder drawable to display while the image is loading.
     * The placeholder will be replaced with the downloaded image once loaded.
     */
    public void setLoadingPlaceholder(Drawable placeholder) {
        this.loadingPlaceholder = placeholder;

        // If we don't have a texture yet, show the placeholder
        if (texture == null && placeholder != null) {
            setDrawable(placeholder);
        }
    }

    /**
     * Check if an image is currently being loaded
     */
    public boolean isLoading() {
        return isLoading;
    }

    public void setGameDelegate(GameDelegate gameDelegate) {
        this.gameDelegate = gameDelegate;
    }

    /**
     * True means cached bytes were found and passed to setupImage, not that decoding succeeded.
     */
    public boolean imageFromCache(String url) {
        if (gameDelegate == null || url == null || url.isEmpty()) {
            return false;
        }

        // Try to load from cache
        ImageData imageData = gameDelegate.getImageCache().get(url);
        if (imageData != null) {
            SchnopsnLog.v("URLImage: Loading from cache: " + url);
            setupImage(imageData.getBytes());
            return true;
        }
        return false;
    }

    /**
     * Load image with caching support. Checks the gameDelegate's ImageCache first,
     * and stores downloaded images in the cache for future use.
     */
    public void loadWithCache(final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }

        if(imageFromCache(url)) return;

        // Not in cache, load from network and cache it
        SchnopsnLog.v("URLImage: Loading from network: " + url);
        load(url, true);
    }

    /**
     * Load image from URL and optionally store in cache.
     */
    private void load(final String url, final boolean shouldCache) {
        isLoading = true;
        // Show placeholder while loading
        if (loadingPlaceholder != null && texture == null) {
            setDrawable(loadingPlaceholder);
        }

        AsyncTask<Void> asyncTask = new AsyncTask<Void>() {
            @Override
            public Void call() throws Exception {
                Net.HttpRequest httpRequest = new Net.HttpRequest("GET");
                httpRequest.setUrl(url);

                Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
                    @Override
                    public void cancelled() {
                        SchnopsnLog.i("URLImage load cancelled");
                        notifyLoadFailed();
                    }

                    @Override
                    public void failed(Throwable t) {
                        SchnopsnLog.i("URLImage load failed " + t.getMessage());
                        notifyLoadFailed();
                    }

                    @Override
                    public void handleHttpResponse(Net.HttpResponse httpResponse) {
                        SchnopsnLog.i("URLImage load handleHttpResponse");
                        final byte[] bytes = httpResponse.getResult();
                        final int status = httpResponse.getStatus().getStatusCode();
                        final boolean ok = status >= 200 && status < 300;
                        // Stores the encoded bytes. This runs off the render thread, so it locks
                        // the cache object.
                        if (ok && shouldCache && bytes != null && gameDelegate != null) {
                            synchronized (gameDelegate.getImageCache()) {
                                gameDelegate.getImageCache().put(new ImageData(bytes), url);
                                SchnopsnLog.v("URLImage: Stored in cache: " + url);
                            }
                        }
                        // Only loadRetained sets this. Clearing it limits each network load to one
                        // disk write.
                        if (ok && diskPersistUrl != null && bytes != null) {
                            // Persist the downloaded bytes so later sessions
                            // can load them from disk.
                            diskWrite(diskPersistUrl, bytes);
                            diskPersistUrl = null;
                        }

                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // setup image must be executed on OpenGL thread
                                setupImage(bytes);
                            }
                        });
                    }
                });
                return null;
            }
        };
        sharedAsyncExecutor.submit(asyncTask);
    }

    /**
     * Frees the CURRENT texture the way this instance owns it: retained
     * textures (loadRetained result) are only detached and rely on the
     * budgeted registry for disposal; plain one-off textures are disposed.
     */
    private void releaseTexture() {
        if (texture != null) {
            if (!sharedTexture) {
                texture.dispose();
                SchnopsnLog.registerMemObject("URLImage", false);
            } else {
                sharedRelease(texture);
            }
            texture = null;
        }
        sharedTexture = false;
    }

    /**
     * Binds a registry texture without decoding again. sharedTexture keeps releaseTexture from
     * disposing it later.
     */
    private void adoptShared(com.badlogic.gdx.graphics.Texture t) {
        releaseTexture();
        texture = t;
        sharedTexture = true;
        sharedAcquire(t);
        retainUrl = null;
        drawable = new TextureRegionDrawable(new TextureRegion(texture, texture.getWidth(), texture.getHeight()));
        setDrawable(drawable);
        if (forceW != 0f) {
            setSize(forceW, forceH);
        } else {
            setSize(texture.getWidth(), texture.getHeight());
        }
        isLoading = false;
        onLoaded();
    }

    /**
     * Load URL with process-wide texture sharing: the first view that needs
     * the offer decodes and uploads it once, later views bind the shared
     * GPU texture immediately. Views must only free it via
     * discard()/dispose() -- both leave the shared texture alive.
     * Returns true when the image was set synchronously (shared texture,
     * image cache or disk cache), false when it is loaded from the network.
     */
    public boolean loadRetained(final String url) {
        if (url == null || url.isEmpty()) return false;
        // sharedGet also moves the url to most-recently-used.
        com.badlogic.gdx.graphics.Texture shared = sharedGet(url);
        if (shared != null) {
            SchnopsnLog.v("URLImage: texture cache hit: " + url);
            adoptShared(shared);
            return true;
        }
        // Set before the cache and disk paths, so whichever path reaches setupImage registers the
        // decoded texture.
        retainUrl = url;
        if (imageFromCache(url)) return true; // main game decode cache hit
        // Bytes persisted by a previous session.
        byte[] onDisk = diskRead(url);
        if (onDisk != null) {
            SchnopsnLog.v("URLImage: disk cache hit: " + url);
            // These counters only count loads through loadRetained.
            diskHits++;
            setupImage(onDisk);
            return true;
        }
        SchnopsnLog.v("URLImage: Loading from network: " + url);
        networkLoads++;
        // Must be set before load so the network callback finds it.
        diskPersistUrl = url;
        // Retained loads skip the in-memory image cache and rely on the disk cache and the shared
        // registry instead.
        load(url, false);
        return false;
    }

    /**
     * The lookup also refreshes the url's LRU position.
     */
    public static boolean hasRetainedTexture(String url) {
        return sharedGet(url) != null;
    }
}

/*
 * Extends the scene2d stage so the caller owns the batch. draw() renders the actor tree into a
 * batch that must already be begun, so calls go beginBatch(), draw(), drawFontCache(), endBatch().
 * drawDebugNative() uses the stock draw, which begins and ends the batch itself, so it must run
 * outside that pair. Each act() tick also runs pending texture trim cleanup and a memory check
 * every 30 seconds.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.galmemex.schnopsn.utility.ProfileImageCache;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class SchnopsnStage extends Stage {

    private boolean isLabelDraw = false;
    /**
     * Queued caches are grouped by the hash of their font's texture region, and the linked map
     * keeps groups in first-seen order. Emptied lists stay in the map, so size() counts groups
     * seen so far, not caches waiting to be drawn.
     */
    private final HashMap<Integer, LinkedList<BitmapFontCache>> fontCaches = new LinkedHashMap<>();
    
    // Memory monitoring
    private float memoryCheckTimer = 0f;
    private static final float MEMORY_CHECK_INTERVAL = 30f; // Check every 30 seconds

    public SchnopsnStage() {
    }

    public SchnopsnStage(Viewport viewport) {
        super(viewport);
    }

    public SchnopsnStage(Viewport viewport, Batch batch) {
        super(viewport, batch);
    }

    @Override
    public void draw() {
        Camera camera = getViewport().getCamera();
        camera.update();

        if (!getRoot().isVisible()) {
            return;
        }
        getBatch().setProjectionMatrix(camera.combined);

        // Unlike the stock draw, this neither begins nor ends the batch and draws no debug lines;
        // nothing is drawn when the root is hidden.
        getRoot().draw(getBatch(), 1);

    }

    public void drawDebugNative() {
        super.setDebugAll(false);
        super.draw();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        
        // Run pending texture trim cleanup
        SchnopsnAssetManager.runPendingTrimCleanup();
        
        // Simple memory monitoring every 30 seconds
        memoryCheckTimer += delta;
        // The timer restarts at zero and drops the overshoot: a tick that reaches 30.4 s runs a
        // check, and the next check comes 30 s after that.
        if (memoryCheckTimer >= MEMORY_CHECK_INTERVAL) {
            memoryCheckTimer = 0f;
            simpleMemoryMonitor();
        }
    }
    
    /**
     * Simple memory monitoring using SchnopsnAssetManager's built-in capabilities
     */
    private void simpleMemoryMonitor() {
        try {
            int pressureLevel = SchnopsnAssetManager.getMemoryPressureLevel();
            
            // Level 2 only logs. Level 3 or above also drops profile images older than 300000 ms
            // (5 × 60 × 1000). Any exception is logged and swallowed, so a failed check never
            // breaks act().
            if (pressureLevel >= 2) {
                SchnopsnLog.v("Memory pressure level " + pressureLevel + " detected - current font cache count: " + fontCaches.size());
                
                if (pressureLevel >= 3) {
                    // Clear ProfileImageCache entries older than 5 minutes
                    SchnopsnLog.v("High memory pressure - clearing old profile image cache entries");
                    ProfileImageCache.clearOldEntries(5 * 60 * 1000L); // 5 minutes
                    ProfileImageCache.logStats();
                }
            }
        } catch (Exception e) {
            SchnopsnLog.v("Error in memory monitoring: " + e.getMessage());
        }
    }

    public void addFontCache(BitmapFontCache fontCache) {

        // Caches whose regions hash alike share one list, so drawFontCache draws them
        // back-to-back.
        int key = fontCache.getFont().getRegion().hashCode();
        LinkedList<BitmapFontCache> bitmapFontCaches = fontCaches.get(key);
        if (bitmapFontCaches == null) {
            bitmapFontCaches = new LinkedList<>();
            fontCaches.put(key, bitmapFontCaches);
        }
        bitmapFontCaches.add(fontCache);
    }

    public void drawFontCache() {
        for (Map.Entry<Integer, LinkedList<BitmapFontCache>> entry : fontCaches.entrySet()) {
            for (BitmapFontCache bitmapFontCache : entry.getValue()) {
                bitmapFontCache.setPosition(bitmapFontCache.getX(), bitmapFontCache.getY());
                bitmapFontCache.draw(getBatch());
            }
            // Each list is emptied after drawing, so a cache shows for one frame only and must be
            // added again every frame.
            entry.getValue().clear();
        }
    }

    public boolean isLabelDraw() {
        return isLabelDraw;
    }

    public void setLabelDraw(boolean labelDraw) {
        isLabelDraw = labelDraw;
    }

    public void beginBatch() {
        getBatch().begin();
    }

    public void endBatch() {
        getBatch().end();
    }

    public void drawAllNotLabels() {
    }

    public void drawLabels() {
    }

    @Override
    public void dispose() {
        try {
            // The map is cleared only if the base dispose succeeds. If it throws, the error is
            // logged and the caches stay queued.
            super.dispose();
            
            // Clean up font caches to prevent memory leaks
            SchnopsnLog.i("SchnopsnStage dispose - font cache size = " + fontCaches.size());
            fontCaches.clear();
            
            SchnopsnLog.v("SchnopsnStage disposed successfully");
        } catch (Exception e) {
            SchnopsnLog.iStrange("Error disposing SchnopsnStage: " + e.getMessage());
        }
    }

}

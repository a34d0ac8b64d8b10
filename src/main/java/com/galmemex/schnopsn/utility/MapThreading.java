package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Centralized threading utilities for map-related async operations.
 * Manages a shared background thread executor for all map operations.
 */
public class MapThreading {

    // Lazy-initialized background executor for all map operations
    private static ExecutorService backgroundExecutor;

    /**
     * Get or create the background thread executor for map operations.
     * Uses a fixed thread pool with 3 threads.
     */
    public static synchronized ExecutorService getBackgroundExecutor() {
        // Created on first use and shared by all map work, so at most 3 map tasks run at once.
        if (backgroundExecutor == null) {
            backgroundExecutor = Executors.newFixedThreadPool(3);
        }
        return backgroundExecutor;
    }

    /**
     * Run a task on the GDX render thread.
     * Used for libGDX API calls that require GL context or other thread-safe operations.
     */
    public static void runOnGdxThread(Runnable task) {
        if (Gdx.app != null) {
            // Without Gdx.app the task is dropped after logging, never run.
            Gdx.app.postRunnable(task);
        } else {
            SchnopsnLog.e("MapThreading: Gdx.app is null, cannot post to render thread");
        }
    }

    /**
     * Shutdown the background executor.
     * A later call to getBackgroundExecutor creates a new one.
     */
    public static synchronized void shutdown() {
        if (backgroundExecutor != null) {
            // Queued tasks still finish, but the old executor rejects new ones. The nulled field
            // makes the next getter build a fresh pool.
            backgroundExecutor.shutdown();
            backgroundExecutor = null;
        }
    }
}

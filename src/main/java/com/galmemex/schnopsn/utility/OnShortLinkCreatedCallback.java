package com.galmemex.schnopsn.utility;

/**
 * Callback interface for when a short link is created
 */
public interface OnShortLinkCreatedCallback {
    /**
     * Called with the URL of the newly created short link.
     */
    void onShortLinkCreated(String shortUrl);
}

package com.galmemex.schnopsn.utility;

/** Encoded image bytes (PNG/JPEG) as downloaded, kept in the game's image cache by URL. */
public class ImageData {

    private final byte[] bytes;

    public ImageData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}

package com.galmemex.schnopsn;

/** Receives the PNG bytes of a photo picked or taken through GameListener.requestPhoto. */
public interface PhotoListener {

    void receivedPng(byte[] data);
}

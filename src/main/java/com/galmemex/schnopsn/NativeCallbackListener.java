package com.galmemex.schnopsn;

/** App life-cycle callbacks from the platform (app regains focus / goes to the background). */
public interface NativeCallbackListener {

    void onAppFocus();

    void onAppEnterBackground();
}

package com.galmemex.schnopsn;

/** Result of a native (Google / Apple) sign-in started with GameListener.loginNative. */
public interface NativeLoginListener {

    /** os names the sign-in provider's platform; userToken is sent to the server to log on. */
    void loginSuccessful(String os, String userToken, String imageURL, String name);

    void loginFailed(String os);
}

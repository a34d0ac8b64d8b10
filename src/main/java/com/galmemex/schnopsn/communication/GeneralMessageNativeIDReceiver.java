package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.communication.data.XMPPUser;

/**
 * Answer to an Apple/Google id availability check: the user owning the id, or null.
 */
public interface GeneralMessageNativeIDReceiver {

    void receivedIDUser(XMPPUser user, String uuid, String nativeid, int nativeType);
}

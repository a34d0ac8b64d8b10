package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * Told when a deep link (tournament, team invite ...) was opened.
 */
public interface DeepLinkListener {

    void deepLinkReceived(JSONObject ob);
}

package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * Told when an impersonation request was answered.
 */
public interface DebugListener {

    void impersonationDone(JSONObject ob);
}

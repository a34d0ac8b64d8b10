package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * Receives the G game codes raised by MessageReceiver.notifyGameMessage.
 */
public interface IGameActionReceiver {

    void actionReceived(int action, JSONObject payload);
}

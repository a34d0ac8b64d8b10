package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * One game message from the server (action code and its payload), queued in MessageReceiver until
 * GameManagerServer works it off. Compared by identity when it is removed from the queue.
 */
public class GameAction {
    private int actionType;
    private JSONObject payload;

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }
}

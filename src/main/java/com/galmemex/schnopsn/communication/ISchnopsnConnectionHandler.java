/*
 * Game-table callbacks that MessageManager.dispatch calls on the render thread, one per in-game
 * server message type. Most receive the whole message object. dispatch calls this handler without
 * a null check, so it must be set through setConnhandler before a game starts.
 */
package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * In-game server messages (implemented by MessageReceiver, raising the G codes).
 */
public interface ISchnopsnConnectionHandler {

    /**
     * gameGoingOn is already true here, and deckSequence has been taken from the message when it
     * had one.
     */
    void deckReceived(JSONObject deck);

    void cardReceived(JSONObject card);

    void tauschReceived(JSONObject card);

    void wonReceived(JSONObject wonstr);

    void dealReceived(JSONObject dealstr);

    /**
     * gameGoingOn is cleared before this call.
     */
    void bummerlReceived(JSONObject bummerlstr);

    void gameWonReceived(JSONObject gamewonstr);

    void chatReceived(JSONObject payload);

    void zudrehReceived();

    /**
     * Answer to MessageManager.sendBummerlState; gameGoingOn is set to true before this call.
     */
    void bummerlStateReceived(JSONObject state);

    void aiTakeover(JSONObject details);

    void pauseReceived(JSONObject pausestr);

    /**
     * Receives only the message's "payload" object.
     */
    void friendrequestReceived(JSONObject request);

    void pauseReceivedSuccess(JSONObject pausestr);

    void wakeUp();

    void opponentChatDuringBummerlReceived(boolean oppBummerlChatEnabled);

    void doubleStakeReceived(JSONObject doublestakestr);
}

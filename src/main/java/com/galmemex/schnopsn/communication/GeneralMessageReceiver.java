package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * Server messages that are not tied to the lobby or a game (implemented by MessageReceiver).
 */
public interface GeneralMessageReceiver {

    void receivedImpersonate(JSONObject ob);

    void receivedPasswordChange(String localid, boolean success);

    void receivedError(String stacktrace);

    void uploadedImageSuccessful(long imageId);

    void uploadedChatImageSuccessful(String imageUrl, int width, int height, long toUserId, String messageToken);

    void uploadedChatImageFailed();

    void receivedTournamentRank(JSONObject ob);
}

/*
 * Callbacks for lobby, account, social and shop server messages. MessageManager.dispatch calls
 * most of them, one per server message type, on the render thread (or inline when no libGDX app
 * runs); sendError comes from MessageManager's watchdog instead. Parsing happens before the call,
 * so the arguments arrive as data classes or plain values with defaults already filled in.
 * dispatch calls the receiver without a null check, so an implementation must be registered
 * through setRecv before server messages arrive.
 */
package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.communication.data.EmojiInventory;
import com.galmemex.schnopsn.communication.data.GroupChatConversation;
import com.galmemex.schnopsn.communication.data.HouseAd;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPBummerlResult;
import com.galmemex.schnopsn.communication.data.XMPPChatMessage;
import com.galmemex.schnopsn.communication.data.XMPPCreditHistoryEntry;
import com.galmemex.schnopsn.communication.data.XMPPOffer;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lobby, account and social server messages (implemented by MessageReceiver).
 */
public interface IMessageReceiver {

    void triggerAskTrack();
    void triggerLogonText(String text);
    void houseAdUrlReceived(String url);
    void houseAdReceived(HouseAd ad);
    void receivedMatchStatus(int numSeconds, int tournamentStatus, String code, String matchtype);
    void receivedMatchMessage(String message);
    /**
     * Raised for "logonConfirmed" after the server user id, codes, remote settings and emojis have
     * been stored and loggedOn has been set. Missing bonus values arrive as 0.
     */
    void XMPPloginConfirmed(XMPPUser me, Long uniqueBonus, Long dataCreditBonus);
    void infoUrlReceived(String url, String tag);
    /**
     * dispatch drops "usersOnline" until MessageReceiver knows the own user, so this is never
     * called before that.
     */
    void usersOnline(List<XMPPUser> usrs);
    void friendsList(List<XMPPUser> usrs,List<XMPPUser> ignores);
    void usersOffline(List<XMPPUser> usrs);
    /**
     * punreadMessages is the server's "unread" count, 0 when it is missing.
     */
    void conversationList(List<UserConversation> pconversations, int punreadMessages);
    void groupChatList(List<GroupChatConversation> pGroupChats);
    void groupChatMessagesList(Long groupChatId, List<UserConversationMessage> messages);
    void receivedGroupChatMessage(Long groupChatId, UserConversationMessage message);
    void connectionErrorResolved();
    void autoOpen(UserConversationMessage msg);
    void singleConversationList(Long forUser, List<UserConversationMessage> pconversations);
    void tournamentsList(List<XMPPTournament> tournamentlist);
    /**
     * Before this call, MessageManager stamps rankingListUpdates for the type.
     * sendRankingListRequest uses that stamp to skip new requests for five minutes. Both lists are
     * empty rather than null when the server leaves them out.
     */
    void rankingList(ArrayList<XMPPRanking> rankinglist, String type, long myRank, long myScore, ArrayList<XMPPRanking> friendList );
    void creditHistoryList(ArrayList<XMPPCreditHistoryEntry> creditHistlist);
    void teamChat(JSONObject message);
    void teamlist(JSONObject team);
    void team(JSONObject team);
    void seasonGames(JSONObject sgames);
    void season(JSONObject season);
    void chatHistoryList(ArrayList<XMPPChatMessage> chatHistorylist);
    /**
     * "challenged" stores the friendly flag in MessageReceiver before this call. credits defaults
     * to 0.
     */
    void userChallenged(XMPPUser usr,boolean revanche, long credits);
    /**
     * Carries the server's "response", "code" and "message" fields, with "" and 0 as defaults.
     */
    void errorReceieved(String response, int code, String errmessage);
    /**
     * Raised once by the watchdog when a sent request has waited over 30 s without an ack while
     * logged on. It is not raised again until every request is acknowledged or retrySend runs.
     */
    void sendError();
    void XMPPError();
    void quickLogonOK();
    /**
     * From the "quickLogon" reply; usr is null when the reply has no "user" object.
     */
    void quickLoggedOn(XMPPUser usr);
    void triggerFBSearch();
    /**
     * existingUser is null when the reply carries no "user" object; uid defaults to 0.
     */
    void mailChecked(String status, long uid, XMPPUser existingUser);
    void passwordChecked(String status, String localref);
    void facebookChecked(boolean exists, String localid, XMPPUser existingUser);
    /**
     * Missing values arrive as a null cardback url and 0 for stake and tournament id.
     */
    void startGame(String cardbackUrl, long stake, long tid);
    void eloChange(XMPPUser me, long newElo, long change);
    /**
     * emoji is null unless the message carried an "emoji" object. The product and double offer
     * have already been stored in MessageReceiver.
     */
    void creditChange(XMPPUser me, long credits, String reason, EmojiInventory emoji);
    void matchingFailed(String failReason);
    void matchingCancelled();
    void receivedMatchCancel();
    void usermessageDeleted(boolean success);
    void usermessageSent(boolean success);
    void usermessageUrl(String messageUrl);
    void refreshInbox(Long inboxUser);
    void responseFriendInvitationMessage(boolean accept, XMPPUser otherUser);
    void responseFriendRequestCodeUser(XMPPUser otherUser);
    void responseFriendRemove(XMPPUser otherUser);
    void refreshUserDetails(XMPPUser user);
    void gotoTournament(long tid);
    void joinedTournamentWithId(long tournamentid);
    void joinTournamentError(String message);
    void userDeleted();
    /**
     * Before this call, the logon throttle is reset, so the confirmLogon that follows acceptance
     * is sent at once.
     */
    void consentRequest(String title, String text, String link, String linktext);
    void createdTournament(long tournamentId, String tournamentCode);
    void showBummerlResult(XMPPBummerlResult bummerlresult);
    void specialOfferReceived(XMPPOffer offer);
    void facebookDialogReceived();
    void dataCreditsDialogReceived();
    void surveyDialogReceived();
    void ratemeReceived();
    void nameAskReceived();
    void confirmNothingSpecial();
    void archievementReceived(XMPPArchievement arch);
}

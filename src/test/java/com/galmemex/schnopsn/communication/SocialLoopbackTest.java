package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.communication.data.GroupChatConversation;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.communication.data.XMPPUserRating;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Friends, messages, group chats, profiles and rankings: this JVM's MessageManager
 * against the stand-in server, with further users as raw sockets (Loopback.Other).
 */
class SocialLoopbackTest {

    /**
     * Both singletons are captured once and are the same instances the client uses.
     */
    private static final MessageManager mm = MessageManager.getInstance();
    private static final MessageReceiver mr = MessageReceiver.getInstance();

    @BeforeAll
    static void start() throws Exception {
        Loopback.start("Social");
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    /**
     * Turns a poll timeout into a failure carrying the given reason.
     */
    private static void waitUntil(BooleanSupplier cond, String what) throws InterruptedException {
        assertTrue(Loopback.waitFor(cond, 15000), what);
    }

    /**
     * Starts a wire payload of the given type; callers add the remaining fields.
     */
    private static JSONObject payload(String type) {
        return new JSONObject().put("type", type);
    }

    private static boolean isType(JSONObject m, String type) {
        return type.equals(m.optString("type"));
    }

    /** The friend request the other user got from userId, read from its conversation (newest first). */
    private static long friendRequestId(Loopback.Other other, long userId) throws InterruptedException {
        // Clears the socket's messages first, so the awaited conversation is the answer to this
        // request and not an older one; index 0 is the newest message, which must be the open
        // request.
        other.received.clear();
        other.send(payload("sendRequestInboxFor").put("userId", userId));
        JSONArray msgs = other.await(m -> isType(m, "conversation")).getJSONArray("messages");
        JSONObject newest = msgs.getJSONObject(0);
        assertEquals(1, newest.optInt("friendrequestStatus"), "the request is not open");
        return newest.getLong("friendrequest");
    }

    @Test
    void friendRequestDeclinedThenAcceptedByCodeIgnoredAndUnfriended() throws Exception {
        XMPPUser me = Loopback.logOn();
        Loopback.Other bob = new Loopback.Other("Bob");
        // The code comes from the socket's own logon confirmation.
        String code = bob.await(m -> isType(m, "logonConfirmed")).getString("friendshipCode");

        // a request straight to the user, declined in his chat
        mm.sendFriendInvitationRequest(bob.id, null);
        // A direct request reaches the user as an inbox refresh from this client.
        bob.await(m -> isType(m, "refreshInbox") && m.optLong("from") == me.getId());
        bob.send(payload("sendFriendInvitationResponse").put("userId", me.getId())
                .put("friendrequestId", friendRequestId(bob, me.getId())).put("accept", false));
        // The decline is seen as lastFriendRequestUser becoming the decliner.
        waitUntil(() -> mr.getLastFriendRequestUser() != null && mr.getLastFriendRequestUser().getId() == bob.id,
                "no answer to the friend request");
        // A declined request must not add the user to the friend list.
        assertTrue(!mr.getFriendlist().contains(bob.id), "a declined request made a friend");

        // by friend code: the lookup names the user, then the request is accepted
        mr.setLastFriendRequestUser(null);
        // Id 0 with a lowercased code makes this a lookup by code, so the code is matched
        // regardless of case; the found user lands in lastFriendRequestUser.
        mm.sendFriendInvitationRequest(0, code.toLowerCase());
        waitUntil(() -> mr.getLastFriendRequestUser() != null, "friend code not found");
        assertEquals("Bob", mr.getLastFriendRequestUser().getName());
        // Sends the real request to the looked-up id; the short sleep gives the server time to
        // store it before the socket reads its inbox.
        mm.sendFriendInvitationRequest(mr.getLastFriendRequestUser().getId(), null);
        Thread.sleep(300);
        bob.send(payload("sendFriendInvitationResponse").put("userId", me.getId())
                .put("friendrequestId", friendRequestId(bob, me.getId())).put("accept", true));
        waitUntil(() -> mr.getFriendlist() != null && mr.getFriendlist().contains(bob.id), "not friends after accepting");

        // the friend search only offers players who are not friends yet
        mm.sendOfflineUserSearch("Bob", "friends");
        // The second player is created after the first search, so seeing its id proves the later
        // search was answered, and that result must leave out the existing friend.
        Loopback.Other bob2 = new Loopback.Other("Bobby");
        mm.sendOfflineUserSearch("Bob", "friends");
        waitUntil(() -> mr.getOfflineUsers() != null && mr.getOfflineUsers().contains(bob2.id), "search misses a player");
        assertTrue(!mr.getOfflineUsers().contains(bob.id), "search offers a friend");

        // Ignore and un-ignore must each show up in mr's ignore list.
        mm.sendIgnoreRequest(bob.id);
        waitUntil(() -> mr.getIgnorelist().contains(bob.id), "ignore not listed");
        mm.sendRemoveIgnore(bob.id);
        waitUntil(() -> !mr.getIgnorelist().contains(bob.id), "un-ignore not applied");

        // Clears the socket's messages so the awaited friends list is the one sent after
        // unfriending; it must be empty.
        bob.received.clear();
        mm.sendUnfriendRequest(bob.id);
        waitUntil(() -> !mr.getFriendlist().contains(bob.id), "still friends after unfriending");
        assertEquals(0, bob.await(m -> isType(m, "friendsList")).getJSONArray("friends").length());
        bob.close();
        bob2.close();
    }

    @Test
    void messagesAreReadUnreadCountedAndDeleted() throws Exception {
        XMPPUser me = Loopback.logOn();
        Loopback.Other carol = new Loopback.Other("Carol");

        // The socket is told through an inbox refresh and then reads the text back from its
        // conversation.
        mm.sendMessageToUser(carol.id, "Hallo Carol", "tok-1");
        carol.await(m -> isType(m, "refreshInbox") && m.optLong("from") == me.getId());
        carol.send(payload("sendRequestInboxFor").put("userId", me.getId()));
        JSONObject conv = carol.await(m -> isType(m, "conversation"));
        assertEquals("Hallo Carol", conv.getJSONArray("messages").getJSONObject(0).getString("text"));

        // A message from the socket makes the client note that socket's id as the inbox to
        // refresh.
        carol.send(payload("sendMessageToUser").put("userId", me.getId()).put("text", "Servus").put("token", "t2"));
        waitUntil(() -> Long.valueOf(carol.id).equals(mr.getInboxUserToRefresh()), "no inbox refresh");
        // The inbox summary must count the new message as unread and add to the badge total.
        mm.sendRequestInbox();
        waitUntil(() -> mr.getConversation(carol.id, false) != null && mr.getConversation(carol.id, false).getnUnread() == 1,
                "the new message is not counted unread");
        assertTrue(mr.getUnreadMessages() >= 1, "no unread badge count");

        // Loading the conversation gives both messages oldest first, so index 1 is the socket's
        // reply; a fresh inbox then shows the unread count cleared.
        mm.sendRequestInboxFor(carol.id);
        waitUntil(() -> mr.getConversation(carol.id, false).getMessages() != null
                && mr.getConversation(carol.id, false).getMessages().size() == 2, "conversation not loaded");
        List<UserConversationMessage> msgs = mr.getConversation(carol.id, false).getMessages();
        assertEquals("Servus", msgs.get(1).getText(), "not oldest first after loading");
        mm.sendRequestInbox();
        waitUntil(() -> mr.getConversation(carol.id, false).getnUnread() == 0, "reading did not clear the unread count");

        // After the delete and a short pause for the server, a fresh inbox must contain no
        // conversation with that user.
        mm.sendConversationDelete(carol.id);
        Thread.sleep(300);
        mm.sendRequestInbox();
        waitUntil(() -> {
            for (UserConversation c : mr.getConversations()) {
                if (c.getUser() != null && c.getUser().getId() == carol.id) {
                    return false;
                }
            }
            return true;
        }, "deleted conversation still in the inbox");
        carol.close();
    }

    /**
     * Finds a group by name, or null when the client does not know it yet; the polls below rely on
     * that null.
     */
    private static GroupChatConversation group(String name) {
        for (GroupChatConversation g : mr.getGroupConversations()) {
            if (name.equals(g.getGroupName())) {
                return g;
            }
        }
        return null;
    }

    @Test
    void groupChatRunsFromCreateToLeave() throws Exception {
        XMPPUser me = Loopback.logOn();
        Loopback.Other dave = new Loopback.Other("Dave");
        Loopback.Other erin = new Loopback.Other("Erin");

        // The creator becomes an admin, and the invited member receives a group list holding the
        // one group.
        mm.sendGroupChatCreate("Runde", new JSONArray().put(dave.id));
        waitUntil(() -> group("Runde") != null, "group not created");
        long gid = group("Runde").getGroupChatId();
        assertTrue(group("Runde").getAdminIds().contains(me.getId()), "the creator is no admin");
        dave.await(m -> isType(m, "groupChatList") && m.getJSONArray("groups").length() == 1);

        // The member must receive the text, and the member's reply must appear once the client
        // reloads the group's messages.
        mm.sendGroupChatMessage(gid, "Hallo Runde");
        dave.await(m -> isType(m, "groupChatMessage") && "Hallo Runde".equals(m.getJSONObject("message").optString("text")));
        dave.send(payload("sendGroupChatMessage").put("groupChatId", gid).put("text", "Servus"));
        mm.requestGroupChatMessages(gid);
        waitUntil(() -> group("Runde").getMessages() != null && group("Runde").getMessages().size() == 2, "messages not loaded");
        // Keeps the id of the member's reply, the second loaded message, to delete it later.
        long servus = group("Runde").getMessages().get(1).getId();

        mm.sendGroupChatAddMembers(gid, new JSONArray().put(erin.id));
        waitUntil(() -> group("Runde").getMemberIds().contains(erin.id), "member not added");
        mm.sendGroupChatPromoteToAdmin(gid, dave.id);
        waitUntil(() -> group("Runde").getAdminIds().contains(dave.id), "not promoted");
        mm.sendGroupChatDemoteFromAdmin(gid, dave.id);
        waitUntil(() -> !group("Runde").getAdminIds().contains(dave.id), "not demoted");

        // While muted, a member's message is refused with "groupChatMuted" to that member; the
        // pauses let the mute and unmute reach the server first.
        mm.sendGroupChatMuteMember(gid, erin.id, 10);
        Thread.sleep(300);
        erin.send(payload("sendGroupChatMessage").put("groupChatId", gid).put("text", "laut"));
        erin.await(m -> isType(m, "groupChatMuted"));
        mm.sendGroupChatUnmuteMember(gid, erin.id);
        Thread.sleep(300);
        erin.send(payload("sendGroupChatMessage").put("groupChatId", gid).put("text", "leise"));
        dave.await(m -> isType(m, "groupChatMessage") && "leise".equals(m.getJSONObject("message").optString("text")));

        // Deleting reaches the other member as a group message flagged deleted.
        mm.sendGroupChatDeleteMessage(gid, servus);
        dave.await(m -> isType(m, "groupChatMessage") && m.getJSONObject("message").optBoolean("deleted"));
        mm.sendGroupChatRemoveMember(gid, erin.id);
        waitUntil(() -> !group("Runde").getMemberIds().contains(erin.id), "member not removed");

        // After the client leaves and the third member has been removed, one member remains; he
        // must be the group's admin even though he was demoted earlier.
        dave.received.clear();
        mm.sendGroupChatLeave(gid);
        JSONObject left = dave.await(m -> isType(m, "groupChatList"));
        JSONObject g = left.getJSONArray("groups").getJSONObject(0);
        assertEquals(1, g.getJSONArray("memberIds").length(), "the leaver is still a member");
        assertEquals(dave.id, g.getJSONArray("adminIds").optLong(0), "the group has no admin after the last one left");
        dave.close();
        erin.close();
    }

    @Test
    void profileShowsRatingsAndCreditsAndTakesOwnEdits() throws Exception {
        XMPPUser me = Loopback.logOn();
        Loopback.Other frank = new Loopback.Other("Frank");

        // The rating and report go out first; the extended details request is then polled until
        // the profile carries a rating, and the first rating must be this client's.
        mm.sendRateUser(frank.id, "fair player", 4);
        mm.sendReportUser(frank.id, "NAME", "rude name");
        mm.sendUserDetailsRequest(frank.id, true);
        waitUntil(() -> {
            XMPPUser f = mr.getUserInfo(frank.id);
            return f != null && f.getUserDetails() != null && f.getUserDetails().getRatings() != null
                    && !f.getUserDetails().getRatings().isEmpty();
        }, "rating not in the profile");
        XMPPUserRating r = mr.getUserInfo(frank.id).getUserDetails().getRatings().get(0);
        assertEquals(4, r.getRating());
        assertEquals("fair player", r.getComment());
        assertEquals(me.getId(), r.getRatedBy().getId());

        // The credit history must be non-empty for this account.
        mm.sendCreditHistoryRequest();
        waitUntil(() -> mr.getMyCreditHistory() != null && !mr.getMyCreditHistory().isEmpty(), "no credit history");

        // the Settings "Online" page: edits go to the server with relogin
        SchnopsnSettingsData d = SchnopsnSettingsData.getInstance();
        // Settings edits reach the server only through relogin; after a pause the socket reads
        // this user's details to check the new name and chat switch.
        d.setPlayername("Renamed");
        d.setChatenabled(false);
        mm.relogin(false);
        frank.received.clear();
        Thread.sleep(500);
        frank.send(payload("userDetails").put("userId", me.getId()).put("extended", false));
        JSONObject user = frank.await(m -> isType(m, "userDetails")).getJSONObject("user");
        assertEquals("Renamed", user.getString("name"));
        assertTrue(!user.getBoolean("chatEnabled"), "chat switch not sent");
        // Restores the name and chat switch so the shared client keeps its setup values.
        d.setPlayername("Social");
        d.setChatenabled(true);
        mm.relogin(false);
        frank.close();
    }

    @Test
    void rankingsListEveryoneAndFriends() throws Exception {
        XMPPUser me = Loopback.logOn();
        Loopback.Other gina = new Loopback.Other("Gina");
        // All six ranking lists are requested before any is awaited; each must arrive non-empty
        // with a positive own rank.
        String[] types = {XMPPRanking.WORLD, XMPPRanking.ELO, XMPPRanking.DAY, XMPPRanking.CREDITS,
                XMPPRanking.CREDITS_DAY, XMPPRanking.LEVELS};
        for (String type : types) {
            mm.sendRankingListRequest(type, 100, true);
        }
        for (String type : types) {
            waitUntil(() -> mr.getRankingLists().get(type) != null && !mr.getRankingLists().get(type).isEmpty(), "no ranking " + type);
            assertTrue(mr.getMyRanks().get(type) > 0, "no own rank in " + type);
        }

        // teams tab and a team's public profile (TeamStatusInfo)
        gina.send(payload("sendTeamCreate").put("name", "Kartler"));
        long teamId = gina.await(m -> isType(m, "team") && "createTeam".equals(m.optString("action"))).getJSONObject("team").getLong("id");
        mm.sendRankingTeamList();
        waitUntil(() -> mr.getTopTeams() != null && mr.getTopTeams().containsKey(teamId), "team not in the teams ranking");
        mm.sendTeamStatus(teamId);
        waitUntil(() -> mr.getTeams().get(teamId) != null, "no team status");
        assertEquals("Kartler", mr.getTeams().get(teamId).getTeamName());
        gina.close();
    }
}

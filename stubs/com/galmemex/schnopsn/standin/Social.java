// Stand-in for the game's server: friends, ignore lists, direct messages and group chats, from stored state.
package com.galmemex.schnopsn.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Social {

    private final Handlers h;
    private final State state;

    Social(Handlers h) {
        this.h = h;
        this.state = h.state;
    }

    void register() {
        h.on("sendFriendsListRequest", (s, me, m) -> s.send(friendsList(me)));
        h.on("sendFriendInvitationRequest", this::friendInvitation);
        h.on("sendFriendInvitationResponse", this::friendResponse);
        h.on("sendFriendRemoveRequest", this::unfriend);
        h.on("sendUnfriendRequest", this::unfriend);
        h.on("sendIgnoreRequest", (s, me, m) -> ignore(s, me, m, true));
        h.on("sendRemoveIgnore", (s, me, m) -> ignore(s, me, m, false));
        h.on("sendRequestInbox", (s, me, m) -> {
            s.send(conversationList(me));
            s.send(groupChatList(me));
        });
        h.on("sendRequestInboxFor", (s, me, m) -> s.send(conversation(me, Json.lng(m, "userId", 0))));
        h.on("sendMessageToUser", (s, me, m) -> directMessage(s, me, Json.lng(m, "userId", 0), Json.str(m, "text", ""),
                Json.str(m, "token", null), null, 0, 0));
        h.on("sendImageMessage", (s, me, m) -> directMessage(s, me, Json.lng(m, "toUserId", 0), "",
                Json.str(m, "messageToken", null), Json.str(m, "imageUrl", null), (int) Json.lng(m, "width", 0),
                (int) Json.lng(m, "height", 0)));
        h.on("sendConversationDelete", (s, me, m) -> {
            long other = Json.lng(m, "userId", 0);
            for (State.Message x : between(me.id, other)) {
                x.hiddenFor.add(me.id);
            }
            s.send(Json.msg("type", "messageDeleted", "ok", true));
        });
        h.on("sendRedeemMessage", (s, me, m) -> {
            for (State.Message x : state.messages) {
                if (x.id == Json.lng(m, "messageId", 0) && x.to == me.id) {
                    x.redeemed = true;
                    // an accepted tournament invitation joins its tournament, as joining by its code
                    if (x.tournamentId != null && Json.bool(m, "accept", false)) {
                        h.competition.join(s, me, state.tournaments.get(x.tournamentId));
                    }
                }
            }
        });
        h.on("sendImagePermissionResponse", this::imagePermission);
        h.on("requestGroupChatMessages", this::groupMessages);
        h.on("sendGroupChatMessage", this::groupMessage);
        h.on("sendGroupChatCreate", this::groupCreate);
        h.on("sendGroupChatAddMembers", (s, me, m) -> groupAdmin(s, me, m, g -> {
            for (JsonElement e : arr(m, "memberIds")) {
                if (state.user(e.getAsLong()) != null) {
                    g.members.add(e.getAsLong());
                }
            }
        }));
        h.on("sendGroupChatRemoveMember", (s, me, m) -> groupAdmin(s, me, m, g -> {
            long uid = Json.lng(m, "userId", 0);
            if (uid != g.creator) {
                g.members.remove(uid);
                g.admins.remove(uid);
                state.push(uid, groupChatList(state.user(uid)));
            }
        }));
        h.on("sendGroupChatPromoteToAdmin", (s, me, m) -> groupAdmin(s, me, m, g -> {
            if (g.members.contains(Json.lng(m, "userId", 0))) {
                g.admins.add(Json.lng(m, "userId", 0));
            }
        }));
        h.on("sendGroupChatDemoteFromAdmin", (s, me, m) -> groupAdmin(s, me, m, g -> {
            if (Json.lng(m, "userId", 0) != g.creator) {
                g.admins.remove(Json.lng(m, "userId", 0));
            }
        }));
        // minutes -1 = unlimited (MuteDurationBox.UNLIMITED)
        h.on("sendGroupChatMuteMember", (s, me, m) -> groupAdmin(s, me, m, g -> g.mutedUntil.put(Json.lng(m, "userId", 0),
                Json.lng(m, "minutes", 0) < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + 60000L * Json.lng(m, "minutes", 0))));
        h.on("sendGroupChatUnmuteMember", (s, me, m) -> groupAdmin(s, me, m, g -> g.mutedUntil.remove(Json.lng(m, "userId", 0))));
        h.on("sendGroupChatDeleteMessage", this::groupDelete);
        h.on("sendGroupChatLeave", (s, me, m) -> {
            State.Group g = group(s, me, m);
            if (g != null) {
                g.members.remove(me.id);
                g.admins.remove(me.id);
                if (g.admins.isEmpty() && !g.members.isEmpty()) {
                    g.admins.add(g.members.iterator().next());
                }
                if (g.members.isEmpty()) {
                    state.groups.remove(g.id);
                }
                s.send(groupChatList(me));
                pushGroupList(g);
            }
        });
        h.on("sendMarkGroupChatRead", (s, me, m) -> {
            State.Group g = group(s, me, m);
            if (g != null) {
                g.lastRead.put(me.id, System.currentTimeMillis());
                s.send(groupChatList(me));
            }
        });
    }

    private static JsonArray arr(JsonObject m, String key) {
        JsonElement e = m.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    // ---------------------------------------------------------------- friends

    JsonObject friendsList(State.User me) {
        return Json.msg("type", "friendsList", "friends", state.usersJson(me.friends, me), "ignores", state.usersJson(me.ignores, me));
    }

    private void friendInvitation(Session s, State.User me, JsonObject m) {
        long uid = Json.lng(m, "userId", 0);
        if (uid == 0) {
            State.User u = state.byCode(Json.str(m, "friendCode", ""));
            boolean isFriendCode = u != null && Json.str(m, "friendCode", "").trim().equalsIgnoreCase(u.friendCode);
            s.send(Json.msg("type", "friendCodeUser", "user", isFriendCode ? state.userJson(u, me) : null));
            return;
        }
        State.User target = state.user(uid);
        if (target == null || target == me || target.ignores.contains(me.id)) {
            Handlers.error(s, "sendFriendInvitationRequest", 404, "user not available");
            return;
        }
        if (me.friends.contains(uid)) {
            s.send(friendsList(me));
            return;
        }
        for (State.Message x : between(me.id, uid)) {
            if (x.from == me.id && x.friendRequestStatus == 1) {
                return;
            }
        }
        State.Message x = store(me.id, uid, me.name + " wants to be your friend.");
        x.friendRequestStatus = 1;
        state.push(uid, Json.msg("type", "refreshInbox", "from", me.id));
    }

    private void friendResponse(Session s, State.User me, JsonObject m) {
        long requester = Json.lng(m, "userId", 0);
        boolean accept = Json.bool(m, "accept", false);
        State.Message req = null;
        for (State.Message x : between(me.id, requester)) {
            if (x.id == Json.lng(m, "friendrequestId", 0) && x.to == me.id && x.friendRequestStatus == 1) {
                req = x;
            }
        }
        State.User other = state.user(requester);
        if (req == null || other == null) {
            Handlers.error(s, "sendFriendInvitationResponse", 404, "no open friend request");
            return;
        }
        req.friendRequestStatus = accept ? 2 : 3;
        if (accept) {
            me.friends.add(requester);
            other.friends.add(me.id);
        }
        state.push(requester, Json.msg("type", "friendResponse", "accept", accept, "user", state.userJson(me, other)));
        state.push(requester, friendsList(other));
        s.send(friendsList(me));
    }

    private void unfriend(Session s, State.User me, JsonObject m) {
        State.User other = state.user(Json.lng(m, "userId", 0));
        if (other == null) {
            Handlers.error(s, Json.str(m, "type", ""), 404, "unknown user");
            return;
        }
        me.friends.remove(other.id);
        other.friends.remove(me.id);
        s.send(Json.msg("type", "friendRemoved", "user", state.userJson(other, me)));
        s.send(friendsList(me));
        state.push(other.id, friendsList(other));
    }

    private void ignore(Session s, State.User me, JsonObject m, boolean on) {
        long uid = Json.lng(m, "userId", 0);
        if (on && state.user(uid) != null && uid != me.id) {
            me.ignores.add(uid);
        } else if (!on) {
            me.ignores.remove(uid);
        }
        s.send(friendsList(me));
        s.send(h.usersOnline(me));
    }

    // ---------------------------------------------------------------- profiles

    /** Adds "tournamentStats" (XMPPTournamentUserStats) from the tournaments u took part in; nothing when none. */
    void tournamentStats(JsonObject d, State.User u, State.User viewer) {
        JsonArray rows = new JsonArray();
        int[] participated = new int[5];
        int[][] top = new int[4][5];
        for (State.Tournament t : state.tournaments.values()) {
            if (!t.participants.contains(u.id)) {
                continue;
            }
            List<JsonObject> ranks = h.competition.ranks(t, viewer);
            for (JsonObject r : ranks) {
                if (Json.lng(r, "userSchnopsn", 0) == u.id) {
                    int rank = (int) Json.lng(r, "rank", 0);
                    int type = t.mode >= 0 && t.mode < 5 ? t.mode : 0;
                    participated[type]++;
                    if (rank >= 1 && rank <= 3) {
                        top[rank][type]++;
                    }
                    rows.add(Json.msg("tournamentID", t.id, "tournamentName", t.name, "tournamentType", t.mode,
                            "tournamentStartNum", t.start, "tournamentEndNum", t.end, "maxGames", t.maxGames,
                            "participants", ranks.size(), "rank", rank, "score", r.get("score"),
                            "scoreplus", r.get("scoreplus"), "scoreminus", r.get("scoreminus"),
                            "bummerlsPlayed", r.get("bummerlsPlayed"), "bummerlsWon", r.get("bummerlsWon"),
                            "wonschneider", r.get("wonschneider"), "lostschneider", r.get("lostschneider")));
                }
            }
        }
        if (rows.size() == 0) {
            return;
        }
        // tournamentType: 1 weekly, 2 daily, 4 monthly (XMPPTournament)
        JsonArray tops = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            tops.add(Json.msg("top", i, "daily", top[i][2], "weekly", top[i][1], "monthly", top[i][4]));
        }
        d.add("tournamentStats", Json.msg("id", u.id, "dailyParticipated", participated[2], "weeklyParticipated", participated[1],
                "monthlyParticipated", participated[4], "top", tops, "tournaments", rows));
    }

    // ---------------------------------------------------------------- direct messages

    private State.Message store(long from, long to, String text) {
        State.Message x = new State.Message();
        x.id = state.nextId();
        x.from = from;
        x.to = to;
        x.text = text;
        state.messages.add(x);
        return x;
    }

    /** Messages between a and b, oldest first. */
    List<State.Message> between(long a, long b) {
        List<State.Message> list = new ArrayList<>();
        for (State.Message x : state.messages) {
            if ((x.from == a && x.to == b) || (x.from == b && x.to == a)) {
                list.add(x);
            }
        }
        return list;
    }

    private void directMessage(Session s, State.User me, long to, String text, String token, String imageUrl, int w, int hgt) {
        State.User target = state.user(to);
        if (target == null || target == me || target.ignores.contains(me.id)) {
            s.send(Json.msg("type", "messageSent", "ok", false));
            return;
        }
        State.Message x = store(me.id, to, text);
        x.token = token;
        if (imageUrl != null) {
            x.imageUrl = imageUrl;
            x.imageWidth = w;
            x.imageHeight = hgt;
            x.imageAccepted = target.imagePermission.get(me.id);
        }
        s.send(Json.msg("type", "messageSent", "ok", true));
        s.send(conversation(me, to));
        state.push(to, Json.msg("type", "refreshInbox", "from", me.id));
    }

    /** The inbox at logon, so the unread badge is right before the user opens the messages. */
    void afterLogon(Session s, State.User me) {
        s.send(conversationList(me));
        s.send(groupChatList(me));
    }

    /** Posts a system-less message from one user to another and tells the recipient (used for invitations). */
    State.Message notify(State.User from, long to, String text, Long tournamentId) {
        State.Message x = store(from.id, to, text);
        x.tournamentId = tournamentId;
        state.push(to, Json.msg("type", "refreshInbox", "from", from.id));
        return x;
    }

    JsonObject messageJson(State.Message x) {
        JsonObject o = Json.msg("id", x.id, "text", x.text, "timestamp", x.time, "read", x.read, "autoOpen", false,
                "forUser", x.to, "token", x.token, "isInfoMessage", false);
        if (x.friendRequestStatus != 0) {
            o.addProperty("friendrequest", x.id);
            o.addProperty("friendrequestStatus", x.friendRequestStatus);
        }
        if (x.tournamentId != null) {
            o.addProperty("tournamentID", x.tournamentId);
        }
        if (x.imageUrl != null) {
            Json.put(o, "imageUrl", x.imageUrl);
            Json.put(o, "imageThumbnailUrl", x.imageUrl);
            Json.put(o, "imageWidth", x.imageWidth);
            Json.put(o, "imageHeight", x.imageHeight);
            Json.put(o, "imageAccepted", x.imageAccepted);
        }
        return o;
    }

    private JsonObject conversation(State.User me, long other) {
        JsonArray list = new JsonArray();
        List<State.Message> msgs = between(me.id, other);
        for (int i = msgs.size() - 1; i >= 0; i--) {
            State.Message x = msgs.get(i);
            if (!x.hiddenFor.contains(me.id)) {
                list.add(messageJson(x));
                if (x.to == me.id) {
                    x.read = true;
                }
            }
        }
        return Json.msg("type", "conversation", "user", other, "messages", list);
    }

    private JsonObject conversationList(State.User me) {
        Map<Long, State.Message> last = new LinkedHashMap<>();
        Map<Long, Integer> unread = new LinkedHashMap<>();
        int total = 0;
        for (State.Message x : state.messages) {
            if ((x.from == me.id || x.to == me.id) && !x.hiddenFor.contains(me.id)) {
                long other = x.from == me.id ? x.to : x.from;
                last.remove(other);
                last.put(other, x);
                if (x.to == me.id && !x.read) {
                    unread.merge(other, 1, Integer::sum);
                    total++;
                }
            }
        }
        JsonArray list = new JsonArray();
        List<Long> partners = new ArrayList<>(last.keySet());
        for (int i = partners.size() - 1; i >= 0; i--) {
            State.Message x = last.get(partners.get(i));
            State.User u = state.user(partners.get(i));
            if (u != null) {
                list.add(Json.msg("user", state.userJson(u, me), "system", false, "timestampLong", x.time,
                        "lastMsgSender", x.from, "unread", unread.getOrDefault(u.id, 0), "lastMstText", x.text,
                        "lastMessageID", x.id, "lastMsgTimestampNum", x.time));
            }
        }
        return Json.msg("type", "conversationList", "conversations", list, "unread", total);
    }

    private void imagePermission(Session s, State.User me, JsonObject m) {
        long other = Json.lng(m, "userId", 0);
        boolean granted = Json.bool(m, "granted", false);
        if (Json.bool(m, "always", true) || !granted) {
            me.imagePermission.put(other, granted);
        }
        for (State.Message x : between(me.id, other)) {
            if (x.to == me.id && x.imageUrl != null && x.imageAccepted == null) {
                x.imageAccepted = granted;
            }
        }
        s.send(conversation(me, other));
        state.push(other, Json.msg("type", "refreshInbox", "from", me.id));
    }

    // ---------------------------------------------------------------- group chats

    JsonObject groupChatList(State.User me) {
        JsonArray list = new JsonArray();
        for (State.Group g : state.groups.values()) {
            if (!g.members.contains(me.id)) {
                continue;
            }
            JsonObject last = null;
            long read = g.lastRead.getOrDefault(me.id, 0L);
            int unread = 0;
            for (JsonObject x : g.messages) {
                if (!Json.bool(x, "deleted", false)) {
                    last = x;
                    if (Json.lng(x, "timestamp", 0) > read && Json.lng(x, "forUser", 0) != me.id) {
                        unread++;
                    }
                }
            }
            JsonObject muted = new JsonObject();
            List<Long> mutedIds = new ArrayList<>();
            for (Map.Entry<Long, Long> e : g.mutedUntil.entrySet()) {
                if (e.getValue() > System.currentTimeMillis()) {
                    muted.addProperty(String.valueOf(e.getKey()), e.getValue());
                    mutedIds.add(e.getKey());
                }
            }
            list.add(Json.msg("groupChatId", g.id, "groupName", g.name, "creatorId", g.creator, "timestamp", g.created,
                    "lastMessageTimestamp", last == null ? g.created : Json.lng(last, "timestamp", 0),
                    "lastMessageText", last == null ? "" : Json.str(last, "text", ""),
                    "lastMessageSender", last == null ? 0 : Json.lng(last, "forUser", 0),
                    "lastMessageId", last == null ? 0 : Json.lng(last, "id", 0), "unreadCount", unread,
                    "memberIds", g.members, "adminIds", g.admins, "mutedIds", mutedIds, "mutedUntil", muted));
        }
        return Json.msg("type", "groupChatList", "groups", list);
    }

    private void pushGroupList(State.Group g) {
        for (Long uid : g.members) {
            state.push(uid, groupChatList(state.user(uid)));
        }
    }

    private State.Group group(Session s, State.User me, JsonObject m) {
        State.Group g = state.groups.get(Json.lng(m, "groupChatId", 0));
        if (g == null || !g.members.contains(me.id)) {
            Handlers.error(s, Json.str(m, "type", ""), 404, "unknown group chat");
            return null;
        }
        return g;
    }

    private void groupAdmin(Session s, State.User me, JsonObject m, java.util.function.Consumer<State.Group> change) {
        State.Group g = group(s, me, m);
        if (g == null) {
            return;
        }
        if (!g.admins.contains(me.id)) {
            Handlers.error(s, Json.str(m, "type", ""), 403, "not an admin");
            return;
        }
        change.accept(g);
        pushGroupList(g);
    }

    private void groupCreate(Session s, State.User me, JsonObject m) {
        State.Group g = new State.Group();
        g.id = state.nextId();
        g.name = Json.str(m, "groupName", Json.str(m, "name", ""));
        g.creator = me.id;
        g.members.add(me.id);
        g.admins.add(me.id);
        for (JsonElement e : arr(m, "memberIds")) {
            if (state.user(e.getAsLong()) != null) {
                g.members.add(e.getAsLong());
            }
        }
        state.groups.put(g.id, g);
        pushGroupList(g);
    }

    private void groupMessages(Session s, State.User me, JsonObject m) {
        State.Group g = group(s, me, m);
        if (g != null) {
            JsonArray list = new JsonArray();
            for (JsonObject x : g.messages) {
                if (!Json.bool(x, "deleted", false)) {
                    list.add(x);
                }
            }
            g.lastRead.put(me.id, System.currentTimeMillis());
            s.send(Json.msg("type", "groupChatMessages", "groupChatId", g.id, "messages", list));
        }
    }

    private void groupMessage(Session s, State.User me, JsonObject m) {
        State.Group g = group(s, me, m);
        if (g == null) {
            return;
        }
        long muted = g.mutedUntil.getOrDefault(me.id, 0L);
        if (muted > System.currentTimeMillis()) {
            s.send(Json.msg("type", "groupChatMuted", "groupChatId", g.id, "mutedUntil", muted));
            return;
        }
        JsonObject x = Json.msg("id", state.nextId(), "text", Json.str(m, "text", ""), "timestamp", System.currentTimeMillis(),
                "read", false, "forUser", me.id);
        g.messages.add(x);
        g.lastRead.put(me.id, System.currentTimeMillis());
        for (Long uid : g.members) {
            if (uid != me.id) {
                state.push(uid, Json.msg("type", "groupChatMessage", "groupChatId", g.id, "message", x));
            }
        }
    }

    private void groupDelete(Session s, State.User me, JsonObject m) {
        State.Group g = group(s, me, m);
        if (g == null) {
            return;
        }
        for (JsonObject x : g.messages) {
            if (Json.lng(x, "id", 0) == Json.lng(m, "messageId", 0)
                    && (Json.lng(x, "forUser", 0) == me.id || g.admins.contains(me.id))) {
                x.addProperty("deleted", true);
                for (Long uid : g.members) {
                    state.push(uid, Json.msg("type", "groupChatMessage", "groupChatId", g.id, "message", x));
                }
                return;
            }
        }
        Handlers.error(s, "sendGroupChatDeleteMessage", 404, "unknown message");
    }
}

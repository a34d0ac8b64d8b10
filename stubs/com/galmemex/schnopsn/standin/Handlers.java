// Stand-in for the game's server: the dispatch table from message type to handler, plus logon,
// account and user-list requests. Every reply is built from what State holds.
package com.galmemex.schnopsn.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes each incoming JSON message by its "type" field to a handler from one table, all while
 * holding the lock on the shared State. A message carrying a messageidentifier is acked first, and
 * the ping and wsrebind types stop there. Handlers registered with on need a logged-on user, while
 * those registered with open may run before logon. An unknown type gets a 404 error frame, a
 * missing logon gets a 401, and a RuntimeException thrown by a handler gets a 400. Logon
 * identifies the account by user id plus localref, by localref alone, or by account code.
 * confirmLogon then either asks for consent to TERMS and stops, or marks the session logged on and
 * sends logonConfirmed before handing on to Social, Games and Economy. Every presence change ends
 * in pushUsersOnline. It sends each logged-on session the online list, minus the viewer and anyone
 * ignored in either direction. It also sends a RealtimePresence frame for each watched id whose
 * status differs from the one last sent.
 */
class Handlers {

    interface Handler {
        void handle(Session s, State.User me, JsonObject m);
    }

    final State state;
    private final Map<String, Handler> table = new HashMap<>();
    /** Types a client may send before it is bound to a user. */
    private final Set<String> beforeLogon = new HashSet<>();
    /** Types that carry no request (keep-alives); acked and dropped. */
    private final Set<String> silent = Set.of("ping", "wsrebind");
    /** Config keys (remote settings) of the client features the stand-in serves. */
    private static final List<String> FEATURES = List.of("showWheel", "groupChatEnabled", "enableDailyChallenge", "showNearby");
    /** Version of the terms of use; a user who has not accepted it is asked (consentRequest) after logon. */
    static final String TERMS = "2026-12";
    Social social;
    Competition competition;
    Economy economy;
    Teams teams;
    Games games;

    Handlers(State state) {
        this.state = state;
        open("quickLogon", this::quickLogon);
        open("confirmLogon", this::confirmLogon);
        open("bind", this::bind);
        open("sendCheckMail", this::checkMail);
        open("sendCheckPassword", this::checkPassword);
        // No mail goes out from the stand-in: the reset code the mail would carry is recorded for the
        // account (and logged as the mail); it passes the password checks until the password changes.
        open("sendResetPassword", (s, me, m) -> {
            State.User u = state.user(Json.lng(m, "mailUid", 0));
            if (u == null) {
                u = state.byMail(Json.str(m, "email", null));
            }
            if (u != null) {
                String code = state.uniqueCode(8);
                state.passwordResets.add(Json.msg("user", u.id, "email", u.email, "code", code, "hash", sha256(code),
                        "timestamp", System.currentTimeMillis()));
                StandInServer.log("mail to " + u.email + ": your password reset code is " + code);
            }
        });
        open("sendAppleIDAvailableCheck", (s, me, m) -> nativeCheck(s, m, 1));
        open("sendGoogleIDAvailableCheck", (s, me, m) -> nativeCheck(s, m, 2));
        open("sendPasswordChange", this::passwordChange);
        on("logOff", this::logOff);
        on("sendDisconnectAccount", (s, me, m) -> state.nativeIds.values().removeIf(id -> id == me.id));
        on("sendDeleteUser", this::deleteUser);
        on("sendWoohooEnabledRequest", (s, me, m) -> rename(me, Json.str(m, "name", null)));
        on("sendLeaveAppWithPhoneCall", (s, me, m) -> setAway(me, Json.bool(m, "leaving", false) ? "phone" : null));
        on("sendOfflineGameEnter", (s, me, m) -> setAway(me, Json.str(m, "label", "offline")));
        on("sendOfflineGameLeave", (s, me, m) -> setAway(me, null));
        on("sendRateApp", (s, me, m) -> {
            me.appRating = (int) Json.lng(m, "rate", 0);
            me.appRatedInStore = Json.bool(m, "toStore", false);
        });
        on("sendCalculateExtendedStatsRequest", (s, me, m) -> s.send(Json.msg("type", "userDetails", "details", details(me, me))));
        on("poll", this::poll);
        on("userList", (s, me, m) -> s.send(usersOnline(me)));
        on("userSearch", this::userSearch);
        on("userDetails", this::userDetails);
        on("sendRateUser", this::rateUser);
        // The moves of a finished online bummerl (Games records them); absent = no replay.
        on("sendGameReplayRequest", (s, me, m) -> s.send(Json.msg("type", "gameReplay", "requestId", Json.lng(m, "requestId", 0),
                "bummerlId", Json.lng(m, "bummerlId", 0), "gamehist", state.finished.stream()
                        .filter(f -> Json.lng(f, "bummerl", 0) == Json.lng(m, "bummerlId", 0))
                        .map(f -> Json.str(f, "gamehist", null)).findFirst().orElse(null))));
        on("sendImpersonate", this::impersonate);
        on("sendDeleteProfilePicture", (s, me, m) -> {
            me.profileUrl = null;
            s.send(Json.msg("type", "refreshUserDetails", "user", state.userJson(me, me)));
        });
        on("updatePollLocation", (s, me, m) -> {
            me.latitude = Json.dbl(m, "latitude", Double.NaN);
            me.longitude = Json.dbl(m, "longitude", Double.NaN);
        });
        on("notifyLocationSharingDisabled", (s, me, m) -> {
            me.latitude = Double.NaN;
            me.longitude = Double.NaN;
        });
        social = new Social(this);
        social.register();
        competition = new Competition(this);
        competition.register();
        economy = new Economy(this);
        economy.register();
        teams = new Teams(this);
        teams.register();
        games = new Games(this);
        games.register();
        open("realtime", this::realtime);
        on("sendReportUser", (s, me, m) -> {
            State.User u = state.user(Json.lng(m, "userId", 0));
            if (u == null) {
                error(s, "sendReportUser", 404, "unknown user");
            } else {
                state.reports.add(Json.msg("by", me.id, "user", u.id, "reason", Json.str(m, "reason", "OTHER"),
                        "text", Json.str(m, "text", ""), "timestamp", System.currentTimeMillis()));
            }
        });
    }

    void on(String type, Handler h) {
        table.put(type, h);
    }

    private void open(String type, Handler h) {
        table.put(type, h);
        beforeLogon.add(type);
    }

    void received(Session s, JsonObject m) {
        synchronized (state) {
            if (!state.sessions.contains(s)) {
                state.sessions.add(s);
            }
            String type = Json.str(m, "type", "");
            String id = Json.str(m, "messageidentifier", null);
            if (id != null && !id.isEmpty()) {
                s.send(Json.msg("type", "ack", "id", id));
            }
            if (silent.contains(type)) {
                return;
            }
            StandInServer.log("<- " + s.userId + " " + Session.abbreviate(m.toString()));
            Handler h = table.get(type);
            State.User me = s.loggedOn ? state.user(s.userId) : null;
            if (h == null) {
                error(s, type, 404, "unknown request");
            } else if (me == null && !beforeLogon.contains(type)) {
                error(s, type, 401, "not logged on");
            } else {
                try {
                    h.handle(s, me, m);
                } catch (RuntimeException e) {
                    StandInServer.log("handler " + type + " failed: " + e);
                    error(s, type, 400, String.valueOf(e.getMessage()));
                }
            }
        }
    }

    void closed(Session s) {
        synchronized (state) {
            boolean wasOnline = s.loggedOn;
            state.sessions.remove(s);
            if (wasOnline && !state.isOnline(s.userId)) {
                games.left(s.userId);
                pushUsersOnline();
            }
        }
    }

    static void error(Session s, String response, int code, String message) {
        s.send(Json.msg("type", "error", "response", response, "code", code, "message", message));
    }

    // ---------------------------------------------------------------- logon

    /** The caller's account by user id + localref, by localref, or by account code. */
    private State.User findAccount(JsonObject m) {
        String localref = Json.str(m, "localref", null);
        State.User u = state.user(Json.lng(m, "userId", 0));
        if (u != null && !u.localrefs.contains(localref)) {
            u = null;
        }
        if (u == null) {
            u = state.byLocalref(localref);
        }
        String code = Json.str(m, "accountCode", "").trim();
        State.User byCode = state.byCode(code);
        if (u == null && byCode != null && code.equalsIgnoreCase(byCode.accountCode)) {
            u = byCode;
            if (localref != null && !localref.isEmpty()) {
                u.localrefs.add(localref);
            }
        }
        return u;
    }

    private void quickLogon(Session s, State.User me, JsonObject m) {
        State.User u = findAccount(m);
        s.userId = u == null ? null : u.id;
        s.send(Json.msg("type", "quickLogon", "user", u == null ? null : state.userJson(u, u)));
    }

    private void confirmLogon(Session s, State.User me, JsonObject m) {
        State.User u = findAccount(m);
        if (u == null) {
            u = state.create(Json.str(m, "playername", null), Json.str(m, "localref", null));
        }
        rename(u, Json.str(m, "playername", null));
        String mail = Json.str(m, "email", "");
        if (!mail.isEmpty() && state.byMail(mail) == null) {
            u.email = mail;
        }
        u.gender = Json.str(m, "gender", u.gender).toUpperCase();
        u.birthdate = Json.str(m, "birthday", u.birthdate);
        u.country = Json.str(m, "country", u.country).toUpperCase();
        u.region = Json.str(m, "state", u.region);
        u.language = Json.str(m, "language", u.language);
        u.os = Json.str(m, "os", u.os);
        u.version = Json.lng(m, "version", u.version);
        u.challengeEnabled = Json.bool(m, "challengeEnabled", u.challengeEnabled);
        u.chatEnabled = Json.bool(m, "chatEnabled", u.chatEnabled);
        if (Json.bool(m, "consent", false)) {
            u.consent = TERMS;
        }
        s.userId = u.id;
        if (!TERMS.equals(u.consent)) {
            // the logon waits for the consent: the box's accept answers with confirmLogon (a decline sends nothing)
            s.send(Json.msg("type", "consentRequest", "title", "Terms of use " + TERMS,
                    "text", "Please accept the terms of use (version " + TERMS + ") to play online, " + u.name + ".",
                    "link", "", "linktext", ""));
            return;
        }
        // a new account gets its start credits at its first confirmed logon
        boolean created = u.lastLogon == 0;
        u.lastLogon = System.currentTimeMillis();
        s.loggedOn = true;
        // Remote settings: switch on the client features this server answers.
        JsonArray settings = new JsonArray();
        for (String feature : FEATURES) {
            settings.add(Json.msg("key", feature, "value", "1"));
        }
        // the invite card (InviteCardPolicy): every placement is an arm; its design is the offer group "invite"
        settings.add(Json.msg("key", "inviteCard", "value",
                Json.msg("arms", List.of("after_win", "ai_win", "no_friends", "session_n")).toString()));
        long bonus = economy.logonBonus(u, created);
        JsonObject confirmed = Json.msg("type", "logonConfirmed", "user", state.userJson(u, u), "uniqueBonus", bonus,
                "dataCreditBonus", 0, "settings", settings, "askName", u.name.equals("Player" + u.id),
                "friendshipCode", u.friendCode, "accountCode", u.accountCode, "emojis", economy.emojiCatalogue(u));
        if (!u.offlineResults.isEmpty()) {
            // Players who played offline (no one here is premium) get the premium promo picture's name.
            confirmed.addProperty("premiumPromo", "premium30");
        }
        s.send(confirmed);
        s.send(Json.msg("type", "RealtimeState", "enabled", true, "minVersion", 0));
        // no link to promote: the home widget then rotates the Elo and credits views (HiscoreElement)
        s.send(Json.msg("type", "linkWidget"));
        social.afterLogon(s, u);
        pushUsersOnline();
        games.rejoined(s, u);
        economy.afterLogon(s, u);
        if (u.name.matches("(?i)(player|spieler) \\d+")) {
            // a generic name, or one refused as taken: the client opens ChangeNameBox and answers with confirmLogon
            s.send(Json.msg("type", "nameAsk"));
        }
    }

    private void bind(Session s, State.User me, JsonObject m) {
        State.User u = state.user(Json.lng(m, "userId", 0));
        if (u != null && u.localrefs.contains(Json.str(m, "localref", null))) {
            boolean wasOnline = state.isOnline(u.id);
            s.userId = u.id;
            s.loggedOn = true;
            s.send(Json.msg("type", "RealtimeState", "enabled", true, "minVersion", 0));
            if (!wasOnline) {
                pushUsersOnline();
            }
        } else {
            error(s, "bind", 401, "unknown user");
        }
    }

    private void logOff(Session s, State.User me, JsonObject m) {
        s.loggedOn = false;
        if (!state.isOnline(me.id)) {
            games.left(me.id);
        }
        pushUsersOnline();
    }

    private void rename(State.User u, String name) {
        if (name != null && name.trim().length() >= 2) {
            u.name = taken(name.trim(), u.id) ? "Player " + u.id : name.trim();
        }
    }

    /** True when another user has this name (any case). */
    boolean taken(String name, long except) {
        for (State.User o : state.users.values()) {
            if (o.id != except && o.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private void setAway(State.User me, String away) {
        me.away = away;
        pushUsersOnline();
    }

    private void checkMail(Session s, State.User me, JsonObject m) {
        String mail = Json.str(m, "email", "").trim();
        State.User u = state.byMail(mail);
        String status = !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "STATUS_MAIL_FAILED"
                : u != null ? "STATUS_MAIL_OK" : "STATUS_MAIL_NO_ACCOUNT";
        s.send(Json.msg("type", "mailChecked", "status", status, "uid", u == null ? 0 : u.id,
                "user", u == null ? null : state.userJson(u, null)));
    }

    private void checkPassword(Session s, State.User me, JsonObject m) {
        State.User u = state.user(Json.lng(m, "mailUid", 0));
        if (u == null) {
            u = state.byMail(Json.str(m, "email", null));
        }
        boolean ok = passwordMatches(u, Json.str(m, "password", ""));
        s.send(Json.msg("type", "passwordChecked", "status", ok ? "STATUS_PASS_OK" : "STATUS_PASS_WRONG",
                "localref", ok ? u.localrefs.iterator().next() : null));
    }

    private void passwordChange(Session s, State.User me, JsonObject m) {
        String localid = Json.str(m, "localid", null);
        State.User u = me != null ? me : state.byLocalref(localid);
        boolean ok = u != null && (u.passwordHash == null || passwordMatches(u, Json.str(m, "oldPassword", "")))
                && !Json.str(m, "newPassword", "").isEmpty();
        if (ok) {
            u.passwordHash = Json.str(m, "newPassword", null);
            state.passwordResets.removeIf(r -> Json.lng(r, "user", 0) == u.id);
        }
        s.send(Json.msg("type", "receivedPasswordChange", "localid", localid, "success", ok));
    }

    /** The SHA-256 (hex) of the account's password, or of a reset code sent since the last password change. */
    private boolean passwordMatches(State.User u, String hash) {
        if (u == null || hash.isEmpty()) {
            return false;
        }
        if (hash.equalsIgnoreCase(u.passwordHash)) {
            return true;
        }
        for (JsonObject r : state.passwordResets) {
            if (Json.lng(r, "user", 0) == u.id && hash.equalsIgnoreCase(Json.str(r, "hash", ""))) {
                return true;
            }
        }
        return false;
    }

    static String sha256(String text) {
        try {
            return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void nativeCheck(Session s, JsonObject m, int nativeType) {
        String token = nativeType + ":" + Json.str(m, "userToken", "");
        State.User u = state.user(state.nativeIds.get(token));
        State.User caller = state.user(s.userId);
        if (u == null && caller != null) {
            state.nativeIds.put(token, caller.id);
        }
        s.send(Json.msg("type", "receivedIDUser", "user", u == null ? null : state.userJson(u, u),
                "uuid", u == null ? null : u.localrefs.iterator().next(), "nativeid", Json.str(m, "userToken", ""),
                "nativeType", nativeType));
    }

    private void deleteUser(Session s, State.User me, JsonObject m) {
        s.send(Json.msg("type", "userDeleted"));
        games.left(me.id);
        for (State.User u : state.users.values()) {
            u.friends.remove(me.id);
            u.ignores.remove(me.id);
        }
        state.messages.removeIf(x -> x.from == me.id || x.to == me.id);
        State.Team team = teams.team(me);
        if (team != null) {
            teams.leave(team, me.id, me, "left");
        }
        for (State.Group g : state.groups.values()) {
            g.members.remove(me.id);
            g.admins.remove(me.id);
        }
        state.groups.values().removeIf(g -> g.members.isEmpty());
        for (State.Tournament t : state.tournaments.values()) {
            t.participants.remove(me.id);
        }
        state.nativeIds.values().removeIf(id -> id == me.id);
        state.users.remove(me.id);
        for (Session o : new ArrayList<>(state.sessions)) {
            if (o.userId != null && o.userId == me.id) {
                o.loggedOn = false;
                o.userId = null;
            }
        }
        pushUsersOnline();
    }

    private void impersonate(Session s, State.User me, JsonObject m) {
        String text = Json.str(m, "text", "").trim();
        State.User target = null;
        for (State.User u : state.users.values()) {
            if (text.equals(String.valueOf(u.id)) || text.equalsIgnoreCase(u.name)) {
                target = u;
            }
        }
        s.send(Json.msg("type", "receivedImpersonate", "data", target == null ? Json.msg("success", "notfound")
                : Json.msg("success", "success", "userInfo", state.userJson(target, target),
                "localref", target.localrefs.iterator().next())));
    }

    // ---------------------------------------------------------------- users

    private void poll(Session s, State.User me, JsonObject m) {
        if ("AFTERLOGON".equals(Json.str(m, "reason", ""))) {
            s.send(usersOnline(me));
        } else {
            games.poll(s, me, m);
        }
    }

    JsonObject usersOnline(State.User viewer) {
        JsonArray list = new JsonArray();
        for (State.User u : state.onlineUsers()) {
            if (u != viewer && !viewer.ignores.contains(u.id) && !u.ignores.contains(viewer.id)) {
                list.add(state.userJson(u, viewer));
            }
        }
        return Json.msg("type", "usersOnline", "users", list);
    }

    /** Sends every logged-on session its current list of the other users online, and changed presence to watchers. */
    void pushUsersOnline() {
        for (Session s : state.sessions) {
            State.User viewer = s.loggedOn ? state.user(s.userId) : null;
            if (viewer != null) {
                s.send(usersOnline(viewer));
                for (Set<Long> ids : s.watches.values()) {
                    for (Long id : ids) {
                        State.User u = state.user(id);
                        int status = u == null ? 0 : presence(u);
                        Integer sent = s.presenceSent.put(id, status);
                        if (sent != null && sent != status) {
                            s.send(Json.msg("type", "RealtimePresence", "id", id, "status", status));
                        }
                    }
                }
            }
        }
    }

    /** The status number of the realtime frames: 0 OFF, 1 ON, 2 BUSY, 4 AVAIL. */
    int presence(State.User u) {
        return List.of("OFF", "ON", "BUSY", "LOCK", "AVAIL", "CRED").indexOf(state.status(u));
    }

    private void realtime(Session s, State.User me, JsonObject m) {
        String op = Json.str(m, "op", "");
        if ("watch".equals(op)) {
            Set<Long> ids = new java.util.LinkedHashSet<>();
            JsonArray users = new JsonArray();
            if (m.has("ids") && m.get("ids").isJsonArray()) {
                for (com.google.gson.JsonElement e : m.getAsJsonArray("ids")) {
                    State.User u = state.user(e.getAsLong());
                    int status = u == null ? 0 : presence(u);
                    ids.add(e.getAsLong());
                    s.presenceSent.put(e.getAsLong(), status);
                    users.add(Json.msg("id", e.getAsLong(), "status", status));
                }
            }
            s.watches.put(Json.str(m, "scope", ""), ids);
            s.send(Json.msg("type", "RealtimeUsers", "users", users));
        } else if ("screen".equals(op)) {
            s.onlineScreen = Json.bool(m, "online", false);
        } else if ("emoji".equals(op)) {
            Long opp = me == null ? null : games.opponent(me.id, Json.lng(m, "bummerl", 0));
            if (opp != null) {
                me.emojis.computeIfPresent(Json.str(m, "emoji", ""), (k, n) -> Math.max(0, n - 1)); // a paid emoji is used up
                state.push(opp, Json.msg("type", "RealtimeEmoji", "bummerl", Json.lng(m, "bummerl", 0), "from", me.id,
                        "emoji", Json.str(m, "emoji", ""), "ts", System.currentTimeMillis()));
            }
        }
    }

    private void userSearch(Session s, State.User me, JsonObject m) {
        String text = Json.str(m, "text", "").trim().toLowerCase();
        // scope "friends" is the friend search (SearchFriendsBox): players to befriend, so not the friends already made
        boolean friendSearch = "friends".equals(Json.str(m, "scope", ""));
        List<Long> found = new ArrayList<>();
        for (State.User u : state.users.values()) {
            // the lobby's search ("Search offline players") lists only players who are not in the online list already
            if (u != me && u.name.toLowerCase().contains(text) && !(friendSearch && me.friends.contains(u.id))
                    && !u.ignores.contains(me.id) && (friendSearch || !state.isOnline(u.id))) {
                found.add(u.id);
            }
        }
        s.send(Json.msg("type", "usersOffline", "users", state.usersJson(found, me)));
    }

    private void userDetails(Session s, State.User me, JsonObject m) {
        State.User u = state.user(Json.lng(m, "userId", 0));
        if (u == null) {
            error(s, "userDetails", 404, "unknown user");
        } else if (Json.bool(m, "extended", false)) {
            s.send(Json.msg("type", "userDetails", "details", details(u, me)));
        } else {
            s.send(Json.msg("type", "userDetails", "user", state.userJson(u, me)));
        }
    }

    /** The extended profile (XMPPUserDetails keys) of u as seen by viewer. */
    JsonObject details(State.User u, State.User viewer) {
        long rank = 1;
        for (State.User o : state.users.values()) {
            if (o.elo > u.elo) {
                rank++;
            }
        }
        JsonArray ratings = new JsonArray();
        for (JsonObject r : u.ratings) {
            State.User by = state.user(Json.lng(r, "by", 0));
            if (by != null) {
                ratings.add(Json.msg("ratedBy", state.userJson(by, viewer), "id", Json.lng(r, "id", 0),
                        "rating", Json.lng(r, "rating", 0), "comment", Json.str(r, "comment", ""),
                        "timestampNumber", Json.lng(r, "timestamp", 0)));
            }
        }
        long[] vs = state.figures(u.id, viewer == null ? u.id : viewer.id);
        long[] all = state.figures(u.id, null);
        JsonObject d = Json.msg("userInfo", state.userJson(u, viewer), "extendedStats", new JsonObject(),
                "bummerlPlayed", u.played, "bummerlWon", u.won, "played", vs[0], "won", vs[1], "eloPlusMinus", vs[2],
                "creditsPlusMinus", vs[3], "worldRank", rank, "worldRankScore", u.elo, "lastLogonTime", u.lastLogon,
                "schnopserSinceLong", u.created, "topelo", all[5],
                "topelodatenumber", all[6] > 0 ? all[6] : u.created, "creditsWonTotal", all[7], "creditsWonBalance", all[3], "ratings", ratings,
                "bummerlHistoryLast", state.history(u.id, null), "bummerlHistoryVs",
                viewer == null || viewer == u ? new JsonArray() : state.history(u.id, viewer.id),
                "containsExtended", true, "allowRating", viewer != null && viewer != u,
                "allowReport", viewer != null && viewer != u, "ignore", viewer != null && viewer.ignores.contains(u.id));
        social.tournamentStats(d, u, viewer);
        return d;
    }

    private void rateUser(Session s, State.User me, JsonObject m) {
        State.User u = state.user(Json.lng(m, "userId", 0));
        if (u == null || u == me) {
            error(s, "sendRateUser", 404, "unknown user");
            return;
        }
        u.ratings.removeIf(r -> Json.lng(r, "by", 0) == me.id);
        u.ratings.add(Json.msg("id", state.nextId(), "by", me.id, "rating", Json.lng(m, "stars", 0),
                "comment", Json.str(m, "text", ""), "timestamp", System.currentTimeMillis()));
    }
}

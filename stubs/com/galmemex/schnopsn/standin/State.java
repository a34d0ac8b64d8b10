// Stand-in for the game's server: everything it knows, kept in memory (users, sessions, what clients sent).
package com.galmemex.schnopsn.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class State {

    static final long START_CREDITS = 1000;
    static final long START_ELO = 1200;
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    final Map<Long, User> users = new LinkedHashMap<>();
    final List<Session> sessions = new ArrayList<>();
    /** Direct messages in sending order. */
    final List<Message> messages = new ArrayList<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<Long, Team> teams = new LinkedHashMap<>();
    final Map<Long, Tournament> tournaments = new LinkedHashMap<>();
    /** Native (Apple/Google) sign-in tokens -> user id. */
    final Map<String, Long> nativeIds = new LinkedHashMap<>();
    /** Finished bummerls (see Games.finish), oldest first. */
    final List<JsonObject> finished = new ArrayList<>();
    /** Uploaded images by id, served at /img/<id>. */
    final Map<Long, byte[]> images = new LinkedHashMap<>();
    /** Invite shares reported by clients (/api/inviteShare). */
    final List<JsonObject> shares = new ArrayList<>();
    /** Password reset requests (sendResetPassword). */
    final List<JsonObject> passwordResets = new ArrayList<>();
    /** The special offer the server currently runs (XMPPOffer keys); none unless set. */
    JsonObject specialOffer;
    /** Player reports (sendReportUser). */
    final List<JsonObject> reports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 100001;
    private long nextId = 1;

    static class User {
        long id;
        String name;
        final Set<String> localrefs = new LinkedHashSet<>();
        String accountCode;
        String friendCode;
        String email = "";
        String passwordHash;
        String gender = "UNSPECIFIED";
        String country = "AT";
        String region = "";
        String language = "de";
        String birthdate = "1900-01-01";
        String os = "";
        long version;
        long credits = START_CREDITS;
        long elo = START_ELO;
        long played;
        long won;
        long created = System.currentTimeMillis();
        long lastLogon;
        boolean chatEnabled = true;
        boolean challengeEnabled = true;
        /** Version of the terms the user accepted (Handlers.TERMS), null = not answered yet. */
        String consent;
        /** What the user does outside online games (offline game label, phone call), null = in the lobby. */
        String away;
        String profileUrl;
        /** Credits offered while waiting for a random opponent (lobby status CRED), null when not waiting. */
        Long offeredStake;
        /** True while an online bummerl runs. */
        boolean playing;
        Long teamId;
        boolean lookingForTeam;
        String lookingForTeamText = "";
        boolean teamInvitesOff;
        double latitude = Double.NaN;
        double longitude = Double.NaN;
        final Set<Long> friends = new LinkedHashSet<>();
        final Set<Long> ignores = new LinkedHashSet<>();
        /** Users whose chat images this user accepts (true) or refused (false). */
        final Map<Long, Boolean> imagePermission = new LinkedHashMap<>();
        final List<JsonObject> creditHistory = new ArrayList<>();
        final List<JsonObject> ratings = new ArrayList<>();
        final Map<String, Integer> emojis = new LinkedHashMap<>();
        final Set<String> redeemed = new LinkedHashSet<>();
        final List<JsonObject> offlineResults = new ArrayList<>();
        int appRating;
        /** Daily-challenge tickets (only bought; the billing stand-in sells none). */
        int challengeTickets;
        boolean appRatedInStore;
    }

    static class Message {
        long id;
        long from;
        long to;
        String text;
        long time = System.currentTimeMillis();
        boolean read;
        /** 1 open, 2 accepted, 3 declined (the client's ChatInteraction values); 0 = no friend request. */
        int friendRequestStatus;
        Long tournamentId;
        String token;
        String imageUrl;
        int imageWidth;
        int imageHeight;
        Boolean imageAccepted;
        boolean redeemed;
        final Set<Long> hiddenFor = new LinkedHashSet<>();
    }

    static class Group {
        long id;
        String name;
        long creator;
        long created = System.currentTimeMillis();
        final Set<Long> members = new LinkedHashSet<>();
        final Set<Long> admins = new LinkedHashSet<>();
        final Map<Long, Long> mutedUntil = new LinkedHashMap<>();
        /** Oldest first; forUser = author. */
        final List<JsonObject> messages = new ArrayList<>();
        final Map<Long, Long> lastRead = new LinkedHashMap<>();
    }

    static class Team {
        long id;
        String name;
        String code;
        long owner;
        long created = System.currentTimeMillis();
        long balance;
        String profileUrl;
        String info = "";
        boolean allowInviteFriends = true;
        boolean searching = true;
        /** user id -> status (0 owner, 1 admin, 2 member, 4 applied). */
        final Map<Long, Integer> members = new LinkedHashMap<>();
        final Map<Long, String> applicationText = new LinkedHashMap<>();
        final Map<Long, Long> joined = new LinkedHashMap<>();
        final Map<Long, Boolean> frozen = new LinkedHashMap<>();
        final Map<Long, Long> mutedUntil = new LinkedHashMap<>();
        final Map<Long, Boolean> pushes = new LinkedHashMap<>();
        final List<JsonObject> chat = new ArrayList<>();
        final List<JsonObject> history = new ArrayList<>();
        final List<JsonObject> credits = new ArrayList<>();
        /** Open invitations: invite id -> invited user. */
        final Map<Long, JsonObject> invites = new LinkedHashMap<>();
    }

    static class Tournament {
        long id;
        String name;
        long cost;
        int mode;
        int maxGames;
        int maxParticipants;
        String description = "";
        String code;
        long creator;
        long start = System.currentTimeMillis();
        long end;
        boolean allowInvites = true;
        final Set<Long> participants = new LinkedHashSet<>();
    }

    /** XMPPFinishedBummerl rows of the user, newest first; vs = only against that opponent (null = all). */
    JsonArray history(long userId, Long vs) {
        JsonArray a = new JsonArray();
        for (int i = finished.size() - 1; i >= 0 && a.size() < 50; i--) {
            JsonObject f = finished.get(i);
            int me = side(f, userId);
            User opp = me < 0 ? null : user(f.getAsJsonArray("players").get(1 - me).getAsLong());
            if (opp == null || (vs != null && opp.id != vs)) {
                continue;
            }
            long id = Json.lng(f, "bummerl", 0);
            a.add(Json.msg("opponent", userJson(opp, user(userId)), "myPoints", f.getAsJsonArray("points").get(me),
                    "oppPoints", f.getAsJsonArray("points").get(1 - me), "eloMine", f.getAsJsonArray("elo").get(me),
                    "eloChangeMine", f.getAsJsonArray("eloChange").get(me), "creditChange", f.getAsJsonArray("creditChange").get(me),
                    "myIndex", me, "bummerlid", id, "replayAvailable", f.has("gamehist"),
                    "tournamentID", Json.lng(f, "tournament", 0), "dateLong", Json.lng(f, "date", 0)));
        }
        return a;
    }

    /** The side (0 or 1) of the user in this finished bummerl, -1 when he did not play in it. */
    static int side(JsonObject f, long userId) {
        JsonArray p = f.getAsJsonArray("players");
        return p.get(0).getAsLong() == userId ? 0 : p.get(1).getAsLong() == userId ? 1 : -1;
    }

    /**
     * Figures of the user's finished bummerls (only those against vs, when not null): played, won, Elo
     * change, credit change, credits won, the highest Elo reached, the date it was reached (0: the start Elo)
     * and the credits played for (won and lost).
     */
    long[] figures(long userId, Long vs) {
        long[] x = {0, 0, 0, 0, 0, START_ELO, 0, 0};
        for (JsonObject f : finished) {
            int i = side(f, userId);
            if (i < 0 || (vs != null && side(f, vs) != 1 - i)) {
                continue;
            }
            long credits = f.getAsJsonArray("creditChange").get(i).getAsLong();
            long elo = f.getAsJsonArray("elo").get(i).getAsLong();
            x[0]++;
            x[1] += Json.lng(f, "winner", -1) == i ? 1 : 0;
            x[2] += f.getAsJsonArray("eloChange").get(i).getAsLong();
            x[3] += credits;
            x[4] += Math.max(0, credits);
            x[7] += Math.abs(credits);
            if (elo > x[5]) {
                x[5] = elo;
                x[6] = Json.lng(f, "date", 0);
            }
        }
        return x;
    }

    long nextId() {
        return nextId++;
    }

    User create(String name, String localref) {
        User u = new User();
        u.id = nextUserId++;
        u.name = name == null || name.trim().length() < 2 ? "Player" + u.id : name.trim();
        if (localref != null && !localref.isEmpty()) {
            u.localrefs.add(localref);
        }
        u.friendCode = uniqueCode(6);
        u.accountCode = uniqueCode(8);
        users.put(u.id, u);
        u.creditHistory.add(Json.msg("balance", u.credits, "creditChange", u.credits, "comment", "START",
                "timestampNum", u.created));
        StandInServer.log("new user " + u.id + " " + u.name + " code " + u.friendCode);
        return u;
    }

    String uniqueCode(int length) {
        while (true) {
            StringBuilder b = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            String code = b.toString();
            if (byCode(code) == null && teamByCode(code) == null && tournamentByCode(code) == null) {
                return code;
            }
        }
    }

    User user(Long id) {
        return id == null ? null : users.get(id);
    }

    User byLocalref(String localref) {
        for (User u : users.values()) {
            if (localref != null && u.localrefs.contains(localref)) {
                return u;
            }
        }
        return null;
    }

    /** The user with this friendship code or account code (case-insensitive). */
    User byCode(String code) {
        String c = code == null ? "" : code.trim().toUpperCase();
        for (User u : users.values()) {
            if (!c.isEmpty() && (c.equals(u.friendCode) || c.equals(u.accountCode))) {
                return u;
            }
        }
        return null;
    }

    User byMail(String mail) {
        for (User u : users.values()) {
            if (mail != null && !mail.trim().isEmpty() && mail.trim().equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    Team teamByCode(String code) {
        for (Team t : teams.values()) {
            if (code != null && code.trim().equalsIgnoreCase(t.code)) {
                return t;
            }
        }
        return null;
    }

    Tournament tournamentByCode(String code) {
        for (Tournament t : tournaments.values()) {
            if (code != null && code.trim().equalsIgnoreCase(t.code)) {
                return t;
            }
        }
        return null;
    }

    List<Session> sessionsOf(long userId) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (s.loggedOn && s.userId != null && s.userId == userId) {
                list.add(s);
            }
        }
        return list;
    }

    /** Sends a message to every live connection of the user (dropped when there is none). */
    void push(long userId, JsonObject message) {
        for (Session s : sessionsOf(userId)) {
            s.send(message);
        }
    }

    boolean isOnline(long userId) {
        return !sessionsOf(userId).isEmpty();
    }

    /** The logged-on users, each once, in logon order. */
    List<User> onlineUsers() {
        Set<Long> ids = new LinkedHashSet<>();
        for (Session s : sessions) {
            if (s.loggedOn && s.userId != null) {
                ids.add(s.userId);
            }
        }
        List<User> list = new ArrayList<>();
        for (Long id : ids) {
            list.add(users.get(id));
        }
        return list;
    }

    String status(User u) {
        if (!isOnline(u.id)) {
            return "OFF";
        }
        if (u.away != null || u.playing) {
            return "BUSY";
        }
        if (u.offeredStake != null) {
            // waiting for an opponent: with a stake a credits offer, else available to play at once
            return u.offeredStake > 0 ? "CRED" : "AVAIL";
        }
        return "ON";
    }

    /** A user as the client's XMPPUser reads it, seen by viewer (null = nobody in particular). */
    JsonObject userJson(User u, User viewer) {
        JsonObject o = Json.msg("id", u.id, "name", u.name, "elo", u.elo, "credits", u.credits,
                "version", u.version, "human", true, "challengeEnabled", u.challengeEnabled,
                "chatEnabled", u.chatEnabled, "played", u.played, "lastLogonTime", u.lastLogon,
                "gender", u.gender, "country", u.country, "state", u.region, "birthdatestr", u.birthdate,
                "status", status(u), "stars", 0, "center", true, "gca", true,
                "team", u.teamId == null ? 0 : u.teamId, "lookingForTeam", u.lookingForTeam,
                "teamInvitesOff", u.teamInvitesOff, "challengeTickets", u.challengeTickets,
                "creditsStake", u.offeredStake == null ? 0 : u.offeredStake);
        Competition.achievements(this, u, o);
        if (u.profileUrl != null) {
            o.addProperty("profile_url", u.profileUrl);
        }
        if (!Double.isNaN(u.latitude)) {
            o.addProperty("latitude", u.latitude);
            o.addProperty("longitude", u.longitude);
        }
        if (viewer != null) {
            o.addProperty("friend", viewer.friends.contains(u.id) ? 1 : 0);
            o.addProperty("ignore", viewer.ignores.contains(u.id));
            o.addProperty("ignoring", viewer.ignores.contains(u.id));
            o.addProperty("ignoredBy", u.ignores.contains(viewer.id));
            if (viewer == u) {
                o.addProperty("mail", u.email);
            }
        }
        return o;
    }

    JsonArray usersJson(Iterable<Long> ids, User viewer) {
        JsonArray a = new JsonArray();
        for (Long id : ids) {
            User u = users.get(id);
            if (u != null) {
                a.add(userJson(u, viewer));
            }
        }
        return a;
    }

    /** Changes the credits, records the history line and tells the user (creditChange). */
    void credit(User u, long delta, String reason, JsonObject emoji) {
        credit(u, delta, reason, emoji, null, 0);
    }

    /** The same, naming the product that caused it and the credits offered for doubling it (0 = none). */
    void credit(User u, long delta, String reason, JsonObject emoji, String product, long doubleOffer) {
        u.credits += delta;
        u.creditHistory.add(Json.msg("balance", u.credits, "creditChange", delta, "comment", reason,
                "timestampNum", System.currentTimeMillis()));
        JsonObject m = Json.msg("type", "creditChange", "user", userJson(u, u), "credits", delta, "reason", reason,
                "product", product);
        if (doubleOffer > 0) {
            m.addProperty("doubleOffer", doubleOffer);
        }
        if (emoji != null) {
            m.add("emoji", emoji);
        }
        push(u.id, m);
    }
}

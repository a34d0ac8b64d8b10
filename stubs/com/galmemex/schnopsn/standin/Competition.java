// Stand-in for the game's server: rankings, credit history, tournaments and daily challenges, all
// answered from stored state (the wheel, shop and offers are in Economy).
package com.galmemex.schnopsn.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

class Competition {

    /** The challenge kinds the stand-in hands out: type, description, target, reward. */
    private static final Object[][] CHALLENGES = {
            {"playGames", "Play %s games", 3, 100},
            {"winGames", "Win %s games", 2, 150},
            {"playGames", "Play %s games", 5, 200},
            {"winGames", "Win %s games", 4, 300},
    };

    /** Shares of the entry fees (percent) for ranks 1..3. */
    private static final long[] PRIZES = {50, 30, 20};

    private final Handlers h;
    private final State state;
    /** Per user: the daily challenges handed out, newest last. */
    private final Map<Long, List<JsonObject>> challenges = new LinkedHashMap<>();

    Competition(Handlers h) {
        this.h = h;
        this.state = h.state;
        weekly();
    }

    /** The server's own open tournament of the week (entry fee in credits, prizes from the pot). */
    private void weekly() {
        State.Tournament t = new State.Tournament();
        t.id = state.nextId();
        t.name = "Weekly Cup";
        t.cost = 100;
        t.mode = 1;
        t.maxGames = 20;
        t.description = "Open to everyone; the best three share the entry fees.";
        t.end = t.start + 7 * 86400000L;
        state.tournaments.put(t.id, t);
    }

    void register() {
        h.on("sendRankingListRequest", this::ranking);
        h.on("sendCreditHistoryRequest", (s, me, m) -> {
            JsonArray list = new JsonArray();
            for (int i = me.creditHistory.size() - 1; i >= 0; i--) {
                list.add(me.creditHistory.get(i));
            }
            s.send(Json.msg("type", "creditHistory", "entries", list));
        });
        h.on("sendTournamentListRequest", (s, me, m) -> s.send(tournaments(me)));
        h.on("sendTournamentJoin", (s, me, m) -> join(s, me, state.tournaments.get(Json.lng(m, "tournamentId", 0))));
        h.on("sendTournamentJoinCode", (s, me, m) -> join(s, me, state.tournamentByCode(Json.str(m, "code", ""))));
        h.on("sendTournamentCreate", this::createTournament);
        h.on("sendTournamentInvite", (s, me, m) -> {
            State.Tournament t = state.tournaments.get(Json.lng(m, "tournamentId", 0));
            if (t == null) {
                s.send(Json.msg("type", "tournamentJoinError", "message", "TOURNCLOSED"));
                return;
            }
            JsonElement ids = m.get("userIds");
            for (JsonElement e : ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
                if (state.user(e.getAsLong()) != null) {
                    h.social.notify(me, e.getAsLong(), t.name + (t.code != null ? " (" + t.code + ")" : ""), t.id);
                }
            }
        });
        h.on("tournametQueryTournamentDetails", (s, me, m) -> s.send(Json.msg("type", "tournamentRank", "data",
                detail(me, Json.lng(m, "tournamentId", 0)))));
        h.on("tournametQueryTournamentGames", (s, me, m) -> s.send(Json.msg("type", "tournamentRank", "data",
                games(me, Json.lng(m, "tournamentId", 0)))));
        for (String type : new String[] {"getDailyChallengeStatus", "checkUnclaimedChallenges", "ensureDailyChallengeAssigned",
                "forceNewDailyChallenge", "useChallengeTicket", "claimDailyChallengeReward", "rerollDailyChallenge",
                "getChallengeHistory", "updateChallengeProgress"}) {
            h.on(type, (s, me, m) -> s.send(Json.msg("type", "dailyChallengeResult", "requestId", Json.lng(m, "requestId", 0),
                    "body", daily(type, me, m))));
        }
        h.on("sendRedeemLevel", (s, me, m) -> me.redeemed.add(Json.str(m, "levelType", "") + "x" + Json.lng(m, "level", 0)));
    }

    static String today() {
        return LocalDate.now(ZoneId.systemDefault()).toString();
    }

    // ---------------------------------------------------------------- rankings

    private long dayStart() {
        return LocalDate.now(ZoneId.systemDefault()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private ToLongFunction<State.User> score(String type) {
        long since = dayStart();
        switch (type) {
            case "credits":
                return u -> u.credits;
            case "daily":
                return u -> count(u.id, since, true);
            case "creditsdaily":
                return u -> u.creditHistory.stream().filter(e -> Json.lng(e, "timestampNum", 0) >= since
                        && !"START".equals(Json.str(e, "comment", ""))).mapToLong(e -> Json.lng(e, "creditChange", 0)).sum();
            case "levels":
                return u -> u.won;
            default:
                return u -> u.elo;
        }
    }

    /** The online bummerls the user played (or won) since the given time. */
    private long count(long uid, long since, boolean wonOnly) {
        long n = 0;
        for (JsonObject f : state.finished) {
            int i = State.side(f, uid);
            if (i >= 0 && Json.lng(f, "date", 0) >= since && (!wonOnly || Json.lng(f, "winner", -1) == i)) {
                n++;
            }
        }
        return n;
    }

    private void ranking(Session s, State.User me, JsonObject m) {
        String type = Json.str(m, "rankingType", "world");
        if ("teams".equals(type)) {
            s.send(h.teams.topTeams());
            return;
        }
        ToLongFunction<State.User> score = score(type);
        List<State.User> all = new ArrayList<>(state.users.values());
        all.sort(Comparator.comparingLong(score).reversed().thenComparingLong(u -> u.id));
        long max = Json.lng(m, "maxRank", 100);
        JsonArray list = new JsonArray();
        JsonArray friends = new JsonArray();
        long myRank = 0;
        for (int i = 0; i < all.size(); i++) {
            State.User u = all.get(i);
            JsonObject row = Json.msg("user", state.userJson(u, me), "rank", i + 1, "score", score.applyAsLong(u));
            if (i < max) {
                list.add(row);
            }
            if (u == me) {
                myRank = i + 1;
            }
            if (u == me || me.friends.contains(u.id)) {
                friends.add(Json.msg("user", row.get("user"), "rank", friends.size() + 1, "score", score.applyAsLong(u)));
            }
        }
        s.send(Json.msg("type", "rankingList", "rankingType", type, "list", list, "myRank", myRank,
                "myScore", score.applyAsLong(me), "friends", friends));
    }

    // ---------------------------------------------------------------- tournaments

    /** Per participant of the tournament: [played, won, scoreplus, scoreminus, won to nil, lost to nil], from the finished bummerls. */
    private Map<Long, long[]> results(State.Tournament t) {
        Map<Long, long[]> r = new LinkedHashMap<>();
        for (Long uid : t.participants) {
            r.put(uid, new long[6]);
        }
        for (JsonObject f : state.finished) {
            if (Json.lng(f, "tournament", 0) != t.id) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                long[] x = r.computeIfAbsent(f.getAsJsonArray("players").get(i).getAsLong(), k -> new long[6]);
                long mine = f.getAsJsonArray("points").get(i).getAsLong();
                long other = f.getAsJsonArray("points").get(1 - i).getAsLong();
                x[0]++;
                x[1] += Json.lng(f, "winner", -1) == i ? 1 : 0;
                x[2] += mine;
                x[3] += other;
                x[4] += other == 0 ? 1 : 0;
                x[5] += mine == 0 ? 1 : 0;
            }
        }
        return r;
    }

    /** XMPPResult rows sorted by score (won games points minus lost), rank 1 first. */
    List<JsonObject> ranks(State.Tournament t, State.User viewer) {
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<Long, long[]> e : results(t).entrySet()) {
            State.User u = state.user(e.getKey());
            if (u == null) {
                continue;
            }
            long[] x = e.getValue();
            rows.add(Json.msg("userSchnopsn", u.id, "tusid", u.id, "name", u.name, "elo", u.elo, "bummerlsPlayed", x[0],
                    "bummerlsWon", x[1], "scoreplus", x[2], "scoreminus", x[3], "score", x[2] - x[3],
                    "wonschneider", x[4], "lostschneider", x[5], "userInfo", state.userJson(u, viewer)));
        }
        rows.sort(Comparator.comparingLong((JsonObject o) -> -Json.lng(o, "score", 0)).thenComparingLong(o -> -Json.lng(o, "bummerlsWon", 0)));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).addProperty("rank", i + 1);
        }
        return rows;
    }

    private JsonObject tournaments(State.User me) {
        JsonArray list = new JsonArray();
        for (State.Tournament t : state.tournaments.values()) {
            if (t.mode == 3 && !t.participants.contains(me.id) && t.creator != me.id) {
                continue;
            }
            JsonObject myRank = Json.msg("rank", -1, "bummerlsPlayed", 0);
            for (JsonObject r : ranks(t, me)) {
                if (Json.lng(r, "userSchnopsn", 0) == me.id) {
                    myRank = Json.msg("rank", Json.lng(r, "rank", -1), "bummerlsPlayed", Json.lng(r, "bummerlsPlayed", 0));
                }
            }
            State.User creator = state.user(t.creator);
            JsonObject o = Json.msg("id", t.id, "name", t.name, "cost", t.cost, "joined", t.participants.contains(me.id),
                    "round", t.id, "participants", t.participants.size(), "maxGames", t.maxGames, "myRank", myRank,
                    "startLong", t.start, "endLong", t.end, "mode", t.mode, "icon", "", "description", t.description);
            if (creator != null) {
                o.add("creatorInfo", state.userJson(creator, me));
            }
            list.add(o);
        }
        return Json.msg("type", "tournaments", "tournaments", list);
    }

    void join(Session s, State.User me, State.Tournament t) {
        String error = t == null ? "TOURNNOTFOUND" : t.end < System.currentTimeMillis() ? "TOURNCLOSED"
                : t.maxParticipants > 0 && t.participants.size() >= t.maxParticipants && !t.participants.contains(me.id) ? "TOURNFULL"
                : me.credits - h.games.staked(me.id) < t.cost && !t.participants.contains(me.id) ? "NOCREDITS" : null;
        if (error != null) {
            s.send(Json.msg("type", "tournamentJoinError", "message", error));
            return;
        }
        if (t.participants.add(me.id) && t.cost > 0) {
            state.credit(me, -t.cost, "TOURNAMENT", null);
        }
        s.send(tournaments(me));
        s.send(Json.msg("type", "tournamentJoined", "id", t.id));
    }

    private void createTournament(Session s, State.User me, JsonObject m) {
        State.Tournament t = new State.Tournament();
        t.id = state.nextId();
        t.name = Json.str(m, "name", "").trim();
        if (t.name.isEmpty()) {
            s.send(Json.msg("type", "tournamentJoinError", "message", "NONAME"));
            return;
        }
        t.cost = Math.max(0, Json.lng(m, "cost", 0));
        t.mode = (int) Json.lng(m, "mode", 3);
        t.maxGames = (int) Json.lng(m, "maxMatches", Json.lng(m, "maxGames", 0));
        t.maxParticipants = (int) Json.lng(m, "maxParticipants", 0);
        t.allowInvites = Json.bool(m, "allowInvites", true);
        t.description = Json.str(m, "description", "");
        t.creator = me.id;
        t.code = state.uniqueCode(6);
        t.end = t.start + 86400000L * Math.max(1, Json.lng(m, "durationDays", 1));
        t.participants.add(me.id);
        state.tournaments.put(t.id, t);
        s.send(Json.msg("type", "tournamentCreated", "id", t.id, "code", t.code));
        s.send(tournaments(me));
    }

    private JsonObject detail(State.User me, long tid) {
        State.Tournament t = state.tournaments.get(tid);
        JsonArray ranks = new JsonArray();
        if (t == null) {
            return Json.msg("rankingtype", "tournamentdetail", "tournamentid", tid, "ranks", ranks);
        }
        List<JsonObject> rows = ranks(t, me);
        long pot = t.cost * t.participants.size();
        for (int i = 0; i < rows.size() && i < PRIZES.length; i++) {
            ranks.add(Json.msg("rank", i + 1, "score", Json.lng(rows.get(i), "score", 0), "credits", pot * PRIZES[i] / 100));
        }
        State.User creator = state.user(t.creator);
        return Json.msg("rankingtype", "tournamentdetail", "tournamentid", t.id, "roundid", t.id, "name", t.name,
                "fee", t.cost, "type", String.valueOf(t.mode), "mode", t.mode, "maxMatches", t.maxGames,
                "maxParticipants", t.maxParticipants, "fromString", new java.util.Date(t.start).toString(),
                "toString", new java.util.Date(t.end).toString(), "bigtext", creator == null ? t.name : null, "smalltext", t.description,
                "allowInvites", t.allowInvites, "code", t.code, "creator", t.creator == me.id,
                "userid", creator == null ? 0 : creator.id, "ranks", ranks);
    }

    private JsonObject games(State.User me, long tid) {
        State.Tournament t = state.tournaments.get(tid);
        JsonArray list = new JsonArray();
        for (JsonObject f : state.finished) {
            int i = State.side(f, me.id);
            State.User opp = i < 0 ? null : state.user(f.getAsJsonArray("players").get(1 - i).getAsLong());
            if (opp == null || Json.lng(f, "tournament", 0) != tid) {
                continue;
            }
            long mine = f.getAsJsonArray("points").get(i).getAsLong();
            long other = f.getAsJsonArray("points").get(1 - i).getAsLong();
            // read with Gson into XMPPUser, whose status is the int of its STATUS_ constants
            JsonObject info = state.userJson(opp, me);
            info.addProperty("status", List.of("OFF", "ON", "BUSY", "LOCK", "AVAIL", "CRED").indexOf(state.status(opp)));
            list.add(Json.msg("bummerl", Json.lng(f, "bummerl", 0), "dateLong", Json.lng(f, "date", 0),
                    "date", new java.util.Date(Json.lng(f, "date", 0)).toString(), "mypoints", mine, "otherpoints", other,
                    "score", mine + ":" + other, "tscore", mine - other, "opponent", opp.name, "opponentid", opp.id,
                    "opponentInfo", info, "wonlost", Json.lng(f, "winner", -1) == i ? "W" : "L",
                    "eloChange", f.getAsJsonArray("eloChange").get(i).getAsLong(),
                    "creditChange", String.valueOf(f.getAsJsonArray("creditChange").get(i).getAsLong())));
        }
        return Json.msg("rankingtype", "tournamentgames", "tournament", tid, "mode", t == null ? 0 : t.mode, "type", "games",
                "bummerls", list);
    }

    /** The /api/tournamentResult reply: {my, ranks, friends}. */
    JsonObject tournamentResult(State.User me, long tid, long maxRanks, long offset) {
        State.Tournament t = state.tournaments.get(tid);
        JsonArray ranks = new JsonArray();
        JsonArray friends = new JsonArray();
        JsonObject my = null;
        if (t != null) {
            List<JsonObject> rows = ranks(t, me);
            for (int i = 0; i < rows.size(); i++) {
                JsonObject r = rows.get(i);
                long uid = Json.lng(r, "userSchnopsn", 0);
                if (i >= offset && (maxRanks <= 0 || ranks.size() < maxRanks)) {
                    ranks.add(r);
                }
                if (me != null && uid == me.id) {
                    my = r;
                }
                if (me != null && (uid == me.id || me.friends.contains(uid))) {
                    friends.add(r);
                }
            }
        }
        return Json.msg("success", t != null, "my", my, "ranks", ranks, "friends", friends);
    }

    // ---------------------------------------------------------------- achievements

    /** Per achievement type: the value needed for level 1, 2, ... (top ELO, credits won in thousands as the client reads them, bummerls won, tournament bummerls won). */
    private static final String[] ACHIEVEMENT_TYPES = {"ELO", "CREDIT", "WON", "TOURN"};
    private static final long[][] ACHIEVEMENT_LEVELS = {
            {1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000},
            {1, 2, 5, 10, 25, 50, 100},
            {10, 25, 50, 100, 250, 500, 1000},
            {5, 20, 50, 100, 250, 500}};

    /** A level of an achievement type: what it takes (target) and the credits it brings (bonus). */
    private static JsonObject achievementLevel(int type, int level) {
        long target = ACHIEVEMENT_LEVELS[type][level - 1];
        return Json.msg("type", ACHIEVEMENT_TYPES[type], "level", level, "target", target, "bonus", 100L * level,
                "heading", "Level " + level, "subheading", ACHIEVEMENT_TYPES[type] + " " + target);
    }

    /**
     * The user's achievement stats (topelo, gamblingwon, bummerlwon) and levels: per type with a level
     * the next levels first, then the level reached (the client keeps the last one per type).
     */
    static void achievements(State state, State.User u, JsonObject o) {
        long[] figures = state.figures(u.id, null);
        long tournamentWins = state.finished.stream().filter(f -> Json.lng(f, "tournament", 0) != 0 && Json.lng(f, "winner", -1) >= 0
                && f.getAsJsonArray("players").get((int) Json.lng(f, "winner", 0)).getAsLong() == u.id).count();
        long[] values = {figures[5], figures[4] / 1000, u.won, tournamentWins};
        JsonArray list = new JsonArray();
        for (int type = 0; type < values.length; type++) {
            int level = 0;
            while (level < ACHIEVEMENT_LEVELS[type].length && values[type] >= ACHIEVEMENT_LEVELS[type][level]) {
                level++;
            }
            if (level > 0) {
                for (int next = level + 1; next <= ACHIEVEMENT_LEVELS[type].length; next++) {
                    list.add(achievementLevel(type, next));
                }
                list.add(achievementLevel(type, level));
            }
        }
        o.add("archievements", list);
        o.addProperty("topelo", figures[5]);
        o.addProperty("gamblingwon", figures[4]);
        o.addProperty("bummerlwon", u.won);
    }

    // ---------------------------------------------------------------- daily challenge

    private JsonObject current(State.User me, boolean forceNew) {
        List<JsonObject> list = challenges.computeIfAbsent(me.id, k -> new ArrayList<>());
        JsonObject c = list.isEmpty() ? null : list.get(list.size() - 1);
        if (c != null && !forceNew && today().equals(Json.str(c, "day", "")) && !Json.bool(c, "replaced", false)) {
            return c;
        }
        int streak = c != null && Json.bool(c, "is_completed", false)
                && LocalDate.parse(Json.str(c, "day", today())).plusDays(1).toString().equals(today())
                ? (int) Json.lng(c, "consecutive_days", 0) + 1 : 1;
        int rerolls = c != null && today().equals(Json.str(c, "day", "")) ? (int) Json.lng(c, "rerolls_left", 1) : 1;
        Object[] kind = CHALLENGES[(int) ((me.id + state.nextId()) % CHALLENGES.length)];
        long id = state.nextId();
        c = Json.msg("id", id, "user_challenge_id", id, "challenge_type", kind[0],
                "description", String.format((String) kind[1], kind[2]), "target", kind[2], "current_progress", 0,
                "reward_base_amount", kind[3], "bonus_level_percent", 0, "consecutive_days", streak,
                "expires_at", java.time.Instant.ofEpochMilli(dayStart() + 86400000L).toString(), "icon_url", "", "is_completed", false,
                "is_claimed", false, "rerolls_left", rerolls, "day", today(), "timestamp", System.currentTimeMillis());
        list.add(c);
        return c;
    }

    private JsonObject event(JsonObject c, String eventType) {
        return Json.msg("event_type", eventType, "claimed", Json.bool(c, "is_claimed", false),
                "is_claimed", Json.bool(c, "is_claimed", false), "user_challenge_id", Json.lng(c, "user_challenge_id", 0),
                "challenge_id", Json.str(c, "id", ""), "challenge_description", Json.str(c, "description", ""),
                "description", Json.str(c, "description", ""), "total_steps", Json.lng(c, "target", 0),
                "current_step", Json.lng(c, "current_progress", 0), "timestamp", Json.lng(c, "timestamp", 0),
                "icon_url", "", "challenge_type", Json.str(c, "challenge_type", ""));
    }

    private JsonArray events(State.User me, boolean completedOnly, long since, long limit) {
        JsonArray a = new JsonArray();
        List<JsonObject> list = challenges.getOrDefault(me.id, new ArrayList<>());
        for (int i = list.size() - 1; i >= 0 && a.size() < limit; i--) {
            JsonObject c = list.get(i);
            boolean done = Json.bool(c, "is_completed", false);
            if ((!completedOnly || done) && Json.lng(c, "timestamp", 0) >= since) {
                a.add(event(c, done ? Json.str(c, "completed_by", "challenge_completed") : "challenge_assigned"));
            }
        }
        return a;
    }

    /**
     * Counts the online bummerls played (or won) since the challenge was handed out towards it; a
     * game the client reports (updateChallengeProgress) is one of these, so it is not added again.
     */
    private void progress(State.User me, JsonObject c) {
        if (Json.bool(c, "is_completed", false)) {
            return;
        }
        long n = count(me.id, Json.lng(c, "timestamp", 0), "winGames".equals(Json.str(c, "challenge_type", "")));
        long p = Math.min(Json.lng(c, "target", 0), Math.max(Json.lng(c, "current_progress", 0), n));
        c.addProperty("current_progress", p);
        c.addProperty("is_completed", p >= Json.lng(c, "target", 0));
    }

    private JsonObject daily(String type, State.User me, JsonObject m) {
        JsonObject c = current(me, "forceNewDailyChallenge".equals(type));
        progress(me, c);
        switch (type) {
            case "ensureDailyChallengeAssigned":
                return Json.msg("success", true, "challenge", c, "unclaimed_completion",
                        Json.bool(c, "is_completed", false) && !Json.bool(c, "is_claimed", false)
                                ? Json.msg("user_challenge_id", Json.lng(c, "user_challenge_id", 0)) : null);
            case "checkUnclaimedChallenges":
                return Json.msg("history", events(me, true, 0, 100));
            case "getChallengeHistory":
                return Json.msg("history", events(me, false, Json.lng(m, "since", 0), Json.lng(m, "limit", 100)));
            case "claimDailyChallengeReward":
                for (JsonObject x : challenges.getOrDefault(me.id, new ArrayList<>())) {
                    if (Json.lng(x, "user_challenge_id", -1) == Json.lng(m, "userChallengeId", 0)
                            && Json.bool(x, "is_completed", false) && !Json.bool(x, "is_claimed", false)) {
                        x.addProperty("is_claimed", true);
                        // the base and the bonus that the completed box shows: one level below the percent, at least 10
                        long base = Json.lng(x, "reward_base_amount", 0);
                        long reward = base + Math.round(base * Math.max(10, Json.lng(x, "bonus_level_percent", 0) - 10) / 100f);
                        state.credit(me, reward, "DAILYCHALLENGE", null);
                        return Json.msg("success", true, "reward", reward);
                    }
                }
                return Json.msg("success", false, "reason", "not_claimable");
            case "rerollDailyChallenge":
                if (Json.lng(c, "rerolls_left", 0) <= 0 || Json.bool(c, "is_completed", false)) {
                    return Json.msg("success", false, "reason", "no_rerolls", "rerolls_left", Json.lng(c, "rerolls_left", 0));
                }
                c.addProperty("rerolls_left", Json.lng(c, "rerolls_left", 0) - 1);
                c.addProperty("replaced", true);
                JsonObject next = current(me, false);
                return Json.msg("success", true, "rerolls_left", Json.lng(next, "rerolls_left", 0), "challenge", next);
            case "useChallengeTicket":
                if (Json.bool(c, "is_completed", false) || me.challengeTickets <= 0) {
                    String error = me.challengeTickets <= 0 ? "no_tickets" : "already_completed";
                    return Json.msg("success", false, "error", error, "message", error, "remaining_tickets", me.challengeTickets);
                }
                me.challengeTickets--;
                c.addProperty("current_progress", Json.lng(c, "target", 0));
                c.addProperty("is_completed", true);
                c.addProperty("completed_by", "challenge_completed_with_ticket");
                return Json.msg("success", true, "message", "completed", "remaining_tickets", me.challengeTickets, "challenge", c);
            default:
                return Json.msg("success", true, "challenge", c);
        }
    }
}

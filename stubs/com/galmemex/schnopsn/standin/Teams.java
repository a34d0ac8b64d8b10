// Stand-in for the game's server: teams, team chat, team invitations, seasons and the admin chat,
// answered from stored state.
package com.galmemex.schnopsn.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Teams {

    static final int OWNER = 0;
    static final int ADMIN = 1;
    static final int MEMBER = 2;
    static final int APPLIED = 4;
    static final int NONE = 99;

    private final Handlers h;
    private final State state;
    private final Set<Long> adminRoom = new LinkedHashSet<>();
    private final List<JsonObject> adminChat = new ArrayList<>();

    /** The running season: one league whose games count in its own tournament (mode 5). */
    private final long seasonId;
    private final long leagueId;
    private final State.Tournament league = new State.Tournament();
    private final long seasonStart = System.currentTimeMillis();
    /** Teams registered for the season. */
    private final Set<Long> seasonTeams = new LinkedHashSet<>();
    private static final long SEASON_COST = 500;

    Teams(Handlers h) {
        this.h = h;
        this.state = h.state;
        seasonId = state.nextId();
        leagueId = state.nextId();
        league.id = state.nextId();
        league.name = "League 1";
        league.mode = 5;
        league.end = seasonStart + 28 * 86400000L;
        state.tournaments.put(league.id, league);
    }

    void register() {
        h.on("sendTeamStatus", (s, me, m) -> {
            State.Team t = m.has("teamId") && Json.lng(m, "teamId", 0) > 0 ? state.teams.get(Json.lng(m, "teamId", 0)) : team(me);
            s.send(teamMsg("checkTeamStatus", t, me));
        });
        h.on("sendTeamCreate", this::create);
        h.on("sendTeamApply", this::apply);
        h.on("sendTeamConfirm", (s, me, m) -> admin(s, me, m, "confirmApplication", (t, uid) -> {
            if (t.members.getOrDefault(uid, NONE) != APPLIED) {
                return "NOAPPLICATION";
            }
            if (Json.bool(m, "accept", false)) {
                join(t, uid, MEMBER, me, "joined");
            } else {
                t.members.remove(uid);
            }
            state.push(uid, teamMsg("checkTeamStatus", state.teams.get(t.id), state.user(uid)));
            return null;
        }));
        h.on("sendLeaveTeam", (s, me, m) -> {
            State.Team t = team(me);
            if (t != null) {
                leave(t, me.id, me, "left");
            }
            s.send(teamMsg("leaveTeam", null, me));
        });
        h.on("sendTeamRemove", (s, me, m) -> admin(s, me, m, "removemember", (t, uid) -> {
            if (t.members.getOrDefault(uid, NONE) <= t.members.get(me.id)) {
                return "NOTALLOWED";
            }
            leave(t, uid, me, "removed");
            state.push(uid, teamMsg("leaveTeam", null, state.user(uid)));
            return null;
        }));
        h.on("sendTeamAdmin", (s, me, m) -> owner(s, me, m, "changeadmin", (t, uid) -> {
            t.members.put(uid, Json.bool(m, "admin", false) ? ADMIN : MEMBER);
            history(t, me, uid, Json.bool(m, "admin", false) ? "admin" : "member");
            state.push(uid, season("seasonData", state.user(uid)));
            return null;
        }));
        h.on("sendTeamTransferOwner", (s, me, m) -> owner(s, me, m, "changeadmin", (t, uid) -> {
            t.members.put(uid, OWNER);
            t.members.put(me.id, ADMIN);
            t.owner = uid;
            history(t, me, uid, "owner");
            state.push(uid, season("seasonData", state.user(uid)));
            return null;
        }));
        h.on("sendTeamFreeze", (s, me, m) -> admin(s, me, m, "checkTeamStatus", (t, uid) -> {
            t.frozen.put(uid, Json.bool(m, "freeze", false));
            return null;
        }));
        h.on("sendTeamMuteMember", (s, me, m) -> admin(s, me, m, "mutemember", (t, uid) -> {
            long minutes = Json.lng(m, "minutes", 0);
            t.mutedUntil.put(uid, minutes < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + 60000L * minutes);
            return null;
        }));
        h.on("sendTeamUnmuteMember", (s, me, m) -> admin(s, me, m, "unmutemember", (t, uid) -> {
            t.mutedUntil.remove(uid);
            return null;
        }));
        h.on("sendTeamChange", (s, me, m) -> admin(s, me, m, "checkTeamStatus", (t, uid) -> {
            String name = Json.str(m, "name", "").trim();
            if (name.length() < 2 || (taken(name) && !name.equalsIgnoreCase(t.name))) {
                return "NAMETAKEN";
            }
            t.name = name;
            return null;
        }));
        h.on("sendTeamSettingsAdmin", (s, me, m) -> admin(s, me, m, "checkTeamStatus", (t, uid) -> {
            t.pushes.put(me.id, Json.bool(m, "push", true));
            t.allowInviteFriends = Json.bool(m, "allowInviteFriends", t.allowInviteFriends);
            t.searching = Json.bool(m, "searching", t.searching);
            t.info = Json.str(m, "teamInfo", t.info);
            return null;
        }));
        h.on("sendTeamSettingsUser", (s, me, m) -> member(s, me, "checkTeamStatus", t -> {
            t.pushes.put(me.id, Json.bool(m, "push", true));
            return null;
        }));
        h.on("sendTeamChat", this::chat);
        h.on("sendTeamChatDelete", (s, me, m) -> member(s, me, "chatdelete", t -> {
            for (JsonObject c : t.chat) {
                if (Json.lng(c, "chatid", 0) == Json.lng(m, "chatId", 0)
                        && (Json.lng(c, "userid", 0) == me.id || t.members.get(me.id) <= ADMIN)) {
                    c.addProperty("deleted", true);
                    return null;
                }
            }
            return "NOTFOUND";
        }));
        h.on("sendTeamElevate", (s, me, m) -> member(s, me, "elevate", t -> {
            if (t.members.get(me.id) > ADMIN) {
                return "NOTALLOWED";
            }
            for (JsonObject c : t.chat) {
                if (Json.lng(c, "chatid", 0) == Json.lng(m, "chatId", 0)) {
                    c.addProperty("elevateStatus", Json.lng(m, "level", 0));
                    return null;
                }
            }
            return "NOTFOUND";
        }));
        h.on("sendTeamHistory", (s, me, m) -> member(s, me, "teamHistory", t -> null));
        h.on("sendTeamTransferHistory", (s, me, m) -> {
            State.Team t = state.teams.get(Json.lng(m, "teamId", 0));
            JsonArray list = new JsonArray();
            if (t != null) {
                for (JsonObject e : t.history) {
                    String what = Json.str(e, "status", "");
                    if (what.equals("joined") || what.equals("left") || what.equals("removed")) {
                        list.add(e);
                    }
                }
            }
            s.send(Json.msg("type", "team", "action", "transferHistory", "teamID", Json.lng(m, "teamId", 0), "transferhistory", list));
        });
        h.on("sendTeamAddFunds", (s, me, m) -> member(s, me, "addfunds", t -> {
            long amount = Json.lng(m, "amount", 0);
            if (amount <= 0 || amount > me.credits - h.games.staked(me.id)) {
                return "NOCREDITS";
            }
            state.credit(me, -amount, "TEAM", null);
            t.balance += amount;
            t.credits.add(Json.msg("amount", amount, "balance", t.balance, "message", Json.str(m, "message", ""),
                    "userid", me.id, "userInfo", state.userJson(me, null), "timestamp", System.currentTimeMillis()));
            return null;
        }));
        h.on("sendTeamInvite", this::invite);
        h.on("sendTeamInvitesOff", (s, me, m) -> {
            me.teamInvitesOff = Json.bool(m, "off", false);
            s.send(myInvites("teaminvitesoff", me));
        });
        h.on("sendAnswerTeamInvite", this::answerInvite);
        h.on("sendMyTeamInvites", (s, me, m) -> s.send(myInvites("myinvites", me)));
        h.on("sendLookingForTeam", (s, me, m) -> {
            me.lookingForTeam = Json.bool(m, "looking", false);
            me.lookingForTeamText = Json.str(m, "text", "");
            s.send(myInvites("lookingforteam", me));
        });
        h.on("sendSearchingTeamList", (s, me, m) -> {
            JsonArray list = new JsonArray();
            for (State.Team t : state.teams.values()) {
                if (t.searching) {
                    list.add(teamJson(t, me));
                }
            }
            s.send(Json.msg("type", "teamlist", "action", "searching", "teams", list));
        });
        h.on("sendTeamSeekers", this::seekers);
        h.on("sendRankingTeamList", (s, me, m) -> s.send(topTeams()));
        h.on("sendSeasonInfo", (s, me, m) -> s.send(season("seasonData", me)));
        h.on("sendSeasonJoin", this::seasonJoin);
        h.on("sendTeamSeasonGames", (s, me, m) -> s.send(seasonGames(Json.lng(m, "teamId", 0), me)));
        h.on("sendTeamPlay", this::teamPlay);
        h.on("sendAdminChatEnter", (s, me, m) -> {
            State.Team t = team(me);
            if (t == null || t.members.get(me.id) > ADMIN) {
                s.send(Json.msg("type", "team", "action", "error", "errorCode", "NOTALLOWED"));
                return;
            }
            adminRoom.add(me.id);
            s.send(Json.msg("type", "adminChat", "chatType", "adminChatHistory", "messages", adminChat));
        });
        h.on("sendAdminChatLeave", (s, me, m) -> adminRoom.remove(me.id));
        h.on("sendAdminChatSend", (s, me, m) -> {
            State.Team t = team(me);
            if (!adminRoom.contains(me.id) || t == null) {
                s.send(Json.msg("type", "team", "action", "error", "errorCode", "NOTALLOWED"));
                return;
            }
            JsonObject c = Json.msg("message", Json.str(m, "text", ""), "userName", me.name, "teamName", t.name, "team", t.id,
                    "chatid", state.nextId(), "userInfo", state.userJson(me, null), "userid", me.id,
                    "timestamp", System.currentTimeMillis());
            adminChat.add(c);
            JsonObject push = c.deepCopy();
            push.addProperty("type", "adminChat");
            push.addProperty("chatType", "adminChatMessage");
            for (Long uid : adminRoom) {
                state.push(uid, push);
            }
        });
    }

    interface Change {
        /** Applies the change; returns an error code, or null when done. */
        String apply(State.Team t, long userId);
    }

    State.Team team(State.User me) {
        for (State.Team t : state.teams.values()) {
            if (t.members.containsKey(me.id)) {
                return t;
            }
        }
        return null;
    }

    private boolean taken(String name) {
        for (State.Team t : state.teams.values()) {
            if (t.name.equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    JsonObject teamJson(State.Team t, State.User viewer) {
        int my = viewer == null ? NONE : t.members.getOrDefault(viewer.id, NONE);
        long active = t.members.values().stream().filter(x -> x <= MEMBER).count();
        long eloSum = 0;
        JsonArray members = new JsonArray();
        JsonArray applications = new JsonArray();
        for (Map.Entry<Long, Integer> e : t.members.entrySet()) {
            State.User u = state.user(e.getKey());
            if (u == null) {
                continue;
            }
            JsonObject row = Json.msg("status", e.getValue(), "userInfo", state.userJson(u, viewer), "team", t.id,
                    "timestamp", t.joined.getOrDefault(u.id, t.created), "gamesPlayed", u.played, "totalplayed", u.played,
                    "totalwon", u.won, "message", t.applicationText.getOrDefault(u.id, ""),
                    "freeze", t.frozen.getOrDefault(u.id, false), "sendTeamStatusPushes", t.pushes.getOrDefault(u.id, true),
                    "mutedUntil", t.mutedUntil.getOrDefault(u.id, 0L));
            if (e.getValue() == APPLIED) {
                applications.add(row);
            } else {
                members.add(row);
                eloSum += u.elo;
            }
        }
        JsonObject inner = Json.msg("id", t.id, "creationUser", t.owner, "balance", t.balance, "creationTimestamp", t.created,
                "teamName", t.name, "teamCode", t.code, "profileURL", t.profileUrl == null ? "" : t.profileUrl, "allowInviteFriends", t.allowInviteFriends,
                "searchingForMembers", t.searching, "teamInfo", t.info, "nMembers", active, "activeMembers", active);
        JsonObject o = Json.msg("team", inner, "status", my, "editAllowed", my <= ADMIN ? 1 : 0,
                "averageELO", active == 0 ? 0 : eloSum / active, "adminChatAllowed", my <= ADMIN);
        if (my <= MEMBER) {
            o.add("members", members);
            o.add("applications", applications);
            o.add("chat", Json.array(t.chat.subList(Math.max(0, t.chat.size() - 100), t.chat.size())));
            o.add("history", Json.array(t.history));
            o.add("credithistory", Json.array(t.credits));
        } else {
            o.add("members", members);
        }
        return o;
    }

    /** A team reply; without a team (null) only the action is sent. */
    JsonObject teamMsg(String action, State.Team t, State.User viewer) {
        JsonObject o = t == null ? new JsonObject() : teamJson(t, viewer);
        o.addProperty("type", "team");
        o.addProperty("action", action);
        return o;
    }

    private void error(Session s, String code) {
        s.send(Json.msg("type", "team", "action", "error", "errorCode", code));
    }

    private void history(State.Team t, State.User by, long uid, String what) {
        State.User u = state.user(uid);
        t.history.add(Json.msg("status", what, "info", "", "userInfoBy", state.userJson(by, null),
                "userInfo", u == null ? state.userJson(by, null) : state.userJson(u, null), "team", t.id,
                "timestamp", System.currentTimeMillis()));
    }

    private void join(State.Team t, long uid, int status, State.User by, String what) {
        for (State.Team other : state.teams.values()) {
            if (other != t && other.members.getOrDefault(uid, NONE) == APPLIED) {
                other.members.remove(uid);
            }
        }
        t.members.put(uid, status);
        t.joined.put(uid, System.currentTimeMillis());
        State.User u = state.user(uid);
        u.teamId = t.id;
        u.lookingForTeam = false;
        history(t, by, uid, what);
        // the season's "may join / may play" for the new member (the client keeps the season it has)
        state.push(uid, season("seasonData", u));
    }

    void leave(State.Team t, long uid, State.User by, String what) {
        Integer was = t.members.remove(uid);
        State.User u = state.user(uid);
        if (u != null) {
            u.teamId = null;
        }
        if (was != null && was != APPLIED) {
            history(t, by, uid, what);
        }
        if (t.members.values().stream().noneMatch(x -> x <= MEMBER)) {
            state.teams.remove(t.id);
        } else if (was != null && was == OWNER) {
            long next = t.members.entrySet().stream().filter(e -> e.getValue() <= MEMBER)
                    .min(Comparator.comparingInt(Map.Entry::getValue)).get().getKey();
            t.members.put(next, OWNER);
            t.owner = next;
        }
    }

    /** Runs a change on a member's own team: checks membership, answers with the team and the action. */
    private void member(Session s, State.User me, String action, java.util.function.Function<State.Team, String> change) {
        State.Team t = team(me);
        if (t == null || t.members.get(me.id) > MEMBER) {
            error(s, "NOTEAM");
            return;
        }
        String err = change.apply(t);
        if (err != null) {
            error(s, err);
        } else {
            s.send(teamMsg(action, t, me));
        }
    }

    private void admin(Session s, State.User me, JsonObject m, String action, Change change) {
        member(s, me, action, t -> t.members.get(me.id) > ADMIN ? "NOTALLOWED"
                : !t.members.containsKey(Json.lng(m, "userId", 0)) && m.has("userId") ? "NOTMEMBER"
                : change.apply(t, Json.lng(m, "userId", 0)));
    }

    private void owner(Session s, State.User me, JsonObject m, String action, Change change) {
        member(s, me, action, t -> t.members.get(me.id) != OWNER ? "NOTALLOWED"
                : t.members.getOrDefault(Json.lng(m, "userId", 0), NONE) > MEMBER || Json.lng(m, "userId", 0) == me.id
                ? "NOTMEMBER" : change.apply(t, Json.lng(m, "userId", 0)));
    }

    private void create(Session s, State.User me, JsonObject m) {
        String name = Json.str(m, "name", "").trim();
        State.Team current = team(me);
        if (current != null && current.members.get(me.id) <= MEMBER) {
            error(s, "alreadymember");
        } else if (name.length() < 2 || taken(name)) {
            error(s, name.length() < 2 ? "invalidname" : "doublename");
        } else {
            State.Team t = new State.Team();
            t.id = state.nextId();
            t.name = name;
            t.code = state.uniqueCode(6);
            t.owner = me.id;
            state.teams.put(t.id, t);
            join(t, me.id, OWNER, me, "created");
            s.send(teamMsg("createTeam", t, me));
        }
    }

    private void apply(Session s, State.User me, JsonObject m) {
        State.Team t = state.teamByCode(Json.str(m, "teamCode", ""));
        State.Team current = team(me);
        if (t == null) {
            error(s, "notfound");
        } else if (current != null && current.members.get(me.id) <= MEMBER) {
            error(s, "alreadymember");
        } else {
            if (current != null) {
                current.members.remove(me.id);
            }
            t.members.put(me.id, APPLIED);
            t.applicationText.put(me.id, Json.str(m, "message", ""));
            s.send(teamMsg("applyTeam", t, me));
            for (Map.Entry<Long, Integer> e : t.members.entrySet()) {
                if (e.getValue() <= ADMIN) {
                    state.push(e.getKey(), teamMsg("checkTeamStatus", t, state.user(e.getKey())));
                }
            }
        }
    }

    // ---------------------------------------------------------------- season and league

    private boolean inSeason(State.Team t) {
        return t != null && seasonTeams.contains(t.id);
    }

    private JsonObject leagueJson(State.User viewer) {
        JsonArray teams = new JsonArray();
        for (Long id : seasonTeams) {
            if (state.teams.containsKey(id)) {
                teams.add(teamJson(state.teams.get(id), viewer));
            }
        }
        return Json.msg("id", leagueId, "tournamentID", league.id, "level", 1, "name", league.name, "teams", teams);
    }

    /** The season reply: dates, cost, the league, the viewer's league and what the viewer may do. */
    private JsonObject season(String action, State.User me) {
        State.Team t = team(me);
        boolean member = t != null && t.members.get(me.id) <= MEMBER;
        JsonArray myRanks = new JsonArray();
        if (inSeason(t)) {
            for (JsonObject r : h.competition.ranks(league, me)) {
                if (t.members.getOrDefault(Json.lng(r, "userSchnopsn", 0), NONE) <= MEMBER) {
                    myRanks.add(r);
                }
            }
        }
        JsonObject o = Json.msg("type", "season", "action", action, "current", true, "status", "RUNNING",
                "season", Json.msg("id", seasonId, "costCredits", SEASON_COST, "checkinStartNum", seasonStart,
                        "leagueStartNum", seasonStart, "leagueEndNum", league.end, "seasonName", "Season 1", "prevSeason", 0),
                "leagues", Json.array(List.of(leagueJson(me))),
                "allowJoin", member && !inSeason(t) && t.members.get(me.id) <= ADMIN,
                "allowPlay", member && inSeason(t), "myRanks", myRanks);
        if (member && inSeason(t)) {
            o.add("myLeague", leagueJson(me));
        }
        return o;
    }

    private void seasonJoin(Session s, State.User me, JsonObject m) {
        State.Team t = team(me);
        String err = t == null || t.members.get(me.id) > ADMIN || t.id != Json.lng(m, "teamId", t.id) ? "NOTALLOWED"
                : Json.lng(m, "seasonId", seasonId) != seasonId ? "norunningseason"
                : inSeason(t) ? "alreadyin" : t.balance < SEASON_COST ? "NOCREDITS" : null;
        if (err != null) {
            JsonObject e = season("error", me);
            e.addProperty("errorCode", err);
            s.send(e);
            return;
        }
        t.balance -= SEASON_COST;
        t.credits.add(Json.msg("amount", -SEASON_COST, "balance", t.balance, "message", "Season 1",
                "userid", me.id, "userInfo", state.userJson(me, null), "timestamp", System.currentTimeMillis()));
        seasonTeams.add(t.id);
        s.send(season("joinSeason", me));
    }

    /** The team of a user in the league, or null. */
    private State.Team leagueTeam(long uid) {
        State.User u = state.user(uid);
        State.Team t = u == null ? null : team(u);
        return inSeason(t) && t.members.get(uid) <= MEMBER ? t : null;
    }

    /** A league game of a member: played in the league's tournament through the online game. */
    private void teamPlay(Session s, State.User me, JsonObject m) {
        State.Team t = team(me);
        if (!inSeason(t) || t.members.get(me.id) > MEMBER || t.frozen.getOrDefault(me.id, false)) {
            JsonObject e = season("error", me);
            e.addProperty("errorCode", inSeason(t) ? "NOTALLOWED" : "norunningseason");
            s.send(e);
            return;
        }
        league.participants.add(me.id);
        JsonObject play = Json.msg("type", "sendTournamentPlay", "tournamentId", league.id, "round", league.id);
        h.received(s, play);
    }

    /** Per team of the league: [played, won, scoreplus, scoreminus], from the league's finished bummerls. */
    private Map<Long, long[]> leagueResults() {
        Map<Long, long[]> r = new java.util.LinkedHashMap<>();
        for (Long id : seasonTeams) {
            r.put(id, new long[4]);
        }
        for (JsonObject f : state.finished) {
            if (Json.lng(f, "tournament", 0) != league.id) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                State.Team t = leagueTeam(f.getAsJsonArray("players").get(i).getAsLong());
                long[] x = t == null ? null : r.get(t.id);
                if (x != null) {
                    x[0]++;
                    x[1] += Json.lng(f, "winner", -1) == i ? 1 : 0;
                    x[2] += f.getAsJsonArray("points").get(i).getAsLong();
                    x[3] += f.getAsJsonArray("points").get(1 - i).getAsLong();
                }
            }
        }
        return r;
    }

    /** The /api/leagueRanking reply: the league's teams by score (points won minus lost). */
    JsonObject leagueRanking(long tournamentId) {
        JsonArray standings = new JsonArray();
        if (tournamentId == league.id) {
            List<Map.Entry<Long, long[]>> rows = new ArrayList<>(leagueResults().entrySet());
            rows.sort(Comparator.comparingLong((Map.Entry<Long, long[]> e) -> e.getValue()[3] - e.getValue()[2])
                    .thenComparingLong(e -> -e.getValue()[1]));
            for (int i = 0; i < rows.size(); i++) {
                long[] x = rows.get(i).getValue();
                standings.add(Json.msg("rank", String.valueOf(i + 1), "teamID", rows.get(i).getKey(), "score", x[2] - x[3],
                        "bummerlsplayed", x[0], "bummerlswon", x[1], "scoreplus", x[2], "scoreminus", x[3]));
            }
        }
        return Json.msg("success", tournamentId == league.id, "standings", standings);
    }

    /** The league games of a team's members, and the members' ranks in the league. */
    private JsonObject seasonGames(long teamId, State.User viewer) {
        JsonArray games = new JsonArray();
        for (JsonObject f : state.finished) {
            JsonArray p = f.getAsJsonArray("players");
            State.Team t0 = leagueTeam(p.get(0).getAsLong());
            int i = t0 != null && t0.id == teamId ? 0 : 1;
            State.Team mine = leagueTeam(p.get(i).getAsLong());
            State.Team other = leagueTeam(p.get(1 - i).getAsLong());
            if (Json.lng(f, "tournament", 0) != league.id || mine == null || mine.id != teamId) {
                continue;
            }
            long my = f.getAsJsonArray("points").get(i).getAsLong();
            long their = f.getAsJsonArray("points").get(1 - i).getAsLong();
            games.add(Json.msg("myScore", my, "otherScore", their, "myTournamentScore", my - their,
                    "otherTournamentScore", their - my, "opponentTeam", other == null ? 0 : other.id,
                    "timestamp", Json.lng(f, "date", 0), "opponent", state.userJson(state.user(p.get(1 - i).getAsLong()), viewer),
                    "myself", state.userJson(state.user(p.get(i).getAsLong()), viewer)));
        }
        JsonArray ranks = new JsonArray();
        for (JsonObject r : h.competition.ranks(league, viewer)) {
            State.Team t = leagueTeam(Json.lng(r, "userSchnopsn", 0));
            if (t != null && t.id == teamId) {
                ranks.add(r);
            }
        }
        return Json.msg("type", "seasonGames", "myTeam", teamId, "games", games, "ranks", ranks);
    }

    private void chat(Session s, State.User me, JsonObject m) {
        State.Team t = team(me);
        if (t == null || t.members.get(me.id) > MEMBER) {
            error(s, "NOTEAM");
            return;
        }
        long muted = t.mutedUntil.getOrDefault(me.id, 0L);
        if (muted > System.currentTimeMillis()) {
            s.send(Json.msg("type", "team", "action", "error", "errorCode", "muted", "mutedUntil", muted));
            return;
        }
        JsonObject c = Json.msg("message", Json.str(m, "text", ""), "userInfo", state.userJson(me, null),
                "userid", me.id, "team", t.id, "chatid", state.nextId(), "timestamp", System.currentTimeMillis(),
                "elevateStatus", 0, "deleted", false);
        t.chat.add(c);
        for (Map.Entry<Long, Integer> e : t.members.entrySet()) {
            if (e.getKey() != me.id && e.getValue() <= MEMBER) {
                JsonObject push = c.deepCopy();
                push.addProperty("type", "teamChat");
                state.push(e.getKey(), push);
            }
        }
        s.send(teamMsg("chat", t, me));
    }

    private void invite(Session s, State.User me, JsonObject m) {
        State.Team t = team(me);
        State.User u = state.user(Json.lng(m, "userId", 0));
        String err = t == null || t.members.get(me.id) > MEMBER ? "NOTEAM"
                : t.members.get(me.id) > ADMIN && !t.allowInviteFriends ? "NOTALLOWED"
                : u == null || u.teamInvitesOff || team(u) != null && team(u).members.get(u.id) <= MEMBER ? "NOTAVAILABLE"
                : t.invites.values().stream().anyMatch(inv -> Json.lng(inv, "user", 0) == u.id) ? "alreadyinvited"
                : invitesLeft(t) <= 0 ? "NOINVITESLEFT" : null;
        if (err != null) {
            s.send(Json.msg("type", "teamlist", "action", "invite", "errorCode", err, "user", Json.lng(m, "userId", 0)));
            return;
        }
        long id = state.nextId();
        t.invites.put(id, Json.msg("id", id, "user", u.id, "from", me.id, "text", Json.str(m, "text", ""),
                "created", System.currentTimeMillis(), "expires", System.currentTimeMillis() + 7 * 86400000L));
        s.send(Json.msg("type", "teamlist", "action", "invite", "user", u.id, "invitesLeftToday", invitesLeft(t)));
    }

    private JsonArray invitesOf(State.User me) {
        JsonArray list = new JsonArray();
        for (State.Team t : state.teams.values()) {
            for (JsonObject inv : t.invites.values()) {
                State.User from = state.user(Json.lng(inv, "from", 0));
                if (Json.lng(inv, "user", 0) == me.id && Json.lng(inv, "expires", 0) > System.currentTimeMillis() && from != null) {
                    list.add(Json.msg("id", Json.lng(inv, "id", 0), "team", teamJson(t, me), "text", Json.str(inv, "text", ""),
                            "from", state.userJson(from, me), "created", Json.lng(inv, "created", 0),
                            "expires", Json.lng(inv, "expires", 0)));
                }
            }
        }
        return list;
    }

    private JsonObject myInvites(String action, State.User me) {
        State.Team t = team(me);
        return Json.msg("type", "teamlist", "action", action, "lookingForTeam", me.lookingForTeam,
                "lookingForTeamText", me.lookingForTeamText, "hasTeam", t != null && t.members.get(me.id) <= MEMBER,
                "invites", invitesOf(me), "teamInvitesOff", me.teamInvitesOff);
    }

    private void answerInvite(Session s, State.User me, JsonObject m) {
        long id = Json.lng(m, "inviteId", 0);
        boolean accept = Json.bool(m, "accept", false);
        for (State.Team t : new ArrayList<>(state.teams.values())) {
            JsonObject inv = t.invites.get(id);
            if (inv != null && Json.lng(inv, "user", 0) == me.id) {
                t.invites.remove(id);
                State.Team current = team(me);
                boolean joined = accept && (current == null || current.members.get(me.id) > MEMBER);
                if (joined) {
                    if (current != null) {
                        current.members.remove(me.id);
                    }
                    join(t, me.id, MEMBER, state.user(Json.lng(inv, "from", 0)) != null ? state.user(Json.lng(inv, "from", 0)) : me, "joined");
                }
                s.send(Json.msg("type", "teamlist", "action", "answerinvite", "accepted", joined, "team", t.id,
                        "invite", id, "askInvitesOff", !accept && !me.teamInvitesOff));
                return;
            }
        }
        s.send(Json.msg("type", "teamlist", "action", "answerinvite", "errorCode", "NOTFOUND"));
    }

    /** A team may send 10 invitations a day. */
    private static int invitesLeft(State.Team t) {
        long since = System.currentTimeMillis() - 86400000L;
        return (int) Math.max(0, 10 - t.invites.values().stream().filter(inv -> Json.lng(inv, "created", 0) > since).count());
    }

    private void seekers(Session s, State.User me, JsonObject m) {
        State.Team t = team(me);
        JsonArray players = new JsonArray();
        for (State.User u : state.users.values()) {
            State.Team ut = team(u);
            if (u.lookingForTeam && (ut == null || ut.members.get(u.id) > MEMBER)) {
                boolean invited = t != null && t.invites.values().stream().anyMatch(inv -> Json.lng(inv, "user", 0) == u.id);
                players.add(Json.msg("id", u.id, "userInfo", state.userJson(u, me), "elo", u.elo, "lang", u.language,
                        "country", u.country, "lastLogon", u.lastLogon, "since", u.created, "text", u.lookingForTeamText,
                        "games7d", 0, "invited", invited));
            }
        }
        s.send(Json.msg("type", "teamlist", "action", "seekers", "players", players, "invitesLeftToday", t == null ? 0 : invitesLeft(t)));
    }

    JsonObject topTeams() {
        List<State.Team> list = new ArrayList<>(state.teams.values());
        list.sort(Comparator.comparingLong((State.Team t) -> -Json.lng(teamJson(t, null), "averageELO", 0)).thenComparingLong(t -> t.id));
        JsonArray teams = new JsonArray();
        JsonArray toplist = new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            teams.add(teamJson(list.get(i), null));
            toplist.add(Json.msg("teamID", list.get(i).id, "position", i + 1, "rank1", 0, "rank2", 0, "rank3", 0, "top5", 0, "top10", 0));
        }
        return Json.msg("type", "teamlist", "action", "topteams", "teams", teams, "toplist", toplist);
    }
}

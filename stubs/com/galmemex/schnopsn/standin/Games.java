// Stand-in for the game's server: challenges, match making and the online bummerl between two
// clients. Deals, relays and judges each trick with the project's own mcts.GameLogic rules.
package com.galmemex.schnopsn.standin;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Pairs two online users through a direct challenge, a shared waiting list (stake, Elo range,
 * private code or tournament) or an accepted challenge, then keeps one Bummerl in running under
 * both player ids. Each move handler goes through inGame, which looks up that bummerl, runs the
 * move and, on an error text, sends the mover a fresh bummerlState. play, exchange and close
 * change the round's hands, stock, scores and hist. A round ends at 66 points, on a fold or with
 * both hands empty, and then the next round is dealt. At WIN_POINTS the bummerl is settled: Elo
 * and stake change, and the result is added to state.finished.
 */
class Games {

    static final int WIN_POINTS = 7;
    /** A turn left idle this long may be played by the server when the other side's clock runs out. */
    static final long TURN_TIMEOUT_MS = 20000;

    private final Handlers h;
    private final State state;
    private final SecureRandom random = new SecureRandom();
    /** Open challenges: challenger id -> {to, stake, revanche, friendly}. */
    private final Map<Long, JsonObject> challenges = new LinkedHashMap<>();
    /** Users waiting for an opponent: {user, minElo, maxElo, stake, code, tournament}. */
    private final List<JsonObject> waiting = new ArrayList<>();
    /** Running bummerls by player id. */
    private final Map<Long, Bummerl> running = new LinkedHashMap<>();
    /** In-game friend requests: requester -> asked user. */
    private final Map<Long, Long> friendAsks = new LinkedHashMap<>();

    static class Bummerl {
        long id;
        final long[] players = new long[2];
        final int[] points = new int[2];
        long stake;
        long tournament;
        boolean friendly;
        int starter;
        int deckSequence;
        final boolean[] chatEnabled = {true, true};
        final int[] pausesLeft = {3, 3};
        /** The side that asked to double the stake and waits for the answer, -1 = none. */
        int doubleAsker = -1;
        /** The stake was doubled once; it is not offered again in this bummerl. */
        boolean doubled;
        // the running round
        final Hand[] hands = {new Hand(), new Hand()};
        final LinkedList<Card> stock = new LinkedList<>();
        Card trumpCard;
        int trump;
        final int[] score = new int[2];
        final int[] melds = new int[2];
        final List<List<String>> won = List.of(new ArrayList<>(), new ArrayList<>());
        final List<List<String>> meldCards = List.of(new ArrayList<>(), new ArrayList<>());
        Card lead;
        int turn;
        int closer = -1;
        int atClose = -1;
        long turnSince = System.currentTimeMillis();
        final List<JsonObject> rounds = new ArrayList<>();
        /** The moves as the replay reads them (GameManagerReplay): #T_ deal, #P/#B play, #D_ draws, #S, #C, #F, #G. */
        final StringBuilder hist = new StringBuilder();
        JsonObject result;

        int side(long uid) {
            return players[0] == uid ? 0 : 1;
        }

        /** The stake may still be doubled (a credit game outside tournaments, not doubled yet). */
        boolean doublable() {
            return stake > 0 && !friendly && tournament == 0 && !doubled;
        }
    }

    Games(Handlers h) {
        this.h = h;
        this.state = h.state;
    }

    void register() {
        h.on("challenge", this::challenge);
        h.on("matchOK", this::matchOK);
        h.on("matchCancel", this::cancel);
        h.on("sendMatchCreate", this::create);
        h.on("sendMatchPrivate", this::joinPrivate);
        h.on("sendAiRevanche", (s, me, m) -> s.send(Json.msg("type", "matchFailed", "reason", "notavailable")));
        h.on("sendTournamentPlay", this::tournamentPlay);
        h.on("giveUp", this::giveUp);
        h.on("card", (s, me, m) -> inGame(s, me, m, b -> play(b, b.side(me.id), new Card(Json.str(m, "card", "")), Json.bool(m, "meld", false))));
        h.on("switchCard", (s, me, m) -> inGame(s, me, m, b -> exchange(s, b, b.side(me.id))));
        h.on("CloseDeck", (s, me, m) -> inGame(s, me, m, b -> close(s, b, b.side(me.id))));
        h.on("sendShowHand", (s, me, m) -> inGame(s, me, m, b -> {
            send(b, 1 - b.side(me.id), Json.msg("type", "chat", "message", "", "sc", true, "hand", cards(b.hands[b.side(me.id)].getCards())));
            return null;
        }));
        h.on("sendFold", (s, me, m) -> inGame(s, me, m, b -> {
            endRound(b, 1 - b.side(me.id), b.side(me.id), true);
            return null;
        }));
        h.on("sendPause", (s, me, m) -> inGame(s, me, m, b -> pause(s, b, b.side(me.id), Json.bool(m, "start", false))));
        h.on("sendDoubleStakeRequest", (s, me, m) -> inGame(s, me, m, b -> {
            if (!b.doublable()) {
                return "no stake to double";
            }
            b.doubleAsker = b.side(me.id);
            send(b, 1 - b.side(me.id), Json.msg("type", "doubleStake", "action", "opponentrequested", "newStake", b.stake * 2));
            return null;
        }));
        h.on("sendDoubleStakeResponseAccept", (s, me, m) -> inGame(s, me, m, b -> {
            long stake = b.stake * 2;
            if (b.doubleAsker != 1 - b.side(me.id)) {
                return "no double stake asked";
            }
            b.doubleAsker = -1;
            if (state.user(b.players[0]).credits < stake || state.user(b.players[1]).credits < stake) {
                return "not enough credits";
            }
            b.stake = stake;
            b.doubled = true;
            send(b, 1 - b.side(me.id), Json.msg("type", "doubleStake", "action", "opponentaccepted", "newStake", stake));
            return null;
        }));
        h.on("sendDoubleStakeResponseDecline", (s, me, m) -> inGame(s, me, m, b -> {
            if (b.doubleAsker != 1 - b.side(me.id)) {
                return "no double stake asked";
            }
            b.doubleAsker = -1;
            send(b, 1 - b.side(me.id), Json.msg("type", "doubleStake", "action", "opponentdeclined"));
            return null;
        }));
        h.on("bummerlState", (s, me, m) -> inGame(s, me, m, b -> {
            s.send(stateOf(b, b.side(me.id), false));
            return null;
        }));
        h.on("bummerlResult", (s, me, m) -> {
            for (JsonObject f : state.finished) {
                if (Json.lng(f, "bummerl", 0) == Json.lng(m, "bummerl", 0)) {
                    int i = State.side(f, me.id);
                    if (i >= 0) {
                        s.send(Json.msg("type", "bummerlResult", "result", result(f, i)));
                        return;
                    }
                }
            }
            Handlers.error(s, "bummerlResult", 404, "unknown bummerl");
        });
        h.on("gameChat", (s, me, m) -> inGame(s, me, m, b -> {
            int p = b.side(me.id);
            if (!b.chatEnabled[1 - p]) {
                return "chat disabled";
            }
            send(b, 1 - p, Json.msg("type", "chat", "message", Json.str(m, "text", ""), "sc", false));
            return null;
        }));
        h.on("sendChatEnableDuringBummerl", (s, me, m) -> inGame(s, me, m, b -> {
            b.chatEnabled[b.side(me.id)] = Json.bool(m, "enabled", true);
            send(b, 1 - b.side(me.id), Json.msg("type", "chatEnabled", "enabled", Json.bool(m, "enabled", true)));
            return null;
        }));
        h.on("sendFriendRequest", (s, me, m) -> {
            long other = Json.lng(m, "userId", 0);
            if (state.user(other) == null || state.user(other).ignores.contains(me.id)) {
                Handlers.error(s, "sendFriendRequest", 404, "user not available");
                return;
            }
            friendAsks.put(me.id, other);
            state.push(other, Json.msg("type", "gameFriend", "payload", Json.msg("type", "Addfriend", "action", "ask")));
        });
        h.on("sendFriendAnswer", (s, me, m) -> {
            long other = Json.lng(m, "userId", 0);
            State.User u = state.user(other);
            if (u == null || friendAsks.getOrDefault(other, 0L) != me.id) {
                Handlers.error(s, "sendFriendAnswer", 404, "no open friend request");
                return;
            }
            friendAsks.remove(other);
            boolean accept = Json.bool(m, "accept", false);
            if (accept) {
                me.friends.add(other);
                u.friends.add(me.id);
            }
            state.push(other, Json.msg("type", "gameFriend", "payload", Json.msg("type", "Addfriend", "action", accept ? "confirm" : "decline")));
            state.push(other, h.social.friendsList(u));
            s.send(h.social.friendsList(me));
        });
    }

    interface Move {
        /** Runs a move; returns an error text, or null when done. */
        String run(Bummerl b);
    }

    private void inGame(Session s, State.User me, JsonObject m, Move move) {
        Bummerl b = running.get(me.id);
        String err = b == null ? "no running bummerl" : move.run(b);
        if (err != null) {
            Handlers.error(s, Json.str(m, "type", ""), 409, err);
            if (b != null && running.get(me.id) == b) {
                s.send(stateOf(b, b.side(me.id), false));
            }
        }
    }

    /** The credits uid has at stake in a running bummerl: they can't be spent until it ends. */
    long staked(long uid) {
        Bummerl b = running.get(uid);
        return b == null || b.friendly ? 0 : b.stake;
    }

    /** The opponent of uid in the running bummerl with this id, or null. */
    Long opponent(long uid, long bummerlId) {
        Bummerl b = running.get(uid);
        return b == null || b.id != bummerlId ? null : b.players[1 - b.side(uid)];
    }

    // ---------------------------------------------------------------- match making

    private boolean available(State.User u, State.User asker) {
        return u != null && u != asker && state.isOnline(u.id) && !running.containsKey(u.id) && !u.ignores.contains(asker.id)
                && !asker.ignores.contains(u.id);
    }

    private void challenge(Session s, State.User me, JsonObject m) {
        State.User to = state.user(Json.lng(m, "to", 0));
        long stake = Math.max(0, Json.lng(m, "stake", 0));
        if (!available(to, me) || !to.challengeEnabled || running.containsKey(me.id) || to.credits < stake || me.credits < stake) {
            s.send(Json.msg("type", "matchFailed", "reason", "notavailable"));
            return;
        }
        boolean revanche = Json.bool(m, "revanche", false);
        boolean friendly = Json.bool(m, "friendly", false);
        if (!revanche && !friendly && to.offeredStake != null && to.offeredStake == stake) {
            // the challenged user waits for an opponent at this stake: the game starts at once
            start(to, me, stake, 0, false);
            return;
        }
        challenges.put(me.id, Json.msg("to", to.id, "stake", stake, "revanche", revanche, "friendly", friendly));
        state.push(to.id, Json.msg("type", "challenged", "from", state.userJson(me, to), "revanche", revanche, "credits", stake,
                "friendly", friendly));
        s.send(Json.msg("type", "matchStatus", "seconds", -1, "tournamentStatus", 0, "code", null, "matchType", "challenge"));
    }

    private void matchOK(Session s, State.User me, JsonObject m) {
        long from = Json.lng(m, "to", 0);
        JsonObject c = challenges.get(from);
        if (c == null || Json.lng(c, "to", 0) != me.id) {
            s.send(Json.msg("type", "matchCancelled"));
            return;
        }
        challenges.remove(from);
        State.User challenger = state.user(from);
        if (!Json.bool(m, "accept", false)) {
            state.push(from, Json.msg("type", "matchFailed", "reason", "declined"));
            return;
        }
        long stake = Json.lng(c, "stake", 0);
        if (!available(challenger, me) || running.containsKey(me.id) || challenger.credits < stake || me.credits < stake) {
            state.push(from, Json.msg("type", "matchFailed", "reason", "notavailable"));
            s.send(Json.msg("type", "matchFailed", "reason", "notavailable"));
            return;
        }
        start(challenger, me, stake, 0, Json.bool(c, "friendly", false));
    }

    private void cancel(Session s, State.User me, JsonObject m) {
        JsonObject c = challenges.remove(me.id);
        if (c != null) {
            state.push(Json.lng(c, "to", 0), Json.msg("type", "matchCancelled"));
        }
        unwait(me.id);
        s.send(Json.msg("type", "matchCancelAck"));
    }

    private void create(Session s, State.User me, JsonObject m) {
        long stake = Math.max(0, Json.lng(m, "stake", 0));
        long min = Json.lng(m, "minElo", 0);
        long max = Json.lng(m, "maxElo", Long.MAX_VALUE);
        if (me.credits < stake || running.containsKey(me.id)) {
            s.send(Json.msg("type", "matchFailed", "reason", "notavailable"));
            return;
        }
        unwait(me.id);
        if (Json.bool(m, "private", false)) {
            String code = state.uniqueCode(5);
            waiting.add(Json.msg("user", me.id, "stake", stake, "code", code));
            s.send(Json.msg("type", "matchStatus", "seconds", -1, "tournamentStatus", 0, "code", code, "matchType", "private"));
            return;
        }
        for (Iterator<JsonObject> it = waiting.iterator(); it.hasNext(); ) {
            JsonObject w = it.next();
            State.User other = state.user(Json.lng(w, "user", 0));
            if (!w.has("code") && !w.has("tournament") && Json.lng(w, "stake", 0) == stake && available(other, me)
                    && other.elo >= min && other.elo <= max && me.elo >= Json.lng(w, "minElo", 0) && me.elo <= Json.lng(w, "maxElo", 0)) {
                it.remove();
                start(other, me, stake, 0, false);
                return;
            }
        }
        waiting.add(Json.msg("user", me.id, "stake", stake, "minElo", min, "maxElo", max));
        me.offeredStake = stake;
        h.pushUsersOnline();
        s.send(Json.msg("type", "matchStatus", "seconds", 0, "tournamentStatus", 0, "code", null, "matchType", "random"));
    }

    private void joinPrivate(Session s, State.User me, JsonObject m) {
        String code = Json.str(m, "gameCode", "").trim().toUpperCase();
        for (Iterator<JsonObject> it = waiting.iterator(); it.hasNext(); ) {
            JsonObject w = it.next();
            State.User other = state.user(Json.lng(w, "user", 0));
            if (code.equals(Json.str(w, "code", null)) && available(other, me) && me.credits >= Json.lng(w, "stake", 0)) {
                it.remove();
                start(other, me, Json.lng(w, "stake", 0), 0, false);
                return;
            }
        }
        s.send(Json.msg("type", "matchFailed", "reason", "notavailable"));
    }

    private void tournamentPlay(Session s, State.User me, JsonObject m) {
        State.Tournament t = state.tournaments.get(Json.lng(m, "tournamentId", Json.lng(m, "round", 0)));
        if (t == null || !t.participants.contains(me.id) || t.end < System.currentTimeMillis()) {
            s.send(Json.msg("type", "tournamentJoinError", "message", "TOURNCLOSED"));
            return;
        }
        long played = state.finished.stream().filter(f -> Json.lng(f, "tournament", 0) == t.id && State.side(f, me.id) >= 0).count();
        if (t.maxGames > 0 && played >= t.maxGames) {
            s.send(Json.msg("type", "matchStatus", "seconds", -1, "tournamentStatus", 2, "code", null, "matchType", "tournament"));
            return;
        }
        unwait(me.id);
        for (Iterator<JsonObject> it = waiting.iterator(); it.hasNext(); ) {
            JsonObject w = it.next();
            State.User other = state.user(Json.lng(w, "user", 0));
            // league games (mode 5) are team against team
            boolean sameTeam = t.mode == 5 && other != null && other.teamId != null && other.teamId.equals(me.teamId);
            if (Json.lng(w, "tournament", 0) == t.id && available(other, me) && !sameTeam) {
                it.remove();
                start(other, me, 0, t.id, false);
                return;
            }
        }
        waiting.add(Json.msg("user", me.id, "tournament", t.id));
        s.send(Json.msg("type", "matchStatus", "seconds", -1, "tournamentStatus", 1, "code", null, "matchType", "tournament"));
    }

    /** Takes the user off the waiting list (and out of the lobby's credit offers). */
    private void unwait(long uid) {
        waiting.removeIf(w -> Json.lng(w, "user", 0) == uid);
        State.User u = state.user(uid);
        if (u != null && u.offeredStake != null) {
            u.offeredStake = null;
            h.pushUsersOnline();
        }
    }

    // ---------------------------------------------------------------- the bummerl

    private void send(Bummerl b, int side, JsonObject m) {
        state.push(b.players[side], m);
    }

    private static String shortRep(List<Card> list) {
        StringBuilder sb = new StringBuilder();
        for (Card c : list) {
            sb.append(c.getShortRep());
        }
        return sb.toString();
    }

    private static JsonArray cards(List<Card> list) {
        JsonArray a = new JsonArray();
        for (Card c : list) {
            a.add(c.getCardString());
        }
        return a;
    }

    private void start(State.User a, State.User b2, long stake, long tournament, boolean friendly) {
        challenges.remove(a.id);
        challenges.remove(b2.id);
        unwait(a.id);
        unwait(b2.id);
        Bummerl b = new Bummerl();
        b.id = state.nextId();
        b.players[0] = a.id;
        b.players[1] = b2.id;
        b.stake = stake;
        b.tournament = tournament;
        b.friendly = friendly;
        b.starter = random.nextInt(2);
        running.put(a.id, b);
        running.put(b2.id, b);
        a.playing = true;
        b2.playing = true;
        StandInServer.log("bummerl " + b.id + " " + a.name + " vs " + b2.name + " stake " + stake);
        deal(b);
        h.pushUsersOnline();
    }

    private void deal(Bummerl b) {
        List<Card> deck = new ArrayList<>();
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 5; rank++) {
                deck.add(new Card(rank, suit));
            }
        }
        Collections.shuffle(deck, random);
        for (int p = 0; p < 2; p++) {
            b.hands[p].setCards(new LinkedList<>(deck.subList(p * 5, p * 5 + 5)));
            b.score[p] = 0;
            b.melds[p] = 0;
            b.won.get(p).clear();
            b.meldCards.get(p).clear();
        }
        b.trumpCard = deck.get(10);
        b.trump = b.trumpCard.getSuit();
        b.stock.clear();
        b.stock.addAll(deck.subList(11, 20));
        b.stock.add(b.trumpCard);
        b.lead = null;
        b.closer = -1;
        b.atClose = -1;
        b.turn = b.starter;
        b.turnSince = System.currentTimeMillis();
        b.deckSequence++;
        b.hist.append("#T_").append(b.trumpCard.getShortRep()).append('_').append(shortRep(b.hands[0].getCards()))
                .append('_').append(shortRep(b.hands[1].getCards()));
        for (int p = 0; p < 2; p++) {
            State.User opp = state.user(b.players[1 - p]);
            JsonObject opponent = state.userJson(opp, state.user(b.players[p]));
            send(b, p, Json.msg("type", "deck", "bum", b.id, "hand", cards(b.hands[p].getCards()), "trumpCard",
                    b.trumpCard.getCardString(), "startPlayer", b.turn == p, "bumPlayer", b.points[p], "bumOpp", b.points[1 - p],
                    "opponent", opponent, "other", opponent, "tournament", b.tournament, "stake", b.stake, "creditStake", b.stake,
                    "ed", b.doublable(), "emo", true, "friendlyGame", b.friendly, "aiTestGame", false, "deckSequence", b.deckSequence));
        }
    }

    private Card inHand(Bummerl b, int p, Card c) {
        for (Card x : b.hands[p].getCards()) {
            if (GameLogic.isEqual(x, c)) {
                return x;
            }
        }
        return null;
    }

    private boolean colorTrick(Bummerl b) {
        return b.closer >= 0 || b.stock.isEmpty();
    }

    private String play(Bummerl b, int p, Card played, boolean meld) {
        Card c = inHand(b, p, played);
        if (b.turn != p) {
            return "not your turn";
        }
        if (c == null) {
            return "card not in hand";
        }
        if (b.lead != null && colorTrick(b)
                && !GameLogic.getAllowedCards(b.hands[p], b.lead.getSuit(), b.lead.getRank(), b.trump).contains(c)) {
            return "card not allowed";
        }
        boolean announced = false;
        if (b.lead == null && meld && (c.getRank() == 2 || c.getRank() == 3)
                && inHand(b, p, new Card(c.getRank() == 2 ? 3 : 2, c.getSuit())) != null) {
            int bonus = c.getSuit() == b.trump ? 40 : 20;
            b.score[p] += bonus;
            b.melds[p] += bonus;
            b.meldCards.get(p).add(c.getCardString());
            b.meldCards.get(p).add(new Card(c.getRank() == 2 ? 3 : 2, c.getSuit()).getCardString());
            announced = true;
        }
        b.hands[p].getCards().remove(c);
        b.deckSequence++;
        b.hist.append(announced ? "#B" : "#P").append(p).append('_').append(c.getShortRep());
        if (announced) {
            b.hist.append('_').append(new Card(c.getRank() == 2 ? 3 : 2, c.getSuit()).getShortRep());
        }
        send(b, 1 - p, Json.msg("type", "card", "cardPlayed", c.getCardString(),
                "fourtyAnnounced", announced && c.getSuit() == b.trump, "twentyAnnounced", announced && c.getSuit() != b.trump));
        b.turnSince = System.currentTimeMillis();
        if (b.lead == null) {
            if (announced && b.score[p] >= 66) {
                endRound(b, p, 1 - p, false);
                return null;
            }
            b.lead = c;
            b.turn = 1 - p;
            return null;
        }
        int leader = 1 - p;
        int w = GameLogic.isCard0Trick(b.lead, c, b.trump, colorTrick(b)) ? leader : p;
        b.score[w] += b.lead.getScore() + c.getScore();
        b.won.get(w).add(b.lead.getCardString());
        b.won.get(w).add(c.getCardString());
        b.lead = null;
        b.turn = w;
        boolean handsEmpty = b.hands[0].getCards().isEmpty() && b.hands[1].getCards().isEmpty();
        if (b.score[w] >= 66 || handsEmpty) {
            int winner = b.closer >= 0 ? (b.score[b.closer] >= 66 ? b.closer : 1 - b.closer) : w;
            endRound(b, winner, 1 - winner, false);
        } else if (b.closer < 0 && !b.stock.isEmpty()) {
            send(b, w, Json.msg("type", "deal", "cardToDeal", b.stock.get(0).getCardString()));
            send(b, 1 - w, Json.msg("type", "deal", "cardToDeal", b.stock.get(1).getCardString()));
            Card first = b.stock.get(w == 0 ? 0 : 1);
            Card second = b.stock.get(w == 0 ? 1 : 0);
            b.hist.append("#D_").append(first.getShortRep()).append('_').append(second.getShortRep());
            b.hands[w].getCards().add(b.stock.removeFirst());
            b.hands[1 - w].getCards().add(b.stock.removeFirst());
        }
        return null;
    }

    private String exchange(Session s, Bummerl b, int p) {
        Card jack = inHand(b, p, new Card(4, b.trump));
        String err = b.turn != p || b.lead != null ? "not your lead" : b.closer >= 0 || b.stock.isEmpty() ? "stock closed"
                : jack == null ? "no trump jack" : null;
        if (err == null) {
            b.hands[p].getCards().remove(jack);
            b.hands[p].getCards().add(b.trumpCard);
            b.stock.removeLast();
            b.stock.add(jack);
            b.trumpCard = jack;
            b.deckSequence++;
            b.hist.append("#S").append(p).append('_').append(jack.getShortRep());
            send(b, 1 - p, Json.msg("type", "tausch"));
        }
        s.send(Json.msg("type", "switchCardOk"));
        return err;
    }

    private String close(Session s, Bummerl b, int p) {
        String err = b.turn != p || b.lead != null ? "not your lead" : b.closer >= 0 || b.stock.isEmpty() ? "stock closed" : null;
        if (err == null) {
            b.closer = p;
            b.atClose = b.score[1 - p];
            b.deckSequence++;
            b.hist.append("#C").append(p);
            send(b, 1 - p, Json.msg("type", "zudreh"));
        }
        s.send(Json.msg("type", "closeDeckOk"));
        return err;
    }

    private String pause(Session s, Bummerl b, int p, boolean start) {
        if (start && b.pausesLeft[p] <= 0) {
            return "no pauses left";
        }
        if (start) {
            b.pausesLeft[p]--;
            s.send(Json.msg("type", "pauseOk", "pauseRemain", b.pausesLeft[p]));
        }
        send(b, 1 - p, Json.msg("type", "pause", "action", start ? "start" : "end"));
        return null;
    }

    /** Ends the round for winner w over loser l (fold: l gave the round up). */
    private void endRound(Bummerl b, int w, int l, boolean fold) {
        if (fold) {
            b.hist.append("#F").append(l);
        }
        int pts = GameLogic.getWinningPoints(b.score[l], b.closer == w ? b.atClose : -1, b.closer == l ? b.atClose : -1);
        b.points[w] += pts;
        b.rounds.add(Json.msg("gameScore1", pts * (w == 0 ? 1 : 0), "gameScore2", pts * (w == 1 ? 1 : 0),
                "closed1", b.closer == 0, "closed2", b.closer == 1, "fold1", fold && l == 0, "fold2", fold && l == 1,
                "totalScore1", b.points[0], "totalScore2", b.points[1], "winner", w + 1));
        for (int p = 0; p < 2; p++) {
            JsonObject m = Json.msg("type", "gameWon", "won", p == w, "playerBummerlPoints", b.points[p],
                    "opponentBummerlPoints", b.points[1 - p]);
            if (fold) {
                m.addProperty("fold", true);
                m.add("foldhand", cards(b.hands[l].getCards()));
            }
            send(b, p, m);
        }
        if (b.points[w] >= WIN_POINTS) {
            finish(b, w);
        } else {
            b.starter = 1 - b.starter;
            deal(b);
        }
    }

    private void finish(Bummerl b, int w) {
        running.remove(b.players[0]);
        running.remove(b.players[1]);
        State.User[] u = {state.user(b.players[0]), state.user(b.players[1])};
        long[] eloChange = new long[2];
        long[] creditChange = new long[2];
        long[] elo = new long[2];
        for (State.User x : u) {
            if (x != null) {
                x.playing = false;
            }
        }
        if (u[0] != null && u[1] != null) {
            if (!b.friendly) {
                double expected = 1 / (1 + Math.pow(10, (u[1 - w].elo - u[w].elo) / 400.0));
                eloChange[w] = Math.max(1, Math.round(20 * (1 - expected)));
                eloChange[1 - w] = -eloChange[w];
                creditChange[w] = b.stake;
                creditChange[1 - w] = -b.stake;
            }
            for (int p = 0; p < 2; p++) {
                u[p].elo += eloChange[p];
                elo[p] = u[p].elo;
                u[p].played++;
                u[p].won += p == w ? 1 : 0;
                if (creditChange[p] != 0) {
                    state.credit(u[p], creditChange[p], "BUMMERL", null);
                }
            }
        }
        JsonObject f = Json.msg("bummerl", b.id, "players", List.of(b.players[0], b.players[1]),
                "points", List.of(b.points[0], b.points[1]), "elo", List.of(elo[0], elo[1]),
                "eloChange", List.of(eloChange[0], eloChange[1]), "creditChange", List.of(creditChange[0], creditChange[1]),
                "winner", w, "stake", b.stake, "tournament", b.tournament, "friendly", b.friendly,
                "date", System.currentTimeMillis(), "rounds", Json.array(b.rounds), "gamehist", b.hist.toString());
        state.finished.add(f);
        for (int p = 0; p < 2; p++) {
            send(b, p, Json.msg("type", "bummerl", "playedBummerl", b.id, "playerBummerlPoints", b.points[p],
                    "opponentBummerlPoints", b.points[1 - p]));
            if (u[p] != null && !b.friendly) {
                state.push(u[p].id, Json.msg("type", "eloChange", "user", state.userJson(u[p], u[p]), "newElo", u[p].elo,
                        "change", eloChange[p]));
            }
        }
        h.pushUsersOnline();
    }

    private JsonObject result(JsonObject f, int i) {
        JsonArray p = f.getAsJsonArray("players");
        State.User me = state.user(p.get(i).getAsLong());
        State.User other = state.user(p.get(1 - i).getAsLong());
        JsonObject otherJson = other == null ? Json.msg("id", p.get(1 - i).getAsLong(), "name", "") : state.userJson(other, me);
        return Json.msg("me", state.userJson(me, me), "other", otherJson,
                "revancheAllowed", other != null && state.isOnline(other.id) && !running.containsKey(other.id),
                "scoreMe", f.getAsJsonArray("points").get(i), "scoreOther", f.getAsJsonArray("points").get(1 - i),
                "eloChangeMe", f.getAsJsonArray("eloChange").get(i), "eloChangeOther", f.getAsJsonArray("eloChange").get(1 - i),
                "totalCredits", me.credits, "creditChange", f.getAsJsonArray("creditChange").get(i), "stake", Json.lng(f, "stake", 0),
                "totalWon", me.won, "totalPlayed", me.played, "tournament", Json.lng(f, "tournament", 0),
                "bummerl", Json.lng(f, "bummerl", 0), "friendlyGame", Json.bool(f, "friendly", false), "aiTestGame", false);
    }

    private void giveUp(Session s, State.User me, JsonObject m) {
        Bummerl b = running.get(me.id);
        if (b == null) {
            Handlers.error(s, "giveUp", 409, "no running bummerl");
            return;
        }
        // no computer takes the empty seat here: the bummerl ends, the other side gets its result
        int p = b.side(me.id);
        b.hist.append("#G").append(p);
        b.points[1 - p] = Math.max(b.points[1 - p], WIN_POINTS);
        finish(b, 1 - p);
    }

    /** The resync payload for side p; cardsOnStack counts the face-down cards (without the trump), as the client saves it. */
    JsonObject stateOf(Bummerl b, int p, boolean atConfirm) {
        State.User opp = state.user(b.players[1 - p]);
        JsonObject opponent = state.userJson(opp, state.user(b.players[p]));
        boolean myTrick = b.lead == null ? b.turn == p : b.turn != p;
        JsonObject o = Json.msg("type", "bummerlState", "atConfirm", atConfirm, "bummerl", b.id, "cardsOnStack", Math.max(0, b.stock.size() - 1),
                "trumpColor", b.trump + 1, "endGame", b.closer >= 0, "turnPlayer", b.turn == p, "wasMyTrick", myTrick,
                "myZudrehPoints", b.closer == 1 - p ? b.atClose : -1, "opponentZudrehPoints", b.closer == p ? b.atClose : -1,
                "myHand", cards(b.hands[p].getCards()), "cardsOnOpponentHand", b.hands[1 - p].getCards().size(),
                "myBummmerlScore", b.points[p], "otherBummerlScore", b.points[1 - p], "opponent", opponent, "other", opponent,
                "tournament", b.tournament, "stake", b.stake, "creditStake", b.stake, "autoContinued", false,
                "myWonCards", b.won.get(p), "opponentWonCards", b.won.get(1 - p), "myStackScore", b.score[p],
                "yourStackScore", b.score[1 - p], "myGameScore", b.score[p], "opponentGameScore", b.score[1 - p],
                "myBonusPoints", b.melds[p], "opponentBonusPoints", b.melds[1 - p], "myBonusCards", b.meldCards.get(p),
                "opponentBonusCards", b.meldCards.get(1 - p), "sideIndex", p, "score", Json.array(b.rounds),
                "deckSequence", b.deckSequence, "ed", b.doublable(), "emo", true);
        if (!b.stock.isEmpty()) {
            o.addProperty("trumpCard", b.trumpCard.getCardString());
        }
        if (b.lead != null) {
            o.addProperty("playedCard", b.lead.getCardString());
        }
        return o;
    }

    /** Called after confirmLogon: a player with a running bummerl is offered to continue it. */
    void rejoined(Session s, State.User u) {
        Bummerl b = running.get(u.id);
        if (b != null) {
            s.send(stateOf(b, b.side(u.id), true));
        }
    }

    /** Called when a user has no connection left: open challenges and waiting entries go. */
    void left(Long uid) {
        if (uid == null) {
            return;
        }
        JsonObject c = challenges.remove(uid);
        if (c != null) {
            state.push(Json.lng(c, "to", 0), Json.msg("type", "matchCancelled"));
        }
        for (Iterator<Map.Entry<Long, JsonObject>> it = challenges.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, JsonObject> e = it.next();
            if (Json.lng(e.getValue(), "to", 0) == uid) {
                it.remove();
                state.push(e.getKey(), Json.msg("type", "matchFailed", "reason", "notavailable"));
            }
        }
        unwait(uid);
    }

    /** poll with the turn clock run out: the idle player's lowest allowed card is played for him. */
    void poll(Session s, State.User me, JsonObject m) {
        Bummerl b = running.get(me.id);
        if (b == null || !"COUNTDOWNSPLIT".equals(Json.str(m, "reason", ""))) {
            return;
        }
        int idle = b.turn;
        if (idle != b.side(me.id) && System.currentTimeMillis() - b.turnSince >= TURN_TIMEOUT_MS) {
            LinkedList<Card> allowed = b.lead != null && colorTrick(b)
                    ? GameLogic.getAllowedCards(b.hands[idle], b.lead.getSuit(), b.lead.getRank(), b.trump)
                    : new LinkedList<>(b.hands[idle].getCards());
            allowed.sort((x, y) -> x.getScore() - y.getScore());
            Card c = allowed.getFirst();
            state.push(b.players[idle], stateOf(b, idle, false));
            play(b, idle, c, false);
            if (running.get(b.players[idle]) == b) {
                state.push(b.players[idle], stateOf(b, idle, false));
            }
        }
    }
}

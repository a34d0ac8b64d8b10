/*
 * Exercises tournaments end to end. This client acts through MessageManager while other Loopback
 * users send raw requests and wait for their replies, and each check polls the shared
 * MessageReceiver until the pushed data appears. One logged-on client is set up per class. The
 * first test builds a tournament, has two users join by code, plays one game, and reads back
 * standings, games and an invite; the second pays into an open tournament and checks how an
 * unknown code is answered.
 */
package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPTournamentRank;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tournaments through MessageManager and the stand-in: create a private tournament, two players
 * join by its code, one plays a tournament game against the creator, the standings and the creator's
 * games come back with their users; an open
 * tournament costs its fee; unknown codes are refused.
 */
class TournamentLoopbackTest {

    private static final MessageReceiver R = MessageReceiver.getInstance();

    @BeforeAll
    static void start() throws Exception {
        Loopback.start("Organizer");
        Loopback.logOn();
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    @Test
    void createJoinByCodePlayAndStandings() throws Exception {
        MessageManager.getInstance().sendTournamentCreate("Friday Cup", 3, 10, 5, true);
        // Creation shows up as the last created tournament code; the id stored with it identifies
        // the tournament in every later check.
        assertTrue(Loopback.waitFor(() -> R.getLastCreatedTournamentCode() != null, 15000), "no tournament created");
        long id = R.getLastCreatedTournamentId();
        String code = R.getLastCreatedTournamentCode();

        Loopback.Other anna = new Loopback.Other("Anna");
        Loopback.Other ben = new Loopback.Other("Ben");
        for (Loopback.Other o : new Loopback.Other[] {anna, ben}) {
            // Each joiner sends the code in lower case and must be told it joined the same id.
            o.send(new JSONObject().put("type", "sendTournamentJoinCode").put("code", code.toLowerCase()));
            assertEquals(id, o.await(m -> "tournamentJoined".equals(m.optString("type"))).getLong("id"));
        }
        // The tournament has to be in the receiver's list before it can be passed to
        // sendTournamentPlay.
        assertTrue(Loopback.waitFor(() -> R.getTournamentById(id) != null, 15000), "the created tournament is not listed");
        // This client and Ben both ask to play in the tournament. Ben's deck must name it, so the
        // game counts toward the tournament.
        MessageManager.getInstance().sendTournamentPlay(R.getTournamentById(id));
        ben.send(new JSONObject().put("type", "sendTournamentPlay").put("tournamentId", id).put("round", id));
        JSONObject deck = ben.await(m -> "deck".equals(m.optString("type")));
        assertEquals(id, deck.getLong("tournament"), "the game does not count for the tournament");
        // Ben gives up the bummerl named in the deck, so this client wins it. That win is why this
        // client is expected first with one bummerl won.
        ben.send(new JSONObject().put("type", "giveUp").put("bummerl", deck.getLong("bum")));
        ben.await(m -> "bummerl".equals(m.optString("type")));

        MessageManager.getInstance().sendTournamentListRequest(R.getMyUser().getId());
        // Requesting the list again refreshes the participant count: this client plus Anna and Ben
        // make 3.
        assertTrue(Loopback.waitFor(() -> R.getTournamentById(id).getParticipants() == 3, 15000), "participants not listed");
        // The result lands in the receiver's rank map under the tournament id.
        FluidDataManager.getInstance().getTournamentResult(id, 100, 0);
        assertTrue(Loopback.waitFor(() -> R.getTournamentRankHashMap() != null && R.getTournamentRankHashMap().get(id) != null, 15000));
        XMPPTournamentRank rank = R.getTournamentRankHashMap().get(id);
        assertEquals(3, rank.getResult().size());
        XMPPResult first = rank.getResult().get(0);
        assertEquals(R.getMyUser().getId(), (long) first.getUserSchnopsn(), "the winner of the game leads the standings");
        assertEquals(1L, (long) first.getBummerlsWon());
        for (XMPPResult r : rank.getResult()) {
            assertNotNull(r.getUserInfo(), "a standings row without its user is not shown");
        }
        // myRank is this client's own row.
        assertEquals(R.getMyUser().getId(), rank.getMyRank().getUserInfo().getId());

        MessageManager.getInstance().tournametQueryTournamentGames(id);
        // The games map must hold a game of this tournament containing the one bummerl played.
        assertTrue(Loopback.waitFor(() -> R.getTournamentGameHashMap() != null && R.getTournamentGameHashMap().values().stream()
                .anyMatch(g -> g.getTournament() == id && g.getBummerls().size() == 1), 15000), "the games played are not listed");

        Loopback.Other carl = new Loopback.Other("Carl");
        // Carl isn't a participant; the invite must reach him as an inbox refresh.
        MessageManager.getInstance().sendTournamentInvite(id, new ArrayList<>(List.of(carl.id)));
        carl.await(m -> "refreshInbox".equals(m.optString("type")));
        carl.close();
        anna.close();
        ben.close();
    }

    @Test
    void openTournamentCostsItsFeeAndBadCodesAreRefused() throws Exception {
        MessageManager.getInstance().sendTournamentListRequest(R.getMyUser().getId());
        // getTournaments(true) must offer at least one tournament with a fee above zero.
        assertTrue(Loopback.waitFor(() -> R.getTournaments(true).stream().anyMatch(t -> t.getCost() > 0), 15000), "no open tournament");
        XMPPTournament open = R.getTournaments(true).stream().filter(t -> t.getCost() > 0).findFirst().get();
        long credits = R.getMyUser().getCredits();
        // Joining passes the fee along. The tournament then shows as joined, and this user's
        // credits drop by exactly that fee.
        MessageManager.getInstance().sendTournamentJoin(open.getId(), open.getCost());
        assertTrue(Loopback.waitFor(() -> R.getTournamentById(open.getId()).isJoined(), 15000), "not joined");
        assertTrue(Loopback.waitFor(() -> R.getMyUser().getCredits() == credits - open.getCost(), 15000), "fee not charged");

        // Clearing the last error means the wait passes only on the answer to this code.
        R.setLastTournamentError(null);
        MessageManager.getInstance().sendTournamentJoinCode("NOSUCH");
        assertTrue(Loopback.waitFor(() -> R.getLastTournamentError() != null, 15000), "a wrong code is not refused");
        // the screens show their own code-error texts for any answer but these two
        assertFalse(List.of("TOURNFULL", "TOURNCLOSED").contains(R.getLastTournamentError()), "a wrong code shows closed or full");
    }
}

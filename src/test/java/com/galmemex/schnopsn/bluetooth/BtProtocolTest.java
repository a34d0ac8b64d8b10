package com.galmemex.schnopsn.bluetooth;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Random;

import static com.galmemex.schnopsn.mcts.GameLogic.*;
import static org.junit.jupiter.api.Assertions.*;

class BtProtocolTest {

    @Test
    void helloAndMalformedLines() {
        JSONObject hi = BtProtocol.parse(BtProtocol.hello("Anna", "table-1"));
        assertEquals("hi", BtProtocol.getType(hi));
        assertEquals(1, BtProtocol.helloVersion(hi));
        assertEquals("Anna", BtProtocol.helloName(hi));
        assertEquals("table-1", BtProtocol.helloTableId(hi));
        assertNull(BtProtocol.helloTableId(BtProtocol.parse(BtProtocol.hello("Ben", null))));
        assertEquals("bye", BtProtocol.getType(BtProtocol.parse(BtProtocol.bye())));
        assertNull(BtProtocol.parse("not json"));
        assertNull(BtProtocol.parseMove(BtProtocol.parse("{\"type\":\"move\"}")));
    }

    /** Host and guest GameLogic stay mirror images when the deal and every move go over the wire. */
    @Test
    void dealAndMovesKeepBothTablesInStep() {
        Random random = new Random(11);
        for (int round = 0; round < 100; round++) {
            GameLogic host = new GameLogic();
            host.resetGame();
            long seed = random.nextLong();
            host.setShuffleSeed(seed);
            String dealLine = BtProtocol.deal(BtProtocol.mirrorState(host.getGameState()), seed, round == 0);
            assertFalse(dealLine.contains("\n"));

            JSONObject deal = BtProtocol.parse(dealLine);
            assertEquals("deal", BtProtocol.getType(deal));
            GameLogic guest = new GameLogic();
            guest.resetGame();
            guest.syncGameState(BtProtocol.dealState(deal));
            guest.setShuffleSeed(BtProtocol.dealSeed(deal));
            assertEquals(round == 0, BtProtocol.dealIsNewGame(deal));
            assertInStep(host, guest);

            while (host.getWinTeamKey() == NONE) {
                // Whoever is ME on its own table moves and sends; the other side applies the message.
                boolean hostMoves = host.getTurnPlayerKey() == ME;
                GameLogic mover = hostMoves ? host : guest;
                GameLogic receiver = hostMoves ? guest : host;
                List<Transition> legal = mover.getAllPossibleMoves();
                Transition pick = legal.get(random.nextInt(legal.size()));
                Card card = pick.getCard() == null ? null : new Card(pick.getCard());
                Transition move = new Transition(card, pick.getMoveKey(), 0);
                mover.playMove(move);
                JSONObject msg = BtProtocol.parse(BtProtocol.move(move));
                assertEquals("move", BtProtocol.getType(msg));
                receiver.playMove(BtProtocol.parseMove(msg));
                assertInStep(host, guest);
            }
        }
    }

    private static void assertInStep(GameLogic host, GameLogic guest) {
        assertEquals(host.getMyHand().toString(), guest.getYourHand().toString());
        assertEquals(host.getYourHand().toString(), guest.getMyHand().toString());
        assertEquals(host.getStack().toString(), guest.getStack().toString());
        assertEquals(host.getTrump().toString(), guest.getTrump().toString());
        assertEquals(String.valueOf(host.getPlayCard()), String.valueOf(guest.getPlayCard()));
        assertEquals(host.getMyScore(), guest.getYourScore());
        assertEquals(host.getYourScore(), guest.getMyScore());
        assertEquals(host.isClosed(), guest.isClosed());
        assertEquals(host.getTurnPlayerKey(), guest.getOtherTeam(guest.getTurnPlayerKey()));
        assertEquals(host.getWinTeamKey() == NONE ? NONE : host.getOtherTeam(host.getWinTeamKey()), guest.getWinTeamKey());
        for (int team : new int[]{ME, YOU}) {
            assertEquals(host.getRoundScore(team), guest.getRoundScore(guest.getOtherTeam(team)));
        }
    }
}

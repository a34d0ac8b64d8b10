/*
 * Tests the search AI from the outside. think hands a position to the shared AI instance, runs it
 * and blocks on a future that the callback completes. The first test runs four iteration levels
 * over three positions, matching each chosen move against the legal set by name and requiring the
 * live game's state string to stay unchanged. The second test redeals copies with determinize
 * under a fixed seed and checks that only the human's hand and the stack are reshuffled, from
 * their own pooled cards.
 */
package com.galmemex.schnopsn.mcts;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.utility.Globals;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.galmemex.schnopsn.mcts.GameLogic.*;
import static com.galmemex.schnopsn.mcts.GameLogicTest.position;
import static org.junit.jupiter.api.Assertions.*;

class AITest {

    /**
     * rest is called before run so that run searches this game. The future carries the callback's
     * move back to the test thread, and the 60-second get fails the test with a TimeoutException
     * instead of hanging.
     */
    private static Transition think(GameLogic g) throws Exception {
        final CompletableFuture<Transition> result = new CompletableFuture<>();
        AI.getInstance().rest(g);
        AI.getInstance().run(new AICallback() {
            @Override
            public void getBestTransition(Transition transition) {
                result.complete(transition);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /**
     * Names a move as its move key followed by the card's short code, for example "0SQ" for
     * playing the spade queen. A cardless move such as closing gives the key alone, so sets of
     * names compare moves by value.
     */
    private static String name(Transition t) {
        return t.getMoveKey() + (t.getCard() == null ? "" : t.getCard().getShortRep());
    }

    @Test
    void everyLevelAnswersWithALegalMove() throws Exception {
        for (int level = 0; level < 4; level++) {
            Globals.initAiIterations(level);

            // dealStarterAndStateRoundTrip shows that resetGame after setting ME gives the lead to
            // YOU, so here the AI opens a freshly dealt round.
            GameLogic lead = new GameLogic();
            lead.setTurnPlayerKey(ME);
            lead.resetGame();

            // ME closes and leads SK. YOU holds no spade above the king and no way to beat it in
            // suit, so it must follow with SQ or SJ, as checked below.
            GameLogic answer = position("HQ", "SK DA DK CT", "SQ SJ HA CJ", "CQ CK", ME, 0, 0);
            answer.playMove(new Transition(null, CLOSE, 0));
            answer.playMove(new Transition(Card.cardfromShortcode("SK"), PLAY_CARD, 0));

            // Melding clubs wins the round at once (50 + 20); nothing can earn more than 1 point.
            GameLogic meld = position("HQ", "SA ST DA DK CT", "CK CQ DJ SJ DQ", "", YOU, 40, 50);

            for (GameLogic g : new GameLogic[]{lead, answer, meld}) {
                String before = g.getGameState().toString();
                Set<String> legal = new HashSet<>();
                for (Transition t : g.getAllPossibleMoves()) legal.add(name(t));
                Transition move = think(g);
                assertNotNull(move, "level " + level);
                assertTrue(legal.contains(name(move)), "level " + level + ": " + move + " not in " + legal);
                // Comparing the serialized state before and after shows that the search works on
                // copies and not on the game passed in.
                assertEquals(before, g.getGameState().toString(), "the search must not touch the live game");
                if (g == answer) assertTrue(Set.of("0SQ", "0SJ").contains(name(move)));
                // Level 0 is only required to answer legally; from level 1 up the search must find
                // the winning meld.
                if (g == meld && level > 0) assertEquals(BONUS, move.getMoveKey(), "level " + level);
            }
        }
    }

    @Test
    void searchDealsTheHumansCardsAnew() {
        // YOU, played by the AI, is to lead. ME's five cards and the nine stack cards make up the
        // fourteen cards the AI cannot see.
        GameLogic g = position("HQ", "SK DA DK CT SJ", "SQ HJ HA CJ DJ", "CQ CK ST SA HK HT DT DQ CA", YOU, 0, 0);
        String aiHand = g.getYourHand().toString();
        TreeSet<String> unseen = new TreeSet<>();
        for (Card card : g.getHand(ME)) unseen.add(card.getShortRep());
        for (Card card : g.getStack()) unseen.add(card.getShortRep());
        Set<String> humanHands = new HashSet<>();
        Random random = new Random(3);
        for (int i = 0; i < 50; i++) {
            GameLogic copy = g.copyGameLogic();
            AI.determinize(copy, random);
            assertEquals(aiHand, copy.getYourHand().toString());
            assertEquals(5, copy.getHand(ME).size());
            assertEquals(9, copy.getStack().size());
            TreeSet<String> pool = new TreeSet<>();
            for (Card card : copy.getHand(ME)) pool.add(card.getShortRep());
            for (Card card : copy.getStack()) pool.add(card.getShortRep());
            assertEquals(unseen, pool);
            humanHands.add(copy.getMyHand().toString());
        }
        // With seed 3 and 50 redeals, more than 40 distinct human hands shows that the search
        // deals them at random and does not reuse the real one.
        assertTrue(humanHands.size() > 40, "the human's hand is not known to the search");
        // The original game's hand keeps its exact order, so determinize only changed the copy.
        assertEquals(List.of("SK", "DA", "DK", "CT", "SJ").toString(),
                g.getHand(ME).stream().map(Card::getShortRep).toList().toString());
    }
}

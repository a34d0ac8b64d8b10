/*
 * Pins down the Schnapsen rules of GameLogic with small hand-built positions. Helpers turn short
 * codes into cards and lists; position overwrites a reset game's trump, hands, stack, leader and
 * scores; moves reduces the legal transitions to strings like "0SK". The tests cover trick winners
 * for every card pair and trump suit, follow rules after a close or an empty stack, melds and the
 * trump exchange, closing, the 66 threshold and round points, dealing and JSON round trips, and
 * random games checked for card conservation and the score total. AITest reuses position.
 */
package com.galmemex.schnopsn.mcts;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static com.galmemex.schnopsn.mcts.GameLogic.*;
import static org.junit.jupiter.api.Assertions.*;

/** The Schnapsen rules as GameLogic plays them. Cards are short codes: suit H D S C, rank A T K Q J. */
class GameLogicTest {

    static Card c(String code) {
        return Card.cardfromShortcode(code);
    }

    /**
     * Splitting "" or a doubled space yields empty strings; these are skipped, so an empty stack
     * string gives an empty list.
     */
    static LinkedList<Card> cards(String codes) {
        LinkedList<Card> list = new LinkedList<>();
        for (String code : codes.split(" ")) {
            if (!code.isEmpty()) list.add(c(code));
        }
        return list;
    }

    /** A position with the face-up trump, both hands, the stack, the player to lead and both scores. */
    static GameLogic position(String trump, String my, String your, String stack, int turn, int myScore, int yourScore) {
        // resetGame runs first so the object is fully set up; the setters then overwrite the dealt
        // cards. The stack-empty flag comes from the same string as the stack, so "" gives a
        // position with the stack exhausted.
        GameLogic g = new GameLogic();
        g.resetGame();
        g.setTrump(c(trump));
        g.setMyHand(cards(my));
        g.setYourHand(cards(your));
        g.setStack(cards(stack));
        g.setStackEmpty(stack.isEmpty());
        g.setTurnPlayerKey(turn);
        g.setMyScore(myScore);
        g.setYourScore(yourScore);
        return g;
    }

    static void play(GameLogic g, String code) {
        g.playMove(new Transition(c(code), PLAY_CARD, 0));
    }

    /**
     * Each legal move becomes its key followed by the card's short code, or the key alone for a
     * cardless move. The string "3" therefore stands for closing.
     */
    static Set<String> moves(GameLogic g, int key) {
        Set<String> result = new HashSet<>();
        for (Transition t : g.getAllPossibleMoves(key)) {
            result.add(t.getMoveKey() + (t.getCard() == null ? "" : t.getCard().getShortRep()));
        }
        return result;
    }

    @Test
    void trickWinnerScoresAndDraws() {
        String[] all = "HA HT HK HQ HJ DA DT DK DQ DJ SA ST SK SQ SJ CA CT CK CQ CJ".split(" ");
        // The face-up trump is built from the suit index, so every lead and answer pair is tried
        // under all four trump suits.
        for (int trumpSuit = 0; trumpSuit < 4; trumpSuit++) {
            for (String lead : all) {
                for (String answer : all) {
                    if (lead.equals(answer)) continue;
                    Card l = c(lead), a = c(answer);
                    // This is the reference rule. The answer wins by the same suit with a lower
                    // rank value, or by a trump on a non-trump lead. For example, with hearts
                    // trump, ST on SK wins, SQ on SK loses, and any off-suit non-trump answer
                    // loses.
                    boolean answerWins = (a.getSuit() == l.getSuit() && a.getRank() < l.getRank())
                            || (l.getSuit() != trumpSuit && a.getSuit() == trumpSuit);
                    // With an empty stack, the open and the closed game must give the same trick
                    // outcome, and isCard0Trick must agree in both.
                    for (boolean closed : new boolean[]{false, true}) {
                        GameLogic g = position(new Card(4, trumpSuit).getShortRep(), lead, answer, "", ME, 0, 0);
                        // An extra card in each hand keeps both hands non-empty after the trick.
                        g.getHand(ME).add(new Card(0, 0));
                        g.getHand(YOU).add(new Card(0, 1));
                        g.setClosed(closed);
                        play(g, lead);
                        play(g, answer);
                        int winner = answerWins ? YOU : ME;
                        assertEquals(winner, g.getTurnPlayerKey(), lead + " " + answer);
                        // Both scores start at 0, so the winner's score must equal exactly the two
                        // cards' points.
                        assertEquals(l.getScore() + a.getScore(), winner == ME ? g.getMyScore() : g.getYourScore());
                        assertEquals(!answerWins, isCard0Trick(l, a, trumpSuit, closed), lead + " " + answer);
                    }
                }
            }
        }

        // The winner draws first; the last stack card goes to the winner, the face-up trump to the loser.
        GameLogic g = position("HQ", "SA ST", "SK SQ", "CA", ME, 0, 0);
        // SA beats SK in suit, so ME takes 11 + 4 = 15 points and keeps the lead.
        play(g, "SA");
        play(g, "SK");
        assertEquals(15, g.getMyScore());
        assertEquals(ME, g.getTurnPlayerKey());
        // ME, as winner, draws the last stack card CA, and YOU gets the face-up HQ. That empties
        // the stack and brings both hands back to two cards.
        assertEquals("CA", g.getMyStackCard().getShortRep());
        assertEquals("HQ", g.getYourStackCard().getShortRep());
        assertTrue(g.isStackEmptyPub());
        assertTrue(g.getHand(YOU).contains(g.getYourStackCard()));
        assertEquals(2, g.getHand(ME).size());
        assertEquals(2, g.getHand(YOU).size());

        // Before closing or the end of the stack any card may answer.
        g = position("HQ", "SK DA", "ST SQ HA CJ", "CA CT", ME, 0, 0);
        // The stack still holds two cards and nobody has closed, so YOU may answer with any of its
        // four cards.
        play(g, "SK");
        assertEquals(Set.of("0ST", "0SQ", "0HA", "0CJ"), moves(g, YOU));
    }

    @Test
    void followRulesAfterCloseOrEmptyStack() {
        // Lead SK, hearts trump: beat in suit, else follow, else trump, else anything.
        String[][] cases = {
                {"ST SQ HA CJ", "0ST"},
                {"SQ SJ HA CJ", "0SQ 0SJ"},
                {"HA HK CJ DT", "0HA 0HK"},
                {"CA DT DJ CJ", "0CA 0DT 0DJ 0CJ"},
        };
        // Hearts are trump and SK is led. ST beats it; SQ and SJ can only follow; with no spade,
        // the trumps HA and HK are forced; with neither a spade nor a trump, every card is
        // allowed.
        for (String[] cs : cases) {
            // The strict rules must apply both after ME closes with two stack cards left and when
            // the stack is already empty.
            for (boolean viaClose : new boolean[]{true, false}) {
                GameLogic g = position("HQ", "SK DA DK CT", cs[0], viaClose ? "CQ CK" : "", ME, 0, 0);
                if (viaClose) g.playMove(new Transition(null, CLOSE, 0));
                play(g, "SK");
                assertEquals(new HashSet<>(List.of(cs[1].split(" "))), moves(g, YOU), cs[0]);
                Set<String> allowed = new HashSet<>();
                // The static getAllowedCards must give the same set as the move generator for YOU.
                for (Card card : getAllowedCards(g.getYourHand(), 2, 2, 0)) allowed.add("0" + card.getShortRep());
                assertEquals(moves(g, YOU), allowed);
            }
        }
    }

    @Test
    void meldsAndTrumpExchange() {
        GameLogic g = position("HA", "SK SQ HJ CA DT", "CK CQ DA DK HT", "ST SJ", ME, 0, 0);
        // The move strings show the keys in use: 0 plays a card, 1 melds with either card of the
        // spade marriage, 2 exchanges with the trump jack, and 3 closes.
        assertEquals(Set.of("3", "0SK", "0SQ", "0HJ", "0CA", "0DT", "1SK", "1SQ", "2HJ"), moves(g, ME));
        assertEquals("SQ", g.getSecondBonusCard(c("SK"), ME).getShortRep());

        // A spade meld is worth 20 points. The king also becomes the led card, so the turn passes
        // to YOU to answer.
        g.playMove(new Transition(c("SK"), BONUS, 0));
        assertEquals(20, g.getMyScore());
        assertEquals("SK", g.getPlayCard().getShortRep());
        assertEquals(YOU, g.getTurnPlayerKey());
        assertFalse(moves(g, YOU).contains("1CK"), "the responder may not meld");
        assertFalse(moves(g, YOU).contains("3"), "the responder may not close");

        // A marriage in trump counts 40; reaching 66 ends the round before the card is led.
        g = position("HA", "HK HQ CA DT SJ", "CK CQ DA DK HT", "ST SQ", ME, 30, 10);
        // Melding in trump gives 30 + 40 = 70 points, which ends the round for ME at once with no
        // card on the table.
        g.playMove(new Transition(c("HQ"), BONUS, 0));
        assertEquals(70, g.getMyScore());
        assertEquals(ME, g.getWinTeamKey());
        assertNull(g.getPlayCard());

        // Exchange: the trump jack takes the face-up card, the leader still leads, only once.
        g = position("HA", "SK SQ HJ CA DT", "CK CQ DA DK HT", "ST SJ", ME, 0, 0);
        // The exchange swaps HJ for the face-up HA and keeps ME on lead. A second exchange is no
        // longer offered, and HA can now be played.
        g.playMove(new Transition(c("HJ"), SWITCH, 0));
        assertEquals(ME, g.getTurnPlayerKey());
        assertEquals("HJ", g.getTrump().getShortRep());
        assertFalse(moves(g, ME).contains("2HJ"));
        assertTrue(moves(g, ME).contains("0HA"));

        // No exchange while answering, after closing or with an empty stack.
        g = position("HA", "SK SQ HJ CA DT", "CK CQ DA DK HT", "ST SJ", YOU, 0, 0);
        // YOU has led CK, so ME is answering and may not exchange.
        play(g, "CK");
        assertFalse(moves(g, ME).contains("2HJ"));
        g = position("HA", "SK SQ HJ CA DT", "CK CQ DA DK HT", "ST SJ", ME, 0, 0);
        // After ME closes, both the exchange and a second close disappear.
        g.playMove(new Transition(null, CLOSE, 0));
        assertFalse(moves(g, ME).contains("2HJ"));
        assertFalse(moves(g, ME).contains("3"));
    }

    @Test
    void closingSixtySixAndRoundPoints() {
        // ME closes at 30:40; tricks then draw nothing; reaching 66 wins, graded by YOU's 40 at the close.
        GameLogic g = position("CJ", "HA HT DA DT SA", "HK HQ DK DQ SK", "CA CT CK CQ", ME, 30, 40);
        // Closing keeps the turn with the closer and stops the drawing after each trick.
        g.playMove(new Transition(null, CLOSE, 0));
        assertTrue(g.isClosed());
        assertEquals(ME, g.getCloseTeamKey());
        assertEquals(ME, g.getTurnPlayerKey());
        // HA + HK gives 30 + 15 = 45 points, and nothing is drawn, so the hand drops to 4 cards
        // and the stack stays at 4.
        play(g, "HA");
        play(g, "HK");
        assertNull(g.getMyStackCard());
        assertEquals(4, g.getHand(ME).size());
        assertEquals(4, g.getStack().size());
        assertEquals(45, g.getMyScore());
        // HT + HQ adds 13 points, giving 58.
        play(g, "HT");
        play(g, "HQ");
        assertEquals(58, g.getMyScore());
        // The original, an in-memory copy and a game rebuilt from the JSON state must each finish
        // the round identically.
        GameLogic copy = g.copyGameLogic();
        GameLogic restored = new GameLogic();
        restored.resetGame();
        restored.syncGameState(new JSONObject(g.getGameState().toString()));
        for (GameLogic l : new GameLogic[]{g, copy, restored}) {
            // DA + DK brings ME to 58 + 15 = 73, reaching 66 as the closer.
            play(l, "DA");
            play(l, "DK");
            assertEquals(ME, l.getWinTeamKey());
            assertEquals(73, l.getMyScore());
            // YOU's 40 at the moment of the close sets the round score, giving 1 point even though
            // YOU's final score is not what is graded.
            assertEquals(1, l.getRoundScore(ME), "graded by the points at the close, also in a copy or restored state");
            assertEquals(0, l.getRoundScore(YOU));
            assertEquals(4, l.getAiScore(ME));
            assertEquals(2, l.getAiScore(YOU));
        }

        // A closer who does not reach 66 loses even when taking the last trick.
        g = position("CJ", "HA", "HK", "CA CT", ME, 20, 50);
        // The closer at 20 takes HA + HK to reach only 35, short of 66, so YOU wins the round.
        g.playMove(new Transition(null, CLOSE, 0));
        play(g, "HA");
        play(g, "HK");
        assertEquals(35, g.getMyScore());
        assertEquals(YOU, g.getWinTeamKey());

        // Without a close the last trick wins the round; 66 on a trick ends it before any draw.
        g = position("CJ", "HA", "HK", "", YOU, 50, 20);
        // YOU leads HK and ME takes it with HA, reaching 50 + 15 = 65. The last trick still wins,
        // and YOU's 20 grades the win as 2 points.
        play(g, "HK");
        play(g, "HA");
        assertEquals(65, g.getMyScore());
        assertEquals(ME, g.getWinTeamKey());
        assertEquals(2, g.getRoundScore(ME));
        // This trick lifts ME to 55 + 15 = 70 and ends the round before any draw, so both stack
        // cards remain. YOU's 0 gives 3 round points.
        g = position("CJ", "HA DA", "HK DK", "SA SK", ME, 55, 0);
        play(g, "HA");
        play(g, "HK");
        assertEquals(ME, g.getWinTeamKey());
        assertEquals(2, g.getStack().size());
        assertEquals(3, g.getRoundScore(ME));
        assertEquals(6, g.getAiScore(ME));
        assertEquals(0, g.getAiScore(YOU));

        // Reading as OfflineGameTest does: the first argument is the loser's final points, the
        // second the loser's points when the winner closed, and the third the winner's points when
        // the loser closed, with -1 meaning no close. Final points give 0 → 3, 32 → 2 and 33 → 1.
        // A close at 40 gives 1 despite 70 final, and the third argument gives 2 for 50 and 3 for
        // 0.
        assertEquals(3, getWinningPoints(0, -1, -1));
        assertEquals(2, getWinningPoints(32, -1, -1));
        assertEquals(1, getWinningPoints(33, -1, -1));
        assertEquals(1, getWinningPoints(70, 40, -1));
        assertEquals(2, getWinningPoints(70, -1, 50));
        assertEquals(3, getWinningPoints(70, -1, 0));
    }

    @Test
    void dealStarterAndStateRoundTrip() {
        GameLogic g = new GameLogic();
        // With ME set before the deal, resetGame hands the lead to YOU, so the starter alternates.
        // All 20 cards must be distinct across both hands, the 9-card stack and the trump.
        g.setTurnPlayerKey(ME);
        g.resetGame();
        assertEquals(YOU, g.getTurnPlayerKey());
        Set<String> seen = new HashSet<>();
        for (Card card : g.getHand(ME)) seen.add(card.getShortRep());
        for (Card card : g.getHand(YOU)) seen.add(card.getShortRep());
        for (Card card : g.getStack()) seen.add(card.getShortRep());
        seen.add(g.getTrump().getShortRep());
        assertEquals(20, seen.size());
        assertEquals(9, g.getStack().size());

        // A restored game keeps the starter, so the next deal still alternates.
        GameLogic restored = new GameLogic();
        restored.resetGame();
        // A state rebuilt from JSON must serialize identically and keep the starter, so the next
        // deal in both games goes to ME.
        restored.syncGameState(new JSONObject(g.getGameState().toString()));
        assertEquals(g.getGameState().toString(), restored.getGameState().toString());
        restored.resetGame();
        g.resetGame();
        assertEquals(ME, g.getTurnPlayerKey());
        assertEquals(ME, restored.getTurnPlayerKey());
    }

    @Test
    void randomGamesKeepTheCardsAndTheScore() {
        Random random = new Random(7);
        // There are 300 games, each shuffled by its index, with random legal moves drawn from seed
        // 7. Each meld is tallied as 40 in trump or 20 otherwise, and the 100-move cap catches a
        // game that never ends.
        for (int game = 0; game < 300; game++) {
            GameLogic g = new GameLogic();
            g.resetGame();
            g.setShuffleSeed(game);
            int melds = 0;
            int moves = 0;
            while (g.getWinTeamKey() == NONE) {
                List<Transition> legal = new ArrayList<>(g.getAllPossibleMoves());
                assertFalse(legal.isEmpty());
                Transition t = legal.get(random.nextInt(legal.size()));
                if (t.getMoveKey() == BONUS) melds += t.getCard().getSuit() == g.getTrump().getSuit() ? 40 : 20;
                g.playMove(t);
                assertTrue(++moves < 100);
                Set<String> seen = new HashSet<>();
                int count = 0;
                for (Card card : g.getHand(ME)) { seen.add(card.getShortRep()); count++; }
                for (Card card : g.getHand(YOU)) { seen.add(card.getShortRep()); count++; }
                for (Card card : g.getStack()) { seen.add(card.getShortRep()); count++; }
                // The face-up trump still counts as a card only while the stack is not empty;
                // after that it sits in a hand.
                if (!g.isStackEmptyPub()) { seen.add(g.getTrump().getShortRep()); count++; }
                JSONObject state = g.getGameState();
                for (int i = 0; i < state.getJSONArray("playedCards").length(); i++) {
                    seen.add(c2(state.getJSONArray("playedCards").getString(i)));
                    count++;
                }
                if (g.getPlayCard() != null) { seen.add(g.getPlayCard().getShortRep()); count++; }
                // While the round is running, the hands, stack, trump, played cards and card on
                // the table must hold exactly the 20 distinct cards.
                if (g.getWinTeamKey() == NONE) {
                    assertEquals(20, count);
                    assertEquals(20, seen.size());
                }
            }
            // Only a round decided by the last trick, not closed and with nobody at 66, has had
            // every trick played. Its total must then be 120 card points plus the melds.
            if (!g.isClosed() && g.getMyScore() < 66 && g.getYourScore() < 66) {
                assertEquals(120 + melds, g.getMyScore() + g.getYourScore());
            }
        }
    }

    /**
     * The played-card strings in the JSON state are read through Card's String constructor and
     * turned back into short codes for comparison.
     */
    private static String c2(String template) {
        return new Card(template).getShortRep();
    }
}

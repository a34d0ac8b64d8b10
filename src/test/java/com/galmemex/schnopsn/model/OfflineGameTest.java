/*
 * Plays offline games end to end on a headless libGDX application. Each GameManagerLocal is built
 * on the application thread. Table stands in for the screen through a DealerDelegate proxy that
 * queues what the manager shows, and plays the human with random legal moves while the AI answers
 * asynchronously. Table reads the game by syncing a fresh GameLogic from the manager's state JSON
 * on every call. The tests play one round, play a full bummerl to 7 then store and replay its
 * history with the same round points, and save a mid-round state that a new manager restores and
 * finishes.
 */
package com.galmemex.schnopsn.model;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.galmemex.schnopsn.actors.coregame.DealerDelegate;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Offline play against the computer as the table (GameScreenActor) drives it: GameManagerLocal with the
 * MCTS AI (no BC weights), the AI answering through its callback on the application thread, the
 * stored game history replayed by GameManagerReplay, and the saved game state restored by a new
 * GameManagerLocal.
 */
class OfflineGameTest {

    /**
     * Setting user.home to a temp directory keeps the Preferences written here out of the real
     * home. The headless application provides Gdx.app and the thread that postRunnable uses.
     */
    @BeforeAll
    static void application() throws Exception {
        // Own home, so the Preferences of this run live in a temp dir.
        System.setProperty("user.home", Files.createTempDirectory("offline-game").toString());
        new HeadlessApplication(new ApplicationAdapter() {
        }, new HeadlessApplicationConfiguration());
        Globals.initAiIterations(0);
    }

    /** The table side of the game: records what the manager shows and plays the human with random legal moves. */
    static final class Table {
        /**
         * The proxy fills shown from whichever thread calls it, and next drains it. synced keeps
         * the last syncGame argument. aiThinking stops step from asking the computer a second time
         * while it is answering. The two close fields hold the other side's score at the moment of
         * a close, are -1 when no close happened, and are reset after each round.
         */
        final Random random;
        final GameManager manager;
        final LinkedBlockingQueue<String> shown = new LinkedBlockingQueue<>();
        JSONObject synced;
        boolean aiThinking;
        int myClosed = -1, yourClosed = -1;

        Table(GameManager manager, long seed) {
            this.manager = manager;
            this.random = new Random(seed);
            // Each delegate call is recorded as a short string. The return value is 0, false or
            // null by return type, because returning null for a primitive return type would make
            // the proxy throw.
            manager.setDealerDelegate((DealerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{DealerDelegate.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "initRound": shown.add("deal"); break;
                            case "playCard": shown.add("ai " + ((Card) args[0]).getShortRep()); break;
                            case "switchCard": shown.add("ai switch"); break;
                            case "closeStack": shown.add("ai close"); break;
                            case "syncGame": synced = (JSONObject) args[0]; shown.add("sync"); break;
                            case "getMyHand": return state().getMyHand(); // only logged by the manager
                            default: break;
                        }
                        Class<?> type = method.getReturnType();
                        return type == int.class ? 0 : type == boolean.class ? false : null;
                    }));
        }

        GameMangerDelegate game() {
            return manager.getGameMangerDelegate();
        }

        /**
         * Each call syncs a new GameLogic from the manager's state, so the result is a snapshot,
         * and changes to it do not reach the manager.
         */
        GameLogic state() {
            GameLogic g = new GameLogic();
            g.resetGame();
            g.syncGameState(game().getManagerGameState());
            return g;
        }

        /** Waits for the next thing the manager shows on the table. */
        String next() throws InterruptedException {
            // A null from the 60-second poll means nothing was shown, and the test fails with that
            // message.
            String s = shown.poll(60, TimeUnit.SECONDS);
            assertNotNull(s, "the computer did not answer");
            return s;
        }

        /** Plays the deal that the table shows until the round has a winner; returns its points. */
        int playRound() throws InterruptedException {
            for (int moves = 0; moves < 200; moves++) {
                Integer points = step();
                if (points != null) {
                    return points;
                }
            }
            fail("the round did not end");
            return 0;
        }

        /**
         * One move of the human or the computer; once the round has a winner, its points as the
         * table counts them (positive for me, negative for the computer), else null.
         */
        Integer step() throws InterruptedException {
            // The round's result is read before any move, so a round ended by a meld or the last
            // trick is scored once here.
            GameLogic g = state();
            if (g.getWinTeamKey() != GameLogic.NONE) {
                return points(g, g.getWinTeamKey() == GameLogic.ME);
            }
            // When it is the computer's turn, it is asked to lead only if no request is already
            // pending. A lead or a non-final meld by the human has already triggered its answer.
            if (g.getTurnPlayerKey() == GameLogic.YOU) {
                if (!aiThinking) {
                    // The computer leads: the table asks for its card.
                    aiThinking = true;
                    game().getYourPlayCard(null, null, false);
                }
                String s = next();
                aiThinking = false;
                GameLogic after = state();
                // An AI close records my score at that moment for grading. When the AI's card
                // completed my lead and the round goes on, the table draws the next cards with
                // getMyStackCard.
                if (s.equals("ai close")) {
                    myClosed = after.getMyScore();
                } else if (!s.equals("ai switch") && after.getPlayCard() == null && after.getWinTeamKey() == GameLogic.NONE) {
                    game().getMyStackCard(); // the computer's card completed my lead
                }
                return null;
            }
            List<Transition> legal = g.getAllPossibleMoves(GameLogic.ME);
            Transition t = legal.get(random.nextInt(legal.size()));
            Card card = t.getCard() == null ? null : new Card(t.getCard());
            int key = t.getMoveKey();
            if (key == GameLogic.SWITCH) {
                game().sendSwitch(card);
            } else if (key == GameLogic.CLOSE) {
                yourClosed = g.getYourScore();
                game().sendCloseStack();
            } else if (key == GameLogic.BONUS) {
                // A meld that reaches 66 ends the round, for example 30 + 40 = 70 in trump. The
                // computer is then not expected to answer, so aiThinking stays false.
                boolean end = g.getMyScore() + (card.getSuit() == g.getTrump().getSuit() ? 40 : 20) >= 66;
                aiThinking = !end;
                game().getYourPlayCard(card, new Card(g.getSecondBonusCard(card, GameLogic.ME)), end);
            } else if (g.getPlayCard() == null) {
                aiThinking = true;
                game().getYourPlayCard(card, null, false);
            } else {
                // When answering, the human's card completes the trick, and the table then takes
                // the draw.
                game().sendMyPlayCard(card);
                game().getMyStackCard();
            }
            return null;
        }

        private int points(GameLogic g, boolean myWin) {
            // The loser's final score, the loser's score at the winner's close and the winner's
            // score at the loser's close are passed in that order. The sign then turns the points
            // into mine or the computer's.
            int p = myWin ? GameLogic.getWinningPoints(g.getYourScore(), yourClosed, myClosed)
                    : GameLogic.getWinningPoints(g.getMyScore(), myClosed, yourClosed);
            myClosed = -1;
            yourClosed = -1;
            return myWin ? p : -p;
        }
    }

    /**
     * The manager is constructed on the application thread. The one-element array carries it out
     * of the lambda.
     */
    private static GameManagerLocal startLocal(boolean reconnect) throws Exception {
        GameManagerLocal[] made = new GameManagerLocal[1];
        onApp(() -> made[0] = new GameManagerLocal(reconnect));
        return made[0];
    }

    /**
     * The runnable's result or exception goes back through the future, so a failure on the
     * application thread fails the test within 30 seconds.
     */
    private static void onApp(Runnable r) throws Exception {
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                r.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }

    @Test
    void roundAgainstTheComputerEnds() throws Exception {
        // Seed 1 drives the human's moves. A finished round must be worth 1 to 3 points to one
        // side, and the history string must carry the markers checked below.
        Table table = new Table(startLocal(false), 1);
        table.manager.start(true);
        assertEquals("deal", table.next());
        GameLogic dealt = table.state();
        assertEquals(5, dealt.getHand(GameLogic.ME).size());
        assertEquals(5, dealt.getHand(GameLogic.YOU).size());

        int points = table.playRound();
        assertTrue(points != 0 && Math.abs(points) <= 3, "round points " + points);
        String hist = table.game().getManagerGameState().getString("gamehist");
        assertTrue(hist.startsWith("#T_") && hist.contains("#P1_"), hist);
        table.manager.dispose();
    }

    @Test
    void finishedBummerlIsStoredAndItsReplayReachesTheSameResult() throws Exception {
        Table table = new Table(startLocal(false), 2);
        List<Integer> rounds = new ArrayList<>();
        int my = 0, your = 0;
        table.manager.start(true);
        // Rounds are played until one side reaches 7, and each new round is dealt through
        // initRound. The signed round points are kept to compare with the replay.
        while (my < 7 && your < 7) {
            assertEquals("deal", table.next());
            int p = table.playRound();
            rounds.add(p);
            if (p > 0) my += p; else your -= p;
            if (my < 7 && your < 7) {
                table.game().initRound();
            }
        }
        String hist = table.game().getManagerGameState().getString("gamehist");
        table.manager.dispose();
        // As EndGameBox.fadeInOffline stores it.
        AiGameHistoryStore.getInstance().add(System.currentTimeMillis(), 0, my > your, my, your, hist);
        AiGameHistoryStore.Entry entry = AiGameHistoryStore.getInstance().list().get(0);
        assertEquals(my, entry.getMyScore());
        assertEquals(your, entry.getOppScore());
        assertTrue(Gdx.app.getPreferences("SchnopsnAiHistory").getString("games").contains(hist), "stored on disk");

        // The replay, driven as GameScreenReplayActor drives it, counts the same rounds.
        GameManagerReplay replay = new GameManagerReplay(entry.getGamehist(), 0);
        List<Integer> replayed = new ArrayList<>();
        int[] closed = {-1, -1};
        boolean[] folded = {false};
        // The replay's proxy acts for my side. If a card is on the table, my card answers it;
        // otherwise it leads, with args[1] passed as the second meld card. The close callbacks
        // record the same scores that Table records, and a fold marks the round lost.
        replay.setDealerDelegate((DealerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DealerDelegate.class}, (proxy, method, args) -> {
                    JSONObject s = replay.getGameMangerDelegate().getManagerGameState();
                    switch (method.getName()) {
                        case "playCard":
                            Card card = (Card) args[0];
                            if (card.getSide() == GameLogic.ME) {
                                if (s.has("playCard")) {
                                    replay.getGameMangerDelegate().sendMyPlayCard(card);
                                } else {
                                    replay.getGameMangerDelegate().getYourPlayCard(card, (Card) args[1], false);
                                }
                            }
                            break;
                        case "closeStack": closed[0] = s.getInt("myScore"); break;
                        case "closeStackMeReplay": closed[1] = s.getInt("yourScore"); break;
                        case "foldMyHand": folded[0] = true; break;
                        default: break;
                    }
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == boolean.class ? false : null;
                }));
        replay.start(true);
        // Each step either scores a finished or folded round, draws when the next queued action
        // starts with "D", or advances with actionDone. The 2000-step cap ends a replay that
        // stalls.
        for (int step = 0; step < 2000 && replayed.size() < rounds.size(); step++) {
            JSONObject s = replay.getGameMangerDelegate().getManagerGameState();
            int win = s.getInt("winTeamKey");
            if (folded[0] || win != GameLogic.NONE) {
                // A folded round counts as my loss graded by my score with no close. Otherwise the
                // points follow the same rule as Table.points.
                int p = folded[0] ? -GameLogic.getWinningPoints(s.getInt("myScore"), -1, -1)
                        : win == GameLogic.ME ? GameLogic.getWinningPoints(s.getInt("yourScore"), closed[1], closed[0])
                        : -GameLogic.getWinningPoints(s.getInt("myScore"), closed[0], closed[1]);
                replayed.add(p);
                closed[0] = -1;
                closed[1] = -1;
                folded[0] = false;
                if (replayed.size() < rounds.size()) {
                    replay.getGameMangerDelegate().initRound();
                }
            } else if (replay.actions.get(0).startsWith("D")) {
                replay.getGameMangerDelegate().getMyStackCard();
            } else {
                replay.getGameMangerDelegate().actionDone("TIME", false);
            }
        }
        // The replay must reproduce every round's signed points in order and use up all its queued
        // actions.
        assertEquals(rounds, replayed, entry.getGamehist());
        assertTrue(replay.actions.isEmpty());
    }

    @Test
    void savedGameRestoresAndPlaysOn() throws Exception {
        Table table = new Table(startLocal(false), 3);
        table.manager.start(true);
        assertEquals("deal", table.next());
        // Play into the round, then leave with the state saved as GameScreenActor.saveGameState does.
        GameLogic g = table.state();
        // Play continues until some points are scored and it is my lead with no card on the table.
        // If a round ends first, the next one is dealt.
        while (g.getMyScore() + g.getYourScore() == 0 || g.getTurnPlayerKey() != GameLogic.ME || g.getPlayCard() != null) {
            if (table.step() != null) {
                // the computer took every trick to the round's end: the next round is dealt
                table.game().initRound();
                assertEquals("deal", table.next());
            }
            g = table.state();
        }
        JSONObject before = table.game().getManagerGameState();
        // The saved state wraps the manager's JSON with a timestamp, and a continue must then be
        // offered.
        JSONObject saved = new JSONObject();
        saved.put("timestamp", System.currentTimeMillis());
        saved.put("localGameManager", before);
        SchnopsnSettingsData.getInstance().setGameState(saved.toString());
        table.manager.dispose();
        assertTrue(SchnopsnSettingsData.getInstance().continueTrainingGame() > 0, "continue is offered");

        // A manager built with reconnect set to true reports a restore. Its start shows only a
        // sync, whose localGameManager part is handed back and must reproduce the saved state
        // exactly.
        Table restored = new Table(startLocal(true), 4);
        assertTrue(restored.game().isRestore());
        restored.manager.start(true);
        assertEquals("sync", restored.next());
        // The table hands the manager's part of the saved state back (GameScreenActor.syncGameState).
        restored.game().syncWithGameState(restored.synced.getJSONObject("localGameManager"));
        assertEquals(before.toString(), restored.game().getManagerGameState().toString());
        int points = restored.playRound();
        assertTrue(points != 0);
        // The restored game's history must extend the saved one, so play continued from the
        // restored state rather than from a new game.
        assertTrue(restored.game().getManagerGameState().getString("gamehist").startsWith(before.getString("gamehist")));
        restored.manager.dispose();

        // A state older than a day is not offered any more.
        saved.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        SchnopsnSettingsData.getInstance().setGameState(saved.toString());
        assertEquals(-1, SchnopsnSettingsData.getInstance().continueTrainingGame());
    }
}

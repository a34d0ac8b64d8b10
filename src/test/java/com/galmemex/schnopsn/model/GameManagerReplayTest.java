package com.galmemex.schnopsn.model;

import com.galmemex.schnopsn.actors.coregame.DealerDelegate;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** A round recorded by OfflineGameHistory is played back by GameManagerReplay to the same result. */
class GameManagerReplayTest {

    @Test
    void recordedRoundsPlayBackToTheSameResult() {
        Random random = new Random(5);
        for (int round = 0; round < 60; round++) {
            // Record one round of random legal moves, as GameManagerLocal does.
            GameLogic game = new GameLogic();
            game.resetGame();
            OfflineGameHistory history = new OfflineGameHistory();
            history.onDeal(game);
            List<String> played = new ArrayList<>();
            List<String> draws = new ArrayList<>();
            while (game.getWinTeamKey() == GameLogic.NONE) {
                List<Transition> legal = game.getAllPossibleMoves();
                Transition pick = legal.get(random.nextInt(legal.size()));
                Transition move = new Transition(pick.getCard() == null ? null : new Card(pick.getCard()), pick.getMoveKey(), 0);
                if (move.getMoveKey() == GameLogic.PLAY_CARD || move.getMoveKey() == GameLogic.BONUS) {
                    played.add(move.getCard().getShortRep());
                }
                boolean completesTrick = game.getPlayCard() != null;
                history.onMove(game, move);
                game.playMove(move);
                history.afterMove(game);
                if (completesTrick && game.getMyStackCard() != null) {
                    draws.add(game.getMyStackCard().getShortRep() + game.getYourStackCard().getShortRep());
                }
            }

            final GameManagerReplay replay = new GameManagerReplay(history.get(), 0);
            final List<String> shown = new ArrayList<>();
            final List<String> given = new ArrayList<>();
            final Hand[] dealt = new Hand[2];
            // The replay table: it shows what the manager plays and reports the local player's cards back.
            DealerDelegate table = (DealerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{DealerDelegate.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "initRound":
                                dealt[0] = (Hand) args[0];
                                dealt[1] = (Hand) args[5];
                                break;
                            case "playCard":
                                Card card = (Card) args[0];
                                shown.add(card.getShortRep());
                                if (card.getSide() == GameLogic.ME) {
                                    JSONObject state = replay.getGameMangerDelegate().getManagerGameState();
                                    if (state.has("playCard")) {
                                        replay.getGameMangerDelegate().sendMyPlayCard(card);
                                    } else {
                                        replay.getGameMangerDelegate().getYourPlayCard(card, (Card) args[1], false);
                                    }
                                }
                                break;
                            case "giveStackCards":
                                given.add(((Card) args[0]).getShortRep() + ((Card) args[1]).getShortRep());
                                break;
                            default:
                                break;
                        }
                        Class<?> type = method.getReturnType();
                        if (type == int.class) return 0;
                        if (type == boolean.class) return false;
                        return null;
                    });
            replay.setDealerDelegate(table);
            replay.start(true);

            String deal = history.get().split("#")[1];
            assertEquals(deal.substring(5, 15), handCodes(dealt[0]));
            assertEquals(deal.substring(16, 26), handCodes(dealt[1]));

            for (int step = 0; step < 100 && !replay.actions.isEmpty(); step++) {
                if (replay.actions.get(0).startsWith("D")) {
                    replay.getGameMangerDelegate().getMyStackCard();
                } else {
                    replay.getGameMangerDelegate().actionDone("TIME", false);
                }
            }
            assertTrue(replay.actions.isEmpty(), "every record is consumed");
            assertEquals(played, shown);
            assertEquals(draws, given);
            JSONObject end = replay.getGameMangerDelegate().getManagerGameState();
            assertEquals(game.getMyScore(), end.getInt("myScore"), history.get());
            assertEquals(game.getYourScore(), end.getInt("yourScore"), history.get());
            // The recorded draws reach the replay's own hands, so its round ends as the game did,
            // also by the last trick or a failed close.
            assertEquals(game.getWinTeamKey(), end.getInt("winTeamKey"), history.get());
            assertEquals(sortedCodes(game.getYourHand()), sortedCodes(replay.getGameMangerDelegate().getRestCards()), history.get());
        }
    }

    private static java.util.Set<String> sortedCodes(Hand hand) {
        java.util.Set<String> codes = new java.util.TreeSet<>();
        for (Card card : hand.getCards()) codes.add(card.getShortRep());
        return codes;
    }

    private static String handCodes(Hand hand) {
        StringBuilder codes = new StringBuilder();
        for (Card card : hand.getCards()) codes.append(card.getShortRep());
        return codes.toString();
    }
}

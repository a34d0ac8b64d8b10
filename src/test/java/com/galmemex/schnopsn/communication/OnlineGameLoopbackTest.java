package com.galmemex.schnopsn.communication;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.actors.coregame.DealerDelegate;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.model.GameManagerServer;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Online play through the stand-in server: this JVM's MessageManager is one player, a raw socket
 * (Loopback.Other) the other. A round played trick by trick, a declined (and a cancelled)
 * challenge, a private game joined by its code, and a stale busy presence not hiding a new offer.
 */
class OnlineGameLoopbackTest {

    /** Game actions (G codes) this client received, in order: {code, payload}. */
    private static final BlockingQueue<Object[]> game = new LinkedBlockingQueue<>();
    /** Lobby actions (M codes) this client received. */
    private static final List<Integer> lobby = new CopyOnWriteArrayList<>();
    /**
     * This client's own user from the single logon in setup; tests compare opponent and sender ids
     * against its id.
     */
    private static XMPPUser me;

    @BeforeAll
    static void start() throws Exception {
        Loopback.start("Player");
        me = Loopback.logOn();
        // Queues every game action with its payload; the unbounded queue keeps actions that arrive
        // while no test is polling.
        MessageReceiver.getInstance().addGameActionReceiver((action, payload) -> game.add(new Object[]{action, payload}));
        // The lobby codes the tests wait for are the ones whose assert messages name them: 60 a
        // failed match, 100 a cancel acknowledgement, 510 a match status and 920 changes of
        // watched users.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public void actionReceived(int action) {
                lobby.add(action);
            }

            @Override
            public int[] getReactions() {
                return new int[]{60, 100, 510, 920};
            }

            @Override
            public String getReceiverName() {
                return "OnlineGameLoopbackTest";
            }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    @Test
    void roundIsPlayedToItsEndThroughTheServer() throws Exception {
        // Drops game actions left over from earlier tests so the first nextGame below reads this
        // round's deal.
        game.clear();
        Loopback.Other other = new Loopback.Other("Opponent");
        // The socket must receive a "challenged" message naming this client as sender and carrying
        // the 100-credit stake.
        MessageManager.getInstance().sendMatchChallenge(userOf(other), false, 100);
        JSONObject challenged = next(other, "challenged");
        assertEquals(me.getId(), challenged.getJSONObject("from").getLong("id"));
        assertEquals(100, challenged.getLong("credits"));
        // Once the challenge is accepted, the server deals to both sides: code 10 with hand, trump
        // card and opponent for this client, and a "deck" message for the socket.
        other.send(new JSONObject().put("type", "matchOK").put("to", me.getId()).put("accept", true));

        JSONObject myDeck = nextGame(10);
        JSONObject theirDeck = next(other, "deck");
        assertEquals(other.id, myDeck.getJSONObject("opponent").getLong("id"));
        assertEquals(100, myDeck.getLong("stake"));
        // Both hands are tracked locally so the test can pick legal cards and score tricks itself;
        // index 0 is this client and index 1 the socket.
        Hand[] hands = {new Hand(myDeck.getJSONArray("hand")), new Hand(theirDeck.getJSONArray("hand"))};
        int trump = new Card(myDeck.getString("trumpCard")).getSuit();
        // Exactly one side may start; the starter leads the first trick.
        assertTrue(myDeck.getBoolean("startPlayer") != theirDeck.getBoolean("startPlayer"));
        int leader = myDeck.getBoolean("startPlayer") ? 0 : 1;
        int[] score = new int[2];
        // Counts the draw pairs still in the stock; it drops by one after each finished trick, so
        // from the sixth trick on (5 to 0 after five tricks) colorTrick holds.
        int stockPairs = 5;
        int winner;
        while (true) {
            boolean colorTrick = stockPairs == 0;
            // A lead has no constraint, so the first card in the leader's hand is played.
            Card lead = hands[leader].getCards().getFirst();
            play(leader, lead, hands, other);
            // with the stock used up the follower must follow suit (or trump), else any card goes
            Card follow = colorTrick ? GameLogic.getAllowedCards(hands[1 - leader], lead.getSuit(), lead.getRank(), trump).getFirst()
                    : hands[1 - leader].getCards().getFirst();
            play(1 - leader, follow, hands, other);
            // The lead is passed as card 0, so true means the leader takes the trick; the winner
            // collects both card scores and leads next.
            int w = GameLogic.isCard0Trick(lead, follow, trump, colorTrick) ? leader : 1 - leader;
            score[w] += lead.getScore() + follow.getScore();
            leader = w;
            // The round ends when the trick winner reaches 66 or the hands run out; both hands
            // shrink and grow together, so checking hand 0 is enough.
            if (score[w] >= 66 || hands[0].getCards().isEmpty()) {
                winner = w;
                break;
            }
            // While the stock lasts, each side draws: code 50 with cardToDeal for this client and
            // a "deal" message for the socket.
            if (stockPairs > 0) {
                hands[0].getCards().add(new Card(nextGame(50).getString("cardToDeal")));
                hands[1].getCards().add(new Card(next(other, "deal").getString("cardToDeal")));
                stockPairs--;
            }
        }
        // The expected points are derived from the loser's score and must match the winner's
        // playerBummerlPoints and the loser's opponentBummerlPoints.
        int points = GameLogic.getWinningPoints(score[1 - winner], -1, -1);
        JSONObject myEnd = nextGame(40);
        JSONObject theirEnd = next(other, "gameWon");
        assertEquals(winner == 0, myEnd.getBoolean("won"));
        assertEquals(winner == 1, theirEnd.getBoolean("won"));
        assertEquals(points, (winner == 0 ? myEnd : theirEnd).getInt("playerBummerlPoints"));
        assertEquals(points, (winner == 0 ? theirEnd : myEnd).getInt("opponentBummerlPoints"));
        // the next round is dealt with the bummerl points carried over
        assertEquals(winner == 0 ? points : 0, nextGame(10).getInt("bumPlayer"));
        assertEquals(winner == 1 ? points : 0, next(other, "deck").getInt("bumPlayer"));

        // Giving up ends the bummerl, so no running game carries into later tests; the socket's
        // "bummerl" message must report the pinned point value.
        MessageManager.getInstance().giveUp();
        assertEquals(7, next(other, "bummerl").getInt("playerBummerlPoints"));
        other.close();
    }

    @Test
    void declinedAndCancelledChallengesReachBothPlayers() throws Exception {
        // Clears earlier lobby actions so only a fresh failed-match action satisfies the wait.
        lobby.clear();
        Loopback.Other other = new Loopback.Other("Decliner");
        XMPPUser them = userOf(other);
        MessageManager.getInstance().sendMatchChallenge(them, false, 50);
        next(other, "challenged");
        // A refusal must reach this client as the failed-match action, with reason "declined" and
        // the refused user set as the receiver's opponent.
        other.send(new JSONObject().put("type", "matchOK").put("to", me.getId()).put("accept", false));
        assertTrue(Loopback.waitFor(() -> lobby.contains(60), 15000), "no match-failed action");
        assertEquals("declined", MessageReceiver.getInstance().getMatchFailReason());
        assertEquals(other.id, MessageReceiver.getInstance().getYourUser().getId());

        // challenge again and cancel while waiting
        MessageManager.getInstance().sendMatchChallenge(them, false, 50);
        // This finds the second challenge because next marked the first one as seen.
        next(other, "challenged");
        MessageManager.getInstance().sendMatchCancel();
        next(other, "matchCancelled");
        // The cancel must reach both sides: the socket sees "matchCancelled" and this client gets
        // the acknowledgement code.
        assertTrue(Loopback.waitFor(() -> lobby.contains(100), 15000), "no cancel acknowledgement");
        other.close();
    }

    @Test
    void privateGameIsJoinedByItsCode() throws Exception {
        lobby.clear();
        game.clear();
        // The game code comes back only with the match-status action, so the test waits for it
        // before reading the code from the receiver.
        MessageManager.getInstance().sendMatchCreate(0, 99999, 50, true);
        assertTrue(Loopback.waitFor(() -> lobby.contains(510), 15000), "no match status");
        String code = MessageReceiver.getInstance().getGameCode();
        assertNotNull(code);
        Loopback.Other other = new Loopback.Other("Joiner");
        // Joining by code makes the server deal at once; the socket's deck must name this client
        // as opponent with the stake of 50.
        other.send(new JSONObject().put("type", "sendMatchPrivate").put("gameCode", code));
        JSONObject theirDeck = next(other, "deck");
        assertEquals(me.getId(), theirDeck.getJSONObject("opponent").getLong("id"));
        assertEquals(50, theirDeck.getLong("stake"));
        JSONObject myDeck = nextGame(10);
        assertEquals(other.id, myDeck.getJSONObject("opponent").getLong("id"));
        // as for a rematch on the same table: giving up, game chat and emojis name the new bummerl
        assertEquals(myDeck.getLong("bum"), MessageReceiver.getInstance().getRunningBummerl());

        // Giving up ends the new bummerl so later tests start without a running game.
        MessageManager.getInstance().giveUp();
        next(other, "bummerl");
        other.close();
    }

    @Test
    void presenceOfAnUnwatchedUserDoesNotHideHisNewOffer() throws Exception {
        Loopback.Other other = new Loopback.Other("Returner");
        // Brings the socket into the lobby's user info, so the getUserInfo calls below find an
        // entry.
        userOf(other);
        lobby.clear();
        // The presence watch is set on the libGDX app thread via postRunnable; action 920 confirms
        // the watched set.
        Gdx.app.postRunnable(() -> RealtimeManager.getInstance().setPresenceWatch("lobby", Set.of(other.id)));
        assertTrue(Loopback.waitFor(() -> lobby.contains(920), 15000), "no watched users");
        lobby.clear();
        // Leaving the app with a phone call must show up for the watching client as STATUS_BUSY.
        other.send(new JSONObject().put("type", "sendLeaveAppWithPhoneCall").put("leaving", true));
        assertTrue(Loopback.waitFor(() -> lobby.contains(920), 15000), "no busy presence");
        assertEquals(XMPPUser.STATUS_BUSY, MessageReceiver.getInstance().getUserInfo(other.id).getStatus());
        // the lobby is hidden (e.g. during a game): nothing is watched, the server reports no more changes
        lobby.clear();
        Gdx.app.postRunnable(() -> RealtimeManager.getInstance().setPresenceWatch("lobby", Set.of()));
        assertTrue(Loopback.waitFor(() -> lobby.contains(920), 15000), "watch not dropped");
        // Comes back and posts an offer while unwatched; the client must still pick up the stake
        // of 50 and no longer show the stale busy status.
        other.send(new JSONObject().put("type", "sendLeaveAppWithPhoneCall").put("leaving", false));
        other.send(new JSONObject().put("type", "sendMatchCreate").put("stake", 50).put("minElo", 0).put("maxElo", 99999));
        assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getUserInfo(other.id).getCreditsStake() == 50, 15000));
        assertNotEquals(XMPPUser.STATUS_BUSY, MessageReceiver.getInstance().getUserInfo(other.id).getStatus());
        other.close();
    }

    @Test
    void aNewGameDealtWhileTheTableIsReadyIsDealtOnce() throws Exception {
        // Collects the fifth initRound argument for each deal the manager shows.
        List<Boolean> deals = new CopyOnWriteArrayList<>();
        GameManagerServer manager = new GameManagerServer(false);
        // A DealerDelegate proxy with no UI: it records initRound, returns an empty hand for
        // getMyHand and 0, false or null for everything else, so the manager can run headless.
        manager.setDealerDelegate((DealerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DealerDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("initRound")) deals.add((Boolean) args[4]);
                    if (method.getName().equals("getMyHand")) return Hand.parseHand(new JSONArray());
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == boolean.class ? false : null;
                }));
        // the table is ready, as at the end of a bummerl before a rematch on the same screen
        manager.getGameMangerDelegate().actionDone("end game", true);
        // Clears pending game actions on the app thread so only the new game's deal is queued when
        // the wait actor runs.
        Gdx.app.postRunnable(() -> MessageReceiver.getInstance().clearGameActionQueue());
        Loopback.Other other = new Loopback.Other("Dealt");
        MessageManager.getInstance().sendMatchChallenge(userOf(other), false, 0);
        next(other, "challenged");
        other.send(new JSONObject().put("type", "matchOK").put("to", me.getId()).put("accept", true));
        next(other, "deck");
        // The deal must be queued before the wait actor acts, or the act below would find nothing
        // to process.
        assertTrue(Loopback.waitFor(() -> !MessageReceiver.getInstance().getGameActionQueue().isEmpty(), 15000));
        AtomicBoolean acted = new AtomicBoolean();
        // Acts once on the app thread, where the queued deal is processed; the flag tells the test
        // thread the runnable has finished.
        Gdx.app.postRunnable(() -> {
            manager.getWaitActor().act(0.1f);
            acted.set(true);
        });
        assertTrue(Loopback.waitFor(acted::get, 15000));
        MessageManager.getInstance().giveUp();
        next(other, "bummerl");
        other.close();
        // Exactly one deal, flagged true, must have been shown.
        assertEquals(List.of(true), deals, "the new game's deal was not shown exactly once");
    }

    @Test
    void messagesHeldBehindAnUnansweredMoveAreSentWhenItsLockTimesOut() throws Exception {
        Loopback.Other other = new Loopback.Other("Held");
        XMPPUser them = userOf(other);
        MessageQueueManager q = MessageQueueManager.getInstance();
        // as after a card switch whose answer never came: what follows is held back
        q.lockOut(true);
        // This challenge is held back by the lock instead of being sent.
        MessageManager.getInstance().sendMatchChallenge(them, false, 0);
        // lockStartTime is private; backdating it 21 s by reflection makes the lock look timed
        // out, so the next send releases what was held.
        Field start = MessageQueueManager.class.getDeclaredField("lockStartTime");
        start.setAccessible(true);
        start.setLong(q, System.currentTimeMillis() - 21000);
        MessageManager.getInstance().sendMatchCancel();
        // Both the held challenge and the cancel must reach the socket.
        next(other, "challenged");
        next(other, "matchCancelled");
        other.close();
    }

    // ---------------------------------------------------------------- helpers

    /** The other connection as the lobby knows it (from a fresh users-online list). */
    private static XMPPUser userOf(Loopback.Other other) throws InterruptedException {
        // Requests a fresh users-online list and polls until the socket's id has user info.
        MessageManager.getInstance().sendMatchRequestList();
        assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getUserInfo(other.id) != null, 15000));
        return MessageReceiver.getInstance().getUserInfo(other.id);
    }

    /** Side 0 (this client) or 1 (the other) plays c; the opponent must see it. */
    private static void play(int side, Card c, Hand[] hands, Loopback.Other other) throws InterruptedException {
        // Removes the played card from the local hand by card equality, not by reference.
        hands[side].getCards().removeIf(x -> GameLogic.isEqual(x, c));
        if (side == 0) {
            // The socket must receive a "card" message whose cardPlayed equals the card sent.
            MessageManager.getInstance().sendCard(c.getCardString(), false);
            assertEquals(c.getCardString(), next(other, "card").getString("cardPlayed"));
        } else {
            // A card from the socket must reach this client as game action 20 with the same
            // cardPlayed.
            other.send(new JSONObject().put("type", "card").put("card", c.getCardString()).put("meld", false));
            assertEquals(c.getCardString(), nextGame(20).getString("cardPlayed"));
        }
    }

    /** The next game action of this client, which must have the given code. */
    private static JSONObject nextGame(int code) throws InterruptedException {
        // Waits up to 15 s; a null result fails the assert instead of blocking the test.
        Object[] a = game.poll(15, TimeUnit.SECONDS);
        assertNotNull(a, "no game action " + code);
        // On a wrong code the failure shows the received code and payload.
        assertEquals(code, (int) a[0], "game action " + a[0] + " " + a[1]);
        return (JSONObject) a[1];
    }

    /** The next not yet consumed message of that type for the other connection. */
    private static JSONObject next(Loopback.Other other, String type) throws InterruptedException {
        // "_seen" is a local marker put into the stored message; skipping marked ones makes each
        // call return the next unread message of that type in arrival order.
        JSONObject m = other.await(x -> type.equals(x.optString("type")) && !x.optBoolean("_seen"));
        m.put("_seen", true);
        return m;
    }
}

package com.galmemex.schnopsn.bluetooth;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.actors.coregame.DealerDelegate;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.desktop.DesktopLoopbackTransport;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;
import com.galmemex.schnopsn.model.GameManagerBluetooth;
import com.galmemex.schnopsn.model.GameMangerDelegate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Two tables in one JVM, joined as the program joins them: each side has its own BluetoothSession on its own
 * DesktopLoopbackTransport (TCP on localhost), the lobby handshake runs, then a GameManagerBluetooth per side
 * plays against a small stand-in for the table. The test thread is the render thread: it runs what the
 * transport posts through Gdx.app and lets the managers' wait actors act.
 */
class BluetoothTableTest {

    private final ConcurrentLinkedQueue<Runnable> posted = new ConcurrentLinkedQueue<>();
    private BluetoothSession hostSession, guestSession;
    private Table host, guest;
    /** Whether the stand-in tables make moves on their own. */
    private boolean autoPlay = true;

    @BeforeEach
    void setUp() throws Exception {
        // The desktop transport's port is fixed; a program instance hosting on it right now would take the table.
        try (ServerSocket probe = new ServerSocket()) {
            probe.bind(new InetSocketAddress("127.0.0.1", 45455));
        } catch (Exception busy) {
            assumeTrue(false, "port 45455 is used by a running host");
        }
        Gdx.app = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Application.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("postRunnable")) posted.add((Runnable) args[0]);
                    return defaultValue(method);
                });
        hostSession = newSession();
        guestSession = newSession();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (host != null) host.manager.dispose();
        if (guest != null) guest.manager.dispose();
        if (hostSession != null) hostSession.leave();
        if (guestSession != null) guestSession.leave();
        setCurrentSession(null);
        Gdx.app = null;
    }

    @Test
    void hostAndGuestPlayRoundsToTheSameResult() throws Exception {
        openTable(true);
        for (int round = 0; round < 3; round++) {
            // The third round may be closed by whoever leads when closing is allowed.
            host.mayClose = guest.mayClose = round == 2;
            pumpUntil(() -> host.roundOver() && guest.roundOver(), "round " + round + " ends on both sides");

            // Both tables were dealt the same cards: the guest holds what the host sees as the opponent's hand.
            assertEquals(host.dealtOpponent, guest.dealtMine, "guest's dealt hand");
            assertEquals(guest.dealtOpponent, host.dealtMine, "host's dealt hand");
            assertEquals(host.trump, guest.trump, "trump card");
            // Points, winner and the game points the round is worth agree.
            assertEquals(host.logic.getMyScore(), guest.logic.getYourScore(), "host's points");
            assertEquals(host.logic.getYourScore(), guest.logic.getMyScore(), "guest's points");
            assertEquals(host.logic.getWinTeamKey(), mirror(guest.logic.getWinTeamKey()), "winner");
            assertEquals(host.logic.getRoundScore(GameLogic.ME), guest.logic.getRoundScore(GameLogic.YOU), "host's game points");
            assertEquals(host.logic.getRoundScore(GameLogic.YOU), guest.logic.getRoundScore(GameLogic.ME), "guest's game points");
            // Both logics drew the same cards after every trick (the shuffle seed came with the deal).
            assertEquals(host.draws, guest.opponentDraws, "host's draws");
            assertEquals(guest.draws, host.opponentDraws, "guest's draws");
            assertTrue(host.peerMoves > 0 && guest.peerMoves > 0, "moves went both ways");

            // Each table starts the next round on its own, as after the round-end box, in either order.
            if (round % 2 == 0) {
                guest.nextRound();
                pump(50);
                assertTrue(guest.manager.isWaitingForDeal(), "guest waits for the host's deal");
                host.nextRound();
            } else {
                // The new deal reaches a guest still at its round end: it is kept until that table goes on.
                int dealt = guest.deals;
                host.nextRound();
                pump(50);
                assertEquals(dealt, guest.deals, "deal held back while the guest's round end shows");
                guest.nextRound();
            }
        }
        pumpUntil(() -> guest.deals == 4, "the guest takes the fourth deal");
        assertEquals(4, host.deals, "the host dealt every round");
        assertEquals(4, guest.deals, "the guest took every deal");
    }

    @Test
    void showFoldAndLeavingReachTheOtherSide() throws Exception {
        // The guest registers late: the deal waits in the session until its manager listens.
        autoPlay = false;
        openTable(false);
        pumpUntil(() -> host.ready && guest.ready, "both tables dealt");

        // Showing reveals the guest's real hand on the host's table.
        guest.delegate.showCards(new Hand(guest.logic.getMyHand()));
        pumpUntil(() -> host.shown != null, "host sees the shown hand");
        assertEquals(sorted(guest.logic.getMyHand()), sorted(host.shown), "shown hand");

        // The player on turn folds: it ends its own round and the other table gets the folded hand.
        Table folder = host.logic.getTurnPlayerKey() == GameLogic.ME ? host : guest;
        Table other = folder == host ? guest : host;
        List<String> folded = sorted(folder.logic.getMyHand());
        folder.delegate.foldCards(new Hand(folder.logic.getMyHand()));
        assertTrue(folder.foldedMine, "folder's own table ends the round");
        pumpUntil(() -> other.foldSeen != null, "the other table is told of the fold");
        assertEquals(folded, sorted(other.foldSeen), "folded hand");

        // Leaving the table tells the other side, whose screen then goes back.
        final String[] left = new String[1];
        other.manager.setPeerLeftListener(reason -> left[0] = reason);
        folder.manager.dispose();
        pumpUntil(() -> left[0] != null, "the other side hears that the peer left");
        assertEquals(BluetoothSession.STATE_IDLE, folder.session.getState());
        assertEquals(BluetoothSession.STATE_IDLE, other.session.getState());
        if (folder == host) host = null; else guest = null;
    }

    /** Lobby (host advertises, guest scans and joins the strongest table), then the game screen's manager per side. */
    private void openTable(boolean guestFirst) throws Exception {
        final String[] hostReady = new String[1], guestReady = new String[1];
        hostSession.setLobbyListener(new Lobby(hostSession, false, hostReady));
        guestSession.setLobbyListener(new Lobby(guestSession, true, guestReady));
        hostSession.beginMeasurement(true);
        hostSession.startHosting("Hosti");
        pumpUntil(() -> hostSession.getState() == BluetoothSession.STATE_ADVERTISING, "host advertises");
        guestSession.beginMeasurement(false);
        guestSession.startScanning("Gasti");
        pumpUntil(() -> hostReady[0] != null && guestReady[0] != null, "handshake done on both sides");
        assertEquals("Gasti", hostReady[0]);
        assertEquals("Hosti", guestReady[0]);
        hostSession.setLobbyListener(null);
        guestSession.setLobbyListener(null);

        host = new Table(hostSession, true, new Random(11));
        guest = new Table(guestSession, false, new Random(12));
        if (guestFirst) {
            guest.manager.start(true);
            host.manager.start(true);
        } else {
            host.manager.start(true);
            pumpUntil(() -> host.ready, "host dealt");
            pump(100);
            guest.manager.start(true);
        }
    }

    private class Lobby implements BluetoothSession.LobbyListener {
        private final BluetoothSession session;
        private final boolean joins;
        private final String[] ready;

        Lobby(BluetoothSession session, boolean joins, String[] ready) {
            this.session = session;
            this.joins = joins;
            this.ready = ready;
        }

        @Override public void onStateChanged(int state) { }
        @Override public void onPeerListChanged(List<BluetoothPeer> peers) {
            if (joins && !peers.isEmpty() && session.getState() == BluetoothSession.STATE_SCANNING) session.connect(peers.get(0));
        }
        @Override public void onReady(String peerName) { ready[0] = peerName; }
        @Override public void onFailed(String message) { fail("lobby failed: " + message); }
        @Override public void onPeerLeft(String reason) { fail("peer left in the lobby: " + reason); }
    }

    /**
     * Stands in for GameScreenActor: it reports to the manager in the same order as the table does (cards init,
     * a card led or answered, stack done, switch/close seen) and picks legal moves from the manager's own logic.
     */
    private class Table implements java.lang.reflect.InvocationHandler {
        final BluetoothSession session;
        final GameManagerBluetooth manager;
        final GameMangerDelegate delegate;
        final GameLogic logic;
        final Random random;
        final ArrayDeque<Runnable> animations = new ArrayDeque<>();
        boolean ready, mayClose, foldedMine;
        int deals, peerMoves;
        List<String> dealtMine, dealtOpponent;
        final List<String> draws = new ArrayList<>(), opponentDraws = new ArrayList<>();
        String trump;
        Hand shown, foldSeen;

        Table(BluetoothSession session, boolean isHost, Random random) throws Exception {
            this.session = session;
            this.random = random;
            setCurrentSession(session);
            manager = new GameManagerBluetooth(isHost);
            manager.setDealerDelegate((DealerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{DealerDelegate.class}, this));
            delegate = manager.getGameMangerDelegate();
            Field f = GameManagerBluetooth.class.getDeclaredField("gameLogic");
            f.setAccessible(true);
            logic = (GameLogic) f.get(manager);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "initRound":
                    deals++;
                    dealtMine = sorted((Hand) args[0]);
                    dealtOpponent = sorted(logic.getYourHand());
                    draws.clear();
                    opponentDraws.clear();
                    trump = ((Card) args[1]).getShortRep();
                    animations.add(() -> {
                        ready = true;
                        delegate.actionDone("cards init", false);
                    });
                    break;
                case "playCard":
                    peerMoves++;
                    // The peer's card completed my lead: the trick is taken, then both draw.
                    if (logic.getPlayCard() == null && logic.getWinTeamKey() == GameLogic.NONE) trickTaken();
                    break;
                case "giveStackCards":
                    draws.add(((Card) args[0]).getShortRep());
                    opponentDraws.add(logic.getYourStackCard().getShortRep());
                    break;
                case "switchCard":
                    animations.add(() -> delegate.actionDone("card switched", false));
                    break;
                case "closeStack":
                    animations.add(() -> delegate.actionDone("close stack", false));
                    break;
                case "showCards":
                    shown = (Hand) args[0];
                    break;
                case "foldYourHand":
                    foldSeen = (Hand) args[0];
                    break;
                case "foldMyHand":
                    foldedMine = true;
                    break;
                default:
                    break;
            }
            return defaultValue(method);
        }

        private void trickTaken() {
            delegate.notReadyForAction("Two Cards Played");
            animations.add(() -> {
                if (logic.getMyStackCard() != null) delegate.getMyStackCard();
                delegate.actionDone("stack done", false);
            });
        }

        boolean roundOver() {
            return ready && logic.getWinTeamKey() != GameLogic.NONE && animations.isEmpty();
        }

        void nextRound() {
            ready = false;
            delegate.actionDone("end round", true);
            delegate.initRound();
        }

        /** One frame: finish a pending animation, or make a move when it is this side's turn. */
        void tick() {
            if (!animations.isEmpty()) {
                animations.poll().run();
                return;
            }
            if (!autoPlay || !ready || logic.getWinTeamKey() != GameLogic.NONE || logic.getTurnPlayerKey() != GameLogic.ME) return;
            boolean leading = logic.getPlayCard() == null;
            List<Transition> cards = new ArrayList<>();
            for (Transition t : logic.getAllPossibleMoves(GameLogic.ME)) {
                if (leading && t.getMoveKey() == GameLogic.SWITCH) {
                    delegate.sendSwitch(new Card(t.getCard()));
                    return;
                }
                if (leading && t.getMoveKey() == GameLogic.CLOSE && mayClose && logic.getMyScore() > 0) {
                    delegate.sendCloseStack();
                    return;
                }
                if (leading && t.getMoveKey() == GameLogic.BONUS) {
                    Card card = new Card(t.getCard());
                    Card partner = new Card(logic.getSecondBonusCard(card, GameLogic.ME));
                    int bonus = card.getSuit() == logic.getTrump().getSuit() ? 40 : 20;
                    delegate.getYourPlayCard(card, partner, logic.getMyScore() + bonus >= 66);
                    return;
                }
                if (t.getMoveKey() == GameLogic.PLAY_CARD) cards.add(t);
            }
            Card card = new Card(cards.get(random.nextInt(cards.size())).getCard());
            if (leading) {
                delegate.getYourPlayCard(card, null, false);
            } else {
                delegate.notReadyForAction("Two Cards Played");
                delegate.sendMyPlayCard(card);
                if (logic.getWinTeamKey() == GameLogic.NONE) {
                    animations.add(() -> {
                        if (logic.getMyStackCard() != null) delegate.getMyStackCard();
                        delegate.actionDone("stack done", false);
                    });
                }
            }
        }
    }

    // --- the render thread ---------------------------------------------------

    private void frame() {
        Runnable r;
        while ((r = posted.poll()) != null) r.run();
        for (Table t : new Table[]{host, guest}) {
            if (t == null) continue;
            t.manager.getWaitActor().act(0.016f);
            t.tick();
        }
    }

    private void pump(int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            frame();
            Thread.sleep(1);
        }
    }

    private void pumpUntil(BooleanSupplier done, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out: " + what);
            frame();
            Thread.sleep(1);
        }
    }

    // --- helpers ---------------------------------------------------------------

    private static BluetoothSession newSession() throws Exception {
        setCurrentSession(null);
        BluetoothSession session = BluetoothSession.getInstance();
        // Each program instance owns one loopback transport, handed out by its GameListener.
        session.setGameListener((GameListener) Proxy.newProxyInstance(BluetoothTableTest.class.getClassLoader(),
                new Class<?>[]{GameListener.class}, new java.lang.reflect.InvocationHandler() {
                    private final DesktopLoopbackTransport transport = new DesktopLoopbackTransport();

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getBluetoothTransport") ? transport : defaultValue(method);
                    }
                }));
        return session;
    }

    /** GameManagerBluetooth takes the session from BluetoothSession.getInstance(); one JVM plays both sides. */
    private static void setCurrentSession(BluetoothSession session) throws Exception {
        Field f = BluetoothSession.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, session);
    }

    private static int mirror(int team) {
        return team == GameLogic.ME ? GameLogic.YOU : team == GameLogic.YOU ? GameLogic.ME : team;
    }

    private static List<String> sorted(Hand hand) {
        List<String> cards = new ArrayList<>();
        for (Card c : hand.getCards()) cards.add(c.getShortRep());
        Collections.sort(cards);
        return cards;
    }

    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        return null;
    }
}

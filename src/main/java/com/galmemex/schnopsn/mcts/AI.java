package com.galmemex.schnopsn.mcts;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * The computer opponent (YOU): an information-set Monte-Carlo tree search over copies of GameLogic.
 * <p>
 * Each iteration deals the cards the AI cannot see (the human's hand and the stack) anew at random,
 * keeping their sizes, then walks one shared tree: UCB selection among the moves legal in that
 * deal, expansion of one untried move, a heuristic random playout (GameLogic.playRandomPlayOut) and
 * back-propagation of GameLogic.getAiScore scaled to 0..1. The most visited move at the root is
 * played. The number of iterations is Globals.AI_ITERATIONS (set per level by
 * Globals.initAiIterations).
 * <p>
 * rest takes a copy of the live logic on the caller's thread; run searches on a worker thread and
 * hands the result back on the render thread. stop drops a running search and its result.
 */
public class AI {

    public static final boolean IS_DEBUG_LOG = false;

    private static final double EXPLORATION = 0.7;

    private static AI instance;

    private GameLogic root;
    private volatile int generation;

    private AI() {
    }

    public static synchronized AI getInstance() {
        if (instance == null) {
            instance = new AI();
        }
        return instance;
    }

    /** Takes the position to search from; the live logic itself is never touched by the search. */
    public synchronized void rest(GameLogic gameLogic) {
        root = gameLogic.copyGameLogic();
    }

    /**
     * Searches the position given to rest for the turn player YOU and delivers the move to the
     * callback: on the render thread via Gdx.app.postRunnable, or directly on the worker thread
     * when there is no Gdx application. Delivers null when YOU has no move.
     */
    public void run(final AICallback callback) {
        final GameLogic position;
        final int myGeneration;
        synchronized (this) {
            position = root;
            myGeneration = ++generation;
        }
        final int iterations = Globals.AI_ITERATIONS;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Transition best = null;
                try {
                    best = search(position, iterations, myGeneration, new Random());
                } catch (Throwable t) {
                    SchnopsnLog.e("AI search failed", t);
                }
                deliver(callback, best, myGeneration);
            }
        }, "mcts-ai");
        worker.setDaemon(true);
        worker.start();
    }

    /** Cancels the running search; its result is not delivered. */
    public synchronized void stop() {
        generation++;
    }

    private void deliver(final AICallback callback, final Transition best, final int myGeneration) {
        if (myGeneration != generation) {
            return;
        }
        if (Gdx.app == null) {
            callback.getBestTransition(best);
            return;
        }
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // stop() may have come in while the result was queued.
                if (myGeneration == generation) {
                    callback.getBestTransition(best);
                }
            }
        });
    }

    private Transition search(GameLogic position, int iterations, int myGeneration, Random random) {
        if (position == null || position.getWinTeamKey() != GameLogic.NONE
                || position.getTurnPlayerKey() != GameLogic.YOU) {
            SchnopsnLog.iStrange("AI: no move to search for");
            return null;
        }
        LinkedList<Transition> rootMoves = position.getAllPossibleMoves();
        if (rootMoves.isEmpty()) {
            SchnopsnLog.iStrange("AI: no legal move");
            return null;
        }
        if (rootMoves.size() == 1) {
            return copyOf(rootMoves.getFirst());
        }

        Node rootNode = new Node(null, null, GameLogic.NONE);
        for (int i = 0; i < iterations && myGeneration == generation; i++) {
            GameLogic state = position.copyGameLogic();
            determinize(state, random);

            Node node = rootNode;
            while (state.getWinTeamKey() == GameLogic.NONE) {
                LinkedList<Transition> moves = state.getAllPossibleMoves();
                if (moves.isEmpty()) {
                    break;
                }
                List<Transition> untried = new ArrayList<>();
                Node bestChild = null;
                Transition bestMove = null;
                double bestValue = -1;
                for (Transition move : moves) {
                    Node child = node.child(key(move));
                    if (child == null) {
                        untried.add(move);
                        continue;
                    }
                    child.available++;
                    double value = child.reward / child.visits
                            + EXPLORATION * Math.sqrt(Math.log(child.available) / child.visits);
                    if (value > bestValue) {
                        bestValue = value;
                        bestChild = child;
                        bestMove = move;
                    }
                }
                if (!untried.isEmpty()) {
                    Transition move = untried.get(random.nextInt(untried.size()));
                    Node child = new Node(node, copyOf(move), state.getTurnPlayerKey());
                    child.available = 1;
                    node.children.add(child);
                    state.playMove(move);
                    node = child;
                    break;
                }
                state.playMove(bestMove);
                node = bestChild;
            }

            if (state.getWinTeamKey() == GameLogic.NONE) {
                state.playRandomPlayOut();
            }
            double youValue = state.getAiScore(GameLogic.YOU) / 6.0;

            for (Node n = node; n != null; n = n.parent) {
                n.visits++;
                n.reward += n.player == GameLogic.ME ? 1.0 - youValue : youValue;
            }
        }

        Node best = null;
        for (Node child : rootNode.children) {
            if (best == null || child.visits > best.visits) {
                best = child;
            }
        }
        if (best == null) {
            // Stopped before the first iteration.
            return null;
        }
        if (IS_DEBUG_LOG) {
            for (Node child : rootNode.children) {
                SchnopsnLog.i("AI " + child.move + " visits " + child.visits + " value " + child.reward / child.visits);
            }
        }
        return best.move;
    }

    /**
     * The AI knows its own hand, the face-up trump and the played cards. The human's hand and the
     * stack are dealt anew from their joint pool, keeping both sizes.
     */
    static void determinize(GameLogic state, Random random) {
        LinkedList<Card> hidden = state.getHand(GameLogic.ME);
        LinkedList<Card> stack = state.getStack();
        List<Card> pool = new ArrayList<>(hidden.size() + stack.size());
        pool.addAll(hidden);
        pool.addAll(stack);
        Collections.shuffle(pool, random);
        state.setMyHand(new LinkedList<>(pool.subList(0, hidden.size())));
        state.setStack(new LinkedList<>(pool.subList(hidden.size(), pool.size())));
    }

    /** The card of a move from getAllPossibleMoves is the hand's own object, so it is copied. */
    private static Transition copyOf(Transition move) {
        Card card = move.getCard() == null ? null : new Card(move.getCard());
        return new Transition(card, move.getMoveKey(), move.getPriority());
    }

    private static int key(Transition move) {
        Card card = move.getCard();
        int cardKey = card == null ? 99 : card.getSuit() * 10 + card.getRank();
        return move.getMoveKey() * 100 + cardKey;
    }

    private static final class Node {
        final Node parent;
        final Transition move;
        final int moveKey;
        /** The team that made the move leading to this node. */
        final int player;
        final List<Node> children = new ArrayList<>();
        int visits;
        int available;
        double reward;

        Node(Node parent, Transition move, int player) {
            this.parent = parent;
            this.move = move;
            this.moveKey = move == null ? -1 : key(move);
            this.player = player;
        }

        Node child(int key) {
            for (Node c : children) {
                if (c.moveKey == key) {
                    return c;
                }
            }
            return null;
        }
    }
}

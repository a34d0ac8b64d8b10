/*
 * Starts a loopback server and one account, runs the desktop launcher on its own thread with that
 * account's local reference, and waits until the program reports a logged-on user. All three tests
 * then work inside that one running program. They read its current screen, build message boxes and
 * a top-three list, and check how those behave. Any work with scene actors goes through onRender,
 * which posts the call to Gdx.app and blocks the test thread for its result. An assertion failing
 * on the render thread therefore comes back to the test as an exception instead of being lost.
 */
package com.galmemex.schnopsn;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.galmemex.schnopsn.actors.ui.BottomElement;
import com.galmemex.schnopsn.actors.ui.ChallengeBox;
import com.galmemex.schnopsn.actors.ui.HiscoreElement;
import com.galmemex.schnopsn.actors.ui.InfoBoxListener;
import com.galmemex.schnopsn.actors.ui.NameBox;
import com.galmemex.schnopsn.actors.ui.YesNoBox;
import com.galmemex.schnopsn.communication.Loopback;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.desktop.DesktopLauncher;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.utility.TranslationManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The desktop program, started as a user starts it (under a display), logs on and shows the home screen with its
 * bottom bar; its message boxes and the home top-three list, built inside the running program.
 */
class GameStartTest {

    /**
     * Depth-first search of the actor tree: true as soon as a child, or any descendant of a child
     * group, is an instance of type; false for a group with no children.
     */
    private static boolean contains(Group group, Class<?> type) {
        for (Actor a : group.getChildren()) {
            if (type.isInstance(a) || (a instanceof Group && contains((Group) a, type))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by every test: start creates them once, and stop shuts the program down after all
     * tests ran.
     */
    private static Loopback.Other account;
    private static Thread program;

    /** Runs the call on the render thread and returns its result. */
    private static <T> T onRender(Callable<T> call) throws Exception {
        // A Throwable from the call, an AssertionError included, completes the future
        // exceptionally, so get rethrows it on the test thread wrapped in an ExecutionException.
        // If the render thread never runs the runnable, get throws a TimeoutException after ten
        // seconds instead of hanging.
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @BeforeAll
    static void start() throws Exception {
        Loopback.startServer();
        account = new Loopback.Other("Starter");
        account.close();
        // DesktopLauncher.main runs the program's loop, so it gets its own thread; as a daemon it
        // cannot keep the JVM alive if the program does not exit.
        program = new Thread(() -> DesktopLauncher.main(new String[]{"--localid", account.localref}));
        program.setDaemon(true);
        program.start();
        assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getMyUser() != null, 30000), "no logon");
    }

    @AfterAll
    static void stop() throws Exception {
        // The program is asked to exit and given up to ten seconds before the server it talks to
        // is stopped.
        Gdx.app.exit();
        program.join(10000);
        Loopback.server.stop();
    }

    @Test
    void startsAndReachesHomeScreenLoggedOn() throws Exception {
        assertEquals(account.id, MessageReceiver.getInstance().getMyUser().getId());
        // Each poll runs the check on the render thread. Any exception, a ten-second timeout or a
        // failed cast included, counts as not yet, so only the 30-second wait decides failure.
        assertTrue(Loopback.waitFor(() -> {
            try {
                return onRender(() -> {
                    Object screen = ((Game) Gdx.app.getApplicationListener()).getScreen();
                    return screen instanceof HomeScreen
                            && ((SystemScreen) screen).getStages().stream().anyMatch(s -> contains(s.getRoot(), BottomElement.class));
                });
            } catch (Exception e) {
                return false;
            }
        }, 30000), "home screen with bottom bar not shown");
    }

    /** Records the answers a message got. */
    private static class Answers extends InfoBoxListener {
        final List<String> got = new ArrayList<>();

        @Override
        public void yes() {
            got.add("yes");
        }

        @Override
        public void no() {
            got.add("no");
        }
    }

    @Test
    void boxesAnswerTheMessageOnScreenAndShowTheirOwnState() throws Exception {
        GameDelegate gd = (GameDelegate) Gdx.app.getApplicationListener();
        // The whole box sequence runs in one render call, so no frame of the running program acts
        // on these boxes between steps.
        onRender(() -> {
            // a declined message answers its own listener, and the next one waits for the user
            YesNoBox box = new YesNoBox(gd);
            Answers first = new Answers();
            Answers second = new Answers();
            box.addBoxTextQueueAndFadeIn("First", "", first, "first");
            box.addBoxTextQueueAndFadeIn("Second", "", second, "second");
            // Only the first queued message is on screen, so the no answers just that one; the
            // second must stay shown and unanswered.
            box.triggerNo();
            assertEquals(List.of("no"), first.got, "the declined message was not answered");
            assertEquals(List.of(), second.got, "the next message was answered for the declined one");
            assertTrue(box.isShowing("second"));

            // an auto-closing message answered early leaves no timer for the next message
            box = new YesNoBox(gd);
            Answers auto = new Answers();
            Answers manual = new Answers();
            box.addBoxTextQueueAndFadeIn("Auto", "", auto, 1, "auto");
            box.addBoxTextQueueAndFadeIn("Manual", "", manual, "manual");
            box.triggerYes();
            // Two large time steps, so a timer left over from the answered auto-closing message
            // would have fired on the manual one.
            box.act(10f);
            box.act(10f);
            assertEquals(List.of("yes"), auto.got);
            assertEquals(List.of(), manual.got, "the early-answered message's timer answered the next one");
            assertTrue(box.isShowing("manual"));

            // a filter that removes the message on screen closes the box
            box = new YesNoBox(gd);
            box.addBoxTextQueueAndFadeIn("Gone", "", new Answers(), "gone");
            // An empty list keeps no message, so the one on screen is removed too.
            box.clearMessageQueueWhitlist(new LinkedList<>());
            assertFalse(box.isShowing("gone"), "the removed message is still on screen");

            // a challenge from another user than the exclusive one keeps the shown challenge's state
            int[] declined = {-1};
            ChallengeBox challengeBox = new ChallengeBox(gd) {
                @Override
                public void decline(XMPPUser xmppUser, int state) {
                    declined[0] = state;
                }
            };
            XMPPUser mine = new XMPPUser();
            mine.setId(1);
            XMPPUser other = new XMPPUser();
            other.setId(2);
            challengeBox.setExclusiveUser(1L);
            challengeBox.fadeIn(mine, ChallengeBox.MY_CHALLENGE, false);
            // The second call comes from user 2 while user 1 is exclusive. onCancel must still
            // decline with the state of the first call, MY_CHALLENGE, not RECONNECT.
            challengeBox.fadeIn(other, ChallengeBox.RECONNECT, false);
            challengeBox.onCancel();
            assertEquals(ChallengeBox.MY_CHALLENGE, declined[0], "the other user's call changed the state");

            // the name prompt shows its title as the title
            assertEquals(TranslationManager.translate("textTitleName"),
                    new NameBox(gd).getBoxText().getTitle().getText().toString());
            // onRender needs a Callable, so the block returns null.
            return null;
        });
    }

    @Test
    void homeTopThreeAreNumberedFromOneAboveTheirBackground() throws Exception {
        GameDelegate gd = (GameDelegate) Gdx.app.getApplicationListener();
        HiscoreElement hiscore = onRender(() -> {
            HiscoreElement element = new HiscoreElement(gd, null);
            // the ranking screen puts the own entry (rank 5) before the top three
            LinkedList<XMPPRanking> ranks = new LinkedList<>();
            // The loop builds ranks 5, 1, 2, 3 with user ids 105, 101, 102, 103 and names R5, R1,
            // R2, R3. Expecting labels 1., 2., 3. checks that the leading own entry is left out
            // and the numbers start at one.
            for (long rank : new long[]{5, 1, 2, 3}) {
                XMPPRanking r = new XMPPRanking();
                r.setRank(rank);
                XMPPUser u = new XMPPUser();
                u.setId(100 + rank);
                u.setName("R" + rank);
                r.setUser(u);
                ranks.add(r);
            }
            MessageReceiver.getInstance().getRankingLists().put(XMPPRanking.DAY, ranks);
            element.refreshTable(241);
            return element;
        });
        // the rows are added by timer tasks a frame apart
        Callable<List<String>> numbers = () -> onRender(() -> {
            List<String> found = new ArrayList<>();
            for (Actor child : hiscore.getChildren()) {
                // Labels are collected only from the first Table child that yields any; later
                // tables are skipped once found is not empty.
                if (child instanceof Table && found.isEmpty()) {
                    for (Actor cell : ((Table) child).getChildren()) {
                        if (cell instanceof Label) {
                            found.add(((Label) cell).getText().toString());
                        }
                    }
                }
            }
            return found;
        });
        // The wait's result is ignored on purpose: the assertion below reports the actual labels
        // if three never appeared.
        Loopback.waitFor(() -> {
            try {
                return numbers.call().size() == 3;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        assertEquals(List.of("1.", "2.", "3."), numbers.call());
        // scene2d draws children in list order, so an Image as the first child is drawn beneath
        // the rows added after it.
        assertTrue(hiscore.getChildren().first() instanceof Image, "the background is drawn over the lists");
    }
}

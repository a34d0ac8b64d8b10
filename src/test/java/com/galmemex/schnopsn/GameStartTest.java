package com.galmemex.schnopsn;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.galmemex.schnopsn.actors.ui.BottomElement;
import com.galmemex.schnopsn.communication.Loopback;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.desktop.DesktopLauncher;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.SystemScreen;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The desktop program, started as a user starts it (under a display), logs on and shows the home screen with its bottom bar. */
class GameStartTest {

    private static boolean contains(Group group, Class<?> type) {
        for (Actor a : group.getChildren()) {
            if (type.isInstance(a) || (a instanceof Group && contains((Group) a, type))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void startsAndReachesHomeScreenLoggedOn() throws Exception {
        Loopback.startServer();
        Loopback.Other account = new Loopback.Other("Starter");
        account.close();
        Thread program = new Thread(() -> DesktopLauncher.main(new String[]{"--localid", account.localref}));
        program.setDaemon(true);
        program.start();
        try {
            assertTrue(Loopback.waitFor(() -> MessageReceiver.getInstance().getMyUser() != null, 30000), "no logon");
            assertEquals(account.id, MessageReceiver.getInstance().getMyUser().getId());
            assertTrue(Loopback.waitFor(() -> {
                CompletableFuture<Boolean> home = new CompletableFuture<>();
                Gdx.app.postRunnable(() -> {
                    Object screen = ((Game) Gdx.app.getApplicationListener()).getScreen();
                    home.complete(screen instanceof HomeScreen
                            && ((SystemScreen) screen).getStages().stream().anyMatch(s -> contains(s.getRoot(), BottomElement.class)));
                });
                try {
                    return home.get(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    return false;
                }
            }, 30000), "home screen with bottom bar not shown");
        } finally {
            Gdx.app.exit();
            program.join(10000);
            Loopback.server.stop();
        }
    }
}

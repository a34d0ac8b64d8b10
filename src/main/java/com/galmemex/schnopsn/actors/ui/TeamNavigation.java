package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.screens.TeamScreen;

/**
 * Shared team-page navigation helpers:
 * <ul>
 *     <li>Already a full member → send the user directly to {@link TeamScreen}.</li>
 *     <li>Anything else → refresh team status once, then open TeamScreen if the user
 *         turns out to be a member, otherwise run the supplied {@code notMember} callback.</li>
 * </ul>
 */
public final class TeamNavigation {

    private TeamNavigation() {
    }

    /**
     * True only when the current team is a real, active membership (status 0, 1 or 2).
     */
    static boolean isRealMember(Team t) {
        return t != null && (t.getMyStatus() == 0
            || t.getMyStatus() == 1
            || t.getMyStatus() == 2);
    }

    /**
     * Variant without a "not a member" callback.
     */
    public static void openOwnTeam(GameDelegate gameDelegate) {
        openOwnTeam(gameDelegate, null);
    }

    public static void openOwnTeam(final GameDelegate gameDelegate, final Runnable notMember) {
        if (isRealMember(MessageReceiver.getInstance().getCurrentTeam())) {
            gameDelegate.setScreen(new TeamScreen(gameDelegate));
            return;
        }

        // Refresh the team status and navigate once it arrives, if the user turns out to be a member.
        final IMessageActionReceiver[] holder = new IMessageActionReceiver[1];
        holder[0] = new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{
                    560,
                };
            }

            @Override
            public String getReceiverName() {
                return "TeamNavigation.openOwnTeam";
            }

            @Override
            public void actionReceived(int action) {
                // Unregistering first makes this run at most once, on the first 560 that arrives
                // after the status request. If none arrives, the receiver stays registered.
                MessageReceiver.getInstance().removeActionReceiver(holder[0]);
                if (isRealMember(MessageReceiver.getInstance().getCurrentTeam())) {
                    gameDelegate.setScreen(new TeamScreen(gameDelegate));
                } else if (notMember != null) {
                    notMember.run();
                }
            }
        };
        // The receiver is added before the request is sent so the reply cannot be missed.
        MessageReceiver.getInstance().addActionReceiver(holder[0]);
        MessageManager.getInstance().sendTeamStatus();
    }

    /** Team age in whole hours, or -1 when the creation timestamp is unknown. */
    public static long teamAgeHours(Team t) {
        if (t == null || t.getCreationTimestamp() == null || t.getCreationTimestamp() <= 0)
            return -1;
        // Truncates to whole hours: created 90 minutes ago gives 5,400,000 / 3,600,000 = 1. A
        // timestamp ahead of the clock gives 0 or a negative value.
        return (System.currentTimeMillis() - t.getCreationTimestamp()) / (1000L * 60L * 60L);
    }

    /** Opens the own team screen and asks it to show the player search. */
    public static void openPlayerSearch(GameDelegate gameDelegate) {
        // The request is recorded before navigating so the screen can see it when it opens.
        TeamScreenActor.requestPlayerSearchOnOpen();
        openOwnTeam(gameDelegate);
    }
}

/*
 * Drives team and league features end to end. Each test sends requests through the MessageManager
 * singleton or from a second Loopback user, then polls the shared MessageReceiver until the
 * current team or season shows the expected state. All tests share one logged-on client, set up
 * once per class, so the current team carries over between tests and each test creates a team only
 * if none is current. Status values follow what the assertions show: 0 after creating a team or
 * being handed ownership, and 1 after being made admin.
 */
package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamChat;
import com.galmemex.schnopsn.communication.data.TeamMember;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Teams and the league through MessageManager and the stand-in: create a team, a player applies
 * and is confirmed, team chat with delete and mute, roles, leaving, a taken name, funds, the season and
 * its standings.
 */
class TeamLoopbackTest {

    /**
     * Single receiver shared by every test; its current team, season and last team error are the
     * state each wait reads.
     */
    private static final MessageReceiver R = MessageReceiver.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // Start comes before logon, and both run once per class, so every test works as the same
        // user with whatever team earlier tests left behind.
        Loopback.start("Captain");
        Loopback.logOn();
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    /**
     * Hands the condition to Loopback.waitFor with a 15-second limit. The null check comes first
     * so p never sees a missing team, and the boolean goes straight into assertTrue, so a timeout
     * fails the test with its message.
     */
    private static boolean team(Predicate<Team> p) throws InterruptedException {
        return Loopback.waitFor(() -> R.getCurrentTeam() != null && p.test(R.getCurrentTeam()), 15000);
    }

    /**
     * Finds the member row for a user id in the current team by comparing user ids, or returns
     * null when that user isn't a member.
     */
    private static TeamMember member(long userId) {
        return R.getCurrentTeam().getMembers().stream().filter(x -> x.getUser() == userId).findFirst().orElse(null);
    }

    @Test
    void applyConfirmChatModerateAndRoles() throws Exception {
        // Creates a team only when none is current, because another test may already have left one
        // behind.
        if (R.getCurrentTeam() == null) {
            MessageManager.getInstance().sendTeamCreate("Eagles");
        }
        assertTrue(team(t -> t.getMyStatus() == 0), "team not created");
        // Other users need this team code to apply.
        String code = R.getCurrentTeam().getTeamCode();

        Loopback.Other eve = new Loopback.Other("Eve");
        // Eve sends the raw apply request herself, so only the owner's side goes through
        // MessageManager.
        eve.send(new JSONObject().put("type", "sendTeamApply").put("message", "let me in").put("teamCode", code).put("invitedBy", ""));
        // The application has to reach the owner before it can be confirmed by Eve's id.
        assertTrue(team(t -> t.getApplications().size() == 1), "application not pushed to the owner");
        MessageManager.getInstance().sendTeamConfirm(eve.id, true);
        // Confirming both adds Eve to the members and empties the application list; the wait needs
        // both.
        assertTrue(team(t -> member(eve.id) != null && t.getApplications().isEmpty()), "application not confirmed");

        eve.send(new JSONObject().put("type", "sendTeamChat").put("text", "hello team"));
        assertTrue(team(t -> t.getChat().stream().anyMatch(c -> "hello team".equals(c.getMessage()))), "team chat not received");
        // The delete request needs this chat entry's id.
        TeamChat chat = R.getCurrentTeam().getChat().stream().filter(c -> "hello team".equals(c.getMessage())).findFirst().get();
        MessageManager.getInstance().sendTeamChatDelete(chat.getId());
        // Requests the team status so the current team is refreshed before the wait looks for the
        // deleted flag on that entry.
        MessageManager.getInstance().sendTeamStatus();
        assertTrue(team(t -> t.getChat().stream().anyMatch(c -> c.getId().equals(chat.getId()) && c.isDeleted())), "chat not deleted");

        MessageManager.getInstance().sendTeamMuteMember(eve.id, 60);
        // mutedUntil is compared with the wall clock in milliseconds, so a mute shows as a future
        // time; unmuting sets it back to 0.
        assertTrue(team(t -> member(eve.id).getMutedUntil() > System.currentTimeMillis()));
        eve.send(new JSONObject().put("type", "sendTeamChat").put("text", "muted?"));
        // While muted, Eve's chat is refused with a message whose errorCode is muted.
        assertEquals("muted", eve.await(m -> m.has("errorCode")).getString("errorCode"));
        MessageManager.getInstance().sendTeamUnmuteMember(eve.id);
        assertTrue(team(t -> member(eve.id).getMutedUntil() == 0));

        // Making Eve admin moves her to status 1. Transferring ownership then gives her 0 and
        // drops this client to 1.
        MessageManager.getInstance().sendTeamAdmin(eve.id, true);
        assertTrue(team(t -> member(eve.id).getStatus() == 1), "not made admin");
        MessageManager.getInstance().sendTeamTransferOwner(eve.id);
        assertTrue(team(t -> member(eve.id).getStatus() == 0 && t.getMyStatus() == 1), "owner not transferred");
        MessageManager.getInstance().sendTeamRemove(eve.id);
        // As a mere admin, this client may not remove the new owner. The refusal shows only as the
        // last team error NOTALLOWED, not as a change to the team.
        assertTrue(Loopback.waitFor(() -> "NOTALLOWED".equals(R.getLastTeamError()), 15000), "an admin removed the owner");
        eve.close();
    }

    @Test
    void playerLookingForATeamIsInvitedJoinsAndLeaves() throws Exception {
        if (R.getCurrentTeam() == null) {
            MessageManager.getInstance().sendTeamCreate("Hawks");
        }
        // Accepts status 0 or 1, because an earlier test may have handed ownership away and left
        // this client an admin.
        assertTrue(team(t -> t.getMyStatus() <= 1));
        Loopback.Other fay = new Loopback.Other("Fay");
        // Fay waits for the reply to her looking-for-team request before the seeker list is
        // fetched, so the list can already include her.
        fay.send(new JSONObject().put("type", "sendLookingForTeam").put("looking", true).put("text", "any team").put("source", "test"));
        fay.await(m -> "lookingforteam".equals(m.optString("action")));
        MessageManager.getInstance().sendTeamSeekers();
        assertTrue(Loopback.waitFor(() -> R.getTeamSeekers() != null && R.getTeamSeekers().stream().anyMatch(x -> x.getId() == fay.id), 15000),
                "the player looking for a team is not listed");
        MessageManager.getInstance().sendTeamInvite(fay.id, "join us", "test");
        // After the invite, Fay's seeker entry must be marked as invited.
        assertTrue(Loopback.waitFor(() -> R.getTeamSeekers().stream().anyMatch(x -> x.getId() == fay.id && x.isInvited()), 15000),
                "invitation not confirmed");
        fay.send(new JSONObject().put("type", "sendMyTeamInvites"));
        // Fay fetches her invites and waits for a reply holding exactly one; answering needs that
        // invite's id.
        JSONObject invite = fay.await(m -> "myinvites".equals(m.optString("action")) && m.getJSONArray("invites").length() == 1)
                .getJSONArray("invites").getJSONObject(0);
        fay.send(new JSONObject().put("type", "sendAnswerTeamInvite").put("inviteId", invite.getLong("id")).put("accept", true));
        assertTrue(fay.await(m -> "answerinvite".equals(m.optString("action"))).getBoolean("accepted"));
        // Fay's accept and leave go out from her side, so this client requests the team status
        // each time to see the member list change.
        MessageManager.getInstance().sendTeamStatus();
        assertTrue(team(t -> member(fay.id) != null), "the invited player is not a member");
        fay.send(new JSONObject().put("type", "sendLeaveTeam").put("teamId", R.getCurrentTeam().getId()));
        fay.await(m -> "leaveTeam".equals(m.optString("action")));
        MessageManager.getInstance().sendTeamStatus();
        assertTrue(team(t -> member(fay.id) == null), "the player did not leave");
        fay.close();
    }

    @Test
    void leavingDropsTheTeamAndATakenNameIsRefused() throws Exception {
        if (R.getCurrentTeam() == null) {
            MessageManager.getInstance().sendTeamCreate("Owls");
        }
        assertTrue(team(t -> t.getMyStatus() <= 1));
        // Leaving clears the current team, so later tests that find none create their own.
        MessageManager.getInstance().sendLeaveTeam(R.getCurrentTeam().getId());
        assertTrue(Loopback.waitFor(() -> R.getCurrentTeam() == null, 15000), "the team left is still the current team");

        Loopback.Other ida = new Loopback.Other("Ida");
        // Ida claims the name Ravens first and waits for confirmation, so this client's request
        // with the same name comes second.
        ida.send(new JSONObject().put("type", "sendTeamCreate").put("name", "Ravens"));
        ida.await(m -> "createTeam".equals(m.optString("action")));
        MessageManager.getInstance().sendTeamCreate("Ravens");
        // The refusal appears only as the last team error, which must equal
        // Team.TEAM_ERROR_DOUBLENAME.
        assertTrue(Loopback.waitFor(() -> Team.TEAM_ERROR_DOUBLENAME.equals(R.getLastTeamError()), 15000), "a taken name is not told as such");
        ida.close();
    }

    @Test
    void fundsSeasonJoinAndStandings() throws Exception {
        if (R.getCurrentTeam() == null) {
            MessageManager.getInstance().sendTeamCreate("Falcons");
        }
        assertTrue(team(t -> t.getMyStatus() <= 1));
        // Recorded before any transfer, so the payment into the team account can be checked
        // against it.
        long credits = R.getMyUser().getCredits();
        // Clearing the season means the wait below passes only on a fresh season reply.
        R.setCurrentSeason(null);
        MessageManager.getInstance().sendSeasonInfo(false);
        assertTrue(Loopback.waitFor(() -> R.getCurrentSeason() != null, 15000), "no season");
        TeamSeason season = R.getCurrentSeason();
        assertTrue(season.isAllowJoin() && !season.isAllowPlay());

        MessageManager.getInstance().sendSeasonJoin(R.getCurrentTeam().getId(), season.getId());
        // The team balance doesn't cover the fee yet, so the join is refused with NOCREDITS.
        assertTrue(Loopback.waitFor(() -> "NOCREDITS".equals(R.getLastTeamError()), 15000), "joined without the fee in the team account");

        // Moves exactly the season cost from this user into the team. The team balance becomes the
        // cost, the user's credits drop by it, and one credit-history entry records it. For
        // example, a cost of 100 taken from 1000 credits leaves 900.
        MessageManager.getInstance().sendTeamAddFunds(season.getCostCredits(), "for the season");
        long cost = season.getCostCredits();
        assertTrue(team(t -> t.getBalance() == cost), "funds not added");
        assertTrue(Loopback.waitFor(() -> R.getMyUser().getCredits() == credits - cost, 15000));
        assertEquals(1, R.getCurrentTeam().getCredithistory().size());

        MessageManager.getInstance().sendSeasonJoin(R.getCurrentTeam().getId(), season.getId());
        // With the fee in the account, the join succeeds: the season switches to play, gets this
        // team's league and stops allowing joins.
        assertTrue(Loopback.waitFor(() -> R.getCurrentSeason() != null && R.getCurrentSeason().isAllowPlay() && R.getCurrentSeason().getMyLeague() != null, 15000));
        assertFalse(R.getCurrentSeason().isAllowJoin());
        // The ranking arrives through a callback, so a future hands it to this thread with a
        // 15-second limit.
        CompletableFuture<JSONArray> fetched = new CompletableFuture<>();
        FluidDataManager.getInstance().getLeagueRankingAsync(R.getCurrentSeason().getMyLeague().getTournamentID(),
                R.getCurrentSeason().getMyLeague().getId(), fetched::complete);
        JSONArray standings = fetched.get(15, TimeUnit.SECONDS);
        long mine = R.getCurrentTeam().getId();
        boolean listed = false;
        // Scans every row for this team's id; the order of the standings is not checked.
        for (int i = 0; i < standings.length(); i++) {
            listed |= standings.getJSONObject(i).getLong("teamID") == mine;
        }
        assertTrue(listed, "the registered team is not in the league standings");
    }
}

/*
 * Runs the daily challenge end to end on a logged-on client. The post-logon flow must offer a new
 * challenge; then, for each step of its target, the client creates a private game that a second
 * user joins and gives up, and after each game the progress must rise by one both on the server
 * and in DailyChallengeDataManager. Once the target is met, the reward is claimed and the client's
 * credits must grow by exactly that reward. The call helper turns callback-based MessageManager
 * requests into blocking calls with a 15-second limit.
 */
package com.galmemex.schnopsn.communication;

import com.badlogic.gdx.utils.JsonValue;
import com.galmemex.schnopsn.actors.ui.ChallengeCenter;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.managers.DailyChallengeDataManager;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Daily challenge through DailyChallengeDataManager/MessageManager and the stand-in: the
 * post-logon flow offers the new challenge, online games played count towards it, the reward is
 * claimed.
 */
class DailyChallengeLoopbackTest {

    private static final MessageReceiver R = MessageReceiver.getInstance();

    @BeforeAll
    static void start() throws Exception {
        Loopback.start("Daily");
        Loopback.logOn();
        // The client's games are not shown in this test: their messages go nowhere.
        MessageManager.getInstance().setConnhandler((ISchnopsnConnectionHandler) Proxy.newProxyInstance(
                ISchnopsnConnectionHandler.class.getClassLoader(), new Class<?>[] {ISchnopsnConnectionHandler.class}, (p, m, a) -> null));
    }

    @AfterAll
    static void stop() throws Exception {
        Loopback.stop();
    }

    /**
     * Completes a future from the callback and blocks for up to 15 seconds. onError puts an
     * AssertionError into the future, so get throws and the test fails with the error text; a
     * missing reply fails with a timeout. The success text is parsed as JSON.
     */
    private static JSONObject call(Consumer<MessageManager.IDailyChallengeCallback> request) throws Exception {
        CompletableFuture<String> f = new CompletableFuture<>();
        request.accept(new MessageManager.IDailyChallengeCallback() {
            @Override
            public void onSuccess(String response) {
                f.complete(response);
            }

            @Override
            public void onError(String error) {
                f.completeExceptionally(new AssertionError(error));
            }
        });
        return new JSONObject(f.get(15, TimeUnit.SECONDS));
    }

    @Test
    void offeredAfterLogonCompletedByGamesAndClaimed() throws Exception {
        assertTrue(SchnopsnSettingsData.getInstance().isDailyChallengeActive(), "daily challenge not enabled by the server");
        CompletableFuture<JsonValue> offered = new CompletableFuture<>();
        DailyChallengeDataManager.getInstance().processAfterLogon(new DailyChallengeDataManager.ChallengeFlowCallback() {
            @Override
            public void showUnclaimedChallengePopup(JsonValue challengeData, long userChallengeId) {
                offered.completeExceptionally(new AssertionError("nothing to claim yet"));
            }

            @Override
            public void showNewChallengePopup(JsonValue challengeData) {
                offered.complete(challengeData);
            }

            @Override
            public void updateChallengeWidget(JsonValue challengeData) {
            }

            @Override
            public void onFlowComplete() {
                // A CompletableFuture keeps only its first completion, so this null does not
                // replace a challenge already offered. If the flow ends with no offer, the null
                // fails the assertion below.
                offered.complete(null);
            }
        });
        JsonValue challenge = offered.get(15, TimeUnit.SECONDS);
        assertTrue(challenge != null, "the new challenge was not offered after logon");

        // online games played count towards it; the reward is claimed once
        JSONObject c = call(cb -> MessageManager.getInstance().ensureDailyChallengeAssigned(cb)).getJSONObject("challenge");

        Loopback.Other loser = new Loopback.Other("Loser");
        // One game per target step: with a target of 3, the progress checked is 1, then 2, then 3.
        for (int i = 0; i < c.getInt("target"); i++) {
            // Cleared so the wait sees this round's new game code, not the previous one.
            R.setGameCode(null);
            MessageManager.getInstance().sendMatchCreate(0, 3000, 0, true);
            assertTrue(Loopback.waitFor(() -> R.getGameCode() != null, 15000), "no private game code");
            // Messages the second user received before this round are skipped by index, so an
            // older deck or bummerl message can't satisfy these waits.
            int before = loser.received.size();
            loser.send(new JSONObject().put("type", "sendMatchPrivate").put("gameCode", R.getGameCode()));
            JSONObject deck = loser.await(m -> "deck".equals(m.optString("type")) && loser.received.indexOf(m) >= before);
            loser.send(new JSONObject().put("type", "giveUp").put("bummerl", deck.getLong("bum")));
            loser.await(m -> "bummerl".equals(m.optString("type")) && loser.received.indexOf(m) >= before);
            // the table reports the won bummerl: counted once, and the cards (home widget, ChallengeCenter) show it
            ChallengeCenter.onGameCompleted(true);
            int played = i + 1;
            assertEquals(played, call(cb -> MessageManager.getInstance().getDailyChallengeStatus(cb))
                    .getJSONObject("challenge").getInt("current_progress"));
            DailyChallengeDataManager d = DailyChallengeDataManager.getInstance();
            assertTrue(Loopback.waitFor(() -> d.hasChallengeData() && d.getChallengeData().getInt("current_progress", 0) == played,
                    15000), "progress not shown after game " + played);
        }
        JSONObject done = call(cb -> MessageManager.getInstance().getDailyChallengeStatus(cb)).getJSONObject("challenge");
        assertEquals(c.getInt("target"), done.getInt("current_progress"));
        assertTrue(done.getBoolean("is_completed"));

        // Credits are read before claiming; the wait passes only once the user's credits equal
        // that value plus the reward in the claim reply.
        long credits = R.getMyUser().getCredits();
        long id = done.getLong("user_challenge_id");
        JSONObject claim = call(cb -> MessageManager.getInstance().claimDailyChallengeReward(id, cb));
        assertTrue(claim.getBoolean("success"));
        assertTrue(Loopback.waitFor(() -> R.getMyUser().getCredits() == credits + claim.getLong("reward"), 15000));
        loser.close();
    }
}

/*
 * Builds the in-game screen in one of three modes, chosen by the constructor: a replay of a
 * finished match, an offline or server-backed online game, or a Bluetooth game. Each constructor
 * marks a game as running, adds a stage and creates a display actor and a matching game manager.
 * It then links them in both directions: the actor gets the manager's delegate, the manager gets
 * the actor's dealer delegate, and only then is start called. onBack and dispose clear the running
 * flag and forward to whichever actor was built, and dispose also releases the manager.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.coregame.GameScreenActor;
import com.galmemex.schnopsn.actors.coregame.GameScreenReplayActor;
import com.galmemex.schnopsn.bluetooth.BluetoothSession;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.model.GameManager;
import com.galmemex.schnopsn.model.GameManagerBluetooth;
import com.galmemex.schnopsn.model.GameManagerLocal;
import com.galmemex.schnopsn.model.GameManagerReplay;
import com.galmemex.schnopsn.model.GameManagerServer;
import com.galmemex.schnopsn.utility.FeatureMeasurement;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.LobbyVisit;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

public class GameScreen extends SystemScreen {

    private final Stage stage;
    private final GameManager gameManager;

    /**
     * Only one of gameScreenActor and replay is set, depending on the constructor used. onBack and
     * dispose test gameScreenActor first and fall back to replay.
     */
    private GameScreenActor gameScreenActor;
    private GameScreenReplayActor replay;

    /**
     * Replays a finished match. The manager gets the recorded game history and the local player's
     * index from bum, while source goes only to the replay actor. This mode adds no wait actor and
     * does not set isOnlineGame.
     */
    public GameScreen(GameDelegate gameDelegate, XMPPFinishedBummerl bum, XMPPUser me, long source) {
        super(gameDelegate);
        SchnopsnSettingsData.getInstance().setGameRunning(true);
        SchnopsnLog.v("new Game Screen replay for game against " + bum.getOpponent().getName());
        stage = addExtendStage();

        initInput();
        replay = new GameScreenReplayActor(gameDelegate, bum, me, source);
        replay.setPosition(0, -Globals.PAD_Y);
        stage.addActor(replay);
        gameManager = new GameManagerReplay(bum.getGameHist(), bum.getMyIndex());

        SchnopsnLog.logScreen("REPLAY_GAME");

        // Both delegates are exchanged before start is called below, in the same order the other
        // two constructors use.
        replay.setGameMangerDelegate(gameManager.getGameMangerDelegate());
        gameManager.setDealerDelegate(replay.getDealerDelegate());

        gameManager.start(true);
        setMenuScreenActor(replay);
    }

    // offline and online screen
    public GameScreen(GameDelegate gameDelegate, boolean offline, boolean reconnect) {
        // When offline is true, the game manager is a GameManagerLocal; otherwise it is a
        // GameManagerServer. reconnect is passed unchanged to the chosen manager and to the
        // feature measurement.
        super(gameDelegate);
        SchnopsnLog.v("new Game Screen offline:" + offline + " reconnect " + reconnect);
        SchnopsnSettingsData.getInstance().setGameRunning(true);
        stage = addExtendStage();

        initInput();
        gameScreenActor = new GameScreenActor(gameDelegate, offline);
        gameScreenActor.setPosition(0, -Globals.PAD_Y);
        stage.addActor(gameScreenActor);

        if (offline) {
            gameManager = new GameManagerLocal(reconnect);
            SchnopsnLog.logScreen("GAME_OFFLINE");
        } else {
            gameManager = new GameManagerServer(reconnect);
            SchnopsnLog.logScreen("GAME_ONLINE");
            LobbyVisit.noteGameStart();
            // isOnlineGame is set only in this branch. It gates the parseMessage call at the end
            // of this constructor.
            isOnlineGame = true;
        }

        gameScreenActor.setGameMangerDelegate(gameManager.getGameMangerDelegate());
        gameManager.setDealerDelegate(gameScreenActor.getDealerDelegate());


        gameManager.start(true);
        FeatureMeasurement.gameStarted(offline ? "offline" : "online", reconnect);

        setMenuScreenActor(gameScreenActor);
        // The wait actor is added after the game actor, so the stage draws it above the game
        // actor.
        stage.addActor(gameManager.getWaitActor());
        SchnopsnLog.i("Game screen done init");
        if (isOnlineGame) {
            // This runs for online games only, and only after the actor and manager are wired and
            // started.
            MessageManager.getInstance().parseMessage(null);
        }
    }

    // bluetooth screen
    public GameScreen(GameDelegate gameDelegate, boolean host) {
        // Bluetooth games reuse GameScreenActor in its offline layout (true is passed) with a
        // locally built opponent, and use GameManagerBluetooth. host is passed to the manager and
        // recorded in the measurement data.
        super(gameDelegate);
        SchnopsnLog.v("new Game Screen bluetooth, host:" + host);
        SchnopsnSettingsData.getInstance().setGameRunning(true);
        stage = addExtendStage();

        initInput();
        gameScreenActor = new GameScreenActor(gameDelegate, true);
        gameScreenActor.setPosition(0, -Globals.PAD_Y);
        stage.addActor(gameScreenActor);

        // Dummy opponent with peer's device name
        XMPPUser peer = new XMPPUser();
        String peerName = BluetoothSession.getInstance().getPeerName();
        // Falls back to the translated btPeerName text when the session reports no name or an
        // empty one.
        if (peerName == null || peerName.isEmpty()) peerName = TranslationManager.translate("btPeerName");
        peer.setName(peerName);
        gameScreenActor.setOfflineOpponent(peer);

        GameManagerBluetooth btManager = new GameManagerBluetooth(host);
        gameManager = btManager;
        // Adds fields to the session's measurement object: host and adsOn as 1L or 0L, and
        // hostCount only when the object does not already have one.
        JSONObject btEv = BluetoothSession.getInstance().measurementJSON();
        // Any failure while filling these fields is swallowed, so logging and game start still
        // happen with whatever fields were already put.
        try {
            btEv.put("host", host ? 1L : 0L);
            if (!btEv.has("hostCount")) {
                btEv.put("hostCount", (long) SchnopsnSettingsData.getBluetoothHostCount());
            }
            btEv.put("adsOn", SchnopsnSettingsData.getInstance().isAdEnabled() ? 1L : 0L);
        } catch (Throwable ignored) {
        }
        SchnopsnLog.logScreen("GAME_BLUETOOTH", btEv);
        FeatureMeasurement.gameStarted("bluetooth", false);

        gameScreenActor.setGameMangerDelegate(gameManager.getGameMangerDelegate());
        gameManager.setDealerDelegate(gameScreenActor.getDealerDelegate());
        // When the peer leaves, the Bluetooth session is left first. Then this screen's own onBack
        // runs, which clears the running flag and passes the back action to the game actor.
        btManager.setPeerLeftListener(new GameManagerBluetooth.PeerLeftListener() {
            @Override
            public void onPeerLeft(String reason) {
                SchnopsnLog.v("BT: leaving game screen, peer left (" + reason + ")");
                BluetoothSession.getInstance().leave();
                GameScreen.this.onBack();
            }
        });

        // start comes after the peer-left listener is registered.
        gameManager.start(true);

        setMenuScreenActor(gameScreenActor);
        stage.addActor(gameManager.getWaitActor());
        SchnopsnLog.i("Bluetooth game screen done init");
    }

    @Override
    public void onBack() {
        // super.onBack runs first, and the running flag is cleared before the actor handles the
        // back action.
        super.onBack();
        SchnopsnSettingsData.getInstance().setGameRunning(false);
        SchnopsnLog.v("onBack GameScreen");
        if (gameScreenActor != null) {
            gameScreenActor.onBack();
        } else if (replay != null) {
            replay.onBack();
        } else {
            SchnopsnLog.v("GameScreen Actor is null");
        }

    }

    @Override
    public void dispose() {
        // gameManager is final and every constructor assigns it, so it is disposed without a null
        // check. The replay actor is disposed under the same label string as the game actor.
        super.dispose();
        SchnopsnSettingsData.getInstance().setGameRunning(false);
        SchnopsnLog.mem("Dispose GameScreen");
        if (gameScreenActor != null) {
            gameScreenActor.recursivelyDisposeSelf("GameScreen.GameScreenActor");
        } else if (replay != null) {
            replay.recursivelyDisposeSelf("GameScreen.GameScreenActor");
        }
        gameManager.dispose();
        SchnopsnLog.mem("Dispose GameScreen Done");
    }
}

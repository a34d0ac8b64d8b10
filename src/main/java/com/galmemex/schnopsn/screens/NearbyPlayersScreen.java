/*
 * Shows nearby players. It asks the platform listener for a map view wrapper and passes it to a
 * NearbyPlayersScreenActor, then forwards show, hide, back, dispose, challenge, notification and
 * profile calls to that actor. The wrapper is null when there is no listener or when the listener
 * throws, and the actor is then built with null.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PushNotification;
import com.galmemex.schnopsn.actors.ui.map.MapViewWrapper;
import com.galmemex.schnopsn.actors.ui.map.NearbyPlayersScreenActor;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class NearbyPlayersScreen extends SystemScreen {
    private NearbyPlayersScreenActor nearbyPlayersScreenActor;
    private MapViewWrapper mapViewWrapper;

    public NearbyPlayersScreen(GameDelegate gameDelegate) {
        super(gameDelegate);
        SchnopsnLog.logScreen("NearbyPlayersScreen");
        Stage stage = addExtendStage();
        initInput();

        // Create MapView wrapper
        mapViewWrapper = createMapView();

        // Create actor with MapView wrapper
        nearbyPlayersScreenActor = new NearbyPlayersScreenActor(gameDelegate, mapViewWrapper);
        nearbyPlayersScreenActor.setPosition(0, -Globals.PAD_Y);
        stage.addActor(nearbyPlayersScreenActor);

        setMenuScreenActor(nearbyPlayersScreenActor);
    }

    /**
     * Returns null when the game listener is missing or when getOrCreateMapView throws, logging
     * the exception message in the second case. A null returned by the listener is passed on as
     * is, only without the success log.
     */
    private MapViewWrapper createMapView() {
        if (gameDelegate.getGameListener() == null) {
            return null;
        }

        try {
            MapViewWrapper wrapper = gameDelegate.getGameListener().getOrCreateMapView();
            if (wrapper != null) {
                SchnopsnLog.v("MapView created successfully via GameListener");
            }
            return wrapper;
        } catch (Exception e) {
            SchnopsnLog.v("Map not available on this platform: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void show() {
        // show and hide call the base class first, then pass onShow or onHide to the actor.
        super.show();
        if (nearbyPlayersScreenActor != null) {
            nearbyPlayersScreenActor.onShow();
        }
    }

    @Override
    public void hide() {
        super.hide();
        if (nearbyPlayersScreenActor != null) {
            nearbyPlayersScreenActor.onHide();
        }
    }

    @Override
    public void onBack() {
        // super.onBack runs before the actor's handler, just as super.dispose runs before the
        // actor is disposed.
        super.onBack();
        SchnopsnLog.v("onBack NearbyPlayersScreen");
        if (nearbyPlayersScreenActor != null) {
            nearbyPlayersScreenActor.onBack();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        SchnopsnLog.mem("Dispose NearbyPlayersScreen");
        if (nearbyPlayersScreenActor != null) {
            nearbyPlayersScreenActor.recursivelyDisposeSelf("NearbyPlayersScreen.nearbyPlayersScreenActor");
        }
        SchnopsnLog.mem("Dispose NearbyPlayersScreen done");
    }

    public void notifyChallenge(XMPPUser from, Long stake) {
        if (nearbyPlayersScreenActor != null) {
            nearbyPlayersScreenActor.notifyChallenge(from, stake);
        }
    }

    public void processNotificationID(PushNotification not) {
        if (nearbyPlayersScreenActor != null) {
            nearbyPlayersScreenActor.processNotificationID(not);
        }
    }

    public void showProfile(XMPPUser xmppUser, int goTo) {
        if (nearbyPlayersScreenActor != null) {
            nearbyPlayersScreenActor.showProfile(xmppUser, goTo);
        }
    }

    public NearbyPlayersScreenActor getNearbyPlayersScreenActor() {
        return nearbyPlayersScreenActor;
    }
}

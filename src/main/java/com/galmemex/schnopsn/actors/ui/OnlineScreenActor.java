/*
 * The online menu screen that lists other users. The constructor logs on. If afterLogonDone is
 * already true it sends a poll; otherwise it shows a connecting loading box whose yes returns to
 * the home screen. Unless consent was declined, afterLogon builds the search/top element, the user
 * list between top and bottom elements, and the free-credits widget. onUserListGotten pushes
 * MessageReceiver's online users into the list and, on the first delivery while connecting, closes
 * the loading box. The search and credits-only handlers share searchText and bCredtisonly, so each
 * reapplies the other's current value.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.List;

public class OnlineScreenActor extends MenuScreenActor {

    protected UserScrollList userScrollList;
    protected TopElement topElement;
    private InfoBoxListener loginListener;
    /**
     * True only from a constructor that had to connect until the first user list reaches the
     * scroll list.
     */
    private boolean isConnecting = false;
    /**
     * The credits-only filter starts on.
     */
    protected boolean bCredtisonly=true;

    /**
     * Stays null until the first search, so toggling the filter earlier searches with null.
     */
    protected String searchText;

    public OnlineScreenActor(GameDelegate gameDelegate) {
        super(gameDelegate);
        addCustomOfferActor();
        logon();
        // afterLogonDone is read right after logon() returns.
        if (afterLogonDone) {
            SchnopsnLog.v(2,"MENU: already connected - sending Poll!");
            MessageManager.getInstance().sendPollMessage("AFTERLOGON");
        } else {
            SchnopsnLog.v("MENU: connecting!");
            isConnecting = true;

            loginListener = new InfoBoxListener() {
                @Override
                public void yes() {
                    gameDelegate.setScreen(new HomeScreen(gameDelegate));
                }
            };

            loadingBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("connectingTag"), TranslationManager.translate("connectingServer"), loginListener, "OnlineScreen.Connecting");
            loadingBox.toFront();
        }
    }

    @Override
    public void afterLogon() {
        super.afterLogon();

        if(SchnopsnSettingsData.getInstance().isConsentDeclined()) {
            // Nothing is built here, so userScrollList stays null and onUserListGotten does
            // nothing.
            return;
        }

        topElement = new TopElement(gameDelegate, menuScreenDelegate) {
            @Override
            public void search(final String text) {
                searchText = text;
                // The new text is searched with the current credits-only setting, and the list
                // scrolls back to the top.
                userScrollList.search(searchText,bCredtisonly);
                userScrollList.toTop();
            }
            @Override
            public void toggleCreditsonly(boolean cro) {
                // Exceptions from the search are logged and not rethrown.
                try {
                    bCredtisonly = cro;
                    userScrollList.search(searchText, bCredtisonly);
                    userScrollList.toTop();
                } catch(Exception ex) {
                    SchnopsnLog.v("Exception at toggleCreditsonly "+ SchnopsnUtils.stackTraceToString(ex));
                }
            }
            @Override
            public void setupGameClicked() {
                SchnopsnSettingsData.getInstance().setGameFromHomeScreen(false);
                fadeInGamePlayScreen();
            }
            @Override
            public void tournamentClicked() {
                gameDelegate.setScreen(new TournamentScreen(gameDelegate));
            }
        };
        topElement.setPosition(0,getHeight(), Align.topLeft);


        float bottomHeight = 10;
        // Falls back to 10 when there is no bottom element.
        if(bottomElement != null) bottomHeight =bottomElement.getHeight();

        // The list fills the gap between the elements: with a height of 1920, a top element of 250
        // and no bottom element, it is 1920 - 250 - 10 = 1660 high.
        userScrollList = new UserScrollList(gameDelegate, menuScreenDelegate, profileImageListener, creditButtonListener, getHeight()-topElement.getHeight()-bottomHeight);
        userScrollList.setPosition(0,bottomHeight);

        addActor(userScrollList);
        addActor(topElement);

        // Keeps the bottom element drawn above the newly added list and top element.
        setBottomElementToFront();

        // Fills the new list with any users already received.
        onUserListGotten();

        // Placed 45 right of the top element's end and 7 below its height.
        addFreeCredits(topElement.getEndX()+45f,topElement.getHeight()-7.0f, topElement);

        // The free-credits widget starts hidden.
        showFreeCredits(false);
    }

    @Override
    public int disposeActor() {
        super.disposeActor();
        if (userScrollList != null) {
            // Returns the list's count, or 0 when no list was built.
            return userScrollList.disposeActor();
        }
        return 0;
    }

    @Override
    public void onUserListGotten() {
        final List<XMPPUser> uslist = MessageReceiver.getInstance().getOnlineXMPPUsers();
        // A null user list is ignored, and the loading box stays up.
        if (uslist != null) {
            SchnopsnLog.v(1024,"USER LIST GOTTEN ONLINE SCREEN with size " + uslist.size());
            if (userScrollList != null) {
                userScrollList.updateUserList(uslist);

                // Clearing the flag first means the loading box is faded out only once.
                if (isConnecting) {
                    isConnecting = false;
                    loadingBox.fadeOut();

                }
            }
        }
    }
}

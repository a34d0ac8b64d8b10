/*
 * Shows the tournament lobby: a header with exit, join and create buttons, a scrolling list of
 * tournaments under rank, games-played and player column headings, and overlays for tournament
 * details, joining by code and creating a tournament. The constructor logs on. It then either
 * fills the list from tournaments MessageReceiver already holds, or shows a connecting box until
 * onTournamentListGotton is called. afterLogon builds every widget, requests the list and
 * registers for action 170; when a tournament id to play next was passed in, it also asks the
 * server to play that tournament. The list is rebuilt on each onTournamentListGotton and
 * re-requested about every 30 seconds from act, and a deep-linked tournament id waits in a field
 * until the list can resolve it.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.LinkedList;
import java.util.List;

public class TournamentScreenActor extends MenuScreenActor {

    private Image titleBar;
    private Image topBar;
    private Button menu;
    private TournamentJoinBox joinBox;
    private SchnopsnTextButton joinTournament;
    private SchnopsnTextButton createTournament;
    private SchnopsnLabel rankLabel;
    private SchnopsnLabel playedGamesLabel;
    private SchnopsnLabel participantsLabel;
    /**
     * Listener for the connecting box; its yes() goes to the home screen, so the user can back out
     * while the list has not arrived.
     */
    private InfoBoxListener loginListener;
    /**
     * True only while the constructor's connecting box is up; onTournamentListGotton clears it, so
     * that box is faded out once and later list refreshes leave loadingBox alone.
     */
    private boolean isConnecting;

    /**
     * Seconds since the last periodic list request; act resets it to 0 once it passes requestT (30
     * s), so a refresh goes out roughly every 30 seconds after the one sent in afterLogon.
     */
    private float t = 0;
    private float requestT = 30;

    private TournamentInfo tournamentInfo;

    /**
     * Tournament id passed in by the caller; when above 0, afterLogon sends a play request for it
     * if MessageReceiver knows that tournament.
     */
    private long playNextGameWithTournamentId;
    /**
     * Pending deep-link id, 0 meaning none; it is reset to 0 as soon as the tournament's info view
     * has been opened, either in setDeepLinkTournamentId or after a later list arrives.
     */
    private long deepLinkTournamentId;

    //Tournament List
    private SchnopsnScrollPane scrollPane;
    private Table scrollTable;
    private TournamentOptionListener tournamentOptionListener;

    /**
     * Pool of list rows, grown to the largest list seen and reused, so rows are updated in place
     * instead of being recreated on each refresh.
     */
    private LinkedList<TournamentOption> tournamentOptions;

    private CreateTournamentActor createTournamentActor;

    public TournamentScreenActor(final GameDelegate gameDelegate, long playNextGameWithTournamentId) {
        super(gameDelegate);

        isConnecting = false;


        addCustomOfferActor();

        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        this.playNextGameWithTournamentId = playNextGameWithTournamentId;
        deepLinkTournamentId = 0;

        logon();



        // A non-null getTournaments(true) means data is already held, so the list is built at
        // once; null means nothing has arrived yet, and the user sees the connecting box until
        // onTournamentListGotton runs.
        if (MessageReceiver.getInstance().getTournaments(true) != null) {
            onTournamentListGotton();
        } else {
            loginListener = new InfoBoxListener() {
                @Override
                public void yes() {
                    gameDelegate.setScreen(new HomeScreen(gameDelegate));
                }
            };

            isConnecting = true;
            loadingBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("connectingTag"), TranslationManager.translate("connectingServer"), loginListener, "TournamentScreen.connectingServer");

            loadingBox.toFront();
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        t += delta;
        // Strict comparison: at about 0.0167 s per frame the request fires on the first frame
        // after 30 s have accumulated, and any remainder is dropped by resetting to 0.
        if (t > requestT) {
            //refresh tournaments
            t = 0;
            MessageManager.getInstance().sendTournamentListRequest(SchnopsnSettingsData.getInstance().getServerUserID());
        }
    }

    @Override
    public void afterLogon() {
        // bottomElement, loadingBox, yesBox, waitBox, profileImageListener and menuScreenDelegate
        // used below are inherited, not declared in this class.
        super.afterLogon();

        //Title bar:
        //create top bars
        topBar = new Image(gameDelegate.getAssetManager().getDrawable("png/ui/white"));
        topBar.setSize(getWidth(), Globals.EXIT_HEIGHT_PLUS);
        topBar.setColor(Globals.C_TRANSPARENT_LIGHT);
        // Align.topLeft pins the bar's top edge to the actor's top, so its y is getHeight() -
        // EXIT_HEIGHT_PLUS.
        topBar.setPosition(0, getHeight(), Align.topLeft);

        titleBar = gameDelegate.getAssetManager().getImage("png/ui/white");
        titleBar.setSize(getWidth(), Globals.BAR_HEIGHT);
        titleBar.setColor(Globals.C_TRANSPARENT_MEDIUM);
        alignToTop(topBar, titleBar, 0);

        // Vertical centre of the top bar, getHeight() - EXIT_HEIGHT_PLUS / 2; the exit and join
        // buttons are centred on it.
        float topSpaceAlign = (topBar.getY() + topBar.getHeight() / 2);

        //add back button
        menu = gameDelegate.getAssetManager().getButton("png/ui/button_small_exit_up", "png/ui/button_small_exit_down");
        // Align.right puts the button's right edge EXIT_PAD_X in from the right side.
        menu.setPosition(getWidth() - Globals.EXIT_PAD_X, topSpaceAlign, Align.right);
        menu.addListener(new ClickListener() {
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                gameDelegate.setScreen(new HomeScreen(gameDelegate));
            }
        });

        //create join and create buttons
        joinTournament = getAssetManager().getBigTextButton(TranslationManager.translate("btTextTournamentJoin"), "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        joinTournament.addListener(new ClickListener() {
            public void clicked (InputEvent event, float x, float y) {
                joinBox.fadeIn();
            }
        });
        joinTournament.setPosition(Globals.EXIT_PAD_X, topSpaceAlign, Align.left);

        //join tournament box:
        joinBox = new TournamentJoinBox(gameDelegate) {
            @Override
            public void onLoading() {
                loadingBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleCheckCode"), TranslationManager.translate("textBodyCheckCodeTournament"), null, "TournamentScreen.checkCode");
            }
            @Override
            public void onCodeYes() {

                loadingBox.fadeOut();

                // The joined tournament is looked up by the id MessageReceiver stored as last
                // tournament; if that id is not in the current list, the join box just closes
                // without a message.
                XMPPTournament t = MessageReceiver.getInstance().getTournamentById(MessageReceiver.getInstance().getLastTournament());


                if (t != null) {
                    // The inbox is requested before the confirmation; the join box stays open
                    // behind it until the user confirms.
                    MessageManager.getInstance().sendRequestInbox();
                    yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleTournamentJoined"), TranslationManager.translate("textBodyTournamentJoined", t.getName() ), new InfoBoxListener() {
                        @Override
                        public void yes() {
                            joinBox.fadeOut();
                        }
                    }, "TournamentScreen.tournamentJoined");
                } else {
                    joinBox.fadeOut();
                }
            }
            @Override
            public void onCodeError() {
                // TOURNFULL and TOURNCLOSED get their own texts; null or any other error keeps the
                // generic code-error texts.
                String error = MessageReceiver.getInstance().getLastTournamentError();

                loadingBox.fadeOut();
                String title = TranslationManager.translate("textTilteTCodeError");
                String text = TranslationManager.translate("textBodyTCodeError");

                if (error != null && error.equals("TOURNFULL")) {
                    title = TranslationManager.translate("tournamentFullTitle");
                    text = TranslationManager.translate("tournamentFullText");
                } else if (error != null && error.equals("TOURNCLOSED")) {
                    title = TranslationManager.translate("tournamentClosedTitle");
                    text = TranslationManager.translate("tournamentClosedText");
                }

                yesBox.addBoxTextQueueAndFadeIn(title, text, null, "TournamentScreen.Error");
            }
        };

        alignToCenter(joinBox);

        createTournament = getAssetManager().getBigTextButton(TranslationManager.translate("btCreate"), "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        createTournament.addListener(new ClickListener() {
            public void clicked (InputEvent event, float x, float y) {
                createTournamentActor.fadeIn();
                createTournamentActor.toFront();
            }
        });
        // createTournament is placed relative to joinTournament with a 10 px gap.
        alignToLeft(joinTournament, createTournament, 10);

        //Scroll pane
        tournamentOptionListener = new TournamentOptionListener() {
            @Override
            public void logoPressed(XMPPTournament tournament) {
                getTournamentInfo(tournament);
            }

            @Override
            public void startTournamentPressed(XMPPTournament tournament) {
                startTournament(tournament);
            }
        };

        scrollTable = new Table();
        scrollPane = new SchnopsnScrollPane(scrollTable);
        // The pane fills the band between the top of bottomElement and the bottom of titleBar; for
        // example, titleBar at y=900 and a 150 px bottom element give a 750 px tall pane starting
        // at y=150.
        scrollPane.setSize(getWidth(), titleBar.getY() - bottomElement.getHeight() );
        scrollPane.setPosition(0, bottomElement.getHeight());
        scrollPane.setDebug(false);

        tournamentOptions = new LinkedList<>();

        // Column headings share a 500 px width; Align.bottom centres each one horizontally on its
        // x (1170, 1400, 1630) and sets its bottom edge on the title bar.
        float width = 500;
        rankLabel = gameDelegate.getAssetManager().getMediumLabel(Color.WHITE);
        rankLabel.setText(TranslationManager.translate("txtRank"));
        rankLabel.setAlignment(Align.center);
        rankLabel.setSize(width, titleBar.getHeight());
        rankLabel.setPosition(1170, titleBar.getY(), Align.bottom);

        playedGamesLabel = gameDelegate.getAssetManager().getMediumLabel(Color.WHITE);
        playedGamesLabel.setText(TranslationManager.translate("txtGamesPlayed"));
        playedGamesLabel.setAlignment(Align.center);
        playedGamesLabel.setSize(width, titleBar.getHeight());
        playedGamesLabel.setPosition(1400, titleBar.getY(), Align.bottom);

        participantsLabel = gameDelegate.getAssetManager().getMediumLabel(Color.WHITE);
        participantsLabel.setText(TranslationManager.translate("txtPlayer"));
        participantsLabel.setAlignment(Align.center);
        participantsLabel.setSize(width, titleBar.getHeight());
        participantsLabel.setPosition(1630, titleBar.getY(), Align.bottom);

        //Tournament info view
        tournamentInfo = new TournamentInfo(gameDelegate, profileImageListener, menuScreenDelegate);
        tournamentInfo.setVisible(false);

        createTournamentActor = new CreateTournamentActor(gameDelegate, menuScreenDelegate);
        createTournamentActor.setPosition(getWidthH(), getHeightH(), Align.center);

        // Add order sets drawing order, with later actors drawn over earlier ones, so
        // createTournamentActor covers the rest; bottomElement.toFront() then lifts the footer
        // above the scroll pane.
        addActor(topBar);
        addActor(titleBar);

        addActor(menu);
        addActor(joinTournament);
        addActor(createTournament);

        addActor(joinBox);

        createTournament.setVisible(true);

        addActor(rankLabel);
        addActor(playedGamesLabel);
        addActor(participantsLabel);

        addActor(tournamentInfo);
        addActor(scrollPane);

        addActor(createTournamentActor);

        bottomElement.toFront();

        // Initial list request; later ones come from act and from the action 170 receiver.
        MessageManager.getInstance().sendTournamentListRequest(SchnopsnSettingsData.getInstance().getServerUserID());

        // Reacts only to action 170: it re-requests the list with the logged-in user's id, fades
        // out the wait box that startTournament opens, and opens the invite-friends step of
        // createTournamentActor.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{170};
            }

            @Override
            public String getReceiverName() {
                return "TournamentScreenActor";
            }

            @Override
            public void actionReceived(int action) {
                if (action == 170) {
                    XMPPUser me = MessageReceiver.getInstance().getMyUser();
                    MessageManager.getInstance().sendTournamentListRequest(me.getId());
                    waitBox.fadeOut();

                    createTournamentActor.fadeInInviteFriends();
                }
            }
        });

        // Only a positive id triggers the play request, and only if MessageReceiver already has
        // that tournament; otherwise nothing is sent and the id is not retried.
        if (playNextGameWithTournamentId > 0){
            XMPPTournament tournament = MessageReceiver.getInstance().getTournamentById(playNextGameWithTournamentId);
            if (tournament != null) {
                MessageManager.getInstance().sendTournamentPlay(tournament);
                menuScreenDelegate.fadeInLoadingBox();
            }
        }
    }

    private void fadeInWaitForTournament() {
        waitBox.fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyJoinTournament"));
    }

    /**
     * Shows the wait box, then sends the join with the tournament's id and cost; the box stays up
     * until faded out elsewhere, e.g. by the action 170 receiver.
     */
    private void startTournament(XMPPTournament tournament) {
        fadeInWaitForTournament();
        MessageManager.getInstance().sendTournamentJoin(tournament.getId(), tournament.getCost());
    }

    private void getTournamentInfo(XMPPTournament tournament) {
        tournamentInfo.fadeIn(tournament);
    }


    /**
     * Public entry to the same info view that the row logos open.
     */
    public void showTournamentInfo(XMPPTournament tournament) {
        tournamentInfo.fadeIn(tournament);
    }

   /**
    * Stores the id first; if the list is held and contains it, the info view opens now and the id
    * is reset to 0, otherwise it stays pending for onTournamentListGotton.
    */
   public void setDeepLinkTournamentId(long tournamentId) {
        this.deepLinkTournamentId = tournamentId;

        if (MessageReceiver.getInstance().getTournaments(true) != null) {
            XMPPTournament tournament = MessageReceiver.getInstance().getTournamentById(tournamentId);
            if (tournament != null) {
                SchnopsnLog.v("TOURNAMENTDEEPLINK: Auto-selecting tournament immediately: " + tournament.getName() + " (ID: " + tournament.getId() + ")");
                getTournamentInfo(tournament);
                this.deepLinkTournamentId = 0;
            }
        }
    }


   @Override
   public void onTournamentListGotton() {
        // Only the first list after the connecting box clears it; later refreshes skip this.
        if (isConnecting) {
            isConnecting = false;

            loadingBox.fadeOut();
        }

       // scrollTable is null until afterLogon has built the widgets, and then no rows are built
       // here.
       if (scrollTable != null) {
           scrollTable.clearChildren();

           List<XMPPTournament> tournaments = MessageReceiver.getInstance().getTournaments(true);

           // The pool grows to the list size and never shrinks: lists of 5 then 3 leave 5 rows, of
           // which rows 0-2 are updated and added back, while rows 3-4 stay unused until the list
           // grows again.
           while (tournaments.size() > tournamentOptions.size()) {
               tournamentOptions.add(new TournamentOption(gameDelegate, tournamentOptionListener, menuScreenDelegate));
           }

           // An open info view refreshes its start control from the newly received data.
           if (tournamentInfo.isVisible()) {
               tournamentInfo.updateStartTournament();
           }

           for (int i = 0; i < tournaments.size(); i++) {
               tournamentOptions.get(i).updateTournament(tournaments.get(i));
           }

           // Only the rows in use: pooled rows beyond the list would still show tournaments that left it.
           for (int i = 0; i < tournaments.size(); i++) {
               scrollTable.add(tournamentOptions.get(i)).pad(10).row();
           }
       }

       // Resolves a deep link that arrived before the list; if the id is still unknown, it stays
       // pending for the next list.
       if (deepLinkTournamentId > 0) {
           XMPPTournament tournament = MessageReceiver.getInstance().getTournamentById(deepLinkTournamentId);
           if (tournament != null) {
               SchnopsnLog.v("TOURNAMENTDEEPLINK: Auto-selecting tournament after list loaded: " + tournament.getName() + " (ID: " + tournament.getId() + ")");
               getTournamentInfo(tournament);
               deepLinkTournamentId = 0;
           }
        }
    }

    @Override
    public int disposeActor() {

        // Adds no cleanup of its own and returns the parent's dispose count.
        int disposes = super.disposeActor();
        return disposes;
    }
}

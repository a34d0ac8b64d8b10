/*
 * Builds and runs the home menu. The constructor lays out the logo, the four large mode buttons in
 * a grid, the icon buttons at the top right, the free-credits wheel with the limited-offer button
 * above it, and, if active, the compact daily-challenge widget. It wires each button to
 * navigation, mostly through goToScreenCheck. Server events arrive through an action receiver
 * registered on MessageReceiver and trigger logon follow-ups, the daily-challenge flow, name
 * checks, account-deletion handling and link-widget refreshes. A top-left widget rotates between
 * ELO, credits and, when the server supplied link data, the link widget; act times the rotation
 * and showWidgetView applies each change on the render thread.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.NativeCallbackListener;
import com.galmemex.schnopsn.SupportUnreadListener;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.communication.socket.WebSocketConnector;
import com.galmemex.schnopsn.customoffer.CustomOfferController;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.managers.DailyChallengeDataManager;
import com.galmemex.schnopsn.screens.GameScreen;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.LoginScreen;
import com.galmemex.schnopsn.screens.NearbyPlayersScreen;
import com.galmemex.schnopsn.screens.OnlineScreen;
import com.galmemex.schnopsn.screens.SettingsScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.Date;

/**
 * Home menu actor built on MenuScreenActor. Most children are created once in the constructor and
 * later shown or hidden by click listeners, server actions and the widget rotation.
 */
public class HomeScreenActor extends MenuScreenActor {
    /**
     * Static, so it is shared by every instance and survives a new HomeScreenActor. Action 270
     * sets it to true. While it is false, onUpdateTime keeps calling logon(), and goToScreenCheck
     * refuses online targets for unknown users.
     */
    static boolean isQuickLogon = false;
    private final Image logo;
    private Image premiumImage = null;
    private SchnopsnLabel premiumLabel = null;
    /**
     * game, online, tournament and training are all sized 563 by 160 and placed as children of the
     * buttons container. liga comes from a different factory and is positioned directly in world
     * coordinates.
     */
    private final SchnopsnTextButton game, online, tournament, training, liga;
    private final NotificationButton help;
    /**
     * nearbyPlayers is positioned and added only when the nearby-players setting is enabled. help
     * and account are added only on non-desktop builds.
     */
    private final Button settings, account, nearbyPlayers;

    public void resetUnclaimedChallengePopupFlag() {
    }

    /**
     * The settings click listener drops any click that arrives sooner than this many milliseconds
     * after shownAtMs.
     */
    private static final long SETTINGS_TAP_GUARD_MS = 600;
    /**
     * Starts at construction time; markShown moves it forward each time the screen is shown again,
     * restarting the 600 ms settings guard.
     */
    private long shownAtMs = System.currentTimeMillis();
    private final SchnopsnLabel schnopsnLabel;
    private Image dummyBottom;
    /**
     * Speech-bubble image under the account button. It stays hidden until showLogonHint fades it
     * in, and clicking it or the account button hides it again.
     */
    private final Image box;
    /**
     * Label drawn over box. It is made untouchable so that taps on the bubble reach the box
     * listener.
     */
    private final SchnopsnLabel boxBody;
    /**
     * The exit prompt opened by onBackRoot. yes() quits the application and no() leaves the prompt
     * closed with nothing else done.
     */
    private final InfoBoxListener exitGameListener;
    /**
     * Container 1200 wide, whose height scales with smallFact. It holds the four mode buttons at
     * its corners and is laid out as the second row of table.
     */
    private final SchnopsnActor buttons;
    private final HiscoreElement hiscore;
    private final Table table;
    // If user played training, this is always true
    private boolean isRestore = false;
    /**
     * Opened by checkUserName when the server-side user name fails SchnopsnUtils.isBadName.
     */
    private final ChangeNameBox cnb;

    /**
     * Both popups start null. The getters below create, center and add them on first use, so a
     * session that never triggers a popup never builds them.
     */
    private DailyChallengeBox dailyChallengeBox;
    private DailyChallengeBoxCompleted dailyChallengeBoxCompleted;

    /**
     * Stays null when the daily challenge was inactive at construction time. Every use in this
     * class checks for null first.
     */
    private DailyChallengeBoxCompact compactDailyChallengeBox;

    /**
     * Time in milliseconds when the app last went to the background. Because it starts at 0, the
     * first openAd sees a very large difference and its interval test passes.
     */
    private long openAdTime = 0;

    /**
     * Created in the constructor and seeded with the last stake. checkInstantPlayButtonVisible
     * sets its visibility.
     */
    private CreditButton instantPlayButton;
    private LinkWidget linkWidget;
    /**
     * Created only after the constructor's first showFreeCredits(false) call, which is why
     * showFreeCredits checks it for null.
     */
    private LimitedOfferHomeButton limitedOfferButton;

    /**
     * Shows or hides the free-credits widget, then syncs the Limited Offer button:
     * on show it refreshes its own visibility, on hide it is hidden.
     */
    @Override
    public void showFreeCredits(boolean visible) {
        // The superclass shows or hides the wheel first. The limited-offer button is then matched
        // to that state.
        super.showFreeCredits(visible);
        // This returns early during the constructor, because showFreeCredits(false) runs before
        // limitedOfferButton is created.
        if (limitedOfferButton == null) return;
        if (visible) {
            limitedOfferButton.refreshVisibility();
        } else {
            limitedOfferButton.setVisible(false);
        }
    }
	
	/**
	 * -1 marks "not yet initialised". The constructor sets it to WIDGET_VIEW_NONE, and afterwards
	 * only showWidgetView changes it.
	 */
	private int currentWidgetView = -1;
	/**
	 * Time of the last view switch. act sets it to null while a switch is pending so the switch
	 * fires only once, and showWidgetView sets it again once the change is applied.
	 */
	private Date lastWidgetChange;
    /**
     * Decides whether LINK is part of the rotation. updateLinkWidgetData sets it from the server
     * data and clears it on missing data or on an error.
     */
    private boolean hasLinkWidgetData = false;
	
	// Flag to track if we've received the first widget data message
	private static boolean hasReceivedInitialWidgetData = false;
	
	/**
	 * View ids for the top-left widget. ELO (1) and CREDITS (2) are also passed straight to
	 * hiscore.showView as its view numbers.
	 */
	private static final int WIDGET_VIEW_NONE = 0;
	private static final int WIDGET_VIEW_ELO = 1;
	private static final int WIDGET_VIEW_CREDITS = 2;
	private static final int WIDGET_VIEW_LINK = 3;

	/**
	 * Get or create the DailyChallengeBox popup widget (lazy initialization)
	 */
	private DailyChallengeBox getDailyChallengeBox() {
		// Creates the popup only once. Later calls return the same instance, which keeps its
		// position and its place in the child order.
		if (dailyChallengeBox == null) {
			SchnopsnLog.i("HomeScreenActor: Lazy-creating DailyChallengeBox popup");
			dailyChallengeBox = new DailyChallengeBox(gameDelegate);
			alignToCenter(dailyChallengeBox);
			// Being added late puts it above the earlier children, so the popup draws over the
			// menu.
			addActor(dailyChallengeBox);
		}
		return dailyChallengeBox;
	}
	
	/**
	 * Get or create the DailyChallengeBoxCompleted popup widget (lazy initialization)
	 */
	private DailyChallengeBoxCompleted getDailyChallengeBoxCompleted() {
		// Same lazy pattern as getDailyChallengeBox, for the popup that reports a completed but
		// unclaimed challenge.
		if (dailyChallengeBoxCompleted == null) {
			SchnopsnLog.i("HomeScreenActor: Lazy-creating DailyChallengeBoxCompleted popup");
			dailyChallengeBoxCompleted = new DailyChallengeBoxCompleted(gameDelegate);
			alignToCenter(dailyChallengeBoxCompleted);
			addActor(dailyChallengeBoxCompleted);
		}
		return dailyChallengeBoxCompleted;
	}
	
	// The instant play button is currently always hidden
    public void checkInstantPlayButtonVisible() {
        boolean wouldShow = false;
        instantPlayButton.setVisible(wouldShow);
    }
    
    // Test function for WebSocket connection
    public void testSocket() {
        // Connects to the configured websocket URL, keeps the connection open for a minute, then
        // closes it.
        SchnopsnLog.v("testing socket");
        
        // The work runs on its own thread, so the 60-second sleep never blocks rendering.
        new Thread(() -> {
            WebSocketConnector client = WebSocketConnector.getInstance();
            String serverUri = SchnopsnSettingsData.getInstance().getWebsocketUrl();
            client.connect(serverUri);
            
            try {
                Thread.sleep(60000); // Wait 60 seconds before disconnecting
            } catch (InterruptedException e) {
                SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
            }
            // An interruption is only logged, so close() still runs when the sleep ends early.
            client.close();
        }).start();
    }

    /**
     * Builds every child and listener, registers the server-action receiver and the native focus
     * listener, then starts the platform-specific logon path. The free-credits wheel and the
     * limited-offer button are positioned from the table layout values h and fact computed here.
     */
    public HomeScreenActor(GameDelegate gameDelegate) {
        // Must run first: menuScreenDelegate, bottomElement, logon, nameBox and ligaBox are not
        // declared in this class and come from the superclass.
        super(gameDelegate);
        this.lastWidgetChange = new Date(); // Initialize here
        // Inherited settings. act drives the inherited timer through updateTime(delta), and the
        // connection error box is switched off for this screen.
        updateTime = 5;
        enableConnectionErrorBox = false;

        // Covers the extended world height, so the top-anchored buttons and widgets use
        // getHeight() as the screen top.
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        game = getAssetManager().getBigButtonHomeTextButton(TranslationManager.translate("btTextPlay"), "png/ui/button_home_play_up", "png/ui/button_home_play_down");
        online = getAssetManager().getBigButtonHomeTextButton(TranslationManager.translate("statusOnline"), "png/ui/button_home_online_up", "png/ui/button_home_online_down");
        tournament = getAssetManager().getBigButtonHomeTextButton(TranslationManager.translate("btTextTournament"), "png/ui/button_home_tournament_up", "png/ui/button_home_tournament_down");
        training = getAssetManager().getBigButtonHomeTextButton(TranslationManager.translate("btTextTeam"), "png/ui/button_home_teams_up", "png/ui/button_home_teams_down");
        // One shared size for all four grid buttons. Two of them (563 each) fit across the
        // 1200-wide container with a gap of 74.
        float p = 563; // width of buttons
        float q = 160; // height of buttons
        game.setSize(p, q);
        online.setSize(p, q);
        tournament.setSize(p, q);
        training.setSize(p, q);
        // Not added to the buttons container, and placed by absolute coordinates further down.
        liga = getAssetManager().getBigTextButton(TranslationManager.translate("btnLiga"), "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");

        ((SchnopsnTextButtonStyle) game.getStyle()).dxLabel = 20;
        ((SchnopsnTextButtonStyle) online.getStyle()).dxLabel = 20;
        ((SchnopsnTextButtonStyle) tournament.getStyle()).dxLabel = 40;
        ((SchnopsnTextButtonStyle) training.getStyle()).dxLabel = 20;



        // Support button; its text shows the unread support count.
        help = new NotificationButton(gameDelegate, NotificationButton.SUPPORT);

        // The count may arrive later through the callback. Each update replaces the button text
        // with the new number.
        gameDelegate.getGameListener().getSupportUnreadCount(new SupportUnreadListener() {
            @Override
            public void supportUnreadUpdated(int count) {
                if (help != null) {
                    help.setText(String.valueOf(count));
                }
            }
        });

        // Icon buttons for the top-right strip. Their positions are set relative to settings
        // further down.
        settings = getAssetManager().getButton("png/ui/button_home_settings_up", "png/ui/button_home_settings_down");
        account = getAssetManager().getButton("png/ui/button_home_account_up", "png/ui/button_home_account_down");
        nearbyPlayers = getAssetManager().getButton("png/ui/button_map_up", "png/ui/button_map_down");


        // Added before table and the other widgets, so the hint bubble draws beneath them.
        box = gameDelegate.getAssetManager().getImage("png/ui/box11");
        addActor(box);

        // Languages that have their own logo file use 1.444. Every other language falls back to
        // the generic logo and the larger factor 1.533.
        float logoFact = 1.444f;

        // Matched exactly against the codes in the list below; any other value, including a
        // regional variant, gets the generic logo.
        String lang = TranslationManager.getLanguage();
        String logoFile = "logos/logo.png";

        if (lang.equals("hu") || lang.equals("ro") || lang.equals("sl") || lang.equals("hr")|| lang.equals("en") || lang.equals("sk")) {
            logoFile = "logos/logo_" + lang + ".png";
        } else {
            logoFact = 1.533f;
        }

        // The origin is centered so that transforms on the logo act around its middle.
        logo = gameDelegate.getAssetManager().getStandaloneImage(logoFile);
        logo.setOrigin(logo.getWidth() / 2, logo.getHeight() / 2);

        // Click counter on the logo. The eighth click (counter > 7) resets the count, bounces the
        // logo up 150 and back, and plays a sound.
        logo.addListener(new ClickListener() {
            // Lives in the listener instance, so the count persists across clicks for as long as
            // this logo exists.
            int counter = 0;

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                counter++;
                if (counter > 7) {
                    counter = 0;
                    // Up over 0.2 s with a fade curve, down over 0.2 s with a bounce.
                    logo.addAction(Actions.sequence(
                            Actions.moveBy(0, 150, 0.2f, Interpolation.fade),
                            Actions.moveBy(0, -150, 0.2f, Interpolation.bounceOut)
                    ));
                    // The sound is delayed 0.2 s so it plays as the logo starts falling.
                    addAction(Actions.sequence(
                            Actions.delay(0.2f),
                            new RunAction() {
                                @Override
                                public void run() {
                                    getAssetManager().playSound("sounds/vierzig.mp3", 1f, false);
                                }
                            }));
                }
            }
        });

        // Scales the logo by the screen's aspect. When HEIGHT / WIDTH evaluates to 9/16, the two
        // aspect terms cancel and fact equals logoFact, for example 1.444.
        float fact = logoFact * (16f / 9) * (Globals.HEIGHT / Globals.WIDTH);
        // Moves a quarter of the way from 1 toward fact. With fact 1.444 this gives 1 - (1 -
        // 1.444) / 4 = 1.111, so the buttons grow less than the logo.
        float smallFact = 1f - (1f - fact) / 4;
        SchnopsnLog.v("Fact is " + fact + " Small Fact is " + smallFact);

        buttons = new SchnopsnActor(gameDelegate);
        // The container height grows with smallFact: 370 * 1.111 is about 411.
        buttons.setSize(1200, 370 * smallFact);
        table = new Table();
        // The table spans the full width and leaves out the bottom bar plus a fifth of its height.
        table.setSize(getWidth(), getHeight() - Globals.BOTTOM_BAR_HEIGHT - Globals.BOTTOM_BAR_HEIGHT / 5);

        // A fifth of the vertical space left over after the logo and buttons, clamped at 0. For
        // example, table 1000, logo 300 and buttons 400 give h = 60: 2h goes above the logo, h
        // between logo and buttons, and the remaining 2h is split by the table's centering.
        float h = Math.max((table.getHeight() - logo.getHeight() * fact - buttons.getHeight()) / 5, 0);
        // Starts the table just above the bottom bar, matching the height removed above.
        table.setY(Globals.BOTTOM_BAR_HEIGHT + Globals.BOTTOM_BAR_HEIGHT / 5);

        // The logo cell uses padTop 2h and the scaled logo size, so the Table stretches the image
        // to width * fact by height * fact.
        table.add(logo).padTop(h * 2).size(logo.getWidth() * fact, logo.getHeight() * fact).row();
        table.add(buttons).padTop(h).row();
        // Corner layout inside the container: game top-left, online top-right, tournament
        // bottom-left, training bottom-right.
        game.setPosition(0, buttons.getHeight(), Align.topLeft);
        online.setPosition(buttons.getWidth(), buttons.getHeight(), Align.topRight);
        tournament.setPosition(0, 0);
        training.setPosition(buttons.getWidth(), 0, Align.bottomRight);
        // Fixed world position, anchored by its top-right corner; it does not depend on the table
        // layout.
        liga.setPosition(1450, 928, Align.topRight);
        buttons.addActor(game);
        buttons.addActor(online);
        buttons.addActor(tournament);
        buttons.addActor(training);


        // Logs the stake, sets the game-from-home flag used for auto-click, then asks the menu
        // delegate to create a game with that stake.
        CreditButtonListener instantPlayListener = new CreditButtonListener() {
            @Override
            public void clickedButton(XMPPUser xmppUser, int state, int stake) {

                JSONObject details = new JSONObject();
                details.put("stake", stake);
                SchnopsnLog.logScreen("INSTANT_GAME_BUTTON", details);

                // Set flag for auto-click
                SchnopsnSettingsData.getInstance().setGameFromHomeScreen(true);

                // Create a new game with this stake
                menuScreenDelegate.createGame(stake, 0, 10000, false);
            }
        };
        instantPlayButton = new CreditButton(gameDelegate, instantPlayListener);
        // Shows the last stake used, cast to int.
        instantPlayButton.update((int)SchnopsnSettingsData.getInstance().getLastStake());

        // Top-right anchor for the icon strip. help, account and, if enabled, nearbyPlayers are
        // each aligned off the previous button with EXIT_PAD_X spacing.
        settings.setPosition(getWidth() - 40, getHeight() - Globals.EXIT_PAD_Y - 15, Align.topRight);

        alignToRight(help, settings, Globals.EXIT_PAD_X);
        alignToRight(account, help, Globals.EXIT_PAD_X);
        // Positioned only when the feature is on. The matching addActor further down uses the same
        // check.
        if (SchnopsnSettingsData.getInstance().isNearbyPlayersEnabled()) {
            alignToRight(nearbyPlayers, account, Globals.EXIT_PAD_X);
        }


        // For instant button: position right under settings button
        instantPlayButton.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y * 2 - 20 - settings.getHeight(), Align.topRight);

        // Applies the initial visibility before the button is added as a child.
        checkInstantPlayButtonVisible();
        
        // Initialize compact daily challenge box - check if daily challenge is active
        if (SchnopsnSettingsData.getInstance().isDailyChallengeActive()) {
        	// Any exception here is logged and construction continues, so the home screen still
        	// builds without the compact widget.
        	try {
            // Checked only once, here. A challenge that becomes active later will not create this
            // widget for this instance.
            compactDailyChallengeBox = DailyChallengeBoxCompact.createCompact(gameDelegate);
            
            // Set fixed size based on background dimensions
            float[] bgDimensions = compactDailyChallengeBox.getBackgroundDimensions();
            // The background dimensions array holds width at index 0 and height at index 1; the
            // widget takes exactly that size.
            float bgWidth = bgDimensions[0];
            float bgHeight = bgDimensions[1];
            compactDailyChallengeBox.setSize(bgWidth, bgHeight);
            
            // Runs after setSize so the loading indicator is placed for the final size.
            compactDailyChallengeBox.updateLoadingPosition();
            
            // Right aligned, above the bottom bar
            float padding = -10f;
            // Because of the center alignment, y = bottomY + bgHeight / 2 puts the widget's bottom
            // edge at BOTTOM_BAR_HEIGHT + 220.
            float bottomY = Globals.BOTTOM_BAR_HEIGHT + 220;
            
            // x is the widget center, at getWidth() + 10 - bgWidth. With a width of 1920 and
            // bgWidth 300 it spans 1480 to 1780.
            compactDailyChallengeBox.setPosition(
                getWidth() - padding - bgWidth,
                bottomY + bgHeight / 2f,
                Align.center
            );
            addActor(compactDailyChallengeBox);

            // Called only after the widget is a child of this actor.
            compactDailyChallengeBox.markAddedToHomeScreen();
            // Set up click listener for compact challenge box
            compactDailyChallengeBox.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    // Navigates only when the widget has loaded data and the bottom element
                    // exists; otherwise the click does nothing.
                    if (compactDailyChallengeBox != null && compactDailyChallengeBox.hasData() && bottomElement != null) {
                        // Navigate to challenges using the proper method
                        bottomElement.clickedChallenges();
                    }
                }
            });
        	} catch (Exception e) {
        		// The stack trace is logged at error level.
        		SchnopsnLog.e("CompactChallenge: Error initializing compact challenge box: " + SchnopsnUtils.stackTraceToString(e));
        	}
        }
        
        // The training button opens the liga box through the menu delegate instead of changing
        // screen.
        training.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // Does not go through goToScreenCheck, so none of its logon or consent gates apply
                // here.
                menuScreenDelegate.fadeInLigaBox();
            }
        });

        help.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                gameDelegate.showHelp();
            }
        });


        // Online, play and tournament clicks all go through goToScreenCheck, which can show an
        // error, consent or login step instead of navigating.
        online.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                goToScreenCheck(Globals.ONLINE_SCREEN);
            }
        });

        game.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                goToScreenCheck(Globals.PLAY_SCREEN);
            }
        });

        tournament.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                goToScreenCheck(Globals.TOURNAMENT_SCREEN);
            }
        });
        
        // Added after the compact challenge widget, so it draws above it where they overlap.
        addActor(instantPlayButton);

        // Settings goes through goToScreenCheck, which opens SettingsScreen without the logon
        // checks.
        settings.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // Tap-through guard: ignore clicks that arrive within
                // SETTINGS_TAP_GUARD_MS of the Home screen becoming visible.
                long sinceShown = System.currentTimeMillis() - shownAtMs;
                // Example: if markShown ran 250 ms ago, the click is logged and dropped; at 600 ms
                // or later it navigates.
                if (sinceShown < SETTINGS_TAP_GUARD_MS) {
                    SchnopsnLog.v("HomeScreenActor: settings tap ignored, " + sinceShown + " ms after Home appeared");
                    return;
                }
                goToScreenCheck(Globals.SETTINGS_SCREEN);
            }
        });

        // Opens the logon panel, hides the hint bubble and stops the shake started by
        // showLogonHint. clearActions comes before setRotation(0) so the loop cannot turn the
        // button again.
        account.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                logon.fadeIn();
                box.setVisible(false);
                boxBody.setVisible(false);
                account.clearActions();
                account.setRotation(0);
            }
        });

        // Same steps as the account click, so tapping the hint bubble works like tapping the
        // button it points at.
        box.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                logon.fadeIn();
                box.setVisible(false);
                boxBody.setVisible(false);
                account.clearActions();
                account.setRotation(0);
            }
        });
        // Opens the nearby-players screen directly, without the checks in goToScreenCheck.
        nearbyPlayers.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                gameDelegate.setScreen(new NearbyPlayersScreen(gameDelegate));
            }
        });

        // Anchored at the top-left corner. It stays hidden until the rotation first shows ELO or
        // CREDITS.
        hiscore = new HiscoreElement(gameDelegate, menuScreenDelegate);
        hiscore.setPosition(Globals.EXIT_PAD_X, (float) getHeight(), Align.topLeft);

        // Create LinkWidget at the same position as HiscoreElement
        linkWidget = new LinkWidget(gameDelegate, 
            "Livestream Länderspiel",
            "Schnapsen Österreich vs. Ungarn", 
            "https://youtube.com/watch?v=example",
            Globals.WORLD_WIDTH * 29 / 100f,
            Globals.BOTTOM_BAR_HEIGHT * 7 / 4f
        );
        // Same anchor as hiscore. showWidgetView hides one whenever it shows the other, so they
        // never appear together.
        linkWidget.setPosition(Globals.EXIT_PAD_X, (float) getHeight(), Align.topLeft);
        // The text passed to the constructor is replaced by updateContent once server data
        // arrives.
        linkWidget.show(false); // Initially hidden
        
        hiscore.show(false);


        // yes() quits the application through Gdx.app.exit.
        exitGameListener = new InfoBoxListener() {
            @Override
            public void yes() {
                Gdx.app.exit();
            }

            @Override
            public void no() {
            }
        };

        // On desktop, help, account and nearbyPlayers are never added, so their listeners and
        // positions have no effect there.
        if (!Gdx.app.getType().equals(Application.ApplicationType.Desktop)) {
            // only add on mobile, not desktop
            addActor(help);
            // Adding account here also makes the shake and hint bubble from showLogonHint usable
            // only on mobile.
            addActor(account);
            if (SchnopsnSettingsData.getInstance().isNearbyPlayersEnabled()) {
                addActor(nearbyPlayers);
            }

            // Feedback lock hides the support button but keeps it as a child.
            if (SchnopsnSettingsData.getInstance().isFeedbackLock()) {
                help.setVisible(false);
            } else {
                help.setVisible(true);
            }
        }

        // Add order sets draw order: settings, then table with the logo and buttons, then the two
        // top-left widgets.
        addActor(settings);
        addActor(table);
        addActor(hiscore);
        addActor(linkWidget);

        // The body of this check is empty, so isUserKnown has no effect here.
        if (SchnopsnSettingsData.getInstance().isUserKnown()) {
        }

        // Full-size overlay holding the centered big label. Making it untouchable keeps it from
        // blocking taps on anything beneath.
        SchnopsnActor schnopsnActor = new SchnopsnActor(gameDelegate);
        schnopsnActor.setSize(getWidth(), getHeight());
        schnopsnLabel = getAssetManager().getLabel(Globals.F_BIG, Globals.C_VERY_DARK);
        alignToCenter(schnopsnLabel);
        schnopsnActor.addActor(schnopsnLabel);
        // Touchable.disabled on the parent keeps both the overlay and its label out of hit
        // testing.
        schnopsnActor.setTouchable(Touchable.disabled);
        addActor(schnopsnActor);

        // Registered with the MessageReceiver instance. actionReceived handles only the codes
        // returned by getReactions, and each code is tested independently.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                // Every branch in actionReceived below tests one of these codes.
                return new int[]{270, 440, 10, 430, 670, 190, 690, 710, 820};
            }

            @Override
            public String getReceiverName() {
                return "HomeScreenActor";
            }

            @Override
            public void actionReceived(int action) {

                // Marks quick logon as done, so onUpdateTime stops calling logon(), and informs
                // the platform listener.
                if (action == 270) {
                    SchnopsnLog.v("isQuickLogon true , Server User ID is " + SchnopsnSettingsData.getInstance().getServerUserID());
                    isQuickLogon = true;
                    gameDelegate.getGameListener().quickLoginDone();
                }
                // Opens the inherited name box. Only the log text matches the 270 branch.
                if (action == 710) {
                    SchnopsnLog.v("isQuickLogon true , Server User ID is " + SchnopsnSettingsData.getInstance().getServerUserID());
                    nameBox.fadeIn();
                }

                // Refreshes the instant-play button, then starts the daily-challenge flow, and
                // starts background location updates when nearby players are enabled.
                if (action == 10) {
                    checkInstantPlayButtonVisible();
                    
                    // Process daily challenge data from logon if available
                    startDailyChallengeFlow();
                    
                    // Start background location updates now that we're on the home screen
                    if (SchnopsnSettingsData.getInstance().isNearbyPlayersEnabled()) {
                        // Started only when the nearby-players setting is enabled.
                        MessageManager.getInstance().startBackgroundLocationUpdates();
                    }
                }

                // Ask for consent unless the user has declined it
                if (action == 440
                        && !SchnopsnSettingsData.getInstance().isConsentDeclined()) {
                    // Asks for consent only while the user has not declined it.
                    askForConsent();
                }

                // Re-reads the account flag and shows or hides the account button.
                if (action == 190) {
                    updatePremium();
                }

                // Fetches the logon text from the receiver and shows it in the hint bubble under
                // the account button.
                if (action == 690) {
                    String text = MessageReceiver.getInstance().getLogonText();
                    SchnopsnLog.v("Logon Text received: " + text);
                    showLogonHint(text);
                }

                // Clears the online settings, marks the user as deleted and zeroes the server ID
                // before dropping the receiver singleton and logging off. A later goToScreenCheck
                // reaches displayDeletedUserFinallyBox when isUserKnown is false and isDeletedUser
                // is true.
                if (action == 430) {
                    SchnopsnLog.v("User Deleted!");
                    SchnopsnSettingsData.getInstance().resetOnlineSettings(false);
                    SchnopsnSettingsData.getInstance().setDeletedUser(true);
                    SchnopsnSettingsData.getInstance().setServerUserID(0L);
                    // The next MessageReceiver.getInstance() call works on a fresh receiver
                    // instance.
                    MessageReceiver.clearInstance();
                    MessageManager.getInstance().logOff();
                    
                    // Hide profile widget if visible
                    if (bottomElement != null && bottomElement.isVisible()) {
                        // Hidden only when present and currently visible.
                        bottomElement.setVisible(false);
                    }
                }

                // Opens the change-name box when the current name fails the bad-name check.
                if (action == 670) {
                    SchnopsnLog.i("ASK NAME RECEIVED");
                    checkUserName();
                }
                
                // Starts the widget rotation on the first such message, and refreshes the link
                // data on later ones.
                if (action == 820) {
                    SchnopsnLog.v("LINK WIDGET DATA RECEIVED");
                    updateLinkWidgetFromServer();
                }
            }
        });

        // Desktop logon: with a stored localref it logs on directly; with no known user it shows
        // the code-based desktop login; otherwise it goes straight to afterLogon.
        if (Gdx.app.getType().equals(Application.ApplicationType.Desktop)) {
            SchnopsnLog.v(" Checking Desktop Login");
            
            // Check if we have a stored localref for autologin
            String localref = SchnopsnSettingsData.getInstance().getLocalref();
            // A null or empty localref falls through to the user check.
            if (localref != null && !localref.isEmpty()) {
                SchnopsnLog.v("Desktop: Using localref for login");
                // Same entry point the mobile path and onUpdateTime use.
                logon();
            } else if (MessageReceiver.getInstance().getMyUser() == null) {
                // check login
                SchnopsnLog.v("No user, logging in for Desktop");
                // Shows the code-based login panel because no stored localref and no user exist.
                checkDesktopLogin();
            } else {
                // A user is already present, so the logon step is skipped and the post-logon setup
                // runs at once.
                afterLogon();
            }
        } else {
            // Mobile builds always start a logon here. onUpdateTime repeats it until action 270
            // sets isQuickLogon.
            logon();
        }

        // Calls openAd on focus and records the background time. afterLogon registers another
        // listener with the same behavior when ads are enabled.
        gameDelegate.getGameListener().setNativeCallbackListener(new NativeCallbackListener() {
            @Override
            public void onAppFocus() {
                SchnopsnLog.v("Home Screen Focus");
                openAd();
            }

            @Override
            public void onAppEnterBackground() {
                // openAd reads this to work out how many seconds the app spent in the background.
                openAdTime = System.currentTimeMillis();
            }
        });


        // Added after box, so the hint text draws on top of the bubble image.
        boxBody = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);
        addActor(boxBody);
        // Starts the theme music at full volume once the screen is built.
        getAssetManager().playThemeMusic(1f);

        // Position the free credits wheel to the left of the main buttons
        float buttonsX = table.getX() + (table.getWidth() - buttons.getWidth()) / 2;
        // Calculate actual Y position in world coordinates
        float logoHeight = logo.getHeight() * fact;
        // The table centers its content, so the 2h of unused height splits into h above and h
        // below. The grid's top edge therefore sits at table top - 4h - logoHeight; despite its
        // name, logoY holds that top edge. Example: top 1100, h 60, logo 300 gives 560.
        float logoY = table.getY() + table.getHeight() - 4 * h - logoHeight;
        // Continuing the example, buttons 400 high gives a bottom edge at 160.
        float buttonsWorldBottom = logoY - buttons.getHeight();
        // Vertical middle of the button grid: 360 in the example.
        float freeCreditsY = buttonsWorldBottom + (buttons.getHeight() / 2);
        // A point left of the grid's left edge by EXIT_PAD_X plus 20. The wheel and the offer
        // button extend a full width further left from it.
        float freeCreditsX = buttonsX - Globals.EXIT_PAD_X - 20;
        // The wheel is square, 232 by 232. The limited-offer button reuses these values.
        float freeCreditsWidth = 232;
        float freeCreditsHeight = 232;
        // Shift the wheel down by this many pixels
        float widgetShiftDown = 75;
        // Center plus 116 minus 75, which places widgetBaseY 41 above the grid's middle.
        float widgetBaseY = freeCreditsY + freeCreditsHeight / 2 - widgetShiftDown;
        // 5 below widgetBaseY, passed as the wheel's y value.
        float wheelTopY = widgetBaseY - 5;
        // The x passed is freeCreditsX minus a full wheel width.
        addFreeCredits(freeCreditsX - freeCreditsWidth, wheelTopY, this, freeCreditsWidth, freeCreditsHeight);

        // Hidden initially
        showFreeCredits(false);

        // "Limited Offer" button, placed 20 px above the free credits wheel
        limitedOfferButton = new LimitedOfferHomeButton(gameDelegate);
        // Same size as the wheel, so the two stack in one column.
        float lobWidth = freeCreditsWidth;
        float lobHeight = freeCreditsHeight;
        float lobGap = 20;
        limitedOfferButton.setSize(lobWidth, lobHeight);
        // Anchored by its top-left corner at widgetBaseY + 257. With a height of 232, its bottom
        // edge sits 25 above widgetBaseY.
        limitedOfferButton.setPosition(
                freeCreditsX - freeCreditsWidth,
                widgetBaseY + lobGap + lobHeight + 5,
                Align.topLeft);
        // Added after the wheel, so it draws above it.
        addActor(limitedOfferButton);

        // Scaled 1.7 times. showLogonHint sizes the text from the scaled width and height, so the
        // two must stay in step.
        box.setScale(1.7f);
        // Places the bubble's top-left corner at the account button's x, 1.1 button heights below
        // the button's y.
        box.setPosition(account.getX(), account.getY() - account.getHeight() * 1.1f, Align.topLeft);

        // Without this, taps on the hint text would not reach the box listener underneath.
        boxBody.setTouchable(Touchable.disabled);

        // Centered and added last among the popups, so it draws over the menu.
        cnb = new ChangeNameBox(gameDelegate);
        alignToCenter(cnb);
        addActor(cnb);

        // Both hidden from the start. showLogonHint makes them visible with a fade.
        box.setVisible(false);
        boxBody.setVisible(false);

        // Lets the first updateLinkWidgetData call choose LINK or ELO through its NONE branches.
        currentWidgetView = WIDGET_VIEW_NONE;

        // Applies the account button visibility for the stored account flag.
        updatePremium();


        // Initialize with default state
        updateLinkWidgetData(); // Check if we have Link Widget data to show


        // Added last, so the custom offer draws above everything added earlier.
        addCustomOfferActor();
    }

    @Override
    public void act(float delta) {
        // The superclass acts first; the widget timing below runs after it.
        super.act(delta);
        // Advances the inherited timer that onUpdateTime hooks into.
        updateTime(delta);

        // not possible without first widget (elo) received
        if (!hasReceivedInitialWidgetData) {
            // Until the first widget message, lastWidgetChange just holds the construction time
            // and no rotation happens.
            return;
        }
        
        // null means a change has been requested but showWidgetView has not applied it yet, so no
        // further change is queued.
        if (lastWidgetChange != null) {
            // Holds milliseconds, despite its name, and is compared against 10000 or 20000.
            long seconds = (new Date().getTime() - lastWidgetChange.getTime());

            long displayDuration;
            // The link view stays up for 20 s; ELO and credits stay up for 10 s.
            if (currentWidgetView == WIDGET_VIEW_LINK) {
                displayDuration = 20000; // 20 seconds for link widget
            } else {
                displayDuration = 10000; // 10 seconds for regular widgets
            }

            // Example: if ELO was shown at time t, the first frame after t + 10000 ms clears the
            // timestamp and moves to the next view.
            if (seconds > displayDuration) {
                lastWidgetChange = null;
                changeWidgetView();
            }
        }
    }

    private void changeWidgetView() {
        // Define rotation order based on server data availability
        int[] rotation;

        // With link data the cycle is LINK, ELO, CREDITS; without it the cycle is ELO, CREDITS.
        if (hasLinkWidgetData) {
            rotation = new int[]{WIDGET_VIEW_LINK, WIDGET_VIEW_ELO, WIDGET_VIEW_CREDITS};
        } else {
            rotation = new int[]{WIDGET_VIEW_ELO, WIDGET_VIEW_CREDITS};
        }

        // A view missing from the current cycle keeps currentIndex at -1, so the next index is 0
        // and the cycle restarts at its first entry, for example after NONE or after link data
        // disappears.
        int currentIndex = -1;
        for (int i = 0; i < rotation.length; i++) {
            if (rotation[i] == currentWidgetView) {
                currentIndex = i;
                break;
            }
        }

        // Example: CREDITS with link data is index 2, and (2 + 1) % 3 = 0 selects LINK. Without
        // link data, CREDITS at index 1 gives (1 + 1) % 2 = 0, which is ELO.
        int nextIndex = (currentIndex + 1) % rotation.length;
        int nextView = rotation[nextIndex];
        SchnopsnLog.v("CHANGING WIDGET VIEW TO " + viewName(nextView));
        showWidgetView(nextView);
    }

    /**
     * Log label only. Any id outside the three views, including NONE, reads "UNKNOWN".
     */
    private String viewName(int view) {
        switch (view) {
            case WIDGET_VIEW_ELO:
                return "ELO";
            case WIDGET_VIEW_CREDITS:
                return "CREDITS";
            case WIDGET_VIEW_LINK:
                return "LINK";
            default:
                return "UNKNOWN";
        }
    }
    
    private void updateLinkWidgetData() {
        // Only update if we've already received the first widget message from server
        if (!hasReceivedInitialWidgetData) {
            // Called by the constructor before any server message, so that first call returns
            // here.
            return; // Don't start rotation until server data has been received
        }

        // Check if Link Widget data is available from server
        JSONObject linkWidgetData = MessageReceiver.getInstance().getLinkWidgetData();
        // A null object takes LINK out of the rotation. Missing keys inside the object become
        // empty strings through optString.
        if (linkWidgetData != null) {
            try {
                // All four fields default to empty strings, so partial data still reaches
                // updateContent.
                String heading = linkWidgetData.optString("heading", "");
                String text = linkWidgetData.optString("text", "");
                String iconUrl = linkWidgetData.optString("icon", "");
                String link = linkWidgetData.optString("link", "");

                SchnopsnLog.v("Updating LinkWidget: " + heading + " - " + text + " - " + link);
                if (linkWidget != null) {
                    // The content is updated in place whatever view is showing. The view itself
                    // changes only in the NONE branch below.
                    linkWidget.updateContent(iconUrl, heading, text, link);
                }

                // Mark that we have Link Widget data
                hasLinkWidgetData = true;
                SchnopsnLog.v("LinkWidget data updated, hasLinkWidgetData = true");

                // Show LinkWidget if currently in NONE state
                if (currentWidgetView == WIDGET_VIEW_NONE) {
                    // Only the very first view is forced here. Later changes to LINK come from the
                    // rotation.
                    SchnopsnLog.v("Showing Link Widget");
                    showWidgetView(WIDGET_VIEW_LINK);
                }
            } catch (Exception e) {
                // After a failure, LINK leaves the rotation, but the current view is not changed.
                SchnopsnLog.v("Error updating LinkWidget: " + e.getMessage());
                // Cleared so that showWidgetView falls back to ELO if the rotation asks for LINK.
                hasLinkWidgetData = false;
            }
        } else {
            // No data available - make sure LinkWidget is not in rotation
            hasLinkWidgetData = false;
            // Clears the flag so the next changeWidgetView builds the two-view cycle.
            SchnopsnLog.v("No LinkWidget data available - hiding from rotation");

            // If we're currently showing LinkWidget or nothing, switch to ELO
            if (currentWidgetView == WIDGET_VIEW_LINK || currentWidgetView == WIDGET_VIEW_NONE) {
                // Moves off LINK or NONE at once instead of waiting for the timer; ELO or CREDITS
                // are left as they are.
                SchnopsnLog.v("Currently showing LinkWidget but no data - switching to ELO");
                showWidgetView(WIDGET_VIEW_ELO);
            }
        }
    }

    private void updateLinkWidgetFromServer() {
        // The first call, across all instances because the flag is static, starts the rotation.
        // Later calls re-read the link data on the render thread.
        if (!hasReceivedInitialWidgetData) {
            // First time receiving widget data - start the rotation cycle
            hasReceivedInitialWidgetData = true;
            // The static flag is set first, so act starts timing immediately while the data read
            // waits one second on the libGDX Timer.
            SchnopsnLog.v("First widget message received - starting widget rotation");

            // Delay the rotation start by one second
            com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task() {
                @Override
                public void run() {
                    SchnopsnLog.v("Starting delayed widget rotation after fade-in animation");
                    // This first read moves the view from NONE to LINK or ELO.
                    updateLinkWidgetData();
                }
            }, 1.0f);
        } else {
            // Later messages re-read the data on the render thread through postRunnable.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Updates the link content and removes LINK from the rotation when the data is
                    // gone.
                    updateLinkWidgetData();
                }
            });
        }
    }

    private void showWidgetView(final int view) {
        // Posted with postRunnable, so the change happens on the render thread at the next frame,
        // however late act or a message asked for it.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Loads link content first if the widget has none yet. That call may itself post
                // another showWidgetView.
                if (!linkWidget.isInitialized() ) {
                    updateLinkWidgetData();
                }
                SchnopsnLog.v("Showing Widget View " + view + " current is " + currentWidgetView);
                // Don't show LINK view if we don't have data
                int targetView = view;
                // Example: the rotation asks for LINK after the data vanished, and ELO is shown
                // instead.
                if (view == WIDGET_VIEW_LINK && !hasLinkWidgetData) {
                    SchnopsnLog.v("Cannot show LINK view - no data available, showing ELO instead");
                    targetView = WIDGET_VIEW_ELO;
                }

                // Asking for the view already showing changes nothing, and lastWidgetChange is not
                // updated.
                if (targetView != currentWidgetView) {
                    // The link widget is always hidden first; the branches below then show either
                    // hiscore or the link widget.
                    linkWidget.show(false);
                    // ELO and CREDITS both go through hiscore.showView with the matching view
                    // number.
                    if (targetView == WIDGET_VIEW_ELO || targetView == WIDGET_VIEW_CREDITS) {
                        if (targetView == WIDGET_VIEW_ELO) {
                            hiscore.showView(WIDGET_VIEW_ELO); // View 1 = ELO
                        } else {
                            hiscore.showView(WIDGET_VIEW_CREDITS); // View 2 = Credits
                        }

                    } else if (targetView == WIDGET_VIEW_LINK) {
                        // Hides hiscore before showing the link widget at the same anchor.
                        hiscore.show(false);
                        linkWidget.show(true);
                    }
                    currentWidgetView = targetView;
                    // Restarts the display timer that act checks.
                    lastWidgetChange = new Date();
                }
            }
        });
    }

    public void openAd() {
        try {
            // Whole seconds since openAdTime. For a first focus, with openAdTime still 0, this is
            // very large.
            long diff = (System.currentTimeMillis() - openAdTime) / 1000L;

            // A null screen skips the ad test, but the background-time check below still runs.
            Screen s = gameDelegate.getScreen();
            if (s != null) {
                String sclss = s.getClass().getName();
                // Decided by the screen's class name ending, which counts only HomeScreen,
                // OnlineScreen and TournamentScreen as eligible.
                boolean bHomecreen = sclss.endsWith("HomeScreen") || sclss.endsWith("OnlineScreen") || sclss.endsWith("TournamentScreen");
                // The minimum number of background seconds before an app-open ad may show.
                long interval = SchnopsnSettingsData.getInstance().getAppOpenAdIntervalSeconds();

                SchnopsnLog.v("INTMAN App Focus, diff is " + diff + " screen " + sclss + " home " + bHomecreen + " ad Diff seconds is " + InterstitialManager.getInstance().adDiffSeconds() + " interval is " + interval);

                // All four must hold. Example: interval 30, background 45 s and the last
                // interstitial 120 s ago shows the ad; the same case 50 s after an interstitial
                // does not.
                if (bHomecreen && SchnopsnSettingsData.getInstance().isAdEnabled() && InterstitialManager.getInstance().adDiffSeconds() > 60 && diff >= interval) {
                    InterstitialManager.getInstance().showAppOpen();
                }
            }
            SchnopsnLog.v("App was in Background for " + diff);
            // A background stay longer than this many seconds resets the interstitial timestamp.
            long shortOut = SchnopsnSettingsData.getInstance().shortOutSeconds();
            // Strictly greater, so a stay of exactly shortOut seconds keeps the timestamp.
            if (diff > shortOut) {
                SchnopsnLog.v("This was longer than  " + shortOut + " it was " + diff);
                // Resets the interstitial timestamp after a long background stay.
                InterstitialManager.getInstance().resetTimestamp();
            }
        } catch (Exception ex) {
            // Any failure is logged with its stack trace and focus handling continues.
            SchnopsnLog.iStrange("Exception on onAppFocus: " + SchnopsnUtils.stackTraceToString(ex));
        }
    }

    @Override
    public void onUpdateTime() {
        super.onUpdateTime();
        // Keeps retrying logon on each inherited timer tick until action 270 arrives.
        if (!isQuickLogon) {
            logon();
        }
    }

    private void checkUserName() {
        // Does nothing when there is no user or the name is null; only a name that fails isBadName
        // opens the box.
        if (MessageReceiver.getInstance().getMyUser() != null) {
            String name = MessageReceiver.getInstance().getMyUser().getName();
            if (name != null) {
                // Opens the change-name box only for a name that fails SchnopsnUtils.isBadName.
                if (SchnopsnUtils.isBadName(name)) {
                    // popup and ask for name
                    cnb.fadeIn();
                }
            }
        }
    }

    private void showLogonHint(String text) {
        // Inset the text inside the scaled box
        float bw = box.getWidth() * box.getScaleX();
        // Uses the scaled size, because box is drawn at 1.7 times. Example: a 300 by 200 image
        // gives 510 by 340.
        float bh = box.getHeight() * box.getScaleY();
        // In the example, padX is 71.4, padTop 57.8 and padBottom 51, leaving an inner area of
        // 367.2 by 231.2.
        float padX = bw * 0.14f;
        float padTop = bh * 0.17f;
        float padBottom = bh * 0.15f;

        // Inner text area after removing both side pads and the top and bottom pads.
        float innerW = bw - 2f * padX;
        float innerH = bh - padTop - padBottom;

        // Wrapping must be on before the preferred height is read, or the height would be that of
        // a single line.
        boxBody.setWrap(true);
        boxBody.setAlignment(Align.center);

        // Shrink font until text fits inside the inner region
        float fontScale = 1f;
        // Starts at full scale and sets the width before the text, so the preferred height
        // reflects wrapping at innerW.
        boxBody.setFontScale(fontScale);
        boxBody.setWidth(innerW);
        boxBody.setText(text);
        // Shrinks in steps of 0.05 while the text is too tall. After at most eight steps the scale
        // ends near 0.6, and text that still does not fit is left at that size.
        while (boxBody.getPrefHeight() > innerH && fontScale > 0.6f) {
            fontScale -= 0.05f;
            boxBody.setFontScale(fontScale);
        }

        // Clamped to the inner height, then centered vertically inside the padded area.
        float textH = Math.min(boxBody.getPrefHeight(), innerH);
        boxBody.setSize(innerW, textH);
        // Text placed inside the padded region of the bubble, centered vertically within it.
        boxBody.setPosition(
            box.getX() + padX,
            box.getY() + padBottom + (innerH - textH) / 2f
        );

        // Alpha is zeroed before the bubble becomes visible, so it fades in over 0.35 s instead of
        // appearing at full strength.
        box.getColor().a = 0f;
        boxBody.getColor().a = 0f;
        box.setVisible(true);
        boxBody.setVisible(true);
        box.addAction(Actions.fadeIn(0.35f));
        boxBody.addAction(Actions.fadeIn(0.35f));

        // Subtle repeating shake on the account button to draw attention
        account.setTransform(true);
        // Rotation needs the transform enabled and a centered origin, so the button turns around
        // its middle.
        account.setOrigin(Align.center);
        account.setRotation(0);
        account.clearActions();
        // Every 0.9 s the button wobbles ±8° then ±6° over 0.44 s. It repeats until an account or
        // box click clears the actions.
        account.addAction(Actions.forever(Actions.sequence(
            Actions.delay(0.9f),
            Actions.rotateTo(8, 0.06f),
            Actions.rotateTo(-8, 0.12f),
            Actions.rotateTo(6, 0.10f),
            Actions.rotateTo(-6, 0.10f),
            Actions.rotateTo(0, 0.06f)
        )));
    }


    public void updatePremium() {
        // The account button shows only for users without an account, and is re-checked on action
        // 190 and after logon.
        account.setVisible(!SchnopsnSettingsData.getInstance().isHasAccount());
    }

    /**
     * Delegate to daily challenge compact widget visibility check
     */
    public void updateDailyChallengeWidgetVisibility() {
        // A no-op when the compact widget was never created.
        if (compactDailyChallengeBox != null) {
            compactDailyChallengeBox.updateVisibilityFromSettings();
        }
    }

    @Override
    public void afterLogon() {
        // The superclass logon handling runs before this screen's own steps.
        super.afterLogon();
        // dummyBottom is removed only if something assigned it.
        if (dummyBottom != null) {
            dummyBottom.remove();
        }

        // Hides the loading indicator.
        fadeOutLoading();
        // Reloads the hiscore data. Hiscore stays hidden until the rotation shows ELO or CREDITS.
        hiscore.refresh();
        SchnopsnLog.v("Logon complete - waiting for initial widget data from server");

        updatePremium();

        // With ads enabled, registers a focus and background listener with the same behavior as
        // the constructor's.
        if (SchnopsnSettingsData.getInstance().isAdEnabled()) {

            gameDelegate.getGameListener().setNativeCallbackListener(new NativeCallbackListener() {
                @Override
                public void onAppFocus() {
                    SchnopsnLog.v("After Logon Focus");
                    openAd();
                }

                @Override
                public void onAppEnterBackground() {
                    openAdTime = System.currentTimeMillis();
                }
            });
        }

    }

    public void goToScreenCheck(int screen) {
        SchnopsnLog.v("Going to Screen " + screen + " Server user ID is " + SchnopsnSettingsData.getInstance().getServerUserID());
        // Training and settings open without any of the logon, consent or account checks below.
        if (screen == Globals.TRAINING_SCREEN) {
            SchnopsnLog.v("Tap on Training Screen");
            gameDelegate.setScreen(new GameScreen(gameDelegate, true, isRestore));
        } else if (screen == Globals.SETTINGS_SCREEN) {
            gameDelegate.setScreen(new SettingsScreen(gameDelegate));
        } else {
            // Gate 1: no quick logon and no known user shows error box I1. This means the
            // isUserKnown check further down is reached only after quick logon.
            if (!isQuickLogon && !SchnopsnSettingsData.getInstance().isUserKnown()) {
                SchnopsnLog.v("SHOWING INITIAL ERROR BOX - Server User ID is " + SchnopsnSettingsData.getInstance().getServerUserID());
                showErrorBox("I1");
                return;
            }

            // Gate 2: a declined consent asks again instead of navigating.
            if (SchnopsnSettingsData.getInstance().isConsentDeclined()) {
                SchnopsnLog.logScreen("ASK_CONSENT");
                askForConsent();
                return;
            }

            // Gate 3: a negative ELO counts as a locked account, and the locked dialog is shown.
            if (MessageReceiver.getInstance().getMyUser() != null) {
                if (MessageReceiver.getInstance().getMyUser().getElo() < 0) {
                    displayLockedBox();
                    return;
                }
            }
            // Gate 4: a deleted user gets the final deleted box; any other unknown user is sent to
            // LoginScreen with the requested target.
            if (!SchnopsnSettingsData.getInstance().isUserKnown()) {

                // if it's a deleted User
                if (SchnopsnSettingsData.getInstance().isDeletedUser()) {
                    displayDeletedUserFinallyBox();
                    return;
                }
                // Passes the target screen to LoginScreen.
                gameDelegate.setScreen(new LoginScreen(gameDelegate, screen));
                return;
            }

            // Online and tournament are tested in separate ifs. PLAY is handled by the else branch
            // of the tournament test.
            if (screen == Globals.ONLINE_SCREEN) {
                OnlineScreen os = new OnlineScreen(gameDelegate, false);
                gameDelegate.setScreen(os);
            }
            // PLAY fades in the play screen on this actor instead of switching screens.
            if (screen == Globals.TOURNAMENT_SCREEN) {
                gameDelegate.setScreen(new TournamentScreen(gameDelegate));
            } else if (screen == Globals.PLAY_SCREEN) {
                fadeInGamePlayScreen();
            }
        }
    }

    /**
     * Queues an information box under its own key. Its yes() does nothing, so the box only
     * informs.
     */
    public void displayDeletedUserFinallyBox() {
        String title = TranslationManager.translate("deletedUserSuccessfullyTitle");
        String message = TranslationManager.translate("deletedUserSuccessfullyText");
        InfoBoxListener listener = new InfoBoxListener() {
            @Override
            public void yes() {
                // do nothing
            }
        };
        // The fourth argument is the key under which the box is queued.
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(title, message, listener, "HomeScreen.UserDeleted");
    }

    /**
     * Same pattern as the deleted-user box, with the locked-account texts.
     */
    public void displayLockedBox() {
        String title = TranslationManager.translate("lockedDialogTitle");
        String message = TranslationManager.translate("lockedDialogText");
        InfoBoxListener listener = new InfoBoxListener() {
            @Override
            public void yes() {
                // do nothing
            }
        };
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(title, message, listener, "HomeScreen.UserLocked");
    }


    @Override
    public void onBackRoot() {
        // Back at root level never leaves directly; it opens a yes/no prompt that uses
        // exitGameListener.
        SchnopsnLog.v("onBackRoot HomeScreenActor");

        // Texts come from the translation keys for the exit title and body.
        menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleExitGame"), TranslationManager.translate("textBodyExitGame"), exitGameListener, "HomeScreen.exitGame");
    }

    private void checkDesktopLogin() {
        // A 1400 by 800 login panel, centered and added on top.
        LoginDesktop loginDesktop = new LoginDesktop(gameDelegate, 1400, 800, 1, false);
        alignToCenter(loginDesktop);
        addActor(loginDesktop);
        // Called after the panel is centered and added as a child.
        loginDesktop.checkCode();
    }
    
    @Override
    public int disposeActor() {
        // Dispose of LinkWidget actor and all its resources
        if (linkWidget != null) {
            // The link widget is disposed before the superclass teardown.
            linkWidget.dispose();
        }
        
        // Returns the superclass result unchanged.
        return super.disposeActor();
    }

    
    /**
     * Start the daily challenge flow by getting data from DailyChallengeDataManager
     */
    private void startDailyChallengeFlow() {
        // Started by action 10. The manager decides through the callbacks below which popup, if
        // any, to show.
        SchnopsnLog.i("HomeScreenActor: Starting daily challenge flow");

        // Prewarm the premium custom offers before the daily challenge flow
        try {
            // Any failure in the prewarm is logged and ignored, so the challenge flow still
            // starts.
            com.galmemex.schnopsn.customoffer.CustomOfferController.getInstance()
                    .prewarmPremiumOffers(gameDelegate);
        } catch (Exception ex) {
            SchnopsnLog.v("premium prewarm skipped: " + ex);
        }

        // The manager calls back into this anonymous object. Only the two popup methods change the
        // UI; the other two only log.
        DailyChallengeDataManager.getInstance().processAfterLogon(new DailyChallengeDataManager.ChallengeFlowCallback() {
            @Override
            public void showUnclaimedChallengePopup(JsonValue challengeData, long userChallengeId) {
                // Shows the popup for a completed challenge whose reward is still unclaimed.
                SchnopsnLog.i("HomeScreenActor: Showing unclaimed challenge popup");

                // Check if we're still on home screen before showing unclaimed challenge popup
                if (!isOnHomeScreen()) {
                    // Reports the popup as closed without showing it, so the manager does not keep
                    // waiting for this popup while another screen is up.
                    DailyChallengeDataManager.getInstance().onUnclaimedPopupClosed(userChallengeId);
                    return;
                }

                // Log the unclaimed challenge popup event
                try {
                    // Every field has a default, so missing keys log as empty, "unknown", 0 or
                    // false; a failure here only skips the log entry.
                    JSONObject eventDetails = new JSONObject();
                    eventDetails.put("challenge_id", challengeData.getString("id", ""));
                    eventDetails.put("user_challenge_id", userChallengeId);
                    eventDetails.put("challenge_type", challengeData.getString("challenge_type", "unknown"));
                    eventDetails.put("target", challengeData.getInt("target", 0));
                    eventDetails.put("current_progress", challengeData.getInt("current_progress", 0));
                    eventDetails.put("reward_base_amount", challengeData.getInt("reward_base_amount", 0));
                    eventDetails.put("bonus_level_percent", challengeData.getInt("bonus_level_percent", 0));
                    eventDetails.put("consecutive_days", challengeData.getInt("consecutive_days", 0));
                    eventDetails.put("is_completed", challengeData.getBoolean("is_completed", false));

                    // The logged event name is DAILY_CHALLENGE_COMPLETE_POPUP_SHOWN.
                    SchnopsnLog.logScreen("DAILY_CHALLENGE_COMPLETE_POPUP_SHOWN", eventDetails);
                } catch (Exception e) {
                    SchnopsnLog.e("Failed to log daily challenge complete popup event: " + SchnopsnUtils.stackTraceToString(e));
                }

                // Create and show popup notification
                getDailyChallengeBoxCompleted().setPopupCloseListener(() -> {
                    // The manager is told before the widget refresh is scheduled.
                    SchnopsnLog.i("HomeScreenActor: Unclaimed popup closed, notifying manager and refreshing widget");
                    DailyChallengeDataManager.getInstance().onUnclaimedPopupClosed(userChallengeId);
                    
                    // Refresh compact widget visibility
                    if (compactDailyChallengeBox != null) {
                        // After 0.3 s the widget's processing guards are reset and its visibility
                        // is recomputed from settings.
                        com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task() {
                            @Override
                            public void run() {
                                compactDailyChallengeBox.resetProcessingGuards();
                                compactDailyChallengeBox.updateVisibilityFromSettings();
                            }
                        }, 0.3f);
                    }
                });
                // The first call here creates the popup and adds it as a child.
                getDailyChallengeBoxCompleted().showDailyChallenge();
                
                // Let the custom offer controller know a daily popup is showing
                CustomOfferController.getInstance().notifyDailyPopupShown("challenge_completed");
            }

            @Override
            public void showNewChallengePopup(JsonValue challengeData) {
                SchnopsnLog.i("HomeScreenActor: Showing new challenge popup");


                // Check if we're still on home screen before showing new challenge popup
                if (!isOnHomeScreen()) {
                    return;
                }

                // The new-challenge popup only shows when isAdFarAway holds. Otherwise the method
                // returns without showing anything and without telling the manager.
                if(InterstitialManager.getInstance().isAdFarAway()) {

                    // Log the new challenge popup event
                    try {
                        // Same defaults as the unclaimed log, plus expires_at, which defaults to
                        // an empty string.
                        JSONObject eventDetails = new JSONObject();
                        eventDetails.put("challenge_id", challengeData.getString("id", ""));
                        eventDetails.put("challenge_type", challengeData.getString("challenge_type", "unknown"));
                        eventDetails.put("target", challengeData.getInt("target", 0));
                        eventDetails.put("current_progress", challengeData.getInt("current_progress", 0));
                        eventDetails.put("reward_base_amount", challengeData.getInt("reward_base_amount", 0));
                        eventDetails.put("bonus_level_percent", challengeData.getInt("bonus_level_percent", 0));
                        eventDetails.put("consecutive_days", challengeData.getInt("consecutive_days", 0));
                        eventDetails.put("expires_at", challengeData.getString("expires_at", ""));
                        eventDetails.put("is_completed", challengeData.getBoolean("is_completed", false));

                        SchnopsnLog.logScreen("DAILY_CHALLENGE_POPUP_SHOWN", eventDetails);
                    } catch (Exception e) {
                        SchnopsnLog.e("Failed to log daily challenge popup event: " + SchnopsnUtils.stackTraceToString(e));
                    }

                    // On close, the compact widget is refreshed with the same 0.3 s delay as after
                    // the unclaimed popup.
                    getDailyChallengeBox().setPopupCloseListener(() -> {
                        SchnopsnLog.i("HomeScreenActor: New challenge popup closed, refreshing compact widget visibility");
                        
                        // Refresh compact widget visibility after popup closes
                        if (compactDailyChallengeBox != null) {
                            com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task() {
                                @Override
                                public void run() {
                                    compactDailyChallengeBox.resetProcessingGuards();
                                    compactDailyChallengeBox.updateVisibilityFromSettings();
                                }
                            }, 0.3f);
                        }
                    });

                    // The first call here creates the popup and adds it as a child.
                    getDailyChallengeBox().showDailyChallenge();
                    
                    // Let the custom offer controller know a daily popup is showing
                    CustomOfferController.getInstance().notifyDailyPopupShown("challenge_new");
                }
            }

            @Override
            public void updateChallengeWidget(JsonValue challengeData) {
                // Only logs; the compact widget is refreshed elsewhere.
                SchnopsnLog.v("HomeScreenActor: Updating challenge widget");
            }

            @Override
            public void onFlowComplete() {
                // Only logs the end of the flow.
                SchnopsnLog.i("HomeScreenActor: Daily challenge flow complete");
            }
        });
    }
    /**
     * Records the time the Home screen became visible, used by the settings tap guard.
     */
    public void markShown() {
        // Restarts the 600 ms settings tap guard from the current time.
        shownAtMs = System.currentTimeMillis();
    }

    private boolean isOnHomeScreen() {
        // Check if current screen is HomeScreen
        Screen currentScreen = gameDelegate.getScreen();
        // Checks the screen type, so a subclass of HomeScreen also counts as home.
        return currentScreen instanceof HomeScreen;
    }


    /**
     * Refreshes the compact daily challenge widget visibility - called from other screens
     */
    public void checkAndShowDailyChallengePopup() {
        // Same null-guarded refresh as updateDailyChallengeWidgetVisibility, for use from other
        // screens.
        if (compactDailyChallengeBox != null) {
            compactDailyChallengeBox.updateVisibilityFromSettings();
        }
    }
    @Override
    protected void onWheelHidden() {
    }

    public void showLigaBox() {
        // ligaBox is not declared in this class; nothing is shown while it is null.
        if (ligaBox != null) {
            ligaBox.show();
        }
    }
}

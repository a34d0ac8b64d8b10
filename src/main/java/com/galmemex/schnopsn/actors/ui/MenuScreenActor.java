/*
 * Builds the common menu layer that several screens share: a full-size scene2d group holding a
 * background, a stack of dialog boxes and panels that are created on first use, all wired through
 * one MenuScreenDelegate that child panels call back into. The constructor creates the boxes
 * needed before logon and registers a message-action receiver for server events (errors, logon
 * confirmation, friend codes, surveys, rewarded offers, rating). afterLogon runs once per instance
 * after the logon is confirmed and consent isn't declined. It adds the bottom bar, the invite and
 * challenge boxes, the rewarded-ad callback, a second action receiver and a game-action receiver
 * that switches to the game screen. The spinning wheel, wheel redeem results, Bluetooth lobby,
 * premium upsell, invite card and account nudge each read and update SchnopsnSettingsData and
 * report through SchnopsnLog. onBack closes the topmost visible dialog under each back root before
 * falling back to the home screen.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PushNotification;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.bluetooth.BluetoothPeer;
import com.galmemex.schnopsn.bluetooth.BluetoothSession;
import com.galmemex.schnopsn.bluetooth.BluetoothTransport;
import com.galmemex.schnopsn.communication.DeepLinkListener;
import com.galmemex.schnopsn.communication.FluidDataManager;
import com.galmemex.schnopsn.communication.IGameActionReceiver;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.GroupChatConversation;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.WheelSegment;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPOffer;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.customoffer.CustomOfferController;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.GameScreen;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.SettingsScreen;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.IRewardedCallback;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.InviteCardPolicy;
import com.galmemex.schnopsn.utility.LobbyVisit;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.UpsellTestPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Several server-triggered dialogs open only when this actor is a HomeScreenActor,
 * TournamentScreenActor or OnlineScreenActor, checked with instanceof inside the action receivers,
 * so the plain base class never shows them.
 */
public class MenuScreenActor extends SchnopsnActor {

    /**
     * Created in the constructor with a loading indicator. It hosts every connecting and waiting
     * text, the private-game code, the match countdown and the Bluetooth lobby text, and the lobby
     * checks its tag to know whether it is still open.
     */
    protected YesBox loadingBox;
    protected BottomElement bottomElement;
    protected InviteBox inviteBox;
    protected ChallengeBox challengeBox;
    protected YesBox yesBox;
    private ImageYesBox imageYesBox;
    protected UserYesNoBox unoBox;
    protected YesNoBox yesNoBox;
    public ConsentBox consentBox;
    protected ProfileInfo profileInfo;
    protected ProfileImageListener profileImageListener;
    protected CreditButtonListener creditButtonListener;
    protected MessageCenterNew messageCenterNew;
    protected Chat chat;
    protected GroupChat groupChat;
    /**
     * Team search panel created in afterLogon; fadeInFindTeam does nothing while it is still null.
     */
    FindTeamCenter tc;
    protected ChatImageFullScreen chatImageFullScreen;
    protected LoginDialog logon;
    /**
     * Guards afterLogon so the bottom bar, the boxes and the after-logon receivers are created at
     * most once per instance; logon confirmations (action 10) that arrive later skip that setup.
     */
    protected boolean afterLogonDone = false;
    protected MenuScreenDelegate menuScreenDelegate;
    protected RateAppBox rateAppBox;
    /**
     * Starts true and is passed negated as the third argument of ProfileInfo.fadeIn from the
     * profile image and credit clicks, so by default those calls pass false there.
     */
    protected boolean isOffline = true;
    /**
     * When false, the first action receiver ignores actions 500 and 750, so this actor neither
     * opens the error box nor closes it on those events.
     */
    protected boolean enableConnectionErrorBox = true;
    protected WaitBox waitBox;
    /**
     * Cleared by disableBottomElement. afterLogon then returns at once, so none of the after-logon
     * actors, listeners or receivers exist for that instance.
     */
    protected boolean isBottomElemen = true;
    protected final NameBox nameBox;
    protected LigaBox ligaBox;
    private InfoBoxListener waitForMatchListener;
    private HighscoreInfo highscoreInfo;
    private ShopBoxNew shopBoxNew;
    private FriendCenter friendCenter;
    private ChallengeCenter challengeCenter;
    private final InfoBoxListener iapBoxListener;
    private final VoucherBox voucherBox;
    /**
     * Changed through setNewGamePossible. The game-action receiver switches to a GameScreen on a
     * new deck, or opens the reconnect challenge for a bummerl state at confirm, only while this
     * is true.
     */
    private boolean isNewGamePossible = true;
    private final AchievementsBox achievementsBox;
    private TournamentInfo tournamentInfoDialog;
    private final SchnopsnHouseAdBox schnopsnHouseAdBox;
    private final SchnopsnPremiumPromoBox schnopsnPremiumPromoBox;
    /**
     * Groups that onBack searches in list order. The constructor sets it to a one-element list
     * holding this actor.
     */
    private LinkedList<Group> backRoot;

    /**
     * Free-credits badge placed by addFreeCredits into a parent chosen by the caller;
     * showFreeCredits toggles it and may be called before it exists.
     */
    private Button freeCreditsButton;

    /**
     * Created only when the wheel is disabled, so with the wheel on, showFreeCredits finds it null
     * and animates nothing.
     */
    private SchnopsnLabel freeCreditsLabel;

    /**
     * Listener passed through MenuScreenDelegate.consentBox. The consent box's yes and no handlers
     * report to it when it is set; it is not cleared afterwards, so a later answer goes to the
     * last listener passed.
     */
    private ConsentResultListener conlist;

    /**
     * Lowest countdown value shown so far in the waiting-for-opponent text. The timer started on
     * action 510 updates the box only when the new value is smaller, so the number shown never
     * goes up.
     */
    private int matchCountdown;

    /**
     * Set whenever a tournament play dialog is requested and cleared when the user accepts.
     * processNotificationID shows another push-triggered tournament dialog only when more than 600
     * seconds have passed since this time.
     */
    private Date tournamentDialogTimeStamp = null;

    /**
     * True once the free-credits bounce has started. It stops showFreeCredits(true) from stacking
     * another 15-repeat animation, and only a call that takes the else branch of showFreeCredits
     * resets it.
     */
    private boolean creditsAnimating = false;
    private SpinningWheelNew spinningWheel;
    /**
     * Language the current wheel was built in. addWheel removes and rebuilds the wheel when
     * TranslationManager reports a different one.
     */
    private String wheelLanguage;
    /**
     * True while a daily wheel session opened through addWheel(true) is on screen. It is sent with
     * every wheel redeem and triggers the video-wheel reset after the session.
     */
    private boolean dailyWheelPopupOpen = false;
    /**
     * Set when a SPECIALOFFER segment hit shows an offer straight from the cache, so the later
     * redeem result does not show the same offer a second time.
     */
    private boolean specialOfferShownFromPrefetch = false;
    /**
     * Set by onWheelHidden after a daily session closes. The next video-wheel open in addWheel
     * restores the base video wheel and clears the flag.
     */
    private boolean resetVideoWheelOnNextShopOpen = false;

    private GamePlayScreen gamePlayScreen;

    private CustomOfferCard customOfferCard;

    /**
     * Creates the league box on first use. Like the other lazy getters, it logs the creation,
     * centers the actor and adds it as the last child, so it draws above every actor added before
     * it.
     */
    protected LigaBox getLigaBox() {
        if (ligaBox == null) {
            SchnopsnLog.i("LAZYINIT - LigaBox");
            ligaBox = new LigaBox(gameDelegate, menuScreenDelegate);
            alignToCenter(ligaBox);
            addActor(ligaBox);
        }
        return ligaBox;
    }

    /**
     * Makes sure the card actor exists before returning it. addCustomOfferActor adds it only once,
     * so repeated calls return the same card.
     */
    public CustomOfferCard getCustomOfferCard() {
        addCustomOfferActor();
        return customOfferCard;
    }

    public void addCustomOfferActor() {
        if (customOfferCard == null) {
            customOfferCard = new CustomOfferCard(gameDelegate, menuScreenDelegate);
            alignToCenter(customOfferCard);
            addActor(customOfferCard);
        }
    }

    /**
     * Added without alignToCenter, unlike most lazy panels, so its position stays as constructed.
     */
    protected HighscoreInfo getHighscoreInfo() {
        if (highscoreInfo == null) {
            SchnopsnLog.i("LAZYINIT - HighscoreInfo");
            highscoreInfo = new HighscoreInfo(gameDelegate, profileImageListener, menuScreenDelegate);
            addActor(highscoreInfo);
        }
        return highscoreInfo;
    }

    /**
     * Captures creditButtonListener and profileImageListener when it is created. Both fields stay
     * null until afterLogon runs, so creating this panel earlier hands it null listeners.
     */
    protected FriendCenter getFriendCenter() {
        if (friendCenter == null) {
            SchnopsnLog.i("LAZYINIT - FriendCenter");
            friendCenter = new FriendCenter(gameDelegate, creditButtonListener, profileImageListener, menuScreenDelegate);
            addActor(friendCenter);
        }
        return friendCenter;
    }

    protected ChallengeCenter getChallengeCenter() {
        if (challengeCenter == null) {
            SchnopsnLog.i("LAZYINIT - ChallengeCenter");
            challengeCenter = new ChallengeCenter(gameDelegate, profileImageListener, menuScreenDelegate);
            alignToCenter(challengeCenter);
            addActor(challengeCenter);
        }
        return challengeCenter;
    }

    /**
     * Same capture rule as the friend center: the listener fields are read once, at creation.
     */
    protected ProfileInfo getProfileInfo() {
        if (profileInfo == null) {
            SchnopsnLog.i("LAZYINIT - ProfileInfo");
            profileInfo = new ProfileInfo(
                    gameDelegate,
                    profileImageListener,
                    creditButtonListener,
                    menuScreenDelegate
            ) {
                // Forwards profile changes to the bottom bar's image. bottomElement is null before
                // afterLogon, hence the check.
                @Override
                public void updateBottomElement() {
                    if (bottomElement != null) {
                        bottomElement.updateImage();
                    }
                }
            };
            addActor(profileInfo);
        }
        return profileInfo;
    }

    protected TeamStatusInfo teamInfo;

    /**
     * Team profile panel, reached through showTeam and the delegate's showTeamProfile.
     */
    protected TeamStatusInfo getTeamInfo() {
        if (teamInfo == null) {
            SchnopsnLog.i("LAZYINIT - TeamStatusInfo");
            teamInfo = new TeamStatusInfo(gameDelegate, profileImageListener, menuScreenDelegate);
            addActor(teamInfo);
        }
        return teamInfo;
    }

    protected TournamentInfo getTournamentInfoDialog() {
        if (tournamentInfoDialog == null) {
            SchnopsnLog.i("LAZYINIT - TournamentInfo");
            tournamentInfoDialog = new TournamentInfo(gameDelegate, profileImageListener, menuScreenDelegate);
            addActor(tournamentInfoDialog);
        }
        return tournamentInfoDialog;
    }

    /**
     * Shop panel created on first open. Its voucher button opens the voucherBox that the
     * constructor creates, so the getter relies on construction having finished.
     */
    protected ShopBoxNew getShopBoxNew() {
        if (shopBoxNew == null) {
            SchnopsnLog.i("LAZYINIT - ShopBoxNew");
            shopBoxNew = new ShopBoxNew(gameDelegate, profileImageListener, menuScreenDelegate) {
                @Override
                public void onVoucher() {
                    voucherBox.fadeIn();
                }
            };
            addActor(shopBoxNew);
            alignToCenter(shopBoxNew);
        }
        return shopBoxNew;
    }

    private DebugScreenActor debugScreen;

    /**
     * Open the debug scene. No-op unless {@link SchnopsnDebug#sceneAllowed()}.
     */
    public void showDebugScene() {
        if (!SchnopsnDebug.sceneAllowed()) return;
        // The debug actor is built once and reopened on every later call.
        if (debugScreen == null) {
            debugScreen = new DebugScreenActor(gameDelegate, this, menuScreenDelegate);
            addActor(debugScreen);
            alignToCenter(debugScreen);
        }
        debugScreen.open();
    }

    /**
     * Credit-wall debug. Opens the wall for the given numbers and returns the box.
     */
    CreditWallBox debugShowWall(int myCredits, int neededCredits, int mode) {
        // Reuses the lazily created credit wall and puts it into a debug state with the given
        // numbers. The box is returned to the caller.
        CreditWallBox wall = getCreditWallBox();
        wall.showDebug(myCredits, neededCredits, mode);
        return wall;
    }

    /**
     * Show the video wheel for debugging. {@code adWait} puts the wheel straight
     * into its "video loading" state.
     */
    Actor debugShowWheel(boolean adWait) {
        // Goes through the normal addWheel path, so remaining free spins can still promote it to
        // the daily wheel. With adWait set, the wheel enters its ad-wait state right after it is
        // shown, provided it exists.
        addWheel(false);
        if (adWait && spinningWheel != null) {
            spinningWheel.beginAdWait();
        }
        return spinningWheel;
    }

    /**
     * Credit wall whose runnable opens the shop. MenuScreenDelegate.checkFreeCredits shows it
     * whenever a stake exceeds the user's credits.
     */
    protected CreditWallBox getCreditWallBox() {
        if (creditWallBox == null) {
            SchnopsnLog.i("LAZYINIT - CreditWallBox");
            creditWallBox = new CreditWallBox(gameDelegate, menuScreenDelegate, new Runnable() {
                @Override
                public void run() {
                    getShopBoxNew().fadeIn();
                }
            });
            addActor(creditWallBox);
            alignToCenter(creditWallBox);
        }
        return creditWallBox;
    }

    protected MessageCenterNew getMessageCenterNew() {
        if (messageCenterNew == null) {
            SchnopsnLog.i("LAZYINIT - MessageCenterNew");
            messageCenterNew = new MessageCenterNew(gameDelegate, null, menuScreenDelegate);
            alignToCenter(messageCenterNew);
            addActor(messageCenterNew);
        }
        return messageCenterNew;
    }

    protected Chat getChat() {
        if (chat == null) {
            SchnopsnLog.i("LAZYINIT - Chat");
            chat = new Chat(gameDelegate, profileImageListener, menuScreenDelegate) {
                // Picks the title and text from the last tournament error stored by
                // MessageReceiver. "TOURNFULL" and "TOURNCLOSED" have their own texts; null or any
                // other value falls back to the not-found texts.
                @Override
                public void tournamentJoinError() {
                    String error = MessageReceiver.getInstance().getLastTournamentError();
                    String title = TranslationManager.translate("tournamentNotFoundTitle");
                    String text = TranslationManager.translate("tournamentNotFoundText");
                    if (error != null && error.equals("TOURNFULL")) {
                        title = TranslationManager.translate("tournamentFullTitle");
                        text = TranslationManager.translate("tournamentFullText");
                    } else if (error != null && error.equals("TOURNCLOSED")) {
                        title = TranslationManager.translate("tournamentClosedTitle");
                        text = TranslationManager.translate("tournamentClosedText");
                    }
                    yesBox.addBoxTextQueueAndFadeIn(title, text, null, "Menu.tournamentJoinError");
                }
            };
            alignToCenter(chat);
            addActor(chat);
        }
        return chat;
    }

    protected GroupChat getGroupChat() {
        if (groupChat == null) {
            SchnopsnLog.i("LAZYINIT - GroupChat");
            groupChat = new GroupChat(gameDelegate, profileImageListener, menuScreenDelegate);
            alignToCenter(groupChat);
            addActor(groupChat);
        }
        return groupChat;
    }

    protected GamePlayScreen getGamePlayScreen() {
        if (gamePlayScreen == null) {
            SchnopsnLog.i("LAZYINIT - GamePlayScreen");
            // Game setup screen, created hidden and opened through fadeInGamePlayScreen. Its
            // callbacks start a new AI game, resume one, open the Bluetooth lobby or show the AI
            // history.
            gamePlayScreen = new GamePlayScreen(gameDelegate, menuScreenDelegate) {
                @Override
                public void aiClicked(int level) {
                    SchnopsnSettingsData settingsData = SchnopsnSettingsData.getInstance();
                    // Clears the stored game state before setting the difficulty, then opens a
                    // GameScreen with false as the third argument. aiContinueClicked keeps the
                    // state and passes true there instead.
                    settingsData.setGameState(null);
                    settingsData.setAiDifficulty(level);

                    gamePlayScreen.fadeOut();
                    SchnopsnLog.v("Tap on Training Screen on Game Setup AIDIFF " + SchnopsnSettingsData.getInstance().getAiDifficulty());
                    gameDelegate.setScreen(new GameScreen(gameDelegate, true, false));
                }

                @Override
                public void aiContinueClicked() {
                    SchnopsnLog.v("Tap on Training Screen Restore on Game Setup AIDIFF " + SchnopsnSettingsData.getInstance().getAiDifficulty());
                    gameDelegate.setScreen(new GameScreen(gameDelegate, true, true));
                }

                @Override
                public void bluetoothHostClicked() {
                    // Both Bluetooth buttons share startBluetoothLobby and differ only in the host
                    // flag. That flag also decides whether the premium gate applies.
                    startBluetoothLobby(true);
                }

                @Override
                public void bluetoothJoinClicked() {
                    startBluetoothLobby(false);
                }

                @Override
                public void aiHistoryClicked() {
                    showAiHistoryBox();
                }
            };
            // Hidden right after creation, so it appears only through an explicit fadeIn.
            gamePlayScreen.setVisible(false);
            addActor(gamePlayScreen);
            alignToCenter(gamePlayScreen);
        }
        return gamePlayScreen;
    }

    private AiHistoryBox aiHistoryBox;
    private  CreditWallBox creditWallBox;

    /**
     * refresh runs on every open, not only on creation. toFront puts the box above the game setup
     * screen that calls it.
     */
    protected void showAiHistoryBox() {
        if (aiHistoryBox == null) {
            SchnopsnLog.i("LAZYINIT - AiHistoryBox");
            aiHistoryBox = new AiHistoryBox(gameDelegate, menuScreenDelegate);
            addActor(aiHistoryBox);
            alignToCenter(aiHistoryBox);
        }
        aiHistoryBox.refresh();
        aiHistoryBox.fadeIn();
        aiHistoryBox.toFront();
    }

    /**
     * Uses the "WOOD" background key and false for the in-game flag.
     */
    public MenuScreenActor(GameDelegate gameDelegate) {
        this(gameDelegate, "WOOD", false);
    }

    /**
     * Builds the delegate first, because the premium promo box and the login dialog created below
     * receive it. The dialog boxes needed before logon are created here; the logged-in actors come
     * from afterLogon.
     */
    public MenuScreenActor(GameDelegate gameDelegate, String backgroundKey, boolean isInGame) {
        super(gameDelegate);
        SchnopsnLog.i("new menu screen " + this.getClass().getName());

        // Shared callback object handed to every panel. Several of its getters return fields
        // (logon, waitBox, yesBox, loadingBox) that are assigned further down in this constructor,
        // so they return null if called before those assignments.
        menuScreenDelegate = new MenuScreenDelegate() {
            @Override
            public void friendsListShown(int friendCount) {
                // Checks the invite card policy each time the friends list opens, passing the
                // friend count and no ad flag.
                maybeShowInviteCard("friends_open", friendCount, false);
            }

            @Override
            public LoginDialog getLoginDialog() {
                return logon;
            }

            // Replays a finished bummerl by switching to a GameScreen built from the bummerl, the
            // own user and the source id.
            @Override
            public void startReplayGame(XMPPFinishedBummerl bum, XMPPUser me, long source) {
                gameDelegate.setScreen(new GameScreen(gameDelegate, bum, me, source));
            }

            @Override
            public void showTeamProfile(Team t) {
                showTeam(t);
            }

            // Opens the own profile and jumps to the extended stats. Nothing happens while the own
            // user isn't known yet.
            @Override
            public void switchToMyExtendedStats() {
                XMPPUser myU = MessageReceiver.getInstance().getMyUser();

                if (myU != null) {
                    getProfileInfo().fadeIn(myU, false, true);
                    getProfileInfo().showExtendedStats();
                }
            }

            @Override
            public TournamentInfo getTournamentInfo() {
                return getTournamentInfoDialog();
            }

            @Override
            public WaitBox getWaitBox() {
                return waitBox;
            }

            @Override
            public YesBox getYesBox() {
                return yesBox;
            }

            @Override
            public YesNoBox getYesNoBox() {
                return yesNoBox;
            }

            @Override
            public YesBox getLoadingBox() {
                return loadingBox;
            }

            @Override
            public ChatImageFullScreen getChatImageFullScreen() {
                return chatImageFullScreen;
            }

            @Override
            public void updateMessageCenter() {
                getMessageCenterNew().setUpTable();
            }

            @Override
            public void switchToMessageCenter() {
                getMessageCenterNew().fadeIn();
            }

            @Override
            public void switchToChat(XMPPUser user) {
                getChat().fadeIn(user);
            }

            @Override
            public void switchToGroupChat(GroupChatConversation groupChatConversation) {
                getGroupChat().fadeIn(groupChatConversation);
            }

            // Delegates to the outer method, so panels can see which sibling actors are visible.
            @Override
            public LinkedList<Actor> getAllVisibleActors() {
                return MenuScreenActor.this.getAllVisibleActors();
            }

            // Needs the own user and does nothing without it. If the stake exceeds the credits,
            // the credit wall opens; otherwise the match request is sent and the connecting box
            // shows.
            @Override
            public void createGame(int stake, int minElo, int maxElo, boolean bPrivate) {

                if (MessageReceiver.getInstance().getMyUser() != null) {
                    long myCredits = MessageReceiver.getInstance().getMyUser().getCredits();
                    // Example: with 100 credits and stake 0 the wall asks for 101 credits, so the
                    // debug flag opens the wall even for free games.
                    if (SchnopsnDebug.wall) {
                        // Force a credit wall for debugging.
                        SchnopsnLog.v("SCHNOPSN_DEBUG wall: forcing credit wall instead of creating a game");
                        menuScreenDelegate.checkFreeCredits((int) myCredits, (int) myCredits + Math.max(1, stake));
                    } else if (myCredits < stake) {
                        // Example: 50 credits and stake 100 land here, and the wall is shown with
                        // 100 needed.
                        SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_CREATE_GAME");
                        if (!menuScreenDelegate.checkFreeCredits((int) myCredits, stake)) {
                            menuScreenDelegate.fadeInIAP();
                        }
                    } else {
                        // Only a positive stake is stored and saved as the last stake, so a
                        // stake-0 game keeps the previous value.
                        MessageManager.getInstance().sendMatchCreate(minElo, maxElo, stake, bPrivate);
                        if (stake > 0) {
                            SchnopsnSettingsData.getInstance().setLastStake(stake);
                            SchnopsnSettingsData.getInstance().savePreferences();
                        }
                        menuScreenDelegate.fadeInLoadingBox();
                    }
                }
            }

            // Opens the credit wall and returns true to report that the wall was shown. Callers
            // open the IAP prompt only on false.
            @Override
            public boolean checkFreeCredits(int myCredits, int neededCredits) {
                SchnopsnLog.v("Credit wall: i have " + myCredits + " i need " + neededCredits);
                getCreditWallBox().show(myCredits, neededCredits);
                return true;
            }

            @Override
            public void fadeInIAP() {
                fadeInIAPBox();
            }

            @Override
            public void fadeInLoadingBox() {
                fadeInConnectingBox(null);
            }

            // A null opponent or a bot gets the generic connecting box; a human gets the
            // waiting-for-challenge text with the name. Both use waitForMatchListener, which
            // afterLogon assigns.
            @Override
            public void fadeInChallengeWaitingBox(XMPPUser opponent) {
                if (opponent == null || !opponent.isHuman()) {
                    fadeInConnectingBox(opponent);
                } else {
                    loadingBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("connectingTag"), TranslationManager.translate("txtWaitingForChallenge", opponent.getName()), waitForMatchListener, "Menu.connectingBox");
                }
            }

            @Override
            public void fadeInLoadingBoxAi() {
                loadingBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("connectingTag"),
                        TranslationManager.translate("connectingWithBot"), waitForMatchListener, "Menu.connectingBoxAi");
            }

            @Override
            public void fadeInLigaBox() {
                getLigaBox().show();
            }

            // tc is created in afterLogon, so before that the call does nothing.
            @Override
            public void fadeInFindTeam() {
                if (tc != null) tc.fadeIn();
            }

            // Stores the listener first so the consent box handlers can report the answer to it,
            // then fills and shows the consent box.
            @Override
            public void consentBox(ConsentResultListener list) {
                conlist = list;
                askForConsent();
            }

            @Override
            public void fadeInAchievement(XMPPArchievement archievement, XMPPUser user) {
                if (achievementsBox != null) {
                    achievementsBox.fadeIn(archievement, user, false);
                }
            }

            @Override
            public void fadeOutBoxes() {
                fadeOutSpecialBoxes();
            }

            @Override
            public void fadeInHiscore(String type) {
                showHiscore(type);
            }
        };

        // Menu screens start with the theme music stopped. Only the rewarded-ad sound callback set
        // in afterLogon starts it again.
        getAssetManager().stopThemeMusic();
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        // The background is added first so every later child draws above it.
        addActor(getAssetManager().getBackgroundTexture(backgroundKey));

        // The loading indicator is added once here; every later connecting or waiting text reuses
        // this same box.
        loadingBox = new YesBox(gameDelegate);
        loadingBox.addLoading();
        alignToCenter(loadingBox);

        yesBox = new YesBox(gameDelegate);
        alignToCenter(yesBox);

        unoBox = new UserYesNoBox(gameDelegate);
        alignToCenter(unoBox);

        waitBox = new WaitBox(gameDelegate);
        alignToCenter(waitBox);

        yesNoBox = new YesNoBox(gameDelegate);
        alignToCenter(yesNoBox);

        // The house ad and premium promo boxes are added at once, before the other dialog boxes,
        // so those boxes draw above them.
        schnopsnHouseAdBox = new SchnopsnHouseAdBox(gameDelegate);
        alignToCenter(schnopsnHouseAdBox);
        addActor(schnopsnHouseAdBox);

        schnopsnPremiumPromoBox = new SchnopsnPremiumPromoBox(gameDelegate, menuScreenDelegate);
        alignToCenter(schnopsnPremiumPromoBox);
        addActor(schnopsnPremiumPromoBox);

        // Each account code request builds a new 1400x800 LoginAccountCode and adds it last, above
        // everything present at that moment.
        logon = new LoginDialog(gameDelegate, menuScreenDelegate) {
            @Override
            public void onAccountCodeRequested() {
                final LoginAccountCode lac = new LoginAccountCode(gameDelegate, 1400f, 800f, 1, true);
                alignToCenter(lac);
                addActor(lac);
                lac.fadeIn();
            }
        };
        alignToCenter(logon);

        // Shared by the not-enough-credits prompts: yes hides the yes/no box and opens the shop,
        // and no only logs.
        iapBoxListener = new InfoBoxListener() {
            @Override
            public void yes() {
                SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_SHOP_YES");
                // The yes/no box is hidden directly before the shop opens, so the two don't
                // overlap.
                yesNoBox.setVisible(false);
                getShopBoxNew().fadeIn();
            }

            @Override
            public void no() {
                SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_SHOP_NO");
            }
        };

        consentBox = new ConsentBox(gameDelegate);
        alignToCenter(consentBox);
        consentBox.setInfoBoxListener(new InfoBoxListener() {
            // A yes records consent and confirms the logon. The confirmed logon comes back as
            // action 10, which runs afterLogon.
            @Override
            public void yes() {
                SchnopsnLog.logScreen("CONSENT_YES");
                SchnopsnSettingsData.getInstance().consentGiven();

                SchnopsnLog.v("Confirm CONSENT_YES");
                MessageManager.getInstance().confirmLogon();
                if (conlist != null) {
                    conlist.consentResult(true);
                }
            }

            @Override
            public void no() {
                SchnopsnLog.logScreen("CONSENT_NO");
                // The declined flag is saved at once. afterLogon checks it and skips all logged-in
                // setup while it is set.
                SchnopsnSettingsData.getInstance().setConsentDeclined(true);
                SchnopsnSettingsData.getInstance().savePreferences();
                // Hides a bottom bar that already exists, so no logged-in controls stay visible
                // after declining.
                if (bottomElement != null && bottomElement.isVisible()) {
                    bottomElement.setVisible(false);
                }
                if (conlist != null) {
                    conlist.consentResult(false);
                }
            }
        });

        achievementsBox = new AchievementsBox(gameDelegate);
        alignToCenter(achievementsBox);

        // Voucher flow: onLoading shows the check-code box; onCodeYes closes the loading, voucher
        // and shop boxes; onCodeError picks a message by its code.
        voucherBox = new VoucherBox(gameDelegate) {
            @Override
            public void onLoading() {
                loadingBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleCheckCode"),
                        TranslationManager.translate("textBodyCheckCode"), null, "Menu.checkCode");
            }

            @Override
            public void onCodeYes() {
                // The loading box from onLoading is closed first on every outcome, success or
                // error.
                loadingBox.fadeOut();
                MenuScreenActor.this.voucherBox.fadeOut();
                if (shopBoxNew != null) {
                    shopBoxNew.fadeOut();
                }
            }

            @Override
            public void onCodeError(String code) {
                loadingBox.fadeOut();
                String title = TranslationManager.translate("couponCodeInvalidTitle");
                String body = TranslationManager.translate("textBodyCodeError");
                // "EXPIRED" and "ALREADYUSED" replace the generic invalid-code texts; any other
                // code keeps them. equals is called on code, so it has to be non-null here.
                if (code.equals("EXPIRED")) {
                    title = TranslationManager.translate("couponCodeExpiredTitle");
                    body = TranslationManager.translate("couponCodeExpired");
                }
                if (code.equals("ALREADYUSED")) {
                    title = TranslationManager.translate("couponCodeUsedTitle");
                    body = TranslationManager.translate("couponCodeAlreadyUsed");
                }
                SchnopsnLog.v("Coupon Code Error with code " + code);
                yesBox.addBoxTextQueueAndFadeIn(title, body, null, "Menu.onCodeError");
            }
        };

        nameBox = new NameBox(gameDelegate);

        alignToCenter(voucherBox);
        alignToCenter(nameBox);

        // Adding order sets drawing order, later actors on top. The login dialog therefore lies
        // above the name box, which lies above the voucher box, and so on down to the loading box.
        addActor(loadingBox);
        addActor(yesBox);
        addActor(unoBox);
        addActor(waitBox);
        addActor(yesNoBox);
        addActor(consentBox);
        addActor(achievementsBox);
        addActor(voucherBox);
        addActor(nameBox);
        addActor(logon);

        final MenuScreenActor thisActor = this;

        // Deep links that FluidDataManager receives are passed to processDeeplink on this actor.
        FluidDataManager.getInstance().setDeepLinkListener(new DeepLinkListener() {
            @Override
            public void deepLinkReceived(JSONObject ob) {
                processDeeplink(ob);
            }
        });

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                // Action codes this receiver subscribes to. actionReceived checks each code in its
                // own if block and ignores the rest.
                return new int[]{540, 500, 10, 20, 530, 830, 190, 750, 760, 800, 810, 860, 900, 910};
            }

            @Override
            public String getReceiverName() {
                return "MenuScreenActor";
            }

            @Override
            public void actionReceived(int action) {

                // Actions 900 and 910 show and hide the in-game reconnecting label;
                // showReconnectingHint ignores a show request outside a running game.
                if (action == 900) {
                    showReconnectingHint(true);
                }
                if (action == 910) {
                    showReconnectingHint(false);
                }

                // Hides any reconnecting label and opens the error box, using the last error
                // source as its code.
                if (action == 500 && enableConnectionErrorBox) {
                    SchnopsnLog.v("CONENCTIN_ERROR_MENU_SCREEN " + this.getClass().getName());
                    SchnopsnLog.logScreen("CONNECTION_ERROR");
                    showReconnectingHint(false);
                    showErrorBox(MessageReceiver.getInstance().getLastErrorSource());
                }

                // Closes the error box only when it is the one shown, which hideErrorBox checks by
                // tag.
                if (action == 750 && enableConnectionErrorBox) {
                    SchnopsnLog.v("CONNECTION ERROR RESOLVED MENU_SCREEN " + this.getClass().getName());
                    hideErrorBox();
                }

                // Runs for every confirmed logon. The setup inside is guarded so it happens once,
                // while adCheck runs on each confirmation.
                if (action == 10) {
                    SchnopsnLog.v("LOGONPROC: LOGONCONFIRMED! " + this.getClass().getName() + " afterLogonDone:" + afterLogonDone + " count: " + MessageReceiver.getInstance().getConfirmLogonCount());
                    if (!afterLogonDone) {
                        fadeOutIfNotNull(waitBox);
                        gameDelegate.getGameListener().confirmLoginDone();
                        afterLogon();
                        // Only the home screen checks the invite card here, and only on the first
                        // confirmed logon (count 0 or 1).
                        if (MenuScreenActor.this instanceof HomeScreenActor
                                && MessageReceiver.getInstance().getConfirmLogonCount() <= 1) {
                            maybeShowInviteCard("home_logon", -1, false);
                        }
                    }
                    // Called for every confirmed logon, whether or not the setup above ran.
                    InterstitialManager.getInstance().adCheck();
                }

                if (action == 20) {
                    SchnopsnLog.v("MENU: USERLIST_GOTTEN " + this.getClass().getName());
                    MenuScreenActor.this.onUserListGotten();
                }

                // Only the reason "PREMIUM" (any letter case) opens a dialog here. The shop
                // closes, and the credit change picks the success text.
                if (action == 190) {
                    String reason = MessageReceiver.getInstance().getLastCreditChangeReason();
                    Long creds = MessageReceiver.getInstance().getLastCreditChange();
                    if (reason.equalsIgnoreCase("PREMIUM")) {
                        SchnopsnLog.v("PREMIUM PURCHASE DONE!");
                        if (shopBoxNew != null) shopBoxNew.fadeOut();
                        // A change of more than 20 selects the premium360 texts; 20 or less
                        // selects the regular premium texts.
                        if (creds > 20) {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("premium360SuccessTitle"),
                                    TranslationManager.translate("premium360SuccessText"), null, "Menu.premium360Success");
                        } else {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("premiumSuccessTitle"),
                                    TranslationManager.translate("premiumSuccessText"), null, "Menu.premiumSuccess");
                        }
                        // Raised so the success dialog lies above the shop that may still be
                        // fading out.
                        yesBox.toFront();
                    }
                }

                if (action == 860) {
                    handleWheelRedeemResult();
                }

                // A friend code lookup has three outcomes: the code is the user's own, the user is
                // already a friend (getFriend() == 1), or an invite dialog opens whose yes sends a
                // friend request.
                if (action == 800) {
                    XMPPUser u = MessageReceiver.getInstance().getLastFriendRequestUser();
                    if (u != null) {
                            if (u.getId() == MessageReceiver.getInstance().getMyUser().getId()) {
                                unoBox.addBoxTextQueueAndFadeIn("", TranslationManager.translate("textFriendCodeRequestFoundDialogMe", SchnopsnSettingsData.getInstance().getFriendshipCode()), null, "Menu.friendCodeLookupSuccess");
                                unoBox.showYes(false);
                            } else if (u.getFriend() == 1) {
                                // Already a friend: an information text only, with the yes button
                                // hidden.
                                unoBox.addBoxTextQueueAndFadeIn("", TranslationManager.translate("textFriendCodeRequestFoundDialogAlreadyFriends", u.getName()), null, "Menu.friendCodeLookupSuccess");
                                unoBox.showYes(false);
                            } else {
                                // u is captured by the listener, so yes sends the request for this
                                // looked-up user even if another lookup follows before the answer.
                                InfoBoxListener unoBoxListener = new InfoBoxListener() {
                                    @Override
                                    public void yes() {
                                        super.yes();
                                        MessageManager.getInstance().sendFriendInvitationRequest(u.getId(), null);
                                    }
                                };
                                unoBox.addBoxTextQueueAndFadeIn("", TranslationManager.translate("textFriendCodeRequestFoundDialog",
                                        u.getName()), unoBoxListener, "Menu.friendCodeLookupSuccess");
                                unoBox.showYes(true);
                            }
                        // The text and the yes button depend on the branch above; the user is set
                        // in all three cases, and the box is brought to front.
                        unoBox.setUser(u);
                        unoBox.toFront();
                    }
                }
                // Friend code not found: a plain message, brought to front.
                if (action == 810) {
                    yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("titleFriendCodeNotFound"),
                            TranslationManager.translate("textFriendCodeNotFound"), null, "Menu.premiumSuccess");
                    yesBox.toFront();
                }
                // Data credits dialog: only on the home, tournament or online screen, and only
                // while the next interstitial is far away; otherwise the skip is logged.
                if (action == 530 && (thisActor instanceof HomeScreenActor
                    || thisActor instanceof TournamentScreenActor || thisActor instanceof OnlineScreenActor)) {
                    SchnopsnLog.v("MENU: DATA_CREDITS_DIALOG_RECEIVED " + this.getClass().getName());
                    if (InterstitialManager.getInstance().isAdFarAway()) {
                        SchnopsnLog.logScreen("DATA_CREDITS_SHOW");
                        String creds = String.valueOf(MessageReceiver.getInstance().getSettingsDataBonus());
                        // The redeem is sent as soon as the dialog opens, before the user answers;
                        // yes only opens the online tab of the settings screen.
                        MessageManager.getInstance().sendRedeemLevel(0L, "datacredits");
                        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("dataCreditsDialogTitle", creds),
                                TranslationManager.translate("dataCreditsDialogText", creds, creds),
                                new InfoBoxListener() {
                                    @Override
                                    public void yes() {
                                        SchnopsnLog.v("Data Credits Yes clicked");
                                        SchnopsnLog.logScreen("DATA_CREDITS_YES");
                                        // The online tab is selected on the new settings actor
                                        // before the screen is switched to.
                                        SettingsScreen settingsScreen = new SettingsScreen(gameDelegate);
                                        settingsScreen.getSettingsScreenActor().clickOnlineTab();
                                        gameDelegate.setScreen(settingsScreen);
                                    }

                                    @Override
                                    public void no() {
                                        SchnopsnLog.v("Data Credits No clicked");
                                        SchnopsnLog.logScreen("DATA_CREDITS_NO");
                                    }
                                }, "Menu.dataCreditsDialog");
                    } else {
                        SchnopsnLog.logScreen("DATA_CREDITS_NOSHOW_AD");
                        SchnopsnLog.v("NOT Showing Offer - Ad is showing!");
                    }
                }

                // Survey prompt, with the same screen restriction. The early returns for debug
                // ad-free and for the cooldown end this actionReceived call.
                if (action == 830 && (thisActor instanceof HomeScreenActor
                    || thisActor instanceof TournamentScreenActor || thisActor instanceof OnlineScreenActor)) {
                    SchnopsnLog.v("MENU: SURVEY_DIALOG_RECEIVED " + this.getClass().getName());

                    String surveyId = MessageReceiver.getInstance().getSurveyId();
                    // The reward is read as an Integer and may be null; the check below then keeps
                    // the prompt closed.
                    final Integer surveyRewardCredits = MessageReceiver.getInstance().getSurveyRewardCredits();

                    // Debug: Never show surveys when debug ad-free is enabled
                    if (SchnopsnSettingsData.getInstance().isDebugAdFree()) {
                        SchnopsnLog.v("NOT Showing Survey - debug ad-free is on");
                        return;
                    }

                    // Check cooldown: Don't show if user declined within last 3 days
                    if (!SchnopsnSettingsData.getInstance().canShowSurvey()) {
                        SchnopsnLog.v("NOT Showing Survey - User declined within last 72 hours");
                        return;
                    }

                    // Check if interstitial is not showing
                    if (InterstitialManager.getInstance().isAdFarAway()) {
                        // A null survey id, or a missing or non-positive reward, keeps the prompt
                        // closed without logging a reason.
                        if (surveyId != null && surveyRewardCredits != null && surveyRewardCredits > 0) {
                            // Log survey prompt shown
                            try {
                                com.galmemex.schnopsn.json.JSONObject eventDetails = new com.galmemex.schnopsn.json.JSONObject();
                                eventDetails.put("survey_id", surveyId);
                                eventDetails.put("reward_credits", surveyRewardCredits);
                                SchnopsnLog.logScreen("SURVEY_PROMPT_SHOWN", eventDetails);
                            } catch (Exception e) {
                                SchnopsnLog.e("Failed to log survey prompt event: " + SchnopsnUtils.stackTraceToString(e));
                            }

                            // Copied to a final local so the anonymous listener can use it.
                            final String finalSurveyId = surveyId;
                            String creditsStr = String.valueOf(surveyRewardCredits);
                            yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtSurveyTitle", creditsStr),
                                    TranslationManager.translate("txtSurveyText", creditsStr),
                                    new InfoBoxListener() {
                                        @Override
                                        public void yes() {
                                            SchnopsnLog.v("Survey Yes clicked - starting survey: " + finalSurveyId);
                                            SchnopsnLog.logScreen("SURVEY_ACCEPTED");

                                            // Save timestamp when user accepts survey (reuses the decline timestamp)
                                            SchnopsnSettingsData.getInstance().setLastSurveyDeclineTimestamp(System.currentTimeMillis());
                                            SchnopsnSettingsData.getInstance().savePreferences();

                                            // Log survey accepted
                                            try {
                                                com.galmemex.schnopsn.json.JSONObject eventDetails = new com.galmemex.schnopsn.json.JSONObject();
                                                eventDetails.put("survey_id", finalSurveyId);
                                                eventDetails.put("reward_credits", surveyRewardCredits);
                                                SchnopsnLog.logScreen("SURVEY_ACCEPTED", eventDetails);
                                            } catch (Exception e) {
                                                SchnopsnLog.e("Failed to log survey accepted event: " + SchnopsnUtils.stackTraceToString(e));
                                            }

                                            // Show survey
                                            gameDelegate.getGameListener().showSurvey(finalSurveyId);
                                        }

                                        @Override
                                        public void no() {
                                            SchnopsnLog.v("Survey No clicked");
                                            SchnopsnLog.logScreen("SURVEY_DECLINED");

                                            // Save cooldown timestamp
                                            SchnopsnSettingsData.getInstance().setLastSurveyDeclineTimestamp(System.currentTimeMillis());
                                            SchnopsnSettingsData.getInstance().savePreferences();

                                            // Log survey declined
                                            try {
                                                com.galmemex.schnopsn.json.JSONObject eventDetails = new com.galmemex.schnopsn.json.JSONObject();
                                                eventDetails.put("survey_id", finalSurveyId);
                                                eventDetails.put("reward_credits", surveyRewardCredits);
                                                SchnopsnLog.logScreen("SURVEY_DECLINED", eventDetails);
                                            } catch (Exception e) {
                                                SchnopsnLog.e("Failed to log survey declined event: " + SchnopsnUtils.stackTraceToString(e));
                                            }
                                        }
                                    }, "Menu.surveyDialog");
                        }
                    } else {
                        SchnopsnLog.logScreen("SURVEY_BLOCKED_AD");
                        SchnopsnLog.v("NOT Showing Survey - Ad is showing!");
                    }
                }

                // Rewarded offer after logon. It is skipped without an own user and needs a ready
                // rewarded ad (interstitial or video), credits below the configured minimum, a
                // confirm count where count % 3 == 2, and matching consent.
                if (action == 760 && (thisActor instanceof HomeScreenActor
                    || thisActor instanceof TournamentScreenActor || thisActor instanceof OnlineScreenActor)) {

                    if (MessageReceiver.getInstance().getMyUser() == null) {
                        return;
                    }
                    // The configured minimum, the balance and the reward size are read once here
                    // and captured by the dialogs below.
                    long minCredits = SchnopsnSettingsData.getInstance().configRewardDialogMinCredits();
                    long myCredits = MessageReceiver.getInstance().getMyUser().getCredits();
                    int credits = SchnopsnSettingsData.getInstance().getCurrentReward();

                    SchnopsnLog.v("MENU: NOTHING SPECIAL AFTER CONFIRM" +
                            "  Rewarded Int Ready: " + InterstitialManager.getInstance().isRewardedInterstitialReady() +
                            " Credits " + myCredits + " Confirm Logon Count " +
                            MessageReceiver.getInstance().getConfirmLogonCount() +
                            " min Credits " + minCredits + " my Credits Reward would be " + credits);

                    // Example: confirm counts 2, 5 and 8 pass the modulo test; counts 1, 3 and 4
                    // do not.
                    if ((InterstitialManager.getInstance().isRewardedInterstitialReady() || InterstitialManager.getInstance().isRewardedReady()) &&
                            myCredits < minCredits &&
                            (MessageReceiver.getInstance().getConfirmLogonCount() % 3 == 2) &&
                            SchnopsnSettingsData.getInstance().consentUserMatches()) {

                        // A stricter distance check than isAdFarAway. If the next ad is too close,
                        // nothing is shown and the skip is logged.
                        if (InterstitialManager.getInstance().isAdVeryFarAway()) {
                            SchnopsnLog.logScreen("REWARDED_DIALOG_SHOW");
                            // Interstitial is prioritized, as it has a timer
                            if (InterstitialManager.getInstance().isRewardedInterstitialReady()) {
                                // The initial text reads "Video in 15"; the task then counts down
                                // from the same 15.
                                int countdown = 15;
                                // Ticks once per second. seconds goes 14, 13 and on to 0 while
                                // updating the text; on the 16th tick seconds is -1, the box
                                // closes, and the rewarded interstitial plays unless a game is
                                // running.
                                final Timer.Task myTimerTask = new Timer.Task() {
                                    int seconds = 15;

                                    @Override
                                    public void run() {
                                        seconds--;
                                        if (seconds >= 0) {
                                            yesNoBox.setBoxText(TranslationManager.translate("freeCreditsTitle"),
                                                    TranslationManager.translate("notEnoughCreditsVideoText", String.valueOf(credits)) + "\n\n Video in " + seconds);
                                        } else {
                                            yesNoBox.fadeOut();
                                            SchnopsnLog.v("Timer for rewarded interstitial ran out, game Running " + SchnopsnSettingsData.getInstance().isGameRunning());

                                            // After the timeout the ad is skipped while a game
                                            // runs; the box is closed either way.
                                            if (!SchnopsnSettingsData.getInstance().isGameRunning()) {
                                                InterstitialManager.getInstance().showRewardedInterstitial("admobreward" + credits);
                                                SchnopsnLog.logScreen("REWARDED_DIALOG_REWARDEDINTERSTITIAL_TIMEOUT");
                                            }
                                            // Cancelling stops further ticks after the timeout
                                            // path; yes and no cancel the task as well.
                                            this.cancel();

                                        }
                                    }
                                };
                                // Both answers cancel the countdown, and yes shows the
                                // interstitial at once.
                                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("freeCreditsTitle"),
                                        TranslationManager.translate("notEnoughCreditsVideoText", String.valueOf(credits)) + "\n\n Video in " + countdown,
                                        new InfoBoxListener() {
                                            @Override
                                            public void yes() {
                                                InterstitialManager.getInstance().showRewardedInterstitial("admobreward" + credits);
                                                SchnopsnLog.logScreen("REWARDED_DIALOG_REWARDEDINTERSTITIAL_YES");
                                                myTimerTask.cancel();
                                            }

                                            @Override
                                            public void no() {
                                                SchnopsnLog.logScreen("REWARDED_DIALOG_REWARDEDINTERSTITIAL_NO");
                                                myTimerTask.cancel();
                                            }
                                        }, "Menu.dailyCreditsRewarded");
                                yesNoBox.toFront();

                                // First tick after 1 s, then one every 1 s, matching the countdown
                                // above.
                                Timer.schedule(myTimerTask, 1.0f, 1.0f);


                            } else if (InterstitialManager.getInstance().isRewardedReady()) {
                                // No rewarded interstitial, but a ready rewarded video: a plain
                                // yes/no without a countdown.
                                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("freeCreditsTitle"),
                                        TranslationManager.translate("notEnoughCreditsVideoText", String.valueOf(credits), String.valueOf(credits)),
                                        new InfoBoxListener() {
                                            @Override
                                            public void yes() {
                                                // Hides the free-credits badge while the rewarded
                                                // video plays from this prompt.
                                                showFreeCredits(false);
                                                InterstitialManager.getInstance().showRewardedVideo("admobreward" + credits);
                                                SchnopsnLog.logScreen("REWARDED_DIALOG_REWARDED_YES");
                                            }

                                            @Override
                                            public void no() {
                                                SchnopsnLog.logScreen("REWARDED_DIALOG_REWARDED_NO");
                                            }
                                        }, "Menu.dailyCreditsRewarded");
                                yesNoBox.toFront();
                            }
                        } else {
                            SchnopsnLog.logScreen("REWARDED_INTERSTITIAL_DIALOG_NOSHOW_AD");
                            SchnopsnLog.v("NOT Showing Rewarded Interstitial Offer - Ad is too close!");
                        }
                    }
                }

                // Rate-me box: skipped if this version was already rated or an interstitial is
                // close. Otherwise it is shown through postRunnable on the render thread.
                if (action == 540 && (thisActor instanceof HomeScreenActor
                    || thisActor instanceof TournamentScreenActor || thisActor instanceof OnlineScreenActor)) {
                    if (SchnopsnSettingsData.getInstance().hasAlreadyRatedVersion()) {
                        SchnopsnLog.logScreen("RATEME_BOX_NOSHOW_ALREADYRATED");
                    } else {
                        if (InterstitialManager.getInstance().isAdFarAway()) {
                            SchnopsnLog.logScreen("RATEME_BOX");
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // rateAppBox is created in afterLogon, so before that the
                                    // posted runnable shows nothing and ratingBoxOpen is not
                                    // called.
                                    if (rateAppBox != null) {
                                        rateAppBox.fadeIn();
                                        gameDelegate.getGameListener().ratingBoxOpen();
                                    }
                                }
                            });
                        } else {
                            SchnopsnLog.logScreen("RATEME_BOX_NOSHOW_AD");
                            SchnopsnLog.v("Not Showing Rateme box - Interstitial is showing");
                        }
                    }
                }
            }
        });

        // By default, back handling searches only this actor's own children.
        setBackRoot(new LinkedList<>(Collections.singletonList(this)));
    }

    /**
     * Fades out the transient boxes and skips any that don't exist yet; inviteBox and challengeBox
     * are null before afterLogon.
     */
    public void fadeOutSpecialBoxes() {
        SchnopsnLog.i("fade out all special boxes");
        fadeOutIfNotNull(inviteBox);
        fadeOutIfNotNull(challengeBox);
        fadeOutIfNotNull(loadingBox);
        fadeOutIfNotNull(waitBox);
        fadeOutIfNotNull(consentBox);
        fadeOutIfNotNull(voucherBox);
    }

    /**
     * Shows or hides the badge and the label together. On a show with a positive current reward,
     * the label text is refreshed and the bounce starts once.
     */
    public void showFreeCredits(boolean visible) {
        if (freeCreditsButton != null) freeCreditsButton.setVisible(visible);
        if (freeCreditsLabel != null) freeCreditsLabel.setVisible(visible);

        if (visible && freeCreditsLabel != null && SchnopsnSettingsData.getInstance().getCurrentReward() > 0) {
            freeCreditsLabel.setText("+" + SchnopsnSettingsData.getInstance().getCurrentReward());
            if (!creditsAnimating && freeCreditsButton != null && freeCreditsLabel != null) {
                // Each repeat takes 0.4 + 0.25 + 0.35 = 1.0 s, so 15 repeats bounce for about 15
                // s; the label moves 20 px against the button's 15.
                freeCreditsButton.addAction(Actions.repeat(15,
                        Actions.sequence(
                                Actions.delay(0.4f),
                                Actions.moveBy(0, 15, 0.25f),
                                Actions.moveBy(0, -15, 0.35f, Interpolation.bounceOut))));

                freeCreditsLabel.addAction(Actions.repeat(15,
                        Actions.sequence(
                                Actions.delay(0.4f),
                                Actions.moveBy(0, 20, 0.25f),
                                Actions.moveBy(0, -20, 0.35f, Interpolation.bounceOut))));

                creditsAnimating = true;
            }
        } else {
            // Reached on a hide, or on a show without a label or with no positive reward; the flag
            // resets so the next show can animate again.
            creditsAnimating = false;
        }
    }

    /**
     * Width and height of -1 keep the asset's own button size.
     */
    public void addFreeCredits(float x, float y, SchnopsnActor parent) {
        addFreeCredits(x, y, parent, -1, -1);
    }

    public void addFreeCredits(float x, float y, SchnopsnActor parent, float width, float height) {
        // With the wheel enabled the "free5" badge is used and no label is created; otherwise the
        // "free0" badge plus a "+reward" label.
        if (SchnopsnSettingsData.getInstance().isWheelEnabled())
            freeCreditsButton = getAssetManager().getButton("png/ui/badge/shop/free5", "png/ui/badge/shop/free5_pressed");
        else
            freeCreditsButton = getAssetManager().getButton("png/ui/badge/shop/free0", "png/ui/badge/shop/free0_pressed");

        // The button is resized only when both dimensions are positive.
        if (width > 0 && height > 0) freeCreditsButton.setSize(width, height);
        freeCreditsButton.setPosition(x, y, Align.topLeft);
        parent.addActor(freeCreditsButton);
        // A tap asks InterstitialManager for a rewarded video and hides the badge.
        // checkFreeCreditsShow shows the badge again when an ad is ready.
        freeCreditsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                InterstitialManager.getInstance().showRewardedVideo();
                SchnopsnLog.logScreen("REWARDED_MENUSCREEN");
                showFreeCredits(false);
            }
        });
        if (!SchnopsnSettingsData.getInstance().isWheelEnabled()) {
            freeCreditsLabel = getAssetManager().getLabel(Globals.F_MEDIUM, Globals.C_GREEN_LIGHT);
            freeCreditsLabel.setText("+" + SchnopsnSettingsData.getInstance().getCurrentReward());
            // The label sits 8 px to the right of the button and a quarter of its height below the
            // given y.
            freeCreditsLabel.setPosition(x + freeCreditsButton.getWidth() + 8, y - freeCreditsButton.getHeight() / 4);
            parent.addActor(freeCreditsLabel);
        }
    }

    private void fadeOutIfNotNull(SchnopsnActor actor) {
        if (actor != null) {
            actor.fadeOut();
        }
    }

    /**
     * Fills the consent box with title, text, link text and URL from the latest server data before
     * showing it.
     */
    public void askForConsent() {
        SchnopsnLog.v("Asking for consent!");
        consentBox.setBoxText(MessageReceiver.getInstance().getConsentTitle(),
                MessageReceiver.getInstance().getConsentText());
        consentBox.setLinkText(MessageReceiver.getInstance().getConsentLinkText());
        consentBox.setUrl(MessageReceiver.getInstance().getConsentLink());
        consentBox.fadeIn();
    }

    /**
     * Without a known own user a quick logon is sent, and afterLogon follows on the confirm
     * (action 10). Otherwise afterLogon runs directly, still behind its own guards.
     */
    public void logon() {
        if (MessageReceiver.getInstance().getMyUser() == null) {
            SchnopsnLog.v("LOGONPROC: logonIfNeeded");
            MessageManager.getInstance().quickLogon();
        } else {
            afterLogon();
        }
    }

    /**
     * Raised so the setup screen lies above the bottom bar and the other panels.
     */
    public void fadeInGamePlayScreen() {
        GamePlayScreen gps = getGamePlayScreen();
        gps.fadeIn();
        gps.toFront();
    }

    /**
     * Counts in-game resync attempts made from the error box. hideErrorBox resets it, and so does
     * the branch that sends the user home.
     */
    private int errorBoxResyncAttempts = 0;

    public void hideErrorBox() {
        errorBoxResyncAttempts = 0;
        // Only a visible yes box tagged "Menu.errorBox" is closed, so other messages shown on the
        // same box stay open.
        if (yesBox != null && yesBox.isVisible() && yesBox.getTag() != null && yesBox.getTag().equals("Menu.errorBox")) {
            SchnopsnLog.logScreen("CONNECTION_ERROR_RESOLVED");
            yesBox.fadeOut();
        }
    }

    /**
     * Created on the first show request made during a game, then reused.
     */
    private SchnopsnLabel reconnectingHint;

    /**
     * Show or hide a small reconnecting label at the top of the screen. Used
     * during in-game reconnection. No-op when showing outside an active game.
     */
    private void showReconnectingHint(boolean show) {
        if (show && !MessageManager.getInstance().isGameGoingOn()) return;
        // The label is created on the first show; a hide before that has nothing to hide.
        if (reconnectingHint == null) {
            if (!show) return;
            reconnectingHint = getAssetManager().getLabel(Globals.F_MEDIUM, Globals.C_YELLOW);
            reconnectingHint.setText(TranslationManager.translate("reconnectingHint"));
            // Centered horizontally, 60 px below the top edge of this actor.
            reconnectingHint.setPosition(getWidthH(), getHeight() - 60, Align.center);
            addActor(reconnectingHint);
        }
        reconnectingHint.setVisible(show);
        if (show) reconnectingHint.toFront();
    }

    /**
     * Both buttons run the same recovery, end(). The code is shown in the text and also selects
     * the branch.
     */
    public void showErrorBox(String code) {
        SchnopsnLog.v("Showing Error box with code " + code);

        yesBox.addBoxTextQueueAndFadeIn(
                TranslationManager.translate("textTitleError"),
                TranslationManager.translate("textBodyError") + " Code:" + code,
                new InfoBoxListener() {
                    @Override
                    public void yes() {
                        end();
                    }

                    @Override
                    public void no() {
                        SchnopsnLog.v("Connection Error NO");
                        end();
                    }

                    private void end() {
                        // Recovery order: code "S1" retries the send; otherwise a visible loading
                        // box is closed through onYes; otherwise, during a game, up to two resyncs
                        // are made; otherwise the logon is confirmed and the home screen opens.
                        if (code.equals("S1")) {
                            SchnopsnLog.v("Retrying to send");
                            MessageManager.getInstance().retrySend();
                            SchnopsnLog.logScreen("CONNECTION_ERROR_RETRY");
                        } else if (loadingBox != null && loadingBox.isVisible()) {
                            SchnopsnLog.v("There is a loading box, closing it");
                            // onYes of the loading box runs its listener, the same as tapping its
                            // button.
                            loadingBox.onYes();
                        } else if (MessageManager.getInstance().isGameGoingOn() && errorBoxResyncAttempts < 2) {
                            // Mid-game: stay in the game and resync the running
                            // bummerl. Capped at 2 attempts.
                            errorBoxResyncAttempts++;
                            // Example: the first error in a game gives attempt 1 and the second
                            // gives attempt 2; the third falls through to the home screen and
                            // resets the counter to 0.
                            SchnopsnLog.v("Connection error in-game, resync attempt " + errorBoxResyncAttempts);
                            SchnopsnLog.logScreen("CONNECTION_ERROR_INGAME_RESYNC");
                            MessageManager.getInstance().retrySend();
                            MessageManager.getInstance().quickLogon();
                            // Drop queued game actions before re-sending the bummerl state.
                            MessageReceiver.getInstance().clearGameActionQueue();
                            MessageManager.getInstance().sendBummerlState("ERRORBOX_RESYNC");
                        } else {
                            SchnopsnLog.v("No loading box, returning to home screen");
                            // Reset before leaving, so a later game starts with the full two
                            // attempts.
                            errorBoxResyncAttempts = 0;
                            MessageManager.getInstance().confirmLogon(true);
                            gameDelegate.setScreen(new HomeScreen(gameDelegate));
                        }
                    }
                }, "Menu.errorBox");
        yesBox.addUserID();
    }

    /**
     * Returns only the visible direct children, in drawing order (bottom first); nested actors are
     * not inspected.
     */
    public LinkedList<Actor> getAllVisibleActors() {
        LinkedList<Actor> actors = new LinkedList<>();

        for (Actor actor : getChildren()) if (actor.isVisible() && !actors.contains(actor)) actors.add(actor);

        return actors;
    }

    /**
     * Brought to front before fading in; a null type opens it without choosing a table.
     */
    public void showHiscore(String type) {
        HighscoreInfo hi = getHighscoreInfo();
        hi.toFront();
        hi.fadeIn();
        if (type != null) {
            hi.showTable(type);
        }
    }

    /**
     * Collect every unique {@code SPECIALOFFER_<product>} token found in any
     * of the given wheel strings.
     */
    private List<String> allSpecialOfferProducts(String... wheels) {
        // Returns an empty list for null input and skips null entries.
        List<String> products = new ArrayList<>();
        if (wheels == null) return products;
        for (String wheel : wheels) {
            if (wheel == null) continue;
            // Example: "10, SPECIALOFFER_pack1,SPECIALOFFER_pack1,SPECIALOFFER_" yields ["pack1"].
            // The spaces are trimmed, and the duplicate and the empty suffix are dropped.
            for (String seg : wheel.split(",")) {
                seg = seg.trim();
                if (seg.startsWith("SPECIALOFFER_")) {
                    String p = seg.substring("SPECIALOFFER_".length());
                    // The list keeps first-seen order, so products of the first wheel passed come
                    // first.
                    if (!p.isEmpty() && !products.contains(p)) products.add(p);
                }
            }
        }
        return products;
    }

    /**
     * Look up an {@link XMPPOffer} for a wheel SPECIALOFFER segment in the
     * cached {@code wheelSpecialOffers} JSON (keyed by product id). Returns
     * null if the key isn't in the cache or parsing fails.
     */
    private XMPPOffer lookupWheelOffer(String product) {
        // The cache is a JSON object string keyed by product. A null or empty cache returns null
        // without parsing.
        String raw = SchnopsnSettingsData.getInstance().getWheelSpecialOffers();
        if (raw == null || raw.isEmpty()) return null;
        try {
            com.galmemex.schnopsn.json.JSONObject all = new com.galmemex.schnopsn.json.JSONObject(raw);
            // An unknown product returns null, the same as an empty cache.
            com.galmemex.schnopsn.json.JSONObject details = all.optJSONObject(product);
            if (details == null) return null;
            return new XMPPOffer(details);
        } catch (Exception e) {
            // Parse errors are logged and handled like a missing entry.
            SchnopsnLog.v("lookupWheelOffer failed for " + product + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Prefetch the offers for any SPECIALOFFER token on the wheels. Cached
     * offers are prefetched directly; if none is cached, one
     * {@code prefetchSpecialOffer} request is sent instead.
     */
    private void preloadWheelSpecialOffers(boolean bDaily) {
        // Scans both wheels, the current mode first, so offers of either wheel are ready if
        // addWheel later promotes or switches the mode.
        String rawDaily = SchnopsnSettingsData.getInstance().getDailyWheel();
        String rawVideo = SchnopsnSettingsData.getInstance().getVideoWheel();
        String rawAll = bDaily ? rawDaily : rawVideo;
        String rawAlt = bDaily ? rawVideo : rawDaily;

        // Each product found in the cache is prefetched on its own.
        List<String> products = allSpecialOfferProducts(rawAll, rawAlt);
        boolean anyExact = false;
        for (String product : products) {
            XMPPOffer preloaded = lookupWheelOffer(product);
            if (preloaded == null) continue;
            CustomOfferController.getInstance().prefetchServerOffer(preloaded);
            anyExact = true;
        }
        // Only when no product was in the cache but at least one SPECIALOFFER token exists is the
        // single generic prefetch sent. If any product was cached, the uncached ones get no
        // request.
        if (!anyExact && !products.isEmpty()) {
            MessageManager.getInstance().prefetchSpecialOffer();
        }
    }

    /**
     * Shows the daily or video wheel. It prefetches offers, picks segments by mode and free spins,
     * reuses or rebuilds the wheel actor, aims the credit animation at the visible credit button,
     * applies segments and button state, and fades the wheel in on top. It dereferences
     * bottomElement, which exists only after afterLogon.
     */
    public void addWheel(boolean bDaily) {
        // Runs even when the early return below only re-shows an existing wheel.
        preloadWheelSpecialOffers(bDaily);

        // Re-show an existing video wheel that still has a pending spin.
        if (!bDaily && spinningWheel != null && spinningWheel.allowSpin && !spinningWheel.isSpinning()) {
            // The pending-spin path returns before the language check, the segment refresh and the
            // positioning, so the wheel shows exactly as it was left.
            SchnopsnLog.i("WHEEL_DEBUG: addWheel — re-showing existing wheel with pending spin");
            spinningWheel.fadeIn();
            spinningWheel.toFront();
            spinningWheel.toFrontDelay(300);
            return;
        }

        // Read before any rebuild, so it can be compared with wheelLanguage below.
        String currentWheelLanguage = TranslationManager.getLanguage();

        // Read before the wheel opens. It decides whether the credit animation aims at the shop's
        // button, and it is passed to the wheel.
        boolean isShopBoxVisible = (shopBoxNew != null) && shopBoxNew.isVisible();
        SchnopsnLog.v("Showing Wheel daily is " + bDaily + " Shop box " + isShopBoxVisible);

        // While free spins remain, the daily wheel is shown instead of the video wheel.
        final SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        final String rawDaily = settings.getDailyWheel();
        final String rawVideo = settings.getVideoWheel();
        // Free spins left turn a video-wheel request into the daily wheel in the branch below.
        final boolean freeSpinsLeft = settings.hasFreeSpin();

        // After a daily session the video wheel is reset to the base video wheel.
        boolean transitionFromDaily = !bDaily && (dailyWheelPopupOpen || resetVideoWheelOnNextShopOpen);
        // transitionFromDaily only appears in this log line; the reset itself checks the two flags
        // directly.
        SchnopsnLog.i("WHEEL_DEBUG: addWheel bDaily=" + bDaily
                + " rawDaily=" + rawDaily + " rawVideo=" + rawVideo
                + " freeSpinsLeft=" + freeSpinsLeft
                + " dailyWheelPopupOpen=" + dailyWheelPopupOpen
                + " resetVideoWheelOnNextShopOpen=" + resetVideoWheelOnNextShopOpen
                + " transitionFromDaily=" + transitionFromDaily
                + " baseVideoWheel=" + SchnopsnSettingsData.getInstance().getBaseVideoWheel());
        java.util.List<Integer> segmentValues;
        java.util.List<WheelSegment> typedSegments;
        // The daily path marks the popup open and starts a daily session before it reads the daily
        // segments.
        if (bDaily) {
            dailyWheelPopupOpen = true;
            // Started only on an explicit daily open; the free-spin promotion below starts no new
            // session.
            SchnopsnSettingsData.getInstance().startDailyWheelSession();
            segmentValues = SchnopsnSettingsData.getInstance().dailyWheelArray();
            typedSegments = SchnopsnSettingsData.getInstance().dailyWheelSegments();
        } else if (freeSpinsLeft) {
            // Use the daily wheel to spend the remaining free spins.
            bDaily = true;
            SchnopsnLog.i("WHEEL_DEBUG: addWheel promoted to daily — free spins still remaining");
            // dailyWheelPopupOpen stays unchanged on this path.
            segmentValues = SchnopsnSettingsData.getInstance().dailyWheelArray();
            typedSegments = SchnopsnSettingsData.getInstance().dailyWheelSegments();
        } else {
            // First video open after a daily session: the base video wheel is restored if one is
            // stored, then both flags are cleared so later opens use the current video wheel.
            if (dailyWheelPopupOpen || resetVideoWheelOnNextShopOpen) {
                String base = SchnopsnSettingsData.getInstance().getBaseVideoWheel();
                // A null or empty base leaves the current video wheel as it is, but the flags are
                // still cleared.
                if (base != null && !base.isEmpty()) {
                    SchnopsnSettingsData.getInstance().setVideoWheel(base);
                    SchnopsnLog.i("WHEEL_DEBUG: Reset videoWheel to baseVideoWheel on first shop open after daily session, base=" + base);
                }
                dailyWheelPopupOpen = false;
                resetVideoWheelOnNextShopOpen = false;
            }
            // Values and typed segments are read after the possible reset, so they reflect the
            // restored base wheel.
            segmentValues = SchnopsnSettingsData.getInstance().videoWheelArray();
            typedSegments = SchnopsnSettingsData.getInstance().videoWheelSegments();
        }

        // Build initial visual values from typed segments if available, otherwise use legacy values
        java.util.List<Integer> initialWheelValues = hasTypedSegments(typedSegments)
                ? buildDisplayValuesFromTypedSegments(typedSegments)
                : segmentValues;

        // Example: a wheel built in "de" while the current language is "en" is removed and
        // rebuilt. A null old language with a non-null new one also counts as a change.
        if (spinningWheel != null) {
            boolean languageChanged = (wheelLanguage == null && currentWheelLanguage != null)
                    || (wheelLanguage != null && !wheelLanguage.equals(currentWheelLanguage));
            if (languageChanged) {
                SchnopsnLog.i("WHEEL_DEBUG: Rebuilding wheel due language change old=" + wheelLanguage
                        + " new=" + currentWheelLanguage);
                // Removed from the stage and dropped, so the block below builds a new wheel with
                // the current texts.
                spinningWheel.remove();
                spinningWheel = null;
            }
        }

        if (spinningWheel == null) {
            // Initial values are the credit numbers of typed segments, with 0 for non-credit ones,
            // or the plain values when every segment is a credit.
            spinningWheel = new SpinningWheelNew(gameDelegate, initialWheelValues, new SpinningWheelListener() {

                @Override
                public void wheelHidden() {
                    // Closing the wheel re-checks the free-credits badge, then updates the daily
                    // session flags.
                    checkFreeCreditsShow();
                    onWheelHidden();
                }

                @Override
                public void segmentHit(int index, int value) {
                    SchnopsnLog.v("SPINWHEEL: We hit " + index + " with value " + value);
                    // Counts the free spin before the redeem request. Both read the same light
                    // level, which the redeem sends plus one.
                    countFreeSpin();
                    MessageManager.getInstance().sendWheelRedeem(
                            String.valueOf(value),
                            spinningWheel.isDaily() ? "daily" : "video",
                            spinningWheel.getLightLevel() + 1,
                            dailyWheelPopupOpen
                    );
                    // The credit gain is animated by the wheel, so the next credit animation of
                    // the shop (if open) or of the bottom bar is skipped.
                    if (shopBoxNew != null && shopBoxNew.isVisible()) {
                        shopBoxNew.setSkipNextCreditAnimation(true);
                    } else {
                        bottomElement.setSkipNextCreditAnimation(true);
                    }
                }

                @Override
                public void typedSegmentHit(int index, WheelSegment segment) {
                    // Typed hits send the segment's raw token instead of a number; special offers
                    // and credits get extra handling below.
                    SchnopsnLog.v("SPINWHEEL: Typed hit " + index + " segment " + segment.getRawToken());
                    countFreeSpin();
                    MessageManager.getInstance().sendWheelRedeem(
                            segment.getRawToken(),
                            spinningWheel.isDaily() ? "daily" : "video",
                            spinningWheel.getLightLevel() + 1,
                            dailyWheelPopupOpen
                    );
                    // A special offer is logged with product and mode before any lookup.
                    if (segment.isSpecialOffer()) {
                        com.galmemex.schnopsn.json.JSONObject offerEvt = new com.galmemex.schnopsn.json.JSONObject();
                        offerEvt.put("product", segment.getOfferProduct());
                        offerEvt.put("mode", spinningWheel.isDaily() ? "daily" : "video");
                        SchnopsnLog.logScreen("WHEEL_SPECIALOFFER_RECEIVED", offerEvt);
                        // Show the prefetched offer right away if it is cached;
                        // otherwise the wheel waits for the offer from the server.
                        specialOfferShownFromPrefetch = false;
                        // On a cache hit the offer is shown at once and the flag keeps the redeem
                        // result from showing it again; on a miss the wheel waits until
                        // showWheelSpecialOffer ends the wait.
                        XMPPOffer prefetched = lookupWheelOffer(segment.getOfferProduct());
                        if (prefetched != null) {
                            specialOfferShownFromPrefetch = true;
                            // Exempt this offer from the daily popup hold.
                            CustomOfferController.getInstance().exemptNextOfferFromDailyHold();
                            MessageReceiver.getInstance().setLastOffer(prefetched);
                            MessageReceiver.getInstance().notifyMessage(360);
                        } else {
                            // Ended by showWheelSpecialOffer when the redeem result with the offer
                            // arrives.
                            spinningWheel.beginSpecialOfferWait();
                        }
                    }
                    // Only credit segments skip the next credit animation, using the same
                    // shop-or-bottom-bar choice as plain hits.
                    if (segment.isCredit()) {
                        if (shopBoxNew != null && shopBoxNew.isVisible()) {
                            shopBoxNew.setSkipNextCreditAnimation(true);
                        } else {
                            bottomElement.setSkipNextCreditAnimation(true);
                        }
                    }
                }

                @Override
                public void adClicked() {
                    SchnopsnLog.v("SPINWHEEL: Ad clicked");
                    if (Gdx.app.getType().equals(Application.ApplicationType.Desktop)) {
                    }

                    // No ready rewarded video: the request is still made, and if any ad is loading
                    // (anyRewardedLoading() >= 0) the wheel waits for it. rewardedReady later ends
                    // the wait; with nothing loading, only a log line is written.
                    if (!InterstitialManager.getInstance().isRewardedReady()) {
                        InterstitialManager.getInstance().showRewardedVideo("wheel");
                        if (InterstitialManager.getInstance().anyRewardedLoading() >= 0) {
                            SchnopsnLog.logScreen("WHEEL_AD_WAIT");
                            spinningWheel.beginAdWait();
                        } else {
                            SchnopsnLog.logScreen("WHEEL_AD_NONE");
                        }
                    } else {
                        InterstitialManager.getInstance().showRewardedVideo("wheel");
                    }
                }
            });

            alignToCenter(spinningWheel);
            addActor(spinningWheel);
        }

        // Stored after a possible rebuild, so the next call compares against the language used
        // now.
        wheelLanguage = currentWheelLanguage;

        // The default target is the bottom bar's add-credits button; when the shop is open, its
        // own add-credit button is used.
        SchnopsnActor ac = bottomElement.getAddCredits();
        spinningWheel.setFromShop(isShopBoxVisible);

        if (isShopBoxVisible && shopBoxNew != null) {
            ac = shopBoxNew.getAddCredit();
        }

        if (ac != null) {
            // Converts the button's position from its parent's coordinates into this actor's
            // coordinates.
            Vector2 v = ac.getParent().localToActorCoordinates(this, new Vector2(ac.getX(), ac.getY()));

            // Aims at the button's horizontal center and three quarters of its height.
            spinningWheel.setAnimationX(v.x + ac.getWidth() / 2);
            spinningWheel.setAnimationY(v.y + ac.getHeight() * 0.75f);
            SchnopsnLog.v("WheelX is " + spinningWheel.getAnimationX() + " WheelY " + spinningWheel.getAnimationY());
        }

        // Compute stage coordinates of the credit number text and pass to wheel
        final Image creditImg = bottomElement.getCreditImage();
        // The point at the top center of the credit image, converted to stage coordinates, is
        // where the wheel places its credit text.
        if (creditImg != null) {
            Vector2 stagePos = new Vector2(
                    creditImg.getWidth() / 2f, creditImg.getHeight());
            // Converts in place; stagePos holds stage coordinates afterwards.
            creditImg.localToStageCoordinates(stagePos);
            spinningWheel.setTextStagePosition(stagePos.x, stagePos.y);
            SchnopsnLog.v("WheelText stageX=" + stagePos.x + " stageY=" + stagePos.y);
        }

        // Always initialize wheel segments/state for current mode (daily vs video).
        applyWheelSegmentsAndState(bDaily);

        // Centered horizontally at 46% of this actor's height.
        spinningWheel.setPosition(getWidth() / 2, getHeight() * 0.46f);
        spinningWheel.fadeIn();

        // Tell the offer controller that the daily popup was shown.
        if (bDaily) {
            CustomOfferController.getInstance().notifyDailyPopupShown("wheel");
        }

        spinningWheel.toFront();
        spinningWheel.toFrontDelay(300);
    }

    /** The first spin of a daily wheel session uses up a free spin of the day (light level 0 = no spin yet). */
    private void countFreeSpin() {
        // Light level 0 means no spin yet in this session, so only the first daily spin counts;
        // video-wheel spins never count.
        if (spinningWheel.isDaily() && spinningWheel.getLightLevel() == 0) {
            SchnopsnSettingsData.getInstance().incrementDailyFreeSpinsUsed();
        }
    }

    /**
     * True as soon as one segment isn't a credit. An all-credit or empty list means the plain
     * value path is used.
     */
    private boolean hasTypedSegments(java.util.List<WheelSegment> segments) {
        for (WheelSegment seg : segments) {
            if (!seg.isCredit()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sync the center spin-button state to the current spin budget: the
     * premium state, a free spin, or no free spin.
     */
    private void applyWheelButtonState(boolean showDaily) {
        if (spinningWheel == null) return;
        // Precedence: the debug premium override first, then a bonus free spin in either mode,
        // then on the daily wheel a free spin shown as premium or regular. Every other case calls
        // spinButton(false).
        if (SchnopsnSettingsData.getInstance().isTestPremiumWheelSpin()) {
            // Persistent debug override: always show the premium gold state.
            spinningWheel.spinButtonPremium();
            SchnopsnLog.i("WHEEL_DEBUG: applyWheelButtonState forcing premium overlay showDaily=" + showDaily);
            return;
        }
        // A bonus free spin enables the button even on the video wheel.
        if (SchnopsnSettingsData.getInstance().hasBonusFreeSpin()) {
            spinningWheel.spinButton(true);
            SchnopsnLog.i("WHEEL_DEBUG: applyWheelButtonState enabling bonus free spin showDaily=" + showDaily);
            return;
        }
        // Only the daily wheel looks at the daily free spin.
        if (showDaily) {
            if (SchnopsnSettingsData.getInstance().hasFreeSpin()) {
                // A premium free spin shows the premium button, otherwise the regular free spin button.
                if (SchnopsnSettingsData.getInstance().isPremiumFreeSpin()) {
                    spinningWheel.spinButtonPremium();
                } else {
                    spinningWheel.spinButton(true);
                }
                SchnopsnLog.i("WHEEL_DEBUG: applyWheelButtonState restoring daily free spin isPremium="
                        + SchnopsnSettingsData.getInstance().isPremiumFreeSpin());
            } else {
                spinningWheel.spinButton(false);
            }
        } else {
            spinningWheel.spinButton(false);
        }
    }

    /**
     * Called on every addWheel and after each redeem, so even a reused wheel gets segments and the
     * daily flag from the current settings.
     */
    private void applyWheelSegmentsAndState(boolean showDaily) {
        if (spinningWheel == null) return;
        // Values and typed segments are read fresh from SchnopsnSettingsData on every call.
        java.util.List<Integer> segmentValues = showDaily
                ? SchnopsnSettingsData.getInstance().dailyWheelArray()
                : SchnopsnSettingsData.getInstance().videoWheelArray();
        java.util.List<WheelSegment> typedSegments = showDaily
                ? SchnopsnSettingsData.getInstance().dailyWheelSegments()
                : SchnopsnSettingsData.getInstance().videoWheelSegments();

        // Prefer typed segments if available, otherwise fall back to legacy values
        boolean hasTyped = hasTypedSegments(typedSegments);
        SchnopsnLog.i("WHEEL_DEBUG: applyWheelSegmentsAndState showDaily=" + showDaily
                + " hasTypedSegments=" + hasTyped);
        // Typed segments are applied whenever at least one isn't a credit; otherwise the plain
        // values are applied.
        if (hasTyped) {
            spinningWheel.setTypedSegments(typedSegments);
        } else {
            spinningWheel.setSegmentValues(segmentValues);
        }

        spinningWheel.setDaily(showDaily);
        applyWheelButtonState(showDaily);
    }

    /**
     * Example: segments [credit 50, premium, credit 100] give [50, 0, 100].
     */
    private java.util.List<Integer> buildDisplayValuesFromTypedSegments(java.util.List<WheelSegment> typedSegments) {
        java.util.List<Integer> values = new java.util.ArrayList<Integer>();
        for (WheelSegment seg : typedSegments) {
            // Non-credit segments show as 0 in the initial values; setTypedSegments later applies
            // the full segments.
            values.add(seg.isCredit() ? seg.getCreditValue() : 0);
        }
        return values;
    }

    /**
     * A closing daily popup arms the video-wheel reset for the next open; the popup flag is
     * cleared in every case.
     */
    protected void onWheelHidden() {
        // When the daily wheel popup closes, the next shop open resets the video wheel.
        if (dailyWheelPopupOpen) {
            resetVideoWheelOnNextShopOpen = true;
        }
        dailyWheelPopupOpen = false;
    }

    /**
     * Image dialog for wheel rewards, created on first use and reused afterwards.
     */
    private ImageYesBox getOrCreateImageYesBox() {
        if (imageYesBox == null) {
            imageYesBox = new ImageYesBox(gameDelegate);
            alignToCenter(imageYesBox);
            addActor(imageYesBox);
        }
        return imageYesBox;
    }

    /**
     * Handles a wheel redeem reply (action 860). Failures other than TOURNEY show a failure box;
     * successes refresh the wheel and show a dialog for PREMIUM, SPECIALOFFER and TOURNEY.
     */
    private void handleWheelRedeemResult() {
        com.galmemex.schnopsn.json.JSONObject result = MessageReceiver.getInstance().getLastWheelRedeemResult();
        if (result == null) {
            return;
        }

        // A missing rewardType becomes the empty string, which ends in the default case below.
        String rewardType = result.optString("rewardType", "");
        // A missing redeemSuccess counts as success.
        boolean redeemSuccess = result.optBoolean("redeemSuccess", true);
        // Example: " tourney " becomes "TOURNEY".
        String rewardTypeNormalized = rewardType != null ? rewardType.trim().toUpperCase() : "";
        // Failed TOURNEY results still get their own result dialog below. All other
        // failed reward types refresh the wheel and show a failure box.
        if (!redeemSuccess && !"TOURNEY".equals(rewardTypeNormalized)) {
            String errorCode = result.optString("errorCode");
            SchnopsnLog.v("Wheel redeem failed: " + errorCode);
            // A failed spin still refreshes the wheel before the failure box opens.
            refreshVisibleWheelAfterRedeem();
            if (yesBox != null) {
                yesBox.addBoxTextQueueAndFadeIn(
                        TranslationManager.translate("wheelSpinFailedTitle"),
                        TranslationManager.translate("wheelSpinFailedText"),
                        null,
                        "Menu.wheelSpinFailed"
                );
            }
            return;
        }

        result.optString("wheelType", "");

        // Refreshed before the dialogs, so the wheel's segments and button match the state after
        // the redeem.
        refreshVisibleWheelAfterRedeem();

        // Each of these cases opens its own dialog or offer.
        switch (rewardTypeNormalized) {
            case "PREMIUM":
                getOrCreateImageYesBox().show(
                        TranslationManager.translate("wheelPremiumWinTitle"),
                        TranslationManager.translate("wheelPremiumWinText"),
                        "png/ui/wheel_reward_premium_border",
                        "png/ui/crown_v2_flat",
                        null
                );
                break;

            case "SPECIALOFFER":
                showWheelSpecialOffer(result);
                break;

            case "TOURNEY":
                showWheelTournamentResult(result, redeemSuccess);
                break;

            // Credit and any other reward types open no dialog here.
            default:
                break;
        }
    }

    private void showWheelSpecialOffer(com.galmemex.schnopsn.json.JSONObject result) {
        // Ends a special-offer wait started on the segment hit, even if the offer was already
        // shown from the cache.
        if (spinningWheel != null) spinningWheel.endSpecialOfferWait();
        // The prefetched offer was already shown on the segment hit.
        if (specialOfferShownFromPrefetch) {
            specialOfferShownFromPrefetch = false;
            return;
        }
        // Without an offer payload nothing is shown and only a log line is written.
        com.galmemex.schnopsn.json.JSONObject offerJson = result.optJSONObject("specialOffer");
        if (offerJson == null) {
            SchnopsnLog.v("WHEEL_DEBUG: Missing specialOffer payload in wheel redeem result");
            return;
        }
        // The same steps as a cache hit: the exemption from the daily hold, then the offer is
        // stored and message 360 is posted.
        XMPPOffer offer = new XMPPOffer(offerJson);
        // Exempt this offer from the daily popup hold.
        CustomOfferController.getInstance().exemptNextOfferFromDailyHold();
        MessageReceiver.getInstance().setLastOffer(offer);
        MessageReceiver.getInstance().notifyMessage(360);
    }

    /**
     * Success shows the tourney-type icon with the reward border; failure shows the same icon
     * without a border.
     */
    private void showWheelTournamentResult(com.galmemex.schnopsn.json.JSONObject result, boolean redeemSuccess) {
        String tourneyType = result.optString("tournamentType", "");
        String errorCode = result.optString("errorCode", "");
        if (redeemSuccess) {
            getOrCreateImageYesBox().show(
                    TranslationManager.translate("wheelTourneyWinTitle"),
                    TranslationManager.translate("wheelTourneyWinText", getWheelTourneyTypeLabel(tourneyType)),
                    getWheelTourneyTypeIcon(tourneyType),
                    "png/ui/wheel_reward_tourney_border",
                    null
            );
        } else {
            // "ALREADY_IN_TOURNAMENT" (any letter case) selects the already-joined text; any other
            // error code gets the generic one.
            String descriptionKey = "wheelTourneyErrorText";
            if ("ALREADY_IN_TOURNAMENT".equalsIgnoreCase(errorCode)) {
                descriptionKey = "wheelTourneyAlreadyJoinedText";
            }
            getOrCreateImageYesBox().show(
                    TranslationManager.translate("wheelTourneyErrorTitle"),
                    TranslationManager.translate(descriptionKey, getWheelTourneyTypeLabel(tourneyType)),
                    getWheelTourneyTypeIcon(tourneyType),
                    null,
                    null
            );
        }
    }

    private void refreshVisibleWheelAfterRedeem() {
        // Nothing to refresh when the wheel was never created or is hidden.
        if (spinningWheel == null || !spinningWheel.isVisible()) {
            return;
        }

        // Re-checks visibility when it runs, since it may run later from the polling task.
        final Timer.Task applyRefresh = new Timer.Task() {
            @Override
            public void run() {
                if (spinningWheel != null && spinningWheel.isVisible()) {
                    applyWheelSegmentsAndState(spinningWheel.isDaily());
                }
            }
        };

        // Don't rebuild the visible wheel while it's still spinning; apply the
        // refresh as soon as it stops.
        if (spinningWheel.isSpinning()) {
            // Polls every 0.2 s and applies the refresh on the first tick after the wheel stops.
            // If the wheel disappears first, the task cancels without refreshing.
            com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task() {
                @Override
                public void run() {
                    if (spinningWheel == null || !spinningWheel.isVisible()) {
                        this.cancel();
                        return;
                    }
                    if (!spinningWheel.isSpinning()) {
                        applyRefresh.run();
                        this.cancel();
                    }
                }
            }, 0.2f, 0.2f);
        } else {
            // Not spinning: the refresh is applied right away.
            applyRefresh.run();
        }
    }

    /**
     * Case-insensitive; null, "DAILY" and unknown types all give the daily label, and the icon
     * method below follows the same rule.
     */
    private String getWheelTourneyTypeLabel(String tourneyType) {
        if (tourneyType == null) {
            return TranslationManager.translate("wheelTourneyTypeDaily");
        }
        switch (tourneyType.toUpperCase()) {
            case "WEEKLY":
                return TranslationManager.translate("wheelTourneyTypeWeekly");
            case "MONTHLY":
                return TranslationManager.translate("wheelTourneyTypeMonthly");
            case "DAILY":
            default:
                return TranslationManager.translate("wheelTourneyTypeDaily");
        }
    }

    private String getWheelTourneyTypeIcon(String tourneyType) {
        if (tourneyType == null) {
            return "png/ui/daily";
        }
        switch (tourneyType.toUpperCase()) {
            case "WEEKLY":
                return "png/ui/weekly";
            case "MONTHLY":
                return "png/ui/monthly";
            case "DAILY":
            default:
                return "png/ui/daily";
        }
    }

    /**
     * Builds the logged-in UI once per instance. The early returns for a disabled bottom bar or
     * declined consent leave afterLogonDone false, so a later call can still run the setup.
     */
    public void afterLogon() {
        if (!isBottomElemen) {
            SchnopsnLog.i("isBottomElemen = false");
            return;
        }

        if (SchnopsnSettingsData.getInstance().isConsentDeclined()) {
            SchnopsnLog.v("NOT LOGGING ON - CONSENT DECLINED!");
            return;
        }

        // Every call after the first ends here.
        if (afterLogonDone) {
            return;
        }
        afterLogonDone = true;
        // The same state is marked in MessageReceiver, then notifications are checked.
        MessageReceiver.getInstance().setAfterLogonDone(true);
        gameDelegate.checkForNotifications();

        // Created first, because the bottom bar and the lazily created panels capture it.
        profileImageListener = new ProfileImageListener() {
            @Override
            public void clicked(XMPPUser xmppUser, int where) {
                // Clicks on a bot's avatar do nothing; null is passed on to ProfileInfo.
                if (xmppUser == null || xmppUser.isHuman()) {
                    getProfileInfo().fadeIn(xmppUser, false, !isOffline);
                }
            }
        };

        // Bottom bar: each button opens its panel. Daily credits show the wheel or a delayed
        // reward dialog; data credits confirm the reward.
        bottomElement = new BottomElement(gameDelegate, profileImageListener, menuScreenDelegate) {
            @Override
            public void clickedMail() {
                getMessageCenterNew().fadeIn();
            }

            @Override
            public void clickedFriends() {
                getFriendCenter().fadeIn();
            }

            @Override
            public void clickedHighscore() {
                showHiscore(null);
            }

            @Override
            public void clickedShop() {
                getShopBoxNew().fadeIn();
            }

            @Override
            public void clickedElo() {
                showHiscore(XMPPRanking.ELO);
            }

            @Override
            public void clickedCredits() {
                // Opens the own profile on its credit history; nothing happens while the own user
                // is unknown.
                XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
                if (myUser != null) {
                    getProfileInfo().fadeIn(myUser, false, !isOffline);
                    getProfileInfo().showCreditHistory();
                }
            }

            @Override
            public void clickedChallenges() {
                // Opens the challenge center only while daily challenges are active; otherwise the
                // click is only logged.
                if (SchnopsnSettingsData.getInstance().isDailyChallengeActive()) {
                    getChallengeCenter().fadeIn();
                } else {
                    SchnopsnLog.i("clickedChallenges: Daily challenges disabled, not opening Challenge Center");
                }
            }

            @Override
            public void dailyCredits(final long credits) {
                // With the wheel enabled the daily reward is the daily wheel; otherwise a dialog
                // follows after a delay.
                if (SchnopsnSettingsData.getInstance().isWheelEnabled()) {
                    addWheel(true);
                } else {
                    // A 1.9 s delay before the reward dialog.
                    float delay = 1.9f;
                    addAction(Actions.sequence(Actions.delay(delay), new RunAction() {
                        @Override
                        public void run() {
                            SchnopsnLog.v("INTMAN DAILY REWARD DIALOG");
                            SchnopsnLog.logScreen("DAILY_REWARDED_DIALOG");
                            // Three cases: a ready rewarded interstitial gets the 15-second
                            // countdown; no rewarded video gives a plain daily-credits message; a
                            // ready rewarded video gives a yes/no to watch it.
                            if (InterstitialManager.getInstance().isRewardedInterstitialReady()) {
                                int countdown = 15;
                                // Same ticking as the after-logon offer: text for 14 down to 0,
                                // and on the 16th tick the interstitial plays, here without
                                // checking for a running game.
                                final Timer.Task myTimerTask = new Timer.Task() {
                                    private int seconds = 15;

                                    @Override
                                    public void run() {
                                        seconds--;
                                        if (seconds >= 0) {
                                            yesNoBox.setBoxText(TranslationManager.translate("titleDailyCredits"), TranslationManager.translate("textDailyCreditsRewarded", String.valueOf(credits), String.valueOf(credits)) + "\n\n Video in " + seconds);
                                        } else {
                                            yesNoBox.fadeOut();
                                            InterstitialManager.getInstance().showRewardedInterstitial("admobrewarddaily");
                                            SchnopsnLog.logScreen("DAILY_REWARDEDINTERSTITIAL_TIMEOUT");
                                            this.cancel();
                                        }
                                    }
                                };
                                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("titleDailyCredits"),
                                        TranslationManager.translate("textDailyCreditsRewarded", String.valueOf(credits), String.valueOf(credits)) + "\n\n Video in " + countdown,
                                        new InfoBoxListener() {
                                            @Override
                                            public void yes() {
                                                InterstitialManager.getInstance().showRewardedInterstitial("admobrewarddaily");
                                                SchnopsnLog.logScreen("DAILY_REWARDEDINTERSTITIAL_YES");
                                                myTimerTask.cancel();
                                            }

                                            @Override
                                            public void no() {
                                                SchnopsnLog.logScreen("DAILY_REWARDEDINTERSTITIAL_NO");
                                                myTimerTask.cancel();
                                            }
                                        }, "Menu.dailyCreditsRewarded");
                                yesNoBox.toFront();

                                Timer.schedule(myTimerTask, 1.0f, 1.0f);
                            } else if (!InterstitialManager.getInstance().isRewardedReady()) {
                                // No rewarded ad is ready, so the credits are only announced.
                                yesBox.addBoxTextQueueAndFadeIn(
                                        TranslationManager.translate("titleDailyCredits"),
                                        TranslationManager.translate("textDailyCredits", String.valueOf(credits)),
                                        null,
                                        "Menu.dailyCredits");
                                yesBox.toFront();
                            } else {
                                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("titleDailyCredits"),
                                        TranslationManager.translate("textDailyCreditsRewarded", String.valueOf(credits), String.valueOf(credits)),
                                        new InfoBoxListener() {
                                            @Override
                                            public void yes() {
                                                showFreeCredits(false);
                                                InterstitialManager.getInstance().showRewardedVideo("admobrewarddaily");
                                                SchnopsnLog.logScreen("DAILY_REWARDED_YES");
                                            }

                                            @Override
                                            public void no() {
                                                SchnopsnLog.logScreen("DAILY_REWARDED_NO");
                                            }
                                        }, "Menu.dailyCreditsRewarded");
                                yesNoBox.toFront();
                            }
                        }
                    }));
                }
            }

            // Confirms the data-credits reward to the server and shows how many credits were
            // received.
            @Override
            public void dataCredits(final long credits) {
                MessageManager.getInstance().sendRedeemLevel(0L, "datacreditsreceived");
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("dataCreditsReceiveDialogTitle"), TranslationManager.translate("dataCreditsReceiveDialogText", String.valueOf(credits)), null, "Menu.dataCredits");
            }
        };

        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        if (me != null) {
            SchnopsnLog.v("$$$$ me is available " + me.getName());
        } else {
            SchnopsnLog.v("$$$$ me is null ");
        }
        // Called with the own user even when it is null; the log lines above record which case
        // applied.
        bottomElement.updateUser(me);
        SchnopsnLog.v("$$$$ bottom element updated");

        // Added after everything the constructor created, then raised again below.
        addActor(bottomElement);

        // Puts the bottom bar above the panels but keeps a visible game setup screen above the
        // bar.
        setBottomElementToFront();

        // Handles credit buttons. INVITE and PLAY need a target user and a positive balance; other
        // states compare the balance with the stake before opening the challenge box.
        creditButtonListener = new CreditButtonListener() {
            @Override
            public void clickedButton(XMPPUser xmppUser, int state, int stake) {
                if (MessageReceiver.getInstance().getMyUser() != null) {

                    SchnopsnLog.v("CreditButton clikced with state " + state + " and stake " + stake);
                    // A null target user makes INVITE and PLAY do nothing.
                    if (state == CreditButton.INVITE || state == CreditButton.PLAY) {
                        if (xmppUser != null) {
                            // Example: 0 credits on a PLAY button opens the credit wall with the
                            // button's stake as the need.
                            if (MessageReceiver.getInstance().getMyUser().getCredits() > 0) {
                                if (state == CreditButton.INVITE)
                                    inviteBox.fadeIn(xmppUser, false);
                                else
                                    challengeBox.fadeIn(xmppUser, ChallengeBox.MY_CHALLENGE, false);
                            } else {
                                SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_CHALLENGE");
                                if (!menuScreenDelegate.checkFreeCredits((int) MessageReceiver.getInstance().getMyUser().getCredits(), stake)) {
                                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("notEnoughCreditsTitle"), TranslationManager.translate("txtCreditsChallenge"), iapBoxListener, "Menu.notEnoughCreditsChallenge");
                                }
                            }
                        }
                    } else {
                        // Example: 80 credits and stake 100 open the wall; 100 and 100 open the
                        // challenge box.
                        if (MessageReceiver.getInstance().getMyUser().getCredits() < stake) {
                            SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_CREDIT_BUTTON");
                            if (!menuScreenDelegate.checkFreeCredits((int) MessageReceiver.getInstance().getMyUser().getCredits(), stake)) {
                                menuScreenDelegate.fadeInIAP();
                            }
                        } else {
                            challengeBox.fadeIn(xmppUser, ChallengeBox.MY_CHALLENGE, false);
                        }
                    }
                } else {
                    SchnopsnLog.iStrange("myUser is null at creditButtonListener");
                }
            }
        };

        // Created and hidden right away by fading it out; it is added to this actor further down.
        inviteBox = new InviteBox(gameDelegate, menuScreenDelegate);
        alignToCenter(inviteBox);
        inviteBox.fadeOut();

        challengeBox = new ChallengeBox(gameDelegate) {
            @Override
            public void confirm(XMPPUser xmppUser, int state) {
                // MY_CHALLENGE sends the own challenge with the user's stake; YOUR_CHALLENGE
                // accepts the opponent's with the box's credits and logs whether it came from a
                // push; RECONNECT opens the game screen to continue.
                if (state == ChallengeBox.MY_CHALLENGE) {
                    JSONObject details = new JSONObject();
                    details.put("stake", xmppUser.getCreditsStake());
                    SchnopsnLog.logScreen("CREATE_GAME_MY_CHALLENGE", details);
                    // The lobby action is recorded before the challenge is sent.
                    LobbyVisit.noteAction("offer");

                    MessageManager.getInstance().sendMatchChallenge(xmppUser, false, xmppUser.getCreditsStake());
                    fadeInConnectingBox(xmppUser);
                }
                if (state == ChallengeBox.YOUR_CHALLENGE) {
                    SchnopsnLog.logScreen("CHALLENGE_ACCEPT");
                    LobbyVisit.noteAction("accept");

                    JSONObject details = new JSONObject();
                    details.put("stake", getCredits());
                    if (isbPush()) {
                        SchnopsnLog.logScreen("CREATE_GAME_ACCEPT_CHALLENGE_PUSH", details);
                    } else {
                        SchnopsnLog.logScreen("CREATE_GAME_ACCEPT_CHALLENGE", details);
                    }

                    // The push flag is passed along with the accept, as in the log event above.
                    MessageManager.getInstance().sendMatchOK(xmppUser.getId(), true, false, getCredits(), isbPush());
                    fadeInConnectingBox(xmppUser);
                } else if (state == ChallengeBox.RECONNECT) {
                    SchnopsnLog.logScreen("RECONNECT_ACCEPT");
                    // Reconnecting opens a GameScreen with true as its third argument, as
                    // aiContinueClicked does.
                    gameDelegate.setScreen(new GameScreen(gameDelegate, false, true));
                }
            }

            @Override
            public void decline(XMPPUser xmppUser, int state) {
                // Declining an opponent's challenge sends the refusal with the same credits and
                // push flag.
                if (state == ChallengeBox.YOUR_CHALLENGE) {
                    SchnopsnLog.logScreen("CHALLENGE_DECLINE");
                    MessageManager.getInstance().sendMatchOK(xmppUser.getId(), false, false, getCredits(), isbPush());
                }
                if (state == ChallengeBox.RECONNECT) {
                    SchnopsnLog.logScreen("RECONNECT_DECLINE");
                    // Declining a reconnect gives up the running game, requests an interstitial
                    // and confirms the logon.
                    MessageManager.getInstance().giveUp();
                    InterstitialManager.getInstance().showInterstitial("RECONNECT_DECLINE");
                    SchnopsnLog.v("Confirm RECONNECT_DECLINE");
                    MessageManager.getInstance().confirmLogon();
                }
            }
        };
        alignToCenter(challengeBox);
        challengeBox.fadeOut();

        // Cancel button of the connecting box: it sends a match cancel and shows the wait box
        // until action 100 closes it.
        waitForMatchListener = new InfoBoxListener() {
            @Override
            public void yes() {
                MessageManager.getInstance().sendMatchCancel();
                waitBox.fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyCancleMatch"));
            }
        };

        // Added to this actor below, hidden until fadeInFindTeam is called.
        tc = new FindTeamCenter(gameDelegate, profileImageListener, menuScreenDelegate);

        chatImageFullScreen = new ChatImageFullScreen(gameDelegate, profileImageListener, menuScreenDelegate);
        alignToCenter(chatImageFullScreen);

        // Rate box of 1150x620. Its listener records the rated version first, so action 540 later
        // skips the box even after a rating of 0.
        rateAppBox = new RateAppBox(gameDelegate, 1150, 620);
        alignToCenter(rateAppBox);
        rateAppBox.setListener(new RateAppBox.RateAppListener() {
            @Override
            public void afterRatingAction(final int rate, final boolean toStore) {
                SchnopsnSettingsData.getInstance().updateRatedVersion();
                SchnopsnSettingsData.getInstance().savePreferences();

                // A rating of 0 or less ends here, after the version is saved.
                if (rate <= 0) return;

                SchnopsnLog.v("rating: app = " + rate + " toStore = " + toStore);

                String title = TranslationManager.translate("txtRateAppThanks");
                if (toStore) {
                    // With toStore, iOS (while the app is active) goes straight to the native
                    // store; Android first asks through a yes/no box.
                    if (gameDelegate.getGameListener().isAppActive() && Globals.isIOS()) {
                        MessageManager.getInstance().sendRateApp(rate, true);
                        gameDelegate.getGameListener().openNativeRatingStore();
                    } else if (Globals.isAndroid()) {
                        // On Android, yes sends the rating with true and opens the store; no sends
                        // it with false.
                        String message = TranslationManager.translate("txtRateAppStoreGoogle");
                        yesNoBox.addBoxTextQueueAndFadeIn(title, message, new InfoBoxListener() {
                            @Override
                            public void yes() {
                                MessageManager.getInstance().sendRateApp(rate, true);
                                gameDelegate.getGameListener().openNativeRatingStore();
                            }

                            @Override
                            public void no() {
                                MessageManager.getInstance().sendRateApp(rate, false);
                            }
                        }, "Menu.rateAppAndroid");
                    }
                } else {
                    // Not sending to the store: the rating is sent with false and a feedback
                    // message is shown.
                    MessageManager.getInstance().sendRateApp(rate, false);
                    String message = TranslationManager.translate("txtRateAppFeedback");
                    yesBox.addBoxTextQueueAndFadeIn(title, message, null, "Menu.rateAppFeedback");
                }
            }
        });

        // Added in this order, above all the actors the constructor added.
        addActor(challengeBox);
        addActor(inviteBox);
        addActor(tc);
        addActor(chatImageFullScreen);
        addActor(rateAppBox);

        // Rewarded-ad callbacks: a wheel reward opens the video wheel, wheelAdDone forwards to the
        // wheel, playSound toggles the theme music, and rewardedReady updates the ad wait or the
        // badge.
        InterstitialManager.getInstance().setRewardCallback(new IRewardedCallback() {
            @Override
            public void showWheel() {
                // Goes through addWheel, so a pending spin or remaining free spins decide which
                // wheel appears.
                addWheel(false);
            }

            @Override
            public void wheelAdDone() {
                // Ignored when no wheel exists.
                if (spinningWheel != null) spinningWheel.adDone();
            }

            @Override
            public void playSound(boolean bPlay) {
                // false stops the theme music; true starts it at full volume.
                if (!bPlay) {
                    getAssetManager().stopThemeMusic();
                } else {
                    getAssetManager().playThemeMusic(1.0f);
                }
            }

            @Override
            public void rewardedReady(boolean bReady, int type) {
                SchnopsnLog.v("Rewarded Ready callback on Menu Screen Actor, ready:" + bReady);
                // Posted to the render thread, where the wheel and the badge are changed.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // While the wheel waits for an ad: ready ends the wait and shows the video
                        // now; not ready with nothing loading ends the wait; still loading keeps
                        // the wait.
                        if (spinningWheel != null && spinningWheel.isVisible() && spinningWheel.isWaitingForAd()) {
                            if (bReady) {
                                SchnopsnLog.logScreen("WHEEL_AD_WAIT_SHOWN");
                                spinningWheel.endAdWait();
                                // The rewarded video is loaded now: show it right away.
                                InterstitialManager.getInstance().showRewardedVideo("wheel");
                            } else if (InterstitialManager.getInstance().anyRewardedLoading() < 0) {
                                SchnopsnLog.logScreen("WHEEL_AD_WAIT_FAILED");
                                spinningWheel.endAdWait();
                            }
                        } else if (spinningWheel == null || !spinningWheel.isVisible()) {
                            // With no wheel on screen, the callback only updates the free-credits
                            // badge.
                            checkFreeCreditsShow();
                        }
                    }
                });
            }
        });

        // Second receiver, added once in afterLogon, for match, challenge, tournament-list and
        // auto-open events.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                // 540 is listed here as well but has no handler in this receiver; the first
                // receiver handles it.
                return new int[]{540, 310, 60, 100, 290, 470, 90, 450, 510, 700};
            }

            @Override
            public String getReceiverName() {
                return "MenuScreenActorAfterLogon";
            }

            @Override
            public void actionReceived(int action) {

                // Action 310 closes whichever of the challenge and loading boxes is visible; both
                // can close on one event.
                if (action == 310 && challengeBox.isVisible()) {
                    SchnopsnLog.v("MENU: MATCH_CANCELLED challenge " + this.getClass().getName());
                    challengeBox.fadeOut();
                }
                if (action == 310 && loadingBox.isVisible()) {
                    SchnopsnLog.v("MENU: MATCH_CANCELLED loading " + this.getClass().getName());
                    loadingBox.fadeOut();
                }

                // Logs out the native account and clears the cached own image.
                if (action == 700) {
                    SchnopsnLog.v("Logging off Native Account");
                    gameDelegate.getGameListener().logoutNative();
                    SchnopsnSettingsData.getInstance().setMyImageCached(null);
                }

                // Match failure: with a known opponent, the text depends on the fail reason; the
                // loading box closes in every case.
                if (action == 60) {
                    SchnopsnLog.v("MENU: MATCH_FAILED " + this.getClass().getName());
                    if (yesBox != null) {
                        if (MessageReceiver.getInstance().getYourUser() != null) {
                            // "declined" and "notavailable" have their own texts; any other reason
                            // gets the failed-to-connect text.
                            if (MessageReceiver.getInstance().getMatchFailReason().equals("declined")) {

                                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("matchingFailedTitle"),
                                        TranslationManager.translate("matchingFailedTextDeclined", MessageReceiver.getInstance().getYourUser().getName()), null, "Menu.matchFailedDecline");
                            } else if (MessageReceiver.getInstance().getMatchFailReason().equals("notavailable")) {
                                // For "notavailable", yes sends a new match request list.
                                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("matchingFailedTitle"),
                                        TranslationManager.translate("matchingFailedTextNotAvailable", MessageReceiver.getInstance().getYourUser().getName()), new InfoBoxListener() {
                                    @Override
                                    public void yes() {
                                        MessageManager.getInstance().sendMatchRequestList();
                                    }
                                }, "Menu.matchFailedNotAvailable");
                            } else {

                                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("matchingFailedTitle"),
                                        TranslationManager.translate("failedToConnectOpponent", MessageReceiver.getInstance().getYourUser().getName()), null, "Menu.matchFailedOther");
                            }
                        }
                    }
                    loadingBox.fadeOut();
                }

                // Priority chain: a server message ends the wait with an error box; a game code
                // longer than one character shows the private-game code; tournament status 2 shows
                // the all-games-played box; a positive expected wait starts a countdown; a
                // negative one says a user was found.
                if (action == 510) {
                    if (MessageReceiver.getInstance().getMatchMessage() != null) {
                        if (yesBox != null)
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("matchErrorTitle"), MessageReceiver.getInstance().getMatchMessage(), null, "Menu.tournamentAllPlayed");
                        loadingBox.fadeOut();
                    } else if (MessageReceiver.getInstance().getGameCode() != null && MessageReceiver.getInstance().getGameCode().length() > 1) {
                        // A game code of "ERROR" ends the handling and leaves the loading box as
                        // it is.
                        if (MessageReceiver.getInstance().getGameCode().equals("ERROR")) return;
                        // The code goes into both the title and the text of the loading box.
                        loadingBox.setBoxText(
                                TranslationManager.translate("waitingForUserPrivateTitle", MessageReceiver.getInstance().getGameCode()),
                                TranslationManager.translate("waitingForUserPrivate", MessageReceiver.getInstance().getGameCode()));
                    } else if (MessageReceiver.getInstance().getTournStatus() == 2) {
                        if (yesBox != null)
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("titleAllGamesPlayed"), TranslationManager.translate("txtAllGamesPlayed"), null, "Menu.tournamentAllPlayed");
                        // Both the message path and the tournament path close the loading box
                        // after queuing their dialog.
                        loadingBox.fadeOut();
                    } else if (MessageReceiver.getInstance().getExpectedWait() > 0) {
                        // Start time of the countdown, captured by the timer task.
                        final Date matchStart = new Date();
                        // Starts one above the expected wait, so the first tick, with almost no
                        // time passed, shows the full wait.
                        matchCountdown = MessageReceiver.getInstance().getExpectedWait() + 1;

                        // Runs every 0.05 s for expectedWait*20 repeats, about the expected wait
                        // in seconds.
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {
                                long diff = (new Date().getTime()) - (matchStart.getTime());
                                // Recomputed from the elapsed clock time, so late ticks don't slow
                                // the countdown down.
                                int countdownNew = MessageReceiver.getInstance().getExpectedWait() - (int) (diff / 1000);
                                // Example: expected wait 10 sets matchCountdown to 11; the first
                                // tick shows 10, a tick after about 1 s shows 9, and so on down to
                                // 0. Negative values are not shown.
                                if (countdownNew >= 0 && countdownNew < matchCountdown) {
                                    matchCountdown = countdownNew;
                                    loadingBox.setBoxText(TranslationManager.translate("waitingForUserTitle"), TranslationManager.translate("waitingForUserTime", matchCountdown));
                                }
                            }
                        }, 0.0f, 0.05f, MessageReceiver.getInstance().getExpectedWait() * 20);
                    } else if (MessageReceiver.getInstance().getExpectedWait() < 0) {
                        // A negative expected wait replaces the waiting text with the user-found
                        // text.
                        loadingBox.setBoxText(TranslationManager.translate("userFoundTitle"), TranslationManager.translate("userFoundText"));
                    }
                }

                // Match cancel confirmed: closes the wait box shown by the connecting box's
                // cancel.
                if (action == 100) {
                    SchnopsnLog.v("MENU: MATCH_FAILED");
                    SchnopsnLog.v("MENU: MATCH_CANCEL_SUCCESS " + this.getClass().getName());
                    waitBox.fadeOut();
                }

                // Incoming challenge: vibrates (400 ms) and plays the sound as the settings allow,
                // then opens the challenge box for the opponent.
                if (action == 290) {
                    SchnopsnLog.v("MENU: MATCH_CHALLENGED " + this.getClass().getName());
                    if (SchnopsnSettingsData.getInstance().isVibrateEnabled())
                        Gdx.input.vibrate(400);
                    if (SchnopsnSettingsData.getInstance().isSoundsOn())
                        getAssetManager().playSound("sounds/fordern.mp3", 1.0f, false);
                    challengeBox.fadeIn(MessageReceiver.getInstance().getYourUser(), ChallengeBox.YOUR_CHALLENGE, false);
                }
                // Rematch challenge: sound only, no vibration, and true as the last fadeIn
                // argument.
                if (action == 470) {
                    SchnopsnLog.v("MENU: MATCH_CHALLENGED_REVANCHE " + this.getClass().getName());
                    if (SchnopsnSettingsData.getInstance().isSoundsOn())
                        getAssetManager().playSound("sounds/fordern.mp3", 1.0f, false);
                    challengeBox.fadeIn(MessageReceiver.getInstance().getYourUser(), ChallengeBox.YOUR_CHALLENGE, true);
                }

                // Hook for subclasses; the base method is empty.
                if (action == 90) {
                    SchnopsnLog.v("MENU: TOURNAMENT_LIST " + this.getClass().getName());
                    MenuScreenActor.this.onTournamentListGotton();
                }

                // Auto-open message: shown only when it has text. Yes redeems it by id and opens
                // the extended stats for the "extstats" action.
                if (action == 450) {
                    SchnopsnLog.v("MENU: AUTO_OPEN " + this.getClass().getName());
                    final UserConversationMessage message = MessageReceiver.getInstance().getAutoOpenMessage();
                    if (message.getText() != null) {
                        yesBox.addBoxTextQueueAndFadeIn("", message.getText(), new InfoBoxListener() {
                            @Override
                            public void yes() {
                                // Without an id nothing is redeemed; the action below still runs.
                                if (message.getId() != null) {
                                    SchnopsnLog.i("redeem out_open message " + message.getId());
                                    MessageManager.getInstance().sendRedeemMessage(message.getId(), true);
                                } else {
                                    SchnopsnLog.iStrange("message id == null");
                                }

                                // The extended stats open only when the own user is known.
                                if ("extstats".equals(message.getAction())) {
                                    SchnopsnLog.logScreen("EXTSTATS_MESSAGE_OPEN");
                                    XMPPUser myU = MessageReceiver.getInstance().getMyUser();

                                    if (myU != null) {
                                        getProfileInfo().fadeIn(myU, false, true);
                                        getProfileInfo().showExtendedStats();
                                    }
                                }
                            }
                        }, "Menu.autoOpen");
                    } else {
                        SchnopsnLog.iStrange("message string == null");
                    }
                }
            }
        });
        // Game actions: a new deck (10) starts the game screen; a bummerl state at confirm (190)
        // opens the reconnect challenge. Both are ignored while isNewGamePossible is false.
        MessageReceiver.getInstance().addGameActionReceiver(new IGameActionReceiver() {
            @Override
            public void actionReceived(int action, JSONObject payload) {
                if (action == 10) {
                    SchnopsnLog.i("check log if next-tournament button, receive new deck: " + isNewGamePossible + ", name = " + MenuScreenActor.this.getClass().getName());
                }
                // The opponent is stored before the screen switch, so the new GameScreen finds it
                // in MessageReceiver.
                if (action == 10 && isNewGamePossible) {

                    SchnopsnLog.v("New Deck and isNewGamePossible");
                    MessageReceiver.getInstance().setYourUser(new XMPPUser(payload.getJSONObject("opponent")));
                    // The running bummerl is set only when the payload carries "bum".
                    if (payload.has("bum")) {
                        MessageReceiver.getInstance().setRunningBummerl(payload.getLong("bum"));
                    }
                    gameDelegate.setScreen(new GameScreen(gameDelegate, false, false));
                }
                // A bummerl state sent at confirm opens the reconnect challenge with the stored
                // stake and opponent; its bummerl is the running one (game chat and emojis name it).
                if (action == 190 && payload.getBoolean("atConfirm") && isNewGamePossible) {
                    // The stake, the opponent and the bummerl are stored before the challenge box
                    // opens, and the box gets the same bummerl id.
                    SchnopsnLog.v("BummerlState at confirm");
                    MessageReceiver.getInstance().setYourStake(payload.getInt("stake"));
                    MessageReceiver.getInstance().setYourUser(new XMPPUser(payload.getJSONObject("other")));
                    MessageReceiver.getInstance().setRunningBummerl(payload.getLong("bummerl"));
                    challengeBox.fadeIn(MessageReceiver.getInstance().getYourUser(), ChallengeBox.RECONNECT, false);
                    // Remember the bummerl of the reconnection challenge.
                    challengeBox.setReconnectBummerlId(payload.getLong("bummerl"));
                }
            }
        });
        SchnopsnLog.i("isOnline == true");
    }

    /**
     * Generic buy-credits prompt; yes opens the shop through iapBoxListener.
     */
    private void fadeInIAPBox() {
        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("notEnoughCreditsTitle"), TranslationManager.translate("buyCreditsPromt"), iapBoxListener, "Menu.buyCredits");
        SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_MENU");
    }

    /**
     * anyRewardedReady returns a non-negative value when some rewarded ad is ready, which shows
     * the badge; a negative value hides it.
     */
    public void checkFreeCreditsShow() {
        SchnopsnLog.v("CHK Checking if reward ready");
        int ready = InterstitialManager.getInstance().anyRewardedReady();
        SchnopsnLog.v("Any Rewarded Ready:" + ready);

        showFreeCredits(ready >= 0);
    }

    /**
     * A null user gets the generic text, a bot the bot text, a human a text with the name; cancel
     * goes through waitForMatchListener.
     */
    private void fadeInConnectingBox(XMPPUser with) {
        String text = TranslationManager.translate("connectingWithUserGeneric");
        if (with != null) {
            if (!with.isHuman()) {
                text = TranslationManager.translate("connectingWithBot");
            } else {
                text = TranslationManager.translate("connectingWithUser", with.getName());
            }
        }
        loadingBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("connectingTag"), text, waitForMatchListener, "Menu.connectingBox");
    }

    /**
     * Start a nearby Bluetooth lobby. Hosting is premium-gated once the free
     * host game is used.
     */
    private void startBluetoothLobby(final boolean isHost) {
        // Hosting with ads enabled is free once: a host count of 1 or more opens the premium gate
        // instead. Joining is never gated here.
        if (isHost && SchnopsnSettingsData.getInstance().isAdEnabled()
                && SchnopsnSettingsData.getBluetoothHostCount() >= 1) {
            showBluetoothPremiumGate();
            return;
        }
        // The session is a singleton; it gets the current game listener on every start.
        final BluetoothSession session = BluetoothSession.getInstance();
        // Wire the session to the current game listener.
        session.setGameListener(gameDelegate.getGameListener());

        // Availability is logged before any permission prompt. 3 shows the unsupported text, 1 the
        // turned-off text, and 2 requests permissions; any other value goes on to start the lobby.
        int availability = session.getAvailability();
        // Log availability before requesting permissions.
        com.galmemex.schnopsn.json.JSONObject availabilityEvent = session.measurementJSON();
        availabilityEvent.put("availability", availability);
        SchnopsnLog.logScreen("BLUETOOTH_AVAILABILITY", availabilityEvent);

        if (availability == 3) {
            showBluetoothError("btErrorUnsupported");
            return;
        }
        if (availability == 1) {
            showBluetoothError("btErrorTurnedOff");
            return;
        }
        // Returns right after the request; the lobby starts only in the grant callback.
        if (availability == 2) {
            session.requestPermissions(new BluetoothTransport.PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    // A granted permission restarts the whole check, including the premium gate
                    // and availability.
                    startBluetoothLobby(isHost);
                }

                @Override
                public void onPermissionDenied(boolean permanently) {
                    // A permanent denial points to the system settings text; otherwise the plain
                    // permission text.
                    showBluetoothError(permanently ? "btErrorPermissionSettings" : "btErrorPermission");
                }
            });
            return;
        }

        // The listener lives for one lobby. Each end path (idle, ready, failure, peer left,
        // dismissed box) removes it, and all except onReady also leave the session.
        session.setLobbyListener(new BluetoothSession.LobbyListener() {
            /** Guards against joining twice if two peers appear in the same scan pass. */
            private boolean joining = false;

            /**
             * True while the lobby box that started this session is still open.
             * Otherwise the lobby is left.
             */
            private boolean lobbyStillOpen() {
                // The lobby counts as open only while the loading box is visible with the
                // "Menu.bluetoothLobby" tag; otherwise the session is left and false is returned.
                if (loadingBox.isVisible()
                        && "Menu.bluetoothLobby".equals(loadingBox.getTag())) {
                    return true;
                }
                SchnopsnLog.v("BT: lobby box was dismissed - aborting lobby");
                session.setLobbyListener(null);
                session.leave();
                return false;
            }

            @Override
            public void onStateChanged(int state) {
                // The session went idle while the lobby is open: leave and show an error.
                if (state == 0 && lobbyStillOpen()) {
                    // The session went to state 0 with the box still open: the session is left,
                    // the box closed and the generic error shown.
                    session.setLobbyListener(null);
                    session.leave();
                    loadingBox.fadeOut();
                    showBluetoothError("btErrorGeneric");
                }
            }

            @Override
            public void onPeerListChanged(List<BluetoothPeer> peers) {
                // Only a joiner acts, only once, and only on a non-empty list.
                if (isHost || joining || peers.isEmpty()) return;
                if (!lobbyStillOpen()) return;
                // Join the peer with the strongest signal.
                BluetoothPeer nearest = peers.get(0);
                // Example: peers with RSSI -70 and -50 lead to the -50 peer; on a tie the earlier
                // peer is kept.
                for (BluetoothPeer peer : peers) {
                    if (peer.getRssi() > nearest.getRssi()) nearest = peer;
                }
                // Set before connect, so a second list update during the connection doesn't start
                // another join.
                joining = true;
                session.connect(nearest);
            }

            @Override
            public void onReady(String peerName) {
                SchnopsnLog.v("BT: lobby ready, opponent " + peerName);
                if (!lobbyStillOpen()) return;
                // Removed before the screen switch, so no later lobby event reaches this actor.
                session.setLobbyListener(null);
                // Only hosting counts against the free trial.
                if (isHost && SchnopsnSettingsData.getInstance().isAdEnabled()) {
                    // wasFree is read before the increment, so the first hosted game (count 0 to
                    // 1) logs the free-trial use.
                    boolean wasFree = SchnopsnSettingsData.getBluetoothHostCount() < 1;
                    // The new count is also handed to the session.
                    int hostedCount = SchnopsnSettingsData.incrementBluetoothHostCount();
                    session.recordHostCount(hostedCount);
                    if (wasFree) {
                        com.galmemex.schnopsn.json.JSONObject ev = session.measurementJSON();
                        ev.put("feature", "bluetooth");
                        ev.put("hostCount", (long) hostedCount);
                        SchnopsnLog.logScreen("PREMIUM_FREE_TRIAL_USED", ev);
                    }
                }
                // The lobby box and the game setup screen close before the GameScreen with the
                // host flag opens.
                loadingBox.fadeOut();
                getGamePlayScreen().fadeOut();
                gameDelegate.setScreen(new GameScreen(gameDelegate, isHost));
            }

            @Override
            public void onFailed(String message) {
                // Failure: the listener is detached, the session left, the box closed and the
                // generic error shown.
                SchnopsnLog.iStrange("BT: lobby failed - " + message);
                session.setLobbyListener(null);
                session.leave();
                loadingBox.fadeOut();
                showBluetoothError("btErrorGeneric");
            }

            @Override
            public void onPeerLeft(String reason) {
                // A peer leaving closes the lobby quietly, with no error box.
                session.setLobbyListener(null);
                loadingBox.fadeOut();
                session.leave();
            }
        });

        // The name stays empty while the own user isn't known.
        String myName = "";
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        if (me != null) myName = me.getName();

        // The session starts before the lobby box opens; the box's cancel (no) detaches the
        // listener and leaves the session.
        if (isHost) {
            session.startHosting(myName);
        } else {
            session.startScanning(myName);
        }

        // Cancelling the box leaves the Bluetooth session.
        loadingBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("gameBluetooth"),
                TranslationManager.translate(isHost ? "btWaitingForPlayer" : "btSearchingTable"),
                new InfoBoxListener() {
                    @Override
                    public void no() {
                        BluetoothSession.getInstance().setLobbyListener(null);
                        BluetoothSession.getInstance().leave();
                    }
                }, "Menu.bluetoothLobby");
    }

    /**
     * Premium gate for Bluetooth hosting; its action opens the shop.
     */
    private void showBluetoothPremiumGate() {
        PremiumGateBox.show(gameDelegate, this, menuScreenDelegate, "bluetooth",
                "gameBluetooth", new Runnable() {
            @Override
            public void run() {
                getShopBoxNew().fadeIn();
            }
        });
    }

    /**
     * All Bluetooth errors share the title and the "Menu.bluetoothError" tag; only the text key
     * changes.
     */
    private void showBluetoothError(String translationKey) {
        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("gameBluetooth"),
                TranslationManager.translate(translationKey), null, "Menu.bluetoothError");
    }

    /**
     * Needs bottomElement; a visible game setup screen is raised again so the bar doesn't cover
     * it.
     */
    public void setBottomElementToFront() {
        bottomElement.toFront();
        if (gamePlayScreen != null && gamePlayScreen.isVisible()) {
            gamePlayScreen.toFront();
        }
    }

    /**
     * Hook called on action 20; the base method only logs.
     */
    public void onUserListGotten() {
        SchnopsnLog.v("USERLIST GOTTEN!!!");
    }

    /**
     * Hook called on action 90; empty in the base class.
     */
    public void onTournamentListGotton() {
    }

    /**
     * Records the request time for the push throttle. The dialog opens at once if the tournament
     * is cached; otherwise the list is requested and the receiver below waits for action 90 once.
     */
    public void showTournamentPlayDialog(final long tournamentId) {
        this.tournamentDialogTimeStamp = new java.util.Date();

        XMPPTournament t = MessageReceiver.getInstance().getTournamentById(tournamentId);
        if (t == null) {
            // The list is requested for the own server user id.
            SchnopsnLog.v("Tournament " + tournamentId + " not found, requesting");
            MessageManager.getInstance().sendTournamentListRequest(SchnopsnSettingsData.getInstance().getServerUserID());

            MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
                @Override
                public int[] getReactions() {
                    return new int[] {90};
                }

                @Override
                public String getReceiverName() {
                    return "showTournamentDialog";
                }

                @Override
                public void actionReceived(int action) {
                    if (action == 90) {
                        SchnopsnLog.v("TournamentList Gotten!");
                        XMPPTournament t = MessageReceiver.getInstance().getTournamentById(tournamentId);
                        if (t != null) {
                            showTournamentPlayDialog(t);
                        }
                        // Removed after the first list, whether or not the tournament was in it.
                        MessageReceiver.getInstance().removeActionReceiver(this);
                    }
                }
            });
        } else {
            showTournamentPlayDialog(t);
        }
    }

    /**
     * Yes sends the play request, shows the connecting box and clears the timestamp; no only logs.
     */
    public void showTournamentPlayDialog(final XMPPTournament t) {

        yesNoBox.addBoxTextQueueAndFadeIn(
                TranslationManager.translate("tournamentGamePushTitle"),
                TranslationManager.translate("tournamentGamePushText", t.getName()),
                new InfoBoxListener() {
                    @Override
                    public void yes() {
                        MessageManager.getInstance().sendTournamentPlay(t);
                        menuScreenDelegate.fadeInLoadingBox();
                        tournamentDialogTimeStamp = null;
                    }

                    @Override
                    public void no() {
                        SchnopsnLog.logScreen("TOURNAMENT_DECLINED");
                    }
                }, "Menu.tournamentGamePush");
    }

    /**
     * Read by the game-action receiver before it switches to a game or opens a reconnect.
     */
    public void setNewGamePossible(boolean newGamePossible) {
        this.isNewGamePossible = newGamePossible;
    }

    /**
     * Marks the challenge as coming from a push, with the given stake, before showing it. Before
     * afterLogon the box doesn't exist and only a log line is written.
     */
    public void notifyChallenge(XMPPUser user, Long stake) {
        if (challengeBox != null) {
            challengeBox.setCredits(stake);
            challengeBox.setbPush(true);
            challengeBox.fadeIn(user, ChallengeBox.YOUR_CHALLENGE, false);
        } else {
            SchnopsnLog.v("ChallengeBox is null at notifyChallenge");
        }
    }

    /**
     * "tournament" links open the tournament screen; every other type is handled as a team invite
     * and reads "teamcode" and "invitedby".
     */
    public void processDeeplink(com.galmemex.schnopsn.json.JSONObject ob) {
        String type = ob.optString("type", "");
        // A tournament link without "tournamentId" is only logged.
        if ("tournament".equals(type)) {
            String tournamentId = ob.optString("tournamentId", null);
            SchnopsnLog.v("Processing Tournament Deeplink " + ob + " on MenuScreen with tournamentId " + tournamentId);
            if (tournamentId != null) {
                processTournamentDeeplink(tournamentId);
            }
        } else {
            // Read with getString, so both keys are required for any non-tournament link.
            final String teamCode = ob.getString("teamcode");
            final String invitedby = ob.getString("invitedby");

            SchnopsnLog.v("Processing Deeplink " + ob + " on MenuScreen with teamcode " + teamCode + " invited by " + invitedby);

            // The apply request is sent on the render thread, and the receiver for its reply (570)
            // is registered right after it.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    MessageManager.getInstance().sendTeamApply("", teamCode, invitedby);

                    MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
                        @Override
                        public String getReceiverName() {
                            return "TeamAppyDeepLink";
                        }

                        @Override
                        public int[] getReactions() {
                            return new int[]{570};
                        }

                        @Override
                        public void actionReceived(int action) {
                            switch (action) {
                                case 570:
                                    SchnopsnLog.v("TEAMDEEPLINK: Apply Response Received!");

                                    String errorCode = MessageReceiver.getInstance().getLastTeamError();
                                    // The success dialog opens only when the last team error is
                                    // null or empty; an error gets no dialog here.
                                    if (errorCode == null || errorCode.isEmpty()) {
                                        String teamName = String.valueOf(MessageReceiver.getInstance().getCurrentTeam().getTeamName());
                                        yesBox.addBoxTextQueueAndFadeIn(teamName,
                                            TranslationManager.translate("teamApplySuccessTxt", teamName),
                                            null,"MenuScreen.applySuccess");
                                    }

                                    break;
                            }
                            // Removed after any action it receives, so only the first reply is
                            // handled.
                            MessageReceiver.getInstance().removeActionReceiver(this);
                        }
                    });
                }
            });
        }
    }

    private void processTournamentDeeplink(String tournamentId) {
        try {
            // Example: "123" becomes 123; "abc" is logged and ignored.
            final long tournamentIdLong = Long.parseLong(tournamentId);
            SchnopsnLog.v("TOURNAMENTDEEPLINK: Navigating to tournament screen with ID: " + tournamentIdLong);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    TournamentScreen tournamentScreen = new TournamentScreen(gameDelegate);

                    gameDelegate.setScreen(tournamentScreen);
                    // The id is set on the new screen's actor after that screen becomes current.
                    tournamentScreen.getTournamentScreenActor().setDeepLinkTournamentId(tournamentIdLong);
                }
            });
        } catch (NumberFormatException e) {
            SchnopsnLog.v("TOURNAMENTDEEPLINK: Invalid tournament ID format: " + tournamentId);
        }
    }

    /**
     * Runs on the render thread. Tapped notifications are routed by action: "mc" message center,
     * "tc" tournaments, "extstats", "fc" shop, "ib" inbox request, "mc_<id>" chat, and a prefix
     * "ha" named ad. "ti_<id>" is handled even without a tap.
     */
    public void processNotificationID(final PushNotification not) {
        if (not != null) {
            SchnopsnLog.v("PROCESSING NOTIFICATION WITH ACTION " + not.getAction() + " TAPPEDON:" + not.isbTappedOnNotification());

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (not.getAction() != null && not.isbTappedOnNotification()) {
                        // Exact "mc" is tested before the "mc" prefix, so "mc" alone opens the
                        // message center and only longer values reach the chat branch.
                        if (not.getAction().equals("mc")) {
                            SchnopsnLog.v("NOTIFICATION: Showing messageCenter");
                            getMessageCenterNew().fadeIn();
                        } else if (not.getAction().equals("tc")) {
                            SchnopsnLog.v("NOTIFICATION: Showing Tournament");

                            gameDelegate.setScreen(new TournamentScreen(gameDelegate));

                        } else if (not.getAction().equals("extstats")) {
                            SchnopsnLog.v("NOTIFICATION: Showing extended stats");
                            SchnopsnLog.logScreen("EXTSTATS_MESSAGE_OPEN");
                            XMPPUser myU = MessageReceiver.getInstance().getMyUser();
                            if (myU != null) {
                                getProfileInfo().fadeIn(myU, false, true);
                                getProfileInfo().showExtendedStats();
                            }
                        } else if (not.getAction().equals("fc")) {
                            SchnopsnLog.v("NOTIFICATION: Showing Shop");
                            getShopBoxNew().fadeIn();
                        } else if (not.getAction().equals("ib")) {
                            SchnopsnLog.v("NOTIFICATION: Sending Inbox Request");
                            MessageManager.getInstance().sendRequestInbox();
                        } else if (not.getAction().startsWith("mc")) {
                            // Example: "mc_42" gives 42; a value that doesn't parse, or is 0 or
                            // less, does nothing.
                            String actionChange = not.getAction().replaceAll("mc_", "");
                            final Long use = SchnopsnUtils.stringLong(actionChange);

                            if (use != null && use > 0) {
                                MessageManager.getInstance().sendUserDetailsRequest(use, false);
                                MessageManager.getInstance().sendRequestInbox();

                                // The chat opens only after the user details arrive (action 80),
                                // and only if the user is known by then; the receiver removes
                                // itself on the first 80.
                                MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
                                    @Override
                                    public int[] getReactions() {
                                        return new int[]{80};
                                    }

                                    @Override
                                    public String getReceiverName() {
                                        return "MessagePush";
                                    }

                                    @Override
                                    public void actionReceived(int action) {
                                        if (action == 80) {
                                            final XMPPUser usr = MessageReceiver.getInstance().getUserInfo(use);
                                            if (usr != null) {
                                                Gdx.app.postRunnable(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        menuScreenDelegate.switchToChat(usr);
                                                    }
                                                });
                                            }
                                            MessageReceiver.getInstance().removeActionReceiver(this);

                                        }
                                    }
                                });
                            }
                        } else if (not.getAction().startsWith("ha")) {
                            InterstitialManager.getInstance().showNameDonkeyAd(not.getNamedAd(), not.getNamedAdUrl(), not.getTracktoken());
                        }
                    }
                    // Tournament pushes are checked whether or not the notification was tapped.
                    if (not.getAction() != null && not.getAction().startsWith("ti")) {
                        // No dialog while a game can start right away, and at most one per 600 s
                        // after the last request.
                        if (!MessageManager.getInstance().isReady4game()) {
                            // Show the tournament dialog at most every 600 seconds
                            if (SchnopsnUtils.secondsDiff(tournamentDialogTimeStamp) > 600) {
                                // Example: "ti_7" gives tournament 7.
                                String actionChange = not.getAction().replaceAll("ti_", "");
                                Long tid = SchnopsnUtils.stringLong(actionChange);
                                SchnopsnLog.v("PUSH TOURNAENT IS " + tid);
                                showTournamentPlayDialog(tid.longValue());
                            } else {
                                SchnopsnLog.v("Last Tournament Dialog Shown too near");
                            }
                        } else {
                            SchnopsnLog.v("Ready 4 Game, not showing dialog!");
                        }
                    }
                }
            });
        }
    }

    /**
     * Replaces the groups onBack searches; callers can list several roots, which are tried in
     * order.
     */
    public void setBackRoot(LinkedList<Group> backRoot) {
        this.backRoot = backRoot;
    }

    /**
     * Tries each back root in order. The first that closes something ends the handling; otherwise
     * onBackRoot runs.
     */
    public void onBack() {
        SchnopsnLog.v("onBack MenuScreenActor");
        for (Group root : backRoot) {
            if (onBack(root)) {
                return;
            }
        }
        onBackRoot();
    }

    public boolean onBack(Group root) {
        // Walks the children from last to first, so from the topmost drawn, and acts on the first
        // visible one of a known type; Login actors are skipped.
        for (int i = root.getChildren().size - 1; i >= 0; i--) {
            Actor actor = root.getChildren().get(i);
            if (actor.isVisible() && !(actor instanceof Login)) {
                // Order matters when an actor matches several tests: EndGameBox is cancelled,
                // YesNoBox is answered no, and ImageYesBox is faded, each before the YesBox test.
                if (actor instanceof EndGameBox) {
                    ((EndGameBox) actor).onCancel();
                    return true;
                } else if (actor instanceof YesNoBox) {
                    ((YesNoBox) actor).triggerNo();
                    return true;
                } else if (actor instanceof ImageYesBox) {
                    ((ImageYesBox) actor).fadeOut();
                    return true;
                } else if (actor instanceof YesBox) {
                    ((YesBox) actor).triggerYes();
                    return true;
                } else if (actor instanceof Info) {
                    ((Info) actor).fadeOut();
                    return true;
                } else if (actor instanceof Box) {
                    // A visible DailyChallengeBoxCompact doesn't take the back press; the loop
                    // continues with the next child below it.
                    if (!(actor instanceof DailyChallengeBoxCompact)) {
                        ((Box) actor).fadeOut();
                        return true;
                    }
                } else if (actor instanceof CreateTournamentActor) {
                    ((CreateTournamentActor) actor).fadeOut();
                    return true;
                } else if (actor instanceof GamePlayScreen) {
                    ((GamePlayScreen) actor).fadeOut();
                    return true;
                } else if (actor instanceof LigaBox) {
                    ((LigaBox) actor).fadeOut();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Default when nothing was closed: switch to a new home screen.
     */
    public void onBackRoot() {
        SchnopsnLog.v("onBackRoot MenuScreenActor");
        gameDelegate.setScreen(new HomeScreen(gameDelegate));
    }

    public MenuScreenDelegate getMenuScreenDelegate() {
        return menuScreenDelegate;
    }

    /**
     * Must be called before afterLogon runs to have any effect, since afterLogon checks the flag
     * first.
     */
    public void disableBottomElement() {
        isBottomElemen = false;
    }

    /**
     * goTo values 2, 4 and 6 open the game history in the versus view; any other value opens the
     * plain one.
     */
    public void showProfile(XMPPUser user, int goTo) {
        ProfileInfo pi = getProfileInfo();
        pi.fadeIn(user, false, false);
        boolean vs = false;
        if (goTo == 2 || goTo == 4 || goTo == 6) {
            vs = true;
        }
        pi.showGameHist(vs);
    }

    public void showTeam(Team t) {
        getTeamInfo().fadeIn(t);
    }

    public boolean showPremiumPromo() {
        int ago = SchnopsnSettingsData.getInstance().lastPremiumPromoSecondsAgo();
        SchnopsnLog.v("PREMIUM PROMO:" + SchnopsnSettingsData.getInstance().isShowPremiumPromo() + " image " + SchnopsnSettingsData.getInstance().getPremiumPromoImage() + " seconds ago " + ago);
        // Needs the promo flag, an image name, and more than 86,400 seconds since the last promo.
        if (SchnopsnSettingsData.getInstance().isShowPremiumPromo() && SchnopsnSettingsData.getInstance().getPremiumPromoImage() != null && ago > 24 * 60 * 60) {
            // Tries the first premium product id, then the second; without either, nothing is
            // shown.
            IAPProduct premium = IAPProduct.findProduct(gameDelegate.getGameListener().getIAPProducts(),
                    "com.schnopsn.premium30");
            if (premium == null)
                premium = IAPProduct.findProduct(gameDelegate.getGameListener().getIAPProducts(),
                        "com.schnopsn.premium360");
            if (premium != null) {
                schnopsnPremiumPromoBox.show("https://promo-images.example/app/img/premium/" + SchnopsnSettingsData.getInstance().getPremiumPromoImage() + ".png", premium);

                // Clears the flag, so later calls return false until it is set again.
                SchnopsnSettingsData.getInstance().setShowPremiumPromo(false);
                return true;
            } else {
                SchnopsnLog.v("Premium Product could not be found!");
            }
        }
        return false;
    }

    /**
     * Decide whether the premium upsell (or renewal prompt) may open, and if so
     * arm it to open right after the forced ad closes.
     *
     * @param interstitialAttempted true when a forced interstitial was shown this turn
     */
    public void maybeShowPremiumUpsell(boolean interstitialAttempted) {
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();

        // Runs only right after a forced interstitial, for users who still see ads, when the offer
        // or a debug flag is enabled.
        if (!interstitialAttempted) return;
        if (!data.isAdEnabled()) return; // already premium - never show an upsell
        if (!data.adfreeOfferEnabled() && !SchnopsnDebug.upsell && !SchnopsnDebug.renew) return;

        // Renewal or upsell is decided first; the gates below use that choice.
        final boolean renew = isPremiumRenewEligible(data);
        // The debug flags bypass the gates for their own variant.
        if (renew ? !SchnopsnDebug.renew : !SchnopsnDebug.upsell) {
            // Renewal prompts scale the gates by the frequency factor.
            long f = renew ? Math.max(1L, data.configPremiumRenewFrequencyFactor()) : 1L;

            // These gates apply unless the debug flag for the chosen variant is set. Example with
            // factor f = 4: 20 required bummerls drop to 5 and a 48 h cooldown to 12 h.
            if (data.configPremiumUpsellAfterAds() <= 0) return;
            if (data.getNumGamesFinished() < data.configPremiumUpsellMinBummerls() / f) return;
            if (data.getNumPremiumUpsellsDismissed() >= data.configPremiumUpsellMaxDismissals()) return;

            long cooldownHours = renew ? data.configPremiumUpsellCooldownHours() : UpsellTestPolicy.cooldownHours(data);
            // Hours to milliseconds, divided by the factor (1 for a plain upsell).
            long cooldownMs = cooldownHours * 3600L * 1000L / f;
            if (System.currentTimeMillis() - data.getLastPremiumUpsellTime() < cooldownMs) return;

            long minAdsBetween = renew ? data.configPremiumUpsellMinAdsBetween() : UpsellTestPolicy.minAdsBetween(data);
            // Example: f = 3, one forced ad since the last upsell and 6 required: (1 + 1) × 3 = 6
            // is not below 6, so the check passes.
            if ((data.getForcedAdsSinceLastPremiumUpsell() + 1L) * f
                    < data.requiredAdsSinceLastPremiumUpsell(minAdsBetween)) return;
        }

        // Nothing is shown here; showPremiumUpsellNow checks again once the forced ad has closed.
        InterstitialManager.getInstance().runAfterForcedAdClosed(new Runnable() {
            @Override
            public void run() {
                showPremiumUpsellNow(renew);
            }
        });
    }

    /**
     * Gate for the renewal prompt: only for a recently expired premium, within
     * the show limit and interval.
     */
    private boolean isPremiumRenewEligible(SchnopsnSettingsData data) {
        if (SchnopsnDebug.renew) return true; // preview: the other gates are bypassed on purpose
        if (!data.premiumRenewEnabled()) return false;
        if (renewPromptedThisSession) return false;
        // A negative value means premium hasn't expired; more than the configured number of days
        // ago is too old.
        long expiredDaysAgo = data.getPremiumExpiredDaysAgo();
        if (expiredDaysAgo < 0) return false;
        if (expiredDaysAgo > data.configPremiumRenewMaxDaysAgo()) return false;
        if (data.getNumPremiumRenewsShown() >= data.configPremiumRenewMaxShows()) return false;
        // The renewal interval is divided by the frequency factor.
        long f = Math.max(1, data.configPremiumRenewFrequencyFactor());
        // Example: a 14-day interval with factor 2 gives 7 days between renewal prompts.
        long renewCooldownMs = data.configPremiumRenewIntervalDays() * 24L * 3600L * 1000L / f;
        if (System.currentTimeMillis() - data.getLastPremiumRenewTime() < renewCooldownMs) return false;
        return true;
    }

    /**
     * Static, so one renewal prompt per process across all menu screen instances.
     */
    private static boolean renewPromptedThisSession = false;

    /**
     * Final check once the forced ad has closed: still the current screen, enough ads this
     * session, still showing ads, and no promo or yes/no box on screen.
     */
    private void showPremiumUpsellNow(boolean renew) {
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        InterstitialManager im = InterstitialManager.getInstance();

        // Do nothing if the user already left this screen.
        {
            // Leaves if another screen now owns the stage.
            Screen s = gameDelegate.getScreen();
            if (!(s instanceof SystemScreen) || !((SystemScreen) s).ownsStage(getStage())) return;
        }

        int adsSession = im.getSessionForcedAdsShown();
        // The debug flags lower the required session ads to 1.
        long afterAds = SchnopsnDebug.upsell || SchnopsnDebug.renew ? 1 // debug override
                : (renew ? data.configPremiumRenewAfterAds() : data.configPremiumUpsellAfterAds());
        if (adsSession < afterAds) return;
        if (!data.isAdEnabled()) return;
        // Never stacked over the premium promo or an open yes/no box.
        if (schnopsnPremiumPromoBox.isVisible()) return; // never shown over the promo
        if (yesNoBox != null && yesNoBox.isVisible()) return;

        // The event fields are filled before the branch, so the renewal and upsell events share
        // them.
        JSONObject ev = new JSONObject();
        ev.put("adsSession", (long) adsSession);
        ev.put("adsSinceLast", data.getForcedAdsSinceLastPremiumUpsell());
        ev.put("adsTotal", data.getNumForcedAdsShownTotal());
        ev.put("showNr", (long) (data.getNumPremiumUpsellsShown() + 1));
        ev.put("dismissed", (long) data.getNumPremiumUpsellsDismissed());
        ev.put("games", (long) data.getNumGamesFinished());
        ev.put("hub", String.valueOf(data.adMediationPlatform()));

        if (renew) {
            // Marked before the offer fetch, so a failed fetch still counts as this session's
            // renewal prompt.
            renewPromptedThisSession = true;
            data.markPremiumRenewShown();
            ev.put("expiredDaysAgo", data.getPremiumExpiredDaysAgo());
            ev.put("renewNr", (long) data.getNumPremiumRenewsShown());
            showPremiumOffer("renew", ev);
        } else {
            // Holdout group of the upsell test never gets the upsell.
            if (!SchnopsnDebug.upsell && UpsellTestPolicy.isHoldout()) {
                UpsellTestPolicy.logHoldout(ev);
                return;
            }
            // Non-holdout users get the upsell card for the "adupsell" placement.
            showPremiumOffer("adupsell", ev);
        }
    }

    /**
     * Fetch and show the premium offer card for the given placement. Logs a
     * no-card event when the card is unsupported or unavailable.
     */
    void showPremiumOffer(final String placement, final JSONObject ev) {
        // ev is shared by all outcomes; reason, variant and the log calls all write into the same
        // object.
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        Runnable noCard = new Runnable() {
            @Override
            public void run() {
                SchnopsnLog.logScreen("PREMIUM_UPSELL_NO_CARD", ev);
            }
        };

        // Clients without custom offer support get no card, except in the debug scene.
        if (!data.supportsCustomOfferV2() && !SchnopsnDebug.sceneAllowed()) {
            ev.put("reason", "unsupported");
            noCard.run();
            return;
        }

        // The card actor must exist before the controller fetches an offer into it.
        addCustomOfferActor();
        // Returns false when no product is available; the callbacks later report shown, bought,
        // dismissed or unavailable.
        boolean fetching = CustomOfferController.getInstance().fetchPremiumUpsell(
                gameDelegate, placement, new CustomOfferController.ClientOfferOutcome() {
                    @Override
                    public void shown() {
                        ev.put("variant", "card");
                        SchnopsnLog.logScreen("PREMIUM_UPSELL_SHOWN", ev);
                    }

                    @Override
                    public void bought(IAPProduct product) {
                        onPremiumUpsellBought(product, placement, "card");
                    }

                    @Override
                    public void dismissed() {
                        onPremiumUpsellDismissed(placement, "card");
                    }
                },
                new MessageManager.ICustomOfferUnavailable() {
                    @Override
                    public void unavailable(String reason) {
                        // Only log while this screen is still the visible one.
                        Screen s = gameDelegate.getScreen();
                        if (!(s instanceof SystemScreen)
                                || !((SystemScreen) s).ownsStage(getStage())) {
                            return;
                        }
                        ev.put("reason", reason == null ? "unavailable" : reason);
                        noCard.run();
                    }
                });

        // A false result logs the missing products and asks for a product refresh, ignoring its
        // errors; the show is not counted.
        if (!fetching) {
            // No IAP products available: log and refresh the product list.
            SchnopsnLog.logScreen("PREMIUM_UPSELL_NO_PRODUCTS", ev);
            try {
                gameDelegate.getGameListener().refreshIAPProducts();
            } catch (Exception e) {
                // Ignored.
            }
            return;
        }
        // Counted once the fetch has started, before the card is actually shown.
        data.markPremiumUpsellShown();
    }

    /**
     * Debug preview: fetch and show the invite friends card.
     *
     * @return the custom offer card actor
     */
    public CustomOfferCard debugShowInviteOffer() {
        // Debug: fetches the invite card by name with the current language and "EUR", with no
        // policy checks.
        addCustomOfferActor();
        CustomOfferController.getInstance().fetchByName(
                "schnopsn_invite_friends_v1",
                TranslationManager.getLanguage(),
                "EUR",
                null,
                null);
        return customOfferCard;
    }

    /**
     * Debug preview: show the premium offer card for a placement without the
     * timing and eligibility gates.
     *
     * @param placement e.g. "adupsell" or "renew"
     * @return the custom offer card actor
     */
    public CustomOfferCard debugShowPremiumOffer(String placement) {
        "renew".equals(placement);
        // Debug: the event carries debug=true, and none of the maybeShowPremiumUpsell gates run.
        JSONObject ev = new JSONObject();
        ev.put("debug", true);
        showPremiumOffer(placement, ev);
        return customOfferCard;
    }

    /**
     * A purchase resets the dismissal count, which is one of the upsell gates.
     */
    private void onPremiumUpsellBought(IAPProduct product, String placement, String variant) {
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        // A purchase clears the dismissal history
        data.resetPremiumUpsellDismissals();
        JSONObject b = new JSONObject();
        b.put("product", product.getProductID());
        b.put("showNr", (long) data.getNumPremiumUpsellsShown());
        b.put("placement", placement);
        b.put("variant", variant);
        SchnopsnLog.logScreen("PREMIUM_UPSELL_BOUGHT", b);
    }

    /**
     * Each dismissal counts toward configPremiumUpsellMaxDismissals, after which
     * maybeShowPremiumUpsell stops offering the plain upsell.
     */
    private void onPremiumUpsellDismissed(String placement, String variant) {
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        data.markPremiumUpsellDismissed();
        JSONObject c = new JSONObject();
        c.put("showNr", (long) data.getNumPremiumUpsellsShown());
        c.put("dismissed", (long) data.getNumPremiumUpsellsDismissed());
        c.put("placement", placement);
        c.put("variant", variant);
        SchnopsnLog.logScreen("PREMIUM_UPSELL_DISMISS", c);
    }

    // ---- Invitation card --------------------------------------------------

    /**
     * Show the server-fed invite card at this moment if {@link InviteCardPolicy}
     * allows it. Blocking UI (ad, dialog, promo, offer card) is passed to the
     * policy as the external reason.
     */
    public void maybeShowInviteCard(final String moment, final int friendCount, boolean adJustShown) {
        // Blocking reason precedence: an ad just shown, then an open yes/no box, the premium
        // promo, and the offer card; null when none applies.
        String external = null;
        if (adJustShown) external = "ad";
        else if (yesNoBox != null && yesNoBox.isVisible()) external = "dialog";
        else if (schnopsnPremiumPromoBox.isVisible()) external = "premium_promo";
        else if (customOfferCard != null && customOfferCard.isVisible()) external = "offer_card";
        // A null placement from the policy means no card at this moment.
        String placement = InviteCardPolicy.evaluate(moment, friendCount, external);
        if (placement == null) return;
        // Snapshot the arm now, so all events of this show report the same arm.
        final String arm = InviteCardPolicy.currentArm();

        // The card actor is created before the fetch so the controller can show into it.
        addCustomOfferActor();
        // Events use the arm and placement captured here; the show and dismiss counters are
        // updated in SchnopsnSettingsData.
        CustomOfferController.getInstance().fetchInviteCard(gameDelegate, placement,
                InviteCardPolicy.group(), new CustomOfferController.ClientOfferOutcome() {
                    @Override
                    public void shown() {
                        SchnopsnSettingsData.getInstance().markInviteCardShown();
                        JSONObject ev = new JSONObject();
                        ev.put("arm", arm);
                        ev.put("placement", placement);
                        ev.put("showNr", (long) SchnopsnSettingsData.getInstance().getNumInviteCardsShown());
                        SchnopsnLog.logScreen("INVITE_CARD_SHOWN", ev);
                    }

                    @Override
                    public void bought(IAPProduct product) {
                        // The invite card is never an IAP.
                    }

                    @Override
                    public void dismissed() {
                        SchnopsnSettingsData.getInstance().markInviteCardDismissed();
                        JSONObject ev = new JSONObject();
                        ev.put("arm", arm);
                        ev.put("placement", placement);
                        ev.put("dismissed", (long) SchnopsnSettingsData.getInstance().getNumInviteCardsDismissed());
                        SchnopsnLog.logScreen("INVITE_CARD_DISMISS", ev);
                    }
                }, new MessageManager.ICustomOfferUnavailable() {
                    @Override
                    public void unavailable(String reason) {
                        JSONObject ev = new JSONObject();
                        ev.put("arm", arm);
                        ev.put("placement", placement);
                        ev.put("reason", reason == null ? "unavailable" : reason);
                        SchnopsnLog.logScreen("INVITE_CARD_UNAVAILABLE", ev);
                    }
                });
    }

    // ---- Account nudge ----------------------------------------------------

    /**
     * Offer account setup to a user without an account once enough games were
     * finished, limited by a maximum show count and a cooldown in days.
     */
    public void maybeShowAccountNudge() {
        // Gates in order: the feature is enabled, there is no account, enough games are finished,
        // the show limit isn't reached, and the cooldown has passed.
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        if (!data.accountNudgeEnabled()) return;
        if (data.isHasAccount()) return; // account exists - nothing to nudge
        if (data.getNumGamesFinished() < data.configAccountNudgeMinGames()) return;
        if (data.getNumAccountNudgesShown() >= data.configAccountNudgeMaxShows()) return;
        // Example: a 3-day cooldown is 259,200,000 ms.
        long cooldownMs = data.configAccountNudgeCooldownDays() * 24L * 3600L * 1000L;
        if (System.currentTimeMillis() - data.getLastAccountNudgeTime() < cooldownMs) return;

        // Counted as shown before the dialog opens; yes opens the online tab of the settings
        // screen, and no only logs.
        data.markAccountNudgeShown();
        JSONObject ev = new JSONObject();
        ev.put("games", data.getNumGamesFinished());
        ev.put("show_nr", data.getNumAccountNudgesShown());
        SchnopsnLog.logScreen("ACCOUNT_NUDGE_SHOWN", ev);

        // Registration lives on the online tab of the settings screen.
        yesNoBox.addBoxTextQueueAndFadeIn(
                TranslationManager.translate("accountNudgeTitle"),
                TranslationManager.translate("accountNudgeText"),
                new InfoBoxListener() {
                    @Override
                    public void yes() {
                        SchnopsnLog.logScreen("ACCOUNT_NUDGE_CLICK");
                        SettingsScreen settingsScreen = new SettingsScreen(gameDelegate);
                        settingsScreen.getSettingsScreenActor().clickOnlineTab();
                        gameDelegate.setScreen(settingsScreen);
                    }

                    @Override
                    public void no() {
                        SchnopsnLog.logScreen("ACCOUNT_NUDGE_DISMISS");
                    }
                }, "accountNudge");
    }
}

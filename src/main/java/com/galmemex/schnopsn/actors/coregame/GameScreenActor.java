/*
 * Runs the table screen of a two-player trick-taking card game, played either against a local
 * engine or online. It lays out the hands, the talon stack, both trick stacks, score panels,
 * buttons and message boxes, and turns drags and taps into plays. Moves arrive from a
 * GameMangerDelegate through the DealerDelegate built in init, and local moves go back out through
 * that same manager. Shared per-deal flags (wasMyTrick, wasClosed, the close and switch markers,
 * the closed points) drive cardWasPlayed, the player-stack listener and showEndRound, and reset
 * clears them for every deal. init must run before any delegate call: offline the constructor runs
 * it at once, online it runs only after afterLogon. Offline engine games are saved by
 * saveGameState and rebuilt by syncGameState, which also rebuilds online games from a server
 * state.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.BillingBox;
import com.galmemex.schnopsn.actors.ui.ChallengeCenter;
import com.galmemex.schnopsn.actors.ui.Chat;
import com.galmemex.schnopsn.actors.ui.CreditLabel;
import com.galmemex.schnopsn.actors.ui.EmojiMessenger;
import com.galmemex.schnopsn.actors.ui.EmojiShopBox;
import com.galmemex.schnopsn.actors.ui.EndGameBox;
import com.galmemex.schnopsn.actors.ui.InfoBoxListener;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.actors.ui.SpeechBalloon;
import com.galmemex.schnopsn.actors.ui.TeamImage;
import com.galmemex.schnopsn.actors.ui.TextButtonBox;
import com.galmemex.schnopsn.actors.ui.TutorialBox;
import com.galmemex.schnopsn.actors.ui.URLImage;
import com.galmemex.schnopsn.actors.ui.YesBox;
import com.galmemex.schnopsn.actors.ui.YesNoBox;
import com.galmemex.schnopsn.ai.BCModelManager;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.BillingBoxRow;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.XMPPBummerlResult;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.model.GameMangerDelegate;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.OnlineScreen;
import com.galmemex.schnopsn.screens.TeamScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class GameScreenActor extends MenuScreenActor {
    /**
     * Set by the first initGameSettings of a new game, so chat.init(opponent) runs only once for
     * this actor, even across rematches.
     */
    private boolean wasOnceInit = false;

    private HandActor myHand;
    private HandActor yourHand;
    private DropActor dropActor;
    private GameMangerDelegate gameMangerDelegate;
    private DealerDelegate dealerDelegate;
    private Vector2 playPos;
    private CardActor myPlayedCard;
    private CardActor yourPlayedCard;
    private PlayerStackActor myStack, yourStack;
    private StackActor stack;
    private Countdown countdown;
    private BonusSymbols myBonus, yourBonus;
    private boolean wasMyTrick;
    private boolean wasClosed;
    private GameScreenActor self;
    private GameViewPlayerInfo myPlayerInfo;
    private GameViewPlayerInfo yourPlayerInfo;
    private EndGameBox endGameBox;
    private BillingBox billingBox;
    private String offlineBillingData;
    /**
     * Per-deal markers that reset clears. isSwitchCardYou stays set from the delegate's switchCard
     * until switchCardListener performs the opponent's swap. The two close flags record which side
     * closed the stack: the stack listener uses them to pick the winner, and checkSwitch uses them
     * to refuse trump swaps.
     */
    private boolean isSwitchCardYou, isCloseStackYou, isCloseStackMe;
    /**
     * The other side's trick score, frozen at the moment of a close: closeStack (the opponent
     * closes) stores my score, and the stack click (my close) stores the opponent's. reset sets
     * both to -1, meaning nobody closed. showEndRound passes them to GameLogic.getWinningPoints
     * and to the billing row.
     */
    private int myClosedPoints, yourClosedPoints;

    // Track currently displayed (possibly corrected) score
    private int confirmedMyBummerlPoints = -1;
    private int confirmedYourBummerlPoints = -1;
    /**
     * A value of -1 in the confirmed scores means no server score has been accepted yet.
     * hasPendingServerRoundResult marks a server round result that arrived before showEndRound,
     * which then applies it. isRoundEndShown tells setServerRoundResult whether to correct the
     * display right away or leave the result pending.
     */
    private boolean hasPendingServerRoundResult;
    private boolean isRoundEndShown;

    private InfoBoxListener endRoundListener;
    private InfoBoxListener endGameListener;
    private InfoBoxListener switchCardListener;
    private InfoBoxListener closeStackListener;
    private InfoBoxListener yourShowCardListener;
    private InfoBoxListener myShowCardListener;
    private InfoBoxListener myFoldCardListener;
    private InfoBoxListener yourFoldCardListener;
    private InfoBoxListener exitListener;
    private InfoBoxListener aiTakeOverListener;
    private InfoBoxListener doubleListener;
    private InfoBoxListener doubleRequestListener;
    private InfoBoxListener resumePauseListener;
    private InfoBoxListener friendRequestListener;
    private CardPool cardPool;
    private Button showCardButton, foldCardButton;
    private Button billingBoxButton;
    private SpeechBalloon speechBalloon;
    private Button doubleButton;
    private CreditLabel creditLabel;
    private Image creditsBgImage;
    private Image tournamentRewardImage; // Tournament reward type image
    private SchnopsnLabel tournamentGameCountLabel; // Tournament game count label

    private TeamImage otherTeamImage;

    private boolean isPause = false;
    private boolean isEndOfGame = false;
    /**
     * layer0 holds the table and its buttons, and layer2 holds the speech balloon, end-game box,
     * tutorial and emoji overlays. layer1 is added but never filled. Because init adds layer2
     * after layer0, layer2 draws above it.
     */
    private SchnopsnActor layer0, layer1, layer2;
    private final TextButtonBox takeoverBox;
    private Chat chat;
    private Button pause;
    private Button infoAiButton;
    private XMPPUser opponent; // only for online
    private XMPPUser offlineOpponent; // only for offline friendly
    private boolean isDeclinedDouble;
    private boolean isTournament;
    private XMPPTournament currentTournament;
    private TutorialBox tutorialBox;
    private Button infoChatButton;
    /**
     * Set by aiTakenOver when the engine plays for a vanished online opponent. While it is set,
     * restartCountdown and setEndPause no longer run the turn timer. initGameSettings clears it
     * for each new game.
     */
    private boolean isAi;

    private YesBox pauseBox;
    private BummerlCounter myCounter, yourCounter;
    private boolean isYourFold;
    /**
     * Set through the delegate's setServerEnd. While it is set, the fold and show listeners send
     * nothing and only log. reset clears it every deal.
     */
    private boolean isServerEnd;
    private Button chatButton;
    /**
     * Written into the offline saved state and cleared by reset. cardWasPlayed works with its own
     * local variable of the same name.
     */
    private boolean isBonusEnd;
    private Button emojiButton;
    private URLImage urlImage;
    // DEBUG BUTTONS
    private Button debugToggleButton;
    private Button debugTeamModeButton;
    private Button debugTeamModeLongButton;
    private boolean debugElementsVisible = false; // Start with debug elements hidden, main game logic controls visibility
    private boolean debugTeamMode = false;

    private SchnopsnLabel time;

    private EmojiMessenger emojiMessenger;
    private EmojiShopBox emojiShop;
    /**
     * Mirrors enableUserControl and disableUserControl. The stack click checks it, and so does the
     * close confirmation, so a close cannot start or complete while my hand is locked.
     */
    private boolean isUserControlEnabled = false;
    /**
     * Remembered by disableEmojis, so that a later emo flag in initGameSettings does not show the
     * emoji button again.
     */
    private boolean isEmojiDisabled = false;
    /**
     * Credit stake from the last new-game payload. 0 means a game without credits. aiTakeOver also
     * reads it to choose the takeover question.
     */
    private int stake;
    /**
     * initGameSettings sets these only when the current tournament is the league tournament of the
     * current season and both teams can be found. isTeams is only ever set to true, never back to
     * false.
     */
    boolean isTeams = false;

    Team myTeam;
    Team otherTeam;

    /**
     * Builds the screen for an online or offline game. Offline, it tells the server that an engine
     * game starts (when logged on), stops polling and calls init at once. Online, it only logs on,
     * and init follows in afterLogon. takeoverBox is final, so it is created here and not in init.
     */
    public GameScreenActor(final GameDelegate gameDelegate, boolean isOffline) {
        super(gameDelegate, SchnopsnSettingsData.getInstance().getBkgnd(), true);

        CardActor.movingCard = null;
        this.isOffline = isOffline;

        takeoverBox = new TextButtonBox(gameDelegate, TranslationManager.translate("aiTakeoverQuestionContinue"), TranslationManager.translate("aiTakeoverQuestionLeave"));
        alignToCenter(takeoverBox);

        if (isOffline) {
            // OFFLINE GAME
            disableBottomElement();
            enableConnectionErrorBox = false;
            if (MessageManager.getInstance().isLoggedOn()) {
                MessageManager.getInstance().sendOfflineGameEnter("AI Level " + SchnopsnSettingsData.getInstance().getAiDifficulty());
                MessageManager.getInstance().sendLeaveAppWithPhoneCall(true, false, true);
                MessageManager.getInstance().stopPolling();
            }
            init();
        } else {
            logon();
        }

        // endGameListener turns this back on just before asking for another tournament game.
        setNewGamePossible(false);
    }

    @Override
    public void afterLogon() {
        super.afterLogon();
        // OFFLINE CASE?
        if (isOffline) {
            SchnopsnLog.i("isOffline after logon return");
            return;
        }
        // ONLINE AFTER LOGON
        init();
    }

    /**
     * Creates every actor and listener, plus the DealerDelegate, and adds them in layer order. The
     * delegate methods use myHand, stack, billingBox and the boxes created here, so init must run
     * once before the manager calls any of them. Offline, it ends by keeping the stored round list
     * and calling initNewGame.
     */
    public void init() {
        SchnopsnLog.i("init GameScreenActor isOffline = " + isOffline);

        if (!isOffline) {
            // MAIN GAME CASE ONLINE
            if (bottomElement != null) {
                bottomElement.setVisible(false);
            }
            if (profileInfo != null) {
                profileInfo.setBummerl(true);
            }
        }

        self = this;
        // Every card actor on the table comes from this pool. reset hands them back through
        // resetAllCards, and syncStack polls new ones.
        cardPool = new CardPool(gameDelegate, 6);

        // The inbound half of the game: the game manager (local engine or server messages) calls
        // these methods and they drive the actors. Outbound moves go the other way, through
        // gameMangerDelegate.
        dealerDelegate = new DealerDelegate() { // MESSAGE TO SELF ACTOR
            @Override
            public void giveUpReplay(boolean timeOut, boolean giveUpMe, int nextMove) {
                SchnopsnLog.iStrange("GameScreenAction.giveUpReplay - SHOULD NOT HAPPEN?!");
            }

            @Override
            public void initRound(final Hand hand, final Card trump, final boolean isMyTurn, final JSONObject payload, final boolean isNewGame, final Hand yourCards) {
                initNewRound();
                loadingBox.fadeOut();
                menuScreenDelegate.getWaitBox().fadeOut();
                myHand.initHandCards(new Hand(hand));
                stack.initTrump(new Card(trump));
                wasMyTrick = isMyTurn;
                if (!wasMyTrick) {
                    disableUserControl();
                    myHand.blockAll();
                    yourHand.toFront();
                } else {
                    myHand.toFront();
                }
                if (payload != null) {
                    if (isNewGame) {
                        initNewGame();
                    }
                    initGameSettings(payload, isNewGame);
                } else {
                    if (isNewGame) {
                        billingBox.reset();
                    }
                    if (offlineOpponent != null) {
                        yourPlayerInfo.updatePlayerInfo(offlineOpponent);
                        endGameBox.getYourImage().update(offlineOpponent);
                        endGameBox.setOpponent(offlineOpponent);
                        billingBox.updateImages(MessageReceiver.getInstance().getMyUser(), offlineOpponent);
                    } else {
                        yourPlayerInfo.updateComputer();
                        endGameBox.getYourImage().updateComputer();
                        billingBox.updateComputer();
                    }
                }
                endGameBox.setNames(myPlayerInfo.getPlayerName(), yourPlayerInfo.getPlayerName());
            }

            @Override
            public void playCard(Card card, Card meldCard) {
                boolean isTop = wasMyTrick;
                if (!isTop) {
                    playPos = dropActor.localToStageCoordinates(dropActor.getCardPos(true));
                }
                if (playPos == null) {
                    SchnopsnLog.iStrange("playPos == null");
                    playPos = dropActor.localToStageCoordinates(dropActor.getCardPos(true));
                }

                Card meldCardCopy = null;
                if (meldCard != null) {
                    meldCardCopy = new Card(meldCard);
                }

                yourHand.playYourCard(new Card(card), meldCardCopy, playPos, isTop, false);
            }

            @Override
            public void syncGame(JSONObject payload) {
                syncGameState(payload);
            }

            @Override
            public void switchCard() {
                SchnopsnLog.i("switch card text");
                isSwitchCardYou = true;
                // With game messages turned off, the swap runs at once through the same listener
                // the message box would have called.
                if (!SchnopsnSettingsData.getInstance().isShowGameMessages()) {
                    switchCardListener.yes();
                    return;
                }
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtTrumpChanged"), TranslationManager.translate("trumpChangedDescription"), "png/ui/message_image/switch", switchCardListener, 1, "GameScreen.trumpChanged");
            }

            @Override
            public void giveStackCards(Card card, Card otherCard) {
                GameScreenActor.this.giveStackCards(card);
            }

            @Override
            public void closeStackMeReplay() {
                SchnopsnLog.iStrange("GameScreenAction.closeStackMeReplay - SHOULD NOT HAPPEN?!");
            }

            @Override
            public void closeStack() {
                // The opponent closed the stack, so my current trick score is frozen in
                // myClosedPoints for the winning-points calculation.
                isCloseStackYou = true;
                myClosedPoints = myStack.getScore();
                SchnopsnLog.i("is your close with my points " + myClosedPoints);
                if (!SchnopsnSettingsData.getInstance().isShowGameMessages()) {
                    closeStackListener.yes();
                    return;
                }
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("zudrehMessageTitle"), TranslationManager.translate("zudrehMessage"), "png/ui/message_image/close", closeStackListener, 1, "GameScreen.zudrehMessage");
            }

            @Override
            public void showCards(Hand hand) {
                // The opponent shows their hand. When the message is confirmed,
                // yourShowCardListener hides the hand again and fades their trick stack back in.
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtOppShowsCards"), TranslationManager.translate("oppShowsCardsDescription"), yourShowCardListener, 1, "GameScreen.oppShowCards");
                showYourCards(hand, null);
            }

            @Override
            public void foldYourHand(Hand hand) {
                // The opponent folded. My input and timer stop, queued boxes and running
                // animations are cleared, and their hand is revealed. Confirming the message runs
                // yourFoldCardListener, which ends the deal as my win with isFold set.
                isYourFold = true;
                disableUserControl();
                clearAllActionsAndEmptyMessageQueue();
                countdown.disableCountdown();
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtFoldHandTitle"), TranslationManager.translate("wonMessageFold"), "png/ui/message_image/fold", yourFoldCardListener, 1, "GameScreen.foldYourHand");
                yourHand.showCards(hand, yourPlayedCard);
                yourStack.addAction(Actions.fadeOut(0.1f));
            }

            @Override
            public void chat(String text) {
                // Nothing happens while the chat is already open. Otherwise an incoming line goes
                // to the speech balloon during play, but opens the full chat once the game has
                // ended.
                if (!chat.isVisible()) {
                    if (isEndOfGame) {
                        chat.fadeIn();
                    } else {
                        speechBalloon.setText(text);
                    }
                }
            }

            @Override
            public void startPause() {
                // A pause started by the opponent. The isPause check ignores a repeat while the
                // game is already paused.
                if (!isPause) {
                    setStartPause(false);
                }
            }

            @Override
            public void succeededStartPause(long left) {
                showResumeBox();
                if (left <= 0) {
                    pause.setVisible(false);
                }
            }

            @Override
            public void endPause() {
                if (isPause) {
                    setEndPause(false);
                }
            }

            @Override
            public void foldMyHand(Hand yourHandData) {
                SchnopsnLog.i("fold my hand");
                clearAllActionsAndEmptyMessageQueue();
                disableUserControl();

                RunAction runAction = new RunAction() {
                    @Override
                    public void run() {
                        showEndRound(false, true);
                    }
                };

                addAction(Actions.sequence(Actions.delay(Globals.DT), runAction));

                setFoldShowVisible(false);
            }

            @Override
            public void endGame() {
                showEndGame();
                // Refresh challenge card
                if (!isOffline && MessageManager.getInstance().isLoggedOn()) {
                    // The finished online bummerl counts for the daily challenge; AI test games do not.
                    XMPPBummerlResult br = MessageReceiver.getInstance().getLastBummerlResult();
                    if (!br.isAiTestGame()) {
                        ChallengeCenter.onGameCompleted(br.getScoreMe() > br.getScoreOpponent());
                    }
                    Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							Timer.schedule(new Timer.Task() {
                                @Override
                                public void run() {
                                    try {
                                        ChallengeCenter.refreshChallengeCard();
                                    } catch (Exception e) {
                                        SchnopsnLog.e("Failed to refresh challenge card after game end: " + SchnopsnUtils.stackTraceToString(e));
                                    }
                                }
							}, 0.5f);
						}
					});
                }
            }

            @Override
            public void aiTakeOver(boolean abortOption, boolean giveUp) {
                if (opponent != null) {
                    RealtimeManager.getInstance().removeEmojiListener();

                    aiTakenOver();

                    String titleText = TranslationManager.translate("connectionLostPart", opponent.getName());
                    if (giveUp) {
                        titleText = TranslationManager.translate("giveUpPart", opponent.getName());
                    }

                    if (abortOption) {
                        String answerText = "aiTakeoverQuestion";
                        if (stake > 0) {
                            answerText = "aiTakeoverQuestionCredits";
                        }
                        if (giveUp) {
                            answerText = "aiTakeoverQuestionGiveUp";
                        }
                        if (isTournament) {
                            answerText = "aiTakeoverQuestionTournament";
                        }


                        takeoverBox.addBoxTextQueueAndFadeIn(titleText, TranslationManager.translate(answerText), aiTakeOverListener, "GameScreen.aiTakeover");
                    }
                } else {
                    SchnopsnLog.iStrange("AI Takeover without opponent");
                }
            }

            @Override
            public int getMyPoints() {
                return myStack.getScore();
            }

            @Override
            public int getYourPoints() {
                return yourStack.getScore();
            }

            @Override
            public void doubleStakeRequest() {
                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtDoubleStakeTitle"), TranslationManager.translate("txtDoubleStakeOpponentRequestText", opponent.getName(), creditLabel.getNum(), 2 * creditLabel.getNum()), doubleRequestListener, "GameScreen.doubleStakeRequest");
            }

            @Override
            public void doubleStakeAccepted(int newStake) {
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtDoubleStakeTitle"), TranslationManager.translate("txtDoubleStakeResponseAcceptText", opponent.getName(), creditLabel.getNum(), 2 * creditLabel.getNum(), 2 * creditLabel.getNum()), null, 1, "GameScreen.doubleStakeAccepted");
                creditLabel.initLabel(newStake, -1);
                updateCreditLabelPosition();
                doubleButton.setVisible(false);
            }

            @Override
            public void doubleStakeDeclined() {
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtDoubleStakeTitle"), TranslationManager.translate("txtDoubleStakeResponseDeclineText", opponent.getName()), null, 1, "GameScreen.doubleStakeDeclined");
                isDeclinedDouble = true;
                doubleButton.setVisible(false);
            }

            @Override
            public void enableChat(boolean isEnabled) {
                if (!isEnabled) {
                    disableEmojis();
                    self.disableChat(true);
                } else {
                    enableEmojis();
                    self.enableChat();
                }
            }

            @Override
            public void friendRequest() {
                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("addfriendRequestTitle"), TranslationManager.translate("addfriendAnswerText", opponent.getName()), friendRequestListener, "GameScreen.friendRequest");
            }

            @Override
            public void declinedFriend() {
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("addfriendRequestTitle"), TranslationManager.translate("addfriendDeclinedText", opponent.getName()), null, 1, "GameScreen.friendDeclined");
            }

            @Override
            public void acceptedFriend() {
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("addfriendRequestTitle"), TranslationManager.translate("addfriendConfirmedText", opponent.getName()), null, 1, "GameScreen.friendAccepted");
            }

            @Override
            public Hand getMyHand() {
                return myHand.getHand();
            }

            @Override
            public boolean getIsMyTurn() {
                return wasMyTrick;
            }

            @Override
            public int getMyScore() {
                return myStack.getScore();
            }

            @Override
            public int getYourScore() {
                return yourStack.getScore();
            }

            @Override
            public int getMyBummerlScore() {
                return myPlayerInfo.getPointNum();
            }

            @Override
            public int getYourBummerlScore() {
                return yourPlayerInfo.getPointNum();
            }

            @Override
            public LinkedList<Card> getMyPlayedCards() {
                return myStack.getCards();
            }

            @Override
            public LinkedList<Card> getYourPlayedCards() {
                return yourStack.getCards();
            }

            @Override
            public void setPoints(int myPoints, int yourPoints) {
                // Reject the score if neither value is higher and at least one is lower than confirmed.
                if (isStaleServerScore(myPoints, yourPoints)) {
                    SchnopsnLog.v("EROU ignoring stale server score " + myPoints + ":" + yourPoints
                            + " (confirmed " + confirmedMyBummerlPoints + ":" + confirmedYourBummerlPoints + ")");
                    return;
                }
                confirmedMyBummerlPoints = myPoints;
                confirmedYourBummerlPoints = yourPoints;
                myPlayerInfo.setPoints(myPoints);
                yourPlayerInfo.setPoints(yourPoints);
            }

            @Override
            public void setServerRoundResult(int myPoints, int yourPoints) {
                if (isStaleServerScore(myPoints, yourPoints)) {
                    SchnopsnLog.v("EROU ignoring stale server round result " + myPoints + ":" + yourPoints
                            + " (confirmed " + confirmedMyBummerlPoints + ":" + confirmedYourBummerlPoints + ")");
                    return;
                }

                confirmedMyBummerlPoints = myPoints;
                confirmedYourBummerlPoints = yourPoints;

                if (isRoundEndShown) {
                    SchnopsnLog.v("EROU late server round result " + myPoints + ":" + yourPoints
                            + ", correcting displayed score");
                    hasPendingServerRoundResult = false;
                    myPlayerInfo.setPoints(myPoints);
                    yourPlayerInfo.setPoints(yourPoints);
                    billingBox.setLastMyScore(myPoints);
                    billingBox.setLastYourScore(yourPoints);
                } else {
                    hasPendingServerRoundResult = true;
                }
            }

            @Override
            public void setServerEnd() {
                isServerEnd = true;
            }
        };

        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        // Confirming the pause box ends the pause locally and tells the manager, since isMe is
        // true.
        resumePauseListener = new InfoBoxListener() { // MESSAGE TO PAUSED ACTOR
            @Override
            public void yes() {
                setEndPause(true);
            }
        };

        infoChatButton = getAssetManager().getButton("png/ui/button_home_chat_up", "png/ui/button_home_chat_down");
        infoChatButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                chat.fadeIn();
            }
        });
        pauseBox = new YesBox(gameDelegate);
        // Places the chat button 50 units right of the pause box's yes button, centred on its
        // height.
        infoChatButton.setPosition(pauseBox.getYesButton().getX() + pauseBox.getYesButton().getWidth() + 50, pauseBox.getYesButton().getY() + pauseBox.getYesButton().getHeight() / 2f, Align.left);
        pauseBox.addActor(infoChatButton);
        pauseBox.setPosition(getWidthH(), getHeightH(), Align.center);

        // Callbacks from my own hand actor. Drops go to checkDrop; dealing and the opening hand
        // hand the turn to me or to the opponent.
        myHand = new HandActor(gameDelegate, true, cardPool, new CardListener() {
            @Override
            public void wasMoved(CardActor card, boolean isPanMove) {
                checkDrop(card, isPanMove);
            }

            @Override
            public void wasDealt() {
                gameMangerDelegate.actionDone("was dealt", false);
                playPos = null;
                if (!wasMyTrick) {
                    getYourPlayCard(null, null, false);
                    myHand.blockAll();
                } else {
                    enableUserControl();
                }
            }

            @Override
            public void cardsWereInit() {
                saveGameState();
                gameMangerDelegate.actionDone("cards init", false);
                if (wasMyTrick) {
                    enableUserControl();
                } else {
                    getYourPlayCard(null, null, false);
                }
            }

            @Override
            public void cardWasSwitched() {/* NOT NEEDED */}

            @SuppressWarnings("EmptyMethod")
            @Override
            public void cardsWereHidden() {/* NOT NEEDED */}

            @Override
            public void pan(CardActor card) { // is still touched
                checkSwitch(card, false);
                if (wasMyTrick) {
                    myHand.checkMeld(card, !SchnopsnSettingsData.getInstance().isAutoAnnounce());
                }
            }

            @Override
            public void preDoubleTap() {
                disableUserControl();
            }

            @Override
            public void doubleTap(CardActor cardActor) {
                if ((wasMyTrick && cardActor.getCard().getSuit() == stack.getTrumpSuit() && cardActor.getCard().getRank() == 4 && !wasClosed)) {
                    myHand.enableSwitch(cardActor, false);
                    cardActor.moveCardToPos(stack.localToStageCoordinates(new Vector2(stack.getWidthH(), stack.getHeightH())));
                } else {
                    if (wasMyTrick) {
                        myHand.checkMeld(cardActor, false);
                    }
                    cardActor.moveCardToPos(dropActor.localToStageCoordinates(dropActor.getCardPos(yourPlayedCard == null)));
                }
            }
        });

        yourHand = new HandActor(gameDelegate, false, cardPool, new CardListener() {
            @Override
            public void wasMoved(CardActor actor, boolean isPanMove) {
                SchnopsnLog.i(512, "your card hash = " + actor.hashCode());
                cardWasPlayed(null, actor);
            }

            @Override
            public void cardsWereInit() {/* NOT NEEDED */}

            @Override
            public void cardWasSwitched() {
                gameMangerDelegate.actionDone("card switched", false);
                getYourPlayCard(null, null, false);
            }

            @Override
            public void wasDealt() {/* NOT NEEDED */}

            @Override
            public void pan(CardActor card) {/* NOT NEEDED */}

            @Override
            public void cardsWereHidden() {
                gameMangerDelegate.actionDone("showed cards", false);
            }

            @Override
            public void preDoubleTap() {/* NOT NEEDED */}

            @Override
            public void doubleTap(CardActor cardActor) {/* NOT NEEDED */}
        });
        // The opponent's hand never takes touches.
        yourHand.setTouchable(Touchable.disabled);

        dropActor = new DropActor() {
            @Override
            public void dropCardsFinish(CardActor myCard, CardActor yourCard) {
                SchnopsnLog.i("drop2 myCard = " + (myCard == null) + ", yourCard = " + (yourCard == null));
                if (wasMyTrick) {
                    myStack.addCards(myCard, yourCard);
                } else {
                    yourStack.addCards(myCard, yourCard);
                }
            }
        };

        stack = new StackActor(gameDelegate) {
            @Override
            public void lastCardWasTaken() {
                wasClosed = true;
            }

            @Override
            public void wasClicked() {
                if (!isUserControlEnabled) return;
                SchnopsnLog.i("stack wasClicked");
                if (wasMyTrick) {
                    setPanCardToNull(true);
                    SchnopsnLog.i("is my close");
                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("zudrehMessageTitle"), TranslationManager.translate("zudrehquestMessage"), "png/ui/message_image/close", closeStackListener, 2, "GameScreen.stackWasClicked");
                    isCloseStackMe = true;
                    yourClosedPoints = yourStack.getScore();
                }
            }

            @Override
            public void stackWasClosed() {
                if (!wasMyTrick) {
                    getYourPlayCard(null, null, false);
                    gameMangerDelegate.actionDone("close stack", false);
                }
            }
        };

        PlayerStackListener playerStackListener = new PlayerStackListener() {
            @Override
            public void done() {
                SchnopsnLog.i(512, "werzeu points me = " + myStack.getScore() + ", you = " + yourStack.getScore());
                if (isEnd()) {
                    if (wasClosed) {
                        if (isCloseStackMe) {
                            showEndRound(myStack.getScore() >= 66, false);
                        } else if (isCloseStackYou) {
                            showEndRound(yourStack.getScore() < 66, false);
                        } else {
                            showEndRound(wasMyTrick, false);
                        }
                    } else {
                        showEndRound(wasMyTrick, false);
                    }
                } else {
                    stackDone();
                    // The next player's hand is brought to the front. After a close, my hand stays
                    // blocked until the opponent's lead arrives.
                    if (wasMyTrick) {
                        myHand.toFront();
                    } else {
                        if (wasClosed) {
                            myHand.blockAll();
                        }
                        yourHand.toFront();
                    }
                }
            }
        };
        myStack = new PlayerStackActor(playerStackListener, gameDelegate, true);
        myStack.initLabel(gameDelegate);

        yourStack = new PlayerStackActor(playerStackListener, gameDelegate, false);
        yourStack.setTouchable(Touchable.disabled);

        float pad = 16;

        myStack.setPosition(getWidth() - pad / 4, pad, Align.bottomRight);
        myHand.setPosition(pad / 4f, pad / 8f);

        myPlayerInfo = new GameViewPlayerInfo(gameDelegate, profileImageListener, !isOffline);
        yourPlayerInfo = new GameViewPlayerInfo(gameDelegate, profileImageListener, !isOffline);

        float y = 0f;
        float yourPlayerInfoY = 0f;

        if (Globals.isSmall()) {
            yourStack.setPosition(-120, getHeight() + 19, Align.topLeft);
            yourHand.setPosition(yourStack.getX() + yourStack.getWidth(), getHeight() - 125, Align.bottomLeft);
            myHand.setY(-6f);
            // y is the midpoint between the top of my hand and the opponent's stack, and the
            // opponent's info box sits pad*5/4 above it. Example: my hand tops out at 300 and the
            // stack is at 900, so y is 600, yourPlayerInfoY is 620, and the box base is 612 on
            // small screens or 595 on large ones.
            y = (yourStack.getY() - (myHand.getY() + myHand.getHeight())) / 2f + (myHand.getY() + myHand.getHeight());
            yourPlayerInfoY = y + pad * 5f / 4f;
            yourPlayerInfo.setPosition(4.5f * pad, yourPlayerInfoY - 8, Align.bottomLeft);
        } else {
            yourHand.setPosition(pad, getHeight() - 100, Align.bottomLeft);
            yourStack.setPosition(-140, yourHand.getY() + 32, Align.topLeft);
            myHand.setY(-12f);
            y = (yourStack.getY() - (myHand.getY() + myHand.getHeight())) / 2f + (myHand.getY() + myHand.getHeight());
            yourPlayerInfoY = y + pad * 5f / 4f;
            yourPlayerInfo.setPosition(4.5f * pad, yourPlayerInfoY - 25, Align.bottomLeft);
        }

        alignToTop(yourPlayerInfo, myPlayerInfo, pad * 3f / 2f);

        float dy = 50;
        // The drop area fills the gap between the two hands minus dy. It is half the screen wide
        // and shifted 2% of the width left of centre.
        dropActor.setSize(getWidth() * 0.5f, yourHand.getY() - (myHand.getY() + myHand.getHeight()) - dy);
        dropActor.setPosition(getWidthH() - getWidth() * 0.02f, myHand.getY() + myHand.getHeight() + dy, Align.bottom);

        stack.setPosition(getWidth() - pad, dropActor.getY() + dropActor.getHeightH() + 15, Align.right);

        closeStackListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (isCloseStackMe && !isUserControlEnabled) {
                    SchnopsnLog.i(512, "close ignored - countdown already played a card");
                    isCloseStackMe = false;
                    return;
                }
                if (!wasClosed && stack.getTrump() != null) {
                    stack.toFront();
                    stack.close();
                    wasClosed = true;
                    if (isCloseStackMe) {
                        gameMangerDelegate.sendCloseStack();
                        restartCountdown();
                    }
                } else {
                    SchnopsnLog.i("STRANGEOCCURENCE: close should not be possible is closed = " + wasClosed + " is trump = " + (stack.getTrump() != null));
                }
            }

            @Override
            public void no() {
                super.no();
                if (isCloseStackMe) {
                    isCloseStackMe = false;
                }
            }
        };

        myPlayerInfo.updatePlayerInfoMe();
        foldCardButton = gameDelegate.getAssetManager().getButton("png/ui/button_fold_up",
                "png/ui/button_fold_down");
        // The fold button hangs 10 units below the top of my hand; on small screens it is raised
        // by 15.
        float foldButtonY = myHand.getY() + myHand.getHeight() - 10 - foldCardButton.getHeight();
        if (Globals.isSmall()) {
            foldButtonY += 15;
        }
        foldCardButton.setPosition(myHand.getWidth() + 20, foldButtonY, Align.topLeft);
        foldCardButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Sends any card still held back to the hand before the dialog opens. The other
                // buttons do the same.
                setPanCardToNull(true);
                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtFoldHandTitle"), TranslationManager.translate("txtFoldHandText"), "png/ui/message_image/fold", myFoldCardListener, 2, "GameScreen.foldCard");
            }
        });

        showCardButton = gameDelegate.getAssetManager().getButton("png/ui/button_show_up", "png/ui/button_show_down");
        alignToTop(foldCardButton, showCardButton, 20);
        showCardButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                setPanCardToNull(true);
                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtShowHandTitle"), TranslationManager.translate("txtShowHandText"), myShowCardListener, 2, "GameScreen.showCard");
            }
        });

        billingBoxButton = gameDelegate.getAssetManager().getButton("png/ui/button_roundlist_up", "png/ui/button_roundlist_down");
        billingBoxButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                billingBox.fadeIn(false, false);
            }
        });
        alignToBottom(billingBoxButton, foldCardButton, 10);

        // Show Card Button Usage (invisible in offline or AI test games)
        if (isOffline || MessageReceiver.getInstance().isAiTestGameActive()) {
            showCardButton.setVisible(false);
        }

        Button exit = getAssetManager().getButton("png/ui/button_small_exit_up", "png/ui/button_small_exit_down");
        exit.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y, Align.topRight);
        exit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                triggerExit();
            }
        });

        pause = getAssetManager().getButton("png/ui/button_pause_up", "png/ui/button_pause_down");
        pause.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setPanCardToNull(true);
                if (!isPause) {
                    setStartPause(true);
                }
            }
        });

        // AI Test Mode - hide pause button (no pause in AI tests)
        boolean isAiTestActive = MessageReceiver.getInstance().isAiTestGameActive();
        // Friendly Match Mode - hide pause button (no pause in friendly games)
        boolean isFriendlyActive = MessageReceiver.getInstance().isFriendlyGameActive();

        if (isOffline || isAiTestActive || isFriendlyActive) {
            pause.setVisible(false);
        }

        // Small screens stack the buttons leftwards. Large screens stack them vertically, with
        // pause left of exit.
        if (Globals.isSmall()) {
            // SMALL SCREEN
            alignToLeft(billingBoxButton, showCardButton, Globals.EXIT_PAD_X);
            alignToLeft(foldCardButton, pause, Globals.EXIT_PAD_X);
        } else {
            alignToBottom(showCardButton, foldCardButton, Globals.EXIT_PAD_X);
            alignToTop(foldCardButton, billingBoxButton, Globals.EXIT_PAD_X);

            alignToRight(pause, exit, Globals.EXIT_PAD_X);
        }

        // Friendly Match Info Banner
        if (isFriendlyActive) {
            // Friendly games hide pause, so this info button takes its size and place.
            infoAiButton = getAssetManager().getButton("png/ui/button_aitest_info_up", "png/ui/button_aitest_info_down");
            infoAiButton.setSize(pause.getWidth(), pause.getHeight());
            infoAiButton.setPosition(pause.getX(), pause.getY());
            infoAiButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    setPanCardToNull(true);
                    yesBox.addBoxTextQueueAndFadeIn(
                        TranslationManager.translate("txtFriendlyGameTitle"),
                        TranslationManager.translate("txtFriendlyGameInfo"),
                        null, 1, "GameScreen.friendlyInfo");
                }
            });
        }

        // AI Test Mode Info Banner (replaces pause button)
        if (isAiTestActive) {
            infoAiButton = getAssetManager().getButton("png/ui/button_aitest_info_up", "png/ui/button_aitest_info_down");
            infoAiButton.setSize(pause.getWidth(), pause.getHeight());
            infoAiButton.setPosition(pause.getX(), pause.getY());
            infoAiButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    setPanCardToNull(true);
                    yesBox.addBoxTextQueueAndFadeIn(
                        "Experimentelle KI",
                        "Spiele Online gegen unserer aktuell beste experimentelle Schnopsn KI - erhalte 20 Credits für einen Sieg gegen diese KI - keine Zeitlimit, keine ELO. Zählt nicht für die täglichen Herausforderungen.",
                        null, 1, "GameScreen.aiTestInfo");
                }
            });
        }

        chatButton = getAssetManager().getButton("png/ui/button_home_chat_up", "png/ui/button_home_chat_down");

        chatButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                chat.fadeIn();
            }
        });

        // Chat Button Usage (invisible in offline or AI test games)
        if (isOffline || MessageReceiver.getInstance().isAiTestGameActive()) {
            chatButton.setVisible(false);
        }

        // MESSAGE BOXES

        yesNoBox = new YesNoBox(gameDelegate);
        yesNoBox.setZIndex(2);

        alignToCenter(yesNoBox);
        // Performs the opponent's trump swap after the message. Their trump-suit card from the
        // hand is turned face up and exchanged with the stack trump. The old trump joins their
        // hand without a card value, so it stays hidden. My own swap happens directly in
        // checkDrop, so the else branch only logs.
        switchCardListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (isSwitchCardYou) {
                    SchnopsnLog.i("is your switch");
                    CardActor switchCard = yourHand.getYourSwitchCard(stack.getTrumpSuit());
                    yourHand.toFront();
                    stack.toFront();
                    switchCard.toFront();
                    switchCard.turnToFront();
                    CardActor oldTrumpCard = stack.switchTrumpCard(switchCard);
                    oldTrumpCard.setCard(null);
                    yourHand.addTrumpCard(oldTrumpCard, false, false);
                    yourHand.toFront();
                    isSwitchCardYou = false;
                } else {
                    SchnopsnLog.i("is my switch");
                }
            }
        };
        yesBox = new YesBox(gameDelegate);
        alignToCenter(yesBox);

        speechBalloon = new SpeechBalloon(gameDelegate) {
            @Override
            public void clickedSpeechBalloon() {
                chat.fadeIn();
            }
        };
        // The balloon hangs 50 units below the top edge of the opponent's info box.
        speechBalloon.setPosition(60, yourPlayerInfo.getY() + yourPlayerInfo.getHeight() - 50, Align.bottomLeft);

        doubleButton = gameDelegate.getAssetManager().getButton("png/ui/button_double_up", "png/ui/button_double_down");
        doubleButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setPanCardToNull(true);
                // The request text shows the current stake and its double, for example 100 and
                // 200.
                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtDoubleStakeTitle"), TranslationManager.translate("txtDoubleStakeRequestText", opponent.getName(), creditLabel.getNum(), 2 * creditLabel.getNum()), doubleListener, "GameScreen.doubleRequest");
            }
        });

        doubleButton.setVisible(false);

        doubleListener = new InfoBoxListener() {
            @Override
            public void yes() {
                // Sends the current stake; the doubled value only arrives later through
                // doubleStakeAccepted.
                gameMangerDelegate.sendDouble(creditLabel.getNum());
            }
        };

        doubleRequestListener = new InfoBoxListener() {
            @Override
            public void yes() {
                // Accepting doubles the displayed stake locally (100 becomes 200), then
                // repositions the label and the double button. Declining only hides the button and
                // answers the server.
                isDeclinedDouble = false;
                doubleButton.setVisible(false);
                MessageManager.getInstance().sendDoubleStakeResponseAccept(creditLabel.getNum(), 2 * creditLabel.getNum());
                creditLabel.initLabel(2 * creditLabel.getNum(), -1);
                updateCreditLabelPosition();
                updateDoublePosition();
            }

            @Override
            public void no() {
                doubleButton.setVisible(false);
                MessageManager.getInstance().sendDoubleStakeResponseDecline();
            }
        };

        yourBonus = new BonusSymbols(gameDelegate);
        // The opponent's meld symbols sit 60 below their hand, and mine 60 above my hand, at the
        // same x.
        yourBonus.setPosition(getWidth() - 600, yourHand.getY() - 60, Align.topLeft);
        myBonus = new BonusSymbols(gameDelegate);
        myBonus.setPosition(yourBonus.getX(), myHand.getY() + myHand.getHeight() + 60, Align.bottomLeft);

        creditLabel = new CreditLabel(gameDelegate, Globals.F_MEDIUM, Globals.C_DARK);
        creditLabel.setVisible(false);
        
        // Position double button
        updateDoublePosition();

        // Credit background image
        creditsBgImage = gameDelegate.getAssetManager().getImage("png/ui/gameplay_creditsBg");
        creditsBgImage.setVisible(false);

        // Tournament icon for tournament games
        tournamentRewardImage = gameDelegate.getAssetManager().getImage("png/ui/tournament");
        tournamentRewardImage.setVisible(false);

        // Tournament game count label
        tournamentGameCountLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_DARK);
        tournamentGameCountLabel.setColor(Globals.C_DARK);
        tournamentGameCountLabel.setAlignment(Align.right);
        tournamentGameCountLabel.setVisible(false);

        otherTeamImage = new TeamImage(gameDelegate, 120, 120, null);
        otherTeamImage.initNameLabelMedium(Color.WHITE);
        otherTeamImage.setNameLimit(24);
        otherTeamImage.hide();
        otherTeamImage.setPosition(yourPlayerInfo.getX() + 750f, yourPlayerInfo.getY() + 60f, Align.center);
        otherTeamImage.getLabel().setPosition(otherTeamImage.getX(), otherTeamImage.getY() - 20f, Align.center);

        countdown = new Countdown(gameDelegate) {
            @Override
            public void countdownEnd() {
                disableUserControl();
                SchnopsnLog.i("play countdown card");
                if (isCloseStackMe && yesNoBox.isShowing("GameScreen.stackWasClicked")) {
                    SchnopsnLog.i(512, "countdown ended while close dialog open - dismissing it");
                    isCloseStackMe = false;
                    yesNoBox.fadeOut();
                }
                if (CardActor.lastTouchActor != null) {
                    CardActor.lastTouchActor.moveToCardPos();
                    myHand.moveBackMeldCard(CardActor.lastTouchActor);
                    CardActor.lastTouchActor.touchUp(false);
                }
                myHand.disableSwitch();
                setPanCardToNull(true);
                myHand.playRandomCard(dropActor.localToStageCoordinates(dropActor.getCardPos(yourPlayedCard == null)));
            }
        };
        // The timer is centred horizontally at the stack's mid height.
        countdown.setPosition(getWidthH(), stack.getY() + stack.getHeight() / 2f, Align.center);

        endGameBox = new EndGameBox(gameDelegate, isOffline, false, menuScreenDelegate) {
            @Override
            public void onChat() {
                chat.fadeIn();
            }
        };
        endGameBox.getMyImage().updateMe();
        alignToCenter(endGameBox);
        endGameBox.fadeOut();

        // The full-size layers take no touches themselves, so only their children can be hit and
        // taps elsewhere reach the actors behind them.
        layer0 = new SchnopsnActor(gameDelegate);
        layer0.setTouchable(Touchable.childrenOnly);
        layer0.setSize(getWidth(), getHeight());
        layer1 = new SchnopsnActor(gameDelegate);
        layer1.setTouchable(Touchable.childrenOnly);
        layer1.setSize(getWidth(), getHeight());
        layer2 = new SchnopsnActor(gameDelegate);
        layer2.setTouchable(Touchable.childrenOnly);
        layer2.setSize(getWidth(), getHeight());

        endRoundListener = new InfoBoxListener() { // MESSAGE ACTOR FOR BILLING BOX
            // Runs when the billing box is confirmed after a deal. Online, a wait box covers the
            // time until the server answers. A new deal starts while both players are below 7
            // points; otherwise the end of the match is sent. Example: 6:5 starts another deal,
            // and 7:5 ends the match.
            @Override
            public void yes() {
                if (!isOffline) {
                    menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyWaitNewGame"));
                }
                gameMangerDelegate.actionDone("end round " + myPlayerInfo.getPointNum() + ":" + yourPlayerInfo.getPointNum(), true);
                if (myPlayerInfo.getPointNum() < 7 && yourPlayerInfo.getPointNum() < 7) {
                    gameMangerDelegate.initRound();
                } else {
                    gameMangerDelegate.sendEndGame();
                }
            }
        };

        endGameListener = new InfoBoxListener() {
            // Play again. Offline, a fresh match starts after an interstitial attempt. Online, a
            // tournament game requests its next game; a friendly or AI-test rematch is sent
            // directly; any other game opens the invite box. Without an inviteBox the rematch is
            // only logged.
            @Override
            public void yes() {
                billingBox.reset();
                SchnopsnLog.i("on end game yes");
                if (isOffline) {
                    // OFFLINE RESTART
                    InterstitialManager.getInstance().showInterstitial("END_GAME_OFFLINE_CONTINUE");
                    initNewGame();
                    gameMangerDelegate.initGame();
                } else {
                    if (isTournament) {
                        SchnopsnLog.logScreen("TOURNAMENT_AGAIN");
                        setNewGamePossible(true);
                        // ONLINE PLAY AGAIN - TOURNAMENT
                        MessageManager.getInstance().sendTournamentPlay(MessageReceiver.getInstance().getCurrentTournament());
                        menuScreenDelegate.fadeInLoadingBox();
                    } else if (opponent != null && inviteBox != null) {
                        SchnopsnLog.logScreen("ONLINE_REVANCHE");
                        // ONLINE PLAY AGAIN with same opponent
                        XMPPBummerlResult lastBr = MessageReceiver.getInstance().getLastBummerlResult();
                        if (lastBr != null && lastBr.isFriendlyGame()) {
                            // Friendly game revanche - no card selection needed
                            MessageManager.getInstance().sendMatchChallenge(opponent, true, 0, true);
                            menuScreenDelegate.fadeInChallengeWaitingBox(opponent);
                        } else if (lastBr != null && lastBr.isAiTestGame()) {
                            InterstitialManager.getInstance().showInterstitial("END_GAME_AI_REVANCHE");
                            // AI TEST revanche - no card selection needed
                            MessageManager.getInstance().sendAiRevanche(opponent);
                            menuScreenDelegate.fadeInChallengeWaitingBox(opponent);
                        } else {
                            inviteBox.fadeIn(opponent, true);
                        }
                    } else if (opponent != null) {
                        SchnopsnLog.e("Cannot show rematch invite: inviteBox is null");
                    }
                }
            }

            @Override
            public void no() {
                if (isOffline) {
                    // BACK TO MAIN FROM OFFLINE
                    boolean bShown = InterstitialManager.getInstance().showInterstitial("OFFLINE_BACK_HOME");
                    offlineBackToHome(bShown);
                } else {
                    // ONLINE TO MAIN MENU
                    goToOnlineScreen("END_GAME_LISTENER_NO");
                }
            }
        };
        endGameBox.setInfoBoxListener(endGameListener);

        // opponent is assigned only in initGameSettings, and the box's images are refreshed there
        // through updateImages.
        billingBox = new BillingBox(gameDelegate, MessageReceiver.getInstance().getMyUser(), opponent, endRoundListener, !isOffline, billingBoxButton);
        alignToCenter(billingBox);
        addActor(billingBox);
        billingBox.toFront();

        yourShowCardListener = new InfoBoxListener() {
            // Hides the opponent's revealed hand and fades their trick stack back in after one
            // Globals.DT.
            @Override
            public void yes() {
                yourHand.hideCards(yourPlayedCard);
                yourStack.addAction(Actions.sequence(Actions.delay(Globals.DT), Actions.fadeIn(0.1f)));
            }
        };
        myFoldCardListener = new InfoBoxListener() {
            // A fold is only sent while the server has not ended the deal. The end of the round
            // then arrives through foldMyHand.
            @Override
            public void yes() {
                if (!isServerEnd) {
                    gameMangerDelegate.foldCards(myHand.getHand()); // send message to host
                } else {
                    SchnopsnLog.i("not possible server end");
                }
            }
        };
        myShowCardListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (!isServerEnd) {
                    gameMangerDelegate.showCards(myHand.getHand());
                    showCardButton.setVisible(false);
                } else {
                    SchnopsnLog.i("not possible server end");
                }
            }
        };
        yourFoldCardListener = new InfoBoxListener() {
            @Override
            public void yes() {
                showEndRound(true, true);
            }
        };
        exitListener = new InfoBoxListener() {
            // Leaving offline goes home after an interstitial attempt. Leaving online first gives
            // the game up to the server and removes the emoji listener.
            @Override
            public void yes() {
                if (isOffline) {
                    SchnopsnLog.logScreen("OFFLINE_BACK_HOME");
                    // BACK TO MAIN FROM OFFLINE
                    boolean bShown = InterstitialManager.getInstance().showInterstitial("OFFLINE_BACK_HOME");
                    offlineBackToHome(bShown);
                } else {
                    // ONLINE GIVING UP
                    MessageManager.getInstance().giveUp();
                    RealtimeManager.getInstance().removeEmojiListener();
                    goToOnlineScreen("EXIT_GIVEUP");
                }
            }
        };

        aiTakeOverListener = new InfoBoxListener() {
            // Declining to continue after the takeover gives up and leaves. Yes keeps the game
            // running against the engine and does nothing else.
            @Override
            public void no() {
                MessageManager.getInstance().giveUp();
                goToOnlineScreen("EXIT_AI_TAKEOVER");
            }

            @Override
            public void yes() {
                super.yes();
            }
        };
        friendRequestListener = new InfoBoxListener() {
            @Override
            public void yes() {
                MessageManager.getInstance().sendFriendAnswer(opponent.getId(), true);
            }

            @Override
            public void no() {
                MessageManager.getInstance().sendFriendAnswer(opponent.getId(), false);
            }
        };

        // Turning the chat off or on from inside the chat also hides or shows the emojis.
        chat = new Chat(gameDelegate, profileImageListener, menuScreenDelegate) {
            @Override
            public void disableChat() {
                disableEmojis();
            }

            @Override
            public void enableChat() {
                enableEmojis();
            }
        };

        chat.enableFontCacheDraw();
        chat.addDisableButton();
        chat.setGameChat(true);
        chat.setFadeOutOthers(false);
        chat.initBackgroundGame();

        tutorialBox = new TutorialBox(gameDelegate);
        tutorialBox.setPosition(getWidthH(), getHeightH(), Align.center);

        chat.fadeOut();
        alignToCenter(chat);
        // The chat background is drawn at 80% opacity over the table.
        chat.getBg().getColor().a = 0.8f;


        emojiButton = gameDelegate.getAssetManager().getButton("png/ui/button_emojis_up",
                "png/ui/button_emojis_down",
                "png/ui/button_emojis_down");
        emojiButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The emoji button is a toggle: checked opens the emoji bar, unchecked closes it.
                if (emojiButton.isChecked()) {
                    emojiMessenger.fadeInEmojiBar();
                } else {
                    emojiMessenger.fadeOutEmojiBar();
                }
            }
        });

        if (!Globals.isSmall()) {
            alignToRight(chatButton, pause, Globals.EXIT_PAD_X);
            alignToRight(emojiButton, chatButton, Globals.EXIT_PAD_X);
        } else {
            alignToRight(chatButton, exit, 8);
            alignToRight(emojiButton, chatButton, 8);
        }
        myCounter = new BummerlCounter(gameDelegate);
        yourCounter = new BummerlCounter(gameDelegate);

        myCounter.setPosition(myHand.getX() + myHand.getWidth() - 25, myHand.getY() + myHand.getHeight() - 15, Align.bottomRight);
        yourCounter.setPosition(yourHand.getX() + yourHand.getWidth() - 25, yourHand.getY() + 35, Align.topRight);

        // The bummerl counters are always created but only added when the setting is on.
        if (SchnopsnSettingsData.getInstance().isShowBummerlCounter()) {
            layer0.addActor(myCounter);
            layer0.addActor(yourCounter);
        }

        layer0.addActor(myBonus);
        layer0.addActor(yourBonus);

        // Children draw in the order added, so the credit background lies under the number, badge
        // and game count.
        layer0.addActor(creditsBgImage); // Background first
        layer0.addActor(creditLabel); // Then text
        layer0.addActor(tournamentRewardImage); // Then tournament icon
        layer0.addActor(tournamentGameCountLabel); // Then game count label
        layer0.addActor(otherTeamImage);
        layer0.addActor(otherTeamImage.getLabel());

        time = gameDelegate.getAssetManager().getVerySmallLabelWhite();
        time.setFontScale(0.665f);
        time.setPosition(getWidth() - 30, 5);
        time.setAlignment(Align.bottomRight);

        // The time line is shown only with HTTP debugging on and a non-clean debug build.
        if (SchnopsnSettingsData.getInstance().isHttpDebug() && !SchnopsnDebug.clean) {
            layer0.addActor(time);
        }

        // ADD ACTORS

        layer0.addActor(yourPlayerInfo);
        layer0.addActor(myPlayerInfo);

        layer0.addActor(myStack);
        layer0.addActor(yourStack);
        layer0.addActor(dropActor);
        layer0.addActor(stack);
        layer0.addActor(yourHand);
        layer0.addActor(myHand);

        myHand.enableFontCacheDraw();
        stack.enableFontCacheDraw();
        yourHand.enableFontCacheDraw();
        myStack.enableFontCacheDraw();
        yourStack.enableFontCacheDraw();

        layer0.addActor(showCardButton);
        layer0.addActor(foldCardButton);
        layer0.addActor(billingBoxButton);
        layer0.addActor(doubleButton);
        layer0.addActor(exit);
        layer0.addActor(chatButton);
        layer0.addActor(pause);
        if (infoAiButton != null) {
            layer0.addActor(infoAiButton);
        }

        layer2.addActor(speechBalloon);
        layer2.addActor(endGameBox);
        layer2.addActor(tutorialBox);

        // The emoji bar and shop exist only in online games. disableEmojis and enableEmojis use
        // emojiMessenger, so they belong to the online path.
        if (!isOffline) {
            layer0.addActor(emojiButton);
            emojiMessenger = new EmojiMessenger(gameDelegate) {
                @Override
                public void fadeInEmojiShop(String emojiPackage) {
                    emojiShop.updateEmoji(emojiPackage);
                    emojiShop.fadeIn();
                }
            };

            emojiMessenger.fadeOutEmojiBar();
            layer2.addActor(emojiMessenger);
            emojiMessenger.setVisible(true);

            emojiShop = new EmojiShopBox(gameDelegate, menuScreenDelegate) {
                @Override
                public void succeededPurchase() {
                    super.succeededPurchase();
                    // Update Emoji Count
                    emojiMessenger.updateAllCount();
                }
            };
            layer2.addActor(emojiShop);
            alignToCenter(emojiShop);
        }


        addActor(takeoverBox);
        addActor(yesBox);
        addActor(yesNoBox);
        addActor(layer0);
        addActor(layer1);
        addActor(layer2);
        addActor(pauseBox);
        addActor(chat);

        // The turn timer is added only online. Offline, the stored round list is stashed before
        // initNewGame clears the billing box.
        if (!isOffline) {
            addActor(countdown);
        } else {
            // The stored round list is kept for a restored game, since initNewGame empties it.
            offlineBillingData = SchnopsnSettingsData.getInstance().getBillingBoxData();
            initNewGame();
        }

        setBackRoot(new LinkedList<>(Arrays.asList(layer2, this)));
    }

    /**
     * Drops the reference to the card under the finger. With bMoveBack, the card is first sent
     * back to its hand slot, so a half-dragged card does not stay where it was left when a dialog
     * opens.
     */
    private void setPanCardToNull(boolean bMoveBack) {
        if (bMoveBack && CardActor.lastTouchActor != null) {
            CardActor.lastTouchActor.moveToCardPos();
        }
        CardActor.lastTouchActor = null;
    }

    /**
     * enableUserControl passes 2, so the tutorial stops after two melds announced by hand, which
     * checkDrop counts.
     */
    private void checkTutorial(int showCount) {
        // Show the bonus tutorial on my turn with auto-announce off while holding a bonus card
        if (wasMyTrick && !SchnopsnSettingsData.getInstance().isAutoAnnounce() && SchnopsnSettingsData.getInstance().getNumBonusWasDone() < showCount && myHand.hasBonusCard()) {
            SchnopsnLog.logScreen("TUTORIAL_BONUS_SHOWN");
            tutorialBox.showBonusTutorial();
        }
    }

    /**
     * Counts every finished session, but logs ONBOARDING_COMPLETE only the first time, tagged with
     * the mode passed in.
     */
    private void trackGameSessionFinished(String mode) {
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        data.addNumGamesFinished();
        if (!data.isOnboardingCompleteLogged()) {
            data.setOnboardingCompleteLogged(true);
            JSONObject ev = new JSONObject();
            ev.put("mode", mode);
            SchnopsnLog.logScreen("ONBOARDING_COMPLETE", ev);
        }
    }

    /**
     * Leaves an online game: records the session, tries an interstitial, confirms logon, then
     * picks the next screen. The team screen is for the team tournament, and the tournament screen
     * (with results when the tournament is known) for other tournaments. The home screen is used
     * when the game started there, and that flag is cleared. Otherwise the online screen opens.
     * Its menu actor then gets the account and invite prompts, and the upsell only if an ad was
     * shown and no premium promo appeared.
     */
    private void goToOnlineScreen(String reason) {
        trackGameSessionFinished("online");
        boolean bShown = InterstitialManager.getInstance().showInterstitial(reason);
        SchnopsnLog.v("Confirm goToOnlineScreen");

        MessageManager.getInstance().confirmLogon();

        MenuScreenActor ma = null;
        if  (isTournament) {
            if (currentTournament != null &&
                SchnopsnSettingsData.getInstance().getTeamTournament() != null &&
                currentTournament.getId() == SchnopsnSettingsData.getInstance().getTeamTournament()) {
                // WE ARE IN A TEAM TOURNAMENT
                SchnopsnLog.v("This is a Team Tournament!");
                MessageManager.getInstance().sendTeamStatus();
                TeamScreen ts = new TeamScreen(gameDelegate);


                gameDelegate.setScreen(ts);
                ma = ts.getMenuScreenActor();
            } else { // Its not a team tournament!
                TournamentScreen sc = new TournamentScreen(gameDelegate);
                if (currentTournament != null) {
                    SchnopsnLog.v("Showing Tournament Result!");
                    gameDelegate.setScreen(sc);
                    sc.getTournamentScreenActor().showTournamentInfo(currentTournament);
                } else {
                    gameDelegate.setScreen(sc);
                }
                ma = sc.getMenuScreenActor();
            }
        } else if (SchnopsnSettingsData.getInstance().isGameFromHomeScreen()) {
            // Reset the flag
            SchnopsnSettingsData.getInstance().setGameFromHomeScreen(false);
            HomeScreen hs = new HomeScreen(gameDelegate);
            gameDelegate.setScreen(hs);
            ma = hs.getMenuScreenActor();
        } else {
            // Default behavior for all other cases - go to OnlineScreen
            OnlineScreen os = new OnlineScreen(gameDelegate, false);
            gameDelegate.setScreen(os);

            ma = os.getMenuScreenActor();


        }
        if (bShown && ma != null && !ma.showPremiumPromo()) {
            ma.maybeShowPremiumUpsell(true);
        }
        if (ma != null) {
            ma.maybeShowAccountNudge();
            ma.maybeShowInviteCard("game_end", -1, bShown);
        }
    }

    /**
     * isOpponent true hides the chat's disable button, and false shows it. The text field is
     * blocked in both cases.
     */
    private void disableChat(boolean isOpponent) {
        chat.setDisableButtonVisible(!isOpponent);
        chat.disableTextField(false);
    }

    private void enableChat() {
        chat.setDisableButtonVisible(true);
        chat.enableTextField(false);
    }

    /**
     * Reveals the opponent's hand and fades their trick stack. A given runAction runs after one
     * Globals.DT.
     */
    public void showYourCards(Hand yourHandData, RunAction runAction) {
        yourHand.showCards(yourHandData, yourPlayedCard);
        yourStack.addAction(Actions.fadeOut(0.1f));
        if (runAction != null) {
            addAction(Actions.sequence(Actions.delay(Globals.DT), runAction));
        }
    }

    /**
     * With isMe true, the manager is asked first, and the resume box appears when
     * succeededStartPause comes back. With false, the opponent paused, so the box shows at once.
     * In both cases isPause is set now.
     */
    private void setStartPause(boolean isMe) {
        isPause = true;
        if (isMe) {
            gameMangerDelegate.startPause();
        } else {
            showResumeBox();
        }
    }

    private void showResumeBox() {
        countdown.disableCountdown();
        pauseBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("btTextPause"), TranslationManager.translate("txtContinueOption"), resumePauseListener, 0, "GameScreen.resume");
    }

    private void setEndPause(boolean isMe) {
        pauseBox.fadeOut();
        if (!isAi) {
            if (wasMyTrick && myPlayedCard == null) {
                restartCountdown();
                countdown.enableCountdown();
            }
        }
        isPause = false;
        if (isMe) {
            gameMangerDelegate.endPause();
        }
    }

    /**
     * Continues after a trick has landed. While the stack is open, the manager deals the next
     * stack cards, which arrive in giveStackCards. Once it is closed nothing is drawn, so the
     * trick winner plays next directly. The offline state is saved after every trick.
     */
    private void stackDone() {
        if (!wasClosed) {
            SchnopsnLog.i("stack done closed");
            gameMangerDelegate.getMyStackCard();
        } else if (wasMyTrick) {
            SchnopsnLog.i("stack done wasMyTrick");
            enableUserControl();
        } else {
            SchnopsnLog.i("stack done not wasMyTrick");
            disableUserControl();
            getYourPlayCard(null, null, false);
        }
        saveGameState();
        gameMangerDelegate.actionDone("stack done", false);
    }

    /**
     * myCard becomes my face-up card holding myCardData, and yourCard a face-down card for the
     * opponent. If the card data or my actor is null, nothing is added.
     */
    private void giveStackCards(CardActor myCard, CardActor yourCard, Card myCardData) {
        if (myCardData == null || myCard == null) {
            SchnopsnLog.iStrange("giveStackCards: myCardData is null");
            return;
        }
        myCard.initCard(myCardData);
        myCard.turnToFront();
        yourCard.turnToBack();
        myHand.addMyCard(myCard, true);
        yourHand.addYourCard(yourCard);
    }

    public DealerDelegate getDealerDelegate() {
        return dealerDelegate;
    }

    /**
     * A non-null user marks an offline friendly game. initRound then shows this user instead of
     * the computer, and saveGameState skips saving.
     */
    public void setOfflineOpponent(XMPPUser offlineOpponent) {
        this.offlineOpponent = offlineOpponent;
        endGameBox.setFriendlyGame(offlineOpponent != null);
    }

    /**
     * Must be set before any deal starts, because almost every flow calls it. For a restored
     * offline game, the billing box reloads its stored rows with computer images.
     */
    public void setGameMangerDelegate(GameMangerDelegate gameMangerDelegate) {
        this.gameMangerDelegate = gameMangerDelegate;
        if (isOffline && gameMangerDelegate.isRestore()) {
            billingBox.updateComputer();
            billingBox.recall();
        }
    }

    /**
     * Handles a released card of mine. Input is locked first and turned back on wherever the card
     * stays in my hand or the turn stays mine. After the opponent folded, the drop is ignored. A
     * card other than the last one touched goes back. Then a trump swap is tried, and then a play
     * onto the drop area. A drop outside the area sends the card and its meld back.
     */
    private void checkDrop(final CardActor card, boolean wasPanMove) { // CALLED IN CARDACTOR -> MESSAGE TO SELF ACTOR
        SchnopsnLog.i(512, "check drop");
        disableUserControl();
        if (isYourFold)
            return;

        if (card != CardActor.lastTouchActor) {
            enableUserControl();
            SchnopsnLog.i("is not last touch card!");
            card.moveToCardPos();
            myHand.moveBackMeldCard(card);
            return;
        }
        setPanCardToNull(false);

        // ######## IS SWITCH ######

        if (!myHand.isSwitch()) {
            // A swap missed while dragging is checked again at the drop. If auto switch turns it
            // on here, that is logged as an event.
            checkSwitch(card, true);
            if (myHand.isSwitch() && SchnopsnSettingsData.getInstance().isAutoSwitch()) {
                SchnopsnLog.event("AUTO_SWITCH_CORRECTED", null);
            }
        }

        // My trump swap: the dropped card replaces the stack trump and the old trump joins my
        // hand. The manager is told and my timer restarts. It is still my turn, so input stays on.
        if (myHand.isSwitch()) {
            enableUserControl();
            myHand.toFront();
            stack.toFront();
            SchnopsnLog.i(512, "check drop is switch");
            // TRUMP HAS SWITCHED!!!!
            myHand.removeCard(card);
            CardActor newHandCard = stack.switchTrumpCard(card);
            myHand.addTrumpCard(newHandCard, true, false);
            myHand.disableSwitch();
            gameMangerDelegate.sendSwitch(card.getCard());
            restartCountdown();
            return;
        }

        // ###### NORMAL OPERATION #######

        SchnopsnLog.i(512, "check drop no switch");
        myHand.disableSwitch();
        playPos = getHitPos(card, dropActor, true);
        if (playPos != null) {

            // Only a drag, not a double tap, earns countdown.rewardTimer.
            if (wasPanMove) {
                countdown.rewardTimer();
            }
            cardWasPlayed(card, null);

            // TUTORIAL
            if (card.hasMeldCard() && !SchnopsnSettingsData.getInstance().isAutoAnnounce()) {
                SchnopsnSettingsData.getInstance().addNumBonusWasDone();
                if (SchnopsnSettingsData.getInstance().getNumBonusWasDone() <= 2) {
                    SchnopsnLog.logScreen("TUTORIAL_BONUS_DONE");
                }
            }
        } else {
            enableUserControl();
            card.moveToCardPos();
            myHand.moveBackMeldCard(card);
        }
    }

    private void checkSwitch(CardActor actor, boolean logPosition) {
        if (!isCloseStackMe && !isCloseStackYou && stack.getTrump() != null && wasMyTrick && actor.getCard().getRank() == 4 && actor.getCard().getSuit() == stack.getTrumpSuit() && (SchnopsnSettingsData.getInstance().isAutoSwitch() || getHitPos(actor, stack, logPosition) != null)) {
            myHand.enableSwitch(actor, true);
        } else {
            myHand.disableSwitch();
        }
    }

    /**
     * Does nothing after an engine takeover or before the countdown exists.
     */
    public void restartCountdown() {
        if (!isAi && countdown != null) {
            countdown.restartTimer();
        }
    }

    /**
     * The central trick step, called with myCard from checkDrop or with yourCard from the
     * opponent's hand. A meld that reaches 66 ends the deal at once. With one card on the table,
     * the other side must answer: after my lead the opponent's card is requested, after theirs my
     * hand is enabled. With both cards down, the trick is judged, my answer is sent, the cards
     * move to the winner, and both played-card slots are cleared.
     */
    public void cardWasPlayed(CardActor myCard, CardActor yourCard) { // CALLED FROM YOUR HAND AND MYHAND METHOD
        restartCountdown();

        // If this was my last card, fold and show are hidden.
        if (myCard != null && myHand.getHand().getCards().size() == 1) {
            setFoldShowVisible(false);
        }

        // More than five cards in hand: request a fresh state from the server
        if (!isOffline && myHand.getHand().getCards().size() > 5) {
            SchnopsnLog.v("SIXCARDS - Requesting State right away!");
            MessageManager.getInstance().sendBummerlState("SIXCARDS");
        }

        boolean isBonusEnd = false;

        if (myCard != null) {
            // With auto announce on, the meld is detected here at play time instead of while
            // dragging.
            if (SchnopsnSettingsData.getInstance().isAutoAnnounce() && wasMyTrick) {
                myHand.checkMeld(myCard, false);
            }

            SchnopsnLog.i("myCard.getCard = " + myCard.getCard());
            SchnopsnLog.i(512, "meld card = " + myCard.getMeldCard() + " autoAnnounce" + SchnopsnSettingsData.getInstance().isAutoAnnounce());
            getRandomCardSound();
            myPlayedCard = myCard;
            yourHand.toFront();
            if (myPlayedCard.getMeldCard() != null) {
                myBonus.addBonus(myPlayedCard.getCard(), stack.getTrumpSuit(), true);
                isBonusEnd = checkBonusEnd(myStack, myCard);
            }
        }
        if (yourCard != null) {
            SchnopsnLog.i("yourCard.getCard = " + yourCard.getCard());
            SchnopsnLog.i(512, "meld card = " + yourCard.getMeldCard());
            getRandomCardSound();
            yourPlayedCard = yourCard;
            myHand.toFront();
            if (yourPlayedCard.getMeldCard() != null) {
                yourBonus.addBonus(yourPlayedCard.getCard(), stack.getTrumpSuit(), true);
                isBonusEnd = checkBonusEnd(yourStack, yourCard);
            }
        }

        if (isBonusEnd) {
            // When my meld ends the deal, my card is still passed to the manager with isBonusEnd
            // true. A winning meld by the opponent needs no request.
            final boolean isMyWin = myCard != null;
            if (isMyWin) {
                getYourPlayCard(myCard.getCard(), myCard.getMeldCard().getCard(), true);
                SchnopsnLog.v("Bonus end, new Score Gotten set to false");
            }
            showEndRound(isMyWin, false);
            disableUserControl();
        } else if (myPlayedCard != null && yourPlayedCard == null) {
            CardActor myMeldCard = myPlayedCard.getMeldCard();
            Card myMeldCardData = null;
            if (myMeldCard != null) {
                myMeldCardData = myMeldCard.getCard();
            }
            getYourPlayCard(myPlayedCard.getCard(), myMeldCardData, false);
        } else if (myPlayedCard == null && yourPlayedCard != null) {
            enableUserControl();
            if (wasClosed) {
                // After a close, blockSuit restricts my hand based on the led card and the trump
                // suit. Before a close, every card is playable.
                myHand.blockSuit(yourPlayedCard.getCard().getSuit(), yourPlayedCard.getCard().getRank(), stack.getTrumpSuit());
            } else {
                myHand.unblockAll();
            }

        } else if (myPlayedCard != null && yourPlayedCard != null) {
            gameMangerDelegate.notReadyForAction("Two Cards Played");
            if (!wasMyTrick) {
                gameMangerDelegate.sendMyPlayCard(myPlayedCard.getCard());
            }
            yourHand.moveBackMeldCard(yourPlayedCard);
            myHand.moveBackMeldCard(myPlayedCard);
            boolean isMyTrick = isMyTrick(myPlayedCard.getCard(), yourPlayedCard.getCard());
            SchnopsnLog.i(512, "is my trick = " + isMyTrick);
            if (!wasMyTrick) {
                if (isMyTrick) {
                    getAssetManager().playSound("sounds/play_card_human_wintrick.mp3", 1, false);
                } else {
                    getAssetManager().playSound("sounds/play_card_human_losetrick.mp3", 1, false);
                }
            } else {
                if (!isMyTrick) {
                    getAssetManager().playSound("sounds/play_card_ai_wintrick.mp3", 1, false);
                } else {
                    getAssetManager().playSound("sounds/play_card_ai_losetrick.mp3", 1, false);
                }
            }
            dropActor.toFront();
            dropActor.addCards(myPlayedCard, yourPlayedCard, wasMyTrick);
            // From here on wasMyTrick names the trick winner, who leads next. dropCardsFinish and
            // the stack listener read this new value.
            wasMyTrick = isMyTrick;

            myHand.removeCard(myPlayedCard);
            yourHand.removeCard(yourPlayedCard);
            myPlayedCard = null;
            yourPlayedCard = null;
            // After a close the hands are rearranged to close the gaps.
            if (wasClosed) {
                myHand.rearrangeCards(true);
                yourHand.rearrangeCards(true);
            }
            myHand.unblockAll();
        }
    }

    /**
     * Math.random()*4, truncated, gives 0 to 3, each choosing one of four sounds with equal
     * chance; 3 falls into the else branch.
     */
    public void getRandomCardSound() {
        int num = (int) (Math.random() * 4);
        if (num == 0) {
            getAssetManager().playSound("sounds/play_card_human_wintrick.mp3", 1, false);
        } else if (num == 1) {
            getAssetManager().playSound("sounds/play_card_human_losetrick.mp3", 1, false);
        } else if (num == 2) {
            getAssetManager().playSound("sounds/play_card_ai_wintrick.mp3", 1, false);
        } else {
            getAssetManager().playSound("sounds/play_card_ai_losetrick.mp3", 1, false);
        }
    }

    /**
     * The deal is over when my hand is empty or either trick stack has reached 66.
     */
    private boolean isEnd() {
        if (myHand.isEnd()) return true;
        return myStack.getScore() >= 66 || yourStack.getScore() >= 66;
    }

    /**
     * Adds 40 to the given stack for a meld in the trump suit, otherwise 20, and reports whether
     * that stack now has 66. Example: 30 points plus a trump-suit meld gives 70 and ends the deal.
     */
    private boolean checkBonusEnd(PlayerStackActor stackActor, CardActor bonusCard) {
        if (bonusCard.getMeldCard() != null) {
            if (bonusCard.getMeldCard().getCard().getSuit() == stack.getTrumpSuit()) {
                stackActor.addBonus(40);
            } else {
                stackActor.addBonus(20);
            }
        }
        return stackActor.getScore() >= 66;
    }

    private void giveStackCards(Card myCard) {
        if (myCard != null) {
            // Ignore the deal if the card is already in my hand, to avoid a duplicate card.
            for (Card c : myHand.getHand().getCards()) {
                if (c != null && c.isEqualValue(myCard)) {
                    SchnopsnLog.iStrange("giveStackCards already in hand: " + myCard.getCardString() + " ignoring deal");
                    return;
                }
            }
            CardActor firstCard = stack.takeCard();
            CardActor secondCard = stack.takeCard();
            if (wasMyTrick) {
                giveStackCards(firstCard, secondCard, myCard);
            } else {
                giveStackCards(secondCard, firstCard, myCard);
            }
        } else {
            SchnopsnLog.iStrange("giveStackCards: myCard is null!");
        }
    }

    /**
     * Gives me the turn: my hand takes touches, the stack's children become clickable, the timer
     * runs, and the message manager is told it is my turn. The tutorial check runs first.
     */
    public void enableUserControl() { // ENABLE HAND OF CARD
        SchnopsnLog.i(32, "enableUserControl");
        isUserControlEnabled = true;
        checkTutorial(2);
        countdown.enableCountdown();
        myHand.setTouchable(Touchable.enabled);
        stack.setTouchable(Touchable.childrenOnly);
        MessageManager.getInstance().setMyTurn(true);
        myHand.toFront();
        SchnopsnLog.i(32, "stack touchable = " + stack.getTouchable());
    }

    /**
     * Takes the turn away in the reverse way; the stack becomes untouchable so a close cannot be
     * started.
     */
    public void disableUserControl() { // DISABLE HAND OF CARD
        SchnopsnLog.i(32, "disableUserControl");
        isUserControlEnabled = false;
        countdown.disableCountdown();
        myHand.setTouchable(Touchable.disabled);
        stack.setTouchable(Touchable.disabled);
        MessageManager.getInstance().setMyTurn(false);
        SchnopsnLog.i(32, "stack touchable = " + stack.getTouchable());
    }

    public boolean isMyTrick(Card myCard, Card yourCard) {
        if (wasMyTrick) {
            return isCard0Trick(myCard, yourCard);
        } else {
            return !isCard0Trick(yourCard, myCard);
        }
    }

    /**
     * The trump suit and the close state go into the comparison, because after a close the trick
     * rules differ in GameLogic.
     */
    private boolean isCard0Trick(Card card0, Card card1) {
        return GameLogic.isCard0Trick(card0, card1, stack.getTrumpSuit(), wasClosed);
    }

    /**
     * Returns true when the incoming server score is not newer than the confirmed one:
     * neither player has more points and at least one player has fewer.
     */
    private boolean isStaleServerScore(int myPoints, int yourPoints) {
        if (confirmedMyBummerlPoints < 0) {
            // Nothing confirmed yet — never stale
            return false;
        }
        // Example: with 4:3 confirmed, 4:2 is stale, while 5:2 and 4:3 are not.
        return myPoints <= confirmedMyBummerlPoints
                && yourPoints <= confirmedYourBummerlPoints
                && (myPoints < confirmedMyBummerlPoints || yourPoints < confirmedYourBummerlPoints);
    }

    /**
     * Ends a deal. A pending server round result sets the points when one exists. Online, if the
     * shown points already differ from the billing box's last recorded ones, the server has
     * updated them and nothing is added. Otherwise the winner gets GameLogic.getWinningPoints from
     * the loser's trick score and the close points. The billing box then records the row, is saved
     * offline, and opens; confirming it runs endRoundListener.
     */
    public void showEndRound(boolean isMyWin, boolean isFold) {
        // OFFLINE DEBUG - Show rest cards
        if (isOffline && SchnopsnSettingsData.getInstance().isShowRestCards()) {
            Hand restCards = gameMangerDelegate.getRestCards();
            showYourCards(restCards, null);
        } else {
            clearAllActionsAndEmptyMessageQueue(); // THIS REMOVES ALL UPCOMING ACTIONS ON THE GAMESCREEN WHICH ARE NOT BEING ADDED
        }

        SchnopsnLog.i("EROU is my win = " + isMyWin + " lastMyScore " + billingBox.getLastMyScore() + " lastYourScore" + billingBox.getLastYourScore() + " myScore " + myPlayerInfo.getPointNum() + " yourScore" + yourPlayerInfo.getPointNum());
        countdown.disableCountdown();

        // Set before the pending check, so a server result arriving later corrects the display
        // instead of waiting.
        isRoundEndShown = true;

        if (!isOffline && hasPendingServerRoundResult) {
            SchnopsnLog.v("EROU applying server round result " + confirmedMyBummerlPoints + ":" + confirmedYourBummerlPoints);
            hasPendingServerRoundResult = false;
            myPlayerInfo.setPoints(confirmedMyBummerlPoints);
            yourPlayerInfo.setPoints(confirmedYourBummerlPoints);
        } else if (!isOffline && (billingBox.getLastMyScore() != myPlayerInfo.getPointNum() || billingBox.getLastYourScore() != yourPlayerInfo.getPointNum())) {
            SchnopsnLog.v("EROU Not adding points - probably already updated by server!");
        } else {
            SchnopsnLog.v("EROU Score is prev Score, adding score");
            if (isMyWin) {
                myPlayerInfo.addPoints(GameLogic.getWinningPoints(yourStack.getScore(), yourClosedPoints, myClosedPoints));
            } else {
                yourPlayerInfo.addPoints(GameLogic.getWinningPoints(myStack.getScore(), myClosedPoints, yourClosedPoints));
            }

            // SCHNOPSN_DEBUG: end the offline bummerl after this single deal
            if (isOffline && SchnopsnDebug.shortGame) {
                // SCHNOPSN_DEBUG: when winGame is set alongside shortGame,
                // the local player always comes out as the bummerl winner
                // regardless of who actually won this deal.
                boolean forcedWin = SchnopsnDebug.winGame;
                SchnopsnLog.v("SCHNOPSN_DEBUG shortGame: ending the offline Bummerl after one deal"
                        + (forcedWin ? " (winGame: local player wins)" : ""));
                if (!isMyWin && !forcedWin) {
                    yourPlayerInfo.setPoints(7);
                } else {
                    myPlayerInfo.setPoints(7);
                }
            }
        }

        // isFold is passed twice, once paired with my loss and once with my win, so the row marks
        // which side folded.
        billingBox.update(myStack.getScore(), yourStack.getScore(), myPlayerInfo.getPointNum(), yourPlayerInfo.getPointNum(), isCloseStackMe, isCloseStackYou, !isMyWin && isFold, isMyWin && isFold, isMyWin, myClosedPoints, yourClosedPoints);

        if (isOffline) {
            billingBox.save();
        }
        billingBox.fadeIn(true, true);
    }

    /**
     * Opens the end-of-match box; offline it gets both scores and the engine's game history when
     * available. It logs the result, clears the confirmed server scores so the next match starts
     * unguarded, and, for engine games, deletes the saved offline state.
     */
    public void showEndGame() {
        if (isOffline) {
            String gameHistory = null;
            try {
                JSONObject managerState = gameMangerDelegate.getManagerGameState();
                if (managerState != null && managerState.has("gamehist")) {
                    gameHistory = managerState.getString("gamehist");
                }
            } catch (Throwable ignored) {
            }
            endGameBox.fadeInOffline(myPlayerInfo.getPointNum(), yourPlayerInfo.getPointNum(), gameHistory);
        } else {
            menuScreenDelegate.getWaitBox().fadeOut();
            endGameBox.fadeInOnline(); // FADEIN IS ALWAYS VISIBLE
            countdown.disableCountdown();
        }

        isEndOfGame = true;
        endGameBox.fadeIn(); // FADEIN STRICHLISTE
        SchnopsnSettingsData.getInstance().saveLastGameEnd(); // save last game end

        // Log the end-of-game result.
        try {
            JSONObject r = new JSONObject();
            r.put("online", !isOffline);
            r.put("myPoints", myPlayerInfo.getPointNum());
            r.put("yourPoints", yourPlayerInfo.getPointNum());
            r.put("won", myPlayerInfo.getPointNum() > yourPlayerInfo.getPointNum());
            r.put("adFarAway", InterstitialManager.getInstance().isAdFarAway());
            SchnopsnLog.logScreen("GAME_RESULT_SHOWN", r);
        } catch (Exception ignored) {
        }

        confirmedMyBummerlPoints = -1;
        confirmedYourBummerlPoints = -1;
        hasPendingServerRoundResult = false;
        gameMangerDelegate.actionDone("end game", true);

        if (isOffline && offlineOpponent == null) {
            SchnopsnSettingsData.getInstance().setGameState(null);
        }
    }

    /**
     * Fold follows the flag everywhere. Show only changes online outside AI test games, where it
     * exists.
     */
    public void setFoldShowVisible(boolean isVisible) {
        foldCardButton.setVisible(isVisible);
        if (!isOffline && !MessageReceiver.getInstance().isAiTestGameActive()) {
            showCardButton.setVisible(isVisible);
        }
    }

    /**
     * Offline engine games only: writes the whole table to settings as JSON, so that syncGameState
     * can rebuild it after a restart.
     */
    public void saveGameState() {
        if (!isOffline) return;
        if (offlineOpponent != null) return;

        JSONObject payload = new JSONObject();
        payload.put("cardsOnStack", stack.getNumberCards() - 1);
        // trumpColor is stored one-based, and syncGameState subtracts 1 before initTrumpSymbol.
        payload.put("trumpColor", stack.getTrumpSuit() + 1);
        payload.put("endGame", wasClosed);
        payload.put("wasMyTrick", wasMyTrick);
        payload.put("myZudrehPoints", myClosedPoints);
        payload.put("opponentZudrehPoints", yourClosedPoints);
        // My hand is saved without the card on the table, and the opponent's count without theirs.
        // No playedCard key is written; the saves here come after the opening deal and after each
        // trick.
        payload.put("myHand", myHand.getHandWithoutCard(myPlayedCard).getHandJson());
        payload.put("cardsOnOpponentHand", yourHand.getNumCard(yourPlayedCard));
        payload.put("turnPlayer", wasMyTrick);
        payload.put("myWonCards", myStack.geWonCards());
        payload.put("opponentWonCards", yourStack.geWonCards());
        payload.put("myStackScore", myStack.getScore());
        payload.put("yourStackScore", yourStack.getScore());
        // These key spellings, myBummmerlScore included, are the ones syncGameState reads back.
        payload.put("myBummmerlScore", myPlayerInfo.getPointNum());
        payload.put("otherBummerlScore", yourPlayerInfo.getPointNum());

        if (stack.getTrump() != null) {
            payload.put("trumpCard", stack.getTrump().getCard());
        }

        payload.put("timestamp", System.currentTimeMillis());
        payload.put("localGameManager", gameMangerDelegate.getManagerGameState());
        payload.put("isOffline", true);
        payload.put("version", Globals.GAMESTATE_VERSION);
        payload.put("isBonusEnd", isBonusEnd);
        SchnopsnSettingsData.getInstance().setGameState(payload.toString());
    }

    /**
     * Rebuilds the table from a state object, either an offline save or a server state.
     * initNewGame and reset clear everything first. Then the stack, close state, turn, hands, any
     * card on the table, billing rows, trick stacks and scores, meld symbols and match points are
     * restored in that order. A localGameManager entry means an offline engine game, whose manager
     * is synced and, when on move, asked for its card. Otherwise the online settings are applied.
     */
    public void syncGameState(JSONObject payload) {
        if (payload == null) {
            SchnopsnLog.iStrange("syncGameState called with null payload - no saved game state");
            return;
        }
        SchnopsnLog.iLong("bummerl state = " + payload);
        initNewGame();
        reset();

        // With cards left, the stack is refilled and the trump card laid out. An empty stack only
        // shows the trump suit.
        if (payload.getInt("cardsOnStack") > 0) {
            stack.reset(payload.getInt("cardsOnStack"), cardPool);
            stack.initTrump(new Card(payload.getString("trumpCard")));
            SchnopsnLog.i("trump == null" + (stack.getTrump() == null));
        } else {
            stack.initTrumpSymbol(payload.getInt("trumpColor") - 1);
        }

        // A closed deal with cards left plays the close state on the stack; without cards the
        // stack is only marked closed.
        if (payload.getBoolean("endGame")) {
            // RESTORE - CLOSE
            if (payload.getInt("cardsOnStack") > 0) {
                stack.syncClose();
            } else {
                stack.setClosed(true);
            }
            wasClosed = true;
        }
        if (payload.has("wasMyTrick")) {
            wasMyTrick = payload.getBoolean("wasMyTrick");
        } else {
            wasMyTrick = (payload.getBoolean("turnPlayer") || payload.has("playedCard")) && payload.has("playedCard") != payload.getBoolean("turnPlayer");
        }

        SchnopsnLog.i("was my trick = " + wasMyTrick);

        myClosedPoints = payload.getInt("myZudrehPoints");
        yourClosedPoints = payload.getInt("opponentZudrehPoints");

        Card myMeldCard = null;
        Card yourMeldCard = null;
        if (payload.has("playedCard")) {
            Card playedCard = new Card(payload.getString("playedCard"));
            if (wasMyTrick) {
                // RESTORE MY CARD
                JSONArray myHandJson = payload.getJSONArray("myHand");
                myHandJson.put(payload.getString("playedCard"));

                myHand.syncInitHandCards(new Hand(myHandJson));
                yourHand.syncInitHand(payload.getInt("cardsOnOpponentHand"));

                SchnopsnLog.i("sync my play card " + playedCard + ", myHand");

                myPlayedCard = myHand.getCard(playedCard);

                myMeldCard = getMeldCard(payload, "myBonusCards", playedCard);
                if (myMeldCard != null) {
                    myPlayedCard.initMeldCard(myHand.getCard(myMeldCard), true);
                }
                playPos = dropActor.localToStageCoordinates(dropActor.getCardPos(true));
                playPos.x += 250;
                myHand.syncPlayCard(myPlayedCard, playPos);
            } else {
                // SYNC YOUR PLAY CARD
                SchnopsnLog.i("sync your play card");
                myHand.syncInitHandCards(new Hand(payload.getJSONArray("myHand")));

                yourHand.syncInitHand(payload.getInt("cardsOnOpponentHand") + 1);
                enableUserControl();
                yourMeldCard = getMeldCard(payload, "opponentBonusCards", playedCard);
                dealerDelegate.playCard(playedCard, yourMeldCard);
                myHand.toFront();
            }
        } else {
            // SYNC CARDS TO MYHAND AND YOURHAND
            myHand.syncInitHandCards(new Hand(payload.getJSONArray("myHand")));
            yourHand.syncInitHand(payload.getInt("cardsOnOpponentHand"));
        }

        // Only score rows with a winner above 0 become billing rows. Example: three rows where the
        // last has winner 0 give two.
        int sideIndex = payload.optInt("sideIndex", 0);
        LinkedList<BillingBoxRow> scores = new LinkedList<>();
        if (payload.has("score")) {
            JSONArray arr = payload.getJSONArray("score");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obo = arr.getJSONObject(i);
                int winner = obo.optInt("winner", 0);
                if (winner > 0) {
                    BillingBoxRow br = new BillingBoxRow(obo, sideIndex);
                    scores.add(br);
                }
            }
        }
        SchnopsnLog.v("Scores gotten: " + scores.size());
        // Online, the rows come from the payload. Offline, the stashed settings string is written
        // back and the box reloads from it.
        if (!isOffline) {
            billingBox.recallArray(scores);
        } else {
            SchnopsnSettingsData.getInstance().setBillingBoxData(offlineBillingData);
            billingBox.recall();
        }
        if (!payload.getBoolean("turnPlayer")) {
            disableUserControl();
        } else {
            enableUserControl();
        }
        // RESTORE STACKS
        syncStack(payload, "myWonCards", myStack);
        syncStack(payload, "opponentWonCards", yourStack);
        // Exact stack scores are used when saved. Otherwise they are derived from the game score,
        // minus the opponent's meld still on the table.
        if (payload.has("myStackScore")) {
            myStack.setScore(payload.getInt("myStackScore"));
            yourStack.setScore(payload.getInt("yourStackScore"));
        } else {
            syncScore(payload, "myGameScore", myStack, stack.getTrumpSuit(), myMeldCard, false);
            syncScore(payload, "opponentGameScore", yourStack, stack.getTrumpSuit(), yourMeldCard, true);
        }

        syncBonus(payload, "myBonusCards", myBonus, myMeldCard != null);
        syncBonus(payload, "opponentBonusCards", yourBonus, yourMeldCard != null);

        // SET BUMMERL POINTS
        final int syncMyBummerlScore = payload.getInt("myBummmerlScore");
        final int syncYourBummerlScore = payload.getInt("otherBummerlScore");

        // Reject stale sync scores that have the same or fewer points than what we already confirmed.
        if (isStaleServerScore(syncMyBummerlScore, syncYourBummerlScore)) {
            SchnopsnLog.v("EROU ignoring stale sync score " + syncMyBummerlScore + ":" + syncYourBummerlScore
                    + " (confirmed " + confirmedMyBummerlPoints + ":" + confirmedYourBummerlPoints + ")");
            // A stale sync keeps the confirmed values on screen.
            myPlayerInfo.setPoints(confirmedMyBummerlPoints);
            yourPlayerInfo.setPoints(confirmedYourBummerlPoints);
        } else {
            confirmedMyBummerlPoints = syncMyBummerlScore;
            confirmedYourBummerlPoints = syncYourBummerlScore;
            myPlayerInfo.setPoints(syncMyBummerlScore);
            yourPlayerInfo.setPoints(syncYourBummerlScore);
        }

        // Aligns the billing box's last scores with the shown points, so showEndRound's comparison
        // sees no server update.
        billingBox.setLastMyScore(myPlayerInfo.getPointNum());
        billingBox.setLastYourScore(yourPlayerInfo.getPointNum());

        // Closes any pause and tells the manager, since the restored game is running again.
        setEndPause(true);

        if (payload.has("localGameManager")) {
            gameMangerDelegate.syncWithGameState(payload.getJSONObject("localGameManager"));
            yourPlayerInfo.setNameToPlayerAI();
            yourPlayerInfo.updateComputer();
            if (!isUserControlEnabled) {
                if (myPlayedCard != null) {
                    Card meldCard = null;
                    if (myPlayedCard.getMeldCard() != null) {
                        meldCard = myPlayedCard.getMeldCard().getCard();
                    }
                    getYourPlayCard(myPlayedCard.getCard(), meldCard, payload.getBoolean("isBonusEnd"));
                } else {
                    getYourPlayCard(null, null, false);
                }
            }
        } else {
            // ONLINE
            initGameSettings(payload, true);
            endGameBox.setNames(myPlayerInfo.getPlayerName(), yourPlayerInfo.getPlayerName());
            // A game already continued by the engine gets the takeover state at once.
            if (payload.getBoolean("autoContinued")) {
                aiTakenOver();
            }
        }

        // Queued messages are dropped after the rebuild, so nothing older than this state is
        // applied on top.
        MessageManager.getInstance().clearQueues();
        gameMangerDelegate.actionDone("sync done", false);

        // Bonus points are added separately only when the payload's game score is 0 or missing.
        if (payload.optInt("myBonusPoints", 0) != 0 && payload.optInt("myGameScore", 0) == 0) {
            myStack.addBonus(payload.optInt("myBonusPoints", 0));
        }
        if (payload.optInt("opponentBonusPoints", 0) != 0 && payload.optInt("opponentGameScore", 0) == 0) {
            yourStack.addBonus(payload.optInt("opponentBonusPoints", 0));
        }
    }

    /**
     * From here on the engine plays for the opponent. The timer is removed and stopped, the name
     * shows the AI label, and chat, emoji and pause are hidden. isAi keeps restartCountdown and
     * setEndPause from starting the timer again.
     */
    public void aiTakenOver() {
        SchnopsnLog.v("AI TAKEN OVER!");
        countdown.remove();
        yourPlayerInfo.setNameToPlayerAI();
        isAi = true;
        chatButton.setVisible(false);
        emojiButton.setVisible(false);
        pause.setVisible(false);
        countdown.disableCountdown();
    }

    /**
     * Sets a stack score from the payload. For the opponent (isRemoveBonus), with a meld on the
     * table, the meld value is taken off, because replaying that card through cardWasPlayed adds
     * it again. Example: 52 with a trump-suit meld is set to 12 and is back to 52 after the
     * replay.
     */
    private void syncScore(JSONObject payload, String label, PlayerStackActor stackActor, int trumpSuit, Card meldCard, boolean isRemoveBonus) {
        int dScore = 0;
        if (isRemoveBonus && meldCard != null && payload.getInt(label) != 0) {
            if (meldCard.getSuit() == trumpSuit) {
                dScore -= 40;
            } else {
                dScore -= 20;
            }
        }
        SchnopsnLog.i(label + ", dScore = " + dScore);
        stackActor.setScore(payload.getInt(label) + dScore);
    }

    /**
     * Looks only at the last entry of the bonus list. If it equals the card on the table, that
     * card's partner from Card.getBonusCard is returned; otherwise null. A missing, null or empty
     * list also gives null.
     */
    private Card getMeldCard(JSONObject payload, String label, Card playCard) {
        if (!payload.has(label))
            return null;
        if (payload.getJSONArray(label) == null)
            return null;
        if (payload.getJSONArray(label).length() == 0)
            return null;
        SchnopsnLog.i("ererw ewrew " + payload.get(label));
        Card bonusCard = new Card(payload.getJSONArray(label).getString(payload.getJSONArray(label).length() - 1));
        if (GameLogic.isEqual(bonusCard, playCard)) {
            return playCard.getBonusCard();
        }
        return null;
    }

    /**
     * Applies an online payload. On a new game it clears the double and AI flags, reads the
     * opponent, sets the chat rules, tournament and team state, stake display, counters and card
     * back. On every call, the double and emoji buttons follow the payload flags.
     */
    private void initGameSettings(JSONObject payload, boolean isNewGame) {
        if (isNewGame) {
            isDeclinedDouble = false;
            isAi = false;
            endGameBox.fadeOut();
            // The opponent comes from the opponent key, or from other when that key is absent.
            if (payload.has("opponent")) {
                opponent = new XMPPUser(payload.getJSONObject("opponent"));
                SchnopsnLog.iLong("ewiuhwehiur " + payload.getJSONObject("opponent"));
            } else {
                opponent = new XMPPUser(payload.getJSONObject("other"));
                SchnopsnLog.iLong("ewiuhwehiur " + payload.getJSONObject("other"));
            }

            if (challengeBox != null && opponent != null) {
                challengeBox.setExclusiveUser(opponent.getId());
            } else {
                SchnopsnLog.iStrange("challengeBox or opponent is null when trying to setExclusiveUser in initGameSettings - challengeBox: " + (challengeBox != null) + ", opponent: " + (opponent != null));
            }

            if (!wasOnceInit) {
                wasOnceInit = true;
                chat.init(opponent);
            }

            myPlayerInfo.updatePlayerInfoMe();
            yourPlayerInfo.updatePlayerInfo(opponent);

            billingBox.updateImages(MessageReceiver.getInstance().getMyUser(), opponent);
            // UPDATE END GAME BOX IMAGE
            endGameBox.getYourImage().update(opponent);
            endGameBox.setOpponent(opponent);

            // Chat is switched on first, then turned off by each rule that applies: the opponent's
            // chat is off, my own chat setting is off, or the opponent is ignored, which also
            // hides emojis.
            self.enableChat();

            if (!opponent.isChatEnabled()) {
                disableChat(true);
            }
            if (!SchnopsnSettingsData.getInstance().isChatenabled()) {
                disableChat(false);
            }
            if (opponent.isIgnore()) {
                disableChat(true);
                disableEmojis();
            }


            long tournamentid = payload.getLong("tournament");
            // TOURNAMENT CHECK
            if (tournamentid != 0) {
                isTournament = true;
            } else {
                isTournament = false;
            }

            if (tournamentid > 0) {
                currentTournament = MessageReceiver.getInstance().getTournamentByRound(tournamentid);
                if (currentTournament != null) {
                    SchnopsnLog.v("Tournament for Round " + tournamentid + " found");
                } else {
                    SchnopsnLog.v("NO Tournament for Round " + tournamentid + " found");
                }
            } else {
                currentTournament = null;
            }

            // A team game is when the current tournament is my league's tournament and the
            // opponent's team is found in the team map.
            if (currentTournament != null && MessageReceiver.getInstance().getCurrentSeason() != null && MessageReceiver.getInstance().getCurrentSeason().getMyLeague() != null && MessageReceiver.getInstance().getCurrentSeason().getMyLeague().getTournamentID() != null) {
                SchnopsnLog.v("League Tournament is " + MessageReceiver.getInstance().getCurrentSeason().getMyLeague().getTournamentID() + " current tournament is " + currentTournament.getId());

                if (MessageReceiver.getInstance().getCurrentSeason().getMyLeague().getTournamentID().equals(currentTournament.getId())) {
                    SchnopsnLog.v("TEAMGAME!!!");

                    myTeam = MessageReceiver.getInstance().getCurrentTeam();

                    if (myTeam != null && opponent.getTeam() != null) {
                        otherTeam = MessageReceiver.getInstance().getTeams().get(opponent.getTeam());
                        if (otherTeam != null) {
                            SchnopsnLog.v("TEAM A is " + myTeam.getTeamName() + " TEAM B is " + otherTeam.getTeamName());
                            isTeams = true;
                        }
                    }
                }

            }


            // creditStake takes precedence; otherwise stake is required in the payload.
            if (payload.has("creditStake")) {
                stake = payload.getInt("creditStake");
            } else {
                stake = payload.getInt("stake");
            }
            // Four layouts: team match (no credits, no badge), tournament (badge and game count),
            // a plain game, and a stake game (credit label and double button). Player infos are
            // set to team mode in every branch.
            if (stake == 0) { // THIS IS NO CREDIT GAME
                creditLabel.setVisible(false);
                creditsBgImage.setVisible(false);
                if (isTeams && otherTeam != null) {
                    myPlayerInfo.setTeamMode(true);
                    yourPlayerInfo.setTeamMode(true);
                    XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
                    if (myUser != null) {
                        myPlayerInfo.showTeamForUser(myUser);
                    }
                    yourPlayerInfo.showTeamForUser(opponent);


                    tournamentRewardImage.setVisible(false);
                    tournamentGameCountLabel.setVisible(false);
                    creditsBgImage.setVisible(false);
                    otherTeamImage.hide();
                } else if (isTournament) {
                    myPlayerInfo.setTeamMode(true);
                    yourPlayerInfo.setTeamMode(true);
                    otherTeamImage.hide();

                    tournamentRewardImage.setVisible(true);
                    // Set the correct tournament image based on mode
                    if (currentTournament != null) {
                        // The badge image is chosen by mode; any other mode keeps the previous
                        // drawable.
                        if (currentTournament.getMode() == 2) {
                            tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/day"));
                        } else if (currentTournament.getMode() == 1) {
                            tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/week"));
                        } else if (currentTournament.getMode() == 4) {
                            tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/month"));
                        } else if (currentTournament.getMode() == 3) {
                            tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/private"));
                        }

                        // The counter shows the game about to be played: 2 played out of 10 gives
                        // 3/10.
                        int currentGame = (int) (currentTournament.getPlayedBummerl() + 1);
                        int totalGames = (int) currentTournament.getMaxBummerl();

                        // Always show tournament game count
                        setTournamentGameCount(currentGame, totalGames, currentTournament.getMode());
                    }

                    updateTournamentIconPosition();
                } else {
                    myPlayerInfo.setTeamMode(true);
                    yourPlayerInfo.setTeamMode(true);

                    tournamentRewardImage.setVisible(false);
                    tournamentGameCountLabel.setVisible(false);
                    creditsBgImage.setVisible(false);
                    otherTeamImage.hide();
                }

            } else { // THIS IS A STAKE GAME
                myPlayerInfo.setTeamMode(true);
                yourPlayerInfo.setTeamMode(true);
                creditLabel.setVisible(true);
                creditLabel.initLabel(stake, -1);
                updateCreditLabelPosition();

                tournamentRewardImage.setVisible(false);
                tournamentGameCountLabel.setVisible(false);
                otherTeamImage.hide();

                // Update double key position after layout changes
                updateDoublePosition();
            }

            if (payload.has("otherBc")) {
                yourCounter.initBummerl(payload.getString("otherBc"));
            }

            if (payload.has("myBc")) {
                myCounter.initBummerl(payload.getString("myBc"));
            }

            // Card backs are cached in the asset manager by URL, so each one is downloaded once.
            // On load the result is cached even when it is null, but it is only applied when it is
            // not null.
            if (payload.has("cardback")) {
                final String url = payload.optString("cardback", "");
                SchnopsnLog.i("load cardback " + url);
                if (gameDelegate.getAssetManager().getCustomCardBacks().get(url) == null) {
                    urlImage = new URLImage() {
                        @Override
                        public void onLoaded() {
                            gameDelegate.getAssetManager().getCustomCardBacks().put(url, urlImage.getTextureRegionDrawable());
                            if (urlImage.getTextureRegionDrawable() != null)
                                updateCardBacks(urlImage.getTextureRegionDrawable());
                        }
                    };
                    urlImage.load(payload.optString("cardback", ""));
                } else {
                    updateCardBacks(gameDelegate.getAssetManager().getCustomCardBacks().get(url));
                }
            }
        }

        // The double button shows only when the payload allows it and no double was declined in
        // this game.
        doubleButton.setVisible((payload.has("ed") && payload.getBoolean("ed")) && !isDeclinedDouble);
        if (payload.has("emo") && payload.getBoolean("emo")) {
            if (!isEmojiDisabled) {
                emojiButton.setVisible(true);
            }
        } else {
            disableEmojis();
        }
    }

    private void updateCardBacks(TextureRegionDrawable textureRegionDrawable) {
        SchnopsnLog.i("update card backs");
        cardPool.updateCardBacks(textureRegionDrawable);
    }


    /**
     * Re-adds earlier meld symbols without the trump-suit context (-1). With isCurrentBonus, the
     * last entry is skipped because it belongs to the card on the table. Example: three entries
     * with a current bonus add only the first two.
     */
    private void syncBonus(JSONObject payload, String label, BonusSymbols bonusSymbols, boolean isCurrentBonus) {
        if (payload.has(label)) {
            for (int i = 0; i < payload.getJSONArray(label).length(); i++) {
                if (!isCurrentBonus || i != payload.getJSONArray(label).length() - 1) {
                    bonusSymbols.addBonus(new Card(payload.getJSONArray(label).getString(i)), -1, false);
                }
            }
        }
    }

    /**
     * Rebuilds a trick stack from pairs of card strings; an empty string leaves that pooled card
     * without a value. The list must hold an even count: entries 0 and 1 form the first trick, 2
     * and 3 the next.
     */
    private void syncStack(JSONObject payload, String label, PlayerStackActor stackActor) {
        if (payload.has(label)) {
            for (int i = 0; i < payload.getJSONArray(label).length(); i += 2) {
                CardActor firstCard = cardPool.pollCard();
                SchnopsnLog.i("i = " + i);
                if (!payload.getJSONArray(label).getString(i).equals("")) {
                    firstCard.initCard(new Card(payload.getJSONArray(label).getString(i)));
                }
                CardActor secondCard = cardPool.pollCard();
                if (!payload.getJSONArray(label).getString(i + 1).equals("")) {
                    secondCard.initCard(new Card(payload.getJSONArray(label).getString(i + 1)));
                }
                stackActor.syncAddCards(firstCard, secondCard);
            }
        }
    }

    /**
     * A fresh deal: clears the per-deal state, restarts the timer, plays the deal sound, refills
     * the stack from the pool and gives each hand five slots.
     */
    public void initNewRound() {
        reset();

        restartCountdown();
        getAssetManager().playSound("sounds/deal.mp3", 1, false);
        stack.reset(cardPool);

        CardActor.movingCard = null;

        myHand.reset(5);
        yourHand.reset(5);
    }

    /**
     * Clears everything tied to one deal: queued and visible boxes, played cards, close and switch
     * markers (close points to -1), pooled cards, stacks, meld symbols, the fold and server-end
     * flags, and the pending server result. Fold and show become visible again. initNewRound and
     * syncGameState both start with it.
     */
    public void reset() {
        menuScreenDelegate.fadeOutBoxes(); // INVITE
        yesBox.clearMessageQueue();
        yesNoBox.clearMessageQueue();
        pauseBox.clearMessageQueue();

        SchnopsnLog.i("init new round " + wasMyTrick);
        yesBox.fadeOut();
        yesNoBox.fadeOut();

        playPos = null;
        myPlayedCard = null;
        yourPlayedCard = null;
        wasClosed = false;
        isSwitchCardYou = false;
        isCloseStackYou = false;
        isCloseStackMe = false;
        myClosedPoints = -1;
        yourClosedPoints = -1;

        clearAllActionsAndEmptyMessageQueue();
        cardPool.resetAllCards();
        SchnopsnLog.i("card pool size = " + cardPool.numCards() + " / " + cardPool.numBlockCards());
        myStack.reset();
        yourStack.reset();
        myBonus.reset();
        yourBonus.reset();
        yourStack.getColor().a = 1f;

        myHand.unblockAll();

        myStack.hideCards();

        pauseBox.fadeOut();
        setFoldShowVisible(true);

        isYourFold = false;
        isServerEnd = false;
        hasPendingServerRoundResult = false;
        isRoundEndShown = false;
        isBonusEnd = false;
        setPanCardToNull(false);
    }

    /**
     * Per-match reset of points, confirmed server scores, billing rows and, offline, the bummerl
     * counters. The null check allows a call before billingBox exists.
     */
    public void initNewGame() {
        CardActor.movingCard = null;
        SchnopsnLog.i("initNewGame");
        isEndOfGame = false;
        doubleButton.setVisible(false);

        myPlayerInfo.resetPoints();
        yourPlayerInfo.resetPoints();
        confirmedMyBummerlPoints = -1;
        confirmedYourBummerlPoints = -1;
        hasPendingServerRoundResult = false;
        isRoundEndShown = false;

        if (billingBox != null) {
            billingBox.reset();
        }

        if (isOffline) {
            myCounter.initOffline(true);
            yourCounter.initOffline(false);
        }
    }

    private void triggerExit() {
        SchnopsnLog.v("Trigger Exit");
        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("backMessageTitle"), TranslationManager.translate("backMessage"), exitListener, "GameScreen.exit");
    }

    /**
     * Empties queued dialogs except the double-stake request and the end-round and end-game
     * confirmations. Then it stops every running animation on the table, on each card and on this
     * actor, so no animation from an earlier trick fires later.
     */
    private void clearAllActionsAndEmptyMessageQueue() {
        SchnopsnLog.i("clear all actions");
        yesNoBox.clearMessageQueueWhitlist(new LinkedList<>(Collections.singletonList(doubleRequestListener)));
        yesBox.clearMessageQueueWhitlist(new LinkedList<>(Arrays.asList(endRoundListener, endGameListener)));

        // EMPTY ALL ACTIONS
        dropActor.clearActions();
        myStack.clearActions();
        yourStack.clearActions();
        stack.clearActions();
        myHand.clearActions();
        yourHand.clearActions();


        myHand.clearAllCardActions();
        yourHand.clearAllCardActions();

        clearActions();
    }

    /**
     * Reused every frame by act instead of creating a formatter and date per frame.
     */
    private final SimpleDateFormat timeDf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
    private final Date timeDate = new Date();

    @Override
    public void act(float delta) {
        super.act(delta);
        timeDate.setTime(System.currentTimeMillis());
        String txt = timeDf.format(timeDate);
        txt += "-" + SchnopsnLog.logSession + "-" + SchnopsnLog.logSequence;
        if (isOffline && BCModelManager.getInstance().isReady()) {
            final double aiTemp = BCModelManager.getInstance().tempForDifficulty(SchnopsnSettingsData.getInstance().getAiDifficulty());
            txt += "-" + String.format(Locale.US, "%.2f", aiTemp);
        }
        if (MessageManager.getInstance().isGameViaWebSocket()) {
            txt = "S " + txt;
        }

        if (!time.getText().toString().equals(txt)) {
            time.setText(txt);
        }
        onUpdateTime();
    }

    @Override
    public void onBackRoot() {
        SchnopsnLog.v("OnBackGameScreenActor");
        triggerExit();
    }

    /**
     * card and meldCard are my played card and its meld, or null when the opponent must lead.
     * isBonusEnd tells the manager the deal ended on that meld.
     */
    void getYourPlayCard(Card card, Card meldCard, boolean isBonusEnd) {
        gameMangerDelegate.getYourPlayCard(card, meldCard, isBonusEnd);
    }

    /**
     * Returns from an offline game to the home screen. When logged on, the server is told and
     * polling starts again. Then the same upsell, account and invite prompts as for online games
     * are tried.
     */
    void offlineBackToHome(boolean bAdShown) {
        trackGameSessionFinished("offline");
        HomeScreen ho = new HomeScreen(gameDelegate);
        gameDelegate.setScreen(ho);
        if (MessageManager.getInstance().isLoggedOn()) {
            MessageManager.getInstance().sendOfflineGameLeave();
            MessageManager.getInstance().sendLeaveAppWithPhoneCall(false, false, true);
            MessageManager.getInstance().startPolling();
        }
        if (bAdShown && !ho.getMenuScreenActor().showPremiumPromo()) {
            ho.getMenuScreenActor().maybeShowPremiumUpsell(true);
        }
        ho.getMenuScreenActor().maybeShowAccountNudge();
        ho.getMenuScreenActor().maybeShowInviteCard("ai_end", -1, bAdShown);
    }

    /**
     * Hides the emoji button and bar and stops sending emojis. isEmojiDisabled keeps
     * initGameSettings from showing the button again.
     */
    public void disableEmojis() {
        isEmojiDisabled = true;
        emojiButton.setVisible(false);
        emojiMessenger.fadeOutEmojiBar();
        emojiMessenger.setEmitter(false);
    }

    /**
     * Shows the button unchecked with the bar closed, and lets emojis be sent again.
     */
    public void enableEmojis() {
        isEmojiDisabled = false;

        emojiMessenger.fadeOutEmojiBar();
        emojiButton.setVisible(true);
        emojiButton.setChecked(false);
        emojiMessenger.setEmitter(true);
    }

    /**
     * Update Double key position based on credit label position
     */
    public void updateDoublePosition() {
        // Places the double button 80 units right of the credit label, centred on its height.
        doubleButton.setPosition(creditLabel.getX() + creditLabel.getWidth() + 80, creditLabel.getY() + creditLabel.getHeightH(), Align.left);
    }

    /**
     * Large screens use a fixed background 250 wide, right of my player info (taken as 643 wide),
     * with its height from the image's aspect ratio; a 500×200 image gives 250×100. Small screens
     * span the background from the fold button to the right edge of pause, 120 below the fold
     * button. The number is centred on it, and the background is shown only together with the
     * label.
     */
    private void updateCreditLabelPosition() {
        if (!Globals.isSmall()) {
            // Large screens: position next to the player info
            float playerInfoWidth = 643f;
            float bgX = myPlayerInfo.getX() + playerInfoWidth + 20;
            float bgY = myPlayerInfo.getY(); // Show on my side (bottom)
            float bgWidth = 250f; // Wider than tall - fixed size regardless of text length

            // Calculate actual aspect ratio from the image
            float originalWidth = creditsBgImage.getWidth();
            float originalHeight = creditsBgImage.getHeight();
            float aspectRatio = originalHeight / originalWidth;
            float bgHeight = bgWidth * aspectRatio;

            creditsBgImage.setSize(bgWidth, bgHeight);
            creditsBgImage.setPosition(bgX, bgY, Align.bottomLeft);
            creditsBgImage.setVisible(creditLabel.isVisible());

            // Position credit label (number) on top of the image
            float creditLabelX = bgX + bgWidth / 2f - creditLabel.getWidth() / 2f;
            float creditLabelY = bgY + bgHeight / 2f - creditLabel.getHeight() / 2f;
            creditLabel.setPosition(creditLabelX, creditLabelY, Align.bottomLeft);
        } else {
            // Small screens: background image spanning from foldCardButton (left) to pause button (right)
            float buttonStackStartX = foldCardButton.getX();
            float buttonStackEndX = pause.getX() + pause.getWidth();
            float buttonStackCenterX = (buttonStackStartX + buttonStackEndX) / 2f;
            float bgWidth = buttonStackEndX - buttonStackStartX;

            // Calculate actual aspect ratio from the image
            float originalWidth = creditsBgImage.getWidth();
            float originalHeight = creditsBgImage.getHeight();
            float aspectRatio = originalHeight / originalWidth;
            float bgHeight = bgWidth * aspectRatio;

            // Position below the fold button
            float bgY = foldCardButton.getY() - 120f;

            creditsBgImage.setSize(bgWidth, bgHeight);
            creditsBgImage.setPosition(buttonStackStartX, bgY, Align.bottomLeft);
            creditsBgImage.setVisible(creditLabel.isVisible());

            // Position credit label (number) on top of the image
            float creditLabelX = buttonStackCenterX - creditLabel.getWidth() / 2f;
            float creditLabelY = bgY + bgHeight / 2f - creditLabel.getHeight() / 2f;
            creditLabel.setPosition(creditLabelX, creditLabelY, Align.bottomLeft);
        }
    }

    /**
     * Places the background like updateCreditLabelPosition, but its visibility follows the
     * tournament badge. The badge centre sits half the background height in from the left edge, so
     * with a 100-high background it is 50 in. The game count is right-aligned 20 before the right
     * end.
     */
    private void updateTournamentIconPosition() {
        if (!Globals.isSmall()) {
            // Large screens: position next to the player info
            float playerInfoWidth = 643f;
            float bgX = myPlayerInfo.getX() + playerInfoWidth + 20;
            float bgY = myPlayerInfo.getY(); // Show on my side (bottom)
            float bgWidth = 250f; // Wider than tall - fixed size regardless of text length

            // Calculate actual aspect ratio from the image
            float originalWidth = creditsBgImage.getWidth();
            float originalHeight = creditsBgImage.getHeight();
            float aspectRatio = originalHeight / originalWidth;
            float bgHeight = bgWidth * aspectRatio;

            creditsBgImage.setSize(bgWidth, bgHeight);
            creditsBgImage.setPosition(bgX, bgY, Align.bottomLeft);
            creditsBgImage.setVisible(tournamentRewardImage.isVisible());

            // Scale the tournament icon down
            float iconScale = 0.85f;
            float originalIconWidth = tournamentRewardImage.getPrefWidth();
            float originalIconHeight = tournamentRewardImage.getPrefHeight();
            // The icon is set to 0.85 of its drawable's natural size, so repeated calls give the
            // same size.
            tournamentRewardImage.setSize(originalIconWidth * iconScale, originalIconHeight * iconScale);

            // Position icon on the left side, vertically centered
            float iconX = bgX + bgHeight / 2f;
            tournamentRewardImage.setPosition(iconX, bgY + bgHeight / 2f, Align.center);

            // Position game count label at the right side, right-aligned with padding
            float rightPadding = 20f;
            tournamentGameCountLabel.setPosition(bgX + bgWidth - rightPadding, bgY + bgHeight / 2f, Align.right);
            tournamentGameCountLabel.setVisible(tournamentRewardImage.isVisible());
        } else {
            // Small screens: background image spanning from foldCardButton (left) to pause button (right)
            float buttonStackStartX = foldCardButton.getX();
            float buttonStackEndX = pause.getX() + pause.getWidth();
            float bgWidth = buttonStackEndX - buttonStackStartX;

            // Calculate actual aspect ratio from the image
            float originalWidth = creditsBgImage.getWidth();
            float originalHeight = creditsBgImage.getHeight();
            float aspectRatio = originalHeight / originalWidth;
            float bgHeight = bgWidth * aspectRatio;

            // Position below the fold button
            float bgY = foldCardButton.getY() - 120f;

            creditsBgImage.setSize(bgWidth, bgHeight);
            creditsBgImage.setPosition(buttonStackStartX, bgY, Align.bottomLeft);
            creditsBgImage.setVisible(tournamentRewardImage.isVisible());

            // Scale the tournament icon down
            float iconScale = 0.85f;
            float originalIconWidth = tournamentRewardImage.getPrefWidth();
            float originalIconHeight = tournamentRewardImage.getPrefHeight();
            tournamentRewardImage.setSize(originalIconWidth * iconScale, originalIconHeight * iconScale);

            // Position icon on the left side, vertically centered
            float iconX = buttonStackStartX + bgHeight / 2f;
            tournamentRewardImage.setPosition(iconX, bgY + bgHeight / 2f, Align.center);

            // Position game count label at the right side, right-aligned with padding
            float rightPadding = 20f;
            tournamentGameCountLabel.setPosition(buttonStackEndX - rightPadding, bgY + bgHeight / 2f, Align.right);
            tournamentGameCountLabel.setVisible(tournamentRewardImage.isVisible());
        }
    }

    /**
     * Set tournament game count display (e.g., "6/15")
     */
    public void setTournamentGameCount(int currentGame, int totalGames, int tournamentMode) {
        if (tournamentGameCountLabel != null) {
            tournamentGameCountLabel.setText(currentGame + "/" + totalGames);
            
            if (tournamentMode == 4) {
                tournamentGameCountLabel.setStyle(gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK).getStyle());
            } else {
                tournamentGameCountLabel.setStyle(gameDelegate.getAssetManager().getMediumLabel(Globals.C_DARK).getStyle());
            }
        }
    }

    // DEBUG METHODS

    private void showDebugNormalMode() {
        SchnopsnLog.i("Debug - Showing NORMAL MODE (with credits)");
        debugElementsVisible = true;
        debugTeamMode = false;

        // Player info with debug highlighting
        if (myPlayerInfo != null) {
            myPlayerInfo.setTeamMode(true);
            myPlayerInfo.setDebugMode(true);
        }
        if (yourPlayerInfo != null) {
            yourPlayerInfo.setTeamMode(true);
            yourPlayerInfo.setDebugMode(true);
        }

        // Show credit display
        if (creditLabel != null) {
            creditLabel.setVisible(true);
            creditLabel.initLabel(50000, -1); // Test value
            updateCreditLabelPosition();
        }

        // Hide tournament elements
        if (tournamentRewardImage != null) {
            tournamentRewardImage.setVisible(false);
            tournamentGameCountLabel.setVisible(false);
        }

        // Hide team images
        if (otherTeamImage != null) {
            otherTeamImage.hide();
        }

        // Show the game buttons in offline mode
        if (isOffline) {
            if (showCardButton != null) showCardButton.setVisible(true);
            if (pause != null) pause.setVisible(true);
            if (chatButton != null) chatButton.setVisible(true);
            if (emojiButton != null) emojiButton.setVisible(true);
        }
    }

    /**
     * Previews the team layout with placeholder team names. Credits and tournament elements are
     * hidden, and offline buttons are shown as in the other previews.
     */
    private void showDebugTeamMode() {
        SchnopsnLog.i("Debug - Showing TEAM MODE");
        debugElementsVisible = true;
        debugTeamMode = true;

        // Player info team mode with debug highlighting
        if (myPlayerInfo != null) {
            myPlayerInfo.setTeamMode(true);
            myPlayerInfo.setDebugMode(true);
            myPlayerInfo.setDebugTeamName("MyTeamName"); // Set my team name
        }
        if (yourPlayerInfo != null) {
            yourPlayerInfo.setTeamMode(true);
            yourPlayerInfo.setDebugMode(true);
            yourPlayerInfo.setDebugTeamName("EnemyTeam"); // Set enemy team name
        }

        // Hide credit display (team mode doesn't show credits)
        if (creditLabel != null) {
            creditLabel.setVisible(false);
        }
        if (creditsBgImage != null) {
            creditsBgImage.setVisible(false);
        }

        // Hide tournament elements
        if (tournamentRewardImage != null) {
            tournamentRewardImage.setVisible(false);
            tournamentGameCountLabel.setVisible(false);
        }

        // Hide team images
        if (otherTeamImage != null) {
            otherTeamImage.hide();
        }

        // Show the game buttons in offline mode
        if (isOffline) {
            if (showCardButton != null) showCardButton.setVisible(true);
            if (pause != null) pause.setVisible(true);
            if (chatButton != null) chatButton.setVisible(true);
            if (emojiButton != null) emojiButton.setVisible(true);
        }
    }

    /**
     * Previews the tournament layout with the day badge and a 14/15 count. It passes mode 4, so
     * the small label style is used.
     */
    private void showDebugTournamentMode() {
        SchnopsnLog.i("Debug - Showing TOURNAMENT MODE (daily)");
        debugElementsVisible = true;
        debugTeamMode = false;

        // Player info with debug highlighting
        if (myPlayerInfo != null) {
            myPlayerInfo.setTeamMode(true);
            myPlayerInfo.setDebugMode(true);
        }
        if (yourPlayerInfo != null) {
            yourPlayerInfo.setTeamMode(true);
            yourPlayerInfo.setDebugMode(true);
        }

        // Hide credit display
        if (creditLabel != null) {
            creditLabel.setVisible(false);
        }

        // Show tournament elements
        if (tournamentRewardImage != null) {
            tournamentRewardImage.setVisible(true);
            // Set to daily tournament icon for debug
            tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/day"));
            setTournamentGameCount(14, 15, 4); // Test values
            updateTournamentIconPosition();
        }

        // Hide team images
        if (otherTeamImage != null) {
            otherTeamImage.hide();
        }

        // Show the game buttons in offline mode
        if (isOffline) {
            if (showCardButton != null) showCardButton.setVisible(true);
            if (pause != null) pause.setVisible(true);
            if (chatButton != null) chatButton.setVisible(true);
            if (emojiButton != null) emojiButton.setVisible(true);
        }
    }
}

/*
 * Replays a finished game (a "bummerl") on a card table that the user cannot touch. The code
 * behaves like a game screen driven from outside: the game-manager delegate calls the
 * DealerDelegate built in init() to deal, play, switch, close and fold. The hand, stack and drop
 * actors report back through listeners that call gameMangerDelegate.actionDone. Timing comes from
 * resetLastAction and onUpdateTime. Once `speed` milliseconds have passed since the last reset,
 * act() asks the manager for the next step, so every path that wants the replay to go on must call
 * resetLastAction. The constructor runs init() before initGameSettings(), and offlineBackToHome
 * undoes the global changes made at construction.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.BillingBox;
import com.galmemex.schnopsn.actors.ui.ButtonBar;
import com.galmemex.schnopsn.actors.ui.ButtonBarListener;
import com.galmemex.schnopsn.actors.ui.CreditLabel;
import com.galmemex.schnopsn.actors.ui.EndGameBox;
import com.galmemex.schnopsn.actors.ui.InfoBoxListener;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.actors.ui.YesBox;
import com.galmemex.schnopsn.actors.ui.YesNoBox;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.model.GameManagerReplay;
import com.galmemex.schnopsn.model.GameMangerDelegate;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.OnlineScreen;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

@SuppressWarnings("FieldCanBeLocal")
public class GameScreenReplayActor extends MenuScreenActor {

    /**
     * Delays in milliseconds between automatic replay steps for the fast, normal and slow speed
     * buttons. onUpdateTime compares them with the time elapsed since lastAction.
     */
    private static long SPEED_3 = 150;
    private static long SPEED_2 = 1000;
    private static long SPEED_1 = 2500;
    /**
     * Set to true in initGameSettings; nothing shown reads it.
     */
    private boolean wasOnceInit = false;
    /**
     * Time of the last step that asked for a continuation. It is null while the replay waits, and
     * onUpdateTime clears it when it fires, so each timed advance happens at most once per reset.
     */
    Date lastAction;
    /**
     * For sources 4, 2 and 6, myuser is the logged-in user and vsuser is the user passed in.
     * offlineBackToHome swaps vsuser back in before showing a profile.
     */
    XMPPUser myuser;
    XMPPUser vsuser;
    long screenSource;
    /**
     * Target alpha of the pulsing replay label. It starts at 0.5, which matches the alpha the
     * label is created with.
     */
    float currentReplayAlpha = 0.5f;
    XMPPFinishedBummerl replayBummerl;
    private HandActor myHand;
    private HandActor yourHand;
    private DropActor dropActor;
    private GameMangerDelegate gameMangerDelegate;
    private DealerDelegate dealerDelegate;
    private Vector2 playPos;
    private CardActor myPlayedCard;
    private CardActor yourPlayedCard;
    private PlayerStackActor myStack;
    private PlayerStackActor yourStack;
    private StackActor stack;
    private BonusSymbols myBonus;
    private BonusSymbols yourBonus;
    /**
     * True while "my" side leads the current trick. After a trick is resolved it holds the trick
     * winner, because the winner leads next.
     */
    private boolean wasMyTrick;
    /**
     * True once the stack is closed or its last card is taken. It is passed to
     * GameLogic.isCard0Trick, so it affects who wins a trick.
     */
    private boolean wasClosed;
    private GameScreenReplayActor self;
    private PlayerInfo myPlayerInfo;
    private PlayerInfo yourPlayerInfo;
    private EndGameBox endGameBox;
    private BillingBox billingBox;
    /**
     * Tells switchCardListener which hand swaps with the trump card. It is cleared after each
     * switch.
     */
    private boolean isSwitchCardYou;
    private boolean isCloseStackYou;
    private boolean isCloseStackMe;
    /**
     * Each player's own trick score at the moment the other player closed the stack. reset() sets
     * them to -1 for "no close", and showEndRound passes them to GameLogic.getWinningPoints.
     */
    private int myClosedPoints;
    private int yourClosedPoints;
    private InfoBoxListener endRoundListener;
    private InfoBoxListener endGameListener;
    private InfoBoxListener switchCardListener;
    private InfoBoxListener closeStackListener;
    private CardPool cardPool;
    private CreditLabel creditLabel;
    private Image tournamentRewardImage;
    private SchnopsnActor layer0;
    private SchnopsnActor layer1;
    private SchnopsnActor layer2;
    private XMPPUser opponent;
    private Button exit;
    private boolean isTournament;
    private XMPPTournament currentTournament;
    private Button billingBoxButton;
    private SchnopsnLabel replayLabel;
    /**
     * Current auto-advance delay in milliseconds. -1 (the stop button) disables the timer, because
     * onUpdateTime also requires speed > 0.
     */
    private long speed = SPEED_2;
    /**
     * Value of Globals.DT from before this screen changed it. offlineBackToHome restores it.
     */
    private float DT_SAVE;

    public GameScreenReplayActor(GameDelegate aGame, XMPPFinishedBummerl bum, XMPPUser me, long source) {
        super(aGame, SchnopsnSettingsData.getInstance().getBkgnd(), true);
        // Clears any card left in a dragged state by a previous screen, since movingCard is static
        // and shared.
        CardActor.movingCard = null;
        isOffline = true;
        replayBummerl = bum;
        // For these sources the passed user is the one whose profile was being viewed. The table's
        // own side then becomes the logged-in user.
        if (source == 4
                || source == 2
                || source == 6) {
            myuser = MessageReceiver.getInstance().getMyUser();
            vsuser = me;
        } else {
            myuser = me;
        }
        // Saves the global animation duration, then sets it to 0.65, which is the value the
        // "normal" speed button (selection 2) also uses.
        DT_SAVE = Globals.DT;
        Globals.DT = 0.65f;
        screenSource = source;
        disableBottomElement();
        enableConnectionErrorBox = false;
        // When logged on, it reports leaving the app and stops polling for the length of the
        // replay. offlineBackToHome reverses both calls.
        if (MessageManager.getInstance().isLoggedOn()) {
            MessageManager.getInstance().sendLeaveAppWithPhoneCall(true, false, true);
            MessageManager.getInstance().stopPolling();
        }
        // init() must run first. initGameSettings uses the info boxes, labels and billing box that
        // init() creates.
        init();
        initGameSettings();
        setNewGamePossible(false);
    }

    private void flickReplay() {
        // Alternates the alpha between 0.14 and 0.25. From the initial 0.5 the sequence is 0.14,
        // 0.25, 0.14, and so on.
        if (currentReplayAlpha <= 0.2) {
            currentReplayAlpha = 0.25f;
        } else {
            currentReplayAlpha = 0.14f;
        }
        SchnopsnLog.v("Flick Replay to " + currentReplayAlpha);
        // Fades for one second, then the RunAction calls flickReplay again, so the pulse keeps
        // going as long as the label has actions. clearAllActionsAndEmptyMessageQueue does not
        // clear the label's own actions.
        replayLabel.addAction(Actions.sequence(Actions.alpha(currentReplayAlpha, 1f, Interpolation.fade)
                , new RunAction() {
                    @Override
                    public void run() {
                        flickReplay();
                    }
                }));
    }

    @Override
    public void afterLogon() {
        super.afterLogon();
        // The constructor sets isOffline to true, so init() is not repeated after a logon unless
        // something else resets that flag.
        if (isOffline) {
            SchnopsnLog.i("isOffline after logon return");
        } else {
            init();
        }
    }

    public void init() {
        SchnopsnLog.i("init GameScreenActor isOffline = " + isOffline);

        if (!isOffline) {
            bottomElement.setVisible(false);
            profileInfo.setBummerl(true);
        }
        self = this;

        // All card actors for both hands and the stack come from this shared pool. reset() returns
        // them through resetAllCards before each round.
        cardPool = new CardPool(gameDelegate, 12);

        // The game manager drives the replay through these callbacks. Several of them are empty
        // because doubling, chat, friend requests and pauses are not shown in a replay.
        dealerDelegate = new DealerDelegate() {

            @Override
            public void giveUpReplay(boolean timeOut, boolean giveUpMe, int nextMove) {
                // By default the opponent gives up and myuser continues. The names are swapped
                // when the replayed side ("me") is the one giving up.
                String giveUpName = opponent.getName();
                String continueName = myuser.getName();
                if (giveUpMe) {
                    giveUpName = myuser.getName();
                    continueName = opponent.getName();
                }
                String giveUpText = TranslationManager.translate("giveUpPart", giveUpName);
                String giveUpTitle = TranslationManager.translate("giveUpTitle");
                boolean bFinish = false;
                // A timeout changes the title, and the text depends on whether the AI took over.
                // Example: timeOut and giveUpMe with NEXT_MOVE_COMPUTER gives the
                // "replayAITakeoverForce" text. The other timeout cases get "connectionLostPart".
                if (timeOut) {
                    giveUpTitle = TranslationManager.translate("timeOutTitle");
                    if (giveUpMe) {
                        if (nextMove == GameManagerReplay.NEXT_MOVE_COMPUTER)
                            giveUpText = TranslationManager.translate("replayAITakeoverForce", giveUpName);
                        else
                            giveUpText = TranslationManager.translate("connectionLostPart", giveUpName);
                    } else {
                        giveUpText = TranslationManager.translate("connectionLostPart", giveUpName);
                    }
                }

                // Whoever gave up is relabelled as the AI player, because the recorded game may go
                // on with the AI playing for them.
                if (giveUpMe)
                    myPlayerInfo.setNameToPlayerAI();
                else
                    yourPlayerInfo.setNameToPlayerAI();

                // The replay ends only in these two cases. Example: giveUpMe is false, timeOut is
                // false and nextMove is GIVEUP, so neither check fires, bFinish stays false, and
                // the "replayAITakeoverNo" line is appended instead.
                if (giveUpMe && nextMove != GameManagerReplay.NEXT_MOVE_COMPUTER)
                    bFinish = true;

                if (timeOut && nextMove != GameManagerReplay.NEXT_MOVE_COMPUTER)
                    bFinish = true;

                // The continuation notes are added only when it was not "me" who timed out,
                // because that case already has its own text.
                if (nextMove == GameManagerReplay.NEXT_MOVE_GIVEUP && (!timeOut || !giveUpMe))
                    giveUpText = giveUpText + " - " + TranslationManager.translate("replayAITakeoverNo", continueName);

                if (nextMove == GameManagerReplay.NEXT_MOVE_COMPUTER && (!timeOut || !giveUpMe))
                    giveUpText = giveUpText + " - " + TranslationManager.translate("replayAITakeoverYes", continueName);

                // The fade-out argument is 1 only when the replay goes on. Confirming the box then
                // either leaves the replay or restarts the step timer.
                final boolean goBack = bFinish;
                int fadeOut = 0;
                if (!goBack)
                    fadeOut = 1;

                yesBox.addBoxTextQueueAndFadeIn(giveUpTitle, giveUpText, "png/ui/message_image/loose", new InfoBoxListener() {
                    @Override
                    public void yes() {
                        SchnopsnLog.v("Give Up yes");
                        if (goBack) {
                            offlineBackToHome();
                        } else {
                            resetLastAction("GIVE UP FADE OUT");
                        }
                    }
                }, fadeOut, "Replay.GiveUp");
            }

            @Override
            public void doubleStakeRequest() {

            }

            @Override
            public void doubleStakeAccepted(int newStake) {

            }

            @Override
            public void doubleStakeDeclined() {

            }

            @Override
            public void enableChat(boolean isEnabled) {

            }

            @Override
            public void friendRequest() {

            }

            @Override
            public void declinedFriend() {

            }

            @Override
            public void acceptedFriend() {

            }

            // Starts a round: it sets up both hands face up from the recorded cards, shows the
            // trump card and records who leads. The leading hand is brought to the front so its
            // cards draw over the other hand.
            @Override
            public void initRound(Hand hand, Card trumpCard, boolean isMyTurn, JSONObject payload, boolean isNewGame, Hand yourCards) {
                initNewRound(hand, yourCards);
                loadingBox.fadeOut();
                menuScreenDelegate.getWaitBox().fadeOut();
                stack.initTrump(new Card(trumpCard));
                wasMyTrick = isMyTurn;
                if (!wasMyTrick) {
                    yourHand.toFront();
                } else {
                    myHand.toFront();
                }
                resetLastAction("initRound");
            }

            @Override
            public void playCard(Card myCard, Card yourCard) {
                // The played card's side chooses the hand and the drop slot. A card on the YOU
                // side goes to yourHand and to the slot with isLeft true. The optional second card
                // is copied and passed along with it.
                boolean isMyTurn = wasMyTrick;


                boolean isLeft = myCard.getSide() == GameLogic.YOU;
                playPos = dropActor.localToStageCoordinates(dropActor.getCardPos(isLeft));
                Card otherCard = null;
                if (yourCard != null) {
                    otherCard = new Card(yourCard);
                }
                if (myCard.getSide() == GameLogic.YOU) {
                    yourHand.playYourCard(new Card(myCard), otherCard, playPos, isMyTurn, true);
                } else {
                    myHand.playYourCard(new Card(myCard), otherCard, playPos, isMyTurn, true);
                }

                SchnopsnLog.v("played");
            }

            @Override
            public void syncGame(JSONObject message) {

            }

            @Override
            public void switchCard() {
                SchnopsnLog.i("switch card text");
                // The player who is not leading must be the one switching. The listener is called
                // directly, with no confirmation box.
                isSwitchCardYou = !getIsMyTurn();
                switchCardListener.yes();
            }

            @Override
            public void giveStackCards(Card myCard, Card yourCard) {
                self.giveStackCards(myCard, yourCard);
            }

            // "Me" closed the stack. The opponent's score is frozen as yourClosedPoints, the stack
            // is closed through closeStackListener, and the close message is queued.
            @Override
            public void closeStackMeReplay() {
                SchnopsnLog.i("is my close");
                isCloseStackMe = true;
                yourClosedPoints = yourStack.getScore();
                closeStackListener.yes();
                showReplayCloseBox(myPlayerInfo.getPlayerName());
            }

            // The mirror of closeStackMeReplay for the opponent closing: my score is frozen as
            // myClosedPoints.
            @Override
            public void closeStack() {
                SchnopsnLog.i("is your close");
                isCloseStackYou = true;
                myClosedPoints = myStack.getScore();
                closeStackListener.yes();
                showReplayCloseBox(yourPlayerInfo.getPlayerName());
            }

            @Override
            public void showCards(Hand cards) {

            }

            // A fold ends the round at once. Pending animations and queued messages are cleared,
            // and after one Globals.DT delay the round result is shown with "me" as the winner,
            // without a score line.
            @Override
            public void foldYourHand(Hand hand) {
                clearAllActionsAndEmptyMessageQueue();

                RunAction runAction = new RunAction() {
                    @Override
                    public void run() {
                        showEndRound(true, true);
                    }
                };

                addAction(Actions.sequence(Actions.delay(Globals.DT), runAction));
            }

            @Override
            public void chat(String receiverName) {

            }

            @Override
            public void startPause() {

            }

            @Override
            public void succeededStartPause(long pauseId) {

            }

            @Override
            public void endPause() {

            }

            // Same as foldYourHand, but the opponent wins the round.
            @Override
            public void foldMyHand(final Hand yourHand) {
                SchnopsnLog.i("fold my hand");
                clearAllActionsAndEmptyMessageQueue();
                RunAction runAction = new RunAction() {
                    @Override
                    public void run() {
                        showEndRound(false, true);
                    }
                };

                addAction(Actions.sequence(Actions.delay(Globals.DT), runAction));
            }

            @Override
            public void endGame() {
                showEndGame();
            }

            @Override
            public void aiTakeOver(boolean abortOption, boolean giveUp) {

            }

            // These getters let the game manager read the table state: trick scores from the
            // player stacks, bummerl points from the player infos, and the cards each side has
            // taken.
            @Override
            public int getMyPoints() {
                return myStack.getScore();
            }

            @Override
            public int getYourPoints() {
                return yourStack.getScore();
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
                myPlayerInfo.setPoints(myPoints);
                yourPlayerInfo.setPoints(yourPoints);
            }

            @Override
            public void setServerRoundResult(int myPoints, int yourPoints) {
            }

            @Override
            public void setServerEnd() {
                SchnopsnLog.i("Set server end!!!");
            }

        };

        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        // Callbacks from my hand. Both hands are made untouchable further down, so these fire from
        // programmatic card moves during the replay.
        myHand = new HandActor(gameDelegate, true, cardPool, new CardListener() {

            @Override
            public void wasMoved(CardActor cardActor, boolean isPanMove) {
                SchnopsnLog.i("your card hash = " + cardActor.hashCode());
                cardWasPlayed(cardActor, null);
            }

            @Override
            public void wasDealt() {
                // Dealing finished. The manager is told, the drop position is cleared and the step
                // timer restarts.
                gameMangerDelegate.actionDone("was dealt", false);
                playPos = null;
                resetLastAction("wasDealt");
            }

            @Override
            public void cardsWereInit() {
                gameMangerDelegate.actionDone("cards init", false);

                // When the opponent leads, their first card is requested right after my cards are
                // laid out.
                if (!wasMyTrick) {
                    getYourPlayCard(null, null, false);
                }
            }

            @Override
            public void pan(CardActor cardActor) {
                checkSwitch(cardActor);
                if (wasMyTrick) {
                    myHand.checkMeld(cardActor, !SchnopsnSettingsData.getInstance().isAutoAnnounce());
                }
            }

            @Override
            public void cardWasSwitched() {
                resetLastAction("cardWasSwitched");
            }

            @Override
            public void cardsWereHidden() {

            }

            @Override
            public void preDoubleTap() {

            }

            @Override
            public void doubleTap(CardActor cardActor) {
                if (wasMyTrick && cardActor.getCard().getSuit() == stack.getTrumpSuit() && cardActor.getCard().getRank() == 4 && !wasClosed) {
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
            public void wasMoved(CardActor cardActor, boolean isPanMove) {
                SchnopsnLog.i("your card hash = " + cardActor.hashCode());
                cardWasPlayed(null, cardActor);
            }

            // Once the opponent's switch animation is done, the manager is told and the opponent's
            // next card is requested.
            @Override
            public void cardWasSwitched() {
                gameMangerDelegate.actionDone("card switched", false);
                getYourPlayCard(null, null, false);
                resetLastAction("cardWasSwitched");
            }

            @Override
            public void wasDealt() {

            }

            @Override
            public void cardsWereInit() {

            }

            @Override
            public void pan(CardActor cardActor) {

            }

            @Override
            public void cardsWereHidden() {
                gameMangerDelegate.actionDone("showed cards", false);
            }

            @Override
            public void doubleTap(CardActor cardActor) {

            }

            @Override
            public void preDoubleTap() {

            }
        });

        // The replay is watched, not played, so neither hand takes touch input.
        yourHand.setTouchable(Touchable.disabled);
        myHand.setTouchable(Touchable.disabled);

        dropActor = new DropActor() {

            @Override
            public void dropCardsFinish(final CardActor card0, final CardActor card1) {
                // The two dropped cards go to the stack of whoever wasMyTrick names. cardWasPlayed
                // sets it to the trick winner right after passing the cards to dropActor.addCards.
                SchnopsnLog.i("drop2 myCard = " + (card0 == null) + ", yourCard = " + (card1 == null));
                if (wasMyTrick) {
                    myStack.addCards(card0, card1);
                } else {
                    yourStack.addCards(card0, card1);
                }
            }

        };

        stack = new StackActor(gameDelegate) {

            @Override
            public void lastCardWasTaken() {
                wasClosed = true;
            }

            @Override
            public void stackWasClosed() {
                resetLastAction("stackWasClosed");
                // When the opponent leads after a close, their card is requested and the manager
                // is told the close is finished.
                if (!wasMyTrick) {
                    getYourPlayCard(null, null, false);
                    gameMangerDelegate.actionDone("close stack", false);
                }
            }

        };

        // Runs after a trick's cards reach a player stack. It either ends the round or moves play
        // on to drawing cards.
        PlayerStackListener playerStackListener = new PlayerStackListener() {

            @Override
            public void done() {
                SchnopsnLog.i("werzeu points me = " + myStack.getScore() + ", you = " + yourStack.getScore());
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
                    // The round goes on. stackDone deals from the stack or requests the next card,
                    // and the player who leads next is brought to the front.
                    stackDone();
                    if (wasMyTrick) {
                        myHand.toFront();
                    } else {
                        yourHand.toFront();
                    }
                }
            }
        };

        replayLabel = gameDelegate.getAssetManager().getBigLabel(Color.GRAY);
        replayLabel.setText(TranslationManager.translate("txtReplayBack"));
        // Alpha 0.5 matches the initial currentReplayAlpha, so the first flick fades from there to
        // 0.14.
        replayLabel.setColor(10, 10, 10, 0.5f);
        replayLabel.setPosition(getWidth() / 2, getHeight() * 46 / 100f);
        replayLabel.setScale(1f);

        myStack = new PlayerStackActor(playerStackListener, gameDelegate, true);
        myStack.initLabel(gameDelegate);

        yourStack = new PlayerStackActor(playerStackListener, gameDelegate, false);
        yourStack.setTouchable(Touchable.disabled);
        yourStack.initLabel(gameDelegate, false);

        float pad = 10;
        myStack.setPosition(getWidth() - pad * 2, -pad, Align.bottomRight);
        myStack.setTouchable(Touchable.disabled);

        myHand.setPosition(pad, pad);

        myPlayerInfo = new PlayerInfo(gameDelegate, profileImageListener, !isOffline);
        yourPlayerInfo = new PlayerInfo(gameDelegate, profileImageListener, !isOffline);

        int yourHandOffsetDown = 90;
        int myHandOffsetDown = 140;

        billingBoxButton = gameDelegate.getAssetManager().getButton("png/ui/button_roundlist_up", "png/ui/button_roundlist_down");
        billingBoxButton.setPosition(myHand.getWidth() + 20, myHand.getY() + myHand.getHeight() - 10 - billingBoxButton.getHeight(), Align.topLeft);
        billingBoxButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                billingBox.fadeIn(false, false);
            }
        });

        // Small screens move the opponent's hand up by half the usual offset, tuck their stack to
        // the left above the top edge, and raise my hand less.
        if (Globals.isSmall()) {
            yourHandOffsetDown = yourHandOffsetDown / 2;
            yourStack.setPosition(-120, getHeight(), Align.topLeft);
            yourHand.setPosition(yourStack.getX() + yourStack.getWidth(), getHeight() - 100 - yourHandOffsetDown, Align.bottomLeft);
            myHand.setY(pad - myHandOffsetDown);
        } else {
            yourHand.setPosition(pad, getHeight() - 85 - yourHandOffsetDown, Align.bottomLeft);
            yourStack.setPosition(-140, yourHand.getY() + 20, Align.topLeft);
            myHand.setY(-myHandOffsetDown);
        }

        // Places the opponent info 40% of the way up the gap between the top of my hand and the
        // opponent's stack. Example: hand top 400 and stack y 900 give y = 400 + 500 * 0.4 = 600.
        float y = (yourStack.getY() - (myHand.getY() + myHand.getHeight())) * 4 / 10f + (myHand.getY() + myHand.getHeight());
        yourPlayerInfo.setPosition(pad * 2, y + (pad * 3 / 2), Align.bottomLeft);

        alignToTop(yourPlayerInfo, myPlayerInfo, (pad * 5 / 2));


        float dy = 50;
        // The drop area is half the screen wide and fills the vertical gap between the hands, less
        // 50. It is centred 5% of the width left of the middle.
        dropActor.setSize(getWidth() * 0.5f, yourHand.getY() - (myHand.getY() + myHand.getHeight()) - dy);
        dropActor.setPosition(getWidthH() - getWidth() * 0.05f, myHand.getY() + myHand.getHeight() + dy - yourHandOffsetDown, Align.bottom);

        stack.setPosition(getWidth() - pad, dropActor.getY() + dropActor.getHeightH() + yourHandOffsetDown + 75, Align.right);

        // Closes the stack at most once, and only while a trump card lies under it. Otherwise it
        // just logs. The stack and exit button are raised so the closing animation draws above the
        // hands.
        closeStackListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (!wasClosed && stack.getTrump() != null) {
                    stack.toFront();
                    exit.toFront();
                    stack.close();
                    wasClosed = true;
                } else {
                    SchnopsnLog.i("STRANGEOCCURENCE: close should not be possible is closed = " + wasClosed + " is trump = " + (stack.getTrump() != null));
                }
            }

            @Override
            public void no() {
                super.no();
                // A declined close clears my close flag, so checkSwitch and the end-of-round rules
                // treat the stack as not closed by me.
                if (isCloseStackMe) {
                    isCloseStackMe = false;
                }
            }
        };

        myPlayerInfo.updatePlayerInfoMe();

        exit = getAssetManager().getButton("png/ui/button_small_exit_up", "png/ui/button_small_exit_down");
        exit.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y, Align.topRight);
        exit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                triggerExit();
            }
        });


        ButtonBar playSpeed = new ButtonBar(gameDelegate);
        playSpeed.addButton("png/ui/stop_up", "png/ui/stop_down", 0);
        playSpeed.addButton("png/ui/slow_up", "png/ui/slow_down", 0);
        playSpeed.addButton("png/ui/normalspeed_up", "png/ui/normalspeed_down", 0);
        playSpeed.addButton("png/ui/fast_up", "png/ui/fast_down", 0);
        playSpeed.select(2);
        // Selection 0 stops the auto-advance (speed -1). Selections 1 to 3 pick slow, normal or
        // fast, and each sets both the step delay and the global animation duration DT. Selection
        // 2 is preselected to match the initial values.
        playSpeed.setBarListener(new ButtonBarListener() {
            @Override
            public void selectionChanged(ButtonBar buttonBar, int current, int selection) {
                SchnopsnLog.v("Speed selected " + selection);
                if (selection == 0) {
                    speed = -1;
                }
                if (selection == 1) {
                    Globals.DT = 1.25f;
                    speed = SPEED_1;
                }
                if (selection == 2) {
                    speed = SPEED_2;
                    Globals.DT = 0.65f;
                }
                if (selection == 3) {
                    Globals.DT = 0.3f;
                    speed = SPEED_3;
                }
            }
        });

        yesNoBox = new YesNoBox(gameDelegate);
        yesNoBox.setZIndex(2);
        alignToCenter(yesNoBox);

        // Swaps a hand card with the stack's trump card. The card to take is searched by the
        // stack's trump card first and, if it is not in the hand (index below 0), by the rank-4
        // card of the trump suit.
        switchCardListener = new InfoBoxListener() {
            @Override
            public void yes() {

                HandActor switchHand = myHand;
                if (isSwitchCardYou) {
                    switchHand = yourHand;
                }

                switchHand.printHand();

                int switchCardIndex = switchHand.getCardIndex(stack.getTrump().getCard());
                SchnopsnLog.v("switch index is " + switchCardIndex);
                if (switchCardIndex < 0) {
                    switchCardIndex = switchHand.getCardIndex(new Card(4, stack.getTrumpSuit()));
                    SchnopsnLog.v("switch index 2 is " + switchCardIndex);
                }
                CardActor switchCard = switchHand.getYourSwitchCardIndex(stack.getTrumpSuit(), switchCardIndex);

                switchHand.toFront();
                stack.toFront();
                exit.toFront();

                switchCard.toFront();
                switchCard.turnToFront();
                // The stack returns its old trump actor, which goes into the switching hand. The
                // flag is then cleared so the next switch defaults to my hand.
                CardActor oldTrumpCard = stack.switchTrumpCard(switchCard);
                SchnopsnLog.v("Old TC:" + oldTrumpCard.getCard().getCardString() + " switchCard:" + switchCard.getCard().getCardString());
                switchHand.addTrumpCard(oldTrumpCard, false, true);
                switchHand.toFront();
                isSwitchCardYou = false;
            }
        };

        yesBox = new YesBox(gameDelegate);
        // Info messages such as the close notice close on their own after 3 units of delay, so
        // they do not block the replay.
        yesBox.setAutoFadeOutDelay(3);
        alignToCenter(yesBox);

        yourBonus = new BonusSymbols(gameDelegate);
        yourBonus.setPosition(getWidth() - 600, yourHand.getY() - 60, Align.topLeft);

        myBonus = new BonusSymbols(gameDelegate);
        myBonus.setPosition(yourBonus.getX(), myHand.getY() + myHand.getHeight() + 60, Align.bottomLeft);

        creditLabel = new CreditLabel(gameDelegate, Globals.F_MEDIUM, Globals.C_DARK);
        creditLabel.setVisible(false);
        creditLabel.setPosition(getWidth() - 1000, stack.getY() + stack.getHeight() / 2, Align.right);

        tournamentRewardImage = gameDelegate.getAssetManager().getImage("png/ui/tournament");
        tournamentRewardImage.setVisible(false);
        tournamentRewardImage.setPosition(creditLabel.getX(), creditLabel.getY(), Align.right);

        endGameBox = new EndGameBox(gameDelegate, isOffline, true, menuScreenDelegate) {
        };

        alignToCenter(endGameBox);
        endGameBox.fadeOut();

        layer0 = new SchnopsnActor(gameDelegate);
        layer0.setTouchable(Touchable.childrenOnly);
        layer0.setSize(getWidth(), getHeight());

        layer1 = new SchnopsnActor(gameDelegate);
        layer1.setTouchable(Touchable.childrenOnly);
        layer1.setSize(getWidth(), getHeight());

        layer2 = new SchnopsnActor(gameDelegate);
        layer2.setTouchable(Touchable.childrenOnly);
        layer2.setSize(getWidth(), getHeight());

        // After a round result is confirmed, the manager is told the points. A new round starts
        // while both players have fewer than 7 bummerl points, otherwise the game ends. Example:
        // 7:3 calls sendEndGame.
        endRoundListener = new InfoBoxListener() {
            @Override
            public void yes() {
                gameMangerDelegate.actionDone("end round " + myPlayerInfo.getPointNum() + ":" + yourPlayerInfo.getPointNum(), true);
                if (myPlayerInfo.getPointNum() < 7 && yourPlayerInfo.getPointNum() < 7) {
                    gameMangerDelegate.initRound();
                } else {
                    gameMangerDelegate.sendEndGame();
                }
            }
        };

        // opponent is still unset here, because initGameSettings assigns it after init() returns.
        // initGameSettings then passes it to billingBox.updateImages.
        billingBox = new BillingBox(gameDelegate, myuser, opponent, endRoundListener, false, billingBoxButton);
        alignToCenter(billingBox);
        addActor(billingBox);
        billingBox.toFront();

        endGameListener = new InfoBoxListener() {
            @Override
            public void yes() {
                SchnopsnLog.i("on end game yes");
                // Offline, "yes" starts a fresh game. Online it either rejoins the current
                // tournament or opens a rematch invite to the opponent.
                if (isOffline) {
                    InterstitialManager.getInstance().showInterstitial("END_GAME_OFFLINE_CONTINUE");
                    initNewGame();
                    gameMangerDelegate.initGame();
                } else {
                    if (isTournament) {
                        SchnopsnLog.logScreen("TOURNAMENT_AGAIN");
                        setNewGamePossible(true);
                        MessageManager.getInstance().sendTournamentPlay(MessageReceiver.getInstance().getCurrentTournament());
                        menuScreenDelegate.fadeInLoadingBox();
                    } else if (opponent != null) {
                        SchnopsnLog.logScreen("ONLINE_REVANCHE");
                        inviteBox.fadeIn(opponent, true);
                    }
                }
            }

            @Override
            public void no() {
                if (isOffline) {
                    offlineBackToHome();
                } else {
                    goToOnlineScreen("END_GAME_LISTENER_NO");
                }
            }
        };

        endGameBox.setInfoBoxListener(endGameListener);

        if (Globals.isSmall()) {
            playSpeed.setPosition(myHand.getWidth() + 20, (myHand.getHeight() - myHandOffsetDown) / 2f, Align.topLeft);
        } else {
            playSpeed.setPosition(getWidth() - Globals.EXIT_PAD_X * 2f - exit.getWidth(), getHeight() - Globals.EXIT_PAD_Y - exit.getHeight() / 8f, Align.topRight);
        }

        // layer0 holds the table. Actors added later draw above earlier ones, so the hands, label,
        // exit and speed bar come last.
        layer0.addActor(myBonus);
        layer0.addActor(yourBonus);
        layer0.addActor(creditLabel);
        layer0.addActor(tournamentRewardImage);
        layer0.addActor(billingBoxButton);
        layer0.addActor(yourPlayerInfo);
        layer0.addActor(myPlayerInfo);
        layer0.addActor(myStack);
        layer0.addActor(yourStack);
        layer0.addActor(dropActor);
        layer0.addActor(stack);
        layer0.addActor(yourHand);
        layer0.addActor(myHand);
        layer0.addActor(replayLabel);

        myHand.enableFontCacheDraw();
        stack.enableFontCacheDraw();
        yourHand.enableFontCacheDraw();
        myStack.enableFontCacheDraw();
        yourStack.enableFontCacheDraw();
        layer0.addActor(exit);
        layer0.addActor(playSpeed);
        layer2.addActor(endGameBox);

        // Child order decides drawing: the boxes first, then the table layer0, then layer2 with
        // the end-game box on top.
        addActor(yesBox);
        addActor(yesNoBox);
        addActor(layer0);
        addActor(layer1);
        addActor(layer2);

        initNewGame();

        flickReplay();

        // Back navigation steps through layer2 and then this actor. onBackRoot leaves the replay.
        setBackRoot(new LinkedList<>(Arrays.asList(layer2, this)));
    }

    /**
     * When asked, the last touched card is first sent back to its slot. The shared static
     * reference is always cleared.
     */
    private void setPanCardToNull(boolean bMoveBack) {
        if (bMoveBack && CardActor.lastTouchActor != null) {
            CardActor.lastTouchActor.moveToCardPos();
        }
        CardActor.lastTouchActor = null;
    }

    private void goToOnlineScreen(String reason) {
        InterstitialManager.getInstance().showInterstitial(reason);
        SchnopsnLog.v("Confirm goToOnlineScreenReplay");
        MessageManager.getInstance().confirmLogon();
        // Tournament games return to the tournament screen and show its result if the tournament
        // was found. Other games return to the online screen. The logon is confirmed first.
        if (isTournament) {
            TournamentScreen sc = new TournamentScreen(gameDelegate);
            if (currentTournament != null) {
                SchnopsnLog.v("Showing Tournament Result!");
                gameDelegate.setScreen(sc);
                sc.getTournamentScreenActor().showTournamentInfo(currentTournament);
            } else {
                gameDelegate.setScreen(sc);
            }
            sc.getMenuScreenActor();
        } else {
            OnlineScreen os = new OnlineScreen(gameDelegate, false);
            gameDelegate.setScreen(os);
            os.getMenuScreenActor();
        }
    }

    private void stackDone() {
        // While the stack is open, the manager deals the next stack cards, which arrive through
        // giveStackCards. After a close nobody draws, so the timer restarts and, if the opponent
        // leads, their card is requested.
        if (!wasClosed) {
            SchnopsnLog.i("stack done closed");
            gameMangerDelegate.getMyStackCard();
        } else {
            if (wasMyTrick) {
                SchnopsnLog.i("stack done wasMyTrick");
            } else {
                SchnopsnLog.i("stack done not wasMyTrick");
                getYourPlayCard(null, null, false);
            }
            resetLastAction("stackDone");
        }
        gameMangerDelegate.actionDone("stack done", false);
    }

    /**
     * Gives each stack card its recorded value before it joins a hand. myCardData always goes to
     * my hand, whichever actor carries it.
     */
    private void giveStackCards(CardActor myCard, CardActor yourCard, Card myCardData, Card otherCardData) {
        myCard.initCard(myCardData);
        yourCard.initCard(otherCardData);
        myHand.addMyCard(myCard, true);
        yourHand.addYourCard(yourCard);
    }

    public DealerDelegate getDealerDelegate() {
        return dealerDelegate;
    }

    public void setGameMangerDelegate(GameMangerDelegate gameMangerDelegate) {
        this.gameMangerDelegate = gameMangerDelegate;
    }

    private void checkSwitch(CardActor cardActor) {
        boolean switchPossible = !isCloseStackMe && !isCloseStackYou && stack.getTrump() != null && wasMyTrick &&
                cardActor.getCard().getRank() == 4 && cardActor.getCard().getSuit() == stack.getTrumpSuit() &&
                ((getHitPos(cardActor, stack, false) != null) || SchnopsnSettingsData.getInstance().isAutoSwitch());
        if (switchPossible) {
            myHand.enableSwitch(cardActor, true);
        } else {
            myHand.disableSwitch();
        }
    }

    /**
     * Core trick step, called with whichever card just arrived. The result depends on which cards
     * are now on the table: a meld reaching 66 ends the round, a lone card of mine asks for the
     * opponent's reply, a lone opponent card unblocks my hand, and two cards resolve the trick.
     */
    public void cardWasPlayed(CardActor myCard, CardActor yourCard) {

        boolean isBonusEnd = false;

        if (myCard != null) {
            SchnopsnLog.i("myCard.getCard = " + myCard.getCard());
            SchnopsnLog.i("meld card = " + myCard.getMeldCard() + " autoAnnounce" + SchnopsnSettingsData.getInstance().isAutoAnnounce());
            getRandomCardSound();
            myPlayedCard = myCard;
            yourHand.toFront();

            if (myPlayedCard.getMeldCard() != null) {
                myBonus.addBonus(myPlayedCard.getCard(), stack.getTrumpSuit(), true);
                // A meld adds 20 or 40 to the player's stack score. If that reaches 66, the round
                // ends before the trick is finished.
                isBonusEnd = checkBonusEnd(myStack, myCard);
            }
        }
        if (yourCard != null) {
            SchnopsnLog.i("yourCard.getCard = " + yourCard.getCard());
            SchnopsnLog.i("meld card = " + yourCard.getMeldCard());
            getRandomCardSound();
            yourPlayedCard = yourCard;
            myHand.toFront();

            if (yourPlayedCard.getMeldCard() != null) {
                yourBonus.addBonus(yourPlayedCard.getCard(), stack.getTrumpSuit(), true);
                isBonusEnd = checkBonusEnd(yourStack, yourCard);
            }
        }

        if (isBonusEnd) {
            // The round is won by whoever melded. If my meld ends it, the manager still gets my
            // card and meld with isEnd set.
            boolean isMyWin = myCard != null;
            if (isMyWin) {
                getYourPlayCard(myCard.getCard(), myCard.getMeldCard().getCard(), true);
            }
            showEndRound(isMyWin, false);
            resetLastAction("cardWasPlayed1");
        } else if (myPlayedCard != null && yourPlayedCard == null) {
            CardActor myMeldCard = myPlayedCard.getMeldCard();
            Card myMeldCardData = null;
            if (myMeldCard != null) {
                myMeldCardData = myMeldCard.getCard();
            }
            getYourPlayCard(myPlayedCard.getCard(), myMeldCardData, false);
            resetLastAction("cardWasPlayed2");
        } else if (myPlayedCard == null && yourPlayedCard != null) {
            myHand.unblockAll();
            resetLastAction("cardWasPlayed3");
        } else if (myPlayedCard != null && yourPlayedCard != null) {
            // Both cards are out. The trick winner is worked out with the old leader still in
            // wasMyTrick, and only then is wasMyTrick overwritten with the winner. The order
            // matters because isMyTrick reads the old value.
            if (!wasMyTrick) {
                gameMangerDelegate.sendMyPlayCard(myPlayedCard.getCard());
            }
            yourHand.moveBackMeldCard(yourPlayedCard);
            myHand.moveBackMeldCard(myPlayedCard);
            boolean isMyTrick = isMyTrick(myPlayedCard.getCard(), yourPlayedCard.getCard());
            SchnopsnLog.i("is my trick = " + isMyTrick);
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
            wasMyTrick = isMyTrick;
            myHand.removeCard(myPlayedCard);
            yourHand.removeCard(yourPlayedCard);
            myPlayedCard = null;
            yourPlayedCard = null;
            // After a close or once the stack is empty, the hands no longer receive cards, so the
            // gaps are closed up at once.
            if (wasClosed) {
                myHand.rearrangeCards(true);
                yourHand.rearrangeCards(true);
            }
            myHand.unblockAll();
        }
    }

    public void getRandomCardSound() {
        // Picks one of the four card sounds with equal chance. Math.random() * 4 truncates to 0 to
        // 3.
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

    private boolean isEnd() {
        // The round ends when my hand is empty or either trick score reaches 66.
        if (myHand.isEnd()) {
            return true;
        } else {
            return myStack.getScore() >= 66 || yourStack.getScore() >= 66;
        }
    }

    private boolean checkBonusEnd(PlayerStackActor playerStackActor, CardActor cardActor) {
        if (cardActor.getMeldCard() != null) {
            // A meld in the trump suit is worth 40 and any other meld 20. Example: 50 + 20 = 70,
            // so the method returns true.
            if (cardActor.getMeldCard().getCard().getSuit() == stack.getTrumpSuit()) {
                playerStackActor.addBonus(40);
            } else {
                playerStackActor.addBonus(20);
            }
        }
        return playerStackActor.getScore() >= 66;
    }

    private void giveStackCards(Card myCard, Card otherCard) {
        if (myCard != null) {
            CardActor card0 = stack.takeCard();
            CardActor card1 = stack.takeCard();
            if (card0 != null && card1 != null) {
                if (wasMyTrick) {
                    giveStackCards(card0, card1, myCard, otherCard);
                } else {
                    giveStackCards(card1, card0, myCard, otherCard);
                }
            } else {
                SchnopsnLog.iStrange("giveStackCards: card0 or card1 is null!");
            }
        } else {
            SchnopsnLog.iStrange("giveStackCards: myCard is null!");
        }
    }

    public boolean isMyTrick(Card myCard, Card yourCard) {
        if (wasMyTrick) {
            return isCard0Trick(myCard, yourCard);
        } else {
            return !isCard0Trick(yourCard, myCard);
        }
    }

    private boolean isCard0Trick(Card card0, Card card1) {
        return GameLogic.isCard0Trick(card0, card1, stack.getTrumpSuit(), wasClosed);
    }

    public void showEndRound(boolean isMyWin, boolean isFold) {
        clearAllActionsAndEmptyMessageQueue();
        SchnopsnLog.i("is my win = " + isMyWin);

        // Defaults name the opponent as the winner. The swap below makes "me" the winner when
        // isMyWin is set.
        String nameWinner = opponent.getName();
        String nameLoser = myuser.getName();
        int scoreWinner = yourStack.getScore();
        int scoreLoser = myStack.getScore();
        if (isMyWin) {
            nameWinner = myuser.getName();
            nameLoser = opponent.getName();
            scoreWinner = myStack.getScore();
            scoreLoser = yourStack.getScore();
        }

        if (isMyWin) {
            SchnopsnLog.v("I won with other score " + yourStack.getScore() + " other closed Score " + yourClosedPoints + " my Closed score " + myClosedPoints);
            // The winner's bummerl points come from the loser's trick score and the closed points.
            // Both closed values are -1 when nobody closed.
            myPlayerInfo.addPoints(GameLogic.getWinningPoints(yourStack.getScore(), yourClosedPoints, myClosedPoints));
        } else {
            SchnopsnLog.v("other won with my Score " + myStack.getScore() + " my Closed score " + myClosedPoints + "  other closed Score  " + yourClosedPoints);
            yourPlayerInfo.addPoints(GameLogic.getWinningPoints(myStack.getScore(), myClosedPoints, yourClosedPoints));
        }

        String endPoints;
        // A fold has no final trick score, so the score line is left out and the fold text
        // replaces the body.
        if (isFold) {
            endPoints = "";
        } else {
            endPoints = "\n" + scoreWinner + " : " + scoreLoser;
        }

        String bodyText = TranslationManager.translate("txtWonRoundReplay", nameWinner) + endPoints;

        if (isFold) {
            bodyText = TranslationManager.translate("wonMessageFoldReplay", nameLoser);
        }
        billingBox.update(myStack.getScore(), yourStack.getScore(),
                myPlayerInfo.getPointNum(), yourPlayerInfo.getPointNum(),
                isCloseStackMe, isCloseStackYou, !isMyWin && isFold, isMyWin && isFold, isMyWin);

        billingBox.fadeIn(true, bodyText);
    }

    public void showEndGame() {
        // Fills the end-game box with the final bummerl points of both players and tells the
        // manager the game is over.
        endGameBox.fadeInReplay(myPlayerInfo.getPointNum(), yourPlayerInfo.getPointNum(), myuser, opponent);
        endGameBox.fadeIn();
        gameMangerDelegate.actionDone("end game", true);
    }

    private void initGameSettings() {
        endGameBox.fadeOut();

        // The opponent comes from the recorded game, so the player infos, billing images and
        // end-game box all show the recorded opponent.
        opponent = replayBummerl.getOpponent();

        if (!wasOnceInit) {
            wasOnceInit = true;
        }

        myPlayerInfo.updatePlayerInfo(myuser);
        yourPlayerInfo.updatePlayerInfo(opponent);
        billingBox.updateImages(myuser, opponent);
        endGameBox.getYourImage().update(opponent);

        endGameBox.setOpponent(opponent);

        long tournamentid = replayBummerl.getTournamentId();
        // Any non-zero id marks a tournament game, but only a positive id is looked up. A
        // tournament that is not found leaves currentTournament null.
        isTournament = tournamentid != 0;
        if (tournamentid > 0) {
            currentTournament = MessageReceiver.getInstance().getTournamentByRound(tournamentid);
            if (currentTournament != null)
                SchnopsnLog.v("Tournament for Round " + tournamentid + " found");
            else
                SchnopsnLog.v("NO Tournament for Round " + tournamentid + " found");
        } else
            currentTournament = null;

        // Shows the credit change as a stake regardless of its sign. With no credit change,
        // tournament games show a badge instead. Modes other than 1 to 4 keep the image's current
        // drawable.
        int stake = (int) Math.abs(replayBummerl.getCreditChange());

        if (stake == 0) {
            creditLabel.setVisible(false);
            if (isTournament) {
                tournamentRewardImage.setVisible(true);
                if (currentTournament != null) {
                    if (currentTournament.getMode() == 2)
                        tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/day"));
                    else if (currentTournament.getMode() == 1)
                        tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/week"));
                    else if (currentTournament.getMode() == 4)
                        tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/month"));
                    else if (currentTournament.getMode() == 3)
                        tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/private"));
                }
            } else {
                tournamentRewardImage.setVisible(false);
            }
        } else {
            creditLabel.setVisible(true);
            creditLabel.initLabel(stake, -1);
            tournamentRewardImage.setVisible(false);
        }

    }

    public void initNewRound(Hand myhand, Hand otherhand) {

        reset();

        getAssetManager().playSound("sounds/deal.mp3", 1, false);

        stack.reset(cardPool);

        CardActor.movingCard = null;

        // Both hands start each round with five slots, filled face up from the recorded hands.
        myHand.reset(5);
        yourHand.reset(5);
        myHand.initHandCards(myhand);
        yourHand.initHandCards(otherhand);

    }

    private void showReplayCloseBox(String playerName) {
        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("zudrehMessageTitle"), playerName, "png/ui/message_image/close", null, 1, "GameScreenReplay.zudreh");
    }

    /**
     * Clears every per-round flag and table actor so a new round starts from a clean state. The
     * closed points go back to -1, meaning "no close".
     */
    public void reset() {
        menuScreenDelegate.fadeOutBoxes();
        yesBox.clearMessageQueue();
        yesNoBox.clearMessageQueue();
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

        // Makes the opponent's stack fully opaque again in case an earlier round faded it.
        yourStack.getColor().a = 1;

        myHand.unblockAll();

        myStack.hideCards();

        setPanCardToNull(false);
    }

    public void initNewGame() {
        CardActor.movingCard = null;
        SchnopsnLog.i("initNewGame");

        myPlayerInfo.resetPoints();
        yourPlayerInfo.resetPoints();
    }

    private void triggerExit() {
        SchnopsnLog.v("Trigger Exit");
        offlineBackToHome();
    }

    private void clearAllActionsAndEmptyMessageQueue() {

        SchnopsnLog.i("clear all actions");

        yesNoBox.clearMessageQueue();
        // Pending yes-box messages are dropped except those that belong to the end-round and
        // end-game listeners, so a round or game result is not lost.
        yesBox.clearMessageQueueWhitlist(new LinkedList<>(Arrays.asList(endRoundListener, endGameListener)));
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

    @Override
    public void act(float delta) {
        super.act(delta);
        // Checks the auto-advance timer once per frame.
        onUpdateTime();
    }

    @Override
    public void onUpdateTime() {
        super.onUpdateTime();
        if (lastAction != null) {
            // Example: at speed 1000, a reset 1200 ms ago fires one "TIME" step and clears
            // lastAction. The replay then waits for the next resetLastAction.
            long diff = new Date().getTime() - lastAction.getTime();
            if (diff > speed && speed > 0) {
                SchnopsnLog.v("I have to act!");
                lastAction = null;
                gameMangerDelegate.actionDone("TIME", false);
            }
        }
    }

    @Override
    public void onBackRoot() {
        SchnopsnLog.v("OnBackGameScreenActor");
        triggerExit();
    }

    /**
     * Asks the manager for the opponent's next card. The arguments pass on my card, its meld and
     * whether the round ends.
     */
    void getYourPlayCard(Card myCard, Card meld, boolean isEnd) {
        gameMangerDelegate.getYourPlayCard(myCard, meld, isEnd);
    }

    void offlineBackToHome() {
        // Restores the animation duration saved by the constructor before leaving.
        Globals.DT = DT_SAVE;

        SystemScreen scr;
        // screenSource picks the screen to return to: 4 and 3 go to the online screen, 6 and 5 to
        // the tournament screen, anything else to the home screen.
        if (screenSource == 4
                || screenSource == 3)
            scr = new OnlineScreen(gameDelegate, false);
        else if (screenSource == 6 || screenSource == 5)
            scr = new TournamentScreen(gameDelegate);
        else
            scr = new HomeScreen(gameDelegate);

        if (screenSource == 4
                || screenSource == 2
                || screenSource == 6) {
            myuser = vsuser;
        }

        gameDelegate.setScreen(scr);
        // Source 7 reopens the game-play view. All other sources show the profile of myuser, which
        // for sources 4, 2 and 6 was set back to the viewed user above.
        if (screenSource == 7) {
            MenuScreenActor msa = scr.getMenuScreenActor();
            if (msa != null)
                msa.fadeInGamePlayScreen();
        }
        else {
            scr.showProfile(myuser, (int) screenSource);
        }
        SchnopsnLog.logScreen("REPLAY_FINISHED");
        InterstitialManager.getInstance().showInterstitial("REPLAY_FINISHED");
        if (MessageManager.getInstance().isLoggedOn()) {
            MessageManager.getInstance().sendLeaveAppWithPhoneCall(false, false, true);
            MessageManager.getInstance().startPolling();
        }
    }

    /**
     * Starts the delay after which onUpdateTime asks the manager for the next step. The source
     * text is only used for logging.
     */
    void resetLastAction(String source) {
        lastAction = new Date();
        SchnopsnLog.v("Last Action reset from " + source);
    }
}

/*
 * Builds and drives the modal result panel shown after a match. The constructor lays out two
 * avatars with names, a title, the match score, a running tally line, credit and rating rows and
 * the action buttons, then hides whatever the offline or replay variant does not use. A fade-in
 * method then fills the panel: fadeInOnline reads the last server result, fadeInOffline scores a
 * game against the computer and records statistics, fadeInReplay shows a recorded game, and
 * fadeInDebugOffline stages the offline screen with chosen values. After an offline win by a
 * logged-on user, a message receiver waits for the server's credit change, shows the reward and
 * may raise a pulsing banner that offers to double it through a rewarded video. That offer lives
 * in shared fields that also briefly lock dismissal; fadeOut logs how it ended and resets it.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.ai.BCModelManager;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPBummerlResult;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.model.AiGameHistoryStore;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.InviteCardPolicy;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.Iterator;
import java.util.UUID;

public class EndGameBox extends Box {
    private final SchnopsnTextButton continueButton;
    private final SchnopsnTextButton nextTournamentGameButton;
    private final Button revengeButton;
    private final Button friendButton;
    private final Button ignoreButton;
    private final Button chatButton;
    private final SchnopsnLabel creditTitle;
    private final SchnopsnLabel eloTitle;
    private final ProfileImage myImage;
    private final ProfileImage yourImage;
    private final SchnopsnLabel myName;
    private final SchnopsnLabel yourName;
    /**
     * Not final because replay mode swaps the big label for a medium one before it is sized and
     * added.
     */
    private SchnopsnLabel title;
    private final SchnopsnLabel result;
    private final SchnopsnLabel totalScoreTitle;
    private final SchnopsnLabel totalScoreResult;
    private final SchnopsnLabel totalScoreResultAdd;
    private final SchnopsnLabel elo;
    private final SchnopsnLabel credits;
    /**
     * Not final: the offline non-replay layout replaces this small label with a big green one.
     * Every later use reads the field, so the replacement is the label that gets added and
     * updated.
     */
    private SchnopsnLabel addCredits;
    /**
     * Set through setFriendlyGame before fadeInOffline runs; when true, fadeInOffline skips
     * statistics, score tally and rewards and takes the reduced fadeInFriendly layout.
     */
    private boolean isFriendlyGame = false;
    private final SchnopsnLabel addElo;
    private InfoBoxListener infoBoxListener;
    private final Image coinLostImage;
    private final Image coinWonImage;
    private final Image avatarBgElement;
    private final Image creditsBgElement;
    private final Image separatorLine;
    private final Image myImageBg;
    private final Image yourImageBg;
    /**
     * Must be set through setOpponent before the friend or ignore flow is used, because those
     * listeners read its id and name without a null check.
     */
    private XMPPUser opponent;
    /**
     * Inset from the box edge used for avatars, title and the credit rows.
     */
    private float pad0 = 100;
    /**
     * Margin from the bottom and side edges for the continue, revenge and tournament buttons.
     */
    private float padButton = 90;
    private boolean replayMode;

    /**
     * Product tag passed to the rewarded video and compared with the product of the last credit
     * change, which is how the receiver tells a doubled grant apart from the plain win reward.
     */
    private static final String PRODUCT_DOUBLE_WIN = "admobrewarddouble";
    private final Group doubleWinBanner;
    private final Image doubleWinBg;
    private final Image doubleWinCoin;
    private final Image doubleWinIcon;
    private final SchnopsnLabel doubleWinAmount;
    private final SchnopsnLabel doubleWinTitle;
    private final SchnopsnLabel doubleWinSub;
    /**
     * Banner geometry; the text, coin and icon positions are in the banner group's local
     * coordinates.
     */
    private static final float BANNER_W = 880f;
    private static final float BANNER_H = 100f;
    private static final float BANNER_Y = 308f;
    /**
     * Left edge of the banner's title and subtitle text; the done state uses 880 - 34 - 300 = 546
     * as its text width limit.
     */
    private static final float BANNER_TEXT_X = 300f;
    private static final float BANNER_ICON_W = 72f;
    private static final float BANNER_PAD = 34f;
    /**
     * Created only for the offline non-replay layout and null otherwise, so each use checks for
     * null.
     */
    private Image rewardCoin;
    /**
     * Plain reward reported by the server for the offline win; the base that a doubled grant is
     * added to.
     */
    private long offlineWonCredits = 0;
    /**
     * Amount the reward row currently shows, either the plain reward or plain plus granted;
     * hideDoubleWin uses it to restore the row.
     */
    private long offlineRewardShown = 0;
    /**
     * Greater than zero only while a double-win offer is live; zeroed when it is granted,
     * rejected, abandoned or reset.
     */
    private long doubleOfferCredits = 0;
    /**
     * True from the tap that starts the video until a grant arrives or the state is reset; blocks
     * further taps and the dismiss lock check.
     */
    private boolean doubleWinPending = false;
    /**
     * Registered only after an offline win while logged on; removed once resolved or on reset so
     * it cannot outlive this result.
     */
    private IMessageActionReceiver offlineCreditReceiver;

    /**
     * Values for the doubleState argument of fadeInDebugOffline: no banner, live offer, waiting
     * for a grant, or already doubled.
     */
    public static final int DEBUG_DOUBLE_NONE = 0;
    public static final int DEBUG_DOUBLE_OFFERED = 1;
    public static final int DEBUG_DOUBLE_BUSY = 2;
    public static final int DEBUG_DOUBLE_DONE = 3;

    public EndGameBox(GameDelegate gameDelegate, boolean isOffline, boolean isReplay, MenuScreenDelegate menuScreenDelegate) {
        // Size depends on the variant, with replay checked first: replay is 1280 by 760, offline
        // 1480 by 880, online 1480 by 1024.
        super(gameDelegate, isReplay ? 1280 : 1480, isReplay ? 760 : isOffline ? 880 : 1024, Globals.BOX_ROUND);

        replayMode = isReplay;
        addCancel();

        final float pad = 20f;

        myImage = new ProfileImage(gameDelegate, null, "myImage");
        yourImage = new ProfileImage(gameDelegate, null, "yourImage");
        float imageInset = 40f;
        // Avatars hang from the top corners, each inset 140 from its side and 170 from the top.
        myImage.setPosition(pad0 + imageInset, getHeight() - pad0 - 70, Align.top | Align.left);
        yourImage.setPosition(getWidth() - pad0 - imageInset, getHeight() - pad0 - 70, Align.top | Align.right);

        myImageBg = gameDelegate.getAssetManager().getImage("png/ui/avatar_bg_element");
        // The backdrop is 24 larger than the avatar and centered on its middle, leaving a 12 px
        // frame on every side.
        myImageBg.setSize(myImage.getWidth() + 24, myImage.getHeight() + 24);
        myImageBg.setPosition(myImage.getX() + myImage.getWidth() / 2f, myImage.getY() + myImage.getHeight() / 2f, Align.center);

        yourImageBg = gameDelegate.getAssetManager().getImage("png/ui/avatar_bg_element");
        yourImageBg.setSize(yourImage.getWidth() + 24, yourImage.getHeight() + 24);
        yourImageBg.setPosition(yourImage.getX() + yourImage.getWidth() / 2f, yourImage.getY() + yourImage.getHeight() / 2f, Align.center);

        myName = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        myName.setSize(500, 150);
        // Names sit 20 below their avatar, centered under it.
        myName.setPosition(myImage.getX() + myImage.getWidth() / 2f, myImage.getY() - pad, Align.top);
        myName.setAlignment(Align.top);

        yourName = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        yourName.setSize(500, 150);
        yourName.setPosition(yourImage.getX() + yourImage.getWidth() / 2f, yourImage.getY() - pad, Align.top);
        yourName.setAlignment(Align.top);

        title = gameDelegate.getAssetManager().getBigLabelBrownWhiteShadow();
        if (replayMode) {
            title = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        }
        title.setSize(700, 150);
        title.setAlignment(Align.center);
        // Title is horizontally centered, its top 80 below the box top.
        title.setPosition(getWidthH(), getHeight() - pad0 + 20, Align.top);

        result = gameDelegate.getAssetManager().getLabel(Globals.F_BIG_NUM, Globals.C_DARK);
        result.setSize(350, 100);
        // Score sits 90 below the title's bottom edge.
        result.setPosition(getWidthH(), title.getY() - 90, Align.top);

        avatarBgElement = gameDelegate.getAssetManager().getNinePatchImage("png/ui/avatar_bg_element", 390, 140, 22, 22, 22, 22);
        // Keeps the tint of the nine-patch and sets only the alpha to 0.7, so it reads as a
        // translucent plate behind the score.
        avatarBgElement.setColor(avatarBgElement.getColor().r, avatarBgElement.getColor().g, avatarBgElement.getColor().b, 0.7f);
        avatarBgElement.setPosition(getWidthH(), title.getY() - 76, Align.top);

        totalScoreTitle = gameDelegate.getAssetManager().getSmallLabelBrownWhiteShadow();
        totalScoreTitle.setSize(getWidth(), 100);
        totalScoreTitle.setPosition(getWidthH(), result.getY() - 60, Align.top);

        // The tally value and the added-points label start at the same spot; layoutTotalScoreLine
        // later spreads them into one row for the offline layout.
        totalScoreResult = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        totalScoreResult.setSize(getWidth(), 100);
        totalScoreResult.setPosition(getWidthH(), totalScoreTitle.getY(), Align.top);

        totalScoreResultAdd = gameDelegate.getAssetManager().getMediumLabel(Globals.C_DARK);
        totalScoreResultAdd.setSize(getWidth(), 100);
        totalScoreResultAdd.setPosition(getWidthH(), totalScoreTitle.getY(), Align.top);

        coinLostImage = gameDelegate.getAssetManager().getImage("png/ui/coin_lost");
        coinWonImage = gameDelegate.getAssetManager().getImage("png/ui/coin_won");
        // Both coin images are drawn at 93.3 percent of their native size.
        coinWonImage.setSize(coinWonImage.getWidth() * 0.933f, coinWonImage.getHeight() * 0.933f);
        coinLostImage.setSize(coinLostImage.getWidth() * 0.933f, coinLostImage.getHeight() * 0.933f);
        coinLostImage.setVisible(false);
        coinWonImage.setVisible(false);

        // Both coins are centered horizontally and start hidden.
        coinLostImage.setPosition(getWidthH() - coinLostImage.getWidth() / 2f, 600);
        coinWonImage.setPosition(getWidthH() - coinWonImage.getWidth() / 2f, 685);

        float lw = 200f;
        float lh = 70f;

        continueButton = gameDelegate.getAssetManager().getBigTextButton(TranslationManager.translate("btContinue"), "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        // Continue sits bottom-left; the tournament and revenge buttons share the bottom-right
        // slot.
        continueButton.setPosition(padButton, padButton);

        nextTournamentGameButton = gameDelegate.getAssetManager().getBigTextButton(TranslationManager.translate("txtPlayAgain"), "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        nextTournamentGameButton.setPosition(getWidth() - padButton, padButton, Align.bottom | Align.right);

        revengeButton = gameDelegate.getAssetManager().getBigTextButton(TranslationManager.translate("btRevenge"), "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        revengeButton.setPosition(getWidth() - padButton, padButton, Align.bottom | Align.right);

        ignoreButton = gameDelegate.getAssetManager().getButton("png/ui/button_ignore_up", "png/ui/button_ignore_down");
        // Ignore is stacked one pad above the revenge button; the friend and chat buttons are then
        // placed from it with the same spacing.
        ignoreButton.setPosition(getWidth() - padButton, revengeButton.getY() + revengeButton.getHeight() + pad, Align.bottom | Align.right);

        friendButton = gameDelegate.getAssetManager().getButton("png/ui/button_friend_up", "png/ui/button_friend_down");
        alignToRight(friendButton, ignoreButton, pad);

        chatButton = gameDelegate.getAssetManager().getButton("png/ui/button_home_chat_up", "png/ui/button_home_chat_down");
        alignToBottom(chatButton, ignoreButton, pad);

        doubleWinBanner = new Group();
        doubleWinBanner.setSize(BANNER_W, BANNER_H);
        // Center origin makes the pulse scaling grow around the banner's middle instead of its
        // corner.
        doubleWinBanner.setOrigin(Align.center);
        // Bottom-centered at y 308 and hidden until an offer is shown.
        doubleWinBanner.setPosition(getWidthH(), BANNER_Y, Align.bottom);
        doubleWinBanner.setVisible(false);
        doubleWinBg = gameDelegate.getAssetManager().getNinePatchImage("png/ui/banner_gold", BANNER_W, BANNER_H, 30, 30, 30, 30);
        doubleWinBg.setPosition(0, 0);
        doubleWinCoin = gameDelegate.getAssetManager().getImage("png/ui/credit");
        doubleWinCoin.setSize(68, 68);
        doubleWinCoin.setPosition(BANNER_PAD, BANNER_H / 2f, Align.left);
        doubleWinAmount = gameDelegate.getAssetManager().getLabel(Globals.F_BIG_BUTTON, Color.WHITE);
        doubleWinAmount.setWrap(false);
        doubleWinAmount.setAlignment(Align.left);
        // Scales the amount to 70/60 of the style's base scale; showDoubleWin refits it with
        // fitLabel.
        doubleWinAmount.setFontScale(doubleWinAmount.getStyle().font.getScaleX() * 70f / 60f);
        doubleWinTitle = gameDelegate.getAssetManager().getLabel(Globals.F_BIG_BUTTON, Color.WHITE);
        doubleWinTitle.setWrap(false);
        doubleWinTitle.setAlignment(Align.left);
        doubleWinSub = gameDelegate.getAssetManager().getLabel(Globals.F_SMALL_BUTTON, Color.WHITE);
        doubleWinSub.setWrap(false);
        doubleWinSub.setAlignment(Align.left);
        doubleWinIcon = gameDelegate.getAssetManager().getImage("png/ui/icon_video_reward");
        doubleWinIcon.setSize(BANNER_ICON_W, BANNER_ICON_W);
        doubleWinIcon.setPosition(BANNER_W - BANNER_PAD, BANNER_H / 2f, Align.right);
        doubleWinAmount.setDrawDirect(true);
        doubleWinTitle.setDrawDirect(true);
        doubleWinSub.setDrawDirect(true);
        doubleWinBanner.addActor(doubleWinBg);
        doubleWinBanner.addActor(doubleWinCoin);
        doubleWinBanner.addActor(doubleWinAmount);
        doubleWinBanner.addActor(doubleWinTitle);
        doubleWinBanner.addActor(doubleWinSub);
        doubleWinBanner.addActor(doubleWinIcon);
        // Two listeners: one plays the button click sound, the other tints the banner while
        // pressed and forwards a completed tap.
        doubleWinBanner.addListener(gameDelegate.getAssetManager().getButtonSoundClickListener());
        doubleWinBanner.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Darken the banner only while the press is captured by this listener.
                boolean r = super.touchDown(event, x, y, pointer, button);
                if (r) {
                    doubleWinBg.setColor(0.88f, 0.88f, 0.88f, 1f);
                }
                return r;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Restore the idle (bright) state unconditionally; only a
                // confirmed tap reaches clicked() below.
                doubleWinBg.setColor(1f, 1f, 1f, 1f);
                super.touchUp(event, x, y, pointer, button);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // All state checks happen in onDoubleWinClicked, so stray taps after the offer
                // ended are ignored there.
                onDoubleWinClicked();
            }
        });

        creditTitle = gameDelegate.getAssetManager().getSmallLabelBrownWhiteShadow();
        creditTitle.setAlignment(Align.left);
        creditTitle.setText(TranslationManager.translate("txtCredits"));
        creditTitle.setSize(lw, lh);
        // The credit rows are anchored at the friend button's height so they line up with the
        // right-side button stack.
        creditTitle.setPosition(pad0 + 12, friendButton.getY());

        eloTitle = gameDelegate.getAssetManager().getSmallLabelBrownWhiteShadow();
        eloTitle.setAlignment(Align.left);
        eloTitle.setText(TranslationManager.translate("txtElo"));
        eloTitle.setSize(lw, lh);
        // The rating row is placed from the credit title with the same pad spacing; values and
        // deltas follow their titles.
        alignToBottom(eloTitle, creditTitle, pad);

        elo = gameDelegate.getAssetManager().getSmallLabelBrownWhiteShadow();
        elo.setAlignment(Align.right);
        elo.setSize(lw, lh);
        alignToLeft(eloTitle, elo, pad);

        credits = gameDelegate.getAssetManager().getSmallLabelBrownWhiteShadow();
        credits.setAlignment(Align.right);
        credits.setSize(lw, lh);
        alignToLeft(creditTitle, credits, pad);

        addElo = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);
        addElo.setAlignment(Align.left);
        addElo.setSize(lw, lh);
        // Deltas are spaced 12 further out than the values so the signed number stands apart.
        alignToLeft(elo, addElo, pad + 12);

        addCredits = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);
        addCredits.setAlignment(Align.left);
        addCredits.setSize(lw, lh);
        alignToLeft(credits, addCredits, pad + 12);

        creditsBgElement = gameDelegate.getAssetManager().getNinePatchImage("png/ui/avatar_bg_element", 452, 170, 22, 22, 22, 22);
        creditsBgElement.setColor(creditsBgElement.getColor().r, creditsBgElement.getColor().g, creditsBgElement.getColor().b, 0.7f);
        // The credit backdrop and the separator line share the same y, just above the credit title
        // row.
        creditsBgElement.setPosition(pad0 - 4, creditTitle.getY() + lh + 8, Align.left);

        separatorLine = gameDelegate.getAssetManager().getImage("png/ui/white");
        separatorLine.setSize(422, 4);
        separatorLine.setColor(Globals.C_BROWN);
        // Brown tint kept, alpha reduced to 0.2 for a faint divider.
        separatorLine.setColor(separatorLine.getColor().r, separatorLine.getColor().g, separatorLine.getColor().b, 0.2f);
        separatorLine.setPosition(pad0 + 12, creditTitle.getY() + lh + 8, Align.left);

        continueButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Ignored during the first second after a double-win offer appears, so a tap meant
                // for the banner does not also close the result.
                if (isDismissLocked()) {
                    return;
                }
                if (infoBoxListener != null) {
                    // no() tells the owner the player is leaving the result screen.
                    infoBoxListener.no();
                }
            }
        });

        nextTournamentGameButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Same yes() signal as revenge; this button is kept hidden by the constructor and
                // setIsRevengeOrTournament.
                if (infoBoxListener != null) {
                    infoBoxListener.yes();
                }
            }
        });

        revengeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.v("Revenge clicked");
                if (isDismissLocked()) {
                    return;
                }
                // yes() asks the owner for a rematch.
                if (infoBoxListener != null) {
                    infoBoxListener.yes();
                }
            }
        });

        chatButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onChat();
            }
        });

        // Confirmation listener: after the player agrees in the yes/no box, a friend request is
        // sent for the current opponent.
        InfoBoxListener friendListener = new InfoBoxListener() {
            @Override
            public void yes() {
                MessageManager.getInstance().sendFriendRequest(opponent.getId());
            }
        };

        // Confirmation listener for the ignore action, same flow as the friend request.
        InfoBoxListener ignoreListener = new InfoBoxListener() {
            @Override
            public void yes() {
                MessageManager.getInstance().sendIgnoreRequest(opponent.getId());
            }
        };

        friendButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Queues a confirmation box with the opponent's name; the request itself is sent
                // only from friendListener.yes().
                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtFriend"), TranslationManager.translate("friendPormt", opponent.getName()), friendListener, "EndGame.friend");
            }
        });

        ignoreButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtIgnore"), TranslationManager.translate("ignoreOpponentText", opponent.getName()), ignoreListener, "EndGame.ignore");
            }
        });

        // Offline layout: no rating, friend, ignore or chat controls, and the credit row is later
        // turned into the reward row.
        if (isOffline) {
            coinWonImage.setVisible(false);
            coinLostImage.setVisible(false);
            creditsBgElement.setVisible(false);
            separatorLine.setVisible(false);
            if (!isReplay) {
                // Replaces the small delta label with a big unwrapped one used by setOfflineReward
                // and the double-win flow.
                addCredits = gameDelegate.getAssetManager().getBigLabel(Globals.C_GREEN);
                addCredits.setWrap(false);
                addCredits.setAlignment(Align.left);
                addCredits.setText("");

                rewardCoin = gameDelegate.getAssetManager().getImage("png/ui/credit");
                rewardCoin.setSize(64, 64);
                rewardCoin.setVisible(false);
            }
            elo.setVisible(false);
            credits.setVisible(true);
            addCredits.setVisible(true);
            addElo.setVisible(false);
            ignoreButton.setVisible(false);
            friendButton.setVisible(false);
            chatButton.setVisible(false);
            creditTitle.setVisible(true);
            eloTitle.setVisible(false);
            continueButton.setText(TranslationManager.translate("endGameOfflineButton"));

            if (!isReplay) {
                // Added after the generic revenge listener, so an offline revenge tap first sends
                // yes() to the owner and then fades this box out; both listeners honor the dismiss
                // lock.
                revengeButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.v("RevengeOffline clicked");
                        if (isDismissLocked()) {
                            return;
                        }
                        fadeOut();
                    }
                });
            } else {
                // Replay shows only names, title and score, with continue centered at the bottom.
                coinWonImage.setVisible(false);
                coinLostImage.setVisible(false);
                addCredits.setVisible(false);
                totalScoreTitle.setVisible(false);
                revengeButton.setVisible(false);
                totalScoreResult.setVisible(false);
                totalScoreResultAdd.setVisible(false);
                continueButton.setPosition(getWidthH(), pad0, Align.bottom);
            }
        } else {
            // Online layout shows the win/loss tally value; the added-points label is only used
            // offline.
            totalScoreResult.setVisible(true);
            totalScoreResultAdd.setVisible(false);
        }

        // Starts hidden in every variant.
        nextTournamentGameButton.setVisible(false);

        // Add order sets draw order: later actors draw on top, so the buttons cover the rows and
        // the banner, added last, covers everything.
        addActor(myImageBg);
        addActor(yourImageBg);
        addActor(myImage);
        addActor(yourImage);
        addActor(myName);
        addActor(yourName);
        addActor(title);
        addActor(avatarBgElement);
        addActor(result);
        addActor(totalScoreTitle);
        addActor(creditsBgElement);
        addActor(creditTitle);
        addActor(eloTitle);
        addActor(separatorLine);
        addActor(elo);
        addActor(credits);
        addActor(addElo);
        addActor(addCredits);
        if (rewardCoin != null) {
            addActor(rewardCoin);
        }
        addActor(nextTournamentGameButton);
        addActor(ignoreButton);
        addActor(friendButton);
        addActor(chatButton);
        addActor(totalScoreResult);
        addActor(totalScoreResultAdd);
        addActor(coinLostImage);
        addActor(coinWonImage);
        addActor(continueButton);
        addActor(revengeButton);
        addActor(doubleWinBanner);
    }

    public ProfileImage getYourImage() {
        return yourImage;
    }

    public ProfileImage getMyImage() {
        return myImage;
    }

    /**
     * Requires MessageReceiver to hold a last result; its fields are read without a null check.
     */
    public void fadeInOnline() {
        XMPPBummerlResult br = MessageReceiver.getInstance().getLastBummerlResult();
        setLabelColors((int) br.getScoreMe(), (int) br.getScoreOpponent());
        InviteCardPolicy.noteResult(br.getScoreMe() > br.getScoreOpponent(), false);

        // Lost is played minus won; for 12 played and 7 won the tally reads "7 : 5".
        int won = (int) br.getTotalWon();
        int lost = (int) br.getTotalPlayed() - won;

        // The tally title sits 50 below the score and its value another 50 below that, replacing
        // the constructor positions.
        float baseY = result.getY() - 50;
        totalScoreTitle.setText(TranslationManager.translate("txtBummerlTotal", yourName.getText()));
        totalScoreTitle.setPosition(getWidthH(), baseY, Align.top);
        totalScoreResult.setText(won + " : " + lost);
        totalScoreResult.setPosition(getWidthH(), baseY - 50, Align.top);

        elo.setText("" + br.getMe().getElo());
        credits.setText("" + br.getMe().getCredits());
        addElo.setText("" + Globals.getPlusMinusNum(br.getEloChangeMe()));
        addCredits.setText("" + Globals.getPlusMinusNum(br.getCreditChange()));

        boolean aiTestGame = br.isAiTestGame();
        boolean friendlyGame = br.isFriendlyGame();
        // Rating rows are hidden for AI test and friendly games; friendly games also hide the
        // whole credit block.
        eloTitle.setVisible(!aiTestGame && !friendlyGame);
        elo.setVisible(!aiTestGame && !friendlyGame);
        addElo.setVisible(!aiTestGame && !friendlyGame);
        if (friendlyGame) {
            creditTitle.setVisible(false);
            credits.setVisible(false);
            addCredits.setVisible(false);
            creditsBgElement.setVisible(false);
            separatorLine.setVisible(false);
        }
        // Hides the friend button when the opponent is already a friend.
        if (opponent != null && opponent.getFriend() == 1) {
            friendButton.setVisible(false);
        }
        setIsRevengeOrTournament(br.isRevenge());

        playSound((int) br.getScoreMe(), (int) br.getScoreOpponent());
    }

    /**
     * Picks the end sound: a zero score for me plays the loss sound, a zero for the opponent plays
     * the shutout win sound, otherwise the higher score decides. 0:0 plays loss because my zero is
     * checked first; equal nonzero scores such as 5:5 play the normal win sound.
     */
    public void playSound(int myScore, int yourScore) {
        if (myScore == 0) {
            getAssetManager().playSound("sounds/game_lost.mp3", 1, false);
        } else if (yourScore == 0) {
            getAssetManager().playSound("sounds/schneider_won.mp3", 1, false);
        } else {
            if (yourScore > myScore) {
                getAssetManager().playSound("sounds/game_lost.mp3", 1, false);
            } else {
                getAssetManager().playSound("sounds/bummerl_won.mp3", 1, false);
            }
        }

    }

    /**
     * Fills the replay layout; the title names the player with the higher score, and a tie names
     * the other player.
     */
    public void fadeInReplay(int myScore, int yourScore, XMPPUser me, XMPPUser other) {
        coinWonImage.setVisible(false);
        coinLostImage.setVisible(false);
        credits.setVisible(false);
        creditTitle.setVisible(false);

        result.setText("" + myScore + " : " + yourScore);

        myImage.update(me);
        yourImage.update(other);
        setNames(me.getName(), other.getName());

        if (myScore > yourScore) {
            title.setText(TranslationManager.translate("endGameReplayText", me.getName()));
        } else {
            title.setText(TranslationManager.translate("endGameReplayText", other.getName()));
        }
    }

    /**
     * Same as the three-argument form with no game history, so no history is logged or stored.
     */
    public void fadeInOffline(int myScore, int yourScore) {
        fadeInOffline(myScore, yourScore, null);
    }

    public void setFriendlyGame(boolean friendly) {
        isFriendlyGame = friendly;
    }

    /**
     * Notes the result and colors the labels before anything else, so the friendly early return
     * still shows the right title and score colors.
     */
    public void fadeInOffline(int myScore, int yourScore, String gameHistory) {
        InviteCardPolicy.noteResult(myScore > yourScore, true);
        setLabelColors(myScore, yourScore);
        if (isFriendlyGame) {
            fadeInFriendly(myScore, yourScore);
            return;
        }
        // Statistics and the analytics event are recorded only when either side reached at least 7
        // points.
        if (myScore >= 7 || yourScore >= 7) {
            // Everything here is inside a catch of Throwable, so a JSON, storage or model failure
            // never stops the result from showing.
            try {
                int aiDifficulty = SchnopsnSettingsData.getInstance().getAiDifficulty();
                SchnopsnSettingsData.getInstance().recordAiGameResult(aiDifficulty, myScore > yourScore);
                BCModelManager bc = BCModelManager.getInstance();
                // Model version, temperature and parameters are only reported
                // while the model is ready.
                JSONObject ev = new JSONObject();
                ev.put("won", myScore > yourScore);
                ev.put("mypoints", myScore);
                ev.put("otherpoints", yourScore);
                ev.put("difficulty", aiDifficulty);
                ev.put("aiEngine", bc.engineName());
                if (bc.isReady()) {
                    ev.put("aiModelVersion", bc.getActiveVersion());
                    ev.put("aiTemperature", bc.tempForDifficulty(aiDifficulty));
                    ev.put("model", bc.activeModelParams());
                }
                // History is both sent with the event and kept locally only when non-empty.
                if (gameHistory != null && !gameHistory.isEmpty()) {
                    ev.put("gamehist", gameHistory);
                    // Also keep the game history locally.
                    AiGameHistoryStore.getInstance().add(System.currentTimeMillis(),
                            aiDifficulty, myScore > yourScore, myScore, yourScore, gameHistory);
                }
                SchnopsnLog.event("OFFLINE_GAME_FINISHED", ev);
                // The model's own result record is only updated while it reports ready.
                if (bc.isReady()) bc.recordOfflineResult(aiDifficulty, myScore > yourScore);
            } catch (Throwable ignored) {
                // Guard against JSON / file errors.
            }
        }

        int addMyPoints = 0;
        int addAIPoints = 0;
        String addPointText;
        int align;
        addCredits.setVisible(false);
        coinWonImage.setVisible(false);
        coinLostImage.setVisible(false);
        if (myScore == 0) {
            addAIPoints = 2;
            addPointText = " +2 ";
            align = Align.right;
        } else if (yourScore == 0) {
            addMyPoints = 2;
            addPointText = " +2 ";
            align = Align.left;
            addCredits.setVisible(true);
        } else {
            if (yourScore > myScore) {
                addAIPoints = 1;
                addPointText = " +1 ";
                align = Align.right;
            } else {
                addMyPoints = 1;
                addPointText = " +1 ";
                align = Align.left;
                addCredits.setVisible(true);
            }
        }
        playSound(myScore, yourScore);
        // Updates the stored running tally first; the lines below read the totals back, so the
        // displayed tally already includes this game.
        SchnopsnSettingsData.getInstance().updateScore(addMyPoints, addAIPoints);

        result.setText(myScore + " : " + yourScore);

        boolean won = myScore > yourScore;
        // On a win the tally row drops to y 258, leaving room for the reward row at 358; on a loss
        // it sits 80 below the score.
        float lineCenterY = won ? 258 : result.getY() - 80;
        totalScoreTitle.setText(TranslationManager.translate("txtBummerlOffline", SchnopsnSettingsData.getInstance().getAIName()) + ":");
        totalScoreResult.setText(SchnopsnSettingsData.getInstance().getMyScore() + " : " + SchnopsnSettingsData.getInstance().getAIScore());
        totalScoreResultAdd.setText(addPointText.trim());
        layoutTotalScoreLine(lineCenterY, align == Align.left);
        addCredits.setColor(Globals.C_GREEN);
        addCredits.setText(""); // number comes from the server credit-change message
        if (rewardCoin != null) {
            rewardCoin.setVisible(false);
        }
        credits.setVisible(false);
        creditTitle.setVisible(false);
        // Clears any receiver, offer or reward left from a previous game, since the same box is
        // reused across games.
        resetDoubleWin();
        // Kept for the double-win telemetry.
        offlineResult = myScore + ":" + yourScore;
        // Only a win by a logged-on user with a known account asks the server for a reward; the
        // saved game state is cleared first.
        if (myScore > yourScore && MessageManager.getInstance().isLoggedOn() && MessageReceiver.getInstance().getMyUser() != null) {
            SchnopsnSettingsData.getInstance().setGameState(null);
            offlineCreditReceiver = new IMessageActionReceiver() {
                @Override
                public int[] getReactions() {
                    // credit change notification
                    return new int[] { 190 };
                }

                @Override
                public String getReceiverName() {
                    return "EndGameBox";
                }

                @Override
                public void actionReceived(int action) {
                    // Ignores anything other than the single action listed in getReactions.
                    if (action != 190) {
                        return;
                    }
                    MessageReceiver mr = MessageReceiver.getInstance();
                    // A credit change for the double-win product grants the doubled reward;
                    // otherwise it is the plain offline win reward.
                    Long change = mr.getLastCreditChange();
                    // A missing credit change counts as zero, which later ends the flow without an
                    // offer.
                    long delta = change != null ? change : 0;
                    // The doubled grant ends the flow and unregisters the receiver, so later
                    // messages cannot touch this box.
                    if (doubleWinPending && PRODUCT_DOUBLE_WIN.equals(mr.getLastCreditChangeProduct())) {
                        onDoubleWinGranted(delta);
                        mr.removeActionReceiver(this);
                        offlineCreditReceiver = null;
                        return;
                    }
                    // While an offer is live or waiting for its grant, other credit messages are
                    // ignored so they cannot overwrite the shown reward.
                    if (doubleWinPending || doubleOfferCredits > 0) {
                        return;
                    }
                    offlineWonCredits = delta;
                    setOfflineReward(delta);
                    long offer = mr.getLastDoubleOffer();
                    // With the debug flag, a missing offer is replaced by the plain reward, and
                    // the offer is marked as faked so telemetry and the simulated grant know.
                    if (offer <= 0 && delta > 0 && SchnopsnDebug.doubleWin) {
                        SchnopsnLog.v("SCHNOPSN_DEBUG doubleWin: faking doubleOffer=" + delta);
                        offer = delta;
                        doubleOfferFaked = true;
                    }
                    // The receiver stays registered only when a positive offer was actually shown,
                    // to catch the doubled grant; in every other case it is removed here.
                    if (offer <= 0 || delta <= 0 || !offerDoubleWin(offer)) {
                        mr.removeActionReceiver(this);
                        offlineCreditReceiver = null;
                    }
                }
            };
            // Registered before the request is sent, so a fast reply cannot arrive before anyone
            // listens.
            MessageReceiver.getInstance().addActionReceiver(offlineCreditReceiver);
            MessageManager.getInstance().sendOfflineWon(SchnopsnSettingsData.getInstance().getAiDifficulty(), myScore, yourScore);
        }
    }

    /**
     * Debug entry that fakes an offline result with a chosen reward and banner state; it does
     * nothing unless debug scenes are allowed, and it calls fadeIn itself.
     */
    public void fadeInDebugOffline(int myScore, int yourScore, long wonCredits, int doubleState) {
        if (!SchnopsnDebug.sceneAllowed()) {
            return;
        }
        resetDoubleWin();
        setLabelColors(myScore, yourScore);
        addCredits.setVisible(false);
        coinWonImage.setVisible(false);
        coinLostImage.setVisible(false);
        credits.setVisible(false);
        creditTitle.setVisible(false);

        boolean won = myScore > yourScore;
        // +2 when either side scored zero, otherwise +1, matching fadeInOffline.
        String addPointText = (myScore == 0 || yourScore == 0) ? "+2" : "+1";
        float lineCenterY = won ? 258 : result.getY() - 80;
        totalScoreTitle.setText(TranslationManager.translate("txtBummerlOffline", SchnopsnSettingsData.getInstance().getAIName()) + ":");
        totalScoreResult.setText(SchnopsnSettingsData.getInstance().getMyScore() + " : " + SchnopsnSettingsData.getInstance().getAIScore());
        totalScoreResultAdd.setText(addPointText);
        totalScoreTitle.setVisible(true);
        totalScoreResult.setVisible(true);
        totalScoreResultAdd.setVisible(true);
        layoutTotalScoreLine(lineCenterY, won);

        offlineResult = myScore + ":" + yourScore;
        if (won && wonCredits > 0) {
            offlineWonCredits = wonCredits;
            setOfflineReward(wonCredits);
            // Any banner state marks the offer as faked and starts the dismiss lock clock, then
            // moves to busy or done if asked.
            if (doubleState != DEBUG_DOUBLE_NONE) {
                doubleOfferCredits = wonCredits;
                doubleOfferFaked = true;
                doubleOfferShownAtMs = System.currentTimeMillis();
                showDoubleWin(wonCredits);
                if (doubleState == DEBUG_DOUBLE_BUSY) {
                    doubleWinPending = true;
                    setDoubleWinBusy();
                } else if (doubleState == DEBUG_DOUBLE_DONE) {
                    // The done state shows twice the reward, as a real grant of the full offer
                    // would.
                    showDoubleWinDone(wonCredits * 2);
                }
            }
        }
        fadeIn();
    }

    /**
     * When the offer appeared; zero means no offer, which disables the dismiss lock and reports -1
     * in telemetry.
     */
    private long doubleOfferShownAtMs = 0;

    // While the double-win offer is on screen we hold the dismiss off briefly so
    // an over-eager tap meant for the offer can't also drop the whole result box.
    private static final long DOUBLE_WIN_DISMISS_LOCK_MS = 1000L;

    /**
     * Locked only while an offer is live, no video is pending and it appeared less than 1000 ms
     * ago. If shown at time t, a tap at t + 400 is ignored and a tap at t + 1200 passes.
     */
    private boolean isDismissLocked() {
        if (doubleOfferCredits <= 0 || doubleWinPending || doubleOfferShownAtMs <= 0) {
            return false;
        }
        long since = System.currentTimeMillis() - doubleOfferShownAtMs;
        if (since < DOUBLE_WIN_DISMISS_LOCK_MS) {
            SchnopsnLog.v("EndGameBox: dismiss ignored, double-win offer shown " + since + " ms ago");
            return true;
        }
        return false;
    }

    /**
     * Time of the tap that started the video; zero until then.
     */
    private long doubleTapAtMs = 0;
    /**
     * Score such as "7:3", set by the offline entry points for double-win telemetry.
     */
    private String offlineResult = "";
    /**
     * True when the offer or grant was produced locally by the debug path rather than by the
     * server.
     */
    private boolean doubleOfferFaked = false;
    /**
     * New random id per offerDoubleWin call, so every event of one offer shares it.
     */
    private String doubleImpressionId;

    /**
     * Vertical center of the offline reward row.
     */
    private static final float REWARD_ROW_CENTER_Y = 358;

    // Lays out title, score and added points as one horizontally centered row.
    // myPointsFirst puts the added points before the score.
    private void layoutTotalScoreLine(float centerY, boolean myPointsFirst) {
        final float gap = 18;
        final float h = 60;
        SchnopsnLabel[] order = myPointsFirst
                ? new SchnopsnLabel[]{totalScoreTitle, totalScoreResultAdd, totalScoreResult}
                : new SchnopsnLabel[]{totalScoreTitle, totalScoreResult, totalScoreResultAdd};
        float total = 0;
        for (SchnopsnLabel l : order) {
            // Unwrapped and sized to the preferred width so the measured widths match the text.
            l.setWrap(false);
            l.setAlignment(Align.left);
            l.setSize(l.getPrefWidth(), h);
            total += l.getWidth();
        }
        total += gap * (order.length - 1);
        float x = getWidthH() - total / 2f;
        for (SchnopsnLabel l : order) {
            l.setPosition(x, centerY, Align.left);
            x += l.getWidth() + gap;
        }
    }

    /**
     * Shows "+credits" centered at y 358. With the coin present, coin (64), a 14 gap and the label
     * are centered as one group and the label is raised 4; without the coin the label is centered
     * alone.
     */
    private void setOfflineReward(long credits) {
        offlineRewardShown = credits;
        addCredits.setText("+" + credits);
        addCredits.setWrap(false);
        addCredits.setAlignment(Align.left);
        addCredits.setSize(addCredits.getPrefWidth(), 80);
        float centerY = REWARD_ROW_CENTER_Y;
        if (rewardCoin != null) {
            float gap = 14;
            float total = rewardCoin.getWidth() + gap + addCredits.getWidth();
            float x = getWidthH() - total / 2f;
            rewardCoin.setPosition(x, centerY, Align.left);
            rewardCoin.setVisible(true);
            addCredits.setPosition(x + rewardCoin.getWidth() + gap, centerY + 4f, Align.left);
        } else {
            addCredits.setPosition(getWidthH(), centerY, Align.center);
        }
        addCredits.setVisible(true);
    }

    /**
     * Shows or hides the reward number together with its coin.
     */
    private void setRewardRowVisible(boolean visible) {
        addCredits.setVisible(visible);
        if (rewardCoin != null) {
            rewardCoin.setVisible(visible);
        }
    }

    // Sets the text unwrapped at a relative font scale and shrinks it further if
    // its preferred width exceeds maxWidth.
    private static void fitLabel(SchnopsnLabel label, String text, float scale, float maxWidth) {
        float base = label.getStyle().font.getScaleX();
        // A non-positive base scale would zero the font, so 1 is used instead.
        if (base <= 0) {
            base = 1f;
        }
        label.setFontScale(base * scale);
        label.setWrap(false);
        label.setText(text);
        // Measuring is wrapped so a font failure leaves the label usable rather than breaking the
        // banner.
        try {
            float pref = label.getPrefWidth();
            if (maxWidth > 0 && pref > maxWidth) {
                label.setFontScale(base * scale * maxWidth / pref);
                pref = maxWidth;
            }
            label.setWidth(pref);
        } catch (Exception e) {
            // Keep the label as it is if measuring fails.
            SchnopsnLog.v("DOUBLE_WIN label fit failed: " + e.getMessage());
        }
    }

    /**
     * Replaces the reward row with the banner: the amount shows the plain reward, the subtitle the
     * offer. The banner is reset to full color, made touchable and pulses until stopped.
     */
    private void showDoubleWin(long offer) {
        setRewardRowVisible(false);
        final float TEXT_MAX = 450;
        fitLabel(doubleWinAmount, "+" + offlineWonCredits, 70f / 60f, 166);
        doubleWinAmount.setHeight(80);
        doubleWinAmount.setPosition(118, 54, Align.left);
        fitLabel(doubleWinTitle, TranslationManager.translate("btnDoubleWin"), 50f / 60f, TEXT_MAX);
        doubleWinTitle.setHeight(50);
        doubleWinTitle.setPosition(BANNER_TEXT_X, 67, Align.left);
        fitLabel(doubleWinSub, TranslationManager.translate("txtDoubleWinSub", String.valueOf(offer)), 0.64f, TEXT_MAX);
        doubleWinSub.setHeight(36);
        doubleWinSub.setPosition(BANNER_TEXT_X, 27, Align.left);
        doubleWinSub.setVisible(true);
        doubleWinIcon.setVisible(true);
        doubleWinBg.setColor(1f, 1f, 1f, 1f);
        doubleWinBanner.setColor(1f, 1f, 1f, 1f);
        doubleWinBanner.setTouchable(Touchable.enabled);
        doubleWinBanner.setScale(1f);
        doubleWinBanner.clearActions();
        // Scales to 1.025 and back in 0.8 s steps, repeating until stopDoubleWinPulse clears it.
        doubleWinBanner.addAction(Actions.forever(Actions.sequence(
                Actions.scaleTo(1.025f, 1.025f, 0.8f, Interpolation.sine),
                Actions.scaleTo(1f, 1f, 0.8f, Interpolation.sine))));
        doubleWinBanner.setVisible(true);
        doubleWinBanner.toFront();

        // Continue is dimmed to half alpha and returns to full after 1 s plus a 0.15 s fade, in
        // step with the 1000 ms dismiss lock.
        continueButton.getColor().a = 0.5f;
        continueButton.addAction(Actions.sequence(Actions.delay(1f), Actions.alpha(1f, 0.15f)));
    }

    /**
     * Stops the pulse and greys the banner to 0.75 alpha with touches disabled while the video
     * plays.
     */
    private void setDoubleWinBusy() {
        stopDoubleWinPulse();
        doubleWinBanner.setTouchable(Touchable.disabled);
        doubleWinBanner.setColor(1f, 1f, 1f, 0.75f);
    }

    /**
     * Final state after a grant: shows the total, centers the done title in the area right of the
     * amount, at x (300 + 846) / 2 = 573, and hides the subtitle and video icon.
     */
    private void showDoubleWinDone(long total) {
        stopDoubleWinPulse();
        fitLabel(doubleWinAmount, "+" + total, 70f / 60f, 166);
        doubleWinAmount.setHeight(80);
        doubleWinAmount.setPosition(118, 54, Align.left);
        final float TEXT_MAX = BANNER_W - BANNER_PAD - BANNER_TEXT_X;
        fitLabel(doubleWinTitle, TranslationManager.translate("txtDoubleWinDone"), 50f / 60f, TEXT_MAX);
        doubleWinTitle.setHeight(50);
        doubleWinTitle.setPosition((BANNER_TEXT_X + BANNER_W - BANNER_PAD) / 2f, 52, Align.center);
        doubleWinSub.setVisible(false);
        doubleWinIcon.setVisible(false);
        doubleWinBanner.setTouchable(Touchable.disabled);
        doubleWinBanner.setColor(1f, 1f, 1f, 1f);
        doubleWinBanner.setVisible(true);
    }

    private void stopDoubleWinPulse() {
        doubleWinBanner.clearActions();
        doubleWinBanner.setScale(1f);
    }

    // Hides the banner and restores the single offline reward row.
    private void hideDoubleWin() {
        stopDoubleWinPulse();
        doubleWinBanner.setVisible(false);
        doubleWinBanner.setTouchable(Touchable.enabled);
        doubleWinBanner.setColor(1f, 1f, 1f, 1f);
        doubleWinBg.setColor(1f, 1f, 1f, 1f);
        if (offlineRewardShown > 0) {
            setOfflineReward(offlineRewardShown);
        }
    }

    /**
     * Three gates in order: the remote switch, unless the debug flag overrides it; the
     * hide-rewarded setting; and a ready rewarded ad, otherwise a load is requested. A false
     * return makes the receiver unregister; true means the banner is shown and the lock clock
     * started.
     */
    private boolean offerDoubleWin(long offer) {
        doubleImpressionId = UUID.randomUUID().toString();
        InterstitialManager im = InterstitialManager.getInstance();
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        // Remote-config gate; the debug flag overrides it locally.
        if (!data.offlineDoubleWinEnabled() && !SchnopsnDebug.doubleWin) {
            JSONObject j = doubleWinJSON(offer, 0);
            j.put("reason", "remoteconfig");
            SchnopsnLog.logEvent("DOUBLE_WIN_HIDDEN", j);
            return false;
        }
        if (data.isHideRewarded()) {
            logDoubleWin("DOUBLE_WIN_HIDDEN", offer, 0);
            return false;
        }
        if (!im.isRewardedReady()) {
            boolean loading = im.requestRewardedLoad();
            JSONObject j = doubleWinJSON(offer, 0);
            j.put("loading", loading ? 1 : 0);
            SchnopsnLog.logEvent("DOUBLE_WIN_NOT_READY", j);
            return false;
        }
        doubleOfferCredits = offer;
        doubleOfferShownAtMs = System.currentTimeMillis();
        showDoubleWin(offer);
        logDoubleWin("DOUBLE_WIN_OFFERED", offer, 0);
        return true;
    }

    /**
     * Does nothing without a live offer or while a video is already pending.
     */
    private void onDoubleWinClicked() {
        if (doubleOfferCredits <= 0 || doubleWinPending) {
            return;
        }
        InterstitialManager im = InterstitialManager.getInstance();
        // If the ad is gone at tap time the offer is abandoned: a reload is requested, the plain
        // reward row returns and the receiver is removed, so no doubled grant is expected.
        if (!im.isRewardedReady()) {
            logDoubleWin("DOUBLE_WIN_TAP_NOT_READY", doubleOfferCredits, 0);
            im.requestRewardedLoad();
            hideDoubleWin();
            doubleOfferCredits = 0;
            if (offlineCreditReceiver != null) {
                MessageReceiver.getInstance().removeActionReceiver(offlineCreditReceiver);
                offlineCreditReceiver = null;
            }
            return;
        }
        // Pending is set before the video starts, so repeated taps return early and the dismiss
        // lock no longer applies.
        doubleWinPending = true;
        doubleTapAtMs = System.currentTimeMillis();
        setDoubleWinBusy();
        logDoubleWin("DOUBLE_WIN_TAKEN", doubleOfferCredits, 0);
        im.showRewardedVideo(PRODUCT_DOUBLE_WIN, doubleWinJSON(doubleOfferCredits, 0));
        // Debug path: after 5.5 s it simulates the server grant, but only if the same offer is
        // still pending.
        if (doubleOfferFaked) {
            final long offer = doubleOfferCredits;
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    if (doubleWinPending && doubleOfferFaked && doubleOfferCredits == offer) {
                        SchnopsnLog.v("SCHNOPSN_DEBUG doubleWin: simulating server grant of " + offer);
                        onDoubleWinGranted(offer);
                    }
                }
            }, 5.5f);
        }
    }

    /**
     * Example: a plain reward of 50 and a grant of 50 show "+100" in both the reward label and the
     * done banner. A grant of 0 is logged as rejected and restores the plain row.
     */
    private void onDoubleWinGranted(long granted) {
        doubleWinPending = false;
        if (doubleOfferCredits > 0) {
            logDoubleWin(granted > 0 ? "DOUBLE_WIN_GRANTED" : "DOUBLE_WIN_REJECTED",
                    doubleOfferCredits, granted);
        }
        if (granted > 0) {
            offlineRewardShown = offlineWonCredits + granted;
            addCredits.setText("+" + offlineRewardShown);
            showDoubleWinDone(offlineRewardShown);
        } else {
            hideDoubleWin();
        }
        // Clearing the offer ends the live state, so the close funnel logs nothing more for it.
        doubleOfferCredits = 0;
    }

    // Logs how an open double-win offer ended when the box closes.
    private void closeDoubleWinFunnel() {
        // Pending means the video was started but no grant arrived before closing; a live offer
        // that was never tapped counts as ignored.
        if (doubleWinPending) {
            logDoubleWin("DOUBLE_WIN_LEFT_PENDING", doubleOfferCredits, 0);
        } else if (doubleOfferCredits > 0) {
            logDoubleWin("DOUBLE_WIN_IGNORED", doubleOfferCredits, 0);
        }
    }

    /**
     * Unregisters the receiver first so a late credit message cannot change the box after the
     * reset; then zeroes every offer field and restores the continue button's alpha.
     */
    private void resetDoubleWin() {
        if (offlineCreditReceiver != null) {
            MessageReceiver.getInstance().removeActionReceiver(offlineCreditReceiver);
            offlineCreditReceiver = null;
        }
        offlineWonCredits = 0;
        offlineRewardShown = 0;
        doubleOfferCredits = 0;
        doubleWinPending = false;
        doubleOfferShownAtMs = 0;
        doubleTapAtMs = 0;
        doubleOfferFaked = false;
        hideDoubleWin();
        continueButton.clearActions();
        continueButton.getColor().a = 1f;
    }

    /**
     * Builds the telemetry payload; the elapsed-time fields report -1 when their timestamp is
     * unset.
     */
    private JSONObject doubleWinJSON(long offer, long granted) {
        JSONObject j = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            j.put("impressionId", doubleImpressionId);
            j.put("placement", "offline_double");
            j.put("debug", doubleOfferFaked);
            j.put("telemetryVersion", 1);
            j.put("offer", offer);
            j.put("won", offlineWonCredits);
            j.put("granted", granted);
            j.put("difficulty", (long) SchnopsnSettingsData.getInstance().getAiDifficulty());
            j.put("result", offlineResult);
            j.put("hub", String.valueOf(SchnopsnSettingsData.getInstance().adMediationPlatform()));
            j.put("adReady", InterstitialManager.getInstance().isRewardedReady() ? 1L : 0L);
            j.put("msSinceOffer", doubleOfferShownAtMs > 0 ? now - doubleOfferShownAtMs : -1L);
            j.put("msSinceTap", doubleTapAtMs > 0 ? now - doubleTapAtMs : -1L);
        } catch (Exception ignored) {
            // Logging/analytics must never affect a live double-win offer.
        }
        return j;
    }

    /**
     * Errors while logging are caught and only written to the verbose log.
     */
    private void logDoubleWin(String event, long offer, long granted) {
        try {
            SchnopsnLog.logEvent(event, doubleWinJSON(offer, granted));
        } catch (Exception e) {
            // Telemetry is best-effort and must never affect user-visible behavior.
            SchnopsnLog.v("DOUBLE_WIN log failed: " + e.getMessage());
        }
    }

    /**
     * The funnel is logged before the reset because the reset zeroes the fields it reads.
     */
    @Override
    public void fadeOut() {
        closeDoubleWinFunnel();
        resetDoubleWin();
        super.fadeOut();
    }

    /**
     * Friendly games show only the score and sound; reward, credits and tally are hidden.
     */
    private void fadeInFriendly(int myScore, int yourScore) {
        playSound(myScore, yourScore);
        result.setText("" + myScore + " : " + yourScore);
        addCredits.setVisible(false);
        if (rewardCoin != null) {
            rewardCoin.setVisible(false);
        }
        coinWonImage.setVisible(false);
        coinLostImage.setVisible(false);
        credits.setVisible(false);
        creditTitle.setVisible(false);
        totalScoreTitle.setVisible(false);
        totalScoreResult.setVisible(false);
        totalScoreResultAdd.setVisible(false);
    }

    /**
     * A tie counts as a win: only a strictly higher opponent score shows the loss title and red
     * colors.
     */
    public void setLabelColors(int myScore, int yourScore) {
        if (yourScore > myScore) {
            title.setText(TranslationManager.translate("loseMessageTitle"));
            result.setColor(Globals.C_RED);
            addElo.setColor(Globals.C_RED);
            addCredits.setColor(Globals.C_RED);
            totalScoreResultAdd.setColor(Globals.C_RED);
        } else {
            title.setText(TranslationManager.translate("txtGameResultWonPart1") + " " + TranslationManager.translate("txtGameResultWonPart2"));
            result.setColor(Globals.C_GREEN);
            addElo.setColor(Globals.C_GREEN);
            addCredits.setColor(Globals.C_GREEN);
            totalScoreResultAdd.setColor(Globals.C_GREEN);
        }
        result.setText("" + myScore + " : " + yourScore);
    }


    public void setOpponent(XMPPUser opponent) {
        this.opponent = opponent;
    }

    public void setInfoBoxListener(InfoBoxListener infoBoxListener) {
        this.infoBoxListener = infoBoxListener;
    }

    public void setNames(String myName, String yourName) {
        this.myName.setText(myName);
        this.yourName.setText(yourName);
    }

    /**
     * Does nothing here; a subclass can override it to react to the chat button.
     */
    public void onChat() {
        // Called when the chat button is pressed; meant to be overridden.
    }

    /**
     * With revenge visible, continue stays bottom-left; without it, continue is centered at the
     * bottom.
     */
    private void setIsRevenge(boolean isRevenge) {
        if (isRevenge) {
            revengeButton.setVisible(true);
            continueButton.setPosition(padButton, padButton);
        } else {
            revengeButton.setVisible(false);
            continueButton.setPosition(getWidthH(), padButton, Align.bottom);
        }
    }

    /**
     * Applies the revenge layout and keeps the tournament button hidden.
     */
    private void setIsRevengeOrTournament(boolean isRevenge) {
        setIsRevenge(isRevenge);
        nextTournamentGameButton.setVisible(false);
    }

    /**
     * Counts visible Box and Chat actors anywhere below a SchnopsnActor, not counting the actor
     * passed in; children of other group types are not searched.
     */
    private int traverseActors(Actor a) {
        int count = 0;
        if (a instanceof SchnopsnActor) {
            for (Actor b : ((SchnopsnActor) a).getChildren()) {
                count += traverseActors(b);
                if (b instanceof Box || b instanceof Chat) {
                    if (b.isVisible()) {
                        count += 1;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Lets the Box cancel handling honor the same one-second hold-off as the buttons.
     */
    @Override
    protected boolean isCancelBlocked() {
        return isDismissLocked();
    }

    @Override
    public void onCancel() {
        // Short hold-off right after the double-win offer shows, so an
        // over-eager tap can't drop the result before a decision.
        if (isDismissLocked()) {
            return;
        }
        int boxCount = 0;
        // Counts visible boxes and chats in the whole stage to see whether another panel is
        // stacked over this one.
        if (getStage() != null && getStage().getActors() != null) {
            for (Actor a : getStage().getActors()) {
                boxCount += traverseActors(a);
            }
        }
        SchnopsnLog.i("ON CANCEL BOX COUNT:" + boxCount);

        // Only answer "no" when no other visible box or chat is open
        if (boxCount <= 1) {
            if (infoBoxListener != null) {
                infoBoxListener.no();
            }
        }
    }
}

/*
 * Builds the menu panel for starting a game. A sized background box carries a tab bar that
 * switches between four pages: a quick-game page with stake buttons and training-bot buttons, a
 * custom-game page with stake and ELO sliders, a private-game page with a code field and its own
 * stake slider, and, if settings allow, a Bluetooth host/join page. The constructor builds each
 * page in a fixed order and registers a message receiver that reports an unknown private code.
 * Slider callbacks write the stake and ELO fields, which the play buttons pass to
 * menuScreenDelegate.createGame and save in settings. fadeIn refreshes the stake buttons and the
 * replay button each time, and restores the saved slider positions only on the first call.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.bluetooth.BluetoothSession;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.model.AiGameHistoryStore;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Start-game panel. The click hooks for training and Bluetooth have empty bodies here, so those
 * taps only do what an override adds.
 */
public class GamePlayScreen extends FrontActor {

    private final Image backgroundImage;
    private final TabBar tabBar;
    private SchnopsnActor tab1;
    private SchnopsnActor tab2;
    private Button aiHistoryButton;
    /**
     * Two-thumb range slider on the custom-game page. It runs from 0 to ELO_LIMIT in steps of 50,
     * and its callback keeps minElo and maxElo current.
     */
    CustomSlider eloSlider;
    /**
     * Stake slider of the custom-game page. Its callback writes stake and locks or unlocks the ELO
     * slider.
     */
    CustomSlider creditSlider;
    /**
     * Stake slider of the private-game page. Its callback writes stakePrivate only.
     */
    CustomSlider creditsPrivate;
    /**
     * Set on the first fadeIn so that loadDefaultValues runs once per instance and later fade-ins
     * keep the user's slider picks.
     */
    public boolean fadedIn = false;
    /**
     * Grid of quick-game CreditButtons, three per row. It is filled in tab1 and rebuilt by
     * updateButtonTable.
     */
    Table buttonTable;

    private SchnopsnActor tab3;
    private SchnopsnActor tab4;
    /**
     * Read once in the constructor. It decides whether the fourth tab button and tab4 exist; when
     * it is false, tab4 stays null.
     */
    private final boolean bluetoothTab;
    /**
     * Public stake in credits, taken from creditSlider's callback and sent by the custom-game play
     * button.
     */
    int stake = 0;
    // Last stake value written to the info log by the stake slider callback.
    // Initialised to an impossible value so the first real pick always logs.
    private int lastLoggedStake = -1;

    /**
     * Listens for message action 510 to report an unknown private game code.
     */
    IMessageActionReceiver receiver;

    /**
     * A right thumb at this value means the opponent ELO has no upper limit.
     */
    private final int ELO_LIMIT = 2000; //Slider maximum
    /**
     * Sent as the maximum ELO when there is no upper limit, both for quick games and private
     * games.
     */
    private final int INFINTE_ELO = 99999; //Infinite range
    /**
     * One listener shared by every CreditButton, including those rebuilt in updateButtonTable.
     */
    CreditButtonListener creditButtonListener;

    /**
     * Stake in credits for a private game, from the creditsPrivate slider.
     */
    int stakePrivate = 0;

    int minElo = 0;

    /**
     * Starts at ELO_LIMIT, but the ELO callback replaces ELO_LIMIT with INFINTE_ELO once it runs.
     */
    int maxElo = ELO_LIMIT;

    /**
     * The order of steps matters. The box is sized first because the tab bar and every page copy
     * its size and position. The tab buttons are added before the pages are built, and tab1 is
     * built before tab3 because tab3 reads tab1's width.
     */
    public GamePlayScreen(GameDelegate gameDelegate, MenuScreenDelegate msd) {
        super(gameDelegate);
        this.menuScreenDelegate = msd;

        bluetoothTab = SchnopsnSettingsData.getInstance().isBluetoothPlayAvailable();

        backgroundImage = new Image(gameDelegate.getAssetManager().getDrawable("png/ui/gamestartbox_v2"));
        // Leaves room for the tab bar, which overlaps the box by 3 units, and for a bottom margin
        // of 35.
        float maxHeight = Globals.WORLD_EXTENDED_HEIGHT - (Globals.BAR_HEIGHT-3) - 35;
        float maxWidth = Globals.WORLD_WIDTH * 0.9f;
        float aspectRatio = backgroundImage.getHeight() / backgroundImage.getWidth();
        float screenAspectRatio = Globals.WORLD_WIDTH / Globals.WORLD_EXTENDED_HEIGHT;
        SchnopsnLog.v("Screen aspect ratio: " + screenAspectRatio);
        float tabBarXOffset;
        // Small horizontal nudge for the tab bar by screen shape. For example, a width-to-height
        // ratio of 2.0 fails the 2.1 test, passes 1.9 and gives -5.
        if (screenAspectRatio > 2.1) {
            tabBarXOffset = -4f;
        } else if(screenAspectRatio > 1.9) {
            tabBarXOffset = -5f;
        }else if(screenAspectRatio > 1.6) {
            tabBarXOffset = -1f;
        }else {
            tabBarXOffset = 3f;
        }
        // Fits the box inside maxWidth by maxHeight while keeping the image's aspect ratio. For
        // example, with aspectRatio 0.5, maxHeight 600 and maxWidth 1000, full height would need
        // width 1200, so the box becomes 1000 by 500.
        if(maxHeight / aspectRatio > maxWidth) {
            backgroundImage.setSize(maxWidth, maxWidth * aspectRatio);
        }else {
            backgroundImage.setSize(maxHeight / aspectRatio,  maxHeight);
        }
        // Bottom centre at x 0, 35 units above the lower edge of the extended world height.
        backgroundImage.setPosition(0, -Globals.WORLD_EXTENDED_HEIGHT / 2 + 35, Align.bottom);
        tabBar = new TabBar(gameDelegate);

        backgroundImage.toFront();
        // Each tab button shows its page and hides the others. Tabs 1 to 3 use hideBluetoothTab
        // because tab4 may be null. The order of addButton calls gives the indices 0 to 3.
        tabBar.addButton("png/ui/gamestart_tab1_v2_up", "png/ui/gamestart_tab1_v2_down", new TabBarListener() {
            @Override
            public void onTab() {
                tab1.setVisible(true);
                tab2.setVisible(false);
                tab3.setVisible(false);
                hideBluetoothTab();
            }
        });
        tabBar.addButton("png/ui/gamestart_tab2_v2_up", "png/ui/gamestart_tab2_v2_down", new TabBarListener() {
            @Override
            public void onTab() {
                tab1.setVisible(false);
                tab2.setVisible(true);
                tab3.setVisible(false);
                hideBluetoothTab();
            }
        });
        tabBar.addButton("png/ui/gamestart_tab3_v2_up", "png/ui/gamestart_tab3_v2_down", new TabBarListener() {
            @Override
            public void onTab() {
                tab1.setVisible(false);
                tab2.setVisible(false);
                tab3.setVisible(true);
                hideBluetoothTab();
            }
        });
        if (bluetoothTab) {
            tabBar.addButton("png/ui/gamestart_tab4_v2_up", "png/ui/gamestart_tab4_v2_down", new TabBarListener() {
                @Override
                public void onTab() {
                    tab1.setVisible(false);
                    tab2.setVisible(false);
                    tab3.setVisible(false);
                    tab4.setVisible(true);
                }
            });
        }
        // The bar is as wide as the box and sits on its top edge, overlapping it by 3 units.
        tabBar.setSize(backgroundImage.getWidth(), Globals.BAR_HEIGHT);
        tabBar.setPosition(backgroundImage.getX() + tabBarXOffset, backgroundImage.getY() + backgroundImage.getHeight() - 3);

        // The bar is added before the box, so the box draws over the 3-unit overlap.
        addActor(tabBar);
        addActor(backgroundImage);

        addCancel();

        // Selects the first tab button, which matches the visibility set a few lines below. The
        // listeners read tab1 to tab3, so those pages must exist before any tab is tapped.
        tabBar.activateIndex(0);
        tab1();
        tab2();
        tab3();
        if (bluetoothTab) {
            tab4();
        }

        tab1.setVisible(true);
        tab2.setVisible(false);
        tab3.setVisible(false);
        hideBluetoothTab();

        // Reacts only to action 510. When the status match type is "NOPRIVATEGAME", it closes the
        // loading box opened by the private join button and shows the not-found message. Any other
        // type, or null, is ignored. Exceptions are logged and not rethrown.
        receiver = new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "LigaBox";
            }

            @Override
            public int[] getReactions() {
                return new int[] { 510 };
            }

            @Override
            public void actionReceived(int action) {
                try {
                    switch (action) {
                        case 510:
                            String type = MessageReceiver.getInstance().getStatusMatchType();
                            if (type != null) {
                                if (type.equals("NOPRIVATEGAME")) {
                                    SchnopsnLog.v("TypePlayScreen:" + type);
                                    menuScreenDelegate.getLoadingBox().fadeOut();
                                    menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("privateCodeNotFoundTitle"), TranslationManager.translate("privateCodeNotFoundText"), null,  "GameSetup.privateNotFound");
                                }
                            }
                            break;
                    }
                } catch (Exception ex) {
                    SchnopsnLog.iStrange("Exception at actionReceived :" + SchnopsnUtils.stackTraceToString(ex));
                }
            }
        };
        MessageReceiver.getInstance().addActionReceiver(receiver);
    }

    /**
     * Moves a list slider to the index of the given stake in the settings stake list. For example,
     * with stakes [0, 10, 20] and stake 20, it moves to index 2. It returns false and leaves the
     * slider unchanged for a negative stake or one not in the list.
     */
    public boolean sliderStakePosition(CustomSlider sl, Integer stake) {
        if (stake >= 0) {
            int stk = SchnopsnSettingsData.getInstance().getStake().indexOf(stake);
            if (stk >= 0) {
                SchnopsnLog.v("Setting to index " + stk);
                sl.setListPosition(stk, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Hides the Bluetooth play screen. Called from every other tab selection
     * callback. No-op when the Bluetooth tab was never created.
     */
    private void hideBluetoothTab() {
        if (tab4 != null) {
            tab4.setVisible(false);
        }
    }

    /**
     * Heading label 90 high, centred horizontally with its centre 38 below the page top.
     */
    private void addHeading(SchnopsnActor tab, String text) {
        SchnopsnLabel t = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        t.setSize(tab.getWidth(), 90);
        t.setText(text);
        t.setPosition(tab.getWidth() / 2, tab.getHeight() - 38, Align.center);
        tab.addActor(t);
    }

    /**
     * One clickable Bluetooth choice card (Host / Join). A wood box with a big
     * icon art, a title and a short sub-line, all set inside the card. The title
     * sits just under the art and the sub-line is bottom-anchored and wraps.
     */
    private Actor buildBluetoothCard(String imagePath, String titleText, String subText, float w, float h, ClickListener tap) {
        SchnopsnActor card = new SchnopsnActor(gameDelegate);
        card.setSize(w, h);

        Image bg = gameDelegate.getAssetManager().getBoxRound(w, h, Globals.BOX_WOOD);
        bg.setPosition(0, 0);
        card.addActor(bg);

        Image art = gameDelegate.getAssetManager().getImage(imagePath);
        art.setSize(150, 150);
        art.setPosition(w / 2, h - 25, Align.top);
        card.addActor(art);

        SchnopsnLabel title = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        title.setAlignment(Align.center);
        title.setSize(w, 60);
        title.setText(titleText);
        // art.getY() is the art's bottom edge after the top-aligned placement. With h 380, the art
        // spans 205 to 355, so the title's top sits at 193.
        title.setPosition(w / 2, art.getY() - 12, Align.top);
        card.addActor(title);

        SchnopsnLabel sub = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);
        sub.setAlignment(Align.center);
        sub.setSize(w * 0.9f, 90);
        sub.setWrap(true);
        sub.setText(subText);
        // The sub-line's bottom sits 20 above the card bottom, so wrapped text grows upward toward
        // the title.
        sub.setPosition(w / 2, 20, Align.bottom);
        card.addActor(sub);

        // The listener sits on the whole card, so a tap on the art, the labels or the background
        // all trigger it.
        card.addListener(tap);
        return card;
    }

    /**
     * Bluetooth play screen: a 4th tab with a heading, an explainer and two
     * large Host / Join cards. Tapping a card starts the session measurement,
     * logs the funnel snapshot and calls bluetoothHostClicked/JoinClicked().
     * Only built when bluetoothTab is set.
     */
    private void tab4() {
        tab4 = new SchnopsnActor(gameDelegate);
        tab4.setSize(backgroundImage.getWidth(), backgroundImage.getHeight());
        tab4.setPosition(backgroundImage.getX(), backgroundImage.getY());

        addHeading(tab4, TranslationManager.translate("gameBluetooth"));

        // Explainer under the heading.
        SchnopsnLabel subtitle = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        subtitle.setSize(tab4.getWidth() * 0.9f, 120);
        subtitle.setWrap(true);
        subtitle.setAlignment(Align.center);
        subtitle.setText(TranslationManager.translate("gameBluetoothSubtitle"));
        subtitle.setPosition(tab4.getWidth() / 2, tab4.getHeight() - 180, Align.center);
        tab4.addActor(subtitle);

        float cardW = 460f;
        float cardH = 380f;
        float gap = 70f;
        // Centres the card vertically on the page, then moves it down 70 to clear the heading and
        // the explainer.
        float cardY = tab4.getHeight() / 2 - cardH / 2 - 70f;

        Actor host = buildBluetoothCard("png/ui/icon_bt_host", TranslationManager.translate("gameBluetoothHost"), TranslationManager.translate("btHostSub"), cardW, cardH, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Start the funnel measurement at the tap.
                BluetoothSession.getInstance().beginMeasurement(true);
                SchnopsnLog.logScreen("BLUETOOTH_HOST_BUTTON", btFunnelJSON(true));
                bluetoothHostClicked();
            }
        });
        // The host card ends gap/2 left of centre and the join card starts gap/2 right of it.
        // Together they span 2 × 460 + 70 = 990 units.
        host.setPosition(tab4.getWidth() / 2 - gap / 2 - cardW, cardY);
        tab4.addActor(host);

        Actor join = buildBluetoothCard("png/ui/icon_bt_join", TranslationManager.translate("gameBluetoothJoin"), TranslationManager.translate("btJoinSub"), cardW, cardH, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                BluetoothSession.getInstance().beginMeasurement(false);
                SchnopsnLog.logScreen("BLUETOOTH_JOIN_BUTTON", btFunnelJSON(false));
                bluetoothJoinClicked();
            }
        });
        join.setPosition(tab4.getWidth() / 2 + gap / 2, cardY);
        tab4.addActor(join);

        addActor(tab4);
    }

    private void tab3() {
        tab3 = new SchnopsnActor(gameDelegate);
        tab3.setSize(backgroundImage.getWidth(), backgroundImage.getHeight());
        tab3.setPosition(backgroundImage.getX(), backgroundImage.getY());

        addHeading(tab3, TranslationManager.translate("gamePrivateGame"));
        // The stake row sits at one third of the page height and the play button at one seventh.
        float credPos = tab3.getHeight()/3 - 10f;
        float btPos = tab3.getHeight()/7;

        SchnopsnTextfield spielcodeInput = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("gameCode"), Globals.F_MEDIUM, Globals.C_DARK);
        spielcodeInput.setSize(tab3.getWidth() * 0.5f, 100);
        spielcodeInput.setPosition(tab3.getWidth() * 0.05f, tab3.getHeight() * 4 / 5, Align.left);
        spielcodeInput.setMoveActor(this);
        tab3.addActor(spielcodeInput);

        SchnopsnTextButton joinButton = gameDelegate.getAssetManager().getSmallTextButton(TranslationManager.translate("gameJoin"), "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        joinButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The keyboard is closed before the text is read. An empty code does nothing.
                spielcodeInput.closeKeyboard();
                String spielcode = spielcodeInput.getText();
                if (!spielcode.equals("")) {
                    // Sends the code, then shows a loading box. The 510 receiver closes that box
                    // if the code is not found.
                    MessageManager.getInstance().sendMatchPrivate(spielcode);
                    menuScreenDelegate.getLoadingBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleCheckPrivateCode"),TranslationManager.translate("textBodyCheckCodePrivate",spielcode), null, "GameSetup.checkPrivate");
                }
            }
        });
        tab3.addActor(joinButton);
        joinButton.setPosition(spielcodeInput.getX()+ spielcodeInput.getWidth() + 20, tab3.getHeight() * 4 / 5, Align.left);

        SchnopsnTextButton playButton = gameDelegate.getAssetManager().getSmallTextButton(TranslationManager.translate("gameStart"), "png/ui/button_startplay_up", "png/ui/button_startplay_down");
        playButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A private game is created with ELO range 0 to INFINTE_ELO and the flag set to
                // true. Its stake is saved as the last invite credits, which loadDefaultValues
                // restores.
                menuScreenDelegate.createGame(stakePrivate, 0, INFINTE_ELO, true);
                SchnopsnSettingsData.getInstance().setLastCreditsInvite(stakePrivate);
                SchnopsnSettingsData.getInstance().savePreferences();
            }
        });
        tab3.addActor(playButton);
        playButton.setPosition(tab3.getWidth() / 2, btPos,Align.center );

        SchnopsnLabel heading2 = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        // Uses tab1's width. Both pages take the box width, and tab1 already exists because the
        // constructor builds it first.
        heading2.setSize(tab1.getWidth(), 90);
        heading2.setText(TranslationManager.translate("gameCreatePrivate"));
        heading2.setPosition(tab1.getWidth() / 2, tab3.getHeight() * 3 / 5,Align.center);
        tab3.addActor(heading2);

        creditsPrivate = configureEinsatzSlider(tab3, credPos, true);
        // Height of the wooden strip: the span from the three-fifths line down to the play button,
        // minus 195.
        float sliderHeight = tab3.getHeight() * 3 / 5 - playButton.getY() - 195;
        // Wooden strip behind the stake row. addBackground lowers it to draw position 1, behind
        // the slider.
        addBackground(tab3, sliderHeight, credPos + 50);

        addActor(tab3);

    }

    /**
     * Sets sliders to last settings / or default ones
     */
    public void loadDefaultValues() {
        sliderStakePosition(creditSlider, SchnopsnSettingsData.getInstance().getLastCredits());

        // The saved minimum ELO minus one is applied first.
        eloSlider.setValuePosition(SchnopsnSettingsData.getInstance().getLastMinElo() - 1, true);
        // The saved maximum is applied only when the last public stake was 0 and the saved maximum
        // is positive and above the saved minimum. For example, stake 0 with min 800 and max 1200
        // applies 1199, while stake 50 skips it.
        if (SchnopsnSettingsData.getInstance().getLastCredits() == 0 && SchnopsnSettingsData.getInstance().getLastMaxElo() > 0
                && SchnopsnSettingsData.getInstance().getLastMaxElo() > SchnopsnSettingsData.getInstance().getLastMinElo())
            eloSlider.setValuePosition(SchnopsnSettingsData.getInstance().getLastMaxElo() - 1, false);

        // The private slider is restored from the last invite credits. A value not in the stake
        // list leaves it unchanged.
        sliderStakePosition(creditsPrivate, SchnopsnSettingsData.getInstance().getLastCreditsInvite());
    }

    /**
     * Adds a wooden strip at the given height, keeping the image's aspect ratio but never wider
     * than 97% of the page. For example, height 200 with aspect 5 gives width 1000, unless the
     * page is narrower than 1031.
     */
    public void addBackground (SchnopsnActor tab, float height, float y) {
        Image back = gameDelegate.getAssetManager().getImage("png/ui/woodback_verylong_v2");
        float aspectRatio = back.getWidth() / back.getHeight();
        back.setHeight(height);
        back.setWidth(Math.min (height * aspectRatio, tab.getWidth() * 0.97f));
        back.setPosition(tab.getWidth() / 2, y, Align.center);
        tab.addActor(back);
        // Draw position 1 puts the strip behind every page child added before it except the first
        // one, which is the heading from addHeading.
        back.setZIndex(1);
    }

    /**
     * Updates the ELO slider lock for the selected public stake.
     *
     * @param stake selected public stake
     */
    public void publicStakeChanged(int stake) {
        // For any positive stake, passes ELO_LIMIT with the middle flag set. For a zero stake,
        // passes 0 with that flag cleared.
        if (stake > 0) {
            eloSlider.lockAtValue(false, true, ELO_LIMIT);
        } else {
            eloSlider.lockAtValue(false, false, 0);
        }
    }

    /**
     * Builds a list-mode stake slider with a "stake" label, a value label and a credit icon above
     * it, and returns the slider. The callback turns a list index into a stake through getStake(),
     * so getStakeString() and getStake() must line up index for index.
     */
    private CustomSlider configureEinsatzSlider(SchnopsnActor tab, float positionY, boolean privateGame) {
        CustomSlider einsatzSlider = new CustomSlider(gameDelegate, tab.getWidth() * 0.86f, true, "png/ui/roundbutton_credits_v2", "png/ui/roundbutton_credits_v2");
        einsatzSlider.setPosition(tab.getWidth() * 0.05f, positionY-18, Align.center);
        einsatzSlider.setListMode(SchnopsnSettingsData.getInstance().getStakeString());
        tab.addActor(einsatzSlider);

        SchnopsnLabel einsatz = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        einsatz.setAlignment(Align.left);
        einsatz.setSize(tab.getWidth()*28/100, 90);
        einsatz.setText(TranslationManager.translate("gameCreateStake"));
        einsatz.setPosition(einsatzSlider.getX(), einsatzSlider.getY()+132, Align.left);
        tab.addActor(einsatz);

        final SchnopsnLabel einsatzVal = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        einsatzVal.setAlignment(Align.right);
        einsatzVal.setSize(tab.getWidth() / 4, 90);
        einsatzVal.setPosition(einsatz.getX() + einsatz.getWidth(), einsatzSlider.getY()+ 132, Align.left);
        tab.addActor(einsatzVal);

        einsatzSlider.setValueCallback(new CustomSlider.SliderValueCallback() {
            @Override
            public void onValueChanged(float leftValue, float rightValue) {

            }

            @Override
            public void onListElementChanged(int leftIndex, String leftValue, int rightIndex, String rightValue) {
                // Only the left index is read. The callback fires on every slider event, so the
                // log check below prevents repeated log lines.
                int stk = SchnopsnSettingsData.getInstance().getStake().get(leftIndex);
                // Info-log the pick only when it actually changed, not on every
                // slider event.
                if (stk != lastLoggedStake) {
                    SchnopsnLog.v("Stake Changed to " + stk);
                    lastLoggedStake = stk;
                }
                // The private slider writes only stakePrivate. The public slider also updates the
                // ELO lock.
                if(privateGame)
                    stakePrivate = stk;
                else {
                    stake = stk;
                    publicStakeChanged(stk);
                }

                einsatzVal.setText("" + stk);
            }
        });

        // Starts at the middle of the list. For example, nine stakes give index 4.
        einsatzSlider.setListPosition(SchnopsnSettingsData.getInstance().getStake().size() / 2, true);
        einsatzSlider.updateSelectedValues();

        Image creditsImage = new Image(gameDelegate.getAssetManager().getDrawable("png/ui/credit"));
        // The icon is 80% of the label height and raised by 10% of it, so it is vertically
        // centred. A 90-high label gives a 72 icon raised 9.
        creditsImage.setSize(einsatzVal.getHeight() * 8 / 10, einsatzVal.getHeight() * 8 / 10);
        creditsImage.setPosition(einsatzVal.getX() + einsatzVal.getWidth() + 10,
                einsatzVal.getY() + einsatzVal.getHeight() / 10);
        tab.addActor(creditsImage);

        return einsatzSlider;
    }

    private void tab2() {
        tab2 = new SchnopsnActor(gameDelegate);
        tab2.setSize(backgroundImage.getWidth(), backgroundImage.getHeight());
        tab2.setPosition(backgroundImage.getX(), backgroundImage.getY());

        addHeading(tab2, TranslationManager.translate("gameCreateOwnGame"));
        float credPos = tab2.getHeight() / 3 - 10f;
        // ELO row at two thirds of the page height, stake row at one third.
        float eloPos = tab2.getHeight() * 2 / 3 - 20f;

        eloSlider = new CustomSlider(gameDelegate, tab2.getWidth() * 0.86f, false);
        eloSlider.setPosition(tab2.getWidth() * 0.05f, eloPos - 18 , Align.center);
        eloSlider.setValueMode(0, ELO_LIMIT, 50);
        eloSlider.setLeftLabel("Min");
        eloSlider.setRightLabel("Max");
        tab2.addActor(eloSlider);

        creditSlider = configureEinsatzSlider(tab2, credPos, false);

        SchnopsnLabel elo = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        elo.setAlignment(Align.left);
        elo.setSize(tab2.getWidth()*28/100, 90);
        elo.setText(TranslationManager.translate("gameELOGegner"));
        elo.setPosition(eloSlider.getX(), eloSlider.getY() + 132, Align.left);
        tab2.addActor(elo);

        final SchnopsnLabel eloVal = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        eloVal.setAlignment(Align.right);
        eloVal.setSize(tab2.getWidth() / 4, 90);
        eloVal.setPosition(elo.getX() + elo.getWidth(), eloSlider.getY() + 132, Align.left);
        tab2.addActor(eloVal);


        eloSlider.setValueCallback(new CustomSlider.SliderValueCallback() {
            @Override
            public void onValueChanged(float leftValue, float rightValue) {
                // The float thumb values are truncated to ints and stored. A right thumb at
                // ELO_LIMIT shows "> min" and stores INFINTE_ELO. For example, 1200 and 2000 show
                // "> 1200" with maxElo 99999, while 1200 and 1500 show "1200 - 1500".
                int left = (int)leftValue;
                int right = (int) rightValue;
                minElo = left;
                maxElo = right;
                eloVal.setText(""+left+" - "+right);
                if(maxElo == ELO_LIMIT) {
                    eloVal.setText("> "+left);
                    maxElo = INFINTE_ELO;
                }
            }

            @Override
            public void onListElementChanged(int leftIndex, String leftValue, int rightIndex, String rightValue) {
            }

        });
        // Fires the callback once so that the label, minElo and maxElo match the slider's starting
        // position.
        eloSlider.updateSelectedValues();

        Image eloImage = new Image(gameDelegate.getAssetManager().getDrawable("png/ui/elo"));
        eloImage.setSize(eloVal.getHeight() * 8 / 10, eloVal.getHeight() * 8 / 10);
        eloImage.setPosition(eloVal.getX() + eloVal.getWidth() + 10,
                eloVal.getY() + eloVal.getHeight() / 10);
        tab2.addActor(eloImage);

        SchnopsnTextButton playButton = gameDelegate.getAssetManager().getSmallTextButton(TranslationManager.translate("gameStart"), "png/ui/button_startplay_up", "png/ui/button_startplay_down");
        playButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Creates the game first, then saves the range and stake. The saved maximum may be
                // INFINTE_ELO, which loadDefaultValues later reduces by one.
                menuScreenDelegate.createGame(stake, minElo, maxElo, false);
                SchnopsnSettingsData.getInstance().setLastMinElo(minElo);
                SchnopsnSettingsData.getInstance().setLastMaxElo(maxElo);
                SchnopsnSettingsData.getInstance().setLastCredits(stake);
                SchnopsnSettingsData.getInstance().savePreferences();
            }
        });
        tab2.addActor(playButton);
        playButton.setPosition(tab2.getWidth()/2, tab2.getHeight()/7, Align.center);

        float sliderHeight = tab2.getHeight() * 3 / 5 - playButton.getY() - 195;

        // One wooden strip behind the ELO row and one behind the stake row, both the same height.
        addBackground(tab2, sliderHeight, eloImage.getY() - 30);
        addBackground(tab2, sliderHeight, credPos + 50);

        addActor(tab2);

    }

    private void tab1() {
        tab1 = new SchnopsnActor(gameDelegate);
        tab1.setSize(backgroundImage.getWidth(), backgroundImage.getHeight());
        tab1.setPosition(backgroundImage.getX(), backgroundImage.getY());

        // Every quick-game button logs its stake and creates a public game with no ELO limit.
        creditButtonListener = new CreditButtonListener() {
            @Override
            public void clickedButton(XMPPUser xmppUser, int state, int stake) {
                JSONObject j = new JSONObject();
                j.put("stake", stake);
                SchnopsnLog.logScreen("CREATE_GAME_BUTTON", j);
                menuScreenDelegate.createGame(stake, 0, INFINTE_ELO, false);
            }
        };

        addHeading(tab1, TranslationManager.translate("gameQuickGame"));
        // Nine starting stakes with a row break after every third child, giving a 3 by 3 grid
        // until updateButtonTable replaces it.
        int[] stakes = {10, 20, 50, 100, 200, 500, 1000, 2500, 5000};
        buttonTable = new Table();
        for (int stake : stakes) {
            CreditButton button = new CreditButton(gameDelegate, creditButtonListener);
            button.update(stake);
            buttonTable.add(button).pad(6f, 10, 6f, 10);
            if (buttonTable.getChildren().size % 3 == 0)
                buttonTable.row();
        }

        tab1.addActor(buttonTable);
        buttonTable.setPosition(tab1.getWidthH(), tab1.getHeightH() * 1.25f, Align.center);

        Table additionalButtonTable = new Table();
        // Training bot buttons for levels 0, 1, 2 and SchnopsnSettingsData.AI_MAX. The label text
        // is shown as written.
        SchnopsnTextButton bt1 = gameDelegate.getAssetManager().getSmallTextButton("  2", "png/ui/button_training_ai1_up", "png/ui/button_training_ai1_down");
        additionalButtonTable.add(aiListener(bt1, 0)).pad(6f);
        additionalButtonTable.add(aiListener(gameDelegate.getAssetManager().getSmallTextButton("  5", "png/ui/button_training_ai2_up", "png/ui/button_training_ai2_down"), 1)).pad(6f);
        additionalButtonTable.add(aiListener(gameDelegate.getAssetManager().getSmallTextButton("  9", "png/ui/button_training_ai3_up", "png/ui/button_training_ai3_down"), 2)).pad(6f);
        additionalButtonTable.add(aiListener(gameDelegate.getAssetManager().getSmallTextButton(" 12", "png/ui/button_training_ai4_up", "png/ui/button_training_ai4_down"), SchnopsnSettingsData.AI_MAX)).pad(6f);

        tab1.addActor(additionalButtonTable);
        // Pack first so getWidth() is the row's natural size, then scale it down
        // (only ever down) if it's wider than the panel.
        additionalButtonTable.pack();
        float maxRowWidth = tab1.getWidth() * 0.97f;
        if (additionalButtonTable.getWidth() > maxRowWidth) {
            additionalButtonTable.setTransform(true);
            additionalButtonTable.setOrigin(Align.center);
            // For example, a natural width of 1100 on a 1000-wide page gives a limit of 970 and a
            // scale of about 0.88.
            additionalButtonTable.setScale(maxRowWidth / additionalButtonTable.getWidth());
        }
        additionalButtonTable.setPosition(tab1.getWidthH(), bt1.getHeight(), Align.center);

        // Left/right edges of the (scaled) bot row, slightly inset, used to line
        // up the training heading and the buttons on the same line.
        float aiRowHalf = additionalButtonTable.getWidth() * additionalButtonTable.getScaleX() / 2f;
        float aiRowLeft = tab1.getWidthH() - aiRowHalf + 6f;
        float aiRowRight = tab1.getWidthH() + aiRowHalf - 6f;
        // Height of the line holding the training heading and the buttons beside it.
        float headingLineY = bt1.getHeight() * 2.15f;
        SchnopsnLabel heading2 = gameDelegate.getAssetManager().getMediumLabelBrownWhiteShadow();
        heading2.setSize(tab1.getWidth(), 90);
        heading2.setText(TranslationManager.translate("gameTraining"));
        heading2.setAlignment(Align.left);
        heading2.setPosition(aiRowLeft, headingLineY, Align.left);
        tab1.addActor(heading2);

        // "Continue your last training game" button if there is a saved one,
        // right-aligned opposite the heading and labelled with its time (HH:mm).
        long lastGameState = SchnopsnSettingsData.getInstance().continueTrainingGame();
        float historyButtonRight = aiRowRight;
        if (lastGameState > 0) {
            Date date = new Date(lastGameState);
            DateFormat formatter = new SimpleDateFormat("HH:mm");
            String dateFormatted = formatter.format(date);
            SchnopsnTextButton continueButton = gameDelegate.getAssetManager().getSmallTextButton(dateFormatted, "png/ui/button_training_ai_cont_up", "png/ui/button_training_ai_cont_down");
            continueButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    aiContinueClicked();
                }
            });
            tab1.addActor(continueButton);
            continueButton.setPosition(aiRowRight, headingLineY, Align.right);
            // The history button moves left of the continue button with an 8-unit gap. Otherwise
            // it takes the continue button's place at the row's right edge.
            historyButtonRight = aiRowRight - continueButton.getWidth() - 8f;
        }

        // Training history button. Sits to the left of the continue button on the
        // same line, shown only once there is a game in the history (see
        // updateAiHistoryButton), refreshed on fadeIn.
        aiHistoryButton = gameDelegate.getAssetManager().getButton("png/ui/button_small_replay_up", "png/ui/button_small_replay_down");
        aiHistoryButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                aiHistoryClicked();
            }
        });
        tab1.addActor(aiHistoryButton);
        aiHistoryButton.setPosition(historyButtonRight, headingLineY, Align.right);
        // Sets the initial visibility. fadeIn refreshes it on every appearance.
        updateAiHistoryButton();

        addActor(tab1);
    }

    /** Show the replay button only when there's something to replay. */
    private void updateAiHistoryButton() {
        // Any Throwable from the history store, not only an exception, hides the button.
        if (aiHistoryButton == null) return;
        try {
            aiHistoryButton.setVisible(AiGameHistoryStore.getInstance().hasEntries());
        } catch (Throwable t) {
            // Hide it if the history can't be read.
            aiHistoryButton.setVisible(false);
        }
    }
    
    /**
     * Wires the button to aiClicked with the given level and returns the same button, so it can be
     * passed straight into a table cell.
     */
    public SchnopsnTextButton aiListener(SchnopsnTextButton bt, int level) {
        bt.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                aiClicked(level);
            }
        });
        return bt;
    }

    public void aiClicked(int level) {

    }

    public void aiContinueClicked() {

    }

    /** Training history button tapped — no-op here (see updateAiHistoryButton). */
    public void aiHistoryClicked() {

    }

    /** "Host a game" tapped — no-op here. */
    public void bluetoothHostClicked() {

    }

    /** "Join a game" tapped — no-op here. */
    public void bluetoothJoinClicked() {

    }

    /**
     * Rebuilds the quick-game grid with up to nine consecutive stakes around the user's credits.
     * It does nothing when there is no user. For example, with stakes
     * [0,10,20,50,100,200,500,1000,2500,5000,10000,25000] and 3000 credits, the offset is 1 and
     * the search stops at 5000 (index 9). That gives the range 3 to 11, which is 50 to 25000.
     */
    public void updateButtonTable() {
        if (MessageReceiver.getInstance().getMyUser() != null) {
            List<Integer> stakes = SchnopsnSettingsData.getInstance().getStake();
            long userCredits = MessageReceiver.getInstance().getMyUser().getCredits();

            int offset = 0;
            // A leading 0 stake is never offered as a button.
            if (stakes.size() > 0 && stakes.get(0) == 0) offset = 1;

            // The search starts at 5 past the offset. It stops at the first stake above the user's
            // credits, or at the last index if all are affordable.
            int index = 5 + offset;
            for (int i = 5 + offset; i < stakes.size(); i++) {
                if (userCredits < stakes.get(i)) {
                    index = i;
                    break;
                }
                index = i;
            }

            int start = index - 6;
            int end   = index + 2;

            // Shifts the window right when it starts before the offset. For example, with 100
            // credits the index is 6, so start -1 becomes 1 and end 8 becomes 9.
            if (start < offset) {
                int d = offset - start;
                start = offset;
                end  += d;
            }
            // Clamps the window to the list end and widens it back to nine entries when possible.
            // With a list shorter than six, the loop never runs and this clamp alone sets the
            // range.
            if (end >= stakes.size()) {
                end   = stakes.size() - 1;
                start = Math.max(offset, end - 8);
            }

            List<Integer> stakeButtons = new ArrayList<>();
            for (int i = start; i <= end && i < stakes.size(); i++)
                stakeButtons.add(stakes.get(i));

            // Clears the old cells before adding, so the three-per-row check counts only the new
            // buttons.
            buttonTable.clearChildren();
            for (int stake : stakeButtons) {
                CreditButton button = new CreditButton(gameDelegate, creditButtonListener);
                button.update(stake);

                buttonTable.add(button).pad(10f);
                if (buttonTable.getChildren().size % 3 == 0)
                    buttonTable.row();
            }
        }
    }


    @Override
    public void fadeIn() {
        super.fadeIn();
        toFront();
        
        updateButtonTable();
        updateAiHistoryButton();

        if (!fadedIn) {
            fadedIn = true;
            // Slider defaults are restored only on the first appearance, after the sliders exist.
            loadDefaultValues();
        }
    }

    /**
     * Funnel snapshot for the bluetooth start taps: the session's measurement
     * data plus the host count, free host slots left, the host flag and
     * whether ads are enabled.
     */
    private static JSONObject btFunnelJSON(boolean host) {
        JSONObject j = BluetoothSession.getInstance().measurementJSON();
        try {
            int hosted = SchnopsnSettingsData.getBluetoothHostCount();
            j.put("hostCount", (long) hosted);
            j.put("freeLeft", (long) Math.max(0, 1 - hosted));
            j.put("host", host ? 1L : 0L);
            j.put("adsOn", SchnopsnSettingsData.getInstance().isAdEnabled() ? 1L : 0L);
        } catch (Throwable ignored) {
            // Fall through with what we have.
        }
        return j;
    }
}

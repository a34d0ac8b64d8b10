/*
 * Shows one tournament in a panel with three tabs: ranking, the player's own games, and tournament
 * details. It also has a friends-ranking toggle, a join/play button, an invite button and a
 * website link. fadeIn resets the load flags and sends queries for details, games (only when the
 * player has played) and results. The receiver registered in the constructor records each reply
 * for the shown tournament id. Once ranks, details and games (or the no-games case) are all in, it
 * disposes, clears and rebuilds every table through setUpTable, which reads the cached maps held
 * by MessageReceiver. A static map of ids lets a later fadeIn build from cached data at once,
 * while fresh queries are still pending.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableHeaderColumn;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowSorter;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableTapListener;
import com.galmemex.schnopsn.communication.FluidDataManager;
import com.galmemex.schnopsn.communication.ITournamentActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPBummerl;
import com.galmemex.schnopsn.communication.data.XMPPDetailRank;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPTournamentDetail;
import com.galmemex.schnopsn.communication.data.XMPPTournamentGame;
import com.galmemex.schnopsn.communication.data.XMPPTournamentRank;
import com.galmemex.schnopsn.communication.data.XMPPTournamentUserRank;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.HashMap;
import java.util.List;

public class TournamentInfo extends Info {
    /**
     * Static, so it is shared by all instances and keyed by tournament id. An id maps to true
     * after its first full rebuild, and fadeIn uses that to call setUpTable right away instead of
     * waiting for replies.
     */
    private static final HashMap<Long, Boolean> wasOnceLoaded = new HashMap<Long, Boolean>();
    /**
     * Subtracted from the panel width to give the custom detail element's width, and used as the
     * top padding of its title.
     */
    private final float padElement = 30;
    private final SchnopsnTable detailTable;
    private final SchnopsnTable gameTable;
    private final SchnopsnTable rankTable;
    private final SchnopsnTable friendsRankTable;
    /**
     * Null until the first fadeIn, which is why the click listeners check it first.
     * updateStartTournament swaps it for the matching object from MessageReceiver's tournament
     * list.
     */
    private XMPPTournament xmppTournament;
    /**
     * Reset in fadeIn. The receiver sets the first three per action code, and
     * sendTournamentDetailRequest sets isNoGameYet when no bummerl was played, so the games reply
     * is not awaited.
     */
    private boolean isLoadedRank, isLoadedDetail, isLoadedGame, isNoGameYet;
    private final SchnopsnLabel title;
    private final CreditButton startTournament;
    private final CreditButton inviteButton;
    private final Button friendsButton;
    private final boolean friendsRequested = false;
    /**
     * Result limit sent with every results query and compared with the number of rank rows. Each
     * "more" click raises it by 250, and nothing in fadeIn lowers it again.
     */
    private long maxRanks = 250;
    /**
     * Created only when the rank list fills the current limit; moreActor wraps it together with a
     * loading indicator and becomes the last row of rankTable.
     */
    private SchnopsnTextButton more;
    private SchnopsnActor moreActor;
    InviteFriendsTournamentBox inviteFriendsTournamentBox;
    /**
     * Builds the header controls and tabs first; the tables are created after arrangeButtons. Tab
     * listeners read the table fields only when tapped, so they already hold the tables by then.
     */
    public TournamentInfo(final GameDelegate gameDelegate, final ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);
        inviteFriendsTournamentBox = new InviteFriendsTournamentBox(gameDelegate, menuScreenDelegate);
        inviteFriendsTournamentBox.setPosition(getWidthH(), getHeightH(), Align.center);
        title = initMiddleHeaderLabel("");

        //Website button
        Button website = getAssetManager().getButton("png/ui/tournament_online_up", "png/ui/tournament_online_down");
        // Places the website button one third of its own width in from the right edge of the top
        // color sprite, 10 px below that sprite.
        website.setPosition(colorSpriteTop.getX() + colorSpriteTop.getWidth() - website.getWidth() * 4 / 3, colorSpriteTop.getY() - website.getHeight() - 10, Align.bottomLeft);
        addActor(website);
        website.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Ignores taps before a tournament is set or while its id is not positive, so no
                // address is ever built from id 0.
                if (xmppTournament != null && xmppTournament.getId() > 0) {
                    SchnopsnLog.logScreen("WEB_TOURNAMENT_CLICK");
                    Gdx.net.openURI("https://games.example/tournament-details/" + xmppTournament.getId());
                }
            }
        });

        // The first tab added is index 0, which showFriendsOrNot activates for both the friends
        // and the full ranking.
        tabBar.addButton("png/ui/tab_ranking_up", "png/ui/tab_ranking_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(rankTable);
            }
        });
        tabBar.addButton("png/ui/tab_stats_vs_me_up", "png/ui/tab_stats_vs_me_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(gameTable);
                // With the friends toggle on, this unchecks it and calls showFriendsOrNot, which
                // restores the plain title and also activates index 0 with rankTable.
                if (friendsButton.isChecked()) {
                    friendsButton.setChecked(false);
                    showFriendsOrNot();
                }
            }
        });

        tabBar.addButton("png/ui/tab_tournament_up", "png/ui/tab_tournament_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(detailTable);
                if (friendsButton.isChecked()) {
                    friendsButton.setChecked(false);
                    showFriendsOrNot();
                }
            }
        });
        arrangeButtons();
        // The friends table uses the same rank columns as rankTable but is filled only from the
        // rank data's friends list.
        detailTable = new SchnopsnTable(gameDelegate);
        gameTable = new SchnopsnTable(gameDelegate);
        gameTable.setProfileImageListener(profileImageListener);
        rankTable = new SchnopsnTable(gameDelegate);
        rankTable.setProfileImageListener(profileImageListener);
        friendsRankTable = new SchnopsnTable(gameDelegate);
        friendsRankTable.setProfileImageListener(profileImageListener);
        // Every instance registers here and stays registered. Replies for ids other than the shown
        // tournament are dropped.
        MessageReceiver.getInstance().addTournamentActionReceiver(new ITournamentActionReceiver() {
            @Override
            public void tournamentActionReceived(int action, final long id) {
                //Only react to the shown tournament; rebuild once details, games and ranks are all received
                if (xmppTournament != null) {
                    if (id != xmppTournament.getId())
                        return;
                    if (action == 10)
                        isLoadedDetail = true;
                    if (action == 20)
                        isLoadedGame = true;
                    if (action == 30)
                        isLoadedRank = true;

                    // Rebuilds only when all three parts are present. The flags stay set after
                    // that, so any later action for the same id, such as a results reply after
                    // "more", rebuilds again.
                    if (isLoadedRank && (isLoadedGame || isNoGameYet) && isLoadedDetail) {
                        // Disposes first, then clears, so setUpTable refills empty tables instead
                        // of appending rows to the old ones.
                        disposeActor();
                        clearTable();
                        setUpTable();
                        // Marks the id as built, so reopening it in a later fadeIn shows the
                        // cached tables without waiting.
                        wasOnceLoaded.put(xmppTournament.getId(), true);
                    }
                }
            }
        });

        //Buttons next to the exit button: friends, start tournament, invite
        startTournament = new CreditButton(gameDelegate, null);
        // Hidden until setUpTable finds a detail entry that allows invites.
        inviteButton = new CreditButton(gameDelegate, null);
        inviteButton.setText(TranslationManager.translate("btnInviteFriend"));
        friendsButton = getAssetManager().getButton("png/ui/button_friend_up", "png/ui/button_friend_down", "png/ui/button_friend_down");
        // Chains the buttons leftward from the exit button, each placed relative to the one added
        // before it with the same pad.
        alignToRight(friendsButton, exit, Globals.EXIT_PAD_X);
        alignToRight(startTournament, friendsButton, Globals.EXIT_PAD_X);
        alignToRight(inviteButton, startTournament, Globals.EXIT_PAD_X);

        //Listener
        friendsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.v("FRIENDS CLICKED");
                showFriendsOrNot();
            }
        });

        startTournament.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // Handles join or play for the shown tournament, depending on whether it is
                // already joined.
                clickTournamentButton();
            }
        });

        inviteButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                SchnopsnLog.v("Invite Tournament Button pushed");
                if (xmppTournament != null) {
                    // The invite box takes the tournament id at tap time, so it always targets the
                    // tournament shown now.
                    inviteFriendsTournamentBox.setTournamentId(xmppTournament.getId());
                    inviteFriendsTournamentBox.fadeIn();
                }
            }
        });
        inviteButton.setVisible(false);

        // Add order sets draw order; the invite box is added before startTournament, so that
        // button draws above it.
        addActor(friendsButton);
        addActor(inviteButton);
        addActor(inviteFriendsTournamentBox);
        addActor(startTournament);
    }

    /**
     * Reads the toggle's current checked state and needs xmppTournament to be set, because both
     * branches read its name. Friends mode appends a translated suffix to the title.
     */
    public void showFriendsOrNot() {
        if (friendsButton.isChecked()) {
            title.setText(xmppTournament.getName() + " (" + TranslationManager.translate("txtFriendsTitle") + ")");
            tabBar.activateIndex(0);
            updateTable(friendsRankTable);
        } else {
            title.setText(xmppTournament.getName());
            tabBar.activateIndex(0);
            updateTable(rankTable);
        }
    }

    /**
     * Does nothing without a tournament. A joined tournament is played at once with a loading box.
     * An unjoined one is joined only if the credits cover the cost; otherwise free credits are
     * offered first. Example: 50 credits and cost 100 lead to checkFreeCredits(50, 100), and the
     * in-app purchase box opens only if that returns false.
     */
    private void clickTournamentButton() {
        if (xmppTournament != null) {
            if (xmppTournament.isJoined()) {
                MessageManager.getInstance().sendTournamentPlay(xmppTournament);
                menuScreenDelegate.fadeInLoadingBox();
            } else {
                if (MessageReceiver.getInstance().getMyUser().getCredits() < xmppTournament.getCost()) {
                    SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_TOURNAMENT");
                    if (!menuScreenDelegate.checkFreeCredits((int) MessageReceiver.getInstance().getMyUser().getCredits(), (int) xmppTournament.getCost()))
                        menuScreenDelegate.fadeInIAP();
                } else {
                    // The wait box opens before the join request is sent; this method never closes
                    // it.
                    menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyJoinTournament"));
                    MessageManager.getInstance().sendTournamentJoin(xmppTournament.getId(), xmppTournament.getCost());
                }
            }
        }
    }

    /**
     * Fills all tables from MessageReceiver's cached maps. Needs xmppTournament to be set: the
     * game part returns early without it, but the rank and detail parts read it directly. Tabs are
     * made touchable again at the end.
     */
    private void setUpTable() {
        //GAME
        fadeOutLoading();
        setupGameTableColumns(gameTable);
        if (!isNoGameYet) {
            if (MessageReceiver.getInstance().getTournamentGameHashMap() == null) {
                SchnopsnLog.i("STRANGEOCCURENCE: getTournamentGameHashMap is null");
            } else {
                if (xmppTournament == null) {
                    SchnopsnLog.iStrange("xmppTournament is null");
                    return;
                }
                // Games are looked up by the tournament's mode cast to long, not by its id.
                XMPPTournamentGame xmppTournamentGame = MessageReceiver.getInstance().getTournamentGameHashMap().get((long) xmppTournament.getMode());
                if (xmppTournamentGame != null && xmppTournamentGame.getBummerls() != null) {
                    for (XMPPBummerl bummerl : xmppTournamentGame.getBummerls()) {
                        // Result is shown as own points, a colon and the opponent's points, e.g.
                        // "66:40"; the tscore value is turned into a string.
                        addGameElement(gameTable, bummerl.getOpponentInfo(),
                                bummerl.dateDisplay(), bummerl.timeDisplay(),
                                bummerl.getMypoints() + ":" + bummerl.getOtherpoints(), bummerl.getEnd(),
                                "" + bummerl.getTscore());
                    }
                }
            }
        }
        // Rendered even with no rows, so the games tab still shows its header.
        gameTable.renderRows();

        //RANK
        rankTable.clear();
        friendsRankTable.clear();
        setupRankTableColumns(rankTable);
        setupRankTableColumns(friendsRankTable);
        int count = 0;

        if (MessageReceiver.getInstance().getTournamentRankHashMap() == null) {
            SchnopsnLog.v("STRANGEOCCURENCE: getTournamentRankHashMap is null");
        } else {
            XMPPTournamentRank xmppTournamentRank = MessageReceiver.getInstance().getTournamentRankHashMap().get(xmppTournament.getId());
            if (xmppTournamentRank != null && xmppTournamentRank.getResult() != null) {
                // The player's own result is added as the first row, ahead of the full list,
                // whenever it has user info.
                if (xmppTournamentRank.getMyRank() != null && xmppTournamentRank.getMyRank().getUserInfo() != null) {
                    XMPPResult result = xmppTournamentRank.getMyRank();
                    addRankElemement(rankTable, result.getUserInfo(),
                            result.getRank() + "", result.getScore() + "",
                            SchnopsnUtils.ratioString(result.getBummerlsPlayed(), result.getBummerlsWon()), result.getWonschneider() + "",
                            result.getScoreplus() + ":" + result.getScoreminus(), result.ppgString());
                }

                for (XMPPResult result : xmppTournamentRank.getResult()) {
                    if (result.getUserInfo() != null) {
                        addRankElemement(rankTable, result.getUserInfo(),
                                result.getRank() + "", result.getScore() + "",
                                SchnopsnUtils.ratioString(result.getBummerlsPlayed(), result.getBummerlsWon()), result.getWonschneider() + "",
                                result.getScoreplus() + ":" + result.getScoreminus(), result.ppgString());
                        // Counts only rows from the result list that have user info. The "more"
                        // row then appears only when the requested limit was filled.
                        count++;
                    }
                }

                // Friend rows are added to the separate table without the user-info check used for
                // the main list.
                if (xmppTournamentRank.getFriends() != null) {
                    for (XMPPResult result : xmppTournamentRank.getFriends()) {
                        addRankElemement(friendsRankTable, result.getUserInfo(),
                                result.getRank() + "", result.getScore() + "",
                                SchnopsnUtils.ratioString(result.getBummerlsPlayed(), result.getBummerlsWon()), result.getWonschneider() + "",
                                result.getScoreplus() + ":" + result.getScoreminus(), result.ppgString());
                    }
                }
            }
        }
        rankTable.renderRows();
        friendsRankTable.renderRows();
        // Example: with maxRanks 250, exactly 250 counted rows add the "more" row; 249 rows add
        // none.
        if (count >= maxRanks) {
            more = getAssetManager().getSmallTextButton(TranslationManager.translate("txtMore"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
            more.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    SchnopsnLog.v("More clicked");
                    // Hides the button and shows the spinner, then raises the limit, e.g. from 250
                    // to 500, and asks for results from offset 0, so the whole list is fetched
                    // again rather than only the next page.
                    more.setVisible(false);
                    moreActor.fadeInLoading();
                    maxRanks += 250;
                    FluidDataManager.getInstance().getTournamentResult(xmppTournament.getId(), maxRanks, 0);
                }
            });

            // The container is as wide as the panel and 150 high; the spinner sits at half height,
            // 75.
            moreActor = new SchnopsnActor(gameDelegate);
            moreActor.setSize(getWidth(), 150);
            moreActor.addLoading(moreActor.getWidthH(), 75, Align.center);
            moreActor.addActor(more);
            moreActor.fadeOutLoading();
            // Added as the last row of rankTable, so it scrolls with the rank rows; the button is
            // centered after it has been added.
            rankTable.add(moreActor).row();

            more.setPosition(moreActor.getWidthH(), moreActor.getHeightH(), Align.center);
        }

        //DETAIL & Schnopsn Special
        if (MessageReceiver.getInstance().getTournamentDetailHashMap() == null) {
            SchnopsnLog.iStrange("getTournamentDetailHashMap is null");
        } else {
            // Details are also keyed by the tournament mode, not by its id.
            XMPPTournamentDetail xmppTournamentDetail = MessageReceiver.getInstance().getTournamentDetailHashMap().get((long) xmppTournament.getMode());
            // When invites are allowed, the invite button is shown and the friends list is
            // requested for the stored server user id, starting at offset 0.
            if (xmppTournamentDetail != null && xmppTournamentDetail.isAllowInvites()) {
                inviteButton.setVisible(true);
                MessageManager.getInstance().sendFriendsListRequest(SchnopsnSettingsData.getInstance().getServerUserID(), 0);
            } else {
                inviteButton.setVisible(false);
            }
            // Every mode except 3 gets the rank/points/credits payout table. Mode 3 builds a
            // free-form element with a title, image and texts instead.
            if (xmppTournament.getMode() != 3) {
                setupDetailTableColumns(detailTable);
                if (xmppTournamentDetail != null && xmppTournamentDetail.getRanks() != null) {
                    for (XMPPDetailRank xmppDetailRank : xmppTournamentDetail.getRanks())
                        addDetailElemement(detailTable, xmppDetailRank.getRank() + ".", xmppDetailRank.getScore() + "", xmppDetailRank.getCredits() + "");
                }
                detailTable.renderRows();
            } else {
                //TOURNAMENT SCHNOPSN SPECIAL!
                if (xmppTournamentDetail != null) {
                    String bigtext = xmppTournamentDetail.getBigtext();
                    boolean price = true;
                    String desc = xmppTournament.getDescription();
                    long wi = xmppTournamentDetail.getImageWidth();
                    long he = xmppTournamentDetail.getImageHeight();
                    String small = xmppTournamentDetail.getSmalltext();
                    String url = xmppTournamentDetail.getDescriptionImageURL();

                    if (xmppTournamentDetail.getBigtext() == null && xmppTournament.getCreator() != null) {
                        //Tournament created by a user: build the text from its settings
                        String line1 = TranslationManager.translate("tournamentDetailLine1", xmppTournament.getCreator().getName(), xmppTournamentDetail.getFromString());
                        String line2 = TranslationManager.translate("tournamentDetailLine2", xmppTournamentDetail.getMaxParticipants());
                        String line3 = TranslationManager.translate("tournamentDetailLine3", xmppTournamentDetail.getMaxMatches());
                        bigtext = line1 + "\n" + TournamentOption.tournamentDistanceString(xmppTournament.getlEnd());
                        if (xmppTournamentDetail.getMaxParticipants() != null && xmppTournamentDetail.getMaxParticipants() > 0)
                            bigtext += "\n" + line2;
                        bigtext += "\n" + line3;

                        if (xmppTournamentDetail.isAllowInvites())
                            bigtext += "\nCode: " + xmppTournamentDetail.getCode();

                        price = false;
                        small = "";
                        url = xmppTournament.getCreator().getProfile_url();
                        wi = 10;
                        he = 10;
                    }

                    // A big text that is still null here is replaced with a placeholder by
                    // getDetailCustomElement.
                    getDetailCustomElement(desc, bigtext, small, url, wi, he, price);
                }
            }
        }

        // All four tables are laid out, including friendsRankTable, so switching to the friends
        // view needs no extra layout pass.
        layoutTable(gameTable);
        layoutTable(rankTable);
        layoutTable(friendsRankTable);
        layoutTable(detailTable);

        // Undoes the touch block set in fadeIn, so tabs can be tapped only once tables have been
        // built.
        tabBar.setTouchable(Touchable.enabled);
    }

    /**
     * Adds three rows to detailTable: a title, an image beside the first text, and a second text
     * below. Null texts become fixed placeholder strings. price true gives a left title, 20 pad,
     * quarter-width image and centered last text; false gives a centered title, 40 pad,
     * eighth-width image and left last text.
     */
    public void getDetailCustomElement(String titleText, String info0Text, String info1Text, String imageUrl, float width, float height, boolean price) {
        if (titleText == null)
            titleText = "titleText";
        if (info0Text == null)
            info0Text = "info0Text";
        if (info1Text == null)
            info1Text = "info1Text";

        float w = getWidth() - padElement;
        SchnopsnLabel title = getAssetManager().getBigLabelWhite();
        title.setAlignment(Align.left);
        if (!price)
            title.setAlignment(Align.center);

        title.setText(titleText);
        detailTable.add(title).width(w).padTop(padElement).row();

        //Image next to the text
        Table table = new Table();
        float pad = 20f;
        if (!price)
            pad = 40f;
        // Example: with w = 800 and price true, the text is 600 - 20 = 580 wide and the image 200;
        // with price false, the text is 600 - 40 = 560 and the image 100.
        float textW = 3f * w / 4f - pad;
        SchnopsnLabel info0 = getAssetManager().getSmallLabelWhite();
        info0.setWidth(textW);
        info0.setAlignment(Align.left);
        info0.setText(info0Text);
        // Layout runs before reading the preferred height, so the wrapped text height at textW
        // sizes the row.
        info0.layout();
        table.setHeight(info0.getPrefHeight());

        float imgFactor = 4;
        if (!price)
            imgFactor = 8;

        float imageW = w / imgFactor;
        // Keeps the source image's aspect ratio. Example: 10 by 10 with imageW 100 gives imageH
        // 100.
        float imageH = height / width * imageW;
        ProfileImage profileImage = new ProfileImage(gameDelegate, null, imageW, imageH, false, "TournamentInfo.getDetailCustomElement");
        profileImage.updateImageUrl(imageUrl, false);
        // Padding the image's bottom by the row height minus its own height lines it up with the
        // top of the text.
        table.add(profileImage).height(imageH).width(imageW).padBottom(table.getHeight() - imageH);
        table.add(info0).width(textW).padLeft(pad);

        detailTable.add(table).width(w).padTop(50f).row();

        SchnopsnLabel info1 = getAssetManager().getVerySmallLabelWhite();
        info1.setAlignment(Align.center);
        if (!price)
            info1.setAlignment(Align.left);

        info1.setText(info1Text);
        detailTable.add(info1).width(w).padTop(50f).padBottom(0f);
        detailTable.layout();
    }

    /**
     * Three equal columns of 0.33 of the width, keyed "rank", "points" and "credits";
     * addDetailElemement must use the same keys.
     */
    public void setupDetailTableColumns(SchnopsnTable table) {
        table.clearTable();
        table.addColumn(TranslationManager.translate("txtRank"), "rank", 0.33f);
        table.addColumn(TranslationManager.translate("txtPoints"), "points", 0.33f);
        table.addColumn(TranslationManager.translate("txtCredits"), "credits", 0.33f);

        table.setWidth(getWidth());
        table.addHeading();
    }

    public void addDetailElemement(SchnopsnTable table, String rank, String points, String credits) {
        SchnopsnTableRow r = new SchnopsnTableRow();
        r.addString("rank", rank);
        r.addString("points", points);
        r.addString("credits", credits);
        table.addRow(r);
    }

    /**
     * The six column fractions add up to 1.0. The keys must match those used in addGameElement;
     * note "point" here against "points" in the rank table.
     */
    public void setupGameTableColumns(SchnopsnTable table) {
        table.clearTable();
        table.addColumn(TranslationManager.translate("txtOpponent"), "opponent", 0.34f);
        table.addColumn(TranslationManager.translate("txtDate"), "date", 0.14f);
        table.addColumn(TranslationManager.translate("txtTime"), "time", 0.12f);
        table.addColumn(TranslationManager.translate("txtResult"), "result", 0.12f);
        table.addColumn(TranslationManager.translate("txtEnd"), "end", 0.16f);
        table.addColumn(TranslationManager.translate("txtPoints"), "point", 0.12f);

        table.setWidth(getWidth());
        table.addHeading();
    }

    public void addGameElement(SchnopsnTable table, XMPPUser user, String date, String time, String result, String end, String points) {
        SchnopsnTableRow r = new SchnopsnTableRow();
        r.addProfile("opponent", user);
        r.addString("date", date);
        r.addString("time", time);
        r.addString("result", result);
        r.addString("end", end);
        r.addString("point", points);

        table.addRow(r);
    }

    /**
     * Replaces the shown tournament with the matching entry from MessageReceiver's list, so join
     * state and cost are current. When no entry matches, the old object and the button text stay
     * as they were.
     */
    public void updateStartTournament() {

        if (xmppTournament == null)
            return;

        //UPDATING THE XMPPTOURNAMENT OBJECT
        List<XMPPTournament> tournaments = MessageReceiver.getInstance().getTournaments(true);
        XMPPTournament myTournmanent = null;
        for (XMPPTournament tournament : tournaments) {
            if (tournament.getId() == xmppTournament.getId()) {
                myTournmanent = tournament;
                break;
            }
        }
        if (myTournmanent == null) {
            return;
        }
        xmppTournament = myTournmanent;

        // Joined tournaments show the translated play label; otherwise the button shows the cost,
        // cast to int.
        if (myTournmanent.isJoined()) {
            startTournament.setText(TranslationManager.translate("btPlay"));
        } else {
            startTournament.update((int) myTournmanent.getCost());
        }
    }

    /**
     * Disposes and clears the previous tournament's tables first. The flags are reset before
     * sendTournamentDetailRequest, because that call sets isNoGameYet, and a reset afterwards
     * would erase it.
     */
    public void fadeIn(XMPPTournament tournamentData) {
        super.fadeIn();
        disposeActor();
        clearTable();

        xmppTournament = tournamentData;
        updateStartTournament();
        title.setText(tournamentData.getName());
        isLoadedRank = false;
        isLoadedDetail = false;
        isLoadedGame = false;
        isNoGameYet = false;
        sendTournamentDetailRequest(tournamentData.getId());

        friendsButton.setChecked(false);
        friendsRankTable.clear();
        // Tabs stay blocked and the loading indicator shows until setUpTable runs.
        tabBar.setTouchable(Touchable.disabled);
        fadeInLoading();
        tabBar.activateFirst(-1);
        updateTable(rankTable);

        // A previously built id is rendered at once from the cached maps; the queries just sent
        // will trigger another rebuild when they arrive.
        if (wasOnceLoaded.get(tournamentData.getId()) != null && wasOnceLoaded.get(tournamentData.getId())) {
            setUpTable();
        }
        toFront();
    }

    /**
     * Shows a past tournament read-only: no start button, tab bar or top sprite. Clearing the
     * profile listener stops rank rows from opening profiles. The title is set after fadeIn, which
     * would otherwise overwrite it with the tournament name.
     */
    public void fadeInOlderTournament(XMPPTournament tournament, XMPPTournamentUserRank rank) {
        startTournament.setVisible(false);
        removeActor(tabBar);
        removeActor(colorSpriteTop);
        profileImageListener = null;
        fadeIn(tournament);
        title.setText(rank.tournamentName());
    }

    /**
     * Always queries details and results, using the current maxRanks and offset 0. Games are
     * queried only when at least one bummerl was played, otherwise isNoGameYet stands in for the
     * games reply. Reads xmppTournament, so it must be set before this call.
     */
    private void sendTournamentDetailRequest(long id) {
        MessageManager.getInstance().tournametQueryTournamentDetails(id);
        if (xmppTournament.getPlayedBummerl() != 0) {
            MessageManager.getInstance().tournametQueryTournamentGames(id);
            isNoGameYet = false;
        } else {
            isNoGameYet = true;
        }
        FluidDataManager.getInstance().getTournamentResult(id, maxRanks, 0);
    }

    /**
     * Seven columns whose fractions add up to 1.0. Rank, points, to-nil and points-per-game sort
     * numerically, and the rank and ppg columns get their own text sizes.
     */
    public void setupRankTableColumns(SchnopsnTable table) {
        table.clearTable();
        SchnopsnTableHeaderColumn col = table.addColumn("#", "rank", 0.08f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        col.setTextSize(Globals.F_MEDIUM);
        table.addColumn(TranslationManager.translate("txtPlayer"), "player", 0.32f);
        table.addColumn(TranslationManager.translate("txtPoints"), "points", 0.09f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("playWinRatio"), "wins", 0.2f);
        table.addColumn(TranslationManager.translate("toZero"), "toNil", 0.06f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
        table.addColumn(TranslationManager.translate("balance"), "total", 0.11f);
        table.addColumn(TranslationManager.translate("tournPointPerGame"), "ppg", 0.14f)
                .makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC).setTextSize(Globals.F_VERY_SMALL_SHADOW);

        table.setWidth(getWidth());
        table.addHeading();
    }

    /**
     * Tapping a row opens the profile with code 2, but only when a profile listener is set and the
     * user exists and is not a system user. The listener is read at tap time, so clearing it later
     * also disables existing rows.
     */
    public void addRankElemement(SchnopsnTable table, XMPPUser user, String rank, String points, String wins, String toNil, String total, String ppg) {
        SchnopsnTableRow r = new SchnopsnTableRow();
        r.addString("rank", rank);
        r.addProfile("player", user);
        r.addString("points", points);
        r.addString("wins", wins);
        r.addString("toNil", toNil);
        r.addString("total", total);
        r.addString("ppg", ppg);
        final XMPPUser rowUser = user;
        r.setRowListener(new SchnopsnTableTapListener() {
            @Override
            public void onClicked(SchnopsnTableRow row) {
                if (profileImageListener != null && rowUser != null && !rowUser.isSystem())
                    profileImageListener.clicked(rowUser, 2);
            }
        });
        table.addRow(r);
    }

    /**
     * Builds a standalone rank row 30 px narrower than the panel and one bar high. The inner table
     * is vertically centered, with a 2 px line at the group's origin. Cells take fixed fractions
     * of the width, with the profile image at 0.05.
     */
    public SchnopsnActor getRankElement(XMPPUser user, String rank, String points, String wins, String toNil, String total) {
        SchnopsnActor group = new SchnopsnActor(gameDelegate);
        group.setSize(getWidth() - 30, Globals.BAR_HEIGHT);

        Table table = new Table();
        table.setSize(group.getWidth(), Globals.BAR_HEIGHT);
        float w = table.getWidth();

        ProfileImage profileImage = new ProfileImage(gameDelegate, profileImageListener, (int) (w * 0.05f), "TournamentInfo.getRankElement");
        profileImage.initNameLabelSmall();
        profileImage.update(user);

        table.add(getAssetManager().getAlignLabel(rank, Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.09f, Globals.BAR_HEIGHT);
        table.add(profileImage);
        table.add(profileImage.getLabel()).size(w * 0.33f, Globals.BAR_HEIGHT).padLeft(w * 0.01f);
        table.add(getAssetManager().getAlignLabel(points, Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.1f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(wins, Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.21f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(toNil, Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.09f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(total, Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.14f, Globals.BAR_HEIGHT);

        group.addActor(table);
        table.setPosition(0, group.getHeight() / 2, Align.left);
        Image line = getAssetManager().getBoxRect(group.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);
        group.addActor(line);

        return group;
    }

    /**
     * friendsRankTable is not cleared here; fadeIn and setUpTable clear it separately.
     */
    private void clearTable() {
        gameTable.clear();
        detailTable.clear();
        rankTable.clear();
    }

    /**
     * Returns the count from the parent plus the counts from the three main tables.
     */
    @Override
    public int disposeActor() {
        super.disposeActor();
        int ret = 0;
        SchnopsnLog.v("Disposing Tournament Info");
        ret += dispose(detailTable, "TournamentInfo.detailTable");
        ret += dispose(gameTable, "TournamentInfo.gameTable");
        ret += dispose(rankTable, "TournamentInfo.rankTable");
        return ret;
    }

    /**
     * Disposing on fade-out leaves the tables empty for the next fadeIn, while wasOnceLoaded keeps
     * the ids so that fadeIn can rebuild from cached data.
     */
    @Override
    public void fadeOut() {
        super.fadeOut();
        disposeActor();
    }

}

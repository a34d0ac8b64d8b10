/*
 * Shows a small menu panel with the top three of the day's ELO ranking or of the day's credits
 * ranking, one at a time. refresh registers a message receiver for actions 241 and 244 and
 * requests both lists; each arrival makes refreshTable rebuild the matching table, whose rows
 * addRankRow fills in on timer callbacks. showView fades the current title and table out and,
 * after a delay, fades the chosen pair in on the render thread. currentView records the visible
 * pair and decides which full hiscore list a click opens.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.LinkedList;

public class HiscoreElement extends SchnopsnActor {

    public static final int VIEW_NONE = 0;
    public static final int VIEW_ELO = 1;
    public static final int VIEW_CREDITS = 2;
    /**
     * Starts at -1 so that the constructor's showView(VIEW_NONE) differs from it and really runs,
     * hiding the titles, tables and background.
     */
    int currentView = -1;
    Image bg;


    private final SchnopsnLabel title;
    private final Table scoreTable;
    private final SchnopsnLabel titleCredits;
    private final Table scoreTableCredits;

    private boolean eloGotten = false;
    private boolean creditsGotten = false;


    private boolean visibleState = false;


    public HiscoreElement(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);

        SchnopsnLog.v("HiscoreElement created");

        // The actor takes its size from this background, so the titles and tables below are sized
        // and placed relative to it.
        bg = gameDelegate.getAssetManager().getNinePatchImage("png/ui/HomeScreen_HighScore_bg", Globals.WORLD_WIDTH * 29 / 100f, Globals.BOTTOM_BAR_HEIGHT * 8 / 4f, 0, 0, 0, 38);
        setSize(bg.getWidth(), bg.getHeight());

        title = gameDelegate.getAssetManager().getBigLabel(Globals.C_WHITE);
        title.setSize(getWidth(), getHeight() / 5f);
        title.setText("Top ELO 24h");
        title.setWrap(false);
        title.fontScaleWithRatio(.52f);
        title.layout();
        // Both titles share this spot, 16 units left of the horizontal centre at 90% of the
        // height; only their alpha decides which one is seen.
        title.setPosition(getWidthH() - 16, getHeight() * 9 / 10f, Align.center);
        addActor(title);

        titleCredits = gameDelegate.getAssetManager().getBigLabel(Globals.C_WHITE);
        titleCredits.setSize(getWidth(), getHeight() / 5f);
        titleCredits.setText("Top Credits 24h");
        titleCredits.setWrap(false);
        titleCredits.fontScaleWithRatio(.52f);
        titleCredits.layout();
        titleCredits.setPosition(getWidthH() - 16, getHeight() * 9 / 10f, Align.center);
        addActor(titleCredits);

        scoreTable = new Table();
        scoreTable.setSize(getWidth(), getHeight() * 4 / 5);
        scoreTable.setPosition(Globals.EXIT_PAD_X * 3 + 10, 10);
        addActor(scoreTable);
        scoreTableCredits = new Table();
        scoreTableCredits.setSize(getWidth(), getHeight() * 4 / 5);
        scoreTableCredits.setPosition(Globals.EXIT_PAD_X * 3 + 10, 10);
        addActor(scoreTableCredits);


        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.v("TABLE CLICKED");
                // Opens the full list for the view on screen; in VIEW_NONE a click does nothing.
                if (currentView == VIEW_CREDITS)
                    menuScreenDelegate.fadeInHiscore(XMPPRanking.CREDITS_DAY);
                if (currentView == VIEW_ELO)
                    menuScreenDelegate.fadeInHiscore(XMPPRanking.DAY);
            }
        });

        showView(VIEW_NONE);

        // Added at index 0 so the background is drawn below the titles and tables, because
        // children draw in their order.
        addActorAt(0, bg);

    }

    public void showView(int view) {

        SchnopsnLog.v("Showing View " + view + " current is " + currentView);

        // Fade-in length for the incoming title and table.
        float duration = 1.7f;
        if (view != currentView) {
            // Wait before fading in: 0.2s when nothing is shown, raised to 0.85s below when a
            // visible view first fades out for 0.85s, so the new pair appears only after the old
            // one is gone.
            float preDelay = 0.2f;

            // Hiding sets alpha to 0 at once rather than fading, and the background is hidden with
            // it.
            if (view == VIEW_NONE) {
                title.getColor().a = 0;
                titleCredits.getColor().a = 0;
                scoreTableCredits.getColor().a = 0;
                scoreTable.getColor().a = 0;
                bg.setVisible(false);
            } else {
                bg.setVisible(true);
            }

            if (currentView == VIEW_ELO) {
                scoreTable.addAction(Actions.fadeOut(.85f));
                title.addAction(Actions.fadeOut(.85f));
                preDelay = .85f;
            }
            if (currentView == VIEW_CREDITS) {
                scoreTableCredits.addAction(Actions.fadeOut(.85f));
                titleCredits.addAction(Actions.fadeOut(.85f));
                preDelay = .85f;
            }


            if (view == VIEW_ELO) {
                // The fade-in is posted with Gdx.app.postRunnable so the actor changes run on the
                // render thread.
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        SchnopsnLog.v("SHOWING ELO");
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                SchnopsnLog.v("SHOWING ELO RUNNABLE");
                                // The credits pair is forced to alpha 0 again, so only the ELO
                                // pair is seen even after a switch from VIEW_NONE or an unfinished
                                // fade-out.
                                titleCredits.getColor().a = 0;
                                scoreTableCredits.getColor().a = 0;

                                scoreTable.addAction(Actions.fadeIn(duration));
                                title.addAction(Actions.fadeIn(duration));
                            }
                        });
                    }
                }, preDelay);
            }


            if (view == VIEW_CREDITS) {
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        SchnopsnLog.v("SHOWING CREDITS");
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                SchnopsnLog.v("SHOWING CREDITS RUNNABLE");
                                // Same as the ELO branch, mirrored: the ELO pair is forced
                                // invisible before the credits pair fades in.
                                title.getColor().a = 0;
                                scoreTable.getColor().a = 0;

                                scoreTableCredits.addAction(Actions.fadeIn(duration));
                                titleCredits.addAction(Actions.fadeIn(duration));
                            }
                        });
                    }
                }, preDelay);
            }

            // Set right away, before the delayed fade-in runs; for example, switching from ELO to
            // credits fades the ELO pair out over 0.85s, then the credits pair fades in over 1.7s.
            currentView = view;

        }
    }


    /**
     * show(false) resets to VIEW_NONE; show(true) only records the flag and leaves the current
     * view as it is.
     */
    public void show(boolean bShow) {
        visibleState = bShow;
        if (!bShow)
            showView(VIEW_NONE);
    }

    // action 241: ELO day ranking, action 244: credits day ranking
    public void refreshTable(int action) {
        // Action 241 selects the ELO day list and its table, 244 the credits day list and its
        // table; any other action returns without changes.
        LinkedList<XMPPRanking> ranks = null;
        Table table = null;

        if (action == 241) {
            ranks = MessageReceiver.getInstance().getRankingLists().get(XMPPRanking.DAY);
            table = scoreTable;
        } else if (action == 244) {
            ranks = MessageReceiver.getInstance().getRankingLists().get(XMPPRanking.CREDITS_DAY);
            table = scoreTableCredits;
        } else {
            return;
        }

        // With a missing list or fewer than three entries the old rows stay as they are.
        if (ranks == null || ranks.size() < 3) return;

        SchnopsnLog.v("Ranks gotten:" + ranks.size());

        // Called with the same tag that addRankRow gives each ProfileImage, before the old rows
        // are removed by clear.
        dispose(table, "HiscoreElement" + action);
        table.clear();
        int start = 0;
        if (ranks.size() > 0) {
            XMPPRanking r = ranks.get(0);
            // If the first entry's rank is above 1, the rows start from index 1; with three
            // entries this shows only two rows, since the task skips indices past the end.
            if (r.getRank() > 1) {
                start = 1;
                SchnopsnLog.v("I am first, starting at 1");

            }
        }

        // Stagger row additions across frames
        final int startIndex = start;
        // The tasks use a copy so later changes to the shared list cannot shift the entries they
        // read.
        final LinkedList<XMPPRanking> ranksCopy = new LinkedList<>(ranks);
        final Table finalTable = table;
        final int finalAction = action;
        // Rows are scheduled at 0, 0.016 and 0.032s, about one frame apart, and are numbered 1 to
        // 3 by their slot, not by the rank stored in the entry.
        for (int i = 0; i < 3; i++) {
            final int rowIndex = i;
            final int rankIndex = startIndex + i;
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    if (rankIndex < ranksCopy.size()) {
                        addRankRow(finalTable, ranksCopy.get(rankIndex), rowIndex + 1, finalAction);
                    }
                }
            }, rowIndex * 0.016f);
        }
    }

    /**
     * Adds one table row: a "n." label, then a ProfileImage for the ranking's user with a name
     * label, padded to the left.
     */
    private void addRankRow(Table table, XMPPRanking ranking, int position, int action) {
        SchnopsnLabel pos = gameDelegate.getAssetManager().getBigLabel(Globals.C_WHITE);
        pos.fontScaleWithRatio(.48f);
        pos.setSize(getWidth() / 5, getHeight() / 5);
        pos.setText(position + ".");
        pos.setWrap(false);
        table.add(pos);

        ProfileImage profileImage = new ProfileImage(gameDelegate, null, 59, "HiscoreElement" + action);
        profileImage.addNameLabel(8, Globals.EXIT_PAD_X * 8 / 10f, Globals.F_SMALL, Globals.C_WHITE);
        profileImage.setWidth(getWidth());
        profileImage.setNameLimit(16);
        // The user is applied after the width and name limit are set, and the height is fixed at
        // 63 afterwards.
        profileImage.update(ranking.getUser());
        profileImage.setHeight(63);

        table.add(profileImage).padLeft(Globals.EXIT_PAD_X * 2);
        table.row();
    }

    public void refresh() {
        SchnopsnLog.v("REFRESHING HISCORE");
        // A new receiver is added on each refresh; it removes itself only after both 244 and 241
        // have been handled.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{244, 241};
            }

            @Override
            public String getReceiverName() {
                return "HiscoreElement";
            }

            @Override
            public void actionReceived(int action) {
                SchnopsnLog.v("HiscoreElement received " + action);
                if (action == 244) {
                    refreshTable(action);
                    creditsGotten = true;
                } else if (action == 241) {
                    refreshTable(action);
                    eloGotten = true;
                }
                SchnopsnLog.v("HiscoreElement done " + action);
                if (creditsGotten && eloGotten) {
                    SchnopsnLog.v("Both gotten, removing receiver!");
                    MessageReceiver.getInstance().removeActionReceiver(this);
                }
            }
        });
        // When the request call returns true, the credits table is rebuilt at once from the lists
        // MessageReceiver already holds, and the flag counts toward the receiver's removal.
        creditsGotten = MessageManager.getInstance().sendRankingListRequest(XMPPRanking.CREDITS_DAY, 200, false);
        if (creditsGotten)
            refreshTable(244);

        // The ELO list is requested the same way, with 200 as the second argument.
        eloGotten = MessageManager.getInstance().sendRankingListRequest(XMPPRanking.DAY, 200, false);
        if (eloGotten)
            refreshTable(241);
    }

}

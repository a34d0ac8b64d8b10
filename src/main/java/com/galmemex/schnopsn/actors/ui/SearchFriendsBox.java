/*
 * Lets the player search for users by name and send friend invitations to them. The search button
 * sends an offline user search tagged "friends" and shows a loading placeholder. One action
 * receiver, registered for reaction 220, turns each reply into a name-sorted table with an
 * add-friend button per row. Confirming an add sends the invitation and rebuilds the table from
 * `ua` without that user. The click handler and the receiver share `pendingSearches` and
 * `searchReceiver`, so overlapping searches use one receiver. `updateTable` pads short tables so
 * they fill the scroll pane.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowFormat;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowSorter;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchFriendsBox extends InviteFriendBox {


    /**
     * Placeholder row built by `showSpinner`, holding the "searching" label and the loading
     * animation; a new one is created on every call.
     */
    SchnopsnActor offlineSearch;
    ProfileImageListener profileImageListener;
    /**
     * Users from the most recent search reply; `removeLine` edits this list and rebuilds the table
     * from it, and it stays null until the first reply arrives.
     */
    List<XMPPUser> ua;
    Long tournamentId;
    /**
     * Non-null only while at least one search is unanswered, so a second click reuses the
     * registered receiver instead of adding another.
     */
    IMessageActionReceiver searchReceiver;
    /**
     * Number of searches sent but not yet answered by action 220; it goes up per click, down per
     * reply, and is clamped at zero.
     */
    int pendingSearches;


    public SearchFriendsBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate, ProfileImageListener profileImageListener) {
        super(gameDelegate, menuScreenDelegate, 1800, Globals.WORLD_EXTENDED_HEIGHT);
        scrollPane.setWidth(getWidth() * 9 / 10);
        scrollPane.setHeight(scrollPane.getHeight() + 160);


        scrollPane.setX(getWidth() / 20);
        scrollPane.setY(scrollPane.getY() + 65);

        schnopsnTextfield.setInitText(TranslationManager.translate("searchFriendPrompt"));
        this.profileImageListener = profileImageListener;

        info.setVisible(false);
        title.setText(TranslationManager.translate("searchFriendsText"));
        title.setAlignment(Align.left);

        schnopsnTextfield.setY(title.getY());

        // The field takes half the box width and is moved right by 30% of the width, beside the
        // left-aligned title.
        schnopsnTextfield.setSize(getWidth() * 0.5f, 110);
        schnopsnTextfield.setX(schnopsnTextfield.getX() + getWidth() * 0.3f);
        schnopsnTextfield.setVisible(true);

        float pad = 10;
        float y = 55;
        // The scroll pane fills the space between the bottom margin and the text field: with the
        // field at y 900, its height is 900 - 55 - 30 = 815, and it is centred horizontally with
        // its bottom at 65.
        scrollPane.setSize(1600, schnopsnTextfield.getY() - y - 3 * pad);
        scrollPane.setPosition(getWidthH(), y + pad, Align.bottom);


        Button search = getAssetManager().getButton("png/ui/button_friendCenter_search_up", "png/ui/button_friendCenter_search_down");

        search.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                SchnopsnLog.v("Caling Scearch");

                gameDelegate.hideKeyboard(true);

                // The query is the field's current text; the reply comes back asynchronously as
                // action 220.
                MessageManager.getInstance().sendOfflineUserSearch(schnopsnTextfield.getText(), "friends");

                showSpinner();

                // The count is raised before the early return, so a click while a receiver exists
                // still keeps that receiver alive for its reply. For example, two clicks give 2,
                // the first reply leaves 1, and the second reply unregisters the receiver.
                pendingSearches++;
                if (searchReceiver != null) {
                    return;
                }

                // One receiver is kept while searches are pending. It shows every result and
                // removes itself once all pending results are in.
                searchReceiver = new IMessageActionReceiver() {
                    @Override
                    public int[] getReactions() {
                        return new int[]{
                                220
                        };
                    }

                    @Override
                    public String getReceiverName() {
                        return "FriendSearch";
                    }

                    @Override
                    public void actionReceived(int action) {
                        if (action == 220) {
                            // A fresh list on each reply, so `removeLine` always works on the
                            // latest result.
                            ua = new ArrayList<>();

                            // The reply carries only ids; each user's details are fetched from the
                            // `MessageReceiver` cache.
                            for (Long id : MessageReceiver.getInstance().getOfflineUsers()) {
                                XMPPUser u = MessageReceiver.getInstance().getUserInfo(id);
                                SchnopsnLog.v(u.getName());
                                ua.add(u);
                            }
                            hideSpinner();
                            updateData(ua);
                            // Replies come in order, so the latest search's result is shown last.
                            // A reply that never comes only keeps this one receiver registered.
                            if (--pendingSearches <= 0) {
                                // The count is reset to zero so that an extra reply cannot leave
                                // it negative for later searches.
                                pendingSearches = 0;
                                MessageReceiver.getInstance().removeActionReceiver(this);
                                searchReceiver = null;
                            }
                        }
                    }
                };
                // Reached only by the first click of a batch of overlapping searches.
                MessageReceiver.getInstance().addActionReceiver(searchReceiver);


            }
        });

        alignToLeft(schnopsnTextfield, search, Globals.EXIT_PAD_X);

        addActor(search);


        // The base box's yes button is hidden, so searches start only from the search button.
        yesButton.setVisible(false);

    }

    /**
     * Only clears the table; callers rebuild it afterwards with `updateData`.
     */
    public void hideSpinner() {
        table.clear();
    }

    /**
     * Replaces the table content with an empty 600-high row followed by a 600-high row holding the
     * "searching" label and a centred loading animation, then scrolls to the end.
     */
    public void showSpinner() {
        table.clear();
        SchnopsnActor dummy = new SchnopsnActor(gameDelegate);

        dummy.setSize(getWidth(), 600f);
        offlineSearch = new SchnopsnActor(gameDelegate);
        offlineSearch.setSize(getWidth(), 600f);
        SchnopsnLabel offline = getAssetManager().getMediumLabel(Globals.C_DARK);
        offline.setSize(getWidth() - 200f, 100f);
        offline.setText("    " + TranslationManager.translate("serchFriendsSearching"));
        offlineSearch.addActor(offline);
        offlineSearch.addLoading(offlineSearch.getWidthH(), offlineSearch.getHeightH(), Align.center);
        offlineSearch.fadeInLoading();

        table.add(dummy).row();
        table.add(offlineSearch).row();

        scrollPane.setScrollPercentY(1f);
    }

    /**
     * Redefines the columns, sorts a copy of `users` by name (ignoring case) so the caller's list
     * keeps its order, and adds one row per user. Each row has the profile, last logon time, elo,
     * games played, badges and an add button. The rows are then rendered and the table is
     * re-padded.
     */
    public void updateData(List<XMPPUser> users) {


        table.clear();

        setupFriendsTable();

        List<XMPPUser> sortedFriendList = new ArrayList<>();
        sortedFriendList.addAll(users);
        Collections.sort(sortedFriendList, new Comparator<XMPPUser>() {
            @Override
            public int compare(XMPPUser o1, XMPPUser o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        for (final XMPPUser usr : sortedFriendList) {
            final Button button = gameDelegate.getAssetManager().getButton("png/ui/button_friend_up", "png/ui/button_friend_down");
            button.setPosition(getWidth() - 10, getHeight() / 2, Align.right);

            // Confirming sends the invitation for this user and rebuilds the table from `ua`
            // without them.
            InfoBoxListener friendListener = new InfoBoxListener() {
                @Override
                public void yes() {
                    MessageManager.getInstance().sendFriendInvitationRequest(usr.getId(), null);
                    removeLine(usr);
                    button.setVisible(false);
                }
            };


            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Shows a yes/no box with the user's name in the prompt; only the yes answer
                    // reaches `friendListener`.
                    menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtFriend"), TranslationManager.translate("friendPormt", usr.getName()), friendListener, "SearchFriends.button");
                }
            });

            SchnopsnTableRow r = new SchnopsnTableRow();
            r.addProfile("name", usr);
            r.addFormat("lastonline", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
            // Last logon is shown as day.month.year hour:minute.
            r.addString("lastonline", SchnopsnUtils.convertDateToFormat(usr.getDateLastLogonTime(), "dd.MM.yyyy HH:mm"));
            r.addFormat("elo", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
            r.addString("elo", String.valueOf(usr.getElo()));
            r.addFormat("played", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
            r.addString("played", String.valueOf(usr.getPlayed()));

            SchnopsnTableRowFormat rf = new SchnopsnTableRowFormat();
            // The badges column uses the extended badge format.
            rf.setExtendedBadge(true);
            r.addFormat("badges", rf);
            r.addBadge("badges", usr);
            r.addButton("button", button);
            table.addRow(r);

        }

        // Rows are rendered only once all of them are added.
        table.renderRows();

        updateTable();
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        // The table is re-padded after the base fade-in, for whatever content is already shown.
        updateTable();
        SchnopsnLog.logScreen("SEARCH_FRIENDS_BOX");
    }

    @Override
    public int disposeActor() {
        int ret = 0;
        return ret;
    }

    /**
     * Clears the columns and defines six of them, whose width fractions add to 1.00 (0.42 + 0.15 +
     * 0.08 + 0.08 + 0.2 + 0.07). The keys "name", "lastonline", "elo", "played", "badges" and
     * "button" must match the keys `updateData` uses for each row.
     */
    public void setupFriendsTable() {
        table.clearTable();

        table.setProfileImageListener(profileImageListener);

        // name column
        table.addColumn(TranslationManager.translate("txtName"), "name", 0.42f, Align.center, Globals.F_VERY_SMALL_SHADOW)
                .makeSortable(SchnopsnTableRowSorter.SortType.ALPHANUMERIC_CASE_INSENSITIVE);

        // last Online column
        table.addColumn(TranslationManager.translate("txtLastOnline"), "lastonline", 0.15f)
                .makeSortable(SchnopsnTableRowSorter.SortType.DATE)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        // elo column
        table.addColumn(TranslationManager.translate("txtElo"), "elo", 0.08f)
                .makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        // games played column
        table.addColumn(TranslationManager.translate("txtGamesPlayed"), "played", 0.08f)
                .makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        // badges column
        table.addColumn("", "badges",
                0.2f);
        table.addColumn("", "button", 0.07f);
        table.addHeading();

    }

    /**
     * Sums the heights of the table's children. If they are shorter than the scroll pane, the
     * difference becomes bottom padding and vertical scrolling is turned off; otherwise the
     * padding is 0 and scrolling is on. For example, a pane of 800 with content of 500 gets
     * padding 300 and no scrolling, while content of 1000 gets padding 0 and scrolling. The view
     * then scrolls back to the top.
     */
    protected void updateTable() {

        float h = 0;
        for (Actor actor : this.table.getChildren()) {
            h += actor.getHeight();
        }
        float restHeight = Math.max(0, scrollPane.getHeight() - h);
        if (restHeight > 0) {
            scrollPane.setScrollingDisabled(true, true);
        } else {
            scrollPane.setScrollingDisabled(true, false);
        }
        this.table.padBottom(restHeight);
        scrollPane.setScrollY(0);
    }

    /**
     * Removes the entry matching the user's id from `ua` (the last match if there are several) and
     * rebuilds the table. It relies on `ua` holding the list the rows were built from.
     */
    private void removeLine(XMPPUser u) {
        XMPPUser toRemove = null;
        for (XMPPUser ux : ua) {
            if (u.getId() == ux.getId()) {
                toRemove = ux;
            }
        }

        if (toRemove != null) {
            ua.remove(toRemove);
        }

        updateData(ua);

    }

}

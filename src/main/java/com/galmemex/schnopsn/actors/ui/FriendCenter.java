/*
 * Shows a two-tab panel listing the player's friends and ignored users, with header buttons that
 * open a friend search box, a friend-code entry box or a share-link flow. Each time the panel
 * opens, fadeIn clears both tables, asks the server for the friends list and builds rows at once
 * if a list is already cached. A message receiver rebuilds the tables on action codes 50 and 20
 * and refreshes rows on 920. Rows go into LazyTables as fixed-size placeholders, and getElement
 * builds the real row on demand. While the panel is visible, act reports the ids of visible rows
 * to RealtimeManager's "friends" presence watch, and fadeOut empties that watch.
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
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.IUserUpdateReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.InviteTracking;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FriendCenter extends Info {

    private SchnopsnLabel title;
    private LazyTable ignoreTable;
    private LazyTable friendsTable;

    private CreditButtonListener creditButtonListener;
    /**
     * True once initTables has filled the tables; later rebuilds must clear first or rows would be
     * added twice. fadeIn resets it because it has already cleared.
     */
    private boolean wasOnceSetup = false;
    /**
     * Set when the player confirms an unfriend or unignore and the wait box is shown; the next
     * initTables closes that wait box and resets the flag.
     */
    private boolean waitForDelete = false;
    SearchFriendsBox fbox;
    FriendCodeBox codeBox;

    List<IUserUpdateReceiver> userUpdateRecievers = new ArrayList<>();
    /**
     * Seconds since the last presence update; act sends an update only after at least 0.2 s have
     * built up.
     */
    private float presenceElapsed;

    /**
     * Builds a share link for the player's friendship code through the platform game listener,
     * using the player's own id and name from MessageReceiver.
     */
    public void makeFriendLink() {
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        String uid = String.valueOf(me.getId());
        String username = me.getName();

        Map<String, String> passthroughParams = new HashMap<>();
        // The link carries the friendship code and the player's id as passthrough parameters.
        passthroughParams.put("friendCode", SchnopsnSettingsData.getInstance().getFriendshipCode());
        passthroughParams.put("friendBy", String.valueOf(me.getId()));

        // Prepare share data for dynamic sharing
        String title = TranslationManager.translate("makeFriendLinkTitle");
        String message = TranslationManager.translate("makeFriendLinkText", SchnopsnSettingsData.getInstance().getFriendshipCode(), username);
        // The invite source and the share-opened event are recorded before the link is requested.
        InviteTracking.setNextSource("friends", null);
        InviteTracking.shareOpened("friend", null);

        // Call the dynamic link creation
        gameDelegate.getGameListener().createDynamicShareLink(
            SchnopsnSettingsData.getInstance().getInviteFriendLink(),
            uid,
            username,
            passthroughParams,
            title,
            message,
                null
        );
    }


    public FriendCenter(GameDelegate gameDelegate, CreditButtonListener creditButtonListener, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);
        this.creditButtonListener = creditButtonListener;

        // The header starts empty; updateTableAndTitle sets it each time a tab is chosen.
        title = initMiddleHeaderLabel("");
        ignoreTable = new LazyTable();
        friendsTable = new LazyTable();

        //Friends Button
        tabBar.addButton("png/ui/tab_friendCenter_friends_up", "png/ui/tab_friendCenter_friends_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateFriendTable();
            }
        });

        //Ignore Button
        tabBar.addButton("png/ui/tab_friendCenter_ignore_up", "png/ui/tab_friendCenter_ignore_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateIgnoreTable();
            }
        });


        //Search Button
        Button search = getAssetManager().getButton("png/ui/button_friendCenter_search_up", "png/ui/button_friendCenter_search_down");
        search.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fbox.fadeIn();
            }
        });
        // All three header buttons start at the same spot, and alignToRight then chains them off
        // one another: exit, search, friendcode, then sharecode.
        search.setPosition(getWidthH() - Globals.EXIT_PAD_X / 2, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
        alignToRight(search, exit, Globals.EXIT_PAD_X);

        //Friendcode button
        Button friendcode = getAssetManager().getButton("png/ui/button_friendCenter_friendcode_up", "png/ui/button_friendCenter_friendcode_down");
        friendcode.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                codeBox.fadeIn();
            }
        });
        friendcode.setPosition(getWidthH() - Globals.EXIT_PAD_X / 2, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
        alignToRight(friendcode, search, Globals.EXIT_PAD_X);

        Button sharecode = getAssetManager().getButton("png/ui/button_friendCenter_sharefriend_up", "png/ui/button_friendCenter_sharefriend_down");
        sharecode.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                makeFriendLink();
            }
        });
        sharecode.setPosition(getWidthH() - Globals.EXIT_PAD_X / 2, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
        // The share button gets twice the usual gap from the friend-code button.
        alignToRight(sharecode, friendcode, Globals.EXIT_PAD_X * 2);

        addActor(sharecode);
        addActor(friendcode);
        addActor(search);



        SchnopsnLabel friendCodeLabel = getAssetManager().getSmallLabel(Globals.C_VERY_DARK);
        friendCodeLabel.setText(TranslationManager.translate("friendCode"));
        friendCodeLabel.setAlignment(Align.right);
        alignToRight(friendCodeLabel, sharecode, Globals.EXIT_PAD_X);
        // The "friend code" caption is moved up by 25 after alignment, and the code value below it
        // is positioned relative to the caption.
        friendCodeLabel.setY(friendCodeLabel.getY()+25);

        addActor(friendCodeLabel);

        SchnopsnLabel friendCodeLabel2 = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
        friendCodeLabel2.setText(SchnopsnSettingsData.getInstance().getFriendshipCode());
        friendCodeLabel2.setAlignment(Align.right);
        alignToTop(friendCodeLabel, friendCodeLabel2, 5 * Globals.EXIT_PAD_X / 2);

        addActor(friendCodeLabel2);






        // The search and code boxes are created once and reused; the header buttons only call
        // fadeIn on them.
        fbox = new SearchFriendsBox(gameDelegate, menuScreenDelegate, profileImageListener) {
            @Override
            public void exitDone() {
                SchnopsnLog.v("Search Friends done");
            }
        };
        fbox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(fbox);

        codeBox = new FriendCodeBox(gameDelegate) {
            @Override
            public void onLoading() {
                super.onLoading();
            }
        };
        codeBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(codeBox);

        // Codes 50 and 20 both rebuild the tables from MessageReceiver's current lists and then
        // refresh mounted rows; 920 only refreshes the rows already mounted.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{
                        50,
                        20,
                        920
                };
            }

            @Override
            public String getReceiverName() {
                return "FriendCenter";
            }

            @Override
            public void actionReceived(int action) {
                if(action == 920)
                    updateUsers();
                if (action == 50) {
                    initTables();
                    updateUsers();
                }
                if (action == 20){
                    initTables();
                    updateUsers();
                }
            }
        });
        arrangeButtons();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        presenceElapsed += delta;
        if(presenceElapsed < 0.2f)
            return;
        presenceElapsed = 0;
        Set<Long> ids = new HashSet<>();
        boolean visible = isVisible();
        Actor parent = getParent();
        // isVisible reflects only an actor's own flag, so each ancestor is checked to tell whether
        // the panel is actually on screen.
        while(parent != null){
            visible &= parent.isVisible();
            parent = parent.getParent();
        }
        // The scroll pane holds whichever table updateTable last set, so its type is checked
        // before asking for visible keys.
        if(visible && scrollPane.getWidget() instanceof LazyTable)
            ((LazyTable) scrollPane.getWidget()).visibleKeys(ids);
        RealtimeManager.getInstance().setPresenceWatch("friends", ids);
    }

    /**
     * Only rows the LazyTables have already mounted are notified; rows not yet mounted are built
     * later by getElement from their captured user.
     */
    private void updateUsers() {
        SchnopsnLog.v("FC: Updating " + userUpdateRecievers.size() + " Users");
        friendsTable.visitMounted(actor -> {
            if(actor instanceof IUserUpdateReceiver)
                ((IUserUpdateReceiver)actor).userUpdated();
        });
        ignoreTable.visitMounted(actor -> {
            if(actor instanceof IUserUpdateReceiver)
                ((IUserUpdateReceiver)actor).userUpdated();
        });
    }

    /**
     * Rebuilds both lists from MessageReceiver's cached friend and ignore users, shows empty-state
     * text for an empty list, reports the friend count to the menu delegate, and hides the loading
     * indicator that fadeIn started.
     */
    private void initTables() {
        SchnopsnLog.v("FC: initTables");
        if (waitForDelete) {
            waitForDelete = false;
            menuScreenDelegate.getWaitBox().fadeOut();
        }

        // The first call after fadeIn skips clearing because fadeIn has just cleared.
        if (wasOnceSetup) {
            clearTable();
        }
        wasOnceSetup = true;

        List<XMPPUser> friendsList = MessageReceiver.getInstance().getFriendsXMPPUsers();
        for (XMPPUser user : friendsList) {
            // Each placeholder is keyed by user id. Its size (width minus padElement,
            // ELEMENT_HEIGHT + 20) must match the group size set in getElement, or mounted rows
            // would not fit their slots.
            friendsTable.addLazy(getWidth() - padElement, Globals.ELEMENT_HEIGHT + 20, user.getId(), () -> getElement(user, true)).row();
        }

        List<XMPPUser> ignoreList = MessageReceiver.getInstance().getIgnoreXMPPUsers();
        for (XMPPUser user : ignoreList) {
            ignoreTable.addLazy(getWidth() - padElement, Globals.ELEMENT_HEIGHT + 20, user.getId(), () -> getElement(user, false)).row();
        }
        layoutTable(friendsTable);
        layoutTable(ignoreTable);

        if (menuScreenDelegate != null)
            menuScreenDelegate.friendsListShown(friendsList.size());

        if (friendsList.size() == 0)
            emptyText(friendsTable, TranslationManager.translate("friendCenterEmtpyTitle"), TranslationManager.translate("friendCenterEmtpyExplanation"));

        if (ignoreList.size() == 0)
            emptyText(ignoreTable, TranslationManager.translate("ignoreListEmptyTitle"), TranslationManager.translate("ignoreListEmptyExplanation"));

        // Ends the loading indicator started by fadeIn(boolean).
        fadeOutLoading();
    }

    /**
     * Sets the header text and makes the given table the shown content.
     */
    public void updateTableAndTitle(Table table, String titleText) {
        title.setText(titleText);

        updateTable(table);
    }


    /**
     * Builds one list row. Column widths are fractions of the row width w: 5% picture, 26% name,
     * 8% Elo, 19% achievements, then badges at 10% for friends or 24% for ignored users. With w =
     * 1000 that is 50, 260, 80, 190, then 100 or 240. Friends also get a credit button, a chat
     * button and an unfriend button; ignored users get one undo-block button.
     */
    public SchnopsnActor getElement(XMPPUser user, boolean isFriend) {

        SchnopsnActor group = new SchnopsnActor(gameDelegate);
        group.setSize(getWidth() - padElement, Globals.ELEMENT_HEIGHT + 20);
        group.setUserObject(user.getId());

        Table table = new Table();
        table.setSize(group.getWidth(), Globals.BAR_HEIGHT);

        float w = table.getWidth();

        // image
        ProfileImage profileImage = new ProfileImage(gameDelegate, profileImageListener, (int) (w * 0.05f), "FriendCenter.getElement");
        profileImage.initNameLabelSmall();

        // add XMPP User
        profileImage.update(user);

        table.add(profileImage);
        table.add(profileImage.getLabel()).size(w * 0.26f, Globals.BAR_HEIGHT).padLeft(w * 0.01f);
        table.add(getAssetManager().getAlignLabel("" + user.getElo(), Align.center, Globals.F_SMALL_SHADOW)).size(w * 0.08f, Globals.BAR_HEIGHT);
        AchievementSet achievementSet = new AchievementSet(Achievement.TINY, gameDelegate, menuScreenDelegate);
        achievementSet.update(user);
        table.add(achievementSet).size(w * 0.19f, Globals.BAR_HEIGHT).padLeft(w * 0.01f);

        Table subTable = new Table();
        Badge statusBadge = new Badge(gameDelegate, 3, user);
        subTable.add(new Badge(gameDelegate, 2, user)).pad(20);
        subTable.add(statusBadge).pad(20);


        // mail is set only for friends, and that choice decides the button padding further down.
        Button mail = null;
        Actor button;
        if (isFriend) {
            button = new CreditButton(gameDelegate, creditButtonListener);
            ((CreditButton) button).update(user);
            mail = getAssetManager().getButton("png/ui/button_home_chat_up", "png/ui/button_home_chat_down");
            mail.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    menuScreenDelegate.switchToChat(user);
                }
            });
            table.add(subTable).size(w * 0.10f);

        } else {
            button = getAssetManager().getButton("png/ui/button_undoblock_up", "png/ui/button_undoblock_down");
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtUnIgnore"), TranslationManager.translate("unignoreOpponentText", user.getName()), new InfoBoxListener() {
                        @Override
                        public void yes() {
                            // After confirmation the request is sent and a wait box is shown;
                            // waitForDelete lets the next initTables close that box.
                            MessageManager.getInstance().sendRemoveIgnore(user.getId());
                            menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyRemoveUser"));
                            waitForDelete = true;
                        }
                    }, "FriendCenter.unignore");
                }
            });
            table.add(subTable).size(w * 0.24f);

        }
        // With a chat button, the action button and chat button sit close together; the lone
        // undo-block button is pushed 180 to the right instead.
        if (mail != null) {
            table.add(button).padRight(20f);
            table.add(mail).padRight(10f);
        } else {
            table.add(button).padLeft(180f);
        }
        if (isFriend) {
            Button unfriendButton = getAssetManager().getButton("png/ui/button_unfriend_up", "png/ui/button_unfriend_down");
            table.add(unfriendButton).padLeft(10f);

            unfriendButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("ingamemenuViewTextUnfriend"), TranslationManager.translate("unfriendText", user.getName()), new InfoBoxListener() {
                        @Override
                        public void yes() {
                            // The same wait-box handshake as for unignore: initTables closes the
                            // box once the tables are rebuilt.
                            MessageManager.getInstance().sendFriendRemoveRequest(user.getId());
                            menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyRemoveUser"));
                            waitForDelete = true;
                        }
                    }, "FriendCenter.unfriend");
                }
            });
        }

        group.addActor(table);
        // The content table is left-aligned and vertically centred in the row group.
        table.setPosition(0f, group.getHeight() / 2f, Align.left);

        // A 2-pixel divider the full width of the row is added at the group's origin.
        Image line = getAssetManager().getBoxRect(group.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);
        group.addActor(line);

        return group;
    }

    public void updateFriendTable() {
        updateTableAndTitle(friendsTable, TranslationManager.translate("txtFriendsList"));
    }

    public void updateIgnoreTable() {
        updateTableAndTitle(ignoreTable, TranslationManager.translate("txtHeadlineIgnoreList"));
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        fadeIn(true);
    }

    /**
     * The order matters. Old rows are disposed, both flags are reset and loading is shown before
     * the friends-list request goes out. Any cached list is built at once, and a later action 50
     * or 20 rebuilds again, with clearing, because wasOnceSetup is then true.
     */
    private void fadeIn(boolean isFirstTab) {
        clearTable();
        wasOnceSetup = false;
        waitForDelete = false;
        fadeInLoading();
        MessageManager.getInstance().sendFriendsListRequest(SchnopsnSettingsData.getInstance().getServerUserID(), 0);
        if (MessageReceiver.getInstance().getFriendlist() != null)
            initTables();
        // The friends table is shown even when it is still empty or loading.
        updateFriendTable();

        if(isFirstTab)
            tabBar.activateFirst(-1);
    }

    /**
     * Rows are disposed before the tables are cleared.
     */
    private void clearTable() {
        dispose(ignoreTable, "FriendCenter.ignoreTable");
        dispose(friendsTable, "FriendCenter.friendsTable");
        userUpdateRecievers.clear();
        ignoreTable.clear();
        friendsTable.clear();
    }

    @Override
    public void fadeOut() {
        // The presence watch is emptied first so no friends stay watched after the panel closes;
        // the idle ad request and row cleanup follow the fade-out.
        RealtimeManager.getInstance().setPresenceWatch("friends", Collections.emptySet());
        super.fadeOut();
        InterstitialManager.getInstance().showIdleAd("FRIENDS_BACK");
        clearTable();
    }
}

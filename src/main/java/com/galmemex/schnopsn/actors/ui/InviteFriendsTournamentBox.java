/*
 * Turns the invite box into a tournament invitation list: the subtitle and text field are hidden
 * and the scroll pane is enlarged. Each fadeIn rebuilds the table from the receiver's friend list,
 * sorted by name ignoring case, adding one lazily created row per friend keyed by user id. Check
 * buttons in FriendsScrollElement write the selection into selectedUsersById; that map outlives
 * the row contents, so a row recreated after scrolling gets its check state back. Pressing yes
 * sends the selected ids for tournamentId, falling back to the receiver's last created tournament,
 * and queues a confirmation whose listener closes the box.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class InviteFriendsTournamentBox extends InviteFriendBox {

    /**
     * Insertion order is kept, so invite ids are sent in the order friends were first checked; id
     * keys prevent duplicates when a friend is toggled repeatedly.
     */
    private final LinkedHashMap<Long, XMPPUser> selectedUsersById = new LinkedHashMap<>();
    /**
     * Null until setTournamentId is called or clickedSend fills it from the last created
     * tournament.
     */
    Long tournamentId;

    public InviteFriendsTournamentBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, menuScreenDelegate, 1300, Globals.WORLD_EXTENDED_HEIGHT);

        // Width is 90% of the box and x is 5%, which centres it: with width 1300 the pane is 1170
        // wide at x 65.
        scrollPane.setWidth(getWidth() * 9f / 10f);
        // Height grows by 160 and Y moves up 65, so the top edge rises by 225 while the bottom
        // rises by 65.
        scrollPane.setHeight(scrollPane.getHeight() + 160);
        scrollPane.setX(getWidth() / 20f);
        scrollPane.setY(scrollPane.getY() + 65);

        info.setVisible(false);
        title.setText(TranslationManager.translate("createTournamentInviteFriendText"));
        schnopsnTextfield.setVisible(false);
    }

    @Override
    public void fadeIn() {
        super.fadeIn();

        // Each opening starts with no friend selected.
        selectedUsersById.clear();

        table.clear();


        List<XMPPUser> friendList = MessageReceiver.getInstance().getFriendsXMPPUsers();
        // The sort runs on a copy so the receiver's list is not reordered; compareToIgnoreCase
        // puts "anna" before "Bert".
        List<XMPPUser> sortedFriendList = new ArrayList<>();
        sortedFriendList.addAll(friendList);
        Collections.sort(sortedFriendList, new Comparator<XMPPUser>() {
            @Override
            public int compare(XMPPUser o1, XMPPUser o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        for (XMPPUser usr : sortedFriendList) {
            addUser(usr);
        }

        updateTable();
    }

    @Override
    public int disposeActor() {
        table.releaseAll();
        return 0;
    }

    private void addUser(final XMPPUser user) {
        // Row width and estimated height match FriendsScrollElement's own size, and the user id is
        // the row key.
        table.addLazy(scrollPane.getWidth(), Globals.BAR_HEIGHT + 20,
                user.getId(),
                () -> {
                    FriendsScrollElement element = new FriendsScrollElement(gameDelegate);
                    // The user is set before setChecked because setChecked fires the
                    // ChangeListener; re-putting an id that is already present does not change the
                    // LinkedHashMap order.
                    element.updateUser(user);
                    element.button.setChecked(selectedUsersById.containsKey(user.getId()));
                    return element;
                }).row();
    }

    @Override
    public void typedTextfield() {
        // The table layout is recomputed after each keystroke.
        super.typedTextfield();

        updateTable();
    }

    /**
     * Pads the table bottom so it always fills the pane and turns vertical scrolling off when
     * nothing overflows. For example, with a 600-high pane and 450 of rows, the padding is 150 and
     * scrolling is disabled; with 800 of rows, the padding is 0 and vertical scrolling is enabled.
     * Horizontal scrolling stays disabled either way.
     */
    protected void updateTable() {

        // Padding from an earlier call is subtracted so it is not counted as content again.
        float h = table.getPrefHeight() - table.getPadBottom();
        float restHeight = Math.max(0, scrollPane.getHeight() - h);

        if (restHeight > 0)
            scrollPane.setScrollingDisabled(true, true);
        else
            scrollPane.setScrollingDisabled(true, false);

        table.padBottom(restHeight);

        // The list is shown from the top after every rebuild.
        scrollPane.setScrollY(0);
    }

    @Override
    public void clickedSend() {

        // The ids are copied in the order friends were selected.
        ArrayList<Long> invites = new ArrayList<>(selectedUsersById.keySet());
        if (tournamentId == null) {
            tournamentId = MessageReceiver.getInstance().getLastCreatedTournamentId();
        }

        MessageManager.getInstance().sendTournamentInvite(tournamentId, invites);

        // Confirming this message runs exitListener, which closes the box and calls exitDone.
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(
                TranslationManager.translate("btnInviteFriend"),
                TranslationManager.translate("inviteSent"),
                exitListener,
                "InviteFriends.inviteSent");
    }

    /**
     * One friend row: a profile image with a name label on the left, a check button on the right
     * and a 2-unit line; toggling the button adds or removes the user in selectedUsersById.
     */
    private class FriendsScrollElement extends SchnopsnActor {

        XMPPUser user;
        Button button;
        ProfileImage profileImage;

        public FriendsScrollElement(GameDelegate gameDelegate) {
            super(gameDelegate);

            setSize(InviteFriendsTournamentBox.this.scrollPane.getWidth(), Globals.BAR_HEIGHT + 20);

            // Created without a user; updateUser supplies one after construction.
            profileImage = new ProfileImage(gameDelegate, null, (int) Globals.BAR_HEIGHT, "InviteFriendsTournament.FriendsScrollElement");
            profileImage.addNameLabel(Align.left, 10, Globals.F_SMALL, Globals.C_DARK);
            profileImage.setPosition(10, getHeight() / 2, Align.left);

            button = gameDelegate.getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
            button.setPosition(getWidth() - 10, getHeight() / 2, Align.right);

            button.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Change events that arrive before updateUser has set a user are ignored.
                    if (user == null) return;

                    if (button.isChecked()) {
                        selectedUsersById.put(user.getId(), user);

                    } else {
                        selectedUsersById.remove(user.getId());
                    }
                }
            });

            Image line = getAssetManager().getBoxRect(getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);

            addActor(profileImage);
            addActor(button);
            addActor(line);

            // Clicking the picture or name toggles the button, which fires its ChangeListener and
            // so updates the selection.
            profileImage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    button.setChecked(!button.isChecked());
                }
            });
        }

        public void updateUser(XMPPUser user) {
            this.user = user;
            profileImage.update(user);
        }

        public ProfileImage getProfileImage() {
            return profileImage;
        }

        public XMPPUser getUser() {
            return user;
        }

        public boolean isChecked() {
            return button.isChecked();
        }
    }

    /**
     * An explicit id takes precedence over the last-created-tournament fallback in clickedSend.
     */
    public void setTournamentId(Long tournamentId) {
        this.tournamentId = tournamentId;
    }
}

/*
 * Lets the player pick friends to add to a group chat. `fadeIn(existingMembers)` clears the
 * selection and lists, sorted by name, the friends who have group chat available and are not
 * already members, each as a lazily built row. The add button on a row toggles that user in
 * `selectedUsersById`, the map shared by all rows. `clickedSend` passes the selected users to the
 * listener, if one is set and the selection is not empty, and always closes the box.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class SelectGroupChatMembersBox extends InviteFriendBox {
    private GroupChatMembersSelectionListener selectionListener;
    /**
     * Keyed by user id, so each user is selected at most once; insertion order is the order of
     * selection, and that is the order handed to the listener.
     */
    private final LinkedHashMap<Long, XMPPUser> selectedUsersById = new LinkedHashMap<>();
    /**
     * Users to leave out of the list; null means nobody is excluded.
     */
    private List<XMPPUser> existingMembers;

    public SelectGroupChatMembersBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, menuScreenDelegate, 1300, Globals.WORLD_EXTENDED_HEIGHT);
        scrollPane.setWidth(getWidth() * 9 / 10);
        scrollPane.setHeight(scrollPane.getHeight() + 160);
        scrollPane.setX(getWidth() / 20);
        scrollPane.setY(scrollPane.getY() + 65);

        info.setVisible(false);
        title.setText(TranslationManager.translate("textTitleSelectGroupMembers"));
        // The text field is hidden, so there is no typed filtering here.
        schnopsnTextfield.setVisible(false);
    }

    public void setSelectionListener(GroupChatMembersSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void fadeIn() {
        // Without a member list, every friend with group chat available is offered.
        fadeIn(null);
    }

    public void fadeIn(List<XMPPUser> existingMembers) {
        this.existingMembers = existingMembers;
        super.fadeIn();
        // Selection and rows are reset on every opening, so earlier choices do not carry over.
        selectedUsersById.clear();
        table.clear();

        List<XMPPUser> friendList = MessageReceiver.getInstance().getFriendsXMPPUsers();
        List<XMPPUser> sortedFriendList = new ArrayList<>();
        sortedFriendList.addAll(friendList);
        Collections.sort(sortedFriendList, new Comparator<XMPPUser>() {
            @Override
            public int compare(XMPPUser o1, XMPPUser o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        for (XMPPUser friend : sortedFriendList) {
            // Friends without group chat available are never listed.
            if (!friend.isGroupChatAvailable()) {
                continue;
            }
            boolean isAlreadyMember = false;
            if (this.existingMembers != null) {
                for (XMPPUser member : this.existingMembers) {
                    if (member.getId() == friend.getId()) {
                        isAlreadyMember = true;
                        break;
                    }
                }
            }
            if (!isAlreadyMember) {
                addUser(friend);
            }
        }
        updateTable();
    }


    @Override
    public int disposeActor() {
        // Frees the lazily built rows.
        table.releaseAll();
        return 0;
    }

    private void addUser(final XMPPUser user) {
        // Registers a row of fixed size under the user's id, with a factory that builds the
        // element only when needed. The factory reads `selectedUsersById`, so a row that is built
        // again shows the current selection.
        table.addLazy(scrollPane.getWidth(), Globals.BAR_HEIGHT + 20, user.getId(), () -> {
            FriendsScrollElement element = new FriendsScrollElement(gameDelegate);
            element.updateUser(user);
            element.button.setChecked(selectedUsersById.containsKey(user.getId()));
            element.selected = selectedUsersById.containsKey(user.getId());
            element.acceptIcon.setVisible(element.selected);
            return element;
        }).row();
    }

    @Override
    public void typedTextfield() {
        super.typedTextfield();
        updateTable();
    }

    protected void updateTable() {
        // The current bottom padding is subtracted so that earlier padding is not counted as
        // content. For example, a pane of 900 with a preferred height of 700 that includes padding
        // 200 gives content 500 and new padding 400.
        float h = this.table.getPrefHeight() - this.table.getPadBottom();
        float restHeight = Math.max(0, scrollPane.getHeight() - h);
        if (restHeight > 0) {
            scrollPane.setScrollingDisabled(true, true);
        } else {
            scrollPane.setScrollingDisabled(true, false);
        }
        this.table.padBottom(restHeight);
        scrollPane.setScrollY(0);
    }

    @Override
    public void clickedSend() {
        ArrayList<XMPPUser> selectedUsers = new ArrayList<>(selectedUsersById.values());
        // The listener is not called when nothing is selected or no listener is set, but the box
        // closes either way.
        if (selectionListener != null && !selectedUsers.isEmpty()) {
            selectionListener.onMembersSelected(selectedUsers);
        }
        fadeOut();
    }

    public interface GroupChatMembersSelectionListener {
        void onMembersSelected(List<XMPPUser> users);
    }

    /**
     * One friend row: the profile image with the name on the left, the add button on the right,
     * the accept icon just left of the button, and a 2-pixel separator line.
     */
    private class FriendsScrollElement extends SchnopsnActor {
        XMPPUser user;
        Button button;
        ProfileImage profileImage;
        Image acceptIcon;
        boolean selected;

        public FriendsScrollElement(GameDelegate gameDelegate) {
            super(gameDelegate);
            setSize(scrollPane.getWidth(), Globals.BAR_HEIGHT + 20);
            selected = false;

            profileImage = new ProfileImage(gameDelegate, null, (int) Globals.BAR_HEIGHT, "SelectGroupMembers.FriendsScrollElement");
            profileImage.addNameLabel(Align.left, 10, Globals.F_SMALL, Globals.C_DARK);
            profileImage.setPosition(10, getHeight() / 2, Align.left);

            button = gameDelegate.getAssetManager().getButton("png/ui/button_very_small_add_up", "png/ui/button_very_small_add_down", "png/ui/button_very_small_add_down");
            float buttonSize = 100;
            button.setSize(buttonSize, buttonSize);
            button.setPosition(getWidth() - 20, getHeight() / 2, Align.right);

            acceptIcon = getAssetManager().getImage("png/ui/accept");
            acceptIcon.setSize(buttonSize, buttonSize);
            // The icon's right edge is 10 left of the button's left edge.
            acceptIcon.setPosition(button.getX() - 10, getHeight() / 2, Align.right);
            acceptIcon.setVisible(false);

            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    toggleSelection();
                }
            });

            Image line = getAssetManager().getBoxRect(getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);

            addActor(profileImage);
            addActor(acceptIcon);
            addActor(button);
            addActor(line);
        }

        /**
         * Flips this row's state, adds or removes its user by id in the shared map, and keeps the
         * button and icon in step. `updateUser` must have set `user` first, which the row factory
         * does before any click.
         */
        private void toggleSelection() {
            selected = !selected;
            if (selected) {
                selectedUsersById.put(user.getId(), user);
            } else {
                selectedUsersById.remove(user.getId());
            }
            button.setChecked(selected);
            acceptIcon.setVisible(selected);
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

        public boolean isSelected() {
            return selected;
        }
    }
}

/*
 * Shows the members of one group chat as a scrollable list with per-member role badges and action
 * buttons. It reuses the invite box's scroll pane and table, but hides its info, title and text
 * field. fadeIn or updateConversation stores the conversation, and refreshMemberList then rebuilds
 * the rows: a header with the member count and an add button, then one row per sorted member. Each
 * row's buttons depend on the viewer's and the member's roles. Clicks are forwarded to a
 * GroupChatSettingsListener and then either close the box or rebuild the list. A nested selection
 * box collects new members and reports them through onAddMembers.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.GroupChatConversation;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class GroupChatSettingsBox extends InviteFriendBox {

    /**
     * Read by refreshMemberList and by both nested row classes when they work out roles and
     * permissions, so it must be set before rows are built; fadeIn and updateConversation replace
     * it.
     */
    private GroupChatConversation groupChatConversation;
    private GroupChatSettingsListener settingsListener;
    /**
     * Holds the rows built by the last refresh so disposeActor can reach them; it is cleared
     * together with the table at each refresh.
     */
    private LinkedList<MemberScrollElement> memberScrollElements;
    private ProfileImageListener profileImageListener;
    private SelectGroupChatMembersBox selectGroupChatMembersBox;

    public GroupChatSettingsBox(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, menuScreenDelegate, 1300, Globals.WORLD_EXTENDED_HEIGHT);

        this.profileImageListener = profileImageListener;
        // The pane is nine tenths of the box width and centred by an x of one twentieth: with
        // width 1300 it is 1170 wide at x 65. It is also made 295 taller and raised by 60.
        scrollPane.setWidth(getWidth() * 9 / 10);
        scrollPane.setHeight(scrollPane.getHeight() + 295);
        scrollPane.setX(getWidth() / 20);
        scrollPane.setY(scrollPane.getY() + 60);
        info.setVisible(false);
        title.setVisible(false);
        schnopsnTextfield.setVisible(false);

        memberScrollElements = new LinkedList<>();

        selectGroupChatMembersBox = new SelectGroupChatMembersBox(gameDelegate, menuScreenDelegate);
        selectGroupChatMembersBox.setPosition(getWidthH(), getHeightH(), Align.center);
        // The listener is told only when at least one user was picked, but the list is rebuilt
        // either way.
        selectGroupChatMembersBox.setSelectionListener(new SelectGroupChatMembersBox.GroupChatMembersSelectionListener() {
            @Override
            public void onMembersSelected(List<XMPPUser> selectedUsers) {
                if (settingsListener != null && !selectedUsers.isEmpty()) {
                    settingsListener.onAddMembers(selectedUsers);
                }
                refreshMemberList();
            }
        });
        addActor(selectGroupChatMembersBox);
    }

    public void setSettingsListener(GroupChatSettingsListener listener) {
        this.settingsListener = listener;
    }

    public void fadeIn(GroupChatConversation groupChatConversation) {
        // The conversation is stored before the rebuild because refreshMemberList reads it.
        this.groupChatConversation = groupChatConversation;
        super.fadeIn();
        refreshMemberList();
    }

    public void updateConversation(GroupChatConversation groupChatConversation) {
        this.groupChatConversation = groupChatConversation;
        // A hidden box only keeps the new data; its rows are rebuilt at the next fadeIn.
        if (isVisible()) {
            refreshMemberList();
        }
    }

    public void refreshMemberList(){
        // Clearing happens before the null check, so a missing conversation or member list leaves
        // an empty table.
        memberScrollElements.clear();
        table.clearChildren();

        if (groupChatConversation == null || groupChatConversation.getMembers() == null) {
            return;
        }

        Long myUserId = MessageReceiver.getInstance().getMyUser().getId();
        // The creator check compares primitive long values; either the creator or an admin gets a
        // visible add button.
        boolean iAmCreator = groupChatConversation.getCreatorId() != null &&
                groupChatConversation.getCreatorId().longValue() == myUserId.longValue();
        boolean iAmAdmin = groupChatConversation.isAdmin(myUserId);
        boolean canAddMembers = iAmCreator || iAmAdmin;

        int memberCount = groupChatConversation.getMemberCount();
        // A non-positive stored count falls back to the list size, e.g. a count of 0 with 4
        // members shows "(4)".
        if (memberCount <= 0 && groupChatConversation.getMembers() != null) {
            memberCount = groupChatConversation.getMembers().size();
        }

        AddMembersSection addMembersSection = new AddMembersSection(gameDelegate, memberCount, canAddMembers);
        table.add(addMembersSection).row();

        // creator first, then admins, then everyone else by name
        List<XMPPUser> sortedMembers = new ArrayList<>(groupChatConversation.getMembers());
        // The creator goes first, then admins, then the rest, with ties broken by case-insensitive
        // name order.
        Collections.sort(sortedMembers, new Comparator<XMPPUser>() {
            @Override
            public int compare(XMPPUser o1, XMPPUser o2) {
                if (groupChatConversation.getCreatorId() != null) {
                    if (o1.getId() == groupChatConversation.getCreatorId()) return -1;
                    if (o2.getId() == groupChatConversation.getCreatorId()) return 1;
                }

                boolean o1Admin = groupChatConversation.isAdmin(o1.getId());
                boolean o2Admin = groupChatConversation.isAdmin(o2.getId());

                if (o1Admin && !o2Admin) return -1;
                if (!o1Admin && o2Admin) return 1;

                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        for (XMPPUser member : sortedMembers) {
            addMember(member);
        }

        // Runs after all rows are added, because it sums their heights to size the padding.
        updateTable();
    }

    @Override
    public int disposeActor() {
        // Adds up the value each member row's disposeActor returns; with no rows the result is 0.
        int ret = 0;
        if (memberScrollElements != null) {
            for (MemberScrollElement element : memberScrollElements) {
                ret += element.disposeActor();
            }
        }
        return ret;
    }

    private void addMember(XMPPUser user) {
        MemberScrollElement element = new MemberScrollElement(gameDelegate, user);
        table.add(element).row();
        memberScrollElements.add(element);
    }

    @Override
    public void typedTextfield(){
        // Re-pads the table after the parent's handling of typed text.
        super.typedTextfield();
        updateTable();
    }

    /**
     * Sums the heights of the table's children and compares them with the pane height. If the rows
     * fall short, the gap becomes bottom padding and both scroll axes are disabled; otherwise
     * vertical scrolling is enabled and no padding is added. Example: a pane 1000 high with rows
     * totalling 700 gives 300 of padding and no scrolling. The scroll position is then reset to 0.
     */
    protected void updateTable(){
        float h = 0;
        for (Actor actor: table.getChildren()) {
            h += actor.getHeight();
        }

        float restHeight = Math.max(0, scrollPane.getHeight() - h);

        if(restHeight > 0){
            scrollPane.setScrollingDisabled(true, true);
        }
        else {
            scrollPane.setScrollingDisabled(true, false);
        }

        table.padBottom(restHeight);
        scrollPane.setScrollY(0);
    }

    @Override
    public void clickedSend(){
        fadeOut();
    }

    /**
     * Rows only report actions through these methods. The roles and mute states they draw come
     * from groupChatConversation, so they change only if that object is altered or
     * updateConversation supplies a new one.
     */
    public interface GroupChatSettingsListener {
        void onPromoteToAdmin(XMPPUser user);
        void onDemoteFromAdmin(XMPPUser user);
        void onRemoveMember(XMPPUser user);
        void onLeaveGroup();
        void onAddMembers(List<XMPPUser> users);
        void onMuteMember(XMPPUser user);
        void onUnmuteMember(XMPPUser user);
    }

    /**
     * One member row: status badge, profile image with name, optional role icon, and the action
     * buttons the viewer may use on this member.
     */
    private class MemberScrollElement extends SchnopsnActor {

        XMPPUser user;
        Image statusIcon;
        ProfileImage profileImage;
        Image roleIcon;
        Button promoteButton;
        Button demoteButton;
        Button removeButton;
        Button leaveButton;

        public MemberScrollElement(GameDelegate gameDelegate, XMPPUser user) {
            super(gameDelegate);
            this.user = user;

            // Rows are as tall as the header, Globals.BAR_HEIGHT plus 20, and span the scroll
            // pane's width.
            setSize(scrollPane.getWidth(), Globals.BAR_HEIGHT + 20);

            Long myUserId = MessageReceiver.getInstance().getMyUser().getId();
            boolean isMe = user.getId() == myUserId;

            // The viewer's own status comes from the login state, 1 when logged on and 0
            // otherwise. Other members prefer the current info from MessageReceiver and fall back
            // to the status stored in the member entry.
            int status;
            if (isMe) {
                status = MessageManager.getInstance().isLoggedOn() ? 1 : 0;
            } else {
                XMPPUser currentUser = MessageReceiver.getInstance().getUserInfo(user.getId());
                status = currentUser != null ? currentUser.getStatus() : user.getStatus();
            }

            float statusIconSize = 40;
            String statusIconPath;
            // Status 2 selects the busy badge, 0, -1 and 3 select the offline badge, and any other
            // value selects the online badge.
            if (status == 2) {
                statusIconPath = "png/ui/badge/status/busy";
            } else if (status == 0 || status == -1 || status == 3) {
                statusIconPath = "png/ui/badge/status/offline";
            } else {
                statusIconPath = "png/ui/badge/status/online";
            }
            statusIcon = getAssetManager().getImage(statusIconPath);
            statusIcon.setSize(statusIconSize, statusIconSize);
            statusIcon.setPosition(15, getHeight() / 2, Align.left);
            addActor(statusIcon);

            // The profile image starts after a 15 margin, the 40 badge and a 10 gap, at x 65.
            float profileX = 15 + statusIconSize + 10;
            profileImage = new ProfileImage(gameDelegate, profileImageListener, (int) Globals.BAR_HEIGHT, "GroupChatSettings.MemberScrollElement");
            profileImage.addNameLabel(Align.left, 10, Globals.F_SMALL, Globals.C_DARK);
            profileImage.setPosition(profileX, getHeight() / 2, Align.left);
            profileImage.update(user);
            addActor(profileImage);

            boolean isCreator = groupChatConversation != null &&
                    groupChatConversation.getCreatorId() != null &&
                    groupChatConversation.getCreatorId() == user.getId();
            boolean isAdmin = groupChatConversation != null && groupChatConversation.isAdmin(user.getId());
            // A regular admin is an admin who is not the creator; the creator gets the owner icon
            // instead of the admin icon.
            boolean isRegularAdmin = isAdmin && !isCreator;

            boolean iAmCreator = groupChatConversation != null &&
                    groupChatConversation.getCreatorId() != null &&
                    groupChatConversation.getCreatorId().longValue() == myUserId.longValue();
            boolean iAmAdmin = groupChatConversation != null && groupChatConversation.isAdmin(myUserId);

            if (isCreator) {
                roleIcon = getAssetManager().getImage("png/ui/icon_owner");
            } else if (isRegularAdmin) {
                roleIcon = getAssetManager().getImage("png/ui/icon_admin");
            }

            if (roleIcon != null) {
                float iconSize = 80;
                roleIcon.setSize(iconSize, iconSize - 10);
                // The role icon is placed 130 left of the profile image's right edge, over the
                // right part of that image.
                roleIcon.setPosition(profileImage.getX() + profileImage.getWidth() - 130, getHeight() / 2, Align.left);
                addActor(roleIcon);
            }

            // Buttons are laid out right to left from xPos. Each button first subtracts its 100
            // width and is then placed there. With a row width of 1170, xPos starts at 1150. A
            // remove button lands at 1050, leaving xPos at 1040 after its 10 gap. A promote or
            // demote button then lands at 940 and a mute button at 840.
            float buttonSize = 100;
            float buttonGap = 10;

            float rightPadding = 20;
            float xPos = getWidth() - rightPadding;

            // The viewer's own row gets only the leave button, which reports onLeaveGroup and
            // closes the box.
            if (isMe) {
                leaveButton = getAssetManager().getButton(
                        "png/ui/button_team_leave_up",
                        "png/ui/button_team_leave_down");
                leaveButton.setSize(buttonSize, buttonSize);
                xPos -= buttonSize;
                leaveButton.setPosition(xPos, getHeight() / 2, Align.left);
                leaveButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (settingsListener != null) {
                            settingsListener.onLeaveGroup();
                        }
                        fadeOut();
                    }
                });
                addActor(leaveButton);
                xPos -= buttonGap;
            }

            // Remove closes the box after reporting, while promote, demote and mute instead
            // rebuild the list.
            if (!isMe && canRemove(iAmCreator, iAmAdmin, isCreator, isRegularAdmin)) {
                removeButton = getAssetManager().getButton(
                        "png/ui/button_team_remove_up",
                        "png/ui/button_team_remove_down");
                removeButton.setSize(buttonSize, buttonSize);
                xPos -= buttonSize;
                removeButton.setPosition(xPos, getHeight() / 2, Align.left);
                removeButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (settingsListener != null) {
                            settingsListener.onRemoveMember(user);
                        }
                        fadeOut();
                    }
                });
                addActor(removeButton);
                xPos -= buttonGap;
            }

            // A regular admin gets a demote button; any other non-creator member gets a promote
            // button.
            if (!isMe && canPromoteOrDemote(iAmCreator, iAmAdmin, isCreator)) {
                if (isRegularAdmin) {
                    demoteButton = getAssetManager().getButton(
                            "png/ui/button_team_demote_up",
                            "png/ui/button_team_demote_down");
                    demoteButton.setSize(buttonSize, buttonSize);
                    xPos -= buttonSize;
                    demoteButton.setPosition(xPos, getHeight() / 2, Align.left);
                    demoteButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (settingsListener != null) {
                                settingsListener.onDemoteFromAdmin(user);
                            }
                            refreshMemberList();
                        }
                    });
                    addActor(demoteButton);
                } else {
                    promoteButton = getAssetManager().getButton(
                            "png/ui/button_team_promote_up",
                            "png/ui/button_team_promote_down");
                    promoteButton.setSize(buttonSize, buttonSize);
                    xPos -= buttonSize;
                    promoteButton.setPosition(xPos, getHeight() / 2, Align.left);
                    promoteButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (settingsListener != null) {
                                settingsListener.onPromoteToAdmin(user);
                            }
                            refreshMemberList();
                        }
                    });
                    addActor(promoteButton);
                }
            }

            // Mute uses the same permission rule as remove. The icon and the action are fixed from
            // the muted state captured when the row is built, so a click sends unmute for a muted
            // member and mute otherwise.
            if (!isMe && canRemove(iAmCreator, iAmAdmin, isCreator, isRegularAdmin)) {
                boolean muted = groupChatConversation != null && groupChatConversation.isMuted(user.getId());
                Button muteButton;
                if (muted) {
                    muteButton = getAssetManager().getButton(
                            "png/ui/button_chatunmute_up",
                            "png/ui/button_chatunmute_down");
                } else {
                    muteButton = getAssetManager().getButton(
                            "png/ui/button_chatmute_up",
                            "png/ui/button_chatmute_down");
                }
                muteButton.setSize(buttonSize, buttonSize);
                xPos -= buttonSize;
                muteButton.setPosition(xPos, getHeight() / 2, Align.left);
                final boolean isMuted = muted;
                muteButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (settingsListener != null) {
                            if (isMuted) {
                                settingsListener.onUnmuteMember(user);
                            } else {
                                settingsListener.onMuteMember(user);
                            }
                        }
                        refreshMemberList();
                    }
                });
                addActor(muteButton);
                xPos -= buttonGap;
            }

            // A thin divider spanning the row's width.
            Image line = getAssetManager().getBoxRect(getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);
            addActor(line);
        }

        /**
         * The creator can never be promoted or demoted. Otherwise any creator or admin viewer may
         * act, even on another admin.
         */
        private boolean canPromoteOrDemote(boolean iAmCreator, boolean iAmAdmin, boolean targetIsCreator) {
            if (targetIsCreator) return false;
            return iAmCreator || iAmAdmin;
        }

        /**
         * The creator can remove anyone except the creator, an admin can remove only non-admins,
         * and other viewers can remove no one. For example, an admin viewing another admin gets
         * false.
         */
        private boolean canRemove(boolean iAmCreator, boolean iAmAdmin, boolean targetIsCreator, boolean targetIsAdmin) {
            if (targetIsCreator) return false;
            if (iAmCreator) return true;
            if (iAmAdmin) return !targetIsAdmin;
            return false;
        }

        public XMPPUser getUser() {
            return user;
        }
    }

    /**
     * Header row that shows the translated members caption, the member count, and an add button
     * for viewers allowed to add.
     */
    private class AddMembersSection extends SchnopsnActor {

        private final Button addButton;

        public AddMembersSection(GameDelegate gameDelegate, int memberCount, boolean canAddMembers) {
            super(gameDelegate);

            setSize(scrollPane.getWidth(), Globals.BAR_HEIGHT + 20);

            SchnopsnLabel label = getAssetManager().getMediumLabel(Globals.C_DARK);
            label.setText(TranslationManager.translate("textGroupMembers"));
            label.setAlignment(Align.left);
            label.setPosition(10, getHeight() / 2, Align.left);
            addActor(label);

            SchnopsnLabel countLabel = getAssetManager().getMediumLabel(Globals.C_DARK);
            // The count is clamped so a negative value shows as "(0)".
            countLabel.setText("(" + Math.max(0, memberCount) + ")");
            countLabel.setAlignment(Align.left);
            // The count follows the caption's preferred width plus 15, so it moves with the
            // translated text length.
            countLabel.setPosition(label.getX() + label.getPrefWidth() + 15, getHeight() / 2, Align.left);
            addActor(countLabel);

            addButton = getAssetManager().getButton(
                    "png/ui/button_very_small_add_up",
                    "png/ui/button_very_small_add_down");
            float buttonSize = 100;
            addButton.setSize(buttonSize, buttonSize);
            // The button's right edge sits 20 from the row's edge. Viewers without rights still
            // get the button, but it stays hidden.
            addButton.setPosition(getWidth() - 20, getHeight() / 2, Align.right);
            addButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    openMemberSelection();
                }
            });
            addButton.setVisible(canAddMembers);
            addActor(addButton);

            Image line = getAssetManager().getBoxRect(getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);
            addActor(line);
        }

        private void openMemberSelection() {
            if (groupChatConversation != null) {
                // The current member list is handed to the selection box, and toFront draws it
                // above this box's other children.
                selectGroupChatMembersBox.fadeIn(groupChatConversation.getMembers());
                selectGroupChatMembersBox.toFront();
            }
        }
    }
}

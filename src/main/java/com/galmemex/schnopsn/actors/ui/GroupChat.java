/*
 * Shows one group conversation as a scrolling list of chat bubbles, lets the user send messages,
 * and offers member management and per-message moderation. fadeIn(conversation) binds the
 * conversation and resets the row tracking. It then either requests messages from the server or
 * renders the ones it has through displayMessages. displayMessages appends only messages whose ids
 * are not yet in displayedMessageIds, using lastDay and lastMessageUserId to insert date
 * separators and merge follow-up bubbles. rebuildMessages clears that state and renders everything
 * again. A MessageReceiver action receiver registered in the constructor drives later refreshes,
 * and a libGDX Timer task recounts online members every minute until fadeOut cancels it.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.GroupChatConversation;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * GroupChat - Display and manage group chat conversations
 * 
 * This screen allows users to send and receive messages in group chats,
 * manage group members, and leave the group if needed.
 * 
 * Structure:
 * - Header with group profile image, online member count and settings button
 * - GroupChatSettingsBox for managing members and settings
 * - Message list showing all group messages
 * - Text field for sending new messages
 */
public class GroupChat extends Info {

    /**
     * The conversation being shown. It is null until fadeIn and may be replaced by
     * refreshConversationData, so the listeners read this field again on each call instead of
     * keeping their own copy.
     */
    private GroupChatConversation groupChatConversation;

    // UI Elements
    private SchnopsnTextfield schnopsnTextfield;
    /**
     * Receives date separators, info rows and bubbles in timestamp order. Rows are only appended;
     * the table is emptied only by fadeIn and rebuildMessages.
     */
    private LazyTable chatTable;
    /**
     * Its X position is read when the online status group is placed, so it must be aligned before
     * that group is positioned further down the constructor.
     */
    private Button settingsButton;

    /**
     * Header actor showing the group's image and name; updated from the conversation in fadeIn and
     * refreshConversationData.
     */
    private ProfileImage groupProfileImage;

    /**
     * Shows the number computed by updateOnlineCount; starts at "0" until the first count runs.
     */
    private com.galmemex.schnopsn.actors.ui.SchnopsnLabel onlineCountLabel;
    private com.badlogic.gdx.scenes.scene2d.ui.Image onlineIcon;
    /**
     * Popup whose listener callbacks send member changes to the server and mirror them on
     * groupChatConversation.
     */
    private GroupChatSettingsBox groupChatSettingsBox;
    /**
     * Single confirmation box shared by the unmute, delete and muted-notice flows.
     */
    private YesNoBox yesNoBox;
    /**
     * Asks for a mute length in minutes; used only when muting, not when unmuting.
     */
    private MuteDurationBox muteDurationBox;
    /**
     * Menu opened by the moderate button next to a bubble, filled with the items built by
     * buildGroupChatModItems.
     */
    private ChatModerationMenu chatModerationMenu;

    // Auto-update timer for status changes
    private com.badlogic.gdx.utils.Timer.Task statusUpdateTask;

    // 50 years in milliseconds; mutes lasting longer count as unlimited
    private static final long UNLIMITED_MUTE_THRESHOLD_MS = 365L * 24 * 60 * 60 * 1000 * 50;

    // Track displayed messages to avoid duplicates
    private LinkedHashSet<Long> displayedMessageIds;
    /**
     * Day key of the last date separator, stored as year * 1000 + day of year, so 5 Feb 2024 is
     * 2024036. -1 means no separator yet, so the first message rendered always gets one.
     */
    private int lastDay = -1;
    /**
     * A null value makes the next bubble show its author's name; info messages set it back to
     * null.
     */
    private Long lastMessageUserId = null; // Track last message author for grouping

    /**
     * Sum of the heights of info rows added by displayMessages; rebuildMessages resets it to zero.
     */
    private long maxHeight = 0;

    /**
     * The chat column spans 75% of the screen and each side keeps half of the rest: at a width of
     * 1920 the column is 1440 and each side is 240.
     */
    private static final float CHAT_WIDTH_PERCENTAGE = 0.75f;
    /**
     * Caps a bubble's text width at 48% of the screen, for example 921.6 at a width of 1920.
     */
    private static final float MAX_BUBBLE_WIDTH_PERCENTAGE = 0.48f;
    /**
     * Space on every side of the text inside a bubble, so a bubble is its text width plus 100
     * across and the label height plus 100 tall.
     */
    private static final float BUBBLE_PADDING = 50f;
    /**
     * Horizontal gap between a bubble's edge and its time label.
     */
    private static final float TIME_LABEL_SIDE_OFFSET = 15f;
    /**
     * Height of the time label above the bubble's bottom edge.
     */
    private static final float TIME_LABEL_VERTICAL_OFFSET = 32f;

    /**
     * Builds every child once. Order matters: the settings button is aligned before the status
     * icon is placed relative to it, and the text field exists before the scroll pane is sized
     * from its height. The constructor also registers the action receiver that keeps the list
     * current while the screen is visible.
     */
    public GroupChat(GameDelegate gameDelegate, ProfileImageListener profileImageListener,
            MenuScreenDelegate menuScreenDelegate) {
        // The parent sets up exit, colorSpriteTop and scrollPane, which are all used below, so it
        // must run first.
        super(gameDelegate, profileImageListener, menuScreenDelegate);
        // Created before anything can call displayMessages, which reads and fills this set.
        displayedMessageIds = new LinkedHashSet<>();
        // Use the close button style.
        useCloseImageForExitButtonStyle();

        // Header: group profile image with name
        groupProfileImage = new ProfileImage(gameDelegate, profileImageListener, 120, "GroupChat");
        // The name label sits to the left of the image in the big white font.
        groupProfileImage.addNameLabel(Align.left, 50f, Globals.F_BIG, Globals.C_WHITE);
        // Places the profile image in the header bar supplied by the parent.
        initHeaderTopActor(groupProfileImage);

        // Settings Button (top right)
        settingsButton = getAssetManager().getButton("png/ui/button_home_settings_up",
                "png/ui/button_home_settings_down");
        // Puts the settings button left of the exit button with the standard exit padding.
        alignToRight(settingsButton, exit, Globals.EXIT_PAD_X);
        // A click only opens the popup; openSettingsPopup itself refuses when no conversation is
        // bound.
        settingsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                openSettingsPopup();
            }
        });
        // Added before the popups so they draw above it.
        addActor(settingsButton);

        // Initialize GroupChatSettingsBox
        groupChatSettingsBox = new GroupChatSettingsBox(gameDelegate, profileImageListener, menuScreenDelegate);
        // Centred on the screen, like every popup created below.
        groupChatSettingsBox.setPosition(getWidthH(), getHeightH(), Align.center);
        groupChatSettingsBox.setSettingsListener(new GroupChatSettingsBox.GroupChatSettingsListener() {
            @Override
            public void onPromoteToAdmin(XMPPUser user) {
                // Logs the name before the guard, so the log line appears even when nothing is
                // sent.
                SchnopsnLog.i("Promoting user to admin: " + user.getName());
                // The promote request needs a server id, so a conversation without one is left
                // unchanged.
                if (groupChatConversation != null && groupChatConversation.getGroupChatId() != null) {
                    // Send promote request via MessageManager
                    MessageManager.getInstance().sendGroupChatPromoteToAdmin(
                            groupChatConversation.getGroupChatId(),
                            user.getId());

                    // Update local conversation object
                    groupChatConversation.addAdmin(user.getId());

                    // Refresh MessageCenter display
                    if (menuScreenDelegate != null) {
                        // Refreshes the conversation list so it reflects the new admin.
                        menuScreenDelegate.updateMessageCenter();
                    }
                }
            }

            @Override
            public void onDemoteFromAdmin(XMPPUser user) {
                // Mirrors the promote callback but sends a demote request and drops the user from
                // the local admins.
                SchnopsnLog.i("Demoting user from admin: " + user.getName());
                // Same guard as promotion: without a group id nothing is sent or changed locally.
                if (groupChatConversation != null && groupChatConversation.getGroupChatId() != null) {
                    // Send demote request via MessageManager
                    MessageManager.getInstance().sendGroupChatDemoteFromAdmin(
                            groupChatConversation.getGroupChatId(),
                            user.getId());

                    // Update local conversation object
                    groupChatConversation.removeAdmin(user.getId());

                    // Refresh MessageCenter display
                    if (menuScreenDelegate != null) {
                        // Refreshes the list after the local admin set has changed.
                        menuScreenDelegate.updateMessageCenter();
                    }
                }
            }

            @Override
            public void onRemoveMember(XMPPUser user) {
                // Removal also changes the members list that updateOnlineCount iterates, which is
                // why the count is recomputed in this callback.
                SchnopsnLog.i("Removing member: " + user.getName());
                // Guard on conversation and id, as in the other member callbacks.
                if (groupChatConversation != null && groupChatConversation.getGroupChatId() != null) {
                    // Send remove request via MessageManager
                    MessageManager.getInstance().sendGroupChatRemoveMember(
                            groupChatConversation.getGroupChatId(),
                            user.getId());

                    // Update local conversation object
                    groupChatConversation.removeMember(user);

                    // Update online count
                    updateOnlineCount();

                    // Refresh MessageCenter display
                    if (menuScreenDelegate != null) {
                        // Refreshes the message center after the member list has shrunk.
                        menuScreenDelegate.updateMessageCenter();
                    }
                }
            }

            @Override
            public void onLeaveGroup() {
                // Leaving has its own handling: the group is removed from the receiver's list and
                // the screen closes.
                SchnopsnLog.i("Leaving group chat");
                // Only the conversation is checked here; handleLeaveGroup checks the group id
                // itself.
                if (groupChatConversation != null) {
                    // Delegates to handleLeaveGroup, which also ends with fadeOut.
                    handleLeaveGroup();
                }
            }

            @Override
            public void onAddMembers(java.util.List<XMPPUser> users) {
                // users.size() is read here, so a null list would fail before the guard.
                SchnopsnLog.i("Adding " + users.size() + " new members to group");
                // Unlike the other callbacks, this one also requires a loaded members list, so
                // members are not added to a conversation whose members are unknown.
                if (groupChatConversation != null && groupChatConversation.getGroupChatId() != null
                        && groupChatConversation.getMembers() != null) {
                    // Add all users to the group and collect their IDs
                    com.galmemex.schnopsn.json.JSONArray memberIds = new com.galmemex.schnopsn.json.JSONArray();
                    // Each user is added locally and its id collected, so one request carries
                    // every new member; duplicates in users are not filtered here.
                    for (XMPPUser user : users) {
                        // Collects the id for the single add-members request sent after the loop.
                        memberIds.put(user.getId());
                        // Local add happens before the server request is sent.
                        groupChatConversation.addMember(user);
                    }

                    // Send all members at once via MessageManager
                    MessageManager.getInstance().sendGroupChatAddMembers(
                            groupChatConversation.getGroupChatId(),
                            memberIds);

                    // Update online count
                    updateOnlineCount();

                    // Refresh MessageCenter display
                    if (menuScreenDelegate != null) {
                        // Refreshes the message center after the member list has grown.
                        menuScreenDelegate.updateMessageCenter();
                    }
                }
            }

            @Override
            public void onMuteMember(XMPPUser user) {
                // The flag means "currently muted": false opens the duration picker to mute.
                muteAuthorFlow(user, false);
            }

            @Override
            public void onUnmuteMember(XMPPUser user) {
                // true opens the unmute confirmation instead of the duration picker.
                muteAuthorFlow(user, true);
            }
        });
        addActor(groupChatSettingsBox);

        // Confirmation box, centred and added after the settings box so it draws above it.
        yesNoBox = new YesNoBox(gameDelegate);
        yesNoBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(yesNoBox);

        // Duration picker, centred like the other popups.
        muteDurationBox = new MuteDurationBox(gameDelegate);
        muteDurationBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(muteDurationBox);

        // Moderation menu, added last so it draws above the earlier popups.
        chatModerationMenu = new ChatModerationMenu(gameDelegate);
        chatModerationMenu.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(chatModerationMenu);

        // Online status icon and count (top right of header)
        final float statusIconSize = 50f;
        // Width reserved for the count text beside the status icon.
        final float statusLabelWidth = 60f;
        // Gap between icon and count.
        final float statusGap = 10f;

        onlineIcon = getAssetManager().getImage("png/ui/badge/status/online");
        onlineIcon.setSize(statusIconSize, statusIconSize);
        onlineCountLabel = getAssetManager().getMediumLabel(Globals.C_WHITE);
        onlineCountLabel.setSize(statusLabelWidth, statusIconSize);
        onlineCountLabel.setAlignment(Align.left);
        onlineCountLabel.setText("0");

        // Icon, gap and label together take 50 + 10 + 60 = 120 pixels.
        float statusGroupWidth = statusIconSize + statusGap + statusLabelWidth;
        // The group ends 20 pixels left of the settings button, so the icon's x is
        // settingsButton.getX() - 140, vertically centred in the header bar.
        onlineIcon.setPosition(settingsButton.getX() - statusGroupWidth - 20f,
                colorSpriteTop.getY() + (colorSpriteTop.getHeight() - statusIconSize) / 2f, Align.bottomLeft);
        // The label starts 60 pixels right of the icon and is anchored at the bar's middle, nudged
        // up 4 pixels.
        onlineCountLabel.setPosition(onlineIcon.getX() + statusIconSize + statusGap,
                colorSpriteTop.getY() + colorSpriteTop.getHeight() / 2f + 4f, Align.left);

        addActor(onlineIcon);
        addActor(onlineCountLabel);

        // Text field for sending messages
        float sidePadding = (getWidth() * (1 - CHAT_WIDTH_PERCENTAGE)) / 2;
        // Same 75% column as the bubbles, so the text field lines up with the chat area.
        float chatAreaWidth = getWidth() * CHAT_WIDTH_PERCENTAGE;
        // Text field height; the scroll pane starts right above it.
        float textFieldHeight = 100f;
        // Placed at the bottom edge with the same side padding as the chat column.
        schnopsnTextfield = new SchnopsnTextfield(gameDelegate,
                TranslationManager.translate("textTextfieldChat"),
                Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        schnopsnTextfield.setSize(chatAreaWidth, textFieldHeight);
        schnopsnTextfield.setPosition(sidePadding, 0f);
        // Only enter() acts; typing, clicks and done are ignored.
        schnopsnTextfield.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
            @Override
            public void typed() {
            }

            @Override
            public void enter() {
                // Trimmed text is what gets sent, so whitespace-only input sends nothing and
                // leaves the field as it is.
                String txt = schnopsnTextfield.getText().trim();
                if (txt.length() > 0) {
                    sendMessage(txt);
                    // sendMessage has already cleared the field when the keyboard is closed.
                    schnopsnTextfield.closeKeyboard();
                }
            }

            @Override
            public void clicked() {
            }

            @Override
            public void done(boolean isEnter) {
            }
        });
        schnopsnTextfield.setPad(0);
        schnopsnTextfield.setEnterClosePossible(false);
        schnopsnTextfield.setMoveActor(this);
        addActor(schnopsnTextfield);

        // Chat message table
        chatTable = new LazyTable();
        // The scroll pane fills the space between the text field and the header bar: height is the
        // bar's y minus 100, starting at y = 100.
        scrollPane.setSize(getWidth(), colorSpriteTop.getY() - schnopsnTextfield.getHeight());
        scrollPane.setActor(chatTable);
        scrollPane.setPosition(0, schnopsnTextfield.getHeight());

        // Reacts to five action codes. Every branch first requires the screen to be visible and a
        // conversation to be bound, so actions arriving while hidden are dropped, not queued.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                // The codes this receiver is registered for; actionReceived handles exactly these.
                return new int[] { 840, 850, 855, 856, 30 };
            }

            @Override
            public String getReceiverName() {
                return "GroupChat";
            }

            @Override
            public void actionReceived(int action) {
                // Appends only messages not yet shown; rows already displayed are left untouched.
                if (action == 840 || action == 850) {
                    if (isVisible() && groupChatConversation != null) {
                        displayMessages(false);
                    }
                    return;
                }
                // A full rebuild is needed here because appending never removes rows, so only a
                // rebuild drops messages that are now marked deleted.
                if (action == 855) {
                    if (isVisible() && groupChatConversation != null) {
                        rebuildMessages();
                    }
                    return;
                }
                // Rebuilds, then shows a notice whose date comes from getLastGroupMutedUntil in
                // the dd.MM.yyyy HH:mm format; the listener overrides nothing.
                if (action == 856) {
                    if (isVisible() && groupChatConversation != null) {
                        rebuildMessages();
                        long until = MessageReceiver.getInstance().getLastGroupMutedUntil();
                        String untilStr = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(until));
                        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamChatMutedTitle"),
                                TranslationManager.translate("teamChatMutedText", untilStr),
                                new InfoBoxListener() {
                                }, "GroupChat.muted");
                    }
                    return;
                }
                // After a membership change, the chat closes and returns to the message center
                // when the local user is no longer a member, otherwise the conversation data is
                // reloaded.
                if (action == 30) {
                    if (isVisible() && groupChatConversation != null) {
                        // Close the chat if we are no longer a member, otherwise reload its data
                        if (shouldCloseAfterMembershipUpdate()) {
                            // fadeOut clears the active chat id and stops the timer before the
                            // delegate switches screens.
                            fadeOut();
                            if (menuScreenDelegate != null) {
                                menuScreenDelegate.switchToMessageCenter();
                            }
                        } else {
                            // Keeps the already loaded messages while taking the fresh member and
                            // admin data.
                            refreshConversationData();
                        }
                    }
                    return;
                }
            }
        });
    }

    /**
     * Fade in the GroupChat screen with a specific group conversation
     */
    public void fadeIn(GroupChatConversation groupChatConversation) {
        // Hides any settings popup left open from an earlier session before the screen shows.
        groupChatSettingsBox.fadeOutPromtly();
        // The parent fade runs before the new conversation is stored.
        super.fadeIn();
        this.groupChatConversation = groupChatConversation;
        // Logging failures are swallowed so they never stop the chat from opening.
        try {
            SchnopsnLog.logScreen("GROUP_CHAT_OPENED");
        } catch (Exception ignored) {
        }

        // Reset tracking
        chatTable.clear();
        // With the table, seen ids, day key and last author all cleared, the next displayMessages
        // call renders the new conversation from scratch.
        displayedMessageIds.clear();
        lastDay = -1;
        lastMessageUserId = null;

        // Only a bound conversation becomes the receiver's active chat and has its unread count
        // reset.
        if (groupChatConversation != null) {
            // Mark this chat as the active one
            MessageReceiver.getInstance().setActiveGroupChatId(groupChatConversation.getGroupChatId());
            // Resets the badge count before listeners are notified below.
            groupChatConversation.setUnreadCount(0);

            // Notify listeners about the reset unread count
            MessageReceiver.getInstance().notifyMessage(840);
        }

        // Update header info
        groupProfileImage.update(groupChatConversation);

        // Calculate and display online count
        updateOnlineCount();

        // Check if we need to load messages from server
        if (groupChatConversation.getMessages() == null && groupChatConversation.getGroupChatId() != null) {
            // The loading overlay is removed only by fadeOutLoading in updateScroll, so it stays
            // up until a later displayMessages call renders the requested messages.
            fadeInLoading();
            // Messages not yet loaded, request from server
            MessageManager.getInstance().requestGroupChatMessages(groupChatConversation.getGroupChatId());
        } else {
            // Messages already loaded or this is a new group
            displayMessages(false);
        }

        // Start auto-update timer for status changes (check every minute)
        startStatusUpdateTimer();
    }

    /**
     * Handle leaving the group
     */
    private void handleLeaveGroup() {
        // Leaving requires a server id; a conversation without one stays open.
        if (groupChatConversation != null && groupChatConversation.getGroupChatId() != null) {
            // Kept in a local so the log line and the request use the same value.
            Long groupChatId = groupChatConversation.getGroupChatId();

            // Send leave notification to server
            MessageManager.getInstance().sendGroupChatLeave(groupChatId);

            // Logs after the request has been handed to MessageManager.
            SchnopsnLog.i("Sent leaveGroupChat for group: " + groupChatId);

            // Remove from local list immediately
            MessageReceiver.getInstance().getGroupConversations().remove(groupChatConversation);

            // Remove myself from member list
            removeMyself();

            // Close screen
            fadeOut();
        }
    }

    /**
     * Drops the local user from the shown conversation's member list; skipped when the receiver
     * has no user yet.
     */
    private void removeMyself() {
        // The receiver's record of the local user supplies the member to remove.
        XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
        // Skipped when either the local user or the conversation is missing.
        if (myUser != null && groupChatConversation != null) {
            // Removal goes through the XMPPUser object, as in onRemoveMember.
            groupChatConversation.removeMember(myUser);
        }
    }

    /**
     * Replace the conversation with the latest one from MessageReceiver,
     * keeping already loaded messages
     */
    private void refreshConversationData() {
        // Swaps in the receiver's current copy of this group, looked up by id; without an id
        // nothing happens.
        if (groupChatConversation != null && groupChatConversation.getGroupChatId() != null) {
            // Get updated conversation from MessageReceiver
            GroupChatConversation freshConversation = MessageReceiver.getInstance()
                    .getGroupConversation(groupChatConversation.getGroupChatId());

            // When the receiver no longer knows the group, the old object stays in place
            // unchanged.
            if (freshConversation != null) {
                // Preserve messages
                java.util.List<UserConversationMessage> currentMessages = groupChatConversation.getMessages();

                // Update with fresh data
                groupChatConversation = freshConversation;

                // Old messages are carried over only when the fresh object has none, so messages
                // already on the fresh copy take precedence.
                if (groupChatConversation.getMessages() == null && currentMessages != null) {
                    // Carries the list already shown over to the fresh conversation object.
                    groupChatConversation.setMessages(currentMessages);
                }

                // Reload members
                groupChatConversation.reloadMembers();

                // Reload settings box data
                groupChatSettingsBox.updateConversation(groupChatConversation);

                // Update online count
                updateOnlineCount();

                // Update profile image/name if changed
                groupProfileImage.update(groupChatConversation);

                // Logs the refreshed creator id and member count.
                SchnopsnLog.i(
                        "Refreshed group chat conversation data. Creator: " + groupChatConversation.getCreatorId() +
                                ", Members: " + groupChatConversation.getMemberCount());
            }
        }
    }

    /**
     * Calculate and update the online member count
     */
    private void updateOnlineCount() {
        // Stays 0 when no conversation or member list exists, so the label then shows "0".
        int onlineCount = 0;
        if (groupChatConversation != null && groupChatConversation.getMembers() != null) {
            SchnopsnLog.i("Updating online count for group: " + groupChatConversation.getGroupName()
                    + " with " + groupChatConversation.getMembers().size() + " members");
            // The local user is looked up once here so the loop can recognise it among the
            // members.
            Long myUserId = null;
            if (MessageReceiver.getInstance().getMyUser() != null) {
                // getMyUser is read a second time rather than stored.
                myUserId = MessageReceiver.getInstance().getMyUser().getId();
            }
            // Status source per member, in order: for the local user the login state (1 when
            // logged on, else 0), then the receiver's cached user info, then the status stored on
            // the member object.
            for (XMPPUser member : groupChatConversation.getMembers()) {
                // Get current user info from MessageReceiver to check status
                XMPPUser currentUser = MessageReceiver.getInstance().getUserInfo(member.getId());
                int status;
                if (myUserId != null && myUserId.equals(member.getId())) {
                    // The local user counts as online exactly when MessageManager reports a logon.
                    status = MessageManager.getInstance().isLoggedOn() ? 1 : 0;
                } else if (currentUser != null) {
                    // Uses the status from the receiver's cached copy of this user.
                    status = currentUser.getStatus();
                } else {
                    // Falls back to the member object's own status when the receiver has no info
                    // for this user.
                    status = member.getStatus();
                }

                // Logs each member's resolved status before it is counted.
                SchnopsnLog.i("Member: " + member.getName() + " (ID: " + member.getId() + ") - Status: " + status);

                // Statuses 2, 0, -1 and 3 do not count as online
                if (status != 2 &&
                        status != 0 &&
                        status != -1 &&
                        status != 3) {
                    // Any other status counts; for example statuses 1, 0, 3 and 5 give a count of
                    // 2.
                    onlineCount++;
                }
            }
            SchnopsnLog.i("Online count: " + onlineCount);
        }
        // Written on every call, including when no members exist.
        onlineCountLabel.setText(String.valueOf(onlineCount));
    }

    /**
     * Send a message to the group chat
     */
    private void sendMessage(String messageText) {
        // Without a server id nothing is sent and the text field is not cleared.
        if (groupChatConversation == null || groupChatConversation.getGroupChatId() == null) {
            return;
        }

        // Send to server
        MessageManager.getInstance().sendGroupChatMessage(
                groupChatConversation.getGroupChatId(),
                messageText);

        // Add to local conversation immediately
        UserConversationMessage newMessage = new UserConversationMessage();
        // The negative time-based id lets displayedMessageIds track the local copy and makes it
        // eligible for moderation items, which require an id.
        newMessage.setId(-System.currentTimeMillis()); // Temporary negative ID for the local message
        // Requires the receiver to know the local user; the id marks the message as our own when
        // it is rendered.
        newMessage.setForUser(MessageReceiver.getInstance().getMyUser().getId());
        newMessage.setText(messageText);
        // Stamped with the current time, so the timestamp sort in displayMessages puts it after
        // older messages.
        newMessage.setTimestamp(System.currentTimeMillis());
        // Our own message is never unread.
        newMessage.setRead(true);

        // Add to conversation message list
        if (groupChatConversation.getMessages() == null) {
            groupChatConversation.setMessages(new java.util.ArrayList<>());
        }
        // Added to the conversation itself, which displayMessages reads from.
        groupChatConversation.getMessages().add(newMessage);

        // Update last message info
        groupChatConversation.setLastMessageText(messageText);
        // The last-message fields are set from the same values as the local message.
        groupChatConversation.setLastMessageTimestamp(newMessage.getTimestamp());
        groupChatConversation.setLastMessageSender(newMessage.getForUser());

        // Logs the message text after the local copy is stored.
        SchnopsnLog.i("Sending group chat message: " + messageText);

        // Display the new message
        displayMessages(true);
        // Cleared only after sending and rendering, so a failed guard above keeps the typed text.
        schnopsnTextfield.setText("");
    }

    /**
     * Clears all row-tracking state, maxHeight included, and renders every non-deleted message
     * again. Used when a row's content depends on state that changed, such as mute status shown in
     * moderation items or deleted messages.
     */
    private void rebuildMessages() {
        chatTable.clear();
        displayedMessageIds.clear();
        lastDay = -1;
        lastMessageUserId = null;
        maxHeight = 0;
        displayMessages(false);
    }

    /**
     * Display the conversation's messages that are not shown yet
     */
    private void displayMessages(boolean isAnimation) {
        // With no message list it returns before updateScroll, so a loading overlay from fadeIn
        // stays visible.
        if (groupChatConversation == null || groupChatConversation.getMessages() == null) {
            return;
        }

        // Sort messages by timestamp
        java.util.List<UserConversationMessage> messages = new java.util.ArrayList<>(
                groupChatConversation.getMessages());
        // Sorts a copy ascending by timestamp, leaving the conversation's own list order
        // untouched; the sort is stable, so equal timestamps keep list order.
        Collections.sort(messages, new java.util.Comparator<UserConversationMessage>() {
            @Override
            public int compare(UserConversationMessage m1, UserConversationMessage m2) {
                return Long.compare(m1.getTimestamp(), m2.getTimestamp());
            }
        });

        // Builds the date text shown in separator rows.
        DateFormat onlyDateFormat = new SimpleDateFormat("dd.MM.yyyy");

        // Check for new messages
        int numNewMessages = 0;
        // Messages arrive in time order, so a separator row always precedes the first bubble of
        // its day.
        for (UserConversationMessage message : messages) {
            // Deleted messages get no row, are not counted as new and are not recorded as seen.
            if (message.isDeleted()) {
                continue;
            }
            // Only messages with an id are recorded as seen, so a message with a null id is added
            // again on every call.
            if (message.getId() != null && displayedMessageIds.contains(message.getId())) {
                continue;
            }

            // Marks the message as seen before its row is added.
            if (message.getId() != null) {
                displayedMessageIds.add(message.getId());
            }
            // Counts every row added in this pass, info rows included, for the animation choice
            // below.
            numNewMessages++;

            // Handle info messages
            if (message.isInfoMessage()) {
                // Display info message without author
                float infoHeight = addInfoMessage(message.getText());
                // Adds the info row's height to maxHeight; the returned height is 0 when the text
                // was blank.
                maxHeight += infoHeight;
                // Resetting the author makes the next bubble show its name again after an info
                // row.
                lastMessageUserId = null; // Reset grouping for info messages
                continue;
            }

            // Get message properties
            boolean isMe = message.getForUser().equals(MessageReceiver.getInstance().getMyUser().getId());
            // May be null for users the receiver does not know; the name then falls back and the
            // bubble shows no profile picture.
            XMPPUser userInfo = MessageReceiver.getInstance().getUserInfo(message.getForUser());
            // Shown for authors the receiver has no info for.
            String userName = userInfo != null ? userInfo.getName() : "Unknown";

            // The timestamp feeds both the day key below and the bubble's time label.
            Date messageDate = new Date(message.getTimestamp());
            Calendar cal = Calendar.getInstance();
            cal.setTime(messageDate);
            // Calendar uses the default time zone. Example: 31 Dec 2023 gives 2023365 and 1 Jan
            // 2024 gives 2024001, so the key changes and a separator is added.
            int currentDay = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);

            // Add date separator if day changed
            if (currentDay != lastDay) {
                // Recorded before the separator is added, so the next message of the same day gets
                // none.
                lastDay = currentDay;
                final String dateText = onlyDateFormat.format(messageDate);
                // A full-width separator row with an estimated height of 150 and no id; the label
                // is built by getTextTitle when the lazy table needs it.
                chatTable.addLazy(getWidth(), 150f, null, () -> getTextTitle(dateText, false));
                // Ends the separator row so the bubble starts on its own row.
                chatTable.row();
            }

            // Determine if this message should be grouped with previous message
            String infoText = userName;
            // Our own bubbles never show a name.
            if (isMe) {
                infoText = "";
            }

            // Applied as the row's top padding: 50 separates authors, while -40 for a follow-up
            // from the same author pulls the bubble up toward the previous one.
            float padBottom = 50f;

            // Check if same author as last message (grouping) - BEFORE updating lastMessageUserId
            if (message.getForUser().equals(lastMessageUserId)) {
                // A follow-up from the same author drops the name.
                infoText = "";
                // Negative padding pulls the bubble up toward the previous one.
                padBottom = -40;
            }

            // Add the chat message using chat bubble style
            List<ChatModerationMenu.Item> modItems = buildGroupChatModItems(message, userInfo);
            // Final copies captured by the lambda below.
            final String displayText = message.getText();
            final String rowInfo = infoText;
            // Estimated height 180 and keyed by the message id; getChatRow builds the real bubble
            // when the lazy table asks for it.
            chatTable.addLazy(getWidth(), 180f, message.getId(),
                    () -> getChatRow(isMe, displayText, rowInfo, Color.WHITE, messageDate, userInfo, modItems))
                    .align(Align.bottom).padTop(padBottom);
            // Ends the row so the next message starts a new one.
            chatTable.row();

            // Update last message user AFTER adding to chatTable
            lastMessageUserId = message.getForUser();
        }

        // Animates when the caller asks to, as after sending, or when one to three new rows came
        // in. An initial load of 20 rows, or a call with zero new rows, jumps to the bottom with
        // no animation.
        boolean shouldAnimate = isAnimation || (numNewMessages > 0 && numNewMessages <= 3);

        // Scrolls to the bottom in either case and removes the loading overlay.
        updateScroll(shouldAnimate);
    }

    /**
     * Add an info message to the chat table (no author, just text)
     * 
     * @param text The info message text
     * @return The height of the info message for scroll calculation
     */
    private float addInfoMessage(String text) {
        // Blank or null text adds no row and returns 0, even though displayMessages has already
        // recorded the message id.
        if (text == null || text.trim().isEmpty()) {
            return 0f;
        }

        // Adds the row and returns its height for maxHeight.
        return addLazyInfoMessage(text);
    }

    /**
     * Add an info message as a lazy component
     * 
     * @param text The info message text
     * @return The height of the info message
     */
    private float addLazyInfoMessage(String text) {
        // Same side padding as the chat bubbles.
        float sidePadding = (getWidth() * (1 - CHAT_WIDTH_PERCENTAGE)) / 2;
        // Info rows use the same width cap as bubble text.
        float maxChatWidth = getWidth() * MAX_BUBBLE_WIDTH_PERCENTAGE;
        float topPadding = 20f;
        float bottomPadding = 20f;
        // Fixed label height used both for the lazy row and for the returned height.
        float labelHeight = 80f;

        // A centred white label at 48% of the screen width, padded by the column margins and 20
        // pixels above and below.
        chatTable.addLazy(maxChatWidth, labelHeight, null, () -> {
            com.galmemex.schnopsn.actors.ui.SchnopsnLabel label = getAssetManager().getSmallLabelWhite();
            label.setText(text);
            label.setAlignment(Align.center);
            return label;
        })
                .width(maxChatWidth)
                .padLeft(sidePadding)
                .padRight(sidePadding)
                .align(Align.center)
                .padTop(topPadding)
                .padBottom(bottomPadding);
        chatTable.row();

        // The returned height is 80 + 20 + 20 = 120 regardless of how the text wraps.
        return labelHeight + topPadding + bottomPadding;
    }

    /**
     * Scrolls the table to the bottom after a short delay so layout can settle. Without animation
     * the table is hidden until then, so the jump is not visible.
     */
    private void updateScroll(boolean isAnimation) {
        // Re-sets the table as the scroll pane's widget before scrolling.
        scrollPane.setWidget(chatTable);
        if (!isAnimation) {
            // Hidden only for the non-animated case; the delayed action shows it again.
            chatTable.setVisible(false);
        }
        // The 0.2-second delay lets the stage lay out the newly added rows before the scroll
        // position is set.
        addAction(Actions.sequence(Actions.delay(0.2f), new RunAction() {
            @Override
            public void run() {
                // Only the non-animated case was hidden, so only it is shown again here.
                if (!isAnimation) {
                    chatTable.setVisible(true);
                    // updateVisualScroll snaps the visible position to the target, so the
                    // non-animated case shows no scrolling motion.
                    scrollPane.updateVisualScroll();
                }
                // Validating first makes the scroll maximum include the new rows before the
                // percentage is applied.
                scrollPane.validate();
                scrollPane.setScrollPercentY(1f);
                scrollPane.setScrollPercentY(1f);
                // Removes the loading overlay shown by fadeIn while messages were requested.
                fadeOutLoading();
            }
        }));
    }

    /**
     * More than 50 years left (1,576,800,000,000 ms) reads as unlimited; otherwise it returns the
     * end time without a year, such as "07.03. 14:30", inside the translated text.
     */
    private String formatMuteStatus(long mutedUntil) {
        // Remaining time is measured from now.
        if ((mutedUntil - System.currentTimeMillis()) > UNLIMITED_MUTE_THRESHOLD_MS) {
            return TranslationManager.translate("muteStatusUnlimited");
        }
        // The end time is formatted without a year.
        String t = new java.text.SimpleDateFormat("dd.MM. HH:mm").format(new Date(mutedUntil));
        return TranslationManager.translate("muteStatusUntil", t);
    }

    /**
     * The flag tells the current state: true asks to confirm an unmute, false asks for a mute
     * duration. Nothing happens without an author or a bound conversation with an id.
     */
    private void muteAuthorFlow(final XMPPUser author, boolean currentlyMuted) {
        if (author == null || groupChatConversation == null || groupChatConversation.getGroupChatId() == null) {
            return;
        }
        // The server request uses the group id captured here, while the local mute update uses
        // whatever conversation is bound when the user confirms.
        final Long groupChatId = groupChatConversation.getGroupChatId();
        if (currentlyMuted) {
            // Builds the unmute question with the author's name.
            String question = TranslationManager.translate("teamChatUnmuteQuestion", author.getName());
            // Looks up when this author's mute ends.
            long mu = groupChatConversation.getMutedUntil(author.getId());
            // The end time is added only when one is known, that is, when it is greater than 0.
            if (mu > 0) {
                question += " (" + formatMuteStatus(mu) + ")";
            }
            // The unmute only happens on yes; any other answer leaves the state unchanged.
            yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamChatUnmuteTitle"),
                    question,
                    new InfoBoxListener() {
                        @Override
                        public void yes() {
                            // The request is sent before the local mute set changes.
                            MessageManager.getInstance().sendGroupChatUnmuteMember(groupChatId, author.getId());
                            // Updates the local mute set so the next render sees the change.
                            groupChatConversation.removeMuted(author.getId());
                            // The rebuild makes the author's bubbles offer Mute again instead of
                            // Unmute.
                            rebuildMessages();
                        }
                    }, "GroupChat.unmute");
        } else {
            // The chosen minutes go to the server unchanged; locally only the muted flag is set,
            // without an end time.
            muteDurationBox.showFor(
                    TranslationManager.translate("muteTitleGroup"),
                    TranslationManager.translate("teamChatMuteQuestion", author.getName()),
                    new MuteDurationBox.DurationListener() {
                        @Override
                        public void onDuration(int minutes) {
                            // The chosen minutes are passed through to the server unchanged.
                            MessageManager.getInstance().sendGroupChatMuteMember(groupChatId, author.getId(), minutes);
                            // Only the muted flag is stored locally; no end time is recorded here.
                            groupChatConversation.addMuted(author.getId());
                            // The rebuild makes the author's bubbles offer Unmute.
                            rebuildMessages();
                        }
                    });
        }
    }

    /**
     * Returns null, which means no moderate button, unless the message has an id, is neither
     * deleted nor an info message, a conversation and local user exist, and the viewer is an
     * admin.
     */
    private List<ChatModerationMenu.Item> buildGroupChatModItems(UserConversationMessage message, XMPPUser author) {
        // Messages without an id, deleted messages and info messages never get moderation items.
        if (message == null || message.getId() == null || message.isDeleted() || message.isInfoMessage()) {
            return null;
        }
        // Without a bound conversation there are no permissions to check.
        if (groupChatConversation == null) {
            return null;
        }
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        // Without a known local user no permissions can be checked.
        if (me == null) {
            return null;
        }
        Long myId = me.getId();
        // Only admins of this group get moderation items.
        if (!groupChatConversation.isAdmin(myId)) {
            return null;
        }
        // Final copies for the item callbacks, which may run long after this call.
        final Long groupChatId = groupChatConversation.getGroupChatId();
        final Long messageId = message.getId();
        final Long authorId = message.getForUser();
        // Compares long values because == on two Long objects compares references.
        final boolean isSelf = authorId != null && myId != null && authorId.longValue() == myId.longValue();
        final boolean viewerCreator = groupChatConversation.isCreator(myId);
        final boolean authorIsAdmin = groupChatConversation.isAdmin(authorId);
        final boolean authorIsCreator = groupChatConversation.isCreator(authorId);

        // Collects the delete and mute items allowed for this viewer and author.
        List<ChatModerationMenu.Item> items = new ArrayList<>();

        // Own messages can always be deleted. A creator can delete anyone's except a creator's,
        // and another admin only non-admins' messages, so an admin viewing a fellow admin's
        // message gets false.
        boolean canDelete = isSelf || (viewerCreator && !authorIsCreator) || (!viewerCreator && !authorIsAdmin);
        // Deleting also needs the group id for the request.
        if (canDelete && groupChatId != null) {
            items.add(new ChatModerationMenu.Item(
                    "png/ui/button_chatdelete_up",
                    "png/ui/button_chatdelete_down",
                    TranslationManager.translate("chatModDelete"),
                    new Runnable() {
                        @Override
                        public void run() {
                            // Asks first; a yes sends the request but leaves the list unchanged,
                            // so the row stays until the messages are rebuilt.
                            yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamChatDeleteTitle"),
                                    TranslationManager.translate("teamChatDeleteQuestion"),
                                    new InfoBoxListener() {
                                        @Override
                                        public void yes() {
                                            // Logs the message id before the delete request is
                                            // sent.
                                            SchnopsnLog.v("GROUPCHAT_DELETE messageId=" + messageId);
                                            MessageManager.getInstance().sendGroupChatDeleteMessage(groupChatId,
                                                    messageId);
                                        }
                                    }, "GroupChat.deleteMessage");
                        }
                    }));
        }

        // Never offered for one's own messages or the creator's. A creator may mute admins, while
        // other admins may mute only non-admins.
        boolean canMute = !isSelf && !authorIsCreator && (viewerCreator || !authorIsAdmin);
        // muteAuthorFlow needs the author object, which is null for users the receiver does not
        // know.
        if (canMute && (author != null)) {
            // Read when the row is built, so the item's label and action stay fixed until the row
            // is rebuilt, which is why mute changes call rebuildMessages.
            final boolean muted = groupChatConversation.isMuted(authorId);
            final String label = muted ? TranslationManager.translate("chatModUnmute")
                    : TranslationManager.translate("chatModMute");
            // The button images and label follow the mute state read above.
            items.add(new ChatModerationMenu.Item(
                    muted ? "png/ui/button_chatunmute_up" : "png/ui/button_chatmute_up",
                    muted ? "png/ui/button_chatunmute_down" : "png/ui/button_chatmute_down",
                    label,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Passes the state captured at build time to the mute flow.
                            muteAuthorFlow(author, muted);
                        }
                    }));
        }

        // An empty list becomes null so addModerationButton adds no button.
        return items.isEmpty() ? null : items;
    }

    /**
     * Builds one bubble row. The text is measured unwrapped: under the cap the bubble uses its
     * width plus 10, otherwise the cap with wrapping. At a screen width of 1920 the cap is 921.6,
     * text measuring 300 gives 310, and the bubble is 410 wide.
     */
    private SchnopsnActor getChatRow(boolean isMe, String text, String descriptionText, Color descriptionColor,
            Date timestamp, XMPPUser user, List<ChatModerationMenu.Item> modItems) {
        // The returned row is a group holding a table that positions the bubble across the full
        // width.
        final SchnopsnActor group = new SchnopsnActor(gameDelegate);
        group.setSize(getWidth(), 10);
        Table table = new Table();
        table.setSize(getWidth(), 500);
        SchnopsnLabel label;
        // This label is used only to measure the text, never shown.
        com.galmemex.schnopsn.actors.ui.SchnopsnLabel measureLabel = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
        // Wrapping is off so getPrefWidth reports the single-line width.
        measureLabel.setWrap(false);
        measureLabel.setText(text);
        float pad = BUBBLE_PADDING;
        float sidePadding = (getWidth() * (1 - CHAT_WIDTH_PERCENTAGE)) / 2;
        float maxChatWidth = getWidth() * MAX_BUBBLE_WIDTH_PERCENTAGE;
        // +10 gives short texts a little slack inside the bubble.
        float width = measureLabel.getPrefWidth() < maxChatWidth ? measureLabel.getPrefWidth() + 10 : maxChatWidth;

        // Own bubbles sit on the right and are built inline instead of through getLabelStack.
        if (isMe) {
            label = getAssetManager().getMediumLabel(Globals.C_VERY_LIGHT);
            label.setText(text);
            label.setWrap(true);
            label.setAlignment(Align.bottomLeft);
            // The display label wraps within the computed width.
            label.setWidth(width);
            SchnopsnContainer labelStack = new SchnopsnContainer();
            SchnopsnContainer labelContainer = new SchnopsnContainer();
            labelContainer.setSize(width, label.getPrefHeight());
            labelContainer.addActor(label);
            // The text is inset by the bubble padding on the left and bottom.
            labelContainer.setPosition(pad, pad);
            labelStack.addActor(labelContainer);
            // Own rows get an empty description from displayMessages, so this name block is not
            // drawn for them.
            if (descriptionText != null && descriptionText.length() > 0) {
                SchnopsnContainer descriptionContainer = new SchnopsnContainer();
                com.galmemex.schnopsn.actors.ui.SchnopsnLabel descriptionLabel = getAssetManager()
                        .getMediumLabel(descriptionColor);
                descriptionLabel.setText(descriptionText);
                descriptionLabel.setWrap(false);
                descriptionLabel.setAlignment(Align.right);
                descriptionContainer.setSize(descriptionLabel.getPrefWidth(), descriptionLabel.getPrefHeight());
                // Would place the name to the right of the bubble and above its top edge.
                descriptionContainer.setPosition(width + pad * 1.5f, label.getPrefHeight() + pad * 2);
                descriptionContainer.addActor(descriptionLabel);
                labelStack.addActor(descriptionContainer);
            }
            // A nine-patch with 50-pixel borders sized to the bubble: text width plus 100 by label
            // height plus 100.
            Image box = getAssetManager().getNinePatchImage("png/ui/chatbox_right",
                    width + pad * 2, label.getPrefHeight() + pad * 2, 50, 50, 50, 50);
            SchnopsnContainer boxContainer = new SchnopsnContainer();
            boxContainer.setSize(width + pad * 2, label.getPrefHeight() + pad * 2);
            boxContainer.addActor(box);
            labelStack.addActor(boxContainer);
            // Moved behind the label so the text draws on top of the box.
            boxContainer.toBack();

            // Own time labels go to the right of the bubble, 15 pixels out.
            addTimeLabel(labelStack, timestamp, true, width + pad * 2);
            // Own bubbles get the moderate button on their left side.
            addModerationButton(labelStack, width + pad * 2, label.getPrefHeight() + pad * 2, true, modItems);

            // padLeft fills the rest of the width, so the bubble's right edge is sidePadding from
            // the screen edge: 1920 - 240 - 410 = 1270.
            table.add(labelStack).width(width + pad * 2).padRight(sidePadding)
                    .padLeft(getWidth() - sidePadding - (width + pad * 2))
                    .height(label.getPrefHeight() + pad * 2);
        } else {
            // Other users' bubbles sit on the left and are built by getLabelStack with no height
            // clamp (-1).
            label = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
            label.setText(text);
            label.setWrap(true);
            label.setAlignment(Align.bottomRight);
            label.setWidth(width);

            // The author's name and picture are added inside getLabelStack when a description is
            // given.
            SchnopsnContainer labelStack = getLabelStack(label, descriptionText, pad, width, descriptionColor, -1, user);

            // Time labels for others go to the left of the bubble.
            addTimeLabel(labelStack, timestamp, false, width + pad * 2);
            // Other users' bubbles get the moderate button on their right side.
            addModerationButton(labelStack, width + pad * 2, label.getPrefHeight() + pad * 2, false, modItems);

            // Mirror of the own case: sidePadding on the left and the remaining width on the
            // right.
            table.add(labelStack).width(width + pad * 2).padRight(getWidth() - sidePadding - (width + pad * 2))
                    .padLeft(sidePadding)
                    .height(label.getPrefHeight() + pad * 2);
        }

        group.addActor(table);
        // The row's height is the label height plus 100; the table is centred vertically within
        // it.
        group.setHeight(label.getPrefHeight() + pad * 2);
        table.setSize(getWidth(), label.getPrefHeight() + pad * 2);
        // Anchored at its left edge at half the group's height.
        table.setPosition(0, group.getHeight() / 2, Align.left);

        return group;
    }

    /**
     * Adds a button scaled to 62% that opens the moderation menu, centred vertically on the
     * bubble. On own bubbles it sits left of the bubble overlapping 7.5 pixels, on others it
     * starts 7.5 pixels inside the right edge.
     */
    private void addModerationButton(SchnopsnContainer labelStack, float bubbleW, float bubbleH, boolean isMe,
            List<ChatModerationMenu.Item> modItems) {
        // No items, or no container to add to, means no button.
        if (modItems == null || modItems.isEmpty() || labelStack == null) {
            return;
        }
        Button mod = getAssetManager().getButton("png/ui/button_moderate_up", "png/ui/button_moderate_down");
        // Width and height are scaled by the same factor so the button keeps its proportions.
        mod.setWidth(mod.getWidth() * 0.62f);
        mod.setHeight(mod.getHeight() * 0.62f);
        final float x = isMe ? (7.5f - mod.getWidth()) : (bubbleW - 7.5f);
        final float y = (bubbleH / 2f) - (mod.getHeight() / 2f);
        mod.setPosition(x, y);
        // The list is captured so the click opens the items built for this row.
        final List<ChatModerationMenu.Item> items = modItems;
        mod.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Opens the shared moderation menu with this row's items.
                chatModerationMenu.showFor(TranslationManager.translate("chatModTitle"), items);
            }
        });
        labelStack.addActor(mod);
    }

    /**
     * The maxHeight parameter shadows the field; any value of 0 or less disables clamping, and
     * getChatRow always passes -1.
     */
    private SchnopsnContainer getLabelStack(SchnopsnLabel label, String descriptionText, float pad, float width,
            Color descriptionColor, float maxHeight, XMPPUser user) {
        SchnopsnContainer labelStack = new SchnopsnContainer();
        float labelhe = label.getPrefHeight();
        // The clamp applies only when it is smaller than the text height.
        if (maxHeight > 0 && maxHeight < labelhe) {
            labelhe = maxHeight;
        }
        SchnopsnContainer labelContainer = new SchnopsnContainer();
        labelContainer.setSize(width, labelhe);
        labelContainer.addActor(label);
        // Insets the text by the padding on the left and bottom, matching the own-bubble layout.
        labelContainer.setPosition(pad, pad);
        labelStack.addActor(labelContainer);
        // Bubble height is the text height plus padding on top and bottom, clamped the same way as
        // the text.
        float height = label.getPrefHeight() + pad * 2;
        if (maxHeight > 0 && maxHeight < height) {
            height = maxHeight;
        }
        // When a name is shown, a 60-pixel profile picture sits at the bubble's top-left, at
        // height - 12 so it sticks out 48 pixels above the bubble, with the name to its right.
        if (descriptionText != null && descriptionText.length() > 0) {
            float profileSize = 60f;
            float profileGap = 8f;
            float profileY = height - 12f;
            ProfileImage profileImage = new ProfileImage(gameDelegate, profileImageListener, (int) profileSize,
                    "GroupChat.chatBubble");
            // Without known user info the picture is added without being updated from a user.
            if (user != null) {
                profileImage.update(user);
            }
            profileImage.setPosition(pad / 2 + 2, profileY);
            labelStack.addActor(profileImage);

            SchnopsnContainer descriptionContainer = new SchnopsnContainer();
            com.galmemex.schnopsn.actors.ui.SchnopsnLabel descriptionLabel = getAssetManager().getMediumLabel(descriptionColor);
            descriptionLabel.setText(descriptionText);
            descriptionLabel.setWrap(false);
            descriptionLabel.setAlignment(Align.left);
            // Packing and laying out first makes the preferred sizes valid before the container is
            // sized from them.
            descriptionLabel.pack();
            descriptionLabel.layout();
            descriptionContainer.setSize(descriptionLabel.getPrefWidth(), descriptionLabel.getPrefHeight());
            float labelHeight = descriptionLabel.getPrefHeight();
            // Centres the name vertically on the profile picture.
            float textY = profileY + (profileSize / 2f) - (labelHeight / 2f);
            // The name starts after the picture plus an 8-pixel gap.
            descriptionContainer.setPosition(pad / 2 + 2 + profileSize + profileGap, textY);
            descriptionContainer.addActor(descriptionLabel);
            labelStack.addActor(descriptionContainer);
        }
        // Same 50-pixel nine-patch borders as the right-hand bubble, using the left-facing image.
        Image box = getAssetManager().getNinePatchImage("png/ui/chatbox_left",
                width + pad * 2, height, 50, 50, 50, 50);
        SchnopsnContainer boxContainer = new SchnopsnContainer();
        boxContainer.setSize(width + pad * 2, height);
        boxContainer.addActor(box);
        labelStack.addActor(boxContainer);
        // Moved behind so the text, picture and name draw on top of the box.
        boxContainer.toBack();
        return labelStack;
    }

    /**
     * Adds an HH:mm label 32 pixels above the bubble's bottom, beside the bubble on the side away
     * from the screen edge; a null timestamp adds nothing.
     */
    private void addTimeLabel(SchnopsnContainer container, Date timestamp, boolean isMe, float bubbleWidth) {
        if (timestamp == null) {
            return;
        }
        // Shows only hours and minutes; the date comes from the separator rows.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm");
        SchnopsnLabel timeLabel = getAssetManager().getVerySmallLabelWhite();
        timeLabel.setText(timeFormat.format(timestamp));
        timeLabel.setWrap(false);
        // Packed so getWidth is known before a left-side position is computed.
        timeLabel.pack();
        timeLabel.layout();

        float x;
        float y = TIME_LABEL_VERTICAL_OFFSET;
        if (isMe) {
            // Right of own bubbles: bubble width plus 15.
            x = bubbleWidth + TIME_LABEL_SIDE_OFFSET;
            timeLabel.setAlignment(Align.left);
        } else {
            // Left of other bubbles: the label's own width plus 15 to the left of x = 0.
            x = -TIME_LABEL_SIDE_OFFSET - timeLabel.getWidth();
            timeLabel.setAlignment(Align.right);
        }
        timeLabel.setPosition(x, y);
        container.addActor(timeLabel);
    }

    /**
     * True when the receiver no longer lists this group, or its member list is missing, or the
     * local user's id is not among the members. False when no group id is bound or the local user
     * is unknown.
     */
    private boolean shouldCloseAfterMembershipUpdate() {
        if (groupChatConversation == null || groupChatConversation.getGroupChatId() == null) {
            return false;
        }
        GroupChatConversation current = MessageReceiver.getInstance()
                .getGroupConversation(groupChatConversation.getGroupChatId());
        // A group missing from the receiver counts as having been removed from it.
        if (current == null || current.getMembers() == null) {
            return true;
        }
        // Without a known local user membership cannot be checked, so the chat stays open.
        if (MessageReceiver.getInstance().getMyUser() == null) {
            return false;
        }
        Long myUserId = MessageReceiver.getInstance().getMyUser().getId();
        // Any member entry with the local user's id keeps the chat open.
        for (XMPPUser member : current.getMembers()) {
            if (myUserId != null && myUserId.equals(member.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create a date separator header for chat messages
     */
    private SchnopsnActor getTextTitle(String text, boolean dark) {
        // The separator is 80 pixels high with a centred small white label, while displayMessages
        // reserves a 150-pixel estimate for it.
        final SchnopsnActor group = new SchnopsnActor(gameDelegate);
        group.setSize(getWidth(), 80);
        com.galmemex.schnopsn.actors.ui.SchnopsnLabel label = getAssetManager().getSmallLabelWhite();
        label.setText(text);
        label.setAlignment(Align.center);
        label.setSize(getWidth(), 80);
        group.addActor(label);
        return group;
    }

    /**
     * Open the GroupChatSettingsBox with current group chat data
     */
    private void openSettingsPopup() {
        // Refuses to open the popup without a bound conversation.
        if (groupChatConversation == null) {
            SchnopsnLog.i("Cannot open settings - no group chat conversation");
            return;
        }

        // Show the settings box with current group chat data
        groupChatSettingsBox.toFront();
        // The popup is filled from the conversation bound at click time.
        groupChatSettingsBox.fadeIn(groupChatConversation);
    }

    /**
     * Close the GroupChat screen and cleanup
     */
    @Override
    public void fadeOut() {
        // Closes the popup and keyboard first so neither stays open after the screen fades.
        groupChatSettingsBox.fadeOutPromtly();
        schnopsnTextfield.closeKeyboard();
        // The parent fade runs before the shared state is cleared.
        super.fadeOut();

        // Clear tracking
        MessageReceiver.getInstance().setActiveGroupChatId(null);

        // Stop the status update timer
        stopStatusUpdateTimer();

        // Refresh MessageCenter to show updated conversation list
        if (menuScreenDelegate != null) {
            // Runs after the active id is cleared, so a group removed by handleLeaveGroup no
            // longer appears in the refreshed list.
            menuScreenDelegate.updateMessageCenter();
        }
    }

    /**
     * Start a timer to update the online count every minute
     */
    private void startStatusUpdateTimer() {
        // Cancelling first means repeated fadeIn calls never leave two repeating tasks running.
        stopStatusUpdateTimer(); // Cancel any existing timer

        // Update every 60 seconds (1 minute)
        statusUpdateTask = com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task() {
            @Override
            public void run() {
                // The first run comes 60 seconds after opening; fadeIn already set the initial
                // count.
                updateOnlineCount();
            }
        }, 60f, 60f); // Initial delay: 60s, Repeat: 60s

        // Logs that the repeating task has been scheduled.
        SchnopsnLog.i("Started status update timer for group chat");
    }

    /**
     * Stop the status update timer
     */
    private void stopStatusUpdateTimer() {
        // Safe to call repeatedly; the field is nulled so a second call does nothing.
        if (statusUpdateTask != null) {
            // Cancels the scheduled task so no further counts run.
            statusUpdateTask.cancel();
            statusUpdateTask = null;
            // Logged only when a task was actually cancelled.
            SchnopsnLog.i("Stopped status update timer for group chat");
        }
    }
}

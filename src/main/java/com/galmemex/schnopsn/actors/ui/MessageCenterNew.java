/*
 * Shows the message center: a scrollable list that merges one-to-one and group conversations, with
 * a search filter and a button to create a group chat. The constructor builds the header controls
 * and registers a MessageReceiver action receiver that rebuilds or refreshes rows when the inbox,
 * the friends list or a chat arrives. fadeIn requests the friends list, then either requests the
 * inbox (first time only) or builds the table from cached conversations. setUpTable fetches the
 * user conversations and setupWithList merges, sorts, filters and adds lazy rows, which
 * buildElement and buildGroupElement create when needed. A 60-second timer rebuilds the list while
 * the panel is shown, and fadeOut stops it and clears the table.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.IUserUpdateReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.GroupChatConversation;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The scrollPane, padElement and table helpers such as updateTable, emptyText and the loading
 * overlay are not declared here and come from the Info base class.
 */
public class MessageCenterNew extends Info {

    /**
     * Rows are registered with a size and a factory, so a row's actors exist only once the table
     * builds it; visitMounted reaches only those built rows.
     */
    private LazyTable table;
    /**
     * Static, so it is shared by every instance: once any inbox load arrives, later fadeIn calls
     * build from cached conversations instead of requesting the inbox again.
     */
    private static boolean isInit = false;
    /**
     * User conversations taken from MessageReceiver in setUpTable; setupWithList reads it on every
     * rebuild, and the delete confirmation removes entries from it directly.
     */
    private List<UserConversation> list;
    private Button createGroupChatButton;
    private Button searchButton;
    private SchnopsnTextfield searchTextField;
    private SchnopsnLabel headerLabel;
    private CreateGroupChatBox createGroupChatBox;
    /**
     * Non-null only between startStatusUpdateTimer and stopStatusUpdateTimer.
     */
    private Timer.Task statusUpdateTask;
    /**
     * Holds the lower-cased, trimmed search text; an empty string means no filtering in
     * setupWithList.
     */
    private String currentSearchQuery = "";
    private boolean isSearchVisible = false;
    /**
     * Both row builders subtract this from the row width so that the preview text and the time
     * stay left of this right-hand column.
     */
    private static final float STATUS_DISPLAY_WIDTH = 100f; // Width for group chat member status

    List<IUserUpdateReceiver> userUpdateRecievers = new ArrayList<>();

    /**
     * Notifies only the rows the lazy table has already built; rows built later read current user
     * info from MessageReceiver when they are created.
     */
    private void updateUsers() {

        table.visitMounted(actor -> {
            if (actor instanceof IUserUpdateReceiver) {
                ((IUserUpdateReceiver) actor).userUpdated();
            }
        });

    }

    /**
     * Opening raises the field above its siblings and shows the keyboard. Closing clears the query
     * and rebuilds the full list, so a filtered view does not stay after the search is closed.
     */
    private void toggleSearch() {
        isSearchVisible = !isSearchVisible;
        searchTextField.setVisible(isSearchVisible);
        headerLabel.setVisible(!isSearchVisible);
        searchButton.setChecked(isSearchVisible);

        if (isSearchVisible) {
            searchTextField.toFront();
            searchTextField.popupKeyboard();
        } else {
            searchTextField.setText("");
            currentSearchQuery = "";
            setupWithList(); // Refresh to show all conversations
            gameDelegate.hideKeyboard(true);
        }
    }

    /**
     * The search field and the group chat box must exist before the MessageReceiver callback can
     * fire, because that callback touches createGroupChatButton and rebuilds the table.
     */
    public MessageCenterNew(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        SchnopsnLabel title;

        title = getAssetManager().getBigLabel(Globals.C_VERY_DARK);
        title.setSize(getWidth(), 100f);

        headerLabel = initHeaderTopLabel(TranslationManager.translate("menuViewTextMessageCenter"));

        // Add group chat creation button
        createGroupChatButton = getAssetManager().getButton("png/ui/button_group_chat_up", "png/ui/button_group_chat_down");
        // Anchored by its top-left corner, EXIT_PAD_Y below the panel's top edge and 40 px from
        // the left.
        createGroupChatButton.setPosition(40, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
        createGroupChatButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Fields are cleared before each fade-in so the box never shows input left over
                // from an earlier use.
                createGroupChatBox.clearFields();
                createGroupChatBox.fadeIn();
                createGroupChatBox.toFront();
            }
        });
        // Only show if group chat feature is enabled AND a friend is available for group chat
        createGroupChatButton.setVisible(SchnopsnSettingsData.getInstance().isGroupChatEnabled() && hasGroupChatAvailableFriends());
        addActor(createGroupChatButton);

        // Add search button (positioned left of exit button)
        searchButton = getAssetManager().getButton("png/ui/button_search_up", "png/ui/button_search_down", "png/ui/button_search_down");
        float exitButtonWidth = 150f; // Approximate width of exit button
        // The button's left edge is width minus EXIT_PAD_X, minus the assumed 150 px for the exit
        // button, minus the button's own width, minus a 20 px gap. On a 1080 px panel with
        // EXIT_PAD_X 40 and a 100 px button, that gives 1080 − 40 − 150 − 100 − 20 = 770.
        searchButton.setPosition(getWidth() - Globals.EXIT_PAD_X - exitButtonWidth - searchButton.getWidth() - 20, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
        searchButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                toggleSearch();
            }
        });
        addActor(searchButton);

        // Add search text field (hidden initially)
        searchTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("messageCenterSearchPlaceholder"), Globals.F_SMALL, Globals.C_TRANSPARENT_LIGHT);
        searchTextField.setSize(600f, 100f);
        // Centered horizontally on the panel and vertically on the header label, so when it is
        // shown it takes the place of the header that toggleSearch hides.
        searchTextField.setPosition(getWidthH(), headerLabel.getY() + headerLabel.getHeight() / 2f, Align.center);
        searchTextField.setVisible(false);
        searchTextField.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
            @Override
            public void typed() {
                // The query is lower-cased here because setupWithList compares it against
                // lower-cased names. The whole list is rebuilt on every keystroke.
                currentSearchQuery = searchTextField.getText().toLowerCase().trim();
                setupWithList(); // Refresh list with filter
            }

            @Override
            public void enter() {
            }

            @Override
            public void clicked() {
            }

            @Override
            public void done(boolean isEnter) {
            }
        });
        addActor(searchTextField);

        // Initialize create group chat modal
        createGroupChatBox = new CreateGroupChatBox(gameDelegate, menuScreenDelegate);
        createGroupChatBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(createGroupChatBox);

        // The table starts empty; it is filled only by setupWithList.
        table = new LazyTable();

        // The receiver stays registered for the life of the process, so its callbacks can arrive
        // while the panel is hidden; the branches below check visibility before rebuilding.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "MessageCenterNew";
            }

            @Override
            public int[] getReactions() {
                // These are the action codes the three branches in actionReceived handle: inbox
                // loaded, friends list received and chat received.
                return new int[]{30, 50, 20};
            }

            @Override
            public void actionReceived(int action) {
                // inbox loaded
                if (action == 30) {
                    // Marks the inbox as loaded once, which switches fadeIn from requesting the
                    // inbox to building from the cache.
                    if (!isInit) {
                        isInit = true;
                    }

                    // A hidden panel is not rebuilt here; setVisible and fadeIn rebuild it when it
                    // is shown.
                    if (isVisible()) {
                        setUpTable();
                    }
                }
                // friends list received
                if (action == 50) {
                    // Friend data changes online status, so mounted rows refresh their badges. The
                    // create button is re-evaluated because group chat availability comes from the
                    // friends list.
                    updateUsers();
                    // Update create group chat button visibility when friends list is received
                    createGroupChatButton
                            .setVisible(SchnopsnSettingsData.getInstance().isGroupChatEnabled() && hasGroupChatAvailableFriends());
                }

                // chat received
                if (action == 20) {
                    updateUsers();
                }
            }
        });
    }

    @Override
    public void setVisible(boolean visible) {
        // Every time the panel becomes visible, it is rebuilt from the conversations
        // MessageReceiver currently holds.
        super.setVisible(visible);
        if (isVisible()) {
            setUpTable();
        }
    }

    public void addElement(final UserConversation userConversation) {
        // The placeholder size must match the height buildElement gives the row (1.8 ×
        // ELEMENT_HEIGHT), because the lazy table lays out unbuilt rows with this size. The
        // conversation object is passed as the row's key.
        table.addLazy(getWidth() - padElement, 1.8f * Globals.ELEMENT_HEIGHT, userConversation, () -> buildElement(userConversation)).row();
    }

    /**
     * Builds a row wider than the visible area: the delete button on the left, then the profile
     * image, name, preview, time and status badge. The row is wrapped in a horizontal scroll pane
     * that starts scrolled to its right end, so the delete button is off-screen until the user
     * swipes right.
     */
    private Actor buildElement(UserConversation userConversation) {
        SchnopsnActor group;
        SchnopsnLabel name;
        SchnopsnLabel chat;
        SchnopsnLabel time;
        Image line;
        Button delete;
        ProfileImage pi;
        Badge statusBadge;

        group = new SchnopsnActor(gameDelegate);
        delete = getAssetManager().getButton("png/ui/button_small_bin_up", "png/ui/button_small_bin_down");
        float pad = 40;
        // The row is wider than the pane by the delete button plus 40 px on each side. With a 900
        // px pane and a 100 px button, the row is 900 + 100 + 80 = 1080 px, giving 180 px of
        // horizontal scroll that reveals the button.
        group.setSize(getWidth() - padElement + delete.getWidth() + pad * 2, 1.8f * Globals.ELEMENT_HEIGHT);
        delete.setPosition(pad, group.getHeightH(), Align.left);

        pi = new ProfileImage(gameDelegate, null, group.getHeight() - pad / 2, "MessageCenterNew.addElement");
        pi.setPosition(delete.getWidth() + pad * 2, group.getHeightH(), Align.left);

        // Initialize status badge
        XMPPUser bagdeUser = MessageReceiver.getInstance().getUserInfo(userConversation.getUser().getId());
        // When MessageReceiver has no cached info, the badge uses the conversation's own user
        // object, whose status is set to 0 on that shared object.
        if (bagdeUser == null) {
            bagdeUser = userConversation.getUser();
            bagdeUser.setStatus(0);
        }
        statusBadge = new Badge(gameDelegate, 3, bagdeUser);

        // Initialize notification badge
        if (userConversation.getnUnread() != 0) {
            pi.initNotification("" + userConversation.getnUnread());
        }

        pi.initNameLabelMedium();
        // update the profile image for this conversation
        pi.update(userConversation);
        // The profile image's own name label is reused and repositioned inside the row rather than
        // creating a new label.
        name = pi.getLabel();
        name.setSize(group.getWidth(), group.getHeight() / 2);
        
        String userName = userConversation.getUser().getName();
        name.setText(userName);

        chat = getAssetManager().getSmallLabelWhite();

        // Calculate chat text width - small label should display 2 lines but not be too wide
        float chatX = pi.getX() + pi.getWidth() + pad / 2;
        // The preview runs from chatX to the left of the status column, minus one pad. With a 1080
        // px row and chatX at 300, the width is 1080 − 100 − 40 − 300 = 640.
        float chatWidth = group.getWidth() - STATUS_DISPLAY_WIDTH - pad - chatX;
        chat.setEllipsis(false); // Disable ellipsis to allow 2 lines
        chat.setWrap(true);
        chat.setSize(chatWidth, group.getHeight() / 2);
        chat.setAlignment(Align.topLeft);

        String previewText = userConversation.getLastMstText();

        // Whitespace-only text counts as absent, so the fallbacks below apply to it.
        if (previewText != null && previewText.trim().isEmpty()) {
            previewText = null;
        }

        // Fallback: if lastMstText is null, check messages list
        if (previewText == null && userConversation.getMessages() != null && !userConversation.getMessages().isEmpty()) {
            // Falls back to the last loaded message. Any image field marks it as an image, which
            // shows the translated image placeholder; otherwise its text is used if it is
            // non-empty.
            UserConversationMessage lastMessage = userConversation.getMessages().get(userConversation.getMessages().size() - 1);
            if (lastMessage != null) {
                // Check if it's an image message
                boolean isImageMessage = lastMessage.getImageAccepted() != null ||
                                        (lastMessage.getImageUrl() != null && !lastMessage.getImageUrl().isEmpty()) ||
                                        (lastMessage.getImageWidth() != null && lastMessage.getImageWidth() > 0) ||
                                        (lastMessage.getImageHeight() != null && lastMessage.getImageHeight() > 0);

                if (isImageMessage) {
                    previewText = TranslationManager.translate("messageImagePreview");
                } else if (lastMessage.getText() != null && !lastMessage.getText().isEmpty()) {
                    previewText = lastMessage.getText();
                }
            }
        }

        // Show only the first line of the preview text
        if (previewText != null && !previewText.isEmpty()) {
            // The split limit of 2 keeps only the text before the first line break; a text with no
            // line break is shown whole.
            String[] result = previewText.split("\n", 2);
            chat.setText(result[0]);
        } else {
            // If no lastMessageID or timestamp and no message text, use fallback
            if (userConversation.getLastMessageID() == null &&
                (userConversation.getTimestamp() == null || userConversation.getTimestamp() <= 0)) {
                chat.setText("N/A");
            } else {
                chat.setText(TranslationManager.translate("messageImagePreview"));
            }
        }

        // The name is anchored at the top and the preview at the bottom, so together they fill the
        // row's two halves at the same x.
        name.setPosition(chatX, group.getHeight() - 10, Align.topLeft);
        chat.setPosition(chatX, 10, Align.bottomLeft);

        // Center the status badge within the status column on the right
        statusBadge
                .setPosition(group.getWidth() - STATUS_DISPLAY_WIDTH + (STATUS_DISPLAY_WIDTH - statusBadge.getWidth()) / 2, group.getHeightH(),
                        Align.left);

        time = getAssetManager().getSmallLabelWhite();
        time.setAlignment(Align.right);
        // Large width so right alignment works properly
        time.setSize(800, name.getHeight());

        // Prefer the timestamp of the last message in the conversation
        Long displayTimestamp = userConversation.getTimestamp(); // default to conversation timestamp
        if (userConversation.getMessages() != null && !userConversation.getMessages().isEmpty()) {
            UserConversationMessage lastMessage = userConversation.getMessages().get(userConversation.getMessages().size() - 1);
            if (lastMessage != null && lastMessage.getTimestamp() > 0) {
                displayTimestamp = lastMessage.getTimestamp();
            }
        }

        if (displayTimestamp != null) {
            time.setText(formatChatDate(displayTimestamp));
        } else {
            SchnopsnLog.i("STRANGEOCCURENCE: USER CONVERSATION TIMESTAMP NULL");
        }
        // The label's right edge sits one pad left of the status column, with its bottom at the
        // name's y. Because the label is 800 px wide and right-aligned, the text ends at that
        // edge.
        time.setPosition(group.getWidth() - STATUS_DISPLAY_WIDTH - pad, name.getY(), Align.bottomRight);

        line = getAssetManager().getBoxRect(group.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);

        // A final alias, so the anonymous scroll pane can receive the row as its content.
        final Actor act = group;

        group.addActor(delete);
        group.addActor(statusBadge);
        group.addActor(pi);
        group.addActor(name);
        group.addActor(chat);
        group.addActor(line);
        group.addActor(time);

        // The swipe-to-reveal pane: percent 1 means the delete button is hidden and 0 means it is
        // fully shown. isVisible remembers the last end the pane rested at, and isRecovering
        // blocks repeated snaps until the pane reaches an end again.
        SchnopsnScrollPane groupPane = new SchnopsnScrollPane(act) {

            float percent = 1;
            boolean isRecovering = false;
            boolean isTouched = false;
            boolean isVisible = false;
            float yStart = 0;

            @Override
            public void act(float delta) {
                super.act(delta);

                // If the outer vertical list moves 20 px or more while this row is touched, the
                // tap square is made very large and the horizontal gesture is cancelled, so
                // vertical scrolling takes over.
                if (Math.abs(yStart - scrollPane.amountY) >= 20 && isTouched) {
                    //cancel new scroll effect if we try scroll inside the mainScrollPane

                    this.setFlickScrollTapSquareSize(10000f);
                    cancel();
                }


                percent = getScrollPercentX();

                // Only the two end positions update the remembered state; positions in between
                // keep the previous value.
                if (percent == 1) {
                    isRecovering = false;
                    isVisible = false;
                } else if (percent == 0) {
                    isRecovering = false;
                    isVisible = true;
                }
            }

            @Override
            public void isTouched(InputEvent event, float x, float y) {
                // Records the outer list's visual vertical position when the touch begins, for the
                // 20 px comparison in act.
                yStart = scrollPane.visualAmountY;
                isTouched = true;
            }

            @Override
            public void touchEnd(InputEvent event, float x, float y) {
                // Restores the normal tap square that act may have enlarged during this touch.
                this.setFlickScrollTapSquareSize(100f);

                isTouched = false;
                // A release part-way snaps to the end opposite the last resting one. A row resting
                // hidden (percent 1, isVisible false) that is dragged to 0.6 and released snaps to
                // 0, which reveals the delete button.
                if (percent != 1 && percent != 0 && !isRecovering) {
                    isRecovering = true;
                    cancel();
                    this.setVelocityX(0);
                    this.layout();
                    this.setScrollPercentX(isVisible ? 1f : 0f);
                }
            }
        };
        // The pane is the visible width, narrower than its content, which is what creates the
        // horizontal scroll range.
        groupPane.setSize(getWidth() - padElement, group.getHeight());
        groupPane.setFlickScrollTapSquareSize(100f);
        groupPane.setCancelTouchFocus(false);
        // With touch-focus cancelling off on both panes, a scroll starting in one pane does not
        // cancel the other pane's listeners.
        scrollPane.setCancelTouchFocus(false);
        // System conversations cannot be swiped, so their delete button stays off-screen.
        if (userConversation.getUser().isSystem()) groupPane.setFlickScroll(false);

        // temp group, you can click on this without causing chatscreen
        SchnopsnActor tempGroup = new SchnopsnActor(gameDelegate);
        tempGroup.setSize(getWidth() - padElement, group.getHeight());
        tempGroup.addActor(groupPane);

        final XMPPUser user = userConversation.getUser();

        final InfoBoxListener yesNoListener = new InfoBoxListener() {
            @Override
            public void yes() {
                // The row is removed locally and the list rebuilt right after sending the delete,
                // without waiting for a server reply.
                menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"),TranslationManager.translate("textBodyWaitDeleteChat"));
                MessageManager.getInstance().sendConversationDelete(user.getId());
                list.remove(userConversation);
                setupWithList();
            }

            @Override
            public void no() {
            }
        };
        group.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // Opening the chat is skipped while either the outer list or this row is panning,
                // so a drag that ends on a row does not open it.
                if (!scrollPane.isPanning() && !groupPane.isPanning()) {
                    menuScreenDelegate.switchToChat(userConversation.getUser());
                }
            }
        });

        delete.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.reset();
                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleDeleteChat"), TranslationManager.translate("textBodyDeleteChat", user.getName()), yesNoListener, "MessageCenter.deleteChat");
            }
        });

        //workaround: set group Pane invisible used for detecting scrollings
        groupPane.layout();
        // The pane is laid out first so that its scroll range is known. Scrolling to the right end
        // hides the delete button, and updateVisualScroll jumps there at once instead of
        // animating.
        groupPane.setScrollPercentX(100);
        groupPane.updateVisualScroll();

        return tempGroup;
    }

    public void addGroupElement(final GroupChatConversation groupConversation) {
        // The placeholder height is the same as in addElement, because buildGroupElement builds
        // rows of the same height.
        table.addLazy(getWidth() - padElement, 1.8f * Globals.ELEMENT_HEIGHT, groupConversation,
                () -> buildGroupElement(groupConversation)).row();
    }

    /**
     * Builds group rows with the same swipe pane and layout as buildElement. The differences are a
     * member status display in the right-hand column, a single-line ellipsized preview prefixed
     * with the sender's name, and a delete action that leaves the group.
     */
    private Actor buildGroupElement(GroupChatConversation groupConversation) {
        SchnopsnActor group;
        SchnopsnLabel name;
        SchnopsnLabel chat;
        SchnopsnLabel time;
        Image line;
        Button delete;
        ProfileImage pi;

        group = new SchnopsnActor(gameDelegate);
        delete = getAssetManager().getButton("png/ui/button_small_bin_up", "png/ui/button_small_bin_down");
        float pad = 40;
        group.setSize(getWidth() - padElement + delete.getWidth() + pad * 2, 1.8f * Globals.ELEMENT_HEIGHT);
        delete.setPosition(pad, group.getHeightH(), Align.left);

        pi = new ProfileImage(gameDelegate, null, group.getHeight() - pad / 2, "MessageCenterNew.addGroupElement");
        pi.setPosition(delete.getWidth() + pad * 2, group.getHeightH(), Align.left);
        pi.update(groupConversation);

        // Initialize notification badge if there are unread messages
        if (groupConversation.getUnreadCount() != 0) {
            pi.initNotification("" + groupConversation.getUnreadCount());
        }

        pi.initNameLabelBig();
        name = pi.getLabel();
        name.setSize(group.getWidth(), group.getHeight() / 2);
        name.setText(groupConversation.getGroupName());

        // Member status display for the group chat
        GroupChatMemberStatusDisplay memberStatusDisplay = new GroupChatMemberStatusDisplay(gameDelegate, groupConversation);
        memberStatusDisplay.setPosition(group.getWidth() - STATUS_DISPLAY_WIDTH, group.getHeightH(), Align.left);

        chat = getAssetManager().getSmallLabelWhite();
        chat.setEllipsis(true);
        // The preview takes two-thirds of the row, minus the space up to the image's right edge,
        // 10 px and one pad. With a 1080 px row, a 140 px image at x 180: 720 − 140 − 180 − 10 −
        // 40 = 350.
        chat.setSize(group.getWidth() * 2 / 3 - pi.getWidth() - pi.getX() - 10 - pad, group.getHeight() / 2);
        chat.setAlignment(Align.left);

        // Try to get preview text from the conversation's last message text first
        String previewText = groupConversation.getLastMessageText();
        Long previewSenderId = groupConversation.getLastMessageSender();

        if (previewText != null && previewText.trim().isEmpty()) {
            previewText = null;
        }

        // Take preview text, sender and info flag from the last loaded message if there is one
        boolean isInfoPreview = false;
        // Whenever a loaded last message has text, it replaces the conversation's summary text and
        // sender, and records whether it is an info message; otherwise the summary values stay.
        if (previewText == null || groupConversation.getMessages() != null) {
            if (groupConversation.getMessages() != null && !groupConversation.getMessages().isEmpty()) {
                UserConversationMessage lastMessage = groupConversation.getMessages().get(groupConversation.getMessages().size() - 1);
                if (lastMessage != null && lastMessage.getText() != null && !lastMessage.getText().isEmpty()) {
                    previewText = lastMessage.getText();
                    previewSenderId = lastMessage.getForUser();
                    isInfoPreview = lastMessage.isInfoMessage();
                }
            }
        }

        // Process preview text message and add sender name
        String displayText = "";
        if (previewText != null && !previewText.trim().isEmpty()) {
            // Take only first line of text
            String[] result = previewText.split("\n", 2);
            displayText = result[0];

            // Add sender name prefix for regular chat messages (skip for system/info messages)
            if (!isInfoPreview && previewSenderId != null) {
                String senderName = resolveGroupSenderName(groupConversation, previewSenderId);
                if (senderName != null && senderName.length() > 0) {
                    displayText = senderName + ": " + displayText;
                }
            }
        }

        chat.setText(displayText);

        name.setPosition(pi.getX() + pi.getWidth() + pad / 2, group.getHeight() - 10, Align.topLeft);
        chat.setPosition(pi.getX() + pi.getWidth() + pad / 2, 10, Align.bottomLeft);

        time = getAssetManager().getSmallLabelWhite();
        time.setAlignment(Align.right);
        time.setSize(800, name.getHeight());

        // Get timestamp from the last message in the conversation, or fall back to conversation timestamp
        Long displayTimestamp = null;
        if (groupConversation.getMessages() != null && !groupConversation.getMessages().isEmpty()) {
            UserConversationMessage lastMessage = groupConversation.getMessages().get(groupConversation.getMessages().size() - 1);
            if (lastMessage != null && lastMessage.getTimestamp() > 0) {
                displayTimestamp = lastMessage.getTimestamp();
            }
        }
        if (displayTimestamp == null || displayTimestamp == 0) {
            displayTimestamp = groupConversation.getLastMessageTimestamp();
        }
        if (displayTimestamp == null || displayTimestamp == 0) {
            displayTimestamp = groupConversation.getTimestamp();
        }
        // Unlike user rows, a missing timestamp here just leaves the label empty without logging.
        if (displayTimestamp != null) {
            time.setText(formatChatDate(displayTimestamp));
        }
        time.setPosition(group.getWidth() - STATUS_DISPLAY_WIDTH - pad, name.getY(), Align.bottomRight);

        line = getAssetManager().getBoxRect(group.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);

        final Actor act = group;

        group.addActor(delete);
        group.addActor(memberStatusDisplay);
        group.addActor(pi);
        group.addActor(name);
        group.addActor(chat);
        group.addActor(line);
        group.addActor(time);

        SchnopsnScrollPane groupPane = new SchnopsnScrollPane(act) {

            float percent = 1;
            boolean isRecovering = false;
            boolean isTouched = false;
            boolean isVisible = false;
            float yStart = 0;

            @Override
            public void act(float delta) {
                super.act(delta);

                if (Math.abs(yStart - scrollPane.amountY) >= 20 && isTouched) {
                    //cancel new scroll effect if we try scroll inside the mainScrollPane

                    this.setFlickScrollTapSquareSize(10000f);
                    cancel();
                }


                percent = getScrollPercentX();

                if (percent == 1) {
                    isRecovering = false;
                    isVisible = false;
                } else if (percent == 0) {
                    isRecovering = false;
                    isVisible = true;
                }
            }

            @Override
            public void isTouched(InputEvent event, float x, float y) {
                yStart = scrollPane.visualAmountY;
                isTouched = true;
            }

            @Override
            public void touchEnd(InputEvent event, float x, float y) {
                this.setFlickScrollTapSquareSize(100f);

                isTouched = false;
                if (percent != 1 && percent != 0 && !isRecovering) {
                    isRecovering = true;
                    cancel();
                    this.setVelocityX(0);
                    this.layout();
                    this.setScrollPercentX(isVisible ? 1f : 0f);
                }
            }
        };
        groupPane.setSize(getWidth() - padElement, group.getHeight());
        groupPane.setFlickScrollTapSquareSize(100f);
        groupPane.setCancelTouchFocus(false);
        scrollPane.setCancelTouchFocus(false);
        // Flick scrolling is turned off for every group row, regardless of the conversation.
        groupPane.setFlickScroll(false);

        // temp group, you can click on this without causing chatscreen
        SchnopsnActor tempGroup = new SchnopsnActor(gameDelegate);
        tempGroup.setSize(getWidth() - padElement, group.getHeight());
        tempGroup.addActor(groupPane);

        final InfoBoxListener yesNoListener = new InfoBoxListener() {
            @Override
            public void yes() {
                menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyWaitDeleteChat"));
                // The group is removed from MessageReceiver's own list before rebuilding, because
                // setupWithList reads group conversations from there rather than from list.
                MessageManager.getInstance().sendGroupChatLeave(groupConversation.getGroupChatId());
                MessageReceiver.getInstance().getGroupConversations().remove(groupConversation);
                setupWithList();
            }

            @Override
            public void no() {
            }
        };
        group.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                if (!scrollPane.isPanning() && !groupPane.isPanning()) {
                    menuScreenDelegate.switchToGroupChat(groupConversation);
                }
            }
        });

        delete.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.reset();
                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleDeleteChat"), TranslationManager.translate("textBodyDeleteChat", groupConversation.getGroupName()), yesNoListener, "MessageCenter.deleteGroupChat");
            }
        });

        //workaround: set group Pane invisible used for detecting scrollings
        groupPane.layout();
        groupPane.setScrollPercentX(100);
        groupPane.updateVisualScroll();

        return tempGroup;
    }

    /**
     * Checks if group chat is available with at least one friend.
     * 
     * @return true if at least one friend has group chat available
     */
    private boolean hasGroupChatAvailableFriends() {
        List<XMPPUser> friends = MessageReceiver.getInstance().getFriendsXMPPUsers();
        if (friends != null) {
            for (XMPPUser friend : friends) {
                if (friend.isGroupChatAvailable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves a display name for a group chat sender using cached user info,
     * group membership data, or a sensible fallback.
     */
    private String resolveGroupSenderName(GroupChatConversation groupConversation, Long senderId) {
        if (senderId == null) {
            return null;
        }
        XMPPUser user = MessageReceiver.getInstance().getUserInfo(senderId);
        if (user != null) {
            return user.getName();
        }
        if (groupConversation != null && groupConversation.getMembers() != null) {
            for (XMPPUser member : groupConversation.getMembers()) {
                if (senderId != null && senderId.equals(member.getId())) {
                    return member.getName();
                }
            }
        }
        return "Player " + senderId;
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        // Update create group chat button visibility when fading in
        createGroupChatButton.setVisible(SchnopsnSettingsData.getInstance().isGroupChatEnabled() && hasGroupChatAvailableFriends());

        // Clear existing table content before starting a fresh load
        clearTable();

        fadeInLoading();

        //Load friends
        MessageManager.getInstance()
                .sendFriendsListRequest(SchnopsnSettingsData.getInstance().getServerUserID(), 0L);

        if (!isInit) {
            // On the first fade-in the table stays empty until the inbox-loaded action arrives and
            // triggers setUpTable.
            MessageManager.getInstance().sendRequestInbox();
        } else {
            setUpTable();
        }

        // Start periodic status updates
        refreshGroupChatStatuses();
        startStatusUpdateTimer();
    }

    /**
     * Refreshes the list reference from MessageReceiver before rebuilding, so conversations that
     * arrived since the last call are included.
     */
    public void setUpTable() {
        SchnopsnLog.v("Setting up inbox table");

        // Load normal user conversations
        list = MessageReceiver.getInstance().getConversations();

        setupWithList();
    }

    /**
     * Rebuilds everything: it clears the table, merges group conversations first and then user
     * conversations, sorts newest first, applies the search filter, adds lazy rows, then either
     * lays out the table or shows an empty-state text. It ends by removing the loading overlay.
     * Because Collections.sort is stable, a group and a user conversation with equal timestamps
     * keep the group first.
     */
    public void setupWithList() {
        clearTable();

        boolean bAdded = false;

        // Load group conversations
        List<GroupChatConversation> groupConversations = MessageReceiver.getInstance().getGroupConversations();
        List<Object> allConversations = new ArrayList<>();

        if (groupConversations != null) {
            for (GroupChatConversation groupConversation : groupConversations) {
                allConversations.add(groupConversation);
            }
        }

        if (list != null) {
            for (UserConversation userConversation : list) {
                // Avoid NullPointerExceptions (system message)
                if (userConversation.getUser() == null) {
                    XMPPUser xmppUser = new XMPPUser();
                    xmppUser.setName("System");
                    xmppUser.setSystem(true);
                    xmppUser.setId(0L);
                    userConversation.setUser(xmppUser);
                }
                allConversations.add(userConversation);
            }
        } else {
            SchnopsnLog.v("User Conversation is NULL");
        }

        // Sort all conversations by timestamp (newest first)
        java.util.Collections.sort(allConversations, new java.util.Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                Long t1 = getConversationTimestamp(o1);
                Long t2 = getConversationTimestamp(o2);
                
                if (t1 == null && t2 == null) return 0;
                if (t1 == null) return 1;
                if (t2 == null) return -1;
                
                return t2.compareTo(t1); // Descending
            }
        });
        
        // Add all conversations to the table (respecting search filter)
        for (Object conversation : allConversations) {
            boolean shouldShow = true;
            
            // Apply search filter if active
            if (currentSearchQuery != null && !currentSearchQuery.isEmpty()) {
                if (conversation instanceof GroupChatConversation) {
                    GroupChatConversation groupConv = (GroupChatConversation) conversation;
                    String groupName = groupConv.getGroupName();
                    shouldShow = groupName != null && groupName.toLowerCase().contains(currentSearchQuery);
                } else if (conversation instanceof UserConversation) {
                    UserConversation userConv = (UserConversation) conversation;
                    String userName = userConv.getUser() != null ? userConv.getUser().getName() : null;
                    shouldShow = userName != null && userName.toLowerCase().contains(currentSearchQuery);
                }
            }
            
            if (shouldShow) {
                if (conversation instanceof GroupChatConversation) {
                    addGroupElement((GroupChatConversation) conversation);
                    bAdded = true;
                } else if (conversation instanceof UserConversation) {
                    addElement((UserConversation) conversation);
                    bAdded = true;
                }
            }
        }

        // The table is laid out after all rows are added; when nothing was added, the empty text
        // is placed in the table afterwards.
        updateTable(table);

        if (!bAdded) {
            // An active query with no match shows the no-results text; otherwise the empty-inbox
            // title and explanation are shown.
            if (currentSearchQuery != null && !currentSearchQuery.isEmpty()) {
                // No results found for search query
                emptyText(table, TranslationManager.translate("messageCenterSearchNoResults"), "");
            } else {
                emptyText(table, TranslationManager.translate("messageCenterEmtpyTitle"), TranslationManager.translate("messageCenterEmtpyExplanation"));
            }
        }

        fadeOutLoading();
    }

    /**
     * Helper to get timestamp from conversation object (UserConversation or GroupChatConversation)
     */
    private Long getConversationTimestamp(Object conversation) {
        if (conversation instanceof GroupChatConversation) {
            GroupChatConversation gc = (GroupChatConversation) conversation;
            Long lastMsgTimestamp = gc.getLastMessageTimestamp();
            if (lastMsgTimestamp != null && lastMsgTimestamp > 0) {
                return lastMsgTimestamp;
            }
            return gc.getTimestamp();
        } else if (conversation instanceof UserConversation) {
            return ((UserConversation) conversation).getTimestamp();
        }
        return null;
    }

    /**
     * Runs before every rebuild and on fadeOut. It disposes the current row actors and table
     * content, then empties the table so stale rows are not kept.
     */
    public void clearTable() {
        disposeActor();
        dispose(table, "MessageCenterNewTable");
        table.clear();
        userUpdateRecievers.clear();
    }

    @Override
    public void fadeOut() {
        // Resets the search state directly instead of calling toggleSearch, so closing the panel
        // does not trigger an extra rebuild of a table that is cleared below.
        super.fadeOut();
        SchnopsnLog.v("MESSAGECENTER FADE OUT");
        
        // Hide search panel if visible
        if (isSearchVisible) {
            isSearchVisible = false;
            searchTextField.setVisible(false);
            searchTextField.setText("");
            currentSearchQuery = "";
            headerLabel.setVisible(true);
            searchButton.setChecked(false);
        }
        
        stopStatusUpdateTimer();
        InterstitialManager.getInstance().showIdleAd("MESSAGECENTER_BACK");
        clearTable();
    }

    /**
     * Rebuilds the list so that group chat member status displays are refreshed.
     */
    private void refreshGroupChatStatuses() {
        List<GroupChatConversation> groupConversations = MessageReceiver.getInstance().getGroupConversations();
        if (groupConversations != null) {
            SchnopsnLog.i("Refreshing statuses for " + groupConversations.size() + " group chats");

            // Refresh the UI to update status displays
            if (isVisible()) {
                setupWithList();
            }
        }
    }

    /**
     * Starts a periodic timer to update group chat member statuses every minute.
     */
    private void startStatusUpdateTimer() {
        stopStatusUpdateTimer(); // Clear any existing timer
        // The first run comes 60 s after the start, then every 60 s until stopStatusUpdateTimer
        // cancels it.
        statusUpdateTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                refreshGroupChatStatuses();
            }
        }, 60f, 60f); // Run every 60 seconds (1 minute)
        SchnopsnLog.i("Started status update timer for message center");
    }

    /**
     * Stops the periodic status update timer.
     */
    private void stopStatusUpdateTimer() {
        // Setting the field to null after cancelling makes repeated stops harmless, which lets
        // startStatusUpdateTimer call stop unconditionally.
        if (statusUpdateTask != null) {
            statusUpdateTask.cancel();
            statusUpdateTask = null;
            SchnopsnLog.i("Stopped status update timer for message center");
        }
    }

    /**
     * Formats the chat date for display in the message center.
     * Shows: today = HH:mm, yesterday = yesterday, within one week = weekday, else the global short date format.
     *
     * @param timestamp The message timestamp in milliseconds
     * @return Formatted date/time string
     */
    private String formatChatDate(Long timestamp) {
        if (timestamp == null) {
            return "";
        }

        java.util.Calendar messageCal = java.util.Calendar.getInstance();
        messageCal.setTimeInMillis(timestamp);

        java.util.Calendar todayCal = java.util.Calendar.getInstance();
        todayCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        todayCal.set(java.util.Calendar.MINUTE, 0);
        todayCal.set(java.util.Calendar.SECOND, 0);
        todayCal.set(java.util.Calendar.MILLISECOND, 0);

        java.util.Calendar messageDayCal = java.util.Calendar.getInstance();
        messageDayCal.setTimeInMillis(timestamp);
        messageDayCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        messageDayCal.set(java.util.Calendar.MINUTE, 0);
        messageDayCal.set(java.util.Calendar.SECOND, 0);
        messageDayCal.set(java.util.Calendar.MILLISECOND, 0);

        // Both calendars are set to local midnight, so the difference counts calendar days.
        // Rounding absorbs 23- or 25-hour days at clock changes: a 23 h gap gives 0.96, which
        // rounds to 1. A future timestamp gives a negative value and falls through to the short
        // date.
        long daysDiff = Math.round((todayCal.getTimeInMillis() - messageDayCal.getTimeInMillis()) / (double) (1000 * 60 * 60 * 24));

        // Today - Show time
        if (daysDiff == 0) {
            java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("HH:mm");
            return timeFormat.format(new java.util.Date(timestamp));
        }

        // Yesterday
        if (daysDiff == 1) {
            return TranslationManager.translate("txtMessageCemterYesterday");
        }

        // Within one week - Show weekday name
        if (daysDiff > 1 && daysDiff <= 7) {
            int dayOfWeek = messageCal.get(java.util.Calendar.DAY_OF_WEEK);
            String dayKey;
            switch (dayOfWeek) {
                case java.util.Calendar.SUNDAY: dayKey = "txtSunday"; break;
                case java.util.Calendar.MONDAY: dayKey = "txtMonday"; break;
                case java.util.Calendar.TUESDAY: dayKey = "txtTuesday"; break;
                case java.util.Calendar.WEDNESDAY: dayKey = "txtWednesday"; break;
                case java.util.Calendar.THURSDAY: dayKey = "txtThursday"; break;
                case java.util.Calendar.FRIDAY: dayKey = "txtFriday"; break;
                case java.util.Calendar.SATURDAY: dayKey = "txtSaturday"; break;
                default:
                    return Globals.getTimeString(timestamp, Globals.DATE_SHORT);
            }
            return TranslationManager.translate(dayKey);
        }

        // Older than a week - Use global short date format
        return Globals.getTimeString(timestamp, Globals.DATE_SHORT);
    }
}

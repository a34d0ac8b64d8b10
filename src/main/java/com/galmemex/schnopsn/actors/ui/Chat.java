/*
 * Displays one conversation, either a direct message thread with a user or the in-game chat, as a
 * scrollable table of chat bubbles, and sends text and images to the other side. fadeIn(user)
 * calls init to reset the per-conversation state, then renders the stored conversation at once or
 * requests it from the server and waits for the receiver registered in the constructor to report
 * it. setupConversation walks the stored messages, skips ones already shown by id or token,
 * rebuilds rows whose content changed, and adds new rows through addChatBubble. The lazy builder
 * of each row calls buildChatBubble, which produces a text, info, interaction, permission or image
 * bubble. updateFixActor keeps the header actors at a fixed stage position while the panel itself
 * moves.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Uses scrollPane, colorSpriteTop, exit, bg and menuScreenDelegate inherited from Info; the
 * constructor resizes and repositions several of them, so Info has created them by the time the
 * constructor body runs.
 */
public class Chat extends Info {

    private SchnopsnTextfield schnopsnTextfield;

    private LazyTable table;
    private long lastTime;

    private XMPPUser user;
    private ProfileImage profileImage;

    /**
     * Bookkeeping for a row whose message has a server id: the lazy row so it can be rebuilt, the
     * latest message data the row's builder reads, and the signature of the content last handed to
     * it.
     */
    private static class MessageRow {
        LazyTable.Row row;
        UserConversationMessage message;
        String signature;
    }

    /**
     * Ids of messages already added to the table; setupConversation checks it so a refresh adds
     * only messages it hasn't seen.
     */
    private LinkedHashSet<Long> messageIds;
    /**
     * Tokens of messages already shown; a non-empty token found here marks an incoming message as
     * a duplicate even when its id is new, which keeps an uploaded image's server copy from
     * appearing twice.
     */
    private LinkedHashSet<String> messageTokens;
    /**
     * Filled only for messages that carry an id, so locally built echoes without one are never
     * rebuilt in place.
     */
    private Map<Long, MessageRow> messageRows = new HashMap<>();

    /**
     * Joins the fields whose change should redraw a row; when a friend request moves from open to
     * accepted, the last segment changes, the signature no longer matches and setupConversation
     * refreshes that row.
     */
    private String rowSignature(UserConversationMessage m) {
        return String.valueOf(m.getText()) + "\n" + m.getImageUrl() + "|" + m.getImageAccepted() + "|" + m.getFriendrequestStatus();
    }
    /**
     * Shown above the text field when the newest live message carries the token of the last
     * message this client sent.
     */
    private SchnopsnLabel delivered;
    /**
     * Token of the most recent text send or image upload; addChatBubble compares incoming tokens
     * against it.
     */
    private String token;
    /**
     * Placeholders for image uploads still in progress, keyed by upload token so the upload result
     * can remove the matching one.
     */
    private Map<String, SchnopsnContainer> loadingBubbles = new HashMap<>();

    private Button deleteButton;
    private Button disableButton;
    private Button revokeImagePermissionButton;
    private boolean isGameChat = false;

    private InfoBoxListener changeBummerChat;
    /**
     * True while the text field accepts input; enableTextField and disableTextField set it, and
     * the chat on/off prompt flips it before telling the server.
     */
    private boolean isEnabledBummerChat = true;
    private InfoBoxListener yesNoListener;
    private InfoBoxListener revokeImagePermissionListener;
    /**
     * Copied from the partner in init; system conversations get tournament, coupon, result and
     * stats interactions and never show the image or revoke buttons.
     */
    private boolean isSystem = false;
    private Button imageButton;

    public Chat(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        this.useCloseImageForExitButtonStyle();

        messageIds = new LinkedHashSet<>();
        messageTokens = new LinkedHashSet<>();
        profileImage = new ProfileImage(gameDelegate, profileImageListener, 120, "Chat");
        profileImage.addNameLabel(8, 50, Globals.F_BIG, Globals.C_WHITE);
        initHeaderTopActor(profileImage);

        delivered = getAssetManager().getSmallLabelWhite();
        delivered.setAlignment(Align.right);
        delivered.setSize(700f, 50f);
        delivered.setText(TranslationManager.translate("txtUserMessageSentSuccessTitle"));

        // Only enter() acts; typed, clicked and done are left empty.
        SchnopsnTextFieldListener schnopsnTextFieldListener = new SchnopsnTextFieldListener() {
            @Override
            public void typed() {
            }

            @Override
            public void enter() {
                // Without a partner set by init, nothing is sent and only a log entry is written.
                if (user == null) {
                    SchnopsnLog.iStrange("Chat enter() called but user is null");
                } else {
                    if (!schnopsnTextfield.isEmptyText()) {
                        // A fresh token per send lets addChatBubble recognize this message's
                        // server copy later; the game chat path goes through sendChat, which takes
                        // no token.
                        token = UUID.randomUUID().toString();
                        if (isGameChat) {
                            SchnopsnLog.logScreen("GAMECHAT");
                            MessageManager.getInstance().sendChat(schnopsnTextfield.getText(),
                                    MessageReceiver.getInstance().getYourUser().getId(),
                                    MessageReceiver.getInstance().getRunningBummerl());
                        } else {
                            SchnopsnLog.i("send message!");
                            SchnopsnLog.logScreen("MESSAGECHAT");
                            MessageManager.getInstance().sendMessageToUser(user.getId(), schnopsnTextfield.getText(), token);
                        }
                        // Show me the message
                        UserConversationMessage userConversationMessage = new UserConversationMessage();
                        // The echo is built locally so the text appears at once; forUser is the
                        // partner's id, which makes buildChatBubble treat it as the user's own
                        // message and place it on the right.
                        userConversationMessage.setText(schnopsnTextfield.getText());
                        userConversationMessage.setForUser(user.getId());
                        userConversationMessage.setTimestamp(System.currentTimeMillis());
                        // An empty token keeps the echo out of both token checks:
                        // setupConversation records only non-empty tokens, and addChatBubble's
                        // comparison with the token field fails, so the echo is never dropped as
                        // already delivered.
                        userConversationMessage.setToken("");
                        addChatBubble(userConversationMessage, false);
                        updateTable(true);
                        // Clearing comes after the send and the echo because both read getText().
                        schnopsnTextfield.setText("");
                    }
                }
            }

            @Override
            public void clicked() {
            }

            @Override
            public void done(boolean isEnter) {

            }
        };

        // leftPadding is an eighth of the width on each side and topDistance is the three-quarter
        // chat column; for a width of 1000 they are 125 and 750.
        float leftPadding = getWidth() * (1f - 0.75f) / 2f;
        float topDistance = getWidth() * 0.75f;
        float imageWidth = 122f;
        float textfieldHeight = 113f;
        float imageBtnPadding = 20f;

        // Textfield
        schnopsnTextfield = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("textTextfieldChat"),
                Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        // The field, the 20 px gap and the 122 px button together are 100 px wider than the chat
        // column; for width 1000 this gives tfWidth 708, totalWidth 850 and centerX 75, so the row
        // spans 75 to 925 and sits centered.
        float tfWidth = topDistance - imageWidth - imageBtnPadding + 100f;
        schnopsnTextfield.setSize(tfWidth, textfieldHeight);
        schnopsnTextfield.setSchnopsnTextFieldListener(schnopsnTextFieldListener);
        schnopsnTextfield.setPad(0);
        schnopsnTextfield.setEnterClosePossible(false);
        float totalWidth = tfWidth + imageBtnPadding + imageWidth;
        float centerX = leftPadding + (topDistance - totalWidth) / 2f;
        schnopsnTextfield.setPosition(centerX, 0);

        // Image send button
        imageButton = getAssetManager().getButton("png/ui/imageUpload_up", "png/ui/imageUpload_down");
        imageButton.setSize(imageWidth, textfieldHeight);
        // The button starts right after the gap; for width 1000 that is x = 75 + 708 + 20 = 803.
        imageButton.setPosition(centerX + tfWidth + imageBtnPadding, 0);
        imageButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Game chat never offers images, and a negative count of remaining premium days
                // sends the tap to the premium offer instead of the chooser.
                if (isGameChat) return;
                if (SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() < 0) {
                    showBuyPremiumBox();
                    return;
                }
                SchnopsnLog.v("Chat: Opening image source chooser for user " + (user != null ? user.getId() : "null"));
                PhotoListener photoListener = new PhotoListener() {
                    @Override
                    public void receivedPng(final byte[] data) {
                        SchnopsnLog.v("Chat: PhotoListener callback received. Data: " + (data != null ? data.length + " bytes" : "null"));
                        // postRunnable hands the picked bytes to the libGDX render thread, since
                        // handleImageSelected changes the scene graph; null or empty data is only
                        // logged.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (data != null && data.length > 0) {
                                    handleImageSelected(data);
                                } else {
                                    SchnopsnLog.v("Chat: Image data is null or empty");
                                }
                            }
                        });
                    }
                };
                // The chooser becomes a child of this panel, placed at the bottom and brought to
                // the front above the chat.
                ChatImageSourceChooserBox chooserBox = new ChatImageSourceChooserBox(gameDelegate, photoListener);
                addActor(chooserBox);
                chooserBox.positionAtBottom();
                chooserBox.fadeIn(1f);
                chooserBox.toFront();
            }
        });

        table = new LazyTable();
        table.padTop(240f);
        scrollPane.setWidget(table);
        // Scrolling is vertical only; the scroll area spans from the top of the text field up to
        // the bottom of the header sprite.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setSize(getWidth(), colorSpriteTop.getY() - schnopsnTextfield.getHeight());
        scrollPane.setY(schnopsnTextfield.getHeight());

        // With this panel as the move actor, the whole Chat is moved for the keyboard, which
        // triggers positionChanged and re-anchors the header through updateFixActor.
        schnopsnTextfield.setMoveActor(this);

        addActor(imageButton);
        addActor(schnopsnTextfield);

        // Right-aligns the 700 px delivered label with the right edge of the text field and sets
        // it directly above the field.
        delivered.setPosition(centerX + tfWidth - delivered.getWidth(), textfieldHeight);
        delivered.setVisible(false);
        addActor(delivered);

        // Registered once for the life of this panel; every reaction is ignored while the chat is
        // not visible.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {

            @Override
            public int[] getReactions() {
                return new int[]{70, 40, 110, 370};
            }

            @Override
            public String getReceiverName() {
                return "Chat";
            }

            @Override
            public void actionReceived(int action) {
                if (isVisible()) {
                    // A notification for this partner is answered by requesting their inbox; the
                    // refreshed conversation is rendered by the action 40 branch when it reports
                    // this partner.
                    if (action == 70
                            && MessageReceiver.getInstance().getInboxUserToRefresh() ==
                            user.getId()) {
                        // The user has a message, refresh inbox
                        MessageManager.getInstance().sendRequestInboxFor(user.getId());
                    }
                    if (action == 40
                            && MessageReceiver.getInstance().getLastConversationGotten() ==
                            user.getId()) {
                        // Got latest conversation
                        fadeOutLoading();
                        // Live mode: only unseen messages are added, and the newest one may count
                        // as the acknowledgement of the user's own send.
                        setupConversation(true);
                    }
                    // Completes the delete started by yesNoListener, which opened the wait box:
                    // the conversation is dropped locally, the message center refreshed, and after
                    // 0.2 s the wait box and this panel fade out.
                    if (action == 110) {
                        MessageReceiver.getInstance().deleteConversation(user.getId());
                        menuScreenDelegate.updateMessageCenter();
                        addAction(Actions.sequence(Actions.delay(0.2f), new RunAction() {
                            @Override
                            public void run() {
                                menuScreenDelegate.getWaitBox().fadeOut();
                                fadeOut();
                            }
                        }));
                    }
                    if (action == 370) {
                        tournamentJoinError();
                    }
                }
            }
        });

        // Delete chat button
        deleteButton = gameDelegate.getAssetManager().getButton("png/ui/button_small_bin_up", "png/ui/button_small_bin_down");
        alignToRight(deleteButton, exit, Globals.EXIT_PAD_X);
        // The prompt's yes handler is yesNoListener, which is assigned further down; the click
        // reads the field at click time, by which point the constructor has set it.
        deleteButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleDeleteChat"),
                        TranslationManager.translate("textBodyDeleteChat", user.getName()),
                        yesNoListener, "Chat.delete");
            }
        });

        // Revoke image permission button
        revokeImagePermissionButton = gameDelegate.getAssetManager().getButton("png/ui/disable_images_up",
                "png/ui/disable_images_down");
        alignToRight(revokeImagePermissionButton, deleteButton, Globals.EXIT_PAD_X);
        // Hidden until updateRevokeButtonVisibility finds an active image permission for this
        // partner.
        revokeImagePermissionButton.setVisible(false);
        // Reads revokeImagePermissionListener at click time, so its assignment just below is in
        // place when the prompt opens.
        revokeImagePermissionButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(
                    TranslationManager.translate("txtRevokeImagePermissionTitle"),
                    TranslationManager.translate("txtRevokeImagePermissionBody", user.getName()),
                    revokeImagePermissionListener, "Chat.revokeImagePermission"
                );
            }
        });

        // Yes tells the partner first, then records the denial locally, so
        // updateRevokeButtonVisibility hides the revoke button in the same step before the
        // confirmation box appears.
        revokeImagePermissionListener = new InfoBoxListener() {
            @Override
            public void yes() {
                SchnopsnLog.v("Chat: Revoking image permission for user " + (user != null ? user.getId() : "null"));
                // Send permission denial to the other user
                MessageManager.getInstance().sendImagePermissionResponse(user.getId(), false, true);
                // Then locally update the permission status
                if (user != null) {
                    MessageReceiver.getInstance().setImagePermission(user.getId(), false);
                }
                updateRevokeButtonVisibility();
                // Show confirmation
                menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(
                    TranslationManager.translate("txtImagePermissionRevokedTitle"),
                    TranslationManager.translate("txtImagePermissionRevokedBody"),
                    null, "Chat.imagePermissionRevoked"
                );
            }

            @Override
            public void no() {
            }
        };

        yesNoListener = new InfoBoxListener() {
            @Override
            public void yes() {
                // The wait box stays up until the action 110 branch of the receiver above closes
                // it together with the chat.
                MessageManager.getInstance().sendConversationDelete(user.getId());
                menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"),
                        TranslationManager.translate("textBodyWaitDeleteChat"));
            }

            @Override
            public void no() {
            }
        };

        // Disable chat button
        disableButton = getAssetManager().getButton("png/ui/disable_chat_up", "png/ui/disable_chat_down",
                "png/ui/disable_chat_down");
        // Shares the delete button's spot; addDisableButton hides the delete button and shows this
        // one instead.
        disableButton.setPosition(deleteButton.getX(), deleteButton.getY());
        disableButton.setVisible(false);
        disableButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A libGDX Button flips its checked state in its own listener before this one
                // runs, so checked here means the user just asked to switch chat off and unchecked
                // means switch it on.
                if (disableButton.isChecked()) {
                    menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("alertDeactivateChatTitle"),
                            TranslationManager.translate("alertDeactivateChatText"),
                            changeBummerChat, "Chat.deactivate");
                } else {
                    menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("alertActivateChatTitle"),
                            TranslationManager.translate("alertActivateChatText"),
                            changeBummerChat, "Chat.activate");
                }
            }
        });

        // Both prompts share this listener; yes flips the flag, locks or unlocks the text field in
        // place without hiding it, then sends the new state to the server.
        changeBummerChat = new InfoBoxListener() {
            @Override
            public void yes() {
                isEnabledBummerChat = !isEnabledBummerChat;
                if (isEnabledBummerChat) {
                    enableTextField(false);
                    enableChat();
                } else {
                    disableTextField(false);
                    disableChat();
                }
                MessageManager.getInstance().sendChatEnableDuringBummerl(isEnabledBummerChat);
            }

            @Override
            public void no() {
                super.no();
                // On no, the checked state the click already toggled is flipped back so the button
                // again matches isEnabledBummerChat.
                setChecked(!disableButton.isChecked());
            }
        };

        // Starts with the loading indicator hidden; fadeIn shows it only when the conversation has
        // to be fetched.
        fadeOutLoading();

        MessageReceiver.getInstance().clearGameChat();

        // Header actors that stay fixed while the chat moves with the keyboard
        fixActors = new SchnopsnActor(gameDelegate);
        fixActors.setTouchable(Touchable.childrenOnly);
        fixActors.setSize(getWidth(), getHeight());
        // Target stage position of the header layer; updateFixActor converts it to local
        // coordinates on every move.
        fixActorPosition = new Vector2(0, -Globals.PAD_Y);
        fixActors.addActor(colorSpriteTop);
        fixActors.addActor(exit);
        fixActors.addActor(revokeImagePermissionButton);
        fixActors.addActor(deleteButton);
        fixActors.addActor(profileImage);
        fixActors.addActor(disableButton);
        bgTop = getBgSmall();
        bgTop.setY(colorSpriteTop.getY());
        fixActors.addActor(bgTop);
        // bgTop sits behind the other header actors and starts hidden.
        bgTop.toBack();
        bgTop.setVisible(false);
        bg.setPosition(0, 0);
        // fixActors is added last, so the header layer is drawn above the scroll pane and the
        // input row.
        addActor(fixActors);
    }

    /**
     * libGDX calls this whenever the panel's position changes, including moves made for the
     * keyboard; each call re-anchors the header layer.
     */
    @Override
    protected void positionChanged() {
        super.positionChanged();
        updateFixActor();
    }

    private void updateFixActor() {
        // Converting the fixed stage point into this panel's coordinates cancels the panel's own
        // offset: when the panel moves up by 400, the header layer's local y drops by 400 and it
        // stays put on screen.
        Vector2 pos = stageToLocalCoordinates(new Vector2(fixActorPosition));
        fixActors.setPosition(pos.x, pos.y);
        // The scroll pane's top follows the header layer, so the same 400 px move shrinks the
        // visible chat by 400 and messages stay between the header and the raised text field.
        scrollPane.setHeight(colorSpriteTop.getY() - schnopsnTextfield.getHeight() + fixActors.getY());
        scrollPane.layout();
        // Clearing earlier actions stops repeated moves from stacking several delayed scrolls; the
        // 0.01 s delay defers validate and the scroll to the bottom to a later act pass.
        scrollPane.clearActions();
        scrollPane.addAction(Actions.sequence(Actions.delay(0.01f), new RunAction() {
            @Override
            public void run() {
                scrollPane.validate();
                scrollPane.setScrollPercentY(1);
            }
        }));
    }

    @Override
    public void act(float delta) {
        super.act(delta);
    }

    /**
     * Swaps the bin button for the chat on/off toggle at the same position.
     */
    public void addDisableButton() {
        deleteButton.setVisible(false);
        disableButton.setVisible(true);
    }

    public void initBackgroundGame() {
        // Half-transparent main background plus a small wood strip the height of the text field,
        // both pushed behind everything else.
        bg.getColor().a = 0.5f;
        // This local bg shadows the inherited field; this.bg below refers to Info's background.
        Image bg = getBgSmall();
        bg.setHeight(schnopsnTextfield.getHeight());
        bg.setPosition(0, 0);
        Image test = getAssetManager().getBoxRect(getWidth(),
                bgTop.getY() - bg.getY() + bg.getHeight(), Globals.C_TRANSPARENT_MEDIUM);
        test.setPosition(0, 100f);
        addActor(bg);
        bg.toBack();
        this.bg.toBack();
    }

    private Image getBgSmall() {
        Image image = getAssetManager().getImage("png/ui/woodSmall");
        // Scales the wood image uniformly by 2.666 on both axes.
        image.setSize(image.getWidth() * 2.666f, image.getHeight() * 2.666f);

        return image;
    }

    /**
     * bLive is true when the call comes from the receiver's conversation reaction and false for
     * the first render when the panel opens.
     */
    private void setupConversation(boolean bLive) {
        SchnopsnLog.v("Setup Conversation for user " + user);
        // Without a partner there is nothing to render, so the panel closes.
        if (null == user) {
            SchnopsnLog.iStrange("user null");
            fadeOut();
        } else {
            UserConversation userConversation = MessageReceiver.getInstance().getConversation(user.getId(), isGameChat);
            if (userConversation != null && userConversation.getMessages() != null) {

                boolean requestDetails = false;
                // Any message pointing to a tournament result triggers one request for this user's
                // own details, so the tournament can be found when the result button is used.
                for (UserConversationMessage message : userConversation.getMessages()) {
                    if (message.getTournamentResultID() != null && message.getTournamentResultID() > 0) {
                        requestDetails = true;
                    }
                }
                if (requestDetails) {
                    SchnopsnLog.v("Requesting My User Details in order to have tournament");
                    MessageManager.getInstance().sendUserDetailsRequest(MessageReceiver.getInstance().getMyUser().getId(), true);
                }

                if (bLive) {
                    SchnopsnLog.v("Live refresh - adding only new messages to avoid reloading images");
                }

                int numNew = 0;
                boolean hasAcceptedImages = false;
                // The loop runs over a copy, so it works on a fixed snapshot of the message list
                // while rows are being added.
                List<UserConversationMessage> messages = new ArrayList<>(userConversation.getMessages());
                for (int i = 0; i < messages.size(); i++) {
                    SchnopsnLog.i("setup this mofo " + messages.get(i).getText());
                    UserConversationMessage conversationMessage = messages.get(i);
                    
                    // Check if this conversation has any accepted images
                    if (!hasAcceptedImages && conversationMessage.getImageAccepted() != null && conversationMessage.getImageAccepted()) {
                        boolean isImageMessage = (conversationMessage.getImageUrl() != null && !conversationMessage.getImageUrl().isEmpty()) || 
                                               (conversationMessage.getImageWidth() != null && conversationMessage.getImageWidth() > 0);
                        if (isImageMessage) {
                            hasAcceptedImages = true;
                            SchnopsnLog.v("Found accepted image - forUser: " + conversationMessage.getForUser() + ", myId: " + MessageReceiver.getInstance().getMyUser().getId());
                        }
                    }
                    
                    boolean isDuplicate = false;
                    // Known id: the row is kept and its message swapped for the new data, and it
                    // is rebuilt only when the signature differs, so an unchanged image message
                    // doesn't load its picture again.
                    if (conversationMessage.getId() != null && messageIds.contains(conversationMessage.getId())) {
                        MessageRow existing = messageRows.get(conversationMessage.getId());
                        if (existing != null) {
                            String signature = rowSignature(conversationMessage);
                            existing.message = conversationMessage;
                            if (!signature.equals(existing.signature)) {
                                existing.signature = signature;
                                existing.row.refresh();
                            }
                        }
                        isDuplicate = true;
                    } else if (conversationMessage.getToken() != null && !conversationMessage.getToken().isEmpty() && 
                             messageTokens.contains(conversationMessage.getToken())) {
                        // Skip if we already have a message with this token
                        isDuplicate = true;
                    }

                    // New messages are recorded by id and by non-empty token before the row is
                    // added, so the next live refresh treats them as duplicates.
                    if (!isDuplicate) {
                        numNew++;
                        if (conversationMessage.getId() != null) {
                            messageIds.add(conversationMessage.getId());
                        }
                        if (conversationMessage.getToken() != null && !conversationMessage.getToken().isEmpty()) {
                            messageTokens.add(conversationMessage.getToken());
                        }
                        // isLast holds only for the final message of a live refresh; after the
                        // user sends text, a refresh whose last message carries the send token
                        // marks it delivered instead of adding a second bubble.
                        boolean isLast = (i == userConversation.getMessages().size() - 1) && bLive;
                        addChatBubble(conversationMessage, isLast);
                    }
                }

                updateRevokeButtonVisibility();
                // Up to three new rows scroll down with animation; a bigger batch, such as the 20
                // rows of a freshly opened conversation, is hidden and shown already at the
                // bottom.
                updateTable(numNew <= 3);
            }
        }
    }

    /**
     * With isAnimation false the table is hidden now and shown after the 0.2 s delay together with
     * updateVisualScroll, so the jump to the bottom is not seen as a scroll.
     */
    public void updateTable(final boolean isAnimation) {
        // Set cell
        scrollPane.setWidget(table);

        // Set Details
        if (!isAnimation) {
            table.setVisible(false);
        }

        // The delayed action is queued on this panel, so the scroll to the bottom runs 0.2 s after
        // the rows were added.
        addAction(Actions.sequence(Actions.delay(0.2f), new RunAction() {
            @Override
            public void run() {
                if (!isAnimation) {
                    table.setVisible(true);
                }
                scrollPane.setScrollPercentY(1);
                scrollPane.setScrollPercentY(1);

                if (!isAnimation) {
                    scrollPane.updateVisualScroll();
                }
            }
        }));
    }

    public void addChatBubble(final UserConversationMessage message, final boolean isLast) {
        // Image messages are exempt from both the acknowledgement skip and the date header.
        boolean imageMessage = isImageMessage(message);
        boolean showDate;

        if (!message.isInfoMessage()) {
            // Marks the server's copy of this client's own send: its token equals the last send
            // token and it is the newest message of a live refresh; any other non-info message
            // hides the delivered label again.
            boolean acknowledged = token != null && token.equals(message.getToken()) && isLast;
            delivered.setVisible(acknowledged);
            // A text message is already on screen from the local echo in enter(), so its server
            // copy is dropped; an image built by the upload handler carries the current token and
            // isLast true, so it sets the delivered label and is still added.
            if (acknowledged && !imageMessage) {
                return;
            }
        }

        // A date header goes above the first text message and above any text message on a
        // different calendar day than the previous one; a message at 23:50 followed by one at
        // 00:10 the next day gets a header, two on the same day do not.
        showDate = !message.isInfoMessage() && !imageMessage
                && (lastTime <= 0 || isDifferentDay(lastTime, message.getTimestamp()));

        // Only text messages advance lastTime, so info and image messages never start a new day on
        // their own.
        if (!message.isInfoMessage() && !imageMessage) {
            lastTime = message.getTimestamp();
        }

        // The row is created with a 220 px height estimate and the lambda builds the bubble block
        // when LazyTable calls it; it reads model.message, so a later refresh draws the newest
        // data, while isLast and showDate stay as they were at creation.
        final MessageRow model = new MessageRow();
        model.message = message;
        model.signature = rowSignature(message);
        model.row = (LazyTable.Row) table.addLazy(getWidth(), 220f, message.getId(), () -> {
            final Table block = new Table();
            block.setWidth(getWidth());
            buildChatBubble(model.message, isLast, block, showDate);
            block.pack();
            return block;
        }).getActor();
        table.row();
        // Rows for messages without an id, such as local echoes, are not tracked and cannot be
        // rebuilt.
        if (message.getId() != null) {
            messageRows.put(message.getId(), model);
        }
    }

    /**
     * Any image hint counts, even a non-null acceptance flag alone, so a permission request with
     * no URL or size still takes the image path.
     */
    private static boolean isImageMessage(UserConversationMessage message) {
        return message.getImageAccepted() != null
                || (message.getImageUrl() != null && !message.getImageUrl().isEmpty())
                || (message.getImageWidth() != null && message.getImageWidth() > 0)
                || (message.getImageHeight() != null && message.getImageHeight() > 0);
    }

    private void buildChatBubble(final UserConversationMessage conversationMessage, boolean isLast, Table table, boolean showDate) {
        SchnopsnLog.v("Chat.addChatBubble: START - Message ID=" + conversationMessage.getId() + ", isLast=" + isLast + ", forUser=" + conversationMessage.getForUser() + ", myUserId=" + MessageReceiver.getInstance().getMyUser().getId());
        
        // isMe is true when the message is addressed to someone other than this client's user,
        // meaning this user sent it to the partner.
        boolean isMe = conversationMessage.getForUser() != MessageReceiver.getInstance().getMyUser().getId();
        SchnopsnLog.v("Chat.addChatBubble: isMe=" + isMe);
        ChatInteraction chatInteraction = null;
        // Info messages become a centered label with no bubble, time label or interaction.
        if (conversationMessage.isInfoMessage()) {
            SchnopsnLog.v("Chat.addChatBubble: Info message detected - " + conversationMessage.getText());
            addInfoMessage(conversationMessage.getText(), 20f, 20f, table);
            return;
        }
        // Only incoming messages with a non-zero friendrequest get the request buttons; accepting
        // marks the partner as a friend, enables the text field and re-checks the image button,
        // since both depend on friend status.
        if (!isMe && conversationMessage.getFriendrequest() != null && conversationMessage.getFriendrequest() != 0) {
            // See if there is a friend request
            chatInteraction = new ChatInteraction(gameDelegate, ChatInteraction.FRIEND_REQUEST,
                    conversationMessage.getFriendrequestStatus(), conversationMessage.getId()) {
                @Override
                public void onInteraction(int interaction) {
                    if (interaction == ChatInteraction.YES) {
                        conversationMessage.setFriendrequestStatus((long) ChatInteraction.MESSAGE_ACCEPTED);
                        user.setFriend(1);
                        enableTextField(true);
                        updateImageButtonVisibility();
                    } else if (interaction == ChatInteraction.NO) {
                        conversationMessage.setFriendrequestStatus((long) ChatInteraction.MESSAGE_DECLINED);
                    }
                }
            };
            chatInteraction.setUser(user);
            chatInteraction.setFriendRequest(conversationMessage);
        }

        // In system conversations the choice overrides in this order: a tournament request, then a
        // coupon replaces it, and a result or stats button is used only when nothing was chosen
        // yet.
        if (isSystem) {
            int status = ChatInteraction.MESSAGE_OPEN;
            if (conversationMessage.getTournamentID() != null && conversationMessage.getTournamentID() != 0) {
                chatInteraction = new ChatInteraction(gameDelegate, ChatInteraction.TOURNAMENT_REQUEST,
                        status, conversationMessage.getId()) {
                    @Override
                    public void onInteraction(int interaction) {
                        super.onInteraction(interaction);
                        if (interaction == ChatInteraction.YES) {
                            gameDelegate.setScreen(new TournamentScreen(gameDelegate));
                        }
                    }
                };
            }

            // A coupon needs more than one character to count.
            if (!isMe && conversationMessage.getCoupon() != null && conversationMessage.getCoupon().length() > 1) {
                chatInteraction = new ChatInteraction(gameDelegate, ChatInteraction.COUPON_REQUEST,
                        ChatInteraction.MESSAGE_OPEN, conversationMessage.getId());
            }

            if (chatInteraction == null && !isMe && conversationMessage.getTournamentResultID() != null && conversationMessage.getTournamentResultID() > 0) {
                chatInteraction = new ChatInteraction(gameDelegate, ChatInteraction.TOURNAMENT_RESULT,
                        ChatInteraction.MESSAGE_OPEN, conversationMessage.getId()) {
                    @Override
                    public void onInteraction(int interaction) {
                        super.onInteraction(interaction);
                        SchnopsnLog.v("Tournament Result interaction");
                        if (interaction == ChatInteraction.YES) {
                            final XMPPTournament tournament = MessageReceiver.getInstance().getTournamentById(conversationMessage.getTournamentResultID());
                            if (tournament != null && tournament.getRankFrom() != null) {
                                SchnopsnLog.v("Showing Tournament Result!");
                                menuScreenDelegate.getTournamentInfo().fadeInOlderTournament(tournament, tournament.getRankFrom());
                            }
                        }
                    }
                };
            }

            if (chatInteraction == null && !isMe && "extstats".equals(conversationMessage.getAction())) {
                chatInteraction = new ChatInteraction(gameDelegate, ChatInteraction.EXTSTATS,
                        ChatInteraction.MESSAGE_OPEN, conversationMessage.getId()) {
                    @Override
                    public void onInteraction(int interaction) {
                        super.onInteraction(interaction);
                        if (interaction == ChatInteraction.YES) {
                            SchnopsnLog.logScreen("EXTSTATS_MESSAGE_OPEN");
                            menuScreenDelegate.switchToMyExtendedStats();
                        }
                    }
                };
            }
        }

        // Team actions apply in any conversation, but only when no earlier interaction was chosen,
        // and their yes button is labelled via teamActionButtonKey.
        if (chatInteraction == null && !isMe && Team.isTeamMessageAction(conversationMessage.getAction())) {
            final String teamAction = conversationMessage.getAction();
            chatInteraction = new ChatInteraction(gameDelegate, ChatInteraction.TEAM_ACTION,
                    ChatInteraction.MESSAGE_OPEN, conversationMessage.getId()) {
                @Override
                public void onInteraction(int interaction) {
                    super.onInteraction(interaction);
                    if (interaction == ChatInteraction.YES) {
                        openTeamAction(teamAction);
                    }
                }
            };
            chatInteraction.setYesText(TranslationManager.translate(teamActionButtonKey(teamAction)));
        }

        // Outside system chats a tournament id always produces an invite, replacing any
        // interaction chosen above, such as a friend request.
        if (!isSystem && conversationMessage.getTournamentID() != null && conversationMessage.getTournamentID() != 0) {
            chatInteraction = new ChatInteraction(gameDelegate, ChatInteraction.TOURNAMENT_INVITE,
                    ChatInteraction.MESSAGE_OPEN, conversationMessage.getId()) {
                @Override
                public void onInteraction(int interaction) {
                    super.onInteraction(interaction);
                    if (interaction == ChatInteraction.YES) {
                        SchnopsnLog.v("TOURNAMENT_INVITE YES");
                    }
                    if (interaction == ChatInteraction.NO) {
                        SchnopsnLog.v("TOURNAMENT_INVITE NO");
                    }
                }
            };
        }

        // Two extra lines leave room in the bubble for the interaction buttons at its bottom
        // right; the flag stops the text from growing again each time the lazy row is rebuilt.
        if (chatInteraction != null && !conversationMessage.isTextExtendedForBubble()) {
            conversationMessage.setText(conversationMessage.getText() + "\n \n");
            conversationMessage.setTextExtendedForBubble(true);
        }

        // Handle image messages
        SchnopsnLog.v("Chat.addChatBubble: Message ID=" + conversationMessage.getId() + 
                     ", isMe=" + isMe + 
                     ", imageAccepted=" + conversationMessage.getImageAccepted() + 
                     ", imageUrl=" + conversationMessage.getImageUrl() +
                     ", imageWidth=" + conversationMessage.getImageWidth() +
                     ", imageHeight=" + conversationMessage.getImageHeight() +
                     ", text='" + conversationMessage.getText() + "'");

        // Image and permission messages are laid out by handleImageMessage instead of the text
        // path below.
        if (isImageMessage(conversationMessage)) {
            handleImageMessage(conversationMessage, isMe, isLast, table);
            return;
        }

        SchnopsnLabel label;
        if (isMe) {
            label = getAssetManager().getMediumLabel(Globals.C_VERY_LIGHT);
        } else {
            label = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
        }

        // A separate unwrapped label measures the text's natural single-line width, which decides
        // the bubble width.
        SchnopsnLabel measureLabel = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
        measureLabel.setWrap(false);
        measureLabel.setText(conversationMessage.getText());

        label.setText(conversationMessage.getText());
        float leftPadding = getWidth() * (1f - 0.75f) / 2f;

        float dimension;
        // Bubbles hug short text and cap long text at 48 % of the width; at width 1000 a text
        // measuring 200 gets 210 and one measuring 900 gets 480 and wraps.
        if (measureLabel.getPrefWidth() < getWidth() * 0.48f) {
            dimension = measureLabel.getPrefWidth() + 10;
        } else {
            dimension = getWidth() * 0.48f;
        }

        // The date header uses the 48 % width with equal side padding, centered in its own row
        // above the bubble.
        if (showDate) {
            final SchnopsnLabel date = getAssetManager().getSmallLabelWhite();
            date.setText(Globals.getTimeString(conversationMessage.getTimestamp(), Globals.DATE_SHORT));
            date.setAlignment(Align.center);
            table.add(date).width(getWidth() * 0.48f).padLeft(leftPadding).padRight(leftPadding).align(Align.center).height(70f).row();
        }

        label.pack();
        label.layout();
        SchnopsnContainer containerLabel = new SchnopsnContainer<>(label);
        containerLabel.width(dimension);
        containerLabel.pad(40f);
        containerLabel.layout();


        // The buttons are anchored bottom-right at 20 px past the bubble width and 30 px up,
        // inside the space the extra lines made.
        if (chatInteraction != null) {
            chatInteraction.setPosition(dimension + 20f, 30f, Align.bottomRight);
            containerLabel.addActor(chatInteraction);
        }

        // Side padding pushes the bubble to one edge: at width 1000 with a 210 px bubble, own
        // messages get left padding 665 and right 125, the partner's the reverse; negative top and
        // bottom padding pull rows 10 px closer.
        if (isMe) {
            table.add(containerLabel).width(dimension)
                    .padRight(leftPadding).padLeft((getWidth() - leftPadding) - dimension).padTop(-10f).padBottom(-10f).row();
            label.setAlignment(Align.right);
        } else {
            table.add(containerLabel).width(dimension)
                    .padRight((getWidth() - leftPadding) - dimension).padLeft(leftPadding).padTop(-10f).padBottom(-10f).row();
            label.setAlignment(Align.left);
        }



        // The table is laid out before the background is added so the container already has its
        // final size.
        table.layout();

        String boxPath;
        if (isMe) {
            boxPath = "png/ui/chatbox_right";
        } else {
            boxPath = "png/ui/chatbox_left";
        }

        // The nine-patch is 130 px wider than the container to leave room for the speech-bubble
        // tail, is centered on it and sent behind the label.
        Image box = getAssetManager().getNinePatchImage(boxPath, containerLabel.getWidth() + 130f, containerLabel.getHeight(), 50, 50, 50, 50);
        box.setPosition(containerLabel.getWidth() / 2f, containerLabel.getHeight() / 2f, Align.center);
        containerLabel.addActor(box);
        box.toBack();

        addTimeLabel(containerLabel, conversationMessage.getTimestamp(), isMe);
    }

    /**
     * Opens for a partner: init resets state, then a stored conversation with messages is rendered
     * at once; otherwise the inbox is requested and the loading indicator stays until the
     * receiver's action 40 branch renders it.
     */
    public void fadeIn(XMPPUser xmppUser) {
        super.fadeIn();

        // The keyboard pops up on open only in game chat, and only while chat is enabled.
        if (isGameChat && isEnabledBummerChat) {
            schnopsnTextfield.popupKeyboard();
        }

        SchnopsnLog.v("fade in chat user = " + xmppUser.getId());
        init(xmppUser);

        // No conversation at all requests the general inbox as well as this partner's; a
        // conversation without a message list requests only the partner's.
        UserConversation userConversation = MessageReceiver.getInstance().getConversation(user.getId(), isGameChat);
        if (userConversation == null) {
            MessageManager.getInstance().sendRequestInbox();
            MessageManager.getInstance().sendRequestInboxFor(user.getId());
            fadeInLoading();
        } else {
            if (userConversation.getMessages() == null) {
                MessageManager.getInstance().sendRequestInboxFor(user.getId());
                fadeInLoading();
            } else {
                setupConversation(false);
            }
        }
    }

    /**
     * Re-opening without a new partner keeps the rows already shown; setupConversation(false) adds
     * only messages not yet in messageIds or messageTokens.
     */
    @Override
    public void fadeIn() {
        super.fadeIn();

        SchnopsnLog.i("fade in chat");

        if (isEnabledBummerChat) {
            schnopsnTextfield.popupKeyboard();
        }
        setupConversation(false);
    }

    /**
     * Resets everything tied to the previous partner: loading bubbles, table rows, the dedupe
     * sets, tracked rows and lastTime, so the first text message gets a date header again.
     */
    public void init(XMPPUser xmppUser) {
        SchnopsnLog.i("init chat user =  " + user);

        // Clean up any loading bubbles from previous conversation
        cleanupLoadingBubbles();
        
        // Loading bubbles are removed before table.clear, while they are still children of the
        // table.
        table.clear();
        toFront();
        user = xmppUser;
        messageIds.clear();
        if (messageTokens != null) {
            messageTokens.clear();
        }
        messageRows.clear();
        lastTime = 0;
        profileImage.update(xmppUser);
        // The input row is shown to friends and in game chat; for anyone else it is removed and
        // the scroll pane takes its space.
        if (user.getFriend() == 1 || isGameChat) {
            enableTextField(true);
        } else {
            disableTextField(true);
        }

        // isSystem is set before the two button updates because both read it.
        isSystem = xmppUser.isSystem();
        updateImageButtonVisibility();
        updateRevokeButtonVisibility();

        // The bin button comes back unless the game-chat toggle occupies its spot.
        if (!disableButton.isVisible()) {
            deleteButton.setVisible(true);
        }

        messageIds.clear();
        messageRows.clear();
    }

    /**
     * isRemove true hides the field and lets the scroll pane reach the bottom; false keeps it in
     * place but untouchable, with a hint chosen by whether the toggle is shown. Either way the
     * toggle ends up checked.
     */
    public void disableTextField(boolean isRemove) {
        isEnabledBummerChat = false;
        if (isRemove) {
            schnopsnTextfield.setVisible(false);
            scrollPane.setSize(getWidth(), colorSpriteTop.getY());
            scrollPane.setY(0);
            scrollPane.setScrollPercentY(1);
        } else {
            schnopsnTextfield.setTouchable(Touchable.disabled);
            if (disableButton.isVisible()) {
                schnopsnTextfield.setMessageText(TranslationManager.translate("textChatDisabledMe"));
            } else {
                schnopsnTextfield.setMessageText(TranslationManager.translate("textChatDisabledYou"));
            }
        }

        setChecked(true);
    }

    /**
     * Mirrors disableTextField: isRemove true gives the field back its height under the scroll
     * pane, false only unlocks it and restores the normal hint; the toggle ends up unchecked.
     */
    public void enableTextField(boolean isRemove) {
        isEnabledBummerChat = true;
        schnopsnTextfield.setVisible(true);

        if (isRemove) {
            scrollPane.setSize(getWidth(), colorSpriteTop.getY() - schnopsnTextfield.getHeight());
            scrollPane.setY(schnopsnTextfield.getHeight());
            scrollPane.setScrollPercentY(1);
            table.layout();
        } else {
            schnopsnTextfield.setTouchable(Touchable.enabled);
            schnopsnTextfield.setMessageText(TranslationManager.translate("textTextfieldChat"));
        }
        setChecked(false);
    }

    /**
     * A programmatic setChecked does not trigger the ClickListener, so no prompt opens here.
     */
    private void setChecked(boolean isChecked) {
        disableButton.setChecked(isChecked);
    }

    public void setDisableButtonVisible(boolean isVisible) {
        disableButton.setVisible(isVisible);
    }

    public void enableChat() {
    }

    public void disableChat() {
    }

    public void tournamentJoinError() {
    }

    /**
     * Image button visibility is re-evaluated because it depends on isGameChat.
     */
    public void setGameChat(boolean gameChat) {
        schnopsnTextfield.setCloseKeyboard(false);
        isGameChat = gameChat;
        updateImageButtonVisibility();
    }

    private void updateImageButtonVisibility() {
        if (imageButton == null) return;
        // Images are only offered to friends in regular (non-system, non-game) chats
        boolean isFriend = (user != null) && (user.getFriend() == 1 || isGameChat);
        boolean bothSupportImageChat = supportsImageChat();
        // The button appears only in ordinary chats with a partner who is a friend and when
        // supportsImageChat passes; when hidden it is also made untouchable.
        boolean showImageButton = !isSystem && !isGameChat && isFriend && bothSupportImageChat;
        imageButton.setVisible(showImageButton);
        imageButton.setTouchable(showImageButton ? Touchable.enabled : Touchable.disabled);
    }

    /**
     * Check if both sender and receiver clients support image chat
     * Based on client version comparison
     */
    private boolean supportsImageChat() {
        // Checks the remote feature flag, then the partner's own image setting, then both client
        // versions; any failing check returns false.
        if (user == null) return false;
        
        // Check server-controlled feature flag
        boolean featureEnabled = SchnopsnSettingsData.getInstance().getBoolConfigValue("enableChatImageSend");
        if (!featureEnabled) {
            SchnopsnLog.v("Chat: supportsImageChat -> feature disabled via Remote Config");
            return false;
        }
        
        // Check if recipient has image messages enabled
        boolean recipientAllowsImages = user.isEnableMessageImages();
        if (!recipientAllowsImages) {
            SchnopsnLog.v("Chat: supportsImageChat -> recipient has disabled message images");
            return false;
        }
        
        // Check if the partner's client version can receive images
        long partnerVersion = user.getVersion();
        // Both sides must pass the same threshold test in isVersionSupported.
        boolean partnerSupports = isVersionSupported(partnerVersion);

        // Check if this client can send images
        long myVersion = SchnopsnSettingsData.getInstance().getVersionNumber();
        boolean iSupport = isVersionSupported(myVersion);

        SchnopsnLog.v("Chat: supportsImageChat -> partnerSupports=" + partnerSupports + ", iSupport=" + iSupport + ", featureEnabled=" + featureEnabled + ", recipientAllowsImages=" + recipientAllowsImages);

        return partnerSupports && iSupport;
    }
    
    /**
     * Check if a version supports image chat
     * Versions below 1000: versionCode > 294
     * Newer versions: versionCode > 1192
     */
    private boolean isVersionSupported(long version) {
        // For example, 300 passes, 294 fails, 1100 fails and 1200 passes.
        if (version < 1000) {
            // Older version baseline
            return version > 294;
        } else {
            // Newer version baseline
            return version > 1192;
        }
    }

    /**
     * Update revoke image permission button visibility.
     * Button is shown when:
     * - Image permission has been granted AND
     * - It's a real user (not system) AND
     * - It's not a game chat
     */
    private void updateRevokeButtonVisibility() {
        if (revokeImagePermissionButton == null) return;

        boolean hasActivePermission = false;
        // The permission lookup runs only when this client's user is known; otherwise the button
        // stays hidden.
        if (user != null && MessageReceiver.getInstance().getMyUser() != null) {
            hasActivePermission = MessageReceiver.getInstance().isImagePermissionGranted(user.getId());
        }

        boolean showRevokeButton = hasActivePermission && !isSystem && !isGameChat;
        revokeImagePermissionButton.setVisible(showRevokeButton);
    }

    /**
     * Handle image selection from camera or gallery
     */
    private void handleImageSelected(byte[] imageData) {
        SchnopsnLog.v("Chat: handleImageSelected called with " + imageData.length + " bytes");
        // A pick that arrives after the panel lost its partner or switched to game chat is
        // dropped.
        if (user == null || isGameChat) {
            SchnopsnLog.v("Chat: Cannot handle image - user is " + (user == null ? "null" : "valid") + ", isGameChat=" + isGameChat);
            return;
        }
        
        // Generate unique token for this upload
        token = UUID.randomUUID().toString();
        // The token is copied into a final local because a later text send replaces the field,
        // while this upload's receiver must keep matching its own token.
        final String uploadToken = token;
        
        // Show loading bubble
        SchnopsnContainer loadingBubble = createLoadingImageBubble(true);
        // The placeholder goes on the right side right away and is remembered under the token so
        // either result can remove it.
        loadingBubbles.put(token, loadingBubble);
        addLoadingBubbleToTable(loadingBubble, true);
        updateTable(true);
        
        // Upload image along with token
        SchnopsnLog.v("Chat: Uploading image to user " + user.getId() + " with token " + token);
        MessageManager.getInstance().uploadChatImage(imageData, user.getId(), token);
        
        // Register receiver for upload completion
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            // One receiver per upload; it unregisters itself once it has handled its own result.
            @Override
            public int[] getReactions() {
                return new int[]{351, 352};
            }

            @Override
            public String getReceiverName() {
                return "Chat.imageUpload";
            }

            @Override
            public void actionReceived(int action) {
                // Failure removes this upload's placeholder and unregisters.
                if (action == 351) {
                    // Remove loading bubble on error
                    SchnopsnLog.v("Chat image upload failed for token " + uploadToken);
                    SchnopsnContainer loadingBubble = loadingBubbles.remove(uploadToken);
                    if (loadingBubble != null) {
                        removeBubbleFromTable(loadingBubble);
                    }
                    MessageReceiver.getInstance().removeActionReceiver(this);
                } else if (action == 352) {
                    // Add bubble immediately with the returned URL
                    SchnopsnLog.v("Chat image upload successful, creating local bubble");

                    // Get the stored upload values from MessageReceiver
                    String imageUrl = MessageReceiver.getInstance().getLastUploadedChatImageUrl();
                    // Success data is read from MessageReceiver's last-upload fields; if they
                    // belong to another upload's token, this receiver returns without
                    // unregistering and keeps waiting for its own result.
                    int width = MessageReceiver.getInstance().getLastUploadedChatImageWidth();
                    int height = MessageReceiver.getInstance().getLastUploadedChatImageHeight();
                    long toUserId = MessageReceiver.getInstance().getLastUploadedChatImageToUserId();
                    String messageToken = MessageReceiver.getInstance().getLastUploadedChatImageToken();
                    if (!uploadToken.equals(messageToken)) {
                        return;
                    }

                    // Log image sent event
                    try {
                        // Event logging is wrapped so a JSON error cannot stop the bubble from
                        // being added.
                        JSONObject eventData = new JSONObject();
                        eventData.put("recipient_user_id", toUserId);
                        eventData.put("image_width", width);
                        eventData.put("image_height", height);
                        eventData.put("image_size_bytes", imageData != null ? imageData.length : 0);
                        if (user != null) {
                            eventData.put("recipient_name", user.getName());
                        }
                        SchnopsnLog.logScreen("CHAT_IMAGE_SENT", eventData);
                    } catch (Exception e) {
                        SchnopsnLog.e("Failed to log chat image sent event: " + SchnopsnUtils.stackTraceToString(e));
                    }

                    // The image is shown only if the chat still displays the partner it went to
                    // and the server returned a URL; otherwise this branch adds nothing, and the
                    // receiver is still removed.
                    if (user != null && user.getId() == toUserId && imageUrl != null && !imageUrl.isEmpty()) {
                        // Remove loading bubble
                        SchnopsnContainer loadingBubble = loadingBubbles.remove(messageToken);
                        if (loadingBubble != null) {
                            removeBubbleFromTable(loadingBubble);
                        }

                        // Create a temporary message for the bubble with the URL from server
                        UserConversationMessage userConversationMessage = new UserConversationMessage();
                        // The local message carries the server's URL and size with imageAccepted
                        // true, so buildChatBubble shows the picture at once; forUser set to the
                        // partner makes it an own message.
                        userConversationMessage.setText("");
                        userConversationMessage.setForUser(user.getId());
                        userConversationMessage.setTimestamp(System.currentTimeMillis());
                        userConversationMessage.setToken(messageToken);
                        userConversationMessage.setImageUrl(imageUrl);
                        userConversationMessage.setImageWidth((long) width);
                        userConversationMessage.setImageHeight((long) height);
                        userConversationMessage.setImageAccepted(true);
                        
                        // Store token to prevent a duplicate bubble when the conversation is refreshed
                        if (messageTokens == null) {
                            messageTokens = new LinkedHashSet<>();
                        }
                        // Recording the token makes setupConversation skip the server's copy of
                        // this image, which carries the same token.
                        messageTokens.add(messageToken);

                        // Add bubble immediately
                        addChatBubble(userConversationMessage, true);
                        updateTable(true);
                    }
                    MessageReceiver.getInstance().removeActionReceiver(this);
                }
            }
        });
    }


    /**
     * Handle image messages
     */
    private void handleImageMessage(UserConversationMessage conversationMessage, boolean isMe, boolean isLast, Table table) {
        // Three outcomes: a permission request bubble, an image bubble, or nothing at all.
        Boolean imageAccepted = conversationMessage.getImageAccepted();
        String imageUrl = conversationMessage.getImageUrl();

        SchnopsnLog.v("Chat: handleImageMessage -> isMe=" + isMe + ", imageAccepted=" + imageAccepted + ", imageUrl=" + imageUrl 
                + ", imageWidth=" + conversationMessage.getImageWidth() + ", imageHeight=" + conversationMessage.getImageHeight()
                + ", messageId=" + conversationMessage.getId() + ", forUser=" + conversationMessage.getForUser()
                + ", myUserId=" + MessageReceiver.getInstance().getMyUser().getId());

        // If this is a message from the other user with imageAccepted = null and no image set yet,
        // show the permission request box as a bubble
        boolean hasNoUrl = imageUrl == null || imageUrl.isEmpty();
        // An incoming image message with no decision and no URL counts as the partner asking to
        // send images; the bubble repeats buildChatBubble's text layout with accept and decline
        // buttons.
        if (!isMe && imageAccepted == null && hasNoUrl) {
            SchnopsnLog.v("Chat: No image permission yet for user " + (user != null ? user.getId() : "null") + ", showing permission request bubble");
            // Show the permission request box as a bubble
            SchnopsnLabel label = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
            // The two extra lines leave room for the buttons, as in buildChatBubble.
            String bodyText = TranslationManager.translate("txtAcceptImagesBody", user.getName()) + "\n \n";
            label.setText(bodyText);

            float leftPadding = getWidth() * (1f - 0.75f) / 2f;
            float dimension;

            // Measure text width
            SchnopsnLabel measureLabel = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
            measureLabel.setWrap(false);
            measureLabel.setText(bodyText);
            if (measureLabel.getPrefWidth() < getWidth() * 0.48f) {
                dimension = measureLabel.getPrefWidth() + 10;
            } else {
                dimension = getWidth() * 0.48f;
            }

            label.pack();
            label.layout();
            SchnopsnContainer containerLabel = new SchnopsnContainer<>(label);
            containerLabel.width(dimension);
            containerLabel.pad(40f);
            containerLabel.layout();

            // Add the buttons inside the bubble using ChatInteraction
            // Map imageAccepted Boolean to long value for status
            long status = ChatInteraction.MESSAGE_OPEN;
            if (conversationMessage.getImageAccepted() != null) {
                status = conversationMessage.getImageAccepted() ? ChatInteraction.MESSAGE_ACCEPTED : ChatInteraction.MESSAGE_DECLINED;
            }
            final ChatInteraction chatInteraction = new ChatInteraction(
                gameDelegate, ChatInteraction.IMAGE_PERMISSION_REQUEST, 
                status,
                conversationMessage.getId() != null ? conversationMessage.getId() : 0
            ) {
                @Override
                public void onInteraction(int interaction) {
                    if (interaction == ChatInteraction.YES) {
                        // Accept permission
                        SchnopsnLog.v("Chat: Image permission accepted for user " + (user != null ? user.getId() : "null"));
                        // Accepting updates the shown message and the stored message with the same
                        // id, so later renders keep the decision.
                        conversationMessage.setImageAccepted(true);
                        
                        // Update the conversation in MessageReceiver
                        if (user != null) {
                            UserConversation conversation = MessageReceiver.getInstance().getConversation(user.getId(), isGameChat);
                            if (conversation != null && conversation.getMessages() != null) {
                                // Find and update the message in the conversation
                                for (UserConversationMessage msg : conversation.getMessages()) {
                                    if (msg.getId() != null && msg.getId().equals(conversationMessage.getId())) {
                                        SchnopsnLog.v("Chat: Updating message in conversation: setting imageAccepted=true");
                                        msg.setImageAccepted(true);
                                        break;
                                    }
                                }
                            }
                            // The permission is recorded before updateRevokeButtonVisibility,
                            // which reads it.
                            MessageReceiver.getInstance().setImagePermission(user.getId(), true);
                        }
                        updateRevokeButtonVisibility();
                        if (user != null) {
                            SchnopsnLog.v("Chat: Sending permission response");
                            MessageManager.getInstance().sendImagePermissionResponse(user.getId(), true);
                            // Request the conversation again after a short delay
                            addAction(Actions.sequence(Actions.delay(0.5f), new RunAction() {
                                @Override
                                public void run() {
                                    // The refresh after 0.5 s is skipped if by then the panel is
                                    // hidden or has no partner.
                                    if (user != null && isVisible()) {
                                        SchnopsnLog.v("Chat: Requesting conversation refresh after permission acceptance");
                                        MessageManager.getInstance().sendRequestInboxFor(user.getId());
                                    }
                                }
                            }));
                        }
                    } else if (interaction == ChatInteraction.NO) {
                        SchnopsnLog.v("Chat: Image permission declined for user " + (user != null ? user.getId() : "null"));
                        // Declining changes the shown message only, then records the denial
                        // locally and sends it.
                        conversationMessage.setImageAccepted(false);
                        
                        if (user != null) {
                            MessageReceiver.getInstance().setImagePermission(user.getId(), false);
                        }
                        updateRevokeButtonVisibility();
                        if (user != null) {
                            MessageManager.getInstance().sendImagePermissionResponse(user.getId(), false);
                        }
                    }
                }
            };
            chatInteraction.setUser(user);
            // Placed like other interaction buttons, bottom-right inside the extended bubble.
            chatInteraction.setPosition(dimension + 20f, 30f, Align.bottomRight);
            containerLabel.addActor(chatInteraction);

            // Add to table from the left side (other user)
            table.add(containerLabel).width(dimension)
                    .padRight((getWidth() - leftPadding) - dimension).padLeft(leftPadding)
                    .padTop(-10f).padBottom(-10f).row();
            label.setAlignment(Align.left);

            // Same background sequence as text bubbles: layout first, then a left-side nine-patch
            // 130 px wider than the container, centered and sent behind the label.
            table.layout();
            String boxPath = "png/ui/chatbox_left";
            Image box = getAssetManager().getNinePatchImage(boxPath, containerLabel.getWidth() + 130f,
                    containerLabel.getHeight(), 50, 50, 50, 50);
            box.setPosition(containerLabel.getWidth() / 2f, containerLabel.getHeight() / 2f, Align.center);
            containerLabel.addActor(box);
            box.toBack();

            addTimeLabel(containerLabel, conversationMessage.getTimestamp(), false);
            return;
        }

        // For messages we sent OR for received images that have been accepted, display image
        if (imageUrl != null && !imageUrl.isEmpty() && (isMe || (imageAccepted != null && imageAccepted))) {
            SchnopsnLog.v("Chat: Displaying image bubble for message " + conversationMessage.getId());
            // Own images always show; received ones only after acceptance. A declined received
            // image, or an accepted one with no URL, adds nothing to the block.
            displayImageBubble(conversationMessage, isMe, table);
        }
    }

    /**
     * Display a square image bubble, max 300px
     * Handles both sent and received images with the same layout
     */
    private void displayImageBubble(final UserConversationMessage conversationMessage, boolean isMe, Table table) {
        SchnopsnLog.v("Chat: displayImageBubble - URL: " + conversationMessage.getImageUrl() + ", thumb: " + conversationMessage.getImageThumbnailUrl() + ", isMe: " + isMe);
        // The square container is at most 300 px or 48 % of the width, and the 40 px margin leaves
        // a 220 px image area at full size.
        float leftPadding = getWidth() * (1f - 0.75f) / 2f;
        float maxChatWidth = getWidth() * 0.48f;

        // Square container layout, max 300px
        float containerWidth = Math.min(300f, maxChatWidth);
        float containerHeight = containerWidth;
        float imageMargin = 40f; // consistent margin inside the chat bubble
        
        // Image area inside the margin
        final float imageAreaWidth = containerWidth - (imageMargin * 2);
        final float imageAreaHeight = imageAreaWidth;
        
        // On load the texture is scaled to cover the image area with its aspect ratio kept: an
        // 800×400 picture gets ratios 0.275 and 0.55, uses 0.55, becomes 440×220 and is centered
        // at (150, 150), so it extends past the area horizontally.
        final URLImage imageBubble = new URLImage() {
            @Override
            public void onLoaded() {
                super.onLoaded();
                // Get actual texture dimensions
                float imgW = 0;
                float imgH = 0;
                if (getTexture() != null) {
                    imgW = getTexture().getWidth();
                    imgH = getTexture().getHeight();
                    SchnopsnLog.v("Chat: Image loaded with texture size: " + imgW + "x" + imgH);
                }
                
                // Without a texture size, the image keeps the area size set before loading.
                if (imgW > 0 && imgH > 0) {
                    // Scale to fill (Center Crop) logic: 
                    // We want to FILL imageAreaWidth x imageAreaHeight while keeping aspect ratio
                    float widthRatio = imageAreaWidth / imgW;
                    float heightRatio = imageAreaHeight / imgH;
                    float scale = Math.max(widthRatio, heightRatio);
                    
                    float scaledWidth = imgW * scale;
                    float scaledHeight = imgH * scale;
                    
                    setSize(scaledWidth, scaledHeight);
                    
                    // Position: Center the scaled image within the intended bubble area
                    // imageMargin is the offset from container edges
                    float centerX = imageMargin + (imageAreaWidth / 2f);
                    float centerY = imageMargin + (imageAreaHeight / 2f);
                    setPosition(centerX, centerY, Align.center);
                    SchnopsnLog.v("Chat: Image positioned at " + getX() + "," + getY() + " with size " + scaledWidth + "x" + scaledHeight);
                } else {
                    SchnopsnLog.iStrange("Chat: Failed to get texture dimensions in onLoaded()");
                }
            }
        };
        imageBubble.setLoadingPlaceholder(getAssetManager().getDrawable("png/ui/chatImage_loading_center"));
        imageBubble.setGameDelegate(gameDelegate);
        
        // Without a thumbnail URL, build one from the image URL with fit=fit
        String thumbUrl = conversationMessage.getImageThumbnailUrl();
        // Without a thumbnail URL one is built from the image URL at the image area size: a URL
        // without a query gets "?wi=220&he=220&fit=fit", one that already has a query gets the
        // same parameters joined with "&".
        if (thumbUrl == null || thumbUrl.isEmpty()) {
            String baseUrl = conversationMessage.getImageUrl();
            if (baseUrl != null && !baseUrl.isEmpty()) {
                String separator = baseUrl.contains("?") ? "&" : "?";
                int size = (int)imageAreaWidth;
                thumbUrl = baseUrl + separator + "wi=" + size + "&he=" + size + "&fit=fit";
            }
        }

        // Set the image size to fill the image area
        imageBubble.setSize(imageAreaWidth, imageAreaHeight);
        
        // Load image (thumbnail first if available)
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
             SchnopsnLog.v("Chat: Loading thumbnail URL (with cache): " + thumbUrl);
             imageBubble.loadWithCache(thumbUrl);
        } else if (conversationMessage.getImageUrl() != null) {
             // Fallback to the original image URL
             SchnopsnLog.v("Chat: Loading original image URL (with cache): " + conversationMessage.getImageUrl());
             imageBubble.loadWithCache(conversationMessage.getImageUrl());
        } else {
            SchnopsnLog.iStrange("Chat: No image URL available to load!");
        }

        // Wrap in a container for proper layout and background with explicit imageMargin
        final SchnopsnContainer containerImage = new SchnopsnContainer<>(imageBubble);
        // The container is forced square and padded by the margin, and made touchable so a tap
        // opens the original image, not the thumbnail, full screen with its stored size.
        containerImage.width(containerWidth);
        containerImage.height(containerHeight);
        containerImage.pad(imageMargin);
        containerImage.layout();
        containerImage.setTouchable(Touchable.enabled);
        
        containerImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Open full screen preview
                SchnopsnLog.v("Chat: Image bubble clicked - opening full screen for URL: " + conversationMessage.getImageUrl());
                openImageFullScreen(conversationMessage.getImageUrl(), 
                                  conversationMessage.getImageWidth(),
                                  conversationMessage.getImageHeight());
            }
        });



        // Add to table based on sender
        if (isMe) {
            // Same edge placement as text bubbles, using the container width.
            table.add(containerImage).width(containerWidth)
                    .padRight(leftPadding).padLeft((getWidth() - leftPadding) - containerWidth)
                    .padTop(-10f).padBottom(-10f).row();
        } else {
            table.add(containerImage).width(containerWidth)
                    .padRight((getWidth() - leftPadding) - containerWidth).padLeft(leftPadding)
                    .padTop(-10f).padBottom(-10f).row();
        }

        table.layout();

        // Add speech bubble background using container dimensions
        String boxPath;
        if (isMe) {
            boxPath = "png/ui/chatbox_right";
        } else {
            boxPath = "png/ui/chatbox_left";
        }

        // Add 130 extra width to account for the speech bubble tail
        Image box = getAssetManager().getNinePatchImage(boxPath, containerImage.getWidth() + 130, 
                containerImage.getHeight(), 50, 50, 50, 50);
        box.setPosition(containerImage.getWidth() / 2f, containerImage.getHeight() / 2f, Align.center);
        containerImage.addActor(box);
        box.toBack();

        addTimeLabel(containerImage, conversationMessage.getTimestamp(), isMe);
    }

    /**
     * Null sizes become 0 before being passed on; nothing opens if the menu has no full-screen
     * view.
     */
    private void openImageFullScreen(String imageUrl, Long width, Long height) {
        SchnopsnLog.v("Chat: openImageFullScreen called with URL: " + imageUrl);
        ChatImageFullScreen fullScreen = menuScreenDelegate.getChatImageFullScreen();
        if (fullScreen != null) {
            SchnopsnLog.v("Chat: ChatImageFullScreen instance found, setting image and fading in");
            fullScreen.setImage(imageUrl, width != null ? width.intValue() : 0, height != null ? height.intValue() : 0);
            fullScreen.fadeIn();
        } else {
            SchnopsnLog.iStrange("Chat: ChatImageFullScreen instance is null!");
        }
    }

    /**
     * Create a square loading image bubble
     */
    private SchnopsnContainer createLoadingImageBubble(boolean isMe) {
        // Uses the same square size and margin as displayImageBubble so the placeholder matches
        // the image bubble that replaces it.
        float leftPadding = getWidth() * (1f - 0.75f) / 2f;
        float maxChatWidth = getWidth() * 0.48f;

        // Same square layout as displayImageBubble
        float containerWidth = Math.min(300f, maxChatWidth);
        float containerHeight = containerWidth;
        float imageMargin = 40f; // consistent margin inside the chat bubble

        // Create loading spinner image
        Image loadingIndicator = getAssetManager().getImage("png/ui/chatImage_loading");
        
        // Wrap in container with padding
        final float bubblePadding = imageMargin;
        final float imageContainerSize = containerWidth - (bubblePadding * 2);
        
        final Image finalLoadingIndicator = loadingIndicator;
        // layout is overridden to put the spinner at the center of the inner square after the
        // container's own layout has placed it.
        SchnopsnContainer loadingContainer = new SchnopsnContainer<Image>(finalLoadingIndicator) {
            @Override
            public void layout() {
                super.layout();
                // Center the loading indicator
                float centerX = bubblePadding + imageContainerSize / 2f;
                float centerY = bubblePadding + imageContainerSize / 2f;
                finalLoadingIndicator.setPosition(centerX, centerY, Align.center);
            }
        };
        loadingContainer.width(containerWidth);
        loadingContainer.height(containerHeight);
        loadingContainer.pad(bubblePadding);
        loadingContainer.layout();
        
        return loadingContainer;
    }

    /**
     * Add loading bubble to table
     */
    private void addLoadingBubbleToTable(SchnopsnContainer loadingBubble, boolean isMe) {
        // Placement and background match displayImageBubble; isMe picks the side and the bubble
        // image.
        float leftPadding = getWidth() * (1f - 0.75f) / 2f;
        float maxChatWidth = getWidth() * 0.48f;
        float containerWidth = Math.min(300f, maxChatWidth);

        if (isMe) {
            // Loading bubble on right side
            table.add(loadingBubble).width(containerWidth)
                    .padRight(leftPadding).padLeft((getWidth() - leftPadding) - containerWidth)
                    .padTop(-10f).padBottom(-10f).row();
        } else {
            // Loading bubble on left side
            table.add(loadingBubble).width(containerWidth)
                    .padRight((getWidth() - leftPadding) - containerWidth).padLeft(leftPadding)
                    .padTop(-10f).padBottom(-10f).row();
        }

        table.layout();

        // Add chat bubble background
        String boxPath = isMe ? "png/ui/chatbox_right" : "png/ui/chatbox_left";
        Image box = getAssetManager().getNinePatchImage(boxPath, 
                loadingBubble.getWidth() + 130, loadingBubble.getHeight(), 50, 50, 50, 50);
        box.setPosition(loadingBubble.getWidth() / 2f, loadingBubble.getHeight() / 2f, Align.center);
        loadingBubble.addActor(box);
        box.toBack();
    }

    /**
     * Remove bubble from table
     */
    private void removeBubbleFromTable(SchnopsnContainer bubble) {
        // Removes the bubble only when it sits in this table, directly or one level down, then
        // lays the table out again so the gap closes.
        if (bubble != null && bubble.getParent() != null) {
            // Find and remove the row containing this bubble
            if (bubble.getParent() == table || bubble.getParent() != null && bubble.getParent().getParent() == table) {
                table.removeActor(bubble);
                table.invalidate();
                table.layout();
            }
        }
    }

    /**
     * Clean up all loading bubbles
     */
    private void cleanupLoadingBubbles() {
        // Called by init before the table is cleared; emptying the map stops old tokens from
        // matching a later upload result.
        for (SchnopsnContainer loadingBubble : loadingBubbles.values()) {
            removeBubbleFromTable(loadingBubble);
        }
        loadingBubbles.clear();
    }

    /**
     * Horizontal gap between the edge of the bubble background and the time label.
     */
    private static final float TIME_LABEL_SIDE_OFFSET = 5f;

    /**
     * Distance of the time label from the container's bottom edge.
     */
    private static final float TIME_LABEL_VERTICAL_OFFSET = 32f;

    private void addTimeLabel(SchnopsnContainer<?> container, long timestamp, boolean isMe) {
        // Messages without a positive timestamp get no time label.
        if (timestamp <= 0) {
            return;
        }
        SchnopsnLabel timeLabel = getAssetManager().getVerySmallLabelWhite();
        // SimpleDateFormat is not thread-safe, so each use of the shared static instance is
        // synchronized on it.
        synchronized (TIME_FORMAT) {
            timeLabel.setText(TIME_FORMAT.format(new Date(timestamp)));
        }
        timeLabel.pack();
        timeLabel.layout();
        float labelWidth = timeLabel.getWidth();

        final float x, y;
        // The background reaches 65 px past each side of the container, so the label starts 70 px
        // outside it: with a 300 px container an own message's label starts at x 370 and a
        // partner's ends at x −70.
        if (isMe) {
            x = container.getWidth() + BUBBLE_EXTRA_HALF + TIME_LABEL_SIDE_OFFSET;
            y = TIME_LABEL_VERTICAL_OFFSET;
            timeLabel.setAlignment(Align.bottomLeft);
        } else {
            x = -(BUBBLE_EXTRA_HALF + TIME_LABEL_SIDE_OFFSET) - labelWidth;
            y = TIME_LABEL_VERTICAL_OFFSET;
            timeLabel.setAlignment(Align.bottomRight);
        }
        timeLabel.setPosition(x, y);
        container.addActor(timeLabel);
    }

    private boolean isDifferentDay(long previousTimestamp, long currentTimestamp) {
        // Non-positive timestamps count as the same day, so no header is added for them.
        if (previousTimestamp <= 0 || currentTimestamp <= 0) {
            return false;
        }
        // Compares year and day of year in the device's default time zone, so the day boundary is
        // local midnight.
        final java.util.Calendar previous = java.util.Calendar.getInstance();
        previous.setTimeInMillis(previousTimestamp);
        final java.util.Calendar current = java.util.Calendar.getInstance();
        current.setTimeInMillis(currentTimestamp);
        return previous.get(java.util.Calendar.YEAR) != current.get(java.util.Calendar.YEAR)
                || previous.get(java.util.Calendar.DAY_OF_YEAR) != current.get(java.util.Calendar.DAY_OF_YEAR);
    }

    private void addInfoMessage(final String text, final float topPadding, final float bottomPadding, final Table table) {
        SchnopsnLabel infoLabel = getAssetManager().getSmallLabelWhite();
        infoLabel.setText(text);
        infoLabel.setAlignment(Align.center);
        float leftPadding = getWidth() * (1f - 0.75f) / 2f;
        // Info rows are capped at the bubble width and centered with equal side padding.
        float maxChatWidth = getWidth() * 0.48f;
        table.add(infoLabel).width(maxChatWidth).padLeft(leftPadding).padRight(leftPadding).align(Align.center)
                .padTop(topPadding).padBottom(bottomPadding).row();
    }

    /**
     * Hours and minutes in 24-hour form.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    private static final float CHAT_WIDTH_PERCENTAGE = 0.75f;

    private static final float MAX_BUBBLE_WIDTH_PERCENTAGE = 0.48f;

    private static final float BUBBLE_EXTRA_WIDTH = 130f;

    /**
     * Half of the 130 px added to every bubble background; addTimeLabel uses it to clear the
     * background edge.
     */
    private static final float BUBBLE_EXTRA_HALF = 65.0f;

    /**
     * Holds the header actors that updateFixActor keeps at fixActorPosition in stage coordinates.
     */
    protected SchnopsnActor fixActors;
    private Vector2 fixActorPosition;
    private Image bgTop;

    /**
     * Unknown actions fall back to the generic team button text.
     */
    static String teamActionButtonKey(String action) {
        if ("teamApplication".equals(action)) return "teamMsgBtnApplication";
        if ("teamInvite".equals(action)) return "teamMsgBtnInvite";
        if ("teamApplicationDeclined".equals(action)) return "teamMsgBtnFindTeam";
        if ("teamInviteDeclined".equals(action)) return "teamMsgBtnSearchPlayers";
        return "teamMsgBtnTeam";
    }

    private void openTeamAction(String action) {
        // Logging failures are swallowed so the navigation below still runs.
        try {
            JSONObject p = new JSONObject();
            p.put("action", action);
            SchnopsnLog.logScreen("TEAM_MESSAGE_BUTTON", p);
        } catch (Exception ignore) {
        }
        // teamInvite asks Find Team to fetch pending invites before it opens; application or any
        // other action opens the user's own team, passing a runnable that opens Find Team.
        if ("teamInvite".equals(action)) {
            // Open the Find Team screen with the pending invites requested
            FindTeamCenter.requestInvitesOnOpen();
            menuScreenDelegate.fadeInFindTeam();
        } else if ("teamApplicationDeclined".equals(action)) {
            menuScreenDelegate.fadeInFindTeam();
        } else if ("teamInviteDeclined".equals(action)) {
            TeamNavigation.openPlayerSearch(gameDelegate);
        } else { // application or anything else
            TeamNavigation.openOwnTeam(gameDelegate, new Runnable() {
                @Override
                public void run() {
                    menuScreenDelegate.fadeInFindTeam();
                }
            });
        }
    }

    /**
     * Adds an info line with 20 px padding above and below to the main chat table.
     */
    private void addInfoMessage(String string) {
        addInfoMessage(string, 20f, 20f, table);
    }

    /**
     * Show a premium gate box when a non-premium user tries to use chat features.
     */
    private void showBuyPremiumBox() {
        PremiumGateBox.show(gameDelegate, this, menuScreenDelegate, "chatimage", "premiumFeatureChatImage", null);
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // Closing a normal chat logs the close and requests an idle interstitial; game chat closes
        // without either.
        if (!isGameChat) {
            SchnopsnLog.logScreen("CLOSE_CHAT");
            InterstitialManager.getInstance().showIdleAd("CLOSE_CHAT");
        }
    }
}

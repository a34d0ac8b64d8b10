package com.galmemex.schnopsn.actors.ui;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamChat;
import com.galmemex.schnopsn.communication.data.TeamHistory;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class TeamScreenActor extends MenuScreenActor {
    private Team team;
    private final float padElement = 1.5f * Globals.EXIT_PAD_X;

    private com.badlogic.gdx.scenes.scene2d.ui.Image colorSpriteTop;

    private Stack contentStack;

    private ChatModerationMenu chatModerationMenu;

    interface tabContent {
        void updateContent();

        void refreshContent();

        SchnopsnActor getActor();

        String getId();
    }

    /**
     * Chat tab: a status bar with the heading or pinned message at the top, an input field at the
     * bottom, and scrolling chat and history rows between them.
     */
    class chatTabContent extends SchnopsnActor implements tabContent {

        private final Stack statusBar;
        private final SchnopsnTextfield schnopsnTextfield;
        private SchnopsnLabel charCounter;

        private final SchnopsnScrollPane scrollPane;
        private final LazyTable chatTable;

        public void setChatHeading(String text) {
            // Remove the previous heading first, or each call would stack another container on
            // top.
            if (cnt != null) {
                removeActor(cnt);
            }
            if (text != null) {
                final float pad = 40;
                final float closeButtonSize = 80;
                final float closeButtonPadding = 6;

                SchnopsnLabel label = getAssetManager().getSmallLabel(Globals.C_BLACK);
                label.setText(text);
                label.setWrap(true);
                label.setAlignment(Align.center + Align.bottom);
                float labelWidth = statusBar.getWidth() - pad * 2;
                // Admins get a narrower label so the close button and, if present, the chat mode
                // toggle fit beside it.
                if (currentUserAdmin()) {
                    labelWidth -= closeButtonSize + closeButtonPadding;
                    if (chatModeToggle != null) {
                        labelWidth -= chatModeToggle.getWidth() + padElement;
                    }
                }
                label.setWidth(labelWidth);

                cnt = getLabelStack(label, null, pad, labelWidth, Color.BLACK, -1, null);
                // lastElevated is still null during construction, so the close button only appears
                // after checkLastElevated has found a pinned entry.
                if (currentUserAdmin() && lastElevated != null) {
                    Button closeButton = getAssetManager().getButton(
                            "png/ui/dailyChallenge_challengeWindow_closeButton_unpressed",
                            "png/ui/dailyChallenge_challengeWindow_closeButton_pressed");
                    closeButton.setSize(closeButtonSize, closeButtonSize);
                    float containerWidth = labelWidth + pad * 2;
                    float containerHeight = label.getPrefHeight() + pad * 2;
                    closeButton.setPosition(containerWidth - closeButtonPadding,
                            (containerHeight - closeButtonSize) / 2);
                    closeButton.addListener(new ClickListener() {
                        public void clicked(InputEvent event, float x, float y) {
                            // Read at click time, since lastElevated may have changed or been
                            // cleared after the button was built.
                            if (lastElevated != null && lastElevated.getId() != null) {
                                SchnopsnLog.v("TEAMCHAT_UNPIN chatId=" + lastElevated.getId());
                                MessageManager.getInstance().sendTeamElevate(lastElevated.getId(), 2);
                            }
                        }
                    });
                    cnt.addActor(closeButton);
                }
                addActor(cnt);

                float hex = label.getPrefHeight() + pad * 2;
                // A heading taller than the status bar is moved down so its top edge stays at
                // statusBar.getY() + 160. For example, hex 220 puts it at statusBar.getY() - 60.
                if (hex > statusBar.getHeight()) {
                    cnt.setPosition(0, statusBar.getY() + 160 - hex);
                } else {
                    cnt.setPosition(0, statusBar.getY());
                }

                teamChatHeadingTable.setVisible(true);
                teamChatHeading.setVisible(false);
            } else {
                // With no pinned text the default "team chat" heading is shown again; with text it
                // is hidden behind the pinned message.
                cnt = null;
                teamChatHeadingTable.setVisible(true);
                teamChatHeading.setVisible(true);
            }
        }

        SchnopsnContainer topCont = new SchnopsnContainer();
        SchnopsnContainer cnt = null;
        TeamChat lastElevated = null;
        TeamChat lastIsMe = null;

        public TreeMap<Date, Object> chatBuffer;
        private Table teamChatHeadingTable;
        private SchnopsnLabel teamChatHeading;
        private ButtonBar chatModeToggle;

        public chatTabContent(GameDelegate gameDelegate) {
            super(gameDelegate);
            // contentStack must already be sized, since the status bar, input field and scroll
            // pane are all laid out from this size.
            setSize(contentStack.getWidth(), contentStack.getHeight());

            chatBuffer = new TreeMap<Date, Object>();

            teamChatHeading = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
            teamChatHeading.setText(TranslationManager.translate("lblTeamChat"));
            teamChatHeading.setAlignment(Align.left);

            teamChatHeadingTable = new Table();
            teamChatHeadingTable.add(teamChatHeading).padLeft(padElement / 2);
            teamChatHeadingTable.add(topCont).expand();
            if (canUseTeamAdminChat()) {
                chatModeToggle = buildChatToggle("chat");
                teamChatHeadingTable.add(chatModeToggle).padRight(padElement).align(Align.right);
            }

            // STATUS
            statusBar = new Stack();
            statusBar.setSize(getWidth(), 150);
            com.badlogic.gdx.scenes.scene2d.ui.Image colorSpriteHeader = getAssetManager().getBoxRect(getWidth(),
                    getHeight(), Globals.C_TRANSPARENT_WHITE);
            colorSpriteHeader.setSize(getWidth(), getHeight());
            statusBar.add(colorSpriteHeader);
            statusBar.add(teamChatHeadingTable);

            alignToTop(colorSpriteTop, statusBar, 0);
            statusBar.setX(0);
            addActor(statusBar);

            // INPUT FIELD
            schnopsnTextfield = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("textTextfieldChat"),
                    Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
            schnopsnTextfield.setSize(getWidth(), 100);
            schnopsnTextfield.setMaxLength(250);
            charCounter = buildChatCharCounter(schnopsnTextfield);

            schnopsnTextfield.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
                @Override
                public void typed() {
                    updateChatCharCounter(charCounter, schnopsnTextfield);
                }

                @Override
                public void enter() {
                    String txt = schnopsnTextfield.getText().trim();
                    SchnopsnLog.i("SENDING CHAT MSG " + txt + "...");
                    // Text that is empty after trimming is never sent.
                    if (txt.length() > 0) {
                        // The field caps input at 250 characters, so reaching that length is only
                        // logged and the text is still sent.
                        if (txt.length() >= 250) {
                            SchnopsnLog.v("TEAMCHAT_SEND_CAPPED len=" + txt.length());
                        }
                        addNewChatRow(txt);
                        schnopsnTextfield.closeKeyboard();
                        updateChatCharCounter(charCounter, schnopsnTextfield);
                    }
                }

                @Override
                public void done(boolean isEnter) {
                }

                @Override
                public void clicked() {
                }

            });
            schnopsnTextfield.setPad(0);
            schnopsnTextfield.setEnterClosePossible(false);
            schnopsnTextfield.setMoveActor(getParentMenuActor());
            addActor(schnopsnTextfield);
            // The counter sits at the right edge, 6 above the input field.
            charCounter.setPosition(getWidth() - padElement - charCounter.getWidth(), schnopsnTextfield.getHeight() + 6);
            addActor(charCounter);

            // CONTENT
            chatTable = new LazyTable();

            scrollPane = new SchnopsnScrollPane(null);
            // The scroll pane fills the space between the input field and the status bar. For
            // example, height 1000 gives 1000 - (150 + 100) = 750.
            scrollPane.setSize(getWidth(), getHeight() - (statusBar.getHeight() + schnopsnTextfield.getHeight()));
            scrollPane.setActor(chatTable);
            scrollPane.setPosition(0, schnopsnTextfield.getHeight());
            addActor(scrollPane);

            // Must run last: it reads statusBar, chatModeToggle and the heading table, which are
            // all built above.
            setChatHeading("OK");
        }

        private void addTimeLabel(SchnopsnContainer<?> container, Date timestamp, boolean isMe, float bubbleWidth) {
            // Entries without a timestamp get no time label.
            if (timestamp == null) {
                return;
            }
            SchnopsnLabel timeLabel;
            timeLabel = getAssetManager().getVerySmallLabelWhite();
            // Formats in the device's default time zone, hours and minutes only.
            DateFormat timeFormat = new SimpleDateFormat("HH:mm");
            timeLabel.setText(timeFormat.format(timestamp));
            timeLabel.pack();
            timeLabel.layout();
            float y = 32;
            float x;
            // Own messages show the time to the right of the bubble; others show it to the left,
            // right-aligned 15 from the edge.
            if (isMe) {
                x = bubbleWidth + 15;
                timeLabel.setAlignment(Align.left);
            } else {
                x = -15 - timeLabel.getWidth();
                timeLabel.setAlignment(Align.right);
            }
            timeLabel.setPosition(x, y);
            container.addActor(timeLabel);
        }

        /**
         * Bubble for another user's message, with no team logo.
         */
        private SchnopsnContainer getLabelStack(SchnopsnLabel label, String descriptionText,
                                                float pad, float width, Color descriptionColor, float maxHeight, XMPPUser user) {
            return getLabelStack(label, descriptionText, pad, width, descriptionColor, maxHeight, user, null);
        }

        /**
         * Builds a left-side bubble. When descriptionText is non-empty it adds a header above the
         * bubble with a profile image, the name and an optional team logo.
         */
        private SchnopsnContainer getLabelStack(SchnopsnLabel label, String descriptionText,
                                                float pad, float width, Color descriptionColor, float maxHeight, XMPPUser user,
                                                String teamLogoUrl) {
            SchnopsnContainer labelStack = new SchnopsnContainer();

            float labelhe = label.getPrefHeight();
            // A maxHeight of zero or less means no cap. Label and bubble heights are capped
            // separately.
            if (maxHeight > 0 && maxHeight < labelhe) {
                labelhe = maxHeight;
            }

            float bubbleHeight = label.getPrefHeight() + pad * 2;
            if (maxHeight > 0 && maxHeight < bubbleHeight) {
                bubbleHeight = maxHeight;
            }
            float bubbleWidth = width + pad * 2;

            boolean hasHeader = descriptionText != null && descriptionText.length() > 0;
            final float profileSize = 60;
            final float profileGap = 8;
            final float headerGap = 12;
            float headerHeight = hasHeader ? profileSize : 0;
            // With a header, a row of profileSize (60) plus headerGap (12) sits above the bubble.
            // For example, label height 40 and pad 50 give a bubble of 140 and a total of 212.
            float totalHeight = bubbleHeight + (hasHeader ? headerHeight + headerGap : 0);

            Image box;

            // The nine-patch borders of 50 match pad, so the text starts just inside the bubble's
            // corners.
            box = getAssetManager().getNinePatchImage("png/ui/chatbox_left",
                    bubbleWidth, bubbleHeight, 50, 50, 50, 50);

            SchnopsnContainer boxContainer = new SchnopsnContainer();
            boxContainer.setSize(bubbleWidth, bubbleHeight);
            boxContainer.setPosition(0, 0);
            boxContainer.addActor(box);
            labelStack.addActor(boxContainer);

            SchnopsnContainer labelContainer = new SchnopsnContainer();
            labelContainer.setSize(width, labelhe);
            labelContainer.addActor(label);
            labelContainer.setPosition(pad, pad);

            labelStack.addActor(labelContainer);

            float stackWidth = bubbleWidth;

            if (hasHeader) {
                float headerY = bubbleHeight + headerGap;
                ProfileImage profileImage = new ProfileImage(gameDelegate, profileImageListener,
                        (int) profileSize, "TeamScreenActor.chatBubble");
                if (user != null) {
                    profileImage.update(user);
                }
                profileImage.setPosition(0, headerY);
                labelStack.addActor(profileImage);

                SchnopsnContainer descriptionContainer = new SchnopsnContainer();
                SchnopsnLabel descriptionLabel = getAssetManager().getMediumLabel(descriptionColor);
                descriptionLabel.setText(descriptionText);
                descriptionLabel.setWrap(false);
                descriptionLabel.setAlignment(Align.left);
                descriptionLabel.pack();
                descriptionLabel.layout();
                descriptionContainer.setSize(descriptionLabel.getPrefWidth(), descriptionLabel.getPrefHeight());
                float nameX = profileSize + profileGap;
                float nameY = headerY + profileSize / 2 - descriptionLabel.getPrefHeight() / 2;
                descriptionContainer.setPosition(nameX, nameY);
                descriptionContainer.addActor(descriptionLabel);
                labelStack.addActor(descriptionContainer);

                float headerRight = nameX + descriptionLabel.getPrefWidth();
                if (teamLogoUrl != null && teamLogoUrl.length() > 0) {
                    TeamImage teamLogo = new TeamImage(gameDelegate, profileSize, profileSize, null);
                    teamLogo.updateImageUrl(teamLogoUrl, false, false);
                    float logoX = headerRight + profileGap;
                    teamLogo.setPosition(logoX, headerY);
                    labelStack.addActor(teamLogo);
                    headerRight = logoX + profileSize;
                }
                // The stack is widened when the name and team logo reach past the bubble's right
                // edge.
                stackWidth = Math.max(stackWidth, headerRight);
            }

            labelStack.setSize(stackWidth, totalHeight);

            return labelStack;
        }

        /**
         * Chat row with no team logo.
         */
        private SchnopsnActor getChatRow(boolean isMe, String text, String descriptionText,
                                         Color descriptionColor, Long elevateChatId, java.util.List<ChatModerationMenu.Item> modItems,
                                         java.util.Date timestamp, XMPPUser user) {
            return getChatRow(isMe, text, descriptionText, descriptionColor, elevateChatId, modItems, timestamp, user, null);
        }

        /**
         * Builds one chat row. Own messages are right-aligned and may carry a pin button; others
         * are left-aligned with a name header.
         */
        private SchnopsnActor getChatRow(boolean isMe, String text, String descriptionText,
                                         Color descriptionColor, Long elevateChatId, java.util.List<ChatModerationMenu.Item> modItems,
                                         java.util.Date timestamp, XMPPUser user, String teamLogoUrl) {
            SchnopsnActor group = new SchnopsnActor(gameDelegate);
            group.setSize(getWidth() - padElement, 10);

            Table table = new Table();
            table.setSize(group.getWidth(), 500);

            SchnopsnLabel measureLabel = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
            measureLabel.setWrap(false);
            measureLabel.setText(text);

            float pad = 50;
            // Each side keeps about 7.5% of the row width, and a bubble's text is at most 48%
            // wide. For example, a row width of 1000 gives sidePadding 75 and maxChatWidth 480.
            float sidePadding = group.getWidth() * 0.14999998f / 2;
            float maxChatWidth = group.getWidth() * 0.48f;
            float width;
            // The unwrapped width decides the bubble size. Short text gets its own width plus 10
            // of slack; longer text wraps at maxChatWidth. For example, a pref width of 200 gives
            // width 210 and a bubble of 310.
            if (measureLabel.getPrefWidth() < maxChatWidth) {
                width = measureLabel.getPrefWidth() + 10;
            } else {
                width = maxChatWidth;
            }

            float rowHeight;
            if (isMe) {
                SchnopsnLabel label = getAssetManager().getMediumLabel(Globals.C_VERY_LIGHT);
                label.setText(text);
                label.setWrap(true);
                label.setAlignment(Align.bottom + Align.left);
                label.setWidth(width);

                SchnopsnContainer labelStack = new SchnopsnContainer();

                Image box;

                box = getAssetManager().getNinePatchImage("png/ui/chatbox_right", width + pad * 2,
                        label.getPrefHeight() + pad * 2, 50, 50, 50, 50);

                SchnopsnContainer boxContainer = new SchnopsnContainer();
                boxContainer.setSize(width + pad * 2, label.getPrefHeight() + pad * 2);
                boxContainer.addActor(box);
                labelStack.addActor(boxContainer);

                SchnopsnContainer labelContainer = new SchnopsnContainer();
                labelContainer.setSize(width, label.getPrefHeight());

                labelContainer.addActor(label);
                labelContainer.setPosition(pad, pad);

                labelStack.addActor(labelContainer);

                if (descriptionText != null && descriptionText.length() > 0) {
                    SchnopsnContainer descriptionContainer = new SchnopsnContainer();
                    SchnopsnLabel descriptionLabel = getAssetManager().getMediumLabel(descriptionColor);
                    descriptionLabel.setText(descriptionText);
                    descriptionLabel.setWrap(false);
                    descriptionLabel.setAlignment(Align.right);
                    descriptionContainer.setSize(descriptionLabel.getPrefWidth(), descriptionLabel.getPrefHeight());
                    descriptionContainer.setPosition(width + pad * 1.5f, label.getPrefHeight() + pad * 2);
                    descriptionContainer.addActor(descriptionLabel);
                    labelStack.addActor(descriptionContainer);
                }

                addTimeLabel(labelStack, timestamp, true, width + pad * 2);

                if (elevateChatId != null) {
                    //ADD PIN BUTTON
                    Button elevate = getAssetManager().getButton("png/ui/button_pin_up", "png/ui/button_pin_down");
                    elevate.setWidth(elevate.getWidth() * 0.62f);
                    elevate.setHeight(elevate.getHeight() * 0.62f);
                    // The pin sits left of the bubble, overlapping its edge by 7.5.
                    float elevateX = 7.5f - elevate.getWidth();
                    float elevateY = (label.getPrefHeight() + pad * 2) / 2 - elevate.getHeight() / 2;
                    elevate.setPosition(elevateX, elevateY);
                    labelStack.addActor(elevate);

                    elevate.addListener(new ClickListener() {
                        public void clicked(InputEvent event, float x, float y) {
                            SchnopsnLog.v("TEAMCHAT_PIN chatId=" + elevateChatId);
                            MessageManager.getInstance().sendTeamElevate(elevateChatId, 1);
                        }
                    });
                }

                addModerationButton(labelStack, width + pad * 2, label.getPrefHeight() + pad * 2, true, elevateChatId != null, modItems);

                rowHeight = label.getPrefHeight() + pad * 2;

                table.add(labelStack)
                        .width(width + pad * 2)
                        .padRight(sidePadding)
                        .padLeft(group.getWidth() - sidePadding - (width + pad * 2))
                        .height(rowHeight);
            } else {
                SchnopsnLabel label = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
                label.setText(text);
                label.setWrap(true);
                label.setAlignment(Align.bottom + Align.right);
                label.setWidth(width);

                SchnopsnContainer labelStack = getLabelStack(label, descriptionText, pad, width, descriptionColor, -1, user, teamLogoUrl);
                addTimeLabel(labelStack, timestamp, false, width + pad * 2);
                addModerationButton(labelStack, width + pad * 2, label.getPrefHeight() + pad * 2, false, false, modItems);

                rowHeight = labelStack.getHeight();
                table.add(labelStack).width(width + pad * 2)
                        .padRight(group.getWidth() - sidePadding - (width + pad * 2))
                        .padLeft(sidePadding)
                        .height(rowHeight);
            }

            group.addActor(table);
            group.setHeight(rowHeight);
            table.setHeight(rowHeight);
            // The table is anchored at its left-centre, halfway up the group, after the group
            // takes the row height.
            table.setPosition(0, group.getHeight() / 2, Align.left);

            return group;
        }

        /**
         * Adds nothing when there are no moderation items.
         */
        private void addModerationButton(SchnopsnContainer labelStack, float bubbleW, float bubbleH, boolean isMe,
                boolean hasPin, java.util.List<ChatModerationMenu.Item> modItems) {
            if (modItems == null || modItems.isEmpty() || labelStack == null) return;

            Button mod = getAssetManager().getButton(
                    "png/ui/button_moderate_up", "png/ui/button_moderate_down");
            mod.setWidth(mod.getWidth() * 0.62f);
            mod.setHeight(mod.getHeight() * 0.62f);
            float x;
            if (isMe) {
                x = 7.5f - mod.getWidth();
                // With a pin present, the moderation button moves one more button width plus 10 to
                // the left so the two don't overlap.
                if (hasPin) {
                    x -= mod.getWidth() + 10f;
                }
            } else {
                // On other users' bubbles the button sits just past the right edge, overlapping it
                // by 7.5. These rows never get a pin.
                x = bubbleW - 7.5f;
            }
            float y = bubbleH / 2f - mod.getHeight() / 2f;
            mod.setPosition(x, y);
            final java.util.List<ChatModerationMenu.Item> items = modItems;
            mod.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    chatModerationMenu.showFor(TranslationManager.translate("chatModTitle"), items);
                }
            });
            labelStack.addActor(mod);
        }

        @Override
        public void refreshContent() {
            bufferFromData();
            checkLastElevated();
        }

        /**
         * Rebuilds chatBuffer from the current team's chat and history. With no team, or no chat
         * and history lists, the buffer stays empty.
         */
        public void bufferFromData() {
            if (chatBuffer != null) {
                chatBuffer.clear();
            }

            if (team == null || team.getChat() == null) {
            } else {
                for (TeamChat chatElement : team.getChat()) {
                    // Chat and history entries share one map keyed by timestamp, so iteration runs
                    // oldest first, and an entry with the same Date as an earlier one replaces it.
                    // History is added after chat, so history wins such a tie.
                    chatBuffer.put(chatElement.getTimestamp(), chatElement);
                }
            }
            if (team == null || team.getHistory() == null) {
            } else {
                for (TeamHistory historyElement : team.getHistory()) {
                    chatBuffer.put(historyElement.getTimestamp(), historyElement);
                }
            }
        }

        @Override
        public void updateContent() {
            if (chatModeToggle != null) {
                chatModeToggle.select(0); // reset to the first chat mode
            }
            bufferFromData();
            displayChatBuffer();
        }

        private void checkLastElevated() {
            lastElevated = null;
            // Values come in ascending time order, so lastElevated ends up as the newest entry
            // with a non-zero elevate status, and lastIsMe as the newest own message.
            for (Object element : chatBuffer.values()) {
                // Exact class match: history entries and any TeamChat subclass are skipped.
                if (element.getClass() == TeamChat.class) {
                    TeamChat chat = (TeamChat) element;
                    boolean isMe = chat.getUser().equals(MessageReceiver.getInstance().getMyUser().getId());
                    if (isMe) {
                        lastIsMe = chat;
                    }

                    if (chat.getElevateStatus() > 0) {
                        lastElevated = chat;
                    }
                }
            }

            String pinnedMessage = null;
            // Only status 1 shows a heading. Any other non-zero status on the newest elevated
            // entry (the close button sends 2) clears the heading.
            if (lastElevated != null && lastElevated.getElevateStatus() == 1) {
                SchnopsnLog.v("Pinned Message is " + lastElevated.getMessage());
                pinnedMessage = lastElevated.getMessage();
                if (lastIsMe != null) {
                    // If the newest own message is the pinned one, lastIsMe is cleared so it is
                    // not also treated as the latest own message.
                    if (Objects.equals(lastIsMe.getId(), lastElevated.getId())) {
                        lastIsMe = null;
                    }
                }
            }

            setChatHeading(pinnedMessage);
        }

    }

}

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
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowFormat;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.AdminChatMessage;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamChat;
import com.galmemex.schnopsn.communication.data.TeamCreditHistory;
import com.galmemex.schnopsn.communication.data.TeamHistory;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class TeamScreenActor extends MenuScreenActor {
    
    private HashMap<String, tabContent> contents;
    
    private final float padElement = 1.5f * Globals.EXIT_PAD_X;

    private Image colorSpriteTop;

    private Team team;
    private CreditsBox creditsBox;
    private Stack contentStack;

    /**
     * Each tab is stored in contents under its getId() key ("chat", "adminchat", "history").
     * updateContent rebuilds a tab when it is shown, and refreshContent handles new data while it
     * is open.
     */
    interface tabContent {
        public void updateContent();
        public void refreshContent();
        public SchnopsnActor getActor();
        public String getId();
    }



    class chatTabContent extends SchnopsnActor implements tabContent {
        private final SchnopsnScrollPane scrollPane;
        private final LazyTable chatTable;
        public TreeMap<Date, Object> chatBuffer;
        private long maxHeight;

        private void displayChatBuffer() {
            long lastMessageUser = 0;
            maxHeight = 0;

            chatTable.clear();
            SimpleDateFormat onlyTimeFormat = new SimpleDateFormat("HH:mm");
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            DateFormat onlyDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            int lastDay = -1;
            checkLastElevated();
            // A TreeMap iterates in key order, so rows come out oldest first. Only exact TeamChat
            // and TeamHistory classes are drawn; anything else is skipped.
            for (Object element : chatBuffer.values()) {
                if (element.getClass() == TeamChat.class) {
                    TeamChat chat = (TeamChat) element;

                    // Deleted messages are skipped without touching lastDay or lastMessageUser, so
                    // grouping carries across them.
                    if (chat.isDeleted())
                        continue;

                    //No need to display MyUserName in Message
                    boolean isMe = false;
                    // "???" is shown only when the message has no user. Otherwise the user id is
                    // shown until the user's info resolves to a name.
                    String name = "???";
                    XMPPUser userInfo = null;
                    if (chat.getUser() != null) {
                        isMe = chat.getUser().equals(MessageReceiver.getInstance().getMyUser().getId());
                        name = chat.getUser().toString();
                        userInfo = MessageReceiver.getInstance().getUserInfo(chat.getUser());
                        if (userInfo != null)
                            name = userInfo.getName();
                    }
                    String infoText = name;
                    // The user's own messages carry no name line.
                    if (isMe)
                        infoText = "";

                    float padBottom;

                    // getDay() is the weekday (0 to 6), so a date title is inserted whenever a
                    // message falls on a different weekday than the one before it. lastDay starts
                    // at -1, so the first shown message always gets one.
                    if (chat.getTimestamp().getDay() != lastDay) {
                        lastDay = chat.getTimestamp().getDay();
                        String dateText = onlyDateFormat.format(chat.getTimestamp());
                        chatTable.addLazy(getWidth(), 150F, null, () -> TeamScreenActor.this.getTextTitle(dateText, false));
                        chatTable.row();
                    }
                   
                    // Consecutive messages from the same user are grouped. The name is hidden and
                    // the -40 top pad pulls the row up against the previous one. lastMessageUser
                    // starts at 0 and is only updated by shown chats.
                    if (null != chat.getUser() && chat.getUser().equals(lastMessageUser)) {
                        infoText = "";
                        padBottom = -40;
                    } else {
                        padBottom = 50;
                    }
                    Color color = Color.WHITE;

                    // The elevate action is offered only on the admin's own messages that have an
                    // id and an elevate status other than 1. Otherwise null is passed.
                    Long elevateChatId = (isMe && currentUserAdmin() && chat.getId() != null && chat.getElevateStatus() != 1) ? chat.getId() : null;
                    List<ChatModerationMenu.Item> modItems = buildChatModItems(chat);
                    // Lazy factories: pass primitives, defer construction until scroll-into-view.
                    String displayText = chat.getMessage();
                    // isMe and infoText are reassigned above, so the lambda needs these
                    // effectively final copies. The row is built later, when the factory runs.
                    boolean rowIsMe = isMe;
                    String rowInfo = infoText;
                    XMPPUser rowUser = userInfo;
                    chatTable.addLazy(getWidth(), 180F, chat.getId(),
                        () -> getChatRow(rowIsMe, displayText, rowInfo, color, elevateChatId, modItems, chat.getTimestamp(), rowUser)
                    ).align(Align.bottom).padTop(padBottom);

                    chatTable.row();
                    lastMessageUser = chat.getUser();
                } else if (element.getClass() == TeamHistory.class) {
                    TeamHistory history = (TeamHistory) element;

                    // A history line breaks a run of grouped messages, so the next chat shows its
                    // sender's name again.
                    lastMessageUser = 0;
                    String historyText = dateFormat.format(history.getTimestamp()) + "  " + MessageReceiver.getInstance().getUserInfo(history.getUser()).getName() + " " + history.getInfo();
                    chatTable.addLazy(getWidth(), 150F, history,  () -> TeamScreenActor.this.getTextTitle(historyText, false));
                    chatTable.row();
                }
            }

            // The layout has to be validated before setScrollPercentY(1), or the scroll range
            // would not yet include the new rows. updateVisualScroll then jumps straight to the
            // bottom instead of animating.
            scrollPane.invalidate();
            scrollPane.validate();
            scrollPane.setScrollPercentY(1);
            scrollPane.updateVisualScroll();
        }

        private void addNewChatRow(String text) {
            TeamChat newMessage = new TeamChat(null);
            newMessage.setUser(MessageReceiver.getInstance().getMyUser().getId());
            newMessage.setTimestamp(Calendar.getInstance().getTime());
            newMessage.setTeamID(team.getId());
            newMessage.setMessage(text);

            // chatBuffer is keyed by timestamp. The message is shown at once, before or without
            // any server echo, and any entry with the same Date key is replaced.
            chatBuffer.put(newMessage.getTimestamp(), newMessage);
            MessageManager.getInstance().sendTeamChat(text);
            displayChatBuffer();
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "chat";
        }

    }

    /**
     * Admin chat tab. Sibling to chatTabContent, not a subclass; its rows are
     * rendered through the team chat tab.
     */
    class adminChatTabContent extends SchnopsnActor implements tabContent {
        private final SchnopsnTextfield schnopsnTextfield;
        private SchnopsnLabel charCounter;
        private final SchnopsnScrollPane scrollPane;
        private final LazyTable chatTable;
        private final ButtonBar chatModeToggle;

        public adminChatTabContent(GameDelegate gameDelegate) {
            super(gameDelegate);

            // Tabs take their size from contentStack, so the stack must be sized before any tab is
            // built.
            setSize(contentStack.getWidth(), contentStack.getHeight());

            SchnopsnLabel heading = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
            heading.setText(TranslationManager.translate("lblTeamAdminChat"));
            heading.setAlignment(Align.left);

            Table headingTable = new Table();
            headingTable.add(heading).padLeft(padElement / 2);
            headingTable.add(new SchnopsnContainer()).expand();
            chatModeToggle = buildChatToggle("adminchat");
            headingTable.add(chatModeToggle).padRight(padElement).align(Align.right);

            Stack statusBar = new Stack();
            statusBar.setSize(getWidth(), 150);
            Image colorSpriteHeader = getAssetManager().getBoxRect(getWidth(), getHeight(), Globals.C_TRANSPARENT_WHITE);
            colorSpriteHeader.setSize(getWidth(), getHeight());
            statusBar.add(colorSpriteHeader);
            statusBar.add(headingTable);
            // colorSpriteTop must already exist, since the status bar is aligned against it.
            alignToTop(colorSpriteTop, statusBar, 0);
            statusBar.setX(0);
            addActor(statusBar);

            schnopsnTextfield = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("textTextfieldChat"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
            schnopsnTextfield.setSize(getWidth(), 100);
            schnopsnTextfield.setMaxLength(250);
            charCounter = buildChatCharCounter(schnopsnTextfield);
            schnopsnTextfield.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
                @Override
                public void clicked() {
                }

                @Override
                public void done(boolean isButton) {
                }

                @Override
                public void typed() {
                    TeamScreenActor.this.updateChatCharCounter(charCounter, schnopsnTextfield);
                }

                @Override
                public void enter() {
                    // Input is trimmed, so a whitespace-only entry sends nothing and leaves the
                    // field as is.
                    String txt = schnopsnTextfield.getText().trim();
                    if (txt.length() > 0) {
                        // The field is capped at 250 by setMaxLength. A message at the cap is only
                        // logged, and it is still sent.
                        if (txt.length() >= 250) {
                            SchnopsnLog.v("ADMINCHAT_SEND_CAPPED len=" + txt.length());
                        }
                        MessageManager.getInstance().sendAdminChatSend(txt);
                        schnopsnTextfield.setText("");
                        schnopsnTextfield.closeKeyboard();
                        TeamScreenActor.this.updateChatCharCounter(charCounter, schnopsnTextfield);
                    }
                }
            });
            schnopsnTextfield.setPad(0);
            schnopsnTextfield.setEnterClosePossible(false);
            schnopsnTextfield.setMoveActor(TeamScreenActor.this.getParentMenuActor());
            addActor(schnopsnTextfield);

            // The counter sits right-aligned, 6 units above the top edge of the text field.
            charCounter.setPosition(getWidth() - padElement - charCounter.getWidth(),
                    schnopsnTextfield.getHeight() + 6);
            addActor(charCounter);

            chatTable = new LazyTable();
            scrollPane = new SchnopsnScrollPane(null);
            // The scroll area is whatever remains between the 150 high status bar and the 100 high
            // text field.
            scrollPane.setSize(getWidth(), getHeight() - (statusBar.getHeight() + schnopsnTextfield.getHeight()));
            scrollPane.setActor(chatTable);
            scrollPane.setPosition(0, schnopsnTextfield.getHeight());
            addActor(scrollPane);
        }

        private void rebuild() {
            chatTable.clear();
            List<AdminChatMessage> msgs = MessageReceiver.getInstance().getAdminChatBuffer();
            // Rows are built through the team chat tab.
            chatTabContent chatTab = (chatTabContent) contents.get("chat");
            XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
            // -1 in the log means the buffer was null, as opposed to empty.
            int bufferSize = (msgs == null) ? -1 : msgs.size();
            SchnopsnLog.i("ADMIN_CHAT rebuild bufferSize=" + bufferSize + " chatTabNull=" + (chatTab == null) + " w=" + getWidth() + " scrollH=" + scrollPane.getHeight());
            int rendered = 0;
            if (msgs != null && chatTab != null) {
                DateFormat onlyDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                int lastDay = -1;
                Long lastMessageUser = null;
                for (AdminChatMessage m : msgs) {
                    XMPPUser user = (m.getUser() != null) ? MessageReceiver.getInstance().getUserInfo(m.getUser()) : null;
                    boolean isMe = (user != null && myUser != null && user.getId() == myUser.getId());
                    String name = (m.getUserName() != null && m.getUserName().length() > 0) ? m.getUserName() : "?";
                    String teamName = m.getTeamName();
                    String desc;
                    if (isMe) {
                        desc = "";
                    } else if (teamName != null && teamName.length() > 0) {
                        desc = name + " (" + teamName + ")";
                    } else {
                        desc = name;
                    }
                    // Date separator
                    if (m.getTimestamp() != null && m.getTimestamp().getDay() != lastDay) {
                        lastDay = m.getTimestamp().getDay();
                        SchnopsnActor dateTitle = TeamScreenActor.this.getTextTitle(onlyDateFormat.format(m.getTimestamp()), false);
                        chatTable.add(dateTitle);
                        chatTable.row();
                        // A new date title also restarts grouping, so the first message of each
                        // day shows its sender.
                        lastMessageUser = null;
                    }
                    // The team logo is shown only for other users' messages that carry a team id.
                    // It is dropped again below for grouped follow-up rows.
                    String teamLogoUrl = (!isMe && m.getTeamID() != null)
                            ? "https://storage.googleapis.com/interschnopsnprofiles/team_" + m.getTeamID() + ".png"
                            : null;
                    // Lazy factory: defer getChatRow until scroll-into-view.
                    // Pass primitives/refs by capture; getChatRow constructs the actor.
                    float padTop;
                    // Same grouping rule as the team chat: a repeated sender gets no description
                    // and no logo, and a negative pad.
                    if (m.getUser() != null && m.getUser().equals(lastMessageUser)) {
                        desc = "";
                        teamLogoUrl = null;
                        padTop = -40;
                    } else {
                        padTop = 50;
                    }
                    final String rowDesc = desc;
                    final String rowLogo = teamLogoUrl;
                    chatTable.addLazy(getWidth(), 180F, m,
                        () -> chatTab.getChatRow(isMe, m.getMessage() != null ? m.getMessage() : "",
                            rowDesc, Color.WHITE, null, null, m.getTimestamp(), user, rowLogo)
                    ).align(Align.bottom).padTop(padTop);
                    chatTable.row();
                    lastMessageUser = m.getUser();
                    rendered++;
                }
            }
            SchnopsnLog.i("ADMIN_CHAT rebuild rendered=" + rendered);
            // Auto-scroll to bottom after the layout has taken the new table height.
            scrollPane.layout();
            scrollPane.setScrollPercentY(1);
            scrollPane.updateVisualScroll();
        }

        @Override
        public void updateContent() {
            // Reset the toggle selection on every show.
            if (chatModeToggle != null) {
                // Entry 1 of the toggle is selected every time the tab is shown, whatever was
                // picked before.
                chatModeToggle.select(1);
            }
            rebuild();
        }

        @Override
        public void refreshContent() {
            // No incremental append; full rebuild.
            rebuild();
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "adminchat";
        }
    }

    class historyTabContent extends SchnopsnActor implements tabContent {
        private final Stack statusBar;
        private final SchnopsnScrollPane scrollPane;
        private final SchnopsnTable historyTable;
        SchnopsnLabel balancelabel;
        protected SchnopsnActor getBalanceView(String balance) {
            SchnopsnActor view = new SchnopsnActor(gameDelegate);
            Image valueFieldB = getAssetManager().getImage("png/ui/teamMenue_ValueFieldB");
            Image valueFieldBank = getAssetManager().getImage("png/ui/teamMenue_ValueFieldBank");

            // The value field is drawn at twice its image size and the bank icon at three
            // quarters. The icon is centred on the field's right edge and the label ends at the
            // icon's left edge.
            valueFieldB.setSize(valueFieldB.getWidth() * 2, valueFieldB.getHeight() * 2);
            valueFieldBank.setSize(valueFieldBank.getWidth() * (float) 0.75, valueFieldBank.getHeight() * (float) 0.75);

            balancelabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
            balancelabel.setText(balance);
            balancelabel.setWrap(false);

            valueFieldB.setPosition(0, 0, Align.left);
            valueFieldBank.setPosition(valueFieldB.getWidth() - valueFieldBank.getWidth()/2, 0, Align.left);
            balancelabel.setPosition(valueFieldB.getWidth() - valueFieldBank.getWidth(), 0, Align.right);

            view.addActor(valueFieldB);
            view.addActor(balancelabel);
            view.addActor(valueFieldBank);

            return view;
        }

        public historyTabContent(GameDelegate gameDelegate) {
            super(gameDelegate);

            setSize(contentStack.getWidth(), contentStack.getHeight());
            SchnopsnLabel fundsHistoryHeading = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
            fundsHistoryHeading.setText(TranslationManager.translate("lblFundsHistory"));
            fundsHistoryHeading.setAlignment(Align.left);

            Table fundsHistoryHeadingTable = new Table();
            fundsHistoryHeadingTable.add(fundsHistoryHeading).padLeft(padElement / 2);
            fundsHistoryHeadingTable.add(new SchnopsnContainer()).expand();

            Button creditsButton = getAssetManager().getButton("png/ui/button_team_deposit_up", "png/ui/button_team_deposit_down");
            creditsButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    creditsBox.fadeIn();
                }
            });

            // This call also assigns balancelabel, which updateContent later writes to. It must
            // run in the constructor before the first update.
            SchnopsnActor balanceView = getBalanceView(String.valueOf(team.getBalance()));
            fundsHistoryHeadingTable.add(balanceView).align(Align.right);

            fundsHistoryHeadingTable.add(creditsButton).align(Align.right).padRight(padElement / 2).expand().width(creditsButton.getWidth() * (float) 1).height(creditsButton.getHeight() * (float) 1);

            statusBar = new Stack();
            statusBar.setSize(getWidth(), 150);
            Image colorSpriteHeader = getAssetManager().getBoxRect(getWidth(), getHeight(), Globals.C_TRANSPARENT_WHITE);
            colorSpriteHeader.setSize(getWidth(), getHeight());
            statusBar.add(colorSpriteHeader);
            statusBar.add(fundsHistoryHeadingTable);
            alignToTop(colorSpriteTop, statusBar, 0);
            statusBar.setX(0);
            addActor(statusBar);

            historyTable = new SchnopsnTable(gameDelegate);
            scrollPane = new SchnopsnScrollPane(null);
            scrollPane.setSize(getWidth(), getHeight() - statusBar.getHeight());
            scrollPane.setActor(historyTable);
            scrollPane.setPosition(0, 0);
            alignToTop(statusBar, scrollPane, 0);
            alignToTop(statusBar, historyTable, 0);
            historyTable.align(Align.top);
            addActor(scrollPane);

        }

        @Override
        public void refreshContent() {
        }

        @Override
        public void updateContent() {
            historyTable.clear();
            setupHistoryColumns(historyTable);
            balancelabel.setText(String.valueOf(team.getBalance()));
            // With no entries, only the column heading is set up and renderRows is not called.
            if (team.getCredithistory().size() > 0) {
                if (team != null) {
                    for (TeamCreditHistory h : team.getCredithistory()) {
                        addHistoryElement(historyTable, h);
                    }
                }
                historyTable.renderRows();
            }
            else SchnopsnLog.i("Empty Credits History?");
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "history";
        }

        public void setupHistoryColumns(SchnopsnTable table) {
            table.clearTable();
            // The column fractions sum to 1.0 (0.14 + 0.23 + 0.4 + 0.10 + 0.13) of the width set
            // below.
            table.addColumn(TranslationManager.translate("txtDate"), "date", 0.14f, Align.center, Globals.F_VERY_SMALL_SHADOW);
            table.addColumn(TranslationManager.translate("txtPlayer"), "player", 0.23f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            table.addColumn(TranslationManager.translate("txtComment"), "comment", 0.4f, Align.left,  Globals.F_VERY_SMALL_SHADOW);
            table.addColumn(TranslationManager.translate("txtAmount"), "amount", 0.10f, Align.center, Globals.F_VERY_SMALL_SHADOW);
            table.addColumn(TranslationManager.translate("balance"), "balance", 0.13f, Align.center, Globals.F_VERY_SMALL_SHADOW);

            table.setWidth(getWidth());
            table.addHeading();

        }

        public void addHistoryElement(SchnopsnTable table, TeamCreditHistory history) {
            SchnopsnTableRow r = new SchnopsnTableRow();

            DateFormat onlyDateFormatDate = new SimpleDateFormat("dd.MM.yyyy");
            DateFormat onlyDateFormatTime = new SimpleDateFormat("HH:mm:ss");

            // The date cell holds two lines: the date, then the time to the second.
            r.addString("date", onlyDateFormatDate.format(history.getTimestamp())+"\n"+onlyDateFormatTime.format(history.getTimestamp()));
            r.addFormat("date", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));

            r.addString("player", history.getUsername());
            r.addFormat("player", new SchnopsnTableRowFormat(Align.left, Globals.F_SMALL_SHADOW));

            r.addString("comment", history.getComment());
            r.addFormat("comment", new SchnopsnTableRowFormat(Align.left, Globals.F_VERY_SMALL_SHADOW));

            r.addString("amount", history.getAmount().toString());
            r.addString("balance", history.getBalance().toString());

            table.addRow(r);
        }

    }

}

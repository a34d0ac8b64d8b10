/*
 * Builds the team screen as one scene2d actor: a tab bar over a stack of tab contents (member
 * list, team chat, an optional cross-team admin chat, credit history, league registration and
 * league standings), plus shared dialogs, a credit deposit box and a team info popup. The
 * constructor creates the dialogs, registers a message receiver and either requests the missing
 * team and season data or, when both are cached, posts the build to a later frame. seasonGotten
 * may first prefetch one league ranking, then seasonGottenBuild runs fillInitialContent, which
 * builds the tabs once. Tabs share the outer fields team, season, standings, selectedLeague and
 * contentStack, and implement tabContent so setFocus can switch, update them, and send admin chat
 * enter and leave messages. A positive onlySeasonTableId gives a reduced view of one season's
 * league list and standings, without tab bar, menu, play or join buttons.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamChat;
import com.galmemex.schnopsn.communication.data.TeamMember;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.customoffer.CustomOfferController;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.TeamScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.communication.FluidDataManager;
import com.galmemex.schnopsn.utility.InviteTracking;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.badlogic.gdx.graphics.Color;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowFormat;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import java.text.NumberFormat;
import java.util.TreeMap;
import com.galmemex.schnopsn.communication.data.TeamHistory;
import java.text.DateFormat;
import com.galmemex.schnopsn.communication.data.AdminChatMessage;
import com.galmemex.schnopsn.communication.data.TeamCreditHistory;
import java.util.Calendar;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3.CalTextField;
import com.galmemex.schnopsn.communication.data.TeamLeague;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowSorter;

public class TeamScreenActor extends MenuScreenActor {

    /**
     * Horizontal padding reused by the tab layouts, one and a half times the exit button's
     * horizontal pad.
     */
    private final float padElement = 1.5f * Globals.EXIT_PAD_X;

    /**
     * Upper bound shown by the chat character counters; both chat fields pass 250 directly to
     * setMaxLength, so the counter and the field agree only while the two numbers match.
     */
    private static final int TEAM_CHAT_MAX_LENGTH = 250;

    private PlayerSearchCenter playerSearchCenter;
    /**
     * Static so another screen can set it before this actor exists; fillInitialContent reads and
     * clears it on the first build and opens player search for admins.
     */
    private static boolean playerSearchRequested;
    /**
     * Set the same way as playerSearchRequested, but consumed only when no player search is
     * pending at build time.
     */
    private static boolean founderGuideRequested;
    /**
     * The counter turns red this many characters before the limit, that is from 225 of 250
     * characters on.
     */
    private static final int CHAT_COUNTER_WARN_CHARS = 25;
    private static final float CHAT_COUNTER_VERTICAL_OFFSET = 6;

    /**
     * Must be called before the screen is built; the flag stays set until a build consumes it, and
     * it is consumed even when the user is no admin and nothing opens.
     */
    static public void requestPlayerSearchOnOpen() {
        playerSearchRequested = true;
    }

    static public void requestFounderGuideOnOpen() {
        founderGuideRequested = true;
    }

    /**
     * Tries to show a server-provided founder card. The action handler is set before the fetch so
     * the card's button can open player search, and it is cleared again on dismiss or when no card
     * is available, in which case the local guide dialog is shown instead.
     */
    private void showFounderGuide() {
        Team t = MessageReceiver.getInstance().getCurrentTeam();
        // Captured once so every callback logs the same team id; null when the user has no team.
        final Long teamId = t != null ? t.getId() : null;

        addCustomOfferActor();

        CustomOfferController.getInstance().setActionHandler(new Runnable() {
            @Override
            public void run() {
                MessageManager.logTeamEvent("TEAM_FOUNDER_CARD_SEARCH", "team", teamId);
                playerSearchCenter.fadeIn("founder");
            }
        });

        CustomOfferController.getInstance().fetchInviteCard(gameDelegate, "team_founded", "teamfounder", new CustomOfferController.ClientOfferOutcome() {
            @Override
            public void shown() {
                MessageManager.logTeamEvent("TEAM_FOUNDER_CARD_SHOWN", "team", teamId);
            }

            @Override
            public void bought(IAPProduct product) {
            }

            @Override
            public void dismissed() {
                CustomOfferController.getInstance().setActionHandler(null);
                MessageManager.logTeamEvent("TEAM_FOUNDER_CARD_DISMISS", "team", teamId);
            }
        }, new MessageManager.ICustomOfferUnavailable() {
            @Override
            public void unavailable(String reason) {
                CustomOfferController.getInstance().setActionHandler(null);
                JSONObject ev = new JSONObject();
                ev.put("reason", reason == null ? "unavailable" : reason);
                SchnopsnLog.logScreen("TEAM_FOUNDER_CARD_UNAVAILABLE", ev);
                // Falls back to the local dialog so the founder still gets the guide when the card
                // cannot be shown.
                showFounderGuideBox();
            }
        });
    }

    /**
     * Shows the founder guide with the season's participation cost inside its text. The cost
     * starts at 10000 and is replaced only by a positive season cost; a missing season, a null
     * cost or a cost of 0 keep 10000.
     */
    private void showFounderGuideBox() {
        long cost = 10000L;
        TeamSeason cs = MessageReceiver.getInstance().getCurrentSeason();
        if (cs != null && cs.getCostCredits() != null && cs.getCostCredits() > 0L) {
            cost = cs.getCostCredits();
        }

        YesNoBox guide = new YesNoBox(gameDelegate, 1500f, 820f) {
            @Override
            public void onYes() {
                SchnopsnLog.logScreen("TEAM_FOUNDER_GUIDE_SEARCH");
                // Hides this dialog first so it does not cover the player search that opens next,
                // then lets YesNoBox finish its own handling.
                fadeOutPromtly();
                playerSearchCenter.fadeIn("founder");
                super.onYes();
            }
        };
        guide.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(guide);
        guide.setBoxText(TranslationManager.translate("founderGuideTitle"),
                TranslationManager.translate("founderGuideText", String.valueOf(cost)));
        SchnopsnLog.logScreen("TEAM_FOUNDER_GUIDE");
        guide.fadeIn();
    }

    /**
     * Contract shared by all tabs: updateContent rebuilds from current data and runs on every
     * focus change, refreshContent is the lighter path used for some incoming notifications,
     * getActor is the child placed in contentStack, and getId is the key used in contents and by
     * setFocus.
     */
    interface tabContent {
        void updateContent();

        void refreshContent();

        SchnopsnActor getActor();

        String getId();
    }

    public static boolean teamTableTest = false;

    private Button menu;
    private Button playButton;
    private Team team;
    private TeamSeason season;

    private Image colorSpriteTop;
    private TabBar tabBar;
    /**
     * Tabs keyed by getId; filled by addContent during fillInitialContent, so it stays null until
     * the first build.
     */
    private HashMap<String, tabContent> contents;
    /**
     * Tab most recently focused by setFocus; null until the first build has run.
     */
    private tabContent currentContent;
    private Stack contentStack;
    private ButtonBar barLeague;

    /**
     * Zero-based index into season.getLeagues() used by the standings tab and by the TeamInfo
     * popup; -1 means no league picked yet, which LigaStandingsContent.updateContent resolves.
     */
    private int selectedLeague;
    private SeasonWidget seasonWidget;
    private CreditsBox creditsBox;

    /**
     * Team logo in the members tab header; created in memberTabContent and updated from its photo
     * callback.
     */
    private TeamImage image;

    /**
     * Ranking rows of the league shown in standings, read from FluidDataManager; shared by the
     * member tab stats, the season widget and the TeamInfo popup.
     */
    private JSONArray standings;
    private TeamInfo teamInfo;

    /**
     * Click handler for team logos in the standings table; created once in initTeaminfo and reused
     * by every standings tab.
     */
    private TeamImageListener teamImageListener;

    private YesBox yesBox;
    private YesNoBox yesNoBox;
    private MuteDurationBox muteDurationBox;
    private ChatModerationMenu chatModerationMenu;
    // Mutes lasting longer than this from now are shown as unlimited.
    private static final long UNLIMITED_MUTE_THRESHOLD_MS = 1576_800_000_000L;
    /**
     * Season id given by the caller: 0 means the current season in the normal tabbed view, a
     * positive value opens the reduced league-only view for that season.
     */
    private long onlySeasonTableId;
    private SchnopsnLabel joinPriceLabel;
    private YesBox infoBox;

    private TeamSettingsBox teamSettingsBox;

    /**
     * Shown beside the join button and toggled together with it and the price label by the
     * season's allowJoin flag.
     */
    Image creditsIcon;
    Button joinLigaButton;

    /**
     * When set, leaving builds HomeScreen with true instead of the plain home screen.
     */
    private boolean returnToLigaBox = false;
    /**
     * Team whose info popup opens by itself in the league-only view; set back to 0 once shown so
     * later builds do not open it again.
     */
    private long showTeamId = 0;

    public TeamScreenActor(GameDelegate gameDelegate) {
        this(gameDelegate, 0, false, 0);
    }

    public TeamScreenActor(GameDelegate gameDelegate, long onlySeasonTableId) {
        this(gameDelegate, onlySeasonTableId, false, 0);
    }

    public TeamScreenActor(GameDelegate gameDelegate, long onlySeasonTableId, boolean returnToLigaBox) {
        this(gameDelegate, onlySeasonTableId, returnToLigaBox, 0);
    }

    /**
     * Reads the team loaded in the constructor, so that field must be non-null when this runs.
     */
    public boolean isEditAllowed() {
        return team.getEditAllowed() == 1;
    }

    /**
     * True when the current team reports status 0 or 1 for this user, the two levels that get the
     * owner and admin icons in the member list; without a current team it is false.
     */
    public boolean currentUserAdmin() {
        if (MessageReceiver.getInstance().getCurrentTeam() != null) {
            return MessageReceiver.getInstance().getCurrentTeam().getMyStatus() == 1 || MessageReceiver.getInstance().getCurrentTeam().getMyStatus() == 0;
        }

        return false;
    }

    /**
     * Gives 99 without a current team, a value matching none of the checks in canDeleteAuthored
     * and canMuteAuthored, so such a viewer can only delete own messages.
     */
    private int currentUserStatus() {
        Team t = MessageReceiver.getInstance().getCurrentTeam();
        return t != null ? t.getMyStatus() : 99;
    }

    /**
     * Linear search of the cached team's members by user id; returns null for a null id, a missing
     * team or member list, or an id that is not in the team.
     */
    private TeamMember findTeamMemberByUser(Long userId) {
        if (userId == null || team == null || team.getMembers() == null) return null;
        for (TeamMember m : team.getMembers()) {
            if (m.getUser() != null && m.getUser().longValue() == userId.longValue()) return m;
        }
        return null;
    }

    /**
     * Decides whether the viewer may delete a chat message: own messages always; status 0 may
     * delete anyone who is not also status 0; status 1 only messages of status 2 authors. Example:
     * viewer 1 and author 1 give false, viewer 0 and author 2 give true.
     */
    private boolean canDeleteAuthored(int viewerStatus, int authorStatus, boolean isSelf) {
        if (isSelf) return true;
        if (viewerStatus == 0) return authorStatus != 0;
        if (viewerStatus == 1) return authorStatus == 2;
        return false;
    }

    /**
     * Mute rules: never oneself and never a status 0 author; a status 0 viewer may mute anyone
     * else, a status 1 viewer only status 2 authors. Example: viewer 1 on author 1 gives false,
     * viewer 0 on author 1 gives true.
     */
    private boolean canMuteAuthored(int viewerStatus, int authorStatus, boolean isSelf) {
        if (isSelf) return false;
        if (authorStatus == 0) return false;
        if (viewerStatus == 0) return true;
        return viewerStatus == 1 && authorStatus == 2;
    }

    /**
     * Creates a right-aligned counter already showing the field's current length, so it is correct
     * before the first keystroke.
     */
    private SchnopsnLabel buildChatCharCounter(final SchnopsnTextfield field) {
        SchnopsnLabel counter = gameDelegate.getAssetManager().getVerySmallLabelWhite();
        counter.setAlignment(Align.right);
        counter.setWrap(false);
        updateChatCharCounter(counter, field);
        return counter;
    }

    /**
     * Writes "length/250" and colours it red from 225 characters on. Example: 230 characters give
     * "230/250" in red; a null text counts as 0. Packing resizes the label to the new text before
     * the caller positions it.
     */
    private void updateChatCharCounter(SchnopsnLabel counter, SchnopsnTextfield field) {
        if (counter == null || field == null) return;
        String txt = field.getText();
        int len = txt == null ? 0 : txt.length();
        counter.setText(len + "/" + TEAM_CHAT_MAX_LENGTH);
        counter.setColor(len >= TEAM_CHAT_MAX_LENGTH - CHAT_COUNTER_WARN_CHARS ? Globals.C_RED_LIGHT : Globals.C_WHITE);
        counter.pack();
        counter.layout();
    }

    /**
     * Mute ends further ahead than UNLIMITED_MUTE_THRESHOLD_MS from now use the unlimited text;
     * others show day, month and time of the end. Example: a mute ending two hours from now is
     * shown with its date and time.
     */
    private String formatMuteStatus(long mutedUntil) {
        if (mutedUntil - System.currentTimeMillis() > UNLIMITED_MUTE_THRESHOLD_MS)
            return TranslationManager.translate("muteStatusUnlimited");
        String t = new SimpleDateFormat("dd.MM. HH:mm").format(new Date(mutedUntil));
        return TranslationManager.translate("muteStatusUntil", t);
    }

    /**
     * Asks for confirmation and only then sends the delete request; the displayed chat changes
     * only when new team data arrives.
     */
    private void confirmDeleteTeamChat(final Long chatId) {
        yesNoBox.addBoxTextQueueAndFadeIn(
                TranslationManager.translate("teamChatDeleteTitle"),
                TranslationManager.translate("teamChatDeleteQuestion"),
                new InfoBoxListener() {
                    @Override
                    public void yes() {
                        SchnopsnLog.v("TEAMCHAT_DELETE chatId=" + chatId);
                        MessageManager.getInstance().sendTeamChatDelete(chatId);
                    }
                },
                "TeamScreen.teamChatDelete");
    }

    /**
     * Toggles a member's team chat mute. When already muted it asks to unmute and appends the
     * current mute end if the member record has one; otherwise it opens the duration picker and
     * sends the chosen minutes. Both paths request the team status again so the member list shows
     * the new state; a null user does nothing.
     */
    private void muteMemberFlow(final XMPPUser user, boolean currentlyMuted) {
        if (user == null) return;
        if (currentlyMuted) {
            String question = TranslationManager.translate("teamChatUnmuteQuestion", user.getName());
            TeamMember tm = findTeamMemberByUser(user.getId());
            if (tm != null && tm.isMuted())
                question = question + " (" + formatMuteStatus(tm.getMutedUntil()) + ")";
            yesNoBox.addBoxTextQueueAndFadeIn(
                    TranslationManager.translate("teamChatUnmuteTitle"),
                    question,
                    new InfoBoxListener() {
                        @Override
                        public void yes() {
                            MessageManager.getInstance().sendTeamUnmuteMember(user.getId());
                            MessageManager.getInstance().sendTeamStatus();
                        }
                    },
                    "TeamScreen.teamChatUnmute");
        } else {
            muteDurationBox.showFor(
                    TranslationManager.translate("muteTitleTeam"),
                    TranslationManager.translate("teamChatMuteQuestion", user.getName()),
                    new MuteDurationBox.DurationListener() {
                        @Override
                        public void onDuration(int minutes) {
                            MessageManager.getInstance().sendTeamMuteMember(user.getId(), minutes);
                            MessageManager.getInstance().sendTeamStatus();
                        }
                    });
        }
    }

    /**
     * Builds the moderation menu for one chat message, or null when nothing is allowed, so no
     * moderation button is drawn. Messages without id, deleted messages and non-admin viewers get
     * null. An author missing from the member list counts as status 2 for deletion but can never
     * be muted, since muting needs the member record.
     */
    private List<ChatModerationMenu.Item> buildChatModItems(TeamChat chat) {
        if (chat == null || chat.getId() == null || chat.isDeleted() || !currentUserAdmin()) return null;
        int viewerStatus = currentUserStatus();
        Long myId = MessageReceiver.getInstance().getMyUser() != null
                ? Long.valueOf(MessageReceiver.getInstance().getMyUser().getId()) : null;
        Long authorId = chat.getUser();
        boolean isSelf = myId != null && authorId != null && myId.longValue() == authorId.longValue();
        TeamMember author = findTeamMemberByUser(authorId);
        // A default of 2 lets admins delete messages of people who are no longer in the team.
        int authorStatus = author != null ? author.getStatus() : 2;
        List<ChatModerationMenu.Item> items = new ArrayList<ChatModerationMenu.Item>();
        final Long chatId = chat.getId();
        if (canDeleteAuthored(viewerStatus, authorStatus, isSelf)) {
            items.add(new ChatModerationMenu.Item("png/ui/button_chatdelete_up",
                    "png/ui/button_chatdelete_down",
                    TranslationManager.translate("chatModDelete"),
                    new Runnable() {
                        @Override
                        public void run() {
                            confirmDeleteTeamChat(chatId);
                        }
                    }));
        }

        if (author != null && canMuteAuthored(viewerStatus, authorStatus, isSelf)) {
            final XMPPUser authorUser = MessageReceiver.getInstance().getUserInfo(authorId);
            // Captured so the menu item shows and performs the action matching the mute state at
            // build time.
            final boolean muted = author.isMuted();
            String label = muted ? TranslationManager.translate("chatModUnmute")
                    : TranslationManager.translate("chatModMute");
            items.add(new ChatModerationMenu.Item(
                    muted ? "png/ui/button_chatunmute_up" : "png/ui/button_chatmute_up",
                    muted ? "png/ui/button_chatunmute_down" : "png/ui/button_chatmute_down",
                    label,
                    new Runnable() {
                        @Override
                        public void run() {
                            muteMemberFlow(authorUser, muted);
                        }
                    }));
        }

        return items.isEmpty() ? null : items;
    }

    /**
     * Needs both an admin status and the team's admin chat permission; the admin chat tab and the
     * chat mode toggle are built only when this is true.
     */
    public boolean canUseTeamAdminChat() {
        if (!currentUserAdmin()) return false;
        Team t = MessageReceiver.getInstance().getCurrentTeam();
        return t != null && t.isAdminChatAllowed();
    }

    private boolean teamTableTestActive() {
        if (teamTableTest) {
        }

        return false;
    }

    /**
     * Two-button switch shared by both chat tabs, index 0 for team chat and index 1 for admin
     * chat. The calling tab passes its own id so its button starts selected.
     */
    private ButtonBar buildChatToggle(String currentId) {
        ButtonBar bar = new ButtonBar(gameDelegate);
        bar.addImageButton("png/ui/button_team_teamchat_v2_up", "png/ui/button_team_teamchat_v2_down");
        bar.addImageButton("png/ui/button_team_adminchat_v2_up", "png/ui/button_team_adminchat_v2_down");
        bar.select("adminchat".equals(currentId) ? 1 : 0);
        bar.setBarListener(new ButtonBarListener() {
            @Override
            public void selectionChanged(ButtonBar buttonBar, int currentSelection, int toSelection) {
                if (toSelection == 1) {
                    setFocus("adminchat");
                    maybeShowAdminChatIntro();
                } else {
                    setFocus("chat");
                }
            }
        });
        return bar;
    }

    /**
     * Shows the admin chat intro once per installation; the flag is stored and saved before the
     * dialog opens, so the intro will not reappear even if it is closed at once.
     */
    private void maybeShowAdminChatIntro() {
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        if (data.isTeamAdminChatInfoShown()) return;
        data.setTeamAdminChatInfoShown(true);
        data.savePreferences();
        yesBox.addBoxTextQueueAndFadeIn(
                TranslationManager.translate("lblTeamAdminChat"),
                "Willkommen im Team-Admin-Chat! Hier tauschen sich die Admins und Gründer aller Teams teamübergreifend aus. " +
                        "Bitte bleibt höflich und sachlich. Fehlverhalten wird mit einer Sperre geahndet.",
                null,
                "TeamScreen.adminChatIntro");
    }

    /**
     * Main constructor. Order matters: dialogs are added first so later code can queue into them,
     * the receiver is registered before any request goes out, and initTeaminfo and checkSeason run
     * before the data check below so it sees the cached season.
     */
    public TeamScreenActor(GameDelegate gameDelegate, long onlySeasonTableId, boolean returnToLigaBox, long showTeamId) {
        super(gameDelegate);
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        this.onlySeasonTableId = onlySeasonTableId;
        this.returnToLigaBox = returnToLigaBox;
        this.showTeamId = showTeamId;

        // Team cached in MessageReceiver; may be null, in which case getInfo also asks for the
        // team status.
        team = Objects.requireNonNull(MessageReceiver.getInstance()).getCurrentTeam();

        teamSettingsBox = new TeamSettingsBox(gameDelegate, currentUserAdmin());
        teamSettingsBox.setPosition(getWidthH(), getHeightH(), Align.center);
        teamSettingsBox.setAutoFadeOut(false);
        addActor(teamSettingsBox);

        yesBox = new YesBox(gameDelegate);
        yesBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(yesBox);

        yesNoBox = new YesNoBox(gameDelegate);
        yesNoBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(yesNoBox);

        muteDurationBox = new MuteDurationBox(gameDelegate);
        muteDurationBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(muteDurationBox);

        // Player search is opened from the member tab, the founder guide and pending requests; its
        // invite action reuses inviteUsers.
        playerSearchCenter = new PlayerSearchCenter(gameDelegate, profileImageListener, menuScreenDelegate);
        playerSearchCenter.setInviteFriendsAction(new Runnable() {
            @Override
            public void run() {
                inviteUsers();
            }
        });
        addActor(playerSearchCenter);
        chatModerationMenu = new ChatModerationMenu(gameDelegate);
        chatModerationMenu.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(chatModerationMenu);

        logon();

        // Hidden here and again in afterLogon, so the bottom element is hidden whichever of the
        // two runs last.
        if (bottomElement != null)
            bottomElement.setVisible(false);

        // Each numeric action listed in getReactions is handled in the switch below; codes not in
        // that list are never delivered to this receiver.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "TeamScreenActor";
            }

            @Override
            public int[] getReactions() {
                return new int[]{550, 570, 560, 580, 610, 620, 650, 660, 770, 880, 890};
            }


            @Override
            public void actionReceived(int action) {
                switch (action) {

                    // Both codes only refresh the visible tab: for the admin chat tab that is a
                    // full rebuild, for the team chat tab it rebuffers and rereads the pinned
                    // message.
                    case 880:
                    case 890:
                        SchnopsnLog.i("ADMIN_CHAT notify action=" + action
                                + " currentContent=" + (currentContent == null ? "null" : currentContent.getId()));
                        if (currentContent != null)
                            currentContent.refreshContent();
                        break;

                    // Takes the newest team object and updates every tab, not only the visible
                    // one, so hidden tabs are current when opened.
                    case 560:
                        team = MessageReceiver.getInstance().getCurrentTeam();
                        if (team != null && contents != null) {
                            for (tabContent tt : contents.values()) {
                                tt.updateContent();
                            }
                        }
                        break;

                    // Two error strings get a message; any other error only closes the loading
                    // box. For "muted" the mute end is shown with the full date.
                    case 580:
                        loadingBox.fadeOut();
                        String lastError = MessageReceiver.getInstance().getLastTeamError();
                        if (lastError.equals("teamfull")) {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamFullErrorTitle"), TranslationManager.translate("teamFullErrorConfirmText"), null, "TeamScreen.teamError");
                        } else if (lastError.equals("muted")) {
                            long until = MessageReceiver.getInstance().getLastMutedUntil();
                            String untilStr = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(until));
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamChatMutedTitle"), TranslationManager.translate("teamChatMutedText", untilStr), null, "TeamScreen.teamMuted");
                        }
                        break;
                    // Both codes take the newest team object and redraw only the visible tab.
                    case 610:
                    case 620:
                        team = MessageReceiver.getInstance().getCurrentTeam();
                        currentContent.updateContent();
                        break;

                    // Only a season with at least one league continues to the build; an empty
                    // league list waits for a later notification.
                    case 650:
                        SchnopsnLog.v("Team Screen Actor Season gotten");

                        checkSeason();
                        if (season != null && season.getLeagues().size() > 0) {
                            seasonGotten();
                        }
                        break;

                    case 660: // Joined sucessfuly
                        // Closes the progress box opened by the join dialog, redraws the visible
                        // tab and shows the join confirmation.
                        loadingBox.fadeOut();
                        currentContent.updateContent();
                        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamJoinTitle"), TranslationManager.translate("teamJoinText"), null, "TeamScreen.teamJoin");
                        break;

                    // Same as the two codes above but uses the lighter refreshContent of the
                    // visible tab.
                    case 770:
                        team = MessageReceiver.getInstance().getCurrentTeam();
                        currentContent.refreshContent();
                        break;
                }
            }
        });

        initTeaminfo();

        checkSeason();

        // Confirming the loading box leaves the screen, so the user can back out while data is
        // loading.
        InfoBoxListener loadListener = new InfoBoxListener() {
            @Override
            public void yes() {
                navigateBack();
            }
        };

        // Title and text start as the no-team message; a team found for showTeamId, or else the
        // user's own team, replaces them.
        String teamName = "Team";
        String boxText = TranslationManager.translate("teamLoadingDataNoTeam");
        Team boxTeam = team;

        if (showTeamId > 0) {
            Team tapped = MessageReceiver.getInstance().getTeams().get(showTeamId);
            if (tapped != null) {
                boxTeam = tapped;
            }
        }

        if (boxTeam != null) {
            teamName = boxTeam.getTeamName();
            boxText = TranslationManager.translate("teamLoadingData", teamName);
        }
        loadingBox.addBoxTextQueueAndFadeIn(teamName, boxText, loadListener, "TeamScreen.teamLoading");

        // A missing season, an empty league list or a missing team means data must be requested
        // and the 650 notification continues the build. Otherwise the build is posted with
        // postRunnable so it runs later on the render thread, after this constructor has finished.
        if (season == null || season.getLeagues().size() == 0 || team == null) {
            getInfo();
        } else
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    seasonGotten();
                }
            });

    }

    /**
     * Picks the shown season: the requested season by id in league-only mode, otherwise the
     * current season. Either may be null until season info has arrived.
     */
    private void checkSeason() {
        if (onlySeasonTableId > 0)
            season = MessageReceiver.getInstance().getSeasonById(onlySeasonTableId);
        else
            season = MessageReceiver.getInstance().getCurrentSeason();
    }

    /**
     * Three exits: the home screen variant built with true when returnToLigaBox is set, the normal
     * team screen from the league-only view, else the plain home screen.
     */
    private void navigateBack() {
        if (returnToLigaBox) {
            gameDelegate.setScreen(new HomeScreen(gameDelegate, true));
        } else if (onlySeasonTableId > 0)
            gameDelegate.setScreen(new TeamScreen(gameDelegate));
        else
            gameDelegate.setScreen(new HomeScreen(gameDelegate));
    }

    /**
     * League-only mode asks only for the requested season; otherwise the team status is requested
     * when no team is cached, followed by the current season info. Replies come back through the
     * receiver registered in the constructor.
     */
    private void getInfo() {
        if (onlySeasonTableId > 0) {
            MessageManager.getInstance().sendSeasonInfo(Long.valueOf(onlySeasonTableId));
        } else {
            if (team == null)
                MessageManager.getInstance().sendTeamStatus();

            MessageManager.getInstance().sendSeasonInfo(false);
        }
    }


    /**
     * Creates the TeamInfo popup and the shared standings click listener. The listener turns the
     * zero-based selectedLeague into the league level TeamInfo receives, so index 0 becomes level
     * 1, and asks for the clicked team's season games before the popup opens.
     */
    private void initTeaminfo() {
        SchnopsnLog.v("Team Info intitialized");
        if (teamImageListener == null) {
            teamImageListener = new TeamImageListener() {
                @Override
                public void clicked(Team team, int where) {
                    MessageManager.getInstance().sendTeamSeasonGames(team.getId(), season.getId());
                    teamInfo.toFront();
                    teamInfo.fadeIn(team, season, standings, selectedLeague + 1);
                }
            };
        }

        teamInfo = new TeamInfo(gameDelegate, profileImageListener, menuScreenDelegate);

        addActor(teamInfo);
    }

    /**
     * For a running season, warms the ranking cache for the user's league, or the first league
     * when the user has none, and builds only after the ranking arrives, so seasonGottenBuild can
     * read it synchronously. Seasons in any other status, or without leagues, build at once.
     */
    private void seasonGotten() {
        SchnopsnLog.i("SEASON INFO GOTTEN");
        // Prefetch only the selected League ranking asynchronously, then continue
        Long preTId = null, preLId = null;
        if (season != null && season.getStatus() != null && season.getStatus().equalsIgnoreCase("RUNNING")) {
            if (season.getMyLeague() != null) {
                preTId = season.getMyLeague().getTournamentID();
                preLId = season.getMyLeague().getId();
            } else if (season.getLeagues() != null && season.getLeagues().size() > 0) {
                preTId = season.getLeagues().get(0).getTournamentID();
                preLId = season.getLeagues().get(0).getId();
            }
        }
        if (preTId != null) {
            // The delivered rows are not used here; seasonGottenBuild reads the same ranking back
            // through getLeagueRanking.
            FluidDataManager.getInstance().getLeagueRankingAsync(preTId, preLId, rows -> {
                seasonGottenBuild();
            });
        } else {
            seasonGottenBuild();
        }
    }

    /**
     * Builds the tabs on the first call and on every call updates the join and play controls from
     * the season's flags. Running seasons load the own league's standings and request the
     * tournament list. League-only mode then focuses standings or the league list and may open a
     * team's info popup; the normal view requests team history.
     */
    private void seasonGottenBuild() {
        fillInitialContent();
        if (season != null) {
            // Price label, credit icon and join button share the allowJoin flag; the play button
            // follows allowPlay.
            joinPriceLabel.setText(TranslationManager.translate("lblParticipationCost") + ": " + season.getCostCredits());
            joinPriceLabel.setVisible(season.isAllowJoin());
            creditsIcon.setVisible(season.isAllowJoin());
            joinLigaButton.setVisible(season.isAllowJoin());
            playButton.setVisible(season.isAllowPlay());


            if (season.getStatus().equalsIgnoreCase("RUNNING")) {
                if (season.getMyLeague() != null) {
                    // Populate list with ranking data
                    standings = FluidDataManager.getInstance().getLeagueRanking(season.getMyLeague().getTournamentID(), season.getMyLeague().getId());
                    updateMySeasonStatus();
                }
                MessageManager.getInstance().sendTournamentListRequest(SchnopsnSettingsData.getInstance().getServerUserID());
            }

            // Check if a specific onlySeasonTableId was requested AND we have a showTeamId AND the Team object is loaded
            boolean willAutoShowPopup = onlySeasonTableId > 0 && showTeamId > 0 && teamInfo != null
                    && MessageReceiver.getInstance().getTeams().get(showTeamId) != null;

            // When a popup will open, the loading box is closed in the branch below right after
            // the popup appears instead of here.
            if (!willAutoShowPopup) {
                loadingBox.fadeOut();
            }
            if (onlySeasonTableId > 0) {
                // When opened for the special onlySeasonTableId flow, send user either to standings or league list
                if (season.getStatus().equalsIgnoreCase("PRESEASON")) {
                    setFocus("liga");
                } else {
                    setFocus("standings");
                }

                // Check if we should auto-show TeamInfo popup for a specific team
                if (showTeamId > 0) {
                    Team teamToShow = MessageReceiver.getInstance().getTeams().get(showTeamId);
                    if (teamToShow != null && teamInfo != null) {
                        SchnopsnLog.i("TeamScreenActor: Auto-showing TeamInfo for team " + teamToShow.getTeamName() + " (ID: " + showTeamId + ")");
                        // Request team games before showing TeamInfo
                        MessageManager.getInstance().sendTeamSeasonGames(teamToShow.getId(), season.getId());
                        // Determine league level for the team
                        int leagueLevel = 1; // default
                        if (season.getMyLeague() != null) {
                            leagueLevel = (int) season.getMyLeague().getLevel();
                        } else if (season.getLeagues() != null && season.getLeagues().size() > 0) {
                            leagueLevel = (int) season.getLeagues().get(0).getLevel();
                        }
                        // Brought to front because it was added in the constructor, before the tab
                        // contents that would otherwise draw over it.
                        teamInfo.toFront();
                        teamInfo.fadeIn(teamToShow, season, standings, leagueLevel);
                        loadingBox.fadeOut();

                        // Reset showTeamId after showing to prevent re-showing on subsequent loads
                        showTeamId = 0;
                    } else {
                        SchnopsnLog.w("TeamScreenActor: Could not find team with ID " + showTeamId + " to show TeamInfo");
                        loadingBox.fadeOut();
                    }
                }
            } else {
                MessageManager.getInstance().sendTeamHistory();
            }
        }
    }


    /**
     * Pushes the current season, team and standings into the widget drawn beside the tab bar.
     */
    private void updateMySeasonStatus() {
        seasonWidget.update(season, team, standings);
    }

    /**
     * Builds the screen's fixed parts once; later calls change nothing because tabBar is then set.
     * Everything the tab constructors read, such as colorSpriteTop, contentStack and the play and
     * menu buttons, is created before the first tab is added.
     */
    private void fillInitialContent() {
        SchnopsnLog.v("Fill inital Content tab bar is null " + (tabBar == null));
        if (tabBar == null) {
            tabBar = new TabBar(gameDelegate);
            tabBar.setPosition(0, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
            // Button order gives the indices used by activateIndex: 0 members, 1 chat, 2 history,
            // 3 standings or registration.
            tabBar.addButton("png/ui/tab_team_list_up", "png/ui/tab_team_list_down", new TabBarListener() {
                @Override
                public void onTab() {
                    setFocus("users");
                }
            });
            tabBar.addButton("png/ui/tab_team_chat_up", "png/ui/tab_team_chat_down", new TabBarListener() {
                @Override
                public void onTab() {
                    setFocus("chat");
                }
            });
            tabBar.addButton("png/ui/tab_team_transactions_up", "png/ui/tab_team_transactions_down", new TabBarListener() {
                @Override
                public void onTab() {
                    setFocus("history");
                }
            });

            // A running season gets the standings tab; any other status gets the registration tab
            // showing the league list.
            if (season.getStatus().equalsIgnoreCase("RUNNING")) {
                tabBar.addButton("png/ui/tab_team_standings_up", "png/ui/tab_team_standings_down", new TabBarListener() {
                    @Override
                    public void onTab() {
                        setFocus("standings");
                    }
                });
            } else {
                tabBar.addButton("png/ui/tab_team_season_add_up", "png/ui/tab_team_season_add_down", new TabBarListener() {
                    @Override
                    public void onTab() {
                        setFocus("liga");
                    }
                });
            }

            // Background color strip along the top edge, right of the tab bar
            colorSpriteTop = getAssetManager().getBoxRect(getWidth() - 996f, Globals.EXIT_HEIGHT_PLUS, Globals.C_TRANSPARENT_LIGHT);
            // The strip starts at x 996 and its width is getWidth() - 996, so it spans the rest of
            // the screen.
            colorSpriteTop.setPosition(996f, getHeight(), Align.topLeft);
            alignToRight(tabBar, colorSpriteTop, 0);

            //TabBar is done move image
            tabBar.arrangeButtons();
            // In league-only mode the tab bar and strip are laid out but not added; they still
            // serve as anchors for the tab layouts.
            if (onlySeasonTableId == 0) {
                addActor(tabBar);
                addActor(colorSpriteTop);
            }
            // Reused by the join button for the not-enough-credits message.
            infoBox = new YesBox(gameDelegate, 1100, 750);
            alignToCenter(infoBox);

            menu = gameDelegate.getAssetManager().getButton("png/ui/button_small_exit_up", "png/ui/button_small_exit_down");
            // Positioned even in league-only mode because the play and join buttons are aligned
            // against it.
            menu.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y - 3, Align.topRight);
            menu.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    navigateBack();
                }
            });
            if (onlySeasonTableId == 0) {
                addActor(menu);
            }

            // Join League button and price label. Can be displayed or hidden depending on the status.
            joinPriceLabel = getAssetManager().getVerySmallLabelWhite();
            joinPriceLabel.setText(TranslationManager.translate("lblParticipationCost") + ": 100");
            creditsIcon = getAssetManager().getImage("png/ui/credit");
            creditsIcon.setSize(100, 100);
            joinLigaButton = getAssetManager().getSmallTextButton(TranslationManager.translate("btnRegister"), "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
            joinLigaButton.setWidth(joinLigaButton.getWidth() * 0.85f);
            // Play button
            playButton = getAssetManager().getBigTextButton(TranslationManager.translate("btPlay"), "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
            // Sends the play request for the user's league and shows loading; the result is
            // handled outside this listener.
            playButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    // Send a play signal to the server
                    MessageManager.getInstance().sendTeamPlay(team, season.getMyLeague());
                    menuScreenDelegate.fadeInLoadingBox();
                }
            });
            joinLigaButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    // Joining is offered only when the team balance covers the season cost.
                    // Example: balance 800 and cost 1000 open the info box instead, and a team
                    // with fewer than 5 members also gets the member requirement appended to the
                    // same text.
                    if (team.getBalance() >= season.getCostCredits()) {
                        yesNoBox.setInfoBoxListener(new InfoBoxListener() {
                            @Override
                            public void yes() {
                                MessageManager.getInstance().sendSeasonJoin(team.getId(), season.getId());
                                // Season info is requested again at once so the join and play
                                // flags refresh after the join.
                                MessageManager.getInstance().sendSeasonInfo(false);
                                loadingBox.addBoxTextQueueAndFadeIn(team.getTeamName(), TranslationManager.translate("teamJoinLoadingText"), null, "TeamScreen.teamJoinLoading");
                            }

                            @Override
                            public void no() {
                            }
                        });
                        yesNoBox.setBoxText(TranslationManager.translate("teamJoinQuestionTitle"), TranslationManager.translate("teamJoinQuestionText", String.valueOf(season.getCostCredits()), String.valueOf(team.getBalance()) + " "));
                        yesNoBox.fadeIn();
                    } else {
                        int memberCnt = team.getMembers().size();
                        String bodyTxt = TranslationManager.translate("txtNotEnoughCreditsToRegister", team.getBalance(), season.getCostCredits());
                        if (memberCnt < 5) {
                            bodyTxt += ". " + TranslationManager.translate("txtNotEnoughMembersToRegister");
                        }
                        infoBox.setBoxText(TranslationManager.translate("titleNotEnoughCreditsToRegister"), bodyTxt);
                        infoBox.fadeIn();
                    }
                }
            });
            alignToRight(playButton, menu, Globals.EXIT_PAD_X);
            alignToRight(joinLigaButton, menu, Globals.EXIT_PAD_X);

            // Price label. Set the position after knowing the joinLigaButton width
            joinPriceLabel.setAlignment(Align.right);
            // Align.right anchors the label's right side 5 units past the join button's right edge
            // and 13 units below it.
            joinPriceLabel.setPosition(joinLigaButton.getX() + joinLigaButton.getWidth() + 5, joinLigaButton.getY() - 13, Align.right);

            // In league-only mode play and join are never added, although their visibility is
            // still set in seasonGottenBuild.
            if (onlySeasonTableId == 0) {
                addActor(playButton);
                addActor(joinLigaButton);
            }


            // Initialize season widget
            seasonWidget = new SeasonWidget(gameDelegate, playButton.getX() - (tabBar.getX() + tabBar.getWidth()), 100);

            // Initialize contents map
            contents = new HashMap<>();

            SchnopsnLog.v("Contents created");

            contentStack = new Stack();
            // Every tab takes its size from contentStack, so the stack must exist before any tab
            // is constructed.
            contentStack.setSize(getWidth(), getHeight() - colorSpriteTop.getHeight());
            alignToTop(tabBar, contentStack, 0);

            float contentStackPosY = 0;
            if (onlySeasonTableId > 0) {
                // When in the special league-only view, shift by the height of the top color sprite
                contentStackPosY = colorSpriteTop.getHeight();
            }
            contentStack.setPosition(0, contentStackPosY);
            addActor(contentStack);

            // Add info box
            addActor(infoBox);

            // Add contents
            addContent(new LigaInfoContent(gameDelegate));
            // Tabs are added in the order registration, history, chat, admin chat, members,
            // standings, and each addContent focuses its tab, so every tab runs updateContent once
            // here. The league-only view adds only registration and standings.
            if (onlySeasonTableId == 0) {
                addContent(new historyTabContent(gameDelegate));
                addContent(new chatTabContent(gameDelegate));
                // The admin chat tab exists only when canUseTeamAdminChat holds, matching the
                // toggle built in the chat tab.
                if (canUseTeamAdminChat()) {
                    addContent(new adminChatTabContent(gameDelegate));
                }
                addContent(new memberTabContent(gameDelegate));
            }
            addContent(new LigaStandingsContent(gameDelegate));
            if (onlySeasonTableId == 0) {
                // The deposit box exists only in the normal view; the history tab's deposit button
                // opens it.
                creditsBox = new CreditsBox(gameDelegate);
                creditsBox.fadeOut();
                alignToCenter(creditsBox);
                addActor(creditsBox);
            }
            // Activate first content
            tabBar.activateIndex(0);
            // League-only mode shows standings, the normal view the members tab.
            if (onlySeasonTableId > 0) {
                SchnopsnLog.v("Going to standings");
                setFocus("standings");
            } else {
                setFocus("users");

                // Open a pending player search, otherwise a pending founder's guide
                if (playerSearchRequested) {
                    // The flag is cleared before the admin check, so a non-admin consumes the
                    // request without seeing the search. If both requests are pending, only the
                    // search is handled and the founder guide flag stays set for a later build.
                    playerSearchRequested = false;
                    if (currentUserAdmin()) {
                        playerSearchCenter.fadeIn("message");
                    }
                } else if (founderGuideRequested) {
                    founderGuideRequested = false;
                    if(currentUserAdmin()) {
                        showFounderGuide();
                    }
                }
            }

            // Added after the content stack so it draws above it; its width, set at creation, is
            // the gap between the tab bar's right edge and the play button's left edge.
            addActor(seasonWidget);
            seasonWidget.update(season, team, standings);

            // Position the seasonWidget
            if (onlySeasonTableId == 0) {
                seasonWidget.setPosition(tabBar.getX() + tabBar.getWidth(), getHeight() - 100);
            } else {
                seasonWidget.setPosition(10, getHeight() - 100);
            }

        }
    }

    /**
     * Registers the tab under its id, adds its actor to the stack and focuses it; contents and
     * contentStack must already exist.
     */
    private void addContent(tabContent content) {
        contents.put(content.getId(), content);
        contentStack.add(content.getActor());
        setFocus(content);
    }

    /**
     * The id must belong to a tab added through addContent; an unknown id yields null, and the
     * overload below then fails when it reads the actor.
     */
    private void setFocus(String id) {
        setFocus(contents.get(id));
    }

    /**
     * Hides every tab and shows and updates the target. Leaving the admin chat sends the leave
     * message before the switch; entering it sends the enter message after the tab has updated.
     * Moving from admin chat to admin chat sends neither.
     */
    private void setFocus(tabContent content) {
        boolean leavingAdmin = currentContent != null && "adminchat".equals(currentContent.getId());
        boolean enteringAdmin = content != null && "adminchat".equals(content.getId());

        // Admin chat: unsubscribe when leaving, subscribe when entering
        if (leavingAdmin && !enteringAdmin) {
            MessageManager.getInstance().sendAdminChatLeave();
        }

        for (tabContent c : contents.values()) {
            c.getActor().setVisible(false);
        }
        content.getActor().setVisible(true);
        content.updateContent();

        if (enteringAdmin && !leavingAdmin) {
            MessageManager.getInstance().sendAdminChatEnter();
        }

        currentContent = content;
    }


    /**
     * Hides the bottom element after the inherited logon handling, as the constructor does.
     */
    @Override
    public void afterLogon() {
        super.afterLogon();
        SchnopsnLog.v("Team Screen after logon");

        if (bottomElement != null) {
            bottomElement.setVisible(false);
        }
    }

    /**
     * Full-width title bar of BAR_HEIGHT with a medium white label and an optional translucent
     * background; used for headings, date separators and history lines in the chat tables.
     */
    protected SchnopsnActor getTextTitle(String text, boolean withBackground) {
        SchnopsnActor title = new SchnopsnActor(gameDelegate);
        title.setSize(getWidth(), Globals.BAR_HEIGHT);

        Image image = gameDelegate.getAssetManager().getBoxRect(title.getWidth(), title.getHeight(), Globals.C_TRANSPARENT_MEDIUM);
        SchnopsnLabel label = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);

        label.setSize(image.getWidth(), image.getHeight());
        label.setText(text);

        if (withBackground)
            title.addActor(image);

        title.addActor(label);
        return title;
    }

    /**
     * Same title with an image left of centre: the image moves 30 units left per character, so a
     * 10-character text puts it 300 units left of centre. The image itself is scaled to 35
     * percent, so passing the same Image twice shrinks it twice.
     */
    protected SchnopsnActor getTextImageTitle(String text, boolean withBackground, Image img) {

        SchnopsnActor title = getTextTitle(text, withBackground);

        img.setSize(img.getWidth() * 0.35f, img.getHeight() * 0.35f);

        img.setPosition(getWidthH() - text.length() * 30, 10);

        title.addActor(img);

        return title;
    }

    /**
     * Actor moved by the chat text fields when the keyboard opens; here the whole screen.
     */
    protected Actor getParentMenuActor() {
        return this;
    }

    /**
     * Shares a team invite link. The click is logged first; the share is then skipped when the
     * team code has fewer than 3 characters. The link carries the team code and the inviter's id
     * as passthrough parameters, and the texts name the inviter, the team and the code.
     */
    public void inviteUsers() {
        JSONObject params = new JSONObject();
        params.put("teamid", team.getId());
        params.put("teamname", team.getTeamName());
        params.put("teamcode", team.getTeamCode());

        SchnopsnLog.logScreen("CLICK_TEAM_INVITE_FRIENDS", params);
        XMPPUser me = MessageReceiver.getInstance().getMyUser();

        // Aktuellen Eingeloggten User (Als Absender) ermitteln
        String uid = String.valueOf(me.getId());
        String username = me.getName();
        String teamName = team.getTeamName();
        String teamCode = team.getTeamCode();

        // uid comes from String.valueOf and so is never null; the team code length is what stops
        // the share.
        if ((uid == null) || (uid.isEmpty()) || (teamCode.length() < 3)) {
            return;
        }



        // Passthrough Parameter an die App
        Map<String, String> passthroughParams = new HashMap<>();
        passthroughParams.put("teamCode", teamCode);
        passthroughParams.put("invitedBy", uid);

        String title = TranslationManager.translate("inviteTeamLinkTitle", teamName);
        String message = TranslationManager.translate("inviteTeamLinkText", username, teamName, teamCode);

        // Invite tracking is marked before the share sheet opens.
        InviteTracking.setNextSource("team", null);
        InviteTracking.shareOpened("team", null);
        gameDelegate.getGameListener().createDynamicShareLink(SchnopsnSettingsData.getInstance().getInviteTeamLink(), uid,
                username, passthroughParams, title, message, null);
    }

    /**
     * Members tab: a header with the team name, which can be edited inline when allowed, the
     * invitation code, three stats and action buttons, above a scroll pane with the applicants
     * (admins only) and the member table. updateContent rebuilds both tables from the outer team
     * and season on every call.
     */
    class memberTabContent extends SchnopsnActor implements tabContent {

        private final Table membersTable;
        private final Table membersHeadingTable;
        private final SchnopsnScrollPane scrollPane;
        private final SchnopsnLabel teamNameHeading;
        private final SchnopsnLabel teamCodeText;
        private final SchnopsnLabel teamCodeCode;
        Button btSettings, btInvite, btSearchPlayers;
        private final SchnopsnLabel averageEloText;
        private final SchnopsnLabel averageEloValue;
        private final SchnopsnLabel worldRankText;
        private final SchnopsnLabel worldRankValue;
        private final SchnopsnLabel teamScoreText;
        private final SchnopsnLabel teamScoreValue;
        private final SchnopsnLabel lastSeasonText;
        private final SchnopsnLabel lastSeasonValue;
        float[] columWidths = new float[]{0.34f, 0.05f, 0.1f, 0.1f};
        float[] columnWidthApplicant = new float[]{0.27f, 0.25f, 0.1f, 0.1f};
        float pad = 0.01f;
        private Button btEdit;
        private Button btOK;
        private SchnopsnTextfield editText;
        /**
         * True while the inline name editor is open; repositionEditButton swaps heading and editor
         * according to it.
         */
        boolean bEditing = false;
        Long lastElevateID = null;

        /**
         * Places the edit button just right of the heading's preferred width, sizes the editor to
         * reach up to it, and shows either the heading with the edit button or the editor with the
         * OK button. Without edit permission all three editing controls are hidden.
         */
        public void repositionEditButton() {
            if (isEditAllowed()) {
                teamNameHeading.computePrefSize();
                SchnopsnLog.v("Prefsize x is " + teamNameHeading.getPrefSize().x);
                btEdit.setPosition(teamNameHeading.getX() + teamNameHeading.getPrefSize().x + 25, teamNameHeading.getY() + (teamNameHeading.getPrefSize().y / 2), Align.bottomLeft);
                editText.setSize(btEdit.getX() - 10, 80);
                editText.setText(teamNameHeading.getText().toString());
                btOK.setSize(75, 75);
                btOK.setPosition(btEdit.getX(), btEdit.getY() + 12, Align.left);
                btEdit.setVisible(!bEditing);
                editText.setVisible(bEditing);
                btOK.setVisible(bEditing);
                teamNameHeading.setVisible(!bEditing);
            } else {
                btEdit.setVisible(false);
                editText.setVisible(false);
                btOK.setVisible(false);
            }
        }

        /**
         * Commits the inline name: only names of at least 3 characters that differ from the
         * heading are shown and sent. Example: "AB" is dropped and the old name stays. Editing
         * ends in every case.
         */
        public void textDone() {
            SchnopsnLog.v("Name entered!");
            String name = editText.getText();
            if (name.length() > 2) {
                if (!StringUtils.equals(teamNameHeading.getText(), name)) {
                    SchnopsnLog.v("Name changed!");
                    teamNameHeading.setText(name);
                    SchnopsnLog.logScreen("INLINE_TEAM_NAME_CHANGE");
                    MessageManager.getInstance().sendTeamChange(name);
                }
            }
            bEditing = false;
            repositionEditButton();
        }

        /**
         * Reads contentStack and colorSpriteTop from the outer screen, so it can only be built
         * inside fillInitialContent after both exist.
         */
        public memberTabContent(final GameDelegate gameDelegate) {
            super(gameDelegate);
            setSize(contentStack.getWidth(), contentStack.getHeight());

            teamNameHeading = gameDelegate.getAssetManager().getBigLabel(Globals.C_BROWN);
            teamNameHeading.setAlignment(Align.bottomLeft);
            teamNameHeading.setPosition(0, 0);


            btEdit = getAssetManager().getButton("png/ui/edit", "png/ui/edit");
            btOK = getAssetManager().getButton("png/ui/button_small_accept_up", "png/ui/button_small_accept_down");
            btEdit.setVisible(false);
            btEdit.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (isEditAllowed()) {
                        bEditing = true;
                        repositionEditButton();
                        editText.popupKeyboard();
                    }
                }
            });

            btOK.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    textDone();
                }
            });

            editText = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);

            SchnopsnActor heading = new SchnopsnActor(gameDelegate);
            heading.setWidth(500f);
            heading.setHeight(80f);
            editText.setPosition(teamNameHeading.getX(), teamNameHeading.getY());
            editText.setSize(heading.getWidth() - btOK.getWidth(), heading.getHeight());

            btOK.setVisible(false);
            editText.setVisible(false);

            heading.addActor(editText);
            heading.addActor(btEdit);
            heading.addActor(btOK);
            heading.addActor(teamNameHeading);

            editText.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
                @Override
                public void typed() {
                }

                @Override
                public void enter() {
                    // Enter keeps keyboard focus in the editor; the name is committed only through
                    // done or the OK button.
                    getStage().setKeyboardFocus(editText);
                }

                @Override
                public void clicked() {
                }

                @Override
                public void done(boolean isEnter) {
                    textDone();
                }
            });

            teamCodeText = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
            teamCodeCode = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            teamCodeCode.setAlignment(Align.left);


            averageEloText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            averageEloText.setAlignment(Align.left);
            worldRankText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            worldRankText.setAlignment(Align.left);
            teamScoreText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            teamScoreText.setAlignment(Align.left);

            averageEloValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
            worldRankValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
            teamScoreValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);


            lastSeasonText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            lastSeasonText.setAlignment(Align.left);
            lastSeasonValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);

            // Only admins, and only for their own team, may replace the logo; other clicks do
            // nothing.
            image = new TeamImage(gameDelegate, 240f, 240f, new TeamImageListener() {
                @Override
                public void clicked(final Team team, int where) {
                    Team mine = MessageReceiver.getInstance().getCurrentTeam();
                    if (!currentUserAdmin()) return;

                    if (mine != null && mine.getId() != null && mine.getId().equals(team.getId())) {
                        SchnopsnLog.i("GETTING NEW TEAM IMAGE");
                        MessageManager.logTeamEvent("TEAM_LOGO_PICK", "ageH", TeamNavigation.teamAgeHours(mine));
                        final long currentTeamId = team.getId();
                        try {
                            // The picked image is shown locally and uploaded right away; a null
                            // result changes nothing, and exceptions from the photo request are
                            // only logged.
                            gameDelegate.getGameListener().requestPhoto(new PhotoListener() {
                                @Override
                                public void receivedPng(final byte[] data) {
                                    SchnopsnLog.v("Image Data received for team " + currentTeamId);
                                    if (data != null) {
                                        // The photo callback may arrive off the render thread, so
                                        // the actor change is posted back to it.
                                        Gdx.app.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                image.setLocalImage(data, currentTeamId);
                                            }
                                        });
                                        MessageManager.getInstance().uploadImageTeam(data, currentTeamId, SchnopsnSettingsData.getInstance().getLocalref());
                                    }
                                }
                            }, GameListener.PHOTO_OPTION.LIBRARY);
                        } catch (Exception e) {
                            SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
                        }
                    }
                }
            });

            image.setNameLimit(24);

            membersHeadingTable = new Table();
            membersHeadingTable.setSize(getWidth() - image.getWidth() - padElement, 260f);
            // Three paddings are taken from the header width and each stat column gets 21.4
            // percent of the rest.
            float w = membersHeadingTable.getWidth() - 3f * padElement;

            final float column_width = 0.214f;

            Table infoTable = new Table();
            infoTable.add(teamCodeCode).width(w * column_width);
            infoTable.row();
            infoTable.add(teamCodeText).width(w * column_width);

            Table teamScoreTable = new Table();
            teamScoreTable.add(teamScoreText).width(w * column_width);
            teamScoreTable.row();
            teamScoreTable.add(teamScoreValue).width(w * column_width);

            Table averageEloTable = new Table();
            averageEloTable.add(averageEloText).width(w * column_width);
            averageEloTable.row();
            averageEloTable.add(averageEloValue).width(w * column_width);

            Table worldRankTable = new Table();
            worldRankTable.add(worldRankText).width(w * column_width);
            worldRankTable.row();
            worldRankTable.add(worldRankValue).width(w * column_width);

            Button btSee = getAssetManager().getButton("png/ui/button_team_lastseason_up", "png/ui/button_team_lastseason_down");
            btSee.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    // Opens the league-only view of the previous season; this needs the season to
                    // have a previous season id.
                    gameDelegate.setScreen(new TeamScreen(gameDelegate, season.getPrevSeason().longValue()));
                }
            });

            Button btInfo = getAssetManager().getButton("png/ui/button_team_info_up", "png/ui/button_team_info_down");
            btInfo.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    menuScreenDelegate.showTeamProfile(MessageReceiver.getInstance().getCurrentTeam());
                }
            });
            btInvite = getAssetManager().getButton("png/ui/button_team_invite_up", "png/ui/button_team_invite_down");
            btInvite.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    inviteUsers();
                }
            });
            // Invite is shown only when an invite link is configured; updateContent later sets it
            // again by role.
            if (SchnopsnSettingsData.getInstance().getInviteTeamLink() != null) {
                btInvite.setVisible(true);
            } else {
                btInvite.setVisible(false);
            }
            btSettings = getAssetManager().getButton("png/ui/button_team_settings_up", "png/ui/button_team_settings_down");
            btSettings.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    teamSettingsBox.setTeam(MessageReceiver.getInstance().getCurrentTeam());
                    teamSettingsBox.fadeIn();
                }
            });

            btSearchPlayers = getAssetManager().getButton("png/ui/button_search_up", "png/ui/button_search_down");
            btSearchPlayers.setName("teamSearchPlayers");
            btSearchPlayers.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    playerSearchCenter.fadeIn("team");
                }
            });
            // Hidden until updateContent shows it for admins.
            btSearchPlayers.setVisible(false);

            Table lastSeasonTable = new Table();
            lastSeasonTable.add(lastSeasonText).width(w * column_width);
            lastSeasonTable.row();
            lastSeasonTable.add(lastSeasonValue).width(w * column_width);
            lastSeasonText.setText(TranslationManager.translate("txtLastSeason"));
            lastSeasonValue.setText("-");

            Table buttonTableRow1 = new Table();
            buttonTableRow1.add(btInfo).align(Align.left).padRight(8f);
            buttonTableRow1.add(btSee).align(Align.left).padRight(8f);

            Table buttonTableRow2 = new Table();
            buttonTableRow2.add(btSettings).align(Align.left).padRight(8f);
            buttonTableRow2.add(btInvite).align(Align.left).padRight(8f);
            buttonTableRow2.add(btSearchPlayers).align(Align.left).padRight(8f);

            // First header row: name, world-rank stat, last season, info and last-season buttons;
            // second row: invitation code, team-score stat, ELO stat, settings, invite and search
            // buttons. The negative top pad pulls the second row up by 20.
            membersHeadingTable.add(heading).align(Align.left);
            membersHeadingTable.add(worldRankTable).padLeft(90f);
            membersHeadingTable.add(lastSeasonTable).expand();
            membersHeadingTable.add(buttonTableRow1).align(Align.right).padRight(Globals.EXIT_PAD_X);
            membersHeadingTable.row().padTop(-20);
            membersHeadingTable.add(infoTable).align(Align.left);
            membersHeadingTable.add(teamScoreTable).padLeft(90f);
            membersHeadingTable.add(averageEloTable);
            membersHeadingTable.add(buttonTableRow2).align(Align.right).padRight(Globals.EXIT_PAD_X);

            Image bg = gameDelegate.getAssetManager().getBoxRect(contentStack.getWidth(), membersHeadingTable.getHeight(), Globals.C_TRANSPARENT_WHITE);

            addActor(bg);
            addActor(image);

            bg.setPosition(0, colorSpriteTop.getY(), Align.topLeft);
            image.setPosition(10, colorSpriteTop.getY() - 10f, Align.topLeft);
            membersHeadingTable.align(Align.left);

            addActor(membersHeadingTable);

            // The header sits to the right of the logo, padElement away.
            alignToLeft(image, membersHeadingTable, padElement);
            membersHeadingTable.setY(membersHeadingTable.getY() + 10f);

            membersTable = new Table();

            scrollPane = new SchnopsnScrollPane(null);
            // The list takes the height left below the header.
            scrollPane.setSize(getWidth(), getHeight() - membersHeadingTable.getHeight());
            scrollPane.setActor(membersTable);
            scrollPane.setPosition(0, 0);

            addActor(scrollPane);
            repositionEditButton();
        }

        @Override
        public void refreshContent() {

        }

        @Override
        public void updateContent() {
            // Nothing is drawn until a team is loaded.
            if (team == null) return;

            String teamName = team.getTeamName();
            // Long names shrink: more than 18 characters scale to 0.75, 15 to 18 to 0.85, shorter
            // names stay full size.
            if (teamName.length() > 18) {
                teamNameHeading.fontScaleWithRatio(0.75f);
            } else if (teamName.length() > 14) {
                teamNameHeading.fontScaleWithRatio(0.85f);
            } else {
                teamNameHeading.fontScaleWithRatio(1.0f);
            }
            teamNameHeading.setText(teamName);

            teamCodeCode.setText(TranslationManager.translate("lblLigaInvitationCode"));
            teamCodeText.setText(team.getTeamCode());

            JSONObject myData = null;

            // Season stats are used only with a ranking loaded and season ranks present; the
            // team's own ranking row is looked up by its id.
            if (standings != null && season.getMyRanks() != null && season.getMyRanks().size() > 0) {
                myData = SeasonWidget.findStanding(standings, team.getId());
            }

            if (myData != null) {
                //rank
                double rankd = 0d;
                // Rank may come as a decimal string, so it is parsed as double and truncated:
                // "3.0" becomes 3. A missing rank becomes 0.
                if (myData.has("rank")) {
                    rankd = Double.parseDouble(myData.optString("rank"));
                }
                Long rank = (long) rankd;
                Long score = myData.optLong("score");
                Long bummerlsplayed = myData.optLong("bummerlsplayed");
                Long bummerlswon = myData.optLong("bummerlswon");

                // In a season the three stat slots are relabelled: the team-score slot shows rank,
                // the world-rank slot points and the ELO slot the win ratio.
                teamScoreText.setText(TranslationManager.translate("txtRank"));
                worldRankText.setText(TranslationManager.translate("txtPoints"));
                averageEloText.setText(TranslationManager.translate("playWinRatio"));

                teamScoreValue.setText(rank + ".");
                worldRankValue.setText(score + "");
                averageEloValue.setText(SchnopsnUtils.ratioString(bummerlsplayed, bummerlswon));

            } else {

                // Outside a ranked season the slots show average ELO, world rank score and team
                // score.
                averageEloText.setText(TranslationManager.translate("lblAvgElo"));
                worldRankText.setText(TranslationManager.translate("lblWorldRankScore"));
                teamScoreText.setText(TranslationManager.translate("lblTeamScore"));

                averageEloValue.setText("" + team.getAverageELO());
                worldRankValue.setText(team.getTotalWorldRank() + "    ");
                teamScoreValue.setText(team.getTeamScore() + "");

            }

            lastSeasonValue.setText(team.lastSeasonRankString());

            image.update(team);

            boolean bInSeason = false;
            membersTable.clear();

            SchnopsnLog.i("UPDATING TEAM WITH ID: " + team.getId() + " PROFILE URL: " + team.getProfileURL() + " My status is " + MessageReceiver.getInstance().getCurrentTeam().getMyStatus() + " Current team is " + MessageReceiver.getInstance().getCurrentTeam().getTeamName());

            boolean currentUserIsAdmin = currentUserAdmin();
            // Having season ranks decides which stat columns the member table gets.
            if (season.getMyRanks() != null && season.getMyRanks().size() > 0) {
                bInSeason = true;
            }

            // All buttons are shown first and then narrowed: non-admins lose settings, and invite
            // unless the team allows member invites; search is shown for admins only.
            btSettings.setVisible(true);
            btInvite.setVisible(true);
            btSearchPlayers.setVisible(currentUserIsAdmin);

            if (!currentUserIsAdmin) {
                btSettings.setVisible(false);
                if (!team.isAllowInviteFriends()) {
                    btInvite.setVisible(false);
                }
            }

            // && binds tighter than ||, so the test flag alone also shows the applicants block.
            if (currentUserIsAdmin && team.getApplications().size() > 0 || teamTableTestActive()) {
                membersTable.add(getTextTitle(TranslationManager.translate("txtApplicants"), true));
                membersTable.row();
                membersTable.add(buildApplicantsTable()).width(getWidth());
                membersTable.row();
            }

            membersTable.add(buildMembersTable(currentUserIsAdmin, bInSeason)).width(getWidth());
            membersTable.row();

            layoutTable(membersTable, false, scrollPane);

            repositionEditButton();
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "users";
        }

        /**
         * Builds the member table; the column set depends on the season. Widths add up to 1:
         * outside a season 0.28 + 0.26 + 0.18 + 0.18 + 0.10, inside 0.28 + 0.26 + 0.09 + 0.11 +
         * 0.08 + 0.08 + 0.10.
         */
        private SchnopsnTable buildMembersTable(boolean currentUserIsAdmin, boolean bInSeason) {
            boolean test = teamTableTestActive();
            if (test) {
                currentUserIsAdmin = true;
                bInSeason = season != null;
            }
            SchnopsnTable tbl = new SchnopsnTable(gameDelegate);
            tbl.setProfileImageListener(profileImageListener);
            tbl.setWidth(getWidth());

            // Only a status 0 viewer, or the test mode, gets the make-owner column.
            boolean viewerOwner = test || (team != null && team.getMyStatus() == 0);

            tbl.addColumn(TranslationManager.translate("txtPlayer"), "player", 0.28f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn("", "controls", 0.26f, Align.left, Globals.F_VERY_SMALL_SHADOW);

            if (!bInSeason) {
                tbl.addColumn(TranslationManager.translate("txtElo"), "elo", 0.18f, Align.left, Globals.F_VERY_SMALL_SHADOW);
                tbl.addColumn(TranslationManager.translate("lblWorldRankScore"), "wrank", 0.18f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            } else {
                tbl.addColumn(TranslationManager.translate("txtTournamentTableScore"), "score", 0.09f, Align.left, Globals.F_VERY_SMALL_SHADOW);
                tbl.addColumn(TranslationManager.translate("playWinRatio"), "ratio", 0.11f, Align.left, Globals.F_VERY_SMALL_SHADOW);
                tbl.addColumn(TranslationManager.translate("toZero"), "tozero", 0.08f, Align.left, Globals.F_VERY_SMALL_SHADOW);
                tbl.addColumn(TranslationManager.translate("balance"), "balance", 0.08f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            }

            tbl.addColumn("", "action", 0.10f, Align.right, Globals.F_VERY_SMALL_SHADOW);

            tbl.addHeading();

            if (test) {
                addTestMemberRows(tbl);
            } else {
                for (TeamMember member : team.getMembers()) {
                    // A row needs the member's user info; a member sent without it gets no row.
                    if (MessageReceiver.getInstance().getUserInfo(member.getUser()) != null) {
                        tbl.addRow(buildMemberRow(member, currentUserIsAdmin, bInSeason, viewerOwner));
                    }
                }
            }

            tbl.renderRows();

            // Height fixed to the preferred height so the outer table can lay it out inside the
            // scroll pane.
            tbl.setHeight(tbl.getPrefHeight());

            return tbl;
        }

        /**
         * Looks up the member's user info; callers only pass members whose user info exists, since
         * the stat and control cells read it.
         */
        private SchnopsnTableRow buildMemberRow(final TeamMember member, boolean userIsAdmin, boolean bInSeason, boolean viewerOwner) {
            return buildMemberRowFor(member, MessageReceiver.getInstance().getUserInfo(member.getUser()), userIsAdmin, bInSeason, viewerOwner, null);
        }

        /**
         * Builds a member row. When {@code statOverride} is non-null it provides
         * {@code {scoreText, ratioText, toZeroText, balanceText}} directly;
         * otherwise the stats are derived from {@code season.myRankMap()}.
         */
        private SchnopsnTableRow buildMemberRowFor(TeamMember member, XMPPUser user,
                                                   boolean userIsAdmin, boolean bInSeason, boolean viewerOwner,
                                                   String[] statOverride) {
            SchnopsnTableRow row = new SchnopsnTableRow();
            XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
            SchnopsnTableRowFormat statFmt = new SchnopsnTableRowFormat(Align.left, Globals.F_SMALL_SHADOW);

            row.addProfile("player", user);
            // The own row is recognised by name, not id, and its name is coloured green.
            if (user != null && myUser != null && user.getName().equals(myUser.getName())) {
                SchnopsnTableRowFormat nameFmt = new SchnopsnTableRowFormat();
                nameFmt.setLabelColor(Color.GREEN);
                row.addFormat("player", nameFmt);
            }

            row.addActorCell("controls", buildMemberControls(member, user, myUser, userIsAdmin, viewerOwner));

            // Stat cells come from the override strings, from ELO and world rank outside a season,
            // or from the member's season result; a member without a result gets "-" in all four
            // cells.
            if (statOverride != null) {
                row.addString("score", statOverride[0], statFmt);
                row.addString("ratio", statOverride[1], statFmt);
                row.addString("tozero", statOverride[2], statFmt);
                row.addString("balance", statOverride[3], statFmt);
            } else if (!bInSeason) {
                row.addString("elo", NumberFormat.getIntegerInstance().format(user.getElo()), statFmt);
                row.addString("wrank", Integer.toString(user.getWrankscore()), statFmt);
            } else {
                XMPPResult res = (XMPPResult) season.myRankMap().get(member.getUser());
                if (res != null) {
                    row.addString("score", String.valueOf(res.getScore()), statFmt);
                    row.addString("ratio", SchnopsnUtils.ratioString(res.getBummerlsPlayed(), res.getBummerlsWon()), statFmt);
                    row.addString("tozero", String.valueOf(res.getWonschneider()), statFmt);
                    row.addString("balance", res.getScoreplus() + ":" + res.getScoreminus(), statFmt);
                } else {
                    row.addString("score", "-", statFmt);
                    row.addString("ratio", "-", statFmt);
                    row.addString("tozero", "-", statFmt);
                    row.addString("balance", "-", statFmt);
                }
            }

            // A row without an action keeps an empty action cell.
            Actor action = buildMemberAction(member, user, myUser, userIsAdmin, bInSeason);
            if (action != null) {
                row.addActorCell("action", action);
            }
            return row;
        }

        /**
         * Builds a fixed-slot strip: promote or demote, remove, role icon, then make-owner and
         * mute where they apply. Slots are 4.5 percent of the width and gaps 0.8 percent, and
         * buttons that do not apply are added invisible so the columns line up across rows.
         */
        private Actor buildMemberControls(TeamMember member, XMPPUser user, XMPPUser myUser, boolean userIsAdmin, boolean viewerOwner) {
            int memberStatus = member.getStatus();
            float slot = getWidth() * 0.045f;
            float gap = getWidth() * 0.008f;

            Table controls = new Table();
            controls.left();

            Button makeAdminButton = getAssetManager().getButton("png/ui/button_team_promote_up", "png/ui/button_team_promote_down");
            Button removeAdminButton = getAssetManager().getButton("png/ui/button_team_demote_up", "png/ui/button_team_demote_down");
            Button removeTeammateButton = getAssetManager().getButton("png/ui/button_team_remove_up", "png/ui/button_team_remove_down");
            Button makeOwnerButton = getAssetManager().getButton("png/ui/button_team_makeowner_up", "png/ui/button_team_makeowner_down");

            makeAdminButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMakeAdminTitle"),
                            TranslationManager.translate("teamMakeAdminQuestion", user.getName()), new InfoBoxListener() {
                                @Override
                                public void yes() {
                                    MessageManager.getInstance().sendTeamAdmin(user.getId(), true);
                                    MessageManager.getInstance().sendTeamStatus();
                                }
                            }, "TeamScreen.teamMakeAdminQuestion");
                }
            });

            removeAdminButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamRemoveAdminTitle"),
                            TranslationManager.translate("teamRemoveAdminQuestion", user.getName()), new InfoBoxListener() {
                                @Override
                                public void yes() {
                                    MessageManager.getInstance().sendTeamAdmin(user.getId(), false);
                                    MessageManager.getInstance().sendTeamStatus();
                                }
                            }, "TeamScreen.teamRemoveAdminQuestion");
                }
            });

            removeTeammateButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    // While the user's league is running, members who have played cannot be
                    // removed, and a team of 5 or fewer cannot drop anyone. Example: 5 members
                    // where the chosen one has not played show the second message.
                    if (season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && (member.getGamesPlayed() != null && member.getGamesPlayed() > 0)) {
                        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMemberRemoveTitle"),
                                TranslationManager.translate("teamKickNotPossibleLessPlayed"), null, "TeamScreen.noLeave");
                    } else if (season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && team.getMembers().size() <= 5) {
                        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMemberRemoveTitle"),
                                TranslationManager.translate("teamKickNotPossibleLessThanFive"), null, "TeamScreen.noLeaveLess5");
                    } else {
                        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMemberRemoveTitle"),
                                TranslationManager.translate("teamMemberRemoveQuestion", user.getName()), new InfoBoxListener() {
                                    @Override
                                    public void yes() {
                                        MessageManager.getInstance().sendTeamRemove(user.getId());
                                        MessageManager.getInstance().sendTeamStatus();
                                    }
                                }, "TeamScreen.memberRemoveQuestion");
                    }
                }
            });

            makeOwnerButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMakeOwnerTitle"),
                            TranslationManager.translate("teamMakeOwnerQuestion", user.getName()), new InfoBoxListener() {
                                @Override
                                public void yes() {
                                    MessageManager.getInstance().sendTeamTransferOwner(user.getId());
                                    MessageManager.getInstance().sendTeamStatus();
                                }
                            }, "TeamScreen.teamMakeOwnerQuestion");
                }
            });

            Image icon_admin = null;
            // Status 0 gets the owner icon and status 1 the admin icon; other rows get a hidden
            // admin icon below as a spacer.
            if (memberStatus == 1 || memberStatus == 0) {
                icon_admin = getAssetManager().getImage(memberStatus == 0 ? "png/ui/icon_owner" : "png/ui/icon_admin");
                icon_admin.setOrigin(icon_admin.getWidth(), icon_admin.getHeight() / 2.0f);
            }

            removeAdminButton.setVisible(false);
            removeTeammateButton.setVisible(false);
            makeAdminButton.setVisible(false);
            // Admin viewers may promote and remove regular members, and demote and remove admins
            // other than themselves; the owner's row gets neither.
            if (userIsAdmin) {
                if (memberStatus != 1 && memberStatus != 0) {
                    makeAdminButton.setVisible(true);
                    removeTeammateButton.setVisible(true);
                } else if (memberStatus != 0 && !user.getName().equals(myUser.getName())) {
                    removeAdminButton.setVisible(true);
                    removeTeammateButton.setVisible(true);
                }
            }

            // Status 1 rows take the demote slot, all other rows the promote slot, visible or not.
            if (memberStatus == 1) {
                controls.add(removeAdminButton).width(slot).height(slot);
            } else {
                controls.add(makeAdminButton).width(slot).height(slot);
            }
            controls.add(removeTeammateButton).padLeft(gap).width(slot).height(slot);
            if (icon_admin == null) {
                icon_admin = getAssetManager().getImage("png/ui/icon_admin");
                icon_admin.setOrigin(icon_admin.getWidth(), icon_admin.getHeight() / 2.0f);
                icon_admin.setVisible(false);
            }
            // The icon height keeps a 130 to 150 proportion of the slot.
            controls.add(icon_admin).padLeft(gap).width(slot).height(slot * 130f / 150f);

            // The make-owner slot exists only for owner viewers and is hidden on the owner's row
            // and on the viewer's own row.
            if (viewerOwner) {
                if (memberStatus == 0 || user.getName().equals(myUser.getName())) {
                    makeOwnerButton.setVisible(false);
                }
                controls.add(makeOwnerButton).padLeft(gap).width(slot).height(slot);
            }

            // Mute button: admins can mute/unmute team chat for anyone other than
            // themselves or the owner. Muting an admin additionally requires the
            // viewer to be the team owner.
            boolean canMute = userIsAdmin
                    && user.getId() != myUser.getId()
                    && memberStatus != 0
                    && (viewerOwner || memberStatus == 2);
            if (canMute) {
                final boolean muted = member.isMuted();
                Button muteButton = muted
                        ? getAssetManager().getButton("png/ui/button_chatunmute_up", "png/ui/button_chatunmute_down")
                        : getAssetManager().getButton("png/ui/button_chatmute_up", "png/ui/button_chatmute_down");
                muteButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        super.clicked(event, x, y);
                        muteMemberFlow(user, muted);
                    }
                });
                controls.add(muteButton).padLeft(gap).width(slot).height(slot);
            }

            return controls;
        }

        /**
         * Right-hand action: leave on the own row, a freeze toggle on regular members while in
         * season for admin viewers, otherwise null so no cell is added.
         */
        private Actor buildMemberAction(TeamMember member, XMPPUser user, XMPPUser myUser, boolean userIsAdmin, boolean bInSeason) {
            int memberStatus = member.getStatus();
            float slot = getWidth() * 0.05f;

            Table action = new Table();
            action.right();

            if (user.getId() == myUser.getId()) {
                Button leaveTeamButton = getAssetManager().getButton("png/ui/button_team_leave_up", "png/ui/button_team_leave_down");
                leaveTeamButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        super.clicked(event, x, y);
                        // Same limits as removing a member, with the leave texts.
                        if (season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && (member.getGamesPlayed() != null && member.getGamesPlayed() > 0)) {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamLeaveTitle"),
                                    TranslationManager.translate("teamLeaveNotPossible"), null, "TeamScreen.noLeave");
                        } else if (season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && team.getMembers().size() <= 5) {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamLeaveTitle"),
                                    TranslationManager.translate("teamLeaveNotPossibleLessThanFive"), null, "TeamScreen.noLeaveLess5");
                        } else {
                            yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamLeaveTitle"),
                                    TranslationManager.translate("teamLeaveQuestion", team.getTeamName()), new InfoBoxListener() {
                                        @Override
                                        public void yes() {
                                            // Leaves the screen right after sending, since the
                                            // user no longer belongs to this team.
                                            MessageManager.getInstance().sendLeaveTeam(team.getId());
                                            navigateBack();
                                        }
                                    }, "TeamScreen.leaveQuestion");
                        }
                    }
                });
                action.add(leaveTeamButton).width(slot).height(slot).align(Align.right);
            } else {
                if (memberStatus == 2 && bInSeason && userIsAdmin) {
                    // Frozen members get the up and down images swapped so the button looks
                    // pressed.
                    String freezeImg = member.isFreeze() ? "png/ui/button_team_freeze_down" : "png/ui/button_team_freeze_up";
                    String freezeImg2 = member.isFreeze() ? "png/ui/button_team_freeze_up" : "png/ui/button_team_freeze_down";
                    Button freezeButton = getAssetManager().getButton(freezeImg, freezeImg2);
                    freezeButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            super.clicked(event, x, y);
                            if (member.isFreeze()) {
                                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamFreezeCancelTitle"),
                                        TranslationManager.translate("teamFreezeCancelText", user.getName()), new InfoBoxListener() {
                                            @Override
                                            public void yes() {
                                                MessageManager.getInstance().sendTeamFreeze(user.getId(), false);
                                            }
                                        }, "TeamScreen.unfreeze");
                            } else {
                                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamFreezeTitle"),
                                        TranslationManager.translate("teamFreezeText", user.getName()), new InfoBoxListener() {
                                            @Override
                                            public void yes() {
                                                MessageManager.getInstance().sendTeamFreeze(user.getId(), true);
                                            }
                                        }, "TeamScreen.freeze");
                            }
                        }
                    });
                    action.add(freezeButton).width(slot).height(slot).align(Align.right);
                } else {
                    return null;
                }
            }
            return action;
        }

        /**
         * Applicant table; widths add up to 1: 0.27 + 0.31 + 0.1 + 0.1 + 0.11 + 0.11. Applicants
         * without user info get no row.
         */
        private SchnopsnTable buildApplicantsTable() {
            SchnopsnTable tbl = new SchnopsnTable(gameDelegate);
            tbl.setProfileImageListener(TeamScreenActor.this.profileImageListener);
            tbl.setWidth(getWidth());
            tbl.addColumn(TranslationManager.translate("txtPlayer"), "player", 0.27f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn(TranslationManager.translate("txtComment"), "comment", 0.31f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn(TranslationManager.translate("txtElo"), "elo", 0.1f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn(TranslationManager.translate("lblWorldRankScore"), "wrank", 0.1f, Align.left, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn("", "decline", 0.11f, Align.right, Globals.F_VERY_SMALL_SHADOW);
            tbl.addColumn("", "accept", 0.11f, Align.right, Globals.F_VERY_SMALL_SHADOW);
            tbl.addHeading();

            if (teamTableTestActive()) {
                addTestApplicantRows(tbl);
            } else {
                for (TeamMember member : team.getApplications()) {
                    if (MessageReceiver.getInstance().getUserInfo(member.getUser()) != null) {
                        tbl.addRow(buildApplicantRow(member));
                    }
                }
            }
            tbl.renderRows();
            tbl.setHeight(tbl.getPrefHeight());
            return tbl;
        }

        private SchnopsnTableRow buildApplicantRow(TeamMember member) {
            return buildApplicantRowFor(member, MessageReceiver.getInstance().getUserInfo(member.getUser()));
        }

        /**
         * Accept and decline both send the decision and then request the team status, so the
         * applicant moves into the members or disappears after the reply.
         */
        private SchnopsnTableRow buildApplicantRowFor(TeamMember member, XMPPUser user) {
            SchnopsnTableRow row = new SchnopsnTableRow();
            SchnopsnTableRowFormat fmt = new SchnopsnTableRowFormat(Align.left, Globals.F_SMALL_SHADOW);
            SchnopsnTableRowFormat smallFmt = new SchnopsnTableRowFormat(Align.left, Globals.F_VERY_SMALL_SHADOW);
            smallFmt.setWrap(true);

            row.addProfile("player", user);
            // A missing application message becomes an empty comment.
            row.addString("comment", member.getMessage() != null ? member.getMessage() : "", smallFmt);
            row.addString("elo", NumberFormat.getIntegerInstance().format(user.getElo()), fmt);
            row.addString("wrank", Integer.toString(user.getWrankscore()), fmt);

            Button acceptButton = getAssetManager().getButton("png/ui/button_small_accept_up", "png/ui/button_small_accept_down");
            Button declineButton = getAssetManager().getButton("png/ui/button_small_decline_up", "png/ui/button_small_decline_down");
            acceptButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    MessageManager.getInstance().sendTeamConfirm(user.getId(), true);
                    MessageManager.getInstance().sendTeamStatus();
                }
            });
            declineButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    MessageManager.getInstance().sendTeamConfirm(user.getId(), false);
                    MessageManager.getInstance().sendTeamStatus();
                }
            });
            row.addButton("decline", declineButton);
            row.addButton("accept", acceptButton);
            return row;
        }

        /**
         * Copies user, games played (null becomes 0) and message into a fresh TeamMember with the
         * given status and freeze flag, leaving the source member unchanged.
         */
        private TeamMember cloneMemberWithStatus(TeamMember src, int status, boolean freeze) {
            TeamMember m = new TeamMember(new JSONObject());
            m.setUser(src.getUser());
            m.setStatus(status);
            m.setFreeze(freeze);
            m.setGamesPlayed(src.getGamesPlayed() != null ? src.getGamesPlayed().longValue() : 0L);
            m.setMessage(src.getMessage());
            return m;
        }

        /**
         * Cycles statuses 2, 1, 0, 2 over the real members and freezes every fourth, then renders
         * them as seen by an admin owner. Example: the member at index 5 lands on slot 1 and is
         * shown as status 1.
         */
        private void addTestMemberRows(SchnopsnTable tbl) {
            List<TeamMember> members = team.getMembers();
            // member statuses: 0 = owner, 1 = admin, 2 = regular member
            int[] statusCycle = {2, 1, 0, 2};
            for (int i = 0; i < members.size(); i++) {
                TeamMember real = members.get(i);
                int slot = i % statusCycle.length;
                TeamMember mixed = cloneMemberWithStatus(real, statusCycle[slot], slot == 3);
                XMPPUser user = MessageReceiver.getInstance().getUserInfo(real.getUser());
                if (user == null) {
                    continue;
                }
                tbl.addRow(buildMemberRowFor(mixed, user, true, season != null, true, null));
            }
        }

        /**
         * Turns up to three real members into status 4 applicants with fixed comments, so a team
         * of two members gives two rows.
         */
        private void addTestApplicantRows(SchnopsnTable tbl) {
            List<TeamMember> members = team.getMembers();
            String[] comments = {
                    "Bitte um Aufnahme!",
                    "Ich spiele seit Jahren und würde gerne mitspielen — danke!",
                    ""};
            int n = Math.min(comments.length, members.size());
            for (int i = 0; i < n; i++) {
                TeamMember real = members.get(i);
                TeamMember appl = cloneMemberWithStatus(real, 4, false);
                appl.setMessage(comments[i]);
                XMPPUser user = MessageReceiver.getInstance().getUserInfo(real.getUser());
                if (user != null) {
                    tbl.addRow(buildApplicantRowFor(appl, user));
                }
            }
        }


    }

    /**
     * Team chat tab: merges the team's chat messages and history events into one time-ordered
     * buffer and draws them as lazy rows, with the pinned message shown as a banner over the
     * heading. refreshContent only rebuffers and updates the banner; updateContent also redraws
     * the table.
     */
    class chatTabContent extends SchnopsnActor implements tabContent {
        private final Stack statusBar;
        private final SchnopsnTextfield schnopsnTextfield;
        private SchnopsnLabel charCounter;
        private final SchnopsnScrollPane scrollPane;
        private final LazyTable chatTable;
        /**
         * Keyed by timestamp, so entries come out in time order; of two entries with the same
         * timestamp only the one put last remains.
         */
        public TreeMap<Date, Object> chatBuffer;
        private long maxHeight;
        private Table teamChatHeadingTable;
        private SchnopsnLabel teamChatHeading;
        private ButtonBar chatModeToggle;
        SchnopsnContainer topCont = new SchnopsnContainer<>();
        /**
         * Banner container currently shown; removed before a new banner is built.
         */
        SchnopsnContainer cnt = null;
        /**
         * Latest chat message with a positive elevate status, set by checkLastElevated and read by
         * the banner's close button.
         */
        TeamChat lastElevated = null;
        TeamChat lastIsMe = null;
        private static final float CHAT_WIDTH_PERCENTAGE = 0.85f;
        private static final float MAX_BUBBLE_WIDTH_PERCENTAGE = 0.48f;
        private static final float BUBBLE_PADDING = 50.0f;
        private static final float TIME_LABEL_SIDE_OFFSET = 15.0f;
        private static final float TIME_LABEL_VERTICAL_OFFSET = 32.0f;

        /**
         * Replaces the pinned banner. A non-null text builds a wrapped label, narrowed for admins
         * by the close button and the chat toggle, and adds the close button only for admins while
         * a pinned message exists. Null leaves no banner and shows the plain heading again.
         */
        public void setChatHeading(String text) {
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
                if (currentUserAdmin()) {
                    labelWidth -= closeButtonSize + closeButtonPadding;
                    if (chatModeToggle != null) {
                        labelWidth -= chatModeToggle.getWidth() + padElement;
                    }
                }
                label.setWidth(labelWidth);

                cnt = getLabelStack(label, null, pad, labelWidth, Color.BLACK, -1, null);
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
                            if (lastElevated != null && lastElevated.getId() != null) {
                                SchnopsnLog.v("TEAMCHAT_UNPIN chatId=" + lastElevated.getId());
                                // Sends elevate status 2 for the pinned message; checkLastElevated
                                // only shows a banner for status 1.
                                MessageManager.getInstance().sendTeamElevate(lastElevated.getId(), 2);
                            }
                        }
                    });
                    cnt.addActor(closeButton);
                }
                addActor(cnt);

                // A banner taller than the status bar is moved down by its extra height over 160.
                // Example: a height of 220 puts it 60 below the status bar's y.
                float hex = label.getPrefHeight() + pad * 2;
                if (hex > statusBar.getHeight()) {
                    cnt.setPosition(0, statusBar.getY() + 160 - hex);
                } else {
                    cnt.setPosition(0, statusBar.getY());
                }

                // The banner replaces the heading text, while the heading table with the toggle
                // stays visible.
                teamChatHeadingTable.setVisible(true);
                teamChatHeading.setVisible(false);
            } else {
                cnt = null;
                teamChatHeadingTable.setVisible(true);
                teamChatHeading.setVisible(true);
            }
        }

        public chatTabContent(GameDelegate gameDelegate) {
            super(gameDelegate);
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
            // Same value as TEAM_CHAT_MAX_LENGTH, which the counter shows.
            schnopsnTextfield.setMaxLength(250);
            charCounter = buildChatCharCounter(schnopsnTextfield);

            schnopsnTextfield.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
                @Override
                public void typed() {
                    updateChatCharCounter(charCounter, schnopsnTextfield);
                }

                @Override
                public void enter() {
                    // Input is trimmed first, so blank or whitespace-only text is not sent.
                    String txt = schnopsnTextfield.getText().trim();
                    SchnopsnLog.i("SENDING CHAT MSG " + txt + "...");
                    if (txt.length() > 0) {
                        // Only logged; the text is sent unchanged.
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
            // Right-aligned at the tab edge, 6 units above the input field.
            charCounter.setPosition(getWidth() - padElement - charCounter.getWidth(), schnopsnTextfield.getHeight() + 6);
            addActor(charCounter);

            // CONTENT
            chatTable = new LazyTable();

            scrollPane = new SchnopsnScrollPane(null);
            // The scroll area fills the space between the input field and the status bar.
            scrollPane.setSize(getWidth(), getHeight() - (statusBar.getHeight() + schnopsnTextfield.getHeight()));
            scrollPane.setActor(chatTable);
            scrollPane.setPosition(0, schnopsnTextfield.getHeight());
            addActor(scrollPane);

            // Starts with a placeholder banner; the first refresh replaces it with the pinned
            // message or the plain heading.
            setChatHeading("OK");
        }

        /**
         * Adds an HH:mm time beside the bubble: 15 units right of own bubbles, 15 units left of
         * other bubbles, at height 32. A null timestamp adds nothing.
         */
        private void addTimeLabel(SchnopsnContainer<?> container, Date timestamp, boolean isMe, float bubbleWidth) {
            if (timestamp == null) {
                return;
            }
            SchnopsnLabel timeLabel;
            timeLabel = getAssetManager().getVerySmallLabelWhite();
            DateFormat timeFormat = new SimpleDateFormat("HH:mm");
            timeLabel.setText(timeFormat.format(timestamp));
            timeLabel.pack();
            timeLabel.layout();
            float y = 32;
            float x;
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

        private SchnopsnContainer getLabelStack(SchnopsnLabel label, String descriptionText,
                                                float pad, float width, Color descriptionColor, float maxHeight, XMPPUser user) {
            return getLabelStack(label, descriptionText, pad, width, descriptionColor, maxHeight, user, null);
        }

        /**
         * Builds a left-side bubble from a nine-patch box and a padded label, optionally with a
         * header above it: a 60-unit profile image, the name to its right and a team logo after
         * the name. A positive maxHeight caps label and bubble height; -1 leaves both unbounded.
         * Example: label height 100, pad 50 and a name give a bubble of 200 and a total of 200 +
         * 60 + 12 = 272.
         */
        private SchnopsnContainer getLabelStack(SchnopsnLabel label, String descriptionText,
                                                float pad, float width, Color descriptionColor, float maxHeight, XMPPUser user,
                                                String teamLogoUrl) {
            SchnopsnContainer labelStack = new SchnopsnContainer();

            float labelhe = label.getPrefHeight();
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
            float totalHeight = bubbleHeight + (hasHeader ? headerHeight + headerGap : 0);

            Image box;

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
                // The name is centred vertically on the profile image.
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
                // A long name or a logo can make the header wider than the bubble, so the stack
                // takes the wider of the two.
                stackWidth = Math.max(stackWidth, headerRight);
            }

            labelStack.setSize(stackWidth, totalHeight);

            return labelStack;
        }

        private SchnopsnActor getChatRow(boolean isMe, String text, String descriptionText,
                                         Color descriptionColor, Long elevateChatId, java.util.List<ChatModerationMenu.Item> modItems,
                                         java.util.Date timestamp, XMPPUser user) {
            return getChatRow(isMe, text, descriptionText, descriptionColor, elevateChatId, modItems, timestamp, user, null);
        }

        /**
         * Builds one chat row. Width is measured on an unwrapped label: text narrower than 48
         * percent of the row gets its own width plus 10, wider text is capped there and wraps. Own
         * messages are drawn right-aligned in the right-side box, others left-aligned through
         * getLabelStack.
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
            // Each side keeps half of 15 percent, about 7.5 percent. Example: row 1000 and text
            // 200 wide give width 210, a bubble of 310, and for own messages a left pad of 1000 -
            // 75 - 310 = 615.
            float sidePadding = group.getWidth() * 0.14999998f / 2;
            float maxChatWidth = group.getWidth() * 0.48f;
            float width;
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
                    // For own messages the name sits above the bubble near its right edge.
                    descriptionContainer.setPosition(width + pad * 1.5f, label.getPrefHeight() + pad * 2);
                    descriptionContainer.addActor(descriptionLabel);
                    labelStack.addActor(descriptionContainer);
                }

                addTimeLabel(labelStack, timestamp, true, width + pad * 2);

                // Pin button drawn left of the bubble and centred vertically; present only when
                // elevateChatId is non-null.
                if (elevateChatId != null) {
                    //ADD PIN BUTTON
                    Button elevate = getAssetManager().getButton("png/ui/button_pin_up", "png/ui/button_pin_down");
                    elevate.setWidth(elevate.getWidth() * 0.62f);
                    elevate.setHeight(elevate.getHeight() * 0.62f);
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

                // The moderation button moves further left when a pin button is present.
                addModerationButton(labelStack, width + pad * 2, label.getPrefHeight() + pad * 2, true, elevateChatId != null, modItems);

                rowHeight = label.getPrefHeight() + pad * 2;

                // The left pad pushes own bubbles against the right side padding.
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

                // Other users' rows take the full stack height, which includes any header.
                rowHeight = labelStack.getHeight();
                table.add(labelStack).width(width + pad * 2)
                        .padRight(group.getWidth() - sidePadding - (width + pad * 2))
                        .padLeft(sidePadding)
                        .height(rowHeight);
            }

            group.addActor(table);
            group.setHeight(rowHeight);
            table.setHeight(rowHeight);
            table.setPosition(0, group.getHeight() / 2, Align.left);

            return group;
        }

        /**
         * Adds the moderation button beside the bubble: left of own bubbles, further left past a
         * pin, and right of other bubbles. A null or empty item list adds nothing.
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
                if (hasPin) {
                    x -= mod.getWidth() + 10f;
                }
            } else {
                // Overlaps the bubble's right edge by 7.5 units, mirroring the left offset of own
                // rows.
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
         * Rebuilds the buffer from the current team's chat and history lists; history is put after
         * chat, so on a timestamp tie the history entry replaces the chat message. Without a team
         * the buffer stays empty.
         */
        public void bufferFromData() {
            if (chatBuffer != null) {
                chatBuffer.clear();
            }

            if (team == null || team.getChat() == null) {
            } else {
                for (TeamChat chatElement : team.getChat()) {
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
            // Rebuffers before drawing so the redraw, which also updates the pinned banner, uses
            // the newest team data.
            bufferFromData();
            displayChatBuffer();
        }

        /**
         * Scans the buffer in time order: lastElevated ends as the latest chat with a positive
         * elevate status, lastIsMe as the latest own chat. Only status 1 yields a banner; any
         * other outcome clears it. If the latest own message is the pinned one, lastIsMe is
         * cleared.
         */
        private void checkLastElevated() {
            lastElevated = null;
            for (Object element : chatBuffer.values()) {
                if (element.getClass() == TeamChat.class) {
                    TeamChat chat = (TeamChat) element;
                    boolean isMe = chat.getUser() != null && chat.getUser().equals(MessageReceiver.getInstance().getMyUser().getId());
                    if (isMe) {
                        lastIsMe = chat;
                    }

                    if (chat.getElevateStatus() > 0) {
                        lastElevated = chat;
                    }
                }
            }

            String pinnedMessage = null;
            if (lastElevated != null && lastElevated.getElevateStatus() == 1) {
                SchnopsnLog.v("Pinned Message is " + lastElevated.getMessage());
                pinnedMessage = lastElevated.getMessage();
                if (lastIsMe != null) {
                    if (Objects.equals(lastIsMe.getId(), lastElevated.getId())) {
                        lastIsMe = null;
                    }
                }
            }

            setChatHeading(pinnedMessage);
        }

        /**
         * Redraws the whole chat table from the buffer. Deleted messages are skipped; consecutive
         * messages of one user drop the name and sit closer, with -40 instead of 50 top pad;
         * history lines break such a run. Rows are lazy with estimated heights, and the view ends
         * scrolled to the bottom.
         */
        private void displayChatBuffer() {
            long lastMessageUser = 0;
            maxHeight = 0;

            chatTable.clear();
            SimpleDateFormat onlyTimeFormat = new SimpleDateFormat("HH:mm");
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            DateFormat onlyDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            String lastDay = "";
            checkLastElevated();
            for (Object element : chatBuffer.values()) {
                if (element.getClass() == TeamChat.class) {
                    TeamChat chat = (TeamChat) element;

                    if (chat.isDeleted())
                        continue;

                    //No need to display MyUserName in Message
                    boolean isMe = false;
                    // Falls back to "???" without a user id and to the raw id when the user info
                    // is missing.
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
                    if (isMe)
                        infoText = "";

                    float padBottom;

                    // A date title is inserted whenever a message falls on a different calendar
                    // date than the one before it. lastDay starts empty, so the first shown
                    // message always gets one.
                    String dateText = onlyDateFormat.format(chat.getTimestamp());
                    if (!dateText.equals(lastDay)) {
                        lastDay = dateText;
                        chatTable.addLazy(getWidth(), 150F, null, () -> TeamScreenActor.this.getTextTitle(dateText, false));
                        chatTable.row();
                    }
                   
                    // Same author as the row before: the name is dropped and the bubble moves up
                    // to join the run.
                    if (null != chat.getUser() && chat.getUser().equals(lastMessageUser)) {
                        infoText = "";
                        padBottom = -40;
                    } else {
                        padBottom = 50;
                    }
                    Color color = Color.WHITE;

                    // Own messages get a pin button when the viewer is admin and the message is
                    // not already pinned; a message without id, such as one just added by
                    // addNewChatRow, gets none.
                    Long elevateChatId = (isMe && currentUserAdmin() && chat.getId() != null && chat.getElevateStatus() != 1) ? chat.getId() : null;
                    List<ChatModerationMenu.Item> modItems = buildChatModItems(chat);
                    // Lazy factories: pass primitives, defer construction until scroll-into-view.
                    String displayText = chat.getMessage();
                    boolean rowIsMe = isMe;
                    String rowInfo = infoText;
                    XMPPUser rowUser = userInfo;
                    chatTable.addLazy(getWidth(), 180F, chat.getId(),
                        () -> getChatRow(rowIsMe, displayText, rowInfo, color, elevateChatId, modItems, chat.getTimestamp(), rowUser)
                    ).align(Align.bottom).padTop(padBottom);

                    chatTable.row();
                    lastMessageUser = chat.getUser() != null ? chat.getUser() : 0L;
                } else if (element.getClass() == TeamHistory.class) {
                    TeamHistory history = (TeamHistory) element;

                    // A history line resets the run, so the next message shows its name again.
                    lastMessageUser = 0;
                    XMPPUser historyUser = MessageReceiver.getInstance().getUserInfo(history.getUser());
                    String historyText = dateFormat.format(history.getTimestamp()) + "  " + (historyUser != null ? historyUser.getName() : String.valueOf(history.getUser())) + " " + history.getInfo();
                    chatTable.addLazy(getWidth(), 150F, history,  () -> TeamScreenActor.this.getTextTitle(historyText, false));
                    chatTable.row();
                }
            }

            // Validating first makes the new table height known, so a scroll percentage of 1
            // reaches the real bottom.
            scrollPane.invalidate();
            scrollPane.validate();
            scrollPane.setScrollPercentY(1);
            scrollPane.updateVisualScroll();
        }

        /**
         * Adds the sent message to the buffer locally with the current time and no id, sends it
         * and redraws, so it shows without waiting for the server.
         */
        private void addNewChatRow(String text) {
            TeamChat newMessage = new TeamChat(null);
            newMessage.setUser(MessageReceiver.getInstance().getMyUser().getId());
            newMessage.setTimestamp(Calendar.getInstance().getTime());
            newMessage.setTeamID(team.getId());
            newMessage.setMessage(text);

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

            setSize(contentStack.getWidth(), contentStack.getHeight());

            SchnopsnLabel heading = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
            heading.setText(TranslationManager.translate("lblTeamAdminChat"));
            heading.setAlignment(Align.left);

            Table headingTable = new Table();
            headingTable.add(heading).padLeft(padElement / 2);
            headingTable.add(new SchnopsnContainer()).expand();
            // Built with "adminchat" so button 1 starts selected in this tab.
            chatModeToggle = buildChatToggle("adminchat");
            headingTable.add(chatModeToggle).padRight(padElement).align(Align.right);

            Stack statusBar = new Stack();
            statusBar.setSize(getWidth(), 150);
            Image colorSpriteHeader = getAssetManager().getBoxRect(getWidth(), getHeight(), Globals.C_TRANSPARENT_WHITE);
            colorSpriteHeader.setSize(getWidth(), getHeight());
            statusBar.add(colorSpriteHeader);
            statusBar.add(headingTable);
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
                    // Unlike the team chat, the field is cleared here and nothing is added
                    // locally; the message shows once MessageReceiver's admin chat buffer holds it
                    // and this tab is rebuilt.
                    String txt = schnopsnTextfield.getText().trim();
                    if (txt.length() > 0) {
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

            charCounter.setPosition(getWidth() - padElement - charCounter.getWidth(),
                    schnopsnTextfield.getHeight() + 6);
            addActor(charCounter);

            chatTable = new LazyTable();
            scrollPane = new SchnopsnScrollPane(null);
            scrollPane.setSize(getWidth(), getHeight() - (statusBar.getHeight() + schnopsnTextfield.getHeight()));
            scrollPane.setActor(chatTable);
            scrollPane.setPosition(0, schnopsnTextfield.getHeight());
            addActor(scrollPane);
        }

        /**
         * Rebuilds the table from MessageReceiver's admin chat buffer, drawing rows through the
         * team chat tab's getChatRow; without that tab or a buffer the table stays empty. Other
         * users are labelled "name (team)" with a team logo, own messages get no header, and a
         * date separator also ends a run of same-user messages.
         */
        private void rebuild() {
            chatTable.clear();
            List<AdminChatMessage> msgs = MessageReceiver.getInstance().getAdminChatBuffer();
            // Rows are built through the team chat tab.
            chatTabContent chatTab = (chatTabContent) contents.get("chat");
            XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
            int bufferSize = (msgs == null) ? -1 : msgs.size();
            SchnopsnLog.i("ADMIN_CHAT rebuild bufferSize=" + bufferSize + " chatTabNull=" + (chatTab == null) + " w=" + getWidth() + " scrollH=" + scrollPane.getHeight());
            int rendered = 0;
            if (msgs != null && chatTab != null) {
                DateFormat onlyDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                String lastDay = "";
                Long lastMessageUser = null;
                for (AdminChatMessage m : msgs) {
                    XMPPUser user = (m.getUser() != null) ? MessageReceiver.getInstance().getUserInfo(m.getUser()) : null;
                    // Own messages are recognised by id; missing user info counts as not own.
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
                    String dateText = m.getTimestamp() != null ? onlyDateFormat.format(m.getTimestamp()) : lastDay;
                    // A message without timestamp reuses lastDay, so it never starts a new date
                    // section.
                    if (!dateText.equals(lastDay)) {
                        lastDay = dateText;
                        SchnopsnActor dateTitle = TeamScreenActor.this.getTextTitle(dateText, false);
                        chatTable.add(dateTitle);
                        chatTable.row();
                        lastMessageUser = null;
                    }
                    // Logo address built from the message's team id; own messages and messages
                    // without team id get no logo.
                    String teamLogoUrl = (!isMe && m.getTeamID() != null)
                            ? "https://storage.googleapis.com/interschnopsnprofiles/team_" + m.getTeamID() + ".png"
                            : null;
                    // Lazy factory: defer getChatRow until scroll-into-view.
                    // Pass primitives/refs by capture; getChatRow constructs the actor.
                    float padTop;
                    // Consecutive messages of one user drop name and logo and move 40 units up.
                    if (m.getUser() != null && m.getUser().equals(lastMessageUser)) {
                        desc = "";
                        teamLogoUrl = null;
                        padTop = -40;
                    } else {
                        padTop = 50;
                    }
                    final String rowDesc = desc;
                    final String rowLogo = teamLogoUrl;
                    // Admin chat rows pass null pin and moderation data, so they never get those
                    // buttons.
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

    /**
     * Credit history tab: the team balance and a deposit button in the header, a table of credit
     * transactions below.
     */
    class historyTabContent extends SchnopsnActor implements tabContent {
        private final Stack statusBar;
        private final SchnopsnScrollPane scrollPane;
        private final SchnopsnTable historyTable;
        SchnopsnLabel balancelabel;
        /**
         * Builds the balance widget: a field image doubled in size, a bank icon at 75 percent over
         * its right end and a label. It also stores the label in balancelabel, which updateContent
         * rewrites later.
         */
        protected SchnopsnActor getBalanceView(String balance) {
            SchnopsnActor view = new SchnopsnActor(gameDelegate);
            Image valueFieldB = getAssetManager().getImage("png/ui/teamMenue_ValueFieldB");
            Image valueFieldBank = getAssetManager().getImage("png/ui/teamMenue_ValueFieldBank");

            valueFieldB.setSize(valueFieldB.getWidth() * 2, valueFieldB.getHeight() * 2);
            valueFieldBank.setSize(valueFieldBank.getWidth() * (float) 0.75, valueFieldBank.getHeight() * (float) 0.75);

            balancelabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
            balancelabel.setText(balance);
            balancelabel.setWrap(false);

            valueFieldB.setPosition(0, 0, Align.left);
            // The bank icon is centred on the field's right edge.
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

            // Reads the team balance, so the outer team must be non-null when this tab is built.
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

        /**
         * Redraws columns and balance on every call; rows are rendered only for a non-empty credit
         * history, otherwise only the heading remains and an empty note is logged.
         */
        @Override
        public void updateContent() {
            historyTable.clear();
            setupHistoryColumns(historyTable);
            balancelabel.setText(String.valueOf(team.getBalance()));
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

        /**
         * Column widths add up to 1: 0.14 + 0.23 + 0.4 + 0.10 + 0.13.
         */
        public void setupHistoryColumns(SchnopsnTable table) {
            table.clearTable();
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

            // Date and time are stacked on two lines in one cell.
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

	/**
	 * League registration tab: lists each league of the season under a trophy title with its teams
	 * as lazy rows, and opens a team's profile through showTeam when a logo is clicked. It carries
	 * its own exit and website buttons.
	 */
	class LigaInfoContent extends SchnopsnActor implements tabContent {
		private final Stack statusBar;

		private final SchnopsnScrollPane scrollPane;
		private final SchnopsnTable teamsTable;
		private TeamImageListener ligaTeamImageListener;

		public LigaInfoContent (GameDelegate gameDelegate) {
			super(gameDelegate);

			this.setSize(contentStack.getWidth(), contentStack.getHeight());

			float w = this.getWidth();
			ligaTeamImageListener = new TeamImageListener() {
				@Override
				public void clicked(Team team, int where) {
					showTeam(team);
				}
			};
			Table ligaHeadingTable = new Table();
			ligaHeadingTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("lblLigaRegister"), Align.left, Globals.F_BIG, Globals.C_BLACK)).padLeft(padElement / 2).align(Align.left).width(w * 0.39f).fill();

			// Placed at the top right, 10 units below the tab's top edge.
			Button mn = gameDelegate.getAssetManager().getButton("png/ui/button_small_exit_up", "png/ui/button_small_exit_down");
			mn.setPosition(this.getWidth() - Globals.EXIT_PAD_X, this.getHeight() - mn.getHeight() - 10.0f, Align.bottomRight);

			Button website = getAssetManager().getButton("png/ui/button_teams_online_up", "png/ui/button_teams_online_down");
			website.setPosition(mn.getX() - 6.0f, this.getHeight() - website.getHeight() - 10.0f, Align.bottomRight);

			website.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SchnopsnLog.logScreen("WEB_TEAMS_CLICK");
					Gdx.net.openURI("https://teams-portal.example/teams");
				}
			});
			mn.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					TeamScreenActor.this.navigateBack();
				}
			});

			statusBar = new Stack();
			statusBar.setSize(getWidth(), 150);
			Image colorSpriteHeader = getAssetManager().getBoxRect(0, 0, Globals.C_TRANSPARENT_WHITE);
			statusBar.add(colorSpriteHeader);
			statusBar.add(ligaHeadingTable);

			alignToTop(colorSpriteTop, statusBar, 0);
			statusBar.setX(0);
			addActor(statusBar);

			teamsTable = new SchnopsnTable(gameDelegate);
			teamsTable.setProfileImageListener(profileImageListener);
			teamsTable.setTeamImageListener(ligaTeamImageListener);
			scrollPane = new SchnopsnScrollPane(null);
			float sbh = getHeight() - statusBar.getHeight();
			// In league-only mode the list is 100 units taller and moved 100 units down, reaching
			// further below the tab.
			if(onlySeasonTableId > 0)
				sbh = getHeight() - statusBar.getHeight() + 100.0f;
			scrollPane.setSize(getWidth(), sbh);
			scrollPane.setActor(teamsTable);
			float pad = 0;
			if(onlySeasonTableId > 0)
				pad = 100.0f;
			scrollPane.setPosition(0, -pad);
			alignToTop(statusBar, teamsTable, 0);
			teamsTable.align(Align.top);

			addActor(scrollPane);
			addActor(mn);
			addActor(website);
			// Raised above the scroll pane, which was added before them.
			mn.setZIndex(9999);
			website.setZIndex(9999);
		}

		/**
		 * Column widths add up to 1: 0.15 + 0.42 + 0.21 + 0.22.
		 */
		public void setupTeamTableColumns(SchnopsnTable table) {
			table.clearTable();
			table.addColumn(TranslationManager.translate("txtTournamentTableRank"), "rank", 0.15f);
			table.addColumn(TranslationManager.translate("txtTeam"), "team", 0.42f);
			table.addColumn(TranslationManager.translate("txtLastSeason"), "lastseason", 0.21f);
			table.addColumn(TranslationManager.translate("lblTeamScore"), "score", 0.22f);
			table.setWidth(getWidth());
			table.addHeading();
		}

		/**
		 * The user's own team is coloured green; the team must be non-null since rank and score
		 * are read from it.
		 */
		private SchnopsnTableRow teamCellRow(final Team t) {
			SchnopsnTableRow r = new SchnopsnTableRow();
			Team currentTeam = MessageReceiver.getInstance().getCurrentTeam();
			Color lblColor = Color.WHITE;
			if(t != null && currentTeam != null && t.getId().equals(currentTeam.getId()))
				lblColor = Color.GREEN;

			r.addString("rank", Integer.toString((int)t.getRank()));
			r.addTeam("team", t);
			SchnopsnTableRowFormat colFormat = new SchnopsnTableRowFormat();
			colFormat.setLabelColor(lblColor);
			r.addFormat("team", colFormat);
			r.addString("lastseason", t.lastSeasonRankString());
			r.addString("score", String.valueOf(t.getTeamScore()));

			return r;
		}

		@Override
		public void refreshContent () {

		}

		/**
		 * Each league gets a trophy title numbered from 1 in league order, then lazy team rows
		 * with BAR_HEIGHT estimates, then an empty spacer title. Example: the second league uses
		 * the trophy image ending in 02. Without a season only the heading is drawn.
		 */
		@Override
		public void updateContent() {
			teamsTable.clear();
			setupTeamTableColumns(teamsTable);
			if(season != null) {
				int cnt = 1;
				for (TeamLeague l : season.getLeagues()) {
					Image trophy = getAssetManager().getImage("png/ui/Teams_Pokale_0" + cnt);
					trophy.setSize(trophy.getWidth() * 1.333f, trophy.getHeight() * 1.333f);
					teamsTable.add(getTextImageTitle(l.getName(), true, trophy));
					teamsTable.row();
					cnt++;
					for (final Team t : l.getTeams()) {
						teamsTable.addLazy(teamsTable.getWidth(), Globals.BAR_HEIGHT, t, () -> {
							return teamsTable.renderRow(teamCellRow(t));
						});
						teamsTable.row();
					}
					teamsTable.add(getTextTitle("", false));
					teamsTable.row();
				}
			}
		}

		@Override
		public SchnopsnActor getActor() {
			return this;
		}

		@Override
		public String getId() {
			return "liga";
		}
	}


	/**
	 * Credit deposit dialog. It keeps two preview labels, the user's and the team's balance after
	 * the transfer, in step with the amount field, the plus buttons and the default amount, and
	 * sends a deposit only for a positive amount within the user's credits.
	 */
	static class CreditsBox extends Box {

		private Team team;
		private SchnopsnLabel teamBalance, teamBalanceNew, myBalance, myBalanceNew;
		SchnopsnTextfield amountTextField;

		/**
		 * Each opening rereads team and user, resets the amount to the default for the user's
		 * credits and recomputes both previews.
		 */
		@Override
		public void fadeIn() {
			super.fadeIn();
			team = MessageReceiver.getInstance().getCurrentTeam();
			XMPPUser user = MessageReceiver.getInstance().getMyUser();
			teamBalance.setText(Globals.getSuffixNum(team.getBalance(), 5));
			myBalance.setText(Globals.getSuffixNum(user.getCredits(), 5));
			int def = getDefaultAmount(user.getCredits()).intValue();
			amountTextField.setText(String.valueOf(def));
			setBalances((int) user.getCredits()-def, team.getBalance().intValue()+def);
		}

		public CreditsBox(GameDelegate gameDelegate){
			super(gameDelegate, 950, 1000, Globals.BOX_ROUND);
			addCancel();
			SchnopsnTextFieldListener schnopsnTextFieldListener = new SchnopsnTextFieldListener() {
				@Override
				public void typed() {
					// Typing is clamped: an amount at or above the user's credits is replaced by
					// the credits and the user preview shows 0. Example: credits 500 and 800 typed
					// raise the team preview by 500. An empty field previews no transfer.
					long maxAmount = MessageReceiver.getInstance().getMyUser().getCredits();
					if(!amountTextField.isEmptyText()) {
						long typedAmount = Globals.parseFormattedNumber(amountTextField.getText());
						if(typedAmount >= maxAmount) {
							amountTextField.setText(Globals.getSuffixNum(maxAmount, 5));
							setBalances(0, Math.round((team.getBalance() + maxAmount)));
						} else {
							setBalances((int) (maxAmount - typedAmount), (int) (team.getBalance() + typedAmount));
						}
					} else {
						setBalances((int) maxAmount, Math.round(team.getBalance()));
					}
				}

				@Override
				public void enter() {

				}

				@Override
				public void done(boolean isEnter) {

				}

				@Override
				public void clicked() {

				}
			};

			// Team read at construction; fadeIn rereads it before each use.
			team = MessageReceiver.getInstance().getCurrentTeam();
			Image myBalanceIcon = getAssetManager().getImage("png/ui/TeamKonto03");
			myBalanceIcon.setSize(myBalanceIcon.getWidth()*0.533f, myBalanceIcon.getHeight()*0.533f);
			Image teamBalanceIcon = getAssetManager().getImage("png/ui/TeamKonto02");
			teamBalanceIcon.setSize(teamBalanceIcon.getWidth()*0.533f, teamBalanceIcon.getHeight()*0.533f);
			Image arrowRightOne = getAssetManager().getImage("png/ui/Icons_Liga_UpC_relief");
			arrowRightOne.setSize(arrowRightOne.getWidth()*0.2f, arrowRightOne.getHeight()*0.2f);
			Image arrowRightTwo = getAssetManager().getImage("png/ui/Icons_Liga_UpC_relief");
			arrowRightTwo.setSize(arrowRightTwo.getWidth()*0.2f, arrowRightTwo.getHeight()*0.2f);

			float pad = 10, margin = 50, buttonSize = 150, txtFieldWidth = 650;

			SchnopsnLabel title = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
			title.setWidth(getWidth());
			title.setText(TranslationManager.translate("titleDepositCredits"));

			teamBalance = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
			teamBalance.setText(Globals.getSuffixNum(team.getBalance(), 5));

			teamBalanceNew = gameDelegate.getAssetManager().getSmallLabel(Globals.C_GREEN);

			XMPPUser user = MessageReceiver.getInstance().getMyUser();

			myBalance = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
			myBalance.setText(Globals.getSuffixNum(user.getCredits(), 5));

			myBalanceNew = gameDelegate.getAssetManager().getSmallLabel(Globals.C_RED);
			Button depositButton = getAssetManager().getButton("png/ui/button_accept_up", "png/ui/button_accept_down");
			Button declineButton = getAssetManager().getButton("png/ui/button_decline_up", "png/ui/button_decline_down");

			Table actionTable = new Table();
			actionTable.add(declineButton).pad(pad*6);
			actionTable.add(depositButton).pad(pad*6);

			amountTextField = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
			amountTextField.setSize(txtFieldWidth, 100);
			amountTextField.setAlignment(Align.center);
			amountTextField.setMoveActor(this);
			// Digit-only input, so the amount parser sees plain digits while typing.
			amountTextField.setTextFieldFilter(new CalTextField.TextFieldFilter.DigitsOnlyFilter());
			Long defaultAmount = getDefaultAmount(user.getCredits());
			amountTextField.setText(String.valueOf(defaultAmount));
			setBalances((int) (user.getCredits()-defaultAmount), (int) (team.getBalance()+defaultAmount));

			SchnopsnTextfield messageTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("txtCreditsMessage"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
			messageTextField.setSize(txtFieldWidth, 100);

			amountTextField.setMoveActor(this);
			amountTextField.setSchnopsnTextFieldListener(schnopsnTextFieldListener);

			Button plusTenButton = getAssetManager().getSmallTextButton("+10", "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");
			Button plusHundredButton = getAssetManager().getSmallTextButton("+100", "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");
			Button plusThousandButton = getAssetManager().getSmallTextButton("+1K", "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");
			Button plusFiveThousandButton = getAssetManager().getSmallTextButton("+5K", "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");

			Table amountTable = new Table();
			amountTable.add(plusTenButton).pad(pad).size(buttonSize);
			amountTable.add(plusHundredButton).pad(pad).size(buttonSize);
			amountTable.add(plusThousandButton).pad(pad).size(buttonSize);
			amountTable.add(plusFiveThousandButton).pad(pad).size(buttonSize);

			depositButton.addListener(new ClickListener(){
				@Override
				public void clicked (InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					long depositAmount = 0;
					if(!amountTextField.isEmptyText()) {
						depositAmount = Globals.parseFormattedNumber(amountTextField.getText());
					}
					SchnopsnLog.i(String.valueOf(depositAmount));
					// The amount must be above 0 and not above the credits of the user object read
					// when the box was built; otherwise the click does nothing and the box stays
					// open.
					if(depositAmount <= user.getCredits() && depositAmount > 0) {
						MessageManager.getInstance().sendTeamAddFunds(depositAmount, messageTextField.getText());
						fadeOut();
					}
				}
			});

			declineButton.addListener(new ClickListener(){
				@Override
				public void clicked (InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					fadeOut();
				}
			});

			Map<Integer, Button> buttonMap = new HashMap<>();
			buttonMap.put(10, plusTenButton);
			buttonMap.put(100, plusHundredButton);
			buttonMap.put(1000, plusThousandButton);
			buttonMap.put(5000, plusFiveThousandButton);

			// Each plus button adds its value only when the projected user balance covers it. Both
			// previews are read back from their label texts with K replaced by 000, so a preview
			// of "2K" reads as 2000 and +100 moves it to 1900 while the team preview rises by 100.
			for (final Map.Entry<Integer, Button> entry : buttonMap.entrySet()) {
				entry.getValue().addListener(new ClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
						super.clicked(event, x, y);
						int val = entry.getKey();
						int userCredits = Integer.parseInt(myBalanceNew.getText().toString().replace("K", "000"));
						long amount = calcPlusAmount(amountTextField, val);
						SchnopsnLog.v("amount is "+amountTextField.getText()+" val is "+val+" calc is "+amount+" user credits is "+userCredits);
						if(userCredits >= val) {
							amountTextField.setText(String.valueOf(amount));
							setBalances(userCredits - val,Integer.parseInt(String.valueOf(teamBalanceNew.getText()).replace("K", "000")) + val);
						}
					}
				});
			}

			// Each group is half the field width and stacks icon, title, then old balance, arrow
			// and new balance downward; the balance labels move sideways in proportion to their
			// text length.
			Group myCreditsGroup = new Group();
			myCreditsGroup.setWidth(txtFieldWidth / 2);
			myCreditsGroup.setTransform(false);

			SchnopsnLabel userBalanceTitle = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
			userBalanceTitle.setWidth(myCreditsGroup.getWidth());
			userBalanceTitle.setText(TranslationManager.translate("txtMyCredits"));

			myBalanceIcon.setPosition(myCreditsGroup.getWidth()/2 - myBalanceIcon.getWidth()/2, 0);
			userBalanceTitle.setPosition(myCreditsGroup.getWidth()/2 - userBalanceTitle.getWidth()/2 , myBalanceIcon.getY()-margin);
			arrowRightOne.setPosition(myCreditsGroup.getWidth()/2 - arrowRightOne.getWidth()/2, userBalanceTitle.getY()-margin*1.5f);
			myBalance.setPosition(arrowRightOne.getX() - myBalance.getText().length()*15, userBalanceTitle.getY()-margin);
			myBalanceNew.setPosition(arrowRightOne.getX() + arrowRightOne.getWidth() + myBalanceNew.getText().length()*14, userBalanceTitle.getY()-margin);

			myCreditsGroup.addActor(myBalanceIcon);
			myCreditsGroup.addActor(userBalanceTitle);
			myCreditsGroup.addActor(myBalance);
			myCreditsGroup.addActor(arrowRightOne);
			myCreditsGroup.addActor(myBalanceNew);

			Group teamCreditsGroup = new Group();
			teamCreditsGroup.setWidth(txtFieldWidth / 2);
			teamCreditsGroup.setTransform(false);

			SchnopsnLabel teamBalanceTitle = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
			teamBalanceTitle.setWidth(myCreditsGroup.getWidth());
			teamBalanceTitle.setText(TranslationManager.translate("lblFundsAccount"));

			teamBalanceIcon.setPosition(teamCreditsGroup.getWidth()/2 - teamBalanceIcon.getWidth()/2, 0);
			teamBalanceTitle.setPosition(teamCreditsGroup.getWidth()/2 - teamBalanceTitle.getWidth()/2 , teamBalanceIcon.getY()-margin);
			arrowRightTwo.setPosition(teamCreditsGroup.getWidth()/2 - arrowRightTwo.getWidth()/2, teamBalanceTitle.getY()-margin*1.5f);
			teamBalance.setPosition(arrowRightTwo.getX() - teamBalance.getText().length()*15, teamBalanceTitle.getY()-margin);
			teamBalanceNew.setPosition(arrowRightTwo.getX() + arrowRightTwo.getWidth() + teamBalanceNew.getText().length()*14, teamBalanceTitle.getY()-margin);

			teamCreditsGroup.addActor(teamBalanceIcon);
			teamCreditsGroup.addActor(teamBalanceTitle);
			teamCreditsGroup.addActor(teamBalance);
			teamCreditsGroup.addActor(arrowRightTwo);
			teamCreditsGroup.addActor(teamBalanceNew);


			// Elements are stacked downward from the title, each at least one margin below the
			// previous one.
			title.setPosition(getWidthH() - title.getWidth()/2, getHeight() - margin*2);
			amountTextField.setPosition(getWidthH() - amountTextField.getWidth()/2, title.getY() - amountTextField.getHeight() - margin);
			amountTable.setPosition(getWidthH() - amountTable.getWidth()/2, amountTextField.getY() - amountTable.getHeight() - margin*2);
			messageTextField.setPosition(getWidthH() - messageTextField.getWidth()/2, amountTable.getY() - messageTextField.getHeight() - margin*2);
			myCreditsGroup.setPosition(margin*2, messageTextField.getY() - myCreditsGroup.getHeight() - margin*2);
			teamCreditsGroup.setPosition(getWidth() - teamCreditsGroup.getWidth() - margin*2, messageTextField.getY() - teamCreditsGroup.getHeight() - margin*2);
			actionTable.setPosition(getWidthH() - actionTable.getWidth()/2, myCreditsGroup.getY() - actionTable.getHeight() - margin*4);


			addActor(title);
			addActor(amountTextField);
			addActor(amountTable);
			addActor(messageTextField);
			addActor(myCreditsGroup);
			addActor(teamCreditsGroup);
			addActor(actionTable);
		}

		/**
		 * Writes both previews through getSuffixNum with 5; the plus buttons parse these texts
		 * back.
		 */
		void setBalances(int newMyBalance, int newTeamBalance){
			myBalanceNew.setText(Globals.getSuffixNum(newMyBalance, 5));
			teamBalanceNew.setText(Globals.getSuffixNum(newTeamBalance, 5));
		}

		/**
		 * Current amount plus the button value; an empty field counts as 0.
		 */
		long calcPlusAmount(SchnopsnTextfield amount, int plusAmount) {
			long currentAmount = 0;
			if(!amount.isEmptyText()) {
				currentAmount = Globals.parseFormattedNumber(amount.getText());
			}
			return currentAmount + (long) plusAmount;
		}

		/**
		 * Picks the largest of 10, 100 and 1000 that is strictly below the balance, else 0.
		 * Example: 50 gives 10, 1000 gives 100, 5000 gives 1000, 10 gives 0.
		 */
		Long getDefaultAmount(Long userBalance) {
			long amount = 0;
			if (userBalance > 10) {
				amount = 10;
			}
			if (userBalance > 100) {
				amount = 100;
			}
			if (userBalance > 1000) {
				amount = 1000;
			}
			return amount;
		}
	}

    /**
     * Standings tab: one trophy button per league selects which league's ranking fills a sortable
     * table. selectedLeague is shared with the TeamInfo listener; -1 means unset and is resolved
     * on the first update.
     */
    class LigaStandingsContent extends SchnopsnActor implements tabContent {

        private final Stack statusBar;
        private final SchnopsnScrollPane scrollPane;
        private final SchnopsnTable standingsTable;
        float pad = 0.015f;

        public LigaStandingsContent(final GameDelegate gameDelegate) {
            super(gameDelegate);
            setSize(contentStack.getWidth(), contentStack.getHeight());

            // Reset on each construction, so the first update picks the user's league or the first
            // league.
            selectedLeague = -1;

            // Needs a season with a league list at construction time.
            List<TeamLeague> leagues = season.getLeagues();
            int leagueSize = leagues.size();

            ArrayList<String> buttons = new ArrayList<String>(leagueSize);
            // Trophy images numbered from 1 in league order, matching the registration tab.
            for (int i = 1; i <= leagueSize; i++)
                buttons.add("png/ui/Teams_Pokale_0" + i);

            barLeague = new ButtonBar(gameDelegate);
            barLeague.addImageButtons(buttons);
            barLeague.scaleButtons(1.333f);
            // Stores the chosen index and redraws the visible tab, which is this one while its bar
            // is in use.
            barLeague.setBarListener(new ButtonBarListener() {
                public void selectionChanged(ButtonBar buttonBar, int currentSelection, int toSelection) {
                    selectedLeague = toSelection;
                    currentContent.updateContent();
                }
            });

            statusBar = new Stack();
            statusBar.setSize(getWidth(), 150);
            Image colorSpriteHeader = getAssetManager().getBoxRect(0, 0, Globals.C_TRANSPARENT_WHITE);
            statusBar.add(colorSpriteHeader);

            Table headTable = new Table();
            // Pads the bar by a quarter of the tab width.
            headTable.add(barLeague).align(Align.left).pad(getWidthH() / 2);

            final Button exitButton = gameDelegate.getAssetManager().getButton("png/ui/button_small_exit_up", "png/ui/button_small_exit_down");
            exitButton.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - exitButton.getHeight() - 10, Align.bottomRight);

            Button website = getAssetManager().getButton("png/ui/button_teams_online_up", "png/ui/button_teams_online_down");
            website.setPosition(exitButton.getX() - 6, getHeight() - website.getHeight() - 10, Align.bottomRight);
            website.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.logScreen("WEB_TEAMS_CLICK");
                    Gdx.net.openURI("https://cardgame.example/teams");
                }
            });


            exitButton.addListener(new ClickListener() {
                @Override
                public void clicked(final InputEvent event, final float x, final float y) {
                    super.clicked(event, x, y);
                    navigateBack();
                }
            });


            statusBar.add(headTable);
            alignToTop(colorSpriteTop, statusBar, 0);
            statusBar.setX(0);

            addActor(statusBar);

            standingsTable = new SchnopsnTable(gameDelegate);
            standingsTable.setTeamImageListener(teamImageListener);
            scrollPane = new SchnopsnScrollPane(null);
            // In league-only mode the list is 100 units taller and moved 100 units down, as in the
            // registration tab.
            float scrollHeight = getHeight()-statusBar.getHeight();
            if (onlySeasonTableId > 0){
                scrollHeight = getHeight()-statusBar.getHeight() + 100;
            }
            scrollPane.setSize(getWidth(), scrollHeight);
            scrollPane.setActor(standingsTable);
            float pad = 0;
            if (onlySeasonTableId > 0){
                pad = 100;
            }
            scrollPane.setPosition(0, -pad);
            alignToTop(statusBar, standingsTable, 0);
            standingsTable.align(Align.top);

            addActor(scrollPane);
            addActor(website);
            website.setZIndex(9999);
            // Added only in league-only mode, where the screen's own menu button is not added.
            if (onlySeasonTableId != 0){
                addActor(exitButton);
                exitButton.setZIndex(9999);
            }
        }

        /**
         * Brings the button bar in line with the resolved selectedLeague.
         */
        private void setLeagueBtn() {
            barLeague.select(selectedLeague);
        }

        /**
         * Rank, points, zero games and points per game sort numerically.
         */
        public void setupStandingsTableColumns(SchnopsnTable table) {
            table.clearTable();
            table.addColumn("#", "rank", 0.06f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
            table.addColumn(TranslationManager.translate("txtTeam"), "team", 0.33f);
            table.addColumn(TranslationManager.translate("txtPoints"), "points", 0.1f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC);
            table.addColumn(TranslationManager.translate("playWinRatio"), "ratio", 0.19f).setTextSize(Globals.F_VERY_SMALL_SHADOW);
            table.addColumn(TranslationManager.translate("toZero"), "tozero", 0.07f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC).setTextSize(Globals.F_VERY_SMALL_SHADOW);
            table.addColumn(TranslationManager.translate("balance"), "balance", 0.12f).setTextSize(Globals.F_VERY_SMALL_SHADOW);
            table.addColumn(TranslationManager.translate("tournPointPerGame"), "ppg", 0.12f).makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC).setTextSize(Globals.F_VERY_SMALL_SHADOW);

            table.setWidth(getWidth());
            table.addHeading();
        }

        /**
         * Adds one ranking row. Points per game appear only after more than 5 bummerls played,
         * with two decimals: score 42 over 12 played gives "3.50", 5 played leave the cell empty.
         * The team cell uses the cached Team for the row's team id.
         */
        public void addStandingsElement(SchnopsnTable table, JSONObject standing) {
            SchnopsnTableRow row = new SchnopsnTableRow();

            Long team, score, scoreplus, scoreminus, wonschneider, rank;
            String ppgstr;
            long bummerlsplayed, bummerlswon;

            team = standing.optLong("teamID");
            bummerlsplayed = standing.optLong("bummerlsplayed");
            bummerlswon = standing.optLong("bummerlswon");
            double rankd = 0;
            // Rank may come as a decimal string, so it is parsed as double and truncated; a
            // missing rank becomes 0.
            if (standing.has("rank"))
                rankd = Double.parseDouble(standing.optString("rank"));
            rank = (long) rankd;
            score = standing.optLong("score");
            scoreminus = standing.optLong("scoreminus");
            scoreplus = standing.optLong("scoreplus");
            wonschneider = standing.optLong("wonschneider");
            ppgstr = "";
            if (bummerlsplayed > 5) {
                double pointsPerGame = score / (double) bummerlsplayed;
                ppgstr = String.format("%.2f", pointsPerGame);
            }

            Team teamData = MessageReceiver.getInstance().getTeams().get(team);

            row.addString("rank", String.valueOf(rank));
            row.addTeam("team", teamData);
            row.addString("points", String.valueOf(score));
            row.addString("ratio", SchnopsnUtils.ratioString(bummerlsplayed, bummerlswon));
            row.addFormat("ratio", new SchnopsnTableRowFormat(1, Globals.F_VERY_SMALL_SHADOW));
            row.addString("tozero", String.valueOf(wonschneider));
            row.addFormat("tozero", new SchnopsnTableRowFormat(1, Globals.F_VERY_SMALL_SHADOW));
            row.addString("balance", scoreplus + ":" + scoreminus);
            row.addFormat("balance", new SchnopsnTableRowFormat(1, Globals.F_VERY_SMALL_SHADOW));
            row.addString("ppg", ppgstr);
            row.addFormat("ppg", new SchnopsnTableRowFormat(1, Globals.F_VERY_SMALL_SHADOW));
            table.addRow(row);
        }

        /**
         * Resolves the league before loading. Without an own league and no selection the first
         * league is used; with no selection and no standings loaded, the own league is used and
         * selectedLeague becomes its level minus 1, so level 2 gives index 1. Otherwise the
         * selected league's ranking replaces the shared standings.
         */
        @Override
        public void updateContent() {
            standingsTable.clear();
            setupStandingsTableColumns(standingsTable);
            SchnopsnLog.v("Updating Standings Table");
            if (season != null) {
                SchnopsnLog.v("Have a season");
                if (season.getMyLeague() == null && selectedLeague == -1)
                    selectedLeague = 0;
                if (standings == null && selectedLeague == -1) {
                    standings = FluidDataManager.getInstance().getLeagueRanking(season.getMyLeague().getTournamentID(), season.getMyLeague().getId());
                    selectedLeague = (int) (season.getMyLeague().getLevel() - 1);
                } else
                    standings = FluidDataManager.getInstance().getLeagueRanking(season.getLeagues().get(selectedLeague).getTournamentID(), season.getLeagues().get(selectedLeague).getId());
                setLeagueBtn();
                SchnopsnLog.v("Standings gotten " + standings.length());

                for (int i = 0; i < standings.length(); i++)
                    addStandingsElement(standingsTable, standings.getJSONObject(i));
                standingsTable.renderRows();
            } else SchnopsnLog.v("Do not have a League yet!");
        }

        @Override
        public void refreshContent() {
            //not used for standings
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "standings";
        }
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
    }

}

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

public class TeamScreenActor extends MenuScreenActor {

    private final float padElement = 1.5f * Globals.EXIT_PAD_X;

    private static final int TEAM_CHAT_MAX_LENGTH = 250;

    private PlayerSearchCenter playerSearchCenter;
    /**
     * These flags are static so they can be set before the screen is built, and they stay set
     * across instances until cleared.
     */
    private static boolean playerSearchRequested;
    private static boolean founderGuideRequested;
    private static final int CHAT_COUNTER_WARN_CHARS = 25;
    private static final float CHAT_COUNTER_VERTICAL_OFFSET = 6;

    static public void requestPlayerSearchOnOpen() {
        playerSearchRequested = true;
    }

    static public void requestFounderGuideOnOpen() {
        founderGuideRequested = true;
    }

    private void showFounderGuide() {
        Team t = MessageReceiver.getInstance().getCurrentTeam();
        // Captured once, so all log events of this flow carry the same id. It is null when there
        // is no current team.
        final Long teamId = t != null ? t.getId() : null;

        // The offer actor is added before fetching, so the card has a place to appear.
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
                // Clears the handler so the founder search action does not stay attached to later
                // offers.
                CustomOfferController.getInstance().setActionHandler(null);
                MessageManager.logTeamEvent("TEAM_FOUNDER_CARD_DISMISS", "team", teamId);
            }
        }, new MessageManager.ICustomOfferUnavailable() {
            @Override
            public void unavailable(String reason) {
                // The card could not be shown, so the handler is cleared and the plain guide box
                // is used instead.
                CustomOfferController.getInstance().setActionHandler(null);
                JSONObject ev = new JSONObject();
                ev.put("reason", reason == null ? "unavailable" : reason);
                SchnopsnLog.logScreen("TEAM_FOUNDER_CARD_UNAVAILABLE", ev);
                showFounderGuideBox();
            }
        });
    }

    private void showFounderGuideBox() {
        // 10000 is used unless the current season supplies a positive cost.
        long cost = 10000L;
        TeamSeason cs = MessageReceiver.getInstance().getCurrentSeason();
        if (cs != null && cs.getCostCredits() != null && cs.getCostCredits() > 0L) {
            cost = cs.getCostCredits();
        }

        YesNoBox guide = new YesNoBox(gameDelegate, 1500f, 820f) {
            @Override
            public void onYes() {
                SchnopsnLog.logScreen("TEAM_FOUNDER_GUIDE_SEARCH");
                // The guide closes at once before the player search fades in, then the base class
                // completes the yes handling.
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
    private HashMap<String, tabContent> contents;
    private tabContent currentContent;
    private Stack contentStack;
    private ButtonBar barLeague;

    private int selectedLeague;
    private SeasonWidget seasonWidget;
    private CreditsBox creditsBox;

    private TeamImage image;

    private JSONArray standings;
    private TeamInfo teamInfo;

    private TeamImageListener teamImageListener;

    private YesBox yesBox;
    private YesNoBox yesNoBox;
    private MuteDurationBox muteDurationBox;
    private ChatModerationMenu chatModerationMenu;
    // Mutes lasting longer than this from now are shown as unlimited.
    private static final long UNLIMITED_MUTE_THRESHOLD_MS = 1576_800_000_000L;
    private long onlySeasonTableId;
    private SchnopsnLabel joinPriceLabel;
    private YesBox infoBox;

    private TeamSettingsBox teamSettingsBox;

    Image creditsIcon;
    Button joinLigaButton;

    private boolean returnToLigaBox = false;
    private long showTeamId = 0;

    public TeamScreenActor(GameDelegate gameDelegate) {
        // 0 for onlySeasonTableId and showTeamId means "none": the current season and the own team
        // are shown.
        this(gameDelegate, 0, false, 0);
    }

    public TeamScreenActor(GameDelegate gameDelegate, long onlySeasonTableId) {
        this(gameDelegate, onlySeasonTableId, false, 0);
    }

    public TeamScreenActor(GameDelegate gameDelegate, long onlySeasonTableId, boolean returnToLigaBox) {
        this(gameDelegate, onlySeasonTableId, returnToLigaBox, 0);
    }

    public boolean isEditAllowed() {
        return team.getEditAllowed() == 1;
    }

    public boolean currentUserAdmin() {
        if (MessageReceiver.getInstance().getCurrentTeam() != null) {
            return MessageReceiver.getInstance().getCurrentTeam().getMyStatus() == 1 || MessageReceiver.getInstance().getCurrentTeam().getMyStatus() == 0;
        }

        return false;
    }

    private int currentUserStatus() {
        Team t = MessageReceiver.getInstance().getCurrentTeam();
        // 99 matches none of the statuses checked by canDeleteAuthored or canMuteAuthored, so a
        // viewer without a team gets no moderation rights over others.
        return t != null ? t.getMyStatus() : 99;
    }

    private TeamMember findTeamMemberByUser(Long userId) {
        if (userId == null || team == null || team.getMembers() == null) return null;
        for (TeamMember m : team.getMembers()) {
            // Same primitive comparison as in buildChatModItems, so equal ids held in different
            // Long instances still match.
            if (m.getUser() != null && m.getUser().longValue() == userId.longValue()) return m;
        }
        return null;
    }

    /**
     * Deletion rules: authors may always delete their own messages. Status 0 may delete anyone
     * except another status 0. Status 1 may delete only status 2 authors. Any other viewer status,
     * including 99 for no team, may delete nothing.
     */
    private boolean canDeleteAuthored(int viewerStatus, int authorStatus, boolean isSelf) {
        if (isSelf) return true;
        if (viewerStatus == 0) return authorStatus != 0;
        if (viewerStatus == 1) return authorStatus == 2;
        return false;
    }

    /**
     * Mute rules: self and status 0 authors can never be muted. Status 0 may mute any other
     * author, status 1 only status 2 authors, and everyone else no one.
     */
    private boolean canMuteAuthored(int viewerStatus, int authorStatus, boolean isSelf) {
        if (isSelf) return false;
        if (authorStatus == 0) return false;
        if (viewerStatus == 0) return true;
        return viewerStatus == 1 && authorStatus == 2;
    }

    private SchnopsnLabel buildChatCharCounter(final SchnopsnTextfield field) {
        SchnopsnLabel counter = gameDelegate.getAssetManager().getVerySmallLabelWhite();
        counter.setAlignment(Align.right);
        counter.setWrap(false);
        updateChatCharCounter(counter, field);
        return counter;
    }

    private void updateChatCharCounter(SchnopsnLabel counter, SchnopsnTextfield field) {
        if (counter == null || field == null) return;
        String txt = field.getText();
        int len = txt == null ? 0 : txt.length();
        counter.setText(len + "/" + TEAM_CHAT_MAX_LENGTH);
        // With a limit of 250 and a margin of 25, the counter turns red from 225 characters on.
        counter.setColor(len >= TEAM_CHAT_MAX_LENGTH - CHAT_COUNTER_WARN_CHARS ? Globals.C_RED_LIGHT : Globals.C_WHITE);
        counter.pack();
        counter.layout();
    }

    private String formatMuteStatus(long mutedUntil) {
        // The threshold is 1,576,800,000,000 ms, which is 50 × 365 days. A mute ending further out
        // than that is shown as unlimited instead of as a date.
        if (mutedUntil - System.currentTimeMillis() > UNLIMITED_MUTE_THRESHOLD_MS)
            return TranslationManager.translate("muteStatusUnlimited");
        // The short format has no year, unlike the muted-error dialog, and uses the device's
        // default time zone.
        String t = new SimpleDateFormat("dd.MM. HH:mm").format(new Date(mutedUntil));
        return TranslationManager.translate("muteStatusUntil", t);
    }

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

    private void muteMemberFlow(final XMPPUser user, boolean currentlyMuted) {
        if (user == null) return;
        if (currentlyMuted) {
            String question = TranslationManager.translate("teamChatUnmuteQuestion", user.getName());
            TeamMember tm = findTeamMemberByUser(user.getId());
            // The status suffix is added only when the member record itself reports a mute.
            // Otherwise the plain question is shown.
            if (tm != null && tm.isMuted())
                question = question + " (" + formatMuteStatus(tm.getMutedUntil()) + ")";
            yesNoBox.addBoxTextQueueAndFadeIn(
                    TranslationManager.translate("teamChatUnmuteTitle"),
                    question,
                    new InfoBoxListener() {
                        @Override
                        public void yes() {
                            MessageManager.getInstance().sendTeamUnmuteMember(user.getId());
                            // Requests a fresh team status so the member's muted flag, which the
                            // moderation menu reads, reflects the change.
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
                            // minutes comes straight from the duration box and is sent as is.
                            MessageManager.getInstance().sendTeamMuteMember(user.getId(), minutes);
                            MessageManager.getInstance().sendTeamStatus();
                        }
                    });
        }
    }

    private List<ChatModerationMenu.Item> buildChatModItems(TeamChat chat) {
        // Returns null rather than an empty list both here and when no item applies, so callers
        // see a single "no menu" signal.
        if (chat == null || chat.getId() == null || chat.isDeleted() || !currentUserAdmin()) return null;
        int viewerStatus = currentUserStatus();
        Long myId = MessageReceiver.getInstance().getMyUser() != null
                ? Long.valueOf(MessageReceiver.getInstance().getMyUser().getId()) : null;
        Long authorId = chat.getUser();
        // Compares the primitive values, because == on two Long objects compares identity and
        // fails for ids outside the small-value cache.
        boolean isSelf = myId != null && authorId != null && myId.longValue() == authorId.longValue();
        TeamMember author = findTeamMemberByUser(authorId);
        // An author with no member record is treated as status 2. Admins can then still delete the
        // message, but muting is skipped, because it is guarded on author != null.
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
            // The muted state is captured when the items are built. A menu built before a mute
            // change offers the old action until it is rebuilt.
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

    private ButtonBar buildChatToggle(String currentId) {
        ButtonBar bar = new ButtonBar(gameDelegate);
        bar.addImageButton("png/ui/button_team_teamchat_v2_up", "png/ui/button_team_teamchat_v2_down");
        bar.addImageButton("png/ui/button_team_adminchat_v2_up", "png/ui/button_team_adminchat_v2_down");
        // Button index 1 is the admin chat and index 0 the team chat, following the order of the
        // addImageButton calls above. Any other id selects the team chat.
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

    private void maybeShowAdminChatIntro() {
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
        // The flag is stored before the box is shown, so the intro appears at most once, even if
        // the app closes while the box is open.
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

    public TeamScreenActor(GameDelegate gameDelegate, long onlySeasonTableId, boolean returnToLigaBox, long showTeamId) {
        super(gameDelegate);
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        this.onlySeasonTableId = onlySeasonTableId;
        this.returnToLigaBox = returnToLigaBox;
        this.showTeamId = showTeamId;

        // Only the receiver instance is required. The current team may still be null and is then
        // requested in getInfo.
        team = Objects.requireNonNull(MessageReceiver.getInstance()).getCurrentTeam();

        // Admin rights are read once here, so the settings box does not follow later status
        // changes.
        teamSettingsBox = new TeamSettingsBox(gameDelegate, currentUserAdmin());
        teamSettingsBox.setPosition(getWidthH(), getHeightH(), Align.center);
        // The settings box stays open until it is closed explicitly.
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

        if (bottomElement != null)
            bottomElement.setVisible(false);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "TeamScreenActor";
            }

            @Override
            public int[] getReactions() {
                // These codes must match the cases handled below. Codes listed here but absent
                // from the switch (550, 570) are received and ignored.
                return new int[]{550, 570, 560, 580, 610, 620, 650, 660, 770, 880, 890};
            }


            @Override
            public void actionReceived(int action) {
                switch (action) {

                    case 880:
                    case 890:
                        SchnopsnLog.i("ADMIN_CHAT notify action=" + action
                                + " currentContent=" + (currentContent == null ? "null" : currentContent.getId()));
                        if (currentContent != null)
                            currentContent.refreshContent();
                        break;

                    case 560:
                        team = MessageReceiver.getInstance().getCurrentTeam();
                        // Tabs are updated only once both the team and the tab map exist. An
                        // update arriving before initialisation is ignored.
                        if (team != null && contents != null) {
                            for (tabContent tt : contents.values()) {
                                tt.updateContent();
                            }
                        }
                        break;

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
                    case 610:
                    case 620:
                        team = MessageReceiver.getInstance().getCurrentTeam();
                        currentContent.updateContent();
                        break;

                    case 650:
                        SchnopsnLog.v("Team Screen Actor Season gotten");

                        checkSeason();
                        // seasonGotten needs at least one league, so a season without leagues
                        // leaves the screen waiting.
                        if (season != null && season.getLeagues().size() > 0) {
                            seasonGotten();
                        }
                        break;

                    case 660: // Joined sucessfuly
                        loadingBox.fadeOut();
                        currentContent.updateContent();
                        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamJoinTitle"), TranslationManager.translate("teamJoinText"), null, "TeamScreen.teamJoin");
                        break;

                    case 770:
                        team = MessageReceiver.getInstance().getCurrentTeam();
                        currentContent.refreshContent();
                        break;
                }
            }
        });

        initTeaminfo();

        checkSeason();

        InfoBoxListener loadListener = new InfoBoxListener() {
            @Override
            public void yes() {
                navigateBack();
            }
        };

        String teamName = "Team";
        String boxText = TranslationManager.translate("teamLoadingDataNoTeam");
        Team boxTeam = team;

        // A tapped team only changes the name in the loading box. The team field keeps the user's
        // own team.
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
        // Confirming the loading box leaves the screen through navigateBack.
        loadingBox.addBoxTextQueueAndFadeIn(teamName, boxText, loadListener, "TeamScreen.teamLoading");

        // If the season, its leagues and the team are all cached, seasonGotten runs on the next
        // frame through postRunnable, after this constructor has returned. Otherwise the data is
        // requested, and the 650 handler calls seasonGotten once a season with leagues arrives.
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

    private void checkSeason() {
        // A positive id pins the screen to that season table instead of the current season.
        if (onlySeasonTableId > 0)
            season = MessageReceiver.getInstance().getSeasonById(onlySeasonTableId);
        else
            season = MessageReceiver.getInstance().getCurrentSeason();
    }

    private void navigateBack() {
        // returnToLigaBox takes precedence over a pinned season table.
        if (returnToLigaBox) {
            gameDelegate.setScreen(new HomeScreen(gameDelegate, true));
        } else if (onlySeasonTableId > 0)
            gameDelegate.setScreen(new TeamScreen(gameDelegate));
        else
            gameDelegate.setScreen(new HomeScreen(gameDelegate));
    }

    private void getInfo() {
        if (onlySeasonTableId > 0) {
            // A pinned season needs only its own info. Otherwise the team status is requested only
            // when no team is cached, and the current season is always requested.
            MessageManager.getInstance().sendSeasonInfo(Long.valueOf(onlySeasonTableId));
        } else {
            if (team == null)
                MessageManager.getInstance().sendTeamStatus();

            MessageManager.getInstance().sendSeasonInfo(false);
        }
    }

}

/*
 * Lists players who are looking for a team and lets the user invite them, rebuilding the list from
 * data cached in MessageReceiver. fadeIn (optionally with a source tag) shows a loading indicator,
 * syncs the top bar with the current team, logs an open event and requests the seeker list. The
 * action receiver registered in the constructor then rebuilds the table through updateTableData,
 * which hides the loading indicator again. Each row's invite button opens the shared
 * TeamInviteBox. The top bar offers an external invite-friends action and a toggle that resends
 * the team settings. The source string stored at open time goes into the analytics events and into
 * the invite source.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowFormat;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowSorter;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamMember;
import com.galmemex.schnopsn.communication.data.TeamSeeker;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists players who are looking for a team, with a button for each player to invite them to the team.
 * A player is shown with: profile picture, name, Elo, country / language, last login, # games in the last 7 days,
 * invite button.
 */
public class PlayerSearchCenter extends Info {

    /**
     * Replaced in updateTableData with a text that includes the invites left today, when that
     * count is known.
     */
    private final SchnopsnLabel title;
    private final SchnopsnTable playersTable;
    /**
     * Shared popup for list errors, the team code info button and the full seeker texts.
     */
    private final YesBox yesBox;
    /**
     * Opened by each row's invite button with that seeker's id, name and an invite source.
     */
    private final TeamInviteBox inviteBox;

    /**
     * Kept so playerCell can build a ProfileImage for every row.
     */
    private final ProfileImageListener profileImageListener;

    private final SchnopsnTextButton inviteFriendsButton;
    /**
     * Null until setInviteFriendsAction is called; fadeIn hides the button while it is null, and
     * the click listener checks for null as well.
     */
    private Runnable inviteFriendsAction;

    // Shown once the user has a team: its join code and a checkbox to toggle whether the
    // team is searching for members.
    private final SchnopsnLabel teamCodeLabel;
    private final SettingInfoButton teamCodeInfo;
    private final SchnopsnLabel searchingLabel;
    private final Button searchingCheck;

    // Where the open came from - goes on the analytics events.
    private String source = "team";

    /**
     * Builds every actor relative to the panel size and the inherited exit button, then registers
     * the message receiver that drives table refreshes.
     */
    public PlayerSearchCenter(GameDelegate gameDelegate, ProfileImageListener profileImageListener,
                              MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        title = initMiddleHeaderLabel(TranslationManager.translate("playerSearchTitle"));

        // Message box for errors and details
        yesBox = new YesBox(gameDelegate);
        // Centered on the panel, like inviteBox below.
        yesBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(yesBox);

        inviteBox = new TeamInviteBox(gameDelegate);
        inviteBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(inviteBox);

        // Hidden until an invite action and an invite link are available
        inviteFriendsButton = getAssetManager().getBigTextButton(
                TranslationManager.translate("playerSearchInviteFriends"),
                "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        inviteFriendsButton.setName("playerSearchInviteFriends");
        // Anchored by its top-left corner, so barMidY below is derived from where this button
        // actually lands.
        inviteFriendsButton.setPosition(Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
        inviteFriendsButton.setVisible(false);
        inviteFriendsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                MessageManager.logTeamEvent("TEAM_PLAYER_SEARCH_FRIENDS_INVITE", "source", source);
                if (inviteFriendsAction != null) {
                    inviteFriendsAction.run();
                }
            }
        });
        addActor(inviteFriendsButton);

        // Top bar: [Invite friends] on the left, then the team code label + an (i) info,
        // and on the right the searching toggle with its own label.
        float barMidY = inviteFriendsButton.getY() + inviteFriendsButton.getHeight() / 2f;

        teamCodeLabel = getAssetManager().getSmallLabelWhite();
        teamCodeLabel.setAlignment(Align.left);
        // The width is fixed at 360, so teamCodeInfo sits at the same offset whatever the code's
        // text length.
        teamCodeLabel.setSize(360, inviteFriendsButton.getHeight());
        // Starts two paddings right of the invite button; left alignment at barMidY centers it
        // vertically on the bar.
        teamCodeLabel.setPosition(inviteFriendsButton.getX() + inviteFriendsButton.getWidth() + 2 * Globals.EXIT_PAD_X,
                barMidY, Align.left);
        addActor(teamCodeLabel);

        // (i) right next to the code, explaining the team code
        teamCodeInfo = new SettingInfoButton(gameDelegate, "playerSearchTeamCodeTitle",
                "playerSearchTeamCodeInfo", yesBox);
        teamCodeInfo.setPosition(teamCodeLabel.getX() + teamCodeLabel.getWidth(), barMidY, Align.left);
        addActor(teamCodeInfo);

        searchingCheck = getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
        searchingCheck.setName("playerSearchTeamSearching");
        // With programmatic change events off, the setChecked calls in toggleTeamSearching and
        // updateTeamHeader fire no ChangeEvent; the toggle is driven by the click listener
        // instead.
        searchingCheck.setProgrammaticChangeEvents(false);
        searchingCheck.setSize(inviteFriendsButton.getHeight() * 0.8f, inviteFriendsButton.getHeight() * 0.8f);
        // Right edge placed two paddings left of the inherited exit button, so the checkbox
        // extends leftward from there.
        searchingCheck.setPosition(exit.getX() - 2 * Globals.EXIT_PAD_X, barMidY, Align.right);

        searchingLabel = getAssetManager().getSmallLabelWhite();
        searchingLabel.setText(TranslationManager.translate("playerSearchTeamSearching"));
        searchingLabel.setAlignment(Align.right);
        // Width is the preferred width of the translated text, so the right alignment below puts
        // the label just left of the checkbox, half a padding away.
        searchingLabel.setSize(searchingLabel.getPrefWidth(), inviteFriendsButton.getHeight());
        searchingLabel.setPosition(searchingCheck.getX() - Globals.EXIT_PAD_X / 2f, barMidY, Align.right);

        // Same toggle as the checkbox - tapping the label works too
        ClickListener searchingClick = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                toggleTeamSearching();
            }
        };
        // One listener on both actors; toggleTeamSearching then sets the checkbox from the new
        // team value, so the box matches the team whichever actor was tapped.
        searchingCheck.addListener(searchingClick);
        searchingLabel.addListener(searchingClick);

        addActor(searchingLabel);
        addActor(searchingCheck);

        // Table
        playersTable = new SchnopsnTable(gameDelegate);
        this.profileImageListener = profileImageListener;
        playersTable.setProfileImageListener(profileImageListener);

        // Reacts to three action codes; only 934 gets special handling, and every code ends in a
        // table rebuild.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{931, 932, 934};
            }

            @Override
            public String getReceiverName() {
                return "PlayerSearchCenter";
            }

            @Override
            public void actionReceived(int action) {
                // While the panel is hidden, incoming actions do not rebuild the table.
                if (!isVisible()) {
                    return;
                }
                // 934: the team list request failed - show the reason
                if (action == 934) {
                    // The error key is built from the last error code; a translation beginning
                    // with ## is treated as missing and replaced by the generic message.
                    String code = MessageReceiver.getInstance().getLastTeamListError();
                    String text = TranslationManager.translate("teamMatchError_" + code);
                    if (text.startsWith("##")) {
                        text = TranslationManager.translate("teamMatchError_generic");
                    }
                    yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("playerSearchTitle"), text,
                            null, "PlayerSearchCenter.error");
                    // The loading indicator is hidden here, and control still falls through so the
                    // table is rebuilt from whatever seekers are cached.
                    fadeOutLoading();
                }
                updateTableData();
            }
        });
    }

    /**
     * Rebuilds the table from scratch on each call: clears it, adds the six columns again, adds
     * one row per seeker that has a user, and adds a placeholder row when the list is empty.
     */
    private void updateTableData() {
        List<TeamSeeker> seekers = MessageReceiver.getInstance().getTeamSeekers();
        // Logs the size of the full list, including entries skipped below for lacking a user.
        MessageManager.logTeamEvent("TEAM_PLAYER_SEARCH_RESULT", "players", seekers.size());

        // A negative value means the number of invites left today is unknown
        int left = MessageReceiver.getInstance().getTeamInvitesLeftToday();
        // For example, left = 3 gives the "playerSearchTitleLeft" text with 3, while left = -1
        // keeps the plain title.
        title.setText(left >= 0
                ? TranslationManager.translate("playerSearchTitleLeft", left)
                : TranslationManager.translate("playerSearchTitle"));

        // Both clear calls run before the columns are added, because this method runs again on
        // every refresh.
        playersTable.clear();
        playersTable.clearTable();

        // The column fractions 0.49, 0.07, 0.08, 0.12, 0.11 and 0.13 add up to 1.0 of the table
        // width set below.
        playersTable.addColumn(TranslationManager.translate("txtPlayer"), "player", 0.49f)
                .makeSortable(SchnopsnTableRowSorter.SortType.ALPHANUMERIC_CASE_INSENSITIVE);
        playersTable.addColumn(TranslationManager.translate("txtElo"), "elo", 0.07f)
                .makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        playersTable.addColumn(TranslationManager.translate("playerSearchCountry"), "country", 0.08f)
                .makeSortable(SchnopsnTableRowSorter.SortType.ALPHANUMERIC_CASE_INSENSITIVE)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        playersTable.addColumn(TranslationManager.translate("playerSearchLastLogin"), "login", 0.12f)
                .makeSortable(SchnopsnTableRowSorter.SortType.DATE)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        playersTable.addColumn(TranslationManager.translate("playerSearchGames7d"), "games", 0.11f)
                .makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        // The invite column has an empty heading and is not sortable.
        playersTable.addColumn("", "button", 0.13f).setTextSize(Globals.F_VERY_SMALL_SHADOW);

        playersTable.setWidth(getWidth());
        playersTable.addHeading();

        // Formats dates as day.month.year; a new formatter is created on each refresh.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        for (TeamSeeker s : seekers) {
            // Rows need the user for the profile and the name, so seekers without one are skipped.
            if (s.getUser() == null) {
                continue;
            }

            SchnopsnTableRow r = new SchnopsnTableRow();
            r.addProfile("player", s.getUser());
            // Uses the same 0.49 fraction as the column, so the cell's text width fits inside it.
            r.addActorCell("player", playerCell(s, 0.49f));
            r.addString("elo", String.valueOf(s.getElo()));
            // For example, country "AT" with language "de" gives "AT / de"; an empty language
            // gives just "AT".
            r.addString("country", s.getCountry() + (s.getLang().isEmpty() ? "" : " / " + s.getLang()));
            // The last logon is read as epoch milliseconds; 0 or a negative value shows "-".
            r.addString("login", s.getLastLogon() > 0 ? sdf.format(new Date(s.getLastLogon())) : "-");
            r.addFormat("login", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
            r.addString("games", String.valueOf(s.getGames7d()));

            // An already invited seeker gets a label instead of a button, so this list offers no
            // second invite.
            if (s.isInvited()) {
                r.addString("button", TranslationManager.translate("playerSearchInvited"));
                r.addFormat("button", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
            } else {
                Button invite = getAssetManager().getButton("png/ui/button_team_invite_up", "png/ui/button_team_invite_down");
                invite.setName("playerSearchInvite");
                invite.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // The invite source tells whether the search was opened from the founder flow
                        inviteBox.fadeInFor(s.getId(), s.getUser().getName(),
                                "founder".equals(source) ? "search_founder" : "search");
                    }
                });
                r.addButton("button", invite);
            }

            playersTable.addRow(r);
        }

        // This checks the raw list, so a list whose entries all lack a user shows neither rows nor
        // the placeholder.
        if (seekers.isEmpty()) {
            SchnopsnTableRow r = new SchnopsnTableRow();
            r.addString("player", TranslationManager.translate("playerSearchNone"));
            playersTable.addRow(r);
        }

        // Rows are rendered before the inherited updateTable places the table, and the loading
        // indicator is hidden last.
        playersTable.renderRows();
        updateTable(playersTable);
        fadeOutLoading();
    }

    /**
     * The text width is the total width times (fraction - 0.08). For example, a width of 1000 with
     * 0.49 gives 410, which leaves room for the 5% image and the two 1% paddings.
     */
    private Table playerCell(TeamSeeker s, float fraction) {
        float w = getWidth();
        float textWidth = w * (fraction - 0.08f);

        Table cell = new Table();
        ProfileImage image = new ProfileImage(gameDelegate, profileImageListener, (int) (w * 0.05f), "PlayerSearchCenter.player");
        image.update(s.getUser());
        cell.add(image).padLeft(w * 0.01f);

        Table texts = new Table();
        SchnopsnLabel name = getAssetManager().getAlignLabel(s.getUser().getName(), Align.left, Globals.F_SMALL_SHADOW, Color.WHITE);
        name.setEllipsis(true);

        texts.add(name).width(textWidth).left().row();

        // The seeker's text appears only when it is not empty, shortened to 70 characters; tapping
        // it shows the full text in yesBox.
        if (!s.getText().isEmpty()) {
            SchnopsnLabel text = getAssetManager().getAlignLabel(FindTeamCenter.shorten(s.getText(), 70), Align.left, Globals.F_VERY_SMALL_SHADOW, Color.WHITE);
            text.setEllipsis(true);
            text.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    yesBox.addBoxTextQueueAndFadeIn(s.getUser().getName(), s.getText(), null,
                            "PlayerSearchCenter.text");
                }
            });
            texts.add(text).width(textWidth).left();
        }

        cell.add(texts).width(textWidth).padLeft(w * 0.01f).left();
        cell.left();

        return cell;
    }

    /** Flips whether the current team is searching for members via the team-settings action,
     * updates the checkbox right away and logs the toggle. */
    private void toggleTeamSearching() {
        // Without a current team, nothing is sent and nothing changes.
        Team t = MessageReceiver.getInstance().getCurrentTeam();
        if (t == null) {
            return;
        }
        boolean on = !t.isSearchingForMembers();

        // Keeps the user's own push preference from their member entry; if the user or the
        // membership is unknown, push defaults to true.
        TeamMember me = MessageReceiver.getInstance().getMyUser() != null
                ? t.memberByID(MessageReceiver.getInstance().getMyUser().getId()) : null;
        boolean push = me == null || me.isSendTeamStatusPushes();

        // Sends the full settings set, taking every other value from the cached team, so only the
        // searching flag changes.
        MessageManager.getInstance().sendTeamSettingsAdmin(push, t.isAllowInviteFriends(), on, t.getTeamInfo());

        // The cached team and the checkbox are updated at once, without waiting for a server
        // reply.
        t.setSearchingForMembers(on);
        searchingCheck.setChecked(on);
        MessageManager.logTeamEvent("TEAM_SEARCHING_TOGGLE", "on", on, "source", source,
                "ageH", TeamNavigation.teamAgeHours(t));
    }

    /** Syncs the team code label + the toggle with the current team state (visible only
     * once the user has a team). */
    private void updateTeamHeader() {
        Team t = MessageReceiver.getInstance().getCurrentTeam();
        // The header needs both a team and a team code; otherwise all four top-bar actors are
        // hidden.
        boolean hasTeam = t != null && t.getTeamCode() != null;

        teamCodeLabel.setVisible(hasTeam);
        teamCodeInfo.setVisible(hasTeam);
        searchingLabel.setVisible(hasTeam);
        searchingCheck.setVisible(hasTeam);
        if (!hasTeam) {
            return;
        }

        teamCodeLabel.setText(TranslationManager.translate("playerSearchTeamCode", t.getTeamCode()));
        // This does not trigger a toggle, because programmatic change events are off and the
        // toggle reacts only to clicks.
        searchingCheck.setChecked(t.isSearchingForMembers());
    }

    /** Sets the action run by the invite friends button. */
    public void setInviteFriendsAction(Runnable action) {
        this.inviteFriendsAction = action;
    }

    /**
     * Stores the source before the standard fadeIn, so the open event and later invites carry it;
     * a plain fadeIn keeps the previous source.
     */
    public void fadeIn(String source) {
        this.source = source;
        fadeIn();
    }

    @Override
    public void fadeIn() {
        super.fadeIn();

        // Shown only when an action is set and the settings provide an invite team link.
        inviteFriendsButton.setVisible(inviteFriendsAction != null
                && SchnopsnSettingsData.getInstance().getInviteTeamLink() != null);
        // The text is fitted again on each open.
        inviteFriendsButton.setTextFitted(TranslationManager.translate("playerSearchInviteFriends"));

        updateTeamHeader();

        MessageManager.logTeamEvent("TEAM_PLAYER_SEARCH_OPEN", "source", source);
        fadeInLoading();
        // The reply comes back as an action handled by the receiver registered in the constructor,
        // which rebuilds the table.
        MessageManager.getInstance().sendTeamSeekers();
    }
}

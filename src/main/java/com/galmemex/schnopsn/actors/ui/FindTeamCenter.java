/*
 * Shows a screen panel that lists teams looking for members and lets a player without a team ask
 * to join one, mark themselves as looking for a team, or answer team invites. The constructor
 * builds the dialogs and the top button row, then registers a message receiver whose action codes
 * trigger refreshes. One SchnopsnTable is rebuilt from MessageReceiver's cached data, either as
 * the team browser (updateTableData) or as the invites inbox (updateInvitesTable). The
 * showingInvites flag decides which view incoming updates redraw, and updateMatchmakingButtons is
 * called after each change so the toggle button and badge match. fadeIn asks the server for fresh
 * data and picks the view, using a one-shot static request flag.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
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
import com.galmemex.schnopsn.communication.data.TeamInvite;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FindTeamCenter extends Info {

    /**
     * The only table actor; both views clear it and add their own columns each time they rebuild,
     * so it never holds rows from both views at once.
     */
    SchnopsnTable teamsTable;

    private TeamJoinBox teamJoinBox;
    Button joinTeamButton;

    private YesBox yesBox;

    private LookingForTeamBox lookingForTeamBox;
    private Button lookingCheck;
    private SchnopsnLabel lookingLabel;

    private SchnopsnTextButton invitesButton;
    private NotificationBadge invitesBadge;
    private YesNoBox askInvitesOffBox;
    private SchnopsnLabel title;
    /** Toggle state: the team browser shows invites instead of the team list. */
    private boolean showingInvites;
    /** When set, the next fadeIn opens the invites view. */
    private static boolean invitesRequested;

    /**
     * The flag is static, so it can be set before any instance is opened and is read by whichever
     * instance fades in next. fadeIn resets it after use.
     */
    public static void requestInvitesOnOpen() {
        invitesRequested = true;
    }

    public FindTeamCenter(GameDelegate gameDelegate,
                          final ProfileImageListener profileImageListener,
                          final MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        yesBox = new YesBox(gameDelegate);
        // Centred dialog that queues message boxes; it shows both matchmaking errors and the full
        // team texts opened from the name cells.
        yesBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(yesBox);

        title = initMiddleHeaderLabel("");
        title.setText(TranslationManager.translate("findTeamCenterTitle"));

        teamJoinBox = new TeamJoinBox(gameDelegate) {
            @Override
            public void onTeamRequestFinished() {
                // Once a join request finishes, the whole panel fades out instead of staying on
                // the list.
                teamRequestSent();
            }
        };
        joinTeamButton = getAssetManager().getBigTextButton(TranslationManager.translate("btJoinTeam"),
                "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        joinTeamButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                teamJoinBox.fadeInWithCode();
            }
        });
        joinTeamButton.setPosition(Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
        addActor(joinTeamButton);

        askInvitesOffBox = new YesNoBox(gameDelegate) {
            @Override
            public void onYes() {
                // Sends the invites-off choice tagged with the "ask" source, then lets the base
                // box complete its own yes handling.
                MessageManager.getInstance().sendTeamInvitesOff(true, "ask");
                super.onYes();
            }
        };
        askInvitesOffBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(askInvitesOffBox);

        lookingForTeamBox = new LookingForTeamBox(gameDelegate) {
            @Override
            public void onCancel() {
                super.onCancel();
                // The looking click handler ticks the check before the user confirms, so after a
                // cancel the check is reset from the receiver's real state here.
                updateMatchmakingButtons();
            }
        };
        lookingForTeamBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(lookingForTeamBox);

        lookingLabel = getAssetManager().getSmallLabelWhite();
        lookingLabel.setText(TranslationManager.translate("lookingForTeamTitle"));
        lookingLabel.setAlignment(Align.right);
        lookingCheck = getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
        lookingCheck.setName("lookingForTeamCheck");
        // Calls to setChecked from code then fire no change events, so the repeated syncs in
        // updateMatchmakingButtons cannot look like user input.
        lookingCheck.setProgrammaticChangeEvents(false);
        lookingCheck.setSize(joinTeamButton.getHeight() * .8f, joinTeamButton.getHeight() * .8f);
        lookingLabel.setSize(lookingLabel.getPrefWidth(), joinTeamButton.getHeight());
        // Vertical centre of the join button. The check, label and invites button are lined up on
        // it, laid out right to left starting from the exit button.
        float barMidY = joinTeamButton.getY() + joinTeamButton.getHeight() / 2;
        lookingCheck.setPosition(exit.getX() - Globals.EXIT_PAD_X * 2, barMidY, Align.right);
        lookingLabel.setPosition(lookingCheck.getX() - Globals.EXIT_PAD_X / 2, barMidY, Align.right);
        ClickListener lookingClick = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The current state is read from the receiver, not from the checkbox. If already
                // looking, a stop request is sent at once with the stored text. Otherwise the box
                // opens and the request is left to it. The check is flipped right away for
                // feedback.
                boolean looking = MessageReceiver.getInstance().isLookingForTeam();
                lookingCheck.setChecked(!looking);
                if (looking) {
                    MessageManager.getInstance().sendLookingForTeam(false,
                        MessageReceiver.getInstance().getLookingForTeamText(), "list");
                } else {
                    lookingForTeamBox.fadeInFor("list");
                }
            }
        };
        lookingCheck.addListener(lookingClick);
        // The same listener is on the label, so tapping the text works like tapping the box.
        lookingLabel.addListener(lookingClick);
        addActor(lookingLabel);
        addActor(lookingCheck);

        // Team invites: toggle to the invites inbox instead of the team list.
        invitesButton = getAssetManager().getBigTextButton(TranslationManager.translate("teamInvitesButton"),
                "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        invitesButton.setName("teamInvitesButton");
        invitesButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Toggles between the two views; each branch updates the flag, the title and the
                // buttons itself.
                if (showingInvites) showTeams(); else showInvites();
            }
        });
        invitesButton.setPosition(lookingLabel.getX() - Globals.EXIT_PAD_X * 2, barMidY, Align.right);
        addActor(invitesButton);
        invitesBadge = new NotificationBadge(gameDelegate);
        invitesBadge.setTouchable(Touchable.disabled);
        // Places the badge on the button's top-right corner, 12 px inset. This only works because
        // the button was positioned just above.
        invitesBadge.setPosition(invitesButton.getX() + invitesButton.getWidth() - 12,
                invitesButton.getY() + invitesButton.getHeight() - 12, Align.center);
        addActor(invitesBadge);
        // Must run after the badge is created, because the method writes to the label, the check,
        // the invites button and the badge.
        updateMatchmakingButtons();

        teamJoinBox.setPosition(getWidthH(), getHeightH(), Align.center);
        teamJoinBox.setAutoFadeOut(false);
        addActor(teamJoinBox);

        teamsTable = new SchnopsnTable(gameDelegate);

        teamsTable.setTeamImageListener(new TeamImageListener() {
            @Override
            public void clicked(Team team, int where) {
                SchnopsnLog.logScreen("TEAM_LIST_TEAM_TAP");
                menuScreenDelegate.showTeamProfile(team);
            }
        });

        // Receives only the codes in getReactions. Each code branch below refreshes just the parts
        // tied to it, and some depend on which view is showing.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{780, 930, 933, 934, 935};
            }

            @Override
            public String getReceiverName() {
                return "FindTeamCenter";
            }

            @Override
            public void actionReceived(int action) {
                // A new team list is only drawn while the browser is shown, so it cannot overwrite
                // the open invites inbox.
                if (action == 780 && !showingInvites) {
                    updateTableData(null);
                }
                if (action == 930) {
                    updateMatchmakingButtons();
                    if (showingInvites) updateInvitesTable();
                }
                if (action == 933) {
                    updateMatchmakingButtons();
                    // An accepted invite leaves this screen for the own team. Otherwise only the
                    // open inbox is redrawn, with the answered invite's new state.
                    if (MessageReceiver.getInstance().isLastInviteAccepted()) {
                        // Invite accepted: open the own team.
                        TeamNavigation.openOwnTeam(gameDelegate);
                    } else if (showingInvites) {
                        updateInvitesTable();
                    }
                }
                if (action == 935) {
                    MessageManager.logTeamEvent("TEAM_INVITES_OFF_ASKED");
                    askInvitesOffBox.setBoxText(TranslationManager.translate("teamInvitesOffTitle"),
                            TranslationManager.translate("teamInvitesOffQuestion"));
                    askInvitesOffBox.fadeIn();
                }
                // Errors are shown only while the panel is visible, so no dialog pops up for a
                // panel the user has left.
                if (action == 934 && isVisible()) {
                    showMatchmakingError(MessageReceiver.getInstance().getLastTeamListError());
                }
            }
        });
    }

    /**
     * A null sort keeps the server's row order, but only when some team has fit > 0 or is in
     * season. Example: three teams, all with fit 0 and none in season, get sort "name" and are
     * sorted alphabetically. If one has fit 2, the server order is kept and TEAM_LIST_RESULT is
     * logged with the counts.
     */
    private void updateTableData(String sort) {
        List<Team> teams = MessageReceiver.getInstance().getSearchingTeams();
        SchnopsnLog.v("Updating Search table with " + teams.size() + " teams");

        boolean serverOrder = false;
        for (Team team : teams) if (team.getFit() > 0 || team.isInSeason()) serverOrder = true;
        if (sort == null && !serverOrder) sort = "name";

        if (sort == null) {
            int inSeason = 0;
            for (Team team : teams) if (team.isInSeason()) inSeason++;
            MessageManager.logTeamEvent("TEAM_LIST_RESULT", "teams", teams.size(),
                    "inSeason", inSeason,
                    "invites", MessageReceiver.getInstance().getMyTeamInvites().size());
        }

        // The table's old rows are cleared here, and setupDetailTableColumns then rebuilds the
        // columns and heading.
        teamsTable.clear();
        setupDetailTableColumns(teamsTable);

        for (Team team: teams) addTeamElement(teamsTable, team);

        if (sort != null) {
            // Sets the chosen column as the sort key, ascending per the true flag, and then sorts;
            // the other branch just draws rows in insertion order.
            teamsTable.makeSortOrder(sort, true);
            teamsTable.sortTableData(sort);
        } else {
            teamsTable.renderRows();
        }

        updateTable(teamsTable);

        // Hides the loading indicator only once the table has been filled.
        fadeOutLoading();
    }

    /**
     * A player counts as having a team if either the receiver flag says so or the current team has
     * them as a real member. In that case the looking controls and the invites button are hidden.
     * Example: no team, invites known, 2 pending, browsing: the button shows with badge "2". In
     * the inbox the badge is empty and the button shows the back text. The button stays visible
     * there even at 0 pending, so the user can leave.
     */
    private void updateMatchmakingButtons() {
        MessageReceiver receiver = MessageReceiver.getInstance();
        boolean hasTeam = receiver.isHasRealTeam() || TeamNavigation.isRealMember(receiver.getCurrentTeam());
        lookingLabel.setVisible(!hasTeam);
        lookingCheck.setVisible(!hasTeam);
        lookingCheck.setChecked(receiver.isLookingForTeam());
        int pending = receiver.getMyTeamInvites().size();
        invitesButton.setVisible(!hasTeam && receiver.isMyTeamInvitesKnown()
                && (pending > 0 || showingInvites));
        invitesButton.setTextFitted(showingInvites ? TranslationManager.translate("teamInvitesBack")
                : TranslationManager.translate("teamInvitesButton"));
        invitesBadge.setText(invitesButton.isVisible() && !showingInvites ? String.valueOf(pending) : "");
    }

    /** Switches the table to the team-invites inbox. */
    private void showInvites() {
        // The flag is set first so updateMatchmakingButtons switches the button to its back label.
        // The cached invites are drawn at once, and a fresh list is then requested.
        showingInvites = true;
        title.setText(TranslationManager.translate("teamInvitesTitle"));
        SchnopsnLog.logScreen("TEAM_INVITES_OPEN");
        updateMatchmakingButtons();
        updateInvitesTable();
        MessageManager.getInstance().sendMyTeamInvites();
    }

    /** Switches back to the team browser. */
    private void showTeams() {
        showingInvites = false;
        title.setText(TranslationManager.translate("findTeamCenterTitle"));
        updateMatchmakingButtons();
        // The team list can still be null if none has arrived yet. updateTableData needs a list
        // because it reads its size.
        if (MessageReceiver.getInstance().getSearchingTeams() != null) {
            updateTableData(null);
        }
    }

    /**
     * Column fractions add up to 0.99 of the width. Invites without a team are skipped. The
     * placeholder row appears only when the invite list itself is empty, so a list whose invites
     * all lack teams ends up with just the heading.
     */
    private void updateInvitesTable() {
        List<TeamInvite> invites = MessageReceiver.getInstance().getMyTeamInvites();
        teamsTable.clear();
        teamsTable.clearTable();
        teamsTable.addColumn(TranslationManager.translate("lblTeamName"), "name", 0.48f);
        teamsTable.addColumn(TranslationManager.translate("teamInSeasonColumn"), "season", 0.09f)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        teamsTable.addColumn(TranslationManager.translate("txtNumMembers"), "members", 0.09f)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        teamsTable.addColumn(TranslationManager.translate("teamInviteFrom"), "from", 0.15f)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        teamsTable.addColumn("", "decline", 0.09f);
        teamsTable.addColumn("", "accept", 0.09f);
        teamsTable.setWidth(getWidth());
        teamsTable.addHeading();
        for (final TeamInvite inv : invites) {
            final Team t = inv.getTeam();
            if (t == null) continue;
            SchnopsnTableRow row = new SchnopsnTableRow();
            row.addTeam("name", t);
            // Inviter's comment, else the team's own info text.
            String comment = inv.getText() != null && !inv.getText().trim().isEmpty() ? inv.getText() : t.getTeamInfo();
            // Full text for the tap dialog: the inviter's text, then a blank line and the team
            // info when that is not blank. Example: "Join us" and "Weekly league" give "Join
            // us\n\nWeekly league".
            String full = (inv.getText() != null ? inv.getText() : "")
                    + (t.getTeamInfo() != null && !t.getTeamInfo().trim().isEmpty()
                    ? "\n\n" + t.getTeamInfo() : "");
            row.addActorCell("name", teamNameCell(t, false, 0.48f, comment, full));
            row.addImage("season", seasonDot(t.isInSeason()));
            row.addString("members", String.valueOf(t.getnMembers()));
            row.addString("from", inv.getFrom() != null ? inv.getFrom().getName() : "");
            Button decline = getAssetManager().getButton("png/ui/button_small_decline_up",
                    "png/ui/button_small_decline_down");
            decline.setName("teamInviteDecline");
            decline.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    MessageManager.getInstance().sendAnswerTeamInvite(inv.getId(), false);
                }
            });
            Button accept = getAssetManager().getButton("png/ui/button_small_accept_up",
                    "png/ui/button_small_accept_down");
            accept.setName("teamInviteAccept");
            accept.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    MessageManager.getInstance().sendAnswerTeamInvite(inv.getId(), true);
                }
            });
            row.addButton("decline", decline);
            row.addButton("accept", accept);
            teamsTable.addRow(row);
        }
        if (invites.isEmpty()) {
            SchnopsnTableRow row = new SchnopsnTableRow();
            row.addString("name", TranslationManager.translate("teamInvitesNone"));
            teamsTable.addRow(row);
        }
        teamsTable.renderRows();
        updateTable(teamsTable);
        fadeOutLoading();
    }

    /**
     * Season status as a 40x40 dot, using one image for in season and another for not in season.
     */
    private Image seasonDot(boolean inSeason) {
        Image dot = getAssetManager().getImage(inSeason ? "png/ui/badge/status/online" : "png/ui/badge/status/offline");
        dot.setSize(40, 40);
        return dot;
    }

    /** Team name (tap → profile) plus a one-line info text (tap → full info); {@code fullText} holds the full text behind the shortened {@code subText}. */
    private Actor teamNameCell(final Team t, boolean mine, float columnFraction) {
        // Uses the team's own info as the one-line text with no separate full text, so a tap shows
        // that info text.
        return teamNameCell(t, mine, columnFraction, t.getTeamInfo(), null);
    }

    private Actor teamNameCell(final Team t, boolean mine, float columnFraction,
            final String subText, final String fullText) {
        // 0.08 of the width is reserved for the image (0.06) and the two left pads (0.01 each).
        // Example: width 1920, fraction 0.38 gives a 576 px text column.
        float w = getWidth(), rowHeight = teamsTable.getRowHeight();
        float textWidth = w * (columnFraction - 0.08f);
        Table cell = new Table();
        TeamImage image = new TeamImage(gameDelegate, 100, 100, new TeamImageListener() {
            @Override
            public void clicked(Team team, int where) {
                SchnopsnLog.logScreen("TEAM_LIST_TEAM_TAP");
                menuScreenDelegate.showTeamProfile(team);
            }
        });
        image.setNameLimit(24);
        image.update(t);
        cell.add(image).size(w * .06f, rowHeight - 20).padLeft(w * .01f);
        Table texts = new Table();
        SchnopsnLabel name = getAssetManager().getAlignLabel(t.getTeamName(), Align.left,
                Globals.F_SMALL_SHADOW, mine ? Color.GREEN : Color.WHITE);
        name.setEllipsis(true);
        texts.add(name).width(textWidth).left().row();
        // The line shows at most 70 characters via shorten. A tap opens fullText when one was
        // given, otherwise the untrimmed info. Blank text adds no second line.
        String info = subText;
        if (info != null && !info.trim().isEmpty()) {
            SchnopsnLabel infoLabel = getAssetManager().getAlignLabel(shorten(info, 70), Align.left,
                    Globals.F_VERY_SMALL_SHADOW, Color.WHITE);
            infoLabel.setEllipsis(true);
            infoLabel.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.logScreen("TEAM_LIST_TEXT_TAP");
                    showText(t.getTeamName(), fullText != null ? fullText : info);
                }
            });
            texts.add(infoLabel).width(textWidth).left();
        }
        cell.add(texts).width(textWidth).padLeft(w * .01f).left();
        cell.left();
        return cell;
    }

    /**
     * Null or empty codes are ignored. The code is appended to a translation key, for example
     * "full" becomes "teamMatchError_full". A result starting with "##" is treated as
     * untranslated, and the generic message is shown instead.
     */
    private void showMatchmakingError(String code) {
        if (code == null || code.isEmpty()) return;
        String key = "teamMatchError_" + code;
        String text = TranslationManager.translate(key);
        if (text.startsWith("##")) text = TranslationManager.translate("teamMatchError_generic");
        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("findTeamCenterTitle"), text, null,
                "FindTeamCenter.matchError");
    }

    private void showText(String heading, String text) {
        yesBox.addBoxTextQueueAndFadeIn(heading, text, null, "FindTeamCenter.teamText");
    }

    /**
     * Newlines become spaces before trimming. Text over max length keeps max - 3 characters plus
     * "...". Example: 100 characters with max 70 give 67 characters and "...", 70 in total. Null
     * gives "".
     */
    static String shorten(String s, int max) {
        if (s == null) return "";
        String t = s.replace('\n', ' ').trim();
        return t.length() > max ? t.substring(0, max - 3) + "..." : t;
    }

    private void teamRequestSent() {
        fadeOut();
    }

    /**
     * The column fractions add up to 1.0. Each column except the button gets a sort type. Last
     * season uses the rank-string comparator instead of a plain type.
     */
    public void setupDetailTableColumns(SchnopsnTable table) {
        table.clearTable();

        table.addColumn(TranslationManager.translate("lblTeamName"), "name", 0.38f)
                .makeSortable(SchnopsnTableRowSorter.SortType.ALPHANUMERIC_CASE_INSENSITIVE);
        table.addColumn(TranslationManager.translate("teamInSeasonColumn"), "season", 0.08f)
                .makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        table.addColumn(TranslationManager.translate("lblTeamAge"), "age", 0.1f)
                .makeSortable(SchnopsnTableRowSorter.SortType.DATE);
        table.addColumn(TranslationManager.translate("txtNumMembers"), "members", 0.1f)
                .makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        table.addColumn(TranslationManager.translate("teamListSeasons"), "seasons", 0.1f)
                .makeSortable(SchnopsnTableRowSorter.SortType.NUMERIC)
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        table.addColumn(TranslationManager.translate("teamListLastSeason"), "lastSeason", 0.12f)
                .makeSortable(SchnopsnTableRowSorter.rankStringComparator())
                .setTextSize(Globals.F_VERY_SMALL_SHADOW);
        table.addColumn("", "button", 0.12f).setTextSize(Globals.F_VERY_SMALL_SHADOW);

        table.setWidth(getWidth());
        table.addHeading();
    }

    public void addTeamElement(SchnopsnTable table, final Team t) {
        SchnopsnTableRow row = new SchnopsnTableRow();

        boolean mine = false;
        Team currentTeam = MessageReceiver.getInstance().getCurrentTeam();
        // Only the team whose id equals the current team's id counts as mine, and its name is
        // drawn in green.
        if(t != null && currentTeam != null && t.getId().equals(currentTeam.getId())) {
            mine = true;
        }

        row.addTeam("name", t);
        row.addActorCell("name", teamNameCell(t, mine, 0.38f));

        // The timestamp is read as epoch milliseconds and formatted day.month.year in the default
        // time zone. The age column's DATE sort works on this string.
        Date d = new Date(t.getCreationTimestamp());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String formattedDate = sdf.format(d);

        // The "1"/"0" string gives the NUMERIC sorter a value for the season column, and the dot
        // image is added under the same key.
        row.addString("season", t.isInSeason() ? "1" : "0");
        row.addImage("season", seasonDot(t.isInSeason()));
        row.addString("age", formattedDate);
        row.addFormat("age", new SchnopsnTableRowFormat(Align.center, Globals.F_VERY_SMALL_SHADOW));
        row.addString("members", String.valueOf(t.getnMembers()));
        // "-" stands in when the number of played seasons is unknown.
        row.addString("seasons", t.getPlayedSeasons() != null ? String.valueOf(t.getPlayedSeasons()) : "-");
        row.addString("lastSeason", t.lastSeasonRankString());

        Button applyButton = getAssetManager().getButton("png/ui/button_teams_joinTeam_up",
                "png/ui/button_teams_joinTeam_down");
        applyButton.setName("teamListApply");
        applyButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Opens the join box preset to this team; when its request finishes,
                // teamRequestSent closes the panel.
                teamJoinBox.fadeInWithTeam(t);
            }
        });

        row.addButton("button", applyButton);

        table.addRow(row);
    }

    @Override
    public void fadeIn() {
        // Both lists are requested on every open. A pending invites request opens the inbox. An
        // inbox left open from last time is switched back to the team list. Otherwise the browser
        // stays as it was.
        super.fadeIn();
        SchnopsnLog.logScreen("TEAM_LIST_OPEN");
        MessageManager.getInstance().sendSearchingTeamList();
        MessageManager.getInstance().sendMyTeamInvites();
        if (invitesRequested) {
            invitesRequested = false;
            showInvites();
        } else if (showingInvites) {
            // Reopening without a request returns to the team list.
            showTeams();
        }
    }

    @Override
    public void fadeOut() {
        // Only delegates. showingInvites is kept here and handled by the next fadeIn.
        super.fadeOut();
    }
}

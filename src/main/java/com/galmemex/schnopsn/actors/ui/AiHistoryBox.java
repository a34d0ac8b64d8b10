/*
 * Builds a modal box with two switchable views of the locally recorded games against the AI: a
 * statistics table read from SchnopsnSettingsData and a filterable match list read from
 * AiGameHistoryStore. The constructor lays out the fixed actors (title, tab bar, both panes,
 * filter plates, empty label) but fills neither table, and refresh rebuilds both tables and
 * returns to the statistics view. The tab listeners only swap visibility and the title. The filter
 * buttons change the shared filter field and rebuild just the history list. Each history row's
 * replay button converts its stored entry into an XMPPFinishedBummerl and hands it to the menu
 * delegate.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.model.AiGameHistoryStore;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * "Statistiken" view with two tabs:
 * <ul>
 *     <li><b>Statistiken</b> (default) &ndash; games played / won / win-rate /
 *         longest win-streak, one row per AI level plus a "Gesamt" row for the
 *         whole vs-AI mode.</li>
 *     <li><b>Historie</b> &ndash; one row per locally played AI match
 *         (date, difficulty, final score, and a replay button).</li>
 * </ul>
 * <p>
 * The replay button loads the recorded bummerl into the regular viewer
 * via {@link MenuScreenDelegate#startReplayGame}.
 */
public class AiHistoryBox extends Box {

    private static final float BOX_W = 1400;
    /**
     * Height of each history row and the upper bound for a statistics row; buildStats shrinks
     * stats rows below this when the pane is short.
     */
    private static final float ROW_H = 96;
    /** Header row height relative to a stats row. */
    private static final float HEAD_FACTOR = 1.35f;
    private static final float TOTAL_PAD = 12;
    private static final float HEAD_H = 150; // room for the tab bar row plus a gap
    private static final float FOOT_H = 60;
    private static final float FILTER_H = 130; // room for the difficulty filter buttons
    private static final float PLATE_W = 267; // small plate buttons (button_aifilter_*_up look)
    private static final float PLATE_H = 119;
    private static final float SEP_H = 2; // thin line between the AI rows of the stats list

    /** Filter value for "show all difficulties". */
    private static final int FILTER_ALL = -1;

    /**
     * Shared heading whose text is swapped by showStatsTab and showHistoryTab.
     */
    private final SchnopsnLabel title;
    /**
     * Shown only when the filtered history list has no entries; its text depends on the current
     * filter.
     */
    private final SchnopsnLabel empty;

    /** Statistics tab: a plain scroll pane (its table has no filter row). */
    private final SchnopsnScrollPane statsPane;
    /** History tab: filter row + empty label on top, the scrolling list below. */
    private final SchnopsnActor historyTab;
    private final SchnopsnScrollPane historyPane;
    /**
     * Common width of both panes, every row and the filter row; all column and button x positions
     * are computed from it.
     */
    private final float listWidth;
    /** One button per filter: "all" first, then one per AI level. */
    private final Button[] filterButtons = new Button[5];

    /**
     * Replaced by a new table on each buildHistoryList call and installed as historyPane's widget.
     */
    private Table listTable;
    /**
     * Replaced by a new table on each buildStats call and installed as statsPane's widget.
     */
    private Table statsTable;
    /**
     * Either FILTER_ALL or an AI level 0..3; refresh does not reset it, so the last chosen filter
     * stays in effect.
     */
    private int filter = FILTER_ALL;

    /**
     * Actors are created in dependency order: historyTab must exist before buildFilterRow adds its
     * plates to it, and historyPane's height is needed to centre the empty label. No statistics or
     * history rows are built here, so refresh has to be called before the box shows any data.
     */
    public AiHistoryBox(final GameDelegate gameDelegate, final MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, BOX_W, (Globals.isSmall() ? 900 : 1000), Globals.BOX_ROUND);

        this.menuScreenDelegate = menuScreenDelegate;

        setAutoFadeOut(false);

        addCancel();

        // Y of the underside of the tab bar strip; the title and the content area are placed
        // relative to it.
        final float barBottom = getHeight() - Globals.BAR_HEIGHT;

        listWidth = getWidth() - 120;

        title = gameDelegate.getAssetManager().getBigLabelBrownWhiteShadow();
        title.setSize(getWidth(), 90);
        title.setAlignment(Align.center);
        title.setPosition(getWidthH(), barBottom - 40, Align.top);
        addActor(title);

        // Content area: from below the header band down to the footer padding.
        final float contentTop = barBottom - HEAD_H;
        // Both panes start FOOT_H above the bottom and reach up to contentTop, so they overlap
        // exactly and only visibility decides which one is seen.
        final float contentHeight = contentTop - FOOT_H;

        // Statistics pane: plain scroll pane filling the content area.
        statsPane = new SchnopsnScrollPane(null);
        statsPane.setDiagName("AiHistoryBox.stats");
        statsPane.setSize(listWidth, contentHeight);
        statsPane.setPosition(getWidthH(), FOOT_H, Align.bottom);
        addActor(statsPane);

        // History tab root: holds the filter row, the empty label and the list.
        historyTab = new SchnopsnActor(gameDelegate);
        historyTab.setSize(listWidth, contentHeight);
        historyTab.setPosition(getWidthH(), FOOT_H, Align.bottom);
        historyTab.setTransform(false);
        addActor(historyTab);

        // contentHeight is passed as the reference height, so the plates sit 65 units below the
        // top of historyTab, inside the FILTER_H band that the list leaves free.
        buildFilterRow(contentHeight);

        // The list keeps the space under the filter row.
        historyPane = new SchnopsnScrollPane(null);
        historyPane.setDiagName("AiHistoryBox.history");
        historyPane.setSize(listWidth, contentHeight - FILTER_H);
        // Coordinates here are local to historyTab, so listWidth / 2 centres the pane horizontally
        // and it spans from y 0 up to contentHeight - FILTER_H.
        historyPane.setPosition(listWidth / 2, 0, Align.bottom);
        historyTab.addActor(historyPane);

        empty = gameDelegate.getAssetManager().getMediumLabel(Globals.C_DARK);
        empty.setSize(listWidth, 80);
        empty.setAlignment(Align.center);
        empty.setWrap(true);
        // Centred over the list area rather than the whole tab, so the message appears in the
        // middle of the empty list below the filter plates.
        empty.setPosition(listWidth / 2, historyPane.getHeight() / 2, Align.center);
        empty.setVisible(false);
        historyTab.addActor(empty);

        tabBar = new TabBar(gameDelegate);
        tabBar.addButton("png/ui/tab_profile_stats_up",
                "png/ui/tab_profile_stats_down", new TabBarListener() {
                    @Override
                    public void onTab() {
                        showStatsTab();
                    }
                });
        tabBar.addButton("png/ui/tab_profile_stats_credits_up",
                "png/ui/tab_profile_stats_credits_down", new TabBarListener() {
                    @Override
                    public void onTab() {
                        showHistoryTab();
                    }
                });
        tabBar.setSize(getWidth(), Globals.BAR_HEIGHT);
        tabBar.setPosition(44, barBottom - 3);
        addActor(tabBar);
        // showStatsTab is also called directly so the title and the visible pane match the
        // selected first tab.
        tabBar.activateIndex(0);
        showStatsTab();
    }

    /** Re-reads both tabs and resets to the statistics tab. */
    public void refresh() {
        // Both tables are rebuilt from the current stores each time, so games finished since the
        // last call are included; the filter selection is kept.
        buildStats();
        buildHistoryList();
        tabBar.activateIndex(0);
        showStatsTab();
    }

    private void showStatsTab() {
        title.setText(TranslationManager.translate("aiStatsTitle"));
        statsPane.setVisible(true);
        historyTab.setVisible(false);
    }

    private void showHistoryTab() {
        title.setText(TranslationManager.translate("aiHistoryTitle"));
        statsPane.setVisible(false);
        historyTab.setVisible(true);
    }

    /**
     * Sums played and won over levels 0..3 for the total row, but takes the highest single-level
     * streak as the total streak rather than adding streaks.
     */
    private void buildStats() {
        final SchnopsnSettingsData sd = SchnopsnSettingsData.getInstance();
        statsTable = new Table();
        statsTable.setWidth(listWidth);
        statsTable.top();

        // Size the rows to the available view height. Rows shrink a little on
        // small screens; the header stays proportionally bigger via HEAD_FACTOR,
        // the Gesamt row adds TOTAL_PAD on top.
        final float avail = statsPane.getHeight() - TOTAL_PAD - 4;
        // 6.35 is the table height in row units: header 1.35 + four level rows + one total row.
        // With avail = 500, rowH = min(96, 78.7) = 78.7 and headH = 106.3, so the table fills 500
        // exactly; with avail = 700 the rows stay at 96 and space is left below.
        final float rowH = Math.min(ROW_H, avail / 6.35f);
        final float headH = rowH * HEAD_FACTOR;

        statsTable.add(buildStatsHeaderRow(headH)).size(listWidth, headH).row();

        int totPlayed = 0, totWon = 0, totStreak = 0;
        for (int level = 0; level < 4; level++) {
            final int played = sd.getAiStatPlayed(level);
            final int won = sd.getAiStatWon(level);
            final int streak = sd.getAiStatLongestWinStreak(level);
            totPlayed += played;
            totWon += won;
            if (streak > totStreak) totStreak = streak;
            // The last argument draws a separator under levels 0..2 only; level 3 is followed by
            // the total row, which has its own background.
            statsTable.add(buildStatsRow(level, aiName(level), played, won, streak, false, rowH, 0, level < 3))
                    .size(listWidth, rowH).row();
        }
        // The total row passes FILTER_ALL as its level, but with total true no face image is
        // looked up; its cell is TOTAL_PAD taller so the gap sits above its background.
        statsTable.add(buildStatsRow(FILTER_ALL, TranslationManager.translate("aiStatsTotal"),
                totPlayed, totWon, totStreak, true, rowH, TOTAL_PAD, false)).size(listWidth, rowH + TOTAL_PAD).row();

        statsPane.setWidget(statsTable);
        // Pre-layout so setScrollY below doesn't clamp against a 0 pref height.
        SchnopsnActor.layoutTable(statsTable, false, statsPane);
        statsPane.setScrollY(0);
    }

    /**
     * Captions use the same four column slots as the values in buildStatsRow, 8 units narrower and
     * wrapping, so long translations break into lines instead of spilling into the next column.
     */
    private SchnopsnActor buildStatsHeaderRow(float headH) {
        final SchnopsnActor row = new SchnopsnActor(gameDelegate);
        row.setSize(listWidth, headH);
        row.setTransform(false);

        final Image bg = getAssetManager().getBoxRect(listWidth, headH, Globals.C_TRANSPARENT_MEDIUM);
        bg.setPosition(listWidth / 2, headH / 2, Align.center);
        row.addActor(bg);

        final String[] heads = {
                TranslationManager.translate("txtGamesPlayed"),
                TranslationManager.translate("txtGamesWon"),
                TranslationManager.translate("txtExtStatWinRate"),
                TranslationManager.translate("txtExtStatWinStreak")
        };
        for (int i = 0; i < heads.length; i++) {
            final SchnopsnLabel l = getAssetManager().getVerySmallLabelWhite();
            l.setSize(columnWidth() - 8, headH);
            l.setAlignment(Align.center);
            l.setWrap(true);
            l.setText(heads[i]);
            l.setPosition(columnCenter(i), headH / 2, Align.center);
            row.addActor(l);
        }
        return row;
    }

    private SchnopsnActor buildStatsRow(int level, String name, int played, int won, int streak, boolean total,
                                        float rowH, float topGap, boolean separator) {
        // The row is rowH tall; topGap extra sits above it (row aligned bottom).
        final SchnopsnActor row = new SchnopsnActor(gameDelegate);
        // The height includes topGap, but every child is placed within the bottom rowH, so the
        // extra gap stays empty above the content.
        row.setSize(listWidth, rowH + topGap);
        row.setTransform(false);

        if (total) {
            final Image bg = getAssetManager().getBoxRect(listWidth, rowH, Globals.C_TRANSPARENT_WHITE);
            bg.setPosition(listWidth / 2, rowH / 2, Align.center);
            row.addActor(bg);
        }

        if (separator) {
            // Thin transparent line at the bottom of the row.
            final Image line = getAssetManager().getBoxRect(listWidth, SEP_H, Globals.C_TRANSPARENT_MEDIUM);
            line.setPosition(listWidth / 2, 0, Align.bottom);
            row.addActor(line);
        }

        // Player difficulty face (not the yellow plate button) + name.
        float textX = 24;
        // The face is scaled to 72% of the row height and the name starts 16 units to its right;
        // rowH 96 gives a 69.1 face and textX 105.1. The total row keeps textX at 24.
        if (!total) {
            final Image face = getAssetManager().getImage(aiImagePath(level));
            final float s = rowH * 0.72f;
            face.setSize(s, s);
            face.setPosition(20, rowH / 2, Align.left);
            row.addActor(face);
            textX = 20 + s + 16;
        }
        final SchnopsnLabel nameLabel = getAssetManager().getSmallLabel(Globals.C_VERY_DARK);
        nameLabel.setDrawDirect(true);
        // The name label ends 10 units before the first numeric column: with listWidth 1280 and
        // textX 105.1 it is 358.4 - 105.1 - 10 = 243.3 wide.
        nameLabel.setSize(nameWidth() - textX - 10, rowH);
        nameLabel.setAlignment(Align.left);
        nameLabel.setText(name);
        nameLabel.setPosition(textX, rowH / 2, Align.left);
        row.addActor(nameLabel);

        // The order must match the header captions: played, won, win rate, longest streak.
        final String[] values = {
                "" + played,
                "" + won,
                winRate(played, won),
                "" + streak
        };
        for (int i = 0; i < values.length; i++) {
            final SchnopsnLabel l = getAssetManager().getSmallLabel(Globals.C_VERY_DARK);
            l.setDrawDirect(true);
            l.setSize(columnWidth(), rowH);
            l.setAlignment(Align.center);
            l.setText(values[i]);
            l.setPosition(columnCenter(i), rowH / 2, Align.center);
            row.addActor(l);
        }
        return row;
    }

    /** Width of the name column (28% of the list width). */
    private float nameWidth() {
        return listWidth * 0.28f;
    }

    /** Width of one of the four numeric columns. */
    private float columnWidth() {
        // The remaining 72% is split evenly: with listWidth 1280, nameWidth is 358.4 and each
        // column is 230.4.
        return (listWidth - nameWidth()) / 4f;
    }

    /** Center-x of numeric column {@code index}. */
    private float columnCenter(int index) {
        // Each column is centred half a column into its slot; with listWidth 1280, index 0 lands
        // at 473.6 and index 3 at 1164.8.
        return nameWidth() + columnWidth() * (index + 0.5f);
    }

    private static String winRate(int played, int won) {
        // A dash for zero or negative played avoids dividing by zero.
        if (played <= 0) return "-";
        // Locale.US fixes the decimal point whatever the device locale; 3 won out of 7 played
        // gives 42.857, shown as 42.9%.
        return String.format(Locale.US, "%.1f", 100f * won / played) + "%";
    }

    // ----- filter ---------------------------------------------------------------

    private void buildFilterRow(float headerHeight) {
        // Scale the plates uniformly to the cell width, capped in height.
        final float bh = Math.min(106f,
                (listWidth / filterButtons.length - 10) * PLATE_H / PLATE_W);
        // bh above is the plate height capped at 106, and bw restores the PLATE_W:PLATE_H ratio;
        // with listWidth 1280 the uncapped height is (256 - 10) * 119 / 267 = 109.6, so bh = 106
        // and bw = 237.8.
        final float bw = bh * PLATE_W / PLATE_H;
        final float y = headerHeight - 65;
        for (int i = 0; i < filterButtons.length; i++) {
            // Button index 0 is the all filter and index i maps to AI level i - 1, the same
            // mapping updateFilterButtons uses; the final level is captured by the click listener.
            final int level = (i == 0) ? FILTER_ALL : i - 1;
            Button b;
            if (level == FILTER_ALL) {
                b = getAssetManager().getTextButton(TranslationManager.translate("aiHistoryFilterAll"),
                        "png/ui/button_21_v2_up", "png/ui/button_21_v2_down", "png/ui/button_21_v2_down",
                        Globals.F_SMALL_BUTTON);
            } else {
                final String plate = aiButtonBase(level);
                b = getAssetManager().getButton(plate + "_up", plate + "_down", plate + "_down");
            }
            b.setSize(bw, bh);
            b.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    setFilter(level);
                }
            });
            // These are the centres of five equal cells across the list: with listWidth 1280 the x
            // values are 128, 384, 640, 896 and 1152.
            b.setPosition(listWidth / (filterButtons.length * 2f) * (2 * i + 1), y, Align.center);
            historyTab.addActor(b);
            filterButtons[i] = b;
        }
        // Marks the starting filter value, FILTER_ALL, as checked.
        updateFilterButtons();
    }

    private void setFilter(int level) {
        // A scene2d Button toggles its checked state on each click, so clicking the active filter
        // would uncheck it; running updateFilterButtons restores it without rebuilding the list.
        if (filter == level) {
            updateFilterButtons();
            return;
        }
        filter = level;
        updateFilterButtons();
        buildHistoryList();
    }

    /** Keeps the selected filter's plate button checked (pressed look). */
    private void updateFilterButtons() {
        for (int i = 0; i < filterButtons.length; i++) {
            final int level = (i == 0) ? FILTER_ALL : i - 1;
            if (filterButtons[i] != null) {
                filterButtons[i].setChecked(level == filter);
            }
        }
    }

    /**
     * Copies the store's entries in their stored order, drops those whose level differs from the
     * filter, and builds one fixed ROW_H row for each remaining entry.
     */
    private void buildHistoryList() {
        final List<AiGameHistoryStore.Entry> all = AiGameHistoryStore.getInstance().list();

        // Apply the difficulty filter (FILTER_ALL = no filtering).
        final List<AiGameHistoryStore.Entry> entries = new ArrayList<AiGameHistoryStore.Entry>();
        for (final AiGameHistoryStore.Entry e : all) {
            if (filter != FILTER_ALL && e.getAiLevel() != filter) continue;
            entries.add(e);
        }

        listTable = new Table();
        listTable.setWidth(listWidth);
        listTable.top();

        for (final AiGameHistoryStore.Entry e : entries) {
            listTable.add(buildRow(e)).size(listWidth, ROW_H).row();
        }

        // When a filter is set, the empty text names the selected AI, so it reports no games
        // against that level rather than no games at all.
        empty.setText(filter == FILTER_ALL
                ? TranslationManager.translate("aiHistoryEmpty")
                : TranslationManager.translate("aiHistoryEmptyFiltered", aiName(filter)));
        empty.setVisible(entries.isEmpty());

        historyPane.setWidget(listTable);
        // Pre-layout so setScrollY below doesn't clamp against a 0 pref height.
        SchnopsnActor.layoutTable(listTable, false, historyPane);
        historyPane.setScrollY(0);
    }

    private SchnopsnActor buildRow(final AiGameHistoryStore.Entry e) {
        final SchnopsnActor row = new SchnopsnActor(gameDelegate);
        row.setSize(listWidth, ROW_H);
        row.setTransform(false);

        // Thin transparent line at the row's bottom.
        final Image line = getAssetManager().getBoxRect(listWidth, SEP_H, Globals.C_TRANSPARENT_MEDIUM);
        line.setPosition(listWidth / 2, 0, Align.bottom);
        row.addActor(line);

        final SchnopsnLabel date = getAssetManager().getSmallLabel(Globals.C_VERY_DARK);
        date.setDrawDirect(true);
        // Columns are fractions of listWidth: the date starts at x 24, the name at 36%, the score
        // at 70% with an 18% width, and the replay button is right-aligned 24 units from the edge.
        date.setSize(listWidth * 0.32f, ROW_H);
        date.setAlignment(Align.left);
        date.setText(formatDate(e.getTimestampMs()));
        date.setPosition(24, ROW_H / 2, Align.left);
        row.addActor(date);

        final SchnopsnLabel name = getAssetManager().getSmallLabel(Globals.C_VERY_DARK);
        name.setDrawDirect(true);
        name.setSize(listWidth * 0.30f, ROW_H);
        name.setAlignment(Align.left);
        name.setText(aiName(e.getAiLevel()));
        name.setPosition(listWidth * 0.36f, ROW_H / 2, Align.left);
        row.addActor(name);

        // Green when the entry is marked won, red otherwise; the score reads own points first.
        final SchnopsnLabel result = getAssetManager().getSmallLabel(e.isWon() ? Globals.C_GREEN : Globals.C_RED);
        result.setDrawDirect(true);
        result.setSize(listWidth * 0.18f, ROW_H);
        result.setAlignment(Align.center);
        result.setText(e.getMyScore() + " : " + e.getOppScore());
        result.setPosition(listWidth * 0.70f, ROW_H / 2, Align.left);
        row.addActor(result);

        final Button replay = getAssetManager().getButton("png/ui/button_small_replay_up",
                "png/ui/button_small_replay_down");
        // Cap the replay button height, keeping its aspect ratio.
        final float bh = Math.min(replay.getHeight(), 78.72f);
        // The width is scaled by the same factor as the height: a 150 x 100 texture becomes 118.08
        // x 78.72, while a 100 x 60 texture keeps its size. The height check avoids dividing by
        // zero.
        final float bw = replay.getHeight() > 0 ? bh / replay.getHeight() * replay.getWidth() : replay.getWidth();
        replay.setSize(bw, bh);
        replay.setPosition(listWidth - 24, ROW_H / 2, Align.right);
        replay.addListener(getAssetManager().getButtonSoundClickListener());
        replay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                startReplay(e);
            }
        });
        row.addActor(replay);

        return row;
    }

    /**
     * Wraps the stored entry in the JSON shape that XMPPFinishedBummerl is built from, with the AI
     * as a non-human opponent and the local player at index 0, then closes the box and starts the
     * replay. Any failure is only logged, and the box stays open if it happens before fadeOut.
     */
    private void startReplay(AiGameHistoryStore.Entry e) {
        try {
            // With no recorded game history there is nothing to replay, so the click is ignored
            // and the box stays open.
            if (e.getGamehist().isEmpty()) return;

            final JSONObject opp = new JSONObject();
            opp.put("name", aiName(e.getAiLevel()));
            opp.put("human", false);

            final JSONObject ob = new JSONObject();
            ob.put("opponent", opp);
            ob.put("gamehist", e.getGamehist());
            ob.put("myIndex", 0L);
            ob.put("myPoints", (long) e.getMyScore());
            ob.put("oppPoints", (long) e.getOppScore());
            ob.put("dateLong", e.getTimestampMs());

            final XMPPFinishedBummerl bum = new XMPPFinishedBummerl(ob);
            XMPPUser me = MessageReceiver.getInstance().getMyUser();
            // When MessageReceiver has no user, a new empty XMPPUser is passed instead, so the
            // replay does not depend on being logged in.
            if (me == null) me = new XMPPUser();

            // The box fades out first; if menuScreenDelegate is null, the box just closes and no
            // replay starts.
            fadeOut();
            if (menuScreenDelegate != null) {
                menuScreenDelegate.startReplayGame(bum, me, 7L);
            }
        } catch (Throwable t) {
            SchnopsnLog.v("AiHistoryBox: could not start replay: " + t);
        }
    }

    // ----- helpers --------------------------------------------------------------

    private static String formatDate(long ts) {
        try {
            // The pattern prints day.month. then hour:minute in the default locale and time zone;
            // any formatting error yields an empty date label.
            return new SimpleDateFormat("dd.MM. HH:mm").format(new Date(ts));
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Any level other than AI_EASY, AI_MEDIUM and AI_MAX falls through to aiMediumHard, so the
     * remaining level and any unexpected value share that name.
     */
    private static String aiName(int level) {
        if (level == SchnopsnSettingsData.AI_EASY) return SchnopsnSettingsData.aiEasyName;
        if (level == SchnopsnSettingsData.AI_MEDIUM) return SchnopsnSettingsData.aiMediumName;
        if (level == SchnopsnSettingsData.AI_MAX) return SchnopsnSettingsData.aiMaxName;
        return SchnopsnSettingsData.aiMediumHard;
    }

    /**
     * Same level mapping and fallback as aiName, here selecting the filter plate textures.
     */
    private static String aiButtonBase(int level) {
        if (level == SchnopsnSettingsData.AI_EASY) return "png/ui/button_aifilter_coco";
        if (level == SchnopsnSettingsData.AI_MEDIUM) return "png/ui/button_aifilter_mundl";
        if (level == SchnopsnSettingsData.AI_MAX) return "png/ui/button_aifilter_neuron";
        return "png/ui/button_aifilter_einstein";
    }

    /** Difficulty face image, base path without resolution. */
    private static String aiImagePath(int level) {
        // Same mapping and fallback for unlisted levels as aiName and aiButtonBase.
        if (level == SchnopsnSettingsData.AI_EASY) return "png/ui/ai_coco";
        if (level == SchnopsnSettingsData.AI_MEDIUM) return "png/ui/ai_edmund";
        if (level == SchnopsnSettingsData.AI_MAX) return "png/ui/ai_skynet";
        return "png/ui/ai_albert";
    }
}

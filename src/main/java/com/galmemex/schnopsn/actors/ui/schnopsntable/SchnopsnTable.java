/*
 * Builds a scene2d table of rows whose cells are laid out by a list of keyed header columns, each
 * taking a fraction of the table width. Callers define columns with addColumn, add
 * SchnopsnTableRow objects with addRow, then call addHeading and renderRows. renderRows hands
 * LazyTable a factory per row, and renderRow builds a row by looking up each column key in the
 * row's cell maps. Sortable headings get cached arrow images whose clicks, like the title's, call
 * sortTableData, which reorders the rows list and rebuilds the whole table. The sort direction per
 * column lives in sortOrders and flips after each sort.
 */
package com.galmemex.schnopsn.actors.ui.schnopsntable;

import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.Achievement;
import com.galmemex.schnopsn.actors.ui.AchievementSet;
import com.galmemex.schnopsn.actors.ui.Badge;
import com.galmemex.schnopsn.actors.ui.Info;
import com.galmemex.schnopsn.actors.ui.LazyTable;
import com.galmemex.schnopsn.actors.ui.MenuScreenDelegate;
import com.galmemex.schnopsn.actors.ui.ProfileImage;
import com.galmemex.schnopsn.actors.ui.ProfileImageListener;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.actors.ui.TeamImage;
import com.galmemex.schnopsn.actors.ui.TeamImageListener;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchnopsnTable extends LazyTable {

    /**
     * Subtracted from getWidth() for both the heading and the rows; at 0 they span the full table
     * width.
     */
    private float padElement = 0;

    protected GameDelegate gameDelegate;
    protected MenuScreenDelegate menuScreenDelegate;
    /**
     * Next sort direction per column key, passed to the sorter as its order flag; an absent key
     * counts as false. sortTableData flips the stored value after each sort, and makeSortOrder
     * presets it.
     */
    private Map<String, Boolean> sortOrders = new HashMap<>();
    /**
     * Height of the heading and of every row; a change only affects rows and headings drawn
     * afterwards, since the value is read when they are built.
     */
    float rowHeight = Globals.BAR_HEIGHT;
    private ProfileImageListener profileImageListener;
    TeamImageListener teamImageListener;
    /**
     * The list order is the left-to-right order of the cells, and each column's key indexes the
     * row's cell maps.
     */
    List<SchnopsnTableHeaderColumn> schnopsnTableColumns = new ArrayList<>();
    List<SchnopsnTableRow> rows = new ArrayList<>();

    /**
     * Linear search returning the first column whose key equals s, or null when none does;
     * sortTableData uses the null to skip sorting.
     */
    public SchnopsnTableHeaderColumn findColumn(String s) {
        for (SchnopsnTableHeaderColumn col : schnopsnTableColumns) {
            if (col.getKey().equals(s)) return col;
        }
        return null;
    }

    public SchnopsnTable(GameDelegate del) {
        gameDelegate = del;
    }

    /**
     * The fraction is of the table width minus padElement and is used as given, without
     * normalizing; e.g. with width 800 a 0.25 column gets a 200-wide cell.
     */
    public SchnopsnTableHeaderColumn addColumn(String name, String key, float fraction) {
        SchnopsnTableHeaderColumn col = new SchnopsnTableHeaderColumn();
        col.setTitle(name);
        col.setKey(key);
        col.setWithFraction(fraction);
        schnopsnTableColumns.add(col);
        return col;
    }

    /**
     * Alignment (an Align constant) and text size here only style the heading label; text cells
     * take theirs from the row format.
     */
    public SchnopsnTableHeaderColumn addColumn(String name, String key, float fraction, int align, String textSize) {
        SchnopsnTableHeaderColumn col = new SchnopsnTableHeaderColumn();
        col.setTitle(name);
        col.setKey(key);
        col.setWithFraction(fraction);
        col.setAlign(align);
        col.setTextSize(textSize);
        schnopsnTableColumns.add(col);
        return col;
    }

    /**
     * Adds the heading as its own table row; sortTableData calls this right after clear() so the
     * heading sits above the rows.
     */
    public void addHeading() {
        add(Info.getTableWithBackground(drawHeading(), gameDelegate)).row();
    }

    /**
     * Replaces this table's columns with clones of t's, so the two tables never share arrow images
     * or the sort listeners attached to them.
     */
    public void copyColumns(SchnopsnTable t) {
        schnopsnTableColumns.clear();
        for (SchnopsnTableHeaderColumn col : t.schnopsnTableColumns) {
            schnopsnTableColumns.add(col.clone());
        }
    }

    /**
     * The bounds -1 and Integer.MAX_VALUE put every row index inside the range, so all rows are
     * rendered.
     */
    public void renderRows() {
        renderRows(-1, Integer.MAX_VALUE);
    }

    /**
     * Builds one row as a group holding a centered inner table of cells plus a 2-pixel line. For
     * each column the key is looked up in the row's maps and the first non-null entry wins, in
     * this order: actor, profile, achievement, badge, image, button, team; otherwise the string
     * map is used. The row is stored as the group's user object so released() can find it.
     */
    public SchnopsnActor renderRow(SchnopsnTableRow r) {
        SchnopsnActor group = new SchnopsnActor(gameDelegate);
        group.setUserObject(r);
        group.setSize(getWidth() - padElement, rowHeight);
        Table table = new Table();
        table.setSize(group.getWidth(), rowHeight);
        float w = table.getWidth();
        for (SchnopsnTableHeaderColumn c : schnopsnTableColumns) {
            XMPPUser uProfile = r.getProfileColumns().get(c.getKey());
            XMPPUser uBadge = r.getBadgeColumns().get(c.getKey());
            SchnopsnTableTapListener list = r.getListeners().get(c.getKey());
            XMPPUser uArch = r.getAchievementColumns().get(c.getKey());
            Image imge = r.getImageColumns().get(c.getKey());
            Team team = r.getTeamColumns().get(c.getKey());
            Button btn = r.getButtonColumns().get(c.getKey());
            Actor actorCell = r.getActorColumns().get(c.getKey());
            SchnopsnTableRowFormat rf = r.getRowFormat().get(c.getKey());
            // Columns with no format entry get a fresh default format rather than null.
            if (rf == null) rf = new SchnopsnTableRowFormat();

            if (actorCell != null) {
                // Row-supplied actors are added as they are, so that same instance moves into this
                // table; released() detaches it again.
                table.add(actorCell).size(w * c.getWithFraction(), rowHeight).fill();
            } else if (uProfile != null) {
                ProfileImage profileImage = new ProfileImage(gameDelegate, profileImageListener, (int) (w * 0.05f),
                    "SchnopsnTable.Profile");
                if (rf.isSmallProfile()) {
                    profileImage.initNameLabelVerySmall();
                } else {
                    profileImage.initNameLabelSmall(rf.getLabelColor());
                }
                profileImage.update(uProfile);
                profileImage.cutLongLabel();
                table.add(profileImage).padLeft(w * 0.01f);
                // The label takes the column fraction minus 0.07: e.g. fraction 0.3 on width 1000
                // gives a 230-wide label, and the remaining 70 holds the two 10-wide left pads and
                // the image built with size argument w * 0.05 (50).
                table.add(profileImage.getLabel()).size(w * (c.getWithFraction() - 0.07f), rowHeight).fillX().left()
                    .padLeft(w * 0.01f);
            } else if (uArch != null) {
                AchievementSet achievementSet = new AchievementSet(Achievement.TINY, gameDelegate, menuScreenDelegate);
                achievementSet.update(uArch);
                // Width of fraction minus 0.005 plus a 0.005 left pad adds back up to exactly the
                // column's share.
                table.add(achievementSet).size(w * (c.getWithFraction() - 0.005f), rowHeight).padLeft(w * 0.005f);
            } else if (uBadge != null) {
                Table subTable = new Table();
                // Badges with arguments 2 and 1 are always shown; the one with 0 only when the
                // format asks for an extended badge.
                subTable.add(new Badge(gameDelegate, 2, uBadge)).pad(10);
                subTable.add(new Badge(gameDelegate, 1, uBadge)).pad(10);
                if (rf.isExtendedBadge()) {
                    subTable.add(new Badge(gameDelegate, 0, uBadge)).pad(10);
                }
                table.add(subTable).size(w * c.getWithFraction(), rowHeight);
            } else if (imge != null) {
                Table subTable = new Table();
                // An image with no width or height set falls back to its preferred size.
                float iw = imge.getWidth() > 0 ? imge.getWidth() : imge.getPrefWidth();
                float ih = imge.getHeight() > 0 ? imge.getHeight() : imge.getPrefHeight();
                subTable.add(imge).size(iw, ih).pad(2);
                // size with a single argument sets both width and height, so this cell is a square
                // as wide as the column.
                table.add(subTable).size(w * c.getWithFraction());
            } else if (btn != null) {
                float wi = btn.getWidth();
                float he = btn.getHeight();
                // Buttons taller than 88% of the row shrink and keep their aspect ratio: with
                // rowHeight 100, a 200x150 button becomes 88 high and 200 * 88 / 150 ≈ 117 wide.
                if (he > rowHeight * 0.88f) {
                    float oldhe = he;
                    he = rowHeight * 0.88f;
                    wi = (he / oldhe) * wi;
                }
                // Leftover column width and row height are split equally on both sides to center
                // the button; e.g. a 117-wide button in a 300-wide column gets about 91.5 on each
                // side.
                float pad = (c.getWithFraction() * w) - wi;
                float padY = rowHeight - he;
                table.add(btn)
                    .size(wi, Math.min(he, rowHeight))
                    .padLeft(pad / 2)
                    .padRight(pad / 2)
                    .padTop(padY / 2)
                    .padBottom(padY / 2);
            } else if (team != null) {
                // Each custom format value overrides its default: image 6% of the width, name the
                // column fraction minus 0.07, label left pad 0.
                float teamImageWidthFraction = rf.getCustomTeamImageWidthFraction() != null
                    ? rf.getCustomTeamImageWidthFraction()
                    : 0.06f;

                float teamNameWidthFraction = rf.getCustomTeamNameWidthFraction() != null
                    ? rf.getCustomTeamNameWidthFraction()
                    : c.getWithFraction() - 0.07f;

                String labelSize = rf.getCustomTeamLabelSize();

                float labelPaddingLeft = rf.getCustomTeamLabelPaddingLeft() != null
                    ? rf.getCustomTeamLabelPaddingLeft()
                    : 0;

                TeamImage image = new TeamImage(gameDelegate, 100f, 100f, teamImageListener);
                image.setNameLimit(24);
                image.update(team);
                table.add(image).size(w * teamImageWidthFraction, rowHeight - 20).padLeft(w * 0.01f);

                // Label font in priority order: a custom label size (with an optional font scale),
                // then the very small style for small-profile rows, else the shadowed small font.
                SchnopsnLabel teamLabel;
                if (labelSize != null) {
                    teamLabel = gameDelegate.getAssetManager().getAlignLabel(team.getTeamName(), Align.left, labelSize,
                        rf.getLabelColor());
                    if (rf.getCustomTeamLabelFontScale() != null) {
                        teamLabel.fontScaleWithRatio(rf.getCustomTeamLabelFontScale());
                    }
                } else if (rf.isSmallProfile()) {
                    teamLabel = gameDelegate.getAssetManager().getVerySmallAlignLabel(team.getTeamName(), Align.left);
                } else {
                    teamLabel = gameDelegate.getAssetManager()
                        .getAlignLabel(team.getTeamName(), Align.left, Globals.F_SMALL_SHADOW,
                            rf.getLabelColor());
                }

                table.add(teamLabel)
                    .size(w * teamNameWidthFraction, rowHeight)
                    .padLeft(labelPaddingLeft);
            } else {
                // A missing string shows as an empty label instead of failing.
                String s = r.getStringColumns().get(c.getKey());
                if (s == null) s = "";

                SchnopsnLabel lbl = gameDelegate.getAssetManager().getAlignLabel(s, rf.getAlign(), rf.getTextSize(), rf.getLabelColor());

                // Enable text wrapping for selected columns
                boolean wrapCell = "challenge".equals(c.getKey()) ||
                    "event".equals(c.getKey()) ||
                    rf.isWrap();
                // Wrapping needs a fixed label width; 92% of the cell leaves a margin (184 of a
                // 200-wide cell), and ellipsis is turned off so wrapped text is not cut short.
                if (wrapCell) {
                    lbl.setWrap(true);
                    lbl.setEllipsis(false);
                    // Set label width to allow wrapping
                    float cellWidth = w * c.getWithFraction();
                    lbl.setWidth(cellWidth * 0.92f);
                }

                // Per-cell tap listeners attach only to text cells; other cell kinds ignore the
                // listener map. They also never fire when the row has a row listener, because the
                // inner table is then made untouchable.
                if (list != null) {
                    lbl.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            super.clicked(event, x, y);
                            list.onClicked(r);
                        }
                    });
                }

                // Check if we should show a nine-patch background
                if (rf.isShowNinePatchBackground() && s != null && !s.isEmpty()) {
                    SchnopsnActor container = new SchnopsnActor(gameDelegate);
                    float cellWidth = w * c.getWithFraction();
                    container.setSize(cellWidth, rowHeight);

                    // Calculate text size for background - ensure validity
                    lbl.invalidate();
                    // A fresh layout makes the glyph layout reflect the current text before its
                    // width is read.
                    lbl.validate();
                    float textWidth = lbl.getGlyphLayout().width;
                    float paddingX = rf.getNinePatchPadding();
                    // Background width is text width plus padding on both sides, raised to at
                    // least max(60, 70% of cell), then capped at cell width minus 4, so the cap
                    // wins when they clash. Example: cell 200, text 50, padding 10 gives 70,
                    // raised to 140.
                    float bgWidth = textWidth + (paddingX * 2);
                    // Set minimum width (at least 60 or 70% of cell width - whichever is larger)
                    float minWidth = Math.max(60, cellWidth * 0.7f);
                    bgWidth = Math.max(bgWidth, minWidth);
                    bgWidth = Math.min(bgWidth, cellWidth - 4); // Leave small margin on sides
                    // Consistent height for backgrounds - use full row height minus small padding
                    float bgHeight = rowHeight - 8;

                    // Add nine-patch background centered in container
                    Image bgImage = createNinePatchImage(rf, bgWidth, bgHeight);
                    // A null background (no path, missing region or failed NinePatch) leaves only
                    // the label in the container.
                    if (bgImage != null) {
                        // Centering offsets: a 140-wide background in a 200 cell starts at 30, and
                        // the height of rowHeight - 8 leaves 4 above and below.
                        float bgX = (cellWidth - bgWidth) / 2;
                        float bgY = (rowHeight - bgHeight) / 2;
                        bgImage.setPosition(bgX, bgY);
                        bgImage.getColor().a = 0.8f;
                        container.addActor(bgImage);
                    }

                    // Add label above background
                    lbl.setSize(cellWidth, rowHeight);
                    lbl.setPosition(0, 0);
                    // The label covers the whole cell and centers its text, so the text sits over
                    // the centered background whatever alignment the format gave.
                    lbl.setAlignment(Align.center);
                    container.addActor(lbl);

                    table.add(container).size(cellWidth, rowHeight);
                } else if (wrapCell) {
                    // Wrapped cells fill their cell
                    table.add(lbl).size(w * c.getWithFraction(), rowHeight).fill();
                } else {
                    table.add(lbl).size(w * c.getWithFraction(), rowHeight);
                }
            }
        }
        group.addActor(table);
        table.setPosition(group.getWidth() / 2, group.getHeight() / 2, Align.center);
        Image line = gameDelegate.getAssetManager().getBoxRect(group.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);
        group.addActor(line);
        SchnopsnTableTapListener rowList = r.getRowListener();
        if (rowList != null) {
            // With a row listener, the inner table and all its cells stop receiving touches and
            // the whole group becomes the hit target, so a tap anywhere in the row plays the
            // button sound and then calls the listener with this row.
            table.setTouchable(Touchable.disabled);
            group.setTouchable(Touchable.enabled);

            group.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    gameDelegate.getAssetManager().playSound("sounds/button_press.mp3", 1.0f, false);
                    rowList.onClicked(r);
                }
            });
        }
        return group;
    }

    /**
     * Makes a heading widget sort by field when clicked, and returns it for chaining.
     */
    Widget labelListener(Widget in, String field) {

        in.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                sortTableData(field);
            }
        });
        return in;
    }

    /**
     * Sorts rows by field in the direction stored for it (false when none), using the column's
     * comparator when it has one and its sortType otherwise, then clears and rebuilds heading and
     * rows. An unknown field skips sorting but still rebuilds the table and still flips the stored
     * direction.
     */
    public void sortTableData(String field) {

        Boolean sortOrder = sortOrders.get(field);
        if (sortOrder == null) sortOrder = false;

        SchnopsnLog.v("Tablesort " + field + " by " + sortOrder);
        SchnopsnTableHeaderColumn col = findColumn(field);
        if (col != null) {
            if (col.getSortComparator() != null) {
                SchnopsnTableRowSorter.sortRows(rows, field, col.getSortComparator(), sortOrder);
            } else {
                SchnopsnTableRowSorter.sortRows(rows, field, col.sortType, sortOrder);
            }
        }
        clear();
        addHeading();
        renderRows();
        // This must follow addHeading, since drawHeading resets both arrows to visible at 0.55
        // scale; afterwards only the arrow for the direction used shows, at full scale.
        if (col != null && col.getImgUp() != null && col.getImgDown() != null) {
            col.getImgUp().setVisible(sortOrder);
            col.getImgDown().setVisible(!sortOrder);
            col.getImgDown().setScale(1);
            col.getImgUp().setScale(1);
        }
        // Stores the opposite direction so the next click on this column reverses the order.
        sortOrders.put(field, !sortOrder);
    }

    /**
     * LazyTable hook: for row groups built by renderRow, detaches the actor, image and button
     * instances the row owns, so they are not left inside the released group and can be placed
     * again when the row is rebuilt.
     */
    @Override
    protected void released(Actor actor) {
        if (!(actor.getUserObject() instanceof SchnopsnTableRow)) {
            return;
        }
        SchnopsnTableRow row = (SchnopsnTableRow) actor.getUserObject();
        for (Actor cell : row.getActorColumns().values()) {
            cell.remove();
        }
        for (Image cell : row.getImageColumns().values()) {
            cell.remove();
        }
        for (Button cell : row.getButtonColumns().values()) {
            cell.remove();
        }
    }

    /**
     * Renders rows whose index lies in the half-open range [from, to); e.g. (10, 20) renders rows
     * 10 to 19. Each goes into addLazy with its final size and a factory calling renderRow, then
     * the table row is ended.
     */
    public void renderRows(int from, int to) {
        int i = 0;
        for (SchnopsnTableRow r : rows) {
            if (i >= from && i < to) {
                addLazy(getWidth() - padElement, rowHeight, r, () -> renderRow(r)).row();
            }
            i++;
        }
    }

    /**
     * Drops columns, rows and all child actors; clearRows only empties the rows list and leaves
     * rendered actors in place.
     */
    public void clearTable() {
        schnopsnTableColumns.clear();
        rows.clear();
        this.clear();
    }

    public void clearRows() {
        rows.clear();
    }

    public boolean isEmpty() {
        if (rows == null) return true;

        return rows.size() == 0;
    }

    /**
     * Builds the heading: one title label per column and, for sortable columns, a stacked pair of
     * arrows. A sortable title is 21 narrower, matching the 15-wide arrows plus their 4 right and
     * 2 left pads, so the column keeps its share.
     */
    private Table drawHeading() {
        SchnopsnAssetManager am = gameDelegate.getAssetManager();
        Table table = new Table();
        table.setSize(getWidth() - padElement, rowHeight);
        float w = table.getWidth();
        for (SchnopsnTableHeaderColumn col : schnopsnTableColumns) {
            SchnopsnLabel lab = am.getAlignLabel(col.getTitle(), col.getAlign(), col.getTextSize());
            int withMinus = 0;
            if (col.isSortable()) withMinus = 21;
            table.add(lab).size((w * col.getWithFraction()) - withMinus, rowHeight);
            if (col.isSortable() && col.isSortable()) {
                Table img = new Table();
                // Arrows are created once per column and cached on it, so their sort listeners are
                // added only once across redraws, while the title label gets a listener on every
                // draw.
                if (col.getImgUp() == null) {
                    Image up = am.getImage("png/ui/arrow_up");
                    labelListener(up, col.getKey());
                    col.setImgUp(up);
                }
                if (col.getImgDown() == null) {
                    Image down = am.getImage("png/ui/arrow_down");
                    labelListener(down, col.getKey());
                    col.setImgDown(down);
                }
                img.add(col.getImgUp()).size(15, 15).padRight(4).padLeft(2).padBottom(14).row();
                img.add(col.getImgDown()).size(15, 15).padRight(4).padLeft(2).row();
                table.add(img);
                labelListener(lab, col.getKey());
                // Both arrows start small and visible; sortTableData then enlarges and shows only
                // the active one.
                col.getImgDown().setScale(0.55f);
                col.getImgUp().setScale(0.55f);
                col.getImgUp().setVisible(true);
                col.getImgDown().setVisible(true);
            }
        }
        return table;
    }

    public float getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(float rowHeight) {
        this.rowHeight = rowHeight;
    }

    /**
     * Rows only appear once renderRows runs or a sort rebuilds the table.
     */
    public void addRow(SchnopsnTableRow r) {
        rows.add(r);

    }

    public ProfileImageListener getProfileImageListener() {
        return profileImageListener;
    }

    public void setProfileImageListener(ProfileImageListener profileImageListener) {
        this.profileImageListener = profileImageListener;
    }

    public List<SchnopsnTableHeaderColumn> getSchnopsnTableColumns() {
        return schnopsnTableColumns;
    }

    /**
     * Keeps the given list itself, so later addColumn and copyColumns calls change the caller's
     * list too.
     */
    public void setSchnopsnTableColumns(List<SchnopsnTableHeaderColumn> schnopsnTableColumns) {
        this.schnopsnTableColumns = schnopsnTableColumns;
    }

    public MenuScreenDelegate getMenuScreenDelegate() {
        return menuScreenDelegate;
    }

    public void setMenuScreenDelegate(MenuScreenDelegate menuScreenDelegate) {
        this.menuScreenDelegate = menuScreenDelegate;
    }

    public TeamImageListener getTeamImageListener() {
        return teamImageListener;
    }

    public void setTeamImageListener(TeamImageListener teamImageListener) {
        this.teamImageListener = teamImageListener;
    }

    /**
     * Presets the direction the next sortTableData on this column uses; that call then stores the
     * opposite.
     */
    public void makeSortOrder(String column, boolean direction) {
        sortOrders.put(column, direction);
    }

    /**
     * Creates a NinePatch image for the table cell background
     */
    private Image createNinePatchImage(SchnopsnTableRowFormat rf, float width, float height) {
        // Returns null instead of an image when the format names no nine-patch texture.
        if (rf.getNinePatchPath() == null) {
            return null;
        }
        
        try {
            // Get texture and create NinePatch
            TextureRegion region = gameDelegate.getAssetManager().getTextureRegion(rf.getNinePatchPath());
            if (region == null) {
                return null;
            }
            
            // The four insets mark the borders that keep their size while the middle stretches to
            // the requested width and height.
            NinePatch ninePatch = new NinePatch(
                region,
                rf.getNinePatchLeft(),
                rf.getNinePatchRight(),
                rf.getNinePatchTop(),
                rf.getNinePatchBottom()
            );
            
            Image image = new Image(ninePatch);
            image.setSize(width, height);
            return image;
        } catch (Exception e) {
            // If nine-patch creation fails, the label is shown without background
            return null;
        }
    }
}

/*
 * Builds a vertical list of rows inside a scene2d Table, all spanning the width given at
 * construction: centred header rows, zero-height spacer rows, two-column title/info rows and
 * free-standing separation lines. The chained setters only change fields that the add methods read
 * when they build a row, so they must be called before the rows they should affect. Each header,
 * spacer or title/info row is also recorded as an InfoRow in rows, in insertion order, so the
 * index arguments of setInfoText, setTitleIcon, showRow and the getters address rows by that
 * order. When info text changes, updateInfoBackground sizes an optional nine-patch background to
 * the text and moves the info label inside it.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;

import java.util.ArrayList;
import java.util.List;

public class InfoTable extends SchnopsnActor {

    /**
     * Holds the layout cells. rows is the parallel list that index-based lookups use.
     */
    private final Table table;
    private final List<InfoRow> rows;

    public enum LabelStyle {
        BIG_WHITE,
        BIG_BROWN_WHITE_SHADOW,
        MEDIUM_WHITE,
        MEDIUM_BROWN_WHITE_SHADOW,
        SMALL_WHITE,
        SMALL_BROWN_WHITE_SHADOW,
        VERY_SMALL_WHITE,
        BIG_DARK,
        MEDIUM_DARK,
        SMALL_DARK,
        VERY_SMALL_DARK,
    }

    /**
     * Style and alignment defaults. They are read once, when a row is created, so changing them
     * later leaves existing rows as they are.
     */
    private LabelStyle titleLabelStyle = LabelStyle.VERY_SMALL_WHITE;
    private LabelStyle infoLabelStyle = LabelStyle.SMALL_WHITE;
    private LabelStyle headerLabelStyle = LabelStyle.MEDIUM_WHITE;
    private int titleAlignment = Align.left;
    private int infoAlignment = Align.left;

    /**
     * Each column's width is contentWidth times its ratio minus half the column gap. For width
     * 1000 and gap 10 this gives a title width of 395, an info width of 595 and infoX = 405. The
     * two ratios are not checked to add up to 1.
     */
    private float titleWidthRatio = 0.4F;
    private float infoWidthRatio = 0.6F;

    private float rowGap = 5;
    private float columnGap = 10;
    private float rowHeight = 70;
    private float titleRowHeight = 70;

    /**
     * When this is null, info rows get no background. The four margins are the NinePatch stretch
     * borders, in pixels of the texture region.
     */
    private String ninePatchPath = null;
    private int ninePatchLeft = 10;
    private int ninePatchRight = 10;
    private int ninePatchTop = 5;
    private int ninePatchBottom = 5;
    /**
     * The background is the text width plus this padding on each side, and at least four paddings
     * wide.
     */
    private float ninePatchPadding = 5;

    private boolean showSeparationLines = false;
    private float separationLineHeight = 2;
    private Color separationLineColor = Globals.C_TRANSPARENT_MEDIUM;

    private boolean useEllipsis = true;

    /**
     * Set only by the constructor. Every row, header and line uses this width.
     */
    private float contentWidth;

    /**
     * Per-row state kept for index-based updates. Headers have a null infoLabel, and spacer rows
     * have every label null. infoX and infoY keep the label's unshifted position so it can be put
     * back when the background hides.
     */
    private static class InfoRow {
        SchnopsnActor container;
        SchnopsnLabel titleLabel;
        SchnopsnLabel infoLabel;
        Image infoBg;
        Image separationLine;
        boolean visible = true;
        float infoX, infoY;
        int infoAlign;

        InfoRow(SchnopsnActor container, SchnopsnLabel titleLabel, SchnopsnLabel infoLabel, 
                Image infoBg, Image separationLine, float infoX, float infoY) {
            this.container = container;
            this.titleLabel = titleLabel;
            this.infoLabel = infoLabel;
            this.infoBg = infoBg;
            this.separationLine = separationLine;
            this.infoX = infoX;
            this.infoY = infoY;
        }
    }

    /**
     * The table is anchored to the top-left so rows stack downward from the top, in the order they
     * are added.
     */
    public InfoTable(GameDelegate gameDelegate, float width) {
        super(gameDelegate);

        this.contentWidth = width;
        this.rows = new ArrayList<>();

        this.table = new Table();
        this.table.top().left();
        addActor(this.table);
    }

    /**
     * Each setter returns this for chaining and affects only rows added after it.
     */
    public InfoTable setTitleLabelStyle(LabelStyle style) {
        this.titleLabelStyle = style;
        return this;
    }

    public InfoTable setInfoLabelStyle(LabelStyle style) {
        this.infoLabelStyle = style;
        return this;
    }

    public InfoTable setHeaderLabelStyle(LabelStyle style) {
        this.headerLabelStyle = style;
        return this;
    }

    public InfoTable setTitleAlignment(int alignment) {
        this.titleAlignment = alignment;
        return this;
    }

    public InfoTable setInfoAlignment(int alignment) {
        this.infoAlignment = alignment;
        return this;
    }

    public InfoTable setColumnWidthRatios(float titleRatio, float infoRatio) {
        this.titleWidthRatio = titleRatio;
        this.infoWidthRatio = infoRatio;
        return this;
    }

    public InfoTable setRowGap(float gap) {
        this.rowGap = gap;
        return this;
    }

    public InfoTable setColumnGap(float gap) {
        this.columnGap = gap;
        return this;
    }

    public InfoTable setRowHeight(float height) {
        this.rowHeight = height;
        return this;
    }

    public InfoTable setTitleRowHeight(float height) {
        this.titleRowHeight = height;
        return this;
    }

    /**
     * Supplying a path here enables the per-row info background in addRow.
     */
    public InfoTable setInfoBackground(String path, int left, int right, int top, int bottom) {
        this.ninePatchPath = path;
        this.ninePatchLeft = left;
        this.ninePatchRight = right;
        this.ninePatchTop = top;
        this.ninePatchBottom = bottom;
        return this;
    }

    public InfoTable setInfoBackgroundPadding(float padding) {
        this.ninePatchPadding = padding;
        return this;
    }

    /**
     * When enabled, addRow makes each row taller by separationLineHeight and draws the line along
     * the row's bottom edge.
     */
    public InfoTable setShowSeparationLines(boolean show) {
        this.showSeparationLines = show;
        return this;
    }

    public InfoTable setSeparationLineStyle(float height, Color color) {
        this.separationLineHeight = height;
        this.separationLineColor = color;
        return this;
    }

    /**
     * Applies only to title labels. Info labels never get an ellipsis.
     */
    public InfoTable setUseEllipsis(boolean use) {
        this.useEllipsis = use;
        return this;
    }

    /**
     * Adds a full-width header with a translucent box behind a centred label. Its InfoRow has no
     * info label, so setInfoText ignores it and setTitleIcon treats it as centred.
     */
    public InfoTable addTitle(String titleText) {
        SchnopsnActor rowContainer = new SchnopsnActor(gameDelegate);
        rowContainer.setSize(contentWidth, titleRowHeight);

        Image bg = getAssetManager().getBoxRect(contentWidth, titleRowHeight, Globals.C_TRANSPARENT_MEDIUM);
        bg.setPosition(0, 0);
        rowContainer.addActor(bg);

        SchnopsnLabel label = createLabel(headerLabelStyle);
        label.setText(titleText);
        label.setAlignment(Align.center);
        label.setSize(contentWidth, titleRowHeight);
        label.setPosition(0, 0);
        rowContainer.addActor(label);

        InfoRow row = new InfoRow(rowContainer, label, null, null, null, 0, 0);
        rows.add(row);

        table.add(rowContainer).width(contentWidth).height(titleRowHeight).padBottom(rowGap).row();
        return this;
    }

    /**
     * Takes up a row index without drawing anything. No padBottom is added, so it adds no gap
     * either.
     */
    public InfoTable addEmptyTitleRow() {
        SchnopsnActor rowContainer = new SchnopsnActor(gameDelegate);
        rowContainer.setSize(contentWidth, 0);

        InfoRow row = new InfoRow(rowContainer, null, null, null, null, 0, 0);
        rows.add(row);

        table.add(rowContainer).width(contentWidth).height(0).row();
        return this;
    }

    /**
     * With empty info text, no background is shown until setInfoText supplies text.
     */
    public InfoTable addRow(String titleText) {
        return addRow(titleText, "");
    }

    public InfoTable addRow(String titleText, String infoText) {
        SchnopsnActor rowContainer = new SchnopsnActor(gameDelegate);
        // With lines enabled and the defaults, the row is 70 + 2 = 72 high. The line fills y 0–2,
        // and both labels start at y = 2.
        float totalRowHeight = rowHeight + (showSeparationLines ? separationLineHeight : 0);
        rowContainer.setSize(contentWidth, totalRowHeight);

        float titleWidth = (contentWidth * titleWidthRatio) - (columnGap / 2);
        float infoWidth = (contentWidth * infoWidthRatio) - (columnGap / 2);
        float infoX = titleWidth + columnGap;
        float infoY = showSeparationLines ? separationLineHeight : 0;

        SchnopsnLabel titleLabel = createLabel(titleLabelStyle);
        titleLabel.setText(titleText);
        titleLabel.setAlignment(titleAlignment);
        if (useEllipsis) {
            titleLabel.setEllipsis(true);
        }
        titleLabel.setSize(titleWidth, rowHeight);
        titleLabel.setPosition(0, infoY);
        rowContainer.addActor(titleLabel);

        // The background starts 1 wide and hidden at 0.8 alpha. updateInfoBackground later sizes
        // it to the text and shows it.
        Image infoBg = null;
        if (ninePatchPath != null) {
            infoBg = createNinePatchImage(1, rowHeight);
            if (infoBg != null) {
                infoBg.setPosition(infoX, infoY);
                infoBg.getColor().a = 0.8f;
                infoBg.setVisible(false);
                rowContainer.addActor(infoBg);
            }
        }

        SchnopsnLabel infoLabel = createLabel(infoLabelStyle);
        infoLabel.setText(infoText);
        infoLabel.setAlignment(infoAlignment);
        infoLabel.setSize(infoWidth, rowHeight);
        infoLabel.setPosition(infoX, infoY);
        rowContainer.addActor(infoLabel);

        Image separationLine = null;
        if (showSeparationLines) {
            separationLine = getAssetManager().getBoxRect(contentWidth, separationLineHeight, separationLineColor);
            separationLine.setPosition(0, 0);
            rowContainer.addActor(separationLine);
        }

        InfoRow row = new InfoRow(rowContainer, titleLabel, infoLabel, infoBg, separationLine, infoX, infoY);
        row.infoAlign = infoAlignment;
        rows.add(row);

        // The row has to be in the table before the background update, which validates the label
        // to measure its glyph width.
        table.add(rowContainer).width(contentWidth).height(totalRowHeight).padBottom(rowGap).row();

        if (infoText != null && !infoText.isEmpty()) {
            updateInfoBackground(row, infoText);
        }

        return this;
    }

    /**
     * The line is not added to rows, so it does not shift the indices of later rows.
     */
    public InfoTable addSeparationLine() {
        Image line = getAssetManager().getBoxRect(contentWidth, separationLineHeight, separationLineColor);
        table.add(line).width(contentWidth).height(separationLineHeight).padBottom(rowGap).row();
        return this;
    }

    /**
     * An out-of-range index, a header or a spacer is ignored. An invalid value shows "-", which
     * updateInfoBackground treats as empty and so hides the background.
     */
    public void setInfoText(int index, String text, boolean isValid) {
        if (index >= 0 && index < rows.size()) {
            InfoRow row = rows.get(index);
            if (row.infoLabel != null) {
                String labelText = isValid ? text : "-";
                row.infoLabel.setText(labelText);
                updateInfoBackground(row, labelText);
            }
        }
    }

    public void setInfoText(int index, String text) {
        setInfoText(index, text, true);
    }

    /**
     * Puts an icon beside the title text. The label is invalidated and validated first so the
     * glyph width matches its current text. Each call adds a new Image to the row container, and a
     * missing texture leaves the row unchanged.
     */
    public void setTitleIcon(int index, String texturePath, float size) {
        if (index >= 0 && index < rows.size()) {
            InfoRow row = rows.get(index);
            if (row.titleLabel != null && row.container != null) {
                Image icon = getAssetManager().getImage(texturePath);
                if (icon == null) return;

                icon.setSize(size, size);

                row.titleLabel.invalidate();
                row.titleLabel.validate();
                float textWidth = row.titleLabel.getGlyphLayout().width;
                float titleW = row.titleLabel.getWidth();
                float titleH = row.titleLabel.getHeight();
                float titleX = row.titleLabel.getX();
                float titleY = row.titleLabel.getY();

                // Centres the icon vertically. With a title height of 70 and a size of 40, iconY =
                // titleY + 15.
                float iconY = titleY + (titleH - size) / 2f;
                float iconPad = 8f;
                float iconX;
                // Header rows from addTitle have no info label and are always centred.
                int align = row.infoLabel == null ? Align.center : titleAlignment;

                // With right alignment the icon goes 8 units left of the text start. With left
                // alignment it goes 8 units after the text, so text 120 wide at titleX 0 gives
                // iconX 128. Centred text gets the icon on its left.
                if ((align & Align.right) != 0) {
                    float textRight = titleX + titleW;
                    iconX = textRight - textWidth - size - iconPad;
                } else if ((align & Align.left) != 0) {
                    iconX = titleX + textWidth + iconPad;
                } else {
                    float textStart = titleX + (titleW - textWidth) / 2f;
                    iconX = textStart - size - iconPad;
                }

                icon.setPosition(iconX, iconY);

                row.container.addActor(icon);
            }
        }
    }

    public void showRow(int index, boolean visible) {
        if (index >= 0 && index < rows.size()) {
            InfoRow row = rows.get(index);
            row.visible = visible;
            row.container.setVisible(visible);
        }
    }

    public SchnopsnLabel getTitleLabel(int index) {
        if (index >= 0 && index < rows.size()) {
            return rows.get(index).titleLabel;
        }
        return null;
    }

    public SchnopsnLabel getInfoLabel(int index) {
        if (index >= 0 && index < rows.size()) {
            return rows.get(index).infoLabel;
        }
        return null;
    }

    public int getRowCount() {
        return rows.size();
    }

    public Table getTable() {
        return table;
    }

    /**
     * Empties both the index list and the table, so indices start again at 0. The style and
     * geometry settings are kept.
     */
    public void clearRows() {
        rows.clear();
        table.clear();
    }

    /**
     * Maps each style to an asset-manager label factory. The three dark styles use the very dark
     * colour with the plain factories. A null style throws NullPointerException from the switch.
     */
    private SchnopsnLabel createLabel(LabelStyle style) {
        SchnopsnAssetManager assetManager = getAssetManager();
        switch (style) {
            case BIG_WHITE:
                return assetManager.getBigLabelWhite();
            case BIG_BROWN_WHITE_SHADOW:
                return assetManager.getBigLabelBrownWhiteShadow();
            case MEDIUM_WHITE:
                return assetManager.getMediumLabelBlackShadowWhiteText();
            case MEDIUM_BROWN_WHITE_SHADOW:
                return assetManager.getMediumLabelBrownWhiteShadow();
            case SMALL_WHITE:
                return assetManager.getSmallLabelBlackShadowWhiteText();
            case SMALL_BROWN_WHITE_SHADOW:
                return assetManager.getSmallLabelBrownWhiteShadow();
            case VERY_SMALL_WHITE:
                return assetManager.getVerySmallLabelBlackShadowWhiteText();
            case BIG_DARK:
                return assetManager.getBigLabel(Globals.C_VERY_DARK);
            case MEDIUM_DARK:
                return assetManager.getMediumLabel(Globals.C_VERY_DARK);
            case SMALL_DARK:
                return assetManager.getSmallLabel(Globals.C_VERY_DARK);
            case VERY_SMALL_DARK:
                return assetManager.getVerySmallLabel(Globals.C_VERY_DARK);
            default:
                return assetManager.getSmallLabelBlackShadowWhiteText();
        }
    }

    /**
     * Returns null when no path is set, the region is missing or building the NinePatch throws.
     * addRow then adds no background.
     */
    private Image createNinePatchImage(float width, float height) {
        if (ninePatchPath == null) return null;

        try {
            TextureRegion region = getAssetManager().getTextureRegion(ninePatchPath);
            if (region == null) return null;

            NinePatch ninePatch = new NinePatch(region, ninePatchLeft, ninePatchRight, ninePatchTop, ninePatchBottom);
            Image image = new Image(ninePatch);
            image.setSize(width, height);
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For null, empty or "-" text, hides the background and puts the label back at its original
     * position. Otherwise, sizes the background to the text and places it according to the row's
     * saved alignment.
     */
    private void updateInfoBackground(InfoRow row, String text) {
        if (row.infoLabel == null) return;

        if (text == null || text.isEmpty() || text.equals("-")) {
            if (row.infoBg != null) {
                row.infoBg.setVisible(false);
            }
            row.infoLabel.setPosition(row.infoX, row.infoY);
        } else {
            // Without a background image, the label stays at its original position.
            if (row.infoBg != null && ninePatchPath != null) {
                row.infoLabel.invalidate();
                row.infoLabel.validate();
                float textWidth = row.infoLabel.getGlyphLayout().width;
                // For text 100 wide with padding 5, the background is 110 wide. The minimum is 20,
                // which covers very short text.
                float bgWidth = textWidth + (ninePatchPadding * 2);
                float bgHeight = rowHeight;

                float minBgWidth = ninePatchPadding * 4;
                bgWidth = Math.max(bgWidth, minBgWidth);

                float labelW = row.infoLabel.getWidth();
                float labelX;
                float bgX;
                // Right alignment: the background's right edge matches the label's right edge.
                // With infoX 405 and label width 595, bgX = 890. Centred: the background is
                // centred on the label and the label does not move.
                if ((row.infoAlign & Align.right) != 0) {
                    labelX = row.infoX - ninePatchPadding;
                    bgX = row.infoX + labelW - bgWidth;
                } else if ((row.infoAlign & Align.left) != 0) {
                    labelX = row.infoX + ninePatchPadding;
                    bgX = row.infoX;
                } else {
                    labelX = row.infoX;
                    bgX = row.infoX + (labelW - bgWidth) / 2f;
                }

                row.infoBg.setSize(bgWidth, bgHeight);
                row.infoBg.setPosition(bgX, row.infoY);
                row.infoBg.setVisible(true);

                // The label moves inward by one padding (right for left-aligned, left for
                // right-aligned) so its text sits inside the background rather than on its edge.
                row.infoLabel.setPosition(labelX, row.infoY);
            } else {
                row.infoLabel.setPosition(row.infoX, row.infoY);
            }
        }
    }
}

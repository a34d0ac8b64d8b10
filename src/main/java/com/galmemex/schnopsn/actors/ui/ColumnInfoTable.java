package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;

import java.util.ArrayList;
import java.util.List;

/**
 * A table that displays information in title-value pairs across multiple columns.
 * 
 * Features:
 * - Supports multiple rows and columns
 * - Configurable column count and gaps
 * - Title-value pair structure per column
 * - Fully customizable styling (label styles, alignment, spacing)
 * - Customizable row gaps and column gaps
 * - Configurable heights for cells, titles, and values
 * - Optional background image for values
 * - Support for profile image displays in cells
 * - Optional header rows spanning full width
 */
public class ColumnInfoTable extends SchnopsnActor {
    
    // Label styles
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
        VERY_SMALL_DARK
    }
    
    // Table configuration
    private final Table mainTable;
    /**
     * contentWidth always equals totalWidth * (1 - 2 * sidePaddingRatio). It is recomputed only in
     * setSidePaddingRatio, and totalWidth is assigned only in the constructor.
     */
    private float totalWidth;
    private float contentWidth; // Width of content area (reduced by side padding)
    private int columnsPerRow;
    
    // Internal tracking: each row stores references to its cells
    private final List<ColumnInfoCell[]> rows; // All rows, each is an array of cells (null for empty cells)
    private final List<SchnopsnActor> headerRows; // Track header rows spanning full width
    
    // Current row being built
    private ColumnInfoCell[] currentRowCells;
    /**
     * A started row that never received a cell is dropped by finishCurrentRow instead of adding a
     * blank line.
     */
    private boolean currentRowHasCells = false;
    /**
     * This is the next slot tried by the auto-placing addCell variants. It is reset to 0 whenever
     * a row starts or finishes.
     */
    private int nextAutoColumn = 0;
    
    // Styling
    private LabelStyle titleLabelStyle;
    private LabelStyle valueLabelStyle;
    private LabelStyle headerLabelStyle;
    private int titleAlignment;
    private int valueAlignment;
    private float rowGap;
    private float columnGap;
    private float titleValueGap;
    private float cellHeight;
    private float titleHeight;
    private float valueHeight;
    private float headerRowHeight; // Height for header rows
    
    // Background image for values
    private String ninePatchPath;
    private int ninePatchLeft;
    private int ninePatchRight;
    private int ninePatchTop;
    private int ninePatchBottom;
    private float ninePatchPadding;
    private float backgroundHeightRatio; // Ratio of value height to use for background (0.1-1.0), default 0.7
    
    // Ellipsis support
    private boolean useEllipsis;
    
    // Horizontal padding ratio (0.0-0.4, default 0.0) - Adds symmetrical padding on left and right sides
    // Example: 0.2 means each side gets 20% padding, leaving 60% for content
    private float sidePaddingRatio;
    
    // Profile image support
    private ProfileImageListener profileImageListener;
    
    // Cell references for easy access
    private static class ColumnInfoCell {
        /**
         * Text cells have valueLabel set and profileImage null. Profile cells have valueLabel
         * null, and their profileImage is also null when no user or listener was available.
         * valueBg is null whenever no background was created.
         */
        SchnopsnActor container; // Container for title and value
        SchnopsnLabel titleLabel;
        SchnopsnLabel valueLabel;
        Image valueBg; // Optional background for value
        ProfileImage profileImage; // Optional profile image (replaces value if set)
        /**
         * Mirrors the container's visibility and is written only by showCell.
         */
        boolean visible = true; // Track visibility
        
        ColumnInfoCell(SchnopsnActor container, SchnopsnLabel titleLabel, SchnopsnLabel valueLabel, Image valueBg) {
            this.container = container;
            this.titleLabel = titleLabel;
            this.valueLabel = valueLabel;
            this.valueBg = valueBg;
            this.profileImage = null;
        }
    }
    
    public ColumnInfoTable(GameDelegate gameDelegate, float width) {
        super(gameDelegate);
        this.totalWidth = width;
        this.contentWidth = width; // Default: use full width
        this.columnsPerRow = 4; // Default
        this.rows = new ArrayList<>();
        this.headerRows = new ArrayList<>();
        this.currentRowCells = null;
        
        // Default styling
        this.titleLabelStyle = LabelStyle.VERY_SMALL_WHITE;
        this.valueLabelStyle = LabelStyle.SMALL_WHITE;
        this.headerLabelStyle = LabelStyle.MEDIUM_WHITE;
        this.titleAlignment = Align.center;
        this.valueAlignment = Align.center;
        this.rowGap = 10;
        this.columnGap = 10;
        this.titleValueGap = 5;
        this.cellHeight = 100;
        this.titleHeight = 30;
        this.valueHeight = 50;
        this.headerRowHeight = 70; // Default header height
        this.ninePatchPath = null;
        this.ninePatchLeft = 10;
        this.ninePatchRight = 10;
        this.ninePatchTop = 5;
        this.ninePatchBottom = 5;
        this.ninePatchPadding = 5;
        this.backgroundHeightRatio = 0.7f; // Default: 70% of value height
        this.useEllipsis = true;
        this.sidePaddingRatio = 0f; // Default: no side padding
        
        // The main table is pinned to the top and fixed at totalWidth. Each header and each
        // finished row is appended to it as one table row.
        this.mainTable = new Table();
        mainTable.top();
        mainTable.setWidth(totalWidth);
        addActor(mainTable);
    }
    
    // ========== Configuration Methods ==========
    
    /**
     * Sets the number of columns per row.
     * This ensures even distribution of space across all columns.
     * @param columns Number of columns per row (default: 4)
     * @return this table for method chaining
     */
    public ColumnInfoTable setColumnsPerRow(int columns) {
        // Clamped to at least 1, which keeps the division in calculateCellWidth away from zero.
        this.columnsPerRow = Math.max(1, columns);
        return this;
    }
    
    /**
     * Sets the style for title labels.
     * @param style Label style (default: VERY_SMALL_WHITE)
     * @return this table for method chaining
     */
    public ColumnInfoTable setTitleLabelStyle(LabelStyle style) {
        this.titleLabelStyle = style;
        return this;
    }
    
    /**
     * Sets the style for value labels.
     * @param style Label style (default: SMALL_WHITE)
     * @return this table for method chaining
     */
    public ColumnInfoTable setValueLabelStyle(LabelStyle style) {
        this.valueLabelStyle = style;
        return this;
    }
    
    /**
     * Sets the style for header labels.
     * @param style Label style (default: MEDIUM_WHITE)
     * @return this table for method chaining
     */
    public ColumnInfoTable setHeaderLabelStyle(LabelStyle style) {
        this.headerLabelStyle = style;
        return this;
    }
    
    /**
     * Sets the height of header rows.
     * @param height Header row height in pixels (default: 70)
     * @return this table for method chaining
     */
    public ColumnInfoTable setHeaderRowHeight(float height) {
        this.headerRowHeight = height;
        return this;
    }
    
    /**
     * Sets the alignment configuration for title labels.
     * @param alignment Alignment using Align constants (default: Align.center)
     * @return this table for method chaining
     */
    public ColumnInfoTable setTitleAlignment(int alignment) {
        this.titleAlignment = alignment;
        return this;
    }
    
    /**
     * Sets the alignment configuration for value labels.
     * @param alignment Alignment using Align constants (default: Align.center)
     * @return this table for method chaining
     */
    public ColumnInfoTable setValueAlignment(int alignment) {
        this.valueAlignment = alignment;
        return this;
    }
    
    /**
     * Sets the gap between rows.
     * @param gap Gap size in pixels (default: 10)
     * @return this table for method chaining
     */
    public ColumnInfoTable setRowGap(float gap) {
        this.rowGap = gap;
        return this;
    }
    
    /**
     * Sets the gap between columns.
     * @param gap Gap size in pixels (default: 10)
     * @return this table for method chaining
     */
    public ColumnInfoTable setColumnGap(float gap) {
        this.columnGap = gap;
        return this;
    }
    
    /**
     * Sets the gap between title and value within a cell.
     * @param gap Gap size in pixels (default: 5)
     * @return this table for method chaining
     */
    public ColumnInfoTable setTitleValueGap(float gap) {
        this.titleValueGap = gap;
        return this;
    }
    
    /**
     * Sets the total height of each cell.
     * @param height Cell height in pixels (default: 100)
     * @return this table for method chaining
     */
    public ColumnInfoTable setCellHeight(float height) {
        this.cellHeight = height;
        return this;
    }
    
    /**
     * Sets the height for title portion of each cell.
     * @param height Title height in pixels (default: 30)
     * @return this table for method chaining
     */
    public ColumnInfoTable setTitleHeight(float height) {
        this.titleHeight = height;
        return this;
    }
    
    /**
     * Sets the height for value portion of each cell.
     * @param height Value height in pixels (default: 50)
     * @return this table for method chaining
     */
    public ColumnInfoTable setValueHeight(float height) {
        this.valueHeight = height;
        return this;
    }
    
    /**
     * Enables background image (9-patch) for values.
     * @param path Path to 9-patch texture
     * @param left Left border width
     * @param right Right border width
     * @param top Top border width
     * @param bottom Bottom border width
     * @return this table for method chaining
     */
    public ColumnInfoTable setValueBackground(String path, int left, int right, int top, int bottom) {
        this.ninePatchPath = path;
        this.ninePatchLeft = left;
        this.ninePatchRight = right;
        this.ninePatchTop = top;
        this.ninePatchBottom = bottom;
        return this;
    }
    
    /**
     * Sets the padding around value text for the background.
     * @param padding Padding in pixels (default: 5)
     * @return this table for method chaining
     */
    public ColumnInfoTable setValueBackgroundPadding(float padding) {
        this.ninePatchPadding = padding;
        return this;
    }
    
    /**
     * Sets the height ratio of the value background image relative to value height.
     * The background will be centered vertically within the value cell.
     * @param ratio Ratio from 0.1 to 1.0 (default: 0.7 = 70% of value height)
     * @return this table for method chaining
     */
    public ColumnInfoTable setBackgroundHeightRatio(float ratio) {
        // Clamped to 0.1..1.0, so 2.0 becomes 1.0 and 0 becomes 0.1.
        this.backgroundHeightRatio = Math.max(0.1f, Math.min(1f, ratio));
        return this;
    }
    
    /**
     * Sets the profile image listener for displaying profile images.
     * @param listener ProfileImageListener
     * @return this table for method chaining
     */
    public ColumnInfoTable setProfileImageListener(ProfileImageListener listener) {
        this.profileImageListener = listener;
        return this;
    }
    
    /**
     * Enables or disables ellipsis for title labels.
     * When enabled, long titles will show "..." instead of being cut off.
     * Default: true
     * @param use Enable ellipsis
     * @return this table for method chaining
     */
    public ColumnInfoTable setUseEllipsis(boolean use) {
        this.useEllipsis = use;
        return this;
    }
    
    /**
     * Sets the horizontal padding ratio for content.
     * This creates symmetrical padding on left and right sides.
     * @param ratio Padding ratio from 0.0 to 0.4 (0% to 40% padding on each side)
     *              Example: 0.2 = 20% padding on each side, 60% for content
     * @return this table for method chaining
     */
    public ColumnInfoTable setSidePaddingRatio(float ratio) {
        // Clamp between 0 and 0.4 (at least 20% of the width remains for content)
        this.sidePaddingRatio = Math.max(0f, Math.min(0.4f, ratio));
        // Recalculate content width when padding changes
        this.contentWidth = totalWidth * (1f - 2f * sidePaddingRatio);
        return this;
    }
    
    // ========== Header Methods ==========
    
    /**
     * Adds a header row spanning the full width with background and title.
     * @param headerText Header text
     * @return this table for method chaining
     */
    public ColumnInfoTable addHeader(String headerText) {
        // Finish any current row first
        finishCurrentRow();
        
        // Create header container spanning full width
        SchnopsnActor headerContainer = new SchnopsnActor(gameDelegate);
        // Headers use totalWidth, not contentWidth, so they ignore side padding and span the
        // padded area as well.
        headerContainer.setSize(totalWidth, headerRowHeight);
        
        // Create background image specifically for header
        // Make it taller than the header so it extends on top and bottom
        float bgExtraHeight = 20f; // Extra height for extension on top and bottom
        // With the default height of 70, this gives a 90 px background placed at y = -10,
        // overhanging 10 px above and below the container. It is added first, so the label draws
        // on top of it.
        float bgHeight = headerRowHeight + bgExtraHeight;
        Image headerBg = getAssetManager().getBoxRect(totalWidth, bgHeight, com.galmemex.schnopsn.utility.Globals.C_TRANSPARENT_MEDIUM);
        // Center background vertically on the header container
        headerBg.setPosition(0, (headerRowHeight - bgHeight) / 2f);
        headerContainer.addActor(headerBg);
        
        // Create header label
        SchnopsnLabel headerLabel = createLabel(headerLabelStyle);
        headerLabel.setText(headerText);
        headerLabel.setAlignment(Align.center);
        headerLabel.setSize(totalWidth, headerRowHeight);
        headerLabel.setPosition(0, 0);
        headerContainer.addActor(headerLabel);
        
        // Add to table - wrap in container for Table layout system compatibility
        mainTable.add(headerContainer)
                .width(totalWidth)
                .height(headerRowHeight)
                .padBottom(rowGap)
                .row();
        
        // Header rows are not added to rows, so they do not shift the cell row indices.
        headerRows.add(headerContainer);
        
        return this;
    }
    
    // ========== Cell Management Methods ==========
    
    /**
     * Adds a cell in a specific column of the current row.
     * If the column is already filled, starts a new row automatically.
     * @param column Column index (0-based)
     * @param titleText Title text
     * @param valueText Value text
     * @return this table for method chaining
     * @throws IllegalArgumentException if column is out of bounds (>= columnsPerRow)
     */
    public ColumnInfoTable addCell(int column, String titleText, String valueText) {
        // The index is checked against the current columnsPerRow before any row is started.
        if (column < 0 || column >= columnsPerRow) {
            throw new IllegalArgumentException("Column index must be between 0 and " + (columnsPerRow - 1));
        }
        
        // Start new row if current row doesn't exist
        if (currentRowCells == null) {
            startNewRow();
        }
        
        // Check if column is already filled - if yes, finish current row and start new one
        if (currentRowCells[column] != null) {
            finishCurrentRow();
            startNewRow();
        }
        
        // Calculate cell width based on column count
        float cellWidth = calculateCellWidth();
        
        // Create the cell
        ColumnInfoCell cell = createCell(titleText, valueText, cellWidth);
        
        // Add to current row at the specified column
        currentRowCells[column] = cell;
        currentRowHasCells = true;
        
        return this;
    }
    
    /**
     * Adds a cell at the current column position (auto-increments).
     * When all columns in a row are filled, starts a new row automatically.
     * @param titleText Title text
     * @param valueText Value text
     * @return this table for method chaining
     */
    public ColumnInfoTable addCell(String titleText, String valueText) {
        // Start new row if current row doesn't exist
        if (currentRowCells == null) {
            startNewRow();
        }
        
        // Find next free column
        while (nextAutoColumn < columnsPerRow && currentRowCells[nextAutoColumn] != null) {
            nextAutoColumn++;
        }
        
        // If row is full, complete it and start new row
        if (nextAutoColumn >= columnsPerRow) {
            finishCurrentRow();
            startNewRow();
            nextAutoColumn = 0;
        }
        
        // Use the explicit column method
        return addCell(nextAutoColumn, titleText, valueText);
    }
    
    /**
     * Adds a cell with profile image in a specific column of the current row.
     * If the column is already filled, starts a new row automatically.
     * @param column Column index (0-based)
     * @param titleText Title text
     * @param user User for profile image (can be null)
     * @return this table for method chaining
     * @throws IllegalArgumentException if column is out of bounds (>= columnsPerRow)
     */
    public ColumnInfoTable addCellWithProfile(int column, String titleText, com.galmemex.schnopsn.communication.data.XMPPUser user) {
        if (column < 0 || column >= columnsPerRow) {
            throw new IllegalArgumentException("Column index must be between 0 and " + (columnsPerRow - 1));
        }
        
        // Start new row if current row doesn't exist
        if (currentRowCells == null) {
            startNewRow();
        }
        
        // Check if column is already filled - if yes, finish current row and start new one
        if (currentRowCells[column] != null) {
            finishCurrentRow();
            startNewRow();
        }
        
        // Calculate cell width based on column count
        float cellWidth = calculateCellWidth();
        
        // Create the cell with profile image
        ColumnInfoCell cell = createCellWithProfile(titleText, user, cellWidth);
        
        // Add to current row at the specified column
        currentRowCells[column] = cell;
        currentRowHasCells = true;
        
        return this;
    }
    
    /**
     * Adds a cell with profile image at the current column position (auto-increments).
     * When all columns in a row are filled, starts a new row automatically.
     * @param titleText Title text
     * @param user User for profile image (can be null)
     * @return this table for method chaining
     */
    public ColumnInfoTable addCellWithProfile(String titleText, com.galmemex.schnopsn.communication.data.XMPPUser user) {
        // Start new row if current row doesn't exist
        if (currentRowCells == null) {
            startNewRow();
        }
        
        // Find next free column
        while (nextAutoColumn < columnsPerRow && currentRowCells[nextAutoColumn] != null) {
            nextAutoColumn++;
        }
        
        // If row is full, complete it and start new row
        if (nextAutoColumn >= columnsPerRow) {
            finishCurrentRow();
            startNewRow();
            nextAutoColumn = 0;
        }
        
        // Use the explicit column method
        return addCellWithProfile(nextAutoColumn, titleText, user);
    }
    
    /**
     * Starts a new row (completes current row if it has cells).
     * The next added cell creates the new row.
     * @return this table for method chaining
     */
    public ColumnInfoTable newRow() {
        // Has no visible effect if the current row is empty, so repeated calls never produce blank
        // rows.
        finishCurrentRow();
        return this;
    }
    
    /**
     * Calculates the width for each cell based on number of columns.
     * Uses contentWidth (which accounts for side padding) to calculate cell widths.
     */
    private float calculateCellWidth() {
        // Calculate total gap space needed
        float totalGapSpace = (columnsPerRow - 1) * columnGap;
        // Calculate width per column, accounting for gaps
        // Use contentWidth which already accounts for side padding
        return (contentWidth - totalGapSpace) / columnsPerRow;
    }
    
    /**
     * Starts a new row for adding cells.
     */
    private void startNewRow() {
        // The array is sized from columnsPerRow at this moment, and its empty slots stay null.
        currentRowCells = new ColumnInfoCell[columnsPerRow];
        currentRowHasCells = false;
        nextAutoColumn = 0;
    }
    
    /**
     * Completes the current row and adds it to the table.
     */
    private void finishCurrentRow() {
        // Only complete row if we started one and have cells
        if (currentRowCells != null && currentRowHasCells) {
            // Create a new table for this row
            Table rowTable = new Table();
            // Note: top alignment is on mainTable, not rowTable - no need to set it here
            rowTable.left(); // Align row table to left
            
            // Calculate cell width once for the row (accounts for contentWidth and side padding)
            float cellWidth = calculateCellWidth();
            
            // Add cells directly to the row table
            for (int col = 0; col < columnsPerRow; col++) {
                // Add gap before this cell if it's not the first column
                if (col > 0) {
                    // Spacer cells add (columnsPerRow - 1) * columnGap, the same amount
                    // calculateCellWidth subtracted, so a row totals exactly contentWidth.
                    rowTable.add().width(columnGap);
                }
                
                ColumnInfoCell cell = currentRowCells[col];
                // Empty slots still get a sized placeholder so that later columns keep their x
                // position.
                if (cell != null) {
                    // Add actual cell
                    rowTable.add(cell.container)
                            .width(cellWidth)
                            .height(cellHeight);
                } else {
                    // Add empty cell with same size for alignment
                    rowTable.add().width(cellWidth).height(cellHeight);
                }
            }
            
            // Add row to main table with side padding
            rows.add(currentRowCells);
            // Only at this point does a row become addressable by index; cells of an unfinished
            // row cannot be reached by setValueText, showCell or hasCell. Example: totalWidth 1000
            // and ratio 0.2 give 200 px of padding on each side around a 600 px row. Padding plus
            // contentWidth always adds up to totalWidth.
            float sidePadding = totalWidth * sidePaddingRatio;
            mainTable.add(rowTable)
                    .width(contentWidth) // Use calculated content width (accounts for side padding)
                    .padLeft(sidePadding) // Add left padding
                    .padRight(sidePadding) // Add right padding
                    .padBottom(rowGap)
                    .row();
        }
        // The reset runs even when nothing was added, so the next cell always starts a fresh row.
        currentRowCells = null;
        currentRowHasCells = false;
        nextAutoColumn = 0;
    }
    
    /**
     * Creates a single cell with title and value.
     */
    private ColumnInfoCell createCell(String titleText, String valueText, float cellWidth) {
        // Create container for cell
        SchnopsnActor cellContainer = new SchnopsnActor(gameDelegate);
        cellContainer.setSize(cellWidth, cellHeight);
        
        // Calculate positions: title at the top, value at the bottom
        float titleY = cellHeight - titleHeight;
        // With defaults, the title spans y 70..100 and the value spans 0..50. If titleHeight +
        // valueHeight exceeds cellHeight, the two areas overlap.
        float valueY = 0;
        
        // Create title label - use full cell width for centering
        SchnopsnLabel titleLabel = createLabel(titleLabelStyle);
        titleLabel.setText(titleText);
        titleLabel.setAlignment(titleAlignment);
        if (useEllipsis) {
            titleLabel.setEllipsis(true);
        }
        titleLabel.setSize(cellWidth, titleHeight);
        titleLabel.setPosition(0, titleY);
        cellContainer.addActor(titleLabel);
        
        // Create value background (optional)
        Image valueBg = null;
        if (ninePatchPath != null) {
            // Calculate background height based on ratio
            float bgHeight = valueHeight * backgroundHeightRatio;
            // Example: valueHeight 50 and ratio 0.7 give a 35 px background at y 7.5. It starts at
            // full cell width and is resized in updateValueBackground.
            valueBg = createNinePatchImage(cellWidth, bgHeight);
            if (valueBg != null) {
                // Center background vertically in value cell
                float bgY = valueY + (valueHeight - bgHeight) / 2f;
                valueBg.setPosition(0, bgY);
                // Stays hidden for null or empty values, because updateValueBackground is called
                // below only for non-empty text.
                valueBg.getColor().a = 0.8f;
                valueBg.setVisible(false); // Hidden until we know if value is empty or not
                cellContainer.addActor(valueBg);
            }
        }
        
        // Create value label - use full cell width for centering
        SchnopsnLabel valueLabel = createLabel(valueLabelStyle);
        valueLabel.setText(valueText);
        valueLabel.setAlignment(valueAlignment);
        valueLabel.setSize(cellWidth, valueHeight);
        valueLabel.setPosition(0, valueY);
        cellContainer.addActor(valueLabel);
        
        // Create cell reference
        ColumnInfoCell cell = new ColumnInfoCell(cellContainer, titleLabel, valueLabel, valueBg);
        
        // Update background visibility based on value content
        if (valueText != null && !valueText.isEmpty()) {
            // A value of "-" still reaches updateValueBackground here and is treated as empty
            // there.
            updateValueBackground(cell, valueText, cellWidth);
        }
        
        return cell;
    }
    
    /**
     * Creates a cell with profile image (replaces value text/background).
     */
    private ColumnInfoCell createCellWithProfile(String titleText, com.galmemex.schnopsn.communication.data.XMPPUser user, float cellWidth) {
        // Create container for cell
        SchnopsnActor cellContainer = new SchnopsnActor(gameDelegate);
        cellContainer.setSize(cellWidth, cellHeight);
        
        // Calculate positions: title at the top, value at the bottom
        float titleY = cellHeight - titleHeight;
        float valueY = 0;
        
        // Create title label - use full cell width for centering
        SchnopsnLabel titleLabel = createLabel(titleLabelStyle);
        titleLabel.setText(titleText);
        titleLabel.setAlignment(titleAlignment);
        if (useEllipsis) {
            titleLabel.setEllipsis(true);
        }
        titleLabel.setSize(cellWidth, titleHeight);
        titleLabel.setPosition(0, titleY);
        cellContainer.addActor(titleLabel);
        
        // Create profile image instead of value (no background unless value background is set)
        ProfileImage profileImage = null;
        Image valueBg = null; // Optional background for profile display
        
        // Without both a user and a listener, the cell shows only its title, and profileImage and
        // valueBg stay null.
        if (user != null && profileImageListener != null) {
            // Use 80% of valueHeight for profile image height so it fits within the cell
            float profileImageHeight = valueHeight * 0.8f;
            // Example: valueHeight 50 gives a 40 px square image, centred at y 5.
            float profileImageSize = profileImageHeight;
            
            // Create profile image
            profileImage = new ProfileImage(gameDelegate, profileImageListener, profileImageSize, "ColumnInfoTable.Profile");
            
            // Use small name label
            profileImage.initNameLabelSmall();
            
            profileImage.update(user);
            
            // Cut long labels to fit in cell
            profileImage.cutLongLabel();
            
            // Calculate background dimensions based on ratio (same as regular values)
            float bgHeight = valueHeight * backgroundHeightRatio;
            float bgY = valueY + (valueHeight - bgHeight) / 2f;
            
            // If background is configured, calculate its size to fit image + name + padding
            if (ninePatchPath != null) {
                // Get label width to fit the (possibly shortened) name
                float labelWidth = 0;
                if (profileImage.getLabel() != null) {
                    // Invalidate to recalculate size
                    profileImage.getLabel().invalidate();
                    // The layout is refreshed after cutLongLabel so that the measured width is
                    // that of the shortened name.
                    profileImage.getLabel().validate();
                    labelWidth = profileImage.getLabel().getGlyphLayout().width;
                }
                
                // Background width: profile image + spacing + label + padding on both sides
                float bgWidth = profileImageSize + 10f + labelWidth + (ninePatchPadding * 2);
                
                // Example with defaults: an image of 40, a label of 60 and padding of 5 give 40 +
                // 10 + 60 + 10 = 120. Narrower results are raised to 120 px, and minWidth here is
                // 10 + 10 + 10 + 8 = 38.
                float minWidth = ninePatchLeft + ninePatchRight + (ninePatchPadding * 2) + 8f; // Minimum for 9-patch + padding
                bgWidth = Math.max(bgWidth, Math.max(minWidth, 120f));
                // With default borders the floor is 5 + 5 + 4 = 14 px, below the 35 px default, so
                // it only matters for small value heights.
                bgHeight = Math.max(bgHeight, ninePatchTop + ninePatchBottom + 4f); // Ensure minimum height
                
                valueBg = createNinePatchImage(bgWidth, bgHeight);
                if (valueBg != null) {
                    // Position background based on alignment
                    float bgX = calculateAlignedX(bgWidth, cellWidth, valueAlignment);
                    valueBg.setPosition(bgX, bgY);
                    valueBg.getColor().a = 0.8f;
                    // Profile backgrounds are shown at once, unlike text backgrounds, which wait
                    // for a non-empty value.
                    valueBg.setVisible(true);
                    cellContainer.addActor(valueBg);
                }
            }
            
            // Position profile image according to alignment, offset by the padding
            float profileY = valueY + (valueHeight - profileImageHeight) / 2f;
            // Total width: profile image + gap + label
            float totalProfileWidth = profileImageSize + 5 + (profileImage.getLabel() != null ? profileImage.getLabel().getGlyphLayout().width : 0);
            // The image and label are placed by valueAlignment over their combined width, then
            // shifted right by the background padding, even when no background exists.
            float profileX = calculateAlignedX(totalProfileWidth, cellWidth, valueAlignment) + ninePatchPadding;
            
            profileImage.setPosition(profileX, profileY);
            cellContainer.addActor(profileImage);
            
            // Add label if it exists
            if (profileImage.getLabel() != null) {
                float labelOffsetX = profileX + profileImageSize + 5;
                // The label is centred vertically against the image height and added to the cell
                // container directly.
                float labelOffsetY = profileY + (profileImageSize - profileImage.getLabel().getHeight()) / 2f;
                profileImage.getLabel().setPosition(labelOffsetX, labelOffsetY);
                cellContainer.addActor(profileImage.getLabel());
            }
        }
        
        // Create cell reference (valueLabel is null for profile cells)
        ColumnInfoCell cell = new ColumnInfoCell(cellContainer, titleLabel, null, valueBg);
        // valueLabel is null here, so setValueText and updateValueBackground leave profile cells
        // untouched.
        cell.profileImage = profileImage;
        
        return cell;
    }
    
    // ========== Value Management Methods ==========
    
    /**
     * Updates the value text of a cell at the given row and column index.
     * @param row Row index (0-based)
     * @param column Column index (0-based)
     * @param text New value text
     */
    public void setValueText(int row, int column, String text) {
        // Out-of-range positions and empty slots are ignored silently.
        if (row >= 0 && row < rows.size()) {
            ColumnInfoCell[] cells = rows.get(row);
            if (column >= 0 && column < cells.length && cells[column] != null) {
                ColumnInfoCell cell = cells[column];
                if (cell.valueLabel != null) {
                    cell.valueLabel.setText(text);
                    updateValueBackground(cell, text, cell.container.getWidth());
                }
            }
        }
    }
    
    /**
     * Shows or hides a cell.
     * @param row Row index (0-based)
     * @param column Column index (0-based)
     * @param visible Whether the cell should be visible
     */
    public void showCell(int row, int column, boolean visible) {
        // The slot keeps its fixed width and height in the row table, so hiding a cell leaves a
        // gap rather than shifting its neighbours.
        if (row >= 0 && row < rows.size()) {
            ColumnInfoCell[] cells = rows.get(row);
            if (column >= 0 && column < cells.length && cells[column] != null) {
                ColumnInfoCell cell = cells[column];
                cell.visible = visible;
                cell.container.setVisible(visible);
            }
        }
    }
    
    /**
     * Updates the background visibility for a value based on its content.
     */
    private void updateValueBackground(ColumnInfoCell cell, String text, float cellWidth) {
        // Profile cells have no value label.
        if (cell.valueLabel == null) return;
        
        // A single dash counts as empty and hides the background.
        if (text == null || text.isEmpty() || text.equals("-")) {
            // Hide background
            if (cell.valueBg != null) {
                cell.valueBg.setVisible(false);
            }
            cell.valueLabel.setSize(cellWidth, valueHeight);
            cell.valueLabel.setPosition(0, 0);
            cell.valueLabel.setAlignment(valueAlignment);
        } else {
            // Show background
            if (cell.valueBg != null && ninePatchPath != null) {
                // Invalidate label to recalculate preferred size
                cell.valueLabel.invalidate();
                // Validating after setText makes getGlyphLayout().width reflect the new text
                // before that width sizes the background.
                cell.valueLabel.validate();
                
                // Calculate text width - ensure it's properly updated
                float textWidth = cell.valueLabel.getGlyphLayout().width;
                
                // Calculate background size based on text width + padding
                float bgWidth = textWidth + (ninePatchPadding * 2);
                float bgHeight = valueHeight * backgroundHeightRatio;
                
                // Ensure minimum width for the 9-patch, and at least 100px
                float minWidth = ninePatchLeft + ninePatchRight + (ninePatchPadding * 2) + 8f;
                // Example: text 40 px wide with padding 5 gives 50, which is raised to the 100 px
                // floor. Text 150 px wide gives a 160 px background.
                bgWidth = Math.max(bgWidth, Math.max(minWidth, 100f));
                bgHeight = Math.max(bgHeight, ninePatchTop + ninePatchBottom + 4f); // Ensure minimum height
                
                // Center background vertically in value cell
                float bgY = (valueHeight - bgHeight) / 2f;
                
                // Position background according to valueAlignment
                float bgX = calculateAlignedX(bgWidth, cellWidth, valueAlignment);
                // bgY is relative to the cell bottom because the value area always starts at y 0.
                cell.valueBg.setSize(bgWidth, bgHeight);
                cell.valueBg.setPosition(bgX, bgY);
                cell.valueBg.setVisible(true);
                
                // Position label at left of background with padding
                float labelWidth = bgWidth - (ninePatchPadding * 2);
                float labelX = bgX + ninePatchPadding;
                float labelY = bgY;
                cell.valueLabel.setSize(labelWidth, bgHeight);
                // The label is narrowed to the background's inner width and then left-aligned,
                // which replaces valueAlignment for this label.
                cell.valueLabel.setPosition(labelX, labelY);
                
                // Re-apply alignment after resize
                cell.valueLabel.setAlignment(Align.left);
            } else {
                // No background, position at bottom of the cell
                cell.valueLabel.setSize(cellWidth, valueHeight);
                cell.valueLabel.setPosition(0, 0);
            }
        }
    }
    
    /**
     * Gets the number of rows in the table.
     * @return Number of rows
     */
    public int getRowCount() {
        return rows.size();
    }
    
    /**
     * Gets the number of columns per row.
     * @return Number of columns per row
     */
    public int getColumnsPerRow() {
        return columnsPerRow;
    }
    
    /**
     * Checks if a cell exists at the given row and column.
     * @param row Row index (0-based)
     * @param column Column index (0-based)
     * @return true if cell exists, false otherwise
     */
    public boolean hasCell(int row, int column) {
        if (row >= 0 && row < rows.size()) {
            ColumnInfoCell[] cells = rows.get(row);
            return column >= 0 && column < cells.length && cells[column] != null;
        }
        return false;
    }
    
    /**
     * Clears all cells and rows.
     * Call this before rebuilding the table data.
     */
    public void clearCells() {
        // Finish current row if it has cells (adds pending data to mainTable)
        finishCurrentRow();
        // Pending cells were flushed into mainTable just above and are removed along with
        // everything else. The existing cell actors are dropped, not reused.
        rows.clear();
        headerRows.clear();
        mainTable.clear();
        currentRowCells = null;
        currentRowHasCells = false;
        nextAutoColumn = 0;
    }
    
    /**
     * Finishes building the table (call this when done adding cells).
     */
    public void finish() {
        // Must be called after the last cell. Otherwise the final row never appears and is not
        // counted by getRowCount.
        finishCurrentRow();
    }
    
    /**
     * Gets the main table for additional customization.
     * @return Main table
     */
    public Table getTable() {
        return mainTable;
    }
    
    /**
     * Calculates X position for an element based on alignment and container width.
     * 
     * @param elementWidth Width of the element being positioned
     * @param containerWidth Width of the container
     * @param alignment Alignment constant (Align.left, Align.center, Align.right)
     * @return X position for the element
     */
    private float calculateAlignedX(float elementWidth, float containerWidth, int alignment) {
        // Align values are bit flags: left wins over right when both are set, vertical bits are
        // ignored, and anything without a horizontal bit is centred. Example: a 100 px element in
        // a 242.5 px container gets x 142.5 when right-aligned and 71.25 when centred.
        if ((alignment & Align.left) != 0) {
            return 0;
        } else if ((alignment & Align.right) != 0) {
            return containerWidth - elementWidth;
        } else {
            // Center alignment (default)
            return (containerWidth - elementWidth) / 2f;
        }
    }
    
    // ========== Helper Methods ==========
    
    /**
     * Creates a label based on the specified style.
     */
    private SchnopsnLabel createLabel(LabelStyle style) {
        com.galmemex.schnopsn.utility.SchnopsnAssetManager assetManager = getAssetManager();
        
        // A null style throws NullPointerException here. The default branch only covers constants
        // added to the enum without a matching case.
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
                return assetManager.getBigLabel(com.galmemex.schnopsn.utility.Globals.C_VERY_DARK);
            case MEDIUM_DARK:
                return assetManager.getMediumLabel(com.galmemex.schnopsn.utility.Globals.C_VERY_DARK);
            case SMALL_DARK:
                return assetManager.getSmallLabel(com.galmemex.schnopsn.utility.Globals.C_VERY_DARK);
            case VERY_SMALL_DARK:
                return assetManager.getVerySmallLabel(com.galmemex.schnopsn.utility.Globals.C_VERY_DARK);
            default:
                return assetManager.getSmallLabelBlackShadowWhiteText();
        }
    }
    
    /**
     * Creates a 9-patch image.
     */
    private Image createNinePatchImage(float width, float height) {
        // Without a configured path no background is created, and callers keep valueBg null.
        if (ninePatchPath == null) return null;
        
        try {
            com.badlogic.gdx.graphics.g2d.TextureRegion region = 
                getAssetManager().getTextureRegion(ninePatchPath);
            
            if (region == null) {
                return null;
            }
            
            com.badlogic.gdx.graphics.g2d.NinePatch ninePatch = 
                new com.badlogic.gdx.graphics.g2d.NinePatch(
                    region, ninePatchLeft, ninePatchRight, ninePatchTop, ninePatchBottom);
            
            Image image = new Image(ninePatch);
            
            // Ensure minimum size for 9-patch
            float minWidth = ninePatchLeft + ninePatchRight + 4;
            float minHeight = ninePatchTop + ninePatchBottom + 4;
            
            // Enforces a floor of the borders plus 4 px in each direction, so borders 10/10/5/5
            // give at least 24 x 14.
            image.setSize(Math.max(width, minWidth), Math.max(height, minHeight));
            
            return image;
        } catch (Exception e) {
            return null;
        }
    }
}

package com.galmemex.schnopsn.actors.ui.schnopsntable;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.utility.Globals;

/**
 * How one cell of a SchnopsnTableRow is drawn: label colour, alignment, font, wrapping, the small
 * profile and extended badge variants, a nine-patch background behind the text and a custom
 * layout for team cells (null values keep the table's defaults).
 */
public class SchnopsnTableRowFormat {

    private static final String DEFAULT_NINE_PATCH = "png/ui/ninePatch_bg";

    private Color labelColor = Color.WHITE;
    private int align = Align.center;
    private String textSize = Globals.F_SMALL;
    private boolean wrap = false;
    private boolean smallProfile = false;
    private boolean extendedBadge = false;

    private boolean showNinePatchBackground = false;
    private String ninePatchPath;
    private int ninePatchLeft = 22;
    private int ninePatchRight = 22;
    private int ninePatchTop = 22;
    private int ninePatchBottom = 22;
    private float ninePatchPadding = 16f;

    private String customTeamLabelSize;
    private Float customTeamImageWidthFraction;
    private Float customTeamNameWidthFraction;
    private Float customTeamLabelPaddingLeft;
    private Float customTeamLabelFontScale;

    public SchnopsnTableRowFormat() {
    }

    public SchnopsnTableRowFormat(int align, String textSize) {
        this.align = align;
        this.textSize = textSize;
    }

    /** smallProfile draws profile and team cells with the very small name font. */
    public SchnopsnTableRowFormat(boolean smallProfile) {
        this.smallProfile = smallProfile;
    }

    /** Draws the text on the default nine-patch background. */
    public SchnopsnTableRowFormat withNinePatchBackground() {
        showNinePatchBackground = true;
        ninePatchPath = DEFAULT_NINE_PATCH;
        return this;
    }

    /**
     * Team cell layout: label font and its scale, image and name width as fractions of the table
     * width, and the label's left padding.
     */
    public SchnopsnTableRowFormat withCustomTeamLayout(String labelSize, float labelFontScale, float imageWidthFraction,
                                                       float nameWidthFraction, int labelPaddingLeft) {
        customTeamLabelSize = labelSize;
        customTeamLabelFontScale = labelFontScale;
        customTeamImageWidthFraction = imageWidthFraction;
        customTeamNameWidthFraction = nameWidthFraction;
        customTeamLabelPaddingLeft = (float) labelPaddingLeft;
        return this;
    }

    public Color getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public String getTextSize() {
        return textSize;
    }

    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public boolean isSmallProfile() {
        return smallProfile;
    }

    public boolean isExtendedBadge() {
        return extendedBadge;
    }

    public void setExtendedBadge(boolean extendedBadge) {
        this.extendedBadge = extendedBadge;
    }

    public boolean isShowNinePatchBackground() {
        return showNinePatchBackground;
    }

    public String getNinePatchPath() {
        return ninePatchPath;
    }

    public int getNinePatchLeft() {
        return ninePatchLeft;
    }

    public int getNinePatchRight() {
        return ninePatchRight;
    }

    public int getNinePatchTop() {
        return ninePatchTop;
    }

    public int getNinePatchBottom() {
        return ninePatchBottom;
    }

    public float getNinePatchPadding() {
        return ninePatchPadding;
    }

    public String getCustomTeamLabelSize() {
        return customTeamLabelSize;
    }

    public Float getCustomTeamImageWidthFraction() {
        return customTeamImageWidthFraction;
    }

    public Float getCustomTeamNameWidthFraction() {
        return customTeamNameWidthFraction;
    }

    public Float getCustomTeamLabelPaddingLeft() {
        return customTeamLabelPaddingLeft;
    }

    public Float getCustomTeamLabelFontScale() {
        return customTeamLabelFontScale;
    }
}

/*
 * Describes one table column: its heading title and key, its share of the table width, how its
 * heading label is aligned and sized, and how it sorts. A column becomes sortable through either
 * makeSortable overload; SchnopsnTable sorts with the comparator when one is set and with sortType
 * otherwise. SchnopsnTable's heading drawing fills in the arrow images once and reuses them.
 */
package com.galmemex.schnopsn.actors.ui.schnopsntable;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.utility.Globals;

import java.util.Comparator;

public class SchnopsnTableHeaderColumn implements Cloneable {

    String title;
    /**
     * Matched against the row's cell map keys and used as the sort field.
     */
    String key;
    /**
     * Share of the table width, e.g. 0.25 of 800 gives 200.
     */
    float withFraction;
    boolean sortable;
    Comparator<String> sortComparator;
    int align = Align.center;
    String textSize = Globals.F_SMALL;
    Image imgUp;
    Image imgDown;
    /**
     * Default sort type, also used when sortable is turned on through setSortable without a
     * comparator.
     */
    public SchnopsnTableRowSorter.SortType sortType = SchnopsnTableRowSorter.SortType.ALPHANUMERIC_CASE_INSENSITIVE;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getWithFraction() {
        return withFraction;
    }

    public void setWithFraction(float withFraction) {
        this.withFraction = withFraction;
    }

    /**
     * Both overloads return this, so calls can chain after addColumn.
     */
    public SchnopsnTableHeaderColumn makeSortable(SchnopsnTableRowSorter.SortType st) {
        sortType = st;
        sortable = true;
        return this;
    }

    /**
     * A comparator set here wins over sortType when sorting, even if makeSortable(SortType) is
     * called later, because that overload does not clear it.
     */
    public SchnopsnTableHeaderColumn makeSortable(Comparator<String> compare) {
        sortComparator = compare;
        sortable = true;
        return this;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public SchnopsnTableHeaderColumn clone() {
        // Copies title, key, fraction, sortable flag, alignment, text size, comparator and sort
        // type. The arrow images keep their defaults in the copy, so a copy gets new arrows when
        // drawn.
        SchnopsnTableHeaderColumn cloned = new SchnopsnTableHeaderColumn();
        cloned.setTitle(this.title);
        cloned.setKey(key);
        cloned.setWithFraction(this.withFraction);
        cloned.setSortable(this.sortable);
        cloned.setAlign(this.align);
        cloned.setTextSize(this.textSize);
        cloned.setSortComparator(this.sortComparator);
        cloned.setSortType(this.sortType);
        return cloned;
    }

    public Comparator<String> getSortComparator() {
        return sortComparator;
    }

    public void setSortComparator(Comparator<String> sortComparator) {
        this.sortComparator = sortComparator;
    }

    public Image getImgUp() {
        return imgUp;
    }

    public void setImgUp(Image imgUp) {
        this.imgUp = imgUp;
    }

    public Image getImgDown() {
        return imgDown;
    }

    public void setImgDown(Image imgDown) {
        this.imgDown = imgDown;
    }

    public SchnopsnTableRowSorter.SortType getSortType() {
        return sortType;
    }

    public void setSortType(SchnopsnTableRowSorter.SortType sortType) {
        this.sortType = sortType;
    }
}

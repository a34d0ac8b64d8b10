/*
 * Implements a Table whose rows are Row placeholders with a fixed width and an estimated height;
 * each row's content is built by a factory only while the row lies within the viewport plus a
 * buffer, and is released once it leaves. The viewport comes either from setCullingArea or, on
 * every act, from the table's position inside the nearest enclosing SchnopsnScrollPane, or from
 * the whole table when it sits on a stage outside a pane. refreshWindow binary-searches the rows
 * near that viewport, mounts rows that lack content, and releases mounted rows outside the window.
 * When measured heights differ from the estimates, it adjusts the pane's scroll so the view keeps
 * its bottom or its anchor row in place. rows holds every placeholder in order, and mounted holds
 * those that currently have content.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.galmemex.schnopsn.actors.SchnopsnActor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LazyTable extends Table {

    private final List<Row> rows = new ArrayList<Row>();
    /**
     * A subset of rows: only these have content, and only these are released.
     */
    private final List<Row> mounted = new ArrayList<Row>();
    /**
     * Given in table-local coordinates; it is either the rectangle passed to setCullingArea or
     * nestedViewport.
     */
    private Rectangle viewport;
    private final Rectangle nestedViewport = new Rectangle();
    private final Vector2 origin = new Vector2();
    /**
     * Blocks re-entry, since refreshWindow validates, invalidates and scrolls, and those calls can
     * lead back into it.
     */
    private boolean refreshing;

    /**
     * Adds a lazily constructed row.
     *
     * @param width           fixed row width
     * @param estimatedHeight initial height estimate (at least 1 is used)
     * @param key             user object of the row, used as id by visibleKeys
     * @param factory         creates the row content when the row comes near the visible area
     * @return row cell
     */
    public Cell<Row> addLazy(float width, float estimatedHeight, Object key, Factory factory) {

        // refreshWindow assumes rows are stacked top to bottom in insertion order, so callers end
        // each one with row(), as InviteFriendsTournamentBox does.
        Row row = new Row(width, estimatedHeight, key, factory);
        rows.add(row);
        return add(row);
    }

    /**
     * Called before factory-created row content is detached and disposed.
     *
     * @param element released row content
     */
    protected void released(Actor element) {

    }

    /**
     * Calls the visitor for the given actor and all its descendants.
     *
     * @param root the root of the visited tree
     */
    public static void visit(Actor root, Visitor visitor) {
        // Pre-order traversal: the root is visited before its descendants.
        visitor.visit(root);

        if (root instanceof Group) {
            for (Actor actor : ((Group) root).getChildren()) {
                visit(actor, visitor);
            }
        }
    }

    public void visitMounted(Visitor visitor) {

        for (Row row : mounted) {

            if (row.content != null) {
                visit(row.content, visitor);
            }
        }
    }

    @Override
    public void setCullingArea(Rectangle cullingArea) {
        super.setCullingArea(cullingArea);

        // The reference is kept, not copied, and the mounted window is recomputed right away.
        viewport = cullingArea;
        refreshWindow();
    }

    @Override
    public void act(float delta) {

        // The viewport is recomputed every frame, before the children act.
        SchnopsnScrollPane pane = enclosingPane();

        if (pane != null) {
            // Mapping the table origin into pane coordinates and negating it gives the pane's
            // visible area in table coordinates; an origin at (0, -300) yields a viewport starting
            // at y 300.
            origin.set(0f, 0f);
            localToAscendantCoordinates(pane, origin);
            nestedViewport.set(-origin.x, -origin.y, pane.getWidth(), pane.getHeight());
            viewport = nestedViewport;
        }

        // Outside a pane, the whole table counts as visible, so every row ends up mounted.
        if (pane == null && getStage() != null) {
            nestedViewport.set(0f, 0f, getWidth(), getHeight());
            viewport = nestedViewport;
        }

        refreshWindow();
        super.act(delta);
    }

    /**
     * Searches ancestors at any depth, whereas the scroll correction in refreshWindow only works
     * when the pane is the direct parent.
     */
    private SchnopsnScrollPane enclosingPane() {

        for (Actor parent = getParent(); parent != null; parent = parent.getParent()) {

            if (parent instanceof SchnopsnScrollPane) {
                return (SchnopsnScrollPane) parent;
            }
        }

        return null;
    }

    /**
     * Adds the Long keys of mounted rows that overlap the viewport itself, without the buffer; it
     * adds nothing when the table is hidden or has no viewport yet.
     */
    public void visibleKeys(Set<Long> keys) {

        if (viewport == null || !shown()) {
            return;
        }

        for (Row row : mounted) {

            if ((row.getUserObject() instanceof Long
                    && row.getY() < viewport.y + viewport.height
                    && row.getY() + row.getHeight() > viewport.y)) {

                keys.add((Long) row.getUserObject());
            }
        }
    }

    /**
     * True only if this table and every ancestor are visible and the table has a parent.
     */
    private boolean shown() {

        for (Actor actor = this; actor != null; actor = actor.getParent()) {

            if (!actor.isVisible()) {
                return false;
            }
        }

        return getParent() != null;
    }

    private void refreshWindow() {

        if (refreshing || rows.isEmpty()) {
            return;
        }

        refreshing = true;

        try {
            // While hidden, or before any viewport is known, all content is released.
            if (!shown() || viewport == null) {
                releaseAll();
                return;
            }

            // Row positions must be current before they are compared with the window.
            validate();
            // The buffer is at least 150 or half the viewport height; a viewport at y 0 with
            // height 600 gives the window -300 to 900.
            final float buffer = Math.max(150f, viewport.height * 0.5f);
            final float low = viewport.y - buffer;
            final float high = viewport.y + viewport.height + buffer;
            int left = 0, right = rows.size();

            // rows are ordered top to bottom, so y decreases with the index
            while (left < right) {
                // Finds the first row whose bottom is not above high; every earlier row lies
                // wholly above the window.
                int middle = (left + right) >>> 1;
                if (rows.get(middle).getY() > high) left = middle + 1;
                else right = middle;
            }

            int first = left, end = first;
            // Rows are added while their top edge still reaches low.
            while (end < rows.size()
                    && rows.get(end).getY() + rows.get(end).getHeight() >= low) {

                end++;
            }

            // The list is walked backwards so removals do not skip entries.
            for (int i = mounted.size() - 1; i >= 0; i--) {

                Row row = mounted.get(i);

                if (row.index < first || row.index >= end) {
                    row.release();
                    mounted.remove(i);
                }
            }

            SchnopsnScrollPane pane = getParent() instanceof SchnopsnScrollPane ? (SchnopsnScrollPane) getParent() : null;
            // A pane scrolled to within 2 units of its maximum counts as pinned to the bottom.
            boolean bottom = pane != null && pane.getMaxY() > 0
                    && pane.getMaxY() - pane.getVisualScrollY() < 2f;
            Row anchor = null;

            for (int i = first; i < end; i++) {

                Row row = rows.get(i);

                // The anchor ends up as the lowest row in the window whose top is at or above the
                // viewport top, which is the row at the upper edge of the view.
                if (row.getY() + row.getHeight() >= viewport.y + viewport.height) {
                    anchor = row;
                }
            }

            // Distance from the table top to the anchor's top, measured before any height changes.
            float oldTop = anchor == null ? 0f : getHeight() - anchor.getY() - anchor.getHeight();
            boolean changed = false;

            for (int i = first; i < end; i++) {

                Row row = rows.get(i);
                row.index = i;

                if (row.content == null) {

                    mounted.add(row);
                    // changed becomes true once any newly mounted row's measured height differs
                    // from its previous height.
                    changed |= row.mount();
                }
            }

            if (changed) invalidateHierarchy();

            if (changed && pane != null) {

                // The pane and then the table are validated so the new heights are applied before
                // the anchor is measured again.
                pane.validate();
                validate();

                if (bottom) {
                    pane.setScrollPercentY(1f);
                } else if (anchor != null) {

                    float newTop = getHeight() - anchor.getY() - anchor.getHeight();
                    // Scroll shifts by however far the anchor moved; if rows above it grew so its
                    // top went from 1000 to 1080, scrollY rises by 80.
                    pane.setScrollY(pane.getScrollY() + newTop - oldTop);
                }

                // The visual scroll jumps to the corrected position instead of animating there.
                pane.updateVisualScroll();
            }
        }
        finally {
            // The guard is reset even if a factory throws.
            refreshing = false;
        }
    }

    public int getMountedRowCount() {
        return mounted.size();
    }

    public int getLazyRowCount() {
        return rows.size();
    }

    /**
     * Only content is released; the placeholders stay in rows and mount again when they come back
     * into the window.
     */
    public void releaseAll() {
        for (Row row : mounted) row.release();
        mounted.clear();
    }

    @Override
    public void clearChildren(boolean unfocus) {

        // The null check covers an override called from the superclass constructor, before this
        // field is assigned.
        if (rows != null) {

            releaseAll();
            rows.clear();
        }

        super.clearChildren(unfocus);
    }

    public interface Factory { Actor create(); }

    public interface Visitor { void visit(Actor actor); }

    /**
     * Placeholder whose preferred height starts as the estimate and becomes the measured content
     * height once mounted; that height is kept after release, so scrolling back does not shift the
     * layout.
     */
    public final class Row extends WidgetGroup {

        private final Factory factory;
        private float preferredWidth, preferredHeight;
        private Actor content;
        /**
         * Position in rows; refreshWindow reassigns it whenever the row falls inside the window.
         */
        private int index;

        private Row(float width, float estimatedHeight, Object key, Factory factory) {

            this.factory = factory;
            preferredWidth = width;
            // Zero or negative estimates become 1, so every row still occupies space.
            preferredHeight = Math.max(1f, estimatedHeight);
            setSize(width, preferredHeight);
            setUserObject(key);
            setTransform(false);
            // The size is read before the row is added, so this equals its position in rows.
            index = rows.size();
        }

        @Override
        public float getPrefWidth() { return preferredWidth; }

        @Override
        public float getPrefHeight() { return preferredHeight; }

        private boolean mount() {

            content = factory.create();
            if (content == null) throw new IllegalStateException("Null lazy row");

            // Layout content is sized to the row width and its preferred height, then validated so
            // getHeight reflects it; other actors keep their own size.
            if (content instanceof Layout) {

                Layout layout = (Layout) content;
                content.setSize(preferredWidth, layout.getPrefHeight());
                layout.validate();
            }

            float height = Math.max(1f, content.getHeight());
            // Differences of 0.5 or less do not count as a change; for example, an estimate of 100
            // and content of 100.3 is not a change, although the stored height still becomes
            // 100.3.
            boolean changed = Math.abs(height - preferredHeight) > .5f;
            preferredHeight = height;
            addActor(content);
            invalidate();

            return changed;
        }

        @Override
        public void layout() {
            // Content is centred horizontally and aligned to the row bottom.
            if (content != null)
                content.setPosition((getWidth() - content.getWidth()) / 2f, 0f);
        }

        /**
         * Dropping the content and the mounted entry makes the next refreshWindow call the factory
         * again if the row is still inside the window.
         */
        public void refresh() {
            release();
            mounted.remove(this);
        }

        private void release() {

            if (content == null) {
                return;
            }

            // The hook runs while the content is still attached, before any disposal.
            released(content);

            LazyTable.visit(content, actor -> {
                if (actor instanceof URLImage) {
                    ((URLImage) actor).discard();
                }
            });

            if (content instanceof Group) {
                SchnopsnActor.recursivelyDispose((Group) content);
            }

            content.remove();
            content = null;
        }
    }
}

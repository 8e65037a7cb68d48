/*
 * Holds the layout state shared by every viewer mode (column count, letterbox flag, scroll
 * offset). It also supplies the two layouts that subclasses choose between in getCellRect and
 * getContentHeight: the paged classic grid and the continuous 16:9 grid. The layout helpers read
 * the view's size and channel count, so they need attach to have run first. Every change to the
 * scroll offset ends in clampScroll, and updateLayout and onScrollEnd then tell the view through
 * onLayoutChanged.
 */
package com.tallazo.security.view.module;

import android.graphics.Rect;

import com.tallazo.security.view.RenderView;

/**
 * Lays out the channel slots of a {@link RenderView}. Slots are stacked vertically and the
 * module keeps a vertical scroll offset for the slots that do not fit on screen.
 */
public abstract class RenderModule {
    /**
     * Set by attach; while it is null, clampScroll and updateLayout leave the offset unclamped and
     * notify nothing.
     */
    protected RenderView view;
    protected int columnCount = 1;
    protected boolean letterBox = false;
    /**
     * Pixels the content is shifted upwards; after clampScroll it lies in 0..max(0, content height
     * - view height).
     */
    protected int scrollY = 0;

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        // At least one column, so the layout helpers never divide by zero.
        this.columnCount = Math.max(1, columnCount);
    }

    /**
     * true keeps each frame's aspect ratio inside its cell (bars around it); false stretches the
     * frame over the whole cell.
     */
    public void setLetterBox(boolean letterBox) {
        this.letterBox = letterBox;
    }

    public boolean isLetterBox() {
        return letterBox;
    }

    /**
     * Recomputes the layout after a change of the column count. resetScroll moves back to the
     * first row; keepSelection scrolls so that the view's current channel stays on screen.
     */
    public void updateLayout(boolean resetScroll, boolean keepSelection) {
        if (resetScroll) {
            scrollY = 0;
        }
        if (view == null) {
            return;
        }
        if (keepSelection) {
            int slot = view.getSlotOfChannel(view.getCurrentChannel());
            Rect cell = new Rect();
            // Only a cell partly or wholly off screen moves the scroll, by its top, which already
            // includes the current scrollY, so its top lands at the view's top.
            if (slot >= 0 && getCellRect(slot, cell) && (cell.top < 0 || cell.bottom > view.getHeight())) {
                scrollY += cell.top;
            }
        }
        // Clamping after the jump means a cell on the last row may end up with the content's
        // bottom at the view's bottom instead.
        clampScroll();
        view.onLayoutChanged();
    }

    /**
     * Carries the column count, the letterbox setting and the scroll offset over from the module
     * this one replaces.
     */
    public void copyStateFrom(RenderModule other) {
        if (other == null) {
            return;
        }
        columnCount = other.columnCount;
        letterBox = other.letterBox;
        // The copied offset may not fit this layout; attach clamps it once the view is known.
        scrollY = other.scrollY;
    }

    /**
     * Called by RenderView.setRenderModule.
     */
    public void attach(RenderView view) {
        this.view = view;
        clampScroll();
    }

    /**
     * Fills out with the slot's cell in view coordinates. Returns false when the slot has no cell
     * in this layout (the cell may still be off screen when true is returned).
     */
    public abstract boolean getCellRect(int slot, Rect out);

    /**
     * Height of all rows together, in pixels.
     */
    protected abstract int getContentHeight();

    /**
     * Moves the content by dy pixels (positive scrolls down).
     */
    public void scrollBy(int dy) {
        scrollY += dy;
        clampScroll();
    }

    /**
     * Called when a scroll gesture ends.
     */
    public void onScrollEnd() {
    }

    protected void clampScroll() {
        if (view == null) {
            return;
        }
        // When the content is shorter than the view, max is negative and the next check brings
        // scrollY back to 0.
        int max = getContentHeight() - view.getHeight();
        if (scrollY > max) {
            scrollY = max;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /**
     * n x n cells per screen page; pages follow each other downwards.
     */
    protected boolean classicCell(int slot, Rect out) {
        int width = view.getWidth();
        int height = view.getHeight();
        int n = columnCount;
        int perPage = n * n;
        // Example: n = 2 puts four cells on a page, and slot 5 lands on page 1, row 0, column 1.
        int page = slot / perPage;
        int index = slot % perPage;
        int row = index / n;
        int col = index % n;
        int top = page * height - scrollY;
        // Edges come from col * width / n, so rounding leaves no gaps; width 1000 and n = 3 give
        // columns 0-333, 333-666 and 666-1000.
        out.set(col * width / n, top + row * height / n,
                (col + 1) * width / n, top + (row + 1) * height / n);
        return true;
    }

    protected int classicContentHeight() {
        int perPage = columnCount * columnCount;
        // Pages are rounded up, and with no channels there is still one page.
        int pages = (view.getChannelCount() + perPage - 1) / perPage;
        return Math.max(1, pages) * view.getHeight();
    }

    /**
     * columnCount cells per row, each 16:9; rows scroll continuously. A grid shorter than the
     * view is centred vertically.
     */
    protected boolean multiCell(int slot, Rect out) {
        int width = view.getWidth();
        int n = columnCount;
        // Divides by n first, so width 1080 and n = 4 give 270 * 9 / 16 = 151 px rows.
        int cellHeight = width / n * 9 / 16;
        int row = slot / n;
        int col = slot % n;
        int offset = -scrollY;
        int content = multiContentHeight();
        if (content < view.getHeight()) {
            // A grid that fits is centred regardless of scrollY.
            offset = (view.getHeight() - content) / 2;
        }
        out.set(col * width / n, offset + row * cellHeight,
                (col + 1) * width / n, offset + (row + 1) * cellHeight);
        return true;
    }

    protected int multiContentHeight() {
        int n = columnCount;
        // Rows are rounded up, so a partly filled last row counts in full.
        int rows = (view.getChannelCount() + n - 1) / n;
        return rows * (view.getWidth() / n * 9 / 16);
    }
}

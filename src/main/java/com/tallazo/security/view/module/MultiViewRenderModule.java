/*
 * Uses the shared multiCell layout and its content height, keeping the base class's continuous
 * scrolling with no page snapping.
 */
package com.tallazo.security.view.module;

import android.graphics.Rect;

/**
 * Scroll viewer: columnCount 16:9 cells per row, scrolling vertically through all channels.
 */
public class MultiViewRenderModule extends RenderModule {

    public MultiViewRenderModule() {
    }

    @Override
    public boolean getCellRect(int slot, Rect out) {
        return multiCell(slot, out);
    }

    @Override
    protected int getContentHeight() {
        return multiContentHeight();
    }
}

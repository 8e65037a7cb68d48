/*
 * Shows the view's high-res channel in a cell covering the whole view and gives no cell to any
 * other slot. Without a high-res channel it falls back to the classic or multi layout chosen at
 * construction, including that layout's content height, so scrolling works as in the viewer it
 * came from.
 */
package com.tallazo.security.view.module;

import android.graphics.Rect;

/**
 * One channel (the view's high-res channel) over the whole view. It remembers whether it was
 * opened from the classic viewer; while no high-res channel is set it lays the channels out
 * like that viewer.
 */
public class SingleViewRenderModule extends RenderModule {
    private final boolean classic;

    public SingleViewRenderModule(boolean classic) {
        this.classic = classic;
    }

    @Override
    public boolean getCellRect(int slot, Rect out) {
        int channel = view.getHighResChannel();
        if (channel < 0) {
            return classic ? classicCell(slot, out) : multiCell(slot, out);
        }
        if (slot != view.getSlotOfChannel(channel)) {
            return false;
        }
        out.set(0, 0, view.getWidth(), view.getHeight());
        return true;
    }

    @Override
    protected int getContentHeight() {
        if (view.getHighResChannel() < 0) {
            return classic ? classicContentHeight() : multiContentHeight();
        }
        // Content exactly one view high keeps the scroll pinned at 0.
        return view.getHeight();
    }
}

/*
 * Uses the shared classic grid and scrolls page by page: when a gesture ends, the offset is
 * rounded to a whole view height.
 */
package com.tallazo.security.view.module;

import android.graphics.Rect;

/**
 * Classic viewer: a fixed n x n grid filling the view. Channels beyond n x n are on further
 * pages, reached by scrolling vertically; a scroll snaps to the nearest page when it ends.
 */
public class ClassicViewRenderModule extends RenderModule {

    public ClassicViewRenderModule() {
    }

    @Override
    public boolean getCellRect(int slot, Rect out) {
        return classicCell(slot, out);
    }

    @Override
    protected int getContentHeight() {
        return classicContentHeight();
    }

    @Override
    public void onScrollEnd() {
        if (view == null || view.getHeight() < 1) {
            return;
        }
        int height = view.getHeight();
        // Rounds to the nearest page; with height 800 and scrollY 1300 this gives (1300 + 400) /
        // 800 * 800 = 1600.
        scrollY = (scrollY + height / 2) / height * height;
        clampScroll();
        view.onLayoutChanged();
    }
}

package com.tallazo.security.view;

import android.content.Context;

/**
 * Callbacks of {@link RenderView}. All are delivered on the main thread. Subclasses override
 * the callbacks they need; the others do nothing.
 */
public abstract class RenderListener {
    protected final Context context;

    public RenderListener(Context context) {
        this.context = context;
    }

    /**
     * A horizontal fling. forward is true for a right-to-left fling (next).
     */
    public void onFling(boolean forward) {
    }

    /**
     * The set of channels on screen in the grid changed. Bit n set means channel n is visible.
     */
    public void onVisibleChannelsChanged(int channels) {
    }

    /**
     * The view has a size and draws from now on.
     */
    public void onRenderReady() {
    }

    /**
     * A confirmed single tap. channel is -1 when the tap is outside every channel.
     */
    public void onSingleTap(int event, int pointerCount, int channel) {
    }

    /**
     * A double tap. channel is -1 when the tap is outside every channel.
     */
    public void onDoubleTapped(int event, int pointerCount, int channel) {
    }

    /**
     * A PTZ gesture ended (finger lifted in PTZ mode).
     */
    public void onPtzGestureEnd(int channel) {
    }

    /**
     * A PTZ drag in PTZ mode. action is a direction mask: 1 up, 2 down, 4 left, 8 right (5, 6, 9
     * and 10 are the diagonals). value is the drag speed, 0 to 6.
     */
    public void onPtzGesture(int action, float value, int channel) {
    }

    /**
     * The slot order changed. order[slot] is the channel shown in that slot (32 entries).
     */
    public void onChannelOrderChanged(int[] order) {
    }

    /**
     * A pinch in PTZ mode: above 0 zoom in, below 0 zoom out, 0 stop.
     */
    public void onPinch(int pinch, int channel) {
    }
}

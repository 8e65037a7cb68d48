/*
 * Carries one channel's frame size; the no-argument constructor and the zero defaults keep isValid
 * false until a channel and a positive size are set.
 */
package com.tallazo.security.view.frame;

/**
 * The latest frame of one channel as the render view knows it: the channel and the frame size
 * reported by the frame callback. The pixels stay in the DVR library (Dra2JniLib.captureFrame).
 */
public class FrameData {
    public int channel = -1;
    public int width = 0;
    public int height = 0;

    public FrameData() {
    }

    public FrameData(int channel) {
        this.channel = channel;
    }

    /** true once a frame with a size has arrived for the channel. */
    public boolean isValid() {
        return channel >= 0 && width > 0 && height > 0;
    }
}

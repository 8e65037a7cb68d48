/*
 * Maps touches on the slider layer to one of three layers and keeps the selected index. The layers
 * carry the visible state: only the current one is selected, and during a drag only the enabled
 * one under the finger is pressed. onTouch finds the layer under the finger with findLayer and,
 * when the finger lifts, calls moveTo, which updates the selection, redraws the slider layer and
 * notifies the listener. setReady and setLocked gate all touch handling, and moveTo with silent
 * set shows an outside state without reporting it as a user choice.
 */
package com.tallazo.security.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The security slider: three layers side by side in the slider layer, position 0 = secure,
 * 1 = release, 2 = at home. Set as the slider layer's touch listener; lifting the finger over an
 * enabled layer other than the current one selects it and calls the listener. Touches are
 * ignored while the slider is locked or not ready.
 */
public class SlideController implements View.OnTouchListener {

    public interface SlideListener {
        /** The user picked a position (0 secure, 1 release, 2 at home). */
        void onSlideSelected(int state);
    }

    /**
     * Indexed by position; any entry may be null and is then skipped everywhere.
     */
    private final ViewGroup[] layers;
    private SlideListener slideListener = null;
    /**
     * Starts at 1 with no layer marked selected; the first moveTo sets the selected flags.
     */
    private int position = 1;
    /**
     * Both flags start closed, so touches are refused until setReady(true) and setLocked(false)
     * have both been called.
     */
    private boolean ready = false;
    private boolean locked = true;

    public SlideController(ViewGroup secure, ViewGroup release, ViewGroup athome) {
        layers = new ViewGroup[]{secure, release, athome};
    }

    public void setSlideListener(SlideListener listener) {
        slideListener = listener;
    }

    /** false until the device's state is known. */
    public void setReady(boolean ready) {
        this.ready = ready;
        if (!ready) {
            // Drops a highlight left from a drag in progress when the gate closed, since onTouch
            // handles no later ACTION_UP while closed.
            clearPressed();
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        if (locked) {
            clearPressed();
        }
    }

    /**
     * Moves the slider to a position.
     *
     * @param silent true = only show it (the device's state), false = as if the user picked it
     */
    public void moveTo(View sliderLayer, int pos, boolean silent) {
        // Out-of-range positions change neither the selection nor the listener.
        if (pos < 0 || pos >= layers.length) {
            return;
        }
        position = pos;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].setSelected(i == pos);
            }
        }
        if (sliderLayer != null) {
            sliderLayer.invalidate();
        }
        // A silent move still updates position, so a later lift on that same layer counts as no
        // change.
        if (!silent && slideListener != null) {
            slideListener.onSlideSelected(pos);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false hands the event to the view's own handling.
        if (locked || !ready) {
            return false;
        }
        int target = findLayer(view, event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < layers.length; i++) {
                    if (layers[i] != null) {
                        // A disabled layer under the finger is not highlighted, and leaving every
                        // layer (target -1) clears all highlights.
                        layers[i].setPressed(i == target && layers[i].isEnabled());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                clearPressed();
                // Example: with position 1, lifting over enabled layer 2 selects 2 and notifies
                // the listener. Lifting over layer 1, over a disabled layer or outside every layer
                // falls through to performClick.
                if (target >= 0 && target != position && layers[target].isEnabled()) {
                    moveTo(view, target, false);
                } else {
                    view.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPressed();
                return true;
            default:
                return true;
        }
    }

    /** Index of the layer under (x, y) of the slider layer, or -1. */
    private int findLayer(View sliderLayer, float x, float y) {
        Rect rect = new Rect();
        for (int i = 0; i < layers.length; i++) {
            ViewGroup layer = layers[i];
            // Invisible and gone layers never match, even where the point lies inside their
            // bounds.
            if (layer == null || layer.getVisibility() != View.VISIBLE) {
                continue;
            }
            layer.getDrawingRect(rect);
            // A layer nested in the slider layer has its rect mapped up through its parents. Any
            // other layer is placed by the difference of its left and top from the slider layer's,
            // which gives 0,0 when it is the slider layer itself.
            if (layer != sliderLayer && sliderLayer instanceof ViewGroup
                    && isDescendant((ViewGroup) sliderLayer, layer)) {
                ((ViewGroup) sliderLayer).offsetDescendantRectToMyCoords(layer, rect);
            } else {
                rect.offsetTo(layer.getLeft() - sliderLayer.getLeft(),
                        layer.getTop() - sliderLayer.getTop());
            }
            // Layers are tested in index order, so where rects overlap the lowest index wins; the
            // coordinates are truncated to whole pixels.
            if (rect.contains((int) x, (int) y)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isDescendant(ViewGroup parent, View child) {
        Object current = child.getParent();
        // Climbs until the parent is no longer a View, which ends the walk at the top of the view
        // tree.
        while (current instanceof View) {
            if (current == parent) {
                return true;
            }
            current = ((View) current).getParent();
        }
        return false;
    }

    private void clearPressed() {
        for (ViewGroup layer : layers) {
            if (layer != null) {
                layer.setPressed(false);
            }
        }
    }
}

/*
 * Drives a draggable drawer: touches translate a target view between two configured ends, and on
 * release the view animates to one of them. Callers set the target, the range and, optionally, a
 * dim view and listeners. setSlideEnabled and setSlideTarget may be called in either order,
 * because each installs the touch listener once both a target and enabling are present. onTouch
 * records the down point and follows moves beyond the touch slop while tracking velocity. On
 * release it calls settle, which animates the view and notifies listeners; the drag state lives in
 * fields shared across one touch sequence.
 */
package com.tallazo.security.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user drag a drawer view between two translations: the side menu (SideMenu, along X)
 * and the bottom control panel (EventViewer, along Y).
 * <p>
 * The range [min, max] is the translation of the target. The drawer is "opened" at max and
 * closed at min; a range that lies left of 0 (min &lt; 0) moves along X, any other along Y. So
 * the side menu (-menuWidth+handle .. 0) is opened when fully shown, and the bottom panel
 * (0 .. height-handle) is "opened" when slid down, i.e. hidden.
 * <p>
 * The controller handles the touches of the views it is set on as a View.OnTouchListener
 * (and of the target itself after setSlideEnabled(true)). After a release the drawer settles
 * at the nearer end (or the end a fling points to). An optional dim view fades with it.
 */
public class BottomMenuController implements View.OnTouchListener {
    /**
     * Follows the drags.
     */
    public interface DrawerListener {
        /** A finger went down on the drawer. */
        void onDragStarted();

        /**
         * The finger moves the drawer.
         * @param opened true while the drawer stands off its closed end (min)
         */
        void onDragging(boolean opened);

        /**
         * The finger was lifted and the drawer settles.
         * @param opened true when it settles opened (at max), false when closed (at min)
         */
        void onDragFinished(boolean opened);
    }

    /**
     * Milliseconds for a settle that crosses the whole range; shorter distances get a proportional
     * share.
     */
    private static final long SETTLE_DURATION = 200;

    private final Activity activity;
    private final List<DrawerListener> listeners = new ArrayList<>();
    private View target = null;
    private View dimmedView = null;
    private boolean slideEnabled = false;
    private boolean opened = false;
    private int min = 0;
    private int max = 0;

    // Drag state
    private boolean dragging = false;
    /**
     * Raw screen coordinate, X or Y depending on the axis, where the finger went down; moves are
     * measured from it.
     */
    private float downPosition = 0;
    /**
     * Translation at the down event, so a drag adds the finger's offset to wherever the drawer
     * already stood, even if it was stopped mid-animation.
     */
    private float downTranslation = 0;
    private float lastPosition = 0;
    /**
     * Event time in ms of the previous sample; used with lastPosition to measure velocity.
     */
    private long lastTime = 0;
    /**
     * Last measured speed in px per ms, signed along the axis; positive points toward max, reset
     * on each down.
     */
    private float velocity = 0;

    public BottomMenuController(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param opened The drawer's state as the caller has placed it
     */
    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * @param enabled true lets the target itself be dragged (the controller becomes its touch
     *                listener)
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setSlideEnabled(boolean enabled) {
        slideEnabled = enabled;
        if (target != null) {
            // Null removes the listener, so disabling stops drags on the target itself while other
            // views the controller is set on keep working.
            target.setOnTouchListener(enabled ? this : null);
        }
    }

    /**
     * @param view The view that the drags move
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setSlideTarget(View view) {
        target = view;
        // Installs the listener only if enabling came first; otherwise setSlideEnabled does it
        // later.
        if (target != null && slideEnabled) {
            target.setOnTouchListener(this);
        }
    }

    /**
     * @param view A dim layer that is opaque when the drawer is opened and transparent when
     *             closed
     */
    public void setDimmedView(View view) {
        dimmedView = view;
    }

    public void addDrawerListener(DrawerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * @param min Translation of the closed drawer
     * @param max Translation of the opened drawer
     */
    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    private boolean isHorizontal() {
        // The axis follows only the sign of min: the side menu's closed end is negative, the
        // bottom panel's is 0, so a range such as 0..300 is vertical.
        return min < 0;
    }

    private float getTranslation() {
        return isHorizontal() ? target.getTranslationX() : target.getTranslationY();
    }

    private void setTranslation(float value) {
        if (isHorizontal()) {
            target.setTranslationX(value);
        } else {
            target.setTranslationY(value);
        }
        // Every finger move refreshes the dim layer here; during settle the animator's update
        // listener does it instead, since settle does not call setTranslation.
        updateDim(value);
    }

    private void updateDim(float value) {
        // An empty range would divide by zero below, so the dim is left unchanged.
        if (dimmedView == null || max == min) {
            return;
        }
        // Example: min -600, max 0 and value -150 give 450/600 = 0.75 alpha; at min the fraction
        // is 0 and the layer is made INVISIBLE so it no longer draws.
        float fraction = (value - min) / (float) (max - min);
        dimmedView.setVisibility(fraction > 0f ? View.VISIBLE : View.INVISIBLE);
        dimmedView.setAlpha(fraction);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Without a target or with an empty range the touch is not consumed, so the view handles
        // it normally.
        if (target == null || max == min) {
            return false;
        }
        // Raw coordinates are used because the target moves under the finger; view-relative
        // coordinates would shift with every translation.
        float position = isHorizontal() ? event.getRawX() : event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stopping a running settle lets the finger catch the drawer mid-animation;
                // downTranslation then reads where it stopped.
                target.animate().cancel();
                dragging = false;
                downPosition = position;
                downTranslation = getTranslation();
                lastPosition = position;
                lastTime = event.getEventTime();
                velocity = 0;
                for (DrawerListener listener : listeners) {
                    listener.onDragStarted();
                }
                // The down must be consumed, or the view receives none of the following MOVE and
                // UP events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Until the finger travels the system touch slop the gesture may still be a tap,
                // so nothing moves yet.
                if (!dragging && Math.abs(position - downPosition)
                        < ViewConfiguration.get(activity).getScaledTouchSlop()) {
                    return true;
                }
                dragging = true;
                long time = event.getEventTime();
                // Two samples with the same timestamp would divide by zero, so the previous
                // velocity is kept.
                if (time > lastTime) {
                    velocity = (position - lastPosition) / (time - lastTime);
                }
                lastPosition = position;
                lastTime = time;
                // Example: range 0..900, drawer at 0, finger down at y 500 and now at 800 gives
                // 300; a move to 1500 would give 1000, clamped to 900.
                float value = Math.max(min, Math.min(max, downTranslation + position - downPosition));
                setTranslation(value);
                for (DrawerListener listener : listeners) {
                    listener.onDragging(value > min);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    // No drag happened: an UP becomes a click on the touched view and a CANCEL is
                    // dropped; the result tells whether a click handler ran.
                    return event.getActionMasked() == MotionEvent.ACTION_UP && view.performClick();
                }
                dragging = false;
                boolean open;
                // A flick faster than 0.5 px per ms chooses the end by its direction; slower
                // releases go to the nearer end, e.g. in range -600..0 anything above -300 opens.
                if (Math.abs(velocity) > 0.5f) {
                    open = velocity > 0;
                } else {
                    open = getTranslation() > (min + max) / 2f;
                }
                settle(open);
                return true;
            default:
                return false;
        }
    }

    private void settle(final boolean open) {
        // The state is set before animating, so the listeners called below see the end the drawer
        // is heading to.
        opened = open;
        float end = open ? max : min;
        float start = getTranslation();
        // Example: range 0..900 with the drawer at 600 settling to max gives 200 * 300 / 900 = 66
        // ms; a release already at the end gives 0 ms.
        long duration = (long) (SETTLE_DURATION * Math.abs(end - start) / Math.abs(max - min));
        if (isHorizontal()) {
            target.animate().translationX(end);
        } else {
            target.animate().translationY(end);
        }
        // View.animate() returns the same animator on every call, so the translation set above and
        // these settings apply to one animation.
        target.animate().setDuration(duration).setInterpolator(new DecelerateInterpolator())
                .setUpdateListener(animation -> updateDim(getTranslation()))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listeners are cleared because the view's animator is reused and
                        // would otherwise keep calling them on later animations of the target.
                        target.animate().setUpdateListener(null).setListener(null);
                    }
                })
                .start();
        // Listeners are told as the settle animation starts, not when it ends.
        for (DrawerListener listener : listeners) {
            listener.onDragFinished(open);
        }
    }
}

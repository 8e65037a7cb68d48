/*
 * Runs a pop-up menu: a dark panel holding an upper and a lower column of buttons inside a
 * transparent layer that fills this view's area. The caller sets the anchor, the listener and the
 * buttons, then calls toggle; each layout pass moves the panel next to the anchor by translation.
 * A button click first closes the menu and then reports the button, and show and dismiss report
 * visibility changes only when it really changes.
 */
package com.tallazo.security.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A small menu of buttons that opens next to an anchor view (the viewer button): the upper
 * buttons (column counts, indented) above the lower buttons (viewer types). The view itself is
 * a transparent layer over its area; a touch outside the menu closes it. It starts hidden; a
 * click on any button reports it and closes the menu.
 */
public class OverlayButton extends FrameLayout {

    public interface OnOverlayListener {
        void onButtonClicked(View button);

        void onVisibilityChanged(boolean visible);
    }

    private View anchor;
    private OnOverlayListener listener;
    /**
     * Kept for setUpperLabels; starts empty, so labels set before any buttons change nothing.
     */
    private Button[] upperButtons = new Button[0];
    private final LinearLayout panel;
    private final LinearLayout upperLayer;
    private final LinearLayout lowerLayer;

    public OverlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Black with alpha 200 of 255, so what lies behind the panel shows through faintly.
        panel.setBackgroundColor(Color.argb(200, 0, 0, 0));
        upperLayer = new LinearLayout(context);
        upperLayer.setOrientation(LinearLayout.VERTICAL);
        lowerLayer = new LinearLayout(context);
        lowerLayer.setOrientation(LinearLayout.VERTICAL);
        panel.addView(upperLayer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(lowerLayer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden until toggle, so the layer does not take touches before the menu is opened.
        setVisibility(View.GONE);
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    public void setOnOverlayListener(OnOverlayListener listener) {
        this.listener = listener;
    }

    /**
     * Left indent of the upper buttons, in dp.
     */
    public void setIndentOffsetDp(int dp) {
        // Converts dp to pixels: 12 dp at a density of 3.0 is 36 pixels.
        int indentOffsetPx = Math.round(dp * getResources().getDisplayMetrics().density);
        upperLayer.setPadding(indentOffsetPx, 0, 0, 0);
    }

    public void setUpperButtons(Button... buttons) {
        upperButtons = buttons;
        fill(upperLayer, buttons);
    }

    public void setLowerButtons(Button... buttons) {
        fill(lowerLayer, buttons);
    }

    /**
     * labels[i] is the text of upper button i; a null label leaves the button without text.
     */
    public void setUpperLabels(String[] labels) {
        for (int i = 0; i < upperButtons.length; i++) {
            // A missing or null label gives empty text; labels beyond the number of buttons are
            // ignored.
            String label = (labels != null && i < labels.length) ? labels[i] : null;
            upperButtons[i].setText(label == null ? "" : label);
        }
    }

    private void fill(LinearLayout layer, Button[] buttons) {
        layer.removeAllViews();
        for (Button button : buttons) {
            // A view can have only one parent and addView throws otherwise, so each button is
            // taken from where it was before.
            if (button.getParent() instanceof ViewGroup) {
                ((ViewGroup) button.getParent()).removeView(button);
            }
            // Replaces any click listener the caller set on the button; the menu closes first, so
            // onVisibilityChanged(false) arrives before onButtonClicked.
            button.setOnClickListener(v -> {
                dismiss();
                if (listener != null) {
                    listener.onButtonClicked(v);
                }
            });
            layer.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void toggle() {
        if (getVisibility() == View.VISIBLE) {
            dismiss();
        } else {
            show();
        }
    }

    private void show() {
        // Returning early keeps the listener from hearing the same change twice.
        if (getVisibility() == View.VISIBLE) {
            return;
        }
        setVisibility(View.VISIBLE);
        // A new layout pass runs placeAtAnchor with the anchor's current position.
        requestLayout();
        if (listener != null) {
            listener.onVisibilityChanged(true);
        }
    }

    public void dismiss() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        setVisibility(View.GONE);
        if (listener != null) {
            listener.onVisibilityChanged(false);
        }
    }

    /**
     * A touch outside the menu closes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dismiss();
        }
        // Returning true consumes every touch that reaches the layer, so views beneath it get
        // nothing while the menu is open.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Placed after super.onLayout so the panel's size is known.
        placeAtAnchor();
    }

    /**
     * Lines the menu's left edge up with the anchor and puts it above the anchor, or below it
     * when there is no room above.
     */
    private void placeAtAnchor() {
        if (anchor == null) {
            return;
        }
        int[] anchorPos = new int[2];
        int[] ownPos = new int[2];
        anchor.getLocationInWindow(anchorPos);
        getLocationInWindow(ownPos);
        float x = anchorPos[0] - ownPos[0];
        // Tries the spot above the anchor first: anchor top minus panel height, in this view's
        // coordinates; a negative value means no room, so the panel goes right below the anchor.
        float y = anchorPos[1] - ownPos[1] - panel.getHeight();
        if (y < 0) {
            y = anchorPos[1] - ownPos[1] + anchor.getHeight();
        }
        // Keeps the panel inside the layer: with a width of 1080, a panel 400 wide and x of 900, x
        // becomes 680.
        x = Math.max(0, Math.min(x, getWidth() - panel.getWidth()));
        y = Math.max(0, Math.min(y, getHeight() - panel.getHeight()));
        panel.setTranslationX(x);
        panel.setTranslationY(y);
    }
}

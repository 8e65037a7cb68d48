/*
 * Draws a scrolling 24-hour timeline for several channels and turns horizontal drags into time
 * selections. The view always shows a three-hour window centred on position. secondsToX maps times
 * into that window for the minute bars, the hour ticks and the cursor alike. Per-channel minute
 * arrays for records and events are set by row and drawn as merged runs. Playback feeds position
 * through updateTime, which is ignored while a finger is down, and the listener hears when a touch
 * starts, while a drag moves and when it ends.
 */
package com.tallazo.security.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * A one-day timeline with one row per channel. Recorded minutes are drawn in green and event
 * minutes in red. The position (seconds since midnight; 86400 = live) is the fixed cursor in the
 * middle; dragging moves the day under it and selects a time when the finger is lifted.
 */
public class TimelineView extends View {
    /**
     * Seconds in a day; a position equal to this is live, and onDraw then labels the cursor LIVE
     * instead of a clock time.
     */
    public static final int LIVE = 24 * 3600;
    private static final int MINUTES = 24 * 60;

    public interface OnTimelineListener {
        /** While dragging: seconds is the time under the cursor, since midnight. */
        void onTimeChanging(int seconds);

        /** true when a finger touches the timeline, false when it is lifted. */
        void onTouchStateChanged(boolean touching);

        /** A drag ended at seconds (since midnight). */
        void onTimeSelected(int seconds);
    }

    private OnTimelineListener listener;
    private int position = LIVE;
    private int channelCount = 0;
    /**
     * Both arrays are kept at channelCount length by setChannelCount and clear, so the setters can
     * bound-check rows against them; a null row draws nothing.
     */
    private byte[][] recordData = new byte[0][];
    private byte[][] eventData = new byte[0][];
    /**
     * While true, updateTime still stores the new position but does not redraw; resumeUpdate
     * redraws with the latest one.
     */
    private boolean updatePaused = false;
    private boolean touching = false;
    /**
     * Set once a move passes the 4 dp slop; only then does lifting report a selected time.
     */
    private boolean dragged = false;
    private float lastX;
    /**
     * Seconds shown across the full width; with position at the centre, 1.5 hours show on each
     * side.
     */
    private final int spanSeconds = 3 * 3600;

    private final Paint backPaint = new Paint();
    private final Paint recordPaint = new Paint();
    private final Paint eventPaint = new Paint();
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint();
    private final float density;

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        backPaint.setColor(Color.rgb(40, 40, 40));
        recordPaint.setColor(Color.rgb(60, 170, 80));
        eventPaint.setColor(Color.rgb(220, 60, 60));
        tickPaint.setColor(Color.LTGRAY);
        tickPaint.setTextSize(10 * density);
        cursorPaint.setColor(Color.YELLOW);
        cursorPaint.setStrokeWidth(2 * density);
    }

    public void setOnTimelineListener(OnTimelineListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the cursor to h:m:s; (24, 0, 0) is live.
     */
    public void setTime(int hour, int minute, int second) {
        // Clamped to 0..LIVE, so 25:00:00 becomes live and a negative time becomes midnight.
        // postInvalidate lets this run off the UI thread.
        position = Math.max(0, Math.min(LIVE, hour * 3600 + minute * 60 + second));
        postInvalidate();
    }

    /**
     * Position from a playing frame (any thread). Ignored while dragging.
     */
    public void updateTime(int hour, int minute, int second) {
        // A drag owns position; a frame arriving meanwhile would otherwise make the cursor jump
        // back.
        if (touching) {
            return;
        }
        position = Math.max(0, Math.min(LIVE, hour * 3600 + minute * 60 + second));
        if (!updatePaused) {
            postInvalidate();
        }
    }

    public void pauseUpdate() {
        updatePaused = true;
    }

    public void resumeUpdate() {
        updatePaused = false;
        postInvalidate();
    }

    /**
     * Writes the cursor time into ts6[3..5] (hour, minute, second). Nothing is written while the
     * timeline shows live.
     */
    public void savePosition(int[] ts6) {
        // At live there is no time to save, so the caller's array is left as it was; indexes 0..2
        // are never written.
        if (ts6 == null || ts6.length < 6 || position >= LIVE) {
            return;
        }
        // Example: position 45296 gives 12, 34 and 56.
        ts6[3] = position / 3600;
        ts6[4] = position / 60 % 60;
        ts6[5] = position % 60;
    }

    /**
     * Removes the record and event rows.
     */
    public void clear() {
        // Rows are emptied but the arrays keep channelCount length, so every row stays
        // addressable.
        recordData = new byte[channelCount][];
        eventData = new byte[channelCount][];
        postInvalidate();
    }

    public void setChannelCount(int count) {
        channelCount = Math.max(0, count);
        byte[][] records = new byte[channelCount][];
        byte[][] events = new byte[channelCount][];
        // Rows within both the old and new count keep their data, added rows start null, and rows
        // beyond the new count are dropped.
        for (int i = 0; i < channelCount && i < recordData.length; i++) {
            records[i] = recordData[i];
            events[i] = eventData[i];
        }
        recordData = records;
        eventData = events;
        postInvalidate();
    }

    /**
     * data holds one entry per minute of the day; non-zero marks a recorded minute.
     */
    public void setRecordData(int row, byte[] data) {
        if (row < 0 || row >= recordData.length) {
            return;
        }
        recordData[row] = data;
        postInvalidate();
    }

    /**
     * data holds one entry per minute of the day; non-zero marks a minute with an event.
     */
    public void setEventData(int row, byte[] data) {
        if (row < 0 || row >= eventData.length) {
            return;
        }
        eventData[row] = data;
        postInvalidate();
    }

    private float secondsToX(int seconds) {
        // Example: width 1080 and position 43200 put 44100 (15 minutes later) at 540 + 900 * 1080
        // / 10800 = 630.
        return getWidth() / 2f + (seconds - position) * (float) getWidth() / spanSeconds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, backPaint);
        float labelHeight = 14 * density;
        // At least one row, so the division is defined with no channels; the row loop then draws
        // nothing.
        int rows = Math.max(1, channelCount);
        float rowHeight = (height - labelHeight) / rows;
        // Pixels per minute; with width 1080 this is 1080 * 60 / 10800 = 6.
        float minuteWidth = (float) width * 60 / spanSeconds;
        for (int row = 0; row < channelCount; row++) {
            float top = labelHeight + row * rowHeight;
            float bottom = top + rowHeight - 1;
            drawMinutes(canvas, recordData[row], recordPaint, top, bottom, minuteWidth);
            // Events fill the lower half of the row and are drawn after the records, so they cover
            // the record bar there.
            drawMinutes(canvas, eventData[row], eventPaint, top + rowHeight / 2, bottom, minuteWidth);
        }
        // Hour ticks with labels.
        for (int hour = 0; hour <= 24; hour++) {
            float x = secondsToX(hour * 3600);
            // Ticks well outside the view are skipped; the 50 px margin keeps the label of a tick
            // just past the left edge partly visible.
            if (x < -50 || x > width + 50) {
                continue;
            }
            canvas.drawLine(x, labelHeight - 4 * density, x, height, tickPaint);
            canvas.drawText(String.format(Locale.US, "%02d:00", hour), x + 2, labelHeight - 4 * density, tickPaint);
        }
        float cx = width / 2f;
        canvas.drawLine(cx, 0, cx, height, cursorPaint);
        String label = position >= LIVE ? "LIVE" : String.format(Locale.US, "%02d:%02d:%02d",
                position / 3600, position / 60 % 60, position % 60);
        canvas.drawText(label, cx + 4 * density, height - 4 * density, cursorPaint);
    }

    private void drawMinutes(Canvas canvas, byte[] data, Paint paint, float top, float bottom,
                             float minuteWidth) {
        if (data == null) {
            return;
        }
        // Entries past a day's minutes are ignored, and a shorter array simply ends early.
        int count = Math.min(data.length, MINUTES);
        int start = -1;
        // The loop runs one step past the end, where on is forced false, so a run reaching the
        // last entry is still closed and drawn.
        for (int minute = 0; minute <= count; minute++) {
            boolean on = minute < count && data[minute] != 0;
            if (on && start < 0) {
                start = minute;
            } else if (!on && start >= 0) {
                float left = secondsToX(start * 60);
                // Each run of non-zero minutes becomes one rectangle; for example, minutes
                // 600..629 give one bar 30 minute widths wide starting at secondsToX(36000).
                canvas.drawRect(left, top, left + (minute - start) * minuteWidth, bottom, paint);
                start = -1;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragged = false;
                lastX = event.getX();
                // Keeps an enclosing scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onTouchStateChanged(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                // Until the drag starts, moves under 4 dp from the down point are ignored and
                // lastX stays put, so a tap does not shift the time and the first step includes
                // the slop.
                if (!dragged && Math.abs(dx) < 4 * density) {
                    return true;
                }
                dragged = true;
                lastX = event.getX();
                // Dragging right moves to an earlier time, one view width per spanSeconds.
                // Example: width 1080 and dx +36 px move 36 * 10800 / 1080 = 360 s earlier.
                position -= Math.round(dx * spanSeconds / Math.max(1, getWidth()));
                // Kept below LIVE, so a drag always ends on a time of day and never on live.
                position = Math.max(0, Math.min(LIVE - 1, position));
                invalidate();
                if (listener != null) {
                    listener.onTimeChanging(position);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                if (listener != null) {
                    listener.onTouchStateChanged(false);
                    // CANCEL ends the touch but selects nothing, and UP selects only after a real
                    // drag, so a tap reports no time.
                    if (dragged && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        listener.onTimeSelected(position);
                    }
                }
                dragged = false;
                return true;
            default:
                return true;
        }
    }
}

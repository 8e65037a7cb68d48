/*
 * Converts a drag vector, measured from where the drag began, into a PTZ direction bitmask and a
 * speed, and paints an eight-arrow guide. getAction and getSpeed share the same 24 dp dead zone,
 * so a direction of 0 always comes with speed 0. init should run first so sizes follow the screen
 * density; until then density is 1.
 */
package com.tallazo.security.view.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Turns PTZ drags into direction masks and speeds, and draws the PTZ guide (arrows in the eight
 * directions).
 */
public class PtzModule {
    /**
     * Bit flags, combined with OR for the diagonals.
     */
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final float MAX_SPEED = 6f;

    private float density = 1f;
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PtzModule() {
    }

    public void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        guidePaint.setColor(Color.WHITE);
        guidePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Direction mask of a drag from its start point: 1 up, 2 down, 4 left, 8 right, or two of
     * them for a diagonal. 0 while the drag is shorter than the dead zone (24 dp).
     */
    public int getAction(float dx, float dy) {
        if (Math.hypot(dx, dy) < 24 * density) {
            return 0;
        }
        // dy is negated because screen y grows downwards, so an upward drag gives 90 degrees.
        double angle = Math.toDegrees(Math.atan2(-dy, dx));
        if (angle < 0) {
            angle += 360;
        }
        // Eight sectors of 45 degrees, starting at "right" centred on 0 degrees.
        int sector = (int) (((angle + 22.5) % 360) / 45);
        // Example at density 2: dx 50 and dy -50 give 45 degrees and (67.5 % 360) / 45 = 1, so
        // RIGHT | UP. 350 degrees wraps to 12.5 and sector 0.
        switch (sector) {
            case 0:
                return RIGHT;
            case 1:
                return RIGHT | UP;
            case 2:
                return UP;
            case 3:
                return LEFT | UP;
            case 4:
                return LEFT;
            case 5:
                return LEFT | DOWN;
            case 6:
                return DOWN;
            // Only sector 7 (292.5 to 337.5 degrees) reaches here.
            default:
                return RIGHT | DOWN;
        }
    }

    /**
     * Speed 0 inside the dead zone, else 1..6: one more step per 32 dp of drag beyond it.
     */
    public float getSpeed(float dx, float dy) {
        // The distance is converted to dp before the dead zone is subtracted. Example: 88 dp gives
        // 64 dp beyond it and speed 1 + 2 = 3, and the cap of 6 is reached at 184 dp.
        float distance = (float) Math.hypot(dx, dy) / density - 24;
        if (distance <= 0) {
            return 0f;
        }
        return Math.min(MAX_SPEED, 1f + distance / 32f);
    }

    /**
     * Draws eight arrows around the centre of area with the given alpha (0..255).
     */
    public void drawGuide(Canvas canvas, Rect area, int alpha) {
        if (alpha <= 0) {
            return;
        }
        guidePaint.setAlpha(alpha);
        float cx = area.exactCenterX();
        float cy = area.exactCenterY();
        // Arrows sit a third of the shorter side from the centre, each a 12 dp triangle pointing
        // outwards.
        float radius = Math.min(area.width(), area.height()) / 3f;
        float size = 12 * density;
        for (int i = 0; i < 8; i++) {
            canvas.save();
            // Each arrow is built pointing right and rotated by a multiple of 45 degrees about the
            // centre; save and restore undo the rotation before the next arrow.
            canvas.rotate(i * 45f, cx, cy);
            Path arrow = new Path();
            arrow.moveTo(cx + radius + size, cy);
            arrow.lineTo(cx + radius, cy - size);
            arrow.lineTo(cx + radius, cy + size);
            arrow.close();
            canvas.drawPath(arrow, guidePaint);
            canvas.restore();
        }
    }
}

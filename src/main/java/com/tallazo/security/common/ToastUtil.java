/*
 * Collects small UI helpers: null-tolerant toasts, status bar colouring that picks icon contrast
 * from the colour's luminance, reset to the theme colour, the app's default window setup and
 * context-free dp conversion. setStatusBarColor and resetStatusBar both end in setLightStatusBar.
 * It changes only the light-status bit of the decor view's system UI flags and leaves the other
 * bits as they are.
 */
package com.tallazo.security.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * Toasts, status bar and window helpers, and dp conversion
 */
public class ToastUtil {
    /**
     * Shows a toast with a string resource.
     * @param context  Context
     * @param resId    String resource
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void showToast(Context context, int resId, int duration) {
        // A null context is skipped quietly instead of failing inside Toast.makeText.
        if (context == null) {
            return;
        }
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * Shows a toast with a text.
     * @param context  Context
     * @param text     Text
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void showToast(Context context, String text, int duration) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Colours the status bar ("indicator") of the activity. The status icons are drawn dark on a
     * light colour and light on a dark one.
     * @param activity   Activity
     * @param colorRes   Colour resource
     * @param drawBehind true lets the content draw under the status bar, false keeps it below
     */
    @SuppressWarnings("deprecation")
    public static void setStatusBarColor(Activity activity, int colorRes, boolean drawBehind) {
        Window window = activity.getWindow();
        int color = ContextCompat.getColor(activity, colorRes);
        // The translucent flag must be off and the window must draw system bar backgrounds, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        // Starting from the current flags keeps other system UI settings; turning drawBehind off
        // clears only LAYOUT_FULLSCREEN and leaves LAYOUT_STABLE set.
        int flags = decor.getSystemUiVisibility();
        if (drawBehind) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        decor.setSystemUiVisibility(flags);
        // Example: white has luminance 1.0, so the icons turn dark; black has 0 and keeps them
        // light.
        setLightStatusBar(window, Color.luminance(color) > 0.5f);
    }

    /**
     * Gives the status bar back the colour of the activity's theme, undoing setStatusBarColor.
     * @param activity Activity
     */
    public static void resetStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // The theme's statusBarColor attribute is read; black is used when the theme does not
        // define it.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.statusBarColor});
        int color = a.getColor(0, Color.BLACK);
        // TypedArray instances are pooled, so this one must be recycled once the colour is read.
        a.recycle();
        window.setStatusBarColor(color);
        setLightStatusBar(window, Color.luminance(color) > 0.5f);
    }

    @SuppressWarnings("deprecation")
    private static void setLightStatusBar(Window window, boolean light) {
        // Dark status icons exist from API 23 (M); on older versions the call changes nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Restores the app's default window setup after setContentView: portrait orientation, and
     * the content laid out inside the system bars (the app draws its own title bars).
     * @param activity Activity
     */
    public static void applyWindowInsets(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The activity's layout is the first child of the content frame, so this must run after
        // setContentView; before that only the orientation changes.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            View root = content.getChildAt(0);
            root.setFitsSystemWindows(true);
            // Insets are requested again so the new fitsSystemWindows setting takes effect on a
            // view that is already attached.
            root.requestApplyInsets();
        }
    }

    /**
     * Converts dp to px with the system density (no Context needed, so usable in static
     * initializers).
     * @param dp Value in dp
     * @return Value in px
     */
    public static float dpToPx(float dp) {
        return dp * getDensity();
    }

    /**
     * @return Pixels per dp of the display
     */
    public static float getDensity() {
        // Uses the system display metrics, which need no context; a density of 2.0 makes 16 dp 32
        // px.
        return Resources.getSystem().getDisplayMetrics().density;
    }
}

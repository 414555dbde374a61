/*
 * Resolves theme attributes into resource ids and colours, and derives an inactive colour by
 * scaling the active colour's alpha by the theme's disabledAlpha.
 */
package turtle.disco.onlinemusic.in;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
public class ThemeUtils {

    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Gives 0 when the theme doesn't define the attribute; resourceId is also 0 when it
        // resolves to a literal value rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // A missing attribute gives 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static int getActiveColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour faded by the theme's disabledAlpha. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Falls back to a factor of 0.5 when the theme has no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB bits and replaces alpha with alpha × factor. Example: opaque 0xFF202020
        // with 0.5 gives round(255 × 0.5) = 128, so the result is 0x80202020.
        return (activeColor & 0xffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }
}

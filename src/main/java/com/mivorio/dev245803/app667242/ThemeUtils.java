/*
 * Static helpers over the Android theme system: they resolve an attribute to its resource id, wrap
 * a context in a theme overlay, and read the primary text colour.
 */
package com.mivorio.dev245803.app667242;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from the theme, such as the text colour of the toolbar theme. */
public class ThemeUtils {

    /** The resource that attr refers to in the context's theme, 0 when the theme lacks it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references, so an attribute that points at another attribute
        // yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context seen through the theme overlay style. */
    public static Context getThemeStyle(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The primary text colour of the context's theme, black when it has none. */
    public static int getThemeColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            // Recycling in finally returns the TypedArray even when getColor throws.
            a.recycle();
        }
    }
}

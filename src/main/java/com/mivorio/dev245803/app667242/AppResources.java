/*
 * Finds a screen's index by the position of its class name in the string array
 * activity_000_classes, and maps an index back to that screen's label through the package manager.
 * Each call reads the array anew, so the array's order is the only link between an index and a
 * screen.
 */
package com.mivorio.dev245803.app667242;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Maps the podcast list screens to their index in R.array.activity_000_classes, and an index to
 * the podcast's name.
 */
public class AppResources {

    /** The index of the calling screen's own class, -1 when it is not listed. */
    public static int getThemeIndex(Context context) {
        // Uses the runtime class, so a subclass is found only under its own full name.
        return getSourceId(context, context.getClass().getName());
    }

    /** The index of className, -1 when it is not listed. */
    public static int getSourceId(Context context, String className) {
        // indexOf matches with equals and returns the first hit, so a duplicated name always gives
        // its lower index.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(className);
    }

    /**
     * The label of the screen at index, or the app's label for an index that names no declared
     * screen. Never null.
     */
    public static String getSourceName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                ComponentName name = new ComponentName(context.getPackageName(), classes[index]);
                // loadLabel gives the activity's own label, or its application's when the activity
                // sets none.
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}

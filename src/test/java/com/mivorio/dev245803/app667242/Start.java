/*
 * Resolves the activity named by the activity property through ServiceHost.className, drives it
 * through Robolectric's full start-up, then lets the host run for the settle time before reading
 * the screen. show fixes the window at 1080 by 1920 so views get real sizes, and write walks the
 * view tree depth first to collect texts. After the tree, show appends the visible titles of the
 * options menu.
 */
package com.mivorio.dev245803.app667242;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs one activity of the app under Robolectric, with the host's part done by
 * ServiceHost, and prints what its screen shows. Not a test; the README gives the command:
 * mvn -q test -Dtest=Start -Dactivity=Podcast25646 [-Dsettle=5000]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "Podcast25646");
        ServiceHost host = new ServiceHost();
        // asSubclass throws ClassCastException when the resolved class is not an Activity, so a
        // wrong name fails here rather than in buildActivity.
        Class<? extends Activity> type = Class.forName(ServiceHost.className(name)).asSubclass(Activity.class);
        // setup() runs create, start, postCreate and resume and makes the activity visible, so
        // views and menu exist before the settle wait.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // The condition is never true, so this always waits the whole settle time, 3000 unless the
        // settle property is set.
        host.runUntil(() -> false, Long.getLong("settle", 3000));
        System.out.println(show(activity));
    }

    /** The screen as text: the visible texts in order, a list's rows one a line, then the menu. */
    static String show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A RecyclerView adds its row views only during layout, so without this measure and layout
        // a list shows no rows. Only the rows that fit in 1920 pixels appear.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder("== ").append(activity.getClass().getSimpleName()).append('\n');
        write(root, out, "");
        // This is null when the activity never created an options menu, and then no Menu line is
        // printed. A menu with no visible items still prints a bare "Menu:".
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null) {
            out.append("Menu:");
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    out.append(" [").append(menu.getItem(i).getTitle()).append(']');
                }
            }
            out.append('\n');
        }
        return out.toString();
    }

    /**
     * An invisible or gone view is skipped together with its whole subtree. Views that are neither
     * TextView nor ViewGroup print nothing, and outside lists the indent is passed on unchanged.
     */
    private static void write(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(indent).append(text).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean list = group instanceof RecyclerView;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (list) {
                    StringBuilder row = new StringBuilder();
                    write(group.getChildAt(i), row, "");
                    // Each row is written into its own buffer, then flattened; a row holding
                    // "Title" and "3 min" becomes "- Title|3 min".
                    out.append(indent).append("- ").append(row.toString().trim().replace('\n', '|')).append('\n');
                } else {
                    write(group.getChildAt(i), out, indent);
                }
            }
        }
    }
}

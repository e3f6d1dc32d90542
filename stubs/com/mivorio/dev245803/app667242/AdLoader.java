package com.mivorio.dev245803.app667242;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: banners show nothing, and an
 * interstitial is treated as already dismissed, so the action behind it runs at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Loads a banner into the screen's ad container; the stand-in has none to show. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Shows an interstitial before the action, which the stand-in runs at once. */
    public static void showInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    /** Called when a list screen restarts, so ads may be shown again. */
    public static void resume() {
    }

    /** Called when a screen that may show ads stops. */
    public static void onActivityStop(Activity activity) {
    }

    /** Called when an interstitial has been shown and closed, or failed to show. */
    public static void onInterstitialDone() {
    }
}

package com.mivorio.dev245803.app667242;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: banners show nothing, and an
 * interstitial goes through InterstitialHelperBase with no ad to show (StandInInterstitial), so
 * the action behind it runs at once.
 */
public final class AdLoader {

    private static final InterstitialHelperBase INTERSTITIAL = new StandInInterstitial();

    private AdLoader() {
    }

    /** Loads a banner into the screen's ad container; the stand-in has none to show. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Shows an interstitial before the action; the stand-in's has no ad, so the action runs at once. */
    public static void showInterstitial(Activity activity, Runnable action) {
        INTERSTITIAL.show(activity, action);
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

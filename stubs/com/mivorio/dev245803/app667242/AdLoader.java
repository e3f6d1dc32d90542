package com.mivorio.dev245803.app667242;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not part of this project: banners show nothing, and an
 * interstitial is treated as already dismissed, so the action behind it runs at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Called when a screen that may show ads stops. */
    public static void onActivityStop(Activity activity) {
    }

    /** Called when an interstitial has been shown and closed, or failed to show. */
    public static void onInterstitialDone() {
    }
}

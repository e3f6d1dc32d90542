package com.mivorio.dev245803.app667242;

import android.app.Activity;

/**
 * Stand-in for the ad service's interstitial: there is never an ad to show, so
 * InterstitialHelperBase runs the action behind it at once.
 */
final class StandInInterstitial extends InterstitialHelperBase {

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected int getState() {
        return InterstitialState.ON_DISMISS_OR_FAIL;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }
}

package com.mivorio.dev245803.app667242;

/**
 * Stand-in for the ad service's interstitial states: when the action behind an interstitial
 * runs (see InterstitialHelperBase).
 */
public final class InterstitialState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_DISMISS_OR_FAIL = 3;

    private InterstitialState() {
    }
}

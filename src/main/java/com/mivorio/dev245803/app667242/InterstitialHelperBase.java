/*
 * Base for interstitial ad helpers: show stores a resume action and runs it exactly once at the
 * moment the subclass's getState picks. That is before showing, after showing, on dismiss, or on
 * dismiss or failure. Every path ends with AdLoader.onInterstitialDone. A static receiver,
 * registered once per process, listens for player state changes and records the item that was
 * playing when playback paused.
 */
package com.mivorio.dev245803.app667242;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

@SuppressWarnings("unused")
public abstract class InterstitialHelperBase {
    private Runnable pendingAction;
    boolean enabled = true;

    /**
     * Process-wide state shared by all helpers; playing must be set elsewhere for the receiver to
     * record a paused item.
     */
    static boolean awaitingItem;
    static AudioItem currentItem;
    static boolean playing;
    static Context appContext;
    private static AudioServiceReceiver receiver;

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        @SuppressWarnings("ConstantConditions")
        public void onReceive(Context context, Intent intent) {
            // Only STATE_CHANGED broadcasts are handled; any state other than Paused is ignored.
            if (intent == null || !"com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED".equals(intent.getAction()))
                return;
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("com.mivorio.dev245803.app667242.extra.STATE"));
            switch (state) {
                case Paused:
                    break;
                default:
                    return;
            }
            // remember the item that was playing when playback got paused
            if (playing) {
                currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app667242.extra.CURRENT_ITEM");
                playing = false;
            }
        }
    }

    static void registerReceiver(Context context) {
        // The null check keeps repeated calls from registering a second receiver.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667242.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // IllegalArgumentException is raised when the receiver is not registered with this
                // context; it is logged and the field is still cleared so registerReceiver can run
                // again.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    protected abstract boolean isReady();

    /**
     * @return One of the {@link InterstitialState} values; it decides when the pending
     * resume action is run.
     */
    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    /**
     * Shows the ad to the user.
     *
     * @param activity The current activity.
     * @param resumeAction The action to run once, at the point the current state calls for.
     * @return The result of {@link #tryShow(Activity)}.
     */
    public final boolean show(Activity activity, Runnable resumeAction) {
        // Replaces any action not yet run from an earlier show.
        pendingAction = resumeAction;
        // BEFORE_SHOW runs the action before the ad appears.
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPending();
            AdLoader.onInterstitialDone();
        }
        boolean action = tryShow(activity);
        // A failed tryShow runs the action at once in every state, so the caller never waits on an
        // ad that did not appear.
        if (!action || getState() == InterstitialState.AFTER_SHOW) {
            runPending();
            AdLoader.onInterstitialDone();
        }
        return action;
    }

    protected abstract boolean tryShow(Activity activity);

    protected void onPause(Activity activity) {
    }

    protected final void onDismissed() {
        // ON_DISMISS_OR_FAIL is also handled in onFailed, so the action runs on whichever event
        // comes first.
        if (getState() == InterstitialState.ON_DISMISS || getState() == InterstitialState.ON_DISMISS_OR_FAIL)
            runPending();
        AdLoader.onInterstitialDone();
    }

    protected final void onFailed() {
        if (getState() == InterstitialState.ON_DISMISS_OR_FAIL)
            runPending();
        AdLoader.onInterstitialDone();
    }

    private void runPending() {
        // Cleared after running so a later dismiss or failure cannot run it a second time.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

}

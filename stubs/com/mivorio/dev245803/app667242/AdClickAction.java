package com.mivorio.dev245803.app667242;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for the ad service's click action: it starts the screen the tap asked for. */
public class AdClickAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public AdClickAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}

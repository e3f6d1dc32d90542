/*
 * Settings screen that hosts PodcastPreferencesFragment under an app toolbar with an up button. A
 * static helper turns the stored default play mode back into a PlaybackMode.
 */
package com.mivorio.dev245803.app667242;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE key that the fragment's list preference writes. With no stored
     * value the result is STREAM, and a stored string that names no PlaybackMode constant makes
     * valueOf throw.
     */
    public static PlaybackMode getDefaultPlayMode(final Context context) {
        PlaybackMode result = PlaybackMode.STREAM;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = PlaybackMode
                    .valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Replace swaps out whatever already sits in the content container, so the container holds
        // this one fragment rather than a stack of them.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow just finishes the activity, returning to whichever screen opened it.
            // The event still goes on to super.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
    }

}

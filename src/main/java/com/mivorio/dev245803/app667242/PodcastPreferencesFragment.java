/*
 * Preference screen inflated from XML that keeps each list preference's summary showing its chosen
 * entry. It refreshes the play mode summary on resume and listens for changes only while resumed.
 */
package com.mivorio.dev245803.app667242;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Inflate the preferences and install them as the preference screen.
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Cached for onResume. This is the same key PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister for changes to SharedPreferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            // Paired with the registration in onResume, so no change callbacks arrive while the
            // fragment is paused.
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the current play mode on its preference.
        final CharSequence playModeValue = playModePreference.getEntry();
        playModePreference.setSummary(playModeValue.toString());

        // Listen for changes to SharedPreferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Any changed key is looked up on this screen. Keys with no preference here give null and,
        // like non-list preferences, are skipped.
        final Preference pref = this.findPreference(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            // The summary shows the entry label, not the stored value.
            pref.setSummary(listPref.getEntry());
        }

    }
}

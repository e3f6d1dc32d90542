package com.mivorio.dev245803.app667242;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {

        // This must be called after super.onCreate; it throws otherwise.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            // Inflate the preferences and install them as the preference screen.
            PreferenceScreen screen = this.a_4.a(d_3, this.a_4.b);
            PreferenceManager manager = this.a_4;
            boolean changed = false;
            // The installed screen is swapped only when it differs from the current one, and only
            // then is the change flagged.
            if (screen != manager.b) {
                if (manager.b != null) {
                    manager.b.l();
                }

                manager.b = screen;
                changed = true;
            }

            if (changed && screen != null) {
                this.b = true;
                if (this.c_3 && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }

            // This key must match the one read by PodcastPreferences.getDefaultPlayMode. onResume
            // relies on this field being set here.
            playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister for changes to SharedPreferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the current play mode on its preference.
        final CharSequence playModeValue = playModePreference.f();
        playModePreference.a((CharSequence) playModeValue.toString());

        // Listen for changes to SharedPreferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only ListPreferences are refreshed here. A key not found on this screen gives null,
        // which fails the instanceof test and is ignored.
        final Preference pref = this.a(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }

    }
}

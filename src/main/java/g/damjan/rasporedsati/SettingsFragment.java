/*
 * Shows the settings screen's preferences by inflating R.xml.settings into this fragment after the
 * base onCreate has run.
 */
package g.damjan.rasporedsati;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The preferences of SettingsActivity, from R.xml.settings.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}

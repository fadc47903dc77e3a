/*
 * Shows the preference screen from XML and, when Anki is not installed, disables the two Anki
 * preferences and reveals a warning preference.
 */
package com.evrador.ui.settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.evrador.R;
import com.evrador.controller.AnkiConnector;
import com.evrador.controller.PreferencesHelper;

public class SettingsFragment extends PreferenceFragmentCompat  {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The return value is not used.
        PreferencesHelper.isUseAnki();

        setPreferencesFromResource(R.xml.preference, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();

        Preference warningAnkiNotInstalled = findPreference("warning_anki_not_installed");
        // Runs on every resume but only ever disables; nothing here enables the preferences again.
        // Each preference is null-checked because findPreference returns null for a key missing
        // from the XML.
        if(warningAnkiNotInstalled!=null && !AnkiConnector.isAnkiInstalled()) {
            Preference anki = findPreference("use_anki");
            Preference ankiDeck = findPreference("anki_deck");
            if(anki!=null) {
                anki.setEnabled(false);
            }
            if(ankiDeck!=null) {
                ankiDeck.setEnabled(false);
            }
            warningAnkiNotInstalled.setVisible(true);
        }
    }
}

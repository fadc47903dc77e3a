/*
 * Provides extra per-language settings for a dialog; only the language equal to
 * LanguageString.TOKI_PONA has one, a checkbox bound to a stored preference.
 */
package com.evrador.controller;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.evrador.R;
import com.evrador.model.LanguageString;

public class LanguageSettingsManager {
    private static LanguageSettingsManager instance = null;

    private LanguageSettingsManager() {

    }

    public static LanguageSettingsManager getInstance() {
        if (instance == null) {
            instance = new LanguageSettingsManager();
        }
        return instance;
    }

    public boolean hasSettings(String language) {
        // Has to agree with the languages that addDialogSettingViews handles.
        return LanguageString.TOKI_PONA.equals(language);
    }

    public void addDialogSettingViews(ViewGroup parent, String lang) {
        // parent must contain a view with id language_settings_layout; the checkbox is appended to
        // it.
        LinearLayout layout = parent.findViewById(R.id.language_settings_layout);
        if (LanguageString.TOKI_PONA.equals(lang)) {
            CheckBox checkBox = new CheckBox(parent.getContext());
            checkBox.setText(R.string.language_setting_display_glyphs);
            checkBox.setChecked(PreferencesHelper.isLanguageDisplayGlyphs(lang));
            // The preference is written on every click, so it follows the box without a separate
            // save step.
            checkBox.setOnClickListener(view -> PreferencesHelper.setLanguageDisplayGlyphs(lang, checkBox.isChecked()));
            layout.addView(checkBox);
        }
    }
}

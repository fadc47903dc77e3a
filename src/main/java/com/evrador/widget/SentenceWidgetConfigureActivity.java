/*
 * Configuration screen shown when a sentence widget is placed, and the holder of static accessors
 * for each widget's settings. All values live in one SharedPreferences file under keys made of a
 * prefix and the widget id. Colors picked through ColorPickerForm arrive in onColorChanged and go
 * to two temporary slots; pressing Add copies them to the widget's own keys, saves text size,
 * update period and languages, refreshes the widget and returns RESULT_OK. The result is CANCELED
 * until then, and the activity finishes at once when no widget id came with the intent.
 */
package com.evrador.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evrador.R;
import com.evrador.controller.LanguageDisplayer;
import com.evrador.controller.PreferencesHelper;
import com.evrador.ui.elements.ColorPickerForm;
import com.privetia.app.StaticApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The configuration screen for the {@link SentenceWidget SentenceWidget} AppWidget.
 */
public class SentenceWidgetConfigureActivity extends Activity implements ColorPickerForm.OnColorChangedListener {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id, in which case onCreate
     * finishes the activity.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Starts with every installed language and changes as check boxes are toggled.
     */
    private final Set<String> mLanguages = new HashSet<>();
    /**
     * A key from the text-size array, not a display label; set in onCreate from the spinner's
     * default index 1.
     */
    private String mTextSize;
    /**
     * Milliseconds from the update-period array; set in onCreate from index 1.
     */
    private int mUpdatePeriod;

    @Override
    public void onColorChanged(Context context, int requestId, int color) {
        SentenceWidgetConfigureActivity.setTempColor(context, requestId, color);
    }

    /**
     * Per-widget keys are the prefix plus the id, so widget 7's text color is stored under
     * "text_color_7".
     */
    private static final String PREFS_NAME = "com.evrador.widget.SentenceWidget";
    private static final String BACKGROUND_COLOR_KEY = "background_color_";
    private static final String TEXT_COLOR_KEY = "text_color_";
    private static final String TEXT_SIZE_KEY = "text_size_";
    private static final String UPDATE_PERIOD_KEY = "update_period_";
    private static final String LANGUAGES_KEY = "languages_";
    /**
     * Temporary colors are keyed by the picker's request id, not by a widget id.
     */
    private static final String TEMP_COLOR_KEY = "temp_color_";

    private static final int TEMP_COLOR_NEW_WIDGET_BACKGROUND = 1;
    private static final int TEMP_COLOR_NEW_WIDGET_TEXT = 2;

    static void setBackgroundColor(Context context, int appWidgetId, int backgroundColor) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(BACKGROUND_COLOR_KEY + appWidgetId, backgroundColor);
        prefs.apply();
    }

    static int getBackgroundColor(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(BACKGROUND_COLOR_KEY + appWidgetId, Color.BLACK);
    }

    static void setTextColor(Context context, int appWidgetId, int textColor) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(TEXT_COLOR_KEY + appWidgetId, textColor);
        prefs.apply();
    }

    static int getTextColor(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(TEXT_COLOR_KEY + appWidgetId, Color.WHITE);
    }

    static void setTextSize(Context context, int appWidgetId, String textSizeId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(TEXT_SIZE_KEY + appWidgetId, textSizeId);
        prefs.apply();
    }

    static String getTextSize(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // "medium" is the fallback key handed to PreferencesHelper.getSentencesSizeId.
        return prefs.getString(TEXT_SIZE_KEY + appWidgetId, "medium");
    }

    public static void setLanguages(Context context, int appWidgetId, Set<String> languages) {
        // In the same edit the bare "languages_" key without a widget id is removed and the
        // widget's set is stored under its own key.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(LANGUAGES_KEY).putStringSet(LANGUAGES_KEY + appWidgetId, languages).apply();
    }

    public static Set<String> getLanguages(Context context, int appWidgetId) {
        // A new empty set is the fallback. The set returned by getStringSet must not be modified,
        // which is why SentenceWidget works on a copy.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(LANGUAGES_KEY + appWidgetId, new HashSet<>());
    }

    public static void setUpdatePeriod(Context context, int appWidgetId, int updatePeriod) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(UPDATE_PERIOD_KEY + appWidgetId, updatePeriod).apply();
    }

    public static int getUpdatePeriod(Context context, int appWidgetId) {
        // One hour is 3,600,000 ms, which fits in an int.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(UPDATE_PERIOD_KEY + appWidgetId, (int) AlarmManager.INTERVAL_HOUR);
    }

    /**
     * Removes the five per-widget keys; temporary color slots are not touched here.
     */
    static void deletePrefs(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(BACKGROUND_COLOR_KEY + appWidgetId);
        prefs.remove(TEXT_COLOR_KEY + appWidgetId);
        prefs.remove(TEXT_SIZE_KEY + appWidgetId);
        prefs.remove(UPDATE_PERIOD_KEY + appWidgetId);
        prefs.remove(LANGUAGES_KEY + appWidgetId);
        prefs.apply();
    }

    public static void setTempColor(Context context, int requestId, int color) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(TEMP_COLOR_KEY + requestId, color);
        prefs.apply();
    }

    /**
     * Falls back to black only if the slot is missing; onCreate seeds both slots with the default
     * colors.
     */
    public static int getTempColor(Context context, int requestId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(TEMP_COLOR_KEY + requestId, Color.BLACK);
    }

    public static void deleteTempColor(Context context, int requestId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(TEMP_COLOR_KEY + requestId);
        prefs.apply();
    }

    /**
     * Every value is saved before updateAppWidget runs, because that method and its callback read
     * the values back through the getters above.
     */
    final View.OnClickListener mOnClickListener = v -> {
        final Application context = StaticApplication.getApplication();

        {
            int backgroundColor = SentenceWidgetConfigureActivity.getTempColor(context, TEMP_COLOR_NEW_WIDGET_BACKGROUND);
            SentenceWidgetConfigureActivity.setBackgroundColor(context, mAppWidgetId, backgroundColor);
            // Each temporary slot is deleted once its color is copied to the widget's key.
            SentenceWidgetConfigureActivity.deleteTempColor(context, TEMP_COLOR_NEW_WIDGET_BACKGROUND);
        }
        {
            int textColor = SentenceWidgetConfigureActivity.getTempColor(context, TEMP_COLOR_NEW_WIDGET_TEXT);
            SentenceWidgetConfigureActivity.setTextColor(context, mAppWidgetId, textColor);
            SentenceWidgetConfigureActivity.deleteTempColor(context, TEMP_COLOR_NEW_WIDGET_TEXT);
            // Registered in onCreate; unregistered here, when the configuration is confirmed, and
            // in onDestroy.
            ColorPickerForm.removeOnColorChangedListener(this);
        }

        SentenceWidgetConfigureActivity.setTextSize(context, mAppWidgetId, mTextSize);

        SentenceWidgetConfigureActivity.setUpdatePeriod(context, mAppWidgetId, mUpdatePeriod);

        // The live mLanguages set is handed to the preferences as it stands after the user's
        // ticks.
        SentenceWidgetConfigureActivity.setLanguages(context, mAppWidgetId, mLanguages);

        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Works straight after the setters because apply() makes the new values visible to reads
        // right away.
        SentenceWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // RESULT_OK with the widget id tells the host to keep the widget; finish closes the
        // screen.
        setResult(RESULT_OK, resultValue);
        finish();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // The content view must be set before the findViewById calls below.
        setContentView(R.layout.widget_configure);

        LinearLayout languages = findViewById(R.id.widget_languages);
        Set<String> languageList = PreferencesHelper.getAvailableLanguages();
        Context context = languages.getContext();

        // From here on, color changes from ColorPickerForm reach onColorChanged.
        ColorPickerForm.addOnColorChangedListener(this);

        // initialize temp color
        setTempColor(context, TEMP_COLOR_NEW_WIDGET_BACKGROUND, context.getColor(R.color.widget_background_default));
        // Seeding both slots means a user who never opens a picker still gets the default widget
        // colors instead of the getTempColor fallback.
        setTempColor(context, TEMP_COLOR_NEW_WIDGET_TEXT, context.getColor(R.color.widget_text_default));

        for(String language : languageList) {
            // Every installed language starts selected, in the set and as a checked box.
            mLanguages.add(language);
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(LanguageDisplayer.displayLanguage(language, false));
            checkBox.setChecked(true);
            // Each listener captures its own language, so toggling a box adds or removes just that
            // code.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    mLanguages.add(language);
                } else {
                    mLanguages.remove(language);
                }
            });
            languages.addView(checkBox);
        }

        Spinner textSize = findViewById(R.id.text_size_spinner);
        String[] textSizeI18n = context.getResources().getStringArray(R.array.preference_text_sizes);
        String[] textSizeDisplayI18n = context.getResources().getStringArray(R.array.preference_text_sizes_display);
        // The spinner shows display labels while mTextSize takes the stored key at the same index
        // in the parallel array.
        textSize.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, textSizeDisplayI18n));
        textSize.setSelection(1);
        // Set here as well so mTextSize holds index 1's key even before any selection callback
        // runs.
        mTextSize = textSizeI18n[1];
        textSize.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                mTextSize = textSizeI18n[position];
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        Spinner updatePeriod = findViewById(R.id.update_period_spinner);
        // Period values in milliseconds, parallel by index to the display strings below.
        int[] updatePeriodsI18n = context.getResources().getIntArray(R.array.widget_update_periods);
        String[] updatePeriodDisplayI18n = context.getResources().getStringArray(R.array.widget_update_periods_display);
        updatePeriod.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, updatePeriodDisplayI18n));
        updatePeriod.setSelection(1);
        // Same approach as the text size: index 1 is preselected and its value stored immediately.
        mUpdatePeriod = updatePeriodsI18n[1];
        updatePeriod.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                mUpdatePeriod = updatePeriodsI18n[position];
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // Add is the only way to reach RESULT_OK.
        findViewById(R.id.add_button).setOnClickListener(mOnClickListener);

        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra also leaves the id invalid.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The result set earlier is still RESULT_CANCELED, so the host drops the widget.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; this also runs after Add, so removal happens
        // twice on that path.
        ColorPickerForm.removeOnColorChangedListener(this);
    }

}

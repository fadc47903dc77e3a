/*
 * Stores and reads the app's persistent settings and daily counters in one private
 * SharedPreferences file, with each setting exposed as a static getter and setter pair. Language
 * lists, such as available languages and languages with transcriptions, are string sets: each
 * change copies the set, edits the copy and writes it back whole. The flashcard quota is three
 * counters plus a stored day stamp. Every quota getter first calls checkDate, which resets the
 * counters when the stamp differs from today, so a read never returns a previous day's count.
 * Writes use apply, so the in-memory value changes at once and the disk write happens later.
 */
package com.evrador.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrador.R;
import com.privetia.app.StaticApplication;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public class PreferencesHelper {
    /**
     * Built when the class loads, so StaticApplication.getApplication() must already return the
     * application by the first use of any member. The name packageName + "_preferences" is the
     * file that the default shared preferences also use, so settings written there are read here.
     */
    private static final SharedPreferences preferences = StaticApplication.getApplication().getSharedPreferences(StaticApplication.getApplication().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    private static final String PREFERENCE_TEXT_SIZE = "preference_text_size";
    private static final String TEXT_SIZE_SMALL = "small";
    private static final String TEXT_SIZE_MEDIUM = "medium";
    private static final String TEXT_SIZE_LARGE = "large";
    private static final String ANKI_DECK = "anki_deck";
    private static final String SHOW_FLASHCARD_CONFIRMATION_DIALOG = "anki_show_confirmation_dialog";
    private static final String USE_ANKI = "use_anki";
    private static final String FLASHCARDS_STUDIED_TODAY = "flashcards_studied_today";
    private static final String FLASHCARDS_CREATED_TODAY = "added_to_anki_today";
    private static final String CREATE_FLASHCARDS_TODAY_LIMIT = "added_to_anki_today_limit";
    private static final String PREMIUM_USER = "premium_user";
    private static final String LAST_LIMITED_FEATURES_DATE = "last_limited_features_date";
    public static final int CREATE_FLASHCARDS_FREE = 3;
    public static final int CREATE_FLASHCARDS_VIEWING_AD = 5;
    private static final String LANGUAGE_DISPLAY_GLYPHS = "language_display_glyphs_";
    private static final String AVAILABLE_LANGUAGES = "available_languages";
    private static final String LANGUAGE_FLAG = "language_flag_";
    private static final String LANGUAGES_WITH_TRANSCRIPTIONS = "languages_with_transcriptions";

    /**
     * Fallback SVG that getLanguageFlagImage returns when no flag is stored for a language code.
     */
    public static final String UNKNOWN_FLAG = "<?xml version=\"1.0\"?>\n" +
                                "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"30\" height=\"20\"><image xlink:href=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAB4AAAAUCAAAAAC/wNIYAAAAQUlEQVQoz2P4jw/cYRgi0ksDA6bilt7mduWD22zcuj///+/dic/umER8TuvwxevyffvxSjfV4pX+/XMIRckdvAAAXZhFcJw89m8AAAAASUVORK5CYII=\" width=\"30\" height=\"20\"/></svg>\n";

    public static void setLanguageFlagImage(String isoCode, String image) {
        preferences.edit().putString(LANGUAGE_FLAG + isoCode, image).apply();
    }

    public static String getLanguageFlagImage(String isoCode) {
        // Returns the stored flag SVG for this code, or UNKNOWN_FLAG when none was set or it was
        // removed.
        return preferences.getString(LANGUAGE_FLAG + isoCode,
                UNKNOWN_FLAG);
    }

    public static void removeLanguageFlagImage(String isoCode) {
        preferences.edit().remove(LANGUAGE_FLAG + isoCode).apply();
    }

    public static void addAvailableLanguage(String isoCode) {
        // The set returned by getStringSet must not be modified, so it is copied before adding.
        // Adding a code that is already present leaves the contents unchanged.
        Set<String> isoCodeSet = new HashSet<>(getAvailableLanguages());
        isoCodeSet.add(isoCode);
        preferences.edit().remove(AVAILABLE_LANGUAGES).putStringSet(AVAILABLE_LANGUAGES, isoCodeSet).apply();
    }

    public static void removeAvailableLanguage(String isoCode) {
        Set<String> isoCodeSet = new HashSet<>(getAvailableLanguages());
        Set<String> remainingIsoCodes = new HashSet<>();

        // Copies every code except the removed one into a fresh set. Removing a code that is
        // absent rewrites the same contents.
        for (String v : isoCodeSet) {
            if (!isoCode.equals(v)) remainingIsoCodes.add("" + v);
        }

        preferences.edit().putStringSet(AVAILABLE_LANGUAGES, remainingIsoCodes).apply();
    }

    private static Set<String> getLanguagesWithTranscriptions() {
        // A missing key yields a new empty set, so callers never get null.
        return preferences.getStringSet(LANGUAGES_WITH_TRANSCRIPTIONS, new HashSet<>());
    }

    public static boolean languageHasTranscriptions(String isoCode) {
        return getLanguagesWithTranscriptions().contains(isoCode);
    }

    public static void addLanguageWithTranscriptions(String isoCode) {
        Set<String> isoCodeSet = new HashSet<>(getLanguagesWithTranscriptions());
        isoCodeSet.add(isoCode);
        preferences.edit().remove(LANGUAGES_WITH_TRANSCRIPTIONS).putStringSet(LANGUAGES_WITH_TRANSCRIPTIONS, isoCodeSet).apply();
    }

    public static void removeLanguageWithTranscriptions(String isoCode) {
        Set<String> isoCodeSet = new HashSet<>(getLanguagesWithTranscriptions());
        isoCodeSet.remove(isoCode);
        preferences.edit().putStringSet(LANGUAGES_WITH_TRANSCRIPTIONS, isoCodeSet).apply();
    }

    /**
     * Returns the stored instance itself, which callers must treat as read-only. Changes go
     * through addAvailableLanguage and removeAvailableLanguage, which write a copy.
     */
    public static Set<String> getAvailableLanguages() {
        return preferences.getStringSet(AVAILABLE_LANGUAGES, new HashSet<>());
    }

    private static String getTextSize() {
        // Defaults to "medium" when no size was ever chosen.
        return preferences.getString(PREFERENCE_TEXT_SIZE, TEXT_SIZE_MEDIUM);
    }

    public static int getSentencesSizeId() {
        return getSentencesSizeId(getTextSize());
    }

    /**
     * Maps "small" and "large" to their dimension resources. "medium" and any unrecognised string
     * fall to the medium size, so an unexpected stored value still yields a valid resource id.
     */
    public static int getSentencesSizeId(String textSize) {
        final int sentencesSizeId;
        switch (textSize) {
            case TEXT_SIZE_SMALL:
                sentencesSizeId = R.dimen.sentences_size_small;
                break;
            case TEXT_SIZE_LARGE:
                sentencesSizeId = R.dimen.sentences_size_large;
                break;
            default:
                sentencesSizeId = R.dimen.sentences_size_medium;
        }
        return sentencesSizeId;
    }

    /**
     * Same mapping as getSentencesSizeId, but to flag-height dimensions, and always taken from the
     * stored text size.
     */
    public static int getSentencesFlagHeightId() {
        final int sentencesFlagHeightId;
        switch (getTextSize()) {
            case TEXT_SIZE_SMALL:
                sentencesFlagHeightId = R.dimen.sentences_flag_height_small;
                break;
            case TEXT_SIZE_LARGE:
                sentencesFlagHeightId = R.dimen.sentences_flag_height_large;
                break;
            default:
                sentencesFlagHeightId = R.dimen.sentences_flag_height_medium;
        }
        return sentencesFlagHeightId;
    }

    public static String getAnkiDeckName() {
        return preferences.getString(ANKI_DECK, "Evrador");
    }

    public static boolean isShowFlashcardConfirmationDialog() {
        return preferences.getBoolean(SHOW_FLASHCARD_CONFIRMATION_DIALOG, true);
    }

    public static void setShowFlashcardConfirmationDialog(boolean showFlashcardConfirmationDialog) {
        preferences.edit().putBoolean(SHOW_FLASHCARD_CONFIRMATION_DIALOG, showFlashcardConfirmationDialog).apply();
    }

    public static boolean isUseAnki() {
        // When AnkiConnector.isAnkiInstalled() returns false, the stored flag is also set to
        // false. The setting then stays off even if a later check returns true, until
        // setUseAnki(true) is called. Otherwise it defaults to true.
        if (!AnkiConnector.isAnkiInstalled()) {
            setUseAnki(false);
            return false;
        }
        return preferences.getBoolean(USE_ANKI, true);
    }

    public static void setUseAnki(boolean useAnki) {
        preferences.edit().putBoolean(USE_ANKI, useAnki).apply();
    }

    /**
     * Encodes the local date as 1000 * year + day of year. Day of year is at most 366, so each
     * calendar day gives a distinct number: year Y, day 45 gives 1000Y + 45.
     */
    private static int today() {
        Calendar calendar = new GregorianCalendar();
        return 1000 * calendar.get(Calendar.YEAR) + calendar.get(Calendar.DAY_OF_YEAR);
    }

    private static int getLastLimitedFeaturesDate() {
        // 0 never equals today(), so the first checkDate on a fresh install resets the counters.
        return preferences.getInt(LAST_LIMITED_FEATURES_DATE, 0);
    }

    private static void setLastLimitedFeaturesDate() {
        preferences.edit().putInt(LAST_LIMITED_FEATURES_DATE, today()).apply();
    }

    /**
     * The first time any quota getter runs on a new day, this resets the studied and created
     * counts to 0 and the creation limit to CREATE_FLASHCARDS_FREE (3). It then stamps today, so
     * the reset happens once per day.
     */
    private static void checkDate() {
        if (getLastLimitedFeaturesDate() != today()) {
            setFlashcardsStudiedToday(0);
            setFlashcardsCreatedToday(0);
            setCreateFlashcardsTodayLimit(CREATE_FLASHCARDS_FREE);
            setLastLimitedFeaturesDate();
        }
    }

    public static int getFlashcardsStudiedToday() {
        checkDate();
        return preferences.getInt(FLASHCARDS_STUDIED_TODAY, 0);
    }

    /**
     * Stores the given value as the new count, replacing the previous one rather than adding to
     * it.
     */
    public static void setFlashcardsStudiedToday(int increment) {
        preferences.edit().putInt(FLASHCARDS_STUDIED_TODAY, increment).apply();
    }

    public static int getFlashcardsCreatedToday() {
        checkDate();
        return preferences.getInt(FLASHCARDS_CREATED_TODAY, 0);
    }

    public static void setFlashcardsCreatedToday(int increment) {
        preferences.edit().putInt(FLASHCARDS_CREATED_TODAY, increment).apply();
    }

    public static void incrementFlashcardsCreatedToday() {
        // Reads through the getter, so on a new day the count is first reset to 0 and the day's
        // first creation stores 1.
        int currValue = getFlashcardsCreatedToday();
        preferences.edit().putInt(FLASHCARDS_CREATED_TODAY, currValue + 1).apply();
    }

    public static void incrementCreateFlashcardsTodayLimit() {
        // Each call raises today's limit by CREATE_FLASHCARDS_VIEWING_AD. Starting from the daily
        // reset value of 3, one call gives 8 and a second gives 13.
        int currValue = getCreateFlashcardsTodayLimit();
        preferences.edit().putInt(CREATE_FLASHCARDS_TODAY_LIMIT, currValue + CREATE_FLASHCARDS_VIEWING_AD).apply();
    }

    public static int getCreateFlashcardsTodayLimit() {
        checkDate();
        // The default matches the value checkDate writes, so the limit reads 3 whether or not a
        // reset has been stored yet.
        return preferences.getInt(CREATE_FLASHCARDS_TODAY_LIMIT, CREATE_FLASHCARDS_FREE);
    }

    /**
     * Stores the value as the whole limit, not as an addition.
     */
    public static void setCreateFlashcardsTodayLimit(int increment) {
        preferences.edit().putInt(CREATE_FLASHCARDS_TODAY_LIMIT, increment).apply();
    }

    public static boolean isPremiumUser() {
        return preferences.getBoolean(PREMIUM_USER, false);
    }

    public static void setPremiumUser(boolean premiumUser) {
        preferences.edit().putBoolean(PREMIUM_USER, premiumUser).apply();
    }

    public static boolean isLanguageDisplayGlyphs(String languageCode) {
        // The key is the prefix plus the language code, so each language has its own flag, off by
        // default.
        return preferences.getBoolean(LANGUAGE_DISPLAY_GLYPHS + languageCode, false);
    }

    public static void setLanguageDisplayGlyphs(String languageCode, boolean displayGlyphs) {
        preferences.edit().putBoolean(LANGUAGE_DISPLAY_GLYPHS + languageCode, displayGlyphs).apply();
    }

}

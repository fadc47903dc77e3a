package com.evrador.controller;

import android.app.Application;

import com.evrador.R;
import com.privetia.app.StaticApplication;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Finds the most adequate representation for a language name: a string resource if one exists,
 * otherwise the locale's display name, either in the language itself or in the default display locale.
 */
public class LanguageDisplayer {
    
    public static String displayLanguage(String language, boolean inTheLanguage) {
        Application context = StaticApplication.getApplication();
        Integer stringId = null;
        try {
            // Looks up e.g. "language_fra" or "language_in_language_fra" by reflection. A missing
            // field means no resource, so the Locale name is used instead.
            Field field = R.string.class.getDeclaredField(
                    "language_" + (inTheLanguage ? "in_language_" : "") + language);
            stringId = (Integer) field.get(field);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            stringId = null;
        }
        
        String result;
        if (stringId != null) {
            result = context.getResources().getString(stringId);
        } else {
            Locale locale = new Locale(language);
            Locale displayLocale = inTheLanguage ? locale : Locale.getDefault(Locale.Category.DISPLAY);
            result = locale.getDisplayLanguage(displayLocale);
            // Locale returns the code itself when it has no name for it. The code is then returned
            // without capitalisation.
            if (result.equals(language)) {
                result = language;
            } else {
                // The first letter is capitalised using the rules of the locale the name is
                // written in.
                result = result.substring(0, 1).toUpperCase(!inTheLanguage ? Locale.getDefault(Locale.Category.DISPLAY) : locale)
                        + result.substring(1);
            }
        }
        return result;
    }
    
}

/*
 * Pairs an ISO language code with a display name that LanguageDisplayer resolves once, in the
 * constructor. Equality and hashing use only the code, so two instances with the same code are
 * interchangeable as set or map keys.
 */
package com.evrador.model;

import com.evrador.controller.LanguageDisplayer;

import java.io.Serializable;

public class Language implements Serializable {

    private final String isoCode;
    private final String displayLanguage;

    public Language(String isoCode) {
        this.isoCode = isoCode;
        displayLanguage = LanguageDisplayer.displayLanguage(isoCode, false);
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getDisplayLanguage() {
        return displayLanguage;
    }

    @Override
    public String toString() {
        // Spinners and list adapters that call toString therefore show the display name, not the
        // code.
        return getDisplayLanguage();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Language)) {
            return false;
        }
        return ((Language) other).getIsoCode().equals(getIsoCode());
    }

    @Override
    public int hashCode() {
        return getIsoCode().hashCode();
    }
}

package com.evrador.ui.elements;

/**
 * Manages the different use cases where a string has to be
 * provided for a given API.
 */
public enum StringType {
    /**
     * Selects whether FuriganaStringBuilder returns ruby spans or HTML ruby markup.
     */
    SPANNABLE_STRING,
    HTML
}

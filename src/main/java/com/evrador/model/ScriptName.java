package com.evrador.model;

/**
 * This class contains the ISO 15924 codes of the most important scripts.
 */
public abstract class ScriptName {
    /**
     * A single code that covers both hiragana and katakana.
     */
    public static final String HIRAGANA_KATAKANA = "Hrkt";
    public static final String LATIN = "Latn";
}

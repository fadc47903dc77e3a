package com.evrador.model;

import java.io.Serializable;

/**
 * One reading of a sentence in a given script, optionally credited to the person who reviewed it.
 */
public class Transcription implements Serializable {

    /**
     * Script, such as Jpan or Hanb.
     * The script is represented with its ISO 15924 4-letter code.
     */
    private final String scriptName;

    /**
     * The username that entered the reading if it was reviewed by a human.
     * If this value is null, the reading was made automatically.
     */
    private final String username;

    /**
     * The text written in the given `scriptName`.
     */
    private final String text;

    public Transcription(String scriptName, String username, String text) {
        this.scriptName = scriptName;
        this.username = username;
        this.text = text;
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Any non-null username counts as reviewed, including an empty one.
     */
    public boolean isReviewed() {
        return username != null;
    }

    public String getText() {
        return text;
    }
}

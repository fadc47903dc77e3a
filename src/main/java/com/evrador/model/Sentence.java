/*
 * Holds one sentence: its id, language, text, transcriptions and audio author, all set once in the
 * constructor. Lists are stored by reference exactly as passed in.
 */
package com.evrador.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Sentence implements Serializable {

    private final int id;
    private final Language language;
    private final String text;
    private final List<Transcription> transcriptions;
    private final String audioAuthor;

    /**
     * This is the only mutable field, and the constructor leaves it unset, so getTranslations
     * returns null until setTranslations is called.
     */
    private List<Sentence> translations;

    public Sentence(int id, Language language, String text, List<Transcription> transcriptions, String audioAuthor) {
        this.id = id;
        this.language = language;
        this.text = text;
        // A null list is replaced by an empty ArrayList, so getTranscriptions never returns null
        // and callers can iterate without a check.
        if (transcriptions == null) {
            this.transcriptions = new ArrayList<>();
        } else {
            this.transcriptions = transcriptions;
        }
        this.audioAuthor = audioAuthor;
    }

    public int getId() {
        return id;
    }

    public Language getLanguage() {
        return language;
    }

    public String getText() {
        return text;
    }

    public List<Transcription> getTranscriptions() {
        return transcriptions;
    }

    public String getAudioAuthor() { return audioAuthor; }

    public List<Sentence> getTranslations() {
        return translations;
    }

    public void setTranslations(List<Sentence> translations) {
        this.translations = translations;
    }
}

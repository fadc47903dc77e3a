package com.ichi2.anki.api;

import java.util.List;

/** Test access to the AnkiDroid stand-in's store. */
public class AnkiStore {
    public static void clear() {
        AddContentApi.decks.clear();
        AddContentApi.models.clear();
        AddContentApi.notes.clear();
    }

    public static List<NoteInfo> notes() {
        return AddContentApi.notes;
    }
}

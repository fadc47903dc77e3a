// Stand-in for AnkiDroid's com.ichi2.anki.api.NoteInfo, part of AnkiDroid's API, which talks to
// the AnkiDroid app and is not served here. A note kept in AddContentApi's memory.
package com.ichi2.anki.api;

import java.util.Set;

public final class NoteInfo {

    final long id;
    final long modelId;
    final long deckId;
    final String[] fields;
    final Set<String> tags;

    NoteInfo(long id, long modelId, long deckId, String[] fields, Set<String> tags) {
        this.id = id;
        this.modelId = modelId;
        this.deckId = deckId;
        this.fields = fields;
        this.tags = tags;
    }
}

// Stand-in for AnkiDroid's com.ichi2.anki.api.AddContentApi, which talks to the AnkiDroid app and
// is not served here. Decks, models and notes are kept in memory, shared by every instance, and
// it only answers when AnkiDroid's package is installed and its permission granted.
package com.ichi2.anki.api;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AddContentApi {

    private static final String ANKIDROID_PACKAGE = "com.ichi2.anki";
    private static final String PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE";

    /**
     * Package-private so that test code in this package can look at or clear what was added.
     */
    static final Map<Long, String> decks = new LinkedHashMap<>();
    static final Map<Long, String> models = new LinkedHashMap<>();
    static final List<NoteInfo> notes = new ArrayList<>();
    private static long nextId = 1;

    private final Context context;

    public AddContentApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public static String getAnkiDroidPackageName(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ANKIDROID_PACKAGE, 0);
            return ANKIDROID_PACKAGE;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Like AnkiDroid's provider, refuses callers without its permission.
     */
    private void checkPermission() {
        if (context.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission " + PERMISSION + " not granted");
        }
    }

    public Map<Long, String> getDeckList() {
        checkPermission();
        return new LinkedHashMap<>(decks);
    }

    public Long addNewDeck(String deckName) {
        checkPermission();
        long id = nextId++;
        decks.put(id, deckName);
        return id;
    }

    public Map<Long, String> getModelList() {
        checkPermission();
        return new LinkedHashMap<>(models);
    }

    /**
     * Only the name is kept: nothing here renders cards.
     */
    public Long addNewCustomModel(String name, String[] fields, String[] cards, String[] qfmt,
                                  String[] afmt, String css, Long did, Integer sortf) {
        checkPermission();
        long id = nextId++;
        models.put(id, name);
        return id;
    }

    /**
     * Notes of the model whose first field equals key.
     */
    public List<NoteInfo> findDuplicateNotes(long mid, String key) {
        checkPermission();
        List<NoteInfo> duplicates = new ArrayList<>();
        for (NoteInfo note : notes) {
            if (note.modelId == mid && note.fields[0].equals(key)) {
                duplicates.add(note);
            }
        }
        return duplicates;
    }

    public Long addNote(long modelId, long deckId, String[] fields, Set<String> tags) {
        checkPermission();
        long id = nextId++;
        notes.add(new NoteInfo(id, modelId, deckId, fields.clone(), tags));
        return id;
    }
}

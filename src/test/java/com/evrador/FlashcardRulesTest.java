/*
 * Checks the flashcard rules below the screens by calling the managers directly: review intervals,
 * the daily counters and limit, and the AnkiDroid path. Card writes go through FlashcardsManager
 * and are checked in the database only after FlashcardsTest.drain, because the test waits on the
 * serial executor before reading rows. The Anki tests set up the package and permission state
 * through Robolectric shadows, call AnkiConnector, and then read the toast text and the notes,
 * decks and models that AnkiStore and AddContentApi report.
 */
package com.evrador;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrador.controller.AnkiConnector;
import com.evrador.controller.FlashcardsManager;
import com.evrador.controller.PreferencesHelper;
import com.evrador.model.Flashcard;
import com.evrador.model.Sentence;
import com.ichi2.anki.api.AddContentApi;
import com.ichi2.anki.api.AnkiStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlashcardRulesTest extends AppTest {

    @Test
    public void goodAnswersStretchTheIntervalAndABadOneStartsOver() {
        Flashcard card = FlashcardsTest.card(1001, "I love you.", 2001, "Je t'aime.");
        for (int interval : new int[]{1, 2, 4, 7, 11, 17}) {
            FlashcardsManager.getInstance().goodAnswer(card);
            assertEquals(interval, card.getInterval());
        }
        // The row is read only after drain, because the card update may still be waiting on
        // AsyncTask's serial executor when goodAnswer returns.
        FlashcardsTest.drain();
        assertEquals(Collections.singletonList("1001>2001 17 17"), FlashcardsTest.flashcards(app));
        FlashcardsManager.getInstance().badAnswer(card);
        assertEquals(0, card.getInterval());
        FlashcardsTest.drain();
        assertEquals(Collections.singletonList("1001>2001 0 0"), FlashcardsTest.flashcards(app));
    }

    @Test
    public void countersAndLimitRollOverOnANewDay() {
        SharedPreferences preferences = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Setting 5 and then incrementing gives 1, not 6, which is the behaviour this test
        // expects.
        PreferencesHelper.setFlashcardsCreatedToday(5);
        PreferencesHelper.incrementFlashcardsCreatedToday();
        assertEquals(1, PreferencesHelper.getFlashcardsCreatedToday());
        PreferencesHelper.incrementFlashcardsCreatedToday();
        PreferencesHelper.setFlashcardsStudiedToday(4);
        PreferencesHelper.incrementCreateFlashcardsTodayLimit();
        PreferencesHelper.incrementCreateFlashcardsTodayLimit();
        assertEquals(Arrays.asList(2, 4, 13), counters());

        // The date of the last counter reset is stored under this key, so moving it back one day
        // makes the next read behave as on a new day.
        int today = preferences.getInt("last_limited_features_date", 0);
        preferences.edit().putInt("last_limited_features_date", today - 1).apply();
        // On the new day created and studied drop to 0 and the limit falls back to the base of 3.
        assertEquals(Arrays.asList(0, 0, 3), counters());
        // The date is moved back again, so the increment first rolls over to 3 and then adds 5,
        // which gives 8.
        preferences.edit().putInt("last_limited_features_date", today - 1).apply();
        PreferencesHelper.incrementCreateFlashcardsTodayLimit();
        assertEquals(Arrays.asList(0, 0, 8), counters());
    }

    @Test
    public void ankiDeckNameIsTrimmedAndASentenceGoesInOnce() {
        FlashcardsTest.installAnki(app);
        shadowOf(app).grantPermissions(FlashcardsTest.ANKI_PERMISSION);
        AddContentApi api = new AddContentApi(app);
        long deck = api.addNewDeck("Lang::Sub");
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("anki_deck", " Lang :: Sub ::").apply();

        AnkiConnector.getInstance().addSentence(pair(1001, "I love you.", 2001, "Je t'aime."));
        assertEquals("Sentence added to AnkiDroid", ShadowToast.getTextOfLatestToast());
        // Same question text with a different translation: the note counts as a duplicate, so
        // nothing is added and the created counter does not move.
        AnkiConnector.getInstance().addSentence(pair(1001, "I love you.", 2004, "Bonjour."));
        assertEquals("This sentence is already in the deck", ShadowToast.getTextOfLatestToast());
        AnkiConnector.getInstance().addSentence(pair(1002, "I am reading a book.", 2002, "Je lis un livre."));
        assertEquals(Collections.singletonMap(deck, "Lang::Sub"), api.getDeckList());
        assertEquals(1, api.getModelList().size());
        // Two notes, from the first and third calls, and the created counter of 2 shows that the
        // duplicate was not counted.
        assertEquals(2, AnkiStore.notes().size());
        assertEquals(2, PreferencesHelper.getFlashcardsCreatedToday());
    }

    @Test
    public void aPendingAnkiNoteTellsWhyItCannotBeAdded() {
        FlashcardsTest.installAnki(app);
        AnkiConnector anki = AnkiConnector.getInstance();
        anki.addSentence(pair(1001, "I love you.", 2001, "Je t'aime."));
        assertEquals(0, ShadowToast.shownToastCount());
        // The first commit reports the missing permission. The second commit shows no new toast,
        // so the pending note was dropped after the first report.
        anki.commit();
        assertEquals("AnkiDroid access was not granted", ShadowToast.getTextOfLatestToast());
        anki.commit();
        assertEquals(1, ShadowToast.shownToastCount());

        shadowOf(app).grantPermissions(FlashcardsTest.ANKI_PERMISSION);
        // With permission granted but the package removed, addSentence reports straight away that
        // AnkiDroid is missing and stores nothing.
        shadowOf(app.getPackageManager()).removePackage("com.ichi2.anki");
        anki.addSentence(pair(1001, "I love you.", 2001, "Je t'aime."));
        assertEquals("AnkiDroid was not found", ShadowToast.getTextOfLatestToast());
        assertTrue(AnkiStore.notes().isEmpty());
    }

    /**
     * Returns created today, studied today and the daily creation limit, in that order, for the
     * list comparisons above.
     */
    private static List<Integer> counters() {
        return Arrays.asList(PreferencesHelper.getFlashcardsCreatedToday(), PreferencesHelper.getFlashcardsStudiedToday(),
                PreferencesHelper.getCreateFlashcardsTodayLimit());
    }

    /**
     * Adds the answer as the question's only translation, so AnkiConnector.addSentence gets a
     * sentence that carries its translation.
     */
    private static Sentence pair(int id, String text, int translationId, String translation) {
        Flashcard card = FlashcardsTest.card(id, text, translationId, translation);
        card.getQuestion().setTranslations(Collections.singletonList(card.getAnswer()));
        return card.getQuestion();
    }
}

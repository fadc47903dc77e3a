/*
 * Drives the main activity through whole flashcard flows: creating cards up to the daily limit and
 * unlocking more with an ad, adding sentences to AnkiDroid once the permission is granted, and
 * reviewing, deleting and reloading cards. The shared helpers are also used by FlashcardRulesTest.
 * They find a sentence row by its text and press a bar button by its content description, wait on
 * AsyncTask.SERIAL_EXECUTOR, and read the flashcard table straight from database.db as sorted
 * strings. Every flow asserts on the visible text, the toasts and the rows in the database, not on
 * internal state.
 */
package com.evrador;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evrador.controller.FlashcardsManager;
import com.evrador.controller.PreferencesHelper;
import com.evrador.model.Flashcard;
import com.evrador.model.Language;
import com.evrador.model.Sentence;
import com.google.android.material.navigation.NavigationView;
import com.ichi2.anki.api.AddContentApi;
import com.ichi2.anki.api.AnkiStore;
import com.privetia.utils.DayUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlashcardsTest extends AppTest {
    /**
     * The AnkiDroid database permission. Tests grant it through the application shadow before
     * AnkiConnector may write notes.
     */
    static final String ANKI_PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE";

    @Test
    public void createFlashcardsUpToTheDailyLimitThenWatchAnAd() {
        MainActivity activity = launchAndSearch();
        tap(activity, "Je t'aime.", "Create a flashcard");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Flashcard 1 of 3 today", text(confirm.findViewById(R.id.dialog_create_flashcards_count)));
        ((CheckBox) confirm.findViewById(R.id.dialog_create_flashcard_dont_ask_again)).performClick();
        // "Don't ask again" was ticked before confirming, so the next creations skip this dialog.
        // The assertSame below proves that no new dialog was shown.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Flashcard created", ShadowToast.getTextOfLatestToast());
        tap(activity, "Je lis un livre.", "Create a flashcard");
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        tap(activity, "Je bois de l'eau.", "Create a flashcard");
        waitUntil(() -> ShadowToast.shownToastCount() == 3);
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("1001>2001 0 0", "1002>2002 0 0", "1005>2005 0 0", "2001>1001 0 0",
                "2002>1002 0 0", "2005>1005 0 0"), flashcards(app));

        // The fourth creation is over the limit of 3, so the limit dialog opens instead of a card
        // being made.
        tap(activity, "Le chat dort.", "Create a flashcard");
        Dialog limit = ShadowDialog.getLatestDialog();
        assertEquals("You can create 3 flashcards a day for free. Watch an ad to create 5 more today, or buy"
                + " premium to remove the limit.", text(limit.findViewById(R.id.flashcards_limit_dialog_text)));
        limit.findViewById(R.id.flashcards_limit_dialog_cancel).performClick();
        assertFalse(limit.isShowing());
        tap(activity, "Le chat dort.", "Create a flashcard");
        limit = ShadowDialog.getLatestDialog();
        // Buy leads to the premium screen, whose limits text is checked, and Back returns to the
        // sentences, where the search is run again before tapping more rows.
        limit.findViewById(R.id.flashcards_limit_dialog_buy).performClick();
        idle();
        assertEquals("Without premium, you can create 3 flashcards a day, and 5 more for each ad you watch.",
                text(activity.findViewById(R.id.add_to_anki_limits)));
        activity.onBackPressed();
        idle();
        search(activity);

        tap(activity, "Le chat dort.", "Create a flashcard");
        limit = ShadowDialog.getLatestDialog();
        limit.findViewById(R.id.flashcards_limit_dialog_view_ad).performClick();
        // Watching the ad needs a confirmation alert. Accepting it raises the limit from 3 to 8
        // and closes the limit dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(limit.isShowing());
        assertEquals("You can now create 5 more flashcards today.",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        assertEquals(8, PreferencesHelper.getCreateFlashcardsTodayLimit());
        tap(activity, "Le chat dort.", "Create a flashcard");
        waitUntil(() -> ShadowToast.shownToastCount() == 4);
        assertTrue(flashcards(app).containsAll(Arrays.asList("1003>2003 0 0", "2003>1003 0 0")));
        assertEquals(4, PreferencesHelper.getFlashcardsCreatedToday());
    }

    @Test
    public void addToAnkiDroidAfterThePermissionIsGranted() {
        installAnki(app);
        MainActivity activity = launchAndSearch();
        tap(activity, "Je t'aime.", "Add to AnkiDroid");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add to AnkiDroid", text(confirm.findViewById(R.id.dialog_create_flashcard_title)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AnkiStore.notes().isEmpty());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Collections.singletonList(ANKI_PERMISSION), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(ANKI_PERMISSION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("Sentence added to AnkiDroid", ShadowToast.getTextOfLatestToast());

        tap(activity, "Je lis un livre.", "Add to AnkiDroid");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(activity, "Je t'aime.", "Add to AnkiDroid");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("This sentence is already in the deck", ShadowToast.getTextOfLatestToast());
        assertEquals(2, AnkiStore.notes().size());
        AddContentApi api = new AddContentApi(app);
        // With no deck name configured, the deck and the note model are both named "Evrador".
        assertEquals(Collections.singletonList("Evrador"), new ArrayList<>(api.getDeckList().values()));
        assertEquals(Collections.singletonList("Evrador"), new ArrayList<>(api.getModelList().values()));
        assertEquals(1, api.findDuplicateNotes(api.getModelList().keySet().iterator().next(), "I am reading a book.").size());
        // Adding to AnkiDroid writes no local flashcard rows.
        assertTrue(flashcards(app).isEmpty());
    }

    @Test
    public void reviewFlashcards() {
        FlashcardsManager.getInstance().createFlashcard(card(1001, "I love you.", 2001, "Je t'aime."), null);
        FlashcardsManager.getInstance().createFlashcard(card(1002, "I am reading a book.", 2002, "Je lis un livre."), null);
        MainActivity activity = launch();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_flashcards, 0);
        idle();
        waitUntil(() -> activity.findViewById(R.id.flashcards_revision).getVisibility() == View.VISIBLE);
        assertEquals("Studied today: 0 · Remaining: 4", stats(activity));

        // The card shown first decides which pair the delete removes, so the question text is
        // saved and the expected survivors are derived from it.
        String deleted = text(activity.findViewById(R.id.question_text));
        ((ViewGroup) activity.getCustomToolbar()).getChildAt(1).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting one direction removes both directions of that card, so Remaining goes from 4 to
        // 2, and the flashcard_sentence table keeps only the other card's two ids.
        waitUntil(() -> stats(activity).endsWith("Remaining: 2"));
        boolean loveDeleted = Arrays.asList("I love you.", "Je t'aime.").contains(deleted);
        String q = loveDeleted ? "1002" : "1001", a = loveDeleted ? "2002" : "2001";
        assertEquals(Arrays.asList(q, a), rows(app, "SELECT _id FROM flashcard_sentence ORDER BY 1"));
        assertEquals(Arrays.asList(q + ">" + a + " 0 0", a + ">" + q + " 0 0"), flashcards(app));

        assertEquals(View.GONE, activity.findViewById(R.id.answer_text).getVisibility());
        activity.findViewById(R.id.flashcards_show_answer).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.answer_text).getVisibility());
        String answer = text(activity.findViewById(R.id.answer_text));
        activity.findViewById(R.id.flashcards_good_answer).performClick();
        // After a good answer the next question is the previous answer, which means the reverse
        // direction comes up next.
        waitUntil(() -> text(activity.findViewById(R.id.question_text)).equals(answer));
        assertEquals("Studied today: 1 · Remaining: 1", stats(activity));
        activity.findViewById(R.id.flashcards_show_answer).performClick();
        // A bad answer counts as studied but leaves Remaining at 1, and the same card is shown
        // again.
        activity.findViewById(R.id.flashcards_bad_answer).performClick();
        waitUntil(() -> activity.findViewById(R.id.flashcards_revision).getVisibility() == View.VISIBLE);
        assertEquals("Studied today: 2 · Remaining: 1", stats(activity));
        assertEquals(answer, text(activity.findViewById(R.id.question_text)));
        activity.findViewById(R.id.flashcards_good_answer).performClick();
        waitUntil(() -> activity.findViewById(R.id.flashcards_no_more_flashcards).getVisibility() == View.VISIBLE);
        assertEquals("Studied today: 3 · Remaining: 0", stats(activity));
        assertEquals(3, PreferencesHelper.getFlashcardsStudiedToday());
        // Both directions end with interval 1 and are due in one day. The reverse card's bad
        // answer was reset by the good answer that followed it.
        assertEquals(Arrays.asList(q + ">" + a + " 1 1", a + ">" + q + " 1 1"), flashcards(app));

        // The notification's intent opens another screen over this one; Back shows the loading
        // layout again while the cards load.
        activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("downloading", true));
        idle();
        // The latch holds AsyncTask's serial executor, so work queued after this point waits until
        // countDown and the loading layout stays on screen for the check.
        CountDownLatch loading = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                loading.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        activity.onBackPressed();
        idle();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.flashcards_revision).getParent();
        // Keeps the last visible child of the revision layout's parent, which must be the loading
        // layout holding a ProgressBar.
        View shown = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getVisibility() == View.VISIBLE) shown = root.getChildAt(i);
        }
        assertTrue(((ViewGroup) shown).getChildAt(0) instanceof ProgressBar);
        loading.countDown();
        waitUntil(() -> activity.findViewById(R.id.flashcards_no_more_flashcards).getVisibility() == View.VISIBLE);
    }

    /**
     * Installs English and French, launches, and runs the "I" search, so the rows used by the
     * creation and Anki tests are on screen.
     */
    MainActivity launchAndSearch() {
        installLanguages("eng", "fra");
        MainActivity activity = launch();
        search(activity);
        return activity;
    }

    /** Types "I" once the list shows and its history is ready for a typed search. */
    static void search(MainActivity activity) {
        ViewGroup list = activity.findViewById(R.id.sentences_recycler_view);
        // Waits for the list to show before typing, and after the search waits until both
        // later-used translations have rows.
        waitUntil(() -> list.getChildCount() > 0);
        SentencesTest.search(activity, "I");
        idle();
        waitUntil(() -> find(list, "Je bois de l'eau.", View.FIND_VIEWS_WITH_TEXT) != null
                && find(list, "Le chat dort.", View.FIND_VIEWS_WITH_TEXT) != null);
    }

    /** Waits for the tasks queued so far on AsyncTask's serial executor, then runs what they posted. */
    static void drain() {
        // The serial executor runs tasks in order, so this empty task is done only once every task
        // queued before it has finished.
        FutureTask<Object> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        waitUntil(done::isDone);
    }

    /** Taps a translation's row, then the button of its bar with that description. */
    static void tap(MainActivity activity, String translation, String button) {
        // The matched text view's parent is the row. The button bar is looked up in the row's
        // parent because it appears after the row is clicked.
        View row = (View) find(activity.findViewById(R.id.sentences_recycler_view), translation, View.FIND_VIEWS_WITH_TEXT).getParent();
        row.performClick();
        find((View) row.getParent(), button, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        idle();
    }

    /**
     * Returns the first view under root that matches the text or content description named by
     * flags, or null when nothing matches.
     */
    static View find(View root, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, flags);
        return found.isEmpty() ? null : found.get(0);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String stats(MainActivity activity) {
        // The stats line is the second child of the toolbar's first child view.
        return text(((ViewGroup) ((ViewGroup) activity.getCustomToolbar()).getChildAt(0)).getChildAt(1));
    }

    static void installAnki(Context app) {
        // Registers a bare package named like AnkiDroid with the shadow package manager, so the
        // app sees it as installed.
        PackageInfo anki = new PackageInfo();
        anki.packageName = "com.ichi2.anki";
        shadowOf(app.getPackageManager()).installPackage(anki);
    }

    static Sentence sentence(int id, String language, String text) {
        // Builds a sentence with the given id, language code and text. The last two constructor
        // arguments are null.
        return new Sentence(id, new Language(language), text, null, null);
    }

    static Flashcard card(int question, String questionText, int answer, String answerText) {
        // The question is an English sentence and the answer a French one.
        return new Flashcard(sentence(question, "eng", questionText), sentence(answer, "fra", answerText));
    }

    /** The flashcard table as "question>answer interval days-to-next-revision", sorted. */
    static List<String> flashcards(Context app) {
        // The day count is an integer division: a next_revision 17 days after today's value gives
        // 17, and today gives 0.
        return rows(app, "SELECT question || '>' || answer || ' ' || interval || ' ' || ((next_revision - ?) / "
                + DayUtils.MILLIS_IN_A_DAY + ") FROM flashcard ORDER BY 1", String.valueOf(DayUtils.today()));
    }

    static List<String> rows(Context app, String sql, String... args) {
        // Opens database.db with flags 0, which is read-write mode, and collects the first column
        // of every row as a string. Try-with-resources closes the cursor and the database.
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("database.db").getPath(), null, 0);
             Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }
}

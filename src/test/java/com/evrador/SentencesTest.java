/*
 * Provides UI helpers and tests for the sentence screen: browsing and refreshing, the search
 * filters, the copy, transcription, audio and view actions, and drawer and back navigation. The
 * helpers walk a fixed view tree. In each RecyclerView row, child 0 is the sentence frame (a text
 * layout followed by a buttons bar), child 1 holds the sentence's transcriptions, and child 2
 * holds the translations. In that third child, translation frames sit at even indexes and each
 * one's transcription group sits at the next odd index. A text layout shows its text in its child
 * 1 TextView. The search helper waits until the fragment's SearchHistory, read by reflection,
 * exists and has finished restoring before it types.
 */
package com.evrador;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.evrador.controller.PreferencesHelper;
import com.evrador.controller.SearchHistory;
import com.evrador.model.Language;
import com.evrador.ui.elements.SuperRubySpan;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen lets several rows be laid out at once, since the helpers read only laid-out
 * children.
 */
@Config(qualifiers = "h2000dp")
public class SentencesTest extends AppTest {

    /**
     * The index counts laid-out children of the RecyclerView, not adapter positions.
     */
    static ViewGroup row(MainActivity activity, int i) {
        return (ViewGroup) ((RecyclerView) activity.findViewById(R.id.sentences_recycler_view)).getChildAt(i);
    }

    static List<String> rows(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.sentences_recycler_view);
        // When the list is not visible, for example while the no-results layout shows, the loop
        // stops at once and the result is empty. This lets waitUntil compare against exact row
        // lists.
        for (int i = 0; i < list.getChildCount() && list.getVisibility() == View.VISIBLE; i++) {
            texts.add(textOf((ViewGroup) ((ViewGroup) row(activity, i).getChildAt(0)).getChildAt(0)).toString());
        }
        return texts;
    }

    static CharSequence textOf(ViewGroup textLayout) {
        return ((TextView) textLayout.getChildAt(1)).getText();
    }

    /** Translation i of a row: its frame (text layout, buttons bar); its transcriptions follow it. */
    static ViewGroup translation(ViewGroup row, int i) {
        return (ViewGroup) ((ViewGroup) row.getChildAt(2)).getChildAt(2 * i);
    }

    static int translationCount(ViewGroup row) {
        // Each translation takes two children, its frame and its transcription group, so four
        // children mean two translations.
        return ((ViewGroup) row.getChildAt(2)).getChildCount() / 2;
    }

    /**
     * Returns the first translation whose text matches exactly. Otherwise it throws an
     * AssertionError that names the missing text.
     */
    static int translationIndex(ViewGroup row, String text) {
        for (int i = 0; i < translationCount(row); i++) {
            if (textOf((ViewGroup) translation(row, i).getChildAt(0)).toString().equals(text)) return i;
        }
        throw new AssertionError("no translation " + text);
    }

    /** Taps the text (the bar slides in), then the bar's button with that description. */
    static void tap(ViewGroup frame, int description) {
        frame.getChildAt(0).performClick();
        ViewGroup bar = (ViewGroup) frame.getChildAt(1);
        // Tapping the text must have made the buttons bar visible before a button is looked up.
        assertEquals(View.VISIBLE, bar.getVisibility());
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            // Appending an empty string turns a null content description into the text "null"
            // instead of throwing, so buttons without a description are simply skipped.
            if (frame.getContext().getString(description).contentEquals(button.getContentDescription() + "")) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button");
    }

    /**
     * Selects the spinner entry whose Language has that ISO code and leaves the spinner unchanged
     * if no entry matches. The idle afterwards lets the selection listener run.
     */
    static void select(MainActivity activity, int spinnerId, String language) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Language) spinner.getItemAtPosition(i)).getIsoCode().equals(language)) spinner.setSelection(i);
        }
        idle();
    }

    static void search(MainActivity activity, String text) {
        // The text is set only after the history field exists and is no longer restoring, so the
        // typed query is not applied during a restore.
        waitUntil(() -> history(activity) != null && !history(activity).isRestoring());
        ((EditText) activity.findViewById(R.id.sentences_search)).setText(text);
    }

    static SearchHistory history(MainActivity activity) {
        try {
            // Reads the private history field of the nav host's primary child fragment. A
            // reflection failure is rethrown unchecked, which lets waitUntil lambdas call this
            // helper.
            Field field = com.evrador.ui.display.DisplaySentencesFragment.class.getDeclaredField("history");
            field.setAccessible(true);
            return (SearchHistory) field.get(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                    .getChildFragmentManager().getPrimaryNavigationFragment());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void browseAndSearch() {
        installLanguages("eng", "fra", "toki");
        MainActivity activity = launch();
        // Browsing starts with exactly one sentence on screen.
        waitUntil(() -> rows(activity).size() == 1);
        String first = rows(activity).get(0);
        // With toki installed, the first character in child 0 of the first row's text layout
        // carries exactly one ImageSpan.
        assertTrue(((Spanned) ((TextView) ((ViewGroup) ((ViewGroup) row(activity, 0).getChildAt(0)).getChildAt(0))
                .getChildAt(0)).getText()).getSpans(0, 1, ImageSpan.class).length == 1);
        assertEquals(2, translationCount(row(activity, 0)));
        // Presses refresh up to 40 times until the first row's text changes. The limit keeps the
        // test from looping forever, and the assertion below then requires that a change was seen.
        for (int i = 0; i < 40 && rows(activity).get(0).equals(first); i++) {
            activity.findViewById(R.id.sentences_refresh).performClick();
            idle();
            waitUntil(() -> rows(activity).size() == 1);
        }
        assertNotEquals(first, rows(activity).get(0));

        search(activity, "I ");
        waitUntil(() -> rows(activity).size() == 4);
        assertEquals(Arrays.asList("I love you.", "I am reading a book.", "The cat is sleeping.", "I drink water."), rows(activity));
        // The refresh button is hidden while a search is active.
        assertEquals(View.GONE, activity.findViewById(R.id.sentences_refresh).getVisibility());

        // Switching the sentence language to fra with the query "I " leaves no match, so the
        // no-results message is shown.
        select(activity, R.id.sentence_language, "fra");
        waitUntil(() -> activity.findViewById(R.id.no_sentences_found_layout).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_sentences_found),
                ((TextView) activity.findViewById(R.id.no_sentences_found_layout)).getText().toString());
        search(activity, "je l");
        waitUntil(() -> rows(activity).size() == 2);
        assertEquals(Arrays.asList("Je lis un livre.", "Je bois de l'eau."), rows(activity));
        assertEquals(2, translationCount(row(activity, 0)));
        // A query that starts with a quote and has a hyphen between words must match only "Je bois
        // de l'eau.".
        search(activity, "\"bois-de");
        waitUntil(() -> rows(activity).equals(Arrays.asList("Je bois de l'eau.")));

        // Choosing eng as the translation language leaves each row with one translation, the
        // English one.
        select(activity, R.id.translation_language, "eng");
        search(activity, "je");
        waitUntil(() -> rows(activity).size() == 3);
        assertEquals(1, translationCount(row(activity, 0)));
        assertEquals("I love you.", textOf((ViewGroup) translation(row(activity, 0), 0).getChildAt(0)).toString());

        ((CheckBox) activity.findViewById(R.id.sentences_only_with_audio)).setChecked(true);
        waitUntil(() -> rows(activity).size() == 1);
        idle();
        assertEquals(Arrays.asList("Je t'aime."), rows(activity));
    }

    @Test
    public void sentenceActions() throws Exception {
        installLanguages("jpn", "cmn", "toki");
        // Glyph display is turned on for toki, so the sentence appears as mmm placeholders
        // carrying images.
        PreferencesHelper.setLanguageDisplayGlyphs("toki", true);
        MainActivity activity = launch();
        search(activity, "olin");
        waitUntil(() -> rows(activity).equals(Arrays.asList("mmm mmm mmm mmm.")) && translationCount(row(activity, 0)) == 2);
        ViewGroup row = row(activity, 0);
        ViewGroup sentence = (ViewGroup) row.getChildAt(0);

        // Copy must put the sentence's original Latin text on the clipboard, not the glyph
        // placeholders, and show the copied toast.
        tap(sentence, android.R.string.copy);
        Spanned glyphs = (Spanned) textOf((ViewGroup) sentence.getChildAt(0));
        assertEquals("mmm mmm mmm mmm.", glyphs.toString());
        assertEquals(4, glyphs.getSpans(0, glyphs.length(), ImageSpan.class).length);
        assertEquals("mi olin e sina.", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.sentence_copied), ShadowToast.getTextOfLatestToast());

        // Translations are located by their text because their order is not fixed.
        int jpn = translationIndex(row, "愛してる。");
        tap(translation(row, jpn), R.string.sentence_content_description_transcription);
        // The transcription group of translation i sits right after its frame, at index 2i+1.
        ViewGroup transcriptions = (ViewGroup) ((ViewGroup) row.getChildAt(2)).getChildAt(2 * jpn + 1);
        assertEquals(View.VISIBLE, transcriptions.getVisibility());
        Spanned furigana = (Spanned) ((TextView) ((ViewGroup) transcriptions.getChildAt(0)).getChildAt(0)).getText();
        assertEquals("愛してる。", furigana.toString());
        SuperRubySpan[] rubies = furigana.getSpans(0, furigana.length(), SuperRubySpan.class);
        assertEquals(1, rubies.length);
        // The ruby covers only the first character, 愛.
        assertEquals(1, furigana.getSpanEnd(rubies[0]));

        int cmn = translationIndex(row, "我爱你。");
        tap(translation(row, cmn), R.string.sentence_content_description_transcription);
        transcriptions = (ViewGroup) ((ViewGroup) row.getChildAt(2)).getChildAt(2 * cmn + 1);
        List<String> pinyin = new ArrayList<>();
        for (int i = 0; i < transcriptions.getChildCount(); i++) {
            pinyin.add(((TextView) ((ViewGroup) transcriptions.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        // containsAll is used because the order of the transcriptions is not fixed. Both the Hant
        // form and the pinyin converted from it must appear.
        assertTrue(pinyin.toString(), pinyin.containsAll(Arrays.asList("我愛你。", "Wǒ ài nǐ.")));

        // The sentence's own transcription appears in the row's child 1 and shows the Latin text.
        tap(sentence, R.string.sentence_content_description_transcription);
        assertEquals("mi olin e sina.", ((TextView) ((ViewGroup) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getChildAt(0)).getText().toString());

        // Audio for sentence 5001 is cached as 5001.mp3 in the cache directory. Registering a 5000
        // ms media entry for that path lets the shadow player prepare it, and the create listener
        // collects every player that gets made.
        File cached = new File(app.getCacheDir(), "5001.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        tap(sentence, R.string.sentence_content_description_audio);
        // The playing toast names the audio's author, and the cached file must end up the same
        // length as the server's file.
        waitUntil(() -> activity.getString(R.string.sentence_playing_audio, "jan_kalama").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new File("stubs/server/data/toki/5001.mp3").length(), cached.length());
        waitUntil(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        ImageButton audio = null;
        for (int i = 0; i < ((ViewGroup) sentence.getChildAt(1)).getChildCount(); i++) {
            View v = ((ViewGroup) sentence.getChildAt(1)).getChildAt(i);
            if (activity.getString(R.string.sentence_content_description_audio).contentEquals(v.getContentDescription() + "")) audio = (ImageButton) v;
        }
        assertEquals(R.drawable.ic_sentence_audio_playing, shadowOf(audio.getDrawable()).getCreatedFromResId());
        // The first click stops playback and swaps the icon back. The second click releases the
        // old player (END) and starts a new one.
        audio.performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
        assertEquals(R.drawable.ic_sentence_audio, shadowOf(audio.getDrawable()).getCreatedFromResId());
        audio.performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // Idling 6 s, longer than the 5000 ms duration, lets playback complete, so the player ends
        // and the icon resets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(R.drawable.ic_sentence_audio, shadowOf(audio.getDrawable()).getCreatedFromResId());

        // The view action opens the Japanese translation as the main sentence, which then shows
        // two translations of its own.
        tap(translation(row, jpn), R.string.sentence_content_description_view);
        waitUntil(() -> rows(activity).equals(Arrays.asList("愛してる。")) && translationCount(row(activity, 0)) == 2);
    }

    @Test
    public void navigation() {
        installLanguages("eng", "fra");
        MainActivity activity = launch();
        NavigationView drawerMenu = activity.findViewById(R.id.nav_view);
        // Visits every drawer screen in turn and ends on the sentence screen, so the back presses
        // below start from there.
        int[] screens = {R.id.nav_download_languages, R.id.nav_manage_languages, R.id.nav_flashcards, R.id.nav_settings,
                R.id.nav_about, R.id.nav_buy, R.id.nav_display_sentences};
        for (int screen : screens) {
            drawerMenu.getMenu().performIdentifierAction(screen, 0);
            // Each screen's queued work ends before the next opens, as it does at a user's pace.
            FlashcardsTest.drain();
            assertEquals(screen, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        }
        waitUntil(() -> rows(activity).size() == 1 && !history(activity).isRestoring());
        activity.findViewById(R.id.sentences_refresh).performClick();
        idle();
        waitUntil(() -> rows(activity).size() == 1 && !history(activity).isRestoring());
        // The refreshed random sentence is kept so the final back presses can be checked against
        // it.
        String random = rows(activity).get(0);
        search(activity, "cat");
        waitUntil(() -> rows(activity).equals(Arrays.asList("The cat is sleeping.")) && translationCount(row(activity, 0)) == 1);
        // Viewing the only translation of the cat sentence replaces the list with the French
        // sentence.
        tap(translation(row(activity, 0), 0), R.string.sentence_content_description_view);
        waitUntil(() -> rows(activity).equals(Arrays.asList("Le chat dort.")));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation. The back press must close it and not navigate.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        View window = activity.getWindow().getDecorView();
        // Each round idles the main looper for 50 ms and draws the window so the drawer's close
        // animation can advance, for at most 30 rounds.
        for (int i = 0; i < 30 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(Arrays.asList("Le chat dort."), rows(activity));

        FlashcardsTest.drain();
        // Back steps through the history: first the cat search with its query text restored, then
        // the random sentence, and a third press finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("The cat is sleeping."), rows(activity));
        assertEquals("cat", ((EditText) activity.findViewById(R.id.sentences_search)).getText().toString());
        FlashcardsTest.drain();
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList(random), rows(activity));
        assertFalse(activity.isFinishing());
        FlashcardsTest.drain();
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Runs single-sentence database lookups off the main thread and hands each result to a Callback on
 * the main thread. Each caller passes an id, and a new lookup for the same id cancels the earlier
 * task stored under it in databaseSelectors, so only the newest request per id delivers a result.
 * The static helpers decide how a sentence and its transcriptions are shown. Mandarin
 * transcriptions go through PinyinConverter and Japanese kana transcriptions through
 * FuriganaStringBuilder. Toki Pona text becomes glyphs when that language's glyph preference is
 * on. Each display helper has a matching HTML variant.
 */
package com.evrador.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.evrador.controller.language.PinyinConverter;
import com.evrador.controller.language.TokiPonaConverter;
import com.evrador.database.SentenceDAO;
import com.evrador.model.LanguageString;
import com.evrador.model.ScriptName;
import com.evrador.model.Sentence;
import com.evrador.model.Transcription;
import com.evrador.ui.elements.FuriganaStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SentencesManager {
    /**
     * Keyed by caller id; a finished task stays in the map until the next request with that id
     * replaces it.
     */
    private static final Map<Integer, DatabaseSelector> databaseSelectors = new HashMap<>();

    /**
     * One background lookup, either by sentence id or as a search at a given result position.
     */
    private static class DatabaseSelector extends AsyncTask<Context, String, Pair<Context, Sentence>> {

        private final Callback callback;
        private final int request;
        private SentenceDAO sentenceDao;
        private boolean cancelled = false;
        private final int id;
        private final String search;
        private final Set<String> sentenceLanguages;
        private final String translationLanguage;
        private final boolean onlyWithAudio;
        private final int position;

        /**
         * Id-lookup mode; position -1 is what the callback receives.
         */
        public DatabaseSelector(Callback callback, int request, int id) {
            this.callback = callback;
            this.request = request;
            this.id = id;
            this.search = null;
            this.sentenceLanguages = new HashSet<>();
            this.translationLanguage = null;
            this.onlyWithAudio = false;
            this.position = -1;
        }

        public DatabaseSelector(Callback callback, int request, String search, Set<String> sentenceLanguages, String translationLanguage, boolean onlyWithAudio, int position) {
            this.callback = callback;
            this.request = request;
            // -1 selects search mode in doInBackground, so the id-lookup constructor must not be
            // given -1 as a sentence id.
            this.id = -1;
            this.search = search;
            this.sentenceLanguages = sentenceLanguages;
            this.translationLanguage = translationLanguage;
            this.onlyWithAudio = onlyWithAudio;
            this.position = position;
        }

        @Override
        protected Pair<Context, Sentence> doInBackground(Context... contexts) {
            // A task cancelled before it starts never opens the database.
            if (cancelled) return null;
            Context context = contexts[0];
            sentenceDao = new SentenceDAO();
            sentenceDao.openRead();
            try {
                // Returns the context together with the result so onPostExecute can hand both to
                // the callback.
                Sentence result = id == -1 ? sentenceDao.searchSentence(search, sentenceLanguages, translationLanguage, onlyWithAudio,position) : sentenceDao.getSentence(id);
                return new Pair<>(context, result);
            }
            catch (Exception e) {
                // cancel() closes the DAO from the main thread, which can make the running query
                // throw. That failure is dropped when the task is cancelled; any other error is
                // rethrown.
                if (!cancelled) throw e;
                return null;
            }
            finally {
                // Closes the DAO on every path, even if cancel() has already closed it.
                sentenceDao.close();
            }
        }

        @Override
        public void onPostExecute(final Pair<Context, Sentence> result) {
            // A cancelled task never delivers its result, so a superseded request cannot overwrite
            // a newer one.
            if (!cancelled) {
                callback.onSentenceResult(result.first, request, position, result.second);
            }
        }

        public void cancel() {
            // The flag is set before the DAO is closed, so the exception this causes in the
            // background query is treated as a cancellation.
            cancelled = true;
            try {
                // sentenceDao is still null if doInBackground has not run yet; the resulting
                // exception is ignored.
                sentenceDao.close();
            }
            catch (Exception ignored) {
            }
            super.cancel(true);
        }
    }

    private static SentencesManager instance;

    private SentencesManager() {
    }

    /**
     * Created lazily on the first call; the instance holds no state, since the task map is static.
     */
    public static SentencesManager getInstance() {
        if(instance == null) {
            instance = new SentencesManager();
        }
        return instance;
    }

    public void searchSentence(Context context, int id, Callback callback, int request, String search, Set<String> sentenceLanguages, String translationLanguage, boolean onlyWithAudio, int position) {

        // Cancels any lookup still running for this caller id before starting the new one.
        DatabaseSelector databaseSelector = databaseSelectors.get(id);
        if (databaseSelector != null) databaseSelector.cancel();

        databaseSelector = new DatabaseSelector(callback, request, search, sentenceLanguages, translationLanguage, onlyWithAudio, position);
        databaseSelector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        databaseSelectors.put(id, databaseSelector);
    }

    public void getSentence(Context context, int id, Callback callback, int request, int sentenceId) {

        DatabaseSelector databaseSelector = databaseSelectors.get(id);
        if (databaseSelector != null) databaseSelector.cancel();

        databaseSelector = new DatabaseSelector(callback, request, sentenceId);
        databaseSelector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        databaseSelectors.put(id, databaseSelector);
    }

    /**
     * Mandarin transcriptions always pass through PinyinConverter, even when the list is empty.
     * For other languages, stored transcriptions come back as a new list. With none stored, Toki
     * Pona shown as glyphs gets one Latin transcription holding the plain sentence text, since
     * setRichText replaces the visible text with glyphs. That single-element list is immutable,
     * unlike the other results.
     */
    public static List<Transcription> getTranscriptions(Sentence sentence) {
        String languageCode = sentence.getLanguage().getIsoCode();
        List<Transcription> transcriptions = sentence.getTranscriptions();

        if (LanguageString.MANDARIN.equals(languageCode)) {
            return PinyinConverter.toPinyin(transcriptions);
        }

        if (!transcriptions.isEmpty()) {
            return new ArrayList<>(transcriptions);
        }
        else if (LanguageString.TOKI_PONA.equals(languageCode) && PreferencesHelper.isLanguageDisplayGlyphs(languageCode)) {
            return Collections.singletonList(new Transcription(ScriptName.LATIN, null, sentence.getText()));
        }

        return new ArrayList<>();
    }

    public static void setRichTranscription(TextView richTranscriptionsTextView, String languageCode, Transcription transcription) {
        // Only Japanese hiragana/katakana transcriptions get furigana spans; every other case
        // shows the raw text. getHtmlRichTranscription applies the same test.
        if (LanguageString.JAPANESE.equals(languageCode) && ScriptName.HIRAGANA_KATAKANA.equals(transcription.getScriptName())) {
            richTranscriptionsTextView.setText(FuriganaStringBuilder.buildSpannableString(transcription.getText()));
        }
        else richTranscriptionsTextView.setText(transcription.getText());
    }

    public static String getHtmlRichTranscription(Transcription transcription, String languageCode) {
        if (LanguageString.JAPANESE.equals(languageCode) && ScriptName.HIRAGANA_KATAKANA.equals(transcription.getScriptName())) {
            return FuriganaStringBuilder.buildHtmlString(transcription.getText());
        }
        else return transcription.getText();
    }

    public static void setRichText(TextView sentenceTextView, Sentence sentence) {
        // The plain text is set first, and the TextView is passed to convertToGlyphs only
        // afterwards.
        sentenceTextView.setText(sentence.getText());
        if (LanguageString.TOKI_PONA.equals(sentence.getLanguage().getIsoCode()) && PreferencesHelper.isLanguageDisplayGlyphs(sentence.getLanguage().getIsoCode())) {
            TokiPonaConverter.convertToGlyphs(sentenceTextView);
        }
    }

    public static String getHtmlRichText(Sentence sentence) {
        // Same condition as setRichText, producing an HTML string instead of filling a TextView.
        if (LanguageString.TOKI_PONA.equals(sentence.getLanguage().getIsoCode()) && PreferencesHelper.isLanguageDisplayGlyphs(sentence.getLanguage().getIsoCode())) {
            return TokiPonaConverter.getHtmlGlyphs(sentence.getText());
        }
        else return sentence.getText();
    }

    /**
     * Receives the context the task ran with, the caller's request code, the result position (-1
     * for id lookups) and the sentence found.
     */
    public interface Callback {
        void onSentenceResult(Context context, int request, int position, Sentence result);
    }
}

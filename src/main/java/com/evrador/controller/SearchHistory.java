/*
 * Keeps a back stack of search screens. Each State snapshots the query text, both language
 * spinners, the audio-only checkbox, the adapter's sentence list and the RecyclerView scroll
 * state. saveState queues a snapshot on the RecyclerView's message queue; when each new query
 * contains the previous one, the snapshot overwrites the top entry instead of pushing a new one.
 * back pops the current entry and writes the one beneath it back into the widgets and adapter.
 * During a restore, restoring is true, so other code can call isRestoring() to tell programmatic
 * widget changes from user edits; notifyRestorationFinished clears it after work already queued.
 */
package com.evrador.controller;

import android.app.Activity;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrador.R;
import com.evrador.model.Language;
import com.evrador.model.Sentence;
import com.evrador.ui.display.DisplaySentencesFragment;
import com.evrador.ui.display.DisplaySentencesRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchHistory {
    private final RecyclerView recyclerView;
    final EditText searchEditText;
    final Spinner sentencesLanguageDropdown;
    final Spinner translationsLanguageDropdown;
    final CheckBox onlyWithAudioCheckbox;
    /**
     * Starts true, so widget changes made during initial setup also count as a restore until
     * notifyRestorationFinished is called.
     */
    private boolean restoring = true;
    private final List<State> history= new ArrayList<>();

    public SearchHistory(RecyclerView recyclerView, EditText searchEditText, Spinner sentencesLanguageDropdown, Spinner translationsLanguageDropdown, CheckBox onlyWithAudioCheckbox) {
        this.recyclerView = recyclerView;
        this.searchEditText = searchEditText;
        this.sentencesLanguageDropdown = sentencesLanguageDropdown;
        this.translationsLanguageDropdown = translationsLanguageDropdown;
        this.onlyWithAudioCheckbox = onlyWithAudioCheckbox;
    }

    public void notifyRestorationFinished() {
        // Posting clears the flag only after messages already queued, such as those raised by the
        // restore itself, have run.
        recyclerView.post(() -> restoring = false);
    }

    public void saveState(boolean independent) {
        // Deferred through post so the snapshot reads the adapter and layout manager after pending
        // updates are applied.
        recyclerView.post(() -> saveStateNow(independent));
    }

    private void saveStateNow(boolean independent) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        DisplaySentencesRecyclerViewAdapter adapter = (DisplaySentencesRecyclerViewAdapter) recyclerView.getAdapter();

        // Without a layout manager or adapter there is nothing to snapshot, so no entry is added.
        if (linearLayoutManager == null || adapter == null) {
            return;
        }

        String search = searchEditText.getText().toString();
        Language sentenceLanguage = (Language) sentencesLanguageDropdown.getSelectedItem();
        Language translationLanguage = (Language) translationsLanguageDropdown.getSelectedItem();
        boolean onlyWithAudio = onlyWithAudioCheckbox.isChecked();
        Parcelable recyclerViewState = linearLayoutManager.onSaveInstanceState();

        // A new entry is pushed when the caller marks the state independent, when the stack is
        // empty, when the top entry is independent, or when the new query does not contain the top
        // query. Otherwise the top entry is refined in place. For example, with "cat" on top,
        // "cats" overwrites it, while "dog" pushes a new entry.
        if (independent || history.isEmpty() ||
            history.get(history.size() - 1).independent ||
            !search.contains(history.get(history.size() - 1).search)) {

            history.add(new State(search, sentenceLanguage, translationLanguage, onlyWithAudio, adapter.getSentences(), recyclerViewState, independent));

        } else {

            State currState = history.get(history.size() - 1);
            currState.search = search;
            currState.sentenceLanguage = sentenceLanguage;
            currState.translationLanguage = translationLanguage;
            currState.onlyWithAudio = onlyWithAudio;
            // Copies the list so later changes to the adapter's list do not alter the saved state.
            currState.sentences = new ArrayList<>();
            currState.sentences.addAll(adapter.getSentences());
            currState.recyclerViewState = recyclerViewState;

        }
    }

    private void restoreState(State state) {
        DisplaySentencesRecyclerViewAdapter adapter = (DisplaySentencesRecyclerViewAdapter) recyclerView.getAdapter();
        if (adapter == null) return;

        // Set before touching the widgets, and it stays true until notifyRestorationFinished is
        // called.
        restoring = true;

        searchEditText.setText(state.search, TextView.BufferType.EDITABLE);
        ArrayAdapter<Language> spinnerAdapter = (ArrayAdapter<Language>) sentencesLanguageDropdown.getAdapter();
        // Each spinner's position is looked up in its own ArrayAdapter by the saved Language
        // object.
        sentencesLanguageDropdown.setSelection(spinnerAdapter.getPosition(state.sentenceLanguage));
        spinnerAdapter = (ArrayAdapter<Language>) translationsLanguageDropdown.getAdapter();
        translationsLanguageDropdown.setSelection(spinnerAdapter.getPosition(state.translationLanguage));
        onlyWithAudioCheckbox.setChecked(state.onlyWithAudio);

        adapter.setSearch(state.search);
        adapter.setSentenceLanguage(state.sentenceLanguage.getIsoCode());
        adapter.setTranslationLanguage(state.translationLanguage.getIsoCode());
        adapter.setOnlyWithAudio(state.onlyWithAudio);
        adapter.setSentences(state.sentences);

        if (state.sentences.isEmpty()) {
            // The cast requires the EditText's context to be an Activity.
            DisplaySentencesFragment.setVisibleLayout((Activity) searchEditText.getContext(), R.id.no_sentences_found_layout);
        } else {
            DisplaySentencesFragment.setVisibleLayout((Activity) searchEditText.getContext(), R.id.sentences_recycler_view);
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager != null) linearLayoutManager.onRestoreInstanceState(state.recyclerViewState);

        // Refreshes every row so the restored list and scroll position are drawn.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    /**
     * The top entry is the screen shown now, so it is discarded and the one below it is restored.
     * With two entries this removes one, restores the first and returns true. With one entry it
     * removes it and returns false; with none it returns false.
     */
    public boolean back() {
        boolean canGoBack = true;
        if (!history.isEmpty()) history.remove(history.size()-1);
        else canGoBack = false;
        if (!history.isEmpty()) restoreState(history.get(history.size()-1));
        else canGoBack = false;
        return canGoBack;
    }

    public boolean isRestoring() {
        return restoring;
    }

    private static class State {
        private String search;
        private Language sentenceLanguage;
        private Language translationLanguage;
        private boolean onlyWithAudio;
        private List<Sentence> sentences;
        private Parcelable recyclerViewState;
        /**
         * Only the independent flag is final; the other fields are reassigned when saveStateNow
         * refines the top entry.
         */
        private final boolean independent;

        public State(String search, Language sentenceLanguage, Language translationLanguage, boolean onlyWithAudio, List<Sentence> sentences, Parcelable recyclerViewState, boolean independent) {
            this.search = search;
            this.sentenceLanguage = sentenceLanguage;
            this.translationLanguage = translationLanguage;
            this.onlyWithAudio = onlyWithAudio;
            this.sentences = new ArrayList<>();
            this.sentences.addAll(sentences);
            this.recyclerViewState = recyclerViewState;
            this.independent = independent;
        }
    }
}

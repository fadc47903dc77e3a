/*
 * Shows a searchable list of sentences filtered by sentence language, translation language, search
 * text and an audio-only checkbox. Each filter widget pushes its value into
 * DisplaySentencesRecyclerViewAdapter and then asks it to search, unless SearchHistory is
 * restoring a saved state. SearchHistory is built on the same widgets, records state when the list
 * scrolls, and handles back(). Between onResume and onStop the fragment is registered with
 * LanguageDownloaderExecutor. It shows the updating layout if work is running on resume, and
 * reloads sentences when the last download finishes.
 */
package com.evrador.ui.display;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evrador.R;
import com.evrador.controller.AnkiConnector;
import com.evrador.controller.LanguageDownloader;
import com.evrador.controller.LanguageDownloaderExecutor;
import com.evrador.controller.PreferencesHelper;
import com.evrador.controller.SearchHistory;
import com.evrador.model.Language;
import com.evrador.model.Sentence;

import java.util.Set;

public class DisplaySentencesFragment extends Fragment implements LanguageDownloaderExecutor.Callback {

    /**
     * Sentence to display as soon as the fragment resumes.
     */
    public static Sentence pendingSentence;

    private EditText searchEditText;
    private DisplaySentencesRecyclerViewAdapter adapter;
    private SearchHistory history;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After navigating away, the view is still inflated and returned. With no languages, the
        // spinners below get only the any-language entry.
        if (PreferencesHelper.getAvailableLanguages().isEmpty()) {
            // If no language exists (no language has been downloaded), direct the user to the download page.
            NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
            navController.navigate(R.id.nav_download_languages);
        }
        return inflater.inflate(R.layout.fragment_display_sentences, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();

        // Fill the sentence spinner with all available languages.
        Set<String> availableLanguagesSet = PreferencesHelper.getAvailableLanguages();
        // One extra slot holds the any-language entry at index 0, and downloaded codes follow in
        // the Set's iteration order. With two downloaded codes the array has three entries, and
        // the codes land at indices 1 and 2.
        Language[] availableLanguages = new Language[availableLanguagesSet.size() + 1];
        availableLanguages[0] = new Language(""); // Used to represent any language.
        int i = 1;
        for (String availableLanguageIsoCode : availableLanguagesSet) {
            availableLanguages[i++] = new Language(availableLanguageIsoCode);
        }
        Spinner sentenceLanguageSpinner = view.findViewById(R.id.sentence_language);
        // Both spinners share this array, so a spinner position indexes availableLanguages
        // directly in the listeners below.
        ArrayAdapter<Language> sentenceLanguageAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, availableLanguages);
        sentenceLanguageSpinner.setAdapter(sentenceLanguageAdapter);

        // Fill the translation spinner with all available languages.
        // The first option, "any language", is useful to find all translations.
        Spinner translationLanguageSpinner = view.findViewById(R.id.translation_language);
        ArrayAdapter<Language> translationLanguageAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, availableLanguages);
        translationLanguageSpinner.setAdapter(translationLanguageAdapter);

        searchEditText = view.findViewById(R.id.sentences_search);
        CheckBox onlyWithAudioCheckBox = view.findViewById(R.id.sentences_only_with_audio);
        FloatingActionButton sentencesRefreshFab = view.findViewById(R.id.sentences_refresh);

        // These listeners use adapter and history, which are assigned further down in this method.
        // Each listener updates one filter and searches only when history is not restoring, so a
        // restore that sets several widgets does not start a search for each one.
        sentenceLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                adapter.setSentenceLanguage(availableLanguages[position].getIsoCode());
                if (!history.isRestoring()) adapter.searchSentences(getContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the filter falls back to the empty code, the same value
                // the any-language entry carries.
                adapter.setSentenceLanguage("");
                if (!history.isRestoring()) adapter.searchSentences(getContext());
            }
        });


        translationLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                adapter.setTranslationLanguage(availableLanguages[position].getIsoCode());
                if (!history.isRestoring()) adapter.searchSentences(getContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                adapter.setTranslationLanguage("");
                if (!history.isRestoring()) adapter.searchSentences(getContext());
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.setSearch(s.toString());
                // The refresh button is offered only while the search text is empty, and typing
                // anything hides it.
                if ("".contentEquals(s)) {
                    sentencesRefreshFab.setVisibility(View.VISIBLE);
                } else {
                    sentencesRefreshFab.setVisibility(View.GONE);
                }
                if (!history.isRestoring()) adapter.searchSentences(getContext());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The soft keyboard follows focus: it is shown when the field gains focus and hidden when
        // focus leaves.
        searchEditText.setOnFocusChangeListener((v, hasFocus) -> {
            InputMethodManager imm = (InputMethodManager)
                    requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (hasFocus) {
                imm.showSoftInput(searchEditText, 0);
            } else {
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        });

        onlyWithAudioCheckBox.setOnCheckedChangeListener((v, isChecked) -> {
            adapter.setOnlyWithAudio(isChecked);
            if (!history.isRestoring()) adapter.searchSentences(getContext());
        });

        RecyclerView recyclerView = view.findViewById(R.id.sentences_recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        // History has to exist before the adapter, which receives it. It is given the recycler
        // view and all four filter widgets.
        history = new SearchHistory(recyclerView, searchEditText, sentenceLanguageSpinner, translationLanguageSpinner,
                onlyWithAudioCheckBox);
        recyclerView.setAdapter(adapter = new DisplaySentencesRecyclerViewAdapter(context, history));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scroll callbacks with no vertical movement are ignored, and nothing is saved
                // while a restore is moving the list.
                if (!history.isRestoring() && dy != 0) {
                    history.saveState(false);
                }
            }
        });

        // Clearing the text fires the text watcher, which resets the adapter's search term and
        // shows this button again, before reloadSentences queues a fresh search.
        sentencesRefreshFab.setOnClickListener(v -> {
            searchEditText.setText("");
            reloadSentences();
        });
    }

    /**
     * The search is posted to the UI thread, so this can be called from the download callback as
     * well as from a click. When the fragment is detached, nothing happens.
     */
    private void reloadSentences() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> adapter.searchSentences(activity));
        }
    }

    /**
     * The method is static so it needs only an activity, and its work runs on the UI thread.
     * newVisibleLayout should be one of the four ids looked up here. If any of those views is
     * missing from the activity, for example when this layout is not shown, the call changes
     * nothing.
     */
    public static void setVisibleLayout(Activity activity, int newVisibleLayout) {
        activity.runOnUiThread(() -> {
            View sentencesRecyclerView = activity.findViewById(R.id.sentences_recycler_view);
            View loadingLayout = activity.findViewById(R.id.loading_sentences_progressbar_layout);
            View noSentencesLayout = activity.findViewById(R.id.no_sentences_found_layout);
            View updatingLanguagesLayout = activity.findViewById(R.id.display_sentences_updating_languages_layout);

            if (sentencesRecyclerView == null || loadingLayout == null || noSentencesLayout == null || updatingLanguagesLayout == null)
                return;

            // Hide all possible layouts.
            sentencesRecyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            noSentencesLayout.setVisibility(View.GONE);
            updatingLanguagesLayout.setVisibility(View.GONE);

            // Only display the correct layout for the current situation.
            activity.findViewById(newVisibleLayout).setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity == null) return;

        // It is matched by removeCallback in onStop, so the fragment listens from resume until
        // stop.
        LanguageDownloaderExecutor.getInstance().addCallback(this);

        // This only switches to the updating layout; nothing in this method switches back.
        if (LanguageDownloaderExecutor.getInstance().isWorking()) {
            // While languages are being updated, show the updating layout instead of the sentences.
            setVisibleLayout(activity, R.id.display_sentences_updating_languages_layout);
        }

        // A queued sentence is shown once. The search is cleared first so the watcher empties the
        // adapter's search term, then the sentence is displayed, and the field is reset to null so
        // later resumes skip it.
        if (pendingSentence != null) {
            searchEditText.setText("");
            adapter.displaySentence(activity, pendingSentence);
            pendingSentence = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LanguageDownloaderExecutor.getInstance().removeCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // AnkiConnector commits whatever the request code or grant results are.
        AnkiConnector.getInstance().commit();
    }

    public boolean back() {
        return history.back();
    }

    /**
     * Of the download callbacks, only onLastLanguageDownloadFinished acts; errors, progress,
     * single finishes and state changes are ignored.
     */
    @Override
    public void onError(String language, Exception e) {
    }

    @Override
    public void onLanguageDownloadProgressChanged(String language, int progress) {
    }

    @Override
    public void onLanguageDownloadFinished(String language) {
    }

    @Override
    public void onLastLanguageDownloadFinished() {
        // Reloading makes the list reflect the languages just downloaded.
        reloadSentences();
    }

    @Override
    public void onStateChanged(String language, LanguageDownloader.State state, String stateParam) {
    }
}

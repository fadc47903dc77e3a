/*
 * Drives the language download screen in two phases: picking languages, then watching them
 * download. Without the skip flag it asks LanguagesManager for the existing languages, and
 * onLanguagesListDownloadFinished fills a checkable, searchable list. The chosen set lives in
 * LanguagesManager, and the download button shows how many are chosen. Pressing that button, or
 * opening with SKIP_CHOICE true, switches to a progress list backed by
 * DownloadingLanguagesRecyclerViewAdapter, which the fragment feeds from
 * LanguageDownloaderExecutor callbacks. The fragment registers as a callback in displayDownloading
 * and onResume and unregisters in onStop. Once the executor is idle, it reveals a button leading
 * to the sentences screen.
 */
package com.evrador.ui.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrador.R;
import com.evrador.controller.LanguageDownloader;
import com.evrador.controller.LanguageDownloaderExecutor;
import com.evrador.controller.LanguagesManager;
import com.evrador.controller.PreferencesHelper;
import com.evrador.model.Language;
import com.privetia.app.StaticApplication;

import java.util.ArrayList;
import java.util.List;

public class DownloadLanguagesFragment extends Fragment implements LanguagesManager.LanguagesDownloadCallback, LanguageDownloaderExecutor.Callback {

    /**
     * Argument key for a boolean. When true, the picking phase is skipped and the executor's
     * current list is shown as progress, without starting a new download.
     */
    public static final String SKIP_CHOICE = "skip_choice";
    /**
     * Set only by displayDownloading. While the picking list is shown it stays null, so progress,
     * state and finish callbacks leave the screen untouched.
     */
    @Nullable
    private DownloadingLanguagesRecyclerViewAdapter downloadingLanguagesRecyclerViewAdapter;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_download_languages, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        @Nullable Bundle args = getArguments();
        // A missing arguments bundle counts as false, so the picking phase is the default.
        boolean skip_choice = args != null && args.getBoolean(SKIP_CHOICE, false);
        if (skip_choice) {
            displayDownloading(false);
        } else {
            // The result arrives later through onLanguagesListDownloadFinished.
            LanguagesManager.getInstance().getExistingLanguages(this);
            // Drops any selection left over from an earlier visit so the button count starts at
            // zero.
            LanguagesManager.getInstance().clearLanguagesToDownload();
            updateButton();
            // When PreferencesHelper lists no available language, shows a dialog with the
            // first-launch text. Its OK button only dismisses it.
            if (PreferencesHelper.getAvailableLanguages().isEmpty()) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getText(R.string.app_name))
                        .setMessage(getText(R.string.download_languages_first_launch_text))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Labels the download button with the number of selected languages and makes it start the
     * download. It does nothing before the view exists. The picking adapter relabels the same
     * button whenever a checkbox changes.
     */
    private void updateButton() {
        @Nullable View view = getView();
        if (view != null) {
            final Button button =
                    view.findViewById(R.id.download_languages_button);
            button.setText(
                    getString(
                            R.string.download_languages_button,
                            LanguagesManager.getInstance().getLanguagesToDownload().size()
                    )
            );
            button.setOnClickListener(v -> displayDownloading(true));
        }
    }

    /**
     * Swaps the picking layout for the progress layout. The rows are the executor's full list,
     * plus, when startDownload is true, each selected language not already in it, after which
     * LanguagesManager starts the download. For example, with fr in the executor and fr and de
     * selected, the rows are fr then de.
     */
    private void displayDownloading(boolean startDownload) {
        @Nullable View view = getView();
        if (view == null)
            return;
        view.findViewById(R.id.download_languages_progressbar).setVisibility(View.GONE);
        view.findViewById(R.id.download_languages_list_layout).setVisibility(View.GONE);
        view.findViewById(R.id.downloading_languages_layout).setVisibility(View.VISIBLE);
        RecyclerView languageToDownloadList = view.findViewById(R.id.downloading_languages_recycler_view);
        languageToDownloadList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        LanguageDownloaderExecutor languageDownloader = LanguageDownloaderExecutor.getInstance();
        // Registers before any download is started so the first progress and state events reach
        // this fragment.
        languageDownloader.addCallback(this);
        List<Language> languagesForRecyclerView = new ArrayList<>();
        for (String languageCode : languageDownloader.getFullList()) {
            languagesForRecyclerView.add(new Language(languageCode));
        }
        if (startDownload) {
            for (Language language : LanguagesManager.getInstance().getLanguagesToDownload()) {
                // Uses Language.equals to skip languages the executor already lists, so each
                // language gets one row.
                if (!languagesForRecyclerView.contains(language)) {
                    languagesForRecyclerView.add(language);
                }
            }
        }
        downloadingLanguagesRecyclerViewAdapter = new DownloadingLanguagesRecyclerViewAdapter(languagesForRecyclerView);
        languageToDownloadList.setAdapter(downloadingLanguagesRecyclerViewAdapter);
        // Only a real download start calls downloadLanguages. In view-only mode with an idle
        // executor, the finish handler runs at once so the sentences button appears.
        if (startDownload) {
            LanguagesManager.getInstance().downloadLanguages();
        } else if (!languageDownloader.isWorking()) {
            onLastLanguageDownloadFinished();
        }
    }

    /**
     * Forwards one shared percentage and ignores the language code. The adapter draws it on
     * whichever row is in the DOWNLOADING state.
     */
    @Override
    public void onLanguageDownloadProgressChanged(String languageIsoCode, int progress) {
        if (downloadingLanguagesRecyclerViewAdapter != null) {
            StaticApplication.runOnUiThread(() -> downloadingLanguagesRecyclerViewAdapter.notifyProgressChanged(progress));
        }
    }

    /**
     * Passes the executor's current step and its parameter to the adapter. For
     * UPDATING_SENTENCES_DATABASE, progress is forced to 100, which the adapter draws as an
     * indeterminate bar.
     */
    @Override
    public void onStateChanged(String languageIsoCode, LanguageDownloader.State state, String stateParam) {
        View view = getView();
        if (view != null && downloadingLanguagesRecyclerViewAdapter != null) {
            StaticApplication.runOnUiThread(() -> {
                RecyclerView languageToDownloadList =
                        view.findViewById(R.id.download_languages_list_recycler_view);
                languageToDownloadList.invalidate();
                downloadingLanguagesRecyclerViewAdapter.notifyStateChanged(state, stateParam);
                if (state == LanguageDownloader.State.UPDATING_SENTENCES_DATABASE) {
                    downloadingLanguagesRecyclerViewAdapter.notifyProgressChanged(100);
                }
            });
        }
    }

    @Override
    public void onError(String languageIsoCode, Exception e) {

    }

    /**
     * Handles the existing-languages result. An empty list is treated as a failure and shows an
     * error layout whose retry button repeats the request. A non-empty list sets up the picking
     * list, divider, search field and keyboard handling, then replaces the spinner with the list.
     */
    @Override
    public void onLanguagesListDownloadFinished(List<Language> languages) {
        @Nullable View view = getView();
        Activity activity = getActivity();
        if (view != null && activity != null){
            if (languages.isEmpty()) {
                // Retry shows the spinner again, hides the error, and repeats the same request and
                // selection reset as onViewCreated.
                view.findViewById(R.id.download_languages_error_retry).setOnClickListener(v -> {
                    view.findViewById(R.id.download_languages_progressbar).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.download_languages_error_layout).setVisibility(View.GONE);
                    LanguagesManager.getInstance().getExistingLanguages(this);
                    LanguagesManager.getInstance().clearLanguagesToDownload();
                });
                StaticApplication.runOnUiThread(() -> {
                    view.findViewById(R.id.download_languages_progressbar).setVisibility(View.GONE);
                    view.findViewById(R.id.download_languages_error_layout).setVisibility(View.VISIBLE);
                });
            } else {
                RecyclerView languageListView = view.findViewById(R.id.download_languages_list_recycler_view);
                languageListView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
                languageListView.setLayoutManager(new LinearLayoutManager(activity));
                languageListView.setAdapter(new DownloadLanguagesRecyclerViewAdapter(languages));
                EditText languageSearchField = view.findViewById(R.id.download_language_search);
                languageSearchField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each keystroke builds a fresh adapter over LanguagesManager's search
                        // result. Checkbox states survive because each bind rereads them from
                        // LanguagesManager. An empty result swaps the list for the not-found
                        // layout.
                        List<Language> filteredLanguages =
                                LanguagesManager.getInstance().searchLanguages(s.toString());
                        if (filteredLanguages.isEmpty()) {
                            setVisibleLayout(R.id.no_language_found_layout);
                        } else {
                            setVisibleLayout(R.id.download_languages_list_recycler_view);
                            languageListView.setAdapter(new DownloadLanguagesRecyclerViewAdapter(filteredLanguages));

                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // Opens the soft keyboard when the search field gains focus and hides it when
                // focus is lost.
                languageSearchField.setOnFocusChangeListener((v, hasFocus) -> {
                    InputMethodManager imm =
                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (hasFocus) {
                        imm.showSoftInput(languageSearchField, 0);
                    } else {
                        imm.hideSoftInputFromWindow(languageSearchField.getWindowToken(), 0);
                    }
                });
                StaticApplication.runOnUiThread(() -> {
                    view.findViewById(R.id.download_languages_progressbar).setVisibility(View.GONE);
                    view.findViewById(R.id.download_languages_list_layout).setVisibility(View.VISIBLE);
                });
            }
        }
    }

    @Override
    public void onLanguagesListDownloadProgressChanged(int downloadProgressValue) {

    }

    /**
     * Rebinds every row so the finished language's row picks up its new state from the executor.
     */
    @Override
    public void onLanguageDownloadFinished(String languageCode) {
        if (downloadingLanguagesRecyclerViewAdapter != null) {
            StaticApplication.runOnUiThread(() -> downloadingLanguagesRecyclerViewAdapter.notifyDataSetChanged());
        }
    }

    /**
     * Reachable from displayDownloading, onResume and the executor. It shows the sentences button
     * only when a view and activity exist and the executor is not working.
     */
    @Override
    public void onLastLanguageDownloadFinished() {
        @Nullable final View view = getView();
        final Activity activity = getActivity();
        if (activity != null && view != null &&!LanguageDownloaderExecutor.getInstance().isWorking()) {
            StaticApplication.runOnUiThread(() -> {
                final Button sentencesListButton = view.findViewById(R.id.sentences_list_button);
                sentencesListButton.setOnClickListener(v ->  Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.nav_display_sentences));
                view.findViewById(R.id.sentences_list_button).setVisibility(View.VISIBLE);
            });
        }

    }

    /**
     * Registers again because onStop unregistered. If the progress list exists, it calls
     * requestUpdate and rebinds every row to catch up on events missed while stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        LanguageDownloaderExecutor languageDownloader = LanguageDownloaderExecutor.getInstance();
        languageDownloader.addCallback(this);
        if (downloadingLanguagesRecyclerViewAdapter != null) {
            languageDownloader.requestUpdate();
            downloadingLanguagesRecyclerViewAdapter.notifyDataSetChanged();
        }
        // An idle executor with an empty pending list and a non-empty full list means downloads
        // ended while the fragment was away, so the sentences button is shown.
        if (!languageDownloader.isWorking() && languageDownloader.getToDownloadList().isEmpty() && !languageDownloader.getFullList().isEmpty()) {
            onLastLanguageDownloadFinished();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the addCallback calls in onResume and displayDownloading.
        LanguageDownloaderExecutor.getInstance().removeCallback(this);
    }

    /**
     * Hides both the list and the not-found layout, then shows the one whose id is viewId. It does
     * nothing if either view is missing.
     */
    private void setVisibleLayout(int viewId) {
        View view = getView();
        if (view != null) {
            StaticApplication.runOnUiThread(() -> {
                final View recyclerView = view.findViewById(R.id.download_languages_list_recycler_view);
                final View noLanguageFoundLayout = view.findViewById(R.id.no_language_found_layout);
                if (recyclerView != null && noLanguageFoundLayout != null) {
                    recyclerView.setVisibility(View.GONE);
                    noLanguageFoundLayout.setVisibility(View.GONE);
                    view.findViewById(viewId).setVisibility(View.VISIBLE);
                }
            });
        }
    }
}

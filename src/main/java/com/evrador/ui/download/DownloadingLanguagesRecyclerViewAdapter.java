/*
 * Shows the languages being downloaded, one row each, with a status column and a result mark. Each
 * row's case comes from LanguageDownloaderExecutor.getState for its ISO code. The step label, its
 * parameter and the percentage are single values shared by all rows, set through
 * notifyStateChanged and notifyProgressChanged, and drawn only on rows in the DOWNLOADING state.
 * Both notify methods rebind every row. Rows are built in code, and the status column is sized per
 * holder to fit the widest step label.
 */
package com.evrador.ui.download;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrador.R;
import com.evrador.controller.LanguageDownloader;
import com.evrador.controller.LanguageDownloaderExecutor;
import com.evrador.model.Language;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a list of Language with the download status.
 */
public class DownloadingLanguagesRecyclerViewAdapter extends RecyclerView.Adapter<DownloadingLanguagesRecyclerViewAdapter.MyViewHolder> {

    private final List<Language> mDataset;
    /**
     * Shared percentage. The value 100 is drawn as an indeterminate bar, so the bar starts
     * indeterminate.
     */
    private int progress = 100;
    /**
     * Shared step label and parameter, used by every DOWNLOADING row until notifyStateChanged
     * replaces them.
     */
    private LanguageDownloader.State currentAction = LanguageDownloader.State.STARTING;
    private String currentActionParam = "";

    public DownloadingLanguagesRecyclerViewAdapter(List<Language> languages) {
        mDataset = languages;
    }

    /**
     * Skips the full rebind when the value is unchanged. For example, events of 42, 42, 43 cause
     * two rebinds, not three.
     */
    public void notifyProgressChanged(int progress) {
        if (this.progress != progress) {
            this.progress = progress;
            notifyDataSetChanged();
        }
    }

    /**
     * Always rebinds, with no equality check, since the parameter can change while the step stays
     * the same.
     */
    public void notifyStateChanged(LanguageDownloader.State state, String param) {
        currentAction = state;
        currentActionParam = param;
        notifyDataSetChanged();
    }

    @Override
    public DownloadingLanguagesRecyclerViewAdapter.MyViewHolder
    onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView language = new TextView(parent.getContext());
        language.setTextSize(32f);
        language.setLayoutParams(
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                )
        );

        // The horizontal style makes this a bar rather than a spinner. It starts indeterminate
        // until a DOWNLOADING bind sets a real percentage.
        ProgressBar progressBar = new ProgressBar(
                parent.getContext(),
                null,
                android.R.attr.progressBarStyleHorizontal
        );
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        10
                )
        );

        TextView finished = new TextView(parent.getContext());
        finished.setTextSize(32f);
        finished.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        TextView action = new TextView(parent.getContext());
        action.setTextSize(10f);
        // Measured after setTextSize so the width fits the 10sp labels. A fixed width keeps the
        // column from resizing as the step text changes.
        int actionWidth = getActionWidth(parent.getContext(), action);
        action.setLayoutParams(
                new LinearLayout.LayoutParams(
                        actionWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        TextView actionParam = new TextView(parent.getContext());
        actionParam.setTextSize(10f);
        actionParam.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        LinearLayout actionLayout = new LinearLayout(parent.getContext());
        actionLayout.setOrientation(LinearLayout.VERTICAL);
        actionLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        actionLayout.addView(action);
        actionLayout.addView(actionParam);
        actionLayout.addView(progressBar);

        LinearLayout linearLayout = new LinearLayout(parent.getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        linearLayout.addView(language);
        linearLayout.addView(actionLayout);
        linearLayout.addView(finished);
        return new MyViewHolder(linearLayout, language, action, actionParam, progressBar, finished);
    }

    /**
     * Calls requestUpdate as soon as the list is attached, the same call the fragment makes in
     * onResume before rebinding.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        LanguageDownloaderExecutor.getInstance().requestUpdate();
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        LanguageDownloaderExecutor languageDownloaderExecutor =
                LanguageDownloaderExecutor.getInstance();
        holder.languageView.setText(mDataset.get(position).getDisplayLanguage());
        // Only these four cases touch the row. Any other state leaves the views as the recycled
        // holder last had them.
        switch (languageDownloaderExecutor.getState(mDataset.get(position).getIsoCode())) {
            case DOWNLOADING:
                holder.action.setText(getActionText(holder.action.getContext(), currentAction));
                holder.actionParam.setText(currentActionParam);
                holder.action.setVisibility(View.VISIBLE);
                holder.actionParam.setVisibility(View.VISIBLE);
                holder.progressbar.setVisibility(View.VISIBLE);
                // For example, progress 37 gives a determinate bar at 37, while 100 gives an
                // indeterminate bar.
                if (progress == 100) {
                    holder.progressbar.setIndeterminate(true);
                } else {
                    holder.progressbar.setIndeterminate(false);
                    holder.progressbar.setProgress(progress);
                }
                holder.finished.setVisibility(View.GONE);
                break;
            // A pending row shows only its name: the status column and the mark are hidden.
            case PENDING:
                holder.finished.setVisibility(View.GONE);
                holder.action.setVisibility(View.GONE);
                holder.actionParam.setVisibility(View.GONE);
                holder.progressbar.setVisibility(View.GONE);
                break;
            case FINISHED:
                // Finished and error rows reuse the mark view with different text and hide the
                // status column.
                holder.finished.setText("✔️");
                holder.action.setVisibility(View.GONE);
                holder.actionParam.setVisibility(View.GONE);
                holder.progressbar.setVisibility(View.GONE);
                holder.finished.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                holder.finished.setText("❌");
                holder.action.setVisibility(View.GONE);
                holder.actionParam.setVisibility(View.GONE);
                holder.progressbar.setVisibility(View.GONE);
                holder.finished.setVisibility(View.VISIBLE);
                break;
            default:
        }
    }

    /**
     * Measures each of the twelve step labels with the TextView's paint and returns the widest in
     * pixels, truncating each measurement to int. The view's text is set to each label in turn and
     * restored at the end, so the TextView is left as found. The labels must cover every state
     * getActionText can return, or a longer label could be clipped.
     */
    private int getActionWidth(Context context, TextView action) {
        CharSequence currentText = action.getText();
        String[] actions = new String[12];
        actions[0] = context.getResources().getString(R.string.download_action_starting);
        actions[1] = context.getResources().getString(R.string.download_action_downloading_sentences);
        actions[2] = context.getResources().getString(R.string.download_action_downloading_image);
        actions[3] = context.getResources().getString(R.string.download_action_updating_sentences_database);
        actions[4] = context.getResources().getString(R.string.download_action_downloading_links);
        actions[5] = context.getResources().getString(R.string.download_action_updating_links_database);
        actions[6] = context.getResources().getString(R.string.download_action_downloading_audios);
        actions[7] = context.getResources().getString(R.string.download_action_updating_audios_database);
        actions[8] = context.getResources().getString(R.string.download_action_finished);
        actions[9] = context.getResources().getString(R.string.download_action_error);
        actions[10] = context.getResources().getString(R.string.download_action_downloading_transcriptions);
        actions[11] = context.getResources().getString(R.string.download_action_updating_transcriptions_database);
        int width = 0;
        for (String s: actions) {
            action.setText(s);
            width = Math.max(width, (int)action.getPaint().measureText(s));
        }
        action.setText(currentText);
        return width;
    }

    /**
     * Keeps direct references to the five child views built in onCreateViewHolder, so binding
     * needs no view lookups.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public final TextView languageView;
        public final TextView action;
        public final TextView actionParam;
        public final ProgressBar progressbar;
        public final TextView finished;
        public MyViewHolder(
                LinearLayout linearLayout,
                TextView languageView,
                TextView action,
                TextView actionParam,
                ProgressBar progressbar,
                TextView finished) {
            super(linearLayout);
            this.languageView = languageView;
            this.action = action;
            this.actionParam = actionParam;
            this.progressbar = progressbar;
            this.finished = finished;
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Maps each executor step to its label. ERROR and any state not listed fall through to the
     * error label.
     */
    private String getActionText(Context context, LanguageDownloader.State state) {
        switch (state) {
            case STARTING:
                return context.getResources().getString(R.string.download_action_starting);
            case DOWNLOADING_SENTENCES:
                return context.getResources().getString(R.string.download_action_downloading_sentences);
            case DOWNLOADING_IMAGE:
                return context.getResources().getString(R.string.download_action_downloading_image);
            case UPDATING_SENTENCES_DATABASE:
                return context.getResources().getString(R.string.download_action_updating_sentences_database);
            case DOWNLOADING_LINKS:
                return context.getResources().getString(R.string.download_action_downloading_links);
            case UPDATING_LINKS_DATABASE:
                return context.getResources().getString(R.string.download_action_updating_links_database);
            case DOWNLOADING_AUDIOS:
                return context.getResources().getString(R.string.download_action_downloading_audios);
            case UPDATING_AUDIOS_DATABASE:
                return context.getResources().getString(R.string.download_action_updating_audios_database);
            case DOWNLOADING_TRANSCRIPTIONS:
                return context.getResources().getString(R.string.download_action_downloading_transcriptions);
            case UPDATING_TRANSCRIPTIONS_DATABASE:
                return context.getResources().getString(R.string.download_action_updating_transcriptions_database);
            case FINISHED:
                return context.getResources().getString(R.string.download_action_finished);
            case ERROR:
            default:
                return context.getResources().getString(R.string.download_action_error);
        }
    }
}

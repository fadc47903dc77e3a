/*
 * Builds checkable rows for the language picking list; each row is a horizontal layout made in
 * code, holding the name and a checkbox. The checked state is not stored here: each bind reads it
 * from LanguagesManager, and each toggle writes back to LanguagesManager and relabels the download
 * button found in the hosting Activity. Names whose ISO code PreferencesHelper lists as available
 * get the highlight color, others gray.
 */
package com.evrador.ui.download;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrador.R;
import com.evrador.controller.LanguagesManager;
import com.evrador.controller.PreferencesHelper;
import com.evrador.model.Language;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a list of Language.
 */
public class DownloadLanguagesRecyclerViewAdapter extends RecyclerView.Adapter<DownloadLanguagesRecyclerViewAdapter.MyViewHolder> {

    /**
     * The list passed in is held, not copied. Row positions index straight into it.
     */
    private final List<Language> mDataset;

    public DownloadLanguagesRecyclerViewAdapter(List<Language> languages) {
        mDataset = languages;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;
        public final CheckBox checkBox;
        public MyViewHolder(LinearLayout linearLayout, TextView textView, CheckBox checkBox) {
            super(linearLayout);
            this.textView = textView;
            this.checkBox = checkBox;
        }
    }

    @Override
    public DownloadLanguagesRecyclerViewAdapter.MyViewHolder
    onCreateViewHolder(ViewGroup parent, int viewType) {
        // Zero width with weight 1 lets the name take all the space the checkbox leaves, pushing
        // the checkbox to the right edge.
        TextView language = new TextView(parent.getContext());
        language.setTextSize(32f);
        language.setLayoutParams(
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                )
        );
        CheckBox checkBox = new CheckBox(parent.getContext());
        LinearLayout linearLayout = new LinearLayout(parent.getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        linearLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
        linearLayout.addView(language);
        linearLayout.addView(checkBox);
        return new MyViewHolder(linearLayout, language, checkBox);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.textView.setText(mDataset.get(position).getDisplayLanguage());
        // Matches on the ISO code, since the available list holds codes, not Language objects.
        if (PreferencesHelper.getAvailableLanguages().contains(mDataset.get(position).getIsoCode())) {
            holder.textView.setTextColor(
                    holder.textView
                            .getContext()
                            .getResources()
                            .getColor(R.color.highlighted_text, null)
            );
        } else {
            holder.textView.setTextColor(Color.GRAY);
        }
        // Recycled holders still carry the previous row's listener. Clearing it before setChecked
        // keeps the programmatic check from adding or removing the wrong language.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(
                LanguagesManager.getInstance().isToDownload(mDataset.get(position)));
        holder.checkBox.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    if (isChecked) {
                        LanguagesManager.getInstance().addToDownload(mDataset.get(position));
                    } else {
                        LanguagesManager.getInstance().removeToDownload(mDataset.get(position));
                    }
                    // The checkbox's context must be the Activity that holds the download button.
                    // The button is disabled at zero. For example, checking two languages shows 2
                    // and enables it, and unchecking both disables it.
                    Button downloadButton =
                            ((Activity)holder.checkBox.getContext()).findViewById(R.id.download_languages_button);
                    int numberOfLanguages =
                            LanguagesManager.getInstance().getLanguagesToDownload().size();
                    downloadButton.setText(
                            holder.checkBox.getContext().getString(R.string.download_languages_button, numberOfLanguages)
                    );
                    downloadButton.setEnabled(numberOfLanguages != 0);
                }
        );
        // Tapping the name toggles the checkbox, which fires the listener above.
        holder.textView.setOnClickListener(v -> holder.checkBox.toggle());
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}

/*
 * Shows the installed languages as rows built in code, each with a flag, the language name, a
 * settings button and a remove button. The adapter keeps the list given to its constructor and
 * reads it on every bind and count. The settings button appears only when LanguageSettingsManager
 * has settings for the row's ISO code, and it opens a dialog that the manager fills. Removing a
 * row asks for confirmation, takes the entry out of that same list, notifies the RecyclerView,
 * then tells LanguagesManager to remove the language.
 */
package com.evrador.ui.manage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evrador.R;
import com.evrador.controller.LanguageSettingsManager;
import com.evrador.controller.LanguagesManager;
import com.evrador.model.Language;

import java.util.List;

    public class AvailableLanguagesRecyclerViewAdapter extends RecyclerView.Adapter<AvailableLanguagesRecyclerViewAdapter.MyViewHolder> {

        /**
         * Held by reference, not copied: removals made from the confirmation dialog shrink the
         * caller's list as well.
         */
        private final List<Language> mDataset;

        // Provide a reference to the views for each data item
        public static class MyViewHolder extends RecyclerView.ViewHolder {

            /**
             * The holder keeps direct references to the four child views, so binding needs no view
             * lookups.
             */
            public final ImageView flagView;
            public final TextView languageNameView;
            public final ImageButton languageSettingsView;
            public final ImageButton removeLanguageView;

            /**
             * The row layout becomes the item's root view; the four views must already have been
             * added to it, which onCreateViewHolder does before building the holder.
             */
            public MyViewHolder(LinearLayout linearLayout, ImageView imageView, TextView textView, ImageButton languageSettingsView, ImageButton removeLanguageView) {
                super(linearLayout);
                flagView = imageView;
                languageNameView = textView;
                this.languageSettingsView = languageSettingsView;
                this.removeLanguageView = removeLanguageView;
            }
        }

        public AvailableLanguagesRecyclerViewAdapter(List<Language> dataset) {
            mDataset = dataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AvailableLanguagesRecyclerViewAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The parent's context is used so the new views pick up the theme of the list they
            // live in.
            Context context = parent.getContext();
            // create a new view
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView languageName = new TextView(context);

            // TODO set size from prefs
            languageName.setTextSize(32);

            // A weight of 1 lets the name take all remaining width, which pushes the two buttons
            // to the right end of the row.
            languageName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // Used as a minimum width for both buttons, so each tap area is at least this wide
            // whatever the icon's own size.
            int buttonMinWidth = context.getResources().getDimensionPixelSize(R.dimen.languages_buttons_bar_icons_size);

            ImageButton languageSettingsButton = new ImageButton(context);
            languageSettingsButton.setImageResource(R.drawable.ic_languages_settings);
            languageSettingsButton.setContentDescription(context.getString(R.string.manage_languages_language_settings));
            // A transparent background removes the default button frame, leaving only the icon.
            languageSettingsButton.setBackgroundColor(Color.TRANSPARENT);
            languageSettingsButton.setMinimumWidth(buttonMinWidth);
            languageSettingsButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            ImageButton removeLanguageButton = new ImageButton(context);
            removeLanguageButton.setImageResource(R.drawable.ic_languages_delete);
            removeLanguageButton.setContentDescription(context.getString(R.string.manage_languages_remove_language));
            removeLanguageButton.setBackgroundColor(Color.TRANSPARENT);
            removeLanguageButton.setMinimumWidth(buttonMinWidth);
            removeLanguageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Centres the flag, name and buttons vertically within a row whose height is set
            // mostly by the 32sp text.
            linearLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
            // The order of addView sets the left-to-right order: flag, name, settings, remove.
            linearLayout.addView(imageView);
            linearLayout.addView(languageName);
            linearLayout.addView(languageSettingsButton);
            linearLayout.addView(removeLanguageButton);

            MyViewHolder vh = new MyViewHolder(linearLayout, imageView, languageName, languageSettingsButton, removeLanguageButton);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            final Language language = mDataset.get(position);
            String isoCode = language.getIsoCode();

            // The flag height comes from a dimension in pixels; the cast drops the fraction, so
            // 48.75 px becomes 48.
            Drawable drawable = LanguagesManager.getInstance().getFlagDrawable(isoCode, (int) (holder.flagView.getContext().getResources().getDimension(R.dimen.manage_languages_flag_height)));
            holder.flagView.setImageDrawable(drawable);

            holder.languageNameView.setText(language.getDisplayLanguage());

            // Holders are recycled, so both branches must set the visibility; without the else a
            // row could keep a settings button left visible from a language bound earlier.
            if (LanguageSettingsManager.getInstance().hasSettings(language.getIsoCode())) {
                holder.languageSettingsView.setVisibility(View.VISIBLE);
                holder.languageSettingsView.setOnClickListener(v -> {
                    // Inflated with no parent; LanguageSettingsManager adds its setting views into
                    // this layout before the dialog is shown.
                    ViewGroup layout = (ViewGroup) View.inflate(holder.languageSettingsView.getContext(), R.layout.dialog_language_settings, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(holder.languageSettingsView.getContext());
                    builder.setView(layout);

                    TextView dialogTitleView = layout.findViewById(R.id.language_settings_title);
                    // The dialog title uses a fixed size of 32 for the flag rather than the list's
                    // flag dimension.
                    dialogTitleView.setCompoundDrawablesWithIntrinsicBounds(LanguagesManager.getInstance().getFlagDrawable(language.getIsoCode(), 32), null, null, null);
                    dialogTitleView.setText(language.getDisplayLanguage());

                    LanguageSettingsManager.getInstance().addDialogSettingViews(layout, language.getIsoCode());

                    // No click handler is given, so OK only closes the dialog.
                    builder.setPositiveButton(holder.languageSettingsView.getContext().getText(android.R.string.ok), null);
                    builder.show();
                });
            } else {
                holder.languageSettingsView.setVisibility(View.GONE);
            }

            holder.removeLanguageView.setOnClickListener(v -> new AlertDialog.Builder(holder.removeLanguageView.getContext())
                    .setTitle(language.getDisplayLanguage())
                    .setMessage(holder.removeLanguageView.getResources().getString(R.string.confirmation_remove_language))
                    .setIcon(android.R.drawable.ic_delete)
                    .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                        // Removes by the position captured when this row was bound. Notifying the
                        // range from that position to the end makes the following rows rebind with
                        // their new positions; with three items, removing position 0 leaves two
                        // and rebinds positions 0 and 1.
                        mDataset.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, mDataset.size());

                        // LanguagesManager is called after the adapter's list and the view are
                        // already updated.
                        LanguagesManager.getInstance().removeLanguage(language.getIsoCode());
                    })
                    .setNegativeButton(android.R.string.no, null).show());
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Reads the same list that removals change, so the count follows each removal.
            return mDataset.size();
        }
    }

/*
 * Adapter that shows sentence search results in a RecyclerView. Each row has a flag, the sentence
 * in rich text, optional transcriptions, and a list of translations, and each of these parts gets
 * a sliding bar of action buttons. Results arrive one at a time through onSentenceResult and are
 * appended only if they belong to the latest request and fill the next free position. Binding near
 * the end of the list asks for the next page. Filters are set through the setters and are read
 * when searchSentences runs next. The flashcard button on each translation checks a daily limit,
 * which a rewarded ad can raise, and then sends a question/answer pair to Anki or to
 * FlashcardsManager.
 */
package com.evrador.ui.display;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.evrador.MainActivity;
import com.evrador.R;
import com.evrador.controller.AnkiConnector;
import com.evrador.controller.FlashcardsManager;
import com.evrador.controller.LanguageDownloaderExecutor;
import com.evrador.controller.LanguagesManager;
import com.evrador.controller.PreferencesHelper;
import com.evrador.controller.SearchHistory;
import com.evrador.controller.SentencesManager;
import com.evrador.model.Flashcard;
import com.evrador.model.Sentence;
import com.evrador.ui.elements.AudioButton;
import com.evrador.ui.elements.LayoutPopulator;
import com.privetia.app.StaticApplication;
import com.privetia.utils.ViewColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Receives sentence results from SentencesManager and flashcard results from FlashcardsManager.
 * Only the "added or updated" flashcard callback does anything.
 */
public class DisplaySentencesRecyclerViewAdapter
        extends RecyclerView.Adapter<DisplaySentencesRecyclerViewAdapter.MyViewHolder>
        implements SentencesManager.Callback, FlashcardsManager.Callback
{
    /**
     * Strip of image buttons laid over the right edge of a text row inside a FrameLayout. It is
     * hidden by translating it right by its own width. Clicking the text row toggles it, and a
     * radial highlight grows from the point that was touched.
     */
    private static class ButtonsBar extends LinearLayout
    {
        /**
         * Durations are in milliseconds. When the bar hides, the highlight shrinks in half the
         * time the bar takes to slide out.
         */
        private static final int DURATION = 300;
        private static final int DURATION_HALF = DURATION / 2;

        /**
         * True while the bar is slid in. Each click on the text row flips it.
         */
        private boolean visible = false;
        final LinearLayout sentenceLayout; // This layout is used to setOnClick and setOnTouch in the ButtonsBar
        /**
         * Alternates the button backgrounds. addButton flips it before choosing a colour, so after
         * clearButtons the first button is dark, the second light, and so on.
         */
        private boolean odd = false;

        public ButtonsBar(Context context, LinearLayout sentenceLayout, TextView sentenceView)
        {
            super(context);

            // Stays INVISIBLE until the first reveal, which first moves it off-screen and only
            // then shows it, so it never flashes over the text.
            setVisibility(View.INVISIBLE);
            setOrientation(HORIZONTAL);
            setAlpha(0.75f);

            // Owns the touch, click and background of this layout. clearButtons casts that
            // background back to the GradientDrawable set below.
            this.sentenceLayout = sentenceLayout;

            // Keeps the bar exactly as tall as the text it covers and pinned to the right edge.
            // Set only when the height changed, as each set asks for another layout pass.
            getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (getLayoutParams() == null || getLayoutParams().height != sentenceView.getMeasuredHeight())
                    setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, sentenceView.getMeasuredHeight(), Gravity.END));
            });

            // Last touch-down point as fractions of the row's width and height. The touch listener
            // writes it and the click listener reads it.
            PointF gradientCenter = new PointF(0, 0);
            final int selectedColor = context.getResources().getColor(R.color.sentence_selected, null);
            final int selectingColor = context.getResources().getColor(R.color.sentence_selecting, null);
            // Radius starts at 0, so no highlight shows until a click animates the radius outward
            // from the touch point.
            GradientDrawable drawable = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{selectedColor, selectedColor, selectingColor, Color.TRANSPARENT});
            drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            drawable.setGradientRadius(0);
            drawable.setGradientCenter(0, 0);

            sentenceLayout.setBackground(drawable);
            // Returns false so the touch still reaches the click listener; it only records where
            // the finger went down.
            sentenceLayout.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    // Example: a touch at x=270 on a 1080-px-wide row stores 0.25.
                    gradientCenter.set(event.getX() / v.getWidth(), event.getY() / v.getHeight());
                }
                return false;
            });
            sentenceLayout.setOnClickListener(v -> {

                drawable.setGradientCenter(gradientCenter.x, gradientCenter.y);
                // Example: a 1080x200 row animates the radius up to 3840 px, enough to cover the
                // row from any corner.
                ObjectAnimator animator = ObjectAnimator.ofFloat(drawable, "gradientRadius", 0, 3*(v.getWidth() + v.getHeight()));

                if (visible)
                {
                    // reverse() on a new animator runs it from the end value back to 0, so the
                    // highlight collapses.
                    animator.setDuration(DURATION_HALF).reverse();
                    animate().setDuration(DURATION).translationX(getWidth()).start();
                }
                else
                {
                    animator.setDuration(DURATION).start();

                    if (getVisibility() == INVISIBLE)
                    {
                        // Zero-duration move puts the bar just off the right edge before it first
                        // becomes visible.
                        animate().setDuration(0).translationX(getWidth()).start();
                        setVisibility(VISIBLE);
                    }
                    // Not started by hand; the view animator starts on its own on the next frame.
                    animate().setDuration(DURATION).translationX(0);
                }
                visible = !visible;
            });
        }

        /**
         * Called on every bind, because recycled rows still hold the previous sentence's buttons
         * and state. If the bar is open it slides out and the highlight radius is reset, then it
         * is hidden and emptied.
         */
        public void clearButtons()
        {
            odd = false;
            if(visible)
            {
                animate().setDuration(DURATION).translationX(getWidth());
                GradientDrawable background = (GradientDrawable)sentenceLayout.getBackground();
                background.setGradientRadius(0);
                visible = false;
            }
            this.setVisibility(INVISIBLE);
            removeAllViews();
        }

        /**
         * Button width comes from a dimension, and its height fills the bar, which tracks the text
         * height. The background alternates through odd.
         */
        public void addButton(int drawableId, int contentDescriptionId, OnClickListener onClickListener)
        {
            odd = !odd;
            ImageButton button = new ImageButton(getContext());
            final int width = (int) getContext().getResources().getDimension(R.dimen.sentences_buttons_width);
            button.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
            ViewColorUtils.setBackground(button, getContext().getColor(odd ? R.color.sentence_button_dark : R.color.sentence_button_light));
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableId));
            button.setContentDescription(getContext().getString(contentDescriptionId));
            button.setOnClickListener(onClickListener);
            addView(button);
        }

        /**
         * Copies the given text to the clipboard as plain text and confirms with a toast.
         */
        public void addCopyButton(String text) {
            addButton(R.drawable.ic_sentence_copy, android.R.string.copy, v ->
            {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Evrador sentence", text));
                Toast.makeText(getContext(), getContext().getText(R.string.sentence_copied), Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * Adds a hidden spinner cell just before the audio button. Its colour is chosen before
         * addButton flips odd, so it gets the same colour the audio button then receives. For
         * example, with odd=false both the cell and the button are dark.
         */
        public void addAudioButton(Sentence sentence)
        {
            LinearLayout audioLayout = new LinearLayout(getContext());
            audioLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    (int) getContext().getResources().getDimension(R.dimen.sentences_buttons_width),
                    LayoutParams.MATCH_PARENT));
            audioLayout.setGravity(Gravity.CENTER);
            audioLayout.setBackgroundColor(getContext().getColor(odd ? R.color.sentence_button_light : R.color.sentence_button_dark));
            audioLayout.setVisibility(View.GONE);
            ProgressBar progressBar = new ProgressBar(getContext());
            int size = getResources().getDimensionPixelSize(R.dimen.sentence_buttons_bar_icons_size);
            progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            audioLayout.addView(progressBar);
            addView(audioLayout);

            // The AudioButton is built lazily on the first click and kept in the holder, so later
            // clicks reuse it. It is given the spinner cell, the clicked button and the sentence.
            AudioButton.Container audioButtonHolder = new AudioButton.Container();
            addButton(R.drawable.ic_sentence_audio,
                    R.string.sentence_content_description_audio,
                    v -> {
                        if(audioButtonHolder.audioButton == null)
                        {
                            audioButtonHolder.audioButton = new AudioButton(audioLayout, (ImageButton)v, sentence);
                        }
                        audioButtonHolder.audioButton.onClick();
                    });
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView sentenceLanguageView;
        public final TextView sentenceView;
        /**
         * Overlays the right side of sentenceView, and its listeners sit on the row that holds the
         * flag and the text.
         */
        public final ButtonsBar sentenceButtonsBar;
        public final LinearLayout transcriptionsLayout;
        public final LinearLayout translationsLayout;

        public MyViewHolder(LinearLayout linearLayout, TextView sentenceLanguageView, TextView sentenceView, ButtonsBar sentenceButtonsBar, LinearLayout transcriptionsLayout, LinearLayout translationsLayout)
        {
            super(linearLayout);
            this.sentenceLanguageView = sentenceLanguageView;
            this.sentenceView = sentenceView;
            this.sentenceButtonsBar = sentenceButtonsBar;
            this.transcriptionsLayout = transcriptionsLayout;
            this.translationsLayout = translationsLayout;
        }
    }

    /**
     * Results in display order. searchSentences and getSentence replace it with a new list, while
     * displaySentence clears the current list in place.
     */
    private List<Sentence> mDataset = new ArrayList<>();
    /**
     * Incremented for every request. onSentenceResult drops any result whose id differs, so
     * answers to superseded searches or pages are ignored.
     */
    private int lastRequest = 0;
    /**
     * Offset of the latest page request. Paging waits until the list size differs from it, so the
     * same offset is never requested twice in a row.
     */
    private int lastPositionSearched = 0;
    /**
     * Enables paging. searchSentences sets it only for non-empty search text; an empty setSearch,
     * getSentence and displaySentence all clear it.
     */
    private boolean continueSearching = false;

    private String search = "";
    /**
     * Empty means no language filter; searchSentence then passes an empty set.
     */
    private String sentenceLanguage = "";
    private String translationLanguage = "";
    private boolean onlyWithAudio = false;

    private final SearchHistory history;

    /**
     * Starts a search at once with the default filters: empty text, any language, audio not
     * required.
     */
    public DisplaySentencesRecyclerViewAdapter(Context context, SearchHistory history)
    {
        this.history = history;
        searchSentences(context);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Builds the row in code: a vertical layout holding a FrameLayout (text row plus bar
        // overlay), then the transcriptions layout, then the translations layout.
        Context context = parent.getContext();

        TextView sentenceLanguage = new TextView(context);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sentenceLanguage.setLayoutParams(lparams);

        TextView sentence = new TextView(context);
        sentence.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(PreferencesHelper.getSentencesSizeId()));
        sentence.setTextColor(parent.getResources().getColor(R.color.highlighted_text, null));
        // Weight 1 lets the sentence take the width left after the flag view.
        lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        sentence.setLayoutParams(lparams);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        FrameLayout sentenceLayout = new FrameLayout(context);
        sentenceLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout sentenceTextLayout = new LinearLayout(context);
        sentenceTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        sentenceTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        sentenceTextLayout.setVerticalGravity(Gravity.TOP);
        sentenceTextLayout.addView(sentenceLanguage);
        sentenceTextLayout.addView(sentence);

        sentenceLayout.addView(sentenceTextLayout);

        // Takes the text row, not the FrameLayout, so taps on the flag or the text toggle the bar,
        // and the bar's height follows the sentence TextView.
        ButtonsBar buttonsBar = new ButtonsBar(context, sentenceTextLayout, sentence);
        sentenceLayout.addView(buttonsBar);

        LinearLayout transcriptionsLayout = new LinearLayout(context);
        transcriptionsLayout.setOrientation(LinearLayout.VERTICAL);
        transcriptionsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout translationsLayout = new LinearLayout(context);
        translationsLayout.setOrientation(LinearLayout.VERTICAL);
        translationsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        layout.addView(sentenceLayout);
        layout.addView(transcriptionsLayout);
        layout.addView(translationsLayout);

        MyViewHolder vh = new MyViewHolder(layout, sentenceLanguage, sentence, buttonsBar, transcriptionsLayout, translationsLayout);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position)
    {
        final Context context = holder.translationsLayout.getContext();

        final Sentence sentence = mDataset.get(position);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // With COMPLEX_UNIT_PX applyDimension returns the value unchanged, so the flag height is
        // just the preference dimension in pixels, truncated to int.
        ImageSpan flag = LanguagesManager.getInstance().getFlagImageSpan(context, sentence.getLanguage().getIsoCode(), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(PreferencesHelper.getSentencesFlagHeightId()), displayMetrics));
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The ImageSpan draws the flag in place of the first space; the second space separates it
        // from the text.
        sb.append(" ", flag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE).append(" ");
        holder.sentenceLanguageView.setText(sb);
        holder.sentenceLanguageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(PreferencesHelper.getSentencesSizeId()));
        SentencesManager.setRichText(holder.sentenceView, sentence);

        // Buttons are rebuilt in a fixed order: copy, transcription (if any), audio (if there is
        // an audio author), then view.
        holder.sentenceButtonsBar.clearButtons();
        holder.sentenceButtonsBar.addCopyButton(sentence.getText());

        // Hidden on every bind so a recycled row doesn't keep a previous row's open
        // transcriptions; only the button makes it visible.
        holder.transcriptionsLayout.setVisibility(View.GONE);

        if(!SentencesManager.getTranscriptions(sentence).isEmpty())
        {
            LayoutPopulator.populateTranscriptionsLayout(holder.transcriptionsLayout, sentence);
            holder.sentenceButtonsBar.addButton(R.drawable.ic_sentence_transcription,
                R.string.sentence_content_description_transcription,
                v -> {
                    if(holder.transcriptionsLayout.getVisibility() == View.VISIBLE)
                    {
                        holder.transcriptionsLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.transcriptionsLayout.setVisibility(View.VISIBLE);
                    }
            });
        }

        if(sentence.getAudioAuthor() != null)
        {
            holder.sentenceButtonsBar.addAudioButton(sentence);
        }

        // Replaces the whole list with just this sentence, through getSentence.
        holder.sentenceButtonsBar.addButton(R.drawable.ic_sentence_view,
                R.string.sentence_content_description_view,
                v -> getSentence(context, sentence.getId()));

        List<Sentence> translations = sentence.getTranslations();
        // Unlike the main row, translations are rebuilt from scratch on each bind. Every
        // translation gets its own frame, bar and transcriptions layout; a null list leaves the
        // section empty.
        holder.translationsLayout.removeAllViews();
        if(translations != null)
        {
            for (Sentence t : translations)
            {
                FrameLayout translationLayout = new FrameLayout(context);
                translationLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                LinearLayout translationTextLayout = new LinearLayout(context);
                translationTextLayout.setOrientation(LinearLayout.HORIZONTAL);
                translationTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                translationTextLayout.setVerticalGravity(Gravity.TOP);
                flag = LanguagesManager.getInstance().getFlagImageSpan(context, t.getLanguage().getIsoCode(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(PreferencesHelper.getSentencesFlagHeightId()), displayMetrics));
                sb = new SpannableStringBuilder();
                sb.append("\u21E8").append(" ", flag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE).append(" ");
                TextView language = new TextView(context);
                language.setText(sb);
                language.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(PreferencesHelper.getSentencesSizeId()));
                TextView translation = new TextView(context);
                translation.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                translation.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(PreferencesHelper.getSentencesSizeId()));
                SentencesManager.setRichText(translation, t);
                translationTextLayout.addView(language);
                translationTextLayout.addView(translation);

                translationLayout.addView(translationTextLayout);

                ButtonsBar buttonsBar = new ButtonsBar(context, translationTextLayout, translation);
                translationLayout.addView(buttonsBar);

                LinearLayout transcriptionsLayout = new LinearLayout(context);
                transcriptionsLayout.setOrientation(LinearLayout.VERTICAL);
                transcriptionsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                buttonsBar.addCopyButton(t.getText());

                transcriptionsLayout.setVisibility(View.GONE);
                if(!SentencesManager.getTranscriptions(t).isEmpty())
                {
                    LayoutPopulator.populateTranscriptionsLayout(transcriptionsLayout, t);
                    buttonsBar.addButton(R.drawable.ic_sentence_transcription,
                        R.string.sentence_content_description_transcription,
                        v -> {
                            if(transcriptionsLayout.getVisibility() == View.VISIBLE)
                            {
                                transcriptionsLayout.setVisibility(View.GONE);
                            }
                            else
                            {
                                transcriptionsLayout.setVisibility(View.VISIBLE);
                            }
                    });
                }

                if(t.getAudioAuthor() != null)
                {
                    buttonsBar.addAudioButton(t);
                }

                buttonsBar.addButton(R.drawable.ic_sentence_view,
                        R.string.sentence_content_description_view,
                        v -> getSentence(context, t.getId()));

                // Only translations get a flashcard button. Its icon and label follow the Anki
                // preference as read at bind time. The card pairs this row's sentence as the
                // question with this translation as the answer.
                boolean useAnki = PreferencesHelper.isUseAnki();
                buttonsBar.addButton(useAnki ? R.drawable.ic_sentence_anki : R.drawable.ic_sentence_flashcard,
                    useAnki ? R.string.dialog_add_to_anki_title : R.string.dialog_create_flashcard_title,
                    v -> {

                        int currentFlashcards = PreferencesHelper.getFlashcardsCreatedToday();
                        int maxFlasckards = PreferencesHelper.getCreateFlashcardsTodayLimit();
                        boolean upgraded = PreferencesHelper.isPremiumUser();

                        // Premium users skip the check. Otherwise, for example, 10 created today
                        // with a limit of 10 shows the limit dialog and creates nothing.
                        if(!upgraded && currentFlashcards >= maxFlasckards)
                        {
                            Dialog dialog = new Dialog(context);
                            dialog.setContentView(R.layout.dialog_flashcards_limit);

                            TextView text = dialog.findViewById(R.id.flashcards_limit_dialog_text);
                            text.setText(context.getResources().getString(R.string.flashcards_limit_dialog_text, 3, 5));

                            dialog.findViewById(R.id.flashcards_limit_dialog_buy).setOnClickListener(view -> {
                                dialog.dismiss();
                                // Assumes the context is an Activity hosting nav_host_fragment.
                                Navigation.findNavController((Activity) context, R.id.nav_host_fragment).navigate(R.id.nav_buy);
                            });

                            dialog.findViewById(R.id.flashcards_limit_dialog_view_ad).setOnClickListener(view -> {
                                // The limit dialog is passed along so it can be dismissed only
                                // once a reward is earned.
                                loadRewardedAd(context, dialog);
                            });

                            dialog.findViewById(R.id.flashcards_limit_dialog_cancel).setOnClickListener(view -> {
                                dialog.dismiss();
                            });

                            dialog.show();
                            return;
                        }

                        // Copies of both sentences, each holding only the other as its
                        // translation, so the card carries just this pair and not every
                        // translation of the row.
                        final Sentence question = new Sentence(sentence.getId(), sentence.getLanguage(), sentence.getText(), SentencesManager.getTranscriptions(sentence), sentence.getAudioAuthor());
                        final Sentence answer = new Sentence(t.getId(), t.getLanguage(), t.getText(), SentencesManager.getTranscriptions(t), t.getAudioAuthor());
                        question.setTranslations(Collections.singletonList(answer));
                        answer.setTranslations(Collections.singletonList(question));
                        Flashcard flashcard = new Flashcard(question, answer);

                        if(PreferencesHelper.isShowFlashcardConfirmationDialog())
                        {
                            // One-element array so the checkbox lambda can write to it.
                            boolean[] dontAskAgain = new boolean[]{ false };

                            View dialogView = View.inflate(context, R.layout.dialog_create_flashcard_confirmation, null);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setView(dialogView);

                            // The preference is read again here at click time, while the button's
                            // icon used the value from bind time.
                            if(PreferencesHelper.isUseAnki())
                            {
                                ((TextView)dialogView.findViewById(R.id.dialog_create_flashcard_title)).setText(R.string.dialog_add_to_anki_title);
                                ((TextView)dialogView.findViewById(R.id.dialog_create_flashcard_text)).setText(R.string.dialog_add_to_anki_text);
                            }

                            TextView flashcardsCount = (TextView) dialogView.findViewById(R.id.dialog_create_flashcards_count);
                            if(upgraded)
                            {
                                flashcardsCount.setVisibility(View.GONE);
                            }
                            else
                            {
                                // Shows the number this card will be: with 4 created and a limit
                                // of 10 it formats 5 and 10.
                                flashcardsCount.setText(context.getResources().getString(R.string.dialog_create_flashcard_count, currentFlashcards + 1, maxFlasckards));
                            }

                            CheckBox checkBox = dialogView.findViewById(R.id.dialog_create_flashcard_dont_ask_again);
                            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                dontAskAgain[0] = isChecked;
                            });

                            SentencesManager.setRichText((TextView)dialogView.findViewById(R.id.dialog_create_flashcard_sentence), sentence);
                            SentencesManager.setRichText((TextView)dialogView.findViewById(R.id.dialog_create_flashcard_translation), t);

                            builder.setPositiveButton(context.getText(R.string.yes), (dialog, which) -> {
                                // The "don't ask again" choice is saved only on Yes; pressing No
                                // discards it.
                                if(dontAskAgain[0])
                                {
                                    PreferencesHelper.setShowFlashcardConfirmationDialog(false);
                                }
                                createFlashcard(context, flashcard);
                            });
                            builder.setNegativeButton(context.getText(R.string.no), null);
                            builder.show();
                        }
                        else
                        {
                            createFlashcard(context, flashcard);
                        }
                    });

                // The transcriptions layout goes straight after its translation, so transcriptions
                // show beneath it.
                holder.translationsLayout.addView(translationLayout);
                holder.translationsLayout.addView(transcriptionsLayout);
            }
        }

        // Binds run on the UI thread, so this runs before the paging request below.
        ((Activity) context).runOnUiThread(() ->
        {
            // History is saved whenever the list grew since the last request, paging or not (a
            // typed-on search replaces its entry), and never while a restore is in progress. The
            // argument is true when the list does not page.
            if(mDataset.size() != lastPositionSearched && !history.isRestoring()) {
                history.saveState(!continueSearching);
            }
            // Each bind schedules this. The thread waits 150 ms, then tells the history that
            // restoration has finished, even if the sleep was interrupted.
            AsyncTask.execute(() -> {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {}
                history.notifyRestorationFinished();
            });
        });

        // Page trigger. Example: with 50 items, binding position 40 or later requests offset 50,
        // provided paging is on and offset 50 has not been requested already.
        if(position >= mDataset.size() - 10 && continueSearching && mDataset.size() != lastPositionSearched)
        {
            searchSentence(context, mDataset.size());
        }
    }

    /**
     * Shows a spinner dialog that cannot be cancelled while the ad loads, and dismisses it on both
     * load outcomes. Assumes the context is the MainActivity. A load failure offers a retry that
     * repeats this whole method with the same limit dialog.
     */
    private void loadRewardedAd(final Context context, final Dialog callingDialog)
    {
        final Dialog loadingAdDialog = new Dialog(context);
        ProgressBar bar = new ProgressBar(context);
        loadingAdDialog.addContentView(bar, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        loadingAdDialog.setCancelable(false);
        loadingAdDialog.show();

        final MainActivity activity = (MainActivity)context;

        activity.getRewardedAd().loadAd(MainActivity.newAdRequest(), new RewardedAdLoadCallback()
        {
            @Override
            public void onRewardedAdLoaded()
            {
                loadingAdDialog.dismiss();

                // The limit dialog stays open unless a reward is earned; if the ad fails to show,
                // only the error is reported.
                activity.getRewardedAd().show(activity, new RewardedAdCallback() {
                    @Override
                    public void onUserEarnedReward(RewardItem p1)
                    {
                        callingDialog.dismiss();
                        // Raises the stored daily limit; the next click on the flashcard button
                        // reads the new value.
                        PreferencesHelper.incrementCreateFlashcardsTodayLimit();
                        new AlertDialog.Builder(context)
                            .setMessage(activity.getResources().getString(R.string.flashcards_ad_reward_earned, 5))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    }
                    @Override
                    public void onRewardedAdFailedToShow(AdError e)
                    {
                        new AlertDialog.Builder(context)
                            .setTitle(R.string.error)
                            .setMessage(e.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    }
                });
            }
            @Override
            public void onRewardedAdFailedToLoad(LoadAdError e)
            {
                loadingAdDialog.dismiss();

                new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(R.string.flashcards_error_loading_ad)
                    .setPositiveButton(R.string.retry, (dialog, which) -> loadRewardedAd(context, callingDialog))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            }
        });
    }

    /**
     * With Anki, only the question is sent, and it carries the answer as its single translation;
     * then permission is checked on the activity. Otherwise the card goes to FlashcardsManager,
     * which reports back to onFlashcardAddedOrUpdated.
     */
    private void createFlashcard(Context context, Flashcard flashcard)
    {
        if(PreferencesHelper.isUseAnki())
        {
            AnkiConnector.getInstance().addSentence(flashcard.getQuestion());
            AnkiConnector.getInstance().checkPermission((FragmentActivity) context);
        }
        else
        {
            FlashcardsManager.getInstance().createFlashcard(flashcard, this);
        }
    }

    @Override
    public void onFlashcardAddedOrUpdated()
    {
        StaticApplication.toast(R.string.flashcards_flashcard_created);
    }

    /**
     * Empty because the interface requires them; this adapter never lists or deletes flashcards.
     */
    @Override
    public void onFlashcardsResult(List<Flashcard> flashcards) {}
    @Override
    public void onFlashcardDeleted() {}

    @Override
    public int getItemCount()
    {
        return mDataset.size();
    }

    /**
     * Does nothing while the language downloader is working. Otherwise it shows the loading
     * layout, swaps in a new empty list, leaving the old list object as it was, and requests
     * offset 0.
     */
    public void searchSentences(Context context)
    {
        if(LanguageDownloaderExecutor.getInstance().isWorking())
        {
            return;
        }

        DisplaySentencesFragment.setVisibleLayout((Activity) context, R.id.loading_sentences_progressbar_layout);
        if(!search.equals(""))
        {
            continueSearching = true;
        }
        mDataset = new ArrayList<>();
        notifyDataSetChanged();
        searchSentence(context, 0);
    }

    /**
     * The parameter shadows the field and is stored into it after the request is sent. Each call
     * bumps lastRequest, so late results from the previous page are dropped too.
     */
    private void searchSentence(Context context, int lastPositionSearched)
    {
        ++lastRequest;
        SentencesManager.getInstance().searchSentence(
                context,
                0,
                this,
                lastRequest,
                search,
                "".equals(sentenceLanguage) ? new HashSet<>() : Collections.singleton(sentenceLanguage),
                translationLanguage,
                onlyWithAudio,
                lastPositionSearched
        );
        this.lastPositionSearched = lastPositionSearched;
    }

    /**
     * Same guard and reset as searchSentences, but paging is turned off and the offset goes back
     * to 0, so the list ends with this one sentence.
     */
    private void getSentence(Context context, int sentenceId)
    {
        if(LanguageDownloaderExecutor.getInstance().isWorking())
        {
            return;
        }

        DisplaySentencesFragment.setVisibleLayout((Activity) context, R.id.loading_sentences_progressbar_layout);
        mDataset = new ArrayList<>();
        continueSearching = false;
        lastPositionSearched = 0;
        notifyDataSetChanged();
        ++lastRequest;
        SentencesManager.getInstance().getSentence(context, 0, this, lastRequest, sentenceId);
    }

    /**
     * A null result on an empty list shows the "no sentences" layout whatever its request id, and
     * a null on a non-empty list is ignored. A non-null result is appended only if it answers the
     * latest request and its position is the current size, or -1. For example, position 3 arriving
     * while the list holds 2 items is dropped, not buffered.
     */
    @Override
    public void onSentenceResult(Context context, int requestId, int position, Sentence sentence)
    {
        if(sentence == null && mDataset.isEmpty())
        {
            DisplaySentencesFragment.setVisibleLayout((Activity) context, R.id.no_sentences_found_layout);
        }
        else if(sentence != null && requestId == lastRequest && (position == mDataset.size() || position == -1)) {
            DisplaySentencesFragment.setVisibleLayout((Activity) context, R.id.sentences_recycler_view);
            mDataset.add(sentence);
            notifyItemInserted(mDataset.size() - 1);
        }
    }

    /**
     * An empty search turns paging off at once; non-empty text only turns it on when
     * searchSentences runs next.
     */
    public void setSearch(String search)
    {
        this.search = search;
        if(search.equals(""))
        {
            continueSearching = false;
        }
    }

    /**
     * Takes effect on the next request; an empty string means any language.
     */
    public void setSentenceLanguage(String language)
    {
        this.sentenceLanguage = language;
    }

    public void setTranslationLanguage(String language)
    {
        this.translationLanguage = language;
    }

    public void setOnlyWithAudio(boolean onlyWithAudio)
    {
        this.onlyWithAudio = onlyWithAudio;
    }

    /**
     * Swaps the list without notifying the adapter; later appends and clears act on this same list
     * object.
     */
    public void setSentences(List<Sentence> sentences)
    {
        this.mDataset = sentences;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Sentence> getSentences()
    {
        return mDataset;
    }

    /**
     * Clears the current list in place and bumps lastRequest so pending results are ignored. The
     * sentence is then added with position -1, which onSentenceResult accepts at any size. A null
     * sentence shows the "no sentences" layout.
     */
    public void displaySentence(Context context, Sentence sentence)
    {
        continueSearching = false;
        mDataset.clear();
        notifyDataSetChanged();
        onSentenceResult(context, ++lastRequest, -1, sentence);
    }
}

/*
 * Runs a flashcard revision session: it asks FlashcardsManager for the cards due, walks them one
 * at a time through question, answer and bad/good grading, and reloads from the manager whenever
 * the batch runs out or a card is deleted. Manager results come back through the Callback methods,
 * and each graded card is reported to the manager and counted both in PreferencesHelper and in the
 * FlashcardsToolbar. While the fragment is started, it places that toolbar and a menu button with
 * a delete action into the activity's custom toolbar, and onStop hands the toolbar back. The field
 * flashcard is shared by the grading buttons, the delete menu and setFlashcard, which hides the
 * menu button whenever no card is shown.
 */
package com.evrador.ui.flashcards;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.evrador.MainActivity;
import com.evrador.R;
import com.evrador.controller.FlashcardsManager;
import com.evrador.controller.LanguageDisplayer;
import com.evrador.controller.PreferencesHelper;
import com.evrador.controller.SentencesManager;
import com.evrador.model.Flashcard;
import com.evrador.model.Sentence;
import com.evrador.ui.elements.AlternateLayoutFragment;
import com.evrador.ui.elements.AudioButton;
import com.evrador.ui.elements.LayoutPopulator;
import com.privetia.app.StaticApplication;
import com.privetia.utils.ViewColorUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FlashcardsFragment extends AlternateLayoutFragment implements FlashcardsManager.Callback {

    /**
     * The card on screen, or null while loading or when none is left. It is assigned only in
     * setFlashcard, which keeps the menu button's visibility in step with it, and the grading and
     * delete handlers read it when clicked.
     */
    private Flashcard flashcard;

    /**
     * This set contains all the cards that have already been displayed and answered once.
     * Cards found in it are skipped if they come up again in the same revision round.
     */
    private Set<Pair<Integer, Integer>> studied = new HashSet<>();

    /**
     * The studied count is reloaded from preferences with each batch and raised on every grade.
     * The remaining count starts at the batch size and is lowered only by a good answer.
     */
    private int flashcardsStudiedToday = 0, flashcardsRemaining = 0;

    private FlashcardsToolbar flashcardsToolbar;

    /**
     * Built once in onStart and kept across stop and start, so it is null until the first onStart.
     */
    private ImageButton menuButton;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flashcards, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts as soon as the view exists, and the result arrives later through
        // onFlashcardsResult.
        getCardsToStudy();
    }

    private void getCardsToStudy() {
        if (getActivity() == null) {
            return;
        }
        // display "loading" layout
        setVisibleLayout(0);
        /*
         * No card is displayed while loading, so the current card is cleared
         * (this also hides the menu button that allows deleting it).
         */
        setFlashcard(null);
        // The manager reports back through onFlashcardsResult, and until then only the loading
        // layout is visible.
        FlashcardsManager.getInstance().getFlashcardsToRevise(this);
    }

    @Override
    public void onFlashcardsResult(List<Flashcard> flashcards) {
        // The result may arrive after the fragment has left its activity, in which case it is
        // dropped.
        if (getActivity() == null) {
            return;
        }
        // The daily count is taken from stored preferences, not from this instance, each time a
        // batch arrives.
        flashcardsStudiedToday = PreferencesHelper.getFlashcardsStudiedToday();
        flashcardsToolbar.setStudiedToday(flashcardsStudiedToday);
        if (flashcards.isEmpty()) {
            // display "no more flashcards" layout
            flashcardsRemaining = 0;
            flashcardsToolbar.setRemaining(0);
            setVisibleLayout(R.id.flashcards_no_more_flashcards);
        } else {
            // display "revision" layout
            flashcardsRemaining = flashcards.size();
            flashcardsToolbar.setRemaining(flashcardsRemaining);
            setVisibleLayout(R.id.flashcards_revision);
            // This single iterator is shared by every grading handler, which removes graded cards
            // from the list through it.
            Iterator<Flashcard> iterator = flashcards.iterator();
            studyCards(iterator);
        }
    }

    /**
     * Shows the next card and wires the grading buttons to advance the same iterator, so the batch
     * is consumed one click at a time. A card is skipped, without being removed or counted, when
     * studied holds the pair (its answer id, its question id), that is, when its reverse was
     * graded this round. For example, grading question 5 with answer 9 stores (5, 9), so a later
     * card with question 9 and answer 5 looks up (5, 9) and is passed over. Skips recurse
     * directly, so each consecutive skip adds a stack frame.
     */
    private void studyCards(Iterator<Flashcard> iterator) {
        Activity activity = getActivity();
        if (activity == null) {
            // With no activity to show a card in, the card is cleared, which also hides the delete
            // menu.
            setFlashcard(null);
            return;
        }
        if (iterator.hasNext()) {
            setFlashcard(iterator.next());
            // These ids are captured by the handlers below, which store them in
            // question-then-answer order.
            int questionId = flashcard.getQuestion().getId();
            int answerId = flashcard.getAnswer().getId();
            if (studied.contains(new Pair<>(answerId, questionId))) {
                studyCards(iterator);
            } else {
                displayQuestion(flashcard);

                // set button 'Show answer' background color and onclick listener
                View showAnswerButton = activity.findViewById(R.id.flashcards_show_answer);
                ViewColorUtils.setBackground(showAnswerButton, activity.getColor(R.color.light_gray_message));
                // Every card sets new listeners on the same three buttons, replacing the previous
                // card's handlers.
                showAnswerButton.setOnClickListener((View v) -> displayAnswer());

                // set button 'Bad answer' background color and onclick listener
                View badAnswerButton = activity.findViewById(R.id.flashcards_bad_answer);
                ViewColorUtils.setBackground(badAnswerButton, activity.getColor(R.color.red_nok));
                badAnswerButton.setOnClickListener((View v) -> {
                    FlashcardsManager.getInstance().badAnswer(flashcard);
                    studied.add(new Pair<>(questionId, answerId));
                    // remove must run before the recursive call's next(), since it removes
                    // whatever next() last returned.
                    iterator.remove();
                    // The pre-increment saves and shows the new total, for example 4 becomes 5.
                    PreferencesHelper.setFlashcardsStudiedToday(++flashcardsStudiedToday);
                    flashcardsToolbar.setStudiedToday(flashcardsStudiedToday);
                    studyCards(iterator);
                });

                // set button 'Good answer' background color and onclick listener
                View goodAnswerButton = activity.findViewById(R.id.flashcards_good_answer);
                ViewColorUtils.setBackground(goodAnswerButton, activity.getColor(R.color.green_ok));
                goodAnswerButton.setOnClickListener((View v) -> {
                    FlashcardsManager.getInstance().goodAnswer(flashcard);
                    studied.add(new Pair<>(questionId, answerId));
                    iterator.remove();
                    PreferencesHelper.setFlashcardsStudiedToday(++flashcardsStudiedToday);
                    flashcardsToolbar.setStudiedToday(flashcardsStudiedToday);
                    // Only a good answer lowers the remaining count, so after a bad answer the
                    // toolbar still counts the card.
                    flashcardsToolbar.setRemaining(--flashcardsRemaining);
                    studyCards(iterator);
                });
            }
        } else {
            // if we've checked all the cards that were supposed to be revised today,
            // eg all the remaining cards returned by the callback above
            studied = new HashSet<>();
            // Clearing studied makes skipped reverse cards eligible again. An empty result from
            // the new request shows the no-more-flashcards layout and ends the cycle.
            getCardsToStudy();
        }
    }

    @Override
    public void onFlashcardDeleted() {
        // After a deletion the whole batch is reloaded, which also resets the remaining count from
        // the new list.
        getCardsToStudy();
    }

    /**
     * Display the question
     *
     * @param flashcard the flashcard
     */
    private void displayQuestion(Flashcard flashcard) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Sentence question = flashcard.getQuestion();

        // Each card starts in the question state, and displayAnswer swaps these two layouts.
        activity.findViewById(R.id.flashcards_bad_good_answer_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.flashcards_show_answer_layout).setVisibility(View.VISIBLE);

        //
        // QUESTION -------------------------
        //

        // question language
        TextView languageTextView = activity.findViewById(R.id.question_language);
        languageTextView.setText(
                LanguageDisplayer.displayLanguage(
                        flashcard.getQuestion().getLanguage().getIsoCode(), true));

        // question audio button
        ImageButton audioButton = activity.findViewById(R.id.flashcard_question_audio);
        ProgressBar progressBar = activity.findViewById(R.id.flashcard_question_audio_progressbar);
        // The progress bar is reset to hidden for every new card before being handed to
        // AudioButton.
        progressBar.setVisibility(View.GONE);
        // A null audio author hides the button and no listener is set.
        if (question.getAudioAuthor() == null) {
            audioButton.setVisibility(View.GONE);
        } else {
            audioButton.setVisibility(View.VISIBLE);
            // The AudioButton is built on the first click and reused for later clicks on this
            // card, while the next card gets a new container.
            AudioButton.Container container = new AudioButton.Container();
            // set audio button onClickListener
            // this way, everytime we click on the button, audiobutton.onClick() is called with question as a parameter
            audioButton.setOnClickListener((View v) -> {
                if (container.audioButton == null) {
                    container.audioButton = new AudioButton(progressBar, audioButton, question);
                }
                container.audioButton.onClick();
            });
        }

        // question text
        TextView questionTextView = activity.findViewById(R.id.question_text);
        SentencesManager.setRichText(questionTextView, question);

        // question transcription & note
        LinearLayout questionNoteLayout = activity.findViewById(R.id.question_note);
        // The question note is made INVISIBLE rather than GONE, so it keeps its space and the
        // question does not shift when displayAnswer reveals it.
        LayoutPopulator.populateTranscriptionsLayout(questionNoteLayout, question,
                R.dimen.sentences_size_small, R.color.flashcard_note, true);
        // hides the question note until the answer is shown
        activity.findViewById(R.id.question_note).setVisibility(View.INVISIBLE);

        //
        // ANSWER -------------------------
        //

        Sentence answer = flashcard.getAnswer();

        // answer language
        languageTextView = activity.findViewById(R.id.answer_language);
        languageTextView.setText(
                LanguageDisplayer.displayLanguage(
                        flashcard.getAnswer().getLanguage().getIsoCode(), true));
        // The colour is reset for every card because displayAnswer switches this reused view to
        // the behind colour.
        languageTextView.setTextColor(activity.getResources().getColor(R.color.flashcard_language, null));
        // answer buttons
        activity.findViewById(R.id.answer_button_layout).setVisibility(View.GONE);

        // answer audio button
        ImageButton answerAudioButton = activity.findViewById(R.id.flashcard_answer_audio);
        ProgressBar answerProgressBar = activity.findViewById(R.id.flashcard_answer_audio_progressbar);
        answerProgressBar.setVisibility(View.GONE);
        if (answer.getAudioAuthor() == null) {
            answerAudioButton.setVisibility(View.GONE);
        } else {
            answerAudioButton.setVisibility(View.VISIBLE);
            AudioButton.Container container = new AudioButton.Container();
            // set audio button onClickListener
            // this way, everytime we click on the button, audiobutton.onClick() is called with answer as a parameter
            answerAudioButton.setOnClickListener((View v) -> {
                if (container.audioButton == null) {
                    container.audioButton = new AudioButton(answerProgressBar, answerAudioButton, answer);
                }
                container.audioButton.onClick();
            });
        }

        // answer text
        TextView answerTextView = activity.findViewById(R.id.answer_text);
        SentencesManager.setRichText(answerTextView, answer);
        // sets answer text and notes layouts invisible (hidden by default)
        activity.findViewById(R.id.answer_text).setVisibility(View.GONE);

        // answer note
        LinearLayout answerNoteLayout = activity.findViewById(R.id.answer_note);
        LayoutPopulator.populateTranscriptionsLayout(answerNoteLayout, answer,
                R.dimen.sentences_size_small, R.color.flashcard_note, true);
        // Unlike the question note, the answer text and note are GONE, so the answer area
        // collapses until displayAnswer shows it.
        activity.findViewById(R.id.answer_note).setVisibility(View.GONE);
    }

    /**
     * Make the layout "Show answer" invisible, make the layout "Bad or good answer" visible
     */
    private void displayAnswer() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.findViewById(R.id.flashcards_bad_good_answer_layout).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.flashcards_show_answer_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.question_note).setVisibility(View.VISIBLE);
        ((TextView) activity.findViewById(R.id.answer_language))
                .setTextColor(activity.getResources().getColor(R.color.flashcard_language_behind, null));
        activity.findViewById(R.id.answer_text).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.answer_note).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.answer_button_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onFlashcardAddedOrUpdated() {
        // The same created message is shown for both additions and updates.
        StaticApplication.toast(R.string.flashcards_flashcard_created);
    }


    @Override
    public void onStart() {
        super.onStart();
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        // The activity's custom toolbar is filled on each start and restored in onStop, so these
        // views are added again every time the fragment starts.
        LinearLayout customToolbar = mainActivity.getCustomToolbar();
        customToolbar.setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.MATCH_PARENT));
        customToolbar.setOrientation(LinearLayout.HORIZONTAL);
        customToolbar.setVerticalGravity(Gravity.CENTER_VERTICAL);

        // Because the toolbar is reused, its stats keep their last values across stop and start.
        if (flashcardsToolbar == null) {
            flashcardsToolbar = new FlashcardsToolbar(mainActivity);
        }
        customToolbar.addView(flashcardsToolbar);

        if (menuButton == null) {
            menuButton = new ImageButton(mainActivity);
            // Weight 0 lets the button wrap its icon, while the FlashcardsToolbar, with weight 1,
            // takes the rest of the row.
            menuButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0
            ));
            menuButton.setImageResource(R.drawable.ic_top_right_menu);
            // Only the icon shows.
            menuButton.setBackgroundColor(Color.TRANSPARENT);
            menuButton.setContentDescription(getString(R.string.flashcards_flashcard_menu));
            menuButton.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(mainActivity, v);
                popup.getMenu().add(R.string.flashcards_delete_card).setOnMenuItemClickListener(item -> {
                    // When no card is shown, the delete item does nothing.
                    if (flashcard != null) {
                        new AlertDialog.Builder(mainActivity)
                                .setTitle(R.string.flashcards_delete_card)
                                .setMessage(R.string.flashcards_delete_card_confirmation)
                                .setPositiveButton(R.string.yes, (dialog, which) -> {
                                    // The loading layout stays until the manager calls
                                    // onFlashcardDeleted, which reloads the batch.
                                    setVisibleLayout(0);
                                    // This is checked again because the card can be cleared
                                    // between opening the dialog and confirming it.
                                    if (flashcard != null) {
                                        FlashcardsManager.getInstance().deleteFlashcard(flashcard, this);
                                    }
                                    // Clearing the card hides the menu button, so the card cannot
                                    // be deleted a second time while deletion runs.
                                    setFlashcard(null);
                                })
                                .setNegativeButton(R.string.no, null).show();
                    }
                    // Returning false reports the click as not consumed by this listener.
                    return false;
                });
                popup.show();
            });
        }
        // This reapplies the menu button's visibility for the current card, because the button may
        // be new or reused after a stop.
        setFlashcard(flashcard);
        customToolbar.addView(menuButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        TextView noMoreFlashcardsAnkiTextView = activity.findViewById(R.id.flashcards_no_more_flashcards_use_anki);
        // The preference is read on every resume, so a change made elsewhere shows on returning to
        // this screen.
        if (PreferencesHelper.isUseAnki()) {
            noMoreFlashcardsAnkiTextView.setText(R.string.flashcards_no_more_flashcards_use_anki);
        } else {
            noMoreFlashcardsAnkiTextView.setText(R.string.flashcards_no_more_flashcards_come_back);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) requireActivity()).restoreToolbar();
    }

    /**
     * Sets the current flashcard; when it is null, the menu button is also made invisible,
     * so that no card can be deleted while none is displayed.
     *
     * @param flashcard the flashcard being studied, or null
     */
    private void setFlashcard(Flashcard flashcard) {
        this.flashcard = flashcard;
        // Before the first onStart there is no button, and onStart calls this method again to
        // apply the visibility.
        if (menuButton != null) {
            menuButton.setVisibility(flashcard == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

}

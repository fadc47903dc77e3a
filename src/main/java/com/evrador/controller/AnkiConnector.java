/*
 * Sends a sentence and its first translation to the AnkiDroid flashcard app as one note. The note
 * goes into a deck named in the preferences and uses a note type with six fields and two card
 * templates, one for each direction. Both the deck and the note type are looked up by exact name
 * and created when missing. addSentence adds the note at once only if the AnkiDroid permission is
 * already granted. Otherwise it keeps the sentence in the shared instance, and a later commit()
 * sends it without checking the permission again. checkPermission asks for that permission through
 * the fragment currently shown.
 */
package com.evrador.controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ichi2.anki.api.AddContentApi;
import com.evrador.R;
import com.evrador.model.Sentence;
import com.evrador.model.Transcription;
import com.privetia.app.StaticApplication;

import java.util.List;
import java.util.Map;

public class AnkiConnector {

    /**
     * Permission that AnkiDroid's content API requires. Both checkPermission and the deferred path
     * of addSentence test it.
     */
    private static final String ANKI_PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE";
    /**
     * getOrCreateModel matches this name by exact equality, so changing it creates a second note
     * type on the next add.
     */
    private static final String MODEL_NAME = "Evrador";
    // @formatter:off
    private static final String[] MODEL_FIELDS = new String[] {"Phrase in language 1", "Note for language 1", "Language 1",
            "Phrase in language 2", "Note for language 2", "Language 2"};
    /**
     * Card names pair by index with MODEL_FRONT_TEMPLATES and MODEL_BACK_TEMPLATES, so card 0 asks
     * in language 1 and answers in language 2. The templates refer to the fields above by name,
     * and generateNote fills them in the same order; the note fields receive the transcriptions.
     */
    private static final String[] MODEL_CARDS = new String[] {"1→2", "2→1"};

    /**
     * For getFrontTemplate(1, 2) the card shows the language-1 label, then the phrase, then the
     * note span with id 'note', which the CSS hides with opacity 0. Below the 'answer' rule it
     * shows the language-2 label. When the note field is empty, the {{^ ...}} block inserts an
     * ideographic space so the span keeps its height.
     */
    private static String getFrontTemplate(int orig_lang, int trans_lang) {
        return MODEL_TEMPLATE_DEFINE_FUNCTIONS
                + "<hr/>"
                + "<div class='card-language'>{{Language " + orig_lang + "}}</div>"
                + "<span class='card-phrase'>{{Phrase in language " + orig_lang + "}}</span><br/>"
                + "<span id='note' class='card-note'>{{Note for language " + orig_lang + "}}"
                + "{{^ Note for language " + orig_lang + "}}　{{/ Note for language " + orig_lang + "}}</span>"
                + "<hr id='answer'>"
                + "<div id='answer-language' class='card-language' style='opacity: 1'>{{Language " + trans_lang + "}}</div>"
                + MODEL_TEMPLATE_CALL_FUNCTIONS;
    }
    /**
     * {{FrontSide}} repeats the question, and then the phrase and note of lang are appended. The
     * inline script reveals the front's note and fades the answer-language label to 0.3. The
     * closing script relies on functions_to_call having been defined inside the repeated front
     * side, and it runs setFontSize again for the newly added phrase.
     */
    private static String getBackTemplate(int lang) {
        return "{{FrontSide}}"
                + "<span class='card-phrase'>{{Phrase in language " + lang + "}}</span><br/>"
                + "<span class='card-note'>{{Note for language " + lang + "}}"
                + "{{^ Note for language " + lang + "}}　{{/ Note for language " + lang + "}}</span>"
                + "<script type='text/javascript'>"
                + "document.getElementById('note').style.opacity='1';"
                + "document.getElementById('answer-language').style.opacity='0.3';"
                + "</script>"
                + MODEL_TEMPLATE_CALL_FUNCTIONS;
    }
    /**
     * Entry i is the question side of card MODEL_CARDS[i], and entry i of MODEL_BACK_TEMPLATES is
     * its answer side.
     */
    private static final String[] MODEL_FRONT_TEMPLATES = new String[] {
            getFrontTemplate(1, 2),
            getFrontTemplate(2, 1)
    };
    private static final String[] MODEL_BACK_TEMPLATES = new String[] {
            getBackTemplate(2),
            getBackTemplate(1)
    };
    // @formatter:on
    private static final String MODEL_CSS = "#note {opacity: 0;}"
            + ".card {font-size: 20px;text-align: center;color: black;background-color: white;}"
            + ".card-language {position: absolute;font-size: 260%;color: #aaeeaa;opacity: 0.3;margin-top: -13px;z-index: -1000;font-weight: bold;}"
            + ".card-note {font-size: 75%;color: #aaccaa;}";

    // @formatter:off
    private static final String MODEL_TEMPLATE_DEFINE_FUNCTIONS = "<script type='text/javascript'>"
            + "function setFontSize() {"
            + "var arr=document.getElementsByClassName('card-phrase');"
            + "for(var i=0; i<arr.length; i++) {"
            + "if(arr[i].innerHTML.length<5) {arr[i].style.fontSize='400%';}"
            + "else if(arr[i].innerHTML.length<8) {arr[i].style.fontSize='200%';}}}"
            + "var functions_to_call = [setFontSize];"
            + "</script>";
    /**
     * Calls every function listed in functions_to_call. setFontSize sets a phrase whose inner HTML
     * is under 5 characters to 400%, one of 5 to 7 characters to 200%, and leaves longer ones at
     * the card's 20px. Both script strings are compile-time constants, so the template arrays
     * declared above them still get their full text.
     */
    private static final String MODEL_TEMPLATE_CALL_FUNCTIONS = "<script type='text/javascript'>"
            + "for(i=0; i<functions_to_call.length; i++) {"
            + "functions_to_call[i]();}"
            + "</script>";
    // @formatter:on

    private static AnkiConnector instance = null;

    /**
     * Sentence held back because the permission was missing. Only the most recent one is kept, and
     * commit() sends and clears it.
     */
    private Sentence waitingCommit;

    private AnkiConnector() {
    }

    /**
     * Creates the shared instance lazily on the first call, so a pending sentence stays reachable
     * from every caller.
     */
    public static AnkiConnector getInstance() {
        if (instance == null) {
            instance = new AnkiConnector();
        }
        return instance;
    }

    /**
     * A non-null package name means an installed AnkiDroid that exposes the add-content API was
     * found.
     */
    public static boolean isAnkiInstalled() {
        return AddContentApi.getAnkiDroidPackageName(StaticApplication.getApplication()) != null;
    }

    /**
     * Acts only when the permission is denied. It asks the primary navigation fragment inside
     * nav_host_fragment to request it with code 0, so the result reaches that fragment. If either
     * fragment is missing, nothing is requested.
     */
    public void checkPermission(FragmentActivity activity) {
        if (ContextCompat.checkSelfPermission(activity,
                ANKI_PERMISSION) == PackageManager.PERMISSION_DENIED) {
            Fragment navHostFragment = activity.getSupportFragmentManager().findFragmentById(
                    R.id.nav_host_fragment);
            if (navHostFragment != null) {
                Fragment currentFragment = navHostFragment.getChildFragmentManager()
                        .getPrimaryNavigationFragment();
                if (currentFragment != null) {
                    currentFragment.requestPermissions(new String[] { ANKI_PERMISSION }, 0);
                }
            }
        }
    }

    /**
     * Returns the id of the first note type named MODEL_NAME in the list. Otherwise it creates the
     * note type from the field, card, template and CSS constants, passing null for the last two
     * arguments.
     */
    private long getOrCreateModel() {
        AddContentApi ankiApi = new AddContentApi(StaticApplication.getApplication());
        // Search for the Evrador model in the Anki database
        Map<Long, String> models = ankiApi.getModelList();
        for (Map.Entry<Long, String> model : models.entrySet()) {
            if (model.getValue().equals(MODEL_NAME)) {
                return model.getKey();
            }
        }
        // If the model cannot be found, create it
        return ankiApi.addNewCustomModel(MODEL_NAME, MODEL_FIELDS, MODEL_CARDS,
                MODEL_FRONT_TEMPLATES, MODEL_BACK_TEMPLATES, MODEL_CSS, null, null);
    }

    /**
     * The configured name is normalised before both the search and the creation. For example, "
     * Lang :: French " matches an existing "Lang::French" deck instead of creating a new one.
     */
    private long getOrCreateDeck() {
        String ankiDeckName = ankiDeckNameTrim(PreferencesHelper.getAnkiDeckName());
        AddContentApi ankiApi = new AddContentApi(StaticApplication.getApplication());
        // Get the deck
        Map<Long, String> allDecks = ankiApi.getDeckList();
        // Search for a deck with the configured name
        for (Map.Entry<Long, String> deck : allDecks.entrySet()) {
            if (deck.getValue().equals(ankiDeckName)) {
                return deck.getKey();
            }
        }
        // If no deck can be found, create a new one
        return ankiApi.addNewDeck(ankiDeckName);
    }

    /**
     * The sentence must have at least one translation, and only the first one is used. Index 0,
     * the original phrase's HTML, is also the duplicate key in addSentence.
     */
    private String[] generateNote(Sentence sentence1) {
        Sentence sentence2 = sentence1.getTranslations().get(0); // TODO manage multiple translations at
        // once?
        String fieldPhrase1 = SentencesManager.getHtmlRichText(sentence1);
        String fieldLangage1 = sentence1.getLanguage().getIsoCode();
        String fieldTransc1 = generateTranscriptions(sentence1);
        String fieldPhrase2 = SentencesManager.getHtmlRichText(sentence2);
        String fieldLangage2 = sentence2.getLanguage().getIsoCode();
        String fieldTransc2 = generateTranscriptions(sentence2);
        return new String[] { fieldPhrase1, fieldTransc1,
                LanguageDisplayer.displayLanguage(fieldLangage1, true), fieldPhrase2,
                fieldTransc2, LanguageDisplayer.displayLanguage(fieldLangage2, true) };
    }

    /**
     * Joins each transcription's HTML with <br/>. The length check keeps a separator from leading
     * the text. With no transcriptions the result is "", and the card then shows the template's
     * placeholder space.
     */
    private String generateTranscriptions(Sentence sentence) {
        List<Transcription> trans = SentencesManager.getTranscriptions(sentence);
        StringBuilder sb = new StringBuilder();
        for (Transcription tran : trans) {
            if (sb.length() != 0) {
                sb.append("<br/>");
            }
            sb.append(SentencesManager.getHtmlRichTranscription(tran,
                    sentence.getLanguage().getIsoCode()));
        }
        return sb.toString();
    }

    /**
     * Always takes the deferred path: the note is added now only if the permission is already
     * granted, and otherwise it waits for commit().
     */
    public void addSentence(Sentence sentence) {
        addSentence(sentence, true);
    }

    /**
     * With deferred false the permission check is skipped, so a missing permission shows up as a
     * SecurityException from the API and produces the permission toast. The order is: deck, note
     * type, fields, duplicate check, add, toast.
     */
    private void addSentence(Sentence sentence, boolean deferred) {
        Context context = StaticApplication.getApplication();
        if (!deferred || (ContextCompat.checkSelfPermission(context,
                ANKI_PERMISSION) == PackageManager.PERMISSION_GRANTED)) {
            try {
                if (isAnkiInstalled()) {
                    AddContentApi ankiApi = new AddContentApi(context);
                    long deck = getOrCreateDeck();
                    long model = getOrCreateModel();
                    String[] note = generateNote(sentence);
                    // The duplicate search compares only the first field within this note type.
                    // The same phrase saved with a different translation therefore still counts as
                    // already in the deck.
                    if (ankiApi.findDuplicateNotes(model, note[0]).size() > 0) {
                        Toast.makeText(context,
                                context.getResources().getText(R.string.anki_sentence_already_in_deck),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ankiApi.addNote(model, deck, note, null);
                        Toast.makeText(context,
                                context.getResources().getText(R.string.anki_sentence_added),
                                Toast.LENGTH_SHORT).show();
                        // Counted only for notes actually added, not for duplicates or failures.
                        PreferencesHelper.incrementFlashcardsCreatedToday();
                    }
                } else {
                    Toast.makeText(context,
                            context.getResources().getText(R.string.anki_not_found),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (SecurityException e) {
                Toast.makeText(context,
                        context.getResources().getText(R.string.anki_permission_not_granted),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // Replaces any sentence that was already waiting.
            waitingCommit = sentence;
        }
    }

    /**
     * Clears the pending sentence after one attempt, whether the note was added, found to be a
     * duplicate or rejected.
     */
    public void commit() {
        if (waitingCommit != null) {
            addSentence(waitingCommit, false);
            waitingCommit = null;
        }
    }

    /**
     * Trims the spaces around each "::"-separated level of a deck path. Empty inner levels
     * survive: "A::::B" stays "A::::B". split drops trailing empty parts, so "A::" becomes "A".
     */
    private static String ankiDeckNameTrim(String str) {
        String[] decks = str.split("::");
        StringBuilder resultString = new StringBuilder();
        boolean isFirst = true;
        for (String deck : decks) {
            if (!isFirst) {
                resultString.append("::");
            }
            resultString.append(deck.trim());
            isFirst = false;
        }
        return resultString.toString();
    }

}

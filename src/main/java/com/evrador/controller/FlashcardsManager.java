/*
 * Runs flashcard saves, deletes and due-card queries off the main thread. Each public call builds
 * a one-shot AsyncTask and queues it on AsyncTask.SERIAL_EXECUTOR, so database work runs one task
 * at a time in submission order. Results come back through Callback in onPostExecute, on the UI
 * thread. Creating a card also stores its reversed twin, and review outcomes change the interval
 * and next revision date before the card is written back. The editor task writes sentences, then
 * transcriptions, then audio authors, then flashcard rows, each stage with its own DAO session and
 * transaction.
 */
package com.evrador.controller;

import android.os.AsyncTask;

import com.evrador.database.FlashcardAudioDAO;
import com.evrador.database.FlashcardDAO;
import com.evrador.database.FlashcardSentenceDAO;
import com.evrador.database.FlashcardTranscriptionDAO;
import com.evrador.model.Flashcard;
import com.evrador.model.Sentence;
import com.evrador.model.Transcription;
import com.privetia.utils.DayUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FlashcardsManager {
    
    /**
     * Created lazily by the first getInstance call; the manager keeps no other state, since every
     * operation's data lives in its own task.
     */
    private static FlashcardsManager instance;
    
    
    private FlashcardsManager() {
    }
    
    public static FlashcardsManager getInstance() {
        if (instance == null) {
            instance = new FlashcardsManager();
        }
        return instance;
    }
    
    
    public void createFlashcard(Flashcard flashcard, Callback callback) {
        Sentence question = flashcard.getQuestion();
        Sentence answer = flashcard.getAnswer();
        // Saves the card together with a copy whose question and answer are swapped, so the pair
        // can be revised in both directions. Both go into one editor task, so the daily created
        // counter is incremented once per call rather than once per card.
        addOrUpdateFlashcard(callback, true, flashcard, new Flashcard(answer, question));
    }
    
    public void deleteFlashcard(Flashcard flashcard, Callback callback) {
        // Because of the serial executor, a delete queued after a create of the same card runs
        // only after that create has finished.
        new DatabaseDeleter(callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, flashcard);
    }
    
    public void getFlashcardsToRevise(Callback callback) {
        new DatabaseSelector(callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
    
    
    /**
     * Interval grows with each good answer, and the card is written back with no callback and
     * without touching the created counter.
     */
    public void goodAnswer(Flashcard flashcard) {
        int oldInterval = flashcard.getInterval();
        // Integer arithmetic with the multiplication done first: 0 gives 1, 1 gives 1 + 3/2 = 2, 2
        // gives 4, 4 gives 7, 7 gives 1 + 21/2 = 11.
        int newInterval = 1 + oldInterval * 3 / 2;
        long nextRevision = DayUtils.inNDays(newInterval);
        
        flashcard.setInterval(newInterval);
        flashcard.setNextRevision(nextRevision);
        
        addOrUpdateFlashcard(null, false, flashcard);
    }
    
    public void badAnswer(Flashcard flashcard) {
        // Resetting to 0 means the next good answer gives an interval of 1, and the revision date
        // becomes today's value from DayUtils.
        flashcard.setInterval(0);
        flashcard.setNextRevision(DayUtils.today());
        
        addOrUpdateFlashcard(null, false, flashcard);
    }
    
    /**
     * Varargs lets createFlashcard pass both directions in one task while review updates pass a
     * single card.
     */
    private void addOrUpdateFlashcard(Callback callback, boolean incrementFlashcardsCreated, Flashcard... flashcards) {
        new DatabaseEditor(callback, incrementFlashcardsCreated).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, flashcards);
    }
    
    
    /**
     * Removes flashcard rows on a background thread, then reports completion.
     */
    private static class DatabaseDeleter extends AsyncTask<Flashcard, Object, Object> {
        
        private final Callback callback;
        
        public DatabaseDeleter(Callback callback) {
            this.callback = callback;
        }
        
        @Override
        protected Object doInBackground(Flashcard... flashcards) {
            FlashcardDAO dao = new FlashcardDAO();
            try {
                dao.openWrite();
                for (Flashcard flashcard : flashcards) {
                    // The row is addressed by the question sentence id and the answer sentence id,
                    // in that order; the reversed twin from createFlashcard has these ids swapped.
                    dao.delete(flashcard.getQuestion().getId(),
                               flashcard.getAnswer().getId());
                }
            } finally {
                // The DAO is closed whether or not a delete throws.
                dao.close();
            }
            
            return null;
        }
        
        @Override
        public void onPostExecute(Object result) {
            if (callback != null) {
                callback.onFlashcardDeleted();
            }
        }
    }
    
    /**
     * Persists flashcards and every sentence they reference, in four stages.
     */
    private static class DatabaseEditor extends AsyncTask<Flashcard, Object, Object> {
        
        private final Callback callback;
        private final boolean incrementFlashcardsCreated;
        
        public DatabaseEditor(Callback callback, boolean incrementFlashcardsCreated) {
            this.callback = callback;
            this.incrementFlashcardsCreated = incrementFlashcardsCreated;
        }
        
        @Override
        protected Object doInBackground(Flashcard... flashcards) {
            // Holds the sentence ids already handled in the current stage, so a sentence used by
            // several cards is written once per stage. For createFlashcard with cards (A,B) and
            // (B,A), the first card writes A and B and the second card is skipped.
            Set<Integer> inserted = new HashSet<>();
    
            FlashcardSentenceDAO sentenceDao = new FlashcardSentenceDAO();
            try {
                sentenceDao.openWrite();
                // All sentence writes of this task share one transaction, which
                // endInsertTransaction only closes if no write threw.
                sentenceDao.startInsertTransaction();
                for (Flashcard flashcard : flashcards) {
                    Sentence question = flashcard.getQuestion();
                    if (!inserted.contains(question.getId())) {
                        sentenceDao.insertOrUpdate(question);
                        inserted.add(question.getId());
                    }

                    Sentence answer = flashcard.getAnswer();
                    if (!inserted.contains(answer.getId())) {
                        sentenceDao.insertOrUpdate(answer);
                        inserted.add(answer.getId());
                    }
                }
                sentenceDao.endInsertTransaction();
            } finally {
                sentenceDao.close();
            }
    
            FlashcardTranscriptionDAO transcriptionDao = new FlashcardTranscriptionDAO();
            // Cleared so each sentence is considered afresh for the transcription stage.
            inserted.clear();
            try {
                transcriptionDao.openWrite();
                transcriptionDao.startInsertTransaction();
                for (Flashcard flashcard : flashcards) {
                    Sentence question = flashcard.getQuestion();
                    if (!inserted.contains(question.getId())) {
                        // A sentence with no transcriptions writes nothing but is still marked
                        // handled.
                        for (Transcription transcription : question.getTranscriptions()) {
                            transcriptionDao.insertOrUpdate(question.getId(), transcription);
                        }
                        inserted.add(question.getId());
                    }
                    
                    Sentence answer = flashcard.getAnswer();
                    if (!inserted.contains(answer.getId())) {
                        for (Transcription transcription : answer.getTranscriptions()) {
                            transcriptionDao.insertOrUpdate(answer.getId(), transcription);
                        }
                        inserted.add(answer.getId());
                    }
                }
                transcriptionDao.endInsertTransaction();
            } finally {
                transcriptionDao.close();
            }
    
            FlashcardAudioDAO audioDao = new FlashcardAudioDAO();
            inserted.clear();
            try {
                audioDao.openWrite();
                audioDao.startInsertTransaction();
                for (Flashcard flashcard : flashcards) {
                    Sentence question = flashcard.getQuestion();
                    String author = question.getAudioAuthor();
                    // A null audio author skips the sentence without marking it, so it is checked
                    // again if it appears on a later card.
                    if (author != null && !inserted.contains(question.getId())) {
                        audioDao.insertOrUpdate(question.getId(), author);
                        inserted.add(question.getId());
                    }
                    
                    Sentence answer = flashcard.getAnswer();
                    String audioAuthor = answer.getAudioAuthor();
                    if (audioAuthor != null && !inserted.contains(answer.getId())) {
                        audioDao.insertOrUpdate(answer.getId(), audioAuthor);
                        inserted.add(answer.getId());
                    }
                }
                audioDao.endInsertTransaction();
            } finally {
                audioDao.close();
            }
    
            // Flashcard rows are written last, after the sentence data they point to by id.
            FlashcardDAO flashcardDao = new FlashcardDAO();
            try {
                flashcardDao.openWrite();
                flashcardDao.startInsertTransaction();
                for (Flashcard flashcard : flashcards) {
                    // Cards are not deduplicated here; each card passed in is written.
                    flashcardDao.insertOrUpdate(flashcard);
                }
                flashcardDao.endInsertTransaction();
            } finally {
                flashcardDao.close();
            }

            return null;
        }
        
        @Override
        public void onPostExecute(Object result) {
            // Only createFlashcard sets this flag, so review updates never count as newly created
            // cards.
            if (incrementFlashcardsCreated) {
                PreferencesHelper.incrementFlashcardsCreatedToday();
            }
            
            if (callback != null) {
                callback.onFlashcardAddedOrUpdated();
            }
        }
        
    }
    
    /**
     * Loads the cards due for revision and hands the list to the callback.
     */
    private static class DatabaseSelector extends AsyncTask<Object, Object, List<Flashcard>> {
        
        private final Callback callback;
        
        public DatabaseSelector(Callback callback) {
            this.callback = callback;
        }
    
        @Override
        protected List<Flashcard> doInBackground(Object... params) {
            FlashcardDAO dao = new FlashcardDAO();
            dao.openRead();
            try {
                // The cutoff passed to the DAO is DayUtils.today(); the dao is closed in finally,
                // even while the list is being returned.
                return dao.getToReviseBefore(DayUtils.today());
            } finally {
                dao.close();
            }
        }
    
        @Override
        public void onPostExecute(List<Flashcard> result) {
            if (callback != null) {
                callback.onFlashcardsResult(result);
            }
        }
        
    }
    
    
    /**
     * One listener type for all three operations; each task calls only the method matching its own
     * result.
     */
    public interface Callback {
    
        void onFlashcardsResult(List<Flashcard> flashcards);
        
        void onFlashcardDeleted();
        
        void onFlashcardAddedOrUpdated();
        
    }
    
}

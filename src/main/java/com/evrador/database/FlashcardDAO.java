/*
 * Stores flashcards as pairs of question and answer sentence ids, each with a next revision time
 * and an interval. getToReviseBefore joins each due row with the flashcard sentence and audio
 * tables and loads transcriptions through a separate read DAO to build Flashcard objects. delete
 * removes a pair in either direction, then deletes the sentence, transcription and audio data of
 * ids that canDelete finds unused.
 */
package com.evrador.database;

import android.database.Cursor;
import android.text.TextUtils;

import com.evrador.model.Flashcard;
import com.evrador.model.Language;
import com.evrador.model.Sentence;
import com.evrador.model.Transcription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlashcardDAO extends DAOBase {

	public static final String QUESTION = "question";
	public static final String ANSWER = "answer";
	public static final String NEXT_REVISION = "next_revision";
	public static final String INTERVAL = "interval";

	public static final String TABLE_NAME = "flashcard";
	/**
	 * The composite key allows one row per ordered question and answer pair, so inserting the same
	 * pair again replaces its revision fields.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" //
			+ QUESTION + " INTEGER, " //
			+ ANSWER + " INTEGER, " //
			+ NEXT_REVISION + " INTEGER, " //
			+ INTERVAL + " INTEGER, " //
			+ "PRIMARY KEY (" + QUESTION + ", " + ANSWER + ")" //
			+ ");";
	private static final String INSERT_FLASHCARD = "INSERT OR REPLACE INTO " + TABLE_NAME //
			+ " (" + QUESTION + "," // sentence id
			+ ANSWER + "," // sentence id
			+ NEXT_REVISION + "," // next revision
			+ INTERVAL + "" // interval
			+ ") VALUES(?,?,?,?)";

	@Override
	protected String getInsertQuery() {
		return INSERT_FLASHCARD;
	}

	public void insertOrUpdate(Flashcard flashcard) {
		statement.bindLong(1, flashcard.getQuestion().getId());
		statement.bindLong(2, flashcard.getAnswer().getId());
		statement.bindLong(3, flashcard.getNextRevision());
		statement.bindLong(4, flashcard.getInterval());
		statement.executeInsert();
		statement.clearBindings();
	}

	/**
	 * The bound is inclusive, so a card due exactly at timestamp is returned.
	 */
	public List<Flashcard> getToReviseBefore(long timestamp) {
		List<Flashcard> list = new ArrayList<>();
		// The left joins keep cards whose sentences have no audio row, and the author then reads
		// as null. The sentence tables are joined through the where clause, so a card missing
		// either sentence row is not returned.
		Cursor cursor = mDb.rawQuery("select " //
				+ "question_sentence._id," + //
				"question_sentence." + FlashcardSentenceDAO.SENTENCE_TEXT + "," + //
				"question_sentence." + FlashcardSentenceDAO.LANGUAGE + "," + //
				"question_audio." + FlashcardAudioDAO.AUTHOR + "," + //
				"answer_sentence._id," + //
				"answer_sentence." + FlashcardSentenceDAO.SENTENCE_TEXT + "," + //
				"answer_sentence." + FlashcardSentenceDAO.LANGUAGE + "," + //
				"answer_audio." + FlashcardAudioDAO.AUTHOR + "," + //
				NEXT_REVISION + "," + //
				INTERVAL + //
				" from " + //
				TABLE_NAME + "," + //
				FlashcardSentenceDAO.TABLE_NAME + " as question_sentence" + ", " + //
				FlashcardSentenceDAO.TABLE_NAME + " as answer_sentence " + //
				"left join " + //
				FlashcardAudioDAO.TABLE_NAME + " as question_audio" + //
				" on " + //
				"question_sentence._id=question_audio." + FlashcardAudioDAO.ID + " " + //
				"left join " + //
				FlashcardAudioDAO.TABLE_NAME + " as answer_audio" + //
				" on " + //
				"answer_sentence._id=answer_audio." + FlashcardAudioDAO.ID + " " + //
				"where " + //
				QUESTION + "=question_sentence._id and " + //
				ANSWER + "=answer_sentence._id and " + //
				NEXT_REVISION + "<=?", new String[] { String.valueOf(timestamp) });
		// Transcriptions are fetched row by row with a second DAO, opened for reading and closed
		// after the loop.
		FlashcardTranscriptionDAO transcriptionDAO = new FlashcardTranscriptionDAO();
		transcriptionDAO.openRead();
		// Column indexes follow the select list: 0 to 3 for the question, 4 to 7 for the answer,
		// then next revision and interval.
		while (cursor.moveToNext()) {
			int questionId = cursor.getInt(0);
			String questionText = cursor.getString(1);
			String questionLanguage = cursor.getString(2);
			String questionAuthor = cursor.getString(3);

			int answerId = cursor.getInt(4);
			String answerText = cursor.getString(5);
			String answerLanguage = cursor.getString(6);
			String answerAuthor = cursor.getString(7);

			long nextRevision = cursor.getLong(8);
			int interval = cursor.getInt(9);

			List<Transcription> transcriptionQuestions = transcriptionDAO.getTranscriptions(questionId);
			List<Transcription> transcriptionAnswer = transcriptionDAO.getTranscriptions(answerId);

			Flashcard flashcard = new Flashcard(
					new Sentence(questionId, new Language(questionLanguage), questionText, transcriptionQuestions, questionAuthor),
					new Sentence(answerId, new Language(answerLanguage), answerText, transcriptionAnswer, answerAuthor), //
					nextRevision, interval);
			list.add(flashcard);
		}
		transcriptionDAO.close();
		cursor.close();
		return list;
	}

	// Keeps only the sentence ids no longer used by any flashcard
	private List<Integer> canDelete(List<Integer> flashcardSentenceIds) {
		// Starts from the given ids and drops each id found in a remaining flashcard whose
		// question is among them. For [10, 20] with a row (10, 30) left, 10 is removed (30 is not
		// in the list) and [20] is returned.
		List<Integer> flashcardSentenceIdsToDelete = new ArrayList<>(flashcardSentenceIds);
		String idsAsString = TextUtils.join(",", flashcardSentenceIds);
		Cursor cursor = mDb.rawQuery("select " + FlashcardDAO.QUESTION + "," + FlashcardDAO.ANSWER + //
				" from " + FlashcardDAO.TABLE_NAME + //
				" where " + FlashcardDAO.QUESTION + //
				" in (" + idsAsString + ")", new String[0]);
		while (cursor.moveToNext()) {
			// Declared as Integer so that List.remove takes the remove(Object) overload and drops
			// the value, not the element at that index.
			Integer questionSentenceId = cursor.getInt(0);
			Integer answerSentenceId = cursor.getInt(1);
			flashcardSentenceIdsToDelete.remove(questionSentenceId);
			flashcardSentenceIdsToDelete.remove(answerSentenceId);
		}
		cursor.close();
		return flashcardSentenceIdsToDelete;
	}

	/**
	 * AND binds tighter than OR, so the clause matches the pair in either order, and delete(10,
	 * 20) removes both (10, 20) and (20, 10).
	 */
	public void delete(int question, int answer) {
		mDb.delete(TABLE_NAME, //
				QUESTION + "=? AND " + ANSWER + "=? OR " //
						+ QUESTION + "=? AND " + ANSWER + "=?",
				new String[] { //
						String.valueOf(question), String.valueOf(answer),//
								String.valueOf(answer), String.valueOf(question) });

		// Runs after the delete, so the removed pair no longer counts as a use of its ids.
		List<Integer> flashcardSentenceIds = canDelete(Arrays.asList(question, answer));
		if (!flashcardSentenceIds.isEmpty()) {
			// Each cleanup DAO opens its own connection and is closed in finally even if its
			// delete throws.
			FlashcardSentenceDAO flashcardSentenceDAO = new FlashcardSentenceDAO();
			try {
				flashcardSentenceDAO.openWrite();
				flashcardSentenceDAO.delete(flashcardSentenceIds);
			} finally {
				flashcardSentenceDAO.close();
			}

			FlashcardTranscriptionDAO flashcardTranscriptionDAO = new FlashcardTranscriptionDAO();
			try {
				flashcardTranscriptionDAO.openWrite();
				flashcardTranscriptionDAO.delete(flashcardSentenceIds);
			} finally {
				flashcardTranscriptionDAO.close();
			}

			FlashcardAudioDAO flashcardAudioDAO = new FlashcardAudioDAO();
			try {
				flashcardAudioDAO.openWrite();
				flashcardAudioDAO.delete(flashcardSentenceIds);
			} finally {
				flashcardAudioDAO.close();
			}
		}

	}
}

/*
 * Stores the audio author of each flashcard sentence, keyed by sentence id. FlashcardDAO reads it
 * through left joins and clears it when no flashcard uses the sentence any longer.
 */
package com.evrador.database;

import android.text.TextUtils;

import java.util.List;

public class FlashcardAudioDAO extends DAOBase {

	public static final String ID = "_id";
	public static final String AUTHOR = "author";

	public static final String TABLE_NAME = "flashcard_audio";
	private static final String INSERT_AUDIO = "INSERT OR REPLACE INTO " + TABLE_NAME //
			+ " (" + ID + "," // sentence ID
			+ AUTHOR + "" // author
			+ ") VALUES(?,?)";

	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" //
			+ ID + " INTEGER PRIMARY KEY UNIQUE, " //
			+ AUTHOR + " TEXT" //
			+ ");";

	@Override
	protected String getInsertQuery() {
		return INSERT_AUDIO;
	}

	/**
	 * Needs startInsertTransaction first; a second call with the same sentenceId replaces the
	 * author.
	 */
	public void insertOrUpdate(int sentenceId, String author) {
		statement.bindLong(1, sentenceId);
		statement.bindString(2, author);
		statement.executeInsert();
		statement.clearBindings();
	}

	public void delete(List<Integer> flashcardSentenceIds) {
		mDb.delete(TABLE_NAME, "_id IN (" + TextUtils.join(",", flashcardSentenceIds) + ")", new String[0]);
	}

}

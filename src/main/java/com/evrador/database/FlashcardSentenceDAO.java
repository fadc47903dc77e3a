/*
 * Keeps a copy of each flashcard sentence's text and language code, keyed by sentence id.
 * FlashcardDAO joins it to build question and answer sentences and deletes rows once no flashcard
 * uses the id.
 */
package com.evrador.database;

import android.text.TextUtils;

import com.evrador.model.Sentence;

import java.util.List;

public class FlashcardSentenceDAO extends DAOBase {

	public static final String ID = "_id";
	public static final String SENTENCE_TEXT = "sentence_text";
	public static final String LANGUAGE = "language";

	public static final String TABLE_NAME = "flashcard_sentence";
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" //
			+ ID + " INTEGER PRIMARY KEY, " //
			+ SENTENCE_TEXT + " TEXT, " //
			+ LANGUAGE + " TEXT" //
			+ ");";
	private static final String INSERT_FLASHCARD_SENTENCE = "INSERT OR REPLACE INTO " + TABLE_NAME //
			+ " (" + ID + "," //
			+ SENTENCE_TEXT + "," //
			+ LANGUAGE + "" //
			+ ") VALUES(?,?,?)";

	@Override
	protected String getInsertQuery() {
		return INSERT_FLASHCARD_SENTENCE;
	}

	/**
	 * Requires startInsertTransaction first. The language is stored as its ISO code, which
	 * getToReviseBefore turns back into a Language.
	 */
	public void insertOrUpdate(Sentence sentence) {
		statement.bindLong(1, sentence.getId());
		statement.bindString(2, sentence.getText());
		statement.bindString(3, sentence.getLanguage().getIsoCode());
		statement.executeInsert();
		statement.clearBindings();
	}

	public void delete(List<Integer> flashcardSentenceIds) {
		mDb.delete(TABLE_NAME, ID + " IN (" + TextUtils.join(",", flashcardSentenceIds) + ")", new String[0]);
	}
}

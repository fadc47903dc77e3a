/*
 * Stores transcriptions of flashcard sentences, at most one per sentence id and script name. They
 * are written in bulk through the base insert transaction, read back per sentence for FlashcardDAO
 * and deleted by sentence id.
 */
package com.evrador.database;

import android.database.Cursor;
import android.text.TextUtils;

import com.evrador.model.Transcription;

import java.util.ArrayList;
import java.util.List;

public class FlashcardTranscriptionDAO extends DAOBase {

	public static final String ID = "id";
	public static final String SCRIPT_NAME = "script_name";
	public static final String USERNAME = "username";
	public static final String TRANSCRIPTION_TEXT = "transcription_text";

	public static final String TABLE_NAME = "flashcard_transcription";
	private static final String INSERT_TRANSCRIPTION = "INSERT OR REPLACE INTO " + TABLE_NAME //
			+ " (" + ID + "," // sentence ID
			+ SCRIPT_NAME + "," //
			+ USERNAME + "," //
			+ TRANSCRIPTION_TEXT + "" //
			+ ") VALUES(?,?,?,?)";

	/**
	 * The key on id and script name makes a second insert for the same sentence and script replace
	 * the first.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" //
			+ ID + " INTEGER, " //
			+ SCRIPT_NAME + " TEXT, " //
			+ USERNAME + " TEXT, " //
			+ TRANSCRIPTION_TEXT + " TEXT, " //
			+ "PRIMARY KEY (" + ID + "," + SCRIPT_NAME + ")" //
			+ ");" + //
			"CREATE INDEX " + TABLE_NAME + "_" + ID + "_index ON " + TABLE_NAME + " (" + ID + ");";

	@Override
	protected String getInsertQuery() {
		return INSERT_TRANSCRIPTION;
	}

	/**
	 * A null username is stored as an empty string, since SQLiteStatement.bindString does not
	 * accept null.
	 */
	public void insertOrUpdate(int id, Transcription transcription) {
		String username = transcription.getUsername();
		statement.bindLong(1, id);
		statement.bindString(2, transcription.getScriptName());
		statement.bindString(3, username == null ? "" : username);
		statement.bindString(4, transcription.getText());
		statement.executeInsert();
		statement.clearBindings();
	}

	/**
	 * Returns the transcriptions stored for the sentence id, or an empty list when there are none.
	 * A username that was null at insert reads back as an empty string.
	 */
	public List<Transcription> getTranscriptions(int id) {
		List<Transcription> list = new ArrayList<>();
		Cursor cursor = mDb.rawQuery("select " + SCRIPT_NAME + "," + USERNAME + "," + TRANSCRIPTION_TEXT + //
				" from " + TABLE_NAME + //
				" where " + ID + "=?", new String[] { String.valueOf(id) });
		while (cursor.moveToNext()) {
			String scriptName = cursor.getString(0);
			String username = cursor.getString(1);
			String transcriptionText = cursor.getString(2);
			list.add(new Transcription(scriptName, username, transcriptionText));
		}
		cursor.close();
		return list;
	}

	public void delete(List<Integer> flashcardSentenceIds) {
		mDb.delete(TABLE_NAME, ID + " IN (" + TextUtils.join(",", flashcardSentenceIds) + ")", new String[0]);
	}
}

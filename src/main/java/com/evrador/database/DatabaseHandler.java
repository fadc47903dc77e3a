/*
 * Creates the whole schema on a fresh install. On an older database it runs each upgrade step
 * whose version is above oldVersion and at most newVersion, so the steps add up: going from 2 to 5
 * runs steps 3, 4 and 5. Step 5 also copies existing audio authors into the flashcard_audio table.
 */
package com.evrador.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DatabaseHandler extends SQLiteOpenHelper {

	public DatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SentenceDAO.TABLE_CREATE);
		db.execSQL(SentenceDAO.VIRTUAL_TABLE_CREATE);
		db.execSQL(LinkDAO.TABLE_CREATE);
		db.execSQL(AudioDAO.TABLE_CREATE);
		// Must match the transcription statements in upgrade step 3 so that fresh and upgraded
		// databases end up alike.
		db.execSQL("CREATE TABLE IF NOT EXISTS transcription (id INTEGER, version INTEGER, script_name TEXT, username TEXT, transcription_text TEXT);");
		db.execSQL("CREATE INDEX IF NOT EXISTS transcription_id_index ON transcription (id);");
		db.execSQL(SentenceDAO.TRIGGER_CREATE);
		db.execSQL(FlashcardDAO.TABLE_CREATE);
		db.execSQL(FlashcardSentenceDAO.TABLE_CREATE);
		db.execSQL(FlashcardTranscriptionDAO.TABLE_CREATE);
		db.execSQL(FlashcardAudioDAO.TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2 && newVersion >= 2) {
			db.execSQL(AudioDAO.TABLE_CREATE);
		}
		if (oldVersion < 3 && newVersion >= 3) {
			db.execSQL("CREATE TABLE IF NOT EXISTS transcription (id INTEGER, version INTEGER, script_name TEXT, username TEXT, transcription_text TEXT);");
			db.execSQL("CREATE INDEX IF NOT EXISTS transcription_id_index ON transcription (id);");
		}
		if (oldVersion < 4 && newVersion >= 4) {
			db.execSQL(FlashcardDAO.TABLE_CREATE);
			db.execSQL(FlashcardSentenceDAO.TABLE_CREATE);
			db.execSQL(FlashcardTranscriptionDAO.TABLE_CREATE);
		}
		if (oldVersion < 5 && newVersion >= 5) {
			db.execSQL(FlashcardAudioDAO.TABLE_CREATE);
			// Copy the audio authors of sentences already used as flashcard questions
			Set<Integer> flashcardsSentenceIds = new HashSet<>();
			Cursor cursor = db.rawQuery("select " + FlashcardDAO.QUESTION + " from " + FlashcardDAO.TABLE_NAME, new String[0]);
			while (cursor.moveToNext()) {
				flashcardsSentenceIds.add(cursor.getInt(0));
			}
			cursor.close();
			Map<Integer, String> authorBySentenceId = new HashMap<>();
			// Reads the author of each collected id from the audio table; ids with no audio row
			// yield nothing, so no flashcard_audio row is written for them.
			cursor = db.rawQuery("SELECT " + AudioDAO.ID + "," + AudioDAO.AUTHOR + //
					" FROM " + AudioDAO.TABLE_NAME + //
					" WHERE " + AudioDAO.ID + " IN(" + TextUtils.join(",", flashcardsSentenceIds) + ")", new String[0]);
			while (cursor.moveToNext()) {
				int sentenceId = cursor.getInt(0);
				String author = cursor.getString(1);
				authorBySentenceId.put(sentenceId, author);
			}
			cursor.close();
			// The DAO supplies only its INSERT OR REPLACE text, which runs here on the database
			// being upgraded, with the sentence id and the author as its two arguments.
			String insertQuery = new FlashcardAudioDAO().getInsertQuery();
			for (Integer sentenceId : authorBySentenceId.keySet()) {
				String author = authorBySentenceId.get(sentenceId);

				db.execSQL(insertQuery, new String[] { String.valueOf(sentenceId), author });
			}
		}
	}
}

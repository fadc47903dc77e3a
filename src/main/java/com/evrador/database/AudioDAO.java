/*
 * Keeps one audio row per sentence id with a version and an author. Rows are written in bulk
 * through the base class insert transaction and removed by the language of the matching sentence
 * row, either all of them or only those stored with another version.
 */
package com.evrador.database;

public class AudioDAO extends DAOBase {

	public static final String VERSION = "version";
	public static final String AUTHOR = "author";
	public static final String ID = "_id";

	public static final String TABLE_NAME = "audio";
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" //
			+ ID + " INTEGER PRIMARY KEY UNIQUE, " //
			+ VERSION + " INTEGER, " //
			+ AUTHOR + " TEXT" //
			+ ");";
	private static final String INSERT_AUDIO = "INSERT OR REPLACE INTO " + TABLE_NAME //
			+ " (" + ID + "," // sentence ID
			+ VERSION + "," // version
			+ AUTHOR + "" // author
			+ ") VALUES(?,?,?)";

	@Override
	protected String getInsertQuery() {
		return INSERT_AUDIO;
	}

	public void insertOrUpdate(int id, int version, String author) {
		statement.bindLong(1, id);
		statement.bindLong(2, version);
		statement.bindString(3, author);
		statement.executeInsert();
		statement.clearBindings();
	}

	/**
	 * Both tables have their own _id column, which is why the subquery matches sentence._id to
	 * audio._id with full names.
	 */
	public void delete(String language) {
		mDb.delete(TABLE_NAME, "EXISTS (SELECT 1 FROM sentence WHERE " //
				+ "language=? AND " //
				+ "sentence._id=" + TABLE_NAME + "." + ID + //
				")", //
				new String[] { language });
	}

	/**
	 * Rows whose version equals oldVersion are kept, so delete("en", 7) removes only the audio of
	 * English sentences stored with a version other than 7.
	 */
	public void delete(String language, int oldVersion) {
		mDb.delete(TABLE_NAME, VERSION + "<>? AND EXISTS (SELECT 1 FROM sentence WHERE " //
				+ "language=? AND " //
				+ "sentence._id=" + TABLE_NAME + "." + ID + //
				")", //
				new String[] { String.valueOf(oldVersion), language });
	}

}

/*
 * Holds versioned links from a sentence id to a translation id, one per ordered pair. Links are
 * written in bulk through the base insert transaction and deleted by the languages of the linked
 * sentence rows.
 */
package com.evrador.database;

public class LinkDAO extends DAOBase {

	public static final String VERSION = "version";
	public static final String SENTENCE = "sentence";
	public static final String TRANSLATION = "translation";

	public static final String TABLE_NAME = "link";
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" //
			+ VERSION + " INTEGER, " //
			+ SENTENCE + " INTEGER, " //
			+ TRANSLATION + " INTEGER, " //
			+ "PRIMARY KEY (" + SENTENCE + "," + TRANSLATION + ")" //
			+ ");";
	private static final String INSERT_LINK = "INSERT OR REPLACE INTO " + TABLE_NAME //
			+ " (" + VERSION + "," // version
			+ SENTENCE + "," //
			+ TRANSLATION + "" //
			+ ") VALUES(?,?,?)";

	@Override
	protected String getInsertQuery() {
		return INSERT_LINK;
	}

	public void insertOrUpdate(int version, int sentence, int translation) {
		statement.bindLong(1, version);
		statement.bindLong(2, sentence);
		statement.bindLong(3, translation);
		statement.executeInsert();
		statement.clearBindings();
	}

	/**
	 * Removes a link when either end is a sentence in the language. The plain _id inside each
	 * subquery refers to sentence, since link has no _id column.
	 */
	public void delete(String language) {
		mDb.delete(TABLE_NAME, "EXISTS (SELECT 1 FROM sentence WHERE " //
				+ "language=? AND " //
				+ SENTENCE + "=_id" //
				+ ") OR EXISTS (SELECT 1 FROM sentence WHERE " //
				+ "language=? AND " //
				+ TRANSLATION + "=_id" //
				+ ")", //
				new String[] { language, language });
	}

	/**
	 * Unlike the one-language delete, both ends must match, in this direction: the sentence in
	 * referenceLanguage and the translation in translationLanguage. Links stored with version
	 * oldVersion are kept.
	 */
	public void delete(String referenceLanguage, String translationLanguage, int oldVersion) {
		mDb.delete(TABLE_NAME, VERSION + "<>? AND EXISTS (SELECT 1 FROM sentence WHERE " //
				+ "language=? AND " //
				+ SENTENCE + "=_id" //
				+ ") AND EXISTS (SELECT 1 FROM sentence WHERE " //
				+ "language=? AND " //
				+ TRANSLATION + "=_id" //
				+ ")", //
				new String[] { String.valueOf(oldVersion), referenceLanguage, translationLanguage });
	}

}

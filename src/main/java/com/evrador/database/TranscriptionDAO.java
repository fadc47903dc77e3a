/*
 * Stores sentence transcriptions in one table keyed by sentence id, written through the inherited
 * prepared statement and removed per language by checking the language in the sentence table.
 * SentenceDAO.getTranscriptions reads it using the column names defined here.
 */
package com.evrador.database;

public class TranscriptionDAO extends DAOBase {
    public static final String TABLE_NAME = "transcription";

    public static final String ID = "id";
    public static final String VERSION = "version";
    public static final String SCRIPT_NAME = "script_name";
    public static final String USERNAME = "username";
    public static final String TRANSCRIPTION_TEXT = "transcription_text";

    /**
     * The index on id serves the lookups by sentence id.
     */
    public static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    ID + " INTEGER, " +
                    VERSION + " INTEGER, " +
                    SCRIPT_NAME + " TEXT, " +
                    USERNAME + " TEXT, " +
                    TRANSCRIPTION_TEXT + " TEXT);" +
                    "CREATE INDEX transcription_id_index ON " + TABLE_NAME + " (" + ID + ");";

    private static final String INSERT_TRANSCRIPTION =
            "INSERT OR REPLACE INTO " + TABLE_NAME + " (" +
                    ID + "," +
                    VERSION + "," +
                    SCRIPT_NAME + "," +
                    USERNAME + "," +
                    TRANSCRIPTION_TEXT + ") " +
                    "VALUES(?,?,?,?,?)";

    /**
     * Binds in the column order of INSERT_TRANSCRIPTION; no column is unique, so each call adds a
     * row.
     */
    public void insertOrUpdate(int id, int version, String scriptName,String username,String transcription) {
        statement.bindLong(1, id);
        statement.bindLong(2, version);
        statement.bindString(3, scriptName);
        statement.bindString(4, username);
        statement.bindString(5, transcription);
        statement.executeInsert();
        statement.clearBindings();
    }
    /**
     * Finds the language through the sentence table, so it must run before that language's
     * sentence rows are deleted.
     */
    public void delete(String language){
        mDb.delete(TABLE_NAME, "EXISTS (SELECT 1 FROM sentence WHERE language=? AND sentence._id=transcription.id)",
            new String[]{language});
    }

    /**
     * Keeps rows with the given version: for language X and version 5 it removes X's
     * transcriptions of other versions. The args follow placeholder order, version first.
     */
    public void delete(String language, int version){
        mDb.delete(TABLE_NAME, VERSION + "<>? AND EXISTS (SELECT 1 FROM sentence WHERE language=? AND sentence._id=transcription.id)",
            new String[]{String.valueOf(version),language});
    }

    @Override
    protected String getInsertQuery() {
        return INSERT_TRANSCRIPTION;
    }

}

/*
 * Manages separate full-text tables for languages listed in a fixed tokenizer map, each named
 * after the shared text table plus an underscore and the language. It creates and drops those
 * tables together with their delete triggers and caches whether each one exists, so SentenceDAO's
 * repeated checks need not query sqlite_master. The cache belongs to the instance and is updated
 * by its own create and drop calls.
 */
package com.evrador.database;

import android.database.Cursor;

import com.evrador.model.LanguageString;

import java.util.HashMap;
import java.util.Map;

public class TokenizedSentencesDao extends DAOBase {
    public static final String VIRTUAL_TABLE_NAME = SentenceDAO.VIRTUAL_TABLE_NAME + "_";
    /**
     * Language to FTS4 tokenize argument; languages missing from the map keep the shared table's
     * default tokenizer.
     */
    private static final Map<String, String> tokenizers = new HashMap<>();
    static {
        tokenizers.put(LanguageString.TIBETAN, "icu bo");
        tokenizers.put(LanguageString.MANDARIN, "icu zh");
        tokenizers.put(LanguageString.JIN, "icu zh");
        tokenizers.put(LanguageString.JAPANESE, "icu ja");
        tokenizers.put(LanguageString.KHMER, "icu km");
        tokenizers.put(LanguageString.KOREAN, "icu kr");
        tokenizers.put(LanguageString.LAO, "icu lo");
        tokenizers.put(LanguageString.LITERARY_CHINESE, "icu zh");
        tokenizers.put(LanguageString.THAI, "icu th");
        tokenizers.put(LanguageString.SHANGHAINESE, "icu zh");
        tokenizers.put(LanguageString.CANTONESE, "icu zh_HK");
    }

    private final Map<String, Boolean> existingTables = new HashMap<>();

    public boolean hasSpecificTokenizer(String language) {
        return tokenizers.containsKey(language);
    }

    /**
     * Answers from the cache when it can; otherwise checks sqlite_master, opening a read
     * connection just for this check when none is open and closing it afterwards.
     */
    public boolean tableExists(String language) {
        Boolean tableExists = existingTables.get(language);
        if (tableExists != null) {
            return tableExists;
        } else {
            boolean close = mDb == null;
            if (close) {
                openRead();
            }
            String checkVirtualTableExists = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + VIRTUAL_TABLE_NAME + language + "'";
            try (Cursor result = mDb.rawQuery(checkVirtualTableExists, null)) {
                tableExists = (result != null && result.getCount() > 0);
                existingTables.put(language, tableExists);
                if (close) {
                    mDb.close();
                    mDb = null;
                }
            }
        }

        return tableExists;
    }

    /**
     * Throws for a language without a tokenizer. The trigger matches the shared one, so deleting a
     * sentence also removes its row here.
     */
    public void createVirtualTable(String language) {
        String tokenizerType = tokenizers.get(language);
        if (tokenizerType == null)
            throw new RuntimeException("Language " + language + "don't use specific tokenizer");
        if (!tableExists(language)) {
            String virtualTableCreate = "CREATE VIRTUAL TABLE IF NOT EXISTS " + VIRTUAL_TABLE_NAME + language + " USING FTS4(" + SentenceDAO.SENTENCE_TEXT + ", tokenize = " + tokenizerType + ");";
            String triggerCreate = "CREATE TRIGGER IF NOT EXISTS sentences_" + language + "_before_delete BEFORE DELETE ON " + SentenceDAO.TABLE_NAME + " " +
                    "BEGIN " +
                    "        DELETE FROM " + VIRTUAL_TABLE_NAME + language + " WHERE rowid=OLD._id;" +
                    "END;";
            mDb.execSQL(virtualTableCreate);
            mDb.execSQL(triggerCreate);
        }
        // Set to true even when the table already existed, keeping the cache in step.
        existingTables.put(language, true);
    }
    @Override
    public String getInsertQuery() {
        // Only the overload taking a language works, since the table name depends on it.
        throw new RuntimeException("Must specify language to use TokenizedSentencesDao.getInsertQuery");
    }
    public String getInsertQuery(String language) {
        return "INSERT OR REPLACE INTO " + SentenceDAO.VIRTUAL_TABLE_NAME + "_" + language + "(rowid, " + SentenceDAO.SENTENCE_TEXT + ") VALUES(?,?)";
    }

    /**
     * Drops the table and its trigger and records false, so tableExists later answers without
     * querying.
     */
    public void deleteLanguage(String language) {
        String deleteTable = "DROP TABLE IF EXISTS " + VIRTUAL_TABLE_NAME + language;
        String deleteTrigger = "DROP TRIGGER IF EXISTS sentences_" + language + "_before_delete";
        mDb.execSQL(deleteTable);
        mDb.execSQL(deleteTrigger);
        existingTables.put(language, false);
    }

}

/*
 * Stores sentences as metadata rows (id, version, language) in one table and their text in
 * full-text search tables, then reads them back as Sentence objects with transcriptions, audio
 * author and linked translations. Text goes to a shared table unless the language has its own
 * tokenized table, which TokenizedSentencesDao creates and tracks; its open and close calls follow
 * this DAO's, so both work on the database together. Inserts need startInsertTransaction before
 * insertOrUpdate and endInsertTransaction after, because the text statement is compiled and closed
 * there. Read queries are written once with placeholder table and language-list names, and
 * getQueryUnion expands them into a UNION ALL over each text table involved.
 */
package com.evrador.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.evrador.controller.PreferencesHelper;
import com.evrador.controller.StringUtils;
import com.evrador.model.Language;
import com.evrador.model.Sentence;
import com.evrador.model.Transcription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SentenceDAO extends DAOBase {

    public static final String TABLE_NAME = "sentence";

    public static final String ID = "_id";
    public static final String VERSION = "version";
    public static final String LANGUAGE = "language";

    /**
     * Placeholder tokens inside query templates; addQueryToUnion swaps them for a real text table
     * name and a language list.
     */
    private static final String VIRTUAL_TABLE_NAME_REPLACE = "virtual_table_name_replace";
    private static final String LANGUAGES_LIST_REPLACE = "languages_list_replace";
    /**
     * Joins audio by sentence id; callers put left or inner in front, so rows without audio are
     * either kept with a null author or dropped.
     */
    private static final String JOIN_AUDIO_TABLE = " join audio on sentence._id=audio._id";

    public static final String VIRTUAL_TABLE_NAME = "text_table";

    public static final String SENTENCE_TEXT = "sentence_text";

    public static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS sentence (" +
                    ID + " INTEGER PRIMARY KEY UNIQUE, " +
                    VERSION + " INTEGER, " +
                    LANGUAGE + " TEXT);";

    /**
     * Shared full-text table; its rowid is set to the sentence id, so queries join it with
     * rowid=_id.
     */
    public static final String VIRTUAL_TABLE_CREATE =
            "CREATE VIRTUAL TABLE IF NOT EXISTS " + VIRTUAL_TABLE_NAME + " USING FTS4(" + SENTENCE_TEXT + ");";
    /**
     * Deleting sentence rows, as both delete methods do, removes their text from the shared table
     * first.
     */
    public static final String TRIGGER_CREATE =
            "CREATE TRIGGER IF NOT EXISTS sentences_before_delete BEFORE DELETE ON " + TABLE_NAME + " " +
                    "BEGIN " +
                    "        DELETE FROM " + VIRTUAL_TABLE_NAME + " WHERE rowid=OLD._id;" +
                    "END;";

    /**
     * OR REPLACE lets a re-import of an id overwrite the earlier row instead of failing on the
     * unique key.
     */
    private static final String INSERT_SENTENCE =
            "INSERT OR REPLACE INTO " + TABLE_NAME + " (" +
                    ID + "," +
                    VERSION + "," +
                    LANGUAGE + ") " +
                    "VALUES(?,?,?);";

    /**
     * The rowid is given explicitly as the sentence id, so re-importing an id overwrites its text.
     */
    private static final String INSERT_VIRTUAL_SENTENCE =
            "INSERT OR REPLACE INTO " + VIRTUAL_TABLE_NAME + "(rowid, " + SENTENCE_TEXT + ") VALUES(?,?)";


    /**
     * Has its own connection, opened and closed together with this DAO's in the overrides below.
     */
    private final TokenizedSentencesDao tokenizedSentencesDao = new TokenizedSentencesDao();

    /**
     * Text insert statement for the table chosen by startInsertTransaction; it exists only between
     * that call and endInsertTransaction.
     */
    private SQLiteStatement virtualTableStatement;
    /**
     * Language being imported; set by the one-argument constructor and read only by
     * startInsertTransaction.
     */
    private String insertLanguage = null;

    public SentenceDAO() {

    }

    public SentenceDAO(String insertLanguage) {
        this.insertLanguage = insertLanguage;
    }

    @Override
    public void openWrite() {
        super.openWrite();
        tokenizedSentencesDao.openWrite();
    }

    @Override
    public void openRead() {
        super.openRead();
        tokenizedSentencesDao.openRead();
    }

    @Override
    public void close() {
        super.close();
        tokenizedSentencesDao.close();
    }

    @Override
    public void startInsertTransaction() {
        // A language with its own tokenizer but no table yet first has its sentence rows deleted,
        // which also clears their old text from the shared table through the trigger, then gets
        // its own table.
        boolean hasSpecificTokenizer = tokenizedSentencesDao.hasSpecificTokenizer(insertLanguage);
        if (hasSpecificTokenizer && !tokenizedSentencesDao.tableExists(insertLanguage)) {
            delete(insertLanguage);
            tokenizedSentencesDao.createVirtualTable(insertLanguage);
        }
        // Schema changes are made before the base transaction starts.
        super.startInsertTransaction();

        // Picks the same text table that getQueryUnion and getText later read: the language's own
        // table when it has a tokenizer, else the shared one.
        if (hasSpecificTokenizer) {
            virtualTableStatement = mDb.compileStatement(tokenizedSentencesDao.getInsertQuery(insertLanguage));
        } else {
            virtualTableStatement = mDb.compileStatement(INSERT_VIRTUAL_SENTENCE);
        }
    }

    @Override
    public void endInsertTransaction() {
        // Needs a prior startInsertTransaction, since virtualTableStatement is only compiled
        // there.
        super.endInsertTransaction();
        virtualTableStatement.close();
    }

    /**
     * Writes one sentence in two steps with the same id, first the metadata row through the
     * inherited statement, then the text with that id as rowid, so later queries can join rowid to
     * _id. Bindings are cleared after each run for the next call.
     */
    public void insertOrUpdate(int id, int version, String language, String text) {
        statement.bindLong(1, id);
        statement.bindLong(2, version);
        statement.bindString(3, language);
        statement.executeInsert();
        statement.clearBindings();

        virtualTableStatement.bindLong(1, id);
        virtualTableStatement.bindString(2, text);
        virtualTableStatement.executeInsert();
        virtualTableStatement.clearBindings();
    }

    /**
     * Drops the language's own text table and trigger first, then deletes its sentence rows; the
     * shared table's trigger removes any text there.
     */
    public void delete(String language){
        if(tokenizedSentencesDao.hasSpecificTokenizer(language) && tokenizedSentencesDao.tableExists(language)){
            tokenizedSentencesDao.deleteLanguage(language);
        }
        mDb.delete(TABLE_NAME, LANGUAGE + " = ?",
            new String[]{language});
    }

    /**
     * Removes the language's rows whose version differs: for language X and version 5, rows of X
     * with versions 3 or 4 go and version 5 stays; triggers remove their text.
     */
    public void delete(String language, int version){
        mDb.delete(TABLE_NAME, LANGUAGE + " = ? AND " + VERSION + " != ?",
            new String[]{language,String.valueOf(version)});
    }

    /**
     * Expands a template into one copy per text table joined by UNION ALL, and repeats args once
     * per copy because each copy has its own placeholders. The result pairs the SQL with the full
     * argument array for rawQuery.
     */
    private Pair<String, String[]> getQueryUnion(String query, String[] args, Set<String> selectedLanguages, String translationsLanguage) {
        Set<String> availableLanguages = PreferencesHelper.getAvailableLanguages();
        Set<String> languages = new HashSet<>(selectedLanguages);
        // With nothing selected every available language is queried; otherwise the translation
        // language is added, which can only make the shared-table copy appear, since a
        // language-specific table is used only for selected languages.
        if (languages.isEmpty()) {
            languages.addAll(availableLanguages);
        } else if (!"".equals(translationsLanguage)) {
            languages.add(translationsLanguage);
        }

        StringBuilder union = new StringBuilder();
        List<String> defaultTokenizerLanguages = new ArrayList<>();
        List<String> specificTokenizerLanguages = new ArrayList<>();
        List<String> selectedDefaultTokenizerLanguages = new ArrayList<>();
        List<String> selectedSpecificTokenizerLanguages = new ArrayList<>();
        for (String language : languages) {
            // A language with its own tokenizer counts as such only once its table exists; until
            // then its text is read from the shared table.
            if (tokenizedSentencesDao.hasSpecificTokenizer(language) && tokenizedSentencesDao.tableExists(language)) {
                specificTokenizerLanguages.add(language);
                if (selectedLanguages.isEmpty() || selectedLanguages.contains(language)) {
                    selectedSpecificTokenizerLanguages.add(language);
                }
            } else {
                defaultTokenizerLanguages.add(language);
                if (selectedLanguages.isEmpty() || selectedLanguages.contains(language)) {
                    selectedDefaultTokenizerLanguages.add(language);
                }
            }
        }

        List<String> fullArgsArray = new ArrayList<>();
        List<String> argsList = Arrays.asList(args);

        // The shared table gets a single copy, filtered to all selected default-tokenized
        // languages at once.
        if (!defaultTokenizerLanguages.isEmpty()) {
            addQueryToUnion(union, query, VIRTUAL_TABLE_NAME, selectedDefaultTokenizerLanguages);
            fullArgsArray.addAll(argsList);
        }
        // Each selected language with its own table gets a separate copy naming only that
        // language. Example: selected {A, B, C} where only C has its own table gives two copies,
        // text_table for A and B and text_table_C for C, with args added twice.
        for (String language : specificTokenizerLanguages) {
            if (selectedSpecificTokenizerLanguages.contains(language)) {
                addQueryToUnion(union, query, VIRTUAL_TABLE_NAME + "_" + language, Collections.singletonList(language));
                fullArgsArray.addAll(argsList);
            }
        }

        String[] fullArgs = fullArgsArray.toArray(new String[0]);
        return new Pair<>(union.toString(), fullArgs);
    }

    /**
     * replaceAll reads the placeholders as regular expressions; they hold only letters and
     * underscores, so they match literally.
     */
    private void addQueryToUnion(StringBuilder union, String query, String tableName, List<String> languages) {
        if (union.length() != 0) {
            union.append(" UNION ALL ");
        }
        union.append(query.replaceAll(VIRTUAL_TABLE_NAME_REPLACE, tableName).replaceAll(LANGUAGES_LIST_REPLACE, StringUtils.displayList(languages)));
    }

    /**
     * Fetches one sentence by id from whichever text table holds it, over every available
     * language, with audio author (null without audio), transcriptions and all translations; null
     * when nothing matches.
     */
    public Sentence getSentence(int id) {
        String query = "select " +
                TABLE_NAME + "." + ID + "," +
                TABLE_NAME + "." + LANGUAGE + ", " +
                SENTENCE_TEXT + "," +
                "audio.author" +
                " from " + TABLE_NAME + "," + VIRTUAL_TABLE_NAME_REPLACE + " left" + JOIN_AUDIO_TABLE +
                " where " + TABLE_NAME + "." + ID + "=? and " + VIRTUAL_TABLE_NAME_REPLACE + ".rowid=" + TABLE_NAME + "." + ID;
        // The single id argument is repeated by getQueryUnion for each copy in the union.
        Pair<String, String[]> queryUnion = getQueryUnion(query, new String[]{String.valueOf(id)}, PreferencesHelper.getAvailableLanguages(), "");
        Cursor res = mDb.rawQuery(queryUnion.first, queryUnion.second);

        Sentence sentence;
        if (res.moveToNext()) {
            int sentenceId = res.getInt(0);
            Language language = new Language(res.getString(1));
            String text = res.getString(2);
            String author = res.getString(3);
            // The cursor is closed before the transcription and translation queries run.
            res.close();
            List<Transcription> transcriptions = getTranscriptions(sentenceId, language.getIsoCode());
            sentence = new Sentence(sentenceId, language, text, transcriptions, author);
            sentence.setTranslations(getTranslations(sentenceId, ""));
        } else {
            res.close();
            sentence = null;
        }
        return sentence;
    }

    /**
     * Returns the first matching sentence whose id is at or above a random bound in [0, maxId).
     * With maxId 1000 and Math.random() 0.42, the bound is 420. onlyWithAudio true makes the audio
     * join inner, keeping only sentences with audio. A non-empty translationsLanguage keeps only
     * sentences linked to a translation in that language. Returns null when no language is
     * available or nothing matches.
     */
    public Sentence getRandomSentence(Set<String> selectedLanguages, String translationsLanguage, boolean onlyWithAudio) {
        Set<String> availableLanguages = PreferencesHelper.getAvailableLanguages();
        if (availableLanguages.isEmpty())
            return null;
        // languages is the caller's set itself, not a copy; when empty it is filled with every
        // available language.
        Set<String> languages = selectedLanguages;
        if (languages.isEmpty())
            languages.addAll(availableLanguages);

        StringBuilder query = new StringBuilder();
        query.append("select distinct ")
                .append(TABLE_NAME).append(".")
                .append(ID).append(",")
                .append(TABLE_NAME).append(".")
                .append(LANGUAGE).append(", ")
                .append("audio").append(".")
                .append("author").append(" from ").append(TABLE_NAME);
        // A translation language adds link and a second sentence alias, so the where clause can
        // require a linked sentence in that language.
        if (!translationsLanguage.equals(""))
            query.append(",").append("link").append(",").append(TABLE_NAME).append(" as translations");
        query.append(onlyWithAudio ? " inner" : " left")
                .append(JOIN_AUDIO_TABLE).append(" where ")
                .append(TABLE_NAME).append(".").append(LANGUAGE)
                .append(" in (").append(StringUtils.displayList(languages)).append(")");
        if (!translationsLanguage.equals(""))
            query.append(" and ").append(TABLE_NAME).append(".").append(ID).append("=")
                    .append("sentence")
                    .append(" and ")
                    .append("translation").append("=translations.").append(ID)
                    .append(" and translations.").append(LANGUAGE).append("=\"").append(translationsLanguage).append("\"");
        // On an empty table getMaxId gives -1 and (int)(-1 * 0.42) is 0, so the bound is 0 and
        // nothing matches either way.
        query.append(" and ")
                .append(TABLE_NAME).append(".").append(ID).append(">=")
                .append((int) (getMaxId() * Math.random()))
                .append(" LIMIT 1");

        int sentenceId = -1;
        Language language = null;
        String audioAuthor = null;
        List<Transcription> transcriptions = null;
        // The text is not selected here; getText reads it afterwards from the found language's
        // table. The fallback below relies on the query containing " and sentence._id>=" exactly
        // once, as built above.
        try (Cursor res = mDb.rawQuery(query.toString(), new String[0])) {
            if (res.moveToNext()) {
                sentenceId = res.getInt(0);
                language = new Language(res.getString(1));
                audioAuthor = res.getString(2);
                transcriptions = getTranscriptions(sentenceId, language.getIsoCode());
            } else {
                // Nothing at or after the random id: look before it instead
                try (Cursor res2 = mDb.rawQuery(query.toString().replaceAll(" and " + TABLE_NAME + "._id>=", " and " + TABLE_NAME + "._id<"), new String[0])) {
                    if (res2.moveToNext()) {
                        sentenceId = res2.getInt(0);
                        language = new Language(res2.getString(1));
                        audioAuthor = res2.getString(2);
                        transcriptions = getTranscriptions(sentenceId, language.getIsoCode());
                        res2.close();
                    }
                }
            }
        }

        Sentence result;
        // sentenceId is still -1 only when neither query returned a row.
        if (sentenceId != -1) {
            String text = getText(sentenceId, language.getIsoCode());
            result = new Sentence(sentenceId, language, text, transcriptions, audioAuthor);
            result.setTranslations(getTranslations(sentenceId, translationsLanguage));
        } else
            result = null;
        return result;
    }

    /**
     * Reads text by rowid from the language's own table when it exists, else from the shared one,
     * the same choice startInsertTransaction makes; null when no row has that id.
     */
    private String getText(int id, String language) {
        boolean hasSpecificTokenizer = tokenizedSentencesDao.hasSpecificTokenizer(language);
        String query = "select " +
                SENTENCE_TEXT +
                " from " + (hasSpecificTokenizer && tokenizedSentencesDao.tableExists(language) ? VIRTUAL_TABLE_NAME + "_" + language : VIRTUAL_TABLE_NAME) +
                " where rowid =?";
        try (Cursor res = mDb.rawQuery(query, new String[]{String.valueOf(id)})) {
            if (res.moveToNext()) {
                String text = res.getString(0);
                res.close();
                return text;
            } else {
                return null;
            }
        }
    }


    /**
     * Returns the match at position offset for textHint, one result per call, so callers page by
     * raising offset; an empty hint falls back to getRandomSentence with the same filters.
     */
    public Sentence searchSentence(String textHint, Set<String> selectedLanguages, String translationsLanguage, boolean onlyWithAudio, int offset) {
        if ("".equals(textHint))
            return getRandomSentence(selectedLanguages, translationsLanguage, onlyWithAudio);

        Set<String> availableLanguages = PreferencesHelper.getAvailableLanguages();
        if (availableLanguages.isEmpty()){
            return null;
        }

        // languages is the caller's set, so when it was empty getQueryUnion below receives it
        // already filled with every available language.
        Set<String> languages = selectedLanguages;
        if (languages.isEmpty()) {
            languages.addAll(availableLanguages);
        }

        // Both placeholders stay in the template; getQueryUnion fills in each text table and its
        // languages.
        StringBuilder queryUnion = new StringBuilder();
        queryUnion.append("select distinct ")
                .append(TABLE_NAME).append(".")
                .append(ID).append(",")
                .append(TABLE_NAME).append(".")
                .append(LANGUAGE).append(", ")
                .append(SENTENCE_TEXT).append(", ")
                .append("audio").append(".")
                .append("author")
                .append(" from ").append(TABLE_NAME).append(",")
                .append(VIRTUAL_TABLE_NAME_REPLACE);
        if (!translationsLanguage.equals(""))
            queryUnion.append(",").append("link").append(",").append(TABLE_NAME).append(" as translations");
        queryUnion.append(onlyWithAudio ? " inner" : " left")
                .append(JOIN_AUDIO_TABLE).append(" where ")
                .append(TABLE_NAME).append(".").append(ID)
                .append("=").append(VIRTUAL_TABLE_NAME_REPLACE).append(".rowid")
                .append(" and ").append(TABLE_NAME).append(".").append(LANGUAGE)
                .append(" in (").append(LANGUAGES_LIST_REPLACE).append(")");

        // Splitting on single spaces, double quotes and hyphens (full-text syntax) yields empty
        // pieces for repeated separators, and these are skipped. Each word becomes a prefix term,
        // and quotes are doubled for the SQL literal.
        // Example: "ab  c'd-e" gives MATCH 'ab* c''d* e*'.
        String[] textHints = textHint.split("[ \"-]");
        boolean first = true;
        // A hint made only of separators, such as "--", splits into an empty array, so no MATCH is
        // added and every sentence of the languages qualifies.
        if (textHints.length != 0) {
            for (String hint : textHints) {
                if (!hint.equals("")) {
                    if (first) {
                        queryUnion.append(" AND ")
                                .append(SENTENCE_TEXT).append(" MATCH '");
                        first = false;
                    } else {
                        queryUnion.append(" ");
                    }
                    queryUnion.append(hint.replace("'", "''")).append("*");
                }
            }
            // Reached only after a term was opened, because a non-empty split result always holds
            // at least one non-empty piece.
            queryUnion.append("'");
        }
        if (!translationsLanguage.equals(""))
            queryUnion.append(" and ").append(TABLE_NAME).append(".").append(ID)
                    .append("=").append("sentence")
                    .append(" and ")
                    .append("translation").append("=translations.").append(ID)
                    .append(" and translations.").append(LANGUAGE).append("=\"").append(translationsLanguage).append("\"");

        // The hint is written into the SQL, so the argument array stays empty for every copy.
        Pair<String, String[]> pairQueryUnion = getQueryUnion(queryUnion.toString(), new String[0], selectedLanguages, translationsLanguage);
        // LIMIT and OFFSET apply to the whole union: offset 2 returns the third row across all
        // text tables, in the order SQLite yields them.
        Cursor res = mDb.rawQuery(pairQueryUnion.first + " LIMIT 1 OFFSET " + offset, pairQueryUnion.second);

        Sentence result = null;
        if (res.moveToNext()) {
            int sentenceId = res.getInt(0);
            Language language = new Language(res.getString(1));
            String text = res.getString(2);
            String author = res.getString(3);
            List<Transcription> transcriptions = getTranscriptions(sentenceId, language.getIsoCode());
            result = new Sentence(sentenceId, language, text, transcriptions, author);
            res.close();
            result.setTranslations(getTranslations(sentenceId, translationsLanguage));

        } else {
            res.close();
        }
        return result;
    }

    /**
     * Lists sentences linked from id through link (sentence to translation), each with
     * transcriptions and audio author but without its own translations.
     */
    public List<Sentence> getTranslations(int id, String language) {
        String queryUnion = "select "
                + TABLE_NAME + "." + ID + ","
                + LANGUAGE + ","
                + SENTENCE_TEXT + ","
                + "audio.author" +
                " from " + TABLE_NAME + ","
                + VIRTUAL_TABLE_NAME_REPLACE + ","
                + "link" + " left" + JOIN_AUDIO_TABLE +
                " where " + "link.sentence" + "=?"
                + " and " + VIRTUAL_TABLE_NAME_REPLACE + ".rowid=" + TABLE_NAME + "." + ID
                + " and " + TABLE_NAME + "." + ID + "=" + "link.translation"
                + " and " + TABLE_NAME + "." + LANGUAGE + " in (" + LANGUAGES_LIST_REPLACE + ")";

        Set<String> selectedLanguages;
        // An empty set makes getQueryUnion use every available language; otherwise only the given
        // one.
        if ("".equals(language))
            selectedLanguages = new HashSet<>();
        else
            selectedLanguages = Collections.singleton(language);
        Pair<String, String[]> queryUnionPair = getQueryUnion(queryUnion, new String[]{String.valueOf(id)}, selectedLanguages, "");
        Cursor res = mDb.rawQuery(queryUnionPair.first, queryUnionPair.second);

        List<Sentence> list = new ArrayList<>();
        while (res.moveToNext()) {
            int sentenceId = res.getInt(0);
            Language sentenceLanguage = new Language(res.getString(1));
            String text = res.getString(2);
            String author = res.getString(3);
            List<Transcription> transcriptions = getTranscriptions(sentenceId, sentenceLanguage.getIsoCode());

            Sentence translation = new Sentence(sentenceId, sentenceLanguage, text, transcriptions, author);
            list.add(translation);
        }
        res.close();

        return list;
    }

    public List<Transcription> getTranscriptions(int id, String language) {
        List<Transcription> list = new ArrayList<>();
        // Returns an empty list without querying for languages that PreferencesHelper reports as
        // having no transcriptions.
        if (!PreferencesHelper.languageHasTranscriptions(language))
            return list;
        // transcription.id holds the sentence id; every row with that id is returned.
        Cursor res = mDb.rawQuery("select "
                        + TranscriptionDAO.SCRIPT_NAME + ","
                        + TranscriptionDAO.USERNAME + ","
                        + TranscriptionDAO.TRANSCRIPTION_TEXT
                        + " from " + TranscriptionDAO.TABLE_NAME + " where " + TranscriptionDAO.TABLE_NAME + "." + TranscriptionDAO.ID + "=?",
                new String[]{String.valueOf(id)});

        while (res.moveToNext()) {
            String scriptName = res.getString(0);
            String username = res.getString(1);
            String transcription = res.getString(2);
            list.add(new Transcription(scriptName, username, transcription));

        }
        res.close();

        return list;
    }

    /**
     * Highest sentence id, or -1 when the table is empty; getRandomSentence scales it by a random
     * factor.
     */
    private int getMaxId() {
        Cursor res = mDb.rawQuery("select " + ID + " from " + TABLE_NAME + " order by " + ID + " desc limit 1", new String[0]);
        int result;
        if (res.moveToNext()) {
            result = res.getInt(0);
            res.close();
        } else {
            result = -1;
            res.close();
        }
        return result;
    }

    @Override
    protected String getInsertQuery() {
        return INSERT_SENTENCE;
    }

}

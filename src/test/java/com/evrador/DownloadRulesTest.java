/*
 * Checks the rules of language installation below the screens. It covers how TatoebaFileExtractor
 * turns bzip2 exports into the sentence, text_table, link, audio and transcription tables, and
 * which language pairs the executor fetches links for. It also covers the order of download
 * states, how a failing language is left out while the others finish, and that the service's wake
 * lock is released. Exports are either built in memory and handed straight to the extractor or
 * served over HTTP through StubRouting. Results are read back from database.db, from
 * PreferencesHelper and from the executor's per-language state.
 */
package com.evrador;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;

import com.evrador.controller.LanguageDownloader;
import com.evrador.controller.LanguageDownloaderExecutor;
import com.evrador.controller.LanguageDownloaderService;
import com.evrador.controller.NotificationConstants;
import com.evrador.controller.PreferencesHelper;
import com.evrador.controller.TatoebaFileExtractor;
import com.evrador.database.DatabaseHandler;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import server.StubRouting;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadRulesTest extends AppTest {

    private final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records only progress percents; errors, finish and state changes are ignored by these
     * extractor tests.
     */
    private final LanguageDownloader.Callback callback = new LanguageDownloader.Callback() {
        public void onLanguageDownloadProgressChanged(int percent) {
            progress.add(percent);
        }

        public void onLanguageDownloadError(Exception exception) {
        }

        public void onLanguageDownloadFinished() {
        }

        public void onStateChanged(LanguageDownloader.State state, String params) {
        }
    };

    private SQLiteDatabase db() {
        // Opens the same database.db file the app writes, at version 5, through a new
        // DatabaseHandler on each call.
        return new DatabaseHandler(app, "database.db", null, 5).getWritableDatabase();
    }

    private long count(String sql, String... args) {
        // The argument is the rest of the query after FROM, such as "link WHERE …", and args bind
        // its placeholders.
        return DatabaseUtils.longForQuery(db(), "SELECT count(*) FROM " + sql, args);
    }

    private static byte[] bzip2(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream must be closed before toByteArray, since closing writes the end of the bzip2
        // data.
        try (OutputStream out = new BZip2CompressorOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void sentencesExportSkipsBadLinesJoinsSplitLinesAndDropsOlderRows() throws IOException {
        // Rows that exist before the import: an English one, which the import should drop, and a
        // French one, which it should keep.
        db().execSQL("INSERT INTO sentence VALUES (6999, -1, 'eng'), (8999, -1, 'fra')");
        db().execSQL("INSERT INTO text_table (rowid, sentence_text) VALUES (6999, 'old'), (8999, 'vieux')");
        // 7001 lacks a text and 7002 has extra tab-separated fields; neither appears in the
        // expected map, so both lines are skipped.
        StringBuilder export = new StringBuilder("7001\teng\n7002\teng\ttab\tinside\n");
        Map<Integer, String> expected = new HashMap<>();
        for (int id = 10000; id < 14000; id++) {
            // Accented letters and a check mark test that text is decoded as UTF-8.
            expected.put(id, "Café n°" + id + " ünïcödé ✔");
            // The last line has no newline, yet it must still be stored.
            export.append(id).append("\teng\t").append(expected.get(id)).append(id < 13999 ? "\n" : "");
        }
        // Keeps the export above 100000 characters, which the test name ties to lines that must be
        // joined across reads.
        assertTrue(export.length() > 100000);
        new TatoebaFileExtractor().uncompressAndInsertPhrases(callback, "eng", bzip2(export.toString()));

        Map<Integer, String> stored = new HashMap<>();
        try (Cursor c = db().rawQuery("SELECT _id, sentence_text FROM sentence, text_table WHERE text_table.rowid = _id AND language = 'eng'", null)) {
            while (c.moveToNext()) {
                stored.put(c.getInt(0), c.getString(1));
            }
        }
        // An exact match: old English row 6999 and both malformed lines are gone, and all 4000 new
        // rows are present.
        assertEquals(expected, stored);
        // Dropping old rows is limited to the imported language, so French row 8999 stays.
        assertEquals(1, count("sentence WHERE _id = 8999"));
        // The last reported progress is 100 percent.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void linksAudioAndTranscriptionExportsKeepOnlyWellFormedLines() throws IOException {
        TatoebaFileExtractor extractor = new TatoebaFileExtractor();
        extractor.uncompressAndInsertPhrases(callback, "eng", bzip2("1\teng\tA\n2\teng\tB\n3\teng\tC\n"));
        // Of four lines, "1 2" and "3 1" are kept; "1" has too few fields and "1 3 9" too many.
        extractor.uncompressAndInsertLinks(callback, "eng", "eng", bzip2("1\t2\n1\n1\t3\t9\n3\t1\n"));
        extractor.uncompressAndInsertAudios(callback, "eng", bzip2("1\tann\tCC BY 4.0\t\\N\n2\tbob\t\\N\t\\N\n3\tcid\t\tx\n4\tdan\n"));
        // The second line has no transcription text, so only the first is kept.
        extractor.uncompressAndInsertTranscriptions(callback, "eng", bzip2("1\teng\tLatn\tann\tA!\n2\teng\tLatn\tbob\n"));

        assertEquals(2, count("link WHERE (sentence = 1 AND translation = 2) OR (sentence = 3 AND translation = 1)"));
        assertEquals(2, count("link"));
        assertEquals(1, count("audio WHERE _id = 1 AND author = 'ann'"));
        assertEquals(1, count("audio"));
        assertEquals(1, count("transcription WHERE id = 1 AND script_name = 'Latn' AND username = 'ann' AND transcription_text = 'A!'"));
        assertEquals(1, count("transcription"));
    }

    /** Records each language's download states and errors, as the executor's callbacks get them. */
    private static class Recorder implements LanguageDownloaderExecutor.Callback {
        /**
         * Link downloads are recorded by the first word of their action, such as "eng-fra"; every
         * other step is recorded by its state name.
         */
        final Map<String, List<String>> states = new ConcurrentHashMap<>();
        final Set<String> errors = ConcurrentHashMap.newKeySet();

        public void onLanguageDownloadFinished(String language) {
        }

        public void onLanguageDownloadProgressChanged(String language, int percent) {
        }

        public void onError(String language, Exception exception) {
            errors.add(language);
        }

        public void onLastLanguageDownloadFinished() {
        }

        public void onStateChanged(String language, LanguageDownloader.State state, String action) {
            states.computeIfAbsent(language, l -> Collections.synchronizedList(new ArrayList<>()))
                    .add(state == LanguageDownloader.State.DOWNLOADING_LINKS ? action.split(" ")[0] : state.name());
        }
    }

    @Test
    public void newLanguagesFetchEveryLinkPairOnceWithInstalledOnes() {
        // English is installed before the recorder is attached, so the recorder sees only the two
        // new languages.
        installLanguages("eng");
        Recorder recorder = new Recorder();
        LanguageDownloaderExecutor.getInstance().addCallback(recorder);
        installLanguages("fra", "jpn");

        // The already-installed language starts no download steps of its own.
        assertFalse(recorder.states.containsKey("eng"));
        // Gathers link pair states per language; sizes holds how many pairs each new language
        // fetched.
        List<String> pairs = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        for (List<String> states : recorder.states.values()) {
            int before = pairs.size();
            for (String state : states) {
                if (state.contains("-")) {
                    pairs.add(state);
                }
            }
            sizes.add(pairs.size() - before);
        }
        Collections.sort(pairs);
        Collections.sort(sizes);
        // Each of the six directed pairs among the three languages is fetched exactly once.
        assertEquals(Arrays.asList("eng-fra", "eng-jpn", "fra-eng", "fra-jpn", "jpn-eng", "jpn-fra"), pairs);
        // One new language fetched 4 pairs and the other 2, so pairs between the new ones are
        // fetched by only one of them. Which language gets 4 is not fixed, hence the sort.
        assertEquals(Arrays.asList(2, 4), sizes);
        // Expects 36 link rows covering 6 distinct ordered language pairs.
        assertEquals(36, count("link"));
        assertEquals(6, count("(SELECT DISTINCT s.language, t.language FROM link, sentence s, sentence t "
                + "WHERE s._id = sentence AND t._id = translation)"));
    }

    @Test
    public void stepsRunInOrderAndMissingLanguageEndsInErrorWhileOthersFinish() {
        Recorder recorder = new Recorder();
        LanguageDownloaderExecutor.getInstance().addCallback(recorder);
        // German fails at its first step while Japanese goes through all of them.
        installLanguages("jpn", "deu");

        LanguageDownloaderExecutor executor = LanguageDownloaderExecutor.getInstance();
        assertEquals(LanguageDownloaderExecutor.State.FINISHED, executor.getState("jpn"));
        assertEquals(LanguageDownloaderExecutor.State.ERROR, executor.getState("deu"));
        assertEquals(Collections.singleton("deu"), recorder.errors);
        // German stops after DOWNLOADING_SENTENCES, the error ending its steps.
        assertEquals(Arrays.asList("DOWNLOADING_SENTENCES"), recorder.states.get("deu"));
        String jpn = String.join(",", recorder.states.get("jpn"));
        // Any link pair states, each followed by its database update, sit between sentences and
        // audios; the pattern also allows none, since no other language is installed.
        assertTrue(jpn, jpn.matches("DOWNLOADING_SENTENCES,DOWNLOADING_IMAGE,UPDATING_SENTENCES_DATABASE,"
                + "([a-z]+-[a-z]+,UPDATING_LINKS_DATABASE,)*"
                + "DOWNLOADING_AUDIOS,UPDATING_AUDIOS_DATABASE,DOWNLOADING_TRANSCRIPTIONS,UPDATING_TRANSCRIPTIONS_DATABASE,FINISHED"));

        // A failed language is not added to the available ones.
        assertEquals(Collections.singleton("jpn"), PreferencesHelper.getAvailableLanguages());
        // Japanese gets a stored flag image; German, which failed, falls back to the unknown flag.
        assertTrue(PreferencesHelper.getLanguageFlagImage("jpn").contains("#e91e63"));
        assertEquals(PreferencesHelper.UNKNOWN_FLAG, PreferencesHelper.getLanguageFlagImage("deu"));
        assertTrue(PreferencesHelper.languageHasTranscriptions("jpn"));
        assertEquals(6, count("sentence WHERE language = 'jpn'"));
        assertEquals(0, count("sentence WHERE language = 'deu'"));
        assertEquals(1, count("audio WHERE _id = 3001 AND author = 'kenji_koe'"));
        assertEquals(6, count("transcription WHERE script_name = 'Hrkt'"));

        Notification finished = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationConstants.NOTIFICATION_ID_LANGUAGE_DOWNLOADS_FINISHED);
        // With any failure, the finished notification says some languages could not be downloaded.
        assertEquals("Some languages could not be downloaded.", finished.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void sentencesThatFailToInsertLeaveTheLanguageOutAndTheDatabaseFree() throws IOException {
        // Serves an English export with a bad id and sends every other request on to the stand-in.
        int stub = StubServer.start();
        // Binds to loopback on a free port.
        HttpServer export = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        export.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // English sentences come back with one line whose id is not a number.
            if (path.endsWith("/eng_sentences.tsv.bz2")) {
                byte[] body = bzip2("1001\teng\tI love you.\nx\teng\tBad id.\n");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // Every other path is redirected with a 307 to the same path on the stub server.
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + stub + path);
                exchange.sendResponseHeaders(307, -1);
            }
            exchange.close();
        });
        export.start();
        // Routes the app's hosts to this server, so all requests pass through it first.
        StubRouting.install(export.getAddress().getPort());
        try {
            Recorder recorder = new Recorder();
            LanguageDownloaderExecutor.getInstance().addCallback(recorder);
            installLanguages("eng");
            // French installs after English has failed, showing that the failed insert left the
            // database usable.
            installLanguages("fra");
            assertEquals(Collections.singleton("eng"), recorder.errors);
            assertEquals(LanguageDownloaderExecutor.State.FINISHED, LanguageDownloaderExecutor.getInstance().getState("fra"));
            assertEquals(Collections.singleton("fra"), PreferencesHelper.getAvailableLanguages());
            assertEquals(6, count("sentence WHERE language = 'fra'"));
        } finally {
            // Stopped even when an assertion fails, so the server does not outlive the test.
            export.stop(0);
        }
    }

    @Test
    public void secondStartCommandKeepsOneWakeLock() {
        // Two start commands reach one service; after destroy neither the first nor the latest
        // wake lock may still be held.
        ServiceController<LanguageDownloaderService> service = Robolectric.buildService(LanguageDownloaderService.class).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        service.destroy();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}

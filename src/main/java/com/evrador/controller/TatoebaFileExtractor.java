/*
 * Decompresses a bzip2 Tatoeba export held in memory and writes its tab-separated lines through
 * one of four DAOs. The public methods only pick the DAO and language arguments. The shared
 * routine first decompresses once just to measure the size for progress reporting. It then
 * decompresses again in chunks, splits each chunk into lines and inserts each batch in its own
 * transaction. The fields lines, toContinue and progress carry state between these steps, so one
 * instance must not run two imports at once, and every row is stamped with VERSION, which is then
 * passed to the DAO's delete.
 */
package com.evrador.controller;

import com.evrador.database.AudioDAO;
import com.evrador.database.DAOBase;
import com.evrador.database.LinkDAO;
import com.evrador.database.SentenceDAO;
import com.evrador.database.TranscriptionDAO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class TatoebaFileExtractor {

    /**
     * Reading stops at the first 2048-byte chunk that brings the buffer to this size or beyond, so
     * a batch exceeds it by at most 2047 bytes plus whatever leftover was already larger.
     */
    private static final int MAX_BUFFER_SIZE = 50000;

    /**
     * The first byte of "\n" in the platform charset; lines are split on this single byte.
     */
    private static final byte NEW_LINE_BYTE = "\n".getBytes()[0];

    /**
     * Taken once when the class loads: the millisecond clock truncated to int, so it may be
     * negative; every row written in this process carries it.
     */
    private static final int VERSION = (int) System.currentTimeMillis();
    /**
     * Lines waiting for insertion; insertInDatabase removes each one it handles.
     */
    private List<String> lines;
    /**
     * Set by continueDecompression: true after a read stopped on size, false once end of stream
     * was reached.
     */
    private boolean toContinue = false;
    /**
     * Decompressed bytes read so far in the second pass, compared with maxProgress for the
     * percentage.
     */
    private int progress = 0;

    public void uncompressAndInsertPhrases(LanguageDownloader.Callback callback, String lang,
                                           byte[] result) throws IOException {
        uncompressAndInsertElements(callback, new SentenceDAO(lang), lang, null, result);
    }

    public void uncompressAndInsertLinks(LanguageDownloader.Callback callback, String from, String to,
                                         byte[] result) throws IOException {
        uncompressAndInsertElements(callback, new LinkDAO(), from, to, result);
    }

    public void uncompressAndInsertAudios(LanguageDownloader.Callback callback, String lang,
                                          byte[] result) throws IOException {
        uncompressAndInsertElements(callback, new AudioDAO(), lang, null, result);
    }

    public void uncompressAndInsertTranscriptions(LanguageDownloader.Callback callback, String lang,
                                                  byte[] result) throws IOException {
        uncompressAndInsertElements(callback, new TranscriptionDAO(), lang, null, result);
    }

    private void uncompressAndInsertElements(LanguageDownloader.Callback callback, DAOBase dao,
                                             String from, String to, byte[] result) throws IOException {
        // Reset on each call so state from an earlier import does not carry over.
        toContinue = true;
        lines = new ArrayList<>();
        int maxProgress = 0;
        progress = 0;

        // The DAO stays open for every batch and for the delete, and is closed after both, or when
        // a step throws.
        dao.openWrite();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(result);
            BZip2CompressorInputStream bzis = new BZip2CompressorInputStream(bais);

            // Retrieve the file decompressed size
            while (true) {
                // skip returns how many decompressed bytes it passed, so summing until it returns
                // 0 gives the full size; a 230000-byte file returns 230000 and then 0.
                long skip = bzis.skip(100000000);
                if (skip <= 0) {
                    break;
                }
                maxProgress += skip;
            }

            // The first stream was used up by the size pass, so a fresh one is built from the same
            // bytes.
            bais = new ByteArrayInputStream(result);
            bzis = new BZip2CompressorInputStream(bais);
            byte[] stock;
            byte[] nextStock = null;

            // Parse the decompressed file
            while (toContinue) {
                // Percentage before this batch, e.g. 50000 of 200000 bytes gives 25; for an empty
                // file 0/0 is NaN, which the int cast turns into 0.
                callback.onLanguageDownloadProgressChanged((int) (progress * 100f / maxProgress));
                stock = continueDecompression(bzis, nextStock);
                // The bytes after the last newline come back and are prepended to the next chunk,
                // so a line cut by a chunk boundary is inserted whole.
                nextStock = extractLines(stock);
                insertInDatabase(dao);
            }
            // At end of stream the last leftover is a line without a trailing newline; if the file
            // ended with a newline it is empty, splits into one field and every branch skips it.
            lines.add(new String(nextStock));
            insertInDatabase(dao);

            // Runs only after every batch has been inserted; the link DAO also receives the target
            // language.
            if (dao instanceof SentenceDAO) {
                ((SentenceDAO) dao).delete(from, VERSION);
            } else if (dao instanceof LinkDAO) {
                ((LinkDAO) dao).delete(from, to, VERSION);
            } else if (dao instanceof AudioDAO) {
                ((AudioDAO) dao).delete(from, VERSION);
            } else if (dao instanceof TranscriptionDAO) {
                ((TranscriptionDAO) dao).delete(from, VERSION);
            }
        } finally {
            dao.close();
        }

        // Reported only when the inserts and the delete finished without throwing.
        callback.onLanguageDownloadProgressChanged(100);
    }

    /**
     * Returns the previous leftover followed by newly decompressed bytes, updating progress and
     * toContinue as it reads.
     */
    private byte[] continueDecompression(BZip2CompressorInputStream bzis, byte[] stock)
            throws IOException {
        // We extract the next N octets, after the leftover of the previous chunk
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (stock != null) {
            baos.write(stock, 0, stock.length);
        }
        int numRead;
        byte[] buf = new byte[2048];
        // Assumed finished until the buffer fills, which shows more data may remain.
        toContinue = false;
        while ((numRead = bzis.read(buf)) >= 0) {
            baos.write(buf, 0, numRead);
            progress += numRead;
            if (baos.size() < MAX_BUFFER_SIZE) {
                continue;
            }
            toContinue = true;
            break;
        }
        return baos.toByteArray();
    }

    private byte[] extractLines(byte[] stock) {
        // We assemble the stock in as many lines as it can
        int from = -1;
        int to;
        // from holds the index of the previous newline, starting at -1; for "ab\ncd" the newline
        // at 2 yields "ab" (length 2-(-1)-1), from becomes 2 and the returned rest is "cd".
        for (int i = 0; i < stock.length; i++) {
            if (stock[i] != NEW_LINE_BYTE) {
                continue;
            }
            to = i;
            byte[] ba = new byte[to - from - 1];
            System.arraycopy(stock, from + 1, ba, 0, to - from - 1);
            // Decoded with the platform default charset.
            lines.add(new String(ba));
            from = to;
        }
        // With no newline in the chunk, from stays -1 and the whole chunk is returned as leftover.
        byte[] r = new byte[stock.length - from - 1];
        System.arraycopy(stock, from + 1, r, 0, stock.length - from - 1);
        return r;
    }

    /**
     * Each batch runs in its own transaction. A line with the wrong field count is skipped. A
     * non-numeric id makes parseInt throw NumberFormatException; the transaction still ends,
     * keeping the lines inserted before it.
     */
    private void insertInDatabase(DAOBase dao) {
        Iterator<String> itLine = lines.iterator();
        String[] sa;
        dao.startInsertTransaction();
        try {
            while (itLine.hasNext()) {
                // split drops trailing empty fields, so a row ending in empty columns yields fewer
                // fields than it has tabs.
                sa = itLine.next().split("\t");
                if (dao instanceof SentenceDAO) {
                    if (sa.length == 3) {
                        int id = Integer.parseInt(sa[0]);
                        String lang = sa[1];
                        String text = sa[2];
                        ((SentenceDAO) dao).insertOrUpdate(id, VERSION, lang, text);
                    }
                } else if (dao instanceof LinkDAO) {
                    if (sa.length == 2) {
                        int originalId = Integer.parseInt(sa[0]);
                        int translationId = Integer.parseInt(sa[1]);
                        ((LinkDAO) dao).insertOrUpdate(VERSION, originalId, translationId);
                    }
                } else if (dao instanceof AudioDAO) {
                    if (sa.length >= 3) {
                        int id = Integer.parseInt(sa[0]);
                        String webUrl = sa[1];
                        String license = sa[2];
                        // Audio rows are skipped unless the license is non-empty and not the
                        // literal \N.
                        if (!"".equals(license) && !"\\N".equals(license)) {
                            ((AudioDAO) dao).insertOrUpdate(id, VERSION, webUrl);
                        }
                    }
                } else if (dao instanceof TranscriptionDAO) {
                    if (sa.length >= 5) {
                        int id = Integer.parseInt(sa[0]);
                        // Field 1 is not read.
                        String script = sa[2];
                        String transcription = sa[3];
                        String html = sa[4];
                        ((TranscriptionDAO) dao).insertOrUpdate(id, VERSION, script, transcription, html);
                    }
                }
                // Removing handled lines leaves the list empty for the next batch; a line whose
                // parse throws stays in it.
                itLine.remove();
            }
        } finally {
            dao.endInsertTransaction();
        }
    }
}

/*
 * Downloads one language's export files and loads them into the local database as a chain of
 * steps. nextStep reads currentState, which names the step last started, and begins the following
 * one. FileDownloader callbacks re-enter nextStep when a file arrives or fails. Downloaded bytes
 * wait in downloadedFiles, keyed by file kind, until the matching insert step reads them. The
 * order is sentences, flag image, sentence insert, one download and insert per requested link
 * pair, audios, then transcriptions. Only a failed sentences download or sentence insert stops the
 * chain. Image, link, audio and transcription failures are skipped, and state and progress go to
 * Callback.
 */
package com.evrador.controller;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LanguageDownloader extends Thread implements FileDownloader.Callback {
    
    /**
     * In these templates each $1 becomes a language code; $2, used only by the links file, becomes
     * the second language of a pair.
     */
    private static final String SENTENCES_FILE_URL      = "https://downloads.tatoeba.org/exports/per_language/$1/$1_sentences.tsv.bz2";
    private static final String LINKS_FILE_URL          = "https://downloads.tatoeba.org/exports/per_language/$1/$1-$2_links.tsv.bz2";
    private static final String AUDIOS_FILE_URL         = "https://downloads.tatoeba.org/exports/per_language/$1/$1_sentences_with_audio.tsv.bz2";
    private static final String TRANSCRIPTIONS_FILE_URL = "https://downloads.tatoeba.org/exports/per_language/$1/$1_transcriptions.tsv.bz2";
    private static final String IMAGE_FILE_URL          = "https://tatoeba.org/img/flags/$1.svg";
    
    /**
     * nextStep maps each state to the step that follows it. FINISHED and ERROR fall to its default
     * branch, so a late download callback cannot restart the chain.
     */
    public enum State {
        STARTING, DOWNLOADING_SENTENCES, DOWNLOADING_IMAGE,
        UPDATING_SENTENCES_DATABASE, DOWNLOADING_LINKS, UPDATING_LINKS_DATABASE,
        DOWNLOADING_AUDIOS, UPDATING_AUDIOS_DATABASE, DOWNLOADING_TRANSCRIPTIONS,
        UPDATING_TRANSCRIPTIONS_DATABASE, FINISHED, ERROR
    }
    
    public interface Callback {
        void onLanguageDownloadProgressChanged(int progress);
        void onLanguageDownloadError(Exception exception);
        void onLanguageDownloadFinished();
        void onStateChanged(State state, String params);
    }
    
    private enum DownloadedFile {SENTENCES, LINKS, AUDIOS, TRANSCRIPTIONS}
    
    /**
     * Set in the constructor, so requestUpdateCallback replays the state of the most recently
     * created downloader, whether or not it has been started.
     */
    private static LanguageDownloader lastInstance;
    
    private final Callback callback;
    private final String language;
    /**
     * Same set object the caller passed in; one pair is removed per link step until it is empty.
     */
    private final Set<Pair<String, String>> linksToDownload;
    /**
     * Pair currently being downloaded, read again by addLinksToDatabase once its file has arrived.
     */
    private Pair<String, String> link;
    
    private final Map<DownloadedFile, ByteArrayOutputStream> downloadedFiles;
    
    private State currentState;
    /**
     * Label sent with the state, such as the language code or a pair label like "fr-en (+1)".
     */
    private String currentParams;
    
    
    public LanguageDownloader(Callback callback,
                              String language,
                              Set<Pair<String, String>> linksToDownload) {
        this.callback = callback;
        this.language = language;
        this.linksToDownload = linksToDownload;
        this.currentState = State.STARTING;
        this.downloadedFiles = new HashMap<DownloadedFile, ByteArrayOutputStream>();
        lastInstance = this;
    }
    
    @Override
    public void run() {
        // Only the first download starts here; every later step is driven from the FileDownloader
        // callbacks.
        nextStep();
    }
    
    private void nextStep() {
        switch (currentState) {
            case STARTING: {
                downloadSentences();
            } break;
            case DOWNLOADING_SENTENCES: {
                downloadImage();
            } break;
            case DOWNLOADING_IMAGE: {
                addSentencesToDatabase();
            } break;
            // Shared branch forms the link loop: after the sentence insert and after each link
            // insert it fetches another pair until the set is empty. With two pairs requested,
            // this runs two link rounds before moving on to audios.
            case UPDATING_SENTENCES_DATABASE:
            case UPDATING_LINKS_DATABASE: {
                if (linksToDownload.isEmpty()) {
                    downloadAudios();
                } else {
                    downloadNextLinks();
                }
            } break;
            case DOWNLOADING_LINKS: {
                addLinksToDatabase();
            } break;
            case DOWNLOADING_AUDIOS: {
                addAudiosToDatabase();
            } break;
            case UPDATING_AUDIOS_DATABASE: {
                downloadTranscriptions();
            } break;
            case DOWNLOADING_TRANSCRIPTIONS: {
                addTranscriptionsToDatabase();
            } break;
            case UPDATING_TRANSCRIPTIONS_DATABASE: {
                // State becomes FINISHED before the finished callback, so a state replay from
                // inside that callback already reports FINISHED.
                setState(State.FINISHED, "");
                callback.onLanguageDownloadFinished();
            } break;
            default: {
            }
        }
    }
    
    public static void requestUpdateCallback() {
        if (lastInstance != null) {
            lastInstance.updateCallback();
        }
    }
    
    private void updateCallback() {
        callback.onStateChanged(currentState, currentParams);
    }
    
    private void downloadSentences() {
        setState(State.DOWNLOADING_SENTENCES, language);
        FileDownloader downloader = new FileDownloader(this, SENTENCES_FILE_URL.replace("$1", language));
        downloader.start();
    }
    
    private void downloadImage() {
        setState(State.DOWNLOADING_IMAGE, language);
        FileDownloader downloader = new FileDownloader(this, IMAGE_FILE_URL.replace("$1", language));
        downloader.start();
    }
    
    private void downloadNextLinks() {
        Iterator<Pair<String, String>> iterator = linksToDownload.iterator();
        // Takes whichever pair the set's iterator yields first, so pairs are processed in the
        // set's iteration order.
        link = iterator.next();
        // The count is taken before removal, so with two pairs left the label reads "(+1)";
        // addLinksToDatabase uses the size after removal and shows the same number.
        setState(State.DOWNLOADING_LINKS, link.first + "-" + link.second + " (+" + (linksToDownload.size() - 1) + ")");
        // The pair is removed before its download starts, so a failed pair is not tried again.
        iterator.remove();
        FileDownloader downloader = new FileDownloader(this,
                LINKS_FILE_URL.replace("$1", link.first).replace("$2", link.second));
        downloader.start();
    }
    
    private void downloadAudios() {
        setState(State.DOWNLOADING_AUDIOS, language);
        FileDownloader downloader = new FileDownloader(this, AUDIOS_FILE_URL.replace("$1", language));
        downloader.start();
    }
    
    private void downloadTranscriptions() {
        setState(State.DOWNLOADING_TRANSCRIPTIONS, language);
        FileDownloader downloader = new FileDownloader(this, TRANSCRIPTIONS_FILE_URL.replace("$1", language));
        downloader.start();
    }
    
    private void addSentencesToDatabase() {
        setState(State.UPDATING_SENTENCES_DATABASE, language);
        
        try {
            ByteArrayOutputStream outputStream = downloadedFiles.get(DownloadedFile.SENTENCES);
            if (outputStream != null) {
                new TatoebaFileExtractor().uncompressAndInsertPhrases(callback, language, outputStream.toByteArray());
            } else {
                // Missing sentence bytes are thrown so they take the same error path as a failed
                // insert.
                throw new NullPointerException();
            }
        } catch (Exception e) {
            setState(State.ERROR, "");
            callback.onLanguageDownloadError(e);
            return;
        }
        // The language is registered as available only after its sentences were inserted without
        // an exception.
        PreferencesHelper.addAvailableLanguage(language);
        nextStep();
    }
    
    private void addLinksToDatabase() {
        setState(State.UPDATING_LINKS_DATABASE, link.first + "-" + link.second + " (+" + linksToDownload.size() + ")");
        
        // A failed link download removes this entry, so a previous pair's bytes are never inserted
        // under the current pair.
        ByteArrayOutputStream outputStream = downloadedFiles.get(DownloadedFile.LINKS);
        
        if (outputStream != null) {
            try {
                new TatoebaFileExtractor().uncompressAndInsertLinks(callback, link.first, link.second, outputStream.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        nextStep();
    }
    
    private void addAudiosToDatabase() {
        setState(State.UPDATING_AUDIOS_DATABASE, language);
        
        try {
            ByteArrayOutputStream outputStream = downloadedFiles.get(DownloadedFile.AUDIOS);
            // A missing or failed audio file is skipped silently and the chain continues to
            // transcriptions.
            if (outputStream != null) {
                new TatoebaFileExtractor().uncompressAndInsertAudios(callback, language, outputStream.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        nextStep();
    }
    
    private void addTranscriptionsToDatabase() {
        setState(State.UPDATING_TRANSCRIPTIONS_DATABASE, language);
        
        try {
            ByteArrayOutputStream outputStream = downloadedFiles.get(DownloadedFile.TRANSCRIPTIONS);
            if (outputStream != null) {
                // Recorded only when a transcriptions file was actually downloaded and inserted.
                new TatoebaFileExtractor().uncompressAndInsertTranscriptions(callback, language, outputStream.toByteArray());
                PreferencesHelper.addLanguageWithTranscriptions(language);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        nextStep();
    }
    
    @Override
    public void onFileDownloadProgressChanged(int progress) {
        // Progress of whichever file is downloading is passed on unchanged.
        callback.onLanguageDownloadProgressChanged(progress);
    }
    
    @Override
    public void onFileDownloadFinished(ByteArrayOutputStream outputStream) {
        // The downloader does not say which file finished, so the current state decides where its
        // bytes are stored.
        switch (currentState) {
            case DOWNLOADING_SENTENCES: {
                downloadedFiles.put(DownloadedFile.SENTENCES, outputStream);
                nextStep();
            } break;
            case DOWNLOADING_IMAGE: {
                // Flag bytes are decoded with the platform default charset and stored as text for
                // this language instead of in downloadedFiles.
                String stringResult = new String(outputStream.toByteArray());
                PreferencesHelper.setLanguageFlagImage(language, stringResult);
                nextStep();
            } break;
            case DOWNLOADING_LINKS: {
                downloadedFiles.put(DownloadedFile.LINKS, outputStream);
                nextStep();
            } break;
            case DOWNLOADING_AUDIOS: {
                downloadedFiles.put(DownloadedFile.AUDIOS, outputStream);
                nextStep();
            } break;
            case DOWNLOADING_TRANSCRIPTIONS: {
                downloadedFiles.put(DownloadedFile.TRANSCRIPTIONS, outputStream);
                nextStep();
            } break;
            default: {
                nextStep();
            }
        }
    }
    
    @Override
    public void onFileDownloadError(Exception exception) {
        switch (currentState) {
            // The flag image is optional; a failed download goes straight on to the sentence
            // insert.
            case DOWNLOADING_IMAGE:
                nextStep();
                break;
            case DOWNLOADING_SENTENCES:
                // Neither nextStep nor setState is called here, so the chain halts and
                // currentState stays DOWNLOADING_SENTENCES.
                callback.onLanguageDownloadError(exception);
                break;
            case DOWNLOADING_LINKS:
                downloadedFiles.remove(DownloadedFile.LINKS);
                nextStep();
                break;
            case DOWNLOADING_AUDIOS:
                downloadedFiles.remove(DownloadedFile.AUDIOS);
                nextStep();
                break;
            case DOWNLOADING_TRANSCRIPTIONS:
                downloadedFiles.remove(DownloadedFile.TRANSCRIPTIONS);
                nextStep();
                break;
            default:
                nextStep();
                break;
        }
        
    }
    
    private void setState(State state, String params) {
        this.currentState = state;
        this.currentParams = params;
        // Each change is both reported at once and kept in the fields, so updateCallback can
        // resend it later.
        callback.onStateChanged(state, params);
    }
    
}

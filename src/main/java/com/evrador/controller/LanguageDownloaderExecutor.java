/*
 * Queues language downloads and runs them one at a time through LanguageDownloaderService.
 * download() marks requested languages PENDING, adds every ordered pair of involved languages to
 * the set of links still to fetch, and starts the service when idle. The service then calls
 * startDownload(), which takes the next language, hands it the pairs that contain it, and gives it
 * a LanguageDownloader. Each finish or error callback records the result and calls startDownload()
 * again, until nothing is left and the service is stopped. Progress and state events go to every
 * registered Callback, tagged with the active language.
 */
package com.evrador.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import com.privetia.app.StaticApplication;
import com.privetia.utils.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LanguageDownloaderExecutor implements LanguageDownloader.Callback {

    /**
     * Created on the first getInstance call; the constructor is private, so callers share this one
     * object.
     */
    private static LanguageDownloaderExecutor instance = null;
    /**
     * Status of each language requested since the last clearList; entries stay after finishing so
     * getState and hasErrors can still report FINISHED or ERROR.
     */
    private final Map<String, State> toDownload = new HashMap<>();
    /**
     * Ordered language pairs still waiting; startDownload removes each pair when it hands it to a
     * downloader, so the next downloader does not get it again unless download() re-adds it.
     */
    private final Set<Pair<String, String>> linksToDownload = new HashSet<>();
    /**
     * Iteration is also wrapped in synchronized(callbacks), because the iterator of a
     * synchronizedSet is not locked by itself.
     */
    private final Set<Callback> callbacks = Collections.synchronizedSet(new HashSet<>());
    /**
     * Language being processed, or null when idle; a non-null value makes download() skip starting
     * the service.
     */
    private String downloading = null;

    private LanguageDownloaderExecutor() {
    }

    public static LanguageDownloaderExecutor getInstance() {
        if (instance == null) {
            instance = new LanguageDownloaderExecutor();
        }
        return instance;
    }

    public void addCallback(Callback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public void requestUpdate() {
        LanguageDownloader.requestUpdateCallback();
    }

    /**
     * True while a language is active or pending; FINISHED and ERROR entries do not count.
     */
    public boolean isWorking() {
        return !getToDownloadList().isEmpty();
    }

    /**
     * Drops every status, pending ones included, but leaves linksToDownload as it is.
     */
    public void clearList() {
        toDownload.clear();
    }

    public boolean hasErrors() {
        for (State state : toDownload.values()) {
            if (State.ERROR.equals(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The active language comes first, then PENDING ones in HashMap order, so pending languages do
     * not come back in request order; startDownload takes the first entry.
     */
    public List<String> getToDownloadList() {
        List<String> list = new ArrayList<>();
        if (downloading != null) {
            list.add(downloading);
        }
        for (Map.Entry<String, State> entry : toDownload.entrySet()) {
            if (State.PENDING.equals(entry.getValue())) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    public List<String> getFullList() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, State> entry : toDownload.entrySet()) {
            list.add(entry.getKey());
        }
        return list;
    }

    public void download(Set<String> languagesToDownload) {
        // Example: requesting {fr} while de is active and en is installed gives {fr, de, en} and
        // six ordered pairs; Pair compares both members, so pairs already queued are not added
        // twice.
        Set<String> languages = new HashSet<>(languagesToDownload);
        if (downloading != null) {
            languages.add(downloading);
        }
        // Installed languages join so that new languages get links to them too.
        Set<String> availableLanguages = PreferencesHelper.getAvailableLanguages();
        languages.addAll(availableLanguages);

        for (String a : languages) {
            for (String b : languages) {
                if (!a.equals(b)) {
                    this.linksToDownload.add(new Pair<>(a, b));
                }
            }
        }

        // Only the requested languages become PENDING; the active and installed ones only
        // contribute pairs.
        for (String language : languagesToDownload) {
            this.toDownload.put(language, State.PENDING);
        }
        // When a download is running, its finish or error callback calls startDownload and picks
        // up the new PENDING entries.
        if (downloading == null) {
            // Start a new download
            Context context = StaticApplication.getApplication();
            Intent service = new Intent(context, LanguageDownloaderService.class);
            // From Android O the service must be started as a foreground service;
            // LanguageDownloaderService calls startForeground in onCreate for this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        }
    }

    /**
     * Called on each service start command and after each finish or error; it either starts one
     * language or ends the run.
     */
    protected void startDownload() {
        List<String> toDownloadList = getToDownloadList();
        if (toDownloadList.isEmpty()) {
            synchronized (callbacks) {
                for (Callback callback : callbacks) {
                    callback.onLastLanguageDownloadFinished();
                }
            }
            Context context = StaticApplication.getApplication();
            Intent service = new Intent(context, LanguageDownloaderService.class);
            // Stopping the service removes its foreground notification and lets its onDestroy
            // release the wake lock.
            context.stopService(service);
        } else {
            String language = toDownloadList.iterator().next();
            downloading = language;
            // Once a language is marked DOWNLOADING it no longer counts as pending, so the next
            // call moves on to another language.
            this.toDownload.put(language, State.DOWNLOADING);
            // Take out all links where either of languages is this one
            Set<Pair<String, String>> toDownloadLinks = new HashSet<>();
            Iterator<Pair<String, String>> linksToDownloadIterator = linksToDownload.iterator();
            while (linksToDownloadIterator.hasNext()) {
                Pair<String, String> link = linksToDownloadIterator.next();
                // Example: for language fr, the four pairs that contain fr are taken, and (de,en)
                // and (en,de) stay for later.
                if (language.equals(link.first) || language.equals(link.second)) {
                    toDownloadLinks.add(link);
                    linksToDownloadIterator.remove();
                }
            }
            LanguageDownloader languageDownloader = new LanguageDownloader(this, language, toDownloadLinks);
            languageDownloader.start();
        }
    }

    @Override
    public void onStateChanged(LanguageDownloader.State state, String action) {
        synchronized (callbacks) {
            for (Callback callback : callbacks) {
                callback.onStateChanged(downloading, state, action);
            }
        }
    }

    @Override
    public void onLanguageDownloadProgressChanged(int percent) {
        synchronized (callbacks) {
            for (Callback callback : callbacks) {
                callback.onLanguageDownloadProgressChanged(downloading, percent);
            }
        }
    }

    @Override
    public void onLanguageDownloadFinished() {
        // The name is saved before downloading is cleared, so the callbacks still receive it.
        String language = downloading;
        toDownload.put(downloading, State.FINISHED);
        downloading = null;
        synchronized (callbacks) {
            for (Callback callback : callbacks) {
                callback.onLanguageDownloadFinished(language);
            }
        }
        startDownload();
    }

    @Override
    public void onLanguageDownloadError(Exception error) {
        L.e("Language download error", error);
        // On this path the callbacks run before downloading is cleared, so onError receives the
        // failing language.
        toDownload.put(downloading, State.ERROR);
        synchronized (callbacks) {
            for (Callback callback : callbacks) {
                callback.onError(downloading, error);
            }
        }
        downloading = null;
        startDownload();
    }

    /**
     * Null for a language never requested or one dropped by clearList.
     */
    public State getState(String language) {
        return toDownload.get(language);
    }

    public interface Callback {
        void onLanguageDownloadFinished(String language);

        void onLanguageDownloadProgressChanged(String language, int percent);

        void onError(String language, Exception exception);

        void onLastLanguageDownloadFinished();

        void onStateChanged(String language, LanguageDownloader.State state, String action);
    }

    public enum State {
        PENDING, DOWNLOADING, FINISHED, ERROR
    }
}

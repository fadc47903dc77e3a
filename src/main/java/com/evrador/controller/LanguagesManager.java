/*
 * Manages the language catalogue: fetching the list of downloadable languages, tracking the user's
 * selection, starting downloads, removing installed languages and rendering flag images.
 * FileDownloader fetches an HTML directory index with this class as its callback. The callback
 * pulls folder names out of the page and caches them for getExistingLanguages and searchLanguages.
 * The selected languages go to LanguageDownloaderExecutor as ISO codes. Removals run on background
 * threads one at a time, queued under the instance lock with the busy flag.
 */
package com.evrador.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.text.style.ImageSpan;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.evrador.R;
import com.evrador.database.AudioDAO;
import com.evrador.database.LinkDAO;
import com.evrador.database.SentenceDAO;
import com.evrador.database.TranscriptionDAO;
import com.evrador.model.Language;
import com.privetia.app.StaticApplication;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanguagesManager implements FileDownloader.Callback {

    private static final String LANGUAGES_LIST_URL = "https://downloads.tatoeba.org/exports/per_language/";
    private static LanguagesManager instance = null;
    /**
     * Removal threads waiting to run, started first-in first-out as each running one ends.
     */
    private final List<Thread> removeTasks = new ArrayList<>();
    /**
     * Only the latest requester gets list progress and results.
     */
    private LanguagesDownloadCallback languagesDownloadCallback;
    /**
     * Null until a download yields at least one language; an empty result never replaces it.
     */
    private List<Language> existingLanguages;
    /**
     * Null until clearLanguagesToDownload is first called, and the selection methods below rely on
     * that.
     */
    private List<Language> languagesToDownload;
    /**
     * True while a removal thread runs; guarded by synchronized(this) together with removeTasks.
     */
    private boolean busy = false;

    private LanguagesManager() {

    }

    public static LanguagesManager getInstance() {
        if (instance == null) {
            instance = new LanguagesManager();
        }
        return instance;
    }

    /**
     * Goes to the network only when nothing is cached; otherwise it answers at once on the
     * caller's thread.
     */
    public void getExistingLanguages(LanguagesDownloadCallback languagesDownloadCallback) {
        if (existingLanguages == null || existingLanguages.isEmpty()) {
            downloadLanguagesList(languagesDownloadCallback);
        } else {
            languagesDownloadCallback.onLanguagesListDownloadFinished(existingLanguages);
        }
    }

    public List<Language> getAvailableLanguages() {
        Set<String> languageISOs = PreferencesHelper.getAvailableLanguages();
        List<Language> ret = new ArrayList<>();
        for (String languageISO : languageISOs) {
            ret.add(new Language(languageISO));
        }
        return ret;
    }

    /**
     * Example: removing a and then b while a's thread runs queues b; a starts b when it ends, and
     * b sets busy back to false when it ends with the queue empty.
     */
    public void removeLanguage(String language) {
        Thread removeTask = new Thread(() -> {
            // Preferences are cleared first, so the language drops out of getAvailableLanguages
            // before its rows are deleted.
            PreferencesHelper.removeAvailableLanguage(language);
            PreferencesHelper.removeLanguageFlagImage(language);
            PreferencesHelper.removeLanguageWithTranscriptions(language);

            LinkDAO linkDAO = new LinkDAO();
            linkDAO.openWrite();
            linkDAO.delete(language);
            linkDAO.close();

            AudioDAO audioDAO = new AudioDAO();
            audioDAO.openWrite();
            audioDAO.delete(language);
            audioDAO.close();

            TranscriptionDAO transcriptionDAO = new TranscriptionDAO();
            transcriptionDAO.openWrite();
            transcriptionDAO.delete(language);
            transcriptionDAO.close();

            // Last: the audio and transcription deletes find their rows through the sentences.
            SentenceDAO sentenceDAO = new SentenceDAO(language);
            sentenceDAO.openWrite();
            sentenceDAO.delete(language);
            sentenceDAO.close();

            StaticApplication.toast(R.string.language_removed);
            // Inside the lambda, this is the LanguagesManager, so the task uses the same lock as
            // the queuing code below.
            synchronized (this) {
                if (removeTasks.isEmpty()) {
                    busy = false;
                } else {
                    Thread nextRemoveTask = removeTasks.get(0);
                    removeTasks.remove(0);
                    nextRemoveTask.start();
                }
            }
        });
        synchronized (this) {
            if (busy) {
                removeTasks.add(removeTask);
            } else {
                busy = true;
                removeTask.start();
            }
        }
    }

    /**
     * Returns null only when both the stored flag and the fallback fail to parse.
     */
    public Drawable getFlagDrawable(String language, int size) {
        String svg = PreferencesHelper.getLanguageFlagImage(language);
        try {
            return getDrawableFromSvg(svg, size);
        } catch (SVGParseException e) {
            e.printStackTrace();
            // Fallback document of fixed 30 by 20 size with an embedded image, used when the
            // stored flag cannot be parsed.
            svg = "<?xml version=\"1.0\"?>\n" +
                    "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"30\" height=\"20\">" +
                    "<image xlink:href=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAB4AAAAUCAAAAAC/wNIYAAAAQUlEQVQoz2P4jw/cYRgi0ksDA6bilt7mduWD22zcuj///+/dic/umER8TuvwxevyffvxSjfV4pX+/XMIRckdvAAAXZhFcJw89m8AAAAASUVORK5CYII=\" width=\"30\" height=\"20\"/>" +
                    "</svg>\n";
            try {
                return getDrawableFromSvg(svg, size);
            } catch (SVGParseException e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Draws the flag into a bitmap of the drawable's intrinsic size and wraps it in a span aligned
     * to the text baseline.
     */
    public ImageSpan getFlagImageSpan(Context context, String language, int size) {
        Drawable flagDrawable = getFlagDrawable(language, size);
        Bitmap bitmap = Bitmap.createBitmap(
                flagDrawable.getIntrinsicWidth(),
                flagDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bitmap);
        flagDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        flagDrawable.draw(canvas);

        return new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE);
    }

    private Drawable getDrawableFromSvg(String svg, int size) throws SVGParseException {
        SVG svgDocument = SVG.getFromString(svg);

        float aspectRatio = svgDocument.getDocumentAspectRatio();
        // Example: a 3:2 flag with size 20 gives aspectRatio 1.5 and w 30, so it renders at 30 by
        // 20.
        int w = (int) (aspectRatio * size);

        // Without a viewBox, changing the document size would not scale the drawing; a viewBox
        // from the original size lets it scale to w by size.
        if (svgDocument.getDocumentViewBox() == null) {
            svgDocument.setDocumentViewBox(0, 0, svgDocument.getDocumentWidth(), svgDocument.getDocumentHeight());
        }
        svgDocument.setDocumentWidth(w);
        svgDocument.setDocumentHeight(size);

        return new PictureDrawable(svgDocument.renderToPicture(w, size));
    }

    private void downloadLanguagesList(LanguagesDownloadCallback languagesDownloadCallback) {
        this.languagesDownloadCallback = languagesDownloadCallback;
        FileDownloader fileDownloader = new FileDownloader(this, LANGUAGES_LIST_URL);
        fileDownloader.start();
    }

    public List<Language> searchLanguages(String text) {
        // Null or empty text returns the cached list itself; otherwise a language matches if its
        // ISO code or display name contains the text, ignoring case.
        if (text == null || text.equals("")) {
            return existingLanguages;
        }
        List<Language> ret = new ArrayList<>();
        for (Language language : existingLanguages) {
            if (!StringUtils.containsIgnoreCase(language.getIsoCode(), text) &&
                    !StringUtils.containsIgnoreCase(language.getDisplayLanguage(), text)) {
                continue;
            }
            ret.add(language);
        }
        return ret;
    }

    public void clearLanguagesToDownload() {
        languagesToDownload = new ArrayList<>();
    }

    public List<Language> getLanguagesToDownload() {
        return languagesToDownload;
    }

    public boolean isToDownload(Language language) {
        return languagesToDownload.contains(language);
    }

    public void addToDownload(Language language) {
        // Keeps the selection free of duplicates under Language.equals.
        if (!languagesToDownload.contains(language)) {
            languagesToDownload.add(language);
        }
    }

    public void removeToDownload(Language language) {
        languagesToDownload.remove(language);
    }

    public void downloadLanguages() {
        // Collecting codes into a set collapses duplicates before the hand-off to the executor.
        Set<String> languageISOs = new HashSet<>();
        for (Language language : languagesToDownload) {
            languageISOs.add(language.getIsoCode());
        }

        LanguageDownloaderExecutor.getInstance().download(languageISOs);
    }

    @Override
    public void onFileDownloadProgressChanged(int percent) {
        if (languagesDownloadCallback != null) {
            languagesDownloadCallback.onLanguagesListDownloadProgressChanged(percent);
        }
    }

    @Override
    public void onFileDownloadFinished(ByteArrayOutputStream result) {
        // Decodes with the platform default charset.
        String fileContent = new String(result.toByteArray());
        List<Language> languages = new ArrayList<>();
        // Captures folder links made only of lowercase letters, such as <a href="abc/">; entries
        // with digits, capitals or other characters are skipped.
        String patternString = "<a href=\"([a-z]*)/\">";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(fileContent);
        while (matcher.find()) {
            languages.add(new Language(matcher.group(1)));
        }
        // An empty parse leaves the cache alone, but the caller still receives the empty list.
        if (!languages.isEmpty()) {
            existingLanguages = languages;
        }
        if (languagesDownloadCallback != null) {
            languagesDownloadCallback.onLanguagesListDownloadFinished(languages);
        }
    }

    @Override
    public void onFileDownloadError(Exception error) {
        error.printStackTrace();
        if (languagesDownloadCallback != null) {
            // A failed fetch is reported as an empty list, the same as a page with no matches.
            languagesDownloadCallback.onLanguagesListDownloadFinished(new ArrayList<>());
        }
    }

    public interface LanguagesDownloadCallback {
        void onLanguagesListDownloadFinished(List<Language> languages);

        void onLanguagesListDownloadProgressChanged(int percent);
    }
}

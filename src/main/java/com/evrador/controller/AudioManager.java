/*
 * Plays the recorded audio of one sentence and caches it in the app's cache directory as <id>.mp3.
 * playAudio plays the cached file when it exists. Otherwise it starts a FileDownloader thread on a
 * URL built from the language code and the sentence id. The downloaded bytes are saved to the
 * cache and then played from there. The caller hears about download, playback and errors through
 * Callback, and the download-related calls arrive on the downloader's thread.
 */
package com.evrador.controller;

import android.media.MediaPlayer;

import com.evrador.model.Sentence;
import com.privetia.app.StaticApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioManager implements FileDownloader.Callback, MediaPlayer.OnCompletionListener {

    /**
     * $1 becomes the language ISO code and $2 the sentence id, so code "fra" and id 123 give
     * .../fra/123.mp3.
     */
    private static final String AUDIO_URL = "https://audio.tatoeba.org/sentences/$1/$2.mp3";

    private final Callback callback;
    private final Sentence sentence;
    /**
     * Player for the latest playback, released before the next one starts.
     */
    private MediaPlayer mediaPlayer;

    public AudioManager(Sentence original, Callback callback) {
        super();
        sentence = original;
        this.callback = callback;
    }

    /**
     * The mere existence of the cache file decides that the audio is cached; its content is not
     * checked.
     */
    public void playAudio() {
        File cacheFile = new File(getCacheFilePath());
        if (cacheFile.exists()) {
            playAudioFromCache();
        } else {
            downloadAudio();
        }
    }

    public void stopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    private void downloadAudio() {
        callback.onAudioDownloadStart();
        FileDownloader downloader = new FileDownloader(this, getAudioUrl());
        downloader.start();
    }

    private String getAudioUrl() {
        return AUDIO_URL
                .replace("$1", sentence.getLanguage().getIsoCode())
                .replace("$2", String.valueOf(sentence.getId()));
    }

    @Override
    public void onFileDownloadProgressChanged(int progress) {
        // Do nothing
    }

    @Override
    public void onFileDownloadFinished(ByteArrayOutputStream data) {
        // The end of the download is reported before saving, so on a failed save the caller gets
        // this call followed by onError.
        callback.onAudioDownloadFinished();
        if(!saveFileToCache(data)) {
            callback.onError();
        } else {
            playAudioFromCache();
        }
    }

    @Override
    public void onFileDownloadError(Exception e) {
        callback.onError();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Frees the player's resources when the clip ends naturally, then tells the callback.
        player.release();
        callback.onEndPlaying();
    }

    /**
     * Releases any earlier player, stopping its playback, before starting a new player.
     */
    private void playAudioFromCache() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        callback.onStartPlaying();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setDataSource(getCacheFilePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }

    /**
     * Writes only when createNewFile actually creates the file; if one already exists it returns
     * false and leaves it untouched. On an IOException the partial file is deleted so that
     * playAudio won't treat it as cached.
     */
    private boolean saveFileToCache(ByteArrayOutputStream data) {
        File cacheFile = new File(getCacheFilePath());
        try {
            byte[] byteArray = data.toByteArray();
            if (cacheFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(cacheFile);
                fos.write(byteArray);
                fos.close();
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            cacheFile.delete();
            return false;
        }
    }

    /**
     * The path depends only on the sentence id, not on the language.
     */
    private String getCacheFilePath() {
        return StaticApplication.getApplication().getCacheDir().getPath() + File.separator
                + sentence.getId() + ".mp3";
    }

    public interface Callback {
        void onAudioDownloadStart();

        void onAudioDownloadFinished();

        void onStartPlaying();

        void onEndPlaying();

        void onError();
    }

}

/*
 * Shows a sentence's audio state on an image button paired with a progress view, and drives an
 * AudioManager created for that sentence with this object as its callback. A click either stops
 * playback at once or asks the manager to play. The manager then reports back through the callback
 * methods, which swap the button for the progress view during download and restore the button with
 * the matching icon when playback starts, ends or fails. The playing flag decides what the next
 * click does.
 */
package com.evrador.ui.elements;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evrador.R;
import com.evrador.controller.AudioManager;
import com.evrador.model.Sentence;

public class AudioButton implements AudioManager.Callback {
    private final ImageButton button;
    private final View progressBar;
    private final AudioManager audioManager;
    private final Sentence sentence;
    /**
     * True only from onStartPlaying until the next stop, end or error, so a click during the
     * download phase calls playAudio again rather than stopping.
     */
    private boolean playing = false;


    public AudioButton(View progressBar, ImageButton button, Sentence sentence) {
        this.progressBar = progressBar;
        this.button = button;
        this.sentence = sentence;
        this.audioManager = new AudioManager(sentence, this);
    }

    public void onClick() {
        if (playing) {
            Activity activity = (Activity) button.getContext();
            button.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_sentence_audio));
            button.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            audioManager.stopAudio();
            playing = false;
        } else {
            audioManager.playAudio();
        }
    }

    @Override
    public void onAudioDownloadStart() {
        button.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAudioDownloadFinished() {
    }

    @Override
    public void onStartPlaying() {
        playing = true;
        Activity activity = (Activity) button.getContext();
        if (activity != null) {
            // The start, end and error callbacks post their view changes through runOnUiThread, so
            // they can be invoked from a thread other than the UI thread; the flag itself is set
            // before posting.
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, activity.getString(R.string.sentence_playing_audio, sentence.getAudioAuthor()), Toast.LENGTH_LONG).show();
                button.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_sentence_audio_playing));
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public void onEndPlaying() {
        playing = false;
        Activity activity = (Activity) button.getContext();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                button.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_sentence_audio));
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public void onError() {
        playing = false;
        Activity activity = (Activity) button.getContext();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                button.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_sentence_audio));
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Mutable holder for a single AudioButton reference.
     */
    public static class Container {
        public AudioButton audioButton;
    }
}

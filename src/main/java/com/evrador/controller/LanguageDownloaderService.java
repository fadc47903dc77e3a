/*
 * Foreground Android service that keeps the CPU awake and shows a notification while
 * LanguageDownloaderExecutor works through its queue. onCreate creates the downloading channel,
 * posts the first notification and goes foreground. Each start command takes the wake lock once,
 * registers the service as an executor callback and calls startDownload. State and progress events
 * edit the shared notificationBuilder and re-post it under the same id. When the executor reports
 * the last download finished, a separate notification goes to the finished channel. The executor
 * then stops the service, and onDestroy unregisters it and releases the lock.
 */
package com.evrador.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.evrador.MainActivity;
import com.evrador.R;
import com.privetia.utils.L;

public class LanguageDownloaderService extends Service implements LanguageDownloaderExecutor.Callback {

    /**
     * Acquired on the first start command and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Replaced by every createNotification call; the state and progress handlers edit whichever
     * builder was made last, which during a run is the one from onCreate.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; only start intents drive the service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Start a first notification and keep it, so that it does not get removed
        startForeground(NotificationConstants.NOTIFICATION_ID_DOWNLOADING_LANGUAGE, createNotification(NotificationConstants.CHANNEL_ID_DOWNLOADING_LANGUAGE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);

        // Partial wake lock keeps the CPU running with the screen off. It is taken once per
        // service instance and released in onDestroy.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Evrador::LanguageDownloadWakeLock");
            wakeLock.acquire();
        }

        // The executor keeps callbacks in a set, so repeated start commands do not register this
        // service twice.
        LanguageDownloaderExecutor.getInstance().addCallback(this);
        // With nothing queued, this posts the completion notification and stops the service
        // straight away.
        LanguageDownloaderExecutor.getInstance().startDownload();

        // START_STICKY asks the system to recreate the service after it is killed, and that runs
        // onStartCommand and startDownload again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering keeps the executor from calling into a destroyed service.
        LanguageDownloaderExecutor.getInstance().removeCallback(this);
        wakeLock.release();
    }

    /**
     * Channels exist only from Android O; calling this again for an existing id only updates its
     * name and description.
     */
    private void createNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name;
            String description;
            switch (channelId) {
                case NotificationConstants.CHANNEL_ID_DOWNLOADING_LANGUAGE:
                    name = getApplicationContext().getString(R.string.notification_downloading_language_channel_name);
                    description = getApplicationContext().getString(R.string.notification_downloading_language_channel_description);
                    break;

                case NotificationConstants.CHANNEL_ID_LANGUAGE_DOWNLOADS_FINISHED:
                    name = getApplicationContext().getString(R.string.notification_language_downloads_finished_channel_name);
                    description = getApplicationContext().getString(R.string.notification_language_downloads_finished_channel_description);
                    break;

                // An unknown id is logged and no channel is created.
                default:
                    L.e("Couldn't create notification channel \"" + channelId + "\"");
                    return;
            }
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onStateChanged(String language, LanguageDownloader.State state, String action) {
        // The title joins the language's display name, an icon string for the step and the action
        // text; the action is left blank when it equals the language code, so the language is not
        // repeated.
        String notificationText = getApplicationContext().getString(R.string.notification_downloading_language_title,
                LanguageDisplayer.displayLanguage(language, false), getActionIcons(state),
                language.equals(action) ? "" : action);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationBuilder.setContentTitle(notificationText);
        // An indeterminate bar is shown while a step has no percentage; an indeterminate bar
        // ignores the max and progress values.
        notificationBuilder.setProgress(100, 100, true);
        notificationManager.notify(NotificationConstants.NOTIFICATION_ID_DOWNLOADING_LANGUAGE,
                notificationBuilder.build());
    }

    @Override
    public void onLanguageDownloadProgressChanged(String language, int percent) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Switches to a determinate bar; percent has to lie in 0..100 to fit the max of 100.
        notificationBuilder.setProgress(100, percent, false);
        notificationManager.notify(NotificationConstants.NOTIFICATION_ID_DOWNLOADING_LANGUAGE,
                notificationBuilder.build());
    }

    private Notification createNotification(String channel) {
        createNotificationChannel(channel);

        // This intent opens the main activity when the notification is tapped
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing main activity forward and delivers the
        // intent to it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("downloading", true);
        // Both notifications use request code 0, so FLAG_UPDATE_CURRENT replaces the extras of the
        // existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, channel);
        switch (channel) {
            case NotificationConstants.CHANNEL_ID_DOWNLOADING_LANGUAGE:
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                        .setSilent(true);

                break;

            case NotificationConstants.CHANNEL_ID_LANGUAGE_DOWNLOADS_FINISHED:
                // The finished notification makes a sound and is dismissed when tapped.
                notificationBuilder.setSmallIcon(R.drawable.ic_menu_manage_languages)
                        .setSilent(false)
                        .setContentTitle(getString(R.string.notification_language_downloads_finished_title))
                        .setAutoCancel(true);

                // Checked when the notification is built, after the executor has recorded every
                // result, so any ERROR since the last clearList adds the error text.
                if (LanguageDownloaderExecutor.getInstance().hasErrors()) {
                    notificationBuilder.setContentText(getString(R.string.notification_language_downloads_finished_errors));
                }
                break;
        }

        notificationBuilder.setContentIntent(pendingIntent);
        return notificationBuilder.build();
    }

    @Override
    public void onLastLanguageDownloadFinished() {
        Notification notification = createNotification(NotificationConstants.CHANNEL_ID_LANGUAGE_DOWNLOADS_FINISHED);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // It uses its own id, so it remains after the service stops and the foreground
        // notification is taken away.
        notificationManager.notify(NotificationConstants.NOTIFICATION_ID_LANGUAGE_DOWNLOADS_FINISHED, notification);
    }

    @Override
    public void onError(String language, Exception exception) {

    }

    @Override
    public void onLanguageDownloadFinished(String language) {

    }

    /**
     * Maps each downloader step to a short symbol string placed in the notification title; a step
     * not listed gets the default string.
     */
    private String getActionIcons(LanguageDownloader.State action) {
        switch (action) {
            case STARTING:
                return "\u23f3";

            case DOWNLOADING_SENTENCES:
                return "\ud83d\udcc4\u2b07\ufe0f";

            case UPDATING_SENTENCES_DATABASE:
                return "\ud83d\udcc4\ud83d\udcbd";

            case DOWNLOADING_LINKS:
                return "\ud83d\udd17\ufe0f\u2b07\ufe0f";

            case UPDATING_LINKS_DATABASE:
                return "\ud83d\udd17\ud83d\udcbd";

            case DOWNLOADING_AUDIOS:
                return "\ud83d\udd09\ufe0f\u2b07";

            case UPDATING_AUDIOS_DATABASE:
                return "\ud83d\udd09\ufe0f\ud83d\udcbd";

            case DOWNLOADING_TRANSCRIPTIONS:
                return "\ud83d\udd24\ufe0f\u2b07";

            case UPDATING_TRANSCRIPTIONS_DATABASE:
                return "\ud83d\udd24\ud83d\udcbd";

            case DOWNLOADING_IMAGE:
                return "\ud83c\udff3\ufe0f\u2b07\ufe0f";

            case FINISHED:
                return "\u2714";

            default:
                return "\u274c";
        }
    }
}

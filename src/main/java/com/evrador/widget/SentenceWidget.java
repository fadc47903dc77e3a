/*
 * Home-screen widget that shows a sentence in the configured languages. updateAppWidget keeps only
 * the configured languages that are still installed, makes sure a periodic job with the widget's
 * id as job id exists, and asks SentencesManager for a sentence. The callback then builds the
 * widget's views with its stored colors and text size and pushes them. The configure activity,
 * onUpdate and SentenceWidgetUpdateJob all call updateAppWidget; onDeleted removes the widget's
 * settings and cancels the job with the same id.
 */
package com.evrador.widget;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.evrador.MainActivity;
import com.evrador.R;
import com.evrador.controller.PreferencesHelper;
import com.evrador.controller.SentencesManager;
import com.evrador.model.Sentence;
import com.privetia.app.StaticApplication;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of App Widget functionality.
 */
public class SentenceWidget extends AppWidgetProvider {

    /**
     * Carries the manager and widget id so the result, delivered through the callback, can update
     * the right widget.
     */
    private static class SentencesManagerCallback implements SentencesManager.Callback {

        private final AppWidgetManager appWidgetManager;
        private final int appWidgetId;

        public SentencesManagerCallback(final AppWidgetManager appWidgetManager, final int appWidgetId) {
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void onSentenceResult(Context context, int requestId, int pos, Sentence sentence) {

            // Get preferences
            int backgroundColor = SentenceWidgetConfigureActivity.getBackgroundColor(context, appWidgetId);
            int textColor = SentenceWidgetConfigureActivity.getTextColor(context, appWidgetId);
            String textSize = SentenceWidgetConfigureActivity.getTextSize(context, appWidgetId);

            // update the text size
            int textResId = PreferencesHelper.getSentencesSizeId(textSize);
            float textSizeParsed = context.getResources().getDimension(textResId);

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(StaticApplication.getApplication().getPackageName(), R.layout.sentence_widget);

            // With a null sentence no click action or text is set; only colors and size are
            // applied before the update.
            if(sentence!=null) {

                // Create an Intent to launch MainActivity
                Intent launchIntent = new Intent(context, MainActivity.class);
                launchIntent.putExtra("sentence", sentence);
                // The current time in milliseconds, truncated to int, is the request code, so each
                // update creates a distinct PendingIntent rather than reusing an earlier one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Set Pending Intent
                views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

                views.setTextViewText(R.id.widget_sentence, sentence.getText());
            }

            views.setTextColor(R.id.widget_sentence, textColor);
            // RemoteViews calls setBackgroundColor on the layout by method name with this int.
            views.setInt(R.id.widget_layout, "setBackgroundColor", backgroundColor);
            views.setTextViewTextSize(R.id.widget_sentence, TypedValue.COMPLEX_UNIT_PX, textSizeParsed);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // A copy: the set that the preferences return must not be changed.
        Set<String> languages = new HashSet<>(SentenceWidgetConfigureActivity.getLanguages(context, appWidgetId));

        // clean missing languages
        Set<String> availableLanguages = PreferencesHelper.getAvailableLanguages();
        // Removal goes through the iterator so the set can change during the loop; configured {en,
        // fr} with only en installed leaves {en}.
        Iterator<String> it = languages.iterator();
        while (it.hasNext()) {
            String lang = it.next();
            if(!availableLanguages.contains(lang)) {
                it.remove();
            }
        }

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // The job id is the widget id. A job is scheduled only when none is pending, so each
        // update does not reset it; a changed period takes effect only once no job with that id is
        // pending.
        JobInfo pending = jobScheduler.getPendingJob(appWidgetId);
        if(pending==null) {
            // The period is in milliseconds and defaults to one hour.
            int updatePeriod = SentenceWidgetConfigureActivity.getUpdatePeriod(context, appWidgetId);

            // Job service that refreshes this widget
            ComponentName serviceName = new ComponentName(StaticApplication.getApplication(), SentenceWidgetUpdateJob.class);

            // Configure it to run with the widget's update period
            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(appWidgetId, serviceName).
                    setPeriodic(updatePeriod);
            jobScheduler.schedule(jobInfoBuilder.build());
        }

        // The widget id is also passed as the request id; the sentence arrives through the
        // callback created here.
        SentencesManager.getInstance().searchSentence(context, appWidgetId, new SentencesManagerCallback(appWidgetManager, appWidgetId), 0, "", languages, "", false, 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each widget is refreshed on its own, with its own settings and job.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            // Settings and the periodic job share the widget id, so both are removed by the same
            // id.
            SentenceWidgetConfigureActivity.deletePrefs(context, appWidgetId);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(appWidgetId);
        }
    }
}

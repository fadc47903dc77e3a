/*
 * Job run periodically by the system for one sentence widget; the job id is the widget id, so each
 * run refreshes that widget through SentenceWidget.updateAppWidget.
 */
package com.evrador.widget;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;

import com.privetia.app.StaticApplication;

public class SentenceWidgetUpdateJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Application context = StaticApplication.getApplication();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The job id from the parameters is passed on as the widget id.
        SentenceWidget.updateAppWidget(context, appWidgetManager, params.getJobId());
        // Returning false tells the system the job's work is finished once this method returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the system not to reschedule this run when it is stopped.
        return false;
    }

}

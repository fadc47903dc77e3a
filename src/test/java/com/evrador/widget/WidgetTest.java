/*
 * Tests the home-screen sentence widget from placement to removal. configure binds a widget id and
 * opens its configure screen. The tests fill the form, and shownSentence waits on the shadow
 * widget manager until the widget's view holds a real sentence. The first test checks the saved
 * languages, the periodic job, colours, text size and that a tap opens the main screen on the
 * shown sentence. The second checks the defaults, a manual job run and the cleanup on deletion.
 */
package com.evrador.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrador.AppTest;
import com.evrador.MainActivity;
import com.evrador.R;
import com.evrador.controller.LanguageDisplayer;
import com.evrador.model.Sentence;
import com.evrador.ui.display.DisplaySentencesFragment;
import com.evrador.ui.elements.ColorPickerForm;
import com.rarepebble.colorpicker.ColorPickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTest {

    /**
     * Robolectric's shadow widget manager binds ids here and later returns the view each widget
     * last rendered.
     */
    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private JobScheduler scheduler() {
        return app.getSystemService(JobScheduler.class);
    }

    /** Places a widget and starts its configure screen as the launcher does. */
    private SentenceWidgetConfigureActivity configure(int widgetId) {
        widgets().bindAppWidgetId(widgetId, new ComponentName(app, SentenceWidget.class));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, SentenceWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the activity through create, start and resume, so its form is built before
        // this returns.
        return Robolectric.buildActivity(SentenceWidgetConfigureActivity.class, intent).setup().get();
    }

    /**
     * Child 1 of a ColorPickerForm opens the colour dialog. Its content view is set as a
     * ColorPickerView, and the positive button confirms. idle() lets the form take the choice
     * before the next step.
     */
    private static void pickColor(View form, int color) {
        ((ViewGroup) form).getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ColorPickerView) shadowOf(dialog).getView()).setColor(color);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits until the widget shows a sentence, then returns its text view. */
    private TextView shownSentence(int widgetId) {
        String loading = app.getString(R.string.widget_loading);
        waitUntil(() -> {
            View view = widgets().getViewFor(widgetId);
            // A widget that has not rendered yet gives an empty string, so the wait goes on
            // instead of failing on null.
            String text = view == null ? "" : ((TextView) view.findViewById(R.id.widget_sentence)).getText().toString();
            return !text.isEmpty() && !text.equals(loading);
        });
        return widgets().getViewFor(widgetId).findViewById(R.id.widget_sentence);
    }

    @Test
    public void addShowsSentenceInChosenStyleAndTapOpensIt() {
        installLanguages("eng", "fra");
        SentenceWidgetConfigureActivity activity = configure(7);
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.add_button).getParent();
        ViewGroup languages = activity.findViewById(R.id.widget_languages);
        assertEquals(2, languages.getChildCount());
        for (int i = 0; i < languages.getChildCount(); i++) {
            CheckBox box = (CheckBox) languages.getChildAt(i);
            // Only English is saved after Add, as asserted below, so this click clears a French
            // box that starts checked.
            if (box.getText().equals(LanguageDisplayer.displayLanguage("fra", false))) box.performClick();
        }
        ((Spinner) activity.findViewById(R.id.text_size_spinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.update_period_spinner)).setSelection(2);
        // Spinner position 2 is checked below as the large text size and a 21,600,000 ms update
        // period, which is six hours.
        idle();
        // forms counts ColorPickerForm children in layout order. The first gets background
        // 0xFF112233 and the second text colour 0xFFFFEE00, as the widget assertions confirm.
        int forms = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof ColorPickerForm) {
                pickColor(form.getChildAt(i), forms++ == 0 ? 0xFF112233 : 0xFFFFEE00);
            }
        }
        activity.findViewById(R.id.add_button).performClick();

        // Add returns RESULT_OK with the widget id, as a widget configure screen must, and
        // finishes the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
        assertEquals(Collections.singleton("eng"), SentenceWidgetConfigureActivity.getLanguages(app, 7));
        // The update job is scheduled with the widget id as its job id, so getPendingJob(7) finds
        // it.
        JobInfo job = scheduler().getPendingJob(7);
        assertEquals(SentenceWidgetUpdateJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(21600000, job.getIntervalMillis());

        TextView text = shownSentence(7);
        View widget = widgets().getViewFor(7);
        assertEquals(0xFF112233, ((ColorDrawable) widget.getBackground()).getColor());
        assertEquals(0xFFFFEE00, text.getCurrentTextColor());
        assertEquals(app.getResources().getDimension(R.dimen.sentences_size_large), text.getTextSize(), 0.01);

        // Clicking the rendered widget fires its click intent. The shadow application records this
        // as the next started activity.
        widget.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        Sentence sentence = (Sentence) open.getSerializableExtra("sentence");
        assertEquals(text.getText().toString(), sentence.getText());
        assertEquals("eng", sentence.getLanguage().getIsoCode());

        // Starting the main screen with that same intent must show exactly the tapped sentence.
        // pendingSentence is null afterwards, so the fragment has consumed it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        RecyclerView list = main.findViewById(R.id.sentences_recycler_view);
        waitUntil(() -> list.getChildCount() == 1);
        assertTrue(texts(list.getChildAt(0)).contains(sentence.getText()));
        assertNull(DisplaySentencesFragment.pendingSentence);
    }

    /**
     * Collects the text of every TextView in the tree, depth first, so a row's sentence is found
     * whatever layout wraps it.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void jobRefreshesWithDefaultsAndDeletingDropsSettingsAndJob() {
        // Without EXTRA_APPWIDGET_ID, the configure screen finishes at once with RESULT_CANCELED.
        Activity withoutId = Robolectric.buildActivity(SentenceWidgetConfigureActivity.class).setup().get();
        assertTrue(withoutId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId).getResultCode());

        installLanguages("eng", "fra");
        // Add with untouched fields gives a 3,600,000 ms (one hour) period, the default colours
        // and medium text.
        configure(8).findViewById(R.id.add_button).performClick();
        assertEquals(3600000, scheduler().getPendingJob(8).getIntervalMillis());
        TextView text = shownSentence(8);
        assertEquals(app.getColor(R.color.widget_background_default),
                ((ColorDrawable) widgets().getViewFor(8).getBackground()).getColor());
        assertEquals(app.getColor(R.color.widget_text_default), text.getCurrentTextColor());
        assertEquals(app.getResources().getDimension(R.dimen.sentences_size_medium), text.getTextSize(), 0.01);

        // Blanking the text means the next shownSentence wait only succeeds once the job has drawn
        // a sentence again.
        text.setText("");
        SentenceWidgetUpdateJob job = Robolectric.buildService(SentenceWidgetUpdateJob.class).create().get();
        // Job id 8 matches widget 8, which the job then redraws. Returning false tells the
        // scheduler, under the JobService contract, that no work is still running.
        assertFalse(job.onStartJob(new JobParameters(null, null, 8, null, null, null, 0, false, false, false, null, null, null)));
        shownSentence(8);
        // Running the job by hand neither adds nor removes a scheduled job.
        assertEquals(1, scheduler().getAllPendingJobs().size());

        // The deletion broadcast, sent straight to a provider instance, cancels widget 8's job and
        // leaves its preferences file with no keys, printed as {}.
        new SentenceWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        assertNull(scheduler().getPendingJob(8));
        assertEquals("{}", app.getSharedPreferences("com.evrador.widget.SentenceWidget", 0).getAll().toString());
    }
}

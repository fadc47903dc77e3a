/*
 * Drives the language download screen end to end through MainActivity under Robolectric. A first
 * launch shows an explanatory dialog and a searchable list, an unreachable host shows an error
 * layout that Retry recovers from, and choosing two languages starts the download service, whose
 * progress rows and notifications are then checked. List loading and downloads finish off the main
 * thread, so each test waits with waitUntil rather than a single idle. The helpers rows and texts
 * turn a RecyclerView into plain strings, so assertions compare what a user reads.
 */
package com.evrador;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.evrador.controller.LanguageDownloaderService;
import com.evrador.controller.NotificationConstants;
import com.evrador.controller.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.StubRouting;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadLanguagesTest extends AppTest {

    /**
     * Looks only at the view's own visibility flag, not at its ancestors.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The texts of the list's rows, each row's texts joined by a space. */
    private static List<String> rows(RecyclerView list) {
        // The list gets an exact 1000 by 3000 size and is laid out so that it binds rows for its
        // current data; getChildCount then counts the rows laid out in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // texts leaves a space after every piece, so trim removes the last one, giving
            // "English" rather than "English ".
            rows.add(texts((ViewGroup) list.getChildAt(i)).trim());
        }
        return rows;
    }

    /**
     * Walks nested groups depth first and keeps visible TextViews; CheckBox is itself a TextView,
     * so it is excluded to keep its label out of the row. A row with "English" and a visible "✔️"
     * gives "English ✔️ ".
     */
    private static String texts(ViewGroup group) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                sb.append(texts((ViewGroup) child));
            } else if (child instanceof TextView && !(child instanceof CheckBox) && child.getVisibility() == View.VISIBLE) {
                sb.append(((TextView) child).getText()).append(' ');
            }
        }
        return sb.toString();
    }

    @Test
    public void firstStartShowsSearchableLanguageList() {
        MainActivity activity = launch();
        // The list is fetched in the background, so the test waits for its layout before reading
        // anything.
        waitUntil(() -> shown(activity.findViewById(android.R.id.content), R.id.download_languages_list_layout));
        // On a first start the screen also shows a dialog explaining why languages must be
        // downloaded.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getText(R.string.download_languages_first_launch_text), shadowOf(dialog).getMessage());

        RecyclerView list = activity.findViewById(R.id.download_languages_list_recycler_view);
        // The download test relies on this order, picking English and French by row indexes 2 and
        // 3.
        assertEquals(Arrays.asList("Mandarin Chinese", "German", "English", "French", "Japanese", "Toki Pona"), rows(list));
        EditText search = activity.findViewById(R.id.download_language_search);
        // No name contains "jpn", yet Japanese matches, so the search matches more than names and
        // ignores case.
        search.setText("JPN");
        idle();
        assertEquals(Arrays.asList("Japanese"), rows(list));
        search.setText("ch");
        idle();
        // "ch" matches the "Ch" of "Chinese" and the "ch" of "French", again regardless of case.
        assertEquals(Arrays.asList("Mandarin Chinese", "French"), rows(list));
        search.setText("xyz");
        idle();
        // With no match the empty-result layout replaces the list.
        assertTrue(shown(activity.findViewById(android.R.id.content), R.id.no_language_found_layout));
        assertFalse(list.isShown());
    }

    @Test
    public void unreachableListShowsErrorThenRetryLoadsIt() throws Exception {
        int closedPort;
        // Port 0 takes a free port, and closing the socket leaves nothing listening there, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        StubRouting.install(closedPort);
        MainActivity activity = launch();
        View root = activity.findViewById(android.R.id.content);
        waitUntil(() -> shown(root, R.id.download_languages_error_layout));
        assertFalse(shown(root, R.id.download_languages_list_layout));

        // A live server is routed in before Retry, so only the retry can reach it.
        StubRouting.install(StubServer.start());
        activity.findViewById(R.id.download_languages_error_retry).performClick();
        waitUntil(() -> shown(root, R.id.download_languages_list_layout));
        assertFalse(shown(root, R.id.download_languages_error_layout));
        // After the retry the full list of six rows is loaded, as on a first start.
        assertEquals(6, rows(activity.findViewById(R.id.download_languages_list_recycler_view)).size());
    }

    @Test
    public void downloadTwoLanguagesWithProgressAndNotifications() {
        MainActivity activity = launch();
        View root = activity.findViewById(android.R.id.content);
        waitUntil(() -> shown(root, R.id.download_languages_list_layout));
        RecyclerView list = activity.findViewById(R.id.download_languages_list_recycler_view);
        // Called only for its layout, so that getChildAt below returns bound rows.
        rows(list);
        Button button = activity.findViewById(R.id.download_languages_button);
        assertFalse(button.isEnabled());
        // Child 1 of each row is its CheckBox; rows 2 and 3 are English and French.
        CheckBox english = (CheckBox) ((ViewGroup) list.getChildAt(2)).getChildAt(1);
        CheckBox french = (CheckBox) ((ViewGroup) list.getChildAt(3)).getChildAt(1);
        english.performClick();
        // The button label counts the checked languages.
        assertEquals("Download (1)", button.getText().toString());
        english.performClick();
        assertEquals("Download (0)", button.getText().toString());
        // With zero checked the button is disabled again.
        assertFalse(button.isEnabled());
        english.performClick();
        ((ViewGroup) list.getChildAt(3)).getChildAt(0).performClick();
        assertTrue(french.isChecked());
        assertEquals("Download (2)", button.getText().toString());
        assertTrue(button.isEnabled());

        button.performClick();
        idle();
        // Starting the download swaps the choice list for the progress list, one row per chosen
        // language.
        assertTrue(shown(root, R.id.downloading_languages_layout));
        RecyclerView progress = activity.findViewById(R.id.downloading_languages_recycler_view);
        assertEquals(Arrays.asList("English", "French"), rows(progress));
        // The download runs in the service, which Robolectric only runs when runStartedService
        // builds it.
        ServiceController<LanguageDownloaderService> service = runStartedService();
        // The button to the sentences appears once every chosen language is done.
        waitUntil(() -> shown(root, R.id.sentences_list_button));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification running = shadowOf(manager).getNotification(NotificationConstants.NOTIFICATION_ID_DOWNLOADING_LANGUAGE);
        // The title names whichever language finished last, so either English or French is
        // accepted.
        assertTrue(running.extras.getCharSequence(Notification.EXTRA_TITLE).toString().matches("(English|French): ✔ "));
        // Progress is shown as a percent out of 100.
        assertEquals(100, running.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(Arrays.asList("English ✔️", "French ✔️"), rows(progress));
        // Installed languages are stored by code, not by name.
        assertEquals(new HashSet<>(Arrays.asList("eng", "fra")), PreferencesHelper.getAvailableLanguages());
        Notification finished = shadowOf(manager).getNotification(NotificationConstants.NOTIFICATION_ID_LANGUAGE_DOWNLOADS_FINISHED);
        assertEquals("Language downloads finished", finished.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The service stopped itself; the test then destroys it as Android would.
        assertEquals(LanguageDownloaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        PendingIntent tap = finished.contentIntent;
        Intent intent = shadowOf(tap).getSavedIntent();
        // Tapping the finished notification is simulated by starting a new activity with the
        // intent saved in its PendingIntent.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        View openedRoot = opened.findViewById(android.R.id.content);
        // The reopened activity goes straight to the progress view, as handleIntent does for an
        // intent with the downloading extra, not to the choice list.
        assertTrue(shown(openedRoot, R.id.downloading_languages_layout));
        // Compared as sets, so the rows may come back in any order.
        assertEquals(new HashSet<>(Arrays.asList("English ✔️", "French ✔️")),
                new HashSet<>(rows(opened.findViewById(R.id.downloading_languages_recycler_view))));
        assertTrue(shown(openedRoot, R.id.sentences_list_button));
        opened.findViewById(R.id.sentences_list_button).performClick();
        idle();
        // The button leads to the sentences screen in the navigation graph.
        assertEquals(R.id.nav_display_sentences, Navigation.findNavController(opened, R.id.nav_host_fragment).getCurrentDestination().getId());
    }
}

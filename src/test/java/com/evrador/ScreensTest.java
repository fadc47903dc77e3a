/*
 * Walks the main screens through the navigation drawer: managing languages, settings, about, the
 * premium purchase screen and ads. The static helpers are shared with ScreenRulesTest. They open a
 * drawer item, read the current fragment or destination, count rows with a read-only query, look
 * for a dialog message, and click dialog buttons or preference rows. Each helper that acts on the
 * UI calls idle afterwards, so the next assertion sees the settled screen.
 */
package com.evrador;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.OwnedPurchases;
import com.evrador.controller.PreferencesHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

    /**
     * Runs the drawer menu action for that item id and then idles, so the resulting navigation has
     * finished.
     */
    static void open(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * The visible screen is the primary navigation fragment inside the nav host's child fragment
     * manager.
     */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /**
     * Opens a separate read-only connection for each query, returns the first column of the first
     * row as a long, and closes it even if the query throws.
     */
    static long count(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("database.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(db, sql, args);
        } finally {
            db.close();
        }
    }

    static boolean shown(String message) {
        // Searches every dialog shown so far, not only the latest one, for a message view whose
        // text equals the given string.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null && message.contentEquals(text.getText())) {
                return true;
            }
        }
        return false;
    }

    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** Clicks the row of a settings screen showing that preference. */
    static void clickPreference(PreferenceFragmentCompat settings, String key) {
        // The row is scrolled into view first, because the view holder for an adapter position
        // exists only once that row is laid out.
        RecyclerView list = settings.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static LinearLayout row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            // Child 1 of each language row holds its name. A missing row fails the test through
            // the AssertionError.
            if (name.contentEquals(((TextView) row.getChildAt(1)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) ((LinearLayout) list.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        // The names are sorted so that the comparisons do not depend on the order of the rows.
        names.sort(null);
        return names;
    }

    @Test
    public void manageLanguages() {
        installLanguages("eng", "fra", "toki");
        MainActivity activity = launch();
        open(activity, R.id.nav_manage_languages);
        RecyclerView list = activity.findViewById(R.id.available_languages_list_recycler_view);
        assertEquals(Arrays.asList("English", "French", "Toki Pona"), names(list));
        assertNotNull(((ImageView) row(list, "French").getChildAt(0)).getDrawable());
        // Child 0 is the flag and child 2 the settings button, which English does not show. The
        // test expects Toki Pona to show it.
        assertEquals(View.GONE, row(list, "English").getChildAt(2).getVisibility());

        row(list, "Toki Pona").getChildAt(2).performClick();
        idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        CheckBox glyphs = (CheckBox) ((ViewGroup) settings.findViewById(R.id.language_settings_layout)).getChildAt(0);
        assertFalse(glyphs.isChecked());
        // Ticking the box stores the glyphs setting at once, before the dialog's positive button
        // is pressed.
        glyphs.performClick();
        assertTrue(PreferencesHelper.isLanguageDisplayGlyphs("toki"));
        click(settings, DialogInterface.BUTTON_POSITIVE);

        long fraSentences = count("SELECT count(*) FROM sentence WHERE language='fra'");
        assertTrue(fraSentences > 0);
        row(list, "French").getChildAt(3).performClick();
        idle();
        // Cancelling the removal keeps all three languages.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getAdapter().getItemCount());
        row(list, "French").getChildAt(3).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirmation_remove_language),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> app.getString(R.string.language_removed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("English", "Toki Pona"), names(list));
        assertEquals(0, count("SELECT count(*) FROM sentence WHERE language='fra'"));
        assertEquals(new HashSet<>(Arrays.asList("eng", "toki")), PreferencesHelper.getAvailableLanguages());

        activity.findViewById(R.id.download_more_languages_button).performClick();
        idle();
        assertEquals(R.id.nav_download_languages, destination(activity));
    }

    @Test
    public void settings() throws Exception {
        // Without AnkiDroid installed, the warning shows and both Anki preferences are disabled.
        MainActivity activity = launch();
        open(activity, R.id.nav_settings);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen(activity);
        assertTrue(settings.findPreference("warning_anki_not_installed").isVisible());
        assertFalse(settings.findPreference("use_anki").isEnabled());
        assertFalse(settings.findPreference("anki_deck").isEnabled());

        clickPreference(settings, "preference_text_size");
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // List item 2 selects the large text and flag sizes, and item 0 below selects the small
        // ones.
        sizes.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(R.dimen.sentences_size_large, PreferencesHelper.getSentencesSizeId());
        assertEquals(R.dimen.sentences_flag_height_large, PreferencesHelper.getSentencesFlagHeightId());
        clickPreference(settings, "preference_text_size");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(R.dimen.sentences_size_small, PreferencesHelper.getSentencesSizeId());
        assertEquals(R.dimen.sentences_flag_height_small, PreferencesHelper.getSentencesFlagHeightId());

        PackageInfo anki = new PackageInfo();
        anki.packageName = "com.ichi2.anki";
        shadowOf(app.getPackageManager()).installPackage(anki);
        // The activity is launched again after installing the package, so the settings screen
        // checks for AnkiDroid once more.
        activity = launch();
        open(activity, R.id.nav_settings);
        settings = (PreferenceFragmentCompat) screen(activity);
        assertFalse(settings.findPreference("warning_anki_not_installed").isVisible());
        assertFalse(PreferencesHelper.isUseAnki());
        clickPreference(settings, "use_anki");
        assertTrue(PreferencesHelper.isUseAnki());
        clickPreference(settings, "anki_deck");
        Dialog deck = ShadowDialog.getLatestDialog();
        ((EditText) deck.findViewById(android.R.id.edit)).setText("Words");
        click(deck, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Words", PreferencesHelper.getAnkiDeckName());
        // Clicking the toggle turns off the confirmation dialog setting.
        clickPreference(settings, "anki_show_confirmation_dialog");
        assertFalse(PreferencesHelper.isShowFlashcardConfirmationDialog());
    }

    @Test
    public void about() {
        MainActivity activity = launch();
        open(activity, R.id.nav_about);
        assertEquals("Evrador 0.4.7", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        TextView credits = activity.findViewById(R.id.about_tatoeba);
        assertTrue(credits.getMovementMethod() instanceof LinkMovementMethod);
        // The credits text must carry exactly one link, and clicking it starts an ACTION_VIEW
        // intent for the Tatoeba site.
        URLSpan[] links = ((Spanned) credits.getText()).getSpans(0, credits.length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(credits);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://tatoeba.org", view.getDataString());
    }

    @Test
    public void premium() {
        // With billing unavailable, the first launch shows the response name as a dialog message.
        // That activity is destroyed before a second launch tries again.
        OwnedPurchases.setConnectionResult(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        open(first.get(), R.id.nav_buy);
        assertTrue(shown("SERVICE UNAVAILABLE"));
        first.pause().stop().destroy();
        MainActivity activity = launch();
        open(activity, R.id.nav_buy);
        android.app.AlertDialog unavailable = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, activity.findViewById(R.id.premium_cards_layout).getVisibility());
        OwnedPurchases.setConnectionResult(BillingClient.BillingResponseCode.OK);
        // The billing result is switched to OK before the dialog's retry button is pressed, so the
        // retry connects and the premium cards appear.
        unavailable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The limits text is built from 3 free cards a day and 5 more per ad.
        assertEquals(app.getString(R.string.buy_add_to_anki_ads, 3, 5),
                ((TextView) activity.findViewById(R.id.add_to_anki_limits)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium_cards_layout).getVisibility());
        assertEquals("$1.99 $2.99", ((TextView) activity.findViewById(R.id.premium_monthly_price)).getText().toString());
        assertEquals("$14.99", ((TextView) activity.findViewById(R.id.premium_yearly_price)).getText().toString());
        // Choosing the yearly card produces a canceled purchase, which is shown as an error and
        // leaves premium off.
        activity.findViewById(R.id.premium_yearly_card).performClick();
        idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("USER CANCELED", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(PreferencesHelper.isPremiumUser());

        installLanguages("eng");
        // With an owned monthly purchase and English installed, launch turns premium on and lands
        // on the sentences screen instead of the download screen.
        OwnedPurchases.add("evrador.premium.monthly");
        activity = launch();
        assertTrue(PreferencesHelper.isPremiumUser());
        assertNull(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_buy));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_layout)).getChildCount());
        assertTrue(shown(app.getString(R.string.buy_already_premium_activated)));
        assertEquals(R.id.nav_display_sentences, destination(activity));
    }

    @Test
    public void ads() {
        MainActivity activity = launch();
        ViewGroup ads = activity.findViewById(R.id.ad_layout);
        // A non-premium launch puts exactly one AdView into the ad layout.
        assertEquals(1, ads.getChildCount());
        assertEquals("Ad", ((AdView) ads.getChildAt(0)).getText().toString());

        // With an owned yearly purchase, the relaunch shows no ads and the drawer has no buy item.
        OwnedPurchases.add("evrador.premium.yearly");
        PreferencesHelper.setPremiumUser(true);
        activity = launch();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_layout)).getChildCount());
        assertNull(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_buy));
    }
}

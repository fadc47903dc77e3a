/*
 * Checks two app rules below the screens. Removing languages must delete their sentences, texts,
 * links, audio, transcriptions and per-language table while leaving other languages intact, and
 * premium status must follow the owned purchases rather than the stored flag. The first test
 * counts rows through ScreensTest.count before and after two LanguagesManager removals. The second
 * launches the activity and inspects the preference, the menu, the ad layout and the navigation
 * destination.
 */
package com.evrador;

import android.view.ViewGroup;

import com.android.billingclient.api.OwnedPurchases;
import com.evrador.controller.LanguagesManager;
import com.evrador.controller.PreferencesHelper;
import com.evrador.database.SentenceDAO;
import com.evrador.model.Sentence;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;

import static com.evrador.ScreensTest.count;
import static com.evrador.ScreensTest.destination;
import static com.evrador.ScreensTest.open;
import static com.evrador.ScreensTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScreenRulesTest extends AppTest {

    /** Sentence ids of the stand-in's data: 1xxx eng, 3xxx jpn, 4xxx cmn. */
    private static final String REMOVED = " BETWEEN 1000 AND 3999";

    @Test
    public void removingLanguagesDeletesAllTheirData() {
        installLanguages("eng", "jpn", "cmn");
        long cmnSentences = count("SELECT count(*) FROM sentence WHERE language='cmn'");
        long cmnTranscriptions = count("SELECT count(*) FROM transcription WHERE id BETWEEN 4000 AND 4999");
        long cmnAudio = count("SELECT count(*) FROM audio WHERE _id BETWEEN 4000 AND 4999");
        assertTrue(count("SELECT count(*) FROM transcription WHERE id" + REMOVED) > 0);
        assertTrue(count("SELECT count(*) FROM audio WHERE _id" + REMOVED) > 0);
        assertTrue(cmnTranscriptions > 0);

        LanguagesManager.getInstance().removeLanguage("jpn");
        // Each removal is awaited through its toast before the next one starts, so the two
        // deletions do not overlap.
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        LanguagesManager.getInstance().removeLanguage("eng");
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.language_removed), ShadowToast.getTextOfLatestToast());

        assertEquals(Collections.singleton("cmn"), PreferencesHelper.getAvailableLanguages());
        assertFalse(PreferencesHelper.languageHasTranscriptions("jpn"));
        assertTrue(PreferencesHelper.languageHasTranscriptions("cmn"));
        assertEquals(PreferencesHelper.UNKNOWN_FLAG, PreferencesHelper.getLanguageFlagImage("jpn"));
        assertEquals(0, count("SELECT count(*) FROM sentence WHERE _id" + REMOVED));
        assertEquals(0, count("SELECT count(*) FROM text_table WHERE rowid" + REMOVED));
        // Links are checked on both ends, so no link may remain that points to or from a removed
        // sentence.
        assertEquals(0, count("SELECT count(*) FROM link WHERE sentence" + REMOVED + " OR translation" + REMOVED));
        assertEquals(0, count("SELECT count(*) FROM audio WHERE _id" + REMOVED));
        assertEquals(0, count("SELECT count(*) FROM transcription WHERE id" + REMOVED));
        assertEquals(0, count("SELECT count(*) FROM sqlite_master WHERE name='text_table_jpn'"));
        assertEquals(cmnSentences, count("SELECT count(*) FROM sentence WHERE language='cmn'"));
        assertEquals(cmnTranscriptions, count("SELECT count(*) FROM transcription WHERE id BETWEEN 4000 AND 4999"));
        assertEquals(cmnAudio, count("SELECT count(*) FROM audio WHERE _id BETWEEN 4000 AND 4999"));

        SentenceDAO dao = new SentenceDAO();
        dao.openRead();
        // The Mandarin sentence 4003 is still found but has no translations left, because its
        // linked sentences were removed. The same search with last argument 1 returns null, so it
        // is the only match.
        Sentence cat = dao.searchSentence("猫", new HashSet<>(), "", false, 0);
        assertEquals(4003, cat.getId());
        assertTrue(cat.getTranslations().isEmpty());
        assertNull(dao.searchSentence("猫", new HashSet<>(), "", false, 1));
        dao.close();
    }

    @Test
    public void premiumFollowsTheOwnedPurchases() {
        // A stored premium flag without an owned purchase is cleared at launch.
        PreferencesHelper.setPremiumUser(true);
        MainActivity activity = launch();
        assertFalse(PreferencesHelper.isPremiumUser());

        activity = launch();
        open(activity, R.id.nav_buy);
        // The purchase is added before the monthly card is clicked, so the purchase flow finds it
        // owned and turns premium on.
        OwnedPurchases.add("evrador.premium.monthly");
        activity.findViewById(R.id.premium_monthly_card).performClick();
        idle();
        assertTrue(PreferencesHelper.isPremiumUser());
        assertNull(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_buy));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_layout)).getChildCount());
        assertTrue(shown(app.getString(R.string.buy_already_premium_activated)));
        // No languages are installed in this test, so after activation the app moves to the
        // download screen.
        assertEquals(R.id.nav_download_languages, destination(activity));
    }
}

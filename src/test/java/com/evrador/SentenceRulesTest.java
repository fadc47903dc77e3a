/*
 * Tests the sentence rules that sit below the screens: SentenceDAO search filtering and paging,
 * how typed searches are kept in the back history, furigana markup turned into HTML and ruby
 * spans, pinyin tone numbers turned into tone marks, and toki pona glyph rendering. The DAO test
 * pages through results by passing the number of matches already found as the offset, so each call
 * yields the next match until it returns null. The UI test uses the AppTest helpers
 * (installLanguages, launch, waitUntil, idle) together with the row and history helpers from
 * SentencesTest.
 */
package com.evrador;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.evrador.controller.PreferencesHelper;
import com.evrador.controller.language.PinyinConverter;
import com.evrador.controller.language.TokiPonaConverter;
import com.evrador.database.SentenceDAO;
import com.evrador.model.Sentence;
import com.evrador.model.Transcription;
import com.evrador.ui.elements.FuriganaStringBuilder;
import com.evrador.ui.elements.SuperRubySpan;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A 2000dp-high screen lets several result rows be laid out at once, and the row helpers count
 * only laid-out RecyclerView children.
 */
@Config(qualifiers = "h2000dp")
public class SentenceRulesTest extends AppTest {

    /**
     * Builds the full ordered list of matching ids by using the list's current size as the offset:
     * 0 first, then 1, and so on until searchSentence returns null. For "je" in fra the calls
     * return 2001, 2002 and 2005, and the call at offset 3 returns null. Each call gets a fresh
     * copy of the language set.
     */
    private static List<Integer> ids(SentenceDAO dao, String search, Set<String> languages, String translation, boolean audio) {
        List<Integer> ids = new ArrayList<>();
        for (Sentence s; (s = dao.searchSentence(search, new HashSet<>(languages), translation, audio, ids.size())) != null; ) {
            ids.add(s.getId());
        }
        return ids;
    }

    /**
     * The codes are sorted so the assertions do not depend on the order in which the DAO returns
     * translations.
     */
    private static List<String> languages(List<Sentence> sentences) {
        List<String> languages = new ArrayList<>();
        for (Sentence s : sentences) languages.add(s.getLanguage().getIsoCode());
        Collections.sort(languages);
        return languages;
    }

    @Test
    public void searchFiltersAndPaging() {
        installLanguages("eng", "fra", "jpn");
        SentenceDAO dao = new SentenceDAO();
        dao.openRead();
        Set<String> any = new HashSet<>();
        // The query contains two spaces and still matches only sentence 1002. The next line checks
        // that a query with an apostrophe matches only 2001.
        assertEquals(Arrays.asList(1002), ids(dao, "I  rea", any, "", false));
        assertEquals(Arrays.asList(2001), ids(dao, "t'ai", any, "", false));
        assertEquals(Arrays.asList(2001, 2002, 2005), ids(dao, "je", Collections.singleton("fra"), "", false));
        assertEquals(Arrays.asList(), ids(dao, "je", Collections.singleton("eng"), "", false));
        // The audio flag narrows the matches for "I" to the two sentences that have audio.
        assertEquals(Arrays.asList(1001, 1002), ids(dao, "I", any, "", true));
        Sentence cat = dao.searchSentence("猫", new HashSet<>(), "", false, 0);
        assertEquals("猫が寝ている。", cat.getText());
        assertEquals(Arrays.asList("eng", "fra"), languages(cat.getTranslations()));
        Sentence love = dao.searchSentence("je", Collections.singleton("fra"), "jpn", false, 0);
        assertEquals(Arrays.asList("jpn"), languages(love.getTranslations()));
        assertEquals(Arrays.asList(2001, 2002, 2005), ids(dao, "je", Collections.singleton("fra"), "jpn", false));
        assertEquals(Arrays.asList("eng", "fra"), languages(dao.getSentence(3001).getTranslations()));
        // The empty query is repeated twenty times so the fra-only translation filter is checked
        // across several results of that query, not just one.
        for (int i = 0; i < 20; i++) {
            assertEquals(Arrays.asList("fra"), languages(dao.searchSentence("", Collections.singleton("eng"), "fra", false, 0).getTranslations()));
        }
        dao.close();
    }

    @Test
    public void typedOnSearchReplacesItsHistoryState() {
        installLanguages("eng", "fra");
        MainActivity activity = launch();
        // Typing is held off until the fragment's history has finished restoring.
        waitUntil(() -> SentencesTest.rows(activity).size() == 1 && !SentencesTest.history(activity).isRestoring());
        SentencesTest.search(activity, "I");
        waitUntil(() -> SentencesTest.rows(activity).size() == 4);
        SentencesTest.search(activity, "I d");
        waitUntil(() -> SentencesTest.rows(activity).size() == 1);
        SentencesTest.search(activity, "je");
        waitUntil(() -> SentencesTest.rows(activity).size() == 3);
        activity.onBackPressed();
        waitUntil(() -> SentencesTest.rows(activity).equals(Arrays.asList("I drink water.")));
        assertEquals("I d", ((EditText) activity.findViewById(R.id.sentences_search)).getText().toString());
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads SuperRubySpan's private reading field by reflection, so the tests can check which
     * reading each span carries.
     */
    private static String reading(SuperRubySpan span) throws Exception {
        Field field = SuperRubySpan.class.getDeclaredField("reading");
        field.setAccessible(true);
        return (String) field.get(span);
    }

    @Test
    public void furiganaOneReadingPerKanjiOrOneOverTheGroup() throws Exception {
        // When the number of readings equals the number of kanji, each kanji gets its own ruby:
        // 日本|に|ほん gives spans 0-1 and 1-2. A single reading spans the whole group: 今日|きょう gives
        // span 3-5.
        String text = "[日本|に|ほん]と[今日|きょう]は[本|ほん]";
        assertEquals("<ruby>日<rt>に</rt></ruby><ruby>本<rt>ほん</rt></ruby>と<ruby>今日<rt>きょう</rt></ruby>は<ruby>本<rt>ほん</rt></ruby>",
                FuriganaStringBuilder.buildHtmlString(text));
        Spanned spanned = FuriganaStringBuilder.buildSpannableString(text);
        assertEquals("日本と今日は本", spanned.toString());
        SuperRubySpan[] spans = spanned.getSpans(0, spanned.length(), SuperRubySpan.class);
        List<String> found = new ArrayList<>();
        for (SuperRubySpan span : spans) {
            found.add(spanned.getSpanStart(span) + "-" + spanned.getSpanEnd(span) + ":" + reading(span));
        }
        // Sorted because getSpans guarantees no particular order.
        Collections.sort(found);
        assertEquals(Arrays.asList("0-1:に", "1-2:ほん", "3-5:きょう", "6-7:ほん"), found);

        // Here there is one kanji but two readings, so the readings are joined and ほん is placed
        // over the single character.
        assertEquals("は<ruby>本<rt>ほん</rt></ruby>", FuriganaStringBuilder.buildHtmlString("は[本|ほ|ん]"));
        Spanned more = FuriganaStringBuilder.buildSpannableString("は[本|ほ|ん]");
        assertEquals("ほん", reading(more.getSpans(0, more.length(), SuperRubySpan.class)[0]));
    }

    /**
     * Wraps the text in a Latn transcription and returns the text of the first converted result.
     */
    private static String pinyin(String text) {
        return PinyinConverter.toPinyin(Collections.singletonList(new Transcription("Latn", null, text))).get(0).getText();
    }

    @Test
    public void pinyinToneMarks() {
        // A tone digit becomes a mark on the syllable's vowel and the digit is removed. In hao3
        // the mark goes on a, in xie4 on e, in dou1 on o, and in gui4 and liu2 on the last vowel.
        // Capitals are kept, as in Er4 becoming Èr.
        assertEquals("Wǒ ài nǐ.", pinyin("Wo3 ai4 ni3."));
        assertEquals("hǎo xiè dōu guì liú Èr", pinyin("hao3 xie4 dou1 gui4 liu2 Er4"));
        // Both v and u: are written as ü, which then carries the tone mark.
        assertEquals("lǜ nǚ lüè Lǘ", pinyin("lv4 nu:3 lu:e4 Lu:2"));
        // Tone 5 and syllables without a digit stay unmarked. Digits that do not end a pinyin
        // syllable, such as in MP3 or a lone 2, are left as they are.
        assertEquals("ma ma shuìjiào MP3 TV 2", pinyin("ma5 ma shui4jiao4 MP3 TV 2"));
        Transcription hant = new Transcription("Hant", null, "我愛你3");
        // A transcription that is not in Latn script is returned as the very same object,
        // unchanged.
        assertSame(hant, PinyinConverter.toPinyin(Collections.singletonList(hant)).get(0));
    }

    @Test
    public void tokiPonaGlyphs() {
        // The words jan, li and mi each become the placeholder text mmm carrying an ImageSpan,
        // three in total. The capitalised name Sonja and the unknown word xyz stay as plain text.
        Spanned glyphs = (Spanned) TokiPonaConverter.convertToGlyphs("jan Sonja li, mi xyz", 38, Color.BLACK, false);
        assertEquals("mmm Sonja mmm, mmm xyz", glyphs.toString());
        assertEquals(3, glyphs.getSpans(0, glyphs.length(), ImageSpan.class).length);
        String html = TokiPonaConverter.getHtmlGlyphs("mi Sonja!");
        // Counting the "<svg" splits shows that exactly one glyph is emitted, for mi, and the rest
        // of the text follows it unchanged.
        assertEquals(1, html.split("<svg", -1).length - 1);
        assertTrue(html.startsWith("<svg style="));
        assertTrue(html.endsWith("</svg> Sonja!"));
    }
}

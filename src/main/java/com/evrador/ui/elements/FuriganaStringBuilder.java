/*
 * Parses bracketed furigana markup in one pass with a three-state machine (outside, in the kanji
 * part, in the readings), copying plain text and kanji to the output and keeping one Kanji record
 * per ruby range. At each closing bracket the group is emitted per kanji when the reading count
 * equals the kanji count, or else as one range over all its kanji with the readings concatenated.
 * HTML mode writes ruby and rt tags inline; spannable mode sets a SuperRubySpan over each recorded
 * range after the loop.
 */
package com.evrador.ui.elements;

import android.text.SpannableString;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a string containing the furigana tags to a string containing
 * ruby spans or HTML ruby tags.
 * The string format should be:
 *      [<kanji>|<reading1>|...].
 * For example:
 *      [本|も]
 *      [本|もと]
 * When the number of readings matches the number of kanji, each kanji gets its own
 * reading; otherwise the concatenated reading covers the whole kanji group.
 */
public class FuriganaStringBuilder {
    private static final char START_KANJI = '[';
    private static final char INTER_KANJI = '|';
    private static final char END_KANJI = ']';

    public static SpannableString buildSpannableString(CharSequence inputString) {
        // The cast holds because build returns a SpannableString for this type and a String for
        // HTML.
        return (SpannableString) build(inputString, StringType.SPANNABLE_STRING);
    }

    public static String buildHtmlString(CharSequence inputString) {
        return (String) build(inputString, StringType.HTML);
    }

    private static CharSequence build(CharSequence inputString, StringType stringType) {
        Position position = Position.OUTSIDE;
        // Readings of the current group, one builder per part separated by '|'; replaced at each
        // group's first '|'.
        List<StringBuilder> previousFurigana = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        List<Kanji> kanjis = new ArrayList<>();
        // Index in kanjis of the current group's first kanji, taken at '[' as the list size; it
        // stays valid because a grouped merge removes only entries after it.
        int previousKanjiStart = -1;
        int furiganaIndex = 0;
        // Position in the output text, without tags
        int i = 0;

        for (int j = 0; j < inputString.length(); j++) {
            final char c = inputString.charAt(j);
            switch (position) {
                case OUTSIDE:
                    if (c == START_KANJI) {
                        position = Position.KANJI;
                        previousKanjiStart = kanjis.size();
                    } else {
                        out.append(c);
                        i++;
                    }
                    break;
                case KANJI:
                    if (c == INTER_KANJI) {
                        position = Position.FURIGANA;
                        furiganaIndex = 0;
                        previousFurigana = new ArrayList<>();
                        previousFurigana.add(new StringBuilder());
                    } else {
                        // i counts only text characters, never tags, so in spannable mode it is
                        // the kanji's index in the output; for "a[日本|に|ほん]", 日 gets position 1 and
                        // 本 position 2.
                        kanjis.add(new Kanji(i, c));
                        i++;
                    }
                    break;
                case FURIGANA:
                    if (c == INTER_KANJI) {
                        previousFurigana.add(new StringBuilder());
                        furiganaIndex++;
                    } else if (c == END_KANJI) {
                        int kanjiListSize = kanjis.size() - previousKanjiStart;
                        // For "a[日本|に|ほん]" two kanji meet two readings, so 日 gets range 1..2 with
                        // に and 本 range 2..3 with ほん; "a[日本|にほん]" has one reading and falls to the
                        // grouped branch.
                        if (kanjiListSize == previousFurigana.size()) {
                            for (int k = 0; k < kanjiListSize; k++) {
                                switch (stringType) {
                                    case HTML:
                                        out.append("<ruby>");
                                        out.append(kanjis.get(previousKanjiStart + k).kanji);
                                        out.append("<rt>");
                                        out.append(previousFurigana.get(k));
                                        out.append("</rt></ruby>");
                                        break;
                                    case SPANNABLE_STRING:
                                        out.append(kanjis.get(previousKanjiStart + k).kanji);
                                        kanjis.get(previousKanjiStart + k).furigana = previousFurigana.get(k);
                                        break;
                                }
                            }
                        } else {
                            // Grouped case: the first record grows over the whole group, so
                            // "a[日本|にほん]" gives size 2 and one range 1..3 reading にほん; it is also
                            // taken when readings outnumber kanji, as "[本|も|と]" yields もと over one
                            // character.
                            kanjis.get(previousKanjiStart).size = kanjiListSize;
                            kanjis.get(previousKanjiStart).furigana = concatAll(previousFurigana);
                            if (StringType.HTML.equals(stringType)) {
                                out.append("<ruby>");
                            }
                            for (int k = 0; k < kanjiListSize; k++) {
                                out.append(kanjis.get(previousKanjiStart + k).kanji);
                            }
                            if (StringType.HTML.equals(stringType)) {
                                out.append("<rt>");
                                out.append(concatAll(previousFurigana));
                                out.append("</rt></ruby>");
                            }
                            // Drops the merged records so each remaining Kanji maps to exactly one
                            // span.
                            kanjis.subList(previousKanjiStart + 1, previousKanjiStart + kanjiListSize).clear();
                        }
                        position = Position.OUTSIDE;
                    } else {
                        previousFurigana.get(furiganaIndex).append(c);
                        // Also builds each kanji's own reading, which the grouped case later
                        // replaces with the concatenation. A reading part past the group's last
                        // kanji has no kanji of its own.
                        if (previousKanjiStart + furiganaIndex < kanjis.size()) {
                            kanjis.get(previousKanjiStart + furiganaIndex).furigana.append(c);
                        }
                    }
                    break;
            }
        }
        switch (stringType) {
            case SPANNABLE_STRING:
                SpannableString spanOut = new SpannableString(out);
                for (Kanji kanji : kanjis) {
                    // The end is exclusive at position plus size, so a grouped record covers all
                    // its kanji.
                    spanOut.setSpan(new SuperRubySpan(kanji.furigana), kanji.position, kanji.position + kanji.size,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return spanOut;
            default:
                return out.toString();
        }
    }

    private static StringBuilder concatAll(List<StringBuilder> previousFurigana) {
        StringBuilder fullFurigana = new StringBuilder();
        for(StringBuilder str: previousFurigana) {
            fullFurigana.append(str);
        }
        return fullFurigana;
    }

    private enum Position {
        OUTSIDE,
        KANJI,
        FURIGANA
    }

    /**
     * position is the index in the tag-free text, size the number of characters the reading covers
     * (1 unless merged), furigana the reading given to the span.
     */
    private static class Kanji {
        public int position;
        public int size = 1;
        public char kanji;
        public StringBuilder furigana = new StringBuilder();

        public Kanji(int position, char kanji) {
            this.position = position;
            this.kanji = kanji;
        }
    }
}

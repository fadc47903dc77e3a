package com.evrador.controller.language;

import com.evrador.model.ScriptName;
import com.evrador.model.Transcription;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns pinyin written with tone numbers into pinyin with tone marks.
 * For example "Wo3 ai4 ni3." becomes "Wǒ ài nǐ." and "lv4" or "lu:4" becomes "lǜ".
 */
public class PinyinConverter {

    /**
     * A run of letters (u: counts as one letter) and the tone number after it, if any.
     * In "Zhong1guo2" the runs are "Zhong" with 1 and "guo" with 2.
     */
    private static final Pattern SYLLABLE = Pattern.compile("((?:[Uu]:|[A-Za-zÜü])+)([1-5]?)");

    /**
     * Combining macron, acute, caron and grave for tones 1 to 4.
     */
    private static final String TONE_MARKS = "\u0304\u0301\u030C\u0300";

    private static final String VOWELS = "aeiouü";

    /**
     * Latin transcriptions get tone marks. Other ones are kept as they are.
     */
    public static List<Transcription> toPinyin(List<Transcription> transcriptions) {
        List<Transcription> result = new ArrayList<>();
        for (Transcription transcription : transcriptions) {
            if (ScriptName.LATIN.equals(transcription.getScriptName())) {
                result.add(new Transcription(transcription.getScriptName(),
                        transcription.getUsername(), toPinyin(transcription.getText())));
            } else {
                result.add(transcription);
            }
        }
        return result;
    }

    private static String toPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        Matcher m = SYLLABLE.matcher(text);
        int last = 0;
        while (m.find()) {
            sb.append(text, last, m.start());
            sb.append(markSyllable(m.group(1), m.group(2)));
            last = m.end();
        }
        sb.append(text, last, text.length());
        return sb.toString();
    }

    /**
     * Tone 5 or no number leaves the syllable unmarked (neutral tone). v stands for ü only
     * before a tone number, so words without one keep their v.
     */
    private static String markSyllable(String syllable, String tone) {
        syllable = syllable.replace("u:", "ü").replace("U:", "Ü");
        if (tone.isEmpty()) {
            return syllable;
        }
        syllable = syllable.replace('v', 'ü').replace('V', 'Ü');
        if (tone.equals("5")) {
            return syllable;
        }
        String lower = syllable.toLowerCase(Locale.ROOT);
        // The mark goes on a or e, else on the o of "ou", else on the last vowel.
        int i = lower.indexOf('a');
        if (i < 0) i = lower.indexOf('e');
        if (i < 0) i = lower.indexOf("ou");
        for (int k = lower.length() - 1; i < 0 && k >= 0; k--) {
            if (VOWELS.indexOf(lower.charAt(k)) >= 0) i = k;
        }
        // Without a vowel, such as "MP3", the digit is not a tone and stays.
        if (i < 0) {
            return syllable + tone;
        }
        String marked = syllable.substring(0, i + 1) + TONE_MARKS.charAt(tone.charAt(0) - '1')
                + syllable.substring(i + 1);
        // NFC joins the vowel and its mark into one character, such as ǒ.
        return Normalizer.normalize(marked, Normalizer.Form.NFC);
    }
}

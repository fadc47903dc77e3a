/*
 * Turns lowercase words in a text into Toki Pona glyphs, either as image spans in a
 * SpannableStringBuilder for a TextView or as inline SVG markup in a plain string. convertToGlyphs
 * scans the text one character at a time and collects each word. It hands the word to appendGlyph,
 * which builds an SVG from string resources found by reflection on "tokipona_" plus the word. A
 * word with no matching resource stays as plain text in both modes.
 */
package com.evrador.controller.language;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.evrador.R;
import com.privetia.app.StaticApplication;

import java.lang.reflect.Field;

public class TokiPonaConverter {

    /**
     * Uses the view's line height and current text color so the glyphs match the surrounding text,
     * then replaces the view's text.
     */
    public static void convertToGlyphs(TextView tv) {
        String text = tv.getText().toString();
        int color = tv.getCurrentTextColor();
        int h = tv.getLineHeight();
        tv.setText(convertToGlyphs(text, h, color, false));
    }

    /**
     * In HTML mode h and color are unused; glyphs are sized in em instead.
     */
    public static String getHtmlGlyphs(final String text) {
        return convertToGlyphs(text, 0, 0, true).toString();
    }

    public static CharSequence convertToGlyphs(String text, int h, int color, boolean html) {
        boolean createGlyph = false;
        StringBuilder sb = new StringBuilder();
        CharSequence cs;
        char lastChar, c = ' ';
        if (html) {
            cs = new StringBuilder();
        } else {
            cs = new SpannableStringBuilder();
        }
        // A space is assumed before the first character, so a word may start at index 0.
        for (int i = 0; i < text.length(); i++) {
            lastChar = c;
            c = text.charAt(i);
            if (createGlyph) {
                // Any character outside a-z ends the word: the glyph is emitted, then that
                // character as text, so "mi moku." gives glyph mi, space, glyph moku, period.
                if (c < 'a' || c > 'z') {
                    appendGlyph(cs, sb, h, color, html);
                    Appender.append(cs, c);
                    createGlyph = false;
                } else {
                    sb.append(c);
                }
            } else {
                // A word starts only at a lowercase a-z letter not preceded by a letter, so "Jan"
                // stays text: 'J' is not lowercase and 'a' follows a letter.
                if (c >= 'a' && c <= 'z' && !Character.isLetter(lastChar)) {
                    sb = new StringBuilder();
                    sb.append(c);
                    createGlyph = true;
                } else {
                    Appender.append(cs, c);
                }
            }
        }
        // A word may still be pending when the text ends with it
        if (createGlyph) {
            appendGlyph(cs, sb, h, color, html);
        }
        return cs;
    }

    private static void appendGlyph(CharSequence cs, StringBuilder sb, int h, int color, boolean html) {
        if (html) {
            ((StringBuilder) cs).append(getHtmlGlyph(sb.toString()));
        } else {
            Drawable d = getDrawableGlyph(sb.toString(), h, color);
            if (d == null) {
                ((SpannableStringBuilder) cs).append(sb);
            } else {
                // Width keeps a 67:76 ratio to height with integer division: h = 40 gives 35 px.
                d.setBounds(0, 0, 67 * h / 76, h);
                // The three placeholder characters carry the ImageSpan, so they are drawn as the
                // image rather than as text.
                ImageSpan img = new ImageSpan(d);
                ((SpannableStringBuilder) cs).append("mmm", img,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static String getHtmlGlyph(final String glyphName) {
        String glyph = glyphName;
        try {
            // 0.8815789em is 67/76 of 1em, the same ratio as the drawable size.
            glyph = getGlyphStr(glyphName, "0.8815789em", "1em", "currentColor", "1");
            // Every "<svg" gets vertical centering so the glyph lines up with the text.
            glyph = glyph.replace("<svg", "<svg style=\"vertical-align: middle;\"");
        } catch (IllegalAccessException e) {
            // No glyph available: keep the word as text
        } catch (NoSuchFieldException e) {
            // No glyph available: keep the word as text
        }
        return glyph;
    }

    private static Drawable getDrawableGlyph(final String glyphName, int h, int color) {
        try {
            int w = 67 * h / 76;
            // The ARGB color is split: the mask keeps #RRGGBB and alpha becomes the opacity, e.g.
            // 0x80FF0000 gives "#FF0000" and about 0.502.
            SVG svg = SVG.getFromString(getGlyphStr(glyphName, w + "px", h + "px",
                    String.format("#%06X", (0xFFFFFF & color)), "" + Color.alpha(color) / 255f));
            return new PictureDrawable(svg.renderToPicture(w, h));
        } catch (IllegalAccessException | SVGParseException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchFieldException e) {
            // An unknown word returns null, and appendGlyph then keeps it as text.
            return null;
        }
    }

    private static String getGlyphStr(final String glyphName, String width, String height,
                                      String stroke, String strokeOpacity)
            throws NoSuchFieldException, IllegalAccessException {
        // The glyph's SVG body is looked up by resource name
        Field field = R.string.class.getDeclaredField("tokipona_" + glyphName);
        // getInt on a static field ignores its argument.
        int glyphId = field.getInt(field);
        Resources res = StaticApplication.getApplication().getResources();
        // The header is a format string filled with width, height, stroke and opacity, then joined
        // with the glyph body and the footer.
        return res.getString(R.string.header_tokipona, width, height,
                stroke, strokeOpacity) + res.getString(glyphId) +
                res.getString(R.string.footer_tokipona);
    }

    /**
     * Appends a character to either a StringBuilder or a SpannableStringBuilder.
     */
    private static class Appender {
        /**
         * Other CharSequence types are ignored; convertToGlyphs only builds these two.
         */
        public static void append(CharSequence cs, char c) {
            if (cs instanceof StringBuilder) {
                ((StringBuilder) cs).append(c);
            } else if (cs instanceof SpannableStringBuilder) {
                ((SpannableStringBuilder) cs).append(c);
            }
        }
    }
}

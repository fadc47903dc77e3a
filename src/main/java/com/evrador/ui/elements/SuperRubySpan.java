package com.evrador.ui.elements;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text with its reading centred above it in smaller type, as in ruby text.
 * The span is as wide as the wider of the two, and the line gets room above for the reading.
 */
public class SuperRubySpan extends ReplacementSpan {
    /**
     * The reading is drawn at half the size of the text.
     */
    private static final float RUBY_SCALE = 0.5f;

    private final String reading;

    public SuperRubySpan(CharSequence reading) {
        this.reading = reading.toString();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint rubyPaint = getRubyPaint(paint);
        if (fm != null) {
            paint.getFontMetricsInt(fm);
            // The ascent is raised by the reading's full height.
            Paint.FontMetricsInt rubyFm = rubyPaint.getFontMetricsInt();
            int rubyHeight = rubyFm.descent - rubyFm.ascent;
            fm.ascent -= rubyHeight;
            fm.top -= rubyHeight;
        }
        return (int) Math.ceil(Math.max(paint.measureText(text, start, end),
                rubyPaint.measureText(reading)));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Paint rubyPaint = getRubyPaint(paint);
        float textWidth = paint.measureText(text, start, end);
        float rubyWidth = rubyPaint.measureText(reading);
        float width = Math.max(textWidth, rubyWidth);
        canvas.drawText(text, start, end, x + (width - textWidth) / 2, y, paint);
        // The reading's descent touches the text's ascent.
        canvas.drawText(reading, x + (width - rubyWidth) / 2, y + paint.ascent() - rubyPaint.descent(),
                rubyPaint);
    }

    private static Paint getRubyPaint(Paint paint) {
        TextPaint rubyPaint = new TextPaint(paint);
        rubyPaint.setTextSize(paint.getTextSize() * RUBY_SCALE);
        return rubyPaint;
    }
}

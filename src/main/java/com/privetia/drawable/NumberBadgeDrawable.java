/*
 * Draws a filled circle with an integer centred in it, sized to the drawable's bounds, and draws
 * nothing while the value is 0. One Paint is reused for the circle and then the text, so its
 * colour and alpha are set again before each shape. The level set by setAlpha scales each colour's
 * own alpha instead of replacing it. The colour and value setters call invalidateSelf so that the
 * host redraws.
 */
package com.privetia.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

public class NumberBadgeDrawable extends Drawable
{
    /**
     * Scratch rect that draw fills with the measured text bounds, so that no new Rect is made per
     * frame.
     */
    private final Rect r = new Rect();

    private int value = 0;
    private final Paint badgePaint = new Paint();
    private int badgeColor, textColor;
    /**
     * Drawable-level alpha in 0-255, multiplied into the alpha of each colour at draw time.
     */
    private int alpha = 255;

    public NumberBadgeDrawable(int badgeColor, int textColor)
    {
        super();

        badgePaint.setAntiAlias(true);
        badgePaint.setTypeface(Typeface.DEFAULT_BOLD);

        this.badgeColor = badgeColor;
        this.textColor = textColor;
    }

    public NumberBadgeDrawable()
    {
        this(Color.RED, Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (this.value != 0)
        {
            Rect bounds = getBounds();
            float centerX, centerY, radius;
            centerX = bounds.exactCenterX();
            centerY = bounds.exactCenterY();
            // The circle fits the shorter side: bounds (0, 0, 20, 30) give centre (10, 15) and
            // radius 10.
            radius = Math.min(bounds.width(), bounds.height()) / 2f;

            badgePaint.setColor(badgeColor);
            // Example: a badge colour alpha of 255 and a drawable alpha of 128 give 255*128/255 =
            // 128. A colour alpha of 128 with the same drawable alpha gives 64.
            badgePaint.setAlpha(Color.alpha(badgeColor) * alpha / 255);
            canvas.drawCircle(centerX, centerY, radius, badgePaint);

            String valueStr = String.valueOf(this.value);

            badgePaint.setColor(this.textColor);
            badgePaint.setAlpha(Color.alpha(this.textColor) * alpha / 255);
            // The text size in pixels equals the radius, so bigger badges get bigger digits.
            badgePaint.setTextSize(radius);
            badgePaint.getTextBounds(valueStr, 0, valueStr.length(), r);
            // Subtracting r.left and r.bottom removes the glyph offset from the baseline origin,
            // so the ink bounds, not the baseline, are centred on the circle's centre.
            canvas.drawText(valueStr, centerX - (float) r.width() / 2 - r.left, centerY + (float) r.height() / 2 - r.bottom, badgePaint);
        }
    }

    @Override
    public void setAlpha(int alpha)
    {
        // No invalidateSelf follows here, so the new alpha shows only at the next redraw.
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        badgePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    public void setBadgeColor(@ColorInt int badgeColor)
    {
        this.badgeColor = badgeColor;

        invalidateSelf();
    }

    @ColorInt
    public int getBadgeColor()
    {
        return this.badgeColor;
    }

    public void setTextColor(@ColorInt int textColor)
    {
        this.textColor = textColor;
        invalidateSelf();
    }

    @ColorInt
    public int getTextColor()
    {
        return this.textColor;
    }

    public void setValue(int value)
    {
        this.value = value;
        invalidateSelf();
    }

    public int getValue()
    {
        return this.value;
    }
}

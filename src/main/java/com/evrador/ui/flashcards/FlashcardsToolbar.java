/*
 * Builds a two-line block for the activity toolbar: a bold title above a stats line showing cards
 * studied today and cards remaining. FlashcardsFragment creates it, then pushes counts through
 * setStudiedToday and setRemaining. Each setter stores its number as text and reformats the stats
 * line, and both counts show "-" until they are first set.
 */
package com.evrador.ui.flashcards;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.evrador.R;

public class FlashcardsToolbar extends LinearLayout {

    public final int defaultTextColor;
    private String studiedToday = "-";
    private String remaining = "-";
    private final TextView statsView;

    public FlashcardsToolbar(Context context) {
        super(context);
        // Width 0 with weight 1 makes the block fill whatever width the menu button leaves in the
        // horizontal toolbar.
        setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        setOrientation(LinearLayout.VERTICAL);

        // retrieve theme's default text color in the top menu (basically white)
        TypedArray a = context.obtainStyledAttributes(R.style.AppTheme_PopupOverlay, new int[]{android.R.attr.textColorPrimaryInverse});
        // The colour comes from the inverse primary text colour of the popup overlay style, with
        // white as the fallback. recycle then releases the TypedArray.
        defaultTextColor = a.getColor(0, Color.WHITE);
        a.recycle();

        // resolve the actionBarSize size
        TypedValue tv = new TypedValue();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        // complexToDimension converts the theme dimension to pixels for this display, so the
        // heights below are in pixels.
        final float actionBarSize = TypedValue.complexToDimension(tv.data, metrics);

        // add title view
        // the title view is 1/2 * ActionBarSize high, the stats view 3/10 * ActionBarSize
        TextView title = new TextView(context);
        title.setTextColor(defaultTextColor);
        title.setWidth(LayoutParams.MATCH_PARENT);
        // On API 26 and up, fixed heights plus uniform autosizing from 1 px to the full bar height
        // in 1 px steps shrink the text to fit. For example, a 168 px bar gives an 84 px title and
        // a 50 px stats line (3 × 168 / 10 = 50.4, truncated). Older versions keep default heights
        // and text sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            title.setHeight((int) (actionBarSize / 2));
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    title, 1, (int) actionBarSize, 1, TypedValue.COMPLEX_UNIT_PX);
        }
        title.setTypeface(null, Typeface.BOLD);
        title.setText(R.string.menu_flashcards);
        addView(title);

        statsView = new TextView(context);
        statsView.setTextColor(defaultTextColor);
        statsView.setWidth(LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            statsView.setHeight((int) (3 * actionBarSize / 10));
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    statsView, 1, (int) actionBarSize, 1, TypedValue.COMPLEX_UNIT_PX);
        }
        // statsView is assigned just above, so the first format call fills the line with "-" for
        // both counts.
        updateStats();
        addView(statsView);
    }

    public void setStudiedToday(int cardsStudiedCount) {
        this.studiedToday = String.valueOf(cardsStudiedCount);
        updateStats();
    }

    public void setRemaining(int cardsRemainingCount) {
        this.remaining = String.valueOf(cardsRemainingCount);
        updateStats();
    }

    private void updateStats() {
        // Both counts are passed as already converted strings into the flashcards_stats format.
        statsView.setText(getResources().getString(R.string.flashcards_stats, studiedToday, remaining));
    }
}

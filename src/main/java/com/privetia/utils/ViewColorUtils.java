package com.privetia.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;

/**
 * Class with helpful methods for colors in views.
 */
public class ViewColorUtils {
    public static void setBackground(View view, int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Alpha rises by 20, capped at 255: 100 gives 120, 240 gives 255.
        a = (a > 235) ? 255 : a + 20;

        // Each channel moves 30 toward the middle, staying within 0..255: 50 gives 80, 200 gives
        // 170.
        r = (r < 128) ? r + 30 : r - 30;
        g = (g < 128) ? g + 30 : g - 30;
        b = (b < 128) ? b + 30 : b - 30;

        // Opaque white base, tinted per state by the list below. setBackgroundTintList needs API
        // 21 or higher.
        view.setBackgroundColor(Color.WHITE);

        // Pressed state uses the adjusted color, any other state the given one.
        int[][] states = new int[][] {
                new int[] {-android.R.attr.state_pressed},
                new int[] {android.R.attr.state_pressed}
        };

        int[] colors = new int[] {
                color, Color.argb(a, r, g, b)
        };

        ColorStateList stateList = new ColorStateList(states, colors);
        view.setBackgroundTintList(stateList);
    }
}

// Stand-in for com.rarepebble.colorpicker.ColorPickerView of the rarepebble colour picker library,
// which is not served here. A preview above one slider per channel (alpha, red, green, blue).
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerView extends LinearLayout {

    private static final String[] CHANNEL_NAMES = { "A", "R", "G", "B" };

    private final TextView preview;
    private final SeekBar[] channels = new SeekBar[4];

    public ColorPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        preview = new TextView(context);
        preview.setMinHeight(3 * padding);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // One slider from 0 to 255 per ARGB channel stands in for the library's hue and saturation
        // picker, so a colour is set channel by channel here and the preview shows it as eight hex
        // digits.
        for (int i = 0; i < channels.length; i++) {
            LinearLayout row = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(CHANNEL_NAMES[i]);
            row.addView(label);
            channels[i] = new SeekBar(context);
            channels[i].setMax(255);
            channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    showColor();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(channels[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            addView(row);
        }
        setColor(Color.BLACK);
    }

    public int getColor() {
        return Color.argb(channels[0].getProgress(), channels[1].getProgress(),
                channels[2].getProgress(), channels[3].getProgress());
    }

    public void setColor(int color) {
        channels[0].setProgress(Color.alpha(color));
        channels[1].setProgress(Color.red(color));
        channels[2].setProgress(Color.green(color));
        channels[3].setProgress(Color.blue(color));
        showColor();
    }

    private void showColor() {
        int color = getColor();
        preview.setBackgroundColor(color);
        preview.setText(String.format("#%08X", color));
        preview.setTextColor(Color.alpha(color) > 128
                && Color.red(color) + Color.green(color) + Color.blue(color) <= 3 * 128
                ? Color.WHITE : Color.BLACK);
    }
}

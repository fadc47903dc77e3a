/*
 * A horizontal row pairing a label with a button that shows and edits a color. Tapping the button
 * opens a dialog with a ColorPickerView preset to the current color, and confirming it passes the
 * pick to setColor. setColor updates the button's tint, hex text and text contrast, then notifies
 * a listener set shared by all instances, passing this form's id. The constructor ends with
 * setColor, so already registered listeners also hear each form's initial color.
 */
package com.evrador.ui.elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.rarepebble.colorpicker.ColorPickerView;
import com.evrador.R;

import java.util.HashSet;
import java.util.Set;

public class ColorPickerForm extends LinearLayout {
    /**
     * Static, so one registration receives changes from every form; the HashSet ignores adding the
     * same listener twice.
     */
    private static final Set<OnColorChangedListener> onColorChangedListeners = new HashSet<>();
    private static final int DEFAULT_COLOR = Color.BLACK;
    private final Button colorButton;
    private final int id;
    private int color = DEFAULT_COLOR;

    public ColorPickerForm(Context context) {
        this(context, null);
    }

    public ColorPickerForm(Context context, AttributeSet attrs) {
        super(context);
        this.setOrientation(LinearLayout.HORIZONTAL);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerForm);

        String title = ta.getString(R.styleable.ColorPickerForm_title);
        int defaultColor = ta.getColor(R.styleable.ColorPickerForm_defaultColor, DEFAULT_COLOR);
        // Defaults to 0 when the attribute is absent, so listeners can't tell such forms apart.
        id = ta.getInteger(R.styleable.ColorPickerForm_id, 0);
        ta.recycle();

        TextView textView = new TextView(context);
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textView.setLayoutParams(layoutParams);
        if (title != null) {
            textView.setText(title);
        }

        colorButton = new Button(context);
        layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        colorButton.setLayoutParams(layoutParams);
        colorButton.setOnClickListener(v -> {
            final ColorPickerView colorPicker = new ColorPickerView(context);
            colorPicker.setColor(color);
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setView(colorPicker)
                .setPositiveButton(android.R.string.ok,
                    (dialogInterface, i) -> setColor(colorPicker.getColor()))
                .setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        });

        this.addView(textView);
        this.addView(colorButton);

        setColor(defaultColor);
    }

    public int getColor() {
        return color;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
        colorButton.setBackgroundTintList(ColorStateList.valueOf(color));
        // %X prints the full 32-bit value, so alpha shows whenever it is nonzero: opaque black
        // 0xFF000000 becomes "#FF000000", while 0x0000FF00 pads to "#00FF00".
        colorButton.setText(String.format("#%06X", color));
        // White text only for colors with alpha above 128 whose channel sum is at most 384, an
        // average of 128 or less; opaque red (sum 255) gets white, opaque yellow (sum 510) gets
        // black, and any color with alpha 128 or less gets black.
        if (Color.alpha(color) > 128 && Color.red(color) + Color.blue(color) + Color.green(color) <= 3 * 128) {
            colorButton.setTextColor(Color.WHITE);
        } else {
            colorButton.setTextColor(Color.BLACK);
        }
        for(OnColorChangedListener onColorChangedListener: onColorChangedListeners) {
            onColorChangedListener.onColorChanged(getContext(), id, color);
        }
    }

    static public void addOnColorChangedListener(ColorPickerForm.OnColorChangedListener onColorChangedListener) {
        onColorChangedListeners.add(onColorChangedListener);
    }

    static public void removeOnColorChangedListener(ColorPickerForm.OnColorChangedListener onColorChangedListener) {
        onColorChangedListeners.remove(onColorChangedListener);
    }

    public interface OnColorChangedListener {
        void onColorChanged(@NonNull Context context, int id, @ColorInt int color);
    }
}

/*
 * An EditText whose end-side compound drawable acts as a button: while the text is empty it pastes
 * the clipboard text, and otherwise it clears the field. The view listens to its own text changes
 * and swaps both the drawable and activeButton on each one, so the icon and the action match the
 * text. Layout direction is read once at construction and decides whether the icon sits on the
 * right or the left. A touch listener treats an UP inside the icon's width at that edge as a press
 * and leaves every other touch to the EditText.
 */
package com.privetia.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import com.privetia.R;
import com.privetia.utils.ClipboardUtils;

/**
 * Can be used as a usual EditText widget, when it is empty a "paste" button appears, allowing the user to fill the edit text with text in clipboard. When the edit text is not empty a "clear" button appears, allowing you to clear the
 * text.
 */
public class PasteOrClearEditText extends AppCompatEditText implements TextWatcher
{
    /**
     * Fixed at construction, so a later change of layout direction doesn't move the icon.
     */
    private final boolean ltr;
    private Drawable pasteDrawable;
    private Drawable clearDrawable;
    /**
     * Modes for activeButton, which the touch listener reads to choose between paste and clear.
     */
    private static final int PASTE = 1;
    private static final int CLEAR = 2;
    private int activeButton;

    public PasteOrClearEditText(Context context)
    {
        super(context);

        // A placeholder until initialize picks the real mode from the current text.
        this.activeButton = CLEAR;

        // Layout direction is only available from API 17, so older versions assume LTR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            this.ltr = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
        }
        else
        {
            this.ltr = true;
        }

        this.initialize(context);
    }

    public PasteOrClearEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.activeButton = CLEAR;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            this.ltr = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
        }
        else
        {
            this.ltr = true;
        }

        this.initialize(context);
    }

    public PasteOrClearEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        this.activeButton = CLEAR;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            this.ltr = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
        }
        else
        {
            this.ltr = true;
        }

        this.initialize(context);
    }

    private void initialize(Context context)
    {
        // Listening to itself makes onTextChanged swap the icon on every change, including the
        // setText calls made in the touch listener.
        this.addTextChangedListener(this);

        // The icons take the hint's default colour, so they match the hint text.
        int iconTint = getHintTextColors().getDefaultColor();

        // Both drawables must be set before setIconTint and the activate methods, which
        // dereference them.
        this.setPasteDrawable(R.drawable.ic_paste);

        this.setClearDrawable(R.drawable.ic_clear);

        // setTint needs API 21, so on older versions the icons keep their own colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.setIconTint(iconTint);
        }

        // The super constructor applied any XML text before the listener was added, so the first
        // mode is chosen here from the current text.
        if (this.getText() == null || "".equals(this.getText().toString()))
        {
            this.activatePasteButton();
        }
        else this.activateClearButton();

        this.setOnTouchListener((v, event) ->
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // Index 2 is the right slot and 0 the left, matching where the activate methods
                // put the icon. Example: in LTR with a width of 500 and an icon 48 px wide, an UP
                // at x >= 452 hits the button.
                int buttonWidth = getCompoundDrawables()[ltr ? 2 : 0].getBounds().width();

                // The button sits at the end edge: right in LTR, left in RTL
                if (ltr ? event.getX() >= getWidth() - buttonWidth : event.getX() <= buttonWidth)
                {
                    if (activeButton == PASTE)
                    {
                        // A null result means there is nothing to paste, and the text is left as
                        // it is.
                        CharSequence clipboardText = ClipboardUtils.getClipboardText(context);

                        if (clipboardText != null)
                        {
                            setText(clipboardText);
                            // Puts the cursor after the pasted text, as kept by any length filter.
                            setSelection(getText().length());
                        }
                    }
                    else if (activeButton == CLEAR)
                    {
                        // Clearing fires onTextChanged, which switches back to the paste icon.
                        setText("");
                    }

                    // Returning true keeps this UP from the EditText, so the pressed state set on
                    // DOWN is cleared here 20 ms later.
                    postDelayed(() -> PasteOrClearEditText.this.setPressed(false), 20);

                    return true;
                }

                // The EditText handles an UP on its text itself: cursor, focus and click.
                else return false;
            }

            return false;
        });
    }

    @Override
    public boolean performClick()
    {
        return super.performClick();
    }

    private void activatePasteButton()
    {
        this.activeButton = PASTE;

        // In LTR the icon fills the right slot and in RTL the left. The other three slots are set
        // to null, so any compound drawable set elsewhere is replaced.
        this.setCompoundDrawablesWithIntrinsicBounds(this.ltr ? null : this.pasteDrawable, null, this.ltr ? this.pasteDrawable : null, null);
    }

    private void activateClearButton()
    {
        this.activeButton = CLEAR;

        this.setCompoundDrawablesWithIntrinsicBounds(this.ltr ? null : this.clearDrawable, null, this.ltr ? this.clearDrawable : null, null);
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count)
    {
        // Empty text means paste mode, and any character switches to clear mode.
        if (text.length() == 0)
        {
            this.activatePasteButton();
        }
        else
        {
            this.activateClearButton();
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setIconTint(@ColorInt int color)
    {
        // mutate gives each drawable its own state, so the tint doesn't spread to other users of
        // the same resource drawable.
        this.pasteDrawable.mutate().setTint(color);
        this.clearDrawable.mutate().setTint(color);
    }

    public void setPasteDrawable(Drawable d)
    {
        if (d == null)
        {
            // A null argument falls back to the default paste icon. The new drawable is shown only
            // once the next activate call for its mode runs, and it is not tinted here.
            d = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_paste, null);
        }

        this.pasteDrawable = d;
    }

    public void setClearDrawable(int res)
    {
        this.setClearDrawable(ResourcesCompat.getDrawable(this.getResources(), res, null));
    }

    public void setClearDrawable(Drawable d)
    {
        if (d == null)
        {
            d = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_clear, null);
        }

        this.clearDrawable = d;
    }

    public void setPasteDrawable(int res)
    {
        this.setPasteDrawable(ResourcesCompat.getDrawable(this.getResources(), res, null));
    }

}

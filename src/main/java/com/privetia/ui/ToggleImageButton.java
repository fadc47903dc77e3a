/*
 * An image button that flips between activated and unactivated on each click, shows a separate
 * image resource for each state, and may run a Runnable on each switch. Its click listener is
 * installed through super.setOnClickListener, and the public setOnClickListener and
 * setImageResource are overridden to do nothing. Only the state methods change the image, and the
 * constructors' listener handles every click. Calling activate or unactivate with false changes
 * state and image without running the action.
 */
package com.privetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

public class ToggleImageButton extends AppCompatImageButton
{
    private boolean activated;

    /**
     * -1 means no image is set for that state, so switching to it leaves the current image.
     */
    private int activatedImageResource, unactivatedImageResource;

    private Runnable activateAction, unactivateAction;

    public ToggleImageButton(Context context)
    {
        super(context);

        this.activated = false;

        this.activatedImageResource = -1;
        this.unactivatedImageResource = -1;

        overrideOnclickListener();
    }

    public ToggleImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.activated = false;

        this.activatedImageResource = -1;
        this.unactivatedImageResource = -1;

        overrideOnclickListener();
    }

    private void overrideOnclickListener()
    {
        // Calling super gets past the no-op setOnClickListener override below.
        super.setOnClickListener(v ->
        {
            if (this.activated) this.unactivate(true);
            else this.activate(true);
        });
    }

    public void activate(boolean executeAction)
    {
        this.activated = true;

        // Uses super because this class's own setImageResource ignores calls.
        if (this.activatedImageResource != -1) super.setImageResource(this.activatedImageResource);

        if (executeAction)
        {
            if (this.activateAction != null) this.activateAction.run();
        }
    }

    public void unactivate(boolean executeAction)
    {
        this.activated = false;

        if (this.unactivatedImageResource != -1) super.setImageResource(this.unactivatedImageResource);

        if (executeAction)
        {
            if (this.unactivateAction != null) this.unactivateAction.run();
        }
    }

    public void setActivatedImageResource(int resId)
    {
        this.activatedImageResource = resId;

        // The new image is applied at once only if it belongs to the current state.
        if (this.activated) super.setImageResource(resId);
    }

    public void setUnactivatedImageResource(int resId)
    {
        this.unactivatedImageResource = resId;

        if (!this.activated) super.setImageResource(resId);
    }

    @Deprecated
    @Override
    public void setImageResource(int resId)
    {
        // For internal calls only
    }

    @Override
    @Deprecated
    public void setOnClickListener(@Nullable View.OnClickListener l)
    {
        // Doesn't do anything
    }

    public void setActivateAction(Runnable activateAction)
    {
        this.activateAction = activateAction;
    }

    public void setUnactivateAction(Runnable unactivateAction)
    {
        this.unactivateAction = unactivateAction;
    }

}

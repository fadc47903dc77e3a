/*
 * A FrameLayout that overlays a NumberBadgeDrawable, held in a small ImageView, on top of its
 * content. The badge view is added in init and kept as the last child. Each addView path removes
 * it after another child is added, and onViewRemoved adds it back at the end of the child list, so
 * it draws above the rest. The badge setters forward either to the ImageView's
 * FrameLayout.LayoutParams or to the drawable.
 */
package com.privetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.privetia.drawable.NumberBadgeDrawable;

public class BadgeLayout extends FrameLayout
{
    private static final int DEFAULT_BADGE_SIZE = 20, DEFAULT_BADGE_MARGIN = 10, DEFAULT_BADGE_GRAVITY = Gravity.TOP | Gravity.END;

    /**
     * The layout re-adds this same instance whenever it is removed, so it lives as long as the
     * layout.
     */
    final ImageView badgeView;
    private final NumberBadgeDrawable badgeDrawable = new NumberBadgeDrawable();

    public BadgeLayout(Context context)
    {
        super(context);

        badgeView = new ImageView(context);

        init();
    }

    public BadgeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The badge ImageView is built from the same attrs as the layout, so it also reads the
        // ImageView attributes written on the layout in XML.
        badgeView = new ImageView(context, attrs);

        init();
    }

    public BadgeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        badgeView = new ImageView(context, attrs, defStyleAttr);

        init();
    }

    public BadgeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        badgeView = new ImageView(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init()
    {
        // All sizes are raw pixels: 20x20, a 10 px margin, and the top-end corner by default.
        LayoutParams layoutParams = new LayoutParams(DEFAULT_BADGE_SIZE, DEFAULT_BADGE_SIZE);
        badgeView.setLayoutParams(layoutParams);

        // setBadgeMargins and setBadgeGravity cast the current layout params, so they must run
        // after the FrameLayout.LayoutParams above are set.
        this.setBadgeMargins(DEFAULT_BADGE_MARGIN);

        this.setBadgeGravity(DEFAULT_BADGE_GRAVITY);

        badgeView.setImageDrawable(badgeDrawable);

        // This goes through the overridden addView, and since the child is the badge itself,
        // nothing is removed.
        addView(badgeView);
    }

    public void setBadgeValue(int value)
    {
        badgeDrawable.setValue(value);
    }

    public int getBadgeValue()
    {
        return badgeDrawable.getValue();
    }

    /**
     * The params are changed in place with no requestLayout, so the new size takes effect at the
     * next layout pass.
     */
    public final void setBadgeSize(int sizePx)
    {
        badgeView.getLayoutParams().width = sizePx;
        badgeView.getLayoutParams().height = sizePx;
    }

    /**
     * Returns the width in pixels, which setBadgeSize always keeps equal to the height.
     */
    public final int getBadgeSize(int unit)
    {
        return badgeView.getLayoutParams().width;
    }

    public final void setBadgeMargins(int marginPx)
    {
        ((LayoutParams) badgeView.getLayoutParams()).setMargins(marginPx, marginPx, marginPx, marginPx);
    }

    public final int getBadgeMargins()
    {
        // setBadgeMargins sets all four margins to one value, so the top margin stands for each of
        // them.
        return ((LayoutParams) badgeView.getLayoutParams()).topMargin;
    }

    public final void setBadgeGravity(int gravity)
    {
        ((LayoutParams) badgeView.getLayoutParams()).gravity = gravity;
    }

    public int getBadgeGravity()
    {
        return ((LayoutParams) badgeView.getLayoutParams()).gravity;
    }

    public void setBadgeColor(int badgeColor)
    {
        badgeDrawable.setBadgeColor(badgeColor);
    }

    public int getBadgeColor()
    {
        return badgeDrawable.getBadgeColor();
    }

    public void setBadgeTextColor(int textColor)
    {
        badgeDrawable.setTextColor(textColor);
    }

    public int getBadgeTextColor()
    {
        return badgeDrawable.getTextColor();
    }

    @Override
    public void addView(View child)
    {
        super.addView(child);

        // Removing the badge calls onViewRemoved, which appends it again, so after any other child
        // is added the badge is once more the last child.
        if (child != badgeView)
        {
            super.removeView(badgeView);
        }
    }

    @Override
    public void addView(View child, int index)
    {
        super.addView(child, index);

        if (child != badgeView)
        {
            super.removeView(badgeView);
        }
    }

    @Override
    public void addView(View child, int width, int height)
    {
        super.addView(child, width, height);

        if (child != badgeView)
        {
            super.removeView(badgeView);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params)
    {
        super.addView(child, params);

        if (child != badgeView)
        {
            super.removeView(badgeView);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        if (child != badgeView)
        {
            super.removeView(badgeView);
        }
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params)
    {
        boolean result = super.addViewInLayout(child, index, params);

        // Deferred to a later UI-thread message so that the badge is not removed and re-added in
        // the middle of the layout pass that called addViewInLayout.
        post(() ->
        {
            if (child != badgeView)
            {
                super.removeView(badgeView);
            }
        });

        return result;
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout)
    {
        boolean result = super.addViewInLayout(child, index, params, preventRequestLayout);

        post(() ->
        {
            if (child != badgeView)
            {
                super.removeView(badgeView);
            }
        });

        return result;
    }

    @Override
    public void onViewRemoved(View child)
    {
        // The badge is re-added every time it is removed, so it never stays out of the layout.
        // super.onViewRemoved is not called for it. removeAllViews still lists this layout as the
        // badge's parent here, so the badge is then added back once that removal is done.
        if (child == this.badgeView)
        {
            // Adding a view that still has a parent throws an IllegalStateException. So the badge
            // is re-added at once only when its parent is already cleared, and otherwise after
            // removal finishes.
            if (badgeView.getParent() == null) this.addView(badgeView);
            else post(() -> this.addView(badgeView));
        }
        else super.onViewRemoved(child);
    }
}

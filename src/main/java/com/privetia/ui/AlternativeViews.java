/*
 * A FrameLayout that shows at most one child at a time. setVisibleView first hides every child,
 * then shows either the child with the given id or, for PROGRESSBAR, a centred spinner. The
 * spinner's layout is built on the first request and kept as a child, so later calls only hide or
 * show it.
 */
package com.privetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class AlternativeViews extends FrameLayout
{
    /**
     * Passing this to setVisibleView selects the built-in spinner instead of an id lookup.
     */
    public static final int PROGRESSBAR = 0;

    private LinearLayout progressbarLayout;

    public AlternativeViews(Context context)
    {
        super(context);
    }

    public AlternativeViews(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AlternativeViews(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public AlternativeViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setVisibleView(int resId)
    {
        Context context = getContext();

        if (context == null)
        {
            return;
        }

        // Every child is hidden first, including the spinner's layout, so only the view chosen
        // below can be visible.
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++)
        {
            View child = getChildAt(i);
            child.setVisibility(View.GONE);
        }

        if (resId == PROGRESSBAR)
        {
            if (this.progressbarLayout == null)
            {
                // Built lazily and cached, so repeated calls reuse one spinner.
                this.progressbarLayout = new LinearLayout(context);
                this.progressbarLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                this.progressbarLayout.setOrientation(LinearLayout.VERTICAL);
                this.progressbarLayout.setGravity(Gravity.CENTER);

                ProgressBar progressBar = new ProgressBar(context);
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                this.progressbarLayout.addView(progressBar);

                this.addView(this.progressbarLayout);
            }

            this.progressbarLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // findViewById searches the whole subtree, so a nested view can match. If it does,
            // that view is made visible, but the direct child that holds it stays GONE. With no
            // match, every child stays hidden.
            View view = this.findViewById(resId);

            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}

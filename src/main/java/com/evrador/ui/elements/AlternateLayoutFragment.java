package com.evrador.ui.elements;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * Provides an interface to display an alternative layout instead of a fragment.
 * May be used to display a progress bar layout or an error layouts for example.
 */
public class AlternateLayoutFragment extends Fragment  {
    /**
     * Created on the first request for id 0 with each root view of the fragment and added once to
     * it. Later calls with the same root reuse it and only toggle its visibility.
     */
    private LinearLayout progressbarLayout;

    /**
     * Alter the layout to display only the widget having the specified id (associated to the layoutId).
     * The whole layout (visible widgets and previously added layouts) is managed.
     * Use the value 0 for the progress bar layout id.
     *
     * @throws LayoutNotFoundException if the specified layoutId can't be found in the activity
     */
    protected void setVisibleLayout(int layoutId) throws LayoutNotFoundException {
        Activity activity = getActivity();
        ViewGroup parent = (ViewGroup) getView();

        // Before the view exists or once the fragment is detached, there is nothing to alter, so
        // the call does nothing.
        if (activity == null || parent == null) {
            return;
        }

        // Hide every child in parent
        int childrenCount = parent.getChildCount();
        // Hiding every child first keeps the earlier layout, including the progress bar, from
        // staying visible next to the new one.
        for (int i = 0; i < childrenCount; i++) {
            parent.getChildAt(i).setVisibility(View.GONE);
        }

        // Show parent child having layoutId
        if (layoutId == 0) {
            if (progressbarLayout == null || progressbarLayout.getParent() != parent) {
                progressbarLayout = new LinearLayout(activity);
                progressbarLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                progressbarLayout.setOrientation(LinearLayout.VERTICAL);
                progressbarLayout.setGravity(Gravity.CENTER);
                ProgressBar progressbar = new ProgressBar(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                progressbar.setLayoutParams(params);
                progressbarLayout.addView(progressbar);
                parent.addView(progressbarLayout);
            }
            progressbarLayout.setVisibility(View.VISIBLE);
        } else {
            // The lookup covers the whole activity, while only children of this fragment's root
            // were hidden above.
            View visibleLayout = activity.findViewById(layoutId);
            if (visibleLayout == null) {
                throw new LayoutNotFoundException();
            }
            visibleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unchecked, so callers are not forced to catch it despite the throws clause.
     */
    public static class LayoutNotFoundException extends RuntimeException { }
}

/*
 * Inflates the about screen. Once the view exists, it writes the app name and a fixed version
 * string into one text view and makes the links in another clickable. Both views are looked up
 * through the hosting activity, not the fragment's own view.
 */
package com.evrador.ui.about;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evrador.R;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_about, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // A detached fragment has no activity, and then setup is skipped.
        if (activity != null) {
            TextView versionTextView = activity.findViewById(R.id.app_version);
            // The text is the app name and the version joined by a space, for example "<app name>
            // 0.4.7".
            versionTextView.setText(String.format("%s %s",
                    this.getResources().getString(R.string.app_name),
                    "0.4.7"
            ));
            TextView tatoebaLinkTextView = activity.findViewById(R.id.about_tatoeba);
            // Without LinkMovementMethod the links in this text are drawn but do not respond to
            // taps.
            tatoebaLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}

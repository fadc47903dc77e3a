/*
 * Screen that lists installed languages and leads to the download screen. When no language is
 * installed it navigates to the download screen straight away from onCreateView; the "download
 * more" button does the same. On both paths the downloader's list is cleared only when it is idle.
 * The list adapter is rebuilt on every onResume, so coming back from another screen shows the
 * languages installed at that moment.
 */
package com.evrador.ui.manage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrador.R;
import com.evrador.controller.LanguageDownloaderExecutor;
import com.evrador.controller.LanguagesManager;
import com.evrador.controller.PreferencesHelper;

public class ManageLanguagesFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Checked before the layout is inflated; navigation is requested here, yet the view is
        // still inflated and returned.
        if(PreferencesHelper.getAvailableLanguages().isEmpty()) {
            // The list is cleared only when no download is running, so a download in progress
            // keeps its list.
            if (!LanguageDownloaderExecutor.getInstance().isWorking()) {
                LanguageDownloaderExecutor.getInstance().clearList();
            }
            // The controller is found through the activity's host fragment, since this fragment's
            // own view does not exist yet.
            NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
            navController.navigate(R.id.nav_download_languages);
        }

        return inflater.inflate(R.layout.fragment_manage_languages, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, Bundle savedInstanceState) {

        Button downloadButton = root.findViewById(R.id.download_more_languages_button);
        // TODO if download in progress, just change button text
        downloadButton.setOnClickListener(v -> {
            // Same idle check as in onCreateView, so pressing the button during a download leaves
            // its list untouched.
            if (!LanguageDownloaderExecutor.getInstance().isWorking()) {
                LanguageDownloaderExecutor.getInstance().clearList();
            }
            NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
            navController.navigate(R.id.nav_download_languages);
        });
    }

    @Override
    public void onResume()  {
        super.onResume();

        // requireView is valid here because onResume runs after onCreateView has returned the
        // view.
        View view = requireView();

        // Get the Recycler
        RecyclerView recyclerView = view.findViewById(R.id.available_languages_list_recycler_view);

        // Linear Layout Manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        // A new layout manager and adapter are created on every resume, replacing those set on the
        // previous resume.
        recyclerView.setLayoutManager(layoutManager);

        // Create and attach Adaptor
        RecyclerView.Adapter<AvailableLanguagesRecyclerViewAdapter.MyViewHolder> viewAdapter = new AvailableLanguagesRecyclerViewAdapter(LanguagesManager.getInstance().getAvailableLanguages());
        // The adapter receives the manager's list of available languages, and the remove action
        // changes that list directly.
        recyclerView.setAdapter(viewAdapter);

    }
}

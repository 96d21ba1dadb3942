/*
 * Shows and edits the remembered answer of the open-edition dialog as a three-way radio group.
 * Each time the view is built or the page comes back into sight, the group is set from the flags
 * of a fresh AccessPolicy. Each change the user makes writes both flags back through LibraryStore,
 * so the next open-edition request reads the new answer.
 */
package com.zalvitro.androidreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import air.com.yudu.ReaderAIR2966641.R;

import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.settings.AccessPolicy;

/**
 * The native settings page: the remembered answer of the open-edition dialog (ask each time,
 * always download, always open live), which the dialog itself cannot undo.
 */
public class SettingsFragment extends Fragment {

    private RadioGroup openEditionChoice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        openEditionChoice = view.findViewById(R.id.settings_open_edition_choice);
        // The saved answer is checked before the listener is set, so building the view only reads
        // the flags and writes none.
        showSavedChoice();
        openEditionChoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                AccessPolicy policy = Reader.getLibraryStore().getAccessPolicy();
                // Any id other than the two named buttons falls to the else branch and saves ask,
                // including -1 when the group is cleared.
                if (checkedId == R.id.settings_open_edition_download) {
                    policy.saveDownloadChoice();
                } else if (checkedId == R.id.settings_open_edition_open_live) {
                    policy.saveOpenLiveChoice();
                } else {
                    policy.saveAskChoice();
                }
            }
        });
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The dialog may have remembered an answer since the page was last shown.
        if (!hidden) {
            // Here the listener is already set, so check() also fires it and writes back the
            // answer just read, leaving the flags unchanged.
            showSavedChoice();
        }
    }

    private void showSavedChoice() {
        AccessPolicy policy = Reader.getLibraryStore().getAccessPolicy();
        // Download is tested first, so if both flags were true the page shows download; with
        // neither flag set it shows ask.
        openEditionChoice.check(policy.isDownloadAlways() ? R.id.settings_open_edition_download
                : policy.isOpenLiveAlways() ? R.id.settings_open_edition_open_live
                : R.id.settings_open_edition_ask);
    }
}

package com.zalvitro.androidreader.fragments;

import android.os.Bundle;
import android.view.View;

import com.zalvitro.androidreader.fragments.ReaderFragmentTypes.FragmentRole;

/**
 * The drawer's web view: the wrapper page, which drives the app through its commands.
 */
public class SideFragment extends ReaderWebFragment {
    private static final String WRAPPER_URL = "file:///android_asset/content/wrapper/index.html";

    @Override
    protected FragmentRole getRole() {
        return FragmentRole.SIDE_FRAGMENT;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The wrapper loads only while getUrl() is null, so a view that already has a page keeps
        // it.
        if (getUrl() == null) {
            loadPage(WRAPPER_URL);
        }
        super.onViewCreated(view, savedInstanceState);
    }
}

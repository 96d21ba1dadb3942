package com.zalvitro.androidreader.fragments;

import com.zalvitro.androidreader.fragments.ReaderFragmentTypes.FragmentRole;

/**
 * The full-screen web view in which an edition's articles are read.
 */
public class ArticleFragment extends ReaderWebFragment {

    @Override
    protected FragmentRole getRole() {
        // Serves as a main web view, not as the drawer's side page.
        return FragmentRole.MAIN_FRAGMENT;
    }
}

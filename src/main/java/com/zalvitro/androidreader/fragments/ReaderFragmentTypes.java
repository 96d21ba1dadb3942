package com.zalvitro.androidreader.fragments;

/**
 * Holds the two enums that pick a web view's role and what it shows.
 */
public final class ReaderFragmentTypes {

    /** Which web view a ReaderWebViewClient serves: the main page or the drawer's side page. */
    public enum FragmentRole { MAIN_FRAGMENT, SIDE_FRAGMENT }

    /** What a main-role web view shows: a main page, or the in-app browser. */
    public enum SubfragmentType { MAIN_SUBFRAGMENT, IN_APP_BROWSER_SUBFRAGMENT }
}

/*
 * Switches the activity's toolbar between a fixed set of modes: a drawer with a category spinner,
 * a drawer with in-app browser buttons, a back-arrow overlay with a title, and the
 * owned/downloaded segmented toggle. `bindViews` must run first, because every other method uses
 * the views it looks up. Each public `show*` or `reset*` method is a preset that sets the
 * navigation icon, the title, the nav buttons, the spinner and the toggle together. They share the
 * `overlayShown` flag and a two-step history of spinner states, which `restoreToolbar` reads to
 * undo an overlay. `populateCategories` fills the title map and key list that the spinner listener
 * and `selectCategory` read.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR2966641.R;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.zalvitro.androidreader.helpers.CategoryEncoder;
import com.zalvitro.androidreader.helpers.CategoryItem;
import com.zalvitro.androidreader.helpers.DownloadsViewMode;
import com.zalvitro.androidreader.helpers.FeatureFlags;
import com.zalvitro.androidreader.helpers.LocalizedStrings;
import com.zalvitro.androidreader.helpers.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

class ToolbarController {

    /**
     * The state asked for the category spinner; `VISIBLE` still gives GONE when no categories are
     * loaded.
     */
    private enum ToolbarState { VISIBLE, HIDDEN }

    protected Toolbar toolbar;
    private Spinner categorySpinner;
    private TextView backButton;
    private TextView forwardButton;
    private ImageButton refreshButton;
    private ImageButton openExternalButton;
    private TextView doneButton;
    private SegmentedButtonGroup downloadsToggle;
    /**
     * Together with `currentState`, a two-step history that each `updateSpinnerVisibility` call
     * shifts; both start HIDDEN.
     */
    private ToolbarState previousState = ToolbarState.HIDDEN;
    private ToolbarState currentState = ToolbarState.HIDDEN;
    /**
     * Keyed by item title; a repeated title keeps the later item in the map, but both copies stay
     * in `categoryKeys`.
     */
    private Map<String, CategoryItem> categoriesByTitle;
    /**
     * Backs the spinner adapter in JSON order, so a spinner position indexes this list directly.
     */
    private List<String> categoryKeys;
    /**
     * Set only by `showTitledPage`; while it is true, `populateCategories` ignores new data and
     * the no-argument `showDownloadsToggle` restores the back arrow.
     */
    boolean overlayShown = false;
    private BaseActivity activity;
    /**
     * Maps segment position to view name both ways: `get(1)` gives "downloaded" and
     * `getKey("owned")` gives 0.
     */
    private BidiMap<Integer, String> segmentLabels;

    /**
     * Only stores the activity; no view lookups happen until `bindViews`.
     */
    ToolbarController(BaseActivity activity) {
        this.activity = activity;
    }

    private void bindBackButton() {
        backButton = activity.findViewById(R.id.toolbar_nav_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity.inAppBrowserFragment.canGoBack()) {
                    activity.inAppBrowserFragment.goBack();
                    // Navigating changes the history, so the enabled state of both buttons is
                    // recomputed.
                    refreshNavEnabled();
                }
            }
        });
    }

    private void bindDownloadsToggle() {
        // key is segment ID, value is URL parameter for loading
        segmentLabels = new DualHashBidiMap<>();
        segmentLabels.put(0, "owned");
        segmentLabels.put(1, "downloaded");

        downloadsToggle = activity.findViewById(R.id.combined_downloads_button_group);
        downloadsToggle.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                // Position changes are ignored while the editions view is active.
                if (DownloadsViewMode.INSTANCE.isEditionsView()) return;
                String view = segmentLabels.get(position);
                // The view name goes out wrapped in double quotes, as one string argument:
                // position 1 sends "downloaded" with its quotes. An unmapped position gives null,
                // which becomes the quoted text null.
                activity.callWithVarArgs("AppApi.goToCombinedDownloads", new String[]{"\"" + view + "\""});
            }
        });
    }

    private void bindDoneButton() {
        doneButton = activity.findViewById(R.id.toolbar_nav_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showCurrentFragment();
            }
        });
    }

    private void bindForwardButton() {
        forwardButton = activity.findViewById(R.id.toolbar_nav_forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity.inAppBrowserFragment.canGoForward()) {
                    activity.inAppBrowserFragment.goForward();
                    refreshNavEnabled();
                }
            }
        });
    }

    private void bindOpenExternalButton() {
        openExternalButton = activity.findViewById(R.id.toolbar_nav_open_externally_button);
        openExternalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri u = Uri.parse(activity.inAppBrowserFragment.getCurrentUrl());
                // Internal URIs are never handed to an outside app; a tap on one does nothing.
                if (!UrlUtils.isInternalUri(u)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, u);
                    // The failure message resource id is passed along with the intent.
                    activity.tryStartActivity(intent, R.string.browser_intent_failure_message);
                }
            }
        });
    }

    private void bindToolbarButtons() {
        bindDoneButton();
        bindBackButton();
        bindForwardButton();
        bindRefreshButton();
        bindOpenExternalButton();
        // Must come last, because `showNavButtons` touches all five buttons bound above.
        showNavButtons();
    }

    private void bindRefreshButton() {
        refreshButton = activity.findViewById(R.id.toolbar_nav_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.inAppBrowserFragment.reload();
            }
        });
    }

    private void hideDownloadsToggle() {
        downloadsToggle.setVisibility(View.GONE);
    }

    private void hideNavButtons() {
        doneButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        openExternalButton.setVisibility(View.GONE);
    }

    private void hideActionBarTitle() {
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Unlike `resetForPage`, it hides the title and leaves the downloads toggle as it is, because
     * both of its callers show the toggle right after.
     */
    private void resetToolbar() {
        enableDrawerMode();
        hideActionBarTitle();
        hideNavButtons();
        showToolbar();
        overlayShown = false;
        updateSpinnerVisibility(ToolbarState.HIDDEN);
    }

    private void setupDrawerToggle() {
        DrawerLayout drawer = activity.getDrawerLayout();
        // A new toggle is built on every call, and `setDrawerListener` replaces the one set
        // before.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            activity,
            drawer,
            toolbar,
            R.string.toolbar_open_drawer,
            R.string.toolbar_close_drawer
        );
        activity.drawerLayout.setDrawerListener(toggle);
        if (activity.getActionBar() != null) {
            activity.getActionBar().setHomeButtonEnabled(true);
        }
        // Brings the navigation icon in line with the drawer's current open or closed state.
        toggle.syncState();
    }

    private void enableBackNavigation() {
        setActionBarButtons(true);
        // Replaces the toolbar's navigation click handler, so a tap on the arrow closes the
        // purchase view instead of opening the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closePurchaseView();
            }
        });
    }

    private void enableDrawerMode() {
        setActionBarButtons(false);
        setupDrawerToggle();
    }

    private void showNavButtons() {
        doneButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the other buttons
        // stay put.
        openExternalButton.setVisibility(
            FeatureFlags.isEnabled("hideOpenExternalBrowserButton")
            ? View.INVISIBLE
            : View.VISIBLE
        );
    }

    /**
     * Overlay mode: back arrow, given title, no buttons, spinner or toggle, and `overlayShown` set
     * so that category updates wait until it closes.
     */
    public void showTitledPage(String title) {
        enableBackNavigation();
        setActionBarTitle(title);
        hideNavButtons();
        showToolbar();
        overlayShown = true;
        updateSpinnerVisibility(ToolbarState.HIDDEN);
        hideDownloadsToggle();
    }

    public void showOwnedEditions() {
        resetToolbar();
        showDownloadsToggle(segmentLabels.getKey("owned"));
    }

    /** Restore the drawer toolbar with nav buttons, spinner and downloads toggle hidden. */
    public void resetForPage() {
        enableDrawerMode();
        hideNavButtons();
        showToolbar();
        overlayShown = false;
        updateSpinnerVisibility(ToolbarState.HIDDEN);
        hideDownloadsToggle();
    }

    /** Drawer toolbar showing the browser nav buttons, with spinner and downloads toggle hidden. */
    public void showNavigationBar() {
        enableDrawerMode();
        hideActionBarTitle();
        showNavButtons();
        showToolbar();
        updateSpinnerVisibility(ToolbarState.HIDDEN);
        hideDownloadsToggle();
    }

    /** Show the app name as the title. */
    public void setDefaultTitle() {
        setActionBarTitle(activity.getResources().getString(R.string.app_name));
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    void refreshNavEnabled() {
        if (backButton != null) {
            backButton.setEnabled(activity.inAppBrowserFragment.canGoBack());
        }
        if (forwardButton != null) {
            forwardButton.setEnabled(activity.inAppBrowserFragment.canGoForward());
        }
    }

    /**
     * The requested state is recorded even when the spinner is forced GONE. For example, VISIBLE
     * with an empty map hides the spinner, but `currentState` becomes VISIBLE and the old
     * `currentState` moves to `previousState`.
     */
    private void updateSpinnerVisibility(ToolbarState toolbarState) {
        boolean categoryEmpty = (categoriesByTitle == null || categoriesByTitle.isEmpty());
        categorySpinner.setVisibility(
            toolbarState == ToolbarState.HIDDEN || categoryEmpty
            ? View.GONE
            : View.VISIBLE
        );
        previousState = currentState;
        currentState = toolbarState;
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    /**
     * `params` picks the title: "editions-page" looks up "toolbar.title.editions-page".
     */
    public void showCategoryPage(String params) {
        enableDrawerMode();
        setTitleFromKey(params);
        hideNavButtons();
        showToolbar();
        overlayShown = false;
        updateSpinnerVisibility(ToolbarState.VISIBLE);
        hideDownloadsToggle();
    }

    public void showCombinedDownloads(String url) {
        resetToolbar();
        // Passes the URL, "owned" as the default name, and the name-to-position map to get the
        // segment to select.
        showDownloadsToggle(UrlUtils.resolveViewIndex(url, "owned", segmentLabels.inverseBidiMap()));
    }

    public void setTitleFromKey(String params) {
        String key = "toolbar.title." + params;
        String title = LocalizedStrings.get(key);
        // `LocalizedStrings.get` returning the key unchanged is taken as "no translation", which
        // falls back to the app name.
        if (!key.equals(title)) {
            setActionBarTitle(title);
        } else {
            setDefaultTitle();
        }
    }

    void populateCategories(String jsonString) {
        // Data that arrives while an overlay is up is dropped, not queued; the old lists and
        // adapter stay as they were.
        if (overlayShown) {
            return;
        }

        try {
            // -----------------------------
            // Preserve last selected key
            // -----------------------------
            String lastSelectedKey = "";
            // The selected title is captured before the lists are replaced, so the same category
            // can be reselected afterward.
            int selectedPosition = categorySpinner.getSelectedItemPosition();

            // The position is INVALID_POSITION (-1) when nothing is selected, and the bounds check
            // guards against a position past the old list.
            if (categoryKeys != null &&
                selectedPosition > AdapterView.INVALID_POSITION &&
                selectedPosition < categoryKeys.size()) {

                lastSelectedKey = categoryKeys.get(selectedPosition);
            }

            // -----------------------------
            // Parse JSON into map and key list
            // -----------------------------
            JSONArray categoryArray = new JSONArray(jsonString);
            categoriesByTitle = new HashMap<String, CategoryItem>();
            categoryKeys = new ArrayList<String>();

            // An empty array leaves both collections empty and hides the spinner; the old adapter
            // is not swapped out.
            if (categoryArray.length() == 0) {
                updateSpinnerVisibility(ToolbarState.HIDDEN);
                return;
            }

            // Stays -1 if no item is flagged selected; if several are flagged, the last one wins.
            int selectedIndex = -1;

            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject categoryObject = categoryArray.optJSONObject(i);
                CategoryItem item = new CategoryItem(categoryObject);
                String key = item.getTitle();

                if (item.isSelected()) {
                    selectedIndex = i;
                }

                categoriesByTitle.put(key, item);
                categoryKeys.add(key);
            }

            // -----------------------------
            // Setup spinner
            // -----------------------------
            ArrayAdapter<String> keyAdapter = new ArrayAdapter<String>(
                activity,
                R.layout.toolbar_spinner_item,
                categoryKeys
            );

            keyAdapter.setDropDownViewResource(
                R.layout.toolbar_spinner_dropdown_item
            );

            categorySpinner.setAdapter(keyAdapter);

            // -----------------------------
            // Restore previous selection
            // -----------------------------
            selectCategoryAt(lastSelectedKey, selectedIndex);
        } catch (JSONException e) {

        }
    }

    private void setActionBarButtons(boolean show) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
            actionBar.setHomeButtonEnabled(show);
        }
    }

    /**
     * This no-argument overload does not touch the toggle view; it shows the title, hides the nav
     * buttons and puts the back arrow back if an overlay is up.
     */
    void showDownloadsToggle() {
        if(activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        hideNavButtons();

        if(overlayShown) {
            enableBackNavigation();
        }
    }

    /**
     * A linear scan over the map values in hash order. Null means no match, which makes
     * `selectCategory` do nothing.
     */
    private String categoryKeyForId(String id) {
        for (CategoryItem c : categoriesByTitle.values()) {
            if (c.getId().equals(id)) {
                return c.getTitle();
            }
        }
        return null;
    }

    private void setActionBarTitle(String title) {
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    // Shows or hides the toolbar for the current fragment, hides the browser's buttons and restores
    // the spinner state: a full-screen page hid the whole toolbar and left that state as it was; an
    // overlay (the browser, settings) hid the spinner and gives back the state from before it.
    void restoreToolbar() {
        // Worked case: the browser overlay's `showNavigationBar` pushed VISIBLE into
        // `previousState` and left the toolbar visible, so VISIBLE is restored. A full-screen page
        // only called `hideToolbar`, so `currentState` still holds the state from before it.
        ToolbarState restored = toolbar.getVisibility() == View.VISIBLE ? previousState : currentState;
        hideNavButtons();
        // The toolbar stays hidden while an edition is open or the article fragment is current.
        if (!activity.editionOpen) {
            Fragment current = activity.currentFragment;
            if (current == null || !current.equals(activity.articleFragment)) {
                showToolbar();
            } else {
                hideToolbar();
            }
        } else {
            hideToolbar();
        }
        // This call shifts the history again, so a second restore in a row does not give the same
        // result.
        updateSpinnerVisibility(restored);
    }

    void closePurchaseView() {
        // The web side is told first, then the toolbar is rebuilt for whichever list view is
        // active.
        activity.callWithVarArgs("AppApi.closePurchaseView", new String[0]);
        overlayShown = false;

        if(
                DownloadsViewMode.INSTANCE.isEditionsView() ||
                (DownloadsViewMode.INSTANCE.isDownloadsView() && FeatureFlags.isEnabled("enableCategoriesInDownloadsView"))
                ){
            // Editions view gives "editions-page"; downloads view gets categories only when the
            // flag is on, and gives "downloads-page".
            showCategoryPage(DownloadsViewMode.INSTANCE.isDownloadsView() ? "downloads-page" : "editions-page");
            return;
        }

        // In any view not matched here, only `overlayShown` is cleared, and the back arrow stays
        // until another preset runs.
        if(DownloadsViewMode.INSTANCE.isCombinedDownloadsView()){
            showOwnedEditions();
            return;
        }
    }

    void bindViews() {
        toolbar = activity.findViewById(R.id.toolbar);
        // Must come before any `getSupportActionBar` call, which returns null until the toolbar is
        // installed.
        activity.setSupportActionBar(toolbar);

        categorySpinner = activity.findViewById(R.id.toolbar_spinner);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions index `categoryKeys`, and the title lookup returns the later item when
                // titles repeat.
                CategoryItem item = categoriesByTitle.get(categoryKeys.get(position));
                activity.mainFragment.callJs("AppApi.nativeSelectCategory",
                        new String[]{CategoryEncoder.encode(item.getId()),
                        item.getValue().toString()});
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        bindToolbarButtons();
        bindDownloadsToggle();

        // Runs after every view is bound, because it touches the nav buttons, the spinner and the
        // toggle.
        resetForPage();
    }

    /**
     * The argument is matched against item ids, not titles. An unknown id gives position -1, and
     * the selection is left unchanged.
     */
    void selectCategory(String key) {
        int position = categoryKeys.indexOf(categoryKeyForId(key));
        if(position > -1) {
            categorySpinner.setSelection(position);
        }
    }

    /**
     * With `previous` "Sport" still at index 2, position 2 is chosen. With `previous` empty or
     * gone, the JSON-flagged index is used, which may be -1.
     */
    private void selectCategoryAt(String previous, int newSelected) {
        int pos = categoryKeys.indexOf(previous);
        if (pos < 0) {
            pos = newSelected;
        }

        updateSpinnerVisibility(ToolbarState.VISIBLE);
        categorySpinner.setSelection(pos);
    }

    private void showDownloadsToggle(int position) {
        downloadsToggle.setVisibility(View.VISIBLE);
        downloadsToggle.setPosition(position, false);
    }
}

/*
 * Runs a search page whose toolbar holds a text input and a clear button, and whose child
 * container switches between a recent-searches list and a results list depending on whether the
 * query is empty. The query is seeded in onCreate from saved state or from a one-shot nested
 * argument bundle. Every text change goes through showSearchResults, which stores the query,
 * builds a LessonFilter and either updates the current results fragment or replaces the child.
 * Pressing Enter or the keyboard's Search action hides the keyboard and records the query as a
 * recent search. The toolbar shadow is hidden while results show and visible otherwise.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorbelix.lorbelix_android.LessonFilter;
import com.lorbelix.lorbelix_android.R;

import java.util.List;

public class SearchMainPageFragment extends MainPageFragment {

    /**
     * Key for the query in both the saved instance state and the nested argument bundle that
     * passes in an initial query.
     */
    public static final String BUNDLE_KEY_SEARCH_STRING = "searchString";

    private static final String TAG = "SearchMainPageFragment";

    /**
     * Starts empty rather than null, and showSearchResults turns null into "", so the
     * TextUtils.isEmpty check in onResume sees one consistent empty value.
     */
    private String searchString = "";

    private EditText searchInput;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A nested argument bundle read below overwrites this restored value, so a passed-in query
        // takes precedence over saved state.
        if (savedInstanceState != null)
            searchString = savedInstanceState.getString(BUNDLE_KEY_SEARCH_STRING, "");

        if (getArguments() != null) {
            Bundle mainFragmentArgumentBundle = getArguments().getBundle(MainFragment.MAIN_FRAGMENTS_ARGUMENT_BUNDLE);
            if (mainFragmentArgumentBundle != null) {
                searchString = mainFragmentArgumentBundle.getString(BUNDLE_KEY_SEARCH_STRING, "");
                // Clearing the nested bundle makes the passed query one-shot: a later recreation
                // finds no bundle here and uses only the saved state.
                getArguments().putBundle(MainFragment.MAIN_FRAGMENTS_ARGUMENT_BUNDLE, null);

                // Hide toolbar shadow
                showToolbarShadow(false);
            }
        }
        // Chooses the first child page: an empty query shows recent searches, and any other query
        // shows results filtered by it.
        showSearchResults(searchString);
    }

    @Override
    protected View createToolbarView(@Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means layout params from the layout's root element are not
        // applied here.
        View toolbar = LayoutInflater.from(getContext()).inflate(R.layout.search_toolbar, null);
        final ImageButton clearSearchButton = (ImageButton) toolbar.findViewById(R.id.search_toolbar_clear_button);
        searchInput = (EditText) toolbar.findViewById(R.id.search_toolbar_input);

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear button does nothing while the child is a CollectionsMainFragment.
                // Otherwise, emptying the input fires onTextChanged and so also runs
                // showSearchResults("").
                if (!isCurrentFragment(CollectionsMainFragment.class)) {
                    showFragment(RecentSearchesFragment.class);
                    setSearchString("");
                    getServices().getSystemService().hideKeyboard();
                    showToolbarShadow(true);
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every keystroke, so results follow the input live and the filter is
                // rebuilt for each character.
                showSearchResults(charSequence.toString());
                // Show/hide delete search text button
                if (searchInput.getText().length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearSearchButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            /**
             * Handles pressing of "Enter" on real keyboards
             */
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes Enter so the view does not handle it further, and
                // returning false for other keys leaves normal typing untouched.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Hides on-screen keyboard
                    getServices().getSystemService().hideKeyboard();
                    // The input's text is the same query held in searchString, because every edit
                    // passes through showSearchResults.
                    getServices().getPreferenceService().addRecentSearchString(searchInput.getText().toString());
                    return true;
                }

                return false;
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            /**
             * Handles pressing "Search" on on-screen keyboard
             */
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    // Hides on-screen keyboard
                    getServices().getSystemService().hideKeyboard();
                    getServices().getPreferenceService().addRecentSearchString(searchInput.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // The watcher is attached before this call, so setting the text also re-runs
        // showSearchResults and sets the clear button's visibility.
        searchInput.setText(searchString);
        return toolbar;
    }

    @Override
    public void onPause() {
        // Makes the shadow visible when the page is paused, because this page may have hidden it.
        showToolbarShadow(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the input on each resume so that typed keys go into the search box.
        searchInput.requestFocus();
        // Show/hide toolbar shadow
        if (!TextUtils.isEmpty(searchString)) {
            // Hide toolbar shadow
            showToolbarShadow(false);
        } else {
            // Show toolbar shadow
            showToolbarShadow(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores an empty query as well, so after a restore onCreate shows recent searches.
        if (searchString != null)
            outState.putString(BUNDLE_KEY_SEARCH_STRING, searchString);
    }

    // Shows the fragment or gets it if it already exists
    private <T extends BaseFragment> T showFragment(Class<T> fragmentClass) {
        if (isCurrentFragment(fragmentClass)) {
            return (T) getCurrentFragment();
        } else {
            BaseFragment newFragment = null;
            try {
                // Needs an accessible no-arg constructor; any reflection failure is rethrown as an
                // unchecked exception.
                newFragment = fragmentClass.newInstance();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            // commitAllowingStateLoss lets the swap happen from callbacks such as text changes
            // even after state was saved; onCreate rebuilds the child from the saved query anyway.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.search_content_container, newFragment)
                    .commitAllowingStateLoss();
            // The new fragment is returned right away, before the transaction attaches it, and
            // callers such as showSearchResults call setFilter on it at once.
            return (T) newFragment;
        }
    }

    private boolean isCurrentFragment(Class<? extends BaseFragment> clazz) {
        BaseFragment currentFragment = getCurrentFragment();
        // Compares exact classes, so a subclass of the requested class does not count as a match.
        return currentFragment != null && currentFragment.getClass() == clazz;
    }

    private BaseFragment getCurrentFragment() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // The first child fragment is treated as the visible one and cast to BaseFragment, so
        // every child of this fragment must be a BaseFragment.
        if (fragments == null || fragments.isEmpty())
            return null;
        else
            return (BaseFragment) fragments.get(0);
    }

    private void showSearchResults(String searchString) {
        if (searchString == null)
            searchString = "";

        this.searchString = searchString;
        LessonFilter filter = new LessonFilter();
        filter.setFilterString(searchString);

        // Example: typing "j" into an empty box replaces recent searches with a new results
        // fragment and hides the shadow. Typing "ja" after that only passes the new filter to the
        // existing results fragment.
        if (!"".equals(searchString)) {
            if (isCurrentFragment(SearchResultsFragment.class) && getCurrentFragment() != null) {
                ((SearchResultsFragment) getCurrentFragment()).setFilter(filter);
            } else {
                showFragment(SearchResultsFragment.class).setFilter(filter);
                showToolbarShadow(false);
            }
        } else {
            showFragment(RecentSearchesFragment.class);
            showToolbarShadow(true);
        }
    }

    /**
     * Requires createToolbarView to have run, since searchInput is assigned there; the text change
     * then reaches showSearchResults through the watcher.
     */
    public void setSearchString(String searchString) {
        searchInput.setText(searchString);
    }

    @Override
    protected int getIconResId() {
        return R.drawable.main_drawer_icon_search_classes;
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.main_search_classes_title;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_search;
    }
}

/*
 * Hosts the main screen: a toolbar, a navigation drawer and one child page fragment at a time,
 * chosen by the Page enum. Drawer taps, event bus events and back presses all end in changePage.
 * changePage takes the page's fragment from a per-page cache, attaches any argument bundle, and
 * replaces the child only when its class differs. When the profile loads, the drawer menu is
 * inflated to match the membership, and the first page is chosen from the restored page, a pending
 * page bundle or the onboarding data. The current page survives recreation as its enum ordinal,
 * and child pages change the toolbar through the public toolbar methods.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.LanguageQuestionDialogFactory;
import com.lorbelix.lorbelix_android.dialogs.ServiceMessageDialogFactory;
import com.lorbelix.lorbelix_android.dialogs.SubscriptionEndedDialogFactory;
import com.lorbelix.lorbelix_android.events.NavigationDrawerItemClick;
import com.lorbelix.lorbelix_android.events.ShowMoreInstructorClassesEvent;
import com.lorbelix.lorbelix_android.models.OnboardingSingleton;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.utils.CustomFontHelper;
import com.lorbelix.lorbelix_android.views.ProfileView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainFragment extends BaseFragment {

    private static final String TAG = "MainFragment";


    private TextView toolbarTitle;
    private FrameLayout customToolbarViewContainer;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private View toolbarShadow;


    /**
     * Holds one fragment instance per page, created on first request by getPageFragment and reused
     * on later visits; onDestroy sets the map to null.
     */
    private Map<Page, MainPageFragment> pageFragmentCache = new HashMap<>();

    public final static String MAIN_FRAGMENTS_ARGUMENT_BUNDLE = "mainFragmentArgumentBundle";
    public static final String BUNDLE_KEY_PAGE_ID = "pageId";

    private static final float APP_BAR_SHADOW_ELEVATION_HIDDEN = 0f;
    private static final float APP_BAR_SHADOW_ELEVATION_VISIBLE = 16f;
    private AppBarLayout mainAppBarLayout;

    private static final String BUNDLE_KEY_CURRENT_PAGE = "currentPage";
    /**
     * Runs the delayed page change after the drawer closes, on the thread that created the
     * fragment.
     */
    private final Handler handler = new Handler();

    /**
     * Set once the profile's service and subscription messages have been handled on this instance;
     * onCreate checks it first.
     */
    private boolean messagesShown;
    /**
     * Set once the language question is shown, so a resume while it is still open asks no second
     * time.
     */
    private boolean languageDialogPending;
    /**
     * Delay in milliseconds between closing the drawer and swapping the page, which lets the
     * drawer's close run before the swap.
     */
    private static final long DRAWER_CLOSE_DELAY_MS = 310;
    /**
     * Default first page; saved state, a page bundle or the onboarding check can replace it.
     */
    private Page currentPage = Page.LiveLessonsPage;
    /**
     * Page request set by setPageBundle before the profile arrives. Its BUNDLE_KEY_PAGE_ID picks
     * the page, the whole bundle goes to that page, and then the field is cleared.
     */
    private Bundle pageBundle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Once messages were handled on this instance, onCreate stops here, skipping the profile
        // request as well as the event bus registration and status bar call below.
        if (messagesShown) {
            return;
        }

        getServices().getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) {

                // A non-empty service message opens its dialog. An expired subscription opens the
                // ended dialog unless SubscriptionFragment is already in the fragment stack.
                if (profile.getServiceMessage() != null && !profile.getServiceMessage().isEmpty()) {
                    ServiceMessageDialogFactory.create(getActivity(), profile);
                }

                if (profile.hasSubscriptionExpired() && !getServices().getFragmentService().isFragmentInStack(SubscriptionFragment.class)) {
                    SubscriptionEndedDialogFactory.create(getActivity(), getServices());
                }
                messagesShown = true;
                return null;
            }
        });

        // Registration is undone in onDestroy, and already in onBackPressed on the live lessons
        // page, before the activity finishes.
        EventBus.getDefault().register(this);
        getServices().getSystemService().colorStatusBar(false);
    }

    public void setCurrentPage(Page page) {
        currentPage = page;
    }

    @Override
    protected void configureView(View view, final Bundle savedInstanceState) {

        // Restores the page from its saved ordinal: 3 gives CollectionsPage, and a missing key
        // gives 0, LiveLessonsPage. The mapping depends on the enum's declaration order.
        if (savedInstanceState != null) {
            int currentPagePosition = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE, 0);
            currentPage = Page.values()[currentPagePosition];
        }

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.main_toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        toolbarTitle = (TextView) view.findViewById(R.id.main_toolbar_title);
        customToolbarViewContainer = (FrameLayout) view.findViewById(R.id.main_toolbar_custom_view_container);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.main_drawer);

        // Ties the drawer to the toolbar's home button; syncState makes the icon match the
        // drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                getActivity(), drawerLayout, toolbar, R.string.live_class_live_text, R.string.main_recordings_title);

        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) view.findViewById(R.id.nav_view);

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {

                    // An id that matches no page falls back to LiveLessonsPage.
                    final Page page = getPageByMenuItem(menuItem.getItemId());

                    drawerLayout.closeDrawers();

                    // The page changes only after the close delay. If the fragment is no longer
                    // resumed by then, the change is dropped.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isResumed()) {
                                return;
                            }
                            changePage(page);
                        }
                    }, DRAWER_CLOSE_DELAY_MS);

                    // Returning true shows the tapped item as selected in the drawer.
                    return true;
                }
            });

            getServices().getProfileService().getProfile().then(new Promise.Callback<Profile>() {
                @Override
                public Object run(Profile profile) {
                    // onDestroy clears the navigation view; a profile that arrives after it is
                    // dropped.
                    if (navigationView == null) {
                        return null;
                    }
                    toggleSubscriptionItem(profile);
                    showRecommendationIfNeeded();

                    // With no page bundle and no saved state, the current page's item is triggered
                    // through the menu, as a tap would be, and checked. Otherwise the page comes
                    // from the bundle's page id or the restored page and is shown at once.
                    if (pageBundle == null && savedInstanceState == null) {
                        changeNavigationPage(currentPage.getMenuItemId());
                        setMenuItemChecked(currentPage.getMenuItemId());

                    } else {
                        // A bundle without BUNDLE_KEY_PAGE_ID yields 0, which getPageByMenuItem
                        // maps to LiveLessonsPage. Clearing the bundle afterwards makes it apply
                        // only once.
                        int pageId = pageBundle != null ? pageBundle.getInt(BUNDLE_KEY_PAGE_ID, 0) : currentPage.getMenuItemId();
                        currentPage = getPageByMenuItem(pageId);
                        changePage(currentPage, pageBundle);
                        pageBundle = null;
                    }

                    getServices().getLessonService().getCategories();

                    return null;
                }
            });
            addHeaderInfo();
            // Added next to the drawer toggle set as the listener above, so both get drawer
            // events.
            initDrawerListener();

        }


        mainAppBarLayout = (AppBarLayout) view.findViewById(R.id.main_app_bar_layout);
        toolbarShadow = view.findViewById(R.id.toolbar_shadow);

        showDrawerToUserFirstTime();
    }

    private void toggleSubscriptionItem(Profile profile) {
        String membership = profile.getMembership();

        // Clearing first stops items from piling up, because inflateMenu adds to the existing
        // menu. The value "premium" gets the premium drawer and any other value gets the default
        // one. The menu is rebuilt each time the profile arrives, which drops counters set before.
        if (membership.equals("premium")) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.drawer_premium);

        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.drawer);
        }
    }

    private Page getPageByMenuItem(int menuItemId) {
        // Searches the pages in declaration order by menu id; an id that matches none, including
        // 0, returns LiveLessonsPage.
        for (Page page : Page.values()) {
            if (menuItemId == page.getMenuItemId()) {
                return page;
            }
        }

        return Page.LiveLessonsPage;
    }

    public void changeNavigationPage(int id) {
        // Runs the item's action with flags 0, as a tap on that item would.
        navigationView.getMenu().performIdentifierAction(id, 0);
    }

    private void setMenuItemChecked(int menuItemId) {
        if (navigationView != null) {
            navigationView.setCheckedItem(menuItemId);
        }
    }

    private void addHeaderInfo() {
        View headerView = navigationView.getHeaderView(0);
        ProfileView profileView = (ProfileView) headerView.findViewById(R.id.nav_header_profile);
        profileView.setServices(getServices());
    }


    private void initDrawerListener() {
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

                // Runs when the drawer settles while not fully open, which covers it opening. It
                // applies the drawer fonts, refreshes the attention counters and hides the
                // keyboard.
                if (newState == DrawerLayout.STATE_SETTLING && !drawerLayout.isDrawerOpen(navigationView)) {
                    overrideFonts(getActivity(), navigationView);
                    showMenuAttention();
                    getServices().getSystemService().hideKeyboard();
                }
            }
        });
    }

    public void overrideFonts(final Context context, final View v) {
        try {
            // Walks the view tree depth first and sets the font on each TextView. An exception
            // inside one call is logged there, so the caller's loop goes on with the next sibling.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);

                }
            } else if (v instanceof TextView) {
                CustomFontHelper.setCustomFont(((TextView) v), "fonts/WhitneySSm-Medium-Bas.otf", context);
            }
        } catch (Exception e) {
            Log.e(TAG, "overrideFonts: Can't override fonts", e);

        }
    }


    private void showMenuAttention() {

        // Asks every page's fragment whether it needs attention, creating and caching any fragment
        // not made yet.
        for (Page page : Page.values()) {
            MainPageFragment fragment = getPageFragment(page);
            showAttention(fragment, page.getMenuItemId());
        }

    }

    private void showAttention(MainPageFragment fragment, final int menuId) {
        fragment.needsAttention(getServices()).then(new Promise.Callback<Boolean>() {
            @Override
            public Object run(Boolean data) throws Throwable {
                // A true answer shows a counter of 1 on that page's item; false leaves the item as
                // it is.
                if (data) {
                    setMenuCounter(menuId, 1);
                }
                return null;
            }
        });
    }

    private void setMenuCounter(int id, int count) {
        // The item must exist in the current menu and have an action view holding
        // R.id.menu_counter. A count of 0 or less clears the text but still shows the view.
        View actionView = navigationView.getMenu().findItem(id).getActionView();
        actionView.setVisibility(View.VISIBLE);

        TextView counterTextView = (TextView) actionView.findViewById(R.id.menu_counter);
        counterTextView.setText(count > 0 ? String.valueOf(count) : null);
    }


    private void showDrawerToUserFirstTime() {
        // Opens the drawer on the first start only, then records the preference so later starts
        // skip it.
        if (!getServices().getPreferenceService().isUserLearnedDrawer()) {
            drawerLayout.openDrawer(GravityCompat.START);
            getServices().getPreferenceService().setUserLearnedDrawer(true);
        }
    }


    private void showRecommendationIfNeeded() {
        // Any non-empty onboarding experience, goal or language list makes the recommendation page
        // the one to show. The profile callback calls this before it picks the first page.
        if ((OnboardingSingleton.isInstanceAlive() && OnboardingSingleton.getInstance().getExperienceList().size() > 0)
                || OnboardingSingleton.getInstance().getGoalList().size() > 0
                || OnboardingSingleton.getInstance().getLanguageList().size() > 0) {
            currentPage = Page.RecommendationPage;
        }
    }

    /**
     * Event bus handler; the registration in onCreate lets these methods receive posted
     * NavigationDrawerItemClick and ShowMoreInstructorClassesEvent events.
     */
    public void onEvent(NavigationDrawerItemClick event) {
        changePage(getPageByMenuItem(event.getMenuItemId()));
    }

    public void onEvent(ShowMoreInstructorClassesEvent event) {
        // Opens the search page with the instructor's name as its search string, carried in the
        // page's argument bundle.
        Bundle bundle = new Bundle();
        bundle.putString(SearchMainPageFragment.BUNDLE_KEY_SEARCH_STRING, event.getInstructorName());
        changePage(getPageByMenuItem(R.id.nav_search), bundle);
    }

    public void setPageBundle(Bundle pageBundle) {
        this.pageBundle = pageBundle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Onboarding languages already stored mark the question as answered without showing it.
        // Otherwise the dialog opens at most once per instance, and the shown preference is set
        // only when its promise resolves.
        if (!getServices().getPreferenceService().hasLessonLanguageDialogBeenShown()) {

            if (OnboardingSingleton.isInstanceAlive() && OnboardingSingleton.getInstance().getLanguageValueList().size() != 0) {
                //user has filled this out in the past and does not need to be asked again
                getServices().getPreferenceService().setLessonLanguageDialogShown(true);
            } else if (!languageDialogPending) {
                //show new dialog and save that it has been displayed
                languageDialogPending = true;
                LanguageQuestionDialogFactory.create(getContext(), getServices())
                        .then(new Promise.Callback() {
                            @Override
                            public Object run(Object data) {
                                getServices().getPreferenceService().setLessonLanguageDialogShown(true);
                                return null;
                            }
                        });
            }
        }
    }

    public void changeNavigationItem(int navId) {
        if (navId != 0 && navigationView != null) {
            navigationView.setCheckedItem(navId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page as its ordinal, which configureView reads back.
        int ordinal = currentPage.ordinal();
        outState.putInt(BUNDLE_KEY_CURRENT_PAGE, ordinal);
    }


    @Override
    public boolean onBackPressed() {
        // On the live lessons page, back unregisters from the event bus and finishes the activity.
        // On any other page it returns to live lessons and checks that drawer item. Returning true
        // consumes the back press in both cases.
        if (currentPage == Page.LiveLessonsPage) {
            EventBus.getDefault().unregister(this);
            getActivity().finish();
        } else {
            changePage(Page.LiveLessonsPage);
            navigationView.setCheckedItem(R.id.nav_live_classes);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Clearing the listener and the view lets a pending profile callback find null and stop.
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(null);
            navigationView = null;
        }
        pageFragmentCache = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void changePage(final Page page) {
        changePage(page, null);
    }

    public void changePage(final Page page, Bundle bundle) {
        sendNavigationSubscriptionEvent(page);
        MainPageFragment pageFragment = getPageFragment(page);

        if (pageFragment instanceof SubscriptionFragment) {
            ((SubscriptionFragment) pageFragment).setToolbarVisibility(false);
        }

        // The bundle is nested under MAIN_FRAGMENTS_ARGUMENT_BUNDLE. Existing arguments are
        // extended in place rather than replaced, so a reused cached fragment keeps its other
        // arguments.
        if (bundle != null) {
            if (pageFragment.getArguments() != null) {
                pageFragment.getArguments().putBundle(MAIN_FRAGMENTS_ARGUMENT_BUNDLE, bundle);

            } else {
                Bundle arguments = new Bundle();
                arguments.putBundle(MAIN_FRAGMENTS_ARGUMENT_BUNDLE, bundle);
                pageFragment.setArguments(arguments);
            }
        }

        // Only a page whose fragment class differs from the current child's is swapped in; asking
        // for the shown page again only updates its arguments. commitAllowingStateLoss lets the
        // swap go through after state was saved, but the swap is then missing from that saved
        // state.
        if (!isCurrentPageFragment(page.getFragmentClass())) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_page_fragment, pageFragment)
                    .commitAllowingStateLoss();
        }

        currentPage = page;
    }

    private void sendNavigationSubscriptionEvent(Page nextPage) {
        if (nextPage == Page.SubscriptionPage) {
            getServices().getTrackingService().trackNavigationSubscriptionOpened();
        }
    }

    public void setToolbarView(View view) {
        // A custom toolbar view replaces any earlier one and hides the text title; setToolbarTitle
        // does the reverse.
        customToolbarViewContainer.removeAllViews();
        customToolbarViewContainer.setVisibility(View.VISIBLE);
        customToolbarViewContainer.addView(view);
        toolbarTitle.setVisibility(View.GONE);
    }


    public void setToolbarTitle(int resId) {
        customToolbarViewContainer.removeAllViews();
        customToolbarViewContainer.setVisibility(View.GONE);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(resId);
    }

    public void setToolbarTitle(String title) {
        customToolbarViewContainer.removeAllViews();
        customToolbarViewContainer.setVisibility(View.GONE);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(title);
    }

    public void showToolbarShadow(boolean showToolbarShadow) {
        // From Lollipop on, the shadow is the app bar's elevation, 16 or 0; older versions show or
        // hide a separate shadow view. Both views are null until configureView has run, and until
        // then nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float elevation = showToolbarShadow ? APP_BAR_SHADOW_ELEVATION_VISIBLE : APP_BAR_SHADOW_ELEVATION_HIDDEN;
            if (mainAppBarLayout != null) {
                ViewCompat.setElevation(mainAppBarLayout, elevation);
            }
        } else {
            int visibility = showToolbarShadow ? View.VISIBLE : View.GONE;
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(visibility);
            }
        }
    }


    private MainPageFragment getPageFragment(Page page) {
        // Creates the page's fragment on first request and caches it. If the child already shown
        // has the page's class, for example after recreation, that instance is cached instead of a
        // new one. newInstance needs a public no-argument constructor, and any reflection failure
        // is rethrown as a RuntimeException.
        if (!pageFragmentCache.containsKey(page)) {
            try {
                MainPageFragment fragment;

                if (isCurrentPageFragment(page.getFragmentClass())) {
                    // Always use the current page fragment instance if it's of the same class
                    fragment = getCurrentPageFragment();
                } else {
                    fragment = page.getFragmentClass().newInstance();
                }

                pageFragmentCache.put(page, fragment);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return pageFragmentCache.get(page);
    }

    private boolean isCurrentPageFragment(Class<? extends MainPageFragment> fragmentClass) {
        MainPageFragment currentPageFragment = getCurrentPageFragment();
        return currentPageFragment != null && currentPageFragment.getClass() == fragmentClass;
    }

    private MainPageFragment getCurrentPageFragment() {
        // Treats the first fragment of the child manager as the page; the cast requires it to be a
        // MainPageFragment.
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();

        if (fragmentList != null && !fragmentList.isEmpty()) {
            return (MainPageFragment) fragmentList.get(0);
        }

        return null;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_main;
    }

    /**
     * Maps each page to its fragment class and drawer item id. The declaration order is the
     * ordinal saved in instance state, so reordering changes which page is restored.
     */
    public enum Page {
        LiveLessonsPage(LiveLessonsMainPageFragment.class, R.id.nav_live_classes),
        RecordingsPage(RecordingsMainPageFragment.class, R.id.nav_recordings),
        RecommendationPage(RecommendationMainPageFragment.class, R.id.nav_recommendation),
        CollectionsPage(CollectionsMainFragment.class, R.id.nav_collections),
        SearchClassesPage(SearchMainPageFragment.class, R.id.nav_search),
        MyBookingsPage(MyBookingsFragment.class, R.id.nav_my_bookings),
        FavouritesPage(FavoritesFragment.class, R.id.nav_favourites),
        HistoryPage(HistoryFragment.class, R.id.nav_history),
        SubscriptionPage(SubscriptionFragment.class, R.id.nav_subscription),
        SettingsPage(SettingsFragment.class, R.id.nav_settings);

        private final Class<? extends MainPageFragment> fragmentClass;

        public Class<? extends MainPageFragment> getFragmentClass() {
            return fragmentClass;
        }

        public int getMenuItemId() {
            return menuItemId;
        }

        int menuItemId;

        Page(Class<? extends MainPageFragment> fragmentClass, int menuItemId) {
            this.fragmentClass = fragmentClass;
            this.menuItemId = menuItemId;
        }
    }
}

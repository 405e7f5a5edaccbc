package com.lorbelix.lorbelix_android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.utils.BackPressHandler;

/**
 * Base of every screen: inflates getLayout() and hands the view to configureView, and on resume
 * sets the window up the way the screen asks (status bar, landscape, permanent message).
 */
public abstract class BaseFragment extends Fragment implements BackPressHandler {

    protected abstract int getLayout();

    protected void configureView(View view, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view itself.
        View view = inflater.inflate(getLayout(), container, false);
        configureView(view, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a screen that fills the window sets the window's state; a page or tab nested in
        // another screen leaves it to that screen.
        Services services = getServices();
        // Without services (fragment not attached to a Services activity) the window is left as it
        // is.
        if (isFullscreenFragment() && services != null) {
            services.getSystemService().showStatusBar(shouldShowStatusBar());
            services.getSystemService().allowLandscape(allowLandscape());
            services.getMessageService().setPermanentMessageEnabled(shouldShowPermanentMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Detaching and attaching again inflates and configures a new view for the new
        // configuration.
        if (shouldReloadViewOnConfigurationChange() && getView() != null) {
            // Detach tears the view down and attach makes a new one through onCreateView; both run
            // now, so the view is replaced before this method returns.
            getParentFragmentManager().beginTransaction().detach(this).commitNowAllowingStateLoss();
            // State loss is allowed, as a configuration change may arrive after the state has been
            // saved.
            getParentFragmentManager().beginTransaction().attach(this).commitNowAllowingStateLoss();
        }
    }

    protected boolean shouldShowStatusBar() {
        return true;
    }

    protected boolean shouldReloadViewOnConfigurationChange() {
        return false;
    }

    protected boolean isFullscreenFragment() {
        return true;
    }

    protected boolean shouldShowPermanentMessage() {
        return true;
    }

    protected boolean allowLandscape() {
        return false;
    }

    /**
     * False lets FragmentStackActivity pop this screen.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The activity's services, or null while the fragment is not attached to an activity that
     * offers them.
     */
    public Services getServices() {
        // Also null when getActivity() is null, as instanceof is false for null.
        return getActivity() instanceof Services ? (Services) getActivity() : null;
    }

    /**
     * The nearest enclosing fragment of the given class, or null.
     */
    protected <T> T getAncestorFragment(Class<T> cls) {
        Fragment parent = getParentFragment();
        // Walks up the parent chain until a fragment of the class or the top is reached.
        while (parent != null && !cls.isInstance(parent)) {
            parent = parent.getParentFragment();
        }
        // Casting null gives null, so no match returns null.
        return cls.cast(parent);
    }
}

/*
 * Base for pages shown inside a MainFragment. Once a page's view exists, it places either its own
 * toolbar view or its title text in the parent's toolbar. It can also switch the parent's toolbar
 * shadow on or off. Both toolbar steps return early when the parent is not a MainFragment, so a
 * subclass can be shown elsewhere without touching any toolbar. Subclasses supply an icon and a
 * title resource.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.services.Services;

public abstract class MainPageFragment extends BaseFragment {
    protected abstract int getIconResId();
    protected abstract int getTitleTextResId();

    /**
     * The default resolves at once with false; an override may resolve later using the given
     * services.
     */
    protected Promise needsAttention(Services services) {
        return Promise.resolve(false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Fragment parent = getParentFragment();
        if (!(parent instanceof MainFragment)) {
            return;
        }
        MainFragment mainFragment = (MainFragment) parent;

        // A non-null custom view wins; the title resource is used only when createToolbarView
        // returns null, which the default does.
        View customToolbarView = createToolbarView(savedInstanceState);
        if (customToolbarView == null) {
            mainFragment.setToolbarTitle(getTitleTextResId());
        } else {
            mainFragment.setToolbarView(customToolbarView);
        }
    }

    /**
     * Override to add custom views to the main toolbar. Normally you wouldn't override this method.
     * If you would like to use a text toolbar, override {@link #getTitleTextResId()} instead.
     */
    @Nullable
    protected View createToolbarView(final Bundle savedInstanceState) {
        return null;
    }

    protected void showToolbarShadow(boolean show) {
        Fragment parent = getParentFragment();
        if (!(parent instanceof MainFragment)) {
            return;
        }
        MainFragment mainFragment = (MainFragment) parent;
        mainFragment.showToolbarShadow(show);
    }

}

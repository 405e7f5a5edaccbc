package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.utils.BackPressHandler;

import java.util.List;

/**
 * Fragment used to show other fragments modally.
 */
public class ModalWrapperFragment extends AppCompatDialogFragment
                                  implements BackPressHandler {
    /**
     * Set by the caller on first show; after recreation it is recovered from the child fragment
     * manager instead.
     */
    private BaseFragment contentFragment;

    public ModalWrapperFragment setContentFragment(BaseFragment fragment) {
        contentFragment = fragment;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The modal theme is applied before the dialog is built, which is why this happens in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ModalTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modal_wrapper, container, false);
        // content fragment already added, or reconnected after a device rotation or un-kill
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        // Null entries are ignored, since the fragment list may keep empty slots for removed
        // fragments.
        if (Utils.sizeExcludingNulls(childFragments) == 0) { // first time being created
            if (contentFragment == null) {
                throw new IllegalStateException("contentFragment must be set before view is created");
            }
            getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_modal_wrapper_content_container, contentFragment)
                .commitAllowingStateLoss();
        } else { // reconnecting from a device rotation or un-kill
            // Assumes the only non-null child fragment is the restored content and that it is a
            // BaseFragment.
            for (Fragment child : childFragments) {
                if (child != null) {
                    contentFragment = (BaseFragment) child;
                    break;
                }
            }
        }

        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Always false, so the back press is left to the default handling.
        return false;
    }
}

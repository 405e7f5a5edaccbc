/*
 * Entry screen of onboarding with two buttons: start pushes OnboardingFragment onto the parent
 * StartupFragment, while sign up pushes NewAccountFragment and then discards any live
 * OnboardingSingleton state. Both paths cast the parent fragment to StartupFragment, so this
 * fragment must be hosted as its child.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.OnboardingSingleton;

public class OnboardingStarterFragment extends BaseFragment {
    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        // Bind listener for the starting button
        Button startButton = view.findViewById(R.id.onboarding_starter_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartOnboarding();
            }
        });

        // Listener for sign up
        Button signUpButton = view.findViewById(R.id.onboarding_starter_sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUp();
            }
        });
    }

    /**
     * The account screen is pushed first, then onboarding answers are dropped.
     */
    public void onSignUp(){
        getStartupFragment().pushFragment(NewAccountFragment.class);
        dropOnboarding();
    }

    public void onStartOnboarding(){
        getStartupFragment().pushFragment(OnboardingFragment.class);
    }

    protected StartupFragment getStartupFragment(){
        // Throws ClassCastException if the parent is another fragment type; with no parent the
        // result is null and pushFragment fails.
        return (StartupFragment)getParentFragment();
    }

    private void dropOnboarding() {
        // The alive check means dropInstance is only called when an instance exists.
        if (OnboardingSingleton.isInstanceAlive()) {
            OnboardingSingleton.dropInstance();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_onboarding_starter;
    }

    @Override
    protected boolean shouldShowStatusBar() {
        return false;
    }

    @Override
    protected boolean shouldReloadViewOnConfigurationChange() {
        return true;
    }
}

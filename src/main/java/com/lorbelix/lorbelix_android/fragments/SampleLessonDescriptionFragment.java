/*
 * Lesson description for the sample lesson. It adds a footer with sign-up and login buttons, joins
 * with a new profile that may view recordings, and navigates through the parent StartupFragment.
 * Between onCreate and onDestroy it listens on EventBus for the sample lesson's end and then
 * offers sign-up through a dialog.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.dialogs.SampleLessonCompletedDialogFactory;
import com.lorbelix.lorbelix_android.events.SampleLessonEnded;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.utils.LessonAttender;

import de.greenrobot.event.EventBus;

public class SampleLessonDescriptionFragment extends BaseLessonDescriptionFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // The lesson may not be set yet; the view is only tracked when it is.
        if (lesson != null) {
            getServices().getTrackingService().trackViewSampleClass(lesson.getId());
        }
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);
        addSampleLessonFooter(view);
    }

    private void addSampleLessonFooter(View v) {
        // The footer is only added when the root view is a ViewGroup. It is inflated against the
        // root for layout params but not attached, so addFooter places it.
        if (v instanceof ViewGroup) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View footerView = inflater.inflate(R.layout.sample_lesson_footer, (ViewGroup) v, false);
            Button signUpButton = (Button) footerView.findViewById(R.id.sample_lesson_footer_signup_button);
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getStartupFragment().pushFragment(OnboardingStarterFragment.class);
                    getServices().getTrackingService().trackSampleClassSignUpButtonClicked();
                }
            });

            Button loginButton = (Button) footerView.findViewById(R.id.sample_lesson_footer_login_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getStartupFragment().pushFragment(LoginFragment.class);
                }
            });

            addFooter(footerView);
        }
    }

    @Override
    protected void joinButtonClicked() {
        // A new Profile, not the user's, with only recording access set, is passed to the
        // attender.
        Profile profile = new Profile();
        profile.setCanViewRec(true);

        LessonAttender.attendLesson(getContext(), getServices(), profile, lesson);
    }

    @Override
    protected void onBackClick() {
        getStartupFragment().popFragment();
    }

    /**
     * The fragment must be hosted inside a StartupFragment, or this cast throws
     * ClassCastException.
     */
    private StartupFragment getStartupFragment() {
        return ((StartupFragment) getParentFragment());
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered through EventBus when the sample lesson ends. A true result from the dialog opens
     * onboarding and tracks the click; false does nothing.
     */
    public void onEvent(SampleLessonEnded ended) {
        SampleLessonCompletedDialogFactory.show(getActivity()).then(new Promise.Callback<Boolean>() {
            @Override
            public Object run(Boolean signUp) throws Throwable {
                if (signUp) {
                    getStartupFragment().pushFragment(OnboardingStarterFragment.class);
                    getServices().getTrackingService().trackSampleClassPopupSignUpClicked();
                }
                return null;
            }
        });
    }
}

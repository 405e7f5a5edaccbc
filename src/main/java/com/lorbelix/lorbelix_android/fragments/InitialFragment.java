/*
 * Offers login, sign-up and a free sample lesson inside a parent StartupFragment, which hosts
 * every screen these buttons open. A sample lesson is fetched as soon as the view is built and
 * kept in lesson, which is saved as JSON so that recreation skips the fetch. Two flags tie the
 * button to the fetch: sampleLessonLoading stops overlapping requests, and sampleLessonOpened
 * records a tap made before the lesson arrived so the description opens once it does.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.OnboardingSingleton;

import java.util.List;

/**
 * InitialFragment creates the landing screen with login, sign-up and a free sample lesson.
 * The status bar is hidden while this fragment is shown.
 */
public class InitialFragment extends BaseFragment {

	protected static final String BUNDLE_SAMPLE_LESSON_KEY = "sample_lesson";

	private Lesson lesson;
	private boolean sampleLessonLoading = false;
	private boolean sampleLessonOpened = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			lesson = Utils.fromJson(savedInstanceState.getString(BUNDLE_SAMPLE_LESSON_KEY), Lesson.class);
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_initial;
	}

	@Override
	protected void configureView(View v, Bundle savedInstanceState) {

		// The view is rebuilt on configuration change, so this check also keeps a held lesson from
		// being fetched again.
		if(lesson == null) {
			loadSampleLesson();
		}

		v.findViewById(R.id.initial_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStartupFragment().pushFragment(LoginFragment.class);
				// Going to login discards any onboarding state held in OnboardingSingleton;
				// sign-up below does the same after pushing its screen.
				if (OnboardingSingleton.isInstanceAlive()) {
					OnboardingSingleton.dropInstance();
				}
			}
		});

		v.findViewById(R.id.initial_sign_up_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStartupFragment().pushFragment(OnboardingStarterFragment.class);
				getServices().getTrackingService().trackFirstScreenSignUpButtonClicked();
				if (OnboardingSingleton.isInstanceAlive()) {
					OnboardingSingleton.dropInstance();
				}
			}
		});

		v.findViewById(R.id.initial_try_free_lesson_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(lesson != null) {
					getStartupFragment().pushFragment(SampleLessonDescriptionFragment.class)
						.setLesson(lesson);

				} else {
					// The tap is remembered, so whichever fetch succeeds next opens the
					// description. A new fetch starts only when none is running and the device is
					// online.
					sampleLessonOpened = true;
					if(!sampleLessonLoading) {
						if(getServices().getConnectivityService().isOnline()) {
							loadSampleLesson();
						} else {
							getServices().getMessageService().showErrorMessage(R.string.network_error_generic);
						}
					}
				}
			}
		});
	}

	private void loadSampleLesson() {
		sampleLessonLoading = true;
		getServices().getLessonService().getSampleLessons().then(new Promise.Callback<List<Lesson>>() {

			@Override
			public Object run(List<Lesson> lessons) throws Throwable {
				// Only the first lesson is used; a null or empty list leaves lesson null, so the
				// next button tap fetches again.
				if(lessons != null && lessons.size() > 0) {
					lesson = lessons.get(0);
					if(sampleLessonOpened) {
						sampleLessonOpened = false;
						getStartupFragment().pushFragment(SampleLessonDescriptionFragment.class)
							.setLesson(lesson);
					}
				}
				sampleLessonLoading = false;
				return null;
			}
		}).error(new Promise.Callback<NetworkError>() {

			@Override
			public Object run(NetworkError networkError) {
				// The loading flag is reset on failure too; otherwise later taps would never start
				// another fetch.
				sampleLessonLoading = false;
				getServices().getErrorService().defaultErrorHandler(networkError);
				throw networkError;
			}
		});
	}

	private StartupFragment getStartupFragment() {
		// Throws ClassCastException if the parent fragment is not a StartupFragment.
		return (StartupFragment) getParentFragment();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_SAMPLE_LESSON_KEY, Utils.toJson(lesson));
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

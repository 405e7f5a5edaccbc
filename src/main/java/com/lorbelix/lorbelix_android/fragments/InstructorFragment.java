/*
 * Shows one instructor's profile with a short list of their lessons, plus a button that switches
 * the main activity to a search for more. The id comes from setInstructorId or saved state.
 * loadInstructor then fetches the instructor, the live lessons and the recordings in sequence. It
 * gathers up to three of this instructor's lessons from each list into lessonList and hands that
 * list to the adapter in the last step. When the layout has a navigation drawer, its menu is
 * chosen from the profile's membership and item taps are forwarded to MainActivity.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lorbelix.lorbelix_android.MainActivity;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.adapters.InstructorLessonAdapter;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.events.NavigationDrawerItemClick;
import com.lorbelix.lorbelix_android.events.ShowMoreInstructorClassesEvent;
import com.lorbelix.lorbelix_android.models.Instructor;
import com.lorbelix.lorbelix_android.models.ItemOrSeparator;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.views.ProfileView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class InstructorFragment extends BaseFragment {

	private static final String BUNDLE_INSTRUCTOR_ID = "instructor_id";

	private TextView instructorDescription;
	private TextView instructorName;
	private CircleImageView instructorImage;
	private InstructorLessonAdapter adapter;
	private long instructorId;
	private List<ItemOrSeparator<Lesson>> lessonList = new ArrayList<>();
	private Button showMoreClasses;
	private TextView title;
	private NavigationView navigationView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			// Fields start at defaults after recreation, so the id is read back from the bundle
			// written in onSaveInstanceState.
			instructorId = savedInstanceState.getLong(BUNDLE_INSTRUCTOR_ID);
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_instructor;
	}

	@Override
	protected void configureView(View v, Bundle savedInstanceState) {
		Toolbar toolbar = v.findViewById(R.id.instructor_toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		instructorImage = v.findViewById(R.id.instructor_image);
		instructorName = v.findViewById(R.id.instructor_name);
		instructorDescription = v.findViewById(R.id.instructor_description);

		// The adapter exists before loadInstructor runs, but its rows are filled only in the last
		// step of the chain.
		adapter = new InstructorLessonAdapter(getActivity(), getServices());
		loadInstructor();

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		RecyclerView recyclerView = v.findViewById(R.id.instructor_lesson_list);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.setNestedScrollingEnabled(false);

		title = v.findViewById(R.id.instructor_toolbar_title);

		showMoreClasses = v.findViewById(R.id.instructor_show_more_classes);
		// The search event carries the name text shown on screen. The button becomes visible only
		// after both lesson lists load, and by then setInstructor has filled in the name.
		showMoreClasses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).changePageToSearch(new ShowMoreInstructorClassesEvent(instructorName.getText().toString()));
			}
		});

		navigationView = v.findViewById(R.id.instructor_nav_view);
		// The drawer is optional in the layout; without it, no profile request or menu setup
		// happens.
		if (navigationView != null) {
			toggleSubscriptionItem();
			navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(MenuItem item) {
					((MainActivity) getActivity()).changeNavigationPage(new NavigationDrawerItemClick(item.getItemId()));
					return true;
				}
			});
			// Index 0 is the drawer's first header view, which holds the profile view.
			addHeaderInfo(navigationView.getHeaderView(0));
		}
	}

	private void addHeaderInfo(View headerView) {
		ProfileView profileView = headerView.findViewById(R.id.nav_header_profile);
		profileView.setServices(getServices());
	}

	private void toggleSubscriptionItem() {
		getServices().getProfileService().getProfile()
				.then(new Promise.Callback<Profile>() {
					@Override
					public Object run(Profile profile) {
						// The menu is cleared first because inflateMenu adds to the existing
						// items, and a repeat call would duplicate the entries. Any membership
						// other than exactly "premium" gets the standard drawer menu.
						if (profile.getMembership().equals("premium")) {
							navigationView.getMenu().clear();
							navigationView.inflateMenu(R.menu.drawer_premium);
						} else {
							navigationView.getMenu().clear();
							navigationView.inflateMenu(R.menu.drawer);
						}
						return null;
					}
				});
	}

	@Override
	protected boolean shouldReloadViewOnConfigurationChange() {
		return true;
	}

	private void loadInstructor() {
		getInstructor(instructorId).then(new Promise.Callback<Instructor>() {
			@Override
			public Object run(Instructor instructor) throws Throwable {
				setInstructor(instructor);

				// Cleared once the instructor has arrived, so a rebuilt view running the chain
				// again does not append duplicates to lessonList.
				lessonList.clear();

				// Returning the next request makes the following then receive its lesson list; the
				// recordings step works the same way.
				return getServices().getLessonService().getLiveLessons();
			}
		}).then(new Promise.Callback<List<Lesson>>() {
			@Override
			public Object run(List<Lesson> lessons) throws Throwable {
				createItems(lessons, getString(R.string.live_class_live_text));

				return getServices().getLessonService().getRecordings();
			}
		}).then(new Promise.Callback<List<Lesson>>() {
			@Override
			public Object run(List<Lesson> lessons) throws Throwable {
				createItems(lessons, getString(R.string.main_recordings_title));

				adapter.setItems(lessonList);
				adapter.notifyDataSetChanged();

				showMoreClasses.setVisibility(View.VISIBLE);

				return null;
			}
		}).error(new Promise.Callback<NetworkError>() {
			// A failure at any step is passed to the shared error handler and then rethrown.
			@Override
			public Object run(NetworkError networkError) {
				getServices().getErrorService().defaultErrorHandler(networkError);
				throw networkError;
			}
		});
	}

	private void setInstructor(Instructor instructor) {
		getServices().getInstructorService().getInstructorImage(instructor.getFace(), instructorImage);

		// The title and the name label show the same first-and-last-name string.
		String name = instructor.getFirstName() + " " + instructor.getLastName();

		instructorName.setText(name);
		instructorDescription.setText(instructor.getDescription());
		title.setText(name);
	}

	// Adds up to three of this instructor's lessons, preceded by a separator titled with the given type.
	private void createItems(List<Lesson> list, String type) {
		if (list == null || list.isEmpty()) {
			return;
		}

		boolean separatorAdded = false;
		int lessonCount = 0;
		for (Lesson lesson : list) {
			// Lessons match by comparing their instructor id with instructorId. Take five lessons
			// where the second to fifth belong to this instructor. One separator goes in before
			// the second, then the second, third and fourth are added and the loop stops. A list
			// with no match adds nothing, not even the separator.
			if(lesson.getInstructor() == instructorId) {
				if (!separatorAdded) {
					lessonList.add(ItemOrSeparator.createSeparator(type));
					separatorAdded = true;
				}
				lessonList.add(ItemOrSeparator.createItem(lesson));

				lessonCount++;

				if(lessonCount == 3) {
					break;
				}
			}
		}
	}

	private Promise getInstructor(long id) {
		return getServices().getInstructorService().getInstructor(id);
	}

	/**
	 * The id takes effect at the next configureView, which is where loadInstructor reads
	 * instructorId.
	 */
	public void setInstructorId(long id) {
		instructorId = id;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getServices().getFragmentService().popFragment();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(BUNDLE_INSTRUCTOR_ID, instructorId);
	}
}

/*
 * Collects a star rating and text feedback for one lesson and submits it through the lesson
 * service. The lesson id must come from setLessonId before onCreate or from saved state, or
 * onCreate throws. Touches on the star row set the stars field. That value is saved in the bundle
 * and repainted by initStars once the view is rebuilt. A successful send, like the close icon,
 * calls popFragment.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;

public class FeedbackFragment extends BaseFragment {

	public static final String BUNDLE_KEY_LESSON_ID = "lessonId";
	public static final String BUNDLE_KEY_STARS = "stars";

	private int stars = 0;
	private long lessonId;
	private ViewGroup starsContainer;
	private EditText feedback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fields start at their defaults, so the id and star count are read
		// back from the bundle written in onSaveInstanceState.
		if (savedInstanceState != null) {
			lessonId = savedInstanceState.getLong(BUNDLE_KEY_LESSON_ID);
			stars = savedInstanceState.getInt(BUNDLE_KEY_STARS, 0);
		}
		if (lessonId == 0) {
			throw new IllegalStateException("lessonId must be given");
		}
		setHasOptionsMenu(true);
		getServices().getSystemService().colorStatusBar(true);
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_feedback;
	}

	@Override
	protected void configureView(View view, Bundle savedInstanceState) {
		Toolbar toolbar = view.findViewById(R.id.feedback_toolbar);
		final TextView title = view.findViewById(R.id.feedback_toolbar_title);
		title.setText(getString(R.string.feedback_title));
		toolbar.setTitle("");
		toolbar.setNavigationIcon(R.drawable.close);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

		starsContainer = view.findViewById(R.id.feedback_star_container);
		starsContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Runs for every touch event, down, move and up alike, so dragging along the row
				// updates the rating as it goes. A star fills when the touch x is at or past its
				// left edge. With stars at x 0, 60, 120, 180 and 240, a touch at x 130 fills three
				// and sets stars to 3. A touch left of the first star leaves stars at 0.
				stars = 0;

				for(int i = 0; i < starsContainer.getChildCount(); i++) {
					ImageView imageView = (ImageView) starsContainer.getChildAt(i);
					if(event.getX() >= imageView.getX()) {
						imageView.setImageResource(R.drawable.ic_star_24_px);
						stars = i + 1;
					}
					else {
						imageView.setImageResource(R.drawable.ic_star_border_24_px);
					}
				}

				return true;
			}
		});
		initStars();

		feedback = view.findViewById(R.id.feedback_input);
	}

	private void initStars() {
		// Only counts 1 to 5 are painted, and children are indexed directly, so the container
		// needs at least that many star views.
		if (stars > 0 && stars < 6) {
			for (int i = 0; i < stars; i++) {
				((ImageView)starsContainer.getChildAt(i)).setImageResource(R.drawable.ic_star_24_px);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(BUNDLE_KEY_LESSON_ID, lessonId);
		outState.putInt(BUNDLE_KEY_STARS, stars);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.feedback_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home :
				getServices().getFragmentService().popFragment();
				return true;
			case R.id.feedback_menu_send :
				sendFeedback();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void sendFeedback() {
		// The stars value is sent as it stands, 0 if nothing was tapped. On failure the shared
		// error handler runs and the screen stays open.
		getServices().getLessonService().sendFeedback(lessonId, stars, feedback.getText().toString())
			.then(new Promise.Callback<Object>() {
				@Override
				public Object run(Object data) throws Throwable {
					getServices().getFragmentService().popFragment();
					return null;
				}
			})
			.error(getServices().getErrorService().defaultErrorHandler());
	}

	public FeedbackFragment setLessonId(long lessonId) {
		this.lessonId = lessonId;
		return this;
	}
}

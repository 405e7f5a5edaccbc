/*
 * Base lesson detail screen that subclasses can extend, for example by adding footers below the
 * description. The lesson travels with the fragment: it is set before the view exists, saved as
 * JSON when state is saved, and read back on recreation. configureView only looks up views and
 * wires the buttons. The fields are filled on each resume, which also rebuilds the deep link that
 * the share button sends. The instructor's image is loaded only after the instructor record has
 * been fetched.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.dialogs.ShareDialogFactory;
import com.lorbelix.lorbelix_android.models.Instructor;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.ShareInfo;
import com.lorbelix.lorbelix_android.utils.LessonAttender;

/**
 * The lesson page: image, name, instructor, description, duration, level and language, a join
 * button, a back button and a share button. setLesson must be called before the view is made.
 */
public abstract class BaseLessonDescriptionFragment extends BaseFragment {

    /**
     * Prefix of the deep link; a string resource supplies the path, and the lesson id is appended
     * after it.
     */
    private static final String DEEP_LINK_SCHEME = "lorbelix://";
    private static final String BUNDLE_KEY_LESSON = "lesson";

    protected Lesson lesson;
    protected Button joinButton;
    protected ImageView instructorImage;
    /**
     * The lesson's deep link, e.g. lorbelix://app/lesson12; set when the views are filled.
     */
    protected Uri uri;

    private ImageView image;
    private TextView name, instructorName, description, duration, level, language;
    private ViewGroup footerContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated page gets its lesson back from the saved state, as setLesson is not called again.
        if (savedInstanceState != null && lesson == null) {
            lesson = Utils.fromJson(savedInstanceState.getString(BUNDLE_KEY_LESSON), Lesson.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole lesson is stored as a JSON string under the same key that onCreate reads back.
        outState.putString(BUNDLE_KEY_LESSON, Utils.toJson(lesson));
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_lesson_description;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);
        // Views are found here but not filled; fillLessonViews runs later, on resume.
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilled on every resume, as what the page shows depends on the time and on changes
        // made on other screens.
        fillLessonViews();
    }

    protected void initViews(View view) {
        joinButton = view.findViewById(R.id.lesson_description_join_button);
        instructorImage = view.findViewById(R.id.lesson_description_instructor_image);
        image = view.findViewById(R.id.lesson_description_image);
        name = view.findViewById(R.id.lesson_description_name);
        instructorName = view.findViewById(R.id.lesson_description_instructor_name);
        description = view.findViewById(R.id.lesson_description_description);
        duration = view.findViewById(R.id.lesson_description_duration);
        level = view.findViewById(R.id.lesson_description_level);
        language = view.findViewById(R.id.lesson_description_language);
        footerContainer = view.findViewById(R.id.lesson_description_footer_container);

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinButtonClicked();
            }
        });
        view.findViewById(R.id.lesson_description_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        view.findViewById(R.id.lesson_description_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is the lesson name, a newline, then the deep link, so it relies
                // on uri having been set by fillLessonViews during onResume.
                Intent shareIntent = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, lesson.getName() + "\n" + uri);
                ShareDialogFactory.create(getContext(), ShareInfo.create(shareIntent, lesson.getId(), "lesson", lesson.getName()), getServices());
            }
        });
    }

    protected void fillLessonViews() {
        // Scheme, resource path and id are joined with no separator, so the resource string must
        // end exactly where the id begins.
        uri = Uri.parse(DEEP_LINK_SCHEME + getString(R.string.lesson_deep_link) + lesson.getId());

        name.setText(lesson.getName());
        instructorName.setText(lesson.getInstructorName());
        description.setText(Utils.fromHtml(lesson.getDescription()));
        // The format string receives the duration in minutes as its only argument.
        duration.setText(String.format(getString(R.string.list_item_lesson_duration_format), lesson.getDurationMinutes()));
        // Label and level value are joined with a single space.
        level.setText(getString(R.string.list_item_lesson_level) + " " + lesson.getLevel());
        language.setText(Utils.langCodeToLanguage(lesson.getLanguage()));

        // The lesson service loads the image directly into the view.
        getServices().getLessonService().getLessonImage(lesson, image);
        // Two steps: the instructor record is fetched first, because its face value names the
        // image to load.
        getServices().getInstructorService().getInstructor(lesson.getInstructor())
                .then(new Promise.Callback<Instructor>() {
                    @Override
                    public Object run(Instructor instructor) {
                        // Loads into the protected instructorImage field, which subclasses can
                        // also reach.
                        getServices().getInstructorService().getInstructorImage(instructor.getFace(), instructorImage);
                        return null;
                    }
                })
                .error(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object error) {
                        // The placeholder stays.
                        return null;
                    }
                });
    }

    protected void joinButtonClicked() {
        // Joining is handed to LessonAttender with this page's context and services.
        LessonAttender.attendLesson(getContext(), getServices(), lesson);
    }

    protected void onBackClick() {
        // Popping the fragment stack closes this page.
        getServices().getFragmentService().popFragment();
    }

    /**
     * Puts the view below the lesson's description.
     */
    protected void addFooter(View footer) {
        // Each call appends, so several footers stack in the order they are added.
        footerContainer.addView(footer);
    }

    public void setLesson(Lesson lesson) {
        this.lesson = lesson;
    }

    /**
     * No app-indexing action is offered at this level.
     */
    public Action getAction() {
        return null;
    }
}

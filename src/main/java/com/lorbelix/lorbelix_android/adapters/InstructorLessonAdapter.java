/*
 * Displays a mixed list of lesson rows and text separators built from ItemOrSeparator entries,
 * with one view type and holder class for each kind. Lesson rows show the name, start date and
 * instructor image. The date is prefixed with a "today" string when it falls on the day captured
 * at construction. Tapping a lesson pushes LessonDescriptionFragment through the fragment service
 * and gives it that lesson. Stable ids come from lesson ids for lessons and from numbers assigned
 * lazily per separator text for separators.
 */
package com.lorbelix.lorbelix_android.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.LessonDescriptionFragment;
import com.lorbelix.lorbelix_android.models.ItemOrSeparator;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.services.Services;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstructorLessonAdapter extends RecyclerView.Adapter<InstructorLessonAdapter.BaseViewHolder>  {
    private static final int VIEW_TYPE_LESSON = 0;
    private static final int VIEW_TYPE_SEPARATOR = 1;

    private static final int NO_LESSON = -1;

    /**
     * Captured once in the constructor, so every bind compares lesson days with that same day for
     * the adapter's whole life.
     */
    private Calendar today;

    /**
     * Separator ids start at 1 and only grow. Through the map, the same text always keeps its id:
     * the first text seen gets 1, the next distinct text 2, and a later lookup of the first text
     * returns 1 again.
     */
    private int nextSeparatorId = 1; // > 0
    private Map<String, Integer> separatorIdMap = new HashMap<>();

    private final Context context;

    private List<ItemOrSeparator<Lesson>> items = new ArrayList<>();

    private LessonAdapter.LessonEventListener eventListener;

    private InstructorLessonCallback callbackListener;

    private final Services services;

    private int firstInactiveLessonIndex = NO_LESSON;
    public InstructorLessonAdapter(final Context context, final Services services) {
        this.context = context;
        this.services = services;
        this.today = Calendar.getInstance();

        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        ItemOrSeparator<Lesson> item = items.get(position);

        // Separators are keyed by their text, so two separators with identical text share one id.
        if (item.isSeparator()) {
            Integer id = separatorIdMap.get(item.getSeparatorText());
            if (id == null) {
                // Post-increment hands out the current value and then advances the counter for the
                // next new text.
                id = nextSeparatorId++;
                separatorIdMap.put(item.getSeparatorText(), id);
            }
            return id;
        } else {
            return item.getItem().getId();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder and onBindViewHolder both branch on this value, so the holder class
        // always matches the entry kind.
        if (items.get(position).isSeparator()) {
            return VIEW_TYPE_SEPARATOR;
        } else {
            return VIEW_TYPE_LESSON;
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Any view type other than the lesson type gets the separator layout.
        if (viewType == VIEW_TYPE_LESSON) {
            View view = inflater.inflate(R.layout.instructor_lesson_list_item, parent, false);
            return new LessonViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.list_item_lesson_separator, parent, false);
            return new SeparatorViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {

        // The casts in the helpers below rely on the holder having been created for this same
        // position's view type.
        if (getItemViewType(position) == VIEW_TYPE_SEPARATOR) {
            createSeparatorHolder(holder, position);
        } else {
            createLessonHolder(holder, position);
        }
    }

    private void createSeparatorHolder(BaseViewHolder holder, int position) {
        SeparatorViewHolder separatorViewHolder = (SeparatorViewHolder) holder;

        separatorViewHolder.text.setText(items.get(position).getSeparatorText());
    }

    private void createLessonHolder(BaseViewHolder holder, int position) {
        LessonViewHolder viewHolder = (LessonViewHolder) holder;
        final Lesson lesson = items.get(position).getItem();
        String lessonTime;
        // A fresh Calendar on each bind holds the lesson's start time for the day comparison.
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(lesson.getStartTime());

        // Both year and day-of-year must match. The same day-of-year in a different year fails the
        // year check and gets no today prefix.
        if ((calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
                (calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))) {
            // Produces the today string, a space, then the locale's medium date of the start time.
            lessonTime = context.getString(R.string.lessons_separator_today) + " " + DateFormat.getMediumDateFormat(context).format(lesson.getStartTime());
        } else {
            lessonTime = DateFormat.getMediumDateFormat(context).format(lesson.getStartTime());
        }

        viewHolder.lessonName.setText(lesson.getName());
        viewHolder.lessonTime.setText(lessonTime);
        services.getLessonService().getLessonImage(lesson, viewHolder.instructorImage);
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pushFragment returns the new fragment instance, so the lesson is set on the
                // fragment that was just pushed.
                services.getFragmentService().pushFragment(LessonDescriptionFragment.class).setLesson(lesson);
            }
        });
    }

    public void setLessonEventListener(LessonAdapter.LessonEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setRecommendationCallbackListener(InstructorLessonCallback callbackListener) {
        this.callbackListener = callbackListener;
    }

    /**
     * Stores the caller's list by reference and rebinds every row. separatorIdMap is not cleared,
     * so separator texts seen before keep their ids.
     */
    public void setItems(List<ItemOrSeparator<Lesson>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Common base type that lets one adapter hold both lesson and separator holders.
     */
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(final View container) {
            super(container);
        }
    }

    private static class SeparatorViewHolder extends BaseViewHolder {
        public View container;
        public TextView text;

        public SeparatorViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.list_item_lesson_separator_container);
            text = (TextView) itemView.findViewById(R.id.list_item_lesson_separator_text);
        }
    }

    private static class LessonViewHolder extends BaseViewHolder {
         public View container;
         public TextView lessonName;
         public TextView lessonTime;
         public CircleImageView instructorImage;

        public LessonViewHolder(final View container) {
            super(container);

            this.container = container;
            lessonName = (TextView) container.findViewById(R.id.instructor_lesson_list_item_name);
            lessonTime = (TextView) container.findViewById(R.id.instructor_lesson_list_item_time);
            instructorImage = (CircleImageView) container.findViewById(R.id.instructor_lesson_list_item_image);
        }
    }

    public interface InstructorLessonCallback {
        void onMoreLessonsButtonClick();
    }
}

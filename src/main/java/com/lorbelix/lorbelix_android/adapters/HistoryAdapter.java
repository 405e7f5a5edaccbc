/*
 * Renders history lessons into inflated rows showing name, instructor, attend date and time, a
 * colored state label and the instructor image. A tap on a row's base layout passes that row's
 * lesson to HistoryListener. setLessons stores the given list and tells the listener whether it is
 * empty.
 */
package com.lorbelix.lorbelix_android.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.models.HistoryLesson;
import com.lorbelix.lorbelix_android.services.Services;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    private Context context;
    private List<HistoryLesson> list = new ArrayList<>();
    private HistoryListener listener;
    private final Services services;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView lessonName, instructor, time, state;
        private CircleImageView instructorImage;
        private RelativeLayout baseLayout;

        /**
         * Looks up every child view once per holder so each bind only sets values.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            lessonName = (TextView) itemView.findViewById(R.id.list_item_history_lesson_name);
            instructor = (TextView) itemView.findViewById(R.id.list_item_history_instructor);
            time = (TextView) itemView.findViewById(R.id.list_item_history_time);
            state = (TextView) itemView.findViewById(R.id.list_item_history_state);
            instructorImage = (CircleImageView) itemView.findViewById(R.id.list_item_history_instructor_image);
            baseLayout = (RelativeLayout) itemView.findViewById(R.id.list_item_history_base_layout);
        }
    }

    public HistoryAdapter(final Context context, final Services services) {
        this.context = context;
        this.services = services;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching gives the row the parent's layout
        // params; RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HistoryLesson lesson = list.get(position);

        // Joins the device locale's medium date format and its time format with a space, both
        // applied to the attend time.
        final String dateTime = DateFormat.getMediumDateFormat(context).format(lesson.getAttendTime()) + " "
                + DateFormat.getTimeFormat(context).format(lesson.getAttendTime());
        holder.lessonName.setText(lesson.getName());
        holder.instructor.setText(lesson.getInstructorName());
        holder.time.setText(dateTime);
        getStateTextAndColor(holder.state, lesson.getState());

        // Image loading is delegated to the lesson service, which targets this row's
        // CircleImageView.
        services.getLessonService().getLessonImage(lesson, holder.instructorImage);
        // The click handler calls the listener without a null check, so setListener must run
        // before the first tap.
        holder.baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLessonClick(lesson);
            }
        });
    }

    /**
     * Writes the label and color straight into the TextView. Missed gives red, attended gives the
     * darkest primary color, and watched or any unrecognized state gives primary dark, because
     * default shares the watched branch.
     */
    private void getStateTextAndColor(TextView textView, int state) {
        String text;
        int color;

        switch (state) {
            case HistoryLesson.LESSON_MISSED:
                text = context.getString(R.string.history_state_missed);
                color = ContextCompat.getColor(context, R.color.lorbelix_red);
                break;
            case HistoryLesson.LESSON_WATCHED:
            default:
                text = context.getString(R.string.history_state_watched);
                color = ContextCompat.getColor(context, R.color.lorbelix_primary_dark);
                break;
            case HistoryLesson.LESSON_ATTENDED:
                text = context.getString(R.string.history_state_attended);
                color = ContextCompat.getColor(context, R.color.lorbelix_primary_darkest);
                break;
        }
        textView.setText(text);
        textView.setTextColor(color);
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setLessons(List<HistoryLesson> lessons) {
        this.list = lessons;
        if (listener != null) {
            // The emptiness report reaches only a listener that was set beforehand; one set later
            // is not told about the current list.
            listener.onLessonListEmpty(lessons.isEmpty());
        }
    }

    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    public interface HistoryListener {
        void onLessonListEmpty(final boolean isEmpty);
        void onLessonClick(HistoryLesson lesson);
    }
}

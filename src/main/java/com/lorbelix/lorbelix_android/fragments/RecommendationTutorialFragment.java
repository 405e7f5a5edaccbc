/*
 * One page of the recommendation tutorial. newInstance packs string ids for title and subtitle, an
 * image id and three flags into the arguments bundle; configureView reads them back to fill the
 * texts and image and to show or hide the forward, backward and done controls. Clicks on those
 * controls go to the TutorialListener set through setListener, which the host implements to move
 * between pages or close the tutorial.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbelix.lorbelix_android.R;

public class RecommendationTutorialFragment extends BaseFragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and configureView, which reads them.
     */
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_SUBTITLE = "key_subtitle";
    public static final String KEY_IMAGE = "key_image";
    public static final String KEY_FORWARD = "key_forward";
    public static final String KEY_BACKWARD = "key_backward";
    public static final String KEY_DONE = "key_done";

    /**
     * Empty constructor needed so the framework can recreate the fragment; all page data travels
     * in the arguments bundle.
     */
    public RecommendationTutorialFragment() {
    }

    /**
     * Set only through setListener; it is not part of the arguments bundle.
     */
    TutorialListener listener;

    public static RecommendationTutorialFragment newInstance(int titleText,
                                                             int subtitleText,
                                                             int imageResId,
                                                             boolean forwardEnabled,
                                                             boolean backwardEnabled,
                                                             boolean doneEnabled){
        RecommendationTutorialFragment recommendationTutorialFragment
                = new RecommendationTutorialFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleText);
        args.putInt(KEY_SUBTITLE, subtitleText);
        args.putInt(KEY_IMAGE, imageResId);
        args.putBoolean(KEY_FORWARD, forwardEnabled);
        args.putBoolean(KEY_BACKWARD, backwardEnabled);
        args.putBoolean(KEY_DONE, doneEnabled);
        recommendationTutorialFragment.setArguments(args);

        return recommendationTutorialFragment;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        // Without arguments the views keep their layout defaults and get no click listeners.
        if(getArguments() == null){
            return;
        }
        // Retaining the instance keeps the listener field across activity recreation.
        setRetainInstance(true);
        Bundle args = getArguments();

        TextView title = view.findViewById(R.id.recommendation_tutorial_title);
        TextView subtitle = view.findViewById(R.id.recommendation_tutorial_subtitle);
        ImageView image = view.findViewById(R.id.recommendation_tutorial_image);
        ImageView forward = view.findViewById(R.id.recommendation_tutorial_forward);
        ImageView backward = view.findViewById(R.id.recommendation_tutorial_backward);
        TextView done = view.findViewById(R.id.recommendation_tutorial_done);

        // The int overload of setText treats the stored value as a string resource id.
        title.setText(args.getInt(KEY_TITLE));
        subtitle.setText(args.getInt(KEY_SUBTITLE));
        image.setImageResource(args.getInt(KEY_IMAGE));

        // Each flag maps true to VISIBLE and false to GONE, which also removes the hidden control
        // from layout.
        forward.setVisibility(args.getBoolean(KEY_FORWARD)?View.VISIBLE:View.GONE);
        backward.setVisibility(args.getBoolean(KEY_BACKWARD)?View.VISIBLE:View.GONE);
        done.setVisibility(args.getBoolean(KEY_DONE)?View.VISIBLE:View.GONE);

        // Click listeners
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before the user can click, or this call fails.
                listener.onForwardClick();
            }
        });

        backward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackwardClick();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDoneClick();
            }
        });
    }

    /**
     * Returns this so it can be chained onto newInstance, as the pager adapter does.
     */
    public RecommendationTutorialFragment setListener(TutorialListener listener){
        this.listener = listener;
        return this;
    }

    @Override
    protected int getLayout() {
        return R.layout.recommendation_tutorial_fragment;
    }

    public interface TutorialListener {
        void onForwardClick();
        void onBackwardClick();
        void onDoneClick();
    }
}

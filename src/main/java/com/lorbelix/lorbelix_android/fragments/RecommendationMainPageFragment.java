/*
 * Main page showing recommended lessons as two swipeable card stacks, recordings and live, plus a
 * list of lesson collections, with a tutorial pager over them until the user finishes it.
 * configureView first copies any onboarding answers into preferences and drops the onboarding
 * singleton, then wires the adapters. Each onStart runs loadRecommendation, which fetches the
 * collection for "my-lorbelix" in the user's lesson language, then the recommendation, fills the
 * stacks and reveals their layouts. The recommendation service is marked active in onViewCreated
 * and inactive in onDestroy. This fragment is the TutorialListener of the three tutorial pages,
 * moving or hiding the pager.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.wenchao.cardstack.CardStack;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.adapters.CollectionsAdapter;
import com.lorbelix.lorbelix_android.adapters.StackAdapter;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.LessonCollection;
import com.lorbelix.lorbelix_android.models.OnboardingSingleton;
import com.lorbelix.lorbelix_android.models.Recommendation;
import com.lorbelix.lorbelix_android.utils.ResourceSelectionHelper;
import com.lorbelix.lorbelix_android.views.RecommendationCardView;

import java.util.ArrayList;
import java.util.List;

public class RecommendationMainPageFragment extends MainPageFragment
        implements RecommendationTutorialFragment.TutorialListener {

    /**
     * Threshold for swipeEnd: a swipe must report a distance strictly greater than this to drop
     * the card.
     */
    public static final int CARD_STACK_DROP_DISTANCE = 200;

    private LinearLayout recordingsLayout;
    private StackAdapter recordingAdapter;
    private CollectionsAdapter collectionAdapter;
    private ViewPager tutorialPager;
    private StackAdapter liveAdapter;
    private LinearLayout liveLayout;
    private LinearLayout collectionContainer;
    private View loadingIndicator;

    @Override
    protected int getLayout() {
        return R.layout.fragment_recommendation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getServices().getTrackingService().trackRecommendation();
        getServices().getRecommendationService().setRecommendationActive(true);
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);
        // setRetainInstance(true) keeps this fragment instance, with its fields, across activity
        // recreation.
        setRetainInstance(true);

        // Store the answers from the onboarding singleton in the preferences
        setOnboardingToPreferences();

        // Both stacks start empty; loadRecommendation fills them and uses these empty counts to
        // decide whether to show the loading indicator.
        recordingAdapter = new StackAdapter(getActivity(), 0, new ArrayList<Lesson>(), getServices());
        liveAdapter = new StackAdapter(getActivity(), 0, new ArrayList<Lesson>(), getServices());

        CardStack mRecordingStack = (CardStack)view.findViewById(R.id.recommendation_recording_stack);
        CardStack mLiveStack = (CardStack)view.findViewById(R.id.recommendation_live_stack);

        mRecordingStack.setAdapter(recordingAdapter);
        // Each stack gets its own listener holding that stack, so looping and card flips act on
        // the stack that raised the event.
        mRecordingStack.setListener(new CardStackTouchListener(mRecordingStack));

        mLiveStack.setAdapter(liveAdapter);
        mLiveStack.setListener(new CardStackTouchListener(mLiveStack));

        recordingsLayout = view.findViewById(R.id.recommendation_recording_layout);
        liveLayout = view.findViewById(R.id.recommendation_live_layout);
        collectionContainer = view.findViewById(R.id.recommendation_collection_container);
        collectionAdapter = new CollectionsAdapter(getActivity(), getServices(),
                new CollectionsAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(LessonCollection item) {
                        // The collection is set on the fragment right after it is pushed.
                        CollectionFragment collectionFragment = getServices().getFragmentService().pushFragment(CollectionFragment.class);
                        collectionFragment.setCollection(item);
                    }
                });
        RecyclerView collectionRecycler = view.findViewById(R.id.recommendation_collection_list);
        collectionRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        collectionRecycler.setAdapter(collectionAdapter);

        // Let the enclosing view handle the scrolling
        collectionRecycler.setNestedScrollingEnabled(false);

        Button exploreButton = view.findViewById(R.id.recommendation_collection_explore_button);
        exploreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exploreButtonClicked();
            }
        });

        loadingIndicator = view.findViewById(R.id.recommendation_loading_indicator);

        // The pager is only set up while the tutorial has not been marked shown; otherwise
        // tutorialPager stays null, which the forward, backward and done handlers check.
        if(!getServices().getPreferenceService().isRecommendationTutorialShown()) {
            TutorialPagerAdapter tutorialPagerAdapter =
                    new TutorialPagerAdapter(getChildFragmentManager());
            tutorialPager =
                    (ViewPager) view.findViewById(R.id.recommendation_tutorial_pager);
            tutorialPager.setVisibility(View.VISIBLE);
            tutorialPager.setAdapter(tutorialPagerAdapter);
            // A limit of 3 pages on each side keeps all three tutorial pages alive at once.
            tutorialPager.setOffscreenPageLimit(3);
        }
    }

    private void exploreButtonClicked() {
        // Track explore button click
        getServices().getTrackingService().trackRecommendationExplore();

        Fragment parent = getParentFragment();
        // If the parent is not a MainFragment, the click is only tracked.
        if(parent instanceof MainFragment){
            MainFragment mainFragment = (MainFragment) parent;
            openCollectionsPage(mainFragment);
        }
    }

    private void openCollectionsPage(MainFragment mainFragment) {
        // Page and navigation selection are changed together so the bottom navigation matches the
        // shown page.
        mainFragment.changePage(MainFragment.Page.CollectionsPage);
        mainFragment.changeNavigationItem(R.id.nav_collections);
    }

    private void setOnboardingToPreferences(){
        // Store onboarding questions
        if(OnboardingSingleton.isInstanceAlive()) {
            List<String> goals = OnboardingSingleton.getInstance().getGoalValueList();
            List<String> levels = OnboardingSingleton.getInstance().getExperienceValueList();

            // Empty answer lists leave any stored goals or experience untouched.
            if(goals.size() > 0){
                getServices().getPreferenceService().setUserGoals(goals);
            }

            if(levels.size() > 0){
                getServices().getPreferenceService().setUserExperience(levels);
            }

            // Dropped after copying, so a later configureView finds no instance and leaves the
            // stored preferences alone.
            OnboardingSingleton.dropInstance();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start; since the indicator depends on empty stacks, returning to a page
        // that already has cards refreshes without a spinner.
        loadRecommendation();
    }

    private void loadRecommendation(){
        // Show the loading indicator while no cards have been loaded yet
        if(recordingAdapter.getCount() == 0
                && liveAdapter.getCount() == 0){

            loadingIndicator.setVisibility(View.VISIBLE);
        }

        // The first callback returns the recommendation promise, and the next then handler
        // receives the resulting Recommendation; failures go to the error callback.
        getServices().getLessonService()
                .getCollection("my-lorbelix", getCollectionLanguage())
                .then(new Promise.Callback<List<LessonCollection>>() {
                    @Override
                    public Object run(List<LessonCollection> collectionList) throws Throwable {
                        // An empty result keeps whatever list the collection adapter already
                        // holds.
                        if(collectionList.size() > 0){
                            collectionAdapter.setList(collectionList);
                        }

                        return getRecommendationLessons();
                    }
                })
                .then(new Promise.Callback<Recommendation>() {
                    @Override
                    public Object run(Recommendation recommendation) throws Throwable {
                        // Skips all view updates when there is no recommendation or the fragment
                        // is no longer resumed by the time the response arrives.
                        if(recommendation == null || !isResumed()){
                            return null;
                        }

                        showStack(recommendation.getReclist(), recordingAdapter, recordingsLayout);
                        showStack(recommendation.getLivelist(), liveAdapter, liveLayout);

                        // Remove loading indicator after initializing
                        loadingIndicator.setVisibility(View.GONE);
                        // The collection container is revealed only here or, when it has items, in
                        // the error handler.
                        collectionContainer.setVisibility(View.VISIBLE);

                        return null;
                    }
                })
                .error(new Promise.Callback<NetworkError>() {
                    @Override
                    public Object run(NetworkError error) {
                        if(isResumed()){
                            loadingIndicator.setVisibility(View.GONE);
                            // After a failure the collection list is shown only if it holds
                            // entries, either from this load's first step or an earlier one.
                            if(collectionAdapter.getItemCount() > 0){
                                // Show if not empty despite failure to load a recommendation
                                collectionContainer.setVisibility(View.VISIBLE);
                            }
                        }
                        getServices().getErrorService().defaultErrorHandler(error);
                        throw error;
                    }
                });
    }

    private void showStack(List<Lesson> lessonList, StackAdapter adapter, LinearLayout layout){
        // An empty list changes nothing: the adapter keeps its previous items and the layout its
        // previous visibility.
        if(lessonList.size() > 0){
            adapter.setItems(lessonList);
            layout.setVisibility(View.VISIBLE);
        }
    }

    private String getCollectionLanguage(){
        // The locale string resource serves as the fallback language.
        String deviceLanguage = getString(R.string.locale);
        List<String> userLessonLanguages =
                getServices().getPreferenceService().getLessonLanguages();

        // Prefer the user's first lesson language. If no lesson language present, use the device language.
        return userLessonLanguages.isEmpty() ? deviceLanguage : userLessonLanguages.get(0);
    }

    /**
     * Returns a raw Promise, which the first then callback passes on as its result.
     */
    private Promise getRecommendationLessons(){
        return getServices().getRecommendationService().getRecommendation();
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_recommendation_black_24dp;
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.main_recommendation_title;
    }

    private class CardStackTouchListener implements CardStack.CardEventListener {
        CardStack stack;

        public CardStackTouchListener(CardStack stack){
            this.stack = stack;
        }

        /**
         * Returning true drops the card: a distance of 250 drops it, while 200 or less does not.
         */
        @Override
        public boolean swipeEnd(int section, float distance) {
            // Drop the card only when swiped far enough
            if(distance > CARD_STACK_DROP_DISTANCE){
                return true;
            }else {
                return false;
            }
        }

        @Override
        public boolean swipeStart(int section, float distance) {
            // Start and continue always accept, so the card follows every drag and only swipeEnd
            // decides the outcome.
            return true;
        }

        @Override
        public boolean swipeContinue(int section, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void discarded(int mIndex, int direction) {
            // Checked after every discarded card, so the stack restarts as soon as its last card
            // is gone.
            loopStack();
        }

        /**
         * For example, with an adapter count of 5, a current index of 5 triggers reset(true).
         */
        private void loopStack(){
            // Loop back to the start of the stack if all cards have been seen
            if(stack.getCurrIndex() >= stack.getAdapter().getCount()){
                // Start from the beginning again
                stack.reset(true);
            }
        }

        @Override
        public void topCardTapped() {
            // Assumes the stack's top view is a RecommendationCardView; tapping flips that card.
            RecommendationCardView curView = (RecommendationCardView) stack.getTopView();
            curView.flipCard();
        }
    }

    @Override
    public void onForwardClick() {
        if(tutorialPager != null) {
            // The first page hides the backward button and the last hides forward, so these steps
            // stay within the three pages.
            tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1);
        }
    }

    @Override
    public void onBackwardClick() {
        if(tutorialPager != null) {
            tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onDoneClick() {
        // Hides the pager and saves the flag only when services exist; the saved flag makes later
        // configureView calls skip the tutorial.
        if(tutorialPager != null && getServices() != null) {
            tutorialPager.setVisibility(View.GONE);
            getServices().getPreferenceService().setRecommendationTutorialShown(true);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the active flag set in onViewCreated, skipping it when services or the
        // recommendation service are missing.
        if(getServices() != null && getServices().getRecommendationService() != null) {
            getServices().getRecommendationService().setRecommendationActive(false);
        }
        super.onDestroy();
    }

    /**
     * Three fixed pages whose flags (forward, backward, done) are: first forward only, second
     * forward and backward, third backward and done. Each page gets this fragment as its listener.
     */
    public class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Built once in the constructor; getItem returns these same instances.
         */
        List<RecommendationTutorialFragment> tutorialFragments;

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
            tutorialFragments = new ArrayList<>();

            tutorialFragments.add(
                   RecommendationTutorialFragment.newInstance(
                           R.string.recommendation_tutorial_flip_title,
                           R.string.recommendation_tutorial_flip_subtitle,
                           R.drawable.recommendation_tutorial_flip,
                           true,
                           false,
                           false)
                           .setListener(RecommendationMainPageFragment.this)
            );

            tutorialFragments.add(
                    RecommendationTutorialFragment.newInstance(
                            R.string.recommendation_tutorial_swipe_title,
                            R.string.recommendation_tutorial_swipe_subtitle,
                            R.drawable.recommendation_tutorial_swipe,
                            true,
                            true,
                            false)
                            .setListener(RecommendationMainPageFragment.this)
            );

            tutorialFragments.add(
                    RecommendationTutorialFragment.newInstance(
                            R.string.recommendation_tutorial_categories_title,
                            R.string.recommendation_tutorial_categories_subtitle,
                            ResourceSelectionHelper.getLessonCategoryExplanationImage(getString(R.string.locale)),
                            false,
                            true,
                            true)
                            .setListener(RecommendationMainPageFragment.this)
            );
        }

        @Override
        public Fragment getItem(int position) {
            return tutorialFragments.get(position);
        }

        @Override
        public int getCount() {
            return tutorialFragments.size();
        }
    }
}

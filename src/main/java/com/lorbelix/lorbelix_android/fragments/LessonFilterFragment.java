/*
 * Presents a screen where the user narrows lessons by level, length, language, lesson type and,
 * outside live-lesson mode, free lessons, editing a fragment-owned LessonFilter. Every toggle
 * updates that filter and posts a LessonFilterChangedEvent on the default EventBus. The
 * LessonFilterResultCountEvent that comes back is shown in the count label. The toolbar close icon
 * and the apply button both post a LessonFilterChangesCommitEvent and pop the fragment. The filter
 * must be supplied through setFilter, or restored from saved state, before the view is configured,
 * because every item builder reads it.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorbelix.lorbelix_android.LessonFilter;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.dialogs.LanguageSelectionDialogFactory;
import com.lorbelix.lorbelix_android.events.LessonFilterChangedEvent;
import com.lorbelix.lorbelix_android.events.LessonFilterChangesCommitEvent;
import com.lorbelix.lorbelix_android.events.LessonFilterResultCountEvent;
import com.lorbelix.lorbelix_android.models.Language;
import com.lorbelix.lorbelix_android.models.LessonCategory;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.views.MultiSelectList;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Each multi-select section keeps one rule: its "All" row is selected exactly when that part of
 * the filter is empty, and choosing "All" clears that part.
 */
public class LessonFilterFragment extends BaseFragment {
    /**
     * Bundle key for the filter, which is stored as JSON because the state is saved through
     * Utils.toJson rather than as a Parcelable.
     */
    private static final String BUNDLE_KEY_SHARED_FILTER = "filter";
    private static final String BUNDLE_KEY_SHARED_LIVE_FILTER = "live_filter";

    // We need a unique value that can never be part of an API response that we can use as a constant.
    // It's ok to use a dynamic Object due to us storing it only on runtime.
    private static final Object ALL_TAG = new Object();

    /**
     * Label that receives the result count; assigned in configureView and written only by onEvent.
     */
    private TextView lessonCount;

    /**
     * Working filter that every listener edits and posts; set by setFilter or by onCreate from
     * saved state.
     */
    private LessonFilter filter;

    /**
     * When true, configureView skips the free-lessons section, so its checkbox keeps the
     * visibility given by the layout.
     */
    private boolean isLiveLessonFilter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored JSON filter replaces the one from setFilter, but only if parsing yields a
        // non-null value; otherwise the earlier filter is kept.
        if (savedInstanceState != null) {
            LessonFilter lessonFilter = Utils.fromJson(savedInstanceState.getString(BUNDLE_KEY_SHARED_FILTER), LessonFilter.class);
            isLiveLessonFilter = savedInstanceState.getBoolean(BUNDLE_KEY_SHARED_LIVE_FILTER, false);

            if (lessonFilter != null) {
                filter = lessonFilter;
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_lesson_filter;
    }

    @Override
    protected void configureView(final View view, final Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        lessonCount = view.findViewById(R.id.lesson_filter_lesson_count);

        final Toolbar toolbar = view.findViewById(R.id.lesson_filter_toolbar);
        toolbar.setNavigationIcon(R.drawable.close);
        // Closing by the navigation icon still commits, exactly like the apply button; this screen
        // has no path that discards edits.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        final Button applyButton = view.findViewById(R.id.lesson_filter_toolbar_apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View b) {
                close();
            }
        });

        setupLevelFilter(view);
        setupLengthFilter(view);
        setupLanguageFilter(view);
        setupLessonTypeFilter(view);

        // If live lesson filter frag, do not show free lessons filter
        if (!isLiveLessonFilter) {
            setupFreeLessonsFilter(view);
        }
    }

    /**
     * Example: with levels {1} enabled, selecting level 2 enables it and leaves "All" unselected
     * because the filter is not empty. Clicking "All" then clears levels, and selectOneByValue
     * leaves only "All" checked.
     */
    private void setupLevelFilter(final View view) {
        final MultiSelectList level = (MultiSelectList) view.findViewById(R.id.lesson_filter_level);
        level.setItems(createLevelItems());
        level.setListener(new MultiSelectList.Listener() {
            @Override
            public void itemClicked(final MultiSelectList.Item item, final int newPosition) {
                // Identity comparison is enough, because ALL_TAG is a single object instance that
                // no real value can equal.
                if (item.getValue() == ALL_TAG) {
                    filter.clearLevelFilter();
                    level.selectOneByValue(ALL_TAG);
                } else {
                    // Level items carry Integer values 1 to 3 (see createLevelItems), so the cast
                    // holds for every row except "All", which is handled above.
                    filter.setLevelFilterEnabled((Integer) item.getValue(), item.isSelected());
                    // Unchecking the last selected level empties the filter, so "All" becomes
                    // checked again automatically.
                    level.setSelectedByValue(ALL_TAG, filter.isLevelFilterEmpty());
                }
                lessonFilterChanged();
            }
        });
    }

    /**
     * Same "All" pattern as the level section, using the Integer values 15, 30, 45 and 60 from
     * createLengthItems.
     */
    private void setupLengthFilter(final View view) {
        final MultiSelectList length = (MultiSelectList) view.findViewById(R.id.lesson_filter_length);
        length.setItems(createLengthItems());
        length.setListener(new MultiSelectList.Listener() {
            @Override
            public void itemClicked(final MultiSelectList.Item item, final int newPosition) {
                if (item.getValue() == ALL_TAG) {
                    filter.clearLengthFilter();
                    length.selectOneByValue(ALL_TAG);
                } else {
                    filter.setLengthFilterEnabled((Integer) item.getValue(), item.isSelected());
                    length.setSelectedByValue(ALL_TAG, filter.isLengthFilterEmpty());
                }

                lessonFilterChanged();
            }
        });
    }

    /**
     * Categories arrive asynchronously, so the list is populated and gets its listener only once
     * the promise resolves.
     */
    private void setupLessonTypeFilter(final View parent) {
        getServices().getLessonService().getCategories()
                .then(new Promise.Callback<LessonCategory>() {
                    @Override
                    public Object run(final LessonCategory categories) throws Throwable {
                        // The screen may have been closed before the categories arrived.
                        if (!isAdded()) {
                            return null;
                        }
                        final MultiSelectList lessonType = (MultiSelectList) parent.findViewById(R.id.lesson_filter_lesson_type);

                        // When the service returns no categories, the whole section, label
                        // included, is hidden instead of showing a lone "All" row.
                        if (categories.getCategorylist().size() > 0) {
                            lessonType.setItems(createLessonTypeItems(categories.getCategorylist()));
                            lessonType.setListener(new MultiSelectList.Listener() {
                                @Override
                                public void itemClicked(final MultiSelectList.Item item, final int newPosition) {
                                    if (item.getValue() == ALL_TAG) {
                                        filter.clearLessonTypeFilter();
                                        lessonType.selectOneByValue(ALL_TAG);
                                    } else {
                                        filter.setLessonTypeFilterEnabled((String) item.getValue(), item.isSelected());
                                        lessonType.setSelectedByValue(ALL_TAG, filter.isLessonTypeFilterEmpty());
                                    }

                                    lessonFilterChanged();
                                }
                            });
                            lessonType.setNestedScrollEnabled(false);
                        } else {
                            parent.findViewById(R.id.lesson_filter_lesson_type_label).setVisibility(View.GONE);
                            lessonType.setVisibility(View.GONE);
                        }

                        return null;
                    }
                })
                .error(new Promise.Callback() {
                    @Override
                    public Object run(final Object error) throws Throwable {
                        // Errors are ignored
                        return null;
                    }
                });
    }

    /**
     * Fills the language list from the profile promise and wires the "more languages" button. The
     * button calls this method again after the dialog resolves, which re-fetches the profile and
     * rebuilds the list and its listener.
     */
    private void setupLanguageFilter(final View view) {
        final MultiSelectList language = (MultiSelectList) view.findViewById(R.id.lesson_filter_language);
        final Button moreLanguagesButton = (Button) view.findViewById(R.id.lesson_filter_more_languages);

        getServices().getProfileService().getProfile()
                .then(new Promise.Callback<Profile>() {
                    @Override
                    public Object run(final Profile profile) throws Throwable {
                        // The screen may have been closed before the profile arrived.
                        if (!isAdded()) {
                            return null;
                        }
                        language.setItems(createLanguageItems(profile));
                        language.setListener(new MultiSelectList.Listener() {
                            @Override
                            public void itemClicked(final MultiSelectList.Item item, final int newPosition) {
                                if (item.getValue() == ALL_TAG) {
                                    filter.clearLanguageFilter();
                                    language.selectOneByValue(ALL_TAG);
                                } else {
                                    // Language items carry String language codes as values, so the
                                    // cast matches createLanguageItems.
                                    filter.setLanguageFilterEnabled((String) item.getValue(), item.isSelected());
                                    language.setSelectedByValue(ALL_TAG, filter.isLanguageFilterEmpty());
                                }

                                lessonFilterChanged();
                            }
                        });
                        return null;
                    }
                })
                .error(getServices().getErrorService().defaultErrorHandler());

        moreLanguagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LanguageSelectionDialogFactory.show(getContext(), getServices())
                        .then(new Promise.Callback<Object>() {
                            @Override
                            public Object run(final Object result) throws Throwable {
                                // Cleared before rebuilding, so the new list opens with only "All"
                                // selected and the filter holds no codes the new list may lack.
                                filter.clearLanguageFilter();
                                setupLanguageFilter(getView());
                                lessonFilterChanged();

                                return null;
                            }
                        });
            }
        });
    }

    /**
     * The checkbox is configured and made visible only for profiles whose membership equals
     * "free"; for other profiles it is left as the layout defines it.
     */
    private void setupFreeLessonsFilter(final View view) {
        getServices().getProfileService().getProfile()
                .then(new Promise.Callback<Profile>() {
                    @Override
                    public Object run(final Profile profile) throws Throwable {
                        // Only when free user
                        if (profile != null && profile.getMembership().equals("free")) {
                            final CheckBox showFreeLessons = (CheckBox) view.findViewById(R.id.lesson_filter_show_free_classes);
                            showFreeLessons.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    filter.setFreeLessonsEnabled(showFreeLessons.isChecked());
                                    lessonFilterChanged();
                                }
                            });
                            // The initial state is set with setChecked rather than through a
                            // click, so restoring it does not fire the click listener or post a
                            // change.
                            showFreeLessons.setChecked(filter.isFreeLessonsEnabled());
                            showFreeLessons.setVisibility(View.VISIBLE);
                        }

                        return null;
                    }
                })
                .error(getServices().getErrorService().defaultErrorHandler());
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);

        EventBus.getDefault().post(new LessonFilterChangedEvent(filter));
    }

    @Override
    public void onPause() {
        // Unregisters before the superclass pause, so no count events reach the label while the
        // fragment is not resumed.
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString(BUNDLE_KEY_SHARED_FILTER, Utils.toJson(filter));
        outState.putBoolean(BUNDLE_KEY_SHARED_LIVE_FILTER, isLiveLessonFilter);
    }

    /**
     * "All" comes first and is preselected when no level is set; each level row mirrors its
     * current state in the filter.
     */
    private List<MultiSelectList.Item> createLevelItems() {
        final List<MultiSelectList.Item> items = new ArrayList<MultiSelectList.Item>();

        items.add(createItem(R.string.common_all, ALL_TAG, filter.isLevelFilterEmpty()));
        items.add(createItem(R.string.lesson_filter_level_one, 1, filter.isLevelFilterEnabled(1)));
        items.add(createItem(R.string.lesson_filter_level_two, 2, filter.isLevelFilterEnabled(2)));
        items.add(createItem(R.string.lesson_filter_level_three, 3, filter.isLevelFilterEnabled(3)));

        return items;
    }

    /**
     * Same shape as createLevelItems, with the fixed length values 15, 30, 45 and 60.
     */
    private List<MultiSelectList.Item> createLengthItems() {
        final List<MultiSelectList.Item> items = new ArrayList<MultiSelectList.Item>();

        items.add(createItem(R.string.common_all, ALL_TAG, filter.isLengthFilterEmpty()));
        items.add(createItem(R.string.lesson_filter_length_low, 15, filter.isLengthFilterEnabled(15)));
        items.add(createItem(R.string.lesson_filter_length_low_mid, 30, filter.isLengthFilterEnabled(30)));
        items.add(createItem(R.string.lesson_filter_length_mid, 45, filter.isLengthFilterEnabled(45)));
        items.add(createItem(R.string.lesson_filter_length_long, 60, filter.isLengthFilterEnabled(60)));

        return items;
    }

    /**
     * Main categories never become rows; each subcategory is labelled through getCategoryItem,
     * which searches the full list, main categories included.
     */
    private List<MultiSelectList.Item> createLessonTypeItems(final List<LessonCategory.LessonCategoryItem> categories) {
        final List<MultiSelectList.Item> items = new ArrayList<MultiSelectList.Item>();

        items.add(createItem(R.string.common_all, ALL_TAG, filter.isLessonTypeFilterEmpty()));

        // Only add subcategories
        for (final LessonCategory.LessonCategoryItem category : categories) {
            if (!category.isMainCategory()) {
                items.add(getCategoryItem(category, categories));
            }
        }

        return items;
    }

    /**
     * Generates the name of a subcategory that might need to be prepended.
     */
    private MultiSelectList.Item getCategoryItem(final LessonCategory.LessonCategoryItem category, final List<LessonCategory.LessonCategoryItem> allCategories) {
        // The id part before the first "-" selects the parent; an id without "-" yields itself, so
        // the item can match its own entry.
        final String[] categoryId = category.getId().split("-");
        String categoryName = "";

        // Example: category "a-b" with text "grammar" and parent "a" with text "english" gives
        // "english - grammar", then capitalized. With equal texts only the subcategory text is
        // used; with no match the name stays empty. The first match wins.
        for (final LessonCategory.LessonCategoryItem item : allCategories) {
            if (categoryId[0].equals(item.getId())) {
                if (category.getText().equals(item.getText())) {
                    categoryName = category.getText();
                } else {
                    categoryName = item.getText() + " - " + category.getText();
                }
                break;
            }
        }

        // The row value is the full category id, which the lesson type listener casts to String.
        return createItem(
                Utils.capitalizeText(categoryName),
                category.getId(),
                filter.isLessonTypeFilterEnabled(category.getId())
        );
    }

    /**
     * Language codes saved in preferences take priority; the profile's lesson languages are used
     * only when that list is empty. Each row shows the name from Utils.langCodeToLanguage and
     * carries the raw code as its value.
     */
    private List<MultiSelectList.Item> createLanguageItems(final Profile profile) {
        final List<MultiSelectList.Item> items = new ArrayList<MultiSelectList.Item>();
        final List<String> lessonLanguages = getServices().getPreferenceService().getLessonLanguages();

        items.add(createItem(R.string.common_all, ALL_TAG, filter.isLanguageFilterEmpty()));

        if (lessonLanguages.isEmpty()) {
            for (final Language language : profile.getLessonLangList()) {
                items.add(createItem(
                        Utils.langCodeToLanguage(language.getId()),
                        language.getId(),
                        filter.isLanguageFilterEnabled(language.getId())
                ));
            }
        } else {
            for (final String languageCode : lessonLanguages) {
                items.add(createItem(
                        Utils.langCodeToLanguage(languageCode),
                        languageCode,
                        filter.isLanguageFilterEnabled(languageCode)
                ));
            }
        }

        return items;
    }

    /**
     * Resolves the string resource and delegates, so both overloads build items the same way.
     */
    private <T> MultiSelectList.Item createItem(final int resId, final T value, final boolean selected) {
        return this.createItem(getString(resId), value, selected);
    }

    private <T> MultiSelectList.Item createItem(final String name, final T value, final boolean selected) {
        return new MultiSelectList.Item()
                .setName(name)
                .setValue(value)
                .setSelected(selected);
    }

    /**
     * The commit event is posted before the fragment is popped, so subscribers receive the final
     * filter while this fragment still exists.
     */
    private void close() {
        EventBus.getDefault().post(new LessonFilterChangesCommitEvent(filter));
        getServices().getFragmentService().popFragment();
    }

    /**
     * Sends the working filter itself, not a copy, so receivers see the same object this fragment
     * keeps editing.
     */
    private void lessonFilterChanged() {
        EventBus.getDefault().post(new LessonFilterChangedEvent(filter));
    }

    /**
     * Stores the result of Utils.clone instead of the argument and returns this, so calls can be
     * chained when creating the fragment.
     */
    public LessonFilterFragment setFilter(final LessonFilter filter) {
        this.filter = Utils.clone(filter, LessonFilter.class);

        return this;
    }

    /**
     * Must be called before the view is configured, because configureView reads the flag only
     * once.
     */
    public void setLiveLessonFilter(boolean liveLessonFilter) {
        isLiveLessonFilter = liveLessonFilter;
    }

    /**
     * Called by EventBus through its onEvent naming convention while the fragment is registered
     * between onResume and onPause; the count is inserted into the format string resource.
     */
    public void onEvent(final LessonFilterResultCountEvent event) {
        lessonCount.setText(String.format(getString(R.string.lesson_filter_class_count_format), event.getLessonCount()));
    }
}

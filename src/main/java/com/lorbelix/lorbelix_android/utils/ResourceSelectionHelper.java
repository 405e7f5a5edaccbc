/*
 * Maps lesson categories and language codes to Android drawable and string resource ids through
 * static lookups with no state, each falling back to a default for unknown input.
 */
package com.lorbelix.lorbelix_android.utils;

import com.lorbelix.lorbelix_android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ResourceSelectionHelper {

    // === Category Helpers ===

    public static int[] getLessonTypeImageResources(String lessonType) {
        int resourceImage;
        int resourceImageAutoPlay;

        // Switching on a String throws NullPointerException for null, and unknown types get the
        // yoga pair. Index 0 is the category image and index 1 the auto-play image, so "talks"
        // yields {talks, triangle_talks}.
        switch (lessonType) {
            case "yoga":
                resourceImage = R.drawable.yoga;
                resourceImageAutoPlay = R.drawable.triangle_yoga;

                break;
            case "mind":
                resourceImage = R.drawable.mindfullness;
                resourceImageAutoPlay = R.drawable.triangle_mindfulness;

                break;
            case "talks":
                resourceImage = R.drawable.talks;
                resourceImageAutoPlay = R.drawable.triangle_talks;

                break;
            case "workout":
                resourceImage = R.drawable.workout;
                resourceImageAutoPlay = R.drawable.triangle_workout;

                break;
            default:
                resourceImage = R.drawable.yoga;
                resourceImageAutoPlay = R.drawable.triangle_yoga;
        }

        return new int[]{resourceImage, resourceImageAutoPlay};
    }

    public static List<Integer> getCollectionImageResources(List<String> lessonIds) {
        final List<Integer> resourcesList = new ArrayList<>();
        // The set keeps one entry per drawable, and the returned order follows HashSet iteration,
        // not lesson order. So ["yoga-1", "yoga-2", "x"] gives two ids, yoga and talks, in no
        // fixed order, and an empty input gives an empty list.
        final HashSet<Integer> resourcesHashSet = new HashSet<>();

        // Matching is by substring, checked in the order yoga-, mind-, workout-, and anything else
        // counts as talks, so "mind-yoga-3" is treated as yoga.
        for (String id : lessonIds) {
            if (id.contains("yoga-")) {
                resourcesHashSet.add(R.drawable.yoga);
            } else if (id.contains("mind-")) {
                resourcesHashSet.add(R.drawable.mindfullness);
            } else if (id.contains("workout-")) {
                resourcesHashSet.add(R.drawable.workout);
            } else {
                resourcesHashSet.add(R.drawable.talks);
            }
        }

        for (Integer res : resourcesHashSet) {
            resourcesList.add(res);
        }

        return resourcesList;
    }

    public static int getLessonLanguage(String language) {
        int resId;

        // Unrecognized codes fall back to English, and null throws NullPointerException.
        switch (language) {
            case "en":
                resId = R.string.common_language_english_full;
                break;
            case "de":
                resId = R.string.common_language_german_full;
                break;
            case "fi":
                resId = R.string.common_language_finnish_full;
                break;
            default:
                resId = R.string.common_language_english_full;
        }

        return resId;
    }

    public static int getLessonCategoryExplanationImage(String language) {
        int resourceImage;

        // Takes a language code, not a category, and uses the same codes and English fallback as
        // getLessonLanguage.
        switch (language) {
            case "en":
                resourceImage = R.drawable.recommendation_tutorial_categories;
                break;
            case "de":
                resourceImage = R.drawable.recommendation_tutorial_categories_de;
                break;
            case "fi":
                resourceImage = R.drawable.recommendation_tutorial_categories_fi;
                break;
            default:
                resourceImage = R.drawable.recommendation_tutorial_categories;
        }

        return resourceImage;
    }
}

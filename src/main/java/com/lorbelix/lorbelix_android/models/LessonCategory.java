package com.lorbelix.lorbelix_android.models;

import java.util.List;

/**
 * The lesson type list; an item id is a type such as "yoga-hatha".
 */
public class LessonCategory {
    private List<LessonCategoryItem> categorylist;

    public List<LessonCategoryItem> getCategorylist() {
        return categorylist;
    }

    /**
     * One entry of the list: id is the type, text its label, mainCategory a flag as received.
     */
    public static class LessonCategoryItem {
        private String id;
        private String text;
        private boolean mainCategory;

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public boolean isMainCategory() {
            return mainCategory;
        }
    }
}

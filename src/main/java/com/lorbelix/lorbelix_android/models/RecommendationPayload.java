/*
 * Gathers the user's lesson languages, goals and experience from PreferenceService into three
 * string lists named lang, goal and level.
 */
package com.lorbelix.lorbelix_android.models;

import com.lorbelix.lorbelix_android.services.PreferenceService;

import java.util.List;

public class RecommendationPayload {
    private List<String> lang;
    private List<String> goal;
    private List<String> level;

    /**
     * Reads the three preferences once, when create runs; experience is stored under level.
     */
    public static RecommendationPayload create(PreferenceService preferenceService) {
        RecommendationPayload result = new RecommendationPayload();
        result.lang = preferenceService.getLessonLanguages();
        result.goal = preferenceService.getUserGoals();
        result.level = preferenceService.getUserExperience();
        return result;
    }

    public List<String> getLang() {
        return lang;
    }

    public List<String> getGoal() {
        return goal;
    }

    public List<String> getLevel() {
        return level;
    }
}

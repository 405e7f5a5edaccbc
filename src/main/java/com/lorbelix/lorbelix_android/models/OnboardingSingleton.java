/*
 * Keeps the user's onboarding choices of languages, goals and experience as three lists of
 * MultiSelectList items in one lazily created process-wide instance. Screens read and replace the
 * lists through getInstance, then read them back either as lists of value strings or as
 * comma-joined strings. dropInstance discards all three lists, so the next getInstance starts with
 * empty ones.
 */
package com.lorbelix.lorbelix_android.models;

import android.text.TextUtils;

import com.lorbelix.lorbelix_android.views.MultiSelectList.Item;

import java.util.ArrayList;
import java.util.List;

public class OnboardingSingleton {

    private static OnboardingSingleton instance;

    private List<Item> languageList = new ArrayList<>();
    private List<Item> goalList = new ArrayList<>();
    private List<Item> experienceList = new ArrayList<>();

    private OnboardingSingleton() {}

    /**
     * Creates the instance on the first call and returns that same one until dropInstance clears
     * it.
     */
    public static OnboardingSingleton getInstance() {
        if (instance == null) {
            instance = new OnboardingSingleton();
        }
        return instance;
    }

    /**
     * Lets callers test whether choices are held without creating an instance, which getInstance
     * would do.
     */
    public static boolean isInstanceAlive() {
        return instance != null;
    }

    public static void dropInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    public List<Item> getLanguageList() {
        return languageList;
    }

    public void setLanguageList(List<Item> languageList) {
        this.languageList = languageList;
    }

    public List<Item> getGoalList() {
        return goalList;
    }

    public void setGoalList(List<Item> goalList) {
        this.goalList = goalList;
    }

    public List<Item> getExperienceList() {
        return experienceList;
    }

    public void setExperienceList(List<Item> experienceList) {
        this.experienceList = experienceList;
    }

    public List<String> getLanguageValueList() {
        return convertItemListToValueList(languageList);
    }

    public List<String> getGoalValueList() {
        return convertItemListToValueList(goalList);
    }

    public List<String> getExperienceValueList() {
        return convertItemListToValueList(experienceList);
    }

    /**
     * Each item's value must be a String because it is cast; an empty list gives an empty result.
     */
    private List<String> convertItemListToValueList(List<Item> itemList) {
        List<String> result = new ArrayList<>();
        for(Item item : itemList) {
            result.add((String)item.getValue());
        }
        return result;
    }

    public String getLanguageAsString() {
        return getListAsString(convertItemListToValueList(languageList));
    }

    public String getGoalAsString() {
        return getListAsString(convertItemListToValueList(goalList));
    }

    public String getExperienceAsString() {
        return getListAsString(convertItemListToValueList(experienceList));
    }

    /**
     * Joins with a bare comma and no spaces: the values en and de give en,de, and an empty list
     * gives an empty string.
     */
    private String getListAsString(List<String> listAsStrings) {
        return TextUtils.join(",", listAsStrings);
    }
}

/*
 * Holds the signed-in user's fields; every getter returns the stored value, and canViewRec is the
 * only field with a setter. LessonsFragment compares the membership with "free" to decide whether
 * to load free lessons. A flag that was never set reads as false, the default of a boolean field,
 * so canBuy, hasSubscriptionExpired and the isCan getters report false for it.
 */
package com.lorbelix.lorbelix_android.models;

import java.util.List;

/**
 * The signed-in user: membership, what the account may do, and the onboarding choices.
 */
public class Profile {
    private String id;
    private String displayName;
    private String email;
    private String firstName;
    private String membership;
    private boolean canBuy;
    private boolean googleSubscription;
    private String typeLocalised;
    private boolean subscriptionExpired;
    private List<String> productList;
    private List<String> goalList;
    private List<String> experienceList;
    private List<Language> lessonLangList;
    private String serviceMessage;
    private boolean canViewRec;
    private boolean canAttendLive;
    private boolean canUseCamera;
    private boolean canEnterCode;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMembership() {
        return membership;
    }

    public boolean canBuy() {
        return canBuy;
    }

    public boolean isGoogleSubscription() {
        return googleSubscription;
    }

    public String getTypeLocalised() {
        return typeLocalised;
    }

    public boolean hasSubscriptionExpired() {
        return subscriptionExpired;
    }

    public List<String> getProductList() {
        return productList;
    }

    public List<String> getGoalList() {
        return goalList;
    }

    public List<String> getExperienceList() {
        return experienceList;
    }

    public List<Language> getLessonLangList() {
        return lessonLangList;
    }

    public String getServiceMessage() {
        return serviceMessage;
    }

    public boolean isCanViewRec() {
        return canViewRec;
    }

    /**
     * Changes the flag in place on this profile object.
     */
    public void setCanViewRec(boolean canViewRec) {
        this.canViewRec = canViewRec;
    }

    public boolean isCanAttendLive() {
        return canAttendLive;
    }

    public boolean isCanUseCamera() {
        return canUseCamera;
    }

    public boolean isCanEnterCode() {
        return canEnterCode;
    }
}

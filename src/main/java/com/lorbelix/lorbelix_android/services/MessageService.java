/*
 * Contract for user-facing messages: transient error messages by text or resource id, a permanent
 * message that can be switched on or off, and a membership lock notice built from title and
 * message resource ids.
 */
package com.lorbelix.lorbelix_android.services;

public interface MessageService {
    void showErrorMessage(String message);
    void showErrorMessage(int messageId);
    void showPermanentMessage(int messageId);
    void hidePermanentMessage();
    void showLockedByMembershipMessage(int title, int message);

    boolean isPermanentMessageEnabled();
    void setPermanentMessageEnabled(boolean permanentMessageEnabled);

    void dismissErrorMessage();
    boolean isErrorMessageShown();
}

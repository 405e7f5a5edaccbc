/*
 * Declares the device, window and logging operations that other services and screens call, so they
 * need not touch the Activity directly.
 */
package com.lorbelix.lorbelix_android.services;

public interface SystemService {

    void log(String format, Object... args);
    void logError(String message, Throwable throwable);

    /**
     * Build flavor; the implementation reads it from the config_flavor string resource and treats
     * any value it doesn't recognise as Production.
     */
    enum Flavor {
        Development, Testing, Production
    }

    // System methods

    void hideKeyboard();

    int dpToPixels(int dp);

    // UI methods

    boolean isTablet();

    void showStatusBar(boolean show);

    boolean isStatusBarShowing();

    void colorStatusBar(boolean dark);

    void fullScreenModeEnabled(boolean on);

    void showLiveSystemUi();

    boolean hasOnScreenNavigation();

    // Orientation methods

    boolean isLandscape();

    void lockScreen(boolean lock);

    void allowLandscape(boolean allow);
    boolean isLandscapeAllowed();

    // Device specific

    Flavor getFlavor();

    String getAppVersion();

    String getUserAgent();

    public void copyToClipboard(String text);

}

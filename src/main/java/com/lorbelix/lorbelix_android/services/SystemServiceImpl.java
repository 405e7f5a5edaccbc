/*
 * Implements SystemService by passing most window and status bar calls on to the hosting
 * FragmentStackActivity, and by reading resources, package info and configuration through it.
 * Flavor, tablet state and log tag come from resource values, so they differ per build and per
 * device configuration rather than being set in code.
 */
package com.lorbelix.lorbelix_android.services;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorbelix.lorbelix_android.FragmentStackActivity;
import com.lorbelix.lorbelix_android.R;

public class SystemServiceImpl implements SystemService {
    private final FragmentStackActivity activity;
    private final String TAG = "SystemServiceImpl";

    /**
     * Static so it can be used with any Context before an instance exists. Only "development" and
     * "testing" match exactly; anything else, including other casing, gives Production.
     */
    public static Flavor getFlavor(Context context) {
        String flavor = context.getString(R.string.config_flavor);

        if ("development".equals(flavor)) {
            return Flavor.Development;

        } else if ("testing".equals(flavor)) {
            return Flavor.Testing;

        } else {
            return Flavor.Production;
        }
    }


    public SystemServiceImpl(FragmentStackActivity activity) {
        this.activity = activity;
    }



    /**
     * Formats with String.format, so format and args must match or it throws; the tag comes from
     * config_log_tag, not from TAG.
     */
    @Override
    public void log(String format, Object... args) {
        String log = String.format(format, args);

        Log.d(activity.getString(R.string.config_log_tag), log);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        Log.d(activity.getString(R.string.config_log_tag), message, throwable);
    }

    /**
     * Does nothing when no view has focus, because the window token is needed to hide the
     * keyboard.
     */
    public void hideKeyboard() {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Multiplies by the display density and rounds, for example 16 dp at density 2.625 gives 42.0
     * and so 42 pixels.
     */
    public int dpToPixels(int dp) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    public boolean isTablet() {
        return activity.getResources().getBoolean(R.bool.config_is_tablet);
    }

    public Flavor getFlavor() {
        return getFlavor(activity);
    }


    public void showStatusBar(boolean show) {
        Log.d(TAG, String.format("showStatusBar %s", show ? "true" : "false"));
        activity.showStatusBar(show);
    }

    @Override
    public boolean isStatusBarShowing() {
        return activity.isStatusBarShowing();
    }

    public void colorStatusBar(boolean dark) {
        Log.d(TAG, String.format("colorStatusBar %s", dark ? "true" : "false"));
        activity.colorStatusBar(dark);
    }


    public void fullScreenModeEnabled(boolean on) {
        activity.fullScreenModeEnabled(on);
    }


    public void showLiveSystemUi() { activity.showLiveSystemUi();}


    public boolean hasOnScreenNavigation() {return activity.hasOnScreenNavigation();}

    /**
     * A failed lookup of the app's own package is rethrown unchecked, so callers don't handle a
     * checked exception.
     */
    public String getAppVersion() {
        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return  packageInfo.versionName;
    }


    /**
     * Builds prefix/versionName/versionCode (model; Android[ tablet] release). For example,
     * version 2.1, code 40, model X on a tablet running 13 gives ".../2.1/40 (X; Android tablet
     * 13)", and without a tablet "Android 13".
     */
    public String getUserAgent() {

        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String model = Build.MODEL; // device

        String androidVersion = Build.VERSION.RELEASE;
        String versionName = packageInfo.versionName;
        int versionCode = packageInfo.versionCode;

        String isTablet = "";
        if (isTablet()) {
            isTablet = " tablet";
        }

        return String.format(
                "Yogaia/%s/%d (%s; Android%s %s)",
                versionName, versionCode, model, isTablet, androidVersion);
    }

    public void allowLandscape(boolean allow) {
    }

    @Override
    public boolean isLandscapeAllowed() {
        return true;
    }

    /**
     * Any orientation other than portrait, including undefined, counts as landscape.
     */
    public boolean isLandscape() {
        return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;

    }

    /**
     * Locking fixes the requested orientation to the current one; unlocking hands it back to the
     * sensor. Portrait is passed as is because its configuration value 1 equals the
     * requested-portrait constant, while landscape (configuration 2) has to be converted.
     */
    public void lockScreen(boolean lock) {
        Log.e(TAG, "lockScreen: =================== " );
        if (lock) {
            Log.e(TAG, "lockScreen: =================== lock the screen");
            int orientation = activity.getResources().getConfiguration().orientation;
            // Configuration orientation values differ from the requested-orientation constants
            activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : orientation);
        } else {
            Log.e(TAG, "lockScreen: =================== Unlock the screen");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }



    /**
     * Places the text as plain text on the system clipboard, with the sharing_text_copied string
     * as the clip label.
     */
    public void copyToClipboard(String text) {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(activity.getString(R.string.sharing_text_copied), text);
        clipboard.setPrimaryClip(clip);
    }
}

package com.lorbelix.lorbelix_android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets a font from the app's assets on a TextView; the path is relative to the assets folder.
 */
public class CustomFontHelper {

    public static void setCustomFont(TextView textView, String assetPath, Context context) {
        // Typeface.createFromAsset throws if the path names no font asset, and it builds a new
        // Typeface on every call.
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), assetPath));
    }
}

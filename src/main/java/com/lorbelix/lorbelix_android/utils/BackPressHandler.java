package com.lorbelix.lorbelix_android.utils;

/** Implemented by any class that wants to override the back press action.
  */
public interface BackPressHandler {
    public boolean onBackPressed();
}

/*
 * Opens URLs in a custom browser tab and releases its binding.
 */
package com.lorbelix.lorbelix_android.services;

public interface CustomTabsService {
    void openCustomTab(String url);
    void unbindCustomTabsService();
}

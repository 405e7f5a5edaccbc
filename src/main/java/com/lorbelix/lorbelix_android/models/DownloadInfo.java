package com.lorbelix.lorbelix_android.models;

/**
 * Where a recording can be downloaded from.
 */
public class DownloadInfo {
    private String url;

    /**
     * There is no setter, so the value is only ever filled from the response.
     */
    public String getUrl() {
        return url;
    }
}

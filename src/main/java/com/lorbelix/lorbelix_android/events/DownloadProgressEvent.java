/*
 * Immutable progress report for one file of a group under a download job. The job and ids let
 * subscribers match it to their own item, and the fraction scales to a percentage: 0.25 shows as
 * 25 percent.
 */
package com.lorbelix.lorbelix_android.events;

import com.lorbelix.lorbelix_android.services.DownloadIntentService;

/**
 * Posted while a file of a group downloads; progress is a fraction from 0 to 1.
 */
public class DownloadProgressEvent {
    private final DownloadIntentService.Job job;
    private final String groupId;
    private final String fileId;
    private final float progress;

    public DownloadProgressEvent(DownloadIntentService.Job job, String groupId, String fileId, float progress) {
        this.job = job;
        this.groupId = groupId;
        this.fileId = fileId;
        this.progress = progress;
    }

    public DownloadIntentService.Job getJob() {
        return job;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getFileId() {
        return fileId;
    }

    public float getProgress() {
        return progress;
    }
}

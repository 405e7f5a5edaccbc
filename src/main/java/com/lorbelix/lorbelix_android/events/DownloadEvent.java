/*
 * Immutable record of a finished download job. It pairs the job and its final status with the
 * group and file ids it concerns, so subscribers can match it to the item they show. All four
 * values are fixed at construction and read through getters.
 */
package com.lorbelix.lorbelix_android.events;

import com.lorbelix.lorbelix_android.services.DownloadIntentService;

/**
 * Posted when a download job on a file of a group has finished with a status.
 */
public class DownloadEvent {
    private final DownloadIntentService.Job job;
    private final DownloadIntentService.Status status;
    private final String groupId;
    private final String fileId;

    public DownloadEvent(DownloadIntentService.Job job, DownloadIntentService.Status status, String groupId, String fileId) {
        this.job = job;
        this.status = status;
        this.groupId = groupId;
        this.fileId = fileId;
    }

    public DownloadIntentService.Job getJob() {
        return job;
    }

    public DownloadIntentService.Status getStatus() {
        return status;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getFileId() {
        return fileId;
    }
}

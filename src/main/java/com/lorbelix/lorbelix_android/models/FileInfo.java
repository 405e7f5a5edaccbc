/*
 * Holds a group id, a file id and an absolute path string, all set once in the constructor and
 * never changed; nothing is checked, so nulls are stored as given.
 */
package com.lorbelix.lorbelix_android.models;

public class FileInfo {
    private final String groupId;
    private final String fileId;
    private final String absolutePath;

    public FileInfo(String groupId, String fileId, String absolutePath) {
        this.groupId = groupId;
        this.fileId = fileId;
        this.absolutePath = absolutePath;
    }

    public String getFileId() {
        return fileId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }
}

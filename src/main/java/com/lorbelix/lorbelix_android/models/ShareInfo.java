/*
 * Carries one share through the app: create fills the intent and the tracked content id, type and
 * text, while the channel stays null until setChannel records it. The getters read each field
 * back.
 */
package com.lorbelix.lorbelix_android.models;

import android.content.Intent;

/**
 * What is shared and how: the intent to send, the content tracked with it, and the chosen
 * channel.
 */
public class ShareInfo {
    private Intent shareIntent;
    private long contentId;
    private String contentType;
    private String content;
    private String channel;

    public static ShareInfo create(Intent shareIntent, long contentId, String contentType, String content) {
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.shareIntent = shareIntent;
        shareInfo.contentId = contentId;
        shareInfo.contentType = contentType;
        shareInfo.content = content;
        return shareInfo;
    }

    public Intent getShareIntent() {
        return shareIntent;
    }

    public long getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * The channel is the only field set after create; getChannel returns null until this is
     * called.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }
}

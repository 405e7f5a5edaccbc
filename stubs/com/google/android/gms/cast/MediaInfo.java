/*
 * Keeps the built values but exposes none through getters, unlike Play services' MediaInfo; only
 * CastDevice reads contentId, to find the media's length.
 */
package com.google.android.gms.cast;

/** Stand-in for Google Play services' MediaInfo: the media a receiver is asked to load. */
public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    final String contentId;
    private final String contentType;
    private final int streamType;
    private final MediaMetadata metadata;

    private MediaInfo(String contentId, String contentType, int streamType, MediaMetadata metadata) {
        this.contentId = contentId;
        this.contentType = contentType;
        this.streamType = streamType;
        this.metadata = metadata;
    }

    public static class Builder {
        final String contentId;
        private String contentType;
        private int streamType;
        private MediaMetadata metadata;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(contentId, contentType, streamType, metadata);
        }
    }
}

package com.gallanor.printer.model;

/**
 * One video from the media store, or one frame extracted from a video (then only the path is set).
 * Duration in milliseconds, creation time in seconds.
 */
public class VideoInfo {
    private String filePath;
    private String mimeType;
    private String title;
    private String thumb;
    private long duration;
    private long crearedOn;
    private long size;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getCrearedOn() {
        return crearedOn;
    }

    public void setCrearedOn(long crearedOn) {
        this.crearedOn = crearedOn;
    }

    public void setSize(long size) {
        this.size = size;
    }
}

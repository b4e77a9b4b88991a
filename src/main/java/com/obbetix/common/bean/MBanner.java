package com.obbetix.common.bean;

/**
 * Data of a pushed text, PIC or VIDEO message: the caption text, the picture or video URL
 * and how long it shows, in seconds.
 */
public class MBanner extends MyObject {
    private String id;
    private String type;
    private String text;
    private String url;
    private int duration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}

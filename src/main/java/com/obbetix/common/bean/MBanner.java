/*
 * Holds one pushed message's payload once its data text is parsed. Comparison and printing come
 * from MyObject's JSON.
 */
package com.obbetix.common.bean;

/**
 * Data of a pushed text, PIC or VIDEO message: the caption text, the picture or video URL
 * and how long it shows, in seconds.
 */
public class MBanner extends MyObject {
    private String text;
    private String url;
    /**
     * 0 when the JSON omits it.
     */
    private int duration;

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

/*
 * Bean for one entry of a playback list: three text values, each null when absent. It compares by
 * MyObject's JSON.
 */
package com.obbetix.common.bean;

/**
 * One playback video of a room: its title, cover image and video URL.
 */
public class MZPlayBack extends MyObject {
    private String name;
    private String image;
    /**
     * Video address kept as the given text.
     */
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

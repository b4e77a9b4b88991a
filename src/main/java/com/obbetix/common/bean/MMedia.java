/*
 * Bean for one playlist media item. Equality by MyObject's JSON lets an unchanged playlist compare
 * equal.
 */
package com.obbetix.common.bean;

/**
 * A media file of an ad playlist entry.
 */
public class MMedia extends MyObject {
    private String id;
    /**
     * The media kind is free text, not an enum, so any value is kept.
     */
    private String type;
    private String url;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

/*
 * Envelope of a pushed message, parsed in two steps.
 */
package com.obbetix.common.bean;

/**
 * A pushed MQTT message: its type (left, right, text, PIC, VIDEO, ADMEDIA) and its data,
 * the JSON of an MBanner or, for ADMEDIA, of an MAdMedia.
 */
public class MNotify extends MyObject {
    private String type;
    /**
     * Holds JSON as a string, so reading the payload takes a second parse, by type, into MBanner
     * or MAdMedia.
     */
    private String data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

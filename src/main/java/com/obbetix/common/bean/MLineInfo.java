/*
 * Two address strings for one line; either may be null when the answer omits it.
 */
package com.obbetix.common.bean;

/**
 * One line of a live room (an entry of getRoominfo.linesInfo): its FLV and HLS stream URLs.
 */
public class MLineInfo extends MyObject {
    private String flv;
    /**
     * Kept as text; no format check is made.
     */
    private String hls;

    public String getFlv() {
        return flv;
    }

    public void setFlv(String flv) {
        this.flv = flv;
    }

    public String getHls() {
        return hls;
    }

    public void setHls(String hls) {
        this.hls = hls;
    }
}

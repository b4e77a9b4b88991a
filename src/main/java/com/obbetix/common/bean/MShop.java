/*
 * Bean nested in MDevice; all three values are ids kept as text.
 */
package com.obbetix.common.bean;

/**
 * The device's shop: its live room id and the id of its current ad playlist.
 */
public class MShop extends MyObject {
    private String id;
    private String room;
    /**
     * null when the answer omits it, since no default is set.
     */
    private String curAdPlaylist;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getCurAdPlaylist() {
        return curAdPlaylist;
    }

    public void setCurAdPlaylist(String curAdPlaylist) {
        this.curAdPlaylist = curAdPlaylist;
    }
}

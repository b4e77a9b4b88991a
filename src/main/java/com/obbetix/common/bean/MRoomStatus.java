/*
 * Bean with two live-status flags, both false until set.
 */
package com.obbetix.common.bean;

public class MRoomStatus extends MyObject {
    private boolean pcLiveStatus;
    private boolean allLiveStatus;

    public boolean isPcLiveStatus() {
        return pcLiveStatus;
    }

    public void setPcLiveStatus(boolean pcLiveStatus) {
        this.pcLiveStatus = pcLiveStatus;
    }

    public boolean isAllLiveStatus() {
        return allLiveStatus;
    }

    public void setAllLiveStatus(boolean allLiveStatus) {
        this.allLiveStatus = allLiveStatus;
    }
}

/*
 * One-flag bean; false when the answer lacks status.
 */
package com.obbetix.common.bean;

/**
 * isDeviceActive answer: whether this device has been activated.
 */
public class MDeviceActive extends MyObject {
    /**
     * Read through isActive, yet serialised and filled under the key status, because MyObject's
     * config is field-based.
     */
    private boolean status;

    public boolean isActive() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}

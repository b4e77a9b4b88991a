/*
 * Single-value bean parsed from the deviceInfo answer.
 */
package com.obbetix.common.bean;

/**
 * deviceInfo.devVersion: the version assigned to this device, as "name-code_md5",
 * or empty, "0" or "default" when none is.
 */
public class MDevVersion extends MyObject {
    /**
     * null when the key is absent, besides the listed no-version values.
     */
    private String devVersion;

    public String getDevVersion() {
        return devVersion;
    }

    public void setDevVersion(String devVersion) {
        this.devVersion = devVersion;
    }
}

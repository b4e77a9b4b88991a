/*
 * Plain bean of device attributes with one getter and setter per field and no logic.
 */
package com.obbetix.common.bean;

public class MDeviceInfo {

    /**
     * Every field is a String, including ones named like numbers or flags such as SDK_INT, isRoot
     * and versionCode, so whoever fills them must render values as text and readers must parse
     * them back.
     */
    private String SDK_INT;
    private String mac;
    private String isRoot;
    private String model;
    private String product;
    private String timeZone;
    private String isSDCardMount;
    private String storage;
    private String versionCode;
    private String deviceUUID;
    private String resolution;
    private String serial;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSDK_INT() {
        return SDK_INT;
    }

    public void setSDK_INT(String SDK_INT) {
        this.SDK_INT = SDK_INT;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIsRoot() {
        return isRoot;
    }

    public void setIsRoot(String isRoot) {
        this.isRoot = isRoot;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getIsSDCardMount() {
        return isSDCardMount;
    }

    public void setIsSDCardMount(String isSDCardMount) {
        this.isSDCardMount = isSDCardMount;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}

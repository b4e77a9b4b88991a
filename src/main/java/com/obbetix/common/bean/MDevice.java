/*
 * Bean for the device answers, parsed by fastjson. The user and shop objects become MUser and
 * MShop, while org stays an untyped JSONObject. Equality and hashing come from MyObject and cover
 * the nested beans too, because their fields are serialised along with the rest.
 */
package com.obbetix.common.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * deviceInfo and changeDevice answer: the device, its owner and its shop.
 */
public class MDevice extends MyObject {
    private String id;
    private String guid;
    private String name;
    private String desc;
    private String info;
    private String orgId;
    /**
     * The banner fields are plain strings. bannerType is not an enum, so any value the server
     * sends is kept.
     */
    private String bannerId;
    private String bannerType;
    private String bannerText;
    /**
     * The expiry is kept as the server's text and is not parsed into a time here.
     */
    private String bannerTextExpiredAt;
    /**
     * Left as a JSONObject, so all keys of the organisation are kept without a bean.
     */
    private JSONObject org;
    /**
     * null when the answer carries no user or no shop.
     */
    private MUser user;
    private MShop shop;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public String getBannerType() {
        return bannerType;
    }

    public void setBannerType(String bannerType) {
        this.bannerType = bannerType;
    }

    public String getBannerText() {
        return bannerText;
    }

    public void setBannerText(String bannerText) {
        this.bannerText = bannerText;
    }

    public String getBannerTextExpiredAt() {
        return bannerTextExpiredAt;
    }

    public void setBannerTextExpiredAt(String bannerTextExpiredAt) {
        this.bannerTextExpiredAt = bannerTextExpiredAt;
    }

    public JSONObject getOrg() {
        return org;
    }

    public void setOrg(JSONObject org) {
        this.org = org;
    }

    public MUser getUser() {
        return user;
    }

    public void setUser(MUser user) {
        this.user = user;
    }

    public MShop getShop() {
        return shop;
    }

    public void setShop(MShop shop) {
        this.shop = shop;
    }
}

/*
 * Bean for the user object. The identity fields are plain strings, while org and shopStaffs stay
 * untyped JSON so that all their keys are kept. Like every MyObject it compares by its serialised
 * fields, so two users with the same values are equal.
 */
package com.obbetix.common.bean;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * The user part of a login or scanResult answer.
 */
public class MUser extends MyObject {
    private String id;
    private String name;
    private String nickname;
    private String avatar;
    /**
     * accountid, miniOpenId, mzAccountid and unionId are separate text values, each null when
     * absent.
     */
    private String accountid;
    private String miniOpenId;
    private String mzAccountid;
    private String unionId;
    /**
     * Kept as the given text; no format is checked.
     */
    private String phone;
    /**
     * The role is free text, not an enum, so any value from the server is kept.
     */
    private String role;
    private JSONObject org;
    /**
     * Each staff entry stays a JSONObject; null when the answer has no list.
     */
    private List<JSONObject> shopStaffs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAccountid() {
        return accountid;
    }

    public void setAccountid(String accountid) {
        this.accountid = accountid;
    }

    public String getMiniOpenId() {
        return miniOpenId;
    }

    public void setMiniOpenId(String miniOpenId) {
        this.miniOpenId = miniOpenId;
    }

    public String getMzAccountid() {
        return mzAccountid;
    }

    public void setMzAccountid(String mzAccountid) {
        this.mzAccountid = mzAccountid;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public JSONObject getOrg() {
        return org;
    }

    public void setOrg(JSONObject org) {
        this.org = org;
    }

    public List<JSONObject> getShopStaffs() {
        return shopStaffs;
    }

    public void setShopStaffs(List<JSONObject> shopStaffs) {
        this.shopStaffs = shopStaffs;
    }
}

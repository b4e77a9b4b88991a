/*
 * Pairs an access token with its user object and has no logic.
 */
package com.obbetix.common.bean;

public class MUserLogin {
    private String accessToken;
    private MUser user;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public MUser getUser() {
        return user;
    }

    public void setUser(MUser user) {
        this.user = user;
    }
}

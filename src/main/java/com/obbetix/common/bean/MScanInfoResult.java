/*
 * Single-string bean; result is null when the answer omits it.
 */
package com.obbetix.common.bean;

/**
 * scanInfo answer: the one-time token that the login QR code carries.
 */
public class MScanInfoResult extends MyObject {
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}

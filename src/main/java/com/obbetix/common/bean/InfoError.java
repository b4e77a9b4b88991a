/*
 * Holds an error code and two messages read from the JSON keys error_code, error_message and
 * local_message.
 */
package com.obbetix.common.bean;

import android.content.Context;

import com.alibaba.fastjson.annotation.JSONField;

public class InfoError {
    @JSONField(name = "error_code")
    private int errorCode;
    @JSONField(name = "error_message")
    private String errorMessage;
    @JSONField(name = "local_message")
    private String localErrorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getLocalErrorMessage() {
        return localErrorMessage;
    }

    public void setLocalErrorMessage(String localErrorMessage) {
        this.localErrorMessage = localErrorMessage;
    }

    /**
     * Looks up a string resource named "err_" plus the code in the app's package, so code 404
     * looks for err_404. If none exists the id is 0 and the local message, possibly null, is used;
     * errorMessage is never used here.
     */
    public String getMessage(Context context) {
        int id = context.getResources().getIdentifier("err_" + errorCode, "string", context.getPackageName());
        return id == 0 ? localErrorMessage : context.getString(id);
    }
}

/*
 * Bean for a GraphQL error answer. The list may hold several entries, each with a numeric code and
 * a message.
 */
package com.obbetix.common.bean;

import java.util.List;

/**
 * A GraphQL {"errors":[...]} answer; ApiClient reports the first error's code and message.
 */
public class MError extends MyObject {
    private List<MErrorInfo> errors;

    public List<MErrorInfo> getErrors() {
        return errors;
    }

    public void setErrors(List<MErrorInfo> errors) {
        this.errors = errors;
    }

    /**
     * A plain class, not a MyObject, so its equals is identity.
     */
    public static class MErrorInfo {
        /**
         * 0 when an error has no code.
         */
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}

/*
 * Bean whose structDesc holds URL-encoded JSON of an MAd, which getAd decodes and parses again on
 * each call.
 */
package com.obbetix.common.bean;

import com.obbetix.common.util.JsonUtils;
import com.obbetix.common.util.Logger;

import java.net.URLDecoder;

public class MAdProduct extends MyObject {
    private String structDesc;

    public String getStructDesc() {
        return structDesc;
    }

    public void setStructDesc(String structDesc) {
        this.structDesc = structDesc;
    }

    public MAd getAd() {
        MAd ad = null;
        try {
            // Decoding without a charset uses the platform default, and any exception, including
            // one from a null structDesc, is logged and yields null.
            ad = JsonUtils.getInstance().fromJson(URLDecoder.decode(structDesc), MAd.class);
        } catch (Exception e) {
            Logger.d("structDesc# %s", structDesc);
            Logger.e(e.toString());
        }
        return ad;
    }
}

/*
 * Keeps line information as a raw JSON array string and parses it on demand.
 */
package com.obbetix.common.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class MRoomInfo {
    private String linesInfo;

    public String getLinesInfo() {
        return linesInfo;
    }

    public void setLinesInfo(String linesInfo) {
        this.linesInfo = linesInfo;
    }

    public List<MLineInfo> getLinesInfoList() {
        // A null or empty string gives a new empty list; otherwise the string is parsed on every
        // call.
        return TextUtils.isEmpty(linesInfo) ? new ArrayList<>() : JSON.parseArray(linesInfo, MLineInfo.class);
    }
}

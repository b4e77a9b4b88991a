/*
 * Bean holding a media file, a duration and a detail string that carries URL-encoded JSON of a
 * FabCanvas, from which getPlayerLayout extracts the FAB object list.
 */
package com.obbetix.common.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.obbetix.common.util.Logger;

import java.net.URLDecoder;
import java.util.List;

public class MAdMedia extends MyObject {
    private String detail;
    private int duration;//播放时长
    private MMedia media;//媒资文件

    /**
     * 解析detail中FAB对象列表 {@link FabObj}
     */
    public List<FabObj> getPlayerLayout() {
        // A null or empty detail yields null without parsing.
        if (TextUtils.isEmpty(detail)) {
            return null;
        }
        List<FabObj> mLayoutList = null;
        try {
            // The text is decoded as UTF-8 before parsing, and any decode or parse failure is
            // logged and gives null, so callers must handle null from either path.
            mLayoutList = JSON.parseObject(URLDecoder.decode(detail, "UTF-8"), FabCanvas.class).getObjects();
        } catch (Exception e) {
            Logger.e("getPlayerLayout Exception " + e.getMessage());
            e.printStackTrace();
        }
        return mLayoutList;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public MMedia getMedia() {
        return media;
    }

    public void setMedia(MMedia media) {
        this.media = media;
    }
}

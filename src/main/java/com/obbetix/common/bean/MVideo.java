/*
 * Wraps a list of FAB layout objects, and two instances are equal when their lists are equal, with
 * null matching null.
 */
package com.obbetix.common.bean;

import java.util.List;

public class MVideo extends MyObject {
    private List<FabObj> mLayoutList;

    public MVideo() {
    }

    public MVideo(List<FabObj> mFabList) {
        this.mLayoutList = mFabList;
    }

    public List<FabObj> getLayoutList() {
        return mLayoutList;
    }

    public void setLayoutList(List<FabObj> mLayoutList) {
        this.mLayoutList = mLayoutList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof MVideo)) {
            return false;
        }
        List<FabObj> otherList = ((MVideo) obj).mLayoutList;
        // List.equals compares element by element in order, so the same objects in a different
        // order are unequal.
        return otherList == null ? mLayoutList == null : otherList.equals(mLayoutList);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}

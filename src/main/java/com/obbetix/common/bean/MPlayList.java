/*
 * Holds a list of ad media entries, and toString prints the list using each element's own
 * toString.
 */
package com.obbetix.common.bean;

import java.util.List;

public class MPlayList extends MyObject {
    private List<MAdMedia> adMedias;

    public List<MAdMedia> getAdMedias() {
        return adMedias;
    }

    public void setAdMedias(List<MAdMedia> adMedias) {
        this.adMedias = adMedias;
    }

    @Override
    public String toString() {
        return "MPlayList{" +
                "adMedias=" + adMedias +
                '}';
    }
}

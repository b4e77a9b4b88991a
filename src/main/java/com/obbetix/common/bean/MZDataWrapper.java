/*
 * Generic wrapper. Parsing needs a full Type such as MZDataWrapper<MZPlayBack>, since a bare class
 * leaves T unknown.
 */
package com.obbetix.common.bean;

import java.util.List;

/**
 * REST answer wrapping a list under "data", such as rooms/{id}/videos2.
 */
public class MZDataWrapper<T> extends MyObject {
    private List<T> data;

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}

/*
 * Parsed from ad canvas JSON. Two canvases are equal when their part lists serialise alike.
 */
package com.obbetix.common.bean;

import java.util.List;

/**
 * An ad canvas (MAdMedia.detail): its parts, the work area first.
 */
public class FabCanvas extends MyObject {
    private List<FabObj> objects;

    public List<FabObj> getObjects() {
        return objects;
    }

    public void setObjects(List<FabObj> objects) {
        this.objects = objects;
    }
}

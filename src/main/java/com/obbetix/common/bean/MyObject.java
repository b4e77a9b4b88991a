/*
 * Base bean that gives value semantics through fastjson serialisation. equals, hashCode and
 * toString all build the same JSON text, so they stay consistent with one another.
 */
package com.obbetix.common.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

/**
 * Base of the beans: two beans of one class are equal when their fields give the same JSON, so a
 * list fetched again with the same content counts as unchanged. toString is that JSON.
 */
public class MyObject {
    // Field-based, so computed getters (such as MAdMedia.getPlayerLayout) take no part.
    private static final SerializeConfig FIELDS = new SerializeConfig(true);

    @Override
    public boolean equals(Object obj) {
        // Beans of different classes are never equal, even with the same JSON, because getClass
        // must match. Each comparison serialises both beans.
        return this == obj || (obj != null && obj.getClass() == getClass() && toString().equals(obj.toString()));
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this, FIELDS);
    }
}

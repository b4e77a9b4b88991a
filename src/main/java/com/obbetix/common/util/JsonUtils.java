/*
 * Thin singleton over fastjson with no state of its own.
 */
package com.obbetix.common.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;

/**
 * Parses answers with fastjson into a class or a generic type (MyCallback.getType()).
 */
public class JsonUtils {
    private static final JsonUtils instance = new JsonUtils();

    public static JsonUtils getInstance() {
        return instance;
    }

    public <T> T fromJson(String json, Type type) {
        // Taking a Type rather than a Class lets generic targets such as MZDataWrapper<MZPlayBack>
        // keep their element type.
        return JSON.parseObject(json, type);
    }
}

/*
 * Base request callback where every hook is a no-op and every cache flag is false, so subclasses
 * override only what they need. Extending TypeReference captures T for parsing.
 */
package com.obbetix.common.api;

import com.alibaba.fastjson.TypeReference;

import okhttp3.Request;

public abstract class MyCallback<T> extends TypeReference<T> implements CountingRequestBody.ProgressListener {
    public boolean isCache() {
        return false;
    }

    public boolean isCacheOnly() {
        return false;
    }

    public boolean cacheExistCacheOnly() {
        return false;
    }

    public void onSuccess(T t) {
    }

    public void onCache(T t) {
    }

    public void onFailure(int code, String msg) {
    }

    public void onFailure(Request request, Exception e) {
    }

    @Override
    public void update(long totalBytesRead, long totalBytes) {

    }
}

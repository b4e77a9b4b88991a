/*
 * An interceptor that, after the chain answers, stores each successful POST that has a body in a
 * DiskLruCache with two values per key, metadata and body, capped at 10 MB in total. The body is
 * read fully into memory once. A fresh body is then built from those bytes, so the caller can
 * still read it. IO failures while writing are logged and the edit is aborted, and the response is
 * returned either way.
 */
package com.obbetix.common.util.cache;

import com.obbetix.common.util.Logger;

import java.io.File;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.cache.DiskLruCache;
import okhttp3.internal.io.FileSystem;
import okio.BufferedSink;
import okio.Okio;

/**
 * Keeps each successful POST answer (the GraphQL queries) in its own disk cache, under
 * CacheKeys.key, so that ApiClient.getPostCacheSync can hand the last answer to onCache while
 * the network is slow or down. OkHttp's own Cache keeps GET answers, in another folder.
 */
public class CacheInterceptor implements Interceptor {
    private static final long MAX_SIZE = 10 * 1024 * 1024;

    private final ResponseCache responseCache;

    public CacheInterceptor(File directory) {
        // App version 1 and two values per key match CacheEntry's entry indexes 0 and 1;
        // DiskLruCache evicts least recently used entries once the total passes MAX_SIZE.
        responseCache = new ResponseCache(DiskLruCache.create(FileSystem.SYSTEM, directory, 1, 2, MAX_SIZE));
    }

    public ResponseCache getResponseCache() {
        return responseCache;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (!"POST".equals(request.method()) || !response.isSuccessful() || response.body() == null) {
            return response;
        }
        ResponseBody body = response.body();
        // bytes() consumes the original body, which is why the response is rebuilt below with a
        // body over the same bytes.
        byte[] bytes = body.bytes();
        response = response.newBuilder().body(ResponseBody.create(body.contentType(), bytes)).build();
        responseCache.put(CacheKeys.key(request), response, bytes);
        return response;
    }

    public static class ResponseCache {
        private final DiskLruCache diskLruCache;

        ResponseCache(DiskLruCache diskLruCache) {
            this.diskLruCache = diskLruCache;
        }

        public DiskLruCache getDiskLruCache() {
            return diskLruCache;
        }

        void put(String key, Response response, byte[] body) {
            DiskLruCache.Editor editor = null;
            try {
                editor = diskLruCache.edit(key);
                if (editor == null) {
                    return; // being written by another call
                }
                new CacheEntry(response).writeTo(editor);
                BufferedSink sink = Okio.buffer(editor.newSink(CacheEntry.ENTRY_BODY));
                sink.write(body);
                sink.close();
                // Readers see nothing until commit; if any step above throws, abort discards the
                // partly written metadata and body and leaves any older entry under the key.
                editor.commit();
            } catch (IOException e) {
                Logger.e("cache put fail %s", e.getMessage());
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}

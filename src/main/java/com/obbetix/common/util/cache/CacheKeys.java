/*
 * Hashes the URL, plus the body as UTF-8 text for a POST, into a 32-character lowercase MD5 hex
 * string, which also meets DiskLruCache's key format.
 */
package com.obbetix.common.util.cache;

import java.io.IOException;

import okhttp3.Request;
import okio.Buffer;
import okio.ByteString;

/**
 * Cache keys: the MD5 hex of the URL, and for a POST of the URL followed by its body, so that two
 * GraphQL queries to the same URL get their own entries.
 */
public class CacheKeys {

    public static String key(Request request) {
        String text = request.url().toString();
        if ("POST".equals(request.method()) && request.body() != null) {
            Buffer body = new Buffer();
            try {
                request.body().writeTo(body);
            } catch (IOException e) {
                // a Buffer does not fail; the key is then the URL's
            }
            // readUtf8 drains the buffer; a body that wrote nothing adds an empty string and gives
            // the same key as the bare URL.
            text += body.readUtf8();
        }
        return ByteString.encodeUtf8(text).md5().hex();
    }
}

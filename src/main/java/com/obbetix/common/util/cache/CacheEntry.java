/*
 * Stores the metadata of a cached HTTP answer as five newline-terminated UTF-8 lines in
 * DiskLruCache entry 0, and rebuilds a Response from a snapshot. CacheInterceptor builds an
 * instance from a live Response and calls writeTo before it writes the body to entry 1. Readers
 * construct one from the entry-0 source, then call response with the same snapshot. The rebuilt
 * Response always claims HTTP/1.1, carries no headers, and streams its body from entry 1.
 */
package com.obbetix.common.util.cache;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.cache.DiskLruCache;
import okhttp3.internal.http.HttpMethod;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * What CacheInterceptor keeps of an answer besides its body (entry index 0): one line each for
 * the URL, the method, the status code, the status message and the content type. The body is
 * entry index 1.
 */
public class CacheEntry {
    public static final int ENTRY_METADATA = 0;
    static final int ENTRY_BODY = 1;

    private final String url;
    private final String method;
    private final int code;
    private final String message;
    private final String contentType;

    CacheEntry(Response response) {
        url = response.request().url().toString();
        method = response.request().method();
        code = response.code();
        message = response.message();
        MediaType type = response.body() == null ? null : response.body().contentType();
        // A missing body or media type is stored as an empty line, which response turns back into
        // a null media type.
        contentType = type == null ? "" : type.toString();
    }

    /** Reads the lines written by writeTo, and closes the source. */
    public CacheEntry(Source in) throws IOException {
        BufferedSource source = Okio.buffer(in);
        try {
            url = source.readUtf8LineStrict();
            method = source.readUtf8LineStrict();
            // A non-numeric code line becomes an IOException, so callers handle a single failure
            // type; readUtf8LineStrict already throws EOFException when a line or its newline is
            // missing.
            code = Integer.parseInt(source.readUtf8LineStrict());
            message = source.readUtf8LineStrict();
            contentType = source.readUtf8LineStrict();
        } catch (NumberFormatException e) {
            throw new IOException("bad cache entry", e);
        } finally {
            source.close();
        }
    }

    void writeTo(DiskLruCache.Editor editor) throws IOException {
        BufferedSink sink = Okio.buffer(editor.newSink(ENTRY_METADATA));
        sink.writeUtf8(url).writeByte('\n')
                .writeUtf8(method).writeByte('\n')
                .writeUtf8(Integer.toString(code)).writeByte('\n')
                .writeUtf8(message).writeByte('\n')
                .writeUtf8(contentType).writeByte('\n');
        sink.close();
    }

    /** The stored answer, its body read from the snapshot, which closing the body closes. */
    public Response response(final DiskLruCache.Snapshot snapshot) {
        // A method that must carry a body, such as POST, gets an empty one, because
        // Request.Builder rejects such a method with a null body; the original request body is not
        // stored.
        RequestBody noBody = HttpMethod.requiresRequestBody(method) ? RequestBody.create(null, new byte[0]) : null;
        Request request = new Request.Builder().url(url).method(method, noBody).build();
        // Closing this body closes the snapshot first, which releases the snapshot's open entry
        // sources along with the body stream.
        BufferedSource body = Okio.buffer(new ForwardingSource(snapshot.getSource(ENTRY_BODY)) {
            @Override
            public void close() throws IOException {
                snapshot.close();
                super.close();
            }
        });
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message(message)
                .body(ResponseBody.create(contentType.isEmpty() ? null : MediaType.parse(contentType),
                        snapshot.getLength(ENTRY_BODY), body))
                .build();
    }
}

package com.d.a.d;

import com.facebook.stetho.inspector.network.DefaultResponseHandler;
import com.facebook.stetho.inspector.network.NetworkEventReporter;
import com.facebook.stetho.inspector.network.NetworkEventReporterImpl;
import com.facebook.stetho.inspector.network.RequestBodyHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * OkHttp interceptor that reports each call to Stetho's network reporter. While it is not enabled,
 * the request and response pass through untouched.
 */
public class a_2 implements Interceptor {

    private final NetworkEventReporter a_4;
    /**
     * Source of request ids: getAndIncrement gives 0, 1, 2, ... in call order, each id used once.
     */
    private final AtomicInteger b;

    public a_2() {
        this.a_4 = NetworkEventReporterImpl.get();
        this.b = new AtomicInteger(0);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String requestId = String.valueOf(b.getAndIncrement());
        Request request = chain.request();
        RequestBodyHelper copier;
        // isEnabled() is checked again at each stage, so reporting can switch on or off during a call.
        // copier stays null when reporting was off at the start.
        if (a_4.isEnabled()) {
            copier = new RequestBodyHelper(a_4, requestId);
            a_4.requestWillBeSent(new b_2(requestId, request, copier));
        } else {
            copier = null;
        }

        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // The failure is reported under the same id, then rethrown so the caller still gets
            // the original exception.
            if (a_4.isEnabled()) a_4.httpExchangeFailed(requestId, e.toString());
            throw e;
        }

        if (a_4.isEnabled()) {
            ResponseBody body;
            InputStream inputStream;
            MediaType contentType;
            // reportDataSent() runs only when a copier exists and hasBody() holds, and always before the
            // response itself is reported.
            if (copier != null && copier.hasBody()) {
                copier.reportDataSent();
            }

            Connection connectionOrNull = chain.connection();
            a_4.responseHeadersReceived(new c(requestId, request, response, connectionOrNull));

            body = response.body();
            if (body == null) {
                contentType = null;
                inputStream = null;
            } else {
                contentType = body.contentType();
                inputStream = body.byteStream();
            }

            // For a missing body, both the stream and the content type passed here are null. A
            // non-null result replaces the body, so the caller reads through the returned stream.
            inputStream = a_4.interpretResponseStream(requestId, contentType == null ? null : contentType.toString(), response.header("Content-Encoding"), inputStream, new DefaultResponseHandler(a_4, requestId));

            if (inputStream != null) {
                a_3 wrapper = new a_3(body, inputStream);
                response = response.newBuilder().body(wrapper).build();
            }
        }

        return response;
    }

    /**
     * Replacement body that keeps the original type and length but serves bytes from the given
     * stream.
     */
    private static class a_3 extends ResponseBody {
        private final ResponseBody a_4;
        private final BufferedSource b;

        public a_3(ResponseBody body, InputStream in) {
            this.a_4 = body;
            // Built once, so every source() call returns the same buffered source.
            this.b = Okio.buffer(Okio.source(in));
        }

        @Override
        public MediaType contentType() {
            return a_4.contentType();
        }

        @Override
        public long contentLength() {
            return a_4.contentLength();
        }

        @Override
        public BufferedSource source() {
            return b;
        }
    }

    /**
     * Response details for the reporter. connectionReused() is always false, and fromDiskCache() is true when OkHttp answered
     * from its cache.
     */
    private static class c implements NetworkEventReporter.InspectorResponse {

        private final String a;
        private final Request b;
        private final Response c;
        private final Connection d;

        public c(String id, Request request, Response response, Connection connection) {
            this.a = id;
            this.b = request;
            this.c = response;
            this.d = connection;
        }

        @Override
        public String requestId() {
            return a;
        }

        @Override
        public String url() {
            return b.url().toString();
        }

        @Override
        public int statusCode() {
            return c.code();
        }

        @Override
        public String reasonPhrase() {
            return c.message();
        }

        @Override
        public boolean connectionReused() {
            return false;
        }

        @Override
        public int connectionId() {
            return d.hashCode();
        }

        @Override
        public boolean fromDiskCache() {
            return c.cacheResponse() != null;
        }

        @Override
        public int headerCount() {
            return c.headers().size();
        }

        @Override
        public String headerName(int i) {
            return c.headers().name(i);
        }

        @Override
        public String headerValue(int i) {
            return c.headers().value(i);
        }

        @Override
        public @Nullable String firstHeaderValue(String name) {
            return c.header(name);
        }
    }

    /**
     * Request details for the reporter. friendlyName() and friendlyNameExtra() always return null.
     */
    private static class b_2 implements NetworkEventReporter.InspectorRequest {
        private final String a_4;
        private final Request b;
        private RequestBodyHelper c;


        public b_2(String id, Request request, RequestBodyHelper copier) {
            this.a_4 = id;
            this.b = request;
            this.c = copier;
        }

        @Override
        public String id() {
            return a_4;
        }

        @Override
        public String friendlyName() {
            return null;
        }

        @Override
        public @Nullable Integer friendlyNameExtra() {
            return null;
        }

        @Override
        public String url() {
            return b.url().toString();
        }

        @Override
        public String method() {
            return b.method();
        }

        @Override
        public @Nullable
        byte[] body() throws IOException {
            RequestBody requestBody = b.body();
            if (requestBody == null) {
                return null;
            }
            // The body is written through the copier, which receives the Content-Encoding header.
            // The bytes come back from getDisplayBody(), and the sink is closed even if writeTo throws.
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(c.createBodySink(this.firstHeaderValue("Content-Encoding"))));
            try {requestBody.writeTo(bufferedSink);} finally {bufferedSink.close();}
            return c.getDisplayBody();
        }

        @Override
        public int headerCount() {
            return b.headers().size();
        }

        @Override
        public String headerName(int i) {
            return b.headers().name(i);
        }

        @Override
        public String headerValue(int i) {
            return b.headers().value(i);
        }

        @Override
        public @Nullable
        String firstHeaderValue(String s) {
            return b.header(s);
        }
    }
}

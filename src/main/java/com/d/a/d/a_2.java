package com.d.a.d;

import a.d;
import a.e;
import a.l;

import com.d.a.b.d.f;
import com.d.a.b.d.i;
import com.d.a.b.d.j;
import com.d.a.b.d.m;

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

/**
 * OkHttp interceptor that reports each call to the reporter from j.b(). While a_4.a() is false,
 * the request and response pass through untouched.
 */
public class a_2 implements Interceptor {

    private final i a_4;
    /**
     * Source of request ids: getAndIncrement gives 0, 1, 2, ... in call order, each id used once.
     */
    private final AtomicInteger b;

    public a_2() {
        this.a_4 = j.b();
        this.b = new AtomicInteger(0);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String requestId = String.valueOf(b.getAndIncrement());
        Request request = chain.request();
        m copier;
        // a_4.a() is checked again at each stage, so reporting can switch on or off during a call.
        // copier stays null when reporting was off at the start.
        if (a_4.a()) {
            copier = new m(a_4, requestId);
            a_4.a(new b_2(requestId, request, copier));
        } else {
            copier = null;
        }

        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // The failure is reported under the same id, then rethrown so the caller still gets
            // the original exception.
            if (a_4.a()) a_4.a(requestId, e.toString());
            throw e;
        }

        if (a_4.a()) {
            ResponseBody body;
            InputStream inputStream;
            MediaType contentType;
            // copier.c() runs only when a copier exists and b() holds, and always before the
            // response itself is reported.
            if (copier != null && copier.b()) {
                copier.c();
            }

            Connection connectionOrNull = chain.connection();
            a_4.a(new c(requestId, request, response, connectionOrNull));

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
            inputStream = a_4.a(requestId, contentType == null ? null : contentType.toString(), response.header("Content-Encoding"), inputStream, new f(a_4, requestId));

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
        private final e b;

        public a_3(ResponseBody body, InputStream in) {
            this.a_4 = body;
            // Built once, so every source() call returns the same buffered source.
            this.b = l.a(l.a(in));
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
        public e source() {
            return b;
        }
    }

    /**
     * Response details for the reporter. f() is always false, and h() is true when OkHttp answered
     * from its cache.
     */
    private static class c implements i.c {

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
        public String b() {
            return a;
        }

        @Override
        public String c() {
            return b.url().toString();
        }

        @Override
        public int d() {
            return c.code();
        }

        @Override
        public String e() {
            return c.message();
        }

        @Override
        public boolean f() {
            return false;
        }

        @Override
        public int g() {
            return d.hashCode();
        }

        @Override
        public boolean h() {
            return c.cacheResponse() != null;
        }

        @Override
        public int a() {
            return c.headers().size();
        }

        @Override
        public String a(int i) {
            return c.headers().name(i);
        }

        @Override
        public String b(int i) {
            return c.headers().value(i);
        }

        @Override
        public @Nullable String a(String name) {
            return c.header(name);
        }
    }

    /**
     * Request details for the reporter. c() and d() always return null.
     */
    private static class b_2 implements i.b_2 {
        private final String a_4;
        private final Request b;
        private m c;


        public b_2(String id, Request request, m copier) {
            this.a_4 = id;
            this.b = request;
            this.c = copier;
        }

        @Override
        public String b() {
            return a_4;
        }

        @Override
        public String c() {
            return null;
        }

        @Override
        public @Nullable Integer d() {
            return null;
        }

        @Override
        public String e() {
            return b.url().toString();
        }

        @Override
        public String f() {
            return b.method();
        }

        @Override
        public @Nullable
        byte[] g() throws IOException {
            RequestBody requestBody = b.body();
            if (requestBody == null) {
                return null;
            }
            // The body is written through the copier, which receives the Content-Encoding header.
            // The bytes come back from c.a(), and the sink is closed even if writeTo throws.
            d bufferedSink = l.a(l.a(c.a(this.a("Content-Encoding"))));
            try {requestBody.writeTo(bufferedSink);} finally {bufferedSink.close();}
            return c.a();
        }

        @Override
        public int a() {
            return b.headers().size();
        }

        @Override
        public String a(int i) {
            return b.headers().name(i);
        }

        @Override
        public String b(int i) {
            return b.headers().value(i);
        }

        @Override
        public @Nullable
        String a(String s) {
            return b.header(s);
        }
    }
}

/*
 * Wraps one shared OkHttpClient that sends the app's API requests, parses JSON replies into each
 * callback's type, and delivers success, failure and cached results on the main thread. init must
 * run once before getInstance. buildRequest turns a path and a parameter map into a GET, POST,
 * PUT, DELETE or multipart upload request, and execute sends it asynchronously. GET caches are
 * read back through OkHttp's disk Cache with a forced-cache request; POST caches are read straight
 * from CacheInterceptor's DiskLruCache. Replies from URLs ending in "graphiql" are unwrapped from
 * a {"data":{"<tag>":...}} envelope, with the request tag as the key.
 */
package com.obbetix.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebView;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.obbetix.common.api.CountingRequestBody;
import com.obbetix.common.api.MyCallback;
import com.obbetix.common.bean.InfoError;
import com.obbetix.common.bean.MError;
import com.obbetix.common.util.cache.CacheEntry;
import com.obbetix.common.util.cache.CacheInterceptor;
import com.obbetix.common.util.cache.CacheKeys;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.internal.cache.DiskLruCache;

import org.json.JSONObject;

public class ApiClient {

    /**
     * Set only by init and returned by getInstance.
     */
    private static ApiClient instance;
    public static final MediaType jsonMediaType = MediaType.parse("application/json");
    private static final MediaType pngMediaType = MediaType.parse("image/png");
    /**
     * A bare host name with no scheme: it is used both as the HttpUrl host and as the text prefix
     * in resolveUrl.
     */
    private static String host = ApiConfig.HOST;
    private OkHttpClient client;
    /**
     * Every callback is posted through this handler, so callers get results on the UI thread
     * whichever OkHttp thread finished the call.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by setAuthToken and read by authInterceptor on each network call.
     */
    private String authToken;
    private Context appContext;
    private CacheInterceptor cacheInterceptor;
    private String userAgent;

    private ApiClient(Context context) {
        appContext = context.getApplicationContext();

        // The user agent is captured once here and sent by authInterceptor on every authorised
        // request.
        userAgent = new WebView(appContext).getSettings().getUserAgentString();
        File cacheDir = FileUtils.getDiskCacheDir(appContext, "responses");
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.connectTimeout(5, TimeUnit.SECONDS);

        // Network interceptors run in the order they are added: Stetho, then auth, then logging.
        // The logging interceptor therefore sees the Authorization header, and it strips that
        // header before printing.
        httpBuilder.networkInterceptors().add(new StethoInterceptor());
        httpBuilder.networkInterceptors().add(authInterceptor());
        cacheInterceptor = new CacheInterceptor(FileUtils.getDiskCacheDir(appContext, "post_responses"));
        // An application interceptor, so it runs before OkHttp's own Cache and network
        // interceptors.
        httpBuilder.addInterceptor(cacheInterceptor);
        httpBuilder.networkInterceptors().add(loggingInterceptor());
        Logger.d("cache file: %s", cacheDir.getAbsolutePath());
        // The 10 MiB cache in "responses" backs the forced-cache GET reads in getCacheSync.
        client = httpBuilder.cache(new Cache(cacheDir, 10 * 1024 * 1024)).build();

    }

    /**
     * Only the first call builds the client. Later calls with another context are ignored.
     */
    public synchronized static void init(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
    }

    /**
     * Throws NullPointerException until init has run.
     */
    public synchronized static ApiClient getInstance() {
        if (instance == null) {
            throw new NullPointerException("not init");
        }
        return instance;
    }

    /**
     * "abc" becomes "Bearer abc". A token that already starts with "Bearer" is stored unchanged.
     * Null or empty is stored as is, and authInterceptor then adds no headers.
     */
    public void setAuthToken(String token) {
        if (!TextUtils.isEmpty(token) && !token.startsWith("Bearer")) {
            token = "Bearer " + token;
        }
        this.authToken = token;
    }

    /**
     * The cached result is posted before the network call, so onCache normally runs before
     * onSuccess. With a null callback, the request goes straight to the network.
     */
    public void get(Object tag, String path, Map<String, String> params, MyCallback callback) {

        //进行缓存数据获取
        if (callback != null && callback.isCache()) {
            // Runs a blocking call on the caller's thread.
            Object result = getCacheSync(path, params, callback);
            notifyCache(result, callback);
            // Returns here whether or not a cached value was found.
            if (callback.cacheExistCacheOnly()) {
                return;
            }
        }
        if (callback != null && callback.isCacheOnly()) {
            return;
        }
        Request request = buildRequest(tag, "get", path, params);
        execute(callback, request);
    }

    public void post(Object tag, String path, Map<String, String> params, MyCallback callback) {
        // The request is built first because the POST cache lookup takes the full built request.
        Request request = buildRequest(tag, "post", path, params);
        if (callback != null && callback.isCache()) {
            Object result = getPostCacheSync(tag, request, callback);
            notifyCache(result, callback);
            if (callback.cacheExistCacheOnly()) {
                return;
            }
        }
        if (callback != null && callback.isCacheOnly()) {
            return;
        }
        execute(callback, request);
    }

    //同步读取get请求的缓存
    <T> T getCacheSync(String path, Map<String, String> params, MyCallback<T> callback) {
        Request.Builder builder = newCacheRequestBuilder(path, params);
        T t = null;
        try {
            Response response = client.newCall(builder.build()).execute();
            String content = response.body().string();
            t = JsonUtils.getInstance().fromJson(content, callback.getType());
        } catch (Exception e) {
            Logger.e("getCacheSync# parse fail. url:%s message:%s", path, e.getMessage());
        }
        return t;
    }

    //同步读取post请求的缓存
    <T> T getPostCacheSync(Object tag, Request request, MyCallback<T> callback) {
        T t = null;
        Response response = getCachedResponse(request);
        if (response != null) {
            try {
                String body = response.body().string();
                // Example: with tag "user", the prefix {"data":{"user": is 16 characters long. So
                // {"data":{"user":{"id":1}}} becomes {"id":1}; the substring also drops the two
                // closing braces.
                if (response.request().url().toString().endsWith("graphiql")) {

                    String tagS = tag.toString();
                    // A cached error envelope is not parsed, so t stays null.
                    if (!body.startsWith("{\"errors\"")) {
                        int index = String.format("{\"data\":{\"%s\":", tagS).length();
                        body = body.substring(index, body.length() - 2);
                        t = JsonUtils.getInstance().fromJson(body, callback.getType());
                    }

                } else {
                    t = JsonUtils.getInstance().fromJson(body, callback.getType());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("getPostCacheSync# fail parse fail#### url:%s  reason: %s", response.request().url().toString(), e.getMessage());
            }
        }

        return t;

    }

    /**
     * Returns null when there is no entry under CacheKeys.key(request) or when reading fails. The
     * snapshot is closed here only if its metadata can't be read; on success it is handed to
     * entry.response.
     */
    private Response getCachedResponse(Request request) {
        String key = CacheKeys.key(request);
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = cacheInterceptor.getResponseCache().getDiskLruCache().get(key);
            if (snapshot == null) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        CacheEntry entry;
        try {
            entry = new CacheEntry(snapshot.getSource(CacheEntry.ENTRY_METADATA));
        } catch (IOException e) {
            Util.closeQuietly(snapshot);
            return null;
        }
        return entry.response(snapshot);

    }

    /**
     * Callers check that callback is non-null before calling any notify method.
     */
    private void notifyFailure(final Request request, final Exception exception, final MyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(request, exception);
            }
        });
    }

    private void notifyFailure(final int code, final String msg, final MyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, msg);
            }
        });
    }

    private void notifySuccess(final Object obj, final MyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(obj);
            }
        });
    }
    //cache

    private void notifyCache(final Object obj, final MyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // onCache is skipped when nothing was cached or parsing failed.
                if (obj != null) {
                    callback.onCache(obj);
                }
            }
        });
    }

    /**
     * Every outcome goes through one of the notify methods, so the callback always runs on the
     * main thread.
     */
    private void execute(final MyCallback callback, final Request request) {

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    Logger.e("execute# fail1 IOException url:%s message:%s", request.url().toString(), e.getMessage());
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        try {
                            // The IOException message is tried as an InfoError JSON. If it is not
                            // JSON, the code falls back to -1 with the raw message; an empty
                            // message uses the overload that takes the request and the exception.
                            InfoError infoError = JsonUtils.getInstance().fromJson(e.getMessage(), InfoError.class);
                            notifyFailure(infoError.getErrorCode(), infoError.getMessage(appContext), callback);
                        } catch (Exception e1) {
                            Logger.e(e1.getMessage());
                            notifyFailure(-1, e.getMessage(), callback);
                        }

                    } else {
                        notifyFailure(request, e, callback);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    String message;

                    if (!response.isSuccessful()) {
                        // The error body is read once here and reused for logging and parsing.
                        message = response.body().string();
                        Logger.e("execute# fail2 tag:%s url:%s message:%s", response.request().tag(), response.request().url().toString(), message);
                        if (!TextUtils.isEmpty(message)) {
                            try {
                                InfoError infoError = JsonUtils.getInstance().fromJson(message, InfoError.class);
                                String error = infoError.getMessage(appContext);
                                // Falls back to the raw body when InfoError gives no readable
                                // message.
                                if (TextUtils.isEmpty(error)) {
                                    error = message;
                                }
                                notifyFailure(infoError.getErrorCode(), error, callback);
                            } catch (Exception e) {
                                Logger.e(e.getMessage());
                                notifyFailure(-1, message, callback);
                            }

                        } else {
                            notifyFailure(-1, message, callback);
                        }
                        return;
                    }

                    // A body can be read only once, so message is kept for parsing and logging.
                    message = response.body().string();

                    try {
                        if (response.request().url().toString().endsWith("graphiql")) {

                            // Only a String tag works here. Any other tag throws
                            // ClassCastException, which the catch below reports as "parse data
                            // fail".
                            String tag = (String) response.request().tag();
                            if (message.startsWith("{\"errors\"")) {
                                MError error = JsonUtils.getInstance().fromJson(message, MError.class);
                                // Only the first entry of the errors array is reported.
                                MError.MErrorInfo mErrorInfo = error.getErrors().get(0);
                                notifyFailure(mErrorInfo.getCode(), mErrorInfo.getMessage(), callback);
                            } else {
                                // Uses the same envelope stripping as getPostCacheSync, keyed by
                                // the request tag.
                                int index = String.format("{\"data\":{\"%s\":", tag).length();
                                message = message.substring(index, message.length() - 2);
                                //在这里解析jsonstr message 然后回调
                                notifySuccess(JsonUtils.getInstance().fromJson(message, callback.getType()), callback);

                            }
                        } else {
                            notifySuccess(JsonUtils.getInstance().fromJson(message, callback.getType()), callback);
                        }


                    } catch (Exception e) {
                        Logger.e("execute# fail parse fail#### url:%s  reason: %s message:%s,", response.request().url().toString(), e.getMessage(), message);
                        notifyFailure(-1, "parse data fail", callback);
                    }
                    Logger.d("execute# success url:%s message:%s", response.request().url().toString(), message);
                } else {
                    // With no callback the body is never read, so the response is closed here to
                    // release the connection.
                    response.close();
                }

            }
        });
    }

    /**
     * Example: "/api/user" becomes host + "/api/user". Paths starting with "http" are returned as
     * they are.
     */
    private String resolveUrl(String path) {
        if (!path.startsWith("http")) {
            path = host + path;
        }

        return path;
    }

    @NonNull
    private Request.Builder newCacheRequestBuilder(String path, Map<String, String> params) {
        HttpUrl.Builder builder = new HttpUrl.Builder().scheme("http").port(80).host(host);
        if (!path.startsWith("http")) {
            path = "/api" + path;
        } else {
            // For an absolute URL, the path is reset to "/" so the segments added below are not
            // doubled.
            builder = HttpUrl.parse(path).newBuilder().encodedPath("/");
        }
        String url = path.startsWith("http") ? path : "http://" + resolveUrl(path);
        for (String segment : HttpUrl.parse(url).encodedPathSegments()) {
            builder.addPathSegment(segment);

        }
        if (params != null) {
            for (String key : params.keySet()) {
                builder.addQueryParameter(key, params.get(key));
            }
        }
        Request.Builder requestBuilder = new Request.Builder().url(builder.build());
        requestBuilder.cacheControl(CacheControl.FORCE_CACHE);
        return requestBuilder;
    }

    /**
     * method must be one of the lowercase strings below; anything else throws
     * IllegalArgumentException. A null params map becomes empty, so POST, PUT and DELETE then send
     * "{}".
     */
    private Request buildRequest(Object tag, String method, String path, Map<String, String> params) {
        Logger.d("buildRequest# method:%s url:%s params:%s", method, path, params == null ? "" : params.toString());
        HttpUrl.Builder builder = new HttpUrl.Builder().scheme("http").port(80).host(host);
        // For an absolute URL, builder only collects the query parameters. They are copied onto
        // the parsed URL at the end.
        if (path.startsWith("http")) {//support third party api
            builder.port(80);
        } else {
            path = "/api" + path;
        }

        String url = path.startsWith("http") ? path : "http://" + resolveUrl(path);
        for (String segment : HttpUrl.parse(url).encodedPathSegments()) {
            builder.addPathSegment(segment);

        }
        Request.Builder requestBuilder = new Request.Builder().tag(tag);

        if (params == null) {
            params = new HashMap<>();
        }
        RequestBody body;
        switch (method) {
            case "get":

                for (String key : params.keySet()) {
                    builder.addQueryParameter(key, params.get(key));
                }

                break;

            case "post":
                // Gives a flat JSON object of string values, such as {"k":"v"}.
                body = RequestBody.create(jsonMediaType, new JSONObject(params).toString());
                requestBuilder.post(body);
                break;
            case "put":
                body = RequestBody.create(jsonMediaType, new JSONObject(params).toString());
                requestBuilder.put(body);
                break;
            case "delete":
                body = RequestBody.create(jsonMediaType, new JSONObject(params).toString());
                requestBuilder.delete(body);
                break;
            // params.get("file") must be a local file path. It is sent as a PNG part named "file"
            // with a fixed file name, and all other parameters go in the query string.
            case "file":
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "logo-square.png", RequestBody.create(pngMediaType, new File(params.get("file"))))
                        .build();
                requestBuilder.post(new CountingRequestBody(requestBody, null));
                for (String key : params.keySet()) {
                    if (!key.equals("file")) {
                        builder.addQueryParameter(key, params.get(key));
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("not found method");

        }
        // Copies the collected query parameters onto the caller's own URL, keeping its host, port
        // and path.
        if (path.startsWith("http")) {
            HttpUrl.Builder thirdParty = HttpUrl.parse(path).newBuilder();
            HttpUrl withParams = builder.build();
            for (String key : withParams.queryParameterNames()) {
                thirdParty.addQueryParameter(key, withParams.queryParameter(key));
            }
            requestBuilder.url(thirdParty.build());
        } else {
            requestBuilder.url(builder.build());
        }


        return requestBuilder.build();
    }

    private Interceptor loggingInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // nanoTime difference divided by 1e6 gives milliseconds: 2,500,000 ns is logged as
                // 2.5ms.
                long t1 = System.nanoTime();
                Logger.d("Sending request %s on %s%n%s",
                        request.url(), chain.connection(), request.headers().newBuilder().removeAll("Authorization").build());

                Response response = chain.proceed(request);

                long t2 = System.nanoTime();
                Logger.d("Received response for %s in %.1fms%n%s",
                        response.request().url(), (t2 - t1) / 1e6d, response.headers());

                return response;
            }
        };
    }

    private Interceptor authInterceptor() {
        return new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request origin = chain.request();

                // With no token, the request goes out unchanged, so User-Agent and Referer are
                // also added only when a token is set.
                if (TextUtils.isEmpty(authToken)) {
                    return chain.proceed(origin);
                } else {
                    Request request = origin.newBuilder()
                            .header("Authorization", authToken)
                            .header("User-Agent", userAgent)
                            .header("Referer", DisplayUtil.getScreenSize(appContext))
                            .build();
                    return chain.proceed(request);
                }
            }
        };
    }
}

/*
 * Downloads a URL into a named file on OkHttp's background thread and reports progress, the saved
 * file or an error through a DownloadListener. One instance, created on first use, holds a single
 * OkHttpClient that every download shares. download() only builds and enqueues the request, and
 * the Callback streams the response body to disk in reads of up to 2048 bytes.
 */
package com.obbetix.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {

    private final OkHttpClient client = new OkHttpClient();
    private static FileDownloader instance;

    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    private FileDownloader() {
    }


    public interface DownloadListener {
        void onProgress(int progress);

        void onSuccess(File file);

        void onError(Exception e);
    }


    public void download(String url, String dirPath, String fileName, DownloadListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Network failures arrive here; like every listener call in this class, it runs on
                // OkHttp's callback thread, not the main thread.
                listener.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status (such as 404) is a failed download; its page is not saved.
                if (!response.isSuccessful()) {
                    response.close();
                    listener.onError(new IOException("HTTP " + response.code() + " " + url));
                    return;
                }
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                byte[] bytes = new byte[2048];
                int buffer = 0;
                long sumLen = 0l;
                long length = 0l;


                File dir = new File(dirPath);
                if (!dir.exists()) {
                    // The result of mkdirs is not checked; if the directory cannot be made,
                    // opening the output stream throws and the catch below reports it through
                    // onError.
                    dir.mkdirs();
                }
                File file = new File(dir, fileName);

                try {
                    inputStream = response.body().byteStream();
                    length = response.body().contentLength();
                    // An existing file of the same name is truncated and overwritten.
                    fileOutputStream = new FileOutputStream(file);

                    while ((buffer = inputStream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, buffer);
                        sumLen += buffer;

                        // Percentage of bytes received, e.g. 1024 of 4096 gives 25. It is reported
                        // once per read of up to 2048 bytes, so the same value can repeat, and
                        // not at all when the server sends no length (-1).
                        int progress = (int) ((sumLen * 1.0f / length) * 100);
                        // The length check also skips a declared length of 0, where the division
                        // would give infinity or NaN.
                        if (length > 0) listener.onProgress(progress);
                    }
                    fileOutputStream.flush();
                    // onSuccess runs before the streams are closed in the finally block.
                    listener.onSuccess(file);
                } catch (Exception e) {
                    listener.onError(e);
                } finally {
                    // Close failures are swallowed so that one stream failing to close does not
                    // stop the other from closing.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }
}

/*
 * Turns a remote video address into a playable one. A finished file in the internal cache folder
 * video-cache, named by cacheName, is returned by its path. Otherwise the address itself is
 * returned, and a download to a .part file starts unless one for that address is already running.
 * The downloading set, guarded by its own lock, is the only shared state. done clears an entry
 * after success or failure, so a later call can try again.
 */
package com.app.helper;

import android.content.Context;
import android.text.TextUtils;

import com.obbetix.common.util.FileDownloader;
import com.obbetix.common.util.FileUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/**
 * Video cache for the players: a video URL is answered with its local copy once that is complete,
 * else with the URL itself while FileDownloader fetches the copy in the background.
 */
public class AppHelper {
    private final Context context;
    /** URLs being downloaded, so each is fetched once at a time. */
    private final Set<String> downloading = new HashSet<>();

    public AppHelper(Context context) {
        this.context = context;
    }

    public String getProxyUrl(String url) {
        // Empty, null or non-http text, such as a local path, comes back unchanged and is never
        // cached.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return url;
        }
        File dir = FileUtils.getCacheDir(context, "video-cache");
        final File cached = new File(dir, cacheName(url));
        if (cached.exists()) {
            return cached.getAbsolutePath();
        }
        synchronized (downloading) {
            // add returns false when the address is already present, so a second call during a
            // download just gets the address to stream.
            if (!downloading.add(url)) {
                return url;
            }
        }
        // Written under a temporary name and renamed when complete, so a partial file is never
        // handed out.
        FileDownloader.getInstance().download(url, dir.getAbsolutePath(), cached.getName() + ".part",
                new FileDownloader.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onSuccess(File file) {
                        // If the rename fails, the partial copy is dropped and no cached file is
                        // left, so the next call downloads again.
                        if (!file.renameTo(cached)) {
                            file.delete();
                        }
                        done(url);
                    }

                    @Override
                    public void onError(Exception e) {
                        new File(cached.getPath() + ".part").delete();
                        done(url);
                    }
                });
        return url;
    }

    private void done(String url) {
        synchronized (downloading) {
            downloading.remove(url);
        }
    }

    /**
     * MD5 of the URL, keeping the file's extension so players can tell the format.
     */
    private static String cacheName(String url) {
        String path = url.split("\\?")[0];
        int dot = path.lastIndexOf('.');
        String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest)) + ext;
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode()) + ext;
        }
    }
}

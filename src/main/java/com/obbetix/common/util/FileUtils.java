/*
 * Static file helpers with no shared state. The folder getters create their folder when it is
 * missing and fall back to internal storage when external storage is absent. getStorageDirs lists
 * volume roots through the context kept by CommonUtils.init.
 */
package com.obbetix.common.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Files and folders of the app: small whole-file reads and writes, its cache and download
 * folders, and the storage volumes of the box.
 */
public class FileUtils {

    public static boolean exists(String fileName) {
        return new File(fileName).exists();
    }

    /** Replaces the file's content; false when it cannot be written. */
    public static boolean writeFile(String fileName, byte[] content) {
        FileOutputStream out = null;
        try {
            // Opening truncates an existing file, so the old content is gone before writing
            // starts.
            out = new FileOutputStream(fileName);
            out.write(content);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Runs on success and on failure alike; errors from close are ignored.
            closeQuietly(out);
        }
    }

    /** The whole file as text; what could be read when reading fails. */
    public static StringBuilder readFile(String fileName, String charsetName) {
        StringBuilder text = new StringBuilder();
        Reader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(fileName), charsetName);
            char[] buffer = new char[1024];
            // Reads 1024 chars at a time until read returns -1 at the end of the file.
            for (int n; (n = in.read(buffer)) != -1; ) {
                text.append(buffer, 0, n);
            }
        } catch (IOException e) {
            // Logged, not thrown: a missing file or an unknown charset gives empty or partial
            // text.
            Logger.e("readFile %s: %s", fileName, e.getMessage());
        } finally {
            closeQuietly(in);
        }
        return text;
    }

    /** A cache folder on external storage when it is mounted, else in the app's cache. */
    public static File getDiskCacheDir(Context context, String name) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalCacheDir can return null, which the next line treats as having no
            // external cache.
            base = context.getExternalCacheDir();
        }
        return mkdirs(new File(base != null ? base : context.getCacheDir(), name));
    }

    /** A folder in the app's internal cache. */
    public static File getCacheDir(Context context, String name) {
        return mkdirs(new File(context.getCacheDir(), name));
    }

    /** A lasting folder of the app (downloads), on external storage when there is one. */
    public static File getDirectory(Context context, String name) {
        // getExternalFilesDir returns null when external storage is unavailable; the folder then
        // goes under internal files.
        File dir = context.getExternalFilesDir(name);
        return dir != null ? mkdirs(dir) : mkdirs(new File(context.getFilesDir(), name));
    }

    /** Free and total bytes of the app's data volume and of external storage, for the device report. */
    public static String getStorageInfo(Context context) {
        // Gives text such as data 1.2 GB/8.0 GB, sd 3.1 GB/29 GB; the unit wording comes from
        // Formatter.
        StringBuilder info = new StringBuilder("data ").append(space(context, Environment.getDataDirectory()));
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            info.append(", sd ").append(space(context, Environment.getExternalStorageDirectory()));
        }
        return info.toString();
    }

    private static String space(Context context, File dir) {
        try {
            // StatFs throws IllegalArgumentException for a path it cannot read, which is shown as
            // -.
            StatFs stat = new StatFs(dir.getPath());
            return Formatter.formatFileSize(context, stat.getAvailableBytes()) + "/"
                    + Formatter.formatFileSize(context, stat.getTotalBytes());
        } catch (IllegalArgumentException e) {
            return "-";
        }
    }

    /**
     * The root of each mounted storage volume: primary external storage first, then the others
     * (SD card, USB disk) found through CommonUtils' context, then the app's own files folder.
     */
    public static List<String> getStorageDirs() {
        List<String> dirs = new ArrayList<>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        Context context = CommonUtils.getContext();
        if (context != null) {
            File[] appDirs = context.getExternalFilesDirs(null);
            // Starts at 1 because entry 0 is primary external storage, already added above.
            for (int i = 1; i < appDirs.length; i++) {
                // e.g. /storage/1A2B-3C4D/Android/data/<package>/files -> /storage/1A2B-3C4D
                String path = appDirs[i] == null ? null : appDirs[i].getAbsolutePath();
                // A null entry or a path without /Android/ is skipped, and contains stops a root
                // from being listed twice.
                int end = path == null ? -1 : path.indexOf("/Android/");
                if (end > 0 && !dirs.contains(path.substring(0, end))) {
                    dirs.add(path.substring(0, end));
                }
            }
            // always one place to keep a file, even on a box without external storage
            dirs.add(context.getFilesDir().getAbsolutePath());
        }
        // Without CommonUtils.init only the primary root can appear, and with no mounted storage
        // the list may be empty.
        return dirs;
    }

    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            // The mkdirs result is not checked, so the same File comes back whether or not the
            // folder now exists.
            dir.mkdirs();
        }
        return dir;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                // Close errors are swallowed, so cleanup never throws.
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}

/*
 * Keeps track of a storage root for browsing .mp4 videos, usually a USB stick. The mount path is
 * saved in SharedPreferences under "MOUNT_PATH", loaded when the singleton is built, and replaced
 * by refreshMountPath from the second OBB directory. getMountPath falls back to primary external
 * storage whenever the saved path is empty or no longer exists. The static listing helpers skip
 * hidden entries and keep only folders and .mp4 files.
 */
package com.obbetix.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoragePathHelper {
    /**
     * Built from the context passed to the first getInstance call; later contexts are ignored.
     */
    private static StoragePathHelper instance;

    private String mountPath;
    private final SharedPreferences prefs;
    /**
     * Kept for getObbDirs and error toasts.
     */
    private Context context;


    private StoragePathHelper(Context context) {
        this.context = context;
        this.prefs = context.getApplicationContext().getSharedPreferences("MUZHI_JB_DEV_PREF", Context.MODE_PRIVATE);

        mountPath = prefs.getString("MOUNT_PATH", null);
    }

    public synchronized static StoragePathHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StoragePathHelper(context);
        }
        return instance;
    }

    public void refreshMountPath() {
        String path = detectUsbPath(context);
        Logger.d("U disk path: " + path);
        // The path can be null when no second volume is found. Storing null through putString
        // removes the saved key, so getMountPath then falls back.
        setMountPath(path);
    }

    public String getMountPath() {
        // The path is checked on every call, so a removed stick falls back to primary storage at
        // once.
        return isMountPathValid() ? mountPath : Environment.getExternalStorageDirectory().getPath();
    }

    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MOUNT_PATH", this.mountPath);
        editor.apply();
    }

    private boolean isMountPathValid() {
        if (TextUtils.isEmpty(mountPath)) {
            return false;
        } else {
            File mountFile = new File(mountPath);
            return mountFile.exists();
        }
    }

    public static List<File> listBrowsableFiles(File file) {
        // Null when the folder is gone or can't be read (a removed stick, a locked system folder).
        File[] subFiles = file.listFiles();
        // Folders come first, then .mp4 files, each group in listFiles order without sorting.
        // Unlike listVideoPaths, an unreadable folder gives null here, not an empty list.
        if (file.exists() && subFiles != null) {
            List<File> result = new ArrayList<>();
            List<File> files = new ArrayList<>();
            for (File subFile : subFiles) {
                if (!subFile.isHidden()) {
                    if (subFile.isDirectory()) {
                        result.add(subFile);
                    } else {
                        if (!isNotVideoFile(subFile)) {
                            files.add(subFile);
                        }
                    }
                }
            }
            result.addAll(files);

            return result;
        } else {
            return null;
        }
    }

    public static List<String> listVideoPaths(File file) {
        List<String> result = new ArrayList<>();
        File[] subFiles = file.listFiles();
        if (subFiles == null) {
            return result; // the folder is gone (stick removed) or can't be read
        }

        for (File subFile : subFiles) {
            // Only files directly inside the folder are returned; subfolders are not searched.
            if (!subFile.isHidden() && !subFile.isDirectory() && !isNotVideoFile(subFile)) {
                result.add(subFile.getAbsolutePath());
            }
        }

        return result;
    }

    private static boolean isNotVideoFile(File file) {
        String filename = file.getName();
        int extDivIndex = filename.lastIndexOf(".");
        // The check is case-sensitive and needs a dot: "a.mp4" counts as a video, "a.MP4" and
        // "mp4" do not.
        return extDivIndex == -1 || !filename.substring(extDivIndex, filename.length()).equals(".mp4");
    }

    private String detectUsbPath(Context context) {
        String path = null;
        try {
            File[] extDirs = context.getObbDirs();

            // getObbDirs returns one entry per storage volume, so exactly two means primary
            // storage plus one removable volume.
            if (extDirs.length == 2) {
                String uDisk = extDirs[1].getPath();
                String[] items = uDisk.split("/");

                // keep only the first two path segments as the mount root
                if (items.length >= 3) {
                    // Example: "/storage/1234-ABCD/Android/obb/pkg" splits into "", "storage",
                    // "1234-ABCD", ..., giving "/storage/1234-ABCD".
                    uDisk = '/' + items[1] + '/' + items[2];
                }

                path = uDisk;
            }

        } catch (Exception e) {
            // An unavailable volume can show up as a null entry, and the resulting exception lands
            // here. The method then returns null.
            ClickUtils.showToast(this.context, "读取U盘有误，请重新插入再试...");
            Logger.e(" Exception " + e.getMessage());
        }

        return path;
    }
}

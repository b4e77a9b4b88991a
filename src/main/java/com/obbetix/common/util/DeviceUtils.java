/*
 * Gathers device details into an MDeviceInfo and keeps a device id in hidden files on the device's
 * storage. getDeviceInfo fills the bean from Build constants, the getters here, and helpers in
 * RootUtils, DisplayUtil, FileUtils and DeviceId. saveDeviceId and loadDeviceId work as a pair
 * through the same ".infot" name in each directory that FileUtils.getStorageDirs lists.
 */
package com.obbetix.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.obbetix.common.DeviceId;
import com.obbetix.common.bean.MDeviceInfo;

import java.nio.charset.Charset;

@SuppressWarnings("unused")
final public class DeviceUtils {
    public static MDeviceInfo getDeviceInfo(Context context) {
        MDeviceInfo info = new MDeviceInfo();
        info.setSerial(Build.SERIAL);
        // Numbers and booleans are stored as strings, e.g. SDK_INT 28 becomes "28" and a root
        // check becomes "true" or "false".
        info.setSDK_INT("" + Build.VERSION.SDK_INT);
        info.setMac(getMacAddress(context));
        info.setIsRoot("" + RootUtils.isRooted());
        info.setModel(Build.MODEL);
        info.setProduct(Build.PRODUCT);
        info.setDeviceUUID(DeviceId.getInstance(context).getUuid());
        // The version name, not the numeric code, goes into this field, and it is the empty string
        // if the lookup failed.
        info.setVersionCode(getVersionName(context));
        info.setResolution(DisplayUtil.getScreenSize(context));
        // Storage info is only filled on API 18 and above; on older devices the field stays unset.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            info.setStorage(FileUtils.getStorageInfo(context));
        }
        return info;
    }

    public static String getVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }
        return versionName;
    }

    @SuppressLint("WifiManagerPotentialLeak")
    public static String getMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiMan.getConnectionInfo().getMacAddress();
    }

    // Writes the id to a hidden file in every storage directory
    public static void saveDeviceId(String id) {
        for (String dir : FileUtils.getStorageDirs()) {
            String fileName = dir + "/.infot";
            // The id is encoded with the platform default charset, while loadDeviceId reads it
            // back as UTF-8.
            FileUtils.writeFile(fileName,id.getBytes(Charset.defaultCharset()));
        }
    }

    // Returns the id from the first storage directory that has the hidden file
    public static String loadDeviceId() {
        for (String dir : FileUtils.getStorageDirs()) {
            String fileName = dir + "/.infot";
            if (FileUtils.exists(fileName)) {
                // Directories are tried in the order getStorageDirs returns them, so an earlier
                // directory's copy takes precedence.
                return FileUtils.readFile(fileName,"UTF-8").toString();
            }
        }
        // The empty string means no copy was found in any directory.
        return "";
    }


}

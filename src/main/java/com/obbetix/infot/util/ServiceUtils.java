/*
 * Reports whether a service with the given fully qualified class name is among the running
 * services that ActivityManager lists.
 */
package com.obbetix.infot.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public class ServiceUtils {

    /**
     * 判断服务是否正在运行
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        // A null or empty name gives false without any lookup.
        if (!TextUtils.isEmpty(className)) {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            assert activityManager != null;
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                    .getRunningServices(30);

            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).service.getClassName().equals(className)) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }
}

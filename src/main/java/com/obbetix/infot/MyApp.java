/*
 * Sets up process-wide services when the app process starts. It grants storage permissions through
 * RootUtils, initializes the common utilities, the Stetho debug bridge and the API client, and
 * configures Bugly crash reporting and upgrade checks. It then restores a saved login token and
 * starts UpgradeService if it is not already running. Only in the main process does it load the
 * MQTT settings from manifest metadata and refresh the storage mount path. The static instance
 * becomes available once onCreate runs, and MultiDex is installed earlier, in attachBaseContext.
 */
package com.obbetix.infot;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.app.helper.AppHelper;
import com.facebook.stetho.Stetho;
import com.obbetix.common.DeviceId;
import com.obbetix.common.UserSession;
import com.obbetix.common.util.ApiClient;
import com.obbetix.common.util.CommonUtils;
import com.obbetix.common.util.RootUtils;
import com.obbetix.common.util.StoragePathHelper;
import com.obbetix.infot.activity.PlayerActivity;
import com.obbetix.infot.common.UpgradeService;
import com.obbetix.infot.mqtt.MqttManager;
import com.obbetix.infot.util.ServiceUtils;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

/**
 * describe: 程序App入口
 *
 */
public class MyApp extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null for any caller that runs before the
     * Application has been created.
     */
    private static MyApp instance;
    private AppHelper helper;

    public static MyApp getInstance() {
        return instance;
    }

    /**
     * Built on the first call with the application context and reused afterwards, so it never
     * holds an Activity.
     */
    public AppHelper getHelper() {
        if (helper == null) {
            helper = new AppHelper(getApplicationContext());
        }
        return helper;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // Granted before any other initializer runs, so the later storage code (such as the
        // mount-path refresh) starts with both permissions requested.
        RootUtils.grantPermission(getPackageName(), Manifest.permission.READ_EXTERNAL_STORAGE);
        RootUtils.grantPermission(getPackageName(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.init(getApplicationContext());
        Stetho.initializeWithDefaults(this);
        ApiClient.init(getApplicationContext());


        // The strategy passes the device id to Bugly. If reading the id throws, the exception is
        // swallowed and Bugly is initialized without one.
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        try {
            String deviceId = DeviceId.getInstance(getApplicationContext()).getUuid();
            strategy.setDeviceID(deviceId);
        } catch (Exception ignore) {
        }

        Beta.autoInit = true;//自动初始化开关
        Beta.autoCheckUpgrade = true;//检查更新
        // 60 * 1000 = 60000 ms between automatic upgrade checks.
        Beta.upgradeCheckPeriod = 60 * 1000;//设置升级检查周期为60s

        Beta.autoDownloadOnWifi = true;//设置为true，将自动下载WIFI下的新版本
        Beta.canAutoDownloadPatch = true;//当应用在前台时，自动检查补丁并下载

        Beta.upgradeDialogLayoutId = R.layout.bugly_upload_dialog;//自定义弹窗提示
        // Only PlayerActivity is registered, so the custom upgrade dialog can appear only while
        // that screen is shown.
        Beta.canShowUpgradeActs.add(PlayerActivity.class);//设置可以显示弹窗的 Activity

        String appId = "";
        // Both sides of this comparison are fixed literals that differ, so the else branch always
        // runs and its id is the one passed to Bugly.init.
        if ("official".equals("sg")) {
            appId = "YOUR_BUGLY_APP_ID_SG";
        } else {
            appId = "YOUR_BUGLY_APP_ID";
        }
        Bugly.init(getApplicationContext(), appId, true, strategy);

        // Restores the stored access token into ApiClient so requests made after a restart are
        // authenticated without a new login.
        if (UserSession.getInstance(getApplicationContext()).isLoggedIn()) {
            String authToken = UserSession.getInstance(getApplicationContext()).getAccessToken();
            ApiClient.getInstance().setAuthToken(authToken);
        }

        // Starts the service only when the lookup finds it not running, which avoids an extra
        // onStartCommand on every process start.
        if (!ServiceUtils.isServiceRunning(this, UpgradeService.class.getName())) {
            startService(new Intent(this, UpgradeService.class));
        }

        // getProcessName returns null when any lookup fails. The check below then treats the
        // process as not the main one and skips MQTT and storage setup.
        String processName = getProcessName(this);

        // 仅在主进程中初始化
        if (!TextUtils.isEmpty(processName) && processName.equals("com.obbetix.infot")) {
            loadMqttConfig();
            StoragePathHelper.getInstance(getApplicationContext()).refreshMountPath();
        }
    }

    /**
     * Copies the five manifest meta-data strings (keys as spelled) into MqttManager.setConfig.
     * This must happen before any MQTT connect, because the connect needs the server URI,
     * credentials and prefixes set here.
     */
    private void loadMqttConfig() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            String mqttHost = bundle.getString("MQTT_HOST");
            String mqttAccessKey = bundle.getString("MQTT_ACESSKEY");
            String mqttSign = bundle.getString("MQTT_SIGN");
            String mqttTopicPref = bundle.getString("MQTT_TOPIC_PREF");
            String mqttClientPref = bundle.getString("MQTT_CLIENT_PREF");

            MqttManager.getInstance().setConfig(mqttHost, mqttAccessKey, mqttSign, mqttTopicPref, mqttClientPref);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前进程名
     */
    public static String getProcessName(Context context) {
        // 获取当前进程id
        int pid = android.os.Process.myPid();

        // 获取进程管理器
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // Finds the current process by matching its pid against the running-process list. A
        // missing service, a missing list or no match each yield null.
        if (am == null) {
            return null;
        }
        // 获取当前运行的进程列表
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }

        // 循环迭代运行的进程
        for (ActivityManager.RunningAppProcessInfo info : runningApps) {
            // 如果运行的进程id与当前进程id一致
            if (info.pid == pid) {
                return info.processName;
            }
        }

        return null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed during attachBaseContext so that classes in secondary dex files can be loaded
        // by the time onCreate runs.
        MultiDex.install(base);
    }
}

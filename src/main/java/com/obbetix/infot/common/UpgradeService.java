/*
 * Keeps the app on a rooted device at the version the server assigns. Each start command reads the
 * installed version code and, only on a rooted device, posts message 1001, which starts a worker
 * thread and re-posts itself every 30 minutes. The worker asks the server for the version set for
 * this device id and parses it into a code, a name and an MD5. When the code differs from the
 * installed one, it downloads the matching package. The package is installed through root only if
 * its MD5 matches and its signatures equal the installed app's, and the downloading flag stops new
 * requests while a download runs.
 */
package com.obbetix.infot.common;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.obbetix.common.MzApi;
import com.obbetix.common.DeviceId;
import com.obbetix.common.api.MyCallback;
import com.obbetix.common.bean.MDevVersion;
import com.obbetix.common.util.DelayHandler;
import com.obbetix.common.util.FileDownloader;
import com.obbetix.common.util.FileUtils;
import com.obbetix.common.util.Logger;
import com.obbetix.common.util.RootUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeService extends Service {

    /**
     * The installed app's version code, read at each start command. Any difference from the
     * server's code, higher or lower, starts a download.
     */
    private int versionCode;

    private UpgradeCheckThread checkThread;
    private DelayHandler handler;

    @Override
    public IBinder onBind(Intent i) {
        // Returning null means the service cannot be bound; it runs only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        versionCode = RootUtils.getVersionCode(getBaseContext());
        Logger.d("onStartCommand# %d", versionCode);
        if (RootUtils.isRooted()) {
            checkThread = new UpgradeCheckThread();
            handler = new DelayHandler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    switch (message.what) {
                        case 1001:
                            // The thread is started only if it is not alive, so repeated messages
                            // do not start a second loop on this thread object.
                            checkThread.running = true;
                            if (!checkThread.isAlive()) {
                                checkThread.start();
                            }
                            // 30 * 60 * 1000 = 1,800,000 ms, so the message repeats every 30
                            // minutes.
                            handler.sendDelayed(1001, 30 * 60 * 1000);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            handler.send(1001);
        }
        // The default Service result is START_STICKY, which asks the system to restart the service
        // if it is killed.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Loop that asks the server for this device's version. It ends only when running is false.
     */
    class UpgradeCheckThread extends Thread {
        // volatile: set from the main and download threads, read by this thread's loop
        private volatile boolean running = true;
        private volatile boolean downloading = false;

        @Override
        public void run() {
            while (running) {
                try {
                    // While downloading is true no new version request is made, which keeps to one
                    // download at a time.
                    if (!downloading) {
                        String deviceUuid = DeviceId.getInstance(getBaseContext()).getUuid();
                        // The loop does not wait for the answer: it logs and sleeps right after
                        // sending the request, and the callback carries on from there.
                        MzApi.getDevVersion(deviceUuid, new MyCallback<MDevVersion>() {
                            @Override
                            public void onSuccess(MDevVersion object) {
                                handleVersion(object);
                            }

                            public void handleVersion(MDevVersion m) {
                                Logger.d("getDeviceVersion# " + JSON.toJSONString(m));
                                if (m == null) {
                                    return;
                                }
                                String version = m.getDevVersion();
                                // An empty value, "0" or "default" is treated as no upgrade.
                                if (TextUtils.isEmpty(version) || version.equals("0") || version.equals("default")) {
                                    return;
                                }

                                ApkVersion newVersion = parseVersion(version);
                                if (newVersion != null) {
                                    // Only the version code decides whether to download. The name
                                    // and MD5 from the same string give the download address and
                                    // the later check.
                                    if (versionCode != newVersion.getVersionCode()) {
                                        // Set before the download starts, so the loop skips
                                        // requests until onSuccess or onError clears the flag.
                                        downloading = true;
                                        // The file name comes from the parsed name; for example,
                                        // name 1_2_3-45 gives player_1_2_3-45.apk.
                                        String url = "http://imagemedia.vendor.example/pkg/android/player/history/player_"
                                                + newVersion.getVersionName() + ".apk";
                                        File apkPath = FileUtils.getDirectory(getApplicationContext(), "apk");
                                        Logger.d("startDownload# %s %s", url, apkPath.getAbsolutePath());
                                        // The package is saved as <versionName>.apk in the app's
                                        // "apk" directory.
                                        FileDownloader.getInstance().download(url, apkPath.getAbsolutePath(),
                                                newVersion.getVersionName() + ".apk",
                                                new FileDownloader.DownloadListener() {

                                                    @Override
                                                    public void onSuccess(File file) {
                                                        Logger.d("onDownloadSuccess");
                                                        downloading = false;
                                                        String md5 = computeMd5(file);
                                                        // computeMd5 yields lowercase hex, so the comparison
                                                        // with the server's value is exact and
                                                        // case-sensitive. A failed hash gives an empty
                                                        // string and is rejected. Both the MD5 check and the
                                                        // signature check must pass before the root install
                                                        // runs.
                                                        if (!TextUtils.isEmpty(md5) && md5.equals(newVersion.getMd5())
                                                                && hasSameSignature(file)) {
                                                            RootUtils.installApk(file.getAbsolutePath());
                                                        }
                                                    }

                                                    @Override
                                                    public void onProgress(int progress) {
                                                        Logger.d("onDownloading " + progress);
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        downloading = false;
                                                        e.printStackTrace();
                                                        Logger.d("onDownloadFailed " + e.getMessage());
                                                    }
                                                });
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage) {
                                Logger.e("onFailure# " + errorMessage);
                            }
                        });

                        Logger.d("UpgradeCheckThread Alive#");
                        sleep(30 * 60 * 1000);
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupted sleep, is only printed, and the loop
                    // goes on while running stays true.
                    e.printStackTrace();
                }

            }
        }

        /**
         * Example: "1.2.3-45_abc" gives versionCode 45, md5 "abc" and versionName "1_2_3-45". The
         * dots in the pattern match any character. Null is returned if there is no match, or when
         * parsing throws, for example when group 2 overflows int.
         */
        private ApkVersion parseVersion(String versionName) {
            Logger.d("parseVersionCode#%s ", versionName);

            ApkVersion version = new ApkVersion();
            try {
                // Group 1 is greedy, so if several "-digits_" pieces appear, the split falls on
                // the last one. Group 3 then takes everything after that underscore up to the end.
                String exp = "^(\\d+.\\d+.\\d+.*)-(\\d+)_(.*?)$";
                Pattern p = Pattern.compile(exp);
                Matcher m = p.matcher(versionName);
                boolean result = m.find();
                if (result) {
                    version.setVersionCode(Integer.parseInt(m.group(2)));
                    version.setMd5(m.group(3));
                    // The replace turns every dot in group 1 into an underscore, including any
                    // dots in its tail.
                    version.setVersionName((m.group(1) + "-" + version.getVersionCode()).replace(".", "_"));
                } else {
                    version = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                version = null;
            }

            return version;
        }

        /**
         * Maps the whole file read-only, hashes it with MD5 and writes each of the 16 digest bytes
         * as two lowercase hex digits, 32 characters in all. An exception before the buffer exists
         * gives an empty string.
         */
        private String computeMd5(File file) {
            StringBuffer buffer = null;
            try {
                char[] hexDigits = {'0', '1', '2', '3', '4', '5',
                        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

                FileInputStream in = new FileInputStream(file);
                MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(byteBuffer);
                in.close();
                byte[] newBytes = messageDigest.digest();
                int l = newBytes.length;
                buffer = new StringBuffer(l * 2);
                for (byte b : newBytes) {
                    // Example: for byte 0xA5 (-91 when signed), b & 0xf0 is 0xA0 after promotion
                    // to int. Shifting right by 4 gives 10, which is 'a'. Then b & 0xf gives 5, so
                    // the pair is "a5". Masking before the shift drops the sign bits.
                    char c0 = hexDigits[(b & 0xf0) >> 4];//先取byte的高4位对应的16进制表示的字符
                    char c1 = hexDigits[b & 0xf];//再取byte的最低4位对应的16进制表示的字符
                    buffer.append(c0);
                    buffer.append(c1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return buffer == null ? "" : buffer.toString();
        }

        /**
         * Compares the archive's signing certificates with the installed app's as sets, so their
         * order does not matter. A missing or empty list on either side, or any exception, gives
         * false.
         */
        private boolean hasSameSignature(File file) {
            try {
                PackageManager pm = getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null || archive.signatures.length == 0
                        || installed == null || installed.signatures == null || installed.signatures.length == 0) {
                    return false;
                }
                return new HashSet<Signature>(Arrays.asList(archive.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Parsed form of the server's version string. Fields default to 0 and empty strings and are
     * filled only by parseVersion.
     */
    class ApkVersion {
        private int versionCode;
        private String versionName = "";
        private String md5 = "";

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }


        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        @Override
        public String toString() {
            return "InfoAPKVersion{" +
                    "versionCode='" + versionCode + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", md5='" + md5 + '\'' +
                    '}';
        }
    }
}

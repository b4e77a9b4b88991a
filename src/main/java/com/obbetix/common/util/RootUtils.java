/*
 * Helpers for rooted devices. isRooted starts su and judges root by its exit status; installApk
 * pipes a command chain into su; grantPermission calls isRooted before it runs "pm grant" through
 * ShellUtils. getVersionCode reads this app's versionCode from PackageManager.
 */
package com.obbetix.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;

public class RootUtils {

    /**
     * Blocks until su exits. Its input is closed at once, so an available su shell exits with
     * status 0. If su can't be started, exec throws and the result stays false.
     */
    public static boolean isRooted() {
        boolean root = false;

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            PrintWriter out = new PrintWriter(process.getOutputStream());
            out.flush();
            out.close();
            root = isExitOk(process.waitFor());
            return root;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return root;
    }

    public static boolean installApk(String path) {
        boolean exitOk = false;
        Process process = null;

        try {
            // 切换到root帐号
            process = Runtime.getRuntime().exec("su");
            PrintWriter out = new PrintWriter(process.getOutputStream());
            // quote the path for the shell
            String quotedPath = "'" + String.valueOf(path).replace("'", "'\\''") + "'";
            String command = "chmod 777 " + quotedPath;
            command += " && export LD_LIBRARY_PATH=/vendor/lib:/system/lib";
            command += " && pm install -r -d " + quotedPath;
            // The steps are joined with &&, so each runs only if the one before succeeded, and the
            // device reboots only after a successful install.
            command += " && reboot";

            out.println(command);
            out.flush();
            out.close();
            // The result is su's exit status for the whole chain.
            exitOk = isExitOk(process.waitFor());

        } catch (Exception e) {
            Logger.e("install error " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return exitOk;
    }

    /**
     * Only exit status 0 counts as success; every other value gives false.
     */
    private static boolean isExitOk(int value) {
        boolean f = false;
        if (value == 0) {  // 退出状态 0 正常 1 非正常
            f = true;
        } else if (value == 1) {
            f = false;
        }

        return f;
    }

    public static boolean grantPermission(String pkgName, String permName) {
        if (isRooted()) {
            // pm grant <package> <permission>
            String cmd = String.format("pm grant %s %s", pkgName, permName);
            ShellUtils.CommandResult cmdResult = ShellUtils.execCommand(cmd, true);
            // Success is judged only by the word "success" in the output, in any case.
            return cmdResult.output != null && cmdResult.output.toLowerCase().contains("success");
        } else {
            return false;
        }
    }

    public static int getVersionCode(Context context) {
        // Stays -1 if the package lookup fails.
        int versionCode = -1;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }
}

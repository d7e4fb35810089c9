/*
 * Decides whether the device is rooted by checking whether an su binary at one of two fixed system
 * paths exists and can be executed. Emulators are always reported as not rooted. Executability
 * comes from File.canExecute, called through reflection on API 9 and later. An ls -l listing
 * decides instead on older levels or when that call fails.
 */
package com.solvador.command.device;

import android.os.Build;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public final class RootingChecker {
    private static final String TAG = "RootingChecker";

    private static String suPathPrimary = "/system/bin/su";
    private static String suPathXbin = "/system/xbin/su";

    public static boolean isRooted() {
        if(DeviceUtil.isEmulator()) return false;

        // The xbin path is checked only when the first path is not executable.
        boolean rootExecutable = isSuExecutable(RootingChecker.suPathPrimary);

        if (!rootExecutable) {
            rootExecutable = isSuExecutable(RootingChecker.suPathXbin);
        }

        return rootExecutable;
    }

    private static boolean isSuExecutable(String path) {
        File file = new File(path);
        // Missing paths and directories count as not executable.
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                Method canExecuteMtd = File.class.getDeclaredMethod("canExecute");
                return (Boolean) canExecuteMtd.invoke(file);
            } catch (Throwable t) {
                // Any reflection failure is reported, and the ls check then gives the answer.
                MXPReportHandler.getInstance().reportException(t);
                // Fall through to the ls-based check below.
            }
        }

        return canExecuteViaLs(file);
    }

    // Reads the permission column of "ls -l" and checks the execute bit for others.
    private static boolean canExecuteViaLs(File file) {
        // Starts true, so an IOException while starting or reading ls leaves the answer true.
        boolean isExecutable = true;
        String[] cmd = new String[] {
                "ls",
                "-l",
                file.getAbsolutePath()
        };

        Process process = null;
        try {
            process = new ProcessBuilder().command(cmd).redirectErrorStream(true).start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = null;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf(' ');
                if (index != -1) {
                    String permissions = line.substring(0, index);
                    // Example: -rwxr-xr-x has length 10 and its last three characters r-x end in
                    // x, so the loop stops with a non-null line; -rwxr-x--- ends in --- and does
                    // not match.
                    if (permissions.length() == 10 && permissions.substring(7).endsWith("x")) {
                        break;
                    }
                }
            }
            // A null line means the output ended with no matching entry, so the file is reported
            // as not executable.
            if (line == null) {
                isExecutable = false;
            }
        } catch (IOException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(TAG, e);
        }
        finally {
            if (process != null) {
                // The process is destroyed whether or not reading succeeded.
                process.destroy();
            }
        }

        return isExecutable;
    }
}

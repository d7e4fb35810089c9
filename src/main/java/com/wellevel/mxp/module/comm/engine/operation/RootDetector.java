/*
 * Decides whether the device looks rooted by testing two fixed su locations for an executable
 * regular file. isDeviceRooted skips the test on emulators, tries the /system/bin path first and
 * tries /system/xbin only when the first gives false. Each path check prefers File.canExecute,
 * reached by reflection, and falls back to parsing the permission column printed by ls -l. The
 * instance fields are filled through the Builder and are not read by the static check.
 */
package com.wellevel.mxp.module.comm.engine.operation;

import android.os.Build;

import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * A class of RootingChecker.
 *
 */
public class RootDetector {
    private static final String TAG = "RootingChecker";
    private static String SU_PATH_BIN = "/system/bin/su";
    private static String SU_PATH_XBIN = "/system/xbin/su";

    private String path;
    private String reason;
    private boolean checkExec;

    private RootDetector(Builder b) {
        this.path = b.path;
        this.reason = b.reason;
        this.checkExec = b.checkExec;
    }

    public RootDetector() {
    }

    /**
     * Is a method that gives path.
     * @return String
     */
    public final String getPath() {
        return path;
    }

    /**
     * Is a method that gives reason.
     * @return String
     */
    public final String getReason() {
        return reason;
    }

    /**
     * Is a method that gives checkExec.
     * @return boolean
     */
    public final boolean isCheckExec() {
        return checkExec;
    }

    /**
     * Is a method that returns whether an executable su binary is found on the device.
     * @return boolean
     */
    public static boolean isDeviceRooted() {
        // Emulator detection is left to DeviceUtil; an emulator counts as not rooted without
        // touching the file system.
        if (DeviceUtil.isEmulator()) {
            return false;
        }
        boolean isRooted = isExecutableFile(SU_PATH_BIN);
        if (!isRooted) {
            isRooted = isExecutableFile(SU_PATH_XBIN);
        }
        return isRooted;
    }

    /**
     * Is a method to check if the file exists and is executable.
     * @param path
     * @return boolean
     */
    private static boolean isExecutableFile(String path) {
        File file = new File(path);
        // A missing path or a directory is never treated as executable, so the slower checks run
        // only for regular files.
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        // canExecute is looked up by reflection and called only when SDK_INT is at least 9; any
        // throwable from the lookup or the call is reported, and the ls fallback then decides.
        if (Build.VERSION.SDK_INT >= 9) {
            try {
                Method canExecute = File.class.getDeclaredMethod("canExecute");
                return (Boolean) canExecute.invoke(file);
            } catch (Throwable e) {
                MXPReportHandler.getInstance().reportException(e);
            }
        }
        return isExecutableByLs(file);
    }

    /**
     * Is a method to check the execute permission of a file with "ls -l".
     * @param file
     * @return boolean
     */
    private static boolean isExecutableByLs(File file) {
        Process process = null;
        try {
            // Error output is merged into standard output, so messages from ls go through the same
            // loop and are skipped unless their first word happens to be ten characters long.
            process = new ProcessBuilder().command("ls", "-l", file.getAbsolutePath()).redirectErrorStream(true).start();
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String outputText = bufferedReader.readLine();
            while (outputText != null) {
                // A line with no space has no permission column and is skipped.
                int sepIndex = outputText.indexOf(' ');
                if (sepIndex == -1) {
                    outputText = bufferedReader.readLine();
                    continue;
                }

                outputText = outputText.substring(0, sepIndex);
                // Only a ten-character mode field is accepted, for example "-rwxr-xr-x";
                // substring(7) then gives "r-x", the others triplet, and its trailing "x" returns
                // true. "-rwxr-x---" gives "---" and the loop moves to the next line.
                if (outputText.length() != 10) {
                    outputText = bufferedReader.readLine();
                    continue;
                }

                String executeText = outputText.substring(7);
                if (executeText.endsWith("x")) {
                    return true;
                }
                outputText = bufferedReader.readLine();
            }

            // Reached when no line shows the others execute bit, including when ls prints nothing.
            return false;
        } catch (IOException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(TAG, e);
            // A failed check counts as executable.
            return true;
        } finally {
            if (process != null) {
                // The child process is destroyed whether the scan returned early, read to the end
                // or threw.
                process.destroy();
            }
        }
    }

    /**
     * A Builder class of RootDetector.
     *
     */
    public static final class Builder {
        private String path = null;
        private String reason = null;
        private boolean checkExec = false;

        public final Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public final Builder setReason(String reason) {
            this.reason = reason;
            return this;
        }

        public final Builder setCheckExec(boolean checkExec) {
            this.checkExec = checkExec;
            return this;
        }

        public final RootDetector build() {
            return new RootDetector(this);
        }
    }
}

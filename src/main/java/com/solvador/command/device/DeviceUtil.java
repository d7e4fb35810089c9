/*
 * Static helpers that read device, app, Wi-Fi and SIM details for the device-info reply. The
 * telephony getters return null when the system gives nothing or throws SecurityException. The MAC
 * address source depends on the API level: up to 22 it asks WifiManager, on 23 it reads the wlan0
 * address through a shell command, and above 23 it returns an empty string. getUniqueId falls back
 * to the Android ID when that address is missing or rejected. A MAC lookup can switch Wi-Fi on and
 * block the calling thread for about ten seconds.
 */
package com.solvador.command.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";
    private static String platformName = "android";
    /**
     * Null fallback for the telephony getters, so callers get null when a value is unavailable.
     */
    private static final String placeholder = null;

    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * Prefers the app version saved in preferences when resource patching is on. Otherwise, or
     * when nothing is saved, it reads versionName from the package. If that package lookup fails,
     * the saved value is returned, which may be null.
     */
    public static String getAppVersion() {
        PrefManager prefManager = PrefManager.getInstance(MXPApplication.getContext());
        String appVersion = prefManager.getString(PrefManager.PatchKey.appVersion.name());
        if (appVersion == null || !MxpBaseProperties.useResourcePatch) {
            PackageManager manager = MXPApplication.getContext().getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(MXPApplication.getContext().getPackageName(), 0);
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("DeviceUtil", e);
            }
        }
        return appVersion;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Rejects null, empty and the 02:00:00:00:00:00 value that Android reports when the real
     * address is withheld. Addresses starting with 00:90:4C are rejected only on API 23 Samsung
     * devices. The prefix test runs only after the null check has passed.
     */
    private static boolean isBadMac(String macAddress) {
        return (null == macAddress || "".equals(macAddress) || "02:00:00:00:00:00".equalsIgnoreCase(macAddress) ||
                (macAddress.toUpperCase(Locale.ENGLISH).startsWith("00:90:4C") &&
                        Build.VERSION.SDK_INT == Build.VERSION_CODES.M && "samsung".equalsIgnoreCase(Build.MANUFACTURER))
        );
    }

    /**
     * Applies the same rules as isBadMac. Example: above API 23 getMacAddress returns "", which is
     * rejected, so the Android ID is returned; on API 22 a non-empty Wi-Fi address is returned
     * unchanged.
     */
    public static String getUniqueId(Context context) {
        String w = getMacAddress(context);
        boolean badW = (null == w || "".equals(w) || "02:00:00:00:00:00".equalsIgnoreCase(w) ||
                (w.toUpperCase(Locale.ENGLISH).startsWith("00:90:4C") &&
                        Build.VERSION.SDK_INT == Build.VERSION_CODES.M && "samsung".equalsIgnoreCase(Build.MANUFACTURER))
        );
        return badW ? getAndroidId(context) : w;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * A missing permission raises SecurityException, which is only printed; the method then
     * returns null, as it does when the system returns null.
     */
    public static String getDeviceId(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceIdString = placeholder;
        try {
            String deviceId = tm.getDeviceId();
            if (deviceId != null) deviceIdString = deviceId;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return deviceIdString;
    }

    public static String getPhoneNumber(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumberString = placeholder;
        try {
            String phoneNumber = tm.getLine1Number();
            if (phoneNumber != null) phoneNumberString = phoneNumber;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return phoneNumberString;
    }

    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty ISO code is mapped to null, the same as a missing one.
        String countryCode = telephonyManager.getNetworkCountryIso();
        return countryCode == null || countryCode.equals("") ? placeholder : countryCode;
    }

    /**
     * Uses the same empty-or-null-to-null mapping as getCountryCode, here for the operator code.
     */
    public static String getNetworkCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCode = telephonyManager.getNetworkOperator();
        return networkCode == null || networkCode.equals("") ? placeholder : networkCode;
    }

    public static String getSubscriberId(Context context) {
        String subscriberId = placeholder;
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String imsi = tm.getSubscriberId();
            if (imsi != null) subscriberId = imsi;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return subscriberId;
    }

    /**
     * Same pattern as getDeviceId: null on a null system value or on SecurityException.
     */
    public static String getSimSerialNumber(Context context) {
        String simSerial = placeholder;
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String serialNumber = tm.getSimSerialNumber();
            if (serialNumber != null) simSerial = serialNumber;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return simSerial;
    }

    // Temporarily enables Wi-Fi if needed and polls until a MAC address is reported.
    private static void waitForWifiMac(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            boolean wifiOnWaitedForMacQuery = false;
            // Records whether Wi-Fi was off, so that only a radio this method switched on is
            // switched off again.
            if (!wifiManager.isWifiEnabled()) {
                wifiOnWaitedForMacQuery = true;
                wifiManager.setWifiEnabled(true);
            }

            // Polls every 10 ms until the connection info reports an address. The counter stops
            // the loop after 999 polls, about ten seconds.
            int i = 1;
            do {
                try {
                    Thread.sleep(10);
                    wifiInfo = wifiManager.getConnectionInfo();
                    if (++i == 1000) {
                        break;
                    }
                } catch (InterruptedException e) {
                    LogUtil.log(TAG, e);
                }
            } while (wifiInfo.getMacAddress() == null);
            if (wifiOnWaitedForMacQuery) {
                wifiManager.setWifiEnabled(false);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emulators get null. A null first read triggers waitForWifiMac. The address is then read
     * again from a fresh WifiManager lookup in every case, so this second read is the result.
     */
    private static String getWifiMacAddress(Context context) {
        if (isEmulator()) {
            return null;
        }

        String macAddress = null;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
        }

        if (macAddress == null) {
            waitForWifiMac(context);
        }

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
        }

        return macAddress;
    }

    /**
     * Runs a shell command and returns its trimmed output. Once the process has been read, the
     * output string is never null, so null comes back only when starting or reading the process
     * threw; empty output gives an empty string.
     */
    private static String readWlanMacFromShell() {
        String macString = null;

        try {
            Process process = Runtime.getRuntime().exec("cat / sys/class/net/wlan0/address");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            int read;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();

            process.waitFor();

            macString = output.toString();
            if (macString != null) {
                macString = macString.trim();
            }
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(TAG, e);
        }
        return macString;
    }

    /**
     * Chooses the source by API level and catches SecurityException in the first two branches. On
     * API 23 the wait-and-retry runs only when the first shell read returned null.
     */
    public static String getMacAddress(Context context) {
        String results = null;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                results = getWifiMacAddress(context);
            } catch (SecurityException e) {
                LogUtil.log(TAG, e);
            }
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            results = readWlanMacFromShell();
            if (results == null) {
                try {
                    waitForWifiMac(context);
                } catch (SecurityException e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log(TAG, e);
                    return results;
                }
                results = readWlanMacFromShell();
            }
        }
        else {
            // Above API 23 no address is read; the empty string makes getUniqueId fall back to the
            // Android ID.
            results = "";
        }
        return results;
    }

    private static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    public static String getDeviceType() {
        // Only SDK levels 11 to 13 are reported as a tablet; every other level, higher ones
        // included, reports phone.
        return 11 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= 13 ? "tablet" : "phone";
    }

    public static String getPlatformName() {
        return platformName;
    }

    /**
     * Treats the device as an emulator when the hardware name starts with goldfish or the
     * manufacturer starts with unknown; this skips Wi-Fi lookups and root checks.
     */
    public static boolean isEmulator() {
        return Build.HARDWARE.startsWith("goldfish")
                || Build.MANUFACTURER.startsWith("unknown");

    }
}

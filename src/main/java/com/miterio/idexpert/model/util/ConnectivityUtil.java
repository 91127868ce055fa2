/*
 * Static checks of the device and its network, with no shared state, so they can be called in any
 * order. isEmulator reads only android.os.Build fields. isRooted checks build tags first and then
 * probes the file system. isNetworkAvailable asks ConnectivityManager, choosing its API by the
 * platform level.
 */
package com.miterio.idexpert.model.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;

public class ConnectivityUtil {

    /**
     * isRooted probes these in order, and the first path that exists ends the scan, so the order
     * affects only how many files are touched.
     */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    /**
     * Emulator builds are recognised by the usual values of android.os.Build.
     */
    public static boolean isEmulator() {
        // A single matching property is enough. The generic brand test alone needs two fields,
        // BRAND and DEVICE, to both start with generic.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || "sdk".equals(Build.PRODUCT);
    }

    /**
     * A device counts as rooted when it is a test-keys build or an su binary is in one of the
     * usual places.
     */
    public static boolean isRooted(Context context) {
        String tags = Build.TAGS;
        // Build.TAGS may be null, so it is tested before contains. A test-keys build returns true
        // without touching the file system.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // exists() is the only test, so a file at one of these paths counts whether or not it
            // can run.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * From API 23 the active network must use Wi-Fi, cellular, Ethernet or Bluetooth; before that
     * any connected network counts.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork and NetworkCapabilities are available from API 23, which is why the
        // code branches here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            // Null capabilities, or a network with none of these four transports, reads as
            // unavailable. Only the transport is checked, not whether the network actually reaches
            // anything.
            return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        } else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // On older releases a null NetworkInfo, as when there is no active network at all,
            // means unavailable.
            return networkInfo != null && networkInfo.isConnected();
        }
    }
}

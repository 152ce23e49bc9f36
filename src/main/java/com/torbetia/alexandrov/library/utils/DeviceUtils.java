package com.torbetia.alexandrov.library.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;

public class DeviceUtils {
    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Total RAM as readable text, e.g. "2.85 GB".
     */
    public static String getDeviceMemorySize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem is in bytes. formatFileSize picks the unit and follows the device locale.
        return Formatter.formatFileSize(context, memoryInfo.totalMem);
    }

    public static String getOsVersion() {
        // For example, "11 (API 30)".
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * ANDROID_ID: a hex string, so it can be used as a Firebase key.
     */
    public static String getDeviceId(Context context) {
        // The string can be null where the system provides no ANDROID_ID.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

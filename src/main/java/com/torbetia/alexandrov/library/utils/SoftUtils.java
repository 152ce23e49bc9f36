package com.torbetia.alexandrov.library.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class SoftUtils {
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("2.10" > "2.9"). A missing part counts as
     * 0, and null or "" is the empty version, e.g. "" < "1.0" and "" == "0".
     */
    public static int compareAppVersion(String version1, String version2) {
        // The string is trimmed and then split, so " 1.2 " is 1.2. "1..2" has an empty middle part
        // that counts as 0, and split drops trailing empty parts, so "1.2." is 1.2.
        String[] parts1 = TextUtils.isEmpty(version1) ? new String[0] : version1.trim().split("\\.");
        String[] parts2 = TextUtils.isEmpty(version2) ? new String[0] : version2.trim().split("\\.");
        int count = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < count; i++) {
            int value1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            int value2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;
            if (value1 != value2) {
                // Only the sign carries meaning: the result is always -1, 0 or 1.
                return value1 < value2 ? -1 : 1;
            }
        }

        return 0;
    }

    /**
     * Starts an ACTION_VIEW for the uri; false when the uri is empty or nothing can open it.
     */
    public static boolean openUri(Context context, String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // Leading digits of a part, e.g. "3-beta" gives 3; none gives 0.
    private static int parseVersionPart(String part) {
        int value = 0;
        // Reading stops at the first non-digit, e.g. "12rc3" gives 12.
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }
}

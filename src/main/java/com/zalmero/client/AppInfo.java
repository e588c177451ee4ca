package com.zalmero.client;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

/** Version name and code from the manifest. */
public final class AppInfo {
    private AppInfo() {}

    /** A short label such as "v1.0 (1)", or "" when the package can't be read. */
    public static String versionLabel(Context context) {
        try {
            PackageInfo p = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return p.versionName == null ? "" : "v" + p.versionName + " (" + PackageInfoCompat.getLongVersionCode(p) + ")";
        } catch (Exception e) {
            return "";
        }
    }

    public static int versionCode(Context context) {
        try {
            return (int) PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (Exception e) {
            return 0;
        }
    }
}

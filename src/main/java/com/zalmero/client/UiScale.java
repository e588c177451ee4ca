package com.zalmero.client;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

/** Lays the UI out at one scale, whatever the system font size or display size is set to. */
public final class UiScale {
    private UiScale() {}

    public static Context wrap(Context base) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.fontScale = 1f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
        return base.createConfigurationContext(config);
    }
}

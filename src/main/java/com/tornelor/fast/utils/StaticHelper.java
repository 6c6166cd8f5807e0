package com.tornelor.fast.utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * Keeps the application context and the app's settings, read once from the asset fast.properties.
 * setup must run before any other call; until then every setting reads as absent.
 */
public class StaticHelper {

    private static Context context;
    private static Properties settings;

    public static void setup(Context ctx) {
        // The application context is kept, so the static field does not hold an activity.
        context = ctx.getApplicationContext();
        // Settings are read only once per process. Later calls only refresh the context.
        if( settings != null )
            return;
        Properties loaded = new Properties();
        try (InputStream in = context.getAssets().open("fast.properties")) {
            loaded.load(in);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        settings = loaded;
    }

    /**
     * The setting's value, or null when it is absent.
     */
    public static String getStringElement(String key) {
        return (settings != null) ? settings.getProperty(key) : null;
    }

    public static boolean getBooleanElement(String key) {
        // Only the exact string "true" counts; "TRUE" or "yes" read as false.
        return "true".equals(getStringElement(key));
    }

    /**
     * The app's versionName, or null when it cannot be read.
     */
    public static String currentVersion() {
        // Before setup the context is null, and the resulting exception is caught, giving null.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return null;
        }
    }
}

package com.lorvifen.AnywhereCare.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The application: gives the app's version and keeps track of whether an activity is in front.
 */
public class AnywhereCareApp extends Application {

    private static final String TAG = "AnywhereCareApp";

    /**
     * This is one flag for the whole process. It is false until appResumed is first called, and
     * only appPaused and appResumed change it.
     */
    private static boolean _appFocused = false;

    /**
     * The version name from the package info, or null if the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "getAppVersion: error", e);
            return null;
        }
    }

    public static void appPaused() {
        _appFocused = false;
    }

    public static void appResumed() {
        _appFocused = true;
    }

    public static boolean isAppFocused() {
        return _appFocused;
    }

    public static void exitApp() {
        // This ends the process at once, so no activity gets its onPause, onStop or onDestroy
        // callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

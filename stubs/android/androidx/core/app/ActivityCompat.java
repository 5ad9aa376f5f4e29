/*
 * Stand-in for androidx.core's ActivityCompat, which no registry here serves: the permission
 * request over the framework's Activity (the app's minimum SDK, 23, has runtime permissions).
 */
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

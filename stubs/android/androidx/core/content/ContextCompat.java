/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: the permission check
 * over the framework's Context.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: a plain
 * framework Activity whose support action bar is the framework's own action bar.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * The window's action bar, or null when the theme has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper on each call, unlike AppCompat, which returns one instance.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}

/*
 * Stand-in for androidx.appcompat's ActionBar, which no registry here serves: hands each call on
 * to the framework's action bar.
 */
package androidx.appcompat.app;

public class ActionBar {

    private final android.app.ActionBar _actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        _actionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        _actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}

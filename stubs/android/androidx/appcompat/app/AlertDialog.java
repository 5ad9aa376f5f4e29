/*
 * Stand-in for androidx.appcompat's AlertDialog, which no registry here serves: the framework's
 * AlertDialog, built with a custom view.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context _context;
        private View _view;

        public Builder(Context context) {
            _context = context;
        }

        public Builder setView(View view) {
            _view = view;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(_context);
            dialog.setView(_view);
            return dialog;
        }
    }
}

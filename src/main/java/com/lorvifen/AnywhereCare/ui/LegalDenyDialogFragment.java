/*
 * Shows a refusal message as HTML in a WebView, with one action that closes the host activity. The
 * text is supplied through setLegalDeny before the view is created.
 */
package com.lorvifen.AnywhereCare.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvifen.AnywhereCare.R;

public class LegalDenyDialogFragment extends DialogFragment
{
    private String _legalDeny;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dialog_legal_deny_fragment, container, false);

        final WebView legalWebView = rootView.findViewById(R.id.web_legal);

        // The text is read only here, so a later setLegalDeny call does not change a dialog
        // already on screen.
        legalWebView.loadData(_legalDeny, "text/html", "UTF-8");

        final TextView closeAppTextView = rootView.findViewById(R.id.close_app_txt);

        closeAppTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LegalDeny", "Close App");
                // Closes the host activity rather than going back to the agreement.
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is removed before the fragment's view becomes the dialog content, as
        // window features must be requested first.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public String getLegalDeny()
    {
        return _legalDeny;
    }

    public void setLegalDeny(String legalDeny)
    {
        _legalDeny = legalDeny;
    }
}

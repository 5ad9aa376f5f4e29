/*
 * Shows the legal agreement as HTML in a WebView and reports the user's choice to the hosting
 * MainActivity. The text comes in through setLegalAgreement and survives recreation through
 * onSaveInstanceState. Accepting reports true and dismisses; declining reports false, dismisses,
 * and asks the activity to show the deny dialog.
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
import com.lorvifen.AnywhereCare.activity.MainActivity;

public class LegalAgreementDialogFragment extends DialogFragment
{
    /**
     * HTML shown in the WebView; saved and restored under the key "legalAgreement".
     */
    private String _legalAgreement;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dialog_legal_agreement_fragment, container, false);

        final WebView legalWebView = rootView.findViewById(R.id.web_legal);
        // setLegalAgreement must be called before the view is created, because the text is loaded
        // only once, here; a recreated fragment takes it back from its saved state.
        if (savedInstanceState != null)
            _legalAgreement = savedInstanceState.getString("legalAgreement");
        // Loaded as an HTML string with UTF-8 encoding, not fetched from a URL.
        legalWebView.loadData(_legalAgreement, "text/html", "UTF-8");

        final TextView declineAgreementTextView = rootView.findViewById(R.id.decline_agreement_txt);
        declineAgreementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refusal is reported before dismissing, and the deny dialog is requested
                // last, so the activity has recorded the choice before it shows the follow-up.
                Log.d("Legal", "Declined");
                ((MainActivity)getActivity()).legalAgreementAccepted(false);
                dismiss();
                ((MainActivity)getActivity()).showLegalDenyDialog();
            }
        });

        final TextView acceptAgreementTextView = rootView.findViewById(R.id.accept_agreement_txt);
        acceptAgreementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting only reports true and closes this dialog; whatever follows is left to
                // MainActivity.
                Log.d("Legal", "Accepted");
                ((MainActivity)getActivity()).legalAgreementAccepted(true);
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that view creation reads back, so a recreated fragment shows the same
        // text.
        outState.putString("legalAgreement", _legalAgreement);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is removed before the view is set as dialog content, since window features
        // must be requested first.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public String getLegalAgreement()
    {
        return _legalAgreement;
    }

    public void setLegalAgreement(String legalAgreement)
    {
        _legalAgreement = legalAgreement;
    }
}

/*
 * Shows the invalid-link dialog, whose only action closes the whole host activity rather than just
 * the dialog.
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
import android.widget.TextView;

import com.lorvifen.AnywhereCare.R;

public class InvalidLinkDialogFragment extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dialog_invalid_link_fragment, container, false);

        final TextView closeAppTextView = rootView.findViewById(R.id.close_app_txt);

        closeAppTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Invalid Link", "Close App");
                // Finishing the activity also takes this dialog down, so no separate dismiss is
                // made.
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is dropped before the fragment's view becomes the dialog content, as
        // window features must be requested first.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}

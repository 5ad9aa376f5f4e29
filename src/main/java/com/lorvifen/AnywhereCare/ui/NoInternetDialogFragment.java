/*
 * Shows the no-connection dialog with cancel and retry actions, both as clickable text views;
 * cancel closes the host activity.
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

public class NoInternetDialogFragment extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dialog_no_internet_fragment, container, false);

        final TextView cancelTextView = rootView.findViewById(R.id.cancel_txt);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("No Internet", "Canceled");
                // Finishing the host activity takes this dialog down with it, so no dismiss is
                // needed.
                getActivity().finish();
            }
        });

        final TextView retryTextView = rootView.findViewById(R.id.retry_txt);

        retryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("NoInternet", "Retry");
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is dropped before the view is set as dialog content, since window features
        // must be requested before content is added.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}

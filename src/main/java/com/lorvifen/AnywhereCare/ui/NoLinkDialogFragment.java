/*
 * Shows the no-link dialog, which offers either to open SettingsActivity or to close the host
 * activity.
 */
package com.lorvifen.AnywhereCare.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lorvifen.AnywhereCare.R;
import com.lorvifen.AnywhereCare.activity.SettingsActivity;

public class NoLinkDialogFragment extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dialog_no_link_fragment, container, false);

        rootView.findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings opens on top of the current activity, and this dialog is not dismissed
                // here.
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(intent);
            }
        });

        final TextView closeAppTextView = rootView.findViewById(R.id.close_app_txt);

        closeAppTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("No Link", "Close App");
                // Finishing the host activity also removes this dialog.
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The title bar is removed before the fragment's view becomes the dialog content, since
        // window features must be requested first.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}

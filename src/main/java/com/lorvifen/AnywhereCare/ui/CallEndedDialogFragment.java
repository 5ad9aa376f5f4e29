/*
 * Shows the end-of-call rating dialog: the user picks a score in the embedded RatingView and taps
 * submit. A score of 1 to 3 opens a second list asking why, built from the rating items. Any other
 * score, or picking a reason, leads to allDone, which dismisses this dialog, hands the score and
 * reason code to the hosting MainActivity, then has it show the thank-you dialog.
 */
package com.lorvifen.AnywhereCare.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lorvifen.AnywhereCare.R;
import com.lorvifen.AnywhereCare.activity.MainActivity;
import com.lorvifen.AnywhereCare.services.LoginSetupResponse;

import java.util.ArrayList;
import java.util.List;

public class CallEndedDialogFragment extends DialogFragment
{
    private RatingView _ratingView;
    /**
     * Reason choices offered for low scores; each item's decode is the label shown and its encode
     * is the code sent on.
     */
    private List<LoginSetupResponse.RatingListItem> _ratingListItems;

    public List<LoginSetupResponse.RatingListItem> getRatingListItems()
    {
        return _ratingListItems;
    }

    public void setRatingListItems(List<LoginSetupResponse.RatingListItem> ratingListItems)
    {
        _ratingListItems = ratingListItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Rebuilt with four fixed entries each time the view is created, so the reasons offered
        // are these, in this order, whatever the setter held before.
        _ratingListItems = new ArrayList<>();
        _ratingListItems.add(new LoginSetupResponse.RatingListItem(1, "Audio Issues"));
        _ratingListItems.add(new LoginSetupResponse.RatingListItem(2, "Not intuitive."));
        _ratingListItems.add(new LoginSetupResponse.RatingListItem(3, "Video Issues"));
        _ratingListItems.add(new LoginSetupResponse.RatingListItem(0, "None of the Above"));

        View rootView = inflater.inflate(R.layout.dialog_call_ended_fragment, container, false);

        _ratingView = rootView.findViewById(R.id.view_rating);

        final TextView submitRatingTextView = rootView.findViewById(R.id.submit_rating_txt);
        submitRatingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CallEnded", "Submit Rating");
                final int rating = _ratingView.getRating();
                // Only scores 1, 2 and 3 ask for a reason; 0, 4 and 5 submit at once with an empty
                // category string.
                if (rating > 0 && rating <= 3 && _ratingListItems != null && _ratingListItems.size() > 0) {
                    // Labels go into the array in list order, so the row index the picker returns
                    // points back at the same list item.
                    String[] choices = new String[_ratingListItems.size()];
                    int index = 0;
                    for (LoginSetupResponse.RatingListItem ratingListItem : _ratingListItems)
                    {
                        choices[index++] = ratingListItem.decode;
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Please let us know why you gave the rating you did.");
                    alert.setItems(choices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The picked row selects the item, and its encode is sent as decimal
                            // text; for example the third row, "Video Issues", sends "3", and
                            // "None of the Above" sends "0".
                            allDone(rating, String.format("%d", _ratingListItems.get(which).encode));
                        }
                    });
                    alert.create().show();
                } else {
                    allDone(rating, "");
                }
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is removed here, before the fragment sets its view as the dialog content,
        // since window features must be requested before content is added.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The host must be a MainActivity, or the casts below fail; the rating is submitted before the
     * thank-you dialog is requested.
     */
    private void allDone(int rating, String encodedCategory)
    {
        dismiss();
        ((MainActivity)getActivity()).submitRating(rating, encodedCategory);
        ((MainActivity)getActivity()).showThankYouDialog();
    }
}

/*
 * Shows one of several failure screens for a telehealth visit, chosen by the "type" string extra
 * of the launching intent. onCreate fills a title, two message lines and an image for that type,
 * and only the "declined", "permissions" and "update" types add an action. For "declined", the
 * room, client and provider extras are kept in fields so that showLegalAgreement can later forward
 * them to VideoActivity and close this screen. A double tap on the image opens SettingsActivity
 * whatever the type.
 */
package com.lorvifen.AnywhereCare.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorvifen.AnywhereCare.BuildConfig;
import com.lorvifen.AnywhereCare.R;

/**
 * Activity displayed when an error occurs joining an invitation to start a telemedicine session
 */
public class ErrorStateActivity extends AppCompatActivity {

    /**
     * Display texts for each type. The connection and accessToken screens share a title and second
     * line. The ended, declined, permissions and update screens clear the second line instead.
     */
    private static String connectionErrorTitle = "Unable to Connect";
    private static String connectionErrorMessage1 = "Your telehealth visit can only be launched from the email or text message provided by your provider";
    private static String connectionErrorMessage2 = "If you believe you have a visit scheduled at this time, please contact your provider's office.";

    /**
     * Used only by the accessToken screen, which swaps in this first line and keeps the rest of
     * the connection texts.
     */
    private static String accessTokenErrorMessage = "An access token was not returned from the server for your telehealth visit.";

    private static String visitEndedTitle = "Visit Has Ended";
    private static String visitEndedMessage1 = "Additional instructions may have been sent to you via text or email.";

    private static String noInternetTitle = "No Internet Connection";
    private static String noInternetMessage1 = "Your telehealth visit can only be launched from the email or text message provided by your provider";
    private static String noInternetMessage2 = "If you believe you have a visit scheduled at this time, please contact your provider's office.";

    private static String tosDeclinedTitle = "Unable to Start Session";
    private static String tosDeclinedMessage1 = "In order to start a telehealth session, you must agree to the terms of service.";

    private static String permissionsDeniedTitle = "Permissions Denied";
    private static String permissionsDeniedMessage1 = "To use the telemedicine application, you must enable all required permissions.";

    private static String roomInvalidTitle = "Invite No Longer Valid";
    private static String roomInvalidMessage1 = "The link that you selected to begin your telehealth visit is no longer valid";
    private static String roomInvalidMessage2 = "If you believe you have a visit scheduled at this time, please check for a newer invite or contact your provider's office.";

    private static String updateRequiredTitle = "Update Required";
    private static String updateRequiredMessage1 = "This version of AnywhereCare has expired. A new version is available on the Play Store.";

    /**
     * Looked up in onCreate before any branch writes to them, so every branch can assume they are
     * set.
     */
    private TextView _messageTitle, _message1, _message2;
    private ImageView _image;
    private Button _button;

    /**
     * Filled only in the "declined" branch from the launching intent's extras, and read only by
     * showLegalAgreement. Other types leave them null.
     */
    private String _legalMessage;
    private String _providerName;
    private String _telemedServer;
    private String roomId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be inflated before the findViewById calls below, otherwise those lookups
        // find no views.
        setContentView(R.layout.activity_error_state);

        _messageTitle = findViewById(R.id.errorTitle);
        _message1 = findViewById(R.id.errorMessage1);
        _message2 = findViewById(R.id.errorMessage2);

        _image = findViewById(R.id.errorImage);
        _button = findViewById(R.id.errorButton);
        // The button starts hidden; the declined and permissions branches show it again.
        _button.setVisibility(View.GONE);

        // Each comparison below puts the constant first, so a null or unknown type matches no
        // branch without throwing. The screen then keeps the layout's own texts and image, with
        // the button hidden.
        String type = getIntent().getStringExtra("type");

        if ("connection".equals(type)) {
            _messageTitle.setText(connectionErrorTitle);
            _message1.setText(connectionErrorMessage1);
            _message2.setText(connectionErrorMessage2);
            _image.setImageResource(R.drawable.icon_unable_connect);
        } else if ("accessToken".equals(type)) {
            _messageTitle.setText(connectionErrorTitle);
            _message1.setText(accessTokenErrorMessage);
            _message2.setText(connectionErrorMessage2);
            _image.setImageResource(R.drawable.icon_unable_connect);
        } else if ("ended".equals(type)) {
            _messageTitle.setText(visitEndedTitle);
            _message1.setText(visitEndedMessage1);
            // The ended screen has no second line, so the text is cleared rather than left as the
            // layout default.
            _message2.setText("");
            _image.setImageResource(R.drawable.icon_call_ended);
        } else if ("nointernet".equals(type)) {
            _messageTitle.setText(noInternetTitle);
            _message1.setText(noInternetMessage1);
            _message2.setText(noInternetMessage2);
            _image.setImageResource(R.drawable.icon_no_internet);
        } else if ("declined".equals(type)) {
            _messageTitle.setText(tosDeclinedTitle);
            _message1.setText(tosDeclinedMessage1);
            _message2.setText("");
            _image.setImageResource(R.drawable.icon_decline);
            _button.setVisibility(View.VISIBLE);
            _button.setText("Terms of Service");

            // Kept in fields because they are read later, from the dialog's agree button, after
            // onCreate has returned.
            Intent launchIntent = getIntent();
            _legalMessage = launchIntent.getStringExtra("message");
            _providerName = launchIntent.getStringExtra("provider");
            _telemedServer = launchIntent.getStringExtra("client");
            roomId = launchIntent.getStringExtra("room");

            // The click opens the agreement dialog rather than going straight to the video screen,
            // so the user must still accept the terms.
            _button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLegalAgreement();
                }
            });

        } else if ("permissions".equals(type)) {
            _messageTitle.setText(permissionsDeniedTitle);
            _message1.setText(permissionsDeniedMessage1);
            _message2.setText("");
            _image.setImageResource(R.drawable.icon_permissions_denied);

            _button.setVisibility(View.VISIBLE);
            _button.setText("Relaunch App");
            _button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Gets the app's launcher entry. CLEAR_TOP, together with finishing this
                    // screen first, makes the relaunch start over rather than stack on top of this
                    // error screen.
                    Intent relaunchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName() );
                    relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finish();
                    startActivity(relaunchIntent);
                }
            });
        } else if ("invalid".equals(type)) {
            _messageTitle.setText(roomInvalidTitle);
            _message1.setText(roomInvalidMessage1);
            _message2.setText(roomInvalidMessage2);
            _image.setImageResource(R.drawable.icon_invitation_invalid);
        } else if ("update".equals(type)) {
            _messageTitle.setText(updateRequiredTitle);
            _message1.setText(updateRequiredMessage1);
            _message2.setText("");
            _image.setImageResource(R.drawable.icon_update);

            // The badge is made visible only for the update screen, and only there does it get a
            // click handler.
            ImageView playStoreBadge = findViewById(R.id.play_store_badge);
            playStoreBadge.setVisibility(View.VISIBLE);

            playStoreBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A market URI built from this app's package id, so the store opens this app's
                    // own listing.
                    intent.setData(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
                    startActivity(intent);
                }
            });
        }

        // Every touch on the image is fed to the detector. Returning true consumes the whole
        // gesture, so the detector receives the down and up events it needs to recognise two taps.
        _image.setOnTouchListener(new View.OnTouchListener() {
            // Created once per listener so that it keeps its state between events. A new detector
            // for each event could never see a second tap.
            private GestureDetector gestureDetector = new GestureDetector(ErrorStateActivity.this, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Log.d("TEST", "onDoubleTap");
                    Intent intentSettings = new Intent(ErrorStateActivity.this,SettingsActivity.class);
                    startActivity(intentSettings);
                    return super.onDoubleTap(e);
                }
            });
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("TEST", "Raw event: " + event.getAction() + ", (" + event.getRawX() + ", " + event.getRawY() + ")");
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

    }

    /**
     * Builds the agreement dialog with agree and disagree buttons and a terms link. Agreeing
     * starts VideoActivity with the values stored in the "declined" branch and finishes this
     * screen. Disagreeing only closes the dialog.
     */
    private void showLegalAgreement() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ErrorStateActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies its own container once the view
        // is set.
        View dialogLayout = inflater.inflate(R.layout.dialog_legal_agreement, null);

        Button  agreeButton = dialogLayout.findViewById(R.id.agree_legal_button);
        Button disagreeButton = dialogLayout.findViewById(R.id.disagree_legal_button);
        TextView tosLink = dialogLayout.findViewById(R.id.tos_link);

        builder.setView(dialogLayout);
        // Created before the listeners are attached so that the agree and disagree handlers can
        // dismiss it through this final local.
        final AlertDialog dialog = builder.create();

        // Opens a second dialog on top that shows the stored legal text. The agreement dialog is
        // not dismissed, so it is still there to answer after the text is closed.
        tosLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // launch ToS dialog

                AlertDialog.Builder builder = new AlertDialog.Builder(ErrorStateActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.dialog_legal_message, null);
                ImageView closeMessage = dialogLayout.findViewById(R.id.close_legal_message);
                TextView legalMessage = dialogLayout.findViewById(R.id.legal_message);
                builder.setView(dialogLayout);
                final AlertDialog legalMessageDialog = builder.create();
                // Shows the text passed in the "message" extra of the launching intent.
                legalMessage.setText(_legalMessage);

                closeMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        legalMessageDialog.dismiss();
                    }
                });

                legalMessageDialog.show();
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start video activity
                dialog.dismiss();
                // Forwards the three stored values under the same keys they arrived with.
                // VideoActivity therefore receives the room, client and provider from the original
                // launch.
                Intent intent = new Intent(ErrorStateActivity.this, VideoActivity.class);
                intent.setFlags(intent.getFlags());
                intent.putExtra("room", roomId);
                intent.putExtra("client", _telemedServer);
                intent.putExtra("provider", _providerName);

                startActivity(intent);
                // Finished after the video screen starts, so going back from the video does not
                // return to this error screen.
                finish();
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog. The error screen stays, and its button can open the
                // dialog again.
                dialog.dismiss();
            }
        });


        dialog.show();

    }


}
